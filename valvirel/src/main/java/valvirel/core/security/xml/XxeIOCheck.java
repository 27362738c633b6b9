package valvirel.core.security.xml;

import drlvm.unsafe.Inaccessible;

import renlera.api.core.ArmrActionType;
import renlera.api.marshal.ArmrMarshal;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Map;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.security.check.IOCheck;

/**
 * Scans what is read as XML for the marshal XXE rules. At the end of the document type declaration
 * its external subset and every entity it declares are checked (external source, circular
 * reference, the times each entity is resolved in the expansion of another, the length an entity
 * expands to); after it, every reference to a declared entity in the document (the references
 * made, the total length they expand to). A rule that protects refuses the read, and every later
 * read, with an IOException.
 * <p>
 * Bytes are scanned one to one as ISO-8859-1 characters, which keeps the markup of the ASCII-based
 * encodings.
 */
@Inaccessible
public final class XxeIOCheck extends IOCheck {

    private static final int TEXT = 0;
    private static final int LESS_THAN = 1;
    private static final int MARKUP = 2;
    private static final int COMMENT = 3;
    private static final int CDATA = 4;
    private static final int PROCESSING_INSTRUCTION = 5;
    private static final int DOCTYPE = 6;
    private static final int REFERENCE = 7;
    /**
     * Nothing more to check: the document has begun without entities to refer to.
     */
    private static final int DONE = 8;

    private static final String[] MARKUP_STARTS = { "!--", "![CDATA[", "!DOCTYPE" };
    private static final int MAX_NAME = 256;

    private final MarshalRuleStorage storage;
    private int state = TEXT;
    private final StringBuilder buffer = new StringBuilder();
    /**
     * The closing characters seen so far ("-" of "--&gt;", "]" of "]]&gt;", "?" of "?&gt;").
     */
    private int closing;
    private char quote;
    private int depth;
    private DTD dtd;
    private long references;
    private long expansionLength;
    private boolean referencesReported;
    private boolean expansionReported;
    private String refusal;

    /**
     * @param storage the marshal rules
     */
    public XxeIOCheck(MarshalRuleStorage storage) {
        this.storage = storage;
    }

