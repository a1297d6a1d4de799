package com.obmevan.media.capture.alsa;

import cattura.utils.data_structures.Tuple;
import cattura.utils.natives.NativeLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * <p>
 * Maps to the alsa library provided by Linux. These are a bare-metal native
 * map of the methods shown in the asoundlib.h file typically provided by alsa.
 * </p>
 * 
 */
public class AlsaPCMCapture
    {

        static { loadLibrary("alsapcmcapture"); }
          
        /**
         * Opens a PCM Stream
         *
         * @param pcmName The name of the audio device to open.
         * @param stream PCM_STREAM_PLAYBACK or PCM_STREAM_CAPTURE.
         * @param mode 0 for default. May contain SND_PCM_NONBLOCK |
         * SND_PCM_ASYNC
         *
         * @return Returns a reference to a snd_pcm_t, or an error
         */
        public native static int open(String pcmName, int stream, int mode);

        /**
         * Allocates an hw configuration structure IN the stack
         *
         */
        public native static int hw_params_alloca();

        /**
         * Allocates an unitialized hw configuration structure IN the heap
         *
         */
        public native static int hw_params_malloc();

        /**
         * Frees memory used for hw parameter structure
         *
         */
        public native static int hw_params_free(long params);

        /**
         * Fill params with a full configuration space for a PCM
         *
         */
        public native static int hw_params_any(long pcmHandle, long params);

        /**
         * Restrict a configuration space to contain only one access type
         *
         */
        public native static int hw_params_set_access(long pcmHandle, long params, int access);

        /**
         * Restrict a configuration space to contain only one format
         *
         */
        public native static int hw_params_set_format(long pcmHandle, long params, int format);

        /**
         * Restrict a configuration space to contain only one channels count
         *
         */
        public native static int hw_params_set_channels(long pcmHandle, long params, int channels);

        /**
         * Restrict a configuration space to contain only one rate
         *
         */
        public native static int hw_params_set_rate_near(long pcmHandle, long params, int rate, int dir);

        /**
         * Restrict a configuration space to have period size nearest to the
         * given value
         *
         */
        public native static int hw_params_set_period_size_near(long pcmHandle, long params, int frames, int dir);

        /**
         * Restrict a configuration space to have period time at least nearest
         * val
         *
         */
        public native static int hw_params_set_period_time_near(long pcmHandle, long params, int time, int dir);

        /**
         * Restrict a configuration space to have buffer size nearest to the
         * given value
         *
         */
        public native static int hw_params_set_buffer_size_near(long pcmHandle, long params, int frames);

        /**
         * Restrict a configuration space to have buffer time at least nearest
         * val
         *
         */
        public native static int hw_params_set_buffer_time_near(long pcmHandle, long params, int time, int dir);

        /**
         * Install the hardware configuration on the PCM
         *
         */
        public native static int hw_params(long pcmHandle, long params);

        /**
         * Get the period size
         *
         */
        public native static int hw_params_get_period_size(long params, int dir);

        /**
         * Get the period time
         *
         */
        public native static int hw_params_get_period_time(long params, int dir);

        /**
         * Get maximum available period size
         *
         */
        public native static int hw_params_get_period_size_max(long params, int dir);

        /**
         * Get maximum available period time
         *
         */
        public native static int hw_params_get_period_time_max(long params, int dir);

        /**
         * Get the buffer size
         *
         */
        public native static int hw_params_get_buffer_size(long pcmHandle);

        /**
         * Get maximum available buffer size
         */
        public native static int hw_params_get_buffer_size_max(long params);

        /**
         * Get maximum available buffer time
         *
         */
        public native static int hw_params_get_buffer_time_max(long params, int dir);

        /**
         * Return number of frames ready to be read (capture) / written
         * (playback)
         *
         */
        public native static int avail(long pcmHandle);

        /**
         * Obtain delay for a running PCM handle
         *
         */
        public native static int delay(long pcmHandle);

        /**
         * Read PCM data interleaved to buffer
         *
         */
        public native static int readi(long pcmHandle, byte[] buffer, int frames);
        
        /**
         * Stop PCM preserving pending frames
         *
         */
        public native static int drain(long pcmHandle);
        
        /**
         * Close PCM handle
         * @param pcmHandle
         */
        public native static int close(long pcmHandle);

        /**
         * Prepare PCM for use
         * @param pcmHandle
         * @return 0 on success otherwise a negative error code
         */
        public native static int prepare(long pcmHandle);

        /**
         * Try to recover from error.
         * This function is useful in overrun or underrun cases to reset the PCM
         * stream for the next use.
         * 
         * @param pcmHandle PCM handle
         * @param err Error code (should be a negative value)
         * @param silent Don't print error messages
         * @return 0 when successful, otherwise a negative error code
         */
        public native static int recover(long pcmHandle, int err, int silent);
        
        /**
         * Try to recover from error.
         * This function is useful in overrun or underrun cases to reset the PCM
         * stream for the next use. This version of recover function is usable
         * with the avail_update or avail callbacks, for certain applications
         * (like ring-buffer) which might want to avoid additional delay.
         * 
         * @param pcmHandle PCM handle
         * @param err Error code (should be a negative value)
         * @param silent Don't print error messages
         * @return 0 when successful, otherwise a negative error code
         */
        public native static int recover_avail(long pcmHandle, int err, int silent);
        
        /**
         * Get OS descriptive error message
         */
        public native static String strerror(int errno);

        public native static String card_get_name(int number);

        public native static String card_get_longname(int number);

        public native static int card_next(int number);

        /**
         * These mirror the ALSA control and info calls. An info structure from a _malloc call is
         * filled through a control handle from ctl_open and released with its matching _free call.
         */
        public native static int ctl_open(String name, int mode);

        public static native int ctl_pcm_next_device(long ctl, int device);

        public static native int ctl_close(long ctl);

        public static native int ctl_card_info_malloc();

        public static native int ctl_card_info(long ctl, long info);

        public static native int ctl_card_info_get_card(long info);

        public static native String ctl_card_info_get_id(long info);

        public static native String ctl_card_info_get_mixername(long info);

        public static native String ctl_card_info_get_name(long info);

        public static native String ctl_card_info_get_longname(long info);

        public static native String ctl_card_info_get_driver(long info);

        public static native void ctl_card_info_free(long info);

        public static native int pcm_info_malloc();

        public static native void pcm_info_set_device(long info, int device);

        public static native void pcm_info_set_subdevice(long info, int subdevice);

        public static native void pcm_info_set_stream(long info, int stream);

        public static native int ctl_pcm_info(long ctl, long info);
        
        public static native void pcm_info_free(long info);
        
        /**
         * Stream directions as open takes them. Capture is 1.
         */
        public static final int PCM_STREAM_PLAYBACK = 0;
        public static final int PCM_STREAM_CAPTURE = 1;

        /**
         * Kept negative because the native calls report errors as negative codes, so results can
         * be compared with these directly.
         */
        public static final int EINTR = -4;
        public static final int EPIPE = -32;
        public static final int ENODEV = -19;
        public static final int ESTRPIPE = -86;
        
        /**
         * The buffer is split into this many periods. The default period size and the fallback
         * buffer size below both depend on it.
         */
        private final static int NUM_DRIVER_PERIODS = 4;
        

    /**
     * <p>
     * Configures the Alsa Audio Engine good defaults for pcm reading / capture,
     * and writing / playing.</p>
     *
     * @param fmt            The audio format that is requested to be dealt
     *                       with.
     * @param numFramesToRead The desired number of framesToRead selected,
     *                       typically a power of 2 (i.e. 512). This is
     *                       typically the period_size parameter in ALSA.
     * @return The resulting period size and buffer size, in frames
     */
    public static Tuple.TwoTuple<Integer, Integer> set_hw_params(long pcmHandle, int numFramesToRead, AudioFormat fmt,
                                                           Logger logger)
        { return set_hw_params(pcmHandle, numFramesToRead, -1, fmt, logger); }

    /**
     * <p>
     * Configures the Alsa Audio Engine good defaults for pcm reading / capture,
     * and writing / playing.</p>
     *
     * @param fmt            The audio format that is requested to be dealt
     *                       with.
     * @param numFramesToRead The desired number of framesToRead selected,
     *                       typically a power of 2 (i.e. 512). This is
     *                       typically the period_size parameter in ALSA.
     * @param maxNumFramesToRead The maximum allowable number of frames in each
     *                           read operation, applied when numFramesToRead
     *                           isn't given and the default period would be
     *                           larger.
     * @return The resulting period size and buffer size, in frames
     */
    public static Tuple.TwoTuple<Integer, Integer> set_hw_params(
        long pcmHandle,
        int numFramesToRead,
        int maxNumFramesToRead,
        AudioFormat fmt,
        Logger logger)
      {
        // 0. Get a configuration representing device caps
        int params = hw_params_malloc();
        // This starts from the device's full configuration space. Each later set narrows it, and
        // nothing reaches the device until hw_params below.
        hw_params_any(pcmHandle, params);
        
        // 1. Set the access type
        hw_params_set_access(pcmHandle, params, 0);

        // 2. Set the numChannels
        hw_params_set_channels(pcmHandle, params, fmt.getChannels());

        // 3. Set data format
        hw_params_set_format(pcmHandle, params, 0);
        
        // The rate is asked for as "near", so the device may settle on a nearby one. fmt is not
        // changed, and the chosen rate is not read back here.
        hw_params_set_rate_near(pcmHandle, params, (int)fmt.getSampleRate(), 0);

        // Both stay -1 only until the read-back after hw_params, which sets them on every path.
        int actual_period_frames = -1;
        int actual_buff_size_frames = -1;
        
        // This is read after format, channels and rate are set, so it is the largest buffer the
        // device allows with those settings.
        final int buffSizeMaxFrames = hw_params_get_buffer_size_max(params);

        // For example, a largest buffer of 16384 frames gives a default period of 16384 / 4 = 4096
        // frames.
        final int defaultPeriodSizeFrames = buffSizeMaxFrames / NUM_DRIVER_PERIODS;
        
        // The cap applies only when no read size was given. With a default period of 4096 and a
        // max of 1024, the read size becomes 1024. With a max of 8192, no size is set and the
        // default path below runs. A read size that was given is never capped.
        if (numFramesToRead <= 0 && maxNumFramesToRead > 0 &&
                defaultPeriodSizeFrames > maxNumFramesToRead)
          {
            logger.log(Level.INFO, "Default period size {0} [frame] is greater than requested "
                    + "maximum size {1} [frame]", new Object[]{defaultPeriodSizeFrames,
                      maxNumFramesToRead});
            numFramesToRead = maxNumFramesToRead;
          }
        
        // A positive size sets only the period. The buffer is left to the device, so the
        // divisibility check below may warn.
        if (numFramesToRead > 0)
          {
            logger.log(Level.INFO, "Requested read period size [frame]: {0}", new Object[]{numFramesToRead});
            hw_params_set_period_size_near(pcmHandle, params, numFramesToRead, 0);
          }
        else
          {
            // First try and set the buffer size. On some cards this
            // doesn't work, and we have to fallback to setting only
            // the period size, and adjusting the buffer to match.
            actual_buff_size_frames = hw_params_set_buffer_size_near(pcmHandle, params, buffSizeMaxFrames);

            // A negative result means the buffer could not be set. The period is set first
            // instead, and the buffer is then sized to four periods. For example, a period of 940
            // frames gives a buffer of 3760.
            if (actual_buff_size_frames < 0)
              {
                
                hw_params_set_period_size_near(pcmHandle, params, defaultPeriodSizeFrames, 0);
                
                // Finish by ensuring that the read period divides the buffer size
                // nicely
                actual_period_frames = hw_params_get_period_size(params, 0);
                int newBuffSizeMaxFrames = actual_period_frames * NUM_DRIVER_PERIODS;
                hw_params_set_buffer_size_near(pcmHandle, params, newBuffSizeMaxFrames);
              }
            else
              {
                // Otherwise the period is a quarter of the buffer the device accepted. For
                // example, 16000 / 4 = 4000 frames.
                int newPeriodSizeFrames = (actual_buff_size_frames / NUM_DRIVER_PERIODS);
                hw_params_set_period_size_near(pcmHandle, params, newPeriodSizeFrames, 0);
              }

            // This log reports the default period even when another one was set. The sizes
            // actually used are logged after hw_params.
            logger.log(Level.INFO, "No frames size to read given, "
                + "so calculating based on max buffer {0} [Frame] and "
                + "setting period to: {1} [Frame].",
                new Object[]{buffSizeMaxFrames, defaultPeriodSizeFrames});
          }


        // Write the paramater configuration to the driver
        hw_params(pcmHandle, params);
        
        // Actually, save the buffer size and frame size returned,
        // since the values originally set are merely approximations.
        actual_period_frames = hw_params_get_period_size(params, 0);
        // The sizes are read back after installing because the "near" calls may round. These
        // read-back values are what the caller gets.
        actual_buff_size_frames = hw_params_get_buffer_size(pcmHandle);

        // Warn if the buffer is not evenly divisible by the period
        if (actual_buff_size_frames % actual_period_frames != 0)
          {
            // This is only logged; the sizes are still returned and used. In "isn''t" the quote is
            // doubled because MessageFormat treats a single quote as the start of quoted text.
            logger.log(Level.SEVERE,
                "The size of the buffer {0} [Frame] isn''t evenly divisible by "
                    + "the size of the period {1} [Frame]. This may cause problems.",
                new Object[]{actual_buff_size_frames, actual_period_frames});
          }

        // params is freed only after the read-back, because hw_params_get_period_size reads from
        // it.
        hw_params_free(params);

        logger.log(Level.INFO, "Read period size [frame]: {0}, buff size [frame]: {1}",
                   new Object[]{actual_period_frames, actual_buff_size_frames});
        logger.log(Level.INFO, "Audio format is: {0}", fmt);

        
        // The result holds the period first and the buffer second, both in frames.
        return Tuple.TwoTuple.make(actual_period_frames, actual_buff_size_frames);
      }

    /**
     * Extracts the library from the classpath, using the native loader to guess its file name,
     * if it can't be found using the standard loadLibrary call.
     */
    private static void loadLibrary(String libraryName)
      {
        // The library is first looked for on the system library path. Only if that fails is it
        // copied out of the classpath under the name NativeLoader builds for this OS.
        try {
          System.loadLibrary(libraryName);
        }
        catch (UnsatisfiedLinkError oops) {
          final String libname = NativeLoader.guessLibnameUsingOsInfo(libraryName);
          // An IOException here is rethrown as a RuntimeException. Since this runs from the static
          // initializer, it surfaces as ExceptionInInitializerError and the class cannot be used.
          try {
            final URL resource = AlsaPCMCapture.class.getClassLoader().getResource(libname);
            final File temp = File.createTempFile(libraryName, null);
            if (resource != null) {
              int b;
              final InputStream in = (InputStream) resource.getContent();
              FileOutputStream out = new FileOutputStream(temp);
              while ((b = in.read()) >= 0) { out.write(b); }
              out.close();
              // The library is loaded before its temp file is deleted. On Linux a loaded library
              // stays mapped after its file is removed.
              System.load(temp.getAbsolutePath());
              temp.delete();
            }
          }
          catch (IOException err) { throw new RuntimeException(err); }
        }
      }

    /**
     * This holds the result of one read: the bytes, the frame count or a negative error, and
     * whether an xrun was recovered.
     */
    public final static class PCMData
      {
        private final byte[] _data;
        private final int _numReadFramesOrErr;
        private final boolean _wasRecovered;

        /**
         * @param data        {@link #data()}
         * @param numReadFramesOrErr {@link #numReadFrames()}
         * @param wasRecovered {@link #wasRecovered()}
         */
        public PCMData(byte[] data, int numReadFramesOrErr, int wasRecovered)
          {
            _data = data;
            // A positive value is a frame count and a negative one is an error code. Check the
            // sign before using data.
            _numReadFramesOrErr = numReadFramesOrErr;
            // The native side reports recovery as an int. Only 1 counts as recovered; any other
            // value counts as not recovered.
            _wasRecovered = (wasRecovered == 1);
          }

        /**
         * The data that was read from the audio device
         */
        public byte[] data()
          { return _data; }

        /**
         * 
         * @return If successful, returns greater-than-0 if successful read and
         * number of frames, otherwise returns negative error code. If less than
         * the buffer size in frames, indicates xrun / overrun
         */
        public int numReadFrames()
          { return _numReadFramesOrErr; }

        /**
         * 
         * @return True if an xrun was detected and recovered, false otherwise.
         */
        public boolean wasRecovered()
          { return _wasRecovered; }
      }
    }
