/*
 * Models the player hero. It keeps the hero's sprite and position, a fixed-layout inventory, stats
 * derived from level and equipped gear, experience, gold and quest records, plus combat effect
 * flags, combo-step animation and timed buffs. Stats come from two steps: applyItemEffects first
 * sets base stamina, agility and strength from heroLevel, then applyEquipment clears every bonus
 * and rebuilds it from slots 0 to 6. Quests are built in order through setPending or upsertTask,
 * optional requirement, reward and row setters, then setPendingMode. Many static fields are shared
 * with GameCanvas, and resetTimers and release are the teardown paths.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Extends Fighter, which owns the inherited hp, defense, facing, kind, heroLevel, moveSpeed and
 * popup state used throughout; the defense field serves here as the MP pool bounded by maxMp().
 */
public final class Player2 extends Fighter {
   /**
    * Index into Sprite3.sprites of the sprite that standFacing switches to.
    */
   public static int spriteIndex = 0;
   public static int dialogIndex;
   /**
    * Rows are {name, text, optional image number}; dialogIndex selects the row that getDialogName,
    * getDialogImage and triggerDialog read.
    */
   public static String[][] dialogTable;
   public static int eventId = -1;
   public static short[][] questGivers = new short[][]{{0, -1, 0, 9}};
   /**
    * addQuestProgress indexes this by a task's target id when that target's notify flag is 1, so
    * every such target id must fall inside this array.
    */
   public static String[] taskNames = new String[]{""};
   /**
    * The sprite currently drawn for the hero; setAction can swap it for another sprite, and
    * posX/posY are copied onto whichever sprite is bound.
    */
   public Sprite3 actor;
   public int posX;
   public int posY;
   public Combatant targetEnemy;
   public boolean menuBlocked;
   public boolean expForLevelCalc;
   /**
    * Written by applyEquipment according to whether slot 0 holds a weapon; drawShadow draws
    * nothing while it is false.
    */
   public static boolean weaponEquipped = true;
   public boolean expForLevel;
   /**
    * When false, auto-supply notices are not shown and effect 31 is refused with a warning instead
    * of opening the reward menu.
    */
   public static boolean fightingAllowed;
   public boolean addIntPct = false;
   public Sprite3 auxSprite;
   public boolean busy = false;
   // set by a hero melee hit (GameCanvas.checkMeleeHit), read once by Fighter.applyDamage: combo count and rage
   public boolean meleeHit;
   public boolean locked;
   public int actionMode;
   public int pendingCount;
   public int lastSkillId = -1;
   public static boolean isDead;
   public static boolean tutorialMode;
   /**
    * Number of levels gained since the last clearLevelUp; gainExp adds to it and
    * grantLevelUpPoints turns it into points.
    */
   private int levelGainPending = 0;
   public boolean dying = false;
   /**
    * Overlay indexes of recently met combatants, filled by addRecent; the array grows by 10
    * whenever recentCount reaches recentCap.
    */
   private int[] recentItems = new int[10];
   private int recentCap = 10;
   public int recentCount = 0;
   /**
    * Length in milliseconds of the window, measured from time, during which isRecent reports true.
    */
   private long recentTimeout = 5000L;
   public long time;
   private int[] recentBuf = new int[5];
   public int recentBufCount = 0;
   public byte addHp = 0;
   public static int maxItems = 24;
   public static int maxSlots = maxItems + 12;
   /**
    * Slot layout: 0 weapon, 1 armour, 2 accessory, 3 to 6 treasures, 7 and 8 stacked type-0 items
    * (ids 1 and 3), 9 to 11 type-5 items, then owned pieces: 12 to 19 type 1, 20 to 23 type 2, 24
    * to 27 type 3, 28 to 35 type 4; 36 slots in all.
    */
   public ItemData[] itemSlots = new ItemData[maxSlots];
   public int currentSlot = 0;
   /**
    * Each row is {kind, inventory slot}; an item's quickSlot field is its row here, and
    * clearQuickSlot resets the row to {0, -1}.
    */
   public static int[][] quickSlots = new int[8][2];
   /**
    * Replaced by GameCanvas.bonusData in fillStatsInit; element 0 is read by addAtkPower and
    * element 4 by checkEffects.
    */
   public short[] shortBuf = new short[1];
   public TickTimer[] timers = new TickTimer[1];
   /**
    * Time of the last one-second regeneration step in tickRegen.
    */
   private long lastStatTime;
   public int gold = 2000;
   public int expTotal;
   public int statPoints = 1;
   public int skillPoints = 1;
   public int dropBonus = 0;
   public int goldBonus = 0;
   public int expBonus = 0;
   /**
    * Gold and experience factors count in tenths: 10 leaves rewards unchanged, and set bonuses
    * 4007 and 4006 raise them to 20, which doubles them.
    */
   public int goldFactor = 10;
   public int expFactor = 10;
   public int stun = 0;
   public int poison = 0;
   public int damageOverTime = 0;
   public int damageReduction = 0;
   /**
    * HP percentage below which tickRegen tries an automatic potion; with 40, a hero at 399 of 1000
    * HP qualifies and one at 400 does not.
    */
   public static int critPercent = 40;
   public int bonusHp;
   public int bonusMp;
   public int bonusStrength;
   public int bonusDefense;
   public int bonusStamina;
   public int bonusAgility;
   public int bonusAttack;
   public int bonusAccuracy;
   public int bonusDodge;
   public int bonusCrit;
   public int bonusCritDamage;
   /**
    * Heal per one-second tick and the number of ticks left, set by startRegen and spent by
    * tickRegen.
    */
   public int regenAmount;
   public int regenTicks;
   public int baseAtk;
   public int baseCritDamage;
   public int totalKills = 0;
   /**
    * Queued int[4] grants {type, id, count, level}; applyPending hands each one to addReward and
    * then empties the vector.
    */
   public static Vector pendingGrants = new Vector();
   /**
    * Experience totals of the current and next level, set by updateExpRange; expInLevel and
    * expLevelSpan measure progress between them.
    */
   public int expFloor;
   public int expCeil;
   /**
    * Active tasks in slots 0 to taskCount-1, growing by 5 as needed; doneTaskIds records finished
    * task ids the same way.
    */
   public IndexedRowTable[] tasks = new IndexedRowTable[5];
   public short[] doneTaskIds = new short[5];
   public int taskCapacity = 5;
   public int taskCount = 0;
   public int doneTaskCapacity = 5;
   public int doneTaskCount = 0;
   /**
    * Index into tasks chosen by eventValue and used by endTasks and by setPendingMode while
    * taskDirty is set.
    */
   public int selectedTask = -1;
   /**
    * Set by upsertTask when it edits an existing task, so that the next setPendingMode changes
    * that task's mode instead of adding pendingTask again.
    */
   public boolean taskDirty = false;
   public IndexedRowTable pendingTask;
   public String lastMessage;
   public static int playerSlot;
   public static int partnerSlot;
   public static int actorStart;
   public static int actorEnd;
   /**
    * Fifteen timed buff entries {buff id, sprite index}, with buffTableTimes holding {start time,
    * duration}; updateBuffs expires them and resetTimers clears them to {0, -1}.
    */
   public static int[][] buffTable = new int[15][2];
   public static long[][] buffTableTimes = new long[15][2];
   public int pendingValue;
   public int lastEffect;
   /**
    * Up to 17 {effect id, value} pairs recorded by checkEffects for other code to read through the
    * getHitEffect accessors.
    */
   private int[][] hitEffects = new int[17][2];
   private int hitEffectCount = 0;
   /**
    * Flags raised by flagEffect and turned into hitEffects entries by checkEffects; flag indexes 4
    * to 16 stand for specific effect ids.
    */
   private boolean[] effectFlags = new boolean[17];
   public boolean canMove = true;
   public boolean canAttack = true;
   public boolean canUseItem = true;
   public static Vector pendingActors;
   public static Vector removedActors;
   /**
    * Shared scratch array returned by dirVector and overwritten on every call, so callers read it
    * at once.
    */
   private short[] dirBuffer = new short[2];
   public Sprite3 shadow;
   public int shadowType;
   public Sprite3 effectActor;
   private int effectKind;
   /**
    * Hit counter for updateTick; checkTickReset sets it back to zero after more than 3000 ms
    * without a tick.
    */
   public static int tickCount = 0;
   public static int aux = 0;
   public static long lastTickTime = 0L;
   public static boolean powerful = false;
   /**
    * Copied from the equipped weapon's level by applyEquipment; it chooses the combo row group in
    * nextAttackAction and animFrameCount and the shadow frame in drawShadow.
    */
   public static byte weaponLevel = 0;
   /**
    * Filled once by loadFrameTable, guarded by a null check on row 0 in both constructors.
    */
   public static final byte[][] heroActions = new byte[25][];
   /**
    * Combo state: animStep is the position inside the current combo row, animLooping is the open
    * follow-up window, and animTicks counts how long that window has been open.
    */
   private int animStep = 0;
   private int animTicks = 0;
   private boolean animLooping = false;
   private boolean animDone = false;

   /**
    * Rebuilds dialogTable; rows with three columns also carry an image number that getDialogImage
    * parses.
    */
   public static void loadDialogs() {
      dialogTable = new String[][]{{"关羽", "", "0"}, {"曹操", "按0键能释放无双大招。", "1"}, {"张飞", "", "2"}, {"刘备", "武器是可以强化的。"}, {"华雄", ""}, {"吕布", "", "3"}, {"董卓", "", "4"}, {"颜良", ""}, {"文丑", ""}, {"淳于琼", ""}, {"甄姬", ""}, {"张辽", ""}, {"张合", ""}, {"夏侯敦", ""}, {"诸葛亮", "获得了宝物要记得装备上。"}, {"赵云", "宝物共有8件，要是能收集齐这8件宝物就天下无敌了。"}, {"李典", ""}, {"曹仁", ""}, {"于禁", ""}, {"庞德", ""}, {"吕蒙", ""}, {"关平", "更换高等级的盔甲，在战场上更容易存活。"}, {"驿官", "请选择要去的章节场景。"}, {"商人", "随便挑，随便选，物美价廉。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：10级。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：20级。推荐武器：战神之刃。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：25级。推荐装备：战神之甲。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：38级。推荐武器：修罗之刃。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：43级。推荐武器：暗黑之刃。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：55级。推荐武器：黄金之刃，商店中购买。"}, {"告示", "即将进行BOSS战，请注意存盘。建议等级：70级。推荐武器：黄金之刃，商店中购买。"}, {"士兵", "武器会随着强化等级的提升而增加攻击力和连击数。"}, {"士兵", "商店中能买到很多实用的东西。"}, {"士兵", "怒气满格后能释放无双，威力强大。"}, {"士兵", "按9键使用战神之石，对BOSS使用很有效。"}, {"士兵", "宝物共有8件，要是能收集齐这8件宝物就天下无敌了。"}, {"士兵", "称号会随着主角等级和击破敌将数的提升而变化。"}, {"士兵", "防具可以通过反复强化，来达到更好的防御效果。"}, {"战斗管理员", ""}, {"扩展", ""}};
   }

