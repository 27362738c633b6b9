package valvirel.core.security.check;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * A check a secure request body proxy runs on what the application reads. Each read method of the
 * proxy passes its return value (the character or byte read, the count read, or -1 at the end)
 * with the data read; a check rejects the read by throwing an IOException, which reaches the
 * application from its read call.
 */
public abstract class IOCheck {

    /** After read() of a character or byte, with the value read. */
    public abstract void check(int n) throws IOException;

    /** After read(char[]). */
    public abstract void check(int n, char[] cbuf) throws IOException;

    /** After read(CharBuffer). */
    public abstract void check(int n, CharBuffer target) throws IOException;

    /** After read(char[], off, len). */
    public abstract void check(int n, char[] cbuf, int off, int len) throws IOException;

    /** After readLine() of a reader, with the line read (null at the end). */
    public abstract void checkLine(String line) throws IOException;

    /** After lines() of a buffered reader, with the stream of lines. */
    public abstract void checkLines(Object lines) throws IOException;

    /** After read(byte[]). */
    public abstract void check(int n, byte[] b) throws IOException;

    /** After read(byte[], off, len). */
    public abstract void check(int n, byte[] b, int off, int len) throws IOException;

    /** After readLine(byte[], off, len) of a servlet input stream. */
    public abstract void checkLine(int n, byte[] b, int off, int len) throws IOException;

    /** Checks what was read so far. */
    public abstract void performSecurityCheck() throws IOException;
}
