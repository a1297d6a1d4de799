/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.time;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Waiting and timing.
 */
public final class Time {
    private Time() {}

    /**
     * Sleeps for the duration; an interrupt ends the sleep and stays set on the thread.
     */
    public static void sleep(Duration duration) {
        try {
            Thread.sleep(duration.toMillis());
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Value objects of time.
     */
    public static final class VO {
        private VO() {}

        /**
         * Actions run after a delay.
         */
        public static final class Timeout {
            private Timeout() {}

            /**
             * Runs the action once, on another thread, after the delay.
             */
            public static void countdown(int delayMs, Runnable action) {
                CompletableFuture.runAsync(action, CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS));
            }
        }
    }
}
