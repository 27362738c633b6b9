package valvirel.core.ai;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;

/**
 * An implementation of {@link AgentInterfaceSpi} that makes cross-classloader attempt to provide
 * capabilities, that are requested by the code, that holds in the {@link AgentInterface}-compatible
 * interface.
 */
public final class ReflectiveAgentInterfaceSpi implements AgentInterfaceSpi {

   /**
    * Holds container of the maps with all currently available capabilities.
    */
   private static final String PORTAL_CAPABILITY_HOLDER_CLASS_NAME = "obnonex.ai.CapabilityContainer";

   /**
    * A method name in {@link #PORTAL_CAPABILITY_HOLDER_CLASS_NAME} that provides access to the currently available
    * {@linkplain Capability capabilities}.
    */
   private static final String PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME = "getCapabilities";

   /**
    * Keyed by capability id. A found capability maps to its instance or proxy, a missing optional
    * one maps to null, and a missing required one has no entry.
    */
   private final Map<String, Object> instances;

   private ReflectiveAgentInterfaceSpi(Map<String, Object> instances) {
      this.instances = instances;
   }

   /**
    * Looks up the capability in the map built when this {@link ReflectiveAgentInterfaceSpi spi} instance was
    * constructed. The set of available capabilities is fixed at that time.
    *
    * @param capability The capability to retrieve. Must not be {@code null}
    * @param <T>        Capability type.
    * @return The capability implementation, or {@code null} if none is available.
    */
   @SuppressWarnings("unchecked")
   public <T> T getCapability(Capability<T> capability) {
      // A null entry and an absent key both end up as null here.
      Object instance = instances.get(capability.getId());
      // Class.cast accepts null, so a missing capability returns null instead of throwing.
      return capability.getInterfaceClass().cast(instance);
   }

   public static AgentInterfaceSpi getObnonexAgentSpi() {
      // Uses the default holder class and its no-argument accessor.
      return getSpi(PORTAL_CAPABILITY_HOLDER_CLASS_NAME, PORTAL_CAPABILITY_HOLDER_ACCESSOR_METHOD_NAME);
   }

   public static AgentInterfaceSpi getSpi(String className, String methodName) {
      // Fetches every capability declared in Capabilities.
      return getSpi(className, methodName, Capabilities.ALL_CAPABILITIES);
   }

   /**
    * The heart of the reflective capability API. This method fulfills the following steps:
    * <ol>
    *    <li>It loads class using its fully-qualified name and looks for the specified
    *    static method on it.</li>
    *    <li>Invokes the method to obtain the map containing initially supported capabilities.</li>
    *    <li>Iterates over the list of capabilities. For each capability it tries to obtain an
    *    object from the internal map. If an object is found, it attempts to construct a proxy instance
    *    that structurally implements the intended capability interface.</li>
    * </ol>
    *
    * @param className The name of the class which holds capabilities to get.
    * @param methodName Name of the static method that provides access to capabilities.
    * @param capabilities List of capabilities to retrieve from the holder.
    * @return The created spi, or {@code null} if the capabilities could not be retrieved.
    */
   static AgentInterfaceSpi getSpi(String className,
                                   String methodName,
                                   List<Capability<?>> capabilities) {
      try {
         // The accessor must be public, static and take no arguments, and it must return a Map
         // keyed by capability id. Any other shape ends in the catch below.
         @SuppressWarnings("unchecked")
         Map<String, Object> portalCapabilities = (Map<String, Object>)
               Class
                    .forName(className)
                    .getMethod(methodName) // No args
                    .invoke(null); // Static method, no instance

         // A separate map, so later changes to the holder's map don't affect this provider.
         Map<String, Object> map = new HashMap<>();

         for (Capability<?> capability : capabilities) {
            String key = capability.getId();
            Object capabilityValue = portalCapabilities.get(key);
            if (capabilityValue != null) {
               // Null if mirrorize couldn't adapt the value and the self-test handler returned.
               map.put(key, mirrorize(capabilityValue, capability.getInterfaceClass()));
               continue;
            }

            // No implementation of the capability is available.
            if (capability.isRequired()) {
               // If failIfEnabled returns, the key gets no entry and getCapability yields null for
               // it.
               BuiltInSelfTest.REFLECTION.failIfEnabled("Missing implementation of the "+ capability.getId()
                     + " capability");
            } else {
               map.put(key, null);
            }
         }
         // Built even when some capabilities are missing.
         return new ReflectiveAgentInterfaceSpi(map);
      } catch (Throwable e) {
         // This is a general failure clause that handles any missing or altered classes,
         // annotations or any other aspects that could be related to the reflective capability retrieval.
         BuiltInSelfTest.REFLECTION.failIfEnabled(e);
         // Null when the holder could not be reached or read at all.
         return null;
      }
   }

