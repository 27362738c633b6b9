package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.java.JavaFrame;

import org.objectweb.asm.Type;

/**
 * The frame a patch gets: a view of the array the patched method hands to the trampoline, which
 * holds the receiver (null in a static method or a constructor), the arguments, and last the
 * return value (at exit). The method takes its arguments (at entry or a line) or its return value
 * (at exit) back from the array once the patch is done. The types of the values come from the
 * function of the patch running on the thread.
 */
public final class FrameImpl implements JavaFrame {

    /**
     * The boxes of the primitive types, indexed by ASM sort (Type.BOOLEAN to Type.DOUBLE).
     */
    static final Class<?>[] BOXES = {Void.class, Boolean.class, Character.class, Byte.class, Short.class,
            Integer.class, Float.class, Long.class, Double.class};

    private final Object[] values;
    private Throwable raised;
    private ArmrPatch rule;
    private ClassLoader codeLoader;

    FrameImpl(Object[] values) {
        this.values = values;
    }

    static Throwable raisedException(FrameImpl frame) {
        return frame.raised;
    }

    public Object getThis() {
        return values[0];
    }

    public int getArgumentCount() {
        return values.length - 2;
    }

    public Object getArgument(int index) {
        return values[1 + checkIndex(index)];
    }

    public void setArgument(int index, Object value) {
        checkIndex(index);
        checkType(Type.getArgumentTypes(descriptor())[index], value);
        values[1 + index] = value;
    }

    public Object getReturnValue() {
        return values[values.length - 1];
    }

    public void setReturnValue(Object value) {
        Type type = Type.getReturnType(descriptor());
        if (PatchInfo.parseLocation(rule.getLocation().toString()) != Patch.EXIT || type.getSort() == Type.VOID) {
            throw new IllegalStateException("No return value to set at " + rule.getLocation() + " of "
                    + rule.getFunction().getFunctionName());
        }
        checkType(type, value);
        values[values.length - 1] = value;
    }

    public void raiseException(Throwable exception) {
        raised = exception;
    }

    private int checkIndex(int index) {
        if (index < 0 || index >= getArgumentCount()) {
            throw new IndexOutOfBoundsException("Argument " + index + " of " + getArgumentCount());
        }
        return index;
    }

    /**
     * Binds the frame to the patch running on the thread, at the first use.
     */
    private String descriptor() {
        if (rule == null) {
            CodeImpl code = CodeBlockTrampoline.currentCodeImpl();
            if (code == null) {
                throw new IllegalStateException("The frame is used outside its patch");
            }
            rule = code.patchRule;
            codeLoader = code.getClass().getClassLoader();
        }
        String function = rule.getFunction().getFunctionName().toString();
        return function.substring(function.indexOf('('));
    }

    /**
     * A primitive takes a value of its box, a reference null or an instance of its class as the
     * patched class sees it.
     */
    private void checkType(Type type, Object value) {
        int sort = type.getSort();
        boolean fits;
        if (sort < BOXES.length) {
            fits = BOXES[sort].isInstance(value);
        } else {
            try {
                fits = value == null || Class.forName(sort == Type.ARRAY ? type.getDescriptor().replace('/', '.')
                        : type.getClassName(), false, codeLoader).isInstance(value);
            } catch (ClassNotFoundException e) {
                fits = false;
            }
        }
        if (!fits) {
            throw new IllegalArgumentException("Not a " + type.getClassName() + ": " + value);
        }
    }
}
