package valvirel.core.access;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The JDBC wrappers call through to a real driver (H2) on Object receivers: by cast for JDBC 3
 * methods, through MegamorphicMethod for JDBC 4.x ones, whose SQLException comes through unwrapped.
 */
class JdbcAccessTest {

    @Test
    void wrappersCallThroughToTheDriver() throws Exception {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:access");
        try {
            StatementAccess statements = new StatementAccess();
            Object statement = connection.createStatement();
            statements.execute(statement, "CREATE TABLE T(ID INT, NAME VARCHAR(10))");
            assertEquals(1L, statements.executeLargeUpdate(statement, "INSERT INTO T VALUES(1, 'x')"));
            assertThrows(SQLException.class, () -> statements.executeLargeUpdate(statement, "INSERT INTO NOPE VALUES(1)"));

            Object query = new ConnectionAccess().prepareStatement(connection, "SELECT NAME FROM T WHERE ID = ?");
            ((PreparedStatement) query).setInt(1, 1);
            Object resultSet = new PreparedStatementAccess().executeQuery(query);
            ((ResultSet) resultSet).next();
            assertEquals("x", new ResultSetAccess().getNString(resultSet, 1));
            assertEquals("x", new ResultSetAccess().getString(resultSet, "NAME"));
        } finally {
            connection.close();
        }
    }
}
