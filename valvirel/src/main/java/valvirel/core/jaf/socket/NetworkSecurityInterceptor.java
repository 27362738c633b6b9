/*
 * Decides whether a socket operation of one fixed rule type may go ahead by asking the socket rule
 * storage. Every call is allowed before the environment has booted or when no socket rules are
 * loaded.
 */
package valvirel.core.jaf.socket;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.socket.ArmrSocketRuleStorage;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.env.Environment;

@Inaccessible
public class NetworkSecurityInterceptor {
    private final SocketRuleType ruleType;

    public static NetworkSecurityInterceptor forRuleType(final SocketRuleType ruleType) {
        return new NetworkSecurityInterceptor(ruleType);
    }

    private NetworkSecurityInterceptor(final SocketRuleType ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * Passes a null string to the three-argument overload, so the rule storage sees only the byte
     * data and its length.
     */
    public boolean isAllowed(final byte[] array, final int length) {
        return this.isAllowed(null, array, length);
    }

    public boolean isAllowed(final String s, final byte[] array, final int n) {
        if (!Environment.getEnvironment().isBooted()) {
            return true;
        }
        final ArmrSocketRuleStorage armrSocketRuleStorage = (ArmrSocketRuleStorage)ArmrRules.getRulesFor(ArmrRuleType.SOCKET);
        return armrSocketRuleStorage == null || armrSocketRuleStorage.checkAccess(this.ruleType, s, array, n);
    }
}
