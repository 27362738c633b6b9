/*
 * Holds the validation stages for one URI and rule name: stages are collected as pending and then
 * turned into a Pipeline by a single commit. Before commit, getValidationPipeline returns null.
 * After commit the pending list is set to null, so addValidationStages may only be called before
 * commit.
 */
package valvirel.core.armr.http;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.armr.pipeline.Pipeline;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;

@Inaccessible
final class InputValidationTarget {
    static final InputValidationTarget[] EMPTY_ARRAY = new InputValidationTarget[0];

    private final InputValidationKey key;
    private final String name;
    private Pipeline<String> pipeline;
    private ArrayList<PipelineStage<String>> pendingStages;

    /**
     * Both arguments are required and a null one throws NullPointerException. The key is built
     * from the uri and the rule name together.
     */
    InputValidationTarget(String uri, String ruleName) {
        if (uri == null || ruleName == null) {
            throw new NullPointerException("Both `URI` and `name` are mandatory arguments");
        }

        name = ruleName;
        key = InputValidationKey.keyFor(uri, ruleName);
        pendingStages = new ArrayList<PipelineStage<String>>();
    }

    void addValidationStages(PipelineStage[] stages) {
        for (PipelineStage<String> stage : stages) {
            pendingStages.add(stage);
        }
    }

    /**
     * After commit it returns the committed pipeline's stages; before commit it returns an array
     * copy of the pending list.
     */
    PipelineStage[] getValidationStages() {
        if (pipeline != null) {
            return pipeline.getStages();
        }
        return pendingStages.toArray(new PipelineStage[0]);
    }

    public Pipeline<String> getValidationPipeline() {
        return pipeline;
    }

    public InputValidationKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * A second commit asserts in debug builds and then throws IllegalStateException, so each
     * target is committed exactly once.
     */
    public void commit() {
        if (pipeline != null) {
            if (DebugOptions.isDebug()) {
                VMLog.__assert(false, "Validation pipeline is already committed for target with key=" + key);
            }
            throw new IllegalStateException();
        }

        pipeline = new Pipeline<String>(pendingStages.toArray(new PipelineStage[0]));
        pendingStages = null;    // allow collect the pending stages
    }
}
