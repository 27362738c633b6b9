package valvirel.core.logging;

/**
 * Type of a CEF event; the name is the CEF header field.
 */
public enum CefEventType {
    LOAD_RULE("Load Rule"), UNLOAD_RULE("Unload Rule"), LINK_RULE("Link Rule"), UNLINK_RULE("Unlink Rule"),
    EXECUTE_RULE("Execute Rule"), SYNTAX_ERROR("Syntax Error"), RELOAD_RULES("Reload Rules");

    private final String name;

    private CefEventType(String name) {

        this.name = name;
    }

    public String getName() {

        return name;
    }
}