   public static String getDialogName() {
      return dialogTable[dialogIndex][0];
   }

   public static int getDialogImage() {
      // Returns -1 for rows with only two columns or a null third column; otherwise the third
      // column must be a decimal string or parseInt throws.
      return dialogTable[dialogIndex].length > 2 && dialogTable[dialogIndex][2] != null ? Integer.parseInt(dialogTable[dialogIndex][2]) : -1;
   }

   /**
    * Every row has at least two columns, so each call shows a banner, even with empty text, and
    * opens the menu with the UI hidden; the name column alone decides whether the merchant or
    * station screen flag is raised.
    */
   public final void triggerDialog() {
      GameCanvas.slideOffset = -101;
      if (dialogTable[dialogIndex].length > 1) {
         String text = dialogTable[dialogIndex][1];
         DialogScreen.showImageBanner(getDialogName(), text, getDialogImage());
         GameCanvas.menuOpen = true;
         GameCanvas.hideUi = true;
         if (getDialogName().equals("商人")) {
            GameCanvas.merchantOpen = true;
         } else if (getDialogName().equals("驿官")) {
            GameCanvas.stationOpen = true;
         }

      }
   }

   public static String questId(int index) {
      // The displayed number is one more than the index and padded to two digits: index 0 gives
      // "Q01", index 9 gives "Q10".
      return index < 9 ? "Q0" + (index + 1) : "Q" + (index + 1);
   }

   public static String enemyId(int index) {
      return index < 9 ? "E0" + (index + 1) : "E" + (index + 1);
   }

   public static String bossId(int index) {
      // Unlike questId and enemyId the index is not shifted and the test is > 9, so index 9 gives
      // "A09" and index 10 gives "A10".
      return index > 9 ? "A" + index : "A0" + index;
   }

   public static int taskIdOf(int index) {
      return 1000 + index;
   }

   /**
    * dirVector puts the Y component in element 0 and X in element 1, so the follow point sits 20
    * pixels off in X for facings 0 and 1 and 10 pixels off in Y for facings 2 and 3: facing 0
    * gives posX + 20.
    */
   public final int getFollowX() {
      short[] dir = this.dirVector(facing);
      return this.posX - dir[1] * 20;
   }

   public final int getFollowY() {
      short[] dir = this.dirVector(facing);
      return this.posY - dir[0] * 10;
   }

   public final int getSpeedValue() {
      return 0;
   }

   public final void restoreSpeed() {
      if (this.actor != null) {
         // Restores baseMoveSpeed on both the Fighter field and the bound sprite, then passes it
         // to GameCanvas for whatever follows the hero.
         this.actor.speed = moveSpeed = baseMoveSpeed;
         GameCanvas.setFollowSpeed(moveSpeed);
      }
   }

   public final void slowBy(int amount) {
      // Slowing by less than the current speed lowers it and updates the follow speed; an amount
      // equal or larger stops the hero at speed 0.
      if (amount < moveSpeed) {
         this.actor.speed = moveSpeed -= amount;
         GameCanvas.setFollowSpeed(this.actor.speed);
      } else {
         this.actor.speed = moveSpeed = 0;
      }

   }

   public final void setStatusLevel(int value) {
      this.actor.speed = (byte)value;
   }

   /**
    * For type 1 the flags field gets the type code from ItemData.mapTypeCode when it is not
    * negative, otherwise the icon column; applyEquipment later passes these flags to
    * GameCanvas.switchWeaponSprite.
    */
   public final void addItemSlot(int type, int id) {
      ItemData item = ItemData.create(type, id);
      short cost = ItemData.getIconCol(type, id);
      if (type == 1) {
         byte code;
         if ((code = ItemData.mapTypeCode(id)) > -1) {
            item.flags = code;
         } else {
            item.flags = cost;
         }
      }

      // Stores at currentSlot, so the caller must have set that slot first, as addItem and
      // addReward do through setSlotFor.
      this.storeInCurrentSlot(item);
   }

   /**
    * Creates the single skill timer with the first shared timeout; updateCooldown expects
    * timers[0] to exist.
    */
   private void initSkills() {
      for(int i = 0; i < 1; ++i) {
         TickTimer timer;
         (timer = new TickTimer()).timeout = TickTimer.timeouts[0];
         this.setTimer(timer, 0);
      }

   }

   public final void setActor(Sprite3 sprite) {
      this.bindSprite(sprite);
   }

   public Player2() {
      if (heroActions[0] == null) {
         loadFrameTable();
      }

   }

   // The hero's action ids (anim * 4 + facing): [0..19] combo steps per weapon class and facing
   // (attacks are anims 2 and 3), [20] the stand action whose end ends the hurt stun (GameCanvas.updatePlayerTurn;
   // an attack action here would let a hurt hero hit back), [21] death, [22] level-up / revive, [23] 无双, [24] 战神之石.
   private static void loadFrameTable() {
      for(int row = 0; row < 20; ++row) {
         // Rows 0 to 7 get 3 steps, 8 to 15 get 4 and 16 to 19 get 5; even steps are 8 + facing
         // and odd steps 12 + facing, so row 10 (facing 2) becomes {10, 14, 10, 14}.
         heroActions[row] = new byte[3 + row / 8];
         for(int step = 0; step < heroActions[row].length; ++step) {
            heroActions[row][step] = (byte)(8 + step % 2 * 4 + row % 4);
         }
      }

      // Stand actions 4 to 7, one per facing, read by statFrame.
      heroActions[20] = new byte[]{4, 5, 6, 7};
      heroActions[21] = new byte[]{16};
      heroActions[22] = new byte[]{20};
      heroActions[23] = new byte[]{13};
      heroActions[24] = new byte[]{24};
   }

   public Player2(Sprite3 sprite) {
      this.bindSprite(sprite);
      if (heroActions[0] == null) {
         loadFrameTable();
      }

      // Side 0 is set only by this constructor; the no-argument one leaves side and actor unset
      // until setActor.
      this.side = 0;
   }

   public final void addRecent(Combatant combatant) {
      // Adds only when outside the recent window; when the list is full it is widened by 10 and
      // recentCap follows the new length.
      if (!this.isRecent(GameCanvas.gameTime)) {
         if (this.recentCount >= this.recentCap) {
            this.recentItems = GfxUtil.insertInts(this.recentItems, this.recentCount, 10);
            this.recentCap = this.recentCount + 10;
         }

         this.recentItems[this.recentCount] = combatant.sprite.overlayIndex;
         ++this.recentCount;
      }
   }

   public final void removeRecent(int index) {
      // Removing any entry but the last shifts the later entries down one place, so indexes after
      // it change; the freed tail position is set to -1.
      if (index < this.recentCount - 1) {
         this.recentItems[index] = -1;
         System.arraycopy(this.recentItems, index + 1, this.recentItems, index, this.recentCount - index - 1);
         this.recentItems[this.recentCount - 1] = -1;
         --this.recentCount;
      } else {
         this.recentItems[index] = -1;
         --this.recentCount;
      }
   }

   public final void clearRecent() {
      this.recentCount = 0;
   }

   public final int recentAt(int index) {
      return this.recentItems[index];
   }

   public final boolean isRecent(long now) {
      // True while no more than recentTimeout ms have passed since time; with 5000, a time of 1000
      // counts as recent up to now = 6000.
      return now - this.time > this.recentTimeout ? false : true;
   }

   public final void clearRecentBuf() {
      this.recentBufCount = 0;
   }

   public final int recentBufAt(int index) {
      return this.recentBuf[index];
   }

   /**
    * Facings 0 to 3 are returned as they are; any other value falls back to kind, which setFacing
    * keeps equal to facing.
    */
   public final byte facingIndex() {
      switch(facing) {
      case 0:
      case 1:
      case 2:
      case 3:
         return facing;
      default:
         return kind;
      }
   }

   /**
    * Switches to the sprite at spriteIndex and plays looping action 0 to 3 matching the facing;
    * values outside 0 to 3 do nothing.
    */
   public final void standFacing(int facing) {
      switch(facing) {
      case 0:
         this.setFacing(0);
         this.setAction(Sprite3.sprites[spriteIndex], 0, true);
         break;
      case 1:
         this.setFacing(1);
         this.setAction(Sprite3.sprites[spriteIndex], 1, true);
         break;
      case 2:
         this.setFacing(2);
         this.setAction(Sprite3.sprites[spriteIndex], 2, true);
         break;
      case 3:
         this.setFacing(3);
         this.setAction(Sprite3.sprites[spriteIndex], 3, true);
         break;
      default:
         break;
      }

   }

   public final void setFacing(int value) {
      // Also resets addHp and copies the facing into kind, which getHurtAction and facingIndex
      // read.
      this.addHp = 0;
      facing = (byte)value;
      kind = facing;
   }

   /**
    * Links the sprite back to this fighter and sets faction 1 and the current move speed on it;
    * the sprite's position is not touched here.
    */
   public final void bindSprite(Sprite3 sprite) {
      this.actor = sprite;
      this.actor.fighter = this;
      this.actor.faction = 1;
      this.actor.speed = moveSpeed;
   }

   /**
    * Position is stored twice, on this object and on the bound sprite, and every move keeps both
    * in step.
    */
   public final void setPosition(int x, int y) {
      Sprite3 target = this.actor;
      this.posX = x;
      target.posX = x;
      target = this.actor;
      this.posY = y;
      target.posY = y;
   }

   public final Sprite3 getLocation() {
      return this.actor;
   }

   public final void moveByX(int delta) {
      this.posX += delta;
      this.actor.posX = this.posX;
   }

   public final void moveByY(int delta) {
      this.posY += delta;
      this.actor.posY = this.posY;
   }

   public final int getX() {
      return this.posX;
   }

   public final int getY() {
      return this.posY;
   }

   public final int getHeight() {
      return 37;
   }

   public final int getHurtAction() {
      return kind;
   }

   /**
    * When a different sprite is requested the old one is disabled, the new one enabled and
    * rebound, and the hero's position copied onto it before the action starts.
    */
   public final void setAction(Sprite3 sprite, int action, boolean loop) {
      if (this.actor != sprite) {
         this.actor.disabled = true;
         sprite.disabled = false;
         this.bindSprite(sprite);
         this.actor.posX = this.posX;
         this.actor.posY = this.posY;
      }

      this.actor.setAction(action, loop);
   }

   /**
    * Gives the stand action for the current facing, 4 + facing; facingIndex must resolve to 0 to 3
    * or the index falls outside row 20.
    */
   public final int statFrame() {
      return heroActions[20][this.facingIndex()];
   }

   private void storeInCurrentSlot(ItemData item) {
      short category = item.category;
      short id = item.id;
      // Type-0 items with id 0 or 2 are never stored; they are used at once or not kept.
      if (category == 0 && (id == 0 || id == 2)) {
         return;
      }

      this.itemSlots[this.currentSlot] = item;
   }

