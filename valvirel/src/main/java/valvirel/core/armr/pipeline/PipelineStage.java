package valvirel.core.armr.pipeline;

import drlvm.unsafe.Inaccessible;

import java.util.regex.Pattern;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

/**
 * One check of a pipeline: a value passes when the whole of it matches the stage's pattern.
 * Pipelines run the built-in matchers before a rule's own regex.
 */
@Inaccessible
public abstract class PipelineStage<T> implements Comparable<PipelineStage<?>> {

    private final String name;
    private final PipelineAction<T> action;
    private final String matcher;
    private final Pattern pattern;
    private final int order;

    /**
     * @param name    the name of the checked input
     * @param matcher the ARMR word of the check, or the regex
     * @param order   stages of lower order run first
     */
    protected PipelineStage(String name, PipelineAction<T> action, String matcher, String regex, int order) {
        this.name = name;
        this.action = action;
        this.matcher = matcher;
        this.pattern = regex == null ? null : Pattern.compile(regex, Pattern.DOTALL);
        this.order = order;
    }

    protected boolean accepts(String value) {
        return pattern.matcher(value).matches();
    }

    /**
     * @return the value when it passes; null, after the action has been told, when it does not
     */
    @SuppressWarnings("unchecked")
    public Object run(Object value) {
        if (value == null || accepts(value.toString())) {
            return value;
        }
        VMLog.debug(LogCategory.HTTP_INPUT, "input " + name + " stopped by " + matcher);
        action.onStop(matcher, (T) value);
        return null;
    }

    public PipelineAction<T> getPipelineAction() {
        return action;
    }

    @Override
    public int compareTo(PipelineStage<?> other) {
        return order - other.order;
    }
}
