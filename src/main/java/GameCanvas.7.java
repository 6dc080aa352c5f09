import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 应用主画布类，同时也是大地图和事件的显示
 */
public final class GameCanvas extends FullCanvas implements Runnable {
 public static String inputText = "";
 public static String statusText = "";
 public static byte[] stateBytes = new byte[5];
 public static int speedLvs = 0;
 /**
  * 游戏状态，8 时切换地图只重新载入精灵
  */
 public static int gameState = 18;
 private static byte[] tileBuffer;
 private static byte[] layerBuffer;
 private static Image backgroundImage;
 public static Image foregroundImage;
 /**
  * 画布模式
  */
 public static int mode;
 public static int cameraX;
 public static int cameraY;
 private static int targetCameraX;
 private static int targetCameraY;
 private static int cameraSpeed;
 public static int defaultCameraSpeed;
 public static Player player;
 private Actor actorStash;
 public Image[] frameImages = new Image[3];
 public Image[] iconImages = new Image[13];
 /**
  * 当前地图需要载入的声音位掩码
  */
 public static long mapSoundMask;
 public static Actor[] actors;
 public static Enemy[] enemies;
 public static SceneState sceneState;
 public static Overlay overlay;
 public static boolean overlayActive;
 public static short[] enemyData;
 public static int enemyCount;
 public static int eventCount;
 public static boolean canAttack;
 private static boolean awaitingAnimationEnd;
 public static boolean dashing;
 private int attackType;
 private static boolean noHitConfirm;
 /**
  * 冲刺攻击时攻击框的偏移
  */
 private byte[] dashOffset = new byte[4];
 public static boolean mapChangePending;
 public static short mapId;
 public static short entryX;
 public static short entryY;
 public static short mapVariant;
 public static boolean nextTutorial;
 public static boolean playerHidden;
 /**
  * 每个音乐编号对应的声音列表，奇数位为声音编号
  */
 public static final byte[][] musicTracks;
 /**
  * 与其他精灵接触中的角色
  */
 public Vector touching = new Vector();
 public static int defaultDashDistance;
 public static int dashDistance;
 private static int dashLimitY;
 public static int lastMapId;
 public static boolean wasTutorial;
 public static short[] bodyBox;
 public static short[] otherBodyBox;
 public static short[] attackBox;
 public static short[] rectMin;
 public static short[] rectMax;
 public static short[] targetMin;
 public static short[] targetMax;
 public static short[] attackMin;
 public static short[] attackMax;

