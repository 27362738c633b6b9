package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * A value that cannot end a single-quoted SQL string: no ' and no backslash.
 */
@Inaccessible
public final class SqlNoSingleQuotesStage extends PipelineStage<String> {

    public SqlNoSingleQuotesStage(String name, PipelineAction<String> action) {
        super(name, action, "sql-no-single-quotes", "[^'\\\\]*", 0);
    }
}
