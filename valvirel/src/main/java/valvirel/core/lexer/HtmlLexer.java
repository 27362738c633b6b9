package valvirel.core.lexer;

import drlvm.unsafe.Inaccessible;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.tainting.TaintData;

/**
 * Lexes HTML output as it is written, piece by piece, after the states of the HTML tokenizer
 * (character references and error recovery left out), and finds syntax mutations: tainted
 * characters that make or end markup instead of staying data. A tainted character is data only in
 * text, an attribute value, a comment or the text of a script, style, textarea or title element,
 * and only while it does not end that token; a tainted "&lt;" counts once it turns out to start a
 * tag, comment or end tag (at the end of a piece, where that cannot be told yet, it counts). With
 * safe injection, a tainted plain formatting tag without attributes in text ("&lt;b&gt;") is data.
 */
@Inaccessible
public class HtmlLexer {

    enum State {
        TEXT(true), TAG_OPEN(false), END_TAG_OPEN(false), TAG_NAME(false), BEFORE_ATTRIBUTE_NAME(false),
        ATTRIBUTE_NAME(false), AFTER_ATTRIBUTE_NAME(false), BEFORE_ATTRIBUTE_VALUE(false),
        DOUBLE_QUOTED_VALUE(true), SINGLE_QUOTED_VALUE(true), UNQUOTED_VALUE(true), AFTER_QUOTED_VALUE(false),
        SELF_CLOSING(false), MARKUP_DECLARATION(false), COMMENT_START(false), COMMENT(true), BOGUS_COMMENT(true),
        RAW_TEXT(true), RAW_TEXT_LESS_THAN(false), RAW_TEXT_END_TAG_OPEN(false), RAW_TEXT_END_TAG_NAME(false);

        final boolean isData;

        State(boolean isData) {
            this.isData = isData;
        }
    }

    /** The plain formatting tags without attributes that safe injection lets tainted text add. */
    private static final Pattern FORMATTING_TAG = Pattern.compile("</?(b|i|u|s|em|strong|small|mark|sub|sup|br)>",
            Pattern.CASE_INSENSITIVE);

    /** The elements whose content is text up to their end tag. */
    private static final String[] RAW_TEXT_ELEMENTS = { "script", "style", "textarea", "title" };

    /**
     * What the lexer knows between pieces.
     */
    private static final class Context implements Cloneable {
        State state = State.TEXT;
        boolean endTag;
        StringBuilder tagName = new StringBuilder();
        StringBuilder attributeName = new StringBuilder();
        StringBuilder attributeValue = new StringBuilder();
        LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
        /** The name of the raw text element, in RAW_TEXT states. */
        String rawTextElement;
        /** The dashes just read in a comment. */
        int dashes;

        @Override
        protected Context clone() {
            try {
                Context copy = (Context) super.clone();
                copy.tagName = new StringBuilder(tagName);
                copy.attributeName = new StringBuilder(attributeName);
                copy.attributeValue = new StringBuilder(attributeValue);
                copy.attributes = new LinkedHashMap<String, String>(attributes);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }
    }

    private Context context = new Context();
    private Context saved = context;

    /**
     * Called when the "&gt;" of a start tag has been read, in a piece rolled back afterwards too.
     *
     * @param end the index after the "&gt;" in the piece lexed
     */
    protected void startTagEnded(String name, Map<String, String> attributes, int end) {
    }

    /**
     * Lexes the next piece of the output.
     *
     * @param safeInjection whether a tainted plain formatting tag in text (such as "&lt;b&gt;") is data
     * @return {@link Result#PASS}, or the first syntax mutation; its lexed data is the tainted run
     *         that holds it
     */
    public Result lex(DataWrapper data, boolean safeInjection) {
        saved = context.clone();
        Context c = context;
        String text = data.toString(0, data.end);
        TaintData[] taint = data.getTaintData();
        int mutation = -1;
        int taintedLessThan = -1;
        int formattingTagEnd = -1;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (reconsume(c, ch) != c.state) {
                // A "<" before that starts nothing was text.
                taintedLessThan = -1;
            }
            if (safeInjection && ch == '<' && c.state == State.TEXT && isTainted(taint, i)) {
                Matcher tag = FORMATTING_TAG.matcher(text).region(i, text.length());
                formattingTagEnd = tag.lookingAt() ? tag.end() : formattingTagEnd;
            }
            boolean isTainted = i >= formattingTagEnd && isTainted(taint, i);
            State before = c.state;
            consume(c, ch, i);
            if (taintedLessThan >= 0 && (before == State.TAG_OPEN
                                         || (before == State.RAW_TEXT_END_TAG_NAME && c.state != before))) {
                // The "<" started markup after all.
                mutation = mutation < 0 ? taintedLessThan : mutation;
                taintedLessThan = -1;
            }
            if (!isTainted || (before.isData && c.state == before)) {
                continue;
            }
            if ((before == State.TEXT && c.state == State.TAG_OPEN)
                || (before == State.RAW_TEXT && c.state == State.RAW_TEXT_LESS_THAN)) {
                taintedLessThan = i;
            } else if (c.state == State.RAW_TEXT_END_TAG_OPEN || c.state == State.RAW_TEXT_END_TAG_NAME) {
                taintedLessThan = taintedLessThan < 0 ? i : taintedLessThan;
            } else if (mutation < 0) {
                mutation = i;
            }
        }
        if (mutation < 0) {
            mutation = taintedLessThan;
        }
        return mutation < 0 ? Result.PASS : syntaxMutation(data, taint, mutation);
    }

