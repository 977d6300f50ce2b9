// Stand-in for an ICQ login/BOS server: speaks a small OSCAR subset (FLAP/SNAC/TLV) on a loopback
// port, logs users in from a users file, keeps their presence and relays messages and acks.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IcqServer {
    static final byte[] roast = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86, (byte) 0xDB,
            (byte) 0x92, 0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    /** Every event, one line each, in the order decided. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Conn> online = new HashMap<>();
    private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<Conn>());
    private final int port;
    private ServerSocket server;

    static class User {
        String uin, password, nick;
        List<String> contacts = new ArrayList<>();
    }

    /** Reads lines "uin TAB password TAB nick TAB contact,contact"; '#' lines are comments. */
    public IcqServer(int port, File usersFile) {
        this.port = port;
        try {
            for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (line.trim().isEmpty() || line.startsWith("#") || f.length < 3) {
                    continue;
                }
                User u = new User();
                u.uin = f[0].trim();
                u.password = f[1];
                u.nick = f[2];
                if (f.length > 3) {
                    for (String c : f[3].split(",")) {
                        if (!c.trim().isEmpty()) {
                            u.contacts.add(c.trim());
                        }
                    }
                }
                users.put(u.uin, u);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void start() {
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    Thread ct = new Thread(c, "icq-client");
                    ct.setDaemon(true);
                    ct.start();
                }
            } catch (IOException e) {
                // server socket closed
            }
        }, "icq-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        Conn[] all;
        synchronized (conns) {
            all = conns.toArray(new Conn[0]);
        }
        for (Conn c : all) {
            c.close();
        }
    }

    private synchronized void event(String line) {
        log.add(line);
        System.out.println(line);
    }

    private Conn online(String uin) {
        synchronized (online) {
            return online.get(uin);
        }
    }

    /** SNAC(0003,000B) user online with the status dword, or SNAC(0003,000C) user offline, for c. */
    private static void presence(Conn to, Conn c, boolean on) {
        B d = new B().uin(c.user.uin).u16(0);
        if (on) {
            d.u16(1).tlv(6, new B().u32(c.status).toByteArray());
        } else {
            d.u16(0);
        }
        to.snac(3, on ? 0x0B : 0x0C, 0, d);
    }

    /** Tells every online user who has c in his contact list about c's presence. */
    private void announce(Conn c, boolean on) {
        List<Conn> all;
        synchronized (online) {
            all = new ArrayList<>(online.values());
        }
        for (Conn o : all) {
            if (o != c && o.user.contacts.contains(c.user.uin)) {
                presence(o, c, on);
            }
        }
    }

    /** One client connection: login handshake, then the SNAC loop until EOF. */
    private class Conn implements Runnable {
        final Socket sock;
        final DataInputStream in;
        final DataOutputStream out;
        int seq, channel, status;
        byte[] data;
        User user;

        Conn(Socket s) throws IOException {
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        }

        synchronized void send(int ch, byte[] payload) throws IOException {
            out.writeByte(0x2A);
            out.writeByte(ch);
            out.writeShort(seq++);
            out.writeShort(payload.length);
            out.write(payload);
            out.flush();
        }

        /** Sends a SNAC; a failed write just closes the socket and the reader thread logs the user out. */
        void snac(int family, int subtype, int requestId, B d) {
            try {
                send(2, new B().u16(family).u16(subtype).u16(0).u32(requestId).b(d.toByteArray()).toByteArray());
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** Reads one FLAP into channel/data. */
        void read() throws IOException {
            if (in.readUnsignedByte() != 0x2A) {
                throw new IOException("not a FLAP");
            }
            channel = in.readUnsignedByte();
            in.readUnsignedShort();
            data = new byte[in.readUnsignedShort()];
            in.readFully(data);
        }

        public void run() {
            try {
                send(1, new B().u32(1).toByteArray());
                read();
                if (channel == 1 && login()) {
                    while (true) {
                        read();
                        if (channel == 4) {
                            break;
                        }
                        if (channel == 5) {
                            event("KEEPALIVE " + user.uin);
                        } else if (channel == 2 && data.length >= 10) {
                            ByteBuffer b = ByteBuffer.wrap(data);
                            int family = u16(b), subtype = u16(b);
                            b.getShort();
                            boolean known;
                            try {
                                known = handle(family << 16 | subtype, b.getInt(), b);
                            } catch (RuntimeException e) { // truncated data
                                known = false;
                            }
                            if (!known) {
                                event(String.format("SNAC %s %04x/%04x", user.uin, family, subtype));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // EOF or reset: the client is gone
            } finally {
                close();
                conns.remove(this);
                if (user != null) {
                    logout();
                }
            }
        }

        /** Checks the channel-1 login; answers with the error FLAP or the start-up SNACs. */
        boolean login() throws IOException {
            ByteBuffer b = ByteBuffer.wrap(data);
            if (b.remaining() >= 4) {
                b.getInt();
            }
            Map<Integer, byte[]> t = tlvs(b);
            String uin = t.containsKey(1) ? new String(t.get(1), StandardCharsets.US_ASCII) : "";
            byte[] pw = t.containsKey(2) ? t.get(2) : new byte[0];
            for (int i = 0; i < pw.length; i++) {
                pw[i] ^= roast[i % roast.length];
            }
            User u = users.get(uin);
            int code = u == null ? 4 : Arrays.equals(pw, u.password.getBytes(StandardCharsets.UTF_8)) ? 0 : 5;
            if (code != 0) {
                String why = (code == 4 ? "Unknown UIN " : "Wrong password for ") + uin;
                event(String.format("LOGIN %s error %04x", uin, code));
                send(4, new B().tlv(1, t.containsKey(1) ? t.get(1) : new byte[0]).tlv(8, new B().u16(code).toByteArray())
                        .tlv(4, why.getBytes(StandardCharsets.US_ASCII)).toByteArray());
                return false;
            }
            // Unlike the OSCAR authorization server, which ends a good channel-1 login with a
            // channel-4 FLAP carrying the BOS address and a cookie so that the client reconnects,
            // this stub keeps the same connection as the session and goes straight on to the
            // contact list and presence.
            Conn old;
            synchronized (online) {
                user = u;
                old = online.put(uin, this);
            }
            event("LOGIN " + uin + " ok");
            if (old != null) {
                old.close();
            }
            B roster = new B().u8(0).u16(u.contacts.size());
            int id = 1;
            for (String c : u.contacts) {
                User cu = users.get(c);
                byte[] nick = (cu != null ? cu.nick : c).getBytes(StandardCharsets.UTF_8);
                byte[] name = c.getBytes(StandardCharsets.US_ASCII);
                roster.u16(name.length).b(name).u16(1).u16(id++).u16(0).u16(4 + nick.length).tlv(0x0131, nick);
            }
            // The real server sends the SSI list SNAC(0013,0006) only in answer to the client's
            // request for it. Here it is sent unasked right after login.
            snac(0x13, 6, 0, roster);
            for (String c : u.contacts) {
                Conn o = online(c);
                if (o != null) {
                    presence(this, o, true);
                }
            }
            announce(this, true);
            return true;
        }

        void logout() {
            boolean current;
            synchronized (online) {
                current = online.get(user.uin) == this;
                if (current) {
                    online.remove(user.uin);
                }
            }
            event("LOGOUT " + user.uin);
            if (current) { // a replaced session leaves the new one online
                announce(this, false);
            }
        }

        /** Handles one SNAC after login; false if it is not one this server knows. */
        boolean handle(int snac, int requestId, ByteBuffer b) {
            String me = user.uin;
            switch (snac) {
                case 0x0001001E: { // set status / x-status
                    Map<Integer, byte[]> t = tlvs(b);
                    byte[] s = t.get(0x0006), x = t.get(0x001D);
                    if (s == null && x == null) {
                        return false;
                    }
                    if (s != null) {
                        status = ByteBuffer.wrap(s).getInt();
                        event(String.format("STATUS %s flags=%04x status=%04x", me, status >>> 16, status & 0xFFFF));
                    }
                    if (x != null && x.length > 0) {
                        String v = new String(x, 1, x.length - 1, StandardCharsets.UTF_8);
                        event("XSTATUS " + me + " " + (x[0] & 0xFF) + " " + (v.contains("\t") ? v.replaceFirst("\t", "|") : v + "|"));
                    }
                    if (s != null) {
                        announce(this, true);
                    }
                    return true;
                }
                case 0x00020004: { // location info: capabilities
                    byte[] c = tlvs(b).get(0x0005);
                    if (c == null) {
                        return false;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i + 16 <= c.length; i += 16) {
                        boolean text = true;
                        for (int j = i; j < i + 16; j++) {
                            text &= c[j] >= 0x20 && c[j] <= 0x7E;
                        }
                        sb.append(i > 0 ? "," : "").append(text ? new String(c, i, 16, StandardCharsets.US_ASCII) : hex(c, i, 16));
                    }
                    event("CAPS " + me + " " + sb);
                    return true;
                }
                case 0x00130009: { // SSI update: the privacy item
                    bytes(b, u16(b));
                    u16(b);
                    u16(b);
                    int type = u16(b);
                    byte[] p = tlvs(ByteBuffer.wrap(bytes(b, u16(b)))).get(0x00CA);
                    if (type != 4 || p == null || p.length == 0) {
                        return false;
                    }
                    // The real server confirms each SSI change with SNAC(0013,000E). This stub
                    // only logs the privacy value and sends no reply.
                    event("PRIVACY " + me + " " + (p[0] & 0xFF));
                    return true;
                }
                case 0x00150002: { // own info flags
                    Map<Integer, byte[]> t = tlvs(b);
                    event("INFO " + me + " auth=" + flag(t.get(0x02F8)) + " webaware=" + flag(t.get(0x030C)));
                    return true;
                }
                case 0x00040006: { // send message
                    byte[] cookie = bytes(b, 8);
                    int ch = u16(b);
                    String to = new String(bytes(b, b.get() & 0xFF), StandardCharsets.US_ASCII);
                    Map<Integer, byte[]> t = tlvs(b);
                    byte[] text = t.containsKey(2) ? t.get(2) : new byte[0];
                    String ck = hex(cookie, 0, 8);
                    event("MSG " + me + " " + to + " " + ck + " "
                            + new String(text, StandardCharsets.UTF_8).replace("\r", "\\r").replace("\n", "\\n"));
                    Conn r = online(to);
                    if (r == null) {
                        event("MSGERR " + me + " " + to + " " + ck);
                        snac(4, 1, requestId, new B().u16(4).b(cookie));
                        return true;
                    }
                    if (t.containsKey(3)) {
                        event("SERVERACK " + me + " " + ck);
                        snac(4, 0x0C, requestId, new B().b(cookie).u16(ch).uin(to));
                    }
                    r.snac(4, 7, 0, new B().b(cookie).u16(ch).uin(me).u16(0).u16(0).tlv(2, text));
                    return true;
                }
                case 0x0004000B: { // delivery ack from the receiver, relayed to the sender
                    byte[] cookie = bytes(b, 8);
                    int ch = u16(b);
                    String to = new String(bytes(b, b.get() & 0xFF), StandardCharsets.US_ASCII);
                    int reason = u16(b);
                    event("CLIENTACK " + me + " " + to + " " + hex(cookie, 0, 8));
                    Conn s = online(to);
                    if (s != null) {
                        s.snac(4, 0x0B, 0, new B().b(cookie).u16(ch).uin(me).u16(reason));
                    }
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    static int u16(ByteBuffer b) {
        return b.getShort() & 0xFFFF;
    }

    static byte[] bytes(ByteBuffer b, int n) {
        byte[] v = new byte[n];
        b.get(v);
        return v;
    }

    static Map<Integer, byte[]> tlvs(ByteBuffer b) {
        Map<Integer, byte[]> m = new HashMap<>();
        while (b.remaining() >= 4) {
            int type = u16(b);
            m.put(type, bytes(b, Math.min(u16(b), b.remaining())));
        }
        return m;
    }

    static int flag(byte[] v) {
        return v != null && v.length > 0 && v[0] != 0 ? 1 : 0;
    }

    static String hex(byte[] v, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02x", v[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Big-endian builder for SNAC data. */
    static class B extends ByteArrayOutputStream {
        B u8(int v) {
            write(v);
            return this;
        }

        B u16(int v) {
            return u8(v >> 8).u8(v);
        }

        B u32(int v) {
            return u16(v >>> 16).u16(v);
        }

        B b(byte[] v) {
            write(v, 0, v.length);
            return this;
        }

        B tlv(int type, byte[] v) {
            return u16(type).u16(v.length).b(v);
        }

        B uin(String uin) {
            return u8(uin.length()).b(uin.getBytes(StandardCharsets.US_ASCII));
        }
    }

    public static void main(String[] a) throws InterruptedException {
        IcqServer s = new IcqServer(a.length > 0 ? Integer.parseInt(a[0]) : 5190,
                new File(a.length > 1 ? a[1] : "stubs/users.txt"));
        s.start();
        System.out.println("listening " + s.getPort());
        Thread.currentThread().join();
    }
}
