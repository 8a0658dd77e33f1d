/**
 * Runs one battle animation around a set of world points, drawing it frame by frame and reporting
 * where it can hit. setup records the direction, the anchor and whether the effect follows its
 * anchor. start then picks a mode, builds the points (and for some modes jagged vertical arcs or a
 * first particle burst) and sets running. The caller then calls update once per frame: for each
 * point it draws the mode's current step on game.graphics in screen space (world position minus
 * the player's camera), runs the shared particle pool, and returns true once every point is
 * finished. step and timer count those frames, and getHitBoxes reads timer, so its boxes are
 * non-zero only on the kind's hit tick; modes 0 and below hand drawing to game.effectSystem
 * through a five-int params block and can replay several times.
 */
public final class BattleEffect {
    /**
     * Source of everything drawn or read per frame: graphics, the player's camera offsets,
     * effectSystem for sprite modes and frameScreen for shakes.
     */
    private GameView game = null;

    /**
     * Anchor that hit boxes are measured from. start's own originX and originY parameters shadow
     * these fields and never write them; only setup and a repositionable update change them.
     */
    private short originX, originY;
    /**
     * Facing, 0 to 3. getHitBoxes places direction 0 boxes above the origin, 1 to the right, 2
     * below and 3 to the left, and buildPoints mirrors its random spread by the same values.
     */
    private byte direction;
    /**
     * Index into PlayerCharacter's per-kind tables (hit tick, hit box sizes, point count, repeat
     * count); start rejects anything outside 1 to itemHasEffect.length - 1.
     */
    private short kind;
    /**
     * Selects the branch of update's switch. Values 0 and below use effectSystem sprites, and mode
     * 26 rewrites itself to 5 part way through its run.
     */
    private byte mode;
    /**
     * Taken from PlayerCharacter.hasItemEffect(kind) in start; in the sprite branch it picks frame
     * offset 5 for direction 2 and 6 for direction 0.
     */
    private boolean isSpecial = false;
    /**
     * Completed plays of a sprite mode, compared in update against
     * PlayerCharacter.getRepeatCount(kind).
     */
    private byte repeatCount = 0;
    /**
     * Strength of the effect, at least 1 after start. It scales point counts and particle amounts,
     * and many modes branch on 1, 2 or 3 to pick a smaller or larger drawing.
     */
    private byte count = 1;

    public int[] anchorPos = null;
    public int[] spawnOffset = null;
    /**
     * Five-int state block handed to effectSystem for modes 0 and below; update treats params[4]
     * reaching 0 as the end of one play.
     */
    private int[] params = null;
    /**
     * Equals -mode for sprite modes, so mode 0 uses slot 0 and mode -3 uses slot 3.
     */
    private byte paramIndex = 0;
    /**
     * When true, update rebuilds the points around the anchor it is given on every call instead of
     * keeping the points start built.
     */
    private boolean repositionable;
    /**
     * Set at the end of a successful start and cleared by update once every point is finished.
     * While it is true start returns early, so a running effect is never restarted.
     */
    public boolean running;

    /**
     * Holds only the game reference; nothing is drawn until setup and start have run.
     */
    public BattleEffect(GameView game) {
        this.game = game;
    }

    /**
     * Stores the facing, the anchor and the follow flag. start reads direction when it spreads
     * points and aims particles, so setup is expected to come first.
     */
    public final void setup(byte dir, short anchorX, short anchorY, short dx, short dy, boolean special, byte mode, boolean repositionable) {
        this.direction = dir;
        this.originX = anchorX;
        this.originY = anchorY;
        this.repositionable = repositionable;
    }

    /**
     * Starts an effect of the given kind and mode at a world position. It resets the counters,
     * builds the points for the mode and runs the mode's one-time setup: particle bursts, arc
     * buffers, or the effectSystem params block for modes 0 and below.
     */
    public final void start(short kind, byte mode, int originX, int originY, byte colorIndex, byte count) {
        // Cleared before the running check so that only mode 24, which sets it inside update,
        // makes particles start from point 0.
        this.doubled = false;
        if (count < 1) count = 1;
        // count is stored even when the call then returns early because an effect is already
        // running, so a rejected start still changes count for the running effect.
        this.count = count;
        if (running) return;
        if (kind < 1 || kind > PlayerCharacter.itemHasEffect.length - 1) return;
        this.kind = kind;
        this.isSpecial = PlayerCharacter.hasItemEffect(kind);
        this.mode = mode;
        // Row of palettes used by every drawing call; drawSplash and drawFlameSpray later
        // overwrite it with rows 5 and 4.
        this.paletteIndex = colorIndex;
        // All three counters restart so step-based drawing, hit timing and replays begin from
        // zero.
        this.repeatCount = 0;
        this.step = 0;
        this.timer = 0;
        byte pointCount = 1;
        // Glow modes shift the origin left 10 and up by a frame height; drawGlow adds frameWidth /
        // 2 and frameHeight - 8 back, so the glow centre ends at x - 10 + frameWidth / 2, y - 8
        // for points built here.
        if (this.mode == 14 || this.mode == 15) {
            originX -= 10;
            originY -= PlayerCharacter.frameHeight;
        }
        // Point counts per mode: mode 9 uses count + 1 (count 2 gives 3 arcs), mode 24 uses 5 *
        // count (count 3 gives 15), mode 22 uses count, and modes 2 and 4 with count 3 use 2.
        if (this.mode == 9) {
            pointCount = (byte) (count + 1);
        } else if (this.mode == 24) {
            pointCount = (byte) (5 * count);
        } else if (this.mode == 22) {
            pointCount = count;
        } else if (this.mode == 23) {
            // Mode 23 seeds its six rain offsets from spriteTable row 3, the same row drawRain
            // uses to reset them.
            for (int i = 0; i < 6; ++i) {
                this.offsets[i] = spriteTable[3][i];
            }
        } else if ((this.mode == 2 || this.mode == 4) && count > 2) {
            pointCount = (byte) (count - 1);
        }
        // Sprite modes use count points. With count 1 the loop in buildPoints never runs, so the
        // single point stays at (x, y) and no formation is applied.
        if (this.mode <= 0) { pointCount = count; }
        this.points = buildPoints(originX, originY, pointCount);
        // Particles stay off until a spawnParticles call, so updateParticles draws nothing for
        // modes that never spawn.
        this.active = false;
        switch (this.mode) {
            case 1: {
                // Mode 1 opens with type 6 sparkles: count 2 gives amount 4, so 4 * 25 / 2 = 50,
                // halved to 25 per point.
                this.spawnParticles((short) 0, (short) 0, (byte) 6, 0, count << 1);
                break;
            }
            case 4: {
                // Type 2 particles start 23 px above each point, plus the 10 px lift that type 2
                // itself adds.
                this.spawnParticles((short) 0, (short) -23, (byte) 2, this.direction, 1 + count);
                break;
            }
            case 9:
            case 22: {
                // Points after the first are scattered within 15 px across and 7 px vertically of
                // point 0, replacing the wider 20 px spread from buildPoints.
                for (byte arcPointIndex = 1; arcPointIndex < this.points.length; ++arcPointIndex) {
                    this.points[arcPointIndex][0] = (short) (GameView.randomInRange(-15, 15) + this.points[0][0]);
                    this.points[arcPointIndex][1] = (short) (GameView.randomInRange(-7, 7) + this.points[0][1]);
                }
                // One arc segment per 20 px of screen height, so a 320 px tall screen gives 16
                // vertices per arc. buildArc reads the row length, so these arrays must exist
                // before it is called.
                final byte maxArcSegments = (byte) (GameView.screenHeight / 20);
                this.arcXs = new short[pointCount][maxArcSegments];
                this.arcYs = new short[pointCount][maxArcSegments];
                for (byte arcIndex = 0; arcIndex < pointCount; ++arcIndex) {
                    this.buildArc(arcIndex);
                }
                // A second pass builds every arc again with fresh random values.
                for (byte arcIndex = 0; arcIndex < pointCount; ++arcIndex) {
                    this.buildArc(arcIndex);
                }
                if (this.mode == 9) {
                    // Mode 9 also starts type 1 particles; with dir 0 they fan around a 270 degree
                    // base angle.
                    this.spawnParticles((short) 0, (short) 0, (byte) 1, 0, 2);
                    break;
                }
                break;
            }
            case 5: {
                // A stronger burst (count above 1) starts with 25 type 0 particles per point,
                // spawned before the shift below.
                if (count > 1) {
                    this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
                }
                // For directions 0 and 2 the points move 15 px right; update's mode 5 subtracts
                // the same 15, so the burst art lands on the original x while later particle
                // spawns start from the shifted points.
                if (this.direction % 2 == 0) {
                    for (byte i = 0; i < this.points.length; ++i) {
                        this.points[i][0] += 15;
                    }
                    break;
                }
                break;
            }
            default: {
                this.active = false;
                // Sprite modes set up their effectSystem slot; update repeats the same two steps
                // before each replay.
                if (this.mode <= 0) {
                    this.paramIndex = (byte) -this.mode;
                    this.params = new int[5];
                    this.params[1] = -1;
                    game.effectSystem.setEffectParams(this.paramIndex, 0, this.params);
                    break;
                }
                break;
            }
        }
        // Only reached after all checks pass, so running true always means points were built for
        // the current kind and mode.
        this.running = true;
    }

    /**
     * Builds one jagged vertical arc from the top of the screen (y 0) down to the point's current
     * screen y. X values are offsets added to screenX when drawn, while Y values are already
     * screen coordinates. Each middle vertex drops a random 0 to 30 px below the previous one and
     * is clamped to the end y; with 16 vertices and an end at 200 the path can reach 200 well
     * before the last vertex. If the point is above the screen top, every middle vertex is clamped
     * to that negative end.
     */
    private void buildArc(final byte arcIndex) {
        // All arc rows share one length, so row 0 gives the vertex count for every arc.
        final byte segments = (byte) this.arcXs[0].length;
        this.arcXs[arcIndex][0] = (short) GameView.randomInRange(-8, 8);
        this.arcXs[arcIndex][segments - 1] = (short) GameView.randomInRange(-8, 8);
        this.arcYs[arcIndex][0] = 0;
        // Uses the camera at build time; modes 9 and 22 call buildArc again after drawing each
        // frame, so the end follows camera movement.
        this.arcYs[arcIndex][segments - 1] = (short) (this.points[arcIndex][1] - game.player.cameraY);
        for (int i = 1; i < segments - 1; ++i) {
            this.arcXs[arcIndex][i] = (short) GameView.randomInRange(-10, 10);
            this.arcYs[arcIndex][i] = (short) GameView.randomInRange(this.arcYs[arcIndex][i - 1], this.arcYs[arcIndex][i - 1] + 30);
            if (this.arcYs[arcIndex][i] > this.arcYs[arcIndex][segments - 1]) {
                this.arcYs[arcIndex][i] = this.arcYs[arcIndex][segments - 1];
            }
        }
    }

    /**
     * Builds pointCount world points. Point 0 is always (x, y). The others are spread up to ±20 on
     * each axis, mirrored by direction (3 flips x, 0 flips y). Modes -7, -4..0 then replace the
     * whole array with a fixed formation.
     */
    private short[][] buildPoints(final int x, final int y, final byte pointCount) {
        short[][] array = new short[pointCount][2];
        array[0][0] = (short) x;
        array[0][1] = (short) y;
        // Point 0 is never randomised; each later point gets two independent spreads in -20 to 20.
        for (byte i = 1; i < pointCount; ++i) {
            final short spreadA = (short) GameView.randomInRange(-20, 20);
            final short spreadB = (short) GameView.randomInRange(-20, 20);
            // Directions 1 and 3 apply spreadA on x (negated for 3); directions 0 and 2 apply it
            // on y (negated for 0), with spreadB on the other axis.
            if (this.direction == 3 || this.direction == 1) {
                array[i][0] = (short) (array[0][0] + spreadA * ((this.direction == 3) ? -1 : 1));
                array[i][1] = (short) (array[0][1] + spreadB);
            } else {
                array[i][0] = (short) (array[0][0] + spreadB);
                array[i][1] = (short) (array[0][1] + spreadA * ((this.direction == 0) ? -1 : 1));
            }
            // The formation is rebuilt from x and y on every pass of the loop, so for these modes
            // the random spread above is thrown away. Mode -1 with three points gives (x - 10, y +
            // 4), (x, y - 4), (x + 10, y + 4).
            switch (this.mode) {
                case -7:
                case -1: {
                    array = buildFormation(pointCount, x, y, 10, 10, 4);
                    break;
                }
                case -4:
                case -2: {
                    array = buildFormation(pointCount, x, y, 10, 12, 0);
                    break;
                }
                case -3: {
                    array = buildFormation(pointCount, x, y, 12, 16, 4);
                    break;
                }
                case 0: {
                    array = buildFormation(pointCount, x, y, 16, 16, 12);
                    break;
                }
            }
        }
        return array;
    }

