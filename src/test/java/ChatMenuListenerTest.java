import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The static rules of ChatMenuListener: status bits and the target checks. */
public class ChatMenuListenerTest {

    @Test
    public void hasStatusTestsTheBitOfTheId() {
        assertTrue(ChatMenuListener.hasStatus(1 << 9, 9));
        assertFalse(ChatMenuListener.hasStatus(1 << 9, 8));
        assertFalse(ChatMenuListener.hasStatus(1 << 9, 10));
        int flags = (1 << 1) | (1 << 2) | (1 << 24);
        assertTrue(ChatMenuListener.hasStatus(flags, 1));
        assertTrue(ChatMenuListener.hasStatus(flags, 2));
        assertTrue(ChatMenuListener.hasStatus(flags, 24));
        assertFalse(ChatMenuListener.hasStatus(flags, 3));
    }

    @Test
    public void hasStatusEdges() {
        assertFalse(ChatMenuListener.hasStatus(0, 0));
        assertFalse(ChatMenuListener.hasStatus(0, 31));
        assertTrue(ChatMenuListener.hasStatus(1, 0));
        assertTrue(ChatMenuListener.hasStatus(Integer.MIN_VALUE, 31));
        assertFalse(ChatMenuListener.hasStatus(Integer.MAX_VALUE, 31));
        assertTrue(ChatMenuListener.hasStatus(-1, 0));
        assertTrue(ChatMenuListener.hasStatus(-1, 31));
    }

    @Test
    public void statusTablesMatch() {
        assertTrue(ChatMenuListener.statCount == ChatMenuListener.buffNames.length);
        assertTrue(ChatMenuListener.statCount >= 24);
    }

    @Test
    public void targetTagChecks() {
        assertTrue(ChatMenuListener.parseName("name[帮主]"));
        assertTrue(ChatMenuListener.sendSms("name[摆摊]"));
        assertTrue(ChatMenuListener.parseName("name[帮主][摆摊]"));
        assertTrue(ChatMenuListener.sendSms("name[帮主][摆摊]"));
        assertFalse(ChatMenuListener.parseName("name[摆摊]"));
        assertFalse(ChatMenuListener.sendSms("name[帮主]"));
    }

    @Test
    public void targetTagCheckEdges() {
        assertFalse(ChatMenuListener.parseName(null));
        assertFalse(ChatMenuListener.sendSms(null));
        assertFalse(ChatMenuListener.parseName(""));
        assertFalse(ChatMenuListener.sendSms(""));
        // a plain name, or the words without brackets in the name, is no tag
        assertFalse(ChatMenuListener.parseName("帮主"));
        assertFalse(ChatMenuListener.sendSms("摆摊人"));
        assertFalse(ChatMenuListener.parseName("name[帮主"));
    }

    @Test
    public void objectTypeClasses() {
        assertTrue(ChatMenuListener.isFriendly(0));
        assertFalse(ChatMenuListener.isNeutral(0));
        assertFalse(ChatMenuListener.isAttackable(0));
        assertTrue(ChatMenuListener.isNeutral(1));
        assertFalse(ChatMenuListener.isFriendly(1));
        assertFalse(ChatMenuListener.isAttackable(1));
        assertTrue(ChatMenuListener.isAttackable(2));
        assertTrue(ChatMenuListener.isAttackable(Integer.MAX_VALUE));
    }

    @Test
    public void objectTypeEdges() {
        assertFalse(ChatMenuListener.isFriendly(-1));
        assertFalse(ChatMenuListener.isNeutral(-1));
        assertFalse(ChatMenuListener.isAttackable(-1));
        assertFalse(ChatMenuListener.isAttackable(Integer.MIN_VALUE));
    }
}
