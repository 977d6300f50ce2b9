/*
 * Callbacks a ListCanvas makes on keys, selection changes and select.
 */
package unnamed;

public interface ListListener {
    void onListKey(ListCanvas list, int type, int keyCode, int action);

    void onListChanged(ListCanvas list);

    void onListSelect(ListCanvas list);
}
