package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of an image, drawn in place of text.
 */
public final class Icon {
    /**
     * The height of the icons of the icon strips.
     */
    public static int height = 16;
    /**
     * Opacity 0..96 of the background colour laid over a background image.
     */
    public static int alphaLevel;
    private Image image;
    private int x;
    private int y;
    private int width;
    private int h;

    public Icon() {
    }

    public Icon(Image image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.h = height;
    }

    public int getHeight() {
        return h;
    }

    public int getWidth() {
        return width;
    }

    public void draw(Graphics g, int left, int top) {
        if (image != null) {
            g.drawRegion(image, x, y, width, h, 0, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Takes the other icon's image region in place, so lines holding this icon show the new one.
     */
    public Icon copyFrom(Icon other) {
        if (other != null) {
            image = other.image;
            x = other.x;
            y = other.y;
            width = other.width;
            h = other.h;
        }
        return this;
    }

    public Image getImage() {
        return image == null ? null : Image.createImage(image, x, y, width, h, 0);
    }
}
