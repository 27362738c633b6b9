package valvirel.core.tainting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * What Matcher.appendReplacement appends takes its taint from the input (the text before the match
 * and the groups a replacement refers to) and from the replacement's own chars.
 */
class JDKTaintPropagationTrampolineImplTest {
    private static final TaintData A = taint("a"), B = taint("b"), C = taint("c");

    private static TaintData taint(String label) {
        return new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.fromLabel(label));
    }

    @Test
    void appendedTextTakesTheTaintOfInputAndGroups() {
        Matcher matcher = Pattern.compile("(?<key>k)=(v)").matcher("xk=v");
        matcher.find();
        StringBuilder appended = new StringBuilder();
        matcher.appendReplacement(appended, "\\$$2${key}");
        // "x" before the match, then "$", "v" (group 2), "k" (group key)
        TaintData[] input = {A, B, null, C};
        assertArrayEquals(new TaintData[] {A, null, C, B},
                JDKTaintPropagationTrampolineImpl.appendedTaint(matcher, input, 0, "\\$$2${key}", appended.length()));
    }
}
