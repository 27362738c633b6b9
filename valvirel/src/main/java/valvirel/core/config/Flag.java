package valvirel.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvirel.core.Messages;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.StringUtils;

/**
 * Reflector Flags definitions
 */
public class Flag {

    /**
     * This value means "no default" in FlagInfo.value. getDefaultObnonexFlagValue turns it into
     * null, so a real default of the text "null" cannot be declared.
     */
    static final String NULL_VALUE = "null";

    // used to validate user specified options
    private static final String OBNONEX_PREFIX = "com.obnonex.";

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    // all user options with annotation
    private static final Map<String, FlagInfo> USER_OPTIONS_VALID_FLAGS = Collections.unmodifiableMap(ReflectionUtils
            .getAnnotatedConstantFields(FlagInfo.class, UserOptions.class));
    // all debug, security and user options with annotation
    private static final Map<String, FlagInfo> ALL_VALID_FLAGS = Collections.unmodifiableMap(new HashMap<String, FlagInfo>() {
        {
            // USER_OPTIONS_VALID_FLAGS is declared above this map, so it is already filled here.
            // DebugOptions entries go in second, so on a duplicate name the DebugOptions
            // annotation wins.
            putAll(USER_OPTIONS_VALID_FLAGS);
            putAll(ReflectionUtils.getAnnotatedConstantFields(FlagInfo.class, DebugOptions.class));
        }
    });

    private static Map<String, Deprecated> getDeprecatedOptions(Class type) {

        return ReflectionUtils.getAnnotatedConstantFields(Deprecated.class, type);
    }

    /**
     * @param flagName
     *            String
     * @return the value of the specified flag, or null if such flag isn't present
     */
    public static String getValue(String flagName) {

        return getValue(flagName, null);
    }

    /**
     * @see #getValue(String, String)
     */
    public static String getValueLowerCase(String flagName) {

        String flagValue = getValue(flagName);
        if (null != flagValue) {
            flagValue = flagValue.toLowerCase();
        }

        return flagValue;
    }

