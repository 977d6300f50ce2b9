package unnamed;

/**
 * Builds the packets.
 */
public final class PacketFactory {
    public static Object capabilitiesPacket(Protocol protocol) {
        // Connection
        return null;
    }

    public static Object statusPacket(int status, Protocol protocol) {
        // Connection
        return null;
    }

    public static Object privacyPacket(Protocol protocol) {
        // Connection
        return null;
    }

    public static Object infoPacket(Protocol protocol) {
        // Connection
        return null;
    }
}
