package unnamed;

import java.util.Vector;

/**
 * A cursor over a vector: items, its count and the next index.
 */
public final class IntEnumerator {
    public int index;
    public final int count;
    public final Vector items;

    public IntEnumerator(Vector items) {
        this.items = items;
        count = items.size();
    }
}
