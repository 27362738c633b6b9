package valvirel.core.security.sanitize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Injection syntax is an attack, other syntax characters leave a value undetermined, the rest is
 * safe.
 */
class PayloadClassifierTest {

    private static void assertClassified(SanitizerResult expected, String... values) {
        for (String value : values) {
            assertEquals(expected, PayloadClassifier.classify(value), value);
        }
    }

    @Test
    void injectionSyntaxIsAnAttack() {
        assertClassified(SanitizerResult.ATTACK,
                "<script>alert(1)</script>", "< img src=x>", "<!-- x", "</p>",
                "JavaScript:alert(1)",
                "x\" onmouseover=\"alert(1)",
                "' OR '1'='1", "x'; drop table users", "a')--", "1' /*",
                "1 UNION ALL SELECT password FROM users", "1; DELETE FROM items",
                "x; cat /etc/passwd", "a && rm -rf /", "$(id)", "`whoami`",
                "../../etc/passwd", "..\\windows");
    }

    @Test
    void otherSyntaxCharactersAreUndeterminedAndTheRestIsSafe() {
        assertClassified(SanitizerResult.UNDETERMINED, "O'Brien", "1 < 2", "rock & roll", "say \"hi\"", "a;b", "{x}");
        assertClassified(SanitizerResult.SAFE, "apple", "Jean-Luc Picard, 42", "a.b@example.com", "50% (more)", "/shop/item?");
    }
}
