package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * One of the given strings, exactly (the allowed HTTP methods).
 */
@Inaccessible
public final class OneOfStringsStage extends PipelineStage<String> {

    private final String[] strings;

    public OneOfStringsStage(String name, PipelineAction<String> action, String[] strings) {
        super(name, action, Arrays.toString(strings), null, 0);
        this.strings = strings;
    }

    @Override
    protected boolean accepts(String value) {
        return Arrays.asList(strings).contains(value);
    }
}
