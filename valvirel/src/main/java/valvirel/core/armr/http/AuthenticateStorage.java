package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSingleRuleStorage;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.utils.URIUtils;

/**
 * The session fixation rule: a new session id at login, that is for the requests to its URIs
 * (every URI when it names none).
 */
@Inaccessible
final class AuthenticateStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    private final UriPatternTable<ArmrHttp> uris = new UriPatternTable<ArmrHttp>();

    AuthenticateStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    protected String ruleDuplicateMessage() {
        return Messages.RulesValidation.DUPLICATE_HTTP_SESSION;
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        if (!super.addRule(rule)) {
            return false;
        }
        String[] paths = ArmrRuleReader.toStringArray(rule.getUriValues());
        for (String path : paths.length == 0 ? new String[] { URIUtils.ARMR_WILDCARD } : paths) {
            uris.put(path, rule);
        }
        return true;
    }

    boolean appliesTo(String uri) {
        return uris.get(uri) != null;
    }

    /**
     * Logs a login that comes with a session from before, when the rule logs.
     *
     * @return true when the session is to get a new id (protect)
     */
    boolean logLogin() {
        if (ArmrRuleReader.shouldLog(armrRule)) {
            logger.buildRuleExecutionEvent(armrRule, "Login with a session from before the login",
                    CefEventLimits.isAboveLimit(armrRule)).commit();
        }
        return !ArmrRuleReader.isAllowedOrDetect(armrRule);
    }

    @Override
    public void clearRules() {
        super.clearRules();
        uris.clear();
    }
}
