package valvirel.core.trampolines;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

import valvirel.core.recompiler.EnterHookFor;

/**
 * File opening. The hooks enter the JDK methods every file stream, random access file and file
 * channel of the default file system is opened through, and throw when the implementation refuses
 * the file; they return null to let the method run.
 */
public abstract class FileSystemTrampoline extends BootstrapTrampoline {

    private static FileSystemTrampoline impl;

    protected FileSystemTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * @param name the file's name as it is opened, maybe relative
     */
    protected abstract void openImpl(String name, boolean read, boolean write) throws IOException;

    protected abstract void newByteChannelImpl(Path path, Set<?> options) throws IOException;

    protected abstract void newOutputStreamImpl(Path path) throws IOException;

    @EnterHookFor(method = "java/io/FileInputStream.open(Ljava/lang/String;)V")
    public static Object openInput(Object action, Object stream, String name) throws IOException {
        impl.openImpl(name, true, false);
        return null;
    }

    @EnterHookFor(method = "java/io/FileOutputStream.open(Ljava/lang/String;Z)V")
    public static Object openOutput(Object action, Object stream, String name, boolean append) throws IOException {
        impl.openImpl(name, false, true);
        return null;
    }

    /**
     * Mode bit 2 (O_RDWR) is set for the modes "rw", "rws" and "rwd".
     */
    @EnterHookFor(method = "java/io/RandomAccessFile.open(Ljava/lang/String;I)V")
    public static Object openRandomAccess(Object action, Object file, String name, int mode) throws IOException {
        impl.openImpl(name, true, (mode & 2) != 0);
        return null;
    }

    /**
     * Files.newInputStream, readAllBytes and the other readers come here.
     */
    @EnterHookFor(method = "java/nio/file/Files.newByteChannel(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/SeekableByteChannel;")
    public static Object newByteChannel(Object action, Object files, Path path, Set<?> options, Object[] attributes)
            throws IOException {
        impl.newByteChannelImpl(path, options);
        return null;
    }

    /**
     * FileChannel.open(Path, OpenOption...) and Files.lines of a UTF-8 file come here.
     */
    @EnterHookFor(method = "java/nio/channels/FileChannel.open(Ljava/nio/file/Path;Ljava/util/Set;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/channels/FileChannel;")
    public static Object openFileChannel(Object action, Object channel, Path path, Set<?> options, Object[] attributes)
            throws IOException {
        impl.newByteChannelImpl(path, options);
        return null;
    }

    @EnterHookFor(method = "java/nio/file/Files.newOutputStream(Ljava/nio/file/Path;[Ljava/nio/file/OpenOption;)Ljava/io/OutputStream;")
    public static Object newOutputStream(Object action, Object files, Path path, Object[] options) throws IOException {
        impl.newOutputStreamImpl(path);
        return null;
    }
}
