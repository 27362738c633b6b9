package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.armr.ArmrRules;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.ReentrantClassVisitor;

/**
 * Injects the patch rules into the methods they name. When a class with patches is rewritten, the
 * code of each patch of a method is compiled for the class's loader ({@link Patch#link}), and the
 * method calls PatchTrampoline.patch(frame, key) at the patch's location: where its code starts, at
 * the first code of the line, or before each return. The frame is an Object[] of the receiver
 * (null in static methods and constructors), the boxed arguments and the boxed return value (see
 * {@link FrameImpl}); after the call the method takes the arguments (entry, line) or the return
 * value (exit) back from it. Patches at the same place share the frame and run in rule order.
 * Abstract and native methods are not patched.
 */
@Inaccessible
public final class PatchRuleConsumer extends MethodConsumer implements Opcodes {

    private static final String PATCH_TRAMPOLINE = "valvirel/core/trampolines/PatchTrampoline";
    private static final String PATCH_DESC = "(Ljava/lang/Object;J)Ljava/lang/Object;";
    private static final String OBJECT = "java/lang/Object";

    /**
     * Per class.
     */
    private ClassPatchAccessor patches;

    /**
     * Per method: the location and key of each linked patch, the line whose patches wait for its
     * first instruction, and the frame variable (the boxed return value follows it).
     */
    private List<long[]> points;
    private boolean isStatic;
    private int pendingLine;
    private int frameVariable;

    private static PatchRuleStorage getStorage() {
        return ArmrRules.getRulesFor(ArmrRuleType.PATCH);
    }

    @Override
    public boolean visitClass(ClassFileInfo info) {
        PatchRuleStorage storage = getStorage();
        String name = info.getName();
        return storage != null && name != null && storage.getPatchesForClass(NSLRSupport.decodeName(name)).totalPatches() > 0;
    }

    @Override
    public MethodConsumer visitClass(ReentrantClassVisitor cv) {
        PatchRuleStorage storage = getStorage();
        ClassPatchAccessor classPatches = storage == null ? null : storage.getPatchesForClass(NSLRSupport.decodeName(cv.getClassName()));
        if (classPatches == null || classPatches.totalPatches() == 0) {
            return null;
        }
        PatchRuleConsumer consumer = (PatchRuleConsumer) super.visitClass(cv);
        consumer.patches = classPatches;
        return consumer;
    }

