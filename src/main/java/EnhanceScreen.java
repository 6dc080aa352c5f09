/*
 * Runs a character menu for a MIDP game: tabbed status, weapon, armor, treasure, shop and dungeon
 * pages, a system menu for saving, music volume and quitting, a scrolling world map, and an
 * enhancement flow that spends a stone for a chance to raise an item's level. update reads keys
 * and paint draws, and both branch on the same GameCanvas flags and on the shared mode, step and
 * cursor, so a state change made while handling keys decides what the next paint shows. Page
 * geometry comes from buildLayouts, which copies rows of a box table and a cursor-link table
 * chosen by screenLayouts; the painters then read layout by position. onAction takes an action
 * code and a choice, its codes match the ones this class passes to DialogScreen.showOptionList,
 * and enhancement moves through openStoneSelect, onAction, showConfirm, onAction and doEnhance,
 * which saves after every attempt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tables is implemented for its constants; characterTabs and systemMenuItems are read through it
 * to turn tab and menu positions into page and entry codes.
 */
public final class EnhanceScreen implements Tables {
   /**
    * Set by init rather than by the constructor, so getInstance returns null until init has run
    * once.
    */
   private static EnhanceScreen instance;
   public GameCanvas game;
   public Player2 player;
   public DialogScreen dialog;
   /**
    * When true, showConfirm adds a heading line before the attribute list and a cost line naming
    * the stone used.
    */
   public boolean showPreview;
   /**
    * One-shot flag: drawCursorItemTip and paintTreasureTab rebuild their tip text only while it is
    * set and then clear it, so any cursor move or page change must set it or the old tip stays on
    * screen.
    */
   public boolean needRedraw;
   /**
    * Shared by several screens: the highlighted answer of a yes/no prompt, where true means the
    * first button, and after doEnhance the outcome of the last roll, which picks the success or
    * failure message.
    */
   public boolean yesSelected;
   public int menuIndex;
   /**
    * Depth inside a page: 0 browses the grid, 1 shows the action list, slot picker or quantity
    * box, and 2 carries out the choice; confirm keys raise it and the back key returns it to 0.
    * handleShopInput sets -1 when the shop is left.
    */
   public int step;
   /**
    * Grid position on the active page, -1 when nothing is selected. On the shop page 0 to 11 are
    * two rows of six goods and 12 to 16 the five bag cells that start at bagRowStart.
    */
   public int cursor;
   /**
    * Highlighted row of shownActions while step is 1 on the weapon and armor pages; on the
    * treasure page it picks one of the four treasure slots, 0 to 3.
    */
   public int listIndex;
   /**
    * Set to 0 when an action is taken at step 2; keys 33024 and 16388 then flip it with 1 -
    * focusSide, so it alternates between 0 and 1.
    */
   public int focusSide;
   /**
    * Save slot, 0 or 1, while mode is 12; drawActionList also gives the entry whose index equals
    * this value the highlight colour.
    */
   private int saveSlot;
   /**
    * False while the tab bar has focus, where keys 4112 and 8256 switch tabs; true once a page is
    * entered and keys move the cursor inside it.
    */
   public static boolean menuOpen;
   public boolean showingMessage;
   /**
    * While false, the weapon and armor painters drop mode back to 0 after drawing the dialog once.
    */
   public boolean stayOpen;
   /**
    * Sub-mode shared by all pages, 0 when idle. Values used here: 5 equip, 8 music volume, 10
    * choosing a shop quantity, 12 to 14 save and quit prompts, and 26, 27 and 29, during which the
    * weapon and armor painters keep drawing the dialog.
    */
   public static int mode;
   /**
    * Cursor value remembered when an item is picked; closeSubMenu and closeEnhance restore cursor
    * from it, and the shop uses it to index shopItems while buying.
    */
   public static int selectedIndex;
   /**
    * Index passed to armorAt and equipSet: the cursor plus 0 on the weapon page, 8 on the armor
    * page and 16 on the treasure page.
    */
   public int targetSlot;
   /**
    * Parallel to stoneItemIds: entry i names the stone whose item code is stoneItemIds[i], and
    * successRates follows the same order.
    */
   public static final String[] stoneNames = new String[]{"超级强化石", "大强化石", "小强化石"};
   private int animX;
   private int animY;
   /**
    * When true, animateCursor jumps straight to its target and drawFocusBox uses the focus frame
    * rather than the plain frame.
    */
   private boolean snapCursor;
   /**
    * The first entry of each actionLists row is skipped by loadActions; the rest index actionRows,
    * whose pairs hold a text row id and the mode taken at step 2.
    */
   public int[][] actionLists;
   public int[][] actionRows;
   /**
    * Number of valid rows in shownActions; 0 hides the action list and stops the list keys from
    * moving listIndex.
    */
   public static int actionCount;
   /**
    * Filled by loadActions; only the first two columns of each row are written.
    */
   public static int[][] shownActions;
   /**
    * When set, the next dialog paint calls handleConfirm, which clears it.
    */
   public boolean confirming;
   /**
    * Tells handleConfirm what to open next: 1 reopens the enhancement preview, 17 asks whether to
    * equip an item just bought.
    */
   public int confirmAction;
   public int costPrice;
   /**
    * Item code of the stone in use, packed as type * 1000 + id; 5001 splits into type 5 and id 1.
    */
   public int stoneId;
   public int stoneCount;
   /**
    * Percentage shown in the preview and compared with the random roll in doEnhance.
    */
   public int successRate;
   public int equipSlot;
   /**
    * True when the flow started from a picked-up stone; cancel and the result dialogs then close
    * the whole menu instead of one sub-menu.
    */
   public boolean fromLoot;
   public int[] successRates;
   /**
    * Maps the choice index that arrives with action 14 to an equipment slot.
    */
   public byte[] slotIndices;
   public static final String[] yesNo = new String[]{"是", "否"};
   public static final int[] stoneItemIds = new int[]{5002, 5001, 5000};
   /**
    * Frame counter for the blinking outline in paintSlotFrame.
    */
   public byte blinkTimer;
   public static final short[] menuRows;
   /**
    * World map scroll position. The keys move it 5 pixels at a time only while it lies between
    * viewSize - contentSize + margin and margin, so with contentWidth 174, viewWidth 126 and
    * margin 10, mapOffsetX scrolls within -38 to 10.
    */
   public int mapOffsetX;
   public int mapOffsetY;
   public int contentWidth;
   public int contentHeight;
   public int viewWidth;
   public int viewHeight;
   /**
    * Set by initMapView when the content is larger than the visible window in that direction.
    */
   public boolean canScrollX;
   public boolean canScrollY;
   /**
    * Empty border added around the map content on each side.
    */
   public int margin;
   /**
    * Number of shop entries; cursor values from here up to bagRowStart are empty cells. Starts at
    * 10 and is recomputed by setStage.
    */
   private static short shopItemCount;
   /**
    * First cursor value of the bag row on the shop page.
    */
   private static short bagRowStart;
   /**
    * Item codes sold on the current stage, packed as type * 1000 + id.
    */
   public static short[] shopItems;
   /**
    * Quantity of the purchase being chosen, 1 to 99, set back to 1 after each purchase or cancel.
    */
   public static int quantity;
   public static int unitPrice;
   /**
    * Set by openShop; paint then draws the shop on its own and buildLayouts takes the shop's
    * boxes.
    */
   public static boolean merchantShopOpen;
   /**
    * The shop is drawn and reads its keys only while this is set; it also adds a unit price line
    * to item tips.
    */
   public static boolean showDetail;
   /**
    * Position in Tables.characterTabs, 0 to 4, wrapping at both ends.
    */
   public static int tabIndex;
   public static Image borderImage;
   public String pendingMessage;
   /**
    * Boxes of the current page, rows copied by buildLayouts from its box table; painters read them
    * by position within the page.
    */
   private static int[][] layout;
   /**
    * Cursor moves for the current page, one row per cursor value: index 0 is read on key 16388, 1
    * on 33024, 2 on 4112 and 3 on 8256. -1 means no move, and -1 at index 0 leaves the page.
    */
   public static int[][] navLinks;
   /**
    * One row per page: menuIndex, first box row, box count, first link row, link count; row {3,
    * 30, 3, 11, 8} gives the treasure page boxes 30 to 32 and links 11 to 18.
    */
   public static int[][] screenLayouts;

   /**
    * -1 in cursor, listIndex, focusSide, saveSlot and targetSlot means nothing is selected.
    */
   public EnhanceScreen() {
      this.showPreview = true;
      this.needRedraw = false;
      this.yesSelected = false;
      this.menuIndex = 0;
      this.step = 0;
      this.cursor = -1;
      this.listIndex = -1;
      this.focusSide = -1;
      this.saveSlot = -1;
      this.showingMessage = false;
      this.stayOpen = false;
      this.targetSlot = -1;
      this.snapCursor = true;
      // Action list 1, {2, 3, 4, 1}, yields rows 3, 4 and 1 of actionRows, so shownActions becomes
      // {39, 5}, {45, 26}, {44, 0} and actionCount 3.
      this.actionLists = new int[][]{{0, 0, 1}, {2, 3, 4, 1}, {2, 3, 1}};
      this.actionRows = new int[][]{{43, 41}, {44, 0}, {42, 11}, {39, 5}, {45, 26}};
      this.confirming = false;
      this.fromLoot = false;
      this.blinkTimer = 0;
      this.canScrollX = false;
      this.canScrollY = false;
      this.margin = 10;
      this.pendingMessage = "";
   }

   public static EnhanceScreen getInstance() {
      return instance;
   }

   /**
    * Must run before update or paint: it fetches the canvas, player and dialog the other methods
    * use and publishes this object as the instance.
    */
   public final void init() {
      this.game = GameCanvas.getInstance();
      this.player = GameCanvas.player;
      this.dialog = GameCanvas.dialogScreen;
      instance = this;
      this.showPreview = true;
   }

   /**
    * Only one layer reads input per frame, tested in order: the game menu, the world map, the
    * system menu, then the confirm keys.
    */
   public final void update() {
      if (GameCanvas.gameMenuOpen) {
         this.updateMenu();
      } else if (GameCanvas.worldMapOpen) {
         this.updateMapInput();
      } else if (GameCanvas.systemMenuOpen) {
         this.updateSystemMenu();
      } else if (GameCanvas.keyConsumed) {
         GameCanvas.handleConfirmKeys();
      }
   }

   /**
    * Drawing follows the same order as update; the map is drawn only when a chapter is set
    * (roomChapter above -1) and input is not locked, otherwise the later layers are tried.
    */
   public final void paint(Graphics g) {
      if (GameCanvas.gameMenuOpen) {
         this.paintCurrentScreen(g);
      } else {
         if (GameCanvas.worldMapOpen && GameCanvas.roomChapter > -1 && !GameCanvas.isInputLocked()) {
            this.paintMap(g);
            return;
         }

         if (GameCanvas.systemMenuOpen) {
            this.paintMain(g);
            return;
         }

         if (GameCanvas.keyConsumed) {
            GameCanvas.drawConfirmBar(g);
            return;
         }

         if (merchantShopOpen) {
            this.paintShop(g);
            return;
         }

         if (GameCanvas.inMenu) {
            this.paintDialog(g);
         }
      }

   }

   /**
    * Several ids share a label: 1 and 18, 2 and 19, 6 and 14, 24, 26 and 28, and 25, 27 and 29.
    * Ids with no case, such as 7, return null.
    */
   public static String attrName(int attrId) {
      String name = null;
      switch(attrId) {
      case 1:
      case 18:
         name = "攻击";
         break;
      case 2:
      case 19:
         name = "防御";
         break;
      case 3:
         name = "体力";
         break;
      case 4:
         name = "力量";
         break;
      case 5:
         name = "敏捷";
         break;
      case 6:
      case 14:
         name = "生命";
         break;
      case 8:
         name = "暴击率";
         break;
      case 9:
         name = "暴击力";
         break;
      case 10:
         name = "吸血";
         break;
      case 11:
         name = "闪避";
         break;
      case 12:
         name = "命中";
         break;
      case 13:
         name = "银两";
         break;
      case 15:
         name = "怒气回复";
         break;
      case 16:
         name = "经验";
         break;
      case 17:
         name = "生命上限";
         break;
      case 20:
         name = "中毒";
         break;
      case 21:
         name = "击晕";
         break;
      case 22:
         name = "伤害减免";
         break;
      case 23:
         name = "持续伤害";
         break;
      case 24:
      case 26:
      case 28:
         name = "恢复生命";
         break;
      case 25:
      case 27:
      case 29:
         name = "恢复斗气";
         break;
      case 30:
         name = "幸运";
      }

      return name;
   }

   /**
    * Listed ids get a percent sign, so formatValue(8, 15) gives "15%"; every other id, including
    * those grouped with default, prints as a bare number.
    */
   private static String formatValue(int attrId, int value) {
      switch(attrId) {
      case 8:
      case 11:
      case 12:
      case 13:
      case 16:
      case 17:
      case 18:
      case 19:
      case 21:
      case 22:
      case 23:
      case 26:
      case 27:
      case 28:
      case 29:
         return value + "%";
      case 9:
      case 10:
      case 14:
      case 15:
      case 20:
      case 24:
      case 25:
      default:
         return "" + value;
      }
   }

   /**
    * Shown unless savedExtra is 1; the image is loaded on first use and kept on the canvas until
    * releaseResources drops it. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   private void drawDiscountBadge(Graphics g) {
      if (GameCanvas.savedExtra != 1) {
         if (this.game.zheImage == null) {
            this.game.zheImage = GameCanvas.loadImage("/zhe.png");
         }

         Sprite2.setPanelClip(g);
         g.drawImage(this.game.zheImage, 65, 166, 20);
      }
   }

   /**
    * Moves 5 pixels per call on each axis and snaps once within 5 pixels: from animX 30 toward 42
    * it goes 35, 40, then 42. With snapCursor set, both axes jump at once, because that branch
    * falls through to the final assignment.
    */
   private void animateCursor(int targetX, int targetY) {
      if (this.snapCursor) {
         this.animX = targetX;
      } else {
         if (this.animX < targetX - 5) {
            this.animX += 5;
         } else if (this.animX > targetX + 5) {
            this.animX -= 5;
         } else {
            this.animX = targetX;
         }

         if (this.animY < targetY - 5) {
            this.animY += 5;
            return;
         }

         if (this.animY > targetY + 5) {
            this.animY -= 5;
            return;
         }
      }

      this.animY = targetY;
   }

