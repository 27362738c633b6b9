/*
 * Intercepts servlet and filter entry points and the accessor methods of HTTP servlet requests,
 * adding security checks, input validation, sanitization and tainting. doFilter and servletService
 * both go through processServletRequest. It starts a thread event and, for HTTP request/response
 * pairs, records request details in that event through setHttpSecurityStates. It then runs
 * performSecurityActions and either stops the request or calls the real servlet or filter, ending
 * the event in a finally block. The accessor traps read the container's value through
 * ServletRequestAccess, then pass it through the static handles, HttpRuleBackend, StringSanitizer
 * and the shared tainter. getReader and getInputStream wrap streams in secure proxies and cache
 * each wrapper in the event, keyed by the original object.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import valvirel.core.access.CollectionsAccess;
import valvirel.core.access.CookieAccess;
import valvirel.core.access.FilterAccess;
import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.IteratorAccess;
import valvirel.core.access.MapAccess;
import valvirel.core.access.MapEntryAccess;
import valvirel.core.access.ServletAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.access.ServletResponseAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.UncatchableThrowable;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.security.io.SecureBufferedReaderProxy;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.security.io.SecureServletInputStreamProxy;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerResult;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.StringUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * All members are static, so the handles and tainter below are shared by every call on every
 * thread; per-request values are kept in the current ThreadEvent through ServletServiceEvent.
 */
@Inaccessible
public final class ServletRequestTraps {

  /**
   * Evaluated once when the class initialises, so later changes to the debug option are not seen
   * by these traps.
   */
  private static final boolean IS_DEBUG = DebugOptions.isDebug();
  private static final valvirel.core.config.LogCategory LOG_CATEGORY = LogCategory.HTTP;

  /**
   * csrfStpHandle and tainter are package-private and non-final, so code in this package can
   * replace them; every trap reads the field at call time.
   */
  static CsrfStpHandle csrfStpHandle = new CsrfStpHandle(new CsrfStpBackend());
  private static final CSRFOriginsHandle CSRF_ORIGINS_HANDLE = new CSRFOriginsHandle();
  private static final HeaderHandle HEADER_HANDLE = new HeaderHandle();
  private static final SessionHandle SESSION_HANDLE = new SessionHandle();
  static Tainter tainter = new Tainter(TaintSource.HTTP_SERVLET);
  private static final CookieTainter COOKIE_TAINTER = new CookieTainter();

  /**
   * Throws explicitly so that a null receiver fails before any access helper is called or any
   * event is started.
   */
  private static void checkNull(Object o) {
    if (o == null) {
      throw new NullPointerException();
    }
  }

  // ==============================================
  // ---------- Filter pre-processing --------------
  // ==============================================

  public static void doFilter(Object it, Object request, Object response,
                              Object filterchain) throws Exception, IOException {
    // Marks the call as a filter, so invokeServletOrFilter forwards the chain to
    // FilterAccess.doFilter.
    boolean isFilter = true;
    processServletRequest(it, request, response, filterchain,
        isFilter);
  }

  // ===============================================
  // ---------- Servlet pre-processing --------------
  // ===============================================

  public static void servletService(Object it, Object arg0, Object arg1) throws Exception, IOException {
    boolean isFilter = false;
    // A servlet has no chain; the null is never used because isFilter is false.
    Object filterchain = null;
    processServletRequest(it, arg0, arg1, filterchain, isFilter);
  }

