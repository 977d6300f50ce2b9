package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import jimm.AppRoot;

/**
 * Shared commands, the copy buffer, the return target and small screens.
 */
public final class Display {
    public static final Command selectCommand = new Command(Strings.getByKey("Select"), Command.OK, 1);
    public static final Command backCommand = new Command(Strings.getByKey("Back"), Command.BACK, 2);
    public static final Command menuCommand = new Command(Strings.get(23), Command.SCREEN, 1);
    /**
     * Status codes in the order of the status screen's first list.
     */
    public static final int[] optionCodes = {0, 32, 12288, 16384, 20480, 24576, 8193, 1, 4, 16, 2, 256, 512};
    public static String faqText;
    private static final StringBuffer buffer = new StringBuffer();
    private static BaseScreen returnTarget;
    private static TextPanel textPanel;

    public static void resetBuffer() {
        buffer.setLength(0);
    }

    /**
     * Adds "from (time):" and the text; compact leaves out that header.
     */
    public static void appendMessage(String time, String from, String text, boolean compact) {
        if (!compact) {
            buffer.append(from).append(" (").append(time).append("):\n");
        }
        buffer.append(text).append('\n');
    }

    public static void setMessage(String time, String from, String text) {
        resetBuffer();
        appendMessage(time, from, text, false);
    }

    public static String getBuffer() {
        return buffer.toString();
    }

    public static String formatError(long code) {
        return Strings.getByKey("Error") + " #" + code;
    }

    public static void showMessage(String text) {
        AppRoot.showAlert(new Alert(null, text, null, AlertType.INFO));
    }

    /**
     * Shows the text on a screen of its own; Back returns to the screen shown before.
     */
    public static void showText(String text) {
        if (!isShown(textPanel)) {
            pushBack(AppRoot.getCurrentScreen());
            textPanel = new TextPanel(null);
            textPanel.addCommand(backCommand, 2);
        }
        textPanel.clearAll();
        textPanel.appendAndRefresh(text, BaseScreen.getColor(5), 0, -1);
        AppRoot.show(textPanel);
    }

    public static void addItem(ItemList list, String text, Icon icon, int id, boolean newLine) {
        if (icon != null) {
            list.addEntry(icon, null, 0, 0, id, 0);
        } else if (newLine && list.getLineCount() > 0) {
            list.newLine(id);
        }
        list.appendAndRefresh(text, BaseScreen.getColor(5), 0, id);
    }

    public static void addLocalizedItem(ItemList list, int textId, Icon icon, int id) {
        addItem(list, " " + Strings.get(textId), icon, id, false);
    }

    /**
     * The one screen to return to afterwards; each call replaces it.
     */
    public static void pushBack(BaseScreen screen) {
        returnTarget = screen;
    }

    /**
     * The screen pushed back, once, or else the home screen.
     */
    public static BaseScreen popBack() {
        BaseScreen screen = returnTarget == null ? AppRoot.getRoster() : returnTarget;
        returnTarget = null;
        return screen;
    }

    public static boolean isShown(BaseScreen screen) {
        return screen != null && AppRoot.getCurrentScreen() == screen;
    }

    /**
     * A list of the items; selecting one tells the listener its index and text.
     */
    public static void showChooser(final String[] items, final ChooserListener listener) {
        final ItemList list = new ItemList(Strings.getForm(101, 1));
        for (int i = 0; i < items.length; i++) {
            addItem(list, items[i], null, i, true);
        }
        list.addCommand(selectCommand, 1);
        list.addCommand(backCommand, 2);
        list.setListListener(new ListListener() {
            public void onListKey(ListCanvas l, int type, int keyCode, int action) {
            }

            public void onListChanged(ListCanvas l) {
            }

            public void onListSelect(ListCanvas l) {
                int idx = list.getCurrentLineId();
                listener.onChoose(idx, 0, items[idx]);
            }
        });
        list.show();
    }
}
