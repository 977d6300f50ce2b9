package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;

/**
 * The away text box of the status screen: OK stores the text for the chosen status and saves
 * the choice on the status screen pushed back; Back returns unchanged.
 */
public final class Notifier implements CommandListener, Runnable {
    private final TextBox box;
    private BaseScreen screen;

    private Notifier(TextBox box) {
        this.box = box;
    }

    public static void show(byte kind, String title, String text) {
        TextBox box = new TextBox(title, text, 1000, TextField.ANY);
        box.addCommand(Display.selectCommand);
        box.addCommand(Display.backCommand);
        box.setCommandListener(new Notifier(box));
        AppRoot.getDisplay().setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        screen = Display.popBack();
        AppRoot.show(screen);
        if (c == Display.selectCommand && screen instanceof TabbedSettingsScreen) {
            // Runs once the screen is shown, so that the alert of a failed send stays on top.
            AppRoot.getDisplay().callSerially(this);
        }
    }

    public void run() {
        TabbedSettingsScreen status = (TabbedSettingsScreen) screen;
        ((IcqProtocol) status.dispatcher).account.setText(status.getCodeIndex(), box.getString());
        status.saveSelection();
    }
}
