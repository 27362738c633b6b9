/*
 * Collects incoming ARMR rules into per-type pending storages and then swaps them in as the active
 * set. A load cycle calls prepareForNewRules, then addRule for each rule, then either commitRules
 * or clearPendingRules. Calling prepare a second time while pending storages exist throws. addRule
 * filters each rule by OS, version, environment and stacktrace, then either converts it into a
 * legacy RuleSet or puts it into a storage created for its type on first use. commitRules keeps
 * unchanged active storages, commits changed ones with a fallback, and publishes the result
 * through a volatile field that getRulesFor and containsActiveRules read without locking.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import valvirel.core.armr.dns.ArmrDnsRuleStorage;
import valvirel.core.armr.filesystem.FileSystemRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.library.LibraryRuleStorage;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.armr.patch.PatchRuleStorage;
import valvirel.core.armr.process.ProcessRuleStorage;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleExceptionLinkFailure;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ObjectsUtils;

/**
 * All state is static. Methods that change state are synchronized on the class, while readers use
 * the volatile fields without a lock.
 */
public class ArmrRules {

    /**
     * The host OS is captured once at class load; isRuleIsApplicableToOs looks for its lowercased
     * toString in a rule's target list.
     */
    static OSInfo osInfo = OSInfo.getHostInfo();

    /**
     * A list holding only the any-OS key; a rule whose target list equals it applies everywhere
     * without matching the host name.
     */
    static final ArmrList ANY_OPERATING_SYSTEM;

    static {
        ANY_OPERATING_SYSTEM = ArmrPrimitives.newArmrList(ArmrGeneralConstants.ANY_KEY);
    }

    /**
     * HTTP security features for which a full action stacktrace is permitted; any other HTTP
     * feature with a full stacktrace is rejected during linking.
     */
    private static final List<ArmrHttpFeaturePattern> STACKTRACE_SUPPORTED_HTTP_FEATURES = Arrays.asList(
            ArmrHttpFeaturePattern.INPUT_VALIDATION,
            ArmrHttpFeaturePattern.XSS,
            ArmrHttpFeaturePattern.CSRF,
            ArmrHttpFeaturePattern.OPEN_REDIRECT
    );

    /**
     * The storages read by callers of getRulesFor. The whole map is replaced at the end of
     * commitRules, but during a commit some entries of the current map are also updated in place.
     */
    private static volatile EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> activeRuleStorages = createStoragesArray();

    /**
     * Non-null only between prepareForNewRules and commitRules or clearPendingRules; addRule fills
     * it, and commitRules reuses the field for the map it builds as the next active set.
     */
    private static EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> pendingRuleStorages;

    /**
     * Recomputed at each commit: true when any ARMR storage holds rules or any legacy RuleSet is
     * non-empty.
     */
    private static volatile boolean activeRulesExists = false;

    /**
     * Replaced with a fresh ArmrLogger on each prepareForNewRules and handed to every storage
     * created during that cycle.
     */
    private static ArmrLogger logger;

    static void setLogger(ArmrLogger logger) {
        ArmrRules.logger = logger;
    }

    /**
     * Starts a load cycle; throws if the previous cycle was neither committed nor cleared, so
     * pending rules are not silently discarded.
     */
    public static synchronized void prepareForNewRules() {
        if (pendingRuleStorages != null) {
            throw new IllegalStateException("Duplicate call to prepareForNewRules()");
        }
        pendingRuleStorages = createStoragesArray();
        logger = new ArmrLogger();
    }

    private static EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> createStoragesArray() {
        return new EnumMap<>(ArmrRuleType.class);
    }

