import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 12: chat on two channels, a friend added and the list shown, the player menu's refusals. */
public class ChatJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("chatjob1", "chat1");
    }

    @Before
    public void inPlay() throws Exception {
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
        for (int i = 0; i < channel; i++) {
            screen.keyPressed(4);
        }
        Jobs.frames(game, () -> {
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
        server.awaitLine("<- code 3003");
        FriendMenu.sendGroupAction(0);              // 好友列表
        Jobs.frames(game, () -> screen.kind == 26 && game.dialog.items.contains("小明"));
    }

    @Test
    public void playerMenuRefusals() throws Exception {
        game.dialog.selectedName = game.dialog.targetName = "小红";   // not at her stall
        game.player.inTeam = true;
        game.player.guildName = "青龙帮";
        int[] entries = {1, 6, 7, 8, 9, 10, 11};
        String[] refusals = {"只有对方玩家在摆摊状态下才可进行交易.", "帮派首领才可以邀请其他玩家入帮.", "你要处于骑乘状态才能邀骑.",
            "你已经处于组队状态.", "你已经加入青龙帮.", "你已经处于组队状态.", "安全区域内不能进行决斗."};
        for (int i = 0; i < entries.length; i++) {
            screen.setState(GameScreen.PLAYER_MENU);
            game.dialog.cursorIndex = (byte) entries[i];
            game.dialog.commandHandler.executeAction();
            assertEquals(GameScreen.MESSAGE, screen.kind);
            String shown = "";
            for (String line : (String[]) field(screen, "messageLines")) {
                shown += line;
            }
            assertEquals(refusals[i], shown);
        }
        game.player.inTeam = false;
        game.player.guildName = "";
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
