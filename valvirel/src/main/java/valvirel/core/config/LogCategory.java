package valvirel.core.config;

/**
 * Categories of the internal debug log ({@link VMLog}). <code>com.obnonex.debug.log_category</code>
 * selects them by name.
 */
public enum LogCategory {
    ARMR, CLASS_LOADER_SUPPORT, CSRF_SAME_ORIGIN, CSRF_STP, DESERIAL, HTTP, HTTP_INPUT, PRE_PROC_QUEUE, RECOMPILER,
    RULES_UPDATER_SERVICE, SECURITY, SERVLET, SQLI, TAINTING, VERIFIER, XSS
}
