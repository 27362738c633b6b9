/*
 * Resolves the paths of the rules file and obnonex.properties, from configured paths or from
 * defaults in a home folder. It then picks a per-instance properties file beside
 * obnonex.properties and loads it into the global configuration. When SharedProperties is on,
 * processes sharing one folder claim different instance files by holding an OS lock on a matching
 * .lock file, trying instance numbers upward from 1. All of this runs in the constructor, so
 * building an instance can create files and leave a lock held.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.InvalidParameterException;

import obnonex.controller.ControllerException;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class ConfigurationFiles {

    private final static Logger logger = Logger.getInstance();
    private final static int FIRST_INSTANCE_NUMBER = 1;
    /**
     * The check compares the value before the increment, so instance numbers 1 through 129 are
     * tried before the exception is thrown.
     */
    private final static int SHARED_INSTANCE_NUMBER_LIMIT = 128;

    private static final String DEFAULT_RULES_FILE_NAME = "rules.armr";

    private final File rulesFile;
    private final File obnonexPropertiesFile;

    private File instanceObnonexPropertiesFile;

    /**
     * Held for as long as the process keeps it; releasing it lets another process claim this
     * instance number.
     */
    public FileLock instanceObnonexPropertiesFileLock;

    /**
     * Static fields, overwritten on every lock attempt. After a successful attempt the file stays
     * open, because closing it would drop the lock.
     */
    private static FileChannel lockedFileChannel;
    private static RandomAccessFile raf;

    public ConfigurationFiles(final File obnonexHome, 
							  final String configuredObnonexPropertiesFilePath, 
							  final String configuredRulesFilePath) throws ControllerException {
        // Checked before any path is resolved; this unchecked exception differs from the
        // ControllerException thrown by the later checks.
        if ((obnonexHome == null) ||
                (!obnonexHome.exists()) ||
                (!obnonexHome.isDirectory())) {
            throw new InvalidParameterException("obnonexHome folder does not exist");
        }

        // A null or empty path falls back to rules.armr inside obnonexHome.
        if (configuredRulesFilePath == null || configuredRulesFilePath.length() == 0) {
            rulesFile = new File(obnonexHome.getPath(), DEFAULT_RULES_FILE_NAME);
        } else {
            rulesFile = new File(configuredRulesFilePath);
        }
        // Fails only when the path is an existing directory; a path that does not exist yet
        // passes.
        FileOperations.verifyNotDirectory(rulesFile);

        // A null or empty path falls back to obnonex.properties inside obnonexHome.
        if (configuredObnonexPropertiesFilePath == null || configuredObnonexPropertiesFilePath.length() == 0) {
            obnonexPropertiesFile = new File(obnonexHome.getPath(), "obnonex.properties");
        } else {
            obnonexPropertiesFile = new File(configuredObnonexPropertiesFilePath);
        }
		
        FileOperations.verifyNotDirectory(obnonexPropertiesFile);

        // Must run after obnonexPropertiesFile is set, because instance files are placed beside
        // it.
        resolveInstanceObnonexPropertiesFile();
    }

    public File getObnonexPropertiesFile() {
        return obnonexPropertiesFile;
    }

    public File getInstanceObnonexPropertiesFile() {
        return instanceObnonexPropertiesFile;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    public String rulesFileCanonicalPath() throws ControllerException {
        try {
            return getRulesFile().getCanonicalPath();
        } catch (IOException ioe) {
            throw new ControllerException("Unable to establish canonical path to rules file.", ioe);
        }
    }


    private void resolveInstanceObnonexPropertiesFile() throws ControllerException {
        instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(FIRST_INSTANCE_NUMBER);

        // Without SharedProperties, instance 1 is used and no lock is taken.
        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("SharedProperties")) {
            try {
               instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
               int instanceNumber = FIRST_INSTANCE_NUMBER;
               while (instanceObnonexPropertiesFileLock == null) {
                    if (instanceNumber++ > SHARED_INSTANCE_NUMBER_LIMIT) {
                        throw new ControllerException("Number of instances that share obnonex.properties exceeds a limit of " + SHARED_INSTANCE_NUMBER_LIMIT);
                    }
                    instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(instanceNumber);
                    instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
               }
            } catch (IOException ioe) {
                // Only creating the instance file lets an IOException escape the lock helper; lock
                // failures return null and move the loop to the next number.
                throw new ControllerException("Failed to create instance obnonex properties file named " + instanceObnonexPropertiesFile.getPath() + ". Caused by: " + ioe.getMessage());
            }
        }
        // Loads whichever instance file was chosen, including instance 1 when locking was skipped.
        Configuration.OBNONEX_PROPERTIES.loadPropertiesFromFile(instanceObnonexPropertiesFile);
        String nodeId = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
        if (nodeId != null) {
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty("NodeId", nodeId);
        }
    }

    /**
     * For obnonex.properties, instance 1 gives instance.obnonex.properties and instance 3 gives
     * instance3.obnonex.properties, both in the same folder.
     */
    private File createInstanceObnonexPropertiesFile(int instanceNumber) {
        String prefix = "instance";
        if (instanceNumber > FIRST_INSTANCE_NUMBER) {
            prefix += instanceNumber;
        }
        prefix += ".";
        return new File(obnonexPropertiesFile.getParentFile(), prefix + obnonexPropertiesFile.getName());
    }


    static FileLock lockInstanceObnonexPropertiesFile(File file) throws IOException {
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            // Called outside the try, so a failure to create the file reaches the caller as
            // IOException.
            file.createNewFile();
        }

        try {
        	File lockFile = new File(file.getAbsolutePath() + ".lock");
        	if (!lockFile.exists()) {
        		lockFile.createNewFile();
        	}
        	raf = new RandomAccessFile(lockFile, "rw");
        	lockedFileChannel = raf.getChannel();
        	
        	FileLock lock = null;
        	try {
        		// tryLock returns null when another process holds the lock and throws
        		// OverlappingFileLockException when this JVM already holds it.
        		lock = lockedFileChannel.tryLock();// return a lock if file is not locked by a process
        	} finally {
        		// The file is closed only on failure; on success the channel must stay open to
        		// keep the lock.
        		if (lock == null) {
        			raf.close();
        		}
        	}
        	return lock;
        } catch (IOException failed) {
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by: " + failed.getMessage());
        } catch (OverlappingFileLockException ofle) {
            logger.debug("unable to obtain a lock on " + file.getPath() + ". Caused by OverlappingFileLockException: " + ofle.getMessage());
        }
        return null;
    }

}
