// Stand-in for the host application's API: a reference to a file of the host's.
package com.treestar.lib.file;

import java.io.File;

public class FJFileRef {

    private final File localFile;

    FJFileRef(File localFile) {
        this.localFile = localFile;
    }

    public File getLocalFile() {
        return localFile;
    }
}
