package unnamed;

/**
 * A screen that shows counters which change while it is current.
 */
public interface Refreshable {
    void refresh(boolean full);
}
