/*
 * Holds up to two SQL-injection rules, one slot for successful attempts and one for failed
 * attempts, and a single rule flagging both fills both slots. addRule validates each rule and
 * rejects any that overlaps an occupied slot. commit then links the held rules, collects the
 * vendor verifier and taint sources, builds the SQLIBackend and enables tainting. clear unlinks
 * the rules, resets the slots and disables those taint sources through the inherited
 * configuredTaintSources set. The two log methods report events through the rule in the matching
 * slot.
 */
package valvirel.core.armr.sqli;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;

import java.util.EnumMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.jaf.sql.SQLSyntaxVerifier;
import valvirel.core.jaf.sql.TaintedParamInfo;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.ObjectsUtils;

public class SqlRuleStorage extends ArmrTaintedRuleStorage<ArmrSql> {
    public static final String PERMIT = "permit";

    private SQLIBackend sqliBackend;
    private SQLSyntaxVerifier<?> configuredVerifier;
    private DatabaseVendor configuredVendor;

    private ArmrSql successfulAttemptRule;
    private ArmrSql failedAttemptRule;

    public SqlRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    public SQLIBackend getBackend() {
        return sqliBackend;
    }

    /**
     * Rules overlap when both flag failed attempts or both flag successful attempts, so a rule
     * flagging both overlaps with any rule flagging either.
     */
    private static boolean hasSameInjectionType(ArmrSql rule1, ArmrSql rule2) {
        return ((rule1.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE) && (rule2.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE)) ||
                ((rule1.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE) && (rule2.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE));
    }

    /**
     * A failed-attempt-only rule must name vendor "any". For example, failed TRUE, successful
     * FALSE and vendor "mysql" gives true, and the rule is rejected. A rule flagging both attempts
     * passes whatever its vendor.
     */
    private static boolean hasIncompatibleVendor(ArmrSql rule) {
        return (rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.FALSE) &&
                (rule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE) &&
                !"any".equals(rule.getVendor().getName().toString());
    }

    @Override
    public boolean addRule(ArmrSql rule) {
        if (!isValid(rule)) {
            return false;
        }

        // Checking both slots makes a rule that flags both attempts conflict if either slot is
        // already filled. When it is accepted, the same object lands in both slots, which is why
        // clear and commit compare the slots by identity.
        if (areRulesCompatible(successfulAttemptRule, rule) && areRulesCompatible(failedAttemptRule, rule)) {
            if (rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE)
                this.successfulAttemptRule = rule;
            if (rule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE)
                this.failedAttemptRule = rule;
        } else {
            logger.logRuleLinkError(rule, "Rule duplicate, duplicate failed-attempt or successful-attempt rule detected");
            return false;
        }
        return true;
    }

    private boolean areRulesCompatible(ArmrSql rule1, ArmrSql rule2) {
        if (rule1 == null) {
            return true;
        }
        return !hasSameInjectionType(rule1, rule2);
    }

