package valvirel.core.armr.patch;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import renlera.api.core.ArmrRule;
import renlera.impl.patch.ArmrPatchImpl;
import renlera.java.JavaFrame;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.logging.CefSeverity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static renlera.java.ArmrPrimitives.newArmrString;

/**
 * A patch location is the entry, the exit or a line. Patch code reads the receiver, the arguments
 * and the return value of the frame and changes them as the function declares them; an exception it
 * raises is thrown by the trampoline; a patch that fails is logged VERY_HIGH and runs no more.
 */
class FrameImplTest {

    private final List<String> failures = new ArrayList<String>();

    @Test
    void locationsAreEntryExitOrALine() {
        assertEquals(Patch.ENTRY, PatchInfo.parseLocation("entry"));
        assertEquals(Patch.EXIT, PatchInfo.parseLocation("exit"));
        assertEquals(12, PatchInfo.parseLocation("line 12"));
        assertThrows(IllegalArgumentException.class, () -> PatchInfo.parseLocation("middle"));
    }

    /**
     * Installs the code as the patch at exit of long x/Y.m(int, String) and returns its key.
     */
    private long install(CodeImpl code) {
        ArmrPatchImpl rule = new ArmrPatchImpl();
        rule.function = new ArmrPatchImpl.Function(newArmrString("x/Y.m(ILjava/lang/String;)J"));
        rule.location = new ArmrPatchImpl.Location("exit");
        code.patchRule = rule;
        code.logger = new ArmrLogger() {
            @Override
            public void logRuleExecutionFailure(ArmrRule rule, String reason, CefSeverity severity) {
                failures.add(severity + " " + reason);
            }
        };
        long key = CodeBlockTrampoline.nextPatchKey();
        CodeBlockTrampoline.installTrampoline(key, code);
        return key;
    }

    @Test
    void patchesReadAndChangeTheFrameRaiseExceptionsAndAreDisabledWhenTheyFail() throws Throwable {
        final IllegalStateException raised = new IllegalStateException("raised");
        long key = install(new CodeImpl() {
            @Override
            public void patch(JavaFrame frame) {
                frame.setArgument(1, frame.getArgument(1) + "!");
                frame.setReturnValue((Long) frame.getReturnValue() + (Integer) frame.getArgument(0) + frame.getArgumentCount());
                if ("raise".equals(frame.getThis())) {
                    frame.raiseException(raised);
                }
            }
        });
        Object[] values = {"this", 3, "a", 10L};
        CodeBlockTrampoline.patch(new FrameImpl(values), key);
        assertArrayEquals(new Object[] {"this", 3, "a!", 15L}, values);
        assertSame(raised, assertThrows(IllegalStateException.class,
                () -> CodeBlockTrampoline.patch(new FrameImpl(new Object[] {"raise", 3, "a", 10L}), key)));

        long failing = install(new CodeImpl() {
            @Override
            public void patch(JavaFrame frame) {
                frame.setReturnValue("ten");
            }
        });
        values = new Object[] {null, 3, "a", 10L};
        CodeBlockTrampoline.patch(new FrameImpl(values), failing);
        CodeBlockTrampoline.patch(new FrameImpl(values), failing);
        assertArrayEquals(new Object[] {null, 3, "a", 10L}, values);
        assertEquals(1, failures.size());
        assertEquals("VERY_HIGH java.lang.IllegalArgumentException: Not a long: ten", failures.get(0));
    }
}
