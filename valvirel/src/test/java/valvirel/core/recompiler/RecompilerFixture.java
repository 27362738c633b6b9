package valvirel.core.recompiler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;

/**
 * Runs class files through the recompiler with the hook consumer alone, outside any agent, and
 * defines the results in a loader of their own.
 */
final class RecompilerFixture extends Recompiler {

    private static RecompilerFixture instance;

    private final MethodConsumer[] methodConsumers = {(MethodConsumer) Consumer.load(MethodHookConsumer.class)};

    private RecompilerFixture() {
        super(null);
    }

    static synchronized RecompilerFixture get() throws Exception {
        if (instance == null) {
            installEnvironment();
            instance = new RecompilerFixture();
            Recompiler.install(instance);
        }
        return instance;
    }

    /**
     * The verifier asks the environment for the application's JRE; an environment subclass that
     * answers only that is generated, since nothing else of it is called here.
     */
    private static void installEnvironment() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "valvirel/core/recompiler/FixtureEnvironment", null,
                "valvirel/core/env/Environment", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "valvirel/core/env/Environment", "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "getApplicationJRE", "()Lvalvirel/core/recompiler/JREInfo;", null, null);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "valvirel/core/recompiler/JREInfo", "getHostInfo",
                "()Lvalvirel/core/recompiler/JREInfo;", false);
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        byte[] b = cw.toByteArray();
        Class<?> environment = new Loader().define(null, b, 0, b.length);
        Field impl = Environment.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, environment.getConstructor().newInstance());
    }

    /**
     * Recompiles the class file and defines the result.
     */
    Class<?> define(byte[] classFile) {
        final Loader loader = new Loader();
        ClassLoaderReference reference = new ClassLoaderReference() {
            public Class loadGuestClass(String name, boolean resolve) throws ClassNotFoundException {
                return loader.loadClass(name);
            }

            public Recompiler getRecompiler() {
                return RecompilerFixture.this;
            }

            public Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo members) {
                return loader.define(name, b, off, len);
            }

            public String isDisallowedClass(String className) {
                return null;
            }

            public Class findLoadedGuestClass(String name) {
                return null;
            }
        };
        ClassFileInfo info = new ClassFileInfo(classFile);
        return ReentrantQueue.enqueueClass(this, reference, null, info.getName(), info, false, true).getDefinedClass();
    }

    static final class Loader extends ClassLoader {
        Loader() {
            super(RecompilerFixture.class.getClassLoader());
        }

        Class<?> define(String name, byte[] b, int off, int len) {
            return defineClass(name == null ? null : name.replace('/', '.'), b, off, len);
        }
    }

    @Override
    protected void init() {
    }

    @Override
    public boolean useTypedHookSignatures() {
        return false;
    }

    @Override
    public boolean useInjectedMembers(String className) {
        return false;
    }

    @Override
    protected ClassWriterVisitor makeClassWriter(ReentrantClassVisitor consumer) {
        return new ClassWriterVisitor(consumer);
    }

    @Override
    public Class[] getAllLoadedClasses() {
        return new Class[0];
    }

    @Override
    public ClassFileInfo getBytecodeForClass(Class cls) {
        return null;
    }

    @Override
    public void reloadAll(Set<Class> classes) {
    }

    @Override
    protected ClassConsumer[] getClassConsumers() {
        return new ClassConsumer[0];
    }

    @Override
    protected FieldConsumer[] getFieldConsumers() {
        return new FieldConsumer[0];
    }

    @Override
    protected MethodConsumer[] getMethodConsumers() {
        return methodConsumers.clone();
    }

    @Override
    public Class recompileAndDefineClass(ClassLoader loader, String name, ClassFileInfo info, boolean mustDups) {
        return null;
    }

    @Override
    public byte[] recompileClass(ClassLoader loader, String name, Class cls, ClassFileInfo info) {
        return null;
    }

    @Override
    public boolean isInjectedField(Field field) {
        return false;
    }

    @Override
    public boolean isInjectedMethod(Method method) {
        return false;
    }

    @Override
    public int getModifiers(Method method) {
        return method.getModifiers();
    }
}
