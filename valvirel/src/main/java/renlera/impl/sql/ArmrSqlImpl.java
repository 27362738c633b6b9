package renlera.impl.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjection;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.ArmrNamedValueImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.java.ArmrPrimitives;

public final class ArmrSqlImpl extends ArmrRuleImpl implements ArmrSql {

    public ArmrSqlInjection sqlInjectionType;
    public ArmrSqlVendor vendor;

    public ArmrSqlImpl() {
        super(ArmrRuleType.SQL);
    }

    @Override
    public ArmrSqlInjection getSqlInjectionType() {
        return sqlInjectionType;
    }

    @Override
    public ArmrSqlVendor getVendor() {
        return vendor;
    }

    /**
     * The configuration holds ArmrNamedValue elements.
     */
    public static final class Injection implements ArmrSqlInjection {
        private static final ArmrNamedValue PERMIT_QUERY = new ArmrNamedValueImpl(ArmrPrimitives.newArmrConstant("permit"), ArmrPrimitives.newArmrConstant("query"));

        private final ArmrBoolean onSuccessfulAttempt;
        private final ArmrBoolean onFailedAttempt;
        private final ArmrList configuration;

        public Injection(ArmrBoolean onSuccessfulAttempt, ArmrBoolean onFailedAttempt, ArmrList configuration) {
            this.onSuccessfulAttempt = onSuccessfulAttempt;
            this.onFailedAttempt = onFailedAttempt;
            this.configuration = configuration;
        }

        @Override
        public ArmrBoolean onSuccessfulAttempt() {
            return onSuccessfulAttempt;
        }

        @Override
        public ArmrBoolean onFailedAttempt() {
            return onFailedAttempt;
        }

        @Override
        public ArmrBoolean shouldPermitQueryProvided() {
            return configuration.contains(PERMIT_QUERY);
        }

        @Override
        public ArmrNamedValueIterator getConfigurationIterator() {
            final ArmrObjectIterator iterator = configuration.getObjectIterator();
            return new ArmrNamedValueIterator() {
                @Override
                public ArmrBoolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public ArmrNamedValue next() {
                    return (ArmrNamedValue) iterator.next();
                }
            };
        }
    }

    public static final class Vendor implements ArmrSqlVendor {
        private final ArmrConstant name;
        private final ArmrList options;

        public Vendor(ArmrConstant name, ArmrList options) {
            this.name = name;
            this.options = options;
        }

        @Override
        public ArmrConstant getName() {
            return name;
        }

        @Override
        public ArmrList getOptions() {
            return options;
        }
    }
}
