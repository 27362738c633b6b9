package valvirel.core.recompiler;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A malformed class file is refused with a ClassFormatError before anything of it is rewritten.
 */
class ClassReaderVerifierTest {

    /**
     * An abstract method m()V of class Bad, with a second Exceptions attribute when duplicate.
     */
    private static byte[] classFile(boolean duplicate) {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "Bad", null, "java/lang/Object", null);
        org.objectweb.asm.MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "m", "()V", null,
                new String[] {"java/lang/Exception"});
        if (duplicate) {
            mv.visitAttribute(new Attribute("Exceptions") {
                @Override
                protected ByteVector write(ClassWriter classWriter, byte[] code, int codeLength, int maxStack,
                                           int maxLocals) {
                    return new ByteVector().putShort(0);
                }
            });
        }
        mv.visitEnd();
        return cw.toByteArray();
    }

    @Test
    void malformedClassFilesAreRefused() throws Exception {
        RecompilerFixture recompiler = RecompilerFixture.get();
        assertEquals("Bad", recompiler.define(classFile(false)).getName());

        byte[] badMagic = classFile(false);
        badMagic[3] = 0;
        ClassFormatError e = assertThrows(ClassFormatError.class, () -> recompiler.define(badMagic));
        assertTrue(e.getMessage().startsWith("Incompatible magic value 3405691392 "), e.getMessage());

        byte[] good = classFile(false);
        e = assertThrows(ClassFormatError.class, () -> recompiler.define(Arrays.copyOf(good, good.length - 3)));
        assertEquals("Error defining class Bad", e.getMessage());

        e = assertThrows(ClassFormatError.class, () -> recompiler.define(classFile(true)));
        assertEquals("Error defining class Bad", e.getMessage());
    }

    @Test
    void aDynamicConstantIsAccepted() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "Condy", null, "java/lang/Object", null);
        org.objectweb.asm.MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "m",
                "()Ljava/lang/Object;", null, null);
        mv.visitLdcInsn(new ConstantDynamic("c", "Ljava/lang/Object;", new Handle(Opcodes.H_INVOKESTATIC,
                "java/lang/invoke/ConstantBootstraps", "nullConstant",
                "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/Object;", false)));
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        assertEquals("Condy", RecompilerFixture.get().define(cw.toByteArray()).getName());
    }
}
