/*
 * Drives settings pages through the emulator the way a user does and checks their effects. These
 * cover colours picked, copied and pasted into palette slots, and a background of none, a bundled
 * skin or an image browsed on the emulated file system. They also cover export and import of three
 * backup files, a light level reaching the device control, and a touch bar tapped on the home
 * screen. Before any test a temporary user.home gets a file tree holding a generated image and an
 * icon file, and the emulator starts with a file-system implementation. Helpers open pages through
 * the home menu, find form items by label or choice entry, change choices on the UI thread while
 * telling the form's listener, and pick browser entries by their drawn text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

import com.nokia.mid.ui.DeviceControl;
import jimm.AppRoot;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings pages 4, 5, 8, 9, 10: colours, background, files, light and touch bar, from the home
 * menu's Settings item.
 */
public class SettingsLookTest {
    /**
     * Root of the emulated file tree under the temporary home; the backup test reads the exported
     * files through it.
     */
    private static File root;
    /**
     * Colours written into the last row of bg.png, one per pixel column: 0x102030 times (i + 1),
     * masked to 24 bits. Column 0 is 0x102030 and column 1 is 0x204060, while column 31 wraps:
     * 0x2040600 & 0xffffff is 0x040600. Palette entries 0 to 26 are expected to equal the first 27
     * once the image is loaded as background.
     */
    private static final int[] ROW = new int[32];
    private static final String SKIN = Strings.get(302) + '/' + Strings.get(304);

