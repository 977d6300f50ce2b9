/*
 * Paints a header, a clipped column of rows starting at topIndex, a scroll bar and the menu bar,
 * and moves a selection through those rows by keys and pointer. Every selection change goes
 * through setSelectedIndex. It records the old index, clamps the new one, reports a new row
 * through fillLineInfo and onRowChanged plus the callback's caption update, then scrolls topIndex
 * until the row fits and repaints. Row geometry in rowAt and getVisibleCount is summed from
 * topIndex with lineHeight each time, so rows of different heights are honoured. A pointer press
 * saves its point and the top row, so the release can tell a tap from a drag.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import jimm.AppRoot;

/**
 * A titled, scrolling list of rows above the soft-key bar. Subclasses give the rows through
 * getLineCount / lineHeight / paintLine or their other names getTabCount / getTabHeight /
 * paintTab. With a screenCallback, keys and caption changes go to it.
 */
public class ScrollableScreen extends BaseScreen {
    /**
     * Centres lines and the title of text panels that ask for it.
     */
    public static boolean centerLines;
    /**
     * The title and row font, set by DisplayManager.applySettings.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, getFontStyle(), getFontSize());
    /**
     * Kept in 0..getLineCount()-1 by clampSelection; with no rows the clamp gives max(0, -1) = 0,
     * so the index is 0 even though no row 0 exists.
     */
    public int selectedIndex;
    /**
     * The first row painted; paint, rowAt and getVisibleCount all count from here.
     */
    public int topIndex;
    public int displayMode;
    /**
     * The font size of the row texts.
     */
    public int fontSize = getFontSize();
    public String label;
    public boolean dragLocked;
    /**
     * The press point and the top row at press time let a release decide whether the list moved
     * under the pointer.
     */
    public int pressX;
    private int pressY;
    private int pressTop;
    /**
     * -1 means the current press did not land on a row, which also disables drag scrolling.
     */
    private int pressRow = -1;
    /**
     * The selection before the change now in progress, set by beginScroll and compared in
     * onSelectionChanged.
     */
    private int lastIndex = -1;
    /**
     * When set, it receives every key event, including releases, and caption updates instead of
     * the default handling.
     */
    public ScreenCallback screenCallback;

    public ScrollableScreen(String label) {
        this.label = label;
    }

    public void paint(Graphics g) {
        // The fill, header and menu bar cover the whole screen height, while rows are limited to
        // the band from top to bottom.
        int width = getScreenWidth();
        int height = getAreaHeight();
        int top = getAreaTop();
        int bottom = top + getAvailableHeight();
        g.setColor(palette[1]);
        g.fillRect(0, 0, width, height);
        if (hasBackgroundImage) {
            // The image is centred horizontally and lifted by the background offset, then a
            // translucent band of the background colour is laid over it.
            g.drawImage(getBackgroundImage(), width / 2, -getBackgroundOffset(), Graphics.HCENTER | Graphics.TOP);
            fillAlphaBand(g, 0, 0, width, height, palette[1], 0, 0, Icon.alphaLevel);
        }
        fillGradient(g, palette[3], 0, 0, width, top);
        // A subclass header text wins over the label.
        String title = getHeaderText() != null ? getHeaderText() : label;
        if (title != null) {
            g.setColor(palette[4]);
            g.setFont(font);
            drawString(g, title, centerOffset(2), 1, Graphics.TOP | Graphics.LEFT);
        }
        int count = getLineCount();
        int viewWidth = getViewWidth();
        // Clipping to the row band stops a partly visible last row from drawing over the menu bar;
        // the loop stops once y reaches bottom.
        g.setClip(0, top, width, bottom - top);
        int y = top;
        for (int i = topIndex; i < count && y < bottom; i++) {
            int rowHeight = lineHeight(i);
            if (i == selectedIndex || selectInLine(i)) {
                paintHighlight(g, 0, y, viewWidth, viewWidth, rowHeight, 0, 0, 0);
            }
            paintLine(g, i, 0, y, viewWidth, rowHeight, viewWidth);
            y += rowHeight;
        }
        // The full clip must be restored, or the scroll bar and menu bar, which lie outside the
        // row band, would not show.
        g.setClip(0, 0, width, height);
        drawScrollBar(g, topIndex, top, getVisibleCount(), width - scrollBarWidth, bottom, count, false);
        paintMenuBar(g, height, width, 0, 0, 0);
    }

    /**
     * The selection highlight: only left, y, highlightWidth and rowHeight place it.
     */
    protected void paintHighlight(Graphics g, int x, int y, int width, int highlightWidth, int rowHeight,
                                  int x1, int y1, int left) {
        // The gradient runs from palette colour 6 to the same colour darkened by 32.
        fillColorGradient(g, palette[6], adjustBrightness(palette[6], -32), left, y, highlightWidth, rowHeight);
    }

    /**
     * Delegating to paintTab means a subclass may override either name and still be drawn.
     */
    protected void paintLine(Graphics g, int idx, int x, int y, int width, int height, int offset) {
        paintTab(g, idx, x, y, width, height, offset);
    }

