package valvirel.core.security.sanitize;

import drlvm.unsafe.Inaccessible;

/**
 * Tells the caller of an inspection that a value was classified as an attack. One instance is
 * thrown every time, so it carries no stack trace.
 */
@Inaccessible
public class SanitizerException extends Exception {

    public SanitizerException() {
        super(null, null, false, false);
    }
}
