package valvirel.core.jaf.util;

import java.io.File;
import java.util.Set;

/**
 * Watches one file, which may not exist yet.
 */
public class SingleFileWatcher extends PollingWatcher {

    private final File file;

    public SingleFileWatcher(Set<FileEventListener> listeners, File file) {
        super(listeners);
        this.file = file;
    }

    @Override
    File[] listFiles() {
        return file.isFile() ? new File[] { file } : new File[0];
    }
}
