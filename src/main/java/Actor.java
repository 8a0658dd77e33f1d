/*
 * Base state and per-frame logic for a moving, hittable actor. The state covers a position and
 * size in map pixels, a facing, a stat block kept in a byte array, and the hit, knockback and stun
 * animation. move() tests the next step against the map edges and negative tileData, and records
 * blocked directions in a bit mask that canMove() reads. update() dispatches to per-direction
 * hooks that subclasses override. applyHit() shows damage, starts a hit effect and sets a state
 * with its timers; advanceState() then runs that state one frame at a time and returns true when
 * it ends, while drawSprite() and drawExclamation() draw the matching visuals. All actors share
 * one static GameView, and stats pass through setStat/getStat as parity-checked 2- or 4-byte
 * little-endian values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
  /**
   * Direction codes index DIR_X and DIR_Y and double as the bit numbers that move() sets in the
   * blocked-direction mask.
   */
  public static final byte UP = 0, RIGHT = 1, DOWN = 2, LEFT = 3;
  /**
   * advanceState handles HURT, STUNNED, DEAD and SURPRISE; for any other state value it returns
   * false.
   */
  public static final byte HURT = 3, STUNNED = 4, DEAD = 5, SURPRISE = 7;
  /**
   * Unit step per direction: UP is (0,-1), so y grows downward on the map.
   */
  public static final byte[] DIR_X = { 0, 1, 0, -1 };
  public static final byte[] DIR_Y = { -1, 0, 1, 0 };
  /**
   * These names refer to the same two arrays, not copies.
   */
  public static final byte[] stepX = DIR_X, stepY = DIR_Y;
  /**
   * Shared by every actor and set only by the first constructor call.
   */
  public static GameView game = null;
  public int counter;
  public int[] animState = new int[5];
  public int[] stateTimers = new int[5];
  public int[] pauseTimers = new int[5];
  public int lives = 5;
  public int maxHp;
  public byte spriteType = 0;
  public byte jumpDelay = 30;
  public String label;
  //hitbox範圍
  public short[][] hitBoxes;
  public boolean hidden = false;
  public byte kind;
  boolean locked;
  /**
   * Stat block read and written by getStat/setStat at byte offsets; setData swaps in a different
   * array.
   */
  public byte[] data = new byte[50];
  public TileMap frame = null;
  public Image[][] images = null;
  public boolean visible = false;
  public String name;
  //動畫分組
  private int[] spriteIds = null;
  /**
   * Effect group from the last applyHit: groups below 4 start effect group+18 and use the
   * per-direction sprite table in drawSprite.
   */
  private byte spriteGroup;
  public short combo;//連段數
  public short posX,
    posY, mode,
    delta, width,
    height;
  /**
   * Knockback velocity in pixels per frame, applied by advanceState while in HURT.
   */
  private short velX,
    velY, targetY,
    spriteY;
  public byte hitOffset,
    speed, boundTop,
    boundRight, boundBottom, boundLeft,
    state, direction = RIGHT;
  int[] statusTimers = null, valueTable = null;
  byte[] bufferA = null, bufferB = null,
    bufferC = null, bufferD = null, bufferE = null, bufferF = null;
  boolean[] flagTable = null;
  public boolean animating = false;
  public Actor attacker = null;
  /**
   * flags holds one bit per blocked direction; lastDir picks the hit-effect frame and the launch
   * direction after a stun; moveTimer is the minimum number of knockback frames.
   */
  private byte flags, lastDir, moveTimer;
  /**
   * Direction of the current knockback, taken from the attacker's turnPhase.
   */
  byte knockDirection;
  protected byte turnPhase = 1;
  public byte timer;
  public byte command;
  /**
   * Frames left in DEAD before advanceState reports that the state is finished.
   */
  private short pauseTimer;
  /**
   * Counts SURPRISE shake frames.
   */
  private byte stepCount;
  public boolean stunned, flashing;
  public boolean walking;
  private short accel;

  static
  {
    final int[][] palettes =
    {
      /*0*/
      {5055329, 6173555, 7029118, 7621000},
      /*1*/
      {4210752, 8421504, 12632256, 15790062},
      /*2*/
      {2228269, 4525911, 7617159, 9461408},
      /*3*/
      {14431798, 14439734, 14447989, 16707310},
      /*4*/
      {16746240, 16776996, 16777215, 16777215},
      /*5*/
      {2097407, 2146559, 8454143, 12648447},
      /*6*/
      {14474294, 16776996, 16645538, 16776176},
      /*7*/
      {65329, 5701238, 16777215, 170908465}
    };
  }

  /**
   * Copies the sprite's margins, which are stored in the order left, top, right, bottom.
   */
  public final void setBounds(final TileMap sprite)
  {
    boundLeft = sprite.margins[0];
    boundTop = sprite.margins[1];
    boundRight = sprite.margins[2];
    boundBottom = sprite.margins[3];
  }

  /**
   * Builds at most one hitbox from the anchor selected by sprite[3]; anchor entries are x, y,
   * width and height.
   */
  public final void setHitbox(final TileMap map, final int[] sprite)
  {
    // An index of -1 means anchor 0, and the 0 is written back into the caller's array.
    if (sprite[3] == -1)
      sprite[3] = 0;
    // An exception here, such as an anchor index out of range, is swallowed and leaves hitBoxes as
    // it was.
    try
    {
      // Only an anchor with a positive width and height yields a hitbox; any other anchor clears
      // hitBoxes to null.
      if (map.anchors[sprite[3]][2] > 0 && map.anchors[sprite[3]][3] > 0)
      {
        hitBoxes = new short[1][4];
        hitBoxes[0][0] = (short)map.anchors[sprite[3]][0];
        hitBoxes[0][1] = (short)map.anchors[sprite[3]][1];
        hitBoxes[0][2] = (short)map.anchors[sprite[3]][2];
        hitBoxes[0][3] = (short)map.anchors[sprite[3]][3];

        // Only the player widens its hitbox by its reach bonus, and not when its kind is 2.
        if (this == game.player && game.player.kind != 2)
          hitBoxes[0][2] += game.player.getReachBonus();
      }
      else hitBoxes = null;
    } catch (Exception e)
    {
    }
  }

  public Actor(final GameView g)
  {
    // Only the first GameView passed in is kept; later ones are ignored.
    if (game == null)
      game = g;

    // Nine status timers start at -1.
    statusTimers = new int[9];
    for (byte k = 0; k < statusTimers.length; k++)
      statusTimers[k] = -1;

    frame = null;
  }

  /**
   * move() only ever sets bits, so without this call a direction stays blocked once it has been
   * flagged.
   */
  public final void clearFlags()
  {
    flags = 0;
  }

  public final void setFlag(final byte bit)
  {
    flags |= 1 << bit;
  }

  public final boolean isFlagClear(final byte bit)
  {
    return (flags & 1<<bit ) == 0;
  }
  /**
   * True while move() has not marked this direction as blocked since the last clearFlags.
   */
  public final boolean canMove(final byte bit) { return isFlagClear(bit); }

  protected int getSpeed()
  {
    return speed;
  }

  /**
   * Sets a direction flag when the next step would leave the map or hit blocking tiles, where
   * tileData < 0 blocks. It clamps the position to the obstacle edge, and walking actors slide
   * sideways around a partial obstacle.
   */
  public final void move()
  {
    // The method works on copies of the position and writes them back at the end; a clear path
    // leaves the position unchanged, since no step is added here.
    short posXTemp = posX,
      posYTemp = posY;
    final int ww = getWidth(),
      wh = getHeight();
    // Upward probes use only the bottom 8 pixel rows of the actor: posY + heightOffset is the top
    // of that foot strip.
    final short heightOffset = (short) (getHeight() - 8);
    byte speed_calc = (byte) getSpeed();

    boolean isMount = false;
    //騎乘時以偏移後的座標檢查
    if (this instanceof PlayerCharacter)
      if (game.player.mountSlot != -1)
      {
        // A mounted player is checked 15 pixels further left, and the shift is undone at the
        // write-back.
        posXTemp -= 15;
        isMount = true;
      }

    //此類坐騎只檢查地圖邊界
    if (this instanceof PlayerCharacter && game.player.mountSlot != -1
      && GameView.categoryOf(game.player.mountType) == 2)
    {
      // These mounts only flag the map edge they would cross; tiles are ignored and the position
      // is not clamped.
      switch (direction)
      {
        case UP:
          if (posYTemp + heightOffset + DIR_Y[direction] * getSpeed() <= 0)
            setFlag(UP);
          break;
        case RIGHT:
          if (posXTemp + DIR_X[direction] * getSpeed() + ww >= game.frameScreen.mapWidth)
            setFlag(RIGHT);
          break;
        case DOWN:
          if (posYTemp + DIR_Y[direction] * getSpeed() + wh >= game.frameScreen.mapHeight)
            setFlag(DOWN);
          break;
        case LEFT:
          if (posXTemp + DIR_X[direction] * getSpeed() <= 0)
            setFlag(LEFT);
          break;
      }
      return;
    }

    //检测边界
    switch (direction)
    {
      case UP:
        // Probe the row above at the left corner, centre and right corner of the foot strip; a
        // negative tileData value blocks.
        final boolean left1 = game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + 1, posYTemp + heightOffset + DIR_Y[direction] * getSpeed())] < 0;
        final boolean center1 = game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + ww / 2 - 1, posYTemp + heightOffset + DIR_Y[direction] * getSpeed())] < 0;
        final boolean right1 = game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + ww - 1, posYTemp + heightOffset + DIR_Y[direction] * getSpeed())] < 0;

        // At the map top, the foot strip is pinned at y=0 and UP is flagged.
        if (posYTemp + heightOffset + DIR_Y[direction] * getSpeed() <= 0)
        {
          posYTemp = (short) -heightOffset;
          setFlag(UP);
        }
          //2. 碰到方塊, 騎馬時僅判斷正中
        else if (isMount ? center1 : left1 && right1 && center1)
        {
          // tileIndex / tilesPerRow gives the blocking row r, and the top of the foot strip goes
          // to that row's bottom edge: for r=3, posY = 4*tileHeight - heightOffset.
          posYTemp = (short)(game.frameScreen.tileIndex(posXTemp, 
            posYTemp + heightOffset + DIR_Y[direction] * getSpeed()) / game.frameScreen.tilesPerRow * GameScreen.tileHeight + GameScreen.tileHeight - heightOffset);
          setFlag(UP);
        }
          //3. 左側有方塊時向右滑
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + 1, 
          posYTemp + heightOffset + DIR_Y[direction] * getSpeed())] < 0 && walking)
        {
          // Only the left corner is blocked and the actor is walking: snap to the row edge and
          // slide right by speed, staying at least one pixel inside the right map edge. The left
          // test comes first, so it also wins when both corners are blocked but the centre is
          // free.
          posYTemp = (short)(game.frameScreen.tileIndex(posXTemp, posYTemp + heightOffset + DIR_Y[direction] 
            * getSpeed()) / game.frameScreen.tilesPerRow * GameScreen.tileHeight + GameScreen.tileHeight - heightOffset);         
          posXTemp += DIR_X[RIGHT] * speed_calc;
          if (posXTemp + ww >= game.frameScreen.mapWidth)
              posXTemp = (short)(game.frameScreen.mapWidth - ww - 1);
        }
        //4. 右側有方塊時向左滑
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + ww - 1, posYTemp + heightOffset + DIR_Y[direction] * getSpeed())] < 0 && walking)
        {
          posYTemp = (short)(game.frameScreen.tileIndex(posXTemp, posYTemp + heightOffset + DIR_Y[direction] * getSpeed()) / game.frameScreen.tilesPerRow * GameScreen.tileHeight + GameScreen.tileHeight - heightOffset);          
          posXTemp += DIR_X[LEFT] * speed_calc;
          if (posXTemp < 0)
            posXTemp = 0;
        }

        break;
      case RIGHT:
        // At the map's right edge, the right side is aligned with mapWidth and RIGHT is flagged.
        if (posXTemp + DIR_X[direction] * getSpeed() + ww >= game.frameScreen.mapWidth)
        {
          posXTemp = (short) (game.frameScreen.mapWidth - ww);
          setFlag(RIGHT);
        }
          //1. 碰到柱子(上下都有方塊)
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + ww + DIR_X
          [direction] * getSpeed(), posYTemp + heightOffset)] < 0 && game.frameScreen.tileData
        [game.frameScreen.tileIndex(posXTemp + ww + DIR_X[direction] * getSpeed(), 
          posYTemp + wh - 1)] < 0)
        {
          // tileIndex % tilesPerRow gives the blocking column c, and the right side is placed on
          // its left edge: posX = c*tileWidth - width. This blocks only when both the strip top
          // and the bottom row are solid.
          posXTemp = (short) (game.frameScreen.tileIndex(posXTemp + ww + DIR_X[direction] * getSpeed(), posYTemp + heightOffset) % game.frameScreen.tilesPerRow * GameScreen.tileWidth - ww);
          setFlag(RIGHT);
        }
        //2. 攀牆(上方有方塊)
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + ww + DIR_X[direction] * getSpeed(), posYTemp + heightOffset)] < 0 && walking)
        {
          posXTemp = (short) (game.frameScreen.tileIndex(posXTemp + ww + DIR_X[direction] * getSpeed(), posYTemp + heightOffset) % game.frameScreen.tilesPerRow * GameScreen.tileWidth - ww);         
          // Only the upper probe is blocked: while walking, slide down by speed around the corner,
          // staying one pixel above the map bottom.
          posYTemp += DIR_Y[DOWN] * speed_calc;
          if (posYTemp + wh >= game.frameScreen.mapHeight)
            posYTemp = (short) (game.frameScreen.mapHeight - wh - 1);
        }
        //3. 攀牆(下方有方塊)
        else if (game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + ww + DIR_X
          [direction] * getSpeed(), posYTemp + wh - 1)] < 0 && walking)
        {
          posXTemp = (short) (game.frameScreen.tileIndex(posXTemp + ww + DIR_X[direction] * getSpeed(), posYTemp + heightOffset) % game.frameScreen.tilesPerRow * GameScreen.tileWidth - ww);
         
          // Only the lower probe is blocked: slide up instead, but not above y=0.
          posYTemp += DIR_Y[UP] * speed_calc;
          if (posYTemp < 0)
            posYTemp = 0;
        }
        break;
      case DOWN:
        final boolean left2 = game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + 1, posYTemp + wh + DIR_Y[direction] * getSpeed())] < 0;
        final boolean center2 = game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + ww / 2 - 1, posYTemp + wh + DIR_Y[direction] * getSpeed())] < 0;
        final boolean right2 = game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + ww - 1, posYTemp + wh + DIR_Y[direction] * getSpeed())] < 0;
        //1. 到達地圖下緣
        if (posYTemp + DIR_Y[direction] * getSpeed() + wh >= game.frameScreen.mapHeight)
        {
          // At the map bottom, the feet rest on mapHeight and DOWN is flagged.
          posYTemp = (short) (game.frameScreen.mapHeight - wh);
          setFlag(DOWN);
        }
        //2. 碰到方塊, 騎馬時僅判斷正中
        else if (isMount ? center2 : left2 && right2 && center2)
        {
          // The feet are placed on the top edge of the blocking row: row*tileHeight - height.
          posYTemp = (short)(game.frameScreen.tileIndex(posXTemp, posYTemp + DIR_Y
            [direction] * getSpeed() + wh) / game.frameScreen.tilesPerRow * GameScreen.tileHeight - wh);
          setFlag(DOWN);
        }
        //3. 左側有方塊時向右滑
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + 1, 
          posYTemp + DIR_Y[direction] * getSpeed() + wh)] < 0 && walking)
        {
          posYTemp = (short) (game.frameScreen.tileIndex(posXTemp, posYTemp + DIR_Y
            [direction] * getSpeed() + wh) / game.frameScreen.tilesPerRow * GameScreen.tileHeight - wh);          
          posXTemp += DIR_X[RIGHT] * speed_calc;
          if (posXTemp + ww >= game.frameScreen.mapWidth)
              posXTemp = (short)(game.frameScreen.mapWidth - ww - 1);
        }
        //4. 右側有方塊時向左滑
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + ww - 1, 
          posYTemp + DIR_Y[direction] * getSpeed() + wh)] < 0 && walking)
        {
          posYTemp = (short) (game.frameScreen.tileIndex(posXTemp, posYTemp + DIR_Y[direction] * getSpeed() + wh) / game.frameScreen.tilesPerRow * GameScreen.tileHeight - wh);          
          posXTemp += DIR_X[LEFT] * speed_calc;
          if (posXTemp < 0)
            posXTemp = 0;
        }
        break;
      case LEFT:
        if (posXTemp + DIR_X[direction] * getSpeed() <= 0)
        {
          posXTemp = 0;
          setFlag(LEFT);
        }
          //1. 碰到柱子(上下都有方塊)
        else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posXTemp + DIR_X[direction]
          * getSpeed(), posYTemp + heightOffset)] < 0 && game.frameScreen.tileData
        [game.frameScreen.tileIndex(posXTemp + DIR_X[direction] * getSpeed(), posYTemp + wh - 1)] < 0)
        {
          // The left side is placed on the right edge of the blocking column: (c+1)*tileWidth.
          posXTemp = (short)(game.frameScreen.tileIndex(posXTemp + DIR_X
            [direction] * getSpeed(), posYTemp + heightOffset) % game.frameScreen.tilesPerRow * GameScreen.tileWidth + GameScreen.tileWidth);
          setFlag(LEFT);
        }
        //2. 攀牆(上方有方塊)
        else if (game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + DIR_X
          [direction] * getSpeed(), posYTemp + heightOffset)] < 0 && walking)
        {
          posXTemp = (short)(game.frameScreen.tileIndex(posXTemp + DIR_X
            [direction] * getSpeed(), posYTemp + heightOffset) % game.frameScreen.tilesPerRow * GameScreen.tileWidth + GameScreen.tileWidth);
          posYTemp += DIR_Y[DOWN] * speed_calc;
          if (posYTemp + wh >= game.frameScreen.mapHeight)
            posYTemp = (short)(game.frameScreen.mapHeight - wh - 1);
        }
        //3. 攀牆(下方有方塊)
        else if (game.frameScreen.tileData[game.
          frameScreen.tileIndex(posXTemp + DIR_X
          [direction] * getSpeed(), posYTemp + wh - 1)] < 0 && walking)
        {
          posXTemp = (short) (game.frameScreen.tileIndex(posXTemp + DIR_X[direction] * getSpeed(), posYTemp + heightOffset) % game.frameScreen.tilesPerRow * GameScreen.tileWidth + GameScreen.tileWidth);
         
          posYTemp += DIR_Y[UP] * speed_calc;
          if (posYTemp < 0)
            posYTemp = 0;
        }
        break;
    }
    // The checked coordinates are written back; a mounted player's x is shifted back by 15.
    if (this instanceof PlayerCharacter) 
      if (game.player.mountSlot != -1)
      {
        //還原點座標
        posX = (short) (posXTemp + 15);
        posY = posYTemp;
        return;
      }
    posX = posXTemp;
    posY = posYTemp;
  }


  /**
   * Measures between the bottom-centre points of the two actors; dx squared plus dy squared is
   * passed to GameView.isqrt, so dx=3 and dy=4 pass 25.
   */
  public static int distance(final Actor first, final Actor second)
  {
    final int x1 = first.posX + first.width / 2,
      y1 = first.posY + first.getHeight();
    final int x2 = second.posX + second.width / 2,
      y2 = second.posY + second.getHeight();
    return GameView.isqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
  }

  /**
   * Does nothing here; subclasses override it.
   */
  public void onHit(final Actor source, final byte attackKind, final short skillId, final byte newState, final byte stateTimer, final byte element, final short damage, final boolean critical){}

  /**
   * For the player, the position before moving is saved as homeX/homeY; then the hook for the
   * current direction runs, and any other direction value runs no hook.
   */
  protected final void update()
  {
    if (this == game.player)
    {
      game.player.homeX = game.player.posX;
      game.player.homeY = game.player.posY;
    }
    // Each direction value selects its own hook.
    switch (direction)
    {
      case UP:
        moveUp();
        break;
      case RIGHT:
        moveRight();
        break;
      case DOWN:
        moveDown();
        break;
      case LEFT:
        moveLeft();
        break;
    }
  }

  /**
   * Returns false when this call changes no state: newState 6, a stateTimerValue of -100 on a
   * Monster, or positive damage to the player. Otherwise it returns true, even when damage is 0 or
   * less and nothing else changed.
   */
  protected final boolean applyHit(final Actor attacker, final byte attackKind, final short skillId, final byte newState, final byte stateTimerValue, final byte spriteGroup, final short damage)
  {
    // This is stored before the newState 6 check, so even an ignored hit changes the effect group
    // that drawSprite uses.
    this.spriteGroup = spriteGroup;

    if (newState == 6)
      return false;

    if (attacker instanceof PlayerCharacter)
      game.playHitSound((byte) (game.player.spriteType%2));

    this.attacker = attacker;
    // lastDir takes the attacker's facing, but for the player it is replaced by the player's own
    // turnPhase.
    if (attacker != null)
      lastDir = attacker.direction; //根據攻擊者的方向決定動畫方向
    //如果這個目標是玩家，記住他的方向。
    if (this == game.player)
      lastDir = game.player.turnPhase;
    if (damage == 0)
    {      
      // A damage of 0 displays 9998 instead of a number.
      game.showDamage((short) 9998, this, posX, posY, (byte)(this instanceof Monster ? 4 : 0)); 
    }
    else
    {            
      // Damage is shown negated; the last argument is 4 for monsters and 0 for every other actor.
      game.showDamage((short) (-damage), this, posX, posY, (byte)(this instanceof Monster ? 4 : 0));
    }
    //怪物狀態為 3 或計時值為 -100 時播放受擊動畫
    Monster mon;
    if (this instanceof Monster)
      if (((mon = (Monster) this).aiState == 3) || stateTimerValue == -100)
      {
        animating = true;
        if (animating)
        {
          // The effect is placed a third of the way down the body; group 2 starts effect 20, while
          // group 5 starts effect 5.
          spriteY = (short) (posY + height / 3);
          spriteIds = new int[5];
          spriteIds[1] = -1;

          if (spriteGroup < 4)
            game.effects.start(spriteGroup + 18, 0, spriteIds);
          else
            game.effects.start(spriteGroup, 0, spriteIds);
        }
        if (stateTimerValue == -100)
          return false;
      }
    if (damage > 0)
    {
      if (this == game.player) //如果目標是玩家
      {
        animating = true;
        // For the player, the effect starts at posY and the hit ends here, with no knockback, stun
        // or state change.
        spriteY = posY;
        spriteIds = new int[5];
        spriteIds[1] = -1;

        if (spriteGroup < 4)
          game.effects.start(spriteGroup + 18, 0, spriteIds);
        else
          game.effects.start(spriteGroup, 0, spriteIds);

        return false;
      }

      // With a null attacker, the previous knockDirection is reused.
      if (attacker != null)
        knockDirection = attacker.turnPhase; //根據攻擊者的朝向決定擊退方向

      // targetY is the vertical landing point: unchanged for sideways hits, 20 pixels lower for
      // DOWN and 20 pixels higher otherwise.
      if (knockDirection == RIGHT || knockDirection == LEFT)
        targetY = posY;
      else if (knockDirection == DOWN)
        targetY = (short) (posY + 20);
      else
        targetY = (short) (posY - 20);

      animating = true;

      switch (newState)
      {
        case HURT:
          // This sets 3 pixels per frame in the knock direction for at least 3 frames;
          // advanceState slows it by 1 each frame, so a sideways hit travels 3+2+1 = 6 pixels.
          velX = (short) knockDirection;
          accel = 0;
          switch (knockDirection)
          {
            case UP:
              velX = 0;
              velY = -3;
              break;
            case RIGHT:
              velX = 3;
              velY = 0;
              break;
            case DOWN:
              velX = 0;
              velY = 3;
              break;
            case LEFT:
              velX = -3;
              velY = 0;
              break;
          }
          moveTimer = 3; //時機
          break;
        case STUNNED:
          // advanceState counts timer down to end the stun.
          timer = stateTimerValue;
          stunned = true;
          break;
        case DEAD:
          // A non-negative value sets the pause; a negative one lengthens it by its size while the
          // pause is under 30, so 10 with -5 gives 15.
          if (stateTimerValue >= 0)
            pauseTimer = (short) stateTimerValue;
          else if (pauseTimer < 30)
            pauseTimer -= stateTimerValue;
          // combo counts repeated hits on an actor of kind 112 that is already in DEAD; any other
          // hit restarts it at 1.
          if (kind == 112 && state == DEAD)
          {
            combo++;
          }
          else
            combo = 1;
          flashing = true;
          break;
      }

      if (animating)
      {
        spriteY = (short) (posY + height / 3);
        spriteIds = new int[5];
        spriteIds[1] = -1;
        if (spriteGroup < 4)
          game.effects.start(spriteGroup + 18, 0, spriteIds);
        else
          game.effects.start(spriteGroup, 0, spriteIds);
      }

      // state changes only when damage is positive.
      state = newState;
    }

    return true;
  }

  /**
   * Draws the current hit effect relative to the camera and steps its animation; the effect stops
   * once spriteIds[4] reaches 0.
   */
  protected final void drawSprite()
  {
    try
    {
      if (animating)
      {
        int spriteIndex = 0, dx = 0, dy = 0;
        // Groups below 4 choose a frame and offset per hit direction: UP 6, DOWN 5, LEFT 2, and
        // RIGHT frame 0 with no offset. Other groups shift only for LEFT.
        if (spriteGroup < 4)
        {
          switch (lastDir)
          {
            case UP:
              spriteIndex = 6;
              dy = +20;
              break;
            case DOWN:
              spriteIndex = 5;
              dx = +20;
              break;
            case LEFT:
              spriteIndex = 2;
              dx = +28;
              break;
          }
        }
        else
        {
          switch (lastDir)
          {
            case LEFT:
              spriteIndex = 2;
              dx = +18;
              break;
          }
        }
        boolean drawSprite = false;
        // assistEffect 0 shows every effect, 2 shows none, and 1 shows only effects caused by the
        // player. Groups 4 and above are never drawn here, but they still advance, so they still
        // end.
        if (spriteGroup < 4)
        {
          if (SettingsPage.assistEffect == 0)
            drawSprite = true;
          else if (SettingsPage.assistEffect == 2)
            drawSprite = false;
          else if (SettingsPage.assistEffect == 1) //只剩下玩家的
          {
            if (attacker == game.player)
              drawSprite = true;
          }
        }
        //根據動畫分組顯示精靈
        if (drawSprite)
          game.effects.draw(posX + dx - game.player.cameraX, spriteY - game.player.cameraY
            + dy, game.effectImage, spriteIds, spriteIndex);
        //動畫分組繪製
        game.effects.advance(spriteIds);
        //動畫結束後停止播放
        if (spriteIds[4] == 0)
          animating = false;
      }
    } catch (Exception e)
    {
    }
  }

  /**
   * Runs one frame of the current state and returns true once that state has finished.
   */
  protected final boolean advanceState()
  {
    boolean couldMove;
    switch (state)
    {
      case HURT:
        // knockDirection is checked by parity: even values test the vertical knockback and odd values
        // test the horizontal one.
        if (knockDirection%2 == 0)
        {
          // Vertical knockback stops if the next y would leave the map, and also drops its landing
          // point if the target row is blocked at either corner or the centre.
          if (posY + velY + 1 < 0 || posY + velY + height - 1 > game.frameScreen.mapHeight)
          {
            velY = 0;
          }
          else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posX + velX + 1, targetY + velY + hitOffset)] < 0 || game.frameScreen.tileData[game.frameScreen.tileIndex(posX + velX + width - 1, targetY + velY + hitOffset)] < 0 || game.frameScreen.tileData[game.frameScreen.tileIndex(posX + velX + width / 2 - 1, targetY + velY + hitOffset)] < 0)
          {
            velY = 0;
            targetY = posY;
          }
        }
        else
        {
          // Horizontal knockback stops at the map edge, or when a corner or the centre is blocked
          // at the target row.
          if (posX + velX + 1 < 0 || posX + velX + width - 1 > game.frameScreen.mapWidth)
          {
            velX = 0;
          }
          else if (game.frameScreen.tileData[game.frameScreen.tileIndex(posX + velX + 1, targetY + hitOffset)] < 0 || game.frameScreen.tileData[game.frameScreen.tileIndex(posX + velX + width - 1, targetY + hitOffset)] < 0 || game.frameScreen.tileData[game.frameScreen.tileIndex(posX + velX + width / 2 - 1, targetY + hitOffset)] < 0)
          {
            velX = 0;
          }
        }

        posX += velX;
        posY += velY;

        // On reaching targetY, posY is pinned there; until then velY is adjusted by accel.
        if (posY >= targetY)
          posY = targetY;
        else
        {
          velY += accel;
          if (velY >= 0)
            accel--;
          else
            accel++;
        }

        if (state == HURT)
        {
          // Speed along the knock axis fades by 1 per frame; the state ends only when it reaches 0
          // and moveTimer has run out.
          moveTimer--;

          if (knockDirection == LEFT || knockDirection == RIGHT)
          {
            if (velX > 0)
              velX--;
            else if (velX < 0)
              velX++;

            couldMove = velX == 0 && moveTimer <= 0;
          }
          else
          {
            if (velY > 0)
              velY--;
            else if (velY < 0)
              velY++;

            couldMove = velY == 0 && moveTimer <= 0;
          }
        }
        else
          couldMove = false;

        return couldMove;
      case STUNNED:

        // When a stun ends, only a Monster hit by the player gets a follow-up chosen by command;
        // every other actor simply finishes.
        timer--;
        if (timer <= 0)
        {
          if (this instanceof Monster && attacker == game.player)
          {
            //击飞后续动作
            switch (command)
            {
              case 1:
              case 2:
                {
                  // Command 1 launches 3 pixels per frame for 3 frames and command 2 launches 8
                  // pixels for 10 frames, both in lastDir, by switching to HURT.
                  int dist = 3, steps = 3;
                  if (command == 2)
                  {
                    dist = 8;
                    steps = 10;
                  }
                  velX = (short) lastDir;
                  knockDirection = lastDir;
                  accel = 0;
                  switch (lastDir)
                  {
                    case 0:
                      velX = 0;
                      velY = (byte) -dist;
                      break;
                    case 1:
                      velX = (short) dist;
                      velY = 0;
                      break;
                    case 2:
                      velX = 0;
                      velY = (short) dist;
                      break;
                    case 3:
                      velX = (byte) -dist;
                      velY = 0;
                      break;
                  }
                  moveTimer = (byte) steps;
                  state = HURT;
                }
                return false;
              case 3:
                // Command 3 starts the shake below within this same frame.
                state = SURPRISE;
                stepCount = 0;
                break;
              default:
                return true;
            }
            break;
          }
          else
          {
            return true;
          }
        }
        return false;
      case DEAD:

        // When stat 16 is 0 or below, the pause is cut to 0, so the state ends this frame.
        if (getStat((byte) 16) <= 0)
          pauseTimer = 0;
        pauseTimer--;
        if (pauseTimer <= 0)
          return true;
        return false;
      case SURPRISE:
        break;
      default:
        return false;
    }

    // SURPRISE shakes x by 2 pixels, left or right by frame parity, and ends on the fifth step.
    stepCount++;

    posX += GameScreen.frameCounter % 2 == 0 ? 2 : -2;

    if (stepCount > 4)
      return true;
    return false;
  }

  /**
   * Shows a yellow "!" above an actor in DEAD while stat 16 is above 0, raised 3 pixels on every
   * sixth frame.
   */
  public final void drawExclamation()
  {
    if (state == DEAD)
      if (getStat((byte) 16) > 0)
      {
        game.graphics.setColor(0xFFFF00);
        game.graphics.drawString("!", posX + 6 - game.player.cameraX, posY - 6 - 
          game.player.cameraY + (GameScreen.frameCounter % 6 == 0 ? -3 : 0), Graphics.BOTTOM | Graphics.HCENTER);
      }
  }


  public final void setTileMap(final TileMap sprite)
  {
    frame = sprite;
  }

  protected void moveUp() {}

  protected void moveDown() {}

  protected void moveLeft() {}

  protected void moveRight() {}

  public int getHeight()
  {
    return height;
  }

  public int getWidth()
  {
    return width;
  }

  public final void setData(final byte[] data)
  {
    this.data = data;
  }

  public final void addStat(final byte index, final int dataAdd)
  {
    // Adds with no upper clamp of its own; setStat applies the caps for stats 24 and 26.
    setStat(index, getStat(index) + dataAdd);
  }

  public final void subtractStat(final byte index, final int dataMinus)
  {
    // Floors the result at 0, so 3 minus 5 stores 0.
    final int value = getStat(index) - dataMinus;
    final int result = value <= 0 ? 0 : value;
    setStat(index, result);
  }

  /**
   * Stats at index 0, 4, 16 and 20 use 4 bytes and all others use 2, stored little-endian from the
   * index. Negative values are stored as 0.
   */
  public final void setStat(final byte index, int value)
  {
    // Each stat occupies consecutive bytes starting at its index: 4 bytes at offsets 0, 4, 16 and
    // 20, and 2 bytes elsewhere.
    final byte bits = (byte) (2 + ((index == 4 || index == 0 ||
      index == 16 || index == 20) ? 2 : 0));
    final byte[] data = this.data;
    value = value < 0 ? 0 : value;
    int curExp = 0;

    switch (index)
    {
      // Stat 24 is capped by stat 26 when that value is positive: 120 with stat 26 at 100 stores
      // 100.
      case 24:
        //不得超過索引 26 的值
        curExp = getStat((byte) 26);
        if (curExp > 0 && value > curExp)
          value = curExp;
        break;
      case 26:
        if (value > 9999)
          value = 9999;
        break;
    }
    // encode adds the parity bits: 5 in 2 bytes becomes 0x800B, stored as 0x0B then 0x80.
    int option = encode(value, bits);

    for (int k = bits - 1; k >= 0; --k)
      data[index + k] = (byte) (option >> k * 8);
  }

  /**
   * Reads the bytes setStat wrote and decodes them; a stat whose parity check fails reads as 0.
   */
  public final int getStat(final byte index)
  {
    int value, total, option = 0;
    final byte fixIndex = (byte) (2 + ((index == 4 || index == 0
      || index == 16 || index == 20) ? 2 : 0));
    final byte[] data = this.data;
    int k = fixIndex - 1;
    for (byte index2 = index; k >= 0; --k)
    {
      // This reassembles the bytes as unsigned by adding 256 to negative bytes. The loop runs from
      // the last byte to the first, so the last byte ends up highest.
      total = ((option <<= 8) + data[k + index2]);
      value = total + (data[k + index2] < 0 ? 256 : 0);
      option = value;
    }
    return decode(option, fixIndex);
  }

  /**
   * Counts set bits with parallel sums over pairs, nibbles and then bytes; the final mask 0x3f
   * keeps a total from 0 to 32.
   */
  private static int bitCount(final int value)
  {
    int p01 = value - ((value >> 1) & 0x55555555);
    p01 = (p01 & 0x33333333) + ((p01 >> 2) & 0x33333333);
    p01 = (p01 + (p01 >> 4)) & 0x0f0f0f0f;
    p01 = p01 + (p01 >> 8);

    return ((p01 + (p01 >> 16)) & 0x3f);
  }

  /**
   * Shifts the value left by one and sets one parity bit per half so that each half has an odd
   * number of set bits: bits 15 and 0 for mode 2, bits 31 and 0 for mode 4. Values must fit in 14
   * bits for mode 2, or 30 bits for mode 4, to come back intact from decode.
   */
  public static int encode(final int value, final int mode)
  {
    int result = value << 1;
    if (((mode == 2 ? bitCount((result) & 0x0000ff00) : bitCount(result & 0xffff0000)) & 0x1) == 0)
    {
      if (mode == 4)
        result |= 1 << 31;
      else
        result |= 1 << 15;
    }

    if (((mode == 2 ? bitCount((result) & 0x000000ff) : bitCount(result & 0x0000ffff)) & 0x1) == 0)
      result |= 0x1;

    return result;
  }

  /**
   * Returns 0 unless both halves have odd parity; otherwise it masks off the parity bits and
   * shifts right, so 0x800B gives 5.
   */
  public static int decode(final int value, final int mode)
  {
    if (mode == 2)
    {
      if ((bitCount(value & 0x0000ff00) & 0x1) != 0 && (bitCount((value) & 0x000000ff) & 0x1) != 0)
        return (value & (0x7fff & 0xfffe)) >> 1;
      return 0;
    }
    else
    {
      if ((bitCount(value & 0xffff0000) & 0x1) != 0 && (bitCount(value & 0x0000ffff) & 0x1) != 0)
        return (value & (0x7fffffff & 0xfffffffe)) >> 1;
      return 0;
    }
  }
}
