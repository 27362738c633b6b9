/*
 * Supplies the message text and payload-specific CEF extensions for rule-execution events.
 */
package valvirel.core.armr.handler;

import valvirel.core.logging.CefEvent;

public interface CefPayloadHandler<R, P>
{
	String getDefaultMessage(R rule, P payload);

	void addPayloadExtensions(CefEvent event, P payload);
}
