package valvirel.core.security.io;

import drlvm.unsafe.Inaccessible;

import java.io.BufferedReader;

/**
 * The reader of a request body: a BufferedReader, as the application expects, that reads through
 * the checks.
 */
@Inaccessible
public final class SecureBufferedReaderProxy extends SecureReaderProxy {

    private final BufferedReader impl = new BufferedReader(this);

    public SecureBufferedReaderProxy(BufferedReader in) {
        super(in);
    }

    @Override
    public Object getImpl() {
        return impl;
    }
}
