package unnamed;

/**
 * Browses the file system for a skin image or a skin folder.
 */
public final class FileBrowser {
    public FileBrowser() {
        // Settings pages
    }

    public FileBrowser(int mode, Object unused) {
        // Settings pages
    }

    public void open(String dir) {
        // Settings pages
    }
}
