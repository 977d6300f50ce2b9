package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * The x-status title and text editor of the status screen.
 */
public final class EditDialog implements CommandListener {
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

    public String getTemplate(int index) {
        // Status screen
        return null;
    }

    public void commandAction(Command c, Displayable d) {
        // Status screen
    }
}
