package valvirel.core.ai;

/**
 * Symbolic capability class.<br>
 * Capabilities identify specific programming interface of a component.
 *
 * @param <T> The interface type of the capability.
 */
public final class Capability<T> {

   /**
    * Key in both the holder's map and the reflective provider's own map.
    */
   private final String id;
   private final Class<T> interfaceClass;
   /**
    * Only decides whether a missing implementation is reported when the reflective provider is
    * built.
    */
   private final boolean required;

   /**
    * Instances come only from the package-private factories, so code outside this package can't
    * define new capabilities.
    */
   private Capability(String id, Class<T> interfaceClass, boolean required) {
      this.id = id;
      this.interfaceClass = interfaceClass;
      this.required = required;
   }

   public String getId() {
      return id;
   }

   /**
    * Used both to cast the looked-up instances and as the interface for proxies over objects from
    * another class loader.
    */
   public Class<T> getInterfaceClass() {
      return interfaceClass;
   }

   public boolean isRequired() {
      return required;
   }

   /**
    * Creates a capability.
    *
    * @param id             The capability identifier.
    * @param interfaceClass The interface implemented by the capability.
    * @param required       Whether the capability is required.
    *
    * @return The capability instance.
    */
   static <T> Capability<T> make(String id, Class<T> interfaceClass, boolean required) {
      return new Capability<>(id, interfaceClass, required);
   }

   /**
    * Creates a capability that is required by the client code.
    *
    * @param id             The capability identifier.
    * @param interfaceClass The interface implemented by the capability.
    * @param <T>            Capability type.
    * @return The required capability instance.
    */
   static <T> Capability<T> required(String id, Class<T> interfaceClass) {
      return Capability.make(id, interfaceClass, true);
   }

   /**
    * Creates a capability that is optional to the client code.
    *
    * @param id             The capability identifier.
    * @param interfaceClass The interface implemented by the capability.
    * @param <T>            Capability type.
    * @return The optional capability instance.
    */
   static <T> Capability<T> optional(String id, Class<T> interfaceClass) {
      return Capability.make(id, interfaceClass, false);
   }
}
