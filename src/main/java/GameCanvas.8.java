import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

// Camera view alignment, slot bookkeeping, obstacle and overlap checks, event handling,
// and the record-store helpers.
public final class GameCanvas extends FullCanvas implements Runnable {

   public static boolean busy = false;
   public static byte[] bufferBytes = new byte[5];
   public static int lastSelection;
   public static String[] chapterNames;
   public static int[][] warpPoints;
   private static byte[] collisionMap;
   private static int mapWidth;
   private static int mapHeight;
   public static int chapterCount;
   public static int recordIndex;
   public static int cameraX;
   public static int cameraY;
   public static int cameraMode;
   public static boolean chapterMenuOpen;
   public static boolean easyMode;
   public static Player2 battle;
   public static int[] keyCodes;
   public static boolean actionDone;
   public static int lookAhead;
   public static int scrollOffset;
   private static int playerY;
   private boolean idleState = true;
   public static boolean revivePending;
   public static boolean savedFlagA;
   public static RecordStore recordStore;
   public static int[] loaderSlots;
   public static boolean inCutscene;
   public static boolean dialogActive;
   public static boolean hideUi;
   private static boolean dialogHovered;
   public static int candidateCount;
   public static short[] candidateX;
   public static short[] frameBox;
   public static short[] boundsBuffer;
   public static short[] boxMinA;
   public static short[] boxMaxA;
   public static short[] boxMinB;
   public static short[] boxMaxB;

   // Looks ahead in the facing direction and limits the scroll offset at the first solid tile
   // or the nearest trigger object in the way.
   private void alignViewToObstacles() {
      short[] box = frameBox;
      System.arraycopy(battle.actor.sprite.collisionBox(battle.actor.frameId), 0, box, 0, box.length);
      short[] otherBox = boundsBuffer;
      short[] minA = boxMinA;
      short[] maxA = boxMaxA;
      short[] minB = boxMinB;
      short[] maxB = boxMaxB;
      playerY = battle.actor.posY;
      if(battle.facing == 2) {
         int maxX = battle.heroX + box[0];
         int maxY = battle.heroY + box[3];
         int minX = battle.heroX + box[0] - lookAhead;
         int minY = battle.heroY + box[1];
         if(minX < 0) {
            minX = 0;
         }

         int tileMinX = minX / 16;
         int tileMinY = minY / 16;
         int tileMaxX = maxX / 16;
         int tileMaxY = maxY % 16 == 0?maxY / 16 - 1:maxY / 16;
         boolean found = false;

         for(int tileX = tileMaxX; tileX >= tileMinX; tileX--) {
            for(int tileY = tileMaxY; tileY >= tileMinY; tileY--) {
               if(collisionMap[tileX + tileY * mapWidth] == 1) {
                  minX = (tileX + 1) * 16;
                  found = true;
                  break;
               }
            }

            if(found) {
               break;
            }
         }

         candidateCount = 0;

         for(int index = 0; index < Sprite3.count; index++) {
            Sprite3 other;
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(battle.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && boxesOverlap(minA, maxA, minB, maxB)) {
                  candidateX[candidateCount] = (short)(other.posX + otherBox[2]);
                  candidateCount++;
               }
            }
         }

         int nearest = maxX - minX;

         for(int index = 0; index < candidateCount; index++) {
            short candidate = candidateX[index];
            int distance;
            if((distance = Math.abs(candidate - maxX)) < nearest) {
               nearest = distance;
               minX = candidate;
            }
         }

         scrollOffset = maxX - minX;
      } else if(battle.facing == 3) {
         int minX = battle.heroX + box[2];
         int minY = battle.heroY + box[1];
         int maxX = battle.heroX + box[2] + lookAhead;
         int maxY = battle.heroY + box[3];
         if(maxX > mapWidth * 16) {
            maxX = mapWidth * 16;
         }

         int tileMaxX = maxX % 16 == 0?maxX / 16 - 1:maxX / 16;
         int tileMaxY = maxY % 16 == 0?maxY / 16 - 1:maxY / 16;
         int tileMinX = minX % 16 == 0?minX / 16 - 1:minX / 16;
         int tileMinY = minY / 16;
         boolean found = false;

         for(int tileX = tileMinX; tileX <= tileMaxX; tileX++) {
            for(int tileY = tileMinY; tileY <= tileMaxY; tileY++) {
               if(collisionMap[tileX + tileY * mapWidth] == 1) {
                  maxX = tileX * 16;
                  found = true;
                  break;
               }
            }

            if(found) {
               break;
            }
         }

         candidateCount = 0;

         for(int index = 0; index < Sprite3.count; index++) {
            Sprite3 other;
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(battle.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && boxesOverlap(minA, maxA, minB, maxB)) {
                  candidateX[candidateCount] = (short)(other.posX + otherBox[0]);
                  candidateCount++;
               }
            }
         }

