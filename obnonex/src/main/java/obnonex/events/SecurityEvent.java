/*
 * Holds one security event in public final fields: time, message, agent id, header values and
 * key/value extension pairs. The constructor stores the arrays as given, without copying them.
 */
package obnonex.events;

public final class SecurityEvent {

	public final long time;
	public final String message;
	public final String agentId;
	public final Object[] headers;
	public final String[][] extensions;

	public SecurityEvent(long time,
						 String message,
						 String agentId,
						 Object[] headers,
						 String[][] extensions) {
		this.time = time;
		this.message = message;
		this.agentId = agentId;
		this.headers = headers;
		this.extensions = extensions;
	}

	public static SecurityEvent bufferIsFullEvent(final long timestamp, final String agentId, final int bufferLimit) {
		// Builds the warning for dropped events. The same text is used for the event message and
		// for its msg extension, and limit carries the buffer capacity as a decimal string.
		final String msg = "Too many security events generated. Some events were not send to the Portal.";
		return new SecurityEvent(
				timestamp,
				msg,
				agentId,
				new String[]{"ARMR", "1", "Internal", "Warning", "Medium"},
				new String[][]{
						{"outcome", "failure"},
						{"msg", msg},
						{"reason", "Security events buffer is full."},
						{"limit", Integer.toString(bufferLimit)}});
	}
}
