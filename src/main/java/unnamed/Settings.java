/*
 * Holds every option in one 256-slot array indexed by id, loaded lazily from record 1 of the
 * record store "settings" on first access. Empty slots fall back to defaults parsed from
 * defaultText. The id range fixes both the Java type and the stored encoding, so parse,
 * loadOptions and saveOptions must agree on the same ranges. save and reload call flush, which
 * rebuilds the uins, passwords and nicks vectors from settings 0, 225 and 28. It also keeps
 * palettes in the "colors" store, reads and writes colour scheme text, and converts the key map
 * kept in setting 14.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Options by numeric id, kept in the record store "settings": ids 0..63 and 225 are strings,
 * 64..127 ints, 128..191 booleans and 236..245 bytes. The account settings 0, 225 and 28 also
 * stand split at tabs in uins, passwords and nicks.
 */
public final class Settings {
    /**
     * These three vectors are refilled by flush, so edits made to them directly are lost on the
     * next save or reload.
     */
    public static Vector uins = new Vector();
    public static Vector passwords = new Vector();
    public static Vector nicks = new Vector();
    public static String emptyValue = "";
    /**
     * "id=value" pairs separated by ';', each value parsed with the type of its id's range.
     */
    private static final String defaultText = "3=en;6=$;7=-1;15=files-a.example;34=none;43=/;72=1024;"
            + "91=30;94=2;107=1;109=1;163=1;166=1;241=1";
    /**
     * Null until first access; reload replaces the whole array.
     */
    private static Object[] values;
    private static Object[] defaults;

    private static Object[] values() {
        if (values == null) {
            reload();
        }
        return values;
    }

