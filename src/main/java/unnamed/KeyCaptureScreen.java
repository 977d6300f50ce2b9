package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Waits for the key to assign: the first key pressed goes to the listener; Back returns to the
 * key list.
 */
public final class KeyCaptureScreen extends ScrollableScreen {
    private final ItemList list;
    private final KeyCaptureListener listener;

    public KeyCaptureScreen(ItemList list, String title, KeyCaptureListener listener) {
        super(title);
        this.list = list;
        this.listener = listener;
        addCommand(Display.backCommand, 2);
    }

    public void onKeyAction(int keyCode, int type) {
        if (type == 1) {
            listener.keyCaptured(keyCode);
        }
    }

    public boolean dispatchCommand(Command command) {
        list.show();
        return true;
    }
}
