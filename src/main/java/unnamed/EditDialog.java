package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;

/**
 * The x-status title and text editor of the status screen.
 */
public final class EditDialog implements CommandListener, Runnable {
    public InputForm form;
    public Dispatcher dispatcher;
    public TabbedSettingsScreen owner;
    public TextField nameField;
    public TextField valueField;
    public int index;

    public EditDialog(Dispatcher dispatcher, TabbedSettingsScreen owner) {
        this.dispatcher = dispatcher;
        this.owner = owner;
    }

    /**
     * The stored x-status "title\ttext", or null.
     */
    public String getTemplate(int index) {
        return ((IcqProtocol) dispatcher).account.getTemplate(index);
    }

    /**
     * OK stores the title and text as x-status index and makes it current; both return to the
     * status screen pushed back.
     */
    public void commandAction(Command c, Displayable d) {
        AppRoot.show(Display.popBack());
        if (c == Display.selectCommand) {
            // Runs once the owner is on screen, so that the alert of a failed send stays on top.
            AppRoot.getDisplay().callSerially(this);
        }
    }

    public void run() {
        dispatcher.setTemplate(index, nameField.getString(), valueField.getString());
        owner.loadFormat();
        owner.updateCaption(owner);
    }
}
