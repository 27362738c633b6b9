package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * An HTTP rule. The XSS, open-redirect and input-validation configurations are never null (empty
 * when the rule gives none); the injection type and the CSRF configuration are null unless given.
 */
public interface ArmrHttp extends ArmrActionableRule, ArmrDataInputsRule {

    ArmrHttpFeaturePattern getSecurityFeature();

    ArmrList getUriValues();

    ArmrXss getXssConfiguration();

    ArmrHttpInjectionType getInjectionType();

    ArmrCsrf getCsrfConfiguration();

    ArmrOpenRedirect getOpenRedirectConfiguration();

    ArmrInputValidation getInputValidation();
}
