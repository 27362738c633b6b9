/*
 * Wraps an already-built message string, turns it into UTF-8 bytes and labels it as JSON.
 */
package obnonex.controller.messages;

import java.nio.charset.Charset;

import obnonex.connectivity.MediaType;

public class ApiDiscoveryRequestMessage implements SerializableToByteArray {

    private static final Charset IO_CHARSET = Charset.forName("UTF-8");

    private final String message;

    public ApiDiscoveryRequestMessage(String message) {
        this.message = message;
    }

    @Override
    public byte[] getBytes() {
        // A null message fails here, not in the constructor.
        return this.message.getBytes(IO_CHARSET);
    }

    public MediaType getMediaType() {
        return MediaType.APPLICATION_JSON;
    }
}
