/*
 * StandInServer: a plain stand-in for the game's server, so that the client can be tried on this
 * machine. It is not the game's server and rebuilds nothing of it: it keeps a small world of its
 * own in memory and answers the requests the client's jobs send with what the client's parsers read.
 *
 * Run (Java 11+, no dependencies):   java stubs/StandInServer.java 4001
 * It listens on localhost only, one thread per client, and logs every message it gets and sends.
 *
 * Framing, both ways: a 4-byte big-endian length N, then N bytes of body; the body begins with the
 * short message code. A reply carries the code of its request.
 *
 * The small world: map 1 (a town, safe zone, with a wall, an NPC, an object and two monster types)
 * and map 2 (a field with two monster types); a skill table; two stand-in players ("小明", a guild
 * leader, and "小红", who keeps a stall) who are always online, take part in chat, friend lists and
 * teams. Each client has its own monsters; accounts and roles live in memory until the server stops.
 *
 * To answer a new message: add a case to Client.handle and a method beside the others.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    static final int LOGIN = 1001, REGISTER = 1017, REGISTER_WITH_NICKNAME = 1018, CREATE_ROLE = 1019;
    static final int OWN_ROLE = 1002, MAP = 1003, SCENE_LOADED = 1004, ITEM_USE = 1005, PROFILE = 1006,
            SKILL_TABLE = 1007, LEARNED_SKILLS = 1008, MONSTERS = 1009, SCENE_ACK = 1010, NOTICE = 1011, LEVEL_UP = 1014,
            POINTS = 1015, SETTINGS = 1020;
    static final int FRIEND_LIST = 2004, TARGET = 2008, DIALOG_REPLY = 2009, DIALOG = 2010, SKILL_BOARD = 2011,
            WORLD_MAP = 2012, MAP_CLOSED = 2013;
    static final int CHAT = 3001, FRIEND = 3003, TEAM = 3501, KICK = 3507, GUILD = 3701, GUILD_REQUEST = 3702,
            GUILD_LEAVE = 3706, GUILD_MEMBERS = 3710;
    static final int HOTBAR = 4204, TRAIN = 4207, COMBAT_MODE = 4014, RENAME = 6708, STALL = 6781,
            EXCHANGE = 6800, REPORT = 8301, DUEL = 8401;

    /** Chat types (ChatMenuListener.labelTable index). */
    static final byte CHAT_WORLD = 0, CHAT_REGION = 1, CHAT_TEAM = 2, CHAT_SYSTEM = 3, CHAT_PRIVATE = 4,
            CHAT_SHOUT = 5, CHAT_GUILD = 17, CHAT_HORN = 19;

    /** Accounts by account name, kept in memory only. */
    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Roles made, for each role's invite code. */
    static final AtomicInteger rolesMade = new AtomicInteger();
    /** Connected clients, for chat relay. */
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    /** Monster respawns and the stand-in players' chat lines. */
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });

    static final GameMap[] maps = new GameMap[3];
    static final Skill[] skills = new Skill[61];
    /** The stand-in players: name, tags the chat shows after the name. */
    static final String[][] standInPlayers = {{"\u5c0f\u660e", "[\u5e2e\u4e3b]"}, {"\u5c0f\u7ea2", "[\u6446\u644a]"}};
    /** The look's first part by sex and faction, the rest 1000: what the role creation preview draws. */
    static final int[][] WEAPON_LOOK = {{16, 13, 14, 7}, {16, 5, 18, 7}};
    static final int STANDIN_GUILD_ID = 7;
    static final String STANDIN_GUILD = "\u9752\u9f99\u5e2e";                                  // 青龙帮

    static class Account {
        final String name;
        final String password;
        String nickname = "";   // given with 1018; the role's name once a role is made
        Role role;              // null until 1019
        Account(String name, String password) { this.name = name; this.password = password; }
    }

    /** A role and everything the stand-in keeps of it. */
    static class Role {
        byte sex, faction, colorIndex, hairstyle;
        String nickname;
        int mapId = 1;
        int level = 10, exp = 3000, money = 500, zhenqi = 800;
        int hp = 400, maxHp = 400, mana = 300, maxMana = 300, points = 5;
        int[] attributes = {10, 10, 10, 10};            // the four rows of PointAllocMenu
        final Map<Short, Integer> learned = new LinkedHashMap<>();   // skill id -> level
        final List<String> friends = new ArrayList<>();
        final List<String> blocked = new ArrayList<>();
        final Map<Integer, Integer> bag = new LinkedHashMap<>();     // item id -> count
        final Map<Integer, Integer> storage = new LinkedHashMap<>(); // item id -> count
        int bagSlots = 30, storageSlots = 20;
        final Map<String, Integer> kills = new LinkedHashMap<>();   // monster name -> killed
        int guildId = -1;
        String guildName = "";
        boolean guildLeader;
        String inviteCode;      // 玩家推荐: given when the role is made
        final int[][] hotbar = new int[16][2];                       // {id, tier}; -1/-1 empty
        { for (int[] slot : hotbar) { slot[0] = slot[1] = -1; } }
    }

    // ------------------------------------------------------------------ the small world

    /** A map: its tiles (bit 15 = blocked), a few more blocked tiles, NPC, object and monsters. */
    static class GameMap {
        final int id;
        final String name;
        final byte sceneType;
        final int rows = 15, cols = 20;
        final short[] tiles = new short[rows * cols];
        final List<Short> blockedList = new ArrayList<>();
        int spawnTile;
        MonsterType[] types;
        final List<int[]> spawns = new ArrayList<>();   // {slot, type index, x, y}
        String npcName;                                 // null: no NPC
        int npcX, npcY, npcDialog;
        boolean hasObject;
        GameMap(int id, String name, int sceneType) {
            this.id = id;
            this.name = name;
            this.sceneType = (byte) sceneType;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    boolean border = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                    tiles[r * cols + c] = (short) (border ? 0x8002 : 0x0001);
                }
            }
        }
        void block(int col, int row) { tiles[row * cols + col] |= (short) 0x8000; }
        boolean isBlocked(int tile) {
            return tile < 0 || tile >= tiles.length || tiles[tile] < 0 || blockedList.contains((short) tile);
        }
    }

    static class MonsterType {
        final short typeId;
        final String name;
        final byte level, speed, defense, weight, width, height, role;
        final int power, maxHp, attack, exp;
        MonsterType(int typeId, String name, int level, int power, int speed, int defense, int role, int maxHp,
                int attack, int exp) {
            this.typeId = (short) typeId;
            this.name = name;
            this.level = (byte) level;
            this.power = power;
            this.speed = (byte) speed;
            this.defense = (byte) defense;
            this.weight = 1;
            this.width = 16;
            this.height = 24;
            this.role = (byte) role;
            this.maxHp = maxHp;
            this.attack = attack;
            this.exp = exp;
        }
    }

    /** A row of the skill table (PlayerCharacter.loadSkillTable) and its board cell (MartialArtsScreen). */
    static class Skill {
        static final int GROUP = 0, FRIENDLY = 1, SLOT = 2, CATEGORY = 3, QUALITY = 4, SKILL_A = 5, SKILL_B = 6,
                LAUNCH_TICK = 7, RANGE = 8, HIT_TICK = 9, HIT_BOX_ALONG = 10, HIT_BOX_SIDE = 11, HIT_BOX_LENGTH = 12,
                HIT_BOX_BREADTH = 13, BIND_TYPE = 14, USE_TYPE = 15, EFFECT = 16, KIND = 17, RECOVERY_TIME = 18,
                SUBTYPE = 19, POINT_COUNT = 20, PROC_RATE = 21, HAS_EFFECT = 22, CAST_STYLE = 23,
                REPOSITIONABLE = 24, MAX_PROGRESS = 25, SHARED_COOLDOWN = 26, HIT_EFFECT = 27, REPEAT_COUNT = 28,
                SCREEN_EFFECT = 29, SCREEN_EFFECT_CHANCE = 30, HIT_COMMAND = 31, CRIT_CHANCE = 32, DAMAGE_TYPE = 33,
                ELEMENT = 34;
        final short id;
        final String name;
        short prereqId = -1;
        byte prereqLevel, levelReq, tier, key;
        short baseValue = 10;
        final byte[] b = new byte[35];
        String description = "";
        int maxLevel = 10, expCost = 100, moneyCost = 20;
        Skill(int id, String name) { this.id = (short) id; this.name = name; }
        Skill set(int field, int value) { b[field] = (byte) value; return this; }
    }

    static void buildWorld() {
        GameMap town = new GameMap(1, "\u65b0\u624b\u6751", 0);                         // 新手村
        for (int r = 3; r <= 11; r++) {
            town.block(8, r);                                                            // the wall
        }
        town.blockedList.add((short) (6 * 20 + 14));                                     // a well
        town.blockedList.add((short) (6 * 20 + 15));
        town.spawnTile = 7 * 20 + 3;
        town.npcName = "\u8001\u6751\u957f";                                             // 老村长
        town.npcX = 5 * 16;
        town.npcY = 3 * 16;
        town.npcDialog = 100;
        town.hasObject = true;
        town.types = new MonsterType[] {
            new MonsterType(1, "\u7a3b\u8349\u4eba", 3, 20, 1, 1, 0, 60, 0, 40),          // 稻草人, passive
            new MonsterType(2, "\u91ce\u72d7", 5, 30, 2, 2, 1, 100, 15, 80)};             // 野狗, aggressive
        town.spawns.add(new int[] {0, 0, 12 * 16, 4 * 16});
        town.spawns.add(new int[] {1, 0, 14 * 16, 10 * 16});
        town.spawns.add(new int[] {2, 1, 16 * 16, 7 * 16});
        maps[1] = town;

        GameMap field = new GameMap(2, "\u91ce\u5916", 1);                              // 野外
        for (int c = 5; c <= 14; c++) {
            field.block(c, 7);
        }
        field.spawnTile = 2 * 20 + 2;
        field.types = new MonsterType[] {
            new MonsterType(1, "\u7a3b\u8349\u4eba", 3, 20, 1, 1, 0, 60, 0, 40),
            new MonsterType(2, "\u91ce\u72d7", 5, 30, 2, 2, 1, 100, 15, 80)};
        field.spawns.add(new int[] {0, 1, 6 * 16, 3 * 16});
        field.spawns.add(new int[] {1, 1, 12 * 16, 11 * 16});
        field.spawns.add(new int[] {2, 0, 16 * 16, 4 * 16});
        field.spawns.add(new int[] {3, 0, 4 * 16, 12 * 16});
        maps[2] = field;

        // Skills 1..6 (the skill board), meridian points 41..60 (the chart), the rest unused rows.
        Skill s = new Skill(1, "\u7f57\u6c49\u62f3");                                   // 罗汉拳: a projectile
        s.set(Skill.GROUP, 1).set(Skill.SLOT, 12).set(Skill.CATEGORY, 1).set(Skill.SKILL_A, 10).set(Skill.LAUNCH_TICK, 2)
                .set(Skill.RANGE, 1).set(Skill.HIT_TICK, 2).set(Skill.HIT_BOX_ALONG, 0).set(Skill.HIT_BOX_LENGTH, 40)
                .set(Skill.HIT_BOX_BREADTH, 24).set(Skill.RECOVERY_TIME, 12).set(Skill.POINT_COUNT, 1).set(Skill.MAX_PROGRESS, 8)
                .set(Skill.REPEAT_COUNT, 1).set(Skill.SCREEN_EFFECT_CHANCE, 30).set(Skill.ELEMENT, 0);
        s.description = "\u51fa\u62f3\u4f24\u654c,\u5355\u4f53.";
        s.expCost = 200;
        skills[1] = s;
        s = new Skill(2, "\u4f0f\u864e\u8df3");                                         // 伏虎跳: the hop
        s.prereqId = 1;
        s.prereqLevel = 1;
        s.set(Skill.SLOT, 9).set(Skill.BIND_TYPE, 72).set(Skill.LAUNCH_TICK, 2).set(Skill.RANGE, 1).set(Skill.HIT_TICK, 1)
                .set(Skill.RECOVERY_TIME, 20).set(Skill.POINT_COUNT, 1).set(Skill.MAX_PROGRESS, 8).set(Skill.REPEAT_COUNT, 1)
                .set(Skill.SCREEN_EFFECT_CHANCE, 40).set(Skill.ELEMENT, 2);
        s.description = "\u8df3\u8d77\u51fb\u6253\u5468\u56f4\u7684\u654c\u4eba.";
        s.expCost = 400;
        skills[2] = s;
        s = new Skill(3, "\u91d1\u521a\u6307");                                         // 金刚指: charged
        s.tier = 10;
        s.set(Skill.GROUP, 1).set(Skill.SLOT, 6).set(Skill.CATEGORY, 4).set(Skill.QUALITY, 1).set(Skill.SKILL_A, 10)
                .set(Skill.LAUNCH_TICK, 2).set(Skill.RANGE, 1).set(Skill.HIT_TICK, 2).set(Skill.HIT_BOX_LENGTH, 60).set(Skill.HIT_BOX_BREADTH, 24)
                .set(Skill.RECOVERY_TIME, 30).set(Skill.POINT_COUNT, 1).set(Skill.CAST_STYLE, 3).set(Skill.MAX_PROGRESS, 8)
                .set(Skill.REPEAT_COUNT, 1).set(Skill.SCREEN_EFFECT_CHANCE, 60).set(Skill.DAMAGE_TYPE, 1).set(Skill.ELEMENT, 4);
        s.description = "\u84c4\u529b\u540e\u53d1\u51fa,\u4f24\u5bb3\u8f83\u9ad8.";
        s.expCost = 800;
        skills[3] = s;
        s = new Skill(4, "\u8fbe\u6469\u5251\u6cd5");                                   // 达摩剑法: dear
        s.levelReq = 10;
        s.set(Skill.SLOT, 12).set(Skill.CATEGORY, 1).set(Skill.QUALITY, 2).set(Skill.LAUNCH_TICK, 2).set(Skill.RANGE, 1)
                .set(Skill.HIT_TICK, 2).set(Skill.HIT_BOX_LENGTH, 50).set(Skill.HIT_BOX_BREADTH, 40).set(Skill.RECOVERY_TIME, 24)
                .set(Skill.POINT_COUNT, 1).set(Skill.MAX_PROGRESS, 8).set(Skill.REPEAT_COUNT, 1).set(Skill.SCREEN_EFFECT_CHANCE, 80)
                .set(Skill.ELEMENT, 3);
        s.description = "\u5251\u6c14\u7eb5\u6a2a,\u7fa4\u4f53.";
        s.expCost = 20000;
        s.moneyCost = 300;
        skills[4] = s;
        s = new Skill(5, "\u6613\u7b4b\u7ecf(\u88ab\u52a8)");                          // 易筋经(被动)
        s.key = 74;
        s.set(Skill.FRIENDLY, 1).set(Skill.POINT_COUNT, 1).set(Skill.DAMAGE_TYPE, 1).set(Skill.ELEMENT, 1);
        s.description = "\u51cf\u5c11\u5185\u529b\u6d88\u8017.";
        s.expCost = 300;
        skills[5] = s;
        s = new Skill(6, "\u91d1\u949f\u7f69");                                         // 金钟罩: on oneself
        s.set(Skill.FRIENDLY, 1).set(Skill.GROUP, 1).set(Skill.SLOT, 6).set(Skill.CATEGORY, 1).set(Skill.QUALITY, 3)
                .set(Skill.LAUNCH_TICK, 2).set(Skill.RANGE, 1).set(Skill.RECOVERY_TIME, 40).set(Skill.POINT_COUNT, 1)
                .set(Skill.MAX_PROGRESS, 8).set(Skill.REPEAT_COUNT, 1).set(Skill.DAMAGE_TYPE, 1).set(Skill.ELEMENT, 2);
        s.description = "\u62a4\u4f53\u795e\u529f.";
        s.expCost = 500;
        skills[6] = s;
        String[] points = {"\u767e\u4f1a", "\u795e\u5ead", "\u5370\u5802", "\u4eba\u4e2d", "\u5929\u7a81",
            "\u81bb\u4e2d", "\u4e2d\u8118", "\u795e\u9619", "\u6c14\u6d77", "\u5173\u5143", "\u4e2d\u6781",
            "\u66f2\u9aa8", "\u4f1a\u9634", "\u957f\u5f3a", "\u547d\u95e8", "\u81f3\u9633", "\u5927\u690e",
            "\u98ce\u5e9c", "\u54d1\u95e8", "\u80a9\u4e95"};
        for (int i = 0; i < points.length; i++) {
            s = new Skill(41 + i, points[i]);
            if (i > 0) {
                s.prereqId = (short) (40 + i);
                s.prereqLevel = 1;
            }
            s.set(Skill.FRIENDLY, 1);
            s.maxLevel = 3;
            s.expCost = 100 + 20 * i;       // zhenqi
            s.moneyCost = 80;               // success rate %
            s.description = "\u6253\u901a\u540e\u589e\u52a0\u6c14\u8840.";
            skills[41 + i] = s;
        }
    }

    /** Items of the shops and the bag: {id, name, text, price, use type (PlayerCharacter.useItem;
     *  sent in the item record's state field, read when the item is put on the hotbar), cooldown
     *  in game ticks (12 a second; 0 none, sent after the skill table)}. */
    static final Object[][] itemRows = {
        {1001, "\u91d1\u521b\u836f", "\u6062\u590d100\u6c14\u8840.", 10, 10, 60},                   // 金创药
        {1002, "\u56de\u6c14\u4e39", "\u6062\u590d100\u5185\u529b.", 12, 11, 60},                   // 回气丹
        {1003, "\u98de\u884c\u7b26", "\u4f20\u9001\u5230\u4e16\u754c\u5730\u56fe\u4e0a\u7684\u57ce.", 50, 17, 0},
        {1004, "\u5e78\u8fd0\u5b9d\u7bb1", "\u6253\u5f00\u62bd\u5956.", 30, 19, 0},               // 幸运宝箱
        {1005, "\u6539\u540d\u5361", "\u66f4\u6539\u89d2\u8272\u6635\u79f0.", 20, 16, 0},         // 改名卡
        {1006, "\u5efa\u5e2e\u4ee4", "\u521b\u5efa\u5e2e\u6d3e.", 100, 32, 0},                   // 建帮令
        {1007, "\u5e2e\u6d3e\u6539\u540d\u4ee4", "\u5e2e\u4e3b\u7ed9\u5e2e\u6d3e\u6539\u540d.", 50, 106, 0}};   // 帮派改名令

    static Object[] item(int id) {
        for (Object[] row : itemRows) {
            if ((Integer) row[0] == id) {
                return row;
            }
        }
        return new Object[] {id, "\u7269\u54c1" + id, "", 1, 0};
    }

    static String itemName(int id) { return (String) item(id)[1]; }

    public static void main(String[] args) throws IOException {
        buildWorld();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            log("stand-in server listening on localhost:" + port);
            timer.scheduleAtFixedRate(StandInServer::standInChat, 40, 45, TimeUnit.SECONDS);
            int next = 1;
            while (true) {
                Socket socket = server.accept();
                Thread t = new Thread(new Client(socket, next++));
                t.setDaemon(true);
                t.start();
            }
        }
    }

    static void log(String text) {
        System.out.println(text);
        System.out.flush();
    }

    static boolean isStandIn(String name) {
        for (String[] p : standInPlayers) {
            if (p[0].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static Client online(String name) {
        for (Client c : clients) {
            if (c.role() != null && c.role().nickname.equals(name)) {
                return c;
            }
        }
        return null;
    }

    static int lineIndex;

    /** Every 45 s one of the stand-in players says something on the world or region channel. */
    static void standInChat() {
        String[] lines = {"\u6709\u4eba\u7ec4\u961f\u6253\u91ce\u72d7\u5417?", "\u6446\u644a\u5356\u91d1\u521b\u836f,\u4fbf\u5b9c\u5566!",
            "\u9752\u9f99\u5e2e\u62db\u4eba,\u6b22\u8fce\u52a0\u5165.", "\u65b0\u624b\u6751\u7684\u8001\u6751\u957f\u5728\u54ea\u91cc?"};
        int i = lineIndex++;
        String[] p = standInPlayers[i % 2];
        for (Client c : clients) {
            c.chatLine(i % 2 == 0 ? CHAT_WORLD : CHAT_REGION, p[0] + p[1], lines[i % lines.length]);
        }
    }

    // ------------------------------------------------------------------ one client

    /** One connected client; its thread reads the messages and answers them. */
    static class Client implements Runnable {
        final Socket socket;
        final int id;
        DataOutputStream out;
        Account account;        // the logged-in account, or null
        volatile boolean inWorld;
        /** This client's monsters on its map: {slot, type index, hp, x, y}, by uid. */
        final Map<Long, int[]> monsters = new LinkedHashMap<>();
        long nextUid = 1;
        final List<String> team = new ArrayList<>();    // team members besides oneself
        final List<String> ride = new ArrayList<>();    // ride partners besides oneself
        final boolean[] leads = new boolean[2];         // leads its team, its ride
        final Object sendLock = new Object();

        Client(Socket socket, int id) { this.socket = socket; this.id = id; }

        Role role() { return account == null ? null : account.role; }

        public void run() {
            log("client " + id + " connected from " + socket.getRemoteSocketAddress());
            clients.add(this);
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    int length;
                    try {
                        length = in.readInt();
                    } catch (EOFException e) {
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    DataInputStream msg = new DataInputStream(new ByteArrayInputStream(body));
                    int code = length >= 2 ? msg.readShort() : -1;
                    log("client " + id + " <- code " + code + " length " + length);
                    try {
                        synchronized (this) {
                            handle(code, msg);
                        }
                    } catch (IOException e) {
                        log("client " + id + " code " + code + ": cannot read it: " + e);
                    }
                }
            } catch (IOException e) {
                log("client " + id + ": " + e);
            }
            clients.remove(this);
            log("client " + id + " disconnected");
        }

        /** One case per message code; unknown codes are logged and ignored. */
        void handle(int code, DataInputStream in) throws IOException {
            switch (code) {
                case LOGIN:
                    login(in);
                    break;
                case REGISTER:
                case REGISTER_WITH_NICKNAME:
                    register(code, in);
                    break;
                case CREATE_ROLE:
                    createRole(in);
                    break;
                default:
                    if (role() == null) {
                        log("client " + id + " code " + code + ": not in the world, ignored");
                        return;
                    }
                    handleInWorld(code, in);
            }
        }

        void handleInWorld(int code, DataInputStream in) throws IOException {
            switch (code) {
                case MAP:
                    enterMap(in);
                    break;
                case SCENE_LOADED:
                    log("client " + id + " scene loaded: map " + in.readInt());
                    break;
                case SCENE_ACK:
                    log("client " + id + " map read (1010 " + in.readByte() + " " + in.readByte() + " " + in.readBoolean() + "), no answer");
                    break;
                case ITEM_USE:
                    itemUse(in);
                    break;
                case PROFILE:
                    profile(in.readUTF());
                    break;
                case LEVEL_UP:
                    levelUp();
                    break;
                case POINTS:
                    points(in);
                    break;
                case SETTINGS:
                    log("client " + id + " settings: " + in.readByte() + " " + in.readByte() + " " + in.readByte()
                            + " " + in.readByte() + " " + in.readByte() + " " + in.readByte() + " " + in.readByte());
                    break;
                case FRIEND_LIST:
                    in.readByte();
                    friendList(in.readByte());
                    break;
                case TARGET:
                    target(in.readInt());
                    break;
                case DIALOG:
                    dialog(in.readInt());
                    break;
                case DIALOG_REPLY:
                    dialogReply(in);
                    break;
                case SKILL_BOARD:
                    skillBoard(in.readByte());
                    break;
                case WORLD_MAP:
                    worldMap(in.readByte());
                    break;
                case MAP_CLOSED:
                    log("client " + id + " world map closed: " + in.readByte());
                    break;
                case CHAT:
                    chat(in.readByte(), in.readUTF(), in.readUTF());
                    break;
                case FRIEND:
                    friend(in.readUTF(), in.readByte(), in.readByte());
                    break;
                case TEAM:
                    team(in.readByte(), in.readByte(), in.readUTF());
                    break;
                case KICK:
                    in.readInt();
                    in.readInt();
                    kick(in.readUTF());
                    break;
                case GUILD:
                    guild(in.readByte(), in.readInt(), in.readUTF());
                    break;
                case GUILD_REQUEST:
                    guildRequest(in.readByte(), in.readUTF());
                    break;
                case GUILD_LEAVE:
                    guildLeave();
                    break;
                case GUILD_MEMBERS:
                    guildMembers(in.readInt());
                    break;
                case HOTBAR:
                    hotbar(in);
                    break;
                case TRAIN:
                    train(in);
                    break;
                case COMBAT_MODE:
                    log("client " + id + " combat mode message, no answer");
                    break;
                case RENAME:
                    rename(in.readShort(), in.readUTF(), in.readUTF());
                    break;
                case STALL:
                    stall(in.readUTF());
                    break;
                case EXCHANGE:
                    reply(EXCHANGE, 1, in.readUTF() + "\u62d2\u7edd\u4e86\u4ea4\u6362.");           // refused the exchange
                    break;
                case DUEL:
                    in.readByte();
                    reply(DUEL, 1, in.readUTF() + "\u62d2\u7edd\u4e86\u51b3\u6597.");               // refused the duel
                    break;
                case REPORT:
                    report(in);
                    break;
                default:
                    log("client " + id + " code " + code + ": no handler, ignored");
            }
        }

        // ---------------------------------------------------------- accounts

        /** 1017: UTF account, password, phone, mcId, referral, boolean, UTF extra, channel.
         *  1018: UTF account, password, nickname, phone, mcId, referral, channel.
         *  Reply (same code): byte result (0 made, 1 refused), UTF text. */
        void register(int code, DataInputStream in) throws IOException {
            String name = in.readUTF();
            String password = in.readUTF();
            String nickname = code == REGISTER_WITH_NICKNAME ? in.readUTF() : "";
            Account created = new Account(name, password);
            created.nickname = nickname;
            if (accounts.putIfAbsent(name, created) != null) {
                log("client " + id + " register " + name + ": account exists, refused");
                reply(code, 1, "\u5e10\u53f7\u5df2\u5b58\u5728.");              // the account exists
                return;
            }
            log("client " + id + " register " + name + ": created");
            reply(code, 0, "\u6ce8\u518c\u6210\u529f,\u8bf7\u767b\u5f55.");     // registered, please log in
        }

        /** 1001: UTF account, UTF password. Reply: byte result (0 ok with a role, 1 ok without a
         *  role, 2 refused), UTF text; after 0 the world-entry messages. */
        void login(DataInputStream in) throws IOException {
            String name = in.readUTF();
            String password = in.readUTF();
            Account found = accounts.get(name);
            if (found == null || !found.password.equals(password)) {
                log("client " + id + " login " + name + ": refused");
                reply(LOGIN, 2, "\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef.");   // wrong account or password
                return;
            }
            account = found;
            if (found.role == null) {
                log("client " + id + " login " + name + ": ok, no role");
                reply(LOGIN, 1, "\u8bf7\u521b\u5efa\u89d2\u8272.");              // please create a role
                return;
            }
            log("client " + id + " login " + name + ": ok, role " + found.role.nickname);
            reply(LOGIN, 0, "\u767b\u5f55\u6210\u529f.");                       // logged in
            enterWorld();
        }

        /** 1019: byte sex, byte faction, byte colorIndex, byte hairstyle, UTF nickname.
         *  Reply: byte result (0 made), UTF text; after 0 the world-entry messages. */
        void createRole(DataInputStream in) throws IOException {
            Role role = new Role();
            role.sex = in.readByte();
            role.faction = in.readByte();
            role.colorIndex = in.readByte();
            role.hairstyle = in.readByte();
            role.nickname = in.readUTF();
            if (account == null) {
                log("client " + id + " create role: not logged in, refused");
                reply(CREATE_ROLE, 1, "\u8bf7\u5148\u767b\u5f55.");               // log in first
                return;
            }
            if (isStandIn(role.nickname) || findRole(role.nickname) != null) {
                log("client " + id + " create role " + role.nickname + ": name taken, refused");
                reply(CREATE_ROLE, 1, "\u6635\u79f0" + role.nickname + "\u5df2\u88ab\u4f7f\u7528.");   // nickname taken
                return;
            }
            role.learned.put((short) 1, 1);
            role.learned.put((short) 6, 1);
            role.learned.put((short) 41, 1);
            role.bag.put(1001, 5);
            role.bag.put(1002, 5);
            role.bag.put(1004, 1);
            role.bag.put(1005, 1);
            role.bag.put(1006, 1);
            role.bag.put(1007, 1);
            role.storage.put(1003, 2);
            role.inviteCode = Integer.toString(100000 + rolesMade.incrementAndGet());
            account.role = role;
            account.nickname = role.nickname;
            log("client " + id + " create role " + role.nickname + " for " + account.name + " (sex " + role.sex + ", faction "
                + role.faction + ", colour " + role.colorIndex + ", hairstyle " + role.hairstyle + ", invite code "
                + role.inviteCode + ")");
            reply(CREATE_ROLE, 0, "\u89d2\u8272\u521b\u5efa\u6210\u529f.");      // role made
            enterWorld();
        }

        /** Sent after login 0 and after create role 0: skill table, learned skills, own role, map. */
        void enterWorld() throws IOException {
            inWorld = true;
            send(skillTable());
            send(learnedSkills());
            send(ownRole());
            sendMap(role().mapId, -1);
        }

        // ---------------------------------------------------------- world entry and maps

        /** 1007: short maxId, then per id 1..maxId: UTF name, 3 x (short prereq id, byte level),
         *  byte levelReq, byte tier, short base value, 35 bytes (PlayerCharacter.loadSkillTable); then the
         *  item cooldowns (GameView.itemCooldowns): short n, n x (short item id, short ticks). */
        byte[] skillTable() throws IOException {
            Msg m = new Msg(SKILL_TABLE);
            m.out.writeShort(skills.length - 1);
            for (int i = 1; i < skills.length; i++) {
                Skill s = skills[i] != null ? skills[i] : new Skill(i, "-");
                m.out.writeUTF(s.name);
                m.out.writeShort(s.prereqId);
                m.out.writeByte(s.prereqLevel);
                m.out.writeShort(-1);
                m.out.writeByte(0);
                m.out.writeShort(-1);
                m.out.writeByte(0);
                m.out.writeByte(s.levelReq);
                m.out.writeByte(s.tier);
                m.out.writeShort(s.baseValue);
                m.out.write(s.b);
            }
            List<Object[]> cooling = new ArrayList<>();
            for (Object[] row : itemRows) {
                if ((Integer) row[5] > 0) {
                    cooling.add(row);
                }
            }
            m.out.writeShort(cooling.size());
            for (Object[] row : cooling) {
                m.out.writeShort((Integer) row[0]);
                m.out.writeShort((Integer) row[5]);
            }
            return m.bytes();
        }

        /** 1008: short n, n x (short skill id, byte key, byte level) (PlayerCharacter.loadStats). */
        byte[] learnedSkills() throws IOException {
            Msg m = new Msg(LEARNED_SKILLS);
            m.out.writeShort(role().learned.size());
            for (Map.Entry<Short, Integer> e : role().learned.entrySet()) {
                m.out.writeShort(e.getKey());
                m.out.writeByte(skills[e.getKey()].key);
                m.out.writeByte(e.getValue());
            }
            return m.bytes();
        }

        /** 1002: UTF name, byte faction (sprite type 0..3), byte sex (class id), byte colour
         *  (GameView.personalColors index), int own id, short stat block size, byte n, n x (byte stat
         *  index, int value), 9 ints + 9 bytes (the look, as RoleCreateScreen's preview draws it),
         *  byte bag slots, byte storage slots, then the hotbar kept from 4204: 16 x (int id, byte
         *  tier, byte stock (items: the bag's count), byte use type (items)); byte sex code (the sex),
         *  byte role code (the faction), boolean gender flag (sex 1): the own chat line's label; UTF
         *  invite code (玩家推荐). */
        byte[] ownRole() throws IOException {
            Role r = role();
            Msg m = new Msg(OWN_ROLE);
            m.out.writeUTF(r.nickname);
            m.out.writeByte(Math.max(0, Math.min(3, r.faction)));
            m.out.writeByte(Math.max(0, Math.min(1, r.sex)));
            m.out.writeByte(Math.max(0, Math.min(58, r.colorIndex)));
            m.out.writeInt(1000 + id);
            m.out.writeShort(60);
            int[][] stats = {{4, r.exp}, {12, 0}, {14, r.level}, {16, r.hp}, {20, r.maxHp}, {24, r.mana},
                {26, r.maxMana}, {36, r.points}, {38, 30}, {48, 30}};
            m.out.writeByte(stats.length);
            for (int[] s : stats) {
                m.out.writeByte(s[0]);
                m.out.writeInt(s[1]);
            }
            for (int i = 0; i < 9; i++) {
                m.out.writeInt(i == 0 ? WEAPON_LOOK[r.sex == 1 ? 1 : 0][Math.max(0, Math.min(3, r.faction))] : 1000);
            }
            for (int i = 0; i < 9; i++) {
                m.out.writeByte(0);
            }
            m.out.writeByte(r.bagSlots);
            m.out.writeByte(r.storageSlots);
            for (int[] slot : r.hotbar) {
                boolean item = slot[1] == 1;
                m.out.writeInt(slot[0]);
                m.out.writeByte(slot[1]);
                m.out.writeByte(item ? Math.min(127, r.bag.getOrDefault(slot[0], 0)) : 0);
                m.out.writeByte(item ? (Integer) item(slot[0])[4] : 0);
            }
            m.out.writeByte(r.sex);
            m.out.writeByte(r.faction);
            m.out.writeBoolean(r.sex == 1);
            m.out.writeUTF(r.inviteCode);
            return m.bytes();
        }

        /** 1003 C->S: byte mode (0 teleport, 1 back to the city, 4 notice jump), int scene, short entry. */
        void enterMap(DataInputStream in) throws IOException {
            byte mode = in.readByte();
            int scene = in.readInt();
            short entry = in.readShort();
            int to = mode == 1 ? 1 : scene;
            if (to < 1 || to >= maps.length) {
                log("client " + id + " enter map " + scene + ": no such map, town instead");
                to = 1;
            }
            sendMap(to, mode == 4 ? entry : -1);
        }

        /** Map type 1, its stage 2 at once, then the monsters (1009). */
        void sendMap(int mapId, int entryTile) throws IOException {
            GameMap map = maps[mapId];
            role().mapId = mapId;
            int spawn = entryTile >= 0 && !map.isBlocked(entryTile) ? entryTile : map.spawnTile;
            send(mapLayout(map, spawn));
            send(mapStage2(map));
            monsters.clear();
            List<Long> entering = new ArrayList<>();
            for (int[] sp : map.spawns) {
                long uid = ((long) mapId << 32) | nextUid++;
                int[] mon = {sp[0], sp[1], map.types[sp[1]].maxHp, sp[2], sp[3]};
                monsters.put(uid, mon);
                entering.add(uid);
            }
            send(monstersEntering(entering));
        }

        /** 1003 type 1 (MapLoader.loadState): byte 1, int returnMap, int currentMap, short lastIndex,
         *  short, UTF status text, byte sceneType, byte sceneSubType, short warp tile, short,
         *  4 x (short, short, UTF), short, byte rows, byte cols, byte layers (1), rows*cols x short
         *  tile (bit 15 blocked); then short, 3 x short 0 (no collision lists), short n + n x short
         *  blocked tile, short 0 (tile ids), byte 0 (picture from /map/<id>.yy), short spawn tile,
         *  UTF loading text. */
        byte[] mapLayout(GameMap map, int spawn) throws IOException {
            Msg m = new Msg(MAP);
            DataOutputStream o = m.out;
            o.writeByte(1);
            o.writeInt(map.id);
            o.writeInt(map.id);
            o.writeShort(0);
            o.writeShort(0);
            o.writeUTF(map.name);
            o.writeByte(map.sceneType);
            o.writeByte(0);
            o.writeShort(spawn);
            o.writeShort(0);
            for (int i = 0; i < 4; i++) {
                o.writeShort(0);
                o.writeShort(0);
                o.writeUTF("");
            }
            o.writeShort(0);
            o.writeByte(map.rows);
            o.writeByte(map.cols);
            o.writeByte(1);
            for (short t : map.tiles) {
                o.writeShort(t);
            }
            o.writeShort(0);
            for (int i = 0; i < 3; i++) {
                o.writeShort(0);
            }
            o.writeShort(map.blockedList.size());
            for (short t : map.blockedList) {
                o.writeShort(t);
            }
            o.writeShort(0);
            o.writeByte(0);
            o.writeShort(spawn);
            o.writeUTF("\u6b63\u5728\u8fdb\u5165" + map.name + "...");
            return m.bytes();
        }

        /** 1003 stage 2 (MapLoader.loadStage2): byte monster types, per type short type id, UTF name,
         *  byte level, int power, byte speed, byte defense, byte weight, byte width, byte height,
         *  byte role (1 aggressive), animation set (no inline sprites); NPC block: byte 1, animation
         *  set, byte n, n x (short mode, UTF label, short x, short y, byte layer, byte count, byte
         *  limit, byte kind, short port = dialog id, UTF host); object block: byte 1, byte 0 (files),
         *  byte n, n x (short mode, short x, short y, byte layer, byte count, byte limit); byte
         *  monster slots. */
        byte[] mapStage2(GameMap map) throws IOException {
            Msg m = new Msg(MAP);
            DataOutputStream o = m.out;
            o.writeByte(2);
            o.writeByte(map.types.length);
            for (MonsterType t : map.types) {
                o.writeShort(t.typeId);
                o.writeUTF(t.name);
                o.writeByte(t.level);
                o.writeInt(t.power);
                o.writeByte(t.speed);
                o.writeByte(t.defense);
                o.writeByte(t.weight);
                o.writeByte(t.width);
                o.writeByte(t.height);
                o.writeByte(t.role);
                animationSet(o, t.width, t.height, 67);
            }
            // A map without an NPC or object still sends both blocks, with no records: an empty
            // block (byte 0) would leave the last map's records in place.
            o.writeByte(1);
            animationSet(o, 16, 24, 1);
            if (map.npcName != null) {
                o.writeByte(1);
                o.writeShort(map.npcDialog);
                o.writeUTF(map.npcName);
                o.writeShort(map.npcX);
                o.writeShort(map.npcY);
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(0);
                o.writeShort(map.npcDialog);
                o.writeUTF("");
            } else {
                o.writeByte(0);
            }
            o.writeByte(1);
            o.writeByte(0);
            if (map.hasObject) {
                o.writeByte(1);
                o.writeShort(1);
                o.writeShort(3 * 16);
                o.writeShort(12 * 16);
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(0);
            } else {
                o.writeByte(0);
            }
            o.writeByte(map.spawns.size());
            return m.bytes();
        }

        /** An animation set (TileMap.parseMap): one sprite (0, 0, w, h), margins (0, 0, w, h), one
         *  cell drawing sprite 0 at (0, 0) with hit box (0, 0, w, h), no extras, layers of one frame. */
        void animationSet(DataOutputStream o, int w, int h, int layers) throws IOException {
            o.writeShort(1);
            o.writeInt(w << 18 | h << 25);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(w);
            o.writeByte(h);
            o.writeShort(1);
            o.writeByte(0);
            o.writeByte(1);
            o.writeInt(0);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(w);
            o.writeByte(h);
            o.writeShort(layers);
            for (int i = 0; i < layers; i++) {
                o.writeByte(1);
                o.writeShort(0);
                o.writeByte(3);
            }
        }

        /** 1009: byte n, n x (byte slot, long uid, byte type index, short x, short y). */
        byte[] monstersEntering(List<Long> uids) throws IOException {
            Msg m = new Msg(MONSTERS);
            m.out.writeByte(uids.size());
            for (long uid : uids) {
                int[] mon = monsters.get(uid);
                m.out.writeByte(mon[0]);
                m.out.writeLong(uid);
                m.out.writeByte(mon[1]);
                m.out.writeShort(mon[3]);
                m.out.writeShort(mon[4]);
            }
            return m.bytes();
        }

        /** 2008: a warp target chosen in a dialog (state 121): enter that map. */
        void target(int n) throws IOException {
            log("client " + id + " warp target " + n);
            if (n >= 1 && n < maps.length) {
                sendMap(n, -1);
            } else {
                send(textPage(DIALOG, "\u6ca1\u6709\u8fd9\u4e2a\u76ee\u7684\u5730."));            // no such place
            }
        }

        // ---------------------------------------------------------- fight

        /** 8301 C->S: short map, byte code, byte facing, byte direction, int a, int b, int c, short -1,
         *  short x, short y, then by code: 5 (melee hit) long uid; 8 (skill) b x long uid; 16
         *  (a monster attacks) long uid. S->C 8301: byte n, n x (long uid, byte HP 0..127, short damage), then
         *  byte m, m x (long attacker uid, short damage, int own HP) for hits on the player. */
        void report(DataInputStream in) throws IOException {
            in.readShort();
            byte code = in.readByte();
            in.readByte();
            in.readByte();
            int a = in.readInt();
            int b = in.readInt();
            in.readInt();
            in.readShort();
            in.readShort();
            in.readShort();
            List<Long> hit = new ArrayList<>();
            int damage = 0;
            if (code == 5 && in.available() >= 8) {
                hit.add(in.readLong());
                damage = 12;
            } else if (code == 8) {
                for (int i = 0; i < b && in.available() >= 8; i++) {
                    hit.add(in.readLong());
                }
                Skill s = a > 0 && a < skills.length ? skills[a] : null;
                Integer level = role().learned.get((short) a);
                damage = s == null ? 10 : s.b[Skill.SCREEN_EFFECT_CHANCE] + 5 * (level == null ? 0 : level - 1);
            } else if (code == 16 && in.available() >= 8) {
                monsterAttacks(in.readLong());
                return;
            } else {
                log("client " + id + " report code " + code + ", no answer");
                return;
            }
            if (hit.isEmpty()) {
                log("client " + id + " report code " + code + " without hits, no answer");
                return;
            }
            Msg m = new Msg(REPORT);
            int n = 0;
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            DataOutputStream l = new DataOutputStream(list);
            for (long uid : hit) {
                int[] mon = monsters.get(uid);
                if (mon == null || mon[2] <= 0) {
                    continue;
                }
                MonsterType t = maps[role().mapId].types[mon[1]];
                mon[2] = Math.max(0, mon[2] - damage);
                int hp = mon[2] * 127 / t.maxHp;
                if (mon[2] > 0 && hp == 0) {
                    hp = 1;
                }
                log("client " + id + " hits " + t.name + " " + uid + " for " + damage + ": HP " + mon[2] + "/" + t.maxHp);
                l.writeLong(uid);
                l.writeByte(hp);
                l.writeShort(damage);
                n++;
                if (mon[2] == 0) {
                    role().kills.merge(t.name, 1, Integer::sum);
                    role().exp += t.exp;
                    respawnLater(uid, role().mapId);
                }
            }
            m.out.writeByte(n);
            m.out.write(list.toByteArray());
            m.out.writeByte(0);
            send(m.bytes());
        }

        /** A monster hit the player: the player's HP drops; at 0 it comes back full. */
        void monsterAttacks(long uid) throws IOException {
            int[] mon = monsters.get(uid);
            if (mon == null || mon[2] <= 0) {
                return;
            }
            MonsterType t = maps[role().mapId].types[mon[1]];
            Role r = role();
            int damage = Math.max(1, t.attack);
            r.hp -= damage;
            boolean down = r.hp <= 0;
            if (down) {
                r.hp = r.maxHp;
            }
            log("client " + id + " " + t.name + " hits the player for " + damage + ": HP " + r.hp + "/" + r.maxHp);
            Msg m = new Msg(REPORT);
            m.out.writeByte(0);
            m.out.writeByte(1);
            m.out.writeLong(uid);
            m.out.writeShort(damage);
            m.out.writeInt(r.hp);
            send(m.bytes());
            if (down) {
                chatLine(CHAT_SYSTEM, "\u7cfb\u7edf", "\u4f60\u88ab" + t.name + "\u51fb\u5012,\u5df2\u6062\u590d\u6c14\u8840.");
            }
        }

        /** A dead monster comes back at its place 10 s later, with a new uid (1009). */
        void respawnLater(long uid, int mapId) {
            timer.schedule(() -> {
                synchronized (this) {
                    int[] mon = monsters.remove(uid);
                    if (mon == null || role() == null || role().mapId != mapId || !clients.contains(this)) {
                        return;
                    }
                    long fresh = ((long) mapId << 32) | nextUid++;
                    mon[2] = maps[mapId].types[mon[1]].maxHp;
                    monsters.put(fresh, mon);
                    try {
                        send(monstersEntering(List.of(fresh)));
                    } catch (IOException e) {
                        log("client " + id + ": " + e);
                    }
                }
            }, 10, TimeUnit.SECONDS);
        }

        // ---------------------------------------------------------- chat, friends, team, guild

        /** 3001 C->S: byte type, UTF target (private chat), UTF text. Relayed as 3001 S->C: byte type,
         *  UTF sender as "name[tags]", UTF text; private lines go to the target and back to the sender. */
        void chat(byte type, String target, String text) throws IOException {
            String sender = role().nickname + tags();
            log("client " + id + " chat type " + type + " to '" + target + "': " + text);
            if (type == CHAT_PRIVATE) {
                chatLine(type, sender, text);
                Client other = online(target.trim());
                if (other != null && other != this) {
                    other.chatLine(type, sender, text);
                } else if (isStandIn(target.trim())) {
                    chatLine(type, target.trim() + "[]", "\u4f60\u597d," + role().nickname + "!\u6211\u662f\u66ff\u8eab\u73a9\u5bb6.");
                } else {
                    chatLine(CHAT_SYSTEM, "\u7cfb\u7edf", target + "\u4e0d\u5728\u7ebf.");            // not online
                }
                return;
            }
            if (type == CHAT_TEAM || type == CHAT_GUILD) {
                chatLine(type, sender, text);
                if (type == CHAT_TEAM && !team.isEmpty() && isStandIn(team.get(0))) {
                    chatLine(type, team.get(0) + "[]", "\u6536\u5230!");                          // got it
                }
                return;
            }
            for (Client c : clients) {
                if (c.inWorld) {
                    c.chatLine(type, sender, text);
                }
            }
            // A stand-in player answers a world or region line 2 s later, on the same channel.
            if (type == CHAT_WORLD || type == CHAT_REGION) {
                String[] p = standInPlayers[type];
                String name = role().nickname;
                timer.schedule(() -> chatLine(type, p[0] + p[1], name + ",\u6211\u770b\u5230\u4f60\u7684\u6d88\u606f\u4e86."),
                        2, TimeUnit.SECONDS);
            }
        }

        String tags() {
            StringBuilder t = new StringBuilder();
            if (role().guildLeader) {
                t.append("[\u5e2e\u4e3b]");
            }
            return t.length() == 0 ? "[]" : t.toString();
        }

        /** 3001 S->C: byte type, UTF sender, UTF text. */
        void chatLine(byte type, String sender, String text) {
            if (!inWorld) {
                return;
            }
            try {
                Msg m = new Msg(CHAT);
                m.out.writeByte(type);
                m.out.writeUTF(sender);
                m.out.writeUTF(text);
                send(m.bytes());
            } catch (IOException e) {
                log("client " + id + ": " + e);
            }
        }

        /** 2004 S->C list: byte 0, UTF "", byte kind (0 friends, 1 block list), byte n, n x (kind 0:
         *  UTF name, byte online, byte, byte, byte; kind 1: UTF name, byte, byte). */
        void friendList(byte kind) throws IOException {
            List<String> names = kind == 0 ? role().friends : role().blocked;
            Msg m = new Msg(FRIEND_LIST);
            m.out.writeByte(0);
            m.out.writeUTF("");
            m.out.writeByte(kind);
            m.out.writeByte(names.size());
            for (String name : names) {
                m.out.writeUTF(name);
                if (kind == 0) {
                    m.out.writeByte(isStandIn(name) || online(name) != null ? 1 : 0);
                    m.out.writeByte(0);
                }
                m.out.writeByte(0);
                m.out.writeByte(0);
            }
            send(m.bytes());
        }

        /** 3003 C->S: UTF name, byte list (0 friends, 1 block list), byte action (0 add, 1 remove).
         *  S->C 3003: byte 0, UTF "", UTF result text, UTF name, byte list, byte action; or byte 1,
         *  UTF text when refused. */
        void friend(String name, byte list, byte action) throws IOException {
            List<String> names = list == 0 ? role().friends : role().blocked;
            String what = list == 0 ? "\u597d\u53cb\u5217\u8868" : "\u5c4f\u853d\u5217\u8868";   // friend list / block list
            Msg m = new Msg(FRIEND);
            if (action == 0 && !isStandIn(name) && findRole(name) == null) {
                m.out.writeByte(1);
                m.out.writeUTF("\u6ca1\u6709\u73a9\u5bb6" + name + ".");                        // no such player
            } else if (action == 0 && (names.contains(name) || name.equals(role().nickname))) {
                m.out.writeByte(1);
                m.out.writeUTF(name + "\u5df2\u5728" + what + "\u4e2d.");
            } else {
                if (action == 0) {
                    names.add(name);
                } else {
                    names.remove(name);
                }
                m.out.writeByte(0);
                m.out.writeUTF("");
                m.out.writeUTF((action == 0 ? "\u5df2\u5c06" + name + "\u52a0\u5165" : "\u5df2\u5c06" + name + "\u4ece")
                        + what + (action == 0 ? "." : "\u4e2d\u5220\u9664."));
                m.out.writeUTF(name);
                m.out.writeByte(list);
                m.out.writeByte(action);
            }
            send(m.bytes());
        }

        Role findRole(String name) {
            for (Account a : accounts.values()) {
                if (a.role != null && a.role.nickname.equals(name)) {
                    return a.role;
                }
            }
            return null;
        }

        /** 3501 C->S: byte sub (0 team, 1 ride), byte type (0 join, 1 invite, 2 leave), UTF name.
         *  S->C 3501: the members, own name included (FriendListReader.readList): byte n, n x (UTF
         *  name, short x, short y, short w, short h, byte, byte, 9 ints, 9 bytes); boolean leader:
         *  the one who invited into the group leads it, the one who joined does not. */
        void team(byte sub, byte type, String name) throws IOException {
            List<String> group = sub == 0 ? team : ride;
            if (type == 2) {
                group.clear();
            } else if (!group.contains(name) && !name.equals(role().nickname)) {
                if (!isStandIn(name) && online(name) == null) {
                    chatLine(CHAT_SYSTEM, "\u7cfb\u7edf", name + "\u4e0d\u5728\u7ebf.");
                    send(members(TEAM, group, sub));
                    return;
                }
                if (group.isEmpty()) {
                    leads[sub] = type == 1;
                }
                group.add(name);
            }
            log("client " + id + (sub == 0 ? " team " : " ride ") + group + (leads[sub] && !group.isEmpty() ? ", the leader" : ""));
            send(members(TEAM, group, sub));
        }

        /** 3507: kick a member: the list without it. */
        void kick(String name) throws IOException {
            team.remove(name);
            send(members(TEAM, team, 0));
        }

        byte[] members(int code, List<String> others, int sub) throws IOException {
            Msg m = new Msg(code);
            m.out.writeByte(others.size() + 1);
            List<String> all = new ArrayList<>();
            all.add(role().nickname);
            all.addAll(others);
            for (String n : all) {
                m.out.writeUTF(n);
                m.out.writeShort(0);
                m.out.writeShort(0);
                m.out.writeShort(0);
                m.out.writeShort(0);
                m.out.writeByte(0);
                m.out.writeByte(0);
                for (int i = 0; i < 9; i++) {
                    m.out.writeInt(0);
                }
                for (int i = 0; i < 9; i++) {
                    m.out.writeByte(0);
                }
            }
            m.out.writeBoolean(leads[sub] && !others.isEmpty());
            return m.bytes();
        }

        /** 3701 C->S: byte (1 create, 0 rename), int guild id, UTF name. S->C 3701: byte result (0 ok),
         *  UTF text, int guild id, UTF guild name, boolean leader. */
        void guild(byte create, int guildId, String name) throws IOException {
            Role r = role();
            if (name.equals(STANDIN_GUILD) || name.length() < 3 || name.length() > 6) {
                guildState(1, "\u5e2e\u6d3e\u540d\u79f0" + name + "\u5df2\u88ab\u4f7f\u7528.");       // name taken
                return;
            }
            if (create == 1) {
                r.guildId = 100 + id;
                r.guildLeader = true;
            }
            r.guildName = name;
            guildState(0, (create == 1 ? "\u521b\u5efa\u5e2e\u6d3e" : "\u5e2e\u6d3e\u6539\u540d\u4e3a") + name + "\u6210\u529f.");
        }

        void guildState(int result, String text) throws IOException {
            Msg m = new Msg(GUILD);
            m.out.writeByte(result);
            m.out.writeUTF(text);
            m.out.writeInt(role().guildId);
            m.out.writeUTF(role().guildName);
            m.out.writeBoolean(role().guildLeader);
            send(m.bytes());
        }

        /** 3702 C->S: byte (0 ask to join, 1 invite), UTF name, int guild id. S->C 3702: byte result,
         *  UTF text. Asking 小明 to join his guild is granted (then 3701 with the guild follows). */
        void guildRequest(byte kind, String name) throws IOException {
            if (kind == 0 && name.equals(standInPlayers[0][0]) && role().guildId < 0) {
                role().guildId = STANDIN_GUILD_ID;
                role().guildName = STANDIN_GUILD;
                role().guildLeader = false;
                reply(GUILD_REQUEST, 0, name + "\u540c\u610f\u4e86\u4f60\u7684\u5165\u5e2e\u8bf7\u6c42.");
                guildState(0, "\u4f60\u52a0\u5165\u4e86" + STANDIN_GUILD + ".");
                return;
            }
            reply(GUILD_REQUEST, 1, name + (kind == 0 ? "\u6ca1\u6709\u56de\u5e94\u5165\u5e2e\u8bf7\u6c42." : "\u62d2\u7edd\u4e86\u5165\u5e2e\u9080\u8bf7."));
        }

        /** 3706: leave the guild; S->C 3701 with no guild. */
        void guildLeave() throws IOException {
            String left = role().guildName;
            role().guildId = -1;
            role().guildName = "";
            role().guildLeader = false;
            guildState(0, "\u4f60\u5df2\u79bb\u5f00" + left + ".");
        }

        /** 3710 C->S: int guild id. S->C 3710: byte n, n x (UTF name, byte online). */
        void guildMembers(int guildId) throws IOException {
            Msg m = new Msg(GUILD_MEMBERS);
            if (guildId == STANDIN_GUILD_ID) {
                m.out.writeByte(2);
                m.out.writeUTF(standInPlayers[0][0]);
                m.out.writeByte(1);
            } else {
                m.out.writeByte(1);
            }
            m.out.writeUTF(role().nickname);
            m.out.writeByte(1);
            send(m.bytes());
        }

        /** 6708 C->S: short server code, UTF old name, UTF new name. S->C 6708: byte result, UTF text,
         *  UTF name; on success the own role (1002) comes again with the new name. */
        void rename(short serverCode, String oldName, String newName) throws IOException {
            Msg m = new Msg(RENAME);
            if (isStandIn(newName) || findRole(newName) != null) {
                m.out.writeByte(1);
                m.out.writeUTF("\u6635\u79f0" + newName + "\u5df2\u88ab\u4f7f\u7528.");                // nickname taken
                m.out.writeUTF(role().nickname);
                send(m.bytes());
                return;
            }
            role().nickname = newName;
            account.nickname = newName;
            m.out.writeByte(0);
            m.out.writeUTF("\u6539\u540d\u6210\u529f,\u4f60\u73b0\u5728\u53eb" + newName + ".");
            m.out.writeUTF(newName);
            send(m.bytes());
            send(ownRole());
        }

        /** 6781: view a stall: the stall's items as a shop grid dialog (2010). */
        void stall(String name) throws IOException {
            Dialog d = new Dialog(200);
            d.entry(1, 2, name + "\u7684\u644a\u4f4d").labels("", "\u79bb\u5f00", "\u8d2d\u4e70")
                    .actions(1, 0, 1, -1, 2, 1);
            d.item(1001, 20, 12).item(1003, 5, 60);
            send(d.bytes(STALL));   // the dialog body under the request's code (GameScreen: a stall grid, ItemShop mode 4)
        }

        // ---------------------------------------------------------- items, profile, points

        /** 1005 C->S: byte use code, then by code: -14 (map done), -102 short item (cooldown), -10
         *  short map, short tile, short -1, short target map (walk there); else int item, byte, byte
         *  delay, boolean instant, and for 18 (shout) / 107 (horn) a UTF text. */
        void itemUse(DataInputStream in) throws IOException {
            byte use = in.readByte();
            if (use == -14) {
                log("client " + id + " map loaded, no answer");
                return;
            }
            if (use == -102) {
                log("client " + id + " item cooldown " + in.readShort() + ", no answer");
                return;
            }
            if (use == -10) {
                in.readShort();
                in.readShort();
                in.readShort();
                short to = in.readShort();
                target(to);
                return;
            }
            int itemId = in.readInt();
            in.readByte();
            in.readByte();
            in.readBoolean();
            if (use == 18 || use == 107) {
                String text = in.available() > 0 ? in.readUTF() : "";
                for (Client c : clients) {
                    if (c.inWorld) {
                        c.chatLine(use == 18 ? CHAT_SHOUT : CHAT_HORN, role().nickname + tags(), text);
                    }
                }
                return;
            }
            if (use == 19) {
                lottery(itemId);
                return;
            }
            Role r = role();
            Integer count = r.bag.get(itemId);
            if (count != null && count > 0) {
                r.bag.put(itemId, count - 1);
            }
            if (itemId == 1001) {
                r.hp = Math.min(r.maxHp, r.hp + 100);
            } else if (itemId == 1002) {
                r.mana = Math.min(r.maxMana, r.mana + 100);
            }
            log("client " + id + " uses item " + itemId + " (use code " + use + ")");
            chatLine(CHAT_SYSTEM, "\u7cfb\u7edf", "\u4f60\u4f7f\u7528\u4e86" + itemName(itemId) + ".");
        }

        /** Use code 19: a lottery dialog (kind 4) of up to 10 prizes; an item's data is its tier
         *  0..2, 3 = no prize. */
        void lottery(int itemId) throws IOException {
            Dialog d = new Dialog(300);
            d.entry(1, 4, itemName(itemId)).labels("", "\u79bb\u5f00", "\u62bd\u5956").actions(1, 0, 1, -1, 2, 1);
            d.item(1001, 0, 1).item(1002, 1, 1).item(1003, 2, 1).item(1001, 3, 1).item(1002, 3, 1);
            send(d.bytes(DIALOG));
        }

        /** 1006 C->S: UTF name. S->C 1006 (ItemTable.loadData): byte faction, byte level, UTF name,
         *  int guild id, byte sex, short HP, short HP max, short MP, short MP max, int money,
         *  int exp, 4 x (int, int) attribute rows, 4 x int potentials, 9 x (int id, UTF name, UTF
         *  text, byte type, byte rarity, byte level) equipment, 9 x short, 9 x byte, 7 x (int id,
         *  byte kind, UTF name, UTF text), short n + n bytes of PNG (another player's portrait; 0 for the own), UTF tip, int, int, byte. */
        void profile(String name) throws IOException {
            Role r = name.equals(role().nickname) ? role() : findRole(name);
            if (r == null) {
                r = new Role();
                r.nickname = name;
                r.faction = (byte) (isStandIn(name) ? 1 : 0);
            }
            Msg m = new Msg(PROFILE);
            DataOutputStream o = m.out;
            o.writeByte(Math.max(0, Math.min(3, r.faction)));
            o.writeByte(r.level);
            o.writeUTF(r.nickname);
            o.writeInt(r.guildId);
            o.writeByte(Math.max(0, Math.min(1, r.sex)));
            o.writeShort(r.hp);
            o.writeShort(r.maxHp);
            o.writeShort(r.mana);
            o.writeShort(r.maxMana);
            o.writeInt(r.money);
            o.writeInt(r.exp);
            for (int i = 0; i < 4; i++) {
                o.writeInt(r.attributes[i]);
                o.writeInt(r.attributes[i] + 5);
            }
            for (int i = 0; i < 4; i++) {
                o.writeInt(r.attributes[i] * 2);
            }
            String[] parts = {"\u5934\u90e8", "\u8863\u670d", "\u6b66\u5668", "\u978b\u5b50", "\u8170\u5e26",
                "\u62a4\u8155", "\u9879\u94fe", "\u6212\u6307", "\u62ab\u98ce"};
            for (int i = 0; i < 9; i++) {
                o.writeInt(-1);
                o.writeUTF(parts[i]);
                o.writeUTF("\u672a\u88c5\u5907");                                              // nothing worn
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(0);
            }
            for (int i = 0; i < 9; i++) {
                o.writeShort(0);
            }
            for (int i = 0; i < 9; i++) {
                o.writeByte(0);
            }
            for (int i = 0; i < 7; i++) {
                o.writeInt(-1);
                o.writeByte(0);
                o.writeUTF("");
                o.writeUTF("");
            }
            // Another player's profile carries a portrait (plain PNG); PointAllocMenu opens the player menu over it.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (r != role()) {
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 24, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            }
            o.writeShort(png.size());
            png.writeTo(o);
            o.writeUTF(r == role() && r.points > 0 ? "\u4f60\u8fd8\u6709" + r.points + "\u70b9\u5c5e\u6027\u70b9\u53ef\u5206\u914d." : "");
            o.writeInt(r.points);
            o.writeInt(r.zhenqi);
            o.writeByte(0);
            send(m.bytes());
        }

        /** 1014 (level up, from the points panel): the stand-in keeps no levels; HP back to full, own role again. */
        void levelUp() throws IOException {
            role().hp = role().maxHp;
            send(ownRole());
        }

        /** 1015 C->S: 4 bytes, points added to the four rows. The own role (1002, stat 36 = points
         *  left) and the profile (1006) come again. */
        void points(DataInputStream in) throws IOException {
            Role r = role();
            for (int i = 0; i < 4; i++) {
                int add = in.readByte();
                if (add > 0 && add <= r.points) {
                    r.attributes[i] += add;
                    r.points -= add;
                    if (i == 0) {
                        r.maxHp += 10 * add;
                    }
                }
            }
            log("client " + id + " points: rows " + r.attributes[0] + " " + r.attributes[1] + " " + r.attributes[2]
                    + " " + r.attributes[3] + ", left " + r.points);
            send(ownRole());
            profile(r.nickname);
        }

        /** 4204 C->S: 16 x (int id, byte tier). No answer. */
        void hotbar(DataInputStream in) throws IOException {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                role().hotbar[i][0] = in.readInt();
                role().hotbar[i][1] = in.readByte();
                s.append(' ').append(role().hotbar[i][0]).append('/').append(role().hotbar[i][1]);
            }
            log("client " + id + " hotbar:" + s);
        }

        // ---------------------------------------------------------- skills and meridians

        /** 2011 C->S: byte status (0 skills, 1 meridians). S->C 2011 (MartialArtsScreen.load): int exp,
         *  int money, int zhenqi, int, int points opened, int points in all, then the board
         *  (MenuPanel.readMapData type 1): byte rows, byte cols, per cell byte shown, short skill id,
         *  UTF description, byte level, short max level, int exp (zhenqi) needed, short money (rate). */
        void skillBoard(byte status) throws IOException {
            send(board(status));
        }

        byte[] board(byte status) throws IOException {
            Role r = role();
            Msg m = new Msg(SKILL_BOARD);
            int opened = 0;
            for (int i = 41; i <= 60; i++) {
                if (r.learned.containsKey((short) i)) {
                    opened++;
                }
            }
            m.out.writeInt(r.exp);
            m.out.writeInt(r.money);
            m.out.writeInt(r.zhenqi);
            m.out.writeInt(0);
            m.out.writeInt(opened);
            m.out.writeInt(20);
            int[][] grid = status == 0 ? new int[][] {{1, 2, 3}, {4, 5, 6}}
                    : new int[][] {{41, 42, 43, 44, 45}, {46, 47, 48, 49, 50}, {51, 52, 53, 54, 55}, {56, 57, 58, 59, 60}};
            m.out.writeByte(grid.length);
            m.out.writeByte(grid[0].length);
            for (int[] row : grid) {
                for (int code : row) {
                    Skill s = skills[code];
                    Integer level = r.learned.get((short) code);
                    m.out.writeByte(1);
                    m.out.writeShort(code);
                    m.out.writeUTF(s.description);
                    m.out.writeByte(level == null ? 0 : level);
                    m.out.writeShort(s.maxLevel);
                    m.out.writeInt(s.expCost * ((level == null ? 0 : level) + 1));
                    m.out.writeShort(s.moneyCost);
                }
            }
            return m.bytes();
        }

        /** 4207 C->S: byte status, byte n, n x short skill id (marked cells). Each goes up one level
         *  if there is experience (zhenqi) and money enough. S->C: the board (2011) with the new
         *  levels, the learned skills (1008), then 4207: byte result (0 all trained, 1 refused), UTF text. */
        void train(DataInputStream in) throws IOException {
            byte status = in.readByte();
            int n = in.readByte();
            Role r = role();
            StringBuilder done = new StringBuilder();
            String refused = null;
            for (int i = 0; i < n; i++) {
                short code = in.readShort();
                Skill s = code > 0 && code < skills.length ? skills[code] : null;
                if (s == null) {
                    continue;
                }
                int level = r.learned.getOrDefault(code, 0);
                int cost = s.expCost * (level + 1);
                if (level >= s.maxLevel) {
                    refused = s.name + "\u5df2\u8fbe\u4e0a\u9650.";                              // at the limit
                } else if (status == 0 && r.exp < cost) {
                    refused = "\u7ecf\u9a8c\u4e0d\u8db3,\u4fee\u70bc" + s.name + "\u9700\u8981" + cost + "\u7ecf\u9a8c.";  // not enough exp
                } else if (status == 1 && r.zhenqi < cost) {
                    refused = "\u771f\u6c14\u4e0d\u8db3,\u6253\u901a" + s.name + "\u9700\u8981" + cost + "\u771f\u6c14.";
                } else if (status == 0 && r.money < s.moneyCost) {
                    refused = "\u94dc\u94b1\u4e0d\u8db3.";
                } else {
                    if (status == 0) {
                        r.exp -= cost;
                        r.money -= s.moneyCost;
                    } else {
                        r.zhenqi -= cost;
                    }
                    r.learned.put(code, level + 1);
                    done.append(s.name).append(level + 1).append("\u7ea7 ");
                }
            }
            log("client " + id + " train: " + done + (refused == null ? "" : " refused: " + refused));
            send(board(status));
            send(learnedSkills());
            reply(TRAIN, refused == null ? 0 : 1, refused == null ? "\u4fee\u70bc\u6210\u529f:" + done.toString().trim() : refused);
        }

        // ---------------------------------------------------------- dialogs and menus

        /** 2010 C->S: int dialog id. S->C 2010: the dialog (DialogScreen.load). */
        void dialog(int dialogId) throws IOException {
            log("client " + id + " dialog " + dialogId);
            Role r = role();
            if (dialogId == 100) {
                send(npcDialog().bytes(DIALOG));
            } else if (dialogId == 10 || dialogId == 46) {
                // state 120: entry 1 is storage (its slots: storageSlots), any other entry the bag
                Dialog d = new Dialog(dialogId);
                d.state = 120;
                if (dialogId == 10) {
                    d.entry(2, 2, "\u80cc\u5305").labels("", "\u8fd4\u56de", "\u4f7f\u7528").actions(1, 0, 1, -1, 2, 10);
                } else {
                    d.entry(1, 2, "\u4ed3\u5e93").labels("", "\u8fd4\u56de", "\u786e\u5b9a").actions(1, 0, 1, -1, 1, -1);
                }
                for (Map.Entry<Integer, Integer> e : (dialogId == 10 ? r.bag : r.storage).entrySet()) {
                    if (e.getValue() > 0) {
                        d.item(e.getKey(), Math.min(127, e.getValue()), 0);
                    }
                }
                send(d.bytes(DIALOG));
            } else if (dialogId >= 40 && dialogId <= 47) {
                Dialog d = new Dialog(dialogId);
                d.entry(1, 2, "\u5546\u57ce").labels("", "\u8fd4\u56de", "\u8d2d\u4e70").actions(1, 0, 1, -1, 2, 1);
                for (Object[] row : itemRows) {
                    d.item((Integer) row[0], 99, (Integer) row[3]);
                }
                send(d.bytes(DIALOG));
            } else if (dialogId == 14) {
                Dialog d = new Dialog(14);      // menu 物品/寻路司南: a warp list (state 121, the client sends 2008 map id)
                d.state = 121;
                d.entry(1, 0, "\u53bb\u54ea\u91cc?").labels("\u524d\u5f80", "\u53d6\u6d88", "\u524d\u5f80")
                        .actions(1, 0, 1, -1, 1, 0);
                d.choice(1, "\u65b0\u624b\u6751").choice(2, "\u91ce\u5916");
                send(d.bytes(DIALOG));
            } else if (dialogId == 4) {
                // menu 任务信息: a state-130 dialog, which the client shows on its quest panel
                StringBuilder text = new StringBuilder("{\u65b0\u624b\u4efb\u52a1}:\u5e2e\u8001\u6751\u957f\u8d76\u8d70\u91ce\u72d7.");
                r.kills.forEach((name, n) -> text.append("\u5df2\u51fb\u8d25").append(name).append('{').append(n).append("}\u53ea."));
                Dialog d = new Dialog(4);
                d.state = 130;
                d.entry(1, 1, text.toString()).labels("", "\u8fd4\u56de", "");
                send(d.bytes(DIALOG));
            } else if (dialogId == 147) {
                send(textPage(DIALOG, "\u516c\u544a:\u6b22\u8fce\u6765\u5230\u66ff\u8eab\u670d\u52a1\u5668\u7684\u5c0f\u4e16\u754c."));
            } else {
                send(textPage(DIALOG, "\u8fd9\u91cc\u6682\u65f6\u6ca1\u6709\u5185\u5bb9.(" + dialogId + ")"));   // nothing here yet
            }
        }

        /** The NPC's dialog: 1 text pages with options, 2 a choice list, 3 a shop grid, 4 a text input,
         *  5 a confirm page that leads to a notice page (1011), 6 a number input. */
        Dialog npcDialog() {
            Dialog d = new Dialog(100);
            d.entry(1, 3, "\u8001\u6751\u957f:\u5e74\u8f7b\u4eba,\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751.\u6751\u5916\u7684\u91ce\u72d7\u5e38\u6765\u635f\u5bb3\u5e84\u7a3c,\u8fd8\u8bf7\u5c11\u4fa0\u51fa\u624b\u76f8\u52a9.\u6709\u4ec0\u4e48\u9700\u8981,\u5c3d\u7ba1\u5f00\u53e3.")
                    .labels("\u8d2d\u4e70\u7269\u54c1", "\u79bb\u5f00", "\u5176\u4ed6\u4e8b\u60c5").actions(1, 3, 1, -1, 1, 2);
            d.entry(2, 0, "\u4f60\u60f3\u505a\u4ec0\u4e48?").labels("\u9009\u62e9", "\u53d6\u6d88", "\u786e\u5b9a")
                    .actions(1, 0, 1, -1, 1, 0);
            d.choice(3, "\u8d2d\u4e70\u7269\u54c1").choice(4, "\u544a\u8bc9\u6751\u957f\u540d\u5b57")
                    .choice(5, "\u53bb\u91ce\u5916").choice(6, "\u5b58\u94b1");
            d.entry(3, 2, "\u6751\u957f\u7684\u6742\u8d27").labels("", "\u79bb\u5f00", "\u8d2d\u4e70").actions(1, 0, 1, -1, 2, 3);
            for (Object[] row : itemRows) {
                d.item((Integer) row[0], 50, (Integer) row[3]);
            }
            d.entry(4, 5, "\u5c11\u4fa0\u5c0a\u59d3\u5927\u540d?\u3012" + role().nickname).labels("", "\u53d6\u6d88", "\u786e\u5b9a")
                    .actions(1, 0, 1, -1, 2, 4);
            d.entry(5, 1, "\u6751\u5916\u5c31\u662f\u91ce\u5916,\u8981\u53bb\u5417?").labels("", "\u4e0d\u53bb", "\u53bb")
                    .actions(1, 0, 1, -1, 2, 5);
            d.entry(6, 6, "\u5b58\u591a\u5c11\u94dc\u94b1?").labels("", "\u53d6\u6d88", "\u786e\u5b9a").actions(1, 0, 1, -1, 2, 6);
            return d;
        }

        /** 2009 C->S: int entry id, byte action index, byte kind, then by kind (DialogScreen.performAction).
         *  S->C 2009: the next dialog (a text page with the result), or a notice page (1011). */
        void dialogReply(DataInputStream in) throws IOException {
            int entry = in.readInt();
            byte action = in.readByte();
            byte kind = in.readByte();
            Role r = role();
            log("client " + id + " dialog reply entry " + entry + " action " + action + " kind " + kind);
            switch (kind) {
                case 1:
                case 3: {
                    int arg = in.readInt();
                    in.readInt();
                    if (arg == 5) {
                        send(notice());
                        return;
                    }
                    send(textPage(DIALOG_REPLY, "\u597d\u7684."));
                    return;
                }
                case 2: {
                    int arg = in.readInt();
                    int n = in.readByte();
                    StringBuilder text = new StringBuilder();
                    int total = 0;
                    for (int i = 0; i < n; i++) {
                        int item = in.readInt();
                        int count = decode2(in.readInt());
                        if (arg == 10) {
                            Integer have = r.bag.get(item);
                            int used = Math.min(count, have == null ? 0 : have);
                            r.bag.put(item, (have == null ? 0 : have) - used);
                            if (item == 1001) {
                                r.hp = Math.min(r.maxHp, r.hp + 100 * used);
                            }
                            text.append(itemName(item)).append('x').append(used).append(' ');
                        } else {
                            int price = (Integer) item(item)[3] * count;
                            if (price > r.money - total) {
                                continue;
                            }
                            total += price;
                            r.bag.merge(item, count, Integer::sum);
                            text.append(itemName(item)).append('x').append(count).append(' ');
                        }
                    }
                    r.money -= total;
                    send(textPage(DIALOG_REPLY, arg == 10 ? "\u4f60\u4f7f\u7528\u4e86:" + text
                            : text.length() == 0 ? "\u94dc\u94b1\u4e0d\u8db3." : "\u4f60\u4e70\u4e86:" + text + "\u82b1\u8d39" + total + "\u94dc\u94b1."));
                    return;
                }
                case 4: {
                    int tier = in.readInt() >> 8 & 0xff;
                    short item = in.readShort();
                    r.bag.merge((int) item, -1, Integer::sum);
                    chatLine(CHAT_SYSTEM, "\u7cfb\u7edf", tier == 3 ? "\u5f88\u9057\u61be,\u6ca1\u6709\u4e2d\u5956." : "\u606d\u559c\u4f60\u4e2d\u4e86" + (tier + 1) + "\u7b49\u5956!");
                    return;
                }
                case 5: {
                    in.readInt();
                    String text = in.readUTF();
                    send(textPage(DIALOG_REPLY, "\u539f\u6765\u662f" + text + ",\u4e45\u4ef0\u5927\u540d!"));
                    return;
                }
                case 6: {
                    in.readInt();
                    int amount = in.readInt();
                    if (amount > r.money) {
                        send(textPage(DIALOG_REPLY, "\u4f60\u6ca1\u6709\u8fd9\u4e48\u591a\u94dc\u94b1."));
                    } else {
                        send(textPage(DIALOG_REPLY, "\u5df2\u5b58\u5165" + amount + "\u94dc\u94b1."));
                    }
                    return;
                }
                default:
                    send(textPage(DIALOG_REPLY, "\u597d\u7684."));
            }
        }

        /** 1011 (GameScreen.readNotice): UTF text, byte close mode (0 close), byte n, n x (UTF label,
         *  byte action (0 close, 2 enter map, 3 url, 4 dialog), short scene, short entry tile, short
         *  dialog, UTF url), boolean pending dialog, int pending dialog id. */
        byte[] notice() throws IOException {
            Msg m = new Msg(NOTICE);
            m.out.writeUTF("\u8001\u6751\u957f:\u53bb\u91ce\u5916\u8981\u5c0f\u5fc3\u91ce\u72d7.\u9009\u4e00\u4e2a\u53bb\u5904\u5427.");
            m.out.writeByte(0);
            String[] labels = {"\u53bb\u91ce\u5916", "\u56de\u65b0\u624b\u6751", "\u6e38\u620f\u4e3b\u9875", "\u518d\u548c\u6751\u957f\u8bf4\u8bdd", "\u5173\u95ed"};
            int[][] rows = {{2, 2, 2 * 20 + 2, 0}, {2, 1, 7 * 20 + 3, 0}, {3, 0, 0, 0}, {4, 0, 0, 100}, {0, 0, 0, 0}};
            m.out.writeByte(labels.length);
            for (int i = 0; i < labels.length; i++) {
                m.out.writeUTF(labels[i]);
                m.out.writeByte(rows[i][0]);
                m.out.writeShort(rows[i][1]);
                m.out.writeShort(rows[i][2]);
                m.out.writeShort(rows[i][3]);
                m.out.writeUTF(rows[i][0] == 3 ? "http://game.example" : "");
            }
            m.out.writeBoolean(false);
            m.out.writeInt(0);
            return m.bytes();
        }

        /** 2012 C->S: byte page. S->C 2012 (MenuPanel.readRegionInfo): UTF title, byte rows, byte cols,
         *  per cell byte shown, int map id, UTF name, byte type (1 can be entered). */
        void worldMap(byte page) throws IOException {
            Msg m = new Msg(WORLD_MAP);
            m.out.writeUTF("\u4e16\u754c\u5730\u56fe");
            m.out.writeByte(1);
            m.out.writeByte(2);
            for (int i = 1; i < maps.length; i++) {
                m.out.writeByte(1);
                m.out.writeInt(i);
                m.out.writeUTF(maps[i].name);
                m.out.writeByte(1);
            }
            send(m.bytes());
        }

        /** A one-entry dialog: a text page (kind 1) whose buttons close it. */
        byte[] textPage(int code, String text) throws IOException {
            Dialog d = new Dialog(900);
            d.entry(1, 1, text).labels("", "\u5173\u95ed", "\u786e\u5b9a").actions(1, -1, 1, -1, 1, -1);
            return d.bytes(code);
        }

        // ---------------------------------------------------------- plumbing

        /** The usual reply: code, byte result, UTF text. */
        void reply(int code, int result, String text) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bytes);
            body.writeShort(code);
            body.writeByte(result);
            body.writeUTF(text);
            send(bytes.toByteArray());
        }

        /** One framed message: int length, then the body (code first). Other clients' threads send
         *  chat lines too, so writes take their own lock (not this client's, which its handler holds). */
        void send(byte[] body) throws IOException {
            synchronized (sendLock) {
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            }
            log("client " + id + " -> code " + (short) (((body[0] & 0xff) << 8) | (body[1] & 0xff)) + " length " + body.length);
        }
    }

    /** Actor.decode of a 2-byte value (the shop's chosen amounts). */
    static int decode2(int value) {
        return (value & 0x7ffe) >> 1;
    }

    /** A message body being built: the code, then what the caller writes. */
    static class Msg {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        Msg(int code) throws IOException { out.writeShort(code); }
        byte[] bytes() { return buffer.toByteArray(); }
    }

    /** A dialog as DialogScreen.load reads it: short first entry id, byte n, n x (short id, byte
     *  kind, UTF text, 3 x (UTF label, short action type, int argument), short m, m x (int id, UTF
     *  name, UTF text, int value, int data, int count, int level, int slot, int state, int extra)),
     *  short state code. Action types: 1 go to entry (argument -1 closes), 2 send a reply (2009). */
    static class Dialog {
        static class Entry {
            int id, kind;
            String text;
            String[] labels = {"", "", ""};
            int[] types = {1, 1, 1}, args = {-1, -1, -1};
            final List<int[]> items = new ArrayList<>();       // {item id, value, data, count}
            final List<String[]> names = new ArrayList<>();    // {name, text}
        }
        final int dialogId;
        final List<Entry> entries = new ArrayList<>();
        Entry last;
        int state;       // DialogScreen.stateCode (120: bag/storage grid; 121: a list row's value is a warp target, sent as 2008)
        Dialog(int dialogId) { this.dialogId = dialogId; }

        Dialog entry(int id, int kind, String text) {
            last = new Entry();
            last.id = id;
            last.kind = kind;
            last.text = text;
            entries.add(last);
            return this;
        }
        Dialog labels(String first, String cancel, String ok) {
            last.labels = new String[] {first, cancel, ok};
            return this;
        }
        /** Per button (first, cancel, OK): action type, argument. */
        Dialog actions(int t0, int a0, int t1, int a1, int t2, int a2) {
            last.types = new int[] {t0, t1, t2};
            last.args = new int[] {a0, a1, a2};
            return this;
        }
        /** A grid item: value = item id, data = stock (lottery: tier), count = price. */
        Dialog item(int itemId, int data, int count) {
            last.items.add(new int[] {itemId, itemId, data, count});
            last.names.add(new String[] {itemName(itemId), (String) StandInServer.item(itemId)[2]});
            return this;
        }
        /** A list row: value = entry to go to (first button and OK), data -1 (cancel closes). */
        Dialog choice(int toEntry, String name) {
            last.items.add(new int[] {toEntry, toEntry, -1, toEntry});
            last.names.add(new String[] {name, ""});
            return this;
        }
        byte[] bytes(int code) throws IOException {
            Msg m = new Msg(code);
            DataOutputStream o = m.out;
            o.writeShort(entries.get(0).id);
            o.writeByte(entries.size());
            for (Entry e : entries) {
                o.writeShort(e.id);
                o.writeByte(e.kind);
                o.writeUTF(e.text);
                for (int i = 0; i < 3; i++) {
                    o.writeUTF(e.labels[i]);
                    o.writeShort(e.types[i]);
                    o.writeInt(e.args[i]);
                }
                o.writeShort(e.items.size());
                for (int i = 0; i < e.items.size(); i++) {
                    int[] it = e.items.get(i);
                    o.writeInt(it[0]);
                    o.writeUTF(e.names.get(i)[0]);
                    o.writeUTF(e.names.get(i)[1]);
                    o.writeInt(it[1]);
                    o.writeInt(it[2]);
                    o.writeInt(it[3]);
                    o.writeInt(0);
                    o.writeInt(0);
                    o.writeInt(e.kind == 2 ? (Integer) StandInServer.item(it[0])[4] : 0);   // state: use type
                    o.writeInt(0);
                }
            }
            o.writeShort(state);
            return m.bytes();
        }
    }
}
