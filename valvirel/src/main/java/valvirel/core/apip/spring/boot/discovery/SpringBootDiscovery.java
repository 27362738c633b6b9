package valvirel.core.apip.spring.boot.discovery;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

import valvirel.core.apip.spring.boot.discovery.param.ArgumentResolverMirror;
import valvirel.core.apip.spring.boot.discovery.param.ParamNameDiscoverer;
import valvirel.core.apip.spring.boot.model.ApiBinding;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;
import valvirel.core.apip.spring.boot.model.FieldPredicate;
import valvirel.core.apip.spring.boot.model.Handler;
import valvirel.core.apip.spring.boot.model.HandlerParameter;
import valvirel.core.apip.spring.boot.model.MediaTypePredicate;
import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.apip.spring.boot.model.Route;
import valvirel.core.utils.MegamorphicMethod;

/**
 * Reads the routes of a Spring MVC application from its application context: the handler methods
 * of every RequestMappingInfoHandlerMapping bean, with their routing conditions and, for each
 * parameter, the source the argument resolver serving it reads it from. Spring is not visible to
 * the agent's loader, so its classes come from the context's loader and its methods are called by
 * reflection.
 */
public final class SpringBootDiscovery {

    private static final String HANDLER_MAPPING = "org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping";
    private static final String HANDLER_ADAPTER = "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter";
    private static final String INFO = "org/springframework/web/servlet/mvc/method/RequestMappingInfo.";
    private static final String CONDITION = "org/springframework/web/servlet/mvc/condition/";
    private static final String HANDLER_METHOD = "org/springframework/web/method/HandlerMethod.";

    private static final MegamorphicMethod<Map<?, ?>> GET_BEANS_OF_TYPE = new MegamorphicMethod<Map<?, ?>>(
            "org/springframework/beans/factory/ListableBeanFactory.getBeansOfType(Ljava/lang/Class;)Ljava/util/Map;");
    private static final MegamorphicMethod<Map<?, ?>> GET_HANDLER_METHODS = new MegamorphicMethod<Map<?, ?>>(
            "org/springframework/web/servlet/handler/AbstractHandlerMethodMapping.getHandlerMethods()Ljava/util/Map;");
    private static final MegamorphicMethod<List<?>> GET_ARGUMENT_RESOLVERS = new MegamorphicMethod<List<?>>(
            HANDLER_ADAPTER.replace('.', '/') + ".getArgumentResolvers()Ljava/util/List;");
    private static final MegamorphicMethod<Boolean> SUPPORTS_PARAMETER = new MegamorphicMethod<Boolean>(
            "org/springframework/web/method/support/HandlerMethodArgumentResolver.supportsParameter(Lorg/springframework/core/MethodParameter;)Z");

    private static final MegamorphicMethod<Set<String>> GET_PATTERN_VALUES = new MegamorphicMethod<Set<String>>(
            INFO + "getPatternValues()Ljava/util/Set;");
    private static final MegamorphicMethod<Object> GET_METHODS_CONDITION = new MegamorphicMethod<Object>(
            INFO + "getMethodsCondition()L" + CONDITION + "RequestMethodsRequestCondition;");
    private static final MegamorphicMethod<Object> GET_PARAMS_CONDITION = new MegamorphicMethod<Object>(
            INFO + "getParamsCondition()L" + CONDITION + "ParamsRequestCondition;");
    private static final MegamorphicMethod<Object> GET_HEADERS_CONDITION = new MegamorphicMethod<Object>(
            INFO + "getHeadersCondition()L" + CONDITION + "HeadersRequestCondition;");
    private static final MegamorphicMethod<Object> GET_CONSUMES_CONDITION = new MegamorphicMethod<Object>(
            INFO + "getConsumesCondition()L" + CONDITION + "ConsumesRequestCondition;");
    private static final MegamorphicMethod<Object> GET_PRODUCES_CONDITION = new MegamorphicMethod<Object>(
            INFO + "getProducesCondition()L" + CONDITION + "ProducesRequestCondition;");
    private static final MegamorphicMethod<Object> GET_CUSTOM_CONDITION = new MegamorphicMethod<Object>(
            INFO + "getCustomCondition()L" + CONDITION + "RequestCondition;");

