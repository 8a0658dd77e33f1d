/*
 * Runs the local player one tick at a time as a state machine keyed on kind. updateAndDraw picks
 * the animation for the current kind, advances the melee combo, casts, the launched projectile and
 * hurt recovery, resolves hits, and then draws the sprite, arrows and status overlays. Input
 * handlers such as startMoveAction, pressSlotKey and toggleAutoBattle mostly change kind and
 * flags, and updateAndDraw, updateChase and followRoute act on them on later ticks. A skill goes
 * from beginSkill through a short cast flash (kind 17) or a timed cast (kind 9) to releaseSkill,
 * and then to kind 2, where the projectile launches and resolveHits tests hit boxes against
 * monsters and scene objects and sends the hits through PacketSender. The static tables stay null
 * until loadSkillTable runs, and hasStat, getStatLevel and getStatValue need loadStats first. A
 * screen tap runs findPath, whose tile route startAutoRoute turns into pixel waypoints that
 * followRoute walks.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The local player's character: it owns movement, camera follow, the melee combo, casting and
 * launching skills, the hotbar slots, item use and cooldowns, and tap-to-walk auto routing. It
 * also holds the item and skill tables that loadSkillTable loads once for all instances.
 */
public final class PlayerCharacter extends Actor {
    public static String[] factionNames = {"\u5c11\u6797", "\u6b66\u5f53", "\u4e10\u5e2e", "\u5ce8\u5d4b"};
    public static String[] factionDescriptions = {"\u5c11\u6797:\u6b66\u6797\u6cf0\u6597.\u5f1f\u5b50\u6ce8\u91cd{\u5916\u529f}\u4fee\u70bc,\u8eab\u8eaf{\u575a\u5982\u94a2\u94c1}.",
            "\u6b66\u5f53:\u9053\u5bb6\u6b63\u5b97.\u6b66\u5b66\u591a\u4ee5{\u5185\u529f}\u4f24\u654c,\u8bb2\u7a76\u501f\u529b\u6253\u529b.",
            "\u4e10\u5e2e:\u5929\u4e0b\u7b2c\u4e00\u5927\u5e2e.\u9547\u5e2e\u7edd\u5b66\u964d\u9f99\u5341\u516b\u638c,\u6253\u72d7\u68d2\u6cd5\u7686\u4e3a{\u5916\u529f}\u4e4b\u5dc5\u5cf0\u6b66\u5b66.",
            "\u5ce8\u7709:\u5dfe\u5e3c\u4e0d\u8ba9\u987b\u7709. \u6b66\u5b66\u591a\u4ee5{\u5185\u529f}\u5316\u89e3\u654c\u4eba\u4f24\u5bb3,\u5176{\u533b\u672f}\u4e5f\u4e3a\u6b66\u6797\u4e00\u7edd."};
    /**
     * Holds the projectile of the current skill. The kind 2 branch of updateAndDraw calls setup
     * and start on it at the launch tick, checkPendingAttack advances it each tick, resolveHits
     * reads its hit boxes, and resetAction stops it by clearing running.
     */
    BattleEffect primaryMover = null;
    BattleEffect secondaryMover = null;
    /**
     * While true, updateAndDraw advances secondaryMover once per tick, and it clears this flag on
     * the tick that update returns true.
     */
    boolean moverActive = false;
    byte stateTag = 0;
    public boolean isPassenger = false;
    /**
     * Ticks left for the facing arrow. startMoveAction sets it to 45, and updateAndDraw subtracts
     * one before it checks, drawing the arrow while the value is above 0. The arrow therefore
     * shows for 44 ticks after each move starts.
     */
    private byte effectTimer = 0;
    /**
     * Compared with posX and posY in the mounted kind 1 branch of updateAndDraw. When the player
     * stands exactly on this point, the mount frame interval is asked for the not-moving case.
     */
    public short homeX;
    public short homeY;
    /**
     * doubleTapFlag is the auto-run toggle that a quick second press sets in startMoveAction.
     * While it is set, autoWalk is 0 and no chase key is held, updateAndDraw repeats
     * startMoveAction with the last tapped direction every tick. toggleAutoBattle and die clear
     * it, and stopIfIdle will not stop the player while it is set.
     */
    public boolean doubleTapFlag;
    public boolean doubleTapDone;
    /**
     * Filled by showMessageBox with the wrapped lines, the chosen color and the time of posting.
     */
    public boolean hasMessage;
    public String[] messageLines;
    public int messageColor;
    public long messageTime;
    /**
     * The direction of the last press and its time in milliseconds, used to spot a second press
     * within 400 ms. A time of 0 means no press is waiting.
     */
    public byte lastTapButton;
    public long lastTapTime;
    /**
     * Five-element animation states for game.spriteMap. Each keeps its own running id in index 1
     * and its end marker in index 4. castFlashAnim drives kind 17, chargeEffectAnim drives kind 9,
     * and effectAnim drives the slash of a melee step, which effectPlaying keeps drawn until it
     * ends.
     */
    private int[] castFlashAnim = new int[5];
    private int[] chargeEffectAnim = new int[5];
    private int[] effectAnim = new int[5];
    private boolean effectPlaying;
    /**
     * Indexed [classId][spriteType][comboStep]. Each entry packs two values. The high byte is the body
     * frame type that startAttack passes to getFrame, and the low byte is the effect frame base
     * that getFrameIndex uses. For example, 2305 gives 2305 >> 8 = 9 and (byte) 2305 = 1. The row
     * length is the combo length, which is 3 in every row here.
     */
    public static final short[][][] frameTable = {{{2305, 3072, 1538}, {4353, 3072, 1538}, {2304, 3073, 1538},
            {2304, 3073, 1538}}, {{2305, 3072, 1538}, {3073, 4352, 1538}, {2304, 3073, 1538}, {2305, 3072, 1538}}};
    /**
     * Eight one-character tags. render indexes them by game.pkMode to draw the bracketed mode
     * above the name.
     */
    public static final String[] modeShortNames;
    /**
     * toggleAutoBattle flips it, and a queued skill or item sets it when it restarts the combo.
     * While it is true, cancelAutoBattle does nothing.
     */
    public boolean autoAttack = false;
    /**
     * Set for the melee combo and for a released skill. While it is set, getSpeed returns 2,
     * stopIfIdle and cancelAutoBattle hold off, and updateAndDraw resolves hits every tick for
     * kinds other than 2. Outside net mode, startMoveAction also ignores presses.
     */
    public boolean isBusy = false;
    /**
     * While set, beginSkill and startMoveAction do nothing, startAutoRoute refuses with a tip, and
     * transport items are refused with a dialog.
     */
    public boolean isStalling = false;
    public boolean reservedFlag = false;
    public byte reservedByte = 0;
    public byte animFrame = 0;
    /**
     * Ticks left after a combo step ends. It is set to 4 when a step finishes and counted down
     * once per tick. startAttack keeps the current step only while this is above 0, so an attack
     * within 4 ticks continues the combo and a later one starts again at step 0.
     */
    private byte cooldown = 0;
    /**
     * Checked when a combo step ends. If it is set, the next step starts at once. If it is clear,
     * the finished step is reported and the player stops. cancelAutoBattle clears it, and
     * toggleAutoBattle, updateChase and a queued action set it.
     */
    public boolean autoAttackPending = false;
    public boolean isCasting = false;
    /**
     * Marks that a skill or item was used during the melee combo. When the skill ends, or right
     * after the item is used, it is cleared, auto attack is turned on and the combo restarts.
     */
    private boolean queuedAction = false;
    /**
     * castElapsed rises from 0 by speedFactor on each tick of a timed cast, and castDuration is
     * the target count taken from chargeTicks. releaseSkill runs on the tick the two are equal,
     * and castDuration then becomes -1 so the cast step stops. Example: chargeTicks 20 draws the
     * bar for 20 ticks and releases on the 21st.
     */
    public short castElapsed = 0;
    public short castDuration = 100;
    /**
     * Private and left at 1 in this class, so castElapsed steps one tick at a time and the cast
     * bar lasts castDuration ticks.
     */
    private byte speedFactor = 1;
    /**
     * The skill id of the current or last skill. releaseSkill, the kind 2 branch and every
     * cast-stop block use it to index the static tables. resetAction sets it to -1 just before
     * beginSkill assigns the new id.
     */
    private short targetId;
    /**
     * skillName is the name render draws under the player. skillNameTimer counts frames from the
     * release, and render shows the name while the incremented count stays below 16, which is 15
     * frames.
     */
    private String skillName;
    private byte skillNameTimer;
    /**
     * Copied from targetsEnemy in beginSkill. When it is false, resolveHits builds no skill boxes,
     * so the projectile hits nothing.
     */
    private boolean hitsEnemies;
    /**
     * skillType is the body sprite type shown during kind 2, taken from itemSlot. skillPower and
     * skillColor come from itemCategory and itemQuality and are handed to primaryMover.start.
     */
    private byte skillType;
    private byte skillPower;
    /**
     * Cleared by resetAction. It is also cleared on the attacker when this character leaves the
     * hurt state.
     */
    Actor lockedTarget;
    private byte skillColor;
    /**
     * Two bytes from getSkillOffset. Index 0 is the distance along the facing and index 1 is the
     * sideways shift, which is zero when facing up or down. The launch in kind 2 turns them into x
     * and y for the facing. For example, {20, 6} facing left gives dirX -20 and dirY 6.
     */
    private byte[] skillOffset;
    /**
     * Copied from itemGroup. A value of 1 makes the skill single-target: pendingTarget pins the
     * first monster hit, and attackNearby and attackArea stop after their first hit.
     */
    private byte skillKind;
    /**
     * Set only when the skill sits on the hotbar as a skill, as the absolute value of pointCounts.
     * Otherwise the previous value stays. It is passed to primaryMover.start and to hitObject.
     */
    private byte skillLevel;
    byte selectedIndex = -1;
    byte facing;
    short rank;
    short points;
    /**
     * The first monster a single-target skill hit during the current resolve, so hits on other
     * monsters are skipped. checkPendingAttack clears it after every projectile update, and
     * resetAction clears it for a new skill.
     */
    Actor pendingTarget;
    /**
     * skillAnimDone stops the kind 2 branch from setting the skill frame again once it has played.
     * skillPending is true from the launch tick until the projectile reports that it has stopped.
     */
    private boolean skillAnimDone = false;
    private boolean skillPending = false;
    private short actionProgress;
    /**
     * Parallel arrays read by loadStats, where each entry has an id in statIds, a code in statKeys
     * and a level in statLevels. They are null until loadStats runs, and hasStat, getStatLevel and
     * getStatValue read them without a null check.
     */
    private short[] statIds = null;
    private byte[] statLevels = null;
    private byte[] statKeys = null;
    /**
     * The sprite box in pixels, which the static block sets to 14 by 38. It places the camera, the
     * name, the arrows and the overlays, and getWidth and getHeight add 30 and 18 to it while
     * mounted. baseSpeed, set to 6, is the walking speed before getSpeed adjusts it.
     */
    public static byte frameWidth;
    public static byte frameHeight;
    public static byte baseSpeed;
    /**
     * The crit result of the latest monster hit in attackNearby. It decides how a hit on
     * attackTarget is dealt.
     */
    private boolean hitRoll = false;
    /**
     * The monster a critical hit locked onto. A crit applies to it only when no target is held or
     * it is the same monster, and later hits on it take the branch that uses hitFlash or effect -5
     * instead of the plain hit. The hurt state clears it when it points at this character.
     */
    Actor attackTarget = null;
    public int experience;
    /**
     * canLevelUp compares stat 4 with statLimit / statDivisor, so with the defaults of MAX_VALUE /
     * 1 it stays false until the pair is set. Example: limit 1000 with divisor 2 needs stat 4 of
     * at least 500.
     */
    int statLimit = Integer.MAX_VALUE, statDivisor = 1;
    public boolean isInvincible;
    /**
     * canUseTransport gates the transport use types 17 and 80. canAct gates skills,
     * toggleAutoBattle and cancelAutoBattle.
     */
    public boolean canUseTransport = true;
    public boolean canAct = true;
    /**
     * Top-left corner of the visible area in map pixels, so a screen position is posX - cameraX
     * and posY - cameraY. scrollCamera and centerCamera keep it inside the map, and it is copied
     * to the scene camera while that camera is locked.
     */
    public short cameraX;
    public short cameraY;
    /**
     * Either 0 or 1, and the first index into frameTable. Class 1 adds 21 to sprite types in
     * adjustSpriteIndex and 9 to effect frames in getFrameIndex.
     */
    public byte classId;
    public byte sexCode, roleCode;
    public boolean genderFlag;
    /**
     * A bit set tested with ChatMenuListener.hasStatus. getSpeed reads statuses 1, 2 and 9, and
     * updateAndDraw draws an overlay for statuses 13, 1, 2, 23, 16, 3, 22, 24, 12 and 9.
     */
    public int statusFlags;
    /**
     * Seven buff slots. The constructor starts every timer at -1.
     */
    int[] buffTimers;
    byte[] buffLevels;
    boolean[] buffActive;
    /**
     * Sized by ChatMenuListener.statCount, and statusCount counts the entries in use.
     */
    byte[] statusIds = new byte[ChatMenuListener.statCount];
    byte statusCount = 0;
    /**
     * Drawn as a kill and death line above the name while view.showKillCount is set.
     */
    public short killCount;
    public short deathCount;
    /**
     * A guildId of -1 means no guild. The guild name is drawn only for ids of 0 and above, and the
     * leader icon and the guild item uses need a guild and isGuildLeader. A teamId below 0 makes
     * isTeamMember false, and isRiding and getSpeed use it to find the partner mount.
     */
    public String guildName = "";
    boolean isGuildLeader = false;
    int guildId = -1;
    int teamId = -1;
    boolean inTeam, inGroup, groupLeader;
    String inviteCode = "";
    /**
     * Icon and state flags. render draws an icon for hasFlagA, for hasFlagB together with
     * hasFlagE, and for hasFlagD. updateAndDraw clears hasFlagF and hasFlagG on each tick unless
     * the player is locked.
     */
    boolean hasFlagB = false;
    boolean hasFlagC = false;
    boolean hasFlagE = false;
    boolean hasFlagA = false;
    boolean hasFlagD = false;
    boolean hasFlagF = false;
    boolean hasFlagG = false;
    /**
     * When false, startMoveAction, toggleAutoBattle, cancelAutoBattle and stopIfIdle do nothing.
     */
    public boolean isEnabled = true;
    byte flagValueA = 0;
    byte flagValueB = 0;
    short flagValueC;
    /**
     * A mountSlot of -1 means not mounted. While mounted, getSpeed gives 0 when mountEnergy is
     * used up, and mountType picks the speed bonus and the frame interval. Only ride kinds 2 and 3
     * allow skills, auto battle and chasing.
     */
    public int mountSlot = -1;
    public int pendingMountId = -1;
    public int mountEnergy = 0;
    public int pathCounter = 0;
    public byte mountType = 0;
    int minDistance = 9999;
    /**
     * Holds nine entries. Entry 0 also decides the hit element, as attributes[0] % 4, in
     * resolveHits and attackArea.
     */
    private int[] attributes = new int[9];
    /**
     * Passed together with attributes to drawCharacter on every tick.
     */
    private byte[] attributeLevels = new byte[9];
    /**
     * setSlot turns a skill id of maxSkillId or higher into an empty slot, so with 100 the valid
     * skill ids are 0 to 99.
     */
    private static byte maxSkillId;
    /**
     * Tables filled by loadSkillTable, one row per skill or item id. They are sized to the largest
     * id plus one so that an id indexes them directly, and row 0 keeps its defaults.
     */
    private static String[] itemNames;
    private static short[][] prerequisites;
    private static byte[][] prerequisiteLevels;
    private static byte[] itemLevelReq;
    /**
     * A value of 8 or more makes a timed cast lasting that many ticks. Below 8, the skill plays
     * the short cast flash instead.
     */
    private static byte[] chargeTicks;
    private static short[] itemBaseValue;
    private static byte[] itemGroup;
    private static byte[] friendlyFlags;
    private static byte[] itemSlot;
    private static byte[] itemCategory;
    private static byte[] itemQuality;
    private static byte[] itemSkillA;
    private static byte[] itemSkillB;
    /**
     * The kind 2 tick on which the projectile launches. actionProgress starts at 0 and is checked
     * before it is incremented, so a value of 3 launches on the fourth tick of the action.
     */
    private static byte[] launchTicks;
    private static byte[] itemRange;
    private static byte[] hitTicks;
    private static byte[] hitBoxAlong;
    private static byte[] hitBoxSide;
    private static byte[] hitBoxLength;
    private static byte[] hitBoxBreadth;
    /**
     * A value of 72 turns the skill into the hop. releaseSkill then enters kind 5 instead of kind
     * 2, and resolveHits uses a fixed 35 by 35 box.
     */
    private static byte[] itemBindType;
    private static byte[] itemUseType;
    private static byte[] itemEffect;
    private static byte[] itemKind;
    /**
     * The full cooldown in ticks that releaseSkill gives a skill. readByte stores it signed, so a
     * file value of 128 or more comes back negative. drawSkillCooldown divides by it to size the
     * overlay.
     */
    private static byte[] recoveryTimes;
    /**
     * Remaining cooldown per skill id. It is shared by all instances and drawn by drawSkillCooldown. A
     * value above 0 blocks the skill in pressSlotKey.
     */
    public static short[] skillCooldowns;
    /**
     * When above 0, drawSkillCooldown fills the icon for one frame and sets it back to 0.
     */
    public static short[] skillReadyFlash;
    private static byte[] itemSubtype;
    /**
     * Its absolute value becomes skillLevel in beginSkill.
     */
    private static byte[] pointCounts;
    /**
     * Multiplied by the proc level in rollSkillProcA and rollSkillProcB to give a percent chance.
     */
    private static byte[] itemProcRate;
    public static boolean[] itemHasEffect;
    /**
     * Picks the cast feedback: 1 and 2 start a cast bar in different colors, 3 starts a screen
     * shake, and any other value shows none. The same value picks what is stopped when the cast
     * ends or is cut.
     */
    private static byte[] itemCastStyle;
    /**
     * Passed to primaryMover.setup when the projectile launches.
     */
    private static boolean[] repositionableFlags;
    /**
     * The kind 2 action ends once actionProgress reaches this value, and updateChase waits until
     * then before it chases again.
     */
    private static byte[] itemMaxProgress;
    /**
     * When above 0, releasing this skill puts other hotbar skills on cooldown as well.
     */
    private static byte[] itemSharedCooldown;
    /**
     * When above 0, skill hits use hit type 4 with this value as the effect instead of hit type 3.
     */
    private static byte[] itemHitEffect;
    private static byte[] repeatCounts;
    private static byte[] screenEffects;
    private static byte[] screenEffectChances;
    private static byte[] hitCommands;
    private static byte[] itemCritChance;
    private static byte[] damageTypes;
    private static byte[] elementIds;
    /**
     * Hop counter. updateMovement moves while it is below 45 and adds actionStep after each move,
     * so with actionStep 10 it runs 0, 10, 20, 30, 40, 50, which gives five movement ticks. From
     * 45 on, the kind 5 branch resolves hits on every tick until the hop frame ends.
     */
    private byte sequenceTick = 0;
    /**
     * The hop step size. getSpeed returns it in kind 5 and sequenceTick advances by it.
     */
    static byte actionStep;
    /**
     * Indexed by turnPhase to pick the idle sprite type: 0 when turnPhase is 0 and 1 otherwise.
     * getFrame then adjusts that type for the direction.
     */
    public static final byte[] directionToRow;
    public static final String[] elementNames;
    /**
     * The last mode sent by sendMode, which stores it before it writes the packet.
     */
    public int combatMode = 0;
    public int primaryColor = 16777215;
    public int secondaryColor = 0;
    public byte colorShift;
    /**
     * The index passed to game.nameColor for the name and for the mode tag.
     */
    public int nameColorIndex = 0;
    /**
     * highlighted keeps the HUD shaking by resetting its shake time on each tick. nameBlink makes
     * the kill line and the guild name switch color every 20 frames.
     */
    boolean highlighted, nameBlink;
    /**
     * Passed as the hit effect on a critical hit and on a repeated hit on attackTarget.
     */
    byte hitFlash;
    /**
     * Only entry 0 is read, as the palette argument of drawCharacter.
     */
    byte[] paletteIndices = new byte[1];
    int actorId;
    public int colorMask = -1;
    public long lastRefresh = 0L;
    public byte flagAShift;
    public byte flagBShift;
    /**
     * Maps where render hides the mode tag and attackNearby shows no damage numbers for map
     * monsters.
     */
    private static int[] specialMapListA;
    private static int[] specialMapListB;
    public int statBonusMount = 0;
    public int statBonusSkill = 0;
    public int statBonusAttack = 0;
    public int statBonusDefense = 0;
    public int statBonusA, statBonusB, statBonusC, statBonusD, statBonusE, statBonusF, statBonusG;
    public int npcIndex = 0;
    public int rowOffset = 0;
    public int targetRow = 0;
    /**
     * isAutoRouting hands movement to followRoute: updateMovement returns at once, checkBounds
     * skips its extra move, and scrollCamera keeps the player from being clamped at the top edge.
     */
    boolean isAutoRouting = false;
    /**
     * routeSteps holds the pixel position of each route tile, with y raised by frameHeight so the
     * feet land on the tile. routeStep is the index in use, and routeX and routeY are the waypoint
     * being walked to.
     */
    private short[][] routeSteps = null;
    private short routeStep = 0;
    short routeX, routeY;
    /**
     * Sixteen hotbar slots. Each row holds {id, tier, use type, extra}. Tier 0 is
     * a skill, 1 an item, 2 a menu shortcut, and -1 an empty slot.
     */
    int[][] slotTable = null;
    /**
     * Twelve labeled entries of {id, tier}, with their text in slotText. activateSlot opens a menu
     * for tier 2 and runs a shortcut for tier 3.
     */
    int[][] slotEntries = new int[12][2];
    String[] slotText = new String[12];
    /**
     * Three entries for key codes 48, 42 and 35, held in rows 0, 1 and 2. A tier of 2 opens a
     * menu.
     */
    int[][] slotValues = new int[3][2];
    /**
     * slotEffects keeps the id last placed in each slot, including item ids that setSlot then
     * drops for a zero amount. slotBinds keeps the item amount, which the lottery use reads as
     * dropBonus.
     */
    private int[] slotEffects = new int[16];
    byte[] slotBinds = new byte[16];
    /**
     * Starts true and is not changed in this class. In net mode, movement works while busy or
     * casting, and resolveHits skips scene objects. The chased monster counts as hit without a
     * position test, and attacks or skills on a selected monster first chase it through
     * updateChase.
     */
    static boolean netMode;
    /**
     * After a full combo round in net mode with a chase target, the player stops with
     * pendingSkillWait set and lastEffectTime stamped. Until updateAndDraw sees the player idle
     * for 1000 ms and sets routeState to 1, updateChase stays in state 2.
     */
    boolean pendingSkillWait;
    private long lastEffectTime = 0L;
    /**
     * routeTargetId is the selected monster uid, and this class only resets it to -1.
     * routeTargetKey and routeTarget are the monster being chased, -1 and null when there is none.
     * routeState is the step in updateChase (0 idle, 1 closing in, 2 in range). routeMode is the
     * action on arrival: 3 for the melee combo, 2 for the skill in routeSkill.
     */
    long routeTargetKey = -1L;
    Monster routeTarget = null;
    long routeTargetId = -1L;
    byte routeCommand = -1;
    byte routeMode = 0;
    private short routeSkill = 0;
    public boolean skillReady;
    /**
     * Lookup pairs for mapSkillCode. For effect type 3, each entry of stateKindA maps to the same
     * position in stateKindValuesA. For type 2, each of the 34 stateKindKeys maps to the same
     * position in stateKindValuesB. Examples: 4 gives 32 for type 3, while for type 2 the key 40
     * gives 23 and -3 gives 36.
     */
    private static byte[] stateKindA;
    private static byte[] stateKindKeys;
    private static byte[] stateKindValuesA;
    private static byte[] stateKindValuesB;
    /**
     * Where the hop started. The hop effect is drawn at that point, flipped for the saved
     * direction, while the player moves away from it.
     */
    private short savedX;
    private short savedY;
    private byte savedDirection;
    /**
     * The hop effect's animation state. Index 4 is set to -1 once the effect has ended, so it is
     * no longer drawn.
     */
    private int[] effectSlots = new int[5];
    /**
     * The lottery use sets it from slotBinds when the item comes from the bar, and to 0 otherwise.
     */
    byte dropBonus = 0;
    byte storageSlots, bagSlots;
    boolean blocked;
    short skillBonusA = 0;
    short skillBonusB = 0;
    /**
     * chosenItem and chosenFlag record the item and which use led to the guild form, true for type
     * 32 and false for type 106. chosenSlot and chosenBound record a type 30 use.
     */
    int chosenItem;
    boolean chosenFlag;
    int chosenSlot = 0;
    boolean chosenBound;
    /**
     * Groups of item ids that share a cooldown in useItem. With the group {5, 1}, using item 5
     * also starts the cooldown of item 1.
     */
    public static int[][] specialTable;
    /**
     * Remaining cooldown per row of game.itemCooldowns, created on the first useItem. While it is
     * null, every item counts as available. itemReadyFlash works like skillReadyFlash.
     */
    short[] itemCooldownLeft;
    short[] itemReadyFlash;
    /**
     * hitCount counts every hit of the current resolve, and objectHitCount counts the share that
     * landed on scene objects. resolveHits zeroes both first and reads them afterwards to report
     * and to send the mode.
     */
    short hitCount;
    private short objectHitCount;
    boolean hasFlag = false;
    /**
     * Counts the ticks of updateAndDraw.
     */
    private static int tickCount;
    /**
     * A copy of pulseTable[3], so the writes made in updateAndDraw leave the table row as it was and
     * the reset in updateAndDraw restores the start values.
     */
    private byte[] pulseCounters = (byte[]) BattleEffect.pulseTable[3].clone();
    int[] jumpPath = null;
    /**
     * Set by findPath. A value of 2 means the tap was on a portal, which shows route notice 5 on
     * arrival, and 1 means a tapped monster started a chase. followRoute resets it to 0 when the
     * route ends.
     */
    public byte routeResult = 0;
    /**
     * Created only when pointer input is enabled, and findPath returns before it would use it
     * otherwise.
     */
    private GridPathfinder pathFinder = GameView.pointerEnabled ? new GridPathfinder() : null;
    public byte routeState = 0;
    Vector messageQueue = new Vector<>();