    @Override
    public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
        super.consumeMethod(access, name, desc, signature, exceptions);
        points = new ArrayList<long[]>();
        isStatic = (access & ACC_STATIC) != 0;
        pendingLine = 0;
        frameVariable = -1;
        if ((access & (ACC_ABSTRACT | ACC_NATIVE)) == 0) {
            for (Patch patch : patches.getPatches(name, desc)) {
                long key = patch.link(cv.getReentrantClass().getClassLoaderReference(), cv.getClassFileInfo().getBytesTrimmed());
                if (key != Patch.NOT_LINKED) {
                    points.add(new long[] {patch.getLocation(), key});
                }
            }
        }
        return false;
    }

    @Override
    public boolean consumeCode() {
        if (!hasPoints(Patch.ENTRY)) {
            return false;
        }
        MethodInjector mv = getInjector();
        mv.visitCode();
        injectPatches(mv, Patch.ENTRY);
        return true;
    }

    /**
     * A line's patches run before its first instruction, after the label and the frame that start
     * it (the frame is no instruction), so jumps to the line run them too. Only the first range of
     * a line is patched.
     */
    @Override
    public boolean consumeLineNumber(int line, Label start) {
        if (hasPoints(line)) {
            pendingLine = line;
        }
        return false;
    }

    @Override
    public boolean consumeFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        return false;
    }

    @Override
    public boolean consumeInstructions() {
        if (pendingLine > 0) {
            int line = pendingLine;
            pendingLine = 0;
            injectPatches(getInjector(), line);
            // Taken out, so a later range of the line is not patched again.
            for (long[] point : points) {
                if (point[0] == line) {
                    point[0] = 0;
                }
            }
        }
        return false;
    }

    @Override
    public boolean consumeInsn(int opcode) {
        consumeInstructions();
        if (opcode >= IRETURN && opcode <= RETURN && hasPoints(Patch.EXIT)) {
            injectPatches(getInjector(), Patch.EXIT);
        }
        return false;
    }

    private boolean hasPoints(int location) {
        for (long[] point : points) {
            if (point[0] == location) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the frame, calls the trampoline for the patches of the location and takes the
     * arguments or, at exit, the return value on the stack back from the frame.
     */
    private void injectPatches(MethodInjector mv, int location) {
        Type[] arguments = Type.getArgumentTypes(methodDesc);
        Type returnType = Type.getReturnType(methodDesc);
        boolean exit = location == Patch.EXIT;
        int returnIndex = arguments.length + 1;
        if (frameVariable < 0) {
            frameVariable = mv.allocTempVariables(2);
        }
        mv.allocTempStack(4);
        if (exit && returnType.getSort() != Type.VOID) {
            box(mv, returnType);
            mv.injectVarInsn(ASTORE, frameVariable + 1);
        }
        pushInt(mv, returnIndex + 1);
        mv.visitTypeInsn(ANEWARRAY, OBJECT);
        mv.injectVarInsn(ASTORE, frameVariable);
        int local = 0;
        if (!isStatic) {
            // The receiver of a constructor may not be initialized yet.
            if (!"<init>".equals(methodName)) {
                mv.injectVarInsn(ALOAD, frameVariable);
                mv.visitInsn(ICONST_0);
                mv.injectVarInsn(ALOAD, 0);
                mv.visitInsn(AASTORE);
            }
            local++;
        }
        int[] locals = new int[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            locals[i] = local;
            mv.injectVarInsn(ALOAD, frameVariable);
            pushInt(mv, i + 1);
            mv.injectVarInsn(arguments[i].getOpcode(ILOAD), local);
            box(mv, arguments[i]);
            mv.visitInsn(AASTORE);
            local += arguments[i].getSize();
        }
        if (exit && returnType.getSort() != Type.VOID) {
            mv.injectVarInsn(ALOAD, frameVariable);
            pushInt(mv, returnIndex);
            mv.injectVarInsn(ALOAD, frameVariable + 1);
            mv.visitInsn(AASTORE);
        }
        for (long[] point : points) {
            if (point[0] == location) {
                mv.injectVarInsn(ALOAD, frameVariable);
                mv.visitLdcInsn(point[1]);
                mv.visitMethodInsn(INVOKESTATIC, PATCH_TRAMPOLINE, "patch", PATCH_DESC, false);
                mv.visitInsn(POP);
            }
        }
        if (!exit) {
            for (int i = 0; i < arguments.length; i++) {
                mv.injectVarInsn(ALOAD, frameVariable);
                pushInt(mv, i + 1);
                mv.visitInsn(AALOAD);
                unbox(mv, arguments[i]);
                mv.injectVarInsn(arguments[i].getOpcode(ISTORE), locals[i]);
            }
        } else if (returnType.getSort() != Type.VOID) {
            mv.injectVarInsn(ALOAD, frameVariable);
            pushInt(mv, returnIndex);
            mv.visitInsn(AALOAD);
            unbox(mv, returnType);
        }
    }

    private static void pushInt(MethodInjector mv, int value) {
        if (value <= 5) {
            mv.visitInsn(ICONST_0 + value);
        } else {
            mv.visitIntInsn(value <= Byte.MAX_VALUE ? BIPUSH : SIPUSH, value);
        }
    }

    private static void box(MethodInjector mv, Type type) {
        if (type.getSort() < FrameImpl.BOXES.length) {
            String box = Type.getInternalName(FrameImpl.BOXES[type.getSort()]);
            mv.visitMethodInsn(INVOKESTATIC, box, "valueOf", "(" + type.getDescriptor() + ")L" + box + ";", false);
        }
    }

    private static void unbox(MethodInjector mv, Type type) {
        if (type.getSort() < FrameImpl.BOXES.length) {
            String box = Type.getInternalName(FrameImpl.BOXES[type.getSort()]);
            mv.visitTypeInsn(CHECKCAST, box);
            mv.visitMethodInsn(INVOKEVIRTUAL, box, type.getClassName() + "Value", "()" + type.getDescriptor(), false);
        } else if (!type.getInternalName().equals(OBJECT)) {
            mv.visitTypeInsn(CHECKCAST, type.getInternalName());
        }
    }
}
