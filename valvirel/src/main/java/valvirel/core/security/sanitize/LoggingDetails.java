package valvirel.core.security.sanitize;

import drlvm.unsafe.Inaccessible;

/**
 * Names the attribute a sanitized value comes from, for the events and messages about it: the
 * request attribute given at creation and, while an object is inspected, the class and the map
 * key or field the value was found in.
 */
@Inaccessible
public class LoggingDetails {

    private final String attribute;
    private String formattedAttribute;

    public LoggingDetails() {

        this(null);
    }

    public LoggingDetails(String attribute) {

        this.attribute = attribute;
        this.formattedAttribute = attribute;
    }

    public static String requestParameter(String name) {

        return "request parameter " + name;
    }

    public static String requestParameterMap(String key) {

        return "request parameter map key " + key;
    }

    public static String requestParameterValues(String name) {

        return "request parameter values " + name;
    }

    public static String mapKey(String key) {

        return "map key " + key;
    }

    public static String objectField(String name) {

        return "field " + name;
    }

    public static String multipartFormDataParameter(String name) {

        return "multipart/form-data parameter " + name;
    }

    public static String multipartFormDataFile(String name) {

        return "multipart/form-data file " + name;
    }

    /**
     * @param owner
     *            the object holding the value being inspected
     * @param name
     *            where the value is in it, e.g. {@link #mapKey(String)}
     */
    public void update(Object owner, String name) {

        formattedAttribute = (attribute == null ? "" : attribute + ", ") + owner.getClass().getName() + " " + name;
    }

    public String getFormattedAttribute() {

        return formattedAttribute;
    }
}