    /**
     * Puts the state back to before the last piece lexed, when that piece is not written.
     */
    public void rollback() {
        context = saved;
    }

    private static boolean isTainted(TaintData[] taint, int i) {
        return taint != null && i < taint.length && taint[i] != null;
    }

    private static Result syntaxMutation(DataWrapper data, TaintData[] taint, int at) {
        int start = at;
        int end = at + 1;
        while (start > 0 && isTainted(taint, start - 1)) {
            start--;
        }
        while (end < data.end && isTainted(taint, end)) {
            end++;
        }
        DataWrapper run = data.clone();
        run.setBounds(start, end, start);
        return Result.syntaxMutation(run, at);
    }

    /**
     * Leaves the states that end without consuming the character, as the tokenizer reconsumes it
     * in another state.
     *
     * @return the state before
     */
    private static State reconsume(Context c, char ch) {
        State before = c.state;
        switch (c.state) {
            case TAG_OPEN:
                if (!isLetter(ch) && ch != '!' && ch != '/' && ch != '?') {
                    c.state = State.TEXT;
                }
                break;
            case BEFORE_ATTRIBUTE_VALUE:
                if (!isSpace(ch) && ch != '"' && ch != '\'' && ch != '>') {
                    c.state = State.UNQUOTED_VALUE;
                }
                break;
            case AFTER_QUOTED_VALUE:
            case SELF_CLOSING:
                if (!isSpace(ch) && ch != '/' && ch != '>') {
                    c.state = State.BEFORE_ATTRIBUTE_NAME;
                }
                break;
            case COMMENT_START:
                if (ch != '-') {
                    c.state = State.BOGUS_COMMENT;
                }
                break;
            case RAW_TEXT_LESS_THAN:
                if (ch != '/') {
                    c.state = State.RAW_TEXT;
                }
                break;
            case RAW_TEXT_END_TAG_OPEN:
                if (!isLetter(ch)) {
                    c.state = State.RAW_TEXT;
                }
                break;
            case RAW_TEXT_END_TAG_NAME:
                if (!isLetter(ch) && !((isSpace(ch) || ch == '/' || ch == '>')
                                       && c.rawTextElement.contentEquals(c.tagName))) {
                    c.state = State.RAW_TEXT;
                }
                break;
            default:
                break;
        }
        return before;
    }

