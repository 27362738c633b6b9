package valvirel.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ReflectionUtils {

    public static final Object[] EMPTY_ARGS = new Object[0];

    public static final Class<?>[] NO_ARGUMENT_TYPES = new Class<?>[0];

    private ReflectionUtils() {}

    /**
     * Maps the value of each static final String field of type that carries the annotation to that
     * annotation. For <code>@FlagInfo(...) static final String X = "com.obnonex.X"</code> the key
     * is "com.obnonex.X".
     */
    public static <A extends Annotation> Map<String, A> getAnnotatedConstantFields(Class<A> annotationType,
                                                                                  Class<?> type) {
        final Map<String, A> fields = new HashMap<String, A>();
        for (Field field : type.getDeclaredFields()) {
            final A annotation = field.getAnnotation(annotationType);
            final int modifiers = field.getModifiers();
            if (annotation != null && field.getType() == String.class
                    && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                try {
                    field.setAccessible(true);
                    fields.put((String) field.get(null), annotation);
                } catch (IllegalAccessException e) {
                    ThrowableUtils.rethrowAsUncheckedException(e);
                }
            }
        }
        return fields;
    }

    /**
     * The field named name that type or its nearest superclass declares, or null when none does.
     */
    public static Field getDeclaringField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Like getDeclaringField, but a missing field throws NoSuchFieldError.
     */
    public static Field getDeclaringFieldOrFail(Class<?> type, String name) {
        final Field field = getDeclaringField(type, name);
        if (field == null) {
            throw new NoSuchFieldError(type.getName() + "." + name);
        }
        return field;
    }

    /**
     * The classes of the methods on the current thread's stack, innermost first, starting with
     * the caller of this method.
     */
    public static Class<?>[] getCallerClasses() {
        final Class<?>[] context = new CallerContext().getClassContext();
        // Drop CallerContext and this class.
        final Class<?>[] callers = new Class<?>[context.length - 2];
        System.arraycopy(context, 2, callers, 0, callers.length);
        return callers;
    }

    @SuppressWarnings("deprecation")
    private static final class CallerContext extends SecurityManager {
        @Override
        protected Class<?>[] getClassContext() {
            return super.getClassContext();
        }
    }

    /**
     * Resolves "owner/Name.method(descriptor)" against loader (null for the bootstrap loader): the
     * public method of that signature, else the one owner itself declares. The method is made
     * accessible when the JRE allows it.
     */
    static Method getMethod(ClassLoader loader, String methodDescriptor) throws ReflectiveOperationException {
        final int paren = methodDescriptor.indexOf('(');
        final int dot = methodDescriptor.lastIndexOf('.', paren);
        final Class<?> owner = Class.forName(methodDescriptor.substring(0, dot).replace('/', '.'), false, loader);
        final String name = methodDescriptor.substring(dot + 1, paren);
        final Class<?>[] parameterTypes = getParameterTypes(loader, methodDescriptor, paren + 1);
        Method method;
        try {
            method = owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            method = owner.getDeclaredMethod(name, parameterTypes);
        }
        try {
            method.setAccessible(true);
        } catch (RuntimeException e) {
            // Not opened to the agent: the method stays as accessible as Java makes it.
        }
        return method;
    }

    private static Class<?>[] getParameterTypes(ClassLoader loader, String descriptor, int start)
            throws ClassNotFoundException {
        final ArrayList<Class<?>> types = new ArrayList<Class<?>>();
        int i = start;
        while (descriptor.charAt(i) != ')') {
            int end = i;
            while (descriptor.charAt(end) == '[') {
                end++;
            }
            end = descriptor.charAt(end) == 'L' ? descriptor.indexOf(';', end) + 1 : end + 1;
            types.add(getType(loader, descriptor.substring(i, end)));
            i = end;
        }
        return types.toArray(NO_ARGUMENT_TYPES);
    }

    private static Class<?> getType(ClassLoader loader, String type) throws ClassNotFoundException {
        switch (type.charAt(0)) {
            case 'Z': return boolean.class;
            case 'B': return byte.class;
            case 'C': return char.class;
            case 'S': return short.class;
            case 'I': return int.class;
            case 'J': return long.class;
            case 'F': return float.class;
            case 'D': return double.class;
            case 'L': return Class.forName(type.substring(1, type.length() - 1).replace('/', '.'), false, loader);
            default:  return Class.forName(type.replace('/', '.'), false, loader);
        }
    }
}
