/*
 * Runs one map monster. spawn copies one type's row from the static parallel tables into the
 * instance and places it at its home point. Each tick, updateAi steps a small state machine: it
 * turns aiState into an animation kind, walks toward home or a return point, and may engage a
 * nearby player. updateFrame then turns kind and facing into a sprite layer, draws the shadow and
 * sprite, and hands finished animations back to aiState. onHit applies knockback or screen effects
 * and moves into the hit-reaction state when applyHit reports it. The static tables must be filled
 * before spawn runs, and the per-tick methods do nothing until spawn has set spawned.
 */
import javax.microedition.lcdui.Image;

/**
 * Position, size, kind, turnPhase, direction, frame, animState, state and the movement flags are
 * used here but not declared here, so they are inherited from Actor.
 */
public final class Monster extends Actor {
    public boolean visible2 = false;
    /**
     * Set by spawn and cleared once the death timer expires; updateAi and the normal branch of
     * updateFrame return at once while it is false.
     */
    private boolean spawned = false;
    /**
     * Gates the shadow, the sprite overlay, the exclamation mark and isActive; cleared in the same
     * step that clears spawned.
     */
    public boolean active = false;
    /**
     * Holds only the horizontal facing, 1 or 3. A value of 3 mirrors the drawn frame and shifts
     * the shadow left.
     */
    private byte facing = 1;
    /**
     * Values used here: 0 idle or walk, 1 and 4 fast, 2 and 3 engage or attack, 5 hit reaction, 7
     * and 8 the two-part return-to-home animation. updateAi maps each value to a kind, and
     * updateFrame resets it when an animation ends.
     */
    public byte aiState;
    /**
     * Compared with the player's routeTargetId for highlighting, sent with sendMove, and stored in
     * the aggro slot.
     */
    public long uid;
    public short typeId;
    public boolean isTargeted;
    public byte rideType;
    public int ownerId, partnerId;
    private boolean dying;
    /**
     * homeX and homeY are the spawn point: the walk target when not returning, and the snap target
     * after the kind 3 animation.
     */
    public short homeX;
    public short homeY;
    /**
     * Copied from roles[] at spawn. A value of 1 allows the automatic engage in updateAi and turns
     * the label text colour to 0.
     */
    private byte aggression;
    /**
     * Number of frames the assist line stays visible. drawTargetLine counts it down and spawn
     * resets it.
     */
    public byte targetTimer = 0;
    /**
     * While true, the walk target is returnX and returnY and getSpeed gives 1.5x. It is cleared on
     * arrival, and the monster is then turned.
     */
    public boolean returning;
    public byte defaultDir;
    /**
     * Read on arrival from a return: 2 starts the attack state with attackStep 6, and 3 starts
     * aiState 2.
     */
    public byte moveMode;
    public short returnX;
    public short returnY;
    public int faction;
    public boolean dead = false;
    /**
     * Frames since death. Once it reaches 18 in scene type 2, or 6 elsewhere, the monster is
     * switched off.
     */
    private int deathTimer;
    /** Base animation layer used for the attack action. */
    private byte attackStep;
    /**
     * Subtracted from the stun time of newState 4 hits in onHit, with the result floored at 0.
     */
    private byte defense;
    /**
     * Refreshed at the start of every updateFrame with the distance to the player.
     */
    short distance;
    /**
     * Row in every static table and slot in the aggro arrays. It is a byte, so a non-negative
     * value is at most 127 and always fits the 128 aggro slots.
     */
    private byte typeIndex = 0;
    boolean immobile = false;
    boolean poisoned = false;
    boolean slowed = false;
    boolean burning = false;
    boolean bleeding = false;
    boolean marked = false;
    boolean cursed = false;
    boolean weakened = false;
    /**
     * Ticks since spawn, arrival or the last automatic engage; the automatic engage needs more
     * than 30.
     */
    private int ageTicks;
    /**
     * Set when the player lands a hit; it keeps the label visible in info display mode 0
     * regardless of distance.
     */
    private boolean engaged = false;
    public int lifeTicks = 0;

    /**
     * One slot per type index, shared by all monsters. The first untagged monster of a type that
     * the player hits stores its uid here, and updateAi releases the slot only when that same uid
     * dies.
     */
    static boolean[] aggroFlags = new boolean[128];
    private static long[] aggroIds = new long[128];

    /**
     * Parallel tables indexed by typeIndex. spawn reads names, typeIds, powers, levels, speeds,
     * defenses, widths, heights, sprites and roles, so each of those must be filled before spawn
     * or the lookup throws.
     */
    public static byte typeCount = 0;
    public static Image[][][] sprites = null;
    public static short[] typeIds = null;
    public static String[] names = null;
    public static byte[] levels = null;
    public static int[] powers = null;
    public static byte[] speeds = null;
    public static byte[] weights = null;
    public static byte[] defenses = null;
    public static byte[] widths = null;
    public static byte[] heights = null;
    public static byte[] roles = null;

