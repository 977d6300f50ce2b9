package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * The form of the settings pages. Its text items (the files page) act like buttons: each is a
 * command of the form, and choosing it tells the item state listener. A choice tells it only
 * when its selection changed (the host's form also tells it when a popup is merely opened).
 */
public final class SettingsForm extends FormBase implements ItemStateListener {
    private ItemStateListener stateListener;
    private final Hashtable items = new Hashtable();
    private final Hashtable selections = new Hashtable();

    public SettingsForm(String title, Command ok, Command back) {
        super(title);
        addCommand(ok, 1);
        addCommand(back, 2);
    }

    public void append(Item item) {
        super.append(item);
        if (item instanceof ChoiceGroup) {
            selections.put(item, selection((ChoiceGroup) item));
        } else if (item instanceof StringItem) {
            Command command = new Command(item.getLabel(), Command.ITEM, 3);
            items.put(command, item);
            form.addCommand(command);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (items.containsKey(c)) {
            stateListener.itemStateChanged((Item) items.get(c));
        } else {
            super.commandAction(c, d);
        }
    }

    public void appendText(String text) {
        form.append(text);
    }

    public void setStateListener(ItemStateListener listener) {
        stateListener = listener;
        form.setItemStateListener(this);
    }

    public void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            String now = selection((ChoiceGroup) item);
            if (now.equals(selections.put(item, now))) {
                return;
            }
        }
        stateListener.itemStateChanged(item);
    }

    private static String selection(ChoiceGroup choice) {
        boolean[] flags = new boolean[choice.size()];
        choice.getSelectedFlags(flags);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < flags.length; i++) {
            sb.append(flags[i] ? '1' : '0');
        }
        return sb.toString();
    }
}
