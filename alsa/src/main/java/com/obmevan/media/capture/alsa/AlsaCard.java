/*
 * Finds sound cards through native ALSA control calls and builds an immutable description of each
 * card, with the device numbers that support capture and playback. detect walks card numbers
 * starting from -1 and hands each one to detectCard. detectCard opens the "hw:<id>" control, reads
 * the card info, and then calls scanDevicesForCard to fill in both device lists. The two native
 * info handles are allocated before the work starts and are freed in a finally block. A card whose
 * info query fails is skipped.
 */
package com.obmevan.media.capture.alsa;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Data
public class AlsaCard
  {
    private final int _number;
    private final String _id;
    private final String _name;
    private final String _longName;
    private final String _driver;
    /**
     * The device lists are set only by scanDevicesForCard, which is why their setters are private;
     * callers get unmodifiable lists.
     */
    private @Setter(value = AccessLevel.PRIVATE)
            List<Device> _captureDevices;
    private @Setter(value = AccessLevel.PRIVATE)
            List<Device> _playbackDevices;

    private AlsaCard(int number, String id, String name, String longName, String driver) {
      _number = number;
      _id = id;
      _name = name;
      _longName = longName;
      _driver = driver;
    }
    
    public static List<AlsaCard> detect()
      {
        List<AlsaCard> cards = Lists.newArrayList();
        
        // Starting at -1 makes card_next return the first card number, and -1 coming back ends the
        // loop. Example: with cards 0 and 1 the calls go -1→0, 0→1, 1→-1.
        for (int cardId = -1;;)
          {
            cardId = AlsaPCMCapture.card_next(cardId);
            if (cardId == -1) break;
            // asSet turns an absent Optional into an empty set, so a card that fails detection is
            // dropped without a null check.
            for (AlsaCard card : detectCard(cardId).asSet()) cards.add(card);
          }
        
        return Collections.unmodifiableList(cards);
      }
    
    public static Optional<AlsaCard> detectCard(int number)
      { return detectCard(String.valueOf(number)); }
    
    public static Optional<AlsaCard> detectCard(String id)
      {
        final int pcmInfoHandle = AlsaPCMCapture.pcm_info_malloc();
        final int cardInfoHandle = AlsaPCMCapture.ctl_card_info_malloc();

        try {
          final int ctl = AlsaPCMCapture.ctl_open("hw:" + id, 0);

          // A negative result means the card info could not be read; the card is reported as
          // absent.
          if (AlsaPCMCapture.ctl_card_info(ctl, cardInfoHandle) < 0) return Optional.absent();

          AlsaCard card = new AlsaCard(
                  AlsaPCMCapture.ctl_card_info_get_card(cardInfoHandle),
                  AlsaPCMCapture.ctl_card_info_get_id(cardInfoHandle),
                  AlsaPCMCapture.ctl_card_info_get_name(cardInfoHandle),
                  AlsaPCMCapture.ctl_card_info_get_longname(cardInfoHandle),
                  AlsaPCMCapture.ctl_card_info_get_driver(cardInfoHandle));

          scanDevicesForCard(pcmInfoHandle, ctl, card);

          AlsaPCMCapture.ctl_close(ctl);

          return Optional.of(card);
        }
        finally {
          AlsaPCMCapture.pcm_info_free(pcmInfoHandle);
          AlsaPCMCapture.ctl_card_info_free(cardInfoHandle);
        }
      }

    private static void scanDevicesForCard(int pcmInfoHandle, int ctl, AlsaCard card)
      {
        final List<Device> playbackDevices = Lists.newArrayList();
        final List<Device> captureDevices = Lists.newArrayList();

        for (int deviceId = -1;;)
          {
            deviceId = AlsaPCMCapture.ctl_pcm_next_device(ctl, deviceId);
            if (deviceId == -1) break;

            // One Device object is shared, so a device with both directions appears in both lists
            // as the same instance.
            final Device device = new Device(deviceId);
            AlsaPCMCapture.pcm_info_set_device(pcmInfoHandle, deviceId);
            // Only subdevice 0 is queried, so support is judged from the first subdevice alone.
            AlsaPCMCapture.pcm_info_set_subdevice(pcmInfoHandle, 0);

            AlsaPCMCapture.pcm_info_set_stream(pcmInfoHandle, AlsaPCMCapture.PCM_STREAM_CAPTURE);
            // A non-negative ctl_pcm_info result means the device supports the stream direction
            // set just before it.
            if (AlsaPCMCapture.ctl_pcm_info(ctl, pcmInfoHandle) > -1)
              captureDevices.add(device);

            AlsaPCMCapture.pcm_info_set_stream(pcmInfoHandle, AlsaPCMCapture.PCM_STREAM_PLAYBACK);
            if (AlsaPCMCapture.ctl_pcm_info(ctl, pcmInfoHandle) > -1)
              playbackDevices.add(device);
          }

        card.setCaptureDevices(Collections.unmodifiableList(captureDevices));
        card.setPlaybackDevices(Collections.unmodifiableList(playbackDevices));
      }

    @Data
    public static class Device
      {
        private final int _id;

        @ConstructorProperties({"id"})
        public Device(int id)
          { _id = id; }
      }
  }
