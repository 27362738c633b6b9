package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Verifies what the application prints to the writer of a response.
 */
@Inaccessible
final class ServletPrintWriterProxy implements ServletOutputVerifier {

    private final PrintWriter verifiedOutput;

    /**
     * @param output the response's PrintWriter
     */
    ServletPrintWriterProxy(String contentType, Object output) {
        verifiedOutput = new PrintWriter(new VerifyingWriter((Writer) output));
    }

    @Override
    public Object getVerifiedOutput() {
        return verifiedOutput;
    }
}
