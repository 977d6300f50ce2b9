package unnamed;

import jimm.AppRoot;

/**
 * A text panel whose lines are list items: select, other keys and selection changes go to the
 * list listener and the key listener.
 */
public class ListCanvas extends TextPanel {
    public ListListener listListener;
    public ListListener keyListener;

    public ListCanvas(String label) {
        super(label);
    }

    /**
     * An empty list selects nothing.
     */
    protected void onSelect() {
        if (getLineCount() == 0) {
            return;
        }
        if (listListener != null) {
            listListener.onListSelect(this);
        } else {
            super.onSelect();
        }
    }

    public void dispatchKey(int keyCode, int type, int action) {
        if (keyListener != null) {
            keyListener.onListKey(this, type, keyCode, action);
        }
        super.dispatchKey(keyCode, type, action);
    }

    protected void onRowChanged(int idx, LineState state) {
        if (listListener != null) {
            listListener.onListChanged(this);
        }
    }

    /**
     * Black or white, whichever stands out on the colour.
     */
    public static int contrastColor(int rgb) {
        int luma = ((rgb >> 16 & 0xff) * 3 + (rgb >> 8 & 0xff) * 6 + (rgb & 0xff)) / 10;
        return luma > 127 ? 0x000000 : 0xffffff;
    }

    /**
     * Lines keep the colours they were made with, so the contact list is made again for a new
     * palette or skin.
     */
    public static void refreshAll() {
        AppRoot.getRoster().rebuild();
        BaseScreen screen = AppRoot.getCurrentScreen();
        if (screen != null) {
            screen.refresh();
        }
    }
}
