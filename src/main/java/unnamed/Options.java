/*
 * Loads each icon strip from the skin folder first, then from the bundled resource of the same
 * name. If both fail, it falls back to a blank image one icon square, which gives a set holding a
 * single empty icon. Load errors are dropped without notice.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The icon strips of the skin folder, setting 43 ("/" means the bundled ones).
 */
public final class Options {
    public static IconSet icons;
    public static IconSet menuIcons;
    public static IconSet clientIcons;

    public static void reloadSkinFiles() {
        icons = load("icons.png");
        menuIcons = load("menu.png");
        clientIcons = load("clients.png");
        ActionIcons.icons = load("actions.png");
    }

    private static IconSet load(String name) {
        String dir = Settings.getString(43);
        if (!dir.equals("/")) {
            try {
                return new IconSet(FileAccess.readImage(dir + name));
            } catch (Exception ignored) {
            }
        }
        try {
            return new IconSet(Image.createImage("/" + name));
        } catch (Exception e) {
            return new IconSet(Image.createImage(Icon.height, Icon.height));
        }
    }
}
