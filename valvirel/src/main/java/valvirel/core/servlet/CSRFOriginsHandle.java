/*
 * Checks that a POST request from a client with a session came from the same site. It does this by
 * comparing the Origin, Referer and X-Forwarded-For headers with the Host and X-Forwarded-Host
 * headers. hasValidOrigin is the entry point: it lets the request through unless the HTTP rules
 * ask for origin checks on its URI, and then tries the configured always-allowed hosts before
 * comparing source and target headers. A failed comparison is logged on the CSRF rule storage,
 * whose isAllowed decides the result, and any unexpected error allows the request.
 */
package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.CsrfRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.DomainNameUtils;

@Inaccessible
class CSRFOriginsHandle {
  /**
   * Read once when the class loads. A name set by the user switches hasSession to a cookie lookup.
   */
  private static final boolean IS_SESSION_COOKIE_SPECIFIED_BY_USER = Flag.isSpecifiedByUser("com.obnonex.SessionCookieName");
  private static final String SESSION_COOKIE_NAME = Flag.getValue("com.obnonex.SessionCookieName");
  private static final String[] SOURCE_HEADERS = new String[] {
      "Origin",
      "Referer",
      "X-Forwarded-For"
  };
  private static final String[] TARGET_HEADERS = new String[] {
      "Host",
      "X-Forwarded-Host"
  };

  /**
   * With a configured session cookie name, a session counts as present when that cookie has a
   * value. Otherwise an existing servlet session is looked up without creating one.
   */
  private boolean hasSession(Object request) {
    if (IS_SESSION_COOKIE_SPECIFIED_BY_USER) {
      Object cookies = ServletRequestAccess.get().getCookies(request);
      return null != CookieAccess.getCookieValue(cookies, SESSION_COOKIE_NAME);
    }
    else {
      return CsrfStpHandle.getSession(request) != null;
    }
  }

  private boolean isSupportedHttpMethod(String method) {
    // CSRF Origins works only for POST requests
    return CSRFHttpMethod.POST.name().equalsIgnoreCase(method);
  }

  public boolean hasCSRFOriginValidationFailed() {
    ThreadEvent event = ServletServiceEvent.getCurrentEvent();
    if (event != null) {
      return ServletServiceEvent.hasCSRFOriginValidationFailed(event);
    }
    else {
      return false;
    }

  }

  /**
   * Returns true to allow the request. Each early exit allows it without comparing headers: no
   * current event, no HTTP rules, a method other than POST, no session, or a URI not configured
   * for origin checks.
   */
  boolean hasValidOrigin(Object request, String method) {
    ThreadEvent event = ServletServiceEvent.getCurrentEvent();
    if (event == null) {
      return true;
    }
    HttpRuleStorage http_rules = (HttpRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.HTTP);
    if (http_rules == null || !isSupportedHttpMethod(method)
        || !hasSession(request)) {
      return true;
    }

    String uri = ServletServiceEvent.getCurrentHttpRequestURI(event);
    if (!http_rules.shouldValidateUriCSRFOrigins(uri)) {
      return true;
    }
    try {
      CsrfRuleStorage storage = http_rules.getCsrfStorage();
      String[] sourceHeaders;
      // With always-allowed hosts configured, a match on any source header ends the check.
      // Otherwise the header values already read are passed on, so they are not read a second
      // time.
      if (storage.hasAlwaysAllowedHosts()) {
        sourceHeaders = validateWithAllowedHosts(request, storage);
        if (sourceHeaders == null) {
          return true;
        }
        return validateWithHostHeaders(storage, request, sourceHeaders);
      }
      else {
        return validateWithHostHeaders(storage, request);
      }
    }
    catch (Throwable t) {
      // Unexpected errors are reported to the self test when it is enabled, and then the request
      // is allowed.
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(t);
      }
    }
    return true;
  }

  /**
   * Returns null as soon as a present source header is an allowed host. Otherwise it returns every
   * source header value in SOURCE_HEADERS order, with null for absent ones.
   */
  private static String[] validateWithAllowedHosts(Object request, CsrfRuleStorage storage) {
    String[] sourceHeaders = new String[SOURCE_HEADERS.length];
    String sourceHeader;
    for (int i = 0; i < SOURCE_HEADERS.length; ++i) {
      sourceHeader = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);
      if (sourceHeader != null && storage.isAllowedHost(sourceHeader)) {
        return null;
      }
      sourceHeaders[i] = sourceHeader;
    }
    return sourceHeaders;
  }

  private static boolean validateWithHostHeaders(CsrfRuleStorage storage, Object request) {
    // Read the source of the POST request
    String[] sourceHeaders = new String[SOURCE_HEADERS.length];
    for (int i = 0; i < SOURCE_HEADERS.length; ++i) {
      sourceHeaders[i] = ServletRequestAccess.get().getHeader(request, SOURCE_HEADERS[i]);
    }
    return validateWithHostHeaders(storage, request, sourceHeaders);
  }

  /**
   * A target header matches when DomainNameUtils places any present source value in its domain,
   * and the first match returns true. For example, Host "shop.test:8080" is cut to "shop.test"
   * before comparing. With no match, the port-stripped target values are logged together with the
   * sources.
   */
  private static boolean validateWithHostHeaders(CsrfRuleStorage storage, Object request, String[] sourceHeaders) {
    //Only if we found any source header, then check the target
    if (!ArraysUtils.containsElements(sourceHeaders)) {
      // When no source header values are found, the event is logged without header arrays and the
      // rule's isAllowed decides.
      return applyAction(storage, "Missing source origin");
    }
    String[] targetHeaders = new String[TARGET_HEADERS.length];
    // Read the target of the POST request
    for (int i = 0; i < TARGET_HEADERS.length; ++i) {
      String header = ServletRequestAccess.get().getHeader(request, TARGET_HEADERS[i]);
      if (header != null) {
        // cut the port number: X-Forwarded-Host or Host header may contain it
        int cutPos = header.indexOf(':');
        // A colon at index 0 is not treated as a port separator, so such a value is compared
        // whole.
        if (cutPos > 0) {
          header = header.substring(0, cutPos);
        }
        for (String s : sourceHeaders) {
          if (s != null && DomainNameUtils.isUrlInDomain(s, header)) {
            return true;
          }
        }
        targetHeaders[i] = header;

      }
    }
    return applyAction(storage, "Source origin does not match target origin", sourceHeaders, targetHeaders);
  }

  /**
   * The event is logged before the rule is asked, so a failed check is recorded whether or not the
   * request is blocked.
   */
  static boolean applyAction(CsrfRuleStorage rule, String msg, String[] sourceHeaders, String[] targetHeaders) {
    rule.logEvent(msg, sourceHeaders, targetHeaders);
    return rule.isAllowed();
  }

  private static boolean applyAction(CsrfRuleStorage rule, String msg) {
    return applyAction(rule, msg, null, null);
  }
}
