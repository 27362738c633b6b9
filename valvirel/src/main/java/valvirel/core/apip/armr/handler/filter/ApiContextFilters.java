/*
 * Builds ApiContextFilter instances from rule configuration. A rule yields its API filter, and a
 * missing filter accepts everything. An all-targets flag accepts any non-null URL. Otherwise each
 * URL pattern becomes a wildcard filter, and the results are joined with logical OR.
 */
package valvirel.core.apip.armr.handler.filter;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.apiprotect.ArmrApiFilterRule;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;

/**
 * Produces {@link ApiContextFilter API context filters}.
 */
public final class ApiContextFilters {
    private ApiContextFilters() { throw new UnsupportedOperationException(); }
    public static ApiContextFilter anyOf(final List<ApiContextFilter> otherFilters) {
        // An empty list yields a filter that rejects every URL, and a single entry is returned as
        // it is, without a wrapper.
        switch (otherFilters.size()) {
            case 0:
                return ApiContextFilter.ACCEPT_NONE;
            case 1:
                return otherFilters.iterator().next();
            default:
                return new ApiContextFilter() {
                    @Override
                    public boolean accepts(final String url) {
                        // Filters are checked in list order, and the loop stops at the first one
                        // that accepts.
                        for (final ApiContextFilter filter : otherFilters) {
                            if (filter.accepts(url)) {
                                return true;
                            }
                        }
                        return false;
                    }
                };
        }
    }

    public static ApiContextFilter forFilter(final ArmrApiFilter filter) {
        if (filter == null) {
            return ApiContextFilter.ACCEPT_ALL;
        } else if (filter.onAllTargets() == ArmrBoolean.TRUE) {
            return ApiContextFilter.ANY_HTTP_CONTEXT;
        } else {
            String[] patterns = ArmrRuleReader.toStringArray(filter.getUrlPatterns());
            List<ApiContextFilter> forPatterns = new ArrayList<ApiContextFilter>(patterns.length);
            for (String pattern: patterns) {
                forPatterns.add(UrlWildcardFilter.forUrlPattern(pattern));
            }
            return ApiContextFilters.anyOf(forPatterns);
        }
    }

    /**
     * rule must be non-null; a rule whose API filter is null accepts every URL.
     */
    public static ApiContextFilter forRule(final ArmrApiFilterRule rule) {
        return ApiContextFilters.forFilter(rule.getApiFilter());
    }
}
