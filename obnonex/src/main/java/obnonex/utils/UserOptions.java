package obnonex.utils;

/**
 * Each constant is a property key name, not a value. Changing a string changes which property is
 * read.
 */
public class UserOptions {

	
	/**
	 * Runs the host unit tests and exits
	 */
    public static final String HOST_UNIT_TESTS_RUN_AND_EXIT = "com.obnonex.debug.unittest";
    
    /**
     * The name of this agent
     */
    public static final String AGENT_NAME = "com.obnonex.agent.name";
    
	/**
	 * The name of this VM
	 * 
	 * @deprecated Use AGENT_NAME
	 */
    @Deprecated
    public static final String JVM_NAME = "com.obnonex.jvm.name";
    
    /**
     * Auto generate the JVM name at start-up
     * 
     * @deprecated Use AGENT_NAME
     */
    @Deprecated
    public static final String AUTO_GENERATE_NAME = "com.obnonex.jvm.autoname";
    
    /** Manual Controller relationship - Agent Code Version
	 */
    @Deprecated
    public static final String JVC_NAME = "com.obnonex.jvc.name";
    
    /**
     * Auto generate the JVC NAME (the code version) for the agent
     * 
     * @deprecated Use AGENT_NAME
     */
    @Deprecated
    public static final String JVC_AUTONAME = "com.obnonex.jvc.autoname";
    
    /**
     * A prefix for the automatically generated agent name
     * 
     * @deprecated Use AGENT_NAME
     */
    @Deprecated
    public static final String JVC_AUTONAME_PREFIX = "com.obnonex.jvc.autoname.prefix";
    
    
	/** Automatic Controller relationship
	 */
    public static final String AGENT_ENVIRONMENT = "com.obnonex.AgentEnvironment";
    /**
     * These three strings are only the names of the keys. The credentials and region come from
     * whatever value is set under them.
     */
    public static final String AWS_ACCESS_KEY = "com.obnonex.accessKey";
    public static final String AWS_SECRET_KEY = "com.obnonex.secretKey";
    public static final String AWS_REGION = "com.obnonex.region";

    
	/** APIP: The folder that contains APIP configuration details.
	 */
    public static final String APIP_FOLDER = "com.obnonex.apip.folder";
   
    
	/** APIP: The delay between consecutive discovery attempts
	 */
    public static final String APIP_DISCOVERY_DELAY = "com.obnonex.apip.discovery.delay";
    
	
	/** Controller Relationship
	 */
    public static final String PROPERTY_CONTROLLER_PRESENT = "ControllerPresent";
    /**
     * Unlike the com.obnonex.* keys above, these names have no prefix and must be used exactly as
     * spelled.
     */
    public static final String PROPERTY_CONTROLLER_SECURE = "ControllerSecure";
    public static final String PROPERTY_CONTROLLER_HOST = "ControllerHost";
    public static final String PROPERTY_CONTROLLER_PORT = "ControllerPort";
    public static final String PROPERTY_CONTROLLER_RELAY = "ControllerRelay";
    public static final String PROPERTY_CONTROLLER_RELAY_PORT = "ControllerRelayPort";
    public static final String PROPERTY_CONTROLLER_RELAY_JAVA_PATH = "ControllerRelayJavaPath";

	/** Elasticsearch Relationship
	 */
    public static final String PROPERTY_ELASTICSEARCH_PRESENT = "ElasticsearchPresent";
    /**
     * Same unprefixed naming as the Controller keys, one set per Elasticsearch connection setting.
     */
    public static final String PROPERTY_ELASTICSEARCH_SECURE = "ElasticsearchSecure";
    public static final String PROPERTY_ELASTICSEARCH_HOST = "ElasticsearchHost";
    public static final String PROPERTY_ELASTICSEARCH_PORT = "ElasticsearchPort";
    public static final String PROPERTY_ELASTICSEARCH_INDEX = "ElasticsearchIndex";
    public static final String PROPERTY_ELASTICSEARCH_RELAY = "ElasticsearchRelay";
    public static final String PROPERTY_ELASTICSEARCH_RELAY_PORT = "ElasticsearchRelayPort";

    /**
     * Still defined so the old ElasticsearchKey name can be referenced alongside the username and
     * password keys below.
     */
    @Deprecated
    public static final String PROPERTY_ELASTICSEARCH_KEY = "ElasticsearchKey";
    /**
     * Username and password are read as two separate keys.
     */
    public static final String PROPERTY_ELASTICSEARCH_USERNAME = "ElasticsearchUsername";
    public static final String PROPERTY_ELASTICSEARCH_PASSWORD = "ElasticsearchPassword";
}
