package unnamed;

/**
 * Hands a captured key to the settings screen.
 */
public final class KeyCaptureListener {
    public KeyCaptureListener(SettingsScreen screen) {
        // Settings pages
    }
}
