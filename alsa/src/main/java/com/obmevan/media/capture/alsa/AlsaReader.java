/*
 * Captures audio from an ALSA PCM device on a runner's cycle thread and hands it to registered
 * listeners. Each onCycle does one blocking readi, copies the frames, stamps them with estimated
 * capture start and end times from System.nanoTime, and pushes them into a FrameBuffer. The
 * buffer's reader feeds an AudioLatencyCorrector, whose callback fans chunks out through
 * dispatchChunks. Recoverable read errors are reported to listeners and replaced by silence of
 * matching length so timing stays continuous, while other errors close the device so a later cycle
 * reopens it. onStart must run before onCycle, since it builds the corrector and dispatcher that
 * openCard and every read use.
 */
package com.obmevan.media.capture.alsa;

import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.concurrent.vos.FrameBuffer;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.data_structures.Tuple;
import cattura.utils.media.MediaData;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.time.Time;

import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public final class AlsaReader extends Runner.Listener.Default implements Closeable {

  /**
   * Default format: 44100 Hz, 16-bit, one channel, signed, little-endian, so each frame is 2
   * bytes.
   */
  public static final AudioFormat AUDIO_FMT
          = new AudioFormat(44100, 16, 1, true, false);
  /**
   * Sentinel the constructor substitutes for any non-positive frame request before it reaches
   * set_hw_params.
   */
  public static final int NUM_FRAMES_TO_READ = -1;
  /**
   * Pause taken by onCycle before each reopen attempt while the device is closed.
   */
  private final Duration _reattemptInterval = Duration.of(2, ChronoUnit.SECONDS);

  private static enum RECOVER_STRATEGY {

    WALL_CLOCK_ELAPSED_TIME, AVAIL_AMT
  };
  private static final Logger LOGGER = Logger.getLogger(AlsaReader.class.getName());
  /**
   * Static, so it serializes open, drain and close across all readers in the process, not just
   * this instance.
   */
  private static final Object START_STOP_LOCK = new Object();
  private final String _cardID;
  private final int _numFramesToRead, _maxFramesToRead, _outLenB;
  private final long _outPeriodNs;
  private final AudioFormat _aFmt;
  /**
   * Negative whenever the device is not open; volatile because onCycle, stop and close may run on
   * different threads.
   */
  private volatile int _pcmHandle;
  /**
   * Set by openCard from the negotiated hardware parameters; _numFramesInALSABuffer also sizes the
   * silence generated after an overrun.
   */
  private int _numFramesInALSABuffer, _readAmtInFrames, _readBufLen;
  private byte[] _readBuf;
  private final AggregateLogger _logger = new AggregateLogger();
  private FrameBuffer<ALSAData> _chunkDispatcher;
  private AudioLatencyCorrector _latencyCorrector;
  /**
   * Copy-on-write, so registering or unregistering from another thread during a dispatch loop
   * cannot throw ConcurrentModificationException; each loop iterates a snapshot.
   */
  private final Set<Listener> _listeners = Sets.newCopyOnWriteArraySet();
  /**
   * System.nanoTime at the end of the previous read (or at open), used to measure the gap before
   * the next chunk's start.
   */
  private volatile long _rHandLastReadNs = 0;
  /**
   * Holds the last recoverable error code until the next pushed chunk, which takes and clears it
   * to set its isRecoveringFromErr flag.
   */
  private final AtomicInteger _lastReadErrCode = new AtomicInteger(0);
  private final int _frameSize;
  private final RECOVER_STRATEGY _recoverStategy = RECOVER_STRATEGY.AVAIL_AMT;

  public AlsaReader(String deviceNameID, int numFramesToRead, int maxFramesToRead,
          int outLenB, AudioFormat aFmt) {
    _cardID = deviceNameID;
    // Example: passing 0 or -5 stores -1.
    _numFramesToRead = numFramesToRead <= 0 ? NUM_FRAMES_TO_READ : numFramesToRead;
    _maxFramesToRead = maxFramesToRead;
    _outLenB = outLenB;
    _aFmt = aFmt;
    _frameSize = MediaData.Utils.Audio.frameSize(_aFmt);
    // Duration of one output chunk; e.g. 2048 bytes at AUDIO_FMT is 1024 frames, about 23.2 ms.
    _outPeriodNs = MediaData.Utils.Audio.bytesToNs(_outLenB, aFmt);
    _logger.setLevel(Level.ALL);
  }

  @Override
  public void onCycle() {
    // After a fatal error or a failed open the handle is negative; each such cycle waits two
    // seconds and tries to reopen, returning early so the next cycle retries if that fails.
    if (_pcmHandle < 0) {
      //Re attempt
      Time.sleep(_reattemptInterval);
      _logger.log(Level.INFO, "Re-attempting to open ALSA device: [{0}].", _cardID);
      if (!openCard()) {
        return;
      }
    }
    // Blocks until frames arrive; returns the frame count or a negative error code.
    final int numFramesRead = AlsaPCMCapture.readi(_pcmHandle, _readBuf, _readAmtInFrames);
    //After return from read, we assume no more ALSA API call to be performed
    //and our wall clock time should be close to when the data was accumulated
    final long rHandSysNs = System.nanoTime();
    if (numFramesRead < 0) {
      final String errMsg = AlsaPCMCapture.strerror(numFramesRead);
      //-EPIPE (overrun), -EINTR and -ESTRPIPE (suspended) are recoverable
      final boolean isEPipe = numFramesRead == AlsaPCMCapture.EPIPE;
      if (isEPipe || numFramesRead == AlsaPCMCapture.EINTR
              || numFramesRead == AlsaPCMCapture.ESTRPIPE) {
        // Recovers the stream and returns how many frames were available, or a negative code if
        // recovery failed.
        int availInFrames = AlsaPCMCapture.recover_avail(_pcmHandle, numFramesRead, 0);
        //When recovering from EPIPE, the following reports that no input has been
        //lost when it actually has hence we are overriding the report amount of
        //lost bytes
        if (isEPipe) {
          // Example with a 4096-frame buffer: a report of 0 or less becomes 4096 lost frames, 1000
          // becomes 5096, and 4096 or more is kept as is.
          if (availInFrames <= 0)
            availInFrames = _numFramesInALSABuffer;
          else if (availInFrames < _numFramesInALSABuffer)//meaning we are not overwriting old data but appending to it
            availInFrames += _numFramesInALSABuffer;
        }
        // Marks the next pushed chunk as following an error.
        _lastReadErrCode.set(numFramesRead);
        for (final Listener listener : _listeners) {
          listener.onError(numFramesRead, errMsg);
        }
        _logger.log(Level.WARNING, "ALSA reader recovered from error: [{0}] {1} and lost amount of data: {2} [Frame]", new Object[]{numFramesRead, errMsg, availInFrames});
        //Generate empty data so that we keep the correct timing.
        //A failed recovery gives an error code, not an amount of lost frames
        if (_recoverStategy == RECOVER_STRATEGY.AVAIL_AMT && availInFrames >= 0) {
          // Silence is sized in bytes; e.g. 5096 lost frames at 2 bytes per frame gives 10192 zero
          // bytes, about 115.6 ms at 44100 Hz.
          final int amtToFabB = availInFrames * _frameSize;
          final byte[] silentData = new byte[amtToFabB];
          final long timeReadNs = MediaData.Utils.Audio.bytesToNs(amtToFabB, _aFmt);
          // The fabricated span is placed to end at this read's timestamp, as if it had just been
          // captured.
          final long lHandedSysNs = rHandSysNs - timeReadNs;
          final long elapsedSincePrevNs = lHandedSysNs - _rHandLastReadNs;
          _rHandLastReadNs = rHandSysNs;
          final ALSAData data = new ALSAData(silentData, amtToFabB, elapsedSincePrevNs,
                  lHandedSysNs, rHandSysNs, timeReadNs,
                  _lastReadErrCode.getAndSet(0) < 0);
          _logger.log(Level.INFO, "Avail frames {0}; ALSA reader is generating {1} [B] of silent data to make up for lost data", new Object[]{availInFrames, amtToFabB});
          // The push is not awaited; the empty callback ignores completion, and the silence
          // reaches the corrector in order with real data.
          _chunkDispatcher.push(data, (completed) -> {
                                });
        }
      } else {
        //Not recoverable (e.g. the device is gone): close it, so that the next cycle re-opens it
        synchronized (START_STOP_LOCK) {
          AlsaPCMCapture.close(_pcmHandle);
          _pcmHandle = -1;
        }
      }
      // Logged for both recoverable and fatal errors, after any recovery or close.
      _logger.log(Level.WARNING, "Error reading from PCM device ''{0}'': [{1}] {2}",
              new Object[]{_cardID, numFramesRead, errMsg});
    } else {
      // Converts frames to bytes; with AUDIO_FMT, 1024 frames are 2048 bytes.
      final int amtReadB = MediaData.Utils.Audio.numbB(numFramesRead, _aFmt);
      //We must deep copy buffer so that it isn't overwritten while still in use downstream
      final byte[] copy = PrimitiveUtils.deepCopyAmt(_readBuf, amtReadB);
      final long timeReadNs = MediaData.Utils.Audio.bytesToNs(amtReadB, _aFmt);
      // Estimated capture time of the first frame: the read's end minus the audio's duration; e.g.
      // 2048 bytes ending at T gives T minus about 23.2 ms.
      final long lHandSysNs = rHandSysNs - timeReadNs;
      // Near zero when reads are back to back; larger values show a gap in capture since the
      // previous read.
      final long elapsedSincePrevNs = lHandSysNs - _rHandLastReadNs;
      _rHandLastReadNs = rHandSysNs;
      final ALSAData data = new ALSAData(copy, amtReadB, elapsedSincePrevNs,
              lHandSysNs, rHandSysNs, timeReadNs, _lastReadErrCode.getAndSet(0) < 0);
      _chunkDispatcher.push(data, (completed) -> {
                            });
    }
  }

  @Override
  public void onStart() {
    // Built before openCard, which calls setSessionStart on it; it is configured with _outLenB,
    // and its callback delivers its output to listeners via dispatchChunks.
    _latencyCorrector = new AudioLatencyCorrector(_outLenB, -1L, _aFmt, chunks -> {
      dispatchChunks(chunks);
    });
    _latencyCorrector.setID(_cardID);
    // Decouples the capture thread from processing: reads are queued and consumed by the buffer's
    // reader, which feeds the corrector each chunk with its start time.
    _chunkDispatcher = new FrameBuffer<>(100, 100L, new FrameBuffer.Listener.Mixin<ALSAData>() {

      @Override
      public void onRead(ALSAData data, Consumer callback) {
        _logger.log(Level.FINEST, "Read {0} B of data from ''{1}'' at {2}",
                new Object[]{data.len, _cardID, data.lHandSysNs});
        _latencyCorrector.chunk(data.data, data.len, data.lHandSysNs);
      }
    });
    _chunkDispatcher.logReadTimeouts(false);
    _chunkDispatcher.flushBufferOnShutdown(true);
    // A failed open is not fatal: onCycle keeps retrying while the handle stays negative.
    openCard();
  }

  @Override
  public void onShutdown() {
    try {
      // Drains before closing; an IOException from close is rethrown unchecked.
      this.stop();
      this.close();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void close() throws IOException {
    // Cheap unlocked check; the handle is re-read under the lock because onCycle may close it
    // concurrently after a fatal error.
    if (_pcmHandle < 0) {
      return;
    }
    _latencyCorrector.stopTransmissionTimeout();
    _logger.log(Level.INFO, "Closing down ALSA reader for [{0}]", _cardID);
    synchronized (START_STOP_LOCK) {
      final int pcmHandle = _pcmHandle;
      if (pcmHandle < 0) {
        _logger.log(Level.INFO, "ALSA reader for [{0}] is already closed.", _cardID);
        return;
      }
      final int result = AlsaPCMCapture.close(pcmHandle);
      if (result < 0) {
        // On failure the handle is kept and the dispatcher is not shut down.
        throw new IOException("Failed to close PCM device '" + _cardID + "': [" + result + "] " + AlsaPCMCapture.strerror(result));
      }
      _pcmHandle = -1;
    }
    _logger.log(Level.INFO, "ALSA reader for [{0}] closed successfully.", _cardID);
    _chunkDispatcher.shutdown();
  }

  public void stop() {
    if (_pcmHandle < 0) {
      return;
    }
    _logger.log(Level.INFO, "Stopping ALSA reader for [{0}]", _cardID);
    synchronized (START_STOP_LOCK) {
      // A drain failure is logged rather than thrown, leaving the device open for close.
      final int result = AlsaPCMCapture.drain(_pcmHandle);
      if (result < 0) {
        _logger.log(Level.WARNING, "Failed to drain PCM device ''{0}'': [{1}] {2}",
                new Object[]{_cardID, result, AlsaPCMCapture.strerror(result)});
        return;
      }
    }
    _logger.log(Level.INFO, "ALSA reader for [{0}] was stopped successfully.", _cardID);
  }

  public void registerListener(AlsaReader.Listener l) {
    _listeners.add(l);
  }

  public void unregisterListener(AlsaReader.Listener l) {
    _listeners.remove(l);
  }

  public void addLogger(Logger l) {
    _logger.addLogger(l);
  }

  public void removeLogger(Logger l) {
    _logger.removeLogger(l);
  }

  public int numFramesToRead() {
    return _numFramesToRead;
  }

  public int outLenB() {
    return _outLenB;
  }

  public long outTimeNs() {
    return _outPeriodNs;
  }

  public AudioFormat aFmt() {
    return _aFmt;
  }

  private boolean openCard() {
    _rHandLastReadNs = System.nanoTime();
    // The reopen time becomes the session start and the reference for the first chunk's elapsed
    // gap.
    _latencyCorrector.setSessionStart(_rHandLastReadNs);
    synchronized (START_STOP_LOCK) {
      _pcmHandle = AlsaPCMCapture.open(_cardID, AlsaPCMCapture.PCM_STREAM_CAPTURE, 0);
      if (_pcmHandle < 0) {
        _logger.log(Level.INFO, "Could not open PCM device ''{0}'': [{1}] {2}",
                new Object[]{_cardID, _pcmHandle, AlsaPCMCapture.strerror(_pcmHandle)});
        return false;
      }
      // Returns the period size and the buffer size in frames, as negotiated with the device.
      final Tuple.TwoTuple<Integer, Integer> paramTuple = AlsaPCMCapture.set_hw_params(_pcmHandle, _numFramesToRead, _maxFramesToRead, _aFmt, _logger);
      final int numFramesInPeriod = paramTuple.first();
      _numFramesInALSABuffer = paramTuple.second();
      if (numFramesInPeriod >= _numFramesInALSABuffer) {
        LOGGER.log(Level.SEVERE, "The period size ({0} [Frame]) should never be >= the the buffer size ({1} [Frame]). This will cause problems...",
                new Object[]{numFramesInPeriod, _numFramesInALSABuffer});
      }
      // Reads everything but one period: buffer 4096 and period 1024 give 3072 before rounding to
      // the period; max then raises any result below one period to one period, as when the period
      // is not smaller than the buffer.
      int amtToReadFrames = _numFramesInALSABuffer - numFramesInPeriod;
      amtToReadFrames = MediaData.Utils.Audio.roundTo(amtToReadFrames, numFramesInPeriod);
      amtToReadFrames = Math.max(numFramesInPeriod, amtToReadFrames);
      //try to read all of the available content. Read can return with smaller values than numFramesInPeriod
      _readAmtInFrames = amtToReadFrames;
      _readBufLen = _readAmtInFrames * _frameSize;
      // Reused by every read; onCycle copies out of it before pushing.
      _readBuf = new byte[_readBufLen];
      // Prepares the stream for capture before the first readi.
      AlsaPCMCapture.prepare(_pcmHandle);
    }
    // Started on each successful open, including reopens after errors.
    _chunkDispatcher.startup("ALSA chunk dispatcher");
    return true;
  }

  private void dispatchChunks(List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> chunks) {
    for (final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk : chunks) {
      for (final Listener listener : _listeners) {
        if (listener == null) {
          continue;
        }
        // Each listener gets its own chunk object built from the same fields; null entries are
        // skipped.
        listener.onRead(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(
                chunk.data,
                chunk.length, chunk.elapsedNs, chunk.sysNs, chunk.fmt));
      }
    }
  }

  /**
   * Raw read plus timing handed from onCycle to the dispatcher: lHandSysNs and rHandSysNs bracket
   * the audio's estimated capture span, amtReadNs is its duration, and len counts the valid bytes
   * in data.
   */
  static final class ALSAData {

    public final byte[] data;
    public final long timeSinceLastReadNs;
    public final boolean isRecoveringFromErr;
    public final int len;
    public final long amtReadNs, lHandSysNs, rHandSysNs;

    ALSAData(byte[] data, int len, long timeSinceLastReadNs,
            long lHandedSysNs, long rHandedSysNs, long timeReadNs, boolean isRecoveringFromErr) {
      this.data = data;
      this.len = len;
      this.timeSinceLastReadNs = timeSinceLastReadNs;
      this.lHandSysNs = lHandedSysNs;
      this.rHandSysNs = rHandedSysNs;
      this.amtReadNs = timeReadNs;
      this.isRecoveringFromErr = isRecoveringFromErr;
    }
  }

  /**
   * onError is called from onCycle after each recoverable read error, before any silence is
   * pushed; onRead receives every chunk the latency corrector emits.
   */
  public static interface Listener {

    public void onRead(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk);

    public void onError(int error, String errorMsg);
  }
}
