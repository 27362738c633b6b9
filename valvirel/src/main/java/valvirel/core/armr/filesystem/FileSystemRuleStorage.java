/*
 * Keeps file system access rules split by operation: READ rules go into one
 * FilesystemRulesWithAPIProtect set and WRITE rules into another, while each accepted rule is also
 * recorded in a plain set that backs isEmpty, equals and hashCode. Both operation sets share one
 * path reader and one CEF formatter. Rules are added, committed to both sets, and then queried per
 * path through canReadFrom, canWriteTo or the cached handler getters. createInternalRules adds
 * ALLOW rules for the agent's rules file and rules directory files whose access is not already
 * configured for that operation.
 */
package valvirel.core.armr.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrActionImpl;
import renlera.java.ArmrPrimitives;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.armr.handler.CachedOperatonHandler;
import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;

/**
 * Rule set for file system access rules
 * Delegates logic to {@link FilesystemRulesWithAPIProtect}
 */
public class FileSystemRuleStorage extends ArmrBoundedRuleStorage<ArmrFileSystem> {

    /**
     * Module responsible for reading filesystem-related paths from ARMR rules.
     */
    private static final PathPatternReader<ArmrFileSystem> FILESYSTEM_PATHS_READER = new PathPatternReader<ArmrFileSystem>() {

        @Override
        public String[] getPathPatterns(ArmrFileSystem rule) {
            // Both operation sets read patterns through this reader, so READ and WRITE rules take
            // their paths from a rule the same way.
            return FileArmrRuleReader.getFilePaths(rule);
        }
    };

    /**
     * Module responsible for formatting file system messages into CEF.
     */
    private static final CefPayloadHandler<ArmrFileSystem, String> FILESYSTEM_CEF_HANDLER = new CefPayloadHandler<ArmrFileSystem, String>() {

        @Override
        public String getDefaultMessage(ArmrFileSystem rule, String payload) {
            // The default message depends only on the rule's operation; the accessed path is
            // reported separately through the "path" extension below.
            return Messages.Filesystem.operation(rule.getOperation());
        }

        @Override
        public void addPayloadExtensions(CefEvent event, String payload) {
            event.addExtension("path", payload);
        }
    };

    /**
     * READ and WRITE are kept in separate sets so one path can get different outcomes for reading
     * and for writing.
     */
    private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> readRuleSet;

    private final FilesystemRulesWithAPIProtect<String, ArmrFileSystem> writeRuleSet;

    /**
     * Contains all filesystem rules added to this ruleset.
     */
    private final Set<ArmrFileSystem> rulesInStorage = new HashSet<ArmrFileSystem>();

    public FileSystemRuleStorage(ArmrLogger logger) {
        super(logger);
        // Two distinct instances built from the same reader and CEF handler; they share
        // configuration but no rules.
        readRuleSet = FilesystemRulesWithAPIProtect.create(FILESYSTEM_PATHS_READER, logger, FILESYSTEM_CEF_HANDLER);
        writeRuleSet = FilesystemRulesWithAPIProtect.create(FILESYSTEM_PATHS_READER, logger, FILESYSTEM_CEF_HANDLER);

    }

