package renlera.impl.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrRuleImpl;

public final class ArmrFileSystemImpl extends ArmrRuleImpl implements ArmrFileSystem {

    public ArmrFileSystemOperation operation;
    public ArmrList paths;
    public ArmrBoolean onPathTraversalAbsolute;
    public ArmrBoolean onPathTraversalRelative;

    public ArmrFileSystemImpl() {
        super(ArmrRuleType.FILESYSTEM);
    }

    @Override
    public ArmrFileSystemOperation getOperation() {
        return operation;
    }

    @Override
    public ArmrList getPaths() {
        return paths;
    }

    @Override
    public ArmrBoolean onPathTraversalAbsolute() {
        return onPathTraversalAbsolute;
    }

    @Override
    public ArmrBoolean onPathTraversalRelative() {
        return onPathTraversalRelative;
    }
}
