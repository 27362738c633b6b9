/*
 * Identity keys for the state slots a ThreadEvent holds per servlet request; ServletServiceEvent
 * pairs each accessor with one constant, and the enum's package-private visibility keeps the keys
 * inside this package.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

@Inaccessible
enum ServletServiceEventKeys {
    SERVLET_RESPONSE,
    
    HTTP_REQUEST_URI,
    HTTP_CURRENT_REQUEST_URI,
    HTTP_REQUEST_METHOD,
    REQUEST_SERVER_NAME,
    REQUEST_LOCAL_IP_ADDRESS,
    REQUEST_LOCAL_PORT,
    LOCAL_NAME,
    REQUEST_REMOTE_IP_ADDRESS,
    REQUEST_REMOTE_USER,
    REQUEST_HTTP_SESSION_ID,
    REQUEST_HTTP_COOKIES_CSV,
    IS_HTTP_REQUEST,
    INJECTED_HTTP_RESPONSE_HEADERS,
    
    SERVLET_REQUEST_TAINT_DESCRIPTION,
    
    CSRF_ORIGIN_VALIDATION_FAILED
}
