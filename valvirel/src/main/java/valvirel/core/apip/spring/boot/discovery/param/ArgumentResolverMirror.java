package valvirel.core.apip.spring.boot.discovery.param;

import java.util.HashMap;
import java.util.Map;

import valvirel.core.apip.spring.boot.model.ParameterSource;

/**
 * Tells where a handler parameter is read from, in the terms of the Spring argument resolver
 * (HandlerMethodArgumentResolver) that serves it. One mirror stands for each known resolver class,
 * matched by exact class name; mirrors keep no state of their own.
 */
public abstract class ArgumentResolverMirror {

    private static final String WEB = "org.springframework.web.method.annotation.";
    private static final String MVC = "org.springframework.web.servlet.mvc.method.annotation.";

    private static final Map<String, ArgumentResolverMirror> MIRRORS = new HashMap<String, ArgumentResolverMirror>();

    static {
        final ParamNameDiscoverer nameDiscoverer = new ParamNameDiscoverer();
        MIRRORS.put(WEB + "RequestParamMethodArgumentResolver",
                new NamedValueMethodArgumentResolverMirror("requestParam", nameDiscoverer));
        MIRRORS.put(WEB + "RequestHeaderMethodArgumentResolver",
                new NamedValueMethodArgumentResolverMirror("requestHeader", nameDiscoverer));
        MIRRORS.put(MVC + "PathVariableMethodArgumentResolver",
                new NamedValueMethodArgumentResolverMirror("pathVariable", nameDiscoverer));
        MIRRORS.put(MVC + "ServletCookieValueMethodArgumentResolver",
                new NamedValueMethodArgumentResolverMirror("cookieValue", nameDiscoverer));
        MIRRORS.put(MVC + "MatrixVariableMethodArgumentResolver",
                new MatrixVariableMethodArgumentResolverMirror(nameDiscoverer));
        MIRRORS.put(MVC + "RequestPartMethodArgumentResolver",
                new RequestPartMethodArgumentResolverMirror(nameDiscoverer));
    }

    /**
     * @param resolver        the resolver, of the class this mirror stands for
     * @param methodParameter the MethodParameter the resolver supports
     */
    public abstract ParameterSource describe(Object resolver, Object methodParameter);

    /**
     * The source of the parameter as the resolver reads it, or UNKNOWN for a resolver no mirror
     * stands for (a subclass of a known resolver included).
     */
    public static ParameterSource describeParameter(final Object resolver, final Object methodParameter) {
        final ArgumentResolverMirror mirror = MIRRORS.get(resolver.getClass().getName());
        return mirror == null ? ParameterSource.UNKNOWN : mirror.describe(resolver, methodParameter);
    }
}
