package valvirel.core.lexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/**
 * Tainted data may stay data of its token (text, attribute value, comment, script text) but not
 * make or end markup; the state carries from piece to piece and back on rollback.
 */
class HtmlLexerTest {

    private static final TaintData HTTP = new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.DISABLED_DESCRIPTION);

    /** The piece with the text between [ and ] tainted (brackets removed). */
    private static DataWrapper piece(String marked) {
        int start = marked.indexOf('[');
        int end = marked.indexOf(']') - 1;
        String text = marked.replace("[", "").replace("]", "");
        TaintData[] taint = new TaintData[text.length()];
        for (int i = start; i >= 0 && i < end; i++) {
            taint[i] = HTTP;
        }
        return new DataWrapper(text, taint);
    }

    private static Result lex(String... pieces) {
        HtmlLexer lexer = new HtmlLexer();
        Result result = Result.PASS;
        for (String piece : pieces) {
            result = lexer.lex(piece(piece), false);
        }
        return result;
    }

    @Test
    void taintedDataThatStaysInItsTokenPasses() {
        assertSame(Result.PASS, lex("<p>Hello [bob & 1 < 2]</p>"));
        assertSame(Result.PASS, lex("<a title=\"[it's]\">x</a>"));
        assertSame(Result.PASS, lex("<input value=[plain]>"));
        assertSame(Result.PASS, lex("<!-- [note -> this] -->"));
        assertSame(Result.PASS, lex("<script>var a = '[x < y]';</script>"));
        assertSame(Result.PASS, lex("<textarea>[<p>a</p>]</textarea>"));
        assertSame(Result.PASS, lex("<p>", "[text]", "</p>"));
    }

    @Test
    void taintedDataThatMakesOrEndsMarkupIsASyntaxMutation() {
        Result tag = lex("<p>Hello [<script>alert(1)</script>]</p>");
        assertTrue(tag.isSyntaxMutation());
        assertEquals("<script>alert(1)</script>", tag.getLexedData());
        assertTrue(lex("<a title=\"[x\" onclick=\"y]\">").isSyntaxMutation());
        assertTrue(lex("<input value=[x onfocus=y]>").isSyntaxMutation());
        assertTrue(lex("<div [id=x]>").isSyntaxMutation());
        assertTrue(lex("<!-- [-->] -->").isSyntaxMutation());
        assertTrue(lex("<script>var a = '[</script>]';</script>").isSyntaxMutation());
        // At the end of a piece a tainted "<" counts: what comes next cannot be told yet.
        assertTrue(lex("<p>[<]").isSyntaxMutation());
    }

    @Test
    void rollbackPutsTheStateBackAndStartTagsAreReported() {
        final StringBuilder forms = new StringBuilder();
        HtmlLexer lexer = new HtmlLexer() {
            @Override
            protected void startTagEnded(String name, Map<String, String> attributes, int end) {
                forms.append(name).append(attributes).append('@').append(end).append(' ');
            }
        };
        lexer.lex(piece("<p title=\"a"), false);
        assertTrue(lexer.lex(piece("[\"><b]"), false).isSyntaxMutation());
        lexer.rollback();
        assertSame(Result.PASS, lexer.lex(piece("[b]\"><form method=post action='/x'>"), false));
        // The start tag lexed in the piece rolled back was reported too: the caller drops that piece.
        assertEquals("p{title=a}@2 p{title=ab}@3 form{method=post, action=/x}@33 ", forms.toString());
    }
}
