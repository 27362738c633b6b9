package valvirel.core.tainting;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;

/**
 * Points the string concatenations that javac 9+ compiles to invokedynamic (bootstrap method
 * StringConcatFactory.makeConcat or makeConcatWithConstants) at the bootstrap methods of the same
 * name and descriptor in StringConcatFactoryTrampoline, so the taint of the arguments reaches the
 * result. Name, type and static arguments of the call stay as they are.
 */
public final class StringConcatFactoryConsumer extends MethodConsumer {

    private static final String FACTORY = "java/lang/invoke/StringConcatFactory";
    private static final String TRAMPOLINE = "valvirel/core/trampolines/StringConcatFactoryTrampoline";

    /**
     * Only classes whose constant pool refers to the factory, as the bootstrap handle does.
     */
    @Override
    public boolean visitClass(ClassFileInfo info) {
        for (int i = 1, count = info.getConstantPoolCount(); i < count; i++) {
            if (FACTORY.equals(info.getMethodrefClass(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        if (bsm.getTag() != Opcodes.H_INVOKESTATIC || !FACTORY.equals(bsm.getOwner())
                || !("makeConcat".equals(bsm.getName()) || "makeConcatWithConstants".equals(bsm.getName()))) {
            return false;
        }
        getInjector().visitInvokeDynamicInsn(name, desc,
                new Handle(Opcodes.H_INVOKESTATIC, TRAMPOLINE, bsm.getName(), bsm.getDesc(), false), bsmArgs);
        return true;
    }
}
