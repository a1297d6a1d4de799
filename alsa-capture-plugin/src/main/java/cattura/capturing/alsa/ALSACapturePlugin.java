/*
 * Exposes ALSA sound cards as a capture source: it detects cards through an external script, lists
 * them as selectable options, and builds a reader for the card a config names. Detection results
 * are cached in a map keyed by card id. getDevices fills that map lazily and redetectDevices
 * replaces it. getOptions serializes the map into a device list, and make parses a config chosen
 * from that list, looks its name up in the same map and returns a reader link. Links created by
 * make are kept so cleanup can stop them.
 */
package cattura.capturing.alsa;

import cattura.capturing.alsa.factory.AlsaReaderFactory;
import cattura.capturing.alsa.vos.ALSACardVO;
import cattura.capturing.alsa.vos.ALSADetector;
import cattura.capturing.alsa.vos.CardFilterer;
import cattura.packet.Packets;
import cattura.utils.io.ProcessHelper;
import cattura.utils.os.OSSystemState;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.settings.Settings;
import cattura.utils.time.Time;

import com.obmevan.media.capture.alsa.AlsaCard;
import com.obmevan.media.capture.alsa.AlsaReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.parsing.ConfigSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.util.Wildcard;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

/** 
 * A source plugin for detecting and capturing from ALSA devices.
 * 
 * Relies on the getAudioDeviceInfo script.
 */
@PluginImplementation
@Processor.Factory.AlsoKnownAs({"com.obmevan.plugins.capture.audio.alsa.ALSACapturePlugin"})
public class ALSACapturePlugin extends Processor.Factory.Default {
    // Only its existence is checked, as a sign that ALSA is present.
    private static final File ALSA_PROC_DIR = new File("/proc/asound");
    // Static, so mixer selection and registration of new links are serialized across every
    // instance of the plugin, unlike the per-instance DETECTION_LOCK.
    private static final Object GET_MIXER_LOCK = new Object();

    
    // Keys read from the injected settings; the three frame and length keys may hold either one
    // integer or a map from wildcard pattern to value.
    public static final class SettingNames {
        public static final String NUM_READ_FRAMES = "num-read-frames";
        public static final String MAX_READ_FRAMES = "max-read-frames";
        public static final String OUTPUT_LENGTH_BYTES = "output-length-bytes";
        
        public static final String FILTER_MAGEWELL_EMBEDDED = "filter-magewell-embedded";
        public static final String FILTER_INTEL_HDA = "filter-intel-hda";
        public static final String FILTER_USB = "filter-usb";
        public static final String USER_FILTERS = "filters";
        public static final String UNCONTROLLABLE_DEVICES = "uncontrollable-devices";
        
        private SettingNames() {}            
    }
    public static final class SettingDefaults {
        private SettingDefaults() {}
        
        /**
         * Card ids in this list are reported as not controllable even when the card has controls,
         * unless the setting overrides the list.
         */
        public static final List<String> UNCONTROLLABLE_DEVICES = ImmutableList.of(
            "Juli"
        );
    }
    
    public static final String NAME = ALSACapturePlugin.class.getName();
    public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.READ;
    public static final Logger LOGGER = Logger.getLogger(NAME);
    
    private final ConfigSerializer _serializer = new ConfigSerializer.Default();
    private final Object DETECTION_LOCK = new Object();
    // Null until the first detection; reads and replacements happen under DETECTION_LOCK.
    private Map<String, ALSACardVO> _devices = null;
    // Every link make has returned, in creation order.
    private final List<ALSAReaderLink> _processors = Lists.newArrayList();
    
    @Processor.Factory.Inject.Settings
    private Settings _settings = new Settings.Default();

    
    public ALSACapturePlugin() {
        super(NAME, PLUGIN_TYPE);
    }
    
