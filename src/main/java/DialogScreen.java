/*
 * Runs a dialog described by a server packet. load parses a set of entries, each with a kind, a
 * text, three labelled actions and a list of items. refresh and showEntry pick one entry and build
 * the view for its kind: a selection list, scrolling text, an item grid, paged text, a native text
 * box, a number input or a native choice form. Key presses from handleKey and soft commands from
 * commandAction end in performAction with slot 0, 1 or 2, which jumps to another entry, closes the
 * dialog, switches the dialog mode or sends a reply through PacketSender. showEntry must fill the
 * shared current-entry fields before handleKey, draw or performAction read them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

public final class DialogScreen implements CommandListener {
	private GameView game;

	private GameScreen screen;

	/**
	 * Dialog object taken from the game view at construction; it supplies the list cursor, the
	 * selected index, the item panel and the item vectors used by the list kind.
	 */
	private ChatMenuListener session;

	/**
	 * Id of the entry to open first; -1 means nothing is loaded, and refresh then does nothing.
	 */
	private short startId = -1;

	/**
	 * Context code read after all entries; it chooses special flows such as the quest panel (130),
	 * bag or storage slot limits (120) and the fixed menus of paged text.
	 */
	short stateCode = -1;

	/**
	 * True while paged text (kind 3) shows its action menu instead of scrolling pages; handleKey
	 * routes keys differently in each mode.
	 */
	private boolean listMode;

	private String[] menuItems;

	/**
	 * Id of the entry now shown; it is written into every reply packet and selects the storage
	 * limit when stateCode is 120.
	 */
	private int entryId;

	byte kind;

	String text;

	/**
	 * Three action labels of the current entry; slot 1 labels cancel and slot 2 labels confirm,
	 * both for soft commands and for notices, and a non-blank slot 0 enables the paged-text menu.
	 */
	String[] labels;

	/**
	 * Action type per slot: 1 navigates or closes, 2 sends a reply, 3 switches the dialog mode;
	 * actionArgs holds the matching argument.
	 */
	private short[] actionTypes;

	private int[] actionArgs;

	/**
	 * Item arrays of the current entry, parallel by item index; showEntry fills them only for
	 * kinds 0, 2, 4, 5, 6 and 7, so other kinds keep the previous entry's items.
	 */
	private int[] itemIds;

	private String[] itemNames;

	private String[] itemTexts;

	private int[] itemValues;

	private int[] itemData;

	private int[] itemCounts;

	private int[] itemLevels;

	private int[] itemSlots;

	private int[] itemStates;

	private int[] itemExtras;

	/**
	 * Per-entry tables filled by load and indexed by entry position; indexOf maps an entry id to
	 * that position.
	 */
	private short[] entryIds;

	private byte[] entryKinds;

	private String[] entryTexts;

	private String[][] entryLabels;

	private short[][] entryActionTypes;

	private int[][] entryActionArgs;

	private int[][] entryItemIds;

	private String[][] entryItemNames;

	private String[][] entryItemTexts;

	private int[][] entryItemValues;

	private int[][] entryItemData;

	private int[][] entryItemCounts;

	private int[][] entryItemLevels;

	private int[][] entryItemSlots;

	private int[][] entryItemStates;

	private int[][] entryItemExtras;

	/**
	 * Page of wrapped text shown by kind 3; handleKey only clamps it at zero, and draw limits it
	 * to the last page.
	 */
	private byte pageIndex;

	private String[] pageLines;

	/**
	 * Amount confirmed in the number input (kind 6) and sent with slot 2.
	 */
	private int inputNumber;

	/**
	 * Trimmed text confirmed in the text box (kind 5); sent as an empty string when still null.
	 */
	private String inputText;

	/**
	 * Native screens for kinds 5 and 7; commandAction ignores events while both are null and
	 * matches the source against each.
	 */
	TextBox textBox = null;

	Form form = null;

	/**
	 * For kind 7, the item id that the previous entry's list selection pointed at, and the first
	 * item's slot field; both head the reply.
	 */
	private int selectedValue = 0;

	private int selectedFlag = 0;

	private ChoiceGroup choices = null;

	private Command okCommand = null;

	private Command cancelCommand = null;

	/**
	 * Icon cell parsed from a leading marker in kind 3 text, or -1; it narrows the wrap width and
	 * shifts the text right.
	 */
	private byte iconIndex = -1;

	public DialogScreen(GameView gameView) {
		this.game = gameView;
		this.screen = gameView.screen;
		this.session = gameView.dialog;
	}

	public final void commandAction(Command paramCommand,
			Displayable paramDisplayable) {
		// Neither native screen has been built, so there is nothing to answer.
		if (this.textBox == null && this.form == null) {
			return;
		}
		if (paramDisplayable == this.textBox) {
			if (paramCommand == this.okCommand) {
				this.inputText = this.textBox.getString().trim();
				// Confirm maps to slot 2 and anything else to slot 1, the same slots the soft key
				// labels come from.
				performAction(2);
			} else {
				performAction(1);
			}
			Display.getDisplay(this.game.midlet).setCurrent(this.game);
			return;
		}
		if (paramDisplayable == this.form) {
			if (paramCommand == this.okCommand) {
				int i = 0;
				for (int j = 0; j < this.choices.size(); j++) {
					if (this.choices.isSelected(j)) {
						i++;
					}
				}
				// With nothing ticked, confirming does nothing and the form stays on screen; only
				// cancel or a real selection leaves it.
				if (i <= 0) {
					return;
				}
				performAction(2);
			} else {
				performAction(1);
			}
			// Both branches give the display back to the game canvas after the action has run.
			Display.getDisplay(this.game.midlet).setCurrent(this.game);
		}
	}

	/**
	 * Parses a packet laid out as: short start id (-1 ends it and returns false), byte entry
	 * count, then per entry a short id, byte kind, UTF text, three triples of UTF label, short
	 * action type and int argument, a short item count with per item an int id, two UTF strings
	 * and eight ints, and finally a short stateCode.
	 */
	public final boolean load(DataInputStream paramDataInputStream) {
		try {
			// Old tables are dropped first, so an empty packet (start id -1) leaves no entry
			// behind.
			clearData();
			this.startId = paramDataInputStream.readShort();
			if (this.startId == -1) {
				return false;
			}
			byte b = paramDataInputStream.readByte();
			this.entryIds = new short[b];
			this.entryKinds = new byte[b];
			this.entryTexts = new String[b];
			this.entryLabels = new String[b][];
			this.entryActionTypes = new short[b][];
			this.entryActionArgs = new int[b][];
			this.entryItemIds = new int[b][];
			this.entryItemNames = new String[b][];
			this.entryItemTexts = new String[b][];
			this.entryItemValues = new int[b][];
			this.entryItemData = new int[b][];
			this.entryItemCounts = new int[b][];
			this.entryItemLevels = new int[b][];
			this.entryItemSlots = new int[b][];
			this.entryItemStates = new int[b][];
			this.entryItemExtras = new int[b][];
			for (byte b1 = 0; b1 < b; b1++) {
				this.entryIds[b1] = paramDataInputStream.readShort();
				this.entryKinds[b1] = paramDataInputStream.readByte();
				this.entryTexts[b1] = paramDataInputStream.readUTF();
				this.entryLabels[b1] = new String[3];
				this.entryActionTypes[b1] = new short[3];
				this.entryActionArgs[b1] = new int[3];
				for (byte b2 = 0; b2 < 3; b2++) {
					this.entryLabels[b1][b2] = paramDataInputStream.readUTF();
					this.entryActionTypes[b1][b2] = paramDataInputStream.readShort();
					this.entryActionArgs[b1][b2] = paramDataInputStream.readInt();
				}
				short s2 = paramDataInputStream.readShort();
				this.entryItemIds[b1] = new int[s2];
				this.entryItemNames[b1] = new String[s2];
				this.entryItemTexts[b1] = new String[s2];
				this.entryItemValues[b1] = new int[s2];
				this.entryItemData[b1] = new int[s2];
				this.entryItemCounts[b1] = new int[s2];
				this.entryItemLevels[b1] = new int[s2];
				this.entryItemSlots[b1] = new int[s2];
				this.entryItemStates[b1] = new int[s2];
				this.entryItemExtras[b1] = new int[s2];
				for (short s1 = 0; s1 < s2; s1++) {
					this.entryItemIds[b1][s1] = paramDataInputStream.readInt();
					this.entryItemNames[b1][s1] = paramDataInputStream.readUTF();
					this.entryItemTexts[b1][s1] = paramDataInputStream.readUTF();
					this.entryItemValues[b1][s1] = paramDataInputStream.readInt();
					this.entryItemData[b1][s1] = paramDataInputStream.readInt();
					this.entryItemCounts[b1][s1] = paramDataInputStream
							.readInt();
					this.entryItemLevels[b1][s1] = paramDataInputStream
							.readInt();
					this.entryItemSlots[b1][s1] = paramDataInputStream.readInt();
					this.entryItemStates[b1][s1] = paramDataInputStream
							.readInt();
					this.entryItemExtras[b1][s1] = paramDataInputStream
							.readInt();
				}
			}
			this.stateCode = paramDataInputStream.readShort();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return true;
	}

	/**
	 * Resets the start id, the current entry's text, labels, actions and most item arrays, and the
	 * entry tables; kind, stateCode and itemIds are kept, so the kind-7 branch of showEntry still
	 * reads the last list's item ids.
	 */
	private void clearData() {
		this.startId = -1;
		this.text = null;
		this.labels = null;
		this.actionTypes = null;
		this.actionArgs = null;
		this.itemNames = null;
		this.itemTexts = null;
		this.itemValues = null;
		this.itemData = null;
		this.itemCounts = null;
		this.itemLevels = null;
		this.itemSlots = null;
		this.itemStates = null;
		this.itemExtras = null;
		this.entryIds = null;
		this.entryKinds = null;
		this.entryTexts = null;
		this.entryLabels = null;
		this.entryActionTypes = null;
		this.entryActionArgs = null;
		this.entryItemIds = null;
		this.entryItemNames = null;
		this.entryItemTexts = null;
		this.entryItemValues = null;
		this.entryItemData = null;
		this.entryItemCounts = null;
		this.entryItemLevels = null;
		this.entryItemSlots = null;
		System.gc();
	}

	public final void refresh() {
		// State 130 skips the entry display entirely and switches the screen to the quest panel,
		// creating that panel on first use; the panel shows the first entry's text.
		if (this.stateCode == 130) {
			if (this.game.quest == null) {
				this.game.quest = new ChoicePanel(this.game);
			}
			this.game.quest.text = this.entryTexts[indexOf(this.startId)];
			this.screen.kind = -36;
			return;
		}
		if (this.startId == -1) {
			return;
		}
		// The first shown entry is the one named by startId; later ones are reached through
		// navigation actions.
		showEntry(this.startId);
	}

	/**
	 * Copies entry data from the tables into the current fields, then builds the view for its
	 * kind; an unknown id leaves everything as it was.
	 */
	private void showEntry(short paramShort) {
		byte b;
		if ((b = indexOf(paramShort)) == -1) {
			return;
		}
		this.entryId = paramShort;
		this.text = this.entryTexts[b];
		this.kind = this.entryKinds[b];
		this.labels = this.entryLabels[b];
		this.actionTypes = this.entryActionTypes[b];
		this.actionArgs = this.entryActionArgs[b];
		if (this.kind == 0 || this.kind == 2 || this.kind == 4
				|| this.kind == 5 || this.kind == 6 || this.kind == 7) {
			// selectedValue must be read before itemIds is overwritten, because the selected index
			// refers to the list that led here.
			if (this.kind == 7) {
				this.selectedValue = this.itemIds[this.session.selectedIndex];
			}
			this.itemIds = this.entryItemIds[b];
			this.itemNames = this.entryItemNames[b];
			this.itemTexts = this.entryItemTexts[b];
			this.itemValues = this.entryItemValues[b];
			this.itemData = this.entryItemData[b];
			this.itemCounts = this.entryItemCounts[b];
			this.itemLevels = this.entryItemLevels[b];
			this.itemSlots = this.entryItemSlots[b];
			this.itemStates = this.entryItemStates[b];
			this.itemExtras = this.entryItemExtras[b];
			if (this.kind == 7) {
				this.selectedFlag = this.itemSlots[0];
			}
		}
		switch (this.kind) {
		case 0:
			// Kind 0 hands item names to the shared dialog list; its returnKind of -74 brings the
			// screen back to this dialog.
			this.session.reset();
			this.session.returnKind = -74;
			this.session.items.removeAllElements();
			this.session.values.removeAllElements();
			for (byte b1 = 0; b1 < this.itemNames.length; b1++) {
				this.session.items.addElement(this.itemNames[b1]);
			}
			this.screen.kind = 26;
			return;
		case 1:
			GameScreen.scrollOffset = 0;
			this.screen.kind = -74;
			// Blank text is not shown; it counts as an immediate cancel.
			if (this.text.trim().length() == 0) {
				performAction(1);
				return;
			}
			return;
		case 2:
		case 4:
			if (this.session.itemPanel == null) {
				this.session.itemPanel = new ItemShop(this.game);
			}
			// The item panel always takes 100 slots: real items come first and the remaining slots
			// get value -1 with zero fields, so with 3 items slots 3 to 99 are empty.
			byte b3 = (byte) this.itemIds.length;
			int[] arrayOfInt = new int[100];
			short[] arrayOfShort = new short[100];
			int[] arrayOfInt1 = new int[100];
			String[] arrayOfString1 = new String[100];
			String[] arrayOfString2 = new String[100];
			byte[] arrayOfByte3 = new byte[100];
			byte[] arrayOfByte4 = new byte[100];
			byte[] arrayOfByte5 = new byte[100];
			byte[] arrayOfByte6 = new byte[100];
			for (byte b4 = 0; b4 < 100; b4++) {
				if (b4 < b3) {
					arrayOfInt[b4] = this.itemValues[b4];
					// Item data goes through a byte cast, so only its low eight bits survive; 300,
					// for example, becomes 44.
					arrayOfShort[b4] = (byte) this.itemData[b4];
					arrayOfString1[b4] = this.itemNames[b4];
					arrayOfString2[b4] = this.itemTexts[b4];
					arrayOfInt1[b4] = this.itemCounts[b4];
					arrayOfByte3[b4] = (byte) this.itemLevels[b4];
					arrayOfByte4[b4] = (byte) this.itemSlots[b4];
					arrayOfByte5[b4] = (byte) this.itemStates[b4];
					arrayOfByte6[b4] = (byte) this.itemExtras[b4];
				} else {
					arrayOfInt[b4] = -1;
					arrayOfShort[b4] = 0;
					arrayOfString1[b4] = null;
					arrayOfString2[b4] = null;
					arrayOfInt1[b4] = 0;
					arrayOfByte3[b4] = 0;
					arrayOfByte4[b4] = 0;
					arrayOfByte5[b4] = 0;
					arrayOfByte6[b4] = 0;
				}
			}
			// With stateCode 120, the usable slots are the player's storage slots for entry 1 and
			// bag slots for any other entry; otherwise all 100 slots are open.
			byte slotLimit = 100;
			if (this.stateCode == 120) {
				if (this.entryId == 1) {
					slotLimit = this.game.player.storageSlots;
				} else {
					slotLimit = this.game.player.bagSlots;
				}
			}
			this.session.itemPanel.setSlots(slotLimit, arrayOfInt,
					(this.kind == 4) ? arrayOfShort : new short[arrayOfInt.length]);
			this.session.itemPanel.setItems(arrayOfInt, arrayOfString1, arrayOfString2,
					arrayOfByte3, arrayOfByte4, arrayOfByte5, arrayOfByte6);
			for (byte b5 = 0; b5 < b3; b5++) {
				// Each real slot's stock count is the encoded byte-narrowed data, and the item's
				// count field becomes its price.
				this.session.itemPanel.counts[b5] = (short) Actor.encode(
						arrayOfShort[b5], 2);
				this.session.itemPanel.prices[b5] = arrayOfInt1[b5];
			}
			this.session.itemPanel.mode = 3;
			this.session.itemPanel.filterType = -1;
			if (this.kind == 4) {
				this.session.itemPanel.refresh();
			}
			this.game.screen.kind = -74;
			return;
		case 3:
			this.listMode = false;
			this.game.dialog.cursorIndex = 0;
			this.pageIndex = 0;
			// a leading "@" followed by two digits selects an icon
			if (this.text.startsWith("@")) {
				// For example, "@07abc" yields icon 7 and text "abc"; the two characters must be
				// digits or the parse throws.
				this.iconIndex = Byte.parseByte(this.text.substring(1, 3));
				this.text = this.text.substring(3);
			} else {
				this.iconIndex = -1;
			}
			// The wrap width leaves 20 pixels of margin when an icon is drawn and 10 otherwise.
			this.pageLines = this.game
					.wrapText(
							this.text,
							GameView.screenWidth - (this.iconIndex != -1 ? 20 : 10),
							true);
			this.screen.kind = -74;
			return;
		case 5:
			this.screen.kind = -74;
			String initialText = "";
			// Text after the marker character becomes the box's initial content and text before it
			// the prompt; without the marker the box starts empty.
			if (this.text.indexOf("〒") != -1) {
				initialText = this.text.substring(this.text.indexOf("〒") + 1);
				this.text = this.text.substring(0, this.text.indexOf("〒"));
			}
			// Input is limited to 100 characters with no constraint, and the commands use the OK
			// and CANCEL types of MIDP, with labels from slots 2 and 1.
			this.textBox = new TextBox(this.text, initialText, 100, 0);
			this.okCommand = new Command(this.labels[2], 4, 0);
			this.cancelCommand = new Command(this.labels[1], 3, 1);
			this.textBox.addCommand(this.okCommand);
			this.textBox.addCommand(this.cancelCommand);
			this.textBox.setCommandListener(this);
			Display.getDisplay(this.game.midlet).setCurrent(this.textBox);
			return;
		case 6:
			if (this.session.itemPanel == null) {
				this.session.itemPanel = new ItemShop(this.game);
			}
			this.session.itemPanel.openNumberInput(this.text, 0, 999999, 0);
			this.screen.kind = -74;
			return;
		case 7:
			this.form = new Form("");
			this.okCommand = new Command(this.labels[2], 4, 0);
			this.cancelCommand = new Command(this.labels[1], 3, 1);
			// A positive level on the first item makes the group MULTIPLE; otherwise it is
			// EXCLUSIVE.
			this.choices = new ChoiceGroup(this.text,
					(this.itemLevels[0] > 0) ? 2 : 1);
			for (byte b2 = 0; b2 < this.itemIds.length; b2++) {
				this.choices.append(this.itemNames[b2], null);
			}
			this.form.append(this.choices);
			this.form.addCommand(this.okCommand);
			this.form.addCommand(this.cancelCommand);
			this.form.setCommandListener(this);
			Display.getDisplay(this.game.midlet).setCurrent(this.form);
			this.screen.kind = -74;
			return;
		}
	}

	/**
	 * Runs the action in slot 0, 1 or 2 of the current entry. For a non-empty list (kind 0), the
	 * argument is taken from the selected item instead: its value for slot 0, its data for slot 1
	 * and its count for slot 2.
	 */
	public final void performAction(int paramInt) {
		short s = this.actionTypes[paramInt];
		int i = this.actionArgs[paramInt];
		if (this.kind == 0) {
			if (this.itemIds.length == 0) {
				i = this.actionArgs[paramInt];
			} else {
				switch (paramInt) {
				case 0:
					i = this.itemValues[this.session.selectedIndex];
					break;
				case 1:
					i = this.itemData[this.session.selectedIndex];
					break;
				case 2:
					i = this.itemCounts[this.session.selectedIndex];
					break;
				}
			}
		}
		switch (s) {
		case 1:
			// An argument of -1 closes the dialog; stateCodes 136, 128 and 146 go to screen kind 2
			// unless the player is blocked, 121 may return to the shop menu when warping is
			// allowed, and everything else clears the scene.
			if (i == -1) {
				clearData();
				if (this.stateCode != 136 && this.stateCode != 128
						&& this.stateCode != 146) {
					if (this.stateCode == 121) {
						if (this.game.dialog.infoPanel.canWarp) {
							this.game.screen.busy = false;
							this.game.dialog.refresh();
							this.game.screen.textArr = MenuPanel.shopMenu;
							this.game.dialog.stage = 1;
							this.game.screen.kind = 94;
						} else {
							this.screen.clearScene();
						}
					} else {
						this.screen.clearScene();
					}
				} else if (!this.game.player.blocked) {
					this.screen.kind = 2;
				} else {
					this.screen.clearScene();
				}
			} else if (this.stateCode == 120) {
				if (this.game.dialog.itemPanel == null) {
					this.game.dialog.itemPanel = new ItemShop(this.game);
				}
				// With stateCode 120, list index 0 switches the item panel to mode 9 and any other
				// index to mode 8.
				this.game.dialog.itemPanel.mode = (this.session.selectedIndex == 0) ? (byte) 9
						: (byte) 8;
				this.game.dialog.itemPanel
						.applyMode(this.game.dialog.itemPanel.mode);
				this.game.screen.setResultState(true);
			} else if (this.stateCode == 121) {
				this.game.dialog.infoPanel.requestTarget(i);
				this.game.screen.setResultState(true);
			} else {
				// Any other argument is the id of the next entry, so entries chain without a new
				// packet.
				showEntry((short) i);
			}
			return;
		case 2:
			// A list or item grid with no items sends only on slot 1; every other case always
			// sends.
			if ((this.kind != 0 && this.kind != 2)
					|| this.itemIds.length != 0 || paramInt == 1) {
				try {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(
							byteArrayOutputStream);
					// Every reply starts with short 2009, the entry id, the slot and the kind,
					// followed by a body that depends on the kind.
					dataOutputStream.writeShort(2009);
					dataOutputStream.writeInt(this.entryId);
					dataOutputStream.writeByte(paramInt);
					dataOutputStream.writeByte(this.kind);
					switch (this.kind) {
					case 0:
						// A cancel on a list with no items sends the header alone.
						if (this.itemIds.length == 0) {
							break;
						}
						dataOutputStream.writeInt(this.itemIds[this.session.selectedIndex]);
						dataOutputStream.writeUTF(this.itemNames[this.session.selectedIndex]);
						dataOutputStream.writeUTF(this.itemTexts[this.session.selectedIndex]);
						dataOutputStream.writeInt(this.itemValues[this.session.selectedIndex]);
						dataOutputStream.writeInt(this.itemData[this.session.selectedIndex]);
						// These stateCodes send the dialog's cursor index in place of the item's
						// count field.
						if (this.stateCode == 104 || this.stateCode == 102
								|| this.stateCode == 132
								|| this.stateCode == 133
								|| this.stateCode == 134
								|| this.stateCode == 135
								|| this.stateCode == 141) {
							dataOutputStream
									.writeInt(this.game.dialog.cursorIndex);
						} else {
							dataOutputStream.writeInt(this.itemCounts[this.session.selectedIndex]);
						}
						dataOutputStream.writeInt(this.itemLevels[this.session.selectedIndex]);
						dataOutputStream.writeInt(this.itemSlots[this.session.selectedIndex]);
						dataOutputStream.writeInt(this.itemStates[this.session.selectedIndex]);
						dataOutputStream.writeInt(this.itemExtras[this.session.selectedIndex]);
						break;
					case 1:
					case 3:
						dataOutputStream.writeInt(i);
						dataOutputStream.writeInt(this.session.cursorIndex);
						break;
					case 2:
						dataOutputStream.writeInt(i);
						dataOutputStream
								.writeByte(this.session.itemPanel.selectedCount);
						// Only slots whose decoded chosen amount is above zero are written, as id and amount
						// pairs.
						for (byte b1 = 0; b1 < ItemShop.slotCount; b1++) {
							if (Actor.decode(
									this.session.itemPanel.chosen[b1], 2) > 0) {
								dataOutputStream
										.writeInt(this.session.itemPanel.itemIds[b1]);
								dataOutputStream.writeInt(this.session.itemPanel.chosen[b1]);
							}
						}
						break;
					case 4:
						paramInt = this.session.itemPanel.tier;
						// The panel tier sits above the low byte of this int, so tier 2 gives
						// 0x269.
						dataOutputStream.writeInt(0x69 | paramInt << 8);
						dataOutputStream.writeShort(this.game.dialog.itemPanel.itemId);
						for (byte b1 = 0; b1 < 10; b1++) {
							dataOutputStream
									.writeInt(this.session.itemPanel.chosen[b1]);
						}
						break;
					case 5:
						dataOutputStream.writeInt(i);
						dataOutputStream.writeUTF((this.inputText == null) ? ""
								: this.inputText);
						break;
					case 6:
						dataOutputStream.writeInt(i);
						dataOutputStream.writeInt(this.inputNumber);
						break;
					case 7:
						dataOutputStream.writeInt(this.selectedValue);
						dataOutputStream.writeInt(this.selectedFlag);
						// The reply carries the number of ticked choices followed by each ticked
						// index as a byte; commandAction has already ensured there is at least
						// one.
						paramInt = 0;
						for (int b = 0; b < this.choices.size(); b++) {
							if (this.choices.isSelected(b)) {
								paramInt++;
							}
						}
						dataOutputStream.writeByte(paramInt);
						for (int b1 = 0; b1 < this.choices.size(); b1++) {
							if (this.choices.isSelected(b1)) {
								dataOutputStream.writeByte(b1);
							}
						}
						break;
					}
					PacketSender.send(byteArrayOutputStream.toByteArray());
					dataOutputStream.close();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				// The entry tables are dropped after any send, successful or not; kind 4 skips
				// setResultState so its result view can stay up.
				clearData();
				if (this.kind != 4) {
					this.game.screen.setResultState(true);
				}
			}
			return;
		case 3:
			// The argument, narrowed to a byte, is passed as the dialog's new mode.
			this.game.dialog.setMode((byte) i);
			return;
		}
	}

	/**
	 * Linear search for an entry id; returns -1 when it is absent, which callers treat as nothing
	 * to show.
	 */
	private byte indexOf(short paramShort) {
		for (byte b = 0; b < this.entryIds.length; b++) {
			if (paramShort == this.entryIds[b]) {
				return b;
			}
		}
		return -1;
	}

	/**
	 * Routes a game key code by the current kind; across kinds, 5 selects, 6 confirms (slot 2) and
	 * 7 cancels (slot 1), while 1 and 2 step back and forward.
	 */
	public final void handleKey(int paramInt) {
		switch (this.kind) {
		case 0:
			switch (paramInt) {
			case 5:
				performAction(0);
				return;
			case 6:
				performAction(2);
				return;
			case 7:
				performAction(1);
				return;
			}
			return;
		case 1:
			switch (paramInt) {
			case 2:
			case 5:
				// Scrolling forward has no upper bound here; only the backward step is clamped at
				// zero.
				GameScreen.scrollOffset++;
				return;
			case 1:
				if (--GameScreen.scrollOffset < 0) {
					GameScreen.scrollOffset = 0;
				}
				return;
			case 7:
				performAction(1);
				return;
			case 6:
				performAction(2);
				return;
			}
			return;
		case 7:
			return;
		case 5:
			return;
		case 2:
			switch (paramInt) {
			case 1:
			case 2:
			case 3:
			case 4:
				this.session.itemPanel.moveCursor(paramInt);
				return;
			case 5:
				// The grid is 10 slots wide, so row 2, column 3 gives slot 23.
				paramInt = (byte) (this.session.itemPanel.cursorCol + this.session.itemPanel.cursorRow * 10);
				if (this.session.itemPanel.itemIds[paramInt] >= 0) {
					int i = Actor.decode(
							this.session.itemPanel.chosen[paramInt], 2);
					// The quantity runs from 0 up to the slot's decoded stock; it starts at the
					// amount already chosen, or 1 if none was.
					this.session.itemPanel.openNumberInput("数量", 0, Actor.decode(
							this.session.itemPanel.counts[paramInt], 2),
							(i == 0) ? 1 : i);
					this.screen.kind = -75;
				}
				return;
			case 6:
				if (this.session.itemPanel.selectedCount != 0) {
					performAction(2);
				}
				return;
			case 7:
				performAction(1);
				return;
			}
			// Digit keys 1-8 put the item under the cursor on the hotbar (tier 1, its stock as the
			// bind value); the item's state field is its use type.
			int slot = this.session.itemPanel.cursorCol + this.session.itemPanel.cursorRow * 10;
			// The character codes 49 to 56 are the digits 1 to 8, so pressing 3 (51) sets hotbar
			// slot hotbarPage + 2; slots past the real items are ignored.
			if (paramInt >= 49 && paramInt <= 56 && slot < this.itemIds.length) {
				this.game.player.setSlot((byte) (this.game.hotbarPage + paramInt - 49), this.itemValues[slot], (byte) 1,
						(byte) Actor.decode(this.session.itemPanel.counts[slot], 2), (byte) this.itemStates[slot], (byte) 0, true);
			}
			return;
		case 4:
			this.session.itemPanel.handleKey(paramInt);
			return;
		case 6:
			// The number input answers 0 for confirm, 1 for cancel and 2 for a value out of range;
			// a confirmed zero is not sent.
			switch (this.game.dialog.itemPanel.handleNumberKey(paramInt)) {
			case 0:
				if (Actor.decode(
						this.game.dialog.itemPanel.encodedQty, 4) > 0) {
					this.inputNumber = Actor.decode(
							this.game.dialog.itemPanel.encodedQty, 4);
					performAction(2);
				}
				return;
			case 1:
				performAction(1);
				return;
			case 2:
				// The message shows the allowed minimum and maximum and returns to the current
				// screen kind.
				this.game.screen
						.showMessage(
								"只能输入"
										+ this.game.dialog.itemPanel.minValue
										+ "-"
										+ this.game.dialog.itemPanel.maxValue
										+ "的数.",
								this.game.screen.kind);
				break;
			}
			return;
		case 3:
			if (!this.listMode) {
				switch (paramInt) {
				case 1:
					this.pageIndex = (byte) (this.pageIndex - 1);
					if (this.pageIndex < 0) {
						this.pageIndex = 0;
					}
					return;
				case 2:
					this.pageIndex = (byte) (this.pageIndex + 1);
					return;
				case 5:
					return;
				case 6:
					// A non-blank slot 0 label opens an action menu instead of sending directly;
					// stateCodes 140 to 144 and 102 get fixed menus, and any other code gets the
					// slot 0 and slot 2 labels.
					if (this.labels[0].trim().length() > 0) {
						this.listMode = true;
						this.game.dialog.cursorIndex = 0;
						if (this.stateCode == 141) {
							this.menuItems = new String[] { "回复信函", "提取附件",
									"转发信函", "删除本封" };
							return;
						} else if (this.stateCode == 142) {
							this.menuItems = new String[] { "填写内容",
									"添加物品", "发送信函" };
							return;
						} else if (this.stateCode == 140
								|| this.stateCode == 143
								|| this.stateCode == 144) {
							this.menuItems = new String[] { "选收信人",
									"填写内容", "添加物品", "发送信函" };
							return;
						} else if (this.stateCode == 102) {
							this.menuItems = new String[] { "自动行走",
									"瞬移(飞行符)", "队伍共享", "放弃任务" };
							return;
						} else {
							this.menuItems = new String[2];
							this.menuItems[0] = this.labels[0];
							this.menuItems[1] = this.labels[2];
							return;
						}
					} else {
						performAction(2);
						return;
					}
				case 7:
					performAction(1);
					return;
				default:
					return;
				}
			} else {
				switch (paramInt) {
				case 1:
					// The menu cursor wraps: moving up from 0 in a four-item menu lands on 3, and
					// moving down from 3 lands on 0.
					this.game.dialog.cursorIndex = (byte) (this.game.dialog.cursorIndex - 1);
					if (this.game.dialog.cursorIndex < 0) {
						this.game.dialog.cursorIndex = (byte) (this.menuItems.length - 1);
					}
					return;
				case 2:
					this.game.dialog.cursorIndex = (byte) (this.game.dialog.cursorIndex + 1);
					if (this.game.dialog.cursorIndex > this.menuItems.length - 1) {
						this.game.dialog.cursorIndex = 0;
					}
					return;
				case 7:
					this.listMode = false;
					this.menuItems = null;
					return;
				case 6:
				case 5:
					// For these stateCodes every menu choice sends slot 2, and the reply carries
					// the cursor index to tell the choices apart.
					if (this.stateCode == 102 || this.stateCode == 140
							|| this.stateCode == 142
							|| this.stateCode == 141
							|| this.stateCode == 143
							|| this.stateCode == 144) {
						performAction(2);
					} else if (this.game.dialog.cursorIndex == 0) {
						performAction(0);
					} else {
						performAction(2);
					}
					return;
				default:
					return;
				}
			}
		}
	}

	/**
	 * Draws the view of the current kind; kinds 5 and 7 show native screens, so only kind 7 adds
	 * its text behind them.
	 */
	public final void draw() {
		switch (this.kind) {
		case 1:
			this.game.drawScrollText(this.text, GameScreen.scrollOffset, true);
			this.game.drawNotice(this.labels[1], this.labels[2]);
			return;
		case 4:
			// A tier above -1 means the panel has a result to show.
			if (this.game.dialog.itemPanel.tier > -1) {
				this.session.itemPanel.drawResult();
			}
			if (this.game.screen.kind == 48) {
				this.game.drawScrollText(this.screen.promptText, GameScreen.scrollOffset, true);
				if (this.game.dialog.itemPanel.tier == -1) {
					this.game.drawNotice("离开", "确认");
					return;
				} else if (this.game.dialog.itemPanel.tier == 3) {
					this.game.drawNotice("离开", "重开");
					return;
				} else {
					this.game.drawNotice("返回", "");
					return;
				}
			}
			return;
		case 6:
			this.session.itemPanel.drawNumberInput();
			this.game.drawNotice(this.labels[1], this.labels[2]);
			return;
		case 2:
			this.session.itemPanel.draw(true);
			return;
		case 3:
			this.game.drawFrame((byte) 15, 0, 0, GameView.screenWidth,
					GameView.screenHeight, true);
			this.game.graphics.setColor((GameView.colorTable[2])[0]);
			byte b1 = (byte) this.pageLines.length;
			// Lines per page are what fits between two font-height margins at fontHeight + 1
			// pixels per line; with a height of 208 and a font of 15, that is (208 - 30) / 16 =
			// 11.
			byte b2 = (byte) ((GameView.screenHeight - 2 * GameView.fontHeight) / (GameView.fontHeight + 1));
			short s = (short) (b1 / b2);
			// Rounds the page count up: 25 lines at 11 per page give 2, then 3.
			if (s * b2 < b1) {
				s++;
			}
			// pageIndex can run past the end, so drawing clamps it to the last page while the
			// field itself stays unchanged.
			byte b3 = this.pageIndex;
			if (b3 >= s) {
				b3 = (byte) (s - 1);
			}
			if (b3 == 0 && this.iconIndex != -1) {
				// Icons sit in a grid five cells wide and 15 pixels square, so icon 7 is read from
				// x 30, y 15.
				this.game.drawImageRegion(3, 20, 15, 15, this.iconIndex % 5 * 15,
						this.iconIndex / 5 * 15, this.game.effectIcons[13], 0);
			}
			this.game.drawLines(
					this.pageLines, b3, (this.iconIndex != -1) ? 18 : 5, 20,
					GameView.fontHeight + 1, b2, true, 0);
			if (b3 > 0) {
				// The up and down arrows appear only when earlier or later pages exist; they shift
				// by one pixel on every sixth frame.
				this.game.drawArrow(GameView.screenWidth - 20,
						30 + ((GameScreen.frameCounter % 6 == 0) ? (byte) -1
								: 1), 0);
			}
			if (b3 < s - 1) {
				this.game.drawArrow(GameView.screenWidth - 20,
						GameView.screenHeight - 20 + (
								(GameScreen.frameCounter % 6 == 0) ? 1 : -1), 2);
			}
			if (!this.listMode) {
				this.game.drawNotice(
						this.labels[1],
						(this.labels[0].trim().length() > 0) ? "操作"
								: this.labels[2]);
				return;
			} else {
				if (GameView.juuFlag) {
					this.game.pendingNotice = true;
				}
				this.game.dialog.drawMenuList(1,
						GameView.screenHeight - 42,
						this.game.dialog.cursorIndex, this.menuItems);
				this.game.drawNotice("返回", "");
				return;
			}
		case 5:
			return;
		case 7:
			this.game.drawScrollText(this.text, -1, true);
			return;
		}
	}
}
