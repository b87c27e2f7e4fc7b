public final class Unit {
    static Unit current;
    public Unit[] children;
    static short[] scratchA = new short[4];
    static short[] scratchB = new short[4];
    static short[] scratchC = new short[4];
    public int heading;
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
    public int kind;
    public int frame;
    private int counter;
    public int[] animData = null;
    public int phase;
    public int alpha = 0;
    private int hitCounter = 0;
    public int effectId = 1;
    static int frameCounter;
    static int counter2 = 0;
    public int anchorX3;
    public int anchorY;
    public int[] commands;
    static int[] attackParams = new int[6];
    static int mode = -1;
    static Unit lastSpawned;
    static int actionType = 6;
    static int baseOffset;
    static int playerX;
    static int[] curve;
    static boolean paused2;
    static int countdown = -1;
    static int lastHitId = -1;
    static int bufPos;
    static int bufCap;
    static int lastFrame = -1;
    private static int pendingDy;
    private short[] auxBounds = new short[4];
    private int abilityFlags;
    private static Unit blocker;
    private static Unit chaser;
    int animId = -1;
    int anchorX;
    int gridY;
    Animation sprite;
    Unit anchor;
    private static Unit[] pool = new Unit[32];
    static int baseX;
    static short[] frameData;
    private static short[] cacheShorts = new short[128];
    private static int cacheCount;
    private static short[] rowLookup = new short[256];
    private static int[] sSpriteTemp = new int[5];
    static final int[] animRemap = { -1, -1, 29 };
    static final int[][] stateEdges = { new int[0], { 5569, 0 }, { 41975809, 0, 16641, 511, -2147483647, 0 }, { 41975809, 0, 16641, 511 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0] };

    // Returns the next phase, or 63 when the command leaves the phase unchanged.
    private int applyCommand(int flags, int command, int value) {
        int next = 63;
        if (command == 4) {
            // Outside a stun and mode 8, bits 8-15 of value choose approaching by that amount over
            // an immediate strike. In phase 8 the command does nothing.
            if (!isStunState() && mode != 8) {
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
                    clampSpeed();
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
            Engine.player.approachTarget(this, value, false);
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
            Engine.removeUnit(this);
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
            Unit childRef = child;
            child.flags |= 0x20000;
            childRef.setCell(0, getCell(0));
            alpha = value;
        } else if ((command == 5) || (command == 6)) {
            facingLeft = posX < Engine.player.posX;
            if (command == 6) {
                facingLeft = !facingLeft;
            }
        } else if (command == 8) {
            int targetX = Engine.player.posX;
            // Only while isHitPaused does the target follow the player's y; otherwise the chase is
            // on x only. Speed defaults to 1024 when value is 0.
            int targetY = isHitPaused() ? Engine.player.posY : posY;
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
            setCurrentSprite(findSpriteSlot(getCell(0)));
            int startCell = counter;
            while (done == 0) {
                loadSprite(counter);
                int cell;
                // The walk stops at the first waypoint whose offset has a negative dot product
                // with the direction to the player, that is, one lying away from the player.
                // Otherwise it follows the link in sSpriteTemp[2].
                if ((done = (sSpriteTemp[0] - posX) * dxT + (sSpriteTemp[1] - posY) * dyT < 0 ? 1 : 0) == 0) {
                    // It also stops on an unresolved link (-1) or on a return to the start slot.
                    // Link chains must reach one of these for the loop to end.
                    done = ((cell = findSpriteSlot(sSpriteTemp[2])) != startCell) && cell != -1 ? 0 : 1;
                    if (done == 0) {
                        setCurrentSprite(cell);
                    }
                }
            }
            loadSprite(counter);
            steerTowards(sSpriteTemp[0], sSpriteTemp[1], 128, 512);
        } else if (command == 7) {
            int kindId = value;
            if ((((kind == 12) || (kind == 41)) || (kind == 64)) && animId == 4) {
                Engine.loadFrame(sprite, animId, sprite.getFrameCount(animId) - 1);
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
            flags |= 0x20000;
            animData[0] = posX + 800;
            animData[1] = posY;
            steerTowards(posX + 800, posY, 512, 4096);
        } else if (command == 16) {
            flags |= 0x20000;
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
            shiftBounds(getParam(6), getParam(7));
        } else if (command == 19) {
            flags |= 0x20000;
            Unit spawned;
            (spawned = createByType(46, posX, posY - 47)).facingLeft = facingLeft;
        } else if (command == 35) {
            flags |= 0x20000;
            Unit spawned;
            (spawned = createByType(65, posX, posY - 47)).facingLeft = facingLeft;
        } else if (command == 20) {
            loadSprite(findSpriteSlot(getCell(5)));
            animData[5] = sSpriteTemp[0];
            loadSprite(findSpriteSlot(sSpriteTemp[2]));
            animData[6] = sSpriteTemp[0];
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
                attackParams[0] = dir;
                attackParams[1] = 768;
                attackParams[2] = 768;
                attackParams[3] = 64;
                attackParams[4] = 64;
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
                return -1;
            }
            if ((children[0].flags & 0xa0) != 0 && children[0].phase != 12) {
                children[0].setAnim(2);
                children[0].alpha = 0;
                children[0].phase = 4;
            }
        } else if (command == 40) {
            children[1].setCell(2, 12);
            children[1].resetState();
            tryHit(13);
        } else if (command == 41) {
            children[1].setCell(2, -1);
            children[1].commands[0] = -1;
        } else if (command == 36) {
            Unit spawned = createByType(69, posX, posY);
            Unit spawnedRef = spawned;
            spawned.flags |= 0x20000;
            animData[6] = 0;
            animData[9] = 0;
            spawnedRef.children[0] = this;
            spawnedRef.hitCounter = 0;
        } else if (command == 37) {
            strikeTarget(0);
        } else if (command == 28) {
            // The relational operator binds tighter than ==, so this compares the player's
            // facingLeft with "player is right of this unit".
            if ((isStunState() || mode == 8) && Engine.player.facingLeft == Engine.player.posX > posX) {
                if (mode == 11) {
                    if ((flags & 0x800) != 0) {
                        facingLeft = Engine.player.facingLeft;
                        // In mode 11 nothing happens until flag 0x800 is set. tickTimer then
                        // either ends the unit in phase 1 or holds it; from phase 6 it moves to
                        // phase 9 with alpha loaded with 24.
                        if (tickTimer(1)) {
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
            if (isStunState() || mode == 8) {
                if (mode == 11) {
                    if ((flags & 0x800) != 0) {
                        facingLeft = Engine.player.facingLeft;
                        if (tickTimer(1)) {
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
                            bufCap = 0;
                            lastFrame = -1;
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
            if (isFlagValid(id = (value >> 16 & 0xFFFF))) {
                if (meetsCondition(value >> 0 & 0xFF)) {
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

    final int getRangeBonus() {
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

    private void updateState2() {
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
                rules = stateTransitions[phase];
            } else if (kind == 11) {
                group = 1;
                rules = stateEdges[phase];
            } else if (kind == 27) {
                group = 2;
                rules = pathTable[phase];
            } else if (kind == 29) {
                group = 3;
                rules = frameRules[phase];
            } else if (kind == 41) {
                group = 4;
                rules = pathRules[phase];
            } else if (kind == 64) {
                group = 9;
                rules = attackTable[phase];
            } else if (kind == 42) {
                group = 5;
                rules = moveTable[phase];
            } else if (kind == 43) {
                group = 6;
                rules = moveRules[phase];
            } else if (kind == 55) {
                group = 7;
                rules = jumpTable[phase];
            } else {
                if (kind != 57) {
                    return;
                }
                group = 8;
                rules = jumpRules[phase];
            }
            if (kind != 11 && overlapsHitBox(Engine.player)) {
                effectId |= 2;
            } else if (kind == 29) {
                // For kind 29, being outside the player's hit box sends command 45, which returns
                // a ±1 encounter state to 66.
                applyCommand(1, 45, 0);
            }
            if (overlapsBounds(Engine.player)) {
                chooseSteer();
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
            if (!isValidSprite(counter)) {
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
            if (isValidSprite(counter) && findSpriteSlot(getSpriteTempValue(counter)) == counter) {
                effectId |= 0x8000;
            }
            int sumX;
            // Pixel limits are shifted left by 8 to compare with velocity[4]. 0x40000 is raised
            // when the next step leaves animData[5]..animData[6], or rests exactly on either limit
            // with no net speed. Command 20 fills these limits from two waypoints.
            if (animData != null && ((sumX = velocity[4] + velocity[2] + velocity[0]) < (animData[5] << 8) || sumX > (animData[6] << 8) || (sumX == velocity[4] && (sumX == (animData[5] << 8) || sumX == (animData[6] << 8))))) {
                effectId |= 0x40000;
            }
            if (isInvincible()) {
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
            // Kind 43 also becomes the focus unit, with an 18-pass countdown in phase 12.
            if (phase == 0) {
                if (kind == 43) {
                    Unit lb = Engine.findUnit(getCell(7));
                    children[1] = lb;
                    lb.clearFlags();
                }
                if (group != 1) {
                    abilityFlags = 0x1000004;
                } else {
                    abilityFlags = 0x1000007;
                }
                if (group == 0) {
                    phase = 2;
                } else {
                    setCurrentSprite(findSpriteSlot(getCell(0)));
                    updateSlot();
                    if (phase == 3) {
                        loadSprite(counter);
                        moveTo(sSpriteTemp[0] << 8, sSpriteTemp[1] << 8);
                        resetVelocity();
                    } else {
                        // Outside phase 3, bit 0x1000000 is cleared (mask ~0x1000000).
                        abilityFlags &= -16777217;
                    }
                    if ((group == 5) || (group == 8)) {
                        applyCommand(1, 20, 0);
                    } else if (group == 6) {
                        animData[5] = 0;
                        Engine.focusUnit = this;
                        setAnim(3);
                        alpha = 18;
                        phase = 12;
                    }
                }
                int nextAnim;
                if ((nextAnim = animIndexTable[group][phase]) != -1) {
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
            int tmp = 0;
            // Each rule is a pair: condition bits (upper part) with command and target phase, then the command's value.
            for (tmp = 0; tmp < rules.length && (effectId & (rules[tmp] >> 12 & 0xFFFFF)) == 0; tmp += 2) {
            }
            if (tmp < rules.length) {
                int nextPhase;
                // The first pair whose condition bits share a bit with effectId starts a chain. A
                // pair whose target phase is 63, with a command that also returns 63, falls
                // through to the next pair, which then runs without its condition being checked.
                // Every chain must end in a pair with a real phase before the table runs out.
                // Example: the word 0x3187 has condition 0x3, command 6 and phase 7.
                do {
                    int cmd;
                    int code = (cmd = rules[tmp]) >> 6 & 0x3F;
                    nextPhase = cmd & 0x3F;
                    int argVal;
                    int argTmp = argVal = rules[tmp + 1];
                    int res;
                    if ((res = applyCommand(effectId, code, argTmp)) != 63) {
                        nextPhase = res;
                    }
                    tmp += 2;
                } while (nextPhase == 63);
                phase = nextPhase;
                int slotAnim;
                if ((slotAnim = animIndexTable[group][nextPhase]) != -1) {
                    setAnim(slotAnim);
                }
                // This runs once, on entering phase 1 from another phase. It marks 0x20000, drops
                // ability bit 4 and releases all children.
                if (prevPhase != nextPhase && nextPhase == 1) {
                    flags |= 0x20000;
                    abilityFlags &= -5;
                    applyCommand(effectId, 3, -1);
                    clearEffect();
                    if (isGrounded()) {
                        Engine.triggerEvent(23);
                    }
                }
            }
            if (phase == 1) {
                // The mask is ~0xA0010. It clears 0x10, 0x20000 and 0x80000, including the 0x20000
                // set on entering phase 1.
                flags &= -655377;
                Engine.setSlotState(animFrame, 1, false);
                boolean ready;
                // Groups 0, 4, 7, 8 and 9, and any phase with an animation, wait for the animation
                // to finish. Others finish on this pass and release their children.
                if (animIndexTable[group][phase] == -1 && group != 4 && group != 9 && group != 0 && group != 7 && group != 8) {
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
                    if ((flags & 0x80000000) != 0 && anchor == null) {
                        Engine.loadFrame(sprite, animId, anchorX);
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
                        emitEffect(11, posX + signedSpread, posY, 10, 16384);
                    }
                    // The unit stays only with depth 1 or less and flag 0x80000000 set.
                    if (depth > 1 || (flags & 0x80000000) == 0) {
                        Engine.removeUnit(this);
                    }
                    if (group == 3) {
                        addWorldFlag(128);
                    }
                }
                return;
            }
            if (phase != 5 && phase != 4) {
                if (phase == 3) {
                    if (isSpriteReached(counter)) {
                        setCurrentSprite(findSpriteSlot(sSpriteTemp[2]));
                        updateSlot();
                        if (phase == 3) {
                            loadSprite(counter);
                            int speedA = 128;
                            int speedB = 512;
                            if (kind == 11) {
                                speedA = 256;
                                speedB = 1152;
                            }
                            steerTowards(sSpriteTemp[0], sSpriteTemp[1], speedA, speedB);
                        } else {
                            // The waypoint value is scaled by 12/1000, rounded to nearest for
                            // non-negative input: 250 gives (3000 + 500) / 1000 = 3.
                            setMode((sSpriteTemp[4] * 12 + 500) / 1000);
                            int slotAnim2;
                            if ((slotAnim2 = animIndexTable[group][phase]) != -1) {
                                setAnim(slotAnim2);
                            }
                        }
                    } else if (prevPhase != 3) {
                        loadSprite(counter);
                        steerTowards(sSpriteTemp[0], sSpriteTemp[1], 128, 512);
                    }
                } else if (phase != 7 && phase != 6 && phase == 8) {
                    if (anchor == null) {
                        if (kind == 29) {
                            spawnEffect(11, 11, 0);
                        } else {
                            spawnEffect(10, 11, 0);
                        }
                    } else if ((anchor.isFinished() && anchor.animId != 10 && anchor.animId != 11) || anchor.animId == -1) {
                        spawnEffect(10, 11, 0);
                    }
                    if (isFlyingType()) {
                        // current is static, so all flying units share one projectile. It is
                        // created here when absent and recycled when a flying unit's countdown
                        // runs out.
                        if (current == null) {
                            Engine.loadFrame(sprite, animId, 0);
                            int ox = posX - (Engine.frameRect[2] >> 1);
                            int oy = posY - Engine.frameRect[3];
                            Animation projectile = Engine.loadAnimation(13, 2);
                            Engine.loadFrame(projectile, 12, 0);
                            current = create(projectile, 12, (ox - Engine.frameRect[2]), (oy - Engine.frameRect[3]), 13);
                        }
                        int prevV = baseX;
                        if (baseX > 2) {
                            if (animId == 11) {
                                alpha = 0;
                            }
                        } else {
                            avoidAlly();
                            if (handleHitInput(11, 9, 4, 5)) {
                                abilityFlags &= -5;
                                return;
                            }
                        }
                        // If baseX changed during this block, the countdown is capped at 18 and a
                        // partner in phase 4 has its countdown zeroed.
                        if (prevV != baseX) {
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
            if (phase != 8 && anchor != null && (phase != 1 || (flags & 0x80000000) == 0)) {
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
}
