package obnonex.properties;

import java.io.File;
import java.util.Enumeration;

/**
 * <p>These are the Properties containing the Obnonex System &amp; Container configuration</p>
 * <p>At agent-start-time, the Properties are taken from, in order of precedence:</p>
 * <ol>
 *   <li>Any property set as part of the command line &quot;-D&quot; parameter.</li>
 *   <li>All environment variables with the prefix <i>com_obnonex_</i>.
 *       Useful to support var names using &quot;.&quot; that are not valid variable names in some OS (e.g. Linux with Bash)</li>
 *   <li>From the file pointed to by the &lt;ObnonexProperties&gt; property.</li>
 * </ol>
 *
 * <p>Note that only properties beginning &quot;com.obnonex.&quot; are handled.</p>
 *
 * <p>System properties with the prefix <i>obnonex:</i> are also supported.</p>
 */
public interface ObnonexProperties {


    /**
     * <p>This prefix is used internally
     * to locate and to set the entries in the java properties collection.</p>
     */
    public static final String COM_OBNONEX_DOT = "com.obnonex.";

    /**
     * <p>The string value of ObnonexProperties will be interpreted as a file pathName
     * of the properties file to load.</p>
     */
    public static final String PROPERTY_OBNONEX_PROPERTIES = "ObnonexProperties";

    /**
     * <p>
     * This is the key to the <i>sharedProperties</i> property.</p>
     */
    public static final String SHARED_OBNONEX_PROPERTIES = "SharedProperties";

    /**
     * <p>This is the key to the <i>waratekhome</i> property.</p>
     * <p>A value given on the command line via <i>com.obnonex.ObnonexHome</i> will take precedence.</p>
     */
    public static final String PROPERTY_OBNONEX_HOME = "ObnonexHome";

    /**
     * <p>
     * This is the key to the <i>waratekagent</i> property.</p>
     */
    static final String PROPERTY_OBNONEX_AGENT = "ObnonexAgent";

    /**
     * <p>This is the key to the <i>containerhome</i> property.</p>
     * <p>A value given on the command line via <i>com.obnonex.ContainerHome</i> will take precedence.</p>
     */
    public static final String PROPERTY_CONTAINER_HOME = "ContainerHome";

    /**
     * <p>Name of the file containing the obnonex properties</p>
     */
    public static final String DEFAULT_FILENAME_OBNONEX_PROPERTIES = "obnonex.properties";

    /**
     * <p>Prefix of the instance properties.</p>
     */
    public static final String INSTANCE_PROPERTIES_PREFIX = "instance";

    /**
     * <p>This prefix is used to find specific sytem environment variables that should be assigned to properties</p>
     * <p>As example:</p>
     * <p>com_obnonex_logging=off</p>
     * <p>would be interpreted as:</p>
     * <p>com.obnonex.logging=off</p>
     */
    public static final String OS_ENVIROMENT_VARIABLE_OBNONEX_PREFIX = "com_obnonex_";

    /**
     * <p>If one of these properties is relative, the absolute path will be calculated based on the directory of the properties file</p>
     */
    public static final String PROPERTY_TRUST_STORE = "trustStore";
    public static final String PROPERTY_TRUST_STORE_PASSWORD = "trustStorePassword";

    public static final String PROPERTY_RULES_LOCAL = "rules.local";
    public static final String PROPERTY_RULES_DIR = "rules.dir";

    public static final String PROPERTY_CONSOLE_LOG = "ConsoleLog";

    /***
     * This properties will be changed to the absolute path
     */
    public static final String[] PROPERTIES_WITH_PATHS = new String[] {
        PROPERTY_TRUST_STORE,
        PROPERTY_RULES_LOCAL,
        PROPERTY_RULES_DIR,
        "log.properties",
        "debug.log",
        "debug.transport.file",
        //properties with prefix "com.obnonex."
        COM_OBNONEX_DOT+"log.file",
        COM_OBNONEX_DOT+PROPERTY_TRUST_STORE,
        COM_OBNONEX_DOT+PROPERTY_RULES_LOCAL,
        COM_OBNONEX_DOT+PROPERTY_RULES_DIR,
        COM_OBNONEX_DOT+"log.properties",
        COM_OBNONEX_DOT+"debug.log",
        COM_OBNONEX_DOT+"debug.transport.file"
    };

    /**
     * <p>Loads properties from the given properties file.</p>
     * <p>Note: this method will not throw exceptions on I/O errors.</p>
     *
     * @param propertiesFile the file to load as properties
     * @return true if the file was loaded successfully
     */
    public boolean loadPropertiesFromFile(File propertiesFile);