   /**
    * Attempts to construct a proxy instance from the {@link Object} instance, obtained from the Holder,
    * that would convert each method call to the invocation of a similar method with similar signature available
    * on the obtained instance.
    *
    * @param capabilityInstance An instance, obtained from the AI API provider via capabilities from the specified
    *                           interface.
    * @param interfaceType The interface type to convert the {@code capabilityInstance}'s class to.
    * @param <T> The intended interface, which the {@code capabilityInstance} shall expose.
    * @return A proxy object that implements {@code interfaceType} and provides access to the
    * {@code capabilityInstance} via the required interface, or {@code null} if such conversion is not possible.
    * This method also wraps all raised exceptions!
    */
   @SuppressWarnings("unchecked")
   private static <T> T mirrorize(Object capabilityInstance, Class<T> interfaceType) {
      try {
         // Same interface as seen from this class loader, so no proxy is needed.
         if (interfaceType.isInstance(capabilityInstance)) {
            return interfaceType.cast(capabilityInstance);
         } else {
            // Otherwise methods are matched by name and parameter types. Those must be the very
            // same Class objects, so only types shared by both loaders, such as java.lang ones,
            // can match.
            Class<?> instanceClass = capabilityInstance.getClass();
            Map<Method, Method> interfaceToInstance = new HashMap<>();
            for (Method method : interfaceType.getMethods()) {
               Method instanceMethod;
               try {
                  // getMethod finds only public methods, and return types are not compared.
                  instanceMethod = instanceClass.getMethod(method.getName(), method.getParameterTypes());
               } catch (NoSuchMethodException e) {
                  String message = "Can't implement " + interfaceType + " by an instance of " + instanceClass
                        + " : missing the " + method + " method";
                  BuiltInSelfTest.REFLECTION.failIfEnabled(message);
                  // A single missing method drops the whole capability rather than building a
                  // proxy with gaps.
                  return null; // Just in case the handler above doesn't break.
               }
               interfaceToInstance.put(method, instanceMethod);
            }
            // The proxy sends equals, hashCode and toString to the handler too, so they need
            // entries in the map or the lookup in invoke would find nothing.
            for (Method method : Object.class.getMethods()) {
               Method instanceMethod;
               try {
                  instanceMethod = instanceClass.getMethod(method.getName(), method.getParameterTypes());
               } catch (NoSuchMethodException e) {
                  // This case looks strange and might actually be impossible.
                  String message = "Something strange happened: Object of the class "+ instanceClass + " miss the " +
                        "Object's method " + method;
                  BuiltInSelfTest.REFLECTION.failIfEnabled(message);
                  return null; // Just in case the handler above doesn't break.
               }
               interfaceToInstance.put(method, instanceMethod);
            }
            InvocationHandler handler = new StructuralInheritanceProxy(capabilityInstance, interfaceToInstance);
            // Defined in the interface's class loader so that code here can cast the proxy.
            return interfaceType.cast(Proxy.newProxyInstance(interfaceType.getClassLoader(),
                  new Class<?>[] { interfaceType },
                  handler));
         }
      } catch (Throwable e) {
         // Any reflective failure yields null for this capability only.
         BuiltInSelfTest.REFLECTION.failIfEnabled(e);
         return null; // Just in case the handler above doesn't break.
      }
   }

   private static final class StructuralInheritanceProxy implements InvocationHandler {
      private final Map<Method, Method> interfaceToInstance;
      /**
       * The proxy only forwards; all state stays in this object from the other loader.
       */
      private Object instance;

      StructuralInheritanceProxy(Object instance, Map<Method, Method> interfaceToInstance) {
         this.interfaceToInstance = interfaceToInstance;
         this.instance = instance;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object [] args) throws Throwable {
         // Keys are the interface Method objects passed to invoke. Method.invoke wraps anything
         // the target throws in InvocationTargetException, so its cause is rethrown as is.
         try {
            return interfaceToInstance.get(method).invoke(instance, args);
         } catch (InvocationTargetException e) {
            throw e.getCause();
         }
      }
   }

}
