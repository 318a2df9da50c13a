// Stand-in for the host application's API: formats and parses numbers in the user's locale, with at most the given decimals.
package com.treestar.lib.gui.numberfields;

import java.text.NumberFormat;
import java.text.ParseException;

public class IntlFormatter {

    private final NumberFormat format = NumberFormat.getInstance();

    public IntlFormatter(int decimals) {
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(false);
    }

    public String format(double value) {
        return format.format(value);
    }

    public double parse(String text) throws ParseException {
        return format.parse(text.trim()).doubleValue();
    }
}
