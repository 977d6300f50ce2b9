/*
 * Receives the byte id of the item chosen in a MenuList.
 */
package unnamed;

public interface MenuListener {
    void onMenuCommand(MenuList menu, byte id);
}