 /**
  * 近身攻击判定：用攻击者精灵的攻击框检测所有敌人
  */
 private void checkMeleeHit(Sprite sprite, Actor attacker) {
  if (enemies != null && sprite != null) {
   short[] attackBox = GameCanvas.attackBox;
   short[] bodyBox = GameCanvas.bodyBox;
   boolean hit = false;
   short[] attackMin = GameCanvas.attackMin;
   short[] attackMax = GameCanvas.attackMax;
   short[] targetMin = GameCanvas.targetMin;
   short[] targetMax = GameCanvas.targetMax;
   System.arraycopy(sprite.anim.getAttackBox(sprite.frame), 0, attackBox, 0, attackBox.length);
   if (attacker != null && attacker instanceof Enemy && sprite.finished) {
    Enemy enemy;
    if (!(enemy = (Enemy) attacker).dead) {
     enemy.stand(enemy.facing);
     enemy.sprite.dirty = true;
    }
    enemy.stopped = true;
    enemy.locked = true;
    return;
   }
   if (attackBox[0] == attackBox[2] && attackBox[1] == attackBox[3]) {
    return;
   }
   if (!dashing && !Player.longReach || attacker == null || !player.equals(attacker)) {
    setPoint(attackMin, sprite.x + attackBox[0], sprite.y + attackBox[1]);
    setPoint(attackMax, sprite.x + attackBox[2], sprite.y + attackBox[3]);
   } else {
    byte[] dashOffset = this.dashOffset;
    if (dashing) {
     byte reach = (byte) (dashDistance * 64 / 100);
     switch (player.moveDirection) {
      case 0:
       dashOffset[0] = 0;
       dashOffset[1] = 0;
       dashOffset[2] = 0;
       dashOffset[3] = (byte) reach;
       break;
      case 1:
       dashOffset[0] = 0;
       dashOffset[1] = (byte) -reach;
       dashOffset[2] = 0;
       dashOffset[3] = 0;
       break;
      case 2:
       dashOffset[0] = 0;
       dashOffset[1] = 0;
       dashOffset[2] = (byte) reach;
       dashOffset[3] = 0;
       break;
      case 3:
       dashOffset[0] = (byte) -reach;
       dashOffset[1] = 0;
       dashOffset[2] = 0;
       dashOffset[3] = 0;
       break;
      default:
       break;
     }
    }
    setPoint(attackMin, sprite.x + attackBox[0] + dashOffset[0], sprite.y + attackBox[1] + dashOffset[1]);
    setPoint(attackMax, sprite.x + attackBox[2] + dashOffset[2], sprite.y + attackBox[3] + dashOffset[3]);
   }
   for (int i = 0; i < enemies.length; i++) {
    Enemy enemy;
    Sprite target = (enemy = enemies[i]).sprite;
    if (enemy.faction != 0 && !sprite.hitDone && !enemy.dead && !target.hidden && target.active) {
     if (attacker != null && attacker.getType() == 2) {
      System.arraycopy(target.anim.getBodyBox(target.frame), 0, bodyBox, 0, bodyBox.length);
      setPoint(targetMin, target.x + bodyBox[0], target.y + bodyBox[1]);
      setPoint(targetMax, target.x + bodyBox[2], target.y + bodyBox[3]);
     } else {
      setPoint(targetMin, target.x + target.boundLeft, target.y + target.boundTop);
      setPoint(targetMax, target.x + target.boundRight, target.y + target.boundBottom);
     }
     if ((!player.sprite.equals(sprite) || player.moveDirection != 0
       || (dashing ? dashLimitY >= targetMax[1] : sprite.y >= targetMax[1]))
       && rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
      if (enemy.guarding) {
       enemy.guarding = false;
       enemy.playAction(target, 26, false);
       enemy.setHurtTime(target.anim.getActionLength(26));
       enemy.hurt = true;
      } else {
       int hurtTime = 4;
       if (enemy.enemyType != 4 && enemy.enemyType != 9 && enemy.enemyType != 20 && enemy.canFlinch()) {
        int hurtAction = enemy.getHurtAction();
        target.setAction(hurtAction, true);
        hurtTime = target.anim.getActionLength(hurtAction);
       }
       enemy.setHurtTime(hurtTime);
       enemy.onDamaged();
       enemy.hurt = true;
       if (attacker != null && attacker instanceof Enemy) {
        enemy.damage(1, 1, true);
       } else {
        enemy.damage(1, Enemy.getBaseDamage(), true);
       }
       if (attacker != null) {
        attacker.hitState = 2;
        enemy.setAttacker(attacker);
        actorStash = enemy;
       }
       if (player.lastSkillId == 41 && attacker != null && player.equals(attacker)) {
        hit = true;
        if (enemy.hp == enemy.getMaxHp() && (enemy.enemyType != 4 && enemy.enemyType != 20)) {
         player.lastSkillId = -1;
         enemy.react(this, player, 26, 0, player.skillPower);
         break;
        }
       } else {
        if (attacker == null) {
         if (attackType == 1) {
          enemy.react(this, player, 114, 0, player.getAttackPower());
         }
        } else {
         if (!noHitConfirm) {
          player.hitConfirmed = true;
         }
         enemy.onAttacked(this, attacker);
         enemy.spawnHitEffect(target.x + 0, target.y + 0 - enemy.height);
        }
        hit = true;
       }
      }
     }
    }
   }
   if (hit) {
    sprite.hitDone = true;
   }
   return;
  }
 }

