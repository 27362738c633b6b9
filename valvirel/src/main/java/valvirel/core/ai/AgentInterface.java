package valvirel.core.ai;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Provides access to the {@link Capability Capabilities} of the Agent interface.<br>
 * This class is final.
 */
public final class AgentInterface {

   /**
    * Guards both provider and isFallback; isFallback is only read and written while holding this
    * lock.
    */
   private static final Object lock = new Object();
   /**
    * Volatile so getCapability can read it without taking the lock.
    */
   private static volatile AgentInterfaceSpi provider;
   private static boolean isFallback;

   /**
    * Installs an {@link AgentInterfaceSpi} to the {@link AgentInterface}.<br>
    * This method is thread safe. If a provider was already installed, the {@link SingletonGuard} is notified
    * before the provider is replaced.
    *
    * @param provider The provider to install to the {@link AgentInterface}.
    */
   public static void setSpi(AgentInterfaceSpi provider) {
      synchronized (lock) {
         // A second install is reported to the guard; if the guard returns, the new provider still
         // replaces the old one.
         if (AgentInterface.provider != null) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.CLASSLOADING, "Attempt to set AgentInterface after it "
                  + "was already set");
         }
         AgentInterface.provider = provider;
         isFallback = false;
      }
   }

   /**
    * Determines whether {@link AgentInterface} has an {@link AgentInterfaceSpi} installed.
    *
    * @return {@code true} if {@link AgentInterfaceSpi} is installed.
    */
   public static boolean hasSpiInstalled() {
      return provider != null;
   }

   /**
    * Sets {@link AgentInterface#provider} to the specified {@code provider} if it is currently {@code null}.<br>
    * If a provider is already installed and {@link #isFallback} is {@code true}, the {@link SingletonGuard} is
    * notified; otherwise the call is ignored.
    *
    * @param provider The fallback provider.
    */
   public static void setFallbackSpi(AgentInterfaceSpi provider) {
      synchronized (lock) {
         // Only fills an empty slot, so a provider installed through setSpi is never replaced
         // here.
         if (AgentInterface.provider == null) {
            AgentInterface.provider = provider;
            isFallback = true;
         } else if (isFallback) {
            SingletonGuard.onAttemptToSetAgain(BuiltInSelfTest.CLASSLOADING, "Attempt to set AgentInterface backup " +
                  "after it was already set");
         }
      }
   }

   /**
    * Retrieves the specified capability from the installed {@link AgentInterfaceSpi}.
    *
    * @param capability The capability to retrieve. Must not be {@code null}
    * @param <T>        Capability type.
    * @return The capability implementation as provided by the installed {@link AgentInterfaceSpi}.
    */
   public static <T> T getCapability(Capability<T> capability) {
      // Read once into a local so the null check and the call below see the same provider, even if
      // setSpi runs meanwhile.
      AgentInterfaceSpi provider = AgentInterface.provider; // Single volatile read
      if (provider == null) {
         // Reports use of the interface before any provider was installed.
         SingletonGuard.onNeverInitialized(BuiltInSelfTest.CLASSLOADING, "AgentInterface");
      }
      return provider.getCapability(capability);
   }
}
