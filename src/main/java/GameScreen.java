import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The screen state machine, reached as game.frameScreen (also scene, screen and loginScreen).
 * kind is the state: 0 is the login screen before the world is entered and play after it; the
 * other codes are the overlays the screen classes set (1/2 main menu, 3 world map, 4/5 map
 * change, 7/11/15/-93 skills, 13/14 character panel, 20 settings, 26 list, 88.. chat, -74/-75
 * server dialog, ...). Each frame process() reads the queued messages, then draws the state;
 * keys go to the screen class of the state. It also holds the map of the current scene.
 */
public final class GameScreen extends Message implements CommandListener {
	/** States of this class's own: the message box, the server notice page and the player menu. */
	static final byte MESSAGE = 100;
	static final byte NOTICE = 60;
	static final byte PLAYER_MENU = 61;

	/** Labels of the player menu, by CommandHandler.executeAction's cursor value. */
	private static final String[] playerActions = {"查看", "看摊", "交换", "私聊", "好友", "邀队", "邀帮", "邀骑", "入队",
			"入帮", "入骑", "决斗"};

	public static int frameCounter;
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	public static int scrollOffset;
	/** Scene type from the map packet: 0 safe zone, 2 instance. */
	public static byte sceneType;
	/** Scene sub-type from the map packet: 1 = monsters do not attack, the team cannot be left. */
	public static byte sceneSubType;
	public static Object sceneCache;
	public static int lotteryStep;

	private GameView game;
	/** 0 login, 1 role creation, 2 world (setMode). */
	byte stage;
	RoleCreateScreen roleScreen;
	private MartialArtsScreen martialArts;
	private MenuHandler menuHandler;
	private MapLoader mapLoader;
	private byte loginCursor;
	private Form loginForm;
	private TextField accountField;
	private TextField passwordField;
	private Command loginCommand;
	private Command cancelCommand;
	private boolean waiting;
	private String[] messageLines;
	private byte messageReturn;
	private String noticeText = "";
	private boolean listPopup;
	private String tipText;
	private int tipTicks;
	private int castTicks;
	private int castMax;
	private int castColor;
	private int shakeTicks;
	private int countdownTicks;
	private int tickerTicks;

	// The scene (MapLoader fills it from the map packets)
	public short[] tileData;
	public short[] secondLayer;
	public short[] tileIds;
	public byte tilesPerRow;
	public byte tileRows;
	public short mapWidth;
	public short mapHeight;
	public byte byteA;
	public byte layerCount;
	public byte byteH;
	public int sceneId;
	public int returnMap;
	public short lastIndex;
	public short warpTile;
	public short spawnTile;
	public String statusText = "";
	public String loadingText = "";
	public boolean enterAtWarp;
	public boolean mapImageStored;
	public boolean mapImageBundled;
	public Object tileImages;
	public Image[][] tileFrames;
	public short[][][] monsterCollision;
	public boolean[][] monsterActive;
	public TargetManager helper;
	public TileMap[] monsterSprites;
	public TileMap npcSprite;
	public TileMap objectSprite;
	public Settings[] npcSlots;
	public Settings[] objectSlots;
	public int[] mapMonsterIds;
	public int[] mapMonsterDamage;
	public short enemyCount;
	public int idleTicks;
	public boolean cameraLocked;
	public short cameraX;
	public short cameraY;
	public Vector mounts = new Vector();
	public Settings[] portals;
	public Object monsterLayer;
	public Atlas route;
	public String promptText = "";
	public boolean showRanking;
	public int rank;
	public int points;

	// Fields the menus and panels share
	public boolean flagBB;
	public String chatTitle = "";
	public Image meridianImage;
	public Image nodeImage;
	public boolean whisperBadge;
	public Form formMenu;
	public TextField inputField;
	public boolean busy;
	public String[] textArr;
	public int[] profileAnim;
	public int[] profileExtra;
	public boolean reopen;
	public int returnTo;
	public String[] noticeLabels;
	public String[] noticeUrls;
	public byte[] noticeActions;
	public short[] noticeScenes;
	public short[] noticeEntries;
	public short[] noticeDialogs;
	public boolean dialogOnClose;
	public int closeDialog;
	public byte closeMode;

	public GameScreen(GameView game) {
		this.game = game;
	}

