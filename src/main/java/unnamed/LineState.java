package unnamed;

/**
 * Text, colour and font style of the first item of a selected line.
 */
public final class LineState {
    public String text;
    public int rgb;
    public int style;

    public void reset() {
        text = null;
        rgb = 0;
        style = 0;
    }
}