   /**
    * Cursor values from 12 up fold onto the second row: 14 becomes 6 + 14 % 6 = 8, column 2 and
    * row 1, so with 20-pixel cells the target is 40 right and 20 down from the origin. drawShop
    * moves the origin up one row for bag cells so row 1 lands on the bag row.
    */
   private void drawCursor(Graphics g, int originX, int originY, int cellSize) {
      int idx = this.cursor;
      if (idx >= 12) {
         idx = 6 + idx % 6;
      }

      int col = idx % 6;
      int row = idx / 6;
      int targetX = originX + col * cellSize;
      int targetY = originY + row * cellSize;
      this.animateCursor(targetX, targetY);
      // The frame is drawn only while browsing; the animated position is updated either way.
      if (this.step == 0) {
         this.drawFocusBox(g, targetX, targetY, 20, 20);
      }

      // Reset after every draw so the next call snaps rather than slides.
      this.snapCursor = true;
   }

   /**
    * Copies the actionRows entries named by actionLists[idx], skipping its first element, into
    * shownActions and sets actionCount; a negative idx leaves the current list as it is.
    */
   private void loadActions(int idx) {
      if (idx >= 0) {
         int[] row = this.actionLists[idx];

         for(int i = 1; i < row.length; ++i) {
            System.arraycopy(this.actionRows[row[i]], 0, shownActions[i - 1], 0, 2);
         }

         actionCount = row.length - 1;
      }
   }

   /**
    * Draws nothing until loadActions has filled at least one row and a selection exists. Width
    * grows 16 pixels per entry: with 3 entries boxW is 68 and boxX is (320 - 68) >> 1 = 126, since
    * subtraction binds tighter than the shift.
    */
   private void drawActionList(Graphics g, int selIdx) {
      if (actionCount >= 1 && selIdx >= 0) {
         int boxW = 16 * actionCount + 20;
         int boxX = 320 - boxW >> 1;
         int boxY = 55;
         this.dialog.drawPanel(g, 2, 92, boxX, boxY, boxW, -1);
         Sprite2.setPanelClip(g);
         int textY = 98;
         int iconY = 43;

         int i;
         for(i = 0; i < actionCount; ++i) {
            int clr = i == this.saveSlot ? 5 : 3;
            this.dialog.drawAlignedString(g, GameCanvas.getTextRow(shownActions[i][0]), clr, textY, boxX + 10 + i * 16, iconY, 16, 3, true);
         }

         DialogScreen.drawSideSprite(g, 138, boxX + 14 + selIdx * 16, false);
      }
   }

   /**
    * Builds the tip for one item code and shows it in a text dialog inset 5 pixels inside the
    * given panel. Type 0 gets a growth level (only when id is above 4) and a description, type 5 a
    * note and description, and every other type a price line when showDetail is set plus one line
    * per attribute, with the refine bonus in parentheses when refine is positive.
    */
   private void showItemTip(int type, int id, int refine, int panelX, int panelY, int panelW, int panelH) {
      String info;
      // A refined item gets the tag for its refine level before the name and "(+n)" after it.
      if (refine > 0) {
         info = "`sH" + ItemData.getTag(refine) + ItemData.getName(type, id) + " (+" + refine + ")" + "`d";
      } else {
         info = "`sH" + ItemData.getName(type, id) + "`d";
      }

      int i;
      if (type == 0) {
         info = info + "\n";
         i = ItemData.tipIndex(type, id);
         if (i > -1) {
            if (id > 4) {
               info = info + ItemData.getGrowth(type, id) + "级";
            }

            info = info + ItemData.getDescription(ItemData.tipIndex(type, id));
         } else {
            info = info + ItemData.getNote(type, id);
         }
      } else if (type == 5) {
         i = ItemData.tipIndex(type, id);
         if (i > -1) {
            info = info + "\n" + ItemData.getNote(type, id);
            info = info + "\n`cff0000" + ItemData.getDescription(ItemData.tipIndex(type, id));
         } else {
            info = info + "\n" + ItemData.getNote(type, id);
         }
      } else {
         if (showDetail) {
            info = info + "\n单价:" + Player2.price(type, id) + "`d";
         }

         short numAttr = ItemData.getAttrCount(type, id);

         for(i = 0; i < numAttr; ++i) {
            info = info + "\n" + attrName(ItemData.getAttrId(type, id, i));
            info = info + "`sR+" + formatValue(ItemData.getAttrId(type, id, i), ItemData.getAttrValue(type, id, i));
            if (refine > 0) {
               info = info + "(+" + ItemData.computeValue(ItemData.getAttrId(type, id, i), type, ItemData.getGrowth(type, id), refine) + ")";
            }

            info = info + "`d";
         }
      }

      DialogScreen.showTextDialog((String)null, info, panelX + 5, panelY + 5, panelW - 10, panelH - 10, 0, false);
   }

   /**
    * Starts enhancement from the weapon and armor pages. Items at level 9 or above are refused.
    * Otherwise each stone is listed with its success rate, the growth value of its item code
    * raised to at least 1; the list's code 1 matches the onAction branch that reads the chosen
    * stone.
    */
   private void openStoneSelect() {
      short equipLevel = GameCanvas.player.equipAt(this.equipSlot).level;
      if (equipLevel >= 9) {
         GameCanvas.showDialog("装备已达到顶级", 1, 0);
         this.closeSubMenu();
      } else {
         String[] options = new String[stoneNames.length];
         System.arraycopy(stoneNames, 0, options, 0, options.length);
         this.successRates = new int[options.length];

         for(int i = 0; i < options.length; ++i) {
            this.successRates[i] = ItemData.getGrowthById(stoneItemIds[i]);
            if (ItemData.getGrowthById(stoneItemIds[i]) == 100) {
               this.successRates[i] = 100;
            }

            if (this.successRates[i] < 1) {
               this.successRates[i] = 1;
            }

            options[i] = options[i] + "(成功率" + this.successRates[i] + "%)";
         }

         DialogScreen.showOptionList("`sH请选择强化石" + "`d", options, 156, 1, false);
         // Only an idle mode becomes 26, the value that keeps the page painters drawing this list.
         if (mode == 0) {
            mode = 26;
         }

         GameCanvas.clearKeys();
      }
   }

   /**
    * The codes this class passes to DialogScreen.showOptionList select the branches: 1 stone
    * chosen, 3 preview answered, 4 and 9 offer to buy a missing stone, 5 enhance a picked-up
    * stone, 14 slot chosen, 15 and 16 close, 17 equip after buying, 10 and 12 open shop pages.
    * Branches 5 (yes) and 14 fall through to showConfirm at the end.
    */
   public final void onAction(int action, int param) {
      if (action == 18) {
         GameCanvas.enterChapter(param);
      } else {
         int itemType;
         int itemId;
         int have;
         int itemCode;
         if (action == 1) {
            this.confirmAction = 1;
            switch(param) {
            // Choice 0 is item 5002; unlike choices 1 to 3 it sets no cost or count, and with none
            // held its prompt uses code 9, whose yes opens shop page 3 instead of buying on the
            // spot.
            case 0:
               // 5002 / 1000 = 5 is the type and 5002 % 1000 = 2 the id passed to countItem.
               itemCode = stoneItemIds[param];
               have = GameCanvas.player.countItem(itemCode / 1000, itemCode % 1000);
               this.stoneId = itemCode;
               this.successRate = this.successRates[param];
               if (have < 1) {
                  DialogScreen.showOptionList("`sH您的材料不足" + "`d\n" + "`sH是否自动购买?", yesNo, 156, 9, false);
               } else {
                  this.showConfirm();
               }

               return;
            case 1:
            case 2:
            case 3:
               itemCode = stoneItemIds[param];
               have = GameCanvas.player.countItem(itemCode / 1000, itemCode % 1000);
               this.costPrice = Player2.priceById(itemCode);
               this.stoneId = itemCode;
               this.stoneCount = 1;
               this.successRate = this.successRates[param];
               // With no stone held, code 4 offers to buy one for costPrice; otherwise the preview
               // opens at once.
               if (have < 1) {
                  DialogScreen.showOptionList("`sH您的材料不足" + "`d\n" + "`sH是否自动购买?", yesNo, 156, 4, false);
               } else {
                  this.showConfirm();
               }
               break;
            default:
               break;
            }
         } else {
            if (action == 17) {
               // Yes equips the current item into the slot for its category: 1 to slot 0, 2 to
               // slot 1, 3 to slot 2. Either answer then backs out through cancel.
               if (param == 0) {
                  ItemData equip = this.player.equipAt(this.player.currentSlot);
                  int slot = 0;
                  if (equip.category == 1) {
                     slot = 0;
                  } else if (equip.category == 2) {
                     slot = 1;
                  } else if (equip.category == 3) {
                     slot = 2;
                  }

                  this.player.equipSet(this.player.currentSlot - 12, slot);
                  GameCanvas.showDialog("成功装备", 1, 0);
               }

               this.cancel();
               return;
            }

            // Declining ends the flow through closeEnhance, first granting a super stone when
            // inMenu is set and fewer than 99 are held; accepting sets confirmAction 1 and reaches
            // showConfirm below.
            if (action == 5) {
               if (param != 0) {
                  ItemData superStone = GameCanvas.player.equipAt(11);
                  if (GameCanvas.inMenu && superStone.count < 99) {
                     this.player.addReward(superStone.category, superStone.id, 1, -1);
                     GameCanvas.showDialog("获得超级强化石!", 1, 0);
                  }

                  this.closeEnhance();
                  return;
               }

               this.confirmAction = 1;
            } else if (action == 12) {
               ShopDialog.openPage(18);
               return;
            } else if (action == 10) {
               ShopDialog.openPage(0);
               return;
            } else if (action == 9) {
               if (param == 0) {
                  ShopDialog.openPage(3);
               } else {
                  this.closeSubMenu();
               }

               return;
            } else if (action == 4) {
               if (param == 0) {
                  if (this.player.gold < this.costPrice) {
                     this.showNoSilver();
                     return;
                  }

                  itemType = this.stoneId / 1000;
                  itemId = this.stoneId % 1000;
                  if (Player2.slotOf(itemType, itemId) > 0) {
                     this.player.addReward(itemType, itemId, this.stoneCount, -1);
                     this.player.subtractGold(this.costPrice);
                     this.handleConfirm();
                  }
               } else {
                  this.cancel();
               }

               return;
            } else {
               // Yes runs the attempt through onConfirmStep; no shows a closing message whose
               // code, 16 after a pickup or 15 otherwise, decides whether the whole menu or only
               // the sub-menu closes.
               if (action == 3) {
                  if (param == 0) {
                     this.onConfirmStep();
                  } else {
                     DialogScreen.showOptionList("您错过了，使装备变强大的机会，太可惜了!", (String[])null, 156, this.fromLoot ? 16 : 15, false);
                  }

                  return;
               }

               if (action == 15) {
                  this.closeSubMenu();
                  return;
               }

               if (action == 16) {
                  this.closeEnhance();
                  return;
               }

               if (action != 14) {
                  return;
               }

               // Slot choice: the rate is the stone's growth value kept at 0 or above, and an item
               // already at level 9 is refused before any preview.
               this.confirmAction = 1;
               this.equipSlot = this.slotIndices[param];
               short curLevel = GameCanvas.player.armorAt(this.equipSlot).level;
               this.successRate = ItemData.getGrowthById(this.stoneId);
               if (ItemData.getGrowthById(this.stoneId) == 100) {
                  this.successRate = 100;
               }

               if (this.successRate < 0) {
                  this.successRate = 0;
               }

               if (curLevel >= 9) {
                  GameCanvas.showDialog("装备已达到顶级", 1, 0);
                  this.closeSubMenu();
                  return;
               }
            }

            this.showConfirm();
         }
      }
   }

   /**
    * Clears confirming first so painters that call this when the flag is set do not repeat it.
    * Values of confirmAction other than 1 and 17 do nothing.
    */
   private void handleConfirm() {
      this.confirming = false;
      if (this.confirmAction == 1) {
         this.showConfirm();
      } else if (this.confirmAction == 17) {
         DialogScreen.showOptionList("`sH购买成功" + "\n`sH现在装备?", yesNo, 156, 17, false);
      }

   }

   /**
    * Builds the preview for the item at equipSlot and shows it with code 3 and yes/no buttons.
    * Each attribute line gives the value at the current level and at the next one, with a colour
    * code on the new value when the two differ.
    */
   private void showConfirm() {
      ItemData equip = GameCanvas.player.equipAt(this.equipSlot);
      String attrText = new String();
      if (equip.level > 0) {
         attrText = attrText + "`sH" + ItemData.getTag(equip.level) + equip.title + " (+" + equip.level + ")" + "`d";
      } else {
         attrText = attrText + "`sH" + equip.title + "`d";
      }

      if (this.showPreview) {
         attrText = attrText + "\n`sH<强化后的效果>" + "`d";
      }

      String attrColor = "`c000000";
      int attrCount = equip.getLoadedAttrCount();

      int i;
      String colorCode;
      int oldVal;
      int baseVal;
      int nextVal;
      // Each value adds the level bonus to the stored value: a stored 20 with computeValue giving
      // 4 at the current level and 6 at the next reads "24 -> 26".
      for(i = 0; i < attrCount; ++i) {
         oldVal = equip.getAttrValueAt(i);
         baseVal = ItemData.computeValue(equip.getAttrIdAt(i), equip.category, equip.growth, equip.level);
         nextVal = ItemData.computeValue(equip.getAttrIdAt(i), equip.category, equip.growth, equip.level + 1);
         if (baseVal == nextVal) {
            colorCode = attrColor;
         } else {
            colorCode = "`cff0000";
         }

         attrText = attrText + "\n" + attrColor + attrName(equip.getAttrIdAt(i)) + ":";
         attrText = attrText + formatValue(equip.getAttrIdAt(i), oldVal + baseVal);
         attrText = attrText + " -> ";
         attrText = attrText + colorCode + "`sR" + formatValue(equip.getAttrIdAt(i), oldVal + nextVal);
         attrText = attrText + "`d";
         attrText = attrText + attrColor;
      }

      if (this.showPreview) {
         attrText = attrText + "\n消耗:`c9400f2" + ItemData.getNameById(this.stoneId) + "x1" + "`d";
      }

      attrText = attrText + "\n成功率:" + "`cff0000" + this.successRate + "%" + "`d";
      attrText = attrText + "\n`sH是否继续强化?";
      DialogScreen.showOptionList(attrText, yesNo, 176, 3, false);
   }

