package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatch;
import renlera.impl.core.ArmrAppImpl;
import renlera.java.JavaFrame;
import renlera.patch.Frame;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.env.KeepClassMember;

/**
 * The base <i>renlera</i> ARMR callback class.
 * <p>
 * This abstract class is extended by generated code for the invocation
 * of an <i>renlera</i> patch callback in the context of a patch;
 * it includes final implementations for interacting with the
 * <i>renlera</i> interface.
 */
@Inaccessible
public abstract class CodeImpl {

    /**
     * Prefix of every generated simple name, e.g. CodeImpl1; also used to recognise those classes
     * by name.
     */
    public static final String PATCH_CLASS_NAME_PREFIX = "CodeImpl";
    /**
     * This must stay equal to this class's own internal name.
     */
    public static final String PATCH_CLASS_SUPER_NAME_SLASH = "valvirel/core/armr/patch/CodeImpl";

    private Class<?> patchedClass;

    /**
     * The patch rule this code belongs to.
     */
    ArmrPatch patchRule;

    /**
     * Logger for the events of {@link #patchRule}.
     */
    ArmrLogger logger;

    @KeepClassMember
    public void load() throws Throwable { }

    /**
     * Delegates so that a subclass overriding only patch(Frame) is still run for Java frames.
     */
    @KeepClassMember
    public void patch(JavaFrame frame) throws Throwable {
        patch((Frame)frame);
    }

    @KeepClassMember
    public void patch(Frame frame) throws Throwable { }

    @KeepClassMember
    public void unload() throws Throwable { }

    /**
     * Resolved lazily through the generated class's loader and cached. "com/x/Foo.bar()V" yields
     * "com.x.Foo". Any lookup failure is rethrown as NoClassDefFoundError with the original as
     * cause.
     */
    @KeepClassMember
    public final Class<?> getPatchedClass() {
        if(patchedClass == null) {
            try {
                final ClassLoader cl = getClass().getClassLoader();
                String functionName = patchRule.getFunction().getFunctionName().toString();
                // determine class name from function name
                patchedClass = cl.loadClass(functionName.substring(0,functionName.indexOf('.')).replace('/','.'));
            } catch (Exception ex) {
                NoClassDefFoundError ncdfe = new NoClassDefFoundError(ex.toString());
                ncdfe.initCause(ex);
                throw ncdfe;
            }
        }
        return patchedClass;
    }

    @KeepClassMember
    public void saveValue(String key, Object value) {
        ((ArmrAppImpl)patchRule.getApp()).saveValue(key, value);
    }

    @KeepClassMember
    public Object restoreValue(String key) {
        return ((ArmrAppImpl)patchRule.getApp()).restoreValue(key);
    }

}
