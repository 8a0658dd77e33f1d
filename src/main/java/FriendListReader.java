import java.io.DataInputStream;

/**
 * Decodes a player list into parallel arrays, leaving out the entry whose name matches the local
 * player.
 */
public final class FriendListReader {

    /** Parent screen that owns the friend-list service. */
    GameView owner;
    /** Friend names mirrored for list operations. */
    String[] names;
    /** Parallel friend-list source records. */
    short[] offsetX = new short[0];
    /** Parallel friend-list source records. */
    short[] offsetY = new short[0];
    /** Parallel friend-list source records. */
    short[] widths = new short[0];
    /** Parallel friend-list source records. */
    short[] heights = new short[0];
    /** Parallel friend-list source records. */
    private byte[] flagsB = new byte[0];
    /** Parallel friend-list source records. */
    private byte[] flagsA = new byte[0];
    /** Parallel friend-list source records. */
    private int[][] valueSets = new int[0][9];
    /** Parallel friend-list source records. */
    private byte[][] byteSets = new byte[0][9];

    /**
     * Stores the owning view.
     *
     * @param owner parent view.
     */
    public FriendListReader(GameView owner) {
        this.owner = owner;
    }

    /**
     * Rebuilds local friend list records from packet data, skipping the local player.
     */
    protected final void readList(DataInputStream stream) {
        try {
            byte total = stream.readByte();
            // Arrays get total - 1 slots on the assumption that the local player appears exactly
            // once. If the player is missing, the last store overflows and the exception is
            // printed. If total is 0, the negative size throws before anything is read.
            this.names = new String[total - 1];
            offsetX = new short[total - 1];
            offsetY = new short[total - 1];
            heights = new short[total - 1];
            this.widths = new short[total - 1];
            flagsB = new byte[total - 1];
            flagsA = new byte[total - 1];
            this.valueSets = new int[total - 1][9];
            byteSets = new byte[total - 1][9];
            byte count = 0;
            // Every record is read in full, even when it gets skipped, so the stream stays aligned
            // for the next record.
            for (byte pos = 0; pos < total; pos++) {
                String name = stream.readUTF();
                short offX = stream.readShort();
                short offY = stream.readShort();
                short width = stream.readShort();
                short height = stream.readShort();
                byte flagA = stream.readByte();
                byte flagB = stream.readByte();
                int[] values = new int[9];
                byte[] bytes = new byte[9];
                // Each record ends with nine ints and then nine bytes, for a fixed 45 bytes after
                // the name and the four shorts and two flags.
                for (int i = 0; i < values.length; i++) {
                    values[i] = stream.readInt();
                }
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = stream.readByte();
                }
                // The slot index count advances only for kept records, so the kept ones stay
                // packed at the front of the arrays.
                if (!name.equals(owner.player.name)) {
                    this.names[count] = name;
                    offsetX[count] = offX;
                    offsetY[count] = offY;
                    this.widths[count] = width;
                    heights[count] = height;
                    flagsA[count] = flagA;
                    flagsB[count] = flagB;
                    this.valueSets[count] = values;
                    byteSets[count] = bytes;
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the selected entry from the dialog lists unless the selection mode is 0.
     */
    protected final void removeSelected(DataInputStream stream) {
        try {
            // In selection mode 0 the body is left unread and an empty screen is shown.
            if (SettingsPage.requestAcceptMode == 0) {
                owner.frameScreen.showEmpty();
                return;
            }
            stream.readByte();
            // All three dialog lists are trimmed at the same index to keep their rows aligned.
            owner.dialog.items.removeElementAt(owner.dialog.selectedIndex);
            owner.dialog.values.removeElementAt(owner.dialog.selectedIndex);
            owner.dialog.extraValues.removeElementAt(owner.dialog.selectedIndex);
            owner.dialog.refresh();
            owner.frameScreen.kind = 26;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
