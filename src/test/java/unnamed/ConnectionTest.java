/*
 * Checks connection handling by routing the app through a loopback proxy to a local ICQ server,
 * with the server's log as the record of what arrived. The proxy relays each accepted connection
 * both ways and adds every relayed byte to a shared counter that one test compares with the app's
 * own count. Each test first restarts the MIDlet with an account through account, and most then
 * connect from the menu and wait on both the app and the server's log. Cases cover login and
 * logout, the accounts page, a wrong password, reconnection after a drop, packets sent on OK in
 * settings pages, and keep-alives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import jimm.AppRoot;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.IcqServer;

/**
 * The app reaches the stand-in ICQ server through a proxy of this test that counts the bytes on
 * the wire; the JAD names the proxy.
 */
public class ConnectionTest {
    private static final File USERS = new File("stubs/users.txt");
    private static final AtomicLong wire = new AtomicLong();
    private static IcqServer server;

    @BeforeClass
    public static void startServerAndEmulator() throws Exception {
        // Port 0 makes the server take a free port; users.txt holds the accounts it accepts.
        server = new IcqServer(0, USERS);
        server.start();
        // Backlog 50, bound to loopback only; the emulator is pointed at its port below.
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket app = proxy.accept();
                    Socket icq = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
                    // Each app connection gets its own server socket and two pump threads, one for
                    // each direction.
                    pump(app, icq);
                    pump(icq, app);
                }
            } catch (IOException e) {
                // the JVM ends
            }
        });
        // Daemon threads, so a blocked accept does not keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
        Emulator.startAt(proxy.getLocalPort());
    }

    private static void pump(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = from.getInputStream();
                // n is added in the loop's update part, after the body has written the bytes on.
                for (int n; (n = in.read(buf)) > 0; wire.addAndGet(n)) {
                    to.getOutputStream().write(buf, 0, n);
                }
            } catch (IOException e) {
                // closed
            }
            try {
                // Closing both sockets when one side ends also ends the pump running the other
                // way.
                from.close();
                to.close();
            } catch (IOException e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Starts the MIDlet again with the account 100001 and the password.
     */
    private static void account(String password) throws Exception {
        Settings.setString(0, "100001");
        Settings.setString(225, password);
        // Setting 175 is off at the start of every test; only the reconnect test turns it on, and
        // turns it off again at its end.
        Settings.setBoolean(175, false);
        Settings.save();
        Emulator.restart();
        // Cleared after the restart so each test's log starts empty.
        server.log.clear();
    }

    private static void connect() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        Emulator.await("login", () -> AppRoot.getProtocol().isConnected() && server.log.contains("LOGIN 100001 ok"));
    }

    private static Alert alert() throws Exception {
        Emulator.await("an alert", () -> AppRoot.getDisplay().getCurrent() instanceof Alert);
        return (Alert) AppRoot.getDisplay().getCurrent();
    }

    @Test
    public void connectShowsTheContactsOnlineAndDisconnectLogsOut() throws Exception {
        account("pass1");
        // Option 1 is set to 3 before connecting; the server's log must show that value arriving.
        AppRoot.getProtocol().getAccount().setOption((byte) 1, 3);
        connect();
        Emulator.await("contacts", () -> Emulator.screenText().contains(" Carol"));
        Emulator.await("the privacy stored offline", () -> server.log.contains("PRIVACY 100001 3"));
        String text = Emulator.screenText();
        assertTrue(text, text.contains("Online") && text.contains(" Bob"));
        // With the app connected, the same soft-left, FIRE path logs out.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        Emulator.await("logout", () -> server.log.contains("LOGOUT 100001")
                && Emulator.screenText().contains(Strings.getByKey("Offline")));
        assertFalse(AppRoot.getProtocol().isConnected());
    }

    @Test
    public void accountsPageOpensWhileConnected() throws Exception {
        account("pass1");
        // Two accounts, tab-separated in step: uins, passwords, then nicks.
        Settings.setString(0, "100001\t100002");
        Settings.setString(225, "pass1\tpass2");
        Settings.setString(28, "Alice\tBob");
        Settings.save();
        Emulator.restart();
        connect();
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(page(0).size() > 0);
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        account("pass2");
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        Alert alert = alert();
        // The title comes from the app's error 5, the message text from the server.
        assertEquals(Display.formatError(5), alert.getTitle());
        assertEquals("Wrong password for 100001", alert.getString());
        assertTrue(Emulator.screenText().contains(Strings.get(571)));
        // A failed login must also clear the roster's waiting state.
        assertFalse(AppRoot.getRoster().waiting);
    }

    @Test
    public void droppedConnectionIsMadeAgainAfterThirtySeconds() throws Exception {
        account("pass1");
        connect();
        long start = System.currentTimeMillis();
        Settings.setBoolean(175, true);
        int port = server.getPort();
        // Stopping the server drops the app's connection; the alert shows error 2.
        server.stop();
        assertEquals(Display.formatError(2), alert().getTitle());
        // A new server on the same port, so the app's reconnect has something to reach.
        server = new IcqServer(port, USERS);
        server.start();
        // Sleeps until 25 seconds after the drop, when no new login may have come yet; if 3
        // seconds have passed it sleeps 22.
        Thread.sleep(25000 - (System.currentTimeMillis() - start));
        assertFalse(server.log.contains("LOGIN 100001 ok"));
        Emulator.await("reconnect", () -> server.log.contains("LOGIN 100001 ok"));
        // Reset so later tests do not reconnect on their own.
        Settings.setBoolean(175, false);
    }

    /**
     * Opens the page from the settings menu and returns its form.
     */
    private static Form page(int id) throws Exception {
        ((MenuList) AppRoot.getCurrentScreen()).selectById((byte) id);
        Emulator.key(Emulator.FIRE);
        return ((FormBase) AppRoot.getCurrentScreen()).form;
    }

    /**
     * What the device does when the user presses the form's OK soft key.
     */
    private static void ok(Form form) throws Exception {
        Emulator.display().commandAction(SettingsScreen.okCommand, form);
        Emulator.sync();
    }

    @Test
    public void okOnProtocolAndNotificationPagesSendsWhatChanged() throws Exception {
        account("pass1");
        connect();
        // Waits for at least five login packets before clearing, so none of them is counted among
        // the OK's packets.
        Emulator.await("login packets", () -> server.log.size() >= 5);
        server.log.clear();
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Form form = page(3);
        ChoiceGroup flags = (ChoiceGroup) form.get(0);
        // Six flags on the protocol page and index 7 in its second group change what the OK sends.
        flags.setSelectedFlags(new boolean[] {true, true, false, true, false, false});
        ((ChoiceGroup) form.get(1)).setSelectedIndex(7, true);
        ok(form);
        String caps = "CAPS 100001 094613494c7f11d18222444553540000,0946134e4c7f11d18222444553540000,";
        Emulator.await("four packets", () -> server.log.size() == 4);
        // Four packets: capabilities, status, an unchecked third, then the user info.
        assertEquals(caps + "1a093c6cd7fd4ec59d51a6474e34f5a0,ICQ 6           ", server.log.get(0));
        assertEquals("STATUS 100001 flags=0001 status=0000", server.log.get(1));
        assertEquals("INFO 100001 auth=1 webaware=1", server.log.get(3));
        server.log.clear();
        form = page(9);
        for (int i = 0; i < form.size(); i++) {
            // The choice labelled with string 7 is found by label, then set to its second entry.
            if (Strings.get(7).equals(form.get(i).getLabel())) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(1, true);
            }
        }
        ok(form);
        Emulator.await("three packets", () -> server.log.size() == 3);
        // The notification change adds one more capability to the same list, before the client
        // name.
        assertEquals(caps + "1a093c6cd7fd4ec59d51a6474e34f5a0,563fc8090b6f41bd9f79422609dfa2f3,ICQ 6           ",
                server.log.get(0));
    }

    @Test
    public void everyByteOnTheWireIsCounted() throws Exception {
        account("pass1");
        // Lets the last session's logout bytes finish passing the proxy before the count is taken.
        Thread.sleep(300); // the last session's logout has passed the proxy
        long before = wire.get();
        connect();
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        Emulator.await("logout", () -> server.log.contains("LOGOUT 100001"));
        // Awaited, not asserted, because the last bytes may still be in the proxy's threads.
        Emulator.await("bytes", () -> wire.get() - before == TrafficStats.sessionBytes);
        assertTrue(TrafficStats.sessionBytes > 100);
    }

    @Test
    public void keepAlivesAtIdleTimeoutAndWaitingEndsAtLogin() throws Exception {
        account("pass1");
        // A short idle timeout makes keep-alives come fast enough for the test.
        IcqProtocol.idleTimeout = 200;
        connect();
        // A last index after the first index means at least two keep-alives were logged.
        Emulator.await("keep-alives", () -> server.log.lastIndexOf("KEEPALIVE 100001") > server.log.indexOf("KEEPALIVE 100001"));
        assertFalse(AppRoot.getRoster().waiting);
        assertFalse(Emulator.screenText().contains("..."));
    }
}
