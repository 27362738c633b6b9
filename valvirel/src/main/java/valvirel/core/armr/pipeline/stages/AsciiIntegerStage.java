package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * An integer: digits with an optional sign.
 */
@Inaccessible
public final class AsciiIntegerStage extends PipelineStage<String> {

    public AsciiIntegerStage(String name, PipelineAction<String> action) {
        super(name, action, "integer", "[-+]?[0-9]+", 0);
    }
}
