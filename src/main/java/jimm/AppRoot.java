/*
 * Sets up the application once per MIDlet instance and shares its parts through static fields.
 * startApp loads settings, texts and the skin, builds the timer, accounts, chats and home screen,
 * and then shows the home screen. show switches between screens, and runTask passes work from
 * other threads onto the display's event thread. destroyApp disconnects, stops the timer and saves
 * the stored state.
 */
package jimm;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Accounts;
import unnamed.BaseScreen;
import unnamed.ChatManager;
import unnamed.Controller;
import unnamed.DisplayManager;
import unnamed.FileAccess;
import unnamed.FormBase;
import unnamed.HomeScreen;
import unnamed.Icon;
import unnamed.IcqProtocol;
import unnamed.LightControl;
import unnamed.Options;
import unnamed.RequestTask;
import unnamed.Settings;
import unnamed.SettingsScreen;
import unnamed.Strings;
import unnamed.Task;
import unnamed.TrafficStats;

/**
 * The MIDlet: loads settings, texts and skin, makes the screens and timers, and shows one screen
 * at a time.
 */
public final class AppRoot extends MIDlet {
    private static AppRoot midlet;
    private static Display display;
    private static BaseScreen current;
    private static HomeScreen roster;
    private static ChatManager chats;
    private static SettingsScreen settings;
    private static Timer timer;

    /**
     * Resuming after a pause calls this again; midlet already equals this instance, so the setup
     * below runs only once.
     */
    protected void startApp() {
        if (midlet == this) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        current = null;
        // The settings load first because later steps in this method read values from them.
        Settings.reload();
        Strings.load();
        Options.reloadSkinFiles();
        Icon.alphaLevel = Settings.getByte(245);
        // The skin is null for "none" or when loading fails, and it is passed on as null.
        Image skin = loadSkin(Settings.getString(34));
        BaseScreen.setBackgroundImage(skin);
        BaseScreen.loadPaletteFromImage(skin);
        new TrafficStats();
        timer = new Timer();
        new DisplayManager();
        // The accounts must be reloaded before getCurrent is called below, because getCurrent
        // indexes the list that reload fills.
        Accounts.reload();
        // The setting is in minutes and converted to milliseconds, so 5 gives 300000.
        IcqProtocol.idleTimeout = Settings.getInt(109) * 60000;
        chats = new ChatManager(Accounts.getCurrent());
        roster = new HomeScreen();
        // Starts after one second and then repeats every second until the timer is cancelled.
        timer.schedule(new RequestTask(4), 1000L, 1000L);
        if (hasLightControl() && Settings.getBoolean(143)) {
            LightControl.start();
        }
        show(roster);
    }

    /**
     * "none", a path starting with '/' (a file), or an image of the bundled skins.
     */
    public static Image loadSkin(String name) {
        if (name.equals("none")) {
            return null;
        }
        try {
            // "/skins/a.png" is read through FileAccess, while "a.png" becomes "/a.png" and loads
            // from the application's resources. Any exception gives null, the same result as
            // "none".
            return name.startsWith("/") ? FileAccess.readImage(name) : Image.createImage("/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only the running instance tears down, and clearing midlet at the end makes a second call
        // return here.
        if (midlet != this) {
            return;
        }
        getProtocol().disconnect();
        timer.cancel();
        TrafficStats.save();
        Settings.save();
        midlet = null;
    }

    public static void exit() {
        // The instance is kept in a local because destroyApp clears midlet before notifyDestroyed
        // is needed.
        AppRoot app = midlet;
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    public static String getProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public static Timer getTimer() {
        return timer;
    }

    public static void runTask(final Task task) {
        // The task runs later on the display's event thread; Controller's reader thread hands
        // records to the UI this way.
        display.callSerially(new Runnable() {
            public void run() {
                task.execute();
            }
        });
    }

    /**
     * A form shows its lcdui Form; any other screen is painted on the canvas.
     */
    public static void show(BaseScreen screen) {
        if (screen == null) {
            return;
        }
        BaseScreen old = current;
        // The new screen is activated before the old one is deactivated. Showing the same screen
        // again calls onActivate but not onDeactivate.
        screen.onActivate();
        current = screen;
        if (old != null && old != screen) {
            old.onDeactivate();
        }
        if (screen instanceof FormBase) {
            display.setCurrent(((FormBase) screen).form);
        } else {
            // Every screen that is not a form shares the one canvas, so refresh repaints it for
            // the new screen.
            display.setCurrent((Displayable) DisplayManager.getCanvas());
            screen.refresh();
        }
    }

    public static void showAlert(Alert alert) {
        // When the alert is dismissed, the display returns to the current form or to the shared
        // canvas.
        display.setCurrent(alert, current instanceof FormBase
                ? (Displayable) ((FormBase) current).form : (Displayable) DisplayManager.getCanvas());
    }

    public static void showError(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        showAlert(alert);
    }

    public static Display getDisplay() {
        return display;
    }

    public static BaseScreen getCurrentScreen() {
        return current;
    }

    public static HomeScreen getRoster() {
        return roster;
    }

    public static ChatManager getChats() {
        return chats;
    }

    public static IcqProtocol getProtocol() {
        return (IcqProtocol) Accounts.getCurrent().getProtocol();
    }

    public static Controller getSession() {
        return getProtocol().getSession();
    }

    /**
     * The settings screen of the running settings visit, made anew at each visit.
     */
    public static SettingsScreen getSettings() {
        return settings;
    }

    public static void openSettings() {
        // Each visit builds a fresh settings screen; getSettings returns null until the first
        // visit.
        settings = new SettingsScreen(getProtocol());
        settings.showMenu();
    }

    public static boolean hasExtraMenu() {
        // True on touch devices, where the canvas reports pointer events.
        return ((javax.microedition.lcdui.Canvas) DisplayManager.getCanvas()).hasPointerEvents();
    }

    public static boolean hasLightControl() {
        try {
            // Class.forName throws when the class is absent, so this never returns false through
            // the comparison.
            return Class.forName("com.nokia.mid.ui.DeviceControl") != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
