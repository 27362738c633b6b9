package obnonex.controller;

/**
 * Represents a time interval expressed in seconds.
 */
public final class PollInterval {

    /**
     * Interval to use when retrying registration failures
     */
    static final int RETRY_INTERVAL_DURING_REGISTRATION_MS = 10 * 1000;

    /**
     * Length of the default security events job poll interval.
     */
    final static int DEFAULT_IN_SECONDS = 15;

    /**
     * Length of one hour in seconds.
     */
    final static int ONE_HOUR_IN_SECONDS = 60 * 60;

    /**
     * Polls every 5 seconds.
     */
    public final static PollInterval EVERY_FIVE_SECONDS = new PollInterval(5);

    /**
     * Default security events job interval.
     */
    final static PollInterval DEFAULT = new PollInterval(DEFAULT_IN_SECONDS);

    /**
     * Polls every hour. This is also the upper cap applied by {@link #valueOf(long)}.
     */
    final static PollInterval EVERY_HOUR = new PollInterval(ONE_HOUR_IN_SECONDS);

    /**
     * Never schedules the security events job again.
     */
    private final static PollInterval NEVER = new PollInterval(-1);

    /**
     * Uses a static factory method to create specific poll intervals.
     * @param seconds the interval in seconds. A negative value means never. To prevent flooding the system
     * with security event polls this method will cap the poll interval to 1 hour.
     * @return the poll interval for this number of seconds.
     */
    static PollInterval valueOf(long seconds) {
        // A negative value maps to the shared NEVER instance, so shouldScheduleAgain returns false
        // for it.
        if (seconds < 0) {
            return NEVER;
        }
        // Anything above 3600 seconds is capped to the shared EVERY_HOUR instance. For example,
        // valueOf(7200) gives an interval of 3600.
        if (seconds > ONE_HOUR_IN_SECONDS) {
            return EVERY_HOUR;
        }
        // Zero is not rejected here. It produces an interval that shouldScheduleAgain treats like
        // never, because that check requires a positive value.
        return new PollInterval(seconds);
    }

    private final long pollIntervalInSeconds;

    /**
     * Create an interval of the given number of seconds.
     * @param seconds the time value in seconds.
     */
    private PollInterval(long seconds) {
        pollIntervalInSeconds = seconds;
    }

    /**
     * @return the time value in seconds.
     */
    public long getInterval() {
        return pollIntervalInSeconds;
    }

    /**
     * True if the poll interval indicates that we should schedule the security events job again. If false,
     * the poll interval is not positive, e.g. set to never.
     * @return whether the job should be scheduled again.
     */
    boolean shouldScheduleAgain() {
        return pollIntervalInSeconds > 0;
    }

}
