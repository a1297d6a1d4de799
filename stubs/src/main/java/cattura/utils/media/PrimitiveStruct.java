/*
 * Stand-in for the company's utility library (cattura.utils), which no registry serves:
 * only the members that this project calls.
 */
package cattura.utils.media;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/**
 * Structures of primitive data.
 */
public final class PrimitiveStruct {
    private PrimitiveStruct() {}

    /**
     * Chunks of data.
     */
    public static final class Chunk {
        private Chunk() {}

        /**
         * Chunks of bytes.
         */
        public static final class ByteArr {
            private ByteArr() {}

            /**
             * A chunk of audio bytes with its timing and format.
             */
            public static final class WithAudioMetadata {
                /** The audio data. */
                public final byte[] data;
                /** How many bytes of {@link #data} are audio. */
                public final int length;
                /** Nanoseconds from the session start to the chunk's start. */
                public final long elapsedNs;
                /** {@link System#nanoTime() System time} of the chunk's start. */
                public final long sysNs;
                /** The audio format of the data. */
                public final AudioFormat fmt;

                /**
                 * @param data see {@link #data}
                 * @param length see {@link #length}
                 * @param elapsedNs see {@link #elapsedNs}
                 * @param sysNs see {@link #sysNs}
                 * @param fmt see {@link #fmt}
                 */
                public WithAudioMetadata(byte[] data, int length, long elapsedNs, long sysNs, AudioFormat fmt) {
                    this.data = data;
                    this.length = length;
                    this.elapsedNs = elapsedNs;
                    this.sysNs = sysNs;
                    this.fmt = fmt;
                }
            }
        }

        /**
         * Helpers for chunks.
         */
        public static final class Utils {
            private Utils() {}

            /**
             * Buffers that cut data into chunks of one size.
             */
            public static final class BoundedBuffer {
                private BoundedBuffer() {}

                /**
                 * Cuts bytes into period-sized arrays, holding the rest until the next put.
                 */
                public static final class ByteArr {
                    private final int _periodB;
                    private byte[] _held;
                    private int _heldB;

                    /**
                     * @param periodB the size of each array put out.
                     */
                    public ByteArr(int periodB) {
                        _periodB = periodB;
                        _held = new byte[periodB];
                    }

                    /**
                     * @see #put(byte[], int, boolean)
                     */
                    public List<byte[]> put(byte[] data, int len) {
                        return put(data, len, false);
                    }

                    /**
                     * Adds the first {@code len} bytes of {@code data}.
                     *
                     * @param isCopy whether the data is a copy the caller won't use again; the bytes
                     *               are copied into the period arrays either way.
                     * @return the full period-sized arrays completed so far, in order.
                     */
                    public List<byte[]> put(byte[] data, int len, boolean isCopy) {
                        List<byte[]> periods = new ArrayList<>();
                        for (int pos = 0; pos < len;) {
                            int amt = Math.min(len - pos, _periodB - _heldB);
                            System.arraycopy(data, pos, _held, _heldB, amt);
                            pos += amt;
                            _heldB += amt;
                            if (_heldB == _periodB) {
                                periods.add(_held);
                                _held = new byte[_periodB];
                                _heldB = 0;
                            }
                        }
                        return periods;
                    }

                    /**
                     * Drops the bytes held.
                     */
                    public void reset() {
                        _heldB = 0;
                    }

                    /**
                     * @return true if bytes are held.
                     */
                    public boolean outHasData() {
                        return _heldB > 0;
                    }

                    /**
                     * @return how much of a period is held, from 0 to 1.
                     */
                    public double filledRatio() {
                        return (double)_heldB / _periodB;
                    }
                }
            }
        }
    }
}
