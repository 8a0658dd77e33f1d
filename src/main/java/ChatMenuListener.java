import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The menu, list and chat hub, reached as game.dialog and game.hud (one object). It holds the
 * panels the menus share, the state of the list screen (kind 26) and of the player menu, opens
 * the chat compose form of the chat screen it owns, and holds the static tables of the chat and
 * status rules.
 */
public final class ChatMenuListener {

    /**
     * Chat type labels; the index is the chat type sent in 3001. Each label is exactly two
     * characters, because the chat line parser cuts a four-character "[XX]" tag. Types 9 to 14
     * stand for 世界 (0) and 门派 (6) in the player's own echo only.
     */
    static String[] labelTable = {"世界", "区域", "队伍", "系统", "私聊", "喊话", "门派", "公告", "传闻", "江湖",
            "同门", "江湖", "同门", "江湖", "同门", "交易", "活动", "帮派", "求助", "喇叭"};

    /** Chat text colour per colour kind of a chat line. */
    static int[] colorTable = {0xffffff, 0xffff00, 0x00ff00, 0xff9900, 0xff66ff, 0x66ccff, 0x00ffff,
            0xff3333, 0xcccccc, 0xffcc66, 0x99ff99, 0x9999ff, 0xff9999, 0xffffcc, 0xccffff, 0xffccff,
            0xff6600, 0x33cc33, 0x3399ff, 0xcc66ff};

    /** Status names; a status id n has its name at n - 1. */
    static String[] buffNames = {"定身", "减速", "诅咒", "状态4", "状态5", "状态6", "状态7", "状态8", "加速",
            "状态10", "状态11", "中毒", "标记", "状态14", "状态15", "增益", "状态17", "状态18", "状态19",
            "状态20", "状态21", "护盾", "守护", "回复"};

    /** Number of status kinds; sizes the player's status list. */
    static int statCount = buffNames.length;

    private GameView game;

    /** Chat screen (kinds 88, 89, 91, 116). */
    MenuScreen chat;

    FriendMenu friendMenu;

    /** Name of the player acted on in the list, chat and player menus. */
    String selectedName = "";

    /** The target's name with its status tags as the server writes it, for example "name[帮主]". */
    String targetName;

    /** The target's guild id. */
    int targetId;

    /** Cursor of the pop-up menus. */
    byte cursorIndex;

    /** Chosen row of the list screen (kind 26). */
    byte selectedIndex;

    /**
     * Row texts of the list screen, in display order.
     */
    Vector items = new Vector();

    /**
     * One Short per row; drawList shows 0 as offline and anything else as online. It may be
     * shorter than items; a row past its end shows no state and counts as online when chosen.
     */
    Vector values = new Vector();

    Vector extraValues = new Vector();

    /**
     * Entries of the list screen's pop-up; while null, keys 5 and 6 do not open it.
     */
    String[] options;

    /** Owner of the list screen, for its select handler: -74 dialog, 28/90 friends, -17 members. */
    byte returnKind;

    /** Chat type for the next compose form (5 喊话, 19 喇叭); passed on once, then 0 again. */
    byte nextChatType;

    /** Item id of the shout item, passed on with nextChatType. */
    short shoutItemId;

    /** Online state of the selected friend (0 offline). */
    byte online;

    ItemShop itemPanel, itemShop, inventory;

    ItemTable itemTable, profilePanel, observePanel;

    MenuPanel infoPanel, menuPanel, menu;

    FriendListReader team;

    PointAllocMenu pointMenu;

    CommandHandler commandHandler;

    DialogScreen screen;

    byte stage;

    boolean active;

    boolean loaded;

    byte drawPhase;

    /** panel.redrawCount and layout.textMode are this object's own fields. */
    ChatMenuListener panel = this, layout = this;

    int redrawCount;

    int textMode;

    int[][][][][] tileTable = new int[4][2][10][1][5];

    boolean trading;

    boolean shaking;

    int shakeTime;

    boolean trackingEnabled;

    Actor trackTarget;

    short trackX, trackY;

    boolean trackDone;

    /** Scene objects of an offline scene; nothing fills them, so objectCount stays 0. */
    byte objectCount;

    short[] objectX, objectY;

    int[] objectIds, objectTypes, objectStatus;

    short[] objectLevels;

    byte[] objectKinds;

    boolean[] objectHit;

    public ChatMenuListener(GameView game) {
        this.game = game;
        // Each line of names shares one instance, so a change made through one name is seen
        // through the others.
        itemPanel = itemShop = inventory = new ItemShop(game);
        itemTable = profilePanel = observePanel = new ItemTable(game);
        infoPanel = menuPanel = menu = new MenuPanel(game);
        team = new FriendListReader(game);
        commandHandler = new CommandHandler(game);
        chat = new MenuScreen(game);
        friendMenu = new FriendMenu(game);
    }

