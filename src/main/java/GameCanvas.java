import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
        extends FullCanvas
        implements Runnable {
    public static DialogScreen hud;
    public EnhanceScreen hero;
    public static GameCanvas instance;
    public static int itemCount = 5;
    public static int ITEM_START = 0;
    public static int ITEM_LOAD = 1;
    public static int ITEM_HELP = 2;
    public static int ITEM_ABOUT = 3;
    public static int ITEM_EXIT = 4;
    public static int ITEM_CONTINUE = 5;
    public static int ITEM_URL_ONE = 6;
    public static int ITEM_URL_TWO = 7;
    public static int itemSet = 0;
    public static boolean itemFlagA = false;
    public static boolean itemFlagB = false;
    public static boolean itemFlagC = false;
    public static boolean itemFlagD = false;
    public static boolean itemFlagE = false;
    public static byte[] itemTypes;
    public static String pendingText = "";
    public static String statusText = "";
    public static int imageCount = 1;
    public static int imageIndex = 0;
    public static byte[] bufferBytes = new byte[5];
    public static int[] imageIds = new int[5];
    public static String[] imageNames;
    public Image[] splashImages;
    public static String pendingTitle;
    private static boolean running = true;
    public static boolean paused = false;
    private static long frameTicks = 0L;
    private static long lastGcTime = 0L;
    public static long gameTime;
    public static int tickState = 0;
    public static int frameCount;
    public static boolean mapMode = false;
    public static VirtualMachine menuScreen;
    public static boolean scriptBusy = false;
    public static int[] savedSlots = new int[2];
    public byte[] choiceIds;
    public byte choiceCount;
    public int choiceIndex;
    public static int activeScript;
    public static int loadSlot = 0;
    public static int previousSlot = -1;
    public static boolean eventRunning = false;
    public static Graphics screenGraphics;
    public static int phase = 18;
    public static int subPhase;
    public int angle = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private int originX;
    private int originY;
    private boolean needOrigin = false;
    public static int activeSlot = -1;
    public static int menuTop = 0;
    public static int menuStep = 1;
    public static int menuRows = 4;
    public static int menuColumns = 4;
    public static long time = 0L;
    public static Image commandIcon;
    public static final Font font;
    public static final int fontOffset;
    public static final int rowHeight;
    private static final String[] labels;
    public static final String[] dialogButtons;
    public String credits;
    public String description;
    public static String infoTitle;
    public static int cursor;
    private static int lastIndex;
    private boolean pendingReset = false;
    public static int pendingAction2;
    public static boolean finished;
    public static Sprite3[] activeSprites;
    public static int activeCount;
    public int letterboxHeight;
    public int letterboxMax = 20;
    public static int levelIndex;
    public static boolean restartRequested;
    public static boolean needsReset;
    public static boolean pauseRequested;
    public boolean pauseScreen = false;
    private static long[] keyPressTime;
    private static long[] keyHoldTime;
    private static int keysDown;
    private static int keysDownPrev;
    private static int keysJustPressed;
    public static boolean skipMusicStop;
    public static byte musicMode;
    public static boolean musicEnabled;
    private static byte[][] midiTracks;
    private static Player musicPlayer;
    public static int currentSlot;
    private static boolean musicPending;
    public static String[] chapterNames;
    public static int[][] warpPoints;
    public static int[] levelTable;
    public static String[][] textTable;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    private static int tileSizeY;
    private static int tileShift;
    private static Image tileSheet;
    private static int tileSheetColumns;
    public static Image overlaySheet;
    private static int overlayColumns;
    private static int mapStartX;
    private static int mapStartY;
    public static byte pendingMusic;
    public static int chapterCount;
    public static int targetIndex;
    public static int recordIndex;
    public static int expCount;
    public static boolean skipTitle;
    public static String lastError;
    private static Image scratchImage;
    private static Graphics scratchGraphics;
    private static int scratchX;
    private static int scratchY;
    public static boolean scrollEnabled;
    private static int boardWidth;
    private static int boardHeight;
    private static int cellSize;
    private static int rowCount;
    private static int colCount;
    private static int cursorBaseX;
    private static int cursorBaseY;
    private static int drawPhase;
    public static int scrollX;
    public static int scrollY;
    private static int rangeMinX;
    private static int rangeMaxX;
    private static int rangeMinY;
    private static int rangeMaxY;
    private static int rangeExtra;
    private static boolean warpFlag;
    private static Sprite3 focusSprite;
    private static boolean focusLocked;
    private static int minScrollX;
    private static int minScrollY;
    private static int savedScroll;
    public static int baseScroll;
    private static Random random;
    public static boolean inBattle;
    public static boolean inDialog;
    public static boolean inTrade;
    public static boolean inMenu;
    public static boolean inSpecial;
    public static boolean chapterMenuOpen;
    public static boolean easyMode;
    public static boolean forceNextAction;
    public static boolean keyConsumed;
    public static boolean inPlot;
    public static boolean inShop;
    public static Player2 battle;
    public static StatApplier physics;
    private Fighter lastTarget;
    public static Sprite3 sideSprite;
    public static Sprite3 hero2;
    public static Sprite3 menuSprite;
    public static Sprite3 backgroundMap;
    public static Sprite3 frontSprite;
    public static Sprite3 backSprite;
    public static Sprite3 effectSprite;
    public static Sprite3 overlaySprite;
    public static Sprite3 markerSprite;
    public Image shadowImage;
    public Image[] itemIcons = new Image[6];
    public Image[] mpIcons = new Image[3];
    public Image[] skillIcons = new Image[13];
    public Image statusIcon;
    public Image cursorImage;
    public Image[] tabImages = new Image[5];
    public static Image cachedImage;
    public Image backgroundImage;
    public Image[] buttonImages = new Image[2];
    public Image markerImage;
    public static final int[] keyMasks;
    public static int[] keyCodes;
    public static final int[] keyBits;
    private static int routeState;
    private long[] timestamps = new long[256];
    public static long lastInputTime;
    public static int drawState;
    public static boolean touchEnabled;
    public static boolean exitRequested;
    public String noticeText;
    public boolean noticeVisible;
    public long noticeTime;
    public int noticeStartX;
    public static Fighter[] allies;
    public static Combatant[] enemyUnits;
    public static Launcher cacheManager;
    public static EffectSpawner overlayRenderer;
    public static boolean showOverlay;
    public static short[] indexList;
    public static int indexCapacity;
    public static int indexCount;
    public static short[][][] aiTable;
    private static int[] pendingLevels;
    private static int pendingSlot;
    public static short[] activeSlots;
    public static int activeCount2;
    public Image[] magicIcons = new Image[2];
    public static long messageTime;
    public static boolean messageVisible;
    public static String messageText;
    public static boolean actionPending;
    private static boolean actionLocked;
    public static boolean actionDone;
    public static boolean advancedUnlocked;
    private int selectedItem;
    private static boolean mapRedraw;
    private static long skillDuration;
    private byte[] offsetBuffer = new byte[4];
    public static boolean pauseRequested2;
    public static short spawnX;
    public static short spawnY;
    public static short targetX;
    public static short targetY;
    public static boolean keepState;
    public static boolean autoEnd;
    public static final byte[][] labelMap;
    public Vector pendingActors = new Vector();
    public static int baseStrength;
    public static int strength;
    private static int lastStrikeX;
    private boolean firstFrame = true;
    public static boolean revivePending;
    public static int reviveTimer;
    public static int savedPartyLevel;
    public static int rewardMultiplier;
    public static int rewardBase;
    public static int savedExtra;
    public static boolean savedFlagA;
    public static RecordStore recordStore;
    public static String currentSaveName;
    public static short[] shortTable;
    public static short[] bonusData;
    public static int mapId;
    public static int cursorX;
    public static int cursorY;
    public static boolean hasFlag;
    public static int pendingA;
    public static int pendingB;
    public static int[] attributeTable;
    public static int pendingC;
    public static String playerName;
    public static int latestVersion;
    public static int[] loaderSlots;
    private static final byte[] lookupBytes;
    private static boolean lookupReady;
    private static int lookupIndex;
    private static int phaseArg;
    private static int lookupValue;
    private static int transitionStep;
    private static int transitionColor;
    private static int frameCounter;
    public static boolean inCutscene;
    public static int idleFrames;
    public static boolean loadingVisible;
    private static int dialogTimer;
    private static int dialogWidth;
    public static boolean dialogActive;
    public static boolean menuOpen;
    public static boolean hideUi;
    public static boolean menuLocked;
    public static boolean dialogPending;
    public static int loadCount;
    public static Vector eventQueue;
    private static int tickCount;
    private static int scrollStep;
    private static int hintIndex;
    private static int hintTimer;
    private static boolean hintVisible;
    public static boolean loaderReady;
    private static int[] keyState;
    private int keyIndex = 0;
    public static boolean showDialog;
    private static int[] screenStates;
    public static int selectedSlot;
    public static boolean clearPending;
    public static int[][] slotData;
    public static String[] slotNames;
    public static int slotTotal;
    public static Image[] slotImages;
    public static int clearCount;
    public final int UP = 0;
    public final int DOWN = 1;
    public final int LEFT = 2;
    public final int RIGHT = 3;
    private int boxX = 32;
    private int boxY = 35;
    private int boxWidth = 240 - this.boxX * 2;
    private int boxHeight = 320 - this.boxY * 2 - 2;
    private boolean boxShown;
    public static short[][] dataTable;
    public static DataInputStream resourceStream;
    private static int headerA;
    private static int headerB;
    private static int headerC;
    public static boolean compressedFlag;
    public static int candidateCount;
    public static short[] candidateX;
    public int turnThreshold = 10;
    public static short[] frameBox;
    public static short[] boundsBuffer;
    public static short[] selfRect;
    public static short[] boxMinA;
    public static short[] boxMaxA;
    public static short[] boxMinB;
    public static short[] boxMaxB;
    public static short[] selfBoxStart;
    public static short[] selfBoxEnd;
    public static short[] boxC;
    public static short[] boxD;
    public static int animFrame;
    public int runStage;
    public int[] pixelBounds = new int[4];
    public int[] tileBounds = new int[4];
    public int[] tileOffsets = new int[4];
    public int[] tileOrigin = new int[2];
    public int scanEdge;
    public int scanDir;
    public boolean[] sideBlocked = new boolean[2];
    public int halfDeltaAx;
    public int halfDeltaAy;
    public int halfDeltaBx;
    public int halfDeltaBy;
    public int midAx;
    public int midAy;
    public int midBx;
    public int midBy;
    public int midDistX;
    public int midDistY;
    public int sumHalfX;
    public int sumHalfY;

    static {
        Font.getDefaultFont();
        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        fontOffset = font.getHeight();
        rowHeight = font.charWidth('我');
        labels = new String[]{
                "开始游戏", "选择存档", "游戏设置", "游戏帮助", "游戏关于",
                "更多精彩", "退出游戏"};
        dialogButtons = new String[]{
                "购买物品", "出售物品", "取消", "确定", "开启", "关闭",
                "确定强化这件装备？", "是否要强化？", "是", "否",};
        infoTitle = null;
        cursor = 0;
        lastIndex = -1;
        pendingAction2 = -1;
        finished = false;
        activeSprites = new Sprite3[3];
        activeCount = 0;
        restartRequested = false;
        needsReset = false;
        pauseRequested = false;
        keyPressTime = new long[19];
        keyHoldTime = new long[19];
        keysDown = 0;
        keysDownPrev = 0;
        keysJustPressed = 0;
        skipMusicStop = false;
        musicMode = 0;
        musicEnabled = true;
        currentSlot = -1;
        chapterNames = new String[]{
                "虎牢", "官渡", "许都", "新野", "江夏", "荆州",};
        warpPoints = new int[][]{
                {0, 80, 140, 3, 1},
                {9, 70, 330, 3, 2},
                {18, 250, 280, 3, 1},
                {27, 190, 320, 1, 2},
                {36, 285, 320, 1, 1},
                {45, 250, 280, 3, 2}};
        levelTable = new int[]{604, 604, 703, 504, 406, 607};
        textTable = (String[][]) null;
        pendingMusic = 0;
        chapterCount = 0;
        targetIndex = 0;
        recordIndex = 0;
        expCount = 0;
        skipTitle = false;
        baseScroll = 4;
        random = new Random();
        inBattle = false;
        inDialog = false;
        inTrade = false;
        inMenu = false;
        inSpecial = false;
        chapterMenuOpen = false;
        easyMode = false;
        forceNextAction = false;
        keyConsumed = false;
        inPlot = false;
        inShop = true;
        keyMasks = new int[]{
                4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyCodes = new int[12];
        keyBits = new int[]{
                2, 4, 8, 16,
                32, 64, 128, 256,
                512, 2048, 1, 1024};
        routeState = 0;
        drawState = -1;
        touchEnabled = false;
        exitRequested = true;
        overlayRenderer = new EffectSpawner();
        showOverlay = false;
        indexList = new short[5];
        indexCapacity = 5;
        pendingLevels = new int[2];
        pendingSlot = 200;
        int[] codeList = {
                2001, 1011, 3001, 2001, 3009, 1012};
        activeSlots = new short[20];
        activeCount2 = 0;
        actionPending = true;
        actionLocked = false;
        actionDone = false;
        advancedUnlocked = false;
        mapRedraw = false;
        skillDuration = 5000L;
        pauseRequested2 = false;
        autoEnd = false;
        labelMap = new byte[][]{
                {0, 1}, {1, 46}, {2, 47}, {3, 48},
                {4, 49}, {5, 50},
                {6, 51}};
        baseStrength = 0;
        strength = baseStrength;
        revivePending = false;
        reviveTimer = -1;
        savedPartyLevel = 0;
        rewardMultiplier = 1;
        rewardBase = 1;
        savedExtra = 0;
        savedFlagA = false;
        attributeTable = new int[6];
        latestVersion = -1;
        loaderSlots = new int[]{-1, -1};
        lookupBytes = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        lookupReady = true;
        lookupIndex = -2;
        lookupValue = 16;
        transitionStep = 1;
        transitionColor = -16777216;
        inCutscene = false;
        idleFrames = 0;
        loadingVisible = true;
        dialogTimer = 0;
        dialogWidth = 0;
        dialogActive = false;
        menuOpen = false;
        hideUi = false;
        menuLocked = false;
        dialogPending = false;
        eventQueue = new Vector();
        tickCount = 0;
        hintIndex = 0;
        hintTimer = 0;
        hintVisible = false;
        loaderReady = false;
        keyState = new int[5];
        showDialog = false;
        screenStates = new int[4];
        selectedSlot = -1;
        clearPending = false;
        slotData = new int[][]{
                {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2},
                {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2},
                {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}};
        slotNames = new String[]{
                "/move_0.png", "/move_1.png"};
        slotTotal = 5;
        slotImages = new Image[slotTotal];
        clearCount = 0;
        resourceStream = null;
        headerA = -1991225785;
        headerB = 218765834;
        headerC = 1229472850;
        compressedFlag = true;
        frameBox = new short[4];
        boundsBuffer = new short[4];
        selfRect = new short[4];
        boxMinA = new short[2];
        boxMaxA = new short[2];
        boxMinB = new short[2];
        boxMaxB = new short[2];
        selfBoxStart = new short[2];
        selfBoxEnd = new short[2];
        boxC = new short[2];
        boxD = new short[2];
        animFrame = 0;
    }

    public GameCanvas() {
        // Built and dropped: this task runner is never started
        new Runnable() {
            private void yieldThread() {
                Thread.yield();
            }

            public final void run() {
                switch (GameCanvas.this.runStage) {
                    case 0:
                        GameCanvas.this.initStage();
                        break;
                    case 1:
                        if (menuScreen != null && !isScriptStopped(activeScript)) {
                            menuScreen.run(10);
                            return;
                        }
                        yieldThread();
                        return;
                    default:
                        break;
                }
            }
        };

        instance = this;
        physics = StatApplier.getInstance();

        this.hero = new EnhanceScreen();
        hud = new DialogScreen(this);

        setupItems();

        this.needOrigin = true;

        SceneManager.createScenes();

        cacheManager = new Launcher();
        SceneManager.push(cacheManager);

        hud.loadGlyphData();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    // How long the current splash image stays on screen, in milliseconds
    private static int frameDuration() {
        if (imageIndex < imageCount) {
            return bufferBytes[imageIndex] * 1000;
        }
        return 2000;
    }

    private void setupItems() {
        ShopDialog.loadConfig();

        this.splashImages = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            this.splashImages[i] = loadImage(imageNames[i]);
        }

        itemCount = 5 + itemSet;
        if (itemSet == 1) {
            ITEM_START = 0;
            ITEM_LOAD = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_URL_ONE = 4;
            ITEM_EXIT = 5;
            ITEM_CONTINUE = 6;
            itemTypes = new byte[]{0, 1, 2, 3, takeItemFlag(), 4};
        } else if (itemSet == 2) {
            ITEM_START = 0;
            ITEM_LOAD = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_URL_ONE = 4;
            ITEM_URL_TWO = 5;
            ITEM_EXIT = 6;
            ITEM_CONTINUE = 7;
            itemTypes = new byte[]{0, 1, 2, 3, takeItemFlag(), takeItemFlag(), 4};
        } else if (itemSet == 4) {
            ITEM_START = 0;
            ITEM_LOAD = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_URL_ONE = 6;
            ITEM_URL_TWO = 7;
            ITEM_EXIT = 8;
            ITEM_CONTINUE = 9;

            itemTypes = new byte[]{0, 1, 2, 3, takeItemFlag(), takeItemFlag(), takeItemFlag(), takeItemFlag(), 4};
        } else {
            ITEM_START = 0;
            ITEM_LOAD = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_EXIT = 4;
            ITEM_CONTINUE = 5;
            itemTypes = new byte[]{0, 1, 2, 3, 4};
        }
    }

    private static byte takeItemFlag() {
        if (itemFlagA) {
            itemFlagA = false;
            return 7;
        }
        if (itemFlagB) {
            itemFlagB = false;
            return 8;
        }
        if (itemFlagC) {
            itemFlagC = false;
            return 5;
        }
        if (itemFlagD) {
            itemFlagD = false;
            return 9;
        }
        if (itemFlagE) {
            itemFlagE = false;
            return 10;
        }
        return 6;
    }

    public final void run() {
        long l1 = 0L;
        while (running) {
            if (paused) {
                Thread.yield();
            } else {
                if ((menuScreen != null) && (!isScriptStopped(activeScript))) {
                    menuScreen.run(10);
                }
                gameTime = System.currentTimeMillis();
                long l2 = gameTime + 34L;

                repaint();
                serviceRepaints();
                if ((System.currentTimeMillis() - lastGcTime > 5000L) &&
                        (phase == 4)) {
                    if (Runtime.getRuntime().freeMemory()
                            < Runtime.getRuntime().totalMemory() * 1L
                            / 4L) {
                        lastGcTime = System.currentTimeMillis();
                        System.gc();
                        sleepMillis(10);
                    }
                }
                startPendingMusic();
                while (System.currentTimeMillis() < l2) {
                    Thread.yield();
                }
                frameTicks += 1L;
                frameCount += 1;
                if (ShopDialog.refreshFlag) {
                    ShopDialog.drawDialog();
                }

                if (phase == 18) {
                    long l3 = System.currentTimeMillis() + frameDuration();

                    repaint();
                    serviceRepaints();
                    while (System.currentTimeMillis() < l3) {
                        Thread.yield();
                    }
                    imageIndex += 1;
                    if (imageIndex >= imageCount) {
                        setState(23);
                    }
                }
            }
        }
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    public static void sleepMillis(int i1) {
        try {
            Thread.sleep(i1);
            return;
        } catch (Exception e1) {
        }
    }

    private static void stopRunning() {
        running = false;
    }

    private void resetLevel() {
        mapMode = true;
        EnhanceScreen.getInstance().prepareView();
        switch (phase) {
            case 4:
                clearKeys();
                ensureHero();
                battle.addHp = 0;
                battle.rank = 1;
                battle.kind = battle.rank;
                battle.resetStatus();
                refreshUnits();
                for (int i = 0; i < enemyUnits.length; i++) {
                    Combatant unit = enemyUnits[i];
                    unit.setSkill(unit.sprite, unit.level, false);
                    unit.beginBuffUpdate();
                    if ((unit.sprite != null) &&
                            (!unit.sprite.drawDisabled)) {
                        unit.hideSprite();
                    }
                }
                break;
        }
    }

    private void ensureHero() {
        if (this.hero == null) {
            this.hero = new EnhanceScreen();
        }

        this.hero.init();
    }

    private void enterBattle() {
        resetLevel();
        inBattle = true;
        this.hero.menuIndex = 0;

        this.hero.loadLayouts();
    }

    public final void enterEnhance() {
        resetLevel();

        this.hero.enterEnhance();
    }

    public static void showChapterSelect() {
        chapterMenuOpen = true;
        int first = 0;
        int count;
        if (!easyMode) {
            count = chapterCount + 1;
        } else {
            count = 1;
        }
        String[] names = new String[count];
        System.arraycopy(chapterNames, 0, names, 0, count);
        DialogScreen.showOptionList("`sH请选择章节", names, 156, 18, false);
    }

    private void enterDialog() {
        resetLevel();
        inDialog = true;
        exitRequested = true;
        this.hero.menuIndex = 0;
    }

    public final void toggleTrade() {
        if (!mapMode) {
            resetLevel();
            inTrade = true;
            initLevelTable();
            this.hero.initMapView();
        } else {
            mapMode = false;
            inTrade = false;
            textTable = (String[][]) null;
        }
    }

    private void openLoot(Sprite3 owner, int kind) {
        resetLevel();
        inMenu = true;
        this.hero.onLootPickup(owner, kind, false);
    }

    private static void openShopPage(int i) {
        ShopDialog.openPage(i);
    }

    private void openBuy(Sprite3 owner, int kind) {
        resetLevel();
        inMenu = true;
        this.hero.onLootPickup(owner, kind, true);

        ShopDialog.openBuyDialog(owner, kind);
    }

    private void setLoadSlot(int i1) {
        if (GameCanvas.loadSlot != i1) {

            previousSlot = GameCanvas.loadSlot;

            GameCanvas.loadSlot = i1;
            openScript(0);
        }
    }

    public final void restorePreviousSlot() {
        if (previousSlot != -1) {

            loadSlot = previousSlot;

            previousSlot = -1;
            openScript(0);
        }
    }

    public static void resumeActiveScript() {
        if (isScriptStopped(activeScript)) {
            resumeScript(activeScript);
        }
    }

    public static boolean isScriptStopped(int i1) {
        if (menuScreen == null) {
            return false;
        }
        return VirtualMachine.isStopped(i1);
    }

    private static void resumeScript(int i1) {
        menuScreen.resumeThread(i1);
    }

    private static void suspendScript(int i1) {
        if (menuScreen == null) {
            return;
        }
        menuScreen.suspendThread(i1);
    }

    public static void openScript(int i) {
        scriptBusy = false;
        try {
            openScriptFile(i, loadSlot);
        } catch (Exception localException) {
            Exception e = localException;
            localException.printStackTrace();
        }
    }

    private static void openScriptFile(int i1, int i2)
            throws Exception {
        if (menuScreen == null) {
            menuScreen = new VirtualMachine(getInstance());

            menuScreen.initialize();

            menuScreen.spawnDefaults();
        }
        if (i1 == 0) {
            if (savedSlots[0] > -1) {
                menuScreen.suspendThread(savedSlots[0]);
                VirtualMachine.releaseScript(savedSlots[0]);
            }
            savedSlots[0] =
                    menuScreen.loadScript('/' + "SCRIPT_" + i2 + ".XSE", 0, 0);

            menuScreen.suspendThread(savedSlots[0]);
        } else if (i1 == 1) {
            savedSlots[1] = menuScreen.loadScript("/COMMON.XSE", 0, 1);

            menuScreen.suspendThread(savedSlots[1]);
        }
    }

    public static void startEvent(int kind, int slot) {
        if (kind == 0) {
            Player2.clampStats = slot;
            pendingAction2 = -2;
        }
        if (menuScreen == null) {
            return;
        }
        suspendScript(activeScript);
        if (kind == 0) {
            battle.resetStatus();

            activeScript = savedSlots[0];
            menuScreen.resumeThread(savedSlots[0]);
            menuScreen.callByName(savedSlots[0], Player2.enemyId(slot));

        } else if (kind == 1) {
            activeScript = savedSlots[1];
            menuScreen.resumeThread(savedSlots[1]);
            menuScreen.callByName(savedSlots[1], Player2.bossId(slot));
            eventRunning = true;
        }
    }

    public final void runEvent(int slotId) {
        startEvent(1, slotId);

        System.out.println("runEvent=========" + slotId);
        while (eventRunning) {
            menuScreen.run(10);
        }
        menuScreen.suspendThread(1);
    }

    private void startChoice(int i1) {
        Player2.clampStats = Player2.gainExp[choiceIds[i1]][0];

        setLoadSlot(Player2.gainExp[choiceIds[i1]][2]);
        suspendScript(activeScript);

        activeScript = savedSlots[0];
        menuScreen.resumeThread(savedSlots[0]);

        menuScreen.callByName(savedSlots[0], Player2.questId(choiceIds[i1]));
    }

    private void beginChoices(byte[][] aByte2) {
        this.choiceIds = new byte[aByte2.length];
        this.choiceCount = 0;
        for (int i = 0; i < aByte2.length; i++) {
            if (aByte2[i][1] != 3) {
                this.choiceIds[(this.choiceCount++)] = aByte2[i][0];
            }
        }
        this.choiceCount = 0;
        if (this.choiceCount > 1) {
            this.choiceIndex = 0;
            inSpecial = true;
        } else if (this.choiceCount == 1) {
            startChoice(0);
        } else {
            battle.triggerDialog();
        }
    }

    private void drawChoices(Graphics graphics) {
        if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
            startChoice(this.choiceIndex);
            this.choiceIndex = 0;
            inSpecial = false;
        } else if (isKeyJustPressed(262144)) {
            this.choiceIndex = 0;
            inSpecial = false;
        } else if (isKeyJustPressed(33024)) {
            if (++this.choiceIndex > this.choiceCount - 1) {
                this.choiceIndex = 0;
            }
        } else if (isKeyJustPressed(16388)) {
            if (--this.choiceIndex < 0) {
                this.choiceIndex = 0;
            }
        }
        int textAreaWidth = rowHeight * 8 + 20;
        int textAreaHeight = 24 * this.choiceCount + 10;
        int textAreaX = 240 - textAreaWidth >> 1;
        int textAreaY = 320 - textAreaHeight >> 1;
        hud.drawPanel(graphics, 1, textAreaX, textAreaY, textAreaWidth, textAreaHeight, -1);
        for (int i = 0; i < this.choiceCount; i++) {
            int color = 0;
            if (i == this.choiceIndex) {
                color = 16711680;
            }
            graphics.setClip(textAreaX, textAreaY, textAreaWidth, textAreaHeight);
            GfxUtil.drawAlignedText(graphics, new StringBuffer().append("<任务>").append(this.choiceIds[i]).toString(), color, 16711680, textAreaX, textAreaY + 8 + i * GfxUtil.fontHeight, textAreaWidth, GfxUtil.fontHeight, 0, 3);
        }
    }

}
