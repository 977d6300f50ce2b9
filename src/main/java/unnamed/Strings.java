/*
 * Loads a language resource once into a shared table of key to text, on first lookup or on an
 * explicit load call. Each lookup returns its own key when the table has no entry, so a missing or
 * unreadable resource leaves every lookup returning its key.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the language resource "/" + code + ".lng": lines of key=text, where the key is a
 * string id, id.n for form n of that id, or a text key.
 */
public final class Strings {
    public static String[] languages = {"en"};
    private static Hashtable table;

    public static String get(int id) {
        return getByKey(String.valueOf(id));
    }

    public static String getForm(int id, int n) {
        // Falls back from the form to the plain id, then to the id as text: getForm(5, 2) tries
        // "5.2", then "5", then returns "5".
        String text = (String) table().get(id + "." + n);
        return text != null ? text : get(id);
    }

    /**
     * An unknown key comes back unchanged.
     */
    public static String getByKey(String key) {
        String text = (String) table().get(key);
        return text != null ? text : key;
    }

    private static Hashtable table() {
        if (table == null) {
            load();
        }
        return table;
    }

    public static void load() {
        table = new Hashtable();
        try {
            // The code in setting 3 picks the resource; if it is absent, the first listed language
            // is read instead.
            InputStream in = Strings.class.getResourceAsStream("/" + Settings.getString(3) + ".lng");
            if (in == null) {
                in = Strings.class.getResourceAsStream("/" + languages[0] + ".lng");
            }
            // One byte beyond what available reports means a read that fills the buffer doubles
            // it; 100 available gives 101 bytes, and 101 read gives 202.
            byte[] buf = new byte[in.available() + 1];
            int len = 0;
            int n;
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                if (len == buf.length) {
                    byte[] more = new byte[len * 2];
                    System.arraycopy(buf, 0, more, 0, len);
                    buf = more;
                }
            }
            in.close();
            String[] lines = Codec.split(StringUtil.replace(new String(buf, 0, len, "UTF-8"), "\r", ""), '\n');
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                // Only the first '=' splits, so "12=a=b" stores "a=b" under "12"; a later
                // duplicate key replaces the earlier text.
                if (eq > 0 && lines[i].charAt(0) != '#') {
                    table.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
                }
            }
        } catch (Exception ignored) {
        }
    }
}
