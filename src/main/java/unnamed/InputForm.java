package unnamed;

/**
 * The form of the x-status editor: OK and Back go to its command listener.
 */
public final class InputForm extends FormBase {
    public InputForm(String title, Dispatcher dispatcher, TabbedSettingsScreen owner) {
        super(title);
        addCommand(Display.selectCommand, 1);
        addCommand(Display.backCommand, 2);
    }
}
