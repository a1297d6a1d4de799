package cattura.capturing.alsa.factory;

import cattura.utils.concurrent.vos.Runner;

import com.obmevan.media.capture.alsa.AlsaReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Keeps one {@link AlsaReader} and one {@link Runner} per ALSA device ID, shared by the links that capture
 * from that device; if none is found, one is created. Readers are made with {@link AlsaReader#AUDIO_FMT}
 * and the frame counts that the settings give for the device ID.
 */
public final class AlsaReaderFactory {
    /**
     * Nothing in this class removes an entry, so each device ID keeps its first reader and runner
     * for the life of the process, and every later link on that ID shares them.
     */
    private static final Map<String, AlsaReader> READERS = new ConcurrentHashMap<>();
    private static final Map<String, Runner> RUNNERS = new ConcurrentHashMap<>();

    /**
     * The frame and length functions are read only when a device's reader is first made. Changing
     * them later leaves readers already in READERS as they are.
     */
    private static volatile Function<String, Integer> _numFramesToRead = deviceID -> AlsaReader.NUM_FRAMES_TO_READ;
    private static volatile Function<String, Integer> _maxFramesToRead = deviceID -> 4096;
    private static volatile Function<String, Integer> _outputLenB = deviceID -> 2048;

    private AlsaReaderFactory() {}

    /**
     * @return the device's reader.
     */
    public static AlsaReader readerForDeviceID(String deviceID) {
        // ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per absent key,
        // so two links starting together still get the same reader.
        return READERS.computeIfAbsent(deviceID, id -> new AlsaReader(id, _numFramesToRead.apply(id),
            _maxFramesToRead.apply(id), _outputLenB.apply(id), AlsaReader.AUDIO_FMT));
    }

    /**
     * @return the runner of the device's reader; it runs on a daemon thread named after the device.
     */
    public static Runner runnerForDeviceID(String deviceID) {
        // This map is keyed like READERS, so a device's reader and runner pair up by the same ID
        // string.
        return RUNNERS.computeIfAbsent(deviceID, id -> new Runner.Atomic("ALSA reader " + id, true));
    }

    /**
     * Sets the frames each read asks for, for every device (default -1: as the device's buffer gives).
     */
    public static void setNumFramesToRead(int numFramesToRead) {
        setNumFramesToReadFunction(deviceID -> numFramesToRead);
    }

    /**
     * Sets the frames each read asks for, by device ID.
     */
    public static void setNumFramesToReadFunction(Function<String, Integer> numFramesToRead) {
        _numFramesToRead = numFramesToRead;
    }

    /**
     * Sets the most frames a read asks for where no number is set, for every device (default 4096).
     */
    public static void setMaxFramesToRead(int maxFramesToRead) {
        setMaxFramesToReadFunction(deviceID -> maxFramesToRead);
    }

    /**
     * Sets the most frames a read asks for where no number is set, by device ID.
     */
    public static void setMaxFramesToReadFunction(Function<String, Integer> maxFramesToRead) {
        _maxFramesToRead = maxFramesToRead;
    }

    /**
     * Sets the size of the chunks the readers put out, in bytes, for every device (default 2048).
     */
    public static void setOutputLenB(int outputLenB) {
        setOutputLenBFunction(deviceID -> outputLenB);
    }

    /**
     * Sets the size of the chunks the readers put out, in bytes, by device ID.
     */
    public static void setOutputLenBFunction(Function<String, Integer> outputLenB) {
        _outputLenB = outputLenB;
    }
}
