package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds the packets: the login of FLAP channel 1 and the SNACs (family, subtype, flags, request
 * id, data) that IcqProtocol.send puts on channel 2.
 */
public final class PacketFactory {
    private static final byte[] roast = Codec.parseBytes("f3 26 81 c4 39 86 db 92 71 a3 b9 e6 53 7a 95 7c", ' ', 16);
    /**
     * Server relay, UTF-8 text, x-status, typing notifications, file transfer.
     */
    private static final String[] capabilities = {"094613494c7f11d18222444553540000", "0946134e4c7f11d18222444553540000",
        "1a093c6cd7fd4ec59d51a6474e34f5a0", "563fc8090b6f41bd9f79422609dfa2f3", "094613434c7f11d18222444553540000"};
    /**
     * The clients of the protocol page in its order; the last one, "Unknown", sends none.
     */
    private static final String[] clients = {"D[i]Chat", "Miranda", "QIP 2005a", "QIP PDA (Symbian)",
        "QIP PDA (Windows)", "QIP Infium", "ICQ 5.1", "ICQ 6", "StICQ", "VmICQ", "mChat", "&RQ", "R&Q", "Kopete",
        "Mac ICQ", "bayanICQ"};

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private PacketFactory(int family, int subtype) {
        if (family != 0) {
            u16(family).u16(subtype).u16(0).u16(0).u16(0);
        }
    }

    private PacketFactory u8(int value) {
        bytes.write(value);
        return this;
    }

    private PacketFactory u16(int value) {
        return u8(value >> 8).u8(value);
    }

    private PacketFactory put(byte[] value) {
        bytes.write(value, 0, value.length);
        return this;
    }

    private PacketFactory tlv(int type, byte[] value) {
        return u16(type).u16(value.length).put(value);
    }

    private PacketFactory cookie(long cookie, String uin) {
        return u16((int) (cookie >>> 48)).u16((int) (cookie >>> 32)).u16((int) (cookie >>> 16)).u16((int) cookie)
                .u16(1).u8(uin.length()).put(uin.getBytes());
    }

    private static byte[] flag(Protocol protocol, int flag) {
        return new byte[] {(byte) (((IcqProtocol) protocol).getAccount().getFlag((byte) flag) ? 1 : 0)};
    }

    public static byte[] loginPacket(String uin, String password) {
        byte[] roasted = utf8(password);
        for (int i = 0; i < roasted.length; i++) {
            roasted[i] ^= roast[i % roast.length];
        }
        return new PacketFactory(0, 0).u16(0).u16(1).tlv(1, uin.getBytes()).tlv(2, roasted).bytes.toByteArray();
    }

    /**
     * The capabilities of the protocol page's flags (8 x-status, 16 typing, 32 file transfer),
     * typing also when the notifications page shows typing (setting 88), and the chosen client's
     * name in 16 ASCII bytes.
     */
    public static Object capabilitiesPacket(Protocol protocol) {
        Account account = ((IcqProtocol) protocol).getAccount();
        PacketFactory caps = new PacketFactory(0, 0);
        for (int i = 0; i < capabilities.length; i++) {
            if (i < 2 || account.getFlag((byte) (2 << i)) || i == 3 && Settings.getInt(88) != 0) {
                for (int j = 0; j < 32; j += 2) {
                    caps.u8(Integer.parseInt(capabilities[i].substring(j, j + 2), 16));
                }
            }
        }
        int client = account.getOption((byte) 3);
        if (client < clients.length) {
            caps.put(utf8((clients[client] + "                ").substring(0, 16)));
        }
        return new PacketFactory(2, 4).tlv(5, caps.bytes.toByteArray()).bytes.toByteArray();
    }

    /**
     * The status code with the web-aware flag (protocol page flag 1) in the high word, and the
     * x-status (option 2) with its "title\ttext".
     */
    public static Object statusPacket(int status, Protocol protocol) {
        Account account = ((IcqProtocol) protocol).getAccount();
        int xstatus = account.getOption((byte) 2);
        String text = account.getTemplate(xstatus);
        byte[] template = utf8(text == null ? "" : text);
        return new PacketFactory(1, 0x1E).u16(6).u16(4).u8(0).put(flag(protocol, 1)).u16(status)
                .u16(0x1D).u16(1 + template.length).u8(xstatus).put(template).bytes.toByteArray();
    }

    /**
     * The privacy item (option 1) of the server's contact list.
     */
    public static Object privacyPacket(Protocol protocol) {
        byte privacy = (byte) ((IcqProtocol) protocol).getAccount().getOption((byte) 1);
        return new PacketFactory(0x13, 9).u16(0).u16(0).u16(1).u16(4).u16(5).tlv(0xCA, new byte[] {privacy})
                .bytes.toByteArray();
    }

    /**
     * Authorization required (protocol page flag 2) and web aware (flag 1).
     */
    public static Object infoPacket(Protocol protocol) {
        return new PacketFactory(0x15, 2).tlv(0x02F8, flag(protocol, 2)).tlv(0x030C, flag(protocol, 1))
                .bytes.toByteArray();
    }

    /**
     * A message on channel 1; TLV 3 asks the server for its ack.
     */
    public static byte[] messagePacket(String uin, String text, long cookie) {
        return new PacketFactory(4, 6).cookie(cookie, uin).tlv(2, utf8(text)).tlv(3, new byte[0]).bytes.toByteArray();
    }

    public static byte[] ackPacket(String uin, long cookie) {
        return new PacketFactory(4, 0x0B).cookie(cookie, uin).u16(3).bytes.toByteArray();
    }

    static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            return text.getBytes();
        }
    }
}
