/*
 * Drives a computer-controlled opponent as a state machine over bit-valued action codes. init
 * loads one of two level rows into fields and must run before anything else, since every other
 * method reads levelParams, animIds, the distance bounds and the track margins. update
 * takes a time delta and does three things: it regenerates health, picks a tier from health, and
 * then either runs a decision block that fills pendingAction or advances the current action.
 * setAction records currentAction and subState and chooses an animation, with onLand handling the
 * plain cases. onCollide applies incoming damage and switches to a recoil or fall action.
 * Positions are 16.16 fixed point, and moveWithCollision clamps horizontal moves against solid
 * tiles and the player.
 */
package unnamed;

/**
 * Positions, health, animation and screen access come from fields and methods inherited through
 * Sprite, because this class reads posX, posY, health, anim and screen without declaring them.
 */
public final class RaceController extends Sprite
{
    /**
     * One row per level, selected by init. Indices 0 to 15 are copied, in order, into maxHealth,
     * the three tier limits, the four distance bounds (outer, middle, inner, tight), the draw
     * offsets, the radii, and the 16.16 box offsets and size. Index 18 gives maxBoosts. setAction
     * later re-reads indices 13 and 15 to restore offsetY and height.
     */
    private static final int[][] LEVEL_PARAMS = {{6000, 1300, 1000, 500, 23592960, 3735552, 2949120, 2162688, -1, 0, 40, 6,
                                                  -983040, -3866624, 1966080, 3866624, -2097152, 2097152, 25},
                                                 {8000, 1500, 1000, 1200, 23592960, 6225920, 3670016, 2359296, -1, 0, 40, 6,
                                                  -983040, -3801088, 1966080, 3801088, -2097152, 2097152, 25}};

    /**
     * One row per level, indexed by the animation index that playAnim receives. Each entry is the
     * code handed to anim.playAnim, so onLand and setAction choose behaviour by index while this
     * table chooses the concrete animation for the level.
     */
    private static final short[][] LEVEL_ANIMS = {{8, 21, -1, 17, 9, 20, 19, 7, 18, 14, 16, 15, 12, -1, 11, 10, 8, -1, -1, -1, 13},
                                                    {28, -1, -1, 33, 22, 26, 23, 37, 40, 34, 29, -1, 27, -1, 24, 25, -1, -1, 38, 39, 28}};

    /**
     * Set to 0 for level 1 and to 1 for level 2. It selects the row of every cycle and slide table
     * and the branch in most decisions.
     */
    private byte mode;
    private int[] levelParams;
    private short[] animIds;

    /**
     * The argument passed with the last setAction call; the decision and damage code branch on it
     * together with currentAction. It is -1 when the action takes no argument.
     */
    private byte subState;
    /**
     * A one-bit request chosen by the decision block in update. The value 1 means no request;
     * after a request is applied it is reset to 1 in the same call.
     */
    private int pendingAction;
    private byte actionArg;
    /**
     * Tier 0, 1 or 2, derived from the health fraction on every update call. It picks the
     * attack wait limit and the cooldown.
     */
    private byte speedTier;
    /**
     * Accumulates the time delta while the current action is 1, and also during the dash. A cycle
     * action can start once it reaches the tier limit, and it is zeroed whenever such an action is
     * chosen.
     */
    private int elapsedTicks;
    /**
     * Time spent in action 8192. It is compared with cooldownTicks and reset when 8192 starts, is
     * retried, or ends.
     */
    private int waitTicks;
    private int tierLimitMid;
    private int tierLimitLow;
    private int tierLimitHigh;
    /**
     * The initial value comes from an animation duration, but update overwrites it on every
     * call with 750, 250 or 150 according to the tier.
     */
    private int cooldownTicks;
    /**
     * The four bounds are fixed-point distances compared with the absolute lateralOffset by
     * checkCondition bits 32, 16, 8 and 4. In both rows outer is greater than middle, which is
     * greater than inner, which is greater than tight, so the bands nest.
     */
    private int outerBound;
    private int middleBound;
    private int innerBound;
    private int tightBound;
    /**
     * The player's X minus this X, in 16.16. It is refreshed at the start of update, after
     * every moveWithCollision, and after a reposition; a positive value means the player has the
     * greater X.
     */
    private int lateralOffset;
    /**
     * The player's Y minus this Y. Only checkCondition bit 0x800 reads it.
     */
    private int forwardOffset;

    /**
     * Becomes true once a hit box has been reported during action 4096, so screen.checkHit fires
     * once per contact. A missed hitTest or a new 4096 action clears it.
     */
    private boolean hitFlag = false;
    /**
     * Set when an attack has sent its hit, or when a mode 1 effect has been spawned. onCollide applies
     * damage to some 4096 sub-states only when it is set, and the effect spawn uses it as a
     * once-per-action guard.
     */
    private boolean attackReleased = false;
    private int regenTicks = 0;
    /**
     * Read from params[18]. boostCount starts at this value, and the regeneration gap grows by 20
     * for every boost used.
     */
    private byte maxBoosts = 0;
    /**
     * Decremented by one for each effect spawned in onCollide, never below 0. Health regenerates
     * only while it is positive, and in mode 1 reaching 0 lowers the dash threshold to half
     * health.
     */
    private byte boostCount = 0;
    private short baseDelay = 0;
    /**
     * The floor Y found in init. In mode 0, setAction snaps posY back to it on every action
     * change, undoing the vertical curve movement of action 4096.
     */
    private int floorY = 0;
    /**
     * Counts consecutive mode 1 cycle requests made while the player's action is 2048.
     */
    private byte streakCount = 0;
    /**
     * True during the dash. onCollide ignores all damage while it is set, and action 2097152
     * places this entity on the far side of the track.
     */
    private boolean overtaking = false;
    /**
     * Makes the dash start at most once per init.
     */
    private boolean dashUsed = false;
    /**
     * Counts restarts of action 2048 while the player's action is 4096. The third restart turns
     * into an attack.
     */
    private byte spinCount = 0;
    /**
     * Counts retries of action 8192 while the player is stunned. It resets after two retries, or
     * on leaving 8192.
     */
    private byte recoveryCount = 0;
    /**
     * The last animation segment handled, so that per-segment movement runs once per segment
     * rather than once per call. Setting it to -1 when an action starts makes the first segment
     * count as new; 0 makes the count start at the next segment.
     */
    private byte lastSegment = 0;
    /**
     * Index into curveTable. setAction sets it to -1 so that the first step taken uses column 0.
     */
    private byte curveStep = 0;
    /**
     * Accumulated time toward the next 100-tick curve step.
     */
    private short curveProgress = 0;
    /**
     * The horizontal multiplier for curve steps. chooseCycleAction sets it from the distance to the player, and
     * after step 10 it is forced to 4 toward the facing direction.
     */
    private int slideTarget = 0;

    /**
     * Cursors into PATTERN or IDLE_CYCLE, SCAN_CYCLE and ALT_CYCLE. Each is used before it is
     * incremented and wrapped by the row length.
     */
    private byte patternIndex;
    private byte scanIndex;
    private byte altIndex;
    /**
     * Track edges and the inner safe margins, all in whole pixels. init reads them from the tile
     * map's edge table.
     */
    private int trackRight = 0;
    private int trackLeft = 0;
    private int safeLeft = 0;
    private int safeRight = 0;

