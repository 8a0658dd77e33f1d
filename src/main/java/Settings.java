/**
 * Holds public mutable fields and no methods: enabled starts true, debug starts false, slots is a
 * five-element int array, and the other fields keep Java defaults until assigned.
 */
final class Settings
{
    public int slots[] = new int[5];
    public boolean enabled = true;
    public boolean debug = false;
    public String host;
    public short dialogId;
    public byte level;
    public byte kind;
    public short mode;
    public byte layer;
    public String label;
    public short posX;
    public short posY;
    public int size;
    public short limit;
    public short count;
    public short x, y, halfWidth, halfHeight;
}
