package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import jimm.AppRoot;

/**
 * Owns the one canvas: paints the current screen on it, turned by setting 242 (0, 90 or 270
 * degrees), and hands key and pointer events to that screen. An idle soft-key bar fades out.
 */
public final class DisplayManager {
    private static DisplayManager instance;
    private static Surface canvas;
    private static final FadeState state = new FadeState();
    private static int rotation;
    private RepaintTask task;

    public DisplayManager() {
        instance = this;
        canvas = new Surface();
        applySettings();
        restart(true);
        // The soft-key bar shows DateUtil.timeText, which RequestTask(4) keeps; paint it anew
        // when it changes.
        AppRoot.getTimer().schedule(new TimerTask() {
            private String shown;

            public void run() {
                if (!DateUtil.timeText.equals(shown)) {
                    shown = DateUtil.timeText;
                    canvas.repaint();
                }
            }
        }, 1000L, 1000L);
    }

    /**
     * The fade of the soft-key bar: while enabled the bar stays; after that each frame fades it
     * further until it is gone and the task stops.
     */
    public static final class FadeState {
        public boolean enabled;

        public void advanceFrame(int step) {
            BaseScreen.fadeAlpha = Math.min(BaseScreen.fadeAlpha + step, 252);
            if (BaseScreen.fadeAlpha == 252) {
                instance.task.cancel();
            }
        }
    }

    private final class Surface extends Canvas {
        protected void paint(Graphics g) {
            BaseScreen screen = AppRoot.getCurrentScreen();
            if (screen == null) {
                return;
            }
            if (rotation == 0) {
                screen.paint(g);
                return;
            }
            Image image = Image.createImage(DisplayManager.getWidth(), DisplayManager.getHeight());
            screen.paint(image.getGraphics());
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    rotation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            key(keyCode, 1);
        }

        protected void keyRepeated(int keyCode) {
            key(keyCode, 2);
        }

        protected void keyReleased(int keyCode) {
            key(keyCode, 3);
        }

        protected void pointerPressed(int x, int y) {
            pointer(x, y, 1);
        }

        protected void pointerReleased(int x, int y) {
            pointer(x, y, 2);
        }

        protected void pointerDragged(int x, int y) {
            pointer(x, y, 3);
        }

        protected void sizeChanged(int w, int h) {
            repaint();
        }
    }

    private void key(int keyCode, int type) {
        wake();
        BaseScreen screen = AppRoot.getCurrentScreen();
        if (screen == null) {
            return;
        }
        int action = getGameAction(keyCode, true);
        if (action == 0x100000 || action == 0x100001) {
            if (type == 1) {
                if (action == 0x100000) {
                    screen.invokeLeftCommand();
                } else {
                    screen.invokeRightCommand();
                }
            }
        } else {
            screen.onKeyAction(keyCode, type);
        }
        canvas.repaint();
    }

    /**
     * Turns the point back into the screen's own coordinates first.
     */
    private void pointer(int x, int y, int type) {
        wake();
        BaseScreen screen = AppRoot.getCurrentScreen();
        if (screen == null) {
            return;
        }
        if (rotation != 0) {
            int t = x;
            x = rotation == 1 ? y : canvas.getHeight() - 1 - y;
            y = rotation == 1 ? canvas.getWidth() - 1 - t : t;
        }
        if (type == 1) {
            screen.onPointerPressed(x, y);
        } else if (type == 2) {
            screen.onPointerReleased(x, y);
        } else {
            screen.onPointerDragged(x, y);
        }
        canvas.repaint();
    }

    private void wake() {
        BaseScreen.fadeAlpha = 0;
        restart(true);
    }

    private synchronized void restart(boolean enabled) {
        if (task != null) {
            task.cancel();
        }
        state.enabled = enabled;
        task = new RepaintTask(this);
        if (AppRoot.getTimer() != null) {
            AppRoot.getTimer().schedule(task, 250L, 250L);
        }
    }

    public static FadeState getState() {
        return state;
    }

    public static void onTimeout(DisplayManager manager) {
        manager.restart(false);
    }

    public static int getWidth() {
        return rotation == 0 ? canvas.getWidth() : canvas.getHeight();
    }

    public static int getHeight() {
        return rotation == 0 ? canvas.getHeight() : canvas.getWidth();
    }

    public static Object getCanvas() {
        return canvas;
    }

    /**
     * A distance from the top, or from the bottom when fromTop is false.
     */
    public static int getValue(int param, boolean fromTop) {
        return fromTop ? param : getHeight() - param;
    }

    public static void repaint(BaseScreen screen) {
        if (screen == AppRoot.getCurrentScreen()) {
            canvas.repaint();
        }
    }

    public void repaint() {
        canvas.repaint();
    }

    public static boolean isVisible(BaseScreen screen) {
        return screen == AppRoot.getCurrentScreen() && canvas.isShown();
    }

    public static BaseScreen getRoot() {
        return AppRoot.getRoster();
    }

    public static String getKeyName(int keyCode) {
        try {
            return canvas.getKeyName(keyCode);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With soft keys, the left and right soft keys and the clear key give 0x100000, 0x100001 and
     * 0x100004.
     */
    public static int getGameAction(int keyCode, boolean softKeys) {
        if (softKeys && (keyCode == -6 || keyCode == -7 || keyCode == -8)) {
            return keyCode == -6 ? 0x100000 : keyCode == -7 ? 0x100001 : 0x100004;
        }
        try {
            return canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Takes the list font (240, 241), the turn (242) and full screen (166) from the settings; the
     * screens draw their own soft-key bar.
     */
    public static void applySettings() {
        ScrollableScreen.font = Font.getFont(Font.FACE_PROPORTIONAL, BaseScreen.getFontStyle(), BaseScreen.getFontSize());
        rotation = Settings.getByte(242);
        BaseScreen.showMenu = true;
        canvas.setFullScreenMode(Settings.getBoolean(166));
        canvas.repaint();
    }
}
