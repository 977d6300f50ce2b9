package unnamed;

import java.util.Vector;

/**
 * One conversation screen.
 */
public final class Chat extends TextPanel {
    private final Contact contact;
    private final Vector messages = new Vector();

    public Chat(String header, Contact contact) {
        super(header);
        this.contact = contact;
        // Chats
    }

    public Vector getMessages() {
        return messages;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * A message from the contact arrived.
     */
    public static void receive(Contact contact, String text, long cookie) {
        // Chats
    }

    public static int getHeaderColor(boolean incoming, boolean history) {
        // Chats
        return getColor(incoming ? 17 : 16);
    }
}
