package obnonex.safezone;

import java.lang.instrument.Instrumentation;

import obnonex.Container;

/**
 * Stands for the application's main class and other agents' entry classes while the Container
 * is the system class loader: main starts the guest, the agent entries do nothing on the host
 * (those agents are handed to the guest).
 */
public class Proxy {

    private Proxy() { }

    public static void main(final String[] args) {
        Container.main(args);
    }

    public static void premain(final String args, final Instrumentation inst) {
    }

    public static void agentmain(final String args, final Instrumentation inst) {
    }
}