   /**
    * Only confirmAction 1 rolls an enhancement. The extra super stone is granted only when exactly
    * 98 are held while inMenu is set.
    */
   private void onConfirmStep() {
      if (this.confirmAction == 1) {
         this.doEnhance();
      }

      ItemData superStone = GameCanvas.player.equipAt(11);
      if (GameCanvas.inMenu && superStone.count == 98) {
         this.player.addReward(superStone.category, superStone.id, 1, -1);
      }

   }

   /**
    * Success means randomRange(0, 100) returned a value at or below successRate; it raises the
    * item's level before the result message is chosen.
    */
   private void doEnhance() {
      ItemData equip = GameCanvas.player.equipAt(this.equipSlot);
      if (GameCanvas.randomRange(0, 100) <= this.successRate) {
         equip.increaseLevel();
         // When the upgraded item matches the item in slot 0, 1 or 2 by id and category, putItem
         // stores it in that slot so the slot holds the new level.
         if (equip.id == GameCanvas.player.equipAt(0).id && equip.category == GameCanvas.player.equipAt(0).category) {
            GameCanvas.player.putItem(equip, 0);
         } else if (equip.id == GameCanvas.player.equipAt(1).id && equip.category == GameCanvas.player.equipAt(1).category) {
            GameCanvas.player.putItem(equip, 1);
         } else if (equip.id == GameCanvas.player.equipAt(2).id && equip.category == GameCanvas.player.equipAt(2).category) {
            GameCanvas.player.putItem(equip, 2);
         }

         // yesSelected is reused as the outcome so the message below can pick the success or
         // failure text.
         this.yesSelected = true;
      } else {
         this.yesSelected = false;
      }

      // Stones sit at slot 9 + id: 5000 at 9, 5001 at 10 and 5002 at 11, the slot read elsewhere
      // as the super stone.
      ItemData stone = GameCanvas.player.equipAt(9 + this.stoneId % 1000);
      // a stone just picked up (onLootPickup) was never put in the bag: it is the one used
      if (!this.fromLoot) {
         stone.setCount(stone.count - 1);
      }
      DialogScreen.showOptionList(this.yesSelected ? "`sH恭喜您!\n`sH强化成功!" : "`sH太遗憾了!\n`sH强化失败!", (String[])null, 156, this.fromLoot ? 16 : 15, false);
      // Every attempt, success or failure, is saved at once under the current save name.
      GameCanvas.saveToRecordStore(GameCanvas.currentSaveName);
   }

   /**
    * Returns to grid browsing and clears dialog state; needRedraw makes the tips rebuild on the
    * next paint.
    */
   public final void resetState() {
      this.step = 0;
      this.showingMessage = false;
      DialogScreen.clearState();
      this.needRedraw = true;
   }

   /**
    * Leaves the sub-menu but stays on the page: the cursor returns to the remembered item, item
    * effects are reapplied to the player, and a shop purchase in progress (mode 10) is dropped.
    */
   private void closeSubMenu() {
      this.snapCursor = true;
      this.showingMessage = false;
      this.stayOpen = false;
      this.cursor = selectedIndex;
      this.step = 0;
      DialogScreen.clearState();
      this.needRedraw = true;
      GameCanvas.player.applyItemEffects();
      if (mode == 10) {
         selectedIndex = -1;
         mode = 0;
      }

   }

   /**
    * Ends the flow completely and leaves the menu screen too, which a flow started by a pickup
    * needs.
    */
   private void closeEnhance() {
      this.stayOpen = false;
      this.fromLoot = false;
      GameCanvas.inMenuScreen = false;
      GameCanvas.inMenu = false;
      this.step = 0;
      this.cursor = selectedIndex;
      DialogScreen.clearState();
      this.needRedraw = true;
      GameCanvas.player.applyItemEffects();
   }

   /**
    * A flow started by a pickup closes the menu; one started from a page only closes the sub-menu.
    */
   public final void cancel() {
      this.confirming = false;
      GameCanvas.chapterMenuOpen = false;
      if (this.fromLoot) {
         this.closeEnhance();
      } else {
         this.closeSubMenu();
      }

   }

   /**
    * Code 10 matches the onAction branch that opens shop page 0.
    */
   private void showNoSilver() {
      this.showingMessage = true;
      GameCanvas.clearKeys();
      DialogScreen.showOptionList("`sH您的银两不足!\n`sH就差一点了", (String[])null, 156, 10, false);
   }

   /**
    * Code 12 matches the onAction branch that opens shop page 18.
    */
   private void showDiscountCard() {
      this.showingMessage = true;
      GameCanvas.clearKeys();
      DialogScreen.showOptionList("`sH3折卡\n`sH实惠多多!", (String[])null, 156, 12, false);
   }

   /**
    * Handles an item taken from a loot sprite, given its index into ItemData.specialIds. With
    * forceEquipMode the code is kept for a later buy-and-equip (confirmAction 17). Otherwise the
    * sprite and the table entry are marked used; a stone then targets the slot for the weapon's
    * category and asks with code 5 whether to enhance it, or, when that item is at level 9, goes
    * into the bag with only a notice.
    */
   public final void onLootPickup(Sprite3 loot, int index, boolean forceEquipMode) {
      short itemCode = ItemData.specialIds[index];
      if (forceEquipMode) {
         this.fromLoot = true;
         this.confirmAction = 17;
         this.stoneId = itemCode;
         this.stoneCount = 1;
      } else {
         short newItem = itemCode;
         loot.disabled = true;
         loot.data[0] = -1;
         ItemData.specialIds[index] = -1;
         this.stoneId = newItem;
         // Only stones count as a pickup flow: 5001 / 1000 = 5 sets the flag, 2003 / 1000 = 2 does
         // not.
         this.fromLoot = newItem / 1000 == 5;
         int type = newItem / 1000;
         int id = newItem % 1000;
         String attrText = "`sH获得" + ItemData.getName(type, id) + "`d";
         // Type 0 items end here with no dialog.
         if (type == 0) {
            return;
         }

         if (type == 5) {
            ItemData weapon = this.player.equipAt(0);
            this.equipSlot = this.player.findEquipSlot(weapon.category);
            this.targetSlot = this.equipSlot;
            short curLevel = GameCanvas.player.equipAt(this.equipSlot).level;
            this.successRate = ItemData.getGrowthById(this.stoneId);
            if (ItemData.getGrowthById(this.stoneId) == 100) {
               this.successRate = 100;
            }

            if (this.successRate < 1) {
               this.successRate = 1;
            }

            if (curLevel >= 9) {
               this.player.addReward(type, id, 1, -1);
               DialogScreen.showOptionList(attrText, (String[])null, 156, this.fromLoot ? 16 : 15, false);
               return;
            }

            DialogScreen.showOptionList(attrText + "\n\n`sH是否强化当前武器?", yesNo, 156, 5, false);
         }
      }

   }

   /**
    * A pending handleConfirm runs before drawing so the dialog it opens is drawn in this same
    * frame.
    */
   private void paintDialog(Graphics g) {
      if (this.confirming) {
         this.handleConfirm();
      }

      this.dialog.updateAndDraw(g);
   }

   /**
    * Draws the four-slot picker of the treasure page. With cellSize 31, frameW is ((31 + 3) << 2)
    * + 9 = 145 and frameH 37; centred on (120, 180) the frame sits at x 45, y 121, and the focus
    * box moves 34 pixels for each step of listIndex % 4.
    */
   private void paintSlotFrame(Graphics g, int panelX, int panelY, int cellSize) {
      int frameW = (cellSize + 3 << 2) + 9;
      int frameH = cellSize + 6;
      int frameX = panelX - (frameW >> 1) - 3;
      int frameY = panelY - (frameH << 1) + 15;
      this.dialog.drawPanel(g, 1, frameX - 6, frameY - 35, 160, 80, -1);
      this.dialog.drawAlignedText(g, 36, 3, 120, frameY - 18, 0, 3);
      // The outline shows while blinkTimer is 5 or less and hides from 6 to 10; at 11 the timer
      // resets to 0 and is then incremented to 1, so after the first pass it shows for 5 frames
      // and hides for 6.
      if (this.blinkTimer > 5) {
         if (this.blinkTimer > 10) {
            this.blinkTimer = 0;
         }
      } else {
         Sprite2.setPanelClip(g);
         g.setColor(16711680);
         g.drawRect(frameX, frameY, frameW, frameH);
      }

      ++this.blinkTimer;
      this.dialog.drawSlots(g, frameX + 3, frameY + 3, cellSize);
      this.drawFocusBox(g, frameX + 3 + this.listIndex % 4 * (cellSize + 3) + 2, frameY + 3 + 1, cellSize + 2, cellSize + 2);
   }

   /**
    * menuW is slotH * 6 - 3 + 30 for the six menuRows. Mode 8 shows the music prompt with level
    * bars, 13 and 14 yes/no boxes for saving and quitting, and any other mode the menu rows with
    * menuIndex highlighted; row 0 always uses colour 5.
    */
   private void paintSystemMenu(Graphics g) {
      Sprite2.setFullClip(g);
      int charH = GfxUtil.fontHeight;
      int slotH = charH + 3;
      int menuW = slotH * menuRows.length - 3 + 30;
      int menuX = 320 - menuW >> 1;
      if (mode == 8) {
         int boxW = GameCanvas.rowHeight * 8 + 20;
         int boxX = 240 - boxW >> 1;
         this.dialog.drawPanel(g, 5, boxX, 119, boxW, 82, -1);
         Sprite2.setFullClip(g);
         g.setColor(0);
         g.setFont(GameCanvas.font);
         g.drawString("开启音乐？", 120, 146, 33);
         DialogScreen.drawLevelBars(g, 120, 162, 1);
      } else if (mode == 13) {
         this.drawChoiceBox(g, "是否存档？", new int[]{3, 2}, this.yesSelected ? 0 : 1, -1);
      } else if (mode == 14) {
         this.drawChoiceBox(g, "确认退出游戏?", new int[]{3, 2}, this.yesSelected ? 0 : 1, -1);
      } else {
         this.dialog.drawPanel(g, 5, 78, menuX, 84, menuW, -1);

         for(int i = 0; i < menuRows.length; ++i) {
            int iy = menuX + slotH * i + 15;
            Sprite2.setFullClip(g);
            int textColor;
            if (this.menuIndex == i) {
               textColor = 5;
               g.setColor(12629674);
               g.drawRect(83, iy - 2, 74, charH + 4);
               g.setColor(16777215);
               g.fillRect(84, iy - 1, 72, charH + 3);
            } else {
               textColor = 3;
            }

            if (i == 0) {
               textColor = 5;
            }

            this.dialog.drawAlignedString(g, GameCanvas.getTextRow(menuRows[i]), textColor, 78, iy, 84, charH, 3, true);
         }

      }
   }

   /**
    * Sets up the map window for the chapter in roomChapter. levelSizes packs columns * 100 + rows,
    * so 304 gives 3 columns and 4 rows and content of 3 * 52 - 2 + 20 = 174 by 226. Column 3 of
    * the current room's levelTable row packs x * 100 + y, and the offsets place that room near the
    * centre of the 126 by 95 window.
    */
   public final void initMapView() {
      borderImage = GameCanvas.loadImage("/bord.png");
      int mid = GameCanvas.roomChapter;
      this.viewWidth = 126;
      this.viewHeight = 95;
      int col = GameCanvas.levelSizes[mid] / 100;
      int row = GameCanvas.levelSizes[mid] % 100;
      this.contentWidth = col * 52 - 2 + this.margin * 2;
      this.contentHeight = row * 52 - 2 + this.margin * 2;
      // For a room at 102 (x 1, y 2): mapOffsetX = 10 + (90 - 50 - 63) = -13 and mapOffsetY = 10 +
      // (70 - 100 - 47) = -67.
      this.mapOffsetX = this.margin + (90 - Integer.parseInt(GameCanvas.levelTable[GameCanvas.roomIndex][3]) / 100 * 50 - (this.viewWidth >> 1));
      this.mapOffsetY = this.margin + (70 - Integer.parseInt(GameCanvas.levelTable[GameCanvas.roomIndex][3]) % 100 * 50 - (this.viewHeight >> 1));
      if (this.viewWidth < this.contentWidth) {
         this.canScrollX = true;
      } else {
         this.canScrollX = false;
      }

      if (this.viewHeight < this.contentHeight) {
         this.canScrollY = true;
      } else {
         this.canScrollY = false;
      }

   }