   /**
    * The id encodes category times 1000 plus an index: 2003 means category 2, index 3, armour
    * index 11, and so slot 23; categories other than 1 to 4 always give false.
    */
   public final boolean hasEquipId(int equipId) {
      int category = equipId / 1000;
      int index = equipId % 1000;
      ItemData item = null;
      int armorIndex = -1;
      switch(category) {
      case 1:
         armorIndex = 0 + index;
         break;
      case 2:
         armorIndex = 8 + index;
         break;
      case 3:
         armorIndex = 12 + index;
         break;
      case 4:
         armorIndex = 16 + index;
      }

      if (armorIndex > -1) {
         item = this.armorAt(armorIndex);
      }

      return item != null;
   }

   public final ItemData equipAt(int slot) {
      return this.itemSlots[slot];
   }

   public final void equipSet(int armorIndex, int slot) {
      if (this.itemSlots[slot] != null) {
         this.itemSlots[slot] = null;
      }

      this.itemSlots[slot] = this.armorAt(armorIndex);
   }

   public final void putItem(ItemData item, int slot) {
      if (this.itemSlots[slot] != null) {
         this.itemSlots[slot] = null;
      }

      this.itemSlots[slot] = item;
   }

   public final void addItemSlot(int type, int id, int slot) {
      if (this.itemSlots[slot] != null) {
         this.itemSlots[slot] = null;
      }

      this.itemSlots[slot] = ItemData.create(type, id);
   }

   /**
    * Searches the owned range of a category for the piece whose id matches the equipped item in
    * slot 0, 1 or 2 and returns its slot: a weapon matched at armour index 3 returns 15; -1 when
    * nothing matches.
    */
   public final int findEquipSlot(int category) {
      ItemData item;
      if (category == 1) {
         for(int i = 0; i < 8; ++i) {
            if ((item = this.armorAt(i)) != null && item.id == this.itemAt(0).id) {
               return i + 12;
            }
         }
      } else if (category == 3) {
         for(int i = 12; i < 16; ++i) {
            if ((item = this.armorAt(i)) != null && item.id == this.itemAt(2).id) {
               return i + 12;
            }
         }
      } else if (category == 2) {
         for(int i = 8; i < 12; ++i) {
            if ((item = this.armorAt(i)) != null && item.id == this.itemAt(1).id) {
               return i + 12;
            }
         }
      }

      return -1;
   }

   /**
    * Same mapping as setSlotFor without touching currentSlot; type-0 ids other than 1 and 3 and
    * unknown types give -1.
    */
   public static int slotOf(int type, int id) {
      int slot = -1;
      if (type == 0) {
         if (id == 1) {
            slot = 7;
         } else if (id == 3) {
            slot = 8;
         }
      } else if (type == 1) {
         slot = 12 + id;
      } else if (type == 2) {
         slot = 20 + id;
      } else if (type == 3) {
         slot = 24 + id;
      } else if (type == 5) {
         slot = 9 + id;
      } else if (type == 4) {
         slot = 28 + id;
      }

      return slot;
   }

   public final int getTitleRow() {
      // The lower of the two rows wins: level 35 (row 11) with 12 kills (row 10) gives row 10; a
      // level outside 1 to 99 gives -1.
      return Math.min(this.titleRowByLevel(), this.titleRowByKills());
   }

   private int titleRowByLevel() {
      int style = -1;
      // Ten-level bands map to rows 8 to 16, except that levels 71 to 90 share row 15.
      if (heroLevel > 0 && heroLevel <= 10) {
         style = 8;
      } else if (heroLevel > 10 && heroLevel <= 20) {
         style = 9;
      } else if (heroLevel > 20 && heroLevel <= 30) {
         style = 10;
      } else if (heroLevel > 30 && heroLevel <= 40) {
         style = 11;
      } else if (heroLevel > 40 && heroLevel <= 50) {
         style = 12;
      } else if (heroLevel > 50 && heroLevel <= 60) {
         style = 13;
      } else if (heroLevel > 60 && heroLevel <= 70) {
         style = 14;
      } else if (heroLevel > 70 && heroLevel <= 90) {
         style = 15;
      } else if (heroLevel > 90 && heroLevel <= 99) {
         style = 16;
      }

      return style;
   }

   private int titleRowByKills() {
      int style = -1;
      // Kill bands map to rows 8 to 16; 0 to 5 kills give row 8 and more than 70 give row 16.
      if (this.totalKills >= 0 && this.totalKills <= 5) {
         style = 8;
      } else if (this.totalKills > 5 && this.totalKills <= 10) {
         style = 9;
      } else if (this.totalKills > 10 && this.totalKills <= 20) {
         style = 10;
      } else if (this.totalKills > 20 && this.totalKills <= 30) {
         style = 11;
      } else if (this.totalKills > 30 && this.totalKills <= 40) {
         style = 12;
      } else if (this.totalKills > 40 && this.totalKills <= 50) {
         style = 13;
      } else if (this.totalKills > 50 && this.totalKills <= 60) {
         style = 14;
      } else if (this.totalKills > 60 && this.totalKills <= 70) {
         style = 15;
      } else if (this.totalKills > 70) {
         style = 16;
      }

      return style;
   }

   public final ItemData itemAt(int slot) {
      return this.itemSlots[slot];
   }

   public final ItemData armorAt(int index) {
      // Owned pieces start at slot 12, so armour index 0 is slot 12 and index 23 is slot 35.
      return this.itemSlots[12 + index];
   }

   public final void clearSlot(int slot) {
      // Frees the item's quick-bar row before emptying the slot, so the slot must hold an item
      // when this is called.
      clearQuickSlot(this.itemSlots[slot]);
      this.itemSlots[slot] = null;
   }

   public static int price(int type, int id) {
      // When GameCanvas.savedExtra is 1 prices drop to 30 percent with integer division: a price
      // of 500 becomes 150, a price of 7 becomes 2.
      return GameCanvas.savedExtra == 1 ? ItemData.getPrice(type, id) * 30 / 100 : ItemData.getPrice(type, id);
   }

   public static int priceById(int id) {
      return GameCanvas.savedExtra == 1 ? ItemData.getPriceById(id) * 30 / 100 : ItemData.getPriceById(id);
   }

   public final void resetQuickSlots() {
      // Replaces the bar with three rows: row 0 points at slot 7, row 1 at slot 0 and row 2 at
      // slot 8; only the slot-7 item gets its quickSlot set, so slot 7 must hold an item.
      quickSlots = null;
      quickSlots = new int[3][2];
      quickSlots[0][0] = 2;
      quickSlots[0][1] = 7;
      quickSlots[2][0] = 2;
      quickSlots[2][1] = 8;
      quickSlots[1][0] = 1;
      quickSlots[1][1] = 0;
      this.equipAt(7).quickSlot = 0;
   }

   private static void clearQuickSlot(ItemData item) {
      // A quickSlot of -1 means the item is not on the quick bar.
      if (item.quickSlot != -1) {
         quickSlots[item.quickSlot][0] = 0;
         quickSlots[item.quickSlot][1] = -1;
      }

   }

   public final void tickRegen(long now) {
      // Runs at most once per second: it spends one regeneration tick, then auto-uses a potion
      // while HP is below critPercent of max HP.
      if (now - this.lastStatTime > 1000L) {
         if (this.regenTicks > 0) {
            --this.regenTicks;
            this.applyDamage(-this.regenAmount);
            this.addPopup(-2, -(this.getHeight() >> 1));
         }

         this.lastStatTime = now;
         // Integer percent: 399 of 1000 HP gives 39, which is below 40 and triggers autoUsePotion.
         if (100 * hp / this.maxHp() < critPercent) {
            this.autoUsePotion(this);
         }
      }

      // Called on every call, not only once a second, so an idle gap of over 3000 ms in updateTick
      // resets its hit counter promptly.
      this.checkTickReset(now);
   }

   public final void updateCooldown(long now) {
      for(int i = 0; i < 1; ++i) {
         // Besides the skill timer, the item stacks in slots 8 and 7 keep their own cooldowns, so
         // both slots must hold items here.
         this.timers[i].updateTimer(now);
      }

      this.equipAt(8).updateTimer(now);
      this.equipAt(7).updateTimer(now);
   }

   public final int addAtkPower() {
      return this.shortBuf[0];
   }

   private void setTimer(TickTimer timer, int index) {
      this.timers[index] = timer;
   }

   private void autoUsePotion(Fighter target) {
      boolean used;
      // Tries the type-0 id-0 stack first and falls back to id 1; the notice and effect appear
      // only if one was used and fighting is allowed.
      if (!(used = this.useMatchingItem(0, 0, target))) {
         used = this.useMatchingItem(0, 1, target);
      }

      if (used && fightingAllowed) {
         GameCanvas.showWarningDialog("自动补给", 2);
         this.playEffect(0, 1, true);
      }

   }

   private boolean useMatchingItem(int type, int id, Fighter target) {
      int slot = 7;

      ItemData item;
      // Scans slots 7 to 11 for the first item of this category and id; 12 means none was found.
      while(slot < 12 && ((item = this.itemSlots[slot]) == null || type != item.category || id != item.id)) {
         ++slot;
      }

      return slot < 12 ? this.useItemAt(slot, target) : false;
   }

   public final int gainExp(int amount) {
      // Integer order matters: 20 experience with a 10 percent bonus, rewardBase 1 and expFactor
      // 10 gives 20*110/100 = 22, *1 = 22, *10/10 = 22.
      int gained = amount * (100 + this.expBonus) / 100 * GameCanvas.rewardBase * this.expFactor / 10;
      // At level 99 nothing is added, but the computed amount is still returned to the caller.
      if (heroLevel < 99) {
         this.expTotal += Math.abs(gained);
         this.levelGainPending += this.applyLevelUps();
      }

      return gained;
   }

   public final void gainGold(int amount) {
      // Same order as gainExp with goldBonus, GameCanvas.rewardMultiplier and goldFactor; Math.abs
      // means a negative product still adds gold.
      int gained = amount * (100 + this.goldBonus) / 100 * GameCanvas.rewardMultiplier * this.goldFactor / 10;
      this.gold += Math.abs(gained);
   }

   public final void addRawGold(int amount) {
      this.gold += Math.abs(amount);
   }

   public final void subtractGold(int amount) {
      this.gold -= Math.abs(amount);
   }

   public final void applyPending() {
      // Each queued grant goes through addReward, so grants for already owned equipment show the
      // already-obtained dialog; the queue is emptied afterwards either way.
      if (pendingGrants.size() > 0) {
         for(int i = 0; i < pendingGrants.size(); ++i) {
            int[] grant = (int[])pendingGrants.elementAt(i);
            this.addReward(grant[0], grant[1], grant[2], grant[3]);
         }

         pendingGrants.removeAllElements();
      }

   }

