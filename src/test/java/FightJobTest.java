import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** Skills cast at the stand-in's monsters, their hits sent (8301), deaths, and the dog biting back. */
public class FightJobTest extends Jobs.InWorld {
    @BeforeClass
    public static void setUp() throws Exception {
        enter("fightjob1", "fight1");
        // Slot 0 gets skill 1, the skill hotbar key 1 (49, KEY_NUM1) casts in the first test.
        game.player.setSlot((byte) 0, 1, (byte) 0, (byte) 0, (byte) -1, (byte) -1, false);
    }

    /** Hotbar key 1 (罗汉拳) with every monster far away: 8301 goes without hits; beside a scarecrow: the hit is sent and shown. */
    @Test
    public void aSkillHitInRangeIsSentOutOfRangeNot() throws Exception {
        final PlayerCharacter p = game.player;
        p.posX = 40;
        p.posY = 170;
        Jobs.frames(game, 10);
        screen.keyPressed(49);
        Jobs.frames(game, 30);
        server.awaitLine("report code 8 without hits");
        Monster m = TargetManager.monsters[0];
        // Twenty pixels left of the scarecrow, on its row, puts it within the skill's reach.
        p.posX = (short) (m.posX - 20);
        p.posY = m.posY;
        Jobs.frames(game, 10);
        screen.keyPressed(49);
        Jobs.frames(game, () -> m.getStat((byte) 16) < 127);
        // The hit line carries the monster's label and uid, so a hit on another monster does not
        // match.
        server.awaitLine("hits " + m.label + " " + m.uid + " for ");
    }

    /** OK with nothing in reach swings at the air and holds the player; a second OK ends it and the arrows walk again. */
    @Test
    public void aSecondOkEndsTheSwingAtNothing() throws Exception {
        final PlayerCharacter p = game.player;
        p.posX = 40;
        p.posY = 120;
        Jobs.frames(game, 10);
        screen.keyPressed(5);
        screen.keyReleased(5);
        Jobs.frames(game, 10);
        screen.keyPressed(4);
        Jobs.frames(game, 5);
        screen.keyReleased(4);
        // After five frames of the arrow key the player is still at 40, because the swing holds
        // it.
        assertEquals(40, p.posX);
        screen.keyPressed(5);
        screen.keyReleased(5);
        // The second OK ends the swing only once the player's kind is back to 0.
        Jobs.frames(game, () -> p.kind == 0);
        screen.keyPressed(4);
        Jobs.frames(game, () -> p.posX > 40);
        screen.keyReleased(4);
    }

    /** The aggressive dog beside the player attacks (8301 code 16) and the player's life drops. */
    @Test
    public void theDogBitesBack() throws Exception {
        final PlayerCharacter p = game.player;
        Monster dog = TargetManager.monsters[2];
        int life = p.getStat((byte) 16);
        p.posX = dog.posX;
        p.posY = dog.posY;
        screen.idleTicks = 0;
        Jobs.frames(game, () -> p.getStat((byte) 16) < life);
        server.awaitLine(dog.label + " hits the player");
    }

    /** A skill's stun ends in its knockback (command 2) away from the player, who faces up: a wall just above the scarecrow holds it in place all the while. */
    @Test
    public void aStunKnockbackStopsAtTheWallAboveTheMonster() throws Exception {
        Monster m = TargetManager.monsters[0];
        // The tiles are copied before the wall is added, so the finally can put the map back.
        short[] tiles = (short[]) screen.tileData.clone();
        // The row just above the hit box. With posY + hitOffset = 104, the row is (104 - 8) / 16 =
        // 6.
        int row = (m.posY + m.hitOffset - 8) / 16;
        // The map is 20 tiles wide, each tile 16 pixels. For example, posX 40 and width 20 mark
        // columns 2 and 3.
        for (int col = m.posX / 16; col <= (m.posX + m.width) / 16; col++) {
            screen.tileData[row * 20 + col] |= (short) 0x8000;
        }
        game.player.direction = 0;
        short x = m.posX, y = m.posY;
        m.onHit(game.player, (byte) 2, (short) 1, Actor.STUNNED, (byte) 2, (byte) 0, (short) 10, false);
        m.command = 2;
        try {
            Jobs.frames(game, () -> {
                // This is checked on every frame, so even a one-frame push into the wall fails.
                assertEquals(y, m.posY);
                return m.aiState != 5;
            });
        } finally {
            // The original tiles come back even when the assertion throws, so later tests walk the
            // usual map.
            screen.tileData = tiles;
        }
        assertEquals(x, m.posX);
    }

    /** BattleEffect's boxes have a size only on the tick the skill table names (its weight column). */
    @Test
    public void battleEffectHitsOnItsWeightTick() {
        BattleEffect effect = new BattleEffect(game);
        effect.setup((byte) 1, (short) 100, (short) 100, (short) 0, (short) 0, false, (byte) 1, false);
        effect.start((short) 1, (byte) 1, 100, 100, (byte) 0, (byte) 1);
        int hitTick = -1;
        // The loop is capped at 10 ticks, and it ends early once the effect stops.
        for (int tick = 0; tick < 10 && effect.running; tick++) {
            short[][] boxes = effect.getHitBoxes();
            if (boxes[0][2] != 0 && boxes[0][3] != 0) {
                // A second tick with a sized box fails here, so the box must have a size on
                // exactly one tick.
                assertEquals(-1, hitTick);
                hitTick = tick;
            }
            effect.update((short) 100, (short) 100, false, true);
        }
        assertEquals(PlayerCharacter.getHitTick((short) 1), hitTick);
    }

    /** A monster state with HP 0 (S->C 8301) kills the monster: it lingers 6 frames, then leaves the map. */
    @Test
    public void monsterDeathBranch() throws Exception {
        Monster m = TargetManager.monsters[1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(8301);
        // This is one state for m.uid, laid out as GameScreen.read takes 8301, with HP 0.
        out.writeByte(1);
        out.writeLong(m.uid);
        out.writeByte(0);
        out.writeShort(60);
        out.writeByte(0);
        Jobs.read(screen, bytes.toByteArray());
        assertTrue(m.isDead());
        assertTrue(m.active);
        // Eight frames outlast the six the dead monster lingers.
        Jobs.frames(game, 8);
        assertFalse(m.active);
    }
}
