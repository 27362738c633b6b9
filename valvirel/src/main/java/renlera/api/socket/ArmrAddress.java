package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;

/**
 * An IPv4 address or a host name; an endpoint the rule leaves open has neither.
 */
public interface ArmrAddress {

    ArmrBoolean hasIpAddress();

    ArmrString getIpAddress();

    ArmrBoolean hasHostname();

    ArmrString getHostname();
}
