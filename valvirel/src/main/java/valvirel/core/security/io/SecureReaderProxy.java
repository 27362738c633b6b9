package valvirel.core.security.io;

import drlvm.unsafe.Inaccessible;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import valvirel.core.security.check.IOCheck;

/**
 * A reader whose reads pass what they read to the checks for the marshal XXE rules; a check
 * refuses a read by throwing its IOException.
 */
@Inaccessible
public class SecureReaderProxy extends FilterReader {

    private final IOCheck[] checks = SecureInputStreamProxy.xxeChecks();

    public SecureReaderProxy(Reader in) {
        super(in);
    }

    /**
     * @return the reader to hand to the application
     */
    public Object getImpl() {
        return this;
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        for (IOCheck check : checks) {
            check.check(c);
        }
        return c;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        int n = in.read(cbuf);
        for (IOCheck check : checks) {
            check.check(n, cbuf);
        }
        return n;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = in.read(cbuf, off, len);
        for (IOCheck check : checks) {
            check.check(n, cbuf, off, len);
        }
        return n;
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        int n = in.read(target);
        for (IOCheck check : checks) {
            check.check(n, target);
        }
        return n;
    }
}
