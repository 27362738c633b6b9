package valvirel.core.jaf.deserial;

import drlvm.unsafe.Inaccessible;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Applies the DESERIAL_HARDEN rules while the current thread deserializes: between the entry and
 * the exit of an ObjectInputStream or XMLDecoder read (reads nest), unless paused. A rule that
 * protects refuses the operation with a SecurityException; every rule that logs writes an event
 * "&lt;action&gt; [&lt;operation&gt;]".
 */
@Inaccessible
public final class DeserialBackend {

    private static final LogCategory LOG_CATEGORY = LogCategory.DESERIAL;
    private static final boolean IS_DEBUG = DebugOptions.isDebug();

    /**
     * The hash codes of sets one outermost read may compute: a graph of nested sets makes their
     * number grow exponentially with the depth.
     */
    private static final long MAX_HASH_CODES = 1L << 20;

    private static final DeserialBackend BACKEND = new DeserialBackend();

    /**
     * The read state of one thread.
     */
    private static final class State {
        int depth;
        int paused;
        long hashCodes;
        boolean attackFound;
    }

    private final ThreadLocal<State> states = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private DeserialBackend() {
    }

    public static DeserialBackend getBackend() {
        return BACKEND;
    }

    /**
     * An outermost read starts afresh: no attack found and no hash code counted yet.
     */
    public void boundaryEntered() {
        State state = states.get();
        if (state.depth++ == 0) {
            state.hashCodes = 0;
            state.attackFound = false;
        }
    }

    public void boundaryExited() {
        State state = states.get();
        if (state.depth > 0) {
            state.depth--;
        }
    }

    /**
     * Suspends the hardening while the named class runs, until the matching resume.
     */
    public void pauseDeEscalation(String className) {
        states.get().paused++;
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "hardening paused for " + className);
        }
    }

    public void resumeDeEscalation(String className) {
        State state = states.get();
        if (state.paused > 0) {
            state.paused--;
        }
        if (IS_DEBUG) {
            VMLog.debug(LOG_CATEGORY, "hardening resumed for " + className);
        }
    }

    public boolean isObjectDeserializationActive() {
        State state = states.get();
        return state.depth > 0 && state.paused == 0;
    }

    /**
     * @return true when a rule refused an operation of the current (or last) outermost read
     */
    public boolean hasAttackBeenFound() {
        return states.get().attackFound;
    }

    /**
     * Counts the hash codes of sets computed during the read; past the maximum each one falls
     * under the "dos" rule.
     */
    public void hashCodeInvoked(String className) {
        if (isObjectDeserializationActive() && ++states.get().hashCodes > MAX_HASH_CODES) {
            applyHardening(DeserialAccessController.DOS_HARDENING, className + ".hashCode()");
        }
    }

    /**
     * Applies the "dos" rule to a stream read past the maximum.
     *
     * @return false when there is no such rule
     */
    public boolean logAndApplyActionForMaxBytesRead(long totalBytesRead) {
        return applyHardening(DeserialAccessController.DOS_HARDENING, "read of " + totalBytesRead + " bytes");
    }

    /**
     * Logs the operation with the rule of the hardening, and refuses it if the rule protects.
     *
     * @return false when there is no such rule
     * @throws SecurityException when the rule protects
     */
    public boolean applyHardening(String hardening, String operation) {
        Rule rule = RuleSet.getRuleSet(RuleType.DESERIAL_HARDEN).getRule(hardening);
        if (rule == null) {
            return false;
        }
        rule.logEvent(operation);
        if (!rule.isAllowed()) {
            states.get().attackFound = true;
            throw new SecurityException(operation + " is not permitted during deserialization");
        }
        return true;
    }
}
