package cattura.capturing.alsa.vos;

import cattura.utils.io.ProcessHelper;

import com.obmevan.media.capture.alsa.AlsaCard;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Detects the sound cards, each with what the getAudioDeviceInfo script reports for it: one line a card,
 * {@code <id> <yes|no> <volume> <usb bus or ->}.
 */
public final class ALSADetector {
    private final File _script;

    /**
     * @param script the getAudioDeviceInfo script.
     */
    public ALSADetector(File script) {
        _script = script;
    }

    /**
     * @return the cards of {@link AlsaCard#detect()}, in order; a card that the script does not report has
     *         no controls and no USB info.
     */
    public List<ALSACardVO> detect() {
        Map<String, String[]> infos = new HashMap<>();
        // The script runs on every detect, with no arguments.
        for (String line : new ProcessHelper(_script).run(new String[0])) {
            String[] info = line.trim().split("\\s+");
            // Lines without exactly four fields are skipped. A later line with the same ID
            // replaces an earlier one.
            if (info.length == 4) {
                infos.put(info[0], info);
            }
        }
        return AlsaCard.detect().stream().map(card -> {
            // With no script line, the card reads as having no control, volume -1 and null USB
            // info.
            String[] info = infos.getOrDefault(card.getId(), new String[] {card.getId(), "no", "-1", "-"});
            // A third field that is not a whole number makes Integer.parseInt throw
            // NumberFormatException out of detect.
            return new ALSACardVO(card, info[1].equals("yes"), Integer.parseInt(info[2]), info[3].equals("-") ? null : info[3]);
        }).collect(Collectors.toList());
    }
}
