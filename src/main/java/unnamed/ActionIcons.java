package unnamed;

/**
 * Icons of the hot-key and touch bar actions, in action tag order from tag 0.
 */
public final class ActionIcons {
    public static IconSet icons;
}
