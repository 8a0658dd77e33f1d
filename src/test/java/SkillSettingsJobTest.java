import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The skill board (train, refused, bind), a meridian and the settings pages, in a new role's world. */
public class SkillSettingsJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("skilljob1", "skill1");
    }

    @Before
    public void inPlay() {
        // All tests here share the one role and world entered in setUp, so each starts from a
        // cleared scene.
        screen.clearScene();
    }

    /** Marks the cell under the cursor (OK) and confirms (left soft key): 4207 with the status, one cell and its code. */
    private static void train() throws Exception {
        screen.keyPressed(5);
        assertEquals(-93, screen.kind);
        screen.keyPressed(6);
        // Length 6 is the short code (2), status (1), cell count (1) and one short cell code (2).
        server.awaitLine("<- code 4207 length 6");
        Jobs.frames(game, () -> screen.kind == GameScreen.MESSAGE);
        screen.keyPressed(5);
        assertEquals(7, screen.kind);
    }

    @Test
    public void trainTwoSkillsOneRefusedThenBindOne() throws Exception {
        game.dialog.openMenuEntry((byte) 1);
        Jobs.frames(game, () -> screen.kind == 7);
        MenuPanel board = game.dialog.menu;
        Jobs.keys(screen, 3, 3);
        assertEquals(1, board.gridCodes[board.cursorRow][board.cursorCol]);
        train();
        assertEquals(2, board.gridFlags[0][0]);
        Jobs.keys(screen, 2, 3, 3);
        assertEquals(4, board.gridCodes[board.cursorRow][board.cursorCol]);
        train();
        assertEquals(0, board.findFlagByCode((short) 4));     // refused: the board that came back keeps both levels
        assertEquals(2, board.findFlagByCode((short) 1));
        Jobs.keys(screen, 3, 3, 49);
        // Key 49 binds the cell. The logged hotbar starts with id 1, tier 0, then an empty -1/-1
        // slot.
        server.awaitLine("hotbar: 1/0 -1/-1");
        assertEquals(1, game.player.slotTable[game.hotbarPage][0]);
    }

    /** 人物 → 奇经八脉: the meridian chart (2011 status 1); down to point 50; trained (4207 status 1), it comes back open, for zhenqi. */
    @Test
    public void aMeridianTrainedForZhenqi() throws Exception {
        Jobs.keys(screen, 6, 5, 2, 2, 5);
        Jobs.frames(game, () -> screen.kind == 7);
        MenuPanel board = game.dialog.menu;
        assertEquals(1, board.status);
        // Read before training, so the check below can see that the meridian was paid in zhenqi.
        int zhenqi = game.player.statBonusC;
        screen.keyPressed(2);                       // the device has a pointer: the keys walk the grid, from 45 down to 50
        assertEquals(50, board.gridCodes[board.cursorRow][board.cursorCol]);
        train();
        assertEquals(1, board.findFlagByCode((short) 50));
        assertTrue(game.player.statBonusC < zhenqi);
        screen.keyPressed(7);
    }

    /** Two settings changed on page 0 and saved (sent as 1020), read back by the next start; auto-walk off stops a walk. */
    @Test
    public void settingsKeptForTheNextStart() throws Exception {
        // The settings are static fields, so values from an earlier test would carry over without
        // this reset.
        SettingsPage.resetDefaults();
        game.dialog.openMenuEntry((byte) 50);
        screen.keyPressed(5);
        assertEquals(20, screen.kind);
        Jobs.keys(screen, 4, 2, 2, 2, 3, 5);
        // Waits until the save has reached the server before anything is read back.
        server.awaitLine("<- code 1020");
        assertEquals(0, screen.kind);
        // Reset again and start a new GameView. The values checked below can then only come from
        // what the start reads back, not from the keys pressed above.
        SettingsPage.resetDefaults();
        new GameView(null);
        assertEquals(1, SettingsPage.roleNameDisplay);
        assertEquals(0, SettingsPage.autoWalk);

        game.settingsPage.loadPage((byte) 0);
        // Set first, so the check below shows that the key change cleared it.
        game.player.doubleTapFlag = true;
        Jobs.keys(screen, 2, 2, 2, 4, 6);
        assertEquals(1, SettingsPage.autoWalk);
        assertFalse(game.player.doubleTapFlag);
    }

    /** Picking a preset sets its rows; changing a row makes it custom; custom is not picked by key; left from custom gives low; a page opens with the rows saved on another. */
    @Test
    public void presetsKeptInStep() throws Exception {
        SettingsPage.resetDefaults();
        // The page may not exist yet, since the tests can run in any order.
        if (game.settingsPage == null) {
            game.settingsPage = new SettingsPage(game);
        }
        saveKeyed(1, 3, 3, 4);
        assertEquals(1, SettingsPage.recommendedConfig);
        assertEquals(1, SettingsPage.equipmentDisplay);
        assertEquals(0, SettingsPage.npcFigureDisplay);
        saveKeyed(1, 2, 4);
        // Changing a row after picking a preset turns the preset into custom (3).
        assertEquals(3, SettingsPage.recommendedConfig);
        assertEquals(2, SettingsPage.equipmentDisplay);
        saveKeyed(1, 4);
        assertEquals(3, SettingsPage.recommendedConfig);
        saveKeyed(1, 3);
        // Left from custom gives 2, and that preset's rows with it: npcFigureDisplay becomes 1.
        assertEquals(2, SettingsPage.recommendedConfig);
        assertEquals(1, SettingsPage.npcFigureDisplay);
        saveKeyed(2, 3, 3, 3, 4);
        assertEquals(1, SettingsPage.socialRecommendedConfig);
        assertEquals(1, SettingsPage.chatReceive);
        // The seven settings bytes logged for the save of page 2.
        server.awaitLine("settings: 0 0 1 1 0 0 0");
        saveKeyed(1);                               // the network page's 玩家显示数量 kept, as custom
        assertEquals(3, SettingsPage.recommendedConfig);
        assertEquals(1, SettingsPage.playerCountDisplay);
    }

    /** Loads a settings page, presses the keys on it, then OK (saves the page). */
    private static void saveKeyed(int page, int... keys) {
        game.settingsPage.loadPage((byte) page);
        Jobs.keys(screen, keys);
        screen.keyPressed(5);
    }
}
