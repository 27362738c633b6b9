package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The writer of one method, for consumers to inject code with. Consumers allocate the local
 * variables and the operand stack their code needs beyond the method's own; the maximums written
 * are raised by them.
 */
@Inaccessible
public final class MethodInjector extends MethodVisitor {

    private final int firstTempVariable;
    private int tempVariables;
    private int tempStack;

    /**
     * @param maxLocals the method's own max_locals, where temporary variables start
     */
    MethodInjector(MethodVisitor delegate, int maxLocals) {
        super(Opcodes.ASM7, delegate);
        this.firstTempVariable = maxLocals;
    }

    /**
     * @return the first of {@code slots} local variable slots no other code of the method uses
     */
    public int allocTempVariables(int slots) {
        int first = firstTempVariable + tempVariables;
        tempVariables += slots;
        return first;
    }

    public void injectVarInsn(int opcode, int var) {
        super.visitVarInsn(opcode, var);
    }

    /**
     * Reserves {@code slots} operand stack entries on top of the method's own maximum. The injection
     * points are independent, so the largest reservation counts.
     */
    public void allocTempStack(int slots) {
        tempStack = Math.max(tempStack, slots);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        super.visitMaxs(maxStack + tempStack, maxLocals + tempVariables);
    }
}
