package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * The form of the settings pages. Its text items (the files page) act like buttons: selecting
 * one tells the item state listener.
 */
public final class SettingsForm extends FormBase implements ItemCommandListener {
    private ItemStateListener stateListener;

    public SettingsForm(String title, Command ok, Command back) {
        super(title);
        addCommand(ok, 1);
        addCommand(back, 2);
    }

    public void append(Item item) {
        super.append(item);
        if (item instanceof StringItem) {
            item.setDefaultCommand(Display.selectCommand);
            item.setItemCommandListener(this);
        }
    }

    public void commandAction(Command c, Item item) {
        stateListener.itemStateChanged(item);
    }

    public void appendText(String text) {
        form.append(text);
    }

    public void setStateListener(ItemStateListener listener) {
        stateListener = listener;
        form.setItemStateListener(listener);
    }
}
