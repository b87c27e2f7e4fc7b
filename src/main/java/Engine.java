/*
 * Hosts the game state as static fields and drives it. loadLevel parses a text level resource into
 * tile layers, a flat unit-record table and Unit's regions, waypoints and snapshots, then creates
 * record 0 and streams in the records near the view. tick advances the counters and updates the
 * units from a copy of the unit list; units queued by release are removed only after that pass,
 * and then the camera moves, records that came into range are created and the death and game-over
 * countdowns run. paint draws the sky, the tiles, the units pass by pass in LAYERS order, the
 * encounter header, the HUD and any message. loadLevel, tick and paint all hold lock, so the loop
 * thread started by run and the display's paint calls never interleave.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game host: level data, unit registry, input, camera, stats, events and the frame loop that
 * drives {@link Unit}. Everything is static; the single instance is only the MIDP Canvas.
 * A test can run it without a display: {@code loadLevel(n)}, {@code setKey(bit, down)},
 * {@code tick()}.
 */
public class Engine extends Canvas implements Runnable {
    /**
     * Target length of one tick in milliseconds; run sleeps the rest of it after each tick and
     * repaint, but never less than 5 ms, so the game runs at about 12 ticks a second at most.
     */
    static final int TICK_MS = 83;
    /**
     * Draw passes in paint, in order: a unit is drawn in the pass equal to its typeParam (kind 51
     * always in pass 1), so a unit whose typeParam is not listed here is never drawn by that loop.
     */
    static final int[] LAYERS = {1, 10, 11, 12, 13};

    // ---- level and tile map ----
    static int level;
    /**
     * Map width in 16-px cells; a cell's index in every tile layer is row * mapCols + col.
     */
    static int mapCols;
    /**
     * Map height in cells; rows at or beyond it read as air through tileAt.
     */
    static int mapRows;
    /** Layers 0 (owner: unit slot + 1, 0 = none), 1 (collision), 3 (alternate collision; may alias 1). */
    static short[][] tiles = new short[4][];
    /**
     * Side result of tileAt: set on each read of layer 1 or 3 and true for tiles 18, 19 and
     * 25..28, so it describes only the last such cell read, including reads made by drawMap.
     */
    static boolean slopeLeft;
    /**
     * Left, top, right, bottom of the level in px, from the bounds line; the camera is clamped
     * inside it.
     */
    static short[] worldBounds = new short[4];
    static short[] arenaBounds = new short[4];
    /**
     * Lowest y reached so far; loadLevel starts it at worldBounds[3] and registerBottom only ever
     * raises it.
     */
    static int worldHeight;
    static int[] jumpCurve = new int[0];
    /**
     * Indexed by level - 1: loadLevel builds a table of n rows and fills only row n - 1, so other
     * levels' rows are null.
     */
    static byte[][] levelPatterns = new byte[1][];
    static byte[][] spawnPatterns = new byte[1][];
    static short[][] patternData = new short[0][];
    static short[][] pathTable = new short[0][];

    // ---- units ----
    static short[] records = new short[0];
    /**
     * recordOff[i] and recordLen[i] give the start and length of record i inside records.
     */
    static int[] recordOff = new int[0];
    static int[] recordLen = new int[0];
    static int recordCount;
    /**
     * Whether record i was near the view at the last streamIn; a record is created only on the
     * change from false to true.
     */
    static boolean[] inRange = new boolean[0];
    /**
     * Slots 0..recordCount-1 belong to the level records by index, and the 64 after them take
     * units made at run time; freeSlot clears one.
     */
    static Unit[] unitSlots = new Unit[0];
    /**
     * One past the highest slot in use, kept down by freeSlot and raised by addUnit.
     */
    static int activeCount;
    /**
     * Dense list of the first unitCount live units in creation order; addUnit doubles it when full
     * and applyReleases closes the gaps.
     */
    static Unit[] units = new Unit[64];
    static int unitCount;
    static Unit player, companion, target;
    /**
     * Units queued by release; they are destroyed and removed from units only in applyReleases,
     * after the tick's update pass, so the list tick iterates does not shift under it.
     */
    static Vector releases = new Vector();

    // ---- stats and HUD ----
    static int[] statValues = new int[16];
    /**
     * Ticks left in each stat's HUD flash; setStat with pickup sets 12 and tick counts it down.
     */
    static int[] statMarks = new int[16];
    /**
     * Counters: 0 counts throws (onThrow), 1 counts crouches (onCrouch).
     */
    static int[] stats = new int[10];
    /**
     * Copy of statValues taken by updateHud once a tick; drawHud reads only this copy.
     */
    static int[] hud = new int[16];

    // ---- input ----
    static int keysDown, keysLatched, keysPressed, keysConsumed;
    /**
     * Facing chosen by readInput from the direction keys; it keeps its value while no direction
     * key is down.
     */
    static boolean inputLeft;
    static int gameFlags;
    static boolean controlEnabled = true;

    // ---- camera and drawing ----
    static int cameraX, cameraY, cameraMode, viewMode, horizonY;
    /**
     * scrollDx and verticalShift are set by updateLayers each tick; shakeLeft is the remaining
     * shake length and lastCameraX the camera x at the previous updateLayers.
     */
    static int scrollDx, verticalShift, shakeLeft, lastCameraX;
    static int focus;
    /**
     * The play area below the 32-px HUD strip: x, y, width, height as passed to setClip.
     */
    static int[] defaultClip = {0, 32, 176, 188};
    /**
     * The whole 176 x 220 screen.
     */
    static int[] screenClip = {0, 0, 176, 220};
    /**
     * Shared output of loadFrameRect: x, y, w, h of the last frame asked for.
     */
    static short[] frameRect = new short[4];
    /**
     * Sheets by id * 16 + variant; a sheet that failed to load is stored as its own Integer key so
     * it is not read again.
     */
    static Hashtable animations = new Hashtable();

