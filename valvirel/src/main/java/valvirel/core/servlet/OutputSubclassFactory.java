package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassLoaderAccess;

/**
 * Makes verified outputs of an application type the agent cannot link against (a
 * ServletOutputStream, a JspWriter): a subclass, defined in the loader of that type, whose methods
 * hand the output to a JDK stream or writer of the agent (the carrier), and the rest to the real
 * output. The subclass is made once per loaded type.
 */
@Inaccessible
final class OutputSubclassFactory implements Opcodes {

    private final String superName;
    private final String carrier;
    private final String[] carrierMethods;
    private final String[] originalMethods;
    private final String superConstructor;

    private final ClassValue<Constructor<?>> constructors = new ClassValue<Constructor<?>>() {
        @Override
        protected Constructor<?> computeValue(Class<?> type) {
            try {
                String name = "valvirel/core/servlet/" + type.getSimpleName() + "$Verified";
                Class<?> subclass = ClassLoaderAccess.defineClass(type.getClassLoader(), name,
                        new ClassFileInfo(generate(name)));
                return subclass.getConstructors()[0];
            } catch (Exception e) {
                throw new IllegalStateException("cannot make a verified " + type.getName(), e);
            }
        }
    };

    /**
     * @param superName        the application type, an internal name
     * @param carrier          the JDK type of the carrier, an internal name
     * @param carrierMethods   the methods "name(desc)" that call the same method of the carrier, or
     *                         "name(desc) other" that call other(desc)
     * @param originalMethods  the methods "name(desc)" that call the same method of the real output
     * @param superConstructor the parameters "(desc)" of the constructor of the application type
     *                         to call, then the no-argument methods of the real output that give
     *                         its arguments, e.g. "(IZ) getBufferSize isAutoFlush"
     */
    OutputSubclassFactory(String superName, String carrier, String[] carrierMethods, String[] originalMethods,
                          String superConstructor) {
        this.superName = superName;
        this.carrier = carrier;
        this.carrierMethods = carrierMethods;
        this.originalMethods = originalMethods;
        this.superConstructor = superConstructor;
    }

    /**
     * @return an instance of the subclass for the type of the real output
     */
    Object newInstance(Object original, Object carrierInstance) throws Exception {
        Class<?> type = original.getClass();
        while (!type.getName().equals(superName.replace('/', '.'))) {
            type = type.getSuperclass();
        }
        return constructors.get(type).newInstance(carrierInstance, original);
    }

    private byte[] generate(String name) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_6, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, name, null, superName, null);
        cw.visitField(ACC_PRIVATE | ACC_FINAL, "carrier", "L" + carrier + ";", null, null).visitEnd();
        cw.visitField(ACC_PRIVATE | ACC_FINAL, "original", "L" + superName + ";", null, null).visitEnd();

        String[] constructor = superConstructor.split(" ");
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(L" + carrier + ";L" + superName + ";)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        for (int i = 1; i < constructor.length; i++) {
            mv.visitVarInsn(ALOAD, 2);
            mv.visitMethodInsn(INVOKEVIRTUAL, superName, constructor[i],
                    "()" + Type.getArgumentTypes(constructor[0] + "V")[i - 1].getDescriptor(), false);
        }
        mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", constructor[0] + "V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, name, "carrier", "L" + carrier + ";");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitFieldInsn(PUTFIELD, name, "original", "L" + superName + ";");
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        for (String method : carrierMethods) {
            delegate(cw, name, "carrier", carrier, method);
        }
        for (String method : originalMethods) {
            delegate(cw, name, "original", superName, method);
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static void delegate(ClassWriter cw, String name, String field, String owner, String method) {
        String[] parts = method.split(" ");
        int paren = parts[0].indexOf('(');
        String methodName = parts[0].substring(0, paren);
        String desc = parts[0].substring(paren);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, methodName, desc, null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, name, field, "L" + owner + ";");
        int local = 1;
        for (Type argument : Type.getArgumentTypes(desc)) {
            mv.visitVarInsn(argument.getOpcode(ILOAD), local);
            local += argument.getSize();
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, owner, parts.length > 1 ? parts[1] : methodName, desc, false);
        mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
