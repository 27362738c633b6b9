package valvirel.core.armr.pipeline.stages;

import drlvm.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * A value that cannot end a double-quoted SQL string or identifier: no " and no backslash.
 */
@Inaccessible
public final class SqlNoDoubleQuotesStage extends PipelineStage<String> {

    public SqlNoDoubleQuotesStage(String name, PipelineAction<String> action) {
        super(name, action, "sql-no-double-quotes", "[^\"\\\\]*", 0);
    }
}
