package valvirel.core.recompiler;

/**
 * What an enter hook asks the hooked method to do. The base action lets the method run: it is no
 * return, and it has no value to return.
 *
 * @see ReturnAction
 */
public abstract class Action {

    public boolean isReturn() {
        return false;
    }

    public boolean returnBoolean() {
        throw RecompilerError.unsupportedOperation();
    }

    public byte returnByte() {
        throw RecompilerError.unsupportedOperation();
    }

    public short returnShort() {
        throw RecompilerError.unsupportedOperation();
    }

    public char returnChar() {
        throw RecompilerError.unsupportedOperation();
    }

    public int returnInt() {
        throw RecompilerError.unsupportedOperation();
    }

    public float returnFloat() {
        throw RecompilerError.unsupportedOperation();
    }

    public long returnLong() {
        throw RecompilerError.unsupportedOperation();
    }

    public double returnDouble() {
        throw RecompilerError.unsupportedOperation();
    }

    public Object returnObject() {
        throw RecompilerError.unsupportedOperation();
    }
}