    /**
     * Each row, indexed by mode, lists actionArg values for action 4096. Rows of length 1 always
     * yield the same argument.
     */
    private static final byte[][] IDLE_CYCLE = {{0}, {0}};
    private static final byte[][] SCAN_CYCLE = {{4, 3, 0, 4, 3}, {0, 3}};
    private static final byte[][] ALT_CYCLE = {{2}, {2}};
    /**
     * The argument sequence used during the dash. It restarts at index 0 whenever the dash starts
     * or is cancelled.
     */
    private static final byte[] PATTERN = {5, 5, 4, 5, 4, 4};
    // Per-segment slide distances
    private static final byte[][] SLIDE_DELTAS = {{9, 4, 7, 6, 9, 8, 5, 9, 6, 4}, {20, 8, 12, 4, 20, 8, 12, 4}};
    // Per-segment step multipliers
    private final byte[] SPEED_WEIGHTS = {4, 4, 6, 2};

    // Row 0: horizontal factors, row 1: vertical deltas
    private final byte[][] curveTable = {{0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                                         {0, 0, 0, -8, -8, -8, -8, -7, -6, -5, 9, 12, 8, 8, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    /**
     * Only sets the inherited state to 0. Every level-dependent field stays unset until init
     * runs.
     */
    public RaceController(Renderer _r)
    {
        super(_r);
        super.state = 0;
    }

    /**
     * Only _lv 1 and 2 select a row. Any other value leaves params null, so the read of params[0]
     * throws a NullPointerException.
     */
    public final void init(int _lv)
    {
        // subState starts at -1 and pendingAction at 1, so neither a sub-state nor a request is
        // active before the first action.
        subState = (byte)-1;
        speedTier = 0;
        pendingAction = 1;
        layer = 1;
        hitType = 2;
        mode2 = 1;
        actionArg = -1;
        maxDistance = 1677721600;

        int[] params = null;
        switch (_lv)
        {
            case 1: params = LEVEL_PARAMS[0]; animIds = LEVEL_ANIMS[0]; actionState = 1; mode = 0; baseDelay = 600; break;
            case 2: params = LEVEL_PARAMS[1]; animIds = LEVEL_ANIMS[1]; actionState = 1; mode = 1; baseDelay = 800; break;
            default: break;
        }

        // Kept so that setAction can restore offsetY and height from indices 13 and 15 after every
        // action change.
        levelParams = params;
        maxHealth = params[0];
        tierLimitMid = params[1];
        tierLimitLow = params[2];
        tierLimitHigh = params[3];
        outerBound = params[4];
        middleBound = params[5];
        innerBound = params[6];
        tightBound = params[7];
        drawOffsetX = params[8];
        drawOffsetY = params[9];
        radiusX = params[10];
        radiusY = params[11];
        hitLeft = params[12];
        hitTop = params[13];
        hitWidth = params[14];
        hitHeight = params[15];
        maxBoosts = (byte)params[18];
        boostCount = maxBoosts;

        // Shifting right by 16 drops the fractional part. For level 1, offsetX -983040 gives -15
        // px and width 1966080 gives 30 px.
        offsetXPx = hitLeft >> 16;
        offsetYPx = hitTop >> 16;
        widthPx = hitWidth >> 16;
        heightPx = hitHeight >> 16;
        levelIndex = (short)_lv;
        alive = true;
        collidable = true;

        // Overwritten by update on every call, so this value lasts only until the first update.
        cooldownTicks = getAnim().getDuration(animIds[12]);
        elapsedTicks = 0;
        waitTicks = 0;
        health = maxHealth;
        patternIndex = 0; scanIndex = 0; altIndex = 0;

        // The floor Y is captured before the first setAction so that floorY holds the
        // resting height that mode 0 snaps back to.
        posY = getFloorY();
        floorY = posY;
        // Action 4194304 plays animation index 20 on a loop through onLand. The decision block
        // leaves this action alone, because its bit lies inside the 0x40e000 mask.
        setAction(4194304, (byte)-1);

        TileMap _map = screen.getTileMap();
        int _lvIdx = ChoiceScreen.getLevelIndex();
        short[] _edges = _map.bounds;

        // The edge table holds 10 entries per level; entry 0 is the left edge and entry 2 the
        // right edge, and both are compared with pixel X.
        trackRight = _edges[_lvIdx * 10 + 2];
        trackLeft = _edges[_lvIdx * 10];

        // Mode 1 keeps a 200 px margin and mode 0 a 48 px margin. For example, edges of 100 and
        // 900 give safe bounds of 300 and 700 in mode 1, and 148 and 852 in mode 0.
        if (mode == 1)
        {
            safeLeft = trackLeft + 200;
            safeRight = trackRight - 200;
            return;
        }
        safeLeft = trackLeft + 48;
        safeRight = trackRight - 48;
    }

    public final boolean isOvertaking()
    {
        return overtaking;
    }

    public final byte getMode() { return mode; }

    /**
     * Each call first updates health and tier, then either decides and applies one request, or,
     * when there is no request, advances the current action by its own rules. The call ends by
     * adding _dt to stateTicks.
     */
    public final void update(int _dt)
    {
        // The playing flag is captured right after advancing. Action 16384 uses this captured value,
        // while the other cases read animator.playing again after any setAction made earlier in the same
        // call.
        animator.update(_dt);
        boolean _wasPlaying = animator.playing;

        lateralOffset = super.screen.getPlayer().getPosX() - posX;
        forwardOffset = super.screen.getPlayer().getY() - posY;

        // Regain health over time while boosts remain
        if (boostCount > 0 && (action & 0xc000) == 0)
        {
            // The gap grows as boosts are used up. With baseDelay 600, maxBoosts 25 and 20 boosts
            // left, it is 600 + 5 * 20 = 700, so every 700 ticks adds 200 health. The remainder is
            // kept with % and health is capped at maxHealth. Regeneration pauses during actions
            // 16384 and 32768.
            int gap = baseDelay + (maxBoosts - boostCount) * 20;
            regenTicks += _dt;
            if (regenTicks >= gap)
            {
                health += 200;
                regenTicks %= gap;
                if (health > maxHealth) health = maxHealth;
            }
        }

        // HP-based tier determination
        if (health > 7 * maxHealth / 10)
        {
            // The thresholds use integer fractions of maxHealth. With 6000, health above 4200
            // gives tier 0, above 1800 gives tier 1, and otherwise tier 2. The cooldown set here
            // is what action 8192 waits out.
            speedTier = 0;
            cooldownTicks = 750;
        }
        else if (health > 3 * maxHealth / 10)
        {
            speedTier = 1;
            cooldownTicks = 250;
        }
        else
        {
            speedTier = 2;
            cooldownTicks = 150;
        }

        // Breaking out of this block keeps pendingAction as it stands and goes on to the apply
        // step below.
        decide:
        {
            // The decision runs only when the current action is none of 8192, 16384, 32768 or
            // 4194304. The first three are recoil and fall states, and 4194304 is the start
            // action.
            if ((action & 0x40e000) == 0)
            {
                if (action == 1) elapsedTicks += _dt;

                // The nesting resolves this way: tier 0 gets tierLimitLow, and tiers 1 and 2 get
                // tierLimitMid. For level 1 that is 1000 and 1300 ticks.
                int _limit = speedTier != 0 ? tierLimitMid : speedTier != 1 ? tierLimitLow : tierLimitHigh;
                boolean _canAttack = elapsedTicks >= _limit;

                // The request is cleared on every decision, so a request from a previous call
                // never carries over.
                pendingAction = 1; actionArg = -1;

                Player2 _player = screen.getPlayer(); int _playerAction = _player.getAction();

                // Rush dash once health falls low
                if (!dashUsed && mode == 1 && (health < maxHealth >> 2 || health < maxHealth >> 1 && boostCount == 0))
                {
                    // Mode 1 only, and once. For maxHealth 8000, the dash starts below 2000
                    // health, or below 4000 once boostCount is 0. It first requests a reposition
                    // (2048) and sets player state 1.
                    overtaking = true;
                    dashUsed = true;
                    pendingAction = 2048;
                    patternIndex = 0; screen.setPlayerState(1);
                }

                if (overtaking)
                {
                    elapsedTicks += _dt;
                    boolean _timeExpired = elapsedTicks >= _limit;

                    // While repositioning, attacking or re-approaching, the dash waits. It
                    // continues only when the current action is 4096, the time has expired and
                    // animator.playing is false.
                    if ((action & 0x301000) != 0)
                    {
                        if (action != 4096 || !_timeExpired) break decide;
                        if (animator.playing) break decide;
                    }

                    // When the player is within middleBound, the dash repositions again before its
                    // next attack.
                    if (checkCondition(16)) pendingAction = 2048;
                    // Cancel dash if the player breaks free
                    else if (_player.isMaxed())
                    {
                        // The dash ends on this branch only. It still requests one last reposition
                        // and tells the screen that the player state is now 2.
                        overtaking = false; patternIndex = 0; pendingAction = 2048; screen.setPlayerState(2);
                    }
                    else
                    {
                        // Otherwise the next PATTERN argument is issued as a cycle action, and the
                        // wait restarts from 0.
                        elapsedTicks = 0; pendingAction = 64; actionArg = PATTERN[patternIndex]; patternIndex++; patternIndex %= PATTERN.length;
                    }
                }
                else
                {
                    // Only the first band that matches is used. Because the bounds nest, this is
                    // the tightest band containing the distance: tight, then inner, middle and
                    // outer.
                    if (checkCondition(4))
                    {
                        // Bit 256 means facing the player. A non-facing idle entity requests
                        // turn-around (2), which sets its direction from the side the player is
                        // on.
                        if (checkCondition(256))
                        {
                            if (action == 1)
                            {
                                // In mode 1, a player near a track edge on the near side triggers
                                // a reposition instead of an attack choice.
                                if (!checkEdgeRecovery())
                                {
                                    if (_canAttack)
                                    {
                                        // The player facing the other way while in action 4096
                                        // gets an answer of action 2048 rather than a cycle
                                        // action.
                                        if (_player.actionState != actionState && _player.getAction() == 4096) pendingAction = 128;
                                        else if (screen.getPlayer().isCrouching())
                                        {
                                            if (mode == 1)
                                            {
                                                pendingAction = 64; actionArg = ALT_CYCLE[mode][altIndex]; altIndex++; altIndex %= ALT_CYCLE[mode].length;
                                                elapsedTicks = 0;
                                            }
                                            else if (mode == 0)
                                            {
                                                // Mode 0 picks between arguments 1 and 2 by track
                                                // clearance and relative direction; see
                                                // chooseCycleAction.
                                                pendingAction = 64; actionArg = chooseCycleAction(); elapsedTicks = 0;
                                            }
                                        }
                                        else
                                        {
                                            pendingAction = 64; actionArg = IDLE_CYCLE[mode][patternIndex];
                                            // In mode 0, argument 0 needs free ground 65 px ahead;
                                            // otherwise it falls back to 1.
                                            if (mode == 0 && actionArg == 0 && !isTrackClear()) actionArg = 1;
                                            patternIndex++; patternIndex %= IDLE_CYCLE[mode].length;
                                            elapsedTicks = 0;
                                        }
                                    }
                                    else if (_player.actionState != actionState && _player.getAction() == 4096) pendingAction = 128;
                                }
                            }
                            else if (action == 131072) pendingAction = 16;
                        }
                        else if (action == 1) pendingAction = 2;
                    }
                    else if (checkCondition(8))
                    {
                        if (checkCondition(256))
                        {
                            if (action == 1)
                            {
                                if (!checkEdgeRecovery())
                                {
                                    if (_canAttack)
                                    {
                                        if (_player.actionState != actionState && _player.getAction() == 4096) pendingAction = 128;
                                        else if (screen.getPlayer().isCrouching())
                                        {
                                            if (mode == 1)
                                            {
                                                pendingAction = 64; actionArg = ALT_CYCLE[mode][altIndex]; altIndex++; altIndex %= ALT_CYCLE[mode].length;
                                                elapsedTicks = 0;
                                            }
                                            else if (mode == 0)
                                            {
                                                pendingAction = 64; actionArg = chooseCycleAction(); elapsedTicks = 0;
                                            }
                                        }
                                        else
                                        {
                                            if (mode == 1)
                                            {
                                                pendingAction = 64; actionArg = SCAN_CYCLE[mode][scanIndex]; scanIndex++; scanIndex %= SCAN_CYCLE[mode].length;
                                            }
                                            else if (mode == 0)
                                            {
                                                pendingAction = 64; actionArg = SCAN_CYCLE[mode][scanIndex];

                                                // Switch to the stronger variant when the player guards face to face
                                                if (_playerAction == 2048 && checkCondition(4096) && (actionArg == 4 || actionArg == 3))
                                                {
                                                    // Arguments 4 and 3 become 6 and 5 only when the
                                                    // player is in action 2048 and both face each other.
                                                    actionArg += 2;
                                                }

                                                if (actionArg == 0 && !isTrackClear()) actionArg = 1;

                                                scanIndex++; scanIndex %= SCAN_CYCLE[mode].length;
                                            }
                                            elapsedTicks = 0;
                                        }
                                    }
                                    else if (_player.actionState != actionState && _player.getAction() == 4096) pendingAction = 128;
                                }
                            }
                            else if (action == 131072) pendingAction = 16;
                        }
                        else if (action == 1) pendingAction = 2;
                    }
                    else if (checkCondition(16))
                    {
                        if (checkCondition(256))
                        {
                            if (action == 1)
                            {
                                if (!checkEdgeRecovery())
                                {
                                    if (_player.actionState != actionState && _player.getAction() == 4096) pendingAction = 128;
                                    else pendingAction = 4;
                                }
                            }
                            else if (action == 131072)
                            {
                                // Stepping on an action 131072 slide: the slide stops (16) when
                                // the segment matches the animation position. Otherwise state bit
                                // 2 or 1 is set for the slide case below to use in this same call,
                                // since pendingAction stays 1.
                                if (animator.frame == animator.getPosition()) pendingAction = 16;
                                else if (actionState == 2) state = 2;
                                else state = 1;
                            }
                            else if (action == 4)
                            {
                                // Action 4 continues by re-requesting itself while animator.playing is
                                // false; re-entering it through onLand resets lastSegment.
                                if (!animator.playing) pendingAction = 4;
                            }
                        }
                        else if (action == 1) pendingAction = 2;
                        else if (action == 131072) pendingAction = 16;
                        else if ((action & 4) != 0)
                        {
                            if (!animator.playing) pendingAction = 2;
                        }
                    }
                    else if (checkCondition(32))
                    {
                        if (checkCondition(256))
                        {
                            if ((action & 0x40005) != 0)
                            {
                                // Within outerBound and facing, while in action 1, 4 or 262144,
                                // mode 1 repositions and mode 0 requests 8. That request only
                                // takes effect in mode 0 and becomes the 131072 slide.
                                if (mode == 1) pendingAction = 2048; else pendingAction = 8;
                            }
                            else if (action == 131072)
                            {
                                if (actionState == 2) state = 2;
                                else state = 1;
                            }
                        }
                        else if (action == 1) pendingAction = 2;
                        else if (action == 131072) pendingAction = 16;
                        else if ((action & 4) != 0)
                        {
                            if (!animator.playing) pendingAction = 2;
                        }
                    }
                }
            }
            else if (action == 8192 && !dashUsed && mode == 1 && (health < maxHealth >> 2 || health < maxHealth >> 1 && boostCount == 0))
            {
                // The dash can also start while action 8192 is running, which the main decision
                // skips.
                dashUsed = true;
                overtaking = true;
                pendingAction = 2048;
                patternIndex = 0; screen.setPlayerState(1);
            }
        }

        // A request is applied only when one was made, and the current action is then not advanced
        // in this call.
        if (pendingAction != 1)
        {
            switch (pendingAction)
            {
                // Bit 512 is lateralOffset at or below 0, so direction 1 faces lower X and
                // direction 2 faces higher X.
                case 2: actionState = checkCondition(512) ? 1 : 2; break;
                case 4: setAction(4, (byte)-1); break;
                // Requests 8 and 16 take effect only in mode 0; in mode 1 they are dropped.
                case 8: if (mode == 0) setAction(131072, (byte)-1); break;
                case 16: if (mode == 0) setAction(1, (byte)-1); break;
                case 32: setAction(65536, (byte)-1); break;
                case 64:
                    // In mode 1 outside the dash, the fifth cycle request in a row while the
                    // player is in action 2048 is forced to argument 2. For example, the counts
                    // run 1, 2, 3, 4, 5, and on 5 the argument becomes 2 and the count resets.
                    if (mode == 1 && !overtaking)
                    {
                        if (screen.getPlayer().getAction() == 2048) streakCount++;
                        else streakCount = 0;
                        if (streakCount > 4)
                        {
                            actionArg = 2;
                            streakCount = 0;
                        }
                    }
                    setAction(4096, actionArg);
                    break;
                case 128: setAction(2048, (byte)-1); spinCount = 0; break;
                case 256: setAction(8192, actionArg); break;
                case 512: setAction(16384, actionArg); break;
                case 1024: setAction(1048576, actionArg); break;
                case 2048: setAction(2097152, actionArg); break;
                default:
                    break;
            }
            pendingAction = 1;
        }
        else
        {
            // With no request, the current action advances by its own rules.
            switch (action)
            {
                // While animator.playing is true, each new segment moves the entity toward its facing
                // side: 3 px in mode 0, or SPEED_WEIGHTS[segment] px in mode 1 (segment 2 moves 6
                // px). This relies on the segment staying below 4 in mode 1. When playing is false
                // the entity goes idle.
                case 4:
                    if (animator.playing)
                    {
                        short _currentSeg = animator.frame;
                        if (mode == 0)
                        {
                            if (_currentSeg != lastSegment)
                            {
                                lastSegment = (byte)_currentSeg;
                                moveWithCollision(actionState == 2 ? 196608 : -196608);
                                state = 0;
                            }
                        }
                        else if (mode == 1 && _currentSeg != lastSegment)
                        {
                            lastSegment = (byte)_currentSeg;
                            moveWithCollision(actionState == 2 ? SPEED_WEIGHTS[_currentSeg] << 16 : -(SPEED_WEIGHTS[_currentSeg] << 16));
                            state = 0;
                        }
                        break;
                    }
                    setAction(1, (byte)-1);
                    break;

                // While animator.playing is false and the player is in action 4096, the entity restarts
                // 2048 twice. On the third count it switches to action 4096 with argument 1. If
                // the player is in another action it goes idle.
                case 2048:
                    if (!animator.playing)
                    {
                        if (screen.getPlayer().getAction() == 4096)
                        {
                            spinCount++;
                            if (spinCount < 3)
                            {
                                setAction(2048, (byte)-1);
                                break;
                            }
                            if (mode == 0)
                            {
                                setAction(4096, (byte)1); spinCount = 0;
                                break;
                            }
                            if (mode == 1)
                            {
                                setAction(4096, (byte)1); spinCount = 0;
                            }
                            break;
                        }
                        setAction(1, (byte)-1);
                    }
                    break;

                // While animator.playing is true, the mode-specific movement or effect runs first and
                // then the hit test. When playing is false, action 4096 ends in idle, except for mode
                // 1 sub-states 4 and 5, which stay.
                case 4096:
                    if (animator.playing)
                    {
                        if (mode == 0 && subState == 2)
                        {
                            // Follow the curve table in 100-tick steps
                            curveProgress += _dt;
                            // At most one step is taken per call; the remainder carries over, and
                            // exactly 100 does not step. With _dt 150, one step is taken and 50
                            // remains. Step 3 moves one slideTarget-pixel horizontally and -8 px
                            // vertically, and from step 11 on, slideTarget is 4 px toward the
                            // facing side.
                            if (curveProgress > 100)
                            {
                                curveStep++;
                                curveProgress -= 100;
                                if (curveStep > 10)
                                {
                                    slideTarget = actionState == 2 ? 4 : -4;
                                }
                                moveWithCollision(curveTable[0][curveStep] * slideTarget << 16);
                                posY += curveTable[1][curveStep] << 16;
                            }
                        }
                        else if (mode == 1)
                        {
                            if (subState == 4)
                            {
                                // The effect is spawned once per attack, at segment 3, at a fixed
                                // 16.16 offset ahead of the entity and above it. Its id depends on
                                // direction.
                                if (animator.frame == 3 && !attackReleased)
                                {
                                    attackReleased = true;
                                    if (actionState == 2)
                                        screen.spawnEffect(-23, posX + 3538944, posY - 1900544);
                                    else
                                        screen.spawnEffect(-22, posX - 3538944, posY - 1900544);
                                }
                            }
                            else if (subState == 5 && animator.frame == 3 && !attackReleased)
                            {
                                attackReleased = true;
                                if (actionState == 2)
                                    screen.spawnEffect(-21, posX + 2359296, posY - 3145728);
                                else
                                    screen.spawnEffect(-20, posX - 2359296, posY - 3145728);
                            }
                        }
                        // scratchBox is a shared static buffer that hitTest fills relative to the
                        // entity. It is converted to pixels in place before checkHit, so it must
                        // not be held across calls.
                        int[] _box = Entity.hitPoint;
                        if (animator.getHitPoint(_box))
                        {
                            if (!hitFlag)
                            {
                                _box[0] += posX >> 16;
                                _box[1] += posY >> 16;
                                // Damage depends on mode and attack variant
                                int _damage = 0;
                                // The damage is fixed by mode and sub-state. Mode 0 gives 1200,
                                // 900 or 800 for sub-states 0, 1 or 2, and 400 for 3 to 6 (5 and 6
                                // are the stronger variants of 3 and 4). Mode 1 gives 600, 400,
                                // 800 or 1200 for sub-states 0 to 3. Any other sub-state reports a
                                // hit with 0 damage.
                                if (mode == 0)
                                {
                                    if (subState < 3)
                                    {
                                        if (subState == 2) _damage = 800;
                                        else if (subState == 1) _damage = 900;
                                        else if (subState == 0) _damage = 1200;
                                    }
                                    else
                                    {
                                        _damage = 400;
                                    }
                                }
                                else if (mode == 1)
                                {
                                    if (subState == 1) _damage = 400;
                                    else if (subState == 0) _damage = 600;
                                    else if (subState == 2) _damage = 800;
                                    else if (subState == 3) _damage = 1200;
                                }
                                screen.checkHit(_box, hitType, _damage, this);
                                hitFlag = true;
                                attackReleased = true;
                            }
                            break;
                        }
                        // A missed test clears hitFlag, so a later overlap within the same action
                        // can report a hit again.
                        hitFlag = false;
                        break;
                    }
                    if (mode == 1 && (subState == 4 || subState == 5)) break;
                    setAction(1, (byte)-1);
                    break;

                case 8192:
                    waitTicks += _dt;
                    // Once the tier cooldown has elapsed and the player is still stunned, the
                    // entity re-enters 8192 up to twice. On the third expiry it turns to 2048 if
                    // it is facing the player, and to 524288 otherwise; in mode 0, setAction
                    // converts 524288 into idle.
                    if (waitTicks >= cooldownTicks)
                    {
                        if (screen.getPlayer().isStunned())
                        {
                            // Bail out after repeated retries
                            if (recoveryCount >= 2)
                            {
                                if (checkCondition(256))
                                {
                                    setAction(2048, (byte)-1); spinCount = 0;
                                }
                                else
                                {
                                    setAction(524288, (byte)-1);
                                }
                                recoveryCount = 0;
                            }
                            else
                            {
                                recoveryCount++;
                                setAction(8192, (byte)11);
                                waitTicks = 0;
                            }
                        }
                        else
                        {
                            setAction(1, (byte)-1);
                            waitTicks = 0;
                            recoveryCount = 0;
                        }
                        // Each cursor is set to its last index, so the next cycle pick reads the
                        // last entry and then wraps to 0. In mode 0, the scan cycle resumes with
                        // argument 3.
                        patternIndex = (byte)(IDLE_CYCLE[mode].length - 1);
                        scanIndex = (byte)(SCAN_CYCLE[mode].length - 1);
                        altIndex = (byte)(ALT_CYCLE[mode].length - 1);
                    }
                    break;

                case 16384:
                    // Uses the playing value captured before this call's changes. Each new segment of
                    // sub-state 15 or 16 pushes the entity 64 px / _dt away, or toward its facing side
                    // when the tile 32 px ahead has bit 4. The two sub-states mirror the sign.
                    if (_wasPlaying && mode == 0)
                    {
                        short _currentSeg = animator.frame;
                        if (lastSegment != _currentSeg)
                        {
                            lastSegment = (byte)_currentSeg;
                            if (subState == 15)
                            {
                                int _step = -64;
                                if (isFloorAhead(2097152 * (actionState == 2 ? 1 : -1))) _step = 64;
                                // The step is divided by _dt, so a zero delta throws
                                // ArithmeticException. With _dt 16, a -64 px step becomes -262144,
                                // about -4 px per segment.
                                moveWithCollision((_step << 16) * (actionState == 2 ? 1 : -1) / _dt);
                            }
                            else if (subState == 16)
                            {
                                int _step = -64;
                                if (isFloorAhead(2097152 * (actionState == 2 ? -1 : 1))) _step = 64;
                                moveWithCollision((_step << 16) * (actionState == 2 ? -1 : 1) / _dt);
                            }
                        }
                    }
                    // The fall continues only while the entity is off the floor and the captured
                    // playing flag is true; otherwise it switches to 32768. onLand has no case for
                    // 32768, so the animation is left as it is.
                    if (!super.screen.isOnFloor(posY) && _wasPlaying) break;
                    setAction(32768, (byte)-1);
                    break;

                case 65536:
                    if (!animator.playing) setAction(1, (byte)-1);
                    break;

                case 131072:
                    {
                        // Each new segment slides SLIDE_DELTAS[mode][segment] px, positive for
                        // state bit 2 and negative for bit 1. A blocked move switches to 262144.
                        // The state is cleared every call, so a bit set by the decision block
                        // lasts for this call only.
                        short _currentSeg = animator.frame;
                        if (_currentSeg != lastSegment)
                        {
                            lastSegment = (byte)_currentSeg;
                            if ((state & 2) != 0)
                            {
                                if (moveWithCollision(SLIDE_DELTAS[mode][_currentSeg] << 16))
                                    setAction(262144, (byte)-1);
                            }
                            else if ((state & 1) != 0 && moveWithCollision(-(SLIDE_DELTAS[mode][_currentSeg] << 16)))
                            {
                                setAction(262144, (byte)-1);
                            }
                        }
                        state = 0;
                        break;
                    }

                case 262144:
                    if (!animator.playing) setAction(1, (byte)-1);
                    break;

                case 524288:
                    if (!animator.playing)
                    {
                        // Flips the facing before going idle, so the next decision starts from the
                        // opposite side.
                        actionState = actionState == 1 ? 2 : 1;
                        setAction(1, (byte)-1);
                    }
                    break;

                case 1048576:
                    if (!animator.playing)
                    {
                        // Faces the player. If the player is within innerBound (the tight check is
                        // contained in it), the entity attacks with argument 3 and restarts the
                        // scan cycle; otherwise it goes idle.
                        actionState = checkCondition(512) ? 1 : 2;
                        if (!checkCondition(8) && !checkCondition(4))
                        {
                            setAction(1, (byte)-1);
                            break;
                        }
                        setAction(4096, (byte)3);
                        scanIndex = 0;
                    }
                    break;

                case 2097152:
                    if (!animator.playing)
                    {
                        Entity _pEnd = screen.getPlayer();
                        int _pxEnd = _pEnd.getPosX() >> 16;

                        // During the dash, the entity is placed at the track edge opposite the
                        // player. width >> 17 is half the width in px. With edges 100 and 900 and
                        // a player at 400, the midpoint is 500, so the entity lands at 900 - 15 =
                        // 885 px for a 30 px width.
                        if (overtaking)
                        {
                            // Jump to the side of the track away from the player
                            if (_pxEnd <= trackLeft + (trackRight - trackLeft >> 1))
                                posX = trackRight - (hitWidth >> 17) << 16;
                            else
                                posX = trackLeft + (hitWidth >> 17) << 16;
                        }
                        else if (_pxEnd < safeLeft)
                        {
                            int _nx;
                            // The gap is 16 px plus half of the sum of both widths. With a 30 px
                            // width and a span of 20, it is 16 + 25 = 41 px. Near the left margin
                            // the entity is placed 41 px below the player's X but no closer to the
                            // edge than half its own width.
                            if ((_nx = _pxEnd - (16 + ((hitWidth >> 16) + _pEnd.getSpan() >> 1))) < trackLeft + (hitWidth >> 17))
                                _nx = trackLeft + (hitWidth >> 17);
                            posX = _nx << 16;
                        }
                        else if (_pxEnd > safeRight)
                        {
                            int _nx;
                            if ((_nx = _pxEnd + (16 + ((hitWidth >> 16) + _pEnd.getSpan() >> 1))) > trackRight - (hitWidth >> 17))
                                _nx = trackRight - (hitWidth >> 17);
                            posX = _nx << 16;
                        }
                        else if (checkCondition(512))
                        {
                            // Inside the margins, the side is chosen from the lateralOffset before
                            // the move: 512 places the entity at the lower-X side of the player
                            // and 1024 at the higher side.
                            posX = _pxEnd - (16 + ((hitWidth >> 16) + _pEnd.getSpan() >> 1)) << 16;
                        }
                        else if (checkCondition(1024))
                        {
                            posX = _pxEnd + (16 + ((hitWidth >> 16) + _pEnd.getSpan() >> 1)) << 16;
                        }

                        // The offset and facing are recomputed from the new X before action
                        // 1048576 starts, so that its next update faces the player correctly.
                        lateralOffset = _pEnd.getPosX() - posX;
                        actionState = checkCondition(512) ? 1 : 2;
                        setAction(1048576, (byte)-1);
                    }
                    break;

                default:
                    break;
            }
        }

        super.age += _dt;
    }

    public final void setIdle()
    {
        setAction(1, (byte)-1);
    }

    /**
     * Mode 1 only. It returns true and requests a reposition when the player is beyond a safe
     * margin on the side the offset shows, which makes the caller skip its attack choice.
     */
    private boolean checkEdgeRecovery()
    {
        boolean _recovering = false;
        if (mode == 1)
        {
            int _px = super.screen.getPlayer().getPosX() >> 16;
            if (_px < safeLeft && checkCondition(512))
            {
                pendingAction = 2048;
                _recovering = true;
            }
            else if (_px > safeRight && checkCondition(1024))
            {
                pendingAction = 2048;
                _recovering = true;
            }
        }
        return _recovering;
    }

    /**
     * The first matching bit in the listed order wins, so a combined mask tests only its earliest
     * bit; callers pass one bit at a time. Bits 4 to 0x20 are nested distance bands, 0x40 is
     * beyond outerBound, 0x100 is facing the player, 0x200 and 0x400 give the player's side, and
     * 0x1000 is face to face.
     */
    private boolean checkCondition(int cond)
    {
        if ((cond & 2) != 0)
        {
            // By operator precedence the two pixel widths are summed first and then halved before
            // the comparison.
            return Math.abs(lateralOffset) <= super.widthPx + super.screen.getPlayer().widthPx >> 1;
        }
        if ((cond & 4) != 0)
        {
            return Math.abs(lateralOffset) <= tightBound;
        }
        if ((cond & 0x8) != 0)
        {
            return Math.abs(lateralOffset) <= innerBound;
        }
        if ((cond & 0x10) != 0)
        {
            return Math.abs(lateralOffset) <= middleBound;
        }
        if ((cond & 0x20) != 0)
        {
            return Math.abs(lateralOffset) <= outerBound;
        }
        if ((cond & 0x40) != 0)
        {
            return Math.abs(lateralOffset) > outerBound;
        }
        if ((cond & 0x80) != 0)
        {
            return super.screen.getPlayer().isStunned();
        }
        if ((cond & 0x100) != 0)
        {
            // Facing the player
            return actionState == 1 && lateralOffset < 0
                || actionState == 2 && lateralOffset > 0;
        }
        if ((cond & 0x200) != 0)
        {
            return lateralOffset <= 0;
        }
        if ((cond & 0x400) != 0)
        {
            return lateralOffset > 0;
        }
        if ((cond & 0x800) != 0)
        {
            return Math.abs(forwardOffset) > 6291456;
        }
        if ((cond & 0x1000) != 0)
        {
            // True only when the directions differ and this entity faces the player, so the two
            // face each other.
            return actionState != super.screen.getPlayer().getFacing() && checkCondition(256);
        }
        return false;
    }

    /**
     * Shifting by 20 turns 16.16 fixed point into 16 px tile indices. The test reads bit 4 of the
     * tile one row below the entity, _dx ahead.
     */
    private final boolean isFloorAhead(int _dx)
    {
        int x = posX + _dx >> 20;
        int y = (getY() >> 20) + 1;
        return (super.screen.getTileMap().getFlags(x, y) & 4) != 0;
    }

    /**
     * Moves posX by up to _dx and returns true when a tile or the player cut the move short. Three
     * steps run: an overlap test, a sweep through tile columns in the direction of travel, and a
     * clamp against the player. The nearer of the two limits wins.
     */
    private final boolean moveWithCollision(int _dx)
    {
        boolean _blocked = false;
        int _tileLimitX = posX + _dx;
        int _left = posX + super.hitLeft; int _right = _left + hitWidth; int _top = posY + hitTop; int _bottom = _top + hitHeight;
        TileMap _map = super.screen.getTileMap();
        int _cL = _left >> 20; int _cR = _right >> 20; int _cT = _top >> 20; int _cB = _bottom >> 20;

        int _blockingTileX = -1;
        // Already overlapping a solid tile
        for (int x = _cL; x < _cR; x++) for (int y = _cT; y <= _cB; y++) if ((_map.getFlags(x, y) & 1) != 0) return true;
        if (_dx > 0)
        {
            int _endCR = _right + _dx >> 20;
            // Scanning starts at the current right column, so the first solid column found is the
            // nearest one. Setting both loop variables past their ends exits both loops.
            for (int x = _cR; x <= _endCR; x++) for (int y = _cT; y <= _cB; y++) if ((_map.getFlags(x, y) & 1) != 0) { _blockingTileX = x; x = _endCR + 1; y = _cB + 1; }
            // Stops just before the column's left edge, adjusted by half the width. For column 10
            // and a 30 px width: (160 - 1) px minus 15 px gives 144 px.
            if (_blockingTileX != -1) { _tileLimitX = ((_blockingTileX << 4) - 1 << 16) - (hitWidth >> 1); _blocked = true; }
        }
        else
        {
            int _endCL = _left + _dx >> 20;
            for (int x = _cL; x >= _endCL; x--) for (int y = _cT; y <= _cB; y++) if ((_map.getFlags(x, y) & 1) != 0) { _blockingTileX = x; x = _endCL - 1; y = _cB + 1; }
            // Stops at the column's right edge plus half the width. Column 5 gives 96 px plus 15
            // px.
            if (_blockingTileX != -1) { _tileLimitX = (_blockingTileX + 1 << 4 << 16) + (hitWidth >> 1); _blocked = true; }
        }

        int _playerLimitX = getPosX() + _dx;
        Player2 _player = super.screen.getPlayer();
        // The player blocks only when it is not in action 8192, is not dead or dying, and both
        // sides are solid.
        if (_player.getAction() != 8192 && !_player.isDead() && !_player.isDying() && _player.collidable && collidable)
        {
            int _px = _player.getPosX();
            int _lEdge = posX + _dx + hitLeft; int _rEdge = _lEdge + hitWidth;
            int _lPlayer = _px + _player.hitLeft; int _rPlayer = _lPlayer + _player.hitWidth;
            // The clamp applies when the moving edge lands inside the player's span and the player
            // blocks sides. The entity then stops one pixel (65536) clear of the player, offset by
            // half its width.
            if (_dx < 0) { if (_player.isBlockingSide() && _lEdge < _rPlayer && _lEdge > _lPlayer) { _playerLimitX = _rPlayer + 65536 + (hitWidth >> 1); _blocked = true; } }
            else if (_dx > 0 && _player.isBlockingSide() && _rEdge > _lPlayer && _rEdge < _rPlayer) { _playerLimitX = _lPlayer - (hitWidth >> 1) - 65536; _blocked = true; }
        }
        // For leftward moves the larger limit is the nearer one, for rightward moves the smaller,
        // so whichever obstacle comes first stops the move.
        if (_dx < 0) posX = _tileLimitX > _playerLimitX ? _tileLimitX : _playerLimitX; else posX = _tileLimitX < _playerLimitX ? _tileLimitX : _playerLimitX;
        lateralOffset = super.screen.getPlayer().getPosX() - posX;
        return _blocked;
    }

    /**
     * A mode 0 cycle choice. It returns 1 when the player faces the same way and the ground ahead
     * is clear. Otherwise it returns 2 and sets slideTarget from the distance for the curve in action
     * 4096: a distance of 42 << 16 gives 42 / 14 = 3 px, signed by facing.
     */
    private byte chooseCycleAction()
    {
        if (super.screen.getPlayer().actionState == actionState && isTrackClear())
        {
            return 1;
        }
        slideTarget = Math.abs((getPlayerDistance() >> 16) / 14) * (actionState == 2 ? 1 : -1);
        return 2;
    }

    private boolean isTrackClear()
    {
        // Check the ground ahead for a free tile within the track
        int _ahead = actionState == 2 ? 4259840 : -4259840;
        // The probe is 65 px ahead on the facing side, one tile row above the entity's row. It
        // must lie between the track edges in px, and the tile there must have bit 1 clear.
        int _x = posX + _ahead >> 20;
        int _y = (getY() >> 20) - 1;
        TileMap _map = super.screen.getTileMap();
        if (trackLeft <= posX + _ahead >> 16 && trackRight >= posX + _ahead >> 16)
        {
            return (_map.getFlags(_x, _y) & 1) == 0;
        }
        return false;
    }

    /**
     * Maps the plain action codes to animation indices; only actions 1, 131072 and 4194304 loop.
     * Codes without a case, such as 32768, leave the current animation playing. The case for 4 and
     * 131072 also resets lastSegment, so segment 0 counts as new.
     */
    public final void onLand(int _act)
    {
        int _dir = actionState == 1 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT;
        switch (_act)
        {
            case 1: playAnim(0, true, _dir); return;
            case 4: playAnim(3, false, _dir); lastSegment = -1; return;
            case 2048: playAnim(4, false, _dir); return;
            case 65536: playAnim(16, false, _dir); return;
            case 131072: playAnim(1, true, _dir); lastSegment = -1; return;
            case 262144:
                {
                    int act;
                    // The player's health below 32 percent of its maximum (shifted by 5, then
                    // divided by 100) at tier 0 selects index 16. For a maximum of 1000, that
                    // means below 320.
                    if (super.screen.getPlayer().getHealth() < (super.screen.getPlayer().getMaxHealth() << 5) / 100 && speedTier == 0) act = 16;
                    else act = 2;
                    playAnim(act, false, _dir);
                    return;
                }
            case 524288: playAnim(17, false, _dir); return;
            case 1048576: playAnim(18, false, _dir); return;
            case 2097152: playAnim(19, false, _dir); break;
            case 4194304: playAnim(20, true, _dir); return;
            default: break;
        }
    }

    /**
     * Every action change goes through here. The method chooses the animation, then records the
     * action and its argument and resets stateTicks and the box size. In mode 0 it first undoes
     * curve height, turns 524288 and 262144 into idle, and keeps the argument of 4096 in
     * actionArg.
     */
    private void setAction(int _act, byte _arg)
    {
        int _dir = actionState == 1 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT;
        if (mode == 0)
        {
            // The snap is skipped while currentAction is -1.
            if (action != -1 && posY != floorY) posY = floorY;
            if (_act == 524288) { _act = 1; _arg = (byte)-1; }
            else if (_act == 262144) { _act = 1; _arg = (byte)-1; }
            if (_act == 4096) this.actionArg = _arg;
        }

        switch (_act)
        {
            case 4096:
                {
                    int _tx = 0;
                    // Per-attack state is reset: lastSegment -1 makes segment 0 new, curveStep -1
                    // makes the first curve step use column 0, and both hit flags are cleared.
                    lastSegment = -1;
                    hitFlag = false;
                    attackReleased = false;
                    curveStep = -1;
                    curveProgress = 0;
                    // Arguments 0 to 6 map to animation indices 5 to 11; any other argument plays
                    // index 0. Arguments 3 and 4 play a sound in mode 0, and argument 5 in mode 1.
                    if (_arg == 0) {
                        _tx = 5;
                    }
                    else if (_arg == 1) {
                        _tx = 6;
                    }
                    else if (_arg == 2) {
                        _tx = 7;
                    }
                    else if (_arg == 3) {
                        if (mode == 0) GameCanvas.getInstance().playSound(2, 1);
                        _tx = 8;
                    }
                    else if (_arg == 4) {
                        if (mode == 0) GameCanvas.getInstance().playSound(2, 1);
                        _tx = 9;
                    }
                    else if (_arg == 5) {
                        if (mode == 1) GameCanvas.getInstance().playSound(6, 1);
                        _tx = 10;
                    }
                    else if (_arg == 6) {
                        _tx = 11;
                    }
                    playAnim(_tx, false, _dir);
                    break;
                }
            case 8192:
                {
                    GameCanvas.getInstance().playSound(0, 1);
                    // The wait restarts on every entry, including retries. Argument 11 maps to
                    // index 12 and 12 to index 13, anything else to 0.
                    waitTicks = 0;
                    int _code = 0;
                    if (_arg == 11) {
                        _code = 12;
                    }
                    else if (_arg == 12) {
                        _code = 13;
                    }
                    playAnim(_code, false, _dir);
                    break;
                }
            case 16384:
                {
                    int _code = 0;
                    // Sub-state 15 plays index 14 and 16 plays index 15. lastSegment is set to 0
                    // so that the push in update starts on the next segment.
                    if (_arg == 15) {
                        _code = 14;
                    }
                    else if (_arg == 16) {
                        _code = 15;
                    }
                    playAnim(_code, false, _dir);
                    lastSegment = 0;
                    break;
                }
            default: onLand(_act); break;
        }
        // Recorded after the animation call, so onLand and the cases above still see the previous
        // currentAction.
        action = _act; subState = _arg; super.age = 0;
        // Restoring from the level row undoes any change to the box offset and height made during
        // the previous action.
        hitTop = levelParams[13]; hitHeight = levelParams[15];
    }

    /**
     * Translates a per-level index through animIds. The second argument is always true, and
     * _flag is passed as the third.
     */
    private final void playAnim(int _index, boolean _flag, int _dir)
    {
        animator.setAnimation(animIds[_index], true, _flag, _dir);
    }

    /**
     * Applies incoming damage only when the player faces toward this entity, and never during the
     * dash. Depending on the current action it either scales the damage, recoils into 8192 or
     * falls into 16384 when health would drop to the floor, or in mode 0 spins instead of taking
     * damage.
     */
    public final void onCollide(int _dmg, Entity other)
    {
        // Damage is ignored during the dash
        if (overtaking)
        {
            return;
        }

        int diff = super.screen.getPlayer().getPosX() - getPosX();
        // Direction 2 faces higher X, so the player approaches when facing this entity from either
        // side. A diff of 0 counts as approaching.
        boolean isApproaching = screen.getPlayer().getFacing() == 2 && diff <= 0 || screen.getPlayer().getFacing() == 1 && diff >= 0;
        if (!isApproaching) return;

        byte pAct = super.screen.getPlayer().getAttackMove();
        int healthFloor = 0; int knockback = 0;
        if (mode == 0)
        {
            // In mode 0, health floors at a tenth of maxHealth, and hitting that floor triggers a
            // fall. Damage doubles when this entity is not facing the player, and the knockback is
            // 6 px, or 12 px when the player's action state is 3 or 4. In mode 1 the floor and
            // knockback are 0.
            healthFloor = maxHealth / 10;
            // Double damage when hit from behind
            if (!checkCondition(256)) _dmg <<= 1;
            knockback = 393216;
            if (pAct == 3 || pAct == 4) knockback = 786432;
        }

        // In mode 0, being hit during action 4 or 131072 starts action 2048 and applies no damage.
        if (mode == 0 && (action & 0x20004) != 0)
        {
            setAction(2048, (byte)-1);
            spinCount = 0;
            return;
        }

        // The main case excludes actions 2048, 8192, 1048576 and 2097152.
        if ((action & 0x302800) == 0)
        {
            if (pAct == 3)
            {
                // Player action state 3 spawns up to three effects and state 4 up to two, each
                // consuming one boost; the loop stops when boostCount reaches 0. The X offset
                // alternates between 0 and a quarter of the width, and Y rises 6 px per effect.
                for (int i = 0; i < 3 && boostCount > 0; i++)
                {
                    super.screen.spawnEffect(-6, this.posX + (offsetXPx + (i & 1) * (super.widthPx >> 2) << 16),
                            posY + (super.offsetYPx + heightPx - i * 6 << 16));
                    boostCount--;
                }
            }
            else if (pAct == 4)
            {
                for (int i = 0; i < 2 && boostCount > 0; i++)
                {
                    super.screen.spawnEffect(-6, this.posX + (offsetXPx + (i & 1) * (super.widthPx >> 2) << 16),
                            posY + (super.offsetYPx + heightPx - i * 6 << 16));
                    boostCount--;
                }
            }

            if (action == 4096)
            {
                // These sub-states take plain damage, and only once attackReleased shows the attack has
                // sent its hit; before that, the hit changes nothing. Other sub-states take double
                // damage at once.
                if (mode == 0 && (subState == 2 || subState == 1 || subState == 0)
                    || mode == 1 && (subState == 3 || subState == 1))
                {
                    if (attackReleased)
                    {
                        // A hit is lethal when the remaining health would be at or below the
                        // floor. For example, with mode 0, maxHealth 6000 (floor 600), health 1000
                        // and damage 500: 500 is at most 600, so health becomes 600 and the fall
                        // starts. The fall uses sub-state 16 when facing the player and 15
                        // otherwise.
                        if (healthFloor >= health - _dmg)
                        {
                            if (mode == 0) health = maxHealth / 10;
                            else health = 0;
                            if (mode != 0 && mode != 1 || !checkCondition(256))
                            {
                                setAction(16384, (byte)15);
                                return;
                            }
                            setAction(16384, (byte)16);
                            return;
                        }
                        health -= _dmg;
                        // A non-lethal hit restarts the recoil and its retry count. Mode 0 also
                        // knocks the entity away from the player by knockback.
                        setAction(8192, (byte)11);
                        recoveryCount = 0;
                        if (mode == 0)
                        {
                            moveWithCollision(getPosX() - super.screen.getPlayer().getPosX() < 0 ? -knockback : knockback);
                            return;
                        }
                    }
                }
                else
                {
                    int _doubled = _dmg << 1;
                    if (healthFloor >= health - _doubled)
                    {
                        if (mode == 0) health = maxHealth / 10;
                        else health = 0;
                        if (mode != 0 && mode != 1 || !checkCondition(256))
                        {
                            setAction(16384, (byte)15);
                            return;
                        }
                        setAction(16384, (byte)16);
                        return;
                    }
                    health -= _doubled;
                    setAction(8192, (byte)11);
                    recoveryCount = 0;
                    if (mode == 0)
                    {
                        moveWithCollision(getPosX() - super.screen.getPlayer().getPosX() < 0 ? -knockback : knockback);
                    }
                }
                return;
            }

            // Any other action outside the excluded set takes double damage. For example, 500
            // becomes 1000.
            int _doubled = _dmg << 1;
            if (healthFloor >= health - _doubled)
            {
                if (mode == 0) health = maxHealth / 10;
                else health = 0;
                if (mode != 0 && mode != 1 || !checkCondition(256))
                {
                    setAction(16384, (byte)15);
                    return;
                }
                setAction(16384, (byte)16);
                return;
            }
            health -= _doubled;
            setAction(8192, (byte)11);
            recoveryCount = 0;
            if (mode == 0)
            {
                moveWithCollision(getPosX() - super.screen.getPlayer().getPosX() < 0 ? -knockback : knockback);
                return;
            }
        }
        else if (action == 8192)
        {
            if (pAct == 3)
            {
                for (int i = 0; i < 3 && boostCount > 0; i++)
                {
                    super.screen.spawnEffect(-6, this.posX + (offsetXPx + (i & 1) * (super.widthPx >> 2) << 16),
                            posY + (super.offsetYPx + heightPx - i * 6 << 16));
                    boostCount--;
                }
            }
            else if (pAct == 4)
            {
                for (int i = 0; i < 2 && boostCount > 0; i++)
                {
                    super.screen.spawnEffect(-6, this.posX + (offsetXPx + (i & 1) * (super.widthPx >> 2) << 16),
                            posY + (super.offsetYPx + heightPx - i * 6 << 16));
                    boostCount--;
                }
            }
            // A hit during recoil deals single damage and does not restart 8192, so the running
            // wait continues.
            if (healthFloor >= health - _dmg)
            {
                if (mode == 0) health = maxHealth / 10;
                else health = 0;
                if (mode != 0 && mode != 1 || !checkCondition(256))
                {
                    setAction(16384, (byte)15);
                    return;
                }
                setAction(16384, (byte)16);
                return;
            }
            health -= _dmg;
            if (mode == 0)
            {
                moveWithCollision(getPosX() - super.screen.getPlayer().getPosX() < 0 ? -knockback : knockback);
                return;
            }
        }
        else if (action == 2048 && mode == 1 && dashUsed && (pAct == 3 || pAct == 4))
        {
            // After the dash has been used in mode 1, a hit during action 2048 from player action
            // state 3 or 4 deals triple damage. For example, 400 becomes 1200.
            int _tripled = _dmg * 3;
            if (healthFloor >= health - _tripled)
            {
                if (mode == 0) health = maxHealth / 10;
                else health = 0;
                if (checkCondition(256))
                {
                    setAction(16384, (byte)16);
                    return;
                }
                setAction(16384, (byte)15);
                return;
            }
            health -= _tripled;
            setAction(8192, (byte)11);
            recoveryCount = 0;
            if (mode == 0)
            {
                moveWithCollision(getPosX() - super.screen.getPlayer().getPosX() < 0 ? -knockback : knockback);
            }
        }
        return;
    }

    public final byte getAttackType() { return subState; }
}
