package valvirel.core.access;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.MegamorphicMethod;

/**
 * javax.servlet.Filter, reached by reflection through the filter's own loader.
 */
public final class FilterAccess extends Access {

    @KeepClassMember private static FilterAccess access;

    public static void install(FilterAccess access) {
        checkInstall(FilterAccess.access, access);
        FilterAccess.access = access;
    }

    public static FilterAccess get() { return access; }

    final MegamorphicMethod<Void> doFilter =
            new MegamorphicMethod<Void>(BuiltInSelfTest.SERVLET, null,
                    "javax/servlet/Filter.doFilter(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V");

    /**
     * The filter's ServletException and IOException are thrown on unchanged.
     */
    public void doFilter(Object filter, Object request, Object response, Object chain) throws Exception {
        doFilter.invoke(filter, request, response, chain);
    }
}
