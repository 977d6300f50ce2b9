package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import jimm.AppRoot;

/**
 * The connection session of an account: the socket to the JAD's ICQ-Server, the login, and a
 * reader thread that hands every received packet to the UI thread. Every byte sent or received
 * is counted in TrafficStats.
 */
public final class Controller extends Transport implements Runnable {
    /**
     * 0 connecting, 1 online, 2 ended.
     */
    int state;
    private final IcqProtocol protocol;
    private StreamConnection connection;
    private DataOutputStream out;
    private int sequence;
    private boolean closed;
    private boolean dropped;
    private int errorCode;
    private String errorDetails = "";
    private TimerTask keepAlive;
    /**
     * When the login was answered, for the traffic screen's connected time.
     */
    long onlineSince;

    Controller(IcqProtocol protocol) {
        this.protocol = protocol;
        monitor = AppRoot.getRoster();
        monitor.waiting = true;
        monitor.setStatusText(Strings.get(41));
        RequestTask.markStart();
    }

    /**
     * The server's login refusal code, or 1 when no login came about, 2 when the connection was
     * lost.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * The connection ended, neither by the user nor by the server refusing the login.
     */
    public boolean isDropped() {
        return dropped;
    }

    public void run() {
        try {
            connection = (StreamConnection) Connector.open("socket://" + AppRoot.getProperty("ICQ-Server"));
            DataInputStream in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            read(in);
            Account account = protocol.getAccount();
            flap(1, PacketFactory.loginPacket(account.getUin(), account.password));
            while (!closed) {
                Record record = read(in);
                if (record.channel == 4) {
                    // The server refused the login: its code and text.
                    errorCode = new Record(0, record.tlv(8)).u16();
                    errorDetails = record.text(4);
                    break;
                }
                if (record.channel == 2) {
                    receive(record);
                }
            }
        } catch (Exception e) {
            dropped = !closed;
            errorCode = state == 1 ? 2 : 1;
            errorDetails = e.toString();
        }
        state = 2;
        protocol.inUse = false;
        if (keepAlive != null) {
            keepAlive.cancel();
        }
        closeConnection();
        if (!closed) {
            AppRoot.getTimer().schedule(new RequestTask(3), 0L);
            AppRoot.getTimer().schedule(new RequestTask(2), 0L);
        }
        AppRoot.runTask(new ApplyTask(this, null));
    }

    private Record read(DataInputStream in) throws IOException {
        in.readUnsignedByte();
        int channel = in.readUnsignedByte();
        in.readUnsignedShort();
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        TrafficStats.addBytes(6 + data.length);
        return new Record(channel, data);
    }

    /**
     * The login's answer makes the session online; acks go on as MessageAck, the rest as Record.
     */
    private void receive(Record record) {
        int snac = record.family << 16 | record.subtype;
        if (snac == 0x00130006 && state == 0) {
            state = 1;
            protocol.inUse = true;
            onlineSince = System.currentTimeMillis();
            if (IcqProtocol.idleTimeout > 0) {
                keepAlive = new TimerTask() {
                    public void run() {
                        flap(5, new byte[0]);
                    }
                };
                AppRoot.getTimer().schedule(keepAlive, IcqProtocol.idleTimeout, IcqProtocol.idleTimeout);
            }
        }
        if (snac == 0x00040001 || snac == 0x0004000B || snac == 0x0004000C) {
            MessageAck ack = new MessageAck();
            ack.kind = snac == 0x00040001 ? 3 : snac == 0x0004000C ? 1 : 2;
            if (ack.kind == 3) {
                record.u16();
            }
            ack.cookie = record.u64();
            if (ack.kind != 3) {
                record.u16();
                ack.uin = record.uin();
            }
            AppRoot.runTask(new ShowResultTask(this, ack));
        } else {
            AppRoot.runTask(new ApplyTask(this, record));
        }
    }

    synchronized void flap(int channel, byte[] data) {
        try {
            out.writeByte(0x2A);
            out.writeByte(channel);
            out.writeShort(sequence++);
            out.writeShort(data.length);
            out.write(data);
            out.flush();
            TrafficStats.addBytes(6 + data.length);
        } catch (IOException e) {
            closeConnection();
        }
    }

    /**
     * The user's disconnect: logs out and ends the reader.
     */
    void close() {
        closed = true;
        monitor.waiting = false;
        if (state == 1) {
            flap(4, new byte[0]);
        }
        closeConnection();
    }

    private void closeConnection() {
        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends a message; the cookie comes back in its acks.
     */
    public void sendMessage(String uin, String text, long cookie) {
        flap(2, PacketFactory.messagePacket(uin, text, cookie));
    }

    /**
     * Tells the sender's client that its message arrived.
     */
    public void sendAck(String uin, long cookie) {
        flap(2, PacketFactory.ackPacket(uin, cookie));
    }

    /**
     * On the UI thread: the contact list, presence and messages; a null record is the end of the
     * session.
     */
    public static void applyRecord(Controller controller, Record record) {
        Account account = controller.protocol.getAccount();
        HomeScreen home = controller.monitor;
        int snac = record == null ? 0 : record.family << 16 | record.subtype;
        if (record == null) {
            for (int i = 0; i < account.contacts.size(); i++) {
                ((Contact) account.contacts.elementAt(i)).status = -1;
            }
            if (controller.closed) {
                home.setStatusText(Strings.getByKey("Offline"));
            }
        } else if (snac == 0x00130006) {
            record.u8();
            for (int n = record.u16(); n > 0; n--) {
                String uin = new String(record.bytes(record.u16()));
                record.bytes(6);
                String nick = new Record(0, record.bytes(record.u16())).text(0x0131);
                Contact contact = account.getContact(uin);
                if (contact == null) {
                    account.contacts.addElement(new Contact(uin, nick));
                } else {
                    contact.name = nick;
                }
            }
            home.setStatusText(Strings.getByKey("Online"));
            controller.protocol.send(PacketFactory.capabilitiesPacket(controller.protocol));
            controller.protocol.send(PacketFactory.statusPacket(account.getOption((byte) 0), controller.protocol));
            controller.protocol.send(PacketFactory.privacyPacket(controller.protocol));
            AppRoot.getTimer().schedule(new RequestTask(2), 0L);
        } else if (snac == 0x0003000B || snac == 0x0003000C) {
            Contact contact = account.getContact(record.uin());
            record.bytes(4);
            if (contact != null && snac == 0x0003000C) {
                contact.status = -1;
            } else if (contact != null) {
                Record status = new Record(0, record.tlv(6));
                status.u16();
                contact.status = status.u16();
            }
        } else if (snac == 0x00040007) {
            long cookie = record.u64();
            record.u16();
            Contact contact = account.getContact(record.uin());
            record.bytes(4);
            if (contact != null) {
                Chat.receive(contact, record.text(2), cookie);
            }
        }
        home.rebuild();
    }

    /**
     * An ack changes the message's delivery mark; the contact's ack or an error ends its request.
     */
    public void showResult(MessageAck ack) {
        if (ack.kind != 3) {
            AppRoot.getChats().updateState(Integer.valueOf(ack.uin), ack.cookie, ack.kind == 2);
        }
        if (ack.kind != 1) {
            Request.answer(ack.cookie, ack.kind == 3);
        }
    }
}
