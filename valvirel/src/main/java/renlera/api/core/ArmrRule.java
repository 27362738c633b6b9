package renlera.api.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * A rule of an app. getTargetOSList() is [any] when the rule names no OS; getCode() is null for
 * rules without code.
 */
public interface ArmrRule {

    ArmrRuleType getRuleType();

    ArmrString getRuleName();

    ArmrApp getApp();

    ArmrList getTargetOSList();

    ArmrMetadata getMetadata();

    ArmrCode getCode();
}
