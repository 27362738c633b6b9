package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static trampoline method called on entry of {@link #method()}, with null, the
 * receiver (the declaring class for a static method) and the arguments. It returns an
 * {@link Action}: when that action is a return, the method returns its value at once.
 *
 * @see MethodHookConsumer
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface EnterHookFor {

    /**
     * The hooked method as <code>owner/Name.name(descriptor)</code>.
     */
    String method();

    /**
     * The host systems the hook applies on; all when empty.
     */
    OSInfo[] os() default {};
}
