package obnonex.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import obnonex.Container;
import obnonex.Messages;
import obnonex.org.jasypt.properties.PropertyValueEncryptionUtils;
import obnonex.safezone.Configuration;
import obnonex.safezone.ElevateLaunchMode;
import obnonex.utils.FilePathUtils;
import obnonex.utils.StringUtils;

/**
 * <p>These are the Properties containing the Obnonex System &amp; Container configuration</p>
 * <p>At agent-start-time, Obnonex runtime loads these from the following, in order of precedence:</p>
 * <ol>
 *   <li>Any property set as part of the command line &quot;-D&quot; parameter.</li>
 *   <li>All environment variables with the prefix <i>com_obnonex_</i>.
 *       Useful to support var names using &quot;.&quot; that are not valid variable names in some OS (e.g. Linux with Bash)</li>
 *   <li>From the file pointed to by the &lt;ObnonexProperties&gt; property.</li>
 * </ol>
 * <p>Note that only properties beginning &quot;com.obnonex.&quot; are handled.</p>
 * <p>System properties with the prefix <i>obnonex:</i> are also supported
 * for a same property as -Dobnonex:myProperty</p>
 */
public class ObnonexPropertiesImpl extends Properties implements ObnonexProperties {

    /**
     * <p>Directory from which the run is being executed.</p>
     *
     * <p>This is used to refer to relative paths specified
     * in the properties.</p>
     */
    private static final File USER_DIR = FilePathUtils.normalizedFile(System.getProperty("user.dir"));

    /**
     * <p>
     * Loads the properties file given by the ObnonexProperties property, then the environment
     * variables and the system properties.
     * ObnonexHome is taken from the command line or environment if given there, otherwise from
     * the loaded properties, otherwise from the directory of the agent jar.
     * </p>
     */
    public ObnonexPropertiesImpl() {

        //The command line as given: the file and the environment below must not hide its values
        Properties commandLine = (Properties) System.getProperties().clone();

        //Load System defaults:
        File obnonexAgentFile = Configuration.getJarFileForObnonexAgent();

        String obnonexHomePath = loadObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_HOME);

