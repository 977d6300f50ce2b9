package unnamed;

/**
 * Hands a captured key to the settings screen, which then asks for its action.
 */
public final class KeyCaptureListener {
    private final SettingsScreen screen;

    public KeyCaptureListener(SettingsScreen screen) {
        this.screen = screen;
    }

    public void keyCaptured(int keyCode) {
        SettingsScreen.setPendingKey(screen, keyCode);
        SettingsScreen.openActionList(screen);
    }
}
