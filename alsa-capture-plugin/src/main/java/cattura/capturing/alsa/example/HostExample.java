package cattura.capturing.alsa.example;

import cattura.capturing.alsa.ALSACapturePlugin;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Clock;

import com.google.common.util.concurrent.SettableFuture;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

/**
 * Stand-in for the company's media pipeline host, as an example: it does the host's part for this plug-in
 * and no more. It loads the plug-in with the settings of a JSON file, prints the device options, sets a
 * volume if one is given, then captures the device into a raw file through an {@link Processor} made by the
 * plug-in: start, pause, resume and stop, a few seconds apart.
 * <pre>
 *   HostExample &lt;plug-in folder&gt; &lt;settings.json&gt; &lt;device&gt; &lt;out.raw&gt; [volume]
 * </pre>
 */
public final class HostExample {
    private static final ConfigSerializer SERIALIZER = new ConfigSerializer.Default();
    private static final Duration STEP = Duration.ofSeconds(3);

    private HostExample() {}

    /**
     * Runs the example; see the class.
     */
    public static void main(String... args) throws Exception {
        // Arguments: 0 plug-in folder, 1 settings file, 2 device, 3 output file, 4 optional
        // volume.
        String json = Files.readString(Path.of(args[1]));
        Settings settings = SERIALIZER.mapFromString(new StringMimeType(json, ConfigSerializer.Default.MIME_TYPE))
            .orElseThrow(() -> new IllegalArgumentException("No JSON object in " + args[1]));
        ALSACapturePlugin plugin = new ALSACapturePlugin();
        // Must come before onLoad and detection, since both read the settings.
        inject(plugin, Processor.Factory.Inject.Settings.class, settings);
        if (!callAll(plugin, Init.class)) {
            System.err.println("The plug-in is disabled: an @Init method returned false.");
            return;
        }
        // Must come before redetectDevices, because the script path is built from this folder.
        plugin.onLoad(new File(args[0]));

        StringMimeType options = plugin.redetectDevices();
        System.out.println("Options: " + options.getString());
        if (args.length > 4) {
            plugin.setVolume(args[2], Integer.parseInt(args[4]));
        }

        AtomicLong packets = new AtomicLong();
        AtomicLong bytes = new AtomicLong();
        try (FileOutputStream out = new FileOutputStream(args[3])) {
            Processor<?, ?> link = plugin.make(configFor(options, args[2]));
            // Only OUTPUT events are written. Each packet's payload is taken to be an audio byte
            // chunk.
            injectProcessor(link, (name, body) -> {
                if (!name.equals("OUTPUT")) {
                    return;
                }
                for (Packet packet : ((Packets)body).get()) {
                    PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = (PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata)packet.payload;
                    try {
                        out.write(chunk.data, 0, chunk.length);
                    }
                    catch (IOException ex) {
                        // Unchecked so that it can leave the dispatcher lambda.
                        throw new UncheckedIOException(ex);
                    }
                    packets.incrementAndGet();
                    bytes.addAndGet(chunk.length);
                }
            });
            SettableFuture<Processor> setup = SettableFuture.create();
            send(link, "setup", setup);
            // Waits longer than the link's 5 s fallback, so a silent device still completes setup.
            // Otherwise this throws TimeoutException.
            setup.get(10, TimeUnit.SECONDS);
            for (String event : List.of("start", "pause", "resume", "stop")) {
                System.out.println("Sending " + event);
                send(link, event, null);
                // No wait after stop; the file is then closed.
                Thread.sleep(event.equals("stop") ? 0 : STEP.toMillis());
            }
        }
        // Calls onStop on the link again, which returns at once since it is already stopping.
        plugin.cleanup();
        callAll(plugin, Shutdown.class);
        System.out.println("Packets out: " + packets + ", bytes: " + bytes);
    }

    /**
     * @return the config of the device named: its metadata and first audio format from the options (a
     *         device that they don't list gets only its name, and the first format listed).
     */
    public static StringMimeType configFor(StringMimeType options, String device) {
        Metadata metadata = new Metadata();
        metadata.put("name", device);
        AudioFormat format = null;
        for (Element option : SERIALIZER.mapFromString(options).get().getAs("device", ElementList.class).get()) {
            Group group = (Group)option;
            Metadata optionMetadata = group.getElementOfType(Metadata.class).get();
            boolean isDevice = device.equals(optionMetadata.get("name"));
            // The first listed format is kept as a fallback, and the named device's own format
            // replaces it. Assumes each group's first list has at least one format.
            if (format == null || isDevice) {
                format = (AudioFormat)group.getElementOfType(ElementList.class).get().get(0);
            }
            if (isDevice) {
                metadata = optionMetadata;
            }
        }
        // The format is null only when the options list no devices at all.
        Group config = format == null ? Group.of(metadata) : Group.of(metadata, format);
        return SERIALIZER.mapToString(Map.of("device", config)).get();
    }

    /**
     * Sets the fields of a processor that the host sets: a logger, an exception handler, a thread factory,
     * a working directory, a session clock started now, the dispatcher given and no parents.
     */
    public static void injectProcessor(Processor<?, ?> processor, Dispatcher dispatcher) {
        inject(processor, Processor.Inject.Logger.class, Logger.getLogger(processor.getClass().getName()));
        inject(processor, Processor.Inject.ExceptionHandler.class, (Thread.UncaughtExceptionHandler)(thread, ex) -> ex.printStackTrace());
        inject(processor, Processor.Inject.ThreadFactory.class, Executors.defaultThreadFactory());
        inject(processor, Processor.Inject.WorkingDirectory.class, new File("."));
        // A fresh clock. onStart reads its first system timestamp for the session start.
        inject(processor, Processor.Inject.Clock.class, new Clock.Pausable());
        inject(processor, Processor.Inject.Dispatcher.class, dispatcher);
        inject(processor, Processor.Inject.ParentProcessors.class, List.of());
    }

    /**
     * Sets every field of the target that carries the annotation to the value.
     */
    public static void inject(Object target, Class<? extends Annotation> annotation, Object value) {
        // Declared fields only, so annotated fields in superclasses are not set. Every field with
        // the annotation gets the same value, for example both exception-handler fields.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(annotation)) {
                try {
                    field.setAccessible(true);
                    field.set(target, value);
                }
                catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * Sends an event to a processor: calls its {@link Processor.Subscribe} methods for the event, with an
     * {@link Event} of the body where they take one.
     */
    public static void send(Processor<?, ?> processor, String event, Object body) throws Exception {
        for (Method method : processor.getClass().getMethods()) {
            Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
            if (subscribe != null && subscribe.event().equals(event)) {
                // Methods without parameters get no body. The others get an Event of the body,
                // which is null for start, pause, resume and stop.
                method.invoke(processor, method.getParameterCount() == 0 ? new Object[0] : new Object[] {new Event<>(body)});
            }
        }
    }

    /**
     * Calls every public method of the target that carries the annotation.
     *
     * @return false if one returned false.
     */
    public static boolean callAll(Object target, Class<? extends Annotation> annotation) throws Exception {
        boolean result = true;
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                // Void methods return null and count as success. Every method is still called
                // after one returns false.
                result &= !Boolean.FALSE.equals(method.invoke(target));
            }
        }
        return result;
    }
}
