package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

/**
 * Never thrown: made only for its stack trace, which CEF events carry.
 */
@Inaccessible
public class TraceLogThrowable extends Throwable {
}
