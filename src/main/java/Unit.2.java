import javax.microedition.lcdui.Graphics;

/**
 * Pooled, animated game object. The static fields hold the shared effect pool, the input state and
 * scratch values that all units use.
 */
public final class Unit {
    static Unit current;
    static short[] scratchBoundsA = new short[4];
    static short[] scratchBoundsB = new short[4];
    static short[] scratchBoundsC = new short[4];
    public int extraValue;
    public int depth = 3;
    public int currX;
    public int currY;
    // left, top, right, bottom
    public short[] bounds = new short[4];
    public short[] auxData;
    // [0..1] acceleration, [2..3] velocity, [4..5] position in 8.8 fixed point, [6..9] velocity limits
    public int[] motion;
    public int flags;
    public boolean facingLeft;
    public static boolean globalToggle;
    public int uid;
    public int damage;
    public int type;
    public int state;
    public static short uidCounter = 9999;
    public int typeParam;
    private short[] trailingData;
    private int depthSwap;
    public int[] vars = null;
    public Unit[] children = null;
    public int actionTimer;
    public int actionStep;
    // frames left before the unit recycles itself; negative means no limit
    public int lifetime = 0;
    private int deathTimer = 0;
    private int angle;
    private Unit linkedUnit;
    public int gfxTile = 1;
    static int globalCounter = 0;
    public int anchorX2;
    public int anchorY;
    public int baseY2;
    public int[] commands;
    static int sceneMode = -1;
    static int sceneStep;
    static int actionBits;
    static int blockedActions;
    static int inputMode = 0;
    static int sharedX;
    static int sharedY;
    static int sharedStep;
    static int sharedIndex;
    static int sharedCount;
    static int selectedIndex = -1;
    private static boolean locked;
    private int alignFlag;
    int frameSlot = -1;
    int animId = -1;
    int anchorX;
    int gridX;
    int cols;
    int drawFlags;
    int queuedAnim;
    int gridY;
    boolean hasBounds;
    Animation sprite;
    static short[] frameOffsets;
    /**
     * Effect pool of 32 slots. Flag 0x40 marks a slot as free. Flag 0x1000 marks a slot released
     * since its last update, and obtain skips such slots until update clears the bit.
     */
    private static Unit[] pool = new Unit[32];
    private static int poolSize = 0;
    int lastAnim = -1;
    static Graphics canvas;
    boolean culled;
    private static int[] bounceTable = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    byte[][] byteBlocks;
    static byte[] sharedBytes;
    static final int[][] scriptTable = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    /**
     * dx and dy are in 8.8 fixed point, so 256 moves one pixel. The bounds rectangle is shifted by
     * however many whole pixels currX and currY actually change.
     */
    public final void moveBy(int dx, int dy) {
        int oldX = this.currX;
        int oldY = this.currY;
        if (hasPhysics()) {
            // Re-syncs the fixed-point position to currX/currY, which setPosition may have changed
            // directly, while keeping the fraction. For example, motion[4] = 0x0A80 (10.5) with
            // currX = 12 adds 2 << 8 and gives 0x0C80 (12.5).
            motion[4] += this.currX - (motion[4] >> 8) << 8;
            motion[5] += this.currY - (motion[5] >> 8) << 8;
            motion[4] += dx;
            motion[5] += dy;
            this.currX = motion[4] >> 8;
            this.currY = motion[5] >> 8;
            // keep the unit inside the world or the visible screen
            if ((flags & 0x202) != 0) {
                clearBlocked(16);
                clearBlocked(32);
                int halfWidth = getWidth() >> 1;
                int height = getHeight();
                int clampedX;
                int clampedY;
                if ((flags & 2) != 0) {
                    clampedX = Engine.clamp(this.currX, Engine.worldBounds[0] + halfWidth, Engine.worldBounds[2] - halfWidth);
                    clampedY = Engine.clamp(this.currY, Engine.worldBounds[1] + height, Engine.worldBounds[3]);
                } else {
                    // Flag 0x200 alone clamps to a 176 x 188 window centred on the camera. Y is
                    // the unit's bottom edge, so the top limit is raised by the unit's height.
                    clampedX = Engine.clamp(this.currX, Engine.cameraX - 88 + halfWidth, Engine.cameraX + 88 - halfWidth);
                    clampedY = Engine.clamp(this.currY, Engine.cameraY - 94 + height, Engine.cameraY + 94);
                }
                // Bit 16 records a horizontal clamp and bit 32 a vertical one. Both were cleared
                // above, so they only describe this move.
                if (clampedX != this.currX) {
                    markBlocked(16);
                    this.currX = clampedX;
                    motion[4] = clampedX << 8;
                }
                if (clampedY != this.currY) {
                    markBlocked(32);
                    this.currY = clampedY;
                    motion[5] = clampedY << 8;
                }
            }
        } else {
            // Without motion data the fraction is dropped on every call. For example, dx = 128
            // moves nothing, while dx = -128 moves one pixel left, because the arithmetic shift
            // rounds down.
            this.currX += dx >> 8;
            this.currY += dy >> 8;
        }
        if (oldX != this.currX || oldY != this.currY) {
            offsetRect(bounds, this.currX - oldX, this.currY - oldY);
        }
    }

