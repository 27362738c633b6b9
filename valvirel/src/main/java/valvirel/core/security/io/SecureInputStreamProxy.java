package valvirel.core.security.io;

import drlvm.unsafe.Inaccessible;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.security.check.IOCheck;
import valvirel.core.security.xml.XxeIOCheck;

/**
 * An input stream whose reads pass what they read to the checks; a check refuses a read by
 * throwing its IOException. The plain proxy checks for the marshal XXE rules.
 */
@Inaccessible
public class SecureInputStreamProxy extends FilterInputStream {

    private static final IOCheck[] NO_CHECKS = new IOCheck[0];

    protected final IOCheck[] checks;

    public SecureInputStreamProxy(InputStream in) {
        this(in, xxeChecks());
    }

    protected SecureInputStreamProxy(InputStream in, IOCheck[] checks) {
        super(in);
        this.checks = checks;
    }

    /**
     * @return the XXE check when marshal rules have an XXE part
     */
    static IOCheck[] xxeChecks() {
        MarshalRuleStorage storage = MarshalRuleStorage.getRuleStorage();
        return storage != null && storage.hasXXEConfiguration() ? new IOCheck[] { new XxeIOCheck(storage) } : NO_CHECKS;
    }

    /**
     * @return the stream to hand to the application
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
    public int read(byte[] b) throws IOException {
        int n = in.read(b);
        for (IOCheck check : checks) {
            check.check(n, b);
        }
        return n;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        for (IOCheck check : checks) {
            check.check(n, b, off, len);
        }
        return n;
    }
}