 /**
  * 特效攻击判定，hitMode 为 1 时使用固定的大范围攻击框
  */
 private void checkEffectHit(Effect effect, Actor attacker, int hitMode) {
  if (enemies != null && !effect.isFinished()) {
   short[] attackBox = GameCanvas.attackBox;
   short[] bodyBox = GameCanvas.bodyBox;
   short[] attackMin = GameCanvas.attackMin;
   short[] attackMax = GameCanvas.attackMax;
   short[] targetMin = GameCanvas.targetMin;
   short[] targetMax = GameCanvas.targetMax;
   if (hitMode == 0) {
    if (effect.anim == null) {
     return;
    }
    short[] box = new short[4];
    if (effect.anim.type == 2 && effect.getAction() == 10) {
     box[0] = -120;
     box[1] = -160;
     box[2] = 120;
     box[3] = 160;
    } else {
     box = effect.anim.getAttackBox(effect.getFrame());
    }
    System.arraycopy(box, 0, attackBox, 0, attackBox.length);
   } else {
    attackBox[0] = -80;
    attackBox[1] = -45;
    attackBox[2] = 80;
    attackBox[3] = 45;
   }
   if (attackBox[0] == attackBox[2] && attackBox[1] == attackBox[3]) {
    return;
   }
   setPoint(attackMin, effect.getX() + attackBox[0], effect.getY() + attackBox[1]);
   setPoint(attackMax, effect.getX() + attackBox[2], effect.getY() + attackBox[3]);
   for (int i = 0; i < enemies.length; i++) {
    Enemy enemy;
    Sprite target = (enemy = enemies[i]).sprite;
    if (enemy.faction != 0 && (!enemy.hitByEffect || hitMode != 0) && !enemy.dead && !target.hidden && target.active) {
     if (hitMode == 1) {
      System.arraycopy(target.anim.getBodyBox(target.frame), 0, bodyBox, 0, bodyBox.length);
      setPoint(targetMin, target.x + bodyBox[0], target.y + bodyBox[1]);
      setPoint(targetMax, target.x + bodyBox[2], target.y + bodyBox[3]);
     } else {
      setPoint(targetMin, target.x + target.boundLeft, target.y + target.boundTop);
      setPoint(targetMax, target.x + target.boundRight, target.y + target.boundBottom);
     }
     if (rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
      if (enemy.guarding) {
       enemy.guarding = false;
       enemy.playAction(target, 26, false);
       enemy.setHurtTime(target.anim.getActionLength(26));
       enemy.hurt = true;
      } else {
       int hurtTime = 4;
       if (enemy.enemyType != 4 && enemy.enemyType != 9 && enemy.enemyType != 20 && enemy.canFlinch()) {
        int hurtAction = enemy.getHurtAction();
        target.setAction(hurtAction, true);
        hurtTime = target.anim.getActionLength(hurtAction);
       }
       enemy.setHurtTime(hurtTime);
       enemy.onDamaged();
       enemy.hurt = true;
       if (hitMode == 0) {
        enemy.hitByEffect = true;
       }
       if (attacker != null && attacker instanceof Enemy) {
        enemy.damage(1, 1, true);
       } else {
        enemy.damage(1, Enemy.getBaseDamage(), true);
       }
       if (attacker != null) {
        attacker.hitState = 2;
        enemy.setAttacker(attacker);
        actorStash = enemy;
       }
       if (hitMode != 1) {
        enemy.onAttacked(this, attacker);
        enemy.spawnHitEffect(target.x + 0, target.y + 0 - enemy.height);
       }
      }
     }
    }
   }
   return;
  }
 }

 public final void applyKnockback(Actor attacker, Actor target) {
  target.setState(8);
  int push = knockbackValue(target.getSprite(), attacker.getPower(), target.getSprite().defense);
  target.resetMotion();
  pushActor(target, push);
 }

 private static void startRecovery() {
  player.facing = 1;
  player.attacking = false;
  player.busy = false;
  awaitingAnimationEnd = true;
  playStandAnimation();
 }

