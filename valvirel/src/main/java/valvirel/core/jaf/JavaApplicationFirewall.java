/*
 * Loads ARMR rule apps from one rules file and an optional rules directory into pending rule sets,
 * then commits everything together. initRules must run exactly once before any refresh. Each load
 * calls ArmrRules.prepareForNewRules, reads the file, then the directory, commits the legacy rule
 * sets to the environment, commits the ARMR rules and logs whether a policy is in effect. The
 * synchronized methods serialize initialization and refreshes. The reload counter is volatile, so
 * readers see its value without taking the lock. refreshRules is the entry point for the watcher
 * callbacks and catches every Throwable.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleIterator;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.FileArmrAppReader;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

@Inaccessible
public class JavaApplicationFirewall implements RulesUpdaterService.RuleWatcher {

    /**
     * Reset before each source is read and OR-ed with the result of every added rule;
     * reportOnRulesPolicy reads it to choose the summary message.
     */
    private boolean isRulesLoaded = false;
    private boolean isInitialized = false;

    private static final String DEFAULT_RULES_FILENAME = "rules.armr";

    /**
     * This is the user-defined rules file or the default rules file in the user
     * directory.
     */
    private final File rulesFile;
    /**
     * Records whether the rules file was readable at the last load, so deleting the file warns
     * only when a file that was in use disappears.
     */
    private boolean rulesFileExisted;
    
    private final RulesDir rulesDir;

    private final Environment environment;
    
    
    /**
     * Filled while the rules are read, replaced by a fresh array at the start of each refresh, and
     * handed to the environment by commitLegacyRules.
     */
    private RuleSet[] pendingLegacyRuleSets;

    
    @Override
    public File getRulesFile() {
        return rulesFile;
    }

    @Override
    public RulesDir getRulesDir() {
        return rulesDir;
    }

    private boolean noRulesWereLoaded() {
        return !isRulesLoaded;
    }

    
    private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";

    private static final String NEW_RULES_MESSAGE = "New ARMR policy has been applied";

    /**
     * Incremented on every attempt to read the local rules file, failed ones included, and on each
     * deletion.
     */
    private volatile int rulesReloadCounter;

    private final ArmrLogger logger;

    private final ArmrCapabilities armrCapabilities;
    
    public JavaApplicationFirewall(Environment environment, ArmrCapabilities armrCapabilities) {
        // The rules file comes from the local-rules flag, or defaults to rules.armr in the user
        // directory. The directory comes from the rules-dir flag and is null when the flag is
        // unset or createfromPath rejects the path.
        this(environment, armrCapabilities, resolveRulesFile(environment.getUserDir()), RulesDir.createfromPath(Flag
                .getValue("com.obnonex.rules.dir")));
    }

    /**
     * Package-private, so both locations can be supplied directly instead of being resolved from
     * flags.
     */
    JavaApplicationFirewall(Environment environment, ArmrCapabilities armrCapabilities, File rulesFile, RulesDir rulesDir) {
        this.rulesReloadCounter = 0;
        this.pendingLegacyRuleSets = RuleSet.newRuleSetArray();
        this.environment = environment;
        this.rulesFile = rulesFile;
        this.rulesDir = rulesDir;
        this.logger = new ArmrLogger();
        this.armrCapabilities = armrCapabilities;
    }

    private static File resolveRulesFile(File userDir) {
        String pathToRules = Flag.getValue("com.obnonex.rules.local");
        if (pathToRules != null) {
            return new File(pathToRules);
        } else {
            return new File(userDir, DEFAULT_RULES_FILENAME);
        }
    }

    private static void logPolicySummary(String policyMessage) {
        // Records a successful low-severity reload event whose "msg" extension carries the summary
        // text.
        CefEvent cefEvent = ArmrLogger.newEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
        ArmrLogger.outcomeSuccess(cefEvent);
        cefEvent.addExtension("msg", policyMessage);
        cefEvent.commit();
    }

    
    public synchronized void initRules() throws InvalidRuleException {
        // A second call throws IllegalStateException; later updates must go through refreshRules.
        if (isInitialized()) {
            throw new IllegalStateException("Rules can only be initialized once. Refresh rules instead.");
        }
        // The flag is set before loading, so if loading throws, the firewall still counts as
        // initialized and refreshRules can load the rules again later.
        this.isInitialized = true;
        ArmrRules.prepareForNewRules();
        
        // Unlike a refresh, initialization does not test whether the file exists. onNewRulesFile
        // handles an unreadable file itself and warns only when the user set the path.
        onNewRulesFile();
        
        refreshRulesFromRulesDir();
        
        // Legacy rule sets reach the environment before the ARMR rules are committed with the
        // highest ARMR version that armrCapabilities supports.
        commitLegacyRules();
        ArmrRules.commitRules(this, armrCapabilities.getLatestSupportedVersion());
        
        reportOnRulesPolicy();
    }

    private synchronized void refreshRulesImpl() throws InvalidRuleException {
        if (!isInitialized()) {
            throw new IllegalStateException("Rules can only refreshed once they have been initialized.");
        }
        
        ArmrRules.prepareForNewRules();
        // A fresh array keeps rule sets from the previous load from carrying over into this one.
        pendingLegacyRuleSets = RuleSet.newRuleSetArray();
        
        // A missing file takes the deletion path, which clears the legacy rules at once and counts
        // as a reload.
        if (getRulesFile().exists()) {
            onNewRulesFile();
        } else {
            onRulesFileDeleted();
        }
        refreshRulesFromRulesDir();
        commitLegacyRules();
        
        ArmrRules.commitRules(this, armrCapabilities.getLatestSupportedVersion());
        reportOnRulesPolicy();
    }

    
    /**
     * Catches anything that is thrown, including errors, and only logs it,
     * so the rules are then not refreshed.
     */
    public synchronized void refreshRules() {
        try {
            refreshRulesImpl();
        } catch (Throwable t) {
            VMLog.info(LogCategory.RULES_UPDATER_SERVICE, "Unexpected exception:");
            VMLog.info(LogCategory.RULES_UPDATER_SERVICE, t);
        }
    }

    protected void reportOnRulesPolicy() {
        logPolicySummary(noRulesWereLoaded() ? NO_RULES_MESSAGE : NEW_RULES_MESSAGE);
    }

    private void onNewRulesFile() throws InvalidRuleException {
        // canRead is false for a missing file as well as an unreadable one, so both fall through
        // to the warning check.
        if (getRulesFile().canRead()) {
            rulesFileExisted = true;
            isRulesLoaded = false;
            try {
                FileArmrAppReader reader = new FileArmrAppReader(Collections.singletonList(rulesFile));
                Collection<ArmrApp> apps = readArmrApps(reader);
                loadArmrApps(pendingLegacyRuleSets, apps);
            } catch (InvalidRuleException e) {
                // On a parse failure the pending ARMR rules are dropped and the exception is
                // rethrown, so the caller skips both commits.
                logObnonexInternalError();
                ArmrRules.clearPendingRules();
                throw e;
            } finally {
                // In a finally block, so a failed parse still counts as a reload.
                rulesReloadCounter++;
            }
        } else if (isLocalRulesFilePathSpecifiedByUser()) {
            printWarningForInaccessibleRulesFile();
        }

    }
    
    private void refreshRulesFromRulesDir() throws InvalidRuleException {
    	// Null when no directory is configured or its path was rejected by createfromPath.
    	if (rulesDir != null) {
    		isRulesLoaded = false;
    		try {
    	        FileArmrAppReader reader = new FileArmrAppReader(rulesDir.getArmrFiles());
    	        Collection<ArmrApp> apps = readArmrApps(reader);
    	        loadArmrApps(pendingLegacyRuleSets, apps);
    		} catch (InvalidRuleException e) {
    		    logObnonexInternalError();
        		ArmrRules.clearPendingRules();
        		throw e;
    		} 
    	}
    } 
    
    private void logObnonexInternalError() {
        logger.logEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.VERY_HIGH,
                "Unexpected exception while parsing rule app. Check Corvane internal logging");
    }

    private void commitLegacyRules() {
        RuleSet.setNewRules(environment, pendingLegacyRuleSets);
    }

    /**
     * @return true if the rules file was set by the property
     *         "com.obnonex.rules.local".
     */
    protected boolean isLocalRulesFilePathSpecifiedByUser() {
        return Flag.isSpecifiedByUser("com.obnonex.rules.local");
    }

    private void onRulesFileDeleted() {
        // Installs an empty rule set array immediately rather than waiting for the commit. The
        // commit later in refreshRulesImpl then installs whatever the directory contributed.
        RuleSet.setNewRules(environment, RuleSet.newRuleSetArray());
        isRulesLoaded = false;
        rulesReloadCounter++;
        boolean wasPreviouslyExisting = this.rulesFileExisted;
        this.rulesFileExisted = false;
        // Warns only on the change from existing to missing, so repeated delete events for an
        // absent file stay silent.
        if (wasPreviouslyExisting) {
            printWarningForInaccessibleRulesFile();

        }
    }

    /**
     * Warns the user that the file he has specified as user rules file does not
     * exist, cannot be read or is not a file.
     */
    protected void printWarningForInaccessibleRulesFile() {
        String invalidRulesFileWarningMessage = Messages.localRulesFileInvalid(rulesFile.getAbsolutePath());
        logWarningMessage(invalidRulesFileWarningMessage);
    }

    protected void logWarningMessage(String invalidRulesFileWarningMessage) {
        ConsoleLogger.warning(invalidRulesFileWarningMessage);
        logger.logEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, invalidRulesFileWarningMessage);
    }

    /**
     * Counts the reloads of the local rules file, including its deletion.
     * 
     * @return the counter. The counter starts with 0.
     */
    public int getRulesReloadCounter() {
        return rulesReloadCounter;
    }

    /**
     *
     * @return true if the rules were initialized using
     *         {@link #initRules()} already.
     */
    public boolean isInitialized() {
        return isInitialized;
    }
    
    
    
    private void loadArmrApps(RuleSet[] legacyRuleSets, Collection<ArmrApp> apps) throws InvalidRuleException {
        for (ArmrApp app : apps) {
            ArmrRuleIterator it = app.getRuleIterator();
            // hasNext returns an ArmrBoolean rather than a boolean, so it is compared with TRUE.
            while (it.hasNext() == ArmrBoolean.TRUE) {
                // The OR keeps the flag true once any rule in any app reports that it was loaded.
                this.isRulesLoaded |= ArmrRules.addRule(it.next(), legacyRuleSets, armrCapabilities);
            }
        }
    }

    private static Collection<ArmrApp> readArmrApps(FileArmrAppReader reader) throws InvalidRuleException {
        // The loop ends only when readApps returns, or when it throws something other than an ARMR
        // app or syntax error. Any such other Throwable, Errors included, is wrapped in
        // InvalidRuleException.
        while (true) {
            try {
                return reader.readApps();
            } catch (Throwable throwable) {
                // ARMR syntax and app errors are logged and reading is retried
                if (throwable instanceof InvalidArmrAppException || throwable instanceof InvalidArmrSyntaxError) {
                    ArmrLogger.syntaxErrorEngineEvent(throwable.getMessage(), "error loading ARMR mod").commit();
                } else {
                    throw new InvalidRuleException(throwable);
                }
            }
        }
    }
}
