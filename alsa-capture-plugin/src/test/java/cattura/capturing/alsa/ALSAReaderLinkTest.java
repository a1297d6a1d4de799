/*
 * Drives ALSAReaderLink through PluginHost.Link on the Snowball card: the audio it sends, silence
 * while paused, the reader shared by links of one device, and cleanup. Whether the reader still
 * runs is read from the factory's runner for the card's device ID.
 */
package cattura.capturing.alsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.capturing.alsa.factory.AlsaReaderFactory;

import com.google.common.primitives.Bytes;
import com.obmevan.share.processor.Processor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ALSAReaderLinkTest {
    /**
     * The device ID the factory keys the card's reader and runner by, so isReading sees the same
     * runner the links use.
     */
    private static final String SNOWBALL = "plughw:CARD=Snowball,DEV=0";

    /** @return the second half of the card's capture: the first passes while the link sets up. */
    private static byte[] snowballCaptureAfterSetup() throws Exception {
        byte[] capture = Files.readAllBytes(Path.of(System.getenv("ALSA_STANDIN_DIR"), "Snowball", "capture.raw"));
        // For an odd length the second half is the larger part: 10001 bytes give bytes 5000 to
        // 10000.
        return Arrays.copyOfRange(capture, capture.length / 2, capture.length);
    }

    private static boolean isReading() {
        return AlsaReaderFactory.runnerForDeviceID(SNOWBALL).isRunningOrWaiting();
    }

    @Test
    void linkSendsTheCardsAudioInOutputPacketsAndItsReaderStopsWithIt() throws Exception {
        PluginHost.Link link = new PluginHost.Link(PluginHost.load("{}"), "Snowball");
        link.send("start", null);
        byte[] capture = snowballCaptureAfterSetup();
        // Over twice the half's length plus 4096 bytes is awaited to give room for the half to
        // appear whole; awaitAudio returns whatever arrived after 5 seconds, and indexOf then
        // fails.
        assertTrue(Bytes.indexOf(link.awaitAudio(2 * capture.length + 4096), capture) >= 0);
        link.send("stop", null);
        assertEquals(Processor.STATE.TYPE.TERMINATED, link.link.getState().getType());
        assertEquals(Processor.STATUS.TYPE.SUCCEEDED, link.link.getStatus().getType());
        assertFalse(isReading());
    }

    @Test
    void nothingIsSentWhilePausedAndSendingGoesOnAfterResume() throws Exception {
        PluginHost.Link link = new PluginHost.Link(PluginHost.load("{}"), "Snowball");
        link.send("start", null);
        link.awaitAudio(4096);
        link.send("pause", null);
        // The first 300 ms let packets already under way arrive before the snapshot that the next
        // 500 ms must leave unchanged.
        Thread.sleep(300);
        byte[] paused = link.audio();
        Thread.sleep(500);
        assertArrayEquals(paused, link.audio());
        link.send("resume", null);
        assertTrue(link.awaitAudio(paused.length + 4096).length > paused.length + 4096);
        link.send("stop", null);
    }

    @Test
    void theSharedReaderStopsWithItsLastLinkAndASetupAfterCapturesAgain() throws Exception {
        ALSACapturePlugin plugin = PluginHost.load("{}");
        PluginHost.Link first = new PluginHost.Link(plugin, "Snowball");
        PluginHost.Link second = new PluginHost.Link(plugin, "Snowball");
        // Both links share one reader, so it runs until the second stops; a third link set up
        // afterwards must start it again.
        first.send("stop", null);
        assertTrue(isReading());
        second.send("stop", null);
        assertFalse(isReading());

        PluginHost.Link third = new PluginHost.Link(plugin, "Snowball");
        third.send("start", null);
        assertTrue(third.awaitAudio(4096).length > 4096);
        third.send("stop", null);
    }

    @Test
    void cleanupStopsEveryLink() throws Exception {
        ALSACapturePlugin plugin = PluginHost.load("{}");
        PluginHost.Link snowball = new PluginHost.Link(plugin, "Snowball");
        PluginHost.Link juli = new PluginHost.Link(plugin, "Juli");
        // Cleanup alone, with no stop sent, must terminate both links and stop the reader.
        plugin.cleanup();
        for (PluginHost.Link link : new PluginHost.Link[] {snowball, juli}) {
            assertEquals(Processor.STATE.TYPE.TERMINATED, link.link.getState().getType());
        }
        assertFalse(isReading());
    }
}
