package valvirel.core.jaf;

import renlera.api.constants.ArmrFileSystemConstants;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.trampolines.FileSystemTrampoline;

/**
 * Checks each file opened for reading or writing: first against the legacy path traversal rules,
 * by the name it is opened with, then against the filesystem rules, by its absolute path.
 */
@Inaccessible
public final class FileSystemTrampolineImpl extends FileSystemTrampoline {

    private static final List<String> NONE = Collections.emptyList();

    @Override
    protected void openImpl(String name, boolean read, boolean write) throws IOException {
        final String path = new File(name).getAbsolutePath();
        checkPathTraversal(name, path, read);
        FileRuleExecUtils.checkFileReadAndWriteRule(read ? Collections.singletonList(path) : NONE,
                write ? Collections.singletonList(path) : NONE);
    }

    /**
     * Opened to write with WRITE or APPEND, and to read with READ or without both.
     */
    @Override
    protected void newByteChannelImpl(Path path, Set<?> options) throws IOException {
        final boolean write = options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND);
        open(path, options.contains(StandardOpenOption.READ) || !write, write);
    }

    @Override
    protected void newOutputStreamImpl(Path path) throws IOException {
        open(path, false, true);
    }

    /**
     * Paths of other file systems, such as the entries of a zip file, are no files to the rules.
     */
    private void open(Path path, boolean read, boolean write) throws IOException {
        if (path.getFileSystem() == FileSystems.getDefault()) {
            openImpl(path.toString(), read, write);
        }
    }

    /**
     * The "absolute" rule applies when tainted data starts an absolute name, the "relative" rule
     * when tainted data is part of a ".." step. A rule that applies logs its event and, unless it
     * allows, refuses the file as the filesystem rules do.
     */
    private static void checkPathTraversal(String name, String path, boolean read) throws IOException {
        final RuleSet rules = RuleSet.getRuleSet(RuleType.PATH_TRAVERSAL);
        final PathTraversalRule absolute = (PathTraversalRule) rules.getRule(ArmrFileSystemConstants.ABSOLUTE_KEY.toString());
        if (absolute != null && new File(name).isAbsolute()
                && TaintData.isTainted(taintOf(name, absolute), 0, TaintSource.ALL_SOURCES)) {
            apply(absolute, name, path, read);
        }
        final PathTraversalRule relative = (PathTraversalRule) rules.getRule(ArmrFileSystemConstants.RELATIVE_KEY.toString());
        if (relative != null && hasTaintedParentStep(name, taintOf(name, relative))) {
            apply(relative, name, path, read);
        }
    }

    private static void apply(PathTraversalRule rule, String name, String path, boolean read) throws IOException {
        rule.logEvent(name, taintOf(name, rule));
        if (!rule.isAllowed()) {
            throw new IOException((read ? "Cannot read " : "Cannot write ") + path);
        }
    }

    private static TaintData[] taintOf(String name, PathTraversalRule rule) {
        return TaintData.getTaintData(name, rule.getTaintSources());
    }

    /**
     * @param taint the taint of name's characters from the rule's sources, or null
     */
    private static boolean hasTaintedParentStep(String name, TaintData[] taint) {
        for (int start = 0, end; start <= name.length(); start = end + 1) {
            end = start;
            while (end < name.length() && name.charAt(end) != '/' && name.charAt(end) != File.separatorChar) {
                end++;
            }
            if (end - start == 2 && name.startsWith("..", start)
                    && (TaintData.isTainted(taint, start, TaintSource.ALL_SOURCES)
                    || TaintData.isTainted(taint, start + 1, TaintSource.ALL_SOURCES))) {
                return true;
            }
        }
        return false;
    }
}