   /**
    * Each room of the current chapter becomes a 50-pixel tile at mx + 34 + x * 50, my + 63 + y *
    * 50, from its packed column 3. Column 5 (0 to 3) adds a white tile above, left, below or
    * right; column 4 sets the tile colour ("n", "b" or other), and "b" rooms get icon 2. The room
    * at roomIndex gets icon 1.
    */
   private void paintMap(Graphics g) {
      drawBackdropBox(g, 32, 58, 176, 204);
      int mapW = this.viewWidth;
      int mapH = this.viewHeight;
      Sprite2.setPanelClip(g);
      g.setColor(12237464);
      g.fillRect(54, 93, mapW, mapH);
      this.drawMapBackground(g, 55, 75, 156, GfxUtil.fontHeight);
      Sprite2.setClip(g, 54, 93, mapW, mapH);
      int mid = GameCanvas.roomChapter;
      int mx = 20 + this.mapOffsetX;
      int my = 30 + this.mapOffsetY;

      for(int i = 0; i < GameCanvas.levelTable.length; ++i) {
         if (GameCanvas.levelTable[i][3] != "-1") {
            if (Integer.parseInt(GameCanvas.levelTable[i][2]) == mid) {
               int px = mx + 34 + Integer.parseInt(GameCanvas.levelTable[i][3]) / 100 * 50;
               int py = my + 63 + Integer.parseInt(GameCanvas.levelTable[i][3]) % 100 * 50;
               int tx = px;
               int ty = py;
               int clr;
               if (Integer.parseInt(GameCanvas.levelTable[i][5]) == 0) {
                  ty = py - 50;
               } else if (Integer.parseInt(GameCanvas.levelTable[i][5]) == 1) {
                  tx = px - 50;
               } else if (Integer.parseInt(GameCanvas.levelTable[i][5]) == 2) {
                  ty = py + 50;
               } else if (Integer.parseInt(GameCanvas.levelTable[i][5]) == 3) {
                  tx = px + 50;
               }

               if (Integer.parseInt(GameCanvas.levelTable[i][5]) > -1) {
                  fillFrame(g, tx, ty, 50, 50, 16777215);
               }

               if (GameCanvas.levelTable[i][4].equals("n")) {
                  clr = 13731630;
               } else if (GameCanvas.levelTable[i][4].equals("b")) {
                  clr = 10764651;
               } else {
                  clr = 10184504;
               }

               fillFrame(g, px, py, 50, 50, clr);
               g.setColor(0);
               DialogScreen.drawWrappedText(g, GameCanvas.levelTable[i][0], 2, px + 25, py + 25 + 10);
               // Column 6 holds four flags as decimal digits: thousands for the top edge, hundreds
               // left, tens bottom, units right; 1010 draws gaps on the top and bottom edges.
               if (Integer.parseInt(GameCanvas.levelTable[i][6]) / 1000 == 1) {
                  fillFrame(g, px + 25 - 10, py - 3, 20, 6, 16777215);
               }

               if (Integer.parseInt(GameCanvas.levelTable[i][6]) / 100 % 10 == 1) {
                  fillFrame(g, px - 3, py + 25 - 10, 6, 20, 16777215);
               }

               if (Integer.parseInt(GameCanvas.levelTable[i][6]) / 10 % 10 == 1) {
                  fillFrame(g, px + 25 - 10, py + 50 - 3, 20, 6, 16777215);
               }

               if (Integer.parseInt(GameCanvas.levelTable[i][6]) % 10 == 1) {
                  fillFrame(g, px + 50 - 3, py + 25 - 10, 6, 20, 16777215);
               }

               if (GameCanvas.levelTable[i][4].equals("b")) {
                  int spx = mx + 34 + Integer.parseInt(GameCanvas.levelTable[i][3]) / 100 * 50;
                  int spy = my + 63 + Integer.parseInt(GameCanvas.levelTable[i][3]) % 100 * 50;
                  this.game.drawMpIcon(g, 2, spx + 25, spy + 12 - 4);
               }
            }

            int capx = mx + 34 + Integer.parseInt(GameCanvas.levelTable[GameCanvas.roomIndex][3]) / 100 * 50;
            int capy = my + 63 + Integer.parseInt(GameCanvas.levelTable[GameCanvas.roomIndex][3]) % 100 * 50;
            this.game.drawMpIcon(g, 1, capx + 25, capy + 12 - 4);
         }
      }

      // Each arrow appears where more content lies beyond the window, using the same limits
      // updateMapInput scrolls within.
      if (this.canScrollY && this.mapOffsetY < this.margin) {
         DialogScreen.drawArrow(g, 117, 82, true, false, true);
      }

      if (this.canScrollY && this.mapOffsetY > this.viewHeight - this.contentHeight + this.margin) {
         DialogScreen.drawArrow(g, 117, 93 + mapH + 11, true, true, true);
      }

      if (this.canScrollX && this.mapOffsetX < this.margin) {
         DialogScreen.drawArrow(g, 52, 93 + (mapH >> 1) - 5, false, true, true);
      }

      if (this.canScrollX && this.mapOffsetX > this.viewWidth - this.contentWidth + this.margin) {
         DialogScreen.drawArrow(g, 54 + mapW + 2, 93 + (mapH >> 1) - 5, false, false, true);
      }

      // Legend for the icons used above: 0 town, 1 the player's room, 2 boss rooms.
      Sprite2.setPanelClip(g);
      this.game.drawMpIcon(g, 0, 69, 204);
      GfxUtil.drawAlignedText(g, "城镇", 0, 16777215, 79, 196, 50, 20, 0, 3);
      this.game.drawMpIcon(g, 1, 125, 204);
      GfxUtil.drawAlignedText(g, "主角", 0, 16777215, 132, 196, 50, 20, 0, 3);
      this.game.drawMpIcon(g, 2, 69, 228);
      GfxUtil.drawAlignedText(g, "BOSS", 0, 16777215, 79, 220, 50, 20, 0, 3);
   }

   /**
    * A black rectangle with the colour filled 2 pixels inside it, leaving a 2-pixel black border.
    */
   private static void fillFrame(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(0);
      g.fillRect(x, y, w, h);
      g.setColor(color);
      g.fillRect(x + 2, y + 2, w - 4, h - 4);
   }

   private void drawMapBackground(Graphics g, int x, int y, int w, int h) {
      if (GameCanvas.mapName == null) {
         return;
      }

      GfxUtil.drawAlignedText(g, GameCanvas.mapName, 0, 0, x, y, w, h, 0, 6);
   }

   /**
    * Sized from the title: totalW = rowHeight * title length + 40 and, for two buttons with charH
    * 12, totalH = -5 + 17 * 3 + 20 = 66, centred on a 240 by 320 screen. Position -1 is drawn as
    * 0.
    */
   private void drawChoiceBox(Graphics g, String title, int[] menuIds, int selectedIdx, int position) {
      int titleLength = title.length();
      int charH = GfxUtil.fontHeight;
      int totalW = GameCanvas.rowHeight * titleLength + 40;
      int totalH = -5 + (charH + 5) * (menuIds.length + 1) + 20;
      int offsetX = 240 - totalW >> 1;
      int offsetY = 320 - totalH >> 1;
      this.dialog.drawPanel(g, 5, offsetX, offsetY, totalW, totalH, -1);
      g.setClip(0, 0, 240, 320);
      GfxUtil.drawAlignedText(g, title, position == -1 ? 0 : position, 0, offsetX + 5, offsetY + 10, totalW - 10, charH, 0, 3);

      for(int i = 0; i < menuIds.length; ++i) {
         int itemY = offsetY + 10 + (charH + 5) * (i + 1);
         if (selectedIdx == i) {
            DialogScreen.drawBevelBox(g, offsetX + 10, itemY - 2, totalW - 20, charH + 4, 12629674, 16777215);
         }

         Sprite2.setFullClip(g);
         GfxUtil.drawAlignedText(g, GameCanvas.dialogButtons[menuIds[i]], 0, 0, offsetX + 5, itemY, totalW - 10, charH, 0, 3);
      }

   }

   /**
    * prepareView clears menuOpen, so menuOpen must be set after it; merchantShopOpen must be set
    * before buildLayouts, which reads it to pick the shop boxes.
    */
   public final void openShop() {
      merchantShopOpen = true;
      showDetail = true;
      this.needRedraw = true;
      this.cursor = 0;
      this.step = 0;
      this.prepareView();
      menuOpen = true;
      this.buildLayouts();
      this.setStage(GameCanvas.chapterCount);
   }

   private void paintShop(Graphics g) {
      if (showDetail) {
         drawBackdropBox(g, 32, 58, 176, 204);
         this.drawLayoutBoxes(g, layout);
         this.paintShopTab(g);
      }
   }

   /**
    * A stage beyond the last stock row is clamped to it. When savedExtra is 0 the list gets
    * ItemData.levelCap as an extra first entry, which handleShopInput treats as the discount card;
    * otherwise shopItems refers to the stock row itself.
    */
   public final void setStage(int stageIdx) {
      if (stageIdx >= ItemData.shopStock.length) {
         stageIdx = ItemData.shopStock.length - 1;
      }

      clearShopItems();
      if (GameCanvas.savedExtra == 0) {
         shopItems = new short[ItemData.shopStock[stageIdx].length + 1];
         GfxUtil.insertShorts(shopItems, 0, 1);
         shopItems[0] = ItemData.levelCap;
         System.arraycopy(ItemData.shopStock[stageIdx], 0, shopItems, 1, ItemData.shopStock[stageIdx].length);
      } else {
         shopItems = ItemData.shopStock[stageIdx];
      }

      shopItemCount = (short)shopItems.length;
   }

   private static void clearShopItems() {
      shopItems = null;
   }

   /**
    * Rebuilt once per needRedraw and only for a goods cell or a bag cell. Bag cells map to
    * equipAt(7 + cursor - bagRowStart), so cursor 12 reads slot 7 and 16 reads slot 11, the same
    * slots drawShop shows in the bag row.
    */
   private void drawCursorItemTip(int x, int y, int w, int h) {
      if (this.cursor != -1 && (this.cursor < shopItemCount || this.cursor >= bagRowStart)) {
         int galX = x + 2;
         int galY = y + 2;
         if (this.needRedraw) {
            this.needRedraw = false;
            int itemType;
            int itemId;
            if (this.cursor < bagRowStart) {
               itemType = shopItems[this.cursor] / 1000;
               itemId = shopItems[this.cursor] % 1000;
            } else {
               ItemData equip = this.player.equipAt(7 + this.cursor - bagRowStart);
               itemType = equip.category;
               itemId = equip.id;
            }

            this.showItemTip(itemType, itemId, 0, galX, galY, w, h);
         }
      }

   }

   /**
    * kind 10 is buying: equipment types show no arrows, others hide the forward arrow at 99 and
    * the back arrow below 2. Any other kind caps the count at what armorAt(targetSlot) holds. The
    * total uses colour 0 when gold covers it and 16711680 otherwise, and the arrows shift 1 pixel
    * outward on every sixth frame.
    */
   private void drawQuantityDialog(Graphics g, int kind, int count, int[] menuIds, int selectedIdx) {
      String title;
      if (kind == 9) {
         title = GameCanvas.dialogButtons[1];
      } else {
         title = GameCanvas.dialogButtons[0];
      }

      // Width allows the title plus two characters: a 2-character title with rowHeight 12 gives 12
      // * 4 + 40 = 88. totalH leaves three rows above the buttons for title, price and count.
      int titleLength = title.length() + 2;
      int charH = GfxUtil.fontHeight;
      int totalW = GameCanvas.rowHeight * titleLength + 40;
      int totalH = -3 + (charH + 3) * (menuIds.length + 3) + 20;
      int boxX = 240 - totalW >> 1;
      int boxY = 320 - totalH >> 1;
      int totalPrice = unitPrice * count;
      this.dialog.drawPanel(g, 5, boxX, boxY, totalW, totalH, -1);
      g.setClip(0, 0, 240, 320);
      GfxUtil.drawAlignedText(g, title, 0, 0, boxX + 5, boxY + 10, totalW - 10, charH, 0, 3);
      int priceY = boxY + 10 + (charH + 3) * 1;
      Sprite2.setPanelClip(g);
      int priceColor = GameCanvas.player.gold >= totalPrice ? 0 : 16711680;
      GfxUtil.drawAlignedText(g, "总价：" + totalPrice, priceColor, 0, boxX + 10, priceY, totalW - 40, charH, 0, 6);
      int countY = boxY + 10 + (charH + 3) * 2;
      GfxUtil.drawAlignedText(g, "数量：", 0, 0, boxX + 10, countY, totalW - 20, charH, 0, 6);
      GfxUtil.drawAlignedText(g, "" + count, 0, 0, boxX + 46, countY, totalW - 46 - 10, charH, 0, 3);
      boolean showBackArrow = true;
      boolean showForwardArrow = true;
      boolean arrowBlink = GameCanvas.frameCount % 6 == 0;
      if (kind == 10) {
         if (ItemData.isEquipType(shopItems[selectedIndex] / 1000)) {
            showBackArrow = false;
            showForwardArrow = false;
         } else {
            if (count >= 99) {
               showForwardArrow = false;
            }

            if (count < 2) {
               showBackArrow = false;
            }
         }
      } else {
         if (count >= GameCanvas.player.armorAt(this.targetSlot).count) {
            showForwardArrow = false;
         }

         if (count < 2) {
            showBackArrow = false;
         }
      }

      if (showBackArrow) {
         DialogScreen.drawArrow(g, (arrowBlink ? -1 : 0) + boxX + 46 + (totalW - 46 - 10 >> 1) - 15, countY + 3, false, true, true);
      }

      if (showForwardArrow) {
         DialogScreen.drawArrow(g, (arrowBlink ? 1 : 0) + boxX + 46 + (totalW - 46 - 10 >> 1) + 15, countY + 3, false, false, true);
      }

      Sprite2.setPanelClip(g);

      for(int i = 0; i < menuIds.length; ++i) {
         int itemY = boxY + 10 + (charH + 3) * (i + 3);
         if (selectedIdx == i) {
            g.setColor(16777215);
            g.fillRect(boxX + 10, itemY - 2, totalW - 20, charH + 4);
            g.setColor(0);
            g.drawRect(boxX + 10, itemY - 2, totalW - 21, charH + 3);
            g.setColor(16777215);
            g.drawRect(boxX + 11, itemY - 1, totalW - 23, charH + 1);
         }

         GfxUtil.drawAlignedText(g, GameCanvas.dialogButtons[menuIds[i]], 0, 0, boxX + 5, itemY, totalW - 10, charH, 0, 3);
      }

   }

