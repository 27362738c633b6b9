/*
 * Routes HTTP rules into per-feature sub-storages and answers runtime questions by delegating to
 * them. addRule picks one of seven sub-storages from the rule's security feature. For response
 * header injection it also looks at the injection type, and for CSRF at the configured algorithm.
 * Each rule a sub-storage accepts is recorded in a set, and that set drives link logging on
 * commit, unlink and unload logging on clear, and equality. The validate methods run a matching
 * target's pipeline over a request value and fall back to the original value when nothing applies.
 * commit pushes pending state into four of the sub-storages and then logs links, while clear
 * empties all seven and resets the empty flag.
 */
package valvirel.core.armr.http;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrHttpConstants;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpInjectionType;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.utils.StringUtils;

@Inaccessible
public final class HttpRuleStorage extends ArmrBoundedRuleStorage<ArmrHttp> {
    private static final LogCategory LOG_CATEGORY = LogCategory.HTTP;
    private static final boolean IS_DEBUG = DebugOptions.isDebug();
    private final AuthenticateStorage authenticateStorage;
    private final CsrfRuleStorage csrfStorage;
    private final CsrfStpRuleStorage csrfStpStorage;
    private final HttpInputValidationStorage inputValidationStorage;
    private final OpenRedirectStorage openRedirectStorage;

    private final HttpInjectionStorage headersInjectionStorage;
    private final HttpInjectionStorage cookiesInjectionStorage;

    /**
     * Every rule that some sub-storage accepted. Being a set, a rule accepted twice keeps one
     * entry; it is read by link logging, by clear and by equals/hashCode.
     */
    private final Set<ArmrHttp> rulesInStorage;

    /**
     * Set to false on the first accepted rule and back to true only by clear. It is not recomputed
     * from the sub-storages.
     */
    private boolean isEmpty;

    public HttpRuleStorage(ArmrLogger argLogger) {
        super(argLogger);

        authenticateStorage = new AuthenticateStorage(argLogger);
        csrfStorage = new CsrfRuleStorage(argLogger);
        csrfStpStorage = new CsrfStpRuleStorage(argLogger);
        inputValidationStorage = new HttpInputValidationStorage(argLogger);
        openRedirectStorage = new OpenRedirectStorage(argLogger);
        headersInjectionStorage = new HttpInjectionStorage(argLogger);
        cookiesInjectionStorage = new HttpInjectionStorage(argLogger);

        rulesInStorage = new HashSet<>();
        isEmpty = true;
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        boolean isRuleAdded = false;

        // A sub-storage returning false, or a branch that only logs a link error, leaves
        // isRuleAdded false, so the rule is neither recorded nor counted against isEmpty.
        switch (rule.getSecurityFeature()) {
            case INPUT_VALIDATION:
                isRuleAdded = getInputValidationStorage().addRule(rule);
                break;
            case OPEN_REDIRECT:
                isRuleAdded = openRedirectStorage.addRule(rule);
                break;
            case RESPONSE_HEADER_INJECTION:
                // HEADERS goes to the header storage and COOKIES to the cookie storage; any other
                // injection type, null included, is logged as a link error and rejected.
                ArmrHttpInjectionType injectionType = rule.getInjectionType();
                if (ArmrHttpInjectionType.HEADERS == injectionType) {
                    isRuleAdded = headersInjectionStorage.addRule(rule);
                } else {
                    if (ArmrHttpInjectionType.COOKIES == injectionType) {
                        isRuleAdded = cookiesInjectionStorage.addRule(rule);
                    } else {
                        logger.logRuleLinkError(rule, "unknown injection type " + injectionType);
                    }
                }
                break;
            case CSRF:
                // The same-origin algorithm uses csrfStorage and synchronized tokens use
                // csrfStpStorage; any other algorithm is reported as unsupported.
                ArmrConstant csrfAlgorithm = rule.getCsrfConfiguration().getAlgorithm();
                if (ArmrHttpConstants.SAME_ORIGIN_KEY.equals(csrfAlgorithm)) {
                    isRuleAdded = csrfStorage.addRule(rule);
                } else if (ArmrHttpConstants.SYNCHRONIZED_TOKENS_KEY.equals(csrfAlgorithm)) {
                    isRuleAdded = csrfStpStorage.addRule(rule);
                } else {
                    logger.logRuleLinkError(rule, "http rule not supported yet");
                }
                break;
            case SESSION_FIXATION:
                isRuleAdded = authenticateStorage.addRule(rule);
                break;
            default:
                logger.logRuleLinkError(rule, "http rule not supported yet");
                break;
        }

        if (isRuleAdded) {
            rulesInStorage.add(rule);
            isEmpty = false;
        }
        return isRuleAdded;
    }

