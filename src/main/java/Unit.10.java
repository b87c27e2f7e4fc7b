public final class Unit {
    static Unit current;
    static short[] scratchB = new short[4];
    static short[] scratchC = new short[4];
    public int posX;
    public short[] bounds = new short[4];
    public int[] velocity;
    public int flags;
    public boolean facingLeft;
    public static boolean paused;
    public int timer;
    public int stepCount;
    public int state;
    public int frame;
    private int counter;
    public int alpha = 0;
    private int hitCounter = 0;
    private int angle;
    private Unit carried;
    static int counter2 = 0;
    public int anchorX3;
    public int anchorY;
    public int clipH;
    public int[] commands;
    static int[] attackParams = new int[6];
    /**
     * mode, baseSpeed and attackParams are static, so every Unit shares one state machine. Calling
     * setState on any instance changes them for all.
     */
    static int mode = -1;
    static int baseSpeed;
    static Unit lastSpawned;
    static int actionType = 6;
    static Unit mainBody;
    static int bestCost;
    static int rocket;
    static int countdown = -1;
    static int bufLen;
    static int bufCap;
    static int lastFrame = -1;
    private static int pendingDx;
    private static int pendingDy;
    private int abilityFlags;
    private static int contactFlags;
    private static Unit blocker;
    int frameSlot = -1;
    int animId = -1;
    int anchorX;
    int gridX;
    int cols;
    int drawFlags;
    int gridRows;
    int gridY;
    Unit anchor;
    int lastAnim = -1;
    static int lastBase = -1;
    static int baseX;
    static int baseY;
    public int anchorX2 = 0;
    private static short[] collisionMap;
    static byte[] tileData;
    static int frameBase = 0;
    static int[] actionTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};
    static int[] actionMask = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] actionFlags = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private boolean tryTurn() {
        if (!facingLeft && hasFlag(0x400)) facingLeft = true;
        else if (facingLeft && hasFlag(0x800)) facingLeft = false;
        else return false;
        return true;
    }

    final boolean isIdleState() {
        return (mode == 0 || mode == 13) ? true : false;
    }

    private boolean canCatchLedge() {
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

    private int pickLandMove() {
        return actionType == 2 ? 31 : getMoveDuration(0);
    }

    private int pickAirMove(int vx) {
        if (actionType == 2) return 30;
        // A horizontal speed above 1664 in either direction always picks entry 2 unless actionType
        // is 2.
        return Math.abs(vx) > 1664 ? 2 : getMoveDuration(1);
    }

    private boolean tryWalk(int vx, int vxFwd, boolean wall, boolean ground) {
        int leftFlag = ground ? 9 : 1;
        int rightFlag = ground ? 18 : 2;
        // When both directions are held, the sign of velocity[2] decides. At exactly 0 both are
        // true and left wins because it is tested first.
        final boolean leftHeld = hasFlag(leftFlag) && (!hasFlag(rightFlag) || velocity[2] <= 0);
        final boolean rightHeld = hasFlag(rightFlag) && (!hasFlag(leftFlag) || velocity[2] >= 0);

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

    private boolean tryRoll() {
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
        if (hasFlag(0x80) && isFaced()) {
            restoreBest();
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
        if (hasFlag(0x80)) {
            if (hasBestTarget()) {
                if (actionType == 2) {
                    if (Engine.playerB != null && Engine.playerB.kind == 43 && !this.facingLeft) {
                        Engine.playerB.applyCommand(0, 27, 0);
                        Engine.playerB.children[0].abilityFlags &= ~4;
                        setCell(2, -1);
                    }
                    lastSpawned.startMove(1, (facingLeft ? -1 : 1));
                    carried = null;
                    setNextState(29, 0);
                    resetSearch();
                    return true;
                }
            } else if (bestCost == 2) {
                restoreBest();
                lastSpawned.handleTarget(this);
                carried = lastSpawned;
                resetVelocity();
                setClampX(0, 0);
                setNextState(28, 0);
            } else if (bestCost == 0) {
                restoreBest();
                lastSpawned.startBonusPhase();
                setState(16);
            } else if (!isFaced()) {
                setState(5);
            } else {
                restoreBest();
                startTrick();
            }
            return true;
        }
        return false;
    }

    private static boolean isInvincible() {
        return (contactFlags & 0x100000) != 0;
    }

    private boolean tryThrow() {
        if (hasFlag(0x20)) {
            if (bestCost == 3) {
                restoreBest();
                lastSpawned.setMoveFlag(0);
                lockFlags(0x7fffffff);
            } else {
                scheduleAction(18, 30);
                endStep();
                setNextState(11, 4);
            }
            return true;
        }
        return false;
    }

    private boolean tryGuard() {
        moveAndInterp(0, 1024);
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
     * Every cell column the bounds span must hold tile 22 or 31. Any other tile blocks.
     */
    private boolean isClearAbove() {
        int left = bounds[0] >> 4;
        final int right = bounds[2] >> 4;
        int cy = edgeY(2);
        for (; left <= right; left++) {
            int t = Engine.tileAt(left, cy, 1);
            if (t == 22 || t == 31 || t == 31);
            else return false;
        }
        return true;
    }

    private boolean tryDefend(boolean hasDir, boolean dir) {
        boolean isDefending = false;
        if (hasFlag(0x10000)) {
            // The assignment inside the condition records whether the blocker has flag 0x4000. In
            // state 8 that result is replaced by hasWaitFlag, and clearRiding runs either way.
            if (blocker != null && (isDefending = (blocker.flags & 0x4000) != 0) && blocker.state == 8) {
                isDefending = blocker.hasWaitFlag();
                blocker.clearRiding();
            }
            // tryGuard always returns true.
            if (isDefending || (blocker == null && isClearAbove())) return tryGuard();
            if (canAct()) {
                if (hasDir) facingLeft = dir;
                attackParams[0] = 0xc00;
                setState(15);
                return true;
            }
        }
        return false;
    }

    private boolean tryLanding() {
        if (hasFlag(0x60000) && canAct()) {
            facingLeft = hasFlag(0x20000);
            attackParams[0] = 0xc00;
            setState(15);
            return true;
        }
        return false;
    }

    private boolean isFloorClear() {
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

    private boolean canJumpCancel() {
        return (contactFlags & 8) != 0 && (contactFlags & 0x100000) == 0 && (contactFlags & 0xc0) == 0;
    }

    private boolean tryCrouch() {
        if (isFloorClear() && hasFlag(0x40)) {
            scheduleAction(18, 47);
            setNextState(14, 0);
            return true;
        }
        return false;
    }

    private boolean tryDash() {
        if (hasFlag(0x200)) {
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
        boolean canTurn = hasFlag(4);
        if (canTurn) return 0;
        int dir;
        if (hasFlag(0x80004)) {
            dir = 0;
            boolean canTurn2 = false;
            if (hasFlag(0x80000)) {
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
            dir = hasFlag(8) ? -1 : 1;
            facingLeft = (dir == -1);
        }
        return dir;
    }

    private void startBrake(int dir) {
        // 99 means pick a direction. The same sentinel is used by startJumpArc and startRun.
        attackParams[0] = (dir != 99) ? dir : chooseFacing(true);
        attackParams[1] = 0x899;
        attackParams[2] = 0x899;
        attackParams[3] = 0x99;
        attackParams[4] = 0x100;
        attackParams[5] = -1;
        Engine.triggerEffect(4);
        setNextState(3, 3);
        spawnEffect(6, 11, 0x6000);
    }

    /**
     * All six attackParams are written before setState, because the entry event runs inside that
     * call.
     */
    private void startJumpArc(int vy, int dir) {
        final int facing = facingLeft ? -1 : 1;
        attackParams[0] = (dir != 99) ? dir : facing;
        attackParams[1] = 0xc00;
        attackParams[2] = 0xc00;
        attackParams[3] = 0xc0;
        attackParams[4] = 0xc0;
        attackParams[5] = vy;
        setState(3);
    }

    private void startTurn() {
        attackParams[0] = chooseFacing(false);
        attackParams[1] = 0x899;
        attackParams[2] = 0x899;
        attackParams[3] = 0x99;
        attackParams[4] = 0x100;
        attackParams[5] = -1;
        setState(3);
    }

    /**
     * Rounds health * 12 / 1000 to the nearest integer for non-negative health: 1000 gives 12, 250
     * gives 3. countdown is read back from the meter, so it follows whatever value the meter kept.
     */
    private void startCharge(int health) {
        Engine.setMeter(2, (health * 12 + 500) / 1000, false);
        countdown = Engine.getMeter(2);
        setState(12);
    }

    private void startCrouch(boolean isAir) {
        attackParams[0] = isAir ? 0 : (facingLeft ? -1 : 1);
        attackParams[1] = 0x800;
        attackParams[2] = 0x800;
        attackParams[3] = 0x133;
        attackParams[4] = 0x133;
        attackParams[5] = -1;
        Engine.triggerEffect(4);
        setState(3);
    }

    private void startRun(int turnDir) {
        // A zero player velocity counts as rightward.
        final int dir = (turnDir != 99) ? turnDir : (Engine.player.velocity[2] < 0 ? -1 : 1);
        startMotion(dir, 19, 0x800, 0xc00, 0, 0x200);
    }

    private void startGrab() {
        Engine.triggerEffect(9);
        setState(13);
        paused = true;
        int wy = scanDown(posX, bounds[1], 0x800000);
        spawnEffectAt(13, posX, wy + 16, 11, 0xe000);
        velocity[3] = 0x400;
    }

    private int mapButtonsToMove() {
        boolean btn17 = (contactFlags & 0x40) != 0 || (contactFlags & 0x80) != 0;
        // Returns 0 unless contact bit 0x40 or 0x80 is set, and also for codes outside the listed
        // ranges, such as 6 to 17.
        if (!btn17) return 0;
        int code = getCode(0);
        if (code >= 0 && code <= 3) return 0x10001;
        if (code >= 4 && code <= 5) return 0x30002;
        if (code >= 25 && code <= 28) return 0x30003;
        if (code >= 18 && code <= 19) return 0x30004;
        return 0;
    }

    private static boolean canAttackNow() {
        return pendingDy == 0 && hasFlag(0x8001c);
    }

    private static boolean isKnockedDown() {
        return isStunState() || mode == 7;
    }

    private static boolean isStunState() {
        return mode == 5 || mode == 15 || mode == 14 || mode == 11;
    }

    static final boolean isHitPaused() {
        return Unit.paused;
    }

    /**
     * The first argument selects the state and arg is the phase (0 enter, 1 tick, 2 exit). States
     * with no case, including the initial -1, do nothing.
     */
    private void dispatchStateEvent(int event, int arg) {
        switch (event) {
            case 0: handleCruise(arg); break;
            case 1: handleReverse(arg); break;
            case 10: handleDecel(arg); break;
            case 12: handleSkid(arg); break;
            case 11: handleTrick(arg); break;
            case 2: runStateD(arg); break;
            case 3: handleDrift(arg); break;
            case 4: runStateB(arg); break;
            case 5: runStateC(arg); break;
            case 6: handleWalk(arg); break;
            case 17: applyTurn(arg); break;
            case 7: handleRecover(arg); break;
            case 14: handleDrag(arg); break;
            case 15: runStateA(arg); break;
            case 9: handleAirTurn(arg); break;
            case 16: handleBackup(arg); break;
            case 8: handleLanding(arg); break;
            case 18: handleSlowdown(arg); break;
            case 13: handlePickup(arg); break;
            case 20: handleSpecial(arg); break;
        }
    }

    private void applyMoveParams(int key) {
        // Only actionTable's length is checked, so actionMask and actionFlags must stay the same
        // length. Keys 18 and above skip the animation change, and a negative key would throw.
        if (key < actionTable.length) {
            int moveAnim = getMoveDuration(key);
            setAnim(moveAnim);
            if (canReplaceEffect()) {
                int subId = getMoveSubId(key);
                // Only keys 5 and 8 have a sub-effect. For other keys an existing effect is
                // cleared only if the anchor carries draw flag 0x200000.
                if (subId != -1) {
                    spawnEffect(subId, 1, getMoveFlags(key));
                    return;
                }
                if (anchor != null && (anchor.drawFlags & 0x200000) != 0) {
                    clearEffect();
                }
            }
        }
    }

    private static int getMoveDuration(int key) {
        return actionTable[key];
    }

    private int getMoveSubId(int key) {
        return actionMask[key];
    }

    private int getMoveFlags(int key) {
        return actionFlags[key];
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
            applyMoveParams(newState);
        }
        mode = newState;
        // baseSpeed counts ticks since the state was entered. It is reset here and bumped after
        // each tick event, so the first tick handler sees 0.
        baseSpeed = 0;
        if (Engine.cmd != 74 && newState != 3) {
            Engine.post(9);
        }
        dispatchStateEvent(mode, 0);
    }

    private void advanceFrame() {
        dispatchStateEvent(mode, 1);
        baseSpeed++;
    }
}
