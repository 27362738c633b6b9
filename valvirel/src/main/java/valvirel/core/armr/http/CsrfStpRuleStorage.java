package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import drlvm.unsafe.Inaccessible;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrSingleRuleStorage;

/**
 * The CSRF rule with the synchronized-tokens algorithm.
 */
@Inaccessible
public final class CsrfStpRuleStorage extends ArmrSingleRuleStorage<ArmrHttp> {

    CsrfStpRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * The rule, or null.
     */
    public ArmrHttp getRule() {
        return armrRule;
    }

    @Override
    protected String ruleDuplicateMessage() {
        return Messages.RulesValidation.DUPLICATE_HTTP_CSRF_STP;
    }
}
