/*
 * Starts the agent from a class loader that only the Container class may extend, and that is
 * created once and only when the agent jar was given with -javaagent. BootSequence is one shared
 * state that only moves forward and decides which steps may still run. premain checks properties,
 * picks the product and publishes capabilities, then either starts core.jar in its own class
 * loader at once or, for ENTERPRISE, stores its inputs for startJVCMain. startJVCMain adds the
 * host jar to the bootstrap search and calls the host launcher. bootError halts the VM on any
 * failure after construction.
 */
package obnonex.safezone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import obnonex.Container;
import obnonex.Messages;
import obnonex.Product;
import obnonex.ai.CapabilityContainer;
import obnonex.apip.ApipDebugHelpers;
import obnonex.apip.DebugDiscoveryListener;
import obnonex.apip.RemoteDiscoveryListener;
import obnonex.apip.SimpleDiscoveryRequestStatus;
import obnonex.configuration.RuleConfigurationChangeNotifier;
import obnonex.connectivity.SSLUtils;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerInitializer;
import obnonex.events.HostEvents;
import obnonex.properties.ObnonexProperties;
import obnonex.utils.Flag;
import obnonex.utils.ReflectUtils;

/**
 * Launcher for the Agent
 *
 */
public abstract class Loader extends URLClassLoader {

    /**
     * Set by premain and read again in startCoreMain and startJVCMain.
     */
    private static Product product;
    /**
     * This and the next three fields are written only by premainJVC, on its first successful call,
     * and read later by startJVCMain.
     */
    private static Instrumentation instrumentAPI;
    private static HostEvents hostEvents;
    private static RuleConfigurationChangeNotifier ruleChangeNotifier;
    private static RemoteDiscoveryListener remoteApiDiscoveryListener;
    /**
     * Stays null until startJVCMain builds it, so until then getResource and getResources go
     * straight to the ext dirs loader.
     */
    private static Object hostJarResources;

    /**
     * The order of the constants matters: isAfter, isBefore and set compare ordinals, so ERROR,
     * being last, blocks every later set.
     */
    enum BootSequence {

        UNBOOTED,
        INITIALIZE,
        PREMAIN,
        BOOTED,
        ERROR;

        /**
         * Only set() writes this value, and it is shared by all callers.
         */
        private static BootSequence current = UNBOOTED;

        /**
         * True when the current state lies later than this one; for example UNBOOTED.isAfter()
         * becomes true as soon as INITIALIZE is set.
         */
        private boolean isAfter() {
            return current.ordinal() > this.ordinal();
        }


        /**
         * True when the current state lies earlier than this one; BOOTED.isBefore() holds while
         * the state is UNBOOTED, INITIALIZE or PREMAIN.
         */
        private boolean isBefore() {
            return current.ordinal() < this.ordinal();
        }

        boolean isCurrent() {
            return current == this;
        }

        /**
         * Moves forward only and reports whether it did, so each state can be entered at most
         * once; a second INITIALIZE.set() returns false, which callers use as a run-once guard.
         */
        private boolean set() {
            if( this.ordinal() > current.ordinal() ) {
                current = this;
                return true;
            }
            return false;
        }
    }

    /**
     * Filled lazily on the first loadClass call; it maps the requested class names to the proxy
     * classes that stand for them.
     */
    private Map<String, Class<?>> proxyClasses;

