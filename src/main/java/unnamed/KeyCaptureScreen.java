package unnamed;

/**
 * Waits for the key to assign.
 */
public final class KeyCaptureScreen extends ScrollableScreen {
    public KeyCaptureScreen(ItemList list, String title, KeyCaptureListener listener) {
        super(title);
        // Settings pages
    }
}
