/*
 * Callback receiving the chosen item's index, button index and item.
 */
package unnamed;

public interface ChooserListener {
    void onChoose(int itemIdx, int btnIdx, Object item);
}
