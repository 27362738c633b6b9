/*
 * Builds the TaintData for the servlet request being handled. With taint metadata disabled it
 * returns a fixed description without touching any event; otherwise it picks HTTP_SERVLET or
 * SERVLET as source from the current event and reuses or computes, then stores, a description.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

@Inaccessible
public final class TaintDataFactory {
    /**
     * Session ID value that allows a stored description to be reused; with the constant on the
     * left of equals, a null session ID simply yields false.
     */
    public static final String UNKNOWN_SESSION_ID = "Unknown";
    
    public static TaintData createTaintDataForCurrentServletRequest() {
        if (TaintData.IS_DISABLED_TAINT_METADATA) {
            return createTaintDataNoMetadata();
        }
        return createTaintDataImpl();
    }
    
    private static TaintData createTaintDataNoMetadata() {
        return new TaintData(TaintSource.SERVLET, TaintDescription.DISABLED_DESCRIPTION);
    }
    
    private static TaintData createTaintDataImpl() {
        final ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        
        // Do we even know the request's data?
        if (event == null) {
            return new TaintData(TaintSource.SERVLET, TaintDescription.UNAVAILABLE_REQUEST_DESCIPTION);
        }
        
        final boolean httpRequest = ServletServiceEvent.isHttpServletRequest(event);  
        TaintSource source = (httpRequest) ? TaintSource.HTTP_SERVLET : TaintSource.SERVLET;
        TaintDescription description;
        
        final TaintDescription currentDescription = ServletServiceEvent.getTaintDesciption(event);
        
        // Reuse the stored description when the session ID is unknown
        final boolean shouldReuseDescription = currentDescription != null && UNKNOWN_SESSION_ID.equals(ServletServiceEvent.getCurrentHttpSessionID(event));
        if (shouldReuseDescription) {
            return new TaintData(source, currentDescription);
        }
        
        // HTTP requests derive the description from the whole event; other requests get only the
        // remote IP address as a key-value pair.
        try {
            // The computed description is stored on the event for later reuse
            description = (httpRequest) ? TaintDescription.fromServletThreadEvent(event) : TaintDescription.fromKeyValuePair("remoteIpAddress", ServletServiceEvent.getCurrentRequestRemoteIpAddress(event));
        }
        catch (Throwable t) {
            /*** Built-in self-testing ***/
            if (BuiltInSelfTest.SERVLET.isEnabled()) {
                BuiltInSelfTest.SERVLET.fail(t);
            }
            
            // Use a generic description in case the description cannot be retrieved
            description = TaintDescription.UNAVAILABLE_REQUEST_DESCIPTION;
            // The source is reset as well, so a failed HTTP request is reported as plain SERVLET.
            source = TaintSource.SERVLET;
        }
        
        ServletServiceEvent.setTaintDescription(event, description);
        return new TaintData(source, description);
    }
}
