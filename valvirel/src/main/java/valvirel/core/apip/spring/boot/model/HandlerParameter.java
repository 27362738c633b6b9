/*
 * Describes one handler argument: its name, a type name, and a ParameterSource saying where the
 * value comes from.
 */
package valvirel.core.apip.spring.boot.model;

import valvirel.core.config.BuiltInSelfTest;

public final class HandlerParameter
{
    private final String name;
    private final String modelTypeName;
    private final ParameterSource source;

    /**
     * The source argument sits between name and type name. ModelWriter writes the type name as
     * type and takes location and name from the source, never from this name field.
     */
    public HandlerParameter(String name, ParameterSource source, String modelTypeName)
    {
        this.name = name;
        this.modelTypeName = modelTypeName;
        this.source = source;
    }

    public String getName()
    {
        return this.name;
    }

    public String getModelTypeName()
    {
        return this.modelTypeName;
    }

    public ParameterSource getSource()
    {
        return this.source;
    }

    @Override
    public String toString()
    {
        BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
        return "HandlerParameter [name=" + this.name + ", modelTypeName=" + this.modelTypeName + ", source=" + this.source + "]";
    }
}
