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
        return session != null && session.state == 1;
    }

    public boolean isConnecting() {
        return session != null && session.state == 0;
    }

    /**
     * Starts a new session; the home screen waits until the server answers.
     */
    public void connect() {
        session = new Controller(this);
        new Thread(session).start();
    }

    public void disconnect() {
        if (session != null) {
            session.close();
        }
    }

    /**
     * Sends a packet of PacketFactory while connected.
     */
    public void send(Object packet) {
        if (isConnected()) {
            session.flap(2, (byte[]) packet);
        }
    }

    /**
     * Stores privacy 1..5 and sends it while connected or after the connection dropped.
     */
    public void apply(byte privacy) throws AppException {
        account.setOption((byte) 1, privacy);
        account.save();
        if (isConnected() || session != null && session.isDropped()) {
            sendChecked(PacketFactory.privacyPacket(this));
        }
    }

    /**
     * Sends status and x-status, the capabilities and privacy.
     */
    public void applyAll() throws AppException {
        sendChecked(PacketFactory.statusPacket(account.getOption((byte) 0), this));
        sendChecked(PacketFactory.capabilitiesPacket(this));
        sendChecked(PacketFactory.privacyPacket(this));
    }

    /**
     * Stores x-status index as "title\ttext" and makes it current; it is sent like apply sends,
     * and a failed send is reported.
     */
    public void setTemplate(int index, String title, String text) {
        account.setTemplate(index, title + "\t" + text);
        account.setOption((byte) 2, index);
        account.save();
        if (isConnected() || session != null && session.isDropped()) {
            try {
                sendChecked(PacketFactory.statusPacket(account.getOption((byte) 0), this));
            } catch (AppException e) {
                AppException.report(e);
            }
        }
    }

    /**
     * A packet that finds the session no longer online has not reached the server.
     */
    private void sendChecked(Object packet) throws AppException {
        send(packet);
        if (!isConnected()) {
            throw new AppException(Display.formatError(session == null ? 0 : session.getErrorCode()));
        }
    }
}
