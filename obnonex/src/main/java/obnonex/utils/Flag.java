package obnonex.utils;

import obnonex.safezone.Configuration;

/**
 * Set of utilities to help in working with flags/properties
 */
public class Flag {

	/**
	 * Was this flag specifically given by the user in the configuration
	 * 
	 * @param flag	- the flag name in question
	 * @return		- true if flag was specifically specified by the user
	 */
    public static boolean isSpecifiedByUser(String flag){
    	// True whenever the key is present, even if its value is an empty string.
    	return Configuration.OBNONEX_PROPERTIES.getProperty(flag) != null;
    }	
	
	/**
	 * Gets the String value for a specified flag, or null if it was not set or not in the configuration
	 * 
	 * @param flag	- the flag name in question
	 * @return 		-the flag's String value, or null if it was not set or not in the configuration
	 */
    public static String getValue(String flag){
    	return Configuration.OBNONEX_PROPERTIES.getProperty(flag);
    }	
	
	/**
	 * Attempts to parse the flag's value (passed as a String) as a boolean, returning false if can't be 
	 * parsed either because it is missing or because the value couldn't be parsed as a boolean
	 * 
	 * @param flag	- the flag name in question
	 * @return 		- flag as a boolean primitive
	 */
    public static boolean getBoolean(String flag){
    	String propertyValue = null; 
    	try {
    		// A NullPointerException or IllegalArgumentException from the lookup gives false
    		// rather than propagating.
    		propertyValue = getValue(flag);
		} catch (NullPointerException ignore) {
			return false;
		} catch (IllegalArgumentException ignore) {
			return false;
		}
    	// parseBoolean is true only for "true" in any letter case. Null, "yes" and "1" all give
    	// false.
    	return Boolean.parseBoolean(propertyValue);
    }
}
