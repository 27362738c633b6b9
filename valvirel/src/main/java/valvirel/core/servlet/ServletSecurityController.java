/*
 * Applies a rule's action to the response of the current servlet event: an HTTP-response action
 * with the new-response attribute sends an error whose status code comes from the action's config,
 * and any action without an attribute closes the response output. Failures, including a committed
 * response, are logged rather than thrown.
 */
package valvirel.core.servlet;

import renlera.api.ArmrNamedValue;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.java.ArmrPrimitives;

import java.io.IOException;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.access.WriterAccess;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

public class ServletSecurityController {

	public static void applyAction(ArmrActionableRule rule) {
		Object servletResponse = ServletServiceEvent.getCurrentServletResponse(ServletServiceEvent.getCurrentEvent());
		// Nothing happens when there is no current response or no rule.
		if (servletResponse == null || rule == null) {
			return;
		}
		try {
			if (rule.getAction() instanceof ArmrActionWithAttribute) {
				ArmrActionWithAttribute action = (ArmrActionWithAttribute) rule.getAction();
				if (action.getTarget() == ArmrActionTarget.HTTP_RESPONSE) {
					if (action.getAttribute() == ArmrActionAttribute.NEW_RESPONSE) {
						sendHttpError(servletResponse, action, "Access denied to the resource");
					}
				}
			} else {
				disconnect(servletResponse);
			}
		} catch (IOException e) {
			VMLog.info(LogCategory.HTTP, e);
		} catch (IllegalStateException e) {
			VMLog.warn(LogCategory.HTTP,
					"Has the response been committed? Someone could have committed the response in a finally block...", e); // The response has been committed
		} catch (Throwable e) {
			VMLog.warn(LogCategory.HTTP, "Unexpected error occurred", e);
		}

	}

	/**
	 * Tries the output stream first; an IllegalStateException means the writer is in use, so the
	 * writer is closed instead. An IOException from closing the stream is ignored.
	 */
	private static void disconnect(Object servletResponse) throws IOException {
		try {
			ServletResponseAccess.get().getOutputStream(servletResponse).close();
		} catch (IOException e) {
			// ignored
		} catch (IllegalStateException e) {
			// The writer is in use instead of the output stream
			Object writer = ServletResponseAccess.get().getWriter(servletResponse);
			WriterAccess.get().close(writer);
		}
	}

	private static void sendHttpError(Object servletResponse, ArmrActionWithAttribute action, String reason)
			throws IOException {
		// The first entry named by CODE_KEY is parsed as the status, so "403" gives sendError(403,
		// reason); with no such entry nothing is sent, and a non-numeric value ends in
		// applyAction's Throwable handler.
		ArmrObjectIterator it = action.getConfigMap().getObjectIterator();
		while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
			ArmrNamedValue next = (ArmrNamedValue) it.next();
			if (ArmrGeneralConstants.CODE_KEY.toString().equals(next.getName().toString())) {
				ServletResponseAccess.get().sendError(servletResponse, Integer.parseInt(next.getArmrObject().toString()),
						reason);
				return;

			}
		}
	}

}
