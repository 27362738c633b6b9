package valvirel.core.env;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

/**
 * Reads the Implementation-Version of the jar holding this class, once, at class load.
 */
public final class JarManifestHelper {

    private static final String MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION = "Implementation-Version" ;

    private static final String IMPLEMENTATION_VERSION ;

    static {
		/* Work out what version of the jar we're running by looking at the URL for this */
        /* class. */

	    Class cls = JarManifestHelper.class;

		/*
	     * The resource URL looks something like this:
         *    "jar:file:/path/to/agent.jar!/pkg/SomeClass.class"
         */

        String jarUrl = cls.getResource('/'+cls.getName().replace('.', '/')+".class").toString();

        /* Strip off the "jar:file:" from the front, and then trim off everything AFTER the "!" char, */
        /* and we should have the right filename: */
        jarUrl = jarUrl.substring("jar:file:".length(), jarUrl.lastIndexOf('!'));

        Manifest manifest = null;
        File file = null;
        file = new File(jarUrl);
        try {
            // Read the version from the 'Implementation-Version' attribute in the manifest
            manifest = getManifest(file);                        
        } catch (ZipException e){
            // A manifest that cannot be read fails class initialization, so every later use of
            // this class fails too.
            throw new ExceptionInInitializerError("Cannot retrieve manifest");    
        } catch (IOException e){
            throw new ExceptionInInitializerError("Cannot retrieve manifest");    
        }
        // getValue returns null when the attribute is absent, so the version can be null.
        IMPLEMENTATION_VERSION = manifest.getMainAttributes().getValue(MANIFEST_ATTRIBUTE_IMPLEMENTATION_VERSION) ;            
    }

    public static String getImplementationVersion(){
        return IMPLEMENTATION_VERSION ;
    }

    private static Manifest getManifest(File file)
        throws ZipException, IOException
    {
        JarFile jarFile = null;

        try {
            jarFile = new JarFile(file);
            return jarFile.getManifest();
        } finally {
            if (jarFile != null) {
                jarFile.close();
            }
        }
    }    

}
