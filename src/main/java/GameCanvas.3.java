import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas
   implements Runnable {

	public static String pnedTitle = "";

	public static byte[] attrRecords = new byte[5];

	// 游戏被切到后台时置位
	public static boolean paused = false;

	// unique timing counter for entire game
    private static long clock = 0L;

	public static long gameTime;

	public static int currentIndex = 0;

    public static VirtualMachine virtualMaachine;

	public static int[] onFrameEnd = new int[2];

	public static int screenIndex;

	public static int loadSlot = 0;

	// the surface to paint graphic on
	public static Graphics screenGraphics;

	// 当前游戏状态
	public static int phase = 18;

	public static int progressCount = 0;

	public static int progressGoal = 0;

	public static int progressStep = 4;

   	public static int progressLimit = 4;

	// 当前菜单选项
	public static int cursor;

	// 选中的存档栏的索引号
	private static int slotChoiceIndex;

	// 当前等待完成的场景动作
	public static int pendingAction2;

	// 等待中的场景动作是否已完成
	public static boolean finished;

	// pool of active sprites currently on screen
	public static Sprite3[] activeSprites;

	// count of active sprites currently on screen
	public static int activeCount;

	// the height of both letterboxes
	public int letterboxHeight;

	// the maximum height of a letterbox
	public int letterboxMax = 20;

	public static int levelIndex;

	// 需要重新开始当前关卡
	public static boolean needsReset;

	// PAUSE the current screen
    public boolean pauseScreen = false;

	// 每个按键的最后按下时刻
    private static long[] PressedTime;

	// 每个按键两次按下之间的间隔
    private static long[] HeldTime;

	// 当前按住的键
	private static int key;

	// 上一帧按住的键
	private static int prekey;

	// 最近一帧新按下的键
	private static int currentKey;

	// 置位时跳过下一次停止音乐
	public static boolean skipMusicStop;

	// 音量档位，0为静音
	public static byte musicMode;

	// 音乐总开关
	public static boolean musicEnabled;

	// 每首音乐的MIDI数据
    private static byte[][] musicOffsets;

	// 背景音乐播放器
	private static Player musicPlayer;

	// 当前音乐编号
	public static int currentSlot;

	// a sign that bgm needs to be started
	private static boolean musicPending;

	// 关卡表
	public static String[][] levelTable;

	// 地图瓦片数据
	private static byte[] mapTileData;

	// 地图特殊属性
	private static byte[] mapAttrData;

	// 地图的宽
	private static int mapWidth;

	// 地图的高
	private static int mapHeight;

	// 一个瓦片的宽度
	private static int tileSize;

    // 一个瓦片的高度
    private static int tileSizeY;

	// 瓦片索引值右移的位数
	private static int tileShift;

	// 基础瓦片图像
	private static Image tlImage;

	// 基础瓦片图像的列数
	private static int plColumns;

	// 重叠瓦片图像
	public static Image overlaySheet;

	// 重叠瓦片图像的列数
	private static int paColumns;

	// the X coord. of a starting point
	private static int startX;

	// the Y coord. of a starting point
	private static int startY;

	public static int chapterCount;

	public static int expCount;

	// the X coord. of viewing area
	public static int cameraX;

	// the Y coord. of viewing area
	public static int cameraY;

	// the min X coord. of viewing area
	private static int cameraMinX;

	// the max X coord. of viewing area
	private static int cameraMaxX;

	// the min Y coord. of viewing area
	private static int cameraMinY;

	// the max Y coord. of viewing area
	private static int cameraMaxY;

	// target X coord.
	private static int targetPosX;

	// target Y coord.
	private static int targetPosY;

	public static boolean easyMode;

	// 玩家英雄的对象
	public static Player2 battle;

	// 当前激活的精灵
	public static Sprite3 activeSprite;

	// 退出标志
	public static boolean exitRequested;

	// list of enemies
	public static Combatant[] enemyUnits;

	public static EffectSpawner effectSpawner;

	public static boolean showOverlay;

	public static boolean actionPending;

	public static boolean actionDone;

	// 当前存档/读档的档案名称
	public static String currentSaveName;

	public static short[] shortTable;

	public static short[] bonusData;

	public static int savedStrength;

	public static int savedSpirit;

	public static int[] attributeTable;

	public static int savedExp;

	public static String playerName;

	public static boolean inCutscene;

	public static boolean menuOpen;

	public static boolean hideUi;

    private static int[] keyState;

    private static int[] screenStates;

	public static boolean clearPending;

	public static int poster;

	// 删除存档的确认选项
	private boolean confirmDelete;

	/**
	 * 存档栏选择界面的按键响应
	 */
	private static void handleSlotSelectKeys() {
		// 上键或2键
		if (isKeyJustPressed(16388)) {
			keyState[3] = 1;
			slotChoiceIndex--;
			if (slotChoiceIndex < 0) {
				slotChoiceIndex = 1;
				return;
			}
		// 下键或8键
		} else if (isKeyJustPressed(33024)) {
			keyState[3] = 1;
			slotChoiceIndex++;
			if (slotChoiceIndex > 1) {
				slotChoiceIndex = 0;
				return;
			}
		} else {
			// 左软键、确定键或5键
			if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
				setState(2);
				return;
			}
			// 右软键
			if (isKeyJustPressed(262144)) {
				prepareSaveMenu();
				setState(3);
				cursor = 0;
			}
		}
	}

	/**
	 * 存档操作菜单的按键响应
	 */
	private void handleSlotMenuKeys() {
		if (isKeyJustPressed(16388)) {
			cursor--;
			if (cursor < 0) {
				cursor = 1;
				return;
			}
		} else if (isKeyJustPressed(33024)) {
			cursor++;
			if (cursor > 1) {
				cursor = 0;
				return;
			}
		} else {
			if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
				if (cursor == 0) {
					loadSelectedSlot();
					return;
				}
				confirmDelete = false;
				setState(1);
				return;
			}
			if (isKeyJustPressed(262144)) {
				cursor = 0;
				setState(12);
			}
		}
	}

	/**
	 * 删除存档确认界面的按键响应
	 */
	private void handleDeleteConfirmKeys() {
		if (!isKeyJustPressed(16388) && !isKeyJustPressed(33024)) {
			if (!isKeyJustPressed(131072) && !isKeyJustPressed(65568)) {
				if (isKeyJustPressed(262144)) {
					cursor = 0;
					setState(12);
				}
				return;
			}
			if (confirmDelete) {
				deleteRecord(slotChoiceIndex == 0 ? "ZhenII_1_hytx" : "ZhenII_2_hytx");
				showMessage("删除成功", 1, 0);
				loadRecord("ZhenII_Loader_hytx");
			}
			setState(12);
			return;
		}
		confirmDelete = !confirmDelete;
	}

	/**
	 * 读取选中的存档，没有存档时开始新游戏
	 */
	private void loadSelectedSlot() {
		Object record = null;
		String name;
		if (slotChoiceIndex == 0) {
			name = "ZhenII_1_hytx";
		} else {
			name = "ZhenII_2_hytx";
		}
		currentSaveName = name;
		if (recordExists(name)) {
			cursor = 0;
			slotChoiceIndex = -1;
			screenStates[3] = 1;
			initNewGame();
			loadRecord(name);
			markLoadReady();
		} else {
			startNewGame();
		}
		loadRecord("SMS_HYTX_ZHENII");
	}

	/**
	 * 游戏进行中的按键响应
	 */
	private void handleGameplayKeys() {
		if (phase != 4) {
			return;
		}
		if (actionDone) {
			return;
		}
		if (hideUi) {
			return;
		}
		if (inCutscene) {
			return;
		}
		// 左键或4键
		if (isKeyJustPressed(4112)) {
			return;
		}
		// 右键或6键
		if (isKeyJustPressed(8256)) {
			return;
		}
		if (isKeyJustPressed(16388)) {
			return;
		}
		if (isKeyJustPressed(33024)) {
			return;
		}
		if (isKeyJustPressed(131072)) {
			if (inCutscene) {
				return;
			}
			if (battle.isActing()) {
				return;
			}
			openGameMenu();
			cursor = 0;
			slotChoiceIndex = -1;
			return;
		}
		if (isKeyJustPressed(262144)) {
			openSystemMenu();
		}
	}

	/**
	 * 添加地图精灵
	 */
	public static void addSprite(Sprite3 sprite) {
      if(activeCount > 2) {
         return;
      }
      activeSprites[activeCount] = sprite;
      ++activeCount;
   }

	/**
	 * 去除地图精灵
	 */
   private static void removeSprite(int index) {
      if(index < activeCount - 1) {
         activeSprites[index] = null;
         System.arraycopy(activeSprites, index + 1, activeSprites, index, activeCount - index - 1);
         activeSprites[activeCount - 1] = null;
         --activeCount;
      } else {
         activeSprites[index] = null;
         --activeCount;
      }
   }

	/**
	 * 是否处于容许游戏的状态
	 */
	public static boolean isPlaying() {
		return phase != 9;
	}

	/**
	 * 绘制letterbox黑幕
	 */
	private void drawLetterbox(Graphics g, boolean flag) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, this.letterboxHeight);
      g.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
      if(flag) {
         if(this.letterboxHeight < this.letterboxMax) {
            ++this.letterboxHeight;
         }
      } else if(this.letterboxHeight > 0) {
         --this.letterboxHeight;
      }
   }

	/**
	 * 绘制当前场景
	 */
   private void drawFrame() {
	   beginFrame();
      if(poster > 0) {
		  paintBackgroundSlots(screenGraphics);
      } else {
		  drawMap(cameraX, cameraY);
    	  SpriteRenderer.renderAll(screenGraphics, cameraX, cameraY);
      }
   }

	/**
	 * 重置屏幕
	 */
   public final void resetScreen() {
	   showScreen(screenIndex);
      this.letterboxHeight = 0;
   }

	/**
	 * 推进当前等待中的场景动作，完成后继续执行脚本
	 */
    private void updateState(boolean flag) {
      if(flag) {
    	  beginFrame();
         if(poster > 0) {
			 paintBackgroundSlots(screenGraphics);

            return;
         }

         drawMap(cameraX, cameraY);

         if(battle != null) {
            battle.updateStatus();
         }

	 SpriteRenderer.renderAll(screenGraphics, cameraX, cameraY);
      }

      switch(pendingAction2) {
      case -2:
         if(flag) {
            resetAllSprites();
         }

         pendingAction2 = -1;
         break;
      case 0:
    	  activeSprite.advanceFrame();
    	  if(activeSprite.finished) {
            finished = true;
         }
      	 break;
      case 1: {
         int x = clamp(targetPosX, cameraMinX, cameraMaxX);
         int y = clamp(targetPosY, cameraMinY, cameraMaxY);
         if(cameraX == x && cameraY == y) {
            finished = true;
         }
         break;
      }
      case 2:
         for(int i = 0; i < activeCount; ++i) {
            Sprite3 sprite = activeSprites[i];
            if(sprite.extraData[0] == sprite.posX && sprite.extraData[1] == sprite.posY) {
               removeSprite(i);
               if(sprite.equals(battle.actor)) {
                  battle.setPosition(sprite.posX, sprite.posY);
                  actionPending = false;
                  onHeroMoved();
               } else if(sprite.script != null) {
                  sprite.script.setPosition(sprite.posX, sprite.posY);
                  sprite.setAction(4 + sprite.script.facing, true);
               } else {
                  finishSpriteMove(sprite);
               }
            }

            // 每帧向目标点移动最多extraData[2]
            sprite.posX = clamp(sprite.extraData[0], sprite.posX - sprite.extraData[2], sprite.posX + sprite.extraData[2]);
			sprite.posY = clamp(sprite.extraData[1], sprite.posY - sprite.extraData[2], sprite.posY + sprite.extraData[2]);
         }

         if(activeCount <= 0) {
            finished = true;
         }
         break;
      case 3:
         if(!menuOpen) {
            finished = true;
         }
         break;
      case 4: {
         Sprite3 sprite = Sprite3.sprites[levelIndex];
         if(sprite.finished || sprite.disabled) {
            finished = true;
         }
         break;
      }
      case 5:
         if(progressCount >= progressGoal) {
            finished = true;
         }
         break;
      case 6:
         if(progressStep >= progressLimit) {
            finished = true;
         }
      }

      if(finished) {
         pendingAction2 = -1;
         resumeScript();
      }
   }

	/**
	 * 重置英雄状态，并让带有敌人索引的备用精灵的敌人重新进入当前朝向的状态
	 */
   private static void resetAllSprites() {

		if(battle != null) {
			battle.addHp = 0;
			battle.expForLevelCalc = false;
			battle.updateStatus();
			onHeroMoved();
		}

		for(int i = 0; i < Sprite3.unusedCount; ++i) {
				if(Sprite3.spareSprites[i].overlayIndex >= 0) {
					Combatant enemy;
					(enemy = enemyUnits[Sprite3.spareSprites[i].overlayIndex]).startStateB(enemy.facing);
				}
		}
   }

	/**
	 * 处理场景绘制
	 */
	private void paintScene(Graphics g) {
		if (!inCutscene) {
			updateEffects();
			drawScene(g);
			drawHud(g);
			if (showOverlay) {
				effectSpawner.draw(g, getHeroFrames(), cameraX, cameraY);
				return;
			}
		} else {
			beginFrame();
			drawMap(cameraX, cameraY);
			SpriteRenderer.renderAll(screenGraphics, cameraX, cameraY);
		}
	}

	/**
	 * 用半透明颜色覆盖全屏
	 */
   private static void drawTintedScreen(Graphics g, int flag) {
      GraphicsHelper.reset(g);
      AlphaRect.fill(g, 0, 0, 240, 320, flag | -2147483648);
   }

	/**
	 * 背景填充纯色
	 */
   private static void fillScreen(Graphics g, int flag) {
      GraphicsHelper.reset(g);
      g.setColor(flag);
      g.fillRect(0, 0, 240, 320);
   }

	/**
	 * 用纯色填充矩形
	 */
   private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      GraphicsHelper.reset(g);
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

	/**
	 * 重新开始当前关卡
	 */
   private void restartLevel() {
	   clearEvents();
      menuOpen = false;
      hideUi = false;
      StageData.clearState();
      battle.addHp = 0;
	  resetUnits();
      needsReset = false;
	  battle.updateStatus();
      battle.addCritRate();
      battle.fillStats();
      startEvent(expCount, -1, -1, (short)currentSlot,
    		  false, false);
   }

	/**
	 * 关卡地图绘图
	 */
	private void paintWithOverlay(Graphics g) {
		beginFrame();
    	drawMap(cameraX, cameraY);
    	SpriteRenderer.renderAll(g, cameraX, cameraY);
       if(ShopDialog.refreshFlag) {
    	   ShopDialog.paint(g);
       }
       
       if(needsReset) {
          restartLevel();
       }

    }

	/**
	 * Start gameplay.
	 */
   public static void startGameplay() {
      menuOpen = false;
      hideUi = false;
	  StageData.clearState();
      battle.addHp = 0;
	  resetUnits();
	  battle.updateStatus();
      battle.addCritRate();
      battle.fillStats();
      battle.time = gameTime;
      int index = 0;
      byte frame = Player2.frameTable2[24][0];
	  battle.attach(Sprite3.sprites[currentIndex], frame, true);
   }

	/**
	 * 开始新游戏
	 */
   private void initNewGame() {
      shortTable = new short[]{0, 1000, 7, -1, 1, 1, 2000, 1, -1, 1, 2, 3000, 1, -1, 1, 7, 1, 0, -1, 20, 8, 3, 0, -1, 3, 9, 5000, 0, -1, 0, 10, 5001, 0, -1, 0, 11, 5002, 0, -1, 0, 12, 1000, 7, -1, 1, 20, 2000, 1, -1, 1, 24, 3000, 1, -1, 1};
      bonusData = new short[]{0};
	  resetFlags();
	  ItemData.initTables();

      try {
    	  loadLevel(1, -1);
      } catch (Exception e) {
    	  e.printStackTrace();
      }

	  resetItems();
	  battle.resetPlayer();
   }

	/**
	 * 关卡开始时加载资源并播放音乐
	 */
   private void setupStage() {
	  loadImages();
	  initMap();
	  initSprites();
      requestMusic(1);
   }

	/**
	 * 标记读档完成
	 */
   private static void markLoadReady() {
	   screenStates[3] = 2;
      clearPending = true;
   }

	/**
	 * 标记读档完成并切换界面
	 */
   public static void openMenu() {
	   screenStates[3] = 2;
      clearPending = true;
	  startGameMode(false);
	  virtualMaachine.initialize(screenIndex);
   }

	/**
	 * 游戏故事模式的启动
	 */
   private void enterStage() {
      if(screenStates[3] == 2) {
         setupStage();
         spawnFromData(shortTable);
		  battle.resetBuffs();
		  battle.loadDialogTable();
		  battle.fillStats();
		  battle.gainGold();
         setState(4);
		  startGameMode(true);
		  startTransition(0, 1);
		  showScreen(onFrameEnd[0]);
      }

   }

	/**
	 * 恢复故事模式保存的游戏
	 */
   private void restoreSavedGame() {
      if(screenStates[3] == 2) {
         loadImages();
         menuOpen = false;
         hideUi = false;
		 initMap();
         spawnFromData(shortTable);
		 battle.resetBuffs();
		  battle.strength = savedStrength;
		  battle.spirit = savedSpirit;
		  battle.level = attributeTable[0];
		  battle.setBase(attributeTable[1], attributeTable[2], attributeTable[3]);
		  battle.indexOfEvent = attributeTable[4];
		  battle.eventValue = attributeTable[5];
		  battle.expGained = savedExp;
		  battle.loadDialogTable();
		  battle.gainGold();
         if(chapterCount == 0) {
        	 easyMode = true;
         } else {
        	 easyMode = false;
         }

		 Player2.addAgi = false;
		  battle.lastMessage = playerName;
         playerName = null;
         setState(4);

         try {
			 onFrameEnd[0] = -1;
			 onFrameEnd[1] = -1;
			 loadLevel(0, loadSlot);
         } catch (Exception e) {
         }

         currentSlot = 1;
		  startEvent(expCount, -1, -1, (short)currentSlot, false, false);
      }
   }

	/**
	 * 按每5个一组的数据设置英雄的物品栏
	 * @param A_Data 槽号、物品编号、等级、位置、数量
	 */
   private static void spawnFromData(short[] A_Data) {
	   int k = A_Data.length;
      for(int iSource = 0; iSource < k; iSource += 5) {
    	  short battleIndex;
         battleIndex = battle.addMaxHpBonus = A_Data[iSource];
         short itemId;
         if((itemId = A_Data[iSource + 1]) > -1) {
            short itemLevel = A_Data[iSource + 2];
            short itemSlot = A_Data[iSource + 3];
            battle.addItemSlot(itemId / 1000, itemId % 1000);
            battle.items[battleIndex].setLevel(itemLevel);
            battle.items[battleIndex].setSlot(itemSlot);
            battle.items[battleIndex].setCount((byte)A_Data[iSource + 4]);
         } else {
        	 battle.items[battleIndex] = null;
         }
      }

   }

	/**
	 * 脱离出游戏前台运行的方法
	 */
   public final void hideNotify() {

	   if(ShopDialog.refreshFlag) {
		return;
	   }

		stopMusic();
    	GameCanvas.paused = true;
    	pauseScreen = true;
    	exitRequested = true;
   }

	/**
	 * 重启游戏前台运行的方法
	 */
	public final void showNotify() {
		paused = false;
	}

	/**
	 * 更新每个按键的新按下状态
	 */
	private static void updateKeyEdges() {
		currentKey = key & (~prekey);
		prekey = key;
	}

	/**
	 * 按键交互相应
	 */
	public final void keyPressed(int k) {
		// 转换键值
		int m = keyCodeToMask(k);
		// 按下的键暂时记住
		key |= m;
		// 记录该按键与上次按下之间的间隔
		int j = bitIndex(m);
		HeldTime[j] = clock - PressedTime[j];
		// 记录最后按下的timing
		PressedTime[j] = clock;
	}

	/**
	 * 放开键值
	 */
	public final void keyReleased(int k) {
		// 转换键值
		int m = keyCodeToMask(k);
		// 松开的键清除
		key &= (~m);
	}

	// 判断指定的键是否当前被按住
	public static boolean isKeyHeld(int k) {
		return (key & k) != 0;
	}

	// 判断指定的键是否当前是新按下的
	public static boolean isKeyJustPressed(int k) {
		return (currentKey & k) != 0;
	}

	// 判断指定的键是否这次有按下（无论新老）
	public static boolean isKeyActive(int k) {
		return ((key | currentKey) & k) != 0;
	}

	/**
	 * 判断是否有任何一个按键在这次有按下
	 */
	public static boolean anyKeyJustPressed() {
		return currentKey != 0;
	}

	/**
	 * 清除所有按键状态
	 */
	public static void clearKeys() {
		key = 0;
		prekey = 0;
		currentKey = 0;
	}

	/**
	 * 键产生的键值转换成二进制的数据方便判断结果
	 */
	private static int keyCodeToMask(int k) {
		switch(k) {
		case -7:
			return 262144;
		case -6:
			return 131072;
		case -5:
			return 65536;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 32768;
		case -1:
			return 16384;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * 从/sd.hy读取音乐数据，更新musicOffsets
	 */
	private static void loadMidiResources() {
        try {
        	DataInputStream stream = new DataInputStream("/sd.hy".getClass().getResourceAsStream("/sd.hy"));
        	short musicCount = readShortField(stream);
            int[] musicIndexLength = new int[musicCount + 1];

            for(int i = 0; i <= musicCount; ++i) {
                musicIndexLength[i] = readIntField(stream);
            }

            musicOffsets = new byte[musicCount][];

            for(int i = 0; i < musicCount; ++i) {
                int length = musicIndexLength[i + 1] - musicIndexLength[i];
                musicOffsets[i] = new byte[length];
                stream.read(musicOffsets[i], 0, length);
            }

            stream.close();
        } catch (Exception e) {
        }

    }

	/**
	 * 当前关卡的音乐播放
	 */
	public static void requestMusic(int slot) {
		if(slot < 0) {
			return;
		} else {
			currentSlot = slot;
		}

		// the music is off at a whole
		if(!musicEnabled) {
			return;
		} else {
			stopMusic();
		}

		// 音量为0时不播放
		if(musicMode == 0) {
			return;
		} else {
			musicPending = true;
		}

	}

	/**
	 * 启动准备好的bgm播放
	 */
	private void startPendingMusic() {
			if(musicPending) {
				try {
					InputStream stream;
					musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(musicOffsets[currentSlot]), "audio/midi");
					musicPlayer.prefetch();
					switch(musicMode) {
					case 0:
						break;
					default:
						setMusicVolume(musicMode * 12);
					}

                    musicPlayer.setLoopCount(-1);
					musicPlayer.start();
                    stream.close();
				}
				catch(Exception e) {
				}

				musicPending = false;
			}
	}

	/**
	 * 设置当前音乐的音量
	 */
	private static void setMusicVolume(int volume) {
			try {
				if(musicPlayer != null) {
					VolumeControl control;
					if((control = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null) {
						control.setLevel(volume);
						control.setMute(false);
					}
				}
			} catch(Exception e) {
			}
	}

	/**
	 * 停止音乐播放
	 */
    public static void stopMusic() {
		if(skipMusicStop) {
			skipMusicStop = false;
		} else {
			try {
				if (musicPlayer == null) {//还没有开始播放音乐?
					return;
				} else {
					if(musicPlayer.getState() == 400) {//400表示正在播放
						musicPlayer.stop();
					}

					musicPlayer.close();
					musicPlayer = null;
				}
			}
			catch(MediaException e) {
			}
		}
	}

	/**
	 * 初始化关卡表
	 */
	public static void initLevelTable() {
		if(levelTable != null) {
			return;
		}

		levelTable = new String[][]{

	/* 0  */ {"营寨", "1","0","002","n","-1", "0001"},
	/* 1  */ {"战场", "1","0","102","w","-1", "0101"},
	/* 2  */ {"战场", "3","0","202","w","-1", "0101"},
	/* 3  */ {"汜水", "4","0","302","b","-1", "0101"},
	/* 4  */ {"战场", "7","0","402","w","-1", "0101"},

	/* 5  */ {"战场", "9","0","502","w","-1", "1110"},
	/* 6  */ {"战场", "10","0","503","w","-1", "1000"},
	/* 7  */ {"虎牢", "6","0","501","b","-1", "1010"},
	/* 8  */ {"内城", "10","0","500","b","-1", "0010"},

	/* 9  */ {"官渡", "10","1","001","w","-1", "0001"},
	/* 10 */ {"战场", "11","1","101","w","-1", "0101"},
	/* 11 */ {"战场", "12","1","201","b","-1", "0101"},
	/* 12 */ {"战场", "13","1","301","w","-1", "0101"},
	/* 13 */ {"战场", "14","1","401","w","-1", "1111"},
	/* 14 */ {"战场", "16","1","501","b","-1", "0100"},

	/* 15 */ {"战场", "18","1","402","w","-1", "1010"},
	/* 16 */ {"乌巢", "20","1","403","b","-1", "1000"},
	/* 17 */ {"大营", "19","1","400","b","-1", "0010"},

	/* 18 */ {"许都", "21","2","001","n","-1", "0001"},
	/* 19 */ {"战场", "21","2","101","w","-1", "0101"},
	/* 20 */ {"战场", "20","2","201","b","-1", "0101"},
	/* 21 */ {"战场", "24","2","301","w","-1", "0101"},
	/* 22 */ {"战场", "26","2","401","b","-1", "0101"},
	/* 23 */ {"战场", "25","2","501","b","-1", "0101"},
	/* 24 */ {"战场", "27","2","601","w","-1", "1100"},

	/* 25 */ {"战场", "29","2","602","w","-1", "0010"},
	/* 26 */ {"古城", "30","2","600","b","-1", "0010"},

	/* 27 */ {"新野", "31","3","003","n","-1", "0001"},
	/* 28 */ {"战场", "32","3","103","w","-1", "0101"},
	/* 29 */ {"战场", "34","3","203","w","-1", "1100"},
	/* 30 */ {"战场", "35","3","202","w","-1", "1010"},
	/* 31 */ {"战场", "36","3","201","b","-1", "0011"},
	/* 32 */ {"战场", "38","3","301","w","-1", "1101"},
	/* 33 */ {"博望", "40","3","401","b","-1", "0100"},
	/* 34 */ {"战场", "39","3","300","w","-1", "0010"},

	/* 35 */ {"战场", "39","6","000","w","-1", "0010"},

	/* 36 */ {"江夏", "41","4","003","n","-1", "0001"},
	/* 37 */ {"战场", "42","4","103","w","-1", "0101"},
	/* 38 */ {"战场", "43","4","203","w","-1", "1110"},
	/* 39 */ {"战场", "44","4","202","w","-1", "1010"},
	/* 40 */ {"战场", "45","4","201","w","-1", "1010"},
	/* 41 */ {"战场", "46","4","204","w","-1", "1010"},
	/* 42 */ {"战场", "48","4","205","w","-1", "1001"},
	/* 43 */ {"南营", "48","4","305","b","-1", "0100"},
	/* 44 */ {"北营", "45","4","200","b","-1", "0010"},

	/* 45 */ {"荆州", "50","5","005","n","-1", "0001"},
	/* 46 */ {"麦城", "52","5","105","w","-1", "1101"},
	/* 47 */ {"战场", "54","5","205","w","-1", "0101"},
	/* 48 */ {"樊城", "56","5","305","w","-1", "0101"},
	/* 49 */ {"内城", "58","5","405","w","-1", "1111"},
	/* 50 */ {"城外", "60","5","104","b","-1", "1010"},
	/* 51 */ {"营寨", "62","5","404","b","-1", "0010"},
	/* 52 */ {"营寨", "64","5","406","b","-1", "1000"},
	/* 53 */ {"主营", "66","5","505","b","-1", "0100"},

	/* 54 */ {"战场", "68","5","102","w","-1", "1010"},
	/* 55 */ {"战场", "72","5","103","n","-1", "1010"},
	/* 56 */ {"战场", "75","5","101","b","-1", "1010"},

	/* 57 */ {"战场", "75","5","100","b","-1", "0010"},

	/* 58 */ {"PK场", "21" ,"-1","001","w","-1", "0101"},
	/* 59 */ {"SPK1", "22","-1","000","b","-1", "0001"}

								};
	}

	// 所有地图资料方法

   private static byte[] getMapAttributes() {
      return mapAttrData;
   }

   private static int getMapWidth() {
      return mapWidth;
   }

   private static int getMapHeight() {
      return mapHeight;
   }

	/**
	 * 读取地图文件，为mapTileData，mapAttrData，tileSize，tileSizeY，tileShift提供值
	 */
    private static void loadMap(int index) {
        try {
            DataInputStream stream;
            byte propCount = (stream = new DataInputStream(openResource("/m/map" + index + ".hy"))).readByte();
            startX = -1;
            startY = -1;

            for(int i = 0; i < propCount; ++i) {
                if(i == 0) {
                    startX = stream.readByte();
                } else if(i == 1) {
                    startY = stream.readByte();
                } else {
                    stream.readByte();
                }
            }

            scanBlocked(startX, startY);
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            tileSize = 16;
			tileSizeY = 16;
            tileShift = bitIndex(tileSize);
            plColumns = tlImage.getWidth() >> tileShift;
            paColumns = overlaySheet.getWidth() >> tileShift;
            mapTileData = new byte[mapWidth * mapHeight * 2];
            mapAttrData = new byte[mapWidth * mapHeight];
            stream.readFully(mapTileData);
            stream.readFully(mapAttrData);
            stream.close();
        } catch (Exception e) {
        }

    }
}
