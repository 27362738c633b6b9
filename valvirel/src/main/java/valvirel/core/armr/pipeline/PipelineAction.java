package valvirel.core.armr.pipeline;

import drlvm.unsafe.Inaccessible;

/**
 * What a pipeline does with a value one of its stages stops.
 */
@Inaccessible
public interface PipelineAction<T> {

    /**
     * @return true when the stopped value is still let through
     */
    boolean isAllowed();

    /**
     * Reports that the stage of the given matcher stopped the value.
     */
    void onStop(String matcher, T value);
}
