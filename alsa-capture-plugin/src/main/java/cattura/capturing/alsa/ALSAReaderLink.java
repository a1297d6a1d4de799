/*
 * Connects a pipeline read processor to a shared ALSA capture reader for one card and device, and
 * turns the reader's audio chunks into packets sent on the dispatcher's "OUTPUT" channel. Setup
 * fetches a reader and runner from the factory by an ALSA device string, registers a listener,
 * starts the runner if nothing else has, and records this link in a static multimap keyed by
 * source ID. Chunks flow from the listener through an AudioLatencyCorrector, whose callback wraps
 * each corrected chunk as a packet. Start, pause and resume use the corrector, so they need setup
 * to have run first. Stop detaches the listener and shuts the runner down only if no other link
 * with the same source ID is left in the map.
 */
package cattura.capturing.alsa;

import cattura.capturing.alsa.factory.AlsaReaderFactory;
import cattura.packet.Packet;
import cattura.packet.Packets;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.data_structures.RefCounted;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.parsing.StringMimeType;
import cattura.utils.time.Clock;
import cattura.utils.time.Time;

import com.obmevan.media.capture.alsa.AlsaReader;
import com.obmevan.media.capture.alsa.AudioLatencyCorrector;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IPacket;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import static com.obmevan.share.processor.Processor.STATE.TYPE.PAUSED;
import static com.obmevan.share.processor.Processor.STATE.TYPE.RUNNING;
import static com.obmevan.share.processor.Processor.STATE.TYPE.STARTING;
import static com.obmevan.share.processor.Processor.STATE.TYPE.STOPPING;
import static com.obmevan.share.processor.Processor.STATE.TYPE.TERMINATED;
import static com.obmevan.share.processor.Processor.STATUS.TYPE.FAILED;
import static com.obmevan.share.processor.Processor.STATUS.TYPE.SUCCEEDED;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * Responsible for hooking to a running instance of ALSA reader given the device ID string.
 * If none is found, one is created and set to run (this is done through {@link AlsaReaderFactory})
 */
public final class ALSAReaderLink implements Processor<Void, Packets> {

    /**
     * Used as the countdown delay in onSetup; once it passes, the setup future is completed even
     * if no chunk has arrived yet.
     */
    private static final Duration SETUP_TIMEOUT = Duration.of(5, ChronoUnit.SECONDS);

    public static final String NAME = ALSAReaderLink.class.getName();

    /**
     * Static and synchronized, so every instance shares it; it tracks which links use each source
     * ID so that the last one to stop shuts down the reader. A HashMultimap holds a given key and
     * link pair at most once.
     */
    private static final Multimap<String, ALSAReaderLink> _processorsMultimap =
            Multimaps.synchronizedMultimap(HashMultimap.create()) ;

    private AlsaReader _reader;
    /**
     * Replaced in onSetup by the runner the factory gives for the device; onStop calls
     * requestShutdown on whatever runner is held here.
     */
    private Runner _runner = Runner.Option;
    private AlsaReader.Listener _alsaListener;
    /**
     * Holds this link's state and status; the state, status, finish timeout, registration and
     * error methods all forward to it.
     */
    private final Processor.Default<Packets, IPacket> _processorDelegate = new Processor.Default<>();

    @Processor.Inject.Logger
    private Logger _logger = Logger.getLogger(NAME);

    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Processor.Inject.ThreadFactory
    private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

    @Processor.Inject.WorkingDirectory
    private File _workingDir;

    @Processor.Inject.Clock
    private Clock.Pausable _clock;

    @Processor.Inject.Dispatcher
    private Dispatcher _dispatcher;

    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;

    @Processor.Inject.ParentProcessors
    private List<Processor> _parents;
    private AudioLatencyCorrector _latencyCorrector;
    private final String _srcID;
    /**
     * A one-element immutable set of the source ID, attached to every packet this link emits.
     */
    private final Set<String> _srcIDs;
    private final int _deviceIndex;

    /**
     * See {@link #ALSAReaderLink(String, int) ALSAReaderLink(srcID, 0)}
     * @param srcID see {@link #ALSAReaderLink(String, int)}
     */
    public ALSAReaderLink(final String srcID) {
        this(srcID, 0);
    }

    /**
     * Constructor
     * @param srcID ALSA card name of the capture device; also used as the source ID of the emitted packets.
     * @param deviceIndex ALSA device index on that card.<br/>
     *
     *                    If the reader does not deliver data within {@link #SETUP_TIMEOUT} after
     *                    {@link #onSetup(Event)}, the link reports itself as ready anyway so that
     *                    the pipeline construction can proceed.
     */
    public ALSAReaderLink(final String srcID, final int deviceIndex) {
        _srcID = srcID;
        _deviceIndex = deviceIndex;
        _srcIDs = ImmutableSet.of(srcID);
    }

    @Override public String getSourceID() {
        return _srcID;
    }

    @Override public String getNodeID() {
        return getPluginID();
    }

