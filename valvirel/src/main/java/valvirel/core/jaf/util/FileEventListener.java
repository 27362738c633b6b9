package valvirel.core.jaf.util;

import java.io.File;

public interface FileEventListener {

    void fileChanged(File file, WatchedFileEvent event);
}
