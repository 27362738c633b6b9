/*
 * Describes where a handler parameter's value comes from: a source kind, details, a required flag
 * and a default value. ModelWriter writes only the kind and details, as location and name. The two
 * shared constants carry just a kind label, with null details and default and required false.
 */
package valvirel.core.apip.spring.boot.model;

import valvirel.core.config.BuiltInSelfTest;

public class ParameterSource
{
    public static final ParameterSource UNKNOWN = new ParameterSource("UNKNOWN", null, false, null);
    public static final ParameterSource NOT_FOUND = new ParameterSource("NOT_FOUND", null, false, null);

    private final String source;
    private final String details;
    private final boolean required;
    private final String defaultValue;

    public ParameterSource(String source, String details, boolean required,
            String defaultValue)
    {
        super();
        this.source = source;
        this.details = details;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    public String getSource()
    {
        return this.source;
    }

    public String getDetails()
    {
        return this.details;
    }

    public boolean isRequired()
    {
        return this.required;
    }

    public String getDefaultValue()
    {
        return this.defaultValue;
    }

    @Override
    public String toString()
    {
        BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
        // Null source, details or default are dropped from the text instead of printed. For
        // example, UNKNOWN renders as ParameterSource [source=UNKNOWN, required=false, ], keeping
        // the trailing comma after required.
        return "ParameterSource ["
                + (this.source != null ? "source=" + this.source + ", " : "")
                + (this.details != null ? "details=" + this.details + ", " : "")
                + "required=" + this.required + ", "
                + (this.defaultValue != null ? "defaultValue=" + this.defaultValue : "")
                + "]";
    }
}
