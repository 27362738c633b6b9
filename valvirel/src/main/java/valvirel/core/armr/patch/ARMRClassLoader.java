/*
 * Loads the classes javac produced for one compiled patch and delegates every other name.
 * loadClass first asks loadGeneratedClass, which takes a class's bytes out of the shared map,
 * rewrites patch classes with ArmrEvent.transformArmrPatch, and defines the result through the
 * Recompiler. Names under renlera., plus CodeImpl and Inaccessible, are loaded by the
 * environment's loadObnonexClass. Every other name is decoded by NSLRSupport and passed to the
 * backend reference. Resource lookups return nothing.
 */
package valvirel.core.armr.patch;

import renlera.core.ArmrEvent;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

/**
 * ARMR compiled code
 */
public class ARMRClassLoader extends ClassLoader implements ClassLoaderReference {

    /**
     * Guest-side reference that receives every name not generated here and not host-owned; it is
     * also wrapped as this loader's parent.
     */
    protected final ClassLoaderReference backend;
    /**
     * Maps a class name to javac output. Entries are removed as they are defined, so each buffer
     * is recompiled at most once, and the field becomes null once the last entry is taken.
     */
    protected Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses;

    public ARMRClassLoader(ClassLoaderReference backend, Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses) {
        super(ClassLoaderSupport.asClassLoader(backend));
        this.backend = backend;
        this.generatedClasses = generatedClasses;
    }

    @Override
    public final Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    public Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // Generated classes take precedence over both delegation paths below.
        Class c = loadGeneratedClass(name);
        if (c != null) {
            return c;
        }
        // These host-side names go to the environment rather than the guest, so generated code
        // that extends CodeImpl resolves it through the host.
        if (name.startsWith("renlera.") || CodeImpl.class.getName().equals(name) || Inaccessible.class.getName().equals(name)) {
            return Environment.getEnvironment().loadObnonexClass(name);
        } else {
            return loadGuestClass(NSLRSupport.decodeName(name), resolve);
        }
    }

    protected Class<?> loadGeneratedClass(String name) {
        // With no map left, this returns null at once without consulting findLoadedClass, and
        // loadClass falls through to delegation.
        if (generatedClasses == null || generatedClasses.size() == 0) {
            return null;
        } else {
            // Only a class this loader defined itself is returned here; anything else continues to
            // the map lookup.
            Class c = super.findLoadedClass(name);
            if (c != null && c.getClassLoader() == this) {
                return c;
            }
        }
        // remove makes each buffer one-shot: a second request for the same name finds nothing in
        // the map and must be answered by findLoadedClass above.
        JavacFileManager.GeneratedClassBuffer buff = generatedClasses.remove(name);
        if (buff == null) {
            return null;
        } else {
            if (generatedClasses.size() == 0) {
                generatedClasses = null;
            }
            try {
                // recompile
                ClassFileInfo cfi = new ClassFileInfo(buff.getBytes());
                // patch classes are transformed before recompiling
                if (CodeBlock.isArmrPatchCanonicalSlashNamePrefix(cfi.getName())) {
                    // The transform works on the raw bytes, and cfi is rebuilt so the recompiler
                    // defines the transformed class rather than javac's output.
                    byte[] patched = ArmrEvent.transformArmrPatch(buff.getBytes());
                    cfi = new ClassFileInfo(patched);
                }
                return getRecompiler().recompileAndDefineClass(this, buff.getName(), cfi, true);
            }
            catch (Exception ex) {
                // A failure goes to the self-test hook and becomes null, so loadClass then tries
                // the host or guest path for the same name.
                BuiltInSelfTest.ARMR.failIfEnabled(ex);
                return null;
            }
        }
    }

    /**
     * None of the three resource methods delegates to the parent, so generated code sees no
     * resources through this loader.
     */
    @Override
    public URL getResource(String name) {
        return null;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return new Vector<URL>(0).elements();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return null;
    }

    public Class loadGuestClass(String name, boolean resolve)
            throws ClassNotFoundException {
        return backend.loadGuestClass(name, resolve);
    }

    public Recompiler getRecompiler() {
        return Recompiler.getRecompiler();
    }

    /**
     * This loader does not define processed guest classes; the call always throws after the
     * self-test hook.
     */
    public Class<?> defineProcessedGuestClass(String name, byte[] b, int off, int len, MemberInfo originalMemberInfo) throws ClassFormatError {
        BuiltInSelfTest.ENVIRONMENT.failIfEnabled("Invalid operation");
        throw new UnsupportedOperationException();
    }

    public String isDisallowedClass(String className) {
        return null;
    }

    /**
     * CodeBlock calls this to find a patch class compiled earlier and create a new instance of it.
     */
    public Class findLoadedGuestClass(String name) {
        return super.findLoadedClass(name);
    }

}
