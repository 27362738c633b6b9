package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.ThrowableUtils;

/**
 * Verifies what the application writes to the output stream of a response: a ServletOutputStream
 * of the application's loader that writes through a verifying stream to the real one. Bytes are
 * lexed one to one as ISO-8859-1 characters, which keeps the markup of any ASCII-based encoding;
 * a string printed is verified as characters and written in the charset of the content type.
 */
@Inaccessible
final class ServletOutputStreamProxy implements ServletOutputVerifier {

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    private static final OutputSubclassFactory FACTORY = new OutputSubclassFactory("javax/servlet/ServletOutputStream",
            "java/io/PrintStream",
            new String[] { "write(I)V", "write([BII)V", "print(Ljava/lang/String;)V", "flush()V", "close()V" },
            new String[] { "isReady()Z", "setWriteListener(Ljavax/servlet/WriteListener;)V" }, "()");

    private final Object verifiedOutput;

    /**
     * @param output the response's ServletOutputStream
     */
    ServletOutputStreamProxy(String contentType, Object output) throws Exception {
        verifiedOutput = FACTORY.newInstance(output, new VerifyingStream((OutputStream) output, charsetOf(contentType)));
    }

    /**
     * The charset parameter of the content type, ISO-8859-1 when it names none or an unknown one.
     */
    static Charset charsetOf(String contentType) {
        int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        if (at >= 0) {
            String name = contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
            try {
                return Charset.forName(name);
            } catch (IllegalArgumentException e) {
                // the default below
            }
        }
        return ISO_8859_1;
    }

    @Override
    public Object getVerifiedOutput() {
        return verifiedOutput;
    }

    /**
     * The carrier: only the methods the verified output calls are overridden. What the real
     * stream throws reaches the application unchanged.
     */
    private static final class VerifyingStream extends PrintStream {

        private final OutputStream target;
        private final Charset charset;
        private final HtmlOutputVerifier verifier = new HtmlOutputVerifier();

        VerifyingStream(OutputStream target, Charset charset) {
            super(target);
            this.target = target;
            this.charset = charset;
        }

        @Override
        public void write(int b) {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            String piece = new String(b, off, len, ISO_8859_1);
            String verified = verifier.verify(piece, VerifyingWriter.range(TaintBackend.getTaintData(b), off, len));
            try {
                if (verified == piece) {
                    target.write(b, off, len);
                } else if (verified != null) {
                    target.write(verified.getBytes(ISO_8859_1));
                }
            } catch (IOException e) {
                ThrowableUtils.rethrowAsUncheckedException(e);
            }
        }

        @Override
        public void print(String s) {
            String piece = String.valueOf(s);
            String verified = verifier.verify(piece, TaintBackend.getTaintData(piece));
            try {
                if (verified != null) {
                    target.write(verified.getBytes(charset));
                }
            } catch (IOException e) {
                ThrowableUtils.rethrowAsUncheckedException(e);
            }
        }

        @Override
        public void flush() {
            try {
                target.flush();
            } catch (IOException e) {
                ThrowableUtils.rethrowAsUncheckedException(e);
            }
        }

        @Override
        public void close() {
            try {
                target.close();
            } catch (IOException e) {
                ThrowableUtils.rethrowAsUncheckedException(e);
            }
        }
    }
}