	/** Distance between (x1, y1) and (x2, y2); note the order: both x values first. */
	public static int distance(int x1, int x2, int y1, int y2) {
		return GameView.isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	/** Adds name to the friend list: message 3003 with action 0 (add) on list 0 (friends). */
	static void addFriend(String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(3003);
			// A null name throws inside the try, and nothing is sent.
			out.writeUTF(name.trim());
			out.writeByte(0);
			out.writeByte(0);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the settings that matter to the server (message 1020), after the settings pages are
	 * saved: the chat receive options, the information speed and what is shown of other players.
	 */
	static void sendSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(1020);
			// The seven bytes go in this order; writeByte keeps only the low 8 bits of each value.
			out.writeByte(SettingsPage.requestAcceptMode);
			out.writeByte(SettingsPage.infoAcceptSpeed);
			out.writeByte(SettingsPage.chatReceive);
			out.writeByte(SettingsPage.playerCountDisplay);
			out.writeByte(SettingsPage.npcFigureDisplay);
			out.writeByte(SettingsPage.monsterFigureDisplay);
			out.writeByte(SettingsPage.buildingFigureDisplay);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	// ---------------------------------------------------------------- Message

	/** One frame: reads the queued messages, then draws the current state. */
	public void process(GameView canvas) {
		// Messages are read before drawing, so a reply shows in the same frame.
		execute();
		frameCounter++;
		idleTicks++;
		if (tipTicks > 0) {
			tipTicks--;
		}
		if (countdownTicks > 0) {
			countdownTicks--;
		}
		if (stage == 1) {
			roleScreen.draw();
		} else if (stage == 0) {
			drawLogin();
		} else {
			drawState();
		}
		// The message box draws over any state, and the wait box over everything.
		if (kind == MESSAGE) {
			drawMessage();
		}
		if (waiting) {
			drawBox(new String[] {"请稍候..."});
		}
	}

	/** Hands each message PacketSender has queued to read(). */
	public void execute() {
		byte[] body;
		// Drains the queue in this frame. A message that throws is printed and skipped, and the
		// loop goes on with the next one.
		while ((body = PacketSender.receive()) != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
				short code = in.readShort();
				read(code, body.length, in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setState(int state) {
		// The cast keeps the low byte: state 200 becomes -56.
		kind = (byte) state;
	}

	/** 0 the login screen, 1 role creation, 2 the world (loading until the map arrives). */
	public void setMode(int mode) {
		stage = (byte) mode;
		waiting = false;
		switch (mode) {
		case 0:
			roleScreen = null;
			kind = 0;
			break;
		case 1:
			roleScreen = new RoleCreateScreen(game, !game.registerWithNickname);
			kind = 0;
			break;
		case 2:
			roleScreen = null;
			// The player object is created once and reused on later entries. State 4 shows the
			// loading screen until the map packets arrive.
			if (game.player == null) {
				game.player = new PlayerCharacter(game);
			}
			kind = 4;
			break;
		}
	}

	public void reset() {
		clearScene();
	}

	/**
	 * Dispatches one incoming message (length is the whole body, code included) to the parser
	 * that reads it. A reply ends the wait of setResultState(true); chat lines and the combat
	 * states (3001, 8301) come unasked and do not.
	 */
	public void read(int code, int length, DataInputStream in) {
		// Any reply ends the wait of setResultState(true) except the unasked chat line (3001) and
		// combat states (8301).
		if (code != 3001 && code != 8301) {
			waiting = false;
		}
		try {
			byte result;
			String text;
			switch (code) {
			case 1001:
				// Login: 0 ok and has a role (the world follows), 1 ok but no role, else refused.
				result = in.readByte();
				text = in.readUTF();
				if (result == 0) {
					setMode(2);
				} else if (result == 1) {
					setMode(1);
				} else {
					showMessage(text, (byte) 0);
				}
				return;
			case 1017:
			case 1018:
				in.readByte();
				showMessage(in.readUTF(), (byte) 0);
				return;
			case 1019:
				result = in.readByte();
				text = in.readUTF();
				if (result == 0) {
					setMode(2);
				} else {
					// A refused role leaves the box returning to the current state, not to login.
					showMessage(text, kind);
				}
				return;
			case 1002:
				readPlayer(in);
				return;
			case 1003:
			case 1004:
				// Map change: type 1 (layout) and the second stage (monsters, NPCs, objects).
				if (mapLoader == null) {
					mapLoader = new MapLoader(game);
				}
				mapLoader.loadState(in);
				return;
			case 1006:
				game.dialog.itemTable.loadData(in);
				return;
			case 1007:
				// The skill table, then the item cooldowns: short n, n x (short item id, short ticks).
				PlayerCharacter.loadSkillTable(in);
				// A negative count throws NegativeArraySizeException; the catch below prints it,
				// and the rest of the message is lost.
				game.itemCooldowns = new short[in.readShort()][];
				for (int i = 0; i < game.itemCooldowns.length; i++) {
					// Java evaluates an array initializer left to right, so the item id is read
					// before the ticks.
					game.itemCooldowns[i] = new short[] {in.readShort(), in.readShort()};
				}
				return;
			case 1008:
				game.player.loadStats(in);
				return;
			case 1009:
				// Monsters entering: byte count, then per monster its slot, uid, type and position.
				for (byte n = in.readByte(); n > 0; n--) {
					byte slot = in.readByte();
					long uid = in.readLong();
					byte type = in.readByte();
					short x = in.readShort();
					short y = in.readShort();
					TargetManager.monsters[slot].spawn(uid, type, x, y);
				}
				return;
			case 1011:
				readNotice(in);
				return;
			case 8301:
				// Monster states after hits: byte count, then per monster its uid, HP (0..127) and the
				// damage dealt; HP 0 kills it.
				for (byte n = in.readByte(); n > 0; n--) {
					long uid = in.readLong();
					byte hp = in.readByte();
					short damage = in.readShort();
					// Every slot is checked, so all monsters with this uid are updated. Monsters
					// are only marked dead here, not removed.
					for (int i = 0; TargetManager.monsters != null && i < TargetManager.monsters.length; i++) {
						Monster m = TargetManager.monsters[i];
						if (m != null && m.uid == uid) {
							// Stat 16 takes the HP for monsters and for the player alike (see
							// below).
							m.setStat((byte) 16, hp);
							game.showDamage((short) -damage, m, m.posX, m.posY, (byte) 4);
							if (hp <= 0) {
								m.dead = true;
							}
						}
					}
				}
				// Then the hits on the player: attacker uid, damage, own HP left.
				for (byte n = in.readByte(); n > 0; n--) {
					in.readLong();
					short damage = in.readShort();
					PlayerCharacter p = game.player;
					p.setStat((byte) 16, in.readInt());
					game.showDamage((short) -damage, p, p.posX, p.posY, (byte) 0);
				}
				return;
			case 3701:
				// Guild created, renamed or left: result, text, guild id, name, leader.
				result = in.readByte();
				text = in.readUTF();
				int guildId = in.readInt();
				String guildName = in.readUTF();
				boolean leader = in.readBoolean();
				if (result == 0) {
					game.player.guildId = guildId;
					game.player.guildName = guildName;
					game.player.isGuildLeader = leader;
				}
				showMessage(text, (byte) 0);
				return;
			case 6708:
				result = in.readByte();
				text = in.readUTF();
				String name = in.readUTF();
				if (result == 0) {
					game.player.name = name;
				}
				showMessage(text, (byte) 0);
				return;
			case 4207:
				in.readByte();
				showMessage(in.readUTF(), (byte) 7);
				return;
			case 3702:
			case 6800:
			case 8401:
				in.readByte();
				showMessage(in.readUTF(), (byte) 0);
				return;
			case 3710:
				// Guild members for the list screen; MenuPanel has set the options.
				game.dialog.refresh();
				game.dialog.returnKind = -17;
				game.dialog.items.removeAllElements();
				game.dialog.values.removeAllElements();
				for (byte n = in.readByte(); n > 0; n--) {
					game.dialog.items.addElement(in.readUTF());
					game.dialog.values.addElement(new Short(in.readByte()));
				}
				kind = 26;
				return;
			case 2009:
			case 2010:
			case 6781:
				// One DialogScreen is created on first use and reused for later dialogs and
				// stalls.
				if (game.dialog.screen == null) {
					game.dialog.screen = new DialogScreen(game);
				}
				if (game.dialog.screen.load(in)) {
					game.dialog.screen.refresh();
				}
				if (code == 6781) {
					game.dialog.itemPanel.mode = 4;   // a stall (CommandHandler.viewStall): its grid is viewed as mode 4
				}
				return;
			case 2011:
				if (martialArts == null) {
					martialArts = new MartialArtsScreen(game);
					// Both images load once, with the screen. A missing file falls back to a blank
					// image of the given size, so drawing still has an image.
					meridianImage = loadImage("/img/meridian.png", 88, 150);
					nodeImage = loadImage("/img/node.png", 15, 5);
				}
				martialArts.load(in);
				return;
			case 2012:
				game.dialog.infoPanel.readRegionInfo(in);
				return;
			case 2004:
				result = in.readByte();
				game.dialog.friendMenu.handleFriendPacket(in.readUTF(), result, in);
				return;
			case 3003:
				result = in.readByte();
				game.dialog.friendMenu.handleMessagePacket(in.readUTF(), result, in);
				return;
			case 3501:
				// The team or ride members, then boolean: the player leads the group.
				game.dialog.team.readList(in);
				// inTeam and inGroup both follow whether the list is empty; the leader flag comes
				// after the list.
				game.player.inGroup = game.player.inTeam = game.dialog.team.names.length > 0;
				game.player.groupLeader = in.readBoolean();
				return;
			case 3001:
				readChat(in);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- readers

	/**
	 * Own role (1002): UTF name, byte faction (sprite type), byte sex (class id), byte personal
	 * colour (GameView.personalColors), int id, short size of the stat block, byte count and that many
	 * (byte stat index, int value), then the look: nine ints and nine bytes (as a FriendListReader
	 * record); byte bag slots, byte storage slots; the hotbar the server keeps (4204): 16 x (int
	 * id, byte tier, byte stock, byte use type), put in place without sending it back; byte sex code,
	 * byte role code and boolean gender flag, which label the player's own chat lines (MenuScreen);
	 * UTF invite code (玩家推荐). The faction is PacketSender.playerFaction too.
	 */
	private void readPlayer(DataInputStream in) throws Exception {
		PlayerCharacter p = game.player;
		p.name = in.readUTF();
		// The faction is read here but applied only after the look, through setSpriteType.
		byte type = in.readByte();
		p.setClassId(in.readByte());
		byte color = in.readByte();
		// The colour byte indexes personalColors; an index out of range throws and stops reading
		// the role.
		p.primaryColor = GameView.personalColors[color][0];
		p.secondaryColor = GameView.personalColors[color][1];
		PacketSender.playerId = in.readInt();
		p.setData(new byte[in.readShort()]);
		for (byte n = in.readByte(); n > 0; n--) {
			p.setStat(in.readByte(), in.readInt());
		}
		int[] parts = new int[9];
		byte[] levels = new byte[9];
		for (int i = 0; i < 9; i++) {
			parts[i] = in.readInt();
		}
		for (int i = 0; i < 9; i++) {
			levels[i] = in.readByte();
		}
		p.setAttributes(parts);
		p.setAttributeLevels(levels);
		p.setSpriteType(type);
		PacketSender.playerFaction = type;
		p.bagSlots = in.readByte();
		p.storageSlots = in.readByte();
		// Every hotbar slot starts as {-1, -1, 0, 0} before the server's 16 records are put in.
		p.slotTable = new int[16][];
		for (int i = 0; i < 16; i++) {
			p.slotTable[i] = new int[] {-1, -1, 0, 0};
		}
		for (byte i = 0; i < 16; i++) {
			p.setSlot(i, in.readInt(), in.readByte(), in.readByte(), in.readByte(), (byte) 0, false);
		}
		p.sexCode = in.readByte();
		p.roleCode = in.readByte();
		p.genderFlag = in.readBoolean();
		p.inviteCode = in.readUTF();
	}

	/** Notice page (1011) for MenuHandler: text, close mode, then its items. */
	private void readNotice(DataInputStream in) throws Exception {
		noticeText = in.readUTF();
		closeMode = in.readByte();
		// A negative count throws NegativeArraySizeException, which is caught in read(); the state
		// then stays as it was.
		byte n = in.readByte();
		noticeLabels = new String[n];
		noticeUrls = new String[n];
		noticeActions = new byte[n];
		noticeScenes = new short[n];
		noticeEntries = new short[n];
		noticeDialogs = new short[n];
		for (byte i = 0; i < n; i++) {
			// Wire order per item: label, action, scene, entry, dialog, URL.
			noticeLabels[i] = in.readUTF();
			noticeActions[i] = in.readByte();
			noticeScenes[i] = in.readShort();
			noticeEntries[i] = in.readShort();
			noticeDialogs[i] = in.readShort();
			noticeUrls[i] = in.readUTF();
		}
		dialogOnClose = in.readBoolean();
		closeDialog = in.readInt();
		if (menuHandler == null) {
			menuHandler = new MenuHandler(game);
		}
		menuHandler.inSubmenu = false;
		menuHandler.cursor = 0;
		scrollOffset = 0;
		// The state changes only after every array is filled and the cursor is reset.
		kind = NOTICE;
	}

	/**
	 * A chat line (3001): byte chat type (ChatMenuListener.labelTable), UTF sender, UTF text. It goes
	 * to the first channel and to the channel of its type, as "[XX]name[tags]:text".
	 */
	private void readChat(DataInputStream in) throws Exception {
		byte type = in.readByte();
		String name = in.readUTF();
		String text = in.readUTF();
		byte channel = 0;
		// Channel of each type: whisper (4) goes to 1 and lights the HUD badge, 2 to 2, 17 to 3, 6
		// to 4, and 3 and 7 to 5. Other types go only to channel 0.
		switch (type) {
		case 4:
			channel = 1;
			whisperBadge = true;
			break;
		case 2:
			channel = 2;
			break;
		case 17:
			channel = 3;
			break;
		case 6:
			channel = 4;
			break;
		case 3:
		case 7:
			channel = 5;
			break;
		}
		// The sender carries its status tags in brackets ("name[帮主]"); MenuScreen cuts the name at
		// the first '['.
		String line = "[" + ChatMenuListener.labelTable[type] + "]" + name + (name.indexOf('[') < 0 ? "[]" : "") + ":" + text;
		game.dialog.chat.addMessage(0, line, type, (byte) -1, (short) -1, (byte) 0);
		if (channel != 0) {
			game.dialog.chat.addMessage(channel, line, type, (byte) -1, (short) -1, (byte) 0);
		}
		// game.messages is locked here and in drawHud, around both the append and the ticker's
		// removal.
		synchronized (game.messages) {
			// The '[' is appended on both sides so that a name is not matched by a longer one: for
			// own name "ab", sender "abc" gives "abc[", which does not start with "ab[". A sender
			// with tags such as "ab[帮主]" still matches.
			if (!(name + "[").startsWith(game.player.name + "[")) { // the own line is on the HUD already: MenuScreen's echo at its send
				game.messages.addElement(line);
			}
		}
	}

	private static Image loadImage(String path, int w, int h) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// A missing image becomes a blank mutable image of size w by h.
			return Image.createImage(w, h);
		}
	}

	// ---------------------------------------------------------------- drawing

	private void drawState() {
		// These states fill the whole screen and skip drawWorld; every other state is drawn over
		// the world below.
		switch (kind) {
		case 4:
		case 5:
			Graphics g = game.graphics;
			g.setColor(0);
			g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
			g.setColor(0xffffff);
			// The server's loadingText is shown only in state 4; state 5, or an empty text, shows
			// the default line.
			g.drawString(kind == 4 && loadingText.length() > 0 ? loadingText : "正在进入场景...", GameView.screenWidth / 2,
					GameView.screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
			return;
		case 3:
			game.dialog.infoPanel.drawMap();
			return;
		case 20:
			game.settingsPage.drawPage();
			return;
		case 26:
			drawList();
			return;
		case 88:
			game.dialog.chat.drawChat();
			return;
		case 89:
			game.dialog.chat.drawChat();
			// The menu's y is clamped so that every row fits: on a 208-pixel screen, 4 items (86
			// pixels) start no lower than 122.
			game.dialog.drawMenu(2, Math.min(game.dialog.chat.selectedY, GameView.screenHeight - game.dialog.chat.menuItems.length * 20 - 6), game.dialog.cursorIndex, game.dialog.chat.menuItems);
			return;
		case 91:
			game.dialog.chat.drawOptions();
			return;
		case 116:
			game.dialog.chat.drawEmojiGrid();
			return;
		case 80:
			game.dialog.infoPanel.drawScrollList();
			return;
		}
		drawWorld();
		switch (kind) {
		case 1:
		case 2:
		case 55:
		case 56:
		case -99:
		case -87:
		case -104:
		case -94:
			game.dialog.infoPanel.drawMainMenu(false, MenuPanel.categoryNames);
			return;
		case 7:
		case 11:
		case 15:
		case -93:
			martialArts.render();
			return;
		case 13:
		case 14:
			game.dialog.pointMenu.draw(0, 0);
			return;
		case 48:
		case -74:
			game.dialog.screen.draw();
			return;
		case -75:
			game.dialog.screen.draw();
			game.dialog.itemPanel.drawNumberInput();
			return;
		case 94:
			game.dialog.infoPanel.drawTwoColumnMenu(textArr);
			return;
		case -36:
			game.quest.draw();
			return;
		case -88:
			game.drawScrollText(chatTitle, scrollOffset, true);
			game.drawNotice("返回", "");
			return;
		case NOTICE:
			game.drawScrollText(noticeText, scrollOffset, true);
			if (menuHandler.inSubmenu) {
				// The options pop-up sits above the soft key bar: y is the screen height less 20
				// per label less 30.
				game.dialog.drawMenu(2, GameView.screenHeight - noticeLabels.length * 20 - 30, menuHandler.cursor, noticeLabels);
			}
			// A page with exactly one item puts its label on the right soft key; 0 or several
			// items show "选项".
			game.drawNotice("返回", noticeLabels.length == 1 ? noticeLabels[0] : "选项");
			return;
		case PLAYER_MENU:
			game.dialog.drawMenu(2, 2, game.dialog.cursorIndex, playerActions);
			game.drawNotice("返回", "确定");
			return;
		}
	}

	/** The scene: map, NPCs and objects, monsters around the player by depth, then the HUD. */
	private void drawWorld() {
		Graphics g = game.graphics;
		PlayerCharacter p = game.player;
		// Cooldowns count down only in frames that draw the world, so they pause while a
		// full-screen state (map, chat, list, settings) is shown.
		if (PlayerCharacter.skillCooldowns != null) {
			for (int i = 0; i < PlayerCharacter.skillCooldowns.length; i++) {
				if (PlayerCharacter.skillCooldowns[i] > 0) {
					PlayerCharacter.skillCooldowns[i]--;
				}
			}
		}
		if (p.itemCooldownLeft != null) {
			for (int i = 0; i < p.itemCooldownLeft.length; i++) {
				if (p.itemCooldownLeft[i] > 0) {
					p.itemCooldownLeft[i]--;
				}
			}
		}
		if (p.isAutoRouting) {
			p.followRoute();
		}
		p.updateChase();
		p.updateMovement();
		int cx = p.cameraX;
		int cy = p.cameraY;
		if (shakeTicks > 0) {
			shakeTicks--;
			// Alternates ±2 pixels horizontally each frame until shakeTicks reaches 0.
			cx += shakeTicks % 2 == 0 ? 2 : -2;
		}
		g.setColor(0);
		g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		if (game.mapImages[0] != null) {
			g.drawImage(game.mapImages[0], -cx, -cy, Graphics.TOP | Graphics.LEFT);
		} else if (tileData != null) {
			for (int i = 0; i < tileData.length; i++) {
				g.setColor(tileData[i] < 0 ? 0x505050 : 0x2f5f2f);
				// Tile i sits at column i % tilesPerRow, row i / tilesPerRow: with 20 per row,
				// tile 45 is at (80, 32) before the camera offset. Negative tiles are grey, the
				// others green, with one-pixel gaps.
				g.fillRect(i % tilesPerRow * tileWidth - cx, i / tilesPerRow * tileHeight - cy, tileWidth - 1, tileHeight - 1);
			}
		}
		drawSlots(npcSlots, npcSprite, game.mapImages[1], cx, cy);
		drawSlots(objectSlots, objectSprite, game.mapImages[7], cx, cy);
		// Called before and after the player is drawn, so that targets are drawn by depth on both
		// sides of the player.
		if (helper != null) {
			helper.updateTargets(true);
		}
		p.updateAndDraw();
		if (helper != null) {
			helper.updateTargets(false);
		}
		TargetManager.drawLabels();
		p.render(game);
		// The HUD is drawn last, over the scene and the labels.
		drawHud();
	}

	/** NPC records (labels drawn) or object records: offset/length are the position, flags the layer. */
	private void drawSlots(Settings[] slots, TileMap sprite, Image image, int cx, int cy) {
		if (slots == null) {
			return;
		}
		Graphics g = game.graphics;
		for (int i = 0; i < slots.length; i++) {
			Settings s = slots[i];
			if (s == null) {
				continue;
			}
			if (sprite != null && image != null) {
				sprite.drawSprites(s.posX - cx, s.posY - cy, image, s.slots, 0);
				sprite.advance(s.slots);
			} else {
				g.setColor(0xc0a060);
				g.fillRect(s.posX - cx, s.posY - cy - 24, 16, 24);
			}
			if (s.label != null) {
				g.setColor(0xffff00);
				g.drawString(s.label, s.posX - cx + 8, s.posY - cy - 26, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	private void drawHud() {
		Graphics g = game.graphics;
		int w = GameView.screenWidth;
		int h = GameView.screenHeight;
		g.setColor(0xffffff);
		g.drawString(statusText, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (whisperBadge) {
			g.setColor(0xff66ff);
			g.drawString("私", w - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		synchronized (game.messages) {
			if (game.messages.size() > 0) {
				g.setColor(0xffff00);
				String line = (String) game.messages.elementAt(0);
				int colon = line.indexOf(':');
				// Only MenuScreen's echo has its first '[' before index 4 and no tag bracket after
				// the name. Lines from readChat always carry "[...]" after the name, so they are
				// left alone. Echo example: "[世界]ab1:07hi" has its colon at 7 and becomes
				// "[世界]ab:hi", with the sex digit and the two-digit level dropped.
				if (colon > 4 && line.lastIndexOf('[', colon) < 4) { // MenuScreen's echo: "[tag]" name, sex digit, ':', 2-digit level, text
					line = line.substring(0, colon - 1) + ':' + line.substring(colon + 3);
				}
				g.drawString(line, 2, 2 + GameView.fontHeight, Graphics.TOP | Graphics.LEFT);
				if (++tickerTicks > 40) {
					tickerTicks = 0;
					game.messages.removeElementAt(0);
				}
			}
		}
		if (tipTicks > 0) {
			g.setColor(0xffffff);
			g.drawString(tipText, w / 2, 4 + 2 * GameView.fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
		if (castTicks > 0) {
			castTicks--;
			drawProgressBar(w / 2 - 30, h / 2 + 30, 60, 5, 0x404040, castColor == 0 ? 0xff9000 : castColor, castMax,
					castMax - castTicks, true);
		}
		if (countdownTicks > 0) {
			g.setColor(0xff3030);
			// 12 ticks per second, rounded up. startCountdown(2) sets 24, and process() lowers it
			// before drawing, so 23..12 show "2" and 11..1 show "1".
			g.drawString("" + (countdownTicks / 12 + 1), w / 2, h / 2 - 40, Graphics.BOTTOM | Graphics.HCENTER);
		}
		PlayerCharacter p = game.player;
		if (p.slotTable != null) {
			// Eight 20-pixel hotbar cells centred on the screen. They index slotTable from
			// hotbarPage, so hotbarPage + 7 must stay below 16. Use type 0 draws a skill cooldown,
			// 1 an item cooldown.
			int y = h - GameView.fontHeight - 22;
			for (int i = 0; i < 8; i++) {
				int x = w / 2 - 80 + i * 20;
				g.setColor(0x202020);
				g.fillRect(x, y, 19, 19);
				g.setColor(0x808080);
				g.drawRect(x, y, 19, 19);
				int[] slot = p.slotTable[game.hotbarPage + i];
				if (slot[1] == 0) {
					PlayerCharacter.drawSkillCooldown(x, y, (short) slot[0]);
				} else if (slot[1] == 1) {
					p.drawItemCooldown(x + 2, y + 2, slot[0]);
				}
				g.setColor(0xffffff);
				g.drawString("" + (i + 1), x + 1, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		game.drawNotice("聊天", "菜单");
	}

	private void drawLogin() {
		Graphics g = game.graphics;
		int w = GameView.screenWidth;
		int h = GameView.screenHeight;
		g.setColor(0x102040);
		g.fillRect(0, 0, w, h);
		String[] items = {"登录游戏", "注册帐号"};
		for (int i = 0; i < items.length; i++) {
			int y = h / 2 - 20 + i * 24;
			// The first tap selects a button, and a second tap on the selected one activates it
			// like key 5.
			if (game.pointerX > 0 && GameView.hitTest(game.pointerX, game.pointerY, 1, 1, w / 2 - 50, y, 100, 20)) {
				game.pointerX = 0;
				game.pointerY = 0;
				if (loginCursor == i) {
					keyPressed(5);
					return;
				}
				loginCursor = (byte) i;
			}
			g.setColor(i == loginCursor ? 0xfcb300 : 0x284878);
			g.fillRect(w / 2 - 50, y, 100, 20);
			g.setColor(0xffffff);
			g.drawString(items[i], w / 2, y + (20 - GameView.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
		}
		game.pointerX = 0; // a tap beside the buttons is dropped, not left for the role screen
		if (game.account != null && game.account.length() > 0) {
			g.drawString("帐号: " + game.account, w / 2, h / 2 + 40, Graphics.TOP | Graphics.HCENTER);
		}
		game.drawNotice("退出", "确定");
	}

	/** The list screen (kind 26): game.dialog.items, cursor selectedIndex, options as a pop-up. */
	private void drawList() {
		Graphics g = game.graphics;
		ChatMenuListener d = game.dialog;
		game.drawFrame((byte) 15, 0, 0, GameView.screenWidth, GameView.screenHeight, true);
		// Rows per page and the first row of the page holding the cursor. Screen 208 at font 12
		// gives (208-24)/14 = 13 rows, and selectedIndex 15 shows rows 13 to 25.
		int rows = (GameView.screenHeight - 2 * GameView.fontHeight) / (GameView.fontHeight + 2);
		int first = d.selectedIndex / rows * rows;
		for (int i = first; i < d.items.size() && i < first + rows; i++) {
			int y = 6 + (i - first) * (GameView.fontHeight + 2);
			if (i == d.selectedIndex) {
				game.drawHighlight(4, y, GameView.screenWidth - 8, GameView.fontHeight + 1, 0xea7c01, 0xfcb300);
			}
			g.setColor(GameView.colorTable[2][0]);
			g.drawString(d.items.elementAt(i).toString(), 8, y, Graphics.TOP | Graphics.LEFT);
			if (i < d.values.size()) {
				g.drawString(((Short) d.values.elementAt(i)).shortValue() == 0 ? "离线" : "在线", GameView.screenWidth - 8, y,
						Graphics.TOP | Graphics.RIGHT);
			}
		}
		if (listPopup) {
			d.drawMenu(GameView.screenWidth / 2, GameView.screenHeight / 3, d.cursorIndex, d.options);
		}
		game.drawNotice("返回", "操作");
	}

	private void drawMessage() {
		drawBox(messageLines);
		game.drawNotice("", "确定");
	}

	/** A centred framed box of lines; braces (highlight marks) are dropped. */
	private void drawBox(String[] lines) {
		Graphics g = game.graphics;
		int w = GameView.screenWidth - 20;
		int h = lines.length * GameView.fontHeight + 10;
		int y = (GameView.screenHeight - h) / 2;
		game.drawFrame((byte) 15, 10, y, w, h, true);
		g.setColor(GameView.colorTable[2][0]);
		for (int i = 0; i < lines.length; i++) {
			String s = lines[i].replace('{', ' ').replace('}', ' ');
			g.drawString(s, GameView.screenWidth / 2, y + 5 + i * GameView.fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// ---------------------------------------------------------------- input

	public void keyPressed(int key) {
		idleTicks = 0;
		// While waiting, every key is swallowed; back only cancels the wait.
		if (waiting) {
			// Back stops waiting for a reply that does not come.
			if (key == 7) {
				waiting = false;
			}
			return;
		}
		if (kind == MESSAGE) {
			if (key == 5 || key == 6 || key == 7) {
				kind = messageReturn;
			}
			return;
		}
		if (stage == 0) {
			loginKey(key);
			return;
		}
		if (stage == 1) {
			byte result = roleScreen.handleKey(key);
			if (result == 0) {
				sendRole();
			} else if (result == 1) {
				setMode(0);
			}
			return;
		}
		ChatMenuListener d = game.dialog;
		switch (kind) {
		case 0:
			worldKey(key);
			return;
		case 1:
			d.infoPanel.onCategoryKey(key);
			return;
		case 2:
			d.infoPanel.onSubMenuKey(key);
			return;
		case 55:
		case 56:
		case -99:
		case -87:
		case -104:
		case -94:
			d.infoPanel.onKeyAction(kind, key);
			return;
		case 3:
			d.infoPanel.onMapKey(key);
			return;
		case 4:
		case 5:
			return;
		case 7:
		case 11:
		case -93:
			martialArts.onKeyPressed(kind, key);
			return;
		case 15:
			martialArts.onMenuKey(key);
			return;
		case 80:
			if (key == 5 || key == 7) {
				kind = 7;
			}
			return;
		case 13:
			d.pointMenu.onKey(key);
			return;
		case 14:
			if (key == 3 || key == 7) {
				kind = 13;
			}
			return;
		case 20:
			game.settingsPage.handleKeyAction(key);
			return;
		case 26:
			listKey(key);
			return;
		case 48:
		case -74:
			d.screen.handleKey(key);
			return;
		case -75:
			// Results 0 and 1 return to the dialog; 2 is out of range and shows a box that returns
			// to the number input.
			switch (d.itemPanel.handleNumberKey(key)) {
			case 0:
			case 1:
				kind = -74;
				return;
			case 2:
				showMessage("只能输入" + d.itemPanel.minValue + "-" + d.itemPanel.maxValue + "的数.", (byte) -75);
				return;
			}
			return;
		case 88:
			d.chat.handleCommand(key);
			return;
		case 89:
			d.chat.onKey(key);
			return;
		case 91:
			if (key == 5 || key == 7) {
				kind = 88;
			}
			return;
		case 116:
			d.chat.handleGridKey(key);
			return;
		case 94:
			shopMenuKey(key);
			return;
		case -36:
			game.quest.keyPressed(key);
			return;
		case NOTICE:
			menuHandler.onKey(key);
			return;
		case PLAYER_MENU:
			playerMenuKey(key);
			return;
		case -88:
			switch (key) {
			case 1:
				if (--scrollOffset < 0) {
					scrollOffset = 0;
				}
				return;
			case 2:
				scrollOffset++;
				return;
			case 5:
			case 7:
				clearScene();
				return;
			}
			return;
		// In any other state, back returns to play.
		default:
			if (key == 7) {
				clearScene();
			}
			return;
		}
	}

	public void keyReleased(int key) {
		if (stage == 1) {
			// In role creation, any release stops the scroll.
			roleScreen.stopScroll();
		} else if (stage == 2) {
			// Releasing a direction stops walking and releasing 5 cancels auto battle; releasing
			// in the chat stops its auto scroll.
			if (kind == 0 && key >= 1 && key <= 4) {
				game.player.stopIfIdle();
			} else if (kind == 0 && key == 5) {
				game.player.cancelAutoBattle();
			} else if (kind == 88) {
				game.dialog.chat.autoScroll = false;
			}
		}
	}

	public void pointerPressed(int x, int y) {
		idleTicks = 0;
		// A tap closes the message box and is cleared so that nothing else acts on it.
		if (kind == MESSAGE) {
			game.pointerX = 0;
			game.pointerY = 0;
			kind = messageReturn;
		}
	}

	public void pointerReleased(int x, int y) {
		if (stage == 1) {
			roleScreen.resetSlider();
		} else if (stage == 2 && kind == 0 && game.pointerX > 0) {
			// findPath reads the tap in map pixels
			game.pointerX += game.player.cameraX;
			game.pointerY += game.player.cameraY;
			if (game.pointerX < mapWidth && game.pointerY < mapHeight) { // a tap beside the map (the HUD below it) has no route
				game.player.findPath();
			}
			game.pointerX = 0;
			game.pointerY = 0;
		}
	}

	/**
	 * Directions walk, 5 talks to a near NPC or fights, the digits and * # use the hotbar, 6 opens
	 * the menu, 7 the chat.
	 */
	private void worldKey(int key) {
		PlayerCharacter p = game.player;
		switch (key) {
		case 1:
			p.startMoveAction((byte) 0, false);
			return;
		case 2:
			p.startMoveAction((byte) 2, false);
			return;
		case 3:
			p.startMoveAction((byte) 3, false);
			return;
		case 4:
			p.startMoveAction((byte) 1, false);
			return;
		case 5:
			// OK next to an NPC asks for its dialog.
			for (int i = 0; npcSlots != null && i < npcSlots.length; i++) {
				Settings npc = npcSlots[i];
				// Within 24 pixels on both axes, a square, not a circle. The first NPC in slot
				// order wins; with none near, OK toggles auto battle.
				if (npc != null && Math.abs(npc.posX - p.posX) <= 24 && Math.abs(npc.posY - p.posY) <= 24) {
					game.dialog.sendRequest(npc.dialogId);
					setResultState(true);
					return;
				}
			}
			p.toggleAutoBattle();
			return;
		case 6:
			game.dialog.infoPanel.category = 0;
			game.dialog.infoPanel.subIndex = 0;
			kind = 1;
			return;
		case 7:
			game.dialog.chat.enter();
			return;
		// '#', '*' and '0'; '1' to '9' (49 to 57) press a hotbar key.
		case 35:
		case 42:
		case 48:
			p.activateSlotType(key);
			return;
		default:
			if (key >= 49 && key <= 57) {
				p.pressSlotKey(key);
			}
			return;
		}
	}

	private void loginKey(int key) {
		switch (key) {
		case 1:
		case 2:
			// Two buttons, so up and down both toggle the cursor.
			loginCursor = (byte) (1 - loginCursor);
			return;
		case 5:
		case 6:
			if (loginCursor == 0) {
				showLoginForm();
			} else {
				game.forms.showRegistration(true, game.account == null ? "" : game.account);
			}
			return;
		case 7:
			game.midlet.notifyDestroyed();
			return;
		}
	}

	/**
	 * Keys of the list screen: up and down choose a row; for a server dialog's list (returnKind
	 * -74) the dialog takes 5, 6 and 7; otherwise 5/6 open the options and pick one.
	 */
	private void listKey(int key) {
		ChatMenuListener d = game.dialog;
		if (listPopup) {
			switch (key) {
			case 1:
				if (--d.cursorIndex < 0) {
					d.cursorIndex = (byte) (d.options.length - 1);
				}
				return;
			case 2:
				if (++d.cursorIndex >= d.options.length) {
					d.cursorIndex = 0;
				}
				return;
			case 5:
			case 6:
				listPopup = false;
				// The row is read before the owner's handler runs, which reads selectedName and
				// online.
				d.selectedName = d.items.elementAt(d.selectedIndex).toString();
				d.online = d.selectedIndex < d.values.size() ? (byte) ((Short) d.values.elementAt(d.selectedIndex)).shortValue()
						: 1;
				switch (d.returnKind) {
				case 28:
					d.friendMenu.handleMenuSelect();
					return;
				case 90:
					// On list 90 only the first option acts; it removes the name from list 1.
					if (d.cursorIndex == 0) {
						FriendMenu.removeFromList(d.selectedName, 1);
						setResultState(true);
					}
					return;
				case -17:
					d.infoPanel.onMemberAction(d.cursorIndex);
					return;
				}
				return;
			case 7:
				listPopup = false;
				return;
			}
			return;
		}
		// Up and down move the row even for a server dialog's list; the dialog gets only the other
		// keys.
		switch (key) {
		case 1:
			if (d.selectedIndex > 0) {
				d.selectedIndex--;
			}
			return;
		case 2:
			if (d.selectedIndex < d.items.size() - 1) {
				d.selectedIndex++;
			}
			return;
		}
		if (d.returnKind == -74) {
			d.screen.handleKey(key);
			return;
		}
		switch (key) {
		case 5:
		case 6:
			// No pop-up opens on an empty list or when no options are set.
			if (d.items.size() > 0 && d.options != null) {
				d.cursorIndex = 0;
				listPopup = true;
			}
			return;
		case 7:
			clearScene();
			return;
		}
	}

	/** The shop menu of a warp NPC (kind 94): its last entry opens the world map for the warp. */
	private void shopMenuKey(int key) {
		// The menu reuses category as its cursor; key 5 acts only on the last entry.
		MenuPanel m = game.dialog.infoPanel;
		switch (key) {
		case 1:
			if (--m.category < 0) {
				m.category = (byte) (textArr.length - 1);
			}
			return;
		case 2:
			if (++m.category >= textArr.length) {
				m.category = 0;
			}
			return;
		case 5:
			if (m.category == textArr.length - 1) {
				game.dialog.requestWorldMap(0);
			}
			return;
		case 7:
			clearScene();
			return;
		}
	}

	private void playerMenuKey(int key) {
		ChatMenuListener d = game.dialog;
		switch (key) {
		case 1:
			if (--d.cursorIndex < 0) {
				d.cursorIndex = (byte) (playerActions.length - 1);
			}
			return;
		case 2:
			if (++d.cursorIndex >= playerActions.length) {
				d.cursorIndex = 0;
			}
			return;
		case 5:
		case 6:
			d.commandHandler.executeAction();
			// If the action opened another state it stays open; otherwise the menu returns to
			// play.
			if (kind == PLAYER_MENU) {
				clearScene();
			}
			return;
		case 7:
			clearScene();
			return;
		}
	}

	// ---------------------------------------------------------------- login and role

	private void showLoginForm() {
		loginForm = new Form("登录");
		// Per the MIDP TextField rules, an account longer than 13 characters, or a password longer
		// than 16, makes the constructor throw.
		accountField = new TextField("帐号:", game.account, 13, TextField.ANY);
		passwordField = new TextField("密码:", game.password, 16, TextField.PASSWORD);
		loginCommand = new Command("登录", Command.OK, 0);
		cancelCommand = new Command("返回", Command.BACK, 1);
		loginForm.append(accountField);
		loginForm.append(passwordField);
		loginForm.addCommand(loginCommand);
		loginForm.addCommand(cancelCommand);
		loginForm.setCommandListener(this);
		Display.getDisplay(game.midlet).setCurrent(loginForm);
	}

	/** Login (1001): UTF account, UTF password. */
	private void sendLogin(String account, String password) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(1001);
			out.writeUTF(account);
			out.writeUTF(password);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
		setResultState(true);
	}

	/** Create role (1019): byte sex, byte faction, byte colour, byte hairstyle, UTF nickname. */
	private void sendRole() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(1019);
			out.writeByte(roleScreen.getSex());
			out.writeByte(roleScreen.getFaction());
			out.writeByte(roleScreen.getColorIndex());
			out.writeByte(roleScreen.getHairstyle());
			out.writeUTF(roleScreen.getNickname());
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
		setResultState(true);
	}

	/**
	 * Commands of the Forms this object listens to: the login Form, the role nickname Form
	 * (RoleCreateScreen.onCommand) and the server dialog's Forms (DialogScreen.commandAction).
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == loginForm) {
			if (c == loginCommand) {
				game.account = accountField.getString().trim();
				game.password = passwordField.getString().trim();
				sendLogin(game.account, game.password);
			}
			// Any command on the login form returns the display to the game canvas.
			Display.getDisplay(game.midlet).setCurrent(game);
			return;
		}
		// While a role screen exists it takes every other form's commands.
		if (roleScreen != null) {
			roleScreen.onCommand(c, d);
			return;
		}
		if (game.dialog.screen != null) {
			game.dialog.screen.commandAction(c, d);
		}
	}

	// ---------------------------------------------------------------- shared services of the screens

	/** Shows text in a message box; OK returns to returnKind. */
	public void showMessage(String text, byte returnKind) {
		messageLines = game.wrapText(text, GameView.screenWidth - 30, true);
		messageReturn = returnKind;
		kind = MESSAGE;
	}

	public void showDialog(String text, byte returnKind) {
		showMessage(text, returnKind);
	}

	public void showResult(String text) {
		showMessage(text, (byte) 0);
	}

	/** Closes whatever overlay is open and returns to play. */
	public void clearScene() {
		kind = 0;
		listPopup = false;
		scrollOffset = 0;
	}

	public void dismiss() {
		clearScene();
	}

	public void goBack() {
		clearScene();
	}

	/** The list of requests, in pop-up mode, is not kept: the screen goes back to play. */
	public void showEmpty() {
		clearScene();
	}

	/** After settings are saved or left. */
	public void refresh() {
		clearScene();
	}

	/**
	 * true: a request was sent; a box waits for the reply (read() ends it). A server dialog that
	 * sent its reply has dropped its data, so play is shown under the box until the reply comes.
	 */
	public void setResultState(boolean waiting) {
		this.waiting = waiting;
		// Dropping state -74 here keeps the dialog from being drawn without its data.
		if (waiting && kind == -74) {
			kind = 0;
		}
	}

	public void setWaiting(boolean waiting) {
		setResultState(waiting);
	}

	public void showRoot(boolean waiting) {
		setResultState(waiting);
	}

	/**
	 * Item use request (1005): byte use code, int item id, byte, byte delay, boolean instant; the
	 * shout and horn (18, 107) carry the chat text.
	 */
	public void requestItemUse(int itemId, byte flag, byte useCode, byte delay, boolean instant) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(1005);
			out.writeByte(useCode);
			out.writeInt(itemId);
			out.writeByte(flag);
			out.writeByte(delay);
			out.writeBoolean(instant);
			// Only use codes 18 and 107 append text; inputField must hold the compose form's field
			// by then.
			if (useCode == 18 || useCode == 107) {
				out.writeUTF(inputField.getString().trim());
			}
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	public void sendSkillCast(int itemId, byte flag, byte useCode, byte delay, boolean instant) {
		requestItemUse(itemId, flag, useCode, delay, instant);
	}

	/**
	 * Action report (8301, the layout PlayerCharacter writes): map, action code, facing, direction,
	 * the three values, then the position and the uid of the monster concerned.
	 */
	public void report(byte code, int a, int b, int c, long uid) {
		PlayerCharacter p = game.player;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(8301);
			out.writeShort(game.currentMap);
			out.writeByte(code);
			out.writeByte(p.turnPhase);
			out.writeByte(p.direction);
			out.writeInt(a);
			out.writeInt(b);
			out.writeInt(c);
			// A fixed -1 separates the three values from the position.
			out.writeShort(-1);
			out.writeShort(p.posX);
			out.writeShort(p.posY);
			out.writeLong(uid);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	public void sendMove(byte code, int a, int b, int c, long uid) {
		report(code, a, b, c, uid);
	}

	/** Leaves the team (popup 56) or dismisses the ride (-99): 3501 with sub-byte 0/1, type 2. */
	public void sendRequest() {
		// State -99 sends sub-byte 1 (ride); any other state sends 0 (team).
		sendLeave(kind == -99 ? 1 : 0);
	}

	private void sendLeave(int sub) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(3501);
			out.writeByte(sub);
			out.writeByte(2);
			out.writeUTF(game.player.name);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Asks to enter scene sceneId (1003): byte mode (0 teleport, 1 back to the city, 4 notice
	 * jump), int scene, short entry tile. The reply is the map packets.
	 */
	public void enterMap(int mode) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(1003);
			out.writeByte(mode);
			out.writeInt(sceneId);
			out.writeShort(game.entryId);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	/** Close mode 1 of a notice page: back to the city (the map's return map). */
	public void enterCity() {
		// sceneId is set first because enterMap writes it; state 5 shows loading until the map
		// arrives.
		sceneId = returnMap;
		kind = 5;
		enterMap(1);
	}

	/** Clears the scene's monsters and route before a teleport. */
	public void clearState() {
		TargetManager.clearEntities();
		TargetManager.resetStatics();
		clearRoute();
	}

	/** Index of the tile under pixel (px, py). */
	public int tileIndex(int px, int py) {
		// With 16-pixel tiles and 20 tiles per row, pixel (40, 35) is tile 2 * 20 + 2 = 42.
		return py / tileHeight * tilesPerRow + px / tileWidth;
	}

	/**
	 * Whether the map has a secondary module that MapLoader can load: bundled (special map) or in
	 * the record store.
	 */
	public boolean hasItem(int mapId) {
		if (game.mapTable == null) {
			return false;
		}
		if (game.isSpecialMap(mapId)) {
			return true;
		}
		for (byte i = 0; i < game.mapRecordCount; i++) {
			// Stored records are matched against the first column of the map's mapTable row.
			if (game.mapRecordIds[i] == game.mapTable[mapId][0]) {
				return true;
			}
		}
		return false;
	}

	/** Map type 1 is read: asks for the second stage (1004, reply 1004). */
	public void sendSceneLoaded() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(1004);
			out.writeInt(game.currentMap);
			PacketSender.send(bytes.toByteArray());
			out.close();
		} catch (Exception e) {
		}
	}

	public void cancelLoading() {
		clearScene();
	}

	/** A portal reached by an auto route ends the ride. */
	public void releaseRide() {
		if (game.player.mountSlot != -1) {
			sendLeave(1);
		}
	}

	/** Gauge: bg frame w by h, fg part cur of max, optional border. */
	public void drawProgressBar(int x, int y, int w, int h, int bg, int fg, int max, int cur, boolean border) {
		Graphics g = game.graphics;
		g.setColor(bg);
		g.fillRect(x, y, w, h);
		if (max > 0) {
			g.setColor(fg);
			// The fill is capped at max: width 60, max 100 and cur 25 fill 15 pixels. Max 0 draws
			// no fill.
			g.fillRect(x, y, (cur > max ? max : cur) * w / max, h);
		}
		if (border) {
			g.setColor(0);
			g.drawRect(x - 1, y - 1, w + 1, h + 1);
		}
	}

	public void drawPanel(int x, int y, int w, int h, int bg, int fg, int max, int cur, boolean border) {
		drawProgressBar(x, y, w, h, bg, fg, max, cur, border);
	}

	public void drawGauge(int x, int y, int w, int h, int bg, int fg, int max, int cur, boolean border) {
		drawProgressBar(x, y, w, h, bg, fg, max, cur, border);
	}

	/** Rooted: a ring at the feet. */
	public void drawRootEffect(int x, int y) {
		game.graphics.setColor(0x40a040);
		game.graphics.drawArc(x - 2, y - 3, 24, 8, 0, 360);
	}

	public void drawTitleAt(int x, int y) {
		drawRootEffect(x, y);
	}

	/** Slowed: a blue ring at the feet. */
	public void drawSlowEffect(int x, int y) {
		game.graphics.setColor(0x4080ff);
		game.graphics.drawArc(x - 2, y - 3, 24, 8, 0, 360);
	}

	public void drawNameAt(int x, int y) {
		drawSlowEffect(x, y);
	}

	/** Cast bar over ticks frames, in rgb (0 = the default orange). */
	public void startCastBar(int ticks, int rgb) {
		// The bar fills from empty as castTicks counts down to 0.
		castTicks = castMax = ticks;
		castColor = rgb;
	}

	public void startFlash(int ticks, int rgb) {
		startCastBar(ticks, rgb);
	}

	/** The screen shakes for ticks frames. */
	public void startShake(int ticks) {
		shakeTicks = ticks;
	}

	public void stopCastBar() {
		castTicks = 0;
	}

	public void stopShake() {
		shakeTicks = 0;
	}

	/** A countdown of seconds over the scene. */
	public void startCountdown(int seconds) {
		// 12 ticks per second, as drawHud divides.
		countdownTicks = seconds * 12;
	}

	/** Scene buffs: no message sets one, so none is active. */
	public boolean hasBuff(byte id) {
		return false;
	}

	/** Hit box of offline scene objects: no object of the scene is a large one. */
	public boolean isLargeMonster(int id) {
		return false;
	}

	public void clearRoute() {
		route = null;
		game.player.isAutoRouting = false;
	}

	/** The route goes on in the next map of the plan: enter it. */
	public void continueRoute() {
		// The loop stops one short of the end, so the last map has no next one; a map not in the
		// plan does nothing.
		for (int i = 0; i < Atlas.mapIds.length - 1; i++) {
			if (Atlas.mapIds[i] == game.currentMap) {
				sceneId = Atlas.mapIds[i + 1];
				kind = 5;
				enterMap(0);
				return;
			}
		}
	}

	public void showRouteNotice(int n) {
		showTip(n == 6 ? "自动寻路:前往下一场景." : "自动寻路:已到达.");
	}

	/** A line of text over the scene for about three seconds. */
	public void showTip(String text) {
		tipText = text;
		// 40 frames, counted down in process().
		tipTicks = 40;
	}

	/** A system line into the chat history (and the ticker). */
	public void addMessage(String text, boolean flag) {
		// The system line goes to channel 0 and channel 5; flag is not read.
		String line = "[" + ChatMenuListener.labelTable[3] + "]系统:" + text;
		game.dialog.chat.addMessage(0, line, (byte) 3, (byte) -1, (short) -1, (byte) 0);
		game.dialog.chat.addMessage(5, line, (byte) 3, (byte) -1, (short) -1, (byte) 0);
	}

	/** Own portrait place holder on the character panel when there is no portrait image. */
	public void drawStatusIcon(int x, int y) {
		Graphics g = game.graphics;
		g.setColor(0x284878);
		g.fillRect(x, y, 30, 30);
		g.setColor(0xffffff);
		// First character of the name; an empty or null name shows nothing.
		g.drawString(game.player.name == null || game.player.name.length() == 0 ? "" : game.player.name.substring(0, 1),
				x + 15, y + 15 - GameView.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** Whether the equipment slot holds an item (the part ids of the role's look). */
	public boolean isSlotOwned(byte slot) {
		int[] parts = game.player.getAttributes();
		// A part id above 0 counts as owned; a slot past the array end counts as empty.
		return parts != null && slot < parts.length && parts[slot] > 0;
	}

	/**
	 * The player menu for name (CommandHandler runs the chosen entry). A chat line chosen before
	 * names the same player with his status tags ("name[帮主]"), which CommandHandler's checks read.
	 */
	public void openMenu(String name) {
		game.dialog.selectedName = name;
		// A tagged name of the same player chosen earlier, such as "ab[帮主]" for "ab", is kept for
		// CommandHandler's checks. The '[' keeps "abc[...]" from matching "ab".
		if (game.dialog.targetName == null || !game.dialog.targetName.startsWith(name + "[")) {
			game.dialog.targetName = name;
		}
		game.dialog.targetId = -1;
		game.dialog.cursorIndex = 0;
		kind = PLAYER_MENU;
	}
}
