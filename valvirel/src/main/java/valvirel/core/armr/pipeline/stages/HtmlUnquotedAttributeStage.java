package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * A value that cannot end an unquoted HTML attribute or open markup: no white space, quotes,
 * backquote, =, &lt;, &gt; or &amp;.
 */
@Inaccessible
public final class HtmlUnquotedAttributeStage extends PipelineStage<String> {

    public HtmlUnquotedAttributeStage(String name, PipelineAction<String> action) {
        super(name, action, "html-attribute-unquoted", "[^\\s\"'`=<>&]*", 0);
    }
}
