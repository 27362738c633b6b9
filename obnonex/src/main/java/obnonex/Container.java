package obnonex;

import java.lang.instrument.Instrumentation;

import obnonex.safezone.Configuration;
import obnonex.safezone.Help;
import obnonex.safezone.Loader;

/**
 * Class to provide the Java Agent entry point to the Obnonex Java container.
 */
public final class Container extends Loader {
    /** The one and only Loader instance associated with this Container. */
    private static volatile Container LOADER;

    /**
     * @throws UnsupportedOperationException if called after initial call.
     */
    public Container(final ClassLoader parent) throws Exception {
        super(parent);
        // Only one Container may exist. A second construction throws, but only after the
        // superclass constructor has already run.
        if (LOADER != null) {
            throw new UnsupportedOperationException(Messages.AGENT_INTIALIZED_EXCEPTION);
        }
        LOADER = this;
    }

    public static void install() {
        // Boots the VM only when no Container has been constructed yet.
        if (LOADER == null) {
            bootVM();
        }
    }

    /**
     * Java Agent entry point for attaching from the command line.
     *
     * @param args additional arguments passed to command line of Container.
     */
    public static void premain(final String args, final Instrumentation inst) {
        Loader.premain(args, inst);
    }

    /**
     * Java Agent entry point for attaching via the VirtualMachine.attach() API.
     *
     * @throws UnsupportedOperationException always.
     */
    public static void agentmain(final String args, final Instrumentation inst) throws Exception {
        // Late attach is always rejected because the agent must be given at JVM startup.
        throw new UnsupportedOperationException(Messages.UNSUPPORTED_STARTUP_ORDER_EXCEPTION);
    }

    /**
     * Activates the Obnonex agent and starts the JVC main.
     */
    public static void main(final String[] args) {
        // sanity checks before making any changes
        if (Help.showHelp(args)) {
            return;
        }

        // With no Container instance there is nothing to start main on, so a support message goes
        // to stderr and main returns.
        if (LOADER == null) {
            Configuration.getSystemErr().println(Messages.PLEASE_CONTACT);
            Configuration.getSystemErr().flush();
            return;
        }

        LOADER.startJVCMain(args);
    }

}
