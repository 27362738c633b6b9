package jdk.internal.vm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import valvirel.core.env.KeepClass;

/**
 * Stand-in for the JDK internal annotation of the same name.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@KeepClass
public @interface Stable {
}
