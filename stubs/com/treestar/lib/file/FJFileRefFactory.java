// Stand-in for the host application's API: makes references to local files.
package com.treestar.lib.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FJFileRefFactory {

    public static FJFileRef make(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        return new FJFileRef(file);
    }
}
