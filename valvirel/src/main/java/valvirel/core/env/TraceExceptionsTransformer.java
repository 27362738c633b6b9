package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Traces the exceptions that the methods listed in {@link TraceExceptions} throw: each
 * <code>athrow</code> in them first prints the stack trace of the throwable it throws. Classes
 * loaded from then on are covered.
 */
public final class TraceExceptionsTransformer implements ClassFileTransformer {

    private TraceExceptionsTransformer() {
    }

    public static void initialize(Instrumentation inst) {
        inst.addTransformer(new TraceExceptionsTransformer());
    }

    public byte[] transform(ClassLoader loader, final String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null || !isTracedClass(className)) {
            return null;
        }
        ClassReader reader = new ClassReader(classfileBuffer);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!TraceExceptions.isTraced(className, name)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitInsn(int opcode) {
                        if (opcode == Opcodes.ATHROW) {
                            super.visitInsn(Opcodes.DUP);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V", false);
                        }
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    private static boolean isTracedClass(String className) {
        for (String traced : TraceExceptions.TRACED) {
            if (traced.equals(className) || traced.startsWith(className + '.')) {
                return true;
            }
        }
        return false;
    }
}
