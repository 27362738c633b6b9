package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

/**
 * Sets a header on every HTTP response. The parameter is "Name=value".
 */
@Inaccessible
public class HeaderRule extends BaseRule {

    private final String headerName;
    private final String headerValue;

    HeaderRule(String parameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException {
        super(parameter, action, armrRule);
        int equals = parameter.indexOf('=');
        if (equals <= 0) {
            throw new InvalidRuleException("invalid header rule parameter: " + parameter);
        }
        this.headerName = parameter.substring(0, equals).trim();
        this.headerValue = parameter.substring(equals + 1);
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public String getHeaderNameInLowerCase() {
        return headerName.toLowerCase();
    }
}
