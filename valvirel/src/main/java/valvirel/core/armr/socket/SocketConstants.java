package valvirel.core.armr.socket;

final class SocketConstants {

    private SocketConstants() { }

    /**
     * 0.0.0.0, the address of rules for any address.
     */
    static final byte[] ANY_IP4 = { 0, 0, 0, 0 };
}
