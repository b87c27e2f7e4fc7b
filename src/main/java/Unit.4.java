public final class Unit {
    static Unit current;
    static short[] scratchA = new short[4];
    static short[] scratchB = new short[4];
    static short[] scratchC = new short[4];
    public int depth = 3;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] hitBox;
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public int frameCount;
    public int animFrame;
    public int state;
    public int frame;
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
    static int frameCounter;
    static int counter2 = 0;
    public int homeX;
    public int homeY;
    public int homeDir;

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

    final void update2() {
        if (!World.frozen) {
            updateAnim();
        }
        if (hasCoords()) {
            contactFlags = 0;
            stepPhysics();
            resetMotion();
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
                World.loadFrameRect(sprite, animId, anchorX);
                boolean touching;
                // If the unit is not adjacent and does not overlap the player, the bounds are
                // shifted by the frame size and tested again, but only while the animation is
                // unfinished.
                if (!(touching = isAdjacentTo(this)) && !overlaps(bounds, World.player.bounds) && !isFinished()) {
                    World.loadFrameRect(sprite, animId, anchorX);
                    shiftBounds(World.frameRect[2], World.frameRect[3]);
                    touching = overlaps(bounds, World.player.bounds);
                }
                if (touching) {
                    // The carried unit is claimed once and kept. Marking the player with
                    // 0x10000000 happens only on that first contact.
                    if (carried == null) {
                        carried = World.player;
                        World.player.flags |= 0x10000000;
                    }
                    if (!isFinished()) {
                        World.loadFrameRect(sprite, animId, anchorX);
                        shiftBounds(World.frameRect[2], World.frameRect[3] - 12);
                    }
                    vx = 0;
                    // Vertical step that puts the carried unit's posY at posY - getHeight(), the
                    // carrier's top. For example, posY 200, height 40 and carried posY 150 give
                    // (10) << 8 = 2560.
                    vy = this.posY - getHeight() - carried.posY << 8;
                }
                if (!isFinished()) {
                    World.loadFrameRect(sprite, animId, anchorX);
                    shiftBounds(World.frameRect[2], World.frameRect[3] - 12);
                }
            }
            if (carried != null) {
                if (carried == World.player) {
                    carried.setVelocity(vx, vy);
                    // Takes the part of velocity[4] beyond posX << 8 for this unit and for the
                    // carried unit, and moves the carried unit by the difference. This keeps its
                    // sub-pixel offset matched to the carrier's.
                    int dx = velocity[4] - (this.posX << 8) - (carried.velocity[4] - (carried.posX << 8));
                    int dy;
                    if (this.state == 32) {
                        dy = velocity[5] - (this.posY << 8) - (carried.velocity[5] - (carried.posY << 8));
                    } else {
                        int groundY = velocity[5] - getHeight();
                        dy = carried.velocity[5] - groundY;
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
            case 0 -> updateCombat();
            case 2 -> updateState3();
            case 3 -> maybeEnter();
            case 4 -> updateFloodFill();
            case 6 -> updateState2();
            case 8 -> updateState();
            case 9 -> checkCollision();
            case 10 -> updateCollision();
            case 11 -> tryAttack();
            case 12 -> maybeWait();
            case 13 -> updateCapture();
            case 14 -> moveHorizontal();
            case 24 -> updateStateMachine();
            case 25, 26, 27, 29, 37 -> updateAi2();
            case 28 -> updateChase();
            case 30 -> updateEngage();
            case 31 -> updateChargeState();
            case 32 -> updateTurn();
            case 33 -> updateAnim3();
            case 34 -> updateAnim2();
            case 38 -> updateAi();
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
        // stepPhysics on every tick that has coordinates.
        if (carried != null && (this.state == 8 || (contactFlags & 1) == 0) && (flags & 0x4000000) == 0) {
            carried.setStatusFlag(facingLeft);
        }
    }

    private void setStatusFlag(boolean flag) {
        setFlipped(flag);
        if (flag) {
            drawFlags |= 1;
            return;
        }
        drawFlags &= 0xFFFFFFFE;
    }

    private int getEffectAnim() {
        if (anchor != null) {
            return anchor.animId;
        }
        return -1;
    }

    private void updateEffect(int level) {
        // Above level 1, an effect is dropped unless flag 0x10 or 0x20000 is set.
        if (level > 1 && (flags & 0x20010) == 0) {
            if (anchor != null) {
                clearEffect();
            }
        } else {
            int index;
            if ((index = lookupIndex(10)) != -1 && anchor == null && (flags & 0x80) != 0) {
                spawnEffect(index, lookupIndex(11), 0);
            } else if (anchor != null && (anchor.flags & 0x1000) != 0 && (anchor.drawFlags & 0x80000) == 0) {
                clearEffect();
            } else if (anchor != null && (anchor.drawFlags & 0x4000) == 0) {
                anchor.posX = posX;
                anchor.posY = posY;
                anchor.setFlipped(facingLeft);
            }
        }
        // Anchors can form a chain, and each link is updated with the same level.
        if (anchor != null && anchor.anchor != null) {
            anchor.updateEffect(level);
        }
    }

    final void spawnEffect(int kind, int arg1, int arg2) {
        replaceEffect(World.getAnimation(10, 2), kind, 0, posX, posY, arg1, arg2);
    }

    final void spawnEffectAt(int kind, int x, int y, int arg1, int arg2) {
        replaceEffect(World.getAnimation(10, 2), kind, 0, x, y, arg1, arg2);
    }

    final void replaceEffect(Animation anim, int kind, int layer, int x, int y, int arg1, int arg2) {
        if (canReplaceEffect()) {
            clearEffect();
            anchor = createWithLayer(anim, kind, x, y, arg1, arg2);
            anchor.frameSlot = layer;
            anchor.setFlipped(facingLeft);
        }
    }

    final void clearEffect() {
        if (anchor != null) {
            anchor.recycle();
            anchor = null;
        }
    }

    private boolean canReplaceEffect() {
        if (anchor == null) {
            return true;
        }
        // An existing effect blocks replacement only while it is unfinished, has 0x8000 set and
        // has 0x200000 clear.
        if (!anchor.isFinished() && (anchor.drawFlags & 0x200000) == 0 && (anchor.drawFlags & 0x8000) != 0) {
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
                    int unused = 0;
                    this.setRoute(World.getAnimation(11, 4), 18);
                }
        }
    }

    private void updateStateMachine() {
        if (World.isPaused()) {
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
                    facingLeft = posX < World.player.posX;
                    setActionTimed(6);
                    World.player.addFlag(4);
                    int childX = children[0].posX;
                    int childY = children[0].posY - 65;
                    Animation anim = World.getAnimation(13, 2);
                    int unused = 0;
                    World.loadFrameRect(anim, 18, 0);
                    int halfW = World.frameRect[2] >> 1;
                    // Two parts are placed symmetrically about the child's x, half a frame width
                    // to each side and 65 pixels above it.
                    children[0].children[1] = create(anim, 18, childX - halfW - 0, childY, 1);
                    children[0].children[2] = create(anim, 20, childX + halfW + 0, childY, 1);
                } else {
                    setActionTimed(16);
                    World.player.addFlag(2);
                    children[0].setAnim(0);
                    children[0].alpha = 12;
                    children[0].phase = 5;
                }
                // The shared marker from checkPlayerContact is recycled so that the next contact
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
                checkPlayerContact();
            }
            case 10 -> {
                children[0].alpha = 5;
                // A press adds 4 to the rate, and the rate is reset to 6 once the level is above
                // 255. While no key is pressed, after idleLimit idle ticks the rate falls by 1, or
                // is set to 0 above 255.
                if (World.isKeyPressed(65568)) {
                    World.clearKeys();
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
                animData[4] = World.clamp(animData[4], -10, 100);
                animData[3] += animData[4];
                // Above 192, decay starts after a single idle tick, so holding the top takes
                // constant pressing.
                idleLimit = animData[3] > 192 ? 1 : 2;
                // Reaching either end of the meter ends phase 10. At 255 or more, phase 1 takes
                // the success branch.
                if (animData[3] >= 255) {
                    phase = 1;
                    children[0].addFlag(65536);
                    children[0].shiftBounds(80, 10);
                } else if (animData[3] <= 0) {
                    phase = 1;
                }
            }
            case 19 -> {
                if (alpha <= 0) {
                    playAnim(11, 3, false);
                    alpha = 36;
                    phase = 6;
                    int unused = 0;
                    if (isWorldFlagClear(64) && children[0].tryEnterLane(6)) {
                        addWorldFlag(64);
                    }
                } else if (overlapsBounds(World.player)) {
                    World.player.approachTarget(this, 1, false);
                }
                checkPlayerContact();
            }
            case 22 -> {
                if (alpha <= 0) {
                    setAnim(10);
                    alpha = 10;
                    phase = 19;
                } else if (overlapsBounds(World.player)) {
                    World.player.approachTarget(this, 1, false);
                }
                checkPlayerContact();
            }
        }
        facingLeft = posX < World.player.posX;
        updateBounds();
    }

    private void updateBounds() {
        if (sprite != null) {
            World.loadFrameRect(sprite, animId, anchorX);
            int offsetX = World.frameRect[0];
            if (facingLeft) {
                // When facing left, the frame offset is reflected about posX. For example, x -10
                // with w 30 gives posX-10..posX+20 normally and posX-20..posX+10 mirrored. Values
                // are cast to short.
                offsetX = -(World.frameRect[0] + World.frameRect[2]);
            }
            bounds[0] = (short) (offsetX + posX);
            bounds[1] = (short) (World.frameRect[1] + posY);
            bounds[2] = (short) (bounds[0] + World.frameRect[2]);
            bounds[3] = (short) (bounds[1] + World.frameRect[3]);
        }
    }

    private void checkPlayerContact() {
        // Needs overlap plus the player facing this unit: facing left when this unit is on the
        // left. The marker sprite is created only while current is null.
        if (overlaps(World.player.bounds, hitBox) && World.player.facingLeft == (posX - World.player.posX) < 0) {
            claimBest(this, 0);
            if (current == null) {
                current = create(World.getAnimation(13, 2), 12, posX, posY - 65, 1);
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

    private void setSubPhase(int index, int sub) {
        short[] table = World.phaseTables[index];
        hitCounter = sub;
        // Phase tables hold pairs, and the even slot is the delay loaded into alpha. For example,
        // sub 3 reads table[6].
        alpha = table[(hitCounter << 1) + 0];
    }

    private static Unit createSprite(int x, int alpha, boolean mirrored) {
        Animation anim = World.getAnimation(13, 2);
        int pad1 = 0;
        int pad2 = 0;
        if (anim == null) {
            return null;
        }
        World.loadFrameRect(anim, 0, 0);
        int y = World.frameRect[3] + 5;
        int sx;
        if (mirrored) {
            // Mirrored sprites sit relative to the right edge, viewWidth - 88, and 32 pixels
            // lower. Others sit near the bottom, at viewHeight - 94.
            sx = x - (World.viewWidth - 88);
            y += 32;
        } else {
            sx = x;
            y += World.viewHeight - 94;
        }
        Unit sprite = createUnit(anim, 0, sx, y, 12, 0, 0);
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

    private Unit spawnTrail(int x, int y, int kind) {
        spawnEffectAt(kind, x, y, 13, 540672);
        return anchor;
    }

    private void spawnProjectile(int index, Animation anim, int animIndex) {
        Object unusedRef = null;
        int h = frameOffset(index);
        int y = World.viewHeight - 94;
        int groundY = scanDown(h, y, 8);
        Unit sprite;
        (sprite = createByType(46, h, y + 20)).frame = 10;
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
        baseX = 0;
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
        setSubPhase(World.spawnPatterns[World.level - 1][lastBase], 0);
        resetVelocity();
        phase = 24;
    }

    private void startApproach() {
        abilityFlags &= -5;
        clearEffect();
        int speed = 7;
        // A lastBase of -1 marks the first approach. It uses speed 9 and sets lastBase to 1.
        if (lastBase == -1) {
            speed = 9;
            lastBase = 1;
        }
        advanceAndTry(speed);
        phase = 12;
    }

    private void moveToEdge() {
        // Targets the arena side farther from the player, 30 pixels inside it. Addition binds
        // tighter than the shift, so the whole x is converted to fixed point.
        if (World.player.posX - World.arenaBounds[0] > World.arenaBounds[2] - World.player.posX) {
            moveTo(World.arenaBounds[0] + 30 << 8, posY << 8);
        } else {
            moveTo(World.arenaBounds[2] - 30 << 8, posY << 8);
        }
        faceTarget();
        advanceAndTry(8);
        phase = 9;
    }

    private int getAttackSpeed() {
        if (bufCap == 2) {
            return 3;
        }
        return 1;
    }

    private void faceTarget() {
        // Set when the player is to the right.
        facingLeft = posX < World.player.posX;
    }

    private void startCooldown() {
        setAnim(2);
        phase = 20;
        strikeTarget(1);
    }

    private int getEscapeDirection() {
        int dir = posX < World.player.posX ? 1 : -1;
        int unused = 0;
        int dist;
        if (dir == -1) {
            dist = World.player.posX - World.arenaBounds[0];
        } else {
            dist = World.arenaBounds[2] - World.player.posX;
        }
        // Pushes the player away from this unit unless fewer than 50 pixels remain to that wall,
        // in which case the direction reverses.
        if (dist < 50) {
            dir = dir == -1 ? 1 : -1;
        }
        return dir;
    }

    private boolean isNearEdge() {
        int dir = posX < World.player.posX ? 1 : -1;
        int unused = 0;
        int dist;
        if (dir == -1) {
            dist = posX - World.arenaBounds[0];
        } else {
            dist = World.arenaBounds[2] - posX;
        }
        if (dist <= 40) {
            return true;
        }
        return false;
    }

    private void strikeTarget(int strength) {
        if (World.player.isIdle()) {
            return;
        }
        if (strength == 0) {
            World.player.launch(getEscapeDirection(), 16, 2048, 3072, 0, 512);
            return;
        }
        queueOrder(strength, 30);
        if (mode != 10) {
            World.player.launch(getEscapeDirection(), 9, 2048, 4096, 128, 512);
        }
    }

    private boolean decideNextAction() {
        avoidAlly();
        faceTarget();
        if (isNearEdge()) {
            if (isStalled()) {
                startApproach();
                return true;
            }
            startCooldown();
        }
        alpha--;
        // This fires only when the count lands exactly on zero. A count that is already negative
        // keeps falling.
        if (alpha == 0) {
            startApproach();
            return true;
        }
        if (consumeFlag(65536)) {
            advanceAndTry(6);
            phase = 5;
            // Bit 0x1000 in baseY makes phase 9 skip tryEnterLane(10).
            baseY |= 4096;
            return true;
        }
        if (overlaps(hitBox, World.player.bounds)) {
            chooseSteer();
            if (consumeFlag(8)) {
                strikeTarget(0);
                return true;
            }
            if (!isKnockedDown()) {
                startCooldown();
                return true;
            }
            if (mode != 7) {
                startCooldown();
                return true;
            }
            // True when the two boxes overlap horizontally.
            if (World.player.bounds[2] >= bounds[0] && World.player.bounds[0] <= bounds[2]) {
                startCooldown();
                return true;
            }
        }
        return false;
    }

    private void clearHitFlags() {
        baseX = 0;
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
            hits = getAttackSpeed();
        } else if (consumeFlag(131072) && matches != 0) {
            World.player.startRun(getEscapeDirection());
            hits = 1;
        } else if (consumeFlag(2097152) && matches != 0) {
            World.player.startRun(getEscapeDirection());
            hits = 1;
        } else if (consumeFlag(1048576) && matches != 0) {
            hits = 1;
            World.player.launch(World.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
        } else if (consumeFlag(4194304) && matches != 0) {
            hits = 1;
            World.player.launch(World.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
        }
        if (hits > 0) {
            facingLeft = posX < World.player.posX;
            baseX += hits;
            // When tickTimer reports the hit budget as spent, the effect is dropped and phase 1
            // waits for the animation to finish before leaving.
            if (tickTimer(hits)) {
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

    private void updateAi() {
        setHitBox(getCell(3), getCell(4), getCell(1), getCell(2));
        // Registers this unit as World.boss on every tick, even in phase 30 or while paused.
        World.boss = this;
        if (phase == 30 || World.isPaused()) {
            return;
        }
        if (phase == 24) {
            if (hitCounter < 0) {
                alpha--;
                if (alpha == 0) {
                    lastBase = nextIndex(World.spawnPatterns[World.level - 1], lastBase);
                    moveToEdge();
                    return;
                }
            } else {
                Animation anim = World.getAnimation(23, 4);
                alpha--;
                // spawn every projectile whose delay has run out
                while (alpha == 0) {
                    byte pattern = World.spawnPatterns[World.level - 1][lastBase];
                    spawnProjectile(pattern, anim, 1);
                    setSubPhase(pattern, hitCounter + 1);
                }
                // When alpha reaches -1, the pattern ends: hitCounter -1 moves to the 36-tick
                // wait, and after that lastBase advances and moveToEdge runs.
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
                lastBase = -1;
                // Slots 5 to 10 are remapped in place, and ids with no mapping (-1) are kept.
                for (int slot = 5; slot <= 10; slot++) {
                    int found;
                    if ((found = World.remapId(getCell(slot))) != -1) {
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
                if (baseX <= 2) {
                    if (handleHitInput(6, 10, 8, 9)) {
                        return;
                    }
                } else if (animId == 6) {
                    alpha = 0;
                }
                if (alpha > 0) {
                    avoidAlly();
                }
                alpha--;
                if (alpha <= 0 && animId == 6) {
                    startApproach();
                }
            }
            case 5 -> {
                if (!World.isPaused()) {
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
                int goLeft = World.player.posX < posX ? 1 : 0;
                velocity[0] = goLeft != 0 ? -512 : 512;
                // Velocity[2] is zeroed when its sign opposes the new push, so the turn takes
                // effect at once instead of braking first.
                if ((velocity[0] < 0 && velocity[2] > 0) || (velocity[0] > 0 && velocity[2] < 0)) {
                    velocity[2] = 0;
                }
            }
            case 9 -> {
                if (!World.isPaused()) {
                    startRetreat();
                    if ((baseY & 0x1000) == 0) {
                        tryEnterLane(10);
                    }
                    if (overlaps(hitBox, World.player.bounds)) {
                        startCooldown();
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
                if (!World.isPaused()) {
                    startPathFollow();
                }
            }
            default -> { }
        }
    }

    private void startLeaving() {
        addGlobalFlag(32);
        clearEffect();
        World.endEncounter();
        resetVelocity();
        phase = 30;
    }

    int animId = -1;
    int anchorX;
    int drawFlags;
    boolean hasBounds;
    Animation sprite;
    Unit anchor;
    static short[] frameTable;
    private static int poolCount = 0;
    boolean hasInput;
    private static int scanIndex;
    private static int idleCounter = 0;
    private static int idleLimit = 3;
    static int lastFrame = -1;
    private static int pendingDx;
    private static int pendingDy;
    private short[] auxBounds = new short[4];
    private static boolean busy;
    private int abilityFlags;
    private static int contactFlags;
    private static int lastKey;
    private static int[] intPool = new int[4];
    private static int[] intPoolAlt = new int[4];
    static int[] curve;
    static int countdown = -1;
    static int bufCap;
    static int lastBase = -1;
    static int baseX;
    static int baseY;
    public static int[] animSeq = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    private static short[] collisionMap;
    private static int sourceOffset = 0;
    static short[] frameData;
    static byte[] tileData;
    static int frameBase = 0;
    private static int[] cacheInts = new int[64];
    private static int cacheCount;
    private static int cacheStart = 0;
    private static int bigCount;
    static int mode = -1;
    static int bestCost;
    static Unit lastSpawned;
    static int playerX;
    static int screenHeight;
    static int[] attackAnims = {25, 26, 27};
    static final int[] animRemap = {-1, -1, 29};
}
