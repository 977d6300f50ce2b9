/*
 * Draws the roster as the lines of one ListCanvas. The lines are rebuilt in full from the status
 * text, the pending requests and the account's contact Vector whenever any of them changes.
 * Actions arrive as small integer tags from the menu built by fillMenu, from the hot keys in
 * keyMap and from the touch bar, and all of them go through runAction. Line ids tie lines back to
 * data: contacts use their uin, while the status and request lines use -1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jimm.AppRoot;

/**
 * The main screen: the status line, requests waiting for an answer, and the contacts of the
 * account (line id = uin), under the date and weekday. Its menu, the hot keys (setting 14) and
 * the touch bar run the program's actions by tag.
 */
public final class HomeScreen extends ListCanvas implements CommandListener, MenuListener {
    public boolean waiting;
    private String statusText = Strings.getByKey("Offline");
    /**
     * Pairs of request and its status text.
     */
    private final Vector requests = new Vector();
    /**
     * Maps a key code to an action tag and is filled by Settings.loadKeyMap; a key found here is
     * kept out of normal list handling.
     */
    private final Hashtable keyMap = new Hashtable();
    private MenuList menu;

    public HomeScreen() {
        super(null);
        addCommand(Display.menuCommand, 1);
        commandListener = this;
        fontSize = fontSize(Settings.getInt(120));
        updateLayout();
        onTimeChanged();
        rebuild();
    }

    /**
     * Font size of a size choice 0..2 (small, medium, large).
     */
    public static int fontSize(int choice) {
        // Any choice other than 0 or 2 falls to medium, so 1 and out-of-range values look the
        // same.
        return choice == 0 ? Font.SIZE_SMALL : choice == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
    }

    /**
     * The only command added is the menu command, so any command opens the menu (tag 0).
     */
    public void commandAction(Command c, Displayable d) {
        runAction(0);
    }

    public void onMenuCommand(MenuList list, byte id) {
        runAction(id);
    }

    /**
     * Runs the action of a hot key, touch bar or menu tag.
     */
    public void runAction(int tag) {
        IcqProtocol protocol = AppRoot.getProtocol();
        ChatManager chats = AppRoot.getChats();
        switch (tag) {
        case 0:
            AppRoot.show(getMenu(true));
            break;
        case 1:
            // Tag 1 toggles the connection. A connection in progress counts as connected, so this
            // tag drops a login that has not finished.
            if (protocol.isConnected() || protocol.isConnecting()) {
                protocol.disconnect();
            } else {
                protocol.connect();
            }
            AppRoot.show(this);
            break;
        case 2:
        case 12:
            // Tags 2 and 12 open a new status screen over whatever is shown; tag 12 also feeds it
            // a '#' press first.
            TabbedSettingsScreen status = new TabbedSettingsScreen(AppRoot.getCurrentScreen(), protocol);
            if (tag == 12) {
                status.handleKeyInput(status, '#', 1, 0);
            }
            AppRoot.show(status);
            break;
        case 3:
            AppRoot.show(new TrafficScreen());
            break;
        case 4:
            AppRoot.openSettings();
            break;
        case 5:
        case 6:
            new Thread(new RequestTask(tag)).start();
            break;
        case 7:
            AppRoot.exit();
            break;
        case 8:
        case 9:
            // Tag 8 passes true and tag 9 false; both act only while a chat is current.
            if (ChatManager.current != null) {
                chats.selectAdjacent(tag == 8);
            }
            break;
        case 10:
            AppRoot.show(this);
            break;
        case 11:
        case 13:
        case 16:
            // Tags 11, 13 and 16 map to chat actions 2, 1 and 3.
            chats.handleAction(null, tag == 11 ? 2 : tag == 13 ? 1 : 3);
            break;
        case 14:
            Settings.setBoolean(166, !Settings.getBoolean(166));
            DisplayManager.applySettings();
            break;
        case 15:
            AppRoot.getDisplay().vibrate(500);
            break;
        case 17:
        case 22:
            if (ChatManager.current != null) {
                ChatManager.current.write(tag == 22);
            }
            break;
        case 18:
            Settings.setBoolean(136, !Settings.getBoolean(136));
            rebuild();
            break;
        case 19:
            AppRoot.show(this);
            // Setting the current displayable to null asks MIDP to put the application in the
            // background; this screen is made current first.
            AppRoot.getDisplay().setCurrent(null);
            break;
        case 20:
            AppRoot.openSettings();
            AppRoot.getSettings().onMenuCommand(null, (byte) 0);
            break;
        case 21:
            if (ChatManager.current != null) {
                ChatManager.current.showHistory();
            }
            break;
        case 23:
            // Cycles the turn setting through 0, 1 and 2 and back: from 2, 2 + 1 = 3 and 3 % 3 =
            // 0.
            Settings.setByte(242, (byte) ((Settings.getByte(242) + 1) % 3));
            DisplayManager.applySettings();
            break;
        default:
            break;
        }
    }

