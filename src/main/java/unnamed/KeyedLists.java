package unnamed;

import java.util.Vector;

/**
 * Parallel key and value vectors that keep the keys in insertion order.
 */
public final class KeyedLists {
    public final Vector keys = new Vector();
    public final Vector values = new Vector();

    public Object get(Object key) {
        int idx = keys.indexOf(key);
        return idx < 0 ? null : values.elementAt(idx);
    }
}