  private static void processServletRequest(Object it, Object request, Object response, Object filterchain,
                                            boolean isFilter) throws Exception,
                                                              IOException
  {
    // Runs before startEvent, so a null servlet or filter throws without leaving an event open.
    checkNull(it);
    // A non-HTTP request or response skips every security step, but the call still runs inside an
    // event and reaches the real servlet or filter.
    final boolean isHttpRequest = ServletRequestAccess.get().isHttpServletRequest(request);
    final boolean isHttpResponse = ServletResponseAccess.get().isHttpServletResponse(response);
    // The event is started outside the try, and the finally block ends it on the early return and
    // on any exception.
    ThreadEvent currentEvent = ServletServiceEvent.startEvent();
    try {
      boolean allowed = true;
      if (isHttpRequest && isHttpResponse) {
        if (IS_DEBUG) {
          VMLog.debug(LogCategory.HTTP, "Processing request URI: " + ServletRequestAccess.get().getRequestURI(request));
        }
        // isHttpRequestAllowed returns true when its own setup fails, so only a false from
        // performSecurityActions stops the request.
        allowed = isHttpRequestAllowed(request, response, currentEvent);
      }
      if (!allowed) {
        // The servlet or filter is never called for a blocked request, and no exception reaches
        // the container.
        return;
      }
      try {
        invokeServletOrFilter(it, request, response, filterchain, isFilter);
      } catch (Throwable abortThrowable) {
        // An UncatchableThrowable becomes the action of its rule only while that feature is
        // enabled. Every other throwable, including an UncatchableThrowable when the feature is
        // off, is rethrown unchecked, so checked exceptions still reach the caller.
        if (SQLIBackend.IS_UNCATCHABLE_THROWABLE_ENABLED && abortThrowable instanceof UncatchableThrowable) {
          ServletSecurityController.applyAction(((UncatchableThrowable)abortThrowable).getRuleCause());
        } else {
          ThrowableUtils.rethrowAsUncheckedException(abortThrowable);
        }
      }
    } finally {
      ThreadEvent.endEvent(currentEvent);
    }
  }