    /**
     * Looks up the value of the given option. Obnonex flags fall back to their declared default value.
     * 
     * @param optionName
     *            the name of requested option
     * @param defaultValue
     *            value to return if Flag isn't present in java command line
     * @return the flag value, or <code>defaultValue</code> if such flag isn't present
     */
    static String getValue(String optionName, final String defaultValue) {

        // Obnonex-prefixed names take their default from the FlagInfo annotation, so a
        // caller-supplied default is rejected instead of being ignored.
        if (isValidObnonexPrefix(optionName)) {
            if (defaultValue != null) {
                throw new IllegalStateException("no default values allowed for Obnonex flags");
            }
            return getObnonexFlagValue(optionName);
        }
        // plain old properties
        String result = System.getProperty(optionName);
        if (result == null) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Checks if the given boolean flag represents a "true" value.
     * 
     * @param optionName
     *            the name of requested option
     * @return True if the option's value (or its default) represents a "true" value
     */
    public static boolean getBoolean(String optionName) {

        boolean result = false;
        // An unset flag with no declared default reads false. A null name throws from startsWith,
        // and an empty name throws from System.getProperty; both are caught below.
        try {
            String value = getValue(optionName);
            result = Boolean.parseBoolean(value);
        } catch (NullPointerException npe) {
            // optname is null
        } catch (IllegalArgumentException iae) {
            // optname is empty
        }

        return result;
    }

    /**
     * @param optionName
     *            the name of requested integer flag
     * @return the integer flag value (base 10 or 0x hex)
     */
    public static Integer getInteger(String optionName) {

        try {
            // An explicit property wins and is parsed by Integer.decode, e.g. "0x10" gives 16 and
            // "010" gives 8. A malformed explicit value returns null without falling back to the
            // declared default.
            String value = System.getProperty(optionName);
            if (value != null) {
                return Integer.decode(value);
            }
        } catch (NullPointerException npe) {
            // optname is null
            return null;
        } catch (IllegalArgumentException iae) {
            // optname is empty, or the value isn't a valid integer
            return null;
        }

        Integer result = null;
        // Reached only when the property is unset. A malformed declared default is an annotation
        // error, so it throws instead of returning null.
        if (isValidObnonexPrefix(optionName)) {
            String value = getDefaultObnonexFlagValue(optionName);
            if (value != null) {
                try {
                    result = Integer.decode(value);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("value=" + value + " of Obnonex flag [" + optionName
                            + "] is not a valid integer", e);
                }
            }
        }
        return result;
    }

    /**
     * @param optionName
     *            the name of requested option
     * @return flag value as integer. If option isn't specified, or isn't an integer, returns 0
     */
    public static int getIntOrZero(String optionName) {

        try {
            Integer val = getInteger(optionName);
            // Any failure, including a malformed declared default, collapses to 0. A result of 0
            // therefore cannot be told apart from an unset flag.
            return val == null ? 0 : val;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @param optionName
     *            the name of requested option
     * @return array of flag values, or an empty array if the option is not specified or is an empty array. Whitespaces
     *         are trimmed.
     */
    public static String[] getArrayValue(String optionName) {

        String optionValue = getValue(optionName);
        if (StringUtils.isNullOrEmpty(optionValue)) {
            return EMPTY_STRING_ARRAY;
        }

        String[] splitValues = StringUtils.split(optionValue, ',');
        return trimArrayValues(splitValues);
    }

    private static String[] trimArrayValues(String[] splitValues) {

        ArrayList<String> result = new ArrayList<String>(splitValues.length);
        // Entries that are blank after trimming are dropped, e.g. pieces " a", " ", "b " give [a,
        // b].
        for (int i = 0; i < splitValues.length; i++) {
            String value = splitValues[i].trim();
            if (value.length() > 0) {
                result.add(value);
            }
        }

        return result.toArray(new String[] {});
    }

    /**
     * Check if specified flags are valid.
     * 
     * @return true if flags are valid, false otherwise
     */
    public static boolean checkFlags() {

        boolean flagsValid = true;

        // HideStart skips validation and its warnings entirely, leaving flagsValid true.
        // PrintFlagsFinal below is still honoured.
        if (!getBoolean("com.obnonex.HideStart")) {

            Properties properties = System.getProperties();
            Enumeration<?> e = properties.propertyNames();

            Set<String> deprecatedOptions = new HashSet<String>(getDeprecatedOptions(UserOptions.class).keySet());
            deprecatedOptions.addAll(getDeprecatedOptions(DebugOptions.class).keySet());

            while (e.hasMoreElements()) {
                String option = (String)e.nextElement();
                // Only com.obnonex. names are validated. An unknown name makes the result false,
                // while a known deprecated name only warns.
                if (isValidObnonexPrefix(option)) {
                    if (!isSupportedObnonexFlag(option)) {
                        flagsValid = false;
                        String value = properties.getProperty(option, "");
                        System.err.println(Messages.unrecognizedObnonexFlag(option, value));
                    } else if (deprecatedOptions.contains(option)) {
                        String value = properties.getProperty(option, "");
                        System.err.println(Messages.deprecatedObnonexFlag(option, value));
                    }
                }
            }
        }

        if (getBoolean("com.obnonex.PrintFlagsFinal")) {
            printFlagsFinal();
        }

        return flagsValid;
    }

    /**
     * @param key
     *            the name of option to be checked
     * @return <code>true</code> if the option is a known Obnonex flag, <code>false</code> otherwise
     */
    private static boolean isSupportedObnonexFlag(String key) {

        return ALL_VALID_FLAGS.containsKey(key);
    }

    /**
     * Extracts the name of a flag, excluding the Obnonex prefix and value.
     * 
     * @param optionName
     *            the String storing the flag
     * @return String flag name
     */
    private static String getFlagName(final String optionName) {

        // The cut at '=' applies only when the prefix is present, e.g. "com.obnonex.Foo=1" gives
        // "Foo". Without the prefix, the whole string is returned with its '=' intact.
        int flagIndex = optionName.indexOf('=');

        // No value
        if (-1 == flagIndex) {
            flagIndex = optionName.length();
        }

        String flagName = optionName;
        if (isValidObnonexPrefix(flagName)) {
            flagName = flagName.substring(OBNONEX_PREFIX.length(), flagIndex);
        }

        return flagName;
    }

    private static boolean isValidObnonexPrefix(String optionName) {

        return optionName.startsWith(OBNONEX_PREFIX);
    }

    private static String getObnonexFlagValue(final String flagName) {

        String value = System.getProperty(flagName);
        if (value != null) {
            return value;
        }

        return getDefaultObnonexFlagValue(flagName);
    }

    private static String getDefaultObnonexFlagValue(String flagName) {
        String defaultValue = null;
        FlagInfo info = ALL_VALID_FLAGS.get(flagName);
        if (info != null && !info.value().equals(NULL_VALUE)) {
            defaultValue = info.value();
        }
        return defaultValue;
    }

    private static void printFlagsFinal() {

        OptionsTableBuffer buffer = new OptionsTableBuffer("Release Flags");

        // Only user options are listed. A value still null here comes from an unset flag with no
        // usable default, and the raw annotation value is shown, possibly the text "null".
        for (String optionName : USER_OPTIONS_VALID_FLAGS.keySet()) {
            FlagInfo flagInfo = USER_OPTIONS_VALID_FLAGS.get(optionName);
            String value = getValue(optionName);
            if (value == null) {
                value = flagInfo.value();
            }
            buffer.addOptionTableInfo(flagInfo.type(), getFlagName(optionName), value,
                    flagInfo.feature().toString());
        }

        buffer.logInfo();
    }

    /**
     * Tells if the user has defined/stated the given system property
     * 
     * @param propertyName
     *            , the given property
     * @return True if the property is set and False otherwise
     */
    public static boolean isSpecifiedByUser(String propertyName) {

        // Presence only: an empty or "false" value still counts, and annotation defaults are
        // ignored.
        return System.getProperty(propertyName) != null;
    }

    /**
     * Removes the Obnonex prefix
     * 
     * @param flagName
     *            , the flag name which might have the obnonex prefix
     * @return the name of the flag after removing the Obnonex prefix
     */
    public static String removeObnonexPrefix(String flagName) {

        if (null == flagName || 0 == flagName.length() || !flagName.startsWith(OBNONEX_PREFIX)) {
            return flagName;
        }

        return flagName.substring(OBNONEX_PREFIX.length(), flagName.length());
    }

    public static void setSystemPropertyIfNull(String name, String value) {

        if (null == System.getProperty(name)) {
            System.setProperty(name, value);
        }
    }
}
