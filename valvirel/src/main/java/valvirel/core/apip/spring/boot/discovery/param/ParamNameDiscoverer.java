package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.reflect.Parameter;

import valvirel.core.utils.MegamorphicMethod;

/**
 * The name of a handler parameter as the class file keeps it (compiled with -parameters), read
 * from the java.lang.reflect.Parameter behind a Spring MethodParameter.
 */
public final class ParamNameDiscoverer {

    private static final MegamorphicMethod<Parameter> GET_PARAMETER = new MegamorphicMethod<Parameter>(
            "org/springframework/core/MethodParameter.getParameter()Ljava/lang/reflect/Parameter;");

    /**
     * @return the name, or null when the class file has none
     */
    public String getName(final Object methodParameter) {
        final Parameter parameter = GET_PARAMETER.invoke(methodParameter);
        return parameter.isNamePresent() ? parameter.getName() : null;
    }
}
