/*
 * Rewrites calls to constructors owned by String, StringBuilder, StringBuffer or CharSequence so
 * that, right after each matching constructor runs, a static init method on the string-constructor
 * trampoline class receives the new object and the same arguments. visitClass scans the constant
 * pool to decide whether a class contains any such call, and consumeMethodInsn then rewrites each
 * matching invocation as it is visited. A constructor with one one-slot argument is handled by
 * duplicating the receiver and argument on the stack; longer ones spill every value into temporary
 * locals and reload them twice.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.env.ProGuardNames;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;

public final class StringConstructorConsumer extends MethodConsumer {
    /**
     * Owner internal names whose constructors are candidates; a class that itself has one of these
     * names is never selected by visitClass.
     */
    private final static String[] TYPES = {
            "java/lang/String",
            "java/lang/StringBuilder",
            "java/lang/StringBuffer",
            "java/lang/CharSequence"
    };

    /**
     * Single-argument descriptors, accepted for any owner in TYPES.
     */
    private final static String[] OBJECT_DESCRIPTORS = {
            "(Ljava/lang/String;)V",
            "(Ljava/lang/StringBuilder;)V",
            "(Ljava/lang/StringBuffer;)V",
            "(Ljava/lang/CharSequence;)V"
    };

    /**
     * Array-based descriptors, accepted only when the owner is java/lang/String.
     */
    private final static String[] ARRAY_DESCRIPTORS = {
            "([C)V",
            "([CII)V",
            "([B)V",
            "([BI)V",
            "([BII)V",
            "([BIII)V",
            "([BLjava/lang/String;)V",
            "([BLjava/nio/charset/Charset;)V",
            "([BIILjava/lang/String;)V",
            "([BIILjava/nio/charset/Charset;)V"
    };

    private static boolean isTaintedType(String type) {
        return Arrays.stream(TYPES).anyMatch(type::equals);
    }

    @Override
    public boolean visitClass(ClassFileInfo info) {
    	// Classes that are themselves one of the listed types are left alone, so their own
    	// constructor bodies are not instrumented.
    	if (isTaintedType(info.getName()))
    		return false;

        int count = info.getConstantPoolCount();
        // Constant pool indices start at 1, and entries for which getMethodrefClass yields null
        // are skipped; the first matching <init> reference is enough to select the class.
        for (int i = 1; i < count; ++i) {
        	String owner;
        	if ((owner = info.getMethodrefClass(i)) != null && isTaintedType(owner)) {
            	if (info.getMethodrefName(i).equals("<init>") && isTaintedDescriptor(owner, info.getMethodrefDescriptor(i)))
                	return true;
        	}
        }
        return false;
    }

    private static boolean isTaintedDescriptor(String owner, String descriptor) {
        return isTaintedObjectDescriptor(owner, descriptor) || isTaintedArrayDescriptor(owner, descriptor);
    }

    private static boolean isTaintedObjectDescriptor(String owner, String descriptor) {
        return Arrays.stream(OBJECT_DESCRIPTORS).anyMatch(descriptor::equals);
    }

    private static boolean isTaintedArrayDescriptor(String owner, String descriptor) {
    	return
            owner.equals("java/lang/String") &&
            Arrays.stream(ARRAY_DESCRIPTORS).anyMatch(descriptor::equals);
    }

    @Override
    public boolean consumeMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // The name, owner and descriptor must all match; any other instruction returns false
        // without anything being emitted.
        if (name.equals("<init>") && isTaintedType(owner) && isTaintedDescriptor(owner, descriptor))
            return consumeConstructor(opcode, owner, name, descriptor, isInterface);
    	return false;
    }

    private boolean consumeConstructor(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // getArgumentsAndReturnSizes packs the argument size, counting the receiver, above the low
        // two bits, so the shift gives slots for receiver plus arguments: 2 for
        // (Ljava/lang/String;)V and 4 for ([CII)V. A lone array argument such as ([B)V also gives
        // 2 and takes the one-argument path.
        int sizes = Type.getArgumentsAndReturnSizes(descriptor) >> 2;

        // Called method example: new StringBuilder(CharSequence sequence: obj)
        if (sizes == 2)
            return consumeSingleArgConstructor(opcode, owner, name, descriptor, isInterface);
        // Called method example: new String(char[] value: arr, int offset: i, int count: j)
        else
            return consumeMultiArgConstructor(opcode, owner, name, descriptor, isInterface, sizes);
    }

    private boolean consumeMultiArgConstructor(int opcode, String owner, String name, String descriptor, boolean isInterface, int sizes) {
        Type[] argTypes = Type.getArgumentTypes(descriptor);

        // Pop all args and the object reference into temp variables
        int baseIndex = popAllArgs(sizes, argTypes);

        // Push and call the method
        pushAllArgs(argTypes, baseIndex);
        // Only the spilled values are reloaded, so anything below the receiver on the stack, such
        // as a reference duplicated before the call, stays untouched.
        getInjector().visitMethodInsn(opcode, owner, name, descriptor, isInterface);

        // Push again and then taint
        pushAllArgs(argTypes, baseIndex);
        // The trampoline receives the now-constructed object followed by the original arguments,
        // which is why they are loaded a second time from the same temporaries.
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, ProGuardNames.valvirel_core_trampolines_StringConstructorTrampoline.replace('.', '/'), "init", toTrampolineDescriptor(owner, descriptor), false);

        return true;
    }

    private int popAllArgs(int sizes, Type[] argTypes) {
        int baseIndex = getInjector().allocTempVariables(sizes);
        // Stores run from last argument to first because the last is on top of the stack; for
        // ([CII)V from base B, count goes to B, offset to B+1, the array to B+2 and the receiver
        // to B+3, whose index is returned.
        for (int i = argTypes.length - 1; i >= 0; --i) {
            Type type = argTypes[i];
            getInjector().injectVarInsn(type.getOpcode(Opcodes.ISTORE), baseIndex);
            baseIndex += type.getSize();
        }
        getInjector().injectVarInsn(Opcodes.ASTORE, baseIndex);
        return baseIndex;
    }

    private void pushAllArgs(Type[] argTypes, int baseIndex) {
        // Loads mirror popAllArgs in reverse: receiver first, then arguments first to last while
        // walking down, so base B+3 loads B+3, B+2, B+1, B.
        getInjector().injectVarInsn(Opcodes.ALOAD, baseIndex);
        baseIndex--;
        for (int i = 0; i < argTypes.length; ++i) {
            Type type = argTypes[i];
            getInjector().injectVarInsn(type.getOpcode(Opcodes.ILOAD), baseIndex);
            baseIndex -= type.getSize();
        }
    }

    private boolean consumeSingleArgConstructor(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // Requests two extra operand stack slots, matching the two words DUP2 adds.
        getInjector().allocTempStack(2);

        String trampolineDescriptor = toTrampolineDescriptor(owner, descriptor);

        // From ..., receiver, arg, DUP2 gives ..., receiver, arg, receiver, arg; the constructor
        // consumes the top pair and the trampoline call the remaining pair, leaving the stack as
        // after a plain constructor call.
        getInjector().visitInsn(Opcodes.DUP2);
        getInjector().visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, ProGuardNames.valvirel_core_trampolines_StringConstructorTrampoline.replace('.', '/'), "init", trampolineDescriptor, false);

        return true;
    }

    // Converts "(Ljava/lang/CharSequence;)V" to "(Ljava/lang/String;Ljava/lang/CharSequence;)V"
    private static String toTrampolineDescriptor(String owner, String descriptor) {
        // The owner becomes a leading object parameter and the rest of the descriptor is kept, so
        // ([CII)V on java/lang/String becomes (Ljava/lang/String;[CII)V.
        StringBuilder builder = new StringBuilder();
        builder
            .append("(L")
            .append(owner)
            .append(";")
            .append(descriptor, 1, descriptor.length())
            ;
        return builder.toString();
    }
}
