package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The touch action bar above the soft keys.
 */
public final class SubMenu {
    public SubMenu(HomeScreen owner) {
        // Settings pages
    }

    public int getHeight() {
        // Settings pages
        return 0;
    }

    public void paint(Graphics g) {
        // Settings pages
    }

    public boolean handlePointer(int x, int y, boolean released) {
        // Settings pages
        return false;
    }
}