    /**
     * The methods, parameter or header expressions, or media type expressions of any condition.
     * Protected in Spring: found among the declared methods.
     */
    private static final MegamorphicMethod<Collection<?>> GET_CONTENT = new MegamorphicMethod<Collection<?>>(
            CONDITION + "AbstractRequestCondition.getContent()Ljava/util/Collection;");
    private static final MegamorphicMethod<String> GET_NAME = new MegamorphicMethod<String>(
            CONDITION + "NameValueExpression.getName()Ljava/lang/String;");
    private static final MegamorphicMethod<Object> GET_VALUE = new MegamorphicMethod<Object>(
            CONDITION + "NameValueExpression.getValue()Ljava/lang/Object;");
    private static final MegamorphicMethod<Boolean> IS_NEGATED = new MegamorphicMethod<Boolean>(
            CONDITION + "NameValueExpression.isNegated()Z");
    private static final MegamorphicMethod<Object> GET_MEDIA_TYPE = new MegamorphicMethod<Object>(
            CONDITION + "MediaTypeExpression.getMediaType()Lorg/springframework/http/MediaType;");
    private static final MegamorphicMethod<Boolean> IS_MEDIA_TYPE_NEGATED = new MegamorphicMethod<Boolean>(
            CONDITION + "MediaTypeExpression.isNegated()Z");

    private static final MegamorphicMethod<Class<?>> GET_BEAN_TYPE = new MegamorphicMethod<Class<?>>(
            HANDLER_METHOD + "getBeanType()Ljava/lang/Class;");
    private static final MegamorphicMethod<Method> GET_METHOD = new MegamorphicMethod<Method>(
            HANDLER_METHOD + "getMethod()Ljava/lang/reflect/Method;");
    private static final MegamorphicMethod<Object[]> GET_METHOD_PARAMETERS = new MegamorphicMethod<Object[]>(
            HANDLER_METHOD + "getMethodParameters()[Lorg/springframework/core/MethodParameter;");
    private static final MegamorphicMethod<java.lang.reflect.Type> GET_GENERIC_PARAMETER_TYPE =
            new MegamorphicMethod<java.lang.reflect.Type>(
                    "org/springframework/core/MethodParameter.getGenericParameterType()Ljava/lang/reflect/Type;");

    private static final ParamNameDiscoverer NAME_DISCOVERER = new ParamNameDiscoverer();

    private SpringBootDiscovery() {
        throw new UnsupportedOperationException();
    }

    /**
     * @param applicationContext the application's ConfigurableApplicationContext
     * @throws ClassNotFoundException when the application has no Spring MVC
     */
    public static ApiConfiguration extractApiConfigurationFromApplicationContext(final Object applicationContext)
            throws ClassNotFoundException {
        final ClassLoader loader = applicationContext.getClass().getClassLoader();
        // The resolvers in the order Spring asks them: the first that supports a parameter serves it.
        final Iterator<?> adapters = getBeansOfType(applicationContext, HANDLER_ADAPTER, loader).iterator();
        final List<?> resolvers = adapters.hasNext()
                ? GET_ARGUMENT_RESOLVERS.invoke(adapters.next()) : Collections.emptyList();

        final List<ApiBinding> bindings = new ArrayList<ApiBinding>();
        for (Object mapping : getBeansOfType(applicationContext, HANDLER_MAPPING, loader)) {
            for (Map.Entry<?, ?> entry : GET_HANDLER_METHODS.invoke(mapping).entrySet()) {
                bindings.add(new ApiBinding(toRoute(entry.getKey()), toHandler(entry.getValue(), resolvers)));
            }
        }
        return new ApiConfiguration(bindings);
    }

