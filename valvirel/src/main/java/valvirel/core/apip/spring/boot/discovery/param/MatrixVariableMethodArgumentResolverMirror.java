/*
 * Describes a matrix-variable method parameter as a ParameterSource, taking the name, required
 * flag and default value from the resolver's name-value info.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class MatrixVariableMethodArgumentResolverMirror extends ArgumentResolverMirror {

    private final ParamNameDiscoverer nameDiscoverer;

    MatrixVariableMethodArgumentResolverMirror(final ParamNameDiscoverer nameDiscoverer) {
        this.nameDiscoverer = nameDiscoverer;
    }

    @Override
    public ParameterSource describe(final Object resolver, final Object methodParameter) {
        NameValueInfoBridge.NameValueInfo nameValueInfo = NameValueInfoBridge.getNameValueInfo(nameDiscoverer, resolver, methodParameter);
        final String matrixPathVar = MatrixParamUtils.getMatrixPathVar(methodParameter);
        String sourceName;
        // With a path variable the name is composite: name "color" and path variable "cars" give
        // "name=color;pathVar=cars". A null or empty path variable keeps the plain name.
        if (matrixPathVar != null && matrixPathVar.length() > 0) {
            sourceName = "name=" + nameValueInfo.getName() + ";pathVar=" + matrixPathVar;
        } else {
            sourceName = nameValueInfo.getName();
        }
        return new ParameterSource("matrixVariable", sourceName, nameValueInfo.isRequired(), nameValueInfo.getDefaultValue());
    }
}
