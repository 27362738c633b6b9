package valvirel.core.ai;

/**
 * The provider behind {@link AgentInterface}: hands out the implementation of each
 * {@link Capability}.
 */
public interface AgentInterfaceSpi {

   /**
    * @param capability The capability to retrieve. Must not be {@code null}
    * @param <T>        Capability type.
    * @return The capability implementation, or {@code null} if none is available.
    */
   <T> T getCapability(Capability<T> capability);
}
