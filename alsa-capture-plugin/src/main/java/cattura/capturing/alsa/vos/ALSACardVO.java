package cattura.capturing.alsa.vos;

import com.obmevan.media.capture.alsa.AlsaCard;

/**
 * A sound card with what the getAudioDeviceInfo script reports of it.
 */
public final class ALSACardVO {
    /**
     * All fields are final. A later change of the card's volume shows up only in a card from a new
     * detection.
     */
    private final AlsaCard _card;
    private final boolean _hasControls;
    private final int _volume;
    private final String _usbBusInfo;

    /**
     * @param card the card.
     * @param hasControls whether it has a capture control.
     * @param volume the capture volume in percent; -1 without a control.
     * @param usbBusInfo the card's USB bus, or null off USB.
     */
    public ALSACardVO(AlsaCard card, boolean hasControls, int volume, String usbBusInfo) {
        _card = card;
        _hasControls = hasControls;
        // The detector also passes -1 when the script gives no line for the card.
        _volume = volume;
        _usbBusInfo = usbBusInfo;
    }

    /** @return the card. */
    public AlsaCard getCard() {
        return _card;
    }

    /** @return whether it has a capture control. */
    public boolean hasControls() {
        return _hasControls;
    }

    /** @return the capture volume in percent; -1 without a control. */
    public int getVolume() {
        return _volume;
    }

    /** @return the card's USB bus, or null off USB. */
    public String getUSBBusInfo() {
        return _usbBusInfo;
    }
}
