package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import jimm.AppRoot;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * The contact list of the account, as the server would hand it over, on a fresh start.
     */
    @Before
    public void twoContacts() throws Exception {
        Emulator.restart();
        ui(new Runnable() {
            public void run() {
                java.util.Vector contacts = AppRoot.getProtocol().getAccount().contacts;
                if (contacts.isEmpty()) {
                    contacts.addElement(new Contact("100002", "Bob"));
                    contacts.addElement(new Contact("100003", "Carol"));
                }
                AppRoot.getRoster().rebuild();
            }
        });
    }

    private static void ui(Runnable r) throws Exception {
        AppRoot.getDisplay().callSerially(r);
        Emulator.sync();
    }

    private static Chat open(int uin) throws Exception {
        AppRoot.getRoster().selectLineId(uin);
        Emulator.key(Emulator.FIRE);
        return (Chat) AppRoot.getCurrentScreen();
    }

    /**
     * The write box, once the display shows it.
     */
    private static TextBox box() throws Exception {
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
        assertTrue(Emulator.screenText().startsWith(" (1/1)Bob\n"));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        Emulator.key(Emulator.FIRE);
        assertSame(chat, AppRoot.getCurrentScreen());
        assertEquals(1, AppRoot.getChats().chats.size());
    }

    @Test
    public void aNewChatStartsWithTheLastFiveStoredMessages() throws Exception {
        Settings.setBoolean(164, true);
        Settings.setBoolean(142, true);
        Chat chat = open(100003);
        add(chat, true, "m1", "m2", "m3");
        add(chat, false, "m4", "m5", "m6");
        assertEquals(6, HistoryStore.getCount(chat.getContact()));
        Emulator.restart();
        open(100003);
        String text = Emulator.screenText();
        assertFalse(text, text.contains("m1"));
        assertTrue(text, text.contains("m2\n") && text.contains("m6\n") && text.contains("[" + DateUtil.formatTime(false, false, DateUtil.now(false)).substring(0, 10)));
    }

    @Test
    public void leftAndRightSwitchChatsAndTheMenuClosesThem() throws Exception {
        Settings.setBoolean(135, true);
        Chat bob = open(100002);
        Emulator.key(Emulator.SOFT_RIGHT);
        final Chat carol = open(100003);
        Emulator.key(Emulator.RIGHT);
        assertNotSame(carol, AppRoot.getCurrentScreen());
        assertSame(bob, ChatManager.current);
        Emulator.await("the slide", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return TransitionTask.running == null && !carol.transitionPending;
            }
        });
        Emulator.key(Emulator.LEFT);
        assertSame(carol, AppRoot.getCurrentScreen());
        // The menu: copy, copy all, close chat, close others, close all.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(carol, AppRoot.getCurrentScreen());
        assertTrue(Emulator.screenText().startsWith(" (1/1)Carol\n"));
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        assertFalse(AppRoot.getChats().hasChat(carol.getContact().getKey()));
        open(100002);
        Emulator.key(Emulator.SOFT_RIGHT);
        open(100003);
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
        assertEquals(own + " (" + time + "):\nworld\n", Display.getBuffer());
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
        String all = Display.getBuffer();
        assertTrue(all, all.startsWith("Bob (") && all.contains("hello") && all.endsWith("world\n"));
        Emulator.key(Emulator.FIRE);
        TextBox box = box();
        Emulator.display().commandAction(Chat.pasteCommand, box);
        Emulator.sync();
        assertEquals(all, box.getString());
    }

    private static void turn(int rotation) throws Exception {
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
            text += "word" + i + " ";
        }
        add(bob, true, text, "two", "three");
        Emulator.screenText();
        int lines = bob.getLineCount();
        int offset = ((Message) bob.getMessages().elementAt(0)).position & 0xffffff;
        assertEquals(text + "\n", bob.collectText(offset, false, 0));
        turn(1);
        Emulator.screenText();
        int turned = bob.getLineCount();
        turn(0);
        assertTrue(lines + " > " + turned, lines > turned);
        assertEquals(text + "\n", bob.collectText(offset, false, 0));
        Emulator.key('3');
        assertEquals(2, bob.getCurrentLineId());
        TextBox box = box();
        Emulator.display().commandAction(Display.backCommand, box);
        Emulator.sync();
        assertSame(bob, AppRoot.getCurrentScreen());
        Emulator.key(Emulator.SOFT_RIGHT);
        Chat carol = open(100003);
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
        assertFalse(clock.cancel());
        open(100002);
        Thread.sleep(2500);
        assertTrue(chat.clock.cancel());
    }
}
