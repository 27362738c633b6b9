package obnonex.controller.messages;

/**
 * Reply to a JSON events request; it is only made for a 200 reply.
 */
public class EventsInFormatV1BulkPureJsonResponseMessage {
    public boolean isOK() {
        return true;
    }
}
