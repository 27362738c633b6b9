/*
 * Sanitizes multipart request bodies as they are read, one line at a time. The bytes of each line
 * update a parse state kept in multiPartData, and then the current part's parameter values and,
 * for file parts, its file name go to StringSanitizer along with the current request URI. A result
 * of ATTACK throws an IOException, which ends the read. Nothing is checked while sanitization is
 * disabled, outside a servlet request event, or when the request URI is blank.
 */
package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.security.multipart.MultiPartData;
import valvirel.core.security.multipart.MultiPartDataParser;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.utils.StringUtils;

/**
 * Multi-part form data check.
 * Only the byte based checkLine does anything: each line read is fed to
 * the [MultiPartData](MultiPartData.java) parser, and the parameter values
 * and file names of the current servlet request are sanitized.
 */
public class MultipartDataIOCheck extends IOCheck {
   /**
    * Parse state carried from one line to the next; parse returns the state to use for the
    * following line.
    */
   private MultiPartData multiPartData = new MultiPartData();

    @Override
    public void check(int method) throws IOException {
    }

    @Override
    public void check(int method, char[] CS) throws IOException {
    }

    @Override
    public void check(int method, CharBuffer CS) throws IOException {
    }

    @Override
    public void check(int method, char[] CS, int off, int len) throws IOException {
    }

    @Override
    public void checkLine(String cs) throws IOException {
    }

    @Override
    public void checkLines(Object cs) throws IOException {
    }

    @Override
    public void check(int method, byte[] B) throws IOException {
    }

    @Override
    public void check(int method, byte[] B, int off, int len) throws IOException {
    }

    /** Signature is [read_return_value], [bytes], [offset], [num_bytes_read] */
    @Override
    public void checkLine(int n, byte[] B, int off, int len) throws IOException {
        if (!StringSanitizer.isSanitizationEnabled()) {
            return;
        }

        // The copy length is n, the read's return value, and len is not used; at end of stream n
        // is -1 and parse receives null.
        multiPartData = MultiPartDataParser.parse(multiPartData, readLineData(n, B, off));

        // The state is checked after every line, not only at part boundaries.
        performSecurityCheck();
    }

    @Override
    public void performSecurityCheck() throws IOException {
        if (!StringSanitizer.isSanitizationEnabled()) {
            return;
        }

        // With no current event the read is outside a servlet request, and the check is skipped.
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        if (null != event) {
            performSecurityCheckSlow(event);
        }
    }

    private void performSecurityCheckSlow(ThreadEvent event) throws IOException {
        LoggingDetails details;
        SanitizerResult result;

        String url = ServletServiceEvent.getCurrentHttpRequestURI(event);

        if (StringUtils.isBlank(url))
            return;

        // Each value is sanitized and logged on its own; the first ATTACK throws, so later values
        // are not checked.
        if (multiPartData.isParamOrFileType()) {
            String paramKey = multiPartData.getName();
            for (String value : multiPartData.getParamValues()) {
                details = new LoggingDetails(LoggingDetails.multipartFormDataParameter(paramKey));
                result = StringSanitizer.logAndSanitize(value, details, url);
                if (SanitizerResult.ATTACK.equals(result)) {
                    throw new IOException("A potentially malicious payload was detected related to '" + details.getFormattedAttribute() + "'");
                }
            }
        }

        // File parts also get their file name checked, logged under the attribute name filename.
        if (multiPartData.isFileType()) {
            String filename = multiPartData.getFilename();
            details = new LoggingDetails(LoggingDetails.multipartFormDataFile("filename"));
            result = StringSanitizer.logAndSanitize(filename, details, url);
            if (SanitizerResult.ATTACK.equals(result)) {
                throw new IOException("A potentially malicious payload was detected related to '" + details.getFormattedAttribute() + "'");
            }
        }
    }

    /**
     * Copies the n bytes read at off, e.g. n = 5, off = 2 gives a copy of B[2..6].
     */
    static byte[] readLineData(int n, byte[] B, int off) {
        byte[] readLineData = null;
        // -1 is a read's end-of-stream return; then no copy is made and null is returned.
        if (n != -1)
        {
            readLineData = new byte[n];
            System.arraycopy(B, off, readLineData, 0, n);
        }
        return readLineData;
    }
}
