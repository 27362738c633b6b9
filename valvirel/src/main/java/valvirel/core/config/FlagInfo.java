package valvirel.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a flag constant: its type, its default value and the feature it belongs to. Flag
 * reads these annotations at run time to validate <code>com.obnonex.*</code> properties and to
 * print the flags table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface FlagInfo {

    FlagValueType type();

    /**
     * The default value; {@link Flag#NULL_VALUE} means "no default".
     */
    String value() default Flag.NULL_VALUE;

    FlagFeature feature();
}
