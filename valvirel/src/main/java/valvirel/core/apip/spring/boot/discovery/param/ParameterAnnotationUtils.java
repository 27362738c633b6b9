package valvirel.core.apip.spring.boot.discovery.param;

import java.lang.annotation.Annotation;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Finds the annotations of a Spring MethodParameter by class name, since the annotation types are
 * the application's.
 */
final class ParameterAnnotationUtils {

    /**
     * Spring's ValueConstants.DEFAULT_NONE: the value of an annotation attribute left unset.
     */
    static final String DEFAULT_NONE = "\n\t\t\n\t\t\n\uE000\uE001\uE002\n\t\t\t\t\n";

    /**
     * The annotations as the handler's parameter gives them, synthesized so that aliased attributes
     * (value and name) both hold the value given.
     */
    private static final MegamorphicMethod<Annotation[]> GET_PARAMETER_ANNOTATIONS = new MegamorphicMethod<Annotation[]>(
            "org/springframework/core/MethodParameter.getParameterAnnotations()[Ljava/lang/annotation/Annotation;");

    private ParameterAnnotationUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * The annotation of the given class on the parameter, or null.
     */
    static Object getMethodParameterAnnotation(final String annotationClassName, final Object methodParameter) {
        for (Annotation annotation : GET_PARAMETER_ANNOTATIONS.invoke(methodParameter)) {
            if (annotation.annotationType().getName().equals(annotationClassName)) {
                return annotation;
            }
        }
        return null;
    }
}
