package unnamed;

/**
 * A sent message waiting for its ack.
 */
public final class Request {
    public Object owner;

    public String getErrorText() {
        // Chats
        return null;
    }

    public String getCaption() {
        // Chats
        return "";
    }

    public boolean shouldRetry() {
        // Chats
        return false;
    }

    public boolean isFailed() {
        // Chats
        return false;
    }

    public void setStatus(int status) {
        // Chats
    }
}
