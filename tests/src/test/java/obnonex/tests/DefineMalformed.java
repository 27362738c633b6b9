package obnonex.tests;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * An application that defines, through a loader of its own, a class whose method carries two
 * Exceptions attributes (the JVM allows one). The method calls ClassLoader.loadClass, so the
 * agent's recompiler takes the class up; its package is not one of the agent's (obnonex.*), whose
 * classes the recompiler leaves alone.
 */
public class DefineMalformed {
    public static void main(String[] args) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "example/Malformed", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "load",
                "(Ljava/lang/ClassLoader;)Ljava/lang/Class;", null, new String[] { "java/lang/Exception" });
        mv.visitAttribute(new Attribute("Exceptions") {
            @Override
            protected ByteVector write(ClassWriter classWriter, byte[] code, int codeLength, int maxStack, int maxLocals) {
                return new ByteVector().putShort(0);
            }
        });
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitLdcInsn("java.lang.Object");
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", false);
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        cw.visitEnd();
        final byte[] bytes = cw.toByteArray();
        try {
            new ClassLoader(DefineMalformed.class.getClassLoader()) {
                Class<?> define() {
                    return defineClass("example.Malformed", bytes, 0, bytes.length);
                }
            }.define();
            System.out.println("defined");
        } catch (ClassFormatError e) {
            System.out.println("refused: " + e);
        }
    }
}
