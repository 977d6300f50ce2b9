package unnamed;

/**
 * A piece of work that AppRoot.runTask runs on the UI thread.
 */
public abstract class Task {
    public abstract void execute();
}