    private void resetVelocity() {
        if (hasPhysics()) {
            motion[1] = 0;
            motion[3] = 0;
            motion[2] = 0;
            motion[0] = 0;
        }
    }

    private void moveTo(int x, int y) {
        // Moves by the negated current position and then by the target, so the bounds are offset
        // along with the unit and clamping is applied. x and y are 8.8 fixed point.
        moveBy(-(hasPhysics() ? motion[4] : currX << 8), -(hasPhysics() ? motion[5] : currY << 8));
        moveBy(x, y);
    }

    private void setLimitsX(int min, int max) {
        motion[6] = min;
        motion[7] = max;
    }

    private void setLimitsY(int min, int max) {
        motion[8] = min;
        motion[9] = max;
    }

    /**
     * Velocity gains acceleration, then each axis is clamped to its limits: [6..7] for x and
     * [8..9] for y.
     */
    private void applyAcceleration() {
        motion[2] += motion[0];
        motion[2] = Engine.clamp(motion[2], motion[6], motion[7]);
        motion[3] += motion[1];
        motion[3] = Engine.clamp(motion[3], motion[8], motion[9]);
    }

    final void clearAnim() {
        sprite = null;
        animId = -1;
    }

    /**
     * Returns true only when the animation changes. anchorX is the current frame, gridX counts
     * ticks within the frame, cols counts ticks since the loop began, and gridY counts completed
     * loops.
     */
    final boolean setAnim(int id) {
        if (id != animId) {
            hasBounds = false;
            animId = id;
            queuedAnim = -1;
            anchorX = 0;
            cols = 0;
            gridX = 0;
            gridY = 0;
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
        cols = 0;
        gridX = 0;
        gridY = 0;
        flags &= ~0x40;
        drawFlags &= ~0x20;
    }

    final void setPosition(int x, int y) {
        this.currX = x;
        this.currY = y;
    }

    private static void setFrameOffsets(short[] offsets) {
        frameOffsets = offsets;
    }

    /**
     * The queued follow-up animation is replaced even when the animation itself is unchanged.
     * hasBounds is only taken when the animation changes.
     */
    final boolean playAnim(int id, int next, boolean hasBounds) {
        if (id != animId) {
            setAnim(id);
            queuedAnim = next;
            this.hasBounds = hasBounds;
            return true;
        }
        queuedAnim = next;
        return false;
    }

    /**
     * True only on the tick right after a loop wraps back to frame 0. One more tick moves gridX or
     * anchorX off zero again.
     */
    final boolean isFinished() {
        if (gridY >= 1 && anchorX == 0 && gridX == 0) {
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

    final void drawFrame(int x, int y, int anchor) {
        if (sprite == null) {
            return;
        }
        int frameIndex = anchorX;
        sprite.drawFrame(canvas, animId, frameIndex, x, y, anchor, 0, 0);
    }

    final void draw(boolean scroll) {
        if (sprite == null) {
            return;
        }
        int x = this.currX;
        int y = this.currY;
        if (scroll) {
            int offsetX = Engine.layerOffsetX(typeParam);
            int offsetY = Engine.layerOffsetY(typeParam);
            // Converts world position to the screen, with the layer offset at the screen centre
            // (88, 94). It also adds 32 pixels vertically.
            x = x - (offsetX - 88) + 0;
            y = y - (offsetY - 94) + 32;
        }
        drawFrame(x, y + ((flags & 0x100000) != 0 ? Engine.verticalShift : 0), drawFlags);
    }

    final void updateAnim() {
        if ((flags & 0x40) == 0 && sprite != null) {
            int duration;
            // A frame with duration 0 holds forever, and no counters advance.
            if ((duration = sprite.frameDuration(animId, anchorX)) == 0) {
                return;
            }
            gridX++;
            cols++;
            if (gridX < duration) {
                return;
            }
            gridX = 0;
            anchorX++;
            if (anchorX >= sprite.frameCount(animId)) {
                // A queued animation replaces the finished one. setAnim resets the counters and
                // clears the queue, so the switch happens once.
                if (queuedAnim >= 0) {
                    setAnim(queuedAnim);
                } else {
                    anchorX = 0;
                    cols = 0;
                    gridY++;
                }
            }
            // move the unit by the per-frame offsets, mirrored by facing
            int offset;
            // Offsets are read per tick, not per frame, as pairs at cols * 2. For example, cols =
            // 3 reads entries 6 and 7. The mirroring follows the player's facing, not this unit's.
            if (hasBounds && frameOffsets != null && (offset = cols << 1) + 1 < frameOffsets.length) {
                int offsetX = frameOffsets[offset] << 8;
                int offsetY = frameOffsets[offset + 1] << 8;
                if (!Engine.player.facingLeft && isAirborne() || Engine.player.facingLeft && !isAirborne()) {
                    offsetX = -offsetX;
                }
                moveBy(offsetX, offsetY);
            }
        }
    }

    static final Unit spawnEffect(Animation sprite, int anim, int x, int y, int layer) {
        return spawnEffect(sprite, anim, x, y, layer, 0, 0);
    }

    static final Unit spawnEffect(Animation sprite, int anim, int x, int y, int layer, int drawFlags) {
        return spawnEffect(sprite, anim, x, y, layer, drawFlags, 0);
    }

    /**
     * lifetime -1 gives the effect no time limit. Clearing 0x800 stops it drifting with the scroll
     * in renderLayer.
     */
    private static Unit spawnEffect(Animation sprite, int anim, int x, int y, int layer, int drawFlags, int gfxTile) {
        Unit unit = obtain();
        unit.flags &= ~0x800;
        unit.sprite = sprite;
        unit.setAnim(anim);
        unit.currX = x;
        unit.currY = y;
        unit.typeParam = layer;
        unit.drawFlags = drawFlags;
        unit.gfxTile = gfxTile;
        unit.lifetime = -1;
        unit.frameSlot = 0;
        unit.culled = Engine.isCulled(unit.currX, unit.currY);
        return unit;
    }

    /**
     * gfxTile is stored with addPersistFlag before it is zeroed. release then sets 0x40 and 0x1000
     * on top of the cleared flags.
     */
    final void recycle() {
        if (gfxTile != 0) {
            addPersistFlag(gfxTile);
            gfxTile = 0;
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
        for (i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                pool[i] = new Unit();
                pool[i].uid = nextUid();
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
            Unit unit;
            (unit = pool[i]).update();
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
        if (lifetime >= 0) {
            lifetime--;
            if (lifetime == 0) {
                recycle();
                lifetime = -1;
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
                        Engine.measureFrame(unit.sprite, unit.animId, pool[i].anchorX);
                        // The clip rectangle is centred on currX and extends upward from currY by
                        // the frame height. It is one pixel wider than the frame.
                        Engine.setClip(unit.currX - (Engine.frameRect[2] >> 1), unit.currY - Engine.frameRect[3], Engine.frameRect[2] + 1, Engine.frameRect[3]);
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
                        Engine.restoreClip(Engine.screenClip);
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
            draw(scroll);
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
        // Only meaningful in scene mode 2 from step 2 on. The floor must lie at least 144 below
        // top both at currX and 16 pixels ahead in the facing direction.
        if (sceneMode == 2 && sceneStep >= 2) {
            int dx = 0;
            for (int step = 0; step < 2; step++) {
                int floor;
                if ((floor = findFloor(currX + dx, currY, 8388616)) - top < 144) {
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
        Engine.measureFrame(sprite, animId, 0);
        shiftBounds(Engine.frameRect[2], Engine.frameRect[3]);
    }

    public Unit(short[] raw, int length, int from, int slot) {
        init(raw, length, from, slot);
    }

    /**
     * The raw record holds type at [0], uid at [1], pixel x and y at [2] and [3], the animation at
     * [5] and the low flag bits at [6]. Any values from [7] on are copied into trailingData.
     */
    final void init(short[] raw, int length, int from, int slot) {
        lastAnim = slot;
        if (lastAnim >= 0) {
            Engine.unitSlots[lastAnim] = this;
        }
        type = raw[from + 0];
        uid = raw[from + 1];
        flags = 0;
        // Masking keeps a negative short from setting the upper flag bits through sign extension.
        flags |= raw[from + 6] & 0xffff;
        flags |= typeInfo(8);
        facingLeft = (flags & 1) != 0;
        this.state = typeInfo(5);
        if ((flags & 0x400000) != 0) {
            ensureCoords();
        }
        // shiftBounds runs before moveTo, so the bounds it sets are carried along by the moveTo
        // offset.
        shiftBounds(typeInfo(6), typeInfo(7));
        moveTo(raw[from + 2] << 8, raw[from + 3] << 8);
        setAnim(raw[from + 5]);
        typeParam = typeInfo(9);
        int trailing;
        // A record of 7 values or fewer leaves trailingData as it was. Records from createUnit,
        // with 10 to 12 values, give 3 to 5 trailing values.
        if ((trailing = length - 7) > 0) {
            trailingData = new short[trailing];
            for (int i = 0; i < trailing; i++) {
                trailingData[i] = raw[from + 7 + i];
            }
        }
        if (isAirborne() && type != 11) {
            setHitBox(getCell(3), getCell(4), getCell(1), getCell(2));
        } else if (this.state == 14) {
            short previousAngle = (short) (angle = getCell(1));
            anchorX2 = currX;
            anchorY = currX + 16 * (angle == -1 ? -getCell(0) : (int) getCell(0));
            resolveGround();
            // Children are re-synced only when resolveGround changed the angle.
            if (previousAngle != angle) {
                syncChildren();
            }
        } else if (this.state == 28) {
            anchorX2 = currX;
            this.baseY2 = currY;
        }
        if ((flags & 0x1000000) != 0) {
            alignFlag |= 4;
        }
        if ((flags & 0x800000) != 0) {
            storePath(currX, currY, raw[from + 5]);
        }
        if (this.state == 10) {
            spawn();
        }
        actionTimer = 0;
        switch (type) {
            case 0:
                vars = new int[9];
                shiftBounds(18, 47);
                selectAction(0);
                break;
            case 12:
            case 41:
            case 42:
            case 55:
            case 64:
                vars = new int[9];
                vars[2] = 3;
                break;
            case 20:
                vars = new int[9];
                vars[2] = getRangeBonus();
                break;
            case 27:
            case 68:
                vars = new int[9];
                children = new Unit[1];
                break;
            case 29:
            case 44:
            case 50:
                vars = new int[9];
                children = new Unit[3];
                break;
            case 43:
                vars = new int[10];
                vars[2] = getRangeBonus();
                children = new Unit[7];
                break;
            case 57:
                vars = new int[9];
                vars[2] = 3;
                break;
            case 69:
                children = new Unit[1];
                break;
            default:
                break;
        }
        culled = Engine.isCulled(currX, currY);
    }

    final void destroy() {
        clearEffect();
        // The engine slot is freed and unregistered, and lastAnim is set to -1 so a second destroy
        // does nothing here.
        if (lastAnim >= 0) {
            Engine.freeSlot(lastAnim);
            Engine.unitSlots[lastAnim] = null;
            lastAnim = -1;
        }
        if (state == 4) {
            // For state 4, drawGrid runs while sprite is still set, and saveTiles runs after it is
            // cleared.
            drawGrid(false);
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
        depthSwap = 0;
        alignFlag = 0;
        currX = 0;
        currY = 0;
        bounds[3] = 0;
        bounds[2] = 0;
        bounds[1] = 0;
        bounds[0] = 0;
        auxData = null;
        motion = null;
        flags = 0;
        trailingData = null;
        vars = null;
        children = null;
        lifetime = 0;
        deathTimer = 0;
        linkedUnit = null;
        gfxTile = 0;
        angle = 0;
        actionTimer = 0;
        actionStep = 0;
        damage = 0;
        frameSlot = -1;
        animId = -1;
        anchorX = 0;
        gridX = 0;
        cols = 0;
        drawFlags = 0;
        queuedAnim = 0;
        gridY = 0;
        sprite = null;
    }

    private static short nextUid() {
        // Starts at 10000. The short wraps to -32768 after 32767.
        return ++uidCounter;
    }

    // Builds the raw record for a unit of the given type and hands it to the engine.
    private static Unit createUnit(int type, int x, int y) {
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
}
