import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map 1 from the stand-in's map messages, a walk into its wall, routes around it. */
public class WorldJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("worldjob1", "world1");
        GameView.pointerEnabled = true;
    }

    /** Puts the player with its feet on tile (col, row) and lets a few frames pass. */
    private static void place(int col, int row) throws Exception {
        game.player.posX = (short) (col * 16);
        // posY is the sprite's top edge, so the feet rest on row `row` when posY is row × 16 −
        // frameHeight. For row 9 that is 144 − frameHeight.
        game.player.posY = (short) (row * 16 - PlayerCharacter.frameHeight);
        game.player.centerCamera();
        Jobs.frames(game, 3);
    }

    private static boolean blocked(int x, int y) {
        // x and y are map pixels. A tile is blocked when its short is negative, that is, when bit
        // 15 is set.
        return screen.tileData[y / 16 * screen.tilesPerRow + x / 16] < 0;
    }

    /** A tap on tile (col, row), in screen pixels as the device gives it. */
    private static void tap(int col, int row) {
        // +8 aims at the tile's centre. Subtracting the camera gives screen pixels: column 10 with
        // cameraX 0 gives 168.
        int x = col * 16 + 8 - game.player.cameraX;
        int y = row * 16 + 8 - game.player.cameraY;
        game.pointerX = x;
        game.pointerY = y;
        screen.pointerReleased(x, y);
    }

    /** MapLoader's grid: bit 15 marks the wall column and the tiles of the blocked-index list; the spawn tile is free. */
    @Test
    public void mapLoaderTileFlags() {
        assertEquals(20, screen.tilesPerRow);
        assertEquals(15, screen.tileRows);
        // Indexes are row × 20 + col. Column 8, row 7 is in the wall; column 14, row 6 comes from
        // the blocked-index list; column 3, row 7 is the spawn tile.
        assertTrue(screen.tileData[7 * 20 + 8] < 0);
        assertTrue(screen.tileData[6 * 20 + 14] < 0);
        assertTrue(screen.tileData[7 * 20 + 3] >= 0);
    }

    /** Holding right walks the player up to the wall (column 8) and no further. */
    @Test
    public void theWallStopsAWalk() throws Exception {
        place(3, 9);
        final PlayerCharacter p = game.player;
        screen.keyPressed(4);
        final int[] last = {-1};
        // Runs frames until posX stays the same from one frame to the next.
        Jobs.frames(game, () -> {
            boolean still = last[0] == p.posX;
            last[0] = p.posX;
            return still;
        });
        screen.keyReleased(4);
        // The wall column 8 starts at x 128 (8 × 16), so the player's right edge stops exactly
        // there.
        assertEquals(128, p.posX + p.getWidth());
    }

    /** Walking up past the wall's lower end with one foot under it slides the player off the wall, clear of it. */
    @Test
    public void aWalkSlidesPastTheWallsEnd() throws Exception {
        place(9, 14);
        final PlayerCharacter p = game.player;
        // x 140 is 4 px left of column 9, so one foot is under column 8.
        p.posX = 9 * 16 - 4;
        screen.keyPressed(1);
        // Walks until the feet are above row 9, that is, y < 144.
        Jobs.frames(game, () -> p.posY + PlayerCharacter.frameHeight < 9 * 16);
        screen.keyReleased(1);
        // One pixel of slack: posX must reach 143 or more.
        assertTrue(p.posX + 1 >= 9 * 16);
    }

    /** Taps tile (col, row) and runs frames until the route ends there, on free tiles all the way. */
    private static void routeTo(int col, int row) throws Exception {
        final PlayerCharacter p = game.player;
        tap(col, row);
        assertTrue(p.isAutoRouting);
        Jobs.frames(game, () -> {
            // Every frame checks that the feet stand on a free tile.
            assertFalse(blocked(p.posX, p.posY + PlayerCharacter.frameHeight));
            return !p.isAutoRouting;
        });
        assertEquals(col * 16, p.posX);
        assertEquals(row * 16, p.posY + PlayerCharacter.frameHeight);
    }

    /** Taps beyond the wall, there and back (the camera scrolled on the way back): both routes go around it. */
    @Test
    public void routesAroundTheWall() throws Exception {
        place(3, 9);
        routeTo(10, 9);
        // The camera has moved, so the second tap's screen coordinates differ from its map
        // coordinates.
        assertTrue(game.player.cameraX > 0);
        routeTo(6, 9);
    }

    /** A tap at the end of three 98-tile corridors joined at alternate ends: the route runs them all, though its cost passes 255. */
    @Test
    public void aLongWindingRouteIsFound() throws Exception {
        short[] tiles = screen.tileData;
        byte cols = screen.tilesPerRow, rows = screen.tileRows;
        screen.tilesPerRow = 100;
        screen.tileRows = 7;
        screen.tileData = new short[700];
        for (int i = 0; i < 700; i++) {
            int col = i % 100, row = i / 100;
            // Rows 1, 3 and 5 are free in columns 1..98. Row 2, column 98 and row 4, column 1 join
            // them. Everything else has bit 15 set (0x8001).
            boolean free = col > 0 && col < 99 && (row % 2 == 1 || row == 2 && col == 98 || row == 4 && col == 1);
            screen.tileData[i] = free ? (short) 1 : (short) 0x8001;
        }
        // Feet on tile (1, 1), the start of the first corridor.
        game.player.posX = 16;
        game.player.posY = (short) (16 - PlayerCharacter.frameHeight);
        game.pointerX = 98 * 16 + 8;
        game.pointerY = 5 * 16 + 8;
        try {
            game.player.findPath();
            assertTrue(game.player.isAutoRouting);
            // 98 tiles on row 1, plus 1 on row 2, 98 on row 3, 1 on row 4 and 98 on row 5: 296
            // tiles, or 3 × 98 + 2.
            assertEquals(3 * 98 + 2, Atlas.routes[0].length);
        } finally {
            game.player.isAutoRouting = false;
            screen.route = null;
            screen.tilesPerRow = cols;
            screen.tileRows = rows;
            screen.tileData = tiles;
        }
    }

    /** A tap on a free tile walled in on all sides: GridPathfinder finds no path and no route starts. */
    @Test
    public void noPathNoRoute() throws Exception {
        place(3, 9);
        // A copy of the tiles, put back at the end.
        short[] tiles = (short[]) screen.tileData.clone();
        int[][] around = {{15, 3}, {17, 3}, {16, 2}, {16, 4}};
        for (int i = 0; i < around.length; i++) {
            // Sets bit 15 on the four neighbours of tile (16, 3): left, right, above and below.
            screen.tileData[around[i][1] * 20 + around[i][0]] |= (short) 0x8000;
        }
        tap(16, 3);
        assertFalse(game.player.isAutoRouting);
        assertNull(screen.route);
        screen.tileData = tiles;
    }
}
