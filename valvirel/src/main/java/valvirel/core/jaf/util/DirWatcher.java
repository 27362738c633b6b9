package valvirel.core.jaf.util;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

import valvirel.core.jaf.RulesDir;

/**
 * Watches the files of a directory that the filter accepts.
 */
public class DirWatcher extends PollingWatcher {

    public static final FileFilter VALID_ARMR_FILES_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return RulesDir.isValidArmrFile(file);
        }
    };

    private final File dir;
    private final FileFilter filter;

    public DirWatcher(Set<FileEventListener> listeners, File dir, FileFilter filter) {
        super(listeners);
        this.dir = dir;
        this.filter = filter;
    }

    @Override
    File[] listFiles() {
        File[] files = dir.listFiles(filter);
        return files != null ? files : new File[0];
    }
}
