package unnamed;

/**
 * A connection whose requests the monitor (the home screen) shows.
 */
public class Transport {
    public HomeScreen monitor;
}
