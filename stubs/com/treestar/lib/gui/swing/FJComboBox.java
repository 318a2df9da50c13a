// Stand-in for the host application's API: a Swing combo box.
package com.treestar.lib.gui.swing;

import javax.swing.JComboBox;

public class FJComboBox extends JComboBox<String> {

    public FJComboBox(String[] items) {
        super(items);
    }
}
