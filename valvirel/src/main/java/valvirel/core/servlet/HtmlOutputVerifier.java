package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.XSSHTMLRule;
import valvirel.core.jaf.csrf.CSRFHttpMethod;
import valvirel.core.jaf.csrf.CSRFInjector;
import valvirel.core.jaf.csrf.CsrfStpBackend;
import valvirel.core.jaf.xss.XssBackend;
import valvirel.core.jaf.xss.XssException;
import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.HtmlLexer;
import valvirel.core.lexer.Result;
import valvirel.core.tainting.TaintData;

/**
 * The checks of one response's HTML output, piece by piece as the application writes it: each
 * piece is lexed with the state the earlier ones left. A piece whose data tainted by the sources of
 * the XSS rule of the request URI changes the markup is not written, unless the rule allows or
 * only detects it (with safe injection enabled, plain formatting tags do not count). With the
 * synchronized-tokens CSRF rule on, each form of the application gets a hidden field with the
 * session's token for its method.
 */
@Inaccessible
class HtmlOutputVerifier {

    /** The event state key of the request URL, as CsrfStpHandle stores it. */
    private static final String REQUEST_URL_KEY = "X-Obnonex-Request-URL";
    private static final CsrfStpBackend CSRF_STP_BACKEND = new CsrfStpBackend();

    /** The fields to insert into the piece being lexed, and where. */
    private final List<Integer> insertAt = new ArrayList<Integer>();
    private final List<String> inserted = new ArrayList<String>();

    private final HtmlLexer lexer = new HtmlLexer() {
        @Override
        protected void startTagEnded(String name, Map<String, String> attributes, int end) {
            if ("form".equals(name) && CsrfStpBackend.isRuleEnabled()) {
                addFormField(attributes, end);
            }
        }
    };

    /**
     * @param taint the taint of the piece's characters, or null
     * @return the piece to write, with the fields inserted, or null when it is not to be written
     */
    synchronized String verify(String piece, TaintData[] taint) {
        String uri = ServletServiceEvent.getCurrentHttpRequestURI(ServletServiceEvent.getCurrentEvent());
        XSSHTMLRule rule = uri == null ? null : XssBackend.getXssRuleForUriOrDefault(uri);
        TaintData[] checked = rule == null ? null : TaintData.filterBySources(taint, rule.getTaintSources());
        insertAt.clear();
        inserted.clear();
        Result result = lexer.lex(new DataWrapper(piece, checked), rule != null && rule.isSafeInjectionEnabled());
        try {
            XssBackend.verify(uri, result, piece, 0, piece.length());
        } catch (XssException e) {
            if (e.getResult().isSyntaxMutation()) {
                lexer.rollback();
                return null;
            }
        }
        if (insertAt.isEmpty()) {
            return piece;
        }
        StringBuilder output = new StringBuilder(piece);
        for (int i = insertAt.size() - 1; i >= 0; i--) {
            output.insert(insertAt.get(i), inserted.get(i));
        }
        return output.toString();
    }

    private void addFormField(Map<String, String> attributes, int end) {
        ThreadEvent event = ServletServiceEvent.getCurrentEvent();
        String requestURL = (String) ServletServiceEvent.getCurrentStateValue(event, REQUEST_URL_KEY);
        if (requestURL == null) {
            return;
        }
        CSRFInjector injector = new CSRFInjector(CSRF_STP_BACKEND,
                (String) ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.GET.tokenKey()),
                (String) ServletServiceEvent.getCurrentStateValue(event, CSRFHttpMethod.POST.tokenKey()), requestURL);
        String action = attributes.get("action");
        String field = injector.getFormField("post".equalsIgnoreCase(attributes.get("method")) ? CSRFHttpMethod.POST
                : CSRFHttpMethod.GET, action == null ? "" : action);
        if (field != null) {
            insertAt.add(end);
            inserted.add(field);
        }
    }
}
