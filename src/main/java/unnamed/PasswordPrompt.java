package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;

/**
 * Asks for the settings password (setting 38) before a locked page: the right one shows the
 * page's form, a wrong one asks again, Back returns to the settings menu.
 */
public final class PasswordPrompt implements CommandListener {
    private final javax.microedition.lcdui.Display display;
    private final SettingsForm form;
    private final TextBox box = new TextBox(Strings.get(292), "", 20, TextField.PASSWORD);
    private final Command ok = new Command(Strings.getByKey("OK"), Command.OK, 1);

    public PasswordPrompt(javax.microedition.lcdui.Display display, SettingsForm form) {
        this.display = display;
        this.form = form;
        box.addCommand(ok);
        box.addCommand(Display.backCommand);
        box.setCommandListener(this);
    }

    /**
     * After a wrong password the prompt says so in its title.
     */
    public void show(boolean retry) {
        box.setString("");
        box.setTitle(retry ? Strings.getByKey("Wrong password") : Strings.get(292));
        // Made current again, the shown box takes no more input in the emulator.
        if (display.getCurrent() != box) {
            display.setCurrent(box);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == Display.backCommand) {
            AppRoot.getSettings().showMenu();
        } else if (box.getString().equals(Settings.getString(38))) {
            AppRoot.show(form);
        } else {
            show(true);
        }
    }
}
