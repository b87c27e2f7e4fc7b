public final class Unit {
    static Unit current;
    static short[] scratchA = new short[4];
    static short[] lanes = new short[4];
    static short[] scratchC = new short[4];
    public int depth = 3;
    public int posX;
    public int posY;
    public short bounds[] = new short[4];
    public int velocity[];
    public int flags;
    public boolean facingLeft;
    public int frameCount;
    public int animFrame;
    public int kind;
    public int state;
    public int layer;
    public int[] animData = null;
    public Unit[] children = null;
    public int frame;
    public int energy;
    public int alpha = 0;
    private int hitCounter = 0;
    private Unit carried;
    static int globalCounter = 0;
    public int anchorX3;
    public int currentDeltaX;
    public int baseY2;
    public int clipH;
    public int[] commands;
    static int[] statBuffer = new int[6];
    static int mode = -1;
    static int modeParam;
    static Unit lastUnit;
    static int globalX;
    static int globalY;
    static int[] globalTable;
    static boolean activeFlag;
    static boolean pendingFlag;
    static boolean lockedFlag;
    static int lastHitId = -1;
    static int spawnX;
    static int spawnY;
    private static int comboCount;
    private static short[] tempRect = new short[4];
    private static boolean initialized;
    private int phase;
    private static int contactFlags;
    private static Unit blocker;
    private static Unit holder;
    int frameSlot = -1;
    int animSlot = -1;
    Animation sprite;
    Unit parent;
    static short[] frameTable;
    public static int[] animSeq = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int anchorX2 = 0;
    private static int[] dirIndex = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    byte[][] cellIndex;
    private static int[] frameTable2;
    static short[] shortTable;
    static byte[] byteTable;
    private static int[] workBufferX = new int[64];
    private static int[] workBufferY = new int[64];
    private static int[] workBuffer = new int[256];
    static int[] kindLinks = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] stepWeights = {2, 2, 1};

    private boolean tickTimer(int n) {
        // Without animation data, the timer counts as already expired.
        if (this.animData != null) {
            this.animData[2] -= n;
            if (this.animData[2] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void chooseSteer() {
        // Kind 69 skips the check on the player's vertical velocity.
        int n = (this.kind != 69) ? 1 : 0;
        // This is the point two thirds of the way down the player's rect. For example, top 30 and
        // bottom 60 give (30 + 120) / 3 = 50.
        int n2 = (engine.player.bounds[1] + 2 * engine.player.bounds[3]) / 3;
        if (hasPower()) {
            this.addFlag(8192);
        } else if (n2 <= this.bounds[1] && (n == 0 || engine.player.velocity[3] >= 0)) {
            this.addFlag(8);
        } else if (n2 >= this.bounds[3] && (n == 0 || engine.player.velocity[3] < 0)) {
            this.addFlag(16);
        } else {
            this.addFlag(4);
        }
    }

    private boolean tryEnterLane(int n) {
        if (engine.canCarry) {
            return this.tryHit(n);
        }
        return false;
    }

    private boolean advanceAndTry(int n) {
        this.nextInt();
        return this.tryHit(n);
    }

    private boolean tryHit(int n) {
        short n2;
        // A cohort value of -1 means there is no entry, and nothing is cleared or marked.
        if ((n2 = this.getCohort(n)) != -1) {
            engine.clearCell(n2);
            engine.markCell(n2);
            return true;
        }
        return false;
    }

    private void updateState3() {
        switch (this.frame) {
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
                // A throw ends after 180 px of travel from the start x that startMove recorded.
                if (Math.abs(this.posX - this.anchorX3) >= 180) {
                    this.resetAction();
                    break;
                }
                break;
            }
            default: {
                if (this.isGlobalFlagSet(32) && this.frameCount >= 9999) {
                    engine.release(this);
                    break;
                }
                this.flags &= 0xFFFDFFFF;
                if (engine.target != null && engine.target.kind == 43 && this.kind == 13) {
                    if (this.getCohort(2) < 0) {
                        this.frame = 27;
                        engine.player.endStep();
                        break;
                    }
                }
                this.steerAndCollide();
                break;
            }
            case 18: {
                this.steerAndCollide();
                break;
            }
            case 9: {
                if (this.isFinished()) {
                    int n;
                    if (this.animSlot == 1) {
                        n = -3840;
                    }
                    else {
                        n = 3840;
                    }
                    // The offset is 15 px sideways (negative when animSlot is 1) and 5 px in 8.8
                    // fixed point.
                    this.moveBy(n, 1280);
                    this.setAnim(3);
                    this.initMotion();
                    this.phase = 16777217;
                    this.frame = 18;
                }
                break;
            }
            case 7: {
                // Move towards the player, at most 1792 per axis
                int n = 0;
                if (this.posX > engine.player.posX) {
                    // The shift binds looser than the subtraction, so this is (posX - player.posX)
                    // << 8: the pixel gap in 8.8 fixed point, capped at 1792 (7 px). For example,
                    // a 3 px gap gives 768.
                    n = this.posX - engine.player.posX << 8;
                    this.velocity[2] = -Math.min(1792, n);
                }
                else {
                    n = engine.player.posX - this.posX << 8;
                    this.velocity[2] = Math.min(1792, n);
                }
                if (this.posY > engine.player.posY) {
                    n = this.posY - engine.player.posY << 8;
                    this.velocity[3] = -Math.min(1792, n);
                }
                else {
                    n = engine.player.posY - this.posY << 8;
                    this.velocity[3] = Math.min(1792, n);
                }
                this.steerAndCollide();
                break;
            }
            case 25: {
                // Frame 25 waits until the unit is within 42 px below the top edge at originY -
                // 94.
                if (this.posY - (engine.originY - 94) - 10 <= 32) {
                    int cohortIndex = this.lookupIndex(13);
                    if (cohortIndex >= 0) {
                        this.sprite = engine.getAnimation(10, 2);
                        this.clearMotion();
                        this.setActionTimed(cohortIndex);
                    }
                    break;
                }
                break;
            }
            case 27: {
                if (this.velocity == null) {
                    this.initMotion();
                }
                this.phase = 16777217;
                this.frame = 28;
                break;
            }
            case 28: {
                // The && binds tighter than the ||: any kind other than 13 keeps steering, as does
                // kind 13 while not landed with depth at most 1.
                if (!this.isLanded() && this.depth <= 1 || this.kind != 13) {
                    this.steerAndCollide();
                    break;
                }
                this.resetAction();
                break;
            }
        }
    }

    private void applyItem(int n, int n2) {
        switch (n) {
            case 3: {
                int stock;
                if ((stock = engine.getStat(3)) > 0) {
                    if (stock < engine.getStat(7)) {
                        engine.clearStat(3);
                    }
                    engine.setStat(n, engine.getStat(n) + engine.getScaled(n2, false), true);
                    engine.player.replaceEffect(engine.getAnimation(14, 2), 0, 1, engine.player.posX, engine.player.posY, 11, 40960);
                    break;
                }
                break;
            }
            case 5: {
                engine.clearStat(1);
                // The first unit is not added: a count of n2 adds n2 - 1.
                if (n2 > 1) {
                    engine.setStat(n, engine.getStat(n) + n2 - 1, true);
                    break;
                }
                break;
            }
            case 1: {
                // Only slots 0 to 2 have a bit, namely 1, 2 and 4. Higher slots add nothing.
                if (this.animSlot < 3) {
                    engine.setStat(1, engine.getStat(1) | this.setFrameClamped(), true);
                    break;
                }
                break;
            }
            default: {
                engine.setStat(n, engine.getStat(n) + n2, true);
                break;
            }
        }
    }

    private int setFrameClamped() {
        switch (this.animSlot) {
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
                this.selectAnim(4, this.animSlot, true);
                this.phase &= 0xFFFFFFFE;
                this.setAnim(engine.animNormal);
                break;
            }
            case 26: {
                this.moveTo(holderUnit.velocity[4], holderUnit.velocity[5]);
                this.selectAnim(7, 8, true);
                this.clearEffect();
                this.setAnim(engine.animHeavy);
                break;
            }
        }
    }

    private void startMove(int n, int n2) {
        this.flags &= 0xFFFFFDFF;
        engine.playSound(5);
        if (n == 1) {
            this.moveTo(engine.player.posX << 8, engine.player.posY - 12 << 8);
            this.setClampX(-5120, 5120);
            // The throw moves at 5120 (20 px per tick in 8.8), leftward only when n2 is -1.
            this.velocity[2] = ((n2 == -1) ? -5120 : 5120);
            this.phase = 16777734;
            engine.onThrow();
            this.frame = 5;
            // anchorX3 records the start x so that frame 5 can end the throw after 180 px.
            this.anchorX3 = this.posX;
            this.flags |= 0x20000;
        }
        else {
            this.moveTo(engine.player.posX << 8, engine.player.posY << 8);
        }
        this.phase |= 0x200;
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
                if (engine.target != null && engine.target.kind == 43 && this.kind == 13) {
                    // With a kind-43 target and no cohort 2 entry, the unit goes back to steering
                    // in frame 18 instead of waiting.
                    if (this.getCohort(2) < 0) {
                        this.setAction(-1);
                        this.frame = 18;
                        break;
                    }
                }

                this.nextInt();
                this.setCommand0(this.getCohort(2) + this.sprite.getOffset(5));
                this.setWaitAction(5);
                break;
            }
            case 26: {
                this.setActionTimed(5);
                break;
            }
        }
    }

    private void steerAndCollide() {
        // playerRect and lanes are the same shared static array. Writing lanes[1] therefore
        // narrows the test to the bottom 47 rows of the player's rect.
        short[] playerRect = lanes;
        this.copyRect(engine.player.bounds, lanes);
        // Any method that reuses lanes overwrites this rect, so it is valid only until the next
        // such call.
        lanes[1] = (short)(playerRect[3] - 47);

        if (this.overlaps(this.bounds, playerRect)) {

            int contact;
            recordStat(contact = this.lookupIndex(12));

            if (contact == 4) {
                if (this.frame != 5) {
                    if (this.frame != 27 &&
                            this.frame != 28 &&
                            !engine.horizontalOverlap(this) &&
                            hasCoords() &&
                            this.velocity[2] == 0 && this.velocity[3] == 0) {
                        collideWith(this, 2);
                    }
                }
            }
            else {
                this.applyItem(contact, this.getCohort(0));
                if (contact == 1) {
                    engine.playSound(11);
                    engine.spawnDrop(this.animFrame, 1, contact == 5);
                    engine.release(this);
                    return;
                }
                short cell;
                // Cell bit 0x2 starts a charge, and bit 0x1 stores cohort 2 as the next command
                // instead of releasing or animating the unit.
                if (((cell = this.getCohort(1)) & 0x2) != 0x0) {
                    engine.player.startCharge(engine.getStat(2));
                    engine.player.replaceEffect(engine.getAnimation(14, 2), 0, 2, engine.player.posX, engine.player.posY, 11, 40960);
                }
                if ((cell & 0x1) != 0x0) {
                    this.setCommand0(this.getCohort(2));
                    this.clearFlags();
                }
                else {
                    if (contact != 1) {
                        // With stat 0 at zero, the unit pops upward at 10 px per tick. Frame 25
                        // then waits for it to near the top.
                        if (contact == 0 && engine.getStat(0) == 0) {
                            this.initMotion();
                            this.velocity[3] = -2560;
                            this.setClampY(-2560, 2560);
                            this.phase |= 0x40;
                            this.frame = 25;
                            return;
                        }
                        int cohortIndex;
                        if ((cohortIndex = this.lookupIndex(13)) >= 0) {
                            this.sprite = engine.getAnimation(10, 2);
                            this.clearMotion();
                            this.setActionTimed(cohortIndex);
                        }
                        else {
                            engine.spawnDrop(this.animFrame, 1, contact == 5);
                            engine.release(this);
                        }
                    }
                    if (contact != 0) {
                        engine.playSound(11);
                    }
                }
                this.nextInt();
                this.phase = 0;
            }
        }
    }

    static final void resetPower() {
        engine.player.alpha = 0;
        engine.setStat(6, 0, false);
    }

    static final boolean isPowered() {
        if (engine.player.alpha <= 0 && !hasPower()) {
            return false;
        }
        return true;
    }

    private static boolean hasPower() {
        if (engine.getStat(6) != 0) {
            return true;
        }
        return false;
    }

    final void launch(int side) {
        if (this.frame != 18) {
            this.flags |= 0x20000;
            this.frame = 9;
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
        switch (this.frame) {
            case 0: {
                this.flags &= ~0x20000;
                this.checkFlag(65536);
                this.phase = 16777220;
                this.frame = 2;
                return;
            }
            case 2:
                if (this.checkFlag(65536)) {
                    this.flags |= 0x20000;
                    this.setAnim(1);
                    this.frame = 6;
                    return;
                }
                break;
            case 5:
                if (this.isLanded()) {
                    this.phase &= ~4;
                    this.flags &= ~0x20000;
                    this.frame = 0;
                    this.nextInt();
                    this.setCommand0(60 + this.sprite.getOffset(3));
                    this.setWaitAction(3);
                    engine.playSound(13);
                }
                break;
            case 6:
                if (this.isFinished()) {
                    this.setAnim(2);
                    // The fall starts at 4 px per tick and is limited to 0 to 20 px per tick.
                    this.velocity[1] = 1024;
                    this.setClampY(0, 5120);
                    this.frame = 5;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void applySlotAnim() {
        int collected;
        // When the bit for this slot has been collected, the animation shown is slot + 3.
        if (((collected = engine.getStat(1)) & this.setFrameClamped()) != 0) {
            this.setAnim(this.animSlot + 3);
        }
    }

    private void updateChase() {
        short route = this.getCohort(2);
        switch (this.frame) {
            case 0:
                this.nextInt();
                this.frame = 2;
                return;
            case 32:
                // In frame 32 the target recedes by the speed in whole pixels (>> 8 drops the
                // fraction) and then shares the steering of frame 7. When the target passes posX,
                // the chase returns to plain frame 7.
                this.currentDeltaX -= this.getCohort(0) >> 8;
                if (this.currentDeltaX <= this.posX) {
                    this.frame = 7;
                }
                // falls through
            case 7: {
                short laneOffset = this.getCohort(4);
                int targetX;
                if (this.frame == 32) {
                    // This reduces to currentDeltaX, so in frame 32 the unit steers toward the
                    // point that moves left each tick.
                    targetX = engine.originX - 88 + (this.currentDeltaX - (engine.originX - 88));
                } else if (laneOffset == -1) {
                    targetX = engine.player.posX;
                } else {
                    targetX = engine.originX - 88 + laneOffset;
                }
                if (this.posX > targetX) {
                    this.velocity[2] = Math.max(targetX - this.posX << 8, -this.getCohort(0));
                } else {
                    this.velocity[2] = Math.min(targetX - this.posX << 8, this.getCohort(0));
                    // Facing is only turned to the right side, and never while following the
                    // receding point.
                    if (this.frame != 32) {
                        this.setFacing(true);
                    }
                }
                if (this.posY > engine.player.posY) {
                    this.velocity[3] = Math.max(engine.player.posY - this.posY << 8, -this.getCohort(1));
                } else {
                    this.velocity[3] = Math.min(engine.player.posY - this.posY << 8, this.getCohort(1));
                }
                this.checkPlayerContact();
                if (route >= 0) {
                    this.spawnCarried(route);
                    this.dropCarried(route);
                }
                break;
            }
            case 31: {
                this.checkPlayerContact();
                this.currentDeltaX -= this.getCohort(0) >> 8;
                // The unit counts alpha down to zero before it starts moving in frame 32.
                if (this.alpha > 0) {
                    this.alpha--;
                    return;
                }
                this.velocity[0] = 0;
                this.frame = 32;
                this.setClampX(-this.getCohort(0), this.getCohort(0));
                this.setAnim(2);
                return;
            }
            default:
                break;
        }
    }

    private void checkPlayerContact() {
        if (this.overlaps(this.bounds, engine.player.bounds)) {
            this.damagePlayer();
        }
    }

    private int laneX(int route) {
        // The lane offset is relative to the view's left edge, originX - 88.
        return engine.pathTable[route][(this.hitCounter << 1) + 1] + (engine.originX - 88);
    }

    private void dropCarried(int route) {
        if (this.carried != null && this.alpha > 0) {
            if (engine.isFrameTick()) {
                this.alpha--;
            }
            if (this.alpha == 0) {
                int x = this.laneX(route);
                int y = engine.originY - 94;
                int landY = this.groundYAt(x, engine.player.posY, 8);
                this.carried.moveTo(x << 8, y << 8);
                Unit launched = this.carried.launchTo(x, landY, 20);
                launched.flags |= 0x800;
                this.carried.sprite = engine.getAnimation(10, 2);
                this.carried.setAnim(16);
                this.carried.throwTo(x, landY, 512, 2304);
                this.carried.flags |= 0x800;
                this.carried = null;
                // Advancing hitCounter makes the next spawn read the next pair in the path.
                this.hitCounter++;
            }
        }
    }

    private void spawnCarried(int route) {
        short[] path = engine.pathTable[route];
        if (this.carried == null) {
            if (this.alpha > 0) {
                if (engine.isFrameTick()) {
                    this.alpha--;
                }
                if (this.alpha == 0) {
                    this.carried = this.createByType(46, this.posX + 15, this.posY - 10);
                    this.carried.state = 29;
                    this.carried.flags |= 0x20000;
                    this.carried.sprite = engine.getAnimation(13, 2);
                    this.carried.setAnim(0);
                    int x = this.laneX(route);
                    int top = engine.originY - 94;
                    engine.measureFrame(this.carried.sprite, 0, 0);
                    int y = top + engine.frameRect[3];
                    this.carried.moveTo(x << 8, y << 8);
                    // Once a unit is spawned, alpha is reused as the countdown to the drop: 6
                    // frame ticks.
                    this.alpha = 6;
                    return;
                }
            } else {
                // Path entries come in pairs per step: [2 * i] is the delay before spawning and [2
                // * i + 1] is the lane x offset. hitCounter selects the pair.
                this.alpha = path[(this.hitCounter << 1) + 0];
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
        this.frame = 7;
        this.setClampX(-this.getCohort(0), this.getCohort(0));
        this.setClampY(-this.getCohort(1), this.getCohort(1));
        this.phase |= 0x40;
        // The path always restarts from its first pair when a chase starts.
        this.hitCounter = 0;
        short route;
        if ((route = this.getCohort(2)) >= 0) {
            this.spawnCarried(route);
        }
    }

    final void stopChase() {
        this.frame = 2;
        this.nextInt();
        // The carried unit belongs to this one and is released with it.
        if (this.carried != null) {
            engine.release(this.carried);
            this.carried = null;
        }
    }

    private void damagePlayer() {
        short damage;
        // A negative cohort value means no damage. Zero also deals none.
        if ((damage = this.getCohort(3)) < 0) {
            return;
        }
        if (damage > 0) {
            engine.player.applyDamage(this, damage, false);
        }
    }

    public final void shootAt(int n, int delay) {
        // The speed is given in whole pixels and stored in 8.8. alpha is the delay that frame 31
        // counts down before moving.
        this.velocity[0] = n << 8;
        this.setClampX(-25600, 25600);
        this.alpha = delay;
        this.currentDeltaX = this.posX;
        this.frame = 31;
    }

    private void updateTurn() {
        if (this.carried != null && !isAlive(this)) {
            this.carried = null;
            engine.player.flags &= 0xEFFFFFFF;
        }

        switch (this.frame) {
            case 3: {
                if (this.isFinished()) {
                    this.finishTurn();
                    break;
                }
                break;
            }
            case 0: {
                this.phase |= 0x1000004;
                this.computeRange();
                // The start index for the first direction with an entry is baseY2 0 -> 0, 1 -> 10,
                // 2 -> 8 and 3 -> 6.
                this.anchorX2 = (12 - 2 * this.baseY2) % 12;
                // This rounds value * 12 / 1000 to the nearest whole count. For example, 250 gives
                // 3500 / 1000 = 3. A result of 0 leaves frame unchanged, because setTurnTimer
                // moves to frame 4 only for a positive count.
                this.setTurnTimer((this.currentTurnValue() * 12 + 500) / 1000);
                this.setAnim(animSeq[this.anchorX2]);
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
        this.frame = 3;
    }

    private void finishTurn() {
        this.stepTurnIndex();
        int a;
        if ((a = this.currentTurnValue()) == -1) {
            this.stepTurnIndex();
        }
        else {
            this.setTurnTimer((a * 12 + 500) / 1000);
        }
    }

    private void stepTurnIndex() {
        // When the first and last directions with entries are the same, there is nothing to turn
        // between, so the index stays put.
        if (this.baseY2 == this.clipH) {
            return;
        }
        if (this.currentTurnDir() == this.clipH) {
            this.anchorX2 += 4 * (3 - this.clipH);
        }
        else if (this.currentTurnDir() == this.baseY2) {
            this.anchorX2 += 4 * this.baseY2;
        }
        if (this.currentTurnDir() != this.clipH || this.baseY2 != this.clipH || this.currentTurnDir() != this.baseY2) {
            ++this.anchorX2;
        }
        // The index wraps over the 12-step cycle, so stepping past the last entry starts again
        // from the front.
        if (this.anchorX2 >= animSeq.length) {
            this.anchorX2 %= animSeq.length;
        }
        this.setAnim(animSeq[this.anchorX2]);
    }

    private void setTurnTimer(int clamp) {
        if ((this.hitCounter = clamp) > 0) {
            this.frame = 4;
        }
    }

    private int currentTurnValue() {
        if (dirIndex[this.anchorX2] == -1) {
            return -1;
        }
        return this.getCohort(dirIndex[this.anchorX2]);
    }

    private int currentTurnDir() {
        if ((this.anchorX2 & 0x1) != 0x0) {
            return -1;
        }
        // Only even indices map to a direction: 0 -> 0, 2 -> 1, 4 -> 2, 6 -> 3, 8 -> 2 and 10 ->
        // 1. This matches the cohort slots in dirIndex.
        return 3 - Math.abs(this.anchorX2 - 6) / 2;
    }

    // Finds the first and last directions that have a cohort entry
    private void computeRange() {
        // For example, entries only at 1 and 2 give baseY2 = 1 and clipH = 2. If every entry is
        // -1, the result is baseY2 = 4 and clipH = 3.
        this.baseY2 = 0;
        this.clipH = 3;
        int n = 0;
        while (n < 4 && this.getCohort(n) == -1) {
            this.baseY2 = n + 1;
            ++n;
        }
        n = 4;
        while (--n > this.baseY2 && this.getCohort(n) == -1) {
            this.clipH = n - 1;
        }
    }

    private void setRoute(final Animation animation, final int i) {
        this.flags |= 0x20000;
        this.sprite = animation;
        this.setAnim(i);
        this.state = 3;
        this.phase = 0;
    }

    private void setActionTimed(final int n) {
        this.flags |= 0x20000;
        this.setAnim(n);
        this.state = 3;
        this.phase = 0;
    }

    private void setWaitAction(final int n) {
        this.flags |= 0x20000;
        this.setAnim(n);
        this.state = 12;
        this.phase = 0;
    }

    private void maybeEnter() {
        if (this.isFinished()) {
            engine.release(this);
        }
    }

    private void maybeWait() {
        if (this.isFinished()) {
            this.state = this.commands[4];
            this.clearFlags();
        }
    }

    private void setCommand0(final int n) {
        this.commands[0] = n;
    }

    // Spreads broken cells (-2) to their neighbours and marks them done (-3)
    private void updateFloodFill() {
        if (this.frame == 0) {
            this.frame = 2;
        }
        else if (this.frame == 6) {
            short cohort = this.getCohort(3);
            short cohort2 = this.getCohort(4);
            int anInt = 0;
            for (int i = 0; i < cohort; ++i) {
                for (int j = 0; j < cohort2; ++j) {
                    // Cells set to -2 by markNeighbor later in the scan are handled in the same
                    // pass. The fill stops after a pass that finds none.
                    if (this.cellIndex[i][j] == -2) {
                        this.markNeighbor(i + 1, j);
                        this.markNeighbor(i - 1, j);
                        this.markNeighbor(i, j + 1);
                        this.cellIndex[i][j] = -3;
                        anInt = 1;
                    }
                }
            }
            if (anInt == 0) {
                this.flags &= ~0xa0000;
                this.frame = 2;
            }
        }
    }

    private void markNeighbor(final int n, final int n2) {
        // Out-of-range neighbours are ignored, so edge cells need no special case.
        if (n >= 0 && n < this.getCohort(3) && n2 >= 0 && n2 < this.getCohort(4)) {
            if (this.cellIndex[n][n2] != -1) {
                return;
            }
            this.spawnTile(n, n2, 15, this.layer);
        }
    }

    private boolean tryMoveInto(final Unit dh, final int n, final int n2) {
        int n3 = this.lookupIndex(6);
        int n4 = this.lookupIndex(7);
        // The point is scaled by 16, made relative to the grid's left/top, and divided by the cell
        // size. For example, n = 10, bounds[0] = 96 and width 16 give (160 - 96) / 16 = 4.
        int n5 = ((n << 4) - this.bounds[0]) / n3;
        int n6 = ((n2 << 4) - this.bounds[1]) / n4;
        // A cell already spread by the flood fill always lets the mover through.
        if (this.cellIndex[n5][n6] == -3) {
            return true;
        }
        short cohort = this.getCohort(0);
        // Cohort 0 bits pick the rule: 1 needs sight and no clear path, 2 needs the player rising
        // into the cell, 4 needs a hit target in mode 7, and 8 starts the flood fill for an exit
        // unit.
        if (dh == engine.player) {
            if ((cohort & 0x1) != 0x0 && this.hasLineOfSight()) {
                if (!isClear(this)) {
                    if (Unit.mode == 5) {
                        engine.player.addFlag(1);
                        engine.player.flags |= 0x40;
                    }
                    this.spawnTile(n5, n6, -1, 12);
                    return true;
                }
                return false;
            }
            else if ((cohort & 0x2) != 0x0 && this.blockedByRival(n5, n6)) {
                this.spawnTile(n5, n6, -1, 12);
                return true;
            }
            else if ((cohort & 0x4) != 0x0 && dh.kind == 0 && this.isHitTarget()) {
                Unit.lastHitId = this.frameCount;

                this.spawnTile(n5, n6, -1, 12);
                return true;
            }
        }
        // Only kinds 13 and 26 in their thrown frame 5 break the cell. Any other mover is blocked
        // here.
        if ((dh.kind != 13 && dh.kind != 26) || dh.frame != 5) {
            if ((cohort & 0x8) != 0x0 && dh.isAtExit()) {
                this.markNeighbor(n5, n6);

                // These flags stay set until a flood-fill pass finds no cell at -2.
                this.flags |= 0xa0000;
                this.frame = 6;
            }
            return false;
        }
        this.spawnTile(n5, n6, -1, 12);
        return true;
    }

    private boolean hasLineOfSight() {
        return isStunState();
    }

    private boolean blockedByRival(final int n, final int n2) {
        int n3 = this.lookupIndex(6);
        int n4 = this.lookupIndex(7);
        int n5 = this.bounds[0] + n * n3;
        int n6 = this.bounds[1] + n2 * n4;
        this.setRect(Unit.lanes, n5, n6, n5 + n3, n6 + n4);
        if (landsOn(engine.player.bounds, Unit.lanes) && engine.player.velocity[3] < 0) {
            return true;
        }
        // The second test repeats the check one tick ahead, using the player's x moved by its
        // velocity in pixels.
        this.setRect(Unit.scratchC, engine.player.bounds[0] + (engine.player.velocity[2] >> 8), engine.player.bounds[1], engine.player.bounds[2] + (engine.player.velocity[2] >> 8), engine.player.bounds[3]);
        return landsOn(Unit.scratchC, Unit.lanes) && engine.player.velocity[3] < 0;
    }

    private boolean isHitTarget() {
        // The first hit records frameCount. Later hits match only the same frameCount, and only in
        // mode 7.
        return (Unit.lastHitId == -1 || Unit.lastHitId == this.frameCount) && Unit.mode == 7;
    }

    // True when the first rect sits on or below the second and they overlap horizontally
    private static boolean landsOn(final short[] array, final short[] array2) {
        if (array[1] < array2[3]) {
            return false;
        }

        // The allowed offset is the wider of the two widths. For example, widths 10 and 20 with
        // edge offsets 5 and 3 give |5| <= 20, which counts as overlapping.
        int n = Math.max(array2[2] - array2[0], array[2] - array[0]);
        if (Math.abs(Math.max(array2[2] - array[2], array2[0] - array[0])) <= n) {
            return true;
        }
        return false;
    }

    private void spawnTile(final int n, final int n2, final int n3, final int n4) {
        // The sound is throttled: it plays again only after engine.timer has run down from 5.
        if (engine.timer <= 0) {
            engine.playSound(1);
            engine.timer = 5;
        }
        int n5 = this.lookupIndex(6);
        int n6 = this.lookupIndex(7);
        int n7 = this.bounds[0] + n * n5;
        int n8 = this.bounds[1] + n2 * n6;
        // The new unit is anchored at the cell's bottom centre. For example, a 16-wide cell at x =
        // 32 gives x = 40.
        int n9 = n7 + (n5 >> 1);
        int n10 = n8 + n6;
        short cohort = this.getCohort(1);
        Unit unit = createWithLayer(this.sprite, cohort, n9, n10, n4, 8192);
        if (n3 >= 0) {
            unit.spawnEffectAt(n3, n9, n10, n4, 8192);
        }
        this.setRect(Unit.lanes, n7, n8, n7 + n5, n8 + n6);
        engine.addEvent(2, this.lookupIndex(12), Unit.lanes);
        byte b = this.cellIndex[n][n2];
        // Setting -2 queues the cell for the flood fill. markNeighbor spawns only on cells still
        // at -1, so a cell is never spawned twice.
        this.cellIndex[n][n2] = -2;
        // A value of 0 or more is a cell-table id. The drop spawns only if the claim succeeds.
        if (b >= 0 && engine.tryClaim(engine.cellTable, b, -1)) {
            int dropKind;
            Unit drop;
            (drop = createByType(dropKind = this.regionBottom(b), n9, n10)).setTint(33554432, b);
            this.paused2(drop);
        }
    }
}
