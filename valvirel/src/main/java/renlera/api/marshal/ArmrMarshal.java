package renlera.api.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrMarshal extends ArmrActionableRule {

    ArmrList getArmrDeserializeTypes();

    ArmrBoolean onRemoteCodeExecution();

    ArmrBoolean onDenialOfService();

    /**
     * Null when the rule has no external XML entity part.
     */
    ExternalXmlEntityConfig getExternalXmlEntityConfig();
}