    /**
     * The 20x25 size and the hitOffset of height - 4 (21) are placeholders until spawn loads the
     * type's size and sets hitOffset to height - 12. The monster stays inactive until then.
     */
    public Monster(GameView game) {
        super(game);
        label = null;
        dead = false;
        deathTimer = 0;
        width = 20;
        height = 25;
        aiState = 0;
        hitOffset = (byte)(height - 4);
        active = false;
    }

    /**
     * Draws a grey line from the monster's feet to the player's feet. It starts from the left edge
     * when turnPhase is 3 and from the centre otherwise. World coordinates become screen
     * coordinates by subtracting the player's camera.
     */
    public final void drawTargetLine() {
        if (targetTimer > 0 && active && !dead) {
            if (SettingsPage.battleAssistLine == 1) {
                int fromX = posX + (turnPhase == 3 ? 0 : width / 2);
                int fromY = posY + height - 2;
                int toX = Actor.game.player.posX + PlayerCharacter.frameWidth / 2;
                int toY = Actor.game.player.posY + PlayerCharacter.frameHeight - 2;
                Actor.game.graphics.setColor(0xB7B7B7);
                Actor.game.graphics.drawLine(fromX - Actor.game.player.cameraX, fromY - Actor.game.player.cameraY, toX - Actor.game.player.cameraX, toY - Actor.game.player.cameraY);
            }
            // Counts down even when the assist-line setting is off, so the timer expires whether
            // or not the line was drawn.
            targetTimer--;
        }
    }

    /**
     * The 1.5x checks come before slowed, so a slowed monster that is also returning still gets
     * 1.5x. With integer maths and speed 3, 3*3/2 gives 4 and 3/2 gives 1.
     */
    protected final int getSpeed() {
        if (immobile || returning) {
            return speed * 3 / 2;
        }
        if (weakened || aiState == 1 || aiState == 4) {
            return speed * 3 / 2;
        }
        if (slowed) {
            return speed / 2;
        }
        return speed;
    }

    /**
     * In info display mode 0, the label is shown only when the monster is engaged or within 60 px
     * of the player. The net-mode route target, unless a dialog is loaded, and labels with the
     * bracketed tag suffix are always shown.
     */
    private void drawLabel(boolean isPlayerHovered) {
        boolean drawLabel = true;
        if (SettingsPage.monsterInfoDisplay == 0) {
            boolean isNearPlayer = false;
            if (Actor.distance(this, Actor.game.player) <= 60) {
                isNearPlayer = true;
            }
            if (!engaged && !isNearPlayer) {
                drawLabel = false;
            }
        }

        boolean shouldHighlight = false;
        if (PlayerCharacter.netMode && uid == Actor.game.player.routeTargetId && !Actor.game.dialog.loaded) {
            shouldHighlight = true;
        }
        if (shouldHighlight || label.endsWith("[头领]")) {
            drawLabel = true;
        }
        if (drawLabel) {
            if (shouldHighlight) {
                // The highlight draws a filled backdrop and a black outline 2 px larger than the
                // label text on every side.
                Actor.game.drawBackground(Actor.game.backBuffer, posX - Actor.game.player.cameraX - 2, posY - Actor.game.player.cameraY - 26 - 2, GameView.smallFont.stringWidth(label) + 4, GameView.fontHeight + 4);
                Actor.game.graphics.setColor(0x000000);
                Actor.game.graphics.drawRect(posX - Actor.game.player.cameraX - 2, posY - Actor.game.player.cameraY - 26 - 2, GameView.smallFont.stringWidth(label) + 4, GameView.fontHeight + 4);
            }

            // Six slots hold the six status flags checked below, so iconCount can never pass the
            // array length.
            byte[] iconIndices = new byte[6];
            byte iconCount = 0;
            if (poisoned) {
                iconIndices[iconCount++] = 7;
            }
            if (slowed) {
                iconIndices[iconCount++] = 4;
            }
            if (burning) {
                iconIndices[iconCount++] = 4;
            }
            if (bleeding) {
                iconIndices[iconCount++] = 6;
            }
            if (cursed) {
                iconIndices[iconCount++] = 7;
            }
            if (weakened) {
                iconIndices[iconCount++] = 6;
            }

            for (int i = 0; i < iconCount; i++) {
                // Each icon is a 10x10 cell picked by index * 10 from explImages[32], with icons
                // placed 11 px apart.
                Actor.game.drawImageRegion(posX - Actor.game.player.cameraX + 2 + i * 11, posY - Actor.game.player.cameraY - 37, 10, 10, iconIndices[i] * 10, 0, Actor.game.explImages[32], 0);
            }

            boolean contextMenuActive = false;
            // A keyCode in this range hides the level badge and also counts as hovered below.
            if (Actor.game.keyCode >= '\u00ec' && Actor.game.keyCode <= '\u00f9') {
                contextMenuActive = true;
            }

            if (!contextMenuActive) {
                Actor.game.drawImageRegion(posX - Actor.game.player.cameraX - 20, posY - Actor.game.player.cameraY - 10, 10, 7, 95, 0, Actor.game.explImages[5], 0);
                // Stat 14 is the level loaded from levels[] at spawn.
                Actor.game.drawNumber(posX - Actor.game.player.cameraX, posY - Actor.game.player.cameraY - 10, getStat((byte)14), 24);
            }

            // Passes stat 16, which spawn sets to 127, together with the constant 127.
            Actor.game.frameScreen.drawPanel(posX - Actor.game.player.cameraX, posY - Actor.game.player.cameraY - 10, 22, 5, 0, GameView.colorTable[4][0], 127, getStat((byte)16), true);

            boolean isHovered = false;
            if (Actor.game.keyCode == 2 || Actor.game.keyCode == 222 || Actor.game.keyCode == 223 || contextMenuActive) {
                isHovered = true;
            }

            // The name is masked when the monster's level is more than 4 above the player's and it
            // is not hovered. For example, level 15 against player level 10 gives 15 > 14, so
            // "????" is shown.
            if (getStat((byte)14) > Actor.game.player.getStat((byte)14) + 4 && !isHovered) {
                Actor.game.drawText("????", posX - Actor.game.player.cameraX + 1, posY - Actor.game.player.cameraY - 27, 0, 4);
            } else {
                // Dark copy one pixel down and right of the coloured text drawn next, giving the
                // name a shadow.
                Actor.game.graphics.setColor(0x111111);
                Actor.game.graphics.drawString(label, posX - Actor.game.player.cameraX + 2, posY - Actor.game.player.cameraY - 26, 0);
                byte textColor = 14;
                if (aggression == 1) {
                    textColor = 0;
                }
                // Scene sub-type 1 colours by aggression only; otherwise immobile or tagged
                // monsters use colour 4 and marked ones use colour 15.
                if (GameScreen.sceneSubType == 1) {
                    Actor.game.drawText(label, posX - Actor.game.player.cameraX + 1, posY - Actor.game.player.cameraY - 27, 0, textColor);
                } else {
                    byte labelColor = textColor;
                    if (immobile || label.endsWith("[头领]")) {
                        labelColor = 4;
                    } else if (marked) {
                        labelColor = 15;
                    }
                    Actor.game.drawText(label, posX - Actor.game.player.cameraX + 1, posY - Actor.game.player.cameraY - 27, 0, labelColor);
                }
            }
        }

        if (shouldHighlight) {
            // The vertical offset switches between 0 and 2 px every 3 frames, so the indicator
            // bobs.
            Actor.game.drawIndicator(posX - Actor.game.player.cameraX + width / 2, posY - Actor.game.player.cameraY - 32 - ((GameScreen.frameCounter / 3 % 2) << 1), 2);
        }
    }

