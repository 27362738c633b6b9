package valvirel.core.logging;

/**
 * Severity of a CEF event; the label is the CEF header field.
 */
public enum CefSeverity {
    LOW("Low"), MEDIUM("Medium"), HIGH("High"), VERY_HIGH("Very-High"), UNKNOWN("Unknown");

    private final String label;

    private CefSeverity(String label) {

        this.label = label;
    }

    public String getLabel() {

        return label;
    }

    /**
     * @param severity
     *            a rule severity name, e.g. "VERY_HIGH"
     * @return the severity of that name, UNKNOWN for any other text
     */
    public static CefSeverity fromString(String severity) {

        for (CefSeverity value : values()) {
            if (value.name().equalsIgnoreCase(severity)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
