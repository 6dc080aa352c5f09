import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static DialogScreen hud;
    public static int ITEM_URL_TWO = 7;
    public static String statusText = "";
    public static byte[] bufferBytes = new byte[5];
    public static long gameTime;
    public static boolean mapMode = false;
    public static boolean forceNextAction;
    public static boolean keyConsumed;
    public static Player2 battle;
    public static StatApplier physics;
    private Fighter lastAttacker;
    public static Sprite3 hero2;

    public Image[] itemIcons = new Image[6];
    public Image[] mpIcons = new Image[3];
    public Image[] skillIcons = new Image[13];
    public Image statusIcon;
    public static Image cachedImage;
    public String noticeText;
    public boolean noticeVisible;
    public long noticeTime;
    public int noticeStartX;
    private int noticeX = 0;

    // Scrolls a hint bar from right to left across the bottom of the screen.
    private void drawNotice(Graphics graphics) {
        long elapsed = 0L;
        if (gameTime - this.noticeTime > 200000L) {
            noticeVisible = true;
            noticeTime = gameTime;
            noticeText = getRandomHint();
            noticeX = 240;
            noticeStartX = -(Gfx.stringWidth(noticeText) + 10);
        }
        if (noticeVisible && noticeText != null) {
            this.noticeX--;
            if (this.noticeX < this.noticeStartX) {
                this.noticeVisible = false;
            }
            int barHeight = Gfx.fontHeight + 8;
            int barY = 320 - barHeight - 34;
            Sprite2.setClip(graphics, 0, barY, 240, barHeight);
            Gfx.fillRect(graphics, 1, barY + 1, 238, barHeight - 2, -2656);
            graphics.setColor(11579565);
            graphics.fillRect(1, barY + 1, 238, 1);
            graphics.fillRect(1, barY + barHeight - 2, 238, 1);
            graphics.setColor(0);
            graphics.drawRect(0, barY, 239, barHeight - 1);
            Gfx.drawAlignedText(graphics, noticeText, 0, 0, 0 + this.noticeX, barY, 0, barHeight, 0, 6);
            return;
        }
    }

    public final void drawItemIcon(Graphics graphics, int column, int x, int y, int iconIndex) {
        graphics.setClip(x + 1, y + 1, 14, 14);
        if (itemIcons[iconIndex] == null) {
            itemIcons[iconIndex] = loadImage(new StringBuffer().append("/itemicon_").append(iconIndex).append(".png").toString());
        }
        Sprite2.drawImageTransformed(graphics, itemIcons[iconIndex], 0, x - column * 16, y, 20);
    }

    public final void drawClippedIcon(Graphics graphics, int offset, int x, int y, int width, int height, int iconIndex) {
        graphics.setClip(x + 1, y + 1, width - 2, height - 2);
        Sprite2.drawImageTransformed(graphics, itemIcons[iconIndex], 0, x - offset * width, y, 20);
    }

    public static void drawPortrait(Graphics graphics, int x, int y, int frame, int flags) {
        if (cachedImage != null) {
            Sprite2.drawImageTransformed(graphics, cachedImage, frame, x, y, flags);
        }
    }

    public final void drawSkillIcon(Graphics graphics, int index, int x, int y) {
        if (skillIcons[index] == null) {
            skillIcons[index] = loadImage(new StringBuffer().append("/b/b").append(index + 1).append(".png").toString());
        }
        Sprite2.setFullClip(graphics);
        Sprite2.drawImageTransformed(graphics, skillIcons[index], 0, x, y, 33);
    }

    public final void drawMpIcon(Graphics graphics, int index, int x, int y) {
        if (mpIcons[index] == null) {
            mpIcons[index] = loadImage(new StringBuffer().append("/mp").append(index).append(".png").toString());
        }
        Sprite2.drawImageTransformed(graphics, mpIcons[index], 0, x + 3, y, 3);
    }

    public final void drawStatusIcon(Graphics graphics, int index, int x, int y, int flags) {
        if (statusIcon == null) {
            statusIcon = loadImage("/status_icon.png");
        }
        // The status sheet holds 9x9 icons, five per row.
        Sprite2.drawFrame(graphics, statusIcon, (index % 5) * 9, (index / 5) * 9, 9, 9, flags, x, y);
    }

    public static Fighter[] allies;
    public static Combatant[] enemyUnits;
    public static Launcher projectiles;
    public static short[] indexList;
    public static int indexCapacity;
    public static int indexCount;
    public static short[][][] aiTable;
    private static int[] pendingLevels;
    private static int pendingSlot;
    public static short[] activeSlots;
    public static int activeCount2;
    public static boolean actionDone;
    public static boolean revivePending;
    public static int reviveTimer;
    public static int latestVersion;

    private static void appendIndex(int value) {
        if (indexCount >= indexCapacity) {
            short[] newArray = new short[indexCount + 5];
            System.arraycopy(indexList, 0, newArray, 0, indexCount);
            indexList = new short[indexCount + 5];
            indexList = newArray;
            indexCapacity = indexCount + 5;
        }
        indexList[indexCount] = (short) value;
        indexCount++;
    }

    private static void resetIndexList() {
        indexList = null;
        indexList = new short[5];
        indexCapacity = 5;
        indexCount = 0;
    }

    public static void clearSelectedFlags() {
        if (enemyUnits == null) {
            return;
        }
        for (int i = 0; i < enemyUnits.length; ++i) {
            enemyUnits[i].highlighted = false;
        }
    }

    private static void clearAttackFlags() {
        if (enemyUnits == null) {
            return;
        }
        for (int i = 0; i < enemyUnits.length; ++i) {
            enemyUnits[i].hitMarked = false;
        }
    }

    public static int angleBetween(Sprite3 from, Sprite3 to) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        int base = distance(dx, dy);
        int quadrant = signQuadrant(dx, dy);
        int angle = Gfx.atanAngle(base, dy);
        switch (quadrant) {
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
            default:
                break;
        }
        return angle;
    }

    public static int angleOf(int dx, int dy) {
        int base = distance(dx, dy);
        int quadrant = signQuadrant(dx, dy);
        int angle = Gfx.atanAngle(base, dy);
        switch (quadrant) {
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
            default:
                break;
        }
        return angle;
    }

    public static Sprite2 getPlayerFrames() {
        return Sprite3.sprites[Player2.partnerSlot].sprite;
    }

    private static Sprite2 getHeroFrames() {
        return hero2.sprite;
    }

    private static void spawnUnits(int count, short[] ids) {
        enemyUnits = new Combatant[count];
        projectiles.prepare(getPlayerFrames(), 0, true, true);
        projectiles.reset();
        for (int i = 0; i < enemyUnits.length; ++i) {
            Sprite3 sprite;
            (sprite = Sprite3.sprites[ids[i]]).looping = true;
            sprite.overlayIndex = (short) i;
            if (sprite.data != null && (sprite.data[0] == 17 || sprite.data[0] == 18 || sprite.data[0] == 19)) {
                enemyUnits[i] = new Soldier(sprite, sprite.data[0]);
                enemyUnits[i].ownerMode = 1;
                enemyUnits[i].sprite.data[1] = (short) Math.abs(enemyUnits[i].sprite.data[1] + 1);
            } else {
                enemyUnits[i] = new Combatant(sprite);
                enemyUnits[i].kind2 = 2;
                enemyUnits[i].ownerMode = 1;
                // A negative stat row marks a special unit.
                if (enemyUnits[i].sprite.data[1] < 0) {
                    enemyUnits[i].state = 4;
                    enemyUnits[i].sprite.data[1] = (short) Math.abs(enemyUnits[i].sprite.data[1] + 1);
                }
            }
            enemyUnits[i].sprite.priority = 2;
            enemyUnits[i].setDirection(sprite.actionId % 4);
            enemyUnits[i].setStartPosition(sprite.posX, sprite.posY);
            enemyUnits[i].setMode(sprite.data[0]);
            enemyUnits[i].setSpeed(sprite.data[2]);
            enemyUnits[i].setMoveX(sprite.data[5]);
            enemyUnits[i].setMoveY(sprite.data[6]);
            enemyUnits[i].conditions = (short[][]) null;
            enemyUnits[i].actions = (short[][]) null;
            enemyUnits[i].moves = (short[][]) null;
            enemyUnits[i].attacks = (short[][]) null;
            enemyUnits[i].lastIndex = -1;
            enemyUnits[i].maxIndex = -1;
            enemyUnits[i].defaultIndex = -1;
            enemyUnits[i].cursor = -1;
            enemyUnits[i].selected = -1;
            enemyUnits[i].maxLevel = -1;
            enemyUnits[i].lastSelected = -1;
            physics.apply(enemyUnits[i], Combatant.pickRandomSpan(), sprite.data[1]);
            int bonus = GameCanvas.battle.bonusRate(Player2.expNeeded(enemyUnits[i].moveX));
            byte mode = enemyUnits[i].mode;
            if (enemyUnits[i].kind2 == 9 && (bonus < 0 || bonus > 0 && mode != 9 && mode != 17)) {
                GameCanvas.battle.expToCrit = enemyUnits[i];
            }
            enemyUnits[i].applyClip();
            enemyUnits[i].setCode(enemyUnits[i].sprite.actionId);
            assignShapes(enemyUnits[i], sprite.data[4]);
            checkUnitTrigger(enemyUnits[i]);
        }
        StatApplier.rowsA = (short[][]) null;
        StatApplier.rowsB = (short[][]) null;
        StatApplier.rowsC = (short[][]) null;
        StatApplier.rowsD = (short[][]) null;
        VirtualMachine.releaseScript(1);
    }

    private static void assignShapes(Combatant unit, int index) {
        if (index < 0) {
            return;
        }
        unit.route = aiTable[index];
    }

    private static void loadAiTable() {
        try {
            DataInputStream stream;
            short count;
            aiTable = new short[count = (stream = new DataInputStream("/ai.hy".getClass().getResourceAsStream("/ai.hy"))).readShort()][][];
            // Skip the offset table that follows the entry count.
            stream.skip((long) (count * 2));
            for (int i = 0; i < count; ++i) {
                short rows = readValue(stream);
                aiTable[i] = new short[rows][];
                for (int r = 0; r < rows; ++r) {
                    short cols = readValue(stream);
                    aiTable[i][r] = new short[cols];
                    for (int c = 0; c < cols; ++c) {
                        aiTable[i][r][c] = readValue(stream);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    private void updateUnits() {
        if (enemyUnits != null) {
            for (int i = 0; i < enemyUnits.length; ++i) {
                if (enemyUnits[i] != null) {
                    enemyUnits[i].tick(gameTime);
                    checkUnitTrigger(enemyUnits[i]);
                    if (!updateUnit(enemyUnits[i]) && (!enemyUnits[i].sprite.disabled || enemyUnits[i].kind2 == 9)) {
                        if (enemyUnits[i].active2) {
                            if (!enemyUnits[i].sprite.finished) {
                                continue;
                            }
                            enemyUnits[i].active2 = false;
                            enemyUnits[i].sprite.looping = true;
                            enemyUnits[i].setSkill(enemyUnits[i].sprite, enemyUnits[i].code, false);
                            handleRespawn(enemyUnits[i]);
                        }
                        if (!enemyUnits[i].pressed && enemyUnits[i].canAct) {
                            if (enemyUnits[i].cooldown > 0) {
                                enemyUnits[i].tickDelay();
                            } else if (!enemyUnits[i].isBusy()) {
                                switch (enemyUnits[i].kind2) {
                                    case 1: {
                                        Fighter target;
                                        if ((target = enemyUnits[i].findTopAttacker()) != null && enemyUnits[i].isInRange(this, target, 2, true)) {
                                            enemyUnits[i].engage(this, target, false);
                                            break;
                                        }
                                        if (enemyUnits[i].ownerMode == 1) {
                                            enemyUnits[i].timer = Math.abs(enemyUnits[i].sprite.posX - enemyUnits[i].targetX) + Math.abs(enemyUnits[i].sprite.posY - enemyUnits[i].targetY);
                                            enemyUnits[i].setDelayDefault(2);
                                            enemyUnits[i].kind2 = 3;
                                        } else {
                                            enemyUnits[i].timer = 0;
                                            enemyUnits[i].setDelayDefault(1);
                                            enemyUnits[i].kind2 = 2;
                                            enemyUnits[i].lastHit = gameTime;
                                        }
                                        enemyUnits[i].forceAttack = false;
                                        break;
                                    }
                                    case 2: {
                                        Object placeholder = null;
                                        Fighter[] targets = enemyUnits[i].ownerMode == 0 ? enemyUnits : allies;
                                        if (enemyUnits[i].findTargetInRange(this, targets, 2, false)) {
                                            enemyUnits[i].kind2 = 1;
                                            enemyUnits[i].resetDelay();
                                            break;
                                        }
                                        if (enemyUnits[i].ownerMode == 0) {
                                            enemyUnits[i].engage(this, enemyUnits[i].owner, true);
                                            break;
                                        }
                                        enemyUnits[i].wander(this);
                                        break;
                                    }
                                    case 3:
                                        if (enemyUnits[i].timer <= 0) {
                                            enemyUnits[i].kind2 = 2;
                                            enemyUnits[i].arrived = true;
                                            enemyUnits[i].resetToStart();
                                            enemyUnits[i].resetDelay();
                                            break;
                                        }
                                        enemyUnits[i].walk(this);
                                        enemyUnits[i].timer -= enemyUnits[i].getSpriteCount();
                                        if (enemyUnits[i].forceAttack) {
                                            enemyUnits[i].kind2 = 1;
                                        }
                                        break;
                                    case 4:
                                    case 20:
                                        enemyUnits[i].idle();
                                        break;
                                    case 9: {
                                        Player2 player;
                                        if ((player = GameCanvas.battle) != null) {
                                            enemyUnits[i].engage(this, player, false);
                                        }
                                        break;
                                    }
                                    case 15:
                                        attackNearest((Fighter) enemyUnits[i]);
                                        break;
                                    case 16:
                                        castNearest((Fighter) enemyUnits[i]);
                                        break;
                                    default:
                                        break;
                                }
                                enemyUnits[i].endTurn();
                            }
                        } else if (enemyUnits[i].sprite.finished) {
                            enemyUnits[i].startStateB(enemyUnits[i].rank);
                        }
                    }
                }
            }
        }
    }

    private void attackNearest(Fighter fighter) {
        if (fighter.getLocation().finished) {
            fighter.getLocation().finished = false;
            fighter.getLocation().setAction(((Combatant) fighter).getAnimBase(fighter.rank), false);
        }
        short speed;
        if ((speed = ((Combatant) fighter).speed2) > -1) {
            return;
        }
        for (int i = 0; i < allies.length; ++i) {
            if (allies[i] != null && !allies[i].getLocation().disabled) {
                if (((Combatant) fighter).checkInterval(gameTime)) {
                    Sprite3 target;
                    int dx = (target = allies[i].getLocation()).posX - fighter.getLocation().posX;
                    int dy = target.posY - fighter.getLocation().posY;
                    int dist;
                    if ((dist = approxDistance(dx, dy)) < 100) {
                        battle.expForLevel = true;
                        Sprite2 sprite2 = getPlayerFrames();
                        projectiles.fire(fighter, fighter.getLocation().posX, fighter.getLocation().posY - 40, angleOf(dx, dy + 40), 6, 0, false, sprite2, -1);
                    }
                }
                return;
            }
        }
    }

    private static void castNearest(Fighter fighter) {
        if (fighter.getLocation().finished) {
            fighter.getLocation().finished = false;
            fighter.getLocation().setAction(((Combatant) fighter).getAnimBase(fighter.rank), false);
        }
        short speed;
        if ((speed = ((Combatant) fighter).speed2) > -1) {
            return;
        }
        for (int i = 0; i < allies.length; ++i) {
            if (allies[i] != null && !allies[i].getLocation().disabled) {
                if (((Combatant) fighter).checkInterval(gameTime)) {
                    Sprite3 target;
                    int dx = (target = allies[i].getLocation()).posX - fighter.getLocation().posX;
                    int dy = target.posY - fighter.getLocation().posY;
                    int dist;
                    if ((dist = approxDistance(dx, dy)) < 150) {
                        battle.expForLevel = true;
                        fighter.getLocation().setAction(((Combatant) fighter).getAnimAlt(fighter.rank), false);
                        Sprite2 sprite2;
                        short frameCode = (sprite2 = fighter.getLocation().sprite).frameCode;
                        projectiles.fire(fighter, target.posX + randomRange(-15, 15), target.posY, angleOf(dx, dy) + randomRange(-15, 15), 0, 0, false, sprite2, frameCode);
                    }
                }
                return;
            }
        }
    }

    private boolean updateUnit(Combatant unit) {
        unit.updateLifetime();
        if (unit.hp > 0 && !unit.removed) {
            return false;
        } else {
            if (unit.hp <= 0) {
                if (unit.state == 4 || unit.state == 20 || unit.state == 9) {
                    battle.totalKills++;
                }
                unit.hp = unit.getMaxHpCap();
                unit.removed = true;
                unit.forceAttack = false;
                unit.clearBuffs();
                unit.clearAttackers();
                unit.hideSprite();
                resetUnitState(unit);
                if (unit.equals(lastAttacker)) {
                    lastAttacker = null;
                }
            } else {
                if (unit.sprite.finished) {
                    if (unit.sprite.typeId != 5) {
                        unit.sprite.disabled = true;
                    }

                    unit.hideSprite();
                    unit.sprite.finished = false;
                    short spriteType = unit.sprite.data[0];
                    handleRespawnLeft(unit);
                    if (!forceNextAction) {
                        grantRewards(unit);
                    }

                    forceNextAction = false;
                    if (spriteType == 3 || spriteType == 4 || spriteType == 5 || spriteType == 9 || spriteType == 200 || spriteType == 17 || unit.timeout < 0L) {
                        return true;
                    }

                    unit.startTimer(gameTime);
                }

                if (unit.timing && unit.isTimedOut(gameTime) && unit.kind2 != 4 && unit.kind2 != 20 && unit.kind2 != 9) {
                    unit.clearFlag();
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.active2 = true;
                    unit.setSkill(unit.sprite, 17, false);
                    if (unit.state == 4 || unit.state == 20) {
                        unit.state = -1;
                    }
                    return false;
                }
            }
            return true;
        }
    }

    private void handleRespawnLeft(Combatant unit) {
        if (unit.sprite.data[0] == 6) {
            int bonus;
            if ((bonus = battle.bonusRate(Player2.expNeeded(unit.moveX))) < 0) {
                short moveX = unit.moveX;
                battle.rank = battle.stanceIndex();
                clearPending();
                battle.applyItemEffects();
                actionDone = false;
                appendOrder(0, moveX);
                return;
            }
        } else if (unit.sprite.data[0] == 9) {
            short moveX = unit.moveX;
            battle.rank = battle.stanceIndex();
            clearPending();
            actionDone = false;
            int bonus = battle.bonusRate(Player2.expNeeded(moveX));
            if (moveX > -1 && bonus < 0) {
                appendOrder(0, moveX);
                return;
            }
        } else if (unit.state == 4 || unit.state == 20 || unit.state == 9) {
            short moveX = unit.moveX;
            forceNextAction = true;
            int bonus = battle.bonusRate(Player2.expNeeded(moveX));
            if (moveX > -1 && bonus < 0) {
                if (moveX == 2 && reviveTimer < 0) {
                    latestVersion = 0;
                    revivePending = true;
                }
                setState(9);
                resetScreen();
                battle.rank = battle.stanceIndex();
                clearPending();
                unit.onDefeated();
                actionDone = false;
                battle.pendingCount = 0;
                battle.busy = false;
                battle.addStr();
                clearPending();
                appendOrder(0, moveX);
                return;
            }
        }
    }

    public static void drawConfirmBar(Graphics graphics) {
        DialogScreen.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString("\u786e\u5b9a", 5, 320, 36);
        graphics.drawString("\u8fd4\u56de", 237, 320, 40);
        hud.drawContent(graphics);
    }

    public static void handleConfirmKeys() {
        if (isKeyPressed(131072) || isKeyPressed(262144)) {
            DialogScreen.close();
            keyConsumed = false;
            mapMode = false;
            battle.selectSlot(pendingSlot);
            // Entries pack an item id and its amount as id * 1000 + amount.
            battle.giveItem(pendingLevels[0] / 1000, pendingLevels[0] % 1000, 1, -1);
            if (pendingLevels[1] > -1) {
                battle.giveItem(pendingLevels[1] / 1000, pendingLevels[1] % 1000, 1, -1);
            }
        }
    }

    private static void resetUnitState(Combatant unit) {
        if (unit.kind2 != 4 && unit.kind2 != 20) {
            unit.sprite.looping = false;
            unit.setSkill(unit.sprite, unit.getIdleAction(), false);
            return;
        }
        unit.sprite.looping = false;
        unit.vanish();
    }

    private static void checkUnitTrigger(Combatant unit) {
        byte mode = unit.mode;
        unit.sprite.looping = true;
        switch (mode) {
            case 1:
                return;
            case 2:
                if (unit.sprite.disabled) {
                    short speed;
                    if ((speed = unit.speed2) < 1) {
                        return;
                    }
                    short slot = unit.sprite.overlayIndex;
                    if (enemyUnits[slot].forceAttack) {
                        unit.forceAttack = true;
                        unit.kind2 = 1;
                        return;
                    }
                }
                break;
            case 3:
                if (!unit.removed && unit.sprite.disabled) {
                    int step = 0;
                    short slot = unit.sprite.overlayIndex;
                    if (enemyUnits[slot].forceAttack && enemyUnits[slot].sprite.finished) {
                        unit.sprite.disabled = false;
                        unit.restore();
                        unit.removed = false;
                        unit.active2 = true;
                        unit.setSkill(unit.sprite, 17, false);
                        unit.kind2 = 1;
                        return;
                    }
                }
                break;
            case 4:
                if (unit.sprite.disabled) {
                    int step = 0;
                    short slot = unit.sprite.overlayIndex;
                    if (enemyUnits[slot].forceAttack && enemyUnits[slot].sprite.finished) {
                        unit.sprite.disabled = false;
                        unit.restore();
                        unit.removed = false;
                        unit.active2 = true;
                        unit.setSkill(unit.sprite, 17, true);
                        unit.kind2 = 1;
                        return;
                    }
                }
                break;
            case 5: {
                int quest;
                if (!unit.removed && (quest = battle.findQuest(unit.moveX)) >= 0 && !battle.isQuestDone(quest)) {
                    unit.mode = 1;
                    unit.sprite.looping = true;
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.active2 = true;
                    unit.setSkill(unit.sprite, 17, false);
                    unit.kind2 = 2;
                    return;
                }
                break;
            }
            case 6:
                if (!unit.removed && !unit.sprite.disabled) {
                    unit.mode = 1;
                    unit.sprite.looping = true;
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.kind2 = 2;
                    return;
                }
                break;
            case 7: {
                int bonus;
                if ((bonus = battle.bonusRate(unit.requiredItem)) >= 0) {
                    unit.mode = 1;
                    unit.sprite.looping = true;
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.active2 = true;
                    unit.setSkill(unit.sprite, 17, false);
                    if (unit.kind2 != 9) {
                        unit.kind2 = 2;
                    }
                }
                break;
            }
            case 9:
                if (!unit.removed && !unit.sprite.disabled) {
                    int bonus;
                    if ((bonus = battle.bonusRate(Player2.expNeeded(unit.moveX))) < 0) {
                        unit.mode = 1;
                        unit.sprite.looping = true;
                        unit.sprite.disabled = false;
                        unit.restore();
                        unit.removed = false;
                        if (unit.kind2 != 9) {
                            unit.kind2 = 2;
                            return;
                        }
                        break;
                    }
                    unit.sprite.disabled = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void grantRewards(Combatant unit) {
        if (unit.ownerMode != 1) {
            return;
        }
        short killType = unit.sprite.data[3];
        battle.recordKill(killType, 1);
        if (unit.rewardPoints > 0) {
            battle.addPoints(unit.rewardPoints);
        }
        int bonus;
        if (unit.moveX > -1 && unit.sprite.data[5] > -1 && (bonus = battle.bonusRate(Player2.expNeeded(unit.moveX))) < 0) {
            return;
        }
        short dropRow = unit.sprite.data[1];
        if (randomRange(0, 100) <= unit.dropChance + battle.luck * 10) {
            rollDrop(unit, dropRow, unit.sprite.posX, unit.sprite.posY);
        }
    }

    private void rollDrop(Combatant unit, int dropRow, int x, int y) {
        if (activeCount2 >= 20) {
            return;
        }
        int roll = randomRange(0, 1000);
        int special;
        if ((special = unit.state != 4 && unit.state != 20 && unit.state != 9 ? 0 : 1) != 0 && dropRow > 0) {
            if (battle.bonusRate(Player2.expNeeded(unit.moveX)) > -1) {
                if (roll < 600) {
                    setGoldDrop(unit);
                } else {
                    setItemDrop(unit);
                }
            }
        } else if (roll < 700) {
            setGoldDrop(unit);
        }
        if (unit.dropItem > -2) {
            unit.dropX = (short) x;
            unit.dropY = (short) y;
            unit.dropTimer = 20;
            unit.dropTime = gameTime;
            unit.dropWidth = 17;
            unit.dropHeight = 17;
            unit.sprite.hasDrop = true;
            addActiveSlot(unit.sprite.overlayIndex);
        }
    }

    private static void setGoldDrop(Combatant unit) {
        int amount;
        if ((amount = unit.level * 5 / 3 + 5) < 1) {
            amount = 1;
        }
        if (unit.state == 4 || unit.state == 20) {
            amount *= 3;
        }
        int total = amount * (100 + battle.dropBonus) / 100;
        unit.dropItem = -1;
        unit.dropCount = total;
        unit.dropTaken = false;
        unit.setDrop(unit.dropItem, true);
    }

    private static void setItemDrop(Combatant unit) {
        unit.dropItem = (short) (0 + randomRange(0, 2));
        unit.dropCount = (byte) randomRange(1, 2);
        unit.dropTaken = false;
        unit.setDrop(unit.dropItem, true);
    }

    private static void addActiveSlot(int slot) {
        if (activeCount2 >= 20) {
            return;
        }
        activeSlots[activeCount2] = (short) slot;
        activeCount2++;
    }
}