    @Override
    public boolean addRule(ArmrFileSystem rule) {
        // NOOP rules fall through without being stored anywhere, so they change neither isEmpty
        // nor equality, yet the method still reports success; any other operation value throws.
        switch (rule.getOperation()) {
            case READ:
                readRuleSet.addRule(rule);
                rulesInStorage.add(rule);
                break;
            case WRITE:
                writeRuleSet.addRule(rule);
                rulesInStorage.add(rule);
                break;
            case NOOP:
                // NOOP
                break;
            default:
                throw new IllegalArgumentException("Unrecognized rule type " + rule.getOperation());
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return rulesInStorage.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.FILESYSTEM;
    }

    @Override
    public boolean commit() {
        // Both sets are committed on every call, even if one of them received no rules.
        readRuleSet.commit();
        writeRuleSet.commit();

        return true;
    }

    @Override
    public void clear() {
        // Clearing all three collections keeps rulesInStorage consistent with the two sets, so
        // isEmpty becomes true afterwards.
        readRuleSet.clearRules();
        writeRuleSet.clearRules();
        rulesInStorage.clear();
    }

    /**
     * Checks applicable rule for specified file and returns if read operation is allowed
     * @param filePath file to check for READ ruleset
     * @return whether read operation is allowed
     */
    public boolean canReadFrom(String filePath) {
        return readRuleSet.checkAccess(filePath);
    }

    /**
     * Checks applicable rule for specified file and returns if write operation is allowed
     * @param filePath file to check for WRITE ruleset
     * @return whether write operation is allowed
     */
    public boolean canWriteTo(String filePath) {
        return writeRuleSet.checkAccess(filePath);
    }

    /**
     * The returned handler comes from the READ set only; write checks must go through
     * getWriteOperationFor.
     */
    public CachedOperatonHandler getReadOperationFor(String file) {
        return readRuleSet.cacheFor(file);
    }

    public CachedOperatonHandler getWriteOperationFor(String file) {
        return writeRuleSet.cacheFor(file);
    }

    /**
     * Adds internal ALLOW rules for the rules file and the rules directory files
     * whose access is not configured by existing rules.
     */
    public void createInternalRules(JavaApplicationFirewall agent, ArmrVersion latestArmrVersion) {
        // Each operation builds its own list of files, so a rules file can receive an internal
        // READ rule while its WRITE access stays as configured, or the reverse.
        for (ArmrFileSystemOperation fileOperation : EnumSet.of(ArmrFileSystemOperation.READ, ArmrFileSystemOperation.WRITE)) {
            List<String> filePaths = new ArrayList<String>();

            // The rules file is taken by getPath, so it is matched as stored, while directory
            // files below use their absolute path.
            if (agent.getRulesFile() != null) {
                final String rulesFile = agent.getRulesFile().getPath();
                // A file is collected only when the matching operation set reports no configured
                // access for it; files already covered by a user rule keep that rule.
                if (!fileAccessIsAllowed(rulesFile, fileOperation)) {
                    filePaths.add(rulesFile);
                }
            }

            if (agent.getRulesDir() != null) {
                for (File f : agent.getRulesDir().getArmrFiles()) {
                    final String rulesFile = f.getAbsolutePath();
                    if (!fileAccessIsAllowed(rulesFile, fileOperation)) {
                        filePaths.add(rulesFile);
                    }
                }
            }

            // Called even with an empty list; the overload below returns early in that case.
            createInternalRules(filePaths, fileOperation, latestArmrVersion);
        }
    }

    private boolean fileAccessIsAllowed(String file, ArmrFileSystemOperation fileOperation) {
        // Operations other than READ and WRITE count as configured, so they never produce an
        // internal rule.
        switch(fileOperation) {
            case READ:
                return readRuleSet.hasAccessConfigured(file);
            case WRITE:
                return writeRuleSet.hasAccessConfigured(file);
            default:
                return true;
        }
    }

    private void createInternalRules(List<String> filePaths, final ArmrFileSystemOperation fileOperation, ArmrVersion latestArmrVersion) {
        // With nothing to cover, no rule is created and rulesInStorage stays unchanged.
        if (filePaths.isEmpty()) {
            return;
        }

        final String ruleName = "internal ALLOW rule for " + fileOperation;
        final String appName = "internal ALLOW mod for " + fileOperation;

        // Going through addRule places the internal rule in the matching operation set and in
        // rulesInStorage, so it counts for isEmpty, equals and hashCode. Example: if only the
        // rules file lacks WRITE access, one rule named "internal ALLOW rule for WRITE" with a
        // single path is added.
        this.addRule(createInternalArmrFileSystemRule(ruleName, fileOperation, filePaths, appName, latestArmrVersion));
    }


    /**
     * The anonymous rule captures the arguments and rebuilds its string, app, action and path list
     * objects on each getter call; data inputs, target OS list, code and API filter are null.
     */
    private static ArmrFileSystem createInternalArmrFileSystemRule(final String ruleName, final ArmrFileSystemOperation fileOperation, final List<String> filePaths, final String appName, final ArmrVersion latestArmrVersion) {
        return new ArmrFileSystem() {

            @Override
            public ArmrList getDataInputs() {
                return null;
            }

            @Override
            public ArmrList getTargetOSList() {
                return null;
            }

            @Override
            public ArmrRuleType getRuleType() {
                return ArmrRuleType.FILESYSTEM;
            }

            @Override
            public ArmrString getRuleName() {
                return ArmrPrimitives.newArmrString(ruleName);
            }

            @Override
            public ArmrCode getCode() {
                return null;
            }

            @Override
            public ArmrApp getApp() {
                return ArmrSupport.makeInternalArmrApp(appName, latestArmrVersion);
            }

            @Override
            public ArmrAction getAction() {
                // ALLOW action with an empty message, UNKNOWN severity and ArmrBoolean.FALSE as
                // its flag.
                return new ArmrActionImpl(ArmrActionType.ALLOW, ArmrPrimitives.newArmrString(""), ArmrSeverity.UNKNOWN, ArmrBoolean.FALSE, null);
            }

            @Override
            public ArmrBoolean onPathTraversalRelative() {
                // Both path traversal checks are off, so the internal rule only matches the listed
                // paths.
                return ArmrBoolean.FALSE;
            }

            @Override
            public ArmrBoolean onPathTraversalAbsolute() {
                return ArmrBoolean.FALSE;
            }
            @Override
            public ArmrList getPaths() {
                return ArmrSupport.listOfStringsToArmrListOfArmrStrings(filePaths);
            }

            @Override
            public ArmrFileSystemOperation getOperation() {
                return fileOperation;
            }

            @Override
            public ArmrMetadata getMetadata() {
                return ArmrSupport.EMPTY_METADATA;
            }

            @Override
            public ArmrApiFilter getApiFilter() {
                return null;
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileSystemRuleStorage)) {
            return false;
        }
        FileSystemRuleStorage other = (FileSystemRuleStorage) obj;
        // Storages are equal when they hold the same recorded rules; NOOP rules never reach
        // rulesInStorage and so never affect the result.
        return this.rulesInStorage.equals(other.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }
}
