package unnamed;

import javax.microedition.lcdui.ChoiceGroup;

/**
 * A choice of a settings page.
 */
public final class OptionGroup extends ChoiceGroup {
    public OptionGroup(String label, int type) {
        super(label, type);
    }
}
