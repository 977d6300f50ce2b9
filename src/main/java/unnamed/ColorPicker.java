package unnamed;

/**
 * Picks a colour.
 */
public final class ColorPicker extends ScrollableScreen {
    public ColorPicker(int color, ColorPickListener listener) {
        super(null);
        // Settings pages
    }
}
