/*
 * Keeps per-request servlet data on a ThreadEvent: startEvent and getCurrentEvent obtain events
 * from one static ThreadEventCache, and the remaining static methods read or write one
 * ServletServiceEventKeys slot of a given event through its setState, getState and clearState.
 * Every method that takes an event tolerates null: the void setters then do nothing, getters
 * return null or false, and the generic state helpers report false. Getters cast whatever is
 * stored under their key, so each key must only hold the type its own setter writes.
 * TaintDataFactory reads the event, request kind, session ID, remote address and stored taint
 * description from here.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.tainting.TaintDescription;

/**
 * Events' data for the servlet API 
 */
@Inaccessible
public final class ServletServiceEvent {
    /**
     * Single cache shared by every caller of this class; each event handed out or looked up goes
     * through it.
     */
    private static final ThreadEventCache EVENTS = new ThreadEventCache();

    /**
     * Returns whatever the cache starts; callers pass that same event to the accessors below and
     * finally to endCurrentEvent.
     */
    public static ThreadEvent startEvent() {
        return EVENTS.startEvent();
    }
    
    /**
     * Accepts null so a caller can pass the result of startEvent or getCurrentEvent straight
     * through without checking it first.
     */
    public static void endCurrentEvent(ThreadEvent event) {
        if (event != null) {
            event.endEvent();
        }
    }
    
    public static ThreadEvent getCurrentEvent() {
        return EVENTS.getCurrentEvent();
    }
    
    /**
     * Generic read of any key; returns null both when the event is null and when getState returns
     * null, so callers cannot tell the two cases apart.
     */
    static Object getCurrentStateValue(ThreadEvent event, Object key) {
		if (event != null) {
            return event.getState(key);
        }
        return null;
    }
    
    /**
     * Generic write; the boolean tells the caller whether the value reached an event (true) or was
     * dropped because the event was null (false).
     */
    static boolean setCurrentState(ThreadEvent event, Object key, Object value) {
		if (event != null) {
            event.setState(key, value);
            return true;
        }
        
        return false;
    }
   
   	/**
   	 * Same return rule as setCurrentState, but removes the key through clearState.
   	 */
   	public static boolean clearCurrentState(ThreadEvent event, Object key) {
		if (event != null) {
            event.clearState(key);
            return true;
        }
        
        return false;
    }

