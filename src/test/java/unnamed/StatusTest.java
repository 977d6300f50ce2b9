package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;


import jimm.AppRoot;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.IcqServer;

public class StatusTest {
    private static IcqServer server;

    /** The stand-in server of the JAD; the account is its user 100001. */
    @BeforeClass
    public static void startServerAndEmulator() throws Exception {
        // The server listens on a free port, which is written into the JAD the MIDlet reads.
        server = Emulator.startWithServer();
        Settings.setString(0, "100001");
        Settings.setString(225, "pass1");
        Settings.setBoolean(175, false);
        Settings.save();
    }

    private static Account account() {
        return AppRoot.getProtocol().account;
    }

    /** Stores status, privacy and x-status, restarts and opens the status screen from the home menu. */
    private static void open(int status, int privacy, int xStatus) throws Exception {
        open(status, privacy, xStatus, false);
    }

    /** Online, it logs in from the home menu first. */
    private static void open(int status, int privacy, int xStatus, boolean online) throws Exception {
        account().setOption((byte) 0, status);
        account().setOption((byte) 1, privacy);
        account().setOption((byte) 2, xStatus);
        // Saving before the restart is what makes the new MIDlet open on these options.
        account().save();
        Emulator.restart();
        if (online) {
            // The left soft key and FIRE log in. The wait needs both the connection and a PRIVACY
            // line in the server log, so the login packets are done before a test clears it.
            Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
            Emulator.await("login and its privacy", () -> AppRoot.getProtocol().isConnected()
                    && server.log.stream().anyMatch(line -> line.startsWith("PRIVACY 100001 ")));
        }
        // The left soft key, one DOWN and FIRE open the status screen.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
        assertTrue(AppRoot.getCurrentScreen() instanceof TabbedSettingsScreen);
    }

    /** Waits until the display shows a displayable of the type (setCurrent takes effect later). */
    private static <T> T shown(final Class<T> type) throws Exception {
        Emulator.await(type.getSimpleName(), () -> type.isInstance(Emulator.display().getCurrent()));
        return type.cast(Emulator.display().getCurrent());
    }

    private static void ok(javax.microedition.lcdui.Displayable d) throws Exception {
        // Display.selectCommand serves as OK, and waiting for a Canvas shows that the box or form
        // has closed.
        Emulator.display().commandAction(Display.selectCommand, d);
        shown(Canvas.class);
    }

    private static void assertCaption(String caption) throws Exception {
        String text = Emulator.screenText();
        // The caption is the first line the screen draws.
        assertTrue(text, text.startsWith(caption + "\n"));
    }

    @Test
    public void opensOnTheStoredChoicesAndHashCyclesTheLists() throws Exception {
        // Template 5 holds a title and a text joined by a tab, so x-status 5 shows the caption
        // Film.
        account().setTemplate(5, "Film\tat the cinema");
        account().setText(0, "back soon");
        open(1, 3, 5);
        assertCaption("Away");
        Emulator.key('#');
        assertCaption("Film");
        Emulator.key('#');
        assertCaption("Visible list only");
        // After a third '#', the '*' key is expected to show the stored text 0 in an Alert.
        Emulator.key('#', '*');
        assertEquals("back soon", shown(Alert.class).getString());
    }

    @Test
    public void statusWithTextAsksForItAndInvisibleStoresAtOnce() throws Exception {
        open(0, 1, 37);
        // Six RIGHTs from status 0 land on Lunch, which asks for a text when chosen.
        Emulator.key(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertCaption("Lunch");
        Emulator.key(Emulator.FIRE);
        TextBox box = shown(TextBox.class);
        box.setString("eating");
        ok(box);
        // The entered text is stored as account text 8.
        assertEquals(8193, account().getOption((byte) 0));
        assertEquals("eating", account().getText((byte) 8));
        // Five more RIGHTs and FIRE store status 256 at once, with no text asked, and the privacy
        // becomes 3.
        Emulator.key(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals(256, account().getOption((byte) 0));
        assertEquals(3, account().getOption((byte) 1));
    }

    @Test
    public void xStatusRowOpensTheEditorAndRowZeroClearsIt() throws Exception {
        open(0, 1, 37);
        // '#' moves to the x-status list, and the row two RIGHTs on opens an InputForm editor.
        Emulator.key('#', Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        InputForm form = (InputForm) AppRoot.getCurrentScreen();
        ((TextField) form.form.get(0)).setString("Party");
        ((TextField) form.form.get(1)).setString("all night");
        // Accepting stores x-status 1, with its title and text joined by a tab as template 1.
        ok(form.form);
        assertEquals(1, account().getOption((byte) 2));
        assertEquals("Party\tall night", account().getTemplate(1));
        assertCaption("Party");
        // Two LEFTs reach row zero, and choosing it stores 37 again.
        Emulator.key(Emulator.LEFT, Emulator.LEFT, Emulator.FIRE);
        assertEquals(37, account().getOption((byte) 2));
    }

    @Test
    public void privacyRowIsAppliedAndKept() throws Exception {
        open(0, 1, 37);
        // Two '#' reach the privacy list; one RIGHT and FIRE store privacy 2, which outlives the
        // restart.
        Emulator.key('#', '#', Emulator.RIGHT, Emulator.FIRE);
        Emulator.restart();
        assertEquals(2, account().getOption((byte) 1));
    }

    @Test
    public void backReturnsToTheHomeMenu() throws Exception {
        open(0, 1, 37);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(AppRoot.getRoster().getMenu(false), AppRoot.getCurrentScreen());
    }

    @Test
    public void onlineChoicesAreSentAndAFailedSendIsReported() throws Exception {
        open(0, 1, 37, true);
        // Clears the login packets so the log holds only what the keys below send.
        server.log.clear();
        // The status change is expected to send STATUS, XSTATUS and CAPS, and the privacy change
        // two PRIVACY packets, 1 then 2.
        Emulator.key(Emulator.RIGHT, Emulator.FIRE, '#', '#', Emulator.RIGHT, Emulator.FIRE);
        Emulator.await("five packets", () -> server.log.size() == 5);
        // The dot in the pattern lets the last flags digit be any character.
        assertTrue(server.log.get(0), server.log.get(0).matches("STATUS 100001 flags=000. status=0020"));
        assertEquals("XSTATUS 100001 37 |", server.log.get(1));
        assertTrue(server.log.get(2), server.log.get(2).startsWith("CAPS 100001 "));
        assertEquals("PRIVACY 100001 1", server.log.get(3));
        assertEquals("PRIVACY 100001 2", server.log.get(4));
        // Stopping the server drops the connection, and the alert raised for that is dismissed
        // before the next change.
        server.stop();
        Alert dropped = shown(Alert.class);
        Emulator.display().commandAction(Alert.DISMISS_COMMAND, dropped);
        shown(Canvas.class);
        // With no connection, accepting a privacy change ends in an alert carrying error text 2.
        Emulator.key('#', '#', Emulator.RIGHT, Emulator.FIRE);
        Emulator.display().commandAction(Display.selectCommand, ((InputForm) AppRoot.getCurrentScreen()).form);
        assertEquals(Display.formatError(2), shown(Alert.class).getString());
    }
}
