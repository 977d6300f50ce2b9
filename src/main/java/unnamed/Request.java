package unnamed;

import java.util.Hashtable;

import jimm.AppRoot;

/**
 * A sent message waiting for its ack. Its RequestTask runs every setting 91 seconds: the first
 * run shows the request on the home screen, the next resends the message, up to setting 94
 * times, and then marks it failed.
 */
public final class Request {
    private static final Hashtable pending = new Hashtable();
    public Object owner;
    private final Chat chat;
    private final String text;
    private final long cookie;
    private int tries;
    private long sentAt;
    private RequestTask task;

    public Request(Chat chat, String text, long cookie) {
        this.chat = chat;
        this.text = text;
        this.cookie = cookie;
        pending.put(new Long(cookie), this);
        send();
    }

    private void send() {
        sentAt = System.currentTimeMillis();
        // A resend goes through the session of now, which a reconnect may have made anew.
        owner = AppRoot.getSession();
        if (AppRoot.getProtocol().isConnected()) {
            ((Controller) owner).sendMessage(chat.getContact().uin, text, cookie);
        }
        task = new RequestTask(this);
        long timeout = Settings.getInt(91) * 1000L;
        AppRoot.getTimer().schedule(task, timeout, timeout);
    }

    /**
     * Ends the request of the cookie, if it waits; failed marks its message failed.
     */
    public static void answer(long cookie, boolean failed) {
        Request request = (Request) pending.get(new Long(cookie));
        if (request != null) {
            request.task.abort();
            if (failed) {
                request.setStatus(3);
            }
        }
    }

    /**
     * None of its own: the home screen shows that it waits.
     */
    public String getErrorText() {
        return null;
    }

    public String getCaption() {
        return chat.getContact().name;
    }

    public boolean shouldRetry() {
        return isFailed() && tries < Settings.getInt(94);
    }

    /**
     * No ack for two timeouts.
     */
    public boolean isFailed() {
        return System.currentTimeMillis() - sentAt >= 2000L * Settings.getInt(91);
    }

    /**
     * 1 resends, 2 (ended) and 3 (failed) end the request; 3 marks the message failed.
     */
    public void setStatus(int status) {
        if (status == 1) {
            tries++;
            send();
            return;
        }
        pending.remove(new Long(cookie));
        if (status == 3) {
            chat.updateLinkText(cookie, Options.icons.get(22), '!', true);
        }
    }
}
