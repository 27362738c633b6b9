/*
 * Dispatches intercepted frames to installed CodeImpl patches through a versioned jump table.
 * nextPatchKey hands out a long key whose high 32 bits are the table's timestamp and whose low 32
 * bits are a slot index, growing the table as needed. installTrampoline runs the patch's load()
 * and then fills that slot, and patch() looks up the key and runs the code. updateTimestamp
 * unloads the installed patches and swaps in an empty table with the next timestamp, so all
 * earlier keys miss. A thread-local records the running CodeImpl and restores the outer one after
 * nested calls.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrRule;
import renlera.api.patch.ArmrPatch;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Constructor;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.KeepClassMember;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * <p>This class manages the trampoline (interception) of ARMR patching frames, and
 * the loading and unloading of ARMR-induced code.</p>
 */
@Inaccessible
public final class CodeBlockTrampoline {

    /**
     * Both flags are read once at class initialization.
     */
    private static final boolean showCodeExec = Flag.getBoolean("com.obnonex.ShowARMRCodeExec");

    private static final boolean showErrors = Flag.getBoolean("com.obnonex.ShowARMRErrors");

    /**
     * Each run method saves the previous value and restores it in finally, so nested patches
     * unwind like a stack.
     */
    private static final ThreadLocal<CodeImpl> CURRENT_CODE_IMPL = new ThreadLocal<CodeImpl>();

    /**
     * Volatile so patch() can read the table without locking; every replacement happens in a
     * synchronized method. The first table has timestamp 0 and no slots, so the first nextPatchKey
     * grows it to 30.
     */
    private static volatile JumpTable currentJumpTable = new JumpTable(0, 0);
    /**
     * Next free slot in the current table; it is reset to 0 by updateTimestamp and changed only
     * under the class lock.
     */
    private static int nextPatchID = 0;

    public static long getCurrentTimeStamp() {
        return currentJumpTable.timestamp;
    }
    
    private static final class JumpTable {

        static final int DEFAULT_CAPACITY = 30;

        final int timestamp;
        final CodeImpl[] patches;

        /**
         * The timestamp is one more than the current table's, or 1 if the static field is still
         * null.
         */
        JumpTable(int capacity) {
            this(1 + (currentJumpTable != null? currentJumpTable.timestamp : 0), capacity);
        }

        JumpTable(int timestamp, int capacity) {
            this.timestamp = timestamp;
            this.patches = new CodeImpl[capacity];
        }

        int size() {
            return patches.length;
        }

        /**
         * Keeps the timestamp, so keys already issued stay valid after growth. A 30-slot table
         * asked for 31 grows to 45 (30 + 15), and an empty table asked for 2 grows to the default
         * 30.
         */
        JumpTable increaseSizeTo(int desiredSize) {
            int minSize = Math.max(desiredSize, DEFAULT_CAPACITY);
            // increase capacity by a factor of 1.5x
            int oldSize = patches.length;
            int half = oldSize >> 1;
            int newSize = oldSize + half;
            if (newSize < minSize)
                newSize = minSize;
            JumpTable replacement = new JumpTable(timestamp, newSize);
            System.arraycopy(patches, 0, replacement.patches, 0, this.patches.length);
            return replacement;
        }

    }
    
    @KeepClassMember
    public static FrameImpl patch(FrameImpl frame, long patchKey) throws Throwable {
        JumpTable table = currentJumpTable;
        // keys from an older table are ignored
        if (table.timestamp == extractTimestamp(patchKey)) {
            CodeImpl[] patches = table.patches;
            int patchID = extractPatchID(patchKey);
            CodeImpl codeImpl;
            // The bounds and null checks skip keys whose slot was reserved but never filled.
            if (patchID >= 0 && patchID < patches.length && (codeImpl = patches[patchID]) != null) {
                // A patch that throws is cleared from its slot, so later frames pass through
                // unpatched. An exception raised on the frame is rethrown instead, and the slot is
                // kept.
                if (! runPatch(codeImpl, frame)) {
                    // indicates that the patch failed,
                    // remove it from the table to prevent further failures
                    patches[patchID] = null;
                }
            }
        }
        return frame;
    }

    private static boolean runPatch(CodeImpl codeImpl, FrameImpl frame) throws Throwable {
        // Prev Impl saved to allow nested patches.
        CodeImpl prevImpl = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(codeImpl);
        try {
            try {
                if (showCodeExec)
                    showCodeInvoke(codeImpl);
                codeImpl.patch(frame);
            } catch (Throwable ex) {
                if (showErrors)
                    showPatchFailure(ex);
                codeImpl.logger.logRuleExecutionFailure(codeImpl.patchRule, ex.toString(), CefSeverity.VERY_HIGH);
                return false;
            }
            // Checked only after patch() returned normally; a raised exception propagates out of
            // patch() to its caller.
            Throwable ex = FrameImpl.raisedException(frame);
            if (ex != null)
                throw ex;
        } finally {
            CURRENT_CODE_IMPL.set(prevImpl);
        }
        return true;
    }

    private static void showCodeInvoke(CodeImpl codeImpl) {
        ConsoleLogger.debug("com.obnonex.ShowARMRCodeExec", "executing patch '" + codeImpl.patchRule.getRuleName() + "' " + "for " + codeImpl.patchRule.getFunction().getFunctionName());
    }

