package valvirel.core.jaf.csrf;

import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.http.CsrfStpRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.UriPatternTable;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;

/**
 * The CSRF rule with the synchronized-tokens algorithm. It protects the URIs it names (every URI
 * when it names none) with these options of its <code>csrf synchronized-tokens</code> line:
 * <ul>
 * <li><code>token-name=&lt;name&gt;</code>: the request parameter that carries the token
 * (default <code>csrf-token</code>);</li>
 * <li><code>single-token=false</code>: one token per HTTP method instead of one for all;</li>
 * <li><code>methods=[&lt;method&gt;, ...]</code>: the methods validated (default POST, PUT, DELETE
 * and PATCH);</li>
 * <li><code>exclude=[&lt;uri&gt;, ...]</code>: URIs never validated;</li>
 * <li><code>validate-x-requested-with=true</code>: validate requests that carry an
 * X-Requested-With header too.</li>
 * </ul>
 */
@Inaccessible
public class CsrfStpBackend {

    private static final String DEFAULT_TOKEN_NAME = "csrf-token";
    private static final String[] DEFAULT_METHODS = { "POST", "PUT", "DELETE", "PATCH" };

    /**
     * The options of a rule, read once per rule.
     */
    private static final class Options {
        final ArmrHttp rule;
        String tokenName = DEFAULT_TOKEN_NAME;
        boolean singleToken = true;
        boolean validateXRequestedWith;
        final Set<String> methods = new HashSet<String>(Arrays.asList(DEFAULT_METHODS));
        final UriPatternTable<String> uris = new UriPatternTable<String>();
        final UriPatternTable<String> excluded = new UriPatternTable<String>();

        Options(ArmrHttp rule) {
            this.rule = rule;
            for (String uri : ArmrRuleReader.toStringArray(rule.getUriValues())) {
                uris.put(uri, uri);
            }
            ArmrObjectIterator it = rule.getCsrfConfiguration().getConfigMap().getObjectIterator();
            while (ArmrPrimitives.toJavaBoolean(it.hasNext())) {
                ArmrNamedValue option = (ArmrNamedValue) it.next();
                String name = option.getName().toString();
                ArmrObject value = option.getArmrObject();
                if ("token-name".equals(name)) {
                    tokenName = value.toString();
                } else if ("single-token".equals(name)) {
                    singleToken = !"false".equals(value.toString());
                } else if ("validate-x-requested-with".equals(name)) {
                    validateXRequestedWith = "true".equals(value.toString());
                } else if ("methods".equals(name)) {
                    methods.clear();
                    for (String method : list(value)) {
                        methods.add(method.toUpperCase());
                    }
                } else if ("exclude".equals(name)) {
                    for (String uri : list(value)) {
                        excluded.put(uri, uri);
                    }
                }
            }
        }

        private static String[] list(ArmrObject value) {
            return ArmrRuleReader.toStringArray(value instanceof ArmrList ? (ArmrList) value
                    : ArmrPrimitives.newArmrList(value));
        }
    }

    private static volatile Options options;

    private static CsrfStpRuleStorage getStorage() {
        HttpRuleStorage httpRules = ArmrRules.getRulesFor(ArmrRuleType.HTTP);
        return httpRules == null ? null : httpRules.getCsrfStpStorage();
    }

    public static boolean isRuleEnabled() {
        CsrfStpRuleStorage storage = getStorage();
        return storage != null && !storage.isEmpty();
    }

    /**
     * The options of the active rule; call only while {@link #isRuleEnabled()}.
     */
    private static Options getOptions() {
        ArmrHttp rule = getStorage().getRule();
        Options current = options;
        if (current == null || current.rule != rule) {
            current = new Options(rule);
            options = current;
        }
        return current;
    }

    public boolean isSingleTokenEnabled() {
        return getOptions().singleToken;
    }

    public boolean isValidateXRequestedWithHeaderEnabled() {
        return getOptions().validateXRequestedWith;
    }

    public String getRequestCSRFTokenName() {
        return getOptions().tokenName;
    }

    public boolean isURIWhitelisted(String uri) {
        Options current = getOptions();
        return current.excluded.get(uri) != null || (!current.uris.isEmpty() && current.uris.get(uri) == null);
    }

    public boolean isRuleEnforcingProtectionForMethod(String method) {
        return method != null && getOptions().methods.contains(method.toUpperCase());
    }

    /**
     * True for a container's default servlet, which serves static content.
     */
    public boolean isDefaultServlet(Object servlet) {
        return servlet.getClass().getSimpleName().equals("DefaultServlet");
    }

    public static void verifyCSRFTokens(String tokenInSession, String tokenInRequest) throws CSRFException {
        if (tokenInSession == null) {
            throw new CSRFException("No CSRF token in the session");
        }
        if (tokenInRequest == null) {
            throw new CSRFException("No CSRF token in the request");
        }
        if (!MessageDigest.isEqual(tokenInSession.getBytes(), tokenInRequest.getBytes())) {
            throw new CSRFException("The CSRF token of the request does not match the token of the session");
        }
    }

    /**
     * Logs the failed validation when the rule logs.
     *
     * @return true when the request goes on anyway (allow or detect)
     */
    public boolean logAndApplyAction(String message) {
        CsrfStpRuleStorage storage = getStorage();
        ArmrHttp rule = storage.getRule();
        if (ArmrRuleReader.shouldLog(rule)) {
            CefEvent event = storage.getLogger().buildRuleExecutionEvent(rule, message, CefEventLimits.isAboveLimit(rule));
            event.commit();
        }
        return ArmrRuleReader.isAllowedOrDetect(rule);
    }
}