    /**
     * The empty URL array gives this loader no search path of its own; loadClass decides where
     * every class comes from.
     */
    public Loader( ClassLoader parent) throws Exception {
        super( new URL[0], parent );
        if( getClass() != Container.class) {
            throw new UnsupportedOperationException( "Illegal subclass" );
        }
        // This throw lies outside the try below, so a second construction reaches the caller
        // instead of going through bootError.
        if( ! BootSequence.INITIALIZE.set() ) {
            throw new UnsupportedOperationException( "Already loaded" );
        }
        try {
            // The value is read back to confirm that setting the context class loader took effect.
            final Thread current = Thread.currentThread();
            current.setContextClassLoader( this );
            if( current.getContextClassLoader() != this ) {
                throw new IllegalStateException( "Could not initialize context class loader" );
            }
            // The ObnonexAgent property holds the path of the agent jar; null means the agent was
            // not started from that jar.
            final String thisJar = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("ObnonexAgent");
            if( thisJar == null ) {
                throw new UnsupportedOperationException( "obnonex.jar file cannot be found. " +
                        "Please load Obnonex with \"-javaagent:obnonex.jar\"." ) ;
            }
            // File.equals compares pathnames, not canonical paths, so "./obnonex.jar" and
            // "obnonex.jar" do not match.
            for(String arg : VMManagementHelper.getVmArguments()) {
                // Only -javaagent: arguments are compared; the first one whose path equals thisJar
                // ends the constructor normally.
                if( !arg.startsWith("-javaagent:") ) {
                    continue;
                }
                final String agentPath = Configuration.getJavaAgentPath( arg );
                if (agentPath != null && (new File( agentPath ).equals( new File( thisJar ) ))) {
                    return; // obnonex.jar is the correct javaagent
                }
            }
            // Reached when no argument matched; this and every other throwable in the try go to
            // bootError, which halts because INITIALIZE is already set.
            throw new UnsupportedOperationException( "Obnonex must load from obnonex.jar using \"-javaagent:\" option" );
        } catch ( Throwable t ) {
            bootError( t );
        }
    }

    @Override
    public final Class<?> loadClass( String name ) throws ClassNotFoundException {
        return loadClass( name, false );
    }

