import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** What the job tests share: the program in a MIDlet context, the user's soft keys on its Forms, the stand-in server. */
final class Jobs {
    /** A GameView whose Forms and Alerts can be shown (a MIDlet context); its loop is not started. */
    static GameView game() throws Exception {
        Emulator.start();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        return new GameView(new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean unconditional) {}
        });
    }

    /** Runs game frames (GameScreen.process, as the loop does) until done holds. */
    static void frames(GameView game, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            game.frameScreen.process(game);
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) fail("the game never got there");
    }

    /** The Form with this title once the Display shows it (setCurrent takes effect a moment later). */
    static Form form(GameView game, String title) throws InterruptedException {
        Display display = Display.getDisplay(game.midlet);
        for (int i = 0; i < 200; i++) {
            Displayable d = display.getCurrent();
            if (d instanceof Form && title.equals(d.getTitle())) return (Form) d;
            Thread.sleep(20);
        }
        fail("no Form " + title);
        return null;
    }

    /** The user's soft key: the Form's command with this label goes to the Form's listener; waits until the Form gives way. */
    static void press(Form form, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(form)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(form)).commandAction((Command) c, form);
                for (int i = 0; i < 100 && form.isShown(); i++) Thread.sleep(20);
                return;
            }
        }
        fail("no command " + label);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static byte[] awaitReceive() throws InterruptedException {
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

    /** stubs/StandInServer.java on a free port, its log lines queued; stop() ends it, waits for the disconnect, drops what it sent. */
    static final class StandIn {
        final int port;
        private final Process process;
        private final LinkedBlockingQueue<String> log = new LinkedBlockingQueue<String>();

        StandIn() throws Exception {
            port = freePort();
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", "" + port)
                    .directory(new File(System.getProperty("basedir", System.getProperty("user.dir"))))
                    .redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) log.add(line);
                } catch (Exception e) {
                }
            }).start();
            awaitLine("listening");
        }

        void awaitLine(String part) throws InterruptedException {
            for (String line; (line = log.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(part)) return;
            }
            fail("stand-in server never logged: " + part);
        }

        void stop() throws InterruptedException {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
            awaitDisconnected();
            while (PacketSender.receive() != null) {
            }
        }
    }
}
