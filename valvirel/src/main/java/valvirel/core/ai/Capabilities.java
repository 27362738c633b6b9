package valvirel.core.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.ai.apip.ApiDiscoveryCallback;
import valvirel.core.ai.apip.ApiDiscoveryRequestStatus;
import valvirel.core.ai.configuration.RuleConfigurationFile;
import valvirel.core.ai.logging.cef.CefEventListener;

/**
 * Contains all known {@link Capability capabilities}.<br>
 * This class is final.
 */
public final class Capabilities {

   /**
    * Since this class is only meant to contain static constants, there is no reason to instantiate it.
    */
   private Capabilities() {
      // Blocks instantiation, even through reflection.
      throw new UnsupportedOperationException();
   }

   /**
    * Ids are the keys looked up in the holder's map, so renaming one stops it being found.
    * Required capabilities that are missing there are reported to the REFLECTION self-test.
    */
   public static final Capability<int[][]> ARMR_SUPPORTED_VERSIONS = Capability.required(
         "armr.supportedArmrVersions",
         int[][].class);

   public static final Capability<CefEventListener> COMMON_EVENTS = Capability.required(
         "events.common",
         CefEventListener.class);

   /**
    * Optional capabilities may be absent; getCapability then returns null.
    */
   public static final Capability<ApiDiscoveryCallback> APIP_API_DISCOVERY_CALLBACK = Capability.optional(
         "apip.discovery.callback",
         ApiDiscoveryCallback.class);

   public static final Capability<ApiDiscoveryRequestStatus> APIP_API_DISCOVERY_REQUEST_STATUS = Capability.optional(
         "apip.discovery.request",
         ApiDiscoveryRequestStatus.class);

   /**
    * A new constant must also be added to ALL_CAPABILITIES, because the reflective provider
    * fetches only the capabilities listed there.
    */
   public static final Capability<RuleConfigurationFile> RULE_CONFIGURATION_FILE = Capability.optional(
         "configuration.ruleFile",
         RuleConfigurationFile.class);

   /**
    * An unmodifiable list containing all of the {@linkplain Capability defined capability constants}.
    */
   public static final List<Capability<?>> ALL_CAPABILITIES = Collections.unmodifiableList(Arrays.asList(
         ARMR_SUPPORTED_VERSIONS,
         COMMON_EVENTS,
         APIP_API_DISCOVERY_CALLBACK,
         APIP_API_DISCOVERY_REQUEST_STATUS,
         RULE_CONFIGURATION_FILE
   ));
}
