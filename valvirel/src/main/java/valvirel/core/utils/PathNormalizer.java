package valvirel.core.utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Normalizes a path by its text alone; the file system is never asked, so links are not resolved.
 * <ul>
 * <li>runs of separators count as one, and a trailing separator is dropped: "/a//b/" gives "/a/b";</li>
 * <li>"." names are dropped: "/a/./b" gives "/a/b";</li>
 * <li>".." drops the name before it: "/a/b/../c" gives "/a/c"; above the root it is dropped
 * ("/../a" gives "/a"), at the start of a relative path it stays ("../a/../../b" gives "../../b");</li>
 * <li>on Windows '/' is read as '\' and a drive such as "C:" is a root;</li>
 * <li>an empty result is "." for a relative path, the root for an absolute one; null and ""
 * come back unchanged.</li>
 * </ul>
 */
public final class PathNormalizer {

    private static final char SEPARATOR = File.separatorChar;

    private PathNormalizer() {}

    public static String normalize(String path) {
        if (path == null || path.length() == 0) {
            return path;
        }
        if (PathUtils.isWindowsFileSystem) {
            path = path.replace('/', SEPARATOR);
        }
        final boolean absolute = path.charAt(0) == SEPARATOR;
        final ArrayList<String> names = new ArrayList<String>();
        // Names that cannot be dropped by "..": a Windows drive, or ".." that climbed above a
        // relative start.
        int fixed = 0;
        for (String name : StringUtils.split(path, SEPARATOR)) {
            if (name.length() == 0 || name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                if (names.size() > fixed) {
                    names.remove(names.size() - 1);
                } else if (!absolute && (fixed == 0 || names.get(fixed - 1).equals(".."))) {
                    names.add(name);
                    fixed++;
                }
                continue;
            }
            names.add(name);
            if (names.size() == 1 && PathUtils.isWindowsFileSystem && name.endsWith(":")) {
                fixed = 1;
            }
        }
        final StringBuilder normalized = new StringBuilder(path.length());
        if (absolute) {
            normalized.append(SEPARATOR);
        }
        normalized.append(StringUtils.join(names, String.valueOf(SEPARATOR)));
        return normalized.length() == 0 ? "." : normalized.toString();
    }
}
