package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file over JSR-75: a path such as "/root1/dir/name" or a file:// URL.
 */
public final class FileAccess {
    private FileConnection connection;

    public void open(String path) throws IOException {
        connection = (FileConnection) Connector.open(path.startsWith("file:") ? path : "file://" + path);
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    /**
     * Writes the file anew.
     */
    public OutputStream openOutputStream() throws IOException {
        if (connection.exists()) {
            connection.truncate(0);
        } else {
            connection.create();
        }
        return connection.openOutputStream();
    }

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
