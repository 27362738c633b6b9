package valvirel.core.config;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * Class used to buffer the option table (for console logging)
 */
public class OptionsTableBuffer {
    /**
     * The type is right-aligned in 9 columns, while name and value are left-justified in 41 and 17
     * columns. Longer text is not cut and pushes later columns right.
     */
    private static final String OPTION_TABLE_FORMAT_STRING = "%9s %-41s = %-17s {%s} %n";

    private final String tableName;
    final private ArrayList<String> lines = new ArrayList<String>();

    public OptionsTableBuffer(String tableName) {

        this.tableName = tableName;
    }

    /**
     * Add a new line to the table
     */
    public void addOptionTableInfo(FlagValueType type, String optionName, String value, String feature) {

        Formatter formatter = new Formatter();
        formatter.format(OPTION_TABLE_FORMAT_STRING, type.toString(), optionName, value, feature);
        lines.add(formatter.toString());
    }

    /**
     * Logs all table fields to the console
     */
    public void logInfo() {

        ConsoleLogger.info("[Obnonex " + tableName + "]");
        for (String line : lines) {
            ConsoleLogger.info(line);
        }
    }
}
