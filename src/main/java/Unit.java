import javax.microedition.lcdui.Graphics;

public final class Unit {
   static Unit current;
   /**
    * These static scratch rectangles are shared by every unit, so a value left in one by a call
    * cannot be relied on after another call that uses the same array.
    */
   static short[] srcRect = new short[4];
   static short[] dstRect = new short[4];
   static short[] tmpRect = new short[4];
   public int type;
   public int depth = 3;
   public int posX;
   public int posY;
   public short[] bounds = new short[4];
   public short[] hitBoxes;
   /**
    * Velocity/coordinate array.
    * Index 2-3: applied velocity X, Y
    */
   public int[] velocity;
   public int state;
   public boolean facingLeft;
   public static boolean paused;
   public int frame;
   public int frameCount;
   public int energy;
   public int kind;
   /**
    * Starting maximum for depth values.
    */
   public static short maxDepth = 9999;
   public int heading;
   private short[] cells;
   private int cellCount;
   public int[] commands = null;
   public Unit[] children = null;
   public int animId;
   public int animFrame;
   public int phase = 0;
   private int timer = 0;
   private int timerLimit;
   private Unit anchor;
   public int effectId = 1;
   static int unitCount;
   static int frameCounter = 0;
   public int clipX;
   public int clipY;
   public int clipW;
   public int clipH;
   public int[] animData;
   static int[] cameraState = new int[6];
   static int selectedIndex = -1;
   static int cameraX;
   static int cameraY;
   static int cameraSpeed;
   static int shakeTimer = 0;
   static int targetIndex = -1;
   static Unit mainBody;
   static int maxActions = 6;
   static Unit focusUnit;
   static int areaLeft;
   static int areaTop;
   static int areaRight;
   static int areaBottom;
   static int[] frameTable;
   static boolean keyLeft;
   static boolean keyRight;
   static boolean keyFire;
   static int pendingAction = -1;
   static int pendingTarget = -1;
   static int scrollX;
   static int scrollY;
   static int scrollStep;
   static int lastHitIndex = -1;
   static boolean actionActive;
   static boolean actionQueued = false;
   private static int overrideVx;
   private static int overrideVy;
   private short[] auxBounds = new short[4];
   private static short[] cacheRect = new short[4];
   private static boolean busy;
   private int abilityFlags;
   private static int contactFlags;
   private static int contactCount;
   private static Unit lastContact;
   private static Unit lastBlocker;
   private static int[] pathX = new int[4];
   private static int[] pathY = new int[4];
   private static short[] probeRect = new short[4];
   int gridX = -1;
   int gridY = -1;
   int cols;
   int rows;
   int anchorX;
   int anchorY;
   int rowSpan;
   int colSpan;
   boolean hasInput;
   Animation sprite;
   Unit next;
   static short[] frameData;
   /**
    * Fixed room for 32 units. poolSize counts the slots in use.
    */
   private static Unit[] pool = new Unit[32];
   private static int poolSize = 0;
   int lastAnim = -1;
   static Graphics canvas;
   boolean visible;
   private static int drawCount;
   /**
    * Shared default rectangle. Any code that writes into this array changes it for every later
    * reader.
    */
   private static final short[] defaultRect = {1, 1, 0, 0};
   private static int actionIndex = 0;
   private static int actionLimit = 3;
   static int actionType = -1;
   static int vKey;
   static int actionParam;
   /**
    * walkCycle and bobOffsets both have 12 entries.
    */
   public static int[] walkCycle = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
   public int walkStep = 0;
   private static int[] bobOffsets = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
   byte[][] tileMasks;
   private static short[] sortKeys;
   private static int[] sortOrder;
   private static int sortCount = 0;
   static short[] spriteOffsets;
   static byte[] mapData;
   static int tileCount = 0;
   /**
    * The search buffers have fixed sizes: 64 open nodes, 256 closed nodes and 1280 visit cells.
    * The cost arrays are sized separately from the lists.
    */
   private static int[] openList = new int[64];
   private static short[] openCost = new short[128];
   private static int openCount;
   public static short[] cacheFlags = new short[4];
   private static int closedCount = 0;
   private static short[] closedCost = new short[256];
   private static int[] nodeParent = new int[64];
   private static int[] closedList = new int[256];
   private static int[] visitMap = new int[1280];
   private static int visitCount;
   private static int[] neighbourCost = new int[5];
   static int[] behaviourBase = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
   static int[] behaviourAlt = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   static final int[] BEHAVIOUR_FLAGS = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   static int[] extraBehaviours = {25, 26, 27};
   static final int[] EXTRA_ALT = {-1, -1, 29};
   static int[] extraCounts = {2, 2, 1};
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
      // Saved before resetContacts can change it. The saved value is restored at the end, which
      // also discards any contact flags that the move itself set.
      final int cf = contactFlags;
      int mf = this.abilityFlags;
      int v1 = this.velocity[2];
      int v2 = this.velocity[3];
      // Bits 0x200 and 1 are cleared only while the move runs. The restore below brings back their
      // earlier state.
      this.abilityFlags &= ~0x200;
      this.abilityFlags &= ~1;
      // velocity[2..3] carries the requested speed only while resetContacts and moveBy run. For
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
      // contactFlags is read right after this call, so whatever state resetContacts leaves decides
      // which branch runs.
      this.resetContacts();
      if (contactFlags == 0) {
         // moveBy gets the original vx and vy, not the raised values. The 256 minimum shows only
         // through velocity[2..3] during the move.
         this.moveBy(vx, vy);
      } else {
         // Contact flags 4 and 8 replace the requested X and Y movement
         int moveX = vx;
         int moveY = vy;
         // Bit 4 swaps in overrideVx and bit 8 swaps in overrideVy. Each axis is decided on its
         // own, so one axis can use its override while the other keeps the requested value.
         if ((contactFlags & 4) != 0) {
            moveX = overrideVx;
         }
         if ((contactFlags & 8) != 0) {
            moveY = overrideVy;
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
}
