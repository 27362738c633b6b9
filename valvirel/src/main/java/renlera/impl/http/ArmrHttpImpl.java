package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.http.ArmrHttpInjectionType;
import renlera.api.http.ArmrInputValidation;
import renlera.api.http.ArmrOpenRedirect;
import renlera.api.http.ArmrXss;
import renlera.impl.core.ArmrRuleImpl;
import renlera.java.ArmrPrimitives;

public final class ArmrHttpImpl extends ArmrRuleImpl implements ArmrHttp {

    public ArmrHttpFeaturePattern securityFeature;
    public ArmrList uriValues;
    public ArmrXss xssConfiguration;
    public ArmrHttpInjectionType injectionType;
    public ArmrCsrf csrfConfiguration;
    public ArmrOpenRedirect openRedirectConfiguration;
    public ArmrInputValidation inputValidation;

    public ArmrHttpImpl() {
        super(ArmrRuleType.HTTP);
    }

    @Override
    public ArmrHttpFeaturePattern getSecurityFeature() {
        return securityFeature;
    }

    @Override
    public ArmrList getUriValues() {
        return uriValues;
    }

    @Override
    public ArmrXss getXssConfiguration() {
        return xssConfiguration;
    }

    @Override
    public ArmrHttpInjectionType getInjectionType() {
        return injectionType;
    }

    @Override
    public ArmrCsrf getCsrfConfiguration() {
        return csrfConfiguration;
    }

    @Override
    public ArmrOpenRedirect getOpenRedirectConfiguration() {
        return openRedirectConfiguration;
    }

    @Override
    public ArmrInputValidation getInputValidation() {
        return inputValidation;
    }

    public static final class Xss implements ArmrXss {
        private final ArmrList configMap;

        public Xss(ArmrList configMap) {
            this.configMap = configMap;
        }

        @Override
        public ArmrList getConfigMap() {
            return configMap;
        }
    }

    public static final class Csrf implements ArmrCsrf {
        private final ArmrConstant algorithm;
        private final ArmrList configMap;

        public Csrf(ArmrConstant algorithm, ArmrList configMap) {
            this.algorithm = algorithm;
            this.configMap = configMap;
        }

        @Override
        public ArmrConstant getAlgorithm() {
            return algorithm;
        }

        @Override
        public ArmrList getConfigMap() {
            return configMap;
        }
    }

    public static final class OpenRedirect implements ArmrOpenRedirect {
        private final ArmrList hosts;
        private final ArmrBoolean excludeSubdomains;

        public OpenRedirect(ArmrList hosts, ArmrBoolean excludeSubdomains) {
            this.hosts = hosts;
            this.excludeSubdomains = excludeSubdomains;
        }

        @Override
        public ArmrList getHosts() {
            return hosts;
        }

        @Override
        public ArmrBoolean shouldExcludeSubdomains() {
            return excludeSubdomains;
        }
    }

    /**
     * A null regex means none.
     */
    public static final class InputValidation implements ArmrInputValidation {
        private final ArmrConstant inputType;
        private final ArmrList inputNames;
        private final ArmrList builtInMatchers;
        private final ArmrString regexPattern;

        public InputValidation(ArmrConstant inputType, ArmrList inputNames, ArmrList builtInMatchers, ArmrString regexPattern) {
            this.inputType = inputType;
            this.inputNames = inputNames;
            this.builtInMatchers = builtInMatchers;
            this.regexPattern = regexPattern;
        }

        @Override
        public ArmrConstant getInputType() {
            return inputType;
        }

        @Override
        public ArmrList getInputNames() {
            return inputNames;
        }

        @Override
        public ArmrList getBuiltInMatchers() {
            return builtInMatchers;
        }

        @Override
        public ArmrBoolean hasRegexPattern() {
            return ArmrPrimitives.newArmrBoolean(regexPattern != null);
        }

        @Override
        public ArmrString getRegexPattern() {
            return regexPattern;
        }
    }
}
