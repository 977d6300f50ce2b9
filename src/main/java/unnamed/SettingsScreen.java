/*
 * Presents the settings as a top-level menu whose entries open a page on one shared form, a
 * key-assignment list or a color list, and writes edited values back to Settings or to the
 * protocol account when OK is chosen. showMenu rebuilds the menu and caches baseline values.
 * onMenuCommand empties the form with prepareForm and fills it for the chosen entry. commandAction
 * first checks which list is on screen, then handles the form commands, and its OK branch picks a
 * page by the menu's selected id and reads each control by the position it was built in. Account
 * edits live in three parallel vectors between field reads and saves, and loading or saving
 * settings files runs on its own thread, steered by pendingItem and transferPath.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;

/**
 * One instance serves a whole settings session: it implements every listener interface itself, so
 * the menu, the lists, the form, the chooser, the file selector and the transfer thread all call
 * back into the same shared fields.
 */
public final class SettingsScreen implements FileSelectListener, MenuListener, ChooserListener, ListListener, Runnable,
        CommandListener, ItemStateListener {
    
    /**
     * hideOffline, soundOn and langCode are set by showMenu and compared on the common page's OK.
     */
    private boolean hideOffline;
    private boolean soundOn;
    /**
     * Hour of the device clock, captured when the timezone page opens; the OK handler subtracts it
     * from the chosen hour.
     */
    private int currentHour;
    private String langCode;
    /**
     * Used only through casts to IcqProtocol, so callers must pass that type.
     */
    private Protocol protocol;
    /** Command that applies the current form. */
    public static final Command okCommand = new Command(Strings.get(14), Command.SCREEN, 1);
    
    /**
     * Top-level settings menu. onMenuCommand and the OK handler both dispatch on its selected id,
     * so that id must still point at the page being edited when OK arrives.
     */
    private MenuList menu;
    /**
     * Key-assignment list, created by menu entry 8 and set to null by showMenu. Its line ids are
     * key codes, which is how the delete and reassign paths find the matching keyMap entry.
     */
    private ItemList keyList;
    /**
     * Action chooser for one key, created for each use. Each line id is the action value plus one.
     */
    private ItemList actionList;
    /**
     * Key code just captured through the capture screen, or 0 when the entry under the key-list
     * cursor is being edited.
     */
    private int pendingKey;
    /**
     * Maps Integer key codes to Integer action values from labelValues. It is filled from settings
     * at construction and again when the key list is left with Back, and only the save action
     * writes it to setting 14.
     */
    private final Hashtable keyMap = new Hashtable();
    /**
     * One SettingsForm reused for every page: prepareForm creates it on first use and empties it
     * before each page is built.
     */
    private SettingsForm form;
    /**
     * One field per account in uinList order. Every account has an entry even when its field is
     * not appended, so readAccountFields can read all of them.
     */
    private TextField[] uinFields;
    private TextField[] passwordFields;
    private TextField[] nickFields;
    private TextField fileField;
    private ChoiceGroup fileServerChoice;
    private ChoiceGroup enableChoice;
    private TextField portField;
    private ChoiceGroup proxyTypeChoice;
    private ChoiceGroup featureChoice;
    private TextField timeoutField;
    private TextField retryField;
    private ChoiceGroup langChoice;
    private ChoiceGroup advancedChoice;
    private TextField pollField;
    private ChoiceGroup themeChoice;
    private ChoiceGroup notifyChoice;
    private ChoiceGroup sortChoice;
    private ChoiceGroup networkChoice;
    private ChoiceGroup chatStyleChoice;
    private ChoiceGroup listStyleChoice;
    private ChoiceGroup listSizeChoice;
    private ChoiceGroup chatSizeChoice;
    private ChoiceGroup intervalChoice;
    private ChoiceGroup menuSizeChoice;
    private ChoiceGroup menuStyleChoice;
    private TextField keepAliveField;
    private ChoiceGroup clockChoice;
    private ChoiceGroup eventChoice;
    private ChoiceGroup notifOrderChoice;
    private ChoiceGroup accountChoice;
    private ChoiceGroup timezoneChoice;
    private ChoiceGroup hourChoice;
    private ChoiceGroup noticeChoice;
    private ChoiceGroup iconChoice;
    private ChoiceGroup statusChoice;
    private ChoiceGroup typingChoice;
    private TextField messageSoundField;
    private Gauge volumeGauge;
    private Gauge vibroGauge;
    private Gauge lightLevelGauge;
    private Gauge lightIntervalGauge;
    /**
     * The sixteen action choosers of menu entry 18, in the order their values are written to
     * setting 7.
     */
    private ChoiceGroup[] iconChoices;
    private ChoiceGroup flagChoice;
    private Gauge brightnessGauge;
    private TextField pathField;
    private TextField pathField2;
    private TextField deviceField;
    private ChoiceGroup clientChoice;
    private ChoiceGroup protocolChoice;
    private ChoiceGroup visibilityChoice;
    private TextField delayField;
    private TextField nickField;
    private TextField passwordField;
    private TextField passwordConfirmField;
    private ChoiceGroup securityChoice;
    private ChoiceGroup skinChoice;
    private ChoiceGroup skinDirChoice;
    private TextField backgroundShiftField;
    private ChoiceGroup skinFlagsChoice;
    private Gauge sizeGauge;
    private Gauge alphaGauge;
    private TextField ttlField;
    private TextField busyField;
    private TextField awayField;
    private Gauge hueGauge;
    private Gauge saturationGauge;
    private Gauge brightnessGauge2;
    private Gauge contrastGauge;
    private Gauge gammaGauge;
    private TextField hostField;
    private TextField titleField;
    private TextField nameField;
    private ChoiceGroup sslChoice;
    private TextField priceField;
    private TextField dailyFeeField;
    private TextField blockSizeField;
    private TextField currencyField;
    private ChoiceGroup optionsChoice;
    private ChoiceGroup rotationChoice;
    private ChoiceGroup modeChoice;
    private TextField hostNameField;
    private TextField limitField;
    private TextField userField;
    private TextField secretField;
    private TextField tokenField;
    private ChoiceGroup resolutionChoice;
    private ChoiceGroup encodingChoice;
    /**
     * itemStateChanged and run tell the six file items apart by identity, so each must stay a
     * single final instance.
     */
    private final StringItem loadOptionsItem = new StringItem(Strings.getForm(203, 2), null);
    private final StringItem loadColorSchemeItem = new StringItem(Strings.get(294), null);
    private final StringItem loadExtrasItem = new StringItem(Strings.get(311), null);
    private final StringItem saveOptionsItem = new StringItem(Strings.get(344), null);
    private final StringItem saveColorSchemeItem = new StringItem(Strings.get(352), null);
    private final StringItem saveExtrasItem = new StringItem(Strings.get(370), null);
    /**
     * Item that started the current file selection; run uses it to choose between load and save
     * and to pick what is transferred.
     */
    private StringItem pendingItem;
    /**
     * Color list of menu entry 14; its current line id is the index into colorValues.
     */
    private ItemList colorList;
    /** Localized strings bundle message indexes. */
    private final String[] labelKeys = Codec.split(
            "372|23|25|82|398|112|362|122|341|305|10|47|315|18|29|132|6|280|113|303|298|111|313|251|379", '|');
    /** Values matching {@link #labelKeys}. */
    private final int[] labelValues = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    /**
     * Color held by the copy action for paste, reset to -1 whenever the color list is left.
     */
    private int savedColor = -1;
    /** Skin entries read from /skins.txt. */
    private int[] skinIds;
    /**
     * skinIds, skinTitles and skinFiles are parallel and stay null when /skins.txt cannot be
     * opened.
     */
    private String[] skinTitles;
    private String[] skinFiles;
    /**
     * Working copy of the palette while the color list is open, null otherwise. Apply hands it to
     * BaseScreen.setPalette and Back drops it.
     */
    private int[] colorValues;
    /** String keys of the color names. */
    private final int[] colorKeys = Codec.splitInts(// 32 entries
            "393|392|391|390|389|388|387|386|385|250|249"
                    + "|247|245|244|243|242|241|240|239|235|234"
                    + "|233|232|231|230|229|228|226|225|221|220|219", '|');
    
    /**
     * Menu cursor position, saved on each menu choice so that showMenu can restore it.
     */
    private int menuSelection = 0;
    
    /**
     * Shown in the account form's menu; the key list's context menu reuses only its label.
     */
    private final Command addCmd = new Command(Strings.get(102), Command.ITEM, 3);
    
    /**
     * Added to the account form's menu only when an account can be removed; the key list's context
     * menu reuses only its label.
     */
    private final Command deleteCmd = new Command(Strings.getForm(101, 1), Command.ITEM, 3);
    
    /**
     * Index of the selected account, read from setting 86 and clamped in buildAccountForm and
     * saveAccounts.
     */
    private int selectedIndex;
    
    /**
     * uinList, passwordList and nickList are parallel. Index i is one account in all three.
     */
    private Vector uinList = new Vector();
    
    private Vector passwordList = new Vector();
    
    private Vector nickList = new Vector();
    
    /**
     * File to load, or directory to save into. startLoad or startSave sets it and finishTransfer
     * clears it.
     */
    private String transferPath;
    /** Background image being edited. */
    public Image skinImage;
    /** Path chosen in the file browser, applied on save. */
    public String pendingSkinPath;

    /**
     * Reads /skins.txt as records of three fields: a number, the text stored in skinTitles, and a
     * trimmed text stored in skinFiles. When the resource is missing, the skin arrays stay null,
     * and menu case 6 checks for that.
     */
    public SettingsScreen(Protocol protocol) {
        // The protocol, the menu, the key map and the skin table are all set up here, so showMenu
        // can run right after construction.
        this.protocol = protocol;
        menu = new MenuList(DisplayManager.getRoot());
        menu.setTitle(Strings.get(112));
        // The working key map starts from the stored assignments.
        Settings.loadKeyMap(keyMap);
        InputStream s = getClass().getResourceAsStream("/skins.txt");
        // Without the resource the constructor stops before the skin arrays are built.
        if (s == null) {
            return;
        }
        Vector skins = new Vector();// Vector<Object[]{Integer,String,String}>
        try {
            DataInputStream in = new DataInputStream(s);
            StringBuffer sb = new StringBuffer();
            boolean end = false;
            // Each pass reads one record: a number, a title and a file name. Parsing stops when
            // the third field hits end of stream or when any read or number parse throws, and
            // records already collected are kept.
            do {
                readField(sb, in);
                Integer num = Integer.valueOf(sb.toString());
                readField(sb, in);
                String title = sb.toString();
                try {
                    // An EOFException here still leaves the characters read so far in sb, so a
                    // last record with no terminator is kept.
                    readField(sb, in);
                } catch (EOFException e) {
                    end = true;
                }
                String file = new String(sb).trim();
                // The tuple holds {number, third field, second field}. skinFiles takes element 1
                // and skinTitles takes element 2.
                skins.addElement(new Object[]{num, file, title});
            } while (!end);
            in.close();
        } catch (Exception ignored) {
        }
        // The resource stream is closed on its own, because in.close() is skipped when parsing
        // stopped with an exception.
        try {
            s.close();
        } catch (Exception ignored) {
        }
        // Copies the collected tuples into the three parallel arrays; with no complete record, all
        // three are empty.
        int size = skins.size();
        skinIds = new int[size];
        skinFiles = new String[size];
        skinTitles = new String[size];
        for (int i = 0; i < size; ++i) {
            Object[] arr = (Object[]) skins.elementAt(i);
            skinIds[i] = ((Integer) arr[0]).intValue();
            skinFiles[i] = (String) arr[1];
            skinTitles[i] = (String) arr[2];
        }
    }
    
    /**
     * Reads one field into sb, up to a comma, newline or tab, drops bytes below space such as
     * carriage returns, and returns true when the field ended a line. At end of stream readByte
     * throws EOFException, which reaches the caller. Each byte becomes one char, so only
     * single-byte text reads back as written. Example: the bytes 7,Blue\r\n give "7" with false,
     * then "Blue" with true.
     */
    private static boolean readField(StringBuffer sb, DataInputStream in) throws IOException {
        sb.setLength(0);
        byte b;
        while ((b = in.readByte()) != ',' && b != '\n' && b != '\t') {
            if (b >= ' ') {
                sb.append((char) b);
            }
        }
        return b == '\n';
    }
    
    /**
     * Shows the shared form as it is, without clearing or refilling it.
     */
    public void showForm(
    ) {
        AppRoot.show(form);
    }
    
    /**
     * Stores the picked color for the entry under the color-list cursor and redraws its swatch. If
     * setting 171 is on, it is cleared and saved at once; that setting is the first check box of
     * the background page, so choosing a color by hand switches that option off.
     */
    public void onColorSelected(int n) {
        int prevIdx = colorList.getCurrentLineId();
        colorValues[prevIdx] = n;
        if (Settings.getBoolean(171)) {
            Settings.setBoolean(171, false);
            Settings.save();
        }
        colorList.updateLinkText(prevIdx + 1, colorIcon(prevIdx), (char) 0, false);
        colorList.show();
    }
    
    /**
     * Returns to the color list with colorValues unchanged.
     */
    public void onColorCancelled(
    ) {
        colorList.show();
    }
    
    /**
     * Builds one entry per color key. colorValues is read from the current palette only when it is
     * null, so values edited earlier and not yet dropped are shown again. The Back and menu
     * commands, and both listeners, point at this screen.
     */
    private void fillColorList() {
        colorList.clearAll();
        boolean unknownValues;
        if (unknownValues = (colorValues == null)) {
            colorValues = new int[colorKeys.length];
        }
        for (int i = 0; i < colorKeys.length; ++i) {
            if (unknownValues) {
                colorValues[i] = BaseScreen.getColor(i);
            }
            // Item ids are i + 1, and updateLinkText depends on that.
            colorList.addEntry(colorIcon(i), "", 0, 0, i, i + 1);
            Display.addLocalizedItem(colorList, colorKeys[i], null, i);
        }
        colorList.addCommand(Display.backCommand, 2);
        colorList.addCommand(Display.menuCommand, 1);
        colorList.listListener = this;
        colorList.commandListener = this;
        colorList.show();
    }
    
    /**
     * Draws a 16 by 16 swatch: the whole square in a contrasting color, then a 12 by 12 rounded
     * square in the color itself, inset by 2 pixels. The contrasting border keeps colors close to
     * the list background visible.
     */
    private Icon colorIcon(int i) {
        Image img = Image.createImage(16, 16);
        Graphics g = img.getGraphics();
        g.setColor(ListCanvas.contrastColor(colorValues[i]));
        g.fillRect(0, 0, 16, 16);
        g.setColor(colorValues[i]);
        g.fillRoundRect(2, 2, 12, 12, 6, 6);
        return new Icon(img, 0, 0, img.getWidth(), img.getHeight());
    }
    /** Returns the form currently being edited. */
    public SettingsForm getForm(
    ) {
        return form;
    }
    /** Builds the list label for a key code and the action assigned to it. */
    private String labelFor(int keyCode) {
        // The key code must be present in keyMap. Callers pass only keys taken from keyMap.
        int action = ((Integer) keyMap.get(new Integer(keyCode))).intValue();
        
        // Builds "name: action" text for the key list. The platform key name is used where it is
        // usable, and the action label comes from labelKeys at the action's position in
        // labelValues.
        String label = DisplayManager.getKeyName(keyCode);
        String lcLabel = label.toLowerCase();
        // Names that are empty, "unmapped" or the localized unicode text are replaced by the key
        // code in hex, so different keys stay apart; code 53 becomes 0x35.
        if (label.length() == 0
                || lcLabel.equals("unmapped")
                || lcLabel.equals(Strings.get(334) + " unicode")) {
            label = "0x".concat(Integer.toHexString(keyCode));
        }
        StringBuffer sb = new StringBuffer();
        // With setting 154 on, keys that map to the four directions or fire, three further
        // game-action codes, number keys 0, 1, 3, 7 and 9, or star get a [#+] prefix.
        if (Settings.getBoolean(154)) {
            int gameAction = DisplayManager.getGameAction(keyCode, true);
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN
                    || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT
                    || gameAction == Canvas.FIRE || gameAction == 1048576
                    || gameAction == 1048577 || gameAction == 1048580
                    || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM1
                    || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9
                    || keyCode == Canvas.KEY_NUM0 || keyCode == Canvas.KEY_STAR) {
                sb.append("[#+]");
            }
        }
        sb.append(label).append(": ");
        // An action missing from labelValues falls back to index 0, the entry whose value is -1.
        int index = indexOfTag(action);
        // Each labelKeys entry is tried first as a numeric string index; if it does not parse, it
        // is used as a named key.
        try {
            sb.append(Strings.get(Integer.parseInt(labelKeys[index])));
        } catch (Exception ignored) {
            sb.append(Strings.getByKey(labelKeys[index]));
        }
        return sb.toString();
    }
    /** Returns the index of the action in {@link #labelValues}, or 0. */
    private int indexOfTag(int tag) {
        // Searches from the end. Tag 5 is found at index 6, tag -1 at index 0, and any value not
        // listed also gives 0.
        int i = labelValues.length;
        while (--i >= 0) {
            if (labelValues[i] == tag) {
                break;
            }
        }
        return i >= 0 ? i : 0;
    }
    /** Fills the key list with the current key assignments. */
    private void fillKeyList() {
        // Resetting pendingKey means a later selection edits the entry under the cursor instead
        // of a captured key.
        pendingKey = 0;
        // The cursor line id is kept across the rebuild, so the same key stays selected.
        int sel = keyList.getCurrentLineId();
        keyList.clearAll();
        // Hashtable enumeration order is unspecified, so entries are not sorted by key code.
        Enumeration e = keyMap.keys();
        while (e.hasMoreElements()) {
            Integer i = (Integer) e.nextElement();
            Display.addItem(keyList, labelFor(i.intValue()), null, i.intValue(), true);
        }
        keyList.selectLineId(sel);
        // Commands are added again on each fill, because the list is cleared first.
        keyList.addCommand(Display.menuCommand, 1);
        keyList.addCommand(Display.backCommand, 2);
        keyList.show();
    }
    
    /**
     * Lists every action with line id equal to its value plus one, so the -1 action gets id 0. The
     * cursor starts on the current key's action when an existing entry is edited, and on id 0 when
     * a key was just captured.
     */
    private void showActionList() {
        actionList = new ItemList(Strings.get(248));
        actionList.commandListener = this;
        for (int i = 0; i < labelKeys.length; ++i) {
            String label;
            try {
                label = Strings.get(Integer.parseInt(labelKeys[i]));
            } catch (Exception ignored) {
                label = Strings.getByKey(labelKeys[i]);
            }
            Display.addItem(actionList, label, null, labelValues[i] + 1, true);
        }
        actionList.addCommand(Display.selectCommand, 1);
        actionList.addCommand(Display.backCommand, 2);
        int sel = pendingKey == 0
                ? ((Integer) keyMap.get(new Integer(keyList.getCurrentLineId()))).intValue()
                : -1;
        actionList.selectLineId(sel + 1);
        actionList.show();
    }
    
    /**
     * Fills the working lists from the stored account vectors, so edits reach Settings only
     * through saveAccounts.
     */
    private void loadAccounts() {
        uinList.removeAllElements();
        passwordList.removeAllElements();
        nickList.removeAllElements();
        copyVector(uinList, Settings.uins);
        copyVector(passwordList, Settings.passwords);
        copyVector(nickList, Settings.nicks);
        selectedIndex = Settings.getInt(86);
    }
    
    /**
     * Appends every element of src to dst in order; dst is not cleared here.
     */
    private static void copyVector(Vector dst, Vector src) {
        int size = src.size();
        for (int i = 0; i < size; ++i) {
            dst.addElement(src.elementAt(i));
        }
    }
    
    /**
     * Empty or null names show as "---", and both saveAccounts and isSelectableName treat "---" as
     * no account.
     */
    private static String orDash(String s) {
        return s == null || s.length() == 0 ? "---" : s;
    }
    
    /** The number in the field, or fallback when the field holds none, e.g. when it is empty. */
    private static int parseField(TextField field, int fallback) {
        // NumberFormatException is the only failure caught.
        try {
            return Integer.parseInt(field.getString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
    
    /**
     * Appends the account page to the already cleared form: an account chooser when there is not
     * exactly one account, then for each account an optional separator and its fields, then the
     * page commands.
     */
    private void buildAccountForm() {
        int size = uinList.size();
        // The chooser mirrors uinList, and its selection becomes setting 86 through
        // readAccountFields and saveAccounts.
        if (size != 1) {
            accountChoice = new ChoiceGroup(Strings.get(349), Choice.EXCLUSIVE);
            for (int i = 0; i < size; ++i) {
                accountChoice.append(orDash((String) uinList.elementAt(i)), null);
            }
            // A selectedIndex past the end, such as after a deletion, moves to the last entry.
            if (selectedIndex >= size) {
                selectedIndex = size - 1;
            }
            accountChoice.setSelectedIndex(selectedIndex, true);
            // An IllegalStateException from append is ignored, and the page is built without the
            // chooser.
            try {
                form.append(accountChoice);
            } catch (IllegalStateException ignored) {
            }
        }
        uinFields = new TextField[size];
        passwordFields = new TextField[size];
        nickFields = new TextField[size];
        int viewMode = Accounts.getMode();
        for (int i = 0; i < size; ++i) {
            // Labels get a -1, -2 and so on suffix only when there are several accounts.
            String suffix = size == 1 ? "" : new StringBuffer("-").append(i + 1).toString();
            String name = (String) uinList.elementAt(i);
            TextField uinField = new TextField(Strings.get(321) + suffix, name, 9, TextField.NUMERIC);
            TextField passwordField = new TextField(Strings.get(292) + suffix, (String) passwordList.elementAt(i), 32, TextField.PASSWORD);
            TextField nickField = new TextField(Strings.get(318) + suffix, (String) nickList.elementAt(i), 32, 0);
            if (size > 1) {
                form.addLabel(null, "---");
            }
            // An account's number and password can be edited when it is a removable other account
            // or a new empty entry.
            boolean editable = isSelectableName(name) || name.length() == 0;
            Account entry;
            // the own account stays editable while it is not in use
            if (!editable && name.equals(((IcqProtocol) protocol).account.getUin())
                    && (entry = Accounts.find(name)) != null
                    && !((IcqProtocol) entry.getProtocol()).inUse && !entry.isOnline()) {
                editable = true;
            }
            // The own account's number field is appended only in view mode 1. uinFields still
            // holds it, so readAccountFields reads back its unchanged value.
            if (editable) {
                if (viewMode == 1 || !name.equals(((IcqProtocol) protocol).account.getUin())) {
                    form.append(uinField);
                }
                form.append(passwordField);
            }
            // Nick fields are always shown, even for accounts that are in use.
            form.append(nickField);
            uinFields[i] = uinField;
            passwordFields[i] = passwordField;
            nickFields[i] = nickField;
        }
        form.relayout();
        form.addCommand(Display.menuCommand, 1);
        form.addCommand(Display.backCommand, 2);
        form.addMenuCommand(okCommand);
        form.addMenuCommand(addCmd);
        // Delete is offered when there are more accounts than the own one and those connected or
        // connecting: an added entry may still be filled in before Delete is pressed.
        int count = Accounts.getActiveCount() + 1;
        if (((IcqProtocol) protocol).inUse || ((IcqProtocol) protocol).isConnecting()) {
            count -= 1;
        }
        // Example: three entries, one active account and this protocol idle give count 2, and 3 -
        // 2 = 1 leaves Delete available.
        if (size - count > 0 && size > 1) {
            form.addMenuCommand(deleteCmd);
        }
    }
    
    /**
     * Writes the working lists to settings 0, 225 and 28 as tab-separated strings. Blank or "---"
     * names are skipped, and so is any name already seen; the first occurrence keeps its password
     * and nick. Passwords are cut to 8 characters. Example: names 111, empty, 111, 222 store
     * "111<tab>222" and leave index at 2.
     */
    private void saveAccounts() {
        int count = uinList.size();
        int index = 0;
        StringBuffer uins = new StringBuffer();
        StringBuffer passwords = new StringBuffer();
        StringBuffer nicks = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            String name = (String) uinList.elementAt(i);
            boolean skip = orDash(name).equals("---");
            for (int j = i - 1; j >= 0; --j) {
                if (uinList.elementAt(j).toString().equals(name)) {
                    skip = true;
                    break;
                }
            }
            if (skip) {
                continue;
            }
            // index counts saved accounts and decides where separators go.
            ++index;
            String password = (String) passwordList.elementAt(i);
            if (password.length() > 8) {
                password = password.substring(0, 8);
            }
            if (index > 1) {
                uins.append('\t');
            }
            uins.append(name);
            if (index > 1) {
                nicks.append('\t');
            }
            nicks.append(nickList.elementAt(i));
            if (index > 1) {
                passwords.append('\t');
            }
            passwords.append(password);
        }
        Settings.setString(0, uins.toString());
        Settings.setString(225, passwords.toString());
        Settings.setString(28, nicks.toString());
        // selectedIndex is clamped to the saved count; with nothing saved it becomes 0.
        if (selectedIndex >= index) {
            selectedIndex = Math.max(0, index - 1);
        }
        Settings.setInt(86, selectedIndex);
        Settings.flush();
        Accounts.reload();
    }
    
    /**
     * Replaces the working lists with the current text of every account field, so typed changes
     * survive a rebuild by Add, Delete or OK. It must run before the form is cleared, because
     * prepareForm drops uinFields.
     */
    private void readAccountFields() {
        uinList.removeAllElements();
        passwordList.removeAllElements();
        nickList.removeAllElements();
        for (int i = 0; i < uinFields.length; ++i) {
            uinList.addElement(uinFields[i].getString());
            passwordList.addElement(passwordFields[i].getString());
            nickList.addElement(nickFields[i].getString());
        }
        selectedIndex = accountChoice == null ? 0 : accountChoice.getSelectedIndex();
    }

    /**
     * Handles edits on the shared form. Display.pushBack(form) is called first on every change,
     * before any browser or selector is opened from here.
     */
    public void itemStateChanged(Item item) {
        Display.pushBack(form);
        // uinFields is non-null only on the account page, because prepareForm clears it. There an
        // edited number only renames its chooser entry, and no later branch is reached.
        if (uinFields != null) {
            int size = uinFields.length;
            if (size != 1) {
                for (int i = 0; i < size; ++i) {
                    if (uinFields[i] == item) {
                        accountChoice.set(i,
                                orDash(uinFields[i].getString()), null);
                        return;
                    }
                }
            }
            return;
        }
        // Choosing the browse entry opens a file browser at the folder of the stored skin path in
        // setting 34; a path with fewer than two parts starts the browser with null.
        if (item == skinChoice && skinChoice.isSelected(1)) {
            String[] initValues = Codec.split(Settings.getString(34), '/');
            String initText = initValues.length < 2
                    ? null
                    : joinPathPrefix(initValues, initValues.length - 1);
            new FileBrowser(1, null).open(initText);
            return;
        }
        // For the folder choice, one more trailing part is dropped from setting 43 before the
        // browser opens.
        if (item == skinDirChoice && skinDirChoice.isSelected(1)) {
            String[] initValues = Codec.split(Settings.getString(43), '/');
            String initText = initValues.length < 2
                    ? null
                    : joinPathPrefix(initValues, initValues.length - 2);
            new FileBrowser().open(initText);
            return;
        }
        // The six file items open a file selector, in save mode for the three save items;
        // pendingItem records which item started it.
        if (item == loadOptionsItem
                || item == saveOptionsItem
                || item == saveColorSchemeItem
                || item == loadColorSchemeItem
                || item == loadExtrasItem
                || item == saveExtrasItem) {
            pendingItem = (StringItem) item;
            FileSelector fileSelect = new FileSelector();
            fileSelect.setListener(this);
            fileSelect.setSaveMode(item == saveOptionsItem
                    || item == saveColorSchemeItem
                    || item == saveExtrasItem);
            fileSelect.show();
        }
    }
    
    /**
     * Closes the file connection and clears transferPath, which marks the transfer as done.
     */
    private void finishTransfer(FileAccess fc) {
        fc.close();
        transferPath = null;
    }
    // load/save on another thread
    public void run() {
        // Runs on its own thread for each startLoad or startSave, so every UI call below happens
        // from that thread.
        FileAccess fc = new FileAccess();
        InputStream in = null;
        OutputStream out = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        Exception error = null;
        // The labelled block lets a finished load skip the save section and the second
        // finishTransfer. Every path still ends in showMenu, and a failure then shows its error.
        transfer: {
            try {
                // Items are compared by identity. The three load items read the file named by
                // transferPath. The three save items write into the directory transferPath plus a
                // fixed file name.
                if (pendingItem == loadOptionsItem) {
                    fc.open(transferPath);
                    in = fc.openInputStream();
                    Settings.loadOptions(din = new DataInputStream(in));
                    // After options are loaded, the OK path saves settings and returns to the
                    // menu.
                    commandAction(okCommand, null);
                } else
                if (pendingItem == loadColorSchemeItem) {
                    fc.open(transferPath);
                    in = fc.openInputStream();
                    Settings.loadColorScheme(din = new DataInputStream(in));
                    // Reuses the apply-colors menu action, which does not use its list argument,
                    // so null is passed.
                    onMenuCommand(null, (byte) -3);
                } else
                if (pendingItem == loadExtrasItem) {
                    fc.open(transferPath);
                    in = fc.openInputStream();
                    din = new DataInputStream(in);
                    ((IcqProtocol) protocol).account.loadExtras(din);
                    showMenu();
                }
                // Errors while closing the streams are ignored, so the connection is still
                // finished.
                if (din != null) {
                    try {
                        din.close();
                        in.close();
                    } catch (Exception ignored) {
                    }
                    finishTransfer(fc);
                    break transfer;
                }
                if (pendingItem == saveColorSchemeItem) {
                    // Save paths are the directory plus a fixed name; the extras file includes the
                    // account number, as in extras_12345.exr.
                    fc.open(transferPath + "color_scheme.txt");
                    out = fc.openOutputStream();
                    Settings.saveColorScheme(dout = new DataOutputStream(out));
                } else
                if (pendingItem == saveOptionsItem) {
                    fc.open(transferPath + "options.opt");
                    out = fc.openOutputStream();
                    Settings.saveOptions(dout = new DataOutputStream(out), true);
                } else
                if (pendingItem == saveExtrasItem) {
                    fc.open(transferPath + "extras_"
                            + ((IcqProtocol) protocol).account.getUin() + ".exr");
                    out = fc.openOutputStream();
                    dout = new DataOutputStream(out);
                    ((IcqProtocol) protocol).account.saveExtras(dout);
                }
                if (dout != null) {
                    try {
                        dout.close();
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                error = e;
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ignored) {
                }
            }
            // Runs whether or not a save branch matched, closing the connection and clearing
            // transferPath.
            finishTransfer(fc);
        }
        showMenu();
        // The error is shown after showMenu, so it appears over the menu.
        if (error != null) {
            AppRoot.showError(Strings.getByKey("Error"), error.toString());
        }
    }
    
    /**
     * Load and save start the same thread body. pendingItem, not the method, decides the
     * direction. transferPath is shared, so only one transfer may run at a time.
     */
    public void startLoad(String fileName) {
        // Load and save start the same thread body, and run picks the direction from pendingItem.
        transferPath = fileName;
        new Thread(this).start();
    }
    
    /**
     * Same thread body as startLoad; the save items decide that run writes.
     */
    public void startSave(String fileName) {
        transferPath = fileName;
        new Thread(this).start();
    }
    
    /**
     * Joins arr[1] to arr[count - 1] between slashes and skips arr[0]. Example: {"", "a", "b",
     * "c.png"} with count 3 gives "/a/b/", and a count of 1 or less gives "/".
     */
    private static String joinPathPrefix(String[] arr, int count) {
        StringBuffer sb = new StringBuffer();
        sb.append('/');
        for (int i = 1; i < count; ++i) {
            sb.append(arr[i]).append('/');
        }
        return sb.toString();
    }
    
    /**
     * Caches the language, sound and hide-offline flags as the baseline for change detection on
     * the common page.
     */
    public void showMenu() {
        Display.pushBack(AppRoot.getRoster());
        langCode = Settings.getString(3);
        soundOn = Settings.getBoolean(130);
        hideOffline = Settings.getBoolean(136);
        // The menu is rebuilt on each call. Entry ids, not positions, identify the pages, and
        // entry 2 appears only when setting 83 is 1.
        menu.removeAll();
        menu.addItem(111, Options.menuIcons.get(12),
                (byte) 0);
        menu.addItem(367, Options.menuIcons.get(13),
                (byte) 1);
        if (Settings.getInt(83) == 1) {
            menu.addItem(322, Options.menuIcons.get(21),
                    (byte) 2);
        }
        // Maps the account's client option to the icon at the same position in page 3's client
        // list. Any other value falls back to the generic icon that list uses for its last entry.
        int cliIcon = -1;
        switch (((IcqProtocol) protocol).account.getOption((byte) 3)) {
        case 0:
            cliIcon = 28;
            break;
        case 1:
            cliIcon = 1;
            break;
        case 2:
            cliIcon = 0;
            break;
        case 3:
            cliIcon = 12;
            break;
        case 4:
            cliIcon = 13;
            break;
        case 5:
            cliIcon = 14;
            break;
        case 6:
            cliIcon = 18;
            break;
        case 7:
            cliIcon = 15;
            break;
        case 8:
            cliIcon = 8;
            break;
        case 9:
            cliIcon = 11;
            break;
        case 10:
            cliIcon = 21;
            break;
        case 11:
            cliIcon = 2;
            break;
        case 12:
            cliIcon = 3;
            break;
        case 13:
            cliIcon = 6;
            break;
        case 14:
            cliIcon = 22;
            break;
        case 15:
            cliIcon = 27;
            break;
        default:
            break;
        }
        menu.addTextItem("ICQ", cliIcon >= 0
                ? Options.clientIcons.get(cliIcon) : Options.menuIcons.get(10),
                (byte) 3);
        menu.addItem(213, Options.menuIcons.get(14),
                (byte) 4);
        // Entry 18 exists only with the extra menu, and entry 15 only when the platform reports
        // snapshot encodings, which page 15 parses.
        if (AppRoot.hasExtraMenu()) {
            menu.addItem(361, Options.menuIcons.get(37),
                    (byte) 18);
        }
        if (System.getProperty("video.snapshot.encodings") != null) {
            menu.addItem(297, Options.menuIcons.get(23),
                    (byte) 15);
        }
        menu.addItem(377, Options.menuIcons.get(32),
                (byte) 7);
        menu.addItem(333, Options.menuIcons.get(36),
                (byte) 5);
        menu.addItem(342, Options.menuIcons.get(34),
                (byte) 6);
        menu.addItem(304, Options.menuIcons.get(20),
                (byte) 14);
        menu.addItem(406, Options.menuIcons.get(22),
                (byte) 8);
        menu.addItem(339, Options.menuIcons.get(15),
                (byte) 9);
        menu.addItem(116, Options.menuIcons.get(25),
                (byte) 10);
        menu.addItem(359, Options.menuIcons.get(26),
                (byte) 11);
        menu.addItem(131, Options.menuIcons.get(0),
                (byte) 13);
        menu.addItem(336, Options.menuIcons.get(0),
                (byte) 12);
        menu.addItem(202, Options.menuIcons.get(8),
                (byte) 17);
        // Restores the cursor saved on the last menu choice.
        menu.setSelectedIndex(menuSelection);
        menu.setListener(this);
        AppRoot.show(menu);
        // keyList is cleared so that the key-list branch in commandAction no longer matches.
        keyList = null;
    }

    /**
     * Appends the entries of one localized string split on '|', so a single string can add several
     * entries.
     */
    private static void appendLocalized(ChoiceGroup choice, int key) {
        appendStrings(choice, Strings.get(key));
    }

    private static void appendStrings(ChoiceGroup choice, String src) {
        appendOptions(choice, Codec.split(src, '|'), null);
    }

    /**
     * Each option is a numeric string index or, if it does not parse, a named key, and entry i is
     * paired with icon i - 1 of the given set.
     */
    private static void appendOptions(ChoiceGroup choice, String[] options, IconSet icons) {
        for (int i = 0; i < options.length; ++i) {
            String value;
            try {
                value = Strings.get(Integer.parseInt(options[i]));
            } catch (Exception ignored) {
                value = Strings.getByKey(options[i]);
            }
            choice.append(value, icons == null ? null : toImage(icons.get(i - 1)));
        }
    }
    
    /**
     * Builds a popup labelled with a localized string and preselected from the stored setting.
     */
    private static ChoiceGroup newChoiceLocalized(int key, String values, int storageKey) {
        return newChoiceSelected(Strings.get(key), values, storageKey);
    }
    
    /**
     * Selects the stored setting modulo the entry count, so a value past the end wraps: a stored 4
     * with three entries selects 1.
     */
    private static ChoiceGroup newChoiceSelected(String label, String values, int storageKey) {
        ChoiceGroup choice = newChoice(label, values);
        choice.setSelectedIndex(Settings.getInt(storageKey) % choice.size(), true);
        return choice;
    }
    
    private static ChoiceGroup newChoiceFromKey(int key, String values) {
        return newChoice(Strings.get(key), values);
    }
    
    /**
     * Builds a popup choice from a '|'-separated list of string indexes or keys.
     */
    public static ChoiceGroup newChoice(String label, String values) {
        ChoiceGroup choice = newChoiceHeader(label);
        appendStrings(choice, values);
        return choice;
    }
    
    private static ChoiceGroup newChoiceHeader(String label) {
        return new ChoiceGroup(Strings.getByKey(label), Choice.POPUP);
    }
    
    /**
     * Like newChoice, but takes options already split and can attach icons.
     */
    private static ChoiceGroup newChoiceOptions(String label, String[] options, IconSet icons) {
        ChoiceGroup choice = newChoiceHeader(label);
        appendOptions(choice, options, icons);
        return choice;
    }
    
    private static void appendFlagItem(ChoiceGroup choice, int key, boolean selected) {
        appendLastSelected(choice, Strings.get(key), selected);
    }
    
    /**
     * Sets only the state of the last entry, so values should add one entry for the flag to land
     * on it.
     */
    private static void appendLastSelected(ChoiceGroup choice, String values, boolean selected) {
        appendStrings(choice, values);
        choice.setSelectedIndex(choice.size() - 1, selected);
    }
    
    /**
     * Appends a check box entry set from a stored boolean; the OK handler reads it back by
     * position.
     */
    private static void appendBooleanItem(ChoiceGroup choice, int yesKey, int storageKey) {
        appendLastSelected(choice, Strings.get(yesKey), Settings.getBoolean(storageKey));
    }
    
    private static Image toImage(Icon icon) {
        return icon == null ? null : icon.getImage();
    }

    /**
     * Handles both top-level menu entries, with ids 0 and up, and context-menu actions, with
     * negative ids. prepareForm runs first for every id, so the form is emptied even for actions
     * that end on a list.
     */
    public void onMenuCommand(MenuList list, byte id) {
        prepareForm();
        // menuSelection follows the top menu's cursor, even for context actions.
        menuSelection = menu.getSelectedIndex();
        switch (id) {
        case -6:// save key assignments
            // keyMap is serialized to setting 14, then the OK path saves the settings and returns
            // to the menu.
            Settings.setString(14, Settings.keyMapToString(keyMap));
            commandAction(okCommand, null);
            return;
        case -5:// delete key assignment
            // keyMap is keyed by key code, the line id of the entry under the cursor.
            keyMap.remove(new Integer(keyList.getCurrentLineId()));
            fillKeyList();
            return;
        case -4:// capture a new key
            KeyCaptureListener listener = new KeyCaptureListener(this);
            AppRoot.show(new KeyCaptureScreen(keyList, Strings.get(395), listener));
            return;
        case -3:// apply colors
            // Applies colorValues as the palette and sets the tall-background flag when the
            // current background is more than 64 pixels high.
            BaseScreen.setPalette(colorValues);
            Settings.setTallBackground(BaseScreen.getBackgroundImage().getHeight() > 64);
            colorValues = null;
            savedColor = -1;
            showMenu();
            // colorList is cleared after showMenu, so the color-list branch of commandAction no
            // longer matches.
            colorList = null;
            return;
        case -2:// copy color
            // Copies the color under the cursor; the context menu is closed without changing the
            // list.
            savedColor = colorValues[colorList.getCurrentLineId()];
            list.close();
            return;
        case -1:// paste color
            int itemIdx = colorList.getCurrentLineId();
            // Pastes savedColor, which is -1 if nothing has been copied since the list was last
            // left.
            colorValues[itemIdx] = savedColor;
            colorList.updateLinkText(itemIdx + 1, colorIcon(itemIdx), (char) 0, false);
            list.close();
            return;
        case 0:// accounts
            // Selecting entry 0 explicitly keeps the OK handler on the account branch.
            menu.selectById((byte) 0);
            loadAccounts();
            buildAccountForm();
            break;
        case 1:
            // Page 1: each control below is read back by position in the OK handler.
            fileField = new TextField(Strings.get(408), Settings.getString(2), 5, TextField.NUMERIC);
            featureChoice = new ChoiceGroup(Strings.get(268), Choice.EXCLUSIVE);
            appendLocalized(featureChoice, 293);
            appendLocalized(featureChoice, 322);
            featureChoice.setSelectedIndex(
                    Settings.getInt(83), true);
            // Only the first host string maps to index 0; any other stored value shows the second.
            fileServerChoice = newChoice("Web server (for files)",
                    "files-a.example|files-b.example");
            fileServerChoice.setSelectedIndex(Settings.getString(15)
                    .equals("files-a.example") ? 0 : 1, true);
            enableChoice = new ChoiceGroup(Strings.get(329), Choice.MULTIPLE);
            appendBooleanItem(enableChoice, 237, 128);
            portField = new TextField(Strings.get(308), Settings.getString(13), 4, TextField.NUMERIC);
            proxyTypeChoice = new ChoiceGroup(Strings.get(273), Choice.MULTIPLE);
            // Four entries from a '|' list plus one localized entry give positions 0 to 4, matched
            // to settings 144, 64, 138, 149 and 139. Setting 64 is an int, shown checked when
            // nonzero and stored back as 1 or 0.
            appendStrings(proxyTypeChoice, "397|365|319|253");
            appendLocalized(proxyTypeChoice, 274);
            proxyTypeChoice.setSelectedIndex(0, Settings.getBoolean(144));
            proxyTypeChoice.setSelectedIndex(1, Settings.getInt(64) != 0);
            proxyTypeChoice.setSelectedIndex(2, Settings.getBoolean(138));
            proxyTypeChoice.setSelectedIndex(3, Settings.getBoolean(149));
            proxyTypeChoice.setSelectedIndex(4, Settings.getBoolean(139));
            timeoutField = new TextField(Strings.get(206), String.valueOf(Settings.getInt(91)), 2, TextField.NUMERIC);
            retryField = new TextField(Strings.get(272), String.valueOf(Settings.getInt(94)), 2, TextField.NUMERIC);
            form.append(fileField);
            form.append(fileServerChoice);
            form.append(featureChoice);
            form.append(enableChoice);
            form.append(portField);
            form.append(proxyTypeChoice);
            form.append(timeoutField);
            form.append(retryField);
            break;
        case 2:
            // Page 2: the mode choice starts from setting 76, and the text fields hold settings 8,
            // 9, 11, 12 and 10 as strings.
            modeChoice = newChoiceLocalized(357, "376|375|287", 76);
            hostNameField = new TextField(Strings.get(236), Settings.getString(8), 32, 0);
            limitField = new TextField(Strings.get(396), Settings.getString(9), 5, TextField.NUMERIC);
            userField = new TextField(Strings.get(328), Settings.getString(11), 32, 0);
            secretField = new TextField(Strings.get(338), Settings.getString(12), 32, TextField.PASSWORD);
            tokenField = new TextField(Strings.get(347), Settings.getString(10), 5, TextField.NUMERIC);
            form.append(modeChoice);
            form.append(hostNameField);
            form.append(limitField);
            form.append(userField);
            form.append(secretField);
            form.append(tokenField);
            break;
        case 3:// ICQ protocol
            protocolChoice = new ChoiceGroup(Strings.get(296), Choice.MULTIPLE);
            // Positions 0 to 5 match account flags 1, 2, 4, 8, 16 and 32. The OK handler compares
            // them in that order, so each append must add exactly one entry.
            appendLastSelected(protocolChoice,
                    "Web Aware", ((IcqProtocol) protocol).getAccount().getFlag((byte) 1));
            appendFlagItem(protocolChoice, 383,
                    ((IcqProtocol) protocol).getAccount().getFlag((byte) 2));
            appendFlagItem(protocolChoice, 368,
                    ((IcqProtocol) protocol).getAccount().getFlag((byte) 4));
            appendLastSelected(protocolChoice,
                    "XTraz", ((IcqProtocol) protocol).getAccount().getFlag((byte) 8));
            appendFlagItem(protocolChoice, 331,
                    ((IcqProtocol) protocol).getAccount().getFlag((byte) 16));
            appendFlagItem(protocolChoice, 378,
                    ((IcqProtocol) protocol).getAccount().getFlag((byte) 32));
            clientChoice = new ChoiceGroup(Strings.get(217), Choice.POPUP);
            // Entry order must match the client option numbers and the icon switch in showMenu;
            // option 16 is the final entry.
            clientChoice.append(" D[i]Chat", toImage(Options.clientIcons.get(28)));
            clientChoice.append(" Miranda", toImage(Options.clientIcons.get(1)));
            clientChoice.append(" QIP 2005a", toImage(Options.clientIcons.get(0)));
            clientChoice.append(" QIP PDA (Symbian)", toImage(Options.clientIcons.get(12)));
            clientChoice.append(" QIP PDA (Windows)", toImage(Options.clientIcons.get(13)));
            clientChoice.append(" QIP Infium", toImage(Options.clientIcons.get(14)));
            clientChoice.append(" ICQ 5.1", toImage(Options.clientIcons.get(18)));
            clientChoice.append(" ICQ 6", toImage(Options.clientIcons.get(15)));
            clientChoice.append(" StICQ", toImage(Options.clientIcons.get(8)));
            clientChoice.append(" VmICQ", toImage(Options.clientIcons.get(11)));
            clientChoice.append(" mChat", toImage(Options.clientIcons.get(21)));
            clientChoice.append(" &RQ", toImage(Options.clientIcons.get(2)));
            clientChoice.append(" R&Q", toImage(Options.clientIcons.get(3)));
            clientChoice.append(" Kopete", toImage(Options.clientIcons.get(6)));
            clientChoice.append(" Mac ICQ", toImage(Options.clientIcons.get(22)));
            clientChoice.append(" bayanICQ", toImage(Options.clientIcons.get(27)));
            clientChoice.append(" Unknown", toImage(Options.menuIcons.get(10)));
            // The selection is the account's client option 3, stored back on OK.
            clientChoice.setSelectedIndex(((IcqProtocol) protocol).getAccount().getOption((byte) 3), true);
            form.append(protocolChoice);
            form.append(clientChoice);
            break;
        case 4:// Common
            buildCommonForm();
            break;
        case 5:// Chat
            // The style lists share one label and value set, as do the size lists; each reads its
            // own setting.
            String fontValues = "337|205|404";
            chatStyleChoice = newChoiceLocalized(
                    335, fontValues, 127);
            listStyleChoice = newChoiceLocalized(
                    335, fontValues, 125);
            menuStyleChoice = newChoiceFromKey(335, fontValues);
            // The menu style and size choices use byte settings 240 and 241 and are selected
            // directly, without the modulo wrap.
            menuStyleChoice.setSelectedIndex(Settings.getByte(240), true);
            fontValues = "351|380|320";
            listSizeChoice = newChoiceLocalized(
                    197, fontValues, 120);
            chatSizeChoice = newChoiceLocalized(
                    197, fontValues, 121);
            menuSizeChoice = newChoiceFromKey(197, fontValues);
            menuSizeChoice.setSelectedIndex(Settings.getByte(241), true);
            form.appendText(Strings.get(47));
            form.append(listStyleChoice);
            form.append(listSizeChoice);
            form.appendText(Strings.get(306));
            form.append(chatStyleChoice);
            form.append(chatSizeChoice);
            form.appendText(Strings.getForm(296, 2));
            form.append(menuStyleChoice);
            form.append(menuSizeChoice);
            break;
        case 6:// Background
            skinImage = null;
            pendingSkinPath = null;
            // The list is "---" at 0, the browse entry at 1, then one entry per skinTitles item
            // from 2. On OK the same offset indexes skinFiles.
            StringBuffer skinItems = new StringBuffer("---");
            skinItems.append(" |").append(Strings.get(267));
            if (skinTitles != null) {
                for (int i = 0; i < skinTitles.length; ++i) {
                    skinItems.append('|').append(skinTitles[i]);
                }
            }
            skinChoice = newChoiceSelected(Strings.get(302)
                    + '/' + Strings.get(304),
                    skinItems.toString(), 123);
            skinFlagsChoice = new ChoiceGroup(null, Choice.MULTIPLE);
            appendBooleanItem(skinFlagsChoice, 222, 171);
            appendBooleanItem(skinFlagsChoice, 324, 163);
            // The size gauge runs 0 to 10 and the alpha gauge 0 to 96; both store their raw
            // values.
            sizeGauge = new Gauge(Strings.get(264), true,
                    10,
                    Settings.getInt(112));
            alphaGauge = new Gauge(Strings.get(257), true,
                    96,
                    Settings.getByte(245));
            // A stored skin path beginning with '/' selects the browse entry, overriding the
            // stored index.
            if (Settings.getString(34).indexOf('/') == 0) {
                skinChoice.setSelectedIndex(1, true);
            }
            skinDirChoice = new ChoiceGroup(Strings.get(281), Choice.EXCLUSIVE);
            skinDirChoice.append(Strings.get(353), null);
            skinDirChoice.append(Strings.get(237), null);
            // The folder choice shows index 0 only when setting 43 is exactly "/".
            if (Settings.getString(43).equals("/")) {
                skinDirChoice.setSelectedIndex(0, true);
            } else {
                skinDirChoice.setSelectedIndex(1, true);
            }
            form.append(skinChoice);
            form.append(alphaGauge);
            // Info lines show the roster description, its line count minus one and the canvas size
            // in pixels.
            form.appendText(new StringBuffer().append(Strings.get(204))
                    .append(AppRoot.getRoster().describe()).toString());
            form.appendText(new StringBuffer().append(Strings.get(279))
                    .append(AppRoot.getRoster().getLineCount() - 1).toString());
            form.appendText(new StringBuffer().append(Strings.get(201))
                    .append(((Displayable) DisplayManager.getCanvas()).getWidth())
                    .append('x')
                    .append(((Displayable) DisplayManager.getCanvas()).getHeight())
                    .toString());
            backgroundShiftField = new TextField(Strings.get(262), Integer.toString(Settings.getInt(115)), 3, TextField.NUMERIC);
            form.append(backgroundShiftField);
            form.append(skinFlagsChoice);
            form.append(sizeGauge);
            form.append(skinDirChoice);
            break;
        case 7:
            hueGauge = new Gauge(Strings.get(254), true, 10, Settings.getInt(102));
            saturationGauge = new Gauge(Strings.get(371), true, 10, Settings.getInt(103));
            brightnessGauge2 = new Gauge(Strings.get(284), true, 10, Settings.getInt(104));
            contrastGauge = new Gauge(Strings.get(373), true, 10, Settings.getInt(105));
            gammaGauge = new Gauge(Strings.get(343), true, 10, Settings.getInt(117));
            form.append(hueGauge);
            form.append(saturationGauge);
            form.append(brightnessGauge2);
            form.append(contrastGauge);
            form.append(gammaGauge);
            break;
        case 8:// special keys
            keyList = new ItemList(Strings.get(411));
            keyList.setListListener(this);
            keyList.setKeyListener(this);
            fillKeyList();
            return;
        case 9:
            nickField = new TextField(Strings.get(407), Integer.toString(Settings.getInt(126)), 5, TextField.NUMERIC);
            iconChoice = newChoiceLocalized(9,
                    "353|346|282",
                    68);
            statusChoice = newChoiceLocalized(5,
                    "353|346|282",
                    113);
            pathField = new TextField(null, Settings.getString(5), 32, 0);
            pathField2 = new TextField(null, Settings.getString(63), 32, 0);
            visibilityChoice = new ChoiceGroup(null, Choice.MULTIPLE);
            appendBooleanItem(visibilityChoice, 209, 156);
            appendBooleanItem(visibilityChoice, 309, 157);
            delayField = new TextField(Strings.get(382), String.valueOf(Settings.getInt(93)), 3, TextField.NUMERIC);
            noticeChoice = newChoiceLocalized(1,
                    "353|346|282",
                    66);
            messageSoundField = new TextField(null, Settings.getString(4), 32, 0);
            // Volume is stored as 0 to 100 and shown on a 0 to 10 gauge. OK multiplies by 10, so a
            // stored 57 comes back as 50.
            volumeGauge = new Gauge(Strings.get(327), true, 10, Settings.getInt(67) / 10);
            // The vibration gauge is created only when the vendor device-control class loads;
            // otherwise vibroGauge keeps its earlier value, null if it was never created.
            try {
                if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
                    vibroGauge = new Gauge(Strings.get(276), true, 10, Settings.getInt(119) / 10);
                }
            } catch (ClassNotFoundException ignored) {
            }
            deviceField = new TextField(null, Settings.getString(16), 32, 0);
            // typingChoice is built with two entries, so the first selection wraps by 2. Once
            // all four entries exist, the raw value of setting 88 is selected again. Stored 3
            // first selects 1, then 3.
            typingChoice = newChoiceLocalized(7,
                    "353|374",
                    88);
            appendLocalized(typingChoice, 346);
            appendLocalized(typingChoice, 282);
            typingChoice.setSelectedIndex(
                    Settings.getInt(88), true);
            eventChoice = newChoiceLocalized(6,
                    "353|237|275",
                    75);
            clockChoice = newChoiceLocalized(364, "353|290|340|269|366", 84);
            form.append(volumeGauge);
            form.append(noticeChoice);
            form.append(messageSoundField);
            form.append(eventChoice);
            form.append(nickField);
            if (vibroGauge != null) {
                form.append(vibroGauge);
            }
            form.append(iconChoice);
            form.append(pathField);
            form.append(statusChoice);
            form.append(pathField2);
            form.append(visibilityChoice);
            form.append(delayField);
            form.append(typingChoice);
            form.append(deviceField);
            form.append(clockChoice);
            // notifOrderChoice positions 0 to 3 map to settings 151, 152, 168 and 177.
            notifOrderChoice = new ChoiceGroup(Strings.get(296),
                    Choice.MULTIPLE);
            appendBooleanItem(notifOrderChoice, 256, 151);
            appendBooleanItem(notifOrderChoice, 350, 152);
            appendBooleanItem(notifOrderChoice, 314, 168);
            appendBooleanItem(notifOrderChoice, 317, 177);
            form.append(notifOrderChoice);
            // Brightness gauge runs 0 to 50 over byte setting 243.
            brightnessGauge = new Gauge(Strings.get(399), true, 50, Settings.getByte(243));
            form.append(brightnessGauge);
            break;
        case 10:
            // Prices are shown through formatPrice and parsed back with Codec.parsePrice on OK.
            priceField = new TextField(Strings.get(345), TrafficStats.formatPrice(Settings.getInt(70)), 6, 0);
            dailyFeeField = new TextField(Strings.get(348), TrafficStats.formatPrice(Settings.getInt(71)), 6, 0);
            // Block size is shown in units of 1024, so a stored 3072 shows as 3, and any remainder
            // is dropped.
            blockSizeField = new TextField(Strings.get(384), String.valueOf(Settings.getInt(72) / 1024), 4, TextField.NUMERIC);
            currencyField = new TextField(Strings.get(277), Settings.getString(6), 4, 0);
            form.append(priceField);
            form.append(dailyFeeField);
            form.append(blockSizeField);
            form.append(currencyField);
            break;
        case 11:// timezone
            /* From GMT-12 to GMT+13 */
            timezoneChoice = new ChoiceGroup(Strings.get(359), Choice.POPUP);
            StringBuffer sb = new StringBuffer("GMT");
            // sb is cut back to "GMT" after each entry, and only positive offsets get a '+'. The
            // entry index is the offset plus 12, so GMT+0:00 is entry 12.
            for (int i = -12; i <= 13; ++i) {
                if (i > 0) {
                    sb.append('+');
                }
                sb.append(i).append(':').append('0').append('0');
                timezoneChoice.append(sb.toString(), null);
                sb.setLength(3);
            }
            timezoneChoice.setSelectedIndex(Settings.getInt(87) + 12, true);
            // The hour list shows every hour with the current minute, and its selection comes from
            // the application clock. currentHour comes from the device clock, and OK works with
            // the difference between the two.
            int[] time =
                    DateUtil.fromEpoch(DateUtil.now(false));
            hourChoice = new ChoiceGroup(Strings.get(259),
                    Choice.POPUP);
            int minute = time[1];
            int hour = time[2];
            for (int i = 0; i < 24; ++i) {
                hourChoice.append(new StringBuffer().append(i).append(':')
                        .append(Codec.pad2(minute)).toString(), null);
            }
            hourChoice.setSelectedIndex(hour, true);
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            currentHour = c.get(Calendar.HOUR_OF_DAY);
            form.append(timezoneChoice);
            form.append(hourChoice);
            break;
        case 12:
            passwordField = new TextField(Strings.get(292), Settings.getString(38), 20, TextField.PASSWORD);
            passwordConfirmField = new TextField(Strings.get(405), Settings.getString(38), 20, TextField.PASSWORD);
            securityChoice = new ChoiceGroup(null, Choice.MULTIPLE);
            appendFlagItem(securityChoice, 409,
                    Settings.hasFlag(237, 2));
            appendFlagItem(securityChoice, 310,
                    Settings.hasFlag(237, 1));
            appendFlagItem(securityChoice, 323,
                    Settings.hasFlag(237, 4));
            form.append(securityChoice);
            form.append(passwordField);
            form.append(passwordConfirmField);
            // a stored lock asks for the password before the form is shown
            if (Settings.getByte(237) != 0
                    || Settings.getString(38).length() != 0) {
                PasswordPrompt prompt = new PasswordPrompt(AppRoot.getDisplay(), form);
                prompt.show(false);
                return;
            }
            break;
        case 13:
            // Page 13: three free text fields of up to 255 characters and four flags in byte
            // setting 239.
            hostField = new TextField(Strings.get(246), Settings.getString(35), 255, 0);
            titleField = new TextField(Strings.get(265), Settings.getString(37), 255, 0);
            nameField = new TextField(Strings.get(401), Settings.getString(36), 255, 0);
            sslChoice = new ChoiceGroup(null, Choice.MULTIPLE);
            // sslChoice positions 0 to 3 map to bits 1, 4, 8 and 2 of setting 239, and the OK
            // handler uses the same mapping.
            appendFlagItem(sslChoice, 402,
                    Settings.hasFlag(239, 1));
            appendFlagItem(sslChoice, 266,
                    Settings.hasFlag(239, 4));
            appendFlagItem(sslChoice, 223,
                    Settings.hasFlag(239, 8));
            appendFlagItem(sslChoice, 211,
                    Settings.hasFlag(239, 2));
            form.append(hostField);
            form.append(titleField);
            form.append(nameField);
            form.append(sslChoice);
            break;
        case 14:// colors
            colorList = new ItemList(Strings.get(304));
            colorList.setLayoutMode(0);
            colorList.setListListener(this);
            fillColorList();
            return;
        case 15:// video
            encodingChoice = new ChoiceGroup(Strings.get(316), Choice.POPUP);
            resolutionChoice = new ChoiceGroup(Strings.get(325), Choice.POPUP);
            // The property is split into space-separated entries of '&'-separated key=value pairs.
            // Example: "encoding=jpeg&width=160&height=120 encoding=png&width=160&height=120"
            // gives encodings jpeg and png, and "160 x 120" twice, because resolutions are not
            // deduplicated.
            String[] encodings = Codec.split(System.getProperty("video.snapshot.encodings"), ' ');
            for (int i = 0; i < encodings.length; ++i) {
                String[] pair = Codec.split(encodings[i], '&');
                String width = null;
                String height = null;
                for (int j = 0; j < pair.length; ++j) {
                    String[] kv = Codec.split(pair[j], '=');
                    if (kv[0].equals("encoding")) {
                        boolean found = false;
                        for (int k = 0; k < encodingChoice.size(); ++k) {
                            if (encodingChoice.getString(k).equals(kv[1])) {
                                found = true;
                            }
                        }
                        if (!found) {
                            encodingChoice.append(kv[1], null);
                        }
                    } else if (kv[0].equals("width")) {
                        width = kv[1];
                    } else if (kv[0].equals("height")) {
                        height = kv[1];
                    }
                }
                if (width != null && height != null) {
                    resolutionChoice.append(new StringBuffer().append(width)
                            .append(" x ").append(height).toString(), null);
                }
            }
            // One try covers both selections, so a stored resolution index out of range also
            // leaves the encoding selection as built.
            try {
                if (resolutionChoice.size() > 0) {
                    resolutionChoice.setSelectedIndex(Settings.getInt(110), true);
                }
                if (encodingChoice.size() > 0) {
                    encodingChoice.setSelectedIndex(Settings.getInt(111), true);
                }
            } catch (Exception ignored) {
            }
            form.append(encodingChoice);
            form.append(resolutionChoice);
            break;
        case 17:// files
            form.append(loadOptionsItem);
            form.append(loadColorSchemeItem);
            form.append(loadExtrasItem);
            form.append(saveOptionsItem);
            form.append(saveColorSchemeItem);
            form.append(saveExtrasItem);
            // The OK switch has no branch for this page, and the file items start their own
            // actions, so OK is taken out of the form's menu.
            form.removeMenuCommand(okCommand);
            break;
        case 18:
            menu.selectById((byte) 18);
            flagChoice = new ChoiceGroup(null, Choice.MULTIPLE);
            appendBooleanItem(flagChoice, 361, 188);
            form.append(flagChoice);
            // Setting 7 holds ';'-separated action values. Fewer than 16 repeat cyclically, so
            // "3;5" gives 3, 5, 3, 5 and so on, and each value is shown at its labelValues
            // position.
            int[] stored = Codec.splitInts(
                    Settings.getString(7), ';');
            int storedCount = stored.length;
            iconChoices = new ChoiceGroup[16];
            for (int j = 0; j < 16; ++j) {
                int storedValue = stored[j % storedCount];
                ChoiceGroup keyChoice = newChoiceOptions(
                        "#" + j, labelKeys, ActionIcons.icons);
                keyChoice.setSelectedIndex(indexOfTag(storedValue) % labelKeys.length, true);
                form.append(keyChoice);
                iconChoices[j] = keyChoice;
            }
            // The roster layout is updated before the page is shown.
            AppRoot.getRoster().updateLayout();
            break;
        default:
            break;
        }
        // Pages that end on a list or a password prompt return earlier and never reach this.
        AppRoot.show(form);
    }

    public void onListKey(ListCanvas list, int type, int keyCode, int action) {
    }

    public void onListChanged(ListCanvas list) {
    }

    /**
     * Selecting in the key list opens the action chooser through commandAction. Any other list
     * here is the color list, whose entry opens a color picker on its current value.
     */
    public void onListSelect(ListCanvas list) {
        if (list == keyList) {
            commandAction(Display.selectCommand, null);
            return;
        }
        Display.pushBack(colorList);
        ColorPickListener cpl = new ColorPickListener(this);
        ColorPicker picker = new ColorPicker(colorValues[colorList.getCurrentLineId()], cpl);
        AppRoot.show(picker);
    }

    /**
     * Order matters: the key list, the color list and the action chooser are checked by what is on
     * screen before the general Back, OK, Add and Delete handling, because those commands are
     * shared.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Bit 0x01 asks for capability and status packets and bit 0x10 for an info packet, sent
        // after OK only while connected.
        byte state = 0;
        if (Display.isShown(keyList)) {
            if (command == Display.menuCommand) {
                MenuList contextMenu = new MenuList(keyList);
                contextMenu.addTextAction(addCmd.getLabel(),
                        (byte) -4);
                contextMenu.addTextAction(deleteCmd.getLabel(),
                        (byte) -5);
                contextMenu.addTextAction(okCommand.getLabel(),
                        (byte) -6);
                contextMenu.setListener(this);
                AppRoot.show(contextMenu);
                return;
            }
            // Back from the key list reloads keyMap from settings, so unsaved assignments are
            // lost.
            if (command == Display.backCommand) {
                showMenu();
                Settings.loadKeyMap(keyMap);
                return;
            }
            if (command == Display.selectCommand) {
                showActionList();
                return;
            }
        }
        if (Display.isShown(colorList)) {
            if (command == Display.backCommand) {
                // Back from the color list drops colorValues, so unapplied edits are lost.
                colorValues = null;
                savedColor = -1;
                showMenu();
                colorList = null;
                return;
            }
            if (command == Display.menuCommand) {
                MenuList contextMenu = new MenuList(colorList);
                contextMenu.addAction(14,
                        (byte) -3);
                contextMenu.addAction(22,
                        (byte) -2);
                contextMenu.addAction(51,
                        (byte) -1);
                contextMenu.setListener(this);
                AppRoot.show(contextMenu);
            }
            return;
        }
        if (Display.isShown(actionList)) {
            if (command == Display.selectCommand) {
                // A nonzero pendingKey is a freshly captured key code. Otherwise the entry under
                // the key-list cursor is reassigned.
                int idx = pendingKey != 0
                        ? pendingKey : keyList.getCurrentLineId();
                keyMap.put(new Integer(idx),
                        new Integer(actionList.getCurrentLineId() - 1));
            }
            // Both select and back return to a refilled key list, which also resets pendingKey.
            actionList = null;
            fillKeyList();
            return;
        }
        if (command == Display.backCommand) {
            // Back while the form is not on screen ends the settings session: skin state is
            // cleared, the form is detached and dropped, settings are reloaded, and the menu is
            // closed and released.
            if (!Display.isShown(form)) {
                skinImage = null;
                pendingSkinPath = null;
                if (form != null) {
                    form.setCommandListener(null);
                    form = null;
                }
                Settings.reload();
                menu.close();
                if (menu != null) {
                    menu = null;
                }
                return;
            }
            // When the menu was opened from another menu, that previous menu is replaced by a
            // freshly built roster menu before returning.
            if (menu.getPrevious() instanceof MenuList) {
                MenuList rosterMenu = AppRoot.getRoster().getMenu(false);
                rosterMenu.build();
                menu.setPrevious(rosterMenu);
            }
            showMenu();
            // The form is dropped here, so prepareForm builds a new one for the next page.
            form = null;
        } else if (command == okCommand) {
            byte flags = 0;
            // The save branch follows the menu's selected id, and each branch reads controls in
            // the positions its page built.
            switch (menu.getSelectedId()) {
            case 0:// accounts
                readAccountFields();
                saveAccounts();
                break;
            case 1:
                Settings.setString(2, fileField.getString());
                Settings.setInt(83, featureChoice.getSelectedIndex());
                Settings.setBoolean(128, enableChoice.isSelected(0));
                Settings.setString(13, portField.getString());
                Settings.setBoolean(144, proxyTypeChoice.isSelected(0));
                if (proxyTypeChoice.isSelected(1)) {
                    Settings.setInt(64, 1);
                } else {
                    Settings.setInt(64, 0);
                }
                Settings.setBoolean(138, proxyTypeChoice.isSelected(2));
                Settings.setBoolean(149, proxyTypeChoice.isSelected(3));
                Settings.setBoolean(139, proxyTypeChoice.isSelected(4));
                // A numeric field that holds no number, such as an empty one, keeps the stored value.
                Settings.setInt(91, parseField(timeoutField, Settings.getInt(91)));
                Settings.setInt(94, parseField(retryField, Settings.getInt(94)));
                Settings.setString(15,
                        fileServerChoice.getSelectedIndex() == 0
                        ? "files-a.example"
                        : "files-b.example");
                break;
            case 2:
                Settings.setInt(76, modeChoice.getSelectedIndex());
                Settings.setString(8, hostNameField.getString());
                Settings.setString(9, limitField.getString());
                Settings.setString(11, userField.getString());
                Settings.setString(12, secretField.getString());
                Settings.setString(10, tokenField.getString());
                break;
            case 3:// ICQ protocol
                // A change in flags 1, 8, 16 or 32 or in the client option requests capability and
                // status packets; a change in flag 2 requests the info packet, and flag 4 is
                // stored without either.
                if (protocolChoice.isSelected(0)
                        != ((IcqProtocol) protocol).getAccount().getFlag((byte) 1)) {
                    state |= 0x01;
                }
                ((IcqProtocol) protocol).getAccount().setFlag((byte) 1, protocolChoice.isSelected(0));
                if (protocolChoice.isSelected(1)
                        != ((IcqProtocol) protocol).getAccount().getFlag((byte) 2)) {
                    state |= 0x10;
                }
                ((IcqProtocol) protocol).getAccount().setFlag((byte) 2, protocolChoice.isSelected(1));
                ((IcqProtocol) protocol).getAccount().setFlag((byte) 4, protocolChoice.isSelected(2));
                if (protocolChoice.isSelected(3)
                        != ((IcqProtocol) protocol).getAccount().getFlag((byte) 8)) {
                    state |= 0x01;
                }
                ((IcqProtocol) protocol).getAccount().setFlag((byte) 8, protocolChoice.isSelected(3));
                if (protocolChoice.isSelected(4)
                        != ((IcqProtocol) protocol).getAccount().getFlag((byte) 16)) {
                    state |= 0x01;
                }
                ((IcqProtocol) protocol).getAccount().setFlag((byte) 16, protocolChoice.isSelected(4));
                if (protocolChoice.isSelected(5)
                        != ((IcqProtocol) protocol).getAccount().getFlag((byte) 32)) {
                    state |= 0x01;
                }
                ((IcqProtocol) protocol).getAccount().setFlag((byte) 32, protocolChoice.isSelected(5));
                if (clientChoice.getSelectedIndex()
                        != ((IcqProtocol) protocol).getAccount().getOption((byte) 3)) {
                    state |= 0x01;
                }
                ((IcqProtocol) protocol).getAccount().setOption((byte) 3, clientChoice.getSelectedIndex());
                break;
            case 4:// Common
                // The language is stored only when the page offered a choice.
                if (Strings.languages.length > 1) {
                    Settings.setString(3, Strings.languages[langChoice.getSelectedIndex()]);
                }
                int key = 0;
                // advancedChoice is read with a running position, in the same order and under the
                // same conditions as buildCommonForm appends it. If a condition differed between
                // build and save, every later setting would read the wrong entry.
                if (advancedChoice != null) {
                    Settings.setBoolean(129, advancedChoice.isSelected(key++));
                    Settings.setBoolean(155, advancedChoice.isSelected(key++));
                    Settings.setBoolean(169, advancedChoice.isSelected(key++));
                    Settings.setBoolean(166, advancedChoice.isSelected(key++));
                    Settings.setBoolean(167, advancedChoice.isSelected(key++));
                    Settings.setBoolean(183, advancedChoice.isSelected(key++));
                    Settings.setBoolean(185, advancedChoice.isSelected(key++));
                    if (!AppRoot.hasExtraMenu()) {
                        Settings.setBoolean(186, advancedChoice.isSelected(key++));
                    }
                    try {
                        // Light control is stopped, then started again only when enabled, so the
                        // new level and interval take effect at once.
                        if (Class.forName("com.nokia.mid.ui.DeviceControl") != null
                                && AppRoot.hasLightControl()) {
                            boolean v = advancedChoice.isSelected(
                                    key++);
                            Settings.setBoolean(143, v);
                            Settings.setInt(114,
                                    lightLevelGauge.getValue());
                            Settings.setByte(
                                    236,
                                    (byte) lightIntervalGauge.getValue());
                            LightControl.stop();
                            if (v) {
                                LightControl.start();
                            }
                        }
                    } catch (ClassNotFoundException ignored) {
                    }
                    Settings.setBoolean(135, advancedChoice.isSelected(key++));
                    Settings.setBoolean(154, advancedChoice.isSelected(key++));
                    Settings.setBoolean(191, advancedChoice.isSelected(key++));
                    Settings.setBoolean(179, advancedChoice.isSelected(key++));
                    Settings.setBoolean(180, advancedChoice.isSelected(key++));
                    Settings.setBoolean(189, advancedChoice.isSelected(key++));
                    Settings.setBoolean(162, advancedChoice.isSelected(key));
                }
                // The stored interval is the index plus 1, from 1 to 5.
                Settings.setInt(107,
                        intervalChoice.getSelectedIndex() + 1);
                int themeSel = themeChoice.getSelectedIndex();
                // sound and hide start from the stored flags, so the rebuild check below still
                // works when optionsChoice is absent.
                boolean sound = Settings.getBoolean(130);
                boolean hide = Settings.getBoolean(136);
                boolean onlineDetect =
                        Settings.getBoolean(182);
                Settings.setInt(65, themeSel);
                if (optionsChoice != null) {
                    sound = optionsChoice.isSelected(1);
                    hide = optionsChoice.isSelected(0);
                    Settings.setBoolean(130, sound);
                    Settings.setBoolean(134, optionsChoice.isSelected(2));
                    // The XOR with the previous value makes onlineDetect true only when entry 3
                    // actually changed. Together with hide and sound, this decides the roster
                    // rebuild below.
                    onlineDetect ^= optionsChoice.isSelected(3);
                    Settings.setBoolean(182, optionsChoice.isSelected(3));
                    AppRoot.getRoster().rebuild();
                    Settings.setBoolean(173, optionsChoice.isSelected(4));
                    Settings.setBoolean(187, optionsChoice.isSelected(5));
                    Settings.setBoolean(176, optionsChoice.isSelected(6));
                    Settings.setBoolean(190, optionsChoice.isSelected(7));
                    Settings.setBoolean(161, optionsChoice.isSelected(8));
                }
                if (notifyChoice != null) {
                    Settings.setBoolean(184, notifyChoice.isSelected(0));
                    Settings.setBoolean(172, notifyChoice.isSelected(1));
                    Settings.setBoolean(164, notifyChoice.isSelected(2));
                    Settings.setBoolean(165, notifyChoice.isSelected(3));
                    Settings.setBoolean(174, notifyChoice.isSelected(4));
                    Settings.setBoolean(178, notifyChoice.isSelected(5));
                    Settings.setBoolean(141, notifyChoice.isSelected(6));
                    Settings.setBoolean(170, notifyChoice.isSelected(7));
                    Settings.setBoolean(131, notifyChoice.isSelected(8));
                    Settings.setBoolean(137, notifyChoice.isSelected(9));
                    Settings.setBoolean(142, notifyChoice.isSelected(10));
                    Settings.setBoolean(133, notifyChoice.isSelected(11));
                }
                Settings.setByte(244, (byte) sortChoice.getSelectedIndex());
                // hide is either the value just read from optionsChoice or the unchanged stored
                // flag. It is compared with the hideOffline value cached by showMenu.
                Settings.setBoolean(136, hide);
                Settings.setInt(116, parseField(ttlField, Settings.getInt(116)));
                if (pollField != null) {
                    Settings.setInt(95, parseField(pollField, Settings.getInt(95)));
                }
                // rebuild the roster when display related flags changed
                if (hide != hideOffline
                        || sound != soundOn
                        || onlineDetect) {
                    AppRoot.getRoster().rebuild();
                }
                // Flag 148 is set when the language differs from the value cached by showMenu.
                if (!langCode.equals(Settings.getString(3))) {
                    Settings.setBoolean(148, true);
                }
                Settings.setBoolean(175, networkChoice.isSelected(0));
                Settings.setBoolean(147, networkChoice.isSelected(1));
                Settings.setBoolean(153, networkChoice.isSelected(2));
                Settings.setInt(109, parseField(keepAliveField, Settings.getInt(109)));
                Settings.setInt(92, parseField(busyField, Settings.getInt(92)));
                Settings.setInt(89, parseField(awayField, Settings.getInt(89)));
                // Keep-alive minutes become milliseconds: 5 gives 300000.
                IcqProtocol.idleTimeout =
                        Settings.getInt(109) * 60000;
                Settings.setByte(242, (byte) rotationChoice.getSelectedIndex());
                DisplayManager.applySettings();
                break;
            case 5:// Chat
                Settings.setInt(127, chatStyleChoice.getSelectedIndex());
                Settings.setInt(125, listStyleChoice.getSelectedIndex());
                Settings.setInt(120, listSizeChoice.getSelectedIndex());
                Settings.setInt(121, chatSizeChoice.getSelectedIndex());
                Settings.setByte(241, (byte) menuSizeChoice.getSelectedIndex());
                Settings.setByte(240, (byte) menuStyleChoice.getSelectedIndex());
                AppRoot.getRoster().updateChats();
                break;
            case 6:// Background
                // The skin list index is stored as is, including 0 for none and 1 for browse.
                Settings.setInt(123, skinChoice.getSelectedIndex());
                Settings.setBoolean(171, skinFlagsChoice.isSelected(0));
                Settings.setBoolean(163, skinFlagsChoice.isSelected(1));
                Settings.setInt(115, parseField(backgroundShiftField, Settings.getInt(115)));
                Settings.setInt(112, sizeGauge.getValue());
                Settings.setByte(245, (byte) alphaGauge.getValue());
                // The alpha value is also applied to Icon.alphaLevel straight away.
                Icon.alphaLevel = alphaGauge.getValue();
                // With the browse entry and a stored path beginning with '/', the current
                // background stays: it is copied into skinImage unless skinImage is already set,
                // and a missing background throws NullPointerException and leaves null. With
                // browse selected but no such path, no branch runs and skinImage keeps its value.
                if (skinChoice.isSelected(1) && Settings.getString(34).indexOf('/') == 0) {
                    if (skinImage == null) {
                        try {
                            skinImage = Image.createImage(BaseScreen.getBackgroundImage());
                        } catch (NullPointerException ignored) {
                        }
                    }
                } else if (skinChoice.getSelectedIndex() == 0) {
                    Settings.setString(34, "none");
                    skinImage = null;
                } else if (!skinChoice.isSelected(1)) {
                    // A bundled skin at list position p uses skinFiles[p - 2], stored as setting
                    // 34 and loaded as a resource with a leading '/'. A load error or lack of
                    // memory leaves skinImage unchanged.
                    Settings.setString(34, skinFiles[skinChoice.getSelectedIndex() - 2]);
                    try {
                        skinImage = Image.createImage('/'
                                + skinFiles[skinChoice.getSelectedIndex() - 2]);
                    } catch (Exception ex) {
                    } catch (OutOfMemoryError ome) {
                    }
                }
                // Whatever skinImage holds, possibly null, becomes the background and the palette
                // source; then every list is redrawn and the image reference is dropped.
                BaseScreen.setBackgroundImage(skinImage);
                BaseScreen.loadPaletteFromImage(skinImage);
                ListCanvas.refreshAll();
                skinImage = null;
                // Another folder is stored, and skin files reloaded, only when a path was chosen
                // in the browser. Going back to "/" reloads only when the stored folder differed.
                if (skinDirChoice.isSelected(1)) {// different dir
                    if (pendingSkinPath != null) {
                        Settings.setString(43, pendingSkinPath);
                        Options.reloadSkinFiles();
                    }
                } else if (!Settings.getString(43).equals("/")) {
                    Settings.setString(43, "/");
                    Options.reloadSkinFiles();
                } else {
                    Settings.setString(43, "/");
                }
                pendingSkinPath = null;
                break;
            case 7:
                Settings.setInt(102, hueGauge.getValue());
                Settings.setInt(103, saturationGauge.getValue());
                Settings.setInt(104, brightnessGauge2.getValue());
                Settings.setInt(105, contrastGauge.getValue());
                Settings.setInt(117, gammaGauge.getValue());
                ListCanvas.refreshAll();
                break;
            case 9:
                Settings.setInt(66, noticeChoice.getSelectedIndex());
                Settings.setInt(68, iconChoice.getSelectedIndex());
                Settings.setInt(113, statusChoice.getSelectedIndex());
                if (Settings.getInt(88) != typingChoice.getSelectedIndex()) {
                    state |= 0x01;
                }
                Settings.setInt(88, typingChoice.getSelectedIndex());
                Settings.setInt(75, eventChoice.getSelectedIndex());
                Settings.setString(4, messageSoundField.getString());
                // The gauge value times 10 is stored, matching the division used when the page was
                // built.
                Settings.setInt(67, volumeGauge.getValue() * 10);
                Settings.setString(5, pathField.getString());
                Settings.setString(63, pathField2.getString());
                Settings.setString(16, deviceField.getString());
                Settings.setBoolean(156, visibilityChoice.isSelected(0));
                Settings.setBoolean(157, visibilityChoice.isSelected(1));
                Settings.setInt(93, parseField(delayField, Settings.getInt(93)));
                if (vibroGauge != null) {
                    Settings.setInt(119, vibroGauge.getValue() * 10);
                }
                Settings.setInt(84, clockChoice.getSelectedIndex());
                Settings.setInt(126, parseField(nickField, Settings.getInt(126)));
                Settings.setBoolean(151, notifOrderChoice.isSelected(0));
                Settings.setBoolean(152, notifOrderChoice.isSelected(1));
                Settings.setBoolean(168, notifOrderChoice.isSelected(2));
                Settings.setBoolean(177, notifOrderChoice.isSelected(3));
                Settings.setByte(243,
                        (byte) brightnessGauge.getValue());
                ListCanvas.refreshAll();
                break;
            case 10:
                // Prices are parsed and then shown again in the normalized format.
                Settings.setInt(70, Codec.parsePrice(priceField.getString()));
                priceField.setString(TrafficStats.formatPrice(Settings.getInt(70)));
                Settings.setInt(71, Codec.parsePrice(dailyFeeField.getString()));
                dailyFeeField.setString(TrafficStats.formatPrice(Settings.getInt(71)));
                // The block size field is in units of 1024 bytes, so "3" stores 3072.
                Settings.setInt(72, parseField(blockSizeField, Settings.getInt(72) / 1024) * 1024);
                Settings.setString(6, currencyField.getString());
                break;
            case 11:// timezone must be set before hour
                // Example: zone GMT+3 (index 15), chosen hour 14 and device hour 10 give 14 - 3 =
                // 11, then 11 - 10 = 1, stored in setting 90. Zone GMT-5, hour 2 and device hour
                // 20 give 7, then -13, which wraps to 11. The result always lies in -12 to 11.
                int tmZoneOffset = timezoneChoice.getSelectedIndex() - 12;
                Settings.setInt(87, tmZoneOffset);
                int correction = hourChoice.getSelectedIndex() - tmZoneOffset;
                if (correction < 0) {
                    correction += 24;
                }
                if (correction >= 24) {
                    correction -= 24;
                }
                correction -= currentHour;
                while (correction >= 12) {
                    correction -= 24;
                }
                while (correction < -12) {
                    correction += 24;
                }
                Settings.setInt(90, correction);
                break;
            case 12:
                // The password changes only when both fields match; otherwise the stored one
                // stays, while the flags below are saved either way.
                if (passwordField.getString().equals(passwordConfirmField.getString())) {
                    Settings.setString(38, passwordField.getString());
                }
                // Positions 0, 1 and 2 map to bits 0x02, 0x01 and 0x04 of setting 237, the same
                // bits hasFlag checked when the page was built.
                if (securityChoice.isSelected(0)) {
                    flags = 0x02;
                }
                if (securityChoice.isSelected(1)) {
                    flags |= 0x01;
                }
                if (securityChoice.isSelected(2)) {
                    flags |= 0x04;
                }
                Settings.setByte(237, flags);
                break;
            case 13:
                Settings.setString(35, hostField.getString());
                Settings.setString(37, titleField.getString());
                Settings.setString(36, nameField.getString());
                // flags was zero on entry, so the plain assignment here and the ORs below build
                // the value from scratch.
                if (sslChoice.isSelected(0)) {
                    flags = 0x01;
                }
                if (sslChoice.isSelected(1)) {
                    flags |= 0x04;
                }
                if (sslChoice.isSelected(2)) {
                    flags |= 0x08;
                }
                if (sslChoice.isSelected(3)) {
                    flags |= 0x02;
                }
                Settings.setByte(239, flags);
                break;
            case 15:// video
                Settings.setInt(111, encodingChoice.getSelectedIndex());
                Settings.setInt(110, resolutionChoice.getSelectedIndex());
                break;
            case 18:
                Settings.setBoolean(188, flagChoice.isSelected(0));
                StringBuffer keys = new StringBuffer();
                for (int i = 0; i < 16; ++i) {
                    // Each chooser position maps back through labelValues, the inverse of
                    // indexOfTag used when building, so known values round-trip unchanged. The
                    // trailing ';' is removed below.
                    int keyIdx = iconChoices[i].getSelectedIndex();
                    keys.append(labelValues[keyIdx]).append(';');
                }
                if (keys.length() != 0) {
                    keys.setLength(keys.length() - 1);
                }
                Settings.setString(7, keys.toString());
                break;
            default:
                break;
            }
            // Page 3 changes belong to the account and are saved there; every other page saves
            // Settings.
            if (menu.getSelectedId() != 3) {
                Settings.save();
            } else {
                ((IcqProtocol) protocol).getAccount().save();
            }
            // The previous roster menu is rebuilt so it reflects the new values.
            if (menu.getPrevious() instanceof MenuList) {
                MenuList rosterMenu = AppRoot.getRoster().getMenu(false);
                rosterMenu.build();
                menu.setPrevious(rosterMenu);
            }
            // The roster is refreshed and redrawn before returning to the menu.
            menu.refresh();
            AppRoot.getRoster().updateLayout();
            AppRoot.getRoster().updateFont();
            AppRoot.getRoster().repaint();
            showMenu();
            // Packets go out only while connected and only for the bits set above.
            if (((IcqProtocol) protocol).isConnected() && state > 0) {
                // Each send has its own try, so a failure in one does not stop the others.
                try {
                    if ((state & 0x01) != 0) {
                        ((IcqProtocol) protocol).send(PacketFactory.capabilitiesPacket(protocol));
                    }
                } catch (Exception ignored) {
                }
                try {
                    if ((state & 0x01) != 0) {
                        ((IcqProtocol) protocol).send(
                        PacketFactory.statusPacket(((IcqProtocol) protocol).getAccount().getOption((byte) 0), protocol));
                    }
                } catch (Exception ignored) {
                }
                try {
                    if ((state & 0x10) != 0) {
                        ((IcqProtocol) protocol).send(PacketFactory.infoPacket(protocol));
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (command == addCmd) {
            // The fields are read first so typed edits survive; the new empty entry is then added
            // to all three lists and the page is rebuilt in place.
            readAccountFields();
            uinList.addElement(Settings.emptyValue);
            passwordList.addElement(Settings.emptyValue);
            nickList.addElement(Settings.emptyValue);
            prepareForm();
            buildAccountForm();
            return;
        }
        // The chooser lists only removable names, and onChoose handles the pick.
        if (command == deleteCmd) {
            readAccountFields();
            Display.pushBack(form);
            Display.showChooser(getSelectedLabels(), this);
            return;
        }
    }
    
    /**
     * Lists the names that may be deleted.
     */
    private String[] getSelectedLabels() {
        int size = uinList.size();
        Vector labels = new Vector();
        // Only names that isSelectableName accepts are offered.
        for (int i = 0; i < size; ++i) {
            String name = (String) uinList.elementAt(i);
            if (isSelectableName(name)) {
                labels.addElement(orDash(name));
            }
        }
        String[] arr = new String[labels.size()];
        labels.copyInto(arr);
        return arr;
    }
    
    /**
     * True for a non-empty name other than the own account and "---", unless a known account by
     * that name has its protocol in use or is online. Unknown names count as removable.
     */
    private boolean isSelectableName(String name) {
        if (!name.equals(((IcqProtocol) protocol).account.getUin())
                && name.length() != 0
                && !"---".equals(name)) {
            Account entry = Accounts.find(name);
            if (entry != null
                    && (((IcqProtocol) entry.getProtocol()).inUse || entry.isOnline())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void onChoose(int itemIdx, int btnIdx, Object item) {
        String label = (String) item;
        int end = label.length();
        int start = 0;
        // Trims non-digit characters from both ends of the label: "[12345]" gives "12345". The
        // label must contain a digit.
        while (label.charAt(end - 1) < '0' || label.charAt(end - 1) > '9') {
            --end;
        }
        while (label.charAt(start) < '0' || label.charAt(start) > '9') {
            ++start;
        }
        label = label.substring(start, end);
        readAccountFields();
        // The fields are re-read before the lookup, so the index matches the current lists.
        int idx = uinList.indexOf(label);
        uinList.removeElementAt(idx);
        passwordList.removeElementAt(idx);
        nickList.removeElementAt(idx);
        prepareForm();
        buildAccountForm();
        AppRoot.show(form);
    }

    /**
     * Builds page 4. optionsChoice, notifyChoice and advancedChoice are created only once per
     * SettingsScreen and then reused, so their check marks keep earlier edits instead of being
     * read from settings again; the other controls are rebuilt from settings each time.
     */
    private void buildCommonForm() {
        // The language list appears only with several languages, and the entry equal to setting 3
        // is selected.
        if (Strings.languages.length > 1) {
            langChoice = new ChoiceGroup(Strings.get(283), Choice.EXCLUSIVE);
            for (int i = 0; i < Strings.languages.length; ++i) {
                langChoice.append(Strings.getByKey("lang_" + Strings.languages[i]),
                        null);
                if (Strings.languages[i].equals(Settings.getString(3))) {
                    langChoice.setSelectedIndex(i, true);
                }
            }
        }
        themeChoice = newChoiceLocalized(224, "200|299|238", 65);
        intervalChoice = new ChoiceGroup(Strings.get(212), Choice.POPUP);
        intervalChoice.append("1", null);
        intervalChoice.append("2", null);
        intervalChoice.append("3", null);
        intervalChoice.append("4", null);
        intervalChoice.append("5", null);
        // The stored interval runs 1 to 5, so the index is the value minus 1.
        intervalChoice.setSelectedIndex(
                Settings.getInt(107) - 1, true);
        networkChoice = new ChoiceGroup(Strings.get(326), Choice.MULTIPLE);
        appendBooleanItem(networkChoice, 270, 175);
        appendBooleanItem(networkChoice, 227, 147);
        appendBooleanItem(networkChoice, 258, 153);
        keepAliveField = new TextField(Strings.get(330), String.valueOf(Settings.getInt(109)), 3, TextField.NUMERIC);
        pollField = new TextField(Strings.get(363), String.valueOf(Settings.getInt(95)), 5, TextField.NUMERIC);
        ttlField = new TextField(Strings.get(289), String.valueOf(Settings.getInt(116)), 2, TextField.NUMERIC);
        busyField = new TextField(Strings.get(312), String.valueOf(Settings.getInt(92)), 4, TextField.NUMERIC);
        awayField = new TextField(Strings.get(381), String.valueOf(Settings.getInt(89)), 4, TextField.NUMERIC);
        try {
            // Light gauges exist only with the vendor device-control class and light control; the
            // OK handler reads them under the same condition.
            if (Class.forName("com.nokia.mid.ui.DeviceControl") != null && AppRoot.hasLightControl()) {
                lightLevelGauge = new Gauge(new StringBuffer().append(Strings.get(252))
                        .append(" [%]").toString(), true, 10, Settings.getInt(114));
                lightIntervalGauge = new Gauge(new StringBuffer().append(Strings.get(252))
                        .append(" [x5 sec]").toString(), true, 10, Settings.getByte(236));
            }
        } catch (ClassNotFoundException ignored) {
        }
        // Rotation entries 0, 90 and 270 are selected by byte setting 242.
        rotationChoice = newChoice(Strings.get(288),
                " 0| 90| 270");
        rotationChoice.setSelectedIndex(
                Settings.getByte(242), true);
        if (langChoice != null) {
            form.append(langChoice);
        }
        // Positions 0 to 8 map to settings 136, 130, 134, 182, 173, 187, 176, 190 and 161, the
        // order the OK handler reads.
        if (optionsChoice == null) {
            optionsChoice = new ChoiceGroup(Strings.get(47),
                    Choice.MULTIPLE);
            appendBooleanItem(optionsChoice, 303, 136);
            appendBooleanItem(optionsChoice, 271, 130);
            appendBooleanItem(optionsChoice, 261, 134);
            appendBooleanItem(optionsChoice, 210, 182);
            appendBooleanItem(optionsChoice, 215, 173);
            appendBooleanItem(optionsChoice, 291, 187);
            appendBooleanItem(optionsChoice, 295, 176);
            appendBooleanItem(optionsChoice, 410, 190);
            appendBooleanItem(optionsChoice, 360, 161);
        }
        form.append(optionsChoice);
        form.append(themeChoice);
        form.append(intervalChoice);
        form.append(rotationChoice);
        if (notifyChoice == null) {
            notifyChoice =
                    new ChoiceGroup(Strings.get(306), Choice.MULTIPLE);
            appendBooleanItem(notifyChoice, 207, 184);
            appendBooleanItem(notifyChoice, 300, 172);
            appendBooleanItem(notifyChoice, 355, 164);
            appendBooleanItem(notifyChoice, 214, 165);
            appendBooleanItem(notifyChoice, 307, 174);
            appendBooleanItem(notifyChoice, 286, 178);
            appendBooleanItem(notifyChoice, 54, 141);
            appendBooleanItem(notifyChoice, 208, 170);
            appendBooleanItem(notifyChoice, 285, 131);
            appendBooleanItem(notifyChoice, 4, 137);
            appendBooleanItem(notifyChoice, 400, 142);
            appendBooleanItem(notifyChoice, 301, 133);
        }
        sortChoice = newChoice(Strings.get(216),
                new StringBuffer().append(Strings.get(337))
                .append('|').append(Strings.get(58))
                .append('|').append(Strings.get(55)).toString());
        sortChoice.setSelectedIndex(
                Settings.getByte(244), true);
        form.append(notifyChoice);
        form.append(sortChoice);
        form.append(ttlField);
        if (advancedChoice == null) {
            advancedChoice =
                    new ChoiceGroup(Strings.get(296), Choice.MULTIPLE);
            appendBooleanItem(advancedChoice, 278, 129);
            appendBooleanItem(advancedChoice, 354, 155);
            appendBooleanItem(advancedChoice, 394, 169);
            appendBooleanItem(advancedChoice, 132, 166);
            appendBooleanItem(advancedChoice, 11, 167);
            appendBooleanItem(advancedChoice, 403, 183);
            appendBooleanItem(advancedChoice, 332, 185);
            if (!AppRoot.hasExtraMenu()) {
                appendBooleanItem(advancedChoice, 412, 186);
            }
            try {
                if (Class.forName("com.nokia.mid.ui.DeviceControl") != null && AppRoot.hasLightControl()) {
                    appendBooleanItem(advancedChoice, 252, 143);
                }
            } catch (ClassNotFoundException ignored) {
            }
            appendBooleanItem(advancedChoice, 255, 135);
            appendBooleanItem(advancedChoice, 358, 154);
            appendBooleanItem(advancedChoice, 218, 191);
            appendBooleanItem(advancedChoice, 263, 179);
            appendBooleanItem(advancedChoice, 369, 180);
            appendBooleanItem(advancedChoice, 260, 189);
            appendBooleanItem(advancedChoice, 356, 162);
        }
        form.append(advancedChoice);
        if (lightLevelGauge != null) {
            form.append(lightLevelGauge);
            form.append(lightIntervalGauge);
        }
        form.addLabel(null, Strings.get(263));
        form.append(busyField);
        form.append(awayField);
        if (pollField != null) {
            form.append(pollField);
        }
        form.append(networkChoice);
        form.append(keepAliveField);
    }

    private void prepareForm() {
        if (form == null) {
            form = new SettingsForm(
                    Strings.get(112), okCommand, Display.backCommand);
            form.commandListener = this;
            form.setStateListener(this);
        }
        // The form is laid out again and emptied before the new page's items are added.
        form.relayout();
        form.clearItems();
        // uinFields is reset so itemStateChanged stops treating the form as the account page, and
        // OK and Back are added again for every page.
        uinFields = null;
        form.addCommand(okCommand, 1);
        form.addCommand(Display.backCommand, 2);
    }

    // accessors for helper classes of this package
    static int setPendingKey(SettingsScreen screen, int key) {
        // Records a captured key code for the next action-list selection and returns the code
        // unchanged.
        screen.pendingKey = key;
        return key;
    }

    /**
     * Opens the action chooser, which starts at id 0 when pendingKey is set.
     */
    static void openActionList(SettingsScreen screen) {
        screen.showActionList();
    }
}
