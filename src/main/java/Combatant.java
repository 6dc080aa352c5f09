/*
 * Runs one computer-controlled fighter tied to a Sprite3. It keeps its own position and copies it
 * into the sprite, and it picks animation actions from per-unit overrides. engage is the
 * chase-and-fight entry point. It first lets updateAI run a trigger script, then tryAttack, and
 * failing both it either snaps to the follow point or steps toward the target through chooseAxis
 * and selectAction. Every step is planned by GameCanvas.planMove and committed by applyMove.
 * wander moves idle units at random or along the route table. draw paints the bar, icon and effect
 * overlay, advances scripted path walks and releases deferred shots on the last animation frame.
 * The script state (phase, phases, checkTriggers, scriptMoving, scriptAnim) is static, so all
 * instances share it.
 */
import javax.microedition.lcdui.Graphics;

public class Combatant extends Fighter {
    /**
     * Body sprite; attachSprite points its fighter field back at this unit, and setAction swaps it
     * for another sprite when asked.
     */
    public Sprite3 sprite;
    /**
     * Logical position; setters copy it into the sprite, while movement and range checks read
     * sprite.posX/posY and drawEffect reads these fields.
     */
    public short posX;
    public short posY;
    /**
     * Spawn point written by setStartPosition and returned to by restore.
     */
    private short startX;
    private short startY;
    /**
     * Body height, derived in applyClip as clipBottom - clipTop; used for the center point, the
     * effect offsets and the look-ahead in getAttackScore.
     */
    public int height;
    public boolean pressed = false;
    public boolean timerStarted = false;
    /**
     * Base time for isTimedOut, written by startTimer; trySelfHeal also stores its last heal time
     * here, so the two uses share this value.
     */
    private long time;
    /**
     * Milliseconds that isTimedOut allows after startTimer; setTimeout replaces it with units *
     * 300.
     */
    public long timeout = 10000L;
    /**
     * Time of the last true result from checkInterval, which needs more than interval ms to pass
     * before it returns true again.
     */
    public long lastCheck;
    public long interval = 1500L;
    public boolean appearing = false;
    /**
     * Value 9 turns on the scripted trigger AI in updateAI; values 4 and 20 make startStanding do
     * nothing, and 4 also hides the bar's frame and gauge.
     */
    public short aiState = 2;
    /**
     * Values 4 and 20 make canAct false; value 4 also shows the skill icon above the unit in draw.
     */
    public short state = -1;
    /**
     * delayBase is the reference value that resetDelay copies into delayDefault; endTurn reloads
     * cooldown from delayDefault.
     */
    public short delayBase;
    public short delayDefault;
    /**
     * Countdown decreased by tickDelay and set by the attack and script paths from animation
     * length.
     */
    public short cooldown;
    /**
     * Set by paths that already wrote their own cooldown, so that the next endTurn keeps that
     * cooldown instead of loading delayDefault; endTurn consumes the flag once.
     */
    public boolean skipDelayReset = false;
    /**
     * Left shift applied to an animation's total span when it becomes a cooldown, for example span
     * 10 with shift 1 gives 20.
     */
    public byte cooldownShift;
    /**
     * Sizes of the hit box tested by isInAttackRange; which one applies to which axis depends on
     * attackShape and facing.
     */
    public short attackWidth;
    public short attackHeight;
    /**
     * Largest score distance at which checkAttack accepts a target for attack types other than 2,
     * unless forceAttack is set.
     */
    public short sightRange;
    /**
     * Distance from targetX/targetY beyond which checkAttack clears forceAttack.
     */
    public short maxDist;
    /**
     * Hit-box layout for isInAttackRange (0, 1 or any other value); updateAttackShape rewrites it
     * from the player's relative position.
     */
    public byte attackShape;
    public boolean forceAttack = false;
    public short appearAction;
    /**
     * Selects the wander behavior; the default -1 matches no case, so wander does nothing until it
     * is set.
     */
    public byte mode = -1;
    public short speed2;
    public short healthChange;
    public boolean ready = true;
    public boolean buffActive = false;
    /**
     * Counter raised by incrementPending and lowered once per normal attack; trigger type 2 fires
     * when it exceeds the trigger value.
     */
    public int pending;
    /**
     * Returned by canAct; scripted steps and attacks clear it and it is set again once the
     * action's animation has finished.
     */
    public boolean movable = true;
    /**
     * Set the first time draw runs; engage snaps a follower that is far away and has never been
     * drawn.
     */
    public boolean drawn = false;
    public boolean highlighted = false;
    public boolean canAttack = true;
    public boolean canWalk = true;
    /**
     * Tells wander to choose a new walk or stand action on its next call instead of continuing the
     * current one.
     */
    public boolean needNewAction = true;
    /**
     * Remaining work for the current wander action: a step count in mode 1, a pixel distance along
     * a route segment.
     */
    public int stepsLeft;
    /**
     * Current wander action: 0 walking, 1 standing.
     */
    public int actionKind;
    // route table: each node holds triples of (direction, distance, next node)
    public short[][] route;
    /**
     * Largest score distance at which checkAttack accepts a target for attack type 2, unless
     * forceAttack is set.
     */
    public int maxAtk;
    /**
     * Index of the route node whose triples advanceRoute picks from next.
     */
    public short routeNode;
    /**
     * Follow or home point: walk heads toward it, checkAttack measures the distance from it, and
     * advanceRoute sets it to the end of the chosen segment.
     */
    public short targetX;
    public short targetY;
    /**
     * Body bounds relative to the position; applyClip copies them into the sprite.
     */
    public short clipLeft;
    public short clipTop;
    public short clipRight;
    public short clipBottom;
    /**
     * Overlay animation drawn over the unit; setAnim and setDrop choose the frames and animation,
     * and advanceFrame steps through the cells.
     */
    public Sprite3 effectSprite;
    public Sprite2 effectFrames;
    /**
     * effectAnim is the animation index, effectFrame the frame within it, effectCell the cell
     * shown for that frame and effectTick the calls counted on the current frame.
     */
    public short effectAnim;
    public short effectCell;
    public short effectTick;
    public short effectFrame;
    /**
     * Becomes true when the overlay passes its last frame, even when it loops.
     */
    public boolean effectFinished;
    /**
     * When false, the overlay holds its last frame instead of wrapping to frame 0.
     */
    public boolean effectLoop = true;
    public boolean effectHidden;
    public short effectOffsetX;
    public short effectOffsetY;
    public int dropCount;
    public short eventId;
    public short taskId;
    public short evasion;
    public short critChance;
    public short critDamage;
    public static int totalUnits = 0;
    /**
     * Time of the last snap in engage; mid-range snaps happen at most once every 5000 ms.
     */
    public long lastSnapTime;
    /**
     * Marks an attack whose projectile is released later by draw, once the attack animation
     * reaches its last frame.
     */
    public boolean pendingShot = false;
    /**
     * Static, so shared by all units: while true, draw moves whichever unit has a move script
     * along its sprite.path.
     */
    public static boolean scriptMoving = false;
    /**
     * Fighter that the deferred shot in draw aims at.
     */
    public Fighter shotTarget;
    /**
     * lastThinkTime, thinkReady and thinkInterval throttle decisions: thinkReady turns true at
     * most once per thinkInterval ms, and incrementStep or resetStep clear it.
     */
    public long lastThinkTime = 0L;
    public boolean thinkReady;
    public int thinkInterval = 3000;
    /**
     * Counts normal attacks; once it exceeds 4, the next tryAttack plays the skill action and
     * resets it.
     */
    public int stepCount = 0;
    /**
     * Trigger rows read by updateAI: check type, variant, compared value and the scripts row to
     * run when matched.
     */
    public short[][] triggers = null;
    private int triggerIndex = -1;
    /**
     * Row of scripts currently being run, or -1 when no script is active.
     */
    public int scriptIndex = -1;
    /**
     * Row of moves used by the current script step, or -1 for a step with no movement.
     */
    private int moveIndex = -1;
    /**
     * Row of shots fired by the current step; -1 makes draw fire one plain shot at the target.
     */
    private int shotIndex = -1;
    /**
     * Static action chosen by the current script step; replayed each tick of phase 1 and copied
     * into forcedAnim for walking moves.
     */
    private static int scriptAnim = -1;
    /**
     * Script rows made of 5-value steps: action, duration in finished-animation ticks, move row,
     * shot row and one value this class does not read.
     */
    public short[][] scripts = null;
    /**
     * Move rows: [0] selects instant relocation (1) or path walking, [1] is the kind that updateAI
     * uses to plan phases, [2] is the sub-type and later values are its parameters.
     */
    public short[][] moves = null;
    /**
     * Shot rows made of 7-value entries: shot type, visual id, four type-specific values and
     * speed.
     */
    public short[][] shots = null;
    public int scriptStep = 0;
    /**
     * stepTicks counts finished-animation ticks in phase 1 until it reaches stepDuration, which
     * then advances scriptStep.
     */
    private int stepTicks = 0;
    private int stepDuration = -1;
    /**
     * Static gate for the trigger scan in updateAI, shared by all units; it is cleared while a
     * script runs and set again when a script ends or none is chosen.
     */
    private static boolean checkTriggers = true;
    /**
     * Static two-entry plan of phase codes for the current step (1 play the action, 2 wait for the
     * move); phase indexes it, and -1 means no phase is active.
     */
    private static int[] phases = new int[2];
    private static int phase = 0;
    public int currentPhase = 0;
    /**
     * repeatMoves and repeatDir make selectAction keep stepping one way for a few calls;
     * lockedAxis forces the axis after a blocked step.
     */
    private int repeatMoves;
    private int repeatDir;
    private int lockedAxis;
    public short dropX;
    public short dropY;
    public short dropItem;
    public boolean dropTaken;
    public int timer;
    /**
     * Seconds left for a drop, lowered by updateLifetime; at 5 or less drawAnimated makes it
     * blink.
     */
    public int lifetime;
    public long lastLifeTick;
    /**
     * Blink period and countdown for drawAnimated; the period shrinks each cycle down to 2.
     */
    public int blinkRate;
    public int blinkTick;
    /**
     * Set by tickBuff for buff 26; die then records a -100 health change.
     */
    public boolean buffHurts;
    /**
     * Base walking speed; sprite.speed holds the current, possibly slowed, speed.
     */
    public byte walkSpeed;
    /**
     * Action overrides: -1 uses the default table, -2 uses the stand action, and any other value
     * is read through animMode (0 row * 4 + direction, 1 absolute action).
     */
    public int hurtAnim = -1;
    public int animMode = -1;
    public int standAnim = -1;
    public int walkAnim = -1;
    public int attackAnim = -1;
    public int skillAnim = -1;
    public int deathAnim = -1;
    /**
     * When forceAnim is set and forcedAnim is not negative, getWalkAction returns forcedAnim, so
     * scripted walks play the script's action.
     */
    public boolean forceAnim;
    public int forcedAnim = -1;
    public int attackPower;
    public int level;
    public int accuracy;
    public boolean aiEnabled = true;
    /**
     * Extra distance the unit lunges in its facing direction when it starts an attack; 0 or less
     * disables the lunge.
     */
    public int pushDistance;
    public short dropChance;
    public short aiType;
    public short aiParam;
    public int killExp;