    @Override
    public final Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
        // Returns the Container class that is already loaded, so this loader never defines a
        // second copy of it.
        if( name.equals( Container.class.getName() ) ) {
            return Container.class;
        }
        // The map is built on first use and not rebuilt afterwards.
        if( proxyClasses == null ) {
            proxyClasses = Configuration.loadProxyClasses();
        }
        // Names found in the map are served by getNamedProxyClass; every other name goes to the
        // ext dirs loader, not to the parent passed to the constructor.
        Class<?> proxyClass = proxyClasses.get( name );
        if( proxyClass != null ) {
            return getNamedProxyClass( name, proxyClass );
        }
        return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().loadClass(name);
    }

    /**
     * A class of the asked name extending the proxy class, defined once: Java 9+ launchers load the
     * main class with Class.forName, which refuses a class of another name. It inherits the proxy's
     * main, premain and agentmain.
     */
    private synchronized Class<?> getNamedProxyClass( String name, Class<?> proxyClass ) {
        // Makes repeat requests return the class defined the first time; the method is
        // synchronized, so two threads can't both reach defineClass for one name, which would
        // throw LinkageError.
        final Class<?> loaded = findLoadedClass( name );
        if( loaded != null ) {
            return loaded;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream classFile = new DataOutputStream( bytes );
        try {
            classFile.writeInt( 0xCAFEBABE );
            classFile.writeInt( 51 ); // minor 0, major 51 (Java 7)
            // constant pool: #1 this name, #2 this class, #3 super name, #4 super class
            classFile.writeShort( 5 );
            // Tag 1 is CONSTANT_Utf8; writeUTF writes a 2-byte length followed by modified UTF-8,
            // the layout the class file format expects.
            classFile.writeByte( 1 );
            classFile.writeUTF( name.replace( '.', '/' ) );
            // Tag 7 is CONSTANT_Class, followed by the index of its Utf8 name, here #1.
            classFile.writeByte( 7 );
            classFile.writeShort( 1 );
            classFile.writeByte( 1 );
            classFile.writeUTF( proxyClass.getName().replace( '.', '/' ) );
            classFile.writeByte( 7 );
            classFile.writeShort( 3 );
            classFile.writeShort( 0x0021 ); // public super
            // this_class points at #2 and super_class at #4.
            classFile.writeShort( 2 );
            classFile.writeShort( 4 );
            // Eight zero bytes make the four 2-byte counts for interfaces, fields, methods and
            // attributes.
            classFile.writeLong( 0 ); // no interfaces, fields, methods or attributes
        } catch( IOException never ) {
            throw new IllegalStateException( never );
        }
        // When it defines the class, the JVM resolves the superclass name through this loader's
        // loadClass, so the proxy class name has to be reachable from there.
        return defineClass( name, bytes.toByteArray(), 0, bytes.size() );
    }

    @Override
    public URL getResource( String name ) {
        // Host jar resources are looked up first once set, through a reflective findResource(name,
        // false); a null result or any exception falls through to the ext dirs loader.
        if( hostJarResources != null ) {
            try {
                URL resource = (URL) ReflectUtils.invokeMethod(
                        hostJarResources.getClass(),
                        hostJarResources,
                        "findResource",
                        new Class[] { String.class, boolean.class },
                        name, false);
                if( resource != null ) {
                    return resource;
                }
            } catch( java.lang.Exception ignore ) {
                // The failure is logged only at debug level and the lookup carries on.
                Logger.getInstance().debug("getResource() failure: " + ignore.getMessage());
            }
        }
        return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().getResource( name );
    }

    @Override
    public Enumeration<URL> getResources( String name ) throws IOException {
        // Any non-null enumeration from the host jar is returned as it is, without adding results
        // from the ext dirs loader.
        if( hostJarResources != null ) {
            try {
                Enumeration<URL> resources = (Enumeration<URL>) ReflectUtils.invokeMethod(
                        hostJarResources.getClass(),
                        hostJarResources,
                        "findResources",
                        new Class[] { String.class, boolean.class },
                        name, false);
                if( resources != null ) {
                    return resources;
                }
            } catch( java.lang.Exception ignore ) {
                Logger.getInstance().debug("getResource() failure: " + ignore.getMessage());
            }
        }
        return UpgradeVMBootSupport.getVM().getExtDirsClassLoader().getResources( name );
    }


    /**
     * Does nothing unless a container home is configured; a failure during boot halts the VM
     * through bootError.
     */
    protected static void bootVM() {
        // Boot only when a container home is configured
        if( Configuration.hasContainerHome() ) {
            try {
                UpgradeVMBootSupport.getVM().boot();
            } catch( Throwable fail ) {
                bootError( fail );
            }
        }
    }

    /**
     * Synchronized on the class, so two premain calls run one after the other, and
     * BootSequence.PREMAIN lets only the first one take effect.
     */
    protected static synchronized void premain( final String args, final Instrumentation inst ) {
        final Logger logger = Logger.getInstance();
        Configuration.logBootInfo( logger );
        try {
            // Invalid boot properties halt the VM here, unless the state is still UNBOOTED, in
            // which case bootError returns and the startup continues.
            Configuration.OBNONEX_PROPERTIES.verifyBootProperties();
        }
        catch (Exception invalidPropertiesException) {
            bootError(invalidPropertiesException);
        }

        // Runs before any controller connection is made, so that connection already uses the
        // chosen SSL setting.
        disableSSLValidationIfNeeded(Configuration.OBNONEX_PROPERTIES);

        final String agentEnvironment = Flag.getValue( "com.obnonex.AgentEnvironment" );
        // The product is null when the environment value is not recognised, and the next line
        // halts the VM with status 1.
        product = Product.getCurrentlyRunning( agentEnvironment );
        haltOnUnknownProduct( product, Messages.invalidAgentEnvironment(agentEnvironment) );
        logger.config( Messages.startingProduct( product ) );
        // Must run before initCapabilities, which reads product.getArmrInfo().getVersions().
        product.initializeArmrInfo();

        // The four objects are created once and passed both to the capability map and to the
        // startup path, so both sides share the same instances.
        final SimpleDiscoveryRequestStatus apiDiscoveryStatus = new SimpleDiscoveryRequestStatus();
        final HostEvents hostEvents = new HostEvents();
        final RuleConfigurationChangeNotifier ruleChangeNotifier = new RuleConfigurationChangeNotifier();
        final RemoteDiscoveryListener remoteApiDiscoveryListener = RemoteDiscoveryListener.newInstance();

        initCapabilities( product, hostEvents, apiDiscoveryStatus, ruleChangeNotifier, remoteApiDiscoveryListener );
        // ENTERPRISE only stores its state here and starts later in startJVCMain; every other
        // product starts core.jar now.
        if( Product.ENTERPRISE.equals( product ) ) {
            premainJVC( inst, hostEvents, ruleChangeNotifier, remoteApiDiscoveryListener );
        }
        else {
            startCoreMain( args, inst, hostEvents, apiDiscoveryStatus, ruleChangeNotifier, remoteApiDiscoveryListener );
        }
    }

    private static void initCapabilities(final Product product,
                                         final HostEvents hostEvents,
                                         final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
                                         final RuleConfigurationChangeNotifier ruleChangeNotifier,
                                         final RemoteDiscoveryListener remoteApipDiscoveryListener) {

        // Build the capability map that will be passed to the agent interface.
        final Map<String,Object> capabilities = new HashMap<>();
        // The keys are the names under which the agent interface finds each object.
        capabilities.put("armr.supportedArmrVersions", product.getArmrInfo().getVersions());
        capabilities.put("events.common", hostEvents);

        Flag.getValue( "com.obnonex.apip.folder" );
        final Object debugApipListener = getDebugApiDiscoveryV1Capability();
        // A debug listener, created only when com.obnonex.apip.folder is set, replaces the remote
        // listener.
        capabilities.put("apip.discovery.callback", debugApipListener != null ? debugApipListener :
            remoteApipDiscoveryListener);
        capabilities.put("apip.discovery.request", apiDiscoveryStatus);
        capabilities.put("configuration.ruleFile", ruleChangeNotifier);
        // A value that isn't a number makes Integer.parseInt throw NumberFormatException, which is
        // not caught in this method.
        final String discoveryDelay = Flag.getValue( "com.obnonex.apip.discovery.delay" );
        if( discoveryDelay != null ) {
            ApipDebugHelpers.scheduleApiDiscovery(apiDiscoveryStatus, Integer.parseInt(discoveryDelay));
        }
        publishCapabilities(capabilities);

    }


    /**
     * The map is set on the CapabilityContainer loaded here, and also on the copy loaded by the
     * parent of the system class loader when that is a different Class, because each copy keeps
     * its own static state.
     */
    private static void publishCapabilities(final Map<String, Object> capabilities) {
        CapabilityContainer.setCapabilities(capabilities);

        // Parent of the system class loader
        final ClassLoader coreClassloaderParent = getCoreClassloaderParent();
        try {
            // A missing class or a reflection failure is caught below and logged at info level; it
            // does not stop the startup.
            final Class<?> bootCapability = coreClassloaderParent.loadClass(CapabilityContainer.class.getName());
            // Avoid setting capabilities twice when CapabilityContainer is loaded once
            if (bootCapability != null && bootCapability != CapabilityContainer.class) {
                final Method setCapabilitiesMethod = bootCapability.getMethod("setCapabilities", Map.class);
                setCapabilitiesMethod.invoke(null, capabilities);
            }
        } catch (Exception e) {
            Logger.getInstance().info("Failed to apply Agent Interface class loading workaround: " + e.getMessage());
        }
    }

    /**
     * Returns null when the flag is unset; otherwise the listener writes to Obnonex.Bootstrap.log
     * inside that folder.
     */
    private static Object getDebugApiDiscoveryV1Capability() {
        final String apipFolder = Flag.getValue( "com.obnonex.apip.folder" );
        return apipFolder == null ? null : new DebugDiscoveryListener(new File(apipFolder, "Obnonex.Bootstrap.log"));
    }

    /**
     * Runtime.halt ends the VM at once, without running shutdown hooks.
     */
    private static void haltOnUnknownProduct( final Product product, final String message ) {
        if( product != null ) {
            return;
        }
        System.err.println( message );
        Runtime.getRuntime().halt( 1 );
    }

    /**
     * Only the call that moves the state to PREMAIN stores its arguments; any later call changes
     * nothing, and a bad command line halts the VM.
     */
    private static void premainJVC(
            final Instrumentation inst,
            final HostEvents hostEventsToUse,
            final RuleConfigurationChangeNotifier ruleChangeNotifierToUse,
            final RemoteDiscoveryListener remoteApiDiscoveryListenerToUse ) {
        if( BootSequence.PREMAIN.set() ) {
            instrumentAPI = inst;
            hostEvents = hostEventsToUse;
            ruleChangeNotifier = ruleChangeNotifierToUse;
            remoteApiDiscoveryListener = remoteApiDiscoveryListenerToUse;
            try {
                Configuration.verifyCommandLine();
            } catch( Throwable fail ) {
                bootError( fail );
            }
        }
    }

    private static void logObnonexActivation() {
        Logger.getInstance().info( "Activating Obnonex Agent." );
    }

    /**
     * Chooses a folder inside core.jar by host Java version; for example core.jar on Java 11 gives
     * jar:file:.../core.jar!/Java9plus/.
     */
    private static URL getJavaVersionSpecificURLInCoreJar(File coreJarFile) throws Exception {
        final String versionSpecificFolder = Configuration.IS_HOST_JAVA_8_MINUS ?
                "Java8minus" :
                "Java9plus";
        return new URL( "jar:" + coreJarFile.toURI().toURL().toString() + "!/" + versionSpecificFolder + "/" );
    }

    /**
     * Connects to the controller, builds an isolated class loader over core.jar and calls
     * valvirel.core.Main.startAgent; any throwable halts the VM.
     */
    private static void startCoreMain(
            final String args,
            final Instrumentation instrumentAPI,
            final HostEvents hostEvents,
            final SimpleDiscoveryRequestStatus apiDiscoveryStatus,
            final RuleConfigurationChangeNotifier ruleChangeNotifier,
            final RemoteDiscoveryListener remoteApiDiscoveryListener ) {
        try {
            // Returns quietly when PREMAIN was already reached, so core is never started twice.
            if ( ! BootSequence.PREMAIN.set() ) {
                return ;
            }
            final String obnonexHome = Configuration.verifyObnonexHome();
            Configuration.logHostInfo();
            logObnonexActivation();
            haltOnUnknownProduct( product, "Product configured is not one of \"Upgrade\", \"Patch\" or \"Secure\". Please verify your configuration." );

            // Starts connection to the MC
            ControllerInitializer.initializeCommunicationWithMC( product,
                    obnonexHome, args, hostEvents, apiDiscoveryStatus, ruleChangeNotifier, remoteApiDiscoveryListener);

            final File coreJarfile = new File(Configuration.OBNONEX_PROPERTIES.getObnonexProperty( "ObnonexHome" ), "core.jar");

            // URLClassLoader searches its URLs in order, so a class found in both places comes
            // from the jar root rather than the version folder.
            final URL[] urls =  new URL[] {
                    coreJarfile.toURL(),
                    getJavaVersionSpecificURLInCoreJar(coreJarfile)
            };

            // core.jar gets its own class loader, parented above the system class loader
            final URLClassLoader coreClassLoader = new URLClassLoader(urls, getCoreClassloaderParent()) {

                @Override
                public Class loadClass(String name) throws ClassNotFoundException {
                    return loadClass(name, false);
                }

                private boolean isClassPresentInCoreJar(String name) {
                    return name.startsWith("org.objectweb.") || name.startsWith("org.antlr.");
                }

                private boolean isClassPresentInCompilerJar(String name) {
                    return name.startsWith("com.sun.source.") ||
                            name.startsWith("com.sun.tools.") ||
                            name.startsWith("javax.annotation.processing.") ||
                            name.startsWith("javax.lang.model.") ||
                            name.startsWith("javax.tools.");
                }

                // Packages counted as part of core.jar are loaded from this loader only, compiler
                // packages are tried here first and then in the parent, and every other name goes
                // to the parent first.
                @Override
                public Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                    // First, check if the class has already been loaded
                    Class clazz = super.findLoadedClass(name);
                    if (clazz == null) {
                        if(isClassPresentInCoreJar(name))
                        {
                            // A missing core-jar class throws ClassNotFoundException here; the
                            // parent is never asked.
                            clazz = findClass(name);
                        }
                        else if(isClassPresentInCompilerJar(name))
                        {
                            try {
                                clazz = findClass(name);
                            }catch (ClassNotFoundException failed){
                                // Not found in core.jar: rethrow when UseSystemCompiler is set,
                                // otherwise delegate to the parent
                                if(Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse( "UseSystemCompiler" )) {
                                    throw failed;
                                }else {
                                    clazz = super.loadClass(name, resolve);
                                }
                            }
                        }
                        else
                        {
                            clazz = super.loadClass(name, resolve);
                        }

                    }
                    // Resolution happens for every path, including a class that was already
                    // loaded.
                    if (resolve) {
                        resolveClass(clazz);
                    }
                    return clazz;
                }

                @Override
                public Class findClass(String name) throws ClassNotFoundException {
                    // Trampoline classes are never defined from core.jar, so they must come from a
                    // parent loader.
                    if( name.startsWith("valvirel.core.trampolines.")){
                        throw new ClassNotFoundException( name );
                    }
                    return super.findClass(name);
                }

                @Override
                public URL getResource(String name) {
                    return findResource(name);
                }

                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    return findResources(name);
                }
            };

            // Properties are exported with no main arguments before core is loaded.
            Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(new String[0]);

            final Class valvirelClass = coreClassLoader.loadClass( "valvirel.core.Main" );
            final Method mainMethod = valvirelClass.getDeclaredMethod( "startAgent", Instrumentation.class);
            mainMethod.setAccessible( true );
            // BOOTED is set before the invoke, so startAgent runs after the state has left
            // PREMAIN; if it can't be set, bootError halts the VM.
            if( ! BootSequence.BOOTED.set() ) {
                bootError( "Failed to set boot status to " + BootSequence.BOOTED );
            }
            // An exception thrown by startAgent arrives wrapped in InvocationTargetException and
            // reaches the catch below.
            mainMethod.invoke( null, instrumentAPI);
        } catch( Throwable t ) {
            // Every throwable except a ControllerException prints its stack trace first; all of
            // them then halt the VM through bootError.
            if( ! ( t instanceof ControllerException ) ) {
                t.printStackTrace( Configuration.getSystemErr() );
            }
            bootError( t );
        }
    }


    /**
     * Well-known result: the platform class loader on Java 9 and later, the extension class loader
     * on Java 8.
     */
    private static ClassLoader getCoreClassloaderParent() {
        // Parent of the system class loader
        return ClassLoader.getSystemClassLoader().getParent();
    }

    /**
     * Java 7 or older maps to Java7, Java 8 to Java8, and every later version to Java11.
     */
    private static URL getJavaVerionsSpecificURLInHostJar(File hostJarFile) throws Exception {
        final String versionSpecificFolder = Configuration.IS_HOST_JAVA_7_MINUS ?
                "Java7" :
                Configuration.IS_HOST_JAVA_8 ?
                        "Java8" :
                        "Java11";
        return new URL("jar:" + hostJarFile.toURI().toURL().toString() + "!/" + versionSpecificFolder + "/");
    }

    /**
     * Runs only while the state is after UNBOOTED and before BOOTED; outside that window the call
     * does nothing and reports nothing.
     */
    protected void startJVCMain(final String mainArgs[]) {
        if( BootSequence.UNBOOTED.isAfter() && BootSequence.BOOTED.isBefore() ) {
            // A state of INITIALIZE here means premainJVC never ran, so the VM halts.
            if( ! BootSequence.PREMAIN.isCurrent()) {
                bootError( "Premain initialization has not occurred" );
            }
            try {
                final String obnonexHome = Configuration.verifyObnonexHome();
                Configuration.logHostInfo();
                ElevateConfiguration.logGuestInfo();
                logObnonexActivation();
                // No need to start controller with Unit Tests
                if (!Configuration.OBNONEX_PROPERTIES.isSpecifiedByUser("com.obnonex.debug.unittest")) {
                    ControllerInitializer.initializeCommunicationWithMC(product,
                            obnonexHome, mainArgs, hostEvents, null, ruleChangeNotifier, remoteApiDiscoveryListener);
                }
                try {
                    // Tries the URLClassPath constructor of JDK 9 and later, which takes URL[] and
                    // AccessControlContext, then falls back to the Java 8 one that takes URL[]; if
                    // both fail, the outer catch halts the VM.
                    hostJarResources = ReflectUtils.newInstance(
                            "jdk.internal.loader.URLClassPath",
                            new Class[] {URL[].class, AccessControlContext.class},
                            new URL[0],
                            AccessController.getContext()
                    );
                } catch (Exception e) {
                    hostJarResources = ReflectUtils.newInstance(
                            "sun.misc.URLClassPath",
                            new Class[] {URL[].class},
                            new Object[] { new URL[0] });
                }
                final File hostJarFile = new File( Configuration.OBNONEX_PROPERTIES.getObnonexProperty( "ObnonexHome" ), Configuration.HOST_JAR_FILENAME);

                // The host jar goes on the bootstrap search path so that its classes load there,
                // which is why Class.forName below passes a null loader.
                instrumentAPI.appendToBootstrapClassLoaderSearch( new JarFile( hostJarFile ) );
                // The same jar, followed by its version folder, is added to hostJarResources so
                // that getResource finds its resources in that order.
                ReflectUtils.invokeMethod(
                        hostJarResources.getClass(),
                        hostJarResources,
                        "addURL",
                        new Class[] {URL.class},
                        hostJarFile.toURL());

                ReflectUtils.invokeMethod(
                        hostJarResources.getClass(),
                        hostJarResources,
                        "addURL",
                        new Class[] {URL.class},
                        getJavaVerionsSpecificURLInHostJar(hostJarFile));

                Configuration.OBNONEX_PROPERTIES.exportObnonexProperties(mainArgs);

                // The export method chosen by launch mode fills this list and also returns the
                // guest main class and its arguments.
                final ArrayList<String> guestInputArgs = new ArrayList<>();
                final String[] guestMainAndArgs;
                switch( ElevateLaunchMode.getCurrent() ) {
                    case JNI:
                        guestMainAndArgs = Configuration.exportJNIModeCommands( guestInputArgs, mainArgs );
                        break;
                    case ADVANCED:
                        guestMainAndArgs = Configuration.exportAdvancedLaunchModeCommands( guestInputArgs, mainArgs );
                        break;
                    default:
                        guestMainAndArgs = Configuration.exportLegacyLaunchModeCommands( guestInputArgs, mainArgs );
                }
                // A null loader means the bootstrap loader, and true runs the class's static
                // initialisation.
                final Class<?> valvirelClass = Class.forName( "valvirel.host.launcher.Main", true, null );
                final Method mainMethod = valvirelClass.getDeclaredMethod( "main", Instrumentation.class, String[].class );
                mainMethod.setAccessible( true );
                if( ! BootSequence.BOOTED.set() ) {
                    bootError( "Failed to set boot status to " + BootSequence.BOOTED );
                }
                // Input arguments come first; for example 2 of them and 3 main entries give a
                // 5-slot array with the main entries at indexes 2 to 4.
                final String[] guestArgs = new String[ guestInputArgs.size() + guestMainAndArgs.length ];
                System.arraycopy( guestInputArgs.toArray(), 0, guestArgs, 0, guestInputArgs.size() );
                System.arraycopy( guestMainAndArgs, 0, guestArgs, guestInputArgs.size(), guestMainAndArgs.length );
                mainMethod.invoke( null, instrumentAPI, guestArgs );

            } catch( Throwable t ) {
                bootError( t );
            }

        }
    }


    /**
     * Returns without halting while the state is UNBOOTED; otherwise it logs only on the first
     * move to ERROR and then always halts with status 1.
     */
    private static void bootError( Throwable error ) {

        if( ! BootSequence.UNBOOTED.isAfter() ) {
            return;
        }
        if( BootSequence.ERROR.set() ) {
            Logger.getInstance().severe(error);
        }
        Runtime.getRuntime().halt( 1 );
    }

    /**
     * Follows the same rules as the Throwable version, but logs the message text.
     */
    public static void bootError( String message ) {
        if( ! BootSequence.UNBOOTED.isAfter() ) {
            return;
        }
        if( BootSequence.ERROR.set() ) {
            Logger.getInstance().severe( message );
        }
        Runtime.getRuntime().halt( 1 );
    }

    void appendToClassPathForInstrumentation(String path) {
    }

    public static void disableSSLValidationIfNeeded(final ObnonexProperties obnonexProperties) {
        // SSLUtils.disableSSLCertificateValidation is called only when the check below holds.
        if(shouldDisableSSLCertificateValidation(Configuration.OBNONEX_PROPERTIES)) {
            SSLUtils.disableSSLCertificateValidation();
        }
    }

    /**
     * All four conditions must hold; the defaults are false, true, true and false, so with no
     * settings the result is false, and ControllerPresent=true with
     * ControllerSSLCertificateValidation=false and the rest left unset gives true.
     */
    private static boolean shouldDisableSSLCertificateValidation(ObnonexProperties obnonexProperties) {
        final boolean isControllerPresent = obnonexProperties.getObnonexBooleanOrFalse("ControllerPresent");
        final boolean isControllerSecure = obnonexProperties.getObnonexBooleanOrTrue("ControllerSecure");
        final boolean shouldPerformCertificateValidation =
                obnonexProperties.getObnonexBooleanOrTrue("ControllerSSLCertificateValidation");
        final boolean isRelayUsed = obnonexProperties.getObnonexBooleanOrFalse("ControllerRelay");

        return  isControllerPresent &&
                isControllerSecure &&
                !shouldPerformCertificateValidation &&
                !isRelayUsed;
    }
}
