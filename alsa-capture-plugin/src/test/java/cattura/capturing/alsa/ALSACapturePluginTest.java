/*
 * Loads ALSACapturePlugin through PluginHost under different JSON settings and checks what it
 * reports and builds: the device options with their metadata and formats, the card filters, the
 * uncontrollable list, config checks, volume changes and the frame settings that reach
 * AlsaReaderFactory. The expected IDs, names and volumes are those of the cards and detection
 * script of the test environment.
 */
package cattura.capturing.alsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.capturing.alsa.factory.AlsaReaderFactory;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.parsing.StringMimeType;

import com.obmevan.media.capture.alsa.AlsaReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.forms.ElementList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

class ALSACapturePluginTest {

    @Test
    void getOptionsListsTheCaptureCardsWithTheirFormatAndMetadata() throws Exception {
        StringMimeType options = PluginHost.load("{}").getOptions().get();
        Map<String, Metadata> devices = PluginHost.devices(options);
        // The map keeps the order of the options' device list, so this also checks the order of
        // the four cards.
        assertEquals(List.of("Juli", "Magewell", "PCH", "Snowball"), List.copyOf(devices.keySet()));
        Metadata snowball = devices.get("Snowball");
        assertEquals("Blue Snowball", snowball.get("friendlyName"));
        assertEquals(true, snowball.get("isControllable"));
        // Volume and USB bus come back as strings from the detection script's line; the PCH card,
        // without a control, reports "-1" and no USB info.
        assertEquals("75", snowball.get("volume"));
        assertEquals("001/004", snowball.get("usbInfo"));
        assertEquals(false, devices.get("PCH").get("isControllable"));
        assertEquals("-1", devices.get("PCH").get("volume"));
        assertEquals(null, devices.get("PCH").get("usbInfo"));

        for (Object device : PluginHost.SERIALIZER.mapFromString(options).get().getAs("device", ElementList.class).get()) {
            AudioFormat format = (AudioFormat)((Group)device).getElementOfType(ElementList.class).get().get(0);
            // String.matches reads AUDIO_FMT as a regular expression that the whole format must
            // match.
            assertTrue(format.getFormat().matches(AlsaReader.AUDIO_FMT));
        }
    }

    @Test
    void filterSettingsLeaveCardsOut() throws Exception {
        // Each boolean filter drops exactly one of the four cards. In the last line Jul* matches
        // the ID Juli, while the second pattern holds spaces that no ID has, so it can only match
        // a card name, with ? standing for one character.
        assertEquals(Set.of("Juli", "PCH", "Snowball"), devices("{\"filter-magewell-embedded\": true}"));
        assertEquals(Set.of("Juli", "Magewell", "Snowball"), devices("{\"filter-intel-hda\": true}"));
        assertEquals(Set.of("Juli", "Magewell", "PCH"), devices("{\"filter-usb\": true}"));
        assertEquals(Set.of("Magewell", "Snowball"), devices("{\"filters\": [\"Jul*\", \"HDA Intel ?CH\"]}"));
    }

    private static Set<String> devices(String settingsJson) throws Exception {
        return PluginHost.devices(PluginHost.load(settingsJson).redetectDevices()).keySet();
    }

    @Test
    void uncontrollableDevicesAreNotControllable() throws Exception {
        assertEquals(false, PluginHost.devices(PluginHost.load("{}").redetectDevices()).get("Juli").get("isControllable"));
        // Juli is uncontrollable by default but controllable once a list without it is given, so
        // the given list replaces the default rather than adding to it.
        Map<String, Metadata> devices = PluginHost.devices(PluginHost.load("{\"uncontrollable-devices\": [\"Snowball\"]}").redetectDevices());
        assertEquals(false, devices.get("Snowball").get("isControllable"));
        assertEquals(true, devices.get("Juli").get("isControllable"));
    }

