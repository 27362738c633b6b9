package valvirel.core.logging;

import java.util.concurrent.ConcurrentHashMap;

import renlera.api.core.ArmrRule;

import valvirel.core.config.Flag;
import valvirel.core.config.UserOptions;

/**
 * Counts the execution events of each rule. Once a rule has logged
 * <code>com.obnonex.MaxEventsPerRule</code> events, the next ones are above the limit and go to
 * the local log only, until <code>com.obnonex.MaxEventsDelay</code> seconds have passed since the
 * first counted event, or the rule is cleared. A limit of 0 means no limit, a delay of 0 means the
 * count never restarts.
 */
public final class CefEventLimits {

    private static final int MAX_EVENTS_PER_RULE = Flag.getIntOrZero(UserOptions.MAX_EVENTS_PER_RULE);
    private static final long MAX_EVENTS_DELAY_MILLIS = Flag.getIntOrZero(UserOptions.MAX_EVENTS_DELAY) * 1000L;

    private static final ConcurrentHashMap<ArmrRule, Window> WINDOWS = new ConcurrentHashMap<ArmrRule, Window>();

    private CefEventLimits() {
    }

    /**
     * Counts one event of the rule.
     *
     * @return true if the event is above the limit
     */
    public static boolean isAboveLimit(ArmrRule rule) {

        if (MAX_EVENTS_PER_RULE <= 0) {
            return false;
        }
        Window window = WINDOWS.get(rule);
        if (window == null) {
            Window created = new Window();
            window = WINDOWS.putIfAbsent(rule, created);
            if (window == null) {
                window = created;
            }
        }
        return window.count(System.currentTimeMillis()) > MAX_EVENTS_PER_RULE;
    }

    public static void clear(ArmrRule rule) {

        WINDOWS.remove(rule);
    }

    private static final class Window {

        private long start;
        private int count;

        synchronized int count(long now) {

            if (count == 0 || (MAX_EVENTS_DELAY_MILLIS > 0 && now - start >= MAX_EVENTS_DELAY_MILLIS)) {
                start = now;
                count = 0;
            }
            return ++count;
        }
    }
}
