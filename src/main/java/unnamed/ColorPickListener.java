package unnamed;

/**
 * Hands the picked colour to the settings screen.
 */
public final class ColorPickListener {
    public ColorPickListener(SettingsScreen screen) {
        // Settings pages
    }
}
