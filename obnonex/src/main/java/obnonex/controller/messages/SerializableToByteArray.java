package obnonex.controller.messages;

/**
 * A request body.
 */
public interface SerializableToByteArray {
    byte[] getBytes();
}
