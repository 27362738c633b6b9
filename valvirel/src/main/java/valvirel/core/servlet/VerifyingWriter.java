package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

/**
 * A writer that writes to the real output of a response what its verifier lets through.
 */
@Inaccessible
class VerifyingWriter extends Writer {

    private final Writer target;
    private final HtmlOutputVerifier verifier = new HtmlOutputVerifier();

    VerifyingWriter(Writer target) {
        super(target);
        this.target = target;
    }

    @Override
    public void write(int c) throws IOException {
        write(String.valueOf((char) c), null);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        write(new String(cbuf, off, len), range(TaintBackend.getTaintData(cbuf), off, len));
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        write(str.substring(off, off + len), range(TaintBackend.getTaintData(str), off, len));
    }

    private void write(String piece, TaintData[] taint) throws IOException {
        String verified = verifier.verify(piece, taint);
        if (verified != null) {
            target.write(verified);
        }
    }

    /**
     * The taint of the characters written, or null.
     */
    static TaintData[] range(TaintData[] taint, int off, int len) {
        return taint == null || off + len > taint.length ? null : TaintBackend.copyOf(taint, off, len);
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public void close() throws IOException {
        target.close();
    }
}
