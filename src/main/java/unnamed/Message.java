package unnamed;

/**
 * A message of a chat.
 */
public final class Message {
    /**
     * The low 24 bits: where the text starts in the message's lines, after its header; bit 24:
     * the contact wrote it.
     */
    public int position;
    public long time;

    public boolean isIncoming() {
        return (position & 0x1000000) != 0;
    }
}
