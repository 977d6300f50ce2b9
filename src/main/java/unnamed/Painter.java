package unnamed;

public final class Painter {
    public static void appendText(TextPanel panel, String text, int style, int color, int lineId) {
        // Chats
    }
}
