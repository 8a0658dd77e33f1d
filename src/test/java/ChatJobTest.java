import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chat on two channels, a friend added and the list shown, the player menu from a line and its refusals, the block list. */
public class ChatJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("chatjob1", "chat1");
    }

    @Before
    public void inPlay() throws Exception {
        // Each test starts from the world view, with no scene left by the previous test.
        Jobs.frames(game, 10);
        screen.clearScene();
    }

    /** Composes a line in the chat Form (as the 发送 soft key does) and waits for the stand-in to log it. */
    private static void send(String text, String logged) throws Exception {
        Form form = Jobs.form(game, "输写聊天信息");
        screen.inputField.setString(text);
        Jobs.press(form, "发送");
        server.awaitLine(logged);
    }

    /** OK on the newest line of a channel opens the chat options popup over it; waits for a line that begins so. */
    private static void selectNewest(int channel, final String line) throws Exception {
        game.dialog.chat.enter();
        // Pressing key 4 once per channel moves to that channel's tab.
        for (int i = 0; i < channel; i++) {
            screen.keyPressed(4);
        }
        Jobs.frames(game, () -> {
            // The state and OK are repeated every frame until the popup shows the wanted line,
            // since that line may not have arrived yet.
            screen.setState(88);
            screen.keyPressed(5);
            return screen.kind == 89 && ((String) field(game.dialog.chat, "selectedText")).startsWith(line);
        });
    }

    @Test
    public void lineSentAndReceivedOnItsChannel() throws Exception {
        screen.keyPressed(7);                       // the chat, from the world
        assertEquals(88, screen.kind);
        game.dialog.openPanel("小明", (byte) 88);   // 私聊 to a stand-in player
        send("hi", "chat type 4 to '小明': hi");
        selectNewest(1, "[私聊]小明[]:");            // his answer, on the 私 tab
        Jobs.keys(screen, 7, 48);
        send("hello", "chat type 0 to '': hello");  // a world line carries no whisper target
        selectNewest(0, "[世界]小明[帮主]:chat1,");   // a stand-in answers on the world channel
    }

    @Test
    public void friendAddedAndListUpdated() throws Exception {
        Jobs.keys(screen, 7, 48);
        send("friends", "chat type 0 to '': friends");
        selectNewest(0, "[世界]小明[帮主]:chat1,");
        game.dialog.cursorIndex = 3;                // 好友
        screen.keyPressed(5);
        // The list is requested only after the add has reached the server.
        server.awaitLine("<- code 3003");
        FriendMenu.requestList(0);              // 好友列表
        Jobs.frames(game, () -> screen.kind == 26 && game.dialog.items.contains("小明"));
    }

    /** 观察 on a line's options asks for the player's profile (1006); OK on it opens the player menu over that player. */
    private static void playerMenu() throws Exception {
        selectNewest(0, "[世界]小明[帮主]:chat1,");
        Jobs.keys(screen, 2, 2, 5);
        Jobs.frames(game, () -> screen.kind == 13);
        screen.keyPressed(5);
        assertEquals(GameScreen.PLAYER_MENU, screen.kind);
    }

    /** The player menu opened from a chat line: 私聊 opens a whisper to him; then each refusal, its entry keyed. */
    @Test
    public void playerMenuFromAChatLineAndItsRefusals() throws Exception {
        Jobs.keys(screen, 7, 48);
        send("menu", "chat type 0 to '': menu");
        playerMenu();
        Jobs.keys(screen, 2, 2, 2, 5);
        Form whisper = Jobs.form(game, "输写聊天信息");
        assertEquals("你对[小明]说", screen.inputField.getLabel());
        Jobs.press(whisper, "返回");
        // Sets the team and guild state that produce the refusals listed below.
        game.player.inTeam = true;
        game.player.guildName = "青龙帮";
        // Each entry is the number of down keys from the menu's first entry and lines up with the
        // refusal at the same index.
        int[] entries = {1, 6, 7, 8, 9, 10, 11};
        String[] refusals = {"只有对方玩家在摆摊状态下才可进行交易.", "帮派首领才可以邀请其他玩家入帮.", "你要处于骑乘状态才能邀骑.",
            "你已经处于组队状态.", "你已经加入青龙帮.", "你已经处于组队状态.", "安全区域内不能进行决斗."};
        for (int i = 0; i < entries.length; i++) {
            playerMenu();
            for (int k = 0; k < entries[i]; k++) {
                screen.keyPressed(2);
            }
            screen.keyPressed(5);
            assertEquals(GameScreen.MESSAGE, screen.kind);
            String shown = "";
            // A message can be wrapped over several lines, so the lines are joined before
            // comparing.
            for (String line : (String[]) field(screen, "messageLines")) {
                shown += line;
            }
            assertEquals(refusals[i], shown);
            screen.keyPressed(5);
        }
        // Cleared so that the last entry is not refused and its request goes out.
        game.player.inTeam = false;
        game.player.guildName = "";
        playerMenu();                           // 入帮: his line's [帮主] tag lets the request go
        Jobs.keys(screen, 2, 2, 2, 2, 2, 2, 2, 2, 2, 5);
        server.awaitLine("<- code 3702");
    }

    /** 屏蔽 on a line's options (3003, list 1); 交流 → 屏蔽列表 (2004) shows him; 解除 there takes him off. */
    @Test
    public void blockedFromAChatLineAndListed() throws Exception {
        Jobs.keys(screen, 7, 48);
        send("block", "chat type 0 to '': block");
        selectNewest(0, "[世界]小明[帮主]:chat1,");
        Jobs.keys(screen, 1, 5);
        server.awaitLine("<- code 3003");
        Jobs.frames(game, () -> game.dialog.friendMenu.blockedCount == 1 && screen.kind == GameScreen.MESSAGE);
        screen.keyPressed(5);
        Jobs.keys(screen, 6, 2, 2, 5, 2, 2, 2, 5);
        server.awaitLine("<- code 2004");
        Jobs.frames(game, () -> screen.kind == 26);
        // A one-element list prints as [小明], so he is the only blocked player.
        assertEquals("[小明]", game.dialog.items.toString());
        Jobs.keys(screen, 5, 5);
        server.awaitLine("<- code 3003");
        Jobs.frames(game, () -> game.dialog.friendMenu.blockedCount == 0);
    }

    /**
     * Reads a private field. getDeclaredField sees only the object's own class, not its
     * superclasses, and any failure fails the test as an AssertionError.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The label of the player's own chat line follows the sex and role codes of the role data (1002). */
    @Test
    public void ownChatLineLabelFollowsTheRoleData() throws Exception {
        int[][] codes = {{1, 1, 1}, {2, 0, 0}};    // sex code, role code, gender flag
        String[] echoes = {"[江湖]chat11:10", "[世界]chat10:10"};
        for (int i = 0; i < codes.length; i++) {
            // The role data is read before each line so that its codes decide the label.
            Jobs.read(screen, ownRole(codes[i]));
            screen.clearScene();
            Jobs.keys(screen, 7, 48);
            send("label" + i, "chat type 0 to '': label" + i);
            assertTrue(game.messages.contains(echoes[i] + "label" + i));
        }
    }

    /** Role data (1002) for this role with these chat codes: level 10, full HP, an empty hotbar. */
    private static byte[] ownRole(int[] codes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1002);
        out.writeUTF("chat1");
        out.write(new byte[3]);
        out.writeInt(PacketSender.playerId);
        out.writeShort(60);
        // This is the count of the three stat pairs that follow.
        out.writeByte(3);
        for (int[] stat : new int[][] {{14, 10}, {16, 400}, {20, 400}}) {
            out.writeByte(stat[0]);
            out.writeInt(stat[1]);
        }
        out.write(new byte[9 * 4 + 9]);
        out.write(new byte[] {30, 20});
        // Sixteen hotbar entries follow, each an id of -1 and then three bytes.
        for (int i = 0; i < 16; i++) {
            out.writeInt(-1);
            out.write(new byte[] {-1, 0, 0});
        }
        // The three chat codes under test, in the order of the codes table.
        out.write(new byte[] {(byte) codes[0], (byte) codes[1], (byte) codes[2]});
        out.writeUTF("");
        return bytes.toByteArray();
    }
}
