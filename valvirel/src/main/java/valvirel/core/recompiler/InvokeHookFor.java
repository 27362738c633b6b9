package valvirel.core.recompiler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static trampoline method that replaces every call of {@link #method()} in the
 * rewritten classes. The hook takes the receiver (unless the call is static) and the arguments, and
 * makes the real call itself. Its parameters may be wider reference types than the call's, and a
 * reference result of another type is cast back to the call's type.
 *
 * @see MethodHookConsumer
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface InvokeHookFor {

    /**
     * The called method as <code>owner/Name.name(descriptor)</code>, the owner exactly as the call
     * names it.
     */
    String method();
}
