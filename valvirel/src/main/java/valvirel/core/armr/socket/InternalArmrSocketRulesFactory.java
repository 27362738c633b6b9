/*
 * Builds SOCKET allow rules in memory for one IP4 address and one port, with no rule source behind
 * them. The returned rule and its operation are anonymous implementations whose getters return
 * values captured at creation. ArmrSocketRuleStorage passes them to ApipHostHandler.put, which
 * registers them with the handler maker and merges them into the specification for that port.
 */
package valvirel.core.armr.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.core.ArmrVersion;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.ArmrActionImpl;
import renlera.java.ArmrPrimitives;

import valvirel.core.armr.ArmrSupport;
import valvirel.core.utils.NetworkUtils;

/**
 * A static utility class used to make internal ARMR SOCKET ALLOW rules dynamically.
 */
class InternalArmrSocketRulesFactory {
    /**
     * The rule and app names embed the rule type and the host and port text, so rules for
     * different targets get different names.
     */
    static ArmrSocket createInternalRule(final SocketRuleType socketRuleType, final byte[] inetAddress, final int port, final ArmrVersion latestArmrVersion) {
        final String ip = NetworkUtils.ip4AddressToString(inetAddress);
        String hostPort = NetworkUtils.hostPortToString(ip, port);
        final String appName = "internal ALLOW mod for " + socketRuleType + hostPort;
        final String ruleName = "internal ALLOW rule for " + socketRuleType + hostPort;

        final ArmrSocketOperation armrSocketOperation = new ArmrSocketOperation() {
            // Client-only: if such a rule with a bind operation were passed to addRule, it would
            // map to the client bind type only.
            @Override public ArmrBoolean onServerSocket() { return ArmrBoolean.FALSE; }
            @Override public ArmrBoolean onClientSocket() { return ArmrBoolean.TRUE; }
            @Override public ArmrString getTargetIpAddress(ArmrSocketType aSocketType) { return ArmrPrimitives.newArmrString(ip); }

            // Always an IP address, never a hostname, so checks on it take the IP branch; the same
            // address is returned for every socket type.
            @Override public ArmrAddress getTargetAddress(ArmrSocketType aSocketType) {
                return new ArmrAddress() {
                    @Override public ArmrString getHostname() { return null; }
                    @Override public ArmrString getIpAddress() { return ArmrPrimitives.newArmrString(ip); }
                    @Override public ArmrBoolean hasHostname() { return ArmrBoolean.FALSE; }
                    @Override public ArmrBoolean hasIpAddress() { return ArmrBoolean.TRUE; }
                };
            }

            // From-port and to-port are both the given port, a one-port range; a port of 0 makes
            // the rule the host's wildcard.
            @Override public ArmrInteger getTargetToPort(ArmrSocketType aSocketType) { return ArmrPrimitives.newArmrInteger(port); }
            @Override public ArmrInteger getTargetFromPort(ArmrSocketType aSocketType) { return ArmrPrimitives.newArmrInteger(port); }
            @Override public ArmrConstant getOperationName() { return socketRuleType.getOperationName(); }
        };

        return new ArmrSocket() {
            @Override public ArmrList getDataInputs() { return null; }
            @Override public ArmrList getTargetOSList() { return null; }
            @Override public ArmrRuleType getRuleType() { return ArmrRuleType.SOCKET; }
            @Override public ArmrString getRuleName() { return ArmrPrimitives.newArmrString(ruleName); }
            @Override public ArmrCode getCode() { return null; }
            // Each call builds a new app and a new action object; the action is ALLOW with empty
            // text and unknown severity.
            @Override public ArmrApp getApp() { return ArmrSupport.makeInternalArmrApp(appName, latestArmrVersion); }
            @Override public ArmrAction getAction() { return new ArmrActionImpl(ArmrActionType.ALLOW, ArmrPrimitives.newArmrString(""), ArmrSeverity.UNKNOWN, ArmrBoolean.FALSE, null); }
            @Override public ArmrSocketOperation getSocketOperation() { return armrSocketOperation; }
            @Override public ArmrMetadata getMetadata() { return ArmrSupport.EMPTY_METADATA; }
            @Override public ArmrApiFilter getApiFilter() { return null; }
        };
    }
}
