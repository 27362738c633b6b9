package renlera.impl.core;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.apiprotect.ArmrApiFilter;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;

/**
 * The values every rule type has; the reader sets the fields. Rules are equal when they are of
 * the same type, have the same text and belong to apps with the same header, so reading an
 * unchanged file again gives equal rules. toString() gives the rule text.
 */
public abstract class ArmrRuleImpl implements ArmrRule {

    private final ArmrRuleType ruleType;
    public String text;
    public ArmrAppImpl app;
    public ArmrString ruleName;
    public ArmrList targetOSList;
    public ArmrMetadata metadata;
    /**
     * The next three are read only by the rule types that have them.
     */
    public ArmrList dataInputs;
    public ArmrApiFilter apiFilter;
    public ArmrAction action;

    protected ArmrRuleImpl(ArmrRuleType ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ruleType;
    }

    @Override
    public ArmrString getRuleName() {
        return ruleName;
    }

    @Override
    public ArmrApp getApp() {
        return app;
    }

    @Override
    public ArmrList getTargetOSList() {
        return targetOSList;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    @Override
    public ArmrCode getCode() {
        return null;
    }

    public ArmrList getDataInputs() {
        return dataInputs;
    }

    public ArmrApiFilter getApiFilter() {
        return apiFilter;
    }

    public ArmrAction getAction() {
        return action;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && text.equals(((ArmrRuleImpl) obj).text)
                && app.toString().equals(((ArmrRuleImpl) obj).app.toString());
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
