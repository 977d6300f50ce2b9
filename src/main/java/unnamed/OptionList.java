package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of icons of the status screen: kind 0 status, 1 x-status, 2 privacy.
 */
public final class OptionList extends ScrollableScreen {
    public boolean showFrame = true;
    public int rowCount;
    public int columnCount = 1;
    public int savedSelection;
    private final TabbedSettingsScreen owner;
    private final int kind;
    private int selection;

    public OptionList(int kind, TabbedSettingsScreen owner, int selection) {
        super(null);
        this.kind = kind;
        this.owner = owner;
        this.selection = selection;
        savedSelection = selection;
        // Status screen
    }

    public void setSize(int width, int height) {
        // Status screen
    }

    public void updateLayout() {
        // Status screen
    }

    public String getSelectedText() {
        // Status screen
        return "";
    }

    public int getRowHeight(int row) {
        // Status screen
        return Icon.height;
    }

    public void paintItems(Graphics g, int top, int width, int x, int from, int to, boolean frame) {
        // Status screen
    }

    public void paintScrollBar(Graphics g, int top, int visible, int x, boolean adjust) {
        // Status screen
    }

    public int getFocusedItem() {
        // Status screen
        return selection;
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int index) {
        // Status screen
        selection = index;
    }

    public int getItemCount() {
        // Status screen
        return 0;
    }

    public void setItemChecked(int index, boolean checked) {
        // Status screen
    }

    public void handleKeyInput(ScrollableScreen screen, int key, int type, int action) {
        // Status screen
    }
}
