package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Digits only.
 */
@Inaccessible
public final class AsciiUnsignedIntegerStage extends PipelineStage<String> {

    public AsciiUnsignedIntegerStage(String name, PipelineAction<String> action) {
        super(name, action, "integer-unsigned", "[0-9]+", 0);
    }
}
