/*
 * Stand-in for the company's packet library (cattura.packet), which no registry serves:
 * only the members that this project calls.
 */
package cattura.packet;

import cattura.utils.data_structures.RefCounted;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Packets sent together, counted by whoever holds them: the maker holds the first reference.
 */
public final class Packets implements RefCounted {
    private final List<Packet> _packets;
    private final AtomicInteger _refs = new AtomicInteger(1);

    private Packets(List<Packet> packets) {
        _packets = packets;
    }

    /** @return the packets, held once. */
    public static Packets of(Packet... packets) {
        return new Packets(List.of(packets));
    }

    /** @return the packets, in order. */
    public List<Packet> get() {
        return _packets;
    }

    @Override
    public int decrement() {
        return _refs.decrementAndGet();
    }
}
