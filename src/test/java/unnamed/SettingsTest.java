/*
 * Walks settings pages through key events and lcdui commands, and checks what each page stores,
 * keeps and drops. It covers the page list, numeric fields, accounts, hot keys, the time zone, the
 * security password and the soft-key bar. Helpers find pages by the selected id in the settings
 * MenuList, read the shown lcdui Form, and fire commands found by label in the current UI. Each
 * test restarts the MIDlet, so it starts on the home screen with whatever earlier tests saved in
 * the in-memory record stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

public class SettingsTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * From the home screen: menu, Settings.
     */
    static void openSettings() throws Exception {
        // The Settings entry sits two DOWNs below the first entry of the home menu.
        Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
    }

    static byte selectedPage() {
        // Valid only while a MenuList is current; the cast fails otherwise.
        return ((MenuList) AppRoot.getCurrentScreen()).getSelectedId();
    }

    /**
     * The ids of the settings menu, read by going once round it.
     */
    static Set<Byte> pages() throws Exception {
        Set<Byte> ids = new HashSet<Byte>();
        // add returns false on the first id seen again, which ends the loop. When DOWN wraps, that
        // is one full round, and the cursor is back where it began.
        while (ids.add(selectedPage())) {
            Emulator.key(Emulator.DOWN);
        }
        return ids;
    }

    /**
     * From the settings menu: down to the page and select it.
     */
    static void page(int id) throws Exception {
        // At most 20 DOWNs are pressed; if the id never comes up, FIRE takes whatever is selected
        // then.
        for (int i = 0; i < 20 && selectedPage() != id; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    static Form form() throws Exception {
        // The sync lets a pending setCurrent take effect before the cast, which fails if the
        // current displayable is not a Form.
        Emulator.sync();
        return (Form) Emulator.display().getCurrent();
    }

    /**
     * The command of the shown lcdui screen that has this label, or null.
     */
    static Command find(String label) throws Exception {
        Emulator.sync();
        // The commands come from the current UI's list, and the first one with an equal label is
        // returned.
        Vector commands = Emulator.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Presses the command of the shown lcdui screen that has this label.
     */
    static void command(String label) throws Exception {
        Command c = find(label);
        if (c == null) {
            throw new AssertionError("no command " + label);
        }
        // Fired against the current displayable, as a key press on the command would reach its
        // listener.
        Emulator.display().commandAction(c, Emulator.display().getCurrent());
        Emulator.sync();
    }

    static void ok() throws Exception {
        command(Strings.get(14));
    }

    /**
     * item is an index into the shown form; the cast fails on anything that is not a TextField.
     */
    static void text(int item, String text) throws Exception {
        ((TextField) form().get(item)).setString(text);
    }

    @Test
    public void pagesShowStoreKeepAndDropEdits() throws Exception {
        Emulator.restart();
        // The video page reads this property; its width and height show up later as the entry 160
        // x 120.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120");
        openSettings();
        Set<Byte> ids = pages();
        // Page 2 is absent at first, and the menu lists 17 pages here.
        assertFalse(ids.contains((byte) 2));
        assertTrue(ids.contains((byte) 15));
        assertTrue(ids.contains((byte) 18));
        assertEquals(17, ids.size());
        // On page 1, entry 1 of choice 2 and the value 45 in field 6 are set, and the listener is
        // told of the field change. Accepting them is expected to add page 2 to the menu.
        page(1);
        ((ChoiceGroup) form().get(2)).setSelectedIndex(1, true);
        text(6, "45");
        ((SettingsForm) AppRoot.getCurrentScreen()).itemStateChanged(form().get(6));
        ok();
        assertTrue(pages().contains((byte) 2));
        page(1);
        assertEquals("45", ((TextField) form().get(6)).getString());
        // Back drops the 99, so setting 91 keeps the 45 stored before.
        text(6, "99");
        command("Back");
        assertEquals(45, Settings.getInt(91));
        // An emptied numeric field keeps the stored value.
        page(1);
        text(6, "");
        ok();
        // Accepting returns to the settings menu with page 1 still selected.
        assertEquals(1, selectedPage());
        assertEquals(45, Settings.getInt(91));
        // Two right soft keys reach the home screen. Then, twice over, three DOWNs in the home
        // menu open the traffic screen, and one right soft key returns home.
        Emulator.key(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        for (int i = 0; i < 2; i++) {
            Emulator.key(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
            assertTrue(AppRoot.getCurrentScreen() instanceof TrafficScreen);
            Emulator.key(Emulator.SOFT_RIGHT);
            assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
        }
        Emulator.restart();
        // Both stored values survive the restart.
        assertEquals(1, Settings.getInt(83));
        assertEquals(45, Settings.getInt(91));
        openSettings();
        page(15);
        assertEquals("160 x 120", ((ChoiceGroup) form().get(1)).getString(0));
        System.clearProperty("video.snapshot.encodings");
    }

    @Test
    public void accountsAddDeleteChooseAndReload() throws Exception {
        Emulator.restart();
        openSettings();
        page(0);
        // Fields 0 and 1 of page 0 take the first account's uin and password, as the stored lists
        // checked below show.
        text(0, "111111");
        text(1, "secret");
        ok();
        page(0);
        command(Strings.get(102));
        // An empty entry is no account to delete.
        command(Strings.getForm(101, 1));
        assertEquals(0, ((ItemList) AppRoot.getCurrentScreen()).getLineCount());
        // FIRE and the right soft key leave the empty delete list and return to the page.
        Emulator.key(Emulator.FIRE, Emulator.SOFT_RIGHT);
        command(Strings.get(102));
        // These fields belong to the two entries the second Add made; the delete list then shows
        // the filled ones.
        text(6, "222222");
        text(8, "Two");
        text(10, "333333");
        text(11, "pw3");
        command(Strings.getForm(101, 1));
        assertTrue(Emulator.screenText().contains("333333"));
        // FIRE removes the line the list starts on; the checks after the restart show that was
        // 222222.
        Emulator.key(Emulator.FIRE);
        ((ChoiceGroup) form().get(0)).setSelectedIndex(1, true);
        ok();
        assertEquals("111111\t333333", Settings.getString(0));
        assertEquals("secret\tpw3", Settings.getString(225));
        assertEquals(1, Settings.getInt(86));
        // The accounts page's Add and Delete stay on it.
        page(1);
        assertNull(find(Strings.get(102)));
        command("Back");
        Emulator.restart();
        // After the restart the deleted uin is gone, the chosen account is current, and the first
        // account keeps its password.
        assertNull(Accounts.find("222222"));
        assertEquals("333333", Accounts.getCurrent().getUin());
        assertEquals("secret", Accounts.find("111111").password);
    }

    /**
     * Key list menu: add (captures the key, then its action at list position tag + 1), delete or
     * save.
     */
    static void keyMenu(int item) throws Exception {
        // The left soft key opens the key list's menu, and item DOWNs reach the wanted entry.
        Emulator.key(Emulator.SOFT_LEFT);
        for (int i = 0; i < item; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    /**
     * For example, addKey('9', 2) presses Add, then 9 as the key to bind, then three DOWNs and
     * FIRE.
     */
    static void addKey(int keyCode, int tag) throws Exception {
        keyMenu(0);
        Emulator.key(keyCode);
        for (int i = 0; i <= tag; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void hotKeyCapturedSavedAndRunOnHomeScreen() throws Exception {
        Emulator.restart();
        openSettings();
        page(8);
        // Fire on the empty key list selects nothing.
        Emulator.key(Emulator.FIRE);
        addKey('9', 2);
        addKey('7', 3);
        // Each list line is the key's name, a colon and the text of its action.
        assertTrue(Emulator.screenText().contains(DisplayManager.getKeyName('7') + ": " + Strings.get(116)));
        // Line ids are key codes, so this moves the cursor onto the line of key 9.
        while (((ItemList) AppRoot.getCurrentScreen()).getCurrentLineId() != '9') {
            Emulator.key(Emulator.DOWN);
        }
        // Selecting the entry opens its action list on action 2; one down reassigns it to 3.
        Emulator.key(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertTrue(Emulator.screenText().contains(DisplayManager.getKeyName('9') + ": " + Strings.get(116)));
        // Delete drops the selected 9 line, then save stores the list.
        keyMenu(1);
        keyMenu(2);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertSame(AppRoot.getRoster().getMenu(false), AppRoot.getCurrentScreen());
        Emulator.restart();
        // Key 7 is code 55, so its binding to action 3 is stored as 55:3, and nothing remains of
        // 9.
        assertEquals("55:3", Settings.getString(14));
        // After the restart, key 7 runs its action from the home screen.
        Emulator.key('7');
        assertTrue(AppRoot.getCurrentScreen() instanceof TrafficScreen);
        Emulator.key(Emulator.SOFT_RIGHT);
        openSettings();
        page(8);
        // Five more bindings are saved, and the keys pressed below run them from the home screen.
        addKey('1', 14);
        addKey('3', 18);
        addKey('9', 15);
        addKey('*', 23);
        addKey('0', 20);
        keyMenu(2);
        Emulator.key(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT);
        Canvas canvas = (Canvas) DisplayManager.getCanvas();
        int height = canvas.getHeight();
        // Keys 1, 3 and 9 are expected to clear setting 166, shorten the canvas, set setting 136
        // and vibrate for 500 ms.
        Emulator.key('1', '3', '9');
        assertFalse(Settings.getBoolean(166));
        assertTrue(canvas.getHeight() < height);
        assertTrue(Settings.getBoolean(136));
        assertEquals(500, Emulator.Device.vibrated);
        // Keys 1, 3 and * set byte setting 242 to 1, after which the canvas height equals the
        // display width.
        Emulator.key('1', '3', '*');
        assertEquals(1, Settings.getByte(242));
        assertEquals(canvas.getHeight(), DisplayManager.getWidth());
        // Two more stars restore the full height and clear setting 136.
        Emulator.key('*', '*');
        assertEquals(height, DisplayManager.getHeight());
        assertFalse(Settings.getBoolean(136));
        Emulator.key('0');
        // Key 0 shows a form whose last item's label begins with string 318.
        assertTrue(form().get(form().size() - 1).getLabel().startsWith(Strings.get(318)));
    }

    @Test
    public void timeZoneCorrectsTheClockOfTheSoftKeyBar() throws Exception {
        Emulator.restart();
        openSettings();
        page(11);
        ((ChoiceGroup) form().get(0)).setSelectedIndex(12 + 3, true);
        ChoiceGroup hour = (ChoiceGroup) form().get(1);
        // The hour is moved five on from its shown value and wraps past 23, so 21 becomes 2.
        final int h = (hour.getSelectedIndex() + 5) % 24;
        hour.setSelectedIndex(h, true);
        ok();
        assertEquals(3, Settings.getInt(87));
        // The clock text is polled until a line holding exactly the new hour and two minute digits
        // appears; pad2 writes 2 as 02.
        Emulator.await("the corrected hour", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.screenText().matches("(?s).*\\n" + Codec.pad2(h) + ":\\d\\d\\n.*");
            }
        });
    }

    static void password(String text) throws Exception {
        ((TextBox) Emulator.display().getCurrent()).setString(text);
        command("OK");
    }

    @Test
    public void securityPageAsksForThePassword() throws Exception {
        Emulator.restart();
        openSettings();
        page(12);
        // Fields 1 and 2 take the same password, which the page stores as setting 38.
        text(1, "1234");
        text(2, "1234");
        ok();
        assertEquals("1234", Settings.getString(38));
        // Opening the page again asks for the password first, and a wrong one leaves the TextBox
        // shown.
        page(12);
        Emulator.sync();
        password("12");
        assertTrue(Emulator.display().getCurrent() instanceof TextBox);
        // The right password opens the form with it already filled in.
        password("1234");
        assertEquals("1234", ((TextField) form().get(1)).getString());
        command("Back");
        page(12);
        Emulator.sync();
        // Back on the password prompt returns to the settings menu, which is drawn on a Canvas.
        command("Back");
        assertTrue(AppRoot.getCurrentScreen() instanceof MenuList);
        assertTrue(Emulator.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
    }

    /**
     * Checks the entry with this text on the shown form.
     */
    static void check(String entry) throws Exception {
        // Every choice entry on the form whose text equals the argument is selected, not only the
        // first one.
        Form f = form();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                ChoiceGroup c = (ChoiceGroup) f.get(i);
                for (int j = 0; j < c.size(); j++) {
                    if (c.getString(j).equals(entry)) {
                        c.setSelectedIndex(j, true);
                    }
                }
            }
        }
    }

    @Test
    public void softKeyBarLabelsTapsSwapGlossAndFonts() throws Exception {
        Emulator.restart();
        openSettings();
        page(5);
        ((ChoiceGroup) form().get(7)).setSelectedIndex(1, true);
        ((ChoiceGroup) form().get(8)).setSelectedIndex(2, true);
        ok();
        page(4);
        check(Strings.get(403));
        check(Strings.get(369));
        ok();
        // The finally block clears setting 183 and saves, so this test's change doesn't reach
        // later tests on the same record stores.
        try {
            assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, ScrollableScreen.font.getSize());
            assertTrue(ScrollableScreen.font.isBold());
            Emulator.key(Emulator.DOWN);
            BaseScreen menu = AppRoot.getCurrentScreen();
            int w = DisplayManager.getWidth();
            int h = DisplayManager.getHeight();
            int[] pixel = new int[1];
            // One pixel of the menu's snapshot, one row into the soft-key bar, is read on the UI
            // thread. Its blue byte must exceed colour 0's, so the bar is drawn lighter there.
            AppRoot.getDisplay().callSerially(() -> menu.snapshot().getRGB(pixel, 0, 1, 1, h - menu.getMenuHeight() + 1, 1, 1));
            Emulator.sync();
            assertTrue((pixel[0] & 0xff) > (BaseScreen.getColor(0) & 0xff));
            Emulator.restart();
            String text = Emulator.screenText();
            // After the restart, the last lines drawn are string 23 and then the clock text.
            assertTrue(text, text.endsWith(Strings.get(23) + "\n" + DateUtil.timeText + "\n"));
            Emulator.key(Emulator.SOFT_RIGHT);
            text = Emulator.screenText();
            // In the menu the bar shows Back, Select and the clock, in that order.
            assertTrue(text, text.endsWith("Back\nSelect\n" + DateUtil.timeText + "\n"));
            // A tap at the left end of the bar is expected to go home. A tap at the right end,
            // three DOWNs and a tap in the middle are then expected to open the traffic screen.
            Emulator.tap(2, h - 2);
            assertSame(AppRoot.getRoster(), AppRoot.getCurrentScreen());
            Emulator.tap(w - 2, h - 2);
            Emulator.key(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
            Emulator.tap(w / 2, h - 2);
            assertTrue(AppRoot.getCurrentScreen() instanceof TrafficScreen);
        } finally {
            Settings.setBoolean(183, false);
            Settings.save();
        }
    }
}
