package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.recompiler.ClassFileInfo;

/**
 * Defines classes in a loader the agent does not own, through the protected
 * ClassLoader.defineClass. On Java 9+ this needs java.lang opened to the agent, which the agent
 * does at start.
 */
public final class ClassLoaderAccess {

    private static volatile Method defineClass;

    private ClassLoaderAccess() {}

    /**
     * Defines the class from the bytes info holds. What defineClass throws (ClassFormatError,
     * LinkageError for a duplicate, SecurityException for a java.* name) is thrown on unchanged.
     */
    public static Class<?> defineClass(ClassLoader loader, String name, ClassFileInfo info) throws Exception {
        Method method = defineClass;
        if (method == null) {
            method = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            method.setAccessible(true);
            defineClass = method;
        }
        try {
            return (Class<?>) method.invoke(loader, name == null ? null : name.replace('/', '.'),
                                            info.getBytes(), info.getStartIndex(), info.getLength());
        } catch (InvocationTargetException e) {
            ThrowableUtils.rethrowAsUncheckedException(e.getCause());
            return null;
        }
    }
}
