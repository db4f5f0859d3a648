/*
 * Simulates one game actor per instance: the kind code picks the state machine that updateAI runs
 * each tick, and draw advances the sprite animation and renders it. setState is the single way
 * into a new state. It records prevState, lets the kind's setup method assign state, frame count
 * and frame delay, then reloads frame 0's hitbox size and offset from the GameCanvas tables.
 * Movement goes through tryMove, which probes tiles with checkCollision and commits only on tile
 * values 0 or 6, and landOnGround applies gravity after each update. Damage is passed by writing
 * pendingDamage on the target, which that target's own update later subtracts from health unless
 * its cooldown is positive.
 */
import javax.microedition.lcdui.Graphics;

final class Enemy {
    // Object type, selects the behaviour
    byte kind;

    // Current and previous state
    byte state;
    /**
     * setState overwrites this on every call, so setState(prevState) returns to the state held
     * before the last change and leaves prevState set to the state just abandoned.
     */
    byte prevState;

    /**
     * Anchor at the bottom centre of the hitbox: isInside and checkCollision span x ± size.x / 2
     * horizontally and y − size.y up to y vertically.
     */
    Point position;
    /**
     * Hitbox width and height of the animation frame now shown, reloaded by advanceFrame from
     * GameCanvas.frameData, so collision probes change with the frame.
     */
    Point size;
    /**
     * Per-frame drawing offset from GameCanvas.frameOffsets, handed to drawImageAt together with
     * size.
     */
    Point frameOffset;
    /**
     * Lowered only where an update consumes pendingDamage; setupSpecial forces it to 0 for kinds 8
     * to 13.
     */
    byte health;
    byte damage;
    /**
     * Damage queued by other actors; the owner's update subtracts it from health, and discards it
     * instead while cooldown is positive.
     */
    byte pendingDamage;

    /**
     * Milliseconds of protection: a positive value blocks damage and makes draw blink the sprite.
     * The death states start it at 0 and count it below zero as a timer.
     */
    int cooldown;
    /**
     * Distance to the hero beyond which updateAI skips this actor; -1 disables the check.
     */
    int range;
    /**
     * True only on ticks where updateAI ran the behaviour; a walker's attack ignores actors where
     * it is false.
     */
    boolean active;
    /**
     * Per-state tick counter that every setup method resets to 0; the death states set it to -1 so
     * draw fades the sprite.
     */
    byte step;
    byte speed;
    /**
     * Set to speed - 1 so that, after landOnGround settles the actor, the next downward probe of
     * speed pixels reaches the blocking row and reports contact instead of moving; draw adds it
     * back to y.
     */
    byte groundOffset;
    /**
     * Extra pixels added to both the sideways and upward distance of every jump step of a walker;
     * a triggered kind 10 actor sets it on the hero.
     */
    byte jumpBoost;
    /**
     * True while airborne; landOnGround clears it after lowering the actor onto the ground.
     */
    boolean falling;

    byte cycle;   // current animation frame
    byte cycleLength;  // total frames
    /**
     * Milliseconds per frame, computed by the setup methods as a whole-cycle duration divided by
     * cycleLength.
     */
    int frameDelay;
    /**
     * Milliseconds accumulated since the last frame change; reset to 0, not reduced, on each
     * change.
     */
    int elapsed;
    /**
     * Set to 1 when the cycle wraps to frame 0 and back to 0 at the next frame change or reset, so
     * several update ticks in a row can see it set.
     */
    byte cycleDone;

    /**
     * Jump profile, allocated for kind 0 only: the sideways (x) and upward (y) distance of each
     * jump step.
     */
    Point[] stepPoints;
    /**
     * Target point of a walker's ledge climb, or the snapshot of the hero position that a jumper
     * charges toward.
     */
    Point destination;
    /**
     * For shooters, the sight distance set by initPatrol; special kinds reuse it as a millisecond
     * counter that setupSpecial resets.
     */
    short timer;

    /**
     * Index into patrolPoints, alternating between 0 and 1 each time a waypoint is reached.
     */
    byte waypointIndex;
    /**
     * The two waypoints from initPatrol; null until it is called.
     */
    Point[] patrolPoints;

    // projectile
    Point projectile = null;
    /**
     * For kind 0, a flag that landOnGround sets to 1 on a tile 6 landing and updateWalker clears
     * to -1; for shooters and jumpers, the Point.move direction of the live projectile, 4 or 3.
     */
    byte alertFrame;
    /**
     * Toggled each time a jumper starts an attack, so with GameCanvas.options[1] false its attacks
     * alternate between charge and throw.
     */
    boolean flip = false;

    /**
     * facing 3 or 4 chooses the first state through setState. For kinds other than 0 and 13, any
     * other facing skips setState, leaving size, cycleLength and frameDelay at zero until a later
     * setState.
     */
    Enemy(byte kind, int x, int y, byte facing, byte maxHealth, byte strength, int detectRange, byte speed) {
        this.kind = kind;

        position = new Point(x, y);
        size = new Point();
        frameOffset = new Point();

        health = maxHealth;
        damage = strength;
        range = detectRange;
        this.speed = speed;
        groundOffset = (byte) (speed - 1);
        pendingDamage = 0;
        elapsed = 0;
        // Starting airborne makes the first landOnGround that finds ground lower the actor onto it
        // and lift it by groundOffset.
        falling = true;
        jumpBoost = 0;

        // Each jump tick rises stepPoints[step].y and landOnGround then drops speed, so without
        // obstacles the net rise per step is +8, +8, +8, 0, -8, -8, -8 for any speed, ending at
        // the starting height after seven steps.
        if (kind == 0) {
            stepPoints = new Point[7];
            stepPoints[0] = new Point(9, speed + 8);
            stepPoints[1] = new Point(9, speed + 8);
            stepPoints[2] = new Point(9, speed + 8);
            stepPoints[3] = new Point(9, speed);
            stepPoints[4] = new Point(9, speed - 8);
            stepPoints[5] = new Point(9, speed - 8);
            stepPoints[6] = new Point(9, speed - 8);

            // Kind 0 starts in a falling state: facing 3 gives state 7 and facing 4 gives state 6.
            switch (facing) {
                case 3:
                    setState((byte) 7);
                    break;
                case 4:
                    setState((byte) 6);
                    break;
            }

            // -1 means no tile 6 landing is waiting for updateWalker.
            alertFrame = -1;
            return;
        }

        // Kind 13 always starts waiting in state 0, whatever the facing.
        if (kind == 13) {
            state = 0;
            setState((byte) 0);
            return;
        }

        // For the remaining kinds facing 3 maps to state 1 and facing 4 to state 0; for special
        // kinds 8 to 12 this means facing 3 starts them already triggered.
        switch (facing) {
            case 3:
                setState((byte) 1);
                break;
            case 4:
                setState((byte) 0);
                return;
        }
    }

    /**
     * Must run before a shooter or jumper reaches a patrol state, since those index patrolPoints;
     * duration also becomes the sight distance shooters pass to hasSightLine.
     */
    final void initPatrol(short duration, int startX, int startY, int endX, int endY) {
        timer = duration;
        waypointIndex = 0;
        patrolPoints = new Point[2];
        patrolPoints[0] = new Point(startX, startY);
        patrolPoints[1] = new Point(endX, endY);
    }

    /**
     * Drops every reference held by the actor; afterwards no other method may run, as they all
     * dereference position or size.
     */
    final void dispose() {
        position = null;
        size = null;
        frameOffset = null;

        // stepPoints exists only for kind 0 and patrolPoints only after initPatrol; reading length
        // of a null array throws NullPointerException, which the empty catch absorbs so disposal
        // continues.
        try {
            for (int i = 0; i < stepPoints.length; i++)
                stepPoints[i] = null;
            stepPoints = null;
        } catch (Exception e) {
        }

        destination = null;

        try {
            for (int i = 0; i < patrolPoints.length; i++)
                patrolPoints[i] = null;
            patrolPoints = null;
        } catch (Exception e) {
        }

        try {
            projectile = null;
        } catch (Exception e) {
        }

        // Requests a collection right away so the released points can be reclaimed.
        System.gc();
    }

