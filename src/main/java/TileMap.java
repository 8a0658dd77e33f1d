/*
 * Loads a binary sprite-animation description and draws animated sprite compositions onto a
 * GameView canvas under eight placement transforms. parseMap fills the packed sprite rectangles,
 * the per-tile sprite reference lists and the per-layer frame sequences. Callers own int[5]
 * animation states, which jumpToLayer starts and advance steps, and the draw methods read the
 * state's tile and place each referenced sprite through transformPoint. drawLayered also paints
 * colour fills from static rim, wave and corner rectangle tables and overlays equipment parts
 * taken from a second TileMap run on the same layer. drawLayered indexes the rim tables whenever
 * rimFills is set, and the wave or corner tables whenever it draws a part, so the matching load
 * method has to run first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Scratch animation state that drawLayered hands to partMap.jumpToLayer before drawing each
     * equipment part.
     */
    private int[] state;  // {ticksAtThisFrame, layerNo, frameNo, tileNo, (0=asc / other=desc)}
    /**
     * Maps each part id to an equipment slot: the slot is one plus the index of the row holding
     * the id, so parts 3 and 4 use slot 1, part 7 slot 2 and parts 0 and 8 slot 4. Every id from 0
     * to 10 appears exactly once, so drawLayered's search always finds a slot for them.
     */
    private static short[][] groupTable = { {3,4}, {7}, {1,2}, {0,8}, {9,10}, {5,6} };
    /**
     * Row j of layoutA or layoutB belongs to part id indexTable[j]; the table is the identity
     * 0..10, one entry per layout row.
     */
    private static short[] indexTable = { 0,1,2,3,4,5,6,7,8,9,10 };
    /**
     * For each part id, the body sprite indices that part is drawn over: drawLayered draws part j
     * only while the body sprite being drawn appears in row j. Example: body sprite 13 is in rows
     * 5 and 7, so parts 5 and 7 can be drawn with it.
     */
    private static short[][] layoutA = {
        {0,1,2,3,4},
        {5},
        {8},
        {6},
        {9},
        {11,13,14,15,16,7},
        {10,12,17,18,19,20},
        {11,13,14,15,16,7},
        {0,1,2,3,4},
        {42,43,44,45,46,47},
        {42,43,44,45,46,47}
    };
    /**
     * Same shape as layoutA and used when drawLayered's layoutSet is nonzero; its rows list
     * sprites 21 to 41 and 48 to 53 instead.
     */
    private static short[][] layoutB = {
        {21,22,23,24,25},
        {26},
        {29},
        {27},
        {30},
        {28,32,34,35,36,37},
        {31,33,38,39,40,41},
        {28,32,34,35,36,37},
        {21,22,23,24,25},
        {48,49,50,51,52,53},
        {48,49,50,51,52,53}
    };

    /**
     * When true, drawSpritesWithOverlay moves sprites 42 and 116 by fixed amounts and draws them
     * at orientation 0.
     */
    public boolean hasOverlay = false;

    /**
     * Target of all drawing: drawImageRegion for sprites, its graphics for fills, and its part
     * images, tileMap and overlayMap for layered parts and extras.
     */
    private GameView canvas;
    /**
     * Per layer, frames stored as pairs: the even index holds the tile id and the odd index the
     * frame's duration in ticks, so frame f of layer L sits at [L][2f] and [L][2f+1].
     */
    private short[][] tileData;
    /**
     * Number of frames in each layer; tileAt, advance and isLastFrame use it as the frame bound.
     */
    private byte[] frameCounts;
    // per tile: packed refs (bits 0-10 sprite, 11-13 flip, 14-21 x offset, 22-29 y offset)
    private int[][] spriteRefs;
    // per sprite: bits 0-8 source x, 9-17 source y, 18-24 width, 25-31 height
    private int[] spriteRects;
    /**
     * Four header bytes; transformPoint mirrors x across margins[0]+margins[2] and y across
     * margins[1]+margins[3]. The constructor allocates the array and parseMap fills it in place.
     */
    byte[] margins;
    /**
     * Four bytes per tile, read right after that tile's sprite refs.
     */
    byte[][] anchors;
    /**
     * tick, layer, frame, tileId and ascending are scratch copies of the last animation state
     * passed in; the callers' int[5] arrays hold the real state.
     */
    private byte tick;
    private int layer;
    private int frame;
    private int tileId;
    private boolean ascending;
    /**
     * Set by parseMap from the header flag; when false, drawExtra returns at once and extras is
     * never read.
     */
    private boolean hasExtras;
    /**
     * Per tile {dx, dy, flip}, used by drawExtra to place an attached part.
     */
    private byte[][] extras;

    /**
     * Fill tables are indexed [set][shape][rect][x, y, w, h]; A tables are painted in the front
     * colour and B tables in the back colour, and B is always painted before A.
     */
    private static byte[][][][] rimLayerA;
    private static byte[][][][] rimLayerB;
    /**
     * Enables rim fills in drawLayered, which then indexes rimLayerA and rimLayerB with no null
     * check, so loadRimLayers must run first.
     */
    public boolean rimFills;

    /**
     * Ten sets from loadWaveLayers, used for parts with a style of 10 or less and indexed by style
     * minus one.
     */
    private static byte[][][][] waveLayerA;
    private static byte[][][][] waveLayerB;

    /**
     * Colour pairs indexed by slot value / 1000 - 1: entry [0] replaces colorA and entry [1]
     * replaces colorB for that part.
     */
    static int[][] remap;

    /**
     * Twenty-one sets from loadCornerLayers, used for parts whose style is above 10.
     */
    private static byte[][][][] cornerLayerA;
    private static byte[][][][] cornerLayerB;

    /**
     * pivotX and pivotY are the width and height that drawExtra hands to transformPoint, so
     * orientation shifts there move by 40 rather than by a sprite's size.
     */
    private static byte pivotX = 40;
    private static byte pivotY = 40;
    /**
     * orientation = flipTable[flip][transform] combines a sprite's own flip with the map-wide
     * transform. Row 0 and column 0 are the identity and every entry lies in 0..7, so both indices
     * must be 0..7.
     */
    private static byte[][] flipTable = {
            { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 1, 0, 3, 2, 5, 4, 7, 6 },
            { 2, 3, 0, 1, 6, 7, 4, 5 },
            { 3, 2, 1, 0, 7, 6, 5, 4 },
            { 4, 6, 5, 7, 0, 2, 1, 3 },
            { 5, 7, 4, 6, 1, 3, 0, 2 },
            { 6, 4, 7, 5, 2, 0, 3, 1 },
            { 7, 5, 6, 4, 3, 1, 2, 0 }
    };

    /**
     * layer starts at -1, and margins is allocated here because parseMap writes the four margin
     * bytes into the existing array instead of replacing it.
     */
    public TileMap(GameView canvas) {
        margins = new byte[4];
        this.state = new int[5];
        this.rimFills = false;
        this.layer = -1;
        this.ascending = true;
        this.canvas = canvas;
    }

    /**
     * Reads a classpath resource and closes the stream after parsing. If the resource is missing,
     * getResourceAsStream returns null, the first read inside parseMap throws, and parseMap's
     * catch leaves the map unfilled.
     */
    public final void loadResource(final String path, final boolean personalityColor, final boolean equipmentDisplay) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
        this.parseMap(in, true, personalityColor, equipmentDisplay);
    }

    /**
     * Parses from a stream the caller owns and leaves it open, so the caller can go on reading any
     * data that follows the map.
     */
    public final void readFrom(final DataInputStream in, final boolean unusedFlag) {
        this.parseMap(in, false, false, false);
    }

    /**
     * Reads /f/c1.fill to /f/c21.fill into the static corner tables. Each file holds a short shape
     * count, then for each shape a byte count of A rectangles of four bytes each, followed by the
     * same for B. A count of zero or less leaves that shape's entry null, which fillRects skips.
     * An exception stops loading, leaves the later sets null and is only printed.
     */
    public final void loadCornerLayers() {
        try {
            // Fresh tables replace any earlier ones before reading, so a failed reload leaves the
            // new, partly filled tables in place.
            cornerLayerA = new byte[21][][][];
            cornerLayerB = new byte[21][][][];
            for (int i = 0; i < 21; ++i) {
                final DataInputStream in;
                final short shapeCount = (in = new DataInputStream(this.getClass().getResourceAsStream("/f/c" + (i + 1) + ".fill"))).readShort();
                cornerLayerA[i] = new byte[shapeCount][][];
                cornerLayerB[i] = new byte[shapeCount][][];
                for (short shape = 0; shape < shapeCount; ++shape) {
                    final byte countA;
                    // A count of zero or less also reads no rectangle bytes, so the next byte in
                    // the file is already the B count.
                    if ((countA = in.readByte()) > 0) {
                        cornerLayerA[i][shape] = new byte[countA][4];
                        for (byte r = 0; r < countA; ++r) {
                            final byte rx = in.readByte();
                            final byte ry = in.readByte();
                            final byte rw = in.readByte();
                            final byte rh = in.readByte();
                            cornerLayerA[i][shape][r][0] = rx;
                            cornerLayerA[i][shape][r][1] = ry;
                            cornerLayerA[i][shape][r][2] = rw;
                            cornerLayerA[i][shape][r][3] = rh;
                        }
                    }
                    final byte countB;
                    if ((countB = in.readByte()) > 0) {
                        cornerLayerB[i][shape] = new byte[countB][4];
                        for (byte r = 0; r < countB; ++r) {
                            final byte rx = in.readByte();
                            final byte ry = in.readByte();
                            final byte rw = in.readByte();
                            final byte rh = in.readByte();
                            cornerLayerB[i][shape][r][0] = rx;
                            cornerLayerB[i][shape][r][1] = ry;
                            cornerLayerB[i][shape][r][2] = rw;
                            cornerLayerB[i][shape][r][3] = rh;
                        }
                    }
                }
                in.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same file format and null rules as loadCornerLayers, for /f/w1.fill to /f/w10.fill. Unlike
     * loadRimLayers it reloads on every call and replaces both tables.
     */
    public final void loadWaveLayers() {
        try {
            waveLayerA = new byte[10][][][];
            waveLayerB = new byte[10][][][];
            for (int i = 0; i < 10; ++i) {
                final DataInputStream in;
                final short shapeCount = (in = new DataInputStream(this.getClass().getResourceAsStream("/f/w" + (i + 1) + ".fill"))).readShort();
                waveLayerA[i] = new byte[shapeCount][][];
                waveLayerB[i] = new byte[shapeCount][][];
                for (short shape = 0; shape < shapeCount; ++shape) {
                    final byte countA;
                    if ((countA = in.readByte()) > 0) {
                        waveLayerA[i][shape] = new byte[countA][4];
                        for (byte r = 0; r < countA; ++r) {
                            final byte rx = in.readByte();
                            final byte ry = in.readByte();
                            final byte rw = in.readByte();
                            final byte rh = in.readByte();
                            waveLayerA[i][shape][r][0] = rx;
                            waveLayerA[i][shape][r][1] = ry;
                            waveLayerA[i][shape][r][2] = rw;
                            waveLayerA[i][shape][r][3] = rh;
                        }
                    }
                    final byte countB;
                    if ((countB = in.readByte()) > 0) {
                        waveLayerB[i][shape] = new byte[countB][4];
                        for (byte r = 0; r < countB; ++r) {
                            final byte rx = in.readByte();
                            final byte ry = in.readByte();
                            final byte rw = in.readByte();
                            final byte rh = in.readByte();
                            waveLayerB[i][shape][r][0] = rx;
                            waveLayerB[i][shape][r][1] = ry;
                            waveLayerB[i][shape][r][2] = rw;
                            waveLayerB[i][shape][r][3] = rh;
                        }
                    }
                }
                in.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads only while at least one rim table is still null, so repeated calls after a full load
     * return at once. Rim files are numbered from 0: /f/r0.fill to /f/r2.fill fill sets 0 to 2.
     */
    public final void loadRimLayers() {
        if (rimLayerA != null && rimLayerB != null) {
            return;
        }
        try {
            rimLayerA = new byte[4][][][];
            rimLayerB = new byte[4][][][];
            for (int i = 0; i < 4; ++i) {
                if (i == 3) {
                    // the last set reuses the first one
                    rimLayerA[3] = rimLayerA[0];
                    // Because set 3 shares set 0's arrays, imageSet 3 draws set 0's rims. The
                    // return ends the method once all four entries exist.
                    rimLayerB[3] = rimLayerB[0];
                    return;
                }
                final DataInputStream in;
                final short shapeCount = (in = new DataInputStream(this.getClass().getResourceAsStream("/f/r" + i + ".fill"))).readShort();
                rimLayerA[i] = new byte[shapeCount][][];
                rimLayerB[i] = new byte[shapeCount][][];
                for (short shape = 0; shape < shapeCount; ++shape) {
                    final byte countA;
                    if ((countA = in.readByte()) > 0) {
                        rimLayerA[i][shape] = new byte[countA][4];
                        for (byte r = 0; r < countA; ++r) {
                            final byte rx = in.readByte();
                            final byte ry = in.readByte();
                            final byte rw = in.readByte();
                            final byte rh = in.readByte();
                            rimLayerA[i][shape][r][0] = rx;
                            rimLayerA[i][shape][r][1] = ry;
                            rimLayerA[i][shape][r][2] = rw;
                            rimLayerA[i][shape][r][3] = rh;
                        }
                    }
                    final byte countB;
                    if ((countB = in.readByte()) > 0) {
                        rimLayerB[i][shape] = new byte[countB][4];
                        for (byte r = 0; r < countB; ++r) {
                            final byte rx = in.readByte();
                            final byte ry = in.readByte();
                            final byte rw = in.readByte();
                            final byte rh = in.readByte();
                            rimLayerB[i][shape][r][0] = rx;
                            rimLayerB[i][shape][r][1] = ry;
                            rimLayerB[i][shape][r][2] = rw;
                            rimLayerB[i][shape][r][3] = rh;
                        }
                    }
                }
                in.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads in this order: a short sprite count and that many packed sprite rects; four margin
     * bytes; a short tile count and an extras flag byte; for each tile a byte ref count, the
     * packed refs, four anchor bytes and, with extras, three extra bytes; then a short layer count
     * and, per layer, an unsigned frame count followed by (short tile id, byte duration) pairs.
     * Any exception is swallowed, leaving the fields as far as parsing got.
     */
    public final void parseMap(final DataInputStream in, final boolean closeAfter, final boolean personalityColor, final boolean equipmentDisplay) {
        try {
            final short spriteCount = in.readShort();
            this.spriteRects = new int[spriteCount];
            for (int i = 0; i < spriteCount; ++i) {
                this.spriteRects[i] = in.readInt();
            }
            for (int i = 0; i < 4; ++i) {
                this.margins[i] = in.readByte();
            }
            final short tileCount = in.readShort();
            final byte extrasFlag;
            // Only the value 1 turns extras on. With any other value an extras array from an
            // earlier parse stays allocated, but hasExtras guards every read of it.
            if ((extrasFlag = in.readByte()) == 1) {
                this.hasExtras = true;
                this.extras = new byte[tileCount][3];
            }
            else {
                this.hasExtras = false;
            }
            this.anchors = new byte[tileCount][4];
            this.spriteRefs = new int[tileCount][];
            for (int i = 0; i < tileCount; ++i) {
                final byte refCount;
                // The ref count is a signed byte, so a tile can list at most 127 sprite refs.
                this.spriteRefs[i] = new int[refCount = in.readByte()];
                for (int j = 0; j < refCount; ++j) {
                    this.spriteRefs[i][j] = in.readInt();
                }
                this.anchors[i][0] = in.readByte();
                this.anchors[i][1] = in.readByte();
                this.anchors[i][2] = in.readByte();
                this.anchors[i][3] = in.readByte();
                if (this.hasExtras) {
                    this.extras[i][0] = in.readByte();
                    this.extras[i][1] = in.readByte();
                    this.extras[i][2] = in.readByte();
                }
            }
            final short layerCount = in.readShort();
            this.frameCounts = new byte[layerCount];
            this.tileData = new short[layerCount][];
            for (int i = 0; i < layerCount; ++i) {
                final int frameCount;
                this.frameCounts[i] = (byte)(frameCount = in.readUnsignedByte());
                // Each frame takes two shorts, so a layer of 3 frames gets a 6-element array.
                this.tileData[i] = new short[frameCount << 1];
                for (int j = 0; j < this.tileData[i].length; j += 2) {
                    this.tileData[i][j] = in.readShort();
                    this.tileData[i][j + 1] = (short)in.readByte();
                }
            }
            // The stream is closed only when this class opened it: loadResource passes true and
            // readFrom passes false.
            if (closeAfter) {
                in.close();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Steps one animation state by one tick, in place. It increments tick and returns early while
     * tick is below the current frame's duration. On reaching the duration it moves to the next
     * frame, wraps past the last frame to 0 and sets ascending, reloads tileId from tileData and
     * resets tick to 0. Example: state {2,1,0,t,0} where frame 0 of layer 1 lasts 3 ticks becomes
     * {0,1,1,tile of frame 1,0}. anim[1] must be a valid layer, since tileData is indexed with it
     * directly.
     */
    public final void advance(final int[] anim) {
        this.tick = (byte)anim[0];
        this.layer = anim[1];
        this.frame = anim[2];
        this.tileId = anim[3];
        this.ascending = (anim[4] == 0);
        // A frame with a duration of 0 or 1 moves on at every call, because tick is at least 1
        // after this increment.
        ++this.tick;
        if (this.tick < this.tileData[this.layer][(this.frame << 1) + 1]) {
            anim[0] = this.tick;
            anim[1] = this.layer;
            anim[2] = this.frame;
            anim[3] = this.tileId;
            anim[4] = (this.ascending ? 0 : 1);
            return;
        }
        this.frame += 1;
        // The last valid frame is count - 1; with 4 frames, frame 4 wraps back to 0.
        if (this.frame > this.frameCounts[this.layer] - 1) {
            this.frame = 0;
            this.ascending = true;
        }
        this.tileId = this.tileAt(this.layer, this.frame);
        this.tick = 0;
        anim[0] = this.tick;
        anim[1] = this.layer;
        anim[2] = this.frame;
        anim[3] = this.tileId;
        anim[4] = (this.ascending ? 0 : 1);
    }

    /**
     * Returns the tile id stored for a frame, or -1 for a layer or frame out of range; jumpToLayer
     * uses the -1 to ignore bad requests.
     */
    private int tileAt(int layerNo, int frameNo) {
        if (layerNo < 0 || layerNo >= this.frameCounts.length) {
            return -1;
        }
        if (frameNo < 0 || frameNo >= this.frameCounts[layerNo]) {
            return -1;
        }
        return this.tileData[layerNo][frameNo << 1];
    }

    /**
     * Returns 0 for an out-of-range layer, so a loop over its frames simply runs no times.
     */
    public final int layerFrameCount(final int layerNo) {
        if (layerNo < 0 || layerNo >= this.frameCounts.length) {
            return 0;
        }
        return this.frameCounts[layerNo];
    }

    /**
     * True on the final tick of the final frame, the state from which the next advance wraps to
     * frame 0. Example: with 4 frames and a last frame of 5 ticks, true only for frame 3 at tick
     * 4.
     */
    public final boolean isLastFrame(final int[] anim) {
        return anim[2] == this.frameCounts[anim[1]] - 1 && anim[0] == this.tileData[anim[1]][(anim[2] << 1) + 1] - 1;
    }

    /**
     * Starts a state on another layer with tick 0 and frame index 0, takes the tile from frameNo
     * and sets anim[4] to 1. Asking for the layer the state is already on does nothing, so a
     * caller can request the same animation every frame without restarting it; to force a restart,
     * set anim[1] to -1 first. An invalid layer or frame leaves the state untouched.
     */
    public final void jumpToLayer(final int layerNo, final int frameNo, final int[] anim) {
        if (layerNo == anim[1]) {
            return;
        }
        final int firstTile;
        if ((firstTile = this.tileAt(layerNo, frameNo)) < 0) {
            return;
        }
        anim[0] = 0;
        anim[1] = layerNo;
        anim[2] = 0;
        anim[3] = firstTile;
        anim[4] = 1;
    }

    /**
     * setAnimation, loadAnimation, start and setEffectParams forward to jumpToLayer, draw and
     * drawAnimation to drawSprites, and nextFrame to advance, all with their arguments unchanged.
     */
    public final void setAnimation(final int layerNo, final int frameNo, final int[] anim) { this.jumpToLayer(layerNo, frameNo, anim); }
    public final void loadAnimation(final int layerNo, final int frameNo, final int[] anim) { this.jumpToLayer(layerNo, frameNo, anim); }
    public final void start(final int layerNo, final int frameNo, final int[] anim) { this.jumpToLayer(layerNo, frameNo, anim); }
    public final void setEffectParams(final int layerNo, final int frameNo, final int[] anim) { this.jumpToLayer(layerNo, frameNo, anim); }
    public final void draw(final int x, final int y, final Image image, final int[] anim, final int transform) { this.drawSprites(x, y, image, anim, transform); }
    public final void drawAnimation(final int x, final int y, final Image image, final int[] anim, final int transform) { this.drawSprites(x, y, image, anim, transform); }
    public final void nextFrame(final int[] anim) { this.advance(anim); }
    /**
     * Draws every sprite of the state's current tile from one sheet image, cutting each sprite's
     * source rectangle out of spriteRects. Placement always uses transform 0, so orientation comes
     * only from each sprite's own flip bits.
     */
    public final void drawSprites(final int x, final int y, final Image image, final int[] anim, final int unusedTransform) {
        this.tick = (byte)anim[0];
        this.layer = anim[1];
        this.frame = anim[2];
        this.tileId = anim[3];
        // A tileId of -1 falls back to tile 0, so spriteRefs is never indexed at -1.
        if (this.tileId == -1) {
            this.tileId = 0;
        }
        this.ascending = (anim[4] == 0);
        final int tileId = this.tileId;
        final int transform = 0;
        for (int i = 0; i < this.spriteRefs[tileId].length; ++i) {
            // Offsets come from byte casts, which keep the sign: bits 14-21 holding 0xF6 give an x
            // offset of -10.
            final int spriteIndex = this.spriteRefs[tileId][i] & 0x7FF;
            final int flip = this.spriteRefs[tileId][i] >> 11 & 0x7;
            // Example: a rect of (20<<25)|(16<<18)|(32<<9)|48 gives source (48, 32) and a size of
            // 16 by 20.
            final int srcX = this.spriteRects[spriteIndex] & 0x1FF;
            final int srcY = this.spriteRects[spriteIndex] >> 9 & 0x1FF;
            final int width = this.spriteRects[spriteIndex] >> 18 & 0x7F;
            final int height = this.spriteRects[spriteIndex] >> 25 & 0x7F;
            // transformPoint returns {left, top, orientation}, and the orientation becomes
            // drawImageRegion's last argument.
            final short[] transformPoint = this.transformPoint(x, y, (byte)(this.spriteRefs[tileId][i] >> 14), (byte)(this.spriteRefs[tileId][i] >> 22), width, height, flip, transform);
            this.canvas.drawImageRegion(transformPoint[0], transformPoint[1], width, height, srcX, srcY, image, transformPoint[2]);
        }
    }

    /**
     * Works like drawSprites, except that each sprite index selects its own image,
     * images[spriteIndex][0], drawn from that image's origin at 0,0, and the caller's transform is
     * applied. With hasOverlay set, sprites 42 and 116 get fixed position nudges and are drawn at
     * orientation 0.
     */
    public final void drawSpritesWithOverlay(final int x, final int y, final Image[][] images, final int[] anim, final int transform) {
        this.tick = (byte)anim[0];
        this.layer = anim[1];
        this.frame = anim[2];
        this.tileId = anim[3];
        if (this.tileId == -1) {
            this.tileId = 0;
        }
        this.ascending = (anim[4] == 0);
        final int tileId = this.tileId;
        for (int i = 0; i < this.spriteRefs[tileId].length; ++i) {
            final int spriteIndex = this.spriteRefs[tileId][i] & 0x7FF;
            final int flip = this.spriteRefs[tileId][i] >> 11 & 0x7;
            final int width = this.spriteRects[spriteIndex] >> 18 & 0x7F;
            final int height = this.spriteRects[spriteIndex] >> 25 & 0x7F;
            final short[] transformPoint = this.transformPoint(x, y, (byte)(this.spriteRefs[tileId][i] >> 14), (byte)(this.spriteRefs[tileId][i] >> 22), width, height, flip, transform);
            if (this.hasOverlay) {
                // Sprite 42 is left alone under transform 2. Transform 5 moves it 10 right and 2
                // up, and every other transform moves it 3 right and 7 up.
                if (spriteIndex == 42 && transform != 2) {
                    if (transform == 5) {
                        transformPoint[0] += 10;
                        transformPoint[1] -= 2;
                    }
                    else {
                        transformPoint[0] += 3;
                        transformPoint[1] -= 7;
                    }
                    transformPoint[2] = 0;
                }
                else if (spriteIndex == 116) {
                    if (transform == 6 || transform == 5) {
                        if (transform == 5) {
                            transformPoint[0] -= 5;
                        }
                        else {
                            transformPoint[1] -= height - 10;
                        }
                    }
                    else if (transform == 2) {
                        transformPoint[0] -= width;
                    }
                    this.canvas.drawImageRegion(transformPoint[0] + width, transformPoint[1], width, height, 0, 0, images[spriteIndex][0], 2);
                    transformPoint[2] = 0;
                }
            }
            this.canvas.drawImageRegion(transformPoint[0], transformPoint[1], width, height, 0, 0, images[spriteIndex][0], transformPoint[2]);
        }
    }

    /**
     * Draws one body tile and, for each body sprite, optional colour fills and equipment parts.
     * For each sprite it picks the image, paints rim fills, draws the sprite over them, then
     * handles every part whose layout row lists this sprite and whose slot is filled. partMap is
     * run on the same layer and frame, and that part's matching sprites are drawn with wave or
     * corner fills. SettingsPage values decide which fills and parts appear unless forceAll is
     * set.
     */
    public final void drawLayered(final int x, final int y, final Image[][][] images, final int[] anim, final int transform, final TileMap partMap, final byte layoutSet, final byte imageSet, final int[] slots, final byte[] slotKinds, final int colorA, final int colorB, final byte variant, final boolean selected, final boolean forceAll) {
        this.tick = (byte)anim[0];
        this.layer = anim[1];
        this.frame = anim[2];
        this.tileId = anim[3];
        if (this.tileId == -1) {
            this.tileId = 0;
        }
        this.ascending = (anim[4] == 0);
        final int tileId = this.tileId;
        for (int i = 0; i < this.spriteRefs[tileId].length; ++i) {
            final int spriteIndex = this.spriteRefs[tileId][i] & 0x7FF;
            final int flip = this.spriteRefs[tileId][i] >> 11 & 0x7;
            int imageIndex = spriteIndex;
            // A positive variant swaps sprites 5, 8, 26 and 29 for images 56 to 59. Only the image
            // and its size change; rim fills still use the original spriteIndex as their shape.
            if (variant > 0) {
                switch (spriteIndex) {
                    case 5: {
                        imageIndex = 56;
                        break;
                    }
                    case 8: {
                        imageIndex = 57;
                        break;
                    }
                    case 26: {
                        imageIndex = 58;
                        break;
                    }
                    case 29: {
                        imageIndex = 59;
                        break;
                    }
                }
            }
            final int width = this.spriteRects[imageIndex] >> 18 & 0x7F;
            final int height = this.spriteRects[imageIndex] >> 25 & 0x7F;
            final byte offX = (byte)(this.spriteRefs[tileId][i] >> 14);
            final byte offY = (byte)(this.spriteRefs[tileId][i] >> 22);
            final short[] transformPoint = this.transformPoint(x, y, offX, offY, width, height, flip, transform);
            if (this.rimFills) {
                int fillFront = 0;
                int fillBack = 0;
                // Fill choice: forceAll or personalityColor 0 paints both layers; 1 always paints
                // the back and paints the front only when selected; 2 paints the back only; any
                // other value paints neither.
                if (forceAll || SettingsPage.personalityColor == 0) {
                    fillBack = (fillFront = 1);
                }
                else if (SettingsPage.personalityColor == 1) {
                    fillFront = (selected ? 1 : 0);
                    fillBack = 1;
                }
                else if (SettingsPage.personalityColor == 2) {
                    fillFront = 0;
                    fillBack = 1;
                }
                // The back is painted before the front so the front rectangles cover it, and the
                // sprite image drawn next lies over both. The spans are width - 1 and height - 1,
                // the last pixel index that fillRects mirrors rectangles within.
                if (fillBack != 0) {
                    this.fillRects(rimLayerB[imageSet], spriteIndex, x, y, offX, offY, width - 1, height - 1, transform, flip, colorB);
                }
                if (fillFront != 0) {
                    this.fillRects(rimLayerA[imageSet], spriteIndex, x, y, offX, offY, width - 1, height - 1, transform, flip, colorA);
                }
            }
            this.canvas.drawImageRegion(transformPoint[0], transformPoint[1], width, height, 0, 0, images[imageSet][imageIndex][0], transformPoint[2]);
            // layoutSet 0 picks layoutA; any other value picks layoutB.
            final short[][] layout = (layoutSet == 0) ? layoutA : layoutB;
            int showParts = 0;
            // Parts show with forceAll or equipmentDisplay 0, or with equipmentDisplay 1 only when
            // selected is true; any other case hides them.
            if (forceAll || SettingsPage.equipmentDisplay == 0) {
                showParts = 1;
            }
            else if (SettingsPage.equipmentDisplay == 1 && selected) {
                showParts = 1;
            }
            if (showParts != 0) {
                for (int j = 0; j < layout.length; ++j) {
                    final short partId = indexTable[j];
                    // slot number is the 1-based index of the group holding this part
                    int group = -1;
                    search:
                    for (int g = 0; g < groupTable.length; ++g) {
                        for (int k = 0; k < groupTable[g].length; ++k) {
                            if (groupTable[g][k] == partId) {
                                group = g + 1;
                                break search;
                            }
                        }
                    }
                    final byte slot = (byte)group;
                    // Slots run from 1 to 6 for part ids 0 to 10, so slots needs at least 7
                    // entries; a slot value of 0 or less skips the part.
                    if (slot >= 0 && slots[slot] > 0) {
                        for (int l = 0; l < layout[j].length; ++l) {
                            if (layout[j][l] == spriteIndex) {
                                // Setting the layer to -1 makes jumpToLayer's same-layer check
                                // fail, so partMap's state restarts on the body's layer for each
                                // part. If partMap lacks that layer or frame, state keeps its
                                // previous contents.
                                this.state[1] = -1;
                                partMap.jumpToLayer(anim[1], anim[2], this.state);
                                // A slot value packs two numbers: the thousands choose the remap
                                // row and the remainder is the style. Example: 2013 gives remap
                                // row 1 and style 13, which is above 10, so the alternate images
                                // and corner fills are used with style 3, frame index 2.
                                final int remapIndex = slots[slot] / 1000 - 1;
                                int partColorA = colorA;
                                int partColorB = colorB;
                                // A value such as 2000 has style 0: the colours stay as given, and
                                // frameIndex -1 later skips both the fills and the image.
                                if (remap != null && slots[slot] % 1000 > 0) {
                                    partColorA = remap[remapIndex][0];
                                    partColorB = remap[remapIndex][1];
                                }
                                int corner = 0;
                                int style = slots[slot] % 1000;
                                Image[][] partImages = this.canvas.partImages;
                                if (style > 10) {
                                    partImages = this.canvas.partImagesAlt;
                                    style -= 10;
                                    corner = 1;
                                }
                                // kind is the slot's kind modulo 100, or 0 without slotKinds; at
                                // kind 0, non-corner parts pulse and corner parts do not.
                                final byte kind = (slotKinds == null) ? (byte)0 : (byte)(slotKinds[slot] % 100);
                                final int frameIndex = style - 1;
                                // Copies partMap's new state into its scratch fields, as
                                // drawSprites does, so partTile is the tile for the body's current
                                // layer and frame.
                                partMap.tick = (byte)this.state[0];
                                partMap.layer = this.state[1];
                                partMap.frame = this.state[2];
                                partMap.tileId = this.state[3];
                                if (partMap.tileId == -1) {
                                    partMap.tileId = 0;
                                }
                                partMap.ascending = (this.state[4] == 0);
                                final int partTile = partMap.tileId;
                                int pulse;
                                // Corner parts pulse only for kinds 8 and 10; other parts pulse
                                // unless kind is 4 or 6.
                                if (corner != 0) {
                                    pulse = (kind != 8 && kind != 10) ? 0 : 1;
                                }
                                else {
                                    pulse = (kind != 4 && kind != 6) ? 1 : 0;
                                }
                                if (pulse != 0) {
                                    // triangle wave 0..7..0 over 16 ticks in the green channel
                                    final byte phase = (byte)(GameScreen.frameCounter % 16);
                                    if (phase >= 0 && phase <= 7) {
                                        // The mask clears bits 12-15 and everything above bit 23
                                        // before the phase goes into bits 13-15. Example: a frame
                                        // counter of 26 gives phase 10 and back 2, so 5 << 13 =
                                        // 0xA000 is added.
                                        partColorA = (partColorA & 0xFF0FFF) + (phase << 13);
                                        partColorB = (partColorB & 0xFF0FFF) + (phase << 13);
                                    }
                                    else {
                                        final byte back = (byte)(phase - 8);
                                        partColorA = (partColorA & 0xFF0FFF) + (7 - back << 13);
                                        partColorB = (partColorB & 0xFF0FFF) + (7 - back << 13);
                                    }
                                }
                                // Draws every sprite of partMap's tile whose index equals this
                                // part id, so one part tile may hold several pieces; each is
                                // placed with partMap's own margins.
                                for (int m = 0; m < partMap.spriteRefs[partTile].length; ++m) {
                                    final int partSprite;
                                    if ((partSprite = partMap.spriteRefs[partTile][m] & 0x7FF) == partId) {
                                        final int partFlip = partMap.spriteRefs[partTile][m] >> 11 & 0x7;
                                        final int partWidth = partMap.spriteRects[partSprite] >> 18 & 0x7F;
                                        final int partHeight = partMap.spriteRects[partSprite] >> 25 & 0x7F;
                                        final byte partOffX = (byte)(partMap.spriteRefs[partTile][m] >> 14);
                                        final byte partOffY = (byte)(partMap.spriteRefs[partTile][m] >> 22);
                                        final short[] partPoint = partMap.transformPoint(x, y, partOffX, partOffY, partWidth, partHeight, partFlip, transform);
                                        int partFront = 0;
                                        int partBack = 0;
                                        if (forceAll || SettingsPage.personalityColor == 0) {
                                            partBack = (partFront = 1);
                                        }
                                        else if (SettingsPage.personalityColor == 1) {
                                            partFront = (selected ? 1 : 0);
                                            partBack = 1;
                                        }
                                        else if (SettingsPage.personalityColor == 2) {
                                            partFront = 0;
                                            partBack = 1;
                                        }
                                        final byte[][][][] frontLayers;
                                        final byte[][][][] backLayers;
                                        if (corner != 0) {
                                            frontLayers = cornerLayerA;
                                            backLayers = cornerLayerB;
                                        }
                                        else {
                                            frontLayers = waveLayerA;
                                            backLayers = waveLayerB;
                                        }
                                        // The range check is against the chosen table, 21 corner
                                        // sets or 10 wave sets. Fill shapes sit 61 above the part
                                        // sprite index, so part sprite 7 uses shape 68.
                                        if (frameIndex >= 0 && frameIndex <= backLayers.length - 1) {
                                            if (partBack != 0) {
                                                partMap.fillRects(backLayers[frameIndex], partSprite + 61, x, y, partOffX, partOffY, partWidth - 1, partHeight - 1, transform, partFlip, partColorB);
                                            }
                                            if (partFront != 0) {
                                                partMap.fillRects(frontLayers[frameIndex], partSprite + 61, x, y, partOffX, partOffY, partWidth - 1, partHeight - 1, transform, partFlip, partColorA);
                                            }
                                        }
                                        // The part image is drawn for any non-negative frameIndex,
                                        // even one past the fill tables' range, so
                                        // partImages[partId] must hold that many frames.
                                        if (frameIndex >= 0) {
                                            partMap.canvas.drawImageRegion(partPoint[0], partPoint[1], partWidth, partHeight, 0, 0, partImages[partId][frameIndex], partPoint[2]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the rectangles of one fill shape in a solid colour, placing each under the sprite's
     * flip and the map transform the same way transformPoint places the sprite itself. Returns
     * without drawing for a null table, an out-of-range shape or a shape with no rectangles. spanW
     * and spanH are the sprite's width and height minus one.
     */
    private void fillRects(final byte[][][] rects, final int shape, final int x, final int y, final int offX, final int offY, final int spanW, final int spanH, final int transform, final int flip, final int color) {
        if (rects == null) {
            return;
        }
        if (shape < 0 || shape > rects.length - 1) {
            return;
        }
        if (rects[shape] == null) {
            return;
        }
        final byte count = (byte)rects[shape].length;
        for (byte r = 0; r < count; ++r) {
            final short rx = (short)rects[shape][r][0];
            final short ry = (short)rects[shape][r][1];
            final short rw = (short)rects[shape][r][2];
            final short rh = (short)rects[shape][r][3];
            // First step: start from the sprite offset, moved back by the span on each mirrored
            // axis; for flips 5 to 7 the spans swap axes.
            short px = (short)offX;
            short py = (short)offY;
            switch (flip) {
                case 1: {
                    py -= spanH;
                    break;
                }
                case 2: {
                    px -= spanW;
                    break;
                }
                case 3: {
                    px -= spanW;
                    py -= spanH;
                    break;
                }
                case 5: {
                    px -= spanH;
                    break;
                }
                case 6: {
                    py -= spanW;
                    break;
                }
                case 7: {
                    px -= spanH;
                    py -= spanW;
                    break;
                }
            }
            // Then add the rectangle's position, mirrored inside the span on flipped axes, with rx
            // and ry trading places for flips 4 to 7. Example: flip 2, spanW 15, offX 0, rx 2, rw
            // 3 gives px = -15 + (15 - 5) = -5, the same column where the mirrored 16-wide sprite
            // draws those pixels (x - 16 + 11).
            switch (flip) {
                case 0: {
                    px += rx;
                    py += ry;
                    break;
                }
                case 1: {
                    px += rx;
                    py += spanH - (ry + rh);
                    break;
                }
                case 2: {
                    px += spanW - (rx + rw);
                    py += ry;
                    break;
                }
                case 3: {
                    px += spanW - (rx + rw);
                    py += spanH - (ry + rh);
                    break;
                }
                case 4: {
                    px += ry;
                    py += rx;
                    break;
                }
                case 5: {
                    px += spanH - (ry + rh);
                    py += rx;
                    break;
                }
                case 6: {
                    px += ry;
                    py += spanW - (rx + rw);
                    break;
                }
                case 7: {
                    px += spanH - (ry + rh);
                    py += spanW - (rx + rw);
                    break;
                }
            }
            // At transform 0 the size passed is zero, so transformPoint adds no orientation shift
            // and keeps the position computed above. Other transforms let it shift by the
            // rectangle's own size.
            short sizeW = 0;
            short sizeH = 0;
            if (transform != 0) {
                sizeW = rw;
                sizeH = rh;
            }
            final short[] transformPoint = this.transformPoint(x, y, px, py, sizeW, sizeH, flip, transform);
            short left = transformPoint[0];
            short top = transformPoint[1];
            short width = (short)rects[shape][r][2];
            short height = (short)rects[shape][r][3];
            switch (transformPoint[2]) {
                case 4:
                case 5:
                case 6:
                case 7: {
                    // rotated orientations swap the rectangle's sides
                    final short swap = width;
                    width = height;
                    height = swap;
                    break;
                }
            }
            // Final correction by flip group: flips 3 and 7 adjust both axes, flips 1 and 6 adjust
            // one axis, flips 2 and 5 the other, and flips 0 and 4 none. Each shift is one
            // rectangle width or height in a direction set by transform, and transform 0 never
            // shifts.
            if (flip != 7 && flip != 3) {
                if (flip != 6 && flip != 1) {
                    if (flip == 5 || flip == 2) {
                        switch (transform) {
                            case 1: {
                                left += width;
                                break;
                            }
                            case 2: {
                                left -= width;
                                break;
                            }
                            case 3: {
                                left -= width;
                                break;
                            }
                            case 4: {
                                top += height;
                                break;
                            }
                            case 5: {
                                top += height;
                                break;
                            }
                            case 6: {
                                top -= height;
                                break;
                            }
                            case 7: {
                                top -= height;
                                break;
                            }
                        }
                    }
                }
                else {
                    switch (transform) {
                        case 1: {
                            top -= height;
                            break;
                        }
                        case 2: {
                            top += height;
                            break;
                        }
                        case 3: {
                            top -= height;
                            break;
                        }
                        case 4: {
                            left += width;
                            break;
                        }
                        case 5: {
                            left -= width;
                            break;
                        }
                        case 6: {
                            left += width;
                            break;
                        }
                        case 7: {
                            left -= width;
                            break;
                        }
                    }
                }
            }
            else {
                switch (transform) {
                    case 1: {
                        left += width;
                        top -= height;
                        break;
                    }
                    case 2: {
                        left -= width;
                        top += height;
                        break;
                    }
                    case 3: {
                        left -= width;
                        top -= height;
                        break;
                    }
                    case 4: {
                        left += width;
                        top += height;
                        break;
                    }
                    case 5: {
                        left -= width;
                        top += height;
                        break;
                    }
                    case 6: {
                        left += width;
                        top -= height;
                        break;
                    }
                    case 7: {
                        left -= width;
                        top -= height;
                        break;
                    }
                }
            }
            this.canvas.graphics.setColor(color);
            this.canvas.graphics.fillRect(left, top, width, height);
        }
    }

    /**
     * Draws an attached part for the state's current tile using that tile's extras entry {dx, dy,
     * flip}; a zero dx and dy means the tile has none. The part comes from canvas.tileMap,
     * restarted on partLayer at frame 0 with a fresh state, and is drawn offset from x, y. Kinds 8
     * and 10 also draw canvas.overlayMap with the shadow image, using frameTableA or frameTableB
     * as its animation state.
     */
    public final void drawExtra(final byte kind, final Image[][] images, final int x, final int y, final int partLayer, final byte transform, final byte direction, final int[] anim) {
        if (!this.hasExtras) {
            return;
        }
        final byte dx = this.extras[anim[3]][0];
        final byte dy = this.extras[anim[3]][1];
        final byte extraFlip = this.extras[anim[3]][2];
        if (dx != 0 || dy != 0) {
            // Only the orientation of this result is used, as the transform for both the part and
            // the shadow, with pivotX and pivotY standing in for the size.
            final short[] transformPoint = this.transformPoint(x, y, dx, dy, pivotX, pivotY, extraFlip, transform);
            final int[] partState = new int[5];
            // A fresh array has layer 0, which jumpToLayer would ignore when partLayer is 0; -1
            // makes the restart happen every time.
            partState[1] = -1;
            this.canvas.tileMap.jumpToLayer(partLayer, 0, partState);
            // Direction 3 mirrors the x offset about x + 13. Example: x 100 and dx 6 give 106
            // normally and 107 with direction 3.
            final int partX = (direction == 3) ? (x - dx + 13) : (x + dx);
            final int partY = y + dy;
            this.canvas.tileMap.drawSpritesWithOverlay(partX, partY, images, partState, transformPoint[2]);
            if (kind == 8 || kind == 10) {
                this.canvas.overlayMap.drawSprites(partX, partY, this.canvas.shadowImage, (kind == 8) ? this.canvas.frameTableA : this.canvas.frameTableB, transformPoint[2]);
            }
        }
    }

    /**
     * Maps a sprite offset (dx, dy) from a base point under one of eight transforms, then moves
     * the point by the sprite's size so the image keeps its anchor under the combined orientation.
     * Transforms 1 to 3 mirror the offset across the margin sums; 4 to 7 swap dx and dy, mirroring
     * with the sums for the swapped axes. The result is {x, y, orientation} as shorts.
     */
    private short[] transformPoint(int x, int y, final int dx, final int dy, final int w, final int h, final int flip, final int transform) {
        final short[] point = new short[3];
        switch (transform) {
            case 0: {
                x += dx;
                y += dy;
                break;
            }
            case 1: {
                x += dx;
                y += (this.margins[3] + this.margins[1] - dy);
                break;
            }
            case 2: {
                x += (this.margins[2] + this.margins[0] - dx);
                y += dy;
                break;
            }
            case 3: {
                x += (this.margins[2] + this.margins[0] - dx);
                y += (this.margins[3] + this.margins[1] - dy);
                break;
            }
            case 4: {
                x += dy;
                y += dx;
                break;
            }
            case 5: {
                x += (this.margins[3] + this.margins[1] - dy);
                y += dx;
                break;
            }
            case 6: {
                x += dy;
                y += (this.margins[2] + this.margins[0] - dx);
                break;
            }
            case 7: {
                x += (this.margins[3] + this.margins[1] - dy);
                y += (this.margins[2] + this.margins[0] - dx);
                break;
            }
        }
        // Example: base x 100, dx 5, margins[0] 10, margins[2] 20, transform 2, flip 0, width 8. x
        // first becomes 100 + 25 = 125, then orientation flipTable[0][2] = 2 subtracts the width,
        // giving 117.
        final byte orientation = flipTable[flip][transform];
        // Orientations 5 to 7 are rotated, so the width shifts y and the height shifts x;
        // orientations 0 and 4 need no shift.
        switch (orientation) {
            case 1: {
                y -= h;
                break;
            }
            case 2: {
                x -= w;
                break;
            }
            case 3: {
                x -= w;
                y -= h;
                break;
            }
            case 5: {
                x -= h;
                break;
            }
            case 6: {
                y -= w;
                break;
            }
            case 7: {
                x -= h;
                y -= w;
                break;
            }
        }
        // The coordinates are narrowed to short, so values outside -32768..32767 wrap around.
        point[0] = (short)x;
        point[1] = (short)y;
        point[2] = (short)orientation;
        return point;
    }
}
