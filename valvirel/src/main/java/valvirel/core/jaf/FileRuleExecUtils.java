/*
 * Checks process launches and file read/write requests against the process and file-system rule
 * storages, throwing IOException on denial. For a launch, it first rejoins Windows command parts
 * that were split at spaces. It then resolves the command to an executable path, from the working
 * directory or the PATH of the given environment, and passes that path, the command name and the
 * arguments to the process storage. When no storage is registered for a rule type, every check
 * passes. The platform and JRE flags are read once, at class load.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.IOException;
import java.util.List;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;

/**
 * Common rule enforcement logic for the overloaded FileSystem and ProcessBuilder APIs.
 */
@Inaccessible
public class FileRuleExecUtils {

    /**
     * This is a reflective handle to File.canExecute. When the method is unsupported, canExecute
     * treats every file as executable.
     */
    private static final MethodAccess<Boolean> FILE_CAN_EXECUTE = new MethodAccess<Boolean>("java/io/File.canExecute()Z");
    private static final boolean IS_JAVA4 = Environment.getEnvironment().getApplicationJRE().isJava4();

    private static final boolean IS_WINDOWS_FILE_SYSTEM = OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS);

    private static final String PATH = "PATH";
    private static final String[] EMPTY_PATHS = new String[0];
    /**
     * The same empty array is reused as the argument list when only a file's executability is
     * being checked.
     */
    private static final String[] EMPTY_ARGUMENTS = EMPTY_PATHS;

    private static final File CURRENT_DIR = new File(".");

    /**
     * The default checker asks the real file system. The package-private overload below takes a
     * checker as a parameter, so a different one can be supplied.
     */
    private static final FileExistanceChecker FILE_EXISTANCE_CHECKER =
            new FileExistanceChecker() {
                public boolean isFile(final String path) {
                    return new File(path).isFile();
                }
            };

    /**
     * With no process rules registered, the file is allowed. Otherwise the storage is asked about
     * its absolute path and name, with no arguments.
     */
    public static boolean checkCanExecRule(final File candidate) {
    	ProcessRuleStorage procRuleStorage = (ProcessRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PROCESS);
    	if(procRuleStorage == null) {
    		return true;
    	}
        return procRuleStorage.checkAccess(candidate.getAbsolutePath(), candidate.getName(), EMPTY_ARGUMENTS);
    }

    /**
     * The command is resolved before the storage lookup, so resolution runs even when no process
     * rules exist. Callers must pass at least one element, because index 0 is read below.
     */
    public static void checkExecRule(final String[] commandArray, final EnvironmentPropertiesContainer envPropContainer, final File customWorkDir) throws IOException {
        final File workDir = customWorkDir != null ? customWorkDir : CURRENT_DIR;

        // rejoin leading elements that together name an existing file whose path contains spaces
        final String[] normalizedCommandArray = workaroundForSpaceInWindowsFolderName(commandArray);

        final String cmdPath = findExecutableForCommand(workDir, normalizedCommandArray[0], envPropContainer);
        ProcessRuleStorage procRuleStorage = (ProcessRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.PROCESS);
    	if(procRuleStorage == null) {
    		return;
    	}

        // The rejoined first element is passed as the command name, and the rejoined array is
        // passed as the arguments.
        if(!procRuleStorage.checkAccess(cmdPath, normalizedCommandArray[0], normalizedCommandArray)) {
            // The message names the resolved path and, when given, the caller's directory rather
            // than the default "." directory.
            throw makeExecException(cmdPath, customWorkDir);
        }
    }

    public static void checkExecRule(final List<String> commands, final EnvironmentPropertiesContainer envPropContainer, final File workDir) throws IOException {

        final String[] arr = commands.toArray(new String[0]);
        checkExecRule(arr, envPropContainer, workDir);
    }

    public static String[] workaroundForSpaceInWindowsFolderName(final String[] commandArray) {
        return workaroundForSpaceInWindowsFolderName(IS_WINDOWS_FILE_SYSTEM, commandArray, FILE_EXISTANCE_CHECKER);
    }

    interface FileExistanceChecker {
        boolean isFile(final String path);
    }

	/**
	 * Tries longer and longer space-joined prefixes until one names an existing file. For example,
	 * on Windows, {"C:\Program", "Files\app.exe", "-x"} matches at i = 1, so the joined path and
	 * the count of remaining elements, 3 - (1+1) = 1, are passed to ArraysUtils.shrink. If no
	 * prefix matches, or the host is not Windows, the array is returned unchanged.
	 */
	static String[] workaroundForSpaceInWindowsFolderName(final boolean isWindows, final String[] commandArray, final FileExistanceChecker fileChecker) {
		if (commandArray.length == 0 || !isWindows) {
            return commandArray;
        }
        int i = 0;
        final StringBuilder pathBuilder = new StringBuilder(commandArray[i]);
        final int maxIndex = commandArray.length - 1;
        while (true)  {
            if (fileChecker.isFile(pathBuilder.toString())) {
                // If the first element alone is a file, nothing was joined, so the original array
                // is returned.
                if (i != 0) {
                    return ArraysUtils.shrink(commandArray, pathBuilder.toString(), commandArray.length - (i+1));
                } else {
                    return commandArray;
                }
            }
            // The loop stops once every element has been appended without a match.
            if (++i > maxIndex)
                break;
            pathBuilder.append(" ").append(commandArray[i]);
        }
        return commandArray;
    }

    /**
     * For example, this produces: Cannot run program "x" (in directory "/abs/dir"). The directory
     * clause is omitted when dir is null.
     */
    public static IOException makeExecException(final String cmdPath, final File dir) {
        final StringBuilder builder = new StringBuilder("Cannot run program \"").append(cmdPath).append("\"");
        if (dir != null) {
            builder.append(" (in directory \"").append(dir.getAbsolutePath()).append("\")");
        }
        return new IOException(builder.toString());
    }

    /**
     * Checks each non-null path, the whole read list before the write list. The storage is looked
     * up again for every path. The first denied path throws, so later paths are not checked.
     */
    public static void checkFileReadAndWriteRule(final List<String> canRead, final List<String> canWrite) throws IOException {

        for(final String path : canRead) {
            if (path != null) {
            	FileSystemRuleStorage fileRuleStorage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            	if(fileRuleStorage != null && !fileRuleStorage.canReadFrom(path)) {
                    throw new IOException("Cannot read " + path);
                }
            }
        }
        for(final String path: canWrite) {
            if (path != null) {
            	FileSystemRuleStorage fileRuleStorage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            	if(fileRuleStorage != null && !fileRuleStorage.canWriteTo(path)) {
                    throw new IOException("Cannot write " + path);
                }
            }
        }
    }

    /**
     * On Java 4, a NULL_VALUE container falls back to the system environment map; on other JREs
     * the given container is used as it is. The PATH value is split on File.pathSeparator, for
     * example "a;b" becomes {"a", "b"} on Windows. A missing PATH gives an empty array.
     */
    static String[] getEnvpPathArray(final boolean caseSensitive, final EnvironmentPropertiesContainer envPropContainer) {
        final EnvironmentPropertiesContainer containerToSearchInPath;
        if (envPropContainer == EnvironmentPropertiesContainer.NULL_VALUE && IS_JAVA4) {
            containerToSearchInPath = EnvironmentPropertiesContainer.from(Environment.getSystemEnvironmentMap());
        } else {
            containerToSearchInPath = envPropContainer;
        }
        final String pathValue = containerToSearchInPath.valueOf(PATH, caseSensitive);
        if (pathValue != null)
            return pathValue.split(File.pathSeparator);
        else
            return EMPTY_PATHS;
    }


    static String findExecutableForCommand(final File dir, final String command, final EnvironmentPropertiesContainer environmentPropertiesContainer) {

        final File workDir = dir != null ? dir : CURRENT_DIR;

        final String cmdPath = IS_WINDOWS_FILE_SYSTEM ?
                findWindowsExecutableForCommand(workDir, command, environmentPropertiesContainer) :
                findLinuxExecutableForCommand(workDir, command, environmentPropertiesContainer);

        return cmdPath;
    }

    /**
     * Appends ".exe" unless the command already ends in a dot and alphanumerics: "notepad" becomes
     * "notepad.exe", while "run.bat" and "tool." stay unchanged. A command containing a backslash
     * is returned as a path with no executability check. Otherwise the working directory is tried,
     * then each PATH entry, with PATH looked up case-insensitively. If nothing is found, the
     * possibly suffixed name is returned.
     */
    static String findWindowsExecutableForCommand(
        final File workDir,
        final String command,
        final EnvironmentPropertiesContainer environmentPropertiesContainer) {
        final String actualCommand;

        //the command can have ".exe" extension or without it
        if (!command.matches(".*\\.\\p{Alnum}*$")) {
            actualCommand = command + ".exe";
        } else {
            actualCommand = command;
        }

        File candidate = resolveCommandFromWorkDir(workDir, actualCommand);

        if (actualCommand.indexOf('\\') >= 0) {
            return getCanonicalOrAbsolutePath(candidate);
        }
        // is it in the working directory ?
        if (canExecute(candidate)) {
            return getCanonicalOrAbsolutePath(candidate);
        }

        // search the PATH of the given environment
        String[] envpPaths = getEnvpPathArray(false, environmentPropertiesContainer);

        // If canonicalisation fails, that entry is skipped and the next PATH entry is tried.
        for (final String envpPath : envpPaths) {
            candidate = new File(envpPath, actualCommand);
            if (canExecute(candidate)) {
                try {
                    // stop at first candidate in the order of the environment variable
                    return candidate.getCanonicalPath();
                } catch (final IOException e) {
                    // continue to next one
                }
            }
        }
        return actualCommand;
    }

    /**
     * Unlike the Windows search, a bare name is not tried in the working directory. Only a command
     * containing '/' is resolved there, and PATH is looked up case-sensitively. If nothing is
     * found, the unchanged command is returned.
     */
    static String findLinuxExecutableForCommand(
        final File workDir,
        final String command,
        final EnvironmentPropertiesContainer environmentPropertiesContainer) {
        final File candidate = resolveCommandFromWorkDir(workDir, command);

        if (command.indexOf('/') >= 0) {
            return getCanonicalOrAbsolutePath(candidate);
        }

        // search the PATH of the given environment
        final String[] envpPaths = getEnvpPathArray(true, environmentPropertiesContainer);

        for (final String envpPath : envpPaths) {
            File tryExec = new File(envpPath, command);
            if (canExecute(tryExec)) {
                try {
                    // stop at first candidate in the order of the environment variable
                    return tryExec.getCanonicalPath();
                } catch (final IOException e) {
                    // continue to next one
                }
            }
        }

        return command;
    }

	/**
	 * An absolute command is used as it is; a relative one is resolved against workDir.
	 */
	private static File resolveCommandFromWorkDir(final File workDir, final String command) {
		final File candidate;
        File f1 = new File(command);
        if (f1.isAbsolute()) {
            candidate = f1;
		} else {
	        candidate = new File(workDir, command);
		}
		return candidate;
	}

    private static boolean canExecute(final File file) {
        // Returns true without touching the file on Java 5 or earlier, or when File.canExecute is
        // unavailable. In those cases the first candidate checked is accepted.
        return JREInfo.getHostInfo().isJava5Minus() || !FILE_CAN_EXECUTE.isSupported() || FILE_CAN_EXECUTE.invoke(file).booleanValue();
    }

    /**
     * Falls back to the absolute path when canonicalisation throws IOException.
     */
    private static String getCanonicalOrAbsolutePath(final File command) {
        try {
            return command.getCanonicalPath() ;
        } catch (IOException e) {
            return command.getAbsolutePath();
        }
    }

}
