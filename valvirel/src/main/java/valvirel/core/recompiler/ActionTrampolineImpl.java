package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import valvirel.core.trampolines.ActionTrampoline;

/**
 * Reads the {@link Action} an enter hook returned: the code injected after the hook asks whether it
 * is a return and, if so, for its value. A null result lets the method run like {@link #NOP}. No
 * action replaces values, so replace hands its value back unchanged.
 */
@Inaccessible
public final class ActionTrampolineImpl extends ActionTrampoline {

    /**
     * The action that lets the hooked method run.
     */
    static final Action NOP = new Action() {
    };

    public ActionTrampolineImpl() {
        super(NOP);
    }

    private static Action action(Object interpreter) {
        return (Action) interpreter;
    }

    @Override
    protected boolean isReturnImpl(Object interpreter) {
        return interpreter != null && action(interpreter).isReturn();
    }

    @Override
    protected boolean replaceImpl(Object invm, int line, boolean x) {
        return x;
    }

    @Override
    protected byte replaceImpl(Object invm, int line, byte x) {
        return x;
    }

    @Override
    protected short replaceImpl(Object invm, int line, short x) {
        return x;
    }

    @Override
    protected char replaceImpl(Object invm, int line, char x) {
        return x;
    }

    @Override
    protected int replaceImpl(Object invm, int line, int x) {
        return x;
    }

    @Override
    protected float replaceImpl(Object invm, int line, float x) {
        return x;
    }

    @Override
    protected long replaceImpl(Object invm, int line, long x) {
        return x;
    }

    @Override
    protected double replaceImpl(Object invm, int line, double x) {
        return x;
    }

    @Override
    protected Object replaceImpl(Object interpreter, int line, Object ref) {
        return ref;
    }

    @Override
    protected boolean returnBooleanImpl(Object invm) {
        return action(invm).returnBoolean();
    }

    @Override
    protected byte returnByteImpl(Object invm) {
        return action(invm).returnByte();
    }

    @Override
    protected short returnShortImpl(Object invm) {
        return action(invm).returnShort();
    }

    @Override
    protected char returnCharImpl(Object invm) {
        return action(invm).returnChar();
    }

    @Override
    protected int returnIntImpl(Object invm) {
        return action(invm).returnInt();
    }

    @Override
    protected float returnFloatImpl(Object invm) {
        return action(invm).returnFloat();
    }

    @Override
    protected long returnLongImpl(Object invm) {
        return action(invm).returnLong();
    }

    @Override
    protected double returnDoubleImpl(Object invm) {
        return action(invm).returnDouble();
    }

    @Override
    protected Object returnObjectImpl(Object interpreter) {
        return action(interpreter).returnObject();
    }
}
