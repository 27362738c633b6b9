/*
 * Wraps an HttpDestination and gives a host, port and scheme for it that verify checks when the
 * object is built through either factory. Two private subclasses decide the view: one takes host,
 * port and security from the destination, and the other points at localhost over plain HTTP on the
 * destination's relay port. Both factories construct first and verify second, so the subclass's
 * own getHost and getPort are the values that get checked.
 */
package obnonex.connectivity;

import obnonex.controller.ControllerException;
import obnonex.utils.StringUtils;

/**
 * URL of an HttpDestination whose host and port have been checked on creation.
 */
public abstract class VerifiedUrl {

	/**
	 * Both subclasses read from this destination: host, port and security, or the relay port.
	 */
	private final HttpDestination httpDestination;

	/**
	 * Creates a verified URL pointing at the destination's own host and port.
	 */
	public static VerifiedUrl fromHttpDestination(HttpDestination httpDestination) throws ControllerException {
		VerifiedUrl verifiedUrl = new VerifiedUrlFromHttpDestination(httpDestination);
		verify(verifiedUrl);
		return verifiedUrl;
	}

	/**
	 * Creates a verified URL pointing at the destination's relay port on localhost.
	 */
	public static VerifiedUrl toRelay(HttpDestination httpDestination) throws ControllerException {
		VerifiedUrl verifiedUrl = new VerifiedUrlToRelay(httpDestination);
		verify(verifiedUrl);
		return verifiedUrl;
	}

	public VerifiedUrl(HttpDestination httpDestination) {
		this.httpDestination = httpDestination;
	}

	String getUrl() {
		return (isSecure() ? "https://" : "http://") + getHost() + ":" + getPort();
	}

	HttpDestination getHttpDestination() {
		return httpDestination;
	}

	public abstract boolean isSecure();

	public abstract String getHost();

	protected String getPort() {
		return httpDestination.getPort();
	}

	/**
	 * Parses the string form; only call it on a verified URL, otherwise a non-numeric port throws
	 * NumberFormatException.
	 */
	final int getPortNumber() {
		return Integer.parseInt(getPort());
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null and for non-numeric text, so those
	 * inputs return false instead of throwing.
	 */
	static boolean isPortValid(String port) {
		try {
			int portNumber = Integer.parseInt(port);
			return ((portNumber >= 1) && (portNumber <= 65535));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static class VerifiedUrlToRelay extends VerifiedUrl {
		private VerifiedUrlToRelay(HttpDestination httpDestination) {
			super(httpDestination);
		}

		@Override
		public boolean isSecure() {
			// The relay is always reached over plain HTTP.
			return false;
		}

		@Override
		public String getHost() {
			return "localhost";
		}

		@Override
		public String getPort() {
			return getHttpDestination().getRelayPort();
		}
	}

	private static class VerifiedUrlFromHttpDestination extends VerifiedUrl {
		private VerifiedUrlFromHttpDestination(HttpDestination httpDestination) {
			super(httpDestination);
		}

		@Override
		public boolean isSecure() {
			return getHttpDestination().isConnectionSecure();
		}

		@Override
		public String getHost() {
			return getHttpDestination().getHost();
		}
	}

	static void verify(VerifiedUrl verifiedUrl) throws ControllerException {
		final String label = verifiedUrl.getHttpDestination().getLabel();

		if (StringUtils.isBlank(verifiedUrl.getHost())) {
			throw new ControllerException(label + " is not configured correctly. Host is not specified.");
		}

		final String hostLowerCase = verifiedUrl.getHost().toLowerCase();

		if (hostLowerCase.startsWith("http:") || hostLowerCase.startsWith("https:") || hostLowerCase.contains("://")) {
			throw new ControllerException(label + " host parameter should not specify the protocol.");
		}

		if (StringUtils.isBlank(verifiedUrl.getPort())) {
			throw new ControllerException(label + " is not configured correctly. Port is not specified.");
		}

		if (!isPortValid(verifiedUrl.getPort())) {
			throw new ControllerException(label + " is not configured correctly. Invalid port is specified.");
		}
	}

}
