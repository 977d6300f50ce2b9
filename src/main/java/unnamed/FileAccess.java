/*
 * Wraps one JSR-75 FileConnection at a time. open must come before openInputStream or
 * openOutputStream, and close releases the connection. The static list and readImage helpers each
 * make their own instance and close it in a finally block, so callers never hold that connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * A file over JSR-75: a path such as "/root1/dir/name" or a file:// URL.
 */
public final class FileAccess {
    private FileConnection connection;

    public void open(String path) throws IOException {
        connection = (FileConnection) Connector.open(path.startsWith("file:") ? path : "file://" + path);
    }

    /**
     * The names in a folder, folders ending with '/'; "/" lists the roots.
     */
    public static Enumeration list(String dir) throws IOException {
        // The root level is asked of the registry rather than opened as a connection.
        if (dir.equals("/")) {
            return FileSystemRegistry.listRoots();
        }
        FileAccess file = new FileAccess();
        try {
            file.open(dir);
            return file.connection.list();
        } finally {
            file.close();
        }
    }

    /**
     * The image of the file at the path.
     */
    public static Image readImage(String path) throws IOException {
        FileAccess file = new FileAccess();
        try {
            file.open(path);
            InputStream in = file.openInputStream();
            Image image = Image.createImage(in);
            in.close();
            return image;
        } finally {
            file.close();
        }
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    /**
     * Writes the file anew.
     */
    public OutputStream openOutputStream() throws IOException {
        // An existing file is cut to zero bytes and a missing one is created, so writing starts on
        // an empty file.
        if (connection.exists()) {
            connection.truncate(0);
        } else {
            connection.create();
        }
        return connection.openOutputStream();
    }

    /**
     * Errors from closing are dropped and the field is cleared, so close may be called twice or on
     * an instance never opened.
     */
    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ignored) {
        }
        connection = null;
    }
}