    private void scan(char c) throws IOException {
        if (refusal != null) {
            throw new IOException(refusal);
        }
        switch (state) {
            case TEXT:
                if (c == '<') {
                    state = LESS_THAN;
                } else if (c == '&' && dtd != null) {
                    buffer.setLength(0);
                    state = REFERENCE;
                }
                break;
            case LESS_THAN:
                buffer.setLength(0);
                buffer.append(c);
                state = c == '!' ? MARKUP : c == '?' ? PROCESSING_INSTRUCTION : dtd == null && isNameChar(c) ? DONE : TEXT;
                closing = 0;
                break;
            case MARKUP:
                buffer.append(c);
                state = TEXT;
                for (int i = 0; i < MARKUP_STARTS.length; i++) {
                    if (MARKUP_STARTS[i].equals(buffer.toString())) {
                        state = i == 0 ? COMMENT : i == 1 ? CDATA : DOCTYPE;
                        buffer.insert(0, '<');
                        depth = 0;
                        quote = 0;
                        break;
                    }
                    if (MARKUP_STARTS[i].startsWith(buffer.toString())) {
                        state = MARKUP;
                    }
                }
                break;
            case COMMENT:
            case CDATA:
            case PROCESSING_INSTRUCTION:
                char closer = state == COMMENT ? '-' : state == CDATA ? ']' : '?';
                if (c == closer) {
                    closing++;
                } else if (c == '>' && closing >= (state == PROCESSING_INSTRUCTION ? 1 : 2)) {
                    state = TEXT;
                } else {
                    closing = 0;
                }
                break;
            case DOCTYPE:
                buffer.append(c);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                } else if (c == '>' && depth <= 0) {
                    dtd = DTD.parse(buffer.toString());
                    state = dtd.hasGeneralEntities() ? TEXT : DONE;
                    check(dtd);
                }
                break;
            case REFERENCE:
                if (c == ';') {
                    state = TEXT;
                    reference(buffer.toString());
                } else if (isNameChar(c) && buffer.length() < MAX_NAME) {
                    buffer.append(c);
                } else {
                    state = c == '<' ? LESS_THAN : TEXT;
                }
                break;
            default:
                break;
        }
    }

    static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.' || c > 0x7F;
    }

    private void check(DTD dtd) throws IOException {
        ArmrMarshal rule = storage.getXXERuleForExternable(dtd);
        if (rule != null) {
            report(rule, Messages.Xxe.xmlIsUsingExternalSource(dtd.getSource().getUri()), dtd.toString());
        }
        for (Entity entity : dtd.getEntities()) {
            rule = storage.getXXERuleForExternable(entity);
            if (rule != null) {
                report(rule, Messages.Xxe.xmlIsUsingExternalSource(entity.getSource().getUri()), entity.toString());
            }
            rule = storage.getXXERuleForCircularEntity(dtd, entity);
            if (rule != null) {
                report(rule, Messages.Xxe.xmlHasCircularReference(entity.name), entity.toString());
            }
            if (dtd.isCircularEntity(entity)) {
                continue;
            }
            DTD.Expansion expansion = dtd.expansion(entity);
            for (Map.Entry<Entity, Long> count : expansion.references.entrySet()) {
                rule = storage.getXXERuleForRefCount(count.getValue());
                if (rule != null) {
                    report(rule, Messages.Xxe.referenceLimit(count.getKey().name, count.getValue(),
                            MarshalRuleStorage.getConfiguredRefLimitMessage(rule)), entity.toString());
                    break;
                }
            }
            rule = storage.getXXERuleForExpansionLength(expansion.length);
            if (rule != null) {
                report(rule, Messages.Xxe.referenceExpansionLimit(entity.name, expansion.length,
                        MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(rule)), entity.toString());
            }
        }
    }

    /**
     * A reference in the document; the predefined and undeclared entities are not counted.
     */
    private void reference(String name) throws IOException {
        Entity entity = dtd.getGeneralEntity(name);
        if (entity == null || dtd.isCircularEntity(entity)) {
            return;
        }
        String payload = '&' + name + ';';
        ArmrMarshal rule = storage.getXXERuleForRefCount(++references);
        if (rule != null && !referencesReported) {
            referencesReported = true;
            report(rule, Messages.Xxe.bodyReferenceLimit(references, MarshalRuleStorage.getConfiguredRefLimitMessage(rule)),
                    payload);
        }
        expansionLength = DTD.sum(expansionLength, dtd.expansion(entity).length);
        rule = storage.getXXERuleForExpansionLength(expansionLength);
        if (rule != null && !expansionReported) {
            expansionReported = true;
            report(rule, Messages.Xxe.referenceExpansionLimit(name, expansionLength,
                    MarshalRuleStorage.getConfiguredRefExpansionLimitMessage(rule)), payload);
        }
    }

    private void report(ArmrMarshal rule, String reason, String payload) throws IOException {
        storage.log(rule, reason, payload);
        if (ArmrRuleReader.getArmrActionType(rule) == ArmrActionType.PROTECT) {
            refusal = "A potentially malicious XML payload was detected: " + reason;
            throw new IOException(refusal);
        }
    }

    private void scan(byte[] b, int off, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            scan((char) (b[off + i] & 0xFF));
        }
    }

    private void scan(char[] cbuf, int off, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            scan(cbuf[off + i]);
        }
    }

    @Override
    public void check(int n) throws IOException {
        if (n >= 0) {
            scan((char) n);
        }
    }

    @Override
    public void check(int n, char[] cbuf) throws IOException {
        scan(cbuf, 0, n);
    }

    /**
     * The n characters read are those before the position of the buffer.
     */
    @Override
    public void check(int n, CharBuffer target) throws IOException {
        for (int i = n; i > 0; i--) {
            scan(target.get(target.position() - i));
        }
    }

    @Override
    public void check(int n, char[] cbuf, int off, int len) throws IOException {
        scan(cbuf, off, n);
    }

    /**
     * The line comes without its terminator, which is scanned as a line feed.
     */
    @Override
    public void checkLine(String line) throws IOException {
        if (line != null) {
            for (int i = 0; i < line.length(); i++) {
                scan(line.charAt(i));
            }
            scan('\n');
        }
    }

    /**
     * Nothing to do: the lines of a buffered reader are read, and scanned, through readLine.
     */
    @Override
    public void checkLines(Object lines) {
    }

    @Override
    public void check(int n, byte[] b) throws IOException {
        scan(b, 0, n);
    }

    @Override
    public void check(int n, byte[] b, int off, int len) throws IOException {
        scan(b, off, n);
    }

    @Override
    public void checkLine(int n, byte[] b, int off, int len) throws IOException {
        scan(b, off, n);
    }

    /**
     * Nothing to do: the document is checked as it is read.
     */
    @Override
    public void performSecurityCheck() {
    }
}
