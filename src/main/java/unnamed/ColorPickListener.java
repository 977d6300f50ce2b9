package unnamed;

/**
 * Hands the picked colour to the settings screen.
 */
public final class ColorPickListener {
    private final SettingsScreen screen;

    public ColorPickListener(SettingsScreen screen) {
        this.screen = screen;
    }

    public void picked(int color) {
        screen.onColorSelected(color);
    }

    public void cancelled() {
        screen.onColorCancelled();
    }
}
