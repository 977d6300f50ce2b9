/*
 * Edits a colour as three components from 0 to 255, one per row. Keys step the selected component,
 * and a tap sets it from the horizontal position. Select passes the combined colour to the
 * listener, and Back cancels.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Picks a colour: rows red, green and blue; left and right change the selected one, a tap sets
 * it from where it is, fire or Select takes the colour, Back drops it.
 */
public final class ColorPicker extends ScrollableScreen {
    private static final String[] names = {"R", "G", "B"};
    private final int[] rgb = new int[3];
    private final ColorPickListener listener;

    public ColorPicker(int color, ColorPickListener listener) {
        super(null);
        this.listener = listener;
        for (int i = 0; i < 3; i++) {
            // For 0x336699, the components become 51, 102 and 153.
            rgb[i] = color >> (16 - 8 * i) & 0xff;
        }
        addCommand(Display.selectCommand, 1);
        addCommand(Display.backCommand, 2);
    }

    public int getColor() {
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    public String getHeaderText() {
        // Setting bit 24 forces seven hex digits, so dropping the first keeps leading zeros:
        // 0x0000ff gives "#0000ff".
        return "#" + Integer.toHexString(0x1000000 | getColor()).substring(1);
    }

    protected int getTabCount() {
        return 3;
    }

    protected void paintTab(Graphics g, int idx, int x, int y, int width, int height, int offset) {
        g.setColor(idx == 0 ? 0xff0000 : idx == 1 ? 0x00ff00 : 0x0000ff);
        // The bar grows with the component; a width of 100 and a value of 128 give 96 * 128 / 255
        // = 48 pixels.
        g.fillRect(x + 2, y + height - 4, (width - 4) * rgb[idx] / 255, 3);
        g.setColor(getColor());
        g.fillRect(width - height, y + 1, height - 2, height - 6);
        g.setColor(palette[5]);
        g.setFont(font);
        drawString(g, names[idx] + " " + rgb[idx], x + 2, y, Graphics.TOP | Graphics.LEFT);
    }

    public void dispatchKey(int keyCode, int type, int action) {
        if (type != 3 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
            // Steps by 8 and is clamped, so 250 plus 8 gives 255.
            setValue(rgb[selectedIndex] + (action == Canvas.LEFT ? -8 : 8));
        } else {
            super.dispatchKey(keyCode, type, action);
        }
    }

    private void setValue(int value) {
        rgb[selectedIndex] = Math.max(0, Math.min(255, value));
        refresh();
    }

    public void handlePointerPressed(int x, int y) {
        super.handlePointerPressed(x, y);
        // The tap's x spans the view: 0 gives 0, and the last pixel gives 255.
        setValue(x * 255 / (getViewWidth() - 1));
    }

    public void handlePointerReleased(int x, int y) {
    }

    protected void onSelect() {
        listener.picked(getColor());
    }

    public void goBack() {
        listener.cancelled();
    }
}
