/*
 * Holds a fighter's stats and resolves incoming attacks. receiveAttack rolls hit and critical,
 * writes damage into the current popup slot, runs the defender's resist effects and then the
 * attacker's on-hit effects on that slot, and finally applyDamage changes hp and may call die.
 * On-hit effects can add timed entries to two buff slots; tick checks these against wall-clock
 * time to apply periodic damage and expire them. drawBuffs and drawPopups render the buff icons
 * and a three-slot ring of damage numbers. A five-entry threat table records attackers and their
 * summed threat for findTopAttacker, while subclasses supply position, stats and hp changes
 * through the abstract methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Fighter {
    public byte facing = 1;
    public byte kind;
    public int heroLevel = 50;
    public int hp;
    public int defense;
    public int baseMaxHp;
    public int baseMaxMp;
    public int strength;
    public int armor;
    public int stamina;
    public int agility;
    public int attackBase;
    public byte moveSpeed = 4;
    /**
     * Percent of dealt damage healed back to this fighter by effect 110, with a minimum of 2.
     */
    public short lifeSteal;
    public short baseDefense;
    public byte baseMoveSpeed;
    public byte status = 0;
    public short lifeLeft = 0;
    public boolean hidden = false;
    public int target = -1;
    public boolean active = true;
    /**
     * Set on the attacker by receiveAttack: 1 for a normal hit, 3 for a critical.
     */
    public short hitType;
    /**
     * Percent from 0 to 100, recomputed by computeHitChance at the start of each receiveAttack.
     */
    private short hitChance;
    /**
     * attackers and scores are parallel arrays. Only the first attackerCount entries count; later
     * slots may keep stale references.
     */
    public Fighter[] attackers = new Fighter[5];
    private short[] scores = new short[5];
    private short attackerCount = 0;
    /**
     * The amount this fighter adds to a target's score when the target's setAttacker records it.
     */
    public short threat = 0;
    public byte side;
    public Fighter owner;
    public boolean removed = false;
    public boolean guarding = false;
    /**
     * Per buff slot: [0] is the remaining periods and [1] the millisecond time the current period
     * started, compared against tick's currentTime.
     */
    public long[][] buffTimes = new long[2][2];
    /**
     * Per slot: [0] effect id (0 means empty), [1] amount applied each period, [2] icon, [3] bob
     * offset, [4] bob limit, [5] bob direction.
     */
    public short[][] buffs = new short[2][6];
    private short[] buffIcons = new short[2];
    /**
     * The popup arrays form a ring of three slots indexed by popupIndex. The attack code writes a
     * slot before addPopup advances the index.
     */
    public int[] damageValues = new int[3];
    public int[] popupActive = new int[3];
    public int[] popupCrit = new int[3];
    public int popupIndex;
    /**
     * Scales this fighter's damage as an attacker, applied after the random 80 to 100 percent
     * factor.
     */
    public int multiplier = 1;
    public int[] popupFrame = new int[3];
    public int[] popupTimer = new int[3];
    /**
     * One row per popup frame: first the number of draws the frame lasts, then the height
     * subtracted from the popup's y. The number rises from 1 to 25 over seven frames.
     */
    public static byte[][] frameTable = {{1, 1}, {1, 5}, {1, 9}, {2, 13}, {1, 18}, {2, 22}, {2, 25}};
    private int[] popupX = new int[3];
    private int[] popupY = new int[3];
    /**
     * Shared scratch buffer used only to count the digits of a damage value; it is emptied right
     * after each use.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    public Vector contacts = new Vector();
    public int lastIndex = -1;
    public int maxIndex = -1;
    public int defaultIndex = -1;
    public int cursor = -1;
    public int selected = -1;
    public int maxLevel = -1;
    public int lastSelected = -1;

    public final void setAttacker(Fighter fighter) {
        int index;
        if ((index = indexOfAttacker(fighter)) != -1) {
            // A known attacker accumulates threat in its existing slot.
            this.scores[index] += fighter.threat;
        } else if (this.attackerCount >= 5) {
            // With the table full, the first slot whose score is below the new threat is replaced:
            // scores {10, 3, 8, 6, 9} and threat 5 replace slot 1. If no score is lower, the
            // attacker is ignored.
            for (int i = 0; i < 5; i++) {
                if (fighter.threat > this.scores[i]) {
                    this.attackers[i] = fighter;
                    this.scores[i] = fighter.threat;
                    return;
                }
            }
        } else {
            this.attackers[this.attackerCount] = fighter;
            this.scores[this.attackerCount] = fighter.threat;
            this.attackerCount++;
        }
    }

    public final int indexOfAttacker(Fighter fighter) {
        // Matches by equals over the first attackerCount slots and returns -1 when absent.
        for (int i = 0; i < this.attackerCount; i++) {
            if (this.attackers[i].equals(fighter)) {
                return i;
            }
        }
        return -1;
    }

    public final void removeAttackerAt(int i) {
        // Shifts later entries one slot left. For the last slot, index 4, there is nothing to
        // shift and only the count drops.
        if (i < 4) {
            System.arraycopy(this.attackers, i + 1, this.attackers, i, 5 - i - 1);
            System.arraycopy(this.scores, i + 1, this.scores, i, 5 - i - 1);
        }
        this.attackerCount--;
    }

    public final Fighter findTopAttacker() {
        // Starting at 0 means only a positive score can win, and ties keep the earlier slot.
        // Removed attackers are pruned during the same scan.
        short topScore = 0;
        int topIndex = -1;
        int i = 0;
        while (i < this.attackerCount) {
            if (this.attackers[i].removed) {
                // removal shifts the next attacker into slot i
                removeAttackerAt(i);
                continue;
            }
            if (topScore < this.scores[i]) {
                topScore = this.scores[i];
                topIndex = i;
            }
            i++;
        }
        if (topIndex < 0) {
            return null;
        }
        return this.attackers[topIndex];
    }

    public final void clearAttackers() {
        // Only the count is reset; old references stay in the array until overwritten.
        this.attackerCount = 0;
    }

    public final void setStatus(int value) {
        this.status = (byte) value;
    }

    public final void receiveAttack(GameCanvas canvas, Fighter attacker) {
        computeHitChance(attacker);
        int roll;
        // A roll above hitChance misses and stores 0 damage, which drawPopups shows as the first
        // magic icon. No effects or hp change follow.
        if ((roll = GameCanvas.randomRange(0, 100)) > this.hitChance) {
            this.damageValues[this.popupIndex] = 0;
            return;
        }
        // The same roll decides the critical: below the attacker's crit chance is critical. So
        // when crit chance exceeds hitChance, every hit is critical.
        if (roll >= attacker.getCritChance()) {
            attacker.hitType = 1;
            this.popupCrit[this.popupIndex] = 0;
        } else {
            attacker.hitType = 3;
            this.popupCrit[this.popupIndex] = 1;
        }
        switch (attacker.hitType) {
            case 1:
                // Damage is attack minus defense, times a random 80 to 100 percent, times
                // multiplier. With integer division, attack 50, defense 20, factor 90 and
                // multiplier 1 give 27.
                this.damageValues[this.popupIndex] = (attacker.getAttackBase() - getDefense()) * GameCanvas.randomRange(80, 100) / 100 * attacker.multiplier;
                break;
            case 3:
                int damage;
                int neutral = (damage = (attacker.getAttackBase() - getDefense()) * GameCanvas.randomRange(80, 100) / 100) * attacker.multiplier;
                // Scales the same base by getCritDamage percent, so 27 at 150 gives 40, and also
                // starts a screen shake and fade.
                this.damageValues[this.popupIndex] = neutral * attacker.getCritDamage() / 100;
                this.popupCrit[this.popupIndex] = 1;
                GameCanvas.startShake(3);
                GameCanvas.startFade(4, GameCanvas.TRANSITION_IMAGE);
                break;
        }
        // Zero or negative damage becomes a random value from 1 to the attacker's heroLevel / 5 +
        // 1; for a level-50 attacker that bound is 11.
        if (this.damageValues[this.popupIndex] <= 0) {
            this.damageValues[this.popupIndex] = GameCanvas.randomRange(1, attacker.heroLevel / 5 + 1);
        }
        // Resists run first and may lower or zero the slot. Attacker effects then read the updated
        // value, and since only a negative value stops them, a resisted 0 still lets them run.
        applyOwnResists(canvas, attacker, this.damageValues[this.popupIndex]);
        applyAttackerEffects(canvas, attacker, this.damageValues[this.popupIndex]);
        // Only critical hits on a Combatant switch its animation.
        if (this.popupCrit[this.popupIndex] == 1 && (this instanceof Combatant)) {
            ((Combatant) this).setAnim(1, 2, true);
        }
        // Applies whatever the effects left in the slot, including additions from effects 25 and
        // 108.
        applyDamage(this.damageValues[this.popupIndex]);
    }

    public final void applyDamage(int amount) {
        // Also writes the popup slot, so heals passed as negative values, as effect 110 does, show
        // as negative popups.
        this.damageValues[this.popupIndex] = amount;
        if (this.hp >= 0) {
            // For side 1, a pending melee-hit flag on the player is consumed and reported with
            // this slot's critical state. Any other side gives the player 1 MP.
            if (this.side == 1) {
                if (GameCanvas.player.meleeHit) {
                    GameCanvas.player.meleeHit = false;
                    if (this.popupCrit[this.popupIndex] == 1) {
                        GameCanvas.player.updateTick(true);
                    } else {
                        GameCanvas.player.updateTick(false);
                    }
                }
            } else {
                GameCanvas.player.addMp(1);
            }
            // changeHp gets the negated amount, so a negative amount reaches it as a positive
            // change. hp is then capped at getMaxHpCap.
            changeHp(-this.damageValues[this.popupIndex]);
            if (this.hp > getMaxHpCap()) {
                this.hp = getMaxHpCap();
            }
        }
        // hp is clamped to 0 before die. If this fighter's location equals the player's actor, a
        // pause is requested.
        if (this.hp <= 0) {
            this.hp = 0;
            die();
            if (getLocation().equals(GameCanvas.player.actor)) {
                GameCanvas.pauseRequested = true;
            }
        }
    }

    private void applyAttackerEffects(GameCanvas canvas, Fighter attacker, int damage) {
        if (damage < 0) {
            return;
        }
        for (int i = 0; i < attacker.getHitEffectCount(); i++) {
            applySkillEffect(canvas, attacker, attacker.getHitEffectId(i), damage, attacker.getHitEffectValue(i));
        }
    }

    private void applyOwnResists(GameCanvas canvas, Fighter attacker, int dmg) {
        // Resists run only for positive damage.
        if (dmg <= 0) {
            return;
        }
        for (int i = 0; i < getHitEffectCount(); i++) {
            applyResist(getHitEffectId(i), getHitEffectValue(i));
        }
    }

    public abstract int getHitEffectCount();

    public abstract int getHitEffectId(int n);

    public abstract int getHitEffectValue(int n);

    public static boolean isKnockbackImmune(Combatant combatant) {
        // True for Combatant state 4 or 20, or aiState 15 or 16. Effects 106 and 113 skip
        // knockback in these states.
        return combatant.state == 4 || combatant.state == 20 || combatant.aiState == 16 || combatant.aiState == 15;
    }

    private void applySkillEffect(GameCanvas canvas, Fighter attacker, int skillId, int dmgBase, int level) {
        // One roll from 0 to 100 serves every chance-based case below. Cases 1 to 3 draw their own
        // extra roll.
        int roll = GameCanvas.randomRange(0, 100);
        switch (skillId) {
            case 1:
                // Cases 1 to 3 give hits not already critical a second crit chance, raised by the
                // skill's stat value. Their roll ranges shrink from 100 to 80 to 60, so a
                // threshold of 30 is likelier in the later cases.
                if (this.popupCrit[this.popupIndex] == 0 && GameCanvas.randomRange(0, 100) < attacker.getCritChance() + TickTimer.getStatValue(skillId, level)) {
                    dmgBase = dmgBase * attacker.getCritDamage() / 100;
                    this.popupCrit[this.popupIndex] = 1;
                }
                this.damageValues[this.popupIndex] = dmgBase;
                break;
            case 2:
                if (this.popupCrit[this.popupIndex] == 0) {
                    if (GameCanvas.randomRange(0, 80) < attacker.getCritChance() + TickTimer.getStatValue(skillId, level)) {
                        dmgBase = dmgBase * attacker.getCritDamage() / 100;
                        this.popupCrit[this.popupIndex] = 1;
                    }
                }
                this.damageValues[this.popupIndex] = dmgBase;
                break;
            case 3:
                if (this.popupCrit[this.popupIndex] == 0 && GameCanvas.randomRange(0, 60) < attacker.getCritChance() + TickTimer.getStatValue(skillId, level)) {
                    dmgBase = dmgBase * attacker.getCritDamage() / 100;
                    this.popupCrit[this.popupIndex] = 1;
                }
                // Only critical hits from a Player2 attacker shake the screen.
                if (this.popupCrit[this.popupIndex] == 1 && (attacker instanceof Player2)) {
                    GameCanvas.startShake(2);
                }
                this.damageValues[this.popupIndex] = dmgBase;
                break;
            case 4:
                if (dmgBase <= 0) {
                    return;
                }
                int recoverHp;
                // recoverHp is damage times (level * 6 + 18) percent, at least 1, so 40 damage at
                // level 2 gives 12. Stored as a buff amount, tick passes it to applyDamage every
                // 2000 ms; buff 105 is also added.
                if ((recoverHp = dmgBase * (level * 6 + 18) / 100) < 1) {
                    recoverHp = 1;
                }
                addBuff(4, recoverHp, 5, 5);
                addBuff(105, 0, 7, 3);
                break;
            case 5:
                // The slow applies only when addBuff actually adds effect 5, halving moveSpeed
                // through slowBy. A repeat while effect 5 is present does nothing, and tick
                // restores speed on expiry.
                if (roll < level * 5 + 65 && addBuff(5, 0, 4, 5)) {
                    slowBy(this.moveSpeed >> 1);
                }
                break;
            case 6:
                if (dmgBase <= 0 || level <= 0) {
                    return;
                }
                int recoverMp;
                // 30 percent of damage, at least 1, stored under effect id 4 like case 4. addBuff
                // refuses an id already present, so this does nothing while case 4's buff is
                // active.
                if ((recoverMp = dmgBase * 30 / 100) < 1) {
                    recoverMp = 1;
                }
                addBuff(4, recoverMp, 5, 5);
                break;
            case 7:
                // Same slow as case 5, but the chance comes from TickTimer's stat value, and level
                // 0 never triggers.
                if (level <= 0 || roll >= TickTimer.getStatValue(skillId, level) || !addBuff(5, 0, 4, 5)) {
                    break;
                }
                slowBy(this.moveSpeed >> 1);
                break;
            case 25:
                // Adds the incoming damage again, doubling the slot when nothing else changed it.
                this.damageValues[this.popupIndex] += dmgBase;
                break;
            case 26:
                // A buff with no amount, icon 0, lasting 4 + 2 * level periods.
                addBuff(26, 0, 0, 4 + level * 2);
                break;
            case 104:
                if (roll < level * 5 + 25) {
                    addBuff(104, 0, 6, 3);
                }
                break;
            case 105:
                int chance;
                // Combatant targets get a level * 5 + 15 percent chance; any other target uses the
                // raw level as the percent.
                if (this instanceof Combatant) {
                    chance = level * 5 + 15;
                } else {
                    chance = level;
                }
                if (roll < chance) {
                    addBuff(105, 0, 7, 2);
                }
                break;
            case 106:
                if (this instanceof Combatant) {
                    Combatant self = (Combatant) this;
                    if (isKnockbackImmune(self)) {
                        break;
                    }
                }
                // Knockback at level * 5 + 45 percent, unless the target is a Combatant in an
                // immune state.
                if (roll < level * 5 + 45) {
                    canvas.applyKnockback(attacker, this);
                }
                break;
            case 107:
                if (roll < level * 5 + 20) {
                    addBuff(107, 0, 9, 3);
                }
                break;
            case 108:
                int extra;
                // Adds a share of the target's own defense: defense 30 at level 1 adds 30 * 30 /
                // 100 = 9.
                extra = (this.getDefense() * (level * 10 + 20)) / 100;
                this.damageValues[this.popupIndex] += extra;
                break;
            case 109:
                int bleed;
                // Bleed is 10 percent of damage, at least 1. A Player2 attacker has a flat 40
                // percent chance, others level * 5 + 35. An existing bleed gets the amount added
                // instead of a new slot.
                if (attacker instanceof Player2) {
                    bleed = dmgBase * 10 / 100;
                    if (roll < 40) {
                        if (bleed < 1) {
                            bleed = 1;
                        }
                        addBuff(109, bleed, 11, 5);
                    }
                    break;
                } else if (roll < level * 5 + 35) {
                    int bleedAmount;
                    if ((bleedAmount = dmgBase * 10 / 100) < 1) {
                        bleedAmount = 1;
                    }
                    addBuff(109, bleedAmount, 11, 5);
                }
                break;
            case 110:
                // level is reused to hold the heal: lifeSteal percent of damage, at least 2. It is
                // applied to the attacker as negative damage, with a popup half its height above
                // it.
                if ((level = attacker.lifeSteal * dmgBase / 100) < 2) {
                    level = 2;
                }
                attacker.applyDamage(-level);
                attacker.addPopup(-2, -(attacker.getHeight() >> 1));
                break;
            case 111:
                break;
            case 113:
                if (this instanceof Combatant) {
                    if (isKnockbackImmune((Combatant) this)) {
                        break;
                    }
                }
                // Unlike 106, this knockback has no roll.
                canvas.applyKnockback(attacker, this);
                break;
            case 114:
                addBuff(105, 0, 7, 3);
                break;
        }
    }

    private void applyResist(int skillId, int level) {
        int roll = GameCanvas.randomRange(0, 100);
        switch (skillId) {
            case 112:
                if (this instanceof Player2) {
                    // Player2 targets reduce damage by level percent, so level 20 turns 50 into
                    // 40, floored at 0. Other targets block it fully at a level * 4 + 16 percent
                    // chance.
                    this.damageValues[this.popupIndex] = this.damageValues[this.popupIndex] * (100 - level) / 100;
                    if (this.damageValues[this.popupIndex] < 0) {
                        this.damageValues[this.popupIndex] = 0;
                    }
                } else if (roll < level * 4 + 16) {
                    this.damageValues[this.popupIndex] = 0;
                }
                break;
        }
    }

    public final void applySkill(GameCanvas canvas, Fighter attacker, int skillId, int damage, int level) {
        applySkillEffect(canvas, attacker, skillId, damage, level);
    }

    public final void tick(long currentTime) {
        // beginBuffUpdate runs first, then each slot with periods left gets tickBuff on every
        // call.
        beginBuffUpdate();
        for (int i = 0; i < this.buffTimes.length; i++) {
            if (this.buffTimes[i][0] > 0) {
                tickBuff(this.buffs[i][0]);
                // currentTime must use the same clock as System.currentTimeMillis, which addBuff
                // stores. Once more than the effect's period has passed, one period is consumed
                // and the start time reset.
                if (currentTime - this.buffTimes[i][1] > buffPeriod(this.buffs[i][0])) {
                    long[] timer = this.buffTimes[i];
                    timer[0] = timer[0] - 1;
                    this.buffTimes[i][1] = currentTime;
                    // A positive amount is applied as damage, with a popup at the location offset
                    // up by the fighter's height.
                    if (this.buffs[i][1] > 0) {
                        applyDamage(this.buffs[i][1]);
                        addPopup(getLocation().posX + 0, (getLocation().posY + 0) - getHeight());
                    }
                }
            } else {
                // Expired slots are cleared on every call, restoring speed when the slot held the
                // slow effect 5.
                if (this.buffs[i][0] == 5) {
                    restoreSpeed();
                }
                buffs[i][0] = 0;
                buffs[i][1] = 0;
                buffs[i][2] = 0;
                buffs[i][3] = 0;
                buffs[i][4] = 0;
                buffs[i][5] = 0;
            }
        }
    }

    private static int buffPeriod(int skillId) {
        // Bleed (109) and effect 4 fire every 2000 ms; all others every 1000 ms.
        if (skillId == 109) {
            return 2000;
        }
        if (skillId == 4) {
            return 2000;
        }
        return 1000;
    }

    private int findBuffSlot(int skillId) {
        for (int i = 0; i < 2; i++) {
            if (this.buffs[i][0] == skillId) {
                return i;
            }
        }
        return -1;
    }

    private boolean addBuff(int effect, int amount, int icon, int ticks) {
        int index = findBuffSlot(effect);
        // Bleed stacks by adding to the existing amount without renewing its periods. Any other
        // effect already present is refused with false.
        if (effect == 109 && index > -1) {
            buffs[index][1] += amount;
            return true;
        }
        if (index != -1) {
            return false;
        }
        boolean full = true;
        int slot = 0;
        for (int i = 0; i < 2; i++) {
            if (this.buffs[i][0] == 0) {
                slot = i;
                full = false;
                break;
            }
        }
        // With both slots full, slot 0 is overwritten, and speed is restored first if it held the
        // slow effect.
        if (full && buffs[0][0] == 5) {
            restoreSpeed();
        }
        this.buffs[slot][0] = (short) effect;
        this.buffs[slot][1] = (short) amount;
        this.buffs[slot][2] = (short) icon;
        this.buffs[slot][3] = 0;
        // The bob animation starts at offset 0, climbing, with limit 4.
        this.buffs[slot][4] = 4;
        this.buffs[slot][5] = 0;
        this.buffTimes[slot][0] = ticks;
        // Period timing starts from wall-clock time, not from tick's currentTime.
        this.buffTimes[slot][1] = System.currentTimeMillis();
        return true;
    }

    public final void clearBuffs() {
        for (int i = 0; i < this.buffTimes.length; i++) {
            this.buffTimes[i][0] = 0;
            this.buffTimes[i][1] = 0;
            this.buffs[i][0] = 0;
            this.buffs[i][1] = 0;
            this.buffs[i][2] = 0;
            this.buffs[i][3] = 0;
            this.buffs[i][4] = 0;
            this.buffs[i][5] = 0;
        }
    }

    public final void drawBuffs(Graphics g, int offsetX, int offsetY) {
        int x = offsetX + getLocation().posX;
        int y = offsetY + getLocation().posY;
        int iconCount = 0;
        short[] icons = this.buffIcons;
        // Icons of occupied slots are gathered into a compact list so they can be centered: with
        // two icons, the first sits 9 left of x and the second at x.
        for (int i = 0; i < 2; i++) {
            if (this.buffs[i][0] != 0) {
                icons[iconCount] = this.buffs[i][2];
                iconCount++;
            }
        }
        for (int i = 0; i < iconCount; i++) {
            // The bob offset climbs to 5, past the limit of 4, then falls to -1 and turns again;
            // half of it lifts the icon.
            int iconY = y - getHeight() - 9 - this.buffs[i][3] / 2;
            if (this.buffs[i][5] == 0) {
                this.buffs[i][3] = (short) (this.buffs[i][3] + 1);
                if (this.buffs[i][3] > this.buffs[i][4]) {
                    this.buffs[i][5] = 1;
                }
            } else {
                this.buffs[i][3] = (short) (this.buffs[i][3] - 1);
                if (this.buffs[i][3] < 0) {
                    this.buffs[i][5] = 0;
                }
            }
            // Effect 105's icon also switches its transform value while the halved offset is 1 or
            // 2.
            if (this.buffs[i][0] == 105) {
                int transform = 0;
                if (this.buffs[i][3] / 2 == 1) {
                    transform = 8192;
                } else if (this.buffs[i][3] / 2 == 2) {
                    transform = 16384;
                }
                GameCanvas.getInstance().drawStatusIcon(g, icons[i], (x - ((iconCount * 9) / 2)) + (i * 9), iconY, transform);
            } else {
                GameCanvas.getInstance().drawStatusIcon(g, icons[i], (x - ((iconCount * 9) / 2)) + (i * 9), iconY, 0);
            }
        }
    }

    private void computeHitChance(Fighter attacker) {
        // Accuracy minus evasion, clamped to 0..100, so 90 against 20 gives 70.
        this.hitChance = (short) (attacker.getAccuracy() - getEvasion());
        if (this.hitChance < 0) {
            this.hitChance = 0;
        } else if (this.hitChance > 100) {
            this.hitChance = 100;
        }
    }

    public final void addPopup(int px, int py) {
        // Reuses the current slot, keeping its damage value and crit flag, so damage must be
        // written before this call. The index then wraps 0, 1, 2, 0.
        this.popupActive[this.popupIndex] = 1;
        this.popupFrame[this.popupIndex] = 0;
        this.popupTimer[this.popupIndex] = frameTable[0][0];
        // The position gets a small random jitter so repeated popups do not overlap exactly.
        this.popupX[this.popupIndex] = px + GameCanvas.randomRange(-2, 3);
        this.popupY[this.popupIndex] = py + GameCanvas.randomRange(-2, 0);
        this.popupIndex = this.popupIndex + 1;
        if (this.popupIndex > 2) {
            this.popupIndex = 0;
        }
    }

    public final void drawPopups(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < 3; i++) {
            if (this.popupActive[i] == 1) {
                // h is the current frame's rise. digits is the decimal length minus one, with the
                // minus sign counted for negatives.
                byte h = frameTable[this.popupFrame[i]][1];
                textBuffer.append(this.damageValues[i]);
                int digits = textBuffer.length() - 1;
                textBuffer.setLength(0);
                // 0 draws the first magic icon and -1 the second. Other negatives draw their
                // magnitude with different drawNumber settings, offset by the fighter's location;
                // critical hits use setting 4 and normal hits 1.
                if (this.damageValues[i] == 0) {
                    Sprite2.setClip(g, ((this.popupX[i] - offsetX) - (GameCanvas.getInstance().magicIcons[0].getWidth() >> 1)), ((this.popupY[i] - offsetY) - h), GameCanvas.getInstance().magicIcons[0].getWidth(), GameCanvas.getInstance().magicIcons[0].getHeight());
                    Sprite2.drawImageTransformed(g, GameCanvas.getInstance().magicIcons[0], 0, this.popupX[i] - offsetX, (this.popupY[i] - offsetY) - h, 17);
                } else if (this.damageValues[i] < 0) {
                    if (this.damageValues[i] == -1) {
                        Sprite2.setClip(g, ((this.popupX[i] - offsetX) - (GameCanvas.getInstance().magicIcons[1].getWidth() >> 1)), ((this.popupY[i] - offsetY) - h), GameCanvas.getInstance().magicIcons[1].getWidth(), GameCanvas.getInstance().magicIcons[1].getHeight());
                        Sprite2.drawImageTransformed(g, GameCanvas.getInstance().magicIcons[1], 0, this.popupX[i] - offsetX, (this.popupY[i] - offsetY) - h, 17);
                    } else {
                        GameCanvas.dialogScreen.drawNumber(g, -this.damageValues[i], (getLocation().posX + (this.popupX[i] - offsetX)) - (((digits + 1) * 6) >> 1), (getLocation().posY + (this.popupY[i] - offsetY)) - h, 1, 8);
                    }
                } else if (this.popupCrit[i] == 1) {
                    GameCanvas.dialogScreen.drawNumber(g, this.damageValues[i], (this.popupX[i] - offsetX) - ((digits * 10) >> 1), (this.popupY[i] - offsetY) - h, 4, 0);
                } else {
                    GameCanvas.dialogScreen.drawNumber(g, this.damageValues[i], (this.popupX[i] - offsetX) - ((digits * 10) >> 1), (this.popupY[i] - offsetY) - h, 1, 0);
                }
                // popupTimer counts down one per draw. At 0, the next frame loads its count; after
                // the last frame, the slot turns inactive (-1) and its crit flag resets.
                if (this.popupTimer[i] == 0) {
                    int[] frames = this.popupFrame;
                    frames[i] = frames[i] + 1;
                    if (this.popupFrame[i] >= frameTable.length) {
                        this.popupActive[i] = -1;
                        this.popupCrit[i] = 0;
                        continue;
                    }
                    this.popupTimer[i] = frameTable[this.popupFrame[i]][0];
                }
                this.popupTimer[i] = this.popupTimer[i] - 1;
            }
        }
    }

    public final void addContact(Sprite3 sprite) {
        // Duplicates, judged by equals, are ignored.
        if (!hasContact(sprite)) {
            this.contacts.addElement(sprite);
        }
    }

    public final void removeContactAt(int i) {
        this.contacts.removeElementAt(i);
    }

    public final void removeContact(Sprite3 sprite) {
        // Removes only the first match.
        for (int i = 0; i < this.contacts.size(); i++) {
            if (this.contacts.elementAt(i).equals(sprite)) {
                this.contacts.removeElementAt(i);
                return;
            }
        }
    }

    public final boolean hasContact(Sprite3 sprite) {
        for (int i = 0; i < this.contacts.size(); i++) {
            if (sprite.equals(this.contacts.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    // --- Abstract methods ---
    public abstract void setAction(Sprite3 sprite, int action, boolean replay);
    /**
     * applyDamage compares it with the player's actor, and drawBuffs and tick read its posX and
     * posY.
     */
    public abstract Sprite3 getLocation();
    public abstract void moveByX(int dx);
    public abstract void moveByY(int dy);
    public abstract int getX();
    public abstract int getY();
    public abstract void setPosition(int x, int y);
    public abstract int getHurtAction();
    public abstract int getHeight();
    public abstract void restoreSpeed();
    public abstract void slowBy(int value);
    public abstract void setStatusLevel(int level);
    public abstract void tickBuff(int buffEffect);
    public abstract void beginBuffUpdate();
    public abstract void changeHp(int amount);
    public abstract int getMaxHp();
    public abstract void die();
    public abstract int getMaxHpCap();
    public abstract int getAttackBase();
    public abstract int getDefense();
    public abstract int getCritChance();
    public abstract int getCritDamage();
    public abstract int getAccuracy();
    public abstract int getEvasion();
    public abstract int getFollowX();
    public abstract int getFollowY();
    public abstract int getSpeedValue();
}
