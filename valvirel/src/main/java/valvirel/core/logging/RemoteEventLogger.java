/*
 * Receives each formatted CEF event meant for a remote peer; NOOP discards it.
 */
package valvirel.core.logging;

public interface RemoteEventLogger {

    RemoteEventLogger NOOP = new RemoteEventLogger() {
        public void log(String message, CefEvent event) {}
    };

    void log(String message, CefEvent event);

}
