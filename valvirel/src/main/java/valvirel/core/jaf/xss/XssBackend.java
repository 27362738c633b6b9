/*
 * Decides the outcome of HTML lexing results under XSS rules looked up by URI.
 * shouldEnforceHTMLLexing reports whether any rule exists for a path. verify returns a
 * non-mutating result unchanged. For a syntax mutation it always throws an XssException, and the
 * result that exception carries depends on the rule found and on whether logging succeeded.
 */
package valvirel.core.jaf.xss;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.XSSHTMLRuleSet;
import valvirel.core.lexer.Result;
import valvirel.core.tainting.TaintBackend;

@Inaccessible
public final class XssBackend {
    private static final LogCategory LOG_CATEGORY;
    private static final boolean IS_DEBUG;

    public static XSSHTMLRule getXssRuleForUriOrDefault(final String s) {
        return (XSSHTMLRule)((XSSHTMLRuleSet)RuleSet.getRuleSet(RuleType.XSS_HTML)).getRule(s);
    }

    public static boolean shouldEnforceHTMLLexing(final String s) {
        final boolean containsRuleForUriPath = ((XSSHTMLRuleSet)RuleSet.getRuleSet(RuleType.XSS_HTML)).containsRuleForUriPath(s);
        if (XssBackend.IS_DEBUG) {
            VMLog.debug(XssBackend.LOG_CATEGORY, "XSS verification enforced=" + containsRuleForUriPath + " for URI=" + s);
        }
        return containsRuleForUriPath;
    }

    /**
     * Only s and result decide the outcome; str is used just for debug logging.
     */
    public static Result verify(final String s, final Result result, final String str, final int n, final int n2) throws XssException {
        if (result.isSyntaxMutation()) {
            throw getExceptionForAttack(getXssRuleForUriOrDefault(s), result);
        }
        debugLogIsNotSyntaxMutation(str);
        return result;
    }

    /**
     * With no rule, or if logging the event throws, the exception carries Result.PASS. Otherwise
     * the event is logged before the result is built.
     */
    private static XssException getExceptionForAttack(final XSSHTMLRule xssHtmlRule, final Result result) {
        if (xssHtmlRule == null) {
            return new XssException(Result.PASS);
        }
        try {
            xssHtmlRule.logEvent(result.getLexedData(), result.getTaintData());
        }
        catch (Throwable t) {
            if (XssBackend.IS_DEBUG) {
                VMLog.__assert(false, t);
            }
            return new XssException(Result.PASS);
        }
        return new XssException(getResultForAttack(xssHtmlRule, result));
    }

    /**
     * An allowed rule turns the result into a non-mutation with cloned data; otherwise the
     * original mutation result is carried.
     */
    private static Result getResultForAttack(final XSSHTMLRule xssHtmlRule, final Result result) {
        return xssHtmlRule.isAllowed() ? Result.makeNotMutationWithClonedData(result) : result;
    }

    private static void debugLogIsNotSyntaxMutation(final String str) {
        if (XssBackend.IS_DEBUG) {
            VMLog.debug(XssBackend.LOG_CATEGORY, "Verification did not identify HTML mutation for data=" + str);
            VMLog.debug(XssBackend.LOG_CATEGORY, "data was " + (TaintBackend.isTainted(str) ? "" : "not ") + "tainted");
        }
    }

    static {
        LOG_CATEGORY = LogCategory.XSS;
        IS_DEBUG = DebugOptions.isDebug();
    }
}
