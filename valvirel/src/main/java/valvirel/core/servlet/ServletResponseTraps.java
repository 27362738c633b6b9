/*
 * Intercepts servlet response calls so that writers, output streams and JSP writers handed to the
 * application are swapped for verifying proxies, and so that headers, cookies, redirects and
 * content length are checked before they reach the real response. Each invoke entry point fetches
 * the real output, tests the disable flag and shouldCreateVerifier, then a lookup method reuses a
 * replacement already mapped in the current ServletServiceEvent state or builds a new proxy. Proxy
 * creation records original-to-replacement mappings in that per-event state, so when the container
 * hands back the same output object again within one event, the same replacement is returned.
 * Header and redirect traps run CRLF, open-redirect and CSRF handling in a fixed order before
 * delegating to the real response.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.io.OutputStream;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.JspContextAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.UnsafeUtils;

final class ServletResponseTraps {

	/**
	 * Read and lower-cased once at class load, then matched by substring, so "writer", "stream",
	 * "jsp" or "all" anywhere in the value disables the matching verifiers; for example
	 * "writer,jsp" skips both writer kinds but still wraps output streams.
	 */
	private static final String DISABLE_OUTPUT_VERIFIERS = Flag.getValue("com.obnonex.DisableHttpOutputVerifiers")
			.toLowerCase();
	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;

	/**
	 * Used only to reach the instance factory methods that build the proxies.
	 */
	private static final ServletResponseTraps INSTANCE = new ServletResponseTraps();
	private static final String LOCATION_HEADER = "Location";

	private ServletResponseTraps() {}

	private final static CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();

	private final static CsrfStpHandle CSRF_STP_HANDLE = new CsrfStpHandle(CSRF_STP_BACKEND);

	private final static RedirectHandle REDIRECT_HANDLE = new RedirectHandle();

	private final static HeaderHandle HEADER_HANDLE = new HeaderHandle();

	private static final String[] HTML_CONTENT_TYPES = {"text/html"};

	// Output classes that are replaced by a tagged, uninitialised instance of the same class
	private static final String[] ZOMBIED_CLASSES = {"weblogic/servlet/internal/ServletOutputStreamImpl".replace('/', '.'),
			"weblogic/servlet/jsp/JspWriterImpl".replace('/', '.')};

	/**
	 * Compares a case-insensitive prefix after trimming, so "  TEXT/HTML; charset=UTF-8" matches
	 * "text/html" while "application/xhtml+xml" does not.
	 */
	private static boolean isSupportedContentType(String contentType) {
		contentType = contentType.trim();
		for (String type : HTML_CONTENT_TYPES) {
			// N.B. This is the only doctoring required for proper
			// content-type checking --- consider "text/html; charset=UTF-8" vs
			// "text/html".
			if (contentType.regionMatches(true, 0, type, 0, type.length())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when there is a current event with a non-null request URI and the XSS backend
	 * enforces HTML lexing for it; this is the sole way a non-HTML content type gets verified.
	 */
	private static boolean xssRuleForURIEnabled() {
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		if (currentEvent != null) {
			String currentHttpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI(currentEvent);
			if (currentHttpRequestURI != null) {
				return XssBackend.shouldEnforceHTMLLexing(currentHttpRequestURI);
			}
		}
		return false;
	}

	/**
	 * Unlike xssRuleForURIEnabled, the URI is passed even when null so the backend can fall back
	 * to a default rule; any non-null rule counts as enabled.
	 */
	private static boolean xssRuleForURIorDefaultEnabled() {
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		if (currentEvent != null) {
			return XssBackend.getXssRuleForUriOrDefault(ServletServiceEvent.getCurrentHttpRequestURI(currentEvent)) != null;
		}
		return false;
	}

	/**
	 * Checks run in this order: missing objects, output that is already one of the agent's own
	 * classes, and non-HTTP responses all reject. A set non-HTML type defers to the URI lexing
	 * rule, so "application/json" without such a rule returns false even when the CSRF rule is on.
	 * A null, empty or HTML type needs an XSS rule (URI or default) or the CSRF rule.
	 */
	private static boolean shouldCreateVerifier(Object servletResponse, Object servletOutput, String contentType) {
		if (servletResponse == null || servletOutput == null) {
			if (IS_DEBUG) {
				VMLog.debugWithTrace(LOG_CATEGORY, "Failed to create a verifier because there is no response or output object!");
			}
			return false;
		}

		if (servletOutput.getClass().getName().startsWith("valvirel")) {
			// If it is a valvirel class do not bother to create a verifier.
			return false;
		}

		if (!ServletResponseAccess.get().isHttpServletResponse(servletResponse)) {
			// Only HTTP servlet responses are verified.
			return false;
		}

		if (!StringUtils.isNullOrEmpty(contentType) && !isSupportedContentType(contentType)) {
			// The content type is set and it is not HTML: only verify if an XSS rule enforces HTML lexing for the URI.
			return xssRuleForURIEnabled();
		}

		// Ensure that either the xss rules are enabled or csrf forms rule is enabled.
		boolean isHtmlOrDefaultRule = xssRuleForURIorDefaultEnabled();

		return isHtmlOrDefaultRule || CSRF_STP_HANDLE.isRuleEnabled();
	}

	/**
	 * Any exception from the access layer is logged and becomes null, which shouldCreateVerifier
	 * treats like an unset content type.
	 */
	private static String getContentType(Object servletResponse) {
		try {
			return ServletResponseAccess.get().getContentType(servletResponse);
		} catch (Exception e) {
			VMLog.debug(LogCategory.SERVLET, "Failed to get the content type of theServlet response: " + servletResponse);
		}
		return null;
	}

	/**
	 * Create a new PrintWriter that is wrapped by an output verifier.
	 */
	private static synchronized Object newPrintWriter(String contentType, Object servletWriter) {
		// A null verifier means proxy construction failed; the real writer is returned so the
		// application can still write.
		ServletOutputVerifier printWriterVerifier = INSTANCE.newPrintWriterVerifier(contentType, servletWriter);
		if (printWriterVerifier == null) {
			return servletWriter;
		} else {
			return getVerifiedOutput(printWriterVerifier, servletWriter);
		}
	}

	/**
	 * Create a new JspWriter that is wrapped by an output verifier.
	 */
	private static synchronized Object newJspWriter(String contentType, Object servletWriter) {
		ServletOutputVerifier servletWriterVerifier = INSTANCE.newJspWriterVerifier(contentType, servletWriter);
		if (servletWriterVerifier == null) {
			return servletWriter;
		} else {
			// For the listed container classes the caller gets a new instance of the exact same
			// class, allocated without running a constructor, whose tag points at the verifier
			// instead of being a proxy of another class.
			if (shouldTrapWithZombieClass(servletWriter)) {
				Object servletWriterZombie = UnsafeUtils.allocateInstance(servletWriter.getClass());

				// Wire up servletWriterZombie with the servlet output verifier
				TagAccessor.getTag(servletWriterZombie).reference = servletWriterVerifier;

				ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
				// Without a current event the zombie cannot be registered, so the real writer is
				// returned and this output goes unverified.
				if (currentEvent != null) {
					// Register the servletWriterZombie at the event saved state
					ServletServiceEvent.setCurrentState(currentEvent, servletWriter, servletWriterZombie);
					return servletWriterZombie;
				} else {
					return servletWriter;
				}
			} else {
				return getVerifiedOutput(servletWriterVerifier, servletWriter);
			}
		}
	}

	/**
	 * Matches the exact runtime class name; subclasses of the listed classes are not trapped this
	 * way.
	 */
	private static boolean shouldTrapWithZombieClass(Object writer) {
		String servletOutClass = writer.getClass().getName();
		for (String zombieStream : ZOMBIED_CLASSES) {
			if (zombieStream.equals(servletOutClass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create a new ServletOutputStream that is wrapped by an output verifier.
	 */
	private static synchronized Object newServletOutputStream(String contentType, Object servletOutputStream) {
		ServletOutputVerifier servletOutputVerifier = INSTANCE.newServletOutputStreamVerifier(contentType, servletOutputStream);
		if (servletOutputVerifier == null) {
			return servletOutputStream;
		} else {
			if (shouldTrapWithZombieClass(servletOutputStream)) {
				OutputStream servletOutputStreamZombie = (OutputStream) UnsafeUtils
						.allocateInstance(servletOutputStream.getClass());

				// Wire up servletOutputStreamZombie with the servlet output verifier
				TagAccessor.getTag(servletOutputStreamZombie).reference = servletOutputVerifier;

				ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
				if (currentEvent != null) {
					// Register the servletOutputStreamZombie at the event saved state
					ServletServiceEvent.setCurrentState(currentEvent, servletOutputStream, servletOutputStreamZombie);
					return servletOutputStreamZombie;
				} else {
					// No current event (or current request)
					return servletOutputStream;
				}
			} else {
				// This should be the normal case (not a zombie class)
				return getVerifiedOutput(servletOutputVerifier, servletOutputStream);
			}
		}
	}

	/**
	 * The mapping stored here is what lookupPrintWriter, lookupJspWriter and lookupOutputStream
	 * find on later calls, so the output is not wrapped a second time.
	 */
	private static Object getVerifiedOutput(ServletOutputVerifier outputVerifier, Object servletWriter) {
		Object verifiedOutput = outputVerifier.getVerifiedOutput();
		// Map the original output to its verified replacement
		ServletServiceEvent.setCurrentState(ServletServiceEvent.getCurrentEvent(), servletWriter, verifiedOutput);
		return verifiedOutput;
	}

	/**
	 * Any Throwable from the constructor, errors included, is reported to the servlet self-test
	 * and turned into null, which the callers treat as no verifier.
	 */
	private ServletOutputVerifier newPrintWriterVerifier(String contentType, Object servletWriter) {
		try {
			return new ServletPrintWriterProxy(contentType, servletWriter);
		} catch (Throwable e) {
			BuiltInSelfTest.SERVLET.failIfEnabled(e);
		}
		return null;
	}

	private ServletOutputVerifier newJspWriterVerifier(String contentType, Object servletWriter) {
		try {
			return new JspWriterProxy(contentType, servletWriter);
		} catch (Throwable e) {
			BuiltInSelfTest.SERVLET.failIfEnabled(e);
		}
		return null;
	}

	private ServletOutputVerifier newServletOutputStreamVerifier(String contentType, Object servletOutputStream) {
		try {
			return new ServletOutputStreamProxy(contentType, servletOutputStream);
		} catch (Throwable e) {
			BuiltInSelfTest.SERVLET.failIfEnabled(e);
		}
		return null;
	}

	/**
	 * Returns the real writer when there is no event; a value already registered under this writer
	 * is reused rather than wrapping again.
	 */
	private static Object lookupPrintWriter(Object servletWriter, String contentType) {
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		if (currentEvent == null) {
			return servletWriter; // no current event, so we won't protect output
		} else {
			Object stateValue = ServletServiceEvent.getCurrentStateValue(currentEvent, servletWriter);
			if (stateValue != null) {
				// A verified output is already registered for this writer
				return stateValue;
			} else {
				if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY, "Creating new PrintWriter verifier for class: " + servletWriter.getClass().getName());
				}
				return newPrintWriter(contentType, servletWriter);
			}
		}
	}

	/**
	 * The real getWriter runs outside the try, so its IOException reaches the application
	 * unchanged; every failure after that goes only to the self-test, and the writer obtained so
	 * far is still returned.
	 */
	static Object invokeGetWriter(Object servletResponse) throws IOException {
		Object servletWriter = ServletResponseAccess.get().getWriter(servletResponse);
		try {
			if (DISABLE_OUTPUT_VERIFIERS.contains("writer") || DISABLE_OUTPUT_VERIFIERS.contains("all")) {
				if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + servletWriter.getClass().getName());
				}
			} else {
				String contentType = getContentType(servletResponse);
				if (shouldCreateVerifier(servletResponse, servletWriter, contentType)) {
					// XmlPrintWriterWrapper output is left unverified.
					if (!"oracle.adfinternal.view.faces.config.rich.XmlPrintWriterWrapper".equals(servletWriter.getClass().getName())) {
						Object verifiedWriter = lookupPrintWriter(servletWriter, contentType);
						if (verifiedWriter != null) {
							servletWriter = verifiedWriter;
						}
					} else if (IS_DEBUG) {
						VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + servletWriter + " with content-type: "
								+ contentType);
					}
				} else if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY,
							"Verifier was not created for output: " + servletWriter + " with content-type: " + contentType);
				}
			}
		} catch (Throwable e) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(e);
			}
		}
		return servletWriter;
	}

	private static Object lookupOutputStream(String contentType, Object servletOutputStream) {
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		if (currentEvent == null) {
			return servletOutputStream; // no current event, so we won't protect output
		} else {
			Object stateValue = ServletServiceEvent.getCurrentStateValue(currentEvent, servletOutputStream);
			if (stateValue != null) {
				// A verified output is already registered for this stream
				return stateValue;
			} else {
				if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY,
							"Creating new StreamWriter verifier for class: " + servletOutputStream.getClass().getName());
				}
				return newServletOutputStream(contentType, servletOutputStream);
			}
		}
	}

	/**
	 * Same flow as invokeGetWriter for output streams, gated by "stream" or "all", with no class
	 * exclusion.
	 */
	static Object invokeGetOutputStream(Object servletResponse) throws IOException {
		Object servletOutputStream = ServletResponseAccess.get().getOutputStream(servletResponse);
		try {
			if (DISABLE_OUTPUT_VERIFIERS.contains("stream") || DISABLE_OUTPUT_VERIFIERS.contains("all")) {
				if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + servletOutputStream.getClass().getName());
				}
			} else {
				String contentType = getContentType(servletResponse);
				if (shouldCreateVerifier(servletResponse, servletOutputStream, contentType)) {
					Object verifiedStream = lookupOutputStream(contentType, servletOutputStream);
					if (verifiedStream != null) {
						servletOutputStream = verifiedStream;
					}
				} else {
					if (IS_DEBUG) {
						VMLog.debug(LOG_CATEGORY, "Verifier was not created for output: " + servletOutputStream
								+ " with content-type: " + contentType);
					}
				}
			}
		} catch (Throwable e) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(e);
			}
		}
		return servletOutputStream;
	}

	/**
	 * Same lookup as lookupPrintWriter, but a miss builds a JSP writer proxy, which may be a
	 * zombie instance.
	 */
	private static Object lookupJspWriter(Object servletWriter, String contentType) {
		ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
		if (currentEvent == null) {
			return servletWriter; // no current event, so we won't protect output
		} else {
			Object stateValue = ServletServiceEvent.getCurrentStateValue(currentEvent, servletWriter);
			if (stateValue != null) {
				// A verified output is already registered for this writer
				return stateValue;
			} else {
				if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY, "Creating new JSP verifier for class: " + servletWriter.getClass().getName());
				}
				return newJspWriter(contentType, servletWriter);
			}
		}
	}

	/**
	 * The response and its content type come from the JSP context; the writer itself is the state
	 * key, so each distinct writer from getOut or popBody gets its own replacement.
	 */
	private static Object getJspWriter(Object servletWriter, Object jspContext) {
		try {
			if (DISABLE_OUTPUT_VERIFIERS.contains("jsp") || DISABLE_OUTPUT_VERIFIERS.contains("all")) {
				if (IS_DEBUG) {
					VMLog.debug(LOG_CATEGORY, "Skipped verifier for class: " + servletWriter.getClass().getName());
				}
			} else {
				Object servletResponse = JspContextAccess.get().getResponse(jspContext);
				String contentType = getContentType(servletResponse);
				if (shouldCreateVerifier(servletResponse, servletWriter, contentType)) {
					Object verifiedWriter = lookupJspWriter(servletWriter, contentType);
					if (verifiedWriter != null) {
						servletWriter = verifiedWriter;
					}
				}
			}
		} catch (Throwable e) {
			if (BuiltInSelfTest.SERVLET.isEnabled()) {
				BuiltInSelfTest.SERVLET.fail(e);
			}
		}
		return servletWriter;
	}

	static Object invokeGetOut(Object jspContext) {
		return getJspWriter(JspContextAccess.get().getOut(jspContext), jspContext);
	}

	/**
	 * popBody hands back the enclosing writer once a body ends, so it goes through the same lookup
	 * and the page keeps writing through a verifier.
	 */
	static Object invokePopBody(Object jspContext) {
		return getJspWriter(JspContextAccess.get().popBody(jspContext), jspContext);
	}

	private static void checkNull(Object object) {
		if (object == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * A null response throws before anything else. The length is passed through when the CSRF rule
	 * is off, there is no event, nothing is registered under this response, or the registered
	 * value is a default servlet; otherwise the call is dropped.
	 */
	static void setContentLength(Object servletResponse, int length) {
		checkNull(servletResponse);

		// If the CSRF rule is enabled and a non-default-servlet state is registered
		// for this response, the content length is not set.
		boolean skip = false;
		if (CSRF_STP_HANDLE.isRuleEnabled()) {
			ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
			if (currentEvent != null) {
				Object servletWriterObject = ServletServiceEvent.getCurrentStateValue(currentEvent, servletResponse);
				if (servletWriterObject == null || CSRF_STP_BACKEND.isDefaultServlet(servletWriterObject)) {
					// the content length is set as given
				} else {
					skip = true;
				}
			}
		}
		if (!skip) {
			ServletResponseAccess.get().setContentLength(servletResponse, length);
		}
	}

	/**
	 * Fields are checked in the order name, value, domain, path, comment, and only tainted ones
	 * are validated; the first validation that returns true drops the cookie silently.
	 */
	public static void addCookie(Object servletResponse, Object cookie) {
		if (HttpRuleBackend.shouldPerformCRLFInjectionAttackOnCookies()) {
			String name = CookieAccess.get().getName(cookie);
			if (TaintBackend.isTainted(name)
					&& HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-name", name, name)) {
				return;
			}
			String value = CookieAccess.get().getValue(cookie);
			if (TaintBackend.isTainted(value)
					&& HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-value", name, value)) {
				return;
			}
			String domain = CookieAccess.get().getDomain(cookie);
			if (TaintBackend.isTainted(domain)
					&& HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-domain", name, domain)) {
				return;
			}
			String path = CookieAccess.get().getPath(cookie);
			if (TaintBackend.isTainted(path)
					&& HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-path", name, path)) {
				return;
			}
			String comment = CookieAccess.get().getComment(cookie);
			if (TaintBackend.isTainted(comment)
					&& HttpRuleBackend.validateCRLFInjectionAttackOnCookies("http-cookie-comment", name, comment)) {
				return;
			}
		}
		ServletResponseAccess.get().addCookie(servletResponse, cookie);
	}

	/**
	 * Order matters: CRLF checks on name then value, then the open-redirect check for a tainted
	 * Location value, then CSRF rewriting of Location, then the header rule. For example, a
	 * tainted "location" value with the redirect rule on and isRedirectAttack true adds nothing.
	 * When the header rule reports removing an injected header, setHeader replaces instead of
	 * appending.
	 */
	public static void addHeader(Object servletResponse, String name, String value) {
		checkNull(servletResponse);
		// Trimmed and compared without case, so " Location" and "location" both count.
		boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
		boolean isHeaderNameTainted = TaintBackend.isTainted(name);
		boolean isHeaderValueTainted = TaintBackend.isTainted(value);

		if (isHeaderNameTainted
				&& HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
			return;
		}

		if (isHeaderValueTainted
				&& HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
			return;
		}

		if (isLocationHeader && isHeaderValueTainted && REDIRECT_HANDLE.isRuleEnabled()
				&& REDIRECT_HANDLE.isRedirectAttack(servletResponse, value)) {
			return;
		}

		if (isLocationHeader && CSRF_STP_HANDLE.isRuleEnabled()) {
			value = CSRF_STP_HANDLE.handleHttpRedirect(value);
		}

		if (HEADER_HANDLE.isRuleEnabled() && HEADER_HANDLE.removeInjectedHeader(name)) {
			ServletResponseAccess.get().setHeader(servletResponse, name, value);
			return;
		}
		ServletResponseAccess.get().addHeader(servletResponse, name, value);
	}

	/**
	 * Same checks and order as addHeader, except the header rule's result never changes the call:
	 * the header is always set.
	 */
	static void setHeader(Object servletResponse, String name, String value) {
		checkNull(servletResponse);
		boolean isLocationHeader = LOCATION_HEADER.equalsIgnoreCase(name.trim());
		boolean isHeaderNameTainted = TaintBackend.isTainted(name);
		boolean isHeaderValueTainted = TaintBackend.isTainted(value);
		if (isHeaderNameTainted
				&& HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-name", name, name)) {
			return;
		}
		if (isHeaderValueTainted
				&& HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", name, value)) {
			return;
		}

		if (isLocationHeader && isHeaderValueTainted && REDIRECT_HANDLE.isRuleEnabled()
				&& REDIRECT_HANDLE.isRedirectAttack(servletResponse, value)) {
			return;
		}

		if (isLocationHeader && CSRF_STP_HANDLE.isRuleEnabled()) {
			value = CSRF_STP_HANDLE.handleHttpRedirect(value);
		}

		if (HEADER_HANDLE.isRuleEnabled()) {
			HEADER_HANDLE.removeInjectedHeader(name);
		}
		ServletResponseAccess.get().setHeader(servletResponse, name, value);
	}

	/**
	 * The location is validated as a Location header value, then checked for open redirect, each
	 * only when tainted. CSRF rewriting applies whatever the taint. An early return sends no
	 * redirect and throws nothing.
	 */
	static void sendRedirect(Object servletResponse, String location) throws IOException {
		checkNull(servletResponse);
		boolean isLocationTainted = TaintBackend.isTainted(location);

		if (isLocationTainted
				&& HttpRuleBackend.validateCRLFInjectionAttackOnHeaders("response-header-value", LOCATION_HEADER, location)) {
			return; // response redirect has been denied
		}

		if (isLocationTainted && REDIRECT_HANDLE.isRuleEnabled()
				&& REDIRECT_HANDLE.isRedirectAttack(servletResponse, location)) {
			return;
		}

		if (CSRF_STP_HANDLE.isRuleEnabled()) {
			location = CSRF_STP_HANDLE.handleHttpRedirect(location);
		}

		ServletResponseAccess.get().sendRedirect(servletResponse, location);
	}

}
