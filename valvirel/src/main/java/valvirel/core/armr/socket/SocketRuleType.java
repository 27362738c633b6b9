package valvirel.core.armr.socket;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.socket.ArmrSocketType;

import valvirel.core.logging.CefEvent;
import valvirel.core.logging.Extensions;

/**
 * The socket operations rules control. Each checks the address of one endpoint: the server a
 * client connects to, the client a server accepts, and the local address of a bind.
 */
public enum SocketRuleType {
    SOCKET_ACCEPT(ArmrSocketType.CLIENT, ArmrSocketConstants.ACCEPT_KEY, true),
    SOCKET_BIND(ArmrSocketType.CLIENT, ArmrSocketConstants.BIND_KEY, false),
    SOCKET_CONNECT(ArmrSocketType.SERVER, ArmrSocketConstants.CONNECT_KEY, true),
    SOCKET_SERVERBIND(ArmrSocketType.SERVER, ArmrSocketConstants.BIND_KEY, false);

    private final ArmrSocketType armrSocketType;
    private final ArmrConstant operationName;
    private final boolean remote;

    SocketRuleType(ArmrSocketType armrSocketType, ArmrConstant operationName, boolean remote) {
        this.armrSocketType = armrSocketType;
        this.operationName = operationName;
        this.remote = remote;
    }

    /**
     * The socket type whose endpoint the rules give.
     */
    public ArmrSocketType getArmrSocketType() {
        return armrSocketType;
    }

    /**
     * Host names can be given only for remote endpoints (accept and connect).
     */
    public boolean isFqdnConfigurationSupported() {
        return remote;
    }

    public ArmrConstant getOperationName() {
        return operationName;
    }

    /**
     * The checked address and port, as the remote or the local endpoint.
     */
    public void writeSpecializedExtensions(CefEvent event, String ip, int port) {
        event.addExtension(remote ? Extensions.REMOTE_IP_ADDRESS : Extensions.LOCAL_IP_ADDRESS, ip);
        event.addExtension(remote ? Extensions.REMOTE_PORT : Extensions.LOCAL_PORT, String.valueOf(port));
    }
}
