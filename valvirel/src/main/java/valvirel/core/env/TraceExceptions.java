package valvirel.core.env;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.Flag;

/**
 * The <code>com.obnonex.TraceExceptions</code> debug option: a comma-separated list of classes
 * (<code>pkg/Cls</code>) or methods (<code>pkg/Cls.method</code>) whose thrown exceptions are
 * traced. {@link TraceExceptionsTransformer} does the tracing.
 */
public final class TraceExceptions {

    static final String[] TRACED = Flag.getArrayValue(DebugOptions.TRACE_EXCEPTIONS);

    public static final boolean ENABLED = TRACED.length > 0;

    private TraceExceptions() {
    }

    /**
     * @return true when the method of the class (internal name) is listed, or its class is
     */
    static boolean isTraced(String className, String methodName) {
        for (String traced : TRACED) {
            if (traced.equals(className) || traced.equals(className + '.' + methodName)) {
                return true;
            }
        }
        return false;
    }
}
