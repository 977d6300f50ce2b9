package unnamed;

import javax.microedition.lcdui.CommandListener;

import jimm.AppRoot;

/**
 * A list shown on its own; a listener that also takes commands gets the list's commands.
 */
public final class ItemList extends ListCanvas {
    public ItemList(String label) {
        super(label);
    }

    public void setListListener(ListListener listener) {
        listListener = listener;
        if (listener instanceof CommandListener) {
            commandListener = (CommandListener) listener;
        }
    }

    public void setKeyListener(ListListener listener) {
        keyListener = listener;
    }

    public void show() {
        AppRoot.show(this);
    }
}
