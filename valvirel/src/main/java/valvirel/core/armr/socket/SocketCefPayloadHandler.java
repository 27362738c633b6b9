/*
 * Supplies the message text and extra fields for log events raised by socket handlers; each
 * ApipHostHandler gives its handler maker one of these, bound to its rule type.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrSocket;

import valvirel.core.armr.handler.CefPayloadHandler;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.BaseRule;
import valvirel.core.logging.CefEvent;
import valvirel.core.utils.NetworkUtils;

/**
 * Socket CEF message builder.
 */
final class SocketCefPayloadHandler implements CefPayloadHandler<ArmrSocket,SocketDescriptor> {
    private final SocketRuleType ruleType;

    SocketCefPayloadHandler(SocketRuleType ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public String getDefaultMessage(ArmrSocket rule, SocketDescriptor descriptor) {
        String ipAddressText = NetworkUtils.ip4AddressToString(descriptor.address);
        String hostPort = NetworkUtils.hostPortToString(descriptor.hostName == null ? ipAddressText :
                descriptor.hostName + "/" + ipAddressText, descriptor.port);
        return BaseRule.getCefLogMessage(Action.fromArmrAction(rule.getAction()), hostPort);
    }

    @Override
    public void addPayloadExtensions(CefEvent cefEvent, SocketDescriptor descriptor) {
        // The rule type writes its own fields from the IP text and the port.
        this.ruleType.writeSpecializedExtensions(cefEvent, NetworkUtils.ip4AddressToString(descriptor.address), descriptor.port);
    }
}
