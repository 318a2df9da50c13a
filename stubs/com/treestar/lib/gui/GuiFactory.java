// Stand-in for the host application's API: Swing layout helpers.
package com.treestar.lib.gui;

import java.awt.Component;
import java.awt.Dimension;

public class GuiFactory {

    // Fixes a component's size: minimum, preferred and maximum are all set to it.
    public static void setSizes(Component component, Dimension size) {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
    }
}