    /**
     * <p>Returns the value of a Obnonex property value.</p>
     *
     * <p>The property is looked up with the <i>com.obnonex.</i> prefix. Environment
     * variables such as <i>com_obnonex_logging</i> and command line properties such as
     * <i>obnonex:logging</i> are stored under that prefix when loaded.</p>
     *
     * <p>All values will be checked for the ENC(...) wrapper. When found
     * the inner value will be decrypted using default settings.</p>
     *
     * <p>If no value is found for a requested obnonexProperty, then null is returned.
     * If you need to supply a default value in case such property is not found,
     * please use getObnonexProperty(String obnonexProperty, String defaultValue) method.</p>
     *
     * @param obnonexProperty the property to search for
     * @return the found value or null if no value found
     */
    public String getObnonexProperty(String obnonexProperty);

    /**
     * <p>Returns the value of a Obnonex property value, as in the properties file.</p>
     *
     * <p>Intended to be used for getting encrypted parameters and masking encrypted values,
     * instead of using getObnonexProperty().</p>
     *
     * @param obnonexProperty the property to search for
     * @return the found value or null if no value found
     */
    public String getRawObnonexProperty(String obnonexProperty);

    /**
     * Returns the value for requested obnonexProperty, or defaultValue
     * if no such property exists.
     *
     * @param obnonexProperty key to search for the value
     * @param defaultValue value to return if no such property has been set
     * @return the value found, or the defaultValue if not found.
     */
    public String getObnonexProperty(String obnonexProperty, String defaultValue);

    /**
     * Configures a property in Obnonex Properties. Additionally sets the value to the JVM
     * system properties with the prefix <i>com.obnonex.</i>
     *
     * @param obnonexProperty key for the property
     * @param value the value to be associated to the key
     */
    public void setObnonexProperty(String obnonexProperty, String value);

    /**
     * <p>Returns the boolean value of a Obnonex property. If the value is &quot;true&quot;, then
     * it will returned true.</p>
     *
     * <p>Note: all values different that &quot;true&quot;, like nulls, will return <i>false</i>.
     * This might not be intuitive, but should be noted that non-existence of the boolean property
     * is equivalent to having it set to &quot;false&quot;, so the responses will be always consistent,
     * as in such case we will be unable to distinguish if it has been setted (or unsetted) as &quot;true&quot;
     * or doesn't exist at all.</p>
     *
     * @param obnonexProperty property name to search for
     * @return true if a value exists and is equal to &quot;true&quot; (ignoring case), false otherwise.
     */
    public boolean getObnonexBooleanOrFalse(String obnonexProperty);

    /**
     * <p>Returns the boolean value of a Obnonex property. If the value is &quot;false&quot;, then
     * it will returned false.</p>
     *
     * <p>Note: all values different than &quot;false&quot;, like nulls, will return true.</p>
     *
     * @param obnonexProperty property name to search for
     * @return true if property does not exist OR if a value exists and is not equals to &quot;false&quot;.
     */
    public boolean getObnonexBooleanOrTrue(String obnonexProperty);

    /**
     * <p>Returns the boolean value of a Obnonex property, as in the properties file..</p>
     *
     * <p>Intended to be used for getting encrypted parameters and masking encrypted values,
     * instead of using getObnonexBooleanOrFalse().</p>
     *
     * @param obnonexProperty property name to search for
     * @return false if property does not exist OR if a value exists and is not equals to &quot;true&quot;.
     */
    public boolean getRawObnonexBooleanOrFalse(String obnonexProperty);

    /**
     * <p>Returns the property keys that exist within these properties.
     * Note that system environment variables are added and thus may be
     * accessed.</p>
     * @return All property keys
     */
    public Enumeration<?> propertyNames();

    /**
     * Returns the property with ramProperty key.
     *
     * @param ramProperty property key
     * @return Property value
     */
    public String getProperty(String ramProperty);

    /**
     * Returns true if a property with ramProperty key is set.
     *
     * @param ramProperty property key
     * @return true if the property exists
     */
    public boolean isSpecifiedByUser(String ramProperty);

    /***
     * <p>
     *     Copies the Obnonex properties to the JVM system properties
     * </p>
     * @param mainArgs the arguments of the launched application, used to set sun.java.command
     */
    public void exportObnonexProperties(String[] mainArgs);

    /**
     * <p>
     * Checks that all mandatory properties are loaded: <i>ObnonexHome</i> and <i>obnonex.jar</i> path
     * </p>
     * @throws Exception if a mandatory property is missing or does not point to a valid location
     */
    public void verifyBootProperties() throws Exception;
}
