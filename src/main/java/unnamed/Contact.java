package unnamed;

import java.util.Hashtable;

import jimm.AppRoot;

/**
 * A contact of the account: uin, nick, status (-1 offline), flags and values by id
 * (flag 8: a chat is open; value 70: unread messages).
 */
public final class Contact {
    public final String uin;
    public String name;
    public int status = -1;
    public int lockCount;
    private final Integer key;
    private int flags;
    private final Hashtable values = new Hashtable();

    public Contact(String uin, String name) {
        this.uin = uin;
        this.name = name;
        key = new Integer(Integer.parseInt(uin));
    }

    public Integer getKey() {
        return key;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public void setValue(int id, int value) {
        values.put(new Integer(id), new Integer(value));
    }

    public int getValue(int id) {
        Integer value = (Integer) values.get(new Integer(id));
        return value == null ? 0 : value.intValue();
    }

    public void onChatOpened() {
        AppRoot.getRoster().rebuild();
    }

    public void onChatClosed() {
        AppRoot.getRoster().rebuild();
    }

    /**
     * Shows this contact's chat, opening it when needed.
     */
    public void activate() {
        Chat chat = AppRoot.getChats().openChat(this);
        ChatManager.current = chat;
        setValue(70, 0);
        AppRoot.show(chat);
    }
}