    @Test
    void verifyRefusesAConfigWithoutADeviceAFormatOrAName() throws Exception {
        ALSACapturePlugin plugin = PluginHost.load("{}");
        Metadata unnamed = new Metadata();
        unnamed.put("friendlyName", "Blue Snowball");
        Metadata named = new Metadata();
        named.put("name", "Snowball");
        AudioFormat format = new AudioFormat(AlsaReader.AUDIO_FMT);
        // The three configs lack, in turn, the "device" key, an audio format and a "name" in the
        // metadata; verify must refuse each, and make must still return a processor, one whose
        // status is FAILED.
        for (Map<String, ?> config : List.of(Map.of("other", Group.of(named, format)), Map.of("device", Group.of(named)),
                Map.of("device", Group.of(unnamed, format)))) {
            StringMimeType string = PluginHost.SERIALIZER.mapToString(config).get();
            assertFalse(plugin.verify(string));
            assertEquals(Processor.STATUS.TYPE.FAILED, plugin.make(string).getStatus().getType());
        }
        assertFalse(plugin.verify(new StringMimeType((StringMimeType)null)));
        assertTrue(plugin.verify(PluginHost.SERIALIZER.mapToString(Map.of("device", Group.of(named, format))).get()));
    }

    @Test
    void setVolumeChangesTheVolumeThatTheNextRedetectionReports() throws Exception {
        ALSACapturePlugin plugin = PluginHost.load("{}");
        // Two different volumes are set so the second check cannot pass on a value left from the
        // first.
        for (int volume : new int[] {21, 22}) {
            plugin.setVolume("Juli", volume);
            assertEquals(String.valueOf(volume), PluginHost.devices(plugin.redetectDevices()).get("Juli").get("volume"));
        }
    }

    @Test
    void frameSettingsReachTheReadersThatTheFactoryMakes() throws Exception {
        // A number applies to every device; an object maps wildcard patterns on the device ID to
        // values, and an ID that no pattern matches keeps the default, 2048 bytes or -1 frames.
        PluginHost.load("{\"num-read-frames\": 512, \"output-length-bytes\": {\"*CARD=Juli,*\": 1024}}");
        assertEquals(512, AlsaReaderFactory.readerForDeviceID("plughw:CARD=Juli,DEV=0").numFramesToRead());
        assertEquals(1024, AlsaReaderFactory.readerForDeviceID("plughw:CARD=Juli,DEV=0").outLenB());
        assertEquals(2048, AlsaReaderFactory.readerForDeviceID("plughw:CARD=Other,DEV=0").outLenB());

        // The factory keeps the first reader made for each ID, so this block checks IDs not yet
        // used above; loading again only changes readers made afterwards.
        PluginHost.load("{\"num-read-frames\": {\"*Magewell*\": 256}, \"output-length-bytes\": 4096}");
        assertEquals(256, AlsaReaderFactory.readerForDeviceID("plughw:CARD=Magewell,DEV=0").numFramesToRead());
        assertEquals(-1, AlsaReaderFactory.readerForDeviceID("plughw:CARD=Snowball,DEV=0").numFramesToRead());
        assertEquals(4096, AlsaReaderFactory.readerForDeviceID("plughw:CARD=Snowball,DEV=0").outLenB());

        PluginHost.load("{\"max-read-frames\": {\"*PCH*\": 128}}");
        String pch = "plughw:CARD=PCH,DEV=0";
        // The frame cap only shows once the reader opens the card, so a log handler counts down
        // the latch on the message of a requested period size of 128 frames, awaited for up to 5
        // seconds.
        CountDownLatch capped = new CountDownLatch(1);
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Requested read period size") && record.getParameters()[0].equals(128)) {
                    capped.countDown();
                }
            }
        });
        AlsaReaderFactory.readerForDeviceID(pch).addLogger(logger);
        Runner runner = AlsaReaderFactory.runnerForDeviceID(pch);
        runner.register(AlsaReaderFactory.readerForDeviceID(pch));
        runner.requestStartup();
        assertTrue(capped.await(5, TimeUnit.SECONDS));
        runner.requestShutdown();
    }
}
