package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ItemStateListener;

/**
 * The form of the settings pages.
 */
public final class SettingsForm extends FormBase {
    public SettingsForm(String title, Command ok, Command back) {
        super(title);
        addCommand(ok, 1);
        addCommand(back, 2);
    }

    public void appendText(String text) {
        form.append(text);
    }

    public void setStateListener(ItemStateListener listener) {
        form.setItemStateListener(listener);
    }
}
