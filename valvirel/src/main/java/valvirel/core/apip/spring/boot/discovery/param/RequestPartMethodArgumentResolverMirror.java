/*
 * Describes a multipart request-part parameter by calling the RequestPart annotation's name() and
 * required() through MegamorphicMethod handles, which are identified by JVM method descriptors.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;

final class RequestPartMethodArgumentResolverMirror extends ArgumentResolverMirror {

    final MegamorphicMethod<String> REQUEST_PART_NAME =
            new MegamorphicMethod<String>("org/springframework/web/bind/annotation/RequestPart.name()Ljava/lang/String;");
    final MegamorphicMethod<String> REQUEST_PART_REQUIRED =
            new MegamorphicMethod<String>("org/springframework/web/bind/annotation/RequestPart.required()Z");

    private final ParamNameDiscoverer paramNameDiscoverer;

    RequestPartMethodArgumentResolverMirror(final ParamNameDiscoverer paramNameDiscoverer) {
        this.paramNameDiscoverer = paramNameDiscoverer;
    }

    @Override
    public ParameterSource describe(final Object resolver, final Object methodParameter) {
        final Object annotation = ParameterAnnotationUtils.getMethodParameterAnnotation(
                "org.springframework.web.bind.annotation.RequestPart",
                methodParameter);
        // With no annotation present, name stays null here and is filled in below.
        String name = annotation == null ? null : REQUEST_PART_NAME.invoke(annotation);

        // With no annotation or an empty name, the name comes from the parameter-name discoverer
        // instead.
        if (name == null || name.length() <= 0) {
            name = paramNameDiscoverer.getName(methodParameter);
        }

        // A parameter without the annotation counts as optional, and a request part never carries
        // a default value.
        boolean required = annotation == null ? false : REQUEST_PART_REQUIRED.invokeBoolean(annotation);
        return new ParameterSource("requestPart", name, required, null);
    }
}
