package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Letters and digits (ASCII) only.
 */
@Inaccessible
public final class AlphanumericStage extends PipelineStage<String> {

    public AlphanumericStage(String name, PipelineAction<String> action) {
        super(name, action, "alphanumeric", "[A-Za-z0-9]*", 0);
    }
}
