package unnamed;

/**
 * Takes over the keys and the caption of a ScrollableScreen.
 */
public interface ScreenCallback {
    void handleKeyInput(ScrollableScreen screen, int key, int type, int action);

    void updateCaption(ScrollableScreen screen);

    void executeTabAction(ScrollableScreen screen);
}