    /**
     * A rule without a stacktrace attribute passes; one with the attribute passes only when its
     * value is "full" in any letter case, so "FULL" is accepted and any other value is rejected.
     */
    private static boolean isStacktraceValid(ArmrActionableRule rule) {
        if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
            return true;
        }
        return "full".equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    /**
     * Returns true when the rule was stored or converted to a legacy rule, and false when it was
     * skipped or rejected with a logged reason. The checks run in order and the first failure ends
     * processing. Exceptions from storages other than link failures reach the caller.
     */
    public static synchronized boolean addRule(ArmrRule rule, RuleSet[] legacies, ArmrCapabilities capabilities) throws InvalidRuleException {
        logger.logRuleLoad(rule);

        if (!isRuleIsApplicableToOs(rule)) {
            logger.logRuleLinkSkipped(rule, "rule is not applicable to the currently running operating system");
            return false;
        }
        if (!capabilities.isSupportedVersion(rule.getApp().getRequiredVersion())) {
            logger.logRuleLinkError(rule, "agent does not support rules with " + rule.getApp().getRequiredVersion() + " ARMR version");
            return false;
        }
        if (!Environment.getEnvironment().supportsArmrRule(rule)) {
            logger.logRuleLinkError(rule, "rule is not supported on the " + Environment.getEnvironment());
            return false;
        }
        if (rule instanceof ArmrActionableRule && !isStacktraceValid((ArmrActionableRule)rule)) {
            logger.logRuleLinkError(rule, "rule action stacktrace attribute is invalid");
            return false;
        }

        // This check comes after the filters, so a rule rejected by them returns false even
        // outside a load cycle.
        if (pendingRuleStorages == null) {
            throw new IllegalStateException("prepareForPendingRules() must be called before adding rules");
        }

        // Library and socket storages need the newest version the agent supports, so it is passed
        // down here.
        return addRuleIfSupported(rule, legacies, capabilities.getLatestSupportedVersion());
    }

    private static boolean isStacktraceAllowed(ArmrHttpFeaturePattern armrHttpFeaturePattern) {
        return STACKTRACE_SUPPORTED_HTTP_FEATURES.contains(armrHttpFeaturePattern);
    }

