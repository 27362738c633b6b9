package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * A value that cannot end a single-quoted HTML attribute: no ' and no &amp;.
 */
@Inaccessible
public final class HtmlNoSingleQuotesStage extends PipelineStage<String> {

    public HtmlNoSingleQuotesStage(String name, PipelineAction<String> action) {
        super(name, action, "html-no-single-quotes", "[^'&]*", 0);
    }
}
