package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Square icons side by side in one image strip.
 */
public final class IconSet {
    private final Icon[] icons;

    public IconSet(Image strip) {
        int size = strip.getHeight();
        icons = new Icon[strip.getWidth() / size];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = new Icon(strip, i * size, 0, size, size);
        }
    }

    /**
     * Null outside the strip.
     */
    public Icon get(int index) {
        return index < 0 || index >= icons.length ? null : icons[index];
    }

    public int getCount() {
        return icons.length;
    }
}
