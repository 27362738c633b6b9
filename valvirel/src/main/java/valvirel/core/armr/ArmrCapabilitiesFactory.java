/*
 * Turns raw version pairs into an ArmrCapabilities that holds the set of those versions and the
 * highest one at or above 2.7.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;

import java.util.HashSet;

import static renlera.api.ArmrBoolean.TRUE;
import static renlera.java.ArmrPrimitives.newArmrVersion;

/**
 * The latest supported version is computed by searching the provided versions, starting from 2.7.
 */
public final class ArmrCapabilitiesFactory {

    public static ArmrCapabilities from(int[][] versions) {
        HashSet<ArmrVersion> versionSet = new HashSet<>();
        for (int[] version : versions) {
            // Reads each inner array as major then minor; duplicate pairs collapse in the set.
            versionSet.add(newArmrVersion(version[0], version[1]));
        }

        // The search starts from 2.7, so for the pairs {2,5},{3,1},{2,9} the loop ends on 3.1,
        // whatever order the set yields them in.
        ArmrVersion latestSupportedVersion = newArmrVersion(2, 7);
        for (ArmrVersion supportedVersion : versionSet) {
            if (supportedVersion.greaterOrEqualThan(latestSupportedVersion) == TRUE) {
                latestSupportedVersion = supportedVersion;
            }
        }

        return new ArmrCapabilitiesImpl(latestSupportedVersion, versionSet);
    }

}
