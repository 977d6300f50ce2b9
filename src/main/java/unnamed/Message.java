package unnamed;

/**
 * A message of a chat.
 */
public final class Message {
    public int position;
    public long time;

    public boolean isIncoming() {
        // Chats
        return false;
    }
}
