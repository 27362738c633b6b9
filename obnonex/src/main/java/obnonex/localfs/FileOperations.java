/*
 * Static helpers for files: copying a stream into a file with a size cap, making numbered backups
 * in a backups subfolder beside the file, reading a whole file into memory, appending text, and
 * checking paths. Each helper opens and closes its own streams, and only constants are kept
 * between calls.
 */
package obnonex.localfs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import obnonex.controller.ControllerException;
import obnonex.safezone.Logger;

public final class FileOperations {

    private FileOperations() { }

    private final static Logger logger = Logger.getInstance();

    private static final String BACKUPS_SUBFOLDER_NAME = "backups";
    private static final int MAX_ATTEMPTS_TO_MOVE_FILE = 3;
    private static final int BYTE_BUFFER_SIZE = 4096;

    public static final String TEMP_FILE_EXTENSION = ".tmp";
    static final String TEMP_FILE_SUFFIX= "000";

    /**
     * A missing file also fails, because canWrite is false for it.
     */
    public static void verifyFilePermissions(final File file) throws IOException {
        if (!file.canWrite()) {
            throw new IOException("Unable to write to " + file.getCanonicalPath());
        }
    }

    public static void transferContent(final InputStream is, final File file, int sizeLimit) throws IOException {
        int transferedBytes = 0;

        OutputStream outStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];

            int length;
            //read from is to buffer
            while (-1 != (length = is.read(buffer)) && sizeLimit > transferedBytes) {
                outStream.write(buffer, 0, length);
                transferedBytes += length;
            }
        } finally {
            outStream.close();
        }
        logger.debug("Downloaded [" + transferedBytes + "] bytes to [" + file.getAbsolutePath() + "]");
    }

    /**
     * Returns the file itself if it does not exist. Otherwise it returns the first free
     * "backups/<name>NNN": with rules.armr001 and rules.armr002 present, it gives rules.armr003,
     * and from 1000 on the number has four digits.
     */
    protected static File getNextBackupFileName(final File file) {
        File backupFile = file;
        int i = 1;
        while (backupFile.exists()) {
            final String fileNameSuffix = String.format("%03d", i);
            backupFile =  new File(getAbsoluteBackupFolder(file), file.getName() + fileNameSuffix);
            i++;
        }
        return backupFile;
    }

    public static void makeBackup(final File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // The mkdirs result is not checked; if the folder is missing, copy fails and the retry
        // loop handles it.
        getAbsoluteBackupFolder(file).mkdirs();
        int retryCount = 0;
        do {
            try {
                copy(file, getNextBackupFileName(file));
                return;
            } catch (IOException exception) {
                // Four attempts in total: the fourth failure makes retryCount 4, which exceeds 3,
                // and the failure is logged instead of thrown.
                if (++retryCount > MAX_ATTEMPTS_TO_MOVE_FILE) {
                    // Could not copy file.
                    logger.debug("Failed to backup " + file.getAbsolutePath() + " in " + retryCount + " attempts. " + exception.getMessage());
                    return;
                }
            }
        } while (true);
    }

    private static File getAbsoluteBackupFolder(final File file) {
        return new File(file.getAbsoluteFile().getParentFile(), BACKUPS_SUBFOLDER_NAME);
    }

    private static void copy(final File sourceFile, final File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        InputStream source = null;
        OutputStream destination = null;

        try {
            source = new FileInputStream(sourceFile);
            destination = new FileOutputStream(destFile);

            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            int length;
            while ((length = source.read(buffer)) > 0) {
                destination.write(buffer, 0, length);
            }
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Reads the whole file in 4096-byte chunks into one array; ChecksumUtils hashes the result.
     */
    static byte[] fileContent(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[BYTE_BUFFER_SIZE];

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        is.close();

        return buffer.toByteArray();
    }

    public static void append(final File file, final String lines) throws IOException {
        // the appended text may hold credentials, so only the path is logged
        logger.debug("append([" + file.getCanonicalPath() + "])");
        // FileWriter opens in append mode, and println adds the platform line separator after the
        // text.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
        out.println(lines);
        out.close();
    }

    static void verifyNotDirectory(File file) throws ControllerException {
        if (file.isDirectory()) {
            // Falls back to the absolute path when the canonical path cannot be resolved, so the
            // error message always names a path.
            String filePath = null;
            try {
                filePath = file.getCanonicalPath();
            } catch (Throwable ignore) {
                filePath = file.getAbsolutePath();
            }
            throw new ControllerException(filePath + " is a directory. Instance configuration is incorrect.");
        }
    }
}
