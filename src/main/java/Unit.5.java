public final class Unit {
    static Unit current;
    public int posX;
    public int posY;
    public short[] bounds = new short[4];
    public short[] hitBox;
    static short[] scratchA = new short[4];
    static short[] scratchB = new short[4];
    static short[] scratchC = new short[4];
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public int frameCount;
    public int animFrame;
    public int kind;
    public int state;
    public int frame;
    private int counter;
    public int[] animData = null;
    public Unit[] children = null;
    public int phase;
    public int alpha = 0;
    private int hitCounter = 0;
    private Unit carried;
    public int effectId = 1;
    static int frameHits;
    static int pendingCount = 0;
    public int anchorX3;
    public int anchorY;
    public int baseY2;
    static int[] attackParams = new int[6];
    static int mode = -1;
    static int cooldown = -1;
    static Unit lastSpawned;
    static int bestCost;
    static int playerX;
    static int screenHeight;
    static int[] curve;
    static boolean ready;
    static int countdown = -1;
    static int bufLen;
    static int bufCap;
    private static int pendingDy;
    private short[] auxBounds = new short[4];
    private static boolean busy;
    private int abilityFlags;
    private static Unit blocker;
    private static Unit chaser;
    private static int[] intPoolAlt = new int[4];
    int animId = -1;
    int gridX;
    int cols;
    Animation sprite;
    private static Unit[] pool = new Unit[32];
    private static int idleLimit = 3;
    static int lastBase = -1;
    public static int[] animSeq = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    private static int[] dirIndex = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    static short[] frameData;
    static byte[] tileData;
    private static int cacheStart = 0;
    private static int bigCount;
    static int[] actionMask = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] animRemap = {-1, -1, 29};

    private void updateApproach() {
        switch (phase) {
            case 0:
                int anchor;
                // edge is the next 16-unit boundary after posY. posY 37 gives cell 2 and edge 48,
                // so the zone spans 32 to 48. posY 32 also gives 48.
                int edge = (anchor = (posY >> 4) + 1 + 0) << 4;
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
                    if (checkWorldFlag(1)) {
                        addWorldFlag(1);
                        children[0].tryEnterLane(8);
                    } else if (checkWorldFlag(4)) {
                        addWorldFlag(4);
                        children[0].tryEnterLane(10);
                    }
                    phase = 9;
                    return;
                }
                flags |= 0;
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
                    if (checkWorldFlag(8)) {
                        addWorldFlag(8);
                        Engine.playEvent(19, 36, 2);
                    }
                    Animation anim;
                    Engine.prepareAnimation(anim = Engine.loadAnimation(0, 6), 5, 0);
                    children[1] = createWithLayer(anim, 5, 154 - (Engine.viewport[2] >> 1), 51 + Engine.viewport[3] - 1, 12, 655360);
                    phase = 4;
                    return;
                }
                break;
            case 9:
                if (!Engine.isPaused() && isInvincible()) {
                    resetVelocity();
                    children[0].facingLeft = posX > children[0].posX;
                    if (checkWorldFlag(2)) {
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
        setHitPause(t, 30);
        int dir = Engine.player.posX < other.posX ? -1 : 1;
        Engine.player.launch(dir, 9, 2048, 4096, 128, 512);
    }

    private void updateAi2() {
        // Global flag 16 acts before the pause check, so it applies even while paused.
        if (isGlobalFlagSet(16)) {
            sprite = Engine.loadAnimation(10, 2);
            setActionTimed(7);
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
                    int originX = 0;
                    int originY = 0;
                    // The <<8 and /256 cancel, leaving 1536 + sqrt(1536² − 512·gap) + 128. This
                    // matches the flight-time root for an upward speed of 1536 under a per-tick
                    // acceleration of 256, in 8.8, plus 0.5. With equal velocity[5] values the
                    // root is 1536, so airTime is 3200.
                    int airTime = (1536 + Engine.sqrt(-1536 * -1536 - 512 * (velocity[5] - Engine.player.velocity[5])) + 128 << 8) / 256;
                    int clamped;
                    // The shifted, clamped gap is spread over the flight. A gap of 6400 with
                    // airTime 3200 gives 512.
                    int speedX = ((clamped = Engine.clamp(Engine.player.velocity[4] - velocity[4], -29952, 29952)) << 8) / airTime;
                    velocity[2] = speedX;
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
                        seq = classifyPosition(Engine.levelPatterns[row], seq);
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
                    int originX = 0;
                    int originY = 0;
                    // Same form as the state 25 lob, with 2560 as the launch speed, the gap raised
                    // by 15360 and no 0.5 added.
                    int airTime = (2560 + Engine.sqrt(-2560 * -2560 - 512 * (velocity[5] - Engine.player.velocity[5] + 15360)) << 8) / 256;
                    int clamped;
                    int speedX = ((clamped = Engine.clamp(Engine.player.velocity[4] - velocity[4], -29952, 29952)) << 8) / airTime;
                    velocity[2] = speedX;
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
                Engine.remove(this);
                break;
            case 2:
                break;
            case 4:
                if (alpha <= 0) {
                    int seq = children[0].animData[5];
                    short[] pattern;
                    short step;
                    // Bit 0 of the step word picks the record shape. When clear, the unit launches
                    // flat from the parent. When set, it launches 47 above the parent with a
                    // vertical speed and velocity[1] of 256.
                    if (((step = (pattern = Engine.patternData[Engine.levelPatterns[Engine.level - 1][seq]])[hitCounter]) & 1) == 0) {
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
                    } else if (isInvincible()) {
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
                    int originX = 0;
                    int originY = 0;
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
                        if (isInvincible()) {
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
                        chooseSteer();
                        landed = 1;
                        if ((effectId & 8) != 0) {
                            Engine.player.applyCommand(1, 25, 0);
                        } else if (!isStunState() || Engine.player.facingLeft != posX < Engine.player.posX) {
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
                            short[] pattern;
                            int spawnsChild;
                            // Bit 1 of the step word spawns a type 8 unit on landing, but only
                            // when the player did not block.
                            if ((spawnsChild = ((pattern = Engine.patternData[Engine.levelPatterns[Engine.level - 1][seqIndex]])[hitCounter] & 2) != 0 ? 1 : 0) != 0) {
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
                        avoidAlly();
                        break;
                    }
                } else if (this.state == 27) {
                    if (overlaps(Engine.player.bounds, bounds)) {
                        phase = 1;
                        pushAside(this, 1);
                        clearTargets();
                        break;
                    } else if (isInvincible()) {
                        clearEffect();
                        resetVelocity();
                        phase = 11;
                        break;
                    }
                } else if (this.state == 26) {
                    if (overlaps(Engine.player.bounds, bounds)) {
                        phase = 1;
                        Engine.player.approachTarget(this, 1, false);
                        break;
                    } else if (isInvincible()) {
                        phase = 1;
                        break;
                    }
                } else if (isInvincible()) {
                    // Other states end the attack here, passing whether blocker is the player.
                    finishAttack(blocker == Engine.player);
                    break;
                }
                break;
            case 11:
                if (this.state != 25 && this.state != 27) {
                    if (this.state == 37) {
                        if (isInvincible()) {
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
                        int recovering;
                        if ((recovering = animId == 2 ? 1 : 0) == 0) {
                            copyRect(bounds, scratchA);
                            if (overlaps(Engine.player.bounds, bounds)) {
                                Engine.player.issueCommand(5120, 0, 1, false);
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
                            Engine.remove(this);
                        }
                    } else {
                        sprite = Engine.loadAnimation(10, 2);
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
            if (chaser != null) {
                chaser.addFlag(65536);
            }
        } else {
            sprite = Engine.loadAnimation(10, 2);
            setAnim(8);
            Engine.playSound(13);
        }
        if (playerBlocked) {
            Engine.player.approachTarget(this, 1, true);
        }
        flags &= ~0x800;
    }

    private void engageTarget(int targetX, int targetY, int speed, int maxSpeed) {
        // Phase 0 setup runs first for its flags and pattern state. The steering then replaces its
        // velocities and clamps.
        if (phase == 0) {
            updateAi2();
        }
        resetVelocity();
        phase = 6;
        steerTowards(targetX, targetY, speed, maxSpeed);
    }

    private void avoidAlly() {
        if (Engine.player.hitBox != null && overlaps(bounds, Engine.player.hitBox)) {
            claimBest(this, 1);
        }
    }

    private void faceTarget2() {
        if (state == 0) {
            int anim = scanDown(posX, posY, 8);
            storePath(posX, anim, 0);
        }
    }

    final void finishFrame() {
        faceTarget2();
        Engine.updateCamera();
        Engine.updateLayers();
        Engine.updateHud();
    }

    private void enterIdle() {
        setAnim(1);
        phase = 6;
    }

    /**
     * The top 8 bits come from a and the low 24 from b. For example, a 0x12000000 with b
     * 0x00345678 gives 0x12345678.
     */
    final void setTint(int a, int b) {
        animFrame = a & ~0xffffff | b & 0xffffff;
    }

    final boolean isReady() {
        if (state == 2) {
            if (lookupIndex(12) == 5) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void updateCapture() {
        switch (phase) {
            case 0:
                // Switch state 2 means the switch was already taken, so the unit starts idle.
                if (Engine.getSwitchState(animFrame, 15) == 2) {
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
                    if (Engine.getSwitchState(animFrame, 15) != 2) {
                        // Event 48 is raised only on the first capture, before the switch is set.
                        Engine.eventCode = 48;
                    }
                    Engine.setSwitchState(animFrame, 2, true);
                    enterIdle();
                    Engine.player.finishFrame();
                    Engine.playSound(14);
                    int slot = 0;
                    Engine.player.spawnEffect(Engine.loadAnimation(14, 2), 0, 0, Engine.player.posX, Engine.player.posY, 11, 40960);
                    break;
                }
                break;
        }
    }

    private void updateCombat() {
        frameHits = 0;
        alpha--;
        Engine.readInput();
        setHitBoxCentered(50, 47, 0);
        if (Engine.checkInput(10)) {
            clearInputLocked();
        }
        collectFlags();
        // A cooldown below 1 is inactive. stopMoving fires only on the tick the cooldown reaches
        // 0; a guard sets it to 6.
        if (cooldown > 0) {
            cooldown--;
            if (cooldown == 0) {
                stopMoving();
                return;
            }
        }
        // Outside modes 9, 10 and 18, an empty counter 3 ends the move at once.
        if (mode != 9 && mode != 10 && mode != 18 && Engine.getCounter(3) <= 0) {
            finishStop();
            return;
        }
        if (!isIdle()) {
            int cell = cellOf(0, 2);
            int cellBit;
            // 1 << cell uses only the low five bits of cell. 0x18000 selects cells 15 and 16 and
            // 0x20000 selects cell 17; 0x3e00 below selects cells 9 to 13.
            if (((cellBit = 1 << cell) & 0x18000) != 0) {
                if (cell == 15) {
                    int prevAnim = animId;
                    Engine.clearInput();
                    tryGuard();
                    // tryGuard may change the animation; 19 and 35 are restored.
                    if (prevAnim == 19 || prevAnim == 35) {
                        setAnim(prevAnim);
                    }
                    cooldown = 6;
                    return;
                }
                if (cell == 16) {
                    stopMoving();
                }
                return;
            }
            if ((cellBit & 0x20000) != 0 && !isStalled()) {
                issueCommand(0, 0, 1, true);
            }
            if (!isHitPaused()) {
                if ((1 << cellOf(0, 1) & 0x3e00) != 0 && velocity[3] >= 0) {
                    startGrab();
                    return;
                }
                int move;
                if ((move = mapButtonsToMove()) == 196611 || move == 196612) {
                    // State 8 starts only with no pending dy and outside modes 3, 8, 9, 10 and 18.
                    // The flag lock below applies either way.
                    if (pendingDy == 0 && mode != 8 && mode != 3 && mode != 18 && mode != 10 && mode != 9) {
                        if (move == 196611) {
                            attackParams[0] = 64;
                            attackParams[1] = 512;
                            attackParams[2] = 5120;
                        } else {
                            attackParams[0] = 64;
                            attackParams[1] = 512;
                            attackParams[2] = 3840;
                        }
                        setState(8);
                    }
                    if (move == 196611) {
                        if (Engine.inputLeft) {
                            lockFlags(16);
                        } else {
                            lockFlags(8);
                        }
                    }
                } else if ((move == 65537 || move == 196610) && move != 0 && Engine.inputLeft == facingLeft && tryDefend(true, Engine.inputLeft)) {
                    return;
                }
            }
        }
        advanceFrame();
    }

    private boolean isAirborne() {
        // Every kind isGrounded accepts is accepted here too, plus 11, 27, 29 and the flying
        // kinds.
        if (kind != 12 && kind != 11 && kind != 27 && kind != 29 && kind != 41 && kind != 64 && kind != 42 && kind != 55 && kind != 57 && !isFlyingType()) {
            return false;
        }
        return true;
    }

    private boolean isGrounded() {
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

    private void setMode(int duration) {
        if (duration > 0) {
            this.alpha = duration;
            phase = 5;
        }
    }

    private void updateSlot() {
        phase = isValidSprite(counter) ? 3 : 2;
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
}
