/*
 * Lays out one choice of the status screen as a grid of square cells, each Icon.height + 4 pixels,
 * with as many columns as fit beside the scroll bar. selection is the focused cell and topIndex
 * the first visible row; reveal keeps the two consistent after a resize or a move. Keys move the
 * focus or hand it to the owner's neighbouring list at the grid's edges.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A grid of icons of the status screen: kind 0 status, 1 x-status, 2 privacy. The focused cell
 * is highlighted while the list is the owner's current one; the stored choice (savedSelection)
 * is framed.
 */
public final class OptionList extends ScrollableScreen {
    /**
     * Status names in the order of Display.optionCodes.
     */
    private static final String[] statusNames = {"Online", "Free for chat", "Evil", "Depression", "At home",
        "At work", "Lunch", "Away", "N/A", "Occupied", "DND", "Invisible", "Invisible for all"};
    /**
     * Privacy 1..5.
     */
    private static final String[] privacyNames = {"Visible to all", "Invisible to all", "Visible list only",
        "All but invisible list", "Contact list only"};
    public boolean showFrame = true;
    public int rowCount;
    public int columnCount = 1;
    public int savedSelection;
    private final TabbedSettingsScreen owner;
    private final int kind;
    private int selection;
    private int width;
    private int height;

    public OptionList(int kind, TabbedSettingsScreen owner, int selection) {
        super(null);
        this.kind = kind;
        this.owner = owner;
        this.selection = selection;
        savedSelection = selection;
    }

    /**
     * A height of -1 leaves room for every row.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        updateLayout();
    }

    public void updateLayout() {
        // At least one column fits. For example, if width is 100, scrollBarWidth is 4 and
        // Icon.height is 16, then 96 / 20 gives 4 columns. Rows round up, so 13 items in 4 columns
        // take 4 rows.
        columnCount = Math.max(1, (width - scrollBarWidth) / getRowHeight(0));
        rowCount = (getItemCount() + columnCount - 1) / columnCount;
        reveal();
    }

    public String getSelectedText() {
        if (kind == 0) {
            return Strings.getByKey(statusNames[selection]);
        }
        if (kind == 2) {
            return Strings.getByKey(privacyNames[selection]);
        }
        if (selection == 0) {
            return Strings.getByKey("None");
        }
        // Row k is template k - 1, except row 37, which is template 38.
        String template = ((IcqProtocol) owner.dispatcher).account.getTemplate(selection == 37 ? 38 : selection - 1);
        // A template with a non-empty title before the tab shows that title; otherwise the cell
        // shows a numbered fallback label.
        if (template != null && template.indexOf('\t') > 0) {
            return template.substring(0, template.indexOf('\t'));
        }
        return Strings.get(18) + " " + selection;
    }

    public int getRowHeight(int row) {
        return Icon.height + 4;
    }

    public int getAreaHeight() {
        return height < 0 ? rowCount * getRowHeight(0) : height;
    }

    public int getVisibleCount() {
        return Math.min(rowCount - topIndex, getAreaHeight() / getRowHeight(0));
    }

    public void paintItems(Graphics g, int top, int width, int x, int from, int to, boolean frame) {
        int size = getRowHeight(0);
        // Drawing starts at the first cell of the top visible row and stops after the last visible
        // row or the last item, so a partly filled final row is drawn short.
        int end = Math.min(getItemCount(), (topIndex + getVisibleCount()) * columnCount);
        for (int i = topIndex * columnCount; i < end; i++) {
            int cx = x + (i % columnCount) * size;
            int cy = top + (i / columnCount - topIndex) * size;
            // The focus fill appears only while the owner reports this grid as its current list,
            // but the saved-choice frame is drawn in either case.
            if (i == selection && owner.currentList() == this) {
                g.setColor(palette[13]);
                g.fillRect(cx, cy, size, size);
            }
            if (i == savedSelection) {
                g.setColor(palette[5]);
                g.drawRect(cx, cy, size - 1, size - 1);
            }
            // The x-status grid uses the menu strip. Status icons are the first cells of the main
            // strip and privacy icons follow from cell 13; get returns null past the strip's end,
            // and those cells are left empty.
            Icon icon = kind == 1 ? Options.menuIcons.get(i) : Options.icons.get(kind == 0 ? i : 13 + i);
            if (icon != null) {
                icon.draw(g, cx + 2, cy + 2);
            }
        }
    }

    public void paintScrollBar(Graphics g, int top, int visible, int x, boolean adjust) {
        drawScrollBar(g, topIndex, top, visible, x + width - scrollBarWidth, visible * getRowHeight(0), rowCount,
                adjust);
    }

    public int getFocusedItem() {
        return selection;
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int index) {
        selection = Math.max(0, Math.min(index, getItemCount() - 1));
        reveal();
        owner.updateCaption(owner);
    }

    /**
     * Scrolls the focused row into view.
     */
    private void reveal() {
        int row = selection / columnCount;
        int visible = Math.max(1, getAreaHeight() / getRowHeight(0));
        // Scrolls up so the row is not above the top, then down just far enough to make it the
        // last visible row. For example, with 3 visible rows, topIndex 0 and row 4, topIndex
        // becomes 2.
        topIndex = Math.max(0, Math.min(topIndex, row));
        if (row >= topIndex + visible) {
            topIndex = row - visible + 1;
        }
    }

    public int getItemCount() {
        return kind == 0 ? Display.optionCodes.length : kind == 1 ? 38 : 5;
    }

    public void setItemChecked(int index, boolean checked) {
        savedSelection = checked ? index : -1;
    }

    /**
     * Arrows move the focus, across into the next or previous list at the edges; 5 and fire
     * choose the focused item.
     */
    public void handleKeyInput(ScrollableScreen screen, int key, int type, int action) {
        if (type == 3) {
            return;
        }
        if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            if (type == 1) {
                owner.executeTabAction(owner);
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            int next = selection + (action == Canvas.UP ? -columnCount : columnCount);
            // The bound is rows times columns, so moving down from the last row leaves the grid
            // even when that row is partly filled. A move into an empty cell of a partial last row
            // stays here, and setSelection clamps it to the last item.
            if (next < 0 || next >= rowCount * columnCount) {
                // nextTab and previousTab carry the column over from the selection outside the grid.
                selection = next;
                if (next < 0) {
                    owner.previousTab(true);
                } else {
                    owner.nextTab(true);
                }
            } else {
                setSelection(next);
            }
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            int next = selection + (action == Canvas.LEFT ? -1 : 1);
            // Left and right step one item at a time, so they wrap across rows, and they leave the
            // grid only before the first item or after the last.
            if (next < 0) {
                owner.previousTab(false);
            } else if (next >= getItemCount()) {
                owner.nextTab(false);
            } else {
                setSelection(next);
            }
        }
    }
}
