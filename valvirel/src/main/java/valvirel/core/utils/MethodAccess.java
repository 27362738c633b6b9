package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A JRE method reached by reflection, for one that is not public or not on every JRE. It is named
 * "owner/Name.method(descriptor)", e.g. "java/io/File.canExecute()Z", and resolved once against the
 * bootstrap loader.
 *
 * @param <T> the type invoke returns; the boxed type for a primitive result
 */
public final class MethodAccess<T> {

    /**
     * Null when the method is missing or the JRE does not let the agent call it.
     */
    private final Method method;

    @SuppressWarnings("deprecation")
    public MethodAccess(String methodDescriptor) {
        Method found;
        try {
            found = ReflectionUtils.getMethod(null, methodDescriptor);
            if (!found.isAccessible()) {
                found = null;
            }
        } catch (ReflectiveOperationException e) {
            found = null;
        } catch (LinkageError e) {
            found = null;
        }
        this.method = found;
    }

    public boolean isSupported() {
        return method != null;
    }

    /**
     * Calls the method on receiver (null for a static one). What the method throws is thrown on
     * unchanged; an unsupported method throws UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        if (method == null) {
            throw new UnsupportedOperationException();
        }
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (IllegalAccessException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        return null;
    }
}