 /**
  * 按主角朝向播放站立动作
  */
 public static void playStandAnimation() {
  if (!player.busy && player.status != -4) {
   if (player.facing == 3) {
    player.playAction(Sprite.all[Player.spriteIndex], 7, false);
    return;
   }
   if (player.facing == 2) {
    player.playAction(Sprite.all[Player.spriteIndex], 6, false);
    return;
   }
   if (player.facing == 0) {
    player.playAction(Sprite.all[Player.spriteIndex], 4, false);
    return;
   }
   if (player.facing == 1) {
    player.playAction(Sprite.all[Player.spriteIndex], 5, false);
   }
   return;
  }
 }

 private void updatePlayerAction() {
  player.update();
  if (awaitingAnimationEnd) {
   if (dashing) {
    moveDash();
   }
   if (player.sprite.finished) {
    player.endAttack();
    attackType = -1;
    player.lastSkillId = -1;
    if (player.status == -4) {
     player.recover();
    }
    player.setFacing(player.moveDirection);
    awaitingAnimationEnd = false;
    playStandAnimation();
    player.sprite.dirty = true;
    if (dashing) {
     checkTouching(player);
    }
    dashing = false;
    dashDistance = defaultDashDistance;
    canAttack = true;
    cameraSpeed = defaultCameraSpeed;
    centerCamera(player.sprite, true, false);
   }
  }
 }

 /**
  * 冲刺时按当前帧推动主角并让镜头跟随
  */
 private void moveDash() {
  int frameTime;
  if ((frameTime = player.sprite.anim.getFrameDuration(player.sprite.action, player.sprite.actionFrame)) < 1) {
   frameTime = 1;
  }
  switch (player.sprite.actionFrame) {
   case 1:
    pushActor(player, player.moveDirection << 12 | dashDistance * 64 / (100 * frameTime));
    break;
   case 2:
   case 3:
    pushActor(player, player.moveDirection << 12 | dashDistance * 16 / (100 * frameTime));
    break;
   case 4:
    pushActor(player, player.moveDirection << 12 | dashDistance * 4 / (100 * frameTime));
    break;
   default:
    break;
  }
  int step = dashDistance / player.sprite.anim.getActionLength(player.sprite.action);
  switch (player.moveDirection) {
   case 0:
    cameraY = clamp(targetCameraY, cameraY - step, cameraY + step);
    applyCamera();
    return;
   case 1:
    cameraY = clamp(targetCameraY, cameraY - step, cameraY + step);
    applyCamera();
    break;
   case 2:
    cameraX = clamp(targetCameraX, cameraX - step, cameraX + step);
    applyCamera();
    if (player.sprite.x - cameraX <= 64) {
     return;
    }
    break;
   case 3:
    cameraX = clamp(targetCameraX, cameraX - step, cameraX + step);
    applyCamera();
    return;
   default:
    break;
  }
 }

 /**
  * 请求切换地图，实际切换在 changeMap 中进行
  */
 public static void requestMapChange(int mapId, int entryX, int entryY, int mapVariant, boolean nextTutorial,
   boolean playerHidden) {
  setInputEnabled(false);
  mapChangePending = true;
  GameCanvas.mapId = (short) mapId;
  GameCanvas.entryX = (short) entryX;
  GameCanvas.entryY = (short) entryY;
  GameCanvas.mapVariant = (short) mapVariant;
  GameCanvas.nextTutorial = nextTutorial;
  GameCanvas.playerHidden = playerHidden;
 }

