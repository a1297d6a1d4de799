package com.obmevan.media.capture.alsa;

import cattura.utils.concurrent.vos.Runner;
import cattura.utils.media.PrimitiveStruct;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class App {

  public static void main(String... args) throws Exception {
    System.err.println(AlsaCard.detect());
    String inDevice = "plughw:CARD=Snowball,DEV=0";
    String outFile = "raw";
    for (String arg : args) {
      // Later arguments override earlier ones; e.g. in=default sets the device to default and
      // out=cap.pcm sets the file name.
      if (arg.startsWith("in=")) {
        inDevice = arg.substring(3);
      } else if (arg.startsWith("out=")) {
        outFile = arg.substring(4);
      }
    }
    final File raw = new File(outFile);
    final DataOutputStream out = new DataOutputStream(new FileOutputStream(raw));
    final Runner runner = new Runner.Atomic("ALSA", false);
    // Requests 4096 frames per read with -1 as the maximum, and asks for 2048-byte output chunks,
    // about 23.2 ms each at AUDIO_FMT.
    final AlsaReader reader = new AlsaReader(inDevice, 4096, -1, 2048, AlsaReader.AUDIO_FMT);
    reader.addLogger(Logger.getLogger(App.class.getName()));
    reader.registerListener(new AlsaReader.Listener() {

      @Override
      public void onRead(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk) {
        try {
          System.err.println("Data size " + chunk.data.length);
          // Write failures become unchecked exceptions thrown from the listener callback.
          out.write(chunk.data);
        } catch (IOException ex) {
          throw new RuntimeException(ex.getLocalizedMessage(), ex);
        }
      }

      @Override
      public void onError(int error, String description) {
        throw new UnsupportedOperationException("Not supported yet.");
      }
    });
    runner.register(reader);
    // Capture proceeds from the runner's callbacks after this request; main itself returns here.
    runner.requestStartup();
  }

  public static void main2(String... args) throws Exception {
    int retval = 0;
    String inDevice = "default";
    String outFile = "raw";
    for (String arg : args) {
      if (arg.startsWith("in=")) {
        inDevice = arg.substring(3);
      } else if (arg.startsWith("out=")) {
        outFile = arg.substring(4);
      }
    }
    System.err.println("Reading from PCM: " + inDevice);
    int handle = AlsaPCMCapture.open(inDevice, AlsaPCMCapture.PCM_STREAM_CAPTURE, 0);
    if (handle < 0) {
      System.err.println("Could not open PCM: " + AlsaPCMCapture.strerror(handle));
      return;
    }
    System.err.println("open returned: " + handle);
    // The params allocation is freed in finally, after drain and close, whichever way the body
    // exits.
    int params = AlsaPCMCapture.hw_params_malloc();
    try {
      AlsaPCMCapture.hw_params_any(handle, params);
      AlsaPCMCapture.hw_params_set_access(handle, params, 0);
      AlsaPCMCapture.hw_params_set_channels(handle, params, 1);
      AlsaPCMCapture.hw_params_set_format(handle, params, 0);
      AlsaPCMCapture.hw_params_set_rate_near(handle, params, 44100, 0);
      // Asks for a period near 32 frames; the device may pick another size, so the value actually
      // set is read back below.
      AlsaPCMCapture.hw_params_set_period_size_near(handle, params, 32, 0);
      AlsaPCMCapture.hw_params(handle, params);
      int periodSize = AlsaPCMCapture.hw_params_get_period_size(params, 0);
      System.err.println("Period size is " + periodSize);
      AlsaPCMCapture.prepare(handle);

      final File raw = new File(outFile);
      final DataOutputStream out = new DataOutputStream(new FileOutputStream(raw));
      // Sized at two bytes per frame of the period, for the single channel requested.
      byte[] buffer = new byte[periodSize * 2];
      // The loop ends at the first negative readi result, which is left in retval.
      while ((retval = AlsaPCMCapture.readi(handle, buffer, periodSize)) >= 0) {
        System.err.println("Read " + retval + " frames");
        out.write(buffer);
      }
    } finally {
      System.err.println("Closing device");
      retval = AlsaPCMCapture.drain(handle);
      retval = AlsaPCMCapture.close(handle);

      AlsaPCMCapture.hw_params_free(params);
    }
  }
}
