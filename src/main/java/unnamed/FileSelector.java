package unnamed;

/**
 * Chooses a file to load or a folder to save into.
 */
public final class FileSelector {
    private FileSelectListener listener;
    private boolean save;

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    public void setSaveMode(boolean save) {
        this.save = save;
    }

    public void show() {
        new FileBrowser(save ? 3 : 2, listener).open(null);
    }
}
