package unnamed;

/**
 * Asks for the settings password before a locked page.
 */
public final class PasswordPrompt {
    public PasswordPrompt(javax.microedition.lcdui.Display display, SettingsForm form) {
        // Settings pages
    }

    public void show(boolean retry) {
        // Settings pages
    }
}
