package obnonex.connectivity;

/**
 * The pair of transporters for one controller mode.
 */
public final class RemoteApi {
    public final EventsTransporter eventTransporter;
    public final MessageTransporter messageTransporter;

    public RemoteApi(final EventsTransporter eventTransporter, final MessageTransporter messageTransporter) {
        this.eventTransporter = eventTransporter;
        this.messageTransporter = messageTransporter;
    }
}