    static {
        String[] modeNames = {"\u548c\u5e73\u6a21\u5f0f", "\u60e9\u6076\u6a21\u5f0f", "\u6740\u622e\u6a21\u5f0f",
                "\u597d\u53cb\u4fdd\u62a4", "\u7ec4\u961f\u4fdd\u62a4", "\u5e2e\u4f1a\u4fdd\u62a4",
                "\u95e8\u6d3e\u4fdd\u62a4", "\u540c\u76df\u4fdd\u62a4"};
        modeShortNames = new String[]{"\u548c", "\u60e9", "\u6740", "\u53cb", "\u961f", "\u5e2e", "\u6d3e", "\u76df"};
        frameWidth = 14;
        frameHeight = 38;
        baseSpeed = 6;
        maxSkillId = 100;
        itemNames = null;
        prerequisites = null;
        prerequisiteLevels = null;
        itemLevelReq = null;
        chargeTicks = null;
        itemBaseValue = null;
        itemGroup = null;
        friendlyFlags = null;
        itemSlot = null;
        itemCategory = null;
        itemQuality = null;
        itemSkillA = null;
        itemSkillB = null;
        launchTicks = null;
        itemRange = null;
        hitTicks = null;
        hitBoxAlong = null;
        hitBoxSide = null;
        hitBoxLength = null;
        hitBoxBreadth = null;
        itemBindType = null;
        itemUseType = null;
        itemEffect = null;
        itemKind = null;
        recoveryTimes = null;
        skillCooldowns = null;
        skillReadyFlash = null;
        itemSubtype = null;
        pointCounts = null;
        itemProcRate = null;
        itemHasEffect = null;
        itemCastStyle = null;
        repositionableFlags = null;
        itemMaxProgress = null;
        itemSharedCooldown = null;
        itemHitEffect = null;
        repeatCounts = null;
        screenEffects = null;
        screenEffectChances = null;
        hitCommands = null;
        itemCritChance = null;
        damageTypes = null;
        elementIds = null;
        actionStep = 10;
        directionToRow = new byte[]{0, 1, 1, 1};
        elementNames = new String[]{"\u91d1", "\u6728", "\u571f", "\u6c34", "\u706b"};
        short[][][][] stateIndices = {{{{7, -10}, {12, 15}, {10, 28}, {12, 15}}, {{7, -13}, {12, 17}, {8, 30}, {12, 17}}},
                {{{13, -10}, {12, 9}, {12, 28}, {12, 9}}, {{13, -13}, {12, 8}, {9, 30}, {12, 8}}}};
        specialMapListA = new int[]{250, 251, 252, 253, 281, 282, 283};
        specialMapListB = new int[]{265, 266, 267, 268, 269, 270, 271, 272, 273};
        netMode = true;
        byte[][] specialMaps = {{0}, {5, 1}, {2}};
        stateKindA = new byte[]{1, 4, 2, 3, 5};
        stateKindKeys = new byte[]{0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 40, 41,
                42, 43, 44, 45, 46, 47, -3, -4, -5};
        stateKindValuesA = new byte[]{31, 32, 33, 34, 35};
        stateKindValuesB = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                26, 27, 28, 29, 30, 36, 37, 38};
        specialTable = new int[][]{{0}, {5, 1}, {2}};
        tickCount = 0;
    }

    /**
     * Returns the effect frame of a combo step: the low byte of frameTable[classId][type][frame],
     * plus 0 facing up, 3 facing right or left, or 6 facing down, plus 9 more for class 1.
     * Example: class 1, type 0, step 1, facing left reads 3072, whose low byte is 0, so the result
     * is 0 + 3 + 9 = 12.
     */
    public static byte getFrameIndex(byte type, byte classId, byte direction, byte frame) {
        byte baseFrame = (byte) frameTable[classId][type][frame];
        int offset = 0;
        switch (direction) {
            case 0:
                offset = 0;
                break;
            case 1:
            case 3:
                offset = 3;
                break;
            case 2:
                offset = 6;
                break;
            default:
                break;
        }
        byte frameIndex = (byte) (baseFrame + offset);
        if (classId == 1) {
            frameIndex += 9;
        }
        return frameIndex;
    }

    /**
     * Reads a count, then one record per entry made of a short id, a byte key and a byte level.
     * Read failures are swallowed, which leaves the entries read so far and zeros after them. A
     * failure on the count leaves the old arrays in place.
     */
    public final void loadStats(DataInputStream in) {
        try {
            short size = in.readShort();
            statIds = new short[size];
            statKeys = new byte[size];
            statLevels = new byte[size];
            for (short i = 0; i < size; i++) {
                statIds[i] = in.readShort();
                statKeys[i] = in.readByte();
                statLevels[i] = in.readByte();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True when any entry has this key and a level above 0.
     */
    private boolean hasStat(short code) {
        for (short i = 0; i < statIds.length; i++) {
            if (statKeys[i] == code && statLevels[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first entry with this key, or -1 if there is none. Callers pass that
     * id to getStatValue to get the entry's level.
     */
    private short getStatLevel(short code) {
        for (short i = 0; i < statIds.length; i++) {
            if (statKeys[i] == code) {
                return statIds[i];
            }
        }
        return -1;
    }

    /**
     * Returns the level of the first entry with this id, but only when some entry with the id has
     * a level above 0, and -1 otherwise. getManaCost turns -1 into no level bonus, because -1 / 10
     * is 0 in Java.
     */
    public final byte getStatValue(short id) {
        boolean found = false;
        for (short i = 0; i < statIds.length; i++) {
            if (statIds[i] == id && statLevels[i] > 0) {
                found = true;
                break;
            }
        }
        if (found) {
            for (short i = 0; i < statIds.length; i++) {
                if (statIds[i] == id) {
                    return statLevels[i];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Sizes the body from the static frame size and puts the hit offset 8 pixels above the bottom,
     * which is 30 for the 38-pixel sprite. It faces down and marks every status and buff timer
     * inactive with -1. Both movers are created here because the projectile code uses them without
     * null checks.
     */
    public PlayerCharacter(GameView parent) {
        super(parent);
        primaryMover = new BattleEffect(parent);
        secondaryMover = new BattleEffect(parent);
        posX = 0;
        posY = 0;
        label = "";
        width = (short) frameWidth;
        height = (short) frameHeight;
        hitOffset = (byte) (height - 8);
        speed = baseSpeed;
        direction = 2;
        attackTarget = null;
        statusTimers = new int[9];
        buffTimers = new int[7];
        buffLevels = new byte[7];
        buffActive = new boolean[7];
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = -1;
        }
        for (int i = 0; i < buffTimers.length; i++) {
            buffTimers[i] = -1;
        }
    }

    public final int[] getAttributes() {
        return attributes;
    }

    public final byte[] getAttributeLevels() {
        return attributeLevels;
    }

    public final void setAttributes(int[] levels) {
        attributes = levels;
    }

    public final void setAttributeLevels(byte[] levels) {
        attributeLevels = levels;
    }

    public final void setSpriteType(byte type) {
        spriteType = type;
        // setTileMap must run after spriteType is set, because later animation calls read
        // game.tileMaps[spriteType].
        setTileMap(game.tileMaps[type]);
    }

    public final byte getSpriteType() {
        return spriteType;
    }

    public final void setClassId(byte classId) {
        this.classId = classId;
    }

    /**
     * Only runs the movement step for the hop sequence (kind 5) or while walking is set. Auto
     * routing moves the player through followRoute instead.
     */
    public final void updateMovement() {
        if (isAutoRouting) {
            return;
        }
        if (walking || kind == 5) {
            // The hop moves only while sequenceTick is below 45. After that, the player stays in
            // kind 5 until the hop frame (type 6) ends, and stopAction then returns it to idle.
            if (kind == 5) {
                if (sequenceTick < 45) {
                    update();
                    move();
                    checkBounds();
                    sequenceTick += actionStep;
                    return;
                }
                if (animState[1] == getFrame((byte) 6) && animState[4] == 0) {
                    stopAction();
                    return;
                }
            } else {
                update();
                move();
                checkBounds();
            }
        }
    }

    private byte getFrame(byte type) {
        return adjustSpriteIndex(type, direction, classId);
    }

    /**
     * Turns a base sprite type into its facing variant. Types 6, 9, 12 and 17 have three variants:
     * up is 2 lower, left or right is 1 lower, and down is unchanged. Types 1, 3 and 14 only have
     * an up variant, 1 lower, and other types are unchanged. Class 1 then adds 21. Example: type 6
     * facing left for class 1 gives 5 + 21 = 26.
     */
    public static byte adjustSpriteIndex(byte spriteId, byte direction, byte classId) {
        if (spriteId != 6 && spriteId != 9 && spriteId != 12 && spriteId != 17) {
            if (spriteId == 1 || spriteId == 3 || spriteId == 14) {
                switch (direction) {
                    case 0:
                        spriteId--;
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (direction) {
                case 0:
                    spriteId -= 2;
                    break;
                case 1:
                case 3:
                    spriteId--;
                    break;
                default:
                    break;
            }
        }
        if (classId == 1) {
            spriteId += 21;
        }
        return spriteId;
    }

    /**
     * Called with true to start or continue the melee combo, and with false only to clear
     * walking.
     */
    private void endAction(boolean keepChase) {
        walking = false;
        if (keepChase) {
            startAttack();
            isBusy = true;
        }
    }

    /**
     * Plays the current combo step. It sets kind 3, takes the body animation from the high byte of
     * the step's frameTable entry, and starts the slash effect from getFrameIndex. Example: class
     * 0, sprite type 1, step 0 holds 4353, so the body type is 17, which becomes 16 facing right.
     */
    private void startAttack() {
        // the combo restarts once its cooldown has run out
        if (cooldown <= 0) {
            animFrame = 0;
        }
        game.tileMaps[spriteType].setAnimation(20, 0, animState);
        kind = 3;
        TileMap frameMap = game.tileMaps[spriteType];
        // Clamp the step into the row, because animFrame can be left out of range by the decrement
        // in updateAndDraw.
        if (animFrame > frameTable[classId][spriteType].length - 1) {
            animFrame = (byte) (frameTable[classId][spriteType].length - 1);
        } else if (animFrame < 0) {
            animFrame = 0;
        }
        frameMap.setAnimation(getFrame((byte) (frameTable[classId][spriteType][animFrame] >> 8)), 0, animState);
        // Clearing index 1 forces the slash animation to restart, even when the same step plays
        // twice in a row.
        effectAnim[1] = -1;
        game.spriteMap.setAnimation(getFrameIndex(spriteType, classId, direction, animFrame), 0, effectAnim);
        effectPlaying = true;
        game.loadFrame(spriteType);
        // The third combo step is reported to the scene when it starts. updateAndDraw reports the other
        // steps when they are cut short.
        if (animFrame == 2) {
            game.scene.report((byte) 2, 3, animFrame, -1, -1L);
        }
    }

    /**
     * Reads the count as the largest id and makes every table one larger, so ids index directly
     * and row 0 stays empty. Each record is read field by field in exactly this order, so the data
     * must follow the same layout. On a read failure the stack trace is printed, and the rows
     * after the failure keep zeros and nulls.
     */
    public static void loadSkillTable(DataInputStream in) {
        try {
            short size = (short) (in.readShort() + 1);
            itemNames = new String[size];
            prerequisites = new short[size][3];
            prerequisiteLevels = new byte[size][3];
            itemLevelReq = new byte[size];
            chargeTicks = new byte[size];
            launchTicks = new byte[size];
            itemBaseValue = new short[size];
            itemGroup = new byte[size];
            friendlyFlags = new byte[size];
            itemCategory = new byte[size];
            itemQuality = new byte[size];
            itemSkillA = new byte[size];
            itemSkillB = new byte[size];
            itemSlot = new byte[size];
            itemRange = new byte[size];
            hitTicks = new byte[size];
            hitBoxAlong = new byte[size];
            hitBoxSide = new byte[size];
            hitBoxLength = new byte[size];
            hitBoxBreadth = new byte[size];
            itemBindType = new byte[size];
            itemUseType = new byte[size];
            itemEffect = new byte[size];
            itemKind = new byte[size];
            recoveryTimes = new byte[size];
            skillCooldowns = new short[size];
            skillReadyFlash = new short[size];
            itemSubtype = new byte[size];
            pointCounts = new byte[size];
            itemProcRate = new byte[size];
            itemHasEffect = new boolean[size];
            itemCastStyle = new byte[size];
            repositionableFlags = new boolean[size];
            itemMaxProgress = new byte[size];
            itemSharedCooldown = new byte[size];
            itemHitEffect = new byte[size];
            repeatCounts = new byte[size];
            screenEffects = new byte[size];
            screenEffectChances = new byte[size];
            hitCommands = new byte[size];
            itemCritChance = new byte[size];
            damageTypes = new byte[size];
            elementIds = new byte[size];
            for (short i = 1; i < size; i++) {
                itemNames[i] = in.readUTF();
                prerequisites[i][0] = in.readShort();
                prerequisiteLevels[i][0] = in.readByte();
                prerequisites[i][1] = in.readShort();
                prerequisiteLevels[i][1] = in.readByte();
                prerequisites[i][2] = in.readShort();
                prerequisiteLevels[i][2] = in.readByte();
                itemLevelReq[i] = in.readByte();
                chargeTicks[i] = in.readByte();
                itemBaseValue[i] = in.readShort();
                itemGroup[i] = in.readByte();
                friendlyFlags[i] = in.readByte();
                itemSlot[i] = in.readByte();
                itemCategory[i] = in.readByte();
                itemQuality[i] = in.readByte();
                itemSkillA[i] = in.readByte();
                itemSkillB[i] = in.readByte();
                launchTicks[i] = in.readByte();
                itemRange[i] = in.readByte();
                hitTicks[i] = in.readByte();
                hitBoxAlong[i] = in.readByte();
                hitBoxSide[i] = in.readByte();
                hitBoxLength[i] = in.readByte();
                hitBoxBreadth[i] = in.readByte();
                itemBindType[i] = in.readByte();
                itemUseType[i] = in.readByte();
                itemEffect[i] = in.readByte();
                itemKind[i] = in.readByte();
                recoveryTimes[i] = in.readByte();
                itemSubtype[i] = in.readByte();
                pointCounts[i] = in.readByte();
                itemProcRate[i] = in.readByte();
                itemHasEffect[i] = in.readByte() == 1;
                itemCastStyle[i] = in.readByte();
                repositionableFlags[i] = in.readByte() == 1;
                itemMaxProgress[i] = in.readByte();
                itemSharedCooldown[i] = in.readByte();
                itemHitEffect[i] = in.readByte();
                repeatCounts[i] = in.readByte();
                screenEffects[i] = in.readByte();
                screenEffectChances[i] = in.readByte();
                hitCommands[i] = in.readByte();
                itemCritChance[i] = in.readByte();
                damageTypes[i] = in.readByte();
                elementIds[i] = in.readByte();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the state of the previous skill before a new one is set up, and stops the projectile
     * by clearing primaryMover.running.
     */
    private void resetAction() {
        targetId = -1;
        hitsEnemies = true;
        skillType = -1;
        skillPower = 0;
        skillColor = -1;
        skillOffset = null;
        lockedTarget = null;
        skillKind = -1;
        skillAnimDone = false;
        skillPending = false;
        pendingTarget = null;
        primaryMover.running = false;
    }

    /**
     * Sets up a skill pressed on the bar or chosen on arrival of a chase. A skill with a charge
     * time of 8 or more starts a timed cast in kind 9 and returns early. Any other skill plays the
     * short cast flash in kind 17. In both cases, updateAndDraw calls releaseSkill later.
     */
    private void beginSkill(short skillId, int keyCode) {
        // Allowed when idle or walking and during the melee combo, but not while stalling,
        // casting, or busy with a skill action.
        if (!isStalling && !isCasting && (!isBusy || kind == 3)) {
            if (!canAct) {
                return;
            }
            if (isLocked()) {
                return;
            }
            // The hurt state (112) and the hop (5) skip the press without any message.
            if (kind != 112 && kind != 5) {
                walking = false;
                resetAction();
                targetId = skillId;
                skillName = getItemName(skillId);
                skillType = itemSlot[skillId];
                skillPower = itemCategory[skillId];
                skillColor = itemQuality[skillId];
                skillOffset = getSkillOffset(skillId, direction);
                hitsEnemies = targetsEnemy(skillId);
                skillKind = itemGroup[skillId];
                byte slotLevel = itemRange[skillId];
                // Scans every slot. When the skill sits on the bar as a skill, slotLevel becomes
                // its learned level (or -1) instead of itemRange, and skillLevel is refreshed.
                for (byte i = 0; i < slotTable.length; i++) {
                    if (slotTable[i][1] == 0 && slotTable[i][0] == skillId) {
                        slotLevel = getStatValue(skillId);
                        skillLevel = (byte) Math.abs(pointCounts[skillId]);
                    }
                }
                // The mana cost is computed here but the result is not used. The mana check happens
                // earlier, in pressSlotKey.
                getManaCost(skillId, slotLevel);
                // A charge time of 8 and above is a timed cast. castDuration is in ticks, and castElapsed
                // advances by speedFactor each tick in updateAndDraw.
                if (isCharged(targetId)) {
                    isCasting = true;
                    castElapsed = 0;
                    castDuration = (short) chargeTicks[targetId];
                    switch (itemCastStyle[targetId]) {
                        case 1:
                            game.scene.startCastBar(castDuration / speedFactor, 0);
                            break;
                        case 2:
                            game.scene.startCastBar(castDuration / speedFactor, 16777215);
                            break;
                        case 3:
                            game.scene.startShake(castDuration / speedFactor);
                            break;
                        default:
                            break;
                    }
                    // Kind 9 means casting. updateAndDraw calls releaseSkill when castElapsed equals
                    // castDuration.
                    kind = 9;
                    game.scene.report((byte) 0, -1, -1, -1, -1L);
                    return;
                }
                // A skill without a charge time shows a 6-tick cast bar or shake of the same
                // style.
                switch (itemCastStyle[targetId]) {
                    case 1:
                        game.scene.startCastBar(6, 0);
                        break;
                    case 2:
                        game.scene.startCastBar(6, 16777215);
                        break;
                    case 3:
                        game.scene.startShake(6);
                        break;
                    default:
                        break;
                }
                // Setting index 1 to -1 forces updateAndDraw to restart the cast flash animation. When
                // that animation ends (index 4 reaches 0), releaseSkill runs.
                castFlashAnim[1] = -1;
                kind = 17;
            }
        }
    }

    /**
     * Example: 8 ticks gives true and a timed cast, while 7 gives false and the short flash.
     */
    public static boolean isCharged(short id) {
        if (chargeTicks[id] >= 8) {
            return true;
        }
        return false;
    }

    /**
     * Adds 5 for every full 10 of levelSteps to the base value. When the player has a learned
     * entry with key 74, it then removes 4 percent per level of that entry, and the result is at
     * least 1. Example: base 40 with levelSteps 25 gives 50, and key 74 at level 3 removes 50 * 3
     * * 4 / 100 = 6, leaving 44. A level of 25 or more removes it all, leaving 1.
     */
    public final short getManaCost(short itemId, byte levelSteps) {
        short price = (short) (itemBaseValue[itemId] + levelSteps / 10 * 5);
        byte value;
        if (hasStat((short) 74) && (value = getStatValue(getStatLevel((short) 74))) > 0) {
            price -= (price * value << 2) / 100;
        }
        return (short) Math.max(1, price);
    }

    public static boolean targetsEnemy(short itemId) {
        if (friendlyFlags[itemId] == 0) {
            return true;
        }
        return false;
    }

    public static byte getItemType(short itemId) {
        return itemSlot[itemId];
    }

    public static byte getItemCategory(short itemId) {
        return itemCategory[itemId];
    }

    public static byte getItemQuality(short itemId) {
        return itemQuality[itemId];
    }

    /**
     * Builds a new two-byte array on every call. Facing up or down drops the sideways shift.
     */
    public static byte[] getSkillOffset(short itemId, byte direction) {
        byte[] offset = new byte[2];
        offset[0] = itemSkillA[itemId];
        offset[1] = itemSkillB[itemId];
        if (direction == 2 || direction == 0) {
            offset[1] = 0;
        }
        return offset;
    }

    public static byte getHitTick(short itemId) {
        return hitTicks[itemId];
    }

    public static byte getHitBoxAlong(short itemId) {
        return hitBoxAlong[itemId];
    }

    public static byte getItemGroup(short itemId) {
        return itemGroup[itemId];
    }

    public static byte getDamageType(short itemId) {
        return damageTypes[itemId];
    }

    public static byte getElement(short itemId) {
        return elementIds[itemId];
    }

    /**
     * statIndex runs from 0 to 2, matching the three prerequisite columns.
     */
    public static short getPrerequisite(short itemId, byte statIndex) {
        return prerequisites[itemId][statIndex];
    }

    /**
     * Returns the width of an prerequisites row (always 3), not the number of items.
     */
    public static byte getPrerequisiteCount() {
        return (byte) prerequisites[0].length;
    }

    public static byte getRequiredLevel(short itemId) {
        return itemLevelReq[itemId];
    }

    public static byte getPrerequisiteLevel(short itemId, byte statIndex) {
        return prerequisiteLevels[itemId][statIndex];
    }

    public static byte getHitBoxSide(short itemId) {
        return hitBoxSide[itemId];
    }

    public static byte getHitBoxLength(short itemId) {
        return hitBoxLength[itemId];
    }

    public static byte getHitBoxBreadth(short itemId) {
        return hitBoxBreadth[itemId];
    }

    public static byte getItemBindType(short itemId) {
        return itemBindType[itemId];
    }

    public static byte getItemKind(short itemId) {
        return itemKind[itemId];
    }

    /**
     * The stored byte is sign-extended, so a file value of 128 or more comes back negative.
     */
    public static short getRecoveryTime(short itemId) {
        return (short) recoveryTimes[itemId];
    }

    public static byte getPointCount(short itemId) {
        return pointCounts[itemId];
    }

    public static boolean hasItemEffect(short itemId) {
        return itemHasEffect[itemId];
    }

    public static boolean isRepositionable(short itemId) {
        return repositionableFlags[itemId];
    }

    public static byte getRepeatCount(short itemId) {
        return repeatCounts[itemId];
    }

    public static byte getScreenEffect(short itemId) {
        return screenEffects[itemId];
    }

    public static byte getScreenEffectChance(short itemId) {
        return screenEffectChances[itemId];
    }

    public static byte getHitCommand(short itemId) {
        return hitCommands[itemId];
    }

    public static byte getItemCritChance(short itemId) {
        return itemCritChance[itemId];
    }

    /**
     * A negative id, such as the -1 left by resetAction, gives an empty name instead of an index
     * error.
     */
    public static String getItemName(short itemId) {
        if (itemId < 0) {
            return "";
        }
        return itemNames[itemId];
    }

    /**
     * Fires the prepared skill. It reports the skill, starts its cooldown and any shared
     * cooldowns, and then either starts the hop for bind type 72 or enters kind 2 for the
     * projectile. Both the end of the cast flash and the end of a timed cast call it.
     */
    private void releaseSkill() {
        game.scene.report((byte) 18, targetId, -1, -1, -1L);
        setSkillCooldown(targetId, (short) recoveryTimes[targetId]);
        if (itemSharedCooldown[targetId] > 0) {
            // every other hotbar skill with a shorter remaining cooldown starts its own full cooldown
            short skillId = targetId;
            short[] shared = null;
            int count = 0;
            // Makes two passes over the 16 slots. The first counts the matches and allocates the
            // array, and the second fills it; no match leaves shared null. Example: releasing a
            // skill with recovery 30, a bar skill with 10 ticks left restarts at its own full
            // recovery, while one with 40 ticks left is kept.
            for (byte pass = 0; pass < 2; pass++) {
                for (byte i = 0; i < 16; i++) {
                    if (slotTable[i][1] == 0 && skillId != slotTable[i][0]
                            && skillCooldowns[slotTable[i][0]] < (short) recoveryTimes[skillId]) {
                        if (pass > 0) {
                            shared[count] = (short) slotTable[i][0];
                        }
                        count++;
                    }
                }
                if (pass == 0) {
                    if (count == 0) {
                        break;
                    }
                    shared = new short[count];
                    count = 0;
                }
            }
            if (shared != null) {
                for (byte i = 0; i < shared.length; i++) {
                    setSkillCooldown(shared[i], (short) recoveryTimes[shared[i]]);
                }
            }
        }
        // The hop skips kind 2. It stops the current action, enters kind 5, keeps the start point
        // for the effect, and at once sends the skill packet with a hit count of 0. Its hits come
        // later, through resolveHits(2), once sequenceTick reaches 45.
        if (itemBindType[targetId] == 72) {
            stopAction();
            skillNameTimer = 0;
            sequenceTick = 0;
            kind = 5;
            savedX = posX;
            savedY = posY;
            savedDirection = direction;
            effectSlots[1] = -1;
            game.spriteMap.setAnimation(57, 0, effectSlots);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeShort(8301);
                dos.writeShort(game.currentMap);
                dos.writeByte(8);
                dos.writeByte(turnPhase);
                dos.writeByte(direction);
                dos.writeInt(targetId);
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeShort(-1);
                dos.writeShort(posX);
                dos.writeShort(posY);
                PacketSender.send(bos.toByteArray());
                dos.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
        // actionProgress counts ticks in kind 2. The projectile launches when it equals
        // launchTicks, and the skill ends at itemMaxProgress.
        actionProgress = 0;
        // Shows the idle frame for the current turn phase until the kind 2 branch switches to the
        // skill frame.
        game.tileMaps[spriteType].setAnimation(getFrame(directionToRow[turnPhase]), 0, animState);
        isBusy = true;
        isCasting = false;
        // A timed cast closes the bar or shake that beginSkill opened. The short 6-tick feedback
        // of other skills is not stopped here.
        if (isCharged(targetId)) {
            game.scene.report((byte) 1, -1, -1, -1, -1L);
            switch (itemCastStyle[targetId]) {
                case 1:
                case 2:
                    game.scene.stopCastBar();
                    break;
                case 3:
                    game.scene.stopShake();
                    break;
                default:
                    break;
            }
        }
        // Skills that do not target enemies report their use here. The others report in resolveHits,
        // depending on whether anything was hit.
        if (!targetsEnemy(targetId)) {
            game.scene.report((byte) 3, 2, targetId, 1, -1L);
        }
        skillNameTimer = 0;
        kind = 2;
    }

    /**
     * A damage of 0 only spawns effect 9998 at the player and returns. Otherwise a running cast
     * has its bar or shake closed. When applyHit returns true, the player drops every action,
     * including the cast, and enters the hurt state.
     */
    public final void onHit(Actor source, byte attackMode, short skillId, byte hitType, byte hitEffect, byte element,
            short damage, boolean critical) {
        if (damage == 0) {
            game.spawnEffect((short) 9998, this, posX, posY, (byte) 0);
            return;
        }
        if (isCasting) {
            game.scene.report((byte) 1, -1, -1, -1, -1L);
            switch (itemCastStyle[targetId]) {
                case 1:
                case 2:
                    game.scene.stopCastBar();
                    break;
                case 3:
                    game.scene.stopShake();
                    break;
                default:
                    break;
            }
        }
        if (applyHit(source, attackMode, skillId, hitType, hitEffect, element, damage)) {
            isBusy = false;
            walking = false;
            isCasting = false;
            // Kind 112 is the hurt state. updateAndDraw returns to idle once it has run its course.
            kind = 112;
        }
    }

    /**
     * Starts walking in a direction. The press is ignored while disabled, while stalling, in any
     * kind other than idle or walking, or while dead. Being busy or casting blocks it only outside
     * net mode. Only left and right change turnPhase, so the sprite keeps its side facing while
     * walking up or down. In net mode a move drops the chase target.
     */
    public final void startMoveAction(byte newDirection, boolean forced) {
        if (!isEnabled) {
            return;
        }
        if (isStalling) {
            return;
        }
        if (isBusy && !netMode) {
            return;
        }
        if (isCasting && !netMode) {
            return;
        }
        if (kind != 1 && kind != 0) {
            return;
        }
        if (isLocked()) {
            return;
        }
        switch (newDirection) {
            case 1:
            case 3:
                turnPhase = newDirection;
                break;
            default:
                break;
        }
        kind = 1;
        direction = newDirection;
        walking = true;
        effectTimer = 45;
        if (netMode) {
            routeCommand = -1;
            routeTargetId = -1L;
            routeTargetKey = -1L;
            routeTarget = null;
            routeState = 0;
        }
        // a second press of the same direction within 400 ms toggles auto-run
        if (!forced && SettingsPage.autoWalk == 0 && game.player.routeTargetKey < 0L) {
            if (lastTapButton == newDirection && System.currentTimeMillis() - lastTapTime <= 400L) {
                doubleTapFlag = !doubleTapFlag;
                if (!doubleTapFlag) {
                    lastTapButton = -1;
                    lastTapTime = 0L;
                    return;
                }
                lastTapTime = 0L;
                doubleTapDone = true;
                return;
            }
            lastTapButton = newDirection;
            lastTapTime = System.currentTimeMillis();
        }
    }

    /**
     * Speed in pixels per tick. Examples: busy gives 2, the hop gives actionStep, and base 6 with
     * haste (status 9) gives 6 + 2 = 8, and haste with slow cancel each other out. Slow alone
     * halves it to 3, root gives 0, and a mount with no energy gives 0. While auto routing, the
     * speed is capped at the distance left to the waypoint so the player never overshoots it.
     */
    protected final int getSpeed() {
        if (isBusy) {
            return 2;
        }
        if (kind == 5) {
            return actionStep;
        }
        speed = baseSpeed;
        int result = speed;
        // A scene buff 1 adds one pixel before the status modifiers apply.
        if (game.scene.hasBuff((byte) 1)) {
            result++;
        }
        if (!ChatMenuListener.hasStatus(statusFlags, 9) || !ChatMenuListener.hasStatus(statusFlags, 2)) {
            if (ChatMenuListener.hasStatus(statusFlags, 9)) {
                result += 2;
            } else if (ChatMenuListener.hasStatus(statusFlags, 2)) {
                result /= 2;
            }
        }
        // A root forces 0 and, as a side effect of asking for the speed, switches the sprite to
        // the idle frame.
        if (ChatMenuListener.hasStatus(statusFlags, 1)) {
            result = 0;
            refreshAnimation((byte) 1);
        }
        // The mounted speed replaces the result only while that result is at least baseSpeed, so a
        // slow still applies. If mountSpeedBonus gave 3, the step would be 9.
        if (mountSlot != -1) {
            if (mountEnergy <= 0) {
                result = 0;
            } else if (result >= baseSpeed) {
                result = (byte) (baseSpeed + GameView.mountSpeedBonus(mountType));
            }
        } else if (isPassenger) {
            // The partner mount is assumed to exist while isPassenger is set. A null result would
            // throw here.
            Monster mount = findMount(PacketSender.playerId, teamId);
            result = (byte) (baseSpeed + GameView.mountSpeedBonus(mount.rideType));
        }
        if (isAutoRouting) {
            if (direction != 2 && direction != 0) {
                result = Math.min(result, Math.abs(routeX - posX));
            } else {
                result = Math.min(result, Math.abs(routeY - posY));
            }
        }
        return result;
    }

    /**
     * Returns the player to idle (kind 0) and cancels a running cast along with its bar or shake.
     * It does nothing while dying or dead, so those states cannot be left this way.
     */
    public final void stopAction() {
        if (isLocked()) {
            return;
        }
        walking = false;
        isBusy = false;
        if (isCasting) {
            game.scene.report((byte) 1, -1, -1, -1, -1L);
            isCasting = false;
            switch (itemCastStyle[targetId]) {
                case 1:
                case 2:
                    game.scene.stopCastBar();
                    break;
                case 3:
                    game.scene.stopShake();
                    break;
                default:
                    break;
            }
        }
        kind = 0;
    }

    /**
     * Advances the launched projectile. While it is still flying, its hits are resolved through
     * resolveHits(2) on every tick. It returns true once the projectile has stopped.
     */
    public final boolean checkPendingAttack() {
        boolean result;
        if (skillPending) {
            if (!(result = primaryMover.update(posX, posY, false, true))) {
                resolveHits((byte) 2);
            }
            // skillPending clears on the tick the mover reports it has stopped. pendingTarget is
            // cleared after every update, so a single-target pin only holds within one resolve.
            skillPending = !result;
            pendingTarget = null;
        } else {
            result = false;
        }
        return result;
    }

    public final int getReachBonus() {
        // The reach bonus is stat 48 divided by 3, capped at 40. For example, 90 gives 30 and 150 gives 40.
        return Math.min(40, getStat((byte) 48) / 3);
    }

    /**
     * Builds the hit boxes for the current attack and tests them. The melee combo (mode 3) keeps
     * the frame's own boxes from setHitbox. A skill (mode 2) swaps in the projectile's boxes or
     * the fixed hop box, and a skill that does not target enemies gets none. It returns true when
     * anything was hit, after switching the combat mode to 0 through sendMode.
     */
    private boolean resolveHits(byte attackMode) {
        hitCount = 0;
        objectHitCount = 0;
        int hitType = -1;
        byte hitEffect = -1;
        byte element = 0;
        setHitbox(game.tileMaps[spriteType], animState);
        switch (attackMode) {
            case 2:
                if (hitsEnemies) {
                    hitType = 3;
                    if (itemHitEffect[targetId] > 0) {
                        hitType = 4;
                        hitEffect = itemHitEffect[targetId];
                    }
                    element = (byte) (attributes[0] % 4);
                    if (itemBindType[targetId] == 72) {
                        // The hop box exists only while animState[2] is 1. Its stored offsets are
                        // x -10 and y 35 facing down, or y -5 facing up, and y 20 with x -35 or 5
                        // facing sideways, always 35 by 35.
                        if (animState[2] == 1) {
                            hitBoxes = new short[1][4];
                            if (direction % 2 == 0) {
                                hitBoxes[0][0] = -10;
                                hitBoxes[0][1] = (byte) (direction == 2 ? 35 : -5);
                                hitBoxes[0][2] = 35;
                                hitBoxes[0][3] = 35;
                                break;
                            }
                            hitBoxes[0][0] = (byte) (direction == 3 ? -35 : 5);
                            hitBoxes[0][1] = 20;
                            hitBoxes[0][2] = 35;
                            hitBoxes[0][3] = 35;
                            break;
                        }
                        hitBoxes = null;
                        break;
                    }
                    hitBoxes = primaryMover.getHitBoxes();
                    break;
                }
                hitBoxes = null;
                break;
            case 3:
                // Combo steps before the last hit with type 4 and effect 1 and reset the crit
                // flag. The last step, step 2 of 3, hits with type 3 and effect 3.
                if (animFrame != frameTable[classId][spriteType].length - 1) {
                    hitType = 4;
                    hitEffect = 1;
                    hitRoll = false;
                    element = (byte) (attributes[0] % 4);
                    break;
                }
                hitType = 3;
                hitEffect = 3;
                element = (byte) (attributes[0] % 4);
                break;
            default:
                break;
        }
        // Boxes with a zero width or height are skipped. If every box is like that, nothing is
        // tested or reported.
        if (hitBoxes != null) {
            byte count = 0;
            for (byte i = 0; i < hitBoxes.length; i++) {
                if (hitBoxes[i][2] != 0 && hitBoxes[i][3] != 0) {
                    count++;
                }
            }
            if (count == 0) {
                return false;
            }
            // Net mode tests monsters only. Otherwise scene objects are tested first, and monsters
            // are tested only when no object was hit.
            if (netMode) {
                attackNearby(attackMode, (byte) hitType, hitEffect, false, element);
            } else {
                attackArea(attackMode);
                if (hitCount == 0) {
                    attackNearby(attackMode, (byte) hitType, hitEffect, false, element);
                }
            }
            if (attackMode == 2 && targetsEnemy(targetId)) {
                if (objectHitCount > 0) {
                    game.scene.report((byte) 3, 2, targetId, 0, -1L);
                } else {
                    game.scene.report((byte) 3, 2, targetId, 1, -1L);
                }
            }
            if (hitCount > 0) {
                sendMode(0, false);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stores mode in combatMode and sends the short 4014, then a byte that is 1 when asInt is set,
     * then mode as an int, or otherwise as a single byte. Values outside -128 to 127 therefore
     * need asInt. Write errors are ignored.
     */
    public final void sendMode(int mode, boolean asInt) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(4014);
            this.combatMode = mode;
            dos.writeByte(asInt ? 1 : 0);
            if (asInt) {
                dos.writeInt(mode);
            } else {
                dos.writeByte(mode);
            }
            PacketSender.send(bos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Drops trading and any action, sets routeState to 1, sets stat 12 to 0 and clears the HUD's
     * scene effects.
     */
    public final void leaveScene() {
        game.hud.trading = false;
        walking = false;
        routeState = 1;
        isBusy = false;
        kind = 0;
        setStat((byte) 12, 0);
        if (game.hud != null) {
            game.hud.clearSceneEffects(true);
        }
    }

    /**
     * The checks run in this order. An active auto-run is cancelled and nothing else happens, a
     * mount that cannot fight shows a message, and a cast, the hurt state or the hop block the
     * call. In net mode with a selected monster, it starts a melee chase unless that monster is
     * already being fought in range. Otherwise it flips autoAttack and, when turning it on, starts
     * the combo.
     */
    public final void toggleAutoBattle() {
        if (!canAct) {
            return;
        }
        if (!isEnabled) {
            return;
        }
        if (doubleTapFlag) {
            lastTapButton = -1;
            lastTapTime = 0L;
            doubleTapFlag = false;
            stopAction();
            return;
        }
        if (mountSlot != -1 && GameView.rideKind(mountType) != 3 && GameView.rideKind(mountType) != 2) {
            showMessage("\u5f53\u524d\u9a91\u4e58\u7684\u5750\u9a91\u65e0\u6cd5\u6218\u6597.", false, true);
            return;
        }
        if (isCasting) {
            return;
        }
        if (kind != 112 && kind != 5) {
            if (netMode && routeTargetId != -1L) {
                if (routeTargetKey != routeTargetId || routeState != 2) {
                    routeTargetKey = routeTargetId;
                    for (int i = 0; i < TargetManager.monsters.length; i++) {
                        if (TargetManager.monsters[i].uid == routeTargetKey) {
                            routeTarget = TargetManager.monsters[i];
                            break;
                        }
                    }
                    routeMode = 3;
                    routeState = 1;
                    return;
                }
                return;
            }
            autoAttack = !autoAttack;
            if (autoAttack) {
                autoAttackPending = true;
                endAction(true);
            }
        }
    }

    /**
     * Ends the combo after the current step when auto attack is off. autoAttackPending is cleared
     * before the busy check, so a step in progress finishes and then stops. When the player is
     * idle, it also clears walking.
     */
    public final void cancelAutoBattle() {
        if (!canAct) {
            return;
        }
        if (autoAttack) {
            return;
        }
        if (netMode && routeTargetId != -1L) {
            return;
        }
        if (!isEnabled) {
            return;
        }
        autoAttackPending = false;
        if (isBusy) {
            return;
        }
        if (isCasting) {
            return;
        }
        if (isLocked()) {
            return;
        }
        if (kind == 5) {
            return;
        }
        if (kind != 112) {
            endAction(false);
        }
    }

    /**
     * Stops walking, unless the player is disabled, busy, casting, hopping, hurt, dead or
     * auto-running.
     */
    public final void stopIfIdle() {
        if (!isEnabled) {
            return;
        }
        if (isBusy) {
            return;
        }
        if (isCasting) {
            return;
        }
        if (kind == 5) {
            return;
        }
        if (kind == 112) {
            return;
        }
        if (isLocked()) {
            return;
        }
        if (doubleTapFlag) {
            return;
        }
        stopAction();
    }

    /**
     * Moves the camera by the current speed along moveDirection once the player is past a margin
     * from the screen center and the camera is not at the map edge, clamping at that edge. The
     * vertical limit is mapHeight + 25. Example: on a 240-wide screen, moving right scrolls once
     * posX - cameraX reaches 105. Moving up also stops the player at posY of -hitOffset / 2, which
     * is -15 for the default sprite.
     */
    public final void scrollCamera(byte moveDirection) {
        if (isBusy) {
            return;
        }
        switch (moveDirection) {
            case 0:
                if (posY - cameraY <= GameView.screenHeight / 2 - 15 && cameraY > 0) {
                    if (cameraY - getSpeed() >= 0) {
                        cameraY += DIR_Y[moveDirection] * getSpeed();
                    } else {
                        cameraY = 0;
                    }
                }
                if (!isAutoRouting && posY < -hitOffset / 2) {
                    posY = (short) (-hitOffset / 2);
                    stopAction();
                }
                break;
            case 1:
                if (posX - cameraX >= GameView.screenWidth / 2 - 15 && cameraX + GameView.screenWidth <= game.scene.mapWidth) {
                    if (cameraX + getSpeed() <= game.scene.mapWidth - GameView.screenWidth) {
                        cameraX += DIR_X[moveDirection] * getSpeed();
                        break;
                    }
                    cameraX = (short) (game.scene.mapWidth - GameView.screenWidth);
                }
                break;
            case 2:
                if (posY - cameraY >= GameView.screenHeight / 2 && cameraY + GameView.screenHeight <= game.scene.mapHeight + 25) {
                    if (cameraY + getSpeed() <= game.scene.mapHeight + 25 - GameView.screenHeight) {
                        cameraY += DIR_Y[moveDirection] * getSpeed();
                        break;
                    }
                    cameraY = (short) (game.scene.mapHeight + 25 - GameView.screenHeight);
                }
                break;
            case 3:
                if (posX - cameraX <= GameView.screenWidth / 2 - 20 && cameraX > 0) {
                    if (cameraX + DIR_X[moveDirection] * getSpeed() > 0) {
                        cameraX += DIR_X[moveDirection] * getSpeed();
                        break;
                    }
                    cameraX = 0;
                }
                break;
            default:
                break;
        }
        if (game.scene.cameraLocked) {
            game.scene.cameraX = cameraX;
            game.scene.cameraY = cameraY;
        }
    }

    /**
     * Each move asks canMove about the named direction, steps posX or posY by getSpeed along the
     * current direction, and then lets scrollCamera follow.
     */
    protected final void moveLeft() {
        if (canMove((byte) 3)) {
            posX += DIR_X[direction] * getSpeed();
            scrollCamera((byte) 3);
        }
    }

    protected final void moveRight() {
        if (canMove((byte) 1)) {
            posX += DIR_X[direction] * getSpeed();
            scrollCamera((byte) 1);
        }
    }

    protected final void moveUp() {
        if (canMove((byte) 0)) {
            posY += DIR_Y[direction] * getSpeed();
            scrollCamera((byte) 0);
        }
    }

    protected final void moveDown() {
        if (canMove((byte) 2)) {
            posY += DIR_Y[direction] * getSpeed();
            scrollCamera((byte) 2);
        }
    }

    private void checkBounds() {
        // Only walls in front of the player now block its next step. A route keeps to free tiles.
        clearFlags();
        if (!isAutoRouting) {
            move();
        }
    }

    /**
     * Centers the view on the player, with x shifted by frameWidth, and clamps it to the map.
     * Example: posX 300 on a 240-wide screen gives 300 - 120 + 14 = 194, which stays unless the
     * map ends within the view.
     */
    public final void centerCamera() {
        cameraX = clampCameraAxis(posX - GameView.screenWidth / 2 + frameWidth, GameView.screenWidth, game.scene.mapWidth);
        cameraY = (short) clampCameraAxis(posY - GameView.screenHeight / 2, (short) GameView.screenHeight,
                (short) (game.scene.mapHeight + 25));
        GameView.cameraFollow = true;
    }

    /**
     * Keeps a camera coordinate between 0 and limit - viewport. Example: with viewport 240 and
     * limit 640, a position of 500 becomes 400. A map smaller than the view, such as limit 200,
     * gives 0.
     */
    private static short clampCameraAxis(int position, short viewport, short limit) {
        if (position < 0) {
            return 0;
        }
        if (position + viewport >= limit) {
            if (limit - viewport < 0) {
                return 0;
            }
            return (short) (limit - viewport);
        }
        return (short) position;
    }

    /**
     * Sets the animation only when a different one is running, so calling it on every tick does
     * not restart it.
     */
    private void refreshAnimation(byte type) {
        if (animState[1] != getFrame(type)) {
            game.tileMaps[spriteType].setAnimation(getFrame(type), 0, animState);
        }
    }

    public final boolean canLevelUp() {
        if (getStat((byte) 4) >= statLimit / statDivisor) {
            return true;
        }
        return false;
    }

    /**
     * Matches the name against the HUD team list, and returns false without a team or without a
     * list.
     */
    public final boolean isTeamMember(String playerName) {
        if (teamId < 0) {
            return false;
        }
        if (game.hud.team != null && game.hud.team.names != null) {
            for (byte i = 0; i < game.hud.team.names.length; i++) {
                if (playerName.equals(game.hud.team.names[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for the player's own id while mounted. As a passenger, it is true when the id owns a
     * mount whose partner is this player's team id. It locks the mount list, as findMount does.
     */
    public final boolean isRiding(int id) {
        if (id == PacketSender.playerId && mountSlot != -1) {
            return true;
        }
        if (isPassenger) {
            synchronized (game.scene.mounts) {
                for (int i = 0; i < game.scene.mounts.size(); i++) {
                    Monster mount = (Monster) game.scene.mounts.elementAt(i);
                    if (id == mount.ownerId && mount.partnerId == teamId) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first mount in the list that id owns or, when uid is not -1, whose partner is
     * uid. The list is locked during the scan, and the result is null when nothing matches.
     */
    public static Monster findMount(int id, int uid) {
        synchronized (game.scene.mounts) {
            for (int i = 0; i < game.scene.mounts.size(); i++) {
                Monster mount = (Monster) game.scene.mounts.elementAt(i);
                if (id == mount.ownerId) {
                    return mount;
                }
                if (uid != -1 && uid == mount.partnerId) {
                    return mount;
                }
            }
            return null;
        }
    }

    /**
     * Runs one frame for the player. The state switch runs first, then hits and the projectile,
     * then the character and its overlays are drawn. The end-of-animation switch runs last because
     * it reads the animation state that drawing has advanced. A passenger only keeps the camera on
     * screen and draws nothing here.
     */
    public final void updateAndDraw() {
        if (SettingsPage.autoWalk == 0 && game.player.routeTargetKey < 0L && doubleTapFlag) {
            startMoveAction(lastTapButton, true);
        }
        if (!isLocked()) {
            hasFlagG = false;
            hasFlagF = false;
        }
        if (isPassenger) {
            if (!GameView.intersects(posX, posY, frameWidth, frameHeight, cameraX, cameraY, GameView.screenWidth,
                    GameView.screenHeight)) {
                centerCamera();
            }
            return;
        }
        if (mountSlot != -1) {
            game.drawMount(PacketSender.playerId, mountType, true, classId, spriteType, turnPhase, posX, posY);
        }
        tickCount++;
        // The counters grow by pulseTable[2] on each tick. Once entry 4 passes 100, the first six
        // are restored from pulseTable[3].
        if (pulseCounters[4] > 100) {
            for (int i = 0; i < 6; i++) {
                pulseCounters[i] = BattleEffect.pulseTable[3][i];
            }
        }
        for (int i = 0; i < BattleEffect.pulseTable[0].length; i++) {
            pulseCounters[i] += BattleEffect.pulseTable[2][i];
        }
        // The kind values are: 0 idle, 1 walking, 2 skill action, 3 melee step, 5 hop, 8 dying
        // (set by die), 9 timed cast, 10 after the dying frame, 17 cast flash and 112 hurt. Kinds
        // 11 and 12 end on their last frame.
        switch (kind) {
            case 0:
                walking = false;
                // A mounted idle uses type 19 facing right with the mount's frame interval, and
                // clearing animState[1] first forces the restart.
                if (mountSlot != -1) {
                    animState[1] = -1;
                    int interval = game.mountFrameInterval(false, mountType);
                    game.tileMaps[spriteType].setAnimation(adjustSpriteIndex((byte) 19, (byte) 1, classId), interval, animState);
                    animState[2] = interval;
                    break;
                }
                refreshAnimation((byte) 1);
                break;
            case 1:
                refreshAnimation(mountSlot == -1 ? (byte) 3 : (byte) 19);
                if (mountSlot != -1) {
                    animState[1] = -1;
                    boolean moving = true;
                    if (posX == homeX && posY == homeY) {
                        moving = false;
                    }
                    int interval = game.mountFrameInterval(moving, mountType);
                    game.tileMaps[spriteType].setAnimation(adjustSpriteIndex((byte) 19, (byte) 1, classId), interval, animState);
                    animState[2] = interval;
                }
                break;
            case 2: {
                if (!skillAnimDone && animState[1] != getFrame(skillType)) {
                    game.tileMaps[spriteType].setAnimation(getFrame(skillType), 0, animState);
                }
                // launch the projectile on the skill's trigger frame
                if (actionProgress == launchTicks[targetId] && !skillPending) {
                    skillPending = true;
                    primaryMover.setup(direction, posX, posY, (short) 0, (short) 0, false, (byte) 0,
                            repositionableFlags[targetId]);
                    short dirX = 0;
                    short dirY = 0;
                    switch (direction) {
                        case 0:
                            dirX = (short) skillOffset[1];
                            dirY = (short) -skillOffset[0];
                            break;
                        case 1:
                            dirX = (short) skillOffset[0];
                            dirY = (short) skillOffset[1];
                            break;
                        case 2:
                            dirX = (short) skillOffset[1];
                            dirY = (short) skillOffset[0];
                            break;
                        case 3:
                            dirX = (short) -skillOffset[0];
                            dirY = (short) skillOffset[1];
                            break;
                        default:
                            break;
                    }
                    // The projectile starts 10 pixels right of posX and 4 pixels below the
                    // sprite's bottom, shifted by the turned offset. Facing left with {20, 6}, it
                    // starts at x posX - 10 and y posY + 48.
                    primaryMover.start(targetId, skillPower, posX + 10 + dirX, posY + height + dirY + 4, skillColor,
                            skillLevel);
                }
                // When the action ends, net mode restarts the chase in melee mode. Otherwise a
                // skill queued during the combo restarts the combo.
                if (actionProgress >= itemMaxProgress[targetId]) {
                    stopAction();
                    if (netMode) {
                        routeMode = 3;
                        routeState = 1;
                    } else if (queuedAction) {
                        queuedAction = false;
                        autoAttack = true;
                        autoAttackPending = true;
                        endAction(true);
                    }
                }
                // Incremented after the checks, so the first tick of kind 2 is progress 0.
                actionProgress++;
                break;
            }
            case 5:
                if (animState[1] != getFrame((byte) 6)) {
                    game.tileMaps[spriteType].setAnimation(getFrame((byte) 6), 0, animState);
                }
                if (sequenceTick >= 45) {
                    resolveHits((byte) 2);
                }
                break;
            case 8:
                if (animState[1] != getFrame((byte) 20)) {
                    game.tileMaps[spriteType].setAnimation(getFrame((byte) 20), 0, animState);
                }
                break;
            // On foot, the cast shows charge frame 14 and effect 22 + spriteType. Mounted, it
            // keeps the idle frame and the effect is not drawn.
            case 9:
                if (mountSlot == -1) {
                    refreshAnimation((byte) 14);
                    if (chargeEffectAnim[1] != 22 + spriteType) {
                        game.spriteMap.setAnimation(22 + spriteType, 0, chargeEffectAnim);
                    }
                    break;
                }
                refreshAnimation((byte) 1);
                break;
            case 10:
                if (animState[1] != getFrame((byte) 20)) {
                    game.tileMaps[spriteType].setAnimation(getFrame((byte) 20), 0, animState);
                }
                break;
            case 17:
                refreshAnimation((byte) 14);
                if (castFlashAnim[1] != 26 + spriteType) {
                    game.spriteMap.setAnimation(26 + spriteType, 0, castFlashAnim);
                }
                break;
            // In the hurt state the camera follows the knockback unless state is 4, and
            // advanceState reports when the hurt motion ends. The local player then returns to
            // idle only while stat 16 is above 0, and otherwise stays in kind 112. Other
            // characters return to idle.
            case 112:
                if (state != 4 && this == game.player) {
                    scrollCamera(knockDirection);
                }
                if (state == 4 && stunned || state == 5 && flashing) {
                    game.tileMaps[spriteType].setAnimation(getFrame(directionToRow[turnPhase]), 0, animState);
                    flashing = false;
                    stunned = false;
                } else if (animState[1] != getFrame((byte) 1)) {
                    game.tileMaps[spriteType].setAnimation(getFrame((byte) 1), 0, animState);
                    flashing = false;
                    stunned = false;
                }
                if (advanceState()) {
                    if (attackTarget == this) {
                        attackTarget = null;
                    }
                    if (attacker != game.player && attacker instanceof PlayerCharacter) {
                        ((PlayerCharacter) attacker).attackTarget = null;
                        ((PlayerCharacter) attacker).lockedTarget = null;
                    }
                    if (this == game.player) {
                        if (getStat((byte) 16) > 0) {
                            game.tileMaps[spriteType].setAnimation(getFrame(directionToRow[turnPhase]), 0, animState);
                            stopAction();
                        }
                        break;
                    }
                    game.tileMaps[spriteType].setAnimation(getFrame(directionToRow[turnPhase]), 0, animState);
                    stopAction();
                }
                break;
            default:
                break;
        }
        int screenX = posX - cameraX;
        int screenY = posY - cameraY;
        // Busy kinds other than 2, such as a combo step, test the frame's hit boxes on each tick.
        // A skill's hits come from the projectile below.
        if (isBusy && kind != 2) {
            resolveHits(kind);
        }
        if (skillPending) {
            checkPendingAttack();
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 13)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.markAnim, 0);
        }
        effectTimer--;
        // direction arrow shown for a short while after a move starts
        if (SettingsPage.facingHint == 0 && !isLocked() && !isPassenger && effectTimer > 0) {
            byte pulse = 0;
            if (doubleTapFlag) {
                // While auto-running, the arrow is offset by 0 or 2 pixels, switching every 3
                // frames.
                pulse = (byte) (GameScreen.frameCounter / 3 % 2 << 1);
            }
            switch (direction) {
                case 0:
                    if (mountSlot == -1) {
                        game.drawArrow(screenX + frameWidth / 2 + (turnPhase == 3 ? -5 : 0), screenY + getHeight() - 8 - pulse,
                                direction, true);
                    }
                    break;
                case 1:
                    game.drawArrow(screenX + frameWidth + 10 + pulse, screenY + getHeight(), direction, true);
                    break;
                case 2:
                    game.drawArrow(screenX + frameWidth / 2 + (turnPhase == 3 ? -5 : 0), screenY + getHeight() + 10 + pulse,
                            direction, true);
                    break;
                case 3:
                    game.drawArrow(screenX - 20 - pulse, screenY + getHeight(), direction, true);
                    break;
                default:
                    break;
            }
        }
        game.drawCharacter(screenX, screenY, spriteType, paletteIndices[0], turnPhase, animState, GameScreen.frameCounter, classId, spriteType,
                attributes, attributeLevels, true, true, primaryColor, secondaryColor, colorShift, true, false);
        game.tileMaps[spriteType].advance(animState);
        // The hop effect stays at the start point and is flipped by the saved direction: 6 facing
        // up, 5 facing down, 2 facing left and 0 facing right.
        if (kind == 5 && effectSlots[4] != -1) {
            int flip = 0;
            switch (savedDirection) {
                case 0:
                    flip = 6;
                    break;
                case 2:
                    flip = 5;
                    break;
                case 3:
                    flip = 2;
                    break;
                default:
                    break;
            }
            game.spriteMap.draw(savedX + frameWidth / 2 - cameraX, savedY + frameHeight / 2 - cameraY, game.effectImage,
                    effectSlots, flip);
            game.spriteMap.advance(effectSlots);
            if (effectSlots[4] == 0) {
                effectSlots[4] = -1;
            }
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 1)) {
            game.scene.drawRootEffect(posX + frameWidth / 2, posY + frameHeight);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 2)) {
            game.scene.drawSlowEffect(posX + frameWidth / 2, posY + frameHeight);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 23)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.guardAnim, 0);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 16)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.buffAnim, 0);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 3)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.curseAnim, 0);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 22)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.shieldAnim, 0);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 24)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.regenAnim, 0);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 12)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.poisonAnim, 0);
        }
        if (game.hud != null && ChatMenuListener.hasStatus(statusFlags, 9)) {
            game.spriteMap.draw(posX - cameraX + frameWidth / 2, posY - cameraY + frameHeight - 5, game.effectImage,
                    game.hasteAnim, 0);
        }
        // The charge effect sits 2 or 5 pixels left of the sprite, for class 0 or 1. Facing left,
        // it is mirrored 15 or 18 pixels to the right.
        if (kind == 9) {
            int offsetX;
            if (turnPhase != 3) {
                if (classId == 0) {
                    offsetX = -2;
                } else {
                    offsetX = -5;
                }
            } else if (classId == 0) {
                offsetX = 15;
            } else {
                offsetX = 18;
            }
            if (mountSlot == -1) {
                if (SettingsPage.assistEffect == 0 || SettingsPage.assistEffect == 1) {
                    game.spriteMap.draw(screenX + offsetX, screenY, game.effectImage, chargeEffectAnim, turnPhase == 3 ? 2 : 0);
                }
                game.spriteMap.advance(chargeEffectAnim);
            }
        }
        // The slash stays drawn until its animation ends. effectPlaying then stays off until the
        // next step.
        if (kind == 3 && effectPlaying) {
            game.spriteMap.draw(screenX + (turnPhase == 3 ? 12 : 0), screenY, game.effectImage, effectAnim,
                    turnPhase == 3 ? 2 : 0);
            game.spriteMap.advance(effectAnim);
            if (effectAnim[4] == 0) {
                effectPlaying = false;
            }
        } else if (kind == 17) {
            int offsetX;
            if (turnPhase != 3) {
                if (classId == 0) {
                    offsetX = -2;
                } else {
                    offsetX = -5;
                }
            } else if (classId == 0) {
                offsetX = 15;
            } else {
                offsetX = 18;
            }
            if (SettingsPage.assistEffect == 0 || SettingsPage.assistEffect == 1) {
                game.spriteMap.draw(screenX + offsetX, screenY, game.effectImage, castFlashAnim, turnPhase == 3 ? 2 : 0);
            }
            game.spriteMap.advance(castFlashAnim);
            if (castFlashAnim[4] == 0) {
                releaseSkill();
            }
        }
        if (moverActive) {
            moverActive = !secondaryMover.update((short) 0, (short) 0, false, true);
        }
        if (highlighted) {
            game.hud.shaking = true;
            game.hud.shakeTime = 0;
        }
        drawSprite();
        if (cooldown > 0) {
            cooldown--;
        }
        // A cast is cancelled whenever the scene leaves kind 0.
        if (isCasting && game.scene.kind != 0) {
            isCasting = false;
            game.scene.report((byte) 1, -1, -1, -1, -1L);
            switch (itemCastStyle[targetId]) {
                case 1:
                case 2:
                    game.scene.stopCastBar();
                    break;
                case 3:
                    game.scene.stopShake();
                    break;
                default:
                    break;
            }
        }
        if (isCasting && castDuration > 0) {
            if (castElapsed == castDuration) {
                castDuration = -1;
                releaseSkill();
            } else {
                castElapsed += speedFactor;
                game.scene.drawProgressBar(posX - cameraX, posY + frameHeight + 9 - cameraY + (mountSlot != -1 ? 20 : 0), 30, 4,
                        0, GameView.colorTable[21][0], castDuration, castElapsed, true);
            }
        }
        // After the last dying frame, stat 16 is set to 1 and the player moves to kind 10. In
        // scene type 2, only subtypes 0 and 1 do this: subtype 0 also resets frameCounter and sets
        // scene kind 19, and subtype 1 sets stat 16 back to 0. Other scene types stay in kind 8.
        if (kind == 8 && game.tileMaps[spriteType].isLastFrame(animState)) {
            setStat((byte) 16, 1);
            if (GameScreen.sceneType != 0 && GameScreen.sceneType != 1) {
                if (GameScreen.sceneType == 2) {
                    if (GameScreen.sceneSubType == 0) {
                        kind = 10;
                        GameScreen.frameCounter = 0;
                        game.scene.kind = 19;
                    } else if (GameScreen.sceneSubType == 1) {
                        setStat((byte) 16, 0);
                        kind = 10;
                    }
                }
            } else {
                kind = 10;
            }
        }
        if (mountSlot != -1) {
            game.drawMount(PacketSender.playerId, mountType, false, classId, spriteType, turnPhase, posX, posY);
        }
        // This is checked on even frames only, so the wait may run up to one frame past 1000 ms.
        if (kind == 0 && GameScreen.frameCounter % 2 == 0 && netMode && pendingSkillWait
                && System.currentTimeMillis() - lastEffectTime >= 1000L) {
            pendingSkillWait = false;
            routeState = 1;
        }
        if (animState[4] == 0) {
            switch (kind) {
                case 2:
                    // When the skill animation ends, the sprite switches to idle. skillAnimDone keeps
                    // the skill frame from being set again during the rest of the action.
                    if (!skillAnimDone && animState[1] == getFrame(skillType) && animState[4] == 0) {
                        skillAnimDone = true;
                        game.tileMaps[spriteType].setAnimation(getFrame(directionToRow[turnPhase]), 0, animState);
                        return;
                    }
                    break;
                // Example without a pending attack: step 0 ends, animFrame becomes 1 and then 0
                // again, and step 0 is reported before the player stops. With a pending attack the
                // next step starts. In net mode, once a round wraps back to step 0 with a chase
                // target, the player stops and waits instead.
                case 3:
                    cooldown = 4;
                    // Advance and wrap. With 3 steps, 2 goes to 0.
                    animFrame = (byte) ((animFrame + 1) % frameTable[classId][spriteType].length);
                    if (autoAttackPending) {
                        startAttack();
                        if (!netMode || animFrame != 0 || routeTarget == null) {
                            break;
                        }
                        pendingSkillWait = true;
                        lastEffectTime = System.currentTimeMillis();
                    } else {
                        animFrame--;
                        if (animFrame != 2) {
                            game.scene.report((byte) 2, 3, animFrame, -1, -1L);
                        }
                    }
                    stopAction();
                    break;
                // Kinds 11 and 12 return to idle as soon as their animation ends.
                case 11:
                case 12:
                    walking = false;
                    isBusy = false;
                    kind = 0;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Linear scans of the two fixed map lists.
     */
    public static boolean isSpecialMapA(int mapId) {
        for (int i = 0; i < specialMapListA.length; i++) {
            if (mapId == specialMapListA[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSpecialMapB(int mapId) {
        for (int i = 0; i < specialMapListB.length; i++) {
            if (mapId == specialMapListB[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enters kind 8 with the dying frame. It stops casts, walking, auto-run and the tap route, and
     * drops the chase target. lastRefresh is stamped only when the player is not already dying or
     * dead, so repeated calls keep the first time.
     */
    public final void die() {
        setStat((byte) 12, 0);
        game.scene.stopCastBar();
        game.scene.stopShake();
        walking = false;
        isBusy = false;
        doubleTapFlag = false;
        game.pointerX = 0;
        game.pointerY = 0;
        game.scene.clearRoute();
        if (kind != 8 && kind != 10) {
            lastRefresh = System.currentTimeMillis();
        }
        kind = 8;
        game.tileMaps[spriteType].setAnimation(getFrame((byte) 20), 0, animState);
        game.player.routeTargetKey = -1L;
        game.player.routeTarget = null;
        game.player.routeState = 0;
        game.player.routeMode = 3;
    }

    /**
     * Draws the text above the player. That is the skill name for 15 frames after a release, the
     * bracketed mode tag, the name with an optional ranking or kill line, icons stacked leftward,
     * and the guild name. While tracking is on without a target, it also feeds the player's
     * position to the HUD.
     */
    public final void render(GameView view) {
        // A shadow is drawn first, then the outlined name 1 pixel up and to the left.
        if ((kind == 2 || kind == 5) && ++skillNameTimer < 16) {
            game.graphics.setColor(1118481);
            game.graphics.drawString(skillName, posX - cameraX - 4, posY + height - cameraY + 6, 0);
            game.drawOutlined(skillName, posX - cameraX - 5, posY + height - cameraY + 5, 0, 2);
        }
        // Icons start left of the name, and each icon drawn moves the next one 12 pixels left.
        int iconX = posX + frameWidth / 2 - 2 * GameView.fontHeight - cameraX;
        // blinkOn flips every 20 frames, and blinking text uses color index 5 while it is on.
        boolean blinkOn = GameScreen.frameCounter / 20 % 2 == 0;
        boolean blinkHighlight = blinkOn && nameBlink;
        if (SettingsPage.pkModeDisplay == 0 && !isSpecialMapA(game.currentMap) && !isSpecialMapB(game.currentMap)) {
            view.drawOutlined(new StringBuffer().append("[").append(modeShortNames[game.pkMode]).append("]").toString(),
                    posX + frameWidth / 2 - view.player.cameraX - GameView.smallFont.stringWidth(label) / 2,
                    posY - 20 - view.player.cameraY, 24, game.nameColor(nameColorIndex));
        }
        if (SettingsPage.roleNameDisplay == 0 || SettingsPage.roleNameDisplay == 1) {
            if (label != null) {
                view.drawOutlined(label, posX + frameWidth / 2 - view.player.cameraX, posY - 20 - view.player.cameraY, 17,
                        game.nameColor(nameColorIndex));
                if (view.scene.showRanking) {
                    view.drawOutlined(new StringBuffer().append("\u6392\u540d").append(view.scene.rank).append("/\u79ef\u5206")
                            .append(view.scene.points).toString(), posX + frameWidth / 2 - view.player.cameraX,
                            posY - 20 - view.player.cameraY - (GameView.fontHeight << 1) - 4, 17, 5);
                }
                if (view.showKillCount) {
                    view.drawOutlined(new StringBuffer().append("\u6740").append(killCount).append("/\u4ea1").append(deathCount)
                            .toString(), posX + frameWidth / 2 - view.player.cameraX,
                            posY - 20 - view.player.cameraY - (GameView.fontHeight << 1) - 4, 17, blinkHighlight ? 5 : 12);
                }
            }
            if (hasFlagA) {
                game.drawRegion(iconX, posY - 20 - cameraY, 12, 12, 216, 0, game.iconImages[8], 0);
                iconX -= 12;
            }
            if (hasFlagB && hasFlagE) {
                game.drawRegion(iconX, posY - 20 - cameraY, 12, 12, 132, 0, game.iconImages[8], 0);
                iconX -= 12;
            }
            if (guildId != -1 && isGuildLeader) {
                game.drawRegion(iconX, posY - 20 - cameraY, 12, 12, 144, 0, game.iconImages[8], 0);
                iconX -= 12;
            }
            if (hasFlagD) {
                game.drawRegion(iconX, posY - 20 - cameraY, 12, 12, 156, 0, game.iconImages[8], 0);
            }
            if (game.hud.trackingEnabled && game.hud.trackTarget == null) {
                game.hud.trackX = posX;
                game.hud.trackY = posY;
                game.hud.trackDone = false;
            }
        }
        if ((SettingsPage.guildNameDisplay == 0 || SettingsPage.guildNameDisplay == 1) && guildId >= 0) {
            view.drawOutlined(guildName, posX + frameWidth / 2 - view.player.cameraX,
                    posY - 20 - view.player.cameraY - GameView.fontHeight - 4, 17, blinkHighlight ? 5 : 12);
        }
    }

    /**
     * Moves the player and recenters the camera on the new spot.
     */
    public final void setPosition(short x, short y) {
        posX = x;
        posY = y;
        centerCamera();
    }

    /**
     * Puts an entry in one of the 16 hotbar slots, 0 to 15. Other slot numbers are ignored. An
     * item entry (tier 1) with amount 0 or less, or a skill id at or above maxSkillId, becomes
     * an empty slot. Set persist to send the whole bar to the server.
     */
    public final void setSlot(byte slot, int id, byte tier, byte amount, byte useType, byte extra,
            boolean persist) {
        if (slot >= 0 && slot <= 15) {
            if (tier == 0 && id > maxSkillId - 1) {
                id = -1;
                tier = -1;
            } else if (tier == 1) {
                if (id >= 0) {
                    slotEffects[slot] = id;
                    slotBinds[slot] = amount;
                }
            } else if (tier == 0) {
                slotEffects[slot] = id;
            }
            if (id >= 0 && tier == 1 && amount <= 0) {
                id = -1;
                tier = -1;
            }
            // an entry may appear only once in its half of the bar
            if (tier == 1 || tier == 0) {
                // For a skill, the duplicate search covers only the half that holds the slot, 0 to
                // 7 or 8 to 15; for an item it covers all 16 slots. Example: skill 5 put in slot
                // 10 clears skill 5 from slots 8 to 15 but leaves it in slot 2.
                int from = 0;
                int to = slotTable.length;
                if (tier == 0) {
                    if (slot >= 8) {
                        from = 8;
                    } else {
                        to /= 2;
                    }
                }
                for (int i = from; i < to; i++) {
                    if (slot != i && id == slotTable[i][0] && tier == slotTable[i][1]) {
                        slotTable[i][0] = -1;
                        slotTable[i][1] = -1;
                    }
                }
            }
            slotTable[slot][0] = id;
            slotTable[slot][1] = tier;
            slotTable[slot][2] = useType;
            slotTable[slot][3] = extra;
            if (persist) {
                sendSlots();
            }
        }
    }

    public final void setSlotText(byte index, int id, byte tier, String label) {
        slotEntries[index][0] = id;
        slotEntries[index][1] = tier;
        slotText[index] = label;
    }

    public final void setSlotValue(byte index, int id, byte tier) {
        slotValues[index][0] = id;
        slotValues[index][1] = tier;
    }

    /**
     * Only skills placed on the bar as skills get a cooldown.
     */
    private void setSkillCooldown(short skillId, short ticks) {
        if (findSlot(skillId, (byte) 0) == -1) {
            return;
        }
        skillCooldowns[skillId] = ticks;
    }

    /**
     * The overlay height is 15 times the remaining fraction, rounded down, so 10 ticks left of 30
     * gives 5 pixels. When the cooldown is over and skillReadyFlash is set, a filled 15 by 15
     * square is drawn once. An id outside the table draws nothing.
     */
    public static void drawSkillCooldown(int x, int y, short id) {
        if (skillCooldowns != null) {
            for (byte i = 0; i < skillCooldowns.length; i++) {
                if (id == i) {
                    if (skillCooldowns[i] > 0) {
                        game.drawRegion(x + 2, y + 2, 15, 15 * skillCooldowns[i] / (short) recoveryTimes[(short) i], 0, 0,
                                game.cooldownImage, 0);
                        return;
                    }
                    if (skillReadyFlash[i] > 0) {
                        game.graphics.setColor(16777215);
                        game.graphics.fillRect(x + 2, y + 2, 15, 15);
                        skillReadyFlash[i] = 0;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the first slot that holds this id with this tier, or -1. A negative id is never
     * looked up.
     */
    public final byte findSlot(int id, byte type) {
        if (id < 0) {
            return -1;
        }
        for (byte i = 0; i < 16; i++) {
            if (slotTable[i][0] == id && slotTable[i][1] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * who is only checked to be non-negative, and the cleared bar is sent at once.
     */
    public final void clearSlot(byte who, byte slot) {
        if (who >= 0 && slot >= 0) {
            slotTable[slot][0] = -1;
            slotTable[slot][1] = -1;
            sendSlots();
        }
    }

    /**
     * Menus open only while the player is not casting or busy, but tier 3 shortcuts run at any
     * time.
     */
    public final void activateSlot(byte index) {
        if (slotEntries[index][1] == 2) {
            if (!isCasting && !isBusy) {
                game.hud.openMenu((byte) slotEntries[index][0], true);
                return;
            }
            return;
        }
        if (slotEntries[index][1] == 3) {
            game.hud.useShortcut(slotEntries[index][0]);
        }
    }

    /**
     * A hotbar key maps to slot game.hotbarPage + keyCode - 49. For example, a page offset of 8
     * with key code 51 gives slot 10.
     */
    public final boolean isItemSlot(int keyCode) {
        byte slot;
        if ((slot = (byte) (game.hotbarPage + (keyCode - 49))) >= 0 && slot < 16 && slotTable[slot][1] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isSkillSlot(int keyCode) {
        byte slot;
        if ((slot = (byte) (game.hotbarPage + (keyCode - 49))) >= 0 && slot < 16 && slotTable[slot][1] == 0) {
            return true;
        }
        return false;
    }

    public final boolean isSkillCoolingDown(int keyCode) {
        byte slot;
        if ((slot = (byte) (game.hotbarPage + (keyCode - 49))) >= 0 && slot < 16 && slotTable[slot][1] == 0) {
            if (skillCooldowns != null && skillCooldowns[slotTable[slot][0]] > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Key codes 48, 42 and 35 pick rows 0, 1 and 2, and any other code uses row 0.
     */
    public final void activateSlotType(int keyCode) {
        int index = 0;
        switch (keyCode) {
            case 35:
                index = 2;
                break;
            case 42:
                index = 1;
                break;
            case 48:
                index = 0;
                break;
            default:
                break;
        }
        int value = slotValues[index][0];
        if ((byte) slotValues[index][1] == 2) {
            if (game.hud.menuPanel == null) {
                game.hud.menuPanel = new MenuPanel(game);
            }
            game.hud.openMenu((byte) value, true);
        }
    }

    /**
     * Hotbar keys match a menu slot holding id. The three extra keys match against their
     * slotValues row.
     */
    public final boolean isSlotBound(int keyCode, byte id) {
        if (keyCode != 48 && keyCode != 42 && keyCode != 35) {
            byte slot;
            if ((slot = (byte) (game.hotbarPage + (keyCode - 49))) < 0 || slot >= 16 || slotTable[slot][1] != 2) {
                return false;
            }
            if (slotTable[slot][0] == id) {
                return true;
            }
        } else {
            int index = 0;
            switch (keyCode) {
                case 35:
                    index = 2;
                    break;
                case 42:
                    index = 1;
                    break;
                case 48:
                    index = 0;
                    break;
                default:
                    break;
            }
            int value = slotValues[index][0];
            if ((byte) slotValues[index][1] == 2 && value == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a hotbar key. A skill needs no cooldown, no shared ride and a fighting mount, and
     * enough mana (stat 24) for its mana cost. In net mode a skill against enemies with a target chases first and
     * casts on arrival. An item pressed during the combo is queued, so the combo resumes after it.
     */
    public final void pressSlotKey(int keyCode) {
        if (isLocked()) {
            return;
        }
        byte slot;
        // A slot counts when it holds an id or is a menu slot, since menu ids may be negative.
        if ((slot = (byte) (game.hotbarPage + (keyCode - 49))) >= 0 && slot < 16
                && (slotTable[slot][0] >= 0 || slotTable[slot][1] == 2)) {
            // Cleared on every accepted key, so a queue left by an earlier press cannot restart
            // the combo.
            queuedAction = false;
            if (slotTable[slot][1] == 0) {
                if (!canAct) {
                    return;
                }
                if (skillCooldowns != null && skillCooldowns[slotTable[slot][0]] > 0) {
                    return;
                }
                // A passenger cannot use skills. In net mode, an in-range chase goes back to
                // closing in.
                if (isPassenger) {
                    if (netMode && routeState == 2) {
                        routeMode = 3;
                        routeState = 1;
                    }
                    return;
                }
                if (mountSlot != -1 && GameView.rideKind(mountType) != 3 && GameView.rideKind(mountType) != 2) {
                    if (netMode && routeState == 2) {
                        routeMode = 3;
                        routeState = 1;
                        return;
                    }
                    showMessage("\u5f53\u524d\u9a91\u4e58\u7684\u5750\u9a91\u65e0\u6cd5\u6218\u6597.", false, true);
                    return;
                }
                // Mana is checked against the cost at the learned level. A shortfall clears the
                // prepared skill state and shows a message.
                if (getStat((byte) 24) < getManaCost((short) slotTable[slot][0], getStatValue((short) slotTable[slot][0]))) {
                    resetAction();
                    showMessage("\u5185\u529b\u4e0d\u8db3,\u65e0\u6cd5\u65bd\u5c55\u6b66\u529f.", false, true);
                    if (netMode && routeState == 2) {
                        routeMode = 3;
                        routeState = 1;
                    }
                    return;
                }
                // A skill pressed during the melee combo restarts the combo once the skill ends
                // (see updateAndDraw).
                if (kind == 3) {
                    queuedAction = true;
                }
                // In net mode, a skill against enemies with a selected monster becomes a chase,
                // and updateChase runs beginSkill once the player is in range.
                if (netMode && targetsEnemy((short) slotTable[slot][0]) && routeTargetId != -1L) {
                    if (routeTargetId == -1L) {
                        return;
                    }
                    routeTargetKey = routeTargetId;
                    for (int i = 0; i < TargetManager.monsters.length; i++) {
                        if (TargetManager.monsters[i].uid == routeTargetKey) {
                            routeTarget = TargetManager.monsters[i];
                            break;
                        }
                    }
                    routeMode = 2;
                    routeSkill = (short) slotTable[slot][0];
                    routeState = 1;
                    return;
                }
                beginSkill((short) slotTable[slot][0], keyCode);
                return;
            }
            if (slotTable[slot][1] == 1) {
                // Items are refused while casting, while busy outside the combo, or during their
                // cooldown. During the combo only use types 10, 11, 12, 99 and 111 are accepted,
                // and the combo restarts right after the item is used.
                if (isCasting || isBusy && kind != 3 || !isItemAvailable(slotTable[slot][0])) {
                    return;
                }
                if (kind == 3) {
                    if (slotTable[slot][2] != 10 && slotTable[slot][2] != 11 && slotTable[slot][2] != 99
                            && slotTable[slot][2] != 111 && slotTable[slot][2] != 12) {
                        return;
                    }
                    queuedAction = true;
                }
                useItem(slotTable[slot][0], (byte) slotTable[slot][2], true);
                if (queuedAction) {
                    queuedAction = false;
                    autoAttack = true;
                    autoAttackPending = true;
                    endAction(true);
                    return;
                }
            } else if (slotTable[slot][1] == 2) {
                // Menu shortcuts are refused while casting, and while busy except for ids -4, -3,
                // -5 and 21.
                if (isCasting || isBusy && slotTable[slot][0] != -4 && slotTable[slot][0] != -3 && slotTable[slot][0] != -5
                        && slotTable[slot][0] != 21) {
                    return;
                }
                if (game.hud.menuPanel == null) {
                    game.hud.menuPanel = new MenuPanel(game);
                }
                game.hud.openMenu((byte) slotTable[slot][0], true);
            }
        }
    }

    /**
     * Returns 0 when the id is not listed or when the effect type is neither 2 nor 3.
     */
    public static byte mapSkillCode(byte skillId, byte effectType) {
        if (effectType == 2) {
            for (byte i = 0; i < stateKindKeys.length; i++) {
                if (stateKindKeys[i] == skillId) {
                    return stateKindValuesB[i];
                }
            }
        } else if (effectType == 3) {
            for (byte i = 0; i < stateKindA.length; i++) {
                if (stateKindA[i] == skillId) {
                    return stateKindValuesA[i];
                }
            }
        }
        return 0;
    }

    /**
     * Starts the item's cooldown, then acts by use type. Some types open a form, dialog or menu.
     * The others ask the scene to use the item, with a delay of 0 when instant and 30 otherwise.
     */
    public final void useItem(int itemId, byte useType, boolean instant) {
        if (game.hud.itemShop == null) {
            game.hud.itemShop = new ItemShop(game);
        }
        if (!isItemAvailable(itemId)) {
            return;
        }
        if (itemCooldownLeft == null) {
            itemCooldownLeft = new short[game.itemCooldowns.length];
            itemReadyFlash = new short[game.itemCooldowns.length];
        }
        // items of one group share their cooldown
        boolean started = false;
        int group = -1;
        for (int i = 0; i < specialTable.length; i++) {
            for (int j = 0; j < specialTable[i].length; j++) {
                if (specialTable[i][j] == itemId) {
                    group = i;
                    break;
                }
            }
            if (group != -1) {
                break;
            }
        }
        // Without a group, only the first row with this id starts. With a group, every row whose
        // id is in the group starts. Example: item 5 is in the group {5, 1}, so the rows for both
        // 5 and 1 start their full cooldowns.
        for (int i = 0; i < game.itemCooldowns.length; i++) {
            if (group == -1) {
                if (itemId == game.itemCooldowns[i][0]) {
                    itemCooldownLeft[i] = game.itemCooldowns[i][1];
                    started = true;
                    break;
                }
            } else {
                for (int j = 0; j < specialTable[group].length; j++) {
                    if (game.itemCooldowns[i][0] == specialTable[group][j]) {
                        itemCooldownLeft[i] = game.itemCooldowns[i][1];
                        started = true;
                    }
                }
            }
        }
        // The packet (the short 1005, the byte -102 and the item id) is sent only when a cooldown
        // started, and write errors are ignored.
        if (started) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeShort(1005);
                dos.writeByte(-102);
                dos.writeShort(itemId);
                PacketSender.send(bos.toByteArray());
                dos.close();
            } catch (Exception ex) {
            }
        }
        switch (useType) {
            case -1:
                game.hud.itemShop.page = 0;
                game.hud.itemShop.setSelection(0);
                game.hud.inventory.show(true);
                return;
            case 10:
            case 11: {
                // Items 0 to 7 give 20, 30, 40 or 60 percent, repeating every four ids, and other
                // items give 0. Example: item 2 with use type 10 and stat 20 at 500 sets
                // skillBonusA to 40 * 500 / 100 = 200.
                int percent = 0;
                switch (itemId) {
                    case 0:
                    case 4:
                        percent = 20;
                        break;
                    case 1:
                    case 5:
                        percent = 30;
                        break;
                    case 2:
                    case 6:
                        percent = 40;
                        break;
                    case 3:
                    case 7:
                        percent = 60;
                        break;
                    default:
                        break;
                }
                if (useType == 10) {
                    skillBonusA = (short) (percent * getStat((byte) 20) / 100);
                } else {
                    skillBonusB = (short) (percent * getStat((byte) 26) / 100);
                }
                game.scene.requestItemUse(itemId, (byte) 0, useType, instant ? (byte) 0 : (byte) 30, instant);
                return;
            }
            case 16:
                if (game.forms == null) {
                    game.forms = new RegistrationForms(game);
                }
                game.forms.showNicknameForm((short) itemId);
                return;
            case 17:
            case 80: {
                // Transport is refused on these listed maps, in scene type 2, as a passenger, on
                // map 224, when canUseTransport is false, while stalling and while auto routing,
                // each case with its own dialog. Otherwise the world map opens in flight mode with
                // the item remembered, and use type 80 sets the alternate mode.
                int[][] transportIds = {{3, 6, 4, 5}, {212, 213, 214, 215}, {216, 217, 218, 219}};
                for (int i = 0; i < transportIds.length; i++) {
                    for (int j = 0; j < transportIds[i].length; j++) {
                        if (transportIds[i][j] == game.currentMap) {
                            game.scene.showDialog("\u5f53\u524d\u8fd8\u4e0d\u80fd\u4f7f\u7528{\u98de\u884c\u7b26}.", (byte) 0);
                            return;
                        }
                    }
                }
                if (GameScreen.sceneType == 2) {
                    game.scene.showDialog("\u526f\u672c\u573a\u666f\u5185\u4e0d\u80fd\u4f7f\u7528{\u98de\u884c\u7b26}.", (byte) 0);
                    return;
                }
                if (game.player.isPassenger) {
                    game.scene.showDialog("\u5171\u9a91\u72b6\u6001\u4e0b\u4e0d\u80fd\u4f7f\u7528{\u98de\u884c\u7b26}.", (byte) 0);
                    return;
                }
                if (game.currentMap == 224) {
                    game.scene.showDialog("\u5f53\u524d\u573a\u666f\u65e0\u6cd5\u4f7f\u7528{\u98de\u884c\u7b26}.", (byte) 0);
                    return;
                }
                if (!canUseTransport) {
                    game.scene.showDialog("\u6b64\u7c7b\u4efb\u52a1\u65e0\u6cd5\u4f7f\u7528\u4f20\u9001\u7c7b\u9053\u5177.",
                            (byte) 0);
                    return;
                }
                if (isStalling) {
                    game.scene.showDialog("\u6446\u644a\u4e2d,\u4e0d\u80fd\u4f7f\u7528{\u98de\u884c\u7b26}.", (byte) 0);
                    return;
                }
                if (isAutoRouting) {
                    game.scene.showDialog("\u81ea\u52a8\u884c\u8d70\u8fc7\u7a0b\u4e2d,\u4e0d\u80fd\u4f7f\u7528{\u98de\u884c\u7b26}.",
                            (byte) 0);
                    return;
                }
                if (game.hud.menuPanel == null) {
                    game.hud.menuPanel = new MenuPanel(game);
                }
                game.hud.menuPanel.flightMode = true;
                game.hud.menuPanel.confirmed = false;
                game.hud.requestWorldMap(1);
                game.hud.itemShop.itemId = itemId;
                if (useType == 17) {
                    game.hud.itemShop.useAltMode = false;
                    return;
                }
                game.hud.itemShop.useAltMode = true;
                return;
            }
            case 18:
            case 81:
                game.dialog.nextChatType = 5;
                game.dialog.shoutItemId = (short) itemId;
                game.dialog.open(null, (byte) 0);
                return;
            case 19:
            case 78:
                if (game.hud.screen == null) {
                    game.hud.screen = new DialogScreen(game);
                }
                game.hud.screen.kind = 4;
                game.hud.itemShop.lotteryIndex = -1;
                game.hud.itemShop.lotteryItem = itemId;
                GameScreen.lotteryStep = 0;
                game.scene.promptText = "{100%}\u4e2d\u5956!\u5927\u91cf\u73cd\u8d35\u7269\u54c1\u7b49\u4f60\u62ff!\u6309\u4e0b\u786e\u8ba4\u952e,\u7acb\u5373\u62bd\u5956!";
                game.scene.kind = 48;
                // Used from the bar, dropBonus takes slotBinds from the last of the first eight
                // slots that holds this item. Otherwise it is 0.
                if (instant) {
                    for (int i = 0; i < 8; i++) {
                        if (slotTable[i][0] == itemId) {
                            dropBonus = slotBinds[i];
                        }
                    }
                    return;
                }
                dropBonus = 0;
                return;
            case 30:
                chosenSlot = itemId;
                chosenBound = instant;
                game.scene.showDialog("\u6b22\u8fce\u4f7f\u7528\u4e2a\u6027\u5934\u50cf!\t\u8bf7\u5728\u4f7f\u7528\n\u540e\u5c06\u5f53\u524d\u89d2\u8272\u4fe1\u606f(\u683c\u5f0f:{\u6e38\u620f\u533a/\u8d26\u53f7/\u89d2\u8272\u6635\u79f0}),\u53ca\u6b32\u66f4\u6362\u7684\u4e2a\u6027\u5934\u50cf\u56fe\u7247\u53d1\u9001\u5f69\u4fe1\u81f3:{12300000000}.({\u5f69\u4fe1\u683c\u5f0f\u793a\u4f8b}:\u6d1b\u57fa/1234/\u5251\u4fa0\u82f1\u96c4)",
                        (byte) -73);
                return;
            case 31:
                game.scene.requestItemUse(itemId, (byte) 0, useType, instant ? (byte) 0 : (byte) 30, instant);
                return;
            case 32:
                if (game.forms == null) {
                    game.forms = new RegistrationForms(game);
                }
                chosenItem = itemId;
                chosenFlag = true;
                game.forms.showGuildForm();
                return;
            // Needs a guild and leadership, and each failure shows its own dialog.
            case 34:
                if (guildId < 0) {
                    game.scene.showDialog("\u4f60\u8fd8\u672a\u52a0\u5165\u5e2e\u6d3e,\u4e0d\u80fd\u4f7f\u7528.", (byte) -73);
                    return;
                }
                if (!isGuildLeader) {
                    game.scene.showDialog("\u4f60\u4e0d\u662f\u5e2e\u6d3e\u9996\u9886,\u4e0d\u80fd\u4f7f\u7528.", (byte) -73);
                    return;
                }
                game.scene.requestItemUse(itemId, (byte) 0, useType, (byte) 0, false);
                return;
            case 41:
                game.scene.showDialog("\u8bf7\u6309*\u952e\u9009\u62e9\u76ee\u6807\u53d1\u8d77\u51b3\u6597.", (byte) 0);
                return;
            case 67:
                game.hud.openWindow(125);
                return;
            case 92:
                stopAction();
                game.scene.requestItemUse(itemId, (byte) 0, useType, instant ? (byte) 0 : (byte) 30, instant);
                return;
            case 94:
                game.scene.requestItemUse(itemId, (byte) 0, useType, instant ? (byte) 0 : (byte) 30, instant);
                return;
            case 106:
                if (guildId != -1 && isGuildLeader) {
                    if (game.forms == null) {
                        game.forms = new RegistrationForms(game);
                    }
                    chosenItem = itemId;
                    chosenFlag = false;
                    game.forms.showGuildForm();
                    return;
                }
                game.scene.showDialog("\u5e2e\u4e3b\u624d\u80fd\u7ed9\u5e2e\u6d3e\u6539\u540d.", (byte) 0);
                return;
            case 107:
                game.dialog.nextChatType = 19;
                game.dialog.shoutItemId = (short) itemId;
                game.dialog.open(null, (byte) 0);
                return;
            default:
                game.scene.requestItemUse(itemId, (byte) 0, useType, instant ? (byte) 0 : (byte) 30, instant);
                return;
        }
    }

    /**
     * Sends the short 4204, then each slot's id as an int and its tier as a byte. The use type and
     * the extra value are not included. Write errors are ignored.
     */
    public final void sendSlots() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(4204);
            for (byte i = 0; i < slotTable.length; i++) {
                dos.writeInt(slotTable[i][0]);
                dos.writeByte((byte) slotTable[i][1]);
            }
            PacketSender.send(bos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * The same overlay as drawSkillCooldown, for item cooldowns. It is indexed by the row in
     * game.itemCooldowns, whose column 1 holds the full duration.
     */
    public final void drawItemCooldown(int x, int y, int id) {
        if (itemCooldownLeft != null) {
            for (int i = 0; i < game.itemCooldowns.length; i++) {
                if (id == game.itemCooldowns[i][0]) {
                    if (itemCooldownLeft[i] > 0) {
                        game.drawRegion(x, y, 15, 15 * itemCooldownLeft[i] / game.itemCooldowns[i][1], 0, 0, game.cooldownImage, 0);
                        return;
                    }
                    if (itemReadyFlash[i] > 0) {
                        game.graphics.setColor(16777215);
                        game.graphics.fillRect(x, y, 15, 15);
                        itemReadyFlash[i] = 0;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * An item is unavailable only while a cooldown row with its id still has ticks left.
     */
    public final boolean isItemAvailable(int itemId) {
        if (itemCooldownLeft != null) {
            for (int i = 0; i < game.itemCooldowns.length; i++) {
                if (itemId == game.itemCooldowns[i][0] && itemCooldownLeft[i] > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Kinds 8 and 10 lock the player, so movement, skills, hotbar keys and stopAction are refused.
     */
    public final boolean isLocked() {
        if (kind != 8 && kind != 10) {
            return false;
        }
        return true;
    }

    /**
     * Tests every active monster against the hit boxes, deals the hit, and for a skill sends the
     * list of monsters hit. In net mode the chased monster matches the first non-empty box without
     * a position test. A melee hit is reported once, or twice when rollSkillProcA succeeds, and
     * may show a map damage number.
     */
    private boolean attackNearby(byte attackMode, byte hitType, byte hitEffect, boolean guarding, byte element) {
        byte hits = 0;
        if (TargetManager.monsters != null) {
            // Cleared for all first: a single-target skill stops at its first hit, and 8301 lists every marked monster.
            for (byte t = 0; t < TargetManager.monsters.length; t++) TargetManager.monsters[t].isTargeted = false;
            for (byte t = 0; t < TargetManager.monsters.length; t++) {
                Monster enemy = TargetManager.monsters[t];
                byte boxIndex;
                findBox: {
                    if (enemy.isActive()) {
                        for (byte b = 0; b < hitBoxes.length; b++) {
                            if (hitBoxes[b][2] != 0 && hitBoxes[b][3] != 0) {
                                if (netMode && routeTargetKey == enemy.uid) {
                                    boxIndex = b;
                                    break findBox;
                                }
                                // mirror the hit box when facing left
                                int boxX = kind != 2 && turnPhase == 3 ? -hitBoxes[b][0] - hitBoxes[b][2] + boundRight
                                        : (int) hitBoxes[b][0];
                                // Example of the mirror: a box at x 5 that is 20 wide becomes x
                                // -11 when facing left with boundRight 14. Boxes are not mirrored
                                // during a skill action (kind 2).
                                if (GameView.intersects(enemy.posX + enemy.boundLeft, enemy.posY + enemy.boundTop,
                                        enemy.boundRight, enemy.boundBottom, posX + boxX, posY + hitBoxes[b][1],
                                        hitBoxes[b][2], hitBoxes[b][3])) {
                                    boxIndex = b;
                                    break findBox;
                                }
                            }
                        }
                    }
                    boxIndex = -1;
                }
                if (boxIndex != -1) {
                    hits++;
                    Monster hit = TargetManager.monsters[t];
                    hit.isTargeted = true;
                    short skillId;
                    if (attackMode == 2) {
                        skillId = targetId;
                    } else {
                        skillId = (short) animFrame;
                    }
                    if (attackMode != 2) {
                        int repeats = 1;
                        if (rollSkillProcA()) {
                            repeats = 2;
                        }
                        for (byte r = 0; r < repeats; r++) {
                            game.scene.report((byte) 5, attackMode, skillId, -1, hit.uid);
                            byte monsterIndex = -1;
                            for (byte m = 0; m < game.scene.mapMonsterIds.length; m++) {
                                if (game.scene.mapMonsterIds[m] == hit.typeId && game.scene.mapMonsterDamage[m] != 0) {
                                    monsterIndex = m;
                                }
                            }
                            // The number is the map's damage for that monster type plus a value
                            // from -1 to 1, at least 1 and shown as negative. It appears only when
                            // the monster's stat 16 is above 75 and the map is not a special one.
                            if (monsterIndex != -1 && hit.getStat((byte) 16) > 75 && !isSpecialMapA(game.currentMap)
                                    && !isSpecialMapB(game.currentMap)) {
                                GameView.showDamage(
                                        (short) -Math.max(1, game.scene.mapMonsterDamage[monsterIndex] + GameView.random(-1, 1)),
                                        hit, hit.posX, hit.posY, (byte) 4, GameView.random(3, 6));
                            }
                        }
                    }
                    boolean critical;
                    rollCrit: {
                        eligible: {
                            switch (attackMode) {
                                case 2:
                                    if (hitsEnemies) {
                                        break;
                                    }
                                    break eligible;
                                case 3:
                                    if (animFrame != frameTable[classId][spriteType].length - 1) {
                                        break eligible;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (kind != 2) {
                                // Crit chance is 15 + stat 38 / 3 percent, capped at 80. For
                                // example, stat 60 gives 35%. A skill against enemies or the last combo step
                                // can roll a crit, but never while a skill is in progress (kind
                                // 2).
                                int chance = Math.min(80, 15 + getStat((byte) 38) / 3);
                                if (GameView.random(1, 100) <= chance) {
                                    critical = true;
                                    break rollCrit;
                                }
                            }
                        }
                        critical = false;
                    }
                    hitRoll = critical;
                    // A single-target skill pins the first monster it hits and skips the others. A
                    // crit then locks attackTarget. Hits on the locked monster use effect -5 (type
                    // 4) or hitFlash (type 3) on a crit or a non-final combo step, and otherwise
                    // add to its combo count. Other monsters take the plain hit. Every hit passes
                    // 9999 as damage and false as critical.
                    dealHit: {
                        if (attackMode == 2 && skillKind == 1) {
                            if (pendingTarget == null) {
                                pendingTarget = hit;
                            } else if (pendingTarget != hit) {
                                break dealHit;
                            }
                        }
                        if (hitRoll && (attackTarget == null || attackTarget == hit)) {
                            attackTarget = hit;
                            attackTarget.onHit(this, attackMode, targetId, (byte) 5, hitFlash, element, (short) 9999, false);
                        } else if (attackTarget == hit) {
                            if (hitRoll || attackMode == 3 && animFrame != frameTable[classId][spriteType].length - 1) {
                                if (hitType == 4) {
                                    attackTarget.onHit(this, attackMode, targetId, (byte) 5, (byte) -5, element, (short) 9999,
                                            false);
                                } else if (hitType == 3) {
                                    attackTarget.onHit(this, attackMode, targetId, (byte) 5, hitFlash, element, (short) 9999,
                                            false);
                                }
                            } else {
                                attackTarget.combo++;
                                hit.onHit(this, attackMode, targetId, hitType, hitEffect, element, (short) 9999, false);
                            }
                        } else {
                            hit.onHit(this, attackMode, targetId, hitType, hitEffect, element, (short) 9999, false);
                        }
                    }
                    if (attackMode == 2 && itemGroup[targetId] == 1) {
                        break;
                    }
                }
            }
            // A skill sends the 8301 packet once, or twice when rollSkillProcB succeeds, listing
            // the uids of every marked monster. The marks stay set for the repeat and are cleared
            // on the last pass.
            if (attackMode == 2) {
                int repeats = 1;
                if (rollSkillProcB()) {
                    repeats = 2;
                }
                for (byte r = 0; r < repeats; r++) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.writeShort(8301);
                        dos.writeShort(game.currentMap);
                        dos.writeByte(8);
                        dos.writeByte(turnPhase);
                        dos.writeByte(direction);
                        dos.writeInt(targetId);
                        dos.writeInt(hits);
                        dos.writeInt(-1);
                        dos.writeShort(-1);
                        dos.writeShort(posX);
                        dos.writeShort(posY);
                        if (hits > 0) {
                            for (byte i = 0; i < TargetManager.monsters.length; i++) {
                                if (TargetManager.monsters[i].isTargeted) {
                                    dos.writeLong(TargetManager.monsters[i].uid);
                                    TargetManager.monsters[i].isTargeted = r + 1 < repeats;
                                }
                            }
                        }
                        PacketSender.send(bos.toByteArray());
                        dos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        hitCount += hits;
        if (hits > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sorts the HUD's scene objects by distance, nearest first, so a single-target skill hits the
     * nearest one. It then tests each object that lacks statuses 10 and 3, is neither friendly nor
     * neutral, and is attackable. Large monsters get a box 12 pixels wider on each side and 16
     * pixels taller. It returns true for a multi-target skill, and otherwise only when nothing was
     * hit.
     */
    private boolean attackArea(byte attackMode) {
        // sort the scene objects by distance to the player
        for (byte a = 0; a < game.hud.objectCount - 1; a++) {
            for (byte b = (byte) (a + 1); b < game.hud.objectCount; b++) {
                if ((short) GameScreen.distance(game.hud.objectX[a], posX, game.hud.objectY[a], posY)
                        > (short) GameScreen.distance(game.hud.objectX[b], posX, game.hud.objectY[b], posY)) {
                    game.hud.swapObjects(a, b);
                }
            }
        }
        byte hits = 0;
        for (byte k = 0; k < game.hud.objectCount; k++) {
            short skillId;
            if (attackMode == 2) {
                skillId = targetId;
            } else {
                skillId = (short) animFrame;
            }
            byte boxIndex;
            findBox: {
                if (!ChatMenuListener.hasStatus(game.hud.objectStatus[k], 10)
                        && !ChatMenuListener.hasStatus(game.hud.objectStatus[k], 3)) {
                    if (!ChatMenuListener.isFriendly(game.hud.objectTypes[k])
                            && !ChatMenuListener.isNeutral(game.hud.objectTypes[k])) {
                        if (ChatMenuListener.isAttackable(game.hud.objectTypes[k])) {
                            for (byte j = 0; j < hitBoxes.length; j++) {
                                if (hitBoxes[j][2] != 0 && hitBoxes[j][3] != 0) {
                                    int boxX = kind != 2 && turnPhase == 3 ? -hitBoxes[j][0] - hitBoxes[j][2] + boundRight
                                            : (int) hitBoxes[j][0];
                                    byte areaX = boundLeft;
                                    byte areaY = boundTop;
                                    byte areaWidth = boundRight;
                                    byte areaHeight = boundBottom;
                                    if (game.scene.isLargeMonster(game.hud.objectIds[k])) {
                                        areaX -= 12;
                                        areaWidth += 24;
                                        areaHeight += 16;
                                    }
                                    if (GameView.intersects(game.hud.objectX[k] + areaX, game.hud.objectY[k] + areaY, areaWidth,
                                            areaHeight, posX + boxX, posY + hitBoxes[j][1], hitBoxes[j][2], hitBoxes[j][3])) {
                                        boxIndex = j;
                                        break findBox;
                                    }
                                }
                            }
                        }
                        boxIndex = -1;
                    } else {
                        boxIndex = -1;
                    }
                } else {
                    boxIndex = -1;
                }
            }
            if (boxIndex != -1) {
                hits++;
                game.hud.objectHit[k] = true;
                if (attackMode != 2) {
                    int repeats = 1;
                    if (rollSkillProcA()) {
                        repeats = 2;
                    }
                    for (byte r = 0; r < repeats; r++) {
                        game.scene.report((byte) 9, attackMode, skillId, game.hud.objectIds[k], -1L);
                    }
                }
                game.hud.hitObject(game.hud.objectIds[k], (byte) 4, game.hud.objectLevels[k], attackMode, skillId, 0, posX, posY,
                        (short) 9999, false, false, skillLevel, true, (byte) (attributes[0] % 4), game.hud.objectKinds[k]);
                if (attackMode == 2 && itemGroup[targetId] == 1) {
                    break;
                }
            }
        }
        if (attackMode == 2) {
            int repeats = 1;
            if (rollSkillProcB()) {
                repeats = 2;
            }
            for (byte r = 0; r < repeats; r++) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeShort(8301);
                    dos.writeShort(game.currentMap);
                    // Type byte 10 marks this packet's ids as scene-object ids, where attackNearby
                    // writes 8 followed by monster uids.
                    dos.writeByte(10);
                    dos.writeByte(turnPhase);
                    dos.writeByte(direction);
                    dos.writeInt(targetId);
                    dos.writeInt(hits);
                    dos.writeInt(-1);
                    dos.writeShort(-1);
                    dos.writeShort(posX);
                    dos.writeShort(posY);
                    if (hits > 0) {
                        for (byte a = 0; a < game.hud.objectCount; a++) {
                            if (game.hud.objectHit[a]) {
                                game.hud.objectHit[a] = r + 1 < repeats;
                                dos.writeInt(game.hud.objectIds[a]);
                            }
                        }
                    }
                    PacketSender.send(bos.toByteArray());
                    dos.close();
                } catch (Exception e) {
                }
            }
        }
        hitCount += hits;
        objectHitCount += hits;
        if (attackMode == 2 && itemGroup[targetId] != 1) {
            return true;
        }
        if (hits != 0) {
            return false;
        }
        return true;
    }

    /**
     * The chance in percent is the itemProcRate of the learned skill holding key 75, times its
     * level. Example: a rate of 5 at level 3 succeeds on rolls 1 to 15 out of 100.
     */
    private boolean rollSkillProcA() {
        if (hasStat((short) 75)) {
            byte procChance = getStatValue(getStatLevel((short) 75));
            int roll = GameView.random(1, 100);
            short key = getStatLevel((short) 75);
            if (roll <= itemProcRate[key] * procChance) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same roll as rollSkillProcA, for key 108. A success doubles the skill packet.
     */
    private boolean rollSkillProcB() {
        if (hasStat((short) 108)) {
            byte procChance = getStatValue(getStatLevel((short) 108));
            int roll = GameView.random(1, 100);
            short key = getStatLevel((short) 108);
            if (roll <= itemProcRate[key] * procChance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mounting adds 30 to the width and 18 to the height.
     */
    public final int getWidth() {
        int result = frameWidth;
        if (mountSlot != -1) {
            result += 30;
        }
        return result;
    }

    public final int getHeight() {
        int result = frameHeight;
        if (mountSlot != -1) {
            result += 18;
        }
        return result;
    }

    /**
     * Walks one tick toward routeX and routeY. On arrival it moves on to the next waypoint. At the
     * last waypoint it either continues on the next map of the atlas, or clears the route and
     * shows notice 5 for a portal tap. The direction changes only when x or y already matches the
     * waypoint, and the camera scrolls only on ticks that keep the direction.
     */
    public final void followRoute() {
        if (game.scene.route == null) {
            isAutoRouting = false;
            return;
        }
        if (routeX == posX && routeY == posY) {
            if (routeStep >= routeSteps.length - 1) {
                stopAction();
                routeStep = (short) (routeSteps.length - 1);
                if (Atlas.mapIds[Atlas.mapIds.length - 1] != game.currentMap) {
                    game.scene.continueRoute();
                    game.scene.showRouteNotice(6);
                    return;
                }
                game.scene.clearRoute();
                if (routeResult == 2) {
                    game.scene.showRouteNotice(5);
                }
                routeResult = 0;
                return;
            }
            routeStep++;
            // skip ahead to the last step on the current straight line
            boolean vertical = direction % 2 == 0;
            // Example: walking down at x 32 through steps at y 0, 16, 32 and 48, where the next
            // step is at x 48, the route jumps straight to the step at y 48.
            for (short step = routeStep; step < routeSteps.length - 1; step++) {
                if (vertical) {
                    if (routeSteps[step + 1][0] != posX) {
                        routeStep = step;
                        break;
                    }
                } else if (routeSteps[step + 1][1] != posY) {
                    routeStep = step;
                    break;
                }
            }
            routeX = routeSteps[routeStep][0];
            routeY = routeSteps[routeStep][1];
        }
        byte oldDirection = direction;
        if (posX == routeX) {
            if (posY < routeY) {
                direction = 2;
            } else if (posY > routeY) {
                direction = 0;
            }
        } else if (posY == routeY) {
            if (posX < routeX) {
                direction = 1;
            } else if (posX > routeX) {
                direction = 3;
            }
        }
        switch (direction) {
            case 1:
            case 3:
                turnPhase = direction;
                break;
            default:
                break;
        }
        kind = 1;
        update();
        checkBounds();
        if (oldDirection == direction) {
            scrollCamera(direction);
        }
    }

    /**
     * Plans a walk to the tapped point. A tap on a blocked tile is ignored, and a tap on a portal
     * sets the route result to 2. In net mode, while a monster is selected, a tap on a monster
     * starts a melee chase instead. Otherwise the grid search runs from the tile under the
     * player's feet to the tapped tile, and the result is installed as a one-map route.
     */
    public final void findPath() {
        if (!GameView.pointerEnabled) {
            return;
        }
        if (game.scene.tileData[game.pointerY / GameScreen.tileHeight * game.scene.tilesPerRow + game.pointerX / GameScreen.tileWidth] < 0) {
            return;
        }
        if (routeResult == 1 && netMode) {
            routeCommand = -1;
            routeTargetId = -1L;
            routeTargetKey = -1L;
            routeTarget = null;
            routeState = 0;
            isBusy = false;
        }
        int result = 0;
        boolean onPortal = false;
        if (game.scene.portals != null) {
            for (int i = 0; i < game.scene.portals.length; i++) {
                if (game.scene.portals[i] != null) {
                    Settings portal = game.scene.portals[i];
                    if (GameView.intersects(game.pointerX, game.pointerY, 1, 1, portal.x - 10, portal.y - 10,
                            (portal.halfWidth << 1) + 20, (portal.halfHeight << 1) + 20)) {
                        result = 2;
                        onPortal = true;
                        break;
                    }
                }
            }
        }
        if (!onPortal && game.scene.monsterLayer != null && TargetManager.monsters != null) {
            for (int i = 0; i < TargetManager.monsters.length; i++) {
                Monster enemy;
                if (!(enemy = TargetManager.monsters[i]).isDying() && enemy.active
                        && GameView.intersects(game.pointerX, game.pointerY, 1, 1, enemy.posX - 10, enemy.posY - 10, enemy.width + 20,
                                enemy.height + 20) && netMode && routeTargetId != -1L) {
                    routeTargetKey = enemy.uid;
                    routeTarget = enemy;
                    routeMode = 3;
                    routeState = 1;
                    routeResult = 1;
                    game.pointerX = 0;
                    game.pointerY = 0;
                    return;
                }
            }
        }
        // blocked tiles cost 9, free tiles 1
        int[][] grid = new int[game.scene.tileRows][game.scene.tilesPerRow];
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (game.scene.tileData[row * game.scene.tilesPerRow + col] < 0) {
                    grid[row][col] = 9;
                } else {
                    grid[row][col] = 1;
                }
            }
        }
        GridPathfinder finder = pathFinder;
        finder.costs = grid;
        finder.height = finder.costs.length;
        finder.width = finder.costs[0].length;
        int startX = posX / GameScreen.tileWidth;
        int startY = (posY + getHeight()) / GameScreen.tileHeight;
        int goalX = game.pointerX / GameScreen.tileWidth;
        int goalY = game.pointerY / GameScreen.tileHeight;
        finder.startX = startX;
        finder.startY = startY;
        finder.visited = null;
        finder.nodes = null;
        finder.visited = new boolean[finder.height][finder.width];
        finder.nodes = new int[finder.height][finder.width][5];
        finder.openSize = 0;
        finder.visitedCount = 0;
        // Each node holds {open flag, cost, Manhattan distance to the goal, their sum, 0}.
        for (int row = 0; row < finder.height; row++) {
            for (int col = 0; col < finder.width; col++) {
                finder.nodes[row][col][0] = 0;
                finder.nodes[row][col][1] = finder.costs[row][col];
                finder.nodes[row][col][2] = Math.abs(row - goalY) + Math.abs(col - goalX);
                finder.nodes[row][col][3] = finder.nodes[row][col][1] + finder.nodes[row][col][2];
                finder.nodes[row][col][4] = 0;
            }
        }
        // The start tile is opened, and its free neighbours are opened and scored, tagged with 3
        // for right, 4 for left, 1 for below and 2 for above. The start is then closed and visited
        // before the search.
        finder.markOpen(startX, startY);
        if (!finder.isBlocked(startX + 1, startY)) {
            finder.markOpen(startX + 1, startY);
            finder.setDirection(startX + 1, startY, 3);
            finder.updateCost(startX + 1, startY, goalX, goalY);
        }
        if (!finder.isBlocked(startX - 1, startY)) {
            finder.markOpen(startX - 1, startY);
            finder.setDirection(startX - 1, startY, 4);
            finder.updateCost(startX - 1, startY, goalX, goalY);
        }
        if (!finder.isBlocked(startX, startY + 1)) {
            finder.markOpen(startX, startY + 1);
            finder.setDirection(startX, startY + 1, 1);
            finder.updateCost(startX, startY + 1, goalX, goalY);
        }
        if (!finder.isBlocked(startX, startY - 1)) {
            finder.markOpen(startX, startY - 1);
            finder.setDirection(startX, startY - 1, 2);
            finder.updateCost(startX, startY - 1, goalX, goalY);
        }
        finder.markClosed(startX, startY);
        finder.markVisited(startX, startY);
        int bestX = startX;
        int bestY = startY;
        // The best open node is the one with the lowest score. If none is open, the search starts
        // from the player's own tile.
        int bestScore = Integer.MAX_VALUE;
        for (int row = 0; row < finder.height; row++) {
            for (int col = 0; col < finder.width; col++) {
                if (finder.nodes[row][col][0] == 1 && bestScore > finder.nodes[row][col][3]) {
                    bestScore = finder.nodes[row][col][3];
                    bestX = col;
                    bestY = row;
                }
            }
        }
        finder.search(bestX, bestY, goalX, goalY);
        finder.path = new Vector<>();
        finder.traceBack(goalX, goalY);
        short[] steps;
        // traceBack collects the path from the goal backward, so it is reversed into tile indices
        // y * width + x with the start first. Example: width 20 and tile (3, 5) give 103. A path
        // of one node counts as no route.
        if (finder.path.size() > 1) {
            short[] tiles = new short[finder.path.size()];
            int n = 0;
            for (int i = finder.path.size() - 1; i >= 0; i--) {
                Range node = (Range) finder.path.elementAt(i);
                tiles[n] = (short) (node.y * finder.width + node.x);
                n++;
            }
            steps = tiles;
        } else {
            steps = null;
        }
        game.pointerX = 0;
        game.pointerY = 0;
        if (steps != null && steps.length > 0) {
            game.scene.route = new Atlas(game);
            Atlas.mapIds = new int[1];
            Atlas.mapIds[0] = game.currentMap;
            Atlas.routes = new short[1][];
            Atlas.routes[0] = steps;
            startAutoRoute();
            isAutoRouting = true;
            routeResult = (byte) result;
        }
    }

    /**
     * Runs the chase toward routeTarget while not walking and not dead. It holds off during a
     * skill action, and resets on a mount that cannot fight or as a passenger. State 0 with a
     * target moves to 1. State 1 steps toward the target until it is within 30 pixels across and
     * 20 at the feet, then faces it and starts the combo or the queued skill as state 2. State 2
     * watches for the target moving away.
     */
    public final void updateChase() {
        if (!walking && !isLocked()) {
            if (kind == 2 && actionProgress < itemMaxProgress[targetId]) {
                return;
            }
            if (mountSlot != -1 && GameView.rideKind(mountType) != 3 && GameView.rideKind(mountType) != 2 || isPassenger) {
                routeState = 0;
                return;
            }
            switch (routeState) {
                case 0:
                    if (routeTargetKey != -1L && routeTarget != null) {
                        break;
                    }
                    return;
                case 1:
                    if (routeTargetKey != -1L && routeTarget != null) {
                        if (!routeTarget.isDying() && routeTarget.active) {
                            isBusy = false;
                            if (Math.abs(posX - routeTarget.posX) <= 30
                                    && Math.abs(posY + getHeight() - routeTarget.posY - routeTarget.getHeight()) <= 20) {
                                routeState = 2;
                                if (posX < routeTarget.posX) {
                                    turnPhase = 1;
                                } else {
                                    turnPhase = 3;
                                }
                                if (routeMode == 3) {
                                    autoAttackPending = true;
                                    endAction(true);
                                    return;
                                }
                                if (routeMode == 2) {
                                    routeMode = 3;
                                    beginSkill(routeSkill, -1);
                                    return;
                                }
                                return;
                            }
                            if (!walking) {
                                short oldX = posX;
                                short oldY = posY;
                                kind = 1;
                                int deltaX = Math.abs(posX - routeTarget.posX);
                                int deltaY;
                                // The feet are lined up first, with vertical steps until within 20
                                // pixels and then horizontal steps until within 30. If a step does
                                // not move the player, the chase is dropped.
                                if ((deltaY = Math.abs(posY + getHeight() - routeTarget.posY - routeTarget.getHeight())) > 20) {
                                    if (posY + getHeight() < routeTarget.posY + routeTarget.getHeight()) {
                                        direction = 2;
                                    } else if (posY + getHeight() > routeTarget.posY + routeTarget.getHeight()) {
                                        direction = 0;
                                    }
                                } else if (deltaX > 30) {
                                    if (posX < routeTarget.posX) {
                                        direction = 1;
                                    } else if (posX > routeTarget.posX) {
                                        direction = 3;
                                    }
                                }
                                switch (direction) {
                                    case 1:
                                    case 3:
                                        turnPhase = direction;
                                        break;
                                    default:
                                        break;
                                }
                                update();
                                move();
                                checkBounds();
                                if (posX == oldX && posY == oldY) {
                                    stopAction();
                                    routeTargetKey = -1L;
                                    routeTarget = null;
                                    routeState = 0;
                                    return;
                                }
                                scrollCamera(direction);
                                return;
                            }
                            return;
                        }
                        stopAction();
                        routeState = 0;
                        return;
                    }
                    stopAction();
                    routeState = 0;
                    return;
                case 2:
                    if (routeTargetKey != -1L && routeTarget != null) {
                        if (kind == 1) {
                            routeState = 1;
                            return;
                        }
                        if (kind == 0 && !pendingSkillWait) {
                            routeState = 1;
                            return;
                        }
                        // Once the combo is past step 1 and the target is more than 40 pixels away
                        // across or 50 at the feet, the switch falls through to set state 1.
                        if (animFrame > 1 && (Math.abs(posX - routeTarget.posX) > 40
                                || Math.abs(posY + getHeight() - routeTarget.posY - routeTarget.getHeight()) > 50)) {
                            break;
                        }
                        return;
                    }
                    stopAction();
                    routeState = 0;
                    return;
                default:
                    return;
            }
            routeState = 1;
        }
    }

    /**
     * Finds the current map in the atlas and converts its tile indices into pixel waypoints, then
     * places the player on the first one and turns it toward the second. Example: with 20 tiles
     * per row and 16-pixel tiles, index 103 gives x 48 and y 80 - 38 = 42. Stalling or riding as a
     * passenger clears the route with a tip. A map missing from the atlas, or an empty route,
     * turns routing off.
     */
    public final void startAutoRoute() {
        if (isStalling) {
            game.scene.showTip("\u6446\u644a\u4e2d\u4e0d\u80fd\u81ea\u52a8\u884c\u8d70.");
            game.scene.clearRoute();
            return;
        }
        if (isPassenger) {
            game.scene.showTip("\u5927\u4fa0,\u60a8\u6b63\u5728\u5171\u9a91\u72b6\u6001\u4e2d,\u8fd8\u662f\u8ddf\u7740\u961f\u957f\u8d70\u5427.(\u9000\u51fa'\u5171\u9a91'\u72b6\u6001\u540e,\u53ef\u81ea\u52a8\u884c\u8d70)");
            game.scene.clearRoute();
            return;
        }
        if (game.scene.route == null) {
            isAutoRouting = false;
            return;
        }
        for (int i = 0; i < Atlas.mapIds.length; i++) {
            if (game.currentMap == Atlas.mapIds[i]) {
                if (Atlas.routes[i].length == 0) {
                    isAutoRouting = false;
                    return;
                }
                routeSteps = new short[Atlas.routes[i].length][2];
                for (int j = 0; j < Atlas.routes[i].length; j++) {
                    short stepX = (short) (Atlas.routes[i][j] % game.scene.tilesPerRow * GameScreen.tileWidth);
                    short stepY = (short) (Atlas.routes[i][j] / game.scene.tilesPerRow * GameScreen.tileHeight);
                    routeSteps[j][0] = stepX;
                    routeSteps[j][1] = (short) (stepY - frameHeight);
                }
                routeStep = 0;
                routeX = routeSteps[routeStep][0];
                routeY = routeSteps[routeStep][1];
                posX = routeX;
                posY = routeY;
                if (routeStep + 1 < routeSteps.length) {
                    if (posX == routeSteps[routeStep + 1][0]) {
                        if (posY < routeSteps[routeStep + 1][1]) {
                            direction = 2;
                            return;
                        }
                        direction = 0;
                        return;
                    }
                    if (posY == routeSteps[routeStep + 1][1]) {
                        if (posX < routeSteps[routeStep + 1][0]) {
                            direction = 1;
                            return;
                        }
                        direction = 3;
                    }
                }
                return;
            }
        }
        isAutoRouting = false;
    }

    /**
     * Status 0, 1 and 2 pick the message color, and any other value keeps the last one. The text
     * is wrapped to the screen width less 10 pixels, and the time is stamped for display.
     */
    public final void showMessageBox(String message, byte status, boolean log) {
        switch (status) {
            case 0:
                messageColor = 16777215;
                break;
            case 1:
                messageColor = 16711680;
                break;
            case 2:
                messageColor = 65280;
                break;
            default:
                break;
        }
        if (log) {
            game.scene.addMessage(message, false);
        }
        messageTime = System.currentTimeMillis();
        messageLines = game.wrapText(message, GameView.screenWidth - 10, true);
        hasMessage = true;
    }

    /**
     * Setting error picks status 1.
     */
    public final void showMessage(String message, boolean error, boolean log) {
        showMessageBox(message, (byte) (error ? 1 : 0), log);
    }
}
