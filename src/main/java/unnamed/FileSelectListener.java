/*
 * Gets FileBrowser's picked path: a file to load, a folder to save into.
 */
package unnamed;

public interface FileSelectListener {
    void startLoad(String fileName);

    void startSave(String fileName);
}
