package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;

/**
 * One conversation screen. Each message is a header line (delivery mark, sender and time) and
 * its text, all with the message index as line id. Select, 5 or a digit key opens the write
 * box, left and right switch chats, the left soft key opens the chat's menu, the right one
 * returns to the home screen.
 */
public final class Chat extends TextPanel implements CommandListener, MenuListener {
    static final Command sendCommand = new Command(Strings.getByKey("Send"), Command.OK, 1);
    static final Command pasteCommand = new Command(Strings.get(51), Command.SCREEN, 2);
    private static long lastCookie = System.currentTimeMillis();
    private final Contact contact;
    private final Vector messages = new Vector();
    private TextBox box;
    /**
     * The clock refresh while the chat is shown.
     */
    RequestTask clock;

    public Chat(String header, Contact contact) {
        super(header);
        this.contact = contact;
        setSelectable(true);
        setFontSize(HomeScreen.fontSize(Settings.getInt(121)));
        addCommand(Display.menuCommand, 1);
        addCommand(Display.backCommand, 2);
        commandListener = this;
    }

    public Vector getMessages() {
        return messages;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * A message from the contact arrived: it goes to the contact's chat, unread while the chat is
     * not shown, and the contact's client gets the ack.
     */
    public static void receive(Contact contact, String text, long cookie) {
        Chat chat = AppRoot.getChats().openChat(contact);
        chat.addMessage(true, text, 0L);
        if (!chat.isShown()) {
            contact.setValue(70, contact.getValue(70) + 1);
        }
        AppRoot.getSession().sendAck(contact.uin, cookie);
    }

    public static int getHeaderColor(boolean incoming, boolean history) {
        return getColor(history ? 22 : incoming ? 17 : 16);
    }

    /**
     * Shows the message, marked (setting 170) when it has a cookie, and keeps it in the history
     * (setting 164).
     */
    void addMessage(boolean incoming, String text, long cookie) {
        int index = messages.size();
        Message message = new Message();
        message.time = DateUtil.now(false);
        String from = incoming ? contact.name : AppRoot.getProtocol().getAccount().getOwnNick();
        String header = from + " (" + DateUtil.formatTime(true, Settings.getBoolean(172), message.time) + "):";
        if (cookie != 0L && Settings.getBoolean(170)) {
            addEntry(Options.icons.get(19), null, 0, 0, index, cookie);
            header = " " + header;
        } else {
            addEntry(null, "", 0, 0, index, 0L);
        }
        appendAndRefresh(header, getHeaderColor(incoming, false), 0, index);
        newLine(index);
        message.position = collectText(0, false, index).length() | (incoming ? 0x1000000 : 0);
        messages.addElement(message);
        Painter.appendText(this, text, 0, getColor(incoming ? 19 : 18), index);
        selectLineId(index);
        if (Settings.getBoolean(164)) {
            LogEntry entry = new LogEntry();
            String stamp = DateUtil.formatTime(false, true, message.time);
            entry.date = stamp.substring(0, stamp.indexOf(' '));
            entry.time = stamp.substring(stamp.indexOf(' ') + 1);
            entry.subject = from;
            entry.type = (byte) (incoming ? 0 : 1);
            entry.text = text;
            HistoryStore.add(contact, entry);
        }
    }

    /**
     * Shows the message and sends it; its Request waits for the ack.
     */
    private void send(String text) {
        if (!AppRoot.getProtocol().isConnected()) {
            Display.showMessage(Strings.get(571));
            return;
        }
        long cookie = ++lastCookie;
        addMessage(false, text, cookie);
        new Request(this, text, cookie);
    }

    public void commandAction(Command c, Displayable d) {
        if (d == null) {
            if (c == Display.menuCommand) {
                MenuList menu = new MenuList(this);
                menu.setTitle(Strings.get(23));
                menu.setListener(this);
                menu.addAction(22, (byte) 4);
                menu.addTextAction(Strings.getByKey("Copy all"), (byte) 5);
                menu.addAction(29, (byte) 1);
                menu.addAction(315, (byte) 2);
                menu.addAction(280, (byte) 3);
                AppRoot.show(menu);
            } else {
                AppRoot.show(AppRoot.getRoster());
            }
        } else if (c == pasteCommand) {
            String text = Display.getBuffer();
            box.insert(text.substring(0, Math.min(text.length(), box.getMaxSize() - box.size())), box.getCaretPosition());
        } else {
            if (c == sendCommand && box.size() > 0) {
                send(box.getString());
            }
            AppRoot.show(this);
        }
    }

    /**
     * 1, 2, 3 close this chat, the others, all; 4 copies the selected message, 5 the chat.
     */
    public void onMenuCommand(MenuList menu, byte id) {
        ChatManager chats = AppRoot.getChats();
        if (id > 3) {
            chats.copyMessages(id == 5, contact.getKey(), contact.name);
        } else {
            chats.handleAction(contact, id);
        }
        AppRoot.show(id == 1 || id == 3 ? (BaseScreen) AppRoot.getRoster() : this);
    }

    protected void onSelect() {
        box = new TextBox(contact.name, null, 1000, TextField.ANY);
        box.addCommand(sendCommand);
        box.addCommand(pasteCommand);
        box.addCommand(Display.backCommand);
        box.setCommandListener(this);
        AppRoot.getDisplay().setCurrent(box);
    }

    /**
     * Opens the write box; a quote puts the selected message in it, as copy and paste do.
     */
    void write(boolean quote) {
        if (quote) {
            AppRoot.getChats().copyMessages(false, contact.getKey(), contact.name);
        }
        onSelect();
        if (quote) {
            commandAction(pasteCommand, box);
        }
    }

    /**
     * Shows the contact's stored history on a text screen.
     */
    void showHistory() {
        StringBuffer text = new StringBuffer();
        int count = HistoryStore.getCount(contact);
        for (int i = 0; i < count; i++) {
            LogEntry entry = HistoryStore.getEntry(contact, i);
            text.append(entry.subject).append(" (").append(entry.date).append(' ').append(entry.time)
                    .append("):\n").append(entry.text).append('\n');
        }
        Display.showText(text.toString());
    }

    /**
     * A digit key selects its message and then fires; firing opens the write box.
     */
    protected void fireKey(int type) {
        onSelect();
    }

    public void dispatchKey(int keyCode, int type, int action) {
        if (action != Canvas.LEFT && action != Canvas.RIGHT) {
            super.dispatchKey(keyCode, type, action);
        } else if (type == 1) {
            AppRoot.getChats().selectAdjacent(action == Canvas.RIGHT);
            if (Settings.getBoolean(135)) {
                startTransition(ChatManager.current);
            }
        }
    }

    /**
     * Takes its place in the title and starts the clock refresh.
     */
    public void onActivate() {
        AppRoot.getChats().updateTitle(contact.getKey());
        if (clock != null) {
            clock.cancel();
        }
        clock = new RequestTask(this);
        AppRoot.getTimer().schedule(clock, 1000L, 1000L);
    }

    /**
     * Wraps the text again when the width changed, and slides while a transition runs.
     */
    public void paint(Graphics g) {
        relayout();
        TransitionTask slide = TransitionTask.running;
        int shift = slide == null ? 0 : slide.shift(g);
        g.translate(shift, 0);
        super.paint(g);
        g.translate(-shift, 0);
    }
}
