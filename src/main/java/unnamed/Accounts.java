package unnamed;

import java.util.Vector;

/**
 * The accounts of settings 0, 225 and 28; setting 86 chooses the current one.
 */
public final class Accounts {
    private static final Vector list = new Vector();

    /**
     * Accounts that stay keep their object, and with it their connection; an offline account whose
     * uin was edited keeps its object and place, so screens holding its protocol go on with it.
     */
    public static void reload() {
        Vector old = new Vector();
        for (int i = 0; i < list.size(); i++) {
            old.addElement(list.elementAt(i));
        }
        list.removeAllElements();
        for (int i = 0; i < Settings.uins.size(); i++) {
            String uin = (String) Settings.uins.elementAt(i);
            Account account = find(old, uin);
            if (account == null && i < old.size()) {
                account = (Account) old.elementAt(i);
                if (account.isOnline() || Settings.uins.indexOf(account.getUin()) >= 0) {
                    account = null;
                } else {
                    account.uin = uin;
                }
            }
            if (account == null) {
                account = new Account(uin, "", "");
            }
            account.password = i < Settings.passwords.size() ? (String) Settings.passwords.elementAt(i) : "";
            account.nick = i < Settings.nicks.size() ? (String) Settings.nicks.elementAt(i) : "";
            list.addElement(account);
        }
    }

    private static Account find(Vector accounts, String uin) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            if (account.getUin().equals(uin)) {
                return account;
            }
        }
        return null;
    }

    public static Account find(String uin) {
        return find(list, uin);
    }

    public static Account getCurrent() {
        return (Account) list.elementAt(Math.max(0, Math.min(Settings.getInt(86), list.size() - 1)));
    }

    /**
     * Accounts connected or connecting.
     */
    public static int getActiveCount() {
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            IcqProtocol protocol = (IcqProtocol) ((Account) list.elementAt(i)).getProtocol();
            if (protocol.isConnected() || protocol.isConnecting()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 1 while no account is connected or connecting, else 0.
     */
    public static int getMode() {
        return getActiveCount() == 0 ? 1 : 0;
    }
}
