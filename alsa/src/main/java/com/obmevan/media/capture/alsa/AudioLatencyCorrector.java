package com.obmevan.media.capture.alsa;

import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.media.MediaData;
import cattura.utils.media.PrimitiveStruct;
import cattura.utils.time.FPS;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Re-chunks timestamped audio data into period-sized chunks, correcting for latency between chunks.
 *
 * <h3>Important Definitions</h3>
 * <ul>
 * <li>l-handed: The start time of a section of audio data.
 * <li>r-handed: The end time of a section of audio data.
 * <li>Period size: The output buffer's size, and therefore the size of each chunk passed to the callback.
 * <li>Frame size: The frame size of the audio format. Copied overlaps are rounded to whole frames.
 * <li>Chunk size: The amount of bytes supplied in the call to {@linkplain #chunk(byte[], int, long)
 *              this method}.
 * </ul>
 *
 * <h3>Chunking Audio Data</h3>
 * A chunk that starts after the end of the previous output is preceded by generated silence.
 * A chunk that starts before the end of the previous output has only its overlapping part copied.
 * Chunks within a pause period are dropped; chunks overlapping a pause period's start or end have
 * only the part outside the pause copied.
 */
public final class AudioLatencyCorrector
{
    public static final Logger LOGGER = Logger.getLogger(AudioLatencyCorrector.class.getName());
    /**
     * Lower bound for any enabled transmission timeout.
     */
    public static final long MIN_TRANSMISSION_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);     // 1000 ms.
    
    private Logger _logger = LOGGER;   

    private final AudioFormat _fmt;
    private final PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr _outBuff;

    private final int _periodB;                       // output chunk size.
    private final long _periodNs;
    private final int _frameSizeB;                    // audio format frame size.
    /**
     * About 22.7 µs for a 2-byte frame at 44.1 kHz.
     */
    private final long _frameSizeNs;
    
    // chunks starting within this of the previous end are treated as contiguous.
    private final long _maxLatencyToleranceNs;
    
    // state variable:
    private volatile long _sessionStartNs;    // System.nanoTime() of the session start.
    /**
     * Advanced by one period for every emitted chunk, so it is the start time of the data now in
     * _outBuff.
     */
    private volatile long _prevChunkLHandedSysNs;               // == _sessionStartNs at session start
    /**
     * Sum of finished pause durations. It is added to the r-handed end so data after a pause lines
     * up without silence.
     */
    private volatile long _pauseDur = 0;

    /**
     * Set by pause(). It stays set after resume() until a chunk reaches past its end.
     */
    private final AtomicReference<FPS.TimePeriod> _currPausePeriod = new AtomicReference<>();   // steady state: null

    private final long _transmissionTimeoutMs;   // -1 means no check (infinity)
    private Timer _transmissionTimeoutTimer;

    
    
    /**
     * Calls from the caller and from the timer thread both queue here. Whoever wins _isProcessing
     * drains the queue, so placement runs one chunk at a time.
     */
    private final ConcurrentLinkedQueue<ChunkVO> _dataQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean _isProcessing = new AtomicBoolean(false);       // true means a chunk is being processed (written).
    
    private boolean _isDebug = false;

    private final Consumer<List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>> _callback;
    private volatile String _id = null;
       
    /**
     * Creates a corrector that passes period-sized chunks to the callback.
     * 
     * @param $periodB size of each output chunk in bytes.
     * @param $transmissionTimeoutMs Writes silence after this time in milliseconds without data (at least {@link #MIN_TRANSMISSION_TIMEOUT_MS}); -1 disables this.
     * @param $fmt audio data format of writer and reader.
     * @param $callback receives the period-sized chunks.
     */
    public AudioLatencyCorrector(int $periodB, long $transmissionTimeoutMs, AudioFormat $fmt, Consumer<List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>> $callback) {
        _periodB = $periodB;
        _periodNs = MediaData.Utils.Audio.bytesToNs($periodB, $fmt);

        // Only exactly -1 disables the timeout. Every other value, including 0 and other
        // negatives, is raised to at least 1000 ms.
        _transmissionTimeoutMs = ($transmissionTimeoutMs == -1) ? 
                    -1 :                                                    // no transmission timeout.
                    Math.max(MIN_TRANSMISSION_TIMEOUT_MS, $transmissionTimeoutMs);     

        _fmt = $fmt;
        _callback = $callback;
        // Holds up to one period. put returns the periods it completed.
        _outBuff = new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr($periodB);
          
        _frameSizeB = MediaData.Utils.Audio.frameSize($fmt);
        _frameSizeNs = MediaData.Utils.Audio.bytesToNs(_frameSizeB, $fmt);

        // One second. A chunk up to 1 s early or late is snapped to the previous end, so timing
        // jitter neither inserts silence nor trims data.
        _maxLatencyToleranceNs = TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS);
        
        if(_isDebug) {
            _logger.log(Level.INFO, "Period:: {0} [B], {1} [Ns], Frame size:: {2} [B], {3} [Ns]", 
                    new Object[]{_periodB, _periodNs, _frameSizeB, _frameSizeNs});
        }
    
    }
    
    /**
     * Queues silence up to now.
     */
    public void generateSilenceUntilNow() {
        generateSilenceUntil(System.nanoTime());
    }
    
    /**
     * Queues silence from the end of the previous chunk up to the given time.
     * 
     * @param $sysNs {@link System#nanoTime() system time}; if not after the previous chunk, nothing is generated.
     */
    public void generateSilenceUntil(long $sysNs) {
        // Silence request: null data with length -1. Only sysNs is used.
        PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(null, -1, -1, $sysNs, _fmt);
        addAndProcess(new ChunkVO(chunk, true));
    }      
  
    /**
     * 
     * @param $chunk audio data, using its system time as the l-handed bound.
     */
    public void chunk(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $chunk) {
        chunk($chunk, $chunk.sysNs);
    }

    public void chunk(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $chunk, long $lHandSysNs) {
        chunk($chunk.data, $chunk.length, $lHandSysNs);
    }
    
    public void chunk(byte[] $data, long $lHandSysNs) {
        int len = PrimitiveUtils.safeLen($data);
        chunk($data, len, $lHandSysNs);
    }
    
    /**
     * 
     * @param $data audio data; ignored if null.
     * @param $len amount of bytes of $data to use.
     * @param $lHandSysNs left-handed {@link System#nanoTime() system time} bound of the captured data being written.
     */
    public void chunk(byte[] $data, int $len, long $lHandSysNs) {
        // -1 fills the elapsed slot. Only data, length and sysNs are read when placing the chunk.
        PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata($data, $len, -1, $lHandSysNs, _fmt);
        addAndProcess(new ChunkVO(chunk, false));
    }
    
    /**
     * Starts a new session now.
     * 
     * @see #setSessionStart(long) 
     */
    public void markSessionStart() {
        setSessionStart(System.nanoTime());
    }
    
    /**
     * Resets the session state and restarts the transmission timeout.
     * 
     * @param $sessionStartNs {@link System#nanoTime() system time} of the session start.
     */
    public void setSessionStart(long $sessionStartNs) {
        // Partly buffered output is discarded. Queued chunks stay; reset() clears them.
        _sessionStartNs = $sessionStartNs;
        _prevChunkLHandedSysNs = $sessionStartNs;
        
        _pauseDur = 0;
        _currPausePeriod.set(null);
        
        _outBuff.reset();
        
        // restart timeout check.
        restartTransmissionTimeout();
        
    }
    
    public void setDebug(boolean $isDebug) {
        _isDebug = $isDebug;
    }
    
    public void setLogger(Logger $logger) {
        _logger = $logger;
    }
    
    public void setID(String $id) {
        _id = $id;
    }
    
    public int periodB() {
        return _periodB;
    }
    
    public long periodNs() {
        return _periodNs;
    }
    
    public int frameSizeB() {
        return _frameSizeB;
    }
    
    public long frameSizeNs() {
        return _frameSizeNs;
    } 
    
    public long sessionStart() {
        return _sessionStartNs;
    }
    
    /**
     * True until the first period is emitted or data is buffered. doChunking skips tolerance
     * snapping then, so the first chunk keeps its real offset from the session start.
     */
    public boolean isAtSessionStart() {
        return (_prevChunkLHandedSysNs == _sessionStartNs) &&
                    (!_outBuff.outHasData());
    }
    
    public boolean isAfterSession(long $sysNs) {
        return ($sysNs > _sessionStartNs);
    }
    
    public boolean isAfterPrevChunk(long $sysNs) {
        return ($sysNs > prevChunkRHandedSysNs());
    }
    
    /**
     * Determines the difference in time between now and the {@link #sessionStart() session start}.
     * 
     * @return 
     */
    public long elapsedSinceSessionStartFromNowNs() {
        return elapsedSinceSessionStartNs(System.nanoTime());
    }
    
    public long elapsedSinceSessionStartNs(long $sysNs) {
        return $sysNs - sessionStart();
    }
    
    /**
     * 
     * @return 
     * @see #elapsedSincePrevChunkNs(long) 
     */
    public long elapsedSincePrevChunkFromNowNs() {
        return elapsedSincePrevChunkNs(System.nanoTime());
    }
    
    /**
     * Negative when the given time is before the {@link #prevChunkRHandedSysNs() r-handed end of the previous chunk}.
     * 
     * @param $sysNs
     * @return 
     */
    public long elapsedSincePrevChunkNs(long $sysNs) {
        return $sysNs - prevChunkRHandedSysNs();
    }
    
    public boolean isPaused() {
        FPS.TimePeriod pausePeriod = _currPausePeriod.get();
        if(pausePeriod == null) {       // no pause period.
            return false;
        }

        return !pausePeriod.hasEnded();
    }

    /**
     * The system time of the end of the data output so far, including buffered data and paused durations.
     * 
     * @return 
     */
    public long prevChunkRHandedSysNs() {
        // Buffered fraction of a period in ns. For example, a half-full 23.2 ms period adds about
        // 11.6 ms.
        int filledNs = (int)(_outBuff.filledRatio() * _periodNs);
        
        return _prevChunkLHandedSysNs + _pauseDur + filledNs;
    }
    
    
    /**
     * If already paused, silently ignore. If the current pause period has ended, it is reopened.
     * 
     * @see #resume() 
     */
    public void pause() {
        long nowNs = System.nanoTime();
        if(_isDebug){
            _logger.log(Level.INFO, "ID ({0}): Pausing at {1} [ns]", new Object[]{_id, nowNs});
        }
        // Installs a new pause only if none is set. An ended pause no chunk has yet crossed is
        // reopened by clearing its end, and it keeps its original start.
        if(!_currPausePeriod.compareAndSet(null, new FPS.TimePeriod(nowNs))) {
            FPS.TimePeriod pausePeriod = _currPausePeriod.get();
            if(pausePeriod.hasEnded()) {
                pausePeriod.forceSetEnd(-1);
            }
        }
    }

    /**
     * If already resumed, silently ignore.
     * 
     * @see #pause() 
     */
    public void resume() {
        long nowNs = System.nanoTime();
        if(_isDebug){
            _logger.log(Level.INFO, "ID ({0}): Resuming at {1} [ns]", new Object[]{_id, nowNs});
        }
        
        FPS.TimePeriod pausePeriod = _currPausePeriod.get();
        if(pausePeriod == null) {
            return;
        }
        
        // Only the end is set. doChunking clears the pause and adds its duration once a chunk
        // reaches past that end.
        if(pausePeriod.hasEnded()) {
            return;
        }
        else {
            pausePeriod.setEnd(nowNs);
        }
    }
    
    /**
     * Discards queued chunks and buffered data and starts a new session now.
     */
    public void reset() {
        // Cleared before the new session so stale chunks are not placed against the new start
        // time.
        _dataQueue.clear();
        markSessionStart();
    }
    
    /**
     * Stops the transmission timeout timer, if running.
     * 
     * The timer is restarted on each {@linkplain #setSessionStart(long) session start} if a transmission timeout is used.
     */
    public void stopTransmissionTimeout() {
        if(_transmissionTimeoutTimer == null) {
            return;
        }
        
        _transmissionTimeoutTimer.cancel();
        _transmissionTimeoutTimer = null;
    }
    
    
    // Private instance methods:    
    /**
     * Generates silence from the end of the previous chunk up to the given time.
     * 
     * @param $sysNs system time up to which silence is generated
     * @param $checkIsAfterPrevChunk if true and the time is not {@link #isAfterPrevChunk(long) after the previous chunk}, do nothing.
     */
    private void generateSilenceUntil(long $sysNs, boolean $checkIsAfterPrevChunk) {
        long elapsedSincePrevChunkNs = elapsedSincePrevChunkNs($sysNs);
        generateSilenceElapsed(elapsedSincePrevChunkNs, $checkIsAfterPrevChunk);
    }      
    
    /**
     * Generates silence for the given duration, rounded to whole frames (may fill a partial period).
     * 
     * @param $lHandedElapsedNs the amount of time since the {@link #elapsedSincePrevChunkNs(long) previous chunk}.
     * @param $checkIsAfterPrevChunk if true and the duration is not positive, does nothing.
     */
    private void generateSilenceElapsed(long $lHandedElapsedNs, boolean $checkIsAfterPrevChunk) {        
        if($checkIsAfterPrevChunk && 
                   ($lHandedElapsedNs <= 0)) {
            return;
        }  

        // For example, a 34.8 ms gap with a 23.2 ms period is 1.5 periods, about 3072 B in whole
        // 2-byte frames.
        double fabPeriodRatio = ((double)$lHandedElapsedNs)/_periodNs;     // The amount of periods of silence to fabricate.
        int amtToFabB = MediaData.Utils.Audio.fracOfPeriodRoundFrameB(_periodB, _frameSizeB, fabPeriodRatio);

        _logger.log(Level.INFO, "ID ({0}: Fabricated {1} silent periods (period size: {2} [B]) which is {3} [B].", new Object[]{_id, fabPeriodRatio, _periodB, amtToFabB});
        
        byte[] silence = new byte[amtToFabB];
        // Completed periods are emitted at once, which advances the previous-chunk start.
        List<byte[]> chunks = _outBuff.put(silence, amtToFabB, true);
        
        toChunks(chunks);
    }   
       
    /**
     * Places a chunk relative to the previous output and any pause period.
     * 
     * @param $data audio data; ignored if null.
     * @param $lHandSysNs 
     */
    private void doChunking(byte[] $data, int $len, long $lHandSysNs) {
        if($data == null) {
            return;
        }

        long lenNs =  MediaData.Utils.Audio.bytesToNs($len, _fmt);
        // For example, a 23.2 ms chunk starting 30 ms before the previous end gives -30 ms and
        // -6.8 ms.
        long 
            currStartMinusPrevEndNs = elapsedSincePrevChunkNs($lHandSysNs), 
            currEndMinusPrevEndNs = currStartMinusPrevEndNs + lenNs;
        
        // chunk from the past
        if(currEndMinusPrevEndNs <= 0){
            if(_isDebug) {
                _logger.log(Level.INFO, "ID ({0}): Chunk is from the past b/c difference of end of chunk <= 0: {1} [sec].",
                        new Object[]{_id, currEndMinusPrevEndNs * 1E-9});
            }
            return;
        }

        FPS.TimePeriod pausePeriod = _currPausePeriod.get();
        if(pausePeriod != null) {
            boolean isPaused = !pausePeriod.hasEnded();
            long 
                lHandDiffNs = pausePeriod.startWallNs - $lHandSysNs;
            boolean
                isGTPauseStart = (lHandDiffNs <= 0);

            // Chunk is within a pause period l-hand.
            if(isPaused) {
                // Still paused and starting at or after the pause start, so nothing is emitted.
                if(isGTPauseStart) {
                    if(_isDebug) {
                        logChunkPausePeriodOverlap("Chunk (start:{0} [sec], end:{1} [sec]) is within pause period because still paused (start: {2} [sec], end: {3} [sec]).", 
                                $lHandSysNs, 
                                lenNs, 
                                pausePeriod.startWallNs, 
                                System.nanoTime());

                    }
                }
                // chunk overlaps the l-hand start of pause period.
                else {
                    if(_isDebug) {
                        logChunkPausePeriodOverlap("Chunk (start:{0} [sec], end:{1} [sec]) overlaps L-hand of pause period (start: {2} [sec], end: {3} [sec]).", 
                                $lHandSysNs, 
                                lenNs, 
                                pausePeriod.startWallNs, 
                                System.nanoTime());
                    }
                    copyFrom($data, $len, lenNs, lHandDiffNs, true);
                }
            }
            // chunk may be within or overlaps r-hand end of pause period.
            else {
                long pauseEndNs = pausePeriod.getEndWallNs();
                long 
                    rHandDiffNs = ($lHandSysNs + lenNs) - pauseEndNs;  // chunk end minus pause end.
                boolean
                    isLTPauseEnd = (rHandDiffNs <= 0);
                if(isGTPauseStart && isLTPauseEnd) {        // chunk is within pause period, so omit it.
                    if(_isDebug) {
                        logChunkPausePeriodOverlap("Chunk (start:{0} [sec], end:{1} [sec]) is within pause period (start: {2} [sec], end: {3} [sec]).", 
                                $lHandSysNs, 
                                lenNs, 
                                pausePeriod.startWallNs, 
                                pauseEndNs);
                    }
                }
                // Chunk is overlapping the pause end (and possibly the pause start).
                else if(!isLTPauseEnd) {
                    if(_isDebug) {
                        logChunkPausePeriodOverlap("Chunk (start:{0} [sec], end:{1} [sec]) overlaps R-hand of pause period (start: {2} [sec], end: {3} [sec]).", 
                                $lHandSysNs, 
                                lenNs, 
                                pausePeriod.startWallNs, 
                                pauseEndNs);
                    }
                    // Copies the tail first. Only then is the pause cleared and its duration added
                    // to _pauseDur, so later ends skip the paused span.
                    copyFrom($data, $len, lenNs, rHandDiffNs, false);
                    
                    _currPausePeriod.set(null);     // changes state from pause period to resume
                    _pauseDur += pausePeriod.durationOrElapsedToNowNs();
                }
                // chunk overlaps only the l-hand start of pause period.
                else {
                    // An ended pause the chunk does not reach past: only the part before the pause
                    // start is kept.
                    copyFrom($data, $len, lenNs, lHandDiffNs, true);
                }
            }

            // While a pause period is set, no silence is inserted for gaps.
            return;     // chunk handled with respect to the pause period.
        }
        
        // No pause period: chunk is in sync, before or after the previous chunk end.
        if(_isDebug){
            _logger.log(Level.INFO, "ID ({0}): Current start - prev end: {1} [sec].", new Object[]{_id, currStartMinusPrevEndNs * 1e-9});
        }

        // For example, a chunk starting 5 ms after the previous end is appended directly, with no
        // silence.
        if(!isAtSessionStart() && 
           (Math.abs(currStartMinusPrevEndNs) <= _maxLatencyToleranceNs)) {        // within tolerance, so treat as contiguous.
            currStartMinusPrevEndNs = 0;
            currEndMinusPrevEndNs = lenNs;
        }
          
        if(currStartMinusPrevEndNs < 0) {
            if(_isDebug) {
                _logger.log(Level.INFO, "ID ({0}): Chunk (at l-handed sys:{1} [sec], elapsed since session: {2} [sec], elapsed since prev:{3} [sec], dur:{4} [sec]) is before prev chunk (r-handed sys:{5} [sec]), so copying overlap of {6} [sec].", 
                        new Object[]{_id, $lHandSysNs * 1e-9, 
                                             elapsedSinceSessionStartNs($lHandSysNs) * 1e-9, 
                                             currStartMinusPrevEndNs * 1e-9, 
                                             lenNs * 1e-9,
                                             prevChunkRHandedSysNs() * 1e-9, 
                                             currEndMinusPrevEndNs * 1e-9});
            }

            // Only the part after the previous end is copied, from the right end. In the example
            // above, that is the last 6.8 ms.
            copyFrom($data, $len, lenNs, currEndMinusPrevEndNs, false);
        }
        else {      // include case when chunk start and prev chunk end are same for completeness in chunking.
            if(currStartMinusPrevEndNs > 0) {
                if(_isDebug){
                    _logger.log(Level.INFO, "ID ({0}): Chunk (at l-handed sys:{1} [sec], elapsed since session:{2} [sec], elapsed since prev:{3} [sec], dur:{4} [sec]) is after prev chunk end (r-handed sys:{5} [sec]), so generating silence ({3} [sec]) to fill .", 
                        new Object[]{_id, $lHandSysNs * 1e-9, 
                                             elapsedSinceSessionStartNs($lHandSysNs) * 1e-9, 
                                             currStartMinusPrevEndNs * 1e-9, 
                                             lenNs * 1e-9,
                                             prevChunkRHandedSysNs() * 1e-9});

                }
                // fill the gap between the prev chunk end and this chunk's start.
                generateSilenceUntil($lHandSysNs, true);
            }   

            // The whole chunk is appended after any silence.
            List<byte[]> chunks = _outBuff.put($data, $len);
            toChunks(chunks);
        }          
    }    
    
    /**
     * Queues a chunk and, unless another thread is already processing, processes queued chunks in sequence.
     * 
     * @param $chunk 
     */
    private void addAndProcess(ChunkVO $chunk) {
        // Queued before the check, so a chunk arriving during another thread's processing is
        // drained by that thread. Callbacks run on whichever thread drains.
        _dataQueue.add($chunk);
        
        if(!_isProcessing.compareAndSet(false, true)){   // a chunk is being processed so wait.
            return;
        }

        while(!_dataQueue.isEmpty()) {
            ChunkVO chunkVO = _dataQueue.poll();
            if(chunkVO == null) {
                break;
            }

            if(chunkVO.isSilence) {
                generateSilenceUntil(chunkVO.chunk.sysNs, true);
            }
            else {
                doChunking(chunkVO.chunk.data, chunkVO.chunk.length, chunkVO.chunk.sysNs);
            }
        }
        _isProcessing.set(false);
    }
    
    
    /**
     * Copies a section from one end of a chunk, rounded to whole frames, into the output buffer.
     * 
     * @param $data
     * @param $len
     * @param $lenNs the total duration of the chunk
     * @param $cpyAmtNs how much of the chunk to copy; nothing is copied if not positive
     * @param $isFromLeft if true, copy from the left end of the chunk, otherwise from the right end of the chunk
     */
    private void copyFrom(byte[] $data, int $len, long $lenNs, long $cpyAmtNs, boolean $isFromLeft) {
        if($cpyAmtNs <= 0){
            return;
        }

        // Capped at 1, so at most the whole chunk is copied.
        double copyRatio = ((double)$cpyAmtNs)/$lenNs;
        if(copyRatio > 1) {
            copyRatio = 1;
        }
               
        // round to the nearest whole frame
        int copyAmtExactB = (int)(copyRatio * $len);        // can be zero when floored
        // Rounded to the nearest frame, with half a frame rounding up. With 2-byte frames, 1023 B
        // becomes 1024 B and 1024 B stays 1024 B.
        int frameRemainderB = copyAmtExactB % _frameSizeB;
        boolean frameRemainderGTEqHalf = (frameRemainderB >= (_frameSizeB/2));

        int copyAmtB = copyAmtExactB - frameRemainderB;
        if(frameRemainderGTEqHalf)
            copyAmtB += _frameSizeB;

        // When copying from the right, the copy ends at $len.
        int copyPos = $isFromLeft ? 
                    0 : 
                    ($len - copyAmtB);
        
        byte[] copiedOverlap = PrimitiveUtils.deepCopyAmt($data, copyPos, copyAmtB);
        _logger.info(String.format("ID (%s): Copy amt of overlap:: ratio:%f, amt[B]:%d/%d, pos:%d, time_read[Ns]:%d, cpy_amt[Ns]:%d", _id, copyRatio, copyAmtB, $len, copyPos, $lenNs, $cpyAmtNs));

        List<byte[]> chunks = _outBuff.put(copiedOverlap, copyAmtB, true);
                        
        toChunks(chunks);
    }
    
    private void restartTransmissionTimeout() {        
        if(_transmissionTimeoutMs == -1) {      // infinitely patient
            return;
        }
        
        // Cancels any old timer before a new one is made.
        stopTransmissionTimeout();      // Ensure at most one timer is being used concurrently.
        
        // A daemon timer thread does not keep the JVM alive.
        _transmissionTimeoutTimer = new Timer("TransmissionTimeoutTimer", true);
        _transmissionTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {     
                // No silence is generated while paused.
                if(isPaused()) {
                    return;
                }

                long nowNs = System.nanoTime();
                long elapsedSincePrevChunkNs = elapsedSincePrevChunkNs(nowNs);

                // Converts ms to ns, so 1000 ms means 1,000,000,000 ns.
                boolean isLongerThanTimeout = (elapsedSincePrevChunkNs >= (_transmissionTimeoutMs * 1000000));
                if(isLongerThanTimeout) {
                    _logger.log(Level.INFO, "ID {0}:: Latency since previous frame {1} [Ns], {2} [sec]", 
                            new Object[]{_id, elapsedSincePrevChunkNs, elapsedSincePrevChunkNs * 1e-9});
                    
                    // Queues silence up to now. It goes through the same queue as data, so it is
                    // never placed during a chunk.
                    PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(null, -1, -1, nowNs, _fmt);
                    addAndProcess(new ChunkVO(chunk, true));
                }
            }
        }, _transmissionTimeoutMs, _transmissionTimeoutMs);
    }
      
    private void toChunks(List<byte[]> $data) {        
        List<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> chunks = new ArrayList<>();
        for(byte[] data: $data) {
            // Each array is one full period, stamped with the current l-handed start. The start
            // then moves on by one period.
            long elapsedSinceSessionStartNs = elapsedSinceSessionStartNs(_prevChunkLHandedSysNs);
            PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(data, _periodB, elapsedSinceSessionStartNs, _prevChunkLHandedSysNs, _fmt);
            chunks.add(chunk);

            _prevChunkLHandedSysNs += _periodNs;
        }
           
        // Called even when no period was completed, with an empty list.
        _callback.accept(chunks);
    }
            
    private void logChunkPausePeriodOverlap(String $msg, 
                                                  long $lHandSysNs, 
                                                  long $lenNs, 
                                                  long $pauseStartSysNs, 
                                                  long $pauseEndSysNs) {            
        long 
            elapsedChunkStartNs = elapsedSinceSessionStartNs($lHandSysNs),
            elapsedChunkEndNs = elapsedSinceSessionStartNs($lHandSysNs + $lenNs),
            elapsedPauseStartNs = elapsedSinceSessionStartNs($pauseStartSysNs),
            elapsedPauseEndNs = elapsedSinceSessionStartNs($pauseEndSysNs);
        
        _logger.log(Level.INFO, $msg, 
                    new Object[]{
                        elapsedChunkStartNs * 1e-9, 
                        elapsedChunkEndNs * 1e-9, 
                        elapsedPauseStartNs * 1e-9, 
                        elapsedPauseEndNs * 1e-9
                    });     
    }    
        
    /**
     * A queued chunk of audio data, or a request for silence.
     */
    private static final class ChunkVO {
        public final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk;
        public final boolean isSilence;

        public ChunkVO(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $chunk, boolean $isSilence) {
            chunk = $chunk; 
            isSilence = $isSilence;
        }
    }   

}
