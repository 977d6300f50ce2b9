package unnamed;

public final class Painter {
    /**
     * Appends the text, wrapped, in the colour and font style given.
     */
    public static void appendText(TextPanel panel, String text, int style, int color, int lineId) {
        panel.appendAndRefresh(text, color, style, lineId);
    }
}
