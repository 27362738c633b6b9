package renlera.api.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * The operation (accept, bind or connect), the sockets it applies to and, per socket type, the
 * endpoint: an address and a port range, where port 0 means any port.
 */
public interface ArmrSocketOperation {

    ArmrConstant getOperationName();

    ArmrBoolean onServerSocket();

    ArmrBoolean onClientSocket();

    ArmrAddress getTargetAddress(ArmrSocketType socketType);

    ArmrString getTargetIpAddress(ArmrSocketType socketType);

    ArmrInteger getTargetFromPort(ArmrSocketType socketType);

    ArmrInteger getTargetToPort(ArmrSocketType socketType);
}
