package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;

/**
 * The class rewriting engine. A class to rewrite goes through {@link ReentrantQueue} and
 * {@link ReentrantClass}: {@link ClassReaderVerifier} reads and checks it, and
 * {@link ReentrantClassVisitor} offers its parts to the class, field and method consumers this
 * recompiler supplies before they reach the {@link ClassWriterVisitor}. The subclass decides how
 * classes reach the engine and how they are defined; one recompiler is installed per JVM.
 */
@Inaccessible
public abstract class Recompiler {

    protected static final LogCategory LOG_CATEGORY = LogCategory.RECOMPILER;

    private static Recompiler recompiler;

    protected final Instrumentation instAPI;

    protected Recompiler(Instrumentation instAPI) {
        this.instAPI = instAPI;
        init();
    }

    public static void install(Recompiler r) {
        if (recompiler != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.RECOMPILER, "recompiler already installed");
        }
        recompiler = r;
    }

    public static Recompiler getRecompiler() {
        Recompiler r = recompiler;
        if (r == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.RECOMPILER, "Recompiler");
        }
        return r;
    }

    public static HashSet<Class> makeContainerForClasses(int size) {
        return new HashSet<Class>(size);
    }

    public static HashSet<Class> makeContainerForClasses(Collection<Class> classes) {
        return new HashSet<Class>(classes);
    }

    /**
     * A loaded class can be rewritten unless it is an array or primitive type, the JVM cannot
     * modify it, or it belongs to the agent (the trampolines included).
     */
    protected boolean isTransformableClass(Class cls) {
        return !cls.isArray() && !cls.isPrimitive() && instAPI.isModifiableClass(cls)
                && !Environment.getEnvironment().isObnonexClass(cls);
    }

    /**
     * A class about to be defined can be rewritten unless it belongs to the agent or is a
     * reflection accessor the runtime generates: those make the real calls for the agent's
     * reflective calls, and rewritten they would call back into the hooks.
     */
    protected boolean isTransformableClass(ClassLoader loader, ClassFileInfo info) {
        String name = info.getName();
        return !Environment.getEnvironment().isObnonexClass(loader, name) && (name == null
                || !name.startsWith("jdk/internal/reflect/Generated") && !name.startsWith("sun/reflect/Generated"));
    }

    /**
     * @return true for the reflection accessors the runtime generates, which extend
     *         MagicAccessorImpl and are no user code
     */
    public boolean isMagicAccessorClass(Class cls) {
        for (Class c = cls.getSuperclass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.equals("sun.reflect.MagicAccessorImpl") || name.equals("jdk.internal.reflect.MagicAccessorImpl")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for the VM-anonymous (Java 8) and hidden (Java 15+) classes, whose names carry a
     *         '/' suffix
     */
    public boolean isVMAnonymousClass(Class cls) {
        return cls.getName().indexOf('/') >= 0;
    }

    /**
     * Looks a class up in the loader while classes are processed on this thread, without loading a
     * class twice: a class being processed on this thread, being looked up or failed to load gives
     * null.
     *
     * @param internalName the slash-separated class name
     */
    public Class<?> lookupClass(ClassLoaderReference loader, String internalName) {
        Object state = ReentrantQueue.getLookupState(internalName);
        if (state instanceof Class) {
            return (Class<?>) state;
        } else if (state != null) {
            return null;
        }
        ReentrantQueue.markLoading(internalName);
        try {
            Class<?> cls = loader.loadGuestClass(internalName.replace('/', '.'), false);
            ReentrantQueue.setLookupState(internalName, cls);
            return cls;
        } catch (Throwable t) {
            ReentrantQueue.setLookupState(internalName, t);
            return null;
        }
    }

    protected abstract void init();

    /**
     * @return true if hooks declare the exact types of what they replace
     */
    public abstract boolean useTypedHookSignatures();

    /**
     * @return true if members are injected into the class, which then carries a tag field
     *         (see {@link MethodHookConsumer#TAG_FIELD})
     */
    public abstract boolean useInjectedMembers(String className);

    protected abstract ClassWriterVisitor makeClassWriter(ReentrantClassVisitor consumer);

    public abstract Class[] getAllLoadedClasses();

    /**
     * @return the class file the class was defined from, or null when it cannot be found
     */
    public abstract ClassFileInfo getBytecodeForClass(Class cls);

    /**
     * Has the JVM define the loaded classes again, which passes them through the consumers.
     */
    public abstract void reloadAll(Set<Class> classes);

    protected abstract ClassConsumer[] getClassConsumers();

    protected abstract FieldConsumer[] getFieldConsumers();

    protected abstract MethodConsumer[] getMethodConsumers();

    public abstract Class recompileAndDefineClass(ClassLoader loader, String name, ClassFileInfo info, boolean mustDups)
            throws Exception;

    /**
     * @return the rewritten class file, or null when the class is left as it is
     */
    public abstract byte[] recompileClass(ClassLoader loader, String name, Class cls, ClassFileInfo info);

    public abstract boolean isInjectedField(Field field);

    public abstract boolean isInjectedMethod(Method method);

    public abstract int getModifiers(Method method);
}