 public final void changeMap() {
  Overlay.reset();
  if (gameState == 8) {
   setInputEnabled(true);
   showLoadingScreen();
   mapChangePending = false;
   short mapId = GameCanvas.mapId;
   applyMapVariant(GameCanvas.mapVariant);
   refreshScreen();
   RenderList.clear();
   SoundManager.stopAll();
   Sprite.loadLevel(mapId);
   loadMapSounds();
   player.setSprite(Sprite.all[Player.spriteIndex]);
   player.sprite.hidden = playerHidden;
   centerCamera(player.sprite, false, true);
   initMapSprites();
   refreshScreen();
   return;
  }
  showLoadingScreen();
  mapChangePending = false;
  short mapId = GameCanvas.mapId;
  short entryX = GameCanvas.entryX;
  short entryY = GameCanvas.entryY;
  applyMapVariant(GameCanvas.mapVariant);
  refreshScreen();
  RenderList.clear();
  MapView.getInstance().resetView();
  eventCount = 0;
  if (enemies != null) {
   for (int i = 0; i < enemies.length; i++) {
    enemies[i].dispose();
   }
  }
  actorStash = null;
  enemies = null;
  EffectManager.clear();
  sceneState.reset();
  clearTouching();
  player.target = null;
  player.resetStats();
  player.resetEffects();
  backgroundImage = null;
  foregroundImage = null;
  tileBuffer = null;
  layerBuffer = null;
  player.stopMotion();
  for (int i = 0; i < iconImages.length; i++) {
   iconImages[i] = null;
  }
  for (int i = 0; i < frameImages.length; i++) {
   frameImages[i] = null;
  }
  SoundManager.stopAll();
  System.gc();
  delay(100);
  player.locked = false;
  lastMapId = mapId;
  wasTutorial = Player.tutorialMode;
  Player.tutorialMode = nextTutorial;
  try {
   if (Player.tutorialMode) {
    showHint(1, -1);
    Guide.step = -1;
   }
  } catch (Exception ex) {
   ex.printStackTrace();
  }
  Sprite.loadLevel(mapId);
  loadMapData(mapId);
  loadTiles();
  loadObjects();
  initLayers(Sprite.layerData);
  initEnemies();
  initItems();
  loadMapSounds();
  if (mapId != 2 && mapId != 3) {
   if (mapId != 4 && mapId != 5) {
    overlayActive = false;
   } else {
    overlayActive = true;
    overlay.setBackdrop(getAmbientType());
   }
  } else {
   overlayActive = true;
   overlay.setLayer(getAmbientType());
  }
  if (actors == null) {
   actors = new Actor[2];
  }
  actors[0] = player;
  actors[1] = null;
  speedLvs = 0;
  player.setSprite(Sprite.all[Player.spriteIndex]);
  player.sprite.hidden = playerHidden;
  if (entryX == -1 && entryY == -1) {
   player.setPosition(Sprite.all[Player.spriteIndex].x, Sprite.all[Player.spriteIndex].y);
  } else {
   player.setPosition(entryX, entryY);
  }
  player.status = 0;
  player.refresh();
  centerCamera(player.sprite, false, true);
  initMapSprites();
  playStandAnimation();
  resetPlayerState();
  spawnEnemies(enemyCount, enemyData);
  initHud();
  setInputEnabled(true);
  refreshScreen();
  if (Player.tutorialMode) {
   player.startTutorial();
  }
 }

 private static void loadMapSounds() {
  mapSoundMask = 0L;
  markSound(44);
  markSound(3);
  markSound(4);
  if (Sprite.musicIndex < 1 || Sprite.musicIndex > musicTracks.length - 1) {
   Sprite.musicIndex = 1;
  }
  int length = musicTracks[Sprite.musicIndex].length;
  for (int i = 1; i < length; i += 2) {
   markSound(musicTracks[Sprite.musicIndex][i]);
  }
  markSound(52);
  int currentMode;
  if ((currentMode = GameCanvas.mode) == 2 || currentMode == 3 || currentMode == 4 || currentMode == 5) {
   markSound(45);
  }
  if (Player.tutorialMode) {
   markSound(1);
   markSound(31);
  }
  SoundManager.loadMask(Sprite.soundMask | mapSoundMask);
  Sprite.prepareAll();
 }

 /**
  * 切换背景音乐，释放旧音乐并载入新音乐的声音列表
  */
 public static void switchMusic(int musicIndex) {
  if (musicIndex >= musicTracks.length) {
   musicIndex = 1;
  }
  if (musicIndex != Sprite.musicIndex && musicTracks[musicIndex][1] != 1) {
   SoundManager.unload(musicTracks[Sprite.musicIndex][1]);
   Sprite.musicIndex = musicIndex;
   int length;
   int[] tracks = new int[(length = musicTracks[Sprite.musicIndex].length) / 2];
   int count = 0;
   for (int i = 1; i < length; i += 2) {
    tracks[count] = musicTracks[Sprite.musicIndex][i];
    count++;
   }
   SoundManager.load(tracks);
   return;
  }
 }