   /**
    * Ignored while a message is shown. Confirm keys advance step: step 1 picks the goods under the
    * cursor, or shows the discount card for the levelCap entry, and step 2 buys when yes is
    * selected. 262144 cancels the quantity box or leaves the shop with step -1; 4112 and 8256 move
    * the cursor at step 0 or change the quantity at step 1; 16388 and 33024 switch rows or toggle
    * yes and no.
    */
   private void handleShopInput() {
      if (!this.showingMessage) {
         if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
            // Bag cells only show held items; confirm keys do nothing there.
            if (this.cursor >= bagRowStart) {
               return;
            }

            ++this.step;
            if (this.step != 1) {
               if (this.step == 2) {
                  if (this.yesSelected) {
                     // Total is price times quantity, so 3 of an item priced 50 cost 150. Gold is
                     // taken only after addItemCount succeeds, and the selection resets whether or
                     // not the item was added.
                     int priceTotal = Player2.priceById(shopItems[selectedIndex]) * quantity;
                     if (priceTotal > GameCanvas.player.gold) {
                        this.showNoSilver();
                     } else {
                        int itemType = shopItems[selectedIndex] / 1000;
                        int id = shopItems[selectedIndex] % 1000;
                        if (Player2.slotOf(itemType, id) > 0 && priceTotal > 0 && GameCanvas.player.addItemCount(itemType, id, quantity)) {
                           GameCanvas.showDialog("交易成功", 1, 0);
                           GameCanvas.player.subtractGold(priceTotal);
                        }

                        quantity = 1;
                        selectedIndex = -1;
                        mode = 0;
                        DialogScreen.clearState();
                        this.needRedraw = true;
                     }
                  } else {
                     mode = 0;
                     selectedIndex = -1;
                     quantity = 1;
                  }

                  this.step = 0;
               }

               return;
            }

            // A cursor outside the goods, on an empty cell or at -1, drops straight back to
            // browsing.
            if (this.cursor >= shopItemCount || this.cursor <= -1) {
               this.step = 0;
               this.needRedraw = true;
               return;
            }

            if (shopItems[this.cursor] == ItemData.levelCap) {
               selectedIndex = this.cursor;
               this.showDiscountCard();
               return;
            }

            mode = 10;
            selectedIndex = this.cursor;
            quantity = 1;
            unitPrice = Player2.priceById(shopItems[selectedIndex]);
            this.yesSelected = true;
            return;
         }

         if (GameCanvas.isKeyJustPressed(262144)) {
            actionCount = 0;
            if (this.step > 0) {
               if (this.step == 1) {
                  mode = 0;
                  quantity = 1;
                  selectedIndex = -1;
                  DialogScreen.clearState();
               }

               this.step = 0;
               this.needRedraw = true;
               return;
            }

            if (merchantShopOpen) {
               GameCanvas.inMenuScreen = false;
               merchantShopOpen = false;
            }

            DialogScreen.clearState();
            showDetail = false;
            menuOpen = false;
            this.step = -1;
            return;
         }

         if (GameCanvas.isKeyJustPressed(4112)) {
            if (this.step == 0) {
               if (merchantShopOpen) {
                  this.needRedraw = true;
                  DialogScreen.clearState();
               }

               // Moving back wraps within a row: cursor 0 becomes -1, and -1 % 6 is -1 in Java, so
               // 6 is added and it lands on 5; cursor 6 becomes 5, whose remainder 5 sends it to
               // 11. The bag row wraps from 12 to 16.
               if (this.cursor == bagRowStart) {
                  this.cursor = 16;
               } else {
                  --this.cursor;
               }

               if (this.cursor < bagRowStart) {
                  if (this.cursor % 6 < 0) {
                     this.cursor += 6;
                  } else if (this.cursor % 6 == 5) {
                     this.cursor += 6;
                  }
               }

               if (merchantShopOpen) {
                  this.needRedraw = true;
                  DialogScreen.clearState();
               }
            } else if (this.step == 1) {
               --quantity;
               if (quantity < 1) {
                  quantity = 1;
               }
            }

            return;
         }

         if (GameCanvas.isKeyJustPressed(8256)) {
            if (this.step == 0) {
               // Moving forward, 16 wraps to 12, and in the goods rows landing on a multiple of 6
               // goes back 6, so 5 becomes 0. From 11 the cursor reaches 12, the first bag cell,
               // since 12 is not below bagRowStart.
               if (this.cursor >= 16) {
                  this.cursor = 12;
               } else {
                  ++this.cursor;
               }

               if (this.cursor < bagRowStart && this.cursor % 6 == 0) {
                  this.cursor -= 6;
               }

               if (merchantShopOpen) {
                  this.needRedraw = true;
                  DialogScreen.clearState();
               }
            } else if (this.step == 1) {
               // Equipment is bought one at a time; other goods stop at 99.
               if (ItemData.isEquipType(shopItems[selectedIndex] / 1000)) {
                  quantity = 1;
                  return;
               }

               ++quantity;
               if (quantity > 99) {
                  quantity = 99;
               }
            }

            return;
         }

         if (GameCanvas.isKeyJustPressed(16388)) {
            if (this.step == 0) {
               // Rows are cursor / 6: goods rows 0 and 1, bag row 2 (12 to 16). Outside the
               // merchant shop this key on row 0 leaves the page with cursor -1.
               if (this.cursor / 6 == 0) {
                  if (merchantShopOpen) {
                     this.cursor += 6;
                  } else {
                     menuOpen = false;
                     this.cursor = -1;
                  }
               } else if (this.cursor / 6 == 1) {
                  this.cursor -= 6;
               } else if (this.cursor / 6 == 2) {
                  this.cursor = 0;
               }

               if (merchantShopOpen) {
                  this.needRedraw = true;
                  DialogScreen.clearState();
               }
            } else if (this.step == 1) {
               this.yesSelected = !this.yesSelected;
            }
         } else if (GameCanvas.isKeyJustPressed(33024)) {
            if (this.step == 0) {
               if (merchantShopOpen) {
                  this.needRedraw = true;
                  DialogScreen.clearState();
               }

               if (this.cursor / 6 == 0) {
                  this.cursor += 6;
               } else if (this.cursor / 6 == 1) {
                  this.cursor = 12;
               } else if (this.cursor / 6 == 2) {
                  this.cursor = 0;
               }
            } else {
               if (this.step != 1) {
                  return;
               }

               this.yesSelected = !this.yesSelected;
            }
         }
      }

   }

   /**
    * Records come in three kinds, with x and y relative to the panel at (32, 58): kind 0 is {0, x,
    * y, w, h, border, fill}; kind 1 a grid {1, rows * 100 + cols, x, y, w, h, gapX, gapY, border,
    * fill}, so 206 gives 2 rows of 6; kind 2 a label {2, textId, x, y}. Border -1 draws an
    * outline, a border equal to fill a plain fill, any other a bevel.
    */
   private void drawLayoutBoxes(Graphics g, int[][] layout) {
      for(int i = 0; i < layout.length; ++i) {
         if (layout[i][0] == 0) {
            int x = 32 + layout[i][1];
            int y = 58 + layout[i][2];
            int w = layout[i][3];
            int h = layout[i][4];
            int border = layout[i][5];
            int fill = layout[i][6];
            if (border == -1) {
               DialogScreen.drawOutline(g, x, y, w, h, fill);
            } else if (border != fill) {
               DialogScreen.drawBevelBox(g, x, y, w, h, border, fill);
            } else {
               DialogScreen.fillBox(g, x, y, w, h, fill);
            }
         } else if (layout[i][0] == 1) {
            int rows = layout[i][1] / 100;
            int cols = layout[i][1] % 100;
            int x = 32 + layout[i][2];
            int y = 58 + layout[i][3];
            int w = layout[i][4];
            int h = layout[i][5];
            int stepX = layout[i][6] + w;
            int stepY = layout[i][7] + h;
            int border = layout[i][8];
            int fill = layout[i][9];
            if (border == -1) {
               for(int r = 0; r < rows; ++r) {
                  for(int c = 0; c < cols; ++c) {
                     DialogScreen.drawOutline(g, x + c * stepX, y + r * stepY, w, h, fill);
                  }
               }
            } else if (border != fill) {
               for(int r = 0; r < rows; ++r) {
                  for(int c = 0; c < cols; ++c) {
                     DialogScreen.drawBevelBox(g, x + c * stepX, y + r * stepY, w, h, border, fill);
                  }
               }
            } else {
               for(int r = 0; r < rows; ++r) {
                  for(int c = 0; c < cols; ++c) {
                     DialogScreen.fillBox(g, x + c * stepX, y + r * stepY, w, h, fill);
                  }
               }
            }
         } else if (layout[i][0] == 2) {
            int labelId = layout[i][1];
            int labelX = 32 + layout[i][2];
            int labelY = 58 + layout[i][3];
            this.dialog.drawAlignedText(g, labelId, 3, labelX, labelY, 0, 20);
            // On the status page each label takes its value from statusValue: level (0) in style
            // 7, kills and gold (17, 18) further right, label 7 a title text instead of a number,
            // -1 and -2 in style 2, and the rest only when the value is above -1.
            if (this.menuIndex == 0) {
               int value = statusValue(labelId);
               if (labelId == 0) {
                  this.dialog.drawNumber(g, value, labelX + 45, labelY + 2, 2, 7);
               } else if (labelId != 17 && labelId != 18) {
                  if (labelId == 7) {
                     int styleIdx = this.player.getTitleRow();
                     this.dialog.drawAlignedText(g, styleIdx, 3, labelX + 52, labelY, 0, 24);
                  } else if (labelId != -1 && labelId != -2) {
                     if (value > -1) {
                        this.dialog.drawNumber(g, value, labelX + 50, labelY + 2, 2, 1);
                     }
                  } else {
                     this.dialog.drawNumber(g, value, labelX + 48, labelY + 2, 2, 2);
                  }
               } else {
                  this.dialog.drawNumber(g, value, labelX + 115, labelY + 2, 2, 1);
               }
            }
         }
      }

   }

   /**
    * Boxes are drawn only when this page's screenLayouts row has a count above 0; pages 7 and 8
    * draw nothing after the tab bar.
    */
   private void paintCurrentScreen(Graphics g) {
      drawBackdropBox(g, 32, 58, 176, 204);
      this.drawTabBar(g, 29, 58);

      for(int i = 0; i < screenLayouts.length; ++i) {
         if (this.menuIndex == screenLayouts[i][0]) {
            if (screenLayouts[i][2] > 0) {
               this.drawLayoutBoxes(g, layout);
            }
            break;
         }
      }

      switch(this.menuIndex) {
      case 0:
         this.drawSelectArrow(g);
         return;
      case 1:
         this.paintWeaponTab(g);
         return;
      case 2:
         this.paintArmorTab(g);
         return;
      case 3:
         this.paintTreasureTab(g);
         return;
      case 4:
         this.paintShopTab(g);
         return;
      case 5:
         this.paintDungeonTab(g);
         return;
      case 6:
         this.paintSystemMenu(g);
         break;
      case 7:
      default:
         return;
      case 8:
         return;
      }

   }

   /**
    * Position and size come from the page's single grid record, box 29: rows start at (59, 90) and
    * are 49 pixels apart.
    */
   private void paintDungeonTab(Graphics g) {
      int alignX = 32 + layout[0][2];
      int alignY = 58 + layout[0][3];
      int spacing = layout[0][6];
      int vGap = layout[0][7];
      int panelW = layout[0][4] + spacing;
      int rowH = layout[0][5] + vGap;
      if (this.cursor > -1) {
         DialogScreen.drawBevelBox(g, alignX, alignY + this.cursor * rowH, panelW - spacing, rowH - vGap, 0, 16777215);
      }

      Sprite2.setPanelClip(g);
      g.setColor(0);

      for(int i = 0; i < 3; ++i) {
         g.drawString("副本" + i, alignX + (panelW >> 1) - 2 * GameCanvas.rowHeight, alignY + i * rowH, 20);
      }

      g.drawString("免费下载", alignX, alignY + 204, 36);
      g.drawString("取消", alignX + 176, alignY + 204, 40);
   }

   /**
    * Shifts one pixel up and left so the frame sits around the cell.
    */
   private void drawFocusBox(Graphics g, int fx, int fy, int fw, int fh) {
      --fx;
      --fy;
      if (this.snapCursor) {
         DialogScreen.drawFocusFrame(g, fx, fy, fw, fh);
      } else {
         DialogScreen.drawFrame(g, fx, fy, fw, fh);
      }

   }

   private void paintMain(Graphics g) {
      this.paintSystemMenu(g);
   }

   /**
    * Two layers. With menuOpen false, 4112 and 8256 step tabIndex through five tabs with wrap and
    * reload layouts, resetting the shop stage on page 4; 33024 enters the page, except the status
    * page and page 8 while the player has no tasks; 262144 closes the game menu. With menuOpen
    * true, keys move the cursor through navLinks at step 0, cycle listIndex at step 1 or flip
    * focusSide at step 2, then the page's own handler runs.
    */
   private void updateMenu() {
      if (!menuOpen) {
         if (GameCanvas.isKeyJustPressed(4112)) {
            DialogScreen.clearState();
            this.cursor = -1;
            this.needRedraw = true;
            --tabIndex;
            if (tabIndex < 0) {
               tabIndex = 4;
            }

            this.menuIndex = Tables.characterTabs[tabIndex];
            if (this.menuIndex == 4) {
               this.cursor = 0;
               this.step = 0;
               this.setStage(GameCanvas.chapterCount);
            }

            this.buildLayouts();
            return;
         }

         if (GameCanvas.isKeyJustPressed(8256)) {
            DialogScreen.clearState();
            this.cursor = -1;
            this.needRedraw = true;
            ++tabIndex;
            if (tabIndex > 4) {
               tabIndex = 0;
            }

            this.menuIndex = Tables.characterTabs[tabIndex];
            if (this.menuIndex == 4) {
               this.cursor = 0;
               this.step = 0;
               this.setStage(GameCanvas.chapterCount);
               this.needRedraw = true;
            }

            this.buildLayouts();
            return;
         }

         if (GameCanvas.isKeyJustPressed(33024)) {
            if (this.menuIndex != 0 && (this.menuIndex != 8 || GameCanvas.player.taskCount > 0)) {
               menuOpen = true;
               this.cursor = 0;
               this.step = 0;
            }

            if (this.menuIndex == 1) {
               this.cursor = 0;
               this.step = 0;
               this.needRedraw = true;
            } else {
               if (this.menuIndex == 2) {
                  this.needRedraw = true;
                  return;
               }

               if (this.menuIndex == 3) {
                  this.cursor = 0;
                  this.step = 0;
                  this.needRedraw = true;
                  return;
               }

               if (this.menuIndex == 5) {
                  this.cursor = 0;
                  this.step = 0;
                  return;
               }

               if (this.menuIndex == 4) {
                  this.cursor = 0;
                  this.step = 0;
                  this.needRedraw = true;
                  return;
               }
            }
         } else if (GameCanvas.isKeyJustPressed(262144)) {
            GameCanvas.gameMenuOpen = false;
            GameCanvas.inMenuScreen = false;
            tabIndex = 0;
            this.menuIndex = 0;
            DialogScreen.clearState();
            System.gc();
            GameCanvas.sleepMillis(100);
            return;
         }
      } else {
         if (GameCanvas.isKeyJustPressed(4112)) {
            // A target of -1 in navLinks leaves the cursor where it is.
            if (this.step == 0 && navLinks != null && navLinks[this.cursor][2] > -1) {
               this.cursor = navLinks[this.cursor][2];
            }

            this.needRedraw = true;
            DialogScreen.clearState();
         } else if (GameCanvas.isKeyJustPressed(8256)) {
            if (this.step == 0 && navLinks != null && navLinks[this.cursor][3] > -1) {
               this.cursor = navLinks[this.cursor][3];
            }

            this.needRedraw = true;
            DialogScreen.clearState();
         } else if (GameCanvas.isKeyJustPressed(33024)) {
            switch(this.step) {
            case 0:
               // The merchant shop has no navLinks; handleShopInput moves its cursor.
               if (!merchantShopOpen && navLinks != null) {
                  this.cursor = navLinks[this.cursor][1];
               }

               this.needRedraw = true;
               DialogScreen.clearState();
               break;
            case 1:
               if (actionCount > 0) {
                  // Wraps: with 3 actions listIndex runs 0, 1, 2, 0.
                  ++this.listIndex;
                  if (this.listIndex > actionCount - 1) {
                     this.listIndex = 0;
                  }
               }
               break;
            case 2:
               this.focusSide = 1 - this.focusSide;
            }
         } else if (GameCanvas.isKeyJustPressed(16388)) {
            switch(this.step) {
            case 0:
               if (!merchantShopOpen) {
                  // -1 at index 0 leaves the page: menuOpen turns false and the cursor takes that
                  // -1.
                  if (navLinks != null && navLinks[this.cursor][0] == -1) {
                     menuOpen = false;
                  }

                  if (navLinks != null) {
                     this.cursor = navLinks[this.cursor][0];
                  }
               }

               this.needRedraw = true;
               DialogScreen.clearState();
               break;
            case 1:
               if (actionCount > 0) {
                  --this.listIndex;
                  if (this.listIndex < 0) {
                     this.listIndex = actionCount - 1;
                  }
               }
               break;
            case 2:
               this.focusSide = 1 - this.focusSide;
            }
         }

         switch(this.menuIndex) {
         case 1:
            this.updateWeaponTab();
            return;
         case 2:
            this.updateArmorTab();
            return;
         case 3:
            this.updateTreasureTab();
            return;
         case 4:
            this.handleShopInput();
            return;
         case 5:
         case 7:
         default:
            return;
         case 6:
            this.updateSystemMenu();
            return;
         case 8:
            return;
         }
      }

   }

   /**
    * Weapon page input. Confirm keys advance step: step 1 checks the weapon under the cursor
    * exists and loads action list 1; step 2 runs the highlighted row's mode (5 equips, 26 opens
    * stone selection, others return to browsing). The back key returns to step 0, or leaves the
    * page from step 0.
    */
   private void updateWeaponTab() {
      if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
         if (GameCanvas.isKeyJustPressed(262144)) {
            actionCount = 0;
            if (this.step > 0) {
               this.step = 0;
               this.needRedraw = true;
               DialogScreen.clearState();
            } else {
               this.cursor = -1;
               menuOpen = false;
               this.needRedraw = true;
            }
         }

      } else {
         ++this.step;
         if (this.step == 1) {
            selectedIndex = this.cursor;
            ItemData equip = GameCanvas.player.armorAt(0 + this.cursor);
            if (equip != null) {
               this.loadActions(1);
               this.listIndex = 0;
            } else {
               this.step = 0;
               GameCanvas.showDialog("未获得此装备", 1, 0);
            }
         } else if (this.step == 2) {
            mode = shownActions[this.listIndex][1];
            // equipAt indexes sit 12 above armorAt indexes: cursor 2 gives targetSlot 2 and
            // equipSlot 14.
            this.targetSlot = 0 + this.cursor;
            this.equipSlot = this.targetSlot + 12;
            this.focusSide = 0;
            if (mode == 5) {
               if (GameCanvas.player.armorAt(this.targetSlot) == null) {
                  return;
               }

               // Equipping needs heroLevel of at least the item's requiredLevel; only category 1
               // items are placed, in slot 0.
               if (GameCanvas.player.heroLevel >= GameCanvas.player.armorAt(this.targetSlot).requiredLevel) {
                  if (GameCanvas.player.armorAt(this.targetSlot).category == 1) {
                     GameCanvas.player.equipSet(this.targetSlot, 0);
                     GameCanvas.player.applyItemEffects();
                  }

                  DialogScreen.clearState();
                  this.needRedraw = true;
               } else {
                  GameCanvas.showDialog("提示:等级不够！", 1, 0);
               }

               selectedIndex = -1;
               this.step = 0;
               mode = 0;
            } else if (mode == 26) {
               this.openStoneSelect();
            } else {
               this.step = 0;
               actionCount = 0;
               this.needRedraw = true;
               DialogScreen.clearState();
            }

            return;
         } else {
            actionCount = 0;
            if (mode == 5) {
               this.step = 0;
               DialogScreen.clearState();
            }
         }

      }
   }

   /**
    * In mode 0 keys 33024 and 16388 move menuIndex over the six rows with wrap, 262144 closes the
    * menu, and confirm acts on the code in Tables.systemMenuItems: 2 loads a record and asks to
    * save (mode 13), 5 closes with the current task hint, 0 opens the shop main menu, 3 the world
    * map, 4 music (mode 8) and 6 quit (mode 14). In other modes those keys toggle yesSelected and
    * 262144 returns to mode 0.
    */
   private void updateSystemMenu() {
      if (mode == 0) {
         if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
            if (Tables.systemMenuItems[this.menuIndex] == 2) {
               GameCanvas.loadFromRecordStore("ZhenII_Loader_hytx");
               this.saveSlot = 0;
               mode = 13;
               this.yesSelected = true;
            } else if (Tables.systemMenuItems[this.menuIndex] == 5) {
               this.menuIndex = -1;
               menuOpen = false;
               GameCanvas.systemMenuOpen = false;
               GameCanvas.inMenuScreen = false;
               this.player.facing = 1;
               this.player.kind = this.player.facing;
               this.player.addHp = this.player.facing;
               if (this.player.lastMessage != null) {
                  GameCanvas.showMessage("提示：" + this.player.lastMessage);
               } else {
                  GameCanvas.showMessage("提示：你当前没有接到任何任务！");
               }
            } else if (Tables.systemMenuItems[this.menuIndex] == 0) {
               ShopDialog.showMainMenu();
            } else if (Tables.systemMenuItems[this.menuIndex] == 3) {
               GameCanvas.worldMapOpen = true;
               GameCanvas.initLevelTable();
               this.initMapView();
            } else if (Tables.systemMenuItems[this.menuIndex] == 4) {
               mode = 8;
               this.yesSelected = false;
            } else if (Tables.systemMenuItems[this.menuIndex] == 6) {
               mode = 14;
               this.yesSelected = false;
            }

            GameCanvas.fieldDirty = true;
            return;
         }

         if (GameCanvas.isKeyJustPressed(262144)) {
            this.menuIndex = -1;
            menuOpen = false;
            GameCanvas.systemMenuOpen = false;
            GameCanvas.inMenuScreen = false;
            return;
         }

         if (GameCanvas.isKeyJustPressed(33024)) {
            ++this.menuIndex;
            if (this.menuIndex > menuRows.length - 1) {
               this.menuIndex = 0;
            }
         } else if (GameCanvas.isKeyJustPressed(16388)) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
               this.menuIndex = menuRows.length - 1;
            }
         }
      } else {
         // Volume runs 0 to 8; raising it also sets musicEnabled, and each change requests the
         // current music again.
         if (mode == 8) {
            if (GameCanvas.isKeyJustPressed(4112)) {
               --GameCanvas.musicVolume;
               if (GameCanvas.musicVolume < 0) {
                  GameCanvas.musicVolume = 0;
               }

               GameCanvas.requestMusic(GameCanvas.currentMusic);
            } else if (GameCanvas.isKeyJustPressed(8256)) {
               GameCanvas.musicEnabled = true;
               if (GameCanvas.musicVolume < 8) {
                  ++GameCanvas.musicVolume;
                  GameCanvas.requestMusic(GameCanvas.currentMusic);
               }
            }
         } else if (mode == 12) {
            if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
               mode = 13;
               // saveSlot 0 writes the first record store name, any other value the second.
               if (this.saveSlot == 0) {
                  GameCanvas.saveToRecordStore("ZhenII_1_hytx");
               } else {
                  GameCanvas.saveToRecordStore("ZhenII_2_hytx");
               }

               mode = 0;
               this.saveSlot = 0;
               GameCanvas.showDialog("保存成功", 1, 0);
            } else if (!GameCanvas.isKeyJustPressed(262144)) {
               if (GameCanvas.isKeyJustPressed(33024)) {
                  this.saveSlot = 1 - this.saveSlot;
               } else if (GameCanvas.isKeyJustPressed(16388)) {
                  this.saveSlot = 1 - this.saveSlot;
               }
            } else {
               mode = 0;
               this.saveSlot = 0;
               GameCanvas.fieldDirty = true;
            }
         } else if (mode == 13) {
            // Saves only when yes is selected, writing both the current save and a second record;
            // either answer returns to mode 0.
            if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
               if (this.yesSelected) {
                  GameCanvas.saveToRecordStore(GameCanvas.currentSaveName);
                  GameCanvas.saveToRecordStore("SMS_HYTX_ZHENII");
                  mode = 0;
                  this.saveSlot = 0;
                  GameCanvas.showDialog("保存成功", 1, 0);
               }

               mode = 0;
               this.saveSlot = 0;
               GameCanvas.fieldDirty = true;
            }
         } else if (mode == 14) {
            if (GameCanvas.isKeyJustPressed(131072) || GameCanvas.isKeyJustPressed(65568)) {
               // Yes closes every menu layer, resets the menu cursors and requests a restart
               // through a transition.
               if (this.yesSelected) {
                  this.menuIndex = -1;
                  GameCanvas.gameMenuOpen = false;
                  GameCanvas.inMenuScreen = false;
                  GameCanvas.systemMenuOpen = false;
                  this.menuIndex = 0;
                  GameCanvas.cursor = 0;
                  menuOpen = false;
                  GameCanvas.restartRequested = true;
                  GameCanvas.startTransition(false);
               }

               mode = 0;
               this.saveSlot = 0;
            }

            GameCanvas.fieldDirty = true;
         }

         // Runs after the mode branch, so in mode 12 these keys flip both saveSlot and
         // yesSelected.
         if (GameCanvas.isKeyJustPressed(16388) || GameCanvas.isKeyJustPressed(33024)) {
            this.yesSelected = !this.yesSelected;
            GameCanvas.fieldDirty = true;
            return;
         }

         if (GameCanvas.isKeyJustPressed(262144)) {
            mode = 0;
            this.saveSlot = 0;
            GameCanvas.fieldDirty = true;
         }
      }

   }

   /**
    * 16388 and 33024 scroll vertically, 4112 and 8256 horizontally, 5 pixels per frame while held,
    * each only inside the limits from content and view size. 262144 or key 1 closes the map: from
    * the system menu it clears levelTable and worldMapOpen, otherwise toggleWorldMap is called.
    * 1024 also calls it when a chapter is set and input is not locked.
    */
   private void updateMapInput() {
      if (!GameCanvas.isKeyJustPressed(262144) && !GameCanvas.isKeyJustPressed(1)) {
         if (GameCanvas.isKeyActive(16388)) {
            if (this.canScrollY && this.mapOffsetY < this.margin) {
               this.mapOffsetY += 5;
            }
         } else if (GameCanvas.isKeyActive(33024)) {
            if (this.canScrollY && this.mapOffsetY > this.viewHeight - this.contentHeight + this.margin) {
               this.mapOffsetY -= 5;
            }
         } else if (GameCanvas.isKeyActive(4112)) {
            if (this.canScrollX && this.mapOffsetX < this.margin) {
               this.mapOffsetX += 5;
            }
         } else if (GameCanvas.isKeyActive(8256)) {
            if (this.canScrollX && this.mapOffsetX > this.viewWidth - this.contentWidth + this.margin) {
               this.mapOffsetX -= 5;
            }
         } else if (GameCanvas.isKeyJustPressed(1024) && GameCanvas.roomChapter > -1 && !GameCanvas.isInputLocked()) {
            this.game.toggleWorldMap();
         }

      } else if (GameCanvas.systemMenuOpen) {
         GameCanvas.fieldDirty = true;
         GameCanvas.levelTable = null;
         GameCanvas.worldMapOpen = false;
      } else {
         this.game.toggleWorldMap();
      }
   }

   /**
    * Without the border image only the clip changes.
    */
   private static void drawBackdropBox(Graphics g, int x, int y, int w, int h) {
      Sprite2.setClip(g, x, y, w, h);
      if (borderImage == null) {
         return;
      }

      DialogScreen.drawImageCorners(g, borderImage, x + 1, y, w - 2, h);
   }

   /**
    * Five tabs, 33 pixels apart from x + 8. The tab whose Tables.characterTabs entry equals
    * menuIndex draws its icon and a marker below it, framed when menuOpen is set; the others draw
    * text row 79 + tab.
    */
   private void drawTabBar(Graphics g, int x, int y) {
      int[] tabIcons = new int[]{0, 1, 2, 3, 4, 5};
      g.setColor(0);

      for(int i = 0; i < 5; ++i) {
         Sprite2.setClip(g, x + 8 + 33 * i, y, 33, 15);
         if (Tables.characterTabs[i] == this.menuIndex) {
            DialogScreen.drawUiIcon(g, x + 13 + 33 * i, y, tabIcons[i]);
            if (menuOpen) {
               DialogScreen.drawUiFrame(g, x + 21 + 33 * i, y + 15, 3, 1, false, false);
            } else {
               DialogScreen.drawMenuSprite(g, x + 21 + 33 * i, y + 15, 3, false, false);
            }
         } else {
            this.dialog.drawAlignedText(g, 79 + tabIcons[i], 3, x + 15 + 33 * i, y + 2, 0, 0);
         }
      }

   }

   /**
    * Marks the first status box, at (122, 87) with its boxes.
    */
   private void drawSelectArrow(Graphics g) {
      DialogScreen.drawUiFrame(g, layout[0][1] + 32 - 1, layout[0][2] + 58 - 1, 1, 0, false, false);
   }

   private void paintWeaponTab(Graphics g) {
      int itemOffsetX = 32 + layout[3][2] + 5;
      int itemOffsetY = 58 + layout[3][3] + 2;
      int itemSpacing = layout[3][6];
      int totalH = layout[3][7];
      int iw = layout[3][4] + itemSpacing;
      int ih = layout[3][5] + totalH;
      int col = layout[3][1] / 100;
      int row = layout[3][1] % 100;
      ItemData equip = GameCanvas.player.equipAt(0);
      short equippedId = equip.id;
      int cursorIndex;
      if (this.cursor > -1) {
         DialogScreen.drawBevelBox(g, itemOffsetX - 5 + this.cursor / col * iw, itemOffsetY - 2 + this.cursor % col * ih, iw - itemSpacing, ih - totalH, 0, 16777215);
         equip = GameCanvas.player.armorAt(0 + this.cursor);
         cursorIndex = this.cursor;
      } else {
         equip = GameCanvas.player.armorAt(0);
         cursorIndex = 0;
      }

      int iconX = layout[2][1];
      int iconY = layout[2][2];
      int iconW = layout[2][3];
      int iconH = layout[2][4];
      if (equip != null) {
         this.game.drawClippedIcon(g, equip.iconCol, 32 + iconX, 58 + iconY, iconW + 1, iconH + 1, equip.category);
         int attrCount = equip.getLoadedAttrCount();
         int thisVal = 0;
         int[] deltas = new int[attrCount];

         // thisVal ends as the stored value of the last attribute, while nextVal takes the level
         // bonus of the first, which stays 0 for a level 0 item.
         for(int i = 0; i < attrCount; ++i) {
            thisVal = equip.getAttrValueAt(i);
            if (equip.level > 0) {
               deltas[i] = ItemData.computeValue(equip.getAttrIdAt(i), equip.category, equip.growth, equip.level);
            }
         }

         int nextVal = deltas[0];
         // Integer maths: level 0 gives 4, level 3 gives 6, level 8 gives 8.
         int rate = (equip.level + 1) / 2 + 4;
         this.dialog.drawAlignedText(g, 63 + cursorIndex, 5, 153, 58 + iconY - 10, 0, 17);
         int itemNumX = 32 + layout[0][2] + 60;
         int itemNumY = 58 + layout[0][3] + 2;
         int attrNextY = 58 + layout[4][3] + 2;
         int rateY = 58 + layout[1][3] + 2;
         this.dialog.drawNumber(g, thisVal, itemNumX, itemNumY, 2, 1);
         this.dialog.drawNumber(g, nextVal, itemNumX, attrNextY, 2, 1);
         this.dialog.drawNumber(g, rate, itemNumX, rateY, 2, 1);
      } else {
         DialogScreen.drawUiFrame(g, 32 + iconX, 58 + iconY, 2, 4, false, false);
      }

      for(int c = 0; c < col; ++c) {
         for(int r = 0; r < row; ++r) {
            int idx = r * col + c;
            ItemData item = GameCanvas.player.armorAt(0 + idx);
            Sprite2.setPanelClip(g);
            g.setColor(0);
            if (item != null) {
               this.dialog.drawAlignedText(g, 21, 3, itemOffsetX + r * iw + 16, itemOffsetY + c * ih, 0, 20);
               this.dialog.drawNumber(g, item.level, itemOffsetX + r * iw + 32, itemOffsetY + c * ih + 2, 2, 0);
            }
         }
      }

      // The equipped weapon's id is used as its grid index to place the marker.
      DialogScreen.drawUiFrame(g, itemOffsetX + 43 + equippedId / col * iw, itemOffsetY + equippedId % col * ih + 2, 2, 3, false, false);
      DialogScreen.drawUiFrame(g, 120, 160, 2, 1, false, false);
      if (this.step == 1) {
         this.drawActionList(g, this.listIndex);
      }

      // While a stone or result dialog is up (modes 26, 27, 29) a pending confirm runs first, and
      // mode returns to 0 after the frame unless stayOpen is set.
      if (mode == 26 || mode == 29 || mode == 27) {
         if (this.confirming) {
            this.handleConfirm();
         }

         this.dialog.updateAndDraw(g);
         if (!this.stayOpen) {
            mode = 0;
         }
      }

      this.dialog.updateAndDraw(g);
   }

   /**
    * Built like the weapon page from the grid in layout[1], with armor from armorAt(8) on. Two
    * markers show the equipped armor (equipAt(1)) in the first column and the equipped accessory
    * (equipAt(2)) in the second, each on the line given by its id.
    */
   private void paintArmorTab(Graphics g) {
      int originSlot = this.cursor;
      int originX = 32 + layout[1][2] + 5;
      int originY = 58 + layout[1][3] + 2;
      int spacing = layout[1][6];
      int totalH = layout[1][7];
      int cellW = layout[1][4] + spacing;
      int cellH = layout[1][5] + totalH;
      int cols = layout[1][1] / 100;
      int rows = layout[1][1] % 100;
      ItemData armor = GameCanvas.player.equipAt(1);
      ItemData equip = GameCanvas.player.equipAt(2);
      short equippedArmorId = armor.id;
      short equippedAccessoryId = equip.id;
      int cursorIndex;
      if (this.cursor > -1) {
         DialogScreen.drawBevelBox(g, originX - 5 + this.cursor / cols * cellW, originY - 2 + this.cursor % cols * cellH, cellW - spacing, cellH - totalH, 0, 16777215);
         equip = GameCanvas.player.armorAt(originSlot + 8);
         cursorIndex = this.cursor;
      } else {
         equip = GameCanvas.player.armorAt(8);
         cursorIndex = 0;
      }

      int attrX = layout[0][1];
      int attrY = layout[0][2];
      int attrW = layout[0][3];
      int attrH = layout[0][4];
      if (equip != null) {
         this.game.drawClippedIcon(g, equip.iconCol, 32 + attrX, 58 + attrY, attrW + 1, attrH, equip.category);
         int attrCount = equip.getLoadedAttrCount();
         int thisVal = 0;
         int[] deltas = new int[attrCount];

         for(int i = 0; i < attrCount; ++i) {
            thisVal = equip.getAttrValueAt(i);
            if (equip.level > 0) {
               deltas[i] = ItemData.computeValue(equip.getAttrIdAt(i), equip.category, equip.growth, equip.level);
            }
         }

         int nextVal = deltas[0];
         short nextLevel = equip.level;
         this.dialog.drawAlignedText(g, 71 + cursorIndex, 5, 153, 58 + attrY - 10, 0, 17);
         int valX = 32 + layout[2][2] + 60;
         int nextValY = 58 + layout[4][3] + 2;
         int origValY = 58 + layout[2][3] + 2;
         int levelY = 58 + layout[3][3] + 2;
         this.dialog.drawNumber(g, thisVal, valX, nextValY, 2, 1);
         this.dialog.drawNumber(g, nextVal, valX, origValY, 2, 1);
         this.dialog.drawNumber(g, nextLevel, valX, levelY, 2, 1);
      } else {
         DialogScreen.drawUiFrame(g, 32 + attrX, 58 + attrY, 2, 4, false, false);
      }

      for(int c = 0; c < cols; ++c) {
         for(int r = 0; r < rows; ++r) {
            int idx = r * cols + c;
            ItemData item = GameCanvas.player.armorAt(idx + 8);
            Sprite2.setPanelClip(g);
            g.setColor(0);
            if (item != null) {
               this.dialog.drawAlignedText(g, 21, 3, originX + r * cellW + 16, originY + c * cellH, 0, 20);
               this.dialog.drawNumber(g, item.level, originX + r * cellW + 32, originY + c * cellH + 2, 2, 0);
            }
         }
      }

      DialogScreen.drawUiFrame(g, originX + 43, originY + equippedArmorId * cellH + 2, 2, 3, false, false);
      DialogScreen.drawUiFrame(g, originX + cellW + 43, originY + equippedAccessoryId * cellH + 2, 2, 3, false, false);
      DialogScreen.drawUiFrame(g, 120, 160, 2, 2, false, false);
      if (this.step == 1) {
         this.drawActionList(g, this.listIndex);
      }

      if (mode == 26 || mode == 29 || mode == 27) {
         if (this.confirming) {
            this.handleConfirm();
         }

         this.dialog.updateAndDraw(g);
         if (!this.stayOpen) {
            mode = 0;
         }
      }

      this.dialog.updateAndDraw(g);
   }

   /**
    * Follows updateWeaponTab with slots offset by 8: cursor 3 gives targetSlot 11 and equipSlot
    * 23. Equipping maps category 1 to slot 0, 2 to slot 1 and 3 to slot 2.
    */
   private void updateArmorTab() {
      if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
         if (GameCanvas.isKeyJustPressed(262144)) {
            actionCount = 0;
            if (this.step > 0) {
               this.step = 0;
               this.needRedraw = true;
               DialogScreen.clearState();
            } else {
               this.cursor = -1;
               menuOpen = false;
               this.needRedraw = true;
            }
         }

      } else {
         ++this.step;
         if (this.step == 1) {
            selectedIndex = this.cursor;
            ItemData equip = GameCanvas.player.armorAt(8 + this.cursor);
            if (equip != null) {
               this.loadActions(1);
               this.listIndex = 0;
            } else {
               this.step = 0;
               GameCanvas.showDialog("未获得此装备", 1, 0);
            }
         } else if (this.step == 2) {
            mode = shownActions[this.listIndex][1];
            this.targetSlot = this.cursor + 8;
            this.equipSlot = this.targetSlot + 12;
            this.focusSide = 0;
            if (mode == 5) {
               ItemData equip = GameCanvas.player.armorAt(this.targetSlot);
               if (GameCanvas.player.heroLevel >= equip.requiredLevel) {
                  if (equip.category == 1) {
                     GameCanvas.player.equipSet(this.targetSlot, 0);
                  } else if (equip.category == 3) {
                     GameCanvas.player.equipSet(this.targetSlot, 2);
                  } else if (equip.category == 2) {
                     GameCanvas.player.equipSet(this.targetSlot, 1);
                  }

                  GameCanvas.player.applyItemEffects();
                  DialogScreen.clearState();
                  this.needRedraw = true;
               } else {
                  GameCanvas.showDialog("提示:等级不够！", 1, 0);
               }

               selectedIndex = -1;
               this.step = 0;
               mode = 0;
            } else if (mode == 26) {
               this.openStoneSelect();
            } else {
               this.step = 0;
               actionCount = 0;
               this.needRedraw = true;
               DialogScreen.clearState();
            }

            return;
         } else {
            actionCount = 0;
            if (mode == 5) {
               this.step = 0;
               DialogScreen.clearState();
            }
         }

      }
   }

   /**
    * The shop's keys are read here, after drawing, while showDetail is set.
    */
   private void paintShopTab(Graphics g) {
      this.drawShop(g);
      if (showDetail) {
         this.handleShopInput();
      }

   }

   /**
    * Two rows of six 20-pixel cells filled from shopItems; cells past the list end stay empty.
    * Types 1 to 4 show a frame chosen by type (6 to 9) instead of the item icon.
    */
   private void drawShopGrid(Graphics g, int originX, int originY) {
      int idCounter = 0;

      for(int i = 0; i < 12; ++i) {
         if (idCounter < shopItems.length && idCounter > -1) {
            short itemCode = shopItems[idCounter];
            int x = originX + i % 6 * 20;
            int y = originY + i / 6 * 20;
            int type = itemCode / 1000;
            short iconCol = ItemData.getIconCol(type, itemCode % 1000);
            if (type < 1 || type > 4) {
               this.game.drawItemIcon(g, iconCol, x, y, type);
            } else if (type == 1) {
               DialogScreen.drawUiFrame(g, x + 2, y + 2, 2, 6, false, false);
            } else if (type == 2) {
               DialogScreen.drawUiFrame(g, x + 2, y + 2, 2, 7, false, false);
            } else if (type == 3) {
               DialogScreen.drawUiFrame(g, x + 2, y + 2, 2, 8, false, false);
            } else {
               DialogScreen.drawUiFrame(g, x + 2, y + 2, 2, 9, false, false);
            }
         }

         ++idCounter;
      }

   }

   /**
    * With the shop boxes the goods grid starts at (62, 158) and the five bag cells, equipAt(7) to
    * equipAt(11) with their counts, at (71, 223), 20 pixels apart. The quantity box appears only
    * at step 1 on a goods cell.
    */
   private void drawShop(Graphics g) {
      Sprite2.setPanelClip(g);
      int slotOriginX = 32 + layout[3][2] + 1;
      int slotOriginY = 58 + layout[3][3];
      this.drawShopGrid(g, slotOriginX, slotOriginY);
      if (menuOpen && this.step == 0 && this.cursor > -1) {
         // drawCursor folds bag cursors onto row 1, so the origin moves up one cell plus 4 pixels:
         // 58 + 165 + 2 - 22 = 203, and row 1 of that origin is 223, the bag row.
         if (this.cursor >= bagRowStart) {
            int offsetY = layout[4][5] + 4;
            slotOriginX = 32 + layout[4][2];
            slotOriginY = 58 + layout[4][3] + 2 - offsetY;
         }

         this.drawCursor(g, slotOriginX, slotOriginY, 20);
      }

      int equipX = 32 + layout[4][2];
      int equipY = 58 + layout[4][3];
      int equipW = layout[4][4];
      int equipGap = layout[4][6];

      for(int i = 0; i < 5; ++i) {
         ItemData equip = GameCanvas.player.equipAt(7 + i);
         if (equip != null) {
            short count = equip.count;
            this.game.drawItemIcon(g, equip.id, equipX + i * (equipW + equipGap), equipY, equip.category);
            this.dialog.drawNumber(g, count, equipX + i * (equipW + equipGap) + 10, equipY + 10, 0, 0);
         }
      }

      int goldX = layout[6][1] + 32;
      int goldY = layout[6][2] + 58;
      int goldW = layout[6][3];
      DialogScreen.drawUiFrame(g, goldX + 2, goldY + 1, 2, 10, false, false);
      Sprite2.setPanelClip(g);
      this.dialog.drawNumber(g, GameCanvas.player.gold, goldX + goldW - 3, goldY + 4, 2, 1);
      if (menuOpen) {
         this.drawCursorItemTip(layout[5][1] + 32 + 5, layout[5][2] + 58 + 5, layout[5][3] - 10, layout[5][4] - 10);
      }

      this.dialog.updateAndDraw(g);
      // A message in progress hides the discount badge, action list and quantity box.
      if (this.showingMessage) {
         return;
      }

      if (this.cursor < 1 && !this.showingMessage && this.menuIndex != 1) {
         this.drawDiscountBadge(g);
      }

      this.drawActionList(g, this.saveSlot);
      if (this.step == 1 && this.cursor < shopItemCount) {
         this.drawQuantityDialog(g, 10, quantity, new int[]{3, 2}, this.yesSelected ? 0 : 1);
      }
   }

   /**
    * layout[1] is {1, 204, 23, 66, 29, 29, 4, 3, ...}: 2 lines of 4 cells from (55, 124), stepping
    * 33 across and 32 down; line c, column r shows armorAt(16 + c * 4 + r). layout[0] places the
    * four equipped treasures, equipAt(3) to equipAt(6), 37 pixels apart from (47, 87).
    */
   private void paintTreasureTab(Graphics g) {
      int row = layout[1][1] / 100;
      int col = layout[1][1] % 100;
      int itemOffsetX = 32 + layout[1][2];
      int itemOffsetY = 58 + layout[1][3];
      int itemW = layout[1][4];
      int itemH = layout[1][5];
      int itemSpaceX = layout[1][6];
      int itemSpaceY = layout[1][7];

      for(int c = 0; c < row; ++c) {
         int ih = itemOffsetY + c * (itemH + itemSpaceY);

         for(int r = 0; r < col; ++r) {
            ItemData item = GameCanvas.player.armorAt(16 + (c * col + r));
            if (item != null) {
               this.game.drawClippedIcon(g, item.iconCol, itemOffsetX - 2 + r * (itemW + itemSpaceX), ih + 1, itemW + 3, itemH, item.category);
            } else {
               DialogScreen.drawUiFrame(g, itemOffsetX - 2 + r * (itemW + itemSpaceX), ih, 2, 5, false, false);
            }
         }
      }

      // Lists the stored attribute values of the treasure under the cursor, or of the first one
      // when none is selected.
      if (this.needRedraw) {
         this.needRedraw = false;
         int shown = 0;
         if (this.cursor > -1) {
            shown = this.cursor;
         }

         ItemData equip = GameCanvas.player.armorAt(16 + shown);
         if (equip != null) {
            String tipText = "`sH" + equip.title + "`d";
            int attrCount = equip.getLoadedAttrCount();

            for(int i = 0; i < attrCount; ++i) {
               tipText = tipText + "\n" + attrName(equip.getAttrIdAt(i));
               tipText = tipText + "`sR+" + formatValue(equip.getAttrIdAt(i), equip.getAttrValueAt(i));
               tipText = tipText + "`d";
            }

            DialogScreen.showTextDialog((String)null, tipText, layout[2][1] + 32 + 12, layout[2][2] + 58 + 5, layout[2][3] - 20, layout[2][4] - 10, 0, false);
         }
      }

      int equipX = 32 + layout[0][2];
      int equipY = 58 + layout[0][3];
      int equipW = layout[0][4];
      int equipGap = layout[0][6];

      for(int i = 0; i < 4; ++i) {
         ItemData equip = GameCanvas.player.equipAt(i + 3);
         if (equip != null) {
            this.game.drawClippedIcon(g, equip.iconCol, equipX + 1 + i * (equipW + equipGap), equipY + 1, itemW + 3, itemH, equip.category);
         } else {
            DialogScreen.drawUiFrame(g, equipX + 1 + i * (equipW + equipGap), equipY + 1, 2, 5, false, false);
         }
      }

      if (this.step == 0 && this.cursor > -1) {
         this.drawFocusBox(g, itemOffsetX - 2 + this.cursor % col * (itemW + itemSpaceX), itemOffsetY + this.cursor / col * (itemH + itemSpaceY), itemW + 3, itemH + 2);
      } else if (this.step == 1) {
         this.paintSlotFrame(g, 120, 180, 31);
      }

      // A queued message is shown once and then cleared.
      if (!this.pendingMessage.equals("")) {
         GameCanvas.showDialog(this.pendingMessage, 1, 0);
         this.pendingMessage = "";
      }

      this.dialog.updateAndDraw(g);
   }

   /**
    * Compares ids only, so a treasure whose id matches any of equipAt(3) to equipAt(6) counts as
    * equipped.
    */
   private static boolean isEquipped(int slot) {
      ItemData selected = GameCanvas.player.armorAt(slot);
      if (selected == null) {
         return false;
      } else {
         for(int i = 0; i < 4; ++i) {
            ItemData equip = GameCanvas.player.equipAt(3 + i);
            if (equip != null && selected.id == equip.id) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The first confirm checks the slot holds a treasure and opens the slot picker; 4112 and 8256
    * then move listIndex over 0 to 3 with wrap; the second confirm equips into slot listIndex + 3
    * unless it is already worn. 262144 steps back or leaves the page.
    */
   private void updateTreasureTab() {
      if (!GameCanvas.isKeyJustPressed(131072) && !GameCanvas.isKeyJustPressed(65568)) {
         if (GameCanvas.isKeyJustPressed(262144)) {
            actionCount = 0;
            if (this.step > 0) {
               this.step = 0;
               actionCount = 0;
               DialogScreen.clearState();
            } else {
               this.cursor = -1;
               menuOpen = false;
               DialogScreen.clearState();
            }

            return;
         }

         if (GameCanvas.isKeyJustPressed(4112)) {
            if (this.step == 1) {
               --this.listIndex;
               if (this.listIndex == -1) {
                  this.listIndex = 3;
               }
            }
         } else if (GameCanvas.isKeyJustPressed(8256) && this.step == 1) {
            ++this.listIndex;
            if (this.listIndex > 3) {
               this.listIndex = 0;
            }
         }
      } else {
         ++this.step;
         if (this.step == 1) {
            ItemData selected = GameCanvas.player.armorAt(16 + this.cursor);
            if (selected != null) {
               this.listIndex = 0;
            } else {
               GameCanvas.showDialog("该宝物未获得!!!", 1, 0);
               this.step = 0;
            }
         } else if (this.step == 2) {
            this.targetSlot = this.cursor + 16;
            if (!isEquipped(this.targetSlot)) {
               GameCanvas.player.equipSet(this.targetSlot, this.listIndex + 3);
               selectedIndex = -1;
               this.step = 0;
               GameCanvas.player.applyItemEffects();
            } else {
               GameCanvas.showDialog("该物品已装备!!!", 1, 0);
               this.step = 0;
            }
         }
      }

   }

   /**
    * In the merchant shop only the shop row's boxes are taken; otherwise both results are cleared
    * and filled from the row whose first entry equals menuIndex, so a page without a row keeps
    * both null. System.arraycopy copies row references, so the int[7] rows first allocated are
    * replaced and grid records keep all ten entries.
    */
   public final void buildLayouts() {
      int[][] boxData = new int[][]{{0, 91, 30, 62, 70, 2653542, 11435635}, {1, 202, 23, 103, 62, 19, 8, 10, 16777215, 11563891}, {0, 23, 154, 135, 16, 0, 11435635}, {0, 23, 171, 135, 16, 0, 11435635}, {2, 0, 28, 62}, {2, 1, 28, 31}, {2, 89, 28, 45}, {2, 7, 28, 76}, {2, 2, 28, 106}, {2, 4, 98, 106}, {2, 3, 28, 136}, {2, 5, 98, 136}, {2, 17, 28, 156}, {2, 18, 28, 173}, {2, 2, 90, 40}, {2, 20, 90, 75}, {0, 25, 32, 54, 54, 1654360, 0}, {1, 402, 22, 99, 60, 17, 8, 5, 1654360, 12814734}, {2, 19, 90, 58}, {2, 0, 90, 75}, {2, 3, 90, 40}, {0, 27, 96, 123, 46, 2641475, 12814734}, {0, 35, 145, 106, 40, 0, 11435635}, {0, 35, 145, 106, 19, 0, 11435635}, {1, 206, 29, 100, 18, 18, 2, 2, 10055539, 10055539}, {1, 105, 39, 165, 18, 18, 2, 2, 0, 11435635}, {0, 21, 32, 135, 53, 2641475, 12814734}, {0, 63, 147, 75, 15, -1, 0}, {2, 41, 37, 148}, {1, 301, 27, 32, 123, 36, 0, 13, 2641475, 12814734}, {1, 104, 15, 29, 34, 31, 3, 0, 65280, 12814734}, {1, 204, 23, 66, 29, 29, 4, 3, 2641475, 12814734}, {0, 21, 138, 136, 45, 2641475, 12814734}};
      int[][] linkData = new int[][]{{-1, 1, 4, 4}, {0, 2, 5, 5}, {1, 3, 6, 6}, {2, 0, 7, 7}, {-1, 5, 0, 0}, {4, 6, 1, 1}, {5, 7, 2, 2}, {6, 4, 3, 3}, {-1, 1, -1, -1}, {0, 2, -1, -1}, {1, 0, -1, -1}, {-1, 4, 3, 1}, {-1, 5, 0, 2}, {-1, 6, 1, 3}, {-1, 7, 2, 0}, {0, 0, 7, 5}, {1, 1, 4, 6}, {2, 2, 5, 7}, {3, 3, 6, 4}};
      int count;
      if (merchantShopOpen) {
         int start = screenLayouts[4][1];
         count = screenLayouts[4][2];
         layout = new int[count][7];
         System.arraycopy(boxData, start, layout, 0, count);
      } else {
         layout = null;
         navLinks = null;

         for(int i = 0; i < screenLayouts.length; ++i) {
            if (this.menuIndex != screenLayouts[i][0]) {
               continue;
            }

            int main = screenLayouts[i][1];
            count = screenLayouts[i][2];
            if (count > 0) {
               layout = new int[count][7];
               System.arraycopy(boxData, main, layout, 0, count);
            }

            main = screenLayouts[i][3];
            int sub = screenLayouts[i][4];
            if (sub > 0) {
               navLinks = new int[sub][4];
               System.arraycopy(linkData, main, navLinks, 0, sub);
            }

            return;
         }
      }
   }

   /**
    * Drops the images and layout; prepareView and buildLayouts load them again.
    */
   public final void releaseResources() {
      this.game.zheImage = null;
      this.game.clearItemIcons();
      layout = null;
      borderImage = null;
   }

   private void loadBorderImage() {
      if (borderImage == null) {
         borderImage = GameCanvas.loadImage("/bord.png");
      }

   }

   /**
    * Run before a page is shown: page focus is cleared and icons and the border image are loaded.
    */
   public final void prepareView() {
      menuOpen = false;
      this.game.loadItemIcons();
      this.loadBorderImage();
   }

   // Value shown next to a status label; -1 when the label has none.
   private static int statusValue(int type) {
      // Every value is read from GameCanvas.player at call time, so each paint shows the current
      // figure; 89 gives defense.
      switch(type) {
      case -2:
         return GameCanvas.player.maxMp();
      case -1:
         return GameCanvas.player.maxHp();
      case 0:
         return GameCanvas.player.heroLevel;
      case 1:
         return GameCanvas.player.hp;
      case 2:
         return GameCanvas.player.getAttackBase();
      case 3:
         return GameCanvas.player.totalStamina();
      case 4:
         return GameCanvas.player.getCritDamage();
      case 5:
         return GameCanvas.player.totalAgility();
      case 6:
         return GameCanvas.player.totalStrength();
      case 17:
         return GameCanvas.player.totalKills;
      case 18:
         return GameCanvas.player.gold;
      case 89:
         return GameCanvas.player.defense;
      default:
         return -1;
      }
   }

   static {
      // With screenLayouts below, the weapon page takes boxes 14 to 18 and links 0 to 7, the shop
      // boxes 21 to 28 with no links, and the status page boxes 0 to 13.
      menuRows = new short[]{48, 49, 50, 51, 86, 52};
      actionCount = 0;
      shownActions = new int[10][3];
      mode = 0;
      selectedIndex = -1;
      menuOpen = false;
      shopItemCount = 10;
      bagRowStart = 12;
      quantity = 1;
      merchantShopOpen = false;
      showDetail = false;
      tabIndex = 0;
      screenLayouts = new int[][]{{0, 0, 14, 0, 0}, {1, 14, 5, 0, 8}, {2, 16, 5, 0, 8}, {3, 30, 3, 11, 8}, {4, 21, 8, 0, 0}, {5, 29, 1, 8, 3}};
   }
}
