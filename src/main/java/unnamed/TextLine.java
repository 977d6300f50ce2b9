package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A set of styled text segments displayed side by side.
 */
public final class TextLine {
    public final Vector items = new Vector(); // List<StyledText>
    /**
     * Stays -1 until maxHeight() first runs, then holds that result; adding items or passing other
     * fontSize later does not change it.
     */
    private int cachedMaxHeight = -1;
    public int lineId = -1;
    char trailer;

    final StyledText getItem(int index) {
        return (StyledText) items.elementAt(index);
    }

    final void addItem(StyledText item) {
        items.addElement(item);
    }

    /**
     * Returns the tallest item height, which paint() uses as the row height; an empty line gives
     * 0.
     */
    public final int maxHeight(int fontSize) {
        if (this.cachedMaxHeight == -1) {
            int tallest = 0;
            for (int idx = this.items.size() - 1; idx >= 0; idx--) {
                int height = this.getItem(idx).getHeight(fontSize);
                if (height > tallest) {
                    tallest = height;
                }
            }
            this.cachedMaxHeight = tallest;
        }
        return this.cachedMaxHeight;
    }

    public final int totalWidth(int fontSize) {
        int total = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            total += getItem(i).getWidth(fontSize);
        }
        return total;
    }

    public final void paint(int x, int y, Graphics g,
                            int fontSize, ScrollableScreen parent) {
        int count = items.size();
        int rowHeight = maxHeight(fontSize);
        for (int idx = 0; idx < count; idx++) {
            StyledText item = getItem(idx);
            // Centres each item vertically in the row, e.g. row 12 and item 8 gives an offset of
            // 2.
            int yOff = y + (rowHeight - item.getHeight(fontSize)) / 2;
            if (item.icon != null) {
                item.icon.draw(g, x + 1, yOff);
                // An icon is drawn one pixel in, and the row advances one extra pixel to keep that
                // gap.
                x++;
            } else if (item.text != null) {
                g.setColor(item.getRgb());
                g.setFont(parent.getFont(item.getStyle()));
                BaseScreen.drawString(g, item.text, x, yOff, Graphics.LEFT | Graphics.TOP);
            }
            x += item.getWidth(fontSize);
        }
    }

    public final void appendText(StringBuffer sb) {
        for (int idx = 0; idx < items.size(); idx++) {
            String text = getItem(idx).text;
            if (text != null) {
                sb.append(text);
            }
        }
    }

    /**
     * Adjacent text items with the same style and colour merge into the last element of
     * displayLines, even one from an earlier line. The earlier item's text is changed in place.
     * Icons are never merged, and items with neither icon nor text are dropped.
     */
    protected final void mergeInto(Vector displayLines) {
        int count = items.size();
        for (int idx = 0; idx < count; idx++) {
            StyledText item = getItem(idx);
            if (item.icon == null) {
                if (item.text == null) {
                    continue;
                }
                StyledText prev = displayLines.size() == 0
                        ? null
                        : (StyledText) displayLines.lastElement();
                if (prev != null && prev.icon == null && prev.styleRgb == item.styleRgb) {
                    prev.text = new StringBuffer().append(prev.text)
                            .append(item.text).toString();
                    continue;
                }
            }
            displayLines.addElement(item);
        }
        // The trailer becomes its own item, and only when displayLines already holds something.
        if (displayLines.size() > 0) {
            if (trailer != '\0') {
                StyledText newText = new StyledText();
                newText.text = new StringBuffer().append(trailer).toString();
                displayLines.addElement(newText);
            }
        }
    }
}
