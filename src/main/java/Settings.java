final class Settings
{
    /**
     * Always five elements, each zero until assigned; enabled starts true.
     */
    public int slots[] = new int[5];
    public boolean enabled = true;
    public boolean debug = false;
    public String host;
    public short port;
    public byte level;
    public byte kind;
    public short mode;
    public byte flags;
    public String label;
    public short offset;
    public short length;
    public int size;
    public short limit;
    public short count;
    public short x, y, halfWidth, halfHeight;
}
