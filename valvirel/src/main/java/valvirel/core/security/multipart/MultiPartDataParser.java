package valvirel.core.security.multipart;

import drlvm.unsafe.Inaccessible;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Parses a multipart/form-data body (RFC 7578) from the lines the application reads: each part is
 * a delimiter line ("--" and the boundary), header lines up to an empty line, then the content up
 * to the next delimiter; "--" after the boundary ends the body. The CR LF before a delimiter
 * belongs to the delimiter, not to the content.
 */
@Inaccessible
public final class MultiPartDataParser {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CONTENT_DISPOSITION = "content-disposition:";

    private MultiPartDataParser() {
    }

    /**
     * Feeds one line, as readLine read it (with its line end, or a piece of a longer line), or
     * null at the end of the body.
     *
     * @return the state for the next line; when the line closes a part, that state reports the
     *         completed part
     */
    public static MultiPartData parse(MultiPartData state, byte[] line) {
        if (state.complete) {
            MultiPartData next = new MultiPartData();
            next.delimiter = state.delimiter;
            next.phase = MultiPartData.HEADERS;
            state = next;
        }
        if (line == null) {
            if (state.phase == MultiPartData.CONTENT) {
                state.complete = true;
            }
            return state;
        }
        boolean lineStart = state.atLineStart;
        state.atLineStart = line.length > 0 && line[line.length - 1] == '\n';
        if (lineStart && (state.atLineStart
                || state.delimiter != null && line.length == state.delimiter.length + 2)
                && isDelimiter(state, line)) {
            if (state.phase == MultiPartData.CONTENT) {
                state.complete = true;
            } else {
                state.phase = MultiPartData.HEADERS;
            }
            return state;
        }
        if (state.phase == MultiPartData.HEADERS) {
            state.header.write(line, 0, line.length);
            if (state.atLineStart) {
                String header = decode(state.header.toByteArray()).trim();
                state.header.reset();
                if (header.isEmpty()) {
                    state.phase = MultiPartData.CONTENT;
                } else if (header.toLowerCase().startsWith(CONTENT_DISPOSITION)) {
                    state.name = parameter(header, "name");
                    state.filename = parameter(header, "filename");
                }
            }
        } else if (state.phase == MultiPartData.CONTENT && state.filename == null) {
            state.content.write(line, 0, line.length);
        }
        return state;
    }

    /**
     * A delimiter line, or the first line that starts with "--" before any delimiter is known.
     */
    private static boolean isDelimiter(MultiPartData state, byte[] line) {
        int end = line.length;
        while (end > 0 && (line[end - 1] == '\n' || line[end - 1] == '\r')) {
            end--;
        }
        if (state.delimiter == null) {
            if (state.phase == MultiPartData.PREAMBLE && end > 2 && line[0] == '-' && line[1] == '-') {
                state.delimiter = Arrays.copyOf(line, end);
                return true;
            }
            return false;
        }
        int length = state.delimiter.length;
        if (end != length && !(end == length + 2 && line[length] == '-' && line[length + 1] == '-')) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (line[i] != state.delimiter[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of a parameter of a Content-Disposition header, e.g. name="field"; null when absent.
     */
    static String parameter(String header, String key) {
        for (String part : header.split(";")) {
            int equals = part.indexOf('=');
            if (equals > 0 && part.substring(0, equals).trim().equalsIgnoreCase(key)) {
                String value = part.substring(equals + 1).trim();
                if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * The text of a parameter value, without the line end that belongs to the delimiter after it.
     */
    static String decode(byte[] bytes) {
        int end = bytes.length;
        if (end >= 2 && bytes[end - 2] == '\r' && bytes[end - 1] == '\n') {
            end -= 2;
        } else if (end >= 1 && bytes[end - 1] == '\n') {
            end--;
        }
        return new String(bytes, 0, end, UTF_8);
    }
}
