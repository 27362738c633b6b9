package valvirel.core.env;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import valvirel.core.Main;
import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * Java 9 and later: opens JDK packages to the unnamed module of core.jar's class loader through
 * {@link Instrumentation#redefineModule}, as <code>--add-opens module/package=ALL-UNNAMED</code>
 * would on the command line.
 */
public final class ModuleSupportImpl extends ModuleSupport {

    private static final boolean TRACE = Flag.getBoolean(UserOptions.TRACE_MODULE_SUPPORT);

    @Override
    protected void addOpensForJREImpl(String[] packageNames) {
        Instrumentation inst = Main.getInstrumentation();
        Set<Module> agent = Collections.singleton(ModuleSupportImpl.class.getModule());
        for (String packageName : packageNames) {
            Module owner = findModule(packageName);
            // A package this JRE does not have needs no opening.
            if (owner == null) {
                continue;
            }
            try {
                inst.redefineModule(owner, Collections.<Module>emptySet(), Collections.<String, Set<Module>>emptyMap(),
                        Collections.singletonMap(packageName, agent), Collections.<Class<?>>emptySet(),
                        Collections.<Class<?>, List<Class<?>>>emptyMap());
            } catch (RuntimeException e) {
                throw new IllegalStateException(Messages.MODULE_SUPPORT_FAILURE, e);
            }
            if (TRACE) {
                ConsoleLogger.debug("TraceModuleSupport", "opened " + owner.getName() + "/" + packageName);
            }
        }
    }

    private static Module findModule(String packageName) {
        for (Module module : ModuleLayer.boot().modules()) {
            if (module.getPackages().contains(packageName)) {
                return module;
            }
        }
        return null;
    }
}
