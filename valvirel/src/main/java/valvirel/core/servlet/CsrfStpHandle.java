/*
 * Implements synchronizer-token CSRF protection for servlet requests. It stores random URL-safe
 * tokens in the HTTP session, checks the token sent as a request parameter against the session
 * copy, and sends a 403 when the backend's action blocks a failing request.
 * validateAndSetCSRFTokens is the request-time entry point; after a pass it copies the session
 * tokens and the request URL into the current thread event's state. handleHttpRedirect later reads
 * that state to add the GET token to redirect locations. Sessions are only looked up, never
 * created, and unexpected errors are reported to the self test and treated as a pass.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.csrf.CSRFException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.util.NonceGenerator;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
class CsrfStpHandle {
  private static final int HTTP_ERROR_CODE = 403;
  private static final String HTTP_ERROR_MESSAGE = "CSRF token validation failed";

  private final CsrfStpBackend csrfStpBackend;

  CsrfStpHandle(CsrfStpBackend csrfStpBackend) {
    this.csrfStpBackend = csrfStpBackend;
  }

  /**
   * Fills only token keys that are empty both in the session and in the thread event state, so
   * existing tokens are never replaced. In single-token mode every filled key gets the token
   * generated at the start; otherwise each filled key gets a new one. The token is written to both
   * places so handleHttpRedirect can read it from the event state.
   */
  void bindCSRFTokensToSession(Object session) {
    String tokenToSet = generateCsrfToken();

    for (String tokenKey : CSRFHttpMethod.TOKEN_KEYS) {
      String tokenInSession = (String) HttpSessionAccess.get().getAttribute(session, tokenKey);
      ThreadEvent event = ServletServiceEvent.getCurrentEvent();
      String cachedCsrfToken = (String) ServletServiceEvent.getCurrentStateValue(event, tokenKey);

      if (StringUtils.isNullOrEmpty(tokenInSession) && StringUtils.isNullOrEmpty(cachedCsrfToken)) {
        if (!csrfStpBackend.isSingleTokenEnabled()) {
          tokenToSet = generateCsrfToken();
        }

        HttpSessionAccess.get().setAttribute(session, tokenKey, tokenToSet);
        ServletServiceEvent.setCurrentState(event, tokenKey, tokenToSet);
      }
    }
  }

  String generateCsrfToken() {
    return NonceGenerator.generateUrlSafeNonce();
  }

  /**
   * Returns false only when a token check fails and the backend's action blocks the request, in
   * which case the 403 has already been sent. A disabled rule, a pass, or an unexpected error all
   * return true.
   */
  boolean validateAndSetCSRFTokens(Object request, Object response) {
    try {
      if (!isRuleEnabled()) {
        return true;
      }
      if (isRequestCSRFTokenValid(request, response)) {
        // The tokens and the URL are copied into the event state only after a pass.
        setCSRFTokens(request);
        return true;
      }
      return false;
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }
    return true;
  }

  /**
   * The steps fail independently. A URL error still lets the tokens be copied, while a session
   * lookup error or a missing session ends the method with only the URL stored.
   */
  void setCSRFTokens(Object request) {
    // Read the current URL from the request object
    ThreadEvent event = ServletServiceEvent.getCurrentEvent();
    try {
      StringBuffer urlBuffer = ServletRequestAccess.get().getRequestURL(request);
      if (urlBuffer != null) {
        String url = urlBuffer.toString();
        if (!StringUtils.isNullOrEmpty(url)) {
          // Stored under the request-URL state key that handleHttpRedirect reads.
          ServletServiceEvent.setCurrentState(event, "X-Obnonex-Request-URL", url);
        }
      }
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }

    Object session = null;
    try {
      session = ServletRequestAccess.get().getSessionOrNull(request, false);
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return;
    }

    if (session == null) {
      return;
    }

    try {
      for (String key : CSRFHttpMethod.TOKEN_KEYS) {
        String csrfToken = (String) HttpSessionAccess.get().getAttribute(session, key);
        // Copied for every token key, including keys whose session attribute is null.
        ServletServiceEvent.setCurrentState(event, key, csrfToken);
      }
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }
  }

  public boolean isRuleEnabled() {
    return CsrfStpBackend.isRuleEnabled();
  }


  static Object getSession(Object request) {
    try {
      // Do not create a new session, only look up an existing one.
      return ServletRequestAccess.get().getSessionOrNull(request, false);
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return null;
    }
  }

  /**
   * Validation requires all of the following: an existing session, a non-multipart body, a
   * supported method, a URI outside the whitelist, a rule that enforces this method, and a session
   * that is not new. Requests that pass all of these are validated if they lack X-Requested-With;
   * if they carry it, only when the backend enables that. Errors make the request exempt.
   */
  boolean isValidationRequiredForRequest(Object request) {
    Object session = getSession(request);
    if (session == null) {
      return false;
    }
    try {
      String method = ServletRequestAccess.get().getMethod(request);
      if (HttpUtils.isMultipartContent(method, ServletRequestAccess.get().getContentTypeOrNull(request))) {
        // CSRF protection is not applied currently for multipart content
        return false;
      }
      if (!CSRFHttpMethod.isSupported(method)) {
        return false;
      }
      String uri = ServletRequestAccess.get().getRequestURI(request);
      if (isURIWhitelisted(uri)) {
        return false;
      }
      if (!isRuleEnforcingProtectionForMethod(method)) {
        return false;
      }
      // isNew is true while the client has not yet joined the session, so it cannot have sent back
      // a token yet.
      if (HttpSessionAccess.get().isNew(session)) {
        return false;
      }
      Object xRequestedWithHeader = ServletRequestAccess.get().getHeader(request, "X-Requested-With");
      // requests without the X-Requested-With header are always validated
      if (xRequestedWithHeader == null) {
        return true;
      }

      // requests carrying the header are validated only if configured to do so
      return csrfStpBackend.isValidateXRequestedWithHeaderEnabled();
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }
    return false;
  }

  /**
   * Returns true whenever validation is not required or a lookup fails. A CSRFException from the
   * token comparison is the only path that can return false, through applyCSRFAction.
   */
  boolean isRequestCSRFTokenValid(Object request, Object response) throws IOException {
    if (!isValidationRequiredForRequest(request)) {
      return true;
    }
    Object session = null;
    try {
      // The session is looked up again because isValidationRequiredForRequest reports only a
      // boolean.
      session = ServletRequestAccess.get().getSessionOrNull(request, false);
    }
    catch (Throwable t) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
      return true;
    }
    if (session != null) {
      try {
        validateCSRFToken(session, request);
      }
      catch (CSRFException e) {
        return applyCSRFAction(e.getMessage(), response);
      }
      catch (Throwable t) {
        if (BuiltInSelfTest.SERVLET.isEnabled()) {
          BuiltInSelfTest.SERVLET.fail(t);
        }
        return true;
      }
    }
    return true;
  }

  boolean isURIWhitelisted(String uri) {
    return csrfStpBackend.isURIWhitelisted(uri);
  }

  boolean isRuleEnforcingProtectionForMethod(String method) {
    return csrfStpBackend.isRuleEnforcingProtectionForMethod(method);
  }

  /**
   * Unsupported methods return without comparing. Otherwise the session token stored under the
   * method's own key is compared with the request parameter named by the backend.
   */
  private void validateCSRFToken(Object session, Object request) throws CSRFException {
    String method = ServletRequestAccess.get().getMethod(request);
    CSRFHttpMethod csrfHttpMethod = CSRFHttpMethod.resolve(method);
    if (!csrfHttpMethod.isSupported()) {
      return;
    }
    String tokenInSession = (String) HttpSessionAccess.get().getAttribute(session, csrfHttpMethod.tokenKey());
    String csrfTokenInRequest = ServletRequestAccess.get().getParameterOrNull(request, csrfStpBackend.getRequestCSRFTokenName());
    CsrfStpBackend.verifyCSRFTokens(tokenInSession, csrfTokenInRequest);
  }


  /**
   * When the backend does not allow the request, a 403 with the fixed message is sent before
   * returning false. sendError commits the response, so callers must not write to it afterwards.
   */
  private boolean applyCSRFAction(String message, Object response) throws IOException {
    boolean ret = csrfStpBackend.logAndApplyAction(message);
    if (!ret) {
      // Kill the request by sending an error response.
      ServletResponseAccess.get().sendError(response, HTTP_ERROR_CODE, HTTP_ERROR_MESSAGE);
    }
    return ret;
  }

  /**
   * Reads the request URL and GET token that setCSRFTokens or bindCSRFTokensToSession stored in
   * the thread event state.
   */
  String handleHttpRedirect(String injectableLocation) {
    ThreadEvent event = ServletServiceEvent.getCurrentEvent();
    String requestURL = (String) ServletServiceEvent.getCurrentStateValue(event, "X-Obnonex-Request-URL");
    String csrfToken = (String) ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey());
    return handleHttpRedirect(injectableLocation, requestURL, csrfToken);
  }

  String handleHttpRedirect(String injectableLocation, String requestURL, String csrfToken) {
    // If either value is missing, for example because the request had no session, a debug message
    // is logged and the location is returned unchanged.
    if (requestURL == null || csrfToken == null) {
      VMLog.debug(LogCategory.HTTP, "The method 'httpServletResponse' was invoked "
          + "but it was not possible to inject the CSRF token due to NULL value(s) passed to the method.\n"
          + "  requestURL = " + requestURL
          + "\n  csrfToken = " + csrfToken);
      return injectableLocation;
    }

    CSRFInjector csrfInjector = new CSRFInjector(csrfStpBackend, csrfToken, null, requestURL);
    // The token is added only when the injector treats the location as an injectable URL for GET;
    // otherwise the location is returned as given.
    if (isHttpRedirectInjectable(csrfInjector, injectableLocation)) {
      return injectTokenIntoLocation(csrfInjector, injectableLocation);
    }
    return injectableLocation;
  }

  boolean isHttpRedirectInjectable(CSRFInjector csrfInjector, String injectableLocation) {
    return csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, injectableLocation);
  }

  String injectTokenIntoLocation(CSRFInjector csrfInjector, String injectableLocation) {
    return csrfInjector.injectCSRFTokenIntoUrl(injectableLocation);
  }
}
