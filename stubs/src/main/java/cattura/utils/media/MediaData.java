/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.media;

import javax.sound.sampled.AudioFormat;

/**
 * Media data and its arithmetic.
 */
public final class MediaData {
    private MediaData() {}

    /**
     * Helpers for media data.
     */
    public static final class Utils {
        private Utils() {}

        /**
         * Sizes and durations of PCM audio.
         */
        public static final class Audio {
            private Audio() {}

            /**
             * @return the size in bytes of one frame of the format.
             */
            public static int frameSize(AudioFormat fmt) {
                return fmt.getFrameSize();
            }

            /**
             * @return how long the given amount of bytes of the format plays, in nanoseconds.
             */
            public static long bytesToNs(long bytes, AudioFormat fmt) {
                return Math.round(bytes * 1e9 / (fmt.getFrameSize() * (double)fmt.getFrameRate()));
            }

            /**
             * @return the size in bytes of the given amount of frames of the format.
             */
            public static int numbB(int frames, AudioFormat fmt) {
                return frames * fmt.getFrameSize();
            }

            /**
             * @return the multiple of {@code multiple} nearest to {@code value}.
             */
            public static int roundTo(int value, int multiple) {
                return Math.round((float)value / multiple) * multiple;
            }

            /**
             * @return the given ratio of a period, rounded to the nearest whole frame, in bytes.
             */
            public static int fracOfPeriodRoundFrameB(int periodB, int frameSizeB, double ratio) {
                return (int)Math.round(ratio * periodB / frameSizeB) * frameSizeB;
            }
        }
    }
}