    public void dispatchKey(int keyCode, int type, int action) {
        // A mapped key acts only on press (type 1); its repeats and its release are swallowed
        // rather than passed to the list.
        Integer tag = (Integer) keyMap.get(new Integer(keyCode));
        if (tag == null) {
            super.dispatchKey(keyCode, type, action);
        } else if (type == 1) {
            runAction(tag.intValue());
        }
    }

    protected void onSelect() {
        // The line id is the contact's uin, looked up again by its decimal text; when no contact
        // matches, selection does nothing.
        Contact contact = AppRoot.getProtocol().getAccount().getContact(String.valueOf(getCurrentLineId()));
        if (contact != null) {
            contact.activate();
        }
    }

    public MenuList getMenu(boolean build) {
        // The menu is made once and kept; build refills its items, which tag 0 asks for each time.
        if (menu == null) {
            menu = new MenuList(this);
            menu.setTitle(Strings.get(23));
            menu.setListener(this);
        }
        if (build) {
            menu.build();
        }
        return menu;
    }

    void fillMenu(MenuList list) {
        IcqProtocol protocol = AppRoot.getProtocol();
        // These tags match runAction cases 1 to 7. The first item reads as disconnect while a
        // connection exists or is being made.
        list.addTextItem(protocol.isConnected() || protocol.isConnecting()
                ? Strings.getByKey("Disconnect") : Strings.get(25), Options.menuIcons.get(1), (byte) 1);
        list.addItem(82, Options.menuIcons.get(2), (byte) 2);
        list.addItem(112, Options.menuIcons.get(4), (byte) 4);
        list.addItem(116, Options.menuIcons.get(3), (byte) 3);
        list.addItem(362, Options.menuIcons.get(5), (byte) 5);
        list.addItem(122, Options.menuIcons.get(6), (byte) 6);
        list.addItem(341, Options.menuIcons.get(7), (byte) 7);
    }

    public void activate(boolean rebuildFirst) {
        if (rebuildFirst) {
            rebuild();
        }
        AppRoot.show(this);
    }

