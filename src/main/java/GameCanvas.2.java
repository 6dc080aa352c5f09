import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static DialogScreen hud;
    public EnhanceScreen hero;

    public static int itemCount = 5;
    public static int ITEM_START = 0;
    public static int ITEM_LOAD = 1;
    public static int ITEM_HELP = 2;
    public static int ITEM_ABOUT = 3;
    public static int ITEM_EXIT = 4;
    public static int ITEM_CONTINUE = 5;
    public static int ITEM_URL_ONE = 6;
    public static int ITEM_URL_TWO = 7;
    public static String pendingText = "";
    public static String statusText = "";

    public static int selectedIndex = 0;
    
    public static boolean mapMode = false;
    
    public static Graphics screenGraphics;
    
    public static int phase = 18;
    public static int equipIndex;
    
    public static int progressCount = 0;
    public static int progressGoal = 0;

    private int originX;
    private int originY;
    private boolean needOrigin = false;

    public static int transitionType = -1;
    public static int TRANSITION_IMAGE = 0;
    public static int TRANSITION_FADE = 1;

    public static int fadeStep = 4;
    public static int fadeLength = 4;

    public static Image commandIcon;
    public static final Font font;
    public static final int fontOffset;
    private static final String[] labels;

    public String description;
    public String credits;
    public static int cursor;
    private static int saveSlot;
    private boolean showInfo = false;

    public static int pendingAction2;

    public int letterboxHeight;
    public int letterboxMax = 20;

    public static boolean pauseRequested;

    public boolean pauseScreen = false;
    public static byte musicMode;
    
    public static boolean musicEnabled;
    public static int currentSlot;

    public static boolean inBattle;
    public static boolean inDialog;
    public static boolean inTrade;
    public static boolean inSpecial;
    public static boolean inPlot;
    public static boolean inShop;

    public static Player2 battle;
    public static Sprite3 backgroundMap;
    public static Image cachedImage;
    public static final int[] itemIds;
    
    public static boolean actionPending;
    private static boolean actionLocked;
    public static boolean actionDone;
    
    private static boolean mapRedraw;
    
    public static int savedPartyLevel;

    public static boolean inCutscene;
    public static boolean dialogActive;
    public static boolean hideUi;
    public static boolean loaderReady;
    public static boolean showDialog;
    public static boolean clearPending;
    public static int clearCount;
    public static int animFrame;

    public static void setState(int newPhase) {
        equipIndex = phase;
        phase = newPhase;
        cursor = 0;
    }

    public final void paint(Graphics g) {
        if (needOrigin) {
            needOrigin = false;
            originX = g.getTranslateX();
            originY = g.getTranslateY();
        }

        screenGraphics = g;
        
        updateKeyEdges();
        
        if (pauseScreen) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.setFont(font);

            screenGraphics.drawString("游戏暂停!", 120, 155, 33);
            screenGraphics.drawString("按任意键进入游戏", 120, 165, 17);
            if (anyKeyJustPressed()) {
                pauseScreen = false;
                if (!ShopDialog.refreshFlag) {
                    requestMusic(currentSlot);
                }
                clearKeys();
            }
            return;
        }
        
        if (clearPending) {
            clearPending = false;
            for (int i = 0; i < clearCount; i++) {
                clearSlot(i);
            }
            clearCount = 0;
        }
        
        switch(phase) {
            case 0:
                initResources();
                resetSettings();
                loadFromRecordStore("ZhenII_KeyValue_hytx");
                setState(5);
                requestMusic(0);
                break;
            case 1:
                paintScreen(g, labels[1]);
                updateLoadMenu();
                break;
            case 2:
                paintScreen(g, labels[1]);
                drawLoadProgress();
                restoreSavedGame();
                clearKeys();
                break;
            case 3:
                inShop = true;
                if (ShopDialog.refreshFlag) {
                    ShopDialog.paint(screenGraphics);
                    return;
                }

                drawItemList(screenGraphics);
                handleMainMenuInput();
                clearKeys();
                break;
            case 4:
                if (cachedImage != null) {
                    cachedImage = null;
                }
                inShop = false;
                if (letterboxHeight > 0) {
                    drawFrame();
                    drawLetterbox(screenGraphics, false);
                    return;
                }
                updateDialog();
                if (ShopDialog.refreshFlag) {
                    ShopDialog.paint(screenGraphics);
                    break;
                }
                if (mapMode) {
                    mapRedraw = false;
                    hero.update();
                    updateMap();
                    drawMap(screenGraphics);
                    hero.paint(screenGraphics);
                    break;
                }
                if (inSpecial) {
                    drawSpecial(screenGraphics);
                    break;
                }
                applyShake(screenGraphics);
                DialogScreen.handleInput();
                drawWorld(screenGraphics);
                if (!hideUi) {
                    handleGameInput();
                }
                if (!inCutscene) {
                    hud.drawState(screenGraphics);
                }
                if (!actionDone && battle.hasCombo() && phase == 4) {
                    if (Player2.addAgi) {
                        battle.applyItemUse(0, 0, true);
                    }
                    byte frameId = Player2.frameTable2[22][0];
                    battle.applyItemUse(Sprite3.sprites[selectedIndex], frameId, true);
                    battle.actor();
                    actionLocked = true;
                    battle.addHp = -4;
                    showWarningDialog("升级", 2);
                    pendingAction2 = -2;
                    battle.addExp();
                    battle.clearCombo();
                    battle.applyItemEffects();
                    battle.setPending();
                    battle.applyItemEffects = false;
                    return;
                }
                if (pauseRequested) {
                    pauseRequested = false;
                    actionPending = false;
                    battle.dieNow();
                }
                break;
            case 5:
                paintEffect(g);
                tryLoad();
                clearKeys();
                break;
            case 7:
                drawGameOver(g);
                break;
            case 8:
                if (showDialog) {
                    paintSlots(g);
                    updateState(false);
                }
                hud.updateAndDraw(screenGraphics);
                drawFade(screenGraphics);
                enterStage();
                clearKeys();
                break;
            case 9:
                mapRedraw = false;
                applyShake(screenGraphics);
                if (letterboxHeight < letterboxMax) {
                    drawFrame();
                    drawStatusPanel(g);
                    drawLetterbox(screenGraphics, true);
                    if (letterboxHeight >= letterboxMax - 1) {
                        finishLetterbox();
                    }
                    break;
                }
                updateDialog();
                updateState(true);
                drawLetterbox(screenGraphics, true);
                hud.updateAndDraw(screenGraphics);
                if (transitionType == TRANSITION_FADE) {
                    drawFade(screenGraphics);
                }
                break;
            case 11:
                paintScreen(g, labels[2]);
                handleOptionsInput();
                clearKeys();
                break;
            case 12:
                paintScreen(g, labels[1]);
                handleSlotInput();
                clearKeys();
                break;
            case 13:
                paintScreen(g, labels[2]);
                handleEquipInput();
                clearKeys();
                break;
            case 15:
                paintScreen(g, labels[3]);
                handleListInput();
                clearKeys();
                break;
            case 16:
                paintScreen(g, labels[4]);
                handleInfoInput();
                clearKeys();
                break;
            case 18:
                drawSplash(screenGraphics);
                break;
            case 23:
                drawSoundMenu(screenGraphics);
                handleSoundKeys();
                break;
            case 24:
                drawFormation(screenGraphics, animFrame++);
                clearKeys();
                break;
            default:
                break;
        }

        if (dialogActive) {
            paintDialog(screenGraphics);
        }

        drawTouchControls(screenGraphics);
        drawMessage(screenGraphics);
        paintTransition(screenGraphics);
    }

    private static void handleRecovery() {
        if (savedPartyLevel > 0) {
            savedPartyLevel--;
            saveToRecordStore("SMS_HYTX_ZHENII");
            startGameplay();
            if (Player2.addAgi) {
                battle.applyItemUse(0, 0, true);
            }
            int index = 0;
            byte frameId = Player2.frameTable2[22][0];
            battle.applyItemUse(Sprite3.sprites[selectedIndex], frameId, true);
            actionLocked = true;
            battle.addHp = -4;
            showWarningDialog("成功复活", 2);
            pendingAction2 = -2;
            battle.applyItemEffects();
            battle.setPending();
        } else {
            setState(7);
            ShopDialog.openPage(6);
        }
    }

    public static void startShake(int frames) {
        progressCount = 0;
        progressGoal = 2 * frames;
    }

    private void applyShake(Graphics g) {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(originX - translateX, originY - translateY);
        if (progressCount % 2 == 1) {
            g.translate(randomInt(1, 3), randomInt(4, 8));
        }

        if (progressCount < progressGoal) {
            ++progressCount;
        }
    }

    private static void drawBackdrop(Graphics g) {
        DialogScreen.drawFontCharWith(g, backgroundMap, 120, 160, 1, 0, false, false);
    }

    public static void startFade(int length, int type) {
        fadeStep = 0;
        fadeLength = length;
        transitionType = type;
    }

    private static void drawFade(Graphics g) {
        if (fadeStep < fadeLength) {
            int shade;
            if ((shade = 255 - fadeStep * 2) < 0) {
                shade = 0;
            }

            if (transitionType == TRANSITION_FADE) {
                fillScreen(g, shade << 16 | shade << 8 | shade);
            } else if (transitionType == TRANSITION_IMAGE) {
                drawBackdrop(g);
            }
            ++fadeStep;
        } else {
            transitionType = -1;
        }
    }

    private void drawTouchControls(Graphics g) {
        switch(phase) {
            case 2:
            case 12:
            case 13:
                drawSoftKeyIcon(g, 0, 0);
                break;
            case 3:
                return;
            case 4:
                if (ShopDialog.refreshFlag) {
                    return;
                }

                if (inDialog && !ShopDialog.refreshFlag) {
                    if (EnhanceScreen.mode != 8 && !inTrade) {
                        drawSoftKeyIcon(g, 0, 0);
                    }

                    drawSoftKeyIcon(g, 1, 1);
                    return;
                }

                if (inTrade) {
                    break;
                }

                if (inPlot && !ShopDialog.refreshFlag) {
                    drawSoftKeyIcon(g, 0, 0);
                    break;
                }

                if (EnhanceScreen.enhancing && !ShopDialog.refreshFlag) {
                    if (EnhanceScreen.getInstance().cursor > -1) {
                        drawSoftKeyIcon(g, 0, 0);
                    }

                    drawSoftKeyIcon(g, 1, 1);
                    return;
                }

                if (inShop) {
                    break;
                }

                if (inBattle && !ShopDialog.refreshFlag && DialogScreen.kind != 3) {
                    if (EnhanceScreen.menuOpen) {
                        drawSoftKeyIcon(g, 0, 0);
                    }

                    drawSoftKeyIcon(g, 1, 1);
                    return;
                }

                return;
            case 11:
            case 15:
            case 16:
                break;
            default:
                return;
        }

        drawSoftKeyIcon(g, 1, 1);
    }

    private static void drawSoftKeyIcon(Graphics g, int iconIndex, int side) {
        if (commandIcon == null) {
            commandIcon = loadImage("/command.png");
        }

        int srcY = 0;
        int y = 300;
        int x;
        if (side == 0) {
            x = 1;
        } else {
            x = 220;
        }

        if (inBattle || inPlot || inTrade || EnhanceScreen.enhancing) {
            y = 242;
            if (side == 0) {
                x = 33;
            } else {
                x = 186;
            }
        }

        Sprite2.drawFrame(g, commandIcon, iconIndex * 19, srcY, 19, 19, 0, x, y);
    }

    public static void drawSoftKeyLabels(Graphics g, int type, int color) {
        if (color < 0) {
            color = 0xFFFFFF;
        }
        
        g.setClip(0, 240, 320 - fontOffset, 320);
        g.setColor(color);
        g.setFont(font);
        String left = "";
        String right = "";
        switch (type) {
            case 0:
                left = "是";
                right = "否";
                break;
            case 1:
                right = "否";
                break;
            case 2:
                right = "跳过";
                break;
            case 3:
                left = "是";
                break;
            default:
                break;
        }
        if (!left.equals("")) {
            g.drawString(left, 5, 320, 36);
        }
        if (!right.equals("")) {
            g.drawString(right, 237, 320, 40);
        }
    }

    private void loadDescriptions() {
        description = "`sH<游戏描述>`d\n\t《真三国之无双战记2》\n真正的三国无双，暴爽连击，万人国战。三国时代历史人物悉数登场。\n真实历史战役模拟，众多各具特色的BOSS等你挑战。\n无双乱舞、攻城战、武将PK。\n\n`sH<特殊功能介绍>`d\n自动使用药品：当主角生命值不足时，系统会自动使用背包内的烤肉为主角恢复生命。\n强化：武器可以通过强化，来增加攻击力和连击数。\n`sH<游戏操作>`d\n左软键：菜单，确定\n右软键：系统，返回\n行走：方向键或数字键2468\n攻击：确认键或5键\n触发对话：确认键或5键\n\n7键：烤肉快捷键\n9键：使用战神之石\n0键：无双快捷键\n*键：任务提示\n#键：小地图快捷键";
        credits = "<游戏名称>\n真三国之无双战记2\n<版本>1.0.0\n\n<开发商>\n示例游戏软件有限公司\n<客服电话>\n000-00000000-000\n<网址>\nwww.game-studio.example\n策划：\n\t策划甲\n\t策划乙\n美术：\n\t美术甲\n\t美术乙\n程序：\n\t程序甲\n测试：\n\t测试甲\n\t测试乙\n\t测试丙\n监制：\n\t监制甲";
    }

    private static String randomTip() {
        String[] tips = new String[]{
            "战神之石可以在道具商店里购买。",
            "拥有三折卡，商店物品一律三折出售。",
            "随身商店可随时购买物品。",
            "超级强化石可以100%强化成功。",
            "5键攻击敌人，按住可以连续攻击。",
            "7键可以快速吃烤肉回血。",
            "0键为无双快捷键。",
            "9键可以使用战神之石施放大招。",
            "#键（井号键）为小地图。",
            "*键（星号键）为任务提示。",
            "血量低于40%时会自动补给。",
            "武器等级越高，连击数越多。",
            "武器强化到9级，可获得终极攻击招式。",
            "关闭音乐可使游戏更流畅。",
            "商店中物品会随游戏进度而增加。",
            "装备宝物可以获得附加属性。",
            "装备最高可强化到9级。",
            "游戏中可以随时保存游戏。",
            "读取进度或死亡后，从城镇继续游戏。",};
        return tips[randomInt(0, tips.length - 1)];
    }

    private static String randomHint() {
        String[] hints = new String[]{
            "道具商店中可购买银两。",
            "道具商店中可购买超级强化石。",
            "拥有三折卡，商店物品一律三折出售。",
            "防具可在随身商店中购买。",
            "*键（星号键）为任务提示。",
            "商店中物品会随游戏进度而增加。",
            "武器强化到9级，可获得终极攻击招式。",
            "强化石可在随身商店购买。",
            "超级强化石可以100%强化成功。",};
        return hints[randomInt(0, hints.length - 1)];
    }

    public static boolean isIdle() {
        return !inBattle && !inDialog && !pauseRequested && phase != 7;
    }

    private static void tryLoad() {
        if (anyKeyJustPressed() && loaderReady) {
            setState(3);
            clearKeyState();
            loadFromRecordStore("ZhenII_Loader_hytx");
        }
    }

    private void handleMainMenuInput() {
        if (inCutscene) {
            return;
        }

        if (isKeyJustPressed(16388)) {
            cursor--;
            if (cursor < 0) {
                cursor = itemCount - 1;
                return;
            }
        } else if (isKeyJustPressed(33024)) {
            cursor++;
            if (cursor > itemCount - 1) {
                cursor = 0;
                return;
            }
        } else if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
            if (cursor == ITEM_START) {
                saveSlot = 0;
                setState(12);
                clearKeyState();
                return;
            }
            
            if (cursor == ITEM_CONTINUE) {
                saveSlot = 0;
                setState(12);
                clearKeyState();
                return;
            }

            if (cursor == ITEM_LOAD) {
                setState(11);
                clearKeyState();
                cursor = -1;
                saveSlot = 0;
                return;
            }

            if (cursor == ITEM_HELP) {
                loadDescriptions();
                setState(15);
                showInfo = true;
                cursor = 0;
                return;
            }

            if (cursor == ITEM_ABOUT) {
                loadDescriptions();
                setState(16);
                showInfo = true;
                cursor = 0;
                return;
            }

            if (cursor == ITEM_URL_ONE || cursor == ITEM_URL_TWO) {
                try {
                    if (cursor == ITEM_URL_ONE) {
                        exitGame();
                        Midlet.instance.platformRequest(pendingText);
                        return;
                    }

                    if (cursor == ITEM_URL_TWO) {
                        exitGame();
                        Midlet.instance.platformRequest(statusText);
                    }
                } catch (Exception e) {
                }
                return;
            }

            if (cursor == ITEM_EXIT) {
                exitGame();
            }
        }
    }

    private static void handleOptionsInput() {
        if (cursor == -1) {
            if (isKeyJustPressed(4112)) {
                if (saveSlot == 0) {
                    musicMode--;
                    if (musicMode < 0) {
                        musicMode = 0;
                    }
                    
                    requestMusic(currentSlot);
                    return;
                }
            } else if (isKeyJustPressed(8256)) {
                if (saveSlot == 0) {
                    musicEnabled = true;
                    if (musicMode < 8) {
                        musicMode++;
                        requestMusic(currentSlot);
                        return;
                    }
                }
            } else if (isKeyJustPressed(262144)) {
                cursor = 0;
                saveSlot = 0;
                setState(3);
                return;
            }
        } else if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
            applyOptions();
            saveToRecordStore("ZhenII_KeyValue_hytx");
            cursor = -1;
        } else if (isKeyJustPressed(262144)) {
            cursor = -1;
        }

    }

    private void handleEquipInput() {
        if (cursor == -1) {
            if (isKeyJustPressed(4112)) {
                if (saveSlot % 3 == 0) {
                    saveSlot += 2;
                    return;
                }

                saveSlot--;
                return;
            }

            if (isKeyJustPressed(8256)) {
                if (saveSlot % 3 == 2) {
                    saveSlot -= 2;
                    return;
                }

                saveSlot++;
                return;
            }

            if (isKeyJustPressed(16388)) {
                if (saveSlot / 3 == 0) {
                    saveSlot += 9;
                    return;
                }

                saveSlot -= 3;
                return;
            }

            if (isKeyJustPressed(33024)) {
                if (saveSlot / 3 == 3) {
                    saveSlot -= 9;
                    return;
                }

                saveSlot += 3;
                return;
            }

            if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
                cursor = 0;
                return;
            }

            if (isKeyJustPressed(262144)) {
                saveToRecordStore("ZhenII_KeyValue_hytx");
                saveSlot = 0;
                setState(11);
                cursor = -1;
            }
        } else if (isKeyJustPressed(16388)) {
            cursor--;
            if (cursor < 0) {
                cursor = 0;
                return;
            }
        } else if (isKeyJustPressed(33024)) {
            cursor++;
            if (cursor > 11) {
                cursor = 11;
                return;
            }
        } else {
            if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
                setItemSlot(cursor, itemIds[saveSlot]);
                cursor = -1;
                return;
            }

            if (isKeyJustPressed(262144)) {
                cursor = -1;
            }
        }

    }

    private void handleInfoInput() {
        if (isKeyJustPressed(4112)) {
            return;
        }

        if (isKeyJustPressed(8256)) {
            return;
        }

        if (isKeyJustPressed(131072)) {
            return;
        }

        if (isKeyJustPressed(262144)) {
            DialogScreen.clearState();
            description = null;
            credits = null;
            setState(3);
            cursor = 0;
        }

    }

    private void handleListInput() {
        if (isKeyJustPressed(4112)) {
            cursor--;
            if (cursor < 0) {
                cursor = saveSlot - 1;
                return;
            }
        } else if (isKeyJustPressed(8256)) {
            cursor++;
            if (cursor > saveSlot - 1) {
                cursor = 0;
                return;
            }
        } else {
            if (isKeyJustPressed(131072)) {
                return;
            }

            if (isKeyJustPressed(262144)) {
                DialogScreen.clearState();
                description = null;
                credits = null;
                setState(3);
                cursor = 0;
            }
        }

    }

}
