/*
 * Adapts a BaseScreen to an lcdui Form. Items go straight to the form, and the screen's left and
 * right commands plus its menu commands are mirrored as Form commands. The shown vector remembers
 * exactly what was added, so each sync first removes those commands and then adds the current set
 * without duplicates. Command events from the form go back through dispatchCommand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * A screen shown as an lcdui Form: its soft-key and menu commands become the Form's commands
 * and reach the command listener.
 */
public abstract class FormBase extends BaseScreen implements CommandListener {
    public final Form form;
    private final Vector menuCommands = new Vector();
    private final Vector shown = new Vector();

    public FormBase(String title) {
        form = new Form(title);
        form.setCommandListener(this);
    }

    /**
     * The Form draws itself and takes its own keys, so painting and key handling do nothing here.
     */
    public void paint(Graphics g) {
    }

    public void onKeyAction(int keyCode, int type) {
    }

    public void append(Item item) {
        form.append(item);
    }

    public void addLabel(ItemIcon icon, Object text) {
        // The icon is not used; the text goes through String.valueOf, so null shows as "null".
        form.append(new StringItem(null, String.valueOf(text)));
    }

    /**
     * Empties the form for a new page: its items and its menu commands.
     */
    public void clearItems() {
        form.deleteAll();
        menuCommands.removeAllElements();
    }

    /**
     * A form lays itself out.
     */
    public void relayout() {
    }

    public void addMenuCommand(Command command) {
        if (!menuCommands.contains(command)) {
            menuCommands.addElement(command);
        }
        syncCommands();
    }

    public void removeMenuCommand(Command command) {
        menuCommands.removeElement(command);
        removeCommand(command);
        syncCommands();
    }

    public void onActivate() {
        syncCommands();
    }

    /**
     * The order is left command, right command, then menu commands in the order they were added. A
     * command already present is skipped, so one object used as both left and right appears only
     * once.
     */
    private void syncCommands() {
        for (int i = 0; i < shown.size(); i++) {
            form.removeCommand((Command) shown.elementAt(i));
        }
        shown.removeAllElements();
        if (leftCommand != null) {
            shown.addElement(leftCommand);
        }
        if (rightCommand != null && !shown.contains(rightCommand)) {
            shown.addElement(rightCommand);
        }
        for (int i = 0; i < menuCommands.size(); i++) {
            if (!shown.contains(menuCommands.elementAt(i))) {
                shown.addElement(menuCommands.elementAt(i));
            }
        }
        for (int i = 0; i < shown.size(); i++) {
            form.addCommand((Command) shown.elementAt(i));
        }
    }

    public void commandAction(Command c, Displayable d) {
        dispatchCommand(c);
    }
}
