/*
 * Forwards each formatted CEF event to a CefEventListener, splitting the event into its agent id,
 * header fields and extension pairs as separate arguments.
 */
package valvirel.core.logging;

import valvirel.core.ai.logging.cef.CefEventListener;

public final class AgentRemoteEventLogger implements RemoteEventLogger {
    private final CefEventListener peer;

    public AgentRemoteEventLogger(CefEventListener peer) {
        this.peer = peer;
    }

    @Override
    public void log(String formattedEvent, CefEvent event) {
        peer.cefEvent(formattedEvent, event.getAgentId(), event.getHeaderProperties(), event.getMcExtensions());
    }

}
