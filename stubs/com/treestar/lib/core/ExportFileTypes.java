// Stand-in for the host application's API: the format in which the host exports a population.
package com.treestar.lib.core;

public enum ExportFileTypes {
    CSV_CHANNEL
}
