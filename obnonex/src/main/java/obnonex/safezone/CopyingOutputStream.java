package obnonex.safezone;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes to the original console stream and to a copy (the ConsoleLog file).
 */
final class CopyingOutputStream extends OutputStream {
    private final PrintStream original;
    private final OutputStream copy;

    CopyingOutputStream(final PrintStream original, final OutputStream copy) {
        this.original = original;
        this.copy = copy;
    }

    @Override
    public void write(final int b) throws IOException {
        original.write(b);
        copy.write(b);
    }

    @Override
    public void write(final byte[] bytes, final int offset, final int length) throws IOException {
        original.write(bytes, offset, length);
        copy.write(bytes, offset, length);
    }

    @Override
    public void flush() throws IOException {
        original.flush();
        copy.flush();
    }
}
