package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;

/**
 * Built by ArmrMetadataBuilder: the name=value pairs and the names of the loggable ones.
 */
public final class ArmrMetadataImpl implements ArmrMetadata {

    private final ArmrList values;
    private final ArmrList loggableNames;

    public ArmrMetadataImpl(ArmrList values, ArmrList loggableNames) {
        this.values = values;
        this.loggableNames = loggableNames;
    }

    @Override
    public ArmrObjectIterator getObjectIterator() {
        return values.getObjectIterator();
    }

    @Override
    public ArmrBoolean isLoggable(ArmrConstant name) {
        return loggableNames.contains(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
