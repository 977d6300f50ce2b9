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

    public void apply(byte privacy) throws AppException {
        // Status screen
    }

    public void applyAll() throws AppException {
        // Status screen
    }

    public void setTemplate(int index, String title, String text) {
        // Status screen
    }
}
