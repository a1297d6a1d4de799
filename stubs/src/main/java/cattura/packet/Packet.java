/*
 * Stand-in for the company's packet library (cattura.packet), which no registry serves:
 * only the members that this project calls.
 */
package cattura.packet;

import java.time.Duration;
import java.util.Set;

/**
 * A piece of media on its way through the host's pipeline.
 */
public final class Packet {

    /**
     * What a packet carries.
     */
    public enum Type {
        AUDIO
    }

    /** What the packet carries. */
    public final Type type;
    /** The media, e.g. a chunk of audio. */
    public final Object payload;
    /** When the media starts, from the session start. */
    public final Duration timestamp;
    /** The IDs of the sources that the media comes from. */
    public final Set<String> sourceIDs;

    private Packet(Type type, Object payload, Duration timestamp, Set<String> sourceIDs) {
        this.type = type;
        this.payload = payload;
        this.timestamp = timestamp;
        this.sourceIDs = sourceIDs;
    }

    /**
     * @return a packet; see its fields.
     */
    public static Packet of(Type type, Object payload, Duration timestamp, Set<String> sourceIDs) {
        return new Packet(type, payload, timestamp, sourceIDs);
    }
}
