package com.obmevan.media.capture.alsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.utils.concurrent.vos.Runner;
import cattura.utils.media.PrimitiveStruct;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AlsaReaderTest {
    private final List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> _chunks = new CopyOnWriteArrayList<>();
    private final Runner _runner = new Runner.Atomic("ALSA", true);

    private AlsaReader startReader(String device, Runnable onRead) {
        AlsaReader reader = new AlsaReader(device, 4096, -1, 2048, AlsaReader.AUDIO_FMT);
        reader.registerListener(new AlsaReader.Listener() {
            @Override
            public void onRead(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk) {
                _chunks.add(chunk);
                onRead.run();
            }

            @Override
            public void onError(int error, String errorMsg) {}
        });
        _runner.register(reader);
        _runner.requestStartup();
        return reader;
    }

    @Test
    void readerRunByARunnerHandsOnTheCardsCaptureInOrder() throws Exception {
        byte[] capture = StandinCards.captureRaw("Snowball");
        CountDownLatch captured = new CountDownLatch(capture.length / 2048 + 2);
        startReader(StandinCards.SNOWBALL, captured::countDown);
        assertTrue(captured.await(5, TimeUnit.SECONDS));
        _runner.requestShutdown();
        _runner.join();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk : _chunks) {
            assertEquals(2048, chunk.length);
            out.write(chunk.data);
        }
        assertTrue(Bytes.indexOf(out.toByteArray(), capture) >= 0);
    }

    @Test
    void readerOnAMissingDeviceReportsItAndCapturesNothing() throws Exception {
        CountDownLatch reported = new CountDownLatch(1);
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Could not open PCM device")) {
                    reported.countDown();
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        startReader("plughw:CARD=Nope,DEV=0", () -> {}).addLogger(logger);
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertTrue(_chunks.isEmpty());
        _runner.requestShutdown();
    }
}
