package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

/**
 * For the resolvers of single named values (request parameter, header, path variable, cookie):
 * the name, required flag and default value come from the resolver's own NamedValueInfo.
 */
final class NamedValueMethodArgumentResolverMirror extends ArgumentResolverMirror {

    private final String source;
    private final ParamNameDiscoverer nameDiscoverer;

    NamedValueMethodArgumentResolverMirror(final String source, final ParamNameDiscoverer nameDiscoverer) {
        this.source = source;
        this.nameDiscoverer = nameDiscoverer;
    }

    @Override
    public ParameterSource describe(final Object resolver, final Object methodParameter) {
        final NameValueInfoBridge.NameValueInfo info =
                NameValueInfoBridge.getNameValueInfo(nameDiscoverer, resolver, methodParameter);
        return new ParameterSource(source, info.getName(), info.isRequired(), info.getDefaultValue());
    }
}
