// Stand-in for the host application's API: a Swing label.
package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

public class FJLabel extends JLabel {

    public FJLabel() {
    }

    public FJLabel(String text) {
        super(text);
    }
}
