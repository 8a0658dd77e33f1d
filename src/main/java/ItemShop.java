import javax.microedition.lcdui.Graphics;

/**
 * The item grid of the shop, stall, storage and bag dialogs (10 columns, up to slotCount slots),
 * the lottery of a lottery dialog or item, and the amount box. Stock (counts), chosen amounts
 * (chosen) and the amount box result (encodedQty) are kept encoded with Actor.encode.
 */
public final class ItemShop {

    /** Number of grid slots. */
    static int slotCount = 100;

    private GameView game;

    /** 3 a dialog's grid (shop, bag, storage), 4 view stall, 8 storage, 9 bag. */
    byte mode;

    int filterType = -1;

    private byte limit;

    int[] itemIds = new int[slotCount];

    private short[] data = new short[slotCount];

    private String[] names = new String[slotCount];

    private String[] texts = new String[slotCount];

    /** Stock per slot, Actor.encode(n, 2). */
    short[] counts = new short[slotCount];

    /** Price per slot. */
    int[] prices = new int[slotCount];

    /** Chosen amount per slot, Actor.encode(n, 2); slots above 0 are sent. */
    int[] chosen = new int[slotCount];

    /** Number of slots with a chosen amount. */
    byte selectedCount;

    byte cursorCol, cursorRow;

    /** First grid row shown. */
    int page;

    /** Lottery result tier, -1 before the draw. */
    int tier = -1;

    /** Item in use: flight item or lottery item. */
    int itemId;

    /** The flight item casts with code 80 instead of 17. */
    boolean useAltMode;

    int lotteryIndex = -1, lotteryItem;

    private String title;

    private int value;

    int encodedQty, minValue, maxValue;

    public ItemShop(GameView game) {
        this.game = game;
    }

    /** New slots: ids (-1 empty), per slot data (lottery tier), and the usable slot count. */
    final void setSlots(byte limit, int[] ids, short[] data) {
        this.limit = limit;
        this.itemIds = ids;
        this.data = data;
        counts = new short[slotCount];
        prices = new int[slotCount];
        chosen = new int[slotCount];
        selectedCount = 0;
        setSelection(0);
    }

    final void setItems(int[] ids, String[] names, String[] texts, byte[] levels, byte[] slots, byte[] states,
            byte[] extras) {
        this.itemIds = ids;
        this.names = names;
        this.texts = texts;
    }

    final void applyMode(byte mode) {
        this.mode = mode;
        setSelection(0);
    }

    /** A lottery dialog was loaded: back to before the draw. */
    final void refresh() {
        tier = -1;
        lotteryIndex = -1;
        chosen = new int[slotCount];
        selectedCount = 0;
    }

    /**
     * Puts the cursor on a slot and scrolls so that its row is the first one shown. For example,
     * slot 23 gives column 3, row 2 and page 2.
     */
    final void setSelection(int slot) {
        cursorCol = (byte) (slot % 10);
        cursorRow = (byte) (slot / 10);
        page = cursorRow;
    }

    /** Opens the bag: main menu entry 10, whose server dialog brings the bag grid. */
    final void show(boolean open) {
        if (open) {
            applyMode((byte) 9);
            game.dialog.openMenuEntry((byte) 10);
        }
    }

    /**
     * Dir 1 and 2 move one row up or down, and 3 and 4 move one slot left or right. Left and right
     * run across row ends, so left from slot 20 lands on slot 19 (column 9, row 1).
     */
    final void moveCursor(int dir) {
        int slot = cursorCol + cursorRow * 10;
        switch (dir) {
            case 1:
                slot -= 10;
                break;
            case 2:
                slot += 10;
                break;
            case 3:
                slot--;
                break;
            case 4:
                slot++;
                break;
        }
        // A move that would leave slots 0 to limit - 1 is ignored, and the cursor stays where it
        // was.
        if (slot < 0 || slot >= limit) {
            return;
        }
        cursorCol = (byte) (slot % 10);
        cursorRow = (byte) (slot / 10);
        int rows = visibleRows();
        // Scrolls only as far as needed to keep the cursor row in view. With 4 visible rows,
        // reaching row 5 sets page to 2, so rows 2 to 5 are shown.
        if (cursorRow < page) {
            page = cursorRow;
        } else if (cursorRow >= page + rows) {
            page = cursorRow - rows + 1;
        }
    }