    /**
     * Inclusive bounds. Example: position (100, 200) and size (20, 40) accept x from 90 to 110 and
     * y from 160 to 200.
     */
    final boolean isInside(Point point) {
        return (position.x - (size.x >> 1) <= point.x
                && position.y - size.y <= point.y
                && position.x + (size.x >> 1) >= point.x
                && position.y >= point.y);
    }

    /**
     * Strict bounds: with the same example only x 91 to 109 and y 161 to 199 count, so points on
     * the box edge miss.
     */
    final boolean isInsideXY(int x, int y) {
        return (position.x - (size.x >> 1) < x
                && position.y - size.y < y
                && position.x + (size.x >> 1) > x
                && position.y > y);
    }

    // Returns whether enemy can see the target within distance
    final boolean hasSightLine(Point target, byte direction, short distance) {
        // Samples every 32 px along the facing at the actor's own y and succeeds when any sample
        // lies within 48 of the target; any direction other than 3 steps left. The do-while always
        // tests one sample and the last may overshoot: distance 100 tests offsets 32, 64, 96 and
        // 128.
        int i = 0;

        do {
            if (direction == 3) // right
                i += 32;
            else // left
                i -= 32;

            if (target.distance(position.x + i, position.y) < 48)
                return true;
        } while (Math.abs(i) < distance);

        return false;
    }

    /**
     * draw calls this with false every frame, so cycle and cycleDone advance during rendering and
     * update code reads what the previous draw left. Example: frameDelay 100 and frameDelta 40
     * change frame on the third call at elapsed 120, and the extra 20 ms are dropped.
     */
    final void advanceFrame(boolean reset) {
        if (!reset) {
            elapsed += GameCanvas.frameDelta;

            if (elapsed >= frameDelay) {
                elapsed = 0;
                cycle++;

                // cycleDone is raised only on the wrap back to frame 0 and cleared on the next
                // frame change.
                if (cycle >= cycleLength) {
                    cycle = 0;
                    cycleDone = 1;
                } else {
                    cycleDone = 0;
                }

                // The hitbox is reloaded with every frame change, so the next collision probe uses
                // the size of the frame on screen.
                size.setPosition(
                        GameCanvas.frameData[kind][state][cycle][0],
                        GameCanvas.frameData[kind][state][cycle][1]);

                frameOffset.setPosition(
                        GameCanvas.frameOffsets[kind][state][cycle][0],
                        GameCanvas.frameOffsets[kind][state][cycle][1]);
                return;
            }
        } else {
            // Reset path used by setState: restarts at frame 0 and loads that frame's size
            // immediately instead of waiting for the first delay.
            elapsed = 0;
            cycle = 0;
            cycleDone = 0;

            size.setPosition(
                    GameCanvas.frameData[kind][state][cycle][0],
                    GameCanvas.frameData[kind][state][cycle][1]);

            frameOffset.setPosition(
                    GameCanvas.frameOffsets[kind][state][cycle][0],
                    GameCanvas.frameOffsets[kind][state][cycle][1]);
        }
    }

    /**
     * Kinds without a setup method, such as 5, only get prevState and the frame reset; their state
     * does not change.
     */
    final void setState(byte newState) {
        prevState = state;

        switch (kind) {
            case 0:
                setupWalker(newState);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                setupFlyer(newState);
                break;
            case 6:
            case 7:
                setupJumper(newState);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                setupSpecial(newState);
                break;
        }

        // Runs after the setup so the tables are indexed by the new state; the stand-up and attack
        // checks in updateWalker rely on size already matching the new state.
        advanceFrame(true);
    }

    /**
     * Probes tile values at points of the hitbox placed at point and returns the first that is
     * neither 0 nor 6. Direction 1 probes the left corners, 2 the right, 3 the top, 4 and 5 the
     * bottom, 0 all four plus both sides at half height, and any other value no corners. Unless
     * direction is 5, a final probe at point itself gives the result when no corner blocked; for 5
     * the last bottom probe's 0 or 6 is returned.
     */
    final int checkCollision(Point point, byte direction) {
        int hit = 0;

        // Check top-left corner
        if (direction == 1 || direction == 3 || direction == 0) {
            hit = GameCanvas.level.getCollision(point.x - (size.x >> 1), point.y - size.y);
            // 0 and 6 both count as passable, so probing continues past them.
            if (hit != 0 && hit != 6)
                return hit;
        }

        // Check bottom-left corner
        if (direction == 5 || direction == 1 || direction == 4 || direction == 0) {
            hit = GameCanvas.level.getCollision(point.x - (size.x >> 1), point.y);
            if (hit != 0 && hit != 6)
                return hit;
        }

        // Check top-right corner
        if (direction == 2 || direction == 3 || direction == 0) {
            hit = GameCanvas.level.getCollision(point.x + (size.x >> 1), point.y - size.y);
            if (hit != 0 && hit != 6)
                return hit;
        }

        // Check bottom-right corner
        if (direction == 5 || direction == 2 || direction == 4 || direction == 0) {
            hit = GameCanvas.level.getCollision(point.x + (size.x >> 1), point.y);
            if (hit != 0 && hit != 6)
                return hit;
        }

        // Direction 0 also probes both sides at half height, so a tile touching only the middle of
        // a side is still found.
        if (direction == 0) {
            hit = GameCanvas.level.getCollision(point.x + (size.x >> 1), point.y - (size.y >> 1));
            if (hit != 0 && hit != 6)
                return hit;

            hit = GameCanvas.level.getCollision(point.x - (size.x >> 1), point.y - (size.y >> 1));
            if (hit != 0 && hit != 6)
                return hit;
        }

        // This probe replaces any earlier 0 or 6, so a corner that read 6 is forgotten when the
        // centre reads 0.
        if (direction != 5) {
            hit = GameCanvas.level.getCollision(point.x, point.y);
        }

        return hit;
    }

    /**
     * Moves a copy of position, tests it with checkCollision using collisionCheckDir, and copies
     * it back only when commit is set and the result is 0 or 6; with commit false it is a pure
     * probe. Callers compare the returned value against 0 (free), 6 and 1. A direction outside 1
     * to 4 returns 1 without moving.
     */
    final int tryMove(byte direction, byte distance, boolean commit, byte collisionCheckDir) {
        Point newPos = new Point(position);
        int result;

        switch (direction) {
            case 1: // up
                newPos.move((byte) 1, distance);
                result = checkCollision(newPos, collisionCheckDir);
                if ((result == 0 || result == 6) && commit)
                    position.copyFrom(newPos);
                break;

            case 2: // down
                newPos.move((byte) 2, distance);
                result = checkCollision(newPos, collisionCheckDir);
                if ((result == 0 || result == 6) && commit)
                    position.copyFrom(newPos);
                break;

            case 3: // right
                newPos.move((byte) 3, distance);
                result = checkCollision(newPos, collisionCheckDir);
                // A result of 5 while moving right restarts from the unmoved position with
                // Point.move direction 5, probes only that point, and marks the actor falling;
                // moving left does the same for result 4 with direction 6.
                if (result == 5) {
                    falling = true;
                    newPos.copyFrom(position);
                    newPos.move((byte) 5, distance);

                    result = GameCanvas.level.getCollision(newPos.x, newPos.y);
                    if ((result == 0 || result == 6) && commit)
                        position.copyFrom(newPos);
                } else if ((result == 0 || result == 6) && commit) {
                    position.copyFrom(newPos);
                }
                break;

            case 4: // left
                newPos.move((byte) 4, distance);
                result = checkCollision(newPos, collisionCheckDir);
                if (result == 4) {
                    falling = true;
                    newPos.copyFrom(position);
                    newPos.move((byte) 6, distance);

                    result = GameCanvas.level.getCollision(newPos.x, newPos.y);
                    if ((result == 0 || result == 6) && commit)
                        position.copyFrom(newPos);
                } else if ((result == 0 || result == 6) && commit) {
                    position.copyFrom(newPos);
                }
                break;

            default:
                result = 1;
                break;
        }

        return result;
    }

