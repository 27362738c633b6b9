package valvirel.core.security.multipart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A part is reported once its closing delimiter is read: a parameter with its value (the line end
 * before the delimiter is not part of it), a file with its name and no value.
 */
class MultiPartDataParserTest {

    @Test
    void eachPartIsReportedWhenItsDelimiterIsRead() {
        String body = "--b\r\n"
                + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
                + "two\r\nlines\r\n"
                + "--b\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "content\r\n"
                + "--b--\r\n";
        List<String> reported = new ArrayList<String>();
        MultiPartData state = new MultiPartData();
        for (String line : body.split("(?<=\n)")) {
            state = MultiPartDataParser.parse(state, line.getBytes(StandardCharsets.UTF_8));
            if (state.isParamOrFileType()) {
                reported.add(state.getName() + "|" + state.getFilename() + "|" + state.getParamValues());
                assertEquals(state.getFilename() != null, state.isFileType());
            }
        }
        assertFalse(MultiPartDataParser.parse(state, null).isParamOrFileType());
        assertEquals("[title|null|[two\r\nlines], file|a.txt|[]]", reported.toString());
    }

    @Test
    void aLineReadInPiecesIsOneLine() {
        MultiPartData state = new MultiPartData();
        for (String piece : new String[] { "--b\r\n", "Content-Disposition: form-data; ", "name=\"x\"\r\n", "\r\n",
                "v", "alue\r\n", "--b\r\n" }) {
            state = MultiPartDataParser.parse(state, piece.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(state.isParamOrFileType());
        assertEquals("x=[value]", state.getName() + "=" + state.getParamValues());
    }

    @Test
    void aClosingDelimiterWithoutLineEndEndsTheLastPart() {
        MultiPartData state = new MultiPartData();
        for (String line : new String[] { "--b\r\n", "Content-Disposition: form-data; name=\"x\"\r\n", "\r\n",
                "value\r\n", "--b--" }) {
            state = MultiPartDataParser.parse(state, line.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("x=[value]", state.getName() + "=" + state.getParamValues());
    }
}
