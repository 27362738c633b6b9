package valvirel.core.servlet;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import valvirel.core.access.HttpSessionAccess;
import valvirel.core.access.ServletRequestAccess;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.config.BuiltInSelfTest;

/**
 * The session fixation defence: a login request (one to a URI of the session fixation rule) that
 * comes with a session from before is logged and, under protect, gets that session under a new id,
 * so an id known before the login is worth nothing after it.
 */
@Inaccessible
class SessionHandle {

    void regenerateSessionID(Object request) {
        HttpRuleStorage httpRules = ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        if (httpRules == null || !httpRules.hasAuthenticateSessionRule()) {
            return;
        }
        try {
            ServletRequestAccess access = ServletRequestAccess.get();
            if (!access.isHttpServletRequest(request) || !httpRules.isAuthenticateUri(access.getRequestURI(request))) {
                return;
            }
            Object session = access.getSessionOrNull(request, false);
            if (session != null && !HttpSessionAccess.get().isNew(session) && httpRules.applySessionFixationRule()) {
                ServletServiceEvent.setHttpSessionID(ServletServiceEvent.getCurrentEvent(), access.changeSessionId(request));
            }
        } catch (Throwable t) {
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
        }
    }
}
