// Stand-in for the host application's API: a text field for a whole number, kept within its range.
package com.treestar.lib.gui.numberfields;

import javax.swing.JTextField;

public class RangedIntegerTextField extends JTextField {

    private final int min;
    private final int max;

    public RangedIntegerTextField(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public void setInt(int value) {
        setText(String.valueOf(Math.max(min, Math.min(max, value))));
    }

    // The number typed, kept within the range; text that is no number gives the minimum.
    public int getInt() {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(getText().trim())));
        } catch (NumberFormatException ex) {
            return min;
        }
    }
}
