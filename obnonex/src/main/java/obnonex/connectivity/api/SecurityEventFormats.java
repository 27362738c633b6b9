/*
 * Builds request bodies for sending SecurityEvent batches and the text logged for them. Two
 * EventFormat instances choose the per-event shape: the legacy one sends node id, timestamp and
 * message, while V1 sends the agent id, five header fields and a metadata map. createRequest wraps
 * each event in a newline-delimited Elasticsearch bulk pair whose index name gets a per-day suffix
 * from the event time, while makeRequestV1 builds a plain JSON array. Two response handlers check
 * for status 200: one maps the bulk reply from JSON, and the other returns an empty message.
 */
package obnonex.connectivity.api;

import com.obnonex.json.simple.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import obnonex.connectivity.JsonMessagesTranslator;
import obnonex.connectivity.http.HttpResponse;
import obnonex.connectivity.http.HttpResponseHandler;
import obnonex.controller.messages.ElasticsearchBulkResponseMessage;
import obnonex.controller.messages.EventsInFormatV1BulkPureJsonResponseMessage;
import obnonex.events.SecurityEvent;
import obnonex.safezone.Logger;

/**
 * Formats security events for sending and logging, in the legacy and the V1 format,
 * and parses the responses to sent event bulks.
 */
public final class SecurityEventFormats {

	/**
	 * Gives one index per calendar day of the event time, in the default time zone because no zone
	 * is set on the formatter.
	 */
	public static final String INDEX_NAME_SUFFIX_DATE_PATTERN = "yyyy.MM.dd";

	public static final EventFormat LEGACY_FORMAT = new EventFormat() {

		@Override
		public String formatForSending(Long nodeId, SecurityEvent eventMessage) {
		   return toLegacyJsonString(nodeId, eventMessage);
		}

		@Override
		public String formatForLog(SecurityEvent eventMessage) {
			return legacyLogMessage(eventMessage);
		}

	};

	public static final EventFormat V1 = new EventFormat() {

		@Override
		public String formatForSending(Long nodeId, SecurityEvent eventMessage) {
			// nodeId is ignored here; the V1 body takes its node id from the event's agentId.
			return toJsonStringV1(eventMessage);
		}

		@Override
		public String formatForLog(SecurityEvent eventMessage) {
			return v1LogMessage(eventMessage);
		}

	};

	public static final HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage> JSON_V1_RESPONSE_PARSER = new HttpResponseHandler<EventsInFormatV1BulkPureJsonResponseMessage>() {
		@Override
		public EventsInFormatV1BulkPureJsonResponseMessage parseResponse(HttpResponse connection) throws IOException {
			if (connection.getResponseCode() != 200) {
				throw ApiExceptions.badStatusCode(connection);
			}

			// The V1 response body is never read; a 200 status alone yields an empty message.
			return new EventsInFormatV1BulkPureJsonResponseMessage();
		}
	};

	public static final HttpResponseHandler<ElasticsearchBulkResponseMessage> LEGACY_RESPONSE_PARSER = new HttpResponseHandler<ElasticsearchBulkResponseMessage>() {
	    @Override
	    public ElasticsearchBulkResponseMessage parseResponse(HttpResponse connection) throws IOException {
	    	if (connection.getResponseCode() != 200) {
				throw ApiExceptions.badStatusCode(connection);
			}

	        final InputStream inputStream = connection.getInputStream();
	        // The stream is closed even if JSON mapping throws.
	        try {
	    	    return JsonMessagesTranslator.mapJsonToResponseMessage(inputStream, new ElasticsearchBulkResponseMessage());
			} finally {
				inputStream.close();
			}
	    }
	};


	/**
	 * Holds only statics. The throwing constructor blocks instantiation, even through reflection.
	 */
	private SecurityEventFormats() {
		throw new UnsupportedOperationException();
	}

	public abstract static class EventFormat{
		/**
		 * The package-private constructor means subclasses can only be declared in this package.
		 */
		EventFormat(){ }
		public abstract String formatForSending(Long nodeId, SecurityEvent eventMessage);
		public abstract String formatForLog(SecurityEvent eventMessage);
	}

	@SuppressWarnings("unchecked")
	public static String toLegacyJsonString(Long nodeId, SecurityEvent eventMessage) {
		final JSONObject json = new JSONObject();
		// For example, node 42 with message "x" yields an object with nodeId 42, triggeredDate as
		// yyyy-MM-dd HH:mm:ss.SSS Z text, and message x.
		json.put("nodeId", nodeId);
		//noinspection SpellCheckingInspection
		json.put("triggeredDate", formatTimeAsDateTimeText(eventMessage.time));
		json.put("message", eventMessage.message);
		return json.toJSONString();
	}


