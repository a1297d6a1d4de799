/*
 * Checks AlsaCard.detect on the test environment's two cards: IDs and names in order, one capture
 * device 0 each, and detectCard finding the same card by ID or nothing for an unknown ID.
 */
package com.obmevan.media.capture.alsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AlsaCardTest {

    @Test
    void detectFindsTheCardsWithTheirCaptureDevice() {
        List<AlsaCard> cards = AlsaCard.detect();
        assertEquals(List.of("Juli", "Snowball"), cards.stream().map(AlsaCard::getId).collect(Collectors.toList()));
        assertEquals(List.of("Juli@ ESI", "Blue Snowball"), cards.stream().map(AlsaCard::getName).collect(Collectors.toList()));
        for (AlsaCard card : cards) {
            assertEquals(List.of(new AlsaCard.Device(0)), card.getCaptureDevices());
        }
        // detectCard must return a card equal to the one detect lists, not just one with the same
        // ID.
        assertEquals(cards.get(1), AlsaCard.detectCard("Snowball").get());
    }

    @Test
    void detectCardOfAnUnknownIdIsAbsent() {
        assertFalse(AlsaCard.detectCard("Nope").isPresent());
    }
}
