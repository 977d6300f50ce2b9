/*
 * Checks chats end to end by driving the app in an emulator against a local ICQ server: opening
 * and reusing chats, sending and receiving with delivery marks, resends and failures, stored
 * history, switching and closing chats, copy and paste, rewrapping, and the chat clock. Before
 * each test Alice logs in afresh. Tests that need Bob online open a Peer, a raw socket that writes
 * FLAP frames itself and reads replies. Changes to the UI go through ui, which runs them on the
 * display thread and then waits so assertions see their effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import jimm.AppRoot;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.IcqServer;

public class ChatTest {
    private static IcqServer server;

    @BeforeClass
    public static void startServerAndEmulator() throws Exception {
        // One server for all tests; each test restarts only the app.
        server = Emulator.startWithServer();
    }

    /**
     * Alice (100001) logged in from the home menu, her contacts Bob and Carol on the home screen.
     */
    @Before
    public void login() throws Exception {
        // Saved before the restart so that the restarted MIDlet reads this account and password.
        Settings.setString(0, "100001");
        Settings.setString(225, "pass1");
        Settings.save();
        Emulator.restart();
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        // Waiting for Carol on screen as well as the connection means the contact list has
        // arrived.
        Emulator.await("login", () -> AppRoot.getProtocol().isConnected() && Emulator.screenText().contains(" Carol"));
        // Cleared so that counts of log lines in a test see only that test's packets.
        server.log.clear();
    }

    /**
     * Bob (100002) logged in with a socket of his own, sending the app's own packets.
     */
    private static final class Peer {
        private final DataInputStream in;
        private final DataOutputStream out;

        Peer() throws Exception {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            // A ten-second read timeout makes read fail instead of hanging when an expected packet
            // never comes.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            flap(1, PacketFactory.loginPacket("100002", "pass2"));
            // Waits for the server's log so Bob is online before the test sends anything to him.
            Emulator.await("Bob's login", () -> server.log.contains("LOGIN 100002 ok"));
        }

        void flap(int channel, byte[] data) throws IOException {
            // FLAP header: 0x2A, the channel, a zero sequence number, then the data length high
            // byte first; 300 bytes give 1 and 44.
            out.write(new byte[] {0x2A, (byte) channel, 0, 0, (byte) (data.length >> 8), (byte) data.length});
            out.write(data);
            out.flush();
        }

        /**
         * The next SNAC of the family and subtype.
         */
        Record read(int family, int subtype) throws IOException {
            while (true) {
                // The first short holds 0x2A and the channel, the second the sequence number;
                // neither is checked.
                in.readShort();
                in.readShort();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                Record record = new Record(2, data);
                // Any other SNAC is dropped and the loop reads on; the socket timeout ends a wait
                // for one that never comes.
                if (record.family == family && record.subtype == subtype) {
                    return record;
                }
            }
        }
    }

    private static void ui(Runnable r) throws Exception {
        AppRoot.getDisplay().callSerially(r);
        // callSerially only queues the runnable, so the sync is what makes its effect visible to
        // the caller.
        Emulator.sync();
    }

    private static Chat open(int uin) throws Exception {
        // Roster lines carry the uin as their id, so selecting by uin and pressing FIRE opens that
        // contact's chat.
        ui(() -> AppRoot.getRoster().selectLineId(uin));
        Emulator.key(Emulator.FIRE);
        return (Chat) AppRoot.getCurrentScreen();
    }

    /**
     * The write box, once the display shows it.
     */
    private static TextBox box() throws Exception {
        // The write box appears after the key event has been handled, so it is polled for rather
        // than read at once.
        Emulator.await("the write box", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Emulator.display().getCurrent() instanceof TextBox;
            }
        });
        return (TextBox) Emulator.display().getCurrent();
    }

    private static void add(final Chat chat, final boolean incoming, final String... texts) throws Exception {
        ui(new Runnable() {
            public void run() {
                for (String text : texts) {
                    chat.addMessage(incoming, text, 0L);
                }
            }
        });
    }

    @Test
    public void selectingAContactOpensItsChatAndAgainReusesIt() throws Exception {
        Emulator.key(Emulator.DOWN, Emulator.FIRE);
        Chat chat = (Chat) AppRoot.getCurrentScreen();
        // The header gives the chat's place among open chats, 1 of 1, then the contact.
        assertTrue(Emulator.screenText().startsWith(" (1/1)Bob\n"));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        // The same line still selected, FIRE returns the chat object made before and opens no
        // second one.
        Emulator.key(Emulator.FIRE);
        assertSame(chat, AppRoot.getCurrentScreen());
        assertEquals(1, AppRoot.getChats().chats.size());
    }

    /**
     * The icon that marks the delivery of the message: 19 sent, 20 at the server, 21 delivered,
     * 22 failed.
     */
    private static int mark(Chat chat, int message) throws Exception {
        int line = 0;
        // A message's lines carry its index in the chat as lineId; the first such line holds the
        // mark.
        while (chat.getLine(line).lineId != message) {
            line++;
        }
        Field x = Icon.class.getDeclaredField("x");
        x.setAccessible(true);
        // The icon's private x offset divided by Icon.height gives its index; an x of 20 heights
        // means 20, at the server.
        return x.getInt(chat.getLine(line).getItem(0).icon) / Icon.height;
    }

    /**
     * Writes the text in the chat's write box and sends it.
     */
    private static void send(String text) throws Exception {
        Emulator.key(Emulator.FIRE);
        TextBox box = box();
        box.setString(text);
        // Acts as if the user chose the send command on the box.
        Emulator.display().commandAction(Chat.sendCommand, box);
        Emulator.sync();
    }

    @Test
    public void messagesGoBothWaysAndTheMarkFollowsTheAcks() throws Exception {
        Settings.setBoolean(170, true);
        Peer bob = new Peer();
        // Channel 2 carries SNACs; Bob's message to Alice carries cookie 77.
        bob.flap(2, PacketFactory.messagePacket("100001", "hi Alice", 77L));
        // The server's reply to Bob in family 4, subtype 0x0B must carry cookie 77 back.
        assertEquals(77L, bob.read(4, 0x0B).u64());
        Emulator.await("unread", () -> AppRoot.getChats().hasChat(new Integer(100002)));
        Chat chat = open(100002);
        assertTrue(Emulator.screenText().contains("hi Alice\n"));
        send("hi Bob");
        // Alice's message reaches Bob in family 4, subtype 7: the cookie, a 16-bit field that is
        // skipped, the sender's uin, then the text.
        Record message = bob.read(4, 7);
        long cookie = message.u64();
        message.u16();
        assertEquals("100001", message.uin());
        assertEquals("hi Bob", message.text(2));
        // Bob's message is index 0, so Alice's reply is index 1; 20 is the mark once the server
        // has acknowledged it.
        Emulator.await("the server's ack", () -> mark(chat, 1) == 20);
        // Bob's acknowledgement uses the cookie he was given, which moves the mark to 21.
        bob.flap(2, PacketFactory.ackPacket("100001", cookie));
        Emulator.await("Bob's ack", () -> mark(chat, 1) == 21);
    }

    @Test
    public void aMessageWithoutAckIsShownResentAndMarkedFailed() throws Exception {
        Settings.setBoolean(170, true);
        Settings.setInt(91, 2);
        Settings.setInt(94, 1);
        // Bob is online but never acknowledges, so the message stays pending.
        new Peer();
        Chat chat = open(100002);
        send("anyone?");
        Emulator.key(Emulator.SOFT_RIGHT);
        // The roster shows the pending message as the contact name followed by string 41.
        String waiting = "Bob: " + Strings.get(41);
        Emulator.await("the request", () -> Emulator.screenText().contains(waiting));
        // The same soft-left, FIRE path disconnects here and connects again below.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        Emulator.await("the disconnect", () -> !AppRoot.getProtocol().isConnected());
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        Emulator.await("a new session", () -> AppRoot.getProtocol().isConnected());
        // Two MSG lines: the first send and one resend in the new session.
        Emulator.await("the resend", () -> server.log.stream().filter(l -> l.startsWith("MSG 100001 100002")).count() == 2);
        Emulator.await("the failure", () -> mark(chat, 0) == 22);
        // Once the message is marked failed, the pending line leaves the roster.
        assertFalse(Emulator.screenText().contains(waiting));
    }

    @Test
    public void aMessageToAnOfflineContactFailsAtOnceAndIsNotResent() throws Exception {
        Settings.setBoolean(170, true);
        Settings.setInt(91, 1);
        Chat chat = open(100003);
        send("there?");
        Emulator.await("the error", () -> mark(chat, 0) == 22);
        // A pause long enough for a resend to show; only the first send may be in the log.
        Thread.sleep(2500);
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("MSG ")).count());
    }

    @Test
    public void aNewChatStartsWithTheLastFiveStoredMessages() throws Exception {
        Settings.setBoolean(164, true);
        Settings.setBoolean(142, true);
        Chat chat = open(100003);
        add(chat, true, "m1", "m2", "m3");
        add(chat, false, "m4", "m5", "m6");
        // All six messages, incoming and outgoing, are in the store before the restart.
        assertEquals(6, HistoryStore.getCount(chat.getContact()));
        // After a restart no chat is open, so opening Carol builds a new chat from stored history.
        Emulator.restart();
        open(100003);
        String text = Emulator.screenText();
        assertFalse(text, text.contains("m1"));
        // m2 to m6 are the last five; the bracket and first ten characters of the current time
        // come from the stored messages' stamps.
        assertTrue(text, text.contains("m2\n") && text.contains("m6\n") && text.contains("[" + DateUtil.formatTime(false, false, DateUtil.now(false)).substring(0, 10)));
    }

    @Test
    public void leftAndRightSwitchChatsAndTheMenuClosesThem() throws Exception {
        Settings.setBoolean(135, true);
        Chat bob = open(100002);
        Emulator.key(Emulator.SOFT_RIGHT);
        final Chat carol = open(100003);
        // RIGHT makes Bob current in the chat manager at once, while the screen switches only when
        // the slide ends.
        Emulator.key(Emulator.RIGHT);
        assertNotSame(carol, AppRoot.getCurrentScreen());
        assertSame(bob, ChatManager.current);
        Emulator.await("the slide", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // Both the running slide and Carol's pending transition must be over before LEFT,
                // or the key would come mid-slide.
                return TransitionTask.running == null && !carol.transitionPending;
            }
        });
        Emulator.key(Emulator.LEFT);
        assertSame(carol, AppRoot.getCurrentScreen());
        // The menu: copy, copy all, close chat, close others, close all.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // "Close others" keeps Carol open and shown, now the only chat.
        assertSame(carol, AppRoot.getCurrentScreen());
        assertTrue(Emulator.screenText().startsWith(" (1/1)Carol\n"));
        // "Close chat" returns to the roster and removes Carol's chat.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        assertFalse(AppRoot.getChats().hasChat(carol.getContact().getKey()));
        open(100002);
        Emulator.key(Emulator.SOFT_RIGHT);
        open(100003);
        // With two chats open, "close all", the fifth item, leaves none.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        assertTrue(AppRoot.getChats().chats.isEmpty());
    }

    @Test
    public void aMessageOrTheChatIsCopiedAndPastedIntoTheWriteBox() throws Exception {
        Chat chat = open(100002);
        add(chat, true, "hello");
        add(chat, false, "world");
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        String time = DateUtil.formatTime(true, true, ((Message) chat.getMessages().elementAt(1)).time);
        String own = AppRoot.getProtocol().getAccount().getOwnNick();
        // "Copy" takes the last message: sender's nick, time in brackets, a newline, the text and
        // a newline.
        assertEquals(own + " (" + time + "):\nworld\n", Display.getBuffer());
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
        String all = Display.getBuffer();
        String first = DateUtil.formatTime(true, true, ((Message) chat.getMessages().elementAt(0)).time);
        // "Copy all" joins the copied messages with an empty line between them.
        assertEquals("Bob (" + first + "):\nhello\n\n" + own + " (" + time + "):\nworld\n", all);
        Emulator.key(Emulator.FIRE);
        TextBox box = box();
        // Paste puts the whole buffer into the write box.
        Emulator.display().commandAction(Chat.pasteCommand, box);
        Emulator.sync();
        assertEquals(all, box.getString());
    }

    private static void turn(int rotation) throws Exception {
        // Rotation is stored in byte setting 242; applying it on the display thread changes the
        // chat's width.
        Settings.setByte(242, (byte) rotation);
        ui(new Runnable() {
            public void run() {
                DisplayManager.applySettings();
            }
        });
    }

    @Test
    public void theTextWrapsAgainAfterAWidthChangeAndKeysSelectMessages() throws Exception {
        Chat bob = open(100002);
        String text = "";
        for (int i = 0; i < 40; i++) {
            // Forty words make a message far wider than the screen, so it wraps over many lines.
            text += "word" + i + " ";
        }
        add(bob, true, text, "two", "three");
        Emulator.screenText();
        int lines = bob.getLineCount();
        // The low 24 bits of a message's position are its text offset, from which collectText
        // rebuilds it whatever the wrapping.
        int offset = ((Message) bob.getMessages().elementAt(0)).position & 0xffffff;
        assertEquals(text + "\n", bob.collectText(offset, false, 0));
        turn(1);
        Emulator.screenText();
        int turned = bob.getLineCount();
        turn(0);
        Emulator.screenText();
        // Rotation 1 gave fewer lines, so the text was rewrapped for the wider screen; the
        // original count holds after turning back.
        assertTrue(lines + " > " + turned, lines > turned);
        assertEquals(text + "\n", bob.collectText(offset, false, 0));
        Emulator.key('3');
        // Key '3' selects message 2, the last of the three, and the write box then opens.
        assertEquals(2, bob.getCurrentLineId());
        TextBox box = box();
        Emulator.display().commandAction(Display.backCommand, box);
        Emulator.sync();
        assertSame(bob, AppRoot.getCurrentScreen());
        Emulator.key(Emulator.SOFT_RIGHT);
        Chat carol = open(100003);
        // A drag of 150 pixels to the left leaves Carol's chat for another one.
        Emulator.display().pointerPressed(200, 100);
        Emulator.display().pointerDragged(50, 100);
        Emulator.display().pointerReleased(50, 100);
        Emulator.sync();
        assertNotSame(carol, AppRoot.getCurrentScreen());
    }

    @Test
    public void theClockRefreshEndsWhenTheChatIsHidden() throws Exception {
        Chat chat = open(100002);
        RequestTask clock = chat.clock;
        Emulator.key(Emulator.SOFT_RIGHT);
        Thread.sleep(2500);
        // The task kept from the first showing is stopped once the chat is hidden, so cancel
        // returns false; reopening makes a new task, and its cancel returns true.
        assertFalse(clock.cancel());
        open(100002);
        Thread.sleep(2500);
        assertTrue(chat.clock.cancel());
    }
}