    /**
     * Dispatches on rule type. Most types get one storage in pendingRuleStorages, created by the
     * first rule of that type and reused for later ones. Some variants are instead converted into
     * legacy rules in the legacies array and return true without touching a storage.
     */
    private static boolean addRuleIfSupported(ArmrRule rule, RuleSet[] legacies, ArmrVersion latestSupportedVersion) throws InvalidRuleException {
        boolean result;
        final ArmrRuleType ruleType = rule.getRuleType();
        try {
            switch (ruleType) {
            case HTTP:
                ArmrHttp armrHttp = (ArmrHttp)rule;
                // For example, an OPEN_REDIRECT rule with a full stacktrace continues, while a
                // SET_HEADERS rule with one is rejected here.
                if (!isStacktraceAllowed(armrHttp.getSecurityFeature()) && ArmrRuleReader.isStacktraceFull(armrHttp)) {
                    logger.logRuleLinkFailureActionStacktraceNotAllowed(armrHttp);
                    return false;
                }

                // Header-setting and XSS rules are handled as legacy rules, so they never reach
                // HttpRuleStorage.
                if (ArmrHttpFeaturePattern.SET_HEADERS.equals(armrHttp.getSecurityFeature())) {
                    ArmrRuleToLegacyRule.transferSetHeaders(armrHttp, legacies);
                    return true;
                } else if (ArmrHttpFeaturePattern.XSS.equals(armrHttp.getSecurityFeature())) {
                    ArmrRuleToLegacyRule.transferXss(armrHttp, legacies);
                    return true;
                }

                HttpRuleStorage httpStorage = (HttpRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (httpStorage == null) {
                    httpStorage = new HttpRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, httpStorage);
                }
                result = httpStorage.addRule(armrHttp);
                break;
            case SQL:
                SqlRuleStorage sqlStorage = (SqlRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (sqlStorage == null) {
                    sqlStorage = new SqlRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, sqlStorage);
                }
                result = sqlStorage.addRule((ArmrSql)rule);
                break;
            case PROCESS:
                ProcessRuleStorage processStorage = (ProcessRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (processStorage == null) {
                    processStorage = new ProcessRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, processStorage);
                }
                result = processStorage.addRule((ArmrProcess)rule);
                break;
            case PATCH:
                PatchRuleStorage patchStorage = (PatchRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (patchStorage == null) {
                    patchStorage = new PatchRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, patchStorage);
                }
                result = patchStorage.addRule((ArmrPatch)rule);
                break;
            case SANITIZATION:
                SanitizationRuleStorage sanitizationStorage = (SanitizationRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (sanitizationStorage == null) {
                    sanitizationStorage = new SanitizationRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, sanitizationStorage);
                }
                result = sanitizationStorage.addRule((ArmrSanitization)rule);
                break;
            case LIBRARY:
                LibraryRuleStorage libraryStorage = (LibraryRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (libraryStorage == null) {
                    libraryStorage = new LibraryRuleStorage(logger, latestSupportedVersion);
                    pendingRuleStorages.put(ruleType, libraryStorage);
                }
                result = libraryStorage.addRule((ArmrLibrary)rule);
                break;
            case DNS:
                ArmrDnsRuleStorage dnsStorage = (ArmrDnsRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (dnsStorage == null) {
                    dnsStorage = new ArmrDnsRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, dnsStorage);
                }
                result = dnsStorage.addRule((ArmrDns)rule);
                break;
            case FILESYSTEM:
                ArmrFileSystem armrFileSystemRule = (ArmrFileSystem)rule;

                // Rules asking for absolute or relative path traversal checks become legacy
                // path-traversal rules. Only an exact TRUE counts; any other value falls through
                // to the filesystem storage.
                if (armrFileSystemRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE || armrFileSystemRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
                    ArmrRuleToLegacyRule.transferPathTraversal(armrFileSystemRule, legacies);
                    return true;
                }

                FileSystemRuleStorage filesystemStorage = (FileSystemRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (filesystemStorage == null) {
                    filesystemStorage = new FileSystemRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, filesystemStorage);
                }
                result = filesystemStorage.addRule((ArmrFileSystem)rule);
                break;
            case SOCKET:
                ArmrSocket armrSocketRule = (ArmrSocket) rule;

                // TCP-to-SSL/TLS upgrade rules return whatever the legacy transfer reports, rather
                // than a fixed true.
                if (ArmrRuleToLegacyRule.isTcpToSslOrTlsUpgrade(armrSocketRule)) {
                    return ArmrRuleToLegacyRule.transfer(armrSocketRule, legacies);
                }

                ArmrSocketRuleStorage socketStorage = (ArmrSocketRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (socketStorage == null) {
                    socketStorage = new ArmrSocketRuleStorage(logger, latestSupportedVersion);
                    pendingRuleStorages.put(ruleType, socketStorage);
                }
                result = socketStorage.addRule(armrSocketRule);
                break;
            case MARSHAL:
                final ArmrMarshal armrMarshal = (ArmrMarshal)rule;
                final ArmrList deserializeTypes = armrMarshal.getArmrDeserializeTypes();

                // Marshal rules whose deserialize types include the Java key become legacy rules;
                // a null type list is treated as not containing it.
                if (deserializeTypes != null && ArmrPrimitives.toJavaBoolean(
                        deserializeTypes.contains(ArmrGeneralConstants.JAVA_KEY))) {
                    ArmrRuleToLegacyRule.transfer((ArmrMarshal)rule, legacies);
                    return true;
                }

                MarshalRuleStorage marshalStorage = (MarshalRuleStorage)getRulesFor(pendingRuleStorages, ruleType);
                if (marshalStorage == null) {
                    marshalStorage = new MarshalRuleStorage(logger);
                    pendingRuleStorages.put(ruleType, marshalStorage);
                }
                result = marshalStorage.addRule(armrMarshal);
                break;
            // An unknown type is logged and refused rather than thrown.
            default:
                logger.logRuleLinkError(rule, "rule type " + rule.getRuleType() + " is unsupported");
                result = false;
                break;
            }
        } catch (InvalidRuleExceptionLinkFailure iree) {
            logger.logRuleLinkError(rule, iree.getMessage());
            return false;
        }
        return result;
    }

    /**
     * Only the filesystem storage gets internal rules, and only when a filesystem rule created it
     * during this cycle.
     */
    private static void createInternalRules(EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> ruleStorages, JavaApplicationFirewall javaApplicationFirewall, ArmrVersion latestSupportedVersion) {
        FileSystemRuleStorage filesystemStorage = (FileSystemRuleStorage)getRulesFor(ruleStorages, ArmrRuleType.FILESYSTEM);
        if (filesystemStorage != null) {
            filesystemStorage.createInternalRules(javaApplicationFirewall, latestSupportedVersion);
        }
    }

    /**
     * Internal rules are added to the pending storages first, so they take part in the equality
     * comparison and commit below.
     */
    public static synchronized void commitRules(JavaApplicationFirewall javaApplicationFirewall, ArmrVersion latestSupportedVersion) {
        if (pendingRuleStorages == null) {
            throw new IllegalStateException("prepareForNewRules() must be called before committing rules");
        }

        createInternalRules(pendingRuleStorages, javaApplicationFirewall, latestSupportedVersion);

        // The pending map is detached and the field is reused for the new active set. Each type
        // ends up in it with the unchanged active storage, the newly committed one, the fallback,
        // or null. Types skipped by the continue below are absent.
        EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> commitingRuleStorages = pendingRuleStorages;
        pendingRuleStorages = createStoragesArray();
        boolean armrRulesExists = false;
        ArmrBoundedRuleStorage commitingRuleStorage;
        for (ArmrRuleType ruleType : ArmrRuleType.values()) {
            final ArmrBoundedRuleStorage activeRuleStorage = activeRuleStorages.get(ruleType);
            commitingRuleStorage = commitingRuleStorages.get(ruleType);

            // Equal storages hold the same rules, so the existing active instance is kept without
            // being committed again; ArmrSingleRuleStorage, for example, compares by its single
            // rule.
            if (ObjectsUtils.equals(activeRuleStorage, commitingRuleStorage)) {
                pendingRuleStorages.put(ruleType, activeRuleStorage);

                if (activeRuleStorage != null && !activeRuleStorage.isEmpty()) armrRulesExists = true;
            } else {
                // The active storage is not carried over, so it is cleared.
                if (activeRuleStorage != null) activeRuleStorage.clear();
                // An empty or absent new storage leaves the type out of the next active map, so
                // getRulesFor returns null for it.
                if (commitingRuleStorage == null || commitingRuleStorage.isEmpty()) continue;

                // Written into the current active map before commit, so readers see the new
                // storage at once; the entry is restored if the commit fails.
                activeRuleStorages.put(ruleType, commitingRuleStorage);

                final boolean commitSucceed = commitingRuleStorage.commit();
                if (commitSucceed) {
                    armrRulesExists = true;
                } else {
                    // fall back to the previously active storage
                    activeRuleStorages.put(ruleType, activeRuleStorage);
                    // The earlier storage is committed again only if it still holds rules.
                    // Otherwise the type is recorded as null, and the built-in self-test is
                    // notified when it is enabled.
                    if (activeRuleStorage != null && !activeRuleStorage.isEmpty() && activeRuleStorage.commit()) {
                        commitingRuleStorage = activeRuleStorage;
                        armrRulesExists = true;
                    } else {
                        commitingRuleStorage = null;
                        BuiltInSelfTest.ARMR.failIfEnabled("backup rule storage for " + (activeRuleStorage == null ? "unknown" : activeRuleStorage.getRuleType()) + " rule type failed to commit rules");
                    }
                }
                pendingRuleStorages.put(ruleType, commitingRuleStorage);
            }
        }
        // Publishing through the volatile field lets readers without a lock see the whole new map
        // at once.
        activeRuleStorages = pendingRuleStorages;
        // Legacy RuleSets count too, so a cycle that converted every rule to legacy rules still
        // reports active rules.
        activeRulesExists = armrRulesExists || areLegacyActiveRules();
        pendingRuleStorages = null;
    }

    /**
     * True as soon as the RuleSet of any legacy RuleType has at least one rule.
     */
    private static boolean areLegacyActiveRules() {
        for (RuleType ruleType : RuleType.values()) {
            if (!RuleSet.getRuleSet(ruleType).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Ends a cycle without committing, which lets prepareForNewRules be called again; the active
     * storages are left untouched.
     */
    public static synchronized void clearPendingRules() {
        pendingRuleStorages = null;
    }

    /**
     * Looks up the active map without a lock and returns null when the type has no storage. The
     * caller chooses T and the cast is unchecked, so asking for the wrong storage class fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ArmrRuleStorage> T getRulesFor(ArmrRuleType ruleType) {
        // The volatile field is read once, so the lookup uses one consistent map even if a commit
        // swaps it meanwhile.
        final EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> ruleStorages = activeRuleStorages;
        if (ruleStorages == null) return null;
        return (T)getRulesFor(ruleStorages, ruleType);
    }

    /**
     * Plain lookup in a given map, used for both the pending and the active maps.
     */
    @SuppressWarnings("unchecked")
    private static <T extends ArmrBoundedRuleStorage> T getRulesFor(EnumMap<ArmrRuleType, ArmrBoundedRuleStorage<? extends ArmrRule>> ruleStorages, ArmrRuleType ruleType) {
        return (T)ruleStorages.get(ruleType);
    }

    /**
     * The host name is lowercased before the lookup, so target lists must carry lowercase names to
     * match.
     */
    private static boolean isRuleIsApplicableToOs(ArmrRule rule) {
        final ArmrList targetOSList = rule.getTargetOSList();
        if (targetOSList.equals(ANY_OPERATING_SYSTEM)) {
            return true;
        }
        return ArmrPrimitives.toJavaBoolean(targetOSList.contains(ArmrPrimitives.newArmrConstant(osInfo.toString().toLowerCase())));
    }

    /**
     * A volatile read with no locking that reflects the last completed commit.
     */
    public static boolean containsActiveRules() {
        return activeRulesExists;
    }
}
