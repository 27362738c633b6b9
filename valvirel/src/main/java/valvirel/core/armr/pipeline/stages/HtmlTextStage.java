package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Text that cannot open markup or an entity in HTML text: no &lt;, &gt; or &amp;.
 */
@Inaccessible
public final class HtmlTextStage extends PipelineStage<String> {

    public HtmlTextStage(String name, PipelineAction<String> action) {
        super(name, action, "html-text", "[^<>&]*", 0);
    }
}