    @Init
    public boolean init() {
        // Both checks must pass; returning false reports the plugin as disabled.
        if(!OSSystemState.isUnix()) {
            LOGGER.log(Level.WARNING, "ALSACapturePlugin disabled because it is running on a non-Unix OS ({0})", OSSystemState.getOSName());
            return false;
        }
        else if(!ALSA_PROC_DIR.exists()) {
            LOGGER.log(Level.WARNING, "ALSACapturePlugin disabled because ALSA could not be found ({0})", ALSA_PROC_DIR);
            LOGGER.log(Level.WARNING, "The ALSA installation on this OS may be missing or broken.");
            return false;
        }
        
        return true;
    }
    
    @Override
    public void onLoad(File loadedFromDirectory) {
        super.onLoad(loadedFromDirectory);
        
        // Each tuning key is read twice: as a plain integer, which sets one value for all devices,
        // and as a map, which becomes a per-device wildcard function. Any form that is present is
        // pushed into the static reader factory.
        _settings.getInteger(SettingNames.NUM_READ_FRAMES)
            .ifPresent(AlsaReaderFactory::setNumFramesToRead);
        
        _settings.getAs(SettingNames.NUM_READ_FRAMES, Map.class)
            .ifPresent(values -> AlsaReaderFactory.setNumFramesToReadFunction(makeWildcardFunction(values, AlsaReader.NUM_FRAMES_TO_READ)));
        
        _settings.getInteger(SettingNames.MAX_READ_FRAMES)
            .ifPresent(AlsaReaderFactory::setMaxFramesToRead);
        
        _settings.getAs(SettingNames.MAX_READ_FRAMES, Map.class)
            .ifPresent(values -> AlsaReaderFactory.setMaxFramesToReadFunction(makeWildcardFunction(values, 4096)));
        
        _settings.getInteger(SettingNames.OUTPUT_LENGTH_BYTES)
            .ifPresent(AlsaReaderFactory::setOutputLenB);
        
        _settings.getAs(SettingNames.OUTPUT_LENGTH_BYTES, Map.class)
            .ifPresent(values -> AlsaReaderFactory.setOutputLenBFunction(makeWildcardFunction(values, 2048)));
    }
    
    /**
     * Verify that the config holds a device with an audio format and a named metadata entry.
     */
    @Override
    public boolean verify(StringMimeType config) {                    
        if(config == null || !config.isValid()) {                        
            return false;
        }
        
        // A config the serializer cannot map becomes empty settings, so the device lookup below
        // fails and verify returns false.
        Settings c = _serializer.mapFromString(config).orElse(Settings.EMPTY);
        
        Group device = c.getAs("device", Group.class).orElse(null);
        if(device == null) {
            return false;
        }
        
        AudioFormat audioFormat = device.getElementOfType(AudioFormat.class).orElse(null);
        Metadata metadata = device.getElementOfType(Metadata.class).orElse(null);
        
        if(audioFormat == null || metadata == null) {
            return false;
        }
                
        return metadata.has("name");
    }
    
    
    @Override
    public Processor<Void, Packets> make(StringMimeType config, String...outputQueueFacets) { 
        if(!verify(config)) {
            return Processor.Factory.Option.INVALID.make(config);
        }
        
        // The config is parsed again here; the get calls below cannot fail because verify has
        // already required the device group and its metadata.
        Settings c = _serializer.mapFromString(config).orElse(Settings.EMPTY);
        Group device = c.getAs("device", Group.class).get();
        Metadata metadata = device.getElementOfType(Metadata.class).get();            
        ALSAReaderLink link = null;
                        
        synchronized(GET_MIXER_LOCK) {
            // The name is the card id written by getOptions, so it keys directly into the detected
            // map.
            String mixerName = (String)metadata.get("name");
            ALSACardVO v = getDevices().get(mixerName);
            LOGGER.log(Level.INFO, "Selected Mixer is called {0}", mixerName);
            
            // Index 0 is used when the name is not a detected card or the card lists no capture
            // devices. Otherwise the first capture device's id is used: capture devices with ids 3
            // and 7 give index 3.
            int deviceIndex = 0;
            if(v != null) {
                LOGGER.log(Level.INFO, "Found card: {0}", v.getCard());
                
                if(!v.getCard().getCaptureDevices().isEmpty()) {
                    deviceIndex = v.getCard().getCaptureDevices().get(0).getId();
                    LOGGER.log(Level.INFO, "Capturing with device index: {0}", deviceIndex);
                }                
            }
            
            // A link is still created for an unknown name, so make does not fail on a stale device
            // list.
            link = new ALSAReaderLink(mixerName, deviceIndex);
            _processors.add(link);
        }

        return link;
    }
    