    protected void paintTab(Graphics g, int idx, int x, int y, int width, int height, int offset) {
    }

    public int lineHeight(int idx) {
        return getTabHeight(idx);
    }

    public int getTabHeight(int idx) {
        // The default row is the font height plus 2, the same step getAreaTop and onPointerDrag
        // use.
        return font.getHeight() + 2;
    }

    public int getLineCount() {
        return getTabCount();
    }

    protected int getTabCount() {
        return 0;
    }

    public String getHeaderText() {
        return null;
    }

    protected boolean selectInLine(int idx) {
        return false;
    }

    protected void fillLineInfo(int idx, LineState state) {
        state.reset();
    }

    protected void onRowChanged(int idx, LineState state) {
    }

    protected int centerOffset(int x) {
        return x;
    }

    protected void clampScroll() {
        // With no rows the bound is -1, so max brings topIndex back to 0.
        topIndex = Math.max(0, Math.min(topIndex, getLineCount() - 1));
    }

    public void onKeyAction(int keyCode, int type) {
        handleKeyPress(keyCode, type);
    }

    public void handleKeyPress(int keyCode, int type) {
        handleKey(keyCode, type);
    }

    /**
     * Type 1 is a press, 2 a repeat and 3 a release.
     */
    public void handleKey(int keyCode, int type) {
        // The game action is worked out once and passed along, so the callback and dispatchKey see
        // the same mapping.
        int action = DisplayManager.getGameAction(keyCode, false);
        if (screenCallback != null) {
            screenCallback.handleKeyInput(this, keyCode, type, action);
        } else {
            dispatchKey(keyCode, type, action);
        }
    }

    /**
     * Up and down move one row, left and right a page; 5 and fire select.
     */
    public void dispatchKey(int keyCode, int type, int action) {
        // Releases are ignored; repeats still move the selection.
        if (type == 3) {
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            // Select fires on the press only, so holding fire does not repeat the action.
            if (type == 1) {
                onSelect();
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            moveSelection(action == Canvas.UP ? -1 : 1, true);
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // Passing ±2 pages by a screenful, and without wrapping the move stops at the first or
            // last row.
            moveSelection(action == Canvas.LEFT ? -2 : 2, false);
        }
    }

    /**
     * Runs the screen's OK command, or the callback's action.
     */
    protected void onSelect() {
        if (screenCallback != null) {
            screenCallback.executeTabAction(this);
        } else if (commandListener != null) {
            dispatchCommand(findCommand(Command.OK));
        }
    }

    /**
     * Without a listener, Back returns to the screen pushed back and Select selects.
     */
    public boolean dispatchCommand(Command command) {
        // The base class gets the command first; true is returned either way, so the caller treats
        // every command as handled.
        if (!super.dispatchCommand(command)) {
            if (command == Display.backCommand) {
                goBack();
            } else if (command == Display.selectCommand) {
                onSelect();
            }
        }
        return true;
    }

    /**
     * dir 1 or -1 moves a row, 2 or -2 a page; wrap goes round the ends.
     */
    public void moveSelection(int dir, boolean wrap) {
        int count = getLineCount();
        // dir/2 gives ±1 for a page. Example: selectedIndex 3, five rows visible, dir 2 gives 3 +
        // 5 = 8; dir -2 gives -2, which setSelectedIndex clamps to 0. Math.max keeps a page step
        // at one row or more when no row fits.
        int index = selectedIndex + (dir == 2 || dir == -2 ? dir / 2 * Math.max(1, getVisibleCount()) : dir);
        // Wrapping applies only to out-of-range indexes, so stepping up from row 0 lands on the
        // last row.
        if (wrap && index < 0) {
            index = count - 1;
        } else if (wrap && index >= count) {
            index = 0;
        }
        setSelectedIndex(index);
    }

    public void setSelectedIndex(int index) {
        // Must run before selectedIndex changes so onSelectionChanged can compare the old and new
        // index.
        beginScroll();
        selectedIndex = index;
        clampSelection();
        onSelectionChanged();
        scrollToSelection();
    }

    public void beginScroll() {
        lastIndex = selectedIndex;
    }

    public void clampSelection() {
        selectedIndex = Math.max(0, Math.min(selectedIndex, getLineCount() - 1));
    }

    public boolean isSkipped(int idx) {
        return false;
    }

    public void onSelectionChanged() {
        // The count check skips the empty list, where the clamped index 0 names no row.
        if (selectedIndex != lastIndex && selectedIndex < getLineCount()) {
            LineState state = new LineState();
            fillLineInfo(selectedIndex, state);
            onRowChanged(selectedIndex, state);
        }
        if (screenCallback != null) {
            screenCallback.updateCaption(this);
        }
    }

    public void scrollToSelection() {
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        }
        // getVisibleCount depends on topIndex, so it is taken again each step. Example with equal
        // rows and four fitting: top 0, selected 6 advances top to 3, showing rows 3 to 6. The
        // topIndex < selectedIndex test stops the loop when a row is taller than the area.
        while (topIndex < selectedIndex && selectedIndex >= topIndex + getVisibleCount()) {
            topIndex++;
        }
        clampScroll();
        refresh();
    }

