import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** What the job tests share: the program in a MIDlet context, the user's soft keys on its Forms, the stand-in server. */
final class Jobs {
    /** A GameView whose Forms and Alerts can be shown (a MIDlet context); its loop is not started. */
    static GameView game() throws Exception {
        Emulator.start();
        // The MIDlet below is built on this thread, so its context is set first.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new GameView(new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        });
    }

    /** Runs game frames (GameScreen.process, as the loop does) until done holds. */
    static void frames(GameView game, BooleanSupplier done) throws InterruptedException {
        // At most 200 frames of 20 ms each, about 4 s. The sleep lets replies arrive from the
        // network thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            game.frameScreen.process(game);
            Thread.sleep(20);
        }
        // This is checked once more, so a condition met by the last frame still passes.
        if (!done.getAsBoolean()) fail("the game never got there");
    }

    /** Runs this many game frames. */
    static void frames(GameView game, int count) throws InterruptedException {
        final int[] n = {0};
        // The count is incremented before the compare. For count 10, the check is true on the 11th
        // call, after exactly 10 frames.
        frames(game, () -> ++n[0] > count);
    }

    /** The user's keys, one after the other, on the screen. */
    static void keys(GameScreen screen, int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
        }
    }

    /** Hands a message body (code first) to GameScreen.read, as process() does. */
    static void read(GameScreen screen, byte[] body) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // The length passed includes the two bytes of the code already read.
        screen.read(in.readShort(), body.length, in);
    }

    /** What the Display shows once it is what is wanted (setCurrent takes effect a moment later). */
    static Displayable shown(GameView game, Predicate<Displayable> wanted) throws InterruptedException {
        Display display = Display.getDisplay(game.midlet);
        // It polls for up to 4 s.
        for (int i = 0; i < 200; i++) {
            Displayable d = display.getCurrent();
            if (wanted.test(d)) return d;
            Thread.sleep(20);
        }
        fail("not shown");
        // fail throws, so this return is never reached.
        return null;
    }

    /** The Form with this title once the Display shows it. */
    static Form form(GameView game, String title) throws InterruptedException {
        return (Form) shown(game, d -> d instanceof Form && title.equals(d.getTitle()));
    }

    /** The user's soft key: the Form's command with this label goes to the Form's listener; waits until the Form gives way. */
    static void press(Form form, String label) throws Exception {
        // Displayable's command list and listener are read by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(form)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(form)).commandAction((Command) c, form);
                // It waits up to 2 s for the Form to give way, and returns either way. A refusal
                // Alert is then checked by the caller.
                for (int i = 0; i < 100 && form.isShown(); i++) Thread.sleep(20);
                return;
            }
        }
        fail("no command " + label);
    }

    static int freePort() throws Exception {
        // Port 0 picks a free port. The socket closes again so the server process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static byte[] awaitReceive() throws InterruptedException {
        // It polls for up to 5 s, in 50 ms steps.
        for (int i = 0; i < 100; i++) {
            byte[] body = PacketSender.receive();
            if (body != null) return body;
            Thread.sleep(50);
        }
        fail("nothing received");
        return null;
    }

    static void awaitDisconnected() throws InterruptedException {
        for (int i = 0; i < 100 && PacketSender.connected; i++) Thread.sleep(50);
        assertFalse(PacketSender.connected);
    }

    /** A job test class in a new role's world: its @BeforeClass calls enter; the stand-in stops after the class. */
    public abstract static class InWorld {
        static StandIn server;
        static GameView game;
        static GameScreen screen;

        /** Registers, logs in and creates a role with a new stand-in, then runs frames until the world (map 1) is shown. */
        static void enter(String account, String nickname) throws Exception {
            server = new StandIn();
            game = game();
            screen = game.frameScreen;
            Actor.game = game;   // the program has one GameView; the first Actor made keeps it for all
            game.network = new PacketSender(game, "127.0.0.1:" + server.port);
            assertTrue(PacketSender.connect((byte) 1, true));
            // The same password that login sends for every account.
            PacketSender.register(account, "secret12", "10000000000", "mc", "", true, "", PacketSender.channelCode);
            server.awaitLine("register " + account + ": created");
            login(account);
            server.awaitLine("login " + account + ": ok, no role");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(1019);
            out.write(new byte[] {0, 0, 0, 0});
            out.writeUTF(nickname);
            PacketSender.send(bytes.toByteArray());
            server.awaitLine("create role " + nickname);
            // The wait also covers slotTable, so the role data has been read, not just the world
            // shown.
            frames(game, () -> game.player != null && game.player.slotTable != null && screen.kind == 0);
        }

        /** Login (1001) with the password enter gives every account. */
        static void login(String account) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(1001);
            out.writeUTF(account);
            out.writeUTF("secret12");
            PacketSender.send(bytes.toByteArray());
        }

        @AfterClass
        public static void stopServer() throws Exception {
            server.stop();
        }
    }

    /** stubs/StandInServer.java on a free port (or the one given), its log lines queued; stop() ends it, waits for the disconnect, drops what it sent. */
    static final class StandIn {
        final int port;
        private final Process process;
        private final LinkedBlockingQueue<String> log = new LinkedBlockingQueue<String>();

        StandIn() throws Exception {
            this(freePort());
        }

        StandIn(int port) throws Exception {
            this.port = port;
            // The java launcher runs the .java file as a single-file program. basedir, when set,
            // is the project directory.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", "" + port)
                    .directory(new File(System.getProperty("basedir", System.getProperty("user.dir"))))
                    .redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // A reader thread drains the output, so the process never stalls on a full pipe. Each
            // line is queued for awaitLine.
            new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) log.add(line);
                } catch (Exception e) {
                }
            }).start();
            awaitLine("listening");
        }

        void awaitLine(String part) throws InterruptedException {
            // Each wait allows 20 s per line. Lines before the match are consumed, so awaits must
            // follow the log's order.
            for (String line; (line = log.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(part)) return;
            }
            fail("stand-in server never logged: " + part);
        }

        void stop() throws InterruptedException {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
            // The disconnect is awaited, and what was sent is dropped, so the next class starts
            // with an empty queue.
            awaitDisconnected();
            while (PacketSender.receive() != null) {
            }
        }
    }
}
