package example;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An application that reads a value from an H2 database (the driver comes from stubs/app's jar),
 * derives a name from it by substring, StringBuilder.append, URLDecoder.decode and concatenation,
 * and queries with it, and with that name padded past its builder's capacity by setLength, reversed
 * twice and cut back; then it queries with the same name given as a constant. It prints what each
 * query answered: its row count, or the message of its SQLException. It is in a package of its own
 * since the agent leaves the classes of its own packages (obnonex.*) as they are.
 */
public class TaintedQuery {
    public static void main(String[] args) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:taint");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE items(id INT, name VARCHAR(40))");
            statement.execute("INSERT INTO items VALUES (1, 'apple'), (2, 'x%27 OR %271%27=%271')");
            String stored;
            try (ResultSet result = statement.executeQuery("SELECT name FROM items WHERE id = 2")) {
                result.next();
                stored = result.getString(1);
            }
            String name = URLDecoder.decode(new StringBuilder().append(stored.substring(0, stored.length())).toString(), "UTF-8");
            System.out.println("derived: " + query(statement, name));
            StringBuilder padded = new StringBuilder(name);
            padded.setLength(padded.capacity() + 1);
            padded.reverse().reverse().setLength(name.length());
            System.out.println("padded: " + query(statement, padded.toString()));
            System.out.println("constant: " + query(statement, "x' OR '1'='1"));
        }
    }

    private static String query(Statement statement, String name) {
        try (ResultSet result = statement.executeQuery("SELECT id FROM items WHERE name = '" + name + "'")) {
            int rows = 0;
            while (result.next()) {
                rows++;
            }
            return rows + " rows";
        } catch (SQLException e) {
            return e.getMessage();
        }
    }
}
