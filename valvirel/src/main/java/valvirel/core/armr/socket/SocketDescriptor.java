/*
 * Holds the target of one socket check, namely the optional host name, the address bytes and the
 * port, as passed to the compiled handlers and the log payload builder.
 */
package valvirel.core.armr.socket;

import valvirel.core.armr.handler.TaintOperationHandler;

/**
 * Operation descriptor for an IP4 address and port combination.
 */
final class SocketDescriptor {
    final String hostName;
    final byte[] address;
    final int port;

    SocketDescriptor(String hostName, byte[] address, int port) {
        this.hostName = hostName;
        this.address = address;
        this.port = port;
    }

    /**
     * Gives taint checks the host name as the primary string; it is null when the caller gave no
     * host name, even if a name was resolved during the check.
     */
    public static final TaintOperationHandler.TaintStringExtractor<SocketDescriptor> TAINT_EXTRACTOR =
            new TaintOperationHandler.TaintStringExtractor<SocketDescriptor>() {
                @Override
                public String getPrimaryString(SocketDescriptor argument) {
                    return argument.hostName;
                }
            };
}
