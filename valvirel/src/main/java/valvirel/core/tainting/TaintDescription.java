/*
 * Builds the metadata attached to taint data as a map of string extensions, in three forms picked
 * by static factories. The forms are a single label under the key "taintData", a snapshot of
 * fields read from a servlet thread event, or one key/value pair given by the caller. Callers
 * obtain instances only through fromLabel, fromServletThreadEvent and fromKeyValuePair, and read
 * them through getExtensions. Two shared label instances stand for disabled metadata and for a
 * missing request.
 */
package valvirel.core.tainting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.ServletServiceEvent;

public abstract class TaintDescription {
	/**
	 * Shared instances, so every disabled or missing-request description is the same object, and
	 * its getExtensions yields {"taintData": label}.
	 */
	public static final TaintDescription DISABLED_DESCRIPTION = TaintDescription.fromLabel("Request metadata is disabled");
	public static final TaintDescription UNAVAILABLE_REQUEST_DESCIPTION = TaintDescription.fromLabel("Request metadata is unavailable");

	private static class TaintDescriptionFromLabel extends TaintDescription {
		private final String taintDescription;

		private TaintDescriptionFromLabel(String label) {
			// A null label becomes the empty string, so getExtensions never maps "taintData" to
			// null.
			this.taintDescription = label == null ? "" : label;
		}

		@Override
		public Map<String, String> getExtensions() {
			String taintData = this.taintDescription;
			// Collections.singletonMap returns an immutable one-entry map, so callers cannot add
			// entries to it.
			return Collections.singletonMap("taintData", taintData);
		}
	}

	private static class TaintDescriptionOfServletRequest extends TaintDescription {
		/**
		 * An initial capacity of six matches the six keys the constructor may store.
		 */
		private final HashMap<String, String> result = new HashMap<String, String>(6);

		/**
		 * Reads the given servlet event and stores only the non-null values, so the map holds up to
		 * six keys.
		 */
		private TaintDescriptionOfServletRequest(ThreadEvent currentEvent) {
			String requestRemoteIp;
			String requestRemoteUser;
			String httpCookies;
			// The URI and session values are fetched up front, while remote user, cookies and IP
			// are fetched inside their null checks; for example, an event with only a request URI
			// and session id yields a two-key map.
			String currentServletRequestUri = ServletServiceEvent.getHttpRequestURI(currentEvent);
			String currentHttpRequestUri = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
			String currentSessionId = ServletServiceEvent.getCurrentHttpSessionID(currentEvent);
			if (currentServletRequestUri != null) {
				this.result.put("httpRequestUri", currentServletRequestUri);
			}
			if (currentHttpRequestUri != null) {
				this.result.put("internalHttpRequestUri", currentHttpRequestUri);
			}
			if (currentSessionId != null) {
				this.result.put("httpSessionId", currentSessionId);
			}
			if ((requestRemoteUser = ServletServiceEvent.getCurrentRequestRemoteUser(currentEvent)) != null) {
				this.result.put("httpRemoteUser", requestRemoteUser);
			}
			if ((httpCookies = ServletServiceEvent.getHttpCookiesCsv(currentEvent)) != null) {
				this.result.put("httpCookies", httpCookies);
			}
			if ((requestRemoteIp = ServletServiceEvent.getCurrentRequestRemoteIpAddress(currentEvent)) != null) {
				this.result.put("remoteIpAddress", requestRemoteIp);
			}
		}

		@Override
		public Map<String, String> getExtensions() {
			// The stored HashMap itself is returned rather than a copy, so every caller shares
			// this one map.
			return this.result;
		}
	}

	private static class TaintDescriptionFromKeyValuePair extends TaintDescription {
		private final String extensionName;
		private final String extensionValue;

		public TaintDescriptionFromKeyValuePair(String extensionName, String extensionValue) {
			this.extensionName = extensionName;
			this.extensionValue = extensionValue;
		}

		@Override
		public Map<String, String> getExtensions() {
			// There is no null check here, and singletonMap accepts null, so a null name or value
			// passes straight into the map.
			return Collections.singletonMap(this.extensionName, this.extensionValue);
		}
	}

	public static TaintDescription fromLabel(String label) {
		return new TaintDescriptionFromLabel(label);
	}

	public static TaintDescription fromServletThreadEvent(ThreadEvent event) {
		// A null event yields the shared unavailable-request instance instead of an empty servlet
		// description.
		if (event == null) {
			return UNAVAILABLE_REQUEST_DESCIPTION;
		}
		return new TaintDescriptionOfServletRequest(event);
	}

	public abstract Map<String, String> getExtensions();

	public static TaintDescription fromKeyValuePair(String extensionName, String extensionValue) {
		return new TaintDescriptionFromKeyValuePair(extensionName, extensionValue);
	}
}
