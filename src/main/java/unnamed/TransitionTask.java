package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jimm.AppRoot;

/**
 * Slides a screen in: a position runs from start to end in eight steps; the shown chat is drawn
 * (end - position) / 2 to the side and the screen it replaces beside it.
 */
public final class TransitionTask extends Task {
    /**
     * The slide in progress, null when none.
     */
    static TransitionTask running;
    private final BaseScreen from;
    private final BaseScreen to;
    private final Image image;
    private final int start;
    private final int end;
    private int pos;

    public TransitionTask(BaseScreen from, BaseScreen to, int start, int end) {
        this.from = from;
        this.to = to;
        image = from.snapshot();
        this.start = start;
        this.end = end;
        pos = start;
    }

    public void execute() {
        running = this;
        pos += (end - start) / 8;
        if ((end - pos) * (end - start) <= 0) {
            running = null;
            from.resetTransition();
        } else {
            AppRoot.getTimer().schedule(new TimerTask() {
                public void run() {
                    AppRoot.runTask(TransitionTask.this);
                }
            }, 30L);
        }
        to.refresh();
    }

    /**
     * Draws the screen slid out and returns the offset of the one sliding in.
     */
    int shift(Graphics g) {
        int shift = (end - pos) / 2;
        g.drawImage(image, shift - end, 0, Graphics.TOP | Graphics.LEFT);
        return shift;
    }
}
