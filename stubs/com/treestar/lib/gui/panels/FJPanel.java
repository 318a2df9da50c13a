// Stand-in for the host application's API: a Swing panel.
package com.treestar.lib.gui.panels;

import javax.swing.JPanel;

public class FJPanel extends JPanel {
}
