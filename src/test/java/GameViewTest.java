/*
 * Checks GameView's static rules without running a game loop. The name and password checks take
 * letters or digits between inclusive length bounds, and hitTest counts only rectangles that
 * overlap.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameView's rules: the account and password checks, and hitTest. */
public class GameViewTest {
    @BeforeClass
    public static void device() throws Exception {
        // The emulated device is started before any GameView call.
        Emulator.start();
    }

    /** Account 1..13 and password 6..16 letters or digits, both bounds inclusive. */
    @Test
    public void accountAndPasswordAreLettersOrDigitsWithinTheirLengths() {
        assertTrue(GameView.isValidName("a", 1, 13));
        assertTrue(GameView.isValidName("Abc123XYZ0123", 1, 13));
        assertFalse(GameView.isValidName("", 1, 13));
        // 14 characters is one past the upper bound of 13.
        assertFalse(GameView.isValidName("Abc123XYZ01234", 1, 13));
        assertFalse(GameView.isValidName("ab cd", 1, 13));
        assertTrue(GameView.isValidPassword("123456", 6, 16));
        assertFalse(GameView.isValidPassword("12345", 6, 16));
    }

    @Test
    public void hitTestNeedsOverlapNotTouch() {
        // A 1x1 box at (9,9) lies inside the 10x10 box at the origin. At x 10 it only touches the
        // right edge, so it is no hit.
        assertTrue(GameView.hitTest(9, 9, 1, 1, 0, 0, 10, 10));
        assertFalse(GameView.hitTest(10, 5, 1, 1, 0, 0, 10, 10));
        assertFalse(GameView.hitTest(-1, 5, 1, 1, 0, 0, 10, 10));
        // A box of zero size at the corner is no hit.
        assertFalse(GameView.hitTest(0, 0, 0, 0, 0, 0, 10, 10));
    }
}
