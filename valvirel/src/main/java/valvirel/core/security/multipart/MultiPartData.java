package valvirel.core.security.multipart;

import drlvm.unsafe.Inaccessible;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * The state of a multipart/form-data body read line by line: the part being read and, once its
 * closing delimiter line has been read, the part just completed. Only a completed part is a
 * parameter or a file; the next line starts the next part.
 */
@Inaccessible
public class MultiPartData {

    /** Before the first delimiter line, in the headers of a part, in its content. */
    static final int PREAMBLE = 0, HEADERS = 1, CONTENT = 2;

    /** The delimiter line, "--" and the boundary, learned from the first delimiter read. */
    byte[] delimiter;
    int phase = PREAMBLE;
    /** Whether the next bytes start a line; a line longer than the read buffer comes in pieces. */
    boolean atLineStart = true;
    /** A header line read in pieces so far. */
    final ByteArrayOutputStream header = new ByteArrayOutputStream();
    /** The content of a parameter part so far (that of a file part is not kept). */
    final ByteArrayOutputStream content = new ByteArrayOutputStream();
    String name;
    String filename;
    boolean complete;

    public MultiPartData() {
    }

    /**
     * True for a completed part with a name: a form parameter, or a file.
     */
    public boolean isParamOrFileType() {
        return complete && name != null;
    }

    public boolean isFileType() {
        return complete && filename != null;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The value of a completed parameter part, as UTF-8 text; none for a file part.
     */
    public Iterable<String> getParamValues() {
        if (!complete || filename != null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(MultiPartDataParser.decode(content.toByteArray()));
    }
}
