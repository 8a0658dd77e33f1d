import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
    /** UI palette: each row is {foreground, background}. */
    public static final int[][] colorTable = {
        {0xFFFFFF, 0x000000}, {0xC0C0C0, 0x202020}, {0xFFFFFF, 0x284878}, {0xFFD800, 0x503000},
        {0xFF3030, 0x400000}, {0xFFE060, 0x3060A0}, {0x40FF40, 0x004000}, {0x60C0FF, 0x002040},
        {0xFF80FF, 0x400040}, {0xFF9000, 0x402000}, {0x808080, 0x000000}, {0xFFFFFF, 0x606060},
        {0x00FFFF, 0x004040}, {0xFFFF00, 0x404000}, {0xFF6060, 0x202020}, {0x6080C0, 0x102040},
        {0x304870, 0x182438}, {0xE0E0E0, 0x303030}, {0x90FF90, 0x103010}, {0xFFC0C0, 0x301010},
        {0xC0C0FF, 0x101030}, {0xFFA040, 0x402810}};
    /** Personal colours: 59 {main, shade} pairs around the colour wheel, then greys. */
    public static final int[][] levelColors = new int[59][];
    private static final Random rng = new Random();
    private static final int[] SIN = new int[91];
    public static String mcId = "0";

    static {
        for (int i = 0; i < levelColors.length; i++) {
            int c = i < 48 ? hue(i * 360 / 48) : 0x202020 * (i - 47) / 2 + 0x101010;
            levelColors[i] = new int[] {c, (c >> 1) & 0x7F7F7F};
        }
        for (int d = 0; d <= 90; d++) {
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

    public GameView(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        screenType = screenWidth >= 320 && screenHeight >= 320 ? 2 : 0;
        pointerEnabled = hasPointerEvents();
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
    }

    /** Starts the game loop; a second call while it runs starts nothing. */
    public synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            repaint();
            serviceRepaints();
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void sizeChanged(int w, int h) {
        if (w > 0 && h > 0 && (w != screenWidth || h != screenHeight)) {
            synchronized (this) {
                screenWidth = (short) w;
                screenHeight = (short) h;
                buffer = Image.createImage(w, h);
                graphics = buffer.getGraphics();
            }
        }
    }

    /** Takes a device key code or one of the game's action codes. */
    public void keyPressed(int key) {
        keyCode = toAction(key);
    }

    protected void keyReleased(int key) {
        keyCode = 0;
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
    }

    /** Device key code to action code; action codes and the digit, '#' and '*' keys pass as they are. */
    int toAction(int key) {
        if (key > 0) {
            return key;
        }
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
        return lo + (rng.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    public static int random(int lo, int hi) {
        return randomInRange(lo, hi);
    }

    /** Sine of an angle in degrees, scaled by 256. */
    public static int sinTable(int deg) {
        deg = (deg % 360 + 360) % 360;
        return deg <= 90 ? SIN[deg] : deg <= 180 ? SIN[180 - deg] : deg <= 270 ? -SIN[deg - 180] : -SIN[360 - deg];
    }

    /** Cosine of an angle in degrees, scaled by 256. */
    public static int cosDeg(int deg) {
        return sinTable(deg + 90);
    }

    public static int isqrt(int n) {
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
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    /** A password: min..max characters. */
    public static boolean isValidPassword(String s, int min, int max) {
        return s != null && s.length() >= min && s.length() <= max;
    }

    /** A role nickname: 3 to 8 characters, blanks at the ends not counted. */
    public static boolean isValidPhone(String s) {
        return s != null && s.trim().length() >= 3 && s.trim().length() <= 8;
    }

    /** s with every occurrence of tag replaced by with. */
    public static String replaceTag(String s, String tag, String with) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        for (int at; (at = s.indexOf(tag, from)) >= 0; from = at + tag.length()) {
            out.append(s.substring(from, at)).append(with);
        }
        return out.append(s.substring(from)).toString();
    }

    private static int hue(int h) {
        int x = 255 * (60 - Math.abs(h % 120 - 60)) / 60;
        int[] rgb = h < 60 ? new int[] {255, x, 0} : h < 120 ? new int[] {x, 255, 0} : h < 180 ? new int[] {0, 255, x}
            : h < 240 ? new int[] {0, x, 255} : h < 300 ? new int[] {x, 0, 255} : new int[] {255, 0, x};
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }
}