  private static boolean isHttpRequestAllowed(Object request,
                                                     Object response, ThreadEvent event)
      throws Exception, IOException {
    // Any failure in setup or in the security actions is reported to the self-test when it is
    // enabled and otherwise swallowed. Control then falls through to return true, so the request
    // proceeds.
    try {
      setHttpSecurityStates(request, response);
      return performSecurityActions(event, request,
          response);
    } catch (Throwable e) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(e);
      }
    }
    return true;
  }

  static void invokeServletOrFilter(Object it, Object arg0,
                                            Object arg1, Object filterchain,
                                            boolean isFilter)
      throws Exception, IOException {
    if (isFilter) {
      FilterAccess.get().doFilter(it, arg0, arg1,
          filterchain);
    } else {
      ServletAccess.get().service(it, arg0, arg1);
    }
  }

  private static void setHttpSecurityStates(Object request,
                                            Object response) {
    // Without active rules, none of the request details below are stored in the event.
    if (!ArmrRules.containsActiveRules()) {
      return;
    }
    try {
      ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
      // The response is stored further down, so only the first call in an event records the
      // request URI and method.
      if (ServletServiceEvent.getCurrentServletResponse(threadEvent) == null) {
        ServletServiceEvent.setHttpRequestURI(threadEvent,
            ServletRequestAccess.get().getRequestURI(request));
        ServletServiceEvent.setHttpRequestMethod(threadEvent,
            ServletRequestAccess.get().getMethod(request));
      }
      // Unlike the URI and method above, the current request URI is overwritten on every call, so
      // it follows the latest request object seen in the event.
      ServletServiceEvent.seenHttpServletRequest(threadEvent,
          ServletRequestAccess.get().isHttpServletRequest(request));
      ServletServiceEvent.setCurrentHttpRequestURI(threadEvent,
          ServletRequestAccess.get().getRequestURI(request));
      // All of the metadata below is gathered only when taint metadata is enabled; otherwise these
      // event fields are left unset.
      if (!TaintData.IS_DISABLED_TAINT_METADATA) {
        // Taint Metadata
        ServletServiceEvent.setHttpCookiesCsv(threadEvent,
            encodeHttpCookiesToCsv(request));
        ServletServiceEvent.setHttpSessionID(threadEvent,
            getHttpSessionId(request));
        ServletServiceEvent.setLocalName(threadEvent,
            ServletRequestAccess.get().getLocalName(request));
        ServletServiceEvent.setRequestLocalAddress(threadEvent,
            ServletRequestAccess.get().getLocalAddr(request));
        ServletServiceEvent.setRequestRemoteIpAddress(threadEvent,
            ServletRequestAccess.get().getRemoteAddr(request));
        ServletServiceEvent.setRequestRemoteUser(threadEvent,
            ServletRequestAccess.get().getRemoteUserOrNull(request));
        ServletServiceEvent.setServerName(threadEvent,
            ServletRequestAccess.get().getServerName(request));
      }
      // Stored last, so a non-null response in the event means an earlier call reached this point;
      // the check above depends on that.
      ServletServiceEvent.setServletResponse(threadEvent, response);
    } catch (Throwable e) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(e);
      }
    }
  }

  /**
   * Takes the cookie array from the request; the overload below handles a null result.
   */
  static String encodeHttpCookiesToCsv(Object request) {
    final Object[] cookies = ServletRequestAccess.get().getCookies(request);
    return encodeHttpCookiesToCsv(cookies);
  }

  static String encodeHttpCookiesToCsv(Object[] cookies) {
    // A missing or empty cookie array yields an empty string, not null.
    if (cookies == null || cookies.length == 0) {
      return "";
    }
    // Null entries are skipped. CefLogUtils escapes each "name=value" string as a whole, including
    // the separator, before the pairs are joined with commas.
    final ArrayList<String> nameValuePairs = new ArrayList<String>(cookies.length);
    final CookieAccess theCookie = CookieAccess.get();
    for (Object cookie : cookies) {
      if (cookie != null) {
        nameValuePairs.add(CefLogUtils.encodeSpecialCharacters(theCookie.getName(cookie) + "=" + theCookie.getValue(cookie)));
      }
    }
    return StringUtils.join(nameValuePairs, ",");
  }

  private static String getHttpSessionId(Object request) {
    try {
      // Passing false means no session is created just to read its ID. A missing session, or any
      // error, gives the literal "Unknown".
      final Object session = ServletRequestAccess.get().getSessionOrNull(request, false);
      if (session == null) {
        return "Unknown";
      }
      return HttpSessionAccess.get().getId(session);
    } catch (Throwable e) {
      if (BuiltInSelfTest.SERVLET.isEnabled()) {
        BuiltInSelfTest.SERVLET.fail(e);
      }
    }
    return "Unknown";
  }

  private static boolean performSecurityActions(ThreadEvent threadEvent,
                                                       Object request, Object response) {

    // With no event, the method, CSRF, origin and header steps are all skipped, but session ID
    // regeneration below still runs.
    if (threadEvent != null) {
      final String method;
      // With input validation, the method goes through the getMethod trap, and a null or empty
      // validated method blocks the request. Otherwise the raw method is used only for the origin
      // check.
      if (HttpRuleBackend.isInputValidationEnabled()) {
        method = getMethod(request);
        if (StringUtils.isNullOrEmpty(method)) {
          return false;
        }
      } else {
        method = ServletRequestAccess.get().getMethod(request);
      }

      // A failed CSRF token check blocks the request. A failed origin check only marks the event,
      // and the request still runs; the traps below then withhold parameters, cookies and cookie
      // headers.
      if (!csrfStpHandle.validateAndSetCSRFTokens(request,
          response)) {
        return false;
      }
      if (!CSRF_ORIGINS_HANDLE.hasValidOrigin(request, method)) {
        ServletServiceEvent.csrfOriginValidationFailed(threadEvent);
      }
      HEADER_HANDLE.setHttpResponseHeaders(response, threadEvent);
    }
    SESSION_HANDLE.regenerateSessionID(request);

    return true;
  }

  // ===============================================
  // ---------- HttpServletRequest methods -------------------
  // ===============================================

  public static String getParameter(final Object request, final String name) {
    // Unlike the other parameter traps, validateParameter is called here whether or not input
    // validation is enabled. Its result is then sanitized and tainted.
    checkNull(request);
    if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
      return null;
    }
    final String v = HttpRuleBackend.validateParameter(name, ServletRequestAccess.get().getParameterOrNull(request, name));
    if (StringSanitizer.isSanitizationEnabled()) {
      String loggerName = LoggingDetails.requestParameter(name);
      ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
      if (StringSanitizer.logAndSanitize(v, new LoggingDetails(loggerName),
          ServletServiceEvent.getCurrentHttpRequestURI(currentEvent)) == SanitizerResult.ATTACK) {
        // A value the sanitizer classes as an attack is hidden, so the caller sees the parameter
        // as absent.
        return null;
      }
    }

    return tainter.taint(v);
  }

  @KeepClassMember
  public static Object getParameterMap(Object request) {
    checkNull(request);
    if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
      // After an origin failure, callers get an empty map instead of the request's parameters.
      return CollectionsAccess.get().emptyMap();
    }
    final Object map = ServletRequestAccess.get().getParameterMap(request);
    // A null or empty map, or one with tainting, validation and sanitization all off, is returned
    // as the container's own object.
    if (map == null || MapAccess.get().isEmpty(map)) {
      return map;
    }
    final boolean isTaintingEnabled = tainter.isTaintingEnabled();
    final boolean isValidationEnabled = HttpRuleBackend.isInputValidationEnabled();
    final boolean isSanitizationEnabled = StringSanitizer.isSanitizationEnabled();

    if (!(isTaintingEnabled || isValidationEnabled || isSanitizationEnabled)) {
      return map;
    }

    // copy the entries into a new map so that the request's own map is not changed
    final Object mapCopy = MapAccess.get().newHashMap(MapAccess.get().size(map));
    final Object iterator = MapAccess.get().entrySetIterator(map);

    while (IteratorAccess.get().hasNext(iterator)) {
      final Object e = IteratorAccess.get().next(iterator);

      final Object key = MapEntryAccess.get().getKey(e);
      final Object value = MapEntryAccess.get().getValue(e);
      // Only String keys with String[] values are filtered. An entry that fails validation or is
      // classed as an attack is left out of the copy. For example, {a=[x], b=[y]} with b flagged
      // returns {a=[x]}.
      if (key instanceof String && value instanceof String[]) {

        final String keyString = (String) key;
        String[] valueStrings = (String[])value;
        if (isValidationEnabled) {
          // validate parameter map value
          valueStrings = HttpRuleBackend.validateParameter(keyString, valueStrings);
          if (valueStrings == null) {
            continue;
          }
        }

        if (StringSanitizer.isSanitizationEnabled()) {
          String loggingName = LoggingDetails.requestParameterMap(keyString);
          ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
          if (StringSanitizer.logAndSanitize(valueStrings, new LoggingDetails(loggingName),
              ServletServiceEvent.getCurrentHttpRequestURI(currentEvent)) == SanitizerResult.ATTACK) {
            continue;
          }
        }

        if (isTaintingEnabled) {
          valueStrings = tainter.taint(valueStrings);
        }
        MapAccess.get().put(mapCopy, keyString, valueStrings);

      } else {
        if (IS_DEBUG) {
          VMLog.debug(LogCategory.SERVLET, "Unknown type in getParameterMap()." +
              "Map element was not validated nor tainted.");
        }
        // we don't support the combination of name and value, leaving it unchanged
        MapAccess.get().put(mapCopy, key, value);
      }
    }
    // The copy is wrapped read-only, so callers cannot add back parameters that were dropped.
    return CollectionsAccess.get().unmodifiableMap(mapCopy);
  }

  public static String[] getParameterValues(Object request, final String name) {
    // Follows the same order as getParameter: origin check, then validation, sanitization and
    // tainting.
    checkNull(request);
    if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
      return null;
    }
    String[] s = ServletRequestAccess.get().getParameterValues(request, name);
    // A null or zero-length array is returned unchanged, before any check.
    if (s == null || s.length == 0) {
      return s;
    }
    if (HttpRuleBackend.isInputValidationEnabled()) {
      s = HttpRuleBackend.validateParameter(name, s);
    }
    if (StringSanitizer.isSanitizationEnabled()) {
      String loggerName = LoggingDetails.requestParameterValues(name);
      ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
      if (StringSanitizer.logAndSanitize(s, new LoggingDetails(loggerName),
          ServletServiceEvent.getCurrentHttpRequestURI(currentEvent)) == SanitizerResult.ATTACK) {
        // An attack result hides all values of the parameter, not just the flagged one.
        return null;
      }
    }
    if (tainter.isTaintingEnabled()) {
      s = tainter.taint(s);
    }
    return s;
  }

  public static Enumeration<String> getParameterNames(final Object req) {
    checkNull(req);
    if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
      // After an origin failure, callers get an empty enumeration of names.
      return CollectionsAccess.get().emptyEnumeration();
    }
    Enumeration<String> e = ServletRequestAccess.get().getParameterNames(req);
    if (e == null || !e.hasMoreElements()) {
      return e;
    }

    final boolean isTaintingEnabled = tainter.isTaintingEnabled();
    final boolean isValidationEnabled = HttpRuleBackend.isInputValidationEnabled();

    // Sanitization alone does not filter names; the container's enumeration is returned as it is.
    if (!(isTaintingEnabled || isValidationEnabled)) {
      return e;
    }

    final ArrayList<String> o;
    // Each name is kept only if the getParameter trap returns a non-null value for it. That call
    // also validates, sanitizes and taints the value, so one enumeration costs one trap call per
    // name, and blocked names disappear.
    if (isValidationEnabled) {
      o = new ArrayList<String>() {
        @Override
        public boolean add(final String name) {
          // Taint the name if the parameter is not blocked
          if (getParameter(req, name) != null) {
            return super.add(tainter.taint(name));
          } else {
            return false;
          }
        }
      };
    } else {
      // Without validation, every name is kept and tainted through the overridden add.
      o = new TaintedArrayList();
    }

    while (e.hasMoreElements()) {
      final String name = e.nextElement();
      o.add(name);
    }

    // Makes another array copy.
    return CollectionsAccess.get().enumerationFromArray(o.toArray());
  }

  /**
   * No null check here. An existing wrapper recorded in the event for this reader is returned, so
   * repeated calls give the same proxy; otherwise newSecureBufferedReader builds one and records
   * it.
   */
  public static Object getReader(final Object it) {
    final BufferedReader bufferedRdr = (BufferedReader)ServletRequestAccess.get().getReader(it);
    final ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
    final Object res = ServletServiceEvent.getCurrentStateValue(threadEvent,
                                                  bufferedRdr);
    if (res != null) {
      return res;
    }

    return newSecureBufferedReader(bufferedRdr);
  }

  public static Object getInputStream(final Object it) {
    final ServletRequestAccess servletReqAccess = ServletRequestAccess.get();
    final InputStream inputStream = (InputStream)servletReqAccess.getInputStream(it);
    final ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
    // Outside an event, the container's stream is returned unwrapped.
    if (currentEvent == null) {
      return inputStream;
    }
    // Copies the request URI, addresses and local port into the event so the sanitizer can log
    // them while the wrapped stream is read.
    if (StringSanitizer.isSanitizationEnabled()) {
      ServletServiceEvent.setCurrentHttpRequestURI(currentEvent,
          servletReqAccess.getRequestURI(it));
      ServletServiceEvent.setRequestRemoteIpAddress(currentEvent,
          servletReqAccess.getRemoteAddr(it));
      ServletServiceEvent.setRequestLocalAddress(currentEvent,
          servletReqAccess.getLocalAddr(it));
      ServletServiceEvent.setRequestLocalPort(currentEvent,
          String.valueOf(servletReqAccess.getLocalPort(it)));
    }

    // A second container call supplies the stream that is used as the cache key and wrapped; the
    // first result is returned only in the no-event case.
    final InputStream tempInputStremNotTainted =
        (InputStream) servletReqAccess.getInputStream(it);

    Object res = ServletServiceEvent.getCurrentStateValue(currentEvent,
        tempInputStremNotTainted);
    if (res != null) {
      return res;
    }
    return newSecureInputStream(tempInputStremNotTainted);
  }

  public static Object getSession(final Object req, final boolean create) {
    checkNull(req);
    Object session = ServletRequestAccess.get().getSessionOrNull(req, create);
    // With create false and no existing session, this returns null before any CSRF binding.
    if (session == null) {
      return null;
    }
    try {
      // CSRF binding and the session ID update each have their own try, so a failure is only
      // logged and the session is still returned.
      if (csrfStpHandle.isRuleEnabled()) {
        csrfStpHandle.bindCSRFTokensToSession(session);
      }
    } catch (Throwable t) {
      VMLog.debug(LogCategory.CSRF_STP, "Failed to bind the CSRF tokens to the HTTP session");
      VMLog.debug(LogCategory.CSRF_STP, t);
    }

    try {
      // record the ID of a newly created session in the current event
      if (HttpSessionAccess.get().isNew(session)) {
        ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        if (currentEvent != null) {
          ServletServiceEvent.setHttpSessionID(currentEvent, HttpSessionAccess.get().getId(session));
        }
      }
    } catch (Throwable t) {
      VMLog.debug(LOG_CATEGORY, "Failed to update the current Session ID in the " +
          "ServletServiceEvent");
      VMLog.debug(LOG_CATEGORY, t);
    }

    return session;
  }

  /**
   * Like the servlet API's no-argument form, this creates a session when none exists.
   */
  public static Object getSession(Object request) {
    return getSession(request, true);
  }

  public static String getMethod(final Object it) {
    checkNull(it);
    String method = ServletRequestAccess.get().getMethod(it);
    // performSecurityActions treats a null or empty result from validateMethod as a reason to
    // block the request.
    return HttpRuleBackend.validateMethod(method);
  }

  private static boolean isCookieHeader(final String name) {
    // Case-insensitive substring match, so "Cookie", "Set-Cookie" and "X-Cookie-Id" all count. A
    // null name throws NullPointerException.
    return name.toLowerCase().contains("cookie");
  }

  public static String getHeader(final Object it, final String name) {
    checkNull(it);
    // The container value is read before the origin check, but it is not returned for cookie-like
    // names after an origin failure.
    final String header = ServletRequestAccess.get().getHeader(it, name);
    if (isCookieHeader(name)) {
      ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
      if (ServletServiceEvent.hasCSRFOriginValidationFailed(currentEvent)) {
        return null;
      }
    }
    String validatedHeader = HttpRuleBackend.validateRequestHeader(name, header);
    return tainter.taint(validatedHeader);
  }

  public static Enumeration<String> getHeaders(final Object it, final String name) {
    checkNull(it);
    Enumeration<String> headers;
    headers = ServletRequestAccess.get().getHeadersOrNull(it, name);
    if (headers == null || !headers.hasMoreElements()) {
      return headers;
    }
    try {
      final ArrayList<String> o;
      final boolean isCookieHeader = isCookieHeader(name);
      if (isCookieHeader) {
        ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
        if (ServletServiceEvent.hasCSRFOriginValidationFailed(currentEvent)) {
          return CollectionsAccess.get().emptyEnumeration();
        }
      }
      final boolean isTaintingEnabled = tainter.isTaintingEnabled();
      final boolean isValidationEnabled = HttpRuleBackend.isInputValidationEnabled();

      if (!(isTaintingEnabled || isValidationEnabled)) {
        return headers;
      }

      if (isValidationEnabled) {
        // Ordinary headers are validated by name and value. Cookie headers go through
        // getValidatedCookieHeader, which sees only the value. Values that fail validation are
        // dropped rather than returned as null.
        if (!isCookieHeader) {
          o = new ArrayList<String>() {
            @Override
            public boolean add(String element) {
              String v = HttpRuleBackend.validateRequestHeader(name, element);
              if (v != null) {
                return super.add(tainter.taint(v));
              } else {
                return false;
              }
            }
          };
        } else {
          o = new ArrayList<String>() {
            @Override
            public boolean add(String element) {
              String validatedCookieHeader = HttpRuleBackend.getValidatedCookieHeader(element);
              if (validatedCookieHeader != null) {
                return super.add(tainter.taint(validatedCookieHeader));
              }
              return false;
            }
          };
        }
      } else {
        o = new TaintedArrayList();
      }

      while (headers.hasMoreElements()) {
        final String header = headers.nextElement();
        o.add(header);
      }
      // Makes another array copy.
      return CollectionsAccess.get().enumerationFromArray(o.toArray());
    } catch (Throwable t) {
      // On any failure, the container's enumeration object is returned instead of the filtered
      // copy.
      VMLog.debugWithTrace(LogCategory.SERVLET, t);
    }
    return headers;
  }

  public static Enumeration<String> getHeaderNames(final Object req) {
    checkNull(req);
    Enumeration<String> headers = ServletRequestAccess.get().getHeaderNamesOrNull(req);
    if (headers == null || !headers.hasMoreElements()) {
      return headers;
    }
    final boolean isTaintingEnabled = tainter.isTaintingEnabled();
    final boolean isValidationEnabled = HttpRuleBackend.isInputValidationEnabled();

    if (!(isTaintingEnabled || isValidationEnabled)) {
      return headers;
    }
    final ArrayList<String> o;
    if (isValidationEnabled) {

      // A name is kept only if the getHeader trap returns a value for it. Cookie-like names vanish
      // after an origin failure, and so does any header whose value fails validation.
      o = new ArrayList<String>() {
        @Override
        public boolean add(String headerName) {
          if (getHeader(req, headerName) != null) {
            return super.add(tainter.taint(headerName));
          } else {
            return false;
          }
        }
      };
    } else {
      o = new TaintedArrayList();
    }

    while (headers.hasMoreElements()) {
      final String headerName = headers.nextElement();
      // Null names are skipped before add, so neither the validating list nor TaintedArrayList
      // ever sees a null.
      if (headerName != null) {
        o.add(headerName);
      }
    }
    // Makes another array copy.
    return CollectionsAccess.get().enumerationFromArray(o.toArray());
  }

  public static String getPathInfo(final Object it) {
    checkNull(it);
    final String pathInfo = ServletRequestAccess.get().getPathInfoOrNull(it);
    // Path info and the values below are tainted without input validation or sanitization.
    return tainter.taint(pathInfo);
  }

  public static String getPathTranslated(final Object it) {
    checkNull(it);
    final String pathTranslated = ServletRequestAccess.get().getPathTranslatedOrNull(it);
    return tainter.taint(pathTranslated);
  }

  public static String getQueryString(final Object it) {
    checkNull(it);
    String queryString = ServletRequestAccess.get().getQueryStringOrNull(it);
    // Only a non-null query string is validated, and only when input validation is enabled.
    if (queryString != null && HttpRuleBackend.isInputValidationEnabled()) {
      queryString = InputValidationHandle.getValidatedQueryString(queryString);
    }
    return tainter.taint(queryString);
  }

  public static String getRequestURI(final Object it) {
    checkNull(it);
    final String s = ServletRequestAccess.get().getRequestURI(it);
    return tainter.taint(s);
  }

  public static StringBuffer getRequestURL(final Object it) {
    checkNull(it);
    StringBuffer url = ServletRequestAccess.get().getRequestURL(it);
    return tainter.taint(url);
  }

  public static String getServletPath(final Object it) {
    checkNull(it);
    String servletPath = ServletRequestAccess.get().getServletPath(it);
    return tainter.taint(servletPath);
  }

  public static Object[] getCookies(Object it) {
    checkNull(it);
    if (CSRF_ORIGINS_HANDLE.hasCSRFOriginValidationFailed()) {
      // After an origin failure, the caller sees the request as having no cookies.
      return null;
    }
    Object[] cookies = ServletRequestAccess.get().getCookies(it);
    if (cookies == null) {
      return null;
    }
    if (HttpRuleBackend.isInputValidationEnabled()) {
      cookies = InputValidationHandle.getValidatedCookies(cookies);
    }
    // taintCookies returns nothing, so it acts on the array, which may have been replaced by
    // validation, and on the cookies it holds.
    COOKIE_TAINTER.taintCookies(cookies);
    return cookies;
  }

  // Helper Classes
  public final static class TaintedArrayList
                              extends ArrayList<String> {
    /**
     * The loops above fill these lists only through add, so every element they store is tainted.
     */
    public boolean add(final String e) {
      return super.add(tainter.taint(e));
    }
  }

  // =========================================
  //  ------- creating secure objects ---------
  // =========================================

  private static Object newSecureInputStream(InputStream tainted) {
    // The stream is wrapped when external XML rules or sanitization are enabled. If the proxy
    // cannot be built, the failure goes to the self-test and the raw stream is returned uncached.
    if (MarshalRuleStorage.isExternalXmlEnabled() || StringSanitizer.isSanitizationEnabled()) {
      SecureInputStreamProxy proxy = null;
      try {
        proxy = new SecureServletInputStreamProxy(tainted);
      } catch (Throwable t) {
        BuiltInSelfTest.SERVLET.failIfEnabled(t);
        return tainted;
      }
      Object object = proxy.getImpl();

      // Records original-to-proxy in the current event, so later getInputStream calls in the same
      // event return this proxy.
      ServletServiceEvent.setCurrentState(
          ServletServiceEvent.getCurrentEvent(), tainted, object);
      return object;
    }

    return tainted;
  }

  private static Object newSecureBufferedReader(BufferedReader tainted) {

    // Unlike the input stream, the reader is wrapped only for external XML rules; sanitization
    // alone leaves it unwrapped.
    if (MarshalRuleStorage.isExternalXmlEnabled()) {
      SecureReaderProxy proxy = null;
      try {
        proxy = new SecureBufferedReaderProxy(tainted);
      } catch (Throwable t) {
        BuiltInSelfTest.SERVLET.failIfEnabled(t);
        return tainted;
      }
      Object object = proxy.getImpl();

      // Caches the proxy under the original reader, which getReader looks up on later calls.
      ServletServiceEvent.setCurrentState(
          ServletServiceEvent.getCurrentEvent(),
                                          tainted, object);
      return object;
    } else {
      return tainted;
    }
  }
}
