import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameViewTest {
    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
    }

    @Test
    public void accountIsOneToThirteenLettersOrDigits() {
        assertTrue(GameView.isValidName("a", 1, 13));
        assertTrue(GameView.isValidName("Abc123XYZ0123", 1, 13));
        assertFalse(GameView.isValidName("", 1, 13));
        assertFalse(GameView.isValidName("Abc123XYZ01234", 1, 13));
        assertFalse(GameView.isValidName("ab cd", 1, 13));
        assertFalse(GameView.isValidName("用户", 1, 13));
    }

    @Test
    public void passwordIsSixToSixteenLettersOrDigits() {
        assertTrue(GameView.isValidPassword("123456", 6, 16));
        assertTrue(GameView.isValidPassword("1234567890abcdef", 6, 16));
        assertFalse(GameView.isValidPassword("12345", 6, 16));
        assertFalse(GameView.isValidPassword("1234567890abcdefg", 6, 16));
        assertFalse(GameView.isValidPassword("abc!def", 6, 16));
        assertFalse(GameView.isValidPassword("abc def", 6, 16));
    }

    @Test
    public void nicknameIsThreeToEightCharactersTrimmed() {
        assertTrue(GameView.isValidPhone("剑客甲"));
        assertTrue(GameView.isValidPhone(" abcdefgh "));
        assertFalse(GameView.isValidPhone("  ab   "));
        assertFalse(GameView.isValidPhone("   "));
        assertFalse(GameView.isValidPhone("abcdefghi"));
    }

    @Test
    public void hitTestNeedsOverlapNotTouch() {
        assertTrue(GameView.hitTest(5, 5, 1, 1, 0, 0, 10, 10));
        assertTrue(GameView.hitTest(9, 9, 1, 1, 0, 0, 10, 10));
        assertFalse(GameView.hitTest(10, 5, 1, 1, 0, 0, 10, 10));
        assertFalse(GameView.hitTest(-1, 5, 1, 1, 0, 0, 10, 10));
        assertFalse(GameView.hitTest(0, 0, 0, 0, 0, 0, 10, 10));
    }

    @Test
    public void randomStaysInItsInclusiveRange() {
        boolean lo = false, hi = false;
        for (int i = 0; i < 500; i++) {
            int r = GameView.randomInRange(-1, 1);
            assertTrue(r >= -1 && r <= 1);
            lo |= r == -1;
            hi |= r == 1;
        }
        assertTrue(lo && hi);
        assertEquals(256, GameView.cosDeg(0));
        assertEquals(-256, GameView.sinTable(270));
    }
}
