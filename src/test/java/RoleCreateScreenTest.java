/*
 * Drives RoleCreateScreen in two ways. One test keys a role through the live GameScreen, names it
 * through the name form, and reads the 1019 message the loopback peer receives. The other test
 * calls handleKey and draw directly on a fresh screen, asserting the selection after each key on
 * both pages. Both use one GameView that Jobs builds once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** Role creation keyed as a user would, the role it sends, and the key handling of both pages. */
public class RoleCreateScreenTest {
    /** Faction and sex of the six page-1 entries (RoleCreateScreen's factionTable / sexTable). */
    private static final byte[] FACTION = {0, 3, 1, 2, 2, 1}, SEX = {0, 1, 1, 1, 0, 0};
    private static GameView game;

    @BeforeClass
    public static void setUp() throws Exception {
        game = Jobs.game();
    }

    @Test
    public void roleSentCarriesTheKeyedChoices() throws Exception {
        GameScreen screen = game.frameScreen;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new PacketSender(game, "127.0.0.1:" + server.getLocalPort());
            assertTrue(PacketSender.connect((byte) 1, true));
            try (Socket peer = server.accept()) {
                screen.setMode(1);
                // These key presses and the process() frames between them pick page-1 entry 1
                // (faction 3, sex 1 in the tables above) and move on to page 2.
                Jobs.keys(screen, 4, 6, 4, 2, 3);
                for (int i = 0; i < 3; i++) screen.process(game);
                screen.keyReleased(3);
                screen.process(game);
                screen.keyPressed(6);
                Form name = Jobs.form(game, "江湖名号");
                ((TextField) name.get(0)).setString("   ");
                Jobs.press(name, "确定");
                ((TextField) name.get(0)).setString("Emei01");
                Jobs.press(name, "确定");
                screen.keyPressed(6);

                DataInputStream in = new DataInputStream(peer.getInputStream());
                // The frame length is skipped; the body's fields are checked in the order the role
                // message lays them out.
                in.readInt();
                assertEquals(1019, in.readShort());
                assertEquals(1, in.readByte());
                assertEquals(3, in.readByte());
                assertEquals(55, in.readByte());
                assertEquals(1, in.readByte());
                assertEquals("Emei01", in.readUTF());
            }
            Jobs.awaitDisconnected();
        }
    }

    @Test
    public void keysOfBothPages() {
        RoleCreateScreen rc = new RoleCreateScreen(game, false);
        // Each pair is a key and the page-1 entry, as an index into FACTION and SEX, that the key
        // followed by OK (5) must select.
        int[][] moves = {{3, 5}, {4, 0}, {2, 4}, {1, 0}, {4, 1}, {2, 3}, {1, 1}, {4, 2}, {1, 2}, {2, 2}};
        for (int[] m : moves) {
            assertEquals(-1, rc.handleKey(m[0]));
            assertEquals(-1, rc.handleKey(5));
            assertEquals("entry after key " + m[0], FACTION[m[1]], rc.getFaction());
            assertEquals(SEX[m[1]], rc.getSex());
            assertEquals(-1, rc.handleKey(7));
        }
        // After the last move, key 7 returns 1 instead of the -1 it gave inside the loop.
        assertEquals(1, rc.handleKey(7));

        // Page 2 starts here: key 6 puts the colour index at 58.
        rc.handleKey(6);
        assertEquals(58, rc.getColorIndex());
        rc.handleKey(4);
        assertEquals(1, rc.getHairstyle());
        rc.handleKey(3);
        assertEquals(0, rc.getHairstyle());
        rc.handleKey(2);
        rc.handleKey(2);
        rc.handleKey(4);
        // Colour changes only show through draw(). Here key 4 leaves it at 58, while key 3
        // followed by two draws and stopScroll moves it to 56.
        rc.draw();
        assertEquals(58, rc.getColorIndex());
        rc.handleKey(3);
        rc.draw();
        rc.draw();
        rc.stopScroll();
        rc.draw();
        assertEquals(56, rc.getColorIndex());
        rc.handleKey(5);
        rc.handleKey(4);
        assertEquals(1, rc.getHairstyle());
        // Key 6 on page 2 returns 0.
        assertEquals(0, rc.handleKey(6));
    }
}