    /**
     * When load() fails, a link error is logged and the throwable is rethrown; installTrampoline
     * then returns it without filling the slot.
     */
    private static void runLoad(CodeImpl codeImpl) throws Throwable {
        CodeImpl prevImpl = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(codeImpl);
        Throwable ex = null;
        try {
            codeImpl.load();
        } catch (Throwable thr) {
            ex = thr;
            throw thr;
        } finally {
            CURRENT_CODE_IMPL.set(prevImpl);
            if(ex != null) {
                if(showErrors)
                    showPatchFailure(ex);
                codeImpl.logger.logRuleLinkError(codeImpl.patchRule, ex.toString());
            }
        }
    }

    /**
     * Always clears the rule's event limits, then logs either an unlink or an unlink failure; a
     * failure is rethrown.
     */
    private static void runUnload(CodeImpl codeImpl) throws Throwable {
        CodeImpl prevImpl = CURRENT_CODE_IMPL.get();
        CURRENT_CODE_IMPL.set(codeImpl);
        Throwable ex = null;
        try {
            codeImpl.unload();
        } catch (Throwable thr) {
            ex = thr;
            throw thr;
        } finally {
            CURRENT_CODE_IMPL.set(prevImpl);
            final ArmrPatch rule = codeImpl.patchRule;
            CefEventLimits.clear(rule);
            if(ex == null)
                codeImpl.logger.logRuleUnlink(rule);
            else {
                if(showErrors)
                    showPatchFailure(ex);
                codeImpl.logger.logRuleUnlinkFailure(rule, ex.toString());
            }
        }
    }

    static CodeImpl runNewInstance(Class<?> cl) throws Exception {
        // Needs a no-argument constructor. setAccessible allows instantiating the generated class,
        // which CodeBlock declares without the public modifier.
        final Constructor<?> constructor = cl.getDeclaredConstructor(ReflectionUtils.NO_ARGUMENT_TYPES);
        constructor.setAccessible(true);
        return (CodeImpl) constructor.newInstance();
    }

    private static void showPatchFailure(Throwable ex) {
        ConsoleLogger.severe("ARMR patch failed with " + ex.getClass().getName() + "\n" + ThrowableUtils.toString(ex));
    }

    /**
     * Unload errors are swallowed so every patch in the old table gets its unload call. The new
     * table's timestamp is the old one plus 1, so keys issued earlier no longer match.
     */
    static synchronized void updateTimestamp(int capacity) {
        CodeImpl[] table = currentJumpTable.patches;
        // invoke unload() method for each patch in the table
        if(table != null) {
            for(CodeImpl codeImpl : table) {
                if(codeImpl == null) continue;
                try {
                    runUnload(codeImpl);
                } catch (Throwable ignore) {} // ignore
            }
        }
        currentJumpTable = new JumpTable(capacity);
        nextPatchID = 0;
    }

    /**
     * @return Any Exception resulting from load(), or null.
     */
    static synchronized Throwable installTrampoline(long patchKey, CodeImpl codeImpl) {
        // A null code is treated as nothing to install.
        if(codeImpl == null)
            return null;
        try {
            // load() runs before the slot is filled, so a failed load leaves the slot empty and
            // patch() skips it.
            runLoad(codeImpl);
        } catch (Throwable ex) {
            return ex;
        }
        final CodeImpl[] codeTable = currentJumpTable.patches;
        final int patchID = CodeBlockTrampoline.extractPatchID(patchKey);
        // Only the slot index is checked against the current table; the key's timestamp is not
        // compared here.
        if(patchID < 0 || patchID >= codeTable.length) {
            if(BuiltInSelfTest.ARMR.isEnabled())
                BuiltInSelfTest.ARMR.fail("Invalid patch ID '" + patchID + "'");
            return null;
        }
        codeTable[patchID] = codeImpl;
        return null;
    }

    static synchronized long nextPatchKey() {
        // The index is taken before incrementing, and the table grows so that it always has a slot
        // for the next index. With timestamp 1, slot 5 gives key (1 << 32) | 5 = 4294967301.
        final long patchID = nextPatchID;
        final int jumpTableSize = currentJumpTable.size();
        nextPatchID++;
        if(nextPatchID >= jumpTableSize) {
            currentJumpTable = currentJumpTable.increaseSizeTo(nextPatchID + 1);
        }
        return ((long)currentJumpTable.timestamp << 32) | (patchID & 0xffffffffL);
    }

    private static int extractTimestamp(long patchKey) {
        // The arithmetic shift returns the high half as a signed int, matching the int timestamp
        // stored in the table.
        return (int) (patchKey >> 32);
    }

    private static int extractPatchID(long patchKey) {
        // The cast keeps only the low 32 bits.
        return (int) patchKey;
    }

    /**
     * @return the CodeImpl currently running on this thread, or null
     */
    public static CodeImpl currentCodeImpl() {
        return CURRENT_CODE_IMPL.get();
    }

    public static ClassLoader currentCodeImplLoader() {
        // Returns the loader of the first CodeImpl subclass in the order ReflectionUtils gives the
        // caller classes, or null if none is among them.
        for ( Class<?> c : ReflectionUtils.getCallerClasses() ) {
            if(CodeImpl.class.isAssignableFrom(c))
                return c.getClassLoader();
        }
        return null;
    }

    /**
     * @return the patch rule of the given code
     */
    public static ArmrRule getRule(CodeImpl o) {
        return o.patchRule;
    }

}
