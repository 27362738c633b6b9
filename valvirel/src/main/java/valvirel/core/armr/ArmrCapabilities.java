package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

/**
 * The ARMR language versions this agent supports.
 */
public interface ArmrCapabilities {

    ArmrVersion getLatestSupportedVersion();

    boolean isSupportedVersion(ArmrVersion version);
}