    /**
     * The values of defaultText, parsed once; every other id is "" or 0.
     */
    private static Object defaultValue(int id) {
        if (defaults == null) {
            // 256 slots cover every id a single unsigned byte can name in the stored format.
            defaults = new Object[256];
            String[] pairs = Codec.split(defaultText, ';');
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                int key = Integer.parseInt(pairs[i].substring(0, eq));
                defaults[key] = parse(key, pairs[i].substring(eq + 1));
            }
        }
        // Ids missing from defaultText get a zero value of their type: id 10 gives "", id 100
        // gives Integer 0, id 130 gives false because the text is "0".
        return defaults[id] != null ? defaults[id] : parse(id, id < 64 || id == 225 ? "" : "0");
    }

    private static Object parse(int id, String text) {
        if (id < 64 || id == 225) {
            return text;
        } else if (id < 128) {
            return new Integer(Integer.parseInt(text));
        } else if (id < 192) {
            // Any text but "0" counts as true.
            return new Boolean(!text.equals("0"));
        }
        // Ids 192 and up, including 236 to 245, are bytes.
        return new Byte(Byte.parseByte(text));
    }

    private static Object get(int id) {
        Object value = values()[id];
        return value != null ? value : defaultValue(id);
    }

    public static String getString(int id) {
        return (String) get(id);
    }

    public static void setString(int id, String value) {
        // Setters change memory only; nothing is stored until save.
        values()[id] = value;
    }

    public static int getInt(int id) {
        // The cast holds for ids 64 to 127, whose slots get Integers from setInt, loadOptions or
        // the defaults.
        return ((Integer) get(id)).intValue();
    }

    public static void setInt(int id, int value) {
        values()[id] = new Integer(value);
    }

    public static boolean getBoolean(int id) {
        return ((Boolean) get(id)).booleanValue();
    }

    public static void setBoolean(int id, boolean value) {
        values()[id] = new Boolean(value);
    }

    public static byte getByte(int id) {
        return ((Byte) get(id)).byteValue();
    }

    public static void setByte(int id, byte value) {
        values()[id] = new Byte(value);
    }

    public static boolean hasFlag(int id, int mask) {
        // Example: byte 5 with mask 4 gives true, with mask 2 false.
        return (getByte(id) & mask) != 0;
    }

    /**
     * Splits the account settings again into uins, passwords and nicks.
     */
    public static void flush() {
        splitInto(uins, getString(0));
        splitInto(passwords, getString(225));
        splitInto(nicks, getString(28));
    }

    private static void splitInto(Vector list, String text) {
        String[] parts = Codec.split(text, '\t');
        // Cleared first, so accounts dropped from the setting do not linger.
        list.removeAllElements();
        for (int i = 0; i < parts.length; i++) {
            list.addElement(parts[i]);
        }
    }

    public static void save() {
        // Runs first so the vectors match the values being written.
        flush();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // true includes the account settings in the stored record.
            saveOptions(new DataOutputStream(bytes), true);
        } catch (IOException ignored) {
        }
        writeRecord("settings", 1, bytes.toByteArray());
    }

    /**
     * Drops unsaved changes: every value is read again from the record store.
     */
    public static void reload() {
        // A fresh array drops every unsaved value before reading.
        values = new Object[256];
        // A missing store or record gives null, which leaves every option at its default.
        byte[] data = readRecord("settings", 1);
        if (data != null) {
            try {
                loadOptions(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (IOException ignored) {
            }
        }
        flush();
    }

    public static void loadOptions(DataInputStream in) throws IOException {
        try {
            while (true) {
                // Each entry is an id byte followed by a value whose type comes from the id's
                // range; the end of the stream ends the loop normally.
                int id = in.readUnsignedByte();
                values()[id] = id < 64 || id == 225 ? in.readUTF()
                        : id < 128 ? new Integer(in.readInt())
                        : id < 192 ? (Object) new Boolean(in.readBoolean()) : new Byte(in.readByte());
            }
        } catch (EOFException end) {
        }
    }

    /**
     * Writes every value that was set, the account settings only when all is set.
     */
    public static void saveOptions(DataOutputStream out, boolean all) throws IOException {
        Object[] v = values();
        for (int id = 0; id < v.length; id++) {
            // Empty slots are skipped, so defaults are never written; with all false the account
            // settings 0, 225 and 28 are left out too.
            if (v[id] == null || !all && (id == 0 || id == 225 || id == 28)) {
                continue;
            }
            out.writeByte(id);
            // The type written follows the stored object, while loadOptions picks the type by the
            // id range.
            if (v[id] instanceof String) {
                out.writeUTF((String) v[id]);
            } else if (v[id] instanceof Integer) {
                out.writeInt(((Integer) v[id]).intValue());
            } else if (v[id] instanceof Boolean) {
                out.writeBoolean(((Boolean) v[id]).booleanValue());
            } else {
                out.writeByte(((Byte) v[id]).byteValue());
            }
        }
        out.flush();
    }

    /**
     * The palette saved for an image background (record 2) or a plain one (record 1).
     */
    public static boolean loadColors(int[] palette, boolean forImage) {
        byte[] data = readRecord("colors", forImage ? 2 : 1);
        // Each colour needs 4 bytes; a missing or short record returns false and leaves the
        // palette as it was.
        if (data == null || data.length < palette.length * 4) {
            return false;
        }
        for (int i = 0; i < palette.length; i++) {
            // The first byte of each group is skipped, so only red, green and blue are loaded.
            palette[i] = (data[i * 4 + 1] & 0xff) << 16 | (data[i * 4 + 2] & 0xff) << 8 | data[i * 4 + 3] & 0xff;
        }
        return true;
    }

    public static void saveColors(boolean forImage) {
        int[] palette = BaseScreen.palette;
        byte[] data = new byte[palette.length * 4];
        for (int i = 0; i < palette.length; i++) {
            for (int j = 0; j < 4; j++) {
                // High byte first: 0x00FF8040 is stored as 00 FF 80 40.
                data[i * 4 + j] = (byte) (palette[i] >> (24 - 8 * j));
            }
        }
        writeRecord("colors", forImage ? 2 : 1, data);
    }

    /**
     * Keeps the palette now in use for a background that is an image (tall) or none.
     */
    public static void setTallBackground(boolean tall) {
        // True keeps it as record 2, the image palette; false as record 1.
        saveColors(tall);
    }

    /**
     * A colour scheme file holds one colour a line as six hex digits.
     */
    public static void loadColorScheme(DataInputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch;
        // Each byte becomes one char, so the file is read as single-byte text.
        while ((ch = in.read()) != -1) {
            sb.append((char) ch);
        }
        // trim drops the final newline so no empty last line is parsed; extra lines are ignored,
        // and fewer lines leave the remaining colours unchanged.
        String[] lines = Codec.split(sb.toString().trim(), '\n');
        for (int i = 0; i < lines.length && i < BaseScreen.palette.length; i++) {
            BaseScreen.palette[i] = Integer.parseInt(lines[i].trim(), 16);
        }
    }

    public static void saveColorScheme(DataOutputStream out) throws IOException {
        for (int i = 0; i < BaseScreen.palette.length; i++) {
            // The 0x1000000 bit forces seven hex digits, and dropping the first leaves six with
            // leading zeros: 0xFF gives "10000ff", then "0000ff".
            out.write(Integer.toHexString(0x1000000 | BaseScreen.palette[i]).substring(1).getBytes());
            out.write('\n');
        }
        out.flush();
    }

    /**
     * Setting 14 holds the key map as "keycode:tag" pairs separated by ';'.
     */
    public static void loadKeyMap(Hashtable map) {
        map.clear();
        String text = getString(14);
        // An empty setting leaves the map empty.
        if (text.length() == 0) {
            return;
        }
        String[] pairs = Codec.split(text, ';');
        for (int i = 0; i < pairs.length; i++) {
            int[] pair = Codec.splitInts(pairs[i], ':');
            map.put(new Integer(pair[0]), new Integer(pair[1]));
        }
    }

    public static String keyMapToString(Hashtable map) {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // The separator goes only between pairs; their order follows the Hashtable's
            // enumeration.
            sb.append(sb.length() == 0 ? "" : ";").append(key).append(':').append(map.get(key));
        }
        return sb.toString();
    }

    static byte[] readRecord(String name, int id) {
        try {
            // false means a missing store is not created; the exception it throws yields null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getRecord(id);
            } finally {
                // Closing in finally releases the store even when the record is missing.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String name, int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, so empty records are added until the id exists. Example: in a
            // new store, id 2 adds records 1 and 2, then sets 2.
            while (rs.getNumRecords() < id) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
