/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.time;

import java.util.concurrent.TimeUnit;

/**
 * A session's clock.
 */
public interface Clock {

    /**
     * @return the time since the clock started, in the unit given.
     */
    long getElapsed(TimeUnit unit);

    /**
     * @return the {@link System#nanoTime() system time} at which the clock started.
     */
    long firstTsSystemNs();

    /**
     * A session's clock, started when it is made.
     */
    final class Pausable implements Clock {
        private final long _firstTsSystemNs = System.nanoTime();

        @Override
        public long getElapsed(TimeUnit unit) {
            return unit.convert(System.nanoTime() - _firstTsSystemNs, TimeUnit.NANOSECONDS);
        }

        @Override
        public long firstTsSystemNs() {
            return _firstTsSystemNs;
        }
    }
}
