import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The static rules of ChatMenuListener: status bits, the target's tags, the object types. */
public class ChatMenuListenerTest {

    @Test
    public void hasStatusTestsTheBitOfTheId() {
        assertTrue(ChatMenuListener.hasStatus(1 << 9, 9));
        assertFalse(ChatMenuListener.hasStatus(1 << 9, 8));
        assertFalse(ChatMenuListener.hasStatus(1 << 9, 10));
        assertTrue(ChatMenuListener.hasStatus(Integer.MIN_VALUE, 31));
    }

    @Test
    public void targetTagChecks() {
        assertTrue(ChatMenuListener.parseName("name[帮主][摆摊]"));
        assertTrue(ChatMenuListener.sendSms("name[帮主][摆摊]"));
        assertFalse(ChatMenuListener.parseName("name[摆摊]"));
        assertFalse(ChatMenuListener.sendSms("name[帮主]"));
        assertFalse(ChatMenuListener.parseName(null));
        assertFalse(ChatMenuListener.sendSms(null));
        assertFalse(ChatMenuListener.parseName("帮主"));
    }

    @Test
    public void objectTypeClasses() {
        assertTrue(ChatMenuListener.isFriendly(0));
        assertFalse(ChatMenuListener.isFriendly(1));
        assertTrue(ChatMenuListener.isNeutral(1));
        assertFalse(ChatMenuListener.isNeutral(0));
        assertTrue(ChatMenuListener.isAttackable(2));
        assertFalse(ChatMenuListener.isAttackable(1));
        assertFalse(ChatMenuListener.isAttackable(-1));
    }
}
