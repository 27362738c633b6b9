package valvirel.core.utils.json;

import java.io.IOException;

/**
 * Writes JSON text in order to an Appendable. Keys are given on the begin and put calls inside an
 * object and left out inside an array; commas are placed as values follow each other. Nothing
 * checks that begin and end calls pair up.
 */
public final class JsonWriter {

    private final Appendable out;

    /**
     * One entry per open object or array: true once it holds a value.
     */
    private boolean[] hasValue = new boolean[8];
    private int depth;

    public JsonWriter(Appendable out) {
        this.out = out;
    }

    public JsonWriter beginObject() throws IOException {
        return begin(null, '{');
    }

    public JsonWriter beginObject(String key) throws IOException {
        return begin(key, '{');
    }

    public JsonWriter endObject() throws IOException {
        return end('}');
    }

    public JsonWriter beginArray(String key) throws IOException {
        return begin(key, '[');
    }

    public JsonWriter endArray() throws IOException {
        return end(']');
    }

    /**
     * A string member; null is written as null.
     */
    public JsonWriter put(String key, String value) throws IOException {
        prefix(key);
        writeString(value);
        return this;
    }

    public JsonWriter put(String key, long value) throws IOException {
        prefix(key);
        out.append(Long.toString(value));
        return this;
    }

    public JsonWriter put(String key, boolean value) throws IOException {
        prefix(key);
        out.append(value ? "true" : "false");
        return this;
    }

    /**
     * A string element of the open array.
     */
    public JsonWriter put(String value) throws IOException {
        return put(null, value);
    }

    private JsonWriter begin(String key, char bracket) throws IOException {
        prefix(key);
        out.append(bracket);
        if (depth == hasValue.length) {
            final boolean[] grown = new boolean[depth * 2];
            System.arraycopy(hasValue, 0, grown, 0, depth);
            hasValue = grown;
        }
        hasValue[depth++] = false;
        return this;
    }

    private JsonWriter end(char bracket) throws IOException {
        depth--;
        out.append(bracket);
        return this;
    }

    /**
     * The comma before every value but the first of its container, then the key if there is one.
     */
    private void prefix(String key) throws IOException {
        if (depth > 0) {
            if (hasValue[depth - 1]) {
                out.append(',');
            }
            hasValue[depth - 1] = true;
        }
        if (key != null) {
            writeString(key);
            out.append(':');
        }
    }

    private void writeString(String s) throws IOException {
        if (s == null) {
            out.append("null");
            return;
        }
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '"':  out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
