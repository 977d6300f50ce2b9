package unnamed;

/**
 * The connection session of an account.
 */
public final class Controller extends Transport {
    public int getErrorCode() {
        // Connection
        return 0;
    }

    public String getErrorDetails() {
        // Connection
        return "";
    }

    public boolean isDropped() {
        // Connection
        return false;
    }

    public static void applyRecord(Controller controller, Record record) {
        // Connection
    }

    public void showResult(Item2 item) {
        // Chats
    }
}
