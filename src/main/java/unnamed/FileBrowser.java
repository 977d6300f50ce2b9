/*
 * Lists one folder at a time in an ItemList and keeps the shown names in a Vector whose indexes
 * are the line ids, so a selected line maps back to its name. Folders are always listed, but plain
 * files only in modes 1 and 2, which pick a file. Moving between folders calls open again with the
 * child or parent path. pick then hands the final path to the settings screen or to the listener,
 * depending on the mode.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import jimm.AppRoot;

/**
 * Browses the file system. Mode 0 picks a skin folder and 1 a skin image for the settings
 * screen; 2 picks a file to load and 3 a folder to save into for a FileSelectListener. Fire
 * opens a folder or picks a file; Select picks the folder shown.
 */
public final class FileBrowser implements ListListener, CommandListener {
    private final int mode;
    private final FileSelectListener listener;
    private final ItemList list = new ItemList(null);
    private final Vector names = new Vector();
    private String dir;

    public FileBrowser() {
        this(0, null);
    }

    /**
     * The listener is cast here, so it must be a FileSelectListener or null; only modes 2 and 3
     * call it.
     */
    public FileBrowser(int mode, Object listener) {
        this.mode = mode;
        this.listener = (FileSelectListener) listener;
        list.addCommand(Display.selectCommand, 1);
        list.addCommand(Display.backCommand, 2);
        list.setListListener(this);
    }

    /**
     * Shows the folder, such as "/c/skins/"; null or "/" shows the roots.
     */
    public void open(String dir) {
        this.dir = dir == null ? "/" : dir;
        list.clearAll();
        list.setTitle(this.dir);
        names.removeAllElements();
        // Below the roots the first entry is "../", with line id 0, which leads to the parent
        // folder.
        if (!this.dir.equals("/")) {
            names.addElement("../");
        }
        String error = null;
        try {
            for (Enumeration e = FileAccess.list(this.dir); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (name.endsWith("/") || mode == 1 || mode == 2) {
                    names.addElement(name);
                }
            }
        } catch (Exception e) {
            error = e.toString();
        }
        for (int i = 0; i < names.size(); i++) {
            Display.addItem(list, (String) names.elementAt(i), null, i, true);
        }
        list.show();
        if (error != null) {
            Display.showMessage(error);
        }
    }

    public void onListSelect(ListCanvas l) {
        String name = (String) names.elementAt(list.getCurrentLineId());
        if (name.equals("../")) {
            // The parent ends at the slash before the trailing one: for "/c/skins/" the search
            // starts at index 7 and finds '/' at 2, giving "/c/"; from "/c/" the result is "/",
            // the roots.
            open(dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1));
        } else if (name.endsWith("/")) {
            open(dir + name);
        } else {
            pick(dir + name);
        }
    }

    public void onListKey(ListCanvas l, int type, int keyCode, int action) {
    }

    public void onListChanged(ListCanvas l) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == Display.backCommand) {
            list.goBack();
        } else if (mode == 0 || mode == 3) {
            pick(dir);
        } else {
            onListSelect(list);
        }
    }

    private void pick(String path) {
        SettingsScreen screen = AppRoot.getSettings();
        if (mode == 2) {
            listener.startLoad(path);
        } else if (mode == 3) {
            listener.startSave(path);
        } else {
            if (mode == 0) {
                screen.pendingSkinPath = path;
            } else {
                screen.skinImage = AppRoot.loadSkin(path);
                Settings.setString(34, path);
            }
            list.goBack();
        }
    }
}