    // ---- events and game state ----
    static Hashtable switches = new Hashtable();
    static int[] cellTable = new int[64];
    static boolean canCarry;
    /**
     * Last event code given to triggerEvent, or -1 when none is waiting for applyPending.
     */
    static int pendingEvent = -1;
    /**
     * 1 or -1 shows the encounter header and lets the camera use arena bounds (hasHeader);
     * loadLevel resets it to 99 and endEncounter sets 66.
     */
    static int encounterState = 99;
    static int mode;
    static int scriptValue;
    static boolean frozen;
    static int timer;
    static int cursor;
    static int animNormal = 4, animHeavy = 7;
    static int boostAmount;
    /**
     * Tick countdowns: cueTicks and deathTicks hold AI through isPaused, gameOverTicks runs before
     * the level reloads and messageTicks clears the message when it ends.
     */
    static int cueTicks, deathTicks, gameOverTicks, messageTicks;
    static String message;
    static int tickCount;
    static boolean paused;

    // ---- sound ----
    static Hashtable sounds = new Hashtable();
    /**
     * The looping player started by schedule, or null; playSound never restarts it.
     */
    static Player music;

    /**
     * Held by loadLevel, tick and paint so that the loop thread and the display thread never
     * change and draw the state at once.
     */
    static final Object lock = new Object();
    private boolean running;

    /**
     * Full-screen mode gives the 176 x 220 area that the fixed clip rectangles assume.
     */
    Engine() {
        setFullScreenMode(true);
    }

    // =============================== level and tiles ===============================

    static boolean onMap(int col, int row) {
        return col >= 0 && row >= 0 && col < mapCols && row < mapRows;
    }

    static int tileAt(int col, int row, int layer) {
        // Reads outside the map return 31, the air tile, so units can move past the map edges
        // without a blocking cell.
        int t = onMap(col, row) ? tiles[layer][row * mapCols + col] : 31;
        if (layer == 1 || layer == 3) {
            // Only the collision layers update slopeLeft; slopeY mirrors its x offset for the same
            // tile ids.
            slopeLeft = t == 18 || t == 19 || (t >= 25 && t <= 28);
        }
        return t;
    }

    static void setTile(int col, int row, int layer, int v) {
        // Writes outside the map are dropped.
        if (onMap(col, row)) {
            tiles[layer][row * mapCols + col] = (short) v;
        }
    }

    static boolean hasTileObject(int col, int row) {
        // A non-zero owner value means a unit draws that cell, so drawMap skips it.
        return onMap(col, row) && tiles[0][row * mapCols + col] != 0;
    }

    static Unit tileOwner(int v) {
        // Owner values are slot + 1; 0 and values past the slot table give null.
        return v > 0 && v <= unitSlots.length ? unitSlots[v - 1] : null;
    }

    private static boolean blocks(int col, int row, int mask) {
        // Tile id t blocks when bit t of mask is set; air, 31, sets bit 31, which neither mask
        // used here contains.
        return ((1 << tileAt(col, row, 1)) & mask) != 0;
    }

