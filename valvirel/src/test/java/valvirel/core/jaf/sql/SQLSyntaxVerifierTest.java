package valvirel.core.jaf.sql;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A tainted part is data inside one literal or name; it is a mutation when it reaches past it by
 * the vendor's rules for quotes, comments and escapes.
 */
class SQLSyntaxVerifierTest {

    private static final TaintData HTTP = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.fromLabel("test"));

    /**
     * @return the tainted part the vendor's lexer finds changing the query before + tainted +
     *         after, or null
     */
    private static String mutation(DatabaseVendor vendor, String before, String tainted, String after, String... options) {
        TaintData[] taint = new TaintData[before.length() + tainted.length() + after.length()];
        Arrays.fill(taint, before.length(), before.length() + tainted.length(), HTTP);
        TaintedParamInfo info = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, options)
                .verify(before + tainted + after, taint);
        return info == null ? null : info.getTaintedParam();
    }

    @Test
    void dataStaysWithinOneLiteralOrName() {
        assertNull(mutation(DatabaseVendor.H2, "SELECT * FROM items WHERE id = ", "2", " ORDER BY id"));
        assertNull(mutation(DatabaseVendor.H2, "SELECT * FROM items WHERE name = '", "it''s ", "'"));
        assertNull(mutation(DatabaseVendor.H2, "SELECT * FROM ", "items", " WHERE id = 1"));
        assertEquals("1 OR 1=1", mutation(DatabaseVendor.H2, "SELECT * FROM items WHERE id = ", "1 OR 1=1", ""));
        assertEquals("x' OR '1'='1", mutation(DatabaseVendor.H2, "SELECT * FROM items WHERE name = '", "x' OR '1'='1", "'"));
        assertEquals("x'", mutation(DatabaseVendor.H2, "SELECT * FROM items WHERE name = '", "x'", "'"));
    }

    @Test
    void quotesByVendor() {
        assertNull(mutation(DatabaseVendor.ORACLE, "SELECT q'[", "it's", "]' FROM dual"));
        assertEquals("it's", mutation(DatabaseVendor.H2, "SELECT q'[", "it's", "]' FROM dual"));
        assertNull(mutation(DatabaseVendor.POSTGRESQL, "SELECT $tag$", "it's", "$tag$"));
        assertNull(mutation(DatabaseVendor.SQLSERVER, "SELECT [", "a \"b\"", "] FROM t"));
        assertNull(mutation(DatabaseVendor.MYSQL, "SELECT `", "a \"b\"", "` FROM t"));
        assertEquals("x\" OR \"1", mutation(DatabaseVendor.MYSQL, "SELECT * FROM t WHERE a = \"", "x\" OR \"1", "\""));
    }

    @Test
    void commentsByVendor() {
        assertEquals("x", mutation(DatabaseVendor.H2, "SELECT 1 // ", "x", ""));
        assertNull(mutation(DatabaseVendor.POSTGRESQL, "SELECT 1 // ", "x", ""));
        assertEquals("x", mutation(DatabaseVendor.POSTGRESQL, "SELECT 1 /* a /* b */ ", "x", " */"));
        assertNull(mutation(DatabaseVendor.MYSQL, "SELECT 1 /* a /* b */ ", "x", " */"));
        assertEquals(" ", mutation(DatabaseVendor.MYSQL, "SELECT 1 --", " ", "x"));
        assertEquals("x", mutation(DatabaseVendor.MYSQL, "SELECT 1 # ", "x", ""));
    }

    @Test
    void escapesByVendor() {
        String before = "SELECT * FROM t WHERE a = '";
        String after = "' AND b = 'c'";
        assertEquals("x\\", mutation(DatabaseVendor.MYSQL, before, "x\\", after));
        assertNull(mutation(DatabaseVendor.MYSQL, before, "x\\", after, "no-backslash-escapes"));
        assertNull(mutation(DatabaseVendor.POSTGRESQL, before, "x\\", after));
        assertEquals("x\\", mutation(DatabaseVendor.POSTGRESQL, before, "x\\", after, "backslash-escapes"));
        assertEquals("x\\", mutation(DatabaseVendor.POSTGRESQL, "SELECT * FROM t WHERE a = E'", "x\\", after));
    }

    @Test
    void anUnknownOptionIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(DatabaseVendor.ORACLE, new String[] {"ansi-quotes"}));
    }
}
