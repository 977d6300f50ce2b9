/*
 * Stacks three option lists as tabs; selectedIndex picks the list that gets keys, pointer events
 * and the caption. The constructor turns account options 0, 1 and 2 into list positions, and
 * layoutTabs sizes every list. The select command runs executeTabAction, which stores the first
 * tab's code via saveSelection, edits or clears templates from the second, and applies the third's
 * choice through the dispatcher. '#' tab switches restore each list's savedSelection.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import jimm.AppRoot;

public final class TabbedSettingsScreen extends ScrollableScreen implements ScreenCallback,
		CommandListener {
	private OptionList firstList;
	private OptionList secondList;
	private OptionList thirdList;
	private int firstRowCount;
	private int secondRowCount;
	/**
	 * Code picked in the first tab; saveSelection stores it as account option 0.
	 */
	private int selectedCode;
	private BaseScreen parentScreen;
	public Dispatcher dispatcher;

	public TabbedSettingsScreen(BaseScreen parent, Dispatcher dispatcher) {
		super(null);
		this.dispatcher = dispatcher;
		setLayoutMode(0);

		int position = 0;
		// Each account access here casts dispatcher, so it must be an IcqProtocol.
		int code = ((IcqProtocol) dispatcher).account.getOption((byte) 0);

		// Maps the stored code to its position in the first list
		switch (code) {
		case 0: {
			position = 0;
			break;
		}
		case 1: {
			position = 7;
			break;
		}
		case 2: {
			position = 10;
			break;
		}
		case 4: {
			position = 8;
			break;
		}
		case 16: {
			position = 9;
			break;
		}
		case 32: {
			position = 1;
			break;
		}
		case 256: {
			position = 11;
			break;
		}
		case 8193: {
			position = 6;
			break;
		}
		case 12288: {
			position = 2;
			break;
		}
		case 16384: {
			position = 3;
			break;
		}
		case 20480: {
			position = 4;
			break;
		}
		case 24576: {
			position = 5;
			break;
		}
		// Unlisted codes, 512 among them, land on position 12; stored code 4 selects position 8.
		default: {
			position = 12;
			break;
		}
		}

		firstList = new OptionList(0, this, position);
		firstList.showFrame = false;
		secondList = new OptionList(1, this, 0);
		secondList.showFrame = false;
		// Runs after secondList exists, since it writes that list's savedSelection.
		loadFormat();

		// Option 1 is 1-based, so a stored 1 becomes position 0.
		position = ((IcqProtocol) dispatcher).account.getOption((byte) 1);
		thirdList = new OptionList(2, this, position - 1);
		thirdList.showFrame = false;
		layoutTabs();

		screenCallback = this;
		commandListener = this;
		addCommand(Display.selectCommand, 1);
		addCommand(Display.backCommand, 2);
		parentScreen = parent;
	}

	/**
	 * Works in two passes: height -1 lets updateLayout count rows, then each list gets its rows
	 * times its first row height, plus 4 for the first two, capped at the available height, so 5
	 * rows of 18 pixels give 94. Row counts are re-read because the cap can change them.
	 */
	public final void layoutTabs() {
		secondList.setSize(getScreenWidth(), -1);
		firstList.setSize(getScreenWidth(), -1);
		thirdList.setSize(getScreenWidth(), -1);
		secondList.updateLayout();
		firstList.updateLayout();
		thirdList.updateLayout();
		firstRowCount = firstList.rowCount;
		secondRowCount = secondList.rowCount;
		int thirdRowCount = thirdList.rowCount;

		setCaption(currentList().getSelectedText());

		int secondHeight = (secondRowCount * secondList.getRowHeight(0)) + 4;
		int firstHeight = (firstRowCount * firstList.getRowHeight(0)) + 4;
		int thirdHeight = (thirdRowCount * thirdList.getRowHeight(0));

		int max = getAvailableHeight();

		secondList.setSize(getScreenWidth(), Math.min(secondHeight, max));
		firstList.setSize(getScreenWidth(), Math.min(firstHeight, max));
		thirdList.setSize(getScreenWidth(), Math.min(thirdHeight, max));
		firstRowCount = firstList.rowCount;
		secondRowCount = secondList.rowCount;
	}

	/**
	 * With fewer than 3 tabs visible, a selection past the last visible tab becomes the top, so
	 * visible 2, top 0 and selected 2 set top to 2.
	 */
	protected final void clampScroll() {
		int visible = getVisibleCount();
		if ((3 > visible) && (selectedIndex > (topIndex + visible - 1))
				&& (topIndex != selectedIndex)) {
			topIndex = selectedIndex;
		}

		if (selectedIndex < topIndex) {
			topIndex = selectedIndex;
		}
	}

	/**
	 * Draws relative to y and undoes the translation at the end. Tabs 1 and 2 get a 2-pixel
	 * separator in palette[12] and start their items 3 pixels down.
	 */
	protected final void paintTab(Graphics g, int idx, int x, int y, int width, int height, int offset) {
		g.translate(0, y);
		if (idx == 0) {
			firstList.paintItems(g, 0, offset, 0, -1, -1,
					false);
			firstList.paintScrollBar(g, 0, firstList.getVisibleCount(), 0, true);
		} else {
			if (idx == 1) {
				g.setColor(palette[12]);
				g.fillRect(x, 0,
						getAreaWidth(), 2);
				secondList.paintItems(g, 3,
						offset, 0, -1, -1, false);
				secondList.paintScrollBar(g, 3,
						secondList.getVisibleCount(), 0, true);
			} else {
				g.setColor(palette[12]);
				g.fillRect(x, 0,
						getAreaWidth(), 2);
				thirdList.paintItems(g, 3,
						offset, 0, -1, -1, false);
				thirdList.paintScrollBar(g, 3,
						thirdList.getVisibleCount(), 0, true);
			}
		}
		g.translate(0, -y);
	}

	public final void handlePointerPressed(int x, int y) {
		OptionList list = currentList();
		int hiddenRows = list.rowCount - list.getVisibleCount();
		int offset = y - focusIndex;
		boolean toTabs = false;
		// Presses go to the tab strip when nothing is hidden, or when the list already sits at the
		// end matching offset's sign: the top for a positive offset, the last scroll position
		// otherwise.
		if (hiddenRows == 0) {
			toTabs = true;
		} else {
			if (offset > 0) {
				toTabs = (list.topIndex == 0);
			} else {
				toTabs = (list.topIndex == hiddenRows);
			}
		}

		if (toTabs) {
			// Seeding hoverIndex lets the check below see whether the base handler hovered another
			// tab.
			hoverIndex = topIndex;
			super.handlePointerPressed(x, y);
			if (hoverIndex != topIndex) {
				selectedIndex = topIndex;
			}
			currentList().handlePointerReleased(-1, -1);
		} else {
			hoverIndex = -1;
			currentList().handlePointerPressed(x, y);

			refresh();
		}
	}

	public final void handlePointerReleased(int x, int y) {
		super.handlePointerReleased(x, y);
		currentList().handlePointerReleased(x, y);
	}

	public final void handlePointerDragged(int x, int y) {
		if (active) {
			return;
		}
		if (y >= (getAreaHeight() - getMenuHeight())) {
			super.handlePointerDragged(x, y);
			return;
		}

		// boundary1 adds boundary0 only when the first tab is on top; lists 100 and 60 pixels tall
		// with topIndex 0 give 104 and 168.
		int boundary0 = firstList.getAreaHeight() + 4;
		int boundary1 = secondList.getAreaHeight() + 4;
		if (topIndex == 0) {
			boundary1 += boundary0;
		}

		boolean scrolled = false;
		y -= getAreaTop();
		if (y > boundary0) {
			if (selectedIndex == 0) {
				selectedIndex++;
				scrolled = true;
			}
		}

		if (y > boundary1) {
			if (selectedIndex == 1) {
				selectedIndex++;
				scrolled = true;
			}
		}

		if (topIndex != selectedIndex) {
			// Scroll tab
			if (!scrolled) {
				if (selectedIndex == 2) {
					if (y < boundary1) {
						selectedIndex--;
					}
				}

				if (selectedIndex == 1) {
					if (y < boundary0) {
						selectedIndex--;
					}
				}
			}

			// Shifts y into the selected list's coordinates by removing the heights of tabs drawn
			// above it.
			if ((selectedIndex > 0) && (topIndex == 0)) {
				// For example, y 130 with topIndex 0 and the second tab selected becomes 30 when
				// the first tab is 100 tall.
				y -= getTabHeight(0);
			}

			if ((selectedIndex == 2) && (topIndex < 2)) {
				y -= getTabHeight(1);
			}
		}
		currentList().handlePointerDragged(x, y);
	}

	protected final void onRowChanged(int index, LineState st) {
		// do nothing
	}

	public final void scrollBy(int delta) {
		if (currentList().rowCount > 1) {
			currentList().scrollBy(delta);
		}
	}

	public final void handleKey(int keyCode, int type) {
		// A type-1 '*' shows the focused item's full text in an alert instead of passing the key
		// on.
		if ((keyCode == '*') && (type == 1)) {
			String str = null;
			switch (selectedIndex) {
			case 0:
				byte id = (byte) codeToIndex(Display.optionCodes[firstList.getFocusedItem()]);
				if (id != -1) {
					str = ((IcqProtocol) dispatcher).account.getText(id);
				}
				break;

			case 1:
				int idx = secondList.getSelection() - 1;
				// Selection 37 gives index 36, which is remapped to 38 to match executeTabAction.
				if (idx == 36) {
					idx = 38;
				}

				str = new EditDialog(dispatcher, this).getTemplate(idx);
				break;

			case 2:
				str = currentList().getSelectedText();
				break;
			}

			if ((str != null) && (str.length() > 0)) {
				// Tabs become newlines, so a name and value template shows on two lines.
				AppRoot.showAlert(new Alert(null, Codec
						.format(str).replace('\t', '\n'), null, null));
			}
		} else {
			super.handleKey(keyCode, type);
		}
	}

	public final int getTabHeight(int n) {
		if (n == 0) {
			return firstList.getAreaHeight();
		}

		if (n == 1) {
			return secondList.getAreaHeight();
		}

		return thirdList.getAreaHeight();
	}

	protected final int getTabCount() {
		return 3;
	}

	public final OptionList currentList() {
		switch (selectedIndex) {
		case 0:
			return firstList;

		case 1:
			return secondList;

		// Any other selectedIndex, negatives included, picks the third list.
		default:
			return thirdList;
		}
	}

	public final void setItemChecked(int index, boolean value) {
		beginUpdate();
		currentList().setItemChecked(index, value);
		endUpdate();
	}

	//==================================================================;
	// CommandListener;
	//------------------------------------------------------------------;

	public final void commandAction(Command c, Displayable s) {
		if (c == Display.selectCommand) {
			executeTabAction(this);
			return;
		}

		// Any non-select command acts as back: a HomeScreen parent reactivates the roster, another
		// parent is shown, and no parent sends the roster back.
		if (parentScreen instanceof HomeScreen) {
			AppRoot.getRoster().activate(false);
		} else if (parentScreen != null) {
			AppRoot.show(parentScreen);
		} else {
			AppRoot.getRoster().goBack();
		}
	}

	//==================================================================;
	// ScreenCallback;
	//------------------------------------------------------------------;

	public final void handleKeyInput(ScrollableScreen screen, int key, int type, int action) {
		beginUpdate();

		// '#' cycles tabs 0, 1, 2, 0 and restores the new tab's saved selection.
		if ((key == '#') && (type == 1)) {
			selectedIndex = (selectedIndex + 1) % 3;
			currentList().setSelection(currentList().savedSelection);
		} else {
			currentList().handleKeyInput(screen, key, type, action);
		}

		endUpdate();
	}

	public final void updateCaption(ScrollableScreen screen) {
		setCaption(currentList().getSelectedText());
	}

	public final void executeTabAction(ScrollableScreen screen) {
		switch (selectedIndex) {
		case 0: {
			selectedCode = Display.optionCodes[firstList.getFocusedItem()];

			int index = codeToIndex(selectedCode);
			// Codes with a text index show it through Notifier and return without saving; only
			// codes 0, 32, 256 and 512 reach refresh and saveSelection here.
			if (index != -1) {
				Display.pushBack(this);
				Notifier.show((byte) 2, Strings
						.get(16), ((IcqProtocol) dispatcher).account.getText((byte) index));
				return;
			}

			refresh();
			saveSelection();
			break;
		}

		case 1: {
			int selected = secondList.getSelection();
			// Selection 0 clears template 37, then reloads option 2 into the saved selection.
			if (selected == 0) {
				dispatcher.setTemplate(37, "", "");
				loadFormat();
				refresh();
			} else {
				Display.pushBack(this);
				EditDialog dlg = new EditDialog(dispatcher, this);
				if (selected == 37) {
					selected = 38;
				}

				if (dlg.form == null) {
					dlg.form = new InputForm(Strings.get(18), dlg.dispatcher, dlg.owner);
					dlg.form.commandListener = dlg;
					dlg.nameField = new TextField(Strings.get(19), null, 20, 0);
					dlg.valueField = new TextField(Strings.get(17), null, 1000, 0);
				}
				// Selection 37 edits template 38; other selections edit selection minus 1, so 5
				// edits 4.
				dlg.index = selected;
				if (dlg.index != 38) {
					dlg.index--;
				}
				try {
					// The template is stored as "name\tvalue"
					String template = dlg.getTemplate(dlg.index);
					String name = template.substring(0, template.indexOf("\t"));
					String value = template.substring(template.indexOf("\t") + 1);
					if (name.length() > 0) {
						dlg.nameField.setString(name);
					}
					if (value.length() > 0) {
						dlg.valueField.setString(value);
					}
				} catch (Exception ignored) {
				}
				dlg.form.append(dlg.nameField);
				dlg.form.append(dlg.valueField);
				AppRoot.show(dlg.form);
			}
			break;
		}

		default: {
			try {
				int selected = thirdList.getSelection();
				dispatcher.apply((byte) (selected + 1));
			} catch (AppException ignored) {
			}
			// The saved selection moves even when apply threw, since that exception is ignored.
			thirdList.savedSelection = thirdList.getSelection();
			refresh();
		}
		}
	}

	public final void nextTab(boolean saveState) {
		int selection = currentList().getSelection();
		// Cell count of the list being left; subtracting it carries the selection into the next
		// list, so selection 7 leaving a 3-by-2 list lands on 1.
		int cells = currentList().rowCount * currentList().columnCount;
		int i = selectedIndex;
		i++;
		if (i > 2) {
			i = 0;
		}
		selectedIndex = i;

		if (saveState) {
			currentList().setSelection(selection - cells);
		} else {
			currentList().setSelection(0);
		}
		setCaption(currentList().getSelectedText());
	}

	public final void previousTab(boolean saveState) {
		int selection = currentList().getSelection();
		int i = selectedIndex;
		i--;
		if (i < 0) {
			i = 2;
		}
		selectedIndex = i;

		if (saveState) {
			// Here the cell count comes from the list being entered, so selection 1 entering a
			// 2-by-3 list becomes 7.
			int cells = currentList().rowCount * currentList().columnCount;
			selection += cells;
			currentList().setSelection(selection);
		} else {
			currentList().setSelection(currentList().getItemCount() - 1);
		}
		setCaption(currentList().getSelectedText());
	}

	public final void loadFormat() {
		// Inverts executeTabAction's mapping: 37 gives row 0, 38 gives row 37, and any other n
		// gives n+1, so 5 gives row 6.
		int row = ((IcqProtocol) dispatcher).account.getOption((byte) 2);
		if (row == 37) {
			row = 0;
		} else if (row == 38) {
			row -= 1;
		} else {
			row += 1;
		}
		secondList.savedSelection = row;
	}

	public final void saveSelection() {
		((IcqProtocol) dispatcher).account.setOption((byte) 0, selectedCode);
		((IcqProtocol) dispatcher).account.save();

		firstList.savedSelection = firstList.getSelection();

		// When connected, every setting is reapplied and failures are reported; offline, only
		// codes 256 and 512 apply something, and their failures are ignored.
		if (((IcqProtocol) dispatcher).isConnected()) {
			try {
				dispatcher.applyAll();
			} catch (AppException e) {
				AppException.report(e);
			}
		} else if (selectedCode == 256) {
			try {
				dispatcher.apply((byte) 3);
			} catch (AppException ignored) {
			}
		} else if (selectedCode == 512) {
			try {
				dispatcher.apply((byte) 2);
			} catch (AppException ignored) {
			}
		}

		// Re-reads option 1 into the third list, converting its 1-based value.
		thirdList.savedSelection = ((IcqProtocol) dispatcher).account.getOption((byte) 1) - 1;
	}

	public final int getCodeIndex() {
		return codeToIndex(selectedCode);
	}

	/**
	 * Codes 0, 32, 256 and 512 return -1, meaning no text; any unlisted code, 1 among them,
	 * returns 0. For example, 4 gives 2 and 8193 gives 8.
	 */
	private static int codeToIndex(int code) {
		switch (code) {
		default:
			return 0;

		case 2:
			return 1;

		case 4:
			return 2;

		case 16:
			return 3;

		case 12288:
			return 4;

		case 16384:
			return 5;

		case 20480:
			return 6;

		case 24576:
			return 7;

		case 8193:
			return 8;

		case 0:
		case 32:
		case 256:
		case 512:
			return -1;
		}
	}
}
