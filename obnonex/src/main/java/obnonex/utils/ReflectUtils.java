package obnonex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtils {

    private ReflectUtils() { }

    /**
     * Calls a method declared on type or one of its superclasses, whatever its access.
     */
    public static Object invokeMethod(final Class<?> type, final Object target, final String name,
                                      final Class<?>[] parameterTypes, final Object... args) throws Exception {
        for (Class<?> declaring = type; declaring != null; declaring = declaring.getSuperclass()) {
            try {
                final Method method = declaring.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return unwrap(method, target, args);
            } catch (NoSuchMethodException notHere) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    public static Object newInstance(final String className, final Class<?>[] parameterTypes,
                                     final Object... args) throws Exception {
        final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException failed) {
            throw asException(failed.getCause());
        }
    }

    private static Object unwrap(final Method method, final Object target, final Object[] args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException failed) {
            throw asException(failed.getCause());
        }
    }

    private static Exception asException(final Throwable cause) {
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return (Exception) cause;
    }
}