    /**
     * Places two points side by side at x - pairSpread and x + pairSpread, or three points with
     * the middle one raised by trioLift on screen and the outer ones lowered by it, trioSpread to
     * each side. Mode 0 with three points gives (x - 16, y + 12), (x, y - 12), (x + 16, y + 12);
     * mode -2 uses no lift, so its three points sit on one line.
     */
    private static short[][] buildFormation(final byte pointCount, final int x, final int y, final int pairSpread, final int trioSpread, final int trioLift) {
        final short[][] array = new short[pointCount][2];
        if (pointCount == 2) {
            array[0][0] = (short) (x - pairSpread);
            array[0][1] = (short) y;
            array[1][0] = (short) (x + pairSpread);
            array[1][1] = (short) y;
        } else {
            array[0][0] = (short) (x - trioSpread);
            array[0][1] = (short) (y + trioLift);
            array[1][0] = (short) x;
            array[1][1] = (short) (y - trioLift);
            array[2][0] = (short) (x + trioSpread);
            array[2][1] = (short) (y + trioLift);
        }
        return array;
    }

    /**
     * Replaces the whole particle pool with a new set per point, so particles still alive from an
     * earlier call are dropped. Positions are world coordinates; angles are degrees read through
     * cosDeg and sinDeg; lifetimes double as speed and size in updateParticles. It resets frame to
     * 0 and sets active, restarting the eight-frame minimum run that updateParticles checks.
     */
    private void spawnParticles(final short offsetX, final short offsetY, final byte type, int dir, final int amount) {
        // Base count per point: amount 2 gives 25, amount 4 gives 50. The result is narrowed to
        // byte, so amounts up to 10 (125) stay in range and larger totals wrap.
        byte perPoint = (byte) (amount * 25 / 2);
        if (type == 4) {
            // Type 4 doubles (amount 2 gives 50), type 5 uses one particle per 10 px of screen
            // height, and types 6 and 8 halve (amount 2 gives 12).
            perPoint <<= 1;
        } else if (type == 5) {
            perPoint = (byte) (GameView.screenHeight / 10);
        } else if (type == 6 || type == 8) {
            perPoint /= 2;
        }
        // Recorded so updateParticles picks the matching draw and motion rules.
        this.effectType = type;
        this.xs = new short[this.points.length][perPoint];
        this.ys = new short[this.points.length][perPoint];
        this.lifetimes = new byte[this.points.length][perPoint];
        this.angles = new short[this.points.length][perPoint];
        for (byte pt = 0; pt < this.points.length; ++pt) {
            for (byte k = 0; k < perPoint; ++k) {
                switch (type) {
                    case 0: {
                        // Type 0 splits each set: the first half starts 5 to 15 px left of the
                        // point with angles 280 to 330, the second half 5 to 15 px right with
                        // angles 210 to 260; all start up to 25 px above the point.
                        if (k < perPoint / 2) {
                            this.xs[pt][k] = (short) (this.points[pt][0] + offsetX + GameView.randomInRange(-15, -5));
                            this.angles[pt][k] = (short) GameView.randomInRange(280, 330);
                        } else {
                            this.xs[pt][k] = (short) (this.points[pt][0] + offsetX + GameView.randomInRange(5, 15));
                            this.angles[pt][k] = (short) GameView.randomInRange(210, 260);
                        }
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY + GameView.randomInRange(-25, 0));
                        this.lifetimes[pt][k] = (byte) (4 + GameView.randomInRange(0, 12));
                        break;
                    }
                    case 1: {
                        int baseAngle = 0;
                        // Type 1 aims by the dir argument (0 to 270, 1 to 360, 2 to 90, 3 to 180)
                        // and adds up to 20 degrees either way; other dir values leave the base at
                        // 0.
                        switch (dir) {
                            case 0: {
                                baseAngle = 270;
                                break;
                            }
                            case 1: {
                                baseAngle = 360;
                                break;
                            }
                            case 2: {
                                baseAngle = 90;
                                break;
                            }
                            case 3: {
                                baseAngle = 180;
                                break;
                            }
                        }
                        final int angle = GameView.randomInRange(baseAngle - 20, baseAngle + 20);
                        this.angles[pt][k] = (short) angle;
                        // In doubled mode (mode 24) every set starts near point 0, offset 0 to 10
                        // px across and 0 to 6 px down, instead of at its own point.
                        this.xs[pt][k] = (this.doubled ? ((short) (this.points[0][0] + GameView.randomInRange(0, 10) + offsetX)) : ((short) (this.points[pt][0] + offsetX)));
                        this.ys[pt][k] = (this.doubled ? ((short) (this.points[0][1] + GameView.randomInRange(0, 6) + offsetY)) : ((short) (this.points[pt][1] + offsetY)));
                        // Particles within 12 degrees of the base angle get lifetime 5 to 16, the
                        // rest 4 to 16, so the ones near the centre line of the fan have a higher
                        // minimum.
                        if (Math.abs(baseAngle - angle) < 12) {
                            this.lifetimes[pt][k] = (byte) GameView.randomInRange(5, 16);
                            break;
                        }
                        this.lifetimes[pt][k] = (byte) GameView.randomInRange(4, 16);
                        break;
                    }
                    case 2: {
                        this.xs[pt][k] = (short) (this.points[pt][0] + offsetX);
                        this.angles[pt][k] = (short) GameView.randomInRange(0, 360);
                        // Type 2 starts 10 px above the point and flies out at any angle with
                        // lifetime 4 to 16.
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY - 10);
                        this.lifetimes[pt][k] = (byte) (4 + GameView.randomInRange(0, 12));
                        break;
                    }
                    case 3: {
                        this.xs[pt][k] = (short) (this.points[pt][0] + offsetX);
                        // Type 3 picks its angle range from this.direction rather than the dir
                        // argument: 20 to 160 for 2, 200 to 340 for 0, 120 to 250 for 3, and -70
                        // to 70 otherwise.
                        if (this.direction == 2) {
                            this.angles[pt][k] = (short) GameView.randomInRange(20, 160);
                        } else if (this.direction == 0) {
                            this.angles[pt][k] = (short) GameView.randomInRange(200, 340);
                        } else if (this.direction == 3) {
                            this.angles[pt][k] = (short) GameView.randomInRange(120, 250);
                        } else {
                            this.angles[pt][k] = (short) GameView.randomInRange(-70, 70);
                        }
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY - 10 + GameView.randomInRange(-5, 5));
                        this.lifetimes[pt][k] = (byte) (4 + GameView.randomInRange(0, 12));
                        break;
                    }
                    case 4: {
                        this.lifetimes[pt][k] = (byte) (4 + GameView.randomInRange(0, 12));
                        final short angle = (short) GameView.randomInRange(0, 360);
                        final short radius = (short) GameView.randomInRange(50, 80);
                        // cosDeg and sinDeg return values scaled by 256, so dividing by 256
                        // gives pixels. The ring radius is 50–80 px, and the angle is turned 180°
                        // so each particle flies back toward the centre.
                        this.xs[pt][k] = (short) (this.points[pt][0] + offsetX + radius * GameView.cosDeg(angle) / 256);
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY + radius * GameView.sinDeg(angle) / 256);
                        this.angles[pt][k] = (short) (angle + 180);
                        break;
                    }
                    case 6: {
                        this.xs[pt][k] = (short) (this.points[pt][0] + offsetX + GameView.randomInRange(-15, 15));
                        // Type 6 sparkles start up to 15 px to either side and up to 8 px above
                        // the point, all heading at 270 degrees, with short lifetimes of 3 to 7.
                        this.angles[pt][k] = 270;
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY + GameView.randomInRange(-8, 0));
                        this.lifetimes[pt][k] = (byte) GameView.randomInRange(3, 7);
                        break;
                    }
                    case 7: {
                        this.xs[pt][k] = (short) (this.points[pt][0] + offsetX);
                        this.angles[pt][k] = (short) GameView.randomInRange(0, 360);
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY - 10);
                        // Type 7 lives 20 to 30, longer than the other types, and updateParticles
                        // shrinks it by 3 per frame.
                        this.lifetimes[pt][k] = (byte) (20 + GameView.randomInRange(0, 10));
                        break;
                    }
                    case 8: {
                        this.xs[pt][k] = (short) (this.points[pt][0] + offsetX + GameView.randomInRange(-15, 15));
                        // Type 8 mirrors type 6: it starts up to 8 px below the point with a fixed
                        // 90 degree heading.
                        this.angles[pt][k] = 90;
                        this.ys[pt][k] = (short) (this.points[pt][1] + offsetY + GameView.randomInRange(0, 8));
                        this.lifetimes[pt][k] = (byte) GameView.randomInRange(3, 7);
                        break;
                    }
                }
            }
        }
        this.frame = 0;
        this.active = true;
    }

    /**
     * Draws and moves one point's particles for this frame. It returns true only when the pool is
     * inactive, so update cannot mark a point finished while particles are still running. A set
     * turns inactive when, on frame 8 or later, the loop reaches its last particle; once that
     * clears active, later points in the same update call skip drawing.
     */
    private boolean updateParticles(final byte pointIndex) {
        if (!this.active) {
            return true;
        }
        for (byte k = 0; k < this.xs[pointIndex].length; ++k) {
            switch (this.effectType) {
                case 5: {
                    this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                    int size;
                    // Type 5 particles never lose lifetime, so each keeps its size and speed until
                    // frame 40 ends the pool.
                    if (this.lifetimes[pointIndex][k] > 25) {
                        size = 20;
                    } else {
                        size = 10;
                    }
                    this.game.graphics.fillArc(this.xs[pointIndex][k] - this.game.player.cameraX, this.ys[pointIndex][k] - this.game.player.cameraY, size, size / 3, 0, 360);
                    // Speed equals lifetime in px per frame: cosDeg and sinDeg are scaled by 256,
                    // so lifetime 10 moves 10 px along the particle's heading.
                    this.xs[pointIndex][k] += this.lifetimes[pointIndex][k] * GameView.cosDeg(this.angles[pointIndex][k]) / 256;
                    this.ys[pointIndex][k] += this.lifetimes[pointIndex][k] * GameView.sinDeg(this.angles[pointIndex][k]) / 256;
                    if (this.frame > 40) {
                        this.active = false;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (this.lifetimes[pointIndex][k] > 0) {
                        // Type 7 draws rings of half its lifetime (at least 1), moves at half
                        // speed and loses 3 per frame, so lifetime 24 runs 8 frames before
                        // reaching 0.
                        final short size = (short) Math.max(1, this.lifetimes[pointIndex][k] / 2);
                        this.drawRings(this.xs[pointIndex][k] - this.game.player.cameraX, this.ys[pointIndex][k] - this.game.player.cameraY, size, size - 2, size - 4);
                        this.xs[pointIndex][k] += this.lifetimes[pointIndex][k] / 2 * GameView.cosDeg(this.angles[pointIndex][k]) / 256;
                        this.ys[pointIndex][k] += this.lifetimes[pointIndex][k] / 2 * GameView.sinDeg(this.angles[pointIndex][k]) / 256;
                        this.lifetimes[pointIndex][k] -= 3;
                        if (this.lifetimes[pointIndex][k] < 0) {
                            this.lifetimes[pointIndex][k] = 0;
                        }
                    }
                    if (this.frame >= 8 && k == this.xs[pointIndex].length - 1) {
                        this.active = false;
                    }
                    break;
                }
                case 6:
                case 8: {
                    if (this.lifetimes[pointIndex][k] > 0) {
                        // The sparkle lines are drawn only while lifetime is 2 or more; palette
                        // entry 1 is used above 3, entry 0 at 2 or 3.
                        if (this.lifetimes[pointIndex][k] >= 2) {
                            if (this.lifetimes[pointIndex][k] > 3) {
                                this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            } else {
                                this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                            }
                            int x1;
                            int y1;
                            int x2;
                            int y2;
                            int x3;
                            int y3;
                            int x4;
                            int y4;
                            // sparkle alternates between a plus and a cross shape
                            if ((this.frame + k) % 2 == 0) {
                                x1 = this.xs[pointIndex][k];
                                y1 = this.ys[pointIndex][k] - 2;
                                x2 = this.xs[pointIndex][k];
                                y2 = this.ys[pointIndex][k] + 3;
                                x3 = this.xs[pointIndex][k] - 2;
                                y3 = this.ys[pointIndex][k];
                                x4 = this.xs[pointIndex][k] + 3;
                                y4 = this.ys[pointIndex][k];
                            } else {
                                x1 = this.xs[pointIndex][k] - 2;
                                y1 = this.ys[pointIndex][k] - 2;
                                x2 = this.xs[pointIndex][k] + 3;
                                y2 = this.ys[pointIndex][k] + 3;
                                x3 = this.xs[pointIndex][k] + 2;
                                y3 = this.ys[pointIndex][k] - 2;
                                x4 = this.xs[pointIndex][k] - 3;
                                y4 = this.ys[pointIndex][k] + 3;
                            }
                            this.game.graphics.drawLine(x1 - this.game.player.cameraX, y1 - this.game.player.cameraY, x2 - this.game.player.cameraX, y2 - this.game.player.cameraY);
                            this.game.graphics.drawLine(x3 - this.game.player.cameraX, y3 - this.game.player.cameraY, x4 - this.game.player.cameraX, y4 - this.game.player.cameraY);
                        }
                        this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                        // The core dot shrinks with lifetime: 4 px from 4 up, 3 px at 2 or 3, 2 px
                        // below 2.
                        int size = 4;
                        if (this.lifetimes[pointIndex][k] < 2) {
                            size = 2;
                        } else if (this.lifetimes[pointIndex][k] < 4) {
                            size = 3;
                        }
                        this.game.graphics.fillArc(this.xs[pointIndex][k] - size / 2 - this.game.player.cameraX, this.ys[pointIndex][k] - size / 2 - this.game.player.cameraY, size, size, 0, 360);
                        this.xs[pointIndex][k] += this.lifetimes[pointIndex][k] * GameView.cosDeg(this.angles[pointIndex][k]) / 256;
                        this.ys[pointIndex][k] += this.lifetimes[pointIndex][k] * GameView.sinDeg(this.angles[pointIndex][k]) / 256;
                        // Lifetime drops only on even frames, so these sparkles last about twice
                        // as many frames as their lifetime.
                        if (this.frame % 2 == 0) {
                            --this.lifetimes[pointIndex][k];
                        }
                        // Lifetimes are clamped at 0 so a spent particle stops drawing and moving
                        // instead of going negative.
                        if (this.lifetimes[pointIndex][k] < 0) {
                            this.lifetimes[pointIndex][k] = 0;
                        }
                    }
                    if (this.frame >= 8 && k == this.xs[pointIndex].length - 1) {
                        this.active = false;
                    }
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    // In doubled mode point p starts drawing only once step passes p, so the 5 *
                    // count points of mode 24 join in one per frame. Skipped points also skip the
                    // end check below, so they do not clear active.
                    if (this.doubled && this.step <= pointIndex) {
                        break;
                    }
                    if (this.lifetimes[pointIndex][k] > 0) {
                        // Ring size is half the lifetime (at least 1), or half plus 2 (at least 2)
                        // in doubled mode; lifetime 12 gives rings of 6, 4 and 2.
                        final short size = (short) Math.max(this.doubled ? 2 : 1, this.doubled ? (this.lifetimes[pointIndex][k] / 2 + 2) : (this.lifetimes[pointIndex][k] / 2));
                        if (this.doubled) {
                            for (int i = 0; i < this.count; ++i) {
                                this.drawRings(this.xs[pointIndex][k] - this.game.player.cameraX + i * 10 - 10 * (i - 1), this.ys[pointIndex][k] - this.game.player.cameraY, size, size - 2, size - 4);
                            }
                        } else {
                            this.drawRings(this.xs[pointIndex][k] - this.game.player.cameraX, this.ys[pointIndex][k] - this.game.player.cameraY, size, size - 2, size - 4);
                        }
                        this.xs[pointIndex][k] += this.lifetimes[pointIndex][k] * GameView.cosDeg(this.angles[pointIndex][k]) / 256;
                        this.ys[pointIndex][k] += this.lifetimes[pointIndex][k] * GameView.sinDeg(this.angles[pointIndex][k]) / 256;
                        // Lifetime falls by 2 per frame, so both speed and ring size shrink;
                        // lifetime 16 runs 8 frames.
                        this.lifetimes[pointIndex][k] -= 2;
                        if (this.lifetimes[pointIndex][k] < 0) {
                            this.lifetimes[pointIndex][k] = 0;
                        }
                    }
                    // The pool runs at least until frame 8, and active is cleared only while
                    // handling the last particle of a point.
                    if (this.frame >= 8 && k == this.xs[pointIndex].length - 1) {
                        this.active = false;
                        break;
                    }
                    break;
                }
            }
        }
        // A live pool returns false even when every lifetime has reached 0, until the frame check
        // above clears active.
        return false;
    }

    /**
     * Returns one box per point as {x, y, width, height}, relative to the origin. It returns null
     * when not running. Entries stay all zero except on the frame where timer equals the kind's
     * hit tick, so hits register on that one frame only.
     */
    public final short[][] getHitBoxes() {
        short[][] array = null;
        if (this.running) {
            array = new short[this.points.length][4];
            for (int i = 0; i < this.points.length; ++i) {
                // Each box starts from its point's offset from the origin, so points spread around
                // the origin give boxes spread the same way.
                short relX = (short) (this.points[i][0] - this.originX);
                short relY = (short) (this.points[i][1] - this.originY);
                // On every other frame the entry stays all zero.
                if (this.timer == PlayerCharacter.getHitTick(this.kind)) {
                    short alongOffset = (short) PlayerCharacter.getHitBoxAlong(this.kind);
                    short sideOffset = (short) PlayerCharacter.getHitBoxSide(this.kind);
                    short length = (short) PlayerCharacter.getHitBoxLength(this.kind);
                    short breadth = (short) PlayerCharacter.getHitBoxBreadth(this.kind);
                    // Any length or breadth of 120 or more stands for the full screen height.
                    if (length >= 120) {
                        length = GameView.screenHeight;
                    }
                    if (breadth >= 120) {
                        breadth = GameView.screenHeight;
                    }
                    // An along offset of -120 or less makes the box start at the screen edge. For
                    // direction 0 relY becomes length and alongOffset the origin's screen y, so y
                    // = length - (originY - cameraY) - length = cameraY - originY: with the origin
                    // 200 px down the screen the box starts at -200, the top edge.
                    if (alongOffset <= -120) {
                        if (this.direction % 2 == 0) {
                            if (this.direction == 0) {
                                relY = length;
                                alongOffset = (short) (this.originY - this.game.player.cameraY);
                            } else {
                                relY = 0;
                                alongOffset = (short) (this.game.player.cameraY - this.originY);
                            }
                        } else if (this.direction == 3) {
                            relX = length;
                            alongOffset = (short) (this.originX - this.game.player.cameraX);
                        } else {
                            relX = 0;
                            alongOffset = (short) (this.game.player.cameraX - this.originX);
                        }
                    }
                    // A side offset of -120 or less makes the box start at the left screen edge
                    // for directions 0 and 2, or at the top edge for directions 1 and 3.
                    if (sideOffset <= -120) {
                        if (this.direction % 2 == 0) {
                            relX = 0;
                            sideOffset = (short) (this.game.player.cameraX - this.originX);
                        } else {
                            relY = 0;
                            sideOffset = (short) (this.game.player.cameraY - this.originY);
                        }
                    }
                    // Vertical directions use breadth as width and length as height; horizontal
                    // ones swap them. Direction 0 extends up from the point and direction 3
                    // extends left, while direction 2 starts 20 px above the point plus
                    // alongOffset.
                    switch (this.direction) {
                        case 0: {
                            array[i][0] = (short) (relX + sideOffset);
                            array[i][1] = (short) (relY - alongOffset - length);
                            array[i][2] = breadth;
                            array[i][3] = length;
                            break;
                        }
                        case 1: {
                            array[i][0] = (short) (relX + alongOffset);
                            array[i][1] = (short) (relY + sideOffset);
                            array[i][2] = length;
                            array[i][3] = breadth;
                            break;
                        }
                        case 2: {
                            array[i][0] = (short) (relX + sideOffset);
                            array[i][1] = (short) (relY + alongOffset - 20);
                            array[i][2] = breadth;
                            array[i][3] = length;
                            break;
                        }
                        case 3: {
                            array[i][0] = (short) (relX - alongOffset - length);
                            array[i][1] = (short) (relY + sideOffset);
                            array[i][2] = length;
                            array[i][3] = breadth;
                            break;
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Draws three centred filled circles in palette entries 0, 1 and 3 of the current row.
     */
    private void drawRings(final int x, final int y, final int outer, final int middle, final int inner) {
        this.drawConcentric(x, y, outer, middle, inner, palettes[this.paletteIndex][0], palettes[this.paletteIndex][1], palettes[this.paletteIndex][3]);
    }

    /**
     * Fills outer, then middle, then inner, so each smaller circle paints over the middle of the
     * larger one; changing the order would hide the inner colours.
     */
    private void drawConcentric(final int x, final int y, final int outer, final int middle, final int inner, final int outerColor, final int middleColor, final int innerColor) {
        this.game.graphics.setColor(outerColor);
        this.game.graphics.fillArc(x - outer / 2, y - outer / 2, outer, outer, 0, 360);
        this.game.graphics.setColor(middleColor);
        this.game.graphics.fillArc(x - middle / 2, y - middle / 2, middle, middle, 0, 360);
        this.game.graphics.setColor(innerColor);
        this.game.graphics.fillArc(x - inner / 2, y - inner / 2, inner, inner, 0, 360);
    }

    /**
     * Draws one frame of the effect and moves it forward. For each point it converts the point to
     * screen space, draws the mode's current step, marks done when the mode's last step has
     * passed, and runs the particles. It returns true once every point is finished, and otherwise
     * advances step and timer. anchorX and anchorY matter only for repositionable effects;
     * important matters only when the setting asks to show only important effects.
     */
    public final boolean update(final short anchorX, final short anchorY, final boolean visible, final boolean important) {
        // The setting only controls whether effectSystem sprites are drawn: 0 shows them, 2 hides
        // them, 1 shows them only for important effects. Sprite timing still advances when hidden.
        int martialEffect = 0;
        if (SettingsPage.martialEffect == 0) {
            martialEffect = 1;
        } else if (SettingsPage.martialEffect == 2) {
            martialEffect = 0;
        } else if (SettingsPage.martialEffect == 1 && important) {
            martialEffect = 1;
        }
        // A repositionable effect follows its anchor. Its points are rebuilt every call with the
        // kind's point count.
        if (this.repositionable) {
            this.originX = anchorX;
            this.originY = anchorY;
            this.points = this.buildPoints(this.originX, this.originY, (byte) PlayerCharacter.getPointCount(this.kind));
        }
        // No points means start never ran successfully, so there is nothing to draw and the effect
        // counts as finished.
        if (this.points == null) return true;
        // Each point finishes on its own, and the effect keeps running until all of them have.
        final boolean[] finished = new boolean[this.points.length];
        for (byte p = 0; p < this.points.length; ++p) {
            final short baseX = (short) (this.points[p][0] - this.game.player.cameraX);
            final short screenY = (short) (this.points[p][1] - this.game.player.cameraY);
            // Facing left (3) nudges every drawing 5 px left; baseX keeps the unshifted value.
            final short screenX = (short) (baseX - (this.direction == 3 ? 5 : 0));
            boolean done = false;
            switch (this.mode) {
                case 1: {
                    short y = (short) (screenY - 12);
                    // Rings build up one per step on steps 0 to 3, then steps 4 to 7 draw 4, 3, 2
                    // and 1 rings lifted 0, 10, 20 and 30 px; step 5 gives 3 rings 10 px higher.
                    // Only count 3 draws the rings, so lower counts show only the sparkles from
                    // start.
                    if (this.step < 8) {
                        if (this.count == 3) {
                            int rings = this.step;
                            if (this.step > 3) {
                                rings = 4 - this.step % 4;
                                y -= this.step % 4 * 10;
                            }
                            for (int r = 0; r < rings; ++r) {
                                // r % 2 * 3 alternates rings between palette entries 0 and 3.
                                this.game.graphics.setColor(palettes[this.paletteIndex][r % 2 * 3]);
                                this.game.graphics.drawArc(screenX - 17, y - 7 - r * 10, 34, 14, 0, 360);
                            }
                        }
                        break;
                    }
                    // The mode is done from step 8, but the point finishes only once its sparkles
                    // have also ended.
                    done = true;
                    break;
                }
                case 2: {
                    // The ripple sits 50 px above the point and doubles in size for any count
                    // above 1.
                    done = this.drawRipple(screenX, (short) (screenY - 50), (this.count == 1) ? 1 : 2);
                    break;
                }
                case 3: {
                    // Steps 0 to 2 stack larger dots, steps 3 to 5 draw rings, and step 6 onward
                    // ends the mode.
                    switch (this.step) {
                        case 0: {
                            this.drawDot(screenX, screenY, 5, 5, palettes[this.paletteIndex][2]);
                            break;
                        }
                        case 1: {
                            this.drawDot(screenX, screenY, 9, 9, palettes[this.paletteIndex][1]);
                            this.drawDot(screenX, screenY, 5, 5, palettes[this.paletteIndex][2]);
                            break;
                        }
                        case 2: {
                            this.drawDot(screenX, screenY, 16, 16, palettes[this.paletteIndex][0]);
                            this.drawDot(screenX, screenY, 9, 9, palettes[this.paletteIndex][1]);
                            this.drawDot(screenX, screenY, 5, 5, palettes[this.paletteIndex][2]);
                            break;
                        }
                        case 3: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            this.drawArcPair(screenX, screenY, 20, 20, 0, 360, false);
                            break;
                        }
                        case 4: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            this.drawArcPair(screenX, screenY, 20, 20, 0, 360, false);
                            this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            this.drawArcPair(screenX, screenY, 24, 24, 0, 360, false);
                            break;
                        }
                        case 5: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            this.drawArcPair(screenX, screenY, 24, 24, 0, 360, false);
                            break;
                        }
                        default: {
                            done = true;
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    final short y = (short) (screenY - 8);
                    if (this.step > 1 && this.step < 5) {
                        // Steps 2 to 4 draw a ring shrinking by 10 px of diameter per step: step 2
                        // gives 40, 28 and 20, step 4 gives 20, 14 and 10.
                        this.drawRings(screenX, (short) (y - 12), (6 - this.step) * 10, (6 - this.step) * 7, (6 - this.step) * 5);
                    }
                    // Steps 1 to 3 draw three nested bars from the top of the screen down to the
                    // point, narrowing each step: at step 1 they are 9, 5 and 3 px wide, at step 3
                    // they are 6, 2 and 0.
                    if (this.step > 0 && this.step < 4) {
                        final int outerWidth = 10 - this.step - this.step / 3;
                        this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                        this.drawBar(screenX, (short) (y - 10), outerWidth);
                        final int middleWidth = 6 - this.step - this.step / 3;
                        this.game.graphics.setColor(palettes[this.paletteIndex][(this.step == 1) ? 1 : 2]);
                        this.drawBar(screenX, (short) (y - 5), middleWidth);
                        final int innerWidth = 4 - this.step - this.step / 3;
                        this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                        this.drawBar(screenX, y, innerWidth);
                        this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                        // Stronger casts add five open arcs spaced 20 px apart above the point,
                        // each sliding 1 px down per step.
                        if (this.count > 1) {
                            for (int i = 0; i < 5; ++i) {
                                this.drawArcPair(screenX, y - 120 + i * 20 + this.step, 10, 4, 75, -330, true);
                            }
                        }
                    }
                    // Steps 4 and 5 leave a 2 px wide bar before the mode ends at step 6.
                    if (this.step > 3 && this.step < 6) {
                        this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                        this.drawBar(screenX, y, 2);
                    }
                    if (this.step > 5) {
                        done = true;
                    }
                    break;
                }
                case 5: {
                    // Removes the 15 px that start added to the points for directions 0 and 2.
                    final short x = (short) (screenX - (this.direction % 2 == 0 ? 15 : 0));
                    // Step 4 restarts the particle pool with 25 type 0 particles per point for
                    // stronger casts.
                    if (this.count > 1 && this.step == 4) {
                        this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
                    }
                    // Count 1 draws one burst, count 2 two bursts 16 px apart, count 3 three
                    // bursts 15 px apart. All of them share step, so the last burst's result
                    // stands for every burst.
                    if (this.count == 1) {
                        done = this.drawBurst(x, screenY);
                        break;
                    }
                    if (this.count == 2) {
                        this.drawBurst(x - 8, screenY);
                        done = this.drawBurst(x + 8, screenY);
                        break;
                    }
                    if (this.count == 3) {
                        this.drawBurst(x - 15, screenY);
                        this.drawBurst(x + 15, screenY);
                        done = this.drawBurst(x, screenY);
                    }
                    break;
                }
                case 6: {
                    final short y = (short) (screenY + 20);
                    // The shape is drawn above the point: y is raised 20 then lowered by a frame
                    // height. Steps 0 and 1 grow (outer 10 then 30), step 2 is the largest, steps
                    // 3 and 4 shrink, and step 5 leaves a 4 px dot.
                    switch (this.step) {
                        case 0:
                        case 1: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                            final int outer = 10 + 20 * this.step;
                            this.game.graphics.fillArc(screenX - outer / 2, y - PlayerCharacter.frameHeight - outer / 2, outer, outer, 0, 360);
                            this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            final int middle = 8 + 16 * this.step;
                            this.game.graphics.fillArc(screenX - middle / 2, y - PlayerCharacter.frameHeight - middle / 2, middle, middle, 0, 360);
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            final int inner = 4 + 14 * this.step;
                            this.game.graphics.fillArc(screenX - inner / 2, y - PlayerCharacter.frameHeight - inner / 2, inner, inner, 0, 360);
                            break;
                        }
                        case 2: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                            this.game.graphics.fillArc(screenX - 25, y - PlayerCharacter.frameHeight - 25, 50, 50, 0, 360);
                            this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            this.game.graphics.fillArc(screenX - 20, y - PlayerCharacter.frameHeight - 20, 40, 40, 0, 360);
                            this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                            this.game.graphics.fillArc(screenX - 15, y - PlayerCharacter.frameHeight - 15, 30, 30, 0, 360);
                            break;
                        }
                        case 3:
                        case 4: {
                            // Step 3 uses palette entry 1 with sizes 20 and 14, step 4 uses entry
                            // 2 with sizes 10 and 6.
                            this.game.graphics.setColor(palettes[this.paletteIndex][this.step - 2]);
                            final int outer = 20 / (this.step - 2);
                            this.game.graphics.fillArc(screenX - outer / 2, y - PlayerCharacter.frameHeight - outer / 2, outer, outer, 0, 360);
                            this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                            final int inner = 14 - 8 * (this.step - 3);
                            this.game.graphics.fillArc(screenX - inner / 2, y - PlayerCharacter.frameHeight - inner / 2, inner, inner, 0, 360);
                            break;
                        }
                        case 5: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                            this.game.graphics.fillArc(screenX - 2, y - PlayerCharacter.frameHeight - 2, 4, 4, 0, 360);
                            break;
                        }
                        default: {
                            done = true;
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    // lineBaseY rises 1 px per step, so the spark lines of steps 4 to 7 creep
                    // upward.
                    final int lineBaseY = screenY - this.step;
                    switch (this.step) {
                        case 0: {
                            // Steps 0 to 2 draw a growing ground dot only for count above 2.
                            if (this.count > 2) {
                                this.drawDot(screenX, screenY, 18, 6, palettes[this.paletteIndex][3]);
                            }
                            break;
                        }
                        case 1: {
                            if (this.count > 2) {
                                this.drawDot(screenX, screenY, 24, 10, palettes[this.paletteIndex][2]);
                            }
                            break;
                        }
                        case 2: {
                            if (this.count > 2) {
                                this.drawDot(screenX, screenY, 30, 12, palettes[this.paletteIndex][1]);
                            }
                            break;
                        }
                        case 3: {
                            // Only the player's primary effect shakes the screen for 6 frames, so
                            // overlapping effects do not restart the shake.
                            if (this == this.game.player.primaryMover) {
                                this.game.frameScreen.startShake(6);
                            }
                            this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                            this.drawArcPair(screenX, screenY, 26, 6, 0, 360, false);
                            this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            this.drawArcPair(screenX, screenY, 32, 9, 0, 360, false);
                            break;
                        }
                        case 4: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][1]);
                            this.drawArcPair(screenX, screenY, 30, 8, 0, 360, false);
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            this.drawArcPair(screenX, screenY, 36, 11, 0, 360, false);
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            for (int i = 0; i < 4; ++i) {
                                final int offsetX = GameView.randomInRange(-20, 20);
                                final int offsetY = GameView.randomInRange(-60, -20);
                                this.game.graphics.drawLine(screenX + offsetX, lineBaseY + offsetY, screenX + offsetX, lineBaseY + offsetY + GameView.randomInRange(10, 20));
                            }
                            break;
                        }
                        case 5: {
                            this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                            this.drawArcPair(screenX, screenY, 35, 13, 0, 360, false);
                        }
                        // step 5 continues into the shared spark drawing of steps 6 and 7
                        case 6:
                        case 7: {
                            // Each of steps 5 to 7 restarts the particle pool for stronger casts,
                            // so frame resets to 0 each time and the particles run for at least
                            // eight frames after step 7.
                            if (this.count > 1) {
                                this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
                            }
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            for (int i = 0; i < 4; ++i) {
                                final int offsetX = GameView.randomInRange(-20, 20);
                                final int offsetY = GameView.randomInRange(-60, -20);
                                this.game.graphics.drawLine(screenX + offsetX, lineBaseY + offsetY, screenX + offsetX, lineBaseY + offsetY + GameView.randomInRange(10, 20));
                            }
                            break;
                        }
                        // Step 8 onward ends the mode.
                        default: {
                            done = true;
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    // Steps 0 to 10 draw; step 11 onward ends the mode.
                    if (this.step <= 10) {
                        // Particles are respawned on steps 0 and 6, replacing the pool each time.
                        if (this.step % 6 == 0) {
                            this.spawnParticles((short) 0, (short) 0, (byte) 1, 0, 2);
                        }
                        // The four rings are drawn once, around point 0. Ring r is (64 - r * r) *
                        // 2 / 3 wide, so 42 px for r 0 and 36 for r 3, and the colours rotate by
                        // one entry each step.
                        if (p == 0) {
                            for (byte ring = 0; ring < 4; ++ring) {
                                this.game.graphics.setColor(palettes[this.paletteIndex][(ring + this.step) % 4]);
                                this.game.graphics.drawArc(screenX - (64 - ring * ring) / 3, screenY - (20 - ring * ring) / 3 - ((ring + this.step) % 4 << 1),
                                        (64 - ring * ring << 1) / 3, (20 - ring * ring << 1) / 3, 0, 360);
                            }
                        }
                        this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                        this.game.graphics.fillArc(screenX - 6, screenY - 3, 12, 6, 0, 360);
                        this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                        this.game.graphics.fillArc(screenX - 4, screenY - 2, 8, 4, 0, 360);
                        // Each arc is drawn three times, shifted 0, 1 and 2 px right, with the
                        // middle pass in palette entry 3 and the outer passes in entry 0.
                        for (byte segment = 1; segment < this.arcXs[p].length; ++segment) {
                            for (byte shift = 0; shift < 3; ++shift) {
                                if (shift == 1) {
                                    this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                                } else {
                                    this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                }
                                this.game.graphics.drawLine(screenX + this.arcXs[p][segment - 1] + shift, this.arcYs[p][segment - 1], screenX + this.arcXs[p][segment] + shift, this.arcYs[p][segment]);
                            }
                        }
                        // Rebuilding after drawing gives the arc a new random path on the next
                        // frame.
                        this.buildArc(p);
                        break;
                    }
                    done = true;
                    break;
                }
                case 10: {
                    // Mode 10's gems are drawn from 95 px above and 10 px left of the point.
                    done = this.drawSplash((short) (screenX - 10), (short) (screenY - 95));
                    break;
                }
                case 11: {
                    // Mode 11's flames start 45 px above the point.
                    done = this.drawFlameSpray(screenX, (short) (screenY - 45));
                    break;
                }
                case 12: {
                    // y sits 20 px above the point for directions 0 and 2, 19 px for 1 and 3.
                    final short y = (short) (screenY - ((this.direction % 2 == 0) ? 20 : 19));
                    switch (this.step) {
                        case 0:
                        case 1:
                        case 2:
                        // Steps 0 to 3 draw rings that move from 80 px out to 20 px out, 20 px per
                        // step, while growing from 0 to 12, 6 and 3 px. Count 1 draws three rings
                        // (top and the two lower diagonals), count 2 the four diagonals, count 3
                        // all eight directions.
                        case 3: {
                            if (this.count != 2) {
                                this.drawRings(screenX, y + this.step * 20 - 80, this.step << 2, this.step << 1, this.step);
                            }
                            if (this.count == 3) {
                                this.drawRings(screenX, y - this.step * 20 + 80, this.step << 2, this.step << 1, this.step);
                                this.drawRings(screenX - this.step * 20 + 80, y, this.step << 2, this.step << 1, this.step);
                                this.drawRings(screenX + this.step * 20 - 80, y, this.step << 2, this.step << 1, this.step);
                            }
                            if (this.count != 1) {
                                this.drawRings(screenX - this.step * 20 + 80, y + this.step * 20 - 80, this.step << 2, this.step << 1, this.step);
                                this.drawRings(screenX + this.step * 20 - 80, y + this.step * 20 - 80, this.step << 2, this.step << 1, this.step);
                            }
                            this.drawRings(screenX - this.step * 20 + 80, y - this.step * 20 + 80, this.step << 2, this.step << 1, this.step);
                            this.drawRings(screenX + this.step * 20 - 80, y - this.step * 20 + 80, this.step << 2, this.step << 1, this.step);
                            // Step 2 restarts the particle pool with type 2 particles 10 px above
                            // the points.
                            if (this.step == 2) {
                                this.spawnParticles((short) 0, (short) -10, (byte) 2, this.direction, 2);
                            }
                            break;
                        }
                        case 4:
                        case 5:
                        // Steps 4 to 6 draw one central ring shrinking from 40 px to 20 px; step 7
                        // onward ends the mode.
                        case 6: {
                            this.drawRings(screenX, y, (8 - this.step) * 10, (8 - this.step) * 7, (8 - this.step) * 5);
                            break;
                        }
                        default: {
                            done = true;
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    final short y = (short) (screenY - 20);
                    // Steps 0 to 11 draw the swirl. Its radius multiplier is 5 - step / 2 + count
                    // / 3, so count 1 at step 0 gives 5, and with ringOffsets entries 5 units from
                    // centre the arms start 25 px out and close in.
                    if (this.step / 2 < 6) {
                        final int radius = 5 - this.step / 2 + this.count / 3;
                        // Count 1 uses two arms 6 slots (180 degrees) apart, higher counts three
                        // arms 4 slots (120 degrees) apart; each arm has a head and two trailing
                        // blobs one slot behind each other, moving one slot per step.
                        final int arms = (this.count == 1) ? 2 : 3;
                        for (int arm = 0; arm < arms; ++arm) {
                            for (int trail = 0; trail < 3; ++trail) {
                                this.drawConcentric(screenX + ringOffsets[(this.step + 2 - trail + arm * (12 / arms)) % 12][0] * radius, y + ringOffsets[(this.step + 2 - trail + arm * (12 / arms)) % 12][1] * radius, 10 - trail * 3 + (this.count / 3 << 1), 8 - trail * 2 + this.count / 3, 4 - trail + this.count / 3, palettes[this.paletteIndex][1], palettes[this.paletteIndex][2], palettes[this.paletteIndex][3]);
                            }
                        }
                    }
                    // On step 11 sparkles start 16 px above the points; step 14 onward ends the
                    // mode.
                    if (this.step == 11) {
                        this.spawnParticles((short) 0, (short) -16, (byte) 6, 0, 2);
                    }
                    if (this.step > 13) {
                        done = true;
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Only the primary effect shakes the screen for 6 frames, and only once, on step 1.
                    if (this.step == 1 && this == this.game.player.primaryMover) {
                        this.game.frameScreen.startShake(6);
                    }
                    // drawGlow gets world coordinates and converts them itself, and its timing
                    // comes from the global frame counter rather than step.
                    done = this.drawGlow(this.points[p][0], this.points[p][1], this.mode == 14);
                    break;
                }
                case 16: {
                    final short x = (short) (screenX + 15);
                    // Steps 0 and 1 draw two groups of leaves moving diagonally 12 px per step,
                    // steps 2 and 3 draw flowers, step 4 draws nothing, and step 5 ends the mode.
                    // Each group has one item per count, 7 px apart across and 10 px apart
                    // vertically.
                    switch (this.step) {
                        case 0:
                        case 1: {
                            for (int i = 0; i < this.count; ++i) {
                                this.drawLeaf(x - 40 + this.step * 12 - i * 7, screenY - 35 + this.step * 12 - i * 10, false);
                            }
                            for (int i = 0; i < this.count; ++i) {
                                this.drawLeaf(x - this.step * 12 - 20 + i * 7, screenY - 50 + this.step * 12 - i * 10, true);
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            for (int i = 0; i < this.count; ++i) {
                                this.drawFlower(x + this.step * 12 - 33 + i * 7, screenY + this.step * 12 - 35 + i * 10, true);
                                this.drawFlower(x - this.step * 12 - 13 - i * 7, screenY + this.step * 12 - 48 + i * 10, false);
                            }
                            break;
                        }
                        case 5: {
                            done = true;
                            break;
                        }
                    }
                    break;
                }
                case 17: {
                    final short y = (short) (screenY - 10);
                    // Three arrows stand left of, below and right of the point; each count adds
                    // another arrow further out. Step 0 draws chevrons, steps 1 and 2 filled darts
                    // moving outward, step 3 chevrons again, step 4 nothing, step 5 ends the mode.
                    switch (this.step) {
                        case 0: {
                            for (int i = 0; i < this.count; ++i) {
                                this.drawArrow(screenX - PlayerCharacter.frameWidth / 2 - i * 5, y, 0);
                                this.drawArrow(screenX, y + 10 + i * 3, 1);
                                this.drawArrow(screenX + PlayerCharacter.frameWidth / 2 + i * 5, y, 2);
                            }
                            break;
                        }
                        case 1: {
                            for (int i = 0; i < this.count; ++i) {
                                // Step 1 pushes the side arrows out 3 px and the lower one 2 px;
                                // step 2 uses 12 px and 8 px.
                                this.drawArrow(screenX - PlayerCharacter.frameWidth / 2 - this.step * 3 - i * 6, y, 3);
                                this.drawArrow(screenX, y + 10 + (this.step << 1) + (i << 2), 4);
                                this.drawArrow(screenX + PlayerCharacter.frameWidth / 2 + this.step * 3 + i * 6, y, 5);
                            }
                            break;
                        }
                        case 2: {
                            for (int i = 0; i < this.count; ++i) {
                                this.drawArrow(screenX - PlayerCharacter.frameWidth / 2 - this.step * 6 - i * 6, y, 3);
                                this.drawArrow(screenX, y + 10 + (this.step << 2) + (i << 2), 4);
                                this.drawArrow(screenX + PlayerCharacter.frameWidth / 2 + this.step * 6 + i * 6, y, 5);
                            }
                            break;
                        }
                        case 3: {
                            for (int i = 0; i < this.count; ++i) {
                                this.drawArrow(screenX - PlayerCharacter.frameWidth / 2 - this.step * 6 - i * 6, y, 0);
                                this.drawArrow(screenX, y + 10 + (this.step << 2) + (i << 2), 1);
                                this.drawArrow(screenX + PlayerCharacter.frameWidth / 2 + this.step * 6 + i * 6, y, 2);
                            }
                            break;
                        }
                        case 5: {
                            done = true;
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    short y = (short) (screenY - 12);
                    // Step 0 only starts the sparkles; steps 1 to 7 draw the same rising rings as
                    // mode 1 without its count check, and step 8 onward ends the mode.
                    if (this.step == 0) {
                        this.spawnParticles((short) 0, (short) 0, (byte) 6, 0, 6);
                        break;
                    }
                    if (this.step < 8) {
                        int rings = this.step;
                        if (this.step > 3) {
                            rings = 4 - this.step % 4;
                            y -= this.step % 4 * 10;
                        }
                        for (int r = 0; r < rings; ++r) {
                            this.game.graphics.setColor(palettes[this.paletteIndex][r % 2 * 3]);
                            this.game.graphics.drawArc(screenX - 17, y - 7 - r * 10, 34, 14, 0, 360);
                        }
                        break;
                    }
                    done = true;
                    break;
                }
                case 19: {
                    final short y = (short) (screenY - 95);
                    switch (this.step) {
                        case 0: {
                            // count + 2 falling arrows; byte 0 is a horizontal offset within 6 *
                            // (count + 2) px (18 for count 1), byte 1 a countdown starting at 10 +
                            // 2 * i plus 0 or 1, which staggers the arrows.
                            this.particles = new byte[this.count + 2][2];
                            for (int i = 0; i < this.particles.length; ++i) {
                                this.particles[i][0] = (byte) GameView.randomInRange(-6 * (this.count + 2), 6 * (this.count + 2));
                                this.particles[i][1] = (byte) (10 + i * 2 + GameView.randomInRange(0, 1));
                            }
                            break;
                        }
                        default: {
                            done = true;
                            // done starts true and turns false while any countdown is still above
                            // 0, so the mode ends only after the last arrow lands.
                            for (int i = 0; i < this.particles.length; ++i) {
                                this.particles[i][1]--;
                                if (this.particles[i][1] > 4 && this.particles[i][1] < 10) {
                                    // An arrow is drawn only while its countdown is 5 to 9,
                                    // falling 24 px per frame: 9 draws at y - 20, 5 at y + 76,
                                    // with a second dart 6 px above it.
                                    this.drawArrow(screenX + this.particles[i][0], y - 20 + (9 - this.particles[i][1]) * 24, 6);
                                    this.drawArrow(screenX + this.particles[i][0], y - 20 + (9 - this.particles[i][1]) * 24 - 6, 6);
                                }
                                // On landing (countdown 4) the arrow restarts the particle pool
                                // with sparkles at its horizontal offset and 0 to 18 px down.
                                if (this.particles[i][1] == 4) {
                                    this.spawnParticles((short) this.particles[i][0], (short) GameView.randomInRange(0, 18), (byte) 6, 0, 2);
                                }
                                if (done && this.particles[i][1] > 0) {
                                    done = false;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 20: {
                    switch (this.count) {
                        case 1: {
                            switch (this.step) {
                                case 4: {
                                    this.drawHalves(screenX, screenY, 24, 12, 8, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 20, 8, 6, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 5:
                                case 6: {
                                    this.drawHalves(screenX, screenY, 18, 12, 8, palettes[this.paletteIndex][0]);
                                    break;
                                }
                                case 7: {
                                    this.drawHalves(screenX, screenY, 40, 16, 10, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 30, 10, 8, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 8: {
                                    this.drawHalves(screenX, screenY, 60, 8, 8, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 50, 4, 4, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 9: {
                                    this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                    this.game.graphics.fillRect(screenX - 20, screenY, 40, 2);
                                    this.spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (this.step) {
                                case 4: {
                                    this.drawHalves(screenX, screenY, 40, 30, 16, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 30, 20, 10, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 5:
                                case 6: {
                                    this.drawHalves(screenX, screenY, 20, 15, 8, palettes[this.paletteIndex][0]);
                                    break;
                                }
                                case 7: {
                                    this.drawHalves(screenX, screenY, 60, 20, 16, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 50, 12, 8, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 8: {
                                    this.drawHalves(screenX, screenY, 80, 8, 8, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 60, 4, 4, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 9: {
                                    this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                    this.game.graphics.fillRect(screenX - 25, screenY, 50, 2);
                                    this.spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (this.step) {
                                case 4: {
                                    this.drawHalves(screenX, screenY, 60, 45, 20, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 50, 40, 15, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 5:
                                case 6: {
                                    this.drawHalves(screenX, screenY, 20, 15, 8, palettes[this.paletteIndex][0]);
                                    break;
                                }
                                case 7: {
                                    this.drawHalves(screenX, screenY, 70, 24, 18, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 54, 14, 10, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 8: {
                                    this.drawHalves(screenX, screenY, 100, 8, 8, palettes[this.paletteIndex][0]);
                                    this.drawHalves(screenX, screenY, 70, 4, 4, palettes[this.paletteIndex][3]);
                                    break;
                                }
                                case 9: {
                                    this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                    this.game.graphics.fillRect(screenX - 35, screenY, 70, 2);
                                    this.spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // On steps 0 to 3 a flame falls from 120 px above the point to 0, 40 px per
                    // step: count 3 uses drawTorch, counts 2 and 1 smaller inline flames.
                    if (this.step < 4) {
                        switch (this.count) {
                            case 3: {
                                this.drawTorch(screenX, screenY - 120 + this.step * 40);
                                break;
                            }
                            case 2: {
                                final int torchY = screenY - 120 + this.step * 40;
                                this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                this.game.graphics.fillTriangle(screenX, torchY - 36, screenX + 6, torchY, screenX - 6, torchY);
                                this.game.graphics.fillArc(screenX - 6, torchY - 12, 12, 24, 180, 360);
                                for (int i = 0; i < 2; ++i) {
                                    this.game.graphics.fillRect(screenX + GameView.randomInRange(-5, 5), torchY + 15 - GameView.randomInRange(52, 60), GameView.randomInRange(1, 3), GameView.randomInRange(1, 3));
                                }
                                this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                                this.game.graphics.fillTriangle(screenX, torchY - 22, screenX + 4, torchY, screenX - 4, torchY);
                                this.game.graphics.fillArc(screenX - 4, torchY - 10, 8, 20, 180, 360);
                                break;
                            }
                            case 1: {
                                final int torchY = screenY - 120 + this.step * 40;
                                this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                this.game.graphics.fillTriangle(screenX, torchY - 30, screenX + 5, torchY, screenX - 5, torchY);
                                this.game.graphics.fillArc(screenX - 5, torchY - 10, 10, 20, 180, 360);
                                for (int i = 0; i < 2; ++i) {
                                    this.game.graphics.fillRect(screenX + GameView.randomInRange(-5, 5), torchY + 15 - GameView.randomInRange(52, 60), GameView.randomInRange(1, 3), GameView.randomInRange(1, 3));
                                }
                                this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                                this.game.graphics.fillTriangle(screenX, torchY - 18, screenX + 2, torchY, screenX - 2, torchY);
                                this.game.graphics.fillArc(screenX - 2, torchY - 8, 4, 16, 180, 360);
                                break;
                            }
                        }
                    }
                    // The mode ends from step 14, leaving the steps after 9 for the particles.
                    done = this.step > 13;
                    break;
                }
                case 21: {
                    // drawHalo is centred 5 px above the point.
                    done = this.drawHalo(screenX, screenY - 5);
                    break;
                }
                case 22: {
                    switch (this.step) {
                        case 0: {
                            // Steps 0 to 2 draw a growing flash at point 0 only; steps 3 to 5 draw
                            // every point's arc; step 6 draws straight beams; step 7 onward ends
                            // the mode.
                            if (p == 0) {
                                this.drawHalves(screenX, screenY, 26, 32, 4, palettes[this.paletteIndex][0]);
                            }
                            break;
                        }
                        case 1: {
                            if (p == 0) {
                                this.drawHalves(screenX, screenY, 40, 40, 4, palettes[this.paletteIndex][0]);
                                this.drawHalves(screenX, screenY, 36, 32, 3, palettes[this.paletteIndex][2]);
                                this.drawHalves(screenX, screenY, 30, 28, 3, palettes[this.paletteIndex][3]);
                            }
                            break;
                        }
                        case 2: {
                            if (p == 0) {
                                this.drawHalves(screenX, screenY, 50, 50, 4, palettes[this.paletteIndex][0]);
                                this.drawHalves(screenX, screenY, 46, 42, 3, palettes[this.paletteIndex][2]);
                                this.drawHalves(screenX, screenY, 40, 38, 3, palettes[this.paletteIndex][3]);
                            }
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            for (byte segment = 1; segment < this.arcXs[p].length; ++segment) {
                                for (byte shift = 0; shift < 3; ++shift) {
                                    if (shift == 1) {
                                        this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                                    } else {
                                        this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                                    }
                                    this.game.graphics.drawLine(screenX + this.arcXs[p][segment - 1] + shift, this.arcYs[p][segment - 1], screenX + this.arcXs[p][segment] + shift, this.arcYs[p][segment]);
                                    // The two outer passes also draw a 1 px line to their right in
                                    // palette entry 2, so each arc is 4 px wide here instead of
                                    // the 3 px of mode 9.
                                    if (shift != 1) {
                                        this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                                        this.game.graphics.drawLine(screenX + this.arcXs[p][segment - 1] + shift + 1, this.arcYs[p][segment - 1], screenX + this.arcXs[p][segment] + shift + 1, this.arcYs[p][segment]);
                                    }
                                }
                            }
                            this.buildArc(p);
                            break;
                        }
                        case 6: {
                            if (p == 0) {
                                // Only point 0 restarts the particle pool, so the beam frame does
                                // not replace it once per point.
                                this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
                            }
                            this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                            // The straight beam runs from y 30 down to the point at the x of the
                            // arc's second vertex, as three 1 px lines in palette entries 0, 2 and
                            // 3.
                            this.game.graphics.drawLine(screenX + this.arcXs[p][1], 30, screenX + this.arcXs[p][1], screenY);
                            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                            this.game.graphics.drawLine(screenX + this.arcXs[p][1] + 1, 30, screenX + this.arcXs[p][1] + 1, screenY);
                            this.game.graphics.setColor(palettes[this.paletteIndex][3]);
                            this.game.graphics.drawLine(screenX + this.arcXs[p][1] + 2, 30, screenX + this.arcXs[p][1] + 2, screenY);
                            break;
                        }
                    }
                    if (this.step > 6) {
                        done = true;
                    }
                    break;
                }
                case 23: {
                    done = this.drawRain(screenX, (short) (screenY + 40));
                    break;
                }
                case 24: {
                    // Marks the pool as doubled before step 0's spawn, so spawnParticles starts
                    // every set from point 0 and updateParticles staggers the points one per step.
                    this.doubled = true;
                    // The mode ends from step 11; the staggered particles decide how long each
                    // point keeps drawing.
                    if (this.step > 10) {
                        done = true;
                        break;
                    }
                    if (this.step == 0) {
                        // amount is count itself, so count 3 gives 3 * 25 / 2 = 37 particles per
                        // point, starting 15 px left of and 12 px above point 0 before the random
                        // offset.
                        this.spawnParticles((short) -15, (short) -12, (byte) 1, 0, this.count);
                    }
                    break;
                }
                case 25: {
                    short y = (short) (screenY - 25);
                    // Like mode 18 but starting lower (25 px above the point) with type 8
                    // particles 30 px above, and its rings stack downward instead of upward.
                    if (this.step == 0) {
                        this.spawnParticles((short) 0, (short) -30, (byte) 8, 0, 6);
                        break;
                    }
                    if (this.step < 8) {
                        int rings = this.step;
                        if (this.step > 3) {
                            rings = 4 - this.step % 4;
                            y += this.step % 4 * 10;
                        }
                        for (int r = 0; r < rings; ++r) {
                            this.game.graphics.setColor(palettes[this.paletteIndex][r % 2 * 3]);
                            this.game.graphics.drawArc(screenX - 17, y - 7 + r * 10, 34, 14, 0, 360);
                        }
                        break;
                    }
                    done = true;
                    break;
                }
                case 26: {
                    final short y = (short) (screenY - 20);
                    if (this.step / 2 < 6) {
                        final int radius = 5 - this.step / 2 + this.count / 3;
                        final int arms = (this.count == 1) ? 2 : 3;
                        for (int arm = 0; arm < arms; ++arm) {
                            for (int trail = 0; trail < 3; ++trail) {
                                this.drawConcentric(screenX + ringOffsets[(this.step + 2 - trail + arm * (12 / arms)) % 12][0] * radius, y + ringOffsets[(this.step + 2 - trail + arm * (12 / arms)) % 12][1] * radius, 10 - trail * 3 + (this.count / 3 << 1), 8 - trail * 2 + this.count / 3, 4 - trail + this.count / 3, palettes[this.paletteIndex][1], palettes[this.paletteIndex][2], palettes[this.paletteIndex][3]);
                            }
                        }
                    }
                    if (this.step == 11) {
                        this.spawnParticles((short) 0, (short) -16, (byte) 6, 0, 2);
                    }
                    // At step 14 mode 5's start setup runs here (the optional particle burst and
                    // the 15 px shift for directions 0 and 2). step is set to 0 and then advanced
                    // at the end of this call, so the next frame draws mode 5 from step 1.
                    if (this.step > 13) {
                        // the swirl ends by switching over to the burst effect of mode 5
                        if (this.count > 1) {
                            this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
                        }
                        if (this.direction % 2 == 0) {
                            for (byte i = 0; i < this.points.length; ++i) {
                                this.points[i][0] += 15;
                            }
                        }
                        this.step = 0;
                        this.mode = 5;
                    }
                    break;
                }
                default: {
                    // Positive modes with no case (such as 8) end at once; modes 0 and below are
                    // drawn by effectSystem.
                    if (this.mode <= 0) {
                        if (martialEffect != 0) {
                            final short x = screenX;
                            int frameOffset = 0;
                            // Facing left uses frame offset 2 whatever isSpecial is; other
                            // directions use 0 unless isSpecial gives 5 or 6.
                            if (this.direction == 3) {
                                frameOffset = 2;
                            } else if (this.isSpecial) {
                                if (this.direction == 2) {
                                    frameOffset = 5;
                                } else if (this.direction == 0) {
                                    frameOffset = 6;
                                }
                            }
                            this.game.effectSystem.drawSprites(x, screenY, this.game.effectBuf, this.params, frameOffset);
                        }
                        // Advanced only for point 0, so the shared params move one frame per
                        // update no matter how many points there are.
                        if (p == 0) {
                            this.game.effectSystem.advance(this.params);
                        }
                        // params[4] reaching 0 marks the end of one play. The effect replays until
                        // repeatCount reaches the kind's repeat count, and timer restarts each
                        // play so getHitBoxes fires again.
                        if (this.params[4] == 0) {
                            if (p == 0) {
                                ++this.repeatCount;
                                this.timer = 0;
                            }
                            // Every point checks the count, so every point finishes on the same
                            // play; point 0 ran first and already raised repeatCount.
                            if (this.repeatCount >= PlayerCharacter.getRepeatCount(this.kind)) {
                                done = true;
                                break;
                            }
                            this.params[1] = -1;
                            this.game.effectSystem.setEffectParams(this.paramIndex, 0, this.params);
                        }
                        break;
                    }
                    done = true;
                    break;
                }
            }
            // updateParticles sits on the left of && so it always runs and draws, even for points
            // whose mode is already done.
            if (this.updateParticles(p) && done) {
                finished[p] = true;
            }
        }
        // frame counts update calls, not points, so every point in a call sees the same frame for
        // the particle end check.
        ++this.frame;
        // running is rebuilt from scratch: it becomes false only when every point has finished.
        this.running = false;
        for (byte i = 0; i < finished.length; ++i) {
            if (!finished[i]) {
                this.running = true;
            }
        }
        // The finishing call returns without advancing step or timer.
        if (!this.running) {
            return true;
        }
        // step and timer rise together; timer differs only because sprite replays reset it to 0.
        ++this.step;
        ++this.timer;
        return false;
    }

    /**
     * Draws the glow from the global animation clock rather than from step. Phases 7–13 of every
     * 14 draw nothing and return false. Only stages 0–5 draw, and stages 6 and 7 return true.
     * Rising uses stages 0–6. Falling uses 7 - phase, so it draws stages 5 down to 1.
     */
    private boolean drawGlow(final short x, final short y, final boolean rising) {
        // Uses palette 3 when rising and 5 when falling, ignoring paletteIndex.
        final byte palette = (byte) (rising ? 3 : 5);
        final int centerX = x - this.game.player.cameraX + PlayerCharacter.frameWidth / 2;
        final int centerY = y - this.game.player.cameraY + PlayerCharacter.frameHeight - 8;
        final int phase;
        // Each glow's frame comes from GameScreen.frameCounter, so all glows pulse together
        // whenever they started. frameCounter 20 gives phase 6, stage 6 when rising, so that
        // update call reports done.
        if ((phase = GameScreen.frameCounter % 14) > 6) {
            return false;
        }
        // Falling maps phases 0 to 6 onto stages 7 down to 1; phase 0 gives stage 7, which draws
        // nothing and returns true.
        final int stage = rising ? phase : (7 - phase);
        switch (stage) {
            case 0: {
                this.game.graphics.setColor(palettes[palette][3]);
                this.drawArcPair(centerX, centerY, 8, 4, 0, 360, false);
                break;
            }
            case 1: {
                this.game.graphics.setColor(palettes[palette][0]);
                this.drawArcPair(centerX, centerY, 12, 4, 0, 360, false);
                break;
            }
            case 2: {
                this.game.graphics.setColor(palettes[palette][0]);
                this.drawArcPair(centerX, centerY, 16, 4, 0, 360, false);
                this.game.graphics.setColor(palettes[palette][1]);
                this.drawArcPair(centerX, centerY, 23, 7, 0, 360, false);
                break;
            }
            case 3: {
                this.game.graphics.setColor(palettes[palette][1]);
                this.drawArcPair(centerX, centerY, 23, 7, 0, 360, false);
                break;
            }
            // Stage 4 has no break, so it draws stage 5's widest ring after its own.
            case 4: {
                this.game.graphics.setColor(palettes[palette][1]);
                this.drawArcPair(centerX, centerY, 23, 7, 0, 360, false);
            }
            case 5: {
                this.game.graphics.setColor(palettes[palette][2]);
                this.drawArcPair(centerX, centerY, 28, 12, 0, 360, false);
                break;
            }
        }
        if (stage >= 6) {
            return true;
        }
        return false;
    }

    /**
     * Outlines a triangle in the given colour; drawSplash uses it on each gem face.
     */
    private void drawTriangleEdges(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int color) {
        this.game.graphics.setColor(color);
        this.game.graphics.drawLine(x1, y1, x2, y2);
        this.game.graphics.drawLine(x2, y2, x3, y3);
        this.game.graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Draws a flame with its tip 40 px above y: a filled triangle over a 16 by 30 ellipse, two
     * sparks of 1 to 3 px between 37 and 45 px above y, and a smaller core in palette entry 2.
     */
    private void drawTorch(final int x, final int y) {
        this.game.graphics.setColor(palettes[this.paletteIndex][0]);
        this.game.graphics.fillTriangle(x, y - 40, x + 8, y, x - 8, y);
        this.game.graphics.fillArc(x - 8, y - 15, 16, 30, 180, 360);
        for (int i = 0; i < 2; ++i) {
            this.game.graphics.fillRect(x + GameView.randomInRange(-5, 5), y + 15 - GameView.randomInRange(52, 60), GameView.randomInRange(1, 3), GameView.randomInRange(1, 3));
        }
        this.game.graphics.setColor(palettes[this.paletteIndex][2]);
        this.game.graphics.fillTriangle(x, y - 22, x + 4, y, x - 4, y);
        this.game.graphics.fillArc(x - 4, y - 10, 8, 20, 180, 360);
    }

    /**
     * Strokes an ellipse or arc given centre and radii. With thick it adds a second arc 1 px
     * inside: radiusX 25 gives a 50 px wide outer arc and a 48 px wide inner arc, since - binds
     * tighter than <<.
     */
    private void drawArcPair(final int x, final int y, final int radiusX, final int radiusY, final int startAngle, final int arcAngle, final boolean thick) {
        this.game.graphics.drawArc(x - radiusX, y - radiusY, radiusX << 1, radiusY << 1, startAngle, arcAngle);
        if (thick) {
            this.game.graphics.drawArc(x - radiusX + 1, y + 1 - radiusY, radiusX - 1 << 1, radiusY - 1 << 1, startAngle, arcAngle);
        }
    }

    /**
     * Fills an ellipse from its centre and radii, so radii 5 and 5 give a 10 px circle.
     */
    private void drawDot(final int x, final int y, final int radiusX, final int radiusY, final int color) {
        this.game.graphics.setColor(color);
        this.game.graphics.fillArc(x - radiusX, y - radiusY, radiusX << 1, radiusY << 1, 0, 360);
    }

    /**
     * Fills a vertical bar from the top of the screen down to 15 px above bottom, centred on x;
     * width 9 starts at x - 4 because -9 / 2 truncates to -4.
     */
    private void drawBar(final int x, final int bottom, final int width) {
        this.game.graphics.fillRect(x + -width / 2, 0, width, bottom - 15);
    }

    /**
     * Draws one burst for the current step and returns true from step 6 onward. Steps 1 and 2
     * stack tall ellipses that lengthen by 8 px per step while their widths divide by step (6 and
     * 4 at step 1, 3 and 2 at step 2); step 0 never reaches that division.
     */
    private boolean drawBurst(final int x, final int y) {
        switch (this.step) {
            case 0: {
                this.drawDot(x, y, 5, 5, palettes[this.paletteIndex][3]);
                break;
            }
            case 1:
            case 2: {
                this.drawDot(x, y - this.step, 12 + this.step, 5 + this.step, palettes[this.paletteIndex][3]);
                this.drawDot(x, y - 27 - 8 * this.step, 12 - 3 * this.step, 27 + 8 * this.step, palettes[this.paletteIndex][0]);
                this.drawDot(x, y - 22 - 8 * this.step, 6 / this.step, 22 + 8 * this.step, palettes[this.paletteIndex][1]);
                this.drawDot(x, y - 15 - 8 * this.step, 4 / this.step, 15 + 8 * this.step, palettes[this.paletteIndex][2]);
                break;
            }
            case 3: {
                // Step 3 draws a 108 px tall thin ellipse reaching up from the point; steps 4 and
                // 5 leave narrow streaks.
                this.drawDot(x, y - 54, 3, 54, palettes[this.paletteIndex][1]);
                break;
            }
            case 4: {
                this.drawDot(x - 5, y - 52, 1, 18, palettes[this.paletteIndex][2]);
                this.drawDot(x, y - 45, 1, 15, palettes[this.paletteIndex][2]);
                this.drawDot(x, y - 66, 1, 20, palettes[this.paletteIndex][2]);
                break;
            }
            case 5: {
                this.drawDot(x - 5, y - 32, 1, 27, palettes[this.paletteIndex][3]);
                this.drawDot(x, y - 60, 1, 10, palettes[this.paletteIndex][3]);
                break;
            }
            default: {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the ripple for the current step and returns true from step 8 onward. scale multiplies
     * every size by 1 or 2 through scale / 2 arithmetic.
     */
    private boolean drawRipple(final int x, final int y, final int scale) {
        switch (this.step) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // Step 4 restarts the particle pool: count 1 uses amount 2, otherwise amount is
                // count.
                if (this.step == 4) {
                    this.spawnParticles((short) 0, (short) -15, (byte) 2, this.direction, (this.count == 1) ? 2 : this.count);
                }
                // The column sinks 5 px per step; its six rings stack upward 6 px apart, shrink by
                // 3 px per ring (ring 0 outer 18 at scale 2, ring 5 outer 3), and are jittered up
                // to 4 px on each frame.
                final int baseY = y + 5 * this.step;
                for (byte ring = 5; ring >= 0; --ring) {
                    final int ringX = x + GameView.randomInRange(-4, 4);
                    final int ringY = baseY - ring * 6 + GameView.randomInRange(-4, 4);
                    final int outer = (18 - ring * 3) * scale / 2;
                    final int middle = (18 - ring * 3 - 5) * scale / 2;
                    final int inner = (18 - ring * 3 - 6) * scale / 2;
                    this.drawRings(ringX, ringY, outer, middle, inner);
                }
                this.drawRings(x, baseY, scale * 18 / 2, scale * 14 / 2, scale * 10 / 2);
                break;
            }
            case 6:
            case 7: {
                // Steps 6 and 7 draw a single ring 30 px lower, growing with step: step 6 at scale
                // 1 gives 9, 6 and 3.
                this.drawRings(x, y + 30, this.step * 3 * scale / 2, (this.step << 1) * scale / 2, this.step * scale / 2);
                break;
            }
            default: {
                return true;
            }
        }
        return false;
    }

    /**
     * Step 0 sets up the gems and returns false; later steps drop the gems and return true once
     * every countdown has reached 0.
     */
    private boolean drawSplash(final int x, final int y) {
        switch (this.step) {
            case 0: {
                // Fixes the palette to row 5 for the rest of the effect, including every particle
                // drawn afterwards.
                this.paletteIndex = 5;
                // Type 4 particles start on rings 50 to 80 px around a spot 125 px above the point
                // and fly back toward it.
                this.spawnParticles((short) 4, (short) -125, (byte) 4, this.direction, 2);
                // One gem per count + 2, with the same offsets and staggered countdowns as mode
                // 19's arrows.
                this.particles = new byte[this.count + 2][2];
                for (int i = 0; i < this.particles.length; ++i) {
                    this.particles[i][0] = (byte) GameView.randomInRange(-6 * (this.count + 2), 6 * (this.count + 2));
                    this.particles[i][1] = (byte) (10 + i * 2 + GameView.randomInRange(0, 1));
                }
                return false;
            }
            default: {
                boolean allDone = true;
                for (int i = 0; i < this.particles.length; ++i) {
                    this.particles[i][1]--;
                    if (this.particles[i][1] > 4 && this.particles[i][1] < 10) {
                        final int gemX = x + this.particles[i][0];
                        // Gems fall 24 px per frame while the countdown runs 9 down to 5.
                        final int gemY = y - 20 + (9 - this.particles[i][1]) * 24;
                        final int leftX = gemX;
                        final int sideY = gemY + 11;
                        final int topX = gemX + 4;
                        final int topY = gemY;
                        final int rightX = gemX + 10;
                        final int bottomX = gemX + 5;
                        final int bottomY = gemY + 40;
                        // Four triangles meet at (gemX + 5, gemY + 13), giving a gem 10 px wide
                        // and 40 px tall with shaded faces.
                        final int centerX = gemX + 5;
                        final int centerY = gemY + 13;
                        final int light = palettes[this.paletteIndex][2];
                        final int mid = palettes[this.paletteIndex][1];
                        final int dark = palettes[this.paletteIndex][0];
                        final int outline = palettes[this.paletteIndex][2];
                        // When the row's second entry is -1 the gem is filled as two flat halves
                        // in the light colour instead of four shaded faces; the outline is drawn
                        // either way.
                        if (mid == -1) {
                            this.game.graphics.setColor(light);
                            this.game.graphics.fillTriangle(leftX, sideY, topX, topY, rightX, sideY);
                            this.game.graphics.fillTriangle(leftX, sideY, bottomX, bottomY, rightX, sideY);
                        } else {
                            this.game.graphics.setColor(light);
                            this.game.graphics.fillTriangle(leftX, sideY, topX, topY, centerX, centerY);
                            this.game.graphics.setColor(mid);
                            this.game.graphics.fillTriangle(rightX, sideY, topX, topY, centerX, centerY);
                            this.game.graphics.setColor(dark);
                            this.game.graphics.fillTriangle(rightX, sideY, bottomX, bottomY, centerX, centerY);
                            this.game.graphics.setColor(mid);
                            this.game.graphics.fillTriangle(leftX, sideY, bottomX, bottomY, centerX, centerY);
                        }
                        this.drawTriangleEdges(leftX, sideY, topX, topY, centerX, centerY, outline);
                        this.drawTriangleEdges(rightX, sideY, topX, topY, centerX, centerY, outline);
                        this.drawTriangleEdges(rightX, sideY, bottomX, bottomY, centerX, centerY, outline);
                        this.drawTriangleEdges(leftX, sideY, bottomX, bottomY, centerX, centerY, outline);
                    }
                    // A landing gem restarts the particle pool with sparkles at its offset.
                    if (this.particles[i][1] == 4) {
                        this.spawnParticles((short) this.particles[i][0], (short) GameView.randomInRange(0, 18), (byte) 6, 0, 2);
                    }
                    if (allDone && this.particles[i][1] > 0) {
                        allDone = false;
                    }
                }
                return allDone;
            }
        }
    }

    /**
     * Step 0 sets up the flames and returns false; later steps raise the flames and return true
     * once every countdown has reached 0.
     */
    private boolean drawFlameSpray(final int x, final int y) {
        switch (this.step) {
            case 0: {
                // Fixes the palette to row 4 for the rest of the effect.
                this.paletteIndex = 4;
                // Three bytes per flame: a horizontal offset within 8 * (count + 2) px, a vertical
                // jitter within 4 * (count + 2) px, and a staggered countdown from 10 + 2 * i.
                this.particles = new byte[this.count + 2][3];
                for (int i = 0; i < this.particles.length; ++i) {
                    this.particles[i][0] = (byte) GameView.randomInRange(-8 * (this.count + 2), 8 * (this.count + 2));
                    this.particles[i][1] = (byte) GameView.randomInRange(-4 * (this.count + 2), 4 * (this.count + 2));
                    this.particles[i][2] = (byte) (10 + i * 2 + GameView.randomInRange(0, 1));
                }
                return false;
            }
            default: {
                boolean allDone = true;
                for (int i = 0; i < this.particles.length; ++i) {
                    this.particles[i][2]--;
                    if (this.particles[i][2] > 4 && this.particles[i][2] < 10) {
                        final int flameX = x + this.particles[i][0];
                        // Flames rise 24 px per frame while the countdown runs 9 down to 5: 9 is
                        // drawn at y, 5 at y - 96, plus the jitter.
                        final int flameY = y - (9 - this.particles[i][2]) * 24 + this.particles[i][1];
                        this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                        this.game.graphics.fillTriangle(flameX, flameY + 52, flameX + 4, flameY + 22, flameX - 4, flameY + 22);
                        this.game.graphics.fillArc(flameX - 5, flameY + 10, 9, 22, 0, 360);
                        for (int k = 0; k < 2; ++k) {
                            this.game.graphics.fillRect(flameX + GameView.randomInRange(-5, 5), flameY + GameView.randomInRange(52, 60), GameView.randomInRange(1, 3), GameView.randomInRange(1, 3));
                        }
                        this.game.graphics.setColor(palettes[this.paletteIndex][2]);
                        this.game.graphics.fillTriangle(flameX, flameY + 40, flameX + 1, flameY + 24, flameX - 2, flameY + 24);
                        this.game.graphics.fillArc(flameX - 3, flameY + 12, 5, 20, 0, 360);
                    }
                    if (allDone && this.particles[i][2] > 0) {
                        allDone = false;
                    }
                }
                return allDone;
            }
        }
    }

    /**
     * Draws rotating ellipse rings of twelve 30 degree segments whose start angle advances 30
     * degrees per step, with a bright 10 degree head. Count 1 draws only the inner ring, count 2
     * only the outer one, count 3 both; the effect ends after step 16.
     */
    private boolean drawHalo(final int x, final int y) {
        int outerColor = palettes[this.paletteIndex][1];
        final int baseColor = palettes[this.paletteIndex][1];
        // one twelfth of each colour channel, used to fade the trail
        final int fadeStep = (0xff & baseColor) / 12 | (baseColor >> 8 & 0xff) / 12 << 8 | (baseColor >> 16 & 0xff) / 12 << 16;
        if (this.count > 1) {
            for (int segment = 11 + this.step; segment >= this.step; --segment) {
                outerColor -= fadeStep;
                this.game.graphics.setColor(outerColor);
                this.drawArcPair(x, y, 25, 11, segment * 30, 30, true);
            }
            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
            this.drawArcPair(x, y, 25, 11, 30 * this.step, 10, true);
        }
        if (this.count != 2) {
            int innerColor = palettes[this.paletteIndex][1];
            for (int segment = 11 + this.step; segment >= this.step; --segment) {
                innerColor -= fadeStep;
                this.game.graphics.setColor(innerColor);
                this.drawArcPair(x, y, 15, 6, segment * 30, 30, true);
            }
            this.game.graphics.setColor(palettes[this.paletteIndex][2]);
            this.drawArcPair(x, y, 15, 6, 30 * this.step, 10, true);
        }
        if (this.step > 16) {
            return true;
        }
        return false;
    }

    /**
     * Fills the top half of a topHeight ellipse, then a whole bottomHeight ellipse: starting at
     * 180 degrees with a 360 degree sweep covers the full ellipse, which lies over the lower half
     * of the first.
     */
    private void drawHalves(final int x, final int y, final int width, final int topHeight, final int bottomHeight, final int color) {
        this.game.graphics.setColor(color);
        this.game.graphics.fillArc(x - width / 2, y - topHeight / 2, width, topHeight, 0, 180);
        this.game.graphics.fillArc(x - width / 2, y - bottomHeight / 2, width, bottomHeight, 180, 360);
    }

    /**
     * Draws one leaf as a filled quad with an outline; mirrored swaps its corners left to right.
     */
    private void drawLeaf(final int x, final int y, final boolean mirrored) {
        if (mirrored) {
            this.drawQuad(x + 14, y + 1, x + 30, y, x + 10, y + 16, x, y + 30, 16777215, 12105912);
        } else {
            this.drawQuad(x, y, x + 15, y + 1, x + 20, y + 15, x + 30, y + 30, 16777215, 12105912);
        }
    }

    /**
     * Draws a smaller petal shape; mirrored swaps its corners left to right.
     */
    private void drawFlower(final int x, final int y, final boolean mirrored) {
        this.game.graphics.setColor(16777215);
        if (mirrored) {
            this.drawQuad(x + 3, y, x, y + 7, x + 7, y + 12, x + 15, y + 22, 16777215, 12105912);
        } else {
            this.drawQuad(x + 11, y, x + 15, y + 6, x + 8, y + 12, x, y + 22, 16777215, 12105912);
        }
    }

    /**
     * Fills two triangles that share the edge from corner 3 to corner 4, then outlines only the
     * edges from corners 1 and 2 to corner 4 in color2.
     */
    private void drawQuad(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int color, final int color2) {
        this.game.graphics.setColor(color);
        this.game.graphics.fillTriangle(x1, y1, x4, y4, x3, y3);
        this.game.graphics.fillTriangle(x2, y2, x4, y4, x3, y3);
        this.game.graphics.setColor(color2);
        this.game.graphics.drawLine(x1, y1, x4, y4);
        this.game.graphics.drawLine(x2, y2, x4, y4);
    }

    /**
     * Shapes 0 to 2 are line chevrons pointing left, down and right; shapes 3 to 5 are filled
     * darts pointing left, down and right; shape 6 is a longer downward dart used by the falling
     * arrows. Shapes without a case draw nothing.
     */
    private void drawArrow(final int x, final int y, final int shape) {
        switch (shape) {
            case 0: {
                this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                this.game.graphics.drawLine(x - 7, y, x, y - 5);
                this.game.graphics.drawLine(x - 7, y, x, y + 5);
                break;
            }
            case 2: {
                this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                this.game.graphics.drawLine(x + 7, y, x, y - 5);
                this.game.graphics.drawLine(x + 7, y, x, y + 5);
                break;
            }
            case 1: {
                this.game.graphics.setColor(palettes[this.paletteIndex][0]);
                this.game.graphics.drawLine(x, y + 4, x - 8, y);
                this.game.graphics.drawLine(x, y + 4, x + 8, y);
                break;
            }
            case 3: {
                this.drawQuad(x, y - 8, x, y + 8, x - 10, y, x - 17, y, palettes[this.paletteIndex][1], palettes[this.paletteIndex][0]);
                break;
            }
            case 4: {
                this.drawQuad(x - 12, y, x + 12, y, x, y + 6, x, y + 10, palettes[this.paletteIndex][1], palettes[this.paletteIndex][0]);
                break;
            }
            case 5: {
                this.drawQuad(x, y - 8, x, y + 8, x + 10, y, x + 17, y, palettes[this.paletteIndex][1], palettes[this.paletteIndex][0]);
                break;
            }
            case 6: {
                this.drawQuad(x - 12, y - 3, x + 12, y - 3, x, y + 20, x, y + 26, palettes[this.paletteIndex][1], palettes[this.paletteIndex][0]);
                break;
            }
        }
    }

    /**
     * Draws six falling streaks clipped to a 30 by 60 px window starting 100 px above y, and
     * returns true once step passes 20.
     */
    private boolean drawRain(final int x, final int y) {
        if (this.step > 20) {
            return true;
        }
        this.game.graphics.setClip(x - 15, y - 100, 30, 60);
        // Offset 4 decides when the pattern wraps: once it passes 100 all six offsets reset to
        // spriteTable row 3 together.
        if (this.offsets[4] > 100) {
            for (int i = 0; i < 6; ++i) {
                this.offsets[i] = BattleEffect.spriteTable[3][i];
            }
        }
        this.game.graphics.setColor(palettes[this.paletteIndex][0]);
        for (int i = 0; i < BattleEffect.spriteTable[0].length; ++i) {
            // Row 2 gives each streak's speed per frame, row 0 its x offset and row 1 its length.
            this.offsets[i] += BattleEffect.spriteTable[2][i];
            this.game.graphics.drawLine(x + BattleEffect.spriteTable[0][i], y - this.offsets[i], x + BattleEffect.spriteTable[0][i], y - this.offsets[i] - BattleEffect.spriteTable[1][i]);
        }
        // Resets the clip to the full screen, which also replaces any clip set before this call.
        this.game.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        return false;
    }

    /**
     * True while a particle pool is live; set by spawnParticles and cleared by updateParticles.
     */
    private boolean active = false;
    /**
     * Frames since the last spawnParticles call; the particle code stops pools on frame 8 or
     * later.
     */
    private short frame = 0;
    /**
     * Particle world positions, angles in degrees and lifetimes, each indexed [point][particle];
     * spawnParticles replaces all four together.
     */
    private short[][] xs = null;
    private short[][] ys = null;
    private short[][] angles = null;
    private byte[][] lifetimes = null;
    /**
     * Particle type from the last spawnParticles call, which picks the draw and motion rules.
     */
    private byte effectType;
    /**
     * World positions of the effect's points, one {x, y} per point; update draws each one
     * separately.
     */
    private short[][] points = null;
    /**
     * Frames since start, reset to 0 when mode 26 becomes mode 5; every mode's drawing is chosen
     * by it.
     */
    private short step = 0;
    /**
     * Frames since start or since the last sprite replay; getHitBoxes compares it with the kind's
     * hit tick.
     */
    private short timer = 0;
    /**
     * Row of palettes in use; colorIndex from start sets it and splash and flame modes override
     * it.
     */
    private byte paletteIndex = 0;
    /**
     * Jagged arc vertices for modes 9 and 22, indexed [arc][vertex]: x as offsets from the point,
     * y as screen coordinates.
     */
    private short[][] arcXs = null;
    private short[][] arcYs = null;

    /**
     * Ten rows of four packed colour values; drawing code takes entries 0 to 3 of the row chosen
     * by paletteIndex.
     */
    private static int[][] palettes = {
            {5055329, 6173555, 7029118, 7621000},
            {4210752, 8421504, 12632256, 15790062},
            {2228269, 4525911, 7617159, 9461408},
            {14431798, 14439734, 14447989, 16707310},
            {16746240, 16776996, 16777215, 16777215},
            {2097407, 2146559, 8454143, 12648447},
            {14474294, 16776996, 16645538, 16776176},
            {65329, 5701238, 16777215, 170908465},
            {45069, 58886, 10354571, 16777215},
            {16777215, 1713194, 2174517, 15003895},
    };

    /**
     * Scroll positions of the six rain streaks, advanced by drawRain and reset from spriteTable
     * row 3.
     */
    private int[] offsets = new int[6];
    /**
     * Four rows of six per-streak values for drawRain: row 0 x offsets, row 1 lengths, row 2
     * speeds, row 3 reset positions.
     */
    public static final byte[][] spriteTable = {{(byte) -12, (byte) -6, (byte) 0, (byte) 6, (byte) 10, (byte) 14},
            {(byte) 13, (byte) 21, (byte) 8, (byte) 26, (byte) 30, (byte) 16},
            {(byte) 6, (byte) 4, (byte) 8, (byte) 5, (byte) 3, (byte) 7},
            {(byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 6, (byte) 0}
    };
    /**
     * Copies of the four spriteTable rows, made with clone when the class loads, so writes to one
     * table's rows do not show in the other.
     */
    public static final byte[][] pulseTable = {(byte[]) spriteTable[0].clone(), (byte[]) spriteTable[1].clone(), (byte[]) spriteTable[2].clone(), (byte[]) spriteTable[3].clone()};

    /**
     * Set only by mode 24; spawnParticles then starts every set from point 0 and updateParticles
     * staggers and enlarges the particles.
     */
    private boolean doubled = false;
    /**
     * Twelve integer points on a circle of radius 5 (3 * 3 + 4 * 4 = 25), in order, so each index
     * step turns about 30 degrees; the swirl modes scale them by their radius.
     */
    private static int[][] ringOffsets = {
            {-5, 0}, {-4, 3}, {-3, 4},
            {0, 5}, {3, 4}, {4, 3},
            {5, 0}, {4, -3}, {3, -4},
            {0, -5}, {-3, -4}, {-4, -3},
    };
    /**
     * Countdown data for the falling arrows, gems and flames of modes 19, 10 and 11, shaped
     * [item][field] and rebuilt on each mode's step 0.
     */
    private byte[][] particles;
}
