package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrFileSystem extends ArmrActionableRule, ArmrDataInputsRule, ArmrApiFilterRule {

    ArmrFileSystemOperation getOperation();

    ArmrList getPaths();

    ArmrBoolean onPathTraversalAbsolute();

    ArmrBoolean onPathTraversalRelative();
}