    /**
     * HTTP_REQUEST_URI and HTTP_CURRENT_REQUEST_URI are separate slots, so setting one never
     * changes what the other getter returns.
     */
    public static void setHttpRequestURI(ThreadEvent event, String uri) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.HTTP_REQUEST_URI, uri);
        }
    }
    
    /**
     * The cast relies on only Strings being stored under this key; any other object put there
     * through setCurrentState would make this throw ClassCastException.
     */
    public static String getHttpRequestURI(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
        }
        return null;
    }

    public static void setCurrentHttpRequestURI(ThreadEvent event, String uri) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI, uri);
        }
    }
    
    public static String getCurrentHttpRequestURI(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.HTTP_CURRENT_REQUEST_URI);
        }
        return null;
    }

    public static void setHttpRequestMethod(ThreadEvent event, String method) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.HTTP_REQUEST_METHOD, method);
        }
    }
    
    public static String getHttpRequestMethod(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.HTTP_REQUEST_METHOD);
        }
        return null;
    }

	static void setHttpSessionID(ThreadEvent event, String sessionId) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID, sessionId);
        }
    }
    
	/**
	 * TaintDataFactory compares this value with its UNKNOWN_SESSION_ID to decide whether a stored
	 * taint description may be reused.
	 */
	public static String getCurrentHttpSessionID(ThreadEvent event) {
        if (event != null) {
			return (String)event.getState(ServletServiceEventKeys.REQUEST_HTTP_SESSION_ID);
        }
        return null;
    }

    public static void setRequestRemoteIpAddress(ThreadEvent event, String address) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS, address);
        }
    }
    
	public static String getCurrentRequestRemoteIpAddress(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_REMOTE_IP_ADDRESS);
        }
        return null;
    }

	static void setRequestRemoteUser(ThreadEvent event, String user) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_REMOTE_USER, user);
        }
    }
    
    public static String getCurrentRequestRemoteUser(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_REMOTE_USER);
        }
        return null;
    }

	/**
	 * Stored as Object so any response type fits; getCurrentServletResponse returns it without a
	 * cast.
	 */
	static void setServletResponse(ThreadEvent event, Object response) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.SERVLET_RESPONSE, response);
        }
    }
    
    public static Object getCurrentServletResponse(ThreadEvent event) {
        if (event != null) {
            return event.getState(ServletServiceEventKeys.SERVLET_RESPONSE);
        }
        return null;
    }

	static void setRequestLocalAddress(ThreadEvent event, String address) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS, address);
        }
    }
    
	public static String getCurrentRequestLocalAddress(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_LOCAL_IP_ADDRESS);
        }
        return null;
    }
    
   	/**
   	 * The port is kept as a String rather than a number, matching the cast in
   	 * getCurrentRequestLocalPort.
   	 */
   	public static void setRequestLocalPort(ThreadEvent event, String port) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_LOCAL_PORT, port);
        }
    }
    
	public static String getCurrentRequestLocalPort(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_LOCAL_PORT);
        }
        return null;
    }

    static void setLocalName(ThreadEvent event, String name) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.LOCAL_NAME, name);
        }
    }
   
    static String getCurrentLocalName(ThreadEvent event) {
		if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.LOCAL_NAME);
        }
        return null;
    }
    
    static void setServerName(ThreadEvent event, String serverName) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_SERVER_NAME, serverName);
        }
    }

    static String getCurrentServerName(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_SERVER_NAME);
        }
        return null;
    }
    
	/**
	 * The boolean is autoboxed through Boolean.valueOf, which yields the shared Boolean.TRUE or
	 * Boolean.FALSE instance; isHttpServletRequest depends on that.
	 */
	static void seenHttpServletRequest(ThreadEvent event, boolean isHttpRequest) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.IS_HTTP_REQUEST, isHttpRequest);
        }
    }
    
	/**
	 * Compares by identity with Boolean.TRUE: after seenHttpServletRequest(event, true) this
	 * returns true, after (event, false) the stored Boolean.FALSE gives false, and a never-set key
	 * gives null and so false.
	 */
	static boolean isHttpServletRequest(ThreadEvent event) {
        if (event != null) {
            return event.getState(ServletServiceEventKeys.IS_HTTP_REQUEST) == Boolean.TRUE;
        }
        return false;
    }

	static void setHttpCookiesCsv(ThreadEvent event, String cookiesCsv) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV, cookiesCsv);
        }
    }
    
    public static String getHttpCookiesCsv(ThreadEvent event) {
        if (event != null) {
            return (String)event.getState(ServletServiceEventKeys.REQUEST_HTTP_COOKIES_CSV);
        }
        return null;
    }
    
	/**
	 * Written by TaintDataFactory after it computes a description, and read back there so the
	 * description can be reused.
	 */
	static void setTaintDescription(ThreadEvent event, TaintDescription description) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION, description);
        }
    }
    
	static TaintDescription getTaintDesciption(ThreadEvent event) {
        if (event != null) {
            return (TaintDescription)event.getState(ServletServiceEventKeys.SERVLET_REQUEST_TAINT_DESCRIPTION);
        }
        return null;
    }

	/**
	 * Sets a one-way marker: this class offers no setter that stores false for it.
	 */
	static void csrfOriginValidationFailed(ThreadEvent event) {
        if (event != null) {
            event.setState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED, Boolean.TRUE);
        }
    }
    
    /**
     * Tests for presence, not value, so any non-null object under this key counts as a failure.
     */
    static boolean hasCSRFOriginValidationFailed(ThreadEvent event) {
        if (event != null) {
            return event.getState(ServletServiceEventKeys.CSRF_ORIGIN_VALIDATION_FAILED) != null;
        }
        return false;
    }
}