    /**
     * Only layer 6 while direction is 0 is remapped, to 7; every other layer passes through
     * unchanged.
     */
    private int adjustDirection(byte dir) {
        if (direction == 0 && dir == 6) {
            dir = 7;
        }
        return dir;
    }

    public final void refreshLabel() {
        if (label == null || dead) {
            return;
        }
        drawLabel(true);
    }

    /**
     * Selects the animation layer for the current action and draws the monster
     * with its shadow.
     */
    public final void updateFrame() {
        ageTicks++;
        lifeTicks++;
        distance = (short)Actor.distance(Actor.game.player, this);

        // In scene type 2 a dead monster is drawn only on odd frames until deathTimer reaches 18,
        // then on every frame, locked to layer 0 through kind 112. Elsewhere a dead monster blinks
        // on odd frames until updateAi clears spawned.
        if (dead && GameScreen.sceneType == 2) {
            if (GameScreen.frameCounter % 2 == 0 && deathTimer < 18) {
                return;
            }
            kind = 112;
            if (animState[1] != adjustDirection((byte)0)) {
                frame.jumpToLayer(adjustDirection((byte)0), 0, animState);
            }
        } else {
            if (!spawned) {
                return;
            }
            if (dead) {
                if (GameScreen.frameCounter % 2 == 0) {
                    return;
                }
                kind = 112;
                if (animState[1] != adjustDirection((byte)0)) {
                    frame.jumpToLayer(adjustDirection((byte)0), 0, animState);
                }
            }
        }

        int flipFrame = 0;
        byte animDir;
        int targetLayer;

        // Most branches check animState[1] against the wanted layer, so a layer already playing is
        // not restarted every frame.
        switch (kind) {
            case 0: {
                short destX = homeX;
                short destY = homeY;
                if (returning) {
                    destX = returnX;
                    destY = returnY;
                }
                // At the target point, stand layers are used (1 facing up, 0 otherwise); while
                // moving, walk layers are used (3 facing up, 2 otherwise).
                if (posX == destX && posY == destY) {
                    byte standAnim;
                    switch (turnPhase) {
                        case 0:
                            standAnim = 1;
                            if (animState[1] != adjustDirection(standAnim)) {
                                frame.jumpToLayer(adjustDirection(standAnim), 0, animState);
                            }
                            break;
                        case 1:
                        case 3:
                            standAnim = 0;
                            if (animState[1] != adjustDirection(standAnim)) {
                                frame.jumpToLayer(adjustDirection(standAnim), 0, animState);
                            }
                            break;
                        case 2:
                            standAnim = 0;
                            if (animState[1] != adjustDirection(standAnim)) {
                                frame.jumpToLayer(adjustDirection(standAnim), 0, animState);
                            }
                            break;
                    }
                } else {
                    byte walkAnim;
                    switch (turnPhase) {
                        case 0:
                            walkAnim = 3;
                            if (animState[1] != adjustDirection(walkAnim)) {
                                frame.jumpToLayer(adjustDirection(walkAnim), 0, animState);
                            }
                            break;
                        case 1:
                        case 3:
                            walkAnim = 2;
                            if (animState[1] != adjustDirection(walkAnim)) {
                                frame.jumpToLayer(adjustDirection(walkAnim), 0, animState);
                            }
                            break;
                        case 2:
                            walkAnim = 2;
                            if (animState[1] != adjustDirection(walkAnim)) {
                                frame.jumpToLayer(adjustDirection(walkAnim), 0, animState);
                            }
                            break;
                    }
                }
                break;
            }
            case 1:
                switch (turnPhase) {
                    case 0:
                        animDir = 5;
                        if (animState[1] != adjustDirection(animDir)) {
                            frame.jumpToLayer(adjustDirection(animDir), 0, animState);
                        }
                        break;
                    case 1:
                    case 3:
                        animDir = 4;
                        if (animState[1] != adjustDirection(animDir)) {
                            frame.jumpToLayer(adjustDirection(animDir), 0, animState);
                        }
                        break;
                    case 2:
                        animDir = 4;
                        if (animState[1] != adjustDirection(animDir)) {
                            frame.jumpToLayer(adjustDirection(animDir), 0, animState);
                        }
                        break;
                }
                break;
            case 2:
                // The attack layer is attackStep, plus 1 when facing up. With attackStep 6 this
                // gives layer 7 upward and 6 in the other directions.
                byte attackAnim = attackStep;
                switch (turnPhase) {
                    case 0:
                        attackAnim = (byte)(attackStep + 1);
                        break;
                }
                if (animState[1] != adjustDirection(attackAnim)) {
                    frame.jumpToLayer(adjustDirection(attackAnim), 0, animState);
                }
                break;
            case 3:
            case 4:
                targetLayer = 66;
                if (animState[1] != adjustDirection((byte)targetLayer)) {
                    frame.jumpToLayer(adjustDirection((byte)targetLayer), 0, animState);
                }
                break;
            case 112:
                if (!dead) {
                    // A stun or flash jumps to the layer with no sameness check, so the layer
                    // restarts. Both flags are then cleared, so this happens once per hit.
                    if ((state == 4 && stunned) || (state == 5 && flashing)) {
                        switch (turnPhase) {
                            case 0:
                                frame.jumpToLayer(adjustDirection((byte)3), 0, animState);
                                break;
                            case 1:
                                frame.jumpToLayer(adjustDirection((byte)2), 0, animState);
                                break;
                            case 2:
                                frame.jumpToLayer(adjustDirection((byte)2), 0, animState);
                                break;
                            case 3:
                                frame.jumpToLayer(adjustDirection((byte)2), 0, animState);
                                break;
                        }
                        flashing = false;
                        stunned = false;
                    } else {
                        byte idleLayer = 0;
                        switch (turnPhase) {
                            case 0: idleLayer = 3; break;
                            case 1: idleLayer = 2; break;
                            case 2: idleLayer = 2; break;
                            case 3: idleLayer = 2; break;
                        }
                        if (animState[1] != adjustDirection(idleLayer)) {
                            frame.jumpToLayer(adjustDirection(idleLayer), 0, animState);
                        }
                        flashing = false;
                        stunned = false;
                    }
                }
                if (active) {
                    drawExclamation();
                }
                break;
        }

        if (facing == 3) {
            flipFrame = 2;
        }
        if (active) {
            Actor.game.graphics.setColor(0x000000);
            // The shadow is an ellipse over the lower third of the body. For a 30x36 monster it
            // sits at y + 24, measures 30x12, and shifts 10 px left when facing 3.
            Actor.game.graphics.fillArc(posX - Actor.game.player.cameraX + (facing == 3 ? ((-width / 3)) : 0), posY - Actor.game.player.cameraY + (height * 2) / 3, width, height / 3, 0, 360);
            frame.drawSpritesWithOverlay(posX - Actor.game.player.cameraX, posY - Actor.game.player.cameraY, images, animState, flipFrame);

            if (burning) {
                Actor.game.frameScreen.drawTitleAt(posX + width / 2, posY + height);
            } else if (slowed) {
                Actor.game.frameScreen.drawNameAt(posX + width / 2, posY + height);
            }
        }

        drawSprite();

        // A dead monster never advances its animation, so the death layer holds its frame.
        if (dead) {
            return;
        }

        if (timer <= 0) {
            frame.advance(animState);
        }

        // When animState[4] is 0, control returns to the AI. Kinds 1, 2 and 4 go back to aiState
        // 0. Kind 3 snaps to home and starts aiState 8, which updateAi turns into kind 4, so
        // aiState 7 runs kind 3, then kind 4, then idle.
        if (animState[4] == 0) {
            if (kind == 2 || kind == 1) {
                aiState = 0;
            } else if (kind == 3) {
                posX = homeX;
                posY = homeY;
                aiState = 8;
                frame.jumpToLayer(adjustDirection((byte)0), 0, animState);
            } else if (kind == 4) {
                aiState = 0;
            }
        }

        // Only horizontal directions update facing, so moving up or down keeps the last left or
        // right mirror.
        if (direction == 3 || direction == 1) {
            facing = direction;
        }
    }