   public final boolean addItem(int type, int id, int count, int level, int slot) {
      // setSlotFor returning -1 (type-0 ids other than 1 and 3) shows the already-obtained dialog;
      // stackable kinds merge through canStack, others create a new item in the target slot with
      // the given count, level and set slot.
      if (this.setSlotFor(type, id) > 0) {
         if (!this.canStack(type, id, count)) {
            this.addItemSlot(type, id);
            this.itemSlots[this.currentSlot].setCount(count);
            if (level > 0) {
               this.itemSlots[this.currentSlot].setLevel(level);
            }

            if (slot > 0) {
               this.itemSlots[this.currentSlot].setSlot(slot);
            }
         }

         return true;
      } else {
         GameCanvas.showDialog("该装备已获取！！！", 1, 0);
         return false;
      }
   }

   public final boolean addReward(int type, int id, int count, int level) {
      if (this.setSlotFor(type, id) > 0) {
         // When the new item matches the equipped piece of its category by id, that equipped piece
         // is given the level too, then the stored item's count is raised by count and its level
         // set, each only when the argument is not -1.
         if (!this.canStack(type, id, count)) {
            this.addItemSlot(type, id);
            ItemData item = this.itemSlots[this.currentSlot];
            ItemData weapon = this.equipAt(0);
            ItemData armor = this.equipAt(1);
            ItemData accessory = this.equipAt(2);
            if (item.category == 1 && weapon != null && item.id == weapon.id) {
               if (level > -1) {
                  weapon.setLevel(level);
               }
            } else if (item.category == 2 && armor != null && item.id == armor.id) {
               if (level > -1) {
                  armor.setLevel(level);
               }
            } else if (item.category == 3 && accessory != null && item.id == accessory.id && level > -1) {
               accessory.setLevel(level);
            }

            if (item != null) {
               if (count > -1) {
                  item.setCount(item.count + count);
               }

               if (level > -1) {
                  item.setLevel(level);
               }
            }
         }

         return true;
      } else {
         GameCanvas.showDialog("该装备已获取！！！", 1, 0);
         return false;
      }
   }

   public final boolean addItemCount(int type, int id, int amount) {
      ItemData stack = null;
      int total;
      if (type == 5) {
         ItemData item;
         // Type 5 adds straight into slot 9 + id; a total above 99 is refused with a "too many"
         // dialog and nothing changes, so 95 + 5 fails while 95 + 4 succeeds.
         if ((total = (item = this.itemSlots[9 + id]).count + amount) <= 99) {
            item.setCount(total);
            return true;
         }

         GameCanvas.showDialog("个数太多！！", 1, 0);
         return false;
      }

      if (type == 1) {
         // Types 1 to 4 only create a new piece when its owned slot is empty (type 1 at 12 + id,
         // type 2 at 20 + id, type 3 at 24 + id, type 4 at 28 + id) and return false with a dialog
         // otherwise; types 1 to 3 start at level 1, type 4 keeps the level from ItemData.create.
         if (this.armorAt(0 + id) == null) {
            this.itemSlots[12 + id] = ItemData.create(type, id);
            this.itemSlots[12 + id].setLevel(1);
            return true;
         }

         GameCanvas.showDialog("该装备已获取！！！", 1, 0);
         return false;
      }

      if (type == 3) {
         if (this.armorAt(12 + id) == null) {
            this.itemSlots[24 + id] = ItemData.create(type, id);
            this.itemSlots[24 + id].setLevel(1);
            return true;
         }

         GameCanvas.showDialog("该装备已获取！！！", 1, 0);
         return false;
      }

      if (type == 2) {
         if (this.armorAt(8 + id) == null) {
            this.itemSlots[20 + id] = ItemData.create(type, id);
            this.itemSlots[20 + id].setLevel(1);
            return true;
         }

         GameCanvas.showDialog("该装备已获取！！！", 1, 0);
         return false;
      }

      if (type == 4) {
         if (this.armorAt(16 + id) == null) {
            this.itemSlots[28 + id] = ItemData.create(type, id);
            return true;
         }

         GameCanvas.showDialog("该装备已获取！！！", 1, 0);
         return false;
      }

      if (type == 0) {
         // Type 0 adds to the existing stack in slot 8 for id 3 or slot 7 for id 1; with no stack
         // there it fails silently.
         if (id == 3) {
            stack = this.itemSlots[8];
         } else if (id == 1) {
            stack = this.itemSlots[7];
         }

         if (stack == null) {
            return false;
         }

         if ((total = stack.count + amount) <= 99) {
            stack.setCount(total);
            return true;
         }

         GameCanvas.showDialog("个数太多！！", 1, 0);
         return false;
      }

      return false;
   }

   public final boolean takeDrop(int type, int id, int count) {
      // Type-0 drops other than ids 3 and 5 are consumed at once on the hero through useItemOn;
      // the notice and effect appear only while fighting is allowed.
      if (type == 0 && id != 3 && id != 5) {
         this.useItemOn(this, type, id);
         if (fightingAllowed) {
            GameCanvas.showWarningDialog("自动补给", 2);
            this.playEffect(0, 1, true);
         }

         return true;
      }

      // Apart from that, only type-0 id 3 is kept: id 5 maps to slot -1 and id 1 is excluded, so
      // those and all other types return false.
      if (this.setSlotFor(type, id) > 0 && type == 0 && id != 1) {
         if (!this.canStack(type, id, count)) {
            this.addItemSlot(type, id);
            this.itemSlots[this.currentSlot].setCount(count);
         }

         return true;
      }

      return false;
   }

   /**
    * Merges into an existing stack (slot 7 or 8 for type-0 ids 1 and 3, 9 + id for type 5),
    * capping at 99, so 97 + 5 leaves 99 and the extra is lost; returns false when no stack slot
    * exists or it is empty.
    */
   private boolean canStack(int type, int id, int amount) {
      ItemData item = null;
      if (type == 0) {
         if (id == 1) {
            item = this.equipAt(7);
         } else if (id == 3) {
            item = this.equipAt(8);
         }
      } else if (type == 5) {
         item = this.equipAt(9 + id);
      }

      if (item != null) {
         item.setCount(Math.min(item.count + amount, 99));
         return true;
      } else {
         return false;
      }
   }

   public final int countItem(int type, int id) {
      int total = 0;

      // Counts only in slots 7 to 11, so owned equipment from slot 12 on is never counted.
      for(int slot = 7; slot < 12; ++slot) {
         ItemData item;
         if ((item = this.itemSlots[slot]) != null && type == item.category && id == item.id) {
            total += item.count;
         }
      }

      return total;
   }

   public final int setSlotFor(int type, int id) {
      // Besides returning it, this sets currentSlot, which addItemSlot and the callers' setCount
      // then use; an unknown type leaves currentSlot at its previous value.
      switch(type) {
      case 0:
         if (id == 1) {
            this.currentSlot = 7;
         } else if (id == 3) {
            this.currentSlot = 8;
         } else {
            this.currentSlot = -1;
         }
         break;
      case 1:
         this.currentSlot = 12 + id;
         break;
      case 2:
         this.currentSlot = 20 + id;
         break;
      case 3:
         this.currentSlot = 24 + id;
         break;
      case 4:
         this.currentSlot = 28 + id;
         break;
      case 5:
         this.currentSlot = 9 + id;
      }

      return this.currentSlot;
   }

   private void addCritDamage(int amount) {
      this.bonusCritDamage += amount;
   }

   public final int getCritDamage() {
      // Accuracy above 100 adds the excess: base 150 and bonus 20 with accuracy 110 gives 180.
      return this.baseCritDamage + this.bonusCritDamage + (this.getAccuracy() > 100 ? this.getAccuracy() - 100 : 0);
   }

   public final int attackPower() {
      // With 22 total agility, baseAtk 2 and bonusCrit 5 the result is 2 + 5 + 5 = 12.
      return this.baseAtk + this.totalAgility() / 4 + this.bonusCrit;
   }

   public final int getEvasion() {
      return this.attackPower();
   }

   public final int totalAgility() {
      return agility + this.bonusAgility;
   }

   public final int totalStrength() {
      return strength + this.bonusStrength;
   }

   public final int totalStamina() {
      return stamina + this.bonusStamina;
   }

   public final boolean hasLevelUp() {
      return this.levelGainPending > 0;
   }

   public final void clearLevelUp() {
      this.levelGainPending = 0;
   }

   public final void gainBoostedExp(int amount) {
      this.gainExp(amount * 5 / 4);
   }

   private void updateExpRange() {
      this.expFloor = this.expForLevel(heroLevel);
      this.expCeil = this.expForLevel(heroLevel + 1);
   }

   public final int expInLevel() {
      int progress;
      return (progress = this.expTotal - this.expFloor) < 0 ? 0 : progress;
   }

   public final int expLevelSpan() {
      return this.expCeil - this.expFloor;
   }

   private int applyLevelUps() {
      // Raises heroLevel while the total covers the next level's threshold and returns how many
      // levels were gained; 40 total experience at level 1 passes 35 (level 2) but not 80 (level
      // 3), giving 1.
      if (heroLevel >= 99) {
         return 0;
      } else {
         int previousLevel = heroLevel;

         while(heroLevel < 99 && this.expTotal >= this.expForLevel(heroLevel + 1)) {
            ++heroLevel;
         }

         return previousLevel < heroLevel ? heroLevel - previousLevel : 0;
      }
   }

   public final int expForLevel(int level) {
      return expForLevelCalc(level);
   }

   // Total experience required to reach the given level.
   private static int expForLevelCalc(int level) {
      // Level 1 needs 10, level 2 needs 35, level 3 needs 80 and level 99 needs 858000; at level
      // 99 updateExpRange still asks for level 100, which is 883750.
      return level * (level + 1) * (level + 5) * 5 / 6;
   }

   /**
    * Each pending level gives 4 stat points, and the skill point difference works out to one per
    * level: going from level 3 to 5 gives 8 stat and 2 skill points. levelGainPending is left for
    * clearLevelUp to reset.
    */
   public final void grantLevelUpPoints() {
      int gained = this.levelGainPending;
      this.statPoints += gained * 4;
      int previousLevel = heroLevel - gained;
      int diff;
      if ((diff = skillPointsFor(heroLevel) - skillPointsFor(previousLevel)) > 0) {
         this.skillPoints += diff;
      }

   }

   private static int skillPointsFor(int level) {
      return level + 1;
   }

   public final void resetPlayer() {
      heroLevel = 1;
      this.gold = 2000;
      // Starts the total exactly at the level-1 threshold, 10, so expInLevel begins at 0.
      this.expTotal = this.expForLevel(heroLevel);
      this.updateExpRange();
      this.statPoints = 1;
      this.skillPoints = 1;
      stamina = 10;
      agility = 1;
      strength = 5;
      this.baseAtk = 0;
      this.baseCritDamage = 150;
      moveSpeed = 5;
      baseMoveSpeed = 5;
      GameCanvas.setFollowSpeed(moveSpeed);
   }

   public final void clearPopups() {
      for(int i = 0; i < 3; ++i) {
         popupActive[i] = -1;
      }

   }

   /**
    * Sets base stamina, agility and strength from the three arguments in that order, and the same
    * attack, crit damage and speed defaults as resetPlayer except baseAtk 2.
    */
   public final void setBase(int rangeValue, int resistValue, int luckValue) {
      stamina = rangeValue;
      agility = resistValue;
      strength = luckValue;
      this.baseAtk = 2;
      this.baseCritDamage = 150;
      moveSpeed = 5;
      baseMoveSpeed = 5;
      GameCanvas.setFollowSpeed(moveSpeed);
      this.updateExpRange();
   }

