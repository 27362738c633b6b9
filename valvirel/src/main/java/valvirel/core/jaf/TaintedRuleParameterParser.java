package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a tainted rule parameter: a value followed by options, such as
 * "/shop/*;source=http,database;safeinjectionenabled=false".
 */
@Inaccessible
public class TaintedRuleParameterParser {

    private final String[] options;

    public TaintedRuleParameterParser(String parameter) {
        String[] parts = parameter.split(";", -1);
        this.options = Arrays.copyOfRange(parts, 1, parts.length);
    }

    /**
     * The comma-separated values of the option, empty when the option is absent.
     *
     * @throws MalformedDataException for an option that is not key=value, or an empty value
     */
    public List<String> getList(ParameterType type) throws MalformedDataException {
        List<String> values = new ArrayList<String>();
        for (String option : options) {
            int equals = option.indexOf('=');
            if (equals <= 0) {
                throw new MalformedDataException("option '" + option + "' is not key=value");
            }
            if (option.substring(0, equals).trim().equals(type.key)) {
                for (String value : option.substring(equals + 1).split(",", -1)) {
                    if (value.trim().isEmpty()) {
                        throw new MalformedDataException("option '" + option + "' has an empty value");
                    }
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    public static class MalformedDataException extends Exception {

        MalformedDataException(String message) {
            super(message);
        }
    }
}
