// Stand-in for the host application's API: the kinds of graph the host draws.
package com.treestar.lib.fjml.types;

public enum DisplayType {
    Pseudocolor
}