    /**
     * Reports one hit effect whose id is this unit's kind and whose value is 1; trySelfHeal reads
     * that value, giving 1 * 4 + 6 = 10 percent.
     */
    public final int getHitEffectCount() {
        return 1;
    }

    public final int getHitEffectId(int index) {
        return kind;
    }

    public final int getHitEffectValue(int i) {
        return 1;
    }

    /**
     * Clears the buff flags so that the tickBuff calls that follow set them only for buffs still
     * in effect.
     */
    public final void beginBuffUpdate() {
        this.buffActive = false;
        this.buffHurts = false;
        this.canAttack = true;
        this.canWalk = true;
    }

    /**
     * Buff 26 marks buffActive and buffHurts, 104 blocks attacks, 105 blocks attacks and walking,
     * and 107 blocks walking; other values change nothing.
     */
    public final void tickBuff(int buffType) {
        if (buffType == 26) {
            this.buffActive = true;
            if (buffType == 26) {
                this.buffHurts = true;
                return;
            }
        } else {
            if (buffType == 104) {
                this.canAttack = false;
                return;
            }
            if (buffType == 105) {
                this.canAttack = false;
                this.canWalk = false;
                return;
            }
            if (buffType == 107) {
                this.canWalk = false;
            }
        }
    }

    /**
     * Only records -100 in healthChange while the hurting buff is set; hp itself is not touched
     * here.
     */
    public final void die() {
        if (this.buffHurts) {
            applyHealthChange(-100);
        }
    }

    public void vanish() {
    }

    public final boolean canAct() {
        if (state != 4 && state != 20) {
            return this.movable;
        }
        return false;
    }

    public final void decrementPending() {
        this.pending--;
    }

    /**
     * A negative counter is reset to 0 instead of being raised, so -3 becomes 0 while 2 becomes 3.
     */
    public final void incrementPending() {
        if (this.pending < 0) {
            this.pending = 0;
        } else {
            this.pending++;
        }
    }

    public final void resetPending() {
        this.pending = 0;
    }

    public final void setAppearAction(int action) {
        this.appearAction = (short) action;
    }

    public final int getCurrentSpeed() {
        return this.sprite.speed;
    }

    public final int getSpeedValue() {
        return this.facing;
    }

    /**
     * Sets both the base and the current speed, so restoreSpeed and slowBy later work from this
     * value.
     */
    public final void setWalkSpeed(int speed) {
        this.walkSpeed = (byte) speed;
        this.sprite.speed = (byte) speed;
    }

    /**
     * Overwrites only the current sprite speed; restoreSpeed brings back walkSpeed.
     */
    public final void setStatusLevel(int statusLevel) {
        this.sprite.speed = ((byte) statusLevel);
    }

    public final void restoreSpeed() {
        this.sprite.speed = this.walkSpeed;
    }

    /**
     * Always works from the base speed, so slows do not stack: walkSpeed 4 slowed by 1 gives 3,
     * and slowed by 4 or more gives 0.
     */
    public final void slowBy(int amount) {
        if (amount < this.walkSpeed) {
            this.sprite.speed = (byte) (this.walkSpeed - amount);
        } else {
            this.sprite.speed = 0;
        }
    }

    public final void setCooldown(int ticks) {
        this.cooldown = (short) ticks;
    }

    /**
     * Reloads the cooldown unless an attack or script has just set its own, in which case only the
     * one-shot flag is cleared.
     */
    public final void endTurn() {
        if (this.skipDelayReset) {
            this.skipDelayReset = false;
        } else {
            this.cooldown = this.delayDefault;
        }
    }

    public final void setDelayDefault(int newValue) {
        this.delayDefault = (short) newValue;
    }

    public final void resetDelay() {
        this.delayDefault = this.delayBase;
    }

    /**
     * Counts down by one per call and turns any negative value into 0.
     */
    public final void tickDelay() {
        if (this.cooldown > 0) {
            this.cooldown--;
        } else {
            this.cooldown = 0;
        }
    }

    public final void setRange(int width, int height) {
        this.attackWidth = (short) width;
        this.attackHeight = (short) height;
    }

    public final void setSightRange(int range) {
        this.sightRange = ((short) range);
    }

    public final void setMaxDist(int dist) {
        this.maxDist = ((short) dist);
    }

    public final void setAttackShape(int shape) {
        this.attackShape = (byte) shape;
    }

    public final int getMaxHp() {
        return this.attackShape;
    }

    public final void setMode(int abMode) {
        this.mode = ((byte) abMode);
    }

    public final void setSpeed(int newSpeed) {
        this.speed2 = ((short) newSpeed);
    }

    /**
     * Only stores the change for later use; hp is not modified here.
     */
    public final void applyHealthChange(int change) {
        this.healthChange = ((short) change);
    }

    public final int getFollowX() {
        return this.targetX;
    }

    public final int getFollowY() {
        return this.targetY;
    }

    /**
     * Picks one of the current node's triples at random, sets stepsLeft to its distance, moves
     * routeNode to its next node and places the target that far along direction 0 up, 1 down, 2
     * left or 3 right from the sprite. Returns the direction; a node with no triples returns 0 and
     * changes nothing. Example: triple {3, 24, 1} from x 50 gives stepsLeft 24, node 1 and targetX
     * 74.
     */
    public final int advanceRoute() {
        short node = this.routeNode;
        int indexListLen;
        if ((indexListLen = this.route[node].length / 3) <= 0) {
            return 0;
        }
        int randomIndex = GameCanvas.randomRange(0, indexListLen - 1);
        this.stepsLeft = this.route[node][randomIndex * 3 + 1];
        this.routeNode = this.route[node][randomIndex * 3 + 2];
        short dir;
        switch (dir = this.route[node][randomIndex * 3]) {
            case 0:
                this.targetX = ((short) this.sprite.posX);
                this.targetY = ((short) (this.sprite.posY - this.stepsLeft));
                break;

            case 1:
                this.targetX = ((short) this.sprite.posX);
                this.targetY = ((short) (this.sprite.posY + this.stepsLeft));
                break;

            case 2:
                this.targetX = ((short) (this.sprite.posX - this.stepsLeft));
                this.targetY = ((short) this.sprite.posY);
                break;

            case 3:
                this.targetX = ((short) (this.sprite.posX + this.stepsLeft));
                this.targetY = ((short) this.sprite.posY);
                break;

            default:
                break;
        }

        return dir;
    }

    public final int getCenterX() {
        return this.sprite.posX;
    }

    /**
     * Middle of the body: half the height above the feet position.
     */
    public final int getCenterY() {
        return this.sprite.posY - (this.height >> 1);
    }

    /**
     * The sprite may be null here, but attachSprite must be called before any method that reads
     * sprite.
     */
    public Combatant(Sprite3 sprite) {
        this.dropItem = -2;
        if (sprite != null) {
            attachSprite(sprite);
        }
        facing = 0;
    }

    /**
     * Links the sprite back to this fighter and sets its faction to 2.
     */
    public final void attachSprite(Sprite3 s) {
        this.sprite = s;
        this.sprite.fighter = this;
        this.sprite.faction = 2;
    }

    public final void setClip(int left, int top, int right, int bottom) {
        this.clipLeft = ((short) left);
        this.clipTop = ((short) top);
        this.clipRight = ((short) right);
        this.clipBottom = ((short) bottom);
    }

    /**
     * Pushes the clip into the sprite and derives height, for example top -30 and bottom 0 give
     * height 30.
     */
    public final void applyClip() {
        this.sprite.boundLeft = this.clipLeft;
        this.sprite.boundTop = this.clipTop;
        this.sprite.boundRight = this.clipRight;
        this.sprite.boundBottom = this.clipBottom;
        this.height = this.clipBottom - this.clipTop;
    }

    public void setDirection(int direction) {
        this.facing = (byte) direction;
    }

    /**
     * Jumps to the follow point, updating the logical and sprite positions together.
     */
    public final void applyPosition() {
        this.sprite.posX = this.posX = this.targetX;
        this.sprite.posY = this.posY = this.targetY;
    }

    /**
     * Sets the logical, spawn and follow points to the same spot, truncated to short; the sprite
     * is left where it is.
     */
    public final void setStartPosition(int A0, int A1) {
        short x = (short) A0;
        this.posX = x;
        this.startX = x;
        this.targetX = x;
        short y = (short) A1;
        this.posY = y;
        this.startY = y;
        this.targetY = y;
    }

    /**
     * Returns to the spawn point and clears the timer flag, the cooldown and the pending counter.
     */
    public final void restore() {
        this.timerStarted = false;
        this.cooldown = 0;
        resetPending();
        this.sprite.posX = this.posX = this.startX;
        this.sprite.posY = this.posY = this.startY;
    }

    /**
     * Like setStartPosition but also moves the sprite, so restore later comes back here.
     */
    public final void setPosition(int x, int y) {
        setStartPosition(x, y);
        this.sprite.posX = x;
        this.sprite.posY = y;
    }

