/*
 * Shows text and icons as a scrollable list of wrapped rows, each a TextLine of styled segments
 * tagged with a line id that groups the rows of one entry. Text enters through appendAndRefresh()
 * and appendParagraphs(), which break it into rows by measured font width via addText(); icons
 * come in through appendItem() and addEntry(). addEntry() can also register a segment under a long
 * key so updateLinkText() can change it later. relayout() rebuilds every row when the view width
 * changes, and selection, paging, highlighting and copying text all work per line id.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel extends ScrollableScreen {
    /**
     * Often ends with an empty TextLine opened by a line break; getLineCount() hides it, while the
     * loops over lines.size() still visit it.
     */
    private final Vector lines = new Vector(); // List<TextLine>
    /**
     * Decides what moveSelection() does past either end: wrap to the other end when true, clamp
     * otherwise.
     */
    private boolean wrapping = true;
    private boolean centered = false;
    private boolean selectable = false;
    /**
     * Created on first use by getEntryMap(); maps keys given to addEntry() to the segments they
     * registered.
     */
    private Hashtable lineMap; // Map<Long, StyledText>
    /**
     * View width at the last relayout(), so a repeat call at the same width does nothing.
     */
    private int lastWidth = -1;

    public TextPanel(String label) {
        super(label);
    }

    /**
     * The noWrap value itself is ignored; using this constructor at all turns selection
     * wrap-around off.
     */
    public TextPanel(String label, byte noWrap) {
        super(label);
        wrapping = false;
    }

    /**
     * Only a trailing row with no items, as left by a line break, is left out of the count; an
     * earlier empty row still counts.
     */
    public final int getLineCount() {
        if (lines.isEmpty()) {
            return 0;
        }
        int count = lines.size();
        if (((TextLine) lines.lastElement()).items.size() == 0) {
            return count - 1;
        }
        return count;
    }

    public final String getHeaderText() {
        return null;
    }

    public final TextLine getLine(int index) {
        return (TextLine) lines.elementAt(index);
    }

    /**
     * True when the row at index has the same line id as the selected row; a selection past the
     * end or an id of -1 gives false.
     */
    protected final boolean selectInLine(int index) {
        int targetLineId = selectedIndex >= lines.size()
                ? -1
                : getLine(selectedIndex).lineId;
        if (targetLineId == -1) {
            return false;
        }
        return getLine(index).lineId == targetLineId;
    }

    /**
     * Describes a row by its first segment only; an empty row leaves state as reset() made it.
     */
    protected final void fillLineInfo(int idx, LineState state) {
        TextLine line = getLine(idx);
        state.reset();
        if (line.items.size() == 0) {
            return;
        }
        StyledText first = (StyledText) line.getItem(0);
        state.text = first.text;
        state.rgb = first.getRgb();
        state.style = first.getStyle();
    }

    public final void handleKeyPress(int keyCode, int type) {
        if (selectable) {
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // On a type 1 event, digit keys select a line id one below the digit: key 2
                    // selects id 1 and key 9 id 8, key 1 goes through 0 to 9, and key 0 gives -1,
                    // which selectLineId() ignores. The key is then reported through fireKey(1)
                    // and not passed to the superclass.
                    if (type == 1) {
                        int target = keyCode - Canvas.KEY_NUM0 - 1;
                        if (target == 0) {
                            target = 9;
                        }
                        selectLineId(target);
                        fireKey(1);
                        return;
                    }
                    break;
            }
        }
        super.handleKeyPress(keyCode, type);
    }

    /**
     * Also forgets every key registered by addEntry(), so later updateLinkText() calls find
     * nothing.
     */
    public final void clearAll() {
        removeAll();
        if (lineMap != null) {
            lineMap.clear();
        }
        refresh();
    }

    private void removeAll() {
        lines.removeAllElements();
        setSelectedIndex(0);
    }

    /**
     * Appends a segment to the last row and stamps that row with lineId, replacing any earlier id.
     * With breakAfter the trailer is stored on this row and an empty row with the same id is
     * opened, so the next text starts below.
     */
    public final void addText(String txt, int rgb, int style, int lineId,
                              boolean breakAfter, char trailer) {
        StyledText item = new StyledText();
        item.text = txt;
        item.setRgb(rgb);
        item.setStyle(style);
        if (lines.isEmpty()) {
            lines.addElement(new TextLine());
        }
        TextLine line = (TextLine) lines.lastElement();
        line.addItem(item);
        line.lineId = lineId;
        if (breakAfter) {
            line.trailer = trailer;
            TextLine next = new TextLine();
            next.lineId = lineId;
            lines.addElement(next);
        }
    }

    /**
     * Other display modes use the superclass. Rows past the end get height 1; otherwise the
     * tallest segment plus 2 pixels, with the tallest height cached by TextLine on first use.
     */
    public final int lineHeight(int idx) {
        if (displayMode != 0) {
            return super.lineHeight(idx);
        }
        if (idx >= lines.size()) {
            return 1;
        }
        return getLine(idx).maxHeight(fontSize) + 2;
    }

    private int measureLine(int idx) {
        if (idx >= lines.size()) {
            return 1;
        }
        return getLine(idx).totalWidth(fontSize) + 2;
    }

    protected final int centerOffset(int x) {
        if (centered && ScrollableScreen.centerLines) {
            int totalWidth = getViewWidth();
            return (totalWidth - ScrollableScreen.font.stringWidth(label)) / 2;
        }
        return x;
    }

    protected final void paintLine(Graphics g, int idx, int x, int y,
                                   int width, int height, int offset) {
        if (displayMode != 0) {
            super.paintLine(g, idx, x, y, width, height, offset);
            return;
        }
        // Centred rows get half the spare width, e.g. a 100 pixel row in a 200 pixel view starts
        // at 1 + 50 = 51.
        int xOff = centered && ScrollableScreen.centerLines
                ? 1 + (getViewWidth() - measureLine(idx)) / 2
                : 1;
        getLine(idx).paint(xOff, y, g, fontSize, this);
    }

    protected final void paintHighlight(Graphics g, int x, int y, int width,
                                        int highlightWidth, int rowHeight,
                                        int x1, int y1, int left) {
        if (centered && ScrollableScreen.centerLines) {
            // The highlight shrinks to the row width plus 2, never wider than requested, and moves
            // right by half the spare view width to sit under the centred row.
            int msgWidth = Math.min(highlightWidth, measureLine(selectedIndex) + 2);
            super.paintHighlight(g, x, y, width, msgWidth, rowHeight, x1, y1,
                    left + (getViewWidth() - msgWidth) / 2);
            return;
        }
        super.paintHighlight(g, x, y, width, highlightWidth, rowHeight, x1, y1, left);
    }

    /**
     * Re-wraps every row for a new view width: rows are grouped by line id, merged back into
     * unwrapped segments by TextLine.mergeInto(), then removed and appended again so appendItem()
     * and appendAndRefresh() break them at the current width.
     */
    public final void relayout() {
        if (lastWidth == getViewWidth()) {
            return;
        }
        lastWidth = getViewWidth();
        synchronized (lines) {
            // Saved before the rows are cleared so selectLineId() can put the selection back on
            // the same entry afterwards.
            int retainedId = getCurrentLineId();
            KeyedLists grouped = new KeyedLists();
            int size = lines.size();
            for (int idx = 0; idx < size; idx++) {
                TextLine line = getLine(idx);
                // Groups keep the order in which each id first appears, and rows of one id that
                // are not adjacent still land in one group.
                Object key = new Integer(line.lineId);
                if (!grouped.keys.contains(key)) {
                    grouped.keys.addElement(key);
                    grouped.values.addElement(new Vector());
                }
                // mergeInto() also turns each row's trailer into its own one-character segment, so
                // a '\n' trailer re-fed through appendParagraphs() breaks the row again.
                line.mergeInto((Vector) grouped.get(key));
            }
            Enumeration keys = grouped.keys.elements();
            removeAll();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Vector group = (Vector) grouped.get(key);
                int groupSize = group.size();
                for (int idx = 0; idx < groupSize; idx++) {
                    StyledText item = (StyledText) group.elementAt(idx);
                    if (item.icon != null) {
                        appendItem(item.icon, item.text,
                                ((Integer) key).intValue());
                    } else {
                        appendAndRefresh(item.text, item.getRgb(),
                                item.getStyle(), ((Integer) key).intValue());
                    }
                }
            }
            selectLineId(retainedId);
        }
    }

    public final void moveSelection(int dir, boolean flag) {
        int changes = 0;
        // One press moves at most half the visible rows, e.g. 5 for 10 visible rows.
        int maxSteps = getVisibleRows() / 2;
        switch (dir) {
            case -1:
            case 1:
                int curId = getCurrentLineId();
                int totalLines = getLineCount();
                beginScroll();
                int steps = 0;
                while (true) {
                    if (steps >= maxSteps) {
                        break;
                    }
                    selectedIndex += dir;
                    // Out of range with no id change yet, the index stays outside so the wrap step
                    // below can move it to the other end; after a change it steps back onto the
                    // last valid row.
                    if (selectedIndex < 0 || selectedIndex >= totalLines) {
                        if (changes != 0) {
                            selectedIndex -= dir;
                        }
                        break;
                    }
                    TextLine line = getLine(selectedIndex);
                    // On entering a new line id: after at least one counted step, a non-skipped
                    // row stops the selection on the row before it; otherwise the move continues
                    // into the new entry but steps back when a second id appears, so the selection
                    // stays within that entry.
                    if (curId != line.lineId) {
                        curId = line.lineId;
                        changes++;
                        if (changes == 2 || (!isSkipped(selectedIndex) && steps > 0)) {
                            selectedIndex -= dir;
                            break;
                        }
                    }
                    // Skipped rows inside the starting entry are passed without counting against
                    // maxSteps.
                    if (isSkipped(selectedIndex) && changes == 0) {
                        continue;
                    }
                    steps++;
                }
                // Without wrapping clampSelection() keeps the index in range; with it, leaving the
                // top lands on the last row and leaving the bottom on the first.
                if (!wrapping) {
                    clampSelection();
                } else if (selectedIndex < 0) {
                    selectedIndex = totalLines - 1;
                } else if (selectedIndex > totalLines - 1) {
                    selectedIndex = 0;
                }
                onSelectionChanged();
                scrollToSelection();
                break;
            default:
                super.moveSelection(dir, flag);
                break;
        }
    }

    public void onPointerDrag(int x, int y) {
        if (dragLocked) {
            return;
        }
        // A horizontal drag of more than 80 pixels becomes a key: leftward acts as right,
        // rightward as left.
        if (Math.abs(x - pressX) > 80) {
            dispatchKey(0, 1, pressX - x > 0 ? Canvas.RIGHT : Canvas.LEFT);
            return;
        }
        super.onPointerDrag(x, y);
    }

    /**
     * Joins the text of every row, or only rows with restrictId when allLines is false and
     * restrictId is not -1, adding each row's trailer character. Returns null when nothing was
     * collected or offset is past the end; an offset equal to the length gives an empty string.
     */
    public final String collectText(int offset, boolean allLines,
                                    int restrictId) {
        StringBuffer sb = new StringBuffer();
        int count = lines.size();
        for (int idx = 0; idx < count; idx++) {
            TextLine line = getLine(idx);
            if (allLines || restrictId == -1 || line.lineId == restrictId) {
                line.appendText(sb);
                if (line.trailer != '\0') {
                    if (line.trailer == '\n') {
                        sb.append("\n");
                    } else {
                        sb.append(line.trailer);
                    }
                }
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        String full = sb.toString();
        int fullLen = full.length();
        if (offset > fullLen) {
            return null;
        }
        return full.substring(offset, fullLen);
    }

    public final void setSelectable(boolean v) {
        selectable = v;
    }

    /**
     * Selects the first row carrying id; -1 or an id not present leaves the selection unchanged.
     */
    public final void selectLineId(int id) {
        if (id == -1) {
            return;
        }
        int count = lines.size();
        for (int idx = 0; idx < count; idx++) {
            if (getLine(idx).lineId == id) {
                setSelectedIndex(idx);
                return;
            }
        }
    }

    /**
     * Limits the text to the selected entry; with the selection out of range the id is -1 and
     * every row is collected.
     */
    public final String getText(int offset, boolean allLines) {
        return collectText(offset, allLines, getCurrentLineId());
    }

    public final int getCurrentLineId() {
        int sel = selectedIndex;
        if (sel < 0 || sel >= lines.size()) {
            return -1;
        }
        return getLine(sel).lineId;
    }

    /**
     * Ends the current last row with a newline trailer, even an empty row, and opens a row for
     * lineId; returns this for chaining.
     */
    public final TextPanel newLine(int lineId) {
        if (lines.size() != 0) {
            ((TextLine) lines.lastElement()).trailer = '\n';
        }
        TextLine line = new TextLine();
        line.lineId = lineId;
        lines.addElement(line);
        return this;
    }

    /**
     * Does nothing for a key not registered or already removed. An icon segment takes the new
     * icon's contents; a text segment keeps its third character and rebuilds the first two around
     * labelChar, so its text needs at least three characters: with labelChar 'z', "a>b" becomes
     * "z>b", and a text starting with '<' keeps '<' first and 'z' second.
     */
    public final void updateLinkText(long key, Icon icon, char labelChar,
                                     boolean removeAfter) {
        Long mapKey = new Long(key);
        if (getEntryMap().containsKey(mapKey)) {
            StyledText item = (StyledText) getEntryMap().get(mapKey);
            if (item.icon != null) {
                item.icon.copyFrom(icon);
            } else if (item.text.charAt(0) == '<') {
                item.text = new StringBuffer("<").append(labelChar)
                        .append(item.text.charAt(2)).toString();
            } else {
                item.text = new StringBuffer()
                        .append(labelChar).append(">")
                        .append(item.text.charAt(2)).toString();
            }
            refresh();
            if (removeAfter) {
                getEntryMap().remove(mapKey);
            }
        }
    }

    /**
     * Always starts the entry on a row of its own: a non-empty last row is closed with newLine()
     * first. Colour and style apply only to text entries. A key of 0 registers nothing, and
     * reusing a key replaces the earlier segment in the map.
     */
    public final void addEntry(Icon icon, String text, int color, int style,
                               int lineId, long key) {
        if (lines.isEmpty()) {
            lines.addElement(new TextLine());
        }
        TextLine line = (TextLine) lines.lastElement();
        if (line.items.size() > 0) {
            newLine(lineId);
            line = (TextLine) lines.lastElement();
        }
        line.lineId = lineId;
        StyledText item = new StyledText();
        if (icon != null) {
            item.icon = new Icon().copyFrom(icon);
        } else {
            item.text = text;
            item.setRgb(color);
            item.setStyle(style);
        }
        line.addItem(item);
        if (key != 0L) {
            getEntryMap().put(new Long(key), item);
        }
    }

    private Hashtable getEntryMap() {
        if (lineMap == null) {
            lineMap = new Hashtable();
        }
        return lineMap;
    }

    public final TextPanel appendItem(Icon icon, String text, int lineId) {
        if (lines.isEmpty()) {
            lines.addElement(new TextLine());
        }
        TextLine line = (TextLine) lines.lastElement();
        line.lineId = lineId;
        // Moves to a new row when the icon would push the row past the content width less 2; icon
        // must not be null because its width is read. The text stored beside the icon reaches
        // collectText(), but TextLine.paint() draws only the icon.
        if (line.totalWidth(fontSize) + icon.getWidth() > getContentWidth() - 2) {
            newLine(lineId);
            line = (TextLine) lines.lastElement();
        }
        StyledText seg = new StyledText();
        seg.icon = icon;
        seg.text = text;
        line.addItem(seg);
        return this;
    }

    public final void appendParagraphs(String message, int rgb, int style,
                                       int lineId, int maxWidth) {
        // Carriage returns are normalised first: "\r\n" becomes one '\n' and a lone '\r' a '\n',
        // so each ends exactly one row.
        if (message.indexOf('\r') >= 0) {
            message = StringUtil.replace(message, "\r\n", "\n").replace('\r', '\n');
        }
        Font f = getFont(style);
        // The first row continues the current last row, so only the width it has left is
        // available.
        int remaining = maxWidth;
        if (!lines.isEmpty()) {
            remaining -= ((TextLine) lines.lastElement()).totalWidth(fontSize);
        }
        int lineStart = 0;
        // breakPoint is the index just after the last space on the current row, and chunkWidth the
        // width of characters since that space, which is the word that moves down on a wrap.
        int breakPoint = 0;
        int chunkWidth = 0;
        int length = message.length();
        for (int idx = 0; idx < length; idx++) {
            char ch = message.charAt(idx);
            if ('\n' == ch) {
                addText(message.substring(lineStart, idx), rgb, style,
                        lineId, true, '\n');
                remaining = maxWidth;
                lineStart = idx + 1;
                breakPoint = lineStart;
                chunkWidth = 0;
                continue;
            }
            int charWidth = f.charWidth(ch);
            chunkWidth += charWidth;
            remaining -= charWidth;
            if (' ' == ch) {
                breakPoint = idx + 1;
                chunkWidth = 0;
                continue;
            }
            // A space never triggers a wrap itself, so trailing spaces may run past maxWidth.
            if (remaining >= 0) {
                continue;
            }
            // Word wrap: the row ends after the last space and the current word starts the next
            // row with its width already used. Example with 10 pixel characters and maxWidth 50:
            // in "abc def", 'e' leaves -10, so "abc " is emitted and the next row starts with
            // remaining 50 - 20 = 30.
            if (breakPoint > lineStart) {
                addText(message.substring(lineStart, breakPoint), rgb, style,
                        lineId, true, '\0');
                lineStart = breakPoint;
                remaining = maxWidth - chunkWidth;
                chunkWidth = 0;
            } else {
                // No space on this row: hard break before the current character, which starts the
                // next row. If the row was already full when this call began, the substring is
                // empty and only ends that row.
                addText(message.substring(lineStart, idx), rgb, style,
                        lineId, true, '\0');
                lineStart = idx;
                remaining = maxWidth - charWidth;
                breakPoint = idx;
                chunkWidth = 0;
            }
        }
        // The rest is added without a break, leaving the last row open for the next append; the '
        // ' trailer is not stored because breakAfter is false.
        String tail = message.substring(lineStart);
        if (tail.length() > 0) {
            addText(tail, rgb, style, lineId, false, ' ');
        }
    }

    public final TextPanel appendAndRefresh(String text, int rgb, int style,
                                            int lineId) {
        // Once a text at least as wide as the content width less 2 arrives, centring turns off and
        // stays off, because the test requires centered to be true already.
        if (centered && ScrollableScreen.centerLines) {
            Font font = getFont(style);
            centered = font.stringWidth(text) < getContentWidth() - 2;
        }
        appendParagraphs(text, rgb, style, lineId, getContentWidth() - 2);
        refresh();
        return this;
    }

    /**
     * The number of wrapped lines at the medium font size.
     */
    public static int countLines(String text, int width) {
        // A throwaway panel only wraps the text at width; lineId -1 and colour 0 do not change the
        // count.
        TextPanel panel = new TextPanel(null);
        panel.setFontSize(Font.SIZE_MEDIUM);
        panel.appendParagraphs(text, 0, 0, -1, width);
        return panel.getLineCount();
    }

    public static void drawCentered(Graphics g, String text, int x, int y,
                                    int width, int height) {
        TextPanel panel = new TextPanel(null);
        panel.setFontSize(Font.SIZE_SMALL);
        panel.appendParagraphs(text, 0, 0, -1, width);
        // Total height sums each row's tallest segment without the 2 pixel spacing lineHeight()
        // adds; the block then moves down by half the spare height, or up when the text is taller
        // than height.
        int total = 0;
        int lines = panel.getLineCount();
        for (int idx = 0; idx < lines; idx++) {
            total += panel.getLine(idx).maxHeight(Font.SIZE_SMALL);
        }
        y += (height - total) / 2;
        for (int idx = 0; idx < lines; idx++) {
            panel.getLine(idx).paint(x, y, g, Font.SIZE_SMALL, panel);
            y += panel.getLine(idx).maxHeight(Font.SIZE_SMALL);
        }
    }
}
