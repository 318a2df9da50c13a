// Stand-in for the host application's API: a text field for a decimal number, kept within its range.
package com.treestar.lib.gui.numberfields;

import java.text.ParseException;

import javax.swing.JTextField;

public class RangedDoubleTextField extends JTextField {

    private final double min;
    private final double max;
    private final IntlFormatter formatter;

    public RangedDoubleTextField(double min, double max, IntlFormatter formatter) {
        this.min = min;
        this.max = max;
        this.formatter = formatter;
    }

    public void setDouble(double value) {
        setText(formatter.format(Math.max(min, Math.min(max, value))));
    }

    // The number typed, kept within the range; text that is no number gives the minimum.
    public double getDouble() {
        try {
            return Math.max(min, Math.min(max, formatter.parse(getText())));
        } catch (ParseException ex) {
            return min;
        }
    }
}
