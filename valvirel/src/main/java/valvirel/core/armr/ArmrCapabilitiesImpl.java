/*
 * Answers capability queries from a latest version and a version set, both fixed at construction.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

import java.util.Set;

final class ArmrCapabilitiesImpl implements ArmrCapabilities {

    private final ArmrVersion latestSupportedVersion;
    private final Set<ArmrVersion> supportedVersions;

    ArmrCapabilitiesImpl(ArmrVersion latestSupportedVersion,
                                Set<ArmrVersion> supportedVersions) {

        this.latestSupportedVersion = latestSupportedVersion;
        this.supportedVersions = supportedVersions;
    }

    @Override
    public ArmrVersion getLatestSupportedVersion() {
        return this.latestSupportedVersion;
    }

    @Override
    public boolean isSupportedVersion(ArmrVersion version) {
        // Membership goes through the set's lookup, so a version matches only when it equals one
        // built from the factory's pairs.
        return this.supportedVersions.contains(version);
    }

}
