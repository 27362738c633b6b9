package valvirel.core.recompiler;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import valvirel.core.trampolines.BootstrapTrampoline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The hooks a trampoline declares rewrite the classes recompiled: a call of the named method goes to
 * the invoke hook (its Object result cast back to the call's type), an enter hook can return for the
 * method, and an exit hook sees and changes what the method returns and sees what it throws.
 */
class MethodHookConsumerTest {

    static Throwable thrown;

    /**
     * The trampoline; it is its own implementation.
     */
    public static final class Hooks extends BootstrapTrampoline {

        @InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
        public static Object trim(String s) {
            return "[" + s.trim() + "]";
        }

        @EnterHookFor(method = "valvirel/core/recompiler/HookTarget.twice(I)I")
        public static Object enterTwice(Object p0, Object self, int x) {
            return x < 0 ? new ReturnAction(-1) : null;
        }

        @ExitHookFor(method = "valvirel/core/recompiler/HookTarget.twice(I)I")
        public static int exitTwice(Throwable t, Object self, int x, int result) {
            return result + 1;
        }

        @ExitHookFor(method = "valvirel/core/recompiler/HookTarget.fail(Ljava/lang/String;)V")
        public static void exitFail(Throwable t, Class<?> type, String message) {
            thrown = t;
        }
    }

    @Test
    void hooksRewriteCallsAndWrapMethods() throws Exception {
        new ActionTrampolineImpl();
        MethodHookConsumer.addHooks(Hooks.class);
        byte[] classFile;
        try (InputStream in = HookTarget.class.getResourceAsStream("HookTarget.class")) {
            classFile = new byte[in.available()];
            assertEquals(classFile.length, in.read(classFile));
        }
        Class<?> target = RecompilerFixture.get().define(classFile);

        assertEquals("[a]", target.getMethod("trimmed", String.class).invoke(null, " a "));

        Object instance = target.getConstructor().newInstance();
        Method twice = target.getMethod("twice", int.class);
        assertEquals(7, twice.invoke(instance, 3));
        assertEquals(-1, twice.invoke(instance, -5));

        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> target.getMethod("fail", String.class).invoke(null, "boom"));
        assertEquals("boom", e.getCause().getMessage());
        assertSame(e.getCause(), thrown);
    }
}
