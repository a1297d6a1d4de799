/*
 * Opens the card for capture, calls set_hw_params with a requested and a maximum frame count, and
 * checks the (period, buffer) sizes it returns; -1 means no value is given.
 */
package com.obmevan.media.capture.alsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.data_structures.Tuple;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AlsaPCMCaptureTest {

    /** @return the period and buffer sizes that set_hw_params gives on the stand-in card. */
    private static Tuple.TwoTuple<Integer, Integer> setHwParams(int numFramesToRead, int maxFramesToRead) {
        int handle = AlsaPCMCapture.open(StandinCards.SNOWBALL, AlsaPCMCapture.PCM_STREAM_CAPTURE, 0);
        assertTrue(handle >= 0);
        try {
            return AlsaPCMCapture.set_hw_params(handle, numFramesToRead, maxFramesToRead, AlsaReader.AUDIO_FMT,
                Logger.getAnonymousLogger());
        }
        finally {
            // Closing in finally frees the handle even when set_hw_params throws.
            AlsaPCMCapture.close(handle);
        }
    }

    @Test
    void setHwParamsSplitsTheLargestBufferIntoFourPeriods() {
        Tuple.TwoTuple<Integer, Integer> sizes = setHwParams(-1, 4096);
        assertEquals(8192, sizes.second());
        assertEquals(8192 / 4, sizes.first());
    }

    @Test
    void setHwParamsTakesTheRequestedPeriod() {
        assertEquals(1024, setHwParams(1024, -1).first());
    }

    @Test
    void setHwParamsCapsTheDefaultPeriodAtTheMaximum() {
        // Here a quarter of the largest buffer, 2048 frames in the first test, is over the
        // maximum, so the period is capped at 512.
        assertEquals(512, setHwParams(-1, 512).first());
    }
}