    /**
     * Each move checks the flag matching its direction (0 up, 1 right, 2 down, 3 left) and steps
     * by getSpeed along the current direction. A set flag stops the move and drops to aiState 0.
     */
    protected final void moveUp() {
        if (isFlagClear((byte)0)) {
            posY += Actor.DIR_Y[direction] * getSpeed();
            return;
        }
        aiState = 0;
    }

    protected final void moveDown() {
        if (isFlagClear((byte)2)) {
            posY += Actor.DIR_Y[direction] * getSpeed();
            return;
        }
        aiState = 0;
    }

    protected final void moveLeft() {
        if (isFlagClear((byte)3)) {
            posX += Actor.DIR_X[direction] * getSpeed();
            return;
        }
        aiState = 0;
    }

    protected final void moveRight() {
        if (isFlagClear((byte)1)) {
            posX += Actor.DIR_X[direction] * getSpeed();
            return;
        }
        aiState = 0;
    }

    public final boolean isDead() {
        return dead;
    }
    /**
     * Reports the same value as isDead.
     */
    public final boolean isDying() { return isDead(); }

    public final void updateAi() {
        if (!spawned) {
            return;
        }
        // spawn clears walking, so the first live tick forces aiState 0 before the switch runs.
        if (spawned && !dead) {
            if (!walking) {
                aiState = 0;
                walking = true;
            }
            switch (aiState) {
                case 0: {
                    kind = 0;
                    short destX = homeX;
                    short destY = homeY;
                    if (returning) {
                        destX = returnX;
                        destY = returnY;
                    }
                    // Arrival needs exact equality, which works only because the snapping below
                    // clamps the last partial step.
                    if (posX == destX && posY == destY) {
                        if (returning) {
                            returning = false;
                            if (faction == PacketSender.playerFaction) {
                                // For the player's faction, dx and dy are the monster's centre
                                // minus the player's centre, and the larger one picks the axis.
                                // For example, dx = -40 and dy = 10 turn the monster right (1),
                                // and the negative dx also sets facing 1.
                                if ((short)Math.abs(posX + width / 2 - Actor.game.player.posX - PlayerCharacter.frameWidth / 2) >= (short)Math.abs(posY + height / 2 - Actor.game.player.posY - PlayerCharacter.frameHeight / 2)) {
                                    if (posX + width / 2 - Actor.game.player.posX - PlayerCharacter.frameWidth / 2 > 0) {
                                        turnPhase = 3;
                                        direction = 3;
                                    } else {
                                        turnPhase = 1;
                                        direction = 1;
                                    }
                                } else if (posY + height / 2 - Actor.game.player.posY - PlayerCharacter.frameHeight / 2 > 0) {
                                    turnPhase = 0;
                                    direction = 0;
                                } else {
                                    turnPhase = 2;
                                    direction = 2;
                                }
                                if (posX + width / 2 - Actor.game.player.posX - PlayerCharacter.frameWidth / 2 > 0) {
                                    facing = 3;
                                } else {
                                    facing = 1;
                                }
                            } else {
                                turnPhase = defaultDir;
                                direction = defaultDir;
                            }
                            ageTicks = 0;
                            switch (moveMode) {
                                case 2:
                                    aiState = 3;
                                    attackStep = 6;
                                    return;
                                case 3:
                                    aiState = 2;
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else {
                        // The x axis is closed first while more than one step remains, then y.
                        // With speed 4, posX 100 and destX 90, the gap of 10 is above 4, so
                        // direction 3 is chosen.
                        if (Math.abs(posX - destX) > getSpeed()) {
                            if (posX < destX) {
                                turnPhase = 1;
                                direction = 1;
                            } else {
                                turnPhase = 3;
                                direction = 3;
                            }
                        } else if (Math.abs(posY - destY) >= getSpeed()) {
                            if (posY < destY) {
                                turnPhase = 2;
                                direction = 2;
                            } else {
                                turnPhase = 0;
                                direction = 0;
                            }
                        }
                        clearFlags();
                        if (!(this instanceof Monster)) {
                            move();
                        }
                        update();
                        // Snapping to the target when within one step stops overshoot; otherwise a
                        // distance that is not a multiple of the speed would never reach the
                        // target.
                        if (Math.abs(posX - destX) <= getSpeed()) {
                            posX = destX;
                        }
                        if (Math.abs(posY - destY) <= getSpeed()) {
                            posY = destY;
                        }
                    }
                    // Engages only a nearby, unlocked, recently active player: within 20 px, at
                    // least 31 ticks since the last reset, and a 1-to-10 roll of 5 or less. It
                    // then turns the monster and reports the engage with sendMove.
                    if (!returning && GameScreen.sceneSubType != 1 && aggression == 1 && ageTicks > 30 && Actor.game.frameScreen.idleTicks <= 300 && !Actor.game.player.isLocked() && Actor.distance(this, Actor.game.player) <= 20 && GameView.randomInRange(1, 10) <= 5) {
                        // Face the player head-on
                        Actor player = Actor.game.player;
                        Actor self = this;
                        if (player != null) {
                            switch (player.turnPhase) {
                                case 0:
                                    self.turnPhase = 2;
                                    break;
                                case 1:
                                    self.turnPhase = 3;
                                    break;
                                case 2:
                                    self.turnPhase = 0;
                                    break;
                                case 3:
                                    self.turnPhase = 1;
                                    break;
                            }
                        }
                        ageTicks = 0;
                        aiState = 2;
                        Actor.game.frameScreen.sendMove((byte)0x10, 3, -1, -1, uid);
                    }
                    break;
                }
                case 1:
                    kind = 0;
                    return;
                case 2:
                    // The first tick in states 2 and 3 only sets the kind and returns; updateFrame
                    // later ends the state when the animation finishes.
                    if (kind != 1) {
                        kind = 1;
                        return;
                    }
                    break;
                case 3:
                    if (kind != 2) {
                        kind = 2;
                        return;
                    }
                    break;
                case 5:
                    if (!dead) {
                        if (kind != 112) {
                            kind = 112;
                        }
                        // When advanceState reports the reaction finished, every player-side
                        // reference to this monster is cleared, and the monster returns to idle
                        // with state -1.
                        if (advanceState()) {
                            if (Actor.game.player.attackTarget == this) {
                                Actor.game.player.attackTarget = null;
                            }
                            if (Actor.game.player.lockedTarget == this) {
                                Actor.game.player.lockedTarget = null;
                            }
                            if (attacker != null && attacker != Actor.game.player) {
                                ((PlayerCharacter)attacker).attackTarget = null;
                                ((PlayerCharacter)attacker).lockedTarget = null;
                            }
                            aiState = 0;
                            state = -1;
                            return;
                        }
                    }
                    break;
                case 7:
                    kind = 3;
                    return;
                case 8:
                    kind = 4;
                    return;
            }
            // Every live branch returns here, so the block below is reached only when the monster
            // is dead.
            return;
        }
        if (spawned && dead) {
            // The aggro slot for this type is released only if this uid holds it and the label has
            // no tag suffix, matching how onHit claims it.
            if (!label.endsWith("[头领]") && aggroFlags[typeIndex] && aggroIds[typeIndex] == uid) {
                aggroFlags[typeIndex] = false;
            }
            // Player targets are cleared on every dying tick, not just the first.
            Actor.game.player.attackTarget = null;
            Actor.game.player.lockedTarget = null;
            deathTimer++;
            if (deathTimer >= (GameScreen.sceneType == 2 ? 18 : 6)) {
                active = false;
                dead = true;
                spawned = false;
            }
        }
    }

    public final boolean isActive() {
        // Not targetable when inactive, dead, in the return-to-home states 7 and 8, or in hit
        // reaction with state 3.
        if (!active || dead || aiState == 7 || aiState == 8) {
            return false;
        }
        if (aiState == 5 && state == 3) {
            return false;
        }
        return true;
    }

    public final void onHit(Actor attacker, byte hitType, short skillId, byte newState, byte stateTimer, byte spriteGroup, short damage, boolean showTitle) {
        command = 0;
        // Defense shortens stun time for newState 4, except the -100 value, which passes
        // unchanged. For example, 10 with defense 3 gives 7, and defense 12 floors it at 0.
        if (newState == 4 && stateTimer != -100) {
            stateTimer = (byte)Math.max(0, stateTimer - defense);
        }
        if (attacker == Actor.game.player) {
            engaged = true;
            // The first player hit claims the type's aggro slot for this uid, unless the slot is
            // already held or the label is tagged.
            if (!label.endsWith("[头领]") && !aggroFlags[typeIndex]) {
                aggroIds[typeIndex] = uid;
                aggroFlags[typeIndex] = true;
            }
            // Knockback along the player's direction. The first switch resolves collision one
            // speed step ahead; the second then moves twice the unit step only if that direction's
            // flag stayed clear.
            if (hitType == 3) {
                clearFlags();
                byte pushDir = Actor.game.player.direction;
                byte dir = pushDir;
                Monster self = this;
                switch (dir) {
                    case 0:
                        // Probes at the left, right and middle of the feet line. Map edges and
                        // tiles with negative tileData block. If all three probes are blocked,
                        // posY snaps below the blocking row. For example, row 5 with tileHeight 16
                        // and hitOffset 24 gives 80 + 16 - 24 = 72.
                        if (self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed() <= 0) {
                            self.posY = (short)(-self.hitOffset);
                            self.setFlag((byte)0);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + 1, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed())] < 0 && Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width - 1, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed())] < 0 && Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width / 2 - 1, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed())] < 0) {
                            self.posY = (short)(Actor.game.frameScreen.tileIndex(self.posX, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed()) / Actor.game.frameScreen.tilesPerRow * GameScreen.tileHeight + GameScreen.tileHeight - self.hitOffset);
                            self.setFlag((byte)0);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + 1, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed())] < 0 && self.walking) {
                            self.posY = (short)(Actor.game.frameScreen.tileIndex(self.posX, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed()) / Actor.game.frameScreen.tilesPerRow * GameScreen.tileHeight + GameScreen.tileHeight - self.hitOffset);
                            self.posX += Actor.DIR_X[1] << 1;
                            if (self.posX + self.width >= Actor.game.frameScreen.mapWidth) {
                                self.posX = (short)(Actor.game.frameScreen.mapWidth - self.width - 1);
                            }
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width - 1, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed())] < 0 && self.walking) {
                            self.posY = (short)(Actor.game.frameScreen.tileIndex(self.posX, self.posY + self.hitOffset + Actor.DIR_Y[dir] * self.getSpeed()) / Actor.game.frameScreen.tilesPerRow * GameScreen.tileHeight + GameScreen.tileHeight - self.hitOffset);
                            self.posX += Actor.DIR_X[3] << 1;
                            if (self.posX < 0) {
                                self.posX = 0;
                            }
                        }
                        break;
                    case 1:
                        // Probes the right edge one step ahead at the feet and at the bottom. If
                        // both are blocked, posX becomes the column's left edge minus the width.
                        // For example, column 10, tileWidth 16 and width 20 give 140.
                        if (self.posX + Actor.DIR_X[dir] * self.getSpeed() + self.width >= Actor.game.frameScreen.mapWidth) {
                            self.posX = (short)(Actor.game.frameScreen.mapWidth - self.width);
                            self.setFlag((byte)1);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset)] < 0 && Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.height - 1)] < 0) {
                            self.posX = (short)(Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset) % Actor.game.frameScreen.tilesPerRow * GameScreen.tileWidth - self.width);
                            self.setFlag((byte)1);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset)] < 0 && self.walking) {
                            self.posX = (short)(Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset) % Actor.game.frameScreen.tilesPerRow * GameScreen.tileWidth - self.width);
                            self.posY += Actor.DIR_Y[2] << 1;
                            if (self.posY + self.height >= Actor.game.frameScreen.mapHeight) {
                                self.posY = (short)(Actor.game.frameScreen.mapHeight - self.height - 1);
                            }
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.height - 1)] < 0 && self.walking) {
                            self.posX = (short)(Actor.game.frameScreen.tileIndex(self.posX + self.width + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset) % Actor.game.frameScreen.tilesPerRow * GameScreen.tileWidth - self.width);
                            self.posY += Actor.DIR_Y[0] << 1;
                            if (self.posY < 0) {
                                self.posY = 0;
                            }
                        }
                        break;
                    case 2:
                        // Mirror of the upward case using the bottom edge. posY snaps to the
                        // blocking row's top minus the height.
                        if (self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height >= Actor.game.frameScreen.mapHeight) {
                            self.posY = (short)(Actor.game.frameScreen.mapHeight - self.height);
                            self.setFlag((byte)2);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + 1, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height)] < 0 && Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width - 1, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height)] < 0 && Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width / 2 - 1, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height)] < 0) {
                            self.posY = (short)(Actor.game.frameScreen.tileIndex(self.posX, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height) / Actor.game.frameScreen.tilesPerRow * GameScreen.tileHeight - self.height);
                            self.setFlag((byte)2);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + 1, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height)] < 0 && self.walking) {
                            self.posY = (short)(Actor.game.frameScreen.tileIndex(self.posX, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height) / Actor.game.frameScreen.tilesPerRow * GameScreen.tileHeight - self.height);
                            self.posX += Actor.DIR_X[1] << 1;
                            if (self.posX + self.width >= Actor.game.frameScreen.mapWidth) {
                                self.posX = (short)(Actor.game.frameScreen.mapWidth - self.width - 1);
                            }
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + self.width - 1, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height)] < 0 && self.walking) {
                            self.posY = (short)(Actor.game.frameScreen.tileIndex(self.posX, self.posY + Actor.DIR_Y[dir] * self.getSpeed() + self.height) / Actor.game.frameScreen.tilesPerRow * GameScreen.tileHeight - self.height);
                            self.posX += Actor.DIR_X[3] << 1;
                            if (self.posX < 0) {
                                self.posX = 0;
                            }
                        }
                        break;
                    case 3:
                        // Mirror of the rightward case. posX snaps to the right edge of the
                        // blocking column: column * tileWidth + tileWidth.
                        if (self.posX + Actor.DIR_X[dir] * self.getSpeed() <= 0) {
                            self.posX = 0;
                            self.setFlag((byte)3);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset)] < 0 && Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.height - 1)] < 0) {
                            self.posX = (short)(Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset) % Actor.game.frameScreen.tilesPerRow * GameScreen.tileWidth + GameScreen.tileWidth);
                            self.setFlag((byte)3);
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset)] < 0 && self.walking) {
                            self.posX = (short)(Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset) % Actor.game.frameScreen.tilesPerRow * GameScreen.tileWidth + GameScreen.tileWidth);
                            self.posY += Actor.DIR_Y[2] << 1;
                            if (self.posY + self.height >= Actor.game.frameScreen.mapHeight) {
                                self.posY = (short)(Actor.game.frameScreen.mapHeight - self.height - 1);
                            }
                        } else if (Actor.game.frameScreen.tileData[Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.height - 1)] < 0 && self.walking) {
                            self.posX = (short)(Actor.game.frameScreen.tileIndex(self.posX + Actor.DIR_X[dir] * self.getSpeed(), self.posY + self.hitOffset) % Actor.game.frameScreen.tilesPerRow * GameScreen.tileWidth + GameScreen.tileWidth);
                            self.posY += Actor.DIR_Y[0] << 1;
                            if (self.posY < 0) {
                                self.posY = 0;
                            }
                        }
                        break;
                }
                byte moveDir = pushDir;
                Actor visitor = this;
                switch (moveDir) {
                    case 0: {
                        Actor target = visitor;
                        if (visitor.isFlagClear((byte)0)) {
                            target.posY += Actor.DIR_Y[0] << 1;
                        }
                        break;
                    }
                    case 1: {
                        Actor target = visitor;
                        if (visitor.isFlagClear((byte)1)) {
                            target.posX += Actor.DIR_X[1] << 1;
                        }
                        break;
                    }
                    case 2: {
                        Actor target = visitor;
                        if (visitor.isFlagClear((byte)2)) {
                            target.posY += Actor.DIR_Y[2] << 1;
                        }
                        break;
                    }
                    case 3: {
                        Actor target = visitor;
                        if (visitor.isFlagClear((byte)3)) {
                            target.posX += Actor.DIR_X[3] << 1;
                        }
                        break;
                    }
                }
            } else if (hitType == 2) {
                // Skill hits take their command from the skill, replacing the 0 set at entry.
                command = PlayerCharacter.getHitCommand(skillId);
                byte effect;
                if ((effect = PlayerCharacter.getScreenEffect(skillId)) > 0) {
                    byte chance = PlayerCharacter.getScreenEffectChance(skillId);
                    // The roll must be below the chance, so chance 30 passes on rolls 1 to 29.
                    // Effects above 10 start a countdown of effect - 10, so 13 gives 3; 1 and 2
                    // flash black and white, and 3 shakes.
                    if (GameView.randomInRange(1, 100) < chance) {
                        if (effect > 10) {
                            Actor.game.frameScreen.startCountdown(effect - 10);
                        } else {
                            switch (effect) {
                                case 1:
                                    Actor.game.frameScreen.startFlash(2, 0);
                                    break;
                                case 2:
                                    Actor.game.frameScreen.startFlash(2, 0xFFFFFF);
                                    break;
                                case 3:
                                    Actor.game.frameScreen.startShake(3);
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // This runs for every attacker, not only the player; a true result starts the hit reaction
        // that updateAi handles in aiState 5.
        if (applyHit(attacker, hitType, skillId, newState, stateTimer, spriteGroup, damage)) {
            aiState = 5;
        }
    }

    /**
     * Places this monster at a spawn point and loads its per-type stats,
     * sprites and animation state.
     */
    public final void spawn(long mob_id, byte mob_type, short x, short y) {
        // engaged, the timers and the status flags are reset below, so a pooled instance can be
        // reused for a new spawn.
        engaged = false;
        targetTimer = 0;
        dying = false;
        lifeTicks = 0;
        typeIndex = mob_type;
        label = names[typeIndex];
        typeId = typeIds[typeIndex];
        // Stat 16 starts at 127, stat 20 takes the type's power, and stat 14 its level.
        setStat((byte)16, 127);
        setStat((byte)20, powers[typeIndex]);
        setStat((byte)14, levels[typeIndex]);
        speed = speeds[typeIndex];
        defense = defenses[typeIndex];
        width = (short)widths[typeIndex];
        height = (short)heights[typeIndex];
        images = sprites[typeIndex];
        frame = Actor.game.frameScreen.monsterSprites[typeIndex];

        aggression = roles[typeIndex];
        Monster self = this;
        self.setBounds(self.frame);
        // Computed after setBounds, so it uses the height as it stands then. Only the bottom 12 px
        // of the body is tested for collision in onHit knockback.
        self.hitOffset = (byte)(self.height - 12);
        self.kind = 0;
        self.turnPhase = 1;
        self.direction = 1;
        // A fresh animState array per spawn; facing right, the monster starts on walk layer 2.
        self.animState = new int[5];
        self.frame.jumpToLayer(self.adjustDirection((byte)2), 0, self.animState);
        self.animating = false;
        self.returning = false;
        self.uid = mob_id;
        self.attacker = null;
        self.posX = x;
        self.posY = y;
        self.homeX = x;
        self.homeY = y;
        self.walking = false;

        self.burning = false;
        self.bleeding = false;
        self.slowed = false;
        self.poisoned = false;
        self.cursed = false;
        self.weakened = false;
        // spawned and active are set last, after every field the per-tick methods read has been
        // reset.
        self.spawned = true;
        self.dead = false;
        self.deathTimer = 0;
        self.active = true;
        self.combo = 0;
        self.aiState = 0;
        self.immobile = false;
        self.marked = false;
        self.ageTicks = 0;
    }
}