    /**
     * Gravity pass run by updateAI after each behaviour update; checkDir selects the probe points
     * used for the drop.
     */
    final void landOnGround(byte checkDir) {
        int sensor;
        // A free drop (0) keeps the actor airborne; a result of 6 also commits, so the actor has
        // already moved into tile 6 before the checks below.
        if ((sensor = tryMove((byte) 2, speed, true, checkDir)) == 0) {
            falling = true;
            return;
        }

        // Raises a walker that has sunk into value 1 one pixel at a time until a probe speed - 1
        // below no longer reads 1; the ledge-climb states place the actor themselves and 20 and -1
        // are dead states, so they are left alone.
        if (kind == 0 && state != 10 && state != 11 && state != 20 && state != -1 && sensor == 1) {
            while (tryMove((byte) 2, (byte) (speed - 1), false, (byte) 5) == 1)
                position.move((byte) 1, 1);
        }

        // Tile 6 ends a walker's fall without the settle below; alertFrame 1 has updateWalker
        // check on its next tick whether to enter state 16.
        if (kind == 0 && sensor == 6) {
            falling = false;
            alertFrame = 1;
            return;
        }

        // Example with speed 4: if y 107 is free and 108 blocks, the loop stops at 107 and the
        // lift leaves y at 104; on the next tick the 4 px probe reaches 108 and reports contact,
        // so the actor stays put.
        if (falling) {
            falling = false;
            while (tryMove((byte) 2, (byte) 1, true, checkDir) == 0)
                ;
            position.y -= groundOffset;
        }
    }

    /**
     * Dead actors (state -1) and actors farther than range from the hero return early with active
     * false. Each kind's update is followed by gravity with its own probe set: bottom corners and
     * centre (4) for kinds 0, 3 and 4, bottom corners only (5) for kinds 1 and 2, centre only (6)
     * for jumpers and special kinds.
     */
    final void updateAI() {
        active = false;

        if (state == -1)
            return;

        if (range != -1 && position.distance(GameCanvas.hero.position.x, GameCanvas.hero.position.y) > range)
            return;

        active = true;

        switch (kind) {
            case 0:
                updateWalker();
                // States 16 and 17 skip gravity, so the walker stays where climbing leaves it.
                if (state == 17 || state == 16)
                    return;
                landOnGround((byte) 4);
                return;

            case 1:
            case 2:
                updateShooter();
                landOnGround((byte) 5);
                return;

            case 3:
            case 4:
                updateShooter();
                landOnGround((byte) 4);
                return;

            // Kind 5 has no behaviour, yet it still counts as active within range.
            case 5:
                return;

            case 6:
            case 7:
                updateJumper();
                landOnGround((byte) 6);
                return;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                updateSpecial();
                landOnGround((byte) 6);
                return;
        }
    }

