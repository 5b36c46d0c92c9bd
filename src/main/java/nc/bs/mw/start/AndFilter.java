/*
 * Accepts a file only if every filter in the array accepts it, stopping at the first rejection; a
 * null or empty array accepts everything.
 */
package nc.bs.mw.start;

import java.io.File;
import java.io.FileFilter;

class AndFilter implements FileFilter {

    FileFilter[] array;

    public AndFilter(FileFilter[] array) {
        this.array = array;
    }

    public boolean accept(File pathname) {
        if (array == null)
            return true;
        boolean ret = true;
        for (int i = 0; i < array.length && ret; i++) {
            ret = ret && array[i].accept(pathname);
        }

        return ret;
    }

}
