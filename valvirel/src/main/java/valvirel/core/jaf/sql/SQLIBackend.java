/*
 * Checks SQL queries for injection against two rules held in the rule storage: the
 * successful-attempt rule and the failed-attempt rule. verifySyntaxMutation chooses a syntax
 * verifier from the rule's vendor. When that vendor is "any", it uses the vendor cached per
 * connection through cacheDatabaseProductName. It then logs any mutated query and, under a PROTECT
 * action, blocks it by throwing. storeTaintedSQL keeps a query per statement object so that
 * verifyForInvalidSQLQuery can later look it up and report a failed attempt. The weak maps, the
 * URL cache and the flags are static, so every instance shares them.
 */
package valvirel.core.jaf.sql;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.sql.ArmrSql;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.EnumMap;
import java.util.EnumSet;

import valvirel.core.Messages;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingUtils;
import valvirel.core.utils.ThrowableUtils;

@Inaccessible
public class SQLIBackend {
    /**
     * True unless the hidden-exceptions flag is set. When true, the protect paths raise an
     * UncatchableThrowable that carries the rule.
     */
    public static final boolean IS_UNCATCHABLE_THROWABLE_ENABLED;
    private static final LogCategory LOG_CATEGORY;
    private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES;
    private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES;
    private static final int MAX_URLS_IN_CACHE = 32;
    /**
     * Holds connection URLs whose vendor was unknown. logUnknownDatabaseVendor logs only when
     * adding a URL here succeeds, which keeps repeat reports for a cached URL out of the log.
     */
    private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR = new FixedSizeCache<String>(MAX_URLS_IN_CACHE);
    private static final boolean IS_DEBUG;
    private static final String[] ALLOWED_SQLI_PAYLOAD_SEQUENCES;
    /**
     * Filled lazily by getSQLSyntaxVerifier, so the map passed to the constructor is changed by
     * later calls.
     */
    private final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers;
    private final SqlRuleStorage sqlRulesStorage;

    public SQLIBackend(final EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers, final SqlRuleStorage sqlRulesStorage) {
        this.verifiers = verifiers;
        this.sqlRulesStorage = sqlRulesStorage;
    }

    public void verifySyntaxMutation(final QueryType queryType, final String s, final Object o) throws Exception {
        // With no successful-attempt rule the query is not examined at all.
        final ArmrSql successfulAttemptRule = this.sqlRulesStorage.getSuccessfulAttemptRule();
        if (successfulAttemptRule == null) {
            return;
        }
        final EnumSet taintSources = ArmrRuleReader.createTaintSources(successfulAttemptRule.getDataInputs());
        // If the rule permits a query supplied whole and the entire string is tainted from the
        // rule's sources, the query is accepted without parsing.
        if (fullQueryPassThroughEnabled(successfulAttemptRule) && TaintData.checkFullyTainted(TaintBackend.getTaintData(s), taintSources)) {
            return;
        }
        // Null when no vendor is resolved, for example when autodetection is on but no vendor was
        // cached for this connection.
        final SQLSyntaxVerifier sqlSyntaxVerifier = this.getSQLSyntaxVerifier(successfulAttemptRule, o);
        if (sqlSyntaxVerifier == null) {
            VMLog.warn(SQLIBackend.LOG_CATEGORY, "It was not possible to verify the SQL query executed on the connection: " + o);
            return;
        }
        // A null result, or a tainted parameter that contains an allowed payload sequence, ends
        // the check without logging an event.
        final TaintedParamInfo verifyStatement = sqlSyntaxVerifier.verifyStatement(s, queryType, taintSources);
        if (verifyStatement == null || isWhiteListedPayload(this.getAllowedSqliPayloadSequences(), verifyStatement.getTaintedParam())) {
            if (SQLIBackend.IS_DEBUG) {
                debugTaintedQuery("No SQLi detected in tainted query", s);
            }
            return;
        }
        // The event is logged for every detection; only a PROTECT action goes on to block the
        // query.
        this.sqlRulesStorage.logSuccessfulAttemptEvent(verifyStatement, sqlSyntaxVerifier.getDatabaseVendor(), s);
        if (successfulAttemptRule.getAction().getActionType() == ArmrActionType.PROTECT) {
            this.applyActionForSyntaxMutation(successfulAttemptRule, s);
        }
    }

