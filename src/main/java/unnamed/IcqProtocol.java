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
