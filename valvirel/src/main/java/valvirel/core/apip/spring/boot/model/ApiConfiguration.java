/*
 * Holds the list of route-to-handler bindings next to fixed framework and API type labels.
 * ModelWriter copies both labels into every record it writes.
 */
package valvirel.core.apip.spring.boot.model;

import java.util.List;

import valvirel.core.config.BuiltInSelfTest;

public final class ApiConfiguration
{
    /**
     * Both labels are constant initializers, so every instance reports the same values; only
     * bindings varies per instance, and its getter returns the stored list itself.
     */
    public final String framework = "Spring";
    public final String apiType = "REST/API";
    public final List<ApiBinding> bindings;

    public ApiConfiguration(List<ApiBinding> bindings)
    {
        this.bindings = bindings;
    }

    public List<ApiBinding> getBindings()
    {
        return this.bindings;
    }

    public String getFramework()
    {
        return this.framework;
    }

    public String getApiType()
    {
        return this.apiType;
    }

    @Override
    public String toString()
    {
        BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
        return "ApiConfiguration [framework=" + this.framework + ", apiType=" + this.apiType + ", bindings=" + this.bindings + "]";
    }

}
