package unnamed;

/**
 * A received packet: a FLAP's channel and data, read from the front. On channel 2 the SNAC
 * header is read at once into family and subtype.
 */
public final class Record {
    public final int channel;
    public int family;
    public int subtype;
    private final byte[] data;
    private int at;

    public Record(int channel, byte[] data) {
        this.channel = channel;
        this.data = data;
        if (channel == 2) {
            family = u16();
            subtype = u16();
            at += 6;
        }
    }

    public int u8() {
        return data[at++] & 0xFF;
    }

    public int u16() {
        return u8() << 8 | u8();
    }

    public long u64() {
        return (long) u16() << 48 | (long) u16() << 32 | (long) u16() << 16 | u16();
    }

    public byte[] bytes(int length) {
        byte[] value = new byte[length];
        System.arraycopy(data, at, value, 0, length);
        at += length;
        return value;
    }

    /**
     * A uin after its one-byte length.
     */
    public String uin() {
        return new String(bytes(u8()));
    }

    /**
     * The value of the first TLV of the type in the rest of the data, or null; the read position
     * stays.
     */
    public byte[] tlv(int type) {
        int start = at;
        byte[] value = null;
        while (value == null && at + 4 <= data.length) {
            int t = u16();
            value = bytes(u16());
            if (t != type) {
                value = null;
            }
        }
        at = start;
        return value;
    }

    /**
     * The UTF-8 text of the TLV.
     */
    public String text(int type) {
        return Codec.decodeText(tlv(type), "UTF-8");
    }
}