         int nearest = maxX - minX;

         for(int index = 0; index < candidateCount; index++) {
            short candidate = candidateX[index];
            int distance;
            if((distance = Math.abs(candidate - minX)) < nearest) {
               nearest = distance;
               maxX = candidate;
            }
         }

         scrollOffset = maxX - minX;
      } else if(battle.facing == 0) {
         int maxX = battle.heroX + box[2];
         int maxY = battle.heroY + box[1];
         int minX = battle.heroX + box[0];
         int minY;
         if((minY = battle.heroY + box[1] - lookAhead) < 0) {
            minY = 0;
         }

         int tileMinX = minX / 16;
         int tileMinY = minY / 16;
         int tileMaxX = maxX % 16 == 0?maxX / 16 - 1:maxX / 16;
         int tileMaxY = maxY / 16;
         boolean found = false;

         for(int tileY = tileMaxY; tileY >= tileMinY; tileY--) {
            for(int tileX = tileMaxX; tileX >= tileMinX; tileX--) {
               if(collisionMap[tileX + tileY * mapWidth] == 1) {
                  minY = (tileY + 1) * 16;
                  found = true;
                  break;
               }
            }

            if(found) {
               break;
            }
         }

         candidateCount = 0;

         for(int index = 0; index < Sprite3.count; index++) {
            Sprite3 other;
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(battle.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && boxesOverlap(minA, maxA, minB, maxB)) {
                  candidateX[candidateCount] = (short)(other.posY + otherBox[3]);
                  candidateCount++;
               }
            }
         }

         int nearest = maxY - minY;

         for(int index = 0; index < candidateCount; index++) {
            short candidate = candidateX[index];
            int distance;
            if((distance = Math.abs(candidate - maxY)) < nearest) {
               nearest = distance;
               minY = candidate;
            }
         }

         scrollOffset = maxY - minY;
      } else if(battle.facing == 1) {
         int minX = battle.heroX + box[0];
         int minY = battle.heroY + box[3];
         int maxX = battle.heroX + box[2];
         int maxY;
         if((maxY = battle.heroY + box[3] + lookAhead) > mapHeight * 16) {
            maxY = mapHeight * 16;
         }

         int tileMaxX = maxX % 16 == 0?maxX / 16 - 1:maxX / 16;
         int tileMaxY = maxY % 16 == 0?maxY / 16 - 1:maxY / 16;
         int tileMinX = minX / 16;
         int tileMinY = minY % 16 == 0?minY / 16 - 1:minY / 16;
         boolean found = false;

         for(int tileY = tileMinY; tileY <= tileMaxY; tileY++) {
            for(int tileX = tileMinX; tileX <= tileMaxX; tileX++) {
               if(collisionMap[tileX + tileY * mapWidth] == 1) {
                  maxY = tileY * 16;
                  found = true;
                  break;
               }
            }

            if(found) {
               break;
            }
         }

         candidateCount = 0;

         for(int index = 0; index < Sprite3.count; index++) {
            Sprite3 other;
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(battle.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && boxesOverlap(minA, maxA, minB, maxB)) {
                  candidateX[candidateCount] = (short)(other.posY + otherBox[1]);
                  candidateCount++;
               }
            }
         }

         int nearest = maxY - minY;

         for(int index = 0; index < candidateCount; index++) {
            short candidate = candidateX[index];
            int distance;
            if((distance = Math.abs(candidate - minY)) < nearest) {
               nearest = distance;
               maxY = candidate;
            }
         }

         scrollOffset = maxY - minY;
      }

   }

   private static int countSlots(Sprite3 object) {
      return object.frameData == null?0:object.frameData.length;
   }

   private static void addOrUpdateSlot(Sprite3 object, int key, int state) {
      if(object != null) {
         if(object.frameData == null) {
            object.frameData = new byte[1][2];
            object.frameData[0][0] = (byte)key;
            object.frameData[0][1] = (byte)state;
         } else {
            int found;
            if((found = findSlotIndex(object.frameData, key)) > -1) {
               object.frameData[found][1] = (byte)state;
            } else {
               byte[][] grown = new byte[object.frameData.length + 1][2];
               System.arraycopy(object.frameData, 0, grown, 0, object.frameData.length);
               grown[object.frameData.length][0] = (byte)key;
               grown[object.frameData.length][1] = (byte)state;
               object.frameData = (byte[][])null;
               object.frameData = grown;
            }
         }
      }
   }

   private static void removeSlot(Sprite3 object, int slot) {
      int count;
      if((count = countSlots(object)) == 1 && slot == 0) {
         object.frameData = (byte[][])null;
      } else {
         byte[][] shrunk = new byte[count - 1][2];
         System.arraycopy(object.frameData, slot + 1, object.frameData, slot, count - slot - 1);
         System.arraycopy(object.frameData, 0, shrunk, 0, shrunk.length);
         object.frameData = (byte[][])null;
         object.frameData = shrunk;
      }
   }

   private static int findSlotIndex(byte[][] slots, int key) {
      for(int index = 0; index < slots.length; index++) {
         if(slots[index][0] == key) {
            return index;
         }
      }

      return -1;
   }

   private static boolean isTriggerable(Sprite3 object) {
      return object.data.length != 7 && object.data[0] == 1 && object.hasScript || object.data.length == 7 && object.data[0] == 11;
   }

   private static void linkItemSlots() {
      if(Player2.gainExp == null) {
         return;
      }

      for(int index = 0; index < Sprite3.activeCount; index++) {
         Sprite3 object;
         if(isTriggerable(object = Sprite3.sprites[Sprite3.activeIndices[index]])) {
            for(int entry = 0; entry < Player2.gainExp.length; entry++) {
               if(Player2.gainExp[entry][3] == object.data[1]) {
                  addOrUpdateSlot(object, entry, 0);
               }
            }
         }
      }

   }

   public static void updateSlotStates() {
      for(int index = 0; index < Sprite3.activeCount; index++) {
         Sprite3 object;
         if(isTriggerable(object = Sprite3.sprites[Sprite3.activeIndices[index]]) && object.frameData != null) {
            for(int slot = 0; slot < countSlots(object); slot++) {
               byte entry = object.frameData[slot][0];
               short firstId = Player2.gainExp[entry][0];
               short secondId = Player2.gainExp[entry][1];
               object.frameData[slot][1] = 0;
               if(secondId != -1 && battle.bonusRate(secondId) <= -1 || battle.bonusRate(firstId) >= 0) {
                  if(battle.bonusRate(firstId) > -1) {
                     removeSlot(object, slot);
                  } else {
                     object.frameData[slot][1] = 3;
                  }
               } else if(battle.indexOfEvent(firstId) < 0) {
                  object.frameData[slot][1] = 1;
               }
            }
         }
      }

      for(int task = 0; task < battle.taskCount; task++) {
         if(battle.tasks[task].active) {
            addOrUpdateSlot(findObjectById(battle.tasks[task].ownerId), battle.tasks[task].entryId, 2);
         }
      }

   }

   private static Sprite3 findObjectById(int id) {
      for(int index = 0; index < Sprite3.activeCount; index++) {
         Sprite3 object;
         if(isTriggerable(object = Sprite3.sprites[Sprite3.activeIndices[index]]) && id == object.data[1]) {
            return object;
         }
      }

      return null;
   }

   public static boolean isInputLocked() {
      return false;
   }

   private static boolean isSceneLocked() {
      return false;
   }

   private ItemData getItemFor(int category, int itemId) {
      ItemData item = null;
      int slot = itemIndex(category, itemId);
      if(category == 0) {
         if(itemId == 3) {
            item = battle.equipAt(8);
         }
      } else if(category == 1) {
         item = battle.equipAt(slot);
      } else if(category == 2) {
         item = battle.equipAt(slot);
      } else if(category == 3) {
         item = battle.equipAt(slot);
      } else if(category == 5) {
         item = battle.equipAt(slot);
      } else if(category == 4) {
         item = battle.equipAt(slot);
      }

      return item;
   }

   // Maps an item category and id to its equipment slot index.
   private static int itemIndex(int category, int itemId) {
      int slot = -1;
      if(category == 0) {
         if(itemId != 3) {
            battle.updateCooldown(category, itemId, 1);
         }
      } else if(category == 1) {
         slot = 12 + itemId;
      } else if(category == 2) {
         slot = 20 + itemId;
      } else if(category == 3) {
         slot = 24 + itemId;
      } else if(category == 5) {
         slot = 9 + itemId;
      } else if(category == 4) {
         slot = 28 + itemId;
      }

      return slot;
   }

   private void processEvents() {
      if(!inCutscene && !EnhanceScreen.enhancing && !isInputLocked()) {
         boolean touching = false;

         for(int index = 0; index < Sprite3.activeCount; index++) {
            Sprite3 object;
            if((object = Sprite3.sprites[Sprite3.activeIndices[index]]).visible) {
               if(object.data[0] == 0) {
                  if(overlapsObject(battle.actor, object, 0)) {
                     touching = true;
                     short itemCode;
                     if((itemCode = object.data[3]) > -1 && !object.disabled) {
                        ItemData.removeExclusive(0, recordIndex, itemCode);
                        int category = itemCode / 1000;
                        int itemId = itemCode % 1000;
                        int dialogMode = 0;
                        int slot = itemIndex(category, itemId);
                        ItemData item;
                        if((item = getItemFor(category, itemId)) == null && category != 0) {
                           battle.addItemSlot(category, itemId, slot);
                           ItemData gained;
                           (gained = battle.equipAt(slot)).setLevel(1);
                           object.disabled = true;
                           showDialog(new StringBuffer().append("您获得").append(gained.title).toString(), 1, dialogMode);
                        } else if(category == 0 && itemId == 3 || category == 5) {
                           if(item.count < 99) {
                              item.addCount(1);
                              object.disabled = true;
                              showDialog(new StringBuffer().append("您获得").append(item.title).toString(), 1, dialogMode);
                           } else {
                              object.disabled = true;
                              showDialog("无法获取！", 1, dialogMode);
                           }
                        } else if(category == 0) {
                           object.disabled = true;
                        } else {
                           object.disabled = true;
                           showDialog("该物品已获得!!!", 1, dialogMode);
                        }
                     }

                     if(object.data[3] == -1 || battle.bonusRate(object.data[3]) >= 0) {
                        object.data[0] = -1;
                        if(battle.bonusRate(Player2.expNeeded(object.data[1])) < 0) {
                           Player2.clampStats = object.data[1];
                           battle.resumeState = battle.captureState();
                           prepareTransition();
                           actionDone = false;
                           startTransition(0, Player2.clampStats);
                           break;
                        }
                     }
                  }
               } else if(object.data[0] == 2 && !object.disabled) {
                  if(object.actionId == 11 && object.finished) {
                     object.disabled = true;
                  }

                  if((isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536)) && overlapsObject(battle.actor, object, 0)) {
                     short itemCode;
                     int category = (itemCode = object.data[3]) / 1000;
                     int itemId = itemCode % 1000;
                     int slot = itemIndex(category, itemId);
                     ItemData item = getItemFor(category, itemId);
                     if(object.typeId == 31 && object.actionId == 10) {
                        clearKeys();
                        // A few item codes stay closed until savedFlagA is set.
                        if(itemCode != 5002 && itemCode != 4000 && itemCode != 4001 && itemCode != 3003 || savedFlagA) {
                           object.setAction(11, true);
                           object.looping = false;
                           if(item == null && category != 0) {
                              battle.addItemSlot(category, itemId, slot);
                              ItemData gained;
                              (gained = battle.equipAt(slot)).setLevel(1);
                              object.disabled = true;
                              showDialog(new StringBuffer().append("您获得").append(gained.title).toString(), 1, 0);
                           } else if(category == 0 && itemId == 1) {
                              ItemData gained;
                              (gained = battle.equipAt(7)).addCount(1);
                              showDialog(new StringBuffer().append("您获得").append(gained.title).toString(), 1, 0);
                           } else if(category == 0 && itemId == 3 || category == 5) {
                              item.addCount(1);
                              showDialog(new StringBuffer().append("您获得").append(item.title).toString(), 1, 0);
                           } else if(category != 0) {
                              showDialog("该物品已获得!!!", 1, 0);
                           }

                           ItemData.removeExclusive(2, recordIndex, itemCode);
                        } else {
                           showNotice(2);
                        }
                     }

                     if(battle.bonusRate(Player2.expNeeded(object.data[1])) < 0) {
                        Player2.clampStats = object.data[1];
                        battle.resumeState = battle.captureState();
                        prepareTransition();
                        actionDone = false;
                        startTransition(0, Player2.clampStats);
                        break;
                     }
                  }
               } else if(object.data[0] == 1) {
                  if(overlapsObject(battle.actor, object, 1)) {
                     if(Player2.dialogTable == null) {
                        Player2.loadDialogs();
                     }

                     if(isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536)) {
                        if(!hideUi && !battle.addIntPct && canInteract(lastSelection)) {
                           Player2.armorAt = object.data[1];
                           if(object.frameData == null) {
                              battle.triggerDialog();
                           } else {
                              applyFrameData(object.frameData);
                              battle.addInt = object;
                              battle.resumeState = battle.captureState();
                              Player2.dialogTable = (String[][])null;
                           }
                           continue;
                        }
                     }

                     if(!hideUi && !dialogActive) {
                        dialogHovered = true;
                        Player2.armorAt = object.data[1];
                        showErrorDialog(Player2.currentDialogName());
                     }
                  } else if(Player2.dialogTable != null) {
                     Player2.dialogTable = (String[][])null;
                  }
               } else if(object.data[0] == 3 && !object.disabled) {
                  if(overlapsObject(battle.actor, object, 0)) {
                     touching = true;
                     if(idleState) {
                        int choice = 0;
                        chapterMenuOpen = true;
                        int available;
                        if(easyMode) {
                           available = 1;
                        } else {
                           available = chapterCount + 1;
                        }

                        String[] names = new String[available];
                        System.arraycopy(chapterNames, 0, names, 0, available);
                        DialogScreen.showOptionList("`sH请选择章节", names, 156, 18, false);
                     }
                  }
               } else if(object.data[0] == 40 && !object.disabled && overlapsObject(battle.actor, object, 0)) {
                  touching = true;
                  if(idleState && object.typeId == 53) {
                     runSpecialEvent(object, object.data[2]);
                  } else if(idleState && object.typeId == 31) {
                     runChestEvent(object, object.data[2]);
                  }
               } else if(object.data[0] == 4) {
                  if(isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536)) {
                     if(overlapsObject(battle.actor, object, 0) && object.data[0] == 4) {
                        int progress = battle.addQuestProgress(object.data[1], 1);
                        if(progress == 1) {
                           object.data[0] = -1;
                           object.setAction(0, true);
                           object.looping = false;
                        }
                     }
                  }
               } else if(object.data[0] == 6 && !object.disabled && overlapsObject(battle.actor, object, 0) && !revivePending) {
                  storeCamera(cameraX, cameraY, cameraMode, false);
                  battle.setStanceIdx(object.data[4]);
                  enterMap(object.data[1], object.data[2], object.data[3], object.data[5], object.flagY, false);
               }
            }
         }

         if(touching) {
            this.idleState = false;
         } else {
            this.idleState = true;
         }

      }
   }

   private boolean overlapsObject(Sprite3 mover, Sprite3 target, int mode) {
      short[] box = boundsBuffer;
      short[] minA = boxMinA;
      short[] maxA = boxMaxA;
      short[] minB = boxMinB;
      short[] maxB = boxMaxB;
      System.arraycopy(mover.sprite.collisionBox(mover.frameId), 0, box, 0, box.length);
      setPoint(minA, mover.posX + box[0], mover.posY + box[1]);
      setPoint(maxA, mover.posX + box[2], mover.posY + box[3]);
      if(minA.equals(maxA)) {
         return false;
      } else {
         if(mode == 0) {
            setPoint(minB, target.posX + target.boundLeft, target.posY + target.boundTop);
            setPoint(maxB, target.posX + target.boundRight, target.posY + target.boundBottom);
         } else {
            short[] targetBox = frameBox;
            System.arraycopy(target.sprite.interactBox(target.frameId), 0, targetBox, 0, targetBox.length);
            setPoint(minB, target.posX + targetBox[0], target.posY + targetBox[1]);
            setPoint(maxB, target.posX + targetBox[2], target.posY + targetBox[3]);
         }

         if(boxesOverlap(minA, maxA, minB, maxB)) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static void enterChapter(int chapter) {
      chapterMenuOpen = false;
      storeCamera(cameraX, cameraY, cameraMode, false);
      if(chapter >= chapterCount + 1) {
         chapter = warpPoints.length - 1;
      }

      int warpX = warpPoints[chapter][0];
      int warpY = warpPoints[chapter][1];
      int warpMap = warpPoints[chapter][2];
      int stance = warpPoints[chapter][3];
      int warpDir = warpPoints[chapter][4];
      battle.setStanceIdx(stance);
      enterMap(warpX, warpY, warpMap, warpDir, false, false);
   }

   private static boolean hasSaveRecord(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         if(recordStore.getNumRecords() >= 1) {
            return true;
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }

      }

      return false;
   }

   private static void clearSaveRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
         if(name.equals("ZhenII_1_hytx")) {
            loaderSlots[0] = -1;
            saveToRecordStore("ZhenII_Loader_hytx");
         } else if(name.equals("ZhenII_2_hytx")) {
            loaderSlots[1] = -1;
            saveToRecordStore("ZhenII_Loader_hytx");
         }
      } catch (Exception e) {
         ;
      }

   }

}
