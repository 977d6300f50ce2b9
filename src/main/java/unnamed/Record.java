package unnamed;

/**
 * A received packet.
 */
public final class Record {
    // Connection
}
