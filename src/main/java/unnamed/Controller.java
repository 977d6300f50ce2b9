package unnamed;

import jimm.AppRoot;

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

    /**
     * Sends a message; the cookie comes back in its acks.
     */
    public void sendMessage(String uin, String text, long cookie) {
        // Connection
    }

    /**
     * Tells the sender's client that its message arrived.
     */
    public void sendAck(String uin, long cookie) {
        // Connection
    }

    public static void applyRecord(Controller controller, Record record) {
        // Connection
    }

    /**
     * An ack changes the message's delivery mark; the contact's ack or an error ends its request.
     */
    public void showResult(Item2 item) {
        if (item.kind != 3) {
            AppRoot.getChats().updateState(Integer.valueOf(item.uin), item.cookie, item.kind == 2);
        }
        if (item.kind != 1) {
            Request.answer(item.cookie, item.kind == 3);
        }
    }
}
