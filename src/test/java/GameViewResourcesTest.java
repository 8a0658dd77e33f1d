import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameViewResourcesTest {
    private static GameView game;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
        game = new GameView(null);
    }

    @Test
    public void wrappedLinesFitTheWidthAndKeepTheText() {
        String text = "江湖路远,侠客行. A long line of plain words that must wrap.\nNext";
        String[] lines = game.wrapText(text, 60, true);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].length() == 1 || GameView.smallFont.stringWidth(lines[i]) <= 60);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 2);
        assertEquals("Next", lines[lines.length - 1]);
        assertEquals(text.replace("\n", ""), joined.toString());
        assertEquals(1, game.wrapText("short", 0, true).length);
        String[] tagged = game.wrapText("name<LF>text", 0, true);
        assertEquals(2, tagged.length);
        assertEquals("text", tagged[1]);
    }

    @Test
    public void settingsRecordReadsBackTheSame() {
        SettingsPage.resetDefaults();
        SettingsPage.autoWalk = 0;
        SettingsPage.equipmentDisplay = 2;
        SettingsPage.systemScrollDisplay = 1;
        game.mapIdCount = 2;
        game.mapIds[0] = 200;
        game.mapIds[1] = 283;
        game.mapRecordCount = 1;
        game.mapRecordIds[0] = 2;
        game.saveSettings();
        SettingsPage.resetDefaults();
        game.mapIdCount = 0;
        game.mapRecordCount = 0;
        game.loadSettings();
        assertEquals(0, SettingsPage.autoWalk);
        assertEquals(2, SettingsPage.equipmentDisplay);
        assertEquals(1, SettingsPage.systemScrollDisplay);
        assertEquals(3, SettingsPage.recommendedConfig);
        assertEquals(2, game.mapIdCount);
        assertEquals(283, game.mapIds[1]);
        assertEquals(1, game.mapRecordCount);
        assertEquals(2, game.mapRecordIds[0]);
    }

    @Test
    public void modContainerReadsBackItsImages() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            byte[] png = resource("/img/i" + (i == 0 ? 5 : 8) + ".png");
            out.writeInt(png.length);
            out.write(png);
        }
        Image[][] images = game.decodeStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
        assertEquals(2, images.length);
        assertEquals(120, images[0][0].getWidth());
        assertEquals(7, images[0][0].getHeight());
        assertEquals(240, images[1][0].getWidth());
    }

    private static byte[] resource(String path) throws Exception {
        InputStream in = GameViewResourcesTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
