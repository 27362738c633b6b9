package renlera.api.core;

import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * A named, versioned group of rules that needs one ARMR language version.
 */
public interface ArmrApp {

    ArmrRuleIterator getRuleIterator();

    ArmrVersion getRequiredVersion();

    ArmrString getAppName();

    ArmrInteger getAppVersion();

    ArmrMetadata getMetadata();
}