    /**
     * Always ends by throwing a SQLException unless, with uncatchable throwables enabled and an
     * action that carries an attribute, the UncatchableThrowable is raised first.
     */
    protected void applyActionForSyntaxMutation(final ArmrSql armrSql, final String s) throws Exception {
        if (SQLIBackend.IS_DEBUG) {
            debugTaintedQuery("SQLi detected in tainted query", s);
        }
        if (SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED && armrSql.getAction() instanceof ArmrActionWithAttribute) {
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(armrSql));
        }
        throw SQLExceptionAccess.get().newSQLException("Attempted to execute a query with one or more bad parameters.");
    }

    /**
     * Matches by substring. For example, the payload "1 OR 1=1" with the configured sequence "OR"
     * is allowed. An empty array allows nothing.
     */
    private static boolean isWhiteListedPayload(final String[] array, final String s) {
        if (array.length == 0) {
            return false;
        }
        for (final String str : array) {
            if (s.contains(str)) {
                if (SQLIBackend.IS_DEBUG) {
                    VMLog.debug(LogCategory.SQLI, "Payload whitelisted: " + s + "(whitelist: " + str + ")");
                }
                return true;
            }
        }
        return false;
    }

    public boolean isDatabaseVendorAutodetectionOn() {
        return isDatabaseVendorAutodetectionOn(this.sqlRulesStorage.getSuccessfulAttemptRule());
    }

    /**
     * Uses the query stored for statement o by storeTaintedSQL; the overload returns at once if
     * that query is null.
     */
    public void verifyForInvalidSQLQuery(final int n, final Object o) {
        this.verifyForInvalidSQLQuery(this.retrieveTaintedSQL(o), n);
    }

    public void verifyForInvalidSQLQuery(final String s, final int n) {
        if (s == null) {
            return;
        }
        final ArmrSql failedAttemptRule = this.sqlRulesStorage.getFailedAttemptRule();
        if (failedAttemptRule == null) {
            return;
        }
        // Logged whenever a failed-attempt rule exists, before any action is taken.
        this.sqlRulesStorage.logFailedAttemptEvent(s, n);
        // Unlike the syntax-mutation path, no SQLException is thrown here; blocking happens only
        // through the UncatchableThrowable.
        if (SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED && failedAttemptRule.getAction().getActionType() == ArmrActionType.PROTECT) {
            ThrowableUtils.rethrowAsUncheckedException(new UncatchableThrowable(failedAttemptRule));
        }
    }

    public void storeTaintedSQL(final Object o, final String s) {
        SQLIBackend.STATEMENT_TAINTED_QUERIES.put(o, s);
    }

    public String retrieveTaintedSQL(final Object o) {
        return SQLIBackend.STATEMENT_TAINTED_QUERIES.get(o);
    }

    /**
     * A null vendor is not stored, so isDatabaseVendorKnown stays false for that connection.
     */
    public void cacheDatabaseProductName(final Object o, final DatabaseVendor databaseVendor) {
        if (databaseVendor == null) {
            return;
        }
        SQLIBackend.CONNECTION_PRODUCT_NAMES.put(o, databaseVendor);
    }

    private DatabaseVendor retrieveDatabaseVendor(final Object o) {
        return SQLIBackend.CONNECTION_PRODUCT_NAMES.get(o);
    }

    public boolean isDatabaseVendorKnown(final Object o) {
        return this.retrieveDatabaseVendor(o) != null;
    }

    private boolean cacheDBConnectionURL(final String s) {
        // Locks on the shared static cache because all instances and threads add to it.
        synchronized (SQLIBackend.DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR) {
            return SQLIBackend.DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(s);
        }
    }

    /**
     * s is the connection URL used as the key for repeat suppression; s2 goes into the log
     * message.
     */
    public void logUnknownDatabaseVendor(final String s, final String s2) {
        final ArmrSql successfulAttemptRule = this.sqlRulesStorage.getSuccessfulAttemptRule();
        if (successfulAttemptRule == null || !this.cacheDBConnectionURL(s)) {
            return;
        }
        this.sqlRulesStorage.getLogger().logRuleExecutionFailure(successfulAttemptRule, Messages.Sqli.getUnknownDatabaseVendorLogMessage(s2), CefSeverity.MEDIUM);
    }

    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(final ArmrSql armrSql, final Object o) {
        // With autodetection the vendor comes from the per-connection cache; otherwise it is
        // parsed from the rule's vendor name.
        if (isDatabaseVendorAutodetectionOn(armrSql)) {
            return this.getSQLSyntaxVerifier(this.retrieveDatabaseVendor(o));
        }
        return this.getSQLSyntaxVerifier(DatabaseVendor.fromParameter(armrSql.getVendor().getName().toString()));
    }

    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(final DatabaseVendor databaseVendor) {
        if (databaseVendor == null) {
            return null;
        }
        // A missing verifier is created from the factory with an empty argument array and stored,
        // so later calls reuse it.
        SQLSyntaxVerifier syntaxVerifier = this.verifiers.get(databaseVendor);
        if (syntaxVerifier == null) {
            syntaxVerifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(databaseVendor, new String[0]);
            this.verifiers.put(databaseVendor, syntaxVerifier);
        }
        return syntaxVerifier;
    }

    private static boolean isDatabaseVendorAutodetectionOn(final ArmrSql armrSql) {
        // Autodetection is on only for a non-null rule whose vendor name is "any".
        return armrSql != null && "any".equals(armrSql.getVendor().getName().toString());
    }

    private static boolean fullQueryPassThroughEnabled(final ArmrSql armrSql) {
        return ArmrPrimitives.toJavaBoolean(armrSql.getSqlInjectionType().shouldPermitQueryProvided());
    }

    private static void debugTaintedQuery(final String s, final String s2) {
        // Only tainted queries are logged, followed by markers that show the tainted parts.
        if (!TaintBackend.isTainted(s2)) {
            return;
        }
        VMLog.info(LogCategory.SQLI, s, true);
        VMLog.info(LogCategory.SQLI, s2);
        VMLog.info(LogCategory.SQLI, TaintingUtils.createTaintedStringMarkers(s2));
    }

    protected String[] getAllowedSqliPayloadSequences() {
        return SQLIBackend.ALLOWED_SQLI_PAYLOAD_SEQUENCES;
    }

    static {
        // Read once at class load; changing these flags later has no effect on this class.
        IS_UNCATCHABLE_THROWABLE_ENABLED = !Flag.getBoolean("com.obnonex.DisableHiddenExceptions");
        LOG_CATEGORY = LogCategory.SECURITY;
        STATEMENT_TAINTED_QUERIES = new WeakMapOfStatementQueries();
        CONNECTION_PRODUCT_NAMES = new WeakMapOfConnectionDatabaseVendors();
        IS_DEBUG = DebugOptions.isDebug();
        ALLOWED_SQLI_PAYLOAD_SEQUENCES = Flag.getArrayValue("com.obnonex.AllowSQLiPayloads");
    }
}