    @Override
    public boolean isEmpty() {
        return isEmpty;
    }

    HttpInputValidationStorage getInputValidationStorage() {
        return inputValidationStorage;
    }

    public CsrfRuleStorage getCsrfStorage() {
        return csrfStorage;
    }

    public CsrfStpRuleStorage getCsrfStpStorage() {
        return csrfStpStorage;
    }

    public OpenRedirectStorage getOpenRedirectStorage() {
        return openRedirectStorage;
    }

    /**
     * Returns whatever the matched target's pipeline outputs. The value comes back unchanged when
     * no input validation rules exist, when no target matches this uri and name, or when anything
     * throws. A target whose pipeline is not yet committed has a null pipeline, so run throws and
     * the original value is returned; the failure is logged only in debug builds.
     */
    String validateParameter(String uri, String name, String value) {
        if (!inputValidationStorage.hasInputValidationRules()) {
            return value;
        }

        try {
            InputValidationTarget target = inputValidationStorage.getTargetForParameter(uri, name);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.error(LogCategory.HTTP_INPUT, "Failed to perform input validation for parameter (name: " + name + ", value:" + value + ")", t);
            }
        }
        return value;
    }

    /**
     * Same flow as validateParameter, but the target is looked up among cookie rules.
     */
    String validateCookie(String uri, String name, String value) {
        if (!inputValidationStorage.hasInputValidationRules()) {
            return value;
        }

        try {
            InputValidationTarget target = inputValidationStorage.getTargetForCookie(uri, name);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.error(LogCategory.HTTP_INPUT, "Failed to perform input validation for cookie (name: " + name + ", value:" + value + ")", t);
            }
        }
        return value;
    }

    /**
     * Same flow as validateParameter, but the target is looked up among header rules.
     */
    String validateHeader(String uri, String name, String value) {
        if (!inputValidationStorage.hasInputValidationRules()) {
            return value;
        }

        try {
            InputValidationTarget target = inputValidationStorage.getTargetForHeader(uri, name);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.error(LogCategory.HTTP_INPUT, "Failed to perform input validation for header (name: " + name + ", value:" + value + ")", t);
            }
        }
        return value;
    }

    /**
     * Gated on method rules rather than input rules, and a null or empty uri skips validation,
     * since the method target is found by uri alone.
     */
    String validateMethod(String uri, String value) {
        if (!inputValidationStorage.hasMethodValidationRules() || StringUtils.isNullOrEmpty(uri)) {
            return value;
        }

        try {
            InputValidationTarget target = inputValidationStorage.getTargetForMethod(uri);
            if (target == null) {
                return value;
            }
            return target.getValidationPipeline().run(value);
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.debug(LOG_CATEGORY, "Failed to perform input validation for method: " + value);
                VMLog.debugWithTrace(LOG_CATEGORY, t);
            }
        }
        return value;
    }

    ArmrHttp getHeaderInjectionRule(String host) {
        return headersInjectionStorage.getRule(host);
    }

    ArmrHttp getCookiesInjectionRule(String uri) {
        return cookiesInjectionStorage.getRule(uri);
    }

    public boolean hasAuthenticateSessionRule() {
        return !authenticateStorage.isEmpty();
    }

    /**
     * True for a request URI that is a login for the session fixation rule.
     */
    public boolean isAuthenticateUri(String uri) {
        return uri != null && authenticateStorage.appliesTo(uri);
    }

    /**
     * Logs a login to a session fixation URI that comes with a session from before.
     *
     * @return true when the session is to get a new id (protect)
     */
    public boolean applySessionFixationRule() {
        return authenticateStorage.logLogin();
    }

    /**
     * Combines the two gates the validate methods use, so it is true if either parameter, cookie
     * and header rules or method rules exist.
     */
    boolean hasInputValidationRules() {
        return inputValidationStorage.hasInputValidationRules() || inputValidationStorage.hasMethodValidationRules();
    }

    boolean hasCSRFRules() {
        return !csrfStorage.isEmpty();
    }

    boolean hasHeaderInjectionRules() {
        return headersInjectionStorage.hasHeaderInjectionRules();
    }

    /**
     * The cookie storage is also an HttpInjectionStorage, so it answers through the same
     * hasHeaderInjectionRules query.
     */
    boolean hasCookiesInjectionRules() {
        return cookiesInjectionStorage.hasHeaderInjectionRules();
    }

    /**
     * Answers false for a null uri, for no same-origin CSRF rules, or when the check throws; debug
     * builds also assert with the throwable.
     */
    public boolean shouldValidateUriCSRFOrigins(String uri) {
        if (uri == null || csrfStorage.isEmpty()) {
            return false;
        }

        try {
            return csrfStorage.shouldValidateUri(uri);
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.debug(LogCategory.CSRF_SAME_ORIGIN, "Failed to check if URI should be validated");
                VMLog.__assert(false, t);
            }
        }
        return false;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.HTTP;
    }

    /**
     * Returns true only if all four sub-commits and the link logging finish without throwing. A
     * throw part-way leaves the earlier sub-storages committed and skips link logging. The
     * authenticate and both CSRF storages are not committed here.
     */
    @Override
    public boolean commit() {
        boolean result = false;
        try {
            inputValidationStorage.commit();
            openRedirectStorage.commit();
            headersInjectionStorage.commit();
            cookiesInjectionStorage.commit();

            logRuleLinkEvents();

            result = true;
        } catch (Throwable t) {
            if (IS_DEBUG) {
                VMLog.debug(LOG_CATEGORY, "Failed to commit the HTTP rule storage");
                VMLog.__assert(false, t);
            }
        }
        return result;
    }

    @Override
    public void clear() {
        authenticateStorage.clearRules();
        inputValidationStorage.clearRules();
        openRedirectStorage.clear();
        headersInjectionStorage.clearRules();
        cookiesInjectionStorage.clearRules();
        csrfStorage.clearRules();
        csrfStpStorage.clearRules();

        // Each recorded rule gets its CEF event limits reset and is logged as unlinked and then
        // unloaded. The set is emptied only after this loop, because the loop reads it.
        for (ArmrHttp rule : rulesInStorage) {
            CefEventLimits.clear(rule);
            logger.logRuleUnlink(rule);
            logger.logRuleUnload(rule);
        }
        rulesInStorage.clear();

        isEmpty = true;
    }

    /**
     * Logs every rule recorded since the last clear, so each commit logs links for all of them
     * again, not just the newly added ones.
     */
    private void logRuleLinkEvents() {
        for (ArmrHttp rule : rulesInStorage) {
            logger.logRuleLink(rule);
        }
    }

    /**
     * Two storages are equal when they recorded the same set of rules; sub-storage contents are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpRuleStorage)) {
            return false;
        }

        HttpRuleStorage that = (HttpRuleStorage) o;

        return rulesInStorage.equals(that.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }
}
