package valvirel.core.env;

/**
 * Base of the class loaders the agent owns. The environment counts every instance as an agent
 * loader: code they define is never recompiled and is never handed out as the application's latest
 * user-defined loader.
 */
public abstract class ValvirelClassLoader extends ClassLoader {

    protected ValvirelClassLoader(ClassLoader parent) {
        super(parent);
    }
}
