package unnamed;

/**
 * Chooses a file to load or a folder to save into.
 */
public final class FileSelector {
    public void setListener(FileSelectListener listener) {
        // Settings pages
    }

    public void setSaveMode(boolean save) {
        // Settings pages
    }

    public void show() {
        // Settings pages
    }
}
