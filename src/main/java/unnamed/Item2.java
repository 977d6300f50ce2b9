package unnamed;

/**
 * An answer to one of our requests.
 */
public final class Item2 {
    // Chats
}
