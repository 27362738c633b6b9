package renlera.impl.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrAddress;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.api.socket.ArmrSocketType;
import renlera.impl.core.ArmrRuleImpl;
import renlera.java.ArmrPrimitives;

import java.util.EnumMap;

public final class ArmrSocketImpl extends ArmrRuleImpl implements ArmrSocket {

    public Operation socketOperation;

    public ArmrSocketImpl() {
        super(ArmrRuleType.SOCKET);
    }

    @Override
    public ArmrSocketOperation getSocketOperation() {
        return socketOperation;
    }

    /**
     * A socket type without an endpoint has an address with neither IP nor host name, and ports 0.
     */
    public static final class Operation implements ArmrSocketOperation {
        private static final Address NO_ADDRESS = new Address(null, null);
        private static final ArmrInteger ANY_PORT = ArmrPrimitives.newArmrInteger(0);

        private final ArmrConstant operationName;
        private final ArmrBoolean onServerSocket;
        private final ArmrBoolean onClientSocket;
        private final EnumMap<ArmrSocketType, ArmrAddress> addresses = new EnumMap<ArmrSocketType, ArmrAddress>(ArmrSocketType.class);
        private final EnumMap<ArmrSocketType, ArmrInteger[]> ports = new EnumMap<ArmrSocketType, ArmrInteger[]>(ArmrSocketType.class);

        public Operation(ArmrConstant operationName, ArmrBoolean onServerSocket, ArmrBoolean onClientSocket) {
            this.operationName = operationName;
            this.onServerSocket = onServerSocket;
            this.onClientSocket = onClientSocket;
        }

        public void setTarget(ArmrSocketType socketType, ArmrAddress address, ArmrInteger fromPort, ArmrInteger toPort) {
            addresses.put(socketType, address);
            ports.put(socketType, new ArmrInteger[] { fromPort, toPort });
        }

        @Override
        public ArmrConstant getOperationName() {
            return operationName;
        }

        @Override
        public ArmrBoolean onServerSocket() {
            return onServerSocket;
        }

        @Override
        public ArmrBoolean onClientSocket() {
            return onClientSocket;
        }

        @Override
        public ArmrAddress getTargetAddress(ArmrSocketType socketType) {
            return addresses.containsKey(socketType) ? addresses.get(socketType) : NO_ADDRESS;
        }

        @Override
        public ArmrString getTargetIpAddress(ArmrSocketType socketType) {
            return getTargetAddress(socketType).getIpAddress();
        }

        @Override
        public ArmrInteger getTargetFromPort(ArmrSocketType socketType) {
            return ports.containsKey(socketType) ? ports.get(socketType)[0] : ANY_PORT;
        }

        @Override
        public ArmrInteger getTargetToPort(ArmrSocketType socketType) {
            return ports.containsKey(socketType) ? ports.get(socketType)[1] : ANY_PORT;
        }
    }

    /**
     * One of the two is null.
     */
    public static final class Address implements ArmrAddress {
        private final ArmrString ipAddress;
        private final ArmrString hostname;

        public Address(ArmrString ipAddress, ArmrString hostname) {
            this.ipAddress = ipAddress;
            this.hostname = hostname;
        }

        @Override
        public ArmrBoolean hasIpAddress() {
            return ArmrPrimitives.newArmrBoolean(ipAddress != null);
        }

        @Override
        public ArmrString getIpAddress() {
            return ipAddress;
        }

        @Override
        public ArmrBoolean hasHostname() {
            return ArmrPrimitives.newArmrBoolean(hostname != null);
        }

        @Override
        public ArmrString getHostname() {
            return hostname;
        }
    }
}
