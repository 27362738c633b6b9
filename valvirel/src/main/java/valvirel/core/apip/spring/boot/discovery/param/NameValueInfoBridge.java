package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.reflect.Field;

import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * Reads the NamedValueInfo that an AbstractNamedValueMethodArgumentResolver makes for a parameter,
 * completed as the resolver completes it: an empty name is the parameter's own name, and Spring's
 * "no default" marker is no default.
 */
final class NameValueInfoBridge {

    private static final String RESOLVER = "org/springframework/web/method/annotation/AbstractNamedValueMethodArgumentResolver";

    /**
     * Protected in Spring: found among the declared methods and called on the resolver's class.
     */
    private static final MegamorphicMethod<Object> CREATE_NAMED_VALUE_INFO = new MegamorphicMethod<Object>(
            RESOLVER + ".createNamedValueInfo(Lorg/springframework/core/MethodParameter;)L" + RESOLVER + "$NamedValueInfo;");

    private NameValueInfoBridge() {
        throw new UnsupportedOperationException();
    }

    static NameValueInfo getNameValueInfo(final ParamNameDiscoverer nameDiscoverer, final Object resolver,
                                          final Object methodParameter) {
        final Object info = CREATE_NAMED_VALUE_INFO.invoke(resolver, methodParameter);
        String name = (String) getField(info, "name");
        if (name == null || name.length() == 0) {
            name = nameDiscoverer.getName(methodParameter);
        }
        final String defaultValue = (String) getField(info, "defaultValue");
        return new NameValueInfo(name, (Boolean) getField(info, "required"),
                ParameterAnnotationUtils.DEFAULT_NONE.equals(defaultValue) ? null : defaultValue);
    }

    private static Object getField(final Object object, final String name) {
        final Field field = ReflectionUtils.getDeclaringFieldOrFail(object.getClass(), name);
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            ThrowableUtils.rethrowAsUncheckedException(e);
            return null;
        }
    }

    static final class NameValueInfo {
        private final String name;
        private final boolean required;
        private final String defaultValue;

        NameValueInfo(final String name, final boolean required, final String defaultValue) {
            this.name = name;
            this.required = required;
            this.defaultValue = defaultValue;
        }

        String getName() {
            return name;
        }

        boolean isRequired() {
            return required;
        }

        String getDefaultValue() {
            return defaultValue;
        }
    }
}
