package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * An integer above zero, without sign.
 */
@Inaccessible
public final class AsciiPositiveIntegerStage extends PipelineStage<String> {

    public AsciiPositiveIntegerStage(String name, PipelineAction<String> action) {
        super(name, action, "integer-positive", "0*[1-9][0-9]*", 0);
    }
}
