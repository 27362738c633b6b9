package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static trampoline method called whenever {@link #method()} ends. It gets the
 * Throwable the method ends with (null on a normal return), the receiver (the declaring class for
 * a static method), the arguments and, unless the method is void, the value returned, and returns
 * the value the method returns instead. When the method ends with a Throwable, that Throwable is
 * rethrown after the hook.
 *
 * @see MethodHookConsumer
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ExitHookFor {

    /**
     * The hooked method as <code>owner/Name.name(descriptor)</code>.
     */
    String method();

    /**
     * When true, the overriding methods of subclasses are hooked as well.
     */
    boolean override() default false;
}
