/*
 * Accepts a path only if it exists and is a directory.
 */
package nc.bs.mw.start;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    public boolean accept(File pathname) {
        return pathname.exists() && pathname.isDirectory();
    }

}
