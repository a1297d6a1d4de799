/*
 * Tests AlsaReader on the card named by StandinCards.SNOWBALL. Each test starts a reader on a
 * daemon Runner and collects every chunk the reader's listener receives. awaitCapture polls those
 * chunks until their joined data contains the card's whole capture.raw, and reportOf waits for a
 * log message. The three tests cover in-order capture, capture again after the card's directory is
 * moved away and back, and a device that can't be opened.
 */
package com.obmevan.media.capture.alsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.concurrent.vos.Runner;
import cattura.utils.media.PrimitiveStruct;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AlsaReaderTest {
    /**
     * Filled on the runner's thread while the test thread reads it, hence a copy-on-write list.
     */
    private final List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> _chunks = new CopyOnWriteArrayList<>();
    /**
     * A daemon thread, so a test that only requests shutdown and doesn't join leaves no thread
     * keeping the JVM alive.
     */
    private final Runner _runner = new Runner.Atomic("ALSA", true);

    private AlsaReader startReader(String device) {
        AlsaReader reader = new AlsaReader(device, 4096, -1, 2048, AlsaReader.AUDIO_FMT);
        reader.registerListener(new AlsaReader.Listener() {
            @Override
            public void onRead(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk) {
                _chunks.add(chunk);
            }

            @Override
            public void onError(int error, String errorMsg) {}
        });
        // Once started, the runner calls the reader's onStart, then onCycle until shutdown is
        // requested, then onShutdown.
        _runner.register(reader);
        _runner.requestStartup();
        return reader;
    }

    /** Waits at most 10 seconds for the chunks from the given one on to hold the capture; returns their bytes. */
    private byte[] awaitCapture(byte[] capture, int fromChunk) throws Exception {
        long endNs = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        do {
            Thread.sleep(100);
            // Each pass rebuilds the bytes from every chunk since fromChunk, so the buffer is
            // cleared first or earlier passes would be counted twice.
            out.reset();
            // fromChunk skips older chunks; the replug test passes the current size so only chunks
            // read after the card returns count.
            for (PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk : _chunks.subList(fromChunk, _chunks.size())) {
                out.write(chunk.data);
            }
        } while (Bytes.indexOf(out.toByteArray(), capture) < 0 && System.nanoTime() < endNs);
        // On timeout this still returns what was gathered; the caller's assertion reports the
        // failure.
        return out.toByteArray();
    }

    @Test
    void readerRunByARunnerHandsOnTheCardsCaptureInOrder() throws Exception {
        byte[] capture = StandinCards.captureRaw("Snowball");
        startReader(StandinCards.SNOWBALL);
        byte[] out = awaitCapture(capture, 0);
        // Joining after the shutdown request means onShutdown has run and no chunk can be added
        // while the lengths are checked.
        _runner.requestShutdown();
        _runner.join();

        for (PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk : _chunks) {
            // Every chunk must be 2048 bytes, the value passed fourth to the reader's constructor.
            assertEquals(2048, chunk.length);
        }
        assertTrue(Bytes.indexOf(out, capture) >= 0);
    }

    /** Counts down once the reader logs a message that starts with the given text. */
    private static CountDownLatch reportOf(AlsaReader reader, String message) {
        CountDownLatch reported = new CountDownLatch(1);
        // A fresh logger per call, so no handler from another call is attached to it.
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Matches on the prefix only, so whatever follows it in the message doesn't
                // matter.
                if (record.getMessage().startsWith(message)) {
                    reported.countDown();
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        reader.addLogger(logger);
        return reported;
    }

    @Test
    void readerCapturesACardAgainOnceItIsPluggedBackIn() throws Exception {
        byte[] capture = StandinCards.captureRaw("Snowball");
        // The latch is hooked up before the card is moved away so the read error can't be missed.
        CountDownLatch failed = reportOf(startReader(StandinCards.SNOWBALL), "Error reading from PCM device");
        // A full capture first shows the reader is reading before the card disappears.
        awaitCapture(capture, 0);
        Path card = Path.of(System.getenv("ALSA_STANDIN_DIR"), "Snowball");
        // Moving the directory to a dot-named sibling removes the card while keeping its files for
        // the move back.
        Path unplugged = card.resolveSibling(".Snowball");
        Files.move(card, unplugged);
        try {
            assertTrue(failed.await(5, TimeUnit.SECONDS));
        }
        finally {
            // Restored even if the error never came, so later tests still find the card.
            Files.move(unplugged, card);
        }
        byte[] out = awaitCapture(capture, _chunks.size());
        _runner.requestShutdown();
        assertTrue(Bytes.indexOf(out, capture) >= 0);
    }

    @Test
    void readerOnAMissingDeviceReportsItAndCapturesNothing() throws Exception {
        AlsaReader reader = startReader("plughw:CARD=Nope,DEV=0");
        assertTrue(reportOf(reader, "Could not open PCM device").await(5, TimeUnit.SECONDS));
        assertTrue(_chunks.isEmpty());
        _runner.requestShutdown();
    }
}
