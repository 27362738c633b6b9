/*
 * Receives a single event given as a severity, an event name, keys and value arrays.
 */
package valvirel.core.ai.logging.cef;

public interface CefEventListener {
   void cefEvent(String severity, String eventName, String[] keys, String[][] values);
}
