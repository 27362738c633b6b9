package valvirel.core.security.io;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.security.check.IOCheck;
import valvirel.core.security.check.MultipartDataIOCheck;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.utils.MegamorphicMethod;

/**
 * The input stream of a request body: a ServletInputStream of the application's servlet API, as
 * the application expects, whose reads go through this proxy's checks (XXE rules, and the
 * multipart check when sanitization is on). The subclass is made once per servlet API, in an agent
 * loader below the API's loader that also sees this class.
 */
@Inaccessible
public final class SecureServletInputStreamProxy extends SecureInputStreamProxy implements Opcodes {

    private static final String SERVLET_INPUT_STREAM = "javax/servlet/ServletInputStream";
    private static final String SUBCLASS = "valvirel/core/security/io/SecureServletInputStream";
    private static final String PROXY = Type.getInternalName(SecureServletInputStreamProxy.class);

    /**
     * The methods the subclass hands to this proxy, and those it hands to the real stream.
     */
    private static final String[] PROXY_METHODS = { "read()I", "read([B)I", "read([BII)I", "readLine([BII)I",
            "skip(J)J", "available()I", "close()V", "mark(I)V", "reset()V", "markSupported()Z" };
    private static final String[] ORIGINAL_METHODS = { "isFinished()Z", "isReady()Z",
            "setReadListener(Ljavax/servlet/ReadListener;)V" };

    private static final MegamorphicMethod<Integer> READ_LINE = new MegamorphicMethod<Integer>(BuiltInSelfTest.SERVLET,
            null, SERVLET_INPUT_STREAM + ".readLine([BII)I");

    private static final ClassValue<Constructor<?>> CONSTRUCTORS = new ClassValue<Constructor<?>>() {
        @Override
        protected Constructor<?> computeValue(Class<?> servletInputStream) {
            try {
                byte[] bytes = generate();
                return new SubclassLoader(servletInputStream.getClassLoader()).define(bytes).getConstructors()[0];
            } catch (RuntimeException e) {
                throw new IllegalStateException("cannot make a secure " + servletInputStream, e);
            }
        }
    };

    private final Object impl;

    /**
     * @param in the request's ServletInputStream
     */
    public SecureServletInputStreamProxy(InputStream in) throws Exception {
        super(in, checks());
        Class<?> type = in.getClass();
        while (!type.getName().equals(SERVLET_INPUT_STREAM.replace('/', '.'))) {
            type = type.getSuperclass();
        }
        impl = CONSTRUCTORS.get(type).newInstance(this, in);
    }

    private static IOCheck[] checks() {
        List<IOCheck> checks = new ArrayList<IOCheck>();
        for (IOCheck check : xxeChecks()) {
            checks.add(check);
        }
        if (StringSanitizer.isSanitizationEnabled()) {
            checks.add(new MultipartDataIOCheck());
        }
        return checks.toArray(new IOCheck[0]);
    }

    @Override
    public Object getImpl() {
        return impl;
    }

    public int readLine(byte[] b, int off, int len) throws IOException {
        int n = READ_LINE.invokeInt(in, b, off, len);
        for (IOCheck check : checks) {
            check.checkLine(n, b, off, len);
        }
        return n;
    }

    /**
     * The subclass: a constructor (proxy, real stream) and one method per entry of the two lists.
     */
    private static byte[] generate() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_6, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, SUBCLASS, null, SERVLET_INPUT_STREAM, null);
        cw.visitField(ACC_PRIVATE | ACC_FINAL, "proxy", "L" + PROXY + ";", null, null).visitEnd();
        cw.visitField(ACC_PRIVATE | ACC_FINAL, "original", "L" + SERVLET_INPUT_STREAM + ";", null, null).visitEnd();
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(L" + PROXY + ";L" + SERVLET_INPUT_STREAM + ";)V",
                null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, SERVLET_INPUT_STREAM, "<init>", "()V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, SUBCLASS, "proxy", "L" + PROXY + ";");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitFieldInsn(PUTFIELD, SUBCLASS, "original", "L" + SERVLET_INPUT_STREAM + ";");
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        for (String method : PROXY_METHODS) {
            delegate(cw, "proxy", PROXY, method);
        }
        for (String method : ORIGINAL_METHODS) {
            delegate(cw, "original", SERVLET_INPUT_STREAM, method);
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static void delegate(ClassWriter cw, String field, String owner, String method) {
        int paren = method.indexOf('(');
        String name = method.substring(0, paren);
        String desc = method.substring(paren);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, name, desc, null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, SUBCLASS, field, "L" + owner + ";");
        int local = 1;
        for (Type argument : Type.getArgumentTypes(desc)) {
            mv.visitVarInsn(argument.getOpcode(ILOAD), local);
            local += argument.getSize();
        }
        mv.visitMethodInsn(INVOKEVIRTUAL, owner, name, desc, false);
        mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Sees the servlet API through its parent and this package through the agent's loader.
     */
    private static final class SubclassLoader extends ValvirelClassLoader {

        private static final String PACKAGE = SUBCLASS.substring(0, SUBCLASS.lastIndexOf('/') + 1).replace('/', '.');

        SubclassLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(byte[] bytes) {
            return defineClass(SUBCLASS.replace('/', '.'), bytes, 0, bytes.length);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            return name.startsWith(PACKAGE) ? SecureServletInputStreamProxy.class.getClassLoader().loadClass(name)
                    : super.loadClass(name, resolve);
        }
    }
}
