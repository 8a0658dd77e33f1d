import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, items and the hotbar, a stall, profile and points, the guild and rename forms, in a new role's world. */
public class MenuJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("menujob1", "menu1");
    }

    /** Each job starts in play, with the last one's replies read. */
    @Before
    public void inPlay() throws Exception {
        // Frames run first, so replies to the previous test are read before the scene is cleared.
        Jobs.frames(game, 25);
        screen.clearScene();
    }

    /** A menu entry (category * 10 + sub) chosen in the sub-entry column, then frames until its screen shows. */
    private static void open(int category, int sub, final int kind) throws Exception {
        screen.keyPressed(6);
        // The entry is set directly in the sub-entry column instead of being reached by arrow
        // keys.
        game.dialog.infoPanel.category = (byte) category;
        game.dialog.infoPanel.subIndex = (byte) sub;
        screen.setState(2);
        screen.keyPressed(5);
        Jobs.frames(game, () -> screen.kind == kind);
    }

    @Test
    public void menuEntriesAskTheServerAndOpen() throws Exception {
        open(0, 1, 7);
        assertEquals(6, game.dialog.menu.gridCodes[1][2]);
        screen.keyPressed(7);
        assertEquals(0, screen.kind);
    }

    @Test
    public void bagItemsBoundToTheHotbarAreUsedByTheirDigit() throws Exception {
        open(1, 0, -74);
        // 49 (KEY_NUM1) in the open bag binds the selected item to the first hotbar key. The log
        // shows the bar's item/count pairs.
        screen.keyPressed(49);
        server.awaitLine("hotbar: 1001/1 ");
        Jobs.keys(screen, 4, 50);
        server.awaitLine("hotbar: 1001/1 1002/1 ");
        // Key 7 closes the bag, so 49 and 50 then use the bound items instead of binding them.
        Jobs.keys(screen, 7, 49);
        server.awaitLine("uses item 1001 (use code 10)");
        screen.keyPressed(50);
        server.awaitLine("uses item 1002 (use code 11)");
    }

    /** An item and a skill on the bar (4204); the next login's role data (1002) puts both back. */
    @Test
    public void theHotbarComesBackWithTheNextLogin() throws Exception {
        open(1, 0, -74);
        screen.keyPressed(49);
        server.awaitLine("hotbar: 1001/1 ");
        screen.keyPressed(7);
        game.player.setSlot((byte) 4, 1, (byte) 0, (byte) 0, (byte) -1, (byte) -1, true);
        // The skill set on slot 4 shows in the bar's log as 1/0.
        server.awaitLine(" 1/0 ");
        // slotTable is cleared, so the wait below only ends on the table rebuilt from the next
        // 1002.
        game.player.slotTable = null;
        login("menujob1");
        Jobs.frames(game, () -> game.player.slotTable != null);
        assertEquals(1001, game.player.slotTable[0][0]);
        assertEquals(1, game.player.slotTable[0][1]);
        assertEquals(10, game.player.slotTable[0][2]);
        assertEquals(1, game.player.slotTable[4][0]);
        assertEquals(0, game.player.slotTable[4][1]);
    }

    @Test
    public void aStallOpensAsTheStallGrid() throws Exception {
        game.dialog.commandHandler.viewStall("\u5c0f\u7ea2", false);
        Jobs.frames(game, () -> screen.kind == -74);
        assertEquals(4, game.dialog.itemPanel.mode);
        screen.keyPressed(7);
    }

    /** Points spent twice; a row takes no more than the points left and gives back only what it took. */
    @Test
    public void ownProfileTakesPointsTwiceAndAnotherProfileIsViewed() throws Exception {
        open(0, 0, 13);
        Jobs.keys(screen, 4, 4, 6);
        server.awaitLine("<- code 1015");
        Jobs.frames(game, () -> game.player.getStat((byte) 36) == 3);
        // A second spend leaves the stat at 1. The keys include moving to another row and back.
        Jobs.keys(screen, 2, 3, 4, 4, 4, 4, 3, 6);
        server.awaitLine("<- code 1015");
        server.awaitLine("-> code 1006");
        Jobs.frames(game, () -> screen.kind == 13 && game.player.getStat((byte) 36) == 1);
        screen.keyPressed(7);
        assertEquals(0, screen.kind);
        game.dialog.itemTable.sendName("\u5c0f\u660e", (byte) 0);
        server.awaitLine("-> code 1006");
        Jobs.frames(game, () -> screen.kind == 13);
        screen.keyPressed(7);
        assertEquals(0, screen.kind);
    }

    /** The rename and guild items reach their Forms from the hotbar: a guild created, then renamed, the role renamed; each length check refuses once. */
    @Test
    public void guildAndRoleRenameFormsWithTheirLengthChecks() throws Exception {
        open(1, 0, -74);
        // Three items are bound to hotbar keys 5, 6 and 7 (53, 54, 55).
        Jobs.keys(screen, 4, 4, 4, 53, 4, 54, 4, 55);
        server.awaitLine("1007/1 ");
        screen.keyPressed(7);

        screen.keyPressed(54);
        Form guild = Jobs.form(game, "\u5e2e\u6d3e\u521b\u5efa\u4ee4");
        // Two letters are refused by the length check, four are accepted.
        game.forms.nicknameField.setString("ab");
        Jobs.press(guild, "\u786e\u5b9a");
        alert("\u5e2e\u6d3e\u540d\u79f0\u957f\u5ea6\u8981\u6c423-6\u4f4d.");
        game.forms.nicknameField.setString("abcd");
        Jobs.press(guild, "\u786e\u5b9a");
        Jobs.frames(game, () -> "abcd".equals(game.player.guildName));
        assertTrue(game.player.isGuildLeader);
        screen.keyPressed(5);

        screen.keyPressed(55);                      // 帮派改名令 (use type 106), the guild's leader
        Form guildName = Jobs.form(game, "\u5e2e\u6d3e\u6539\u540d");
        game.forms.nicknameField.setString("efgh");
        Jobs.press(guildName, "\u786e\u5b9a");
        Jobs.frames(game, () -> "efgh".equals(game.player.guildName));
        screen.keyPressed(5);

        screen.keyPressed(53);
        Form rename = Jobs.form(game, "\u8f93\u5165\u65b0\u6635\u79f0");
        game.forms.nicknameField.setString("xy");
        Jobs.press(rename, "\u786e\u5b9a");
        alert("\u89d2\u8272\u6635\u79f0\u957f\u5ea6\u8981\u6c423-8\u4f4d.");
        // The current name is refused even though its length passes.
        game.forms.nicknameField.setString(game.player.name);
        Jobs.press(rename, "\u786e\u5b9a");
        alert("\u8bf7\u8f93\u5165\u4e0e\u5f53\u524d\u6635\u79f0\u4e0d\u540c\u7684\u65b0\u6635\u79f0.");
        game.forms.nicknameField.setString("menu1b");
        Jobs.press(rename, "\u786e\u5b9a");
        Jobs.frames(game, () -> "menu1b".equals(game.player.name));
        screen.keyPressed(5);

        game.dialog.openMenuEntry((byte) 32);
        // One frame lets the entry's screen show before the keys go in.
        screen.process(game);
        Jobs.keys(screen, 2, 5);
        server.awaitLine("<- code 3710");
        Jobs.frames(game, () -> screen.kind == 26);
        // The renamed role now heads the list the 3710 reply fills.
        assertEquals("menu1b", game.dialog.items.elementAt(0));
    }

    @Test
    public void aTeamMemberIsKickedFromTheMemberList() throws Exception {
        CommandHandler.sendGroupRequest(0, "\u5c0f\u660e");
        Jobs.frames(game, () -> game.player.inTeam);
        game.dialog.selectedName = "\u5c0f\u660e";
        // Action 2 kicks the selected member, and the team is left empty.
        game.dialog.infoPanel.onMemberAction(2);
        server.awaitLine("<- code 3507");
        Jobs.frames(game, () -> !game.player.inTeam);
    }

    /** The refusal the Form's check shows (GameView.showMessage: an Alert over the Form). */
    private static void alert(String text) throws InterruptedException {
        Jobs.shown(game, d -> d instanceof Alert && text.equals(((Alert) d).getString()));
    }
}