    /**
     * r is left, top, right, bottom in px with right and bottom exclusive: {20, 0, 36, 16} tests
     * columns 1..2 of row 0 against the solid tiles 6..8 and 15..17.
     */
    static boolean overlapsSolid(short[] r) {
        for (int row = r[1] >> 4; row <= (r[3] - 1) >> 4; row++) {
            for (int col = r[0] >> 4; col <= (r[2] - 1) >> 4; col++) {
                if (blocks(col, row, 0x381C0)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean horizontalOverlap(Unit u) {
        for (int row = u.bounds[1] >> 4; row <= (u.bounds[3] - 1) >> 4; row++) {
            // Tests the column just left of the left edge and the column holding the exclusive
            // right edge, against tiles 6, 7 and 15..17 (tile 8 does not block sideways): bounds
            // 32..48 tests columns 1 and 3.
            if (blocks((u.bounds[0] - 1) >> 4, row, 0x380C0) || blocks(u.bounds[2] >> 4, row, 0x380C0)) {
                return true;
            }
        }
        return false;
    }

    static void registerBottom(int y) {
        // worldHeight only grows within a level; loadLevel resets it.
        if (y > worldHeight) {
            worldHeight = y;
        }
    }

    /**
     * Loads /level&lt;n&gt;.txt and creates its units. The file is plain text, a directive a line,
     * '#' lines are comments:
     * <pre>
     * map cols rows          then rows lines of cols tile chars (base 32, '.' = 31 air): layer 1
     * alt                    then rows lines like map: layer 3 (else layer 3 = layer 1)
     * bounds l t r b         worldBounds            arena left right     arenaBounds[0], [2]
     * jump v...              jumpCurve              pattern v... / path v...   a row of patternData / pathTable
     * levelpattern wrap i... / spawnpattern wrap i...   this level's row of levelPatterns / spawnPatterns
     * region x1 y1 x2 y2 id / waypoint x y next p4 waitMs id / snapshot x1 y1 x2 y2 id (ids 1, 2, ...)
     * an encounter's arena is the snapshot the player has entered; an arena line sets one without it
     * unit type uid x y 0 anim flags cells...   a unit record; the player (type 0) comes first
     * </pre>
     */
    static void loadLevel(int n) {
        // The whole reload holds lock, so paint never sees a half-built level.
        synchronized (lock) {
            // Units of the previous level are destroyed before any Unit table is reset.
            for (int i = 0; i < unitCount; i++) {
                units[i].destroy();
                units[i] = null;
            }
            unitCount = 0;
            releases.removeAllElements();
            Unit.clearPool();
            player = companion = target = null;
            Unit.resetSnapshots();
            Unit.resetRegions();
            Unit.resetWaypoints();
            Unit.unblockAllActions();
            Unit.resetTargets();
            level = n;
            // A fresh arena, all zero, so the camera uses worldBounds until an arena line or a
            // snapshot sets it; an arena line sets only the left and right edges.
            arenaBounds = new short[4];
            Vector regions = new Vector(), waypoints = new Vector(), snapshots = new Vector();
            Vector recs = new Vector(), patterns = new Vector(), paths = new Vector();
            String[] lines = readLines("/level" + n + ".txt");
            for (int i = 0; i < lines.length; i++) {
                String[] t = split(lines[i]);
                // split returns no tokens for a blank line, so blank lines and '#' lines are both
                // skipped here.
                if (t.length == 0 || t[0].charAt(0) == '#') {
                    continue;
                }
                String d = t[0];
                if (d.equals("map") || d.equals("alt")) {
                    if (d.equals("map")) {
                        mapCols = Integer.parseInt(t[1]);
                        mapRows = Integer.parseInt(t[2]);
                        // A map line resets the layers and makes layer 3 the same array as layer 1
                        // until an alt line gives it its own; an alt line needs the map line first
                        // for the sizes.
                        tiles = new short[4][];
                        tiles[0] = new short[mapCols * mapRows];
                        tiles[3] = tiles[1] = new short[mapCols * mapRows];
                    }
                    short[] layer = d.equals("map") ? tiles[1] : (tiles[3] = new short[mapCols * mapRows]);
                    for (int row = 0; row < mapRows; row++) {
                        // The pre-increment consumes the map rows, so they are never parsed as
                        // directives.
                        String s = lines[++i];
                        for (int col = 0; col < mapCols; col++) {
                            // Short rows are padded with air.
                            char c = col < s.length() ? s.charAt(col) : '.';
                            // Base-32 digits: '0'..'9' give 0..9 and 'a'..'v' give 10..31, so 'g'
                            // is tile 16.
                            layer[row * mapCols + col] = (short) (c == '.' ? 31 : Character.digit(c, 32));
                        }
                    }
                } else if (d.equals("bounds")) {
                    worldBounds = shorts(t, 1);
                } else if (d.equals("arena")) {
                    arenaBounds[0] = (short) Integer.parseInt(t[1]);
                    arenaBounds[2] = (short) Integer.parseInt(t[2]);
                } else if (d.equals("jump")) {
                    short[] v = shorts(t, 1);
                    jumpCurve = new int[v.length];
                    for (int k = 0; k < v.length; k++) {
                        jumpCurve[k] = v[k];
                    }
                } else if (d.equals("levelpattern") || d.equals("spawnpattern")) {
                    byte[] row = new byte[t.length - 1];
                    for (int k = 0; k < row.length; k++) {
                        row[k] = (byte) Integer.parseInt(t[k + 1]);
                    }
                    // For level 3 the table has three rows and only row 2 is filled.
                    byte[][] table = new byte[n][];
                    table[n - 1] = row;
                    if (d.equals("levelpattern")) {
                        levelPatterns = table;
                    } else {
                        spawnPatterns = table;
                    }
                } else if (d.equals("pattern")) {
                    patterns.addElement(shorts(t, 1));
                } else if (d.equals("path")) {
                    paths.addElement(shorts(t, 1));
                } else if (d.equals("region")) {
                    regions.addElement(shorts(t, 1));
                } else if (d.equals("waypoint")) {
                    waypoints.addElement(shorts(t, 1));
                } else if (d.equals("snapshot")) {
                    snapshots.addElement(shorts(t, 1));
                } else if (d.equals("unit")) {
                    recs.addElement(shorts(t, 1));
                }
            }
            // Tables are built only after the whole file is read, so these directives may appear
            // in any order.
            patternData = new short[patterns.size()][];
            patterns.copyInto(patternData);
            pathTable = new short[paths.size()][];
            paths.copyInto(pathTable);
            recordCount = recs.size();
            recordOff = new int[recordCount];
            recordLen = new int[recordCount];
            // Packs the records end to end: records of lengths 9 and 10 get offsets 0 and 9 and a
            // total size of 19.
            int size = 0;
            for (int i = 0; i < recordCount; i++) {
                recordOff[i] = size;
                recordLen[i] = ((short[]) recs.elementAt(i)).length;
                size += recordLen[i];
            }
            records = new short[size];
            for (int i = 0; i < recordCount; i++) {
                System.arraycopy((short[]) recs.elementAt(i), 0, records, recordOff[i], recordLen[i]);
            }
            // One slot per record, plus 64 for units made at run time.
            unitSlots = new Unit[recordCount + 64];
            activeCount = 0;
            worldHeight = worldBounds[3];
            horizonY = worldBounds[3];
            cellTable = new int[64];
            encounterState = 99;
            pendingEvent = -1;
            timer = 0;
            frozen = false;
            gameFlags = 0;
            canCarry = true;
            mode = 0;
            focus = 0;
            controlEnabled = true;
            cueTicks = deathTicks = gameOverTicks = messageTicks = shakeLeft = 0;
            keysDown = keysLatched = keysPressed = keysConsumed = 0;
            // schedule with a greater than b only stops the music.
            schedule(1, 0);
            // The Unit tables were reset above, so each load adds its regions, waypoints and
            // snapshots to empty tables.
            for (int i = 0; i < regions.size(); i++) {
                short[] r = (short[]) regions.elementAt(i);
                Unit.addRegion(r[0], r[1], r[2], r[3], r[4]);
            }
            for (int i = 0; i < waypoints.size(); i++) {
                short[] w = (short[]) waypoints.elementAt(i);
                Unit.addWaypoint(w[0], w[1], w[2], w[3], w[4], w[5]);
            }
            for (int i = 0; i < snapshots.size(); i++) {
                short[] s = (short[]) snapshots.elementAt(i);
                Unit.addSnapshot(s[0], s[1], s[2], s[3], s[4]);
            }
            // Switch states without the keep flag are dropped before any record is created, so
            // streamIn sees only kept states for record ids.
            Hashtable kept = new Hashtable();
            for (java.util.Enumeration e = switches.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                if (((int[]) switches.get(k))[1] != 0) {
                    kept.put(k, switches.get(k));
                }
            }
            switches = kept;
            statValues = new int[16];
            // Health and its cap both start at 6; stat 5 starts at 3.
            statValues[7] = statValues[3] = 6;
            statValues[5] = 3;
            statMarks = new int[16];
            stats = new int[10];
            // Record 0, which the format requires to be the player, is created whatever its
            // distance from the view, since the camera below needs player.
            createRecord(0);
            Unit.resetPower();
            // The camera is placed before streamIn, so range tests use the new view.
            updateCamera();
            inRange = new boolean[recordCount];
            streamIn();
            // Makes the first updateLayers give a scroll step of 0 instead of the jump from the
            // old level.
            lastCameraX = cameraX;
            updateLayers();
            // Units created above get their range class after streamIn has created the rest.
            for (int i = 0; i < unitCount; i++) {
                units[i].updateRangeClass();
            }
            Unit.updateCulling();
            updateHud();
        }
    }

    /** The trimmed lines of a resource, or null when there is none. */
    static String[] readLines(String name) {
        // Resources are read from the jar through the class loader.
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        try {
            int c;
            // Each byte becomes one char without charset decoding, so only single-byte text reads
            // as written.
            while ((c = in.read()) >= 0) {
                sb.append((char) c);
            }
            in.close();
        } catch (java.io.IOException e) {
            // A read failure becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e.toString());
        }
        Vector v = new Vector();
        int start = 0;
        String s = sb.toString();
        // Runs one step past the end so the last line is kept even without a final newline; trim
        // removes the '\r' of CRLF files and a final newline yields one empty line.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                v.addElement(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /**
     * Tokens are runs of chars above ' ', so spaces, tabs and control chars all separate them; an
     * empty line gives an empty array.
     */
    static String[] split(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int s = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > s) {
                v.addElement(line.substring(s, i));
            }
        }
        String[] t = new String[v.size()];
        v.copyInto(t);
        return t;
    }

    /**
     * Each value is cut to 16 bits: 40000 becomes -25536.
     */
    private static short[] shorts(String[] t, int from) {
        short[] v = new short[t.length - from];
        for (int i = 0; i < v.length; i++) {
            v[i] = (short) Integer.parseInt(t[from + i]);
        }
        return v;
    }

    // =============================== units ===============================

    private static void addUnit(Unit u, int slot) {
        // Doubles the list when full: 64, 128, 256.
        if (unitCount == units.length) {
            Unit[] a = new Unit[unitCount * 2];
            System.arraycopy(units, 0, a, 0, unitCount);
            units = a;
        }
        units[unitCount++] = u;
        // Keeps activeCount one past the highest slot in use.
        if (slot >= activeCount) {
            activeCount = slot + 1;
        }
    }

    private static int runtimeSlot() {
        // Only slots after the record slots are searched; -1 when all 64 are taken.
        for (int s = recordCount; s < unitSlots.length; s++) {
            if (unitSlots[s] == null) {
                return s;
            }
        }
        return -1;
    }

    /** Creates the unit of level record i, in its own slot, or a runtime slot if that is taken. */
    private static Unit createRecord(int i) {
        // A record's own slot can still hold a unit made for it earlier, so the new one then takes
        // a run-time slot.
        int slot = unitSlots[i] == null ? i : runtimeSlot();
        Unit u = new Unit(records, recordLen[i], recordOff[i], slot);
        // streamIn reads this record's state through switch id 0x01000000 | i.
        u.setSwitchId(0x01000000, i);
        // Only a record of type 0 becomes the player.
        if (records[recordOff[i]] == 0) {
            player = u;
        }
        u.setup();
        addUnit(u, slot);
        return u;
    }

    /**
     * Creates each level record as it comes into range of the view (Unit.classifyPosition below
     * 3), unless its unit is live or its switch state says it is gone.
     */
    private static void streamIn() {
        for (int i = 0; i < recordCount; i++) {
            // d is the start of the record type's definition: entries 6 and 7 are the width and
            // height and 8 and 9 go to classifyPosition.
            int o = recordOff[i], d = Unit.UNIT_DEF_OFFSETS[records[o]];
            // Negative definition sizes count as 0; w is half the width so the box is centred on
            // the anchor.
            int w = Math.max(Unit.UNIT_DEFS[d + 6], 0) >> 1, h = Math.max(Unit.UNIT_DEFS[d + 7], 0);
            // The box sits on the anchor at its bottom centre: width 20, height 30 and anchor
            // (100, 200) give {90, 170, 110, 200}.
            short[] r = {(short) (records[o + 2] - w), (short) (records[o + 3] - h), (short) (records[o + 2] + w), records[o + 3]};
            boolean near = Unit.classifyPosition(records[o], r, records[o + 6] | Unit.UNIT_DEFS[d + 8], Unit.UNIT_DEFS[d + 9]) < 3;
            // A record is created only when it comes into range, has no live unit with its uid and
            // its switch state, low 4 bits, is not 1; one that leaves and comes back is created
            // again if its unit is gone.
            if (near && !inRange[i] && liveUnit(records[o + 1]) == null && getSwitchState(0x01000000 | i, 15) != 1) {
                createRecord(i).updateRangeClass();
            }
            inRange[i] = near;
        }
    }

    static Unit spawnUnit(short[] rec, int len) {
        // Spawned units always take a run-time slot; rec is read from offset 0 with length len.
        int slot = runtimeSlot();
        Unit u = new Unit(rec, len, 0, slot);
        u.setup();
        addUnit(u, slot);
        return u;
    }

    static void freeSlot(int slot) {
        unitSlots[slot] = null;
        // Drops trailing empty slots: with slots A, empty, B, freeing 2 leaves activeCount 1.
        while (activeCount > 0 && unitSlots[activeCount - 1] == null) {
            activeCount--;
        }
    }

    static void release(Unit u) {
        // A unit queued twice is removed once.
        if (u != null && !releases.contains(u)) {
            releases.addElement(u);
        }
    }

    private static void applyReleases() {
        for (int i = 0; i < releases.size(); i++) {
            Unit u = (Unit) releases.elementAt(i);
            // Destroys first, then closes the gap in units with arraycopy so the creation order
            // stays.
            u.destroy();
            for (int k = 0; k < unitCount; k++) {
                if (units[k] == u) {
                    System.arraycopy(units, k + 1, units, k, unitCount - k - 1);
                    units[--unitCount] = null;
                    break;
                }
            }
            // Clears every static reference to the unit so no caller keeps a destroyed one.
            if (player == u) {
                player = null;
            }
            if (companion == u) {
                companion = null;
            }
            if (target == u) {
                target = null;
            }
            // A released unit that Unit.lastSpawned refers to also resets Unit's search state.
            if (Unit.lastSpawned == u) {
                Unit.resetSearch();
            }
        }
        releases.removeAllElements();
    }

    private static Unit liveUnit(int uid) {
        for (int i = 0; i < unitCount; i++) {
            // Matches a unit's frameCount field against uid; units already queued for release
            // count as gone.
            if (units[i].frameCount == uid && !releases.contains(units[i])) {
                return units[i];
            }
        }
        return null;
    }

    static Unit findUnit(int uid) {
        Unit u = liveUnit(uid);
        int i = resolveId(uid);
        // When no unit has the uid but a record does, the record is created on demand; a uid no
        // record has gives null.
        return u != null || i < 0 ? u : createRecord(i);
    }

    /** The index of the level record with this uid, the id space of releaseRecord/respawnRecord. */
    static int resolveId(int id) {
        // Linear search over records[off + 1]; the first match wins.
        for (int i = 0; i < recordCount; i++) {
            if (records[recordOff[i] + 1] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Removes the live unit of level record i. */
    static void releaseRecord(int i) {
        if (i >= 0 && i < recordCount) {
            // release ignores null, so a record without a live unit changes nothing.
            release(liveUnit(records[recordOff[i] + 1]));
        }
    }

    /** Creates level record i afresh (at its start position). */
    static void respawnRecord(int i) {
        // Does nothing while a unit with the record's uid is live, so it never makes a duplicate.
        if (i >= 0 && i < recordCount && liveUnit(records[recordOff[i] + 1]) == null) {
            createRecord(i);
        }
    }

    // =============================== stats and HUD ===============================

    static int getStat(int i) {
        return statValues[i];
    }

    /** pickup = true: a gain from an item; health is then capped at stat 7 and the HUD flashes it. */
    static void setStat(int i, int v, boolean pickup) {
        // Cap example: with cap 6 and health 5, a pickup of 3 asks for 8 and stores 6; without
        // pickup no cap is applied.
        if (pickup) {
            if (i == 3 && v > statValues[7]) {
                v = statValues[7];
            }
            statMarks[i] = 12;
        }
        statValues[i] = v;
    }

    /** Ends the HUD flash of stat i. */
    static void clearStat(int i) {
        statMarks[i] = 0;
    }

    static int scaleAmount(int amount, boolean damage) {
        // Returns amount unchanged for both gains and damage.
        return amount;
    }

    static void updateHud() {
        // The HUD shows values as of the last call; tick calls it once a tick and loadLevel after
        // loading.
        System.arraycopy(statValues, 0, hud, 0, hud.length);
    }

    private static void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 32);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 32);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Each label turns white while its stat is flashing.
        g.setColor(statMarks[3] > 0 ? 0xffffff : 0xffff00);
        g.drawString("HP", 4, 4, Graphics.TOP | Graphics.LEFT);
        // Uses a cap of 1 when stat 7 is 0 or less, since drawBar divides by its max.
        drawBar(22, 6, 60, 8, hud[7] > 0 ? hud[7] : 1, hud[3], 0xff0000, 0x404040);
        g.setColor(statMarks[5] > 0 ? 0xffffff : 0xffff00);
        g.drawString("x" + hud[5], 172, 4, Graphics.TOP | Graphics.RIGHT);
        g.setColor(statMarks[0] > 0 ? 0xffffff : 0x00ffff);
        g.drawString("" + hud[0], 4, 18, Graphics.TOP | Graphics.LEFT);
        for (int b = 0; b < 3; b++) {
            // One square per bit of stat 1: value 5 lights the first and third.
            g.setColor((hud[1] & (1 << b)) != 0 ? 0xffd700 : 0x404040);
            g.fillRect(100 + b * 12, 20, 8, 8);
        }
        if (hud[6] != 0) {
            g.setColor(0x00ff00);
            g.fillRect(144, 20, 8, 8);
        }
        if (hud[2] > 0) {
            drawBar(22, 22, 60, 4, 255, hud[2], 0x00ff00, 0x404040);
        }
    }

    // =============================== input ===============================

    /** Key bits: 0..9 = KEY_NUM0..9, 10 = '*', 11 = '#', 12..16 = LEFT, RIGHT, UP, DOWN, FIRE. */
    static void setKey(int bit, boolean down) {
        if (down) {
            // keysLatched keeps the press even if the key is released before the next readInput.
            keysDown |= 1 << bit;
            keysLatched |= 1 << bit;
        } else {
            keysDown &= ~(1 << bit);
            // Releasing a key ends its consumed state, so its next press is new.
            keysConsumed &= ~(1 << bit);
        }
    }

    private int bitOf(int code) {
        // Numeric keys map first; other codes go through the device's game actions.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return code - KEY_NUM0;
        }
        if (code == KEY_STAR || code == KEY_POUND) {
            return code == KEY_STAR ? 10 : 11;
        }
        int action = 0;
        try {
            // getGameAction throws for codes the device does not define; action 0 then maps to no
            // bit.
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case LEFT: return 12;
            case RIGHT: return 13;
            case UP: return 14;
            case DOWN: return 15;
            case FIRE: return 16;
        }
        return -1;
    }

    protected void keyPressed(int code) {
        int bit = bitOf(code);
        if (bit >= 0) {
            setKey(bit, true);
        } else if (code < 0) {
            paused = !paused;
            message = paused ? "PAUSED" : null;
            messageTicks = 0;
        }
    }

    protected void keyReleased(int code) {
        int bit = bitOf(code);
        if (bit >= 0) {
            setKey(bit, false);
        }
    }

    static void readInput() {
        // Presses collected since the last call become this tick's keysPressed.
        keysPressed = keysLatched;
        keysLatched = 0;
        int now = keysDown | keysPressed;
        // 4242 sets bits 1, 4, 7 and 12 (LEFT) and 8776 bits 3, 6, 9 and 13 (RIGHT); when both are
        // down, left wins.
        if ((now & 4242) != 0) {
            inputLeft = true;
        } else if ((now & 8776) != 0) {
            inputLeft = false;
        }
    }

    /** A key of mask is down now, or went down since the last readInput, and is not consumed. */
    static boolean isKeyPressed(int mask) {
        // A consumed key counts again only after it is released and pressed anew.
        return ((keysDown | keysPressed) & ~keysConsumed & mask) != 0;
    }

    /** A key of mask is still down from before the last consumeInput. */
    static boolean isKeyHeld(int mask) {
        return (keysDown & keysConsumed & mask) != 0;
    }

    static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    static boolean isKeyJustPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** The keys down now count as consumed until released; presses are handled once. */
    static void consumeInput() {
        // Marks everything held as consumed and drops pending presses, so isKeyPressed stays false
        // until a new press.
        keysConsumed |= keysDown;
        keysPressed = 0;
        keysLatched = 0;
    }

    static boolean isInputSuppressed() {
        // Input is ignored in any mode other than 0 and while scripts turn control off.
        return mode != 0 || !controlEnabled;
    }

    static void setControlEnabled(boolean on) {
        controlEnabled = on;
    }

    // =============================== camera and drawing ===============================

    /** All layers share world coordinates, so every layer's view centre is the camera. */
    static int getTargetX(int layer) {
        return cameraX;
    }

    static int getTargetY(int layer) {
        return cameraY;
    }

    static void updateCamera() {
        // A negative focus, or no player, leaves the camera where it is.
        if (focus < 0 || player == null) {
            return;
        }
        int left = worldBounds[0], right = worldBounds[2];
        // An encounter's arena is the level snapshot (ids 1, 2, ...) that the player has entered:
        // the one that holds its edge on the side of the unit that started the encounter.
        int x = encounterState > 0 ? player.bounds[2] : player.bounds[0];
        // Scans snapshot ids from 1 up until one is missing; each snapshot whose x range holds x
        // is copied, so the highest such id wins.
        for (int id = 1, slot; hasHeader() && (slot = Unit.findSnapshotSlot(id)) >= 0; id++) {
            Unit.loadSnapshot(slot);
            if (Unit.loadedSnapshot[0] <= x && x < Unit.loadedSnapshot[2]) {
                System.arraycopy(Unit.loadedSnapshot, 0, arenaBounds, 0, 4);
            }
        }
        // Arena bounds apply only while the header is shown and the arena has a width.
        if (hasHeader() && arenaBounds[2] > arenaBounds[0]) {
            left = arenaBounds[0];
            right = arenaBounds[2];
        }
        // Keeps the 176-px view, 88 px each side, inside the bounds: with bounds 0..1000 and posX
        // 50, cameraX is 88.
        cameraX = clamp(player.posX, left + 88, right - 88);
        // Camera mode 8 holds cameraY where it is.
        if (cameraMode != 8) {
            // The player's feet sit 30 px above the bottom of the 188-px view, so the view reaches
            // 158 px above the floor: the type-43 boss's partner drops from 150 px above the boss.
            cameraY = clamp(player.posY + 30 - 94, worldBounds[1] + 94, worldBounds[3] - 94);
        }
    }

    /** Per-tick view offsets: the scroll step since the last call and the shake offset. */
    static void updateLayers() {
        scrollDx = cameraX - lastCameraX;
        lastCameraX = cameraX;
        if (shakeLeft > 0) {
            // The shake alternates sign and shrinks: shakeLeft 4 gives shifts 2, -1, 1, 0, then 0
            // once it runs out.
            verticalShift = (shakeLeft & 1) == 0 ? shakeLeft >> 1 : -(shakeLeft >> 1);
            shakeLeft--;
        } else {
            verticalShift = 0;
        }
    }

    static boolean hasHeader() {
        // Only states 1 and -1 show the header; 99 and 66 do not.
        return encounterState == 1 || encounterState == -1;
    }

    static void shake(int strength) {
        // A weaker shake never shortens one already running.
        if (strength > shakeLeft) {
            shakeLeft = strength;
        }
    }

    static boolean isOffscreen(int x, int y) {
        // Margins beyond the view: 48 px each side, 8 px above and 96 px below.
        return x < cameraX - 88 - 48 || x > cameraX + 88 + 48 || y < cameraY - 94 - 8 || y > cameraY + 94 + 96;
    }

    static void setClip(int x, int y, int w, int h) {
        // Does nothing until paint has handed a Graphics to Unit.canvas.
        if (Unit.canvas != null) {
            Unit.canvas.setClip(x, y, w, h);
        }
    }

    static void resetClip(int[] c) {
        setClip(c[0], c[1], c[2], c[3]);
    }

    static void drawBar(int x, int y, int w, int h, int max, int value, int color, int bg) {
        Graphics g = Unit.canvas;
        if (g == null) {
            return;
        }
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        // The filled width is w * value / max with value clamped to 0..max: w 60, max 6, value 4
        // fills 40 px.
        g.fillRect(x, y, w * clamp(value, 0, max) / max, h);
    }

    static Animation getAnimation(int id, int variant) {
        if (id < 0) {
            return null;
        }
        // The key packs id and variant, so the cache holds one sheet per pair.
        Integer key = new Integer(id * 16 + variant);
        Object a = animations.get(key);
        if (a == null) {
            a = Animation.load(id, variant);
            animations.put(key, a == null ? (Object) key : a);
        }
        // A stored Integer marks a missing sheet and gives null.
        return a instanceof Animation ? (Animation) a : null;
    }

    static void loadFrameRect(Animation a, int anim, int frame) {
        if (a == null) {
            // Without a sheet the shared rectangle is zeroed so callers see an empty frame.
            frameRect[0] = frameRect[1] = frameRect[2] = frameRect[3] = 0;
        } else {
            a.getFrameRect(anim, frame, frameRect);
        }
    }

    // =============================== events and states ===============================

    static int getSwitchState(int id, int mask) {
        int[] s = (int[]) switches.get(new Integer(id));
        // Unknown ids read as 0; mask selects the bits wanted.
        return s == null ? 0 : s[0] & mask;
    }

    /** keep = the state survives a level restart (checkpoints, extra lives). */
    static void setSwitchState(int id, int state, boolean keep) {
        // Replaces any earlier state for the id.
        switches.put(new Integer(id), new int[] {state, keep ? 1 : 0});
    }

    static boolean tryClaim(int[] t, int i, int v) {
        // Sets t[i] to v and returns true only if it changed: t[i] 3 with v 3 returns false, v 4
        // returns true.
        if (t[i] == v) {
            return false;
        }
        t[i] = v;
        return true;
    }

    /** Event 18 (player dead) starts the respawn delay at once; every code becomes pendingEvent. */
    static void triggerEvent(int code) {
        // An 18-tick death delay starts only when no death or game-over countdown is already
        // running.
        if (code == 18 && deathTicks == 0 && gameOverTicks == 0) {
            deathTicks = 18;
        }
        pendingEvent = code;
    }

    static void applyPending() {
        // Only code 48 has an effect here; every code is cleared.
        if (pendingEvent == 48) {
            message = "CHECKPOINT";
            messageTicks = 24;
        }
        pendingEvent = -1;
    }

    /** Game mode: 0 = play, 6 = player dying (input is ignored until the respawn). */
    static void setMode(int m) {
        mode = m;
    }

    /** f &lt; 0: the camera stops following the player. */
    static void setFocus(int f) {
        focus = f;
    }

    /** A scripted cue: sound a, then b ticks during which AI phases hold (isPaused). */
    static void playEvent(int a, int b, int c) {
        playSound(a);
        // b ticks during which isPaused is true.
        cueTicks = b;
    }

    /**
     * A zone replaces the map cells under r (px): tile ids 0..31 become the collision tile of
     * layers 1 and 3 there, and the cells lose their owner (a broken grid block becomes 31 = air).
     * An id 0x4000 | uid makes that unit the owner of the cells in layer 0 (as a grid owns its
     * cells) and keeps their tiles. Other ids change nothing.
     */
    static void registerZone(int type, int id, short[] r) {
        // An id whose bits above the low 14 are exactly 0x4000 names a live unit by uid: 0x4005
        // names the unit with uid 5.
        Unit owner = (id & ~0x3FFF) == 0x4000 ? liveUnit(id & 0x3FFF) : null;
        // Ids 0..31 are tiles; any other id without a live owner is ignored.
        if ((id < 0 || id > 31) && owner == null) {
            return;
        }
        for (int row = r[1] >> 4; row <= (r[3] - 1) >> 4; row++) {
            for (int col = r[0] >> 4; col <= (r[2] - 1) >> 4; col++) {
                // Ownership is written as slot + 1, the form tileOwner reads back.
                setTile(col, row, 0, owner == null ? 0 : owner.engineSlot + 1);
                if (owner == null) {
                    // Layers 1 and 3 may be the same array; then the second write repeats the
                    // first.
                    setTile(col, row, 1, id);
                    setTile(col, row, 3, id);
                }
            }
        }
    }

    /** Music cue: loops sound a; a &gt; b stops the music. */
    static void schedule(int a, int b) {
        // The current music is always stopped first, so a call both stops and, when a <= b,
        // starts.
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
            music = null;
        }
        if (a <= b) {
            music = sound(a);
            if (music != null) {
                try {
                    // Loop count -1 loops until stopped.
                    music.setLoopCount(-1);
                    music.start();
                } catch (Exception e) {
                }
            }
        }
    }

    static void endEncounter() {
        // 66 hides the header and stops the music.
        encounterState = 66;
        schedule(1, 0);
    }

    static boolean isPaused() {
        // True while a cue, a death or a game over is counting down.
        return cueTicks > 0 || deathTicks > 0 || gameOverTicks > 0;
    }

    static boolean isFrameTick() {
        // True on every other tick, those with an even count.
        return (tickCount & 1) == 0;
    }

    static void onThrow() {
        stats[0]++;
    }

    static void onCrouch() {
        stats[1]++;
    }

    static boolean isBoosting() {
        return boostAmount != 0 && !isPaused();
    }

    // =============================== sound ===============================

    private static Player sound(int id) {
        if (id < 0) {
            return null;
        }
        Integer key = new Integer(id);
        Object p = sounds.get(key);
        if (p == null) {
            // The key is stored when the file is missing or the player fails, so no later call
            // tries again.
            p = key;
            InputStream in = Engine.class.getResourceAsStream("/sounds/" + id + ".mid");
            if (in != null) {
                try {
                    Player pl = Manager.createPlayer(in, "audio/midi");
                    // Prefetching at load lets later starts begin without reading the resource.
                    pl.prefetch();
                    p = pl;
                } catch (Exception e) {
                }
            }
            sounds.put(key, p);
        }
        return p instanceof Player ? (Player) p : null;
    }

    static void playSound(int id) {
        Player p = sound(id);
        // The music player is never restarted here, so a cue with the music's id leaves the loop
        // running.
        if (p != null && p != music) {
            try {
                // Stops and rewinds so a sound already playing starts over.
                p.stop();
                p.setMediaTime(0);
                p.start();
            } catch (Exception e) {
            }
        }
    }

    /** Vibration cue: id * 10 ms (4 = jump start, 9 = water entry). */
    static void triggerEffect(int id) {
        if (Main.display != null) {
            // No vibration when there is no display.
            Main.display.vibrate(id * 10);
        }
    }

    // =============================== math ===============================

    static int clamp(int v, int lo, int hi) {
        // lo is tested first, so lo wins when lo is above hi.
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int sqrt(int n) {
        // Bitwise integer square root, rounded down: n 10 gives 3, n 16 gives 4; negative n gives
        // 0.
        int r = 0;
        for (int b = 1 << 30; b != 0; b >>= 2) {
            if (n >= r + b) {
                n -= r + b;
                r = (r >> 1) + b;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    // =============================== frame loop ===============================

    /** One game tick; needs no display. */
    static void tick() {
        synchronized (lock) {
            // A paused game does not count ticks, so every countdown holds.
            if (paused) {
                return;
            }
            tickCount++;
            if (timer > 0) {
                timer--;
            }
            if (cueTicks > 0) {
                cueTicks--;
            }
            for (int i = 0; i < 16; i++) {
                if (statMarks[i] > 0) {
                    statMarks[i]--;
                }
            }
            // Updates run over a copy, so units created during the pass wait for the next tick and
            // releases made during it cannot shift the loop.
            Unit[] list = new Unit[unitCount];
            System.arraycopy(units, 0, list, 0, unitCount);
            for (int i = 0; i < list.length; i++) {
                Unit u = list[i];
                // Units released earlier in this pass are skipped.
                if (releases.contains(u)) {
                    continue;
                }
                // Far units sleep, except those with flag 0x10 (by kind: the player, shots, the
                // type-43 boss and its partner, whose volley is made out of view). Not 0x20000:
                // a woken type-20 boss sets it on itself, and would hit the player anywhere.
                if (u.depth == 0 || u.isActive() || u == player || (u.flags & 0x10) != 0) {
                    u.updateUnit();
                }
                // Resetting right after the player's update lets only the units after it in the
                // list claim a candidate this tick.
                if (u == player) {
                    // The other units claim the player's next target candidate afresh each tick;
                    // the claimed target stays.
                    Unit.bestCost = 6;
                    Unit.mainBody = null;
                }
                // A unit released during its own update gets no range or state refresh.
                if (!releases.contains(u)) {
                    u.updateRangeClass();
                    u.refreshState();
                }
            }
            Unit.updateAll();
            // Removal comes before the camera update, so a released player stops the camera.
            applyReleases();
            updateCamera();
            updateLayers();
            // Records are streamed in against the camera just moved.
            streamIn();
            Unit.updateCulling();
            updateHud();
            if (pendingEvent != -1) {
                applyPending();
            }
            if (messageTicks > 0 && --messageTicks == 0) {
                message = null;
            }
            // When the death delay ends, no player or no lives left starts game over; otherwise
            // the player restarts and input and camera follow it again.
            if (deathTicks > 0 && --deathTicks == 0) {
                if (player == null || player.getLives() <= 0) {
                    message = "GAME OVER";
                    gameOverTicks = 36;
                } else {
                    player.restart();
                    setMode(0);
                    setFocus(0);
                    updateHud();
                }
            } else if (gameOverTicks > 0 && --gameOverTicks == 0) {
                message = null;
                // The same level is reloaded; loadLevel takes lock again, which the same thread
                // already holds.
                loadLevel(level);
            }
        }
    }

    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The sleep fills the rest of the tick: a 30-ms tick sleeps 53 ms.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop.
                running = false;
            }
        }
    }

    void stop() {
        // The loop ends after its current tick.
        running = false;
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            // Unit drawing and the clip helpers draw through this Graphics.
            Unit.canvas = g;
            resetClip(screenClip);
            g.setColor(0x5080c0);
            // Sky fill of the play area below the HUD strip.
            g.fillRect(0, 32, 176, 188);
            drawMap(g);
            resetClip(defaultClip);
            for (int l = 0; l < LAYERS.length; l++) {
                int layer = LAYERS[l];
                for (int i = 0; i < unitCount; i++) {
                    Unit u = units[i];
                    // Pass layer draws each unit of that layer, then Unit.renderLayer adds its own
                    // drawing for that layer.
                    if ((u.kind == 51 ? 1 : u.typeParam) == layer) {
                        u.draw();
                        resetClip(defaultClip);
                    }
                }
                // The clip is reset after each draw, so a unit's clip never cuts the next.
                Unit.renderLayer(layer);
                resetClip(defaultClip);
            }
            if (hasHeader()) {
                g.setColor(0x202020);
                g.fillRect(0, 32, 176, 18);
                if (companion != null && companion.animData != null) {
                    // The companion's animData[2] drawn as a bar out of 10.
                    drawBar(38, 37, 100, 8, 10, companion.animData[2], 0xff0000, 0x404040);
                }
            }
            // The HUD comes after the units, so nothing covers the top strip.
            drawHud(g);
            if (message != null) {
                resetClip(screenClip);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(message, 88, 120, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    private static int slopeY(int t, int xo) {
        // Tiles 18, 19 and 25..28 rise the other way, so their x offset is mirrored.
        if ((t >= 18 && t <= 19) || (t >= 25 && t <= 28)) {
            xo = 16 - xo;
        }
        // Tiles 0..3 and 25..28 rise 4 px over a cell; t 1 at xo 0 gives 4 and at xo 16 gives 8.
        if (t <= 3 || t >= 25) {
            return ((t - (t <= 3 ? 0 : 25)) * 16 + xo) / 4;
        }
        // Tiles 4, 5, 18 and 19 rise 8 px over a cell; t 18 at xo 0 gives 8 and at xo 16 gives 0.
        return ((t - (t <= 5 ? 4 : 18)) * 16 + xo) / 2;
    }

    private static void drawMap(Graphics g) {
        // oy puts cameraY at screen y 126, the middle of the 188-px play area below the 32-px HUD;
        // verticalShift moves the tiles with the shake.
        int ox = cameraX - 88, oy = cameraY - 94 - 32 - verticalShift;
        // Rows and columns cover the play area, one extra for a partial cell at each edge.
        for (int row = (oy + 32) >> 4; row <= (oy + 220) >> 4; row++) {
            for (int col = ox >> 4; col <= (ox + 176) >> 4; col++) {
                int t = tileAt(col, row, 1);
                // Air and cells a unit owns are skipped; the owner draws its cells.
                if (t == 31 || hasTileObject(col, row)) {
                    continue;
                }
                int x = (col << 4) - ox, y = (row << 4) - oy;
                // 0x1E0C003F holds the slope tiles 0..5, 18, 19 and 25..28.
                if ((1 << t & 0x1E0C003F) != 0) {
                    int y0 = y + slopeY(t, 0), y1 = y + slopeY(t, 16);
                    g.setColor(0x8b5a2b);
                    // A triangle between the two edge heights, with its third corner under the
                    // higher end, then a rectangle from the lower edge to the cell bottom.
                    g.fillTriangle(x, y0, x + 16, y1, x + (y0 > y1 ? 16 : 0), y0 > y1 ? y0 : y1);
                    g.fillRect(x, y0 > y1 ? y0 : y1, 16, y + 16 - (y0 > y1 ? y0 : y1));
                } else if (t >= 9 && t <= 13) {
                    g.setColor(0x2050ff);
                    g.fillRect(x, y, 16, 16);
                } else if (t == 22 || t == 30) {
                    g.setColor(0xc0a060);
                    g.fillRect(x, y, 16, 4);
                } else if (t == 7) {
                    g.setColor(0x8b5a2b);
                    g.fillRect(x, y + 8, 16, 8);
                } else if ((1 << t & 0x381C0) != 0) {
                    g.setColor(t == 16 ? 0xc00000 : t == 17 ? 0xff8000 : t == 15 ? 0x707070 : 0x8b5a2b);
                    g.fillRect(x, y, 16, 16);
                    g.setColor(0x5a3a1a);
                    g.drawRect(x, y, 15, 15);
                }
            }
        }
    }
}