    /**
     * Signal the plugin to redetect the audio devices for capturing; return a new set of options
     * 
     * @return Options String for the ALSACapturePlugin
     */
    @Processor.Factory.Service
    public StringMimeType redetectDevices() {
        try {
            synchronized(DETECTION_LOCK) {
                // Replaces the cache unconditionally, so cards that have vanished drop out and new
                // ones appear; getOptions then builds from the new map.
                _devices = detectAudioDevices();        
            }

            return getOptions().get();
        }
        catch(Exception ex) {
            // Checked failures from detection or the future are rethrown unchecked, since the
            // service method declares none.
            throw new RuntimeException(ex);
        }
    }
    
    
    
    @Processor.Factory.Service
    public void setVolume(@Processor.Factory.Service.Parameter(name = "device") String device, @Processor.Factory.Service.Parameter(name = "volume") int volume) {
        // The script receives the device id and volume as command-line flags.
        new ProcessHelper(getAudioDeviceInfoScript())
            .run(new String[] {"--device", device, "--volume", String.valueOf(volume)});
    }
    
    @Processor.Factory.Service
    public void cleanup() {
        for(ALSAReaderLink reader: _processors) {            
            LOGGER.log(Level.INFO, "Closing out ALSAReaderLink for: {0}", reader.getSourceID());
            // Each stored link is stopped; the list itself is left unchanged.
            reader.onStop();
        }
        
        // Blocks the caller for 1.5 seconds after all links are stopped.
        Time.sleep(Duration.of(1500, ChronoUnit.MILLIS));
    }
    
    
    @Override
    public final List<Element.TYPE> getOutputInterests() {
        return Lists.newArrayList(Element.TYPE.AUDIO_FORMAT);
    }
    
    public Map<String, ALSACardVO> getDevices() {
        synchronized(DETECTION_LOCK) {
            // Detection runs once per cache lifetime; later calls return the same map until
            // redetectDevices replaces it.
            if(_devices == null) {
                _devices = detectAudioDevices();
            }
            
            return _devices;
        }
    }

