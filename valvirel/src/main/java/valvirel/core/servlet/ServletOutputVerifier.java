package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

/**
 * Stands between the application and a response output: what the application writes to the
 * verified output is checked (see {@link HtmlOutputVerifier}) before it reaches the real one.
 */
@Inaccessible
interface ServletOutputVerifier {

    /**
     * The output to hand to the application in place of the real one, of a type it expects.
     */
    Object getVerifiedOutput();
}
