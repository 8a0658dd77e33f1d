import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and hub: runs the game loop, paints every frame into a back buffer through
 * {@link #graphics}, and turns key and pointer events into the action codes the screens use
 * (1 up, 2 down, 3 left, 4 right, 5 OK, 6 left soft key, 7 right soft key, 48..57 digits).
 */
public class GameView extends Canvas implements Runnable {
    public static short screenWidth;
    public static short screenHeight;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = smallFont.getHeight();
    /** 2 on a large screen. */
    public static int screenType;
    public static boolean pointerEnabled;
    /** UI palette: each row is {foreground, background}; row 0's second colour marks a choice (settings pages). */
    public static final int[][] colorTable = {
        {0xFFFFFF, 0xFFD800}, {0xC0C0C0, 0x202020}, {0xFFFFFF, 0x284878}, {0xFFD800, 0x503000},
        {0xFF3030, 0x400000}, {0xFFE060, 0x3060A0}, {0x40FF40, 0x004000}, {0x60C0FF, 0x002040},
        {0xFF80FF, 0x400040}, {0xFF9000, 0x402000}, {0x808080, 0x000000}, {0xFFFFFF, 0x606060},
        {0x00FFFF, 0x004040}, {0xFFFF00, 0x404000}, {0xFF6060, 0x202020}, {0x6080C0, 0x102040},
        {0x304870, 0x182438}, {0xE0E0E0, 0x303030}, {0x90FF90, 0x103010}, {0xFFC0C0, 0x301010},
        {0xC0C0FF, 0x101030}, {0xFFA040, 0x402810}};
    /** Personal colours: 59 {main, shade} pairs around the colour wheel, then greys. */
    public static final int[][] personalColors = new int[59][];
    private static final Random rng = new Random();
    private static final int[] SIN = new int[91];
    public static String mcId = "0";
    public static final int[][] COLOR = colorTable;
    /** Map type bits of mapTable column 1. */
    static final int SPECIAL_MAP = 1, DUAL_MAP = 2, PSEUDO_MAP = 4, ITEM_POINT = 8;
    /**
     * Rows by map id: {map image and secondary module id, map type bits, 0, object data id}. The
     * files of maps 1 and 2 come with the game: /map/<id>.yy and .mod, /map/monster<type>.mod,
     * /map/npc.yy, and for map 1 its objects /dat/1.mdat and /img/1.myy.
     */
    public static final short[][] mapTable = {{0, 0, 0, 0},
        {1, SPECIAL_MAP | DUAL_MAP | PSEUDO_MAP | ITEM_POINT, 0, 1}, {2, SPECIAL_MAP | DUAL_MAP | ITEM_POINT, 0, 2}};
    /** Extra rows the settings pages scroll by. */
    public static int zoomLevel;
    public static boolean cameraFollow;
    public static String errorText;
    public static boolean juuFlag;
    /** Record stores: the settings record, cached map images, cached secondary modules. */
    static final String SETTINGS_STORE = "sf-settings", MAP_STORE = "sf-maps", MODULE_STORE = "sf-modules";
    private static Player bgmPlayer;
    private static Player[] hitPlayers = new Player[2];
    private static final int[] NAME_COLORS = {0, 6, 13, 9, 4};

    static {
        for (int i = 0; i < personalColors.length; i++) {
            // Entries 0..47 are hues about 7.5° apart (integer degrees: 0, 7, 15...). Entries
            // 48..58 are greys from 0x202020 to 0xC0C0C0 in steps of 0x101010.
            int c = i < 48 ? hue(i * 360 / 48) : 0x202020 * (i - 47) / 2 + 0x101010;
            // The shade halves each channel; the mask drops bits shifted in from the channel
            // above. Example: 0xFF7F00 becomes 0x7F3F00.
            personalColors[i] = new int[] {c, (c >> 1) & 0x7F7F7F};
        }
        for (int d = 0; d <= 90; d++) {
            // 91 entries, 0 to 90 degrees inclusive, scaled by 256: SIN[30] = 128, SIN[90] = 256.
            SIN[d] = (int) Math.round(Math.sin(Math.toRadians(d)) * 256);
        }
    }

    public MIDlet midlet;
    public Graphics graphics;
    public int keyCode;
    public int pointerX;
    public int pointerY;
    private Image buffer;
    private Thread thread;
    /** Key and pointer events from the device, handled on the game thread: {kind, a, b}. */
    private final Vector events = new Vector();

    // The screens, one object under each of its names
    public GameScreen frameScreen, scene, screen, loginScreen;
    public ChatMenuListener dialog, hud;
    public ResourceScreen loading;
    public PlayerCharacter player;
    public RegistrationForms forms;
    public PacketSender network;
    public SettingsPage settingsPage;
    public ChoicePanel quest;
    public CommandListener nameListener;
    public Command okCommand, backCommand, insertCommand, sendCommand;
    /** Never set: the settings pages compare it with currentScene. */
    public ChatMenuListener subPanel;
    public Object currentScene;

    // Animation sets and images
    /** Body animation sets by sprite type (faction). */
    public TileMap[] tileMaps, attrBank, dataTables;
    /** Effect animation set, drawn with effectImage. */
    public TileMap spriteMap, slotBank, effects, effectSystem;
    /** Attachment set (TileMap.drawExtra) and its overlay set. */
    public TileMap tileMap, overlayMap;
    public Image effectImage, tileSheet, effectBuf;
    /** UI icon sheets by index: 2, 5, 8, 13, 18 and 32 are used. */
    public Image[] iconImages, images, effectIcons, explImages;
    /** Body images by faction, as decodeStream returns them: [sprite][0]. */
    public Image[][][] bodyImages = new Image[4][][];
    /** Attachment images for tileMap: [sprite][0] (none ship: the attachment set has no sprites). */
    public Image[][] attachImages = new Image[0][1];
    public Image[][] partImages = new Image[11][10], partImagesAlt = new Image[11][10];
    public Image[] mapImages = new Image[8];
    public Image ownPortrait, infoImage, cooldownImage, shadowImage, panelBg;
    /** One row of half-transparent black, for drawBackground. */
    public int[] backBuffer, backgroundImage;
    public int[] markAnim = new int[5], guardAnim = new int[5], buffAnim = new int[5], curseAnim = new int[5],
        shieldAnim = new int[5], regenAnim = new int[5], poisonAnim = new int[5], hasteAnim = new int[5];
    public int[] frameTableA = new int[5], frameTableB = new int[5];
    private int[] mountAnim = new int[5];

    // Map state
    public int currentMap;
    public int pendingMap = -1;
    /** Map image ids cached in the record store, in record order. */
    public short[] mapIds = new short[32];
    public byte mapIdCount;
    /** Secondary module ids cached in the record store, in record order. */
    public short[] mapRecordIds = new short[32];
    public byte mapRecordCount;
    public int[] mapBits;
    public short warpX, warpY;
    public boolean teleporting, busy, sentFlag;
    public short entryId;

    // Other shared state
    /** Item cooldowns: rows {item id, full ticks}. */
    public short[][] itemCooldowns = new short[0][2];
    public Vector messages = new Vector();
    public int hotbarPage;
    public int pkMode;
    public boolean showKillCount;
    public int scrollY;
    public boolean registerWithNickname;
    public String account, password;
    public String serverName = "";
    public boolean bannerPending, mapMessagePending, pendingNotice;
    public boolean dialogOpen;
    public int zOrder, modeTick;
    /** Floating damage numbers: {value, x, y, colour row, age}. */
    private final int[][] damages = new int[8][];

    public GameView(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        // Both sides must be at least 320 for the large-screen layout.
        screenType = screenWidth >= 320 && screenHeight >= 320 ? 2 : 0;
        pointerEnabled = hasPointerEvents();
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        // Settings are read before any screen exists, so the screens start with the saved values.
        loadSettings();
        frameScreen = scene = screen = loginScreen = new GameScreen(this);
        nameListener = frameScreen;
        dialog = hud = new ChatMenuListener(this);
        forms = new RegistrationForms(this);
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 1);
        // The three names refer to one array of 4 sets, one per faction.
        tileMaps = attrBank = dataTables = new TileMap[4];
        for (int i = 0; i < tileMaps.length; i++) {
            tileMaps[i] = new TileMap(this);
            tileMaps[i].loadResource("/dat/body.dat", false, false);
            loadFrame((byte) i);
        }
        // The effect, attachment and overlay sets share one set, loaded once.
        spriteMap = slotBank = effects = effectSystem = tileMap = overlayMap = new TileMap(this);
        spriteMap.loadResource("/dat/effect.dat", false, false);
        tileMaps[0].loadCornerLayers();
        tileMaps[0].loadWaveLayers();
        tileMaps[0].loadRimLayers();
        effectImage = tileSheet = effectBuf = loadImage("/img/effect.png");
        cooldownImage = loadImage("/img/cooldown.png");
        shadowImage = loadImage("/img/shadow.png");
        // Indices other than the ones listed stay null.
        iconImages = images = effectIcons = explImages = new Image[33];
        int[] used = {2, 5, 8, 13, 18, 32};
        for (int i = 0; i < used.length; i++) {
            iconImages[used[i]] = loadImage("/img/i" + used[i] + ".png");
        }
        backBuffer = backgroundImage = new int[screenWidth];
        for (int i = 0; i < backBuffer.length; i++) {
            // 0x80 alpha with black RGB: a half-transparent dark row, one pixel per screen column.
            backBuffer[i] = 0x80000000;
        }
    }

    /**
     * Starts the game loop with the loading screen (which connects to the server); a second call
     * while it runs starts nothing.
     */
    public synchronized void startThread() {
        // The null check under the lock keeps a second call from starting a second loop.
        if (thread == null) {
            loading = new ResourceScreen(this);
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // The whole frame runs under this lock, and sizeChanged takes the same lock before it
            // swaps buffer and graphics. That way a frame never draws into a buffer that has just
            // been replaced.
            synchronized (this) {
                try {
                    handleEvents();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (loading != null) {
                        loading.draw();
                        if (loading.done) {
                            loading = null;
                        }
                    } else {
                        frameScreen.process(this);
                        advanceStatusAnims();
                        drawDamages();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            // Aims at one frame every 80 ms (about 12 frames a second). A slow frame still sleeps
            // at least 10 ms, which leaves the device's event thread time to queue input and
            // paint.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void sizeChanged(int w, int h) {
        // Ignores zero sizes and same-size calls, so the back buffer is only reallocated for a
        // real change.
        if (w > 0 && h > 0 && (w != screenWidth || h != screenHeight)) {
            synchronized (this) {
                screenWidth = (short) w;
                screenHeight = (short) h;
                buffer = Image.createImage(w, h);
                graphics = buffer.getGraphics();
            }
        }
    }

    /**
     * Takes a device key code or one of the game's action codes. Called on the game thread (by the
     * screens) it acts at once; a device event waits for the next frame.
     */
    public void keyPressed(int key) {
        // Device callbacks run on another thread, so their keys are queued and handled at the
        // start of the next frame. Before startThread, thread is null, so every call is queued
        // until the loop starts. Screens calling in from the game thread, including handleEvents
        // replaying a queued key, act at once.
        if (Thread.currentThread() != thread) {
            events.addElement(new int[] {0, key, 0});
            return;
        }
        keyCode = toAction(key);
        if (loading != null) {
            loading.keyPressed(keyCode);
        } else {
            frameScreen.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int key) {
        events.addElement(new int[] {1, key, 0});
    }

    protected void pointerPressed(int x, int y) {
        events.addElement(new int[] {2, x, y});
    }

    protected void pointerReleased(int x, int y) {
        events.addElement(new int[] {3, x, y});
    }

    /** A drag only moves the tap position (the role creation colour bar follows it). */
    protected void pointerDragged(int x, int y) {
        events.addElement(new int[] {4, x, y});
    }

    /** Runs the queued device events on the game thread. */
    private void handleEvents() {
        while (events.size() > 0) {
            // Each event is taken off the queue before it is handled, so a handler that queues
            // more input does not see the same event twice. Events added while draining are
            // handled in this same pass.
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            switch (e[0]) {
                case 0:
                    keyPressed(e[1]);
                    break;
                case 1:
                    // Any key release clears the held key, whichever key it was.
                    keyCode = 0;
                    if (loading == null) {
                        frameScreen.keyReleased(toAction(e[1]));
                    }
                    break;
                case 2:
                    pointerX = e[1];
                    pointerY = e[2];
                    if (loading != null) {
                        // While the loading screen is up, a tap counts as OK (action 5).
                        loading.keyPressed(5);
                    } else {
                        frameScreen.pointerPressed(e[1], e[2]);
                    }
                    break;
                case 4:
                    pointerX = e[1];
                    pointerY = e[2];
                    break;
                // Kind 3, pointer release, lands here.
                default:
                    if (loading == null) {
                        frameScreen.pointerReleased(e[1], e[2]);
                    }
                    break;
            }
        }
    }

    /** Device key code to action code; action codes and the digit, '#' and '*' keys pass as they are. */
    int toAction(int key) {
        // Positive codes pass through unchanged. These are the game's own action codes 1..7 and
        // the digit, '#' and '*' keys, which lets screens feed keyPressed their own codes.
        if (key > 0) {
            return key;
        }
        // -6/-21 and -7/-22 are the left and right soft keys in the two common device codings.
        if (key == -6 || key == -21) {
            return 6;
        }
        if (key == -7 || key == -22) {
            return 7;
        }
        int action;
        try {
            action = getGameAction(key);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return 0;
        }
    }

    /** A random integer from lo to hi, both included. */
    public static int randomInRange(int lo, int hi) {
        // The mask clears the sign bit so the remainder is never negative. hi must be at least lo:
        // lo == hi always gives lo, and hi == lo - 1 makes the divisor 0. Example: (3, 5) takes a
        // value mod 3 and adds 3, giving 3, 4 or 5.
        return lo + (rng.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    public static int random(int lo, int hi) {
        return randomInRange(lo, hi);
    }

    /** Sine of an angle in degrees, scaled by 256. */
    public static int sinDeg(int deg) {
        // Brings any angle, negative too, into 0..359, then folds it onto the 0..90 table.
        // Example: -30 becomes 330, which gives -SIN[30] = -128, that is sin(-30°) = -0.5 scaled
        // by 256.
        deg = (deg % 360 + 360) % 360;
        return deg <= 90 ? SIN[deg] : deg <= 180 ? SIN[180 - deg] : deg <= 270 ? -SIN[deg - 180] : -SIN[360 - deg];
    }

    /** Cosine of an angle in degrees, scaled by 256. */
    public static int cosDeg(int deg) {
        // cosDeg(0) = sinDeg(90) = 256.
        return sinDeg(deg + 90);
    }

    public static int isqrt(int n) {
        // Math.sqrt works in double; the two loops correct its result to the exact floor. Example:
        // isqrt(15) = 3, isqrt(16) = 4. n must be at least 0: for a negative n the first loop
        // keeps lowering r.
        int r = (int) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    /** Whether the rectangle (x1, y1, w1, h1) overlaps (x2, y2, w2, h2). */
    public static boolean hitTest(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        // Example: (0, 0, 10, 10) and (10, 0, 5, 5) gives 10 < 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return hitTest(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    /** An account name: min..max letters or digits. */
    public static boolean isValidName(String s, int min, int max) {
        if (s == null || s.length() < min || s.length() > max) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // ASCII only: any other character, including letters outside A-Z, fails.
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    /** A password: min..max letters or digits, as the account. */
    public static boolean isValidPassword(String s, int min, int max) {
        return isValidName(s, min, max);
    }

    /** A role nickname: 3 to 8 characters, blanks at the ends not counted. */
    public static boolean isValidNickname(String s) {
        // Only the trimmed length is checked; the string itself keeps its blanks.
        return s != null && s.trim().length() >= 3 && s.trim().length() <= 8;
    }

    /** s with every occurrence of tag replaced by with. */
    public static String replaceTag(String s, String tag, String with) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        // tag must not be empty, because an empty tag is found again at the same position and the
        // loop never ends. The search resumes after each match, so text that was just inserted is
        // never rescanned. Example: "aaa" with tag "aa" is replaced once and keeps the last "a".
        for (int at; (at = s.indexOf(tag, from)) >= 0; from = at + tag.length()) {
            out.append(s.substring(from, at)).append(with);
        }
        return out.append(s.substring(from)).toString();
    }

    // ---------------------------------------------------------------- drawing helpers

    /** Draws the part (sx, sy, w, h) of img at (x, y) with a Sprite.TRANS_* transform. */
    public void drawImageRegion(int x, int y, int w, int h, int sx, int sy, Image img, int transform) {
        if (img != null && w > 0 && h > 0) {
            graphics.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawTile(int x, int y, int w, int h, int sx, int sy, Image img, int transform) {
        drawImageRegion(x, y, w, h, sx, sy, img, transform);
    }

    public void drawClip(int x, int y, int w, int h, int sx, int sy, Image img, int transform) {
        drawImageRegion(x, y, w, h, sx, sy, img, transform);
    }

    public void drawRegion(int x, int y, int w, int h, int sx, int sy, Image img, int transform) {
        drawImageRegion(x, y, w, h, sx, sy, img, transform);
    }

    /** A panel in the colours of colorTable[style]: {border, inside}; fill paints the inside. */
    public void drawFrame(byte style, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            graphics.setColor(colorTable[style][1]);
            graphics.fillRect(x, y, w, h);
        }
        graphics.setColor(colorTable[style][0]);
        // drawRect covers w pixels when given w - 1. The second rectangle is set 2 pixels in,
        // giving a double border.
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    public void drawBox(byte style, int x, int y, int w, int h, boolean fill) {
        drawFrame(style, x, y, w, h, fill);
    }

    /** The soft key labels: right is the right soft key (back), left the left one (OK). */
    public void drawNotice(String right, String left) {
        drawOutlined(left, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawOutlined(right, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }

    public void drawChoice(String right, String left) {
        drawNotice(right, left);
    }

    /** A number in the small font, white with a dark outline. */
    public void drawNumber(int x, int y, int value, int anchor) {
        drawOutlined(String.valueOf(value), x, y, anchor, 0);
    }

    /** Text in colorTable[colorIdx][0] with a dark outline. */
    public void drawOutlined(String s, int x, int y, int anchor, int colorIdx) {
        if (s == null) {
            return;
        }
        graphics.setFont(smallFont);
        graphics.setColor(0x111111);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(colorTable[colorIdx][0]);
        graphics.drawString(s, x, y, anchor);
    }

    public void drawText(String s, int x, int y, int anchor, int colorIdx) {
        drawOutlined(s, x, y, anchor, colorIdx);
    }

    /**
     * Splits text into lines no wider than width in the small font (no limit when width <= 0);
     * breakLines also starts a new line at each '\n' and each "<LF>" tag.
     */
    public String[] wrapText(String text, int width, boolean breakLines) {
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        if (breakLines) {
            text = replaceTag(text, "<LF>", "\n");
        }
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' && breakLines) {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int cw = smallFont.charWidth(c);
            // i > start keeps at least one character on every line. A character wider than width
            // then gets a line of its own instead of producing empty lines. Without breakLines,
            // '\n' is measured like any other character.
            if (width > 0 && lineWidth + cw > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += cw;
        }
        // The rest is always added, so the result has at least one line. Null or empty text gives
        // one empty line, and text ending in '\n' gives a trailing empty line.
        lines.addElement(text.substring(start));
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public String[] showTextPanel(String text, int width, boolean breakLines) {
        return wrapText(text, width, breakLines);
    }

    public String[] splitLines(String text, int width, boolean breakLines) {
        return wrapText(text, width, breakLines);
    }

    public String[] splitText(String text, int width, boolean breakLines) {
        return wrapText(text, width, breakLines);
    }

    /**
     * Page `page` of lines, perPage lines of height lineH from (x, y), in the current colour; with
     * marks, text between '{' and '}' is drawn in the highlight colour and the braces are dropped.
     */
    public void drawLines(String[] lines, int page, int x, int y, int lineH, int perPage, boolean marks, int anchor) {
        int color = graphics.getColor();
        boolean inMark = false;
        for (int i = 0; i < perPage && page * perPage + i < lines.length; i++) {
            // A '{' left open at the end of a line keeps colouring the following lines until its
            // '}'.
            inMark = drawMarked(lines[page * perPage + i], x, y + i * lineH, marks, inMark, color, anchor);
        }
        // The caller's colour is restored, because drawMarked changes it for highlighted parts.
        graphics.setColor(color);
    }

    public void drawList(String[] lines, int page, int x, int y, int lineH, int perPage, boolean marks, int anchor) {
        drawLines(lines, page, x, y, lineH, perPage, marks, anchor);
    }

    public void drawListBox(String[] lines, int page, int x, int y, int lineH, int perPage, boolean marks, int anchor) {
        drawLines(lines, page, x, y, lineH, perPage, marks, anchor);
    }

    /** One line; returns whether a '{' is still open at its end. */
    private boolean drawMarked(String s, int x, int y, boolean marks, boolean inMark, int color, int anchor) {
        graphics.setFont(smallFont);
        if (!marks) {
            graphics.setColor(color);
            graphics.drawString(s, x, y, anchor);
            return false;
        }
        // The parts are drawn one by one from the left, so a centred or right anchor is turned
        // into a left x here. The braces do not count in the width, since they are not drawn.
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            // the parts are drawn from the left: the line's width without its braces moves x
            int w = smallFont.stringWidth(s);
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '{' || s.charAt(i) == '}') {
                    w -= smallFont.charWidth(s.charAt(i));
                }
            }
            x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : w;
        }
        int start = 0;
        // i runs one past the end so the text after the last brace is flushed. A '{' turns the
        // highlight on and a '}' turns it off.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '{' || s.charAt(i) == '}') {
                String part = s.substring(start, i);
                graphics.setColor(inMark ? colorTable[13][0] : color);
                // With marks every part is drawn TOP | LEFT, so y always means the top, whatever
                // vertical bits anchor has.
                graphics.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += smallFont.stringWidth(part);
                if (i < s.length()) {
                    inMark = s.charAt(i) == '{';
                }
                start = i + 1;
            }
        }
        return inMark;
    }

    /**
     * A full-screen text page from line `offset` (negative: the first); an offset past the last
     * page is brought back to it in GameScreen.scrollOffset. Arrows show when more text is above
     * or below.
     */
    public void drawScrollText(String text, int offset, boolean marks) {
        drawFrame((byte) 15, 0, 0, screenWidth, screenHeight, true);
        String[] lines = wrapText(text, screenWidth - 16, true);
        // Leaves room for the soft key line and a margin; each line takes fontHeight + 1 pixels.
        // Example: a height of 320 and a 16 px font give (320 - 32 - 8) / 17 = 16 rows.
        int rows = (screenHeight - 2 * fontHeight - 8) / (fontHeight + 1);
        int max = lines.length > rows ? lines.length - rows : 0;
        if (offset > max) {
            offset = max;
            // Writing the clamped value back means that scrolling down past the end does not pile
            // up an offset the user would first have to scroll back through. A negative offset is
            // clamped here only.
            GameScreen.scrollOffset = max;
        }
        if (offset < 0) {
            offset = 0;
        }
        boolean inMark = false;
        for (int i = 0; i < rows && offset + i < lines.length; i++) {
            inMark = drawMarked(lines[offset + i], 8, 6 + i * (fontHeight + 1), marks, inMark, colorTable[2][0], 0);
        }
        if (offset > 0) {
            drawArrow(screenWidth - 12, 6, 0);
        }
        if (offset < max) {
            drawArrow(screenWidth - 12, screenHeight - fontHeight - 10, 2);
        }
    }

    /** Text wrapped to width w, in the current colour. */
    public void drawWrapped(String text, int x, int y, int w) {
        String[] lines = wrapText(text, w, true);
        graphics.setFont(smallFont);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, y + i * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A scroll arrow pointing dir (0 up, 1 right, 2 down, 3 left). */
    public void drawArrow(int x, int y, int dir) {
        drawArrow(x, y, (byte) dir, false);
    }

    /** An arrow with its tip toward dir (0 up, 1 right, 2 down, 3 left); small is the facing hint. */
    public void drawArrow(int x, int y, byte dir, boolean small) {
        int s = small ? 3 : 5;
        graphics.setColor(colorTable[13][0]);
        switch (dir) {
            case 0:
                graphics.fillTriangle(x, y - s, x - s, y + s, x + s + 1, y + s);
                break;
            case 1:
                graphics.fillTriangle(x + s, y, x - s, y - s, x - s, y + s + 1);
                break;
            case 2:
                graphics.fillTriangle(x, y + s, x - s, y - s, x + s + 1, y - s);
                break;
            default:
                graphics.fillTriangle(x - s, y, x + s, y - s, x + s, y + s + 1);
                break;
        }
    }

    /** The small marker beside a portrait or over a target, pointing dir. */
    public void drawAnchor(int x, int y, int dir) {
        drawArrow(x, y, (byte) dir, true);
    }

    public void drawIndicator(int x, int y, int dir) {
        drawAnchor(x, y, dir);
    }

    /** The page and blink arrows of the character panel: (x, y, dir). */
    public void drawSprite(int x, int y, int dir) {
        drawArrow(x, y, (byte) dir, false);
    }

    /** A selection bar shaded from c1 at the top to c2 at the bottom. */
    public void drawHighlight(int x, int y, int w, int h, int c1, int c2) {
        for (int i = 0; i < h; i++) {
            // Linear blend per row. Row 0 is exactly c1, and the last row stops one step short of
            // c2. Example: with h = 4, row 3 is (c1 + 3 * c2) / 4 per channel. h <= 0 draws
            // nothing, so there is no division by zero.
            int r = ((c1 >> 16 & 0xFF) * (h - i) + (c2 >> 16 & 0xFF) * i) / h;
            int g = ((c1 >> 8 & 0xFF) * (h - i) + (c2 >> 8 & 0xFF) * i) / h;
            int b = ((c1 & 0xFF) * (h - i) + (c2 & 0xFF) * i) / h;
            graphics.setColor(r, g, b);
            graphics.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** A 15 x 15 skill (or meridian) cell: grey when not learned. */
    public void drawCellIcon(int x, int y, short code, boolean grey, boolean meridian) {
        graphics.setColor(grey ? 0x505050 : meridian ? 0x3060A0 : 0xA06030);
        graphics.fillRect(x, y, 15, 15);
        graphics.setColor(grey ? 0x808080 : 0xFFFFFF);
        graphics.drawRect(x, y, 14, 14);
    }

    /**
     * buf (one row of ARGB pixels) repeated over the rectangle: a see-through strip. It is cut to
     * the screen here, as MicroEmulator's drawRGB does not clip.
     */
    public void drawBackground(int[] buf, int x, int y, int w, int h) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        // drawRGB reads w ints from buf for every row (offset 0, scan length w), so w may not
        // exceed the strip's length. A rectangle left with no width or height after clipping draws
        // nothing.
        w = Math.min(Math.min(w, screenWidth - x), buf.length);
        h = Math.min(h, screenHeight - y);
        for (int i = 0; w > 0 && i < h; i++) {
            graphics.drawRGB(buf, 0, w, x, y + i, w, 1, true);
        }
    }

    public void drawRgb(int[] buf, int x, int y, int w, int h) {
        drawBackground(buf, x, y, w, h);
    }

    public void fillWithImage(int[] buf, int x, int y, int w, int h) {
        drawBackground(buf, x, y, w, h);
    }

    public void clearScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * A character from the body set tileMaps[type] with its equipment parts: anim is its
     * animation state, facing 3 draws it mirrored, sex picks the part layout, style the rim fill
     * set and images, slots/kinds the equipment (slot 0: the attachment layer, drawn when
     * withExtra), fills the coloured rims, forceAll shows colours and parts whatever the settings.
     */
    public void drawCharacter(int x, int y, byte type, byte palette, byte facing, int[] anim, int tick, byte sex,
            byte style, int[] slots, byte[] kinds, boolean selected, boolean withExtra, int colorA, int colorB,
            byte variant, boolean fills, boolean forceAll) {
        TileMap body = tileMaps[type];
        // Facing 3 uses transform 2, which is Sprite.TRANS_MIRROR.
        int transform = facing == 3 ? 2 : 0;
        // style indexes bodyImages and must be 0..3.
        loadFrame(style);
        body.rimFills = fills;
        body.drawLayered(x, y, bodyImages, anim, transform, body, sex, style, slots, kinds, colorA, colorB, variant,
            selected, forceAll);
        // The attachment layer is drawn only when slot 0 holds something (> 0).
        if (withExtra && slots[0] > 0) {
            body.drawExtra(kinds == null ? 0 : kinds[0], attachImages, x, y, slots[0], (byte) transform, facing, anim);
        }
    }

    /** The preview form (role creation, character panel): extra is a scratch state. */
    public void drawCharacter(int x, int y, byte type, byte palette, byte facing, int[] anim, int tick, byte sex,
            byte style, int[] slots, byte[] kinds, boolean selected, int[] extra, boolean withExtra, int colorA,
            int colorB, byte variant) {
        drawCharacter(x, y, type, palette, facing, anim, tick, sex, style, slots, kinds, selected, withExtra, colorA,
            colorB, variant, true, false);
    }

    public void drawPointPanel(int x, int y, byte type, byte palette, byte facing, int[] anim, int tick, byte sex,
            byte style, int[] slots, byte[] kinds, boolean selected, int[] extra, boolean withExtra, int colorA,
            int colorB, byte variant) {
        drawCharacter(x, y, type, palette, facing, anim, tick, sex, style, slots, kinds, selected, extra, withExtra,
            colorA, colorB, variant);
    }

    /** The mount of the player at map position (x, y): its back half before the body, its front after. */
    public void drawMount(int ownerId, byte type, boolean backLayer, byte classId, byte phase, byte turnPhase,
            short x, short y) {
        mountAnim[1] = -1;
        // Layer 58 is the back half of the mount and 59 the front half; the caller draws them
        // before and after the body.
        spriteMap.jumpToLayer(58 + (backLayer ? 0 : 1), 0, mountAnim);
        // Map position to screen position: the player's camera is subtracted.
        spriteMap.drawSprites(x - player.cameraX, y - player.cameraY, effectImage, mountAnim, turnPhase == 3 ? 2 : 0);
    }

    /** Loads the body images of a faction once. */
    public void loadFrame(byte phase) {
        if (bodyImages[phase] == null) {
            // Each faction decodes /dat/body.mod into its own array, once; phase must be 0..3.
            bodyImages[phase] = decodeStream(new DataInputStream(getClass().getResourceAsStream("/dat/body.mod")), true);
        }
    }

    /** The frame a mount animation starts on: the second while it moves. */
    public int mountFrameInterval(boolean moving, byte type) {
        return moving ? 1 : 0;
    }

    /** colorTable row of a name colour index (0 white, 1 green, 2 yellow, 3 orange, 4 red). */
    public int nameColor(int idx) {
        // An index out of range falls back to row 0.
        return idx >= 0 && idx < NAME_COLORS.length ? NAME_COLORS[idx] : 0;
    }

    /** Mount category: 2 and 3 are mounts one can fight on. */
    public static int rideKind(byte mountType) {
        // A negative type is category 0. Example: 6 gives 2.
        return mountType < 0 ? 0 : mountType % 4;
    }

    public static int categoryOf(byte mountType) {
        return rideKind(mountType);
    }

    /** Speed a mount adds. */
    public static int mountSpeedBonus(byte mountType) {
        return mountType > 0 ? 2 : 0;
    }

    private void advanceStatusAnims() {
        int[][] anims = {markAnim, guardAnim, buffAnim, curseAnim, shieldAnim, regenAnim, poisonAnim, hasteAnim,
            frameTableA, frameTableB};
        for (int i = 0; i < anims.length; i++) {
            spriteMap.advance(anims[i]);
        }
    }

    // ---------------------------------------------------------------- messages and damage

    /** An Alert over the current Form (or screen); it returns to it when dismissed. */
    public void showMessage(String text) {
        Display display = Display.getDisplay(midlet);
        Alert alert = new Alert("提示", text, null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        // FOREVER keeps the alert up until the user dismisses it. The second argument is what the
        // display returns to afterward.
        display.setCurrent(alert, display.getCurrent());
    }

    public void showErrorAlert(String text) {
        showMessage(text);
    }

    /**
     * A damage number rising over target at (x, y); 9998 is a miss, -9999 a hit whose number the
     * server sends (shown when it comes). style is its colorTable row.
     */
    public void showDamage(short value, Actor target, short x, short y, byte style) {
        // -9999 adds nothing here. Its number is shown when the server sends it.
        if (value == -9999) {
            return;
        }
        for (int i = 0; i < damages.length; i++) {
            if (damages[i] == null) {
                // Centred on the target horizontally. With all 8 slots in use the new number is
                // dropped.
                damages[i] = new int[] {value, x + target.width / 2, y, style, 0};
                return;
            }
        }
    }

    public void spawnEffect(short value, Actor target, short x, short y, byte style) {
        showDamage(value, target, x, y, style);
    }

    /** The form PlayerCharacter calls; rise is not used. */
    public static void showDamage(short value, Actor target, short x, short y, byte style, int rise) {
        Actor.game.showDamage(value, target, x, y, style);
    }

    private void drawDamages() {
        for (int i = 0; i < damages.length; i++) {
            int[] d = damages[i];
            if (d != null && player != null) {
                // 9998 is drawn as text instead of a number. The number rises 2 px per frame of
                // age.
                drawOutlined(d[0] == 9998 ? "闪避" : String.valueOf(d[0]), d[1] - player.cameraX,
                    d[2] - player.cameraY - 10 - d[4] * 2, Graphics.BOTTOM | Graphics.HCENTER, d[3]);
            }
            // Age advances even when nothing is drawn, so entries still expire. A number lives 13
            // frames, about one second at 80 ms a frame.
            if (d != null && ++d[4] > 12) {
                damages[i] = null;
            }
        }
    }

    // ---------------------------------------------------------------- sound (silent when no file ships)

    /** Background music from /snd/bgm.mid, looped, when the music setting is on. */
    public void playBgm() {
        // Stopping first ensures only one music player exists at a time. A missing file or music
        // turned off leaves it silent.
        stopBgm();
        InputStream in = getClass().getResourceAsStream("/snd/bgm.mid");
        if (in == null || SettingsPage.musicSetting == 0) {
            return;
        }
        try {
            bgmPlayer = Manager.createPlayer(in, "audio/midi");
            // -1 loops without end, until stopBgm closes the player.
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.start();
        } catch (Exception e) {
            // If the player cannot be created or started, the game just has no music.
            bgmPlayer = null;
        }
    }

    public static void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.close();
            bgmPlayer = null;
        }
    }

    /** Hit sounds /snd/hit0.wav and /snd/hit1.wav. */
    public void loadSounds() {
        // The old players are closed before new ones are made, which releases their resources.
        stopSounds();
        for (int i = 0; i < hitPlayers.length; i++) {
            InputStream in = getClass().getResourceAsStream("/snd/hit" + i + ".wav");
            try {
                hitPlayers[i] = in == null ? null : Manager.createPlayer(in, "audio/x-wav");
            } catch (Exception e) {
                hitPlayers[i] = null;
            }
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < hitPlayers.length; i++) {
            if (hitPlayers[i] != null) {
                hitPlayers[i].close();
                hitPlayers[i] = null;
            }
        }
    }

    public void playHitSound(byte variant) {
        // variant must not be negative: a negative remainder is not a valid index.
        Player p = hitPlayers[variant % hitPlayers.length];
        if (p != null && SettingsPage.soundEffectSetting != 0) {
            try {
                p.start();
            } catch (Exception e) {
            }
        }
    }

    // ---------------------------------------------------------------- record store

    /** Keeps the SettingsPage settings and the ids of the cached maps and modules (record 1). */
    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] values = {SettingsPage.roleNameDisplay, SettingsPage.pkModeDisplay, SettingsPage.guildNameDisplay,
                SettingsPage.autoWalk, SettingsPage.facingHint, SettingsPage.requestAcceptMode,
                SettingsPage.monsterInfoDisplay, SettingsPage.npcNameDisplay, SettingsPage.minimapDisplay,
                SettingsPage.infoScrollSpeed, SettingsPage.battleAssistLine, SettingsPage.uiColor,
                SettingsPage.speedCheck, SettingsPage.musicSetting, SettingsPage.soundEffectSetting,
                SettingsPage.recommendedConfig, SettingsPage.equipmentDisplay, SettingsPage.personalityColor,
                SettingsPage.martialEffect, SettingsPage.assistEffect, SettingsPage.playerCountDisplay,
                SettingsPage.npcFigureDisplay, SettingsPage.monsterFigureDisplay, SettingsPage.mountDisplay,
                SettingsPage.dynamicEffect, SettingsPage.socialRecommendedConfig, SettingsPage.buildingFigureDisplay,
                SettingsPage.infoAcceptSpeed, SettingsPage.chatReceive, SettingsPage.worldScrollDisplay,
                SettingsPage.privateScrollDisplay, SettingsPage.teamScrollDisplay, SettingsPage.guildScrollDisplay,
                SettingsPage.sectScrollDisplay, SettingsPage.systemScrollDisplay};
            // Record layout: a byte count (35) then the 35 setting bytes; a byte count then that
            // many map ids as shorts; a byte count then that many module ids as shorts. The order
            // of values must match the indices loadSettings reads.
            out.writeByte(values.length);
            out.write(values);
            out.writeByte(mapIdCount);
            for (int i = 0; i < mapIdCount; i++) {
                out.writeShort(mapIds[i]);
            }
            out.writeByte(mapRecordCount);
            for (int i = 0; i < mapRecordCount; i++) {
                out.writeShort(mapRecordIds[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            // The first record added to a new store gets id 1, which loadSettings reads. After
            // that the record is overwritten in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads what saveSettings kept; with no record, the default settings. */
    public void loadSettings() {
        // Defaults come first, so any setting not read from the record keeps its default.
        SettingsPage.resetDefaults();
        byte[] data = readRecord(SETTINGS_STORE, 1);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // A record too short or otherwise broken throws here or below. The catch keeps
                // what was read before the failure and defaults for the rest.
                byte[] v = new byte[in.readByte()];
                in.readFully(v);
                SettingsPage.roleNameDisplay = v[0];
                SettingsPage.pkModeDisplay = v[1];
                SettingsPage.guildNameDisplay = v[2];
                SettingsPage.autoWalk = v[3];
                SettingsPage.facingHint = v[4];
                SettingsPage.requestAcceptMode = v[5];
                SettingsPage.monsterInfoDisplay = v[6];
                SettingsPage.npcNameDisplay = v[7];
                SettingsPage.minimapDisplay = v[8];
                SettingsPage.infoScrollSpeed = v[9];
                SettingsPage.battleAssistLine = v[10];
                SettingsPage.uiColor = v[11];
                SettingsPage.speedCheck = v[12];
                SettingsPage.musicSetting = v[13];
                SettingsPage.soundEffectSetting = v[14];
                SettingsPage.recommendedConfig = v[15];
                SettingsPage.equipmentDisplay = v[16];
                SettingsPage.personalityColor = v[17];
                SettingsPage.martialEffect = v[18];
                SettingsPage.assistEffect = v[19];
                SettingsPage.playerCountDisplay = v[20];
                SettingsPage.npcFigureDisplay = v[21];
                SettingsPage.monsterFigureDisplay = v[22];
                SettingsPage.mountDisplay = v[23];
                SettingsPage.dynamicEffect = v[24];
                SettingsPage.socialRecommendedConfig = v[25];
                SettingsPage.buildingFigureDisplay = v[26];
                SettingsPage.infoAcceptSpeed = v[27];
                SettingsPage.chatReceive = v[28];
                SettingsPage.worldScrollDisplay = v[29];
                SettingsPage.privateScrollDisplay = v[30];
                SettingsPage.teamScrollDisplay = v[31];
                SettingsPage.guildScrollDisplay = v[32];
                SettingsPage.sectScrollDisplay = v[33];
                SettingsPage.systemScrollDisplay = v[34];
                // mapIds and mapRecordIds hold 32 entries. A larger count throws, and the catch
                // ends the read at that point.
                mapIdCount = in.readByte();
                for (int i = 0; i < mapIdCount; i++) {
                    mapIds[i] = in.readShort();
                }
                mapRecordCount = in.readByte();
                for (int i = 0; i < mapRecordCount; i++) {
                    mapRecordIds[i] = in.readShort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The preset indices are worked out again from the loaded values, replacing the stored
        // ones.
        SettingsPage.recommendedConfig = SettingsPage.findPresetIndex();
        SettingsPage.socialRecommendedConfig = SettingsPage.findSocialPresetIndex();
    }

    /** Adds a map image to the cache; returns its record id (> 0), or 0 when it is not stored. */
    public static int storeRecord(byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(MAP_STORE, true);
            // MIDP record ids start at 1, so 0 never collides with a real id.
            int id = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The i-th cached map image (0-based, the order of mapIds). */
    public static byte[] loadMapRecord(int i) {
        // Assumes the cached records have ids 1, 2, 3... in the order of mapIds.
        return readRecord(MAP_STORE, i + 1);
    }

    /** The i-th cached secondary module (0-based, the order of mapRecordIds). */
    public static byte[] loadRecord(int i) {
        return readRecord(MODULE_STORE, i + 1);
    }

    private static byte[] readRecord(String name, int id) {
        try {
            // Opening with create set to true means a store that does not exist yet is created
            // empty, and the result is null instead of an error.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // An id past the record count gives null instead of an exception.
            byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- images and maps

    /** A PNG image from the jar (the .yy and .myy map images are PNG files). */
    public Image loadImage(String path) {
        try {
            // A missing resource or a bad image is logged and gives null, so callers must allow
            // null images.
            return Image.createImage(getClass().getResourceAsStream(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A PNG image from bytes (map images in packets and in the record store). */
    public Image decodeImage(byte[] data) {
        // Not caught: bad data throws to the caller.
        return Image.createImage(data, 0, data.length);
    }

    /**
     * The .mod image container: short count, then count times {int length, length bytes of PNG}.
     * Returns the images as [index][0]; closeAfter closes the stream.
     */
    public Image[][] decodeStream(DataInputStream in, boolean closeAfter) {
        try {
            // Example: a count of 2 gives Image[2][1], each [i][0] filled. On any error the result
            // is an empty array instead of null.
            Image[][] out = new Image[in.readShort()][1];
            for (int i = 0; i < out.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                out[i][0] = Image.createImage(png, 0, png.length);
            }
            if (closeAfter) {
                in.close();
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return new Image[0][1];
        }
    }

    /** Whether the map's image and secondary module come with the game (/map/<id>.yy, .mod). */
    public boolean isSpecialMap(int map) {
        return (mapTable[map][1] & SPECIAL_MAP) != 0;
    }

    /** Whether the map's monster images come with the game (/map/monster<type>.mod). */
    public boolean isDualMap(int map) {
        return (mapTable[map][1] & DUAL_MAP) != 0;
    }

    /** Whether the map's objects come with the game (/dat/<id>.mdat, /img/<id>.myy). */
    public boolean isPseudoMap(int map) {
        return (mapTable[map][1] & PSEUDO_MAP) != 0;
    }

    /** Whether the map's NPCs use the image /map/npc.yy. */
    public static boolean isItemPoint(int map) {
        return (mapTable[map][1] & ITEM_POINT) != 0;
    }

    /** The scene ack after a map layout (message 1010): byte a, byte b, boolean flag. */
    public void sendPacket(byte a, byte b, boolean flag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The message id leads as a short, so the packet is 5 bytes: 2 for 1010, then 1 each
            // for a, b and flag.
            out.writeShort(1010);
            out.writeByte(a);
            out.writeByte(b);
            out.writeBoolean(flag);
            PacketSender.send(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    public void openPlatformUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int hue(int h) {
        // h must be 0..359. x rises from 0 to 255 and back over each 120°. Example: h = 30 gives x
        // = 127, so {255, 127, 0} = 0xFF7F00; h = 60 gives x = 255, so 0xFFFF00.
        int x = 255 * (60 - Math.abs(h % 120 - 60)) / 60;
        int[] rgb = h < 60 ? new int[] {255, x, 0} : h < 120 ? new int[] {x, 255, 0} : h < 180 ? new int[] {0, 255, x}
            : h < 240 ? new int[] {0, x, 255} : h < 300 ? new int[] {x, 0, 255} : new int[] {255, 0, x};
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }
}
