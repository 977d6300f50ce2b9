package unnamed;

/**
 * Text, colour and font style of the first item of a selected line.
 */
public final class LineState {
    public String text;
    public int rgb;
    public int alpha;

    public void reset() {
        text = null;
        rgb = 0;
        alpha = 0;
    }
}
