/*
 * Rejects any path contained in the exclude list, compared by File.equals; a null list accepts
 * every path.
 */
package nc.bs.mw.start;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

class ExcludeFilter implements FileFilter {

    List<File> excludes = null;

    public ExcludeFilter(List<File> excludes) {
        super();
        this.excludes = excludes;
    }

    public boolean accept(File pathname) {
        if (excludes == null)
            return true;
        return !excludes.contains(pathname);

    }

}
