package valvirel.core.security.sanitize;

import drlvm.unsafe.Inaccessible;

import java.util.regex.Pattern;

/**
 * Classifies a request value by its syntax:
 * <ul>
 * <li>{@link SanitizerResult#ATTACK} when it holds the syntax of an injection: an HTML tag,
 * comment or processing instruction, a script URL, a quote that breaks out into an event handler
 * or into SQL (a keyword, a statement end or a comment), a UNION SELECT or a stacked SQL statement,
 * a shell command after a command separator or in a command substitution, or a parent directory
 * step;</li>
 * <li>{@link SanitizerResult#UNDETERMINED} when it holds none of these but characters that are
 * syntax in HTML, SQL or a shell: &lt; &gt; " ' ` ; | &amp; $ \ { };</li>
 * <li>{@link SanitizerResult#SAFE} otherwise.</li>
 * </ul>
 */
@Inaccessible
final class PayloadClassifier {

    private static final Pattern ATTACK = Pattern.compile(
            "<\\s*/?\\s*[a-z!?]"
            + "|\\b(?:javascript|vbscript)\\s*:"
            + "|[\"'`]\\s*on[a-z]+\\s*="
            + "|['\"][\\s)]*(?:(?:or|and|union|select|insert|update|delete|drop|having|order\\s+by|group\\s+by)\\b|;|--|#|/\\*)"
            + "|\\bunion\\s+(?:all\\s+)?select\\b"
            + "|;\\s*(?:select|insert|update|delete|drop|truncate|alter|create|exec|shutdown)\\b"
            + "|(?:[;|`]|&&|\\$\\()\\s*(?:ls|cat|id|whoami|uname|rm|wget|curl|nc|sh|bash|cmd|powershell|ping|echo|chmod)\\b"
            + "|\\.\\.[/\\\\]",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern SPECIAL = Pattern.compile("[<>\"'`;|&$\\\\{}]");

    private PayloadClassifier() {
    }

    static SanitizerResult classify(String value) {
        if (ATTACK.matcher(value).find()) {
            return SanitizerResult.ATTACK;
        }
        return SPECIAL.matcher(value).find() ? SanitizerResult.UNDETERMINED : SanitizerResult.SAFE;
    }
}
