package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.api.ArmrString;

import static renlera.java.ArmrPrimitives.newArmrConstant;
import static renlera.java.ArmrPrimitives.newArmrString;

public final class ArmrSocketConstants {

    /**
     * The socket operation names.
     */
    public static final ArmrConstant ACCEPT_KEY = newArmrConstant("accept");
    public static final ArmrConstant BIND_KEY = newArmrConstant("bind");
    public static final ArmrConstant CONNECT_KEY = newArmrConstant("connect");
    /**
     * The IPv4 address that stands for every address.
     */
    public static final ArmrString IPV4_WILDCARD = newArmrString("0.0.0.0");

    private ArmrSocketConstants() { }
}
