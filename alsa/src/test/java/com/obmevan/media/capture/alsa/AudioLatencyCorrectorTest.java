/*
 * Feeds an AudioLatencyCorrector timed chunks and checks what its callback hands on: the
 * period-sized arrays in _out and their system times in _outSysNs. Each input chunk holds one byte
 * value, so assertOut can tell which input each output period came from; 0 marks inserted silence.
 * The tests cover contiguous input, gaps, overlap and pauses.
 */
package com.obmevan.media.capture.alsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AudioLatencyCorrectorTest {
    private static final int PERIOD_B = 2048;

    private final List<byte[]> _out = new ArrayList<>();
    private final List<Long> _outSysNs = new ArrayList<>();
    private final AudioLatencyCorrector _corrector = new AudioLatencyCorrector(PERIOD_B, -1, AlsaReader.AUDIO_FMT,
        chunks -> chunks.forEach(chunk -> {
            _out.add(chunk.data);
            _outSysNs.add(chunk.sysNs);
        }));
    /**
     * Taken from the corrector declared above it, so field order matters.
     */
    private final long _periodNs = _corrector.periodNs();
    private final long _startNs = System.nanoTime();

    private static byte[] filled(int len, int value) {
        byte[] data = new byte[len];
        Arrays.fill(data, (byte)value);
        return data;
    }

    private void assertOut(int... values) {
        assertEquals(values.length, _out.size());
        for (int i = 0; i < values.length; i++) {
            // Each output must be a full period filled with the expected value.
            assertArrayEquals(filled(PERIOD_B, values[i]), _out.get(i));
        }
    }

    @Test
    void contiguousInputComesOutAsPeriodsInOrder() {
        _corrector.setSessionStart(_startNs);
        for (int i = 0; i < 4; i++) {
            // i/2+1 gives values 1,1,2,2 at 0, ½, 1 and 1½ periods after the start, so two
            // periods, 1 and 2, come out at the start and one period after it.
            _corrector.chunk(filled(PERIOD_B / 2, i / 2 + 1), PERIOD_B / 2, _startNs + i * _periodNs / 2);
        }
        assertOut(1, 2);
        assertEquals(List.of(_startNs, _startNs + _periodNs), _outSysNs);
    }

    @Test
    void gapIsFilledWithSilence() {
        _corrector.setSessionStart(_startNs);
        // The first chunk starts one period late, so a period of zeros comes out before it.
        _corrector.chunk(filled(PERIOD_B, 7), PERIOD_B, _startNs + _periodNs);
        assertOut(0, 7);
    }

    @Test
    void overlapKeepsOnlyTheNewPart() {
        _corrector.setSessionStart(_startNs);
        byte[] data = filled(2 * PERIOD_B, 1);
        Arrays.fill(data, PERIOD_B, 2 * PERIOD_B, (byte)2);
        // The chunk begins a period before the session start; its first half, the 1s, is dropped
        // and only the 2s come out.
        _corrector.chunk(data, data.length, _startNs - _periodNs);
        assertOut(2);
    }

    @Test
    void chunksInsideAPauseAreDroppedAndCaptureGoesOnAfterResume() {
        _corrector.setSessionStart(_startNs);
        _corrector.chunk(filled(PERIOD_B, 1), PERIOD_B, _startNs);
        _corrector.pause();
        // This chunk starts inside the pause, so it never reaches the output.
        _corrector.chunk(filled(PERIOD_B, 2), PERIOD_B, System.nanoTime());
        _corrector.resume();
        long resumedNs = System.nanoTime();
        _corrector.chunk(filled(PERIOD_B, 3), PERIOD_B, resumedNs);
        _corrector.chunk(filled(PERIOD_B, 4), PERIOD_B, resumedNs + _periodNs);
        assertOut(1, 3, 4);
    }

    @Test
    void chunkHandedOnAfterResumeKeepsItsPartBeforeThePause() throws Exception {
        // The session start is put two periods in the past, so the following chunk can be dated
        // before the pause.
        long startNs = System.nanoTime() - 2 * _periodNs;
        _corrector.setSessionStart(startNs);
        _corrector.chunk(filled(PERIOD_B, 1), PERIOD_B, startNs);
        _corrector.pause();
        // Gives the pause a measurable length before resuming.
        Thread.sleep(100);
        _corrector.resume();
        // began a period before the pause, ended before the resume
        _corrector.chunk(filled(2 * PERIOD_B, 2), 2 * PERIOD_B, startNs + _periodNs);
        // Of the two-period chunk, only one period of 2s comes out.
        assertOut(1, 2);
    }
}
