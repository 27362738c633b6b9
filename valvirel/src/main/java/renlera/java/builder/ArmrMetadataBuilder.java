package renlera.java.builder;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrMetadata;
import renlera.impl.core.ArmrMetadataImpl;

import java.util.ArrayList;
import java.util.List;

import static renlera.java.ArmrPrimitives.newArmrList;

/**
 * A builder without values gives empty metadata.
 */
public class ArmrMetadataBuilder implements ArmrObjectBuilder<ArmrMetadata> {

    private final List<ArmrObject> values = new ArrayList<ArmrObject>();
    private final List<ArmrObject> loggableNames = new ArrayList<ArmrObject>();

    @Override
    public ArmrMetadata createArmrObject() {
        return new ArmrMetadataImpl(newArmrList(values.toArray(new ArmrObject[0])), newArmrList(loggableNames.toArray(new ArmrObject[0])));
    }

    /**
     * Setters return this so calls can be chained.
     */
    public ArmrMetadataBuilder addValue(ArmrNamedValue value, ArmrBoolean isLoggable) {
        values.add(value);
        if (isLoggable == ArmrBoolean.TRUE) {
            loggableNames.add(value.getName());
        }
        return this;
    }
}
