package unnamed;

/**
 * The icon of a form label; the settings pages give their labels none.
 */
public final class ItemIcon {
}
