package valvirel.core.apip.spring.boot.model;

import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;

/**
 * Base type for request-field conditions of a route. The package-private constructor keeps
 * subclasses inside this package. ModelWriter turns each of the four nested kinds into its own
 * text form.
 */
public abstract class FieldPredicate
{
    FieldPredicate() { }


    /**
     * This predicate states that the given field exists in the request, and have a strictly same value.
     */
    public static final class HaveMatchingValue extends FieldPredicate
    {
        private final String fieldName;
        private final String value;

        /**
         * ModelWriter writes this as "name=value", for example fieldName "mode" and value "fast"
         * give "mode=fast".
         */
        public HaveMatchingValue(String fieldName, String value)
        {
            super();
            this.fieldName = fieldName;
            this.value = value;
        }

        public String getFieldName()
        {
            return this.fieldName;
        }

        public String getValue()
        {
            return this.value;
        }

        @Override
        public String toString()
        {
            BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
            return "HaveMatchingValue [fieldName=" + this.fieldName + ", value=" + this.value + "]";
        }
    }

    /**
     * This predicate states that the given field exists in the request, but have a value different than specified in
     * this predicate.
     */
    public static final class HaveDifferentValue extends FieldPredicate
    {
        private final String fieldName;
        private final String value;

        /**
         * ModelWriter writes this as "name!=value", for example "mode!=fast".
         */
        public HaveDifferentValue(String fieldName, String value)
        {
            super();
            this.fieldName = fieldName;
            this.value = value;
        }

        public String getFieldName()
        {
            return this.fieldName;
        }

        public String getValue()
        {
            return this.value;
        }

        @Override
        public String toString()
        {
            BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
            return "HaveDifferentValue [fieldName=" + this.fieldName + ", value=" + this.value + "]";
        }
    }

    /**
     * This predicate states that the request must have at least one of fields from {@link #getSatisfyingFields}.
     */
    public static final class HaveOneOf extends FieldPredicate
    {
        private final Set<String> satisfyingFields;

        /**
         * One field is written as the bare name. Several are joined with commas in set iteration
         * order, such as "a,b". An empty set writes an empty string.
         */
        public HaveOneOf(Set<String> satisfyingFields)
        {
            super();
            this.satisfyingFields = satisfyingFields;
        }

        public Set<String> getSatisfyingFields()
        {
            return this.satisfyingFields;
        }

        @Override
        public String toString()
        {
            BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
            return "HaveOneOf [satisfyingFields=" + this.satisfyingFields + "]";
        }
    }

    /**
     * This predicate states that the request must have none of the fields from {@link #satisfyingFields}.
     */
    public static final class HaveNoneOf extends FieldPredicate
    {
        private final Set<String> satisfyingFields;

        /**
         * Written with a leading "!". One field gives "!x", several give "!(x,y)", and an empty
         * set gives "!()".
         */
        public HaveNoneOf(Set<String> satisfyingFields)
        {
            super();
            this.satisfyingFields = satisfyingFields;
        }

        public Set<String> getSatisfyingFields()
        {
            return this.satisfyingFields;
        }

        @Override
        public String toString()
        {
            BuiltInSelfTest.TO_STRING.failIfEnabled("toString method was called");
            return "HaveNoneOf [satisfyingFields=" + this.satisfyingFields + "]";
        }
    }

}
