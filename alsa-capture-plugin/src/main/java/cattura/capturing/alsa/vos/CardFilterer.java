package cattura.capturing.alsa.vos;

import java.util.List;
import java.util.stream.Collectors;

import jodd.util.Wildcard;

/**
 * Filters sound cards out; every filter is off by default.
 */
public final class CardFilterer {
    private boolean _filterMagewellEmbedded = false;
    private boolean _filterIntelHDA = false;
    private boolean _filterUSB = false;
    /**
     * Starts as an empty list, so no user pattern removes a card until one is set.
     */
    private List<String> _userFilters = List.of();

    /** Whether cards whose name or driver holds "Magewell" are removed. */
    public void setFilterMagewellEmbedded(boolean filter) {
        _filterMagewellEmbedded = filter;
    }

    /** Whether cards of the HDA-Intel driver are removed. */
    public void setFilterIntelHDA(boolean filter) {
        _filterIntelHDA = filter;
    }

    /** Whether cards on USB (the USB-Audio driver, or USB bus info) are removed. */
    public void setFilterUSB(boolean filter) {
        _filterUSB = filter;
    }

    /** Wildcard patterns ({@link Wildcard}); cards whose ID or name matches one are removed. */
    public void setUserFilters(List<String> userFilters) {
        _userFilters = userFilters;
    }

    /**
     * @return the cards that no enabled filter removes, in order.
     */
    public List<ALSACardVO> filter(List<ALSACardVO> cards) {
        // Keeps the input order of the cards that are not removed.
        return cards.stream().filter(card -> !isFiltered(card)).collect(Collectors.toList());
    }

    private boolean isFiltered(ALSACardVO vo) {
        String id = vo.getCard().getId();
        String name = vo.getCard().getName();
        String driver = vo.getCard().getDriver();
        // && binds tighter than ||, so each named filter counts only when its flag is on, while
        // the user patterns always count. A card is removed as soon as any one of them holds. In
        // the patterns, * matches any run of characters and ? matches exactly one.
        return _filterMagewellEmbedded && (name.contains("Magewell") || driver.contains("Magewell"))
            || _filterIntelHDA && driver.equals("HDA-Intel")
            || _filterUSB && (driver.equals("USB-Audio") || vo.getUSBBusInfo() != null)
            || _userFilters.stream().anyMatch(pattern -> Wildcard.equalsOrMatch(id, pattern) || Wildcard.equalsOrMatch(name, pattern));
    }
}
