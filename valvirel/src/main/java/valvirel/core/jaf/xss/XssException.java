package valvirel.core.jaf.xss;

import drlvm.unsafe.Inaccessible;

import valvirel.core.lexer.Result;

/**
 * Thrown by XssBackend.verify on a syntax mutation; carries what the output is to be written as.
 */
@Inaccessible
public class XssException extends Exception {

    private final Result result;

    public XssException(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
