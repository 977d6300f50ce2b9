/*
 * Holds one account's stored data and its contacts. The constructor restores the record "acc" +
 * uin, and save writes the same layout: four option ints, the flags int, then the extras. The
 * extras are nine UTF away texts followed by 39 templates, each preceded by a presence boolean.
 * The protocol object is created on first use and kept for the life of the account.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One ICQ account: uin, password, nick, options (0 status code, 1 privacy 1..5, 2 x-status
 * index, 3 client id), flags, away texts by status index, x-status templates "title\ttext",
 * and the contacts. Everything but the contacts is kept in the record store "acc" + uin.
 */
public final class Account {
    String uin;
    public String password;
    public String nick;
    /**
     * These defaults stay when no record exists; option 2 starts at 37.
     */
    private final int[] options = {0, 1, 37, 0};
    private int flags;
    private final String[] texts = new String[9];
    private final String[] templates = new String[39];
    public final Vector contacts = new Vector();
    private Protocol protocol;

    public Account(String uin, String password, String nick) {
        this.uin = uin;
        this.password = password;
        this.nick = nick;
        byte[] data = Settings.readRecord("acc" + uin, 1);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < options.length; i++) {
                    options[i] = in.readInt();
                }
                flags = in.readInt();
                // The extras must be read in the same order that save writes them. If the read
                // fails partway, the fields already read keep their stored values and the rest
                // keep their defaults.
                loadExtras(in);
            } catch (IOException ignored) {
            }
        }
    }

    public String getUin() {
        return uin;
    }

    public String getOwnNick() {
        // An empty nick falls back to the uin.
        return nick.length() == 0 ? uin : nick;
    }

    public Contact getContact(String contactUin) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            // The first contact with an equal uin wins, and null is returned when none matches.
            if (c.uin.equals(contactUin)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The id must be 0 to 3, since the array has four entries.
     */
    public int getOption(byte id) {
        return options[id];
    }

    public void setOption(byte id, int value) {
        options[id] = value;
    }

    public boolean getFlag(byte flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(byte flag, boolean on) {
        // Only the given bits change: setting 4 on flags 1 gives 5, and clearing 4 gives 1 again.
        flags = on ? flags | flag : flags & ~flag;
    }

    /**
     * The away text of status index 0..8.
     */
    public String getText(byte index) {
        // An unset text reads as "", so saveExtras never hands null to writeUTF.
        return texts[index] == null ? "" : texts[index];
    }

    public void setText(int index, String text) {
        texts[index] = text;
    }

    public String getTemplate(int index) {
        return templates[index];
    }

    public void setTemplate(int index, String template) {
        templates[index] = template;
    }

    /**
     * Away texts and x-status templates.
     */
    public void loadExtras(DataInputStream in) throws IOException {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        for (int i = 0; i < templates.length; i++) {
            // The presence boolean lets a null template survive the round trip through save and
            // load.
            templates[i] = in.readBoolean() ? in.readUTF() : null;
        }
    }

    public void saveExtras(DataOutputStream out) throws IOException {
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(getText((byte) i));
        }
        for (int i = 0; i < templates.length; i++) {
            out.writeBoolean(templates[i] != null);
            if (templates[i] != null) {
                out.writeUTF(templates[i]);
            }
        }
        out.flush();
    }

    public void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < options.length; i++) {
                out.writeInt(options[i]);
            }
            out.writeInt(flags);
            saveExtras(out);
        } catch (IOException ignored) {
        }
        // The record is written with whatever bytes were produced, even if writing stopped early.
        Settings.writeRecord("acc" + uin, 1, bytes.toByteArray());
    }

    public Protocol getProtocol() {
        // Keeping one protocol per account lets Accounts.reload keep a live connection when it
        // keeps the account object.
        if (protocol == null) {
            protocol = new IcqProtocol(this);
        }
        return protocol;
    }

    public boolean isOnline() {
        // Unlike getProtocol, this never creates a protocol; an unused account reads as offline.
        return protocol != null && ((IcqProtocol) protocol).isConnected();
    }
}