    /**
     * Ten columns fit across the width, less a 5-pixel margin on each side. A 240-pixel screen
     * gives 23-pixel cells.
     */
    private int cellSize() {
        return (GameView.screenWidth - 10) / 10;
    }

    /**
     * Counts the rows that fit between the title and the info lines, never fewer than one. Height
     * 320, font 16 and cell 23 give (320 - 80) / 23 = 10.
     */
    private int visibleRows() {
        return Math.max(1, (GameView.screenHeight - 5 * GameView.fontHeight) / cellSize());
    }

    /**
     * Lottery keys. Over the item's prompt (kind 48) OK uses the lottery item, and the server
     * answers with a lottery dialog; in that dialog OK draws one of the first ten slots, whose
     * data is its tier (3 = no prize), and sends the result (2009, kind 4). Back leaves.
     */
    final void handleKey(int key) {
        switch (key) {
            case 5:
            case 6:
                if (game.frameScreen.kind == 48) {
                    // The lottery item is used again only before a draw or after a draw without a
                    // prize; after a prize, OK does nothing here.
                    if (tier == -1 || tier == 3) {
                        tier = -1;
                        game.frameScreen.requestItemUse(lotteryItem, (byte) 0, (byte) 19, (byte) 0, true);
                    }
                    return;
                }
                // Only one draw is allowed per lottery dialog; refresh clears tier for the next
                // one.
                if (tier != -1) {
                    return;
                }
                int n = 0;
                for (int i = 0; i < 10; i++) {
                    if (itemIds[i] >= 0) {
                        n++;
                    }
                }
                // The draw takes the n-th non-empty slot among the first ten. If all ten are
                // empty, lotteryIndex stays 0.
                n = n == 0 ? 0 : GameView.randomInRange(1, n);
                lotteryIndex = 0;
                for (int i = 0; i < 10 && n > 0; i++) {
                    if (itemIds[i] >= 0 && --n == 0) {
                        lotteryIndex = i;
                    }
                }
                // Data outside 0 to 3 counts as no prize.
                tier = data[lotteryIndex] < 0 || data[lotteryIndex] > 3 ? 3 : data[lotteryIndex];
                // Only the drawn slot is sent, with amount 1; any earlier amounts are dropped.
                chosen = new int[slotCount];
                chosen[lotteryIndex] = Actor.encode(1, 2);
                selectedCount = 1;
                itemId = lotteryItem;
                game.dialog.screen.performAction(2);
                return;
            case 7:
                // Before a draw in a lottery dialog, back goes to the dialog's own action 1.
                // Otherwise it drops the result and clears the scene.
                if (game.frameScreen.kind != 48 && tier == -1) {
                    game.dialog.screen.performAction(1);
                    return;
                }
                tier = -1;
                game.frameScreen.clearScene();
                return;
        }
    }

    final void openNumberInput(String title, int min, int max, int init) {
        this.title = title;
        minValue = min;
        maxValue = max;
        value = init;
        // Set here so that encodedQty holds the start amount until OK replaces it.
        encodedQty = Actor.encode(init, 4);
    }

    /**
     * Amount box keys: digits type, left deletes, up/down step. Returns 0 on OK (the amount goes to
     * the grid slot under the cursor when the box is over the grid, kind -75), 1 on back, 2 when
     * the amount is out of range, -1 otherwise.
     */
    final int handleNumberKey(int key) {
        // Key codes 48 to 57 are the digits 0 to 9. A digit is appended only while the value is
        // below 100000, so at most six digits: 99999 then 9 gives 999999.
        if (key >= 48 && key <= 57) {
            if (value < 100000) {
                value = value * 10 + key - 48;
            }
            return -1;
        }
        switch (key) {
            case 1:
                // Up has no upper bound here; the range is checked only on OK.
                value++;
                return -1;
            case 2:
                if (value > 0) {
                    value--;
                }
                return -1;
            case 3:
                // Left drops the last digit, so 123 becomes 12.
                value /= 10;
                return -1;
            case 5:
            case 6:
                // Returns 2 and leaves encodedQty and the chosen amounts as they were.
                if (value < minValue || value > maxValue) {
                    return 2;
                }
                encodedQty = Actor.encode(value, 4);
                if (game.frameScreen.kind == -75) {
                    int slot = cursorCol + cursorRow * 10;
                    chosen[slot] = Actor.encode(value, 2);
                    // The count is rebuilt over all slots, so an amount of 0 takes a slot out of
                    // the chosen ones.
                    selectedCount = 0;
                    for (int i = 0; i < slotCount; i++) {
                        if (Actor.decode(chosen[i], 2) > 0) {
                            selectedCount++;
                        }
                    }
                }
                return 0;
            case 7:
                return 1;
        }
        return -1;
    }

