import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorImpl;

/** SFMIDlet starts the loop on the loading screen, which connects to the JAD's SF-Server; when nothing answers
 *  it stops after two attempts and waits for key 5, which tries again; connected, the login screen takes the keys. */
public class StartJobTest {

    @Test
    public void startRetriesOnKey5UntilTheServerAnswersThenLogin() throws Exception {
        int port = Jobs.freePort();                 // nothing listens there yet
        Field field = Common.class.getDeclaredField("jad");
        field.setAccessible(true);
        Attributes jad = ((Manifest) field.get(Emulator.start())).getMainAttributes();
        jad.putValue("SF-Server", "127.0.0.1:" + port);
        // A one-element array, so the anonymous adapter can increment it.
        final int[] attempts = {0};
        ConnectorAdapter counting = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws java.io.IOException {
                attempts[0]++;
                return new ConnectorImpl().open(name, mode, timeouts);
            }
        };
        ImplFactory.registerGCF("socket", counting);
        // The current thread gets a MIDletContext before SFMIDlet is constructed.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        SFMIDlet midlet = new SFMIDlet();
        Jobs.StandIn server = null;
        Thread loop = null;
        try {
            midlet.startApp();
            Display display = Display.getDisplay(midlet);
            // Polls for up to 100 × 20 ms = 2 s for the GameView to become current.
            for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameView); i++) Thread.sleep(20);
            GameView game = (GameView) display.getCurrent();
            // The game loop thread is read through reflection so that it can be stopped in the
            // finally block.
            Field thread = GameView.class.getDeclaredField("thread");
            thread.setAccessible(true);
            loop = (Thread) thread.get(game);
            // Waits up to 250 × 20 ms = 5 s for the second attempt and the recorded error. The
            // extra 300 ms gives a third attempt time to show before the test asserts exactly two.
            for (int i = 0; i < 250 && (attempts[0] < 2 || PacketSender.error == null); i++) Thread.sleep(20);
            Thread.sleep(300);
            assertEquals(2, attempts[0]);
            assertNotNull(PacketSender.error);
            assertNotNull(game.loading);

            server = new Jobs.StandIn(port);
            // FIRE goes through getKeyCode to get the device's code; the loading screen then makes
            // a third connection attempt.
            game.keyPressed(game.getKeyCode(Canvas.FIRE));
            server.awaitLine("connected");
            assertEquals(3, attempts[0]);
            // Once connected, loading is cleared, and the next FIRE must open the login form.
            for (int i = 0; i < 100 && game.loading != null; i++) Thread.sleep(20);
            assertNull(game.loading);
            game.keyPressed(game.getKeyCode(Canvas.FIRE));
            Jobs.form(game, "\u767b\u5f55");
        } finally {
            ImplFactory.unregistedGCF("socket", counting);
            jad.remove(new Attributes.Name("SF-Server"));
            if (loop != null) {
                loop.interrupt();
                loop.join(5000);
                assertFalse(loop.isAlive());
            }
            if (server != null) server.stop();
        }
    }
}
