package valvirel.core.env;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ProGuard keep marker: the annotated field or method keeps its name, since it is reached by
 * name from rewritten code or by reflection.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface KeepClassMember {
}