    /** Bit id of the status flags. */
    static boolean hasStatus(int flags, int id) {
        // The bit at position id, counting from the lowest bit. For flags 10 (binary 1010), ids 1
        // and 3 are true and ids 0 and 2 are false. Java masks an int shift count to five bits, so
        // id 32 tests bit 0 again.
        return (flags >> id & 1) != 0;
    }

    /** True when the target's tags mark a guild leader. */
    static boolean hasGuildLeaderTag(String tag) {
        return tag != null && tag.indexOf("[帮主]") >= 0;
    }

    /** True when the target's tags mark a player running a stall. */
    static boolean hasStallTag(String tag) {
        return tag != null && tag.indexOf("[摆摊]") >= 0;
    }

    /** Scene object types: 0 friendly (NPC), 1 neutral, 2 and up attackable. */
    static boolean isFriendly(int type) {
        return type == 0;
    }

    static boolean isNeutral(int type) {
        return type == 1;
    }

    static boolean isAttackable(int type) {
        return type >= 2;
    }

    /**
     * Opens the chat compose form, a whisper when name is given; the form returns to returnKind.
     * nextChatType and shoutItemId become the chat screen's chatType and shoutItemId.
     */
    final void openPanel(String name, byte returnKind) {
        // The pending type and item are copied before nextChatType is cleared. A later form opened
        // without a fresh setting therefore goes out as type 0.
        chat.chatType = nextChatType;
        chat.shoutItemId = shoutItemId;
        nextChatType = 0;
        chat.openInput(name, returnKind);
    }

    /**
     * These aliases all open the same compose form.
     */
    final void open(String name, byte returnKind) { openPanel(name, returnKind); }

    final void startChat(String name, byte returnKind) { openPanel(name, returnKind); }

    final void sendChat(String name, byte returnKind) { openPanel(name, returnKind); }

    final void openPrivateChat(String name, byte returnKind) { openPanel(name, returnKind); }

    /** Opens main menu entry id = category * 10 + sub entry. */
    final void openMenuEntry(byte id) {
        // Byte arithmetic: entry 23 gives category 2 and sub entry 3. The cursor goes back to the
        // first row.
        infoPanel.category = (byte) (id / 10);
        infoPanel.subIndex = (byte) (id % 10);
        infoPanel.selected = 0;
        switch (id) {
            case 0:
                itemTable.sendName(game.player.name, (byte) 2);
                return;
            case 1:
            case 2:
                // Entries 1 and 2 send status 0 and 1 and then wait for the reply.
                infoPanel.sendStatus((byte) (id - 1));
                game.frameScreen.setResultState(true);
                return;
            case 13:
                infoPanel.flightMode = false;
                requestWorldMap(0);
                return;
            case 20:
                openPanel(null, (byte) 0);
                return;
            case 21:
                chat.enter();
                return;
            case 22:
                FriendMenu.requestList(0);
                game.frameScreen.setResultState(true);
                return;
            case 23:
                friendMenu.pendingRefresh = true;
                FriendMenu.requestList(1);
                game.frameScreen.setResultState(true);
                return;
            case 31:
                // The pop-ups: MenuPanel draws their options and handles their keys.
                game.frameScreen.kind = 56;
                return;
            case 32:
                game.frameScreen.kind = 55;
                return;
            case 33:
                game.frameScreen.kind = -99;
                return;
            case 50:
                game.frameScreen.kind = -104;
                return;
            case 51:
                game.frameScreen.kind = -94;
                return;
            case 54:
                game.frameScreen.kind = -87;
                return;
            case 56:
                // Entry 56 ends the application.
                game.midlet.notifyDestroyed();
                return;
            default:
                // Every other entry is a server dialog of the same id.
                sendRequest(id);
                return;
        }
    }

    /**
     * fromSlot does not change what opens.
     */
    final void openMenu(byte id, boolean fromSlot) { openMenuEntry(id); }

    /** Dialog action type 3: opens the menu entry given by the server. */
    final void setMode(byte id) {
        openMenuEntry(id);
    }

