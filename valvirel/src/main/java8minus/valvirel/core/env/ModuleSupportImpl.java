package valvirel.core.env;

/**
 * Java 8 and earlier have no modules: every JDK package is open to reflection already.
 */
public final class ModuleSupportImpl extends ModuleSupport {

    @Override
    protected void addOpensForJREImpl(String[] packageNames) {
    }
}
