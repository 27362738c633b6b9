package renlera.api.core;

public interface ArmrActionableRule extends ArmrRule {

    ArmrAction getAction();
}
