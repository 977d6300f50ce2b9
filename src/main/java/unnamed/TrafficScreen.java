package unnamed;

/**
 * The traffic counters.
 */
public final class TrafficScreen extends TextPanel implements Refreshable {
    public TrafficScreen() {
        super(Strings.get(116));
        // Traffic, clock, version check and FAQ
    }

    public void refresh(boolean full) {
        // Traffic, clock, version check and FAQ
    }
}