	@SuppressWarnings("unchecked")
	public static String toJsonStringV1(SecurityEvent eventMessage) {
		final JSONObject json = new JSONObject();

		json.put("eventVersion", "1");
		//noinspection SpellCheckingInspection
		json.put("triggeredDate", formatTimeAsDateTimeText(eventMessage.time));
		json.put("nodeId", eventMessage.agentId);

		// Needs at least five headers, in the order mod, mod version, rule, event type and
		// severity; fewer would throw ArrayIndexOutOfBoundsException.
		json.put("mod", eventMessage.headers[0]);
		json.put("modVersion", eventMessage.headers[1]);
		json.put("rule", eventMessage.headers[2]);
		json.put("eventType", eventMessage.headers[3]);
		json.put("severity", eventMessage.headers[4]);

		// Each extension is a key/value pair at indexes 0 and 1. A repeated key keeps the last
		// value, because HashMap.put overwrites.
		final HashMap<String, String> extensions = new HashMap<String, String>(eventMessage.extensions.length);
		for (String[] extensionKeyValue : eventMessage.extensions) {
			extensions.put(extensionKeyValue[0], extensionKeyValue[1]);
		}
		json.put("metadata", extensions);

		return json.toJSONString();
	}

	/**
	 * sizeHint is only the initial StringBuilder capacity. Events are joined with commas and no
	 * trailing comma: empty input gives [], and two events give [e1,e2].
	 */
	public static String makeRequestV1(Iterable<SecurityEvent> eventsBulk, int sizeHint) {
		final StringBuilder json = new StringBuilder(sizeHint);
		json.append('[');
		String delimiter = "";

		for (SecurityEvent event : eventsBulk) {
			json.append(delimiter).append(toJsonStringV1(event));
			delimiter = ",";
		}

		json.append(']');
		return json.toString();
	}


	/***
	 * Bulk request body together with the number of events it holds.
	 */
	public final static class LegacyRequest {
		public final String request;
		public final int messageCount;

		LegacyRequest(String request, int messageCount) {
			this.request = request;
			this.messageCount = messageCount;
		}
	}


	@SuppressWarnings("SpellCheckingInspection")
	public static LegacyRequest createRequest(Logger logger, String nodeIdString, Iterable<SecurityEvent> events, EventFormat eventFormat, String indexName) {
		// Long.valueOf throws NumberFormatException for a non-numeric id before any event is
		// processed.
		Long nodeId = Long.valueOf(nodeIdString);
		StringBuffer newLineDelimitedBulk = new StringBuffer();
		int eventCount = 0;

		// The count is taken while iterating, because an Iterable has no size; it is returned as
		// LegacyRequest.messageCount.
		for (SecurityEvent eventMessage : events) {
			eventCount++;
			appendEvent(nodeId, newLineDelimitedBulk, eventMessage, eventFormat, indexName);
		}

		String request = newLineDelimitedBulk.toString();
		// The whole request body goes to the debug log.
		logger.debug("creating new LegacyReqest, with attributes request="+request+", eventCount="+eventCount);
		return new LegacyRequest(request, eventCount);
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static void appendEvent(Long nodeId, StringBuffer newLineDelimitedBulk, SecurityEvent eventMessage, EventFormat eventFormat, String indexName) {
		// Each event adds two lines, an action line and then the document, each ending in a
		// newline, so the body ends with the newline the bulk format expects.
		newLineDelimitedBulk.append(
				defineCompleteIndexOperationJson(indexName, eventMessage.time));
		newLineDelimitedBulk.append('\n');

		newLineDelimitedBulk.append(eventFormat.formatForSending(nodeId, eventMessage));
		newLineDelimitedBulk.append('\n');
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static String defineCompleteIndexOperationJson(String indexName, long time) {
		// For example, indexName events gives {"index":{"_index": "events-" followed by the
		// yyyy.MM.dd suffix and "}}.
		return new StringBuilder()
				.append("{\"index\":{\"_index\": \"")
				.append(getIndexValue(indexName, time))
				.append("\"}")
				.append("}")
				.toString();
	}

	static String getIndexValue(String indexName, long time) {
		return indexName + '-' + formatAsIndexNameSuffixDate(time);
	}

	/**
	 * A null message leaves just the timestamp, with no trailing space.
	 */
	static String legacyLogMessage(SecurityEvent eventMessage) {
		StringBuffer sb = new StringBuffer();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(eventMessage.time)));

		if (eventMessage.message != null) {
			sb.append(' ').append(eventMessage.message);
		}

		return sb.toString();
	}

	/**
	 * Each header and each key=value extension is followed by a space, so the line ends with a
	 * space.
	 */
	static String v1LogMessage(SecurityEvent eventMessage){
		StringBuffer sb = new StringBuffer();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z")
				.format(new Date(eventMessage.time))).append(' ').append(eventMessage.agentId).append(' ');
		sb.append("headers: ");
		for (Object header : eventMessage.headers) {
			sb.append(header).append(' ');
		}
		sb.append("extensions: ");
		for (String[] extension : eventMessage.extensions) {
			sb.append(extension[0]).append('=').append(extension[1]).append(' ');
		}
		return  sb.toString();
	}

	/**
	 * A new SimpleDateFormat is created on every call, so no instance of that class, which is not
	 * thread-safe, is shared between threads using these static methods.
	 */
	private static String formatTimeAsDateTimeText(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(time));
	}

	private static String formatAsIndexNameSuffixDate(long time) {
		return new SimpleDateFormat(INDEX_NAME_SUFFIX_DATE_PATTERN).format(new Date(time));
	}

}
