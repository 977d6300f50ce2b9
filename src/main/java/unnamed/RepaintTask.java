/*
 * While the display state is enabled, each run bumps a byte counter and calls onTimeout as it
 * passes 10. Frames advance and repaint only when the counter is 0, which recurs after wrapping
 * through 256 steps.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private byte ticks;
    private final DisplayManager manager;

    RepaintTask(DisplayManager manager) {
        this.manager = manager;
        ticks = 0;
    }

    public final void run() {
        if (DisplayManager.getState().enabled) {
            if (ticks++ == 10) {
                DisplayManager.onTimeout(manager);
            }
        }

        if (ticks == 0) {
            DisplayManager.getState().advanceFrame(4);
            manager.repaint();
        }
    }
}
