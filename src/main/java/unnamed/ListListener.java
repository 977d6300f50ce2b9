package unnamed;

public interface ListListener {
    void onListKey(ListCanvas list, int eventFlags, int key, int keyCode);

    void onListChanged(ListCanvas list);

    void onListSelect(ListCanvas list);
}
