package unnamed;

/**
 * The stored history of each contact.
 */
public final class HistoryStore {
    public static int getCount(Contact contact) {
        // Chats
        return 0;
    }

    public static LogEntry getEntry(Contact contact, int index) {
        // Chats
        return null;
    }
}