    private void consume(Context c, char ch, int i) {
        switch (c.state) {
            case TEXT:
                if (ch == '<') {
                    c.state = State.TAG_OPEN;
                }
                break;
            case TAG_OPEN:
                if (ch == '!') {
                    c.state = State.MARKUP_DECLARATION;
                } else if (ch == '/') {
                    c.state = State.END_TAG_OPEN;
                } else if (ch == '?') {
                    c.state = State.BOGUS_COMMENT;
                } else {
                    startTag(c, false, ch);
                }
                break;
            case END_TAG_OPEN:
                if (isLetter(ch)) {
                    startTag(c, true, ch);
                } else {
                    c.state = ch == '>' ? State.TEXT : State.BOGUS_COMMENT;
                }
                break;
            case TAG_NAME:
                if (isSpace(ch)) {
                    c.state = State.BEFORE_ATTRIBUTE_NAME;
                } else if (!tagEnd(c, ch, i)) {
                    c.tagName.append(Character.toLowerCase(ch));
                }
                break;
            case BEFORE_ATTRIBUTE_NAME:
            case AFTER_ATTRIBUTE_NAME:
                if (ch == '=' && c.state == State.AFTER_ATTRIBUTE_NAME) {
                    c.state = State.BEFORE_ATTRIBUTE_VALUE;
                } else if (!isSpace(ch) && !tagEnd(c, ch, i)) {
                    addAttribute(c);
                    c.attributeName.append(Character.toLowerCase(ch));
                    c.state = State.ATTRIBUTE_NAME;
                }
                break;
            case ATTRIBUTE_NAME:
                if (isSpace(ch)) {
                    c.state = State.AFTER_ATTRIBUTE_NAME;
                } else if (ch == '=') {
                    c.state = State.BEFORE_ATTRIBUTE_VALUE;
                } else if (!tagEnd(c, ch, i)) {
                    c.attributeName.append(Character.toLowerCase(ch));
                }
                break;
            case BEFORE_ATTRIBUTE_VALUE:
                if (ch == '"') {
                    c.state = State.DOUBLE_QUOTED_VALUE;
                } else if (ch == '\'') {
                    c.state = State.SINGLE_QUOTED_VALUE;
                } else if (ch == '>') {
                    tagEnd(c, i);
                }
                break;
            case DOUBLE_QUOTED_VALUE:
            case SINGLE_QUOTED_VALUE:
                if (ch == (c.state == State.DOUBLE_QUOTED_VALUE ? '"' : '\'')) {
                    c.state = State.AFTER_QUOTED_VALUE;
                } else {
                    c.attributeValue.append(ch);
                }
                break;
            case UNQUOTED_VALUE:
                if (isSpace(ch)) {
                    c.state = State.BEFORE_ATTRIBUTE_NAME;
                } else if (ch != '>' || !tagEnd(c, i)) {
                    c.attributeValue.append(ch);
                }
                break;
            case AFTER_QUOTED_VALUE:
            case SELF_CLOSING:
                if (isSpace(ch)) {
                    c.state = State.BEFORE_ATTRIBUTE_NAME;
                } else {
                    tagEnd(c, ch, i);
                }
                break;
            case MARKUP_DECLARATION:
                c.state = ch == '-' ? State.COMMENT_START : State.BOGUS_COMMENT;
                break;
            case COMMENT_START:
                c.state = State.COMMENT;
                c.dashes = 0;
                break;
            case COMMENT:
                if (ch == '>' && c.dashes >= 2) {
                    c.state = State.TEXT;
                }
                c.dashes = ch == '-' ? c.dashes + 1 : 0;
                break;
            case BOGUS_COMMENT:
                if (ch == '>') {
                    c.state = State.TEXT;
                }
                break;
            case RAW_TEXT:
                if (ch == '<') {
                    c.state = State.RAW_TEXT_LESS_THAN;
                }
                break;
            case RAW_TEXT_LESS_THAN:
                c.state = State.RAW_TEXT_END_TAG_OPEN;
                c.tagName.setLength(0);
                break;
            case RAW_TEXT_END_TAG_OPEN:
                c.state = State.RAW_TEXT_END_TAG_NAME;
                c.tagName.append(Character.toLowerCase(ch));
                break;
            case RAW_TEXT_END_TAG_NAME:
                if (isLetter(ch)) {
                    c.tagName.append(Character.toLowerCase(ch));
                } else {
                    c.endTag = true;
                    c.attributes.clear();
                    c.state = State.TAG_NAME;
                    consume(c, ch, i);
                }
                break;
        }
    }

    private static void startTag(Context c, boolean endTag, char ch) {
        c.state = State.TAG_NAME;
        c.endTag = endTag;
        c.tagName.setLength(0);
        c.tagName.append(Character.toLowerCase(ch));
        c.attributes.clear();
        c.attributeName.setLength(0);
        c.attributeValue.setLength(0);
    }

    private static void addAttribute(Context c) {
        String name = c.attributeName.toString();
        if (name.length() > 0 && !c.attributes.containsKey(name)) {
            c.attributes.put(name, c.attributeValue.toString());
        }
        c.attributeName.setLength(0);
        c.attributeValue.setLength(0);
    }

    /**
     * Ends the tag at a "&gt;", or starts a self-closing tag at a "/".
     *
     * @return false for another character
     */
    private boolean tagEnd(Context c, char ch, int i) {
        if (ch == '/') {
            addAttribute(c);
            c.state = State.SELF_CLOSING;
            return true;
        }
        return ch == '>' && tagEnd(c, i);
    }

    private boolean tagEnd(Context c, int i) {
        addAttribute(c);
        c.state = State.TEXT;
        if (!c.endTag) {
            String name = c.tagName.toString();
            for (String element : RAW_TEXT_ELEMENTS) {
                if (element.equals(name)) {
                    c.state = State.RAW_TEXT;
                    c.rawTextElement = name;
                }
            }
            startTagEnded(name, c.attributes, i + 1);
        }
        return true;
    }

    private static boolean isLetter(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isSpace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
    }
}
