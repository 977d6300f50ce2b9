package unnamed;

/**
 * The away text box of the status screen.
 */
public final class Notifier {
    public static void show(byte kind, String title, String text) {
        // Status screen
    }
}
