package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The touch action bar above the soft keys: one cell for each action of setting 7 other than
 * none (-1); a tap on a cell runs its action on the home screen.
 */
public final class SubMenu {
    private final HomeScreen owner;
    private final int[] tags;

    public SubMenu(HomeScreen owner) {
        this.owner = owner;
        int[] stored = Codec.splitInts(Settings.getString(7), ';');
        int count = 0;
        for (int i = 0; i < stored.length; i++) {
            if (stored[i] >= 0) {
                stored[count++] = stored[i];
            }
        }
        tags = new int[count];
        System.arraycopy(stored, 0, tags, 0, count);
    }

    public int getHeight() {
        return tags.length == 0 ? 0 : Icon.height + 4;
    }

    /**
     * The bar stands at the top of the soft-key band.
     */
    private int getTop() {
        return DisplayManager.getHeight() - owner.getMenuHeight();
    }

    public void paint(Graphics g) {
        int top = getTop();
        for (int i = 0; i < tags.length; i++) {
            int width = DisplayManager.getWidth() / tags.length;
            Icon icon = ActionIcons.icons.get(tags[i]);
            if (icon != null) {
                icon.draw(g, i * width + (width - icon.getWidth()) / 2, top + 2);
            }
            g.setColor(BaseScreen.getColor(15));
            g.drawRect(i * width, top, width - 1, getHeight() - 1);
        }
    }

    public boolean handlePointer(int x, int y, boolean released) {
        int top = getTop();
        if (y < top || y >= top + getHeight()) {
            return false;
        }
        if (released) {
            owner.runAction(tags[Math.min(x * tags.length / DisplayManager.getWidth(), tags.length - 1)]);
        }
        return true;
    }
}
