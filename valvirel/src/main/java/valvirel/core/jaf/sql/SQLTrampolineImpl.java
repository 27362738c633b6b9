package valvirel.core.jaf.sql;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.access.CallableStatementAccess;
import valvirel.core.access.ClobAccess;
import valvirel.core.access.ConnectionAccess;
import valvirel.core.access.DatabaseMetaDataAccess;
import valvirel.core.access.NClobAccess;
import valvirel.core.access.PreparedStatementAccess;
import valvirel.core.access.ResultSetAccess;
import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SQLXMLAccess;
import valvirel.core.access.StatementAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.trampolines.SQLTrampoline;

/**
 * Runs the JDBC calls the hooks replace. A tainted query is verified by the sql rules' backend
 * before it runs or is prepared; when it then fails with an SQLException, the failure is reported
 * to the backend (for a prepared statement through the query stored for it). Strings read from
 * results and out parameters are tainted as DATABASE data.
 */
@Inaccessible
public final class SQLTrampolineImpl extends SQLTrampoline {

    private static final Tainter DATABASE = new Tainter(TaintSource.DATABASE);

    /**
     * @return the backend of the sql rules when there are rules and the query is tainted, else null
     */
    private static SQLIBackend getBackend(String sql) {
        final SqlRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.SQL);
        if (storage == null || storage.getBackend() == null || !TaintBackend.isTainted(sql)) {
            return null;
        }
        return storage.getBackend();
    }

    /**
     * Verifies a tainted query that runs, or is prepared, on the connection. With vendor "any" the
     * vendor of the connection is detected first.
     */
    private static void verify(SQLIBackend backend, QueryType queryType, String sql, Object connection) throws Exception {
        if (backend.isDatabaseVendorAutodetectionOn() && !backend.isDatabaseVendorKnown(connection)) {
            final Object metaData = ConnectionAccess.get().getMetaData(connection);
            final String productName = DatabaseMetaDataAccess.get().getDatabaseProductName(metaData);
            final DatabaseVendor vendor = DatabaseVendor.fromProductName(productName);
            if (vendor == null) {
                backend.logUnknownDatabaseVendor(DatabaseMetaDataAccess.get().getURL(metaData), productName);
            } else {
                backend.cacheDatabaseProductName(connection, vendor);
            }
        }
        backend.verifySyntaxMutation(queryType, sql, connection);
    }

    /**
     * @return the backend when the query was verified, else null
     */
    private static SQLIBackend verifyPrepared(QueryType queryType, String sql, Object connection) throws Exception {
        final SQLIBackend backend = getBackend(sql);
        if (backend != null) {
            verify(backend, queryType, sql, connection);
        }
        return backend;
    }

    private static SQLIBackend verifyStatement(Object statement, String sql) throws Exception {
        final SQLIBackend backend = getBackend(sql);
        if (backend != null) {
            verify(backend, QueryType.STATEMENT, sql, StatementAccess.get().getConnection(statement));
        }
        return backend;
    }

    /**
     * Reports the failure of a verified query.
     *
     * @return the exception, to be rethrown
     */
    private static Exception failed(SQLIBackend backend, String sql, Exception e) {
        if (backend != null && SQLExceptionAccess.get().isInstanceOf(e)) {
            backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(e));
        }
        return e;
    }

    /**
     * Reports the failure of a prepared statement whose query was stored as tainted.
     *
     * @return the exception, to be rethrown
     */
    private static Exception failedPrepared(Object statement, Exception e) {
        final SqlRuleStorage storage = ArmrRules.getRulesFor(ArmrRuleType.SQL);
        if (storage != null && storage.getBackend() != null && SQLExceptionAccess.get().isInstanceOf(e)) {
            storage.getBackend().verifyForInvalidSQLQuery(SQLExceptionAccess.get().getErrorCode(e), statement);
        }
        return e;
    }

    /**
     * Keeps the tainted query of a prepared statement for the report of its failures.
     */
    private static Object prepared(SQLIBackend backend, Object statement, String sql) {
        if (backend != null) {
            backend.storeTaintedSQL(statement, sql);
        }
        return statement;
    }

    @Override
    protected boolean executeImpl(Object statement, String sql) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().execute(statement, sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected boolean executeImpl(Object statement, String sql, int autoGeneratedKeys) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().execute(statement, sql, autoGeneratedKeys);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected boolean executeImpl(Object statement, String sql, int[] columnIndexes) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().execute(statement, sql, columnIndexes);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected boolean executeImpl(Object statement, String sql, String[] columnNames) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().execute(statement, sql, columnNames);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object executeQueryImpl(Object statement, String sql) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeQuery(statement, sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected int executeUpdateImpl(Object statement, String sql) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeUpdate(statement, sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected int executeUpdateImpl(Object statement, String sql, int autoGeneratedKeys) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected int executeUpdateImpl(Object statement, String sql, int[] columnIndexes) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeUpdate(statement, sql, columnIndexes);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected int executeUpdateImpl(Object statement, String sql, String[] columnNames) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeUpdate(statement, sql, columnNames);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected long executeLargeUpdateImpl(Object statement, String sql) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeLargeUpdate(statement, sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected long executeLargeUpdateImpl(Object statement, String sql, int autoGeneratedKeys) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected long executeLargeUpdateImpl(Object statement, String sql, int[] columnIndexes) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected long executeLargeUpdateImpl(Object statement, String sql, String[] columnNames) throws Exception {
        final SQLIBackend backend = verifyStatement(statement, sql);
        try {
            return StatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    /**
     * The query only joins the batch here, so it is verified now and the batch's failure is not
     * traced back to it.
     */
    @Override
    protected void addBatchImpl(Object statement, String sql) throws Exception {
        verifyStatement(statement, sql);
        StatementAccess.get().addBatch(statement, sql);
    }

    @Override
    protected Object prepareStatementImpl(Object connection, String sql) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.PREPARED_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareStatement(connection, sql), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareStatementImpl(Object connection, String sql, int autoGeneratedKeys) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.PREPARED_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareStatementImpl(Object connection, String sql, int[] columnIndexes) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.PREPARED_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareStatement(connection, sql, columnIndexes), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareStatementImpl(Object connection, String sql, String[] columnNames) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.PREPARED_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareStatement(connection, sql, columnNames), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareStatementImpl(Object connection, String sql, int resultSetType, int resultSetConcurrency)
            throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.PREPARED_STATEMENT, sql, connection);
        try {
            return prepared(backend,
                    ConnectionAccess.get().prepareStatement(connection, sql, resultSetType, resultSetConcurrency), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareStatementImpl(Object connection, String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.PREPARED_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareStatement(connection, sql, resultSetType,
                    resultSetConcurrency, resultSetHoldability), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareCallImpl(Object connection, String sql) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.CALLABLE_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareCall(connection, sql), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareCallImpl(Object connection, String sql, int resultSetType, int resultSetConcurrency)
            throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.CALLABLE_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency),
                    sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected Object prepareCallImpl(Object connection, String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws Exception {
        final SQLIBackend backend = verifyPrepared(QueryType.CALLABLE_STATEMENT, sql, connection);
        try {
            return prepared(backend, ConnectionAccess.get().prepareCall(connection, sql, resultSetType,
                    resultSetConcurrency, resultSetHoldability), sql);
        } catch (Exception e) {
            throw failed(backend, sql, e);
        }
    }

    @Override
    protected boolean executePreparedImpl(Object statement) throws Exception {
        try {
            return PreparedStatementAccess.get().execute(statement);
        } catch (Exception e) {
            throw failedPrepared(statement, e);
        }
    }

    @Override
    protected Object executeQueryPreparedImpl(Object statement) throws Exception {
        try {
            return PreparedStatementAccess.get().executeQuery(statement);
        } catch (Exception e) {
            throw failedPrepared(statement, e);
        }
    }

    @Override
    protected int executeUpdatePreparedImpl(Object statement) throws Exception {
        try {
            return PreparedStatementAccess.get().executeUpdate(statement);
        } catch (Exception e) {
            throw failedPrepared(statement, e);
        }
    }

    @Override
    protected long executeLargeUpdatePreparedImpl(Object statement) throws Exception {
        try {
            return PreparedStatementAccess.get().executeLargeUpdate(statement);
        } catch (Exception e) {
            throw failedPrepared(statement, e);
        }
    }

    @Override
    protected String getStringImpl(Object resultSet, int columnIndex) throws Exception {
        return DATABASE.taint(ResultSetAccess.get().getString(resultSet, columnIndex));
    }

    @Override
    protected String getStringImpl(Object resultSet, String columnLabel) throws Exception {
        return DATABASE.taint(ResultSetAccess.get().getString(resultSet, columnLabel));
    }

    @Override
    protected Object getObjectImpl(Object resultSet, int columnIndex) throws Exception {
        return DATABASE.taint(ResultSetAccess.get().getObject(resultSet, columnIndex));
    }

    @Override
    protected Object getObjectImpl(Object resultSet, String columnLabel) throws Exception {
        return DATABASE.taint(ResultSetAccess.get().getObject(resultSet, columnLabel));
    }

    @Override
    protected String getNStringImpl(Object resultSet, int columnIndex) throws Exception {
        return DATABASE.taint(ResultSetAccess.get().getNString(resultSet, columnIndex));
    }

    @Override
    protected String getNStringImpl(Object resultSet, String columnLabel) throws Exception {
        return DATABASE.taint(ResultSetAccess.get().getNString(resultSet, columnLabel));
    }

    @Override
    protected String callableGetStringImpl(Object statement, int parameterIndex) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getString(statement, parameterIndex));
    }

    @Override
    protected String callableGetStringImpl(Object statement, String parameterName) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getString(statement, parameterName));
    }

    @Override
    protected Object callableGetObjectImpl(Object statement, int parameterIndex) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getObject(statement, parameterIndex));
    }

    @Override
    protected Object callableGetObjectImpl(Object statement, String parameterName) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getObject(statement, parameterName));
    }

    @Override
    protected Object callableGetObjectImpl(Object statement, int parameterIndex, Object typeMap) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getObject(statement, parameterIndex, typeMap));
    }

    @Override
    protected Object callableGetObjectImpl(Object statement, String parameterName, Object typeMap) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getObject(statement, parameterName, typeMap));
    }

    @Override
    protected String callableGetNStringImpl(Object statement, int parameterIndex) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getNString(statement, parameterIndex));
    }

    @Override
    protected String callableGetNStringImpl(Object statement, String parameterName) throws Exception {
        return DATABASE.taint(CallableStatementAccess.get().getNString(statement, parameterName));
    }

    @Override
    protected String clobGetSubStringImpl(Object clob, long position, int length) throws Exception {
        return DATABASE.taint(ClobAccess.get().getSubString(clob, position, length));
    }

    @Override
    protected String nClobGetSubStringImpl(Object nClob, long position, int length) throws Exception {
        return DATABASE.taint(NClobAccess.get().getSubstring(nClob, position, length));
    }

    @Override
    protected String sqlxmlGetStringImpl(Object sqlxml) throws Exception {
        return DATABASE.taint(SQLXMLAccess.get().getString(sqlxml));
    }
}
