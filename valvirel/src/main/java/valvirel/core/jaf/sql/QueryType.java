package valvirel.core.jaf.sql;

import drlvm.unsafe.Inaccessible;

/**
 * How a query reaches the database: run at once by a Statement (execute*, addBatch), or prepared
 * by a Connection for a PreparedStatement or a CallableStatement.
 */
@Inaccessible
public enum QueryType {
    STATEMENT,
    PREPARED_STATEMENT,
    CALLABLE_STATEMENT
}
