import javax.microedition.lcdui.Graphics;

public final class Unit {
   static Unit current;
   /**
    * These static scratch rectangles are shared by every unit, so a value left in one by a call
    * cannot be relied on after another call that uses the same array.
    */
   static short[] scratchA = new short[4];
   static short[] scratchB = new short[4];
   static short[] scratchC = new short[4];
   public int type;
   public int depth = 3;
   public int posX;
   public int posY;
   public short[] bounds = new short[4];
   public short[] hitBox;
   /**
    * Velocity/coordinate array.
    * Index 2-3: applied velocity X, Y
    */
   public int[] velocity;
   public int flags;
   public boolean facingLeft;
   public static boolean inWater;
   /**
    * The unit id: its level record's uid, or for runtime units a uid counted up from uidCounter.
    */
   public int frameCount;
   public int switchId;
   public int kind;
   /**
    * The behaviour that updateUnit dispatches on (UNIT_DEFS column 5).
    */
   public int state;
   /**
    * The last uid handed out. nextUid counts up from it, so runtime uids start at 10000.
    */
   public static short uidCounter = 9999;
   /**
    * The draw layer; Engine.getTargetX and getTargetY give its scroll offset.
    */
   public int typeParam;
   private short[] cells;
   private int counter;
   public int[] animData = null;
   public Unit[] children = null;
   public int phase;
   public int energy;
   public int alpha = 0;
   private int hitCounter = 0;
   private int angle;
   private Unit carried;
   public int effectId = 1;
   static int globalFlags;
   static int persistFlags = 0;
   public int homeX;
   public int destX;
   public int firstTurnDir;
   public int lastTurnDir;
   public int[] commands;
   static int[] stateArgs = new int[6];
   static int mode = -1;
   static int stateTicks;
   static int actionBits;
   static int blockedActions;
   static int inputMode = 0;
   static int cooldown = -1;
   static Unit lastSpawned;
   static int actionType = 6;
   static Unit mainBody;
   static int bestCost;
   static int baseOffset;
   static int curveIndex;
   static int curveLength;
   static int[] curve;
   static boolean fastJumpX;
   static boolean fastJumpY;
   static boolean fallLatched;
   static int countdown = -1;
   static int lastHitId = -1;
   static int nextStateAnim;
   static int nextState;
   static int comboStep;
   static int lastComboHit = -1;
   static boolean comboArmed;
   static boolean autoRun = false;
   private static int pendingDx;
   private static int pendingDy;
   private short[] collisionBox = new short[4];
   private static short[] limitBounds = new short[4];
   private static boolean clampToLimits;
   private int abilityFlags;
   private static int contactFlags;
   private static int blockerId;
   private static Unit blocker;
   private static Unit cellOwner;
   private static int[] newBox = new int[4];
   private static int[] oldBox = new int[4];
   private static short[] targetBox = new short[4];
   int frameSlot = -1;
   int animId = -1;
   /**
    * The current frame of animation animId.
    */
   int anchorX;
   int frameTicks;
   int loopTicks;
   int drawFlags;
   int queuedAnim;
   int loopCount;
   boolean useFrameOffsets;
   Animation sprite;
   Unit attachedEffect;
   static short[] frameOffsets;
   /**
    * Fixed room for 32 units. poolSize counts the slots in use.
    */
   private static Unit[] pool = new Unit[32];
   private static int poolSize = 0;
   int engineSlot = -1;
   static Graphics canvas;
   boolean culled;
   private static int scanIndex;
   /**
    * Cell insets that clampMove adds when it snaps a blocked edge to the cell grid. Any code that
    * writes into this array changes it for every later reader.
    */
   private static final short[] HIT_INSETS = {1, 1, 0, 0};
   private static int idleCounter = 0;
   private static int idleLimit = 3;
   static int patternIndex = -1;
   static int hitsTaken;
   static int worldFlags;
   /**
    * turnAnims and turnCellSlots both have 12 entries, one per turn step.
    */
   public static int[] turnAnims = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
   public int turnStep = 0;
   private static int[] turnCellSlots = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
   byte[][] cellIndex;
   private static short[] collisionMap;
   private static int[] sortOrder;
   private static int sortCount = 0;
   static short[] frameData;
   static byte[] tileData;
   static int frameBase = 0;
   /**
    * The registries have fixed sizes: 32 snapshot rects (128 shorts) with 64 id slots, 64 region
    * rects (256 shorts) with their ids, and 256 waypoints of 5 ints (1280) with their ids.
    */
   private static int[] snapshotIds = new int[64];
   private static short[] snapshotRects = new short[128];
   private static int snapshotCount;
   public static short[] loadedSnapshot = new short[4];
   private static int regionCount = 0;
   private static short[] regionRects = new short[256];
   private static int[] regionIds = new int[64];
   private static int[] waypointIds = new int[256];
   private static int[] waypointData = new int[1280];
   private static int waypointCount;
   private static int[] loadedWaypoint = new int[5];
   static int[] stateAnims = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
   static int[] stateEffects = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   static final int[] stateEffectFlags = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static int[] comboAnims = {25, 26, 27};
   static final int[] comboEffects = {-1, -1, 29};
   static int[] comboHitTicks = {2, 2, 1};
   /**
    * Every non-empty script in these tables has an even number of values. Keep that true when
    * editing a script.
    */
   static final int[][] PLAYER_SCRIPTS = {new int[0], new int[0],
         {33555327, 28, 33556609, 25, 33663, 31, 34945, 26, 8389439, 18, 8390024, 282, 16642, 255, 8265, 3},
         new int[0], new int[0],
         {33555327, 28, 33556609, 25, 33663, 31, 34945, 26, 8389439, 18, 8390024, 282, 16645, 255, 131074, 0},
         new int[0], new int[0],
         {8390024, 282, 33555327, 28, 33556609, 25, 33663, 31, 34945, 26, 133186, 0, 16648, 256},
         {33555327, 28, 33556609, 25, 33663, 31, 34945, 26, 8389439, 18, 8390024, 282, 16649, 0, 131845, 50},
         new int[0]};
   static final int[][] ITEM_SCRIPTS = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
         {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
   static final int[][] DOOR_SCRIPTS = {new int[0], new int[0], new int[0], {524291, 0, 9023, 72, 8711, 0, 134218051, 0},
         new int[0], new int[0], new int[0],
         {49535, -1, 49983, 24, 49471, 511, 49731, 0, 16777225, 0, 131903, 24, 131651, 0}, new int[0],
         {8711, 0, 4927, 24, 4675, 0}};
   static final int[][] BOSS_SCRIPTS = {new int[0], new int[0], {50242, -1, 8575, -1, 11071, -1, 8964, 5, 33554433, 0},
         new int[0], {131903, 65546, 132102, -1, 11012, -1},
         {134015, -1, 131074, -1, 50245, -1, 33557375, -1, 33554433, 0, 11013, -1},
         {268436351, 8, 268437695, 13, 268436287, 65566, 268436232, 60, 264639, 2097157, 262918, 98303, 50246, -1,
         33557375, -1, 33554433, 0, 11014, -1}, new int[0],
         {262975, 98303, 264584, 8388615, 536873727, -1, 536873855, -1, 536871361, 8, 33544, 24, 133887, -1, 134015,
         -1, 132226, -1, 33554433, 0, 11016, -1}};
   static final int[][] ENEMY_SCRIPTS = {new int[0], new int[0],
         {33555327, 32, 33556609, 5, 33663, 31, 34945, 26, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
         {33555327, 32, 33556609, 5, 33663, 31, 34945, 26, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
         {33555327, 32, 33556609, 5, 33663, 31, 34945, 26, 8389439, 18, 8390024, 0, 16644, 282, 524292, 0, 8518, 0,
         4194306, 0, 4099, 0}, new int[0],
         {33555327, 32, 33556609, 5, 33663, 31, 34945, 26, 8389439, 18, 8390024, 0, 16646, 282, 4873, 13},
         new int[0], {8390024, 282, 33555327, 32, 33556609, 5, 131078, 0, 33663, 31, 34945, 26, 16648, 282},
         {33555327, 32, 33556609, 5, 33663, 31, 34945, 26, 8389439, 18, 8390024, 0, 16649, 282, 524297, 0, 4927, 10,
         5322, 0},
         {33555327, 32, 33556609, 5, 33663, 31, 34945, 26, 8389439, 18, 8390024, 0, 16650, 282, 524298, 0, 4868, 18}};
   static final int[][] SWITCH_SCRIPTS = {new int[0], new int[0], {33587201, 0, 16514, 1, 8711, 0},
         {33587201, 0, 16515, 1, 8711, 0}, new int[0], new int[0], new int[0],
         {33587201, 0, 16575, 1, 16963, 1, 1073742271, 0, 1073742403, 0, 16777225, 0}, new int[0],
         {33587201, 0, 16575, 1, 16963, 1, 8711, 0, 4675, 0}};
   static final int[][] TRAP_SCRIPTS = {new int[0], new int[0],
         {11263, -1, 9087, 3, 8972, 18, 525823, 0, 524671, 0, 526015, 0, 525119, 96, 525130, 0, 7167, -1, 4991, 3,
         4876, 18}, {35139, 0, 18755, 0, 4867, 100}, new int[0], new int[0], new int[0],
         {67110399, 0, 67111231, -1, 67111305, 1048588}, {131074, 0}, {-2147480641, -1, -2147483069, -1},
         {35146, 0, 18762, 0, 33556223, 0, 33557119, 0, 33555263, 32772, 33555327, 11, 33556616, 14, 268436298, 6,
         132863, 0, 133759, 0, 131074, 0}, new int[0], {132607, 65536, 131967, 10, 131975, -1}, new int[0]};
   static final int[][] FLYER_SCRIPTS = {new int[0], new int[0],
         {8575, 0, 9727, 0, 9087, 22, 8966, 11, 33555327, 30, 33556609, 23, 33663, 29, 34945, 27, 16767, 0, 16514, 1},
         {8575, 0, 9727, 0, 9087, 22, 8966, 11, 33555327, 30, 33556609, 23, 33663, 29, 34945, 27, 16767, 0, 16515, 1},
         new int[0], new int[0],
         {131455, 0, 131083, 0, 33555327, 30, 33556609, 23, 33663, 29, 34945, 27, 8388991, 0, 8390406, 0, 16767, 0,
         18182, 0}, new int[0], new int[0],
         {131455, 0, 131967, 22, 131846, 11, 33555327, 30, 33556609, 23, 33663, 29, 34945, 27, 8388991, 0, 8390409,
         0, 16767, 0, 18185, 0, 8201, 0, 4194306, 0, 4099, 0},
         {131455, 0, 131849, 24, 33555327, 30, 33556609, 23, 33663, 29, 34945, 27},
         {8575, 0, 10111, 0, 8970, 5, 4479, 0, 4874, 5}};
   static final int[][] PLATFORM_SCRIPTS = {new int[0], new int[0], {8575, 0, 8711, 0, 32898, 1, 17986, 0}, {8575, 0, 8711, 0},
         new int[0], new int[0], {32902, 1, 8390534, 60, 18310, 0, 524294, 0, 10239, 0, 8970, 3, 4874, 3},
         {1073743359, 0, 1073742719, 4, 1073742601, 6, 32903, 1, 16777735, 0, 10247, 0},
         {32904, 1, 8390536, 0, 17992, 0, 524296, 0, 4196418, 0, 6211, 0},
         {131967, 1, 131846, 18, 32905, 1, 18623, 3, 17993, 0, 10249, 0, 4194306, 0, 4099, 0},
         {131967, 2, 131849, 6, 32906, 1, 17994, 0}};
   static final int[][] GUARD_SCRIPTS = {new int[0], new int[0],
         {33555327, 13, 33556609, 7, 32900, 1, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
         {33555327, 13, 33556609, 7, 32900, 1, 8389439, 18, 8390024, 0, 16644, 282, 8516, 0},
         {33555327, 13, 33556609, 7, 32900, 1, 8389439, 18, 8390024, 0, 16644, 282, 524292, 0, 8518, 0, 4194306, 0,
         4099, 0}, new int[0], {33555327, 13, 33556609, 7, 32902, 1, 8389439, 18, 8390024, 0, 16646, 282, 4873, 21},
         new int[0], {8390024, 282, 33555327, 13, 33556609, 7, 32904, 1, 133188, 0, 16648, 282},
         {33555327, 13, 33556609, 7, 32905, 1, 8389439, 18, 8390024, 0, 16649, 282, 524297, 0, 4927, 4, 6346, 0},
         {33555327, 13, 33556609, 7, 32906, 1, 8389439, 18, 8390024, 0, 16650, 282, 524298, 0, 4868, 48}};
   /**
    * The rows differ in length, from 10 to 15 entries, so the valid column range depends on the
    * row.
    */
   static final int[][] SCRIPT_MAP = {{-1, -1, 15, -1, -1, 15, 15, -1, -1, 16, -1, -1},
         {-1, 18, 17, -1, 17, -1, -1, -1, -1, -1, -1}, {0, 3, 0, 0, 0, 0, 2, 2, -1, 2, 2, 2},
         {-1, 7, 0, -1, 1, 0, 2, -1, -1, -1, -1}, {-1, -1, 0, 1, 0, 0, 0, -1, -1, 2, -1, -1},
         {-1, 14, 11, 13, 11, 11, -1, 12, -1, 12}, {-1, 9, 0, 2, 1, -1, 3, 10, -1, -1, -1, -1, -1, -1},
         {-1, -1, 20, 21, 21, -1, -1, 21, -1, -1, -1, -1, -1, -1},
         {-1, -1, 0, 0, 0, -1, -1, 0, 6, -1, -1, -1, -1, -1, -1}, {-1, -1, 4, 0, 4, 4, 4, -1, -1, 9, -1, -1}};
   static final int[] UNIT_DEFS = {88, 94, 0, 3, 0, 0, 43, 44, 13631504, 10, -1, 10, 88, 94, -1, -1, -1, 10, 32, 32, 1048576,
         10, -1, 10, 88, 94, 2, 2, 0, 2, 24, 24, 0, 11, 3, 10, 0, 0, 88, 94, 7, 4, 0, 4, 16, 16, 9437184, 1, -1, 1,
         31, 88, 94, -1, 4, 0, 40, -1, -1, 1048576, 10, -1, 10, 88, 94, 4, 2, 0, 8, 64, 8, 89178112, 10, -1, 10, 88,
         94, 5, 2, 0, 2, 24, 24, 1048576, 10, -1, 10, 1, -1, 88, 94, 27, 4, 0, 2, 20, 16, 9437184, 10, 3, 10, 2, 2,
         88, 94, 6, 2, 0, 2, -1, -1, 1048576, 11, -1, 10, 3, 1, 88, 94, 3, 2, 0, 9, 24, 24, 1048576, 10, -1, 10, 88,
         94, 8, 2, 0, 11, 40, 32, 17858560, 10, -1, 10, 88, 94, 11, 4, 0, 6, 22, 22, 5242896, 11, -1, 10, 88, 94, 11,
         4, 0, 6, 20, 24, -2125463552, 10, -1, 10, 88, 94, 7, 2, 0, 2, 10, 16, 13631488, 11, -1, 11, 4, -1, 88, 94,
         -1, 4, 0, 1, -1, -1, 1048576, 1, -1, 1, 88, 94, -1, 2, 0, 7, 24, 24, 1048576, 1, -1, 1, 88, 94, -1, 4, 1,
         40, -1, -1, 1048576, 10, -1, 10, 88, 94, -1, 4, 0, 1, -1, -1, 0, -1, -1, 10, 88, 94, 1, 6, 0, 1, -1, -1,
         1048576, 11, -1, 11, 88, 94, 11, 2, 0, 2, 24, 24, 1048576, 10, -1, 10, 5, -1, 88, 94, 15, 4, 0, 38, 16, 40,
         5767168, 10, -1, 10, 88, 94, 12, 2, 0, 13, 27, 50, 1048576, 1, 4, 1, 88, 94, -1, 4, 0, 7, -1, -1, 1048576,
         1, -1, 1, 88, 94, 5, 4, 0, 14, 97, 15, 22069248, 10, -1, 10, 88, 94, 7, 4, 0, 4, 16, 16, 1048576, 1, -1, 1,
         9, 88, 94, 13, 2, 0, 1, -1, -1, 0, 10, -1, 10, 88, 94, 11, 4, 0, 2, 37, 28, 5242880, 10, -1, 10, 4, -1, 176,
         188, 1, 4, 0, 6, 70, 28, 22020096, 10, -1, 10, 88, 94, 6, 2, 1, 2, -1, -1, 1048576, 10, -1, 10, 6, -1, 176,
         188, 0, 4, 0, 6, 60, 80, 156237824, 10, -1, 10, 176, 188, -1, 4, 0, 6, 24, 20, 5242880, 10, -1, 10, 88, 94,
         -1, 5, 0, 16, 39, 44, 550502416, 10, -1, 10, 88, 94, -1, 5, 0, 17, 33, 30, 536870912, 10, -1, 10, 88, 94,
         -1, 5, 0, 18, 33, 30, 558891008, 10, -1, 10, 88, 94, 2, 5, 0, 19, 39, 44, 558891008, 10, -1, 10, 88, 94, -1,
         5, 0, 20, 39, 44, 558891008, 10, -1, 10, 88, 94, -1, 5, 0, 21, 39, 44, 558891008, 10, -1, 10, 88, 94, -1, 5,
         0, 22, 39, 44, 536870912, 11, -1, 10, 88, 94, -1, 4, 0, 15, 0, 0, 16, 12, -1, 12, 88, 94, 7, 4, 0, 4, 16,
         16, 1048576, 1, -1, 1, 31, 88, 94, -1, 4, 0, 5, -1, -1, 1048576, 11, -1, 10, 176, 188, 11, 4, 0, 6, 33, 30,
         -2125463552, 10, -1, 10, 176, 188, 11, 4, 0, 6, 33, 30, 22020096, 10, -1, 10, 176, 188, 13, 4, 0, 6, 34, 40,
         22544400, 10, -1, 10, 88, 94, 0, 4, 0, 24, 20, 16, 13631504, 11, -1, 11, 88, 94, 10, 4, 0, 1, -1, -1,
         1048576, 1, -1, 1, 88, 94, 11, 4, 0, 25, 10, 12, 5242896, 10, -1, 10, 88, 94, 1, 4, 0, 28, 70, 28, 22020112,
         10, -1, 10, 88, 94, -1, 5, 0, 23, 33, 30, 558891008, 10, -1, 10, 88, 94, -1, 4, 0, 28, 30, 24, 5242880, 10,
         -1, 10, 88, 94, 0, 6, 0, 30, 33, 188, 5242896, 11, -1, 11, 88, 94, -1, 4, 0, 1, -1, -1, 0, -1, -1, 10, 88,
         94, 11, 4, 0, 1, -1, -1, 1048576, 10, -1, 10, 88, 94, 18, 4, 0, 8, 52, 8, 88178688, 10, -1, 10, 88, 94, 10,
         4, 0, 31, -1, -1, 1048576, 1, -1, 1, 176, 188, 11, 4, 0, 6, 34, 40, -2125463552, 10, -1, 10, 88, 94, 17, 4,
         0, 4, 32, 32, 1048576, 10, -1, 10, 31, 176, 188, 12, 4, 0, 6, 34, 40, -2125463552, 10, -1, 10, 88, 94, 19,
         4, 0, 33, -1, -1, 13631488, 10, -1, 10, 88, 115, 20, 4, 0, 32, -1, -1, 88080384, 10, -1, 10, 88, 94, 4, 2,
         0, 8, 52, 8, 122732544, 10, -1, 10, 88, 94, 21, 4, 0, 9, -1, 24, 1048576, 10, -1, 10, 88, 94, 0, 0, 0, 8,
         52, 8, 1195376640, 11, -1, 11, 88, 94, 22, 4, 0, 34, 46, 44, 88080384, 10, -1, 10, 176, 188, 12, 4, 0, 6,
         34, 40, -2125463552, 10, -1, 10, 88, 94, 12, 4, 0, 26, 15, 12, 5242896, 10, -1, 10, 88, 94, -1, 4, 0, 35,
         34, 40, 22544400, 10, -1, 10, 88, 94, -1, 4, 0, 27, 10, 12, 5242896, 10, -1, 10, 88, 94, -1, 4, 0, 36, 58,
         100, 22020112, 10, -1, 10, 88, 94, 11, 4, 0, 37, 20, 24, 5242896, 10, -1, 10, 88, 94, 14, 4, 0, 39, 80, 16,
         1572864, 10, -1, 10, 88, 94, 23, 4, 0, 1, -1, -1, 1048576, 11, -1, 11, 88, 94, 24, 4, 0, 1, -1, -1, 1048576,
         12, -1, 12, 88, 94, 25, 4, 0, 1, -1, -1, 0, -1, -1, 10, 88, 94, 26, 4, 0, 1, -1, -1, 1048576, 1, -1, 1, 88,
         94, 2, 6, 0, 1, 33, 30, 5242896, 11, -1, 11, 88, 94, 3, 6, 0, 1, 33, 30, 5242896, 11, -1, 11, 88, 94, 28, 4,
         0, 1, -1, -1, 1048576, 1, -1, 1, 88, 94, -1, 4, 0, 1, -1, -1, 0, -1, -1, 10, 88, 94, 12, 2, 0, 13, 27, 50,
         262144, 10, 4, 10, 88, 94, 25, 4, 0, 1, -1, -1, 0, 10, -1, 10};
   /**
    * Ascending start indices into UNIT_DEFS. Records differ in length: the first spans 0 to 11 (12
    * values) and the third spans 24 to 37 (14 values). A record added or resized in UNIT_DEFS
    * shifts every later offset.
    */
   public static final int[] UNIT_DEF_OFFSETS = {0, 12, 24, 38, 51, 63, 75, 89, 103, 117, 129, 141, 153, 165, 179, 191, 203, 215,
         227, 239, 253, 265, 277, 289, 301, 314, 326, 340, 352, 366, 378, 390, 402, 414, 426, 438, 450, 462, 474,
         486, 499, 511, 523, 535, 547, 559, 571, 583, 595, 607, 619, 631, 643, 655, 667, 679, 691, 704, 716, 728,
         740, 752, 764, 776, 788, 800, 812, 824, 836, 848, 860, 872, 884, 896, 908, 920, 932, 944, 956, 968, 980};

   /**
    * A null velocity array means the unit has no coordinate data yet.
    */
   private boolean hasCoords() {
      return this.velocity != null;
   }
   
   /**
    * Allocates the array only when it is missing, so existing values survive repeated calls. A new
    * array holds 10 zeros.
    */
   private void ensureCoords() {
      if(!this.hasCoords()) {
         this.velocity = new int[10];
      }
   }
   
   /**
    * Applies a velocity for one move only. The velocity array must already exist; this method does
    * not call ensureCoords. The contact flags, ability flags and velocity[2..3] are saved first
    * and put back at the end, so no change to them outlasts the call.
    */
   public final void setVelocity(int vx, int vy) {
      // Saved before resolveMove can change it. The saved value is restored at the end, which
      // also discards any contact flags that the move itself set.
      final int cf = contactFlags;
      int mf = this.abilityFlags;
      int v1 = this.velocity[2];
      int v2 = this.velocity[3];
      // Bits 0x200 and 1 are cleared only while the move runs. The restore below brings back their
      // earlier state.
      this.abilityFlags &= ~0x200;
      this.abilityFlags &= ~1;
      // velocity[2..3] carries the requested speed only while resolveMove and moveBy run. For
      // example, vx = 100 is stored as 256, vx = -3 as -256, vx = 0 stays 0 and vx = 300 stays
      // 300.
      this.velocity[2] = vx;
      this.velocity[3] = vy;
      // Non-zero speeds below 256 are raised to a magnitude of 256
      if (vx != 0) {
         // Math.abs(Integer.MIN_VALUE) is still negative, so that input also counts as slow and is
         // stored as -256.
         if (Math.abs(vx) < 256) {
            if (vx < 0) {
               this.velocity[2] = -256;
            } else {
               this.velocity[2] = 256;
            }
         }
      }
      if (vy != 0) {
         if (Math.abs(vy) < 256) {
            if (vy < 0) {
               this.velocity[3] = -256;
            } else {
               this.velocity[3] = 256;
            }
         }
      }
      // contactFlags is read right after this call, so whatever state resolveMove leaves decides
      // which branch runs.
      this.resolveMove();
      if (contactFlags == 0) {
         // moveBy gets the original vx and vy, not the raised values. The 256 minimum shows only
         // through velocity[2..3] during the move.
         this.moveBy(vx, vy);
      } else {
         // Contact flags 4 and 8 replace the requested X and Y movement
         int moveX = vx;
         int moveY = vy;
         // Bit 4 swaps in pendingDx and bit 8 swaps in pendingDy. Each axis is decided on its
         // own, so one axis can use its override while the other keeps the requested value.
         if ((contactFlags & 4) != 0) {
            moveX = pendingDx;
         }
         if ((contactFlags & 8) != 0) {
            moveY = pendingDy;
         }
         this.moveBy(moveX, moveY);
      }
      // The restore runs after moveBy and overwrites any values moveBy wrote to these four fields.
      // Anything that must outlast the move has to be stored elsewhere.
      contactFlags = cf;
      this.abilityFlags = mf;
      this.velocity[2] = v1;
      this.velocity[3] = v2;
   }


    /**
     * dx and dy are in 8.8 fixed point, so 256 moves one pixel. The bounds rectangle is shifted by
     * however many whole pixels posX and posY actually change.
     */
    public final void moveBy(int dx, int dy) {
        int oldX = this.posX;
        int oldY = this.posY;
        if (hasCoords()) {
            // Re-syncs the fixed-point position to posX/posY, which setPosition may have changed
            // directly, while keeping the fraction. For example, velocity[4] = 0x0A80 (10.5) with
            // posX = 12 adds 2 << 8 and gives 0x0C80 (12.5).
            velocity[4] += this.posX - (velocity[4] >> 8) << 8;
            velocity[5] += this.posY - (velocity[5] >> 8) << 8;
            velocity[4] += dx;
            velocity[5] += dy;
            this.posX = velocity[4] >> 8;
            this.posY = velocity[5] >> 8;
            // keep the unit inside the world or the visible screen
            if ((flags & 0x202) != 0) {
                consumeFlag(16);
                consumeFlag(32);
                int halfWidth = getWidth() >> 1;
                int height = getHeight();
                int clampedX;
                int clampedY;
                if ((flags & 2) != 0) {
                    clampedX = Engine.clamp(this.posX, Engine.worldBounds[0] + halfWidth, Engine.worldBounds[2] - halfWidth);
                    clampedY = Engine.clamp(this.posY, Engine.worldBounds[1] + height, Engine.worldBounds[3]);
                } else {
                    // Flag 0x200 alone clamps to a 176 x 188 window centred on the camera. Y is
                    // the unit's bottom edge, so the top limit is raised by the unit's height.
                    clampedX = Engine.clamp(this.posX, Engine.cameraX - 88 + halfWidth, Engine.cameraX + 88 - halfWidth);
                    clampedY = Engine.clamp(this.posY, Engine.cameraY - 94 + height, Engine.cameraY + 94);
                }
                // Bit 16 records a horizontal clamp and bit 32 a vertical one. Both were cleared
                // above, so they only describe this move.
                if (clampedX != this.posX) {
                    addFlag(16);
                    this.posX = clampedX;
                    velocity[4] = clampedX << 8;
                }
                if (clampedY != this.posY) {
                    addFlag(32);
                    this.posY = clampedY;
                    velocity[5] = clampedY << 8;
                }
            }
        } else {
            // Without motion data the fraction is dropped on every call. For example, dx = 128
            // moves nothing, while dx = -128 moves one pixel left, because the arithmetic shift
            // rounds down.
            this.posX += dx >> 8;
            this.posY += dy >> 8;
        }
        if (oldX != this.posX || oldY != this.posY) {
            offsetRect(bounds, this.posX - oldX, this.posY - oldY);
        }
    }

    private void resetVelocity() {
        if (hasCoords()) {
            velocity[1] = 0;
            velocity[3] = 0;
            velocity[2] = 0;
            velocity[0] = 0;
        }
    }

    private void moveTo(int x, int y) {
        // Moves by the difference to the target in one step, so the bounds are offset along with
        // the unit and clamping applies to the target alone. x and y are 8.8 fixed point.
        moveBy(x - (hasCoords() ? velocity[4] : posX << 8), y - (hasCoords() ? velocity[5] : posY << 8));
    }

    private void setClampX(int min, int max) {
        velocity[6] = min;
        velocity[7] = max;
    }

    private void setClampY(int min, int max) {
        velocity[8] = min;
        velocity[9] = max;
    }

    /**
     * Velocity gains acceleration, then each axis is clamped to its limits: [6..7] for x and
     * [8..9] for y.
     */
    private void applyAcceleration() {
        velocity[2] += velocity[0];
        velocity[2] = Engine.clamp(velocity[2], velocity[6], velocity[7]);
        velocity[3] += velocity[1];
        velocity[3] = Engine.clamp(velocity[3], velocity[8], velocity[9]);
    }

    final void clearAnim() {
        sprite = null;
        animId = -1;
    }

    /**
     * Returns true only when the animation changes. anchorX is the current frame, frameTicks counts
     * ticks within the frame, loopTicks counts ticks since the loop began, and loopCount counts completed
     * loops.
     */
    final boolean setAnim(int id) {
        if (id != animId) {
            useFrameOffsets = false;
            animId = id;
            queuedAnim = -1;
            anchorX = 0;
            loopTicks = 0;
            frameTicks = 0;
            loopCount = 0;
            flags &= ~0x40;
            drawFlags &= ~0x20;
            return true;
        }
        return false;
    }

    private void resetAnim() {
        animId = -1;
        queuedAnim = -1;
        anchorX = 0;
        loopTicks = 0;
        frameTicks = 0;
        loopCount = 0;
        flags &= ~0x40;
        drawFlags &= ~0x20;
    }

    // Shows the given frame of the current animation from its first tick.
    private void setPose(int frame) {
        anchorX = frame;
        frameTicks = 0;
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    private static void setFrameOffsets(short[] offsets) {
        frameOffsets = offsets;
    }

    /**
     * The queued follow-up animation is replaced even when the animation itself is unchanged.
     * useFrameOffsets is only taken when the animation changes.
     */
    final boolean playAnim(int id, int next, boolean useFrameOffsets) {
        if (id != animId) {
            setAnim(id);
            queuedAnim = next;
            this.useFrameOffsets = useFrameOffsets;
            return true;
        }
        queuedAnim = next;
        return false;
    }

    /**
     * True only on the tick right after a loop wraps back to frame 0. One more tick moves frameTicks or
     * anchorX off zero again.
     */
    final boolean isFinished() {
        if (loopCount >= 1 && anchorX == 0 && frameTicks == 0) {
            return true;
        }
        return false;
    }

    final boolean isAtLastFrame() {
        if (sprite != null && anchorX >= sprite.frameCount(animId) - 1) {
            return true;
        }
        return false;
    }

    final void drawAt(int x, int y, int anchor) {
        if (sprite == null) {
            return;
        }
        sprite.drawFrame(canvas, animId, anchorX, x, y, anchor, 0, 0);
    }

    final void draw(boolean scroll) {
        if (sprite == null) {
            return;
        }
        int x = this.posX;
        int y = this.posY;
        if (scroll) {
            int offsetX = Engine.getTargetX(typeParam);
            int offsetY = Engine.getTargetY(typeParam);
            // Converts world position to the screen, with the layer offset at the screen centre
            // (88, 94). It also adds 32 pixels vertically.
            x = x - (offsetX - 88);
            y = y - (offsetY - 94) + 32;
        }
        drawAt(x, y + ((flags & 0x100000) != 0 ? Engine.verticalShift : 0), drawFlags);
    }

    final void updateAnim() {
        if ((flags & 0x40) == 0 && sprite != null) {
            int duration;
            // A frame with duration 0 holds forever, and no counters advance.
            if ((duration = sprite.frameDuration(animId, anchorX)) == 0) {
                return;
            }
            frameTicks++;
            loopTicks++;
            if (frameTicks < duration) {
                return;
            }
            frameTicks = 0;
            anchorX++;
            if (anchorX >= sprite.frameCount(animId)) {
                // A queued animation replaces the finished one. setAnim resets the counters and
                // clears the queue, so the switch happens once.
                if (queuedAnim >= 0) {
                    setAnim(queuedAnim);
                } else {
                    anchorX = 0;
                    loopTicks = 0;
                    loopCount++;
                }
            }
            // move the unit by the per-frame offsets, mirrored by facing
            int offset;
            // Offsets are read per tick, not per frame, as pairs at loopTicks * 2. For example, loopTicks =
            // 3 reads entries 6 and 7. The mirroring follows the player's facing, not this unit's.
            if (useFrameOffsets && frameOffsets != null && (offset = loopTicks << 1) + 1 < frameOffsets.length) {
                int offsetX = frameOffsets[offset] << 8;
                int offsetY = frameOffsets[offset + 1] << 8;
                if (!Engine.player.facingLeft && isScriptedKind() || Engine.player.facingLeft && !isScriptedKind()) {
                    offsetX = -offsetX;
                }
                moveBy(offsetX, offsetY);
            }
        }
    }

    static final Unit create(Animation sprite, int anim, int x, int y, int layer) {
        return createWithTile(sprite, anim, x, y, layer, 0, 0);
    }

    static final Unit createWithLayer(Animation sprite, int anim, int x, int y, int layer, int drawFlags) {
        return createWithTile(sprite, anim, x, y, layer, drawFlags, 0);
    }

    /**
     * lifetime -1 gives the effect no time limit. Clearing 0x800 stops it drifting with the scroll
     * in renderLayer.
     */
    private static Unit createWithTile(Animation sprite, int anim, int x, int y, int layer, int drawFlags, int gfxTile) {
        Unit unit = obtain();
        unit.flags &= ~0x800;
        unit.sprite = sprite;
        unit.setAnim(anim);
        unit.posX = x;
        unit.posY = y;
        unit.typeParam = layer;
        unit.drawFlags = drawFlags;
        unit.effectId = gfxTile;
        unit.alpha = -1;
        unit.frameSlot = 0;
        unit.culled = Engine.isOffscreen(unit.posX, unit.posY);
        return unit;
    }

    /**
     * effectId is stored with addPersistFlag before it is zeroed. release then sets 0x40 and 0x1000
     * on top of the cleared flags.
     */
    final void recycle() {
        if (effectId != 0) {
            addPersistFlag(effectId);
            effectId = 0;
        }
        flags = 0;
        drawFlags = 0;
        resetAnim();
        clearEffect();
        facingLeft = false;
        release(this);
    }

    static final void clearPool() {
        for (int i = 0; i < poolSize; i++) {
            pool[i].recycle();
            pool[i].flags &= ~0x1000;
            pool[i].sprite = null;
            pool[i] = null;
        }
        poolSize = 0;
    }

    // Reuses a released pooled unit or allocates a new one in the first empty slot.
    private static Unit obtain() {
        int i;
        for (i = 0; ; i++) {
            if (i == pool.length) {
                // Every slot holds a live unit: the pool doubles, and the new unit takes the
                // first added slot.
                Unit[] grown = new Unit[i << 1];
                System.arraycopy(pool, 0, grown, 0, i);
                pool = grown;
            }
            if (pool[i] == null) {
                pool[i] = new Unit();
                pool[i].frameCount = nextUid();
                poolSize++;
                break;
            }
            if ((pool[i].flags & 0x40) != 0 && (pool[i].flags & 0x1000) == 0) {
                pool[i].flags &= ~0x40;
                break;
            }
        }
        return pool[i];
    }

    private static void release(Unit unit) {
        unit.flags |= 0x40;
        unit.flags |= 0x1000;
    }

    static final void updateAll() {
        // Released units are still visited. updateAnim skips them because flag 0x40 is set.
        for (int i = 0; i < poolSize; i++) {
            pool[i].update();
        }
    }

    private void update() {
        if ((flags & 0x1000) != 0) {
            flags &= ~0x1000;
        }
        // drawFlags 0x80000 stops the animation on its last frame.
        if ((drawFlags & 0x80000) == 0 || !isAtLastFrame()) {
            updateAnim();
        }
        // A positive lifetime N recycles the unit on its Nth update. A lifetime of 0 just becomes
        // -1, meaning no limit.
        if (alpha >= 0) {
            alpha--;
            if (alpha == 0) {
                recycle();
                alpha = -1;
            }
        }
        // drawFlags 0x2000 makes the effect one-shot: it is recycled once a loop completes.
        if ((drawFlags & 0x2000) != 0 && isFinished()) {
            recycle();
        }
    }

    static final void updateLayer(int layer) {
        for (int i = 0; i < poolSize; i++) {
            Unit unit;
            if ((unit = pool[i]).typeParam == layer) {
                unit.update();
            }
        }
    }

    static final void renderLayer(int layer) {
        for (int i = 0; i < poolSize; i++) {
            Unit unit;
            if (!(unit = pool[i]).culled && unit.typeParam == layer && (unit.flags & 0x40) == 0) {
                if (unit.facingLeft) {
                    unit.drawFlags |= 1;
                } else {
                    unit.drawFlags &= ~1;
                }
                if (!unit.isFinished() || (unit.drawFlags & 0x2000) == 0) {
                    // clip drawing to the current frame's rectangle
                    if ((unit.drawFlags & 0x40000) != 0) {
                        Engine.loadFrameRect(unit.sprite, unit.animId, unit.anchorX);
                        // The clip rectangle is centred on posX and extends upward from posY by
                        // the frame height. It is one pixel wider than the frame.
                        Engine.setClip(unit.posX - (Engine.frameRect[2] >> 1), unit.posY - Engine.frameRect[3], Engine.frameRect[2] + 1, Engine.frameRect[3]);
                    }
                    boolean scroll = (unit.drawFlags & 0x20000) == 0 && (unit.flags & 0x400) == 0;
                    if ((unit.flags & 0x800) != 0) {
                        // Units with flag 0x800 are pushed by the scroll step each time they are
                        // drawn, converted to 8.8 fixed point.
                        unit.moveBy(Engine.scrollDx << 8, 0);
                    }
                    unit.sprite.selectSlot(unit.frameSlot);
                    unit.draw(scroll);
                    if ((unit.drawFlags & 0x40000) != 0) {
                        Engine.resetClip(Engine.defaultClip);
                    }
                }
            }
        }
    }

    final void render(boolean scroll) {
        if ((flags & 0x40) == 0) {
            if (facingLeft) {
                drawFlags |= 1;
            } else {
                drawFlags &= ~1;
            }
            sprite.selectSlot(frameSlot);
            if (!isFinished() || (drawFlags & 0x2000) == 0) {
                draw(scroll);
            }
        }
    }

    private static void setModeBit() {
        inputMode |= 1;
    }

    private static void clearModeBit() {
        inputMode &= ~1;
    }

    // Translates the keys pressed this frame into action bits.
    private static void pollActions() {
        clearActions();
        if ((inputMode & 2) != 0) {
            addAction(2);
        }
        if (Engine.isKeyHeld(4240)) {
            addAction(1024);
        } else if (Engine.isKeyPressed(4240)) {
            addAction(1025);
        }
        if (Engine.isKeyHeld(8768)) {
            addAction(2048);
        } else if (Engine.isKeyPressed(8768)) {
            addAction(2050);
        }
        if (Engine.isKeyPressed(16384)) {
            addAction(524288);
        }
        if (Engine.isKeyPressed(4)) {
            addAction(4);
        }
        if (Engine.isKeyPressed(2)) {
            // Input mode bit 1 makes these keys also report actions 1 and 2.
            if ((inputMode & 1) != 0) {
                addAction(1);
            }
            addAction(8);
        }
        if (Engine.isKeyPressed(8)) {
            if ((inputMode & 1) != 0) {
                addAction(2);
            }
            addAction(16);
        }
        if (Engine.isKeyPressed(33024)) {
            addAction(32);
        }
        if (Engine.isKeyPressed(65568)) {
            addAction(128);
        }
        if (Engine.isKeyPressed(13008)) {
            addAction(256);
        }
        if (Engine.isKeyPressed(33024)) {
            addAction(512);
        }
        if (Engine.isKeyPressed(16398)) {
            addAction(64);
        }
        if (Engine.isKeyPressed(16398)) {
            addAction(4096);
        }
        if (Engine.isKeyPressed(33664)) {
            addAction(8192);
        }
        if (Engine.isKeyPressed(4242)) {
            addAction(16384);
        }
        if (Engine.isKeyPressed(8776)) {
            addAction(32768);
        }
        if (Engine.isKeyPressed(33664)) {
            addAction(65536);
        }
        if (Engine.isKeyPressed(128)) {
            addAction(131072);
        }
        if (Engine.isKeyPressed(512)) {
            addAction(262144);
        }
        actionBits &= ~blockedActions;
        // Game flag bit 1 or suppressed input drops every action for this frame.
        if ((Engine.gameFlags & 1) != 0 || Engine.isInputSuppressed()) {
            actionBits = 0;
        }
    }

    static final boolean isInputLocked() {
        // Locked only when game flag bit 1 is set or blockedActions equals exactly
        // Integer.MAX_VALUE. A mask of -1 does not count.
        if ((Engine.gameFlags & 1) == 0 && blockedActions != Integer.MAX_VALUE) {
            return false;
        }
        return true;
    }

    static final void blockActions(int mask) {
        blockedActions |= mask;
    }

    static final void unblockActions(int mask) {
        blockedActions &= ~mask;
    }

    static final void unblockAllActions() {
        blockedActions = 0;
    }

    private static void addAction(int action) {
        actionBits |= action;
    }

    private static boolean hasAction(int action) {
        if ((actionBits & action) != 0) {
            return true;
        }
        return false;
    }

    private static void clearActions() {
        actionBits = 0;
    }

    final int getCenterY() {
        // The sum is taken before the shift. For example, top 100 and bottom 148 give 124, minus
        // 15 gives 109.
        return (bounds[1] + bounds[3] >> 1) - 15;
    }

    final boolean hasClearance(int top) {
        // Only meaningful in state 2 from its third tick on. The floor must lie at least 144 below
        // top both at posX and 16 pixels ahead in the facing direction.
        if (mode == 2 && stateTicks >= 2) {
            int dx = 0;
            for (int step = 0; step < 2; step++) {
                if (scanDown(posX + dx, posY, 8388616) - top < 144) {
                    return false;
                }
                dx += facingLeft ? -16 : 16;
            }
            return true;
        }
        return false;
    }

    public Unit() {}

    private void fitBoundsToFrame() {
        Engine.loadFrameRect(sprite, animId, 0);
        resizeBounds(Engine.frameRect[2], Engine.frameRect[3]);
    }

    public Unit(short[] raw, int length, int from, int slot) {
        init(raw, length, from, slot);
    }

    /**
     * The raw record holds type at [0], uid at [1], pixel x and y at [2] and [3], the animation at
     * [5] and the low flag bits at [6]. Any values from [7] on are copied into cells.
     */
    final void init(short[] raw, int length, int from, int slot) {
        engineSlot = slot;
        if (engineSlot >= 0) {
            Engine.unitSlots[engineSlot] = this;
        }
        kind = raw[from];
        frameCount = raw[from + 1];
        flags = 0;
        // Masking keeps a negative short from setting the upper flag bits through sign extension.
        flags |= raw[from + 6] & 0xffff;
        flags |= unitDef(8);
        facingLeft = (flags & 1) != 0;
        this.state = unitDef(5);
        if ((flags & 0x400000) != 0) {
            ensureCoords();
        }
        // resizeBounds runs before moveTo, so the bounds it sets are carried along by the moveTo
        // offset.
        resizeBounds(unitDef(6), unitDef(7));
        moveTo(raw[from + 2] << 8, raw[from + 3] << 8);
        setAnim(raw[from + 5]);
        typeParam = unitDef(9);
        int trailing;
        // A record of 7 values or fewer leaves cells as it was. Records from createByType,
        // with 10 to 12 values, give 3 to 5 trailing values.
        if ((trailing = length - 7) > 0) {
            cells = new short[trailing];
            for (int i = 0; i < trailing; i++) {
                cells[i] = raw[from + 7 + i];
            }
        }
        if (isScriptedKind() && kind != 11) {
            setHitBox(getCell(3), getCell(4), getCell(1), getCell(2));
        } else if (this.state == 14) {
            short previousAngle = (short) (angle = getCell(1));
            homeX = posX;
            destX = posX + 16 * (angle == -1 ? -getCell(0) : getCell(0));
            alignToGround();
            // The facing is re-synced only when the angle changed.
            if (previousAngle != angle) {
                faceAngle();
            }
        } else if (this.state == 28) {
            homeX = posX;
            this.firstTurnDir = posY;
        }
        if ((flags & 0x1000000) != 0) {
            abilityFlags |= 4;
        }
        if ((flags & 0x800000) != 0) {
            savePose(posX, posY, raw[from + 5]);
        }
        if (this.state == 10) {
            initTrigger();
        }
        phase = 0;
        switch (kind) {
            case 0:
                animData = new int[9];
                resizeBounds(18, 47);
                // The player state is static: a new player (a level loaded again) enters idle
                // afresh, so the entry sets its ability flags even if the last player was idle.
                mode = -1;
                setState(0);
                break;
            case 12:
            case 41:
            case 42:
            case 55:
            case 64:
                animData = new int[9];
                animData[2] = 3;
                break;
            case 20:
                animData = new int[9];
                animData[2] = getStartHits();
                break;
            case 27:
            case 68:
                animData = new int[9];
                children = new Unit[1];
                break;
            case 29:
            case 44:
            case 50:
                animData = new int[9];
                children = new Unit[3];
                break;
            case 43:
                animData = new int[10];
                animData[2] = getStartHits();
                children = new Unit[7];
                break;
            case 57:
                animData = new int[9];
                animData[2] = 3;
                break;
            case 69:
                children = new Unit[1];
                break;
            default:
                break;
        }
        culled = Engine.isOffscreen(posX, posY);
    }

    final void destroy() {
        clearEffect();
        // The engine slot is freed and unregistered, and engineSlot is set to -1 so a second destroy
        // does nothing here.
        if (engineSlot >= 0) {
            Engine.freeSlot(engineSlot);
            Engine.unitSlots[engineSlot] = null;
            engineSlot = -1;
        }
        if (state == 4) {
            // For state 4, stampGrid runs while sprite is still set, and saveTiles runs after it is
            // cleared.
            stampGrid(false);
        }
        sprite = null;
        if (state == 4) {
            saveTiles();
        }
        clear();
    }

    final void clear() {
        clearEffect();
        depth = 3;
        commands = null;
        counter = 0;
        abilityFlags = 0;
        posX = 0;
        posY = 0;
        bounds[3] = 0;
        bounds[2] = 0;
        bounds[1] = 0;
        bounds[0] = 0;
        hitBox = null;
        velocity = null;
        flags = 0;
        cells = null;
        animData = null;
        children = null;
        alpha = 0;
        hitCounter = 0;
        carried = null;
        effectId = 0;
        angle = 0;
        phase = 0;
        energy = 0;
        switchId = 0;
        frameSlot = -1;
        animId = -1;
        anchorX = 0;
        frameTicks = 0;
        loopTicks = 0;
        drawFlags = 0;
        queuedAnim = 0;
        loopCount = 0;
        sprite = null;
    }

    private static short nextUid() {
        // Starts at 10000. The short wraps to -32768 after 32767.
        return ++uidCounter;
    }

    // Builds the raw record for a unit of the given type and hands it to the engine.
    private static Unit createByType(int type, int x, int y) {
        switch (type) {
            case 2:
                {
                    short[] data = new short[10];
                    data[0] = 2;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 0;
                    data[6] = 160;
                    data[7] = 1;
                    return Engine.spawnUnit(data, data.length);
                }
            case 7:
                {
                    short[] data = new short[10];
                    data[0] = 7;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 0;
                    data[6] = 160;
                    data[7] = 3;
                    data[8] = 1;
                    data[9] = 10;
                    return Engine.spawnUnit(data, data.length);
                }
            case 8:
                {
                    short[] data = new short[10];
                    data[0] = 8;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 0;
                    data[6] = 160;
                    data[7] = 1;
                    return Engine.spawnUnit(data, data.length);
                }
            case 11:
                {
                    short[] data = new short[12];
                    data[0] = 11;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 17;
                    data[6] = 160;
                    data[11] = -1;
                    return Engine.spawnUnit(data, data.length);
                }
            case 13:
                {
                    short[] data = new short[10];
                    data[0] = 13;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 0;
                    data[6] = 160;
                    data[7] = 3;
                    data[8] = 0;
                    data[9] = 0;
                    return Engine.spawnUnit(data, data.length);
                }
            case 19:
                {
                    short[] data = new short[10];
                    data[0] = 19;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 0;
                    data[6] = 160;
                    data[7] = 1;
                    return Engine.spawnUnit(data, data.length);
                }
            case 26:
                {
                    short[] data = new short[10];
                    data[0] = 26;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 6;
                    data[6] = 160;
                    data[7] = 3;
                    data[8] = 0;
                    data[9] = -1;
                    return Engine.spawnUnit(data, data.length);
                }
            case 44:
                {
                    short[] data = new short[11];
                    data[0] = 44;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 4;
                    data[6] = 160;
                    data[7] = 50;
                    data[8] = 30;
                    data[9] = -40;
                    data[10] = -30;
                    return Engine.spawnUnit(data, data.length);
                }
            case 46:
                {
                    short[] data = new short[12];
                    data[0] = 46;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 10;
                    data[6] = 160;
                    data[7] = 20;
                    data[8] = 20;
                    data[9] = -10;
                    data[10] = -20;
                    return Engine.spawnUnit(data, data.length);
                }
            case 50:
                {
                    short[] data = new short[11];
                    data[0] = 50;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 0;
                    data[6] = 160;
                    data[7] = 100;
                    data[8] = 20;
                    data[9] = -50;
                    data[10] = -20;
                    return Engine.spawnUnit(data, data.length);
                }
            case 65:
                {
                    short[] data = new short[12];
                    data[0] = 65;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 8;
                    data[6] = 160;
                    data[7] = 20;
                    data[8] = 20;
                    data[9] = -10;
                    data[10] = -20;
                    return Engine.spawnUnit(data, data.length);
                }
            case 69:
                {
                    short[] data = new short[11];
                    data[0] = 69;
                    data[1] = nextUid();
                    data[2] = (short) x;
                    data[3] = (short) y;
                    data[5] = 10;
                    data[6] = 160;
                    data[7] = 20;
                    data[8] = 20;
                    data[9] = -10;
                    data[10] = -20;
                    return Engine.spawnUnit(data, data.length);
                }
            default:
                return null;
        }
    }

    // A unit dropped by another (a script's command 7, a broken grid cell) gets coordinates and
    // the ground probe with collision, 16777217 as for the type-8 drop of a landing projectile, so
    // it falls to the floor.
    private static void attachChild(Unit child) {
        child.ensureCoords();
        child.abilityFlags = 16777217;
    }


    final int unitDef(final int index)
    {
        return UNIT_DEFS[UNIT_DEF_OFFSETS[this.kind] + index];
    }

    static final int lookupKindIndex(final int kind, final int index)
    {
        return UNIT_DEFS[UNIT_DEF_OFFSETS[kind] + index];
    }

    private void savePose(final int x, final int y, final int anim)
    {
        if (this.commands == null)
        {
            this.commands = new int[6];
        }
        this.commands[1] = x;
        this.commands[2] = y;
        this.commands[3] = anim;
        this.commands[5] = this.facingLeft ? 1 : 0;
        this.commands[4] = this.state;
        // Index 0 is set to -1, 1 and 2 hold the coordinates, 3 the animation, 4 the state and 5
        // the facing as 0 or 1.
        this.commands[0] = -1;
    }

    private void fillCellMap()
    {
        // Follows the region chain through regionRight until it returns -1. Only slots below
        // regionCount are stored, at the cell they start in, and cells outside cellIndex are
        // skipped.
        int slot = findRegionSlot(this.getCell(5));
        final int width = this.unitDef(6);
        final int height = this.unitDef(7);
        if (slot > -1)
        {
            do
            {
                if (slot < Unit.regionCount)
                {
                    final int x = (regionLeft(slot) - this.bounds[0]) / width;
                    final int y = (regionTop(slot) - this.bounds[1]) / height;
                    if (x < this.cellIndex.length && y < this.cellIndex[x].length)
                    {
                        this.cellIndex[x][y] = (byte)slot;
                    }
                }
            }
            while ((slot = findRegionSlot(regionRight(slot))) > -1);
        }
    }

    final void setup()
    {
        int spriteId;
        if ((spriteId = this.unitDef(2)) >= 0)
        {
            this.sprite = Engine.getAnimation(spriteId, this.unitDef(3));
        }
        if (this.getWidth() < 0 || this.getHeight() < 0)
        {
            this.fitBoundsToFrame();
        }
        this.updateRangeClass();
        if (this.state == 4)
        {
            this.stampGrid(true);
            this.fillCellMap();
            prepareRegions(this.frameCount);
            this.restoreTiles();
        }
        else if (this.kind == 6)
        {
            this.applySlotAnim();
        }
    }

    private void stampGrid(final boolean on)
    {
        // On: the bounds grow around the anchor (bottom centre) to cells 3 x 4 of the cell size,
        // every cell starts intact (-1), and each tile under the grid gets slot + 1 in layer 0,
        // which Engine.tileOwner maps back to this unit. Off clears those tiles.
        if (on)
        {
            this.resizeBounds(this.getCell(3) * this.unitDef(6), this.getCell(4) * this.unitDef(7));
            this.cellIndex = new byte[this.getCell(3)][this.getCell(4)];
            for (int i = 0; i < this.cellIndex.length; i++)
            {
                for (int j = 0; j < this.cellIndex[i].length; j++)
                {
                    this.cellIndex[i][j] = -1;
                }
            }
        }
        for (int col = this.bounds[0] >> 4; col < this.bounds[2] >> 4; col++)
        {
            for (int row = this.bounds[1] >> 4; row < this.bounds[3] >> 4; row++)
            {
                Engine.setTile(col, row, 0, on ? this.engineSlot + 1 : 0);
            }
        }
    }

    private void drawCells()
    {
        // Each intact cell (-1 or a region slot) is drawn at its bottom centre with the grid's
        // animation, placed on screen as draw() places posX and posY.
        final int width = this.unitDef(6);
        final int height = this.unitDef(7);
        final int x = this.bounds[0] + (width >> 1) - (Engine.getTargetX(this.typeParam) - 88);
        final int y = this.bounds[1] + height - (Engine.getTargetY(this.typeParam) - 94) + 32 + ((this.flags & 0x100000) != 0x0 ? Engine.verticalShift : 0);
        for (int i = 0; i < this.cellIndex.length; i++)
        {
            for (int j = 0; j < this.cellIndex[i].length; j++)
            {
                if (this.cellIndex[i][j] >= -1)
                {
                    this.drawAt(x + i * width, y + j * height, this.drawFlags);
                }
            }
        }
    }

    private static void countStat(final int type)
    {
        switch (type)
        {
            case 0:
            {
                Engine.stats[7]++;
                return;
            }
            case 1:
            {
                Engine.stats[9]++;
                break;
            }
            case 5:
            {
                Engine.stats[8]++;
                return;
            }
            default:
            {
                break;
            }
        }
    }

    private void alignToGround()
    {
        final int dir;
        // Mask 8388616 is 0x800008. Only drops or rises under 4 pixels are applied, and they are
        // converted to 8.8. A floor 2 pixels below moves by 512.
        if ((dir = (this.scanDown(this.posX, this.posY - (this.getHeight() >> 1), 8388616) - this.posY)) != 0 && Math.abs(dir) < 4)
        {
            this.moveBy(0, dir << 8);
        }
    }

    private static void claimBest(final Unit mainBody, final int bestCost)
    {
        // The comparison is strict, so on equal cost the first unit claimed is kept.
        if (bestCost < Unit.bestCost)
        {
            Unit.bestCost = bestCost;
            Unit.mainBody = mainBody;
        }
    }

    static final boolean isChasing()
    {
        if (actionType == 2)
        {
            return true;
        }
        return false;
    }

    private static boolean hasClaimedTarget()
    {
        if (lastSpawned != null)
        {
            return true;
        }
        return false;
    }

    static final void resetSearch()
    {
        actionType = 6;
        lastSpawned = null;
    }

    // Drops the claim candidate and the claimed target. 6 is above every claim cost, so the next
    // claimBest wins and a commitBest without a claim leaves no target.
    static final void resetTargets()
    {
        bestCost = 6;
        mainBody = null;
        resetSearch();
    }

    private static void commitBest()
    {
        actionType = bestCost;
        lastSpawned = mainBody;
    }

    static final void resetIfChasing()
    {
        switch (actionType)
        {
            case 2:
            {
                resetSearch();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    static final void updateCulling()
    {
        // Both the level units and the pooled effects are culled, so draw can return early for
        // offscreen ones.
        for (int i = 0; i < Engine.unitCount; i++)
        {
            final Unit unit = Engine.units[i];
            unit.culled = unit.isOffView();
        }
        for (int i = 0; i < poolSize; i++)
        {
            final Unit unit = pool[i];
            unit.culled = unit.isOffView();
        }
    }

    // A unit with flag 0x400 holds screen coordinates (draw and renderLayer place it without the
    // view origin), so the origin is added back before the world test.
    private boolean isOffView()
    {
        if ((this.flags & 0x400) != 0x0)
        {
            return Engine.isOffscreen(this.posX + Engine.cameraX - 88, this.posY + Engine.cameraY - 94 - 32);
        }
        return Engine.isOffscreen(this.posX, this.posY);
    }

    final void draw()
    {
        // Kind 66 facing left draws with animation + 20. Every return below must restore the saved
        // value.
        final int savedAnimation = this.animId;
        if (this.kind == 66 && this.facingLeft)
        {
            this.animId += 20;
        }
        if (this.culled)
        {
            this.animId = savedAnimation;
            return;
        }
        if (this.depth <= 0 && (this.flags & 0x80) != 0x0)
        {
            if (this.sprite == null)
            {
                this.animId = savedAnimation;
                return;
            }
            if ((this.flags & 0x800) != 0x0)
            {
                this.moveBy(Engine.scrollDx << 8, 0);
            }
            if ((this.flags & 0x40000) != 0x0)
            {
                this.posY = Engine.getTargetY(this.typeParam);
                Engine.loadFrameRect(this.sprite, this.animId, this.anchorX);
                this.posY += Engine.frameRect[3] >> 1;
            }
            int x = this.posX;
            int y = this.posY;
            // Without flag 0x400 the world position is made relative to the layer's view origin,
            // placed at screen x 88 and y 94 + 32. Kind 51 always uses layer 1.
            if ((this.flags & 0x400) == 0x0)
            {
                final int layer = this.kind == 51 ? 1 : this.typeParam;
                final int originX = Engine.getTargetX(layer);
                final int originY = Engine.getTargetY(layer);
                x = x - (originX - 88);
                y = y - (originY - 94) + 32;
            }
            final int drawY = y + ((this.flags & 0x100000) != 0x0 ? Engine.verticalShift : 0);
            int frame;
            if ((frame = this.frameSlot) < 0)
            {
                frame = this.unitDef(4);
            }
            if (frame != -1)
            {
                this.sprite.selectFrame(frame);
            }
            if ((this.flags & 0x200000) != 0x0)
            {
                int clipY = Engine.horizonY - (Engine.cameraY - 94);
                int clipHeight;
                if (Engine.viewMode == 0)
                {
                    clipHeight = clipY;
                    clipY = 32;
                    if (Engine.hasHeader())
                    {
                        clipY = 50;
                        clipHeight -= 18;
                    }
                }
                else
                {
                    clipHeight = 188 - clipY;
                    clipY += 32;
                }
                Engine.setClip(0, clipY, 176, clipHeight);
            }
            if (this.state == 4)
            {
                this.drawCells();
            }
            else
            {
                this.drawAt(x, drawY, this.drawFlags);
            }
            if ((this.flags & 0x2000) != 0x0)
            {
                Engine.drawBar(x - 25, drawY - this.unitDef(7) + 60, 50, 10, 10, this.animData[2], 16711680, 0);
                Engine.resetClip(Engine.defaultClip);
            }
            if (this.animData != null && this.animData[3] > 0)
            {
                final int value = this.animData[3];
                // Values of 128 or more draw green (0x00FF00) and lower values red (0xFF0000).
                final int color = value >= 128 ? 65280 : 16711680;
                Engine.drawBar(x - 25, drawY - this.unitDef(7) + 60 - 25, 50, 10, 255, value, color, 0);
                Engine.resetClip(Engine.defaultClip);
            }
        }
        this.animId = savedAnimation;
    }

    private boolean canReachCell(final int column, final int row)
    {
        final Unit owner = Engine.tileOwner(Engine.tileAt(column, row, 0));
        if (owner.tryMoveInto(this, column, row))
        {
            return true;
        }
        return false;
    }

    private void applyPowerUp(final Unit collector, final Unit powerUp)
    {
        if (collector == Engine.player)
        {
            if (mode == 5)
            {
                powerUp.addFlag(1048576);
                return;
            }
            if (mode == 15)
            {
                powerUp.addFlag(4194304);
                return;
            }
            powerUp.flagPlayerContact();
            if (powerUp.consumeFlag(8))
            {
                if (mode == 7)
                {
                    powerUp.addFlag(131072);
                    return;
                }
                powerUp.addFlag(2097152);
            }
        }
    }

    private int contactWith(final Unit other, final short[] box)
    {
        int result = 0;
        if ((other.flags & 0x80) != 0x0)
        {
            if (other == Engine.player)
            {
                switch (this.state)
                {
                    case 8:
                    {
                        this.landingContact(other, this, box);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            switch (other.state)
            {
                case 6:
                case 37:
                {
                    if (this == Engine.player)
                    {
                        if (other.isFlyingType())
                        {
                            this.applyPowerUp(this, other);
                        }
                        else
                        {
                            other.flagPlayerContact();
                        }
                    }
                    result = this.solidContact();
                    break;
                }
                case 8:
                {
                    result = this.landingContact(this, other, box);
                    break;
                }
                case 11:
                {
                    result = this.solidContact();
                    break;
                }
                case 14:
                {
                    result = this.solidUnlessRising();
                    break;
                }
                case 29:
                {
                    if (this == Engine.player && other.posY < Engine.player.posY - (Engine.player.getHeight() >> 1))
                    {
                        other.finishAttack(true);
                    }
                    break;
                }
                case 32:
                {
                    result = this.verticalContact();
                    break;
                }
                case 33:
                {
                    if (this != Engine.player)
                    {
                        result = this.solidContact();
                    }
                    break;
                }
                case 35:
                case 38:
                {
                    this.applyPowerUp(this, other);
                    break;
                }
                default:
                {
                    result = this.solidContact();
                    break;
                }
            }
        }
        if (result != 0)
        {
            // Any nonzero score records the unit as the current blocker for releaseBlocker.
            blocker = other;
        }
        return result;
    }

    private int landingContact(final Unit lander, final Unit platform, final short[] box)
    {
        // No hit when this unit is rising faster than the other, is lower than the other's top
        // after allowing for the other's vertical step, or the other cannot be stood on. In that
        // case the other's riding is cleared.
        if (lander.velocity[3] < 0 && lander.velocity[3] < platform.velocity[3] || lander.posY > platform.posY - (platform.velocity[3] >> 8) || !platform.isStandable())
        {
            platform.clearRiding();
            return 0;
        }
        return 1056;
    }

    // Drops a riding platform's (state 8) link to its rider. The player also loses the carried
    // mark 0x10000000, as when a turner lets it go in updateTurn.
    private void clearRiding()
    {
        if (this.carried == Engine.player)
        {
            Engine.player.flags &= 0xEFFFFFFF;
        }
        this.carried = null;
    }

    // A unit can be stood on while it is solid to others: ability bit 4, the bit findNextTarget
    // tests.
    private boolean isStandable()
    {
        return (this.abilityFlags & 0x4) != 0x0;
    }

    private int verticalContact()
    {
        return 1056;
    }

    private int solidUnlessRising()
    {
        // Rising units pass through, which gives 0.
        if (this.velocity[3] < 0)
        {
            return 0;
        }
        return this.solidContact();
    }

    private int solidContact()
    {
        return 1072;
    }

    private void releaseBlocker()
    {
        switch (blocker.state)
        {
            case 14:
            {
                // Only a state-14 blocker in phase 2 that cannot be ridden is released, after
                // dropRiderIfNotOnTop has run.
                if (blocker.phase == 2 && !restsOn(blocker))
                {
                    blocker.dropRiderIfNotOnTop(contactFlags);
                    blocker = null;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    // True when u cut this unit's vertical step (blockerId), that is, this rests on u's top.
    private static boolean restsOn(final Unit u)
    {
        return blockerId == u.frameCount;
    }

    // A unit touched this mover without resting on it. Without a vertical unit contact (0x20) in
    // its bits it is off any top, and the mover drops its rider as clearRiding does.
    private void dropRiderIfNotOnTop(final int contact)
    {
        if ((contact & 0x20) == 0x0)
        {
            this.clearRiding();
        }
    }

    /**
     * scanIndex is static and resumes where the last call stopped, so a scan over Engine.unitSlots must
     * begin with restart true. State-8 units that are passed over have their riding cleared as a
     * side effect.
     */
    private Unit findNextTarget(final boolean restart, final short[] box)
    {
        if (restart)
        {
            scanIndex = 0;
        }
        if ((this.abilityFlags & 0x100) != 0x0 && Engine.player.overlaps(box))
        {
            return Engine.player;
        }
        if ((this.abilityFlags & 0x200) != 0x0)
        {
            while (scanIndex < Engine.activeCount)
            {
                final Unit unit = Engine.unitSlots[scanIndex];
                scanIndex++;
                if (unit != null && unit != this)
                {
                    if ((unit.abilityFlags & 0x4) != 0x0 && unit.overlaps(box))
                    {
                        return unit;
                    }
                    if (unit.state == 8)
                    {
                        unit.clearRiding();
                    }
                }
            }
        }
        return null;
    }

    private void copyBounds(final short[] box)
    {
        box[0] = this.bounds[0];
        box[1] = this.bounds[1];
        box[2] = this.bounds[2];
        box[3] = this.bounds[3];
    }

    private void resolveMove()
    {
        // The statics are cleared first because computeMove reads blocker and leaves pending
        // deltas only when abilityFlags is nonzero.
        if ((this.abilityFlags & 0x1000000) != 0x0)
        {
            blocker = null;
            cellOwner = null;
            pendingDx = 0;
            pendingDy = 0;
            this.copyBounds(this.collisionBox);
            this.computeMove();
        }
    }

    // Walks the tile cells between the old and new box and clamps the new box at blocking cells.
    private int clampMove(final short[] from, final short[] to, final int sideX, final int sideY)
    {
        int result = 0;
        if (to[sideX] == from[sideX] && to[sideY] == from[sideY])
        {
            return 0;
        }
        if (clampToLimits)
        {
            if (to[sideX] < limitBounds[0] || to[sideX] > limitBounds[2])
            {
                to[sideX] = limitBounds[sideX];
                result = 4;
            }
            if (to[sideY] < limitBounds[1] || to[sideY] > limitBounds[3])
            {
                to[sideY] = limitBounds[sideY];
                result |= 0x8;
            }
        }
        // halfX is 1 when moving right, which makes fromX the last pixel inside the box rather
        // than its edge. For example, with left 32 and right 48 moving right, fromX is 47 and
        // backX is 32, both in cell 2.
        final int halfX = sideX >> 1;
        final int halfY = sideY >> 1;
        final int fromX = from[sideX] - halfX;
        final int fromY = from[sideY] - halfY;
        final int backX = from[2 - sideX] - 1 + halfX;
        final int backY = from[4 - sideY] - 1 + halfY;
        final int toX = to[sideX] - halfX;
        final int toY = to[sideY] - halfY;
        final int cellFromX = fromX >> 4;
        final int cellBackX = backX >> 4;
        final int cellToX = toX >> 4;
        final int cellFromY = fromY >> 4;
        final int cellBackY = backY >> 4;
        final int cellToY = toY >> 4;
        final int stepX = sideX - 1;
        final int stepY = sideY - 2;
        int lastBlockedRow = -1;
        int sameRow;
        // If the move stays in the same cell row, the scan starts at the first column past the
        // leading edge. Otherwise it starts at the trailing column, so columns the box already
        // spans are also checked for floors or ceilings on the rows it enters.
        int column = ((sameRow = ((cellFromY == cellToY) ? 1 : 0)) != 0) ? (cellFromX + stepX) : cellBackX;
        final int endColumn = cellToX + stepX;
        int endRow = cellToY + stepY;
        for (; column != endColumn; column += stepX)
        {
            if (sameRow == 0)
            {
                sameRow = ((column == cellFromX + stepX) ? 1 : 0);
            }
            int leadingRow = (sameRow == 0) ? 1 : 0;
            int row = (sameRow != 0) ? cellBackY : (cellFromY + stepY);
            while (row != endRow)
            {
                if (leadingRow == 0)
                {
                    leadingRow = ((row == cellFromY + stepY) ? 1 : 0);
                }
                int cellFlags = this.cellFlags(column, row);
                // A cell with bit 0x40000000 loses its vertical stop while moving up (velocity[3]
                // < 0), so it can be passed from below but is landed on from above.
                if (this.velocity[3] < 0 && (cellFlags & 0x40000000) != 0x0)
                {
                    cellFlags &= ~8;
                }
                final int masked = cellFlags & ~0x100000;
                if (leadingRow == 0 || (masked & 0x8) == 0x0)
                {
                    if (sameRow != 0 && (masked & 0x4) != 0x0)
                    {
                        int hit;
                        if ((masked & 0x40000) != 0x0 && (this.abilityFlags & 0x8000) != 0x0)
                        {
                            if (this.canReachCell(column, row))
                            {
                                result |= 0x40000;
                                row += stepY;
                                continue;
                            }
                            hit = result | 0x4;
                        }
                        else
                        {
                            hit = result | 0x4;
                        }
                        // Since + binds tighter than <<, this is (column + inset) * 16. A hit on
                        // column 5 moving right snaps the edge to 80, and moving left to 96, the
                        // far side of that cell.
                        to[sideX] = (short)(column + HIT_INSETS[sideX] << 4);
                        return hit;
                    }
                    row += stepY;
                    continue;
                }
                if ((masked & 0x80000) != 0x0 && (this.abilityFlags & 0x8000) != 0x0)
                {
                    if (row == cellFromY + stepY)
                    {
                        if (this.canReachCell(column, row))
                        {
                            result |= 0x80000;
                            if (this.velocity[3] < 0)
                            {
                                result |= 0x8;
                            }
                            else if (lastBlockedRow != row && this.velocity[3] > 0)
                            {
                                row += stepY;
                            }
                        }
                        else
                        {
                            result |= 0x8;
                        }
                    }
                }
                else
                {
                    lastBlockedRow = row;
                    result |= 0x8;
                }
                to[sideY] = (short)(row + HIT_INSETS[sideY] << 4);
                // Shortening endRow makes later columns stop at the row already hit, so the
                // nearest vertical stop wins.
                endRow = row + stepY;
                break;
            }
        }
        return result;
    }

    // Checks the moved box against other units and shortens the move where they block it.
    private int sweepCollisions(final short[] from, final short[] to, final int sideX, final int sideY)
    {
        int result = 0;
        int dx = to[sideX] - from[sideX];
        int dy = to[sideY] - from[sideY];
        blockerId = -1;
        // abilityFlags bit 0x100000 forces the unit check even when the box does not move.
        if (dx == 0 && dy == 0 && (this.abilityFlags & 0x100000) == 0x0)
        {
            return 0;
        }
        Unit other = this.findNextTarget(true, to);
        while (other != null)
        {
            final int contact;
            // Bit 0x400 of the contact marks a solid contact, with 0x20 blocking vertically and 0x10
            // horizontally. solidContact gives 1072 (0x430, both axes), while landingContact and
            // verticalContact give 1056 (0x420, vertical only).
            if (((contact = this.contactWith(other, to)) & 0x400) != 0x0)
            {
                int gapY;
                // The gap is the other unit's near edge minus this unit's leading edge. For a
                // downward move it is the other top minus this bottom, and it is used only when it
                // lies between 0 and the wanted step.
                if ((contact & 0x20) != 0x0 && dy != 0
                        && ((gapY = other.collisionBox[4 - sideY] - from[sideY]) < dy && gapY >= 0 || gapY > dy && gapY <= 0 || (contact & 0x20000) != 0x0))
                {
                    dy = gapY;
                    to[sideY] = (short)(from[sideY] + dy);
                    result |= 0x28;
                    // Recording the unit id stops a unit that already cut the vertical move from
                    // also cutting the horizontal one.
                    blockerId = other.frameCount;
                }
                int gapX;
                if (blockerId != other.frameCount && (contact & 0x10) != 0x0 && dx != 0
                        && ((gapX = other.collisionBox[2 - sideX] - from[sideX]) < dx && gapX >= 0 || gapX > dx && gapX <= 0))
                {
                    dx = gapX;
                    to[sideX] = (short)(from[sideX] + dx);
                    result |= 0x14;
                }
                if ((contact & 0x2000) != 0x0)
                {
                    result |= 0x2000;
                }
            }
            else if ((contact & 0x200) != 0x0)
            {
                result |= 0x200;
            }
            // findNextTarget checks the player first on every call, so scanning on after the
            // player would return it again. The loop therefore ends there.
            if (other != Engine.player)
            {
                other = this.findNextTarget(false, to);
                continue;
            }
            other = null;
        }
        return result;
    }

    private void computeMove()
    {
        contactFlags = 0;
        // A zero-width or zero-height box skips all collision, and contactFlags stays 0.
        if (this.collisionBox[0] != this.collisionBox[2] && this.collisionBox[1] != this.collisionBox[3])
        {
            final int nvx = this.velocity[2];
            int nvy = this.velocity[3];
            // Velocities are 8.8 fixed point. For a unit with abilityFlags bit 1 that is not rising, the
            // vertical step is replaced by a 12-pixel probe (3072 >> 8) to find ground below.
            if (this.velocity[3] >= 0 && (this.abilityFlags & 0x1) != 0)
            {
                contactFlags |= 0x1;
                nvy = 3072;
            }
            // A zero velocity counts as rightward or downward, so some leading edge is always
            // chosen.
            final int sideX = (nvx >= 0) ? 2 : 0;
            final int sideY = (nvy >= 0) ? 3 : 1;
            int dx = Math.abs(nvx) >> 8;
            int dy = Math.abs(nvy) >> 8;
            if (sideX == 0)
            {
                dx = -dx;
            }
            if (sideY == 1)
            {
                dy = -dy;
            }
            System.arraycopy(this.collisionBox, 0, targetBox, 0, 4);
            targetBox[sideX] += dx;
            targetBox[sideY] += dy;
            contactFlags |= this.clampMove(this.collisionBox, targetBox, sideX, sideY);
            newBox[0] = targetBox[0];
            newBox[1] = targetBox[1];
            newBox[2] = targetBox[2];
            newBox[3] = targetBox[3];
            if ((this.abilityFlags & 0x300) != 0)
            {
                contactFlags |= this.sweepCollisions(this.collisionBox, targetBox, sideX, sideY);
            }
            if (blocker != null)
            {
                this.releaseBlocker();
            }
            oldBox[0] = this.collisionBox[0];
            oldBox[1] = this.collisionBox[1];
            oldBox[2] = this.collisionBox[2];
            oldBox[3] = this.collisionBox[3];
            newBox[0] = targetBox[0];
            newBox[1] = targetBox[1];
            newBox[2] = targetBox[2];
            newBox[3] = targetBox[3];
            int movedX = newBox[sideX] - oldBox[sideX];
            int movedY = newBox[sideY] - oldBox[sideY];
            if ((contactFlags & 0x1) != 0)
            {
                // If the probe ran its full 12 pixels with nothing under it and abilityFlags bit 8 is set,
                // the move is cancelled and bit 2 is reported instead of bit 1.
                if (movedY == nvy >> 8)
                {
                    if ((this.abilityFlags & 0x8) != 0)
                    {
                        movedX = 0;
                        movedY = 0;
                        contactFlags &= ~1;
                        contactFlags |= 2;
                    }
                }
                else
                {
                    contactFlags &= ~1;
                }
            }
            if (this.velocity[3] >= 0)
            {
                // << 8 >> 8 keeps the low 24 bits of the position, sign-extended.
                final int newX = (this.posX << 8 >> 8) + movedX;
                final int newY = (this.posY << 8 >> 8) + movedY;
                final int floorY;
                // A slope height found below the moved point pulls the move onto it. Units without
                // abilityFlags bit 1 are only lifted up, never pulled down.
                if ((floorY = findFreeY(newX, newY)) >= 0 && ((this.abilityFlags & 0x1) != 0 || ((this.abilityFlags & 0x1) == 0 && floorY < newY)))
                {
                    movedY += floorY - newY;
                    contactFlags |= 0x8;
                }
            }
            if (this.abilityFlags != 0)
            {
                // The pending deltas go back to 8.8 fixed point. They are left untouched when
                // abilityFlags is 0.
                pendingDx = movedX << 8;
                pendingDy = movedY << 8;
            }
            if ((contactFlags & 0x8) != 0 && nvy > 0)
            {
                contactFlags |= 0x100000;
            }
        }
    }

    private int scanDown(final int x, final int y, final int mask)
    {
        final int column = x >> 4;
        int row = y >> 4;
        // Stops at the first row with a masked bit or at the map bottom. The result is that row's
        // top in pixels, snapped onto a slope only when the mask is exactly 8.
        for (; row < Engine.mapRows && (this.cellFlags(column, row) & mask) == 0; row++)
        {
        }
        int result = row << 4;
        final int floorY;
        if (mask == 8 && (floorY = findFreeY(column << 4, row << 4)) != -1)
        {
            result = floorY;
        }
        return result;
    }

    /**
     * This refreshes collisionBox from bounds before comparing. sweepCollisions relies on that when it
     * reads other.collisionBox.
     */
    final boolean overlaps(final short[] box)
    {
        this.copyBounds(this.collisionBox);
        if (this.collisionBox[0] < box[2] && this.collisionBox[1] < box[3] && this.collisionBox[2] > box[0] && this.collisionBox[3] > box[1])
        {
            return true;
        }
        return false;
    }

    private int objectCellFlags(final int column, final int row)
    {
        final Unit unit;
        cellOwner = unit = Engine.tileOwner(Engine.tileAt(column, row, 0));
        switch (unit.state)
        {
            case 4:
            {
                this.abilityFlags |= 32768;
                return 2883596;
            }
            case 14:
            {
                return 12;
            }
            default:
            {
                return 12;
            }
        }
    }

    private int cellFlags(final int column, final int row)
    {
        int layer = 1;
        // While in water the player collides against layer 3 instead of layer 1.
        if (this == Engine.player && isInWater())
        {
            layer = 3;
        }
        final int tile = Engine.tileAt(column, row, layer);
        final int bit = 1 << tile;
        int result = 0;
        // bit > 0 fails for tile 31, whose bit is the sign bit, so that tile never goes through
        // objectCellFlags.
        if (Engine.hasTileObject(column, row) && bit > 0)
        {
            return this.objectCellFlags(column, row);
        }
        if ((bit & 0x0) != 0x0)
        {
            result = 786432;
        }
        if ((bit & 0x380C0) != 0x0)
        {
            result |= 4;
        }
        // Tile 15 stops vertically only for the player.
        if ((bit & 0x38140) != 0x0 && (this == Engine.player || tile != 15))
        {
            result |= 8;
        }
        if ((bit & 0x40400000) != 0x0)
        {
            result |= 1073741832;
        }
        if ((bit & 0x20000000) != 0x0)
        {
            result |= 4194304;
        }
        if ((bit & 0x3E00) != 0x0)
        {
            result |= 8388608;
        }
        return result;
    }

    // Returns the ground height at the given point, following slopes, or -1 if there is none.
    private static int findFreeY(final int x, final int y)
    {
        final int column = x >> 4;
        int row = y - 1 >> 4;
        int tile = Engine.tileAt(column, row, 1);
        int bit;
        if (((bit = 1 << tile) & 0x1E0C01BF) == 0x0)
        {
            final int offset;
            if ((offset = y & 0xF) > 1 && offset < 15)
            {
                return -1;
            }
            row = y + 1 >> 4;
            tile = Engine.tileAt(column, row, 1);
            if (((bit = 1 << tile) & 0x1E0C01BF) == 0x0)
            {
                return -1;
            }
        }
        else if ((bit & 0x100) != 0x0)
        {
            row--;
            tile = Engine.tileAt(column, row, 1);
            if (((bit = 1 << tile) & 0x1E0C01BF) == 0x0)
            {
                row++;
                tile = Engine.tileAt(column, row, 1);
                bit = 1 << tile;
            }
        }
        int result;
        if ((bit & 0x1E0C00BF) != 0x0)
        {
            int slope = x & 0xF;
            // When mirrored, the x offset inside the cell is flipped, so a slope rises the other
            // way.
            if (Engine.slopeLeft)
            {
                slope = 16 - slope;
                contactFlags |= 0x40;
            }
            else
            {
                contactFlags |= 0x80;
            }
            if ((bit & 0x1E00000F) != 0x0)
            {
                // (tile - base) << 4 binds first. With base 0, tile 2 and x offset 8, the result
                // is row * 16 + (32 + 8) / 4, i.e. 10 pixels into the row. Half slopes divide by 2
                // instead.
                result = (row << 4) + ((tile - (((bit & 0xF) != 0x0) ? 0 : 25) << 4) + slope) / 4;
            }
            else if ((bit & 0xC0030) != 0x0)
            {
                result = (row << 4) + ((tile - (((bit & 0x30) != 0x0) ? 4 : 18) << 4) + slope) / 2;
                contactFlags |= 0x100;
            }
            else
            {
                result = (row << 4) + 8;
            }
        }
        else
        {
            result = row << 4;
        }
        return result;
    }

    /**
     * 0 gives the row 8 pixels above the top, 1 the middle row, and anything else the bottom row.
     */
    private int edgeY(final int level)
    {
        int y;
        if (level == 0)
        {
            y = this.bounds[1] - 8;
        }
        else if (level == 1)
        {
            final int top = this.bounds[1];
            final int bottom = this.bounds[3];
            y = (top + (bottom - top >> 1));
        }
        else
        {
            y = this.bounds[3];
        }
        return y >> 4;
    }

    /**
     * 1 gives the column of the front edge by facing, -1 the back edge, and anything else the
     * column of posX.
     */
    private int edgeX(final int side)
    {
        int x = this.posX;
        if (side == 1)
        {
            x = ((this.facingLeft ? this.bounds[0] : this.bounds[2]));
        }
        else if (side == -1)
        {
            x = ((this.facingLeft ? this.bounds[2] : this.bounds[0]));
        }
        return x >> 4;
    }

    private int cellOf(final int side, final int level)
    {
        return Engine.tileAt(this.edgeX(side), this.edgeY(level), 1);
    }

    private int cellAtFeet(final int side)
    {
        return this.cellOf(side, 2);
    }


    final void refreshState() {
        tickCooldown();
        tickPhase();
        if (facingLeft) {
            drawFlags |= 1;
        } else {
            drawFlags &= -2;
        }
        updateEffect(depth);
    }

    final void updateUnit() {
        if (!Engine.frozen) {
            updateAnim();
        }
        if (hasCoords()) {
            contactFlags = 0;
            applyAcceleration();
            resolveMove();
            int useAbility;
            // When ability bit 0x1000000 is set and bit 0x40 is clear, this tick moves by the
            // static pendingDx/pendingDy instead of velocity[2]/velocity[3].
            int vx = (useAbility = (abilityFlags & 0x1000000) != 0 && (abilityFlags & 0x40) == 0 ? 1 : 0) != 0 ? pendingDx : velocity[2];
            int vy = useAbility != 0 ? pendingDy : velocity[3];
            // The pending offsets are cleared right after they are read, so each one moves the
            // unit for one tick only.
            pendingDy = 0;
            pendingDx = 0;
            int startX = posX;
            int startY = posY;
            moveBy(vx, vy);
            if (testFlag(16)) {
                // Shift binds looser than minus, so this is (posX - startX) << 8: the distance
                // actually moved, in 8-bit fixed point. For example, 3 pixels becomes 768. This
                // replaces the requested step with the real one.
                vx = this.posX - startX << 8;
            }
            if (testFlag(32)) {
                vy = this.posY - startY << 8;
            }
            if (this.state == 32) {
                Engine.loadFrameRect(sprite, animId, anchorX);
                boolean touching;
                // If the unit is not adjacent and does not overlap the player, the bounds are
                // shifted by the frame size and tested again, but only while the animation is
                // unfinished.
                if (!(touching = isStoodOn()) && !overlaps(bounds, Engine.player.bounds) && !isFinished()) {
                    Engine.loadFrameRect(sprite, animId, anchorX);
                    resizeBounds(Engine.frameRect[2], Engine.frameRect[3]);
                    touching = overlaps(bounds, Engine.player.bounds);
                }
                if (touching) {
                    // The carried unit is claimed once and kept. Marking the player with
                    // 0x10000000 happens only on that first contact.
                    if (carried == null) {
                        carried = Engine.player;
                        Engine.player.flags |= 0x10000000;
                    }
                    if (!isFinished()) {
                        Engine.loadFrameRect(sprite, animId, anchorX);
                        resizeBounds(Engine.frameRect[2], Engine.frameRect[3] - 12);
                    }
                    vx = 0;
                    // Vertical step that puts the carried unit's posY at posY - getHeight(), the
                    // carrier's top. For example, posY 200, height 40 and carried posY 150 give
                    // (10) << 8 = 2560.
                    vy = this.posY - getHeight() - carried.posY << 8;
                }
                if (!isFinished()) {
                    Engine.loadFrameRect(sprite, animId, anchorX);
                    resizeBounds(Engine.frameRect[2], Engine.frameRect[3] - 12);
                }
            }
            if (carried != null) {
                if (carried == Engine.player) {
                    carried.setVelocity(vx, vy);
                    // Takes the part of velocity[4] beyond posX << 8 for this unit and for the
                    // carried unit, and moves the carried unit by the difference. This keeps its
                    // sub-pixel offset matched to the carrier's.
                    int dx = velocity[4] - (this.posX << 8) - (carried.velocity[4] - (carried.posX << 8));
                    int dy;
                    if (this.state == 32) {
                        dy = velocity[5] - (this.posY << 8) - (carried.velocity[5] - (carried.posY << 8));
                    } else {
                        int groundY = velocity[5] - (getHeight() << 8);
                        dy = groundY - carried.velocity[5];
                    }
                    if (dx != 0 || dy != 0) {
                        carried.setVelocity(dx, dy);
                    }
                } else {
                    carried.moveBy(vx, vy);
                    int dx = velocity[4] - (this.posX << 8) - (carried.velocity[4] - (carried.posX << 8));
                    int dy = velocity[5] - (this.posY << 8) - (carried.velocity[5] - (carried.posY << 8));
                    if (dx != 0 || dy != 0) {
                        carried.moveBy(dx, dy);
                    }
                }
            }
        }
        switch (this.state) {
            case 0 -> updatePlayer();
            case 2 -> updateItem();
            case 3 -> releaseWhenFinished();
            case 4 -> updateFloodFill();
            case 6 -> updateScripted();
            case 8, 34 -> updatePlatform();
            case 9 -> checkTouchDamage();
            case 10 -> updateTrigger();
            case 11 -> updateSpring();
            case 12 -> hideWhenFinished();
            case 13 -> updateCheckpoint();
            case 14 -> moveHorizontal();
            case 24 -> updateMeterDuel();
            case 25, 26, 27, 29, 37 -> updateProjectile();
            case 28 -> updateChase();
            case 30 -> updateEngage();
            case 31 -> updateChargeState();
            case 32 -> updateTurn();
            case 33 -> updateHop();
            case 38 -> updateBoss();
            case 39 -> updateApproach();
            default -> { }
        }
        // Bit 0 of drawFlags mirrors facingLeft. It is set again after the state handler because
        // handlers may change facing. -2 clears only bit 0.
        if (facingLeft) {
            drawFlags |= 1;
        } else {
            drawFlags &= -2;
        }
        // Facing is copied to the carried unit only in state 8 or when contact bit 0 is clear, and
        // never while flag 0x4000000 is set. contactFlags is static and is zeroed before
        // applyAcceleration on every tick that has coordinates.
        if (carried != null && (this.state == 8 || (contactFlags & 1) == 0) && (flags & 0x4000000) == 0) {
            carried.setFlipped(facingLeft);
        }
    }

    /**
     * Behaviours 8 and 34, riding platform and block: from the waypoint named by cell 0 the unit
     * follows the waypoint links, waits at each for its time (timed phase 8, back to phase 2), and
     * carries the player standing on its top.
     */
    private void updatePlatform() {
        if (phase == 0) {
            setCurrentWaypoint(findWaypointSlot(getCell(0)));
            phase = 2;
        }
        if (phase == 2 && isValidWaypoint(counter)) {
            loadWaypoint(counter);
            steerTowards(loadedWaypoint[0], loadedWaypoint[1], 128, 512);
            phase = 3;
        } else if (phase == 3 && arrivedAtWaypoint(counter)) {
            resetVelocity();
            setCurrentWaypoint(findWaypointSlot(loadedWaypoint[2]));
            setPhase((loadedWaypoint[4] * 12 + 500) / 1000, 2);
        }
        // As a turner does, the player is marked with 0x10000000 on first contact and loses the
        // mark on leaving (tryDropOrSlide reads it to drop through).
        if (!isStoodOn()) {
            clearRiding();
        } else if (carried == null) {
            carried = Engine.player;
            Engine.player.flags |= 0x10000000;
        }
    }

    // True while the player, not rising, has its feet within 3 pixels of the top edge and
    // overlaps the width. The slack covers the carrier's own step of up to 2 pixels this tick.
    private boolean isStoodOn() {
        Unit p = Engine.player;
        return Math.abs(p.posY - bounds[1]) < 4 && p.bounds[2] > bounds[0] && p.bounds[0] < bounds[2] && p.velocity[3] >= 0;
    }

    // Behaviour 11, spring: the player standing on it is thrown up with the high jump.
    private void updateSpring() {
        if (isStoodOn()) {
            playAnim(1, 0, false);
            Engine.player.startSpringJump(true);
        }
    }

    // Behaviour 10 at init: the trigger box spans the whole world height.
    private void initTrigger() {
        bounds[1] = 0;
        bounds[3] = (short) Engine.worldHeight;
    }

    // Behaviour 10, trigger: when the player's anchor first enters the box, the behaviour-28 unit
    // whose uid is cell 0 starts its chase (cell 1 = 0), stops it (1) or shoots off (2): shootAt
    // with speed step cell 2 and delay cell 3.
    private void updateTrigger() {
        if (phase == 0 && containsPoint(bounds, Engine.player.posX, Engine.player.posY)) {
            Unit chaser = Engine.findUnit(getCell(0));
            switch (getCell(1)) {
                case 1 -> chaser.stopChase();
                case 2 -> chaser.shootAt(getCell(2), getCell(3));
                default -> chaser.startChase();
            }
            phase = 2;
        }
    }

    // Behaviour 14: patrols between homeX and destX (set in init) at 2 pixels per tick
    // in direction angle (-1 left, 1 right), turning at the end it heads for, and carries the
    // player standing on it.
    private void moveHorizontal() {
        if (phase == 0) {
            setClampX(-512, 512);
            faceAngle();
            phase = 2;
        } else if ((posX - (angle == -1 ? Math.min(homeX, destX) : Math.max(homeX, destX))) * angle >= 0) {
            angle = -angle;
            faceAngle();
        }
        velocity[2] = angle << 9;
        carried = isStoodOn() ? Engine.player : null;
    }

    // Faces the direction angle.
    private void faceAngle() {
        facingLeft = angle == -1;
    }


    private int getEffectAnim() {
        if (attachedEffect != null) {
            return attachedEffect.animId;
        }
        return -1;
    }

    private void updateEffect(int level) {
        // Above level 1, an effect is dropped unless flag 0x10 or 0x20000 is set.
        if (level > 1 && (flags & 0x20010) == 0) {
            if (attachedEffect != null) {
                clearEffect();
            }
        } else {
            int index;
            if ((index = unitDef(10)) != -1 && attachedEffect == null && (flags & 0x80) != 0) {
                spawnEffect(index, unitDef(11), 0);
            } else if (attachedEffect != null && (attachedEffect.flags & 0x1000) != 0 && (attachedEffect.drawFlags & 0x80000) == 0) {
                clearEffect();
            } else if (attachedEffect != null && (attachedEffect.drawFlags & 0x4000) == 0) {
                attachedEffect.posX = posX;
                attachedEffect.posY = posY;
                attachedEffect.setFlipped(facingLeft);
            }
        }
        // Anchors can form a chain, and each link is updated with the same level.
        if (attachedEffect != null && attachedEffect.attachedEffect != null) {
            attachedEffect.updateEffect(level);
        }
    }

    final void spawnEffect(int kind, int arg1, int arg2) {
        replaceEffect(Engine.getAnimation(10, 2), kind, 0, posX, posY, arg1, arg2);
    }

    final void spawnEffectAt(int kind, int x, int y, int arg1, int arg2) {
        replaceEffect(Engine.getAnimation(10, 2), kind, 0, x, y, arg1, arg2);
    }

    final void replaceEffect(Animation anim, int kind, int layer, int x, int y, int arg1, int arg2) {
        if (canReplaceEffect()) {
            clearEffect();
            attachedEffect = createWithLayer(anim, kind, x, y, arg1, arg2);
            attachedEffect.frameSlot = layer;
            attachedEffect.setFlipped(facingLeft);
        }
    }

    final void clearEffect() {
        if (attachedEffect != null) {
            attachedEffect.recycle();
            attachedEffect = null;
        }
    }

    private boolean canReplaceEffect() {
        if (attachedEffect == null) {
            return true;
        }
        // An existing effect blocks replacement only while it is unfinished, has 0x8000 set and
        // has 0x200000 clear.
        if (!attachedEffect.isFinished() && (attachedEffect.drawFlags & 0x200000) == 0 && (attachedEffect.drawFlags & 0x8000) != 0) {
            return false;
        }
        return true;
    }

    private void updateChargeState() {
        // Case 0 falls through to default and returns, so phase 2 first runs on the next tick.
        switch (this.phase) {
            case 0:
                this.phase = 2;
            default:
                return;
            case 2:
                if (overlaps(scratchA, this.bounds)) {
                    this.playThenRelease(Engine.getAnimation(11, 4), 18);
                }
        }
    }

    private void updateMeterDuel() {
        if (Engine.isPaused()) {
            return;
        }
        setHitBox(getCell(2), getCell(3), getCell(0), getCell(1));
        // Alpha and hitCounter drop by one every tick and serve as countdowns.
        alpha--;
        hitCounter--;
        // The intro runs 0 → 2 → 22 → 19 → 6 → 1, with each step waiting on the alpha countdown:
        // 20, 8, 10 and 36 ticks.
        switch (phase) {
            case 0 -> {
                abilityFlags = 16777218;
                setAnim(4);
                alpha = 20;
                phase = 2;
            }
            case 1 -> {
                if (animData[3] >= 255) {
                    facingLeft = posX < Engine.player.posX;
                    playThenRelease(6);
                    Engine.player.addFlag(4);
                    int childX = children[0].posX;
                    int childY = children[0].posY - 65;
                    Animation anim = Engine.getAnimation(13, 2);
                    Engine.loadFrameRect(anim, 18, 0);
                    int halfW = Engine.frameRect[2] >> 1;
                    // Two parts are placed symmetrically about the child's x, half a frame width
                    // to each side and 65 pixels above it.
                    children[0].children[1] = create(anim, 18, childX - halfW, childY, 1);
                    children[0].children[2] = create(anim, 20, childX + halfW, childY, 1);
                } else {
                    playThenRelease(16);
                    Engine.player.addFlag(2);
                    children[0].setAnim(0);
                    children[0].alpha = 12;
                    children[0].phase = 5;
                }
                // The shared marker from checkGrabContact is recycled so that the next contact
                // can create it again.
                if (current != null) {
                    current.recycle();
                    current = null;
                }
            }
            case 2 -> {
                if (alpha <= 0) {
                    playAnim(12, 9, false);
                    setCell(0, 100);
                    setCell(1, 30);
                    setCell(2, -50);
                    setCell(3, -30);
                    alpha = 8;
                    phase = 22;
                }
            }
            case 6 -> {
                if (alpha <= 0) {
                    phase = 1;
                }
                checkGrabContact();
            }
            case 10 -> {
                children[0].alpha = 5;
                // A press adds 4 to the rate, and the rate is reset to 6 once the level is above
                // 255. While no key is pressed, after idleLimit idle ticks the rate falls by 1, or
                // is set to 0 above 255.
                if (Engine.isKeyPressed(65568)) {
                    Engine.consumeInput();
                    idleCounter = 0;
                    if (animData[3] <= 255) {
                        animData[4] += 4;
                    } else {
                        animData[4] = 6;
                    }
                } else {
                    idleCounter++;
                    if (idleCounter >= idleLimit) {
                        if (animData[3] <= 255) {
                            animData[4]--;
                        } else {
                            animData[4] = 0;
                        }
                    }
                }
                // The rate is kept within -10..100 and then added to the level. For example, level
                // 128 with rate 4 becomes 132.
                animData[4] = Engine.clamp(animData[4], -10, 100);
                animData[3] += animData[4];
                // Above 192, decay starts after a single idle tick, so holding the top takes
                // constant pressing.
                idleLimit = animData[3] > 192 ? 1 : 2;
                // Reaching either end of the meter ends phase 10. At 255 or more, phase 1 takes
                // the success branch.
                if (animData[3] >= 255) {
                    phase = 1;
                    children[0].addFlag(65536);
                    children[0].resizeBounds(80, 10);
                } else if (animData[3] <= 0) {
                    phase = 1;
                }
            }
            case 19 -> {
                if (alpha <= 0) {
                    playAnim(11, 3, false);
                    alpha = 36;
                    phase = 6;
                    if (isWorldFlagClear(64) && children[0].tryEnterLane(6)) {
                        addWorldFlag(64);
                    }
                } else if (overlapsBounds(Engine.player)) {
                    Engine.player.takeHitFrom(this, 1, false);
                }
                checkGrabContact();
            }
            case 22 -> {
                if (alpha <= 0) {
                    setAnim(10);
                    alpha = 10;
                    phase = 19;
                } else if (overlapsBounds(Engine.player)) {
                    Engine.player.takeHitFrom(this, 1, false);
                }
                checkGrabContact();
            }
        }
        facingLeft = posX < Engine.player.posX;
        updateBounds();
    }

    private void updateBounds() {
        if (sprite != null) {
            Engine.loadFrameRect(sprite, animId, anchorX);
            int offsetX = Engine.frameRect[0];
            if (facingLeft) {
                // When facing left, the frame offset is reflected about posX. For example, x -10
                // with w 30 gives posX-10..posX+20 normally and posX-20..posX+10 mirrored. Values
                // are cast to short.
                offsetX = -(Engine.frameRect[0] + Engine.frameRect[2]);
            }
            bounds[0] = (short) (offsetX + posX);
            bounds[1] = (short) (Engine.frameRect[1] + posY);
            bounds[2] = (short) (bounds[0] + Engine.frameRect[2]);
            bounds[3] = (short) (bounds[1] + Engine.frameRect[3]);
        }
    }

    private void checkGrabContact() {
        // Needs overlap plus the player facing this unit: facing left when this unit is on the
        // left. The marker sprite is created only while current is null.
        if (overlaps(Engine.player.bounds, hitBox) && Engine.player.facingLeft == (posX - Engine.player.posX) < 0) {
            claimBest(this, 0);
            if (current == null) {
                current = create(Engine.getAnimation(13, 2), 12, posX, posY - 65, 1);
            }
        }
    }

    private void startBonusPhase() {
        phase = 10;
        setAnim(5);
        // The meter starts at 128 with zero rate.
        animData[3] = 128;
        animData[4] = 0;
        children[0].setAnim(14);
    }

    private void setPathStep(int index, int sub) {
        hitCounter = sub;
        // Engine.pathTable rows hold pairs, and the even slot is the delay loaded into alpha. For example,
        // sub 3 reads table[6].
        alpha = Engine.pathTable[index][hitCounter << 1];
    }

    private static Unit createSprite(int x, int alpha, boolean mirrored) {
        Animation anim = Engine.getAnimation(13, 2);
        if (anim == null) {
            return null;
        }
        Engine.loadFrameRect(anim, 0, 0);
        int y = Engine.frameRect[3] + 5;
        int sx;
        if (mirrored) {
            // Mirrored sprites use view coordinates, x from the view's left edge (Engine.cameraX - 88),
            // and sit 32 pixels lower. Others keep world x and sit below the view's top, Engine.cameraY - 94.
            sx = x - (Engine.cameraX - 88);
            y += 32;
        } else {
            sx = x;
            y += Engine.cameraY - 94;
        }
        Unit sprite = createWithTile(anim, 0, sx, y, 12, 0, 0);
        if (mirrored) {
            sprite.flags |= 1024;
        }
        sprite.alpha = alpha;
        return sprite;
    }

    private void applyDelay(int delay) {
        if (delay > 0) {
            setTimer(delay);
        }
    }

    // Starts the delay on the main countdown.
    private void setTimer(int delay) {
        alpha = delay;
    }

    private Unit spawnTrail(int x, int y, int kind) {
        spawnEffectAt(kind, x, y, 13, 540672);
        return attachedEffect;
    }

    private void spawnProjectile(int index, Animation anim, int animIndex) {
        int h = laneX(index);
        int y = Engine.cameraY - 94;
        int groundY = scanDown(h, y, 8);
        Unit sprite;
        (sprite = createByType(46, h, y + 20)).typeParam = 10;
        sprite.state = 29;
        sprite.flags |= 0x20000;
        createSprite(h, 24, true);
        sprite.applyDelay(6);
        sprite.spawnTrail(h, groundY, 20);
        sprite.abilityFlags |= 260;
        sprite.sprite = anim;
        sprite.setAnim(animIndex);
        sprite.engageTarget(h, groundY, 512, 2304);
    }

    private void resetToIdle() {
        hitCounter = 24;
        phase = 2;
        setAnim(0);
    }

    private void startRetreat() {
        abilityFlags |= 4;
        consumeFlag(65536);
        resetVelocity();
        alpha = 180;
        hitsTaken = 0;
        resetToIdle();
    }

    private int nextIndex(byte[] table, int index) {
        int length = table.length;
        byte first = table[0];
        // Past the end, the index wraps to the value stored in table[0], not to 0. For example,
        // with length 5, index 4 becomes table[0].
        if (++index >= length) {
            index = first;
        }
        return index;
    }

    private void startPathFollow() {
        setPathStep(Engine.spawnPatterns[Engine.level - 1][patternIndex], 0);
        resetVelocity();
        phase = 24;
    }

    private void startApproach() {
        abilityFlags &= -5;
        clearEffect();
        int cell = 7;
        // A patternIndex of -1 marks the first approach. It uses cell 9 and sets patternIndex to 1.
        if (patternIndex == -1) {
            cell = 9;
            patternIndex = 1;
        }
        stopAndRespawnLinked(cell);
        phase = 12;
    }

    private void moveToEdge() {
        // Targets the arena side farther from the player, 30 pixels inside it. Addition binds
        // tighter than the shift, so the whole x is converted to fixed point.
        if (Engine.player.posX - Engine.arenaBounds[0] > Engine.arenaBounds[2] - Engine.player.posX) {
            moveTo(Engine.arenaBounds[0] + 30 << 8, posY << 8);
        } else {
            moveTo(Engine.arenaBounds[2] - 30 << 8, posY << 8);
        }
        faceTarget();
        stopAndRespawnLinked(8);
        phase = 9;
    }

    private int getComboHits() {
        if (comboStep == 2) {
            return 3;
        }
        return 1;
    }

    private void faceTarget() {
        // Set when the player is to the right.
        facingLeft = posX < Engine.player.posX;
    }

    private void startStrike() {
        setAnim(2);
        phase = 20;
        strikeTarget(1);
    }

    private int getEscapeDirection() {
        int dir = posX < Engine.player.posX ? 1 : -1;
        int dist;
        if (dir == -1) {
            dist = Engine.player.posX - Engine.arenaBounds[0];
        } else {
            dist = Engine.arenaBounds[2] - Engine.player.posX;
        }
        // Pushes the player away from this unit unless fewer than 50 pixels remain to that wall,
        // in which case the direction reverses.
        if (dist < 50) {
            dir = dir == -1 ? 1 : -1;
        }
        return dir;
    }

    private boolean isNearEdge() {
        int dir = posX < Engine.player.posX ? 1 : -1;
        int dist;
        if (dir == -1) {
            dist = posX - Engine.arenaBounds[0];
        } else {
            dist = Engine.arenaBounds[2] - posX;
        }
        if (dist <= 40) {
            return true;
        }
        return false;
    }

    private void strikeTarget(int strength) {
        if (Engine.player.isDead()) {
            return;
        }
        if (strength == 0) {
            Engine.player.launch(getEscapeDirection(), 16, 2048, 3072, 0, 512);
            return;
        }
        takeDamage(strength, 30);
        if (mode != 10) {
            Engine.player.launch(getEscapeDirection(), 9, 2048, 4096, 128, 512);
        }
    }

    private boolean decideNextAction() {
        offerAsTarget();
        faceTarget();
        if (isNearEdge()) {
            if (isStalled()) {
                startApproach();
                return true;
            }
            startStrike();
            return true;
        }
        alpha--;
        // This fires only when the count lands exactly on zero. A count that is already negative
        // keeps falling.
        if (alpha == 0) {
            startApproach();
            return true;
        }
        if (consumeFlag(65536)) {
            stopAndRespawnLinked(6);
            phase = 5;
            // Bit 0x1000 in worldFlags makes phase 9 skip tryEnterLane(10).
            worldFlags |= 4096;
            return true;
        }
        if (overlaps(hitBox, Engine.player.bounds)) {
            flagPlayerContact();
            if (consumeFlag(8)) {
                strikeTarget(0);
                return true;
            }
            if (!isAttackOrPoundState()) {
                startStrike();
                return true;
            }
            if (mode != 7) {
                startStrike();
                return true;
            }
            // True when the two boxes overlap horizontally.
            if (Engine.player.bounds[2] >= bounds[0] && Engine.player.bounds[0] <= bounds[2]) {
                startStrike();
                return true;
            }
        }
        return false;
    }

    private void clearHitFlags() {
        hitsTaken = 0;
        consumeFlag(131072);
        consumeFlag(2097152);
        consumeFlag(1048576);
        consumeFlag(2048);
    }

    private boolean handleHitInput(int target, int idleAnim, int anim1, int anim2) {
        // Only the first flag that can be consumed counts. Short-circuiting leaves later flags set
        // for a later tick. Flag 2048 counts whatever animId is, and the others only while animId
        // equals target.
        int matches = animId == target ? 1 : 0;
        int hits = 0;
        if (consumeFlag(2048)) {
            hits = getComboHits();
        } else if (consumeFlag(131072) && matches != 0) {
            Engine.player.startRun(getEscapeDirection());
            hits = 1;
        } else if (consumeFlag(2097152) && matches != 0) {
            Engine.player.startRun(getEscapeDirection());
            hits = 1;
        } else if (consumeFlag(1048576) && matches != 0) {
            hits = 1;
            Engine.player.launch(Engine.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
        } else if (consumeFlag(4194304) && matches != 0) {
            hits = 1;
            Engine.player.launch(Engine.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
        }
        if (hits > 0) {
            facingLeft = posX < Engine.player.posX;
            hitsTaken += hits;
            // When takeHits reports the hit budget as spent, the effect is dropped and phase 1
            // waits for the animation to finish before leaving.
            if (takeHits(hits)) {
                clearEffect();
                setAnim(idleAnim);
                phase = 1;
                return true;
            }
            int animPick = anim1;
            if (hits > 1) {
                animPick = anim2;
            }
            playAnim(animPick, target, false);
        }
        return false;
    }

    private void updateBoss() {
        setHitBox(getCell(3), getCell(4), getCell(1), getCell(2));
        // Registers this unit as Engine.companion on every tick, even in phase 30 or while paused.
        Engine.companion = this;
        if (phase == 30 || Engine.isPaused()) {
            return;
        }
        if (phase == 24) {
            if (hitCounter < 0) {
                alpha--;
                if (alpha == 0) {
                    patternIndex = nextIndex(Engine.spawnPatterns[Engine.level - 1], patternIndex);
                    moveToEdge();
                    return;
                }
            } else {
                Animation anim = Engine.getAnimation(23, 4);
                alpha--;
                // spawn every projectile whose delay has run out
                while (alpha == 0) {
                    byte pattern = Engine.spawnPatterns[Engine.level - 1][patternIndex];
                    spawnProjectile(pattern, anim, 1);
                    setPathStep(pattern, hitCounter + 1);
                }
                // When alpha reaches -1, the pattern ends: hitCounter -1 moves to the 36-tick
                // wait, and after that patternIndex advances and moveToEdge runs.
                if (alpha == -1) {
                    hitCounter = -1;
                    alpha = 36;
                }
            }
            return;
        }
        switch (phase) {
            case 0 -> {
                flags |= 131072;
                abilityFlags = 16777222;
                patternIndex = -1;
                // Slots 5 to 10 are remapped in place, and ids with no mapping (-1) are kept.
                for (int slot = 5; slot <= 10; slot++) {
                    int found;
                    if ((found = Engine.resolveId(getCell(slot))) != -1) {
                        setCell(slot, found);
                    }
                }
                startRetreat();
                // This overrides the 180 set by startRetreat, so the first decrement in
                // decideNextAction reaches zero and starts the approach, unless an earlier branch
                // returns first.
                alpha = 1;
            }
            case 1 -> {
                if (isFinished()) {
                    startLeaving();
                }
            }
            case 2 -> {
                if (animId != 0 && isFinished()) {
                    setAnim(0);
                }
                if (decideNextAction()) {
                    return;
                }
                resetVelocity();
                setClampX(0, 0);
                hitCounter--;
                // Phase 2 idles for the hitCounter set by resetToIdle (24 ticks), then phase 7
                // walks for 6 ticks.
                if (hitCounter == 0) {
                    hitCounter = 6;
                    phase = 7;
                }
            }
            case 21 -> {
                if (hitsTaken <= 2) {
                    if (handleHitInput(6, 10, 8, 9)) {
                        return;
                    }
                } else if (animId == 6) {
                    alpha = 0;
                }
                if (alpha > 0) {
                    offerAsTarget();
                }
                alpha--;
                if (alpha <= 0 && animId == 6) {
                    startApproach();
                }
            }
            case 5 -> {
                if (!Engine.isPaused()) {
                    setAnim(6);
                    clearHitFlags();
                    spawnEffect(10, 11, 0);
                    alpha = 60;
                    phase = 21;
                }
            }
            case 7 -> {
                setAnim(1);
                if (decideNextAction()) {
                    return;
                }
                hitCounter--;
                if (hitCounter == 0) {
                    resetToIdle();
                    setAnim(11);
                    return;
                }
                setClampX(-1280, 1280);
                velocity[0] = Engine.player.posX < posX ? -512 : 512;
                // Velocity[2] is zeroed when its sign opposes the new push, so the turn takes
                // effect at once instead of braking first.
                if ((velocity[0] < 0 && velocity[2] > 0) || (velocity[0] > 0 && velocity[2] < 0)) {
                    velocity[2] = 0;
                }
            }
            case 9 -> {
                if (!Engine.isPaused()) {
                    startRetreat();
                    if ((worldFlags & 0x1000) == 0) {
                        tryEnterLane(10);
                    }
                    if (overlaps(hitBox, Engine.player.bounds)) {
                        startStrike();
                    }
                }
            }
            case 20 -> {
                resetVelocity();
                if (isFinished()) {
                    resetToIdle();
                }
            }
            case 12 -> {
                if (!Engine.isPaused()) {
                    startPathFollow();
                }
            }
            default -> { }
        }
    }

    private void startLeaving() {
        addGlobalFlag(32);
        clearEffect();
        Engine.endEncounter();
        resetVelocity();
        phase = 30;
    }


    private void updateApproach() {
        switch (phase) {
            case 0:
                // edge is the next 16-unit boundary after posY. posY 37 gives cell 2 and edge 48,
                // so the zone spans 32 to 48. posY 32 also gives 48.
                int edge = ((posY >> 4) + 1) << 4;
                bounds[1] = (short) (edge - 16);
                bounds[3] = (short) edge;
                Engine.registerZone(2, 0x4000 | frameCount, bounds);
                phase = 2;
                break;
            case 2:
                if ((animId == 0 || animId == 4 || animId == 5) && Engine.companion != null) {
                    int below;
                    // Comparison binds before ?:, so below is 1 when the companion's posY exceeds
                    // bounds[1] − 2. Animation 5 tracks the companion's left edge on the right
                    // half; animation 4 tracks its right edge on the left half.
                    if ((below = bounds[1] - Engine.companion.posY < 2 ? 1 : 0) != 0 && Engine.companion.bounds[0] >= posX && Engine.companion.bounds[0] <= bounds[2]) {
                        setAnim(5);
                    } else if (below != 0 && Engine.companion.bounds[2] <= posX && Engine.companion.bounds[2] >= bounds[0]) {
                        setAnim(4);
                    } else {
                        setAnim(0);
                    }
                    // A companion in phase 30 overrides the choice above and moves this unit to
                    // phase 30 too.
                    if (Engine.companion.phase == 30) {
                        setAnim(0);
                        phase = 30;
                    }
                }
                if (consumeFlag(65536)) {
                    playAnim(3, 0, false);
                }
                if (consumeFlag(131072)) {
                    // A player edge on one half plays 1 or 2 and sends flag 65536 to a companion
                    // on the other half. The return and the break exit alike.
                    if (Engine.player.bounds[2] <= posX && Engine.player.bounds[2] >= bounds[0]) {
                        playAnim(1, 0, false);
                        if (Engine.companion != null && Engine.companion.bounds[0] >= posX && Engine.companion.bounds[0] <= bounds[2]) {
                            Engine.companion.addFlag(65536);
                            return;
                        }
                        break;
                    }
                    if (Engine.player.bounds[0] >= posX && Engine.player.bounds[0] <= bounds[2]) {
                        playAnim(2, 0, false);
                        if (Engine.companion != null && Engine.companion.bounds[2] <= posX && Engine.companion.bounds[2] >= bounds[0]) {
                            Engine.companion.addFlag(65536);
                        }
                    }
                }
                break;
        }
    }

    private void updateEngage() {
        setHitBox(getCell(2), getCell(3), getCell(0), getCell(1));
        alpha--;
        // Phases run 0 → 9 → 6 → 4 → 12 → 1. Phase 4 waits out the 96 set in phase 6, since alpha
        // drops by one per call. Phase 4 needs children to hold at least two entries.
        switch (phase) {
            case 0:
                if (children != null && children[0] != null) {
                    abilityFlags = 16777219;
                    int dir = Engine.cameraX < children[0].posX ? -1 : 1;
                    // Shift binds after +, so the whole coordinate goes to 8.8. The target is 35
                    // to the camera side of children[0] and 150 above it.
                    moveTo(children[0].posX + dir * 35 << 8, children[0].posY - 150 << 8);
                    facingLeft = posX > children[0].posX;
                    resetVelocity();
                    playAnim(0, 2, false);
                    // Only one lane starts here; flag 1 is tested before flag 4.
                    if (isWorldFlagClear(1)) {
                        addWorldFlag(1);
                        children[0].tryEnterLane(8);
                    } else if (isWorldFlagClear(4)) {
                        addWorldFlag(4);
                        children[0].tryEnterLane(10);
                    }
                    phase = 9;
                    return;
                }
                break;
            case 4:
                if (alpha < 0) {
                    setAnim(1);
                    if (children[1] != null) {
                        children[1].recycle();
                    }
                    phase = 12;
                    return;
                }
                break;
            case 6:
                if (!Engine.isPaused() && isFinished()) {
                    children[0].clearHitFlags();
                    setAnim(2);
                    alpha = 96;
                    children[0].applyCommand(1, 40, 0);
                    if (isWorldFlagClear(8)) {
                        addWorldFlag(8);
                        Engine.playEvent(19, 36, 2);
                    }
                    Animation anim;
                    Engine.loadFrameRect(anim = Engine.getAnimation(0, 6), 5, 0);
                    children[1] = createWithLayer(anim, 5, 154 - (Engine.frameRect[2] >> 1), 51 + Engine.frameRect[3] - 1, 12, 655360);
                    phase = 4;
                    return;
                }
                break;
            case 9:
                if (!Engine.isPaused() && isOnFloor()) {
                    resetVelocity();
                    children[0].facingLeft = posX > children[0].posX;
                    if (isWorldFlagClear(2)) {
                        addWorldFlag(2);
                        children[0].tryEnterLane(9);
                    }
                    if (overlapsBounds(Engine.player)) {
                        strikeTarget(0);
                    }
                    abilityFlags = 16777223;
                    phase = 6;
                    addGlobalFlag(32);
                    children[0].addFlag(65536);
                    return;
                }
                break;
            case 12:
                if (isFinished()) {
                    // Clears bits 0x20 and 0x80 together.
                    flags &= ~0xa0;
                    phase = 1;
                    break;
                }
                break;
        }
    }

    private void pushAside(Unit other, int t) {
        takeDamage(t, 30);
        int dir = Engine.player.posX < other.posX ? -1 : 1;
        Engine.player.launch(dir, 9, 2048, 4096, 128, 512);
    }

    private void updateProjectile() {
        // Global flag 16 acts before the pause check, so it applies even while paused.
        if (isGlobalFlagSet(16)) {
            sprite = Engine.getAnimation(10, 2);
            playThenRelease(7);
            return;
        }
        if (Engine.isPaused()) {
            return;
        }
        setHitBox(getCell(2), getCell(3), getCell(0), getCell(1));
        alpha--;
        switch (phase) {
            case 0:
                abilityFlags |= 0x1000000;
                abilityFlags |= 2;
                setClampX(-25600, 25600);
                setClampY(-25600, 25600);
                // Setup depends on state. 25 and 26 lob at the player, 27 drops, and 37 follows a
                // pattern. Any other state idles in phase 2.
                if (this.state == 25) {
                    // The <<8 and /256 cancel, leaving 1536 + sqrt(1536² − 512·gap) + 128. This
                    // matches the flight-time root for an upward speed of 1536 under a per-tick
                    // acceleration of 256, in 8.8, plus 0.5. With equal velocity[5] values the
                    // root is 1536, so airTime is 3200.
                    int airTime = (1536 + Engine.sqrt(-1536 * -1536 - 512 * (velocity[5] - Engine.player.velocity[5])) + 128 << 8) / 256;
                    // The shifted, clamped gap is spread over the flight. A gap of 6400 with
                    // airTime 3200 gives 512.
                    velocity[2] = (Engine.clamp(Engine.player.velocity[4] - velocity[4], -29952, 29952) << 8) / airTime;
                    velocity[3] = -1536;
                    // > binds tighter than !=, so the speed flips when the facing does not match
                    // the player's side.
                    if (facingLeft != Engine.player.posX > posX) {
                        velocity[2] = -velocity[2];
                    }
                    velocity[1] = 256;
                    // Clears the one-push latch read in phases 6 and 11.
                    setCell(4, 0);
                    alpha = 30;
                    phase = 6;
                    return;
                }
                if (this.state == 37) {
                    abilityFlags |= 4;
                    // Each pattern record is a delay, a step word, a horizontal speed and, when
                    // bit 0 of the step is set, a vertical speed. A value of zero or less where
                    // the next delay would sit ends the chain, so every pattern must end that way
                    // or the reads run past the array. Only the first unit (hitCounter 0) picks
                    // the pattern and stores it in the parent; later units reuse it.
                    int seq = children[0].animData[5];
                    // Counts the chain's live units on the parent. Each unit decrements it when it
                    // leaves in phase 1.
                    children[0].animData[6]++;
                    int row = Engine.level - 1;
                    if (hitCounter == 0) {
                        seq = nextIndex(Engine.levelPatterns[row], seq);
                        children[0].animData[5] = seq;
                    }
                    short[] pattern = Engine.patternData[Engine.levelPatterns[row][seq]];
                    alpha = pattern[hitCounter++];
                    // Example: pattern {10, 0, 512, 20, 1, 256, -1024, 0}. The first unit waits 10
                    // and reads step 0 at index 1, so cursor is 3. pattern[3] is 20, so a follower
                    // starts there. A follower running this branch with hitCounter 3 waits 20 and
                    // reads step 1 at index 4, so cursor is 7. pattern[7] is 0, so the chain
                    // stops.
                    int cursor = hitCounter + 2;
                    if ((pattern[hitCounter] & 1) != 0) {
                        cursor++;
                    }
                    if (pattern[cursor] > 0) {
                        Unit other;
                        (other = createByType(69, posX, posY)).children[0] = children[0];
                        other.hitCounter = cursor;
                    }
                    phase = 4;
                    return;
                }
                if (this.state == 27) {
                    velocity[2] = 0;
                    velocity[3] = 1024;
                    velocity[1] = 64;
                    setCell(4, 0);
                    int scan = scanDown(posX, posY, 8);
                    createSprite(posX, 24, false);
                    applyDelay(0);
                    spawnTrail(posX, scan, 20);
                    phase = 6;
                    return;
                }
                if (this.state == 26) {
                    // Same form as the state 25 lob, with 2560 as the launch speed, the gap raised
                    // by 15360 and no 0.5 added.
                    int airTime = (2560 + Engine.sqrt(-2560 * -2560 - 512 * (velocity[5] - Engine.player.velocity[5] + 15360)) << 8) / 256;
                    velocity[2] = (Engine.clamp(Engine.player.velocity[4] - velocity[4], -29952, 29952) << 8) / airTime;
                    velocity[3] = -2560;
                    if (facingLeft != Engine.player.posX > posX) {
                        velocity[2] = -velocity[2];
                    }
                    velocity[0] = 0;
                    velocity[1] = 256;
                    phase = 6;
                    return;
                }
                phase = 2;
                break;
            case 1:
                // The unit that brings the chain count to zero signals the parent with flag
                // 524288.
                if (children != null && children[0] != null && --children[0].animData[6] == 0) {
                    children[0].addFlag(524288);
                }
                Engine.release(this);
                break;
            case 2:
                break;
            case 4:
                if (alpha <= 0) {
                    int seq = children[0].animData[5];
                    short[] pattern;
                    // Bit 0 of the step word picks the record shape. When clear, the unit launches
                    // flat from the parent. When set, it launches 47 above the parent with a
                    // vertical speed and velocity[1] of 256.
                    if (((pattern = Engine.patternData[Engine.levelPatterns[Engine.level - 1][seq]])[hitCounter] & 1) == 0) {
                        moveTo(children[0].posX << 8, children[0].posY << 8);
                        velocity[2] = pattern[hitCounter + 1];
                        velocity[3] = 0;
                        velocity[1] = 0;
                    } else {
                        moveTo(children[0].posX << 8, children[0].posY - 47 << 8);
                        velocity[2] = pattern[hitCounter + 1];
                        velocity[3] = pattern[hitCounter + 2];
                        velocity[1] = 256;
                    }
                    // The pattern's horizontal sign is dropped; the speed always points to the
                    // player's side at this moment.
                    velocity[2] = Math.abs(velocity[2]) * (posX < Engine.player.posX ? 1 : -1);
                    flags |= 0x80;
                    setAnim(17);
                    phase = 6;
                    break;
                }
                break;
            case 5:
                velocity[0] = 1024;
                velocity[1] = -2048;
                setClampX(0, 3072);
                setClampY(-6144, 0);
                break;
            case 6:
                if (this.state == 25) {
                    if (alpha < 0) {
                        phase = 11;
                        resetVelocity();
                        break;
                    } else if (!isStalled() && overlaps(Engine.player.bounds, bounds)) {
                        phase = 11;
                        pushAside(this, 1);
                        setCell(4, 1);
                        resetVelocity();
                        break;
                    } else if (isOnFloor()) {
                        if (Math.abs(velocity[2]) >= 768 && Math.abs(velocity[3]) >= 768) {
                            // On a bounce, horizontal speed keeps 204/256 and vertical speed
                            // reverses at half. For example, 1000 and 2000 become 796 and −1000.
                            // Once either axis is under 768, the unit stops instead.
                            velocity[2] = velocity[2] * 204 >> 8;
                            velocity[3] = -(velocity[3] * 128 >> 8);
                        } else {
                            resetVelocity();
                        }
                        break;
                    }
                } else if (this.state == 37) {
                    int dx = posX - Engine.cameraX;
                    int offScreen;
                    if (children[0].posX > Engine.player.posX) {
                        // The unit is retired once it is more than 88 past the camera, on the
                        // player's side of the parent.
                        offScreen = dx < -88 ? 1 : 0;
                    } else {
                        offScreen = dx > 88 ? 1 : 0;
                    }
                    int landed = 0;
                    int blocked = 0;
                    if (consumeFlag(2048)) {
                        landed = 1;
                    }
                    if (offScreen != 0) {
                        phase = 1;
                    } else if (!overlapsBounds(Engine.player) && (effectId & 4) == 0 && (effectId & 8) == 0) {
                        if (isOnFloor()) {
                            if (Math.abs(velocity[3]) < 768) {
                                velocity[3] = 0;
                            }
                            // Multiplying by 256 and shifting by 8 leaves the value unchanged. So
                            // this bounce keeps full speed and only reverses vertical speed;
                            // vertical speeds under 768 are zeroed first.
                            velocity[2] = velocity[2] * 256 >> 8;
                            velocity[3] = -(velocity[3] * 256 >> 8);
                        }
                    } else {
                        flagPlayerContact();
                        landed = 1;
                        if ((effectId & 8) != 0) {
                            Engine.player.applyCommand(1, 25, 0);
                        } else if (!isAttackState() || Engine.player.facingLeft != posX < Engine.player.posX) {
                            blocked = 1;
                            pushAside(this, 1);
                        }
                    }
                    if (landed != 0) {
                        if (posX > Engine.player.posX) {
                            setClampX(0, 0);
                        }
                        velocity[3] = 2048;
                        setClampY(0, 2048);
                        phase = 11;
                        if (blocked == 0) {
                            int seqIndex = children[0].animData[5];
                            // Bit 1 of the step word spawns a type 8 unit on landing, but only
                            // when the player did not block.
                            if ((Engine.patternData[Engine.levelPatterns[Engine.level - 1][seqIndex]][hitCounter] & 2) != 0) {
                                Unit other;
                                (other = createByType(8, posX, posY)).ensureCoords();
                                other.abilityFlags = 16777217;
                            }
                        }
                    }
                    // Only a unit still in flight, and not the one last spawned, checks the
                    // player's hit box.
                    if (phase != 6 || lastSpawned == this) {
                        break;
                    } else {
                        offerAsTarget();
                        break;
                    }
                } else if (this.state == 27) {
                    if (overlaps(Engine.player.bounds, bounds)) {
                        phase = 1;
                        pushAside(this, 1);
                        resetTargets();
                        break;
                    } else if (isOnFloor()) {
                        clearEffect();
                        resetVelocity();
                        phase = 11;
                        break;
                    }
                } else if (this.state == 26) {
                    if (overlaps(Engine.player.bounds, bounds)) {
                        phase = 1;
                        Engine.player.takeHitFrom(this, 1, false);
                        break;
                    } else if (isOnFloor()) {
                        phase = 1;
                        break;
                    }
                } else if (isOnFloor()) {
                    // Other states end the attack here, passing whether blocker is the player.
                    finishAttack(blocker == Engine.player);
                    break;
                }
                break;
            case 11:
                if (this.state != 25 && this.state != 27) {
                    if (this.state == 37) {
                        if (isOnFloor()) {
                            resetVelocity();
                        }
                        // State 37 plays animation 18 once, then clears the 0x80 set at launch and
                        // leaves.
                        if (animId != 18) {
                            setAnim(18);
                        } else if (isFinished()) {
                            flags &= ~0x80;
                            phase = 1;
                        }
                    } else {
                        resetVelocity();
                        if (animId != 2) {
                            copyRect(bounds, scratchA);
                            if (overlaps(Engine.player.bounds, bounds)) {
                                Engine.player.pushAndDamage(5120, 0, 1, false);
                            }
                        }
                        if (isFinished()) {
                            phase = 1;
                        }
                    }
                } else {
                    // getCell(4) == 0 lets only the first touch push the player; the latch is set
                    // right after.
                    if (!isStalled() && overlaps(Engine.player.bounds, hitBox) && getCell(4) == 0 && animId != 26) {
                        pushAside(this, 1);
                        setCell(4, 1);
                    }
                    // States 25 and 27 end through animations 25 then 26; the unit is removed when
                    // 26 finishes.
                    if (animId == 25) {
                        if (isFinished()) {
                            setAnim(26);
                        }
                    } else if (animId == 26) {
                        if (isFinished()) {
                            Engine.release(this);
                        }
                    } else {
                        sprite = Engine.getAnimation(10, 2);
                        setAnim(25);
                    }
                }
                abilityFlags &= ~4;
                break;
        }
    }

    private void finishAttack(boolean playerBlocked) {
        clearEffect();
        // animId is read before any change; only animation 1 counts as attacking. A blocked attack
        // goes to phase 1; otherwise phase 11 plays animation 2 or 8.
        int wasAttacking = animId == 1 ? 1 : 0;
        phase = 11;
        if (wasAttacking != 0) {
            if (playerBlocked) {
                phase = 1;
            } else {
                setAnim(2);
            }
            if (cellOwner != null) {
                cellOwner.addFlag(65536);
            }
        } else {
            sprite = Engine.getAnimation(10, 2);
            setAnim(8);
            Engine.playSound(13);
        }
        if (playerBlocked) {
            Engine.player.takeHitFrom(this, 1, true);
        }
        flags &= ~0x800;
    }

    private void engageTarget(int targetX, int targetY, int speed, int maxSpeed) {
        // Phase 0 setup runs first for its flags and pattern state. The steering then replaces its
        // velocities and clamps.
        if (phase == 0) {
            updateProjectile();
        }
        resetVelocity();
        phase = 6;
        steerTowards(targetX, targetY, speed, maxSpeed);
    }

    private void offerAsTarget() {
        if (Engine.player.hitBox != null && overlaps(bounds, Engine.player.hitBox)) {
            claimBest(this, 1);
        }
    }

    private void saveCheckpoint() {
        if (state == 0) {
            savePose(posX, scanDown(posX, posY, 8), 0);
        }
    }

    final void captureCheckpoint() {
        saveCheckpoint();
        Engine.updateCamera();
        Engine.updateLayers();
        Engine.updateHud();
    }

    private void enterIdle() {
        setAnim(1);
        phase = 6;
    }

    /**
     * The top 8 bits come from tag and the low 24 from id. For example, tag 0x12000000 with id
     * 0x00345678 gives 0x12345678.
     */
    final void setSwitchId(int tag, int id) {
        switchId = tag & ~0xffffff | id & 0xffffff;
    }

    final boolean isReady() {
        if (state == 2) {
            if (unitDef(12) == 5) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void updateCheckpoint() {
        switch (phase) {
            case 0:
                // Switch state 2 means the switch was already taken, so the unit starts idle.
                if (Engine.getSwitchState(switchId, 15) == 2) {
                    enterIdle();
                } else {
                    phase = 2;
                }
                // Flag 0x40000 stretches the trigger to the full world height.
                if ((flags & 0x40000) != 0) {
                    bounds[1] = 0;
                    bounds[3] = (short) Engine.worldHeight;
                    break;
                }
                break;
            case 2:
                if (overlaps(bounds, Engine.player.bounds)) {
                    if (Engine.getSwitchState(switchId, 15) != 2) {
                        // Event 48 is raised only on the first capture, before the switch is set.
                        Engine.pendingEvent = 48;
                    }
                    Engine.setSwitchState(switchId, 2, true);
                    enterIdle();
                    Engine.player.captureCheckpoint();
                    Engine.playSound(14);
                    Engine.player.replaceEffect(Engine.getAnimation(14, 2), 0, 0, Engine.player.posX, Engine.player.posY, 11, 40960);
                    break;
                }
                break;
        }
    }

    private void updatePlayer() {
        globalFlags = 0;
        alpha--;
        Engine.setStat(6, Math.max(0, Engine.getStat(6) - 1), false);
        Engine.readInput();
        setHitBoxCentered(50, 47, 0);
        if (Engine.isKeyPressed(10)) {
            clearModeBit();
        }
        pollActions();
        // A cooldown below 1 is inactive. die fires only on the tick the cooldown reaches
        // 0; a guard sets it to 6.
        if (cooldown > 0) {
            cooldown--;
            if (cooldown == 0) {
                die();
                return;
            }
        }
        // Outside modes 9, 10 and 18, an empty counter 3 ends the move at once.
        if (mode != 9 && mode != 10 && mode != 18 && Engine.getStat(3) <= 0) {
            handleDeath();
            return;
        }
        if (!isDead()) {
            int cell = cellOf(0, 2);
            int cellBit;
            // 1 << cell uses only the low five bits of cell. 0x18000 selects cells 15 and 16 and
            // 0x20000 selects cell 17; 0x3e00 below selects cells 9 to 13.
            if (((cellBit = 1 << cell) & 0x18000) != 0) {
                if (cell == 15) {
                    int prevAnim = animId;
                    Engine.consumeInput();
                    dropThrough();
                    // dropThrough may change the animation; 19 and 35 are restored.
                    if (prevAnim == 19 || prevAnim == 35) {
                        setAnim(prevAnim);
                    }
                    cooldown = 6;
                    return;
                }
                if (cell == 16) {
                    die();
                }
                return;
            }
            if ((cellBit & 0x20000) != 0 && !isStalled()) {
                pushAndDamage(0, 0, 1, true);
            }
            if (!isInWater()) {
                if ((1 << cellOf(0, 1) & 0x3e00) != 0 && velocity[3] >= 0) {
                    startSwim();
                    return;
                }
                int move;
                if ((move = classifySlope()) == 196611 || move == 196612) {
                    // State 8 starts only with no pending dy and outside modes 3, 8, 9, 10 and 18.
                    // The flag lock below applies either way.
                    if (pendingDy == 0 && mode != 8 && mode != 3 && mode != 18 && mode != 10 && mode != 9) {
                        if (move == 196611) {
                            stateArgs[0] = 64;
                            stateArgs[1] = 512;
                            stateArgs[2] = 5120;
                        } else {
                            stateArgs[0] = 64;
                            stateArgs[1] = 512;
                            stateArgs[2] = 3840;
                        }
                        setState(8);
                    }
                    if (move == 196611) {
                        if (Engine.inputLeft) {
                            blockActions(16);
                        } else {
                            blockActions(8);
                        }
                    }
                } else if ((move == 65537 || move == 196610) && move != 0 && Engine.inputLeft == facingLeft && tryDropOrSlide(true, Engine.inputLeft)) {
                    return;
                }
            }
        }
        tickState();
    }

    private boolean isScriptedKind() {
        // Every kind isWalkerType accepts is accepted here too, plus 11, 27, 29 and the flying
        // kinds.
        if (kind != 12 && kind != 11 && kind != 27 && kind != 29 && kind != 41 && kind != 64 && kind != 42 && kind != 55 && kind != 57 && !isFlyingType()) {
            return false;
        }
        return true;
    }

    private boolean isWalkerType() {
        if (kind != 12 && kind != 41 && kind != 64 && kind != 42 && kind != 55 && kind != 57) {
            return false;
        }
        return true;
    }

    final boolean isFlyingType() {
        if (kind != 20 && kind != 43 && kind != 66) {
            return false;
        }
        return true;
    }

    private boolean overlapsHitBox(Unit other) {
        if (overlaps(hitBox, other.bounds)) {
            return true;
        }
        return false;
    }

    private boolean overlapsBounds(Unit other) {
        if (overlaps(bounds, other.bounds)) {
            return true;
        }
        return false;
    }

    private void startWait(int duration) {
        if (duration > 0) {
            this.alpha = duration;
            phase = 5;
        }
    }

    private void updateSlot() {
        phase = isValidWaypoint(counter) ? 3 : 2;
    }

    private void steerTowards(int targetX, int targetY, int speed, int maxSpeed) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        // dx*dx + dy*dy overflows int past a distance of about 46340. A zero distance returns with
        // velocity reset, before any division.
        int dist2 = dx * dx + dy * dy;
        resetVelocity();
        if (dist2 == 0) {
            return;
        }
        int dist = Engine.sqrt(dist2);
        // unit direction in 8.8 fixed point
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        // Example: dx 30 and dy 40 give dist 50, nx 153 and ny 204. With speed 512, that yields
        // 306 and 408.
        velocity[0] = speed * nx >> 8;
        velocity[1] = speed * ny >> 8;
        // Each axis is capped at its share of maxSpeed, symmetric about zero.
        int abs = Math.abs(maxSpeed * nx >> 8);
        int abs1 = Math.abs(maxSpeed * ny >> 8);
        setClampX(-abs, abs);
        setClampY(-abs1, abs1);
    }


    // Returns the next phase, or 63 when the command leaves the phase unchanged.
    private int applyCommand(int flags, int command, int value) {
        int next = 63;
        if (command == 4) {
            // Outside a stun and mode 8, bits 8-15 of value choose approaching by that amount over
            // an immediate strike. In phase 8 the command does nothing.
            if (!isAttackState() && mode != 8) {
                if (phase != 8) {
                    int v = value >> 8 & 0xFF;
                    if (v > 0) {
                        applyCommand(flags, 2, v);
                    } else {
                        strikeTarget(0);
                    }
                }
            } else if (mode != 11 || animData == null || animData[2] <= 0) {
                resetVelocity();
                next = 1;
                if (mode == 5) {
                    extendDash();
                    if ((kind == 12) || (kind == 41)) {
                        playAnim(5, 32, false);
                    } else if (kind == 64) {
                        playAnim(11, 12, false);
                    }
                } else if ((kind == 12) || (kind == 41)) {
                    playAnim(25, 28, false);
                } else if (kind == 64) {
                    playAnim(7, 13, false);
                }
            }
        } else if (command == 2) {
            Engine.player.takeHitFrom(this, value, false);
        } else if (command == 3) {
            if ((flags & 8) != 0 && kind != 27 && kind != 29) {
                Engine.player.startRun(99);
            }
            int v = 0;
            if (children != null) {
                for (v = 0; v < children.length; v++) {
                    if (children[v] != null) {
                        release(children[v]);
                    }
                }
            }
        } else if (command == 21) {
            // Removes this unit, then releases every child as command 3 does, without the run
            // trigger.
            Engine.release(this);
            int v = 0;
            if (children != null) {
                for (v = 0; v < children.length; v++) {
                    if (children[v] != null) {
                        release(children[v]);
                    }
                }
            }
        } else if (command == 1) {
            Unit child = createByType(11, posX, posY);
            child.flags |= 0x20000;
            child.setCell(0, getCell(0));
            alpha = value;
        } else if ((command == 5) || (command == 6)) {
            facingLeft = posX < Engine.player.posX;
            if (command == 6) {
                facingLeft = !facingLeft;
            }
        } else if (command == 8) {
            int targetX = Engine.player.posX;
            // Only while isInWater does the target follow the player's y; otherwise the chase is
            // on x only. Speed defaults to 1024 when value is 0.
            int targetY = isInWater() ? Engine.player.posY : posY;
            animData[0] = targetX;
            animData[1] = targetY;
            int speed = 1024;
            if (value != 0) {
                speed = value;
            }
            steerTowards(targetX, targetY, 128, speed);
        } else if (command == 9) {
            int dxT = Engine.player.posX - posX;
            int dyT = Engine.player.posY - posY;
            int done = 0;
            setCurrentWaypoint(findWaypointSlot(getCell(0)));
            int startCell = counter;
            while (done == 0) {
                loadWaypoint(counter);
                int cell;
                // The walk stops at the first waypoint whose offset has a negative dot product
                // with the direction to the player, that is, one lying away from the player.
                // Otherwise it follows the link in loadedWaypoint[2].
                if ((done = (loadedWaypoint[0] - posX) * dxT + (loadedWaypoint[1] - posY) * dyT < 0 ? 1 : 0) == 0) {
                    // It also stops on an unresolved link (-1) or on a return to the start slot.
                    // Link chains must reach one of these for the loop to end.
                    done = ((cell = findWaypointSlot(loadedWaypoint[2])) != startCell) && cell != -1 ? 0 : 1;
                    if (done == 0) {
                        setCurrentWaypoint(cell);
                    }
                }
            }
            loadWaypoint(counter);
            steerTowards(loadedWaypoint[0], loadedWaypoint[1], 128, 512);
        } else if (command == 7) {
            int kindId = value;
            if ((((kind == 12) || (kind == 41)) || (kind == 64)) && animId == 4) {
                Engine.loadFrameRect(sprite, animId, sprite.frameCount(animId) - 1);
                if (facingLeft) {
                    // The shift binds looser than the minus, so the whole pixel offset becomes
                    // 1/256 units. A frame x of 4 and width 20 moves by -(4 + 10) << 8 = -3584.
                    moveBy(-Engine.frameRect[0] - (Engine.frameRect[2] >> 1) << 8, 0);
                } else {
                    moveBy(Engine.frameRect[0] + (Engine.frameRect[2] >> 1) << 8, 0);
                }
            }
            Unit spawned;
            attachChild(spawned = createByType(kindId, posX, posY));
            if (kindId == 26) {
                spawned.facingLeft = facingLeft;
                spawned.spawnEffect(11, 11, 0);
            }
        } else if (command == 10) {
            abilityFlags = 0x1000107;
        } else if (command == 11) {
            Engine.scriptValue = value;
        } else if (command == 12) {
            int field = value >> 16 & 0xFFFF;
            int val;
            // value packs the field number in the high 16 bits and a literal in the low 16. With
            // 0x8000 set, the low 15 bits index animData instead. Example: 0x00018005 copies
            // animData[5] into animData[8], and 24 loads 24 into alpha.
            if (((val = value & 0xFFFF) & 0x8000) != 0) {
                int idx = val & 0x7FFF;
                val = animData[idx];
                // For kind 43 the slot decays after its value is read: it drops to 80% per use
                // with a floor of 36, and anything above 10000 falls to 60. From 100 it goes 80,
                // 64, 51, 40, 36.
                if (kind == 43) {
                    if (animData[idx] > 10000) {
                        animData[idx] = 60;
                    } else {
                        animData[idx] = (animData[idx] * 8) / 10;
                        if (animData[idx] < 36) {
                            animData[idx] = 36;
                        }
                    }
                }
            }
            if (field != 1) {
                alpha = val;
            } else {
                animData[8] = val;
            }
        } else if (command == 13) {
            setAnim(value);
        } else if (command == 34) {
            if (animId != value) {
                playAnim(value, animId, false);
            }
        } else if (command == 14) {
            this.flags |= 0x20000;
            animData[0] = posX + 800;
            animData[1] = posY;
            steerTowards(posX + 800, posY, 512, 4096);
        } else if (command == 16) {
            this.flags |= 0x20000;
            int px = facingLeft ? bounds[2] + 18 : bounds[0] - 18;
            int py = posY;
            animData[0] = px;
            animData[1] = py;
            children[0] = createByType(44, px, py);
            children[0].children[0] = this;
        } else if (command == 17) {
            strikeTarget(0);
            resetSearch();
        } else if (command == 44) {
            if ((Engine.encounterState == 99) || (Engine.encounterState == 66)) {
                // Records which side of the player this unit is on: 1 when to the right.
                Engine.encounterState = posX > Engine.player.posX ? 1 : -1;
                Engine.schedule(40, 60000);
            }
        } else if (command == 45) {
            if ((Engine.encounterState == -1) || (Engine.encounterState == 1)) {
                Engine.encounterState = 66;
                Engine.schedule(60001, 60000);
            }
        } else if (command == 18) {
            resizeBounds(unitDef(6), unitDef(7));
        } else if (command == 19) {
            this.flags |= 0x20000;
            createByType(46, posX, posY - 47).facingLeft = facingLeft;
        } else if (command == 35) {
            this.flags |= 0x20000;
            createByType(65, posX, posY - 47).facingLeft = facingLeft;
        } else if (command == 20) {
            loadWaypoint(findWaypointSlot(getCell(5)));
            animData[5] = loadedWaypoint[0];
            loadWaypoint(findWaypointSlot(loadedWaypoint[2]));
            animData[6] = loadedWaypoint[0];
        } else if (command == 22) {
            next = tickRetreat(value);
        } else if (command == 23) {
            velocity[0] = 0;
            velocity[1] = 0;
            // The high half is shifted arithmetically, so it is signed, while the low half is
            // always 0..65535. Example: 0xFF000200 gives an x speed of -256 and a y speed of 512.
            velocity[2] = value >> 16;
            velocity[3] = value & 0xFFFF;
        } else if (command == 25) {
            if ((flags & 4) != 0) {
                if ((mode != 10) && (mode != 11)) {
                    int dir = Engine.player.posX > posX ? 1 : -1;
                    Engine.player.launch(dir, 16, 2048, 3072, 0, 512);
                }
            } else {
                int dir;
                // dir follows the player's horizontal speed. When the player is standing still, it
                // points from this unit toward the player.
                if (Engine.player.velocity[2] == 0) {
                    dir = Engine.player.posX > posX ? 1 : -1;
                } else {
                    dir = Engine.player.velocity[2] > 0 ? 1 : -1;
                }
                stateArgs[0] = dir;
                stateArgs[1] = 768;
                stateArgs[2] = 768;
                stateArgs[3] = 64;
                stateArgs[4] = 64;
                Engine.player.setState(3);
            }
            if ((kind == 43) && animId != 8) {
                playAnim(8, animId, false);
            }
        } else if (command == 26) {
            // The partner is linked once, both ways, from the id in cell 6, and its animData[2] is
            // set to 255.
            if (children[0] == null) {
                Unit spawned = Engine.findUnit(getCell(6));
                children[0] = spawned;
                spawned.children[0] = this;
                spawned.animData[2] = 255;
            }
            children[0].phase = 0;
            children[0].flags |= 0xa0;
        } else if (command == 27) {
            if (children[0] == null) {
                return next;
            }
            if ((children[0].flags & 0xa0) != 0 && children[0].phase != 12) {
                children[0].setAnim(2);
                children[0].alpha = 0;
                children[0].phase = 4;
            }
        } else if (command == 40) {
            children[1].setCell(2, 12);
            children[1].resetState();
            respawnLinked(13);
        } else if (command == 41) {
            children[1].setCell(2, -1);
            children[1].commands[0] = -1;
        } else if (command == 36) {
            Unit spawned = createByType(69, posX, posY);
            spawned.flags |= 0x20000;
            animData[6] = 0;
            animData[9] = 0;
            spawned.children[0] = this;
            spawned.hitCounter = 0;
        } else if (command == 37) {
            strikeTarget(0);
        } else if (command == 28) {
            // The relational operator binds tighter than ==, so this compares the player's
            // facingLeft with "player is right of this unit".
            if ((isAttackState() || mode == 8) && Engine.player.facingLeft == Engine.player.posX > posX) {
                if (mode == 11) {
                    if ((flags & 0x800) != 0) {
                        facingLeft = Engine.player.facingLeft;
                        // In mode 11 nothing happens until flag 0x800 is set. takeHits then
                        // either ends the unit in phase 1 or holds it; from phase 6 it moves to
                        // phase 9 with alpha loaded with 24.
                        if (takeHits(1)) {
                            playAnim(23, 30, false);
                            next = 1;
                        } else {
                            playAnim(24, 20, false);
                            if (phase == 6) {
                                next = 9;
                                applyCommand(flags, 12, 24);
                            }
                        }
                    }
                } else {
                    playAnim(23, 30, false);
                    next = 1;
                }
            }
        } else if (command == 29) {
            if (Math.abs(posX - Engine.player.posX) < 45 && Math.abs(posY - Engine.player.posY) < 40) {
                applyCommand(flags, 2, 1);
            }
        } else if (command == 30) {
            if (isAttackState() || mode == 8) {
                if (mode == 11) {
                    if ((flags & 0x800) != 0) {
                        facingLeft = Engine.player.facingLeft;
                        if (takeHits(1)) {
                            playAnim(7, 13, false);
                            next = 1;
                        } else {
                            playAnim(5, 4, false);
                            if (phase == 6) {
                                next = 8;
                                applyCommand(flags, 12, value);
                            }
                        }
                        // This tests the current phase, not next.
                        if (phase != 8) {
                            comboStep = 0;
                            lastComboHit = -1;
                        }
                    }
                } else {
                    playAnim(7, 13, false);
                    next = 1;
                }
            } else {
                applyCommand(flags, 25, 0);
            }
        } else if (command == 31) {
            if (Math.abs(posX - Engine.player.posX) < 61) {
                applyCommand(flags, 2, 1);
            }
        } else if (command == 32) {
            short range = getCell(1);
            // The trigger distance is 30% of cell 1, so a value of 200 gives 60 pixels. In range
            // during phase 7 the unit stops, loads alpha with 6 and moves to phase 9. Out of range
            // in phase 9 it chases again in phase 7, unless 0x40000 reports the range edge.
            if (Math.abs(posX - Engine.player.posX) < range * 30 / 100) {
                if (phase == 7) {
                    resetVelocity();
                    setAnim(4);
                    applyCommand(flags, 12, 6);
                    next = 9;
                }
            } else if (phase == 9 && (flags & 0x40000) == 0) {
                applyCommand(flags, 8, 0);
                next = 7;
            }
        } else if (command == 38) {
            int id;
            if (isWorldFlagClear(id = (value >> 16 & 0xFFFF))) {
                if (tryEnterLane(value & 0xFF)) {
                    addWorldFlag(id);
                }
            }
        } else if (command == 43) {
            if (children[1] != null) {
                children[1].recycle();
                children[2].recycle();
            }
        } else if (command == 46) {
            abilityFlags |= 4;
        } else if (command == 47) {
            abilityFlags &= -5;
        }
        return next;
    }

    private int tickRetreat(int flags) {
        // animData[2] counts down once per call. At zero or below, the unit takes the player's
        // facing and ends in phase 1; otherwise it stays in phase 8. Kind 41 uses the default
        // animations.
        animData[2]--;
        int animMain = 3;
        int frameMain = 0;
        int animEnd = 4;
        int frameEnd = 33;
        if (kind == 64) {
            animMain = 5;
            frameMain = 4;
            animEnd = 7;
            frameEnd = 13;
        } else if (kind == 12) {
            animMain = 24;
            frameMain = 15;
            animEnd = 4;
            frameEnd = 33;
        }
        if (animData[2] <= 0) {
            facingLeft = Engine.player.facingLeft;
            playAnim(animEnd, frameEnd, false);
            return 1;
        }
        playAnim(animMain, frameMain, false);
        return 8;
    }

    final int getStartHits() {
        int i = -1;
        if (kind == 43) {
            i = 0xf;
        } else if (kind == 66) {
            i = 0xf;
        } else if (kind == 20) {
            i = 0xf;
        }
        return i;
    }

    private void updateScripted() {
        int group;
        int[] rules;
        if (kind != 11) {
            setHitBox(getCell(3), getCell(4), getCell(1), getCell(2));
        }
        // Flying units in phase 30, and any paused pass, skip everything below, including the
        // effectId reset. The hit box is still refreshed.
        if ((!isFlyingType() || phase != 30) && !Engine.isPaused()) {
            if (kind == 12) {
                group = 0;
                rules = PLAYER_SCRIPTS[phase];
            } else if (kind == 11) {
                group = 1;
                rules = ITEM_SCRIPTS[phase];
            } else if (kind == 27) {
                group = 2;
                rules = DOOR_SCRIPTS[phase];
            } else if (kind == 29) {
                group = 3;
                rules = BOSS_SCRIPTS[phase];
            } else if (kind == 41) {
                group = 4;
                rules = ENEMY_SCRIPTS[phase];
            } else if (kind == 64) {
                group = 9;
                rules = GUARD_SCRIPTS[phase];
            } else if (kind == 42) {
                group = 5;
                rules = SWITCH_SCRIPTS[phase];
            } else if (kind == 43) {
                group = 6;
                rules = TRAP_SCRIPTS[phase];
            } else if (kind == 55) {
                group = 7;
                rules = FLYER_SCRIPTS[phase];
            } else {
                if (kind != 57) {
                    return;
                }
                group = 8;
                rules = PLATFORM_SCRIPTS[phase];
            }
            if (kind != 11 && overlapsHitBox(Engine.player)) {
                effectId |= 2;
            } else if (kind == 29) {
                // For kind 29, being outside the player's hit box sends command 45, which returns
                // a ±1 encounter state to 66.
                applyCommand(1, 45, 0);
            }
            if (overlapsBounds(Engine.player)) {
                flagPlayerContact();
            }
            // alpha is decremented on every pass and used as a countdown. It raises 0x20 once it
            // reaches zero and 0x80 while it runs. Command 1 and command 12 (any field but 1)
            // reload it.
            if (--alpha <= 0) {
                effectId |= 0x20;
                if (isFlyingType() && current != null) {
                    current.recycle();
                    current = null;
                }
            } else {
                effectId |= 0x80;
            }
            if (animData != null) {
                // animData[8] is a second countdown, raising 0x40 when expired and 0x100 while
                // running. Command 12 with field 1 loads it.
                if (--animData[8] <= 0) {
                    effectId |= 0x40;
                } else {
                    effectId |= 0x100;
                }
            }
            if (!isValidWaypoint(counter)) {
                effectId |= 0x400;
            }
            if (animData != null) {
                int dxA = animData[0] - (posX + (velocity[2] >> 8));
                int dyA = animData[1] - (posY + (velocity[3] >> 8));
                // 0x1000 is set when, on the dominant axis, the position one step ahead has passed
                // the target (speed and remaining distance have opposite signs), or when both are
                // zero. Zero speed with distance left does not set it. Speeds are in 1/256 pixel,
                // hence the >> 8.
                if (Math.abs(dxA) >= Math.abs(dyA)) {
                    if ((velocity[2] <= 0 || dxA >= 0) && (velocity[2] >= 0 || dxA <= 0) && (velocity[2] != 0 || dxA != 0)) {
                    } else {
                        effectId |= 0x1000;
                    }
                } else if ((velocity[3] <= 0 || dyA >= 0) && (velocity[3] >= 0 || dyA <= 0) && (velocity[3] != 0 || dyA != 0)) {
                } else {
                    effectId |= 0x1000;
                }
            }
            int distX;
            if ((distX = posX - Engine.cameraX) < 0) {
                distX = -distX;
            }
            // 0x4000 is raised when the unit is more than 94 pixels plus half its width from
            // cameraX horizontally.
            if (distX > 94 + (getWidth() >> 1)) {
                effectId |= 0x4000;
            }
            if (isValidWaypoint(counter) && findWaypointSlot(waypointLink(counter)) == counter) {
                effectId |= 0x8000;
            }
            int sumX;
            // Pixel limits are shifted left by 8 to compare with velocity[4]. 0x40000 is raised
            // when the next step leaves animData[5]..animData[6], or rests exactly on either limit
            // with no net speed. Command 20 fills these limits from two waypoints.
            if (animData != null && ((sumX = velocity[4] + velocity[2] + velocity[0]) < (animData[5] << 8) || sumX > (animData[6] << 8) || (sumX == velocity[4] && (sumX == (animData[5] << 8) || sumX == (animData[6] << 8))))) {
                effectId |= 0x40000;
            }
            if (isOnFloor()) {
                effectId |= 0x80000;
            }
            int targetSum;
            // 0x200 is raised while the range still leaves room toward the player: x above the
            // player's and above animData[5], or below the player's and below animData[6]. The
            // +128 adds half a pixel.
            if (animData != null && (((targetSum = velocity[4] + 128) > (Engine.player.posX << 8) && targetSum > (animData[5] << 8)) || ((targetSum < (Engine.player.posX << 8)) && targetSum < (animData[6] << 8)))) {
                effectId |= 0x200;
            }
            // Setup runs while phase is 0. Group 0 jumps to phase 2. Other groups start at the
            // waypoint named by cell 0 and are snapped onto it only if updateSlot leaves phase 3.
            // Kind 43 also becomes Engine.target, with an 18-pass countdown in phase 12.
            if (phase == 0) {
                if (kind == 43) {
                    Unit lb = Engine.findUnit(getCell(7));
                    children[1] = lb;
                    lb.hide();
                }
                if (group != 1) {
                    abilityFlags = 0x1000004;
                } else {
                    abilityFlags = 0x1000007;
                }
                if (group == 0) {
                    phase = 2;
                } else {
                    setCurrentWaypoint(findWaypointSlot(getCell(0)));
                    updateSlot();
                    if (phase == 3) {
                        loadWaypoint(counter);
                        moveTo(loadedWaypoint[0] << 8, loadedWaypoint[1] << 8);
                        resetVelocity();
                    } else {
                        // Outside phase 3, bit 0x1000000 is cleared (mask ~0x1000000).
                        abilityFlags &= -16777217;
                    }
                    if ((group == 5) || (group == 8)) {
                        applyCommand(1, 20, 0);
                    } else if (group == 6) {
                        animData[5] = 0;
                        Engine.target = this;
                        setAnim(3);
                        alpha = 18;
                        phase = 12;
                    }
                }
                int nextAnim;
                if ((nextAnim = SCRIPT_MAP[group][phase]) != -1) {
                    setAnim(nextAnim);
                }
                if (group == 3) {
                    for (int slot = 5; slot <= 7; slot++) {
                        int found;
                        if ((found = Engine.resolveId(getCell(slot))) != -1) {
                            setCell(slot, found);
                        }
                    }
                } else if (group == 6) {
                    for (int slot = 8; slot <= 13; slot++) {
                        int found;
                        if ((found = Engine.resolveId(getCell(slot))) != -1) {
                            setCell(slot, found);
                        }
                    }
                    animData[4] = 65535;
                }
            }
            int prevPhase = phase;
            int rule = 0;
            // Each rule is a pair: condition bits (upper part) with command and target phase, then the command's value.
            for (rule = 0; rule < rules.length && (effectId & (rules[rule] >> 12 & 0xFFFFF)) == 0; rule += 2) {
            }
            if (rule < rules.length) {
                int nextPhase;
                // The first pair whose condition bits share a bit with effectId starts a chain. A
                // pair whose target phase is 63, with a command that also returns 63, falls
                // through to the next pair, which then runs without its condition being checked.
                // Every chain must end in a pair with a real phase before the table runs out.
                // Example: the word 0x3187 has condition 0x3, command 6 and phase 7.
                do {
                    int cmd;
                    int code = (cmd = rules[rule]) >> 6 & 0x3F;
                    nextPhase = cmd & 0x3F;
                    int res;
                    if ((res = applyCommand(effectId, code, rules[rule + 1])) != 63) {
                        nextPhase = res;
                    }
                    rule += 2;
                } while (nextPhase == 63);
                phase = nextPhase;
                int slotAnim;
                if ((slotAnim = SCRIPT_MAP[group][nextPhase]) != -1) {
                    setAnim(slotAnim);
                }
                // This runs once, on entering phase 1 from another phase. It marks 0x20000, drops
                // ability bit 4 and releases all children.
                if (prevPhase != nextPhase && nextPhase == 1) {
                    flags |= 0x20000;
                    abilityFlags &= -5;
                    applyCommand(effectId, 3, -1);
                    clearEffect();
                    if (isWalkerType()) {
                        Engine.triggerEvent(23);
                    }
                }
            }
            if (phase == 1) {
                // The mask is ~0xA0010. It clears 0x10, 0x20000 and 0x80000, including the 0x20000
                // set on entering phase 1.
                flags &= -655377;
                Engine.setSwitchState(switchId, 1, false);
                boolean ready;
                // Groups 0, 4, 7, 8 and 9, and any phase with an animation, wait for the animation
                // to finish. Others finish on this pass and release their children.
                if (SCRIPT_MAP[group][phase] == -1 && group != 4 && group != 9 && group != 0 && group != 7 && group != 8) {
                    ready = true;
                    applyCommand(effectId, 3, -1);
                } else {
                    ready = isFinished();
                }
                if (ready) {
                    if (isFlyingType()) {
                        startLeaving();
                        return;
                    }
                    if ((flags & 0x80000000) != 0 && attachedEffect == null) {
                        Engine.loadFrameRect(sprite, animId, anchorX);
                        int spread = 0;
                        if (kind != 64 && kind != 57) {
                            switch (animId) {
                                case 6:
                                case 28:
                                case 30:
                                case 32:
                                case 33:
                                    // The effect sits at the frame's far edge less 5 pixels. It is
                                    // mirrored for animations 29 and 31 and again when facingLeft.
                                    // Kinds 64 and 57 use a fixed 14.
                                    spread = Engine.frameRect[0] + Engine.frameRect[2] - 5;
                                    break;
                                case 29:
                                case 31:
                                    spread = -(Engine.frameRect[0] + Engine.frameRect[2] - 5);
                                    break;
                            }
                        } else {
                            spread = 14;
                        }
                        int signedSpread = facingLeft ? -spread : spread;
                        spawnEffectAt(11, posX + signedSpread, posY, 10, 16384);
                    }
                    // The unit stays only with depth 1 or less and flag 0x80000000 set.
                    if (depth > 1 || (flags & 0x80000000) == 0) {
                        Engine.release(this);
                    }
                    if (group == 3) {
                        addWorldFlag(128);
                    }
                }
                return;
            }
            if (phase != 5 && phase != 4) {
                if (phase == 3) {
                    if (arrivedAtWaypoint(counter)) {
                        setCurrentWaypoint(findWaypointSlot(loadedWaypoint[2]));
                        updateSlot();
                        if (phase == 3) {
                            loadWaypoint(counter);
                            int speedA = 128;
                            int speedB = 512;
                            if (kind == 11) {
                                speedA = 256;
                                speedB = 1152;
                            }
                            steerTowards(loadedWaypoint[0], loadedWaypoint[1], speedA, speedB);
                        } else {
                            // The waypoint value is scaled by 12/1000, rounded to nearest for
                            // non-negative input: 250 gives (3000 + 500) / 1000 = 3.
                            startWait((loadedWaypoint[4] * 12 + 500) / 1000);
                            int slotAnim2;
                            if ((slotAnim2 = SCRIPT_MAP[group][phase]) != -1) {
                                setAnim(slotAnim2);
                            }
                        }
                    } else if (prevPhase != 3) {
                        loadWaypoint(counter);
                        steerTowards(loadedWaypoint[0], loadedWaypoint[1], 128, 512);
                    }
                } else if (phase != 7 && phase != 6 && phase == 8) {
                    if (attachedEffect == null) {
                        if (kind == 29) {
                            spawnEffect(11, 11, 0);
                        } else {
                            spawnEffect(10, 11, 0);
                        }
                    } else if ((attachedEffect.isFinished() && attachedEffect.animId != 10 && attachedEffect.animId != 11) || attachedEffect.animId == -1) {
                        spawnEffect(10, 11, 0);
                    }
                    if (isFlyingType()) {
                        // current is static, so all flying units share one projectile. It is
                        // created here when absent and recycled when a flying unit's countdown
                        // runs out.
                        if (current == null) {
                            Engine.loadFrameRect(sprite, animId, 0);
                            int ox = posX - (Engine.frameRect[2] >> 1);
                            int oy = posY - Engine.frameRect[3];
                            Animation projectile = Engine.getAnimation(13, 2);
                            Engine.loadFrameRect(projectile, 12, 0);
                            current = create(projectile, 12, (ox - Engine.frameRect[2]), (oy - Engine.frameRect[3]), 13);
                        }
                        int prevV = hitsTaken;
                        if (hitsTaken > 2) {
                            if (animId == 11) {
                                alpha = 0;
                            }
                        } else {
                            offerAsTarget();
                            if (handleHitInput(11, 9, 4, 5)) {
                                abilityFlags &= -5;
                                return;
                            }
                        }
                        // If hitsTaken changed during this block, the countdown is capped at 18 and a
                        // partner in phase 4 has its countdown zeroed.
                        if (prevV != hitsTaken) {
                            if (alpha > 18) {
                                alpha = 18;
                            }
                            if (children[0].phase == 4) {
                                children[0].alpha = 0;
                            }
                        }
                    }
                }
            } else {
                resetVelocity();
            }
            if (phase != 8 && attachedEffect != null && (phase != 1 || (flags & 0x80000000) == 0)) {
                clearEffect();
            }
            if (velocity[2] != 0) {
                facingLeft = velocity[2] > 0;
            }
            // This pass's bits are cleared and 0x1 stays set, so a rule listing 0x1 matches
            // whenever no earlier rule does. Passes that return early (phase 1, a flying exit, a
            // handled hit) skip this reset, so their bits carry into the next pass.
            effectId = 1;
            // Contact counts only outside phase 1. It skips the most recently spawned kind 11
            // unit, flying types, and kind 29 in phase 8.
            if (Engine.player.hitBox != null && overlaps(bounds, Engine.player.hitBox) && (phase != 1) && ((kind != 11) || (lastSpawned != this)) && (!isFlyingType()) && (kind != 29 || phase != 8)) {
                claimBest(this, 1);
            }
        }
    }


    private boolean takeHits(int hits) {
        // Without animation data, the timer counts as already expired.
        if (this.animData != null) {
            this.animData[2] -= hits;
            if (this.animData[2] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void flagPlayerContact() {
        // Kind 69 skips the check on the player's vertical velocity.
        int checkVelocity = (this.kind != 69) ? 1 : 0;
        // This is the point two thirds of the way down the player's rect. For example, top 30 and
        // bottom 60 give (30 + 120) / 3 = 50.
        int probeY = (Engine.player.bounds[1] + 2 * Engine.player.bounds[3]) / 3;
        if (hasPower()) {
            this.addFlag(8192);
        } else if (probeY <= this.bounds[1] && (checkVelocity == 0 || Engine.player.velocity[3] >= 0)) {
            this.addFlag(8);
        } else if (probeY >= this.bounds[3] && (checkVelocity == 0 || Engine.player.velocity[3] < 0)) {
            this.addFlag(16);
        } else {
            this.addFlag(4);
        }
    }

    private boolean tryEnterLane(int slot) {
        if (Engine.canCarry) {
            return this.respawnLinked(slot);
        }
        return false;
    }

    private boolean stopAndRespawnLinked(int slot) {
        this.resetVelocity();
        return this.respawnLinked(slot);
    }

    private boolean respawnLinked(int slot) {
        short record;
        // A cell value of -1 means there is no linked record, and nothing is released or respawned.
        if ((record = this.getCell(slot)) != -1) {
            Engine.releaseRecord(record);
            Engine.respawnRecord(record);
            return true;
        }
        return false;
    }

    private void updateItem() {
        switch (this.phase) {
            case 5: {
                if (blocker != null) {
                    if (blocker.checkAttack(this)) {
                        blocker = null;
                        this.resetAction();
                    }
                    break;
                }
                // The mask ignores bits 0x40000 and 0x80000. Any other contact bit ends the throw
                // unless 0x200000 is also set.
                if ((contactFlags & 0xFFF3FFFF) != 0x0) {
                    if ((contactFlags & 0x200000) == 0x0) {
                        this.resetAction();
                    }
                    break;
                }
                // A throw ends after 180 px of travel from the start x that startThrow recorded.
                if (Math.abs(this.posX - this.homeX) >= 180) {
                    this.resetAction();
                    break;
                }
                break;
            }
            default: {
                if (this.isGlobalFlagSet(32) && this.frameCount >= 9999) {
                    Engine.release(this);
                    break;
                }
                this.flags &= 0xFFFDFFFF;
                if (Engine.target != null && Engine.target.kind == 43 && this.kind == 13) {
                    if (this.getCell(2) < 0) {
                        this.phase = 27;
                        Engine.player.endStep();
                        break;
                    }
                }
                this.checkPickup();
                break;
            }
            case 18: {
                this.checkPickup();
                break;
            }
            case 9: {
                if (this.isFinished()) {
                    int dx;
                    if (this.animId == 1) {
                        dx = -3840;
                    }
                    else {
                        dx = 3840;
                    }
                    // The offset is 15 px sideways (negative when animId is 1) and 5 px in 8.8
                    // fixed point.
                    this.moveBy(dx, 1280);
                    this.setAnim(3);
                    this.ensureCoords();
                    this.abilityFlags = 16777217;
                    this.phase = 18;
                }
                break;
            }
            case 7: {
                // Move towards the player, at most 1792 per axis
                int gap = 0;
                if (this.posX > Engine.player.posX) {
                    // The shift binds looser than the subtraction, so this is (posX - player.posX)
                    // << 8: the pixel gap in 8.8 fixed point, capped at 1792 (7 px). For example,
                    // a 3 px gap gives 768.
                    gap = this.posX - Engine.player.posX << 8;
                    this.velocity[2] = -Math.min(1792, gap);
                }
                else {
                    gap = Engine.player.posX - this.posX << 8;
                    this.velocity[2] = Math.min(1792, gap);
                }
                if (this.posY > Engine.player.posY) {
                    gap = this.posY - Engine.player.posY << 8;
                    this.velocity[3] = -Math.min(1792, gap);
                }
                else {
                    gap = Engine.player.posY - this.posY << 8;
                    this.velocity[3] = Math.min(1792, gap);
                }
                this.checkPickup();
                break;
            }
            case 25: {
                // Phase 25 waits until the unit is within 42 px below the view's top edge at
                // Engine.cameraY - 94.
                if (this.posY - (Engine.cameraY - 94) - 10 <= 32) {
                    int anim = this.unitDef(13);
                    if (anim >= 0) {
                        this.sprite = Engine.getAnimation(10, 2);
                        this.resetAnim();
                        this.playThenRelease(anim);
                    }
                    break;
                }
                break;
            }
            case 27: {
                if (this.velocity == null) {
                    this.ensureCoords();
                }
                this.abilityFlags = 16777217;
                this.phase = 28;
                break;
            }
            case 28: {
                // The && binds tighter than the ||: any kind other than 13 keeps steering, as does
                // kind 13 while not landed with depth at most 1.
                if (!this.isOnFloor() && this.depth <= 1 || this.kind != 13) {
                    this.checkPickup();
                    break;
                }
                this.resetAction();
                break;
            }
        }
    }

    private void applyItem(int stat, int amount) {
        switch (stat) {
            case 3: {
                int stock;
                if ((stock = Engine.getStat(3)) > 0) {
                    if (stock < Engine.getStat(7)) {
                        Engine.clearStat(3);
                    }
                    Engine.setStat(stat, Engine.getStat(stat) + Engine.scaleAmount(amount, false), true);
                    Engine.player.replaceEffect(Engine.getAnimation(14, 2), 0, 1, Engine.player.posX, Engine.player.posY, 11, 40960);
                    break;
                }
                break;
            }
            case 5: {
                Engine.clearStat(1);
                // The first unit is not added: a count of amount adds amount - 1.
                if (amount > 1) {
                    Engine.setStat(stat, Engine.getStat(stat) + amount - 1, true);
                    break;
                }
                break;
            }
            case 1: {
                // Only slots 0 to 2 have a bit, namely 1, 2 and 4. Higher slots add nothing.
                if (this.animId < 3) {
                    Engine.setStat(1, Engine.getStat(1) | this.getCollectedBit(), true);
                    break;
                }
                break;
            }
            default: {
                Engine.setStat(stat, Engine.getStat(stat) + amount, true);
                break;
            }
        }
    }

    private int getCollectedBit() {
        switch (this.animId) {
            case 0: {
                return 1;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            default: {
                return 0;
            }
        }
    }

    private void attachToHolder(final Unit holderUnit) {
        switch (this.kind) {
            default: {
                break;
            }
            case 13: {
                this.moveTo(holderUnit.velocity[4], holderUnit.velocity[5]);
                this.playAnim(4, this.animId, true);
                this.abilityFlags &= 0xFFFFFFFE;
                this.setAnim(Engine.animNormal);
                break;
            }
            case 26: {
                this.moveTo(holderUnit.velocity[4], holderUnit.velocity[5]);
                this.playAnim(7, 8, true);
                this.clearEffect();
                this.setAnim(Engine.animHeavy);
                break;
            }
        }
    }

    private void startThrow(int n, int dir) {
        this.flags &= 0xFFFFFDFF;
        Engine.playSound(5);
        if (n == 1) {
            this.moveTo(Engine.player.posX << 8, Engine.player.posY - 12 << 8);
            this.setClampX(-5120, 5120);
            // The throw moves at 5120 (20 px per tick in 8.8), leftward only when dir is -1.
            this.velocity[2] = ((dir == -1) ? -5120 : 5120);
            this.abilityFlags = 16777734;
            Engine.onThrow();
            this.phase = 5;
            // homeX records the start x so that phase 5 can end the throw after 180 px.
            this.homeX = this.posX;
            this.flags |= 0x20000;
        }
        else {
            this.moveTo(Engine.player.posX << 8, Engine.player.posY << 8);
        }
        this.abilityFlags |= 0x200;
        if (this.kind == 26) {
            this.setAnim(9);
        }
    }

    private boolean checkAttack(final Unit other) {
        if (this.state == 6) {
            this.addFlag(8192);
            return true;
        }
        this.addFlag(65536);
        return true;
    }

    private void resetAction() {
        switch (this.kind) {
            default: {
                break;
            }
            case 13: {
                if (Engine.target != null && Engine.target.kind == 43 && this.kind == 13) {
                    // With a kind-43 target and cell 2 below 0, the unit goes back to steering
                    // in phase 18 instead of waiting.
                    if (this.getCell(2) < 0) {
                        this.startWait(-1);
                        this.phase = 18;
                        break;
                    }
                }

                this.resetVelocity();
                this.setRespawnTimer(this.getCell(2) + this.sprite.getOffset(5));
                this.playThenHide(5);
                break;
            }
            case 26: {
                this.playThenRelease(5);
                break;
            }
        }
    }

    private void checkPickup() {
        // playerRect is the shared static scratchB. Writing scratchB[1] therefore
        // narrows the test to the bottom 47 rows of the player's rect.
        short[] playerRect = scratchB;
        this.copyRect(Engine.player.bounds, scratchB);
        // Any method that reuses scratchB overwrites this rect, so it is valid only until the next
        // such call.
        scratchB[1] = (short)(playerRect[3] - 47);

        // A taken item waiting to come back (hide: 0x80 clear) is hidden and not touched.
        if ((this.flags & 0x80) != 0 && this.overlaps(this.bounds, playerRect)) {

            int stat;
            countStat(stat = this.unitDef(12));

            if (stat == 4) {
                if (this.phase != 5) {
                    if (this.phase != 27 &&
                            this.phase != 28 &&
                            !Engine.horizontalOverlap(this) &&
                            hasCoords() &&
                            this.velocity[2] == 0 && this.velocity[3] == 0) {
                        claimBest(this, 2);
                    }
                }
            }
            else {
                this.applyItem(stat, this.getCell(0));
                if (stat == 1) {
                    Engine.playSound(11);
                    Engine.setSwitchState(this.switchId, 1, stat == 5);
                    Engine.release(this);
                    return;
                }
                short cell;
                // Cell bit 0x2 starts a flight (startFly), and bit 0x1 stores cell 2 as the next command
                // instead of releasing or animating the unit.
                if (((cell = this.getCell(1)) & 0x2) != 0x0) {
                    Engine.player.startFly(Engine.getStat(2));
                    Engine.player.replaceEffect(Engine.getAnimation(14, 2), 0, 2, Engine.player.posX, Engine.player.posY, 11, 40960);
                }
                if ((cell & 0x1) != 0x0) {
                    this.setRespawnTimer(this.getCell(2));
                    this.hide();
                }
                else {
                    if (stat != 1) {
                        // With stat 0 at zero, the unit pops upward at 10 px per tick. Phase 25
                        // then waits for it to near the top.
                        if (stat == 0 && Engine.getStat(0) == 0) {
                            this.ensureCoords();
                            this.velocity[3] = -2560;
                            this.setClampY(-2560, 2560);
                            this.abilityFlags |= 0x40;
                            this.phase = 25;
                            return;
                        }
                        int anim;
                        if ((anim = this.unitDef(13)) >= 0) {
                            this.sprite = Engine.getAnimation(10, 2);
                            this.resetAnim();
                            this.playThenRelease(anim);
                        }
                        else {
                            Engine.setSwitchState(this.switchId, 1, stat == 5);
                            Engine.release(this);
                        }
                    }
                    if (stat != 0) {
                        Engine.playSound(11);
                    }
                }
                this.resetVelocity();
                this.abilityFlags = 0;
            }
        }
    }

    static final void resetPower() {
        Engine.player.alpha = 0;
        Engine.setStat(6, 0, false);
    }

    static final boolean isStalled() {
        if (Engine.player.alpha <= 0 && !hasPower()) {
            return false;
        }
        return true;
    }

    private static boolean hasPower() {
        if (Engine.getStat(6) != 0) {
            return true;
        }
        return false;
    }

    final void startHop(int side) {
        if (this.phase != 18) {
            this.flags |= 0x20000;
            this.phase = 9;
            this.setAnim(side == 1 ? 2 : 1);
        }
    }

    private boolean isAtExit() {
        if (this.kind == 58) {
            return true;
        }
        return false;
    }

    final void updateHop() {
        switch (this.phase) {
            case 0: {
                this.flags &= ~0x20000;
                this.consumeFlag(65536);
                this.abilityFlags = 16777220;
                this.phase = 2;
                return;
            }
            case 2:
                if (this.consumeFlag(65536)) {
                    this.flags |= 0x20000;
                    this.setAnim(1);
                    this.phase = 6;
                    return;
                }
                break;
            case 5:
                if (this.isOnFloor()) {
                    this.abilityFlags &= ~4;
                    this.flags &= ~0x20000;
                    this.phase = 0;
                    this.resetVelocity();
                    this.setRespawnTimer(60 + this.sprite.getOffset(3));
                    this.playThenHide(3);
                    Engine.playSound(13);
                }
                break;
            case 6:
                if (this.isFinished()) {
                    this.setAnim(2);
                    // The fall starts at 4 px per tick and is limited to 0 to 20 px per tick.
                    this.velocity[1] = 1024;
                    this.setClampY(0, 5120);
                    this.phase = 5;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void applySlotAnim() {
        // When the bit for this slot has been collected, the animation shown is slot + 3.
        if ((Engine.getStat(1) & this.getCollectedBit()) != 0) {
            this.setAnim(this.animId + 3);
        }
    }

    private void updateChase() {
        short route = this.getCell(2);
        switch (this.phase) {
            case 0:
                this.resetVelocity();
                this.phase = 2;
                return;
            case 32:
                // In phase 32 the target recedes by the speed in whole pixels (>> 8 drops the
                // fraction) and then shares the steering of phase 7. When the target passes posX,
                // the chase returns to plain phase 7.
                this.destX -= this.getCell(0) >> 8;
                if (this.destX <= this.posX) {
                    this.phase = 7;
                }
                // falls through
            case 7: {
                short laneOffset = this.getCell(4);
                int targetX;
                if (this.phase == 32) {
                    // In phase 32 the unit steers toward the point that moves left each tick.
                    targetX = this.destX;
                } else if (laneOffset == -1) {
                    targetX = Engine.player.posX;
                } else {
                    targetX = Engine.cameraX - 88 + laneOffset;
                }
                if (this.posX > targetX) {
                    this.velocity[2] = Math.max(targetX - this.posX << 8, -this.getCell(0));
                } else {
                    this.velocity[2] = Math.min(targetX - this.posX << 8, this.getCell(0));
                    // Facing is only turned to the right side, and never while following the
                    // receding point.
                    if (this.phase != 32) {
                        this.setFlipped(true);
                    }
                }
                if (this.posY > Engine.player.posY) {
                    this.velocity[3] = Math.max(Engine.player.posY - this.posY << 8, -this.getCell(1));
                } else {
                    this.velocity[3] = Math.min(Engine.player.posY - this.posY << 8, this.getCell(1));
                }
                this.checkTouchDamage();
                if (route >= 0) {
                    this.spawnCarried(route);
                    this.dropCarried(route);
                }
                break;
            }
            case 31: {
                this.checkTouchDamage();
                this.destX -= this.getCell(0) >> 8;
                // The unit counts alpha down to zero before it starts moving in phase 32.
                if (this.alpha > 0) {
                    this.alpha--;
                    return;
                }
                this.velocity[0] = 0;
                this.phase = 32;
                this.setClampX(-this.getCell(0), this.getCell(0));
                this.setAnim(2);
                return;
            }
            default:
                break;
        }
    }

    private void checkTouchDamage() {
        if (this.overlaps(this.bounds, Engine.player.bounds)) {
            this.damagePlayer();
        }
    }

    private int laneX(int route) {
        // The lane offset is relative to the view's left edge, Engine.cameraX - 88.
        return Engine.pathTable[route][(this.hitCounter << 1) + 1] + (Engine.cameraX - 88);
    }

    private void dropCarried(int route) {
        if (this.carried != null && this.alpha > 0) {
            if (Engine.isFrameTick()) {
                this.alpha--;
            }
            if (this.alpha == 0) {
                int x = this.laneX(route);
                int y = Engine.cameraY - 94;
                int landY = this.scanDown(x, Engine.player.posY, 8);
                this.carried.moveTo(x << 8, y << 8);
                Unit launched = this.carried.spawnTrail(x, landY, 20);
                launched.flags |= 0x800;
                this.carried.sprite = Engine.getAnimation(10, 2);
                this.carried.setAnim(16);
                this.carried.engageTarget(x, landY, 512, 2304);
                this.carried.flags |= 0x800;
                this.carried = null;
                // Advancing hitCounter makes the next spawn read the next pair in the path.
                this.hitCounter++;
            }
        }
    }

    private void spawnCarried(int route) {
        short[] path = Engine.pathTable[route];
        if (this.carried == null) {
            if (this.alpha > 0) {
                if (Engine.isFrameTick()) {
                    this.alpha--;
                }
                if (this.alpha == 0) {
                    this.carried = this.createByType(46, this.posX + 15, this.posY - 10);
                    this.carried.state = 29;
                    this.carried.flags |= 0x20000;
                    this.carried.sprite = Engine.getAnimation(13, 2);
                    this.carried.setAnim(0);
                    int x = this.laneX(route);
                    int top = Engine.cameraY - 94;
                    Engine.loadFrameRect(this.carried.sprite, 0, 0);
                    int y = top + Engine.frameRect[3];
                    this.carried.moveTo(x << 8, y << 8);
                    // Once a unit is spawned, alpha is reused as the countdown to the drop: 6
                    // frame ticks.
                    this.alpha = 6;
                    return;
                }
            } else {
                // Path entries come in pairs per step: [2 * i] is the delay before spawning and [2
                // * i + 1] is the lane x offset. hitCounter selects the pair.
                this.alpha = path[this.hitCounter << 1];
                if (this.alpha == 0) {
                    // A zero delay becomes 1, so the spawn still waits for at least one frame
                    // tick.
                    this.alpha = 1;
                }
            }
        }
    }

    final void startChase() {
        this.flags |= 0xa0;
        this.phase = 7;
        this.setClampX(-this.getCell(0), this.getCell(0));
        this.setClampY(-this.getCell(1), this.getCell(1));
        this.abilityFlags |= 0x40;
        // The path always restarts from its first pair when a chase starts.
        this.hitCounter = 0;
        short route;
        if ((route = this.getCell(2)) >= 0) {
            this.spawnCarried(route);
        }
    }

    final void stopChase() {
        this.phase = 2;
        this.resetVelocity();
        // The carried unit belongs to this one and is released with it.
        if (this.carried != null) {
            Engine.release(this.carried);
            this.carried = null;
        }
    }

    private void damagePlayer() {
        short damage;
        // A negative cell 3 value means no damage. Zero also deals none.
        if ((damage = this.getCell(3)) < 0) {
            return;
        }
        if (damage > 0) {
            Engine.player.takeHitFrom(this, damage, false);
        }
    }

    public final void shootAt(int speed, int delay) {
        // The speed is given in whole pixels and stored in 8.8. alpha is the delay that phase 31
        // counts down before moving.
        this.velocity[0] = speed << 8;
        this.setClampX(-25600, 25600);
        this.alpha = delay;
        this.destX = this.posX;
        this.phase = 31;
    }

    private void updateTurn() {
        if (this.carried != null && !isStoodOn()) {
            this.carried = null;
            Engine.player.flags &= 0xEFFFFFFF;
        }

        switch (this.phase) {
            case 3: {
                if (this.isFinished()) {
                    this.finishTurn();
                    break;
                }
                break;
            }
            case 0: {
                this.abilityFlags |= 0x1000004;
                this.computeRange();
                // The start index for the first direction with an entry is firstTurnDir 0 -> 0, 1 -> 10,
                // 2 -> 8 and 3 -> 6.
                this.turnStep = (12 - 2 * this.firstTurnDir) % 12;
                // This rounds value * 12 / 1000 to the nearest whole count. For example, 250 gives
                // 3500 / 1000 = 3. A result of 0 leaves phase unchanged, because setTurnTimer
                // moves to phase 4 only for a positive count.
                this.setTurnTimer((this.currentTurnValue() * 12 + 500) / 1000);
                this.setAnim(turnAnims[this.turnStep]);
                energy = 0;
                break;
            }
            case 4: {
                // hitCounter is reused here as the turn countdown.
                if (--this.hitCounter <= 0) {
                    this.advanceTurn();
                    break;
                }
                break;
            }
        }
    }

    private void advanceTurn() {
        this.stepTurnIndex();
        this.phase = 3;
    }

    private void finishTurn() {
        this.stepTurnIndex();
        int turnValue;
        if ((turnValue = this.currentTurnValue()) == -1) {
            this.stepTurnIndex();
        }
        else {
            this.setTurnTimer((turnValue * 12 + 500) / 1000);
        }
    }

    private void stepTurnIndex() {
        // When the first and last directions with entries are the same, there is nothing to turn
        // between, so the index stays put.
        if (this.firstTurnDir == this.lastTurnDir) {
            return;
        }
        if (this.currentTurnDir() == this.lastTurnDir) {
            this.turnStep += 4 * (3 - this.lastTurnDir);
        }
        else if (this.currentTurnDir() == this.firstTurnDir) {
            this.turnStep += 4 * this.firstTurnDir;
        }
        if (this.currentTurnDir() != this.lastTurnDir || this.firstTurnDir != this.lastTurnDir || this.currentTurnDir() != this.firstTurnDir) {
            ++this.turnStep;
        }
        // The index wraps over the 12-step cycle, so stepping past the last entry starts again
        // from the front.
        if (this.turnStep >= turnAnims.length) {
            this.turnStep %= turnAnims.length;
        }
        this.setAnim(turnAnims[this.turnStep]);
    }

    private void setTurnTimer(int count) {
        if ((this.hitCounter = count) > 0) {
            this.phase = 4;
        }
    }

    private int currentTurnValue() {
        if (turnCellSlots[this.turnStep] == -1) {
            return -1;
        }
        return this.getCell(turnCellSlots[this.turnStep]);
    }

    private int currentTurnDir() {
        if ((this.turnStep & 0x1) != 0x0) {
            return -1;
        }
        // Only even indices map to a direction: 0 -> 0, 2 -> 1, 4 -> 2, 6 -> 3, 8 -> 2 and 10 ->
        // 1. This matches the cell slots in turnCellSlots.
        return 3 - Math.abs(this.turnStep - 6) / 2;
    }

    // Finds the first and last directions that have a cell entry
    private void computeRange() {
        // For example, entries only at 1 and 2 give firstTurnDir = 1 and lastTurnDir = 2. If every entry is
        // -1, the result is firstTurnDir = 4 and lastTurnDir = 3.
        this.firstTurnDir = 0;
        this.lastTurnDir = 3;
        int dir = 0;
        while (dir < 4 && this.getCell(dir) == -1) {
            this.firstTurnDir = dir + 1;
            ++dir;
        }
        dir = 4;
        while (--dir > this.firstTurnDir && this.getCell(dir) == -1) {
            this.lastTurnDir = dir - 1;
        }
    }

    private void playThenRelease(final Animation animation, final int anim) {
        this.flags |= 0x20000;
        this.sprite = animation;
        this.setAnim(anim);
        this.state = 3;
        this.abilityFlags = 0;
    }

    private void playThenRelease(final int anim) {
        this.flags |= 0x20000;
        this.setAnim(anim);
        this.state = 3;
        this.abilityFlags = 0;
    }

    private void playThenHide(final int anim) {
        this.flags |= 0x20000;
        this.setAnim(anim);
        this.state = 12;
        this.abilityFlags = 0;
    }

    private void releaseWhenFinished() {
        if (this.isFinished()) {
            Engine.release(this);
        }
    }

    private void hideWhenFinished() {
        if (this.isFinished()) {
            this.state = this.commands[4];
            this.hide();
        }
    }

    private void setRespawnTimer(final int ticks) {
        this.commands[0] = ticks;
    }

    // Spreads broken cells (-2) to their neighbours and marks them done (-3)
    private void updateFloodFill() {
        if (this.phase == 0) {
            this.phase = 2;
        }
        else if (this.phase == 6) {
            short cols = this.getCell(3);
            short rows = this.getCell(4);
            int found = 0;
            for (int i = 0; i < cols; ++i) {
                for (int j = 0; j < rows; ++j) {
                    // Cells set to -2 by markNeighbor later in the scan are handled in the same
                    // pass. The fill stops after a pass that finds none.
                    if (this.cellIndex[i][j] == -2) {
                        this.markNeighbor(i + 1, j);
                        this.markNeighbor(i - 1, j);
                        this.markNeighbor(i, j + 1);
                        this.cellIndex[i][j] = -3;
                        found = 1;
                    }
                }
            }
            if (found == 0) {
                this.flags &= ~0xa0000;
                this.phase = 2;
            }
        }
    }

    private void markNeighbor(final int col, final int row) {
        // Out-of-range neighbours are ignored, so edge cells need no special case.
        if (col >= 0 && col < this.getCell(3) && row >= 0 && row < this.getCell(4)) {
            if (this.cellIndex[col][row] != -1) {
                return;
            }
            this.breakCell(col, row, 15, this.typeParam);
        }
    }

    private boolean tryMoveInto(final Unit mover, final int tileCol, final int tileRow) {
        int cellW = this.unitDef(6);
        int cellH = this.unitDef(7);
        // The point is scaled by 16, made relative to the grid's left/top, and divided by the cell
        // size. For example, tileCol = 10, bounds[0] = 96 and width 16 give (160 - 96) / 16 = 4.
        int col = ((tileCol << 4) - this.bounds[0]) / cellW;
        int row = ((tileRow << 4) - this.bounds[1]) / cellH;
        // A cell already spread by the flood fill always lets the mover through.
        if (this.cellIndex[col][row] == -3) {
            return true;
        }
        short rules = this.getCell(0);
        // Cell 0 bits pick the rule: 1 needs sight and the player not on top, 2 needs the player
        // rising into the cell, 4 needs a hit target in mode 7, and 8 starts the flood fill for an
        // exit unit.
        if (mover == Engine.player) {
            if ((rules & 0x1) != 0x0 && this.isPlayerAttacking()) {
                if (!isPlayerOnTop(this)) {
                    if (Unit.mode == 5) {
                        Engine.player.addFlag(1);
                        Engine.player.flags |= 0x40;
                    }
                    this.breakCell(col, row, -1, 12);
                    return true;
                }
                return false;
            }
            else if ((rules & 0x2) != 0x0 && this.isHitFromBelow(col, row)) {
                this.breakCell(col, row, -1, 12);
                return true;
            }
            else if ((rules & 0x4) != 0x0 && mover.kind == 0 && this.isPoundHit()) {
                Unit.lastHitId = this.frameCount;

                this.breakCell(col, row, -1, 12);
                return true;
            }
        }
        // Only kinds 13 and 26 in their thrown phase 5 break the cell. Any other mover is blocked
        // here.
        if ((mover.kind != 13 && mover.kind != 26) || mover.phase != 5) {
            if ((rules & 0x8) != 0x0 && mover.isAtExit()) {
                this.markNeighbor(col, row);

                // These flags stay set until a flood-fill pass finds no cell at -2.
                this.flags |= 0xa0000;
                this.phase = 6;
            }
            return false;
        }
        this.breakCell(col, row, -1, 12);
        return true;
    }

    private boolean isPlayerAttacking() {
        return isAttackState();
    }

    // True when the player's feet are at or above u's top, as when it stands or slides on the
    // grid; the ground probe of such a move must not break the cells under it.
    private static boolean isPlayerOnTop(Unit u) {
        return Engine.player.bounds[3] <= u.bounds[1];
    }

    private boolean isHitFromBelow(final int col, final int row) {
        int cellW = this.unitDef(6);
        int cellH = this.unitDef(7);
        int left = this.bounds[0] + col * cellW;
        int top = this.bounds[1] + row * cellH;
        this.setRect(Unit.scratchB, left, top, left + cellW, top + cellH);
        if (isBelow(Engine.player.bounds, Unit.scratchB) && Engine.player.velocity[3] < 0) {
            return true;
        }
        // The second test repeats the check one tick ahead, using the player's x moved by its
        // velocity in pixels.
        this.setRect(Unit.scratchC, Engine.player.bounds[0] + (Engine.player.velocity[2] >> 8), Engine.player.bounds[1], Engine.player.bounds[2] + (Engine.player.velocity[2] >> 8), Engine.player.bounds[3]);
        return isBelow(Unit.scratchC, Unit.scratchB) && Engine.player.velocity[3] < 0;
    }

    private boolean isPoundHit() {
        // The first hit records frameCount. Later hits match only the same frameCount, and only in
        // mode 7.
        return (Unit.lastHitId == -1 || Unit.lastHitId == this.frameCount) && Unit.mode == 7;
    }

    // True when the first rect sits on or below the second and they overlap horizontally
    private static boolean isBelow(final short[] rect, final short[] other) {
        if (rect[1] < other[3]) {
            return false;
        }

        // The allowed offset is the wider of the two widths. For example, widths 10 and 20 with
        // edge offsets 5 and 3 give |5| <= 20, which counts as overlapping.
        int maxWidth = Math.max(other[2] - other[0], rect[2] - rect[0]);
        if (Math.abs(Math.max(other[2] - rect[2], other[0] - rect[0])) <= maxWidth) {
            return true;
        }
        return false;
    }

    private void breakCell(final int col, final int row, final int effectKind, final int layer) {
        // The sound is throttled: it plays again only after Engine.timer has run down from 5.
        if (Engine.timer <= 0) {
            Engine.playSound(1);
            Engine.timer = 5;
        }
        int cellW = this.unitDef(6);
        int cellH = this.unitDef(7);
        int left = this.bounds[0] + col * cellW;
        int top = this.bounds[1] + row * cellH;
        // The new unit is anchored at the cell's bottom centre. For example, a 16-wide cell at x =
        // 32 gives x = 40.
        int x = left + (cellW >> 1);
        int y = top + cellH;
        Unit unit = createWithLayer(this.sprite, this.getCell(1), x, y, layer, 8192);
        if (effectKind >= 0) {
            unit.spawnEffectAt(effectKind, x, y, layer, 8192);
        }
        this.setRect(Unit.scratchB, left, top, left + cellW, top + cellH);
        Engine.registerZone(2, this.unitDef(12), Unit.scratchB);
        byte slot = this.cellIndex[col][row];
        // Setting -2 queues the cell for the flood fill. markNeighbor spawns only on cells still
        // at -1, so a cell is never spawned twice.
        this.cellIndex[col][row] = -2;
        // A value of 0 or more is a cell-table id. The drop spawns only if the claim succeeds.
        if (slot >= 0 && Engine.tryClaim(Engine.cellTable, slot, -1)) {
            Unit drop = createByType(this.regionBottom(slot), x, y);
            drop.setSwitchId(33554432, slot);
            this.attachChild(drop);
        }
    }


    public final void resetState() {
        this.flags |= 32;
        this.flags |= 128;
        // commands[1] = -1 means no stored pose. Otherwise [1],[2] are whole-unit coordinates,
        // shifted into 1/256 fixed point; [3] is the animation and [5] non-zero means facing left.
        if (this.commands[1] != -1) {
            moveTo(this.commands[1] << 8, this.commands[2] << 8);
            setAnim(this.commands[3]);
            this.facingLeft = this.commands[5] != 0;
            setFlipped(this.facingLeft);
            resetVelocity();
            this.phase = 0;
            this.abilityFlags = 0;
        }
        if (this.commands != null) {
            // -1 ends the countdown, so tickCooldown stops calling resetState.
            this.commands[0] = -1;
        }
    }

    // The counterpart of resetState: with 0x20 and 0x80 clear the unit is neither drawn nor hit
    // until resetState sets them again.
    private void hide() {
        this.flags &= ~0xa0;
    }

    final boolean isActive() {
        // A unit stays active while its command countdown runs, while it is fading in phase 8
        // outside state 6, or while it is lastSpawned or mainBody.
        if ((this.commands == null || this.commands[0] < 0) && (this.state == 6 || this.phase != 8 || this.alpha <= 0) && this != lastSpawned && this != mainBody) {
            return false;
        }
        return true;
    }

    private void tickCooldown() {
        if (this.commands != null && this.commands[0] >= 0) {
            this.commands[0]--;
            if (this.commands[0] <= 0) {
                resetState();
            }
        }
    }

    private void tickPhase() {
        // Phase 8 is timed. alpha counts down, then the phase saved in energy is restored. State 6
        // holds the countdown.
        if (this.state != 6 && this.phase == 8) {
            this.alpha--;
            if (this.alpha <= 0) {
                this.phase = this.energy;
            }
        }
    }

    /**
     * energy is the phase to return to once alpha runs out.
     */
    private void setPhase(int alpha, int energy) {
        this.alpha = alpha;
        this.energy = energy;
        this.phase = 8;
    }

    final void setFlipped(boolean flipped) {
        this.facingLeft = flipped;
        if (this.facingLeft) {
            this.drawFlags |= 1;
        } else {
            this.drawFlags &= -2;
        }
    }

    final short getCell(int idx) {
        return this.cells[idx];
    }

    private void setCell(int idx, int v) {
        cells[idx] = (short) v;
    }

    /**
     * Widens the box around its centre and raises the top, keeping the bottom edge. Example:
     * {0,0,10,30} with (18,47) gives dx 4, dy 17 and becomes {-4,-17,14,30}, which is 18 by 47.
     */
    private void resizeBounds(int dw, int dh) {
        int dx = (dw - getWidth()) >> 1;
        int dy = dh - getHeight();
        this.bounds[0] = (short) (this.bounds[0] - dx);
        this.bounds[1] = (short) (this.bounds[1] - dy);
        this.bounds[2] = (short) (this.bounds[2] + dx);
    }

    private void setHitBox(int off, int yOff, int w, int h) {
        if (this.hitBox == null) {
            this.hitBox = new short[4];
        }
        // Mirrored when the facing differs from flags bit 0. Example: off 5, w 10 becomes -15, so
        // the box covers posX-15..posX-5 instead of posX+5..posX+15.
        if (this.facingLeft != ((this.flags & 1) != 0)) {
            off = (-w) - off;
        }
        this.hitBox[0] = (short) (this.posX + off);
        this.hitBox[1] = (short) (this.posY + yOff);
        this.hitBox[2] = (short) (this.hitBox[0] + w);
        this.hitBox[3] = (short) (this.hitBox[1] + h);
    }

    private void setHitBoxCentered(int w, int h, int div) {
        if (this.hitBox == null) {
            this.hitBox = new short[4];
        }
        // The box ends at posY and reaches h upward. div 0 puts its left edge at posX.
        int off = div == 0 ? 0 : (w / div) + (getWidth() >> 1);
        if (this.facingLeft != ((this.flags & 1) != 0)) {
            off = w - off;
        }
        this.hitBox[0] = (short) (this.posX - off);
        this.hitBox[1] = (short) (this.posY - h);
        this.hitBox[2] = (short) (this.hitBox[0] + w);
        this.hitBox[3] = (short) (this.hitBox[1] + h);
    }

    static final boolean overlaps(short[] a, short[] b) {
        // Edges are inclusive, so rectangles that only touch still overlap.
        if (a[0] > b[2] || a[2] < b[0] || a[1] > b[3] || a[3] < b[1]) {
            return false;
        }
        return true;
    }

    private int horizontalOverlap(Unit o) {
        int dx = this.posX - o.posX;
        // Sum of the half widths minus the centre distance. A positive result is the overlap
        // depth.
        return (((this.bounds[2] - this.bounds[0]) >> 1) + ((o.bounds[2] - o.bounds[0]) >> 1)) - Math.abs(dx);
    }

    private int verticalOverlap(Unit o) {
        int dy = this.posY - o.posY;
        int h1 = this.bounds[3] - this.bounds[1];
        int h2 = o.bounds[3] - o.bounds[1];
        // Equal y always reports no overlap.
        if (dy == 0) {
            return 0;
        }
        if (dy > 0) {
            return h1 - Math.abs(dy);
        }
        return h2 - Math.abs(dy);
    }

    private static boolean containsPoint(short[] r, int x, int y) {
        if (r[0] > x || r[2] < x || r[1] > y || r[3] < y) {
            return false;
        }
        return true;
    }

    private boolean takeHitFrom(Unit o, int cmd, boolean force) {
        // Overlap depth is moved into 1/256 fixed point. The extra push is 20 units (5120) while
        // in water and 10 units (2560) otherwise. Its sign moves this unit away from o.
        int xOff = horizontalOverlap(o) << 8;
        if (isInWater()) {
            xOff += 5120;
        } else {
            xOff += 2560;
        }
        if (this.posX <= o.posX) {
            xOff = -xOff;
        }
        if (isInWater()) {
            int yOff = verticalOverlap(o) << 8;
            yOff += 5120;
            if (this.posY <= o.posY) {
                yOff = -yOff;
            }
            // Within 5 units on an axis, that axis is not pushed at all.
            if (Math.abs(this.posX - o.posX) <= 5) {
                xOff = 0;
            }
            if (Math.abs(this.posY - o.posY) <= 5) {
                yOff = 0;
            }
            return pushAndDamage(xOff, yOff, cmd, force);
        }
        return pushAndDamage(xOff, 0, cmd, force);
    }

    private boolean pushAndDamage(int dx, int dy, int cmd, boolean force) {
        if (mode == 9 || Engine.getStat(3) <= 0) {
            return false;
        }
        // A stalled unit skips the order unless forced, yet still returns true. false comes only
        // from mode 9 or an empty counter 3.
        if (!isStalled() || force) {
            takeDamage(cmd, 30);
            stateArgs[0] = this.velocity[4] + dx;
            if (isInWater()) {
                stateArgs[1] = 33;
                stateArgs[2] = 13;
                stateArgs[3] = this.velocity[5] + dy;
            } else {
                stateArgs[1] = getStateAnim(9);
                stateArgs[2] = 0;
                stateArgs[3] = this.velocity[5];
            }
            setState(9);
        }
        return true;
    }

    /**
     * Orders are paid from counter 3. Nothing is charged while stalled or when in is 0.
     */
    private static void takeDamage(int in, int a) {
        if (!isStalled() && in != 0) {
            Engine.player.alpha = a;
            Engine.setStat(3, Engine.getStat(3) - Engine.scaleAmount(in, true), false);
        }
    }

    static final void addGlobalFlag(int f) {
        globalFlags |= f;
    }

    private static boolean isGlobalFlagSet(int f) {
        return (globalFlags & f) != 0;
    }

    private static void addPersistFlag(int f) {
        persistFlags |= f;
    }

    private void addFlag(int f) {
        this.effectId |= f;
    }

    private boolean testFlag(int f) {
        return (this.effectId & f) != 0;
    }

    private boolean consumeFlag(int f) {
        if ((this.effectId & f) == 0) {
            return false;
        }
        // f ^ -1 is ~f, so only the bits of f are cleared.
        this.effectId &= f ^ -1;
        return true;
    }

    private boolean isDead() {
        return Engine.getStat(3) <= 0;
    }

    final void die() {
        // The stop runs only if counter 3 still had something left.
        if (!isDead()) {
            Engine.setStat(3, 0, false);
            handleDeath();
        }
    }

    private void handleDeath() {
        if (Engine.player == this) {
            Engine.setStat(3, 0, false);
            setClampX(0, 0);
            setClampY(0, 0);
            resetVelocity();
            autoRun = false;
            Engine.setStat(2, 0, false);
            Engine.setFocus(-1);
            Engine.setMode(6);
            if (this.state == 0) {
                setNextState(inWater ? 33 : 7, 16777234);
                Engine.player.alpha = 0;
                addGlobalFlag(2);
                Engine.player.alpha = 30;
                Engine.pendingEvent = -1;
            } else {
                Engine.triggerEvent(18);
            }
            // -515 is ~514, which clears flag bits 2 and 512.
            this.flags &= -515;
            Engine.updateHud();
            clearEffect();
        } else {
            this.phase = 1;
        }
    }

    // 0: within the near range, 1: within the animation's range, 2: within the extended range, 3: out of range
    public static final int classifyPosition(int type, short[] r, int f, int target) {
        int hw = (r[2] - r[0]) >> 1;
        int hh = (r[3] - r[1]) >> 1;
        int cx = r[0] + hw;
        int cy = r[1] + hh;
        if (type == 51) {
            target = 1;
        }
        int dx = Engine.getTargetX(target) - cx;
        int dy = Engine.getTargetY(target) - cy;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int tw = UNIT_DEFS[UNIT_DEF_OFFSETS[type] + 0];
        int th = UNIT_DEFS[UNIT_DEF_OFFSETS[type] + 1];
        int bx = tw + 44;
        int by = th + 47;
        boolean tall = (f & 262144) != 0;
        // The outer limits are the animation size plus 44 and 47. Flag 262144 skips every vertical
        // test, so a "tall" unit is ranked by dx alone.
        if (dx - hw >= bx || !(tall || dy - hh < by)) {
            return 3;
        }
        if (dx - hw >= 88 || !(tall || dy - hh < 94)) {
            return dx - hw < tw ? (tall || dy - hh < th) ? 1 : 2 : 2;
        }
        return 0;
    }

    final void updateRangeClass() {
        boolean lowRank;
        int dx;
        int dy;
        // With flag 1024 set, lowRank means the unit's box overlaps the area x 0..176, y 32..220:
        // half the width is checked each side of posX, and the box spans posY - height up to posY.
        if ((this.flags & 1024) != 0) {
            int bw = getWidth();
            int bh = getHeight();
            lowRank = this.posX + (bw >> 1) > 0 && this.posX - (bw >> 1) < 176 && this.posY > 32 && this.posY - bh < 220;
            this.depth = lowRank ? 0 : 3;
        } else {
            short[] r = (this.state != 6 || this.hitBox == null) ? this.bounds : this.hitBox;
            int bw = (r[2] - r[0]) >> 1;
            int bh = (r[3] - r[1]) >> 1;
            int cx = r[0] + bw;
            int cy = r[1] + bh;
            // Kind 51 always measures against target 1; other kinds use their own typeParam as
            // the target index.
            int target = this.kind == 51 ? 1 : this.typeParam;
            dx = Engine.getTargetX(target) - cx;
            dy = Engine.getTargetY(target) - cy;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            lowRank = dx < bw + 88;
            // Flag 262144 drops the vertical test, so only horizontal distance decides the range.
            if ((this.flags & 262144) == 0) {
                lowRank = lowRank && dy < bh + 94;
            }
            int tw = UNIT_DEFS[UNIT_DEF_OFFSETS[this.kind] + 0];
            int th = UNIT_DEFS[UNIT_DEF_OFFSETS[this.kind] + 1];
            if (lowRank || (tw <= 88 && th <= 94)) {
                this.depth = lowRank ? 0 : 3;
            } else {
                boolean lodRange = dx < bw + tw;
                if ((this.flags & 262144) == 0) {
                    lodRange = lodRange && dy < bh + th;
                }
                this.depth = lodRange ? 1 : 3;
            }
        }
    }

    private boolean isPlayerRiding() {
        // Reads the player's flags rather than this unit's, so every unit gives the same answer.
        return (Engine.player.flags & 268435456) != 0;
    }

    final boolean isRidden() {
        return isPlayerRiding();
    }

    static final void copyRect(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
    }

    private static void setRect(short[] r, int x1, int y1, int x2, int y2) {
        r[0] = (short) x1;
        r[1] = (short) y1;
        r[2] = (short) x2;
        r[3] = (short) y2;
    }

    private static void offsetRect(short[] r, int x, int y) {
        r[0] = (short) (r[0] + x);
        r[1] = (short) (r[1] + y);
        r[2] = (short) (r[2] + x);
        r[3] = (short) (r[3] + y);
    }

    private int getWidth() {
        return this.bounds[2] - this.bounds[0];
    }

    final int getHeight() {
        return this.bounds[3] - this.bounds[1];
    }

    private static boolean isWorldFlagClear(int f) {
        return (worldFlags & f) == 0;
    }

    private static void addWorldFlag(int f) {
        worldFlags |= f;
    }

    /**
     * The mode parameter hides the static field of the same name. Only mode 1 code 2 and mode 3
     * codes 0 and 1 do anything.
     */
    final void handleCommand(int code, int xv, int yv, int mode) {
        switch (mode) {
            case 1:
                switch (code) {
                    case 2:
                        setState(0);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (code) {
                    case 0:
                        Engine.cursor = 0;
                        walkTo(xv, yv);
                        return;
                    case 1:
                        knockBack((short) xv, (short) yv);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // Scripted walk to world pixel (x, y): state 9 moves there with the walk animation, then the
    // player returns to idle.
    private void walkTo(int x, int y) {
        facingLeft = x < posX;
        stateArgs[0] = x << 8;
        stateArgs[1] = getStateAnim(1);
        stateArgs[2] = 0;
        stateArgs[3] = y << 8;
        setState(9);
    }

    // Scripted knock-back, as a hit gives: xv is the signed horizontal speed and yv the upward
    // speed, both 8.8.
    private void knockBack(short xv, short yv) {
        launch(xv < 0 ? -1 : 1, 9, Math.abs(xv), yv, 128, 512);
    }

    static final void resetSnapshots() {
        snapshotCount = 0;
    }

    /**
     * There is no bounds check. snapshotRects holds 32 slots, and a 33rd add throws
     * ArrayIndexOutOfBoundsException. The slot index is returned.
     */
    static final int addSnapshot(int x1, int y1, int x2, int y2, int id) {
        int i = snapshotCount * 4;
        snapshotRects[i + 0] = (short) x1;
        snapshotRects[i + 1] = (short) y1;
        snapshotRects[i + 2] = (short) x2;
        snapshotRects[i + 3] = (short) y2;
        snapshotIds[snapshotCount] = id;
        return snapshotCount++;
    }

    static final void loadSnapshot(int slot) {
        int i = slot * 4;
        // slot is reused as the loop index once the base offset has been taken from it.
        for (slot = 0; slot < 4; slot++) {
            loadedSnapshot[slot] = snapshotRects[i + slot];
        }
    }

    static final int findSnapshotSlot(int id) {
        // Ids of 0 or less are never found. With duplicate ids the earliest slot wins.
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < snapshotCount; i++) {
            if (snapshotIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static final void resetRegions() {
        // Only the count is reset; old entries stay in the arrays until overwritten.
        regionCount = 0;
    }

    /**
     * Holds 64 regions: 256 shorts for bounds and 64 ids in regionIds. Each bottom edge is also
     * reported to Engine.
     */
    static final int addRegion(short x1, short y1, short x2, short y2, short id) {
        int i = regionCount * 4;
        regionRects[i + 0] = x1;
        regionRects[i + 1] = y1;
        regionRects[i + 2] = x2;
        regionRects[i + 3] = y2;
        Engine.registerBottom(y2);
        regionIds[regionCount] = id;
        return regionCount++;
    }

    private static int regionLeft(int idx) {
        return regionRects[(idx * 4) + 0];
    }

    private static int regionTop(int idx) {
        return regionRects[(idx * 4) + 1];
    }

    private static int regionRight(int idx) {
        return regionRects[(idx * 4) + 2];
    }

    private static int regionBottom(int idx) {
        return regionRects[(idx * 4) + 3];
    }

    private static int findRegionSlot(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regionIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A grid keeps its broken cells across despawns in a region of its own, whose id is the grid's
     * uid: cell (i, j) is bit i * rows + j of the region's four shorts, so a grid has at most 64
     * cells. resetRegions drops them with the level.
     */
    private static void prepareRegions(int uid) {
        if (findRegionSlot(uid) < 0) {
            addRegion((short) 0, (short) 0, (short) 0, (short) 0, (short) uid);
        }
    }

    private void restoreTiles() {
        int base = findRegionSlot(frameCount) * 4;
        for (int i = 0; i < cellIndex.length; i++) {
            for (int j = 0, k = i * cellIndex[i].length; j < cellIndex[i].length; j++, k++) {
                if ((regionRects[base + (k >> 4)] >> (k & 15) & 1) != 0) {
                    cellIndex[i][j] = -3;
                }
            }
        }
    }

    private void saveTiles() {
        int base = findRegionSlot(frameCount) * 4;
        for (int i = 0; i < cellIndex.length; i++) {
            for (int j = 0, k = i * cellIndex[i].length; j < cellIndex[i].length; j++, k++) {
                if (cellIndex[i][j] < -1) {
                    regionRects[base + (k >> 4)] |= 1 << (k & 15);
                }
            }
        }
    }

    static final void resetWaypoints() {
        waypointCount = 0;
    }

    /**
     * Holds 256 sprites, each 5 ints, with ids in waypointIds. There is no bounds check past that.
     */
    static final int addWaypoint(int x, int y, int x2, int y2, int x3, int id) {
        int i = waypointCount * 5;
        waypointData[i + 0] = x;
        waypointData[i + 1] = y;
        waypointData[i + 2] = x2;
        waypointData[i + 3] = y2;
        waypointData[i + 4] = x3;
        waypointIds[waypointCount] = id;
        return waypointCount++;
    }

    private static void loadWaypoint(int slot) {
        int i = slot * 5;
        for (slot = 0; slot < 5; slot++) {
            loadedWaypoint[slot] = waypointData[i + slot];
        }
    }

    private void setCurrentWaypoint(int slot) {
        // Any slot outside 0..waypointCount-1 leaves counter at -1.
        this.counter = -1;
        if (isValidWaypoint(slot)) {
            this.counter = slot;
        }
    }

    private boolean isValidWaypoint(int slot) {
        return slot >= 0 && slot < waypointCount;
    }

    private boolean arrivedAtWaypoint(int slot) {
        loadWaypoint(slot);
        // Sprite coordinates are shifted left by 8 to match the 1/256 fixed point held in
        // velocity.
        int x = loadedWaypoint[0] << 8;
        int y = loadedWaypoint[1] << 8;
        if (this.kind == 11) {
            return passedPoint(x, y);
        }
        return arrivedAt(x, y);
    }

    /**
     * The dominant axis, or horizontal when abilityFlags bit 0 is set, decides whether the unit is
     * heading away from the target. If it is, both speeds are reset so the next step lands on x,y.
     * It reports arrival only when the whole-unit position equals the target.
     */
    private boolean arrivedAt(int x, int y) {
        boolean turn = false;
        int rxm = x - (this.velocity[4] + this.velocity[2]);
        int rym = y - (this.velocity[5] + this.velocity[3]);
        if (Math.abs(rxm) >= Math.abs(rym) || (this.abilityFlags & 1) != 0) {
            if (this.velocity[2] > 0 && rxm < 0) {
                turn = true;
            }
            if (!(this.velocity[2] >= 0 || rxm <= 0 || turn)) {
                turn = true;
            }
        } else {
            if (this.velocity[3] > 0 && rym < 0) {
                turn = true;
            }
            if (!(this.velocity[3] >= 0 || rym <= 0 || turn)) {
                turn = true;
            }
        }
        if (turn) {
            this.velocity[2] = x - this.velocity[4] - this.velocity[0];
            this.velocity[3] = y - this.velocity[5] - this.velocity[1];
        }
        if ((this.posX << 8) == x && (this.posY << 8) == y) {
            return true;
        }
        return false;
    }

    /**
     * Used for kind 11. A reversal on the dominant axis returns true. It also returns true once
     * both the speed and the remaining distance on that axis are zero.
     */
    private boolean passedPoint(int x, int y) {
        boolean turn = false;
        int rxm = x - this.velocity[4];
        int rym = y - this.velocity[5];
        if (Math.abs(rxm) >= Math.abs(rym) || (this.abilityFlags & 1) != 0) {
            if (this.velocity[2] > 0 && rxm < 0) {
                turn = true;
            }
            if (this.velocity[2] < 0 && rxm > 0) {
                turn = true;
            }
            if (this.velocity[2] != 0 || rxm != 0) {
                return turn;
            }
            return true;
        }
        if (this.velocity[3] > 0 && rym < 0) {
            turn = true;
        }
        if (this.velocity[3] < 0 && rym > 0) {
            turn = true;
        }
        if (this.velocity[3] != 0 || rym != 0) {
            return turn;
        }
        return true;
    }

    /**
     * velocity holds [0],[1] offset, [2],[3] speed and [4],[5] position, each x then y. The step
     * lands at speed + position + offset. With correct set, a step that would pass pos is cut to
     * land on it; otherwise that overshoot returns true. A zero speed also counts as done.
     */
    private boolean checkAxis(int pos, int speedIdx, int originIdx, boolean correct) {
        if (this.velocity[speedIdx] == 0) {
            return true;
        }
        int secIdx = speedIdx == 2 ? 0 : 1;
        int next = (this.velocity[speedIdx] + this.velocity[originIdx]) + this.velocity[secIdx];
        if (this.velocity[speedIdx] < 0 && next < pos) {
            if (correct) {
                this.velocity[speedIdx] = (pos - this.velocity[originIdx]) - this.velocity[secIdx];
            } else {
                return true;
            }
        }
        if (this.velocity[speedIdx] > 0 && next > pos) {
            if (!correct) {
                return true;
            }
            this.velocity[speedIdx] = (pos - this.velocity[originIdx]) - this.velocity[secIdx];
        }
        if (pos == this.velocity[originIdx]) {
            return true;
        }
        return false;
    }

    private boolean checkHorizontal(int pos, boolean correct) {
        return checkAxis(pos, 2, 4, correct);
    }

    private boolean checkVertical(int pos, boolean correct) {
        return checkAxis(pos, 3, 5, correct);
    }

    private static int findWaypointSlot(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < waypointCount; i++) {
            if (waypointIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int waypointLink(int idx) {
        return loadedWaypoint[2];
    }

    static final void resumeControl() {
        // When autoRun is set, the charge enters state 17 at speed 1536; otherwise the player returns
        // to state 0.
        if (autoRun) {
            stateArgs[0] = 1536;
            Engine.player.setState(17);
            return;
        }
        Engine.player.setState(0);
    }

    final void handleAutoRun(int mode) {
        if (mode == 1) {
            int move = stateArgs[0];
            // In mode 1 a held key changes the stored speed by 4 units (1024) either way.
            if (Engine.isKeyDown(4240)) {
                move -= 1024;
            } else if (Engine.isKeyDown(8768)) {
                move += 1024;
            }
            setClampX(move, move);
        } else if (mode == 0) {
            // In mode 0 the facing follows the sign of the stored speed.
            facingLeft = stateArgs[0] < 0;
            setClampX(stateArgs[0], stateArgs[0]);
        }
    }

    private void launch(int side, int anim, int xv, int yv, int xo, int yo) {
        // Does nothing once counter 3 is spent. Side -1 throws the unit left; the offset always
        // opposes the throw.
        if (Engine.getStat(3) <= 0) {
            return;
        }
        if (side == -1) {
            this.velocity[2] = -xv;
            this.velocity[0] = xo;
            setClampX(-xv, 0);
        } else {
            this.velocity[2] = xv;
            this.velocity[0] = -xo;
            setClampX(0, xv);
        }
        this.velocity[3] = -yv;
        this.velocity[1] = yo;
        setClampY(-yv, yv);
        stateArgs[0] = anim;
        setState(10);
    }

    private void handleKnockback(int delay) {
        if (delay == 1) {
            if (isOnFloor()) {
                resumeControl();
                return;
            }
            return;
        }
        if (delay == 0) {
            setAnim(stateArgs[0]);
            endStep();
            resetSearch();
        } else if (delay == 2) {
            resetVelocity();
        }
    }

    private void handleCrouch(int delay) {
        if (delay == 1) {
            if (tryStandUp()) {
                Engine.onCrouch();
            } else if (trySlide()) {
            } else {
                if (tryDropOrSlide(false, false)) {
                } else {
                    if (!tryTurn() && hasAction(3) && canAct()) {
                        if (classifySlope() == 0 || this.facingLeft == Engine.inputLeft) {
                            stateArgs[0] = 3072;
                            setState(15);
                        } else {
                            return;
                        }
                    }
                    return;
                }
            }
        } else if (delay == 0) {
            resetVelocity();
            endStep();
        }
    }

    private void extendDash() {
        // The stored value never drops below stateTicks + 4, which keeps state 6 from starting
        // right away.
        int limit = stateTicks + 4;
        if (stateArgs[0] < limit) {
            stateArgs[0] = limit;
        }
    }

    private void handleDash(int delay) {
        if (delay != 1) {
            if (delay == 0) {
                stateArgs[0] = 10;
                // Entry clears bit 1, so the reversal during the update fires only if the bit is
                // set again later.
                consumeFlag(1);
                int dir = this.facingLeft ? -3072 : 3072;
                setClampX(dir, dir);
                // Sizes the box to 18 by 47 around its centre, keeping the bottom edge.
                resizeBounds(18, 47);
            }
        } else if (!tryStartFall() && !tryTurnAttack() && !tryDropOrSlide(false, false)) {
            if (!hasAction(128) && hasAction(256)) {
                setState(6);
            } else if (canJump()) {
                startJumpArc(42, 99);
            } else if (stateTicks >= stateArgs[0]) {
                setState(6);
            } else {
                int dir = this.facingLeft ? -3072 : 3072;
                if (consumeFlag(1)) {
                    Engine.player.setAnim(4);
                    extendDash();
                    dir = this.facingLeft ? 256 : -256;
                    this.flags &= -65;
                }
                setClampX(dir, dir);
                applyBoostOffset();
                if (hitsWall()) {
                    launch(this.facingLeft ? 1 : -1, 16, 2048, 3072, 0, 512);
                    Engine.shake(3);
                }
            }
        }
    }

    private void handleFall(int delay) {
        if (delay == 1) {
            if (tryPound()) {
                return;
            }
            if (tryWalk(1792, 1792, false, true)) {
                this.velocity[0] = this.facingLeft ? -256 : 256;
            }
            if (isOnFloor()) {
                spawnEffect(12, 11, 57344);
                if (stateTicks > 12) {
                    Engine.shake(12);
                }
                if (!tryTurn() && hasAction(3)) {
                    setState(1);
                } else if (this.velocity[2] == 0) {
                    setClampX(0, 0);
                    setState(0);
                } else {
                    // Horizontal speed is held to ±256 before state 6.
                    this.velocity[2] = Engine.clamp(this.velocity[2], -256, 256);
                    setState(6);
                }
            }
        } else if (delay == 0) {
            endStep();
            resizeBounds(18, 47);
        } else if (delay == 2) {
            this.velocity[3] = 0;
        }
    }


	private void handleFly(int state) {
		if (state == 1) {
			if (hasAction(1)) {
				facingLeft = true;
			} else if (hasAction(2)) {
				facingLeft = false;
			}
			if (hasAction(3)) {
				velocity[0] = facingLeft ? -768 : 768;
			} else {
				velocity[0] = 0;
				velocity[2] = 0;
			}
			// A countdown of 0 or -1 at entry ends the state on the first update.
			countdown--;
			if (countdown <= 0) {
				setState(0);
				return;
			}
		} else if (state == 0) {
			abilityFlags &= ~1;
			velocity[0] = facingLeft ? -768 : 768;
			velocity[1] = -512;
			velocity[3] = 0;
			velocity[2] = 0;
			setClampX(-1536, 1536);
			setClampY(-1280, -512);
		} else if (state == 2) {
			Engine.setStat(2, 0, false);
			countdown = -1;
			resetVelocity();
			setClampY(-25600, 25600);
		}
	}

	private void handleDrag(int state) {
		if (state == 1) {
			int dx = stateArgs[0] - velocity[4];
			int dy = stateArgs[3] - velocity[5];
			// Each update closes half of the remaining distance on each axis, with at least 256 in
			// the direction of the difference. For example, dx=1000 moves 500 and dx=300 moves
			// 256. A difference of 0 counts as positive.
			velocity[2] = dx / 2;
			velocity[3] = dy / 2;
			if (Math.abs(velocity[2]) < 256) {
				velocity[2] = (dx < 0 ? -256 : 256);
			}
			if (Math.abs(velocity[3]) < 256) {
				velocity[3] = (dy < 0 ? -256 : 256);
			}
			// The target is overwritten after this update's speed is set, so the next update sees
			// no distance left.
			if ((flags & 0x10000000) != 0) {
				stateArgs[0] = velocity[4];
				stateArgs[3] = velocity[5];
			}
			boolean hx = checkHorizontal(stateArgs[0], true)
					|| (contactFlags & 4) != 0 || consumeFlag(16);
			boolean vy = checkVertical(stateArgs[3], true)
					|| (contactFlags & 8) != 0 || consumeFlag(32);
			// Both axes must be done and the animation finished. A stateArgs[2] of 0 means no
			// follow-up state, so a charge starts instead.
			if (hx && vy && isFinished()) {
				if (stateArgs[2] == 0) {
					resumeControl();
				} else {
					setState(stateArgs[2]);
				}
			}
		} else if (state == 0) {
			resetTargets();
			abilityFlags &= ~0x201;
			setAnim(stateArgs[1]);
			resetVelocity();
			setClampX(-4096, 4096);
			setClampY(-4096, 4096);
			endStep();
		} else if (state == 2) {
			velocity[2] = 0;
		}
	}

	public final void restart() {
		resetState();
		Engine.setStat(3, Engine.getStat(7), false);
		// getLives returns stat 5, so each restart lowers it by one.
		Engine.setStat(5, Engine.getStat(5) - 1, false);
		unblockActions(Integer.MAX_VALUE);
		// resetState cleared the ability flags and the player died in state 0: it enters idle
		// afresh so that the entry sets them again.
		mode = -1;
		setState(0);
	}

	public final int getLives() {
		return Engine.getStat(5);
	}

	private void endStep() {
		if (hasClaimedTarget()) {
			resetIfChasing();
		}
		if (carried != null) {
			// The carried unit is marked before the reference is dropped.
			carried.flags |= 0x20000;
			carried.phase = 27;
			carried = null;
		}
		unblockActions(Integer.MAX_VALUE);
		if (mode == 1) {
			setAnim(pickWalkAnim(0));
		} else if (mode == 0) {
			setAnim(pickIdleAnim());
		}
	}

	private void handleIdle(int state) {
		if (state == 1) {
			if (tryStartFall()) {
				return;
			}
			if (tryGrabAction()) {
				return;
			}
			if (trySlide()) {
				return;
			}
			if (tryThrow()) {
				return;
			}
			if (canJump()) {
				startJump(99);
				return;
			}
			if (!tryTurn() && hasAction(3075)) {
				setState(1);
				return;
			}
			int idleAnim = getStateAnim(0);
			// The idle animation replays every 120 ticks of counter. Tick 0 is skipped.
			if (animId == idleAnim && stateTicks > 0 && stateTicks % 120 == 0 && !Engine.isInputSuppressed()) {
				playAnim(1, idleAnim, false);
			}
		} else if (state == 0) {
			inWater = false;
			setAnim(pickIdleAnim());
			resetVelocity();
			setClampX(0, 0);
			setClampY(-25600, 25600);
			resizeBounds(18, 47);
		}
	}

	private void handleSkid(int state) {
		if (state == 1) {
			if (tryStartFall()) {
				return;
			}
			if (tryGrabAction()) {
				return;
			}
			if (tryDropOrSlide(false, false)) {
				return;
			}
			if (canJump()) {
				startJump(99);
				return;
			}
			if (!tryTurn() && hasAction(3)) {
				setState(1);
				return;
			}
			if (velocity[2] > 0) {
				// Each update accelerates 256 against the motion, capped at ±2048. The state ends
				// at 1024 or less, or when the edge cell lacks bit 8.
				velocity[0] -= 256;
				if (velocity[0] < -2048) {
					velocity[0] = -2048;
				}
			} else {
				velocity[0] += 256;
				if (velocity[0] > 2048) {
					velocity[0] = 2048;
				}
			}
			if (Math.abs(velocity[2]) <= 1024) {
				setState(0);
				return;
			}
			if ((cellFlags(edgeX(1), edgeY(2)) & 8) == 0) {
				setState(0);
				return;
			}
		} else if (state == 0) {
			if (velocity[2] > 0) {
				velocity[0] = -128;
				// The lower clamp of 1024 matches the exit threshold in the update.
				setClampX(1024, velocity[2]);
			} else {
				velocity[0] = 128;
				setClampX(velocity[2], -1024);
			}
		}
	}

	// Table entry times a factor with 8 fraction bits; missing entries count as 0.
	private int tableScale(int[] table, int i, int scale) {
		int v = 0;
		if (i < table.length) {
			v = table[i];
		}
		// A scale of 256 means 1.0, e.g. v=1000 and scale=512 gives 2000. The arithmetic shift
		// rounds negative products toward minus infinity, so -1 becomes -1, not 0.
		return v * scale >> 8;
	}

	private void applyCurveSpeed(boolean turning) {
		int s = (!turning && !fastJumpY) ? stateArgs[3] : stateArgs[4];
		velocity[3] = tableScale(curve, curveIndex, s);
	}

	private void applyTurnRate(boolean turning) {
		if (stateArgs[1] == 2201
				&& stateArgs[2] == 2201
				&& stateArgs[0] != 0) {
			if (velocity[3] < 0) {
				if (turning) {
					velocity[0] = 0;
				}
			} else {
				if (turning) {
					velocity[0] = 0;
				} else {
					velocity[0] = -(768 * stateArgs[0]);
				}
			}
			int base = (turning || fastJumpX) ? stateArgs[2] : stateArgs[1];
			// The range excludes -256..256, so the unit keeps moving in the sign of
			// stateArgs[0].
			int bv = Engine.clamp(base + baseOffset, -3072, 3072);
			if (stateArgs[0] < 0) {
				setClampX(-bv, -256);
			} else if (stateArgs[0] > 0) {
				setClampX(256, bv);
			}
		} else {
			velocity[2] = (turning || fastJumpX) ? stateArgs[2] : stateArgs[1];
			velocity[2] += baseOffset;
			// stateArgs[0] acts as the direction factor, and 0 gives no horizontal speed.
			velocity[2] *= stateArgs[0];
			velocity[0] = 0;
		}
	}

	private void handleJump(int state) {
		if (state == 1) {
			Engine.cameraMode = 8;
			if (tryPound()) {
				return;
			}
			boolean turning = hasAction(0x80004 | (
					stateArgs[0] == 0 ? 0
							: stateArgs[0] < 0 ? 8 : 16));
			if (animId == 9 || animId == 19) {
				turning = true;
			}
			boolean jumpCancel;
			// fallLatched latches. Once set, the rest of the state runs the fall branch below.
			// jumpCancel is assigned whenever the outer test runs, so the read just below is
			// defined.
			if (!fallLatched && ((jumpCancel = hitsCeiling()) || (stateTicks >= 3 && !turning))) {
				if (jumpCancel) {
					velocity[3] = 0;
				}
				fallLatched = true;
			}
			if (fallLatched) {
				if (stateArgs[0] < 0) {
					setClampX(-stateArgs[1], -256);
				} else if (stateArgs[0] > 0) {
					setClampX(256, stateArgs[1]);
				}
				velocity[0] = -(512 * stateArgs[0]);
				velocity[1] = 768;
				if (tryWalk(1792, 1792, false, true)) {
					velocity[0] = (facingLeft) ? -256 : 256;
					stateArgs[0] = 0;
					if (hasAction(524316)) {
						setModeBit();
					}
				}
			} else {
				applyTurnRate(turning);
				applyCurveSpeed(turning);
			}
			// This is the index into curve for the next update. The state ends once it passes
			// curveLength, which entry sets to curve.length.
			curveIndex++;
			if (velocity[3] > 0 && stateArgs[5] == -1) {
				setAnim(10);
			}
			if (velocity[3] < 0 && hitsCeiling()) {
				// Multiplying by 192 and shifting by 8 keeps 75% of the horizontal speed, e.g.
				// 2048 becomes 1536.
				velocity[2] = (velocity[2] * 192) >> 8;
				setClampY(0, 25600);
			}
			if (curveIndex > curveLength || (velocity[3] > 0 && (contactFlags & 0x100000) != 0)) {
				if (!isOnFloor()) {
					setState(2);
				} else {
					spawnEffect(12, 11, 57344);
					if (!tryTurn() && hasAction(3)) {
						setState(1);
						return;
					}
					if (velocity[2] == 0) {
						setClampX(0, 0);
						setState(0);
					} else {
						velocity[2] = Engine.clamp(velocity[2], -256, 256);
						setState(6);
					}
				}
			}
		} else if (state == 0) {
			setClampX(0, 0);
			if (stateArgs[5] != -1) {
				setAnim(stateArgs[5]);
			}
			resetTargets();
			setModeBit();
			fastJumpX = false;
			fastJumpY = false;
			fallLatched = false;
			// Entering faster than 1792 switches both helpers to their alternate parameters.
			if (Math.abs(velocity[2]) > 1792) {
				fastJumpX = true;
				fastJumpY = true;
			}
			curve = Engine.jumpCurve;
			baseOffset = Math.abs(velocity[2]);
			if (baseOffset > 0) {
				baseOffset = 0;
			}
			curveIndex = 0;
			curveLength = curve.length;
			abilityFlags &= ~1;
			velocity[0] = 0;
			velocity[1] = 0;
			if (stateArgs[1] == 2201 && stateArgs[2] == 2201) {
				velocity[2] = 2201 * stateArgs[0];
			} else {
				setClampX(-25600, 25600);
			}
			applyCurveSpeed(true);
			applyTurnRate(true);
			// Entry has already used index 0, so the first update reads index 1.
			curveIndex++;
			Engine.cameraMode = 8;
			setClampY(-25600, 25600);
			endStep();
		} else if (state == 2) {
			Engine.cameraMode = 0;
			if (fallLatched) {
				clearModeBit();
			}
		}
	}

	private void handlePound(int state) {
		if (state == 1) {
			if (isOnFloor()) {
				addGlobalFlag(1);
				if (blocker != null) {
					blocker.addFlag(131072);
				}
				if (cellOwner != null) {
					cellOwner.addFlag(131072);
				}
				setNextState(20, 0);
				spawnEffect(28, 1, 8192);
				Engine.playSound(sprite.getSound(20));
			} else if (lastHitId != -1 && cellOwner == null) {
				setState(2);
			}
		} else if (state == 0) {
			lastHitId = -1;
			setClampX(0, 0);
			velocity[3] = 6400;
		} else if (state == 2) {
			velocity[3] = 0;
		}
	}

	private void startTrick() {
		lastComboHit = -1;
		if (lastSpawned != null && lastSpawned.animData != null
				&& lastSpawned.animData[2] > 0
				&& lastSpawned.animData[2] < 3) {
			// animData[2] of 1 or 2 starts at combo step 2 or 1, so fewer steps remain. Any other
			// value starts at step 0.
			comboStep = 3 - lastSpawned.animData[2];
		} else {
			comboStep = 0;
		}
		Engine.shake(3);
		setState(11);
	}

	private boolean advanceTrick() {
		if (comboArmed && hasClaimedTarget()) {
			// comboStep indexes comboAnims, comboHitTicks and comboEffects, which all have length 3.
			// Stopping at 3 keeps the re-entered state in range.
			comboStep++;
			if (comboStep >= comboAnims.length) {
				return false;
			} else {
				setState(11);
				return true;
			}
		}
		return false;
	}

	private void handleTrick(int state) {
		if (state == 1) {
			if (Engine.isKeyPressed(65568)) {
				comboArmed = true;
			}

			if (hasClaimedTarget()) {
				if (loopTicks == comboHitTicks[comboStep]) {
					// lastComboHit limits the flag and effect to once per combo step. startTrick
					// resets it to -1.
					if (comboStep != lastComboHit) {
						lastSpawned.addFlag(2048);
						lastComboHit = comboStep;
						createWithLayer(Engine.getAnimation(10, 2), 32 + comboStep,
								lastSpawned.posX, lastSpawned.posY,
								11, 8192)
								.setFlipped(facingLeft);
					}
					resetTargets();
				}
			} else if (isFaced()) {
				commitBest();
			}
			if (isFinished() && !advanceTrick()) {
				resetTargets();
				setState(0);
			}
		} else if (state == 0) {
			setClampX(-1792, 1792);
			if (lastSpawned != null) {
				int ox = (posX < lastSpawned.posX ?
						lastSpawned.bounds[0] - bounds[2] : lastSpawned.bounds[2] - bounds[0]);
				int dy = Math.abs(this.posY - lastSpawned.posY);
				int oy = posY;
				// The ground is only rescanned when the two heights differ by more than 2.
				if (dy > 2) {
					oy = scanDown(posX + ox, bounds[1], 8);
				}
				// Positions are whole units and velocities carry 8 fraction bits, hence the
				// shifts.
				setVelocity(ox << 8, (oy - this.posY) << 8);
			}
			resetVelocity();
			setAnim(comboAnims[comboStep]);
			int ai = comboEffects[comboStep];
			if (ai != -1) {
				spawnEffect(ai, 1, 24576);
			}

			comboArmed = false;
		} else if (state == 2) {
			velocity[0] = 0;
			velocity[2] = 0;
		}
	}

	private void handleSlide(int state) {
		if (state == 1) {
			int push = 0;
			boolean against = false;
			boolean grounded;
			if (grounded = isOnFloor()) {
				int surface;
				int speed;
				if ((surface = classifySlope()) == 0) {
					speed = -153;
					against = true;
				} else {
					// against is true when facing opposite to the slope. Then only a small -64
					// push applies. Flat ground (type 0) always counts as against.
					against = facingLeft != Engine.slopeLeft;
					if ((surface & 0x10000) != 0) {
						speed = against ? -64 : 1536;
					} else {
						speed = against ? -64 : 2048;
					}
				}
				push = facingLeft ? -speed : speed;
			}
			velocity[0] = push;
			if (against && Math.abs(velocity[2]) < 768) {
				velocity[2] = 0;
				setState(0);
				return;
			}
			if (Engine.isKeyPressed(16398) && grounded) {
				Engine.consumeInput();
				velocity[2] = 0;
				setState(0);
				return;
			}
			if (hitsWall()) {
				velocity[2] = 0;
				return;
			}
		} else if (state == 0) {
			int kick = facingLeft ? -stateArgs[0] : stateArgs[0];
			// The kick only raises the speed and never slows a faster entry.
			if (Math.abs(kick) > Math.abs(velocity[2])) {
				velocity[2] = kick;
			}
			// The clamp only allows motion in the facing direction.
			setClampX(facingLeft ? -3072 : 0, facingLeft ? 0 : 3072);
			resizeBounds(18, 30);
			endStep();
		} else if (state == 2) {
			resizeBounds(18, 47);
		}
	}

	private void handleSlopeRide(int state) {
		if (state == 1) {
			if (canJump()) {
				startJump(99);
				return;
			}
			if (velocity[2] > 0) {
				// Speed grows by stateArgs[0] per update toward the current motion, capped at
				// 1024.
				velocity[0] += stateArgs[0];
				velocity[0] = Engine.clamp(velocity[0], 0, 1024);
			} else {
				velocity[0] -= stateArgs[0];
				velocity[0] = Engine.clamp(velocity[0], -1024, 0);
			}
			int surface;
			if ((surface = classifySlope()) != 196611 && surface != 196612) {
				setState(6);
				return;
			}
		} else if (state == 0) {
			// Called before Engine.slopeLeft is read; its return value is not needed here.
			classifySlope();
			setPose(0);
			int lo = Engine.slopeLeft ? -stateArgs[2] : stateArgs[1];
			int hi = Engine.slopeLeft ? -stateArgs[1] : stateArgs[2];
			facingLeft = Engine.slopeLeft;
			setClampX(lo, hi);
			Engine.playSound(25);
		} else if (state == 2) {
			unblockActions(8);
			unblockActions(16);
		}
	}

	private void updateSwimEffect() {
		int anim = getEffectAnim();
		if (velocity[2] == 0 && velocity[3] == 0) {
			if (anim != 13 && anim != 18) {
				spawnEffect(17, 11, 0);
			}
		} else if (anim != 13 && anim != 18) {
			spawnEffect(18, 11, 0);
		}
	}

	private void handleSwim(int state) {
		if (state == 1) {
			int cell = cellOf(0, 1);
			// 1 << cell only uses the low 5 bits of cell. The masks select cells 12–13 (horizontal
			// push) and 10–11 (vertical push).
			boolean onX = ((1 << cell) & 0x3000) != 0;
			boolean onY = ((1 << cell) & 0xc00) != 0;
			if (!onX && !onY && hasAction(128)) {
				Engine.shake(3);
				setState(14);
				return;
			}
			setClampY(-1792, 1792);
			setClampX(-1792, 1792);
			if (onY) {
				setClampY(-3840, 3840);
				if (cell == 10) {
					velocity[1] = -1024;
				} else if (cell == 11) {
					velocity[1] = 1024;
				}
			} else if (hasAction(8192) && !onX) {
				velocity[1] = 512;
			} else if (hasAction(4096) && !onX) {
				velocity[1] = -512;
			} else {
				// With no input, the push is a sixth of the speed against the motion, e.g.
				// velocity[3]=1200 gives -200. Speeds of 128 or less are zeroed.
				boolean s = (velocity[3] > 0);
				int abs = Math.abs(velocity[3]);
				if (abs > 128) {
					velocity[1] = abs / 6;
					velocity[1] = (s ?
							-velocity[1] : velocity[1]);
				} else {
					velocity[1] = (velocity[3] = 0);
				}
			}
			if (onX) {
				setClampX(-3840, 3840);

				if (cell == 13) {
					velocity[0] = -1024;
				} else if (cell == 12) {
					velocity[0] = 1024;
				}
				// 3840 is exactly the clamp set just above.
				if (Math.abs(velocity[2]) == 3840
						|| !hasAction(61440)) {
					facingLeft = velocity[2] < 0;
				}
			} else if (hasAction(16384) && !onY) {
				facingLeft = true;
				velocity[0] = -512;
			} else if (hasAction(32768) && !onY) {
				facingLeft = false;
				velocity[0] = 512;
			} else {
				boolean s = (velocity[2] > 0);
				int abs = Math.abs(velocity[2]);
				if (abs > 128) {
					velocity[0] = abs / 6;
					velocity[0] = (s ?
							-velocity[0] : velocity[0]);
				} else {
					velocity[0] = (velocity[2] = 0);
				}
			}
			updateSwimEffect();
			// Only cell 31 lets the unit leave through startSurfaceJump.
			if (cellOf(0, 0) != 31) {
				return;
			}
			if (velocity[3] <= 0 && hasAction(524316)) {
				inWater = false;
				clearEffect();
				startSurfaceJump();
				return;
			}
		} else if (state == 0) {
			setAnim(32);
			abilityFlags &= ~1;
			setClampX(-1792, 1792);
			setClampY(-1792, 1792);

			resizeBounds(18, 25);
			Engine.playSound(41);
			endStep();
		}
	}

	private void handleSwimDash(int state) {
		if (state == 1) {
			// The state ends after counter reaches 12, or earlier while the input away from the
			// facing is held. In handleSwim, 16384 means left and 32768 means right.
			int key = facingLeft ? 32768 : 16384;
			if ((contactFlags & 4) != 0
					&& (contactFlags & 0x10) == 0) {
				resetVelocity();
			}
			if (stateTicks < 12 && !hasAction(key)) {
				return;
			}
			setState(13);
		} else if (state == 0) {
			abilityFlags &= ~1;
			resizeBounds(18, 25);
			Engine.playSound(41);
			resetVelocity();
			velocity[2] = (facingLeft ? -1536 : 1536);
			setClampX(-1536, 1536);
			setClampY(0, 0);
		}
	}

	private void handleSlowdown(int state) {
		if (state == 1) {
			if (hasAction(128) || hasAction(16384)) {
				idleCounter = 0;
				velocity[2] += (facingLeft ? -1280 : 1280);
				Engine.consumeInput();
			} else {
				// After idleLimit updates without input, speed decays by 256 per update toward 0
				// and never crosses it. Entry sets the static idleLimit to 2 and restarts the count.
				idleCounter++;
				if (idleCounter >= idleLimit) {
					if (facingLeft && velocity[2] < 0) {
						velocity[2] += Math.min(-velocity[2], 256);
					} else if (!facingLeft && velocity[2] > 0) {
						velocity[2] -= Math.min(velocity[2], 256);
					}
				}
			}
			updateSwimEffect();
			// A single shared marker follows the unit. Exit recycles it.
			if (current == null) {
				current = create(Engine.getAnimation(13, 2), 25, posX + 15,
						posY - 65, 1);
			} else {
				current.setPosition(posX + 15, posY - 65);
			}
		} else if (state == 0) {
			setAnim(32);
			abilityFlags &= ~1;
			setClampX(-2560, -1280);
			setClampY(0, 0);
			resizeBounds(18, 25);
			idleLimit = 2;
			idleCounter = 0;
			velocity[2] = -1280;
		} else if (state == 2) {
			Engine.playSound(9);
			Engine.setControlEnabled(true);
			if (current != null) {
				current.recycle();
				current = null;
			}
			clearEffect();
		}
	}

	/**
	 * handleAnimThen reads these: nextStateAnim is the animation and nextState the next state. The low 16 bits
	 * of nextState hold the state number, and bit 0x1000000 raises it as an event (Engine.triggerEvent) and enters idle.
	 */
	private void setNextState(int anim, int next) {
		nextStateAnim = anim;
		nextState = next;
		setState(18);
	}

	private void handleAnimThen(int state) {
		if (state == 1) {
			if (!isFinished()) {
				return;
			}
			int next = nextState & 0xffff;
			if (actionType == 3) {
				// Action types 3 and 4 need lastSpawned to be set.
				short cell = lastSpawned.getCell(0);
				resetTargets();
				claimBest(Engine.findUnit(cell), 4);
				commitBest();
				lastSpawned.checkAttack(this);
				lastSpawned.startHop(1);
			} else if (actionType == 4) {
				lastSpawned.checkAttack(this);
				resetTargets();
				setState(next);
				Engine.player.flags &= ~0x200000;
				unblockActions(Integer.MAX_VALUE);
			} else if ((nextState & 0x1000000) != 0) {
				Engine.triggerEvent(next);
				setState(0);
			} else {
				setState(next);
			}
		} else if (state == 0) {
			setAnim(nextStateAnim);
		}
	}

	private void applyBoostOffset() {
		int boost;
		if (Engine.isBoosting() && (boost = Engine.boostAmount) > 0) {
			// boost is shifted into the 8-fraction-bit velocity scale and only raises the lower
			// clamp.
			setClampX(velocity[6] + (boost << 8), velocity[7]);
		}
	}

	private void handleWalk(int state) {
		if (state == 1) {
			if (tryStartFall()) {
				return;
			}
			if ((inputMode & 2) != 0 && canJump()) {
				startJump(99);
				return;
			}
			if (!tryWalk(1024, 2304, true, false) && stateTicks >= 3) {
				// After 3 updates without a walk, the unit goes to state 6 if faster than 1280,
				// otherwise to 0. actionType 2 always goes to 0.
				int next = Math.abs(velocity[2]) <= 1280 ? 0 : 6;
				if (actionType == 2) {
					next = 0;
				}
				setState(next);
				return;
			}
			// Moving against the facing stops the unit outright.
			if (velocity[2] > 0 && facingLeft || velocity[2] < 0 && !facingLeft) {
				velocity[0] = 0;
				velocity[2] = 0;
			} else {
				velocity[0] += facingLeft ? -128 : 128;
			}
			applyBoostOffset();
			setAnim(pickWalkAnim(velocity[2]));
		} else if (state == 0) {
			velocity[2] = 0;
			velocity[0] = facingLeft ? -256 : 256;
			setClampX(-2304, 2304);
			setAnim(pickWalkAnim(0));
		}
	}

	private void handleMash(int state) {
		if (state == 1) {
			if (consumeFlag(2)) {
				setState(0);
				return;
			}
			if (consumeFlag(4)) {
				setNextState(39, 0);
				return;
			}
			if (Engine.isKeyJustPressed(32)) {
				lastSpawned.startBonusPhase();
			}
		} else if (state == 0) {
			setClampX(0, 0);
			// Stale flags are cleared on entry so only new ones trigger the update.
			consumeFlag(2);
			consumeFlag(4);
			int tx = lastSpawned.posX;
			int ty = lastSpawned.posY;
			// The shift binds looser than +, so this is (tx ± 1) << 8.
			moveTo(tx + (facingLeft ? 1 : -1) << 8, ty << 8);
		} else if (state == 2) {
			resetTargets();
		}
	}


    private boolean tryTurn() {
        if (!facingLeft && hasAction(0x400)) facingLeft = true;
        else if (facingLeft && hasAction(0x800)) facingLeft = false;
        else return false;
        return true;
    }

    final boolean isIdleState() {
        return mode == 0 || mode == 13;
    }

    private boolean hitsWall() {
        if ((contactFlags & 4) != 0) {
            // With contact bit 0x10 and a blocker present, the ledge counts only while the blocker
            // is in state 6 or 37.
            if ((contactFlags & 0x10) != 0 && blocker != null) {
                if (blocker.state != 6 && blocker.state != 37) return false;
            }
            return true;
        }
        return false;
    }

    private int pickIdleAnim() {
        return actionType == 2 ? 31 : getStateAnim(0);
    }

    private int pickWalkAnim(int vx) {
        if (actionType == 2) return 30;
        // A horizontal speed above 1664 in either direction always picks entry 2 unless actionType
        // is 2.
        return Math.abs(vx) > 1664 ? 2 : getStateAnim(1);
    }

    private boolean tryWalk(int vx, int vxFwd, boolean wall, boolean ground) {
        int leftFlag = ground ? 9 : 1;
        int rightFlag = ground ? 18 : 2;
        // When both directions are held, the sign of velocity[2] decides. At exactly 0 both are
        // true and left wins because it is tested first.
        final boolean leftHeld = hasAction(leftFlag) && (!hasAction(rightFlag) || velocity[2] <= 0);
        final boolean rightHeld = hasAction(rightFlag) && (!hasAction(leftFlag) || velocity[2] >= 0);

        if (leftHeld) {
            facingLeft = true;
            // Against a wall, a rightward velocity is kept as the upper bound instead of being
            // replaced by -vx.
            setClampX(-vxFwd, (velocity[2] > 0 && wall) ? velocity[2] : -vx);
            return true;
        }
        if (rightHeld) {
            facingLeft = false;
            setClampX((velocity[2] < 0 && wall) ? velocity[2] : vx, vxFwd);
            return true;
        }
        return false;
    }

    private boolean tryStartFall() {
        if ((contactFlags & 0x1) != 0 && (contactFlags & 0xc0) == 0 && (contactFlags & 0x100000) == 0) {
            velocity[3] = 0xf00;
            setState(2);
            return true;
        }
        return false;
    }

    /**
     * Only applies when bestCost is 1. Equal posX never counts as faced.
     */
    private boolean isFaced() {
        if (bestCost == 1) {
            if (mainBody.posX < posX && facingLeft) return true;
            if (mainBody.posX > posX && !facingLeft) return true;
        }
        return false;
    }

    private boolean tryTurnAttack() {
        if (hasAction(0x80) && isFaced()) {
            commitBest();
            startTrick();
            return true;
        }
        return false;
    }

    /**
     * Once flag 0x80 is held this returns true even when no branch acted, so the input is always
     * consumed.
     */
    private boolean tryGrabAction() {
        if (hasAction(0x80)) {
            if (hasClaimedTarget()) {
                if (actionType == 2) {
                    if (Engine.target != null && Engine.target.kind == 43 && !this.facingLeft) {
                        Engine.target.applyCommand(0, 27, 0);
                        Engine.target.children[0].abilityFlags &= ~4;
                        setCell(2, -1);
                    }
                    lastSpawned.startThrow(1, (facingLeft ? -1 : 1));
                    carried = null;
                    setNextState(29, 0);
                    resetSearch();
                    return true;
                }
            } else if (bestCost == 2) {
                commitBest();
                lastSpawned.attachToHolder(this);
                carried = lastSpawned;
                resetVelocity();
                setClampX(0, 0);
                setNextState(28, 0);
            } else if (bestCost == 0) {
                commitBest();
                lastSpawned.startBonusPhase();
                setState(16);
            } else if (!isFaced()) {
                setState(5);
            } else {
                commitBest();
                startTrick();
            }
            return true;
        }
        return false;
    }

    private static boolean isOnFloor() {
        return (contactFlags & 0x100000) != 0;
    }

    private boolean tryThrow() {
        if (hasAction(0x20)) {
            if (bestCost == 3) {
                commitBest();
                lastSpawned.startHop(0);
                blockActions(Integer.MAX_VALUE);
            } else {
                resizeBounds(18, 30);
                endStep();
                setNextState(11, 4);
            }
            return true;
        }
        return false;
    }

    private boolean dropThrough() {
        moveBy(0, 1024);
        setState(2);
        Engine.applyPending();
        return true;
    }

    private boolean canAct() {
        if (blocker != null) {
            return (blocker.flags & 0x8000) == 0;
        }
        return true;
    }

    /**
     * Every cell column the bounds span must hold a one-way tile (22 or 30) or air (31). Any other
     * tile blocks.
     */
    private boolean canDropThrough() {
        int left = bounds[0] >> 4;
        final int right = bounds[2] >> 4;
        int cy = edgeY(2);
        for (; left <= right; left++) {
            int t = Engine.tileAt(left, cy, 1);
            if (t == 22 || t == 30 || t == 31);
            else return false;
        }
        return true;
    }

    private boolean tryDropOrSlide(boolean hasDir, boolean dir) {
        boolean isDefending = false;
        if (hasAction(0x10000)) {
            // The assignment inside the condition records whether the blocker has flag 0x4000. In
            // state 8 that result is replaced by isRidden, and clearRiding runs either way.
            if (blocker != null && (isDefending = (blocker.flags & 0x4000) != 0) && blocker.state == 8) {
                isDefending = blocker.isRidden();
                blocker.clearRiding();
            }
            // dropThrough always returns true.
            if (isDefending || (blocker == null && canDropThrough())) return dropThrough();
            if (canAct()) {
                if (hasDir) facingLeft = dir;
                stateArgs[0] = 0xc00;
                setState(15);
                return true;
            }
        }
        return false;
    }

    private boolean trySlide() {
        if (hasAction(0x60000) && canAct()) {
            facingLeft = hasAction(0x20000);
            stateArgs[0] = 0xc00;
            setState(15);
            return true;
        }
        return false;
    }

    private boolean hasHeadroom() {
        // Insetting by one pixel keeps a bound lying exactly on a 16-pixel cell edge from sampling
        // the neighbouring column. Both corner cells one row above must be clear.
        final int left = (bounds[0] + 1) >> 4;
        final int right = (bounds[2] - 1) >> 4;
        final int top = (bounds[1] - 16) >> 4;
        int f = cellFlags(left, top);
        if ((f & 8) == 0 || (f & 0x40000000) != 0) {
            f = cellFlags(right, top);
            return ((f & 8) == 0 || (f & 0x40000000) != 0);
        }
        return false;
    }

    private boolean hitsCeiling() {
        return (contactFlags & 8) != 0 && (contactFlags & 0x100000) == 0 && (contactFlags & 0xc0) == 0;
    }

    private boolean tryStandUp() {
        if (hasHeadroom() && hasAction(0x40)) {
            resizeBounds(18, 47);
            setNextState(14, 0);
            return true;
        }
        return false;
    }

    private boolean tryPound() {
        if (hasAction(0x200)) {
            setNextState(18, 7);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for no horizontal push, otherwise -1 or 1. Only the last branch updates
     * facingLeft.
     */
    private int chooseFacing(boolean useVel) {
        if (hasAction(4)) return 0;
        int dir;
        if (hasAction(0x80004)) {
            boolean canTurn2 = false;
            if (hasAction(0x80000)) {
                int edge = edgeX(1);
                int ey = edgeY(0) + 1;
                int step;
                int f;
                // scan up to four cells above the edge for a blocking tile
                for (step = 0; step < 4 && (((f = cellFlags(edge, ey - step)) & 0x400008) == 0); step++);
                // step reaches 4 only if none of the four cells has bits 0x400008. The headroom
                // rectangle must then also be free of solids.
                canTurn2 = (step >= 4);
                if (canTurn2) {
                    setRect(scratchB, bounds[0], bounds[1] - getHeight(), bounds[2], bounds[1]);
                    canTurn2 = !Engine.overlapsSolid(scratchB);
                }
                if (blocker != null && (blocker.flags & 0x8000000) != 0) canTurn2 = false;
            }
            if ((velocity[2] == 0 || !useVel) && !canTurn2) return 0;
            dir = facingLeft ? -1 : 1;
        } else {
            dir = hasAction(8) ? -1 : 1;
            facingLeft = (dir == -1);
        }
        return dir;
    }

    private void startJump(int dir) {
        // 99 means pick a direction. The same sentinel is used by startJumpArc and startRun.
        stateArgs[0] = (dir != 99) ? dir : chooseFacing(true);
        stateArgs[1] = 0x899;
        stateArgs[2] = 0x899;
        stateArgs[3] = 0x99;
        stateArgs[4] = 0x100;
        stateArgs[5] = -1;
        Engine.triggerEffect(4);
        setNextState(3, 3);
        spawnEffect(6, 11, 0x6000);
    }

    /**
     * All six stateArgs are written before setState, because the entry event runs inside that
     * call.
     */
    private void startJumpArc(int vy, int dir) {
        stateArgs[0] = dir != 99 ? dir : (facingLeft ? -1 : 1);
        stateArgs[1] = 0xc00;
        stateArgs[2] = 0xc00;
        stateArgs[3] = 0xc0;
        stateArgs[4] = 0xc0;
        stateArgs[5] = vy;
        setState(3);
    }

    private void startSurfaceJump() {
        stateArgs[0] = chooseFacing(false);
        stateArgs[1] = 0x899;
        stateArgs[2] = 0x899;
        stateArgs[3] = 0x99;
        stateArgs[4] = 0x100;
        stateArgs[5] = -1;
        setState(3);
    }

    /**
     * Rounds health * 12 / 1000 to the nearest integer for non-negative health: 1000 gives 12, 250
     * gives 3. countdown is read back from the meter, so it follows whatever value the meter kept.
     */
    private void startFly(int health) {
        Engine.setStat(2, (health * 12 + 500) / 1000, false);
        countdown = Engine.getStat(2);
        setState(12);
    }

    private void startSpringJump(boolean isAir) {
        stateArgs[0] = isAir ? 0 : (facingLeft ? -1 : 1);
        stateArgs[1] = 0x800;
        stateArgs[2] = 0x800;
        stateArgs[3] = 0x133;
        stateArgs[4] = 0x133;
        stateArgs[5] = -1;
        Engine.triggerEffect(4);
        setState(3);
    }

    private void startRun(int turnDir) {
        // A zero player velocity counts as rightward.
        final int dir = (turnDir != 99) ? turnDir : (Engine.player.velocity[2] < 0 ? -1 : 1);
        launch(dir, 19, 0x800, 0xc00, 0, 0x200);
    }

    private void startSwim() {
        Engine.triggerEffect(9);
        setState(13);
        inWater = true;
        int wy = scanDown(posX, bounds[1], 0x800000);
        spawnEffectAt(13, posX, wy + 16, 11, 0xe000);
        velocity[3] = 0x400;
    }

    private int classifySlope() {
        // Returns 0 unless contact bit 0x40 or 0x80 is set, and also for codes outside the listed
        // ranges, such as 6 to 17.
        if ((contactFlags & 0xc0) == 0) return 0;
        int code = cellAtFeet(0);
        if (code >= 0 && code <= 3) return 0x10001;
        if (code >= 4 && code <= 5) return 0x30002;
        if (code >= 25 && code <= 28) return 0x30003;
        if (code >= 18 && code <= 19) return 0x30004;
        return 0;
    }

    private static boolean canJump() {
        return pendingDy == 0 && hasAction(0x8001c);
    }

    private static boolean isAttackOrPoundState() {
        return isAttackState() || mode == 7;
    }

    private static boolean isAttackState() {
        return mode == 5 || mode == 15 || mode == 14 || mode == 11;
    }

    static final boolean isInWater() {
        return Unit.inWater;
    }

    /**
     * The first argument selects the state and arg is the phase (0 enter, 1 tick, 2 exit). States
     * with no case, including the initial -1, do nothing.
     */
    private void dispatchStateEvent(int event, int arg) {
        switch (event) {
            case 0: handleIdle(arg); break;
            case 1: handleWalk(arg); break;
            case 10: handleKnockback(arg); break;
            case 12: handleFly(arg); break;
            case 11: handleTrick(arg); break;
            case 2: handleFall(arg); break;
            case 3: handleJump(arg); break;
            case 4: handleCrouch(arg); break;
            case 5: handleDash(arg); break;
            case 6: handleSkid(arg); break;
            case 17: handleAutoRun(arg); break;
            case 7: handlePound(arg); break;
            case 14: handleSwimDash(arg); break;
            case 15: handleSlide(arg); break;
            case 9: handleDrag(arg); break;
            case 16: handleMash(arg); break;
            case 8: handleSlopeRide(arg); break;
            case 18: handleAnimThen(arg); break;
            case 13: handleSwim(arg); break;
            case 20: handleSlowdown(arg); break;
        }
    }

    private void applyStateAnim(int key) {
        // Only stateAnims's length is checked, so stateEffects and stateEffectFlags must stay the same
        // length. Keys 18 and above skip the animation change, and a negative key would throw.
        if (key < stateAnims.length) {
            setAnim(getStateAnim(key));
            if (canReplaceEffect()) {
                int subId = getStateEffect(key);
                // Only keys 5 and 8 have a sub-effect. For other keys an existing effect is
                // cleared only if the attachedEffect carries draw flag 0x200000.
                if (subId != -1) {
                    spawnEffect(subId, 1, getStateEffectFlags(key));
                    return;
                }
                if (attachedEffect != null && (attachedEffect.drawFlags & 0x200000) != 0) {
                    clearEffect();
                }
            }
        }
    }

    private static int getStateAnim(int key) {
        return stateAnims[key];
    }

    private int getStateEffect(int key) {
        return stateEffects[key];
    }

    private int getStateEffectFlags(int key) {
        return stateEffectFlags[key];
    }

    /**
     * Order matters here. The exit event (phase 2) runs while mode still holds the old state, and
     * the entry event (phase 0) runs only after mode is updated. Re-entering the same state still
     * runs exit and entry, but it keeps abilityFlags and the current animation.
     */
    final void setState(int newState) {
        dispatchStateEvent(mode, 2);
        if (mode != newState) {
            abilityFlags = 16777731;
            applyStateAnim(newState);
        }
        mode = newState;
        // stateTicks counts ticks since the state was entered. It is reset here and bumped after
        // each tick event, so the first tick handler sees 0.
        stateTicks = 0;
        if (Engine.pendingEvent != 74 && newState != 3) {
            Engine.triggerEvent(9);
        }
        dispatchStateEvent(mode, 0);
    }

    private void tickState() {
        dispatchStateEvent(mode, 1);
        stateTicks++;
    }
}
