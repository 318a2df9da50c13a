// Stand-in for the host application's API: text helpers.
package com.treestar.lib.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtil {

    // Splits a population path "A/B/C" into its names.
    public static List<String> stringToPath(String path) {
        return path == null || path.isEmpty() ? new ArrayList<>() : Arrays.asList(path.split("/"));
    }
}