 /**
  * 初始化地图上的精灵，按主角已有物品决定是否显示
  */
 private static void initMapSprites() {
  for (int i = 0; i < Sprite.count; i++) {
   Sprite sprite = Sprite.all[i];
   if (Player.tutorialMode && sprite.enabled && sprite.active && sprite.triggerId != 0) {
    activateTrigger(i);
   }
   if (sprite.enabled && sprite.hidden && sprite.data != null) {
    if (sprite.data[0] == 16) {
     if (player.findItem(sprite.data[6]) < 0 && sprite.data[6] != -1) {
      sprite.hidden = false;
     }
    } else if (sprite.data[0] == 15) {
     if (player.findItem(Player.itemIdOf(sprite.data[3])) < 0 && sprite.data[3] != -1) {
      sprite.hidden = false;
     }
    } else if (sprite.data[0] == 11) {
     if (player.findItem(sprite.data[2]) < 0 && sprite.data[2] != -1) {
      sprite.data[0] = 1;
      sprite.hidden = false;
     }
    } else if (sprite.data[0] == 9) {
     if (player.findItem(sprite.data[5]) < 0 && sprite.data[5] != -1) {
      sprite.hidden = false;
     }
    } else {
     if (sprite.data[0] == 17 && player.findItem(Player.itemIdOf(sprite.data[5])) > -1) {
      sprite.hidden = false;
     }
    }
   }
   if (sprite.anim != null) {
    sprite.setAction(sprite.action, true);
   }
  }
 }

 private static void resetPlayerState() {
  player.locked = false;
  player.busy = false;
  player.resetState();
  player.stopMotion();
  awaitingAnimationEnd = false;
  dashing = false;
  dashDistance = defaultDashDistance;
  canAttack = true;
  cameraSpeed = defaultCameraSpeed;
 }

 /**
  * 判断两个矩形（左上角、右下角）是否相交
  */
 private static boolean rectsOverlap(short[] firstMin, short[] firstMax, short[] secondMin, short[] secondMax) {
  if (secondMax[1] >= firstMin[1] && secondMin[1] <= firstMax[1] && secondMax[0] >= firstMin[0]
    && secondMin[0] <= firstMax[0]) {
   return true;
  }
  return false;
 }

 private static void refreshPlayerAnimation(Sprite sprite) {
  if (player.sprite.equals(sprite)) {
   playStandAnimation();
  }
 }

 public static void faceDirection(Sprite sprite, int direction) {
  if (player.sprite.equals(sprite)) {
   player.setFacing(direction);
   playStandAnimation();
   return;
  }
  sprite.setAction(4 + direction, true);
 }

 public static void playAnimation(Sprite sprite, int action) {
  if (player.sprite.equals(sprite)) {
   player.setAnimation(action);
   return;
  }
  sprite.setAction(0 + action, true);
 }

 /**
  * 由位移求方向：0 上，1 下，2 左，3 右，无位移时为 -1
  */
 public static int directionOf(int dx, int dy) {
  if (dx == 0 && dy == 0) {
   return -1;
  }
  if (Math.abs(dx) > Math.abs(dy)) {
   if (dx > 0) {
    return 3;
   }
   return 2;
  }
  if (dy > 0) {
   return 1;
  }
  return 0;
 }

 private void addTouching(Actor actor) {
  touching.addElement(actor);
 }

 private void removeTouching(int index) {
  touching.removeElementAt(index);
 }

 private void clearTouching() {
  touching.removeAllElements();
 }

 private void releaseAllTouching() {
  for (int i = 0; i < touching.size(); i++) {
   Actor actor = (Actor) touching.elementAt(i);
   for (int j = 0; j < actor.contacts.size(); j++) {
    Sprite sprite = (Sprite) actor.contacts.elementAt(j);
    actor.removeContactAt(j);
    if (sprite.equals(player.sprite)) {
     player.removeContact(actor.getSprite());
    } else if (sprite.ownerIndex >= 0 && enemies != null && sprite.ownerIndex < enemies.length) {
     enemies[sprite.ownerIndex].removeContact(actor.getSprite());
    }
   }
   removeTouching(i);
  }
 }

