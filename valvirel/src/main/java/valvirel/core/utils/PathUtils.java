package valvirel.core.utils;

import java.io.File;

public final class PathUtils {

    /**
     * True where the file system separates names with '\', as on Windows.
     */
    public static final boolean isWindowsFileSystem = File.separatorChar == '\\';

    private PathUtils() {}
}
