package unnamed;

/**
 * The ICQ connection state of one account and what it sends.
 */
public final class IcqProtocol extends Protocol {
    /**
     * The keep-alive interval in ms.
     */
    public static int idleTimeout;
    public Account account;
    public boolean inUse;
    private Controller session;

    public IcqProtocol(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public Controller getSession() {
        return session;
    }

    public boolean isConnected() {
        // Connection
        return false;
    }

    public boolean isConnecting() {
        // Connection
        return false;
    }

    public void connect() {
        // Connection
    }

    public void disconnect() {
        // Connection
    }

    public void send(Object packet) {
        // Connection
    }

    /**
     * Stores privacy 1..5 and sends it when connected.
     */
    public void apply(byte privacy) throws AppException {
        account.setOption((byte) 1, privacy);
        account.save();
        if (isConnected()) {
            sendChecked(PacketFactory.privacyPacket(this));
        }
    }

    /**
     * Sends status, x-status and privacy.
     */
    public void applyAll() throws AppException {
        sendChecked(PacketFactory.statusPacket(account.getOption((byte) 0), this));
        sendChecked(PacketFactory.capabilitiesPacket(this));
        sendChecked(PacketFactory.privacyPacket(this));
    }

    /**
     * Stores x-status index as "title\ttext" and makes it current; online it is sent at once.
     */
    public void setTemplate(int index, String title, String text) {
        account.setTemplate(index, title + "\t" + text);
        account.setOption((byte) 2, index);
        account.save();
        if (isConnected()) {
            try {
                sendChecked(PacketFactory.statusPacket(account.getOption((byte) 0), this));
            } catch (AppException e) {
                AppException.report(e);
            }
        }
    }

    private void sendChecked(Object packet) throws AppException {
        send(packet);
    }
}