    /**
     * Every configuration entry of the injection directive must be named "permit", and any entry
     * at all requires the successful-attempt flag. A rule with no entries skips the loop and
     * passes.
     */
    private boolean isValid(ArmrSql rule) {
        if (hasIncompatibleVendor(rule)) {
            logger.logRuleLinkError(rule, "vendor \"" + rule.getVendor().getName() +
                    "\" is not supported for failed-attempt configuration");
            return false;
        }

        for (ArmrNamedValueIterator it = rule.getSqlInjectionType().getConfigurationIterator();
             it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrNamedValue value = it.next();

            String paramName = value.getName().toString();
            if (!PERMIT.equals(paramName)) {
                logger.logRuleLinkError(rule, "unsupported parameter to the \"injection\" directive - " + value);
                return false;
            }

            if (rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.FALSE) {
                logger.logRuleLinkError(rule, PERMIT + " paremeter is only supported in a \"successful-attempt\" injection case");
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isEmpty() {
        return (successfulAttemptRule == null) && (failedAttemptRule == null);
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SQL;
    }

    @Override
    public void clear() {
        // When one rule fills both slots it is unlinked only once, so its unlink and unload are
        // not logged twice.
        if (successfulAttemptRule != failedAttemptRule) {
            logRuleCleared(successfulAttemptRule);
            logRuleCleared(failedAttemptRule);
        } else {
            logRuleCleared(successfulAttemptRule);
        }

        successfulAttemptRule = null;
        failedAttemptRule = null;
        configuredVendor = null;
        configuredVerifier = null;

        // Disables tainting for the sources commit enabled, then empties the set so the next
        // commit collects sources afresh.
        Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);
        configuredTaintSources.clear();
    }

    /**
     * Accepts null so empty slots can be passed directly. It logs the unlink, resets the rule's
     * CEF event limits, then logs the unload.
     */
    private void logRuleCleared(ArmrSql rule) {
        if (rule == null) {
            return;
        }

        logger.logRuleUnlink(rule);
        CefEventLimits.clear(rule);
        logger.logRuleUnload(rule);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }

        if (!(o instanceof SqlRuleStorage)) { return false; }

        SqlRuleStorage that = (SqlRuleStorage) o;

        // Equality and hashCode use only the two slot rules, not the vendor, verifier or backend.
        return ObjectsUtils.equals(successfulAttemptRule, that.successfulAttemptRule)
                && ObjectsUtils.equals(failedAttemptRule, that.failedAttemptRule);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(successfulAttemptRule, failedAttemptRule);
    }

    @Override
    public boolean commit() {
        // A rule filling both slots is processed once, so it is linked once and its taint sources
        // are added once. Its outcome then applies to both slots. Any rule that fails processing
        // is dropped from its slot.
        if (successfulAttemptRule != failedAttemptRule) {
            successfulAttemptRule = processRule(successfulAttemptRule) ? successfulAttemptRule : null;
            failedAttemptRule = processRule(failedAttemptRule) ? failedAttemptRule : null;
        } else {
            successfulAttemptRule = processRule(successfulAttemptRule) ? successfulAttemptRule : null;
            failedAttemptRule = successfulAttemptRule;
        }

        // With no surviving rule, commit returns false before building a backend or enabling
        // tainting, so sqliBackend keeps its earlier value.
        if (isEmpty()) {
            return false;
        }

        // The verifier map is empty unless processRule recorded a vendor, and then it holds just
        // that one vendor and its verifier.
        final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers =
                new EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>>(DatabaseVendor.class);
        if (configuredVendor != null) {
            verifiers.put(configuredVendor, configuredVerifier);
        }
        sqliBackend = new SQLIBackend(verifiers, this);
        Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);

        return true;
    }

    /**
     * A vendor and verifier are recorded only for a successful-attempt rule whose vendor name
     * DatabaseVendor.fromParameter maps to a value. An IllegalArgumentException from the verifier
     * factory or from taint-source creation rejects the rule and logs the exception message as a
     * link error.
     */
    private boolean processRule(ArmrSql rule) {
        if (rule == null) {
            return false;
        }

        final String[] options = ArmrRuleReader.toStringArray(rule.getVendor().getOptions());
        final DatabaseVendor vendor = DatabaseVendor.fromParameter(rule.getVendor().getName().toString());

        try {
            if (vendor != null && rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE) {
                configuredVendor = vendor;
                configuredVerifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, options);
            }

            configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));
        } catch (IllegalArgumentException exception) {
            logger.logRuleLinkError(rule, exception.getMessage());
            return false;
        }

        logger.logRuleLink(rule);
        return true;
    }

    /**
     * The SQL is masked before it goes into the message text, while the "sql" extension added by
     * logFailedAttemptEvent carries the unmasked string.
     */
    private static String getAttemptLogMessage(String sql, int errno) {
        return "Error Code: " + errno + " in '" + TaintBackend.maskSensitiveInformation(sql);
    }

    public ArmrSql getSuccessfulAttemptRule() {
        return successfulAttemptRule;
    }

    public ArmrSql getFailedAttemptRule() {
        return failedAttemptRule;
    }

    /**
     * Does nothing when no successful-attempt rule is held. The event text is the tainted
     * parameter, and vendor must be non-null because writeTo calls its toString.
     */
    public void logSuccessfulAttemptEvent(TaintedParamInfo paramInfo, final DatabaseVendor vendor, final String query) {
        if (successfulAttemptRule == null) {
            return;
        }

        logEvent(successfulAttemptRule, paramInfo.getTaintedParam(), new ExtensionContainer() {
            @Override
            public void writeTo(CefEvent event) {
                event.addExtension("databaseVendor", vendor.toString());
                event.addExtension("sql", query);
            }
        }, paramInfo.getTaintData());
    }

    /**
     * Does nothing when no failed-attempt rule is held. The taint data is looked up from the SQL
     * string itself, not from a separate parameter.
     */
    public void logFailedAttemptEvent(final String sql, int errno) {
        if (failedAttemptRule == null) {
            return;
        }

        logEvent(failedAttemptRule, getAttemptLogMessage(sql, errno), new ExtensionContainer() {
            @Override
            public void writeTo(CefEvent event) {
                event.addExtension("sql", sql);
            }
        }, TaintBackend.getTaintData(sql));
    }
}