    @BeforeClass
    public static void startEmulator() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The tree below is built at home/.microemulator/filesystem; the folders c/backup, c/skins
        // and e/myskin are what the tests later browse to.
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem");
        new File(root, "c/backup").mkdirs();
        new File(root, "c/skins").mkdirs();
        new File(root, "e/myskin").mkdirs();
        // The image is 100 by 80, and its width is checked after loading. Only the first 32 pixels
        // of its last row are set; the rest stays black, the default of a new RGB image.
        BufferedImage bg = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32; i++) {
            ROW[i] = 0x102030 * (i + 1) & 0xffffff;
            bg.setRGB(i, 79, ROW[i]);
        }
        ImageIO.write(bg, "png", new File(root, "c/skins/bg.png"));
        // The app's actions.png serves as the skin folder's icons.png; the background test expects
        // 24 icons from it.
        Files.copy(new File("src/main/resources/actions.png").toPath(), new File(root, "e/myskin/icons.png").toPath());
        // The file-system implementation is passed to the emulator so the app's file browser can
        // list the folders made above.
        Emulator.start("--impl", "org.microemu.cldc.file.FileSystem");
    }

    /** From the home screen: menu, Settings, then the page. */
    private static void openPage(int id) throws Exception {
        // Only from the home screen does the left soft key open the home menu, so every caller
        // must leave the app there first.
        Emulator.key(Emulator.SOFT_LEFT);
        page(4);
        page(id);
    }

    /** Selects the entry of the shown menu. */
    private static void page(int id) throws Exception {
        ((MenuList) AppRoot.getCurrentScreen()).selectById((byte) id);
        Emulator.key(Emulator.FIRE);
    }

    /**
     * Runs r on the UI thread, then waits until it and everything queued before it have run, so
     * the test sees its effects.
     */
    private static void ui(Runnable r) throws Exception {
        AppRoot.getDisplay().callSerially(r);
        Emulator.sync();
    }

    /**
     * Invokes the current screen's left command on the UI thread; the tests use it to accept a
     * page.
     */
    private static void ok() throws Exception {
        ui(() -> AppRoot.getCurrentScreen().invokeLeftCommand());
    }

    /** The item of the shown page with this label, or the choice with this entry. */
    private static Item item(String text) {
        // The cast fails on any screen that is not a FormBase.
        Form form = ((FormBase) AppRoot.getCurrentScreen()).form;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // The label is checked before the entries, and items are tried in form order, so the
            // first item matching either way wins.
            if (text.equals(item.getLabel())) {
                return item;
            }
            // The instanceof test in the loop condition makes non-choice items skip the inner
            // loop.
            for (int j = 0; item instanceof ChoiceGroup && j < ((ChoiceGroup) item).size(); j++) {
                if (text.equals(((ChoiceGroup) item).getString(j))) {
                    return item;
                }
            }
        }
        // Callers use the result at once, so a missing item shows up as a NullPointerException
        // there.
        return null;
    }

    /**
     * Sets a choice's entry (-1: the one of this text) as the user does; the form tells its
     * listener, as the host's form does also when a popup is only opened on its entry.
     */
    private static void choose(String text, int index, boolean on) throws Exception {
        ChoiceGroup choice = (ChoiceGroup) item(text);
        int at = index;
        // With a negative index, the entries are searched from 0. The value at stays -1 until an
        // entry equals the text, which sets it to i and ends the loop. For example, entries [On,
        // Light] with text Light give 1. The search relies on such an entry being present.
        for (int i = 0; at < 0; i++) {
            at = text.equals(choice.getString(i)) ? i : -1;
        }
        // The loop reassigns at, so the lambda below needs this unchanging copy.
        int entry = at;
        // The change and the listener call run in one UI-thread task, so the form already sees the
        // new selection when it is told.
        ui(() -> {
            choice.setSelectedIndex(entry, on);
            ((SettingsForm) AppRoot.getCurrentScreen()).itemStateChanged(choice);
        });
    }

    /** Moves to the entry of the shown list and takes it. */
    private static void pick(String name) throws Exception {
        // The list's drawn text is split into lines, and one drawn line before the entries is not
        // counted. For example, lines [caption, c/, e/] put e/ at 1, which means one DOWN; a name
        // on the first line or missing fails the assert.
        int at = Arrays.asList(Emulator.screenText().split("\n")).indexOf(name) - 1;
        assertTrue(name + " in " + Emulator.screenText(), at >= 0);
        // Starting on the first entry, one DOWN per line moves the cursor onto the name.
        for (int i = 0; i < at; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void pickedCopiedAndPastedColoursAreAppliedAndBackDropsThem() throws Exception {
        Emulator.restart();
        openPage(14);
        // The expected colour is colour 0 with its top byte forced to 0x10 and the low two bytes
        // kept, since & binds before |; 0x336699 would give 0x106699. The key sequence below is to
        // pick it for slot 0, copy it and paste it into slot 1.
        int picked = 0x100000 | BaseScreen.getColor(0) & 0xffff;
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < 40; i++) {
            Emulator.key(Emulator.LEFT);
        }
        Emulator.key(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
        Emulator.key(Emulator.DOWN, Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.key(Emulator.SOFT_LEFT, Emulator.FIRE);
        assertEquals(picked, BaseScreen.getColor(0));
        assertEquals(picked, BaseScreen.getColor(1));
        // After the restart slot 1 still holds the colour, so the paste was saved.
        Emulator.restart();
        assertEquals(picked, BaseScreen.getColor(1));
        openPage(14);
        // The second visit changes slot 0 and leaves with the right soft key; the page is expected
        // to drop that change, so slot 0 keeps the picked colour.
        Emulator.key(Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertEquals(picked, BaseScreen.getColor(0));
    }

    @Test
    public void backgroundIsNoneABundledSkinOrABrowsedImageAndTheSkinFolderIsBrowsed() throws Exception {
        Emulator.restart();
        openPage(6);
        // Entry 2 of the background choice is expected to store the bundled night.png as setting
        // 34 and turn the background flag on.
        choose(Strings.get(222), 0, true);
        choose(SKIN, 2, true);
        ok();
        assertEquals("night.png", Settings.getString(34));
        assertTrue(BaseScreen.hasBackgroundImage);
        page(0);
        ui(() -> AppRoot.getCurrentScreen().invokeRightCommand());
        page(6);
        // Entry 1 of the background choice opens the file browser, and the image made in setup,
        // c/skins/bg.png, is taken.
        choose(Strings.get(324), 1, false);
        choose(SKIN, 1, true);
        pick("c/");
        pick("skins/");
        pick("bg.png");
        // Entry 1 of this choice opens a folder browser; after walking into e/myskin/, the left
        // soft key takes the folder itself rather than a file.
        choose(Strings.get(237), 1, true);
        pick("e/");
        pick("myskin/");
        Emulator.key(Emulator.SOFT_LEFT);
        ok();
        // The folder is stored with a slash at each end, and its icons.png yields 24 icons.
        assertEquals("/e/myskin/", Settings.getString(43));
        assertEquals(24, Options.icons.getCount());
        Emulator.restart();
        // After the restart the browsed image is the background, 100 pixels wide as made in setup,
        // the flag stays false, and colours 0 to 26 are expected to come from the image's last
        // row.
        assertEquals(100, BaseScreen.getBackgroundImage().getWidth());
        assertFalse(BaseScreen.hasBackgroundImage);
        for (int i = 0; i < 27; i++) {
            assertEquals(ROW[i], BaseScreen.getColor(i));
        }
        openPage(6);
        // With a browsed image already set, choosing entry 1 is expected to keep the form shown.
        choose(SKIN, 1, true);
        assertTrue(AppRoot.getCurrentScreen() instanceof SettingsForm);
        // Switching to 0, then 2, then 1 does open the browser, where bg.png is picked; the last
        // choice of 0 overrides it.
        choose(SKIN, 0, true);
        choose(SKIN, 2, true);
        choose(SKIN, 1, true);
        pick("bg.png");
        choose(SKIN, 0, true);
        ok();
        // None is stored as the string none and leaves a background image 1 pixel wide.
        assertEquals("none", Settings.getString(34));
        assertEquals(1, BaseScreen.getBackgroundImage().getWidth());
    }

    /** Exports through the item with this label into c/backup, or imports that file back. */
    private static void transfer(String label, String file) throws Exception {
        // Shows the home screen first, since openPage starts from there.
        AppRoot.show(AppRoot.getRoster());
        openPage(17);
        SettingsForm form = (SettingsForm) AppRoot.getCurrentScreen();
        // The form's command list is read through Displayable's declared getCommands by reflection
        // to find the command with this label.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(form.form)) {
            if (label.equals(((Command) command).getLabel())) {
                // Each command whose label matches is fired through the display, as a press would
                // be.
                Emulator.display().commandAction((Command) command, form.form);
            }
        }
        Emulator.sync();
        pick("c/");
        pick("backup/");
        // Without a file, the left soft key takes the backup folder itself to export into; with
        // one, that file is picked to import.
        if (file == null) {
            Emulator.key(Emulator.SOFT_LEFT);
        } else {
            pick(file);
        }
        // The transfer finishes on another thread, so the wait ends only once a menu is back and
        // no thread is still inside SettingsScreen.run.
        Emulator.await("the transfer", () -> AppRoot.getCurrentScreen() instanceof MenuList
                && Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                        .anyMatch(e -> e.getClassName().equals(SettingsScreen.class.getName()) && e.getMethodName().equals("run"))));
    }

    @Test
    public void optionsColoursAndExtrasAreExportedAndImportedBack() throws Exception {
        Emulator.restart();
        // A setting, an account text and a palette entry are set before exporting, so the imports
        // below can be seen restoring them.
        Account account = AppRoot.getProtocol().getAccount();
        Settings.setInt(107, 4);
        account.setText(2, "back soon");
        int color = BaseScreen.getColor(3);
        transfer(Strings.get(344), null);
        transfer(Strings.get(352), null);
        transfer(Strings.get(370), null);
        assertTrue(new File(root, "c/backup/options.opt").length() > 0);
        // These are changed after the export. The inverted colour masked to 24 bits always differs
        // from the original, e.g. 0x123456 becomes 0xedcba9.
        Settings.setInt(107, 2);
        account.setText(2, "");
        BaseScreen.palette[3] = ~color & 0xffffff;
        // Each import picks the file its export wrote; the extras file's name carries the
        // account's uin.
        transfer(Strings.getForm(203, 2), "options.opt");
        transfer(Strings.get(294), "color_scheme.txt");
        transfer(Strings.get(311), "extras_" + account.getUin() + ".exr");
        assertEquals(4, Settings.getInt(107));
        assertEquals(color, BaseScreen.getColor(3));
        assertEquals("back soon", account.getText((byte) 2));
    }

    @Test
    public void checkedLightEntryKeepsTheLevelAndUncheckedItStops() throws Exception {
        Emulator.restart();
        openPage(4);
        String light = Strings.get(252);
        // Checking the light entry is expected to add a gauge labelled with the same text plus "
        // [%]".
        choose(light, -1, true);
        Gauge level = (Gauge) item(light + " [%]");
        assertNotNull(level);
        // Gauge value 6 is expected to reach the device control as level 60.
        ui(() -> level.setValue(6));
        ok();
        Emulator.await("light level", () -> DeviceControl.levels[0] == 60);
        AppRoot.show(AppRoot.getRoster());
        openPage(4);
        choose(light, -1, false);
        ok();
        // The level is reset to -1 by hand. After five and a half seconds it must still be -1, so
        // nothing keeps writing it once the entry is unchecked.
        DeviceControl.levels[0] = -1;
        Thread.sleep(5500);
        assertEquals(-1, DeviceControl.levels[0]);
    }

    @Test
    public void touchBarShowsAboveTheSoftKeysAndATapRunsItsAction() throws Exception {
        Emulator.restart();
        openPage(18);
        // Turns the touch bar on and sets its first slot, the choice labelled #0, to entry 4.
        choose(Strings.get(361), 0, true);
        ChoiceGroup first = (ChoiceGroup) item("#0");
        ui(() -> first.setSelectedIndex(4, true));
        ok();
        // Two right soft keys go back through the settings menu and the home menu to the home
        // screen.
        Emulator.key(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        HomeScreen home = AppRoot.getRoster();
        assertSame(home, AppRoot.getCurrentScreen());
        // The bottom area must be taller than an icon plus 4, which shows that the bar is counted
        // in getMenuHeight.
        assertTrue(home.getMenuHeight() > Icon.height + 4);
        // The tap lands near the left edge, 2 pixels below the top of that area, which is the
        // first slot. With a height of 320 and an area of 40, that is y = 282. Its action is
        // expected to open the traffic screen.
        Emulator.tap(10, DisplayManager.getHeight() - home.getMenuHeight() + 2);
        assertTrue(AppRoot.getCurrentScreen() instanceof TrafficScreen);
    }
}
