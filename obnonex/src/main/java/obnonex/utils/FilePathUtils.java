package obnonex.utils;

import java.io.File;

/**
 * Utility class for handling file names/ paths in Obnonex code base
 */
public final class FilePathUtils {
	
	/**
	 * Only static methods are offered, so the private constructor stops anyone creating an
	 * instance.
	 */
	private FilePathUtils(){}
	
	/**
	 * Creates a normalized file from the passed in String filepath relative to the current working directory
	 * 
	 * @param filepath	- an absolute or relative filepath
	 * @return			- the resulting normalized file
	 */
    public static File normalizedFile(String filepath) {
    	// A relative filepath is resolved against the current working directory when it is
    	// normalized.
    	return new File(normalize(filepath));
    } 
    
	/**
	 * Creates a normalized file from the passed in File represented as a rootDir and a filePath
	 * 
	 * @param rootDir	- the root directory
	 * @param filepath	- will be interpreted as a child of the rootDir if not absolute
	 * @return			- the resulting normalized file
	 */
    public static File normalizedFile(File rootDir, String filepath) {
    	// new File(parent, child) would join the two even when filepath is absolute on Unix, so root /a
    	// and /b would give /a/b. The makeAbsolute methods check isAbsolute first instead.
    	return new File(normalize(makeAbsoluteFile(rootDir, filepath)));
    } 
    
	/**
	 * Creates a normalized file from the passed in String filepath relative to the current working directory
	 * represented as rootDirPath and a filePath
	 * 
	 * @param rootDirPath	- the root directory, a file path
	 * @param filepath		- will be interpreted as a child of the rootDir if not absolute
	 * @return				- the resulting normalized file
	 */
    public static File normalizedFile(String rootDirPath, String filepath) {
    	// Same joining rule as the File overload. The root string is taken as a plain path.
    	return new File(normalize(rootDirPath, filepath));
    } 
    
	/**
	 * Normalizes the string value of the passed in filepath relative to the current working directory
	 * 
	 * @param file	- an absolute or relative filepath
	 * @return		- the String value of the resulting normalized filepath
	 */
    public static String normalize(String file) {
    	return normalize(new File(file));
    } 
    
	/**
	 * Normalizes the string value of the passed in filepath relative to the current 
	 * working directory represented as rootDirPath and a filePath
	 * 
	 * @param rootDirPath	- the root directory, a file path
	 * @param filepath		- will be interpreted as a child of the rootDir if not absolute
	 * @return				- the String value of the resulting normalized filepath
	 */
    public static String normalize(String rootDirPath, String filepath) {
    	File file = new File(filepath);
    	return normalize(file.isAbsolute() ? file : new File(rootDirPath, filepath));
    } 
    
	/**
	 * Normalizes the string value of the passed in file
	 * 
	 * @param file			- any file or path
	 * @return				- the String value of the resulting normalized filepath
	 */
    public static String normalize(File file) {
    	String normalizedPath;
		try {
			// The canonical form removes "." and ".." segments and resolves symbolic links. It may
			// read the file system and can throw IOException.
			normalizedPath = file.getCanonicalPath();
		} catch (Exception e) { 
			// fall back to the absolute path if the canonical path can't be resolved
			normalizedPath = file.getAbsolutePath(); 
		}
        // On the fallback path, ".." segments survive. For example, a/../b becomes <cwd>/a/../b
        // rather than <cwd>/b.
        return normalizedPath;
    }

	/**
	 * Creates the string value of the passed in filepath relative to the passed in rootDir,
	 * or if filepath is absolute then simply just returns the passed filepath as a String
	 * 
	 * @param rootDir	- the directory, here is designated as the root for the filePath to be relative to
	 * @param filePath	- the filePath, relative or not, to be converted to a String
	 * @return			- the String value the passed in filePath relative to the passed in rootDir or
	 * 						just returns the passed in filePath unmodified, if it is absolute
	 */
    public static String makeAbsolute(File rootDir, String filePath) {
    	File file = new File(filePath);
    	// An absolute input is returned exactly as given, not normalized and not rebuilt from the
    	// File.
    	if(file.isAbsolute()){
    		return filePath;
    	}
    	// Example: rootDir /opt/app with conf/x gives /opt/app/conf/x. A relative rootDir is
    	// itself resolved against the working directory. A trailing separator, which names a
    	// directory, is kept as it is for an absolute input.
    	String absolutePath = new File(rootDir, filePath).getAbsolutePath();
    	return filePath.endsWith("/") || filePath.endsWith(File.separator) ? absolutePath + File.separator : absolutePath;
    }
    /**
     * Returns a file represented by filePath if it is already absolute, or else a file for this
     * filePath located relative to the passed in rootDir
     * 
     * @param rootDir	- the directory, here is designated as the root for the filePath to be relative to
     * @param filePath	- the filePath, relative or not
     * @return			- a file represented by the filePath
     */
    public static File makeAbsoluteFile(File rootDir, String filePath) {
    	File file = new File(filePath);
    	if(file.isAbsolute()){
    		return file;
    	}
    	// getPath gives the separator-normalized form of filePath. The result stays relative if
    	// rootDir is relative.
    	return new File(rootDir, file.getPath());
    }

	/**
	 * Returns a file represented by filePath if it is already absolute, or else a file for this
     * filePath located relative to the passed in rootDirPath
     * 
	 * @param rootDirPath	- the directory, here is designated as the root for the filePath to be relative to
	 * @param filePath		- the filePath, relative or not
	 * @return				- a file represented by the filePath
	 */
    public static File makeAbsoluteFile(String rootDirPath, String filePath) {
        return makeAbsoluteFile(new File(rootDirPath), filePath);
    }

}