    /** Asks for the world map (reply: MenuPanel.readRegionInfo): 0 the warp map, 1 the flight item's map. */
    final void requestWorldMap(int kind) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2012);
            out.writeByte(kind);
            PacketSender.send(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        // Runs whether or not the send threw, so the wait box shows either way; a reply or the
        // back key ends it.
        game.frameScreen.setResultState(true);
    }

    /** A hotbar shortcut of tier 3 opens the server dialog it holds. */
    final void useShortcut(int id) {
        sendRequest(id);
    }

    /** Asks the server for dialog id; the reply is read by DialogScreen.load. */
    final void sendRequest(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2010);
            out.writeInt(id);
            PacketSender.send(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    final void open(int id) { sendRequest(id); }

    final void openWindow(int id) { sendRequest(id); }

    /** Closes the world map: 0 the warp map, 1 the flight item's map. */
    final void closeWorldMap(int kind) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2013);
            out.writeByte(kind);
            PacketSender.send(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        // Map state is cleared even when the send threw.
        infoPanel.flightMode = false;
        infoPanel.clearMapData();
        game.frameScreen.clearScene();
    }

    /** Starts the list screen over: first row, first option. */
    final void refresh() {
        selectedIndex = 0;
        cursorIndex = 0;
    }

    final void resetState() { refresh(); }

    final void reset() { refresh(); }

    /** Clears the scene effects of the HUD when the player leaves a scene. */
    final void clearSceneEffects(boolean leaving) {
        // leaving is not read, and shakeTime keeps its value.
        shaking = false;
        trackingEnabled = false;
        trackTarget = null;
    }

    /**
     * Text box of lines, w wide; x -1000 centres it. Style 1 is the dark tooltip frame. Text
     * between '{' and '}' is highlighted, as drawLines does.
     */
    final void showBubble(int x, int y, String[] lines, int w, byte style) {
        // Width is capped at the screen width less 4, and x -1000 then centres the box. On a
        // 176-pixel screen a 200-wide box becomes 172 wide at x 2.
        if (w > GameView.screenWidth - 4) {
            w = GameView.screenWidth - 4;
        }
        if (x == -1000) {
            x = (GameView.screenWidth - w) / 2;
        }
        // Two pixels of padding above and below the text: 3 lines at font height 12 give 40.
        int h = lines.length * GameView.fontHeight + 4;
        game.drawFrame((byte) (style == 1 ? 16 : 15), x, y, w, h, true);
        game.graphics.setColor(GameView.colorTable[2][0]);
        game.drawLines(lines, 0, x + w / 2, y + 2, GameView.fontHeight, lines.length, true, 17);
    }

    final void drawTextAt(int x, int y, String[] lines, int w, byte style) { showBubble(x, y, lines, w, style); }

    final void showPopup(int x, int y, String[] lines, int w, byte style) { showBubble(x, y, lines, w, style); }

    /** Pop-up menu with 20-pixel rows at (x, y); the row at cursor is highlighted. */
    final void drawMenu(int x, int y, byte cursor, String[] items) {
        // Width fits about six glyph heights, so font 12 gives 84 pixels. Height is 20 per row
        // plus 6, so 4 rows take 86.
        int w = GameView.fontHeight * 6 + 12;
        game.drawFrame((byte) 15, x, y, w, items.length * 20 + 6, true);
        for (int i = 0; i < items.length; i++) {
            if (i == cursor) {
                game.drawHighlight(x + 4, y + 4 + i * 20, w - 8, 18, 0xea7c01, 0xfcb300);
            }
            game.graphics.setColor(GameView.colorTable[2][0]);
            // Text is centred vertically in each 18-pixel row; at font height 12 it starts 3
            // pixels down.
            game.graphics.drawString(items[i], x + w / 2, y + 4 + i * 20 + (18 - GameView.fontHeight) / 2, 17);
        }
    }

    final void drawMenuList(int x, int y, byte cursor, String[] items) { drawMenu(x, y, cursor, items); }

    /** Tooltip box: the background image when there is one, else a plain frame. */
    final void drawBox(Image bg, int x, int y, int w, int h) {
        // Without an image, the plain tooltip frame 16 is drawn instead.
        if (bg == null) {
            game.drawFrame((byte) 16, x, y, w, h, true);
            return;
        }
        // The clip keeps the last, partly fitting tile inside the box. Afterwards the clip is the
        // whole screen, not whatever clip was in force before the call.
        game.graphics.setClip(x, y, w, h);
        for (int i = x; i < x + w; i += bg.getWidth()) {
            for (int j = y; j < y + h; j += bg.getHeight()) {
                game.graphics.drawImage(bg, i, j, 20);
            }
        }
        game.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * All eight parallel arrays swap together, so one index keeps naming one object.
     */
    final void swapObjects(byte a, byte b) {
        short s = objectX[a]; objectX[a] = objectX[b]; objectX[b] = s;
        s = objectY[a]; objectY[a] = objectY[b]; objectY[b] = s;
        s = objectLevels[a]; objectLevels[a] = objectLevels[b]; objectLevels[b] = s;
        int i = objectIds[a]; objectIds[a] = objectIds[b]; objectIds[b] = i;
        i = objectTypes[a]; objectTypes[a] = objectTypes[b]; objectTypes[b] = i;
        i = objectStatus[a]; objectStatus[a] = objectStatus[b]; objectStatus[b] = i;
        byte k = objectKinds[a]; objectKinds[a] = objectKinds[b]; objectKinds[b] = k;
        boolean h = objectHit[a]; objectHit[a] = objectHit[b]; objectHit[b] = h;
    }

    /** A hit on a scene object; the server's reply shows the result, so nothing is kept here. */
    final void hitObject(int id, byte kind, short level, byte mode, short skillId, int extra, short x, short y,
            short damage, boolean critical, boolean miss, byte skillLevel, boolean own, byte faction, byte objectKind) {
    }
}
