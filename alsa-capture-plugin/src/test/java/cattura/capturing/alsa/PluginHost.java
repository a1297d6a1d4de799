package cattura.capturing.alsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.capturing.alsa.example.HostExample;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.parsing.StringMimeType;

import com.google.common.util.concurrent.SettableFuture;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.xeoh.plugins.base.annotations.events.Init;

/**
 * Takes the host's part in the tests, on the stand-in cards of src/test/resources/cards.
 */
final class PluginHost {
    static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();

    private PluginHost() {}

    /** @return the plug-in loaded with the settings, as the host loads it. */
    static ALSACapturePlugin load(String settingsJson) throws Exception {
        ALSACapturePlugin plugin = new ALSACapturePlugin();
        // Settings are injected before the Init methods and onLoad, the same order the host uses.
        HostExample.inject(plugin, Processor.Factory.Inject.Settings.class,
            SERIALIZER.mapFromString(new StringMimeType(settingsJson, ConfigSerializer.Default.MIME_TYPE)).get());
        // Every Init method must report success, or the test fails here.
        assertTrue(HostExample.callAll(plugin, Init.class));
        plugin.onLoad(new File("."));
        return plugin;
    }

    /** @return the metadata of each device of the options, by name. */
    static Map<String, Metadata> devices(StringMimeType options) {
        Map<String, Metadata> devices = new LinkedHashMap<>();
        // If two devices share a name, the later metadata replaces the earlier. LinkedHashMap
        // keeps the earlier entry's position.
        for (Object device : SERIALIZER.mapFromString(options).get().getAs("device", ElementList.class).get()) {
            Metadata metadata = ((Group)device).getElementOfType(Metadata.class).get();
            devices.put((String)metadata.get("name"), metadata);
        }
        return devices;
    }

    /**
     * A link of the plug-in, set up as the host sets it up, writing the audio of its packets to {@link #audio}.
     */
    static final class Link {
        final ALSAReaderLink link;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();

        Link(ALSACapturePlugin plugin, String device) throws Exception {
            link = (ALSAReaderLink)plugin.make(HostExample.configFor(plugin.redetectDevices(), device));
            // The packet handler is injected before setup, so no packet sent after setup is
            // missed.
            HostExample.injectProcessor(link, (name, body) -> {
                for (Packet packet : ((Packets)body).get()) {
                    PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = (PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata)packet.payload;
                    // Packets arrive on the link's thread while the test calls audio(), so both
                    // sides lock on the same stream.
                    synchronized (audio) {
                        audio.write(chunk.data, 0, chunk.length);
                    }
                }
            });
            SettableFuture<Processor> setup = SettableFuture.create();
            send("setup", setup);
            // setup completes this future. If it does not finish within 10 seconds, get throws
            // TimeoutException and the link is not built.
            setup.get(10, TimeUnit.SECONDS);
        }

        void send(String event, Object body) throws Exception {
            HostExample.send(link, event, body);
        }

        byte[] audio() {
            synchronized (audio) {
                return audio.toByteArray();
            }
        }

        /** Waits at most 5 seconds for more than the given amount of audio. */
        byte[] awaitAudio(int amt) throws InterruptedException {
            // 100 polls of 50 ms make the 5 seconds.
            for (int i = 0; i < 100 && audio().length <= amt; i++) {
                Thread.sleep(50);
            }
            // The audio is returned even if the amount was never exceeded. Callers check the
            // length themselves.
            return audio();
        }
    }
}
