package unnamed;

/**
 * An account's connection to its service.
 */
public abstract class Protocol implements Dispatcher {
}