    /**
     * Draws at the screen point of the stored foot lowered by groundOffset, undoing the lift
     * applied when landing.
     */
    final void draw(Graphics g) {
        if (state == -1)
            return;

        Point pos = GameCanvas.pointToScreen(position.x, position.y + groundOffset);

        // The animation advances before the skip checks below, so time keeps passing on frames
        // where the sprite is hidden; positive cooldown or a death-state step of -1 hides every
        // frame where GameCanvas.frameCounter is 0, giving a flicker.
        advanceFrame(false);

        // Flash effect during invincibility
        if (cooldown > 0 && GameCanvas.frameCounter == 0)
            return;

        // Fade out during death
        if (health <= 0 && step < 0 && GameCanvas.frameCounter == 0)
            return;

        // Each kind maps to its own image index for drawImageAt; kinds outside 0 to 13 draw
        // nothing.
        switch (kind) {
            case 0:
                GameCanvas.drawImageAt(g, 10, pos, size, frameOffset);
                return;

            case 1:
                GameCanvas.drawImageAt(g, 11, pos, size, frameOffset);
                // The projectile is an 8 px black disc with a white outline (16777215 is 0xFFFFFF)
                // centred on its screen point, drawn after widening the clip to the whole screen.
                // Only kinds 1, 6 and 7 draw one, and only they spawn one.
                if (projectile != null) {
                    Point projectilePos = GameCanvas.worldToScreen(projectile);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillArc(projectilePos.x - 4, projectilePos.y - 4, 8, 8, 0, 360);
                    g.setColor(16777215);
                    g.drawArc(projectilePos.x - 4, projectilePos.y - 4, 8, 8, 0, 360);
                }
                return;

            case 2:
                GameCanvas.drawImageAt(g, 12, pos, size, frameOffset);
                return;

            case 3:
                GameCanvas.drawImageAt(g, 13, pos, size, frameOffset);
                return;

            case 4:
                GameCanvas.drawImageAt(g, 14, pos, size, frameOffset);
                return;

            case 5:
                GameCanvas.drawImageAt(g, 15, pos, size, frameOffset);
                return;

            case 6:
                GameCanvas.drawImageAt(g, 16, pos, size, frameOffset);
                if (projectile != null) {
                    Point projectilePos = GameCanvas.worldToScreen(projectile);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillArc(projectilePos.x - 4, projectilePos.y - 4, 8, 8, 0, 360);
                    g.setColor(16777215);
                    g.drawArc(projectilePos.x - 4, projectilePos.y - 4, 8, 8, 0, 360);
                }
                return;

            case 7:
                GameCanvas.drawImageAt(g, 17, pos, size, frameOffset);
                if (projectile != null) {
                    Point projectilePos = GameCanvas.worldToScreen(projectile);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0);
                    g.fillArc(projectilePos.x - 4, projectilePos.y - 4, 8, 8, 0, 360);
                    g.setColor(16777215);
                    g.drawArc(projectilePos.x - 4, projectilePos.y - 4, 8, 8, 0, 360);
                }
                return;

            case 8:
                GameCanvas.drawImageAt(g, 18, pos, size, frameOffset);
                return;

            case 9:
                GameCanvas.drawImageAt(g, 19, pos, size, frameOffset);
                return;

            case 10:
                GameCanvas.drawImageAt(g, 20, pos, size, frameOffset);
                return;

            case 11:
                GameCanvas.drawImageAt(g, 21, pos, size, frameOffset);
                return;

            case 12:
                GameCanvas.drawImageAt(g, 22, pos, size, frameOffset);
                return;

            case 13:
                GameCanvas.drawImageAt(g, 28, pos, size, frameOffset);
                return;
        }
    }

    /**
     * Each frameDelay is a whole-cycle duration in ms divided by the frame count from
     * GameCanvas.spriteFrameCounts, which must not be 0 or the division throws. Example: walking
     * with 6 frames gives 1000 / 6 = 166 ms per frame, a 996 ms cycle. Even states are the
     * left-facing half of each pair, as updateWalker's moves show.
     */
    final void setupWalker(byte newState) {
        step = 0;
        cycle = 0;
        state = newState;
        cycleLength = GameCanvas.spriteFrameCounts[kind][state];

        switch (state) {
            case 0: // standing
            case 1:
                frameDelay = 500 / cycleLength;
                return;

            case 2: // walking
            case 3:
                frameDelay = 1000 / cycleLength;
                return;

            case 4: // jumping
            case 5:
                frameDelay = 1000 / cycleLength;
                return;

            case 6: // falling
            case 7:
                // Marking the walker airborne makes landOnGround settle it when it lands.
                falling = true;
                frameDelay = 1000 / cycleLength;
                return;

            case 8: // attacking
            case 9:
                frameDelay = 800 / cycleLength;
                return;

            case 10: // climbing onto a ledge
            case 11:
                frameDelay = 700 / cycleLength;
                return;

            case 12:
            case 13:
                frameDelay = 500 / cycleLength;
                return;

            case 14:
            case 15:
                frameDelay = 400 / cycleLength;
                return;

            case 16: // on a ladder
                // Centres x on the tile column: column times 32 plus 16, so column 2 gives x 80.
                Point tile = GameCanvas.level.toTile(position.x, position.y);
                position.setPosition(tile.x * 32 + 16, position.y);
                frameDelay = 500 / cycleLength;
                return;

            case 17: // on a ladder
                frameDelay = 500 / cycleLength;
                return;

            case 18: // hit
            case 19:
                GameCanvas.playSfx(5, 1);
                frameDelay = 500 / cycleLength;
                return;

            case 20: // dead
                // The death timer counts cooldown down from 0, so it must start there.
                cooldown = 0;
                frameDelay = 1000 / cycleLength;
                return;
        }
    }

    /**
     * Input-driven state machine fed by GameCanvas.pendingKey, with 1 up, 2 left, 5 right, 6 down
     * and 8 attack as the case comments mark. Most states first turn queued damage into the hit
     * state of their facing, then check for missing ground, then act on the key.
     */
    final void updateWalker() {
        // Handle invincibility cooldown
        if (cooldown > 0) {
            // cooldown is tested before it is lowered, and any damage queued meanwhile is thrown
            // away, so the walker takes nothing while the value is positive.
            cooldown -= GameCanvas.frameDelta;
            pendingDamage = 0;
        }

        switch (state) {
            case 0: // standing
            case 1:
                // Damage goes to hit state 18 from the left-facing state and 19 from the
                // right-facing one.
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 0)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                // Consumes the flag set by landOnGround: it is cleared either way, and the walker
                // switches to state 16 only if its foot point still reads 6.
                if (alertFrame > 0) {
                    alertFrame = -1;

                    int tileType = GameCanvas.level.getCollision(position.x, position.y);
                    if (tileType == 6)
                        setState((byte) 16);

                    return;
                }

                // A non-committing probe speed px below; free space means no ground, so the walker
                // starts falling in the same facing.
                if (tryMove((byte) 2, speed, false, (byte) 5) == 0) {
                    if (state == 0)
                        setState((byte) 6);
                    else
                        setState((byte) 7);

                    return;
                }

                switch (GameCanvas.pendingKey) {
                    // Up starts a jump, but on tile 6 a second setState replaces it with state 16,
                    // leaving prevState at the jump state.
                    case 1: { // up
                        if (state == 0) {
                            setState((byte) 4);
                        } else {
                            setState((byte) 5);
                        }

                        int tileType = GameCanvas.level.getCollision(position.x, position.y);
                        if (tileType == 6)
                            setState((byte) 16);
                        break;
                    }

                    // A direction key against the facing only turns; pressing it again while
                    // already facing that way starts walking.
                    case 2: // left
                        if (state != 0) {
                            setState((byte) 0);
                        } else {
                            setState((byte) 2);
                        }
                        break;

                    case 5: // right
                        if (state != 1) {
                            setState((byte) 1);
                        } else {
                            setState((byte) 3);
                        }
                        break;

                    // Down enters state 12 or 13 in the current facing.
                    case 6: // down
                        if (state == 0) {
                            setState((byte) 12);
                        } else {
                            setState((byte) 13);
                        }
                        break;

                    case 8: // attack
                        if (state == 0) {
                            setState((byte) 8);
                        } else {
                            setState((byte) 9);
                        }
                        break;
                }
                return;

            case 2: // walking
            case 3:
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 2)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                if (alertFrame > 0) {
                    alertFrame = -1;

                    int tileType = GameCanvas.level.getCollision(position.x, position.y);
                    if (tileType == 6)
                        setState((byte) 16);

                    return;
                }

                if (tryMove((byte) 2, speed, false, (byte) 5) == 0) {
                    if (state == 2)
                        setState((byte) 6);
                    else
                        setState((byte) 7);

                    return;
                }

                // -10000 stops walking in the current facing. A key matching the facing moves
                // speed px with the leading side probed; the opposite key stops in the current
                // facing instead of turning.
                switch (GameCanvas.pendingKey) {
                    case -10000:
                        if (state == 2) {
                            setState((byte) 0);
                        } else {
                            setState((byte) 1);
                        }
                        break;

                    case 2: // left
                        if (state == 2)
                            tryMove((byte) 4, speed, true, (byte) 1);
                        else
                            setState((byte) 1);
                        break;

                    case 5: // right
                        if (state == 3)
                            tryMove((byte) 3, speed, true, (byte) 2);
                        else
                            setState((byte) 0);
                        break;

                    case 8: // attack
                        if (state == 2) {
                            setState((byte) 8);
                        } else {
                            setState((byte) 9);
                        }
                        break;
                }
                return;

            case 4: // jumping
            case 5:
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 4)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                // Moves stepPoints.x + jumpBoost px sideways with the full-box probe. A blocked
                // move (1) counts as a ledge when the tile 32 px ahead at head height is 0 or 6
                // and the tile 32 px below that is 1.
                if (state == 4) {
                    int sensor;

                    if ((sensor = tryMove((byte) 4, (byte) (stepPoints[step].x + jumpBoost), true, (byte) 0)) == 1
                            && ((sensor = GameCanvas.level.getCollision(position.x - 32, position.y - size.y)) == 0
                            || sensor == 6)
                            && ((sensor = GameCanvas.level.getCollision(position.x - 32, position.y - size.y + 32)) == 1)) {
                        // Example with speed 4 and toTile returning (3, 5): destination becomes
                        // (112, 188), that is 3 * 32 + 16 and (5 + 1) * 32 - 4, and the actor is
                        // placed at x 128, 16 px back toward its side, while state 10 plays.
                        destination = new Point(GameCanvas.level.toTile(position.x - 32, position.y - size.y));
                        destination.setPosition((destination.x + 1) * 32 - 16, (destination.y + 1) * 32 - speed);
                        position.setPosition(destination.x + 16, destination.y + size.y / 2);
                        GameCanvas.level.firstFrame = 1;
                        setState((byte) 10);
                        return;
                    }

                    // sensor holds the last value the short-circuit chain evaluated, so a 6 from
                    // the move or from the head-height tile switches to state 16, but only from
                    // step 3 on (7 >> 1).
                    if (sensor == 6 && step >= stepPoints.length >> 1) {
                        setState((byte) 16);
                        return;
                    }
                } else {
                    int sensor;

                    if ((sensor = tryMove((byte) 3, (byte) (stepPoints[step].x + jumpBoost), true, (byte) 0)) == 1
                            && ((sensor = GameCanvas.level.getCollision(position.x + 32, position.y - size.y)) == 0
                            || sensor == 6)
                            && ((sensor = GameCanvas.level.getCollision(position.x + 32, position.y - size.y + 32)) == 1)) {
                        // Ledge ahead — climb onto it
                        destination = new Point(GameCanvas.level.toTile(position.x + 32, position.y - size.y));
                        // Same ledge computation to the right: column * 32 + 16 is again the
                        // column centre, and the actor is placed 16 px to its left.
                        destination.setPosition(destination.x * 32 + 16, (destination.y + 1) * 32 - speed);
                        position.setPosition(destination.x - 16, destination.y + size.y / 2);
                        GameCanvas.level.firstFrame = 1;
                        setState((byte) 11);
                        return;
                    }

                    if (sensor == 6 && step >= stepPoints.length >> 1) {
                        setState((byte) 16);
                        return;
                    }
                }

                // The upward part of the step uses only the top corners, so the rise stops under a
                // blocking tile.
                tryMove((byte) 1, (byte) (stepPoints[step].y + jumpBoost), true, (byte) 5);

                step++;

                // After the seventh step the jump ends in the standing state of the same facing.
                if (step >= stepPoints.length) {
                    step = 0;
                    if (state == 4)
                        setState((byte) 0);
                    else
                        setState((byte) 1);
                }
                return;

            case 6: // falling
            case 7:
                // step counts falling ticks; this move and landOnGround each drop speed px, so the
                // walker falls up to 2 * speed px per tick.
                step++;

                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 6)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                if (tryMove((byte) 2, speed, true, (byte) 5) != 0) {
                    // Fall damage ((step - 10) / 5) + 1 starts after 10 ticks: steps 11 to 14
                    // queue 1, 15 to 19 queue 2, 20 queues 3. The standing state applies it on the
                    // next tick unless cooldown discards it.
                    if (step > 10)
                        pendingDamage += ((step - 10) / 5) + 1;

                    if (state == 6)
                        setState((byte) 0);
                    else
                        setState((byte) 1);
                }
                return;

            case 8: // attacking
            case 9:
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 8)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                // cycle can stay 1 for several ticks, so step counts those ticks and the lunge of
                // speed + 2 px happens only on the first.
                if (cycle == 1) {
                    step++;

                    if (step == 1) {
                        if (state == 8)
                            tryMove((byte) 4, (byte) (speed + 2), true, (byte) 1);
                        else
                            tryMove((byte) 3, (byte) (speed + 2), true, (byte) 2);
                    }

                    // If the lunge leaves the leading side inside a blocking tile, the walker
                    // returns to its previous state.
                    int collision;
                    if (state == 8) {
                        if ((collision = checkCollision(position, (byte) 1)) != 0 && collision != 6)
                            setState(prevState);
                    } else {
                        if ((collision = checkCollision(position, (byte) 2)) != 0 && collision != 6)
                            setState(prevState);
                    }

                    // Hits every live, active entry of GameCanvas.sprites whose box strictly
                    // contains a point on the front edge at mid-height or 1 px above the feet;
                    // pendingDamage is assigned, not added, and only for targets without positive
                    // cooldown.
                    for (int i = 0; i < GameCanvas.sprites.length; i++) {
                        Enemy sprite;
                        if ((sprite = GameCanvas.sprites[i]) != null
                                && sprite.health > 0
                                && sprite.active) {
                            if (state == 8) {
                                if (sprite.isInsideXY(position.x - (size.x >> 1), position.y - (size.y >> 1))
                                        || sprite.isInsideXY(position.x - (size.x >> 1), position.y - 1)) {
                                    if (sprite.cooldown <= 0)
                                        sprite.pendingDamage = damage;
                                }
                            } else {
                                if (sprite.isInsideXY(position.x + (size.x >> 1), position.y - (size.y >> 1))
                                        || sprite.isInsideXY(position.x + (size.x >> 1), position.y - 1)) {
                                    if (sprite.cooldown <= 0)
                                        sprite.pendingDamage = damage;
                                }
                            }
                        }
                    }
                }

                if (cycleDone == 1) {
                    if (state == 8)
                        setState((byte) 0);
                    else
                        setState((byte) 1);
                }
                return;

            case 10: // climbing onto a ledge
            case 11:
                // At the end of the climb animation the walker jumps to the stored destination and
                // stands in the same facing.
                if (cycleDone == 1) {
                    GameCanvas.level.firstFrame = 1;
                    position.copyFrom(destination);

                    if (state == 10)
                        setState((byte) 0);
                    else
                        setState((byte) 1);
                }
                return;

            case 12:
            case 13:
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 12)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                if (tryMove((byte) 2, speed, false, (byte) 5) == 0) {
                    if (state == 12)
                        setState((byte) 6);
                    else
                        setState((byte) 7);

                    return;
                }

                int collision;
                switch (GameCanvas.pendingKey) {
                    // setState loads the standing frame's size first, so the check below tests the
                    // standing box at the same position; a blocking overlap returns to state 12 or
                    // 13.
                    case 1: // up
                        if (state == 12) {
                            setState((byte) 0);
                        } else {
                            setState((byte) 1);
                        }

                        if ((collision = checkCollision(position, (byte) 0)) != 0 && collision != 6)
                            setState(prevState);
                        break;

                    // As when standing, a key against the facing turns and a key along it enters
                    // 14 or 15.
                    case 2: // left
                        if (state != 12) {
                            setState((byte) 12);
                        } else {
                            setState((byte) 14);
                        }
                        break;

                    case 5: // right
                        if (state != 13) {
                            setState((byte) 13);
                        } else {
                            setState((byte) 15);
                        }
                        break;

                    // The attack is refused the same way when the attack frame's box would overlap
                    // a blocking tile.
                    case 8: // attack
                        if (state == 12) {
                            setState((byte) 8);
                        } else {
                            setState((byte) 9);
                        }

                        if ((collision = checkCollision(position, (byte) 0)) != 0 && collision != 6)
                            setState(prevState);
                        break;
                }
                return;

            case 14:
            case 15:
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (state == 14)
                        setState((byte) 18);
                    else
                        setState((byte) 19);

                    return;
                }

                if (tryMove((byte) 2, speed, false, (byte) 5) == 0) {
                    if (state == 14)
                        setState((byte) 6);
                    else
                        setState((byte) 7);

                    return;
                }

                // Moves speed px like walking, but -10000 or an opposite key returns to 12 or 13
                // instead of standing.
                switch (GameCanvas.pendingKey) {
                    case -10000:
                        if (state == 14) {
                            setState((byte) 12);
                        } else {
                            setState((byte) 13);
                        }
                        break;

                    case 2: // left
                        if (state == 14)
                            tryMove((byte) 4, speed, true, (byte) 1);
                        else
                            setState((byte) 13);
                        break;

                    case 5: // right
                        if (state == 15)
                            tryMove((byte) 3, speed, true, (byte) 2);
                        else
                            setState((byte) 12);
                        break;
                }
                return;

            case 16: // on a ladder
            case 17:
                // step counts ticks in these states; on the second tick of a state 16 entered from
                // anything but 17, GameCanvas.level.firstFrame is set.
                step++;

                if (step == 2 && state == 16 && prevState != 17)
                    GameCanvas.level.firstFrame = 1;

                // Damage here always goes to hit state 18.
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;
                    setState((byte) 18);
                    return;
                }

                switch (GameCanvas.pendingKey) {
                    case -10000:
                        if (state == 17)
                            setState((byte) 16);
                        break;

                    // The first upward move probes only the top corners; when it returns 0 a
                    // second move with the full box follows, so a clear climb covers up to 2 *
                    // speed px per tick, while a 6 stops after the first.
                    case 1: // up
                        if (state == 16)
                            setState((byte) 17);

                        if (tryMove((byte) 1, speed, true, (byte) 3) == 0)
                            tryMove((byte) 1, speed, true, (byte) 0);
                        break;

                    // Left and right leave by starting a jump in that facing.
                    case 2: // left
                        setState((byte) 4);
                        break;

                    case 5: // right
                        setState((byte) 5);
                        break;

                    // Moving down probes the bottom corners; once they read 0 the walker resumes
                    // standing, where gravity applies again.
                    case 6: // down
                        if (state == 16)
                            setState((byte) 17);

                        if (tryMove((byte) 2, speed, true, (byte) 4) == 0)
                            setState((byte) 0);
                        break;
                }
                return;

            case 18: // hit
            case 19:
                // Knockback on the first tick only: state 18 is pushed right and 19 left by 2 *
                // speed px.
                if (step == 0) {
                    if (state == 18)
                        tryMove((byte) 3, (byte) (2 * speed), true, (byte) 2);
                    else
                        tryMove((byte) 4, (byte) (2 * speed), true, (byte) 1);
                }

                step++;
                // Re-armed on every tick of the hit animation, so the 5000 ms of immunity count
                // from the tick the walker leaves this state.
                cooldown = 5000;

                if (cycleDone == 1) {
                    if (health <= 0) {
                        setState((byte) 20);
                        return;
                    }

                    if (state == 18)
                        setState((byte) 0);
                    else
                        setState((byte) 1);
                }
                return;

            case 20: // dead
                // cooldown runs from 0 into negatives. With frameDelta 50, step turns -1 and the
                // sprite starts fading after 41 ticks, and state becomes -1 after 81, removing the
                // actor from updateAI and draw.
                cooldown -= GameCanvas.frameDelta;

                if (Math.abs(cooldown) > 2000)
                    step = -1;
                else
                    step = 1;

                if (Math.abs(cooldown) > 4000)
                    state = -1;

                return;
        }
    }

    /**
     * Timing for kinds 1 to 4: patrol, chase and attack pairs use the even state for the left, 6
     * and 7 are hit, and 8 is death, which zeroes cooldown for the death timer.
     */
    final void setupFlyer(byte newState) {
        step = 0;
        cycle = 0;
        state = newState;
        cycleLength = GameCanvas.spriteFrameCounts[kind][state];

        switch (state) {
            case 0: // patrol
            case 1:
                frameDelay = 500 / cycleLength;
                return;

            case 2: // chase
            case 3:
                frameDelay = 500 / cycleLength;
                return;

            case 4: // attack
            case 5:
                frameDelay = 1000 / cycleLength;
                return;

            case 6: // hit
            case 7:
                // Kinds 3 and 4 play sound 8 when hit, the others sound 6.
                switch (kind) {
                    case 3:
                    case 4:
                        GameCanvas.playSfx(8, 1);
                        break;
                    default:
                        GameCanvas.playSfx(6, 1);
                        break;
                }

                frameDelay = 1500 / cycleLength;
                return;

            case 8: // dead
                cooldown = 0;
                frameDelay = 1500 / cycleLength;
                return;
        }
    }

    /**
     * Runs the projectile first, then the state machine: patrol between the two waypoints, chase
     * or fire on sight, melee for kinds 2 to 4, knockback on damage, and a timed death that adds
     * 100 to GameCanvas.score.
     */
    final void updateShooter() {
        // Cooldown handling
        if (cooldown > 0) {
            cooldown -= GameCanvas.frameDelta;
            pendingDamage = 0;
        }

        // The projectile advances 16 px per tick along alertFrame. Touching the hero adds damage
        // and removes it, but while the hero's cooldown is positive it keeps flying and tiles are
        // not tested that tick; otherwise any tile other than 0 or 6 removes it.
        if (projectile != null) {
            projectile.move(alertFrame, 16);

            if (GameCanvas.hero.isInside(projectile)) {
                if (GameCanvas.hero.cooldown <= 0) {
                    GameCanvas.hero.pendingDamage += damage;
                    projectile = null;
                }
            } else {
                byte tileType;
                if ((tileType = (byte) GameCanvas.level.getCollision(projectile.x, projectile.y)) != 0 && tileType != 6)
                    projectile = null;
            }
        }

        switch (state) {
            case 0: // patrol
            case 1: {
                // The hit state depends on GameCanvas.hero.state: state 8, a walker's left-facing
                // attack, leads to state 7, whose knockback goes left.
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 7);
                    else
                        setState((byte) 6);

                    return;
                }

                Point patrolPoint = patrolPoints[waypointIndex];
                byte direction;
                // state is assigned directly rather than through setState, so turning keeps the
                // animation running; the new row's size loads at the next frame change.
                switch (direction = Point.horizontalDirection(position, patrolPoint)) {
                    case 3: // right
                        state = 1;
                        tryMove(direction, speed, true, (byte) 2);
                        break;
                    case 4: // left
                        state = 0;
                        tryMove(direction, speed, true, (byte) 1);
                        break;
                }

                // A waypoint counts as reached within less than 2 * speed px horizontally (speed
                // 3: under 6 px); the index then alternates between 0 and 1.
                if (Math.abs(position.x - patrolPoint.x) < (speed << 1)) {
                    waypointIndex++;

                    if (waypointIndex >= patrolPoints.length)
                        waypointIndex = 0;
                }

                // timer, the initPatrol duration, is the sight distance; every kind from 1 to 4
                // enters chase state 2 or 3 in its facing.
                if (hasSightLine(GameCanvas.hero.position, direction, timer)) {
                    switch (kind) {
                        case 1:
                            if (state == 0)
                                setState((byte) 2);
                            else
                                setState((byte) 3);
                            break;

                        case 2:
                        case 3:
                        case 4:
                            if (state == 0)
                                setState((byte) 2);
                            else
                                setState((byte) 3);
                            break;
                    }
                    return;
                }
                return;
            }

            case 2: // chase
            case 3: {
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 7);
                    else
                        setState((byte) 6);

                    return;
                }

                // Kind 1 never moves while chasing; it re-enters attack only once its previous
                // projectile is gone.
                if (kind == 1) {
                    if (projectile == null) {
                        if (state == 2)
                            setState((byte) 4);
                        else
                            setState((byte) 5);
                    }
                    return;
                }

                // The step toward the hero is undone when a 16 px non-committing probe below the
                // new position finds free space, so chasers stop at edges.
                Point save = new Point(position);
                byte direction;
                switch (direction = Point.horizontalDirection(position, GameCanvas.hero.position)) {
                    case 3: // right
                        state = 3;
                        tryMove(direction, speed, true, (byte) 2);
                        break;
                    case 4: // left
                        state = 2;
                        tryMove(direction, speed, true, (byte) 1);
                        break;
                }

                if (tryMove((byte) 2, (byte) 16, false, (byte) 5) == 0)
                    position.copyFrom(save);

                // Losing sight returns to the patrol state of the same facing.
                if (!hasSightLine(GameCanvas.hero.position, direction, timer)) {
                    if (state == 2)
                        setState((byte) 0);
                    else
                        setState((byte) 1);

                    return;
                }

                // Within size.x of the hero the chaser switches to its attack state.
                if (position.distance(GameCanvas.hero.position.x, GameCanvas.hero.position.y) < size.x) {
                    if (state == 2)
                        setState((byte) 4);
                    else
                        setState((byte) 5);
                }
                return;
            }

            case 4: // attack
            case 5:
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 7);
                    else
                        setState((byte) 6);

                    return;
                }

                int direction2;
                if (state == 4)
                    direction2 = 4;
                else
                    direction2 = 3;

                if (!hasSightLine(GameCanvas.hero.position, (byte) direction2, timer)) {
                    if (state == 4)
                        setState((byte) 0);
                    else
                        setState((byte) 1);

                    return;
                }

                switch (kind) {
                    case 1:
                        // Fires once per attack, on frame 1 and only without a live projectile,
                        // from 30 px above the feet; the first 16 px step is applied at spawn.
                        if (projectile == null && cycle == 1) {
                            projectile = new Point(position.x, position.y - 30);

                            if (state == 4)
                                alertFrame = 4;
                            else
                                alertFrame = 3;

                            projectile.move(alertFrame, 16);
                        }

                        if (cycleDone == 1) {
                            if (state == 4)
                                setState((byte) 2);
                            else
                                setState((byte) 3);
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:
                        // During frame 1 the front-edge points at mid-height and 3 px above the
                        // feet are tested against the hero; damage is assigned, not added.
                        if (cycle == 1) {
                            if (state == 4) {
                                if (GameCanvas.hero.isInsideXY(position.x - (size.x >> 1), position.y - (size.y >> 1))
                                        || GameCanvas.hero.isInsideXY(position.x - (size.x >> 1), position.y - 3)) {
                                    if (GameCanvas.hero.cooldown <= 0)
                                        GameCanvas.hero.pendingDamage = damage;
                                }
                            } else {
                                if (GameCanvas.hero.isInsideXY(position.x + (size.x >> 1), position.y - (size.y >> 1))
                                        || GameCanvas.hero.isInsideXY(position.x + (size.x >> 1), position.y - 3)) {
                                    if (GameCanvas.hero.cooldown <= 0)
                                        GameCanvas.hero.pendingDamage = damage;
                                }
                            }
                        }

                        if (cycleDone == 1) {
                            if (state == 4)
                                setState((byte) 0);
                            else
                                setState((byte) 1);
                        }
                        break;
                }
                return;

            case 6: // hit
            case 7:
                // First-tick knockback of 4 * speed px: state 6 is pushed right and 7 left.
                if (step == 0) {
                    if (state == 6)
                        tryMove((byte) 3, (byte) (speed << 2), true, (byte) 2);
                    else
                        tryMove((byte) 4, (byte) (speed << 2), true, (byte) 1);
                }

                step++;
                // Re-armed every tick of the hit animation, giving 2000 ms of immunity after it
                // ends.
                cooldown = 2000;

                if (cycleDone == 1) {
                    if (health <= 0) {
                        setState((byte) 8);
                        return;
                    }

                    if (state == 6)
                        setState((byte) 0);
                    else
                        setState((byte) 1);
                }
                return;

            case 8: // dead
                // Same death timing as the walker; the 100 points are added only on the tick where
                // state becomes -1, since updateAI skips the actor afterwards.
                cooldown -= GameCanvas.frameDelta;

                if (Math.abs(cooldown) > 2000)
                    step = -1;
                else
                    step = 1;

                if (Math.abs(cooldown) > 4000) {
                    state = -1;
                    GameCanvas.score += 100;
                }
                return;
        }
    }

    /**
     * Every state change of kinds 8 to 13 resets timer and forces health to 0, so a walker's
     * attack, which needs health above 0, never targets them. State 0 cycles every 2000 ms; state
     * 1's cycle length depends on kind, and most triggered effects end when that cycle wraps.
     */
    final void setupSpecial(byte newState) {
        timer = 0;
        health = 0;
        step = 0;
        cycle = 0;
        state = newState;
        cycleLength = GameCanvas.spriteFrameCounts[kind][state];

        switch (state) {
            case 0: // waiting
                frameDelay = 2000 / cycleLength;
                return;

            case 1: // triggered
                // Kind 9's 10000 ms and kind 10's 20000 ms cycles match the timer thresholds in
                // updateSpecial, and kind 13's 6000 ms follows its 5000 ms rise threshold; kinds 8
                // and 11 use the default.
                switch (kind) {
                    case 9:
                        frameDelay = 10000 / cycleLength;
                        return;
                    case 10:
                        frameDelay = 20000 / cycleLength;
                        return;
                    case 12:
                        frameDelay = 500 / cycleLength;
                        return;
                    case 13:
                        frameDelay = 6000 / cycleLength;
                        return;
                    default:
                        frameDelay = 500 / cycleLength;
                        return;
                }
        }
    }

    /**
     * In state 0 each kind watches the hero's distance; in state 1 it runs its effect and then
     * either sets state -1 directly or returns to 0.
     */
    final void updateSpecial() {
        switch (state) {
            case 0: // waiting
                switch (kind) {
                    case 8:
                        // Within size.x of the hero: adds 1 to the hero's health, capped at 3, and
                        // starts the triggered state, which ends with removal, so this happens
                        // once.
                        if (GameCanvas.hero.position.distance(position.x, position.y) <= size.x) {
                            GameCanvas.hero.health++;

                            if (GameCanvas.hero.health > 3)
                                GameCanvas.hero.health = 3;

                            setState((byte) 1);
                        }
                        return;

                    case 9:
                        if (GameCanvas.hero.position.distance(position.x, position.y) <= size.x)
                            setState((byte) 1);
                        return;

                    case 10:
                        if (GameCanvas.hero.position.distance(position.x, position.y) <= size.x)
                            setState((byte) 1);
                        return;

                    // Kind 11 never leaves state 0; it assigns damage whenever the hero is near
                    // and not protected by cooldown.
                    case 11:
                        if (GameCanvas.hero.position.distance(position.x, position.y) <= size.x) {
                            if (GameCanvas.hero.cooldown <= 0)
                                GameCanvas.hero.pendingDamage = damage;
                        }
                        return;

                    // Kind 12 alternates: the 2000 ms waiting cycle leads to 500 ms of state 1,
                    // where a nearby hero is damaged, then back to 0.
                    case 12:
                        if (cycleDone == 1)
                            setState((byte) 1);
                        return;

                    case 13:
                        // Trigger radius is four fifths of size.x with the division first: size.x
                        // 42 gives 42 / 5 = 8, times 4 = 32.
                        if (GameCanvas.hero.position.distance(position.x, position.y) <= ((size.x / 5) * 4))
                            setState((byte) 1);
                        return;
                }
                return;

            case 1: // triggered
                switch (kind) {
                    case 8:
                        // Moves 32 px per tick with Point.move direction 6 until the cycle ends,
                        // then removes itself.
                        position.move((byte) 6, 32);

                        if (cycleDone == 1)
                            state = -1;
                        return;

                    case 9:
                        // timer accumulates ms since triggering, and the hero's cooldown is held
                        // at 5000 throughout. The actor rides size.x px left of the hero with its
                        // bottom edge size.y px above the hero's mid-height.
                        timer += GameCanvas.frameDelta;

                        GameCanvas.hero.cooldown = 5000;

                        // From 6000 to 9000 ms cooldown 1 makes draw blink it; after 9000 ms it
                        // releases the hero's cooldown and moves 32 px per tick with direction 5.
                        if (timer < 6000) {
                            position.setPosition(
                                    GameCanvas.hero.position.x - size.x,
                                    GameCanvas.hero.position.y - ((GameCanvas.hero.size.y >> 1) + size.y));
                        } else if (timer < 9000) {
                            cooldown = 1;
                            position.setPosition(
                                    GameCanvas.hero.position.x - size.x,
                                    GameCanvas.hero.position.y - ((GameCanvas.hero.size.y >> 1) + size.y));
                        } else {
                            cooldown = 0;
                            GameCanvas.hero.cooldown = 0;
                            position.move((byte) 5, 32);
                        }

                        // At the cycle end, about 10000 ms after triggering, the hero's cooldown
                        // is cleared again and the actor removed.
                        if (cycleDone == 1) {
                            GameCanvas.hero.cooldown = 0;
                            state = -1;
                        }
                        return;

                    case 10:
                        timer += GameCanvas.frameDelta;

                        // While active the hero's jumpBoost is 4, so each walker jump step moves
                        // 13 px sideways instead of 9 and rises 4 px more. The actor rides on the
                        // right, blinks from 16000 ms, moves up from 19000 ms, and is removed when
                        // its 20000 ms cycle ends.
                        GameCanvas.hero.jumpBoost = 4;

                        if (timer < 16000) {
                            position.setPosition(
                                    GameCanvas.hero.position.x + size.x,
                                    GameCanvas.hero.position.y - ((GameCanvas.hero.size.y >> 1) + size.y));
                        } else if (timer < 19000) {
                            cooldown = 1;
                            position.setPosition(
                                    GameCanvas.hero.position.x + size.x,
                                    GameCanvas.hero.position.y - ((GameCanvas.hero.size.y >> 1) + size.y));
                        } else {
                            cooldown = 0;
                            GameCanvas.hero.jumpBoost = 0;
                            position.move((byte) 1, 32);
                        }

                        if (cycleDone == 1) {
                            GameCanvas.hero.jumpBoost = 0;
                            state = -1;
                        }
                        return;

                    case 11:
                        return;

                    case 12:
                        // For its 500 ms triggered cycle kind 12 assigns damage to a nearby
                        // unprotected hero, then returns to waiting.
                        if (GameCanvas.hero.position.distance(position.x, position.y) <= size.x) {
                            if (GameCanvas.hero.cooldown <= 0)
                                GameCanvas.hero.pendingDamage = damage;
                        }

                        if (cycleDone == 1)
                            setState((byte) 0);
                        return;

                    case 13:
                        // After 5000 ms the actor rises 32 px per tick until its 6000 ms cycle
                        // ends and it is removed.
                        timer += GameCanvas.frameDelta;

                        if (timer > 5000)
                            position.move((byte) 1, 32);

                        if (cycleDone == 1)
                            state = -1;
                        return;
                }
                return;
        }
    }

    /**
     * Timing for kinds 6 and 7: idle 0, then paired states for patrol, charge, melee, throw,
     * flinch and hit, and death 13.
     */
    final void setupJumper(byte newState) {
        step = 0;
        cycle = 0;
        state = newState;
        cycleLength = GameCanvas.spriteFrameCounts[kind][state];

        switch (state) {
            case 0: // idle
                frameDelay = 500 / cycleLength;
                return;

            case 1: // patrol
            case 2:
                frameDelay = 500 / cycleLength;
                return;

            case 3: // charge
            case 4:
                frameDelay = 500 / cycleLength;
                return;

            case 5: // melee
            case 6:
                // Melee cycles last 1200 ms for kind 6 and 900 ms for kind 7.
                if (kind == 6)
                    frameDelay = 1200 / cycleLength;
                else
                    frameDelay = 900 / cycleLength;
                return;

            case 7: // throw
            case 8:
                frameDelay = 800 / cycleLength;
                return;

            case 9: // flinch
            case 10:
                frameDelay = 500 / cycleLength;
                return;

            case 11: // hit
            case 12:
                // Kind 7 plays sound 7 when hit, kind 6 sound 6.
                if (kind == 7)
                    GameCanvas.playSfx(7, 1);
                else
                    GameCanvas.playSfx(6, 1);

                frameDelay = 1500 / cycleLength;
                return;

            case 13: // dead
                cooldown = 0;
                frameDelay = 1500 / cycleLength;
                return;
        }
    }

    /**
     * Handles the projectile as updateShooter does, then cycles idle, patrol and a
     * charge-and-melee or throw attack. Only idle state 0 subtracts pendingDamage from health and
     * enters hit state 11 or 12; the other live states discard a hit and flinch back to patrol.
     */
    final void updateJumper() {
        // Handle invincibility cooldown
        if (cooldown > 0) {
            cooldown -= GameCanvas.frameDelta;
            pendingDamage = 0;
        }

        if (projectile != null) {
            projectile.move(alertFrame, 16);

            if (GameCanvas.hero.isInside(projectile)) {
                if (GameCanvas.hero.cooldown <= 0) {
                    GameCanvas.hero.pendingDamage += damage;
                    projectile = null;
                }
            } else {
                byte tileType;
                if ((tileType = (byte) GameCanvas.level.getCollision(projectile.x, projectile.y)) != 0 && tileType != 6)
                    projectile = null;
            }
        }

        switch (state) {
            case 0: // idle
                if (pendingDamage > 0) {
                    health -= pendingDamage;
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 11);
                    else
                        setState((byte) 12);

                    return;
                }

                // step grows on each tick that sees cycleDone set, which can be several per cycle;
                // once step * 500 reaches 5000, that is step 10, the jumper starts patrolling.
                if (cycleDone == 1) {
                    step++;

                    if ((step * 500) >= 5000)
                        setState((byte) 1);
                }
                return;

            case 1: // patrol
            case 2:
                // Damage here is discarded without touching health; the flinch then returns to
                // patrol.
                if (pendingDamage > 0) {
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 10);
                    else
                        setState((byte) 9);

                    return;
                }

                Point patrolPoint = patrolPoints[waypointIndex];
                byte direction;
                switch (direction = Point.horizontalDirection(position, patrolPoint)) {
                    case 3: // right
                        state = 2;
                        tryMove(direction, speed, true, (byte) 2);
                        break;
                    case 4: // left
                        state = 1;
                        tryMove(direction, speed, true, (byte) 1);
                        break;
                }

                if (Math.abs(position.x - patrolPoint.x) < (speed << 1)) {
                    waypointIndex++;

                    if (waypointIndex >= patrolPoints.length)
                        waypointIndex = 0;
                }

                // The attack count advances only on ticks that see cycleDone, and an attack needs
                // step * 500 of at least 5000, that is step 10.
                if (cycleDone != 1)
                    return;

                step++;

                if ((step * 500) < 5000)
                    return;

                // An attack starts only when the hero is farther than 3 * size.x; closer than that
                // the jumper keeps patrolling.
                if (position.distance(GameCanvas.hero.position.x, GameCanvas.hero.position.y) <= (size.x * 3))
                    return;

                // destination is a copy of the hero's position at this moment, so the charge heads
                // for where the hero was.
                Point saved = GameCanvas.hero.position;
                byte facing = Point.horizontalDirection(position, saved);
                destination = new Point(saved);
                flip = !flip;

                // With GameCanvas.options[1] false, flip alternates the attacks, charge first
                // since flip starts false; otherwise a GameCanvas.randomInt(10) result above 3
                // picks charge and the rest throw.
                if (!GameCanvas.options[1]) {
                    if (flip) {
                        if (facing == 4)
                            setState((byte) 3);
                        else
                            setState((byte) 4);
                    } else {
                        if (facing == 4)
                            setState((byte) 7);
                        else
                            setState((byte) 8);
                    }
                } else {
                    int roll = GameCanvas.randomInt(10);

                    if (roll > 3) {
                        if (facing == 4)
                            setState((byte) 3);
                        else
                            setState((byte) 4);
                    } else {
                        if (facing == 4)
                            setState((byte) 7);
                        else
                            setState((byte) 8);
                    }
                }
                return;

            case 3: // charge
            case 4:
                if (pendingDamage > 0) {
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 10);
                    else
                        setState((byte) 9);

                    return;
                }

                byte faceDir;
                // Charges at 2 * speed px per tick, assigning state directly so the animation
                // keeps running.
                switch (faceDir = Point.horizontalDirection(position, destination)) {
                    case 3: // right
                        state = 4;
                        tryMove(faceDir, (byte) (speed << 1), true, (byte) 2);
                        break;
                    case 4: // left
                        state = 3;
                        tryMove(faceDir, (byte) (speed << 1), true, (byte) 1);
                        break;
                }

                // Kind 7 stops charging within 3 * size.x of the snapshot or the hero, kind 6
                // within size.x of the snapshot or size.x + 4 of the hero; break ends the tick
                // still charging.
                if (kind == 7) {
                    if (position.distance(destination.x, destination.y) >= (size.x * 3)
                            && position.distance(GameCanvas.hero.position.x, GameCanvas.hero.position.y) >= (size.x * 3)) {
                        break;
                    }
                } else if (position.distance(destination.x, destination.y) >= size.x
                        && position.distance(GameCanvas.hero.position.x, GameCanvas.hero.position.y) >= (size.x + 4)) {
                    break;
                }

                if (state == 3)
                    setState((byte) 5);
                else
                    setState((byte) 6);
                return;

            case 5: // melee
            case 6:
                step++;

                if (pendingDamage > 0) {
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 10);
                    else
                        setState((byte) 9);

                    return;
                }

                // The strike frame is 1 for kind 6 and 2 for kind 7. On kind 7's first tick in
                // that frame it also lunges 2 * speed px, probing only its centre, and sets step
                // to -120 so the lunge does not repeat while the frame lasts.
                if ((cycle == 1 && kind == 6) || (cycle == 2 && kind == 7)) {
                    if (cycle == 2 && kind == 7 && step > 0) {
                        step = -120;

                        if (state == 5)
                            tryMove((byte) 4, (byte) (speed << 1), true, (byte) 6);
                        else
                            tryMove((byte) 3, (byte) (speed << 1), true, (byte) 6);
                    }

                    // Front-edge points at mid-height and 3 px above the feet are tested against
                    // the hero; damage is assigned, not added.
                    if (state == 5) {
                        if (GameCanvas.hero.isInsideXY(position.x - (size.x >> 1), position.y - (size.y >> 1))
                                || GameCanvas.hero.isInsideXY(position.x - (size.x >> 1), position.y - 3)) {
                            if (GameCanvas.hero.cooldown <= 0)
                                GameCanvas.hero.pendingDamage = damage;
                        }
                    } else {
                        if (GameCanvas.hero.isInsideXY(position.x + (size.x >> 1), position.y - (size.y >> 1))
                                || GameCanvas.hero.isInsideXY(position.x + (size.x >> 1), position.y - 3)) {
                            if (GameCanvas.hero.cooldown <= 0)
                                GameCanvas.hero.pendingDamage = damage;
                        }
                    }
                }

                // Both attack kinds end in idle, which restarts the count toward the next patrol.
                if (cycleDone == 1)
                    setState((byte) 0);
                return;

            case 7: // throw
            case 8:
                if (pendingDamage > 0) {
                    pendingDamage = 0;

                    if (GameCanvas.hero.state == 8)
                        setState((byte) 10);
                    else
                        setState((byte) 9);

                    return;
                }

                // Spawns on the first tick of a throw if none is live, 30 px above the feet,
                // flying left (4) from state 7 and right (3) from state 8.
                if (projectile == null) {
                    projectile = new Point(position.x, position.y - 30);

                    if (state == 7)
                        alertFrame = 4;
                    else
                        alertFrame = 3;

                    projectile.move(alertFrame, 16);
                }

                if (cycleDone == 1)
                    setState((byte) 0);
                return;

            case 9: // flinch
            case 10:
                // Flinch returns to patrol: state 9 to 1 and 10 to 2.
                if (cycleDone == 1) {
                    if (state == 9)
                        setState((byte) 1);
                    else
                        setState((byte) 2);
                }
                return;

            case 11: // hit
            case 12:
                // First-tick knockback of 4 * speed px: state 11 is pushed left and 12 right.
                if (step == 0) {
                    if (state == 11)
                        tryMove((byte) 4, (byte) (speed << 2), true, (byte) 1);
                    else
                        tryMove((byte) 3, (byte) (speed << 2), true, (byte) 2);
                }

                step++;
                cooldown = 2000;

                if (cycleDone == 1) {
                    if (health <= 0) {
                        setState((byte) 13);
                        return;
                    }

                    if (state == 11)
                        setState((byte) 1);
                    else
                        setState((byte) 2);
                }
                return;

            case 13: // dead
                // Same death timing as the other kinds; the 500 points are added only on the tick
                // where state becomes -1.
                cooldown -= GameCanvas.frameDelta;

                if (Math.abs(cooldown) > 2000)
                    step = -1;
                else
                    step = 1;

                if (Math.abs(cooldown) > 4000) {
                    state = -1;
                    GameCanvas.score += 500;
                }
                return;
        }
    }
}
