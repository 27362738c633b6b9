package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.ArmrRuleImpl;

public final class ArmrMarshalImpl extends ArmrRuleImpl implements ArmrMarshal {

    public ArmrList deserializeTypes;
    public ArmrBoolean onRemoteCodeExecution;
    public ArmrBoolean onDenialOfService;
    public ExternalXmlEntityConfig externalXmlEntityConfig;

    public ArmrMarshalImpl() {
        super(ArmrRuleType.MARSHAL);
    }

    @Override
    public ArmrList getArmrDeserializeTypes() {
        return deserializeTypes;
    }

    @Override
    public ArmrBoolean onRemoteCodeExecution() {
        return onRemoteCodeExecution;
    }

    @Override
    public ArmrBoolean onDenialOfService() {
        return onDenialOfService;
    }

    @Override
    public ExternalXmlEntityConfig getExternalXmlEntityConfig() {
        return externalXmlEntityConfig;
    }

    public static final class Xxe implements ExternalXmlEntityConfig {
        private final ArmrList uris;
        private final ArmrInteger referenceLimit;
        private final ArmrInteger referenceExpansionLimit;

        public Xxe(ArmrList uris, ArmrInteger referenceLimit, ArmrInteger referenceExpansionLimit) {
            this.uris = uris;
            this.referenceLimit = referenceLimit;
            this.referenceExpansionLimit = referenceExpansionLimit;
        }

        @Override
        public ArmrList getUris() {
            return uris;
        }

        @Override
        public ArmrInteger getReferenceLimit() {
            return referenceLimit;
        }

        @Override
        public ArmrInteger getReferenceExpansionLimit() {
            return referenceExpansionLimit;
        }
    }
}