        File obnonexProperties = getObnonexPropetiesFile(loadObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_PROPERTIES));

        boolean readObnonexProperties = false;
        if(canReadFile(obnonexProperties))
        {
            readObnonexProperties = loadPropertiesFromFile(obnonexProperties);
        }

        if(readObnonexProperties)
        {
            expandObnonexPropertyKeys();

            makeLoadedPropertyPathsAbsolute(obnonexProperties.getParentFile());

        }

        loadSystemEnvironmentProperties();
        loadSystemProperties(commandLine);

        if(readObnonexProperties)
        {
            setObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_PROPERTIES, obnonexProperties.getAbsolutePath());
        }

        //jar path doesn't depend on the initial directory
        //the agent path doesn't change if it is loaded in different directories

        if (obnonexHomePath != null) {
            //the Obnonex home value form system property command line is relative to the initial directory
            setObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_HOME, FilePathUtils.normalize(obnonexHomePath));
        } else if (getObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_HOME) == null
            && obnonexAgentFile != null) {
            //Set obnonex home using agent location by default, if not set by user
            setObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_HOME, FilePathUtils.normalize(obnonexAgentFile.getParentFile()));
        }

        if (obnonexAgentFile != null) {
            setObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_AGENT, FilePathUtils.normalize(obnonexAgentFile));
        }

        String containerHome = getObnonexProperty(PROPERTY_CONTAINER_HOME);

        //It will attempt to add "jre" directory, if that is the case
        if (containerHome != null) {
            File rtFile = FilePathUtils.normalizedFile(containerHome, Configuration.JRE_RT_JAR_PATH);
            if (!rtFile.isFile()) {
                rtFile = FilePathUtils.normalizedFile(containerHome, Configuration.JDK_RT_JAR_PATH);
                if (rtFile.isFile()) {
                    setObnonexProperty(PROPERTY_CONTAINER_HOME, FilePathUtils.normalize(containerHome, "jre"));
                }
            }
        }
    }

    /***
     * <p>Gets the absolute file from a file path or null if it cannot be found.</p>
     * <p>The possible path and order searched are:</p>
     * <ul>
     *     <li>Absolute path.</li>
     *     <li>Relative to the current directory path.</li>
     * </ul>
     * @param propertyObnonexProperties the obnonexProperties value from the properties or null if not setted by the user.
     * @return the {@code File} obnonexProperties file found or null if not found.
     */
    private File getObnonexPropetiesFile(String propertyObnonexProperties)
    {
        if (propertyObnonexProperties == null) {
            return null;
        }

        propertyObnonexProperties = FilePathUtils.normalize(propertyObnonexProperties);

        //lets find the following by order:
        //1.- Directly as the absolute pathname.
        //2.- [properties in relative location] as absolute pathName using the user.

        File file = FilePathUtils.makeAbsoluteFile(USER_DIR, propertyObnonexProperties);
        if(canReadFile(file))
        {
            return file;
        }

        System.err.println("Obnonex Agent error: "+Messages.invalidObnonexPropertiesFile(propertyObnonexProperties));
        return null;
    }

    /**
     * <p>Checks if this is not null AND the File denotes an existing and readable file</p>
     * @param file the {@code File} to check
     * @return true if the file exists and is readable, false otherwise.
     */
    private boolean canReadFile(File file)
    {
        return file != null && file.isFile() && file.canRead();
    }

    private void loadSystemEnvironmentProperties() {

        Map<String, String> env = System.getenv();

        Enumeration<String> enumerator = Collections.enumeration(env.keySet());

        while (enumerator.hasMoreElements()) {
            String command = enumerator.nextElement();

            if (command.startsWith(OS_ENVIROMENT_VARIABLE_OBNONEX_PREFIX)) {
                String prop = command.substring(OS_ENVIROMENT_VARIABLE_OBNONEX_PREFIX.length(), command.length());
                String value = env.get(command);
                if (value == null) {
                    value = "";
                } else {
                    value = toAbsolutePath(prop, USER_DIR, value);
                }
                setObnonexProperty(prop, value);
            }
        }
    }

    /**
     * <p>Transforms a property to its absolute path (if it belongs to the <i>PROPERTIES_WITH_PATHS</i> list)</p>
     *
     * @param propertyName name of the property to check
     * @param rootDir the root directory to make absolute the path from
     * @param pathConfigured the relative path configured
     * @return the absolute path if the property is on the path list or the value unchanged.
     */
    private static String toAbsolutePath(String propertyName, File rootDir, String pathConfigured)
    {
        for (String propertyWithPath : ObnonexProperties.PROPERTIES_WITH_PATHS) {
            if (propertyWithPath.equals(propertyName)) {
                return FilePathUtils.makeAbsolute(rootDir, pathConfigured);
            }
        }
        return pathConfigured;
    }

    /**
     * <p>Loads properties from the given properties file.</p>
     * <p>Note: this method will not throw exceptions on I/O errors.</p>
     *
     * @param propertiesFile the properties file to loads properties from
     * @return true if the file was loaded successfully or false otherwise
     */
    public boolean loadPropertiesFromFile(final File propertiesFile) {

        FileInputStream fin=null;
        try
        {
            fin=new FileInputStream(propertiesFile);
            this.load(fin);
            return true;
        } catch (IOException fileNotFound)
        {
            //do nothing...
        } finally
        {
            if(fin!=null)
            {
                try
                {
                    fin.close();
                } catch (IOException ignore)
                {
                }
            }
        }
        return false;
    }

    /**
     * Ensure <i>obnonex:</i> properties are translated, so they work
     * in the same way as <i>com.obnonex.</i> properties.
     */
    private void expandObnonexPropertyKeys() {

        Enumeration<String> keys= (Enumeration<String>)propertyNames();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            if (key.startsWith("obnonex:")) {
                String value = getProperty(key);
                int prefixEnd = "obnonex:".length();
                if (key.startsWith("obnonex:+")) {
                    //Support obnonex:+property flag
                    value = "true";
                    prefixEnd ++;
                } else if (key.startsWith("obnonex:-")) {
                    //Support obnonex:-property flag
                    value = "false";
                    prefixEnd ++;
                }
                setObnonexProperty(key.substring(prefixEnd,key.length()),value);
            }
        }
    }

    /**
     * <p>Ensure that paths that can be associated to files or directories refer to the absolute location</p>
     * <p>If the properties contains some customization of relative paths, the new absolute file location will be assigned
     * to the property.</p>
     *
     * @param rootDir the root directory to make absolute the paths from.
     */
    private void makeLoadedPropertyPathsAbsolute(File rootDir)
    {
        //trim all values and make path values absolute
        Enumeration<String> propertyNames= (Enumeration<String>)propertyNames();
        while(propertyNames.hasMoreElements())
        {
            String key = propertyNames.nextElement();
            String value=StringUtils.trim(getProperty(key));
            value =  toAbsolutePath(key, rootDir, value);
            setProperty(key, value);
        }
    }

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
    public String getObnonexProperty(final String obnonexProperty)
    {
        String value = getProperty(COM_OBNONEX_DOT.concat(obnonexProperty));

        if (PropertyValueEncryptionUtils.isEncryptedValue(value)) {
            //decrypt and return the decrypted value
            return Encryption.decrypt(value);
        }

        return value;
    }

    /**
     * Returns the value for requested obnonexProperty, or defaultValue
     * if no such property exists.
     *
     * @param obnonexProperty key to search for the value
     * @param defaultValue value to return if no such property has been set
     * @return the value found, or the defaultValue if not found.
     */
    public String getObnonexProperty(final String obnonexProperty, final String defaultValue)
    {
        final String value = getObnonexProperty(obnonexProperty);
        return value == null ? defaultValue : value;
    }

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
    public boolean getObnonexBooleanOrFalse(final String obnonexProperty)
    {
        return Boolean.parseBoolean(getObnonexProperty(obnonexProperty));
    }

    /**
     * <p>Returns the boolean value of a Obnonex property. If the value is &quot;false&quot;, then
     * it will returned false.</p>
     *
     * <p>Note: all values different than &quot;false&quot;, like nulls, will return true.</p>
     *
     * @param obnonexProperty property name to search for
     * @return true if property does not exist OR if a value exists and is not equals to &quot;false&quot;
     */
    public boolean getObnonexBooleanOrTrue(final String obnonexProperty)
    {
        String property = getObnonexProperty(obnonexProperty);

        return !"false".equalsIgnoreCase(property);
    }

    public String getRawObnonexProperty(String obnonexProperty)
    {
        return getProperty(COM_OBNONEX_DOT.concat(obnonexProperty));
    }


    public boolean getRawObnonexBooleanOrFalse(final String obnonexProperty) {
        return Boolean.parseBoolean(getRawObnonexProperty(obnonexProperty));
    }

    /**
     * <p>Load command line parameters</p>
     */
    private void loadSystemProperties(Properties commandLine) {

        Enumeration<String> enumerator = (Enumeration<String>) commandLine.propertyNames();

        while (enumerator.hasMoreElements()) {
            String key = enumerator.nextElement();

            String arg = "-D" + key + "=" + commandLine.getProperty(key);
            int propIndex = 0;
            if (arg.startsWith("-D" + COM_OBNONEX_DOT)) {
                propIndex = ("-D" + COM_OBNONEX_DOT).length();

            } else if (arg.startsWith("-Dobnonex:")) {
                propIndex = "-Dobnonex:".length();
            }

            if (propIndex > 0) {
                String prop;
                String value;
                int equalIndex = arg.indexOf('=');
                if (equalIndex < 0) {
                    prop = arg.substring(propIndex, arg.length());
                    value = "";
                } else {
                    prop = arg.substring(propIndex, equalIndex);
                    equalIndex++;
                    if (equalIndex == arg.length()) {
                        value = "";
                    } else {
                        value = arg.substring(equalIndex, arg.length());
                    }
                }
                if (propIndex == "-Dobnonex:".length()) {
                    if (prop.startsWith("+")) {
                        prop = prop.substring(1, prop.length());
                        value = "true";
                    } else if (prop.startsWith("-")) {
                        prop = prop.substring(1, prop.length());
                        value = "false";
                    }
                }

                value = toAbsolutePath(prop, USER_DIR, value);

                setObnonexProperty(prop, value);
            }
        }
    }

    /**
     * <p>Tries to find a Obnonex property value, in this order:</p>
     *
     * <p>System.getProperty(&quot;com.obnonex.&quot; + obnonexProperty);</p>
     * <p>System.getProperty(&quot;obnonex:&quot; + obnonexProperty);</p>
     * <p>System.getenv(&quot;com_obnonex_&quot; + obnonexProperty);</p>
     *
     * @param obnonexProperty property name
     * @return property value or null if not found
     */
    private static String loadObnonexProperty(final String obnonexProperty)
    {
        String value = System.getProperty(COM_OBNONEX_DOT.concat(obnonexProperty));
        if (value != null) {
            return value;
        }

        value = System.getProperty("obnonex:".concat(obnonexProperty));
        if (value != null) {
            return value;
        }

        return System.getenv(OS_ENVIROMENT_VARIABLE_OBNONEX_PREFIX.concat(obnonexProperty));
    }

    /**
     * Configures a property in Obnonex Properties. Additionally sets the value to the JVM
     * system properties with the prefix <i>com.obnonex.</i>
     *
     * @param obnonexProperty key for the property
     * @param value the value to be associated to the key
     */
    public void setObnonexProperty(final String obnonexProperty, final String value)
    {
        final String key = COM_OBNONEX_DOT.concat(obnonexProperty);
        this.setProperty(key, value);
        System.setProperty(key, value);
    }

    /**
     * <p>Check if obnonex.jar exists and is accessible, and that ObnonexHome is defined
     * and denotes an existing directory.</p>
     *
     * @throws Exception if obnonex.jar file or ObnonexHome cannot be accessed properly.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void verifyBootProperties() throws Exception {
        final String obnonexAgent = getObnonexProperty(PROPERTY_OBNONEX_AGENT);

        if (obnonexAgent == null) {
            throw new LinkageError("Obnonex classes not loading from \"obnonex.jar\".");
        }

        File obnonexAgentFile = new File(obnonexAgent);

        //Check not only exist the file but also if it's accessible.
        if(obnonexAgentFile.isFile() && obnonexAgentFile.canRead()) {
            String obnonexHome = getObnonexProperty(ObnonexProperties.PROPERTY_OBNONEX_HOME);
            if(obnonexHome == null) {
                throw new IllegalArgumentException("\""+ObnonexProperties.PROPERTY_OBNONEX_HOME+"\" is not defined, please define a \"com.obnonex."+
                    ObnonexProperties.PROPERTY_OBNONEX_HOME+"\" property.");
            }
            File obnonexPath = FilePathUtils.normalizedFile(obnonexHome);
            if(!obnonexPath.exists() || !obnonexPath.isDirectory()){
                throw new FileNotFoundException(Messages.invalidObnonexHomeException(obnonexPath));
            }
        } else {
            throw new FileNotFoundException(Messages.obnonexFileNotFound(obnonexAgentFile));
        }
    }

    /***
     * <p>
     * Copies the Obnonex properties to the JVM system properties
     * </p>
     * @param mainArgs the arguments of the launched application, used to set sun.java.command
     */
    public void exportObnonexProperties(String[] mainArgs) {

        //Any case System property should be set.
        for (Enumeration<?> en = propertyNames(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            System.setProperty(key, getProperty(key));
        }

        if(Configuration.hasContainerHome()){
            //Note that if "-Djava.awt.headless" has been defined in the startup script, this will override it.
            System.setProperty("java.awt.headless", "true");
        }


        if (ElevateLaunchMode.ADVANCED.isCurrent()) {
            int classOrJar;
            //Find application index in the arguments, skipping options, the classpath and the Container class
            for (classOrJar = 0; classOrJar < mainArgs.length; classOrJar++) {
                String arg = mainArgs[classOrJar];
                if (arg.equals("-cp") || arg.equals("-classpath")) {
                    classOrJar++;
                    continue;
                }
                if (!arg.equals(Container.class.getName()) && !arg.startsWith("-")) {
                    break;
                }
            }

            StringBuilder sunJavaCommand = new StringBuilder();
            for (; classOrJar < mainArgs.length; classOrJar++) {
                sunJavaCommand.append(mainArgs[classOrJar]);
                if (classOrJar + 1 < mainArgs.length) sunJavaCommand.append(" ");
            }

            System.setProperty("sun.java.command", sunJavaCommand.toString());
        }
    }

    /***
     * <p>Returns true if there is a property already set under the given key</p>
     * @param obnonexProperty property key to search for
     * @return true if the property exists
     */


    public boolean isSpecifiedByUser(String obnonexProperty)
    {
        return getProperty(obnonexProperty) != null;
    }
}
