package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.utils.MegamorphicMethod;

/**
 * Reads the @MatrixVariable annotation of a parameter.
 */
final class MatrixParamUtils {

    private static final String MATRIX_VARIABLE = "org.springframework.web.bind.annotation.MatrixVariable";

    private static final MegamorphicMethod<String> MATRIX_VARIABLE_PATH_VAR = new MegamorphicMethod<String>(
            MATRIX_VARIABLE.replace('.', '/') + ".pathVar()Ljava/lang/String;");

    private MatrixParamUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * The path variable whose segment holds the matrix variable, or null when the annotation names
     * none (or is absent).
     */
    static String getMatrixPathVar(final Object methodParameter) {
        final Object annotation = ParameterAnnotationUtils.getMethodParameterAnnotation(MATRIX_VARIABLE, methodParameter);
        final String pathVar = annotation == null ? null : MATRIX_VARIABLE_PATH_VAR.invoke(annotation);
        return ParameterAnnotationUtils.DEFAULT_NONE.equals(pathVar) ? null : pathVar;
    }
}
