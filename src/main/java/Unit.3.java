import javax.microedition.lcdui.Graphics;

public final class Unit
{
    static Unit selected;

    static short[] tmpRectA = new short[4];

    static short[] tmpRectB = new short[4];

    public int tag;

    public int depth = 3;

    public int posX;

    public int posY;

    public short[] bounds = new short[4];

    public int[] velocity;

    public int flags;

    public boolean facingLeft;

    public static boolean activeFlag;

    public int frameCount;

    public int kind;

    public int state;

    public static short maxCost = 9999;

    public int gridY;

    public int[] animData = null;

    public int subState;

    public int alpha = 0;

    public int phase;

    public int anchorX;

    public int[] checkpoint;

    static int[] tmpInts = new int[6];

    static int powerUpType = -1;

    static int tick;

    static int step;

    static Unit lastSpawned;

    static int actionType = 6;

    static Unit mainBody;

    static int bestCost;

    static int globalCounter;

    static int globalOffset;

    static int globalLimit;

    static boolean frozen;

    static boolean modeEnabled = false;

    private static int pendingDx;

    private static int pendingDy;

    private short[] aBounds = new short[4];

    private static short[] limitBounds = new short[4];

    private static boolean clampToLimits;

    private int collisionMask;

    private static int contactFlags;

    private static int blockerId;

    private static Unit blocker;

    private static Unit cellObject;

    private static int[] newBox = new int[4];

    private static int[] oldBox = new int[4];

    private static short[] targetBox = new short[4];

    int frameOverride = -1;

    int animation = -1;

    int animationFrame;

    int drawFlags;

    int savedX;

    int savedY;

    Sprite sprite;

    static short[] sharedTable;

    private static Unit[] extraUnits = new Unit[32];

    private static int extraCount = 0;

    int targetIndex = -1;

    static Graphics graphics;

    boolean culled;

    private static int scanIndex;

    private static final short[] HIT_INSETS = {1, 1, 0, 0};

    static int markerIndex = -1;

    static int markerX;

    static int markerY;

    public int anchorX2 = 0;

    byte[][] cellIndex;

    static byte[] byteTable;

    private static int cacheStart = 0;

    static int[] tileIds = {25, 26, 27};

    final int lookupIndex(final int n)
    {
        return animData2[animOffsets[this.kind] + n];
    }

    static final int lookupKindIndex(final int kind, final int n)
    {
        return animData2[animOffsets[kind] + n];
    }

    private void saveCheckpoint(final int x, final int y, final int z)
    {
        if (this.checkpoint == null)
        {
            this.checkpoint = new int[6];
        }
        this.checkpoint[1] = x;
        this.checkpoint[2] = y;
        this.checkpoint[3] = z;
        this.checkpoint[5] = this.facingLeft ? 1 : 0;
        this.checkpoint[4] = this.state;
        // Index 0 is set to -1, 1 to 3 hold the coordinates, 4 the state and 5 the facing as 0 or
        // 1.
        this.checkpoint[0] = -1;
    }

