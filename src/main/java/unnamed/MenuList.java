/*
 * Builds a menu with one text line per item and keeps each item's byte id in ids at the same
 * position as its line, so the current line id maps back to the item's id. Select and every
 * command except Back report that id to the menu listener, while Back, goBack and close show the
 * previous screen. build clears the menu and refills it through the home screen when that is the
 * previous screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import jimm.AppRoot;

/**
 * Items of icon and text with a byte id; select tells the menu listener, back shows the previous
 * screen. Line ids are item positions.
 */
public final class MenuList extends ListCanvas {
    private final Vector ids = new Vector();
    private BaseScreen previous;
    private MenuListener listener;

    public MenuList(BaseScreen previous) {
        super(null);
        this.previous = previous;
        addCommand(Display.selectCommand, 1);
        addCommand(Display.backCommand, 2);
    }

    /**
     * Opened from the home menu, the menu returns to it.
     */
    public void onActivate() {
        BaseScreen shown = AppRoot.getCurrentScreen();
        // While another menu opened from the home screen is still shown, this menu returns to that
        // menu instead of to its own previous screen.
        if (shown instanceof MenuList && shown != this && ((MenuList) shown).previous instanceof HomeScreen) {
            previous = shown;
        }
    }

    public void removeAll() {
        clearAll();
        ids.removeAllElements();
    }

    public void addItem(int textId, Icon icon, byte id) {
        addTextItem(Strings.get(textId), icon, id);
    }

    public void addTextItem(String text, Icon icon, byte id) {
        int line = ids.size();
        ids.addElement(new Byte(id));
        // An icon entry starts the item's line; without an icon, every item but the first starts
        // its line explicitly.
        if (icon != null) {
            addEntry(icon, null, 0, 0, line, 0);
        } else if (line > 0) {
            newLine(line);
        }
        appendAndRefresh(" " + text, getColor(26), 0, line);
    }

    public void addAction(int textId, byte id) {
        addItem(textId, null, id);
    }

    public void addTextAction(String text, byte id) {
        addTextItem(text, null, id);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void selectById(byte id) {
        selectLineId(ids.indexOf(new Byte(id)));
    }

    public byte getSelectedId() {
        int line = getCurrentLineId();
        // With no current line the result is -1.
        return line < 0 ? -1 : ((Byte) ids.elementAt(line)).byteValue();
    }

    protected void onSelect() {
        if (listener != null && ids.size() > 0) {
            listener.onMenuCommand(this, getSelectedId());
        }
    }

    public boolean dispatchCommand(Command command) {
        if (command == Display.backCommand) {
            close();
        } else {
            onSelect();
        }
        return true;
    }

    public void goBack() {
        close();
    }

    public void close() {
        AppRoot.show(previous);
    }

    public BaseScreen getPrevious() {
        return previous;
    }

    public void setPrevious(BaseScreen previous) {
        this.previous = previous;
    }

    /**
     * Fills the menu again; the home screen's menu is filled by the home screen.
     */
    public void build() {
        removeAll();
        if (previous instanceof HomeScreen) {
            ((HomeScreen) previous).fillMenu(this);
        }
    }
}
