package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * The rule's own regex, which the whole value must match. It runs after the built-in matchers.
 */
@Inaccessible
public final class RegexStage extends PipelineStage<String> {

    public RegexStage(String name, PipelineAction<String> action, String regex) {
        super(name, action, regex, regex, 1);
    }
}