    /**
     * Build the options listing the available devices.
     */
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... upstreamOutput) {
        // Called only for its side effect of filling the cache before the loop reads the field
        // directly.
        getDevices();
        List<String> uncontrollableDeviceList = getUncontrollableDeviceList();
        
        ElementList deviceList = new ElementList("Devices", ElementList.MODE.SINGLE);        
        for(Map.Entry<String, ALSACardVO> e: _devices.entrySet()) {                
            ALSACardVO card = e.getValue();            
            
            Metadata metadata = new Metadata();

            // The key stored as name is the card id, which make later uses for lookup. The long
            // card name fills the friendlyName, description and vendor fields, and the short name
            // fills version.
            metadata.put("name", e.getKey());
            metadata.put("friendlyName", card.getCard().getLongName());
            metadata.put("description", card.getCard().getLongName());
            metadata.put("vendor", card.getCard().getLongName());

            metadata.put("version", card.getCard().getName());
            // A card counts as controllable only if it has controls and its id is absent from the
            // uncontrollable list.
            metadata.put("isControllable", card.hasControls() && !uncontrollableDeviceList.contains(e.getKey()));
            metadata.put("usbInfo", card.getUSBBusInfo());

            metadata.put("volume", String.valueOf(card.getVolume()));

            ElementList aFmts = new ElementList("AudioFormats", ElementList.MODE.SINGLE);
            // Every card offers the same single format, the reader's fixed audio format.
            aFmts.add(new AudioFormat(AlsaReader.AUDIO_FMT));

            deviceList.add(Group.of(metadata, aFmts));
        }
        
        // The future is already complete, and upstreamOutput is not read.
        return Futures.immediateFuture(_serializer.mapToString(ImmutableMap.of("device", deviceList)).get());
    }
    
    public List<String> getUncontrollableDeviceList() {
        // A configured list replaces the default list entirely rather than adding to it.
        return _settings.getAs(SettingNames.UNCONTROLLABLE_DEVICES, List.class).orElse(SettingDefaults.UNCONTROLLABLE_DEVICES);
    }
        
    /**
     * Nothing to do.
     */
    @Shutdown 
    public final void onShutdown() {
        /* nil */
    }
           
    
        
    // Runs the detection script, filters the cards, and keeps only those with at least one capture
    // device. The linked map preserves detection order, which becomes the order of the option
    // list, and a repeated card id keeps the first card seen.
    private Map<String, ALSACardVO> detectAudioDevices() {
        LinkedHashMap<String, ALSACardVO> devices = Maps.newLinkedHashMap();
        
        ALSADetector alsaDetector = new ALSADetector(getAudioDeviceInfoScript());
        CardFilterer cardFilterer = new CardFilterer();
        
        // Each filter flag is applied only when the setting exists; otherwise the filterer keeps
        // its own defaults.
        _settings.getBoolean(SettingNames.FILTER_MAGEWELL_EMBEDDED)
            .ifPresent(cardFilterer::setFilterMagewellEmbedded);
        
        _settings.getBoolean(SettingNames.FILTER_INTEL_HDA)
            .ifPresent(cardFilterer::setFilterIntelHDA);
        
        _settings.getBoolean(SettingNames.FILTER_USB)
            .ifPresent(cardFilterer::setFilterUSB);
        
        _settings.getAs(SettingNames.USER_FILTERS, List.class)
            .ifPresent(cardFilterer::setUserFilters);
        
        // Logs, for example, "Filtered mixers: [{id, name}, ]", including the trailing separator
        // after the last entry.
        StringBuilder foundMixers = new StringBuilder("Filtered mixers: [");
                                        
        for(ALSACardVO c: cardFilterer.filter(alsaDetector.detect())) {                
            String mixerID = c.getCard().getId();

            if(!c.getCard().getCaptureDevices().isEmpty() && !devices.containsKey(mixerID)) {
                devices.put(mixerID, c);
                foundMixers.append("{").append(mixerID).append(", ").append(c.getCard().getName()).append("}, ");
            }
        }                                        
        foundMixers.append("]");            
        LOGGER.info(foundMixers.toString());
        
        return devices;
    }
    
    private File getAudioDeviceInfoScript() {
        // Resolves to scripts/getAudioDeviceInfo under the directory the plugin was loaded from.
        return new File(getLoadedFromDir().get().getAbsolutePath() + File.separator + "scripts" + File.separator + "getAudioDeviceInfo");
    }
    
    /**
     * Maps a device name to the value of the first wildcard pattern it matches, or to the default value.
     */
    private static Function<String, Integer> makeWildcardFunction(Map<String, Object> values, int defaultValue) {
        // Patterns are tested in the map's iteration order, and the first one that matches wins.
        // Number values are truncated with intValue, and string values are parsed as decimal
        // integers, so a non-numeric string makes parseInt throw when the function is applied. For
        // example, a map with the pattern "hw*" set to the string "512" gives 512 for "hw1" and
        // the default for "usb0".
        return deviceName -> {
            return values.entrySet().stream()
                .filter(entry -> Wildcard.equalsOrMatch(deviceName, entry.getKey()))
                .map(Map.Entry::getValue)
                .map(value -> {
                    if(value instanceof Number) {
                        return ((Number)value).intValue();
                    }
                    else if(value instanceof String) {
                        return Integer.parseInt((String)value);
                    }
                    
                    return null;
                })
                .findFirst()
                .orElse(defaultValue);
        };
    }
}
