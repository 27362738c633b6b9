package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The types of a method's local variables where its code starts, in the form of a full stack map
 * frame: the receiver (uninitialized in a constructor) and the parameters.
 *
 * @see MethodConsumer#getDataFlowTable()
 */
@Inaccessible
public final class DataFlowTable {

    private String methodName;
    private String methodDesc;
    private Object[] entryLocals;

    public void readMethod(ReentrantMethodVisitor method, MethodInjector injector, int access, String name, String desc) {
        Type[] arguments = Type.getArgumentTypes(desc);
        boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
        Object[] locals = new Object[arguments.length + (isStatic ? 0 : 1)];
        int i = 0;
        if (!isStatic) {
            locals[i++] = "<init>".equals(name) ? Opcodes.UNINITIALIZED_THIS : method.getClassName();
        }
        for (Type argument : arguments) {
            locals[i++] = frameType(argument);
        }
        this.entryLocals = locals;
        this.methodName = name;
        this.methodDesc = desc;
    }

    private static Object frameType(Type type) {
        switch (type.getSort()) {
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.CHAR:
            case Type.SHORT:
            case Type.INT:
                return Opcodes.INTEGER;
            case Type.FLOAT:
                return Opcodes.FLOAT;
            case Type.LONG:
                return Opcodes.LONG;
            case Type.DOUBLE:
                return Opcodes.DOUBLE;
            default:
                return type.getInternalName();
        }
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodDesc() {
        return methodDesc;
    }

    /**
     * @return the local variable types at the start of the code, one entry per variable (a long or
     *         double takes one), as {@link org.objectweb.asm.MethodVisitor#visitFrame} takes them
     */
    public Object[] getEntryLocals() {
        return entryLocals;
    }
}