   public final void recalcMaxHp() {
      // 19 total stamina gives 19*100 + 50 = 1950 base HP.
      baseMaxHp = this.totalStamina() * 100 + 50;
   }

   public final int maxHp() {
      return baseMaxHp + this.bonusHp;
   }

   public final int getMaxHp() {
      return this.maxHp();
   }

   public final int getMaxHpCap() {
      return this.maxHp();
   }

   public final void recalcMaxMp() {
      baseMaxMp = 100;
   }

   public final int maxMp() {
      return baseMaxMp + this.bonusMp;
   }

   private void recalcAtk() {
      attackBase = this.totalStrength() * 10;
   }

   public final int getAttackBase() {
      return attackBase + this.bonusAttack;
   }

   public final void recalcArmor() {
      armor = 20;
   }

   public final int getDefense() {
      // Each agility point above 1 adds 15: agility 10 with armour 20 and no bonus gives 135 + 20
      // = 155.
      return (this.totalAgility() - 1) * 15 + armor + this.bonusDefense;
   }

   public final int getAccuracy() {
      return 80 + this.bonusAccuracy;
   }

   public final int getCritChance() {
      return 10 + this.bonusDodge;
   }

   private void applySetBonus(int setId) {
      // Applies every effect listed for this set id, then the two special sets switch to fixed
      // reward bases and doubled factors: 4006 for experience and 4007 for gold.
      short effectCount = ItemData.getEffectCount(setId);

      for(int i = 0; i < effectCount; ++i) {
         this.applyEffect(ItemData.getEffectId(setId, i), ItemData.getEffectValue(setId, i));
      }

      if (setId == 4006) {
         GameCanvas.rewardBase = 1;
         this.expFactor = 20;
      } else if (setId == 4007) {
         GameCanvas.rewardMultiplier = 1;
         this.goldFactor = 20;
      }

   }

   public final void applyEquipment() {
      // Bonuses are cleared first so gear is never counted twice; base maxima are only
      // recalculated at the end, so percent effects read values from the previous recalculation
      // plus any bonuses already added in this pass.
      this.resetBonuses();
      ItemData weapon;
      if ((weapon = this.itemAt(0)) != null) {
         weaponLevel = (byte)weapon.level;
         // Weapon levels above 7 mark the hero as powerful and give the larger shadow in
         // drawShadow; level 8 or more counts, 7 does not.
         if (weaponLevel > 7) {
            powerful = true;
         } else {
            powerful = false;
         }

         GameCanvas.switchWeaponSprite(weapon.flags);

         for(int i = 0; i < weapon.getLoadedAttrCount(); ++i) {
            // Each attribute adds its stored value plus a growth term that ItemData.computeValue
            // works out from category, growth and level.
            int extra = ItemData.computeValue(weapon.getAttrIdAt(i), weapon.category, weapon.growth, weapon.level);
            this.applyEffect(weapon.getAttrIdAt(i), weapon.getAttrValueAt(i) + extra);
         }

         // A set id of -1 means the piece belongs to no set.
         if (weapon.slot > -1) {
            this.applySetBonus(weapon.slot);
         }

         weaponEquipped = true;
      } else {
         weaponEquipped = false;
      }

      ItemData armorItem;
      if ((armorItem = this.itemAt(1)) != null) {
         for(int i = 0; i < armorItem.getLoadedAttrCount(); ++i) {
            int extra = ItemData.computeValue(armorItem.getAttrIdAt(i), armorItem.category, armorItem.growth, armorItem.level);
            this.applyEffect(armorItem.getAttrIdAt(i), armorItem.getAttrValueAt(i) + extra);
         }

         if (armorItem.slot > -1) {
            this.applySetBonus(armorItem.slot);
         }
      }

      ItemData accessory;
      if ((accessory = this.itemAt(2)) != null) {
         for(int i = 0; i < accessory.getLoadedAttrCount(); ++i) {
            int extra = ItemData.computeValue(accessory.getAttrIdAt(i), accessory.category, accessory.growth, accessory.level);
            this.applyEffect(accessory.getAttrIdAt(i), accessory.getAttrValueAt(i) + extra);
         }

         if (accessory.slot > -1) {
            this.applySetBonus(accessory.slot);
         }
      }

      // Slots 3 to 6 hold treasures, each applied as set 4000 + its id, so treasure 6 brings the
      // experience set and treasure 7 the gold set.
      for(int i = 0; i < 4; ++i) {
         ItemData treasure;
         if ((treasure = this.equipAt(3 + i)) != null) {
            this.applySetBonus(4000 + treasure.id);
         }
      }

      this.recalcMaxHp();
      this.recalcMaxMp();
      this.recalcAtk();
      this.recalcArmor();
      // Keeps current HP and MP within the new maxima after gear has been removed.
      this.clampStats();
   }

   private void clampStats() {
      if (hp > this.maxHp()) {
         hp = this.maxHp();
      }

      if (defense > this.maxMp()) {
         defense = this.maxMp();
      }

   }

   private void resetBonuses() {
      this.bonusHp = 0;
      this.bonusMp = 0;
      this.bonusStrength = 0;
      this.bonusDefense = 0;
      this.bonusStamina = 0;
      this.bonusAgility = 0;
      this.bonusAttack = 0;
      this.bonusAccuracy = 0;
      this.bonusDodge = 0;
      this.bonusCrit = 0;
      this.bonusCritDamage = 0;
      this.dropBonus = 0;
      this.goldBonus = 0;
      this.expBonus = 0;
      // lifeSteal is inherited from Fighter and rebuilt with the other bonuses.
      lifeSteal = 0;
      this.goldFactor = 10;
      this.expFactor = 10;
      this.stun = 0;
      this.poison = 0;
      this.damageOverTime = 0;
      this.damageReduction = 0;
   }

   /**
    * Must run before addAtkPower or checkEffects read shortBuf, and before updateCooldown, which
    * needs the timer made by initSkills.
    */
   public final void fillStatsInit() {
      this.shortBuf = GameCanvas.bonusData;
      this.initSkills();
   }

   public final boolean useItemAt(int slot, Fighter target) {
      ItemData item;
      // An empty stack is refused; otherwise one item is spent per successful use.
      if ((item = this.equipAt(slot)) != null && item.count <= 0) {
         return false;
      } else if (item != null && item.count > 0) {
         for(int i = 0; i < item.getLoadedAttrCount(); ++i) {
            // A target with typeId 0 gets every effect through applyEffect on this hero, and a
            // refused effect ends the use without spending the item; any other target only
            // receives HP effects 14 and 24 (flat) and 26 (percent of this hero's max HP).
            if (target.getLocation().typeId == 0) {
               if (!this.applyEffect(item.getAttrIdAt(i), item.getAttrValueAt(i))) {
                  return false;
               }
            } else {
               switch(item.getAttrIdAt(i)) {
               case 14:
               case 24:
                  target.applyDamage(-item.getAttrValueAt(i));
                  target.addPopup(-2, -(target.getHeight() >> 1));
                  break;
               case 26:
                  this.lastEffect = 26;
                  target.applyDamage(-item.getAttrValueAt(i) * this.maxHp() / 100);
                  target.addPopup(-2, -(target.getHeight() >> 1));
                  break;
               default:
                  break;
               }
            }
         }

         item.setCount(item.count - 1);
         return true;
      } else {
         return false;
      }
   }

