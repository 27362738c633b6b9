package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Verifies what a JSP page prints: a JspWriter of the page's loader that prints through a
 * verifying writer to the page's own JspWriter, and leaves the buffer to it.
 */
@Inaccessible
final class JspWriterProxy implements ServletOutputVerifier {

    private static final OutputSubclassFactory FACTORY = new OutputSubclassFactory("javax/servlet/jsp/JspWriter",
            "java/io/PrintWriter", carrierMethods(), new String[] { "clear()V", "clearBuffer()V", "getRemaining()I" },
            "(IZ) getBufferSize isAutoFlush");

    private final Object verifiedOutput;

    /**
     * @param output the page's JspWriter
     */
    JspWriterProxy(String contentType, Object output) throws Exception {
        verifiedOutput = FACTORY.newInstance(output, new PrintWriter(new VerifyingWriter((Writer) output)));
    }

    /**
     * print and println of each type, println, newLine, write, flush and close.
     */
    private static String[] carrierMethods() {
        String[] types = { "Z", "C", "I", "J", "F", "D", "[C", "Ljava/lang/String;", "Ljava/lang/Object;" };
        String[] others = { "println()V", "newLine()V println", "write([CII)V", "write(Ljava/lang/String;II)V",
                "flush()V", "close()V" };
        String[] methods = new String[2 * types.length + others.length];
        for (int i = 0; i < types.length; i++) {
            methods[2 * i] = "print(" + types[i] + ")V";
            methods[2 * i + 1] = "println(" + types[i] + ")V";
        }
        System.arraycopy(others, 0, methods, 2 * types.length, others.length);
        return methods;
    }

    @Override
    public Object getVerifiedOutput() {
        return verifiedOutput;
    }
}