    private void fillCellMap()
    {
        // Follows the region chain through regionRight until it returns -1. Only slots below
        // cacheStart are stored, at the cell they start in, and cells outside cellIndex are
        // skipped.
        int slot = findRegionSlot(this.getCell(5));
        final int width = this.lookupIndex(6);
        final int height = this.lookupIndex(7);
        if (slot > -1)
        {
            do
            {
                if (slot < Unit.cacheStart)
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
        if ((spriteId = this.lookupIndex(2)) >= 0)
        {
            this.sprite = Game.loadSprite(spriteId, this.lookupIndex(3));
        }
        if (this.getWidth() < 0 || this.getHeight() < 0)
        {
            this.resetSize();
        }
        this.updateBehavior();
        if (this.state == 4)
        {
            this.drawGrid(true);
            this.fillCellMap();
            prepareRegions(this.frameCount);
            this.restoreTiles();
        }
        else if (this.kind == 6)
        {
            this.checkDirection();
        }
    }

    private static void countStat(final int type)
    {
        switch (type)
        {
            case 0:
            {
                Game.stats[7]++;
                return;
            }
            case 1:
            {
                Game.stats[9]++;
                break;
            }
            case 5:
            {
                Game.stats[8]++;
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
        final int height;
        final int dir;
        // Mask 8388616 is 0x800008. Only drops or rises under 4 pixels are applied, and they are
        // converted to 8.8. A floor 2 pixels below moves by 512.
        if ((dir = (this.scanDown(this.posX, this.posY - ((height = this.getHeight()) >> 1), 8388616) - this.posY)) != 0 && Math.abs(dir) < 4)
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

    private static boolean hasBestTarget()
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

    private static void restoreBest()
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
        // Both the main units and the extra units are culled, so draw can return early for
        // offscreen ones.
        for (int i = 0; i < Game.unitCount; i++)
        {
            final Unit unit = Game.units[i];
            unit.culled = Game.isOffscreen(unit.posX, unit.posY);
        }
        for (int i = 0; i < extraCount; i++)
        {
            final Unit unit = extraUnits[i];
            unit.culled = Game.isOffscreen(unit.posX, unit.posY);
        }
    }

    final void draw()
    {
        // Kind 66 facing left draws with animation + 20. Every return below must restore the saved
        // value.
        final int savedAnimation = this.animation;
        if (this.kind == 66 && this.facingLeft)
        {
            this.animation += 20;
        }
        if (this.culled)
        {
            this.animation = savedAnimation;
            return;
        }
        if (this.depth <= 0 && (this.flags & 0x80) != 0x0)
        {
            if (this.sprite == null)
            {
                this.animation = savedAnimation;
                return;
            }
            if ((this.flags & 0x800) != 0x0)
            {
                this.moveBy(Game.scrollDx << 8, 0);
            }
            if ((this.flags & 0x40000) != 0x0)
            {
                this.posY = Game.viewOriginY(this.gridY);
                Game.measureFrame(this.sprite, this.animation, this.animationFrame);
                this.posY += Game.frameRect[3] >> 1;
            }
            int x = this.posX;
            int y = this.posY;
            // Without flag 0x400 the world position is made relative to the layer's view origin,
            // placed at screen x 88 and y 94 + 32. Kind 51 always uses layer 1.
            if ((this.flags & 0x400) == 0x0)
            {
                final int layer = this.kind == 51 ? 1 : this.gridY;
                final int originX = Game.viewOriginX(layer);
                final int originY = Game.viewOriginY(layer);
                x = x - (originX - 88);
                y = y - (originY - 94) + 32;
            }
            final int drawY = y + ((this.flags & 0x100000) != 0x0 ? Game.offsetY : 0);
            int frame;
            if ((frame = this.frameOverride) < 0)
            {
                frame = this.lookupIndex(4);
            }
            if (frame != -1)
            {
                this.sprite.selectFrame(frame);
            }
            if ((this.flags & 0x200000) != 0x0)
            {
                int clipY = Game.horizonY - (Game.viewTop - 94);
                int clipHeight;
                if (Game.viewMode == 0)
                {
                    clipHeight = clipY;
                    clipY = 32;
                    if (Game.hasHeader())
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
                Game.setClip(0, clipY, 176, clipHeight);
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
                Game.drawBar(x - 25, drawY - this.lookupIndex(7) + 60, 50, 10, 10, this.animData[2], 16711680, 0);
                Game.resetClip(Game.defaultClip);
            }
            if (this.animData != null && this.animData[3] > 0)
            {
                final int value = this.animData[3];
                // Values of 128 or more draw green (0x00FF00) and lower values red (0xFF0000).
                final int color = value >= 128 ? 65280 : 16711680;
                Game.drawBar(x - 25, drawY - this.lookupIndex(7) + 60 - 25, 50, 10, 255, value, color, 0);
                Game.resetClip(Game.defaultClip);
            }
        }
        this.animation = savedAnimation;
    }

    private boolean canReachCell(final int n, final int n2)
    {
        final int tile = Game.tileAt(n, n2, 0);
        final Unit owner = Game.tileOwner(tile);
        if (owner.tryMoveInto(this, n, n2))
        {
            return true;
        }
        return false;
    }

    private void applyPowerUp(final Unit unit, final Unit unit2)
    {
        if (unit == Game.player)
        {
            if (powerUpType == 5)
            {
                unit2.addFlag(1048576);
                return;
            }
            if (powerUpType == 15)
            {
                unit2.addFlag(4194304);
                return;
            }
            unit2.chooseSteer();
            if (unit2.consumeFlag(8))
            {
                if (powerUpType == 7)
                {
                    unit2.addFlag(131072);
                    return;
                }
                unit2.addFlag(2097152);
            }
        }
    }

    private int scoreTarget(final Unit other, final short[] box)
    {
        int result = 0;
        if ((other.flags & 0x80) != 0x0)
        {
            if (other == Game.player)
            {
                switch (this.state)
                {
                    case 8:
                    {
                        this.evaluateHit(other, this, box);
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
                    if (this == Game.player)
                    {
                        if (other.isFlyingType())
                        {
                            this.applyPowerUp(this, other);
                        }
                        else
                        {
                            other.chooseSteer();
                        }
                    }
                    result = this.contactCost();
                    break;
                }
                case 8:
                {
                    result = this.evaluateHit(this, other, box);
                    break;
                }
                case 11:
                {
                    result = this.contactCost();
                    break;
                }
                case 14:
                {
                    result = this.moveCost();
                    break;
                }
                case 29:
                {
                    if (this == Game.player && other.posY < Game.player.posY - (Game.player.getHeight() >> 1))
                    {
                        other.finishAttack(true);
                    }
                    break;
                }
                case 32:
                {
                    result = this.attackCost();
                    break;
                }
                case 33:
                {
                    if (this != Game.player)
                    {
                        result = this.contactCost();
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
                    result = this.contactCost();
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

    private int evaluateHit(final Unit unit, final Unit unit2, final short[] array)
    {
        // No hit when this unit is rising faster than the other, is lower than the other's top
        // after allowing for the other's vertical step, or the other cannot be stood on. In that
        // case the other's riding is cleared.
        if (unit.velocity[3] < 0 && unit.velocity[3] < unit2.velocity[3] || unit.posY > unit2.posY - (unit2.velocity[3] >> 8) || !unit2.isStandable())
        {
            unit2.clearRiding();
            return 0;
        }
        return 1056;
    }

    private int attackCost()
    {
        return 1056;
    }

    private int moveCost()
    {
        // Rising units pass through, which gives 0.
        if (this.velocity[3] < 0)
        {
            return 0;
        }
        return this.contactCost();
    }

    private int contactCost()
    {
        return 1072;
    }

    private void releaseBlocker()
    {
        switch (blocker.state)
        {
            case 14:
            {
                // Only a state-14 blocker in subState 2 that cannot be ridden is released, after
                // its jump input has been handled.
                if (blocker.subState == 2 && !isRideable(blocker))
                {
                    blocker.checkJumpInput(contactFlags);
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

    /**
     * scanIndex is static and resumes where the last call stopped, so a scan over activeUnits must
     * begin with restart true. State-8 units that are passed over have their riding cleared as a
     * side effect.
     */
    private Unit findNextTarget(final boolean restart, final short[] array)
    {
        if (restart)
        {
            scanIndex = 0;
        }
        if ((this.collisionMask & 0x100) != 0x0 && Game.player.overlaps(array))
        {
            return Game.player;
        }
        if ((this.collisionMask & 0x200) != 0x0)
        {
            while (scanIndex < Game.activeCount)
            {
                final Unit unit = Game.activeUnits[scanIndex];
                scanIndex++;
                if (unit != null && unit != this)
                {
                    if ((unit.collisionMask & 0x4) != 0x0 && unit.overlaps(array))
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

    private void copyBounds(final short[] array)
    {
        array[0] = this.bounds[0];
        array[1] = this.bounds[1];
        array[2] = this.bounds[2];
        array[3] = this.bounds[3];
    }

    private void resetMotion()
    {
        // The statics are cleared first because computeMove reads blocker and leaves pending
        // deltas only when collisionMask is nonzero.
        if ((this.collisionMask & 0x1000000) != 0x0)
        {
            blocker = null;
            cellObject = null;
            pendingDx = 0;
            pendingDy = 0;
            this.copyBounds(this.aBounds);
            this.computeMove();
        }
    }

    // Walks the tile cells between the old and new box and clamps the new box at blocking cells.
    private int clampMove(final short[] array, final short[] array2, final int n, final int n2)
    {
        int n3 = 0;
        if (array2[n] == array[n] && array2[n2] == array[n2])
        {
            return 0;
        }
        if (clampToLimits)
        {
            if (array2[n] < limitBounds[0] || array2[n] > limitBounds[2])
            {
                array2[n] = limitBounds[n];
                n3 = 4;
            }
            if (array2[n2] < limitBounds[1] || array2[n2] > limitBounds[3])
            {
                array2[n2] = limitBounds[n2];
                n3 |= 0x8;
            }
        }
        // halfX is 1 when moving right, which makes fromX the last pixel inside the box rather
        // than its edge. For example, with left 32 and right 48 moving right, fromX is 47 and
        // backX is 32, both in cell 2.
        final int halfX = n >> 1;
        final int halfY = n2 >> 1;
        final int fromX = array[n] - halfX;
        final int fromY = array[n2] - halfY;
        final int backX = array[2 - n] - 1 + halfX;
        final int backY = array[4 - n2] - 1 + halfY;
        final int toX = array2[n] - halfX;
        final int toY = array2[n2] - halfY;
        final int cellFromX = fromX >> 4;
        final int cellBackX = backX >> 4;
        final int cellToX = toX >> 4;
        final int cellFromY = fromY >> 4;
        final int cellBackY = backY >> 4;
        final int cellToY = toY >> 4;
        final int stepX = n - 1;
        final int stepY = n2 - 2;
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
            int i = (sameRow != 0) ? cellBackY : (cellFromY + stepY);
            while (i != endRow)
            {
                if (leadingRow == 0)
                {
                    leadingRow = ((i == cellFromY + stepY) ? 1 : 0);
                }
                int cellFlags = this.cellFlags(column, i);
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
                        if ((masked & 0x40000) != 0x0 && (this.collisionMask & 0x8000) != 0x0)
                        {
                            if (this.canReachCell(column, i))
                            {
                                n3 |= 0x40000;
                                i += stepY;
                                continue;
                            }
                            hit = n3 | 0x4;
                        }
                        else
                        {
                            hit = n3 | 0x4;
                        }
                        // Since + binds tighter than <<, this is (column + inset) * 16. A hit on
                        // column 5 moving right snaps the edge to 80, and moving left to 96, the
                        // far side of that cell.
                        array2[n] = (short)(column + HIT_INSETS[n] << 4);
                        return hit;
                    }
                    i += stepY;
                    continue;
                }
                if ((masked & 0x80000) != 0x0 && (this.collisionMask & 0x8000) != 0x0)
                {
                    if (i == cellFromY + stepY)
                    {
                        if (this.canReachCell(column, i))
                        {
                            n3 |= 0x80000;
                            if (this.velocity[3] < 0)
                            {
                                n3 |= 0x8;
                            }
                            else if (lastBlockedRow != i && this.velocity[3] > 0)
                            {
                                i += stepY;
                            }
                        }
                        else
                        {
                            n3 |= 0x8;
                        }
                    }
                }
                else
                {
                    lastBlockedRow = i;
                    n3 |= 0x8;
                }
                array2[n2] = (short)(i + HIT_INSETS[n2] << 4);
                // Shortening endRow makes later columns stop at the row already hit, so the
                // nearest vertical stop wins.
                endRow = i + stepY;
                break;
            }
        }
        return n3;
    }

    // Checks the moved box against other units and shortens the move where they block it.
    private int sweepCollisions(final short[] array, final short[] array2, final int n, final int n2)
    {
        int n3 = 0;
        int dx = array2[n] - array[n];
        int dy = array2[n2] - array[n2];
        blockerId = -1;
        // Mask bit 0x100000 forces the unit check even when the box does not move.
        if (dx == 0 && dy == 0 && (this.collisionMask & 0x100000) == 0x0)
        {
            return 0;
        }
        Unit other = this.findNextTarget(true, array2);
        while (other != null)
        {
            final int scoreTarget;
            // Bit 0x400 of the score marks a solid contact, with 0x20 blocking vertically and 0x10
            // horizontally. contactCost gives 1072 (0x430, both axes), while evaluateHit and
            // attackCost give 1056 (0x420, vertical only).
            if (((scoreTarget = this.scoreTarget(other, array2)) & 0x400) != 0x0)
            {
                int gapY;
                // The gap is the other unit's near edge minus this unit's leading edge. For a
                // downward move it is the other top minus this bottom, and it is used only when it
                // lies between 0 and the wanted step.
                if ((scoreTarget & 0x20) != 0x0 && dy != 0
                        && ((gapY = other.aBounds[4 - n2] - array[n2]) < dy && gapY >= 0 || gapY > dy && gapY <= 0 || (scoreTarget & 0x20000) != 0x0))
                {
                    dy = gapY;
                    array2[n2] = (short)(array[n2] + dy);
                    n3 |= 0x28;
                    // Recording the unit id stops a unit that already cut the vertical move from
                    // also cutting the horizontal one.
                    blockerId = other.frameCount;
                }
                int gapX;
                if (blockerId != other.frameCount && (scoreTarget & 0x10) != 0x0 && dx != 0
                        && ((gapX = other.aBounds[2 - n] - array[n]) < dx && gapX >= 0 || gapX > dx && gapX <= 0))
                {
                    dx = gapX;
                    array2[n] = (short)(array[n] + dx);
                    n3 |= 0x14;
                }
                if ((scoreTarget & 0x2000) != 0x0)
                {
                    n3 |= 0x2000;
                }
            }
            else if ((scoreTarget & 0x200) != 0x0)
            {
                n3 |= 0x200;
            }
            // findNextTarget checks the player first on every call, so scanning on after the
            // player would return it again. The loop therefore ends there.
            if (other != Game.player)
            {
                other = this.findNextTarget(false, array2);
                continue;
            }
            other = null;
        }
        return n3;
    }

    private void computeMove()
    {
        contactFlags = 0;
        // A zero-width or zero-height box skips all collision, and contactFlags stays 0.
        if (this.aBounds[0] != this.aBounds[2] && this.aBounds[1] != this.aBounds[3])
        {
            final int nvx = this.velocity[2];
            int nvy = this.velocity[3];
            // Velocities are 8.8 fixed point. For a unit with mask bit 1 that is not rising, the
            // vertical step is replaced by a 12-pixel probe (3072 >> 8) to find ground below.
            if (this.velocity[3] >= 0 && (this.collisionMask & 0x1) != 0)
            {
                contactFlags |= 0x1;
                nvy = 3072;
            }
            // A zero velocity counts as rightward or downward, so some leading edge is always
            // chosen.
            final int i1 = (nvx >= 0) ? 2 : 0;
            final int j1 = (nvy >= 0) ? 3 : 1;
            int k1 = Math.abs(nvx) >> 8;
            int l1 = Math.abs(nvy) >> 8;
            if (i1 == 0)
            {
                k1 = -k1;
            }
            if (j1 == 1)
            {
                l1 = -l1;
            }
            System.arraycopy(this.aBounds, 0, targetBox, 0, 4);
            targetBox[i1] += k1;
            targetBox[j1] += l1;
            final int clamped = this.clampMove(this.aBounds, targetBox, i1, j1);
            contactFlags |= clamped;
            newBox[0] = targetBox[0];
            newBox[1] = targetBox[1];
            newBox[2] = targetBox[2];
            newBox[3] = targetBox[3];
            if ((this.collisionMask & 0x300) != 0)
            {
                final int swept = this.sweepCollisions(this.aBounds, targetBox, i1, j1);
                contactFlags |= swept;
            }
            if (blocker != null)
            {
                this.releaseBlocker();
            }
            oldBox[0] = this.aBounds[0];
            oldBox[1] = this.aBounds[1];
            oldBox[2] = this.aBounds[2];
            oldBox[3] = this.aBounds[3];
            newBox[0] = targetBox[0];
            newBox[1] = targetBox[1];
            newBox[2] = targetBox[2];
            newBox[3] = targetBox[3];
            int i2 = newBox[i1] - oldBox[i1];
            int j2 = newBox[j1] - oldBox[j1];
            final int grounded = ((contactFlags & 0x1) != 0) ? 1 : 0;
            if (grounded != 0)
            {
                // If the probe ran its full 12 pixels with nothing under it and mask bit 8 is set,
                // the move is cancelled and bit 2 is reported instead of bit 1.
                if (j2 == nvy >> 8)
                {
                    if ((this.collisionMask & 0x8) != 0)
                    {
                        i2 = 0;
                        j2 = 0;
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
                final int k2 = (this.posX << 8 >> 8) + i2;
                final int l2 = (this.posY << 8 >> 8) + j2;
                final int i3;
                // A slope height found below the moved point pulls the move onto it. Units without
                // mask bit 1 are only lifted up, never pulled down.
                if ((i3 = findFreeY(k2, l2)) >= 0 && ((this.collisionMask & 0x1) != 0 || ((this.collisionMask & 0x1) == 0 && i3 < l2)))
                {
                    j2 += i3 - l2;
                    contactFlags |= 0x8;
                }
            }
            if (this.collisionMask != 0)
            {
                // The pending deltas go back to 8.8 fixed point. They are left untouched when
                // collisionMask is 0.
                pendingDx = i2 << 8;
                pendingDy = j2 << 8;
            }
            if ((contactFlags & 0x8) != 0 && nvy > 0)
            {
                contactFlags |= 0x100000;
            }
        }
    }

    private int scanDown(final int n, final int n2, final int mask)
    {
        final int column = n >> 4;
        int row = n2 >> 4;
        // Stops at the first row with a masked bit or at the map bottom. The result is that row's
        // top in pixels, snapped onto a slope only when the mask is exactly 8.
        for (; row < Game.mapRows && (this.cellFlags(column, row) & mask) == 0; row++)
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
     * This refreshes aBounds from bounds before comparing. sweepCollisions relies on that when it
     * reads other.aBounds.
     */
    final boolean overlaps(final short[] array)
    {
        this.copyBounds(this.aBounds);
        if (this.aBounds[0] < array[2] && this.aBounds[1] < array[3] && this.aBounds[2] > array[0] && this.aBounds[3] > array[1])
        {
            return true;
        }
        return false;
    }

    private int cellCost(final int n, final int n2)
    {
        final int tile = Game.tileAt(n, n2, 0);
        final Unit unit;
        cellObject = unit = Game.tileUnit(tile);
        switch (unit.state)
        {
            case 4:
            {
                this.collisionMask |= 32768;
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

    private int cellFlags(final int n, final int n2)
    {
        int layer = 1;
        // During a hit pause the player collides against layer 3 instead of layer 1.
        if (this == Game.player && isHitPaused())
        {
            layer = 3;
        }
        final int tile = Game.tileAt(n, n2, layer);
        final int n3 = 1 << tile;
        int n4 = 0;
        // n3 > 0 fails for tile 31, whose bit is the sign bit, so that tile never goes through
        // cellCost.
        if (Game.hasTileObject(n, n2) && n3 > 0)
        {
            return this.cellCost(n, n2);
        }
        if ((n3 & 0x0) != 0x0)
        {
            n4 = 786432;
        }
        if ((n3 & 0x380C0) != 0x0)
        {
            n4 |= 4;
        }
        // Tile 15 stops vertically only for the player.
        if ((n3 & 0x38140) != 0x0 && (this == Game.player || tile != 15))
        {
            n4 |= 8;
        }
        if ((n3 & 0x40400000) != 0x0)
        {
            n4 |= 1073741832;
        }
        if ((n3 & 0x20000000) != 0x0)
        {
            n4 |= 4194304;
        }
        if ((n3 & 0x3E00) != 0x0)
        {
            n4 |= 8388608;
        }
        return n4;
    }

    // Returns the ground height at the given point, following slopes, or -1 if there is none.
    private static int findFreeY(final int n, final int n2)
    {
        final int column = n >> 4;
        int row = n2 - 1 >> 4;
        int tile = Game.tileAt(column, row, 1);
        int bit;
        if (((bit = 1 << tile) & 0x1E0C01BF) == 0x0)
        {
            final int offset;
            if ((offset = n2 & 0xF) > 1 && offset < 15)
            {
                return -1;
            }
            row = n2 + 1 >> 4;
            tile = Game.tileAt(column, row, 1);
            if (((bit = 1 << tile) & 0x1E0C01BF) == 0x0)
            {
                return -1;
            }
        }
        else if ((bit & 0x100) != 0x0)
        {
            row--;
            tile = Game.tileAt(column, row, 1);
            if (((bit = 1 << tile) & 0x1E0C01BF) == 0x0)
            {
                row++;
                tile = Game.tileAt(column, row, 1);
                bit = 1 << tile;
            }
        }
        int result;
        if ((bit & 0x1E0C00BF) != 0x0)
        {
            int slope = n & 0xF;
            // When mirrored, the x offset inside the cell is flipped, so a slope rises the other
            // way.
            if (Game.mirrored)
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
    private int edgeY(final int n)
    {
        int n3;
        if (n == 0)
        {
            final int n2 = this.bounds[1];
            n3 = (n2 - 8);
        }
        else if (n == 1)
        {
            final int n4 = this.bounds[1];
            final int n5 = this.bounds[3];
            n3 = (n4 + (n5 - n4 >> 1));
        }
        else
        {
            n3 = (int)this.bounds[3];
        }
        return n3 >> 4;
    }

    /**
     * 1 gives the column of the front edge by facing, -1 the back edge, and anything else the
     * column of posX.
     */
    private int edgeX(final int n)
    {
        int n2 = this.posX;
        if (n == 1)
        {
            n2 = ((this.facingLeft ? this.bounds[0] : this.bounds[2]));
        }
        else if (n == -1)
        {
            n2 = ((this.facingLeft ? this.bounds[2] : this.bounds[0]));
        }
        return n2 >> 4;
    }

    private int cellOf(final int n, final int n2)
    {
        return Game.tileAt(this.edgeX(n), this.edgeY(n2), 1);
    }

    private int cellAtRow(final int n)
    {
        return this.cellOf(n, 2);
    }
}
