package valvirel.core.armr;

import renlera.api.core.ArmrDataInputsRule;

public final class DataInputsArmrRuleReader {

    private DataInputsArmrRuleReader() { }

    /**
     * A rule is tainted when it names data inputs; it then applies only to data from them.
     */
    public static boolean isTainted(ArmrDataInputsRule rule) {
        return rule.getDataInputs() != null && ArmrRuleReader.armrListSizeGreaterThanZero(rule.getDataInputs());
    }
}
