package unnamed;

/**
 * The form of the x-status editor.
 */
public final class InputForm extends FormBase {
    public InputForm(String title, Dispatcher dispatcher, TabbedSettingsScreen owner) {
        super(title);
        // Status screen
    }
}
