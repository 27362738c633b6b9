/*
 * Wraps a configured directory of ARMR rule files. It validates the path, lists the readable files
 * that end in .armr, and logs problems as engine events. createfromPath returns null when no path
 * is given or the path fails a hard check. It still returns the instance for the softer
 * AllowedRulesConfigurationException cases, such as a missing directory, so the directory can be
 * watched and read later.
 */
package valvirel.core.jaf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public class RulesDir {

    private static final String ARMR_FILE_EXTENSION = ".armr";
    private final File dir;
    private final ArmrLogger logger;

    public static boolean isValidArmrFile(File file) {
        // A file named just ".armr" fails the length check. The extension match ignores case, so
        // "Policy.ARMR" is accepted.
        return file != null && 
               file.isFile() && 
               file.canRead() && 
               file.getName().length() > ARMR_FILE_EXTENSION.length() && 
               file.getName().toLowerCase().endsWith(ARMR_FILE_EXTENSION);
    }

    static RulesDir createfromPath(String pathToRules) {
        VMLog.debug(LogCategory.RULES_UPDATER_SERVICE, "RulesDir configured to " + pathToRules);
        if (pathToRules != null) {
            RulesDir rulesDir = new RulesDir(pathToRules);
            try {
                rulesDir.checkInvalidSetup();
                return rulesDir;
            } catch (InvalidRulesConfigurationException e) {
                rulesDir.logProblem(e);
                ConsoleLogger.warning(e.getMessage());
                // Hard failures, meaning an empty name, a hidden directory or a path that is not
                // absolute, fall through and return null.
                if (e instanceof AllowedRulesConfigurationException) {
                    return rulesDir;
                }
            }
        }
        return null;
    }

    RulesDir(String cefPathToLocalRulesDir) {
        this.dir = new File(cefPathToLocalRulesDir);
        this.logger = new ArmrLogger();
    }

    public List<File> getArmrFiles() {
        final File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed; that case and
        // an empty directory both yield an empty list.
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<File> result = new ArrayList<File>();
        for (File file : files) {
            // File.listFiles could return all kinds of files;
            // only valid ARMR files are kept.
            if (isValidArmrFile(file)) {
                result.add(file);
            }
        }
        return result;
    }

    public File getDir() {
        return dir;
    }

    private void validateConfiguration() throws InvalidRulesConfigurationException {
        // The checks run in order and the first failure decides the exception type, so a hidden
        // directory given by a relative path is reported as hidden.
        if (dir.getPath().trim().length() == 0) {
            throw new InvalidRulesConfigurationException("Configured rules directory name should not be an empty string");
        } else if (!dir.exists()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" does not exist");
        } else if (!dir.isDirectory()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \"" + dir.getPath()
                    + "\" must point to a valid directory on the file system");
        } else if (!dir.canRead()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" is not accessible");
        } else if (dir.isHidden()) {
            throw new InvalidRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" should not be hidden");
        } else if (!dir.isAbsolute() || dir.getPath().contains("..")) {
            throw new InvalidRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" is not absolute");
        }
    }

    public void checkInvalidSetup() throws InvalidRulesConfigurationException {
        validateConfiguration();
        // Runs only after validation has passed. Unexpected files are logged at low severity and
        // do not fail the setup.
        for (File file : dir.listFiles()) {
            if (!isValidArmrFile(file)) {
                logInfo("Configured rules directory contains unexpected file: " + file.getName());
            }
        }
    }

    private void log(String message, CefSeverity severity) {
        logger.logEngineEvent(CefEventType.RELOAD_RULES, severity, message);
    }

    private void logProblem(Exception e) {
        // Configuration problems are logged at high severity, while logInfo uses low severity.
        log(e.getMessage(), CefSeverity.HIGH);
    }

    public void logInfo(String message) {
        log(message, CefSeverity.LOW);
    }
}
