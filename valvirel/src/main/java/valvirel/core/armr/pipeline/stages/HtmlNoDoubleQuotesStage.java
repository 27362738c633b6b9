package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * A value that cannot end a double-quoted HTML attribute: no " and no &amp;.
 */
@Inaccessible
public final class HtmlNoDoubleQuotesStage extends PipelineStage<String> {

    public HtmlNoDoubleQuotesStage(String name, PipelineAction<String> action) {
        super(name, action, "html-no-double-quotes", "[^\"&]*", 0);
    }
}
