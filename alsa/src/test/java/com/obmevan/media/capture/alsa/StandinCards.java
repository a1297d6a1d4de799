package com.obmevan.media.capture.alsa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The stand-in sound cards that the tests run on (src/test/resources/cards).
 */
final class StandinCards {
    static final String SNOWBALL = "plughw:CARD=Snowball,DEV=0";

    private StandinCards() {}

    static byte[] captureRaw(String id) throws IOException {
        // An unset ALSA_STANDIN_DIR gives null, and Path.of then throws NullPointerException.
        return Files.readAllBytes(Path.of(System.getenv("ALSA_STANDIN_DIR"), id, "capture.raw"));
    }

    /** Waits at most 5 seconds for the file to hold more than the given amount of bytes. */
    static byte[] awaitBytes(Path file, int amt) throws Exception {
        long endNs = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while ((!Files.exists(file) || Files.size(file) <= amt) && System.nanoTime() < endNs) {
            Thread.sleep(50);
        }
        // Past the deadline this returns whatever the file holds, which may be too short; a file
        // that is still missing throws NoSuchFileException.
        return Files.readAllBytes(file);
    }
}