   private boolean useItemOn(Fighter target, int type, int id) {
      ItemData item;
      // Same dispatch as useItemAt but with a fresh item created from type and id, so no stack is
      // touched or spent.
      if ((item = ItemData.create(type, id)) != null) {
         for(int i = 0; i < item.getLoadedAttrCount(); ++i) {
            if (target.getLocation().typeId == 0) {
               if (!this.applyEffect(item.getAttrIdAt(i), item.getAttrValueAt(i))) {
                  return false;
               }
            } else {
               switch(item.getAttrIdAt(i)) {
               case 14:
               case 24:
                  target.applyDamage(-item.getAttrValueAt(i));
                  target.addPopup(-2, -(target.getHeight() >> 1));
                  break;
               case 26:
                  this.lastEffect = 26;
                  target.applyDamage(-item.getAttrValueAt(i) * this.maxHp() / 100);
                  target.addPopup(-2, -(target.getHeight() >> 1));
                  break;
               default:
                  break;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void applyItemEffects() {
      // Base stats grow with level: at level 10 stamina is 19, agility 10 and strength 23, before
      // equipment bonuses.
      stamina = 10 + (heroLevel - 1);
      agility = 1 + (heroLevel - 1);
      strength = 5 + (heroLevel - 1) * 2;
      this.applyEquipment();
      // Refills HP and MP to the new maxima after stats are rebuilt, then refreshes the experience
      // bounds for the current level.
      this.fillStats();
      this.updateExpRange();
   }

   public final void fillStats() {
      hp = this.maxHp();
      defense = this.maxMp();
   }

   private boolean applyEffect(int effectId, int value) {
      // Returns false only for effect 31 while fighting is not allowed; lastEffect is cleared
      // first and set again only by effects 17, 26, 27 and 28.
      boolean applied = true;
      this.lastEffect = 0;
      switch(effectId) {
      case 1:
         this.addAttack(value);
         break;
      case 2:
         this.addDefense(value);
         break;
      case 3:
         this.addStamina(value);
         break;
      case 4:
         this.addStrength(value);
         break;
      case 5:
         this.addAgility(value);
         break;
      case 6:
         this.addMaxHp(value);
         break;
      case 7:
         this.addMaxMp(value);
         break;
      case 8:
         this.addCritRate(value);
         break;
      case 9:
         this.addCritDamage(value);
         break;
      case 10:
         this.addLifeSteal(value);
         break;
      case 11:
         this.addDodge(value);
         break;
      case 12:
         this.addAccuracy(value);
         break;
      case 13:
         this.addGoldBonus(value);
         break;
      case 14:
      case 24:
         // Flat HP effects pass the amount negated to applyDamage and show a popup at half the
         // hero's height, 18 pixels up.
         this.applyDamage(-value);
         this.addPopup(-2, -(this.getHeight() >> 1));
         break;
      case 16:
         this.addExpBonus(value);
         break;
      case 17:
         this.lastEffect = 17;
         // Percent max-HP bonus uses maxHp() as it stands now: 10 percent of 1950 adds 195.
         this.addMaxHp(value * this.maxHp() / 100);
         break;
      case 18:
         this.addAttackPercent(value);
         break;
      case 19:
         this.addDefensePercent(value);
         break;
      case 20:
         this.poison += value;
         break;
      case 21:
         this.stun += value;
         break;
      case 22:
         this.damageReduction += value;
         break;
      case 23:
         this.damageOverTime += value;
         break;
      case 25:
         this.addMp(value);
         break;
      case 26:
         this.lastEffect = 26;
         // Restores a percentage of max HP: 30 percent of 1950 passes -585 to applyDamage.
         this.applyDamage(-value * this.maxHp() / 100);
         this.addPopup(-2, -(this.getHeight() >> 1));
         break;
      case 27:
         this.lastEffect = 27;
         this.addMp(value * this.maxMp() / 100);
         break;
      case 28:
         this.lastEffect = 28;
         // Always spreads over 5 ticks; see startRegen for how an unfinished regeneration is
         // carried over.
         this.startRegen(5, value);
         break;
      case 30:
         this.addDropBonus(value);
         break;
      case 31:
         if (fightingAllowed) {
            // Opens the reward menu only while fighting is allowed; otherwise a warning is shown
            // and the item is not spent.
            GameCanvas.enterMap(GameCanvas.rewardMenu, -1, -1, -1, false, false);
            break;
         }

         GameCanvas.showWarningDialog("提示:无需使用！", 2);
         applied = false;
         break;
      default:
         break;
      }

      return applied;
   }

   private void addAttack(int amount) {
      this.bonusAttack += amount;
   }

   private void addAttackPercent(int percent) {
      // Adds a percentage of current attack including bonuses already added, so the order of
      // effects changes the result: 10 percent of 230 adds 23.
      this.bonusAttack += this.getAttackBase() * percent / 100;
   }

   private void addDefense(int amount) {
      this.bonusDefense += amount;
   }

   private void addDefensePercent(int percent) {
      // Percent defense likewise reads getDefense() with bonuses already applied.
      this.bonusDefense += this.getDefense() * percent / 100;
   }

   private void addStrength(int amount) {
      this.bonusStrength += amount;
   }

   private void addStamina(int amount) {
      this.bonusStamina += amount;
   }

   private void addCritRate(int amount) {
      this.bonusCrit += amount;
   }

   private void addDodge(int amount) {
      // Only a tenth of the value counts: 25 adds 2 after integer division.
      this.bonusDodge += amount * 10 / 100;
   }

   private void addExpBonus(int amount) {
      this.expBonus += amount;
   }

   private void addDropBonus(int amount) {
      this.dropBonus += amount;
   }

   private void addGoldBonus(int amount) {
      this.goldBonus += amount;
   }

   private void addLifeSteal(int amount) {
      lifeSteal += amount;
   }

   public final void changeHp(int amount) {
      // Caps at max HP but has no lower bound, unlike addMp.
      hp += amount;
      int limit = this.maxHp();
      if (hp >= limit) {
         hp = limit;
      }

   }

   // Spreads a regeneration amount (percent of max HP) over the given number of ticks.
   private void startRegen(int duration, int percent) {
      // What is left of a running regeneration is folded in: 3 ticks left at 105 plus 50 percent
      // of 1050 gives (315 + 525) / 5 = 168 per tick for 5 new ticks; from idle the same call
      // gives 525 / 5 = 105.
      this.regenAmount = (this.regenAmount * this.regenTicks + percent * this.maxHp() / 100) / duration;
      this.regenTicks = duration;
   }

   public final void addMp(int amount) {
      // MP is held in defense and kept between 0 and maxMp().
      defense += amount;
      int limit = this.maxMp();
      if (defense >= limit) {
         defense = limit;
      } else if (defense <= 0) {
         defense = 0;
      }

   }

   private void addAgility(int amount) {
      this.bonusAgility += amount;
   }

   private void addMaxHp(int amount) {
      this.bonusHp += amount;
   }

   private void addMaxMp(int amount) {
      this.bonusMp += amount;
   }

   private void addAccuracy(int amount) {
      this.bonusAccuracy += amount;
   }

   public final void setPending(int id, String title, String description, boolean remember) {
      // The pending task object is created once and reused; done starts true and only becomes
      // false if requirements are set afterwards.
      if (this.pendingTask == null) {
         this.pendingTask = new IndexedRowTable();
      }

      this.pendingTask.done = true;
      this.pendingTask.id = id;
      this.pendingTask.title = title;
      this.pendingTask.description = description;
      if (remember) {
         this.lastMessage = description;
      }

   }

   public final void setPendingRequirements(int[] targetIds, int[] notifyFlags, int[] requiredCounts, int[] currentCounts) {
      // setPending must run first, since this writes into pendingTask; the arrays are kept by
      // reference and targetCount follows targetIds.
      this.pendingTask.done = false;
      this.pendingTask.targetCount = targetIds.length;
      this.pendingTask.targetIds = targetIds;
      this.pendingTask.notifyFlags = notifyFlags;
      this.pendingTask.requiredCounts = requiredCounts;
      this.pendingTask.currentCounts = currentCounts;
   }

   public final void setPendingGold(int goldReward) {
      this.pendingTask.goldReward = goldReward;
   }

   public final void setPendingExp(int expReward) {
      this.pendingTask.expReward = expReward;
   }

   public final void addRowItem(int type, int id, int count, int level) {
      this.pendingTask.addRow(type, id, count, level);
   }

   public final void setPendingMode(int mode) {
      // Commits the task under construction: normally it is appended to tasks; after upsertTask
      // edited an existing task, only the mode of tasks[selectedTask] changes and taskDirty is
      // cleared.
      if (!this.taskDirty) {
         this.pendingTask.mode = mode;
         this.addTask(this.pendingTask);
      } else {
         this.tasks[this.selectedTask].mode = mode;
         this.taskDirty = false;
      }

   }

   public final void markTaskDone(int taskId) {
      this.addDoneTaskId(taskId);
   }

   /**
    * Completes the task chosen through eventValue only when all its counts are met: rewards are
    * granted, its id is recorded as done and it is removed, which shifts later tasks down;
    * selectedTask keeps its value.
    */
   public final void endTasks() {
      if (this.selectedTask >= 0) {
         if (this.canCompleteTask(this.selectedTask)) {
            this.finishTask(this.tasks[this.selectedTask]);
            this.addDoneTaskId(this.tasks[this.selectedTask].id);
            this.removeTaskAt(this.selectedTask);
         }
      }
   }

   private void finishTask(IndexedRowTable task) {
      // The dialog shows the task's raw experience and gold values, while gainExp and gainGold
      // apply bonuses and factors to what is actually added; each reward row also goes through
      // addReward.
      StringBuffer buffer = new StringBuffer();
      this.gainExp(task.expReward);
      this.gainGold(task.goldReward);
      if (task.expReward > 0) {
         buffer.append("经验 +");
         buffer.append(task.expReward);
         buffer.append("|");
      }

      if (task.goldReward > 0) {
         buffer.append("金钱 +");
         buffer.append(task.goldReward);
         buffer.append("|");
      }

      for(int i = 0; i < task.rowCount; ++i) {
         this.addReward(task.rows[i][0], task.rows[i][1], task.rows[i][2], task.rows[i][3]);
         buffer.append(ItemData.getName(task.rows[i][0], task.rows[i][1]));
         buffer.append(" x");
         buffer.append(task.rows[i][2]);
         buffer.append("|");
      }

      GameCanvas.showDialog(buffer.toString(), 1, 0);

   }

   /**
    * An existing task with this id gets the non-null title and description, is marked done and
    * flagged dirty so setPendingMode only changes its mode; otherwise a new pending task is
    * started.
    */
   public final void upsertTask(int id, String title, String description, boolean remember) {
      for(int i = 0; i < this.taskCount; ++i) {
         if (this.tasks[i].id == id) {
            if (title != null) {
               this.tasks[i].title = title;
            }

            if (description != null) {
               this.tasks[i].description = description;
               if (remember) {
                  this.lastMessage = description;
               }
            }

            this.tasks[i].done = true;
            this.taskDirty = true;
            return;
         }
      }

      this.setPending(id, title, description, remember);
   }

   /**
    * Only the first task with this id is changed, and it is reset to not done until its counts are
    * met.
    */
   public final void setTaskRequirements(int id, int[] targetIds, int[] notifyFlags, int[] requiredCounts, int[] currentCounts) {
      for(int i = 0; i < this.taskCount; ++i) {
         if (this.tasks[i].id == id) {
            this.tasks[i].done = false;
            this.tasks[i].targetCount = targetIds.length;
            this.tasks[i].targetIds = targetIds;
            this.tasks[i].notifyFlags = notifyFlags;
            this.tasks[i].requiredCounts = requiredCounts;
            this.tasks[i].currentCounts = currentCounts;
            break;
         }
      }

   }

   private void addTask(IndexedRowTable task) {
      if (this.taskCount >= this.taskCapacity) {
         // Grows the array to taskCount + 5 and copies the entries over before appending.
         IndexedRowTable[] grown = new IndexedRowTable[this.taskCount + 5];
         System.arraycopy(this.tasks, 0, grown, 0, this.taskCount);
         this.tasks = new IndexedRowTable[this.taskCount + 5];
         this.tasks = grown;
         this.taskCapacity = this.taskCount + 5;
      }

      this.tasks[this.taskCount] = task;
      ++this.taskCount;
   }

   private void removeTaskAt(int index) {
      if (index < this.taskCount - 1) {
         this.tasks[index] = null;
         System.arraycopy(this.tasks, index + 1, this.tasks, index, this.taskCount - index - 1);
         this.tasks[this.taskCount - 1] = null;
         --this.taskCount;
      } else {
         this.tasks[index] = null;
         --this.taskCount;
      }

   }

   public final int indexOfEvent(int id) {
      for(int i = 0; i < this.taskCount; ++i) {
         if (this.tasks[i].id == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Besides returning the stored value, this selects the task for endTasks and isQuestDone; -1
    * when no task has the id.
    */
   public final int eventValue(int id) {
      for(int i = 0; i < this.taskCount; ++i) {
         if (this.tasks[i].id == id) {
            this.selectedTask = i;
            return this.tasks[i].eventValue;
         }
      }

      return -1;
   }

   public final void setEventValue(int id, int level) {
      for(int i = 0; i < this.taskCount; ++i) {
         if (this.tasks[i].id == id) {
            this.tasks[i].eventValue = level;
            break;
         }
      }

   }

   /**
    * Grows by 5 as needed; ids are stored as short, so values outside the short range are cut down
    * by the cast.
    */
   private void addDoneTaskId(int taskId) {
      if (this.doneTaskCount >= this.doneTaskCapacity) {
         short[] grown = new short[this.doneTaskCount + 5];
         System.arraycopy(this.doneTaskIds, 0, grown, 0, this.doneTaskCount);
         this.doneTaskIds = new short[this.doneTaskCount + 5];
         this.doneTaskIds = grown;
         this.doneTaskCapacity = this.doneTaskCount + 5;
      }

      this.doneTaskIds[this.doneTaskCount] = (short)taskId;
      ++this.doneTaskCount;
   }

   public final int indexOfDoneTask(int taskId) {
      for(int i = 0; i < this.doneTaskCount; ++i) {
         if (this.doneTaskIds[i] == taskId) {
            return i;
         }
      }

      return -1;
   }

   private static boolean isQuestComplete(IndexedRowTable task) {
      // A task without requirement counts is complete at once; otherwise every current count must
      // reach its required count.
      if (task.requiredCounts == null) {
         return true;
      } else {
         for(int i = 0; i < task.requiredCounts.length; ++i) {
            if (task.currentCounts[i] < task.requiredCounts[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public final boolean canCompleteTask(int index) {
      IndexedRowTable task = this.tasks[index];
      if (task.requiredCounts == null) {
         return true;
      } else {
         for(int i = 0; i < task.requiredCounts.length; ++i) {
            if (task.currentCounts[i] < task.requiredCounts[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public final boolean isQuestDone(int index) {
      // A negative index, such as indexOfEvent's -1, reports false.
      return index < 0 ? false : this.tasks[index].done;
   }

   public final int addQuestProgress(int targetId, int amount) {
      // Progress is at least 1 per call and is credited only to the first matching target in the
      // first task that lists it.
      if (amount < 1) {
         amount = 1;
      }

      for(int t = 0; t < this.taskCount; ++t) {
         if (this.tasks[t].targetIds != null) {
            IndexedRowTable task = this.tasks[t];

            for(int i = 0; i < task.targetIds.length; ++i) {
               if (task.targetIds[i] == targetId) {
                  task.currentCounts[i] += amount;
                  int result;
                  // Counts are capped at the requirement, and the return value tells whether the
                  // step fit: required 5, current 4 and amount 3 gives 5 and returns 0, while
                  // amount 1 gives 5 and returns 1; -1 means no task listed the target.
                  if (task.currentCounts[i] > task.requiredCounts[i]) {
                     task.currentCounts[i] = task.requiredCounts[i];
                     result = 0;
                  } else {
                     result = 1;
                  }

                  // The pickup notice needs both a step that fit and a notify flag of 1 for that
                  // target.
                  if (result == 1 && task.notifyFlags[i] == 1) {
                     GameCanvas.showDialogAtLevel(new StringBuffer().append("获得|").append(taskNames[task.targetIds[i]]).toString(), 2);
                  }

                  // Completion is announced once, when the task turns done; the slot states in
                  // GameCanvas are refreshed at the same time.
                  if (!task.done && isQuestComplete(task)) {
                     task.done = true;
                     GameCanvas.updateSlotStates();
                     GameCanvas.showDialogAtLevel("任务完成", 3);
                  }

                  return result;
               }
            }
         }
      }

      return -1;
   }

   public final void release() {
      // Releases tasks and items before dropping the arrays, also clears the shared ItemData
      // tables, then runs resetTimers; the object should not be used afterwards.
      for(int i = 0; i < this.tasks.length; ++i) {
         if (this.tasks[i] != null) {
            this.tasks[i].reset();
         }
      }

      this.tasks = null;
      this.doneTaskIds = null;
      this.pendingTask = null;
      this.lastMessage = null;
      this.actor = null;
      this.recentItems = null;
      this.recentBuf = null;
      this.targetEnemy = null;
      this.auxSprite = null;
      this.shortBuf = null;
      this.timers = null;

      for(int i = 0; i < this.itemSlots.length; ++i) {
         if (this.itemSlots[i] != null) {
            this.itemSlots[i].release();
         }
      }

      this.itemSlots = null;
      ItemData.names = null;
      ItemData.iconCols = null;
      ItemData.attrData = null;
      this.resetTimers();
   }

   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      // Order: buffs, then the effect sprite, then the effect is hidden once it has finished,
      // replayed while the hero is in the recent window, and the weapon shadow is drawn last.
      this.drawBuffs(graphics, 0 - offsetX + 0, 0 - offsetY + 0);
      this.drawShadowSprite(graphics, offsetX, offsetY);
      if (this.isEffectVisible()) {
         this.hideEffect();
      }

      if (this.isRecent(GameCanvas.gameTime)) {
         this.playEffect(0, 1, false);
      }

      // On the last frame of the current action a pending advanced unlock is consumed once and
      // starts a shake and a fade.
      if (GameCanvas.advancedUnlocked && this.actor.frameIndex == this.actor.getFrameCount() - 1) {
         GameCanvas.advancedUnlocked = false;
         GameCanvas.startShake(3);
         GameCanvas.startFade(5, GameCanvas.TRANSITION_IMAGE);
      }

      this.drawShadow(graphics);
   }

   public final int getHitEffectCount() {
      return this.hitEffectCount;
   }

   public final int getHitEffectId(int index) {
      return this.hitEffects[index][0];
   }

   public final int getHitEffectValue(int index) {
      return this.hitEffects[index][1];
   }

   /**
    * Clears the movement, attack and item restrictions; tickBuff then removes them again for each
    * active effect.
    */
   public final void beginBuffUpdate() {
      this.canMove = true;
      this.canAttack = true;
      this.canUseItem = true;
   }

   public final void tickBuff(int effectId) {
      // Effect 104 blocks moving and attacking, 105 also blocks items, and 107 blocks only items.
      if (effectId == 104) {
         this.canMove = false;
         this.canAttack = false;
      } else if (effectId == 105) {
         this.canMove = false;
         this.canAttack = false;
         this.canUseItem = false;
      } else if (effectId == 107) {
         this.canUseItem = false;
      }

   }

   private void recordEffect(int effectId, int value) {
      // Effect 25 is kept only when the stat chance from TickTimer is at least the random roll
      // between 0 and 100; effect 114 is compared with 100 in the same way.
      if (effectId == 25) {
         if (TickTimer.getStatValue(effectId, value) < GameCanvas.randomRange(0, 100)) {
            return;
         }
      } else if (effectId == 114) {
         if (100 < GameCanvas.randomRange(0, 100)) {
            return;
         }
      }

      // At most 17 effects are kept per check; any more are dropped until clearHitEffects runs.
      if (this.hitEffectCount >= 17) {
         return;
      }

      this.hitEffects[this.hitEffectCount][0] = effectId;
      this.hitEffects[this.hitEffectCount][1] = value;
      ++this.hitEffectCount;

   }

   public final void flagAttackEffects() {
      // The combo step decides which attack effects to flag, and only when addAtkPower is
      // positive: step 1 flags 1, step 2 flags 2 and 4, step 3 flags 3 and 5; poison, stun and
      // effect 106 are flagged after that.
      if (this.animStep == 1) {
         if (this.addAtkPower() > 0) {
            this.flagEffect(1);
         }
      } else if (this.animStep == 2) {
         if (this.addAtkPower() > 0) {
            this.flagEffect(2);
         }

         if (this.addAtkPower() > 0) {
            this.flagEffect(4);
         }
      } else if (this.animStep == 3) {
         if (this.addAtkPower() > 0) {
            this.flagEffect(3);
         }

         if (this.addAtkPower() > 0) {
            this.flagEffect(5);
         }
      }

      if (this.poison > 0) {
         this.flagEffect(109);
      }

      if (this.stun > 0) {
         this.flagEffect(105);
      }

      this.flagEffect(106);
   }

   public final void checkEffects() {
      // Rebuilds the list from scratch on each call from the current flags and stats, then lets
      // updateBuffs add buff effects and expire old buffs.
      this.clearHitEffects();
      if (lifeSteal > 0) {
         this.recordEffect(110, 1);
      }

      if (this.effectFlags[4]) {
         this.recordEffect(113, 1);
      }

      if (this.effectFlags[5]) {
         this.recordEffect(114, 1);
      }

      if (this.effectFlags[6]) {
         this.recordEffect(26, this.pendingValue);
      }

      if (this.effectFlags[12]) {
         this.recordEffect(106, 1);
      }

      if (this.effectFlags[13]) {
         this.recordEffect(105, this.stun);
      }

      if (this.effectFlags[14]) {
         this.recordEffect(109, this.poison);
      }

      if (this.damageReduction > 0) {
         this.recordEffect(112, this.damageReduction);
      }

      if (this.effectFlags[7]) {
         this.recordEffect(1, this.addAtkPower());
      }

      if (this.effectFlags[8]) {
         this.recordEffect(2, this.addAtkPower());
      }

      if (this.effectFlags[9]) {
         this.recordEffect(3, this.addAtkPower());
      }

      if (this.effectFlags[10]) {
         this.recordEffect(6, this.addAtkPower());
      }

      if (this.effectFlags[11]) {
         this.recordEffect(7, this.addAtkPower());
      }

      if (this.effectFlags[15]) {
         this.recordEffect(4, this.addAtkPower());
      }

      if (this.effectFlags[16]) {
         // Effect 5 is recorded twice, once with shortBuf[4] and once with addAtkPower, so
         // shortBuf needs at least five elements when this flag is set.
         this.recordEffect(5, this.shortBuf[4]);
         this.recordEffect(5, this.addAtkPower());
      }

      this.updateBuffs();
   }

   public final void flagEffect(int effectId) {
      // Maps effect ids to flag indexes 4 to 16; ids with no mapping are ignored.
      if (effectId == 113) {
         this.effectFlags[4] = true;
      } else if (effectId == 114) {
         this.effectFlags[5] = true;
      } else if (effectId == 26) {
         this.effectFlags[6] = true;
      } else if (effectId == 1) {
         this.effectFlags[7] = true;
      } else if (effectId == 2) {
         this.effectFlags[8] = true;
      } else if (effectId == 3) {
         this.effectFlags[9] = true;
      } else if (effectId == 6) {
         this.effectFlags[10] = true;
      } else if (effectId == 7) {
         this.effectFlags[11] = true;
      } else if (effectId == 106) {
         this.effectFlags[12] = true;
      }

      if (effectId == 105) {
         this.effectFlags[13] = true;
      }

      if (effectId == 109) {
         this.effectFlags[14] = true;
      }

      if (effectId == 4) {
         this.effectFlags[15] = true;
      }

      if (effectId == 5) {
         this.effectFlags[16] = true;
      }

   }

   public final void clearEffectFlags() {
      for(int i = 0; i < this.effectFlags.length; ++i) {
         this.effectFlags[i] = false;
      }

   }

   private void clearHitEffects() {
      this.hitEffectCount = 0;
   }

   public static Vector actorList() {
      // Created on first use, so callers always get a vector; resetTimers drops it again.
      if (pendingActors == null) {
         pendingActors = new Vector();
      }

      return pendingActors;
   }

   private static void finishRemoved() {
      if (removedActors != null) {
         for(int i = 0; i < removedActors.size(); ++i) {
            ((Finisher)removedActors.elementAt(i)).finish();
         }

      }
   }

   // What removedActors holds: objects that are only asked to finish(); nothing adds to it.
   interface Finisher {
      void finish();
   }

   private void releaseActors() {
      // Disables and removes each sprite; stepping i back keeps the index right after removal, and
      // since each pass assigns actor, actor refers to the last sprite in the list when the loop
      // ends.
      for(int i = 0; i < actorList().size(); ++i) {
         this.actor = (Sprite3)actorList().elementAt(i);
         this.actor.disabled = true;
         actorList().removeElementAt(i--);
      }

   }

   private void updateBuffs() {
      for(int i = 0; i < 15; ++i) {
         int buffId;
         switch(buffId = buffTable[i][0]) {
         case 21:
            // An entry expires once more than its duration has passed since its start; it is then
            // reset to id 0 and sprite -1.
            if (buffTableTimes[i][1] < GameCanvas.gameTime - buffTableTimes[i][0]) {
               buffTableTimes[i][0] = GameCanvas.gameTime;
               buffTableTimes[i][1] = 0L;
               buffTable[i][1] = -1;
               buffTable[i][0] = 0;
            }
            break;
         case 25:
            // Buff 25 keeps its sprite on the hero and records its effect on each update until it
            // expires.
            Sprite3.sprites[buffTable[i][1]].posX = this.actor.posX;
            Sprite3.sprites[buffTable[i][1]].posY = this.actor.posY;
            this.recordEffect(buffId, this.addAtkPower());
            if (buffTableTimes[i][1] < GameCanvas.gameTime - buffTableTimes[i][0]) {
               buffTableTimes[i][0] = GameCanvas.gameTime;
               buffTableTimes[i][1] = 0L;
               buffTable[i][1] = -1;
               buffTable[i][0] = 0;
            }
            break;
         default:
            break;
         }
      }

   }

   public final void resetTimers() {
      for(int i = 0; i < 15; ++i) {
         buffTable[i][0] = 0;
         buffTable[i][1] = -1;
      }

      // Finishers are run before their list is dropped; then actors, effect sprite, flags, hit
      // list and sprites in the actorStart to actorEnd range are cleared, and restrictions and
      // speed are restored.
      finishRemoved();
      removedActors = null;
      this.releaseActors();
      pendingActors = null;
      this.hideEffect();
      this.clearEffectFlags();
      this.clearHitEffects();
      disableActors();
      this.resetStatus();
      this.restoreSpeed();
   }

   public final void resetStatus() {
      this.beginBuffUpdate();
   }

   private static void disableActors() {
      // Disables every live sprite from actorStart up to, but not including, actorEnd.
      for(int index = actorStart; index < actorEnd; ++index) {
         Sprite3 sprite;
         if ((sprite = Sprite3.sprites[index]) != null && !sprite.disabled) {
            sprite.disabled = true;
         }
      }

   }

   private short[] dirVector(int direction) {
      // Facing 0 gives (0, -1), 1 gives (0, 1), 2 gives (-1, 0) and 3 gives (1, 0) as {Y, X}; any
      // other value gives (0, 0).
      switch(direction) {
      case 0:
         this.dirBuffer[0] = 0;
         this.dirBuffer[1] = -1;
         break;
      case 1:
         this.dirBuffer[0] = 0;
         this.dirBuffer[1] = 1;
         break;
      case 2:
         this.dirBuffer[0] = -1;
         this.dirBuffer[1] = 0;
         break;
      case 3:
         this.dirBuffer[0] = 1;
         this.dirBuffer[1] = 0;
         break;
      default:
         this.dirBuffer[0] = 0;
         this.dirBuffer[1] = 0;
      }

      return this.dirBuffer;
   }

   public final void initShadow() {
      if (this.shadow == null) {
         this.shadow = new Sprite3();
      }

      ItemData weapon;
      // Shadow type 1 for weapons above level 7 and 0 otherwise, matching the frames drawShadow
      // picks; the shadow starts hidden.
      if ((weapon = this.equipAt(0)) != null && weapon.level > 7) {
         this.shadowType = 1;
      } else {
         this.shadowType = 0;
      }

      this.setShadowFrame(this.shadowType, false);
      this.shadow.disabled = true;
   }

   private void setShadowFrame(int action, boolean loop) {
      // The shadow always uses sprite 52 of Sprite2; only the action changes.
      this.shadow.sprite = Sprite2.sprites[52];
      this.shadow.setAction(action, loop);
   }

   private void drawShadow(Graphics graphics) {
      // Drawn only for an equipped weapon above level 4: action 0 above level 7, action 1 for
      // levels 5 to 7.
      if (weaponEquipped && this.shadow != null && weaponLevel > 4) {
         if (weaponLevel > 7) {
            this.shadow.setAction(0, false);
         } else {
            this.shadow.setAction(1, false);
         }

         short[] clip;
         // A first element of -1 means no clip is pending; otherwise elements 1 and 2 give the
         // position and the low and high nibbles of element 3 give the X and Y flips, and
         // resetClip consumes the clip once it is drawn.
         if ((clip = Sprite2.pendingClip)[0] != -1) {
            this.shadow.posX = clip[1];
            this.shadow.posY = clip[2];
            this.shadow.flipX = (clip[3] & 15) > 0;
            this.shadow.flipY = (clip[3] & 240) >= 16;
            this.shadow.disabled = false;
            this.shadow.timeout = -1L;
            this.shadow.drawImmediate(graphics, 0, 0);
            this.shadow.advanceFrame();
            Sprite2.resetClip();
         }

      }
   }

   public final void initEffectActor() {
      if (this.effectActor == null) {
         this.effectActor = new Sprite3();
      }

      // Starts with the partner sprite's graphics if that slot is filled, and stays hidden until
      // playEffect.
      if (Sprite3.sprites[partnerSlot] != null) {
         this.effectActor.sprite = Sprite3.sprites[partnerSlot].sprite;
      }

      this.effectActor.disabled = true;
   }

   public final void playEffect(int kind, int action, boolean loop) {
      if (this.effectActor != null) {
         this.effectKind = kind;
         // Kind 1 uses the player slot's graphics and kind 0 the partner slot's; if the needed
         // slot is empty nothing plays, and any other kind keeps the current graphics.
         if (kind == 1) {
            if (Sprite3.sprites[playerSlot] == null) {
               return;
            }

            this.effectActor.sprite = Sprite3.sprites[playerSlot].sprite;
         } else if (kind == 0) {
            if (Sprite3.sprites[partnerSlot] == null) {
               return;
            }

            this.effectActor.sprite = Sprite3.sprites[partnerSlot].sprite;
         }

         this.effectActor.disabled = false;
         this.effectActor.setAction(action, loop);
      }
   }

   private boolean isEffectVisible() {
      return this.effectActor == null ? false : this.effectActor.finished;
   }

   private boolean drawShadowSprite(Graphics graphics, int offsetX, int offsetY) {
      if (this.effectActor != null && !this.effectActor.disabled) {
         // Kind 0 is drawn one pixel below the hero's feet, any other kind at half the hero's
         // height, 18 pixels up.
         if (this.effectKind == 0) {
            this.effectActor.posX = this.posX;
            this.effectActor.posY = this.posY + 1;
         } else {
            this.effectActor.posX = this.posX;
            this.effectActor.posY = this.posY - (this.getHeight() >> 1);
         }

         this.effectActor.drawImmediate(graphics, offsetX, offsetY);
         this.effectActor.advanceFrame();
         return true;
      } else {
         return false;
      }
   }

   private void hideEffect() {
      if (this.effectActor != null) {
         this.effectActor.finished = false;
         this.effectActor.disabled = true;
      }

   }

   public final int nextAttackAction() {
      byte frame = 0;
      // Moves to the next step only while the combo window is open and the last step has not been
      // reached; otherwise the combo restarts at step 0.
      if (this.animLooping && this.animStep < animFrameCount()) {
         ++this.animStep;
      } else {
         this.animStep = 0;
      }

      if (facing > -1 && facing < 4) {
         // Weapon level picks the row group: 9 uses rows 16 to 19, 7 and 8 rows 12 to 15, 5 and 6
         // rows 8 to 11, 2 and 3 rows 4 to 7, and all others rows 0 to 3, with facing selecting
         // the row; weapon level 6 facing 2 plays 10, 14, 10, 14.
         if (weaponLevel == 9) {
            frame = heroActions[16 + facing][this.animStep];
         } else if (weaponLevel != 7 && weaponLevel != 8) {
            if (weaponLevel != 5 && weaponLevel != 6) {
               if (weaponLevel != 3 && weaponLevel != 2) {
                  frame = heroActions[0 + facing][this.animStep];
               } else {
                  frame = heroActions[4 + facing][this.animStep];
               }
            } else {
               frame = heroActions[8 + facing][this.animStep];
            }
         } else {
            frame = heroActions[12 + facing][this.animStep];
         }
      }

      // A facing outside 0 to 3 returns action 0.
      return frame;
   }

   public final boolean isAnimDone() {
      // Done when the last step is reached with the window closed; otherwise the flag set by
      // setAnimDone decides, which startComboWindow clears again.
      return this.animStep == animFrameCount() && !this.animLooping ? true : this.animDone;
   }

   public final boolean comboFinished() {
      // Reaching the last step resets the combo to step 0 and reports true once.
      if (this.animStep == animFrameCount()) {
         this.animStep = 0;
         return true;
      } else {
         return false;
      }
   }

   private static int animFrameCount() {
      // Gives the last step index of the group for the current weapon level: 2 for rows 0 and 4, 3
      // for rows 8 and 12, 4 for row 16.
      if (weaponLevel == 9) {
         return heroActions[16].length - 1;
      } else {
         return weaponLevel != 7 && weaponLevel != 8 ? (weaponLevel != 5 && weaponLevel != 6 ? (weaponLevel != 3 && weaponLevel != 4 ? heroActions[0].length - 1 : heroActions[4].length - 1) : heroActions[8].length - 1) : heroActions[12].length - 1;
      }
   }

   public final void setAnimDone() {
      this.animDone = true;
   }

   public final void resetCombo() {
      this.animLooping = false;
      this.animTicks = 0;
      this.animStep = 0;
   }

   public final void startComboWindow() {
      this.animTicks = 0;
      this.animLooping = true;
      this.animDone = false;
   }

   public final void tickAnimLoop() {
      // The follow-up window stays open for three calls: the third one pushes animTicks past 2 and
      // closes it.
      if (this.animLooping) {
         ++this.animTicks;
         if (this.animTicks > 2) {
            this.animTicks = 0;
            this.animLooping = false;
         }

      }
   }

   public final void updateTick(boolean strong) {
      lastTickTime = System.currentTimeMillis();
      ++tickCount;
      // Every call adds 2 MP, or 4 when strong, and every tenth call also adds the counter itself:
      // the tenth call adds 10 + 2 and the twentieth 20 + 2.
      if (tickCount % 10 == 0) {
         this.addMp(tickCount);
      }

      int gain = 2;
      if (strong) {
         gain = 4;
      }

      this.addMp(gain);
   }

   private static void resetTickCount(long now) {
      tickCount = 0;
      Player2.lastTickTime = now;
   }

   private void checkTickReset(long now) {
      // More than 3000 ms since the last tick restarts the counter, so the tenth-call bonus needs
      // a steady series of ticks.
      if (now - lastTickTime > 3000L) {
         resetTickCount(now);
      }

   }

   // Tutorial maps (tutorialMode) have no content in this source.
   public final void startTutorial() {
   }

   public final void die() {
      GameCanvas.showWarningDialog("死亡", 2);
      this.dying = true;
      // Plays the death action, 16, once without looping; dying stays set for other code to check.
      this.actor.setAction(heroActions[21][0], false);
   }
}