    /**
     * The grid under its title (a dialog's grid: the entry's text) with the cursor slot's name,
     * text and amounts below it; notice adds the soft keys.
     */
    final void draw(boolean notice) {
        Graphics g = game.graphics;
        int cell = cellSize();
        int rows = visibleRows();
        game.drawFrame((byte) 15, 0, 0, GameView.screenWidth, GameView.screenHeight, true);
        g.setColor(GameView.colorTable[2][0]);
        g.drawString(mode == 4 ? "摊位" : mode == 8 ? "仓库" : mode == 9 ? "背包" : game.dialog.screen.text,
                GameView.screenWidth / 2, 2, 17);
        int top = GameView.fontHeight + 4;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 10; c++) {
                int slot = (page + r) * 10 + c;
                // Slots from limit on are not drawn, and every later row also stops at its first
                // column.
                if (slot >= limit) {
                    break;
                }
                int x = 5 + c * cell;
                int y = top + r * cell;
                g.setColor(0x404040);
                g.drawRect(x, y, cell - 1, cell - 1);
                if (itemIds[slot] >= 0) {
                    // A slot with a chosen amount is filled orange; any other slot with an item is
                    // filled grey.
                    g.setColor(Actor.decode(chosen[slot], 2) > 0 ? 0xfcb300 : 0x808080);
                    g.fillRect(x + 2, y + 2, cell - 4, cell - 4);
                }
            }
        }
        g.setColor(GameView.colorTable[5][0]);
        // The cursor row is drawn relative to the first row shown.
        g.drawRect(5 + cursorCol * cell, top + (cursorRow - page) * cell, cell - 1, cell - 1);
        int slot = cursorCol + cursorRow * 10;
        int y = top + rows * cell + 2;
        g.setColor(GameView.colorTable[2][0]);
        if (slot < slotCount && itemIds[slot] >= 0 && names[slot] != null) {
            // Shows the chosen amount over the stock, both decoded from their Actor.encode form.
            g.drawString(names[slot] + " " + Actor.decode(chosen[slot], 2) + "/" + Actor.decode(counts[slot], 2), 5, y, 20);
            if (texts[slot] != null) {
                g.drawString(texts[slot], 5, y + GameView.fontHeight, 20);
            }
        }
        if (notice) {
            game.drawNotice("返回", "确定");
        }
    }

    final void drawNumberInput() {
        int w = GameView.screenWidth - 40;
        int h = GameView.fontHeight * 3 + 8;
        int x = 20;
        int y = (GameView.screenHeight - h) / 2;
        game.drawFrame((byte) 16, x, y, w, h, true);
        game.graphics.setColor(GameView.colorTable[2][0]);
        game.graphics.drawString(title == null ? "" : title, x + w / 2, y + 4, 17);
        game.graphics.drawString(String.valueOf(value), x + w / 2, y + 4 + GameView.fontHeight, 17);
        game.graphics.drawString(minValue + "-" + maxValue, x + w / 2, y + 4 + 2 * GameView.fontHeight, 17);
    }

    /** The lottery result: the prize won and its tier. */
    final void drawResult() {
        int w = GameView.screenWidth - 40;
        int h = GameView.fontHeight * 2 + 8;
        int x = 20;
        int y = GameView.screenHeight / 2 - h;
        game.drawFrame((byte) 16, x, y, w, h, true);
        game.graphics.setColor(GameView.colorTable[2][0]);
        String prize = lotteryIndex >= 0 && names[lotteryIndex] != null ? names[lotteryIndex] : "";
        // Tiers 0 to 2 show as 1 to 3, and tier 3 shows the no-prize text.
        game.graphics.drawString(tier == 3 ? "未中奖" : (tier + 1) + "等奖", x + w / 2, y + 4, 17);
        game.graphics.drawString(prize, x + w / 2, y + 4 + GameView.fontHeight, 17);
    }
}
