package unnamed;

/**
 * An answer to one of our requests: kind 1 the server took the message, 2 the contact's client
 * got it, 3 it could not be delivered.
 */
public final class MessageAck {
    public String uin;
    public long cookie;
    public int kind;
}