    public void onPointerPressed(int x, int y) {
        // Mode 1 makes paintMenuBar a hit test on scratch graphics; true means the menu bar took
        // the press.
        if (!paintMenuBar(getScratchGraphics(), getAreaHeight(), getScreenWidth(), 1, x, y)) {
            handlePointerPressed(x, y);
        }
    }

    public void onPointerReleased(int x, int y) {
        if (!paintMenuBar(getScratchGraphics(), getAreaHeight(), getScreenWidth(), 2, x, y)) {
            handlePointerReleased(x, y);
        }
    }

    public void onPointerDragged(int x, int y) {
        handlePointerDragged(x, y);
    }

    /**
     * Selects the row under the pointer.
     */
    public void handlePointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        pressTop = topIndex;
        dragLocked = false;
        // rowAt gives -1 outside the row band or below the last row, so such a press selects
        // nothing.
        pressRow = rowAt(y);
        if (pressRow >= 0) {
            setSelectedIndex(pressRow);
        }
    }

    /**
     * A tap that did not drag selects its row's item.
     */
    public void handlePointerReleased(int x, int y) {
        // A tap selects only when it is released over the same row, the list has not scrolled
        // since the press, and no wide sideways drag happened.
        if (pressRow >= 0 && rowAt(y) == pressRow && pressTop == topIndex && !dragLocked) {
            onSelect();
        }
        pressRow = -1;
    }

    public void handlePointerDragged(int x, int y) {
        onPointerDrag(x, y);
        // A sideways move of over 80 pixels locks out the tap select until the next press.
        dragLocked |= Math.abs(x - pressX) > 80;
    }

    /**
     * A vertical drag scrolls the rows with the pointer.
     */
    public void onPointerDrag(int x, int y) {
        if (pressRow < 0) {
            return;
        }
        // Each font-height-plus-2 step of drag moves topIndex one row against the pointer. Example
        // with a 14-pixel font: step 16, a 40-pixel drag down gives 40 / 16 = 2, so topIndex
        // becomes pressTop - 2.
        topIndex = pressTop - (y - pressY) / (font.getHeight() + 2);
        clampScroll();
        refresh();
    }

    private int rowAt(int y) {
        int top = getAreaTop();
        if (y < top || y >= top + getAvailableHeight()) {
            return -1;
        }
        for (int i = topIndex; i < getLineCount(); i++) {
            // Row heights are summed from topIndex, so the result matches what paint drew.
            top += lineHeight(i);
            if (y < top) {
                return i;
            }
        }
        return -1;
    }

    public Font getFont(int style) {
        // Uses this screen's fontSize, not the shared static font.
        return Font.getFont(Font.FACE_PROPORTIONAL, style, fontSize);
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public void setTitle(String title) {
        label = title;
        refresh();
    }

    public void setCaption(String caption) {
        setTitle(caption);
    }

    public boolean isShown() {
        return AppRoot.getCurrentScreen() == this;
    }

    public void setLayoutMode(int mode) {
        displayMode = mode;
    }

    public void beginUpdate() {
        // beginUpdate and endUpdate are meant to be paired, wrapping lock and unlock.
        lock();
    }

    public void endUpdate() {
        unlock();
    }

    public void goBack() {
        AppRoot.show(Display.popBack());
    }

    /**
     * The height of the whole screen; the rows start at getAreaTop.
     */
    public int getAreaHeight() {
        return DisplayManager.getHeight();
    }

    public int getAreaTop() {
        // The header is one row of the static font, 2 pixels taller than its height.
        return font.getHeight() + 2;
    }

    public int getAreaWidth() {
        return getScreenWidth();
    }

    public int getAvailableHeight() {
        // Screen height less the header and the menu bar.
        return getAreaHeight() - getAreaTop() - getMenuHeight();
    }

    public int getViewWidth() {
        return getAreaWidth() - scrollBarWidth;
    }

    public int getContentWidth() {
        return getViewWidth();
    }

    /**
     * Rows that fit whole from topIndex.
     */
    public int getVisibleCount() {
        int space = getAvailableHeight();
        int n = 0;
        // Only rows whose full height fits are counted. Example: 100 pixels and 16-pixel rows give
        // 6, since a seventh would overrun by 12.
        for (int i = topIndex; i < getLineCount() && (space -= lineHeight(i)) >= 0; i++) {
            n++;
        }
        return n;
    }

    /**
     * Rows of the plain font height that fit, at least two.
     */
    public int getVisibleRows() {
        // Example: 100 pixels and a 14-pixel font give 100 / 16 = 6; small screens still report 2.
        return Math.max(2, getAvailableHeight() / (font.getHeight() + 2));
    }
}