    @Override public String getPluginID() {
        return ALSACapturePlugin.NAME;
    }

    @Override public TYPE getType() {
        return TYPE.READ;
    }

    @Override public STATE getState() {
        return _processorDelegate.getState();
    }

    @Override public STATUS getStatus() {
        return _processorDelegate.getStatus();
    }

    @Override public long getFinishTimeout() {
        return _processorDelegate.getFinishTimeout();
    }

    @Override public StringMimeType getOutput(final Element.TYPE type) {
        try {
            // AUDIO_FORMAT yields the reader's fixed audio format as a mime string; any other
            // type, or an exception while building it, falls through to the empty mime type below.
            if (type == Element.TYPE.AUDIO_FORMAT) return new AudioFormat(AlsaReader.AUDIO_FMT).to("");
            else if (type == Element.TYPE.listOf()) {}
        } catch (final Exception e) {}
        return new StringMimeType((StringMimeType) null);
    }

    @Subscribe(event = "setup", type = SettableFuture.class)
    public void onSetup(final Event<SettableFuture> e) {
        // For example srcID "Mic" and deviceIndex 0 give "plughw:CARD=Mic,DEV=0"; both factory
        // calls use this string, so links for the same card and device ask for the same key.
        final String alsaID = "plughw:CARD=" + _srcID + ",DEV=" + _deviceIndex;
        _reader = AlsaReaderFactory.readerForDeviceID(alsaID);
        _reader.addLogger(_logger);
        _runner = AlsaReaderFactory.runnerForDeviceID(alsaID);
        _runner.register(_reader);
        // Built from the reader's output length and format; the callback receives batches of
        // corrected chunks and emits one packet per chunk, stamped with the chunk's elapsed
        // nanoseconds.
        _latencyCorrector = new AudioLatencyCorrector(_reader.outLenB(), -1, _reader.aFmt(),
                chunks -> {
                    for (final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk : chunks) {
                        _logger.log( FINEST, "[{0} Ns/{1} Ns] Transmitting AUDIO_BYTE_ARRAY len:{2}",
                                new Object[]{chunk.elapsedNs, chunk.sysNs, chunk.length});
                        final Packet packet = Packet.of( Packet.Type.AUDIO, chunk, Duration.ofNanos(chunk.elapsedNs), _srcIDs);
                        final RefCounted packets = Packets.of(packet);
                        _dispatcher.send("OUTPUT", packets);
                        // Drops the reference this callback took when wrapping the packet, after
                        // the dispatcher has been handed it.
                        packets.decrement();
                    }
                } );
        // Corrector debug output is switched on only when the logger accepts FINEST.
        _latencyCorrector.setDebug(_logger.isLoggable(FINEST));
        _latencyCorrector.setLogger(_logger);
        _latencyCorrector.setID("Processor::" + alsaID);
        final SettableFuture<Processor> isSetupComplete = e.getBody();
        // While the state is STARTING, the first chunk completes the setup future and is not
        // forwarded, which shows the device is delivering data. Chunks arriving in any state other
        // than RUNNING or PAUSED are dropped.
        _alsaListener = new AlsaReader.Listener() {
            @Override public void onRead(final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk) {
                _logger.log(FINEST, "Link received chunk of {0} B at {1} Ns/{2} Ns",
                        new Object[]{chunk.length, chunk.elapsedNs, chunk.sysNs});
                final Processor.STATE.TYPE stateType = _processorDelegate.getState().getType();
                if (stateType == STARTING) {
                    if (!isSetupComplete.isDone()) {
                        _logger.log(FINER, "isSetupComplete");
                        isSetupComplete.set(ALSAReaderLink.this);
                    }
                    return;
                } else if (stateType != RUNNING && stateType != PAUSED) return;
                // Chunks received while PAUSED still reach the corrector, which onPause has told
                // to pause.
                _latencyCorrector.chunk(chunk.data,  chunk.sysNs);
            }
            @Override public void onError(final int error, final String description) {
                _logger.log(WARNING, "Error [{0}] {1} happened at {2} nanos ({3} sec)",
                        new Object[]{error, description, _clock.getElapsed(NANOSECONDS), _clock.getElapsed(SECONDS)});
            }
        };
        _reader.registerListener(_alsaListener);
        _logger.log(FINER, "_runner.isRunningOrWaiting() {0}", _runner.isRunningOrWaiting());
        // The runner can be shared with other links, so it is started only if none of them has
        // already started it.
        if (!_runner.isRunningOrWaiting()) {
            _logger.log(FINER, "_runner.requestStartup()");
            _runner.requestStartup();
        }
        addToProcessorMultimap();
        _logger.log(FINER, "processorCounter {0}", _processorsMultimap.get(_srcID).size());
        // Must be STARTING for the listener to treat the first chunk as proof that setup is
        // complete.
        _processorDelegate.setState(STARTING);
        // If neither the listener nor anything else has completed the future within five seconds,
        // this completes it anyway; the isDone check keeps an earlier completion from being logged
        // as a failure.
        Time.VO.Timeout.countdown( /*delay_ms:*/(int)SETUP_TIMEOUT.toMillis(), () -> {
            if (isSetupComplete.isDone()) return;
            _logger.log( INFO, "ID ({0}): Could not set up in {1}; starting anyway.",
                    new Object[]{alsaID, SETUP_TIMEOUT});
            isSetupComplete.set(this);
        } );
    }