 private boolean isTouching(Actor actor) {
  for (int i = 0; i < touching.size(); i++) {
   Actor other;
   if ((other = (Actor) touching.elementAt(i)).equals(actor)) {
    return true;
   }
  }
  return false;
 }

 /**
  * 移除已不再接触的精灵
  */
 private void updateTouching() {
  for (int i = 0; i < touching.size(); i++) {
   Actor actor;
   if ((actor = (Actor) touching.elementAt(i)) == null) {
    removeTouching(i);
   }
   for (int j = 0; j < actor.contacts.size(); j++) {
    Sprite sprite = (Sprite) actor.contacts.elementAt(j);
    if (!spritesOverlap(actor.getSprite(), sprite)) {
     actor.removeContactAt(j);
     if (sprite != null) {
      if (sprite.equals(player.sprite)) {
       player.removeContact(actor.getSprite());
      } else if (sprite.ownerIndex >= 0 && sprite.ownerIndex < enemies.length) {
       enemies[sprite.ownerIndex].removeContact(actor.getSprite());
      }
     }
    }
   }
   if (actor.contacts.size() == 0) {
    removeTouching(i);
   }
  }
 }

 private boolean spritesOverlap(Sprite first, Sprite second) {
  if (first != null && second != null) {
   if (!first.hidden && !second.hidden) {
    short[] bodyBox = GameCanvas.bodyBox;
    short[] otherBodyBox = GameCanvas.otherBodyBox;
    System.arraycopy(first.anim.getBodyBox(first.frame), 0, bodyBox, 0, bodyBox.length);
    System.arraycopy(second.anim.getBodyBox(second.frame), 0, otherBodyBox, 0, otherBodyBox.length);
    short[] rectMin;
    setPoint(rectMin = GameCanvas.rectMin, first.x + bodyBox[0], first.y + bodyBox[1]);
    short[] rectMax;
    setPoint(rectMax = GameCanvas.rectMax, first.x + bodyBox[2], first.y + bodyBox[3]);
    short[] targetMin;
    setPoint(targetMin = GameCanvas.targetMin, second.x + otherBodyBox[0], second.y + otherBodyBox[1]);
    short[] targetMax;
    setPoint(targetMax = GameCanvas.targetMax, second.x + otherBodyBox[2], second.y + otherBodyBox[3]);
    if (rectsOverlap(rectMin, rectMax, targetMin, targetMax)) {
     return true;
    }
    return false;
   }
   return false;
  }
  return false;
 }

 /**
  * 检查角色与其他精灵的接触，并登记到接触列表
  */
 public final void checkTouching(Actor actor) {
  boolean found = false;
  if (actor.faction == 1) {
   if (spritesOverlap(actor.getSprite(), player.sprite)) {
    actor.addContact(player.sprite);
    player.addContact(actor.getSprite());
    if (!isTouching(player)) {
     addTouching(player);
    }
    found = true;
   }
  } else {
   for (int i = 0; i < RenderList.size; i++) {
    Sprite sprite;
    if (RenderList.items[i] instanceof Sprite && (sprite = (Sprite) RenderList.items[i]).enabled && sprite.active
      && !sprite.hidden && !sprite.equals(actor.getSprite()) && spritesOverlap(actor.getSprite(), sprite)) {
     actor.addContact(sprite);
     if (sprite.equals(player.sprite)) {
      player.addContact(actor.getSprite());
      if (!isTouching(player)) {
       addTouching(player);
      }
     } else if (sprite.ownerIndex >= 0) {
      enemies[sprite.ownerIndex].addContact(actor.getSprite());
      if (!isTouching(enemies[sprite.ownerIndex])) {
       addTouching(enemies[sprite.ownerIndex]);
      }
     }
     found = true;
    }
   }
  }
  if (found) {
   for (int i = 0; i < touching.size(); i++) {
    Actor other;
    if ((other = (Actor) touching.elementAt(i)).equals(actor)) {
     return;
    }
   }
   addTouching(actor);
  }
 }
}
