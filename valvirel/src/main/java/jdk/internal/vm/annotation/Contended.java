package jdk.internal.vm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClass;

/**
 * Stand-in for the JDK internal annotation of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
@KeepClass
public @interface Contended {
    // Optional element; a usage that omits it gets the default, so code reading it must handle
    // that case.
    public String value() default "";
}