    public final void startTimer(long now) {
        this.timerStarted = true;
        this.time = now;
    }

    /**
     * Strictly greater than the timeout: with time 0 and timeout 10000, now 10000 is false and now
     * 10001 is true.
     */
    public final boolean isTimedOut(long now) {
        if (now - this.time > this.timeout) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each unit is 300 ms, so 20 units give 6000 ms.
     */
    public final void setTimeout(int units) {
        this.timeout = units * 300;
    }

    /**
     * Records now only when it returns true, so the interval is measured from the last true
     * result.
     */
    public final boolean checkInterval(long now) {
        if (now - this.lastCheck > this.interval) {
            this.lastCheck = now;
            return true;
        } else {
            return false;
        }
    }

    public final Sprite3 getLocation() {
        return this.sprite;
    }

    public final void setPosX(int x) {
        this.posX = ((short) x);
        this.sprite.posX = this.posX;
    }

    public final void setPosY(int y) {
        this.posY = ((short) y);
        this.sprite.posY = this.posY;
    }

    /**
     * Ignored while a buff blocks walking.
     */
    public final void moveByX(int dx) {
        if (this.canWalk) {
            this.posX += dx;
            this.sprite.posX = this.posX;
        }
    }

    public final void moveByY(int dy) {
        if (this.canWalk) {
            this.posY += dy;
            this.sprite.posY = this.posY;
        }
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Returns -1 when the sprite has no data array.
     */
    public final int getSpriteSlot() {
        if (this.sprite.data != null) {
            return this.sprite.data[1];
        } else {
            return -1;
        }
    }

    /**
     * On a sprite swap the old sprite is disabled, the new one is enabled, attached and placed at
     * the logical position, and only then is the action set on it.
     */
    public final void setAction(Sprite3 newSprite, int action, boolean replay) {
        if (this.sprite != newSprite) {
            this.sprite.disabled = true;
            newSprite.disabled = false;
            this.attachSprite(newSprite);
            this.sprite.posX = this.posX;
            this.sprite.posY = this.posY;
        }
        this.sprite.setAction(action, replay);
    }

    /**
     * Default actions lie in blocks of four directions (0 walk, 4 stand, 8 attack, 12 hurt) plus
     * 16 for death. With animMode 0, hurtAnim 5 and facing 2 this gives 5 * 4 + 2 = 22.
     */
    public final int getHurtAction() {
        if (this.hurtAnim == -2) {
            return getStandAction(this.facing);
        } else if (this.animMode == 0 && this.hurtAnim > -1) {
            return this.hurtAnim * 4 + this.facing;
        } else if (this.animMode == 1 && this.hurtAnim > -1) {
            return this.hurtAnim;
        } else {
            return 12 + this.facing;
        }
    }

    public final int getStandAction(int dir) {
        if (this.animMode == 0 && this.standAnim > -1) {
            return this.standAnim * 4 + dir;
        } else if (this.animMode == 1 && this.standAnim > -1) {
            return this.standAnim;
        } else {
            return 4 + dir;
        }
    }

    /**
     * A forced action takes precedence over every override, which lets scripted path walking play
     * the script's action.
     */
    public final int getWalkAction(int dir) {
        if (this.forceAnim && this.forcedAnim > -1) {
            return this.forcedAnim;
        } else if (this.walkAnim == -2) {
            return getStandAction(dir);
        } else if (this.animMode == 0 && this.walkAnim > -1) {
            return (this.walkAnim * 4 + dir);
        } else if (this.animMode == 1 && this.walkAnim > -1) {
            return (this.walkAnim);
        } else {
            return (0 + dir);
        }
    }

    public final int getAttackAction(int dir) {
        if (this.attackAnim == -2) {
            return getStandAction(dir);
        } else if (this.animMode == 0 && this.attackAnim > -1) {
            return this.attackAnim * 4 + dir;
        } else if (this.animMode == 1 && this.attackAnim > -1) {
            return this.attackAnim;
        } else {
            return (8 + dir);
        }
    }

    /**
     * -1 falls back to the stand action; zero or negative values are added to the direction, so 0
     * with direction 3 gives 3; positive values are used as they are.
     */
    public final int getSkillAction(int dir) {
        if (this.skillAnim == -1) {
            return getStandAction(dir);
        } else if (this.skillAnim <= 0) {
            return (this.skillAnim + dir);
        } else if (this.skillAnim > 0) {
            return Math.abs(this.skillAnim);
        } else {
            return (12);
        }
    }

    public final int getDeathAction() {
        if (this.deathAnim > -1) {
            return this.deathAnim;
        } else {
            return (16);
        }
    }

    public static int getDefaultSlot() {
        return 0;
    }

    /**
     * Kind 1 uses the player-slot sprite, a random x jitter of -2 to 2 and a lift of half the
     * height; kind 0 uses the partner-slot sprite at offset (0, 1); other kinds keep the previous
     * overlay sprite.
     */
    public final void setAnim(int animKind, int slot, boolean restart) {
        if (animKind == 1) {
            this.effectSprite = Sprite3.sprites[Player2.playerSlot];
            this.effectFrames = this.effectSprite.sprite;
            this.effectOffsetX = (short) GameCanvas.randomRange(-2, 2);
            this.effectOffsetY = (short) -(this.height >> 1);
        } else if (animKind == 0) {
            this.effectSprite = Sprite3.sprites[Player2.partnerSlot];
            this.effectFrames = this.effectSprite.sprite;
            this.effectOffsetX = 0;
            this.effectOffsetY = 1;
        }

        this.effectHidden = false;
        // Without restart, asking for the animation already playing leaves it running; otherwise
        // it rewinds to frame 0 and that frame's cell.
        if ((!restart)
                && (this.effectAnim == slot)) {
            return;
        } else {
            this.effectAnim = ((short) slot);
            this.effectFrame = 0;
            this.effectCell = ((short) this.effectFrames.getCellValue(this.effectAnim, 0));
            this.effectTick = 0;
            this.effectFinished = false;
        }
    }

    public final void hideEffect() {
        this.effectHidden = true;
    }

    /**
     * The item splits into group item / 1000 and index item % 1000, with -1 forced to group -1.
     * Group 0 indexes 0, 1 and 2 map to animations 3, 5 and 6, for example item 2 gives 6, and
     * other group-0 indexes return after only the frames and offsets have been set. Every other
     * group uses animation 0, for example 3005.
     */
    public final void setDrop(int item, boolean restart) {
        this.effectFrames = Sprite2.sprites[31];
        this.effectOffsetX = 0;
        this.effectOffsetY = 0;
        int group = item / 1000;
        int index = item % 1000;
        if (item == -1) {
            group = -1;
        }
        int anim;
        if (group == 0) {
            if (index == 0) {
                anim = 3;
            } else if (index == 1) {
                anim = 5;
            } else if (index == 2) {
                anim = 6;
            } else {
                return;
            }
        } else {
            anim = 0;
        }

        this.effectHidden = false;
        if ((!restart)
                && (this.effectAnim == anim)) {
            return;
        } else {
            this.effectAnim = ((short) anim);
            this.effectFrame = 0;
            this.effectCell = ((short) this.effectFrames.getCellValue(this.effectAnim, 0));
            this.effectTick = 0;
            this.effectFinished = false;
        }
    }

    public final void drawEffect(Graphics g, int offsetX, int offsetY) {
        // Draws at the logical position plus the overlay offset, minus the camera scroll, and
        // mirrors the overlay sprite's flips, so effectSprite must already be set.
        this.effectFrames.paintFrame(true, -1, g, posX + this.effectOffsetX - offsetX + 0, posY + this.effectOffsetY - offsetY + 0, effectSprite.flipX, effectSprite.flipY, this.effectCell, true);
    }

    /**
     * Each call counts a tick; once the current frame's span is reached the next frame starts.
     * Past the last frame the overlay is marked finished and either wraps to 0 or stays on the
     * last frame, for example 3 frames without looping stay on frame 2.
     */
    public final void advanceFrame() {
        this.effectTick++;
        if (this.effectTick < this.effectFrames.getCellSpan(this.effectAnim, this.effectFrame)) {
            return;
        }
        this.effectFrame++;
        if (this.effectFrame >= this.effectFrames.getCellCount(this.effectAnim)) {
            this.effectFinished = true;
            if (this.effectLoop) {
                this.effectFrame = 0;
            } else {
                this.effectFrame--;
            }
        }
        this.effectCell = ((short) this.effectFrames.getCellValue(this.effectAnim, this.effectFrame));
        this.effectTick = 0;
    }

    public final void draw(Graphics g, int scrollX, int scrollY) {
        // Drop units are drawn only as their blinking overlay during gameplay.
        if (this.sprite.drawDisabled && GameCanvas.phase == GameCanvas.PHASE_GAMEPLAY) {
            drawAnimated(g, scrollX, scrollY);
            return;
        }
        GameCanvas canvas = GameCanvas.getInstance();
        drawn = true;
        if (!removed) {
            drawHealthBar(g, 0 - scrollX + 0, 0 - scrollY + 0);

            // The skill icon is placed height + 2 pixels above the feet, so it sits just over the
            // head.
            int x = this.sprite.posX - scrollX + 0;
            int y = this.sprite.posY - scrollY + 0 - height - 2;

            int slot;
            if (getSpriteSlot() >= 0 && state == 4 && !this.sprite.disabled
                    && (slot = getSpriteSlot()) > -1 && slot < GameCanvas.getInstance().skillIcons.length) {
                canvas.drawSkillIcon(g, slot, x, y);
            }
        }

        if (this.effectSprite != null && !this.effectHidden) {
            drawEffect(g, scrollX, scrollY);
        }

        Sprite3 spr = this.sprite;
        if (scriptMoving) {
            // The scripted walk continues while this unit has a move row and a path whose end has
            // not been reached exactly.
            if (moveIndex > -1 && spr.path != null && (spr.posX != spr.path[0] || spr.posY != spr.path[1])) {
                int destX = spr.path[0];
                int destY = spr.path[1];
                int anim = 0;
                // With a forced action the unit keeps its facing, and the path ends once both axes
                // are within the arrival range stored in path[2].
                if (this.forcedAnim > -1) {
                    byte dir = this.facing;
                    int range = spr.path[2];
                    if (Math.abs(spr.posX - spr.path[0]) < range
                            && Math.abs(spr.posY - spr.path[1]) < range) {
                        spr.path = null;
                    } else {
                        anim = this.forcedAnim;
                        GameCanvas.applyMove(this, canvas.planMove(spr, dir, spr.path[2]));
                    }
                } else {
                    int dir;
                    // Without a forced action the unit turns toward the destination on each frame,
                    // and the path ends as soon as a planned step comes up short of the full
                    // range.
                    if ((dir = GameCanvas.dirIndexOf(destX - spr.posX, destY - spr.posY)) > -1) {
                        setDirection(dir);
                    }
                    int move = canvas.planMove(spr, dir, spr.path[2]);
                    anim = getWalkAction(dir);
                    GameCanvas.applyMove(this, move);
                    // low 12 bits of a planned move hold the distance covered
                    if ((move & 0xfff) < spr.path[2]) {
                        spr.path = null;
                    }
                }
                setAction(this.sprite, anim, false);
            } else {
                // The walk is over, so this sets moveDone, which lets updateAI leave phase 2, and
                // clears the shared walking flag and the forced action.
                spr.moveDone = true;
                scriptMoving = false;
                this.forceAnim = false;
                this.forcedAnim = -1;
            }
        }

        if (shotIndex < 0) {
            // Plain attacks on sprites without their own projectile type fire one speed-5 shot
            // from the body center at the target, timed to the attack animation's last frame.
            if (pendingShot && spr.frameIndex == spr.getFrameCount() - 1 && this.shotTarget != null
                    && this.sprite.sprite.projectileTypeId == -1) {
                pendingShot = false;
                GameCanvas.projectiles.fire(this, getCenterX(), getCenterY(),
                        GameCanvas.angleBetween(spr, this.shotTarget.getLocation()),
                        5, this.facing, false, GameCanvas.getPlayerFrames(), -1);
                return;
            }
        } else if (pendingShot && spr.frameIndex == spr.getFrameCount() - 1 && this.shotTarget != null
                && shotIndex > -1) {
            pendingShot = false;
            int count = this.shots[shotIndex].length;
            // each shot entry holds 7 values
            for (int i2 = 0; i2 < count / 7; ++i2) {
                short shotType = -1;
                short pattern = -1;
                short visualTypeId = -1;
                short amount = -1;
                short offsetX = 0;
                short offsetY = 0;
                short shotSpeed = 5;
                if (shotIndex > -1) {
                    shotType = this.shots[shotIndex][i2 * 7];
                    visualTypeId = this.shots[shotIndex][i2 * 7 + 1];
                    switch (shotType) {
                        case 0:
                        case 1:
                        case 2:
                            pattern = this.shots[shotIndex][i2 * 7 + 2];
                            amount = this.shots[shotIndex][i2 * 7 + 3];
                            offsetX = this.shots[shotIndex][i2 * 7 + 4];
                            offsetY = this.shots[shotIndex][i2 * 7 + 5];
                            break;
                        default:
                            break;
                    }
                    shotSpeed = this.shots[shotIndex][i2 * 7 + 6];
                }
                Sprite2 v;
                if (visualTypeId != -1) {
                    v = spr.sprite;
                } else {
                    v = GameCanvas.getPlayerFrames();
                }
                switch (shotType) {
                    // Spreads amount shots evenly from angle 0 in steps of 360 / amount, for
                    // example amount 8 gives 0, 45 up to 315; integer division makes amount 7 step
                    // by 51.
                    case 0:     // circle
                        switch (pattern) {
                            case 0:
                                for (int k = 0; k < amount; ++k) {
                                    GameCanvas.projectiles.fire(this, getCenterX() + offsetX, getCenterY() + offsetY,
                                            360 / amount * k, shotSpeed, 0, false, v, visualTypeId);
                                }
                                continue;
                            default:
                                continue;
                        }
                    // One shot at the target plus, for k from 1 to amount - 2, a pair at plus and
                    // minus 90 / (amount - 1) * k; amount 4 gives angles offset by 0, ±30 and ±60,
                    // five shots in all.
                    case 1:     // spread
                        GameCanvas.projectiles.fire(this, getCenterX() + offsetX, getCenterY() + offsetY,
                                GameCanvas.angleBetween(spr, this.shotTarget.getLocation()),
                                shotSpeed, this.facing, false, v, visualTypeId);
                        for (int k = 1; k < amount - 1; ++k) {
                            GameCanvas.projectiles.fire(this, getCenterX() + offsetX, getCenterY() + offsetY,
                                    GameCanvas.angleBetween(spr, this.shotTarget.getLocation()) + 90 / (amount - 1) * k,
                                    shotSpeed, this.facing, false, v, visualTypeId);
                            GameCanvas.projectiles.fire(this, getCenterX() + offsetX, getCenterY() + offsetY,
                                    GameCanvas.angleBetween(spr, this.shotTarget.getLocation()) - 90 / (amount - 1) * k,
                                    shotSpeed, this.facing, false, v, visualTypeId);
                        }
                        break;
                    case 2:
                        // Both patterns aim at the target and differ only in the boolean passed to
                        // fire (true for 2); any other pattern fires nothing.
                        switch (pattern) {
                            case 2:
                                GameCanvas.projectiles.fire(this, getCenterX() + offsetX, getCenterY() + offsetY,
                                        GameCanvas.angleBetween(spr, this.shotTarget.getLocation()),
                                        shotSpeed, this.facing, true, v, visualTypeId);
                                continue;
                            case 3:
                                GameCanvas.projectiles.fire(this, getCenterX() + offsetX, getCenterY() + offsetY,
                                        GameCanvas.angleBetween(spr, this.shotTarget.getLocation()),
                                        shotSpeed, this.facing, false, v, visualTypeId);
                                continue;
                            default:
                                continue;
                        }
                    case 4: {   // move from to, -1 means the battle target
                        short fromX = this.shots[shotIndex][i2 * 7 + 2];
                        short fromY = this.shots[shotIndex][i2 * 7 + 3];
                        short toX = this.shots[shotIndex][i2 * 7 + 4];
                        short toY = this.shots[shotIndex][i2 * 7 + 5];
                        // Coordinates of -1 are taken from the player's actor; the camera offset
                        // is subtracted and then added back, so the shot starts at the world
                        // from-point and flies along the angle toward the to-point.
                        Sprite3 s = GameCanvas.player.actor;
                        int x1;
                        if (fromX == -1) {
                            x1 = s.posX - GameCanvas.cameraX;
                        } else {
                            x1 = fromX - GameCanvas.cameraX;
                        }
                        int x2;
                        if (toX == -1) {
                            x2 = s.posX - GameCanvas.cameraX;
                        } else {
                            x2 = toX - GameCanvas.cameraX;
                        }
                        int y1;
                        if (fromY == -1) {
                            y1 = s.posY - GameCanvas.cameraY;
                        } else {
                            y1 = fromY - GameCanvas.cameraY;
                        }
                        int y2;
                        if (toY == -1) {
                            y2 = s.posY - GameCanvas.cameraY;
                        } else {
                            y2 = toY - GameCanvas.cameraY;
                        }
                        GameCanvas.projectiles.fire(this, GameCanvas.cameraX + x1, GameCanvas.cameraY + y1,
                                GameCanvas.angleOf(x2 - x1, y2 - y1),
                                shotSpeed, this.facing, false, v, visualTypeId);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Picks a level from cap - 2 to cap and never returns less than 1, so cap 2 can give 1, 1 or
     * 2.
     */
    public static int randomUnitLevel() {
        byte cap = GameCanvas.levelCap;
        int span;
        // never return 0
        if ((span = GameCanvas.randomRange(cap - 2, cap)) < 1) {
            span = 1;
        }
        return span;
    }

    public final void setEventId(int id) {
        this.eventId = (short) id;
    }

    public final void setTaskId(int id) {
        this.taskId = (short) id;
    }

    /**
     * Only the upper bound is applied, so a large negative amount can leave hp below zero.
     */
    public final void changeHp(int amount) {
        this.hp += amount;
        int max = getMaxHpCap();
        if (this.hp >= max) {
            this.hp = max;
        }
    }

    public final int getMaxHpCap() {
        return this.baseMaxHp;
    }

    public final int getAttackBase() {
        return this.attackPower;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final int getCritChance() {
        return this.critChance;
    }

    public final int getCritDamage() {
        return this.critDamage;
    }

    public final int getAccuracy() {
        return this.accuracy;
    }

    public final int getEvasion() {
        return this.evasion;
    }

    /**
     * clearFlag runs first because it writes to the sprite that is nulled right after.
     */
    public void release() {
        clearFlag();
        this.sprite = null;
        this.buffTimes = null;
        this.buffs = null;
        this.effectSprite = null;
        this.effectFrames = null;
    }

    /**
     * Draws a 22 by 4 bar centered under the sprite, only during gameplay and only for locked
     * sprites.
     */
    public final void drawHealthBar(Graphics g, int offsetX, int offsetY) {
        if (GameCanvas.phase != GameCanvas.PHASE_GAMEPLAY) {
            return;
        }

        int x = offsetX + sprite.posX - 11;
        int y = offsetY + sprite.posY;
        if (sprite.locked) {
            boolean showDetailedBar;
            // The frame and gauge appear only while neither aiState nor state is 4.
            if (showDetailedBar = this.aiState != 4 && this.state != 4) {
                Sprite2.setClip(g, x, y, 22, 4);
                g.setColor(0);
                g.drawRect(x, y, 22 - 1, 4 - 1);
            }

            if (!removed) {
                if (this.aiState != 4 && this.state != 4) {
                    g.setColor(0x1BF553);
                } else {
                    g.setColor(0xFF0000);
                }

                if (showDetailedBar) {
                    // The gauge fill is scaled to 20: hp 50 of 100 gives 10.
                    GameCanvas.drawGauge(g, x + 1, y + 1, 22, 4, this.hp * 20 / this.baseMaxHp);
                }

                if (this.side == 1) {
                    drawBuffs(g, offsetX, offsetY);
                }
            }
        }
    }

    /**
     * Only kind 111 heals itself: below 80 percent of max hp, and at most once per 10000 ms, it
     * restores 10 percent. For max hp 200 it heals 20 whenever hp is under 160. It then shows a
     * popup and the overlay and plays stand action 5 with a cooldown of twice that animation's
     * span, and returns true so the caller can skip its turn.
     */
    public final boolean trySelfHeal() {
        if (this.kind == 111) {
            int rechargeHp = getMaxHpCap() * 80 / 100;
            if (this.hp < rechargeHp && GameCanvas.gameTime - this.time > 10000L) {
                this.time = GameCanvas.gameTime;
                int percent = getHitEffectValue(0) * 4 + 6;
                applyDamage(-(getMaxHpCap() * percent / 100));
                addPopup(-2, -(this.height >> 1));
                setAnim(0, 1, true);
                setAction(this.sprite, getStandAction(5), true);
                setCooldown(this.sprite.sprite.getTotalSpan(5) << 1);
                return true;
            }
        }
        return false;
    }

    /**
     * With excludePlayer the unit follows the fighter's follow point and never attacks. Otherwise
     * it aims at the fighter's position, and the script AI and then a normal attack get first
     * claim on the tick. A disabled AI stops here in both modes.
     */
    public final void engage(GameCanvas gc, Fighter fighter, boolean excludePlayer) {
        int destX;
        int destY;
        if (excludePlayer) {
            destX = fighter.getFollowX();
            destY = fighter.getFollowY();
        } else {
            destX = fighter.getLocation().posX;
            destY = fighter.getLocation().posY;
        }

        int x = destX - this.sprite.posX;
        int y = destY - this.sprite.posY;

        if (!excludePlayer && updateAI(gc, fighter, x, y) || !this.aiEnabled) {
            return;
        }

        if (!excludePlayer && tryAttack(gc, fighter, x, y)) {
            return;
        }

        int dist;
        // A follower snaps onto its point when it is within 5, when it is over 64 away and has
        // never been drawn, or when it is over 10 away and 5000 ms have passed since the last
        // snap.
        if (excludePlayer && ((dist = GameCanvas.distance(x, y)) < 5 || dist > 64 && !this.drawn
                || GameCanvas.gameTime - this.lastSnapTime > 5000L && dist > 10)) {
            this.lastSnapTime = GameCanvas.gameTime;
            this.setPosX(destX);
            this.setPosY(destY);
            this.setAction(this.sprite, this.getStandAction(this.facing), false);
            return;
        }

        selectAction(gc, chooseAxis(excludePlayer, Math.abs(x), Math.abs(y)), x, y);
    }

    /**
     * Returns 1 for a horizontal step and 2 for a vertical one: mostly the axis with the larger
     * gap, with ties broken at random. For example gaps 30 and 10 give 1. Shape-1 attackers close
     * to the target inside attackHeight pick vertical when both gaps exceed a step with the
     * horizontal one larger, or when the horizontal gap is under a step.
     */
    public final int chooseAxis(boolean excludePlayer, int absX, int absY) {
        int axis;

        if (this.attackShape == 1 && !excludePlayer && this.attackHeight > absX && this.attackHeight > absY) {
            if (absX > absY && absY > this.walkSpeed || absX < this.walkSpeed) {
                axis = 2;
            } else {
                axis = 1;
            }
        } else if (absX > absY) {
            axis = 1;
        } else if (absX < absY || GameCanvas.randomRange(0, 1) >= 1) {
            axis = 2;
        } else {
            axis = 1;
        }

        return axis;
    }

    private void incrementStep() {
        this.stepCount++;
        this.thinkReady = false;
    }

    private void resetStep() {
        this.stepCount = 0;
        this.thinkReady = false;
    }

    /**
     * When the unit is at least 10 right of and below the player, shape 1 is chosen once the two
     * gaps add to 100 or more (60 and 50 give 110), and the shape is otherwise left as it is; in
     * every other position shape 0 is chosen.
     */
    public final int updateAttackShape(GameCanvas gc) {
        if (this.sprite.posX - GameCanvas.player.posX >= 10
                && this.sprite.posY - GameCanvas.player.posY >= 10) {
            if (this.sprite.posX - GameCanvas.player.posX + this.sprite.posY - GameCanvas.player.posY >= 100) {
                this.attackShape = 1;
            }
        } else {
            this.attackShape = 0;
        }

        return this.attackShape;
    }

    /**
     * Tests the fighter against a box of reach r turned by facing: the box is half as wide across
     * the facing axis, and the side test allows 5 fewer pixels. Facing 2 with r 40 needs |dx| < 35
     * and |dy| < 20. Facings outside 0 to 3 always fail.
     */
    public final boolean isInRange(Fighter fighter, int r) {
        int x = fighter.getLocation().posX;
        int y = fighter.getLocation().posY;

        int w = x - this.sprite.posX;
        int h = y - this.sprite.posY;

        int w2 = 0;
        int h2 = 0;

        if (this.facing == 0 || this.facing == 1) {
            w2 = r >> 1;
            h2 = r;
        } else if (this.facing == 2 || this.facing == 3) {
            w2 = r;
            h2 = r >> 1;
        }

        if (h2 > Math.abs(h) && w2 - 5 > Math.abs(w)) {
            return true;
        }

        return false;
    }

    /**
     * Same box test with the attack sizes: shape 0 halves the cross-axis size, shape 1 swaps width
     * and height for horizontal facings, and any other shape uses both sizes as they are.
     */
    public final boolean isInAttackRange(int absX, int absY) {
        int w2 = 0;
        int h2 = 0;

        if (this.attackShape == 0) {
            if (this.facing == 0 || this.facing == 1) {
                w2 = this.attackWidth >> 1;
                h2 = this.attackHeight;
            } else if (this.facing == 2 || this.facing == 3) {
                w2 = this.attackWidth;
                h2 = this.attackHeight >> 1;
            }
        } else if (this.attackShape == 1) {
            if (this.facing == 0 || this.facing == 1) {
                w2 = this.attackWidth;
                h2 = this.attackHeight;
            } else {
                w2 = this.attackHeight;
                h2 = this.attackWidth;
            }
        } else {
            w2 = this.attackWidth;
            h2 = this.attackHeight;
        }

        if (h2 > Math.abs(absY) && w2 - 5 > Math.abs(absX)) {
            return true;
        }

        return false;
    }

    /**
     * Carries out the current step's move row and shuts off the trigger scan while it runs. Kind 1
     * relocates at once and finishes the move before returning. Any other kind writes sprite.path
     * as destination, arrival range and facing, which draw then follows.
     */
    public final void applyMoveScript(Sprite3 spr) {
        if (moveIndex >= 0 && moves != null) {
            short moveKind = moves[moveIndex][0];
            short moveType = moves[moveIndex][2];
            checkTriggers = false;
            if (moveKind == 1) {
                // instant relocation
                spr.moveDone = true;
                GameCanvas canvas = GameCanvas.getInstance();
                int fromX = spr.posX;
                int fromY = spr.posY;
                switch (moveType) {
                    case 0: {
                        short anchor = moves[moveIndex][3];
                        setPosition(Sprite3.sprites[anchor].posX, Sprite3.sprites[anchor].posY + 1);
                        break;
                    }
                    case 1: {
                        short offset = moves[moveIndex][3];
                        int newX;
                        // Places the unit offset pixels on one side of the player, on the left
                        // once the player's x passes 120 and on the right otherwise.
                        if (GameCanvas.player.actor.posX > 120) {
                            newX = GameCanvas.player.actor.posX - offset;
                        } else {
                            newX = GameCanvas.player.actor.posX + offset;
                        }
                        int newY = GameCanvas.player.actor.posY;
                        canvas.detachUnit(this);
                        setPosition(newX, newY);
                        break;
                    }
                    case 2:
                        setPosition(moves[moveIndex][3], moves[moveIndex][4]);
                        break;
                    case 3: {
                        int newX = GameCanvas.player.actor.posX;
                        int newY = GameCanvas.player.actor.posY;
                        short side = moves[moveIndex][3];
                        short distance = moves[moveIndex][4];
                        // Turns toward the player as seen from a point distance pixels from the
                        // old position on the given side, then lands on the player; side 100 skips
                        // the turn.
                        if (side != 100) {
                            switch (side) {
                                case 0:
                                    fromY -= distance;
                                    break;
                                case 1:
                                    fromY += distance;
                                    break;
                                case 2:
                                    fromX -= distance;
                                    break;
                                case 3:
                                    fromX += distance;
                                    break;
                                default:
                                    break;
                            }
                            int dir;
                            if ((dir = GameCanvas.dirIndexOf(newX - fromX, newY - fromY)) != -1) {
                                setDirection(dir);
                            }
                        }
                        canvas.detachUnit(this);
                        setPosition(newX, newY);
                        break;
                    }
                    case 4: {
                        // Row value [3] is the number of candidate spots, stored as x,y pairs from
                        // index 5, and one of them is chosen at random.
                        int pick = GameCanvas.randomRange(0, moves[moveIndex][3] - 1);
                        short px = moves[moveIndex][5 + pick * 2];
                        short py = moves[moveIndex][6 + pick * 2];
                        canvas.detachUnit(this);
                        setPosition(px, py);
                        break;
                    }
                    default:
                        break;
                }
                // After any relocation the unit turns to face the player.
                int curX = spr.posX;
                int curY = spr.posY;
                int dir;
                if ((dir = GameCanvas.dirIndexOf(GameCanvas.player.actor.posX - curX, GameCanvas.player.actor.posY - curY)) != -1) {
                    setDirection(dir);
                }
                spr.moveDone = true;
                scriptMoving = false;
                this.forceAnim = false;
                this.forcedAnim = -1;
                return;
            }
            // walk along a path: destination x, destination y, arrival range
            int fromX = spr.posX;
            int fromY = spr.posY;
            spr.path = null;
            spr.path = new int[3];
            switch (moveType) {
                case 0: {
                    short anchor = moves[moveIndex][3];
                    short range = moves[moveIndex][4];
                    int px;
                    spr.path[0] = px = Sprite3.sprites[anchor].posX;
                    int py;
                    spr.path[1] = py = Sprite3.sprites[anchor].posY;
                    int dir;
                    // If no direction can be derived toward the destination, the unit faces 1.
                    if ((dir = GameCanvas.dirIndexOf(px - fromX, py - fromY)) < 0) {
                        dir = 1;
                    }
                    setDirection(dir);
                    spr.path[2] = range;
                    return;
                }
                case 1: {
                    short range = moves[moveIndex][3];
                    int px;
                    spr.path[0] = px = GameCanvas.player.actor.posX;
                    int py;
                    spr.path[1] = py = GameCanvas.player.actor.posY;
                    int dir;
                    if ((dir = GameCanvas.dirIndexOf(px - fromX, py - fromY)) < 0) {
                        dir = 1;
                    }
                    setDirection(dir);
                    spr.path[2] = range;
                    return;
                }
                case 2: {
                    short px = moves[moveIndex][3];
                    short py = moves[moveIndex][4];
                    short range = moves[moveIndex][5];
                    spr.path[0] = px;
                    spr.path[1] = py;
                    int dir;
                    if ((dir = GameCanvas.dirIndexOf(px - fromX, py - fromY)) < 0) {
                        dir = 1;
                    }
                    setDirection(dir);
                    spr.path[2] = range;
                    return;
                }
                case 3: {
                    short side = moves[moveIndex][3];
                    short distance = moves[moveIndex][4];
                    short range = moves[moveIndex][5];
                    int curX = spr.posX;
                    int curY = spr.posY;
                    // Side 100 measures the destination along the current facing; a given side
                    // also turns the unit to face from the destination back toward its current
                    // spot.
                    if (side == 100) {
                        switch (this.facing) {
                            case 0:
                                fromY -= distance;
                                break;
                            case 1:
                                fromY += distance;
                                break;
                            case 2:
                                fromX -= distance;
                                break;
                            case 3:
                                fromX += distance;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (side) {
                            case 0:
                                fromY -= distance;
                                break;
                            case 1:
                                fromY += distance;
                                break;
                            case 2:
                                fromX -= distance;
                                break;
                            case 3:
                                fromX += distance;
                                break;
                            default:
                                break;
                        }
                        int dir;
                        if ((dir = GameCanvas.dirIndexOf(curX - fromX, curY - fromY)) != -1) {
                            setDirection(dir);
                        }
                    }
                    spr.path[0] = fromX;
                    spr.path[1] = fromY;
                    spr.path[2] = range;
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Fires the step's immediate shots and arms the deferred ones. Type 3 drops a zero-speed shot
     * at the target plus an offset and then runs the type 5 logic. Type 5 takes the spot count
     * from row index 2, the speed from index 4 and the spots as pairs from index 3. It fires at 2
     * or 3 adjacent spots centered on a random start and skips indexes outside the row: spots 5,
     * amount 3 and start 0 give only spots 0 and 1.
     */
    public final void fireShots(Sprite3 spr, Fighter target) {
        if (shotIndex < 0) {
            return;
        }
        int length = shots[shotIndex].length;
        for (int i = 0; i < length / 7; i++) {
            short shotType = shots[shotIndex][i * 7];
            short visualTypeId;
            Sprite2 v;
            if ((visualTypeId = shots[shotIndex][i * 7 + 1]) != -1) {
                v = spr.sprite;
            } else {
                v = GameCanvas.getPlayerFrames();
            }
            switch (shotType) {
                case 3: {
                    short offsetX = shots[shotIndex][i * 7 + 4];
                    short offsetY = shots[shotIndex][i * 7 + 5];
                    GameCanvas.projectiles.fire(this, target.getLocation().posX + offsetX,
                            target.getLocation().posY + offsetY, 0, 0, 0, false, v, visualTypeId);
                }
                // falls through
                case 5: {
                    short spots = shots[shotIndex][2];
                    short shotSpeed = shots[shotIndex][4];
                    int amount;
                    if ((amount = GameCanvas.randomRange(2, 3)) > spots) {
                        amount = spots;
                    }
                    int start = GameCanvas.randomRange(0, spots - 1);
                    for (int k = 0; k < amount; k++) {
                        int spot;
                        if ((spot = start - amount / 2 + k) >= 0 && spot <= spots - 1) {
                            short px = shots[shotIndex][3 + spot * 2];
                            short py = shots[shotIndex][3 + spot * 2 + 1];
                            GameCanvas.projectiles.fire(this, px, py, 0, shotSpeed, 0, false, v, visualTypeId);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Every entry also arms the deferred shot, so draw fires the step's entries again when
            // the animation reaches its last frame.
            pendingShot = true;
            this.shotTarget = target;
        }
    }

    /**
     * Runs the trigger script for aiState 9 while attacks are allowed, and returns true whenever
     * it took over this tick. It scans triggers to choose a script, then walks the script one step
     * at a time. Each step runs through phases from the shared phases plan: 0 starts the step and
     * its move, 1 plays the action until the step duration runs out, and 2 waits for the move to
     * finish.
     */
    public final boolean updateAI(GameCanvas canvas, Fighter target, int dx,
            int dy) {
        if (this.aiState == 9 && this.canAttack) {
            Sprite3 triggerSprite = this.sprite;
            int directionalAnim = this.getStandAction(this.facing);

            // While the previous script action is still animating, nothing else happens; when it
            // finishes the unit returns to standing and may act again.
            if (!this.ready) {
                if (!this.sprite.finished) {
                    return true;
                }
                this.setAction(triggerSprite, directionalAnim, false);
                this.movable = true;
                this.ready = true;
            }
            // Until the think interval has passed, the trigger scan is skipped for this tick.
            if (!this.thinkReady) {
                if (GameCanvas.gameTime - this.lastThinkTime < this.thinkInterval) {
                    checkTriggers = false;
                } else {
                    this.lastThinkTime = GameCanvas.gameTime;
                    this.thinkReady = true;
                }
            }

            this.triggerIndex = 0;
            boolean matched = false;
            // The first matching row chooses the script. Type 0 tests range (variant 0 out of
            // range, 1 in range), type 1 variant 2 tests hp equal to the value, and type 2 fires
            // when pending exceeds the value, which also clears pending. Unknown types point the
            // script at row 0's entry without ending the scan.
            if (checkTriggers && this.triggers != null) {
                checkTriggers = false;
                for (int a = 0; a < this.triggers.length; a++) {
                    short checkType = this.triggers[a][0];
                    short variant = this.triggers[a][1];
                    short value = this.triggers[a][2];

                    switch (checkType) {
                        case 0:
                            switch (variant) {
                                case 0:
                                    matched = !this.isInRange(target, Math.abs(value));
                                    break;
                                case 1:
                                    matched = this.isInRange(target, Math.abs(value));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (variant) {
                                case 2:
                                    matched = this.hp == value;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            if (matched = this.pending > value) {
                                this.resetPending();
                                phase = -1;
                            }
                            break;
                        default:
                            this.triggerIndex = 0;
                            this.scriptIndex = this.triggers[this.triggerIndex][3];
                            break;
                    }
                    if (matched) {
                        this.triggerIndex = a;
                        this.scriptIndex = this.triggers[this.triggerIndex][3];
                        break;
                    }
                }
            }

            // Maps the shared phase index to a phase code; no active phase means 0, so the next
            // step gets started.
            if (phase > -1) {
                this.currentPhase = phases[phase];
            } else {
                this.currentPhase = 0;
            }
            if (this.scriptIndex < 0) {
                checkTriggers = true;
                phase = -1;
                return false;
            }
            this.movable = false;
            // each script step holds 5 values
            int length = this.scripts[this.scriptIndex].length;
            switch (this.currentPhase) {
                // Phase 0 starts step scriptStep: it reads the step's duration and move row and
                // picks a two-phase plan from the move kind. Kind 1 walks with a forced action, so
                // only the action phase is planned. Kinds 0 and 2 wait for the move and then play
                // the action.
                case 0: {
                    this.stepDuration = this.scripts[this.scriptIndex][1];
                    short moveKind = -1;
                    if (this.scriptStep < length / 5) {
                        this.moveIndex = this.scripts[this.scriptIndex][this.scriptStep * 5 + 2];
                        if (this.moveIndex > -1) {
                            moveKind = this.moves[this.moveIndex][1];
                            this.sprite.moveDone = true;
                        }
                        this.stepDuration = this.scripts[this.scriptIndex][this.scriptStep * 5 + 1];
                        switch (moveKind) {
                            case 0:
                                triggerSprite.moveDone = false;
                                phases[0] = 2;
                                phases[1] = 1;
                                applyMoveScript(triggerSprite);
                                break;
                            case 1:
                                triggerSprite.moveDone = false;
                                applyMoveScript(triggerSprite);
                                this.forceAnim = true;
                                phases[0] = 1;
                                phases[1] = 0;
                                scriptMoving = true;
                                break;
                            case 2:
                                applyMoveScript(triggerSprite);
                                phases[0] = 2;
                                phases[1] = 1;
                                break;
                            default:
                                phases[0] = 1;
                                phases[1] = 0;
                                break;
                        }
                        phase = 0;
                        if (this.scriptStep < 0) {
                            return true;
                        }
                        short anim = this.scripts[this.scriptIndex][this.scriptStep * 5];
                        this.shotIndex = this.scripts[this.scriptIndex][this.scriptStep * 5 + 3];
                        // Positive actions are absolute; others are a base added to the direction
                        // toward the target, for example -8 with the target to the left (2) gives
                        // 10.
                        if (anim > 0) {
                            scriptAnim = anim;
                        } else {
                            // non-positive values are a base added to the facing direction
                            int dir;
                            if ((dir = GameCanvas.dirIndexOf(dx, dy)) > -1) {
                                setDirection(dir);
                                scriptAnim = Math.abs(anim) + dir;
                            }
                        }
                        if (moveKind == 1) {
                            this.forcedAnim = scriptAnim;
                        }
                        break;
                    }
                    // All steps are done: the script ends, the trigger scan is enabled again and
                    // the unit waits for its last action to finish.
                    this.ready = false;
                    this.thinkReady = false;
                    checkTriggers = true;
                    this.scriptStep = 0;
                    this.scriptIndex = -1;
                    return false;
                }
                case 1:
                    // Counts ticks only after the current animation finishes; once the step
                    // duration is reached the step advances and the phase moves on, or ends when
                    // the plan is used up.
                    if (triggerSprite.finished) {
                        this.stepTicks++;
                        if (this.stepTicks >= this.stepDuration) {
                            this.stepTicks = 0;
                            this.scriptStep++;
                            if (phase > 1 || phases[phase] < 0) {
                                phase = -1;
                                return true;
                            }
                            phase++;
                            if (phase > 1) {
                                phase = -1;
                            }
                        }
                        int anim = scriptAnim;
                        this.setAction(triggerSprite, anim, false);
                        int span = triggerSprite.sprite.getTotalSpan(anim);
                        this.skipDelayReset = true;
                        // Cooldown is half the action's span shifted by cooldownShift, for example
                        // span 12 and shift 1 give 6 << 1 = 12.
                        this.setCooldown(span >> 1 << this.cooldownShift);
                        this.movable = false;
                        if (this.shotIndex > -1) {
                            fireShots(triggerSprite, target);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Waits for the draw-driven walk to set moveDone before moving to the next
                    // phase; until then the shared walking flag is kept set.
                    if (triggerSprite.moveDone) {
                        if (phase <= 1 && phases[phase] >= 0) {
                            phase++;
                        } else {
                            phase = -1;
                        }
                        if (phase > 1) {
                            phase = -1;
                        }
                        break;
                    }
                    if (!scriptMoving) {
                        scriptMoving = true;
                    }
                    break;
                default:
                    break;
            }
            // Records this unit as a recent foe of the player, the same bookkeeping that tryAttack
            // does after an attack.
            GameCanvas.player.expForLevel = true;
            GameCanvas.player.addRecent(this);
            return true;
        }

        return false;
    }

    // Performs an attack on the given foe when in range.
    public final boolean tryAttack(GameCanvas gc, Fighter target, int dx, int dy) {
        Sprite3 s = this.sprite;

        // The throttle decides only whether a unit already in range strikes or stands; the skill
        // and the range check run every tick.
        boolean readyToAttack = true;

        if (!this.thinkReady) {
            if (GameCanvas.gameTime - this.lastThinkTime < this.thinkInterval) {
                readyToAttack = false;
            } else {
                this.lastThinkTime = GameCanvas.gameTime;
                this.thinkReady = true;
            }
        }

        // While attacks are blocked the unit keeps the tick but does nothing.
        if (!this.canAttack) {
            return true;
        }

        if (!this.ready) {
            if (!this.sprite.finished) {
                return true;
            }
            this.movable = true;
            this.ready = true;
        }

        this.updateAttackShape(gc);

        // After five normal attacks the next call plays the skill action instead, with cooldown
        // span << cooldownShift, for example span 10 and shift 1 give 20.
        if (this.stepCount > 4) {
            this.resetStep();
            this.movable = false;
            int attackAnim = this.getSkillAction(this.facing);
            this.setAction(this.sprite, attackAnim, false);
            int span = this.sprite.sprite.getTotalSpan(attackAnim);
            this.skipDelayReset = true;
            this.setCooldown(span << this.cooldownShift);
            this.ready = false;
            if (this.side != GameCanvas.player.side) {
                GameCanvas.player.expForLevel = true;
                GameCanvas.player.addRecent(this);
            }
            return true;
        }

        if (this.facing > -1
                && this.isInAttackRange(Math.abs(dx), Math.abs(dy))) {

            if (!readyToAttack) {
                this.setAction(this.sprite, this.getStandAction(this.facing), false);
                return true;
            }
            // Counts this attack toward the skill and clears thinkReady, so the next attack waits
            // for a fresh think interval.
            this.incrementStep();

            int direction;
            if ((direction = GameCanvas.dirIndexOf(dx, dy)) > -1) {
                this.setDirection(direction);
            }

            // Side 0 units stand still while attacking; other sides remain movable.
            if (this.side == 0) {
                this.movable = false;
            }

            int attackAnim = this.getAttackAction(this.facing);
            this.setAction(this.sprite, attackAnim, false);

            if (this.pushDistance > 0) {
                this.performActionWith(gc, this.facing, this.pushDistance);
            }

            int span = this.sprite.sprite.getTotalSpan(attackAnim);
            this.skipDelayReset = true;
            this.setCooldown(span << this.cooldownShift);
            this.decrementPending();
            this.ready = false;
            if (this.side != GameCanvas.player.side) {
                GameCanvas.player.expForLevel = true;
                GameCanvas.player.addRecent(this);
            }

            // Sprites with their own projectile type shoot at once toward the target; those with
            // -1 defer the shot to draw's last-frame check.
            if (s.sprite.projectileTypeId > -1) {
                GameCanvas.projectiles.fire(this, target.getLocation().posX,
                        target.getLocation().posY, GameCanvas.angleOf(dx, dy),
                        0, 0, false,
                        this.sprite.sprite, s.sprite.projectileTypeId);
            } else if (s.sprite.projectileTypeId == -1) {
                pendingShot = true;
                this.shotTarget = target;
            }

            return true;
        }
        return false;
    }

    // Picks a random direction other than the given one.
    private static int otherDirection(int excluded) {
        int dir;
        // Draws from 0 to 2 and moves values at or above the excluded one up by one, so excluding
        // 1 maps 0, 1, 2 to 0, 2, 3.
        if ((dir = GameCanvas.randomRange(0, 2)) >= excluded) {
            dir++;
        }
        return dir;
    }

    /**
     * A blocked step schedules 3 to 5 repeats of the detour direction; a free step schedules 1 or
     * 2.
     */
    private void scheduleAction(int direction, boolean blocked) {
        if (blocked) {
            this.repeatMoves = GameCanvas.randomRange(3, 5);
        } else {
            this.repeatMoves = GameCanvas.randomRange(1, 2);
        }
        this.repeatDir = direction;
    }

    private void performAction(GameCanvas canvas, int direction) {
        executeAction(canvas, direction, canvas.planMove(this.sprite, direction, this.sprite.speed));
    }

    private void performActionWith(GameCanvas canvas, int direction, int distance) {
        executeAction(canvas, direction, canvas.planMove(this.sprite, direction, distance));
    }

    /**
     * Faces the direction, plays its walk action, commits the planned move and uses up one
     * scheduled repeat.
     */
    private void executeAction(GameCanvas canvas, int direction, int move) {
        setDirection(direction);
        int anim = getWalkAction(direction);
        setAction(this.sprite, anim, false);
        GameCanvas.applyMove(this, move);
        this.repeatMoves--;
    }

    /**
     * Scheduled repeats take precedence over the axis request. Axis 1 steps horizontally and 2
     * vertically, toward the sign of the gap, and 3 steps on both axes while facing vertically.
     * Any other axis only clears the lock.
     */
    public final void selectAction(GameCanvas canvas, int axis, int dx, int dy) {
        if (this.repeatMoves > 0) {
            this.performAction(canvas, this.repeatDir);
            return;
        }
        if (this.lockedAxis != -1) {
            axis = this.lockedAxis;
        }

        switch (axis) {
            case 1:
                if (dx > 0) {
                    int gotTo;
                    // blocked before covering a full step: lock to the other axis for a while
                    if (((gotTo = canvas.planMove(this.sprite, 3, this.sprite.speed)) & 0xFFF) < this.walkSpeed) {
                        this.lockedAxis = 2;
                        scheduleAction(otherDirection(3), true);
                        this.executeAction(canvas, this.repeatDir, gotTo);
                        return;
                    }
                    // A full step frees the axis lock again.
                    this.lockedAxis = -1;
                    scheduleAction(3, false);
                    this.executeAction(canvas, this.repeatDir, gotTo);
                    return;
                }
                int gotToLeft;
                if (((gotToLeft = canvas.planMove(this.sprite, 2, this.sprite.speed)) & 0xFFF) < this.walkSpeed) {
                    this.lockedAxis = 2;
                    scheduleAction(otherDirection(2), true);
                    this.executeAction(canvas, this.repeatDir, gotToLeft);
                    return;
                }
                this.lockedAxis = -1;
                scheduleAction(2, false);
                this.executeAction(canvas, this.repeatDir, gotToLeft);
                return;
            case 2:
                if (dy > 0) {
                    int gotTo;
                    if (((gotTo = canvas.planMove(this.sprite, 1, this.sprite.speed)) & 0xFFF) < this.walkSpeed) {
                        this.lockedAxis = 1;
                        scheduleAction(otherDirection(1), true);
                        executeAction(canvas, this.repeatDir, gotTo);
                        return;
                    }
                    this.lockedAxis = -1;
                    scheduleAction(1, false);
                    executeAction(canvas, this.repeatDir, gotTo);
                    return;
                }
                int gotToUp;
                if (((gotToUp = canvas.planMove(this.sprite, 0, this.sprite.speed)) & 0xFFF) < this.walkSpeed) {
                    this.lockedAxis = 1;
                    scheduleAction(otherDirection(0), true);
                    executeAction(canvas, this.repeatDir, gotToUp);
                    return;
                }
                this.lockedAxis = -1;
                scheduleAction(0, false);
                executeAction(canvas, this.repeatDir, gotToUp);
                return;
            case 3: {
                int gotToX;
                if (dx > 0) {
                    gotToX = canvas.planMove(this.sprite, 3, this.sprite.speed);
                } else {
                    gotToX = canvas.planMove(this.sprite, 2, this.sprite.speed);
                }

                // Both axis moves are planned and applied one after the other, so the vertical
                // plan starts from the position after the horizontal move.
                GameCanvas.applyMove(this, gotToX);

                int gotToY;
                int dirY;
                if (dy > 0) {
                    gotToY = canvas.planMove(this.sprite, 1, this.sprite.speed);
                    dirY = 1;
                } else {
                    gotToY = canvas.planMove(this.sprite, 0, this.sprite.speed);
                    dirY = 0;
                }

                this.setDirection(dirY);

                this.setAction(this.sprite, this.getWalkAction(dirY), false);

                GameCanvas.applyMove(this, gotToY);
                return;
            }
            default:
                this.lockedAxis = -1;
                return;
        }
    }

    /**
     * Steps toward the follow point with the same axis choice as chooseAxis makes without the
     * shape rule.
     */
    public final void walk(GameCanvas canvas) {

        int x = this.targetX - this.sprite.posX;
        int y = this.targetY - this.sprite.posY;

        int axis;

        if (Math.abs(x) > Math.abs(y)) {
            axis = 1;
        } else if (Math.abs(x) < Math.abs(y) || GameCanvas.randomRange(0, 1) >= 1) {
            axis = 2;
        } else {
            axis = 1;
        }

        this.selectAction(canvas, axis, x, y);
    }

    /**
     * Chooses the nearest target that is not excluded, keeping the earlier one on ties, and lets
     * checkAttack decide whether it is close enough. It returns false early when the fighter that
     * attacked it most is on its own side.
     */
    public final boolean findTargetInRange(GameCanvas canvas,
            Fighter targets[], int aType, boolean excludePlayer) {
        // Leave if we are already attacked by our own side
        Fighter attacker;
        if ((attacker = findTopAttacker()) != null
                && this.side == attacker.side) {
            return false;
        }

        int bestScore = -1;
        int bestIndex = -1;

        for (int i = 0; i < targets.length; i++) {
            int score;
            if ((score = getAttackScore(canvas, targets[i], aType)) != -1
                    && (bestScore == -1 || score < bestScore)) {
                bestScore = score;
                bestIndex = i;
            }
        }

        if (bestIndex == -1) {
            return false;
        }

        return checkAttack(canvas, targets[bestIndex],
                bestScore, aType, excludePlayer);
    }

    public final boolean isInRange(GameCanvas canvas, Fighter target, int aType, boolean excludePlayer) {
        return checkAttack(canvas, target, getAttackScore(canvas, target, aType), aType, excludePlayer);
    }

    /**
     * Type 2 compares distance with maxAtk; other types compare it with sightRange, after
     * forceAttack is cleared once the unit strays beyond maxDist from its follow point. On
     * success, unless excludePlayer is set, the target's threat becomes 2 and it is recorded as
     * the attacker.
     */
    public final boolean checkAttack(GameCanvas canvas, Fighter target,
            int distance, int aType, boolean excludePlayer) {

        if (aType == 2) {
            if (distance > this.maxAtk && !this.forceAttack) {
                return false;
            }
        } else {
            int homeDistance = GameCanvas.distance(this.sprite.posX - this.targetX,
                    this.sprite.posY - this.targetY);
            if (homeDistance > this.maxDist) {
                this.forceAttack = false;
            }

            if (distance > this.sightRange && !this.forceAttack) {
                return false;
            }
        }

        if (!excludePlayer) {
            target.threat = 2;
            this.setAttacker(target);
        }

        return true;
    }

    /**
     * Returns -1 for a null or excluded target. Type 2 measures from one body height ahead in the
     * facing direction, for example 20 pixels above the unit when facing 0 with height 20.
     */
    public final int getAttackScore(GameCanvas canvas, Fighter target,
            int aType) {
        if (target != null && !isExcluded(target)) {
            if (aType == 2) {
                // measure from the point one body length ahead in the facing direction
                int fromX = this.sprite.posX;
                int fromY = this.sprite.posY;

                switch (this.facing) {
                    case 0:
                        fromY -= this.height;
                        break;
                    case 1:
                        fromY += this.height;
                        break;
                    case 2:
                        fromX -= this.height;
                        break;
                    case 3:
                        fromX += this.height;
                        break;
                    default:
                        break;
                }

                return GameCanvas.distance(
                        fromX - target.getLocation().posX,
                        fromY - target.getLocation().posY);
            }
            return GameCanvas.distance(this.sprite.posX
                    - target.getLocation().posX, this.sprite.posY
                    - target.getLocation().posY);
        }
        return -1;
    }

    /**
     * A target is excluded when it is this unit, is removed or has a disabled sprite.
     */
    private boolean isExcluded(Fighter target) {
        if (!target.equals(this) && !target.removed
                && !target.getLocation().disabled) {
            return false;
        }
        return true;
    }

    /**
     * Mode 1 roams at random: each walking call moves the unit one speed step along its facing,
     * and a standing action only counts down. Modes 2, 5, 6, 7 and 9 follow the route table,
     * alternating at random between walking one route segment and a one-tick stand.
     */
    public final void wander(GameCanvas canvas) {
        switch (this.mode) {
            case 1:
                if (this.needNewAction) {
                    this.stepsLeft = this.chooseStateAction(GameCanvas.randomRange(0, 1));
                    this.needNewAction = false;
                    return;
                }

                if (this.stepsLeft <= 0) {
                    this.needNewAction = true;
                    return;
                }

                switch (this.actionKind) {
                    case 0:
                        GameCanvas.applyMove(this, canvas.planMove(this.sprite, this.facing, this.sprite.speed));
                        break;
                    default:
                        break;
                }

                this.stepsLeft--;
                return;

            case 2:
            case 5:
            case 6:
            case 7:
            case 9:
                if (this.route == null) {
                    return;
                }

                if (this.needNewAction) {
                    switch (GameCanvas.randomRange(0, 1)) {
                        case 0:
                            // follow the route; advanceRoute sets the distance to walk
                            this.startWalking(advanceRoute());
                            this.actionKind = 0;
                            this.needNewAction = false;
                            break;
                        case 1:
                            this.actionKind = 1;
                            this.stepsLeft = this.startStanding(GameCanvas.randomRange(0, 3));
                            this.needNewAction = false;
                            return;
                        default:
                            break;
                    }
                    return;
                }

                if (this.stepsLeft <= 0) {
                    this.needNewAction = true;
                    return;
                }

                switch (this.actionKind) {
                    case 0: {
                        int step;
                        // Steps are capped at the remaining distance, for example 7 pixels at
                        // speed 3 take 3, 3 and 1.
                        if ((step = this.getCurrentSpeed()) > this.stepsLeft) {
                            step = this.stepsLeft;
                        }
                        this.stepsLeft -= step;
                        // direction in the high bits, distance in the low 12 bits
                        GameCanvas.applyMove(this, this.facing << 12 | step);
                        return;
                    }
                    case 1:
                        // Standing on a route ends on the next call, which asks for a new action.
                        this.needNewAction = true;
                        this.stepsLeft = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private int chooseStateAction(int stateType) {
        int nAction = 0;
        switch (stateType) {
            case 0:
                nAction = this.startWalking(GameCanvas.randomRange(0, 3));
                this.actionKind = 0;
                break;
            case 1:
                nAction = this.startStanding(GameCanvas.randomRange(0, 3));
                this.actionKind = 1;
                break;
            default:
                break;
        }
        return nAction;
    }

    /**
     * Faces the given direction, plays its walk action and returns 2 to 6 steps; directions
     * outside 0 to 3 only set the facing.
     */
    private int startWalking(int useDirection) {
        int count = GameCanvas.randomRange(2, 6);

        this.setDirection(useDirection);

        switch (useDirection) {
            case 0:
                this.setAction(this.sprite, this.getWalkAction(0), false);
                break;
            case 1:
                this.setAction(this.sprite, this.getWalkAction(1), false);
                break;
            case 2:
                this.setAction(this.sprite, this.getWalkAction(2), false);
                break;
            case 3:
                this.setAction(this.sprite, this.getWalkAction(3), false);
                break;
            default:
                break;
        }

        return count;
    }

    /**
     * Returns 1 to 5 ticks after facing and standing the given way; aiState 4 or 20 changes
     * nothing and returns 0.
     */
    public final int startStanding(int newDirection) {
        if (this.aiState != 4 && this.aiState != 20) {
            int count = GameCanvas.randomRange(1, 5);
            this.setDirection(newDirection);

            switch (newDirection) {
                case 0:
                    this.setAction(this.sprite, this.getStandAction(0), false);
                    break;
                case 1:
                    this.setAction(this.sprite, this.getStandAction(1), false);
                    break;
                case 2:
                    this.setAction(this.sprite, this.getStandAction(2), false);
                    break;
                case 3:
                    this.setAction(this.sprite, this.getStandAction(3), false);
                    break;
                default:
                    break;
            }

            return count;
        }
        return 0;
    }

    /**
     * Draws nothing at all while no drop slots exist. With more than 5 seconds left the overlay is
     * steady; after that it blinks, showing only in the upper half of each countdown. Each period
     * is one shorter than the last, down to 2, for example 6, 5, 4 and so on. The overlay frame
     * advances on every drawn call either way.
     */
    public final void drawAnimated(Graphics g, int x, int y) {
        if (GameCanvas.dropSlotCount <= 0) {
            return;
        }

        if (!this.effectHidden && this.lifetime > 5) {
            this.drawEffect(g, x, y);
        } else {
            // blink faster as the remaining lifetime runs out
            if (this.blinkTick > 0) {
                this.blinkTick--;
            } else {
                this.blinkRate--;
                if (this.blinkRate < 2) {
                    this.blinkRate = 2;
                }
                this.blinkTick = this.blinkRate;
            }

            if (!this.effectHidden && this.blinkTick > this.blinkRate / 2) {
                this.drawEffect(g, x, y);
            }
        }
        this.advanceFrame();
    }

    /**
     * Counts one second per 1000 ms of game time while the sprite is a drop; at zero the drop is
     * removed through the sprite's overlay index.
     */
    public final void updateLifetime() {
        if (sprite.drawDisabled) {
            long newTime = GameCanvas.gameTime;
            if (newTime - this.lastLifeTick > 1000L) {
                this.lastLifeTick = newTime;
                this.lifetime--;
                if (this.lifetime <= 0) {
                    GameCanvas.removeDropOfUnit(this.sprite.overlayIndex);
                }
            }
        }
    }

    public final void clearFlag() {
        this.sprite.drawDisabled = false;
    }

    public void idle() {
    }

    public void onDefeated() {
    }
}
