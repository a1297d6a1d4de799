/*
 * Runs App's two entry points against the Snowball card and checks the file each writes, polling
 * it with StandinCards.awaitBytes. main is called on the test thread, and its printed card list is
 * checked before the file. main2 runs on a daemon thread while the test waits on its file.
 */
package com.obmevan.media.capture.alsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run of App captures until the test JVM ends; what it prints goes to a buffer.
 */
class AppTest {
    /**
     * The real standard error, kept so restoreErr can put it back after each test.
     */
    private final PrintStream _err = System.err;
    private final ByteArrayOutputStream _printed = new ByteArrayOutputStream();
    @TempDir
    Path _dir;

    AppTest() {
        // JUnit makes a new instance for each test, so each test gets its own buffer; autoflush
        // keeps the buffer current.
        System.setErr(new PrintStream(_printed, true));
    }

    @AfterEach
    void restoreErr() {
        System.setErr(_err);
    }

    @Test
    void mainPrintsTheCardsThenCapturesIntoTheOutFile() throws Exception {
        Path out = _dir.resolve("app.raw");
        App.main("in=" + StandinCards.SNOWBALL, "out=" + out);
        assertTrue(_printed.toString().contains("Blue Snowball"));

        byte[] capture = StandinCards.captureRaw("Snowball");
        // Waits for more than the capture plus 4096 bytes, then only requires the capture to
        // appear somewhere in the file.
        assertTrue(Bytes.indexOf(StandinCards.awaitBytes(out, capture.length + 4096), capture) >= 0);
    }

    @Test
    void main2CapturesStraightThroughTheNatives() throws Exception {
        Path out = _dir.resolve("main2.raw");
        Thread main2 = new Thread(() -> {
            try {
                App.main2("in=" + StandinCards.SNOWBALL, "out=" + out);
            }
            catch (Exception ex) {
                // The lambda can't throw checked exceptions, so they are wrapped.
                throw new RuntimeException(ex);
            }
        });
        // The daemon flag lets the JVM end even if main2 never returns.
        main2.setDaemon(true);
        main2.start();

        byte[] capture = StandinCards.captureRaw("Snowball");
        // The file must begin with exactly the capture; copyOf cuts it to that length, or pads it
        // with zeros if it is shorter.
        assertArrayEquals(capture, Arrays.copyOf(StandinCards.awaitBytes(out, capture.length), capture.length));
    }
}
