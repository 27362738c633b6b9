package valvirel.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvirel.core.config.BuiltInSelfTest;

/**
 * A call, by reflection, of the method named "owner/Name.method(descriptor)" on receivers of any
 * class, for APIs the agent's loader cannot link against: JDBC 4.x methods, servlet and JSP types.
 * The method is looked up once per receiver class and cached. Without a loader the owner and the
 * parameter types are resolved from the receiver class's own loader, so each web application's
 * copy of an API is found.
 * <p>
 * What the called method throws is thrown on unchanged, checked or not, as the call the agent
 * stands in for would have thrown it. A method that cannot be resolved throws NoSuchMethodError,
 * and is reported to the self-test category, if one is given.
 *
 * @param <T> the type invoke returns
 */
public final class MegamorphicMethod<T> {

    private final BuiltInSelfTest selfTest;

    private final ClassLoader loader;

    private final String methodDescriptor;

    /**
     * Holds null for a receiver class the method could not be resolved for.
     */
    private final ClassValue<Method> methods = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> receiverClass) {
            try {
                return ReflectionUtils.getMethod(loader != null ? loader : receiverClass.getClassLoader(),
                                                 methodDescriptor);
            } catch (ReflectiveOperationException e) {
                reportFailure(e);
            } catch (LinkageError e) {
                reportFailure(e);
            }
            return null;
        }
    };

    public MegamorphicMethod(BuiltInSelfTest selfTest, ClassLoader loader, String methodDescriptor) {
        this.selfTest = selfTest;
        this.loader = loader;
        this.methodDescriptor = methodDescriptor;
    }

    public MegamorphicMethod(ClassLoader loader, String methodDescriptor) {
        this(null, loader, methodDescriptor);
    }

    public MegamorphicMethod(String methodDescriptor) {
        this(null, null, methodDescriptor);
    }

    private void reportFailure(Throwable t) {
        if (selfTest != null) {
            selfTest.failIfEnabled(t);
        }
    }

    private Object call(Object receiver, Object[] args) {
        final Method method = methods.get(receiver.getClass());
        if (method == null) {
            throw new NoSuchMethodError(methodDescriptor);
        }
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            ThrowableUtils.rethrowAsUncheckedException(e.getCause());
        } catch (IllegalAccessException e) {
            reportFailure(e);
            ThrowableUtils.rethrowAsUncheckedException(e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        return (T) call(receiver, args);
    }

    public String invokeString(Object receiver, Object... args) {
        return (String) call(receiver, args);
    }

    public boolean invokeBoolean(Object receiver, Object... args) {
        return ((Boolean) call(receiver, args)).booleanValue();
    }

    public int invokeInt(Object receiver, Object... args) {
        return ((Integer) call(receiver, args)).intValue();
    }

    public long invokeLong(Object receiver, Object... args) {
        return ((Long) call(receiver, args)).longValue();
    }
}
