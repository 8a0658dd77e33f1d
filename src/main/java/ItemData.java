/**
 * Holds one item's numeric stats plus parallel per-item arrays of effects, slots, flags, attribute
 * ranges, level requirements, sockets and gem levels, all starting empty.
 */
public final class ItemData {
    int itemId;
    int count;
    byte level;
    short attack;
    short defense;
    short hp;
    short mp;
    short speed;
    short critRate;
    int price;
    int[] effectIds = new int[0];
    byte[] slotTypes = new byte[0];
    byte[] flags = new byte[0];
    int[][] attrRanges = new int[0][2];
    byte[] levelReqs = new byte[0];
    int[][] sockets = new int[0][9];
    byte[][] gemLevels = new byte[0][9];
}
