/*
 * Defines a one-method test on a URL string, plus three shared instances: one accepts everything,
 * one rejects everything, and one accepts any non-null URL.
 */
package valvirel.core.apip.armr.handler.filter;

/**
 * Does trivial String filtering.
 */
public interface ApiContextFilter {
    ApiContextFilter ACCEPT_ALL = new ApiContextFilter() {
        public boolean accepts(String url) {return true;}
    };
    ApiContextFilter ACCEPT_NONE = new ApiContextFilter() {
        public boolean accepts(String url) {return false;}
    };
    ApiContextFilter ANY_HTTP_CONTEXT = new ApiContextFilter() {
        public boolean accepts(String url) {return url != null;}
    };

    boolean accepts(String url);
}
