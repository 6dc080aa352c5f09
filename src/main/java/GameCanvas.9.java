import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static DialogService dialogContainer;
   public static boolean restartRequested = false;
   public static int loadSlot = 0;
   public static int phase = 18;
   public static int returnPhase;
   public static String tipStr;
   public static boolean resetPending;
   public static int activeSlot;
   public static int chapterCount;
   public static int expCount;
   public static Player2 battle;
   public static int[] keyValue;
   public static int currentScene;
   public static boolean musicToggleRequested;
   public static boolean versionOutdated;
   public static int reviveTimer;
   public static int savedPartyLevel;
   public static int savedFlagA;
   public static int savedFlagB;
   public static int savedExtra;
   public static boolean savedSwitch;
   public static RecordStore recordStore;
   public static short[] bonusData;
   public static short[] valueTable;
   public static int mapId;
   public static int cursorX;
   public static int cursorY;
   public static boolean hasFlag;
   public static int pendingA;
   public static int pendingB;
   public static int[] attributeTable;
   public static int pendingC;
   public static String savedMessage;
   public static int latestVersion;
   public static int[] loaderSlots;
   private static final byte[] modeValues;
   private static boolean randomMode;
   private static int modeIndex;
   private static int mode;
   private static int modeValue;
   private static int modeTimer;
   public static boolean overlayActive;
   public static int transitionTimer;

   public static boolean loadFromRecordStore(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         if (recordStore.getNumRecords() < 1) {
            if (name.equals("ZhenII_KeyValue_hytx")) {
               initKeyValues();
            }
         } else if (name.equals("ZhenII_KeyValue_hytx")) {
            if (recordStore.getRecordSize(1) != 0) {
               loadKeyValues(recordStore.getRecord(1));
            }

         } else if (name.equals("ZhenII_Loader_hytx")) {
            if (recordStore.getRecordSize(1) != 0) {
               loadLoaderSlots(recordStore.getRecord(1));
            }

         } else if (name.equals("SMS_HYTX_ZHENII")) {
            if (recordStore.getRecordSize(1) != 0) {
               loadFlags(recordStore.getRecord(1));
            }

         } else {
            for (int index = 1; index < recordStore.getNumRecords() + 1; ++index) {
               if (recordStore.getRecordSize(index) != 0) {
                  byte[] record = recordStore.getRecord(index);
                  switch (index) {
                  case 1:
                     loadShortTable(record);
                     continue;
                  case 2:
                     loadValueTable(record);
                     continue;
                  case 3:
                     loadTaskTable(record);
                     continue;
                  case 4:
                     loadEntries(record);
                     continue;
                  case 5:
                     loadSettings(record);
                  }
               }
            }
         }

         recordStore.closeRecordStore();
         System.gc();
         setLoadingProgress(100);
      } catch (Exception e) {
      }
      return true;
   }

   private static void loadShortTable(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         int count;
         if ((count = in.readInt()) > 0) {
            bonusData = new short[count];

            for (int i = 0; i < count; ++i) {
               bonusData[i] = in.readShort();
            }
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeItems() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         int used = 0;

         for (int i = 0; i < Player2.addSpeed; ++i) {
            if (battle.addHpLoss[i] != null) {
               ++used;
            }
         }

         // five shorts are written for each item
         out.writeInt(used * 5);

         for (int i = 0; i < Player2.addSpeed; ++i) {
            if (battle.addHpLoss[i] != null) {
               out.writeShort(i);
               out.writeShort(battle.addHpLoss[i].baseValue * 1000 + battle.addHpLoss[i].rarity);
               out.writeShort(battle.addHpLoss[i].level);
               out.writeShort(battle.addHpLoss[i].slot);
               out.writeShort(battle.addHpLoss[i].count);
            }
         }

         return output.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   private static void loadValueTable(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);

         for (int i = 0; i < 1; ++i) {
            valueTable[0] = in.readShort();
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeValueTable() {
      ByteArrayOutputStream output = null;

      try {
         output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);

         for (int i = 0; i < battle.setPending.length; ++i) {
            out.writeShort(battle.setPending[i]);
         }
      } catch (IOException e) {
      }

      return output.toByteArray();
   }

   private static void loadTaskTable(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         int count = in.readInt();
         battle.loadedTaskCount = count;
         if (count > 0) {
            battle.taskCount = count;
            battle.tasks = new short[count];

            for (int i = 0; i < count; ++i) {
               battle.tasks[i] = in.readShort();
            }
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeTaskTable() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         out.writeInt(battle.taskCount);

         for (int i = 0; i < battle.taskCount; ++i) {
            out.writeShort(battle.tasks[i]);
         }

         return output.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   private static void loadEntries(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         int count = in.readInt();
         battle.loadedTaskIdCount = count;
         if (count > 0) {
            battle.taskIdCount = count;
            battle.taskIds = new IndexedRowTable[count];

            for (int i = 0; i < count; ++i) {
               battle.taskIds[i] = new IndexedRowTable();
               battle.taskIds[i].anchor = in.readInt();
               battle.taskIds[i].level = in.readInt();
               battle.taskIds[i].sourceName = in.readUTF();
               battle.taskIds[i].sourcePath = in.readUTF();
               battle.taskIds[i].offset = in.readInt();
               battle.taskIds[i].dirty = in.readBoolean();
               int entryCount = in.readInt();
               battle.taskIds[i].count = entryCount;
               if (entryCount > 0) {
                  battle.taskIds[i].offsets = new int[entryCount];
                  battle.taskIds[i].sizes = new int[entryCount];
                  battle.taskIds[i].keys = new int[entryCount];
                  battle.taskIds[i].values = new int[entryCount];

                  for (int j = 0; j < entryCount; ++j) {
                     battle.taskIds[i].offsets[j] = in.readInt();
                     battle.taskIds[i].sizes[j] = in.readInt();
                     battle.taskIds[i].keys[j] = in.readInt();
                     battle.taskIds[i].values[j] = in.readInt();
                  }
               }

               battle.taskIds[i].rowCount = in.readInt();
               battle.taskIds[i].windowStart = in.readInt();
               int rowEntries = in.readInt();
               battle.taskIds[i].rowEntryCount = rowEntries;
               if (rowEntries > 0) {
                  battle.taskIds[i].rows = new int[rowEntries][4];
               }

               for (int j = 0; j < rowEntries; ++j) {
                  battle.taskIds[i].rows[j][0] = in.readInt();
                  battle.taskIds[i].rows[j][1] = in.readInt();
                  battle.taskIds[i].rows[j][2] = in.readInt();
                  battle.taskIds[i].rows[j][3] = in.readInt();
               }
            }
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeEntries() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         out.writeInt(battle.taskIdCount);

         for (int i = 0; i < battle.taskIdCount; ++i) {
            out.writeInt(battle.taskIds[i].anchor);
            out.writeInt(battle.taskIds[i].level);
            out.writeUTF(battle.taskIds[i].sourceName);
            out.writeUTF(battle.taskIds[i].sourcePath);
            out.writeInt(battle.taskIds[i].offset);
            out.writeBoolean(battle.taskIds[i].dirty);

            int count = battle.taskIds[i].count;
            out.writeInt(count);
            for (int j = 0; j < count; ++j) {
               out.writeInt(battle.taskIds[i].offsets[j]);
               out.writeInt(battle.taskIds[i].sizes[j]);
               out.writeInt(battle.taskIds[i].keys[j]);
               out.writeInt(battle.taskIds[i].values[j]);
            }

            out.writeInt(battle.taskIds[i].rowCount);
            out.writeInt(battle.taskIds[i].windowStart);
            int rowEntries = battle.taskIds[i].rowEntryCount;
            out.writeInt(rowEntries);

            for (int j = 0; j < rowEntries; ++j) {
               out.writeInt(battle.taskIds[i].rows[j][0]);
               out.writeInt(battle.taskIds[i].rows[j][1]);
               out.writeInt(battle.taskIds[i].rows[j][2]);
               out.writeInt(battle.taskIds[i].rows[j][3]);
            }
         }

         return output.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   private static void loadSettings(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         mapId = in.readInt();
         cursorX = in.readInt();
         cursorY = in.readInt();
         hasFlag = in.readBoolean();
         pendingA = in.readInt();
         pendingB = in.readInt();
         attributeTable[0] = in.readInt();
         attributeTable[1] = in.readInt();
         attributeTable[2] = in.readInt();
         attributeTable[3] = in.readInt();
         attributeTable[4] = in.readInt();
         attributeTable[5] = in.readInt();
         pendingC = in.readInt();
         loadSlot = in.readInt();
         chapterCount = in.readInt();
         expCount = in.readInt();
         battle.storyStage = in.readInt();
         battle.storyStep = in.readInt();
         // the saved active slot is skipped
         in.readInt();
         latestVersion = in.readInt();

         for (int i = 0; i < ItemData.specialIds.length; ++i) {
            ItemData.specialIds[i] = in.readShort();
         }

         for (int i = 0; i < ItemData.exclusiveTable.length; ++i) {
            for (int j = 0; j < ItemData.exclusiveTable[i].length; ++j) {
               ItemData.exclusiveTable[i][j] = in.readShort();
            }
         }

         savedMessage = in.readUTF();
         if (savedMessage.equals("")) {
            savedMessage = null;
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeSettings() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         out.writeInt(mapId);
         out.writeInt(cursorX);
         out.writeInt(cursorY);
         out.writeBoolean(hasFlag);
         out.writeInt(battle.hp);
         out.writeInt(battle.defense);
         out.writeInt(battle.maxRoll);
         out.writeInt(battle.range);
         out.writeInt(battle.resist);
         out.writeInt(battle.luck);
         out.writeInt(battle.indexOfEvent);
         out.writeInt(battle.eventValue);
         out.writeInt(battle.expGained);
         out.writeInt(loadSlot);
         out.writeInt(chapterCount);
         out.writeInt(expCount);
         out.writeInt(battle.storyStage);
         out.writeInt(battle.storyStep);
         out.writeInt(activeSlot);
         out.writeInt(latestVersion);

         for (int i = 0; i < ItemData.specialIds.length; ++i) {
            out.writeShort(ItemData.specialIds[i]);
         }

         for (int i = 0; i < ItemData.exclusiveTable.length; ++i) {
            for (int j = 0; j < ItemData.exclusiveTable[i].length; ++j) {
               out.writeShort(ItemData.exclusiveTable[i][j]);
            }
         }

         if (battle.lastMessage != null) {
            out.writeUTF(battle.lastMessage);
         } else {
            out.writeUTF("");
         }

         return output.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void loadKeyValues(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);

         for (int i = 0; i < 12; ++i) {
            keyValue[i] = in.readInt();
         }

         in.close();
         input.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private static byte[] serializeKeyValues() {
      ByteArrayOutputStream output = null;

      try {
         output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);

         for (int i = 0; i < 12; ++i) {
            out.writeInt(keyValue[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return output.toByteArray();
   }

   private static void loadLoaderSlots(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);

         for (int i = 0; i < loaderSlots.length; ++i) {
            loaderSlots[i] = in.readInt();
         }

         in.close();
         input.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private static byte[] serializeLoaderSlots() {
      ByteArrayOutputStream output = null;

      try {
         output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);

         for (int i = 0; i < loaderSlots.length; ++i) {
            out.writeInt(loaderSlots[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return output.toByteArray();
   }

   private static void loadFlags(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         // the first int is the format version of the record
         int format;
         if ((format = in.readInt()) > 3) {
            reviveTimer = in.readInt();
            if (latestVersion > reviveTimer) {
               versionOutdated = true;
            }
            savedPartyLevel = in.readInt();
            savedFlagA = in.readInt();
            savedFlagB = in.readInt();
            savedSwitch = in.readBoolean();
         }

         if (format > 4) {
            savedExtra = in.readInt();
         }

         SmsState.enabled = in.readBoolean();
         byte count = in.readByte();
         for (int i = 0; i < count; ++i) {
            SmsState.values[i] = in.readByte();
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }

   }

   private static byte[] serializeFlags() {
      ByteArrayOutputStream output = null;

      try {
         output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         out.writeInt(6);
         out.writeInt(reviveTimer);
         out.writeInt(savedPartyLevel);
         out.writeInt(savedFlagA);
         out.writeInt(savedFlagB);
         out.writeBoolean(savedSwitch);
         out.writeInt(savedExtra == 0 ? 0 : 1);
         out.writeBoolean(SmsState.enabled);
         out.writeByte(SmsState.values.length);
         for (int i = 0; i < SmsState.values.length; ++i) {
            out.writeByte(SmsState.values[i]);
         }
      } catch (IOException e) {
      }

      return output.toByteArray();
   }

   public static boolean saveToRecordStore(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         boolean isEmpty = false;
         int recordCount;
         if ((recordCount = recordStore.getNumRecords()) < 1) {
            isEmpty = true;
         }

         byte[] data;
         if (name.equals("ZhenII_KeyValue_hytx")) {
            data = serializeKeyValues();
            if (isEmpty) {
               recordStore.addRecord(data, 0, data.length);
            } else {
               recordStore.setRecord(1, data, 0, data.length);
            }
         } else if (name.equals("ZhenII_Loader_hytx")) {
            data = serializeLoaderSlots();
            if (isEmpty) {
               recordStore.addRecord(data, 0, data.length);
            } else {
               recordStore.setRecord(1, data, 0, data.length);
            }
         } else if (name.equals("SMS_HYTX_ZHENII")) {
            data = serializeFlags();
            if (isEmpty) {
               recordStore.addRecord(data, 0, data.length);
            } else {
               recordStore.setRecord(1, data, 0, data.length);
            }
         } else {
            int index = 1;
            while (index < 6) {
               byte[] record = null;
               switch (index) {
                  case 1:
                     record = serializeItems();
                     break;
                  case 2:
                     record = serializeValueTable();
                     break;
                  case 3:
                     record = serializeTaskTable();
                     break;
                  case 4:
                     record = serializeEntries();
                     break;
                  case 5:
                     cursorX = (short) battle.actor.posX;
                     cursorY = (short) battle.actor.posY;
                     record = serializeSettings();
               }

               if (record != null) {
                  if (index <= recordCount) {
                     recordStore.setRecord(index, record, 0, record.length);
                  } else {
                     recordStore.addRecord(record, 0, record.length);
                  }
               }

               ++index;
            }
         }

         recordStore.closeRecordStore();

         if (name.equals("ZhenII_1_hytx")) {
            loaderSlots[0] = battle.maxRoll;
            saveToRecordStore("ZhenII_Loader_hytx");
         } else if (name.equals("ZhenII_2_hytx")) {
            loaderSlots[1] = battle.maxRoll;
            saveToRecordStore("ZhenII_Loader_hytx");
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
      return true;
   }

   public static void startGameMode(boolean resumed) {
      overlayActive = true;
      if (!resumed) {
         if (currentScene == -1) {
            tipStr = randomTip();
            DialogService.initDialog("\u771f\u4e09\u56fd\u4e4b\u65e0\u53cc\u6218\u8bb02", tipStr, 5, 24, 230, 320, 11534202, false);
         }

         setPhase(22);
      } else {
         DialogService.cancelAllTip();
      }

      if (resumed) {
         transitionTimer = 0;
      }

      setMode(resumed ? 0 : 1);
   }

   private static void endGameMode() {
      resetState();
      overlayActive = false;
      currentScene = -1;
      clearKeys();
   }

   private static void paintScene2(Graphics graphics) {
      Sprite2.setFullClip(graphics);
      dialogContainer.dialogRender(graphics);
   }

   private void processPendingRequests() {
      if (phase == 22) {
         setPhase(returnPhase);
      }
      if (musicToggleRequested) {
         toggleMusic();
      }
      if (resetPending) {
         resetGame();
         activeSlot = -1;
         clearSaves();
         startGameMode(true);
         resetPending = false;
         return;
      }
      if (phase == 7) {
         startGameMode(true);
         setPhase(4);
      }
      if (restartRequested) {
         restart(0);
      }
   }

   // picks a random mode entry when randomMode is set
   private static final void setMode(int mode) {
      GameCanvas.mode = mode;
      modeTimer = 0;
      if (randomMode) {
         modeIndex = randomInt(0, 4);
      }
      if (modeIndex != -1) {
         modeValue = modeValues[modeIndex];
      }
   }
}
