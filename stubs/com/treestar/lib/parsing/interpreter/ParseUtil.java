// Stand-in for the host application's API: number parsing.
package com.treestar.lib.parsing.interpreter;

public class ParseUtil {

    public static double getDouble(String text) {
        return Double.parseDouble(text.trim());
    }
}
