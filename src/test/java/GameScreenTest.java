import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's state changes: the message box, clearScene, and messages handed to their parsers. */
public class GameScreenTest {
	private static GameView game;
	private static GameScreen screen;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start();
		game = new GameView(null);
		screen = game.frameScreen;
	}

	private static byte[] reply(int code, int result, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(code);
		out.writeByte(result);
		out.writeUTF(text);
		return bytes.toByteArray();
	}

	@Test
	public void messageBoxAndClearScene() {
		screen.setMode(2);
		screen.setState(26);
		screen.showMessage("text", (byte) 26);
		assertEquals(GameScreen.MESSAGE, screen.kind);
		screen.keyPressed(5);
		assertEquals(26, screen.kind);
		screen.setState(7);
		screen.clearScene();
		assertEquals(0, screen.kind);
	}

	@Test
	public void loginReplies() throws Exception {
		screen.setMode(0);
		Jobs.read(screen, reply(1001, 2, "refused"));
		assertEquals(GameScreen.MESSAGE, screen.kind);
		screen.keyPressed(7);
		assertEquals(0, screen.kind);
		Jobs.read(screen, reply(1001, 0, ""));
		assertEquals(4, screen.kind);
		assertNotNull(game.player);
	}

	@Test
	public void teamListGoesToFriendListReader() throws Exception {
		screen.setMode(2);
		game.player.name = "me";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(3501);
		out.writeByte(2);
		String[] names = {"me", "friend"};
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(names[i]);
			for (int j = 0; j < 4; j++) {
				out.writeShort(j);
			}
			out.writeByte(0);
			out.writeByte(0);
			for (int j = 0; j < 9; j++) {
				out.writeInt(j);
			}
			for (int j = 0; j < 9; j++) {
				out.writeByte(j);
			}
		}
		Jobs.read(screen, bytes.toByteArray());
		assertEquals(1, game.dialog.dialogs.names.length);
		assertEquals("friend", game.dialog.dialogs.names[0]);
	}
}
