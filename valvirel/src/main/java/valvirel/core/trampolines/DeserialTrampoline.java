package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Java deserialization. readObject and readUnshared are bracketed by an enter and an exit hook, the
 * string reads have their results passed through the implementation, and the class loader
 * ObjectInputStream resolves classes with is filtered. The stream a new ObjectInputStream reads is
 * the one the implementation gives; sleeps, process starts, System.exit and the hash codes of sets
 * are reported before they run. An exit hook gets the Throwable the method ends with (null on a
 * normal return) and must rethrow it.
 */
public abstract class DeserialTrampoline extends BootstrapTrampoline {

    private static DeserialTrampoline impl;

    protected DeserialTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    public abstract void pauseDetection(String className);

    public abstract void resumeDetection(String className);

    protected abstract void checkAccess(String methodName);

    protected abstract void sleepImpl(long ms, int ns);

    protected abstract void hashCodeInvoked(String className);

    protected abstract InputStream java_io_ObjectInputStreamImpl(InputStream in);

    protected abstract Object readObjectImpl(ObjectInputStream ois);

    protected abstract Object readUnsharedImpl(ObjectInputStream ois);

    protected abstract Object readObjectImpl(Throwable t, Object retval, ObjectInputStream ois) throws Throwable;

    protected abstract Object readUnsharedImpl(Throwable t, Object retval, ObjectInputStream ois) throws Throwable;

    protected abstract String readLineImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable;

    protected abstract String readStringImpl(Throwable t, String retval, ObjectInputStream ois, boolean unshared) throws Throwable;

    protected abstract String readTypeStringImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable;

    protected abstract String readUTFImpl(Throwable t, String retval, ObjectInputStream ois) throws Throwable;

    protected abstract ClassLoader latestUserDefinedLoaderImpl(Throwable t, ClassLoader cl) throws Throwable;

    /**
     * The stream an ObjectInputStream is made on, new or as the super constructor of a subclass.
     */
    @InvokeHookFor(method = "java/io/ObjectInputStream.<init>(Ljava/io/InputStream;)V")
    public static InputStream java_io_ObjectInputStream(InputStream in) {
        return impl.java_io_ObjectInputStreamImpl(in);
    }

    @EnterHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
    public static Object readObject(Object p0, ObjectInputStream ois) {
        return impl.readObjectImpl(ois);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.readObject()Ljava/lang/Object;")
    public static Object readObject(Throwable t, ObjectInputStream ois, Object retval) throws Throwable {
        return impl.readObjectImpl(t, retval, ois);
    }

    @EnterHookFor(method = "java/io/ObjectInputStream.readUnshared()Ljava/lang/Object;")
    public static Object readUnshared(Object p0, ObjectInputStream ois) {
        return impl.readUnsharedImpl(ois);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.readUnshared()Ljava/lang/Object;")
    public static Object readUnshared(Throwable t, ObjectInputStream ois, Object retval) throws Throwable {
        return impl.readUnsharedImpl(t, retval, ois);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.readLine()Ljava/lang/String;")
    public static String readLine(Throwable t, ObjectInputStream ois, String retval) throws Throwable {
        return impl.readLineImpl(t, retval, ois);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.readString(Z)Ljava/lang/String;")
    public static String readString(Throwable t, ObjectInputStream ois, boolean unshared, String retval) throws Throwable {
        return impl.readStringImpl(t, retval, ois, unshared);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.readTypeString()Ljava/lang/String;")
    public static String readTypeString(Throwable t, ObjectInputStream ois, String retval) throws Throwable {
        return impl.readTypeStringImpl(t, retval, ois);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.readUTF()Ljava/lang/String;")
    public static String readUTF(Throwable t, ObjectInputStream ois, String retval) throws Throwable {
        return impl.readUTFImpl(t, retval, ois);
    }

    @ExitHookFor(method = "java/io/ObjectInputStream.latestUserDefinedLoader()Ljava/lang/ClassLoader;")
    public static ClassLoader latestUserDefinedLoader(Throwable t, Class<?> type, ClassLoader cl) throws Throwable {
        return impl.latestUserDefinedLoaderImpl(t, cl);
    }

    @InvokeHookFor(method = "java/lang/Thread.sleep(J)V")
    public static void sleep(long ms) throws InterruptedException {
        impl.sleepImpl(ms, 0);
        Thread.sleep(ms);
    }

    @InvokeHookFor(method = "java/lang/Thread.sleep(JI)V")
    public static void sleep(long ms, int ns) throws InterruptedException {
        impl.sleepImpl(ms, ns);
        Thread.sleep(ms, ns);
    }

    /**
     * Every process start of the JRE (ProcessBuilder.start, Runtime.exec) ends here.
     */
    @EnterHookFor(method = "java/lang/ProcessImpl.start([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;")
    public static Object processStart(Object action, Object type, Object cmdarray, Object environment, Object dir,
                                      Object redirects, boolean redirectErrorStream) {
        impl.checkAccess("java.lang.ProcessBuilder.start()");
        return null;
    }

    /**
     * System.exit ends here.
     */
    @EnterHookFor(method = "java/lang/Runtime.exit(I)V")
    public static Object exit(Object action, Object runtime, int status) {
        impl.checkAccess("java.lang.Runtime.exit()");
        return null;
    }

    @EnterHookFor(method = "java/util/AbstractSet.hashCode()I")
    public static Object setHashCode(Object action, Object set) {
        impl.hashCodeInvoked(set.getClass().getName());
        return null;
    }
}