    private static Collection<?> getBeansOfType(final Object applicationContext, final String className,
                                                final ClassLoader loader) throws ClassNotFoundException {
        return GET_BEANS_OF_TYPE.invoke(applicationContext, Class.forName(className, false, loader)).values();
    }

    private static Route toRoute(final Object info) {
        // No method condition means every method: null, written as "*".
        Set<String> methods = null;
        final Collection<?> requestMethods = GET_CONTENT.invoke(GET_METHODS_CONDITION.invoke(info));
        if (!requestMethods.isEmpty()) {
            methods = new LinkedHashSet<String>();
            for (Object method : requestMethods) {
                methods.add(((Enum<?>) method).name());
            }
        }
        return new Route(
                GET_PATTERN_VALUES.invoke(info),
                methods,
                toFieldPredicates(GET_HEADERS_CONDITION.invoke(info)),
                toFieldPredicates(GET_PARAMS_CONDITION.invoke(info)),
                toMediaTypePredicates(GET_CONSUMES_CONDITION.invoke(info)),
                toMediaTypePredicates(GET_PRODUCES_CONDITION.invoke(info)),
                GET_CUSTOM_CONDITION.invoke(info) != null);
    }

    /**
     * "name" and "!name" state the presence or absence of a field, "name=value" and "name!=value"
     * its value.
     */
    private static Collection<FieldPredicate> toFieldPredicates(final Object condition) {
        final List<FieldPredicate> predicates = new ArrayList<FieldPredicate>();
        for (Object expression : GET_CONTENT.invoke(condition)) {
            final String name = GET_NAME.invoke(expression);
            final Object value = GET_VALUE.invoke(expression);
            final boolean negated = IS_NEGATED.invokeBoolean(expression);
            if (value == null) {
                predicates.add(negated
                        ? new FieldPredicate.HaveNoneOf(Collections.singleton(name))
                        : new FieldPredicate.HaveOneOf(Collections.singleton(name)));
            } else {
                predicates.add(negated
                        ? new FieldPredicate.HaveDifferentValue(name, String.valueOf(value))
                        : new FieldPredicate.HaveMatchingValue(name, String.valueOf(value)));
            }
        }
        return predicates;
    }

    private static Collection<MediaTypePredicate> toMediaTypePredicates(final Object condition) {
        final List<MediaTypePredicate> predicates = new ArrayList<MediaTypePredicate>();
        for (Object expression : GET_CONTENT.invoke(condition)) {
            final String mediaType = String.valueOf(GET_MEDIA_TYPE.invoke(expression));
            predicates.add(IS_MEDIA_TYPE_NEGATED.invokeBoolean(expression)
                    ? new MediaTypePredicate.NotMatches(mediaType)
                    : new MediaTypePredicate.Matches(mediaType));
        }
        return predicates;
    }

    private static Handler toHandler(final Object handlerMethod, final List<?> resolvers) {
        final Class<?> beanType = GET_BEAN_TYPE.invoke(handlerMethod);
        final Method method = GET_METHOD.invoke(handlerMethod);
        final List<HandlerParameter> parameters = new ArrayList<HandlerParameter>();
        for (Object parameter : GET_METHOD_PARAMETERS.invoke(handlerMethod)) {
            parameters.add(new HandlerParameter(
                    NAME_DISCOVERER.getName(parameter),
                    describe(parameter, resolvers),
                    GET_GENERIC_PARAMETER_TYPE.invoke(parameter).getTypeName()));
        }
        return new Handler(beanType.getSimpleName(), beanType.getName(),
                method.getName() + Type.getMethodDescriptor(method), parameters);
    }

    private static ParameterSource describe(final Object parameter, final List<?> resolvers) {
        for (Object resolver : resolvers) {
            if (SUPPORTS_PARAMETER.invokeBoolean(resolver, parameter)) {
                return ArgumentResolverMirror.describeParameter(resolver, parameter);
            }
        }
        return ParameterSource.NOT_FOUND;
    }
}
