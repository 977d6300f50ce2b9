package unnamed;

/**
 * Keeps the phone's light on.
 */
public final class LightControl {
    public static void start() {
        // Settings pages
    }

    public static void stop() {
        // Settings pages
    }
}
