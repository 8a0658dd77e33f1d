import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

/** An NPC's dialog read, an action taken and the reply sent; DialogScreen.load on the entry kinds handled apart. */
public class DialogJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("dialogjob1", "dialog1");
    }

    @Test
    public void npcShopBuySendsTheReply() throws Exception {
        // The class shares one world, so each test clears whatever screen the previous one left
        // open.
        screen.clearScene();
        game.player.posX = 80;                      // next to 老村长 (80, 48)
        game.player.posY = 56;
        screen.keyPressed(5);
        server.awaitLine("dialog 100");
        // The dialog reply is read inside process(), so frames run until both kinds match instead
        // of checking right after the key.
        Jobs.frames(game, () -> screen.kind == -74 && game.dialog.screen.kind == 3);
        screen.keyPressed(6);                       // 操作: the page's options
        screen.keyPressed(5);                       // 购买物品: a jump to the shop entry
        assertEquals(2, game.dialog.screen.kind);
        screen.keyPressed(5);                       // the amount box over the first slot
        assertEquals(-75, screen.kind);
        screen.keyPressed(5);
        screen.keyPressed(6);                       // 确定: 2009 with the bought slot
        // This log line names the bought slot's entry, action and kind, so it fails if 确定 sends a
        // different entry.
        server.awaitLine("dialog reply entry 3 action 2 kind 2");
        Jobs.frames(game, () -> game.dialog.screen.text != null && game.dialog.screen.text.startsWith("你买了"));
    }

    /** 其他事情 → 去野外 → 去: the 2009 sent, the notice page (1011) comes; its 去野外 enters map 2 (MenuHandler). */
    @Test
    public void npcReplyGivesWayToTheNoticePage() throws Exception {
        screen.clearScene();
        game.player.posX = 80;
        game.player.posY = 56;
        screen.keyPressed(5);
        Jobs.frames(game, () -> screen.kind == -74 && game.dialog.screen.kind == 3);
        // These keys pick 其他事情, then 去野外, then 去 on the dialog's pages. Changing a page's rows
        // shifts every later key.
        Jobs.keys(screen, 6, 2, 5, 2, 2, 5);
        assertEquals(1, game.dialog.screen.kind);
        screen.keyPressed(6);
        Jobs.frames(game, () -> screen.kind == GameScreen.NOTICE);
        Jobs.keys(screen, 6, 5);
        server.awaitLine("<- code 1003");
        Jobs.frames(game, () -> game.currentMap == 2 && screen.kind == 0);
        // This goes back to map 1, so the shared world is where the other tests start.
        screen.enterCity();
        Jobs.frames(game, () -> game.currentMap == 1 && screen.kind == 0);
    }

    /** 物品 → 世界地图: the cell right of 新手村 and OK ask to walk there (1005); 物品 → 寻路司南: the list's 新手村 is sent (2008) and the player is back. */
    @Test
    public void worldMapAndWarpListTakeThePlayerThereAndBack() throws Exception {
        screen.clearScene();
        // These keys walk the main menu to 物品 → 世界地图. Inserting an entry above it changes the
        // count of 2s.
        Jobs.keys(screen, 6, 2, 5, 2, 2, 2, 5);
        Jobs.frames(game, () -> screen.kind == 3);
        Jobs.frames(game, 1);                       // the map's first frame puts the cursor on the player's map
        Jobs.keys(screen, 4, 5);
        server.awaitLine("<- code 1005");
        server.awaitLine("warp target 2");
        Jobs.frames(game, () -> game.currentMap == 2 && screen.kind == 0);
        Jobs.keys(screen, 6, 2, 5, 2, 2, 2, 2, 5);
        Jobs.frames(game, () -> screen.kind == 26);
        screen.keyPressed(5);
        server.awaitLine("<- code 2008");
        server.awaitLine("warp target 1");
        // The test ends in map 1 again, as it started.
        Jobs.frames(game, () -> game.currentMap == 1 && screen.kind == 0);
    }

    /** 背包行囊 and 随身仓库 are state-120 grids: their own items, the bag's and the storage's slot counts (1002). */
    @Test
    public void bagAndStorageGridsKeepToTheirSlots() throws Exception {
        assertEquals(30, game.player.bagSlots);
        assertEquals(20, game.player.storageSlots);
        int[] menu = {10, 46};
        int[] item = {1001, 1003};
        for (int i = 0; i < 2; i++) {
            screen.clearScene();
            // Each entry opens its grid straight from the menu code, so the test does not rely on
            // key paths to reach it.
            game.dialog.openMenuEntry((byte) menu[i]);
            Jobs.frames(game, () -> screen.kind == -74 && game.dialog.screen.kind == 2);
            assertEquals(120, game.dialog.screen.stateCode);
            assertEquals(item[i], game.dialog.itemPanel.itemIds[0]);
            Jobs.keys(screen, 2, 2, 2, 2);
            // Four moves end on different rows, because the cursor is bounded by each grid's own
            // slot count (30 and 20).
            assertEquals(i == 0 ? 2 : 1, game.dialog.itemPanel.cursorRow);
        }
    }

    /** 任务信息: the state-130 dialog's text goes to the quest panel. */
    @Test
    public void questPanelShowsTheDialogText() throws Exception {
        screen.clearScene();
        game.dialog.openMenuEntry((byte) 4);
        Jobs.frames(game, () -> screen.kind == -36);
        assertTrue(game.quest.text.startsWith("{\u65b0\u624b\u4efb\u52a1}"));
        // Key 7 closes the quest panel back to play (kind 0).
        screen.keyPressed(7);
        assertEquals(0, screen.kind);
    }

    /** DialogScreen.load on the kinds handled apart: an icon page (its @NN taken off), a text box, a Form of choices. */
    @Test
    public void loadShowsTheIconPageTheTextBoxAndTheForm() throws Exception {
        // The "@01" prefix is stripped, so the page text holds only what follows it.
        Jobs.read(screen, dialog(3, "@01page", 1));
        assertEquals("page", game.dialog.screen.text);
        // The 〒 splits the text into the box's title and its initial string.
        Jobs.read(screen, dialog(5, "名字〒abc", 1));
        TextBox box = (TextBox) Jobs.shown(game, d -> d instanceof TextBox);
        assertEquals("名字", box.getTitle());
        assertEquals("abc", box.getString());
        Jobs.read(screen, dialog(0, "list", 1));          // a Form of choices follows a list: it reads the row chosen there
        Jobs.read(screen, dialog(7, "choose", 1));
        Jobs.shown(game, d -> d instanceof Form);
        assertEquals(-74, screen.kind);
    }

    /** 取消 on a list that holds no items: the reply (2009) goes, its header alone. */
    @Test
    public void cancelOnAnEmptyListSendsTheReply() throws Exception {
        Jobs.read(screen, dialog(0, "list", 0));
        // With zero items there is no row to send, so the reply carries its header alone.
        screen.keyPressed(7);
        server.awaitLine("dialog reply entry 1 action 1 kind 0");
    }

    /** A 2010 dialog of one entry of this kind and text, its three buttons and this many items (0 or 1). */
    private static byte[] dialog(int kind, String text, int items) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fields must follow the exact order and widths GameScreen.read takes for 2010. One
        // shifted field misreads everything after it.
        out.writeShort(2010);
        out.writeShort(1);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(kind);
        out.writeUTF(text);
        // Every entry carries three buttons, each a label, a short and an int.
        String[] labels = {"操作", "取消", "确定"};
        for (int i = 0; i < 3; i++) {
            out.writeUTF(labels[i]);
            out.writeShort(2);
            out.writeInt(0);
        }
        // Each item is an int, two strings and seven ints. With items 0 the loop writes none.
        out.writeShort(items);
        for (int n = 0; n < items; n++) {
            out.writeInt(7);
            out.writeUTF("item");
            out.writeUTF("about");
            for (int i = 0; i < 7; i++) {
                out.writeInt(1);
            }
        }
        // This closing short follows the item list.
        out.writeShort(0);
        return bytes.toByteArray();
    }
}
