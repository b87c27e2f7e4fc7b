public final class Unit {
    static Unit current;
    static short[] scratchRectA = new short[4];
    static short[] scratchRectB = new short[4];
    public int depth = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] hitBox;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean paused;
    public int unitId;
    public int layer;
    public int kind;
    public int state;
    public int frame;
    private short[] cells;
    private int counter;
    public int phase;
    public int energy;
    public int alpha = 0;
    public int effectId = 1;
    static int frameCounter;
    static int persistFlags = 0;
    public int anchorX;
    public int anchorY;
    public int offsetX;
    public int offsetY;
    public int[] commands;
    static int[] attackParams = new int[6];
    static int mode = -1;
    static int baseSpeed;
    static Unit lastSpawned;
    static int slotLimit = 6;
    static Unit mainBody;
    static int worldX;
    static int worldY;
    static int worldWidth;
    static int worldHeight;
    static int focusIndex = -1;
    static int pendingIndex = -1;
    static int tickCount;
    static int spawnCount;
    static int waveCount;
    static int selectedIndex = -1;
    static boolean done = false;
    private static boolean busy;
    private int abilityFlags;
    int linkedIndex = -1;
    int drawFlags;
    boolean hasInput;
    static int baseY;
    public static int[] frameOrder = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    static short[] levelData;
    private static int[] cacheInts = new int[64];
    private static short[] cacheShorts = new short[128];
    private static int cacheCount;
    public static short[] cacheFlags = new short[4];
    private static int cacheStart = 0;
    private static short[] rowLookup = new short[256];
    private static int[] cosTable = new int[64];
    private static int[] atanTable = new int[256];
    private static int[] bigInts = new int[1280];
    private static int bigCount;
    private static int[] sSpriteTemp = new int[5];
    static int[] stateLinks = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] stateFallbacks = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] stateFlags = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static int[] chainStates = {25, 26, 27};
    static final int[] chainFallbacks = {-1, -1, 29};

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
            int[] iArr = this.commands;
            iArr[0] = iArr[0] - 1;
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
    private void shiftBounds(int dw, int dh) {
        int dx = (dw - getWidth()) >> 1;
        int dy = dh - getHeight();
        short[] sArr = this.bounds;
        sArr[0] = (short) (sArr[0] - dx);
        sArr = this.bounds;
        sArr[1] = (short) (sArr[1] - dy);
        sArr = this.bounds;
        sArr[2] = (short) (sArr[2] + dx);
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
        return Math.abs(dy) - h2;
    }

    private static boolean containsPoint(short[] r, int x, int y) {
        if (r[0] > x || r[2] < x || r[1] > y || r[3] < y) {
            return false;
        }
        return true;
    }

    private boolean approachTarget(Unit o, int cmd, boolean force) {
        // Overlap depth is moved into 1/256 fixed point. The extra push is 20 units (5120) while
        // hit-paused and 10 units (2560) otherwise. Its sign moves this unit away from o.
        int xOff = horizontalOverlap(o) << 8;
        if (isHitPaused()) {
            xOff += 5120;
        } else {
            xOff += 2560;
        }
        if (this.posX <= o.posX) {
            xOff = -xOff;
        }
        if (isHitPaused()) {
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
            return issueCommand(xOff, yOff, cmd, force);
        }
        return issueCommand(xOff, 0, cmd, force);
    }

    private boolean issueCommand(int dx, int dy, int cmd, boolean force) {
        if (mode == 9 || Engine.getCounter(3) <= 0) {
            return false;
        }
        // A stalled unit skips the order unless forced, yet still returns true. false comes only
        // from mode 9 or an empty counter 3.
        if (!isStalled() || force) {
            queueOrder(cmd, 30);
            attackParams[0] = this.velocity[4] + dx;
            if (isHitPaused()) {
                attackParams[1] = 33;
                attackParams[2] = 13;
                attackParams[3] = this.velocity[5] + dy;
            } else {
                attackParams[1] = getMoveDuration(9);
                attackParams[2] = 0;
                attackParams[3] = this.velocity[5];
            }
            setState(9);
        }
        return true;
    }

    /**
     * Orders are paid from counter 3. Nothing is charged while stalled or when in is 0.
     */
    private static void queueOrder(int in, int a) {
        if (!isStalled() && in != 0) {
            Engine.player.alpha = a;
            Engine.setCounter(3, Engine.getCounter(3) - Engine.scaleAmount(in, true), false);
        }
    }

    static final void addGlobalFlag(int f) {
        frameCounter |= f;
    }

    private static boolean isGlobalFlagSet(int f) {
        return (frameCounter & f) != 0;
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

    private boolean isIdle() {
        return Engine.getCounter(3) <= 0;
    }

    final void stopMoving() {
        // The stop runs only if counter 3 still had something left.
        if (!isIdle()) {
            Engine.setCounter(3, 0, false);
            finishStop();
        }
    }

    private void finishStop() {
        if (Engine.player == this) {
            Engine.setCounter(3, 0, false);
            setClampX(0, 0);
            setClampY(0, 0);
            resetVelocity();
            done = false;
            Engine.setCounter(2, 0, false);
            Engine.setFocus(-1);
            Engine.setMode(6);
            if (this.state == 0) {
                setNextState(paused ? 33 : 7, 16777234);
                Engine.player.alpha = 0;
                addGlobalFlag(2);
                Engine.player.alpha = 30;
                Engine.pendingEvent = -1;
            } else {
                Engine.triggerEvent(18);
            }
            // -515 is ~514, which clears flag bits 2 and 512.
            this.flags &= -515;
            Engine.refreshHud();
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
        int tw = animDimensions[animOffsets[type] + 0];
        int th = animDimensions[animOffsets[type] + 1];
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

    final void updateBehavior() {
        boolean lowRank;
        int dx;
        int dy;
        // With flag 1024 set, lowRank means the unit's box overlaps the area x 0..176, y 32..220:
        // half the width is checked each side of posX, and the box spans posY - height up to posY.
        if ((this.flags & 1024) != 0) {
            int bw = getWidth();
            int bh = getHeight();
            lowRank = this.posX + (bw >> 1) > 0 && this.posX - (bw >> 1) < 176 && this.posY > 32 && this.posY - bh < 220;
        } else {
            short[] r = (this.state != 6 || this.hitBox == null) ? this.bounds : this.hitBox;
            int bw = (r[2] - r[0]) >> 1;
            int bh = (r[3] - r[1]) >> 1;
            int cx = r[0] + bw;
            int cy = r[1] + bh;
            // Kind 51 always measures against target 1; other kinds use their own frame value as
            // the target index.
            int target = this.kind == 51 ? 1 : this.frame;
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
            int tw = animDimensions[animOffsets[this.kind] + 0];
            int th = animDimensions[animOffsets[this.kind] + 1];
            if (lowRank || (tw <= 88 && tw <= 94)) {
                this.depth = lowRank ? 0 : 3;
            } else {
                boolean lodRange = dx < bw + tw;
                if ((this.flags & 262144) == 0) {
                    lodRange = lodRange && dy < bh + th;
                }
                this.depth = lodRange ? 1 : 3;
            }
        }
        this.depth = lowRank ? 0 : 3;
    }

    private boolean hasSpecialFlag() {
        // Reads the player's flags rather than this unit's, so every unit gives the same answer.
        return (Engine.player.flags & 268435456) != 0;
    }

    final boolean isSpecial() {
        return hasSpecialFlag();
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
        return (baseY & f) == 0;
    }

    private static void addWorldFlag(int f) {
        baseY |= f;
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
                        clearStance();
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

    static final void resetSnapshots() {
        cacheCount = 0;
    }

    /**
     * There is no bounds check. cacheShorts holds 32 slots, and a 33rd add throws
     * ArrayIndexOutOfBoundsException. The slot index is returned.
     */
    static final int addSnapshot(int x1, int y1, int x2, int y2, int id) {
        int i = cacheCount * 4;
        cacheShorts[i + 0] = (short) x1;
        cacheShorts[i + 1] = (short) y1;
        cacheShorts[i + 2] = (short) x2;
        cacheShorts[i + 3] = (short) y2;
        cacheInts[cacheCount] = id;
        int i2 = cacheCount;
        cacheCount = i2 + 1;
        return i2;
    }

    static final void loadSnapshot(int slot) {
        int i = slot * 4;
        // slot is reused as the loop index once the base offset has been taken from it.
        for (slot = 0; slot < 4; slot++) {
            cacheFlags[slot] = cacheShorts[i + slot];
        }
    }

    static final int findSnapshotSlot(int id) {
        // Ids of 0 or less are never found. With duplicate ids the earliest slot wins.
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < cacheCount; i++) {
            if (cacheInts[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static final void resetRegions() {
        // Only the count is reset; old entries stay in the arrays until overwritten.
        cacheStart = 0;
    }

    /**
     * Holds 64 regions: 256 shorts for bounds and 64 ids in cosTable. Each bottom edge is also
     * reported to Engine.
     */
    static final int addRegion(short x1, short y1, short x2, short y2, short id) {
        int i = cacheStart * 4;
        rowLookup[i + 0] = x1;
        rowLookup[i + 1] = y1;
        rowLookup[i + 2] = x2;
        rowLookup[i + 3] = y2;
        Engine.registerBottom(y2);
        cosTable[cacheStart] = id;
        int i2 = cacheStart;
        cacheStart = i2 + 1;
        return i2;
    }

    private static int regionLeft(int idx) {
        return rowLookup[(idx * 4) + 0];
    }

    private static int regionTop(int idx) {
        return rowLookup[(idx * 4) + 1];
    }

    private static int regionRight(int idx) {
        return rowLookup[(idx * 4) + 2];
    }

    private static int regionBottom(int idx) {
        return rowLookup[(idx * 4) + 3];
    }

    private static int findRegionSlot(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < cacheStart; i++) {
            if (cosTable[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static final void resetSprites() {
        bigCount = 0;
    }

    /**
     * Holds 256 sprites, each 5 ints, with ids in atanTable. There is no bounds check past that.
     */
    static final int addSprite(int x, int y, int x2, int y2, int x3, int id) {
        int i = bigCount * 5;
        bigInts[i + 0] = x;
        bigInts[i + 1] = y;
        bigInts[i + 2] = x2;
        bigInts[i + 3] = y2;
        bigInts[i + 4] = x3;
        atanTable[bigCount] = id;
        int i2 = bigCount;
        bigCount = i2 + 1;
        return i2;
    }

    private static void loadSprite(int slot) {
        int i = slot * 5;
        for (slot = 0; slot < 5; slot++) {
            sSpriteTemp[slot] = bigInts[i + slot];
        }
    }

    private void setCurrentSprite(int slot) {
        // Any slot outside 0..bigCount-1 leaves counter at -1.
        this.counter = -1;
        if (isValidSprite(slot)) {
            this.counter = slot;
        }
    }

    private boolean isValidSprite(int slot) {
        return slot >= 0 && slot < bigCount;
    }

    private boolean trySpriteMove(int slot) {
        loadSprite(slot);
        // Sprite coordinates are shifted left by 8 to match the 1/256 fixed point held in
        // velocity.
        int x = sSpriteTemp[0] << 8;
        int y = sSpriteTemp[1] << 8;
        if (this.kind == 11) {
            return checkSpriteReachedAlt(x, y);
        }
        return checkSpriteReached(x, y);
    }

    /**
     * The dominant axis, or horizontal when abilityFlags bit 0 is set, decides whether the unit is
     * heading away from the target. If it is, both speeds are reset so the next step lands on x,y.
     * It reports arrival only when the whole-unit position equals the target.
     */
    private boolean checkSpriteReached(int x, int y) {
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
            int[] iArr = this.velocity;
            iArr[2] = ((x - this.velocity[4]) - this.velocity[0]);
            iArr = this.velocity;
            iArr[3] = ((y - this.velocity[5]) - this.velocity[1]);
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
    private boolean checkSpriteReachedAlt(int x, int y) {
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

    private static int findSpriteSlot(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < bigCount; i++) {
            if (atanTable[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int getSpriteTempValue(int idx) {
        return sSpriteTemp[2];
    }

    static final void startCharge() {
        // When done is set, the charge enters state 17 at speed 1536; otherwise the player returns
        // to state 0.
        if (done) {
            attackParams[0] = 1536;
            Engine.player.setState(17);
            return;
        }
        Engine.player.setState(0);
    }

    final void applyTurn(int mode) {
        if (mode == 1) {
            int move = attackParams[0];
            // In mode 1 a held key changes the stored speed by 4 units (1024) either way.
            if (Engine.isKeyDown(4240)) {
                move -= 1024;
            } else if (Engine.isKeyDown(8768)) {
                move += 1024;
            }
            setClampX(move, move);
        } else if (mode == 0) {
            // In mode 0 the facing follows the sign of the stored speed.
            facingLeft = attackParams[0] < 0;
            setClampX(attackParams[0], attackParams[0]);
        }
    }

    private void launch(int side, int anim, int xv, int yv, int xo, int yo) {
        // Does nothing once counter 3 is spent. Side -1 throws the unit left; the offset always
        // opposes the throw.
        if (Engine.getCounter(3) <= 0) {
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
        attackParams[0] = anim;
        setState(10);
    }

    private void runStateA(int delay) {
        if (delay == 1) {
            if (isInvincible()) {
                startCharge();
                return;
            }
            return;
        }
        if (delay == 0) {
            setAnim(attackParams[0]);
            endStep();
            resetSearch();
        } else if (delay == 2) {
            resetVelocity();
        }
    }

    private void runStateB(int delay) {
        if (delay == 1) {
            if (tryCrouch()) {
                Engine.onCrouch();
            } else if (tryLanding()) {
            } else {
                if (tryDefend(false, false)) {
                } else {
                    if (!tryTurn() && hasFlag(3) && canAct()) {
                        int dirEx = mapButtonsToMove();
                        if (dirEx == 0 || this.facingLeft == Engine.inputLeft) {
                            attackParams[0] = 3072;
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

    private void clampSpeed() {
        // The stored value never drops below baseSpeed + 4, which keeps state 6 from starting
        // right away.
        int limit = baseSpeed + 4;
        if (attackParams[0] < limit) {
            attackParams[0] = limit;
        }
    }

    private void runStateC(int delay) {
        if (delay != 1) {
            if (delay == 0) {
                attackParams[0] = 10;
                // Entry clears bit 1, so the reversal during the update fires only if the bit is
                // set again later.
                consumeFlag(1);
                int dir = this.facingLeft ? -3072 : 3072;
                setClampX(dir, dir);
                // Sizes the box to 18 by 47 around its centre, keeping the bottom edge.
                shiftBounds(18, 47);
            }
        } else if (!tryRoll() && !tryTurnAttack() && !tryDefend(false, false)) {
            if (!hasFlag(128) && hasFlag(256)) {
                setState(6);
            } else if (canAttackNow()) {
                startJumpArc(42, 99);
            } else if (baseSpeed >= attackParams[0]) {
                setState(6);
            } else {
                int dir = this.facingLeft ? -3072 : 3072;
                if (consumeFlag(1)) {
                    Engine.player.setAnim(4);
                    clampSpeed();
                    dir = this.facingLeft ? 256 : -256;
                    this.flags &= -65;
                }
                setClampX(dir, dir);
                applyBoostOffset();
                if (canCatchLedge()) {
                    launch(this.facingLeft ? 1 : -1, 16, 2048, 3072, 0, 512);
                    Engine.addImpact(3);
                }
            }
        }
    }

    private void runStateD(int delay) {
        if (delay == 1) {
            if (tryDash()) {
                return;
            }
            if (tryWalk(1792, 1792, false, true)) {
                this.velocity[0] = this.facingLeft ? -256 : 256;
            }
            if (isInvincible()) {
                spawnEffect(12, 11, 57344);
                if (baseSpeed > 12) {
                    Engine.addImpact(12);
                }
                if (!tryTurn() && hasFlag(3)) {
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
            shiftBounds(18, 47);
        } else if (delay == 2) {
            this.velocity[3] = 0;
        }
    }
}
