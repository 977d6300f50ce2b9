/*
 * Keeps each contact's history in the record store named "h" plus the uin. Each record holds date,
 * time and subject as UTF strings, then a type byte and the text. Record ids start at 1, so entry
 * index i is record i + 1, and add writes the id after the current count.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The stored history of each contact: one record store "h" + uin, one record an entry.
 */
public final class HistoryStore {
    public static int getCount(Contact contact) {
        try {
            // The store is opened without creating it, so a contact with no history, or any
            // failure, counts as 0.
            RecordStore rs = RecordStore.openRecordStore("h" + contact.uin, false);
            try {
                return rs.getNumRecords();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static LogEntry getEntry(Contact contact, int index) {
        LogEntry entry = new LogEntry();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Settings.readRecord("h" + contact.uin, index + 1)));
        try {
            entry.date = in.readUTF();
            entry.time = in.readUTF();
            entry.subject = in.readUTF();
            entry.type = in.readByte();
            entry.text = in.readUTF();
        } catch (IOException ignored) {
        }
        return entry;
    }

    public static void add(Contact contact, LogEntry entry) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(entry.date);
            out.writeUTF(entry.time);
            out.writeUTF(entry.subject);
            out.writeByte(entry.type);
            out.writeUTF(entry.text);
        } catch (IOException ignored) {
        }
        Settings.writeRecord("h" + contact.uin, getCount(contact) + 1, bytes.toByteArray());
    }
}
