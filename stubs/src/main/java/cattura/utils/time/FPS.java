/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.time;

/**
 * Frame timing.
 */
public final class FPS {
    private FPS() {}

    /**
     * A period of {@link System#nanoTime() system time} that has started and may have ended.
     */
    public static final class TimePeriod {
        /** The start of the period. */
        public final long startWallNs;
        private volatile long _endWallNs = -1;

        /**
         * @param startNs see {@link #startWallNs}
         */
        public TimePeriod(long startNs) {
            startWallNs = startNs;
        }

        /**
         * @return true once an end is set.
         */
        public boolean hasEnded() {
            return _endWallNs != -1;
        }

        /**
         * Ends the period, unless it has ended.
         */
        public void setEnd(long endNs) {
            if (!hasEnded()) {
                _endWallNs = endNs;
            }
        }

        /**
         * Sets the end even if the period has ended; -1 reopens it.
         */
        public void forceSetEnd(long endNs) {
            _endWallNs = endNs;
        }

        /**
         * @return the end, or -1 while the period is open.
         */
        public long getEndWallNs() {
            return _endWallNs;
        }

        /**
         * @return the length of the period, or the time from its start to now while it is open.
         */
        public long durationOrElapsedToNowNs() {
            long endNs = _endWallNs;
            return (endNs == -1 ? System.nanoTime() : endNs) - startWallNs;
        }
    }
}
