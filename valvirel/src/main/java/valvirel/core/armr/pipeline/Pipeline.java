/*
 * Runs an object through a fixed list of stages, each taking the previous stage's output. The
 * constructor copies the given array, rejects an empty array or any null entry, and sorts the copy
 * by the stages' natural ordering, which sets the run order. run stops at the first stage
 * returning null and lets that stage's action decide between the original input and null.
 */
package valvirel.core.armr.pipeline;

import drlvm.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

@Inaccessible
public final class Pipeline<T> {
	private static final boolean IS_DEBUG = DebugOptions.isDebug();
	private final PipelineStage[] stages;

	public Pipeline(PipelineStage[] stages) {
		// Copied before validating and sorting, so the caller's array is never reordered.
		this.stages = ArraysUtils.copyOf(stages, stages.length);
		validateStages();
		Arrays.sort(this.stages);
	}

	private void validateStages() throws IllegalArgumentException {
		if (this.stages.length == 0) {
			if (IS_DEBUG) {
				VMLog.__assert(false, "Pipeline stage array is not initialized");
			}

			// The debug assertion fires only in debug builds; the exception is thrown either way.
			throw new IllegalArgumentException();
		}

		for (PipelineStage stage : this.stages) {
			if (stage == null) {
				if (IS_DEBUG) {
					VMLog.__assert(false, "Not all pipeline stages are initialized.");
				}

				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * @return Transformed <tt>object</tt>, the original object if a stage stopped it but its action is allowed,
	 * otherwise null.
	 */
	public T run(T object) {
		Object currentObject = object;
		for (PipelineStage stage : this.stages) {
			currentObject = stage.run(currentObject);

			// Null means the stage stopped the object: with stages A then B, if B returns null and
			// its action is allowed, run returns the untouched input, not A's output.
			if (currentObject == null) {
				PipelineAction pipelineAction = stage.getPipelineAction();
				return pipelineAction.isAllowed() ? object : null;
			}
		}

		return (T) currentObject;
	}

	public PipelineStage[] getStages() {
		// A copy, so callers cannot reorder the internal array.
		return ArraysUtils.copyOf(this.stages, this.stages.length);
	}
}