    /**
     * Makes the lines again: status, requests, then the contacts (without the offline ones while
     * setting 136 hides them) sorted by setting 244 (0 as received, 1 online first, 2 by name).
     */
    public void rebuild() {
        // The selected line id is saved and selected again at the end, so the cursor stays on the
        // same contact across a rebuild.
        int id = getCurrentLineId();
        clearAll();
        appendAndRefresh(statusText, getColor(8), 0, -1);
        for (int i = 0; i < requests.size(); i++) {
            newLine(-1);
            appendAndRefresh(((Object[]) requests.elementAt(i))[1].toString(), getColor(27), 0, -1);
        }
        Vector contacts = new Vector();
        Vector all = AppRoot.getProtocol().getAccount().contacts;
        int sort = Settings.getByte(244);
        for (int i = 0; i < all.size(); i++) {
            Contact c = (Contact) all.elementAt(i);
            if (c.status < 0 && Settings.getBoolean(136)) {
                continue;
            }
            int at = contacts.size();
            // Insertion sort: each contact moves back past those it should precede and stops at
            // the first it should not, so equal contacts keep their received order. With sort 2,
            // "al" added after "Bob" moves in front, since "al" < "bob". With sort 1, an online
            // contact moves only past offline ones. Sort 0 never moves a contact.
            while (at > 0 && sort != 0 && before(c, (Contact) contacts.elementAt(at - 1), sort)) {
                at--;
            }
            contacts.insertElementAt(c, at);
        }
        int style = Settings.getInt(125);
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            int uin = c.getKey().intValue();
            // A negative status means offline: icon 1 and colour 10. Colour 11 takes precedence
            // over both when value 70 is above 0.
            addEntry(Options.icons.get(c.status < 0 ? 1 : 0), null, 0, 0, uin, 0);
            appendAndRefresh(" " + c.name, getColor(c.getValue(70) > 0 ? 11 : c.status < 0 ? 10 : 9), style, uin);
        }
        selectLineId(id);
    }

    private static boolean before(Contact a, Contact b, int sort) {
        // Any sort value other than 1 compares the names, ignoring case.
        return sort == 1 ? a.status >= 0 && b.status < 0 : a.name.toLowerCase().compareTo(b.name.toLowerCase()) < 0;
    }

    /**
     * Contacts online and all contacts, as "online/all".
     */
    public String describe() {
        Vector all = AppRoot.getProtocol().getAccount().contacts;
        int online = 0;
        for (int i = 0; i < all.size(); i++) {
            // Each contact with a status of 0 or more counts as online: 3 online out of 5 gives
            // "3/5".
            online += ((Contact) all.elementAt(i)).status < 0 ? 0 : 1;
        }
        return online + "/" + all.size();
    }

    /**
     * Takes the hot keys and the touch bar (flag 188) from the settings.
     */
    public void updateLayout() {
        Settings.loadKeyMap(keyMap);
        // The touch bar is made only when setting 188 is on and the application offers the extra
        // menu; otherwise it is set to null.
        extraItem = Settings.getBoolean(188) && AppRoot.hasExtraMenu() ? new SubMenu(this) : null;
        refresh();
    }

    public void updateFont() {
        setFontSize(fontSize(Settings.getInt(120)));
        rebuild();
    }

    public void updateChats() {
        for (Enumeration e = AppRoot.getChats().chats.elements(); e.hasMoreElements();) {
            ((Chat) e.nextElement()).setFontSize(fontSize(Settings.getInt(121)));
        }
    }

    public void repaint() {
        refresh();
    }

    public void setStatusText(String text) {
        statusText = text;
        rebuild();
    }

    public void showStatus(String text, String caption, Object icon, Request request) {
        // An older line for the same request is removed first, so each request has at most one
        // line.
        remove(request);
        requests.addElement(new Object[] {request, caption + ": " + text});
        rebuild();
    }

    public void remove(Request request) {
        // Matching is by identity, and walking backwards keeps each removal from shifting the
        // entries still to be checked.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (((Object[]) requests.elementAt(i))[0] == request) {
                requests.removeElementAt(i);
            }
        }
        rebuild();
    }

    public void reconnect(Controller session) {
        // Only a dropped session leads to a new connect; null or a live session is ignored.
        if (session != null && session.isDropped()) {
            AppRoot.getProtocol().connect();
        }
    }

    public void onTimeChanged() {
        setTitle(DateUtil.dayText + " " + DateUtil.weekdayText());
    }

    /**
     * While waiting for the server, "..." stands at the right of the title.
     */
    public void paint(Graphics g) {
        super.paint(g);
        // The dots are drawn after the list, so they sit on top of it, right-aligned two pixels in
        // from the right edge.
        if (waiting) {
            g.setColor(getColor(4));
            g.setFont(font);
            drawString(g, "...", getScreenWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