    @Subscribe(event = "start")
    public void onStart() {
        // Aligns the corrector's timing to the clock's first system timestamp, so packet times
        // count from the session start.
        _latencyCorrector.setSessionStart(_clock.firstTsSystemNs());
        _logger.log(FINER, "Session start time is {0} Ns", _clock.firstTsSystemNs());
        _processorDelegate.setState(RUNNING);
    }

    @Subscribe(event = "pause")
    public void onPause() {
        _latencyCorrector.pause();
        _processorDelegate.setState(PAUSED);
    }

    @Subscribe(event = "resume")
    public void onResume() {
        _latencyCorrector.resume();
        _processorDelegate.setState(RUNNING);
    }

    @Subscribe(event = "stop")
    public void onStop() {
        // The check and the set happen under one lock on the state object, so of repeated or
        // concurrent stop calls, any that find the state already at STOPPING level return before
        // the teardown.
        synchronized (_processorDelegate.getState()) {
            if (_processorDelegate.getState().isAtLevel(STOPPING)) return;
            _processorDelegate.getState().setType(STOPPING);
        }
        // These null checks cover a stop that arrives without setup having run.
        if (_reader != null && _alsaListener != null)
            _reader.unregisterListener(_alsaListener);
        if (_latencyCorrector != null)
            _latencyCorrector.stopTransmissionTimeout();
        if (_clock != null)
            _logger.log( FINER, "ALSAReaderLink {0} was running for {1} us ({2} sec)",
                    new Object[]{_srcID, _clock.getElapsed(NANOSECONDS), _clock.getElapsed(SECONDS)});
        // Shutdown escalates in three steps: request shutdown and wait one second, then stop the
        // reader and wait another second, then close it and wait with no limit.
        if (removeFromProcessorMultimap()) {
            _logger.log(INFO, "Shutting down ALSA reader for {0} because no one else is using it", _srcID);
            _runner.requestShutdown();
            try {
                _runner.join(1000);
                if (_runner.isRunningOrWaiting()) {
                    _logger.log( WARNING, "ALSA reader for {0} failed to stop cleanly, so terminating it",
                        _srcID);
                    _reader.stop();
                    _runner.join(1000);
                    if (_runner.isRunningOrWaiting()) {
                        _logger.log( WARNING, "ALSA reader for {0} failed to close cleanly, so closing it forcefully",
                                _srcID);
                        try {
                            _reader.close();
                        } catch (final IOException ex) {
                            _logger.log(SEVERE, "ALSA reader for {0} failed to close!", _srcID);
                            // On a close failure the state becomes TERMINATED and the status
                            // FAILED, so the final check below leaves them as they are instead of
                            // reporting SUCCEEDED.
                            _processorDelegate.setState(TERMINATED);
                            _processorDelegate.getStatus().update( FAILED, ex);
                        }
                        _runner.join();
                    }
                }
                _logger.log(INFO, "ALSA reader for {0} shut down successfully", _srcID);
            } catch (final InterruptedException ex) {
                // An interrupted wait is only logged; the rest of the teardown still runs and the
                // status is still set to SUCCEEDED below.
                _logger.log(INFO, "Interrupted while joining reader thread {0}", ex.getLocalizedMessage());
            }
        }
        if (_reader != null)
            _reader.removeLogger(_logger);
        // Skipped only when the close failure above has already terminated the link.
        if (!_processorDelegate.getState().isAtLevel(TERMINATED)) {
            _processorDelegate.setStatus(SUCCEEDED);
            _processorDelegate.setState(TERMINATED);
        }
    }

    @Override public void onRegister(final File wd, final Clock sc, final Collection<Processor> parents) {
        _processorDelegate.onRegister(wd, sc, parents);
    }

    @Override public ERROR_ACTION onError(final Throwable error) {
        return _processorDelegate.onError(error);
    }

    /**
     * Adds this link to the shared map under its source ID.
     * @return true if it was not present already
     */
    private boolean addToProcessorMultimap() {
        // Multimap.put returns false when this exact key and link pair is already present.
        return _processorsMultimap.put(_srcID, this);
    }
    /**
     * Removes this link from the shared map.
     * @return true if it was removed and no other link uses the same source ID
     */
    private boolean removeFromProcessorMultimap() {
        // For example, with two links on "Mic", the first to stop removes itself but the key is
        // still present, so this returns false and the reader keeps running; the second removes
        // the last entry and gets true.
        if (!_processorsMultimap.remove(_srcID, this)) return false;
        return !_processorsMultimap.containsKey(_srcID);
    }
}
