/*
 * Runs the whole game on one full-screen canvas. The run loop runs a few script steps, repaints
 * and waits out a frame of about 34 ms, and paint chooses what to draw and update from the static
 * phase value: splash, music prompt, title menu, save slots, options, help, gameplay, cutscene and
 * so on. keyPressed and keyReleased fold keys into bit masks, and updateKeyEdges at the top of
 * each paint turns them into just-pressed bits that the handlers read and often clear. Almost all
 * state is static and shared by the map loader, the ring-buffered tile view, the camera, the enemy
 * AI, the hit and movement tests and the record-store save code. Map changes are queued by
 * enterMap and carried out by changeMap from the loop after painting. Script threads are suspended
 * and resumed around events, waits and transitions.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameCanvas
        extends FullCanvas
        implements Runnable {
    /**
     * The one DialogScreen the constructor creates; paint code draws panels, numbers, glyph rows
     * and the scripted dialog layer through it.
     */
    public static DialogScreen dialogScreen;
    public EnhanceScreen enhanceScreen;
    /**
     * Set by the constructor and returned by getInstance; buildImageHeader reaches computeCrc
     * through it, so rebuilding images needs a constructed canvas.
     */
    public static GameCanvas instance;
    /**
     * Number of title menu rows; setupItems sets it to 5 + itemSet, and the menu cursor wraps
     * within 0..itemCount-1.
     */
    public static int itemCount = 5;
    /**
     * Cursor positions of the title menu entries. setupItems rewrites them for the chosen itemSet
     * so that exit stays on the last row, and handleMainMenuInput compares the cursor against
     * these rather than fixed numbers.
     */
    public static int ITEM_START = 0;
    public static int ITEM_SETTINGS = 1;
    public static int ITEM_HELP = 2;
    public static int ITEM_ABOUT = 3;
    public static int ITEM_EXIT = 4;
    public static int ITEM_CONTINUE = 5;
    public static int ITEM_URL_ONE = 6;
    public static int ITEM_URL_TWO = 7;
    /**
     * Picks the title menu layout in setupItems: 1 adds one link row, 2 adds two, 4 adds four, and
     * any other value gives the plain five rows.
     */
    public static int itemSet = 0;
    /**
     * One-shot flags read by nextMoreLabel: each set flag hands out its label art index once, in
     * the order 7, 8, 5, 9, 10, and 6 is used when none is left.
     */
    public static boolean useMoreLabel7 = false;
    public static boolean useMoreLabel8 = false;
    public static boolean useMoreLabel5 = false;
    public static boolean useMoreLabel9 = false;
    public static boolean useMoreLabel10 = false;
    /**
     * Label art for each title menu row, used by drawItemList as an index into
     * dialogScreen.frameData; 0..4 are the fixed entries and 5 and up are link rows.
     */
    public static byte[] itemTypes;
    /**
     * Addresses passed to platformRequest when a link row is chosen; exitGame runs first, so the
     * loop ends after the request.
     */
    public static String urlOne = "";
    public static String urlTwo = "";
    /**
     * Splash sequence: imageCount images named by imageNames, shown in turn by run while phase is
     * 18; imageIndex advances after each hold.
     */
    public static int imageCount = 1;
    public static int imageIndex = 0;
    /**
     * Per splash image: the hold time in whole seconds (frameDuration multiplies by 1000) and the
     * fill colour behind the image. Both arrays have five entries, so imageCount must stay at five
     * or below.
     */
    public static byte[] splashSeconds = new byte[5];
    public static int[] splashColors = new int[5];
    public static String[] imageNames;
    public Image[] splashImages;
    public static String pendingTitle;
    /**
     * Loop flag for run; exitGame clears it, after which run leaves its loop and destroys the
     * MIDlet.
     */
    private static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run only yields, so neither scripts
     * nor painting advance.
     */
    public static boolean paused = false;
    /**
     * Frame counter used as the clock for key timing in keyPressed; it grows once per loop pass,
     * not once per millisecond.
     */
    private static long frameTicks = 0L;
    private static long lastGcTime = 0L;
    /**
     * Milliseconds taken at the start of each frame; timers, cooldowns, notices and messages
     * compare against it instead of reading the clock again.
     */
    public static long gameTime;
    public static int tickState = 0;
    public static int frameCount;
    public static boolean inMenuScreen = false;
    /**
     * Script interpreter, created on first use by openScriptFile and released by resetGame; the
     * helpers check it for null before touching threads.
     */
    public static VirtualMachine scriptEngine;
    public static boolean scriptBusy = false;
    /**
     * Script thread handles: [0] holds the numbered scene script and [1] the common script. -1
     * means nothing is loaded, which openScriptFile checks before releasing the old scene script.
     */
    public static int[] scriptHandles = new int[2];
    /**
     * Quest entry ids offered by the NPC being talked to, built by beginChoices; only the first
     * choiceCount entries are valid.
     */
    public byte[] choiceIds;
    public byte choiceCount;
    public int choiceIndex;
    /**
     * Handle of the script thread that resumeActiveScript wakes after waits, letterboxing and
     * transitions; startEvent and startChoice switch it.
     */
    public static int activeScript;
    /**
     * Number n of the loaded SCRIPT_n file; previousScriptNumber keeps the number replaced by
     * setScriptNumber so that restorePreviousScript can reload it, and is -1 when there is nothing
     * to restore.
     */
    public static int scriptNumber = 0;
    public static int previousScriptNumber = -1;
    /**
     * Raised by startEvent for common-script calls and cleared by onScriptFinished; runEvent keeps
     * stepping the interpreter until it drops.
     */
    public static boolean eventRunning = false;
    public static boolean merchantOpen, stationOpen, listOpen;
    private static boolean inputLocked;
    public static boolean scriptedStart;
    public static int startParam;
    public static boolean reloadFlag;
    public static byte levelCap;
    public static int rewardMenu;
    public static final int[] levelSizes = {604, 604, 703, 504, 406, 607};
    public static Graphics screenGraphics;
    /**
     * Screen state read by paint: 0 init, 1 delete confirm, 2 slot actions, 3 title menu, 4
     * gameplay, 5 title intro, 7 game over, 8 story start, 9 cutscene, 11 options, 12 slot picker,
     * 13 key map, 15 help, 16 about, 18 splash, 22 hold during a covering transition, 23 music
     * prompt, 24 title backdrop. It starts on the splash.
     */
    public static int phase = 18;
    public static int subPhase;
    public int angle = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Graphics translation recorded on the first paint; applyShake translates back to it every
     * frame so shake offsets never add up.
     */
    private int originX;
    private int originY;
    private boolean needOrigin = false;
    /**
     * Written into the settings record; paintSlots draws the scene objects over the background
     * layers only when it is above -1.
     */
    public static int activeSlot = -1;
    public static int menuTop = 0;
    public static int menuStep = 1;
    public static int menuRows = 4;
    public static int menuColumns = 4;
    public static long wushuangStartTime = 0L;
    public static Image commandIcon;
    public static final Font font;
    public static final int fontOffset;
    public static final int rowHeight;
    /**
     * Screen titles; paintScreen gets index 1 for the save screens, 2 for options and key map, 3
     * for help and 4 for about.
     */
    private static final String[] labels;
    public static final String[] dialogButtons;
    public String credits;
    public String description;
    public static String infoTitle;
    /**
     * Shared menu cursor, reset to 0 by setState. In the options and key-map screens, -1 means the
     * first level of the screen (volume, or the key grid) and 0 and above the second level.
     */
    public static int cursor;
    /**
     * Reused by several screens: the options row, the 3 by 4 key grid position (0..11) in the
     * key-map screen, and the entry count of the help list.
     */
    private static int saveSlot;
    private boolean showInfo = false;
    /**
     * What updateState waits for before resuming the script: -2 reset sprites once, -1 nothing, 0
     * the activeSprite animation, 1 the camera reaching its target, 2 scripted walks, 3 the menu
     * closing, 4 sprite waitSpriteIndex finished or disabled, 5 the shake ending, 6 progress
     * complete.
     */
    public static int waitAction;
    public static boolean waitDone;
    /**
     * Sprites walking their path under wait action 2; addSprite takes at most three and ignores
     * any more, and removeSprite keeps the list packed.
     */
    public static Sprite3[] activeSprites;
    public static int activeCount;
    /**
     * Height in pixels of the black cutscene bars; drawLetterbox moves it one pixel per frame
     * toward 0 or toward letterboxMax.
     */
    public int letterboxHeight;
    public int letterboxMax = 20;
    public static int waitSpriteIndex;
    public static boolean restartRequested;
    public static boolean needsReset;
    public static boolean pauseRequested;
    public boolean pauseScreen = false;
    /**
     * Indexed by bitIndex of a key mask. The largest mask, 262144, has index 18, so 19 entries
     * cover every mask keyCodeToMask returns.
     */
    private static long[] PressedTime;
    private static long[] HeldTime;
    /**
     * Key masks: key is what is held now, prekey what was held at the last edge update, and
     * currentKey the bits that went down in between.
     */
    private static int key;
    private static int prekey;
    private static int currentKey;
    public static boolean skipMusicStop;
    /**
     * Music level 0..8; startPendingMusic passes 12 times this to VolumeControl, so level 8 plays
     * at 96.
     */
    public static byte musicVolume;
    public static boolean musicEnabled;
    /**
     * MIDI data for each tune, indexed by the slot passed to requestMusic.
     */
    private static byte[][] musicData;
    private static Player musicPlayer;
    public static int currentMusic;
    /**
     * Set by requestMusic so that the player is built on the loop thread by startPendingMusic
     * during the next pass, not inside the caller.
     */
    private static boolean musicPending;
    /**
     * Chapter names for the chapter picker, which copies only the first chapterCount + 1 of them
     * (one in easy mode).
     */
    public static String[] chapterNames;
    /**
     * One row per chapter, read by enterChapter in order as map id, entry x, entry y, facing and
     * music slot. The map ids are the first room of each chapter in levelTable.
     */
    public static int[][] warpPoints;
    public static String[][] textTable;
    private static byte[] bufferA;
    private static byte[] bufferB;
    /**
     * Map size in tiles, set by loadMap; pixel sizes are these shifted left by tileShift.
     */
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    private static int tileSizeY;
    /**
     * Log2 of the tile size (4 for 16-pixel tiles); pixel coordinates shifted right by it give
     * tile coordinates.
     */
    private static int tileShift;
    /**
     * Tile images for the base and overlay layers; both refer to the same image when the map names
     * one sheet for both.
     */
    private static Image tileSheet;
    private static int tileSheetColumns;
    public static Image overlaySheet;
    private static int overlayColumns;
    private static int mapStartX;
    private static int mapStartY;
    public static byte pendingMusic;
    /**
     * Highest chapter unlocked, saved with the game; initMap resets it to 0, so restoreSavedGame
     * puts it back after calling initMap.
     */
    public static int chapterCount;
    /**
     * Chapter and room of the current level, both set by selectLevel; handleInput opens the world
     * map only when roomChapter is above -1.
     */
    public static int roomChapter;
    public static int roomIndex;
    /**
     * Level index used when restarting after death and when restoring a save.
     */
    public static int respawnRoom;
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
    /**
     * Camera limits set by initViewport: from 0 to the map's pixel size minus the view size minus
     * one, or a single fixed negative value when the map is smaller than the screen.
     */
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
    /**
     * Largest distance in pixels the camera moves per axis per frame; follow mode resets it to
     * followSpeed on every update.
     */
    private static int scrollSpeed;
    public static int followSpeed;
    /**
     * The one generator behind randomRange, created when the class loads.
     */
    private static Random random;
    public static boolean gameMenuOpen;
    public static boolean systemMenuOpen;
    public static boolean worldMapOpen;
    public static boolean inMenu;
    public static boolean choiceMenuOpen;
    public static boolean chapterMenuOpen;
    public static boolean easyMode;
    public static boolean forceNextAction;
    public static boolean keyConsumed;
    public static boolean inPlot;
    public static boolean onTitleMenu;
    /**
     * The hero; it is the same object as playerHero once ensurePlayer or initMap has run.
     */
    public static Player2 player;
    public static StatApplier statApplier;
    private Fighter lastTarget;
    public static Sprite3 sideSprite;
    public static Sprite3 ambientSprite;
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
    /**
     * Default mask for each of the twelve actions, copied into keyCodes by initKeyValues when the
     * key store is empty. Through keyCodeToMask each digit key d gives mask 1 << d, so the first
     * entry, 4, is digit 2.
     */
    public static final int[] keyMasks;
    /**
     * Current mask for each action. The input code reads 0 up, 1 down, 2 left, 3 right, 4 attack,
     * 7 and 8 the two item keys, 9 the quest hint and 10 the skill; setKeyCode keeps each mask on
     * at most one action.
     */
    public static int[] keyCodes;
    /**
     * Masks offered by the key-map grid in keypad order, three per row: digits 1 to 9, then star,
     * 0 and hash.
     */
    public static final int[] keyBits;
    private static int routeState;
    private long[] timestamps = new long[256];
    public static long lastInputTime;
    public static int drawState;
    public static boolean touchEnabled;
    public static boolean fieldDirty;
    public String noticeText;
    public boolean noticeVisible;
    public long noticeTime;
    public int noticeStartX;
    /**
     * Fighters that enemies attack; initMap and changeMap put the hero in slot 0, and changeMap
     * clears slot 1.
     */
    public static Fighter[] allies;
    /**
     * Units built by spawnUnits; a unit's index equals its sprite's overlayIndex, which is how a
     * sprite that was hit is traced back to its unit.
     */
    public static Combatant[] enemyUnits;
    public static Launcher launcher;
    public static EffectSpawner effectSpawner;
    public static boolean showOverlay;
    /**
     * Sprite indices that spawnUnits turns into units; unitSpriteCapacity is the array length, and
     * the array grows by five when full.
     */
    public static short[] unitSpriteIds;
    public static int unitSpriteCapacity;
    public static int unitSpriteCount;
    public static short[][][] aiTable;
    /**
     * Reward paid by handleConfirmKeys: pendingSlot is raw gold and each pendingLevels entry packs
     * an item; the second entry is skipped when negative.
     */
    private static int[] pendingLevels;
    private static int pendingSlot;
    /**
     * Units whose loot lies on the ground, by unit index; at most 20 are kept, and further drops
     * are not placed.
     */
    public static short[] dropSlots;
    public static int dropSlotCount;
    public Image[] magicIcons = new Image[2];
    public static long messageTime;
    public static boolean messageVisible;
    public static String messageText;
    public static boolean actionPending;
    private static boolean actionLocked;
    public static boolean dashing;
    public static boolean advancedUnlocked;
    private int quickAction;
    /**
     * Wushuang skill state: it runs from wushuangStartTime for skillDuration milliseconds, during
     * which handleInput drains mana and repeats action 1 every frame.
     */
    private static boolean wushuangActive;
    private static long skillDuration;
    /**
     * Scratch for the four offsets that stretch the hero's attack box during a dash.
     */
    private byte[] offsetBuffer = new byte[4];
    /**
     * Pending map change filled in by enterMap; the run loop calls changeMap after the next
     * repaint when it is set.
     */
    public static boolean mapChangePending;
    public static short nextMapId;
    public static short nextEntryX;
    public static short nextEntryY;
    public static short nextMusic;
    public static boolean nextTutorial;
    public static boolean nextHeroHidden;
    /**
     * Sprite banks per weapon row: even positions hold the row number and odd positions a bank to
     * load. Row 0's bank is 1, and switchWeaponSprite refuses rows whose first bank is 1.
     */
    public static final byte[][] weaponBanks;
    public Vector touchingActors = new Vector();
    public static int baseStrength;
    public static int strength;
    private static int lastStrikeX;
    private boolean firstFrame = true;
    /**
     * handleRespawnLeft sets revivePending for event 2 while reviveTimer is negative;
     * processEvents ignores door objects while it is set.
     */
    public static boolean revivePending;
    public static int reviveTimer;
    /**
     * Revive count kept in the flags record; handleRecovery spends one per revive and saves the
     * flags store.
     */
    public static int savedPartyLevel;
    public static int rewardMultiplier;
    public static int rewardBase;
    public static int savedExtra;
    public static boolean savedFlagA;
    public static RecordStore recordStore;
    public static String currentSaveName;
    /**
     * Inventory in groups of five shorts: slot, category * 1000 + item id (negative for empty),
     * level, position and count. initNewGame sets a starting set, and loadItemSlots replaces it
     * from a save.
     */
    public static short[] itemSlotData;
    public static short[] bonusData;
    public static int mapId;
    public static int savedHeroX;
    public static int savedHeroY;
    public static boolean previousTutorialMode;
    public static int savedHp;
    public static int savedMp;
    /**
     * Stats read from a save, in order: hero level, the three base stats passed to setBase, gold
     * and kill count; restoreSavedGame applies them.
     */
    public static int[] savedStats;
    public static int savedExp;
    public static String savedLastMessage;
    public static int latestVersion;
    /**
     * Hero level shown for each of the two save slots on the picker; -1 marks an empty slot. It
     * has its own store and is refreshed whenever a slot is saved or deleted.
     */
    public static int[] loaderSlots;
    /**
     * Frame counts for transition styles 0..7; beginTransition copies one into TR_DURATION.
     */
    private static final byte[] transitionLengths;
    private static boolean randomTransition;
    /**
     * Current transition style; with randomTransition set, beginTransition picks 0..4 each time,
     * so styles 5..7 are used only when this is set directly.
     */
    private static int transitionStyle;
    /**
     * 0 runs a transition from covered to clear, 1 from clear to covered.
     */
    private static int transitionDirection;
    private static int TR_DURATION;
    private static int TR_STEP;
    /**
     * Fill colour for transitions: opaque black in ARGB.
     */
    private static int transitionColor;
    private static int transitionFrame;
    public static boolean inTransition;
    /**
     * Frame counter that gates updateUnits in runFrame; once it passes 1 it is pinned at 6, so
     * units update on every frame after the first.
     */
    public static int idleFrames;
    public static boolean loadingVisible;
    /**
     * Dialog timing: dialogTimer counts frames at full width, and dialogWidth is the width drawn
     * this frame, which grows toward the text width for centred dialogs.
     */
    private static int dialogTimer;
    private static int dialogWidth;
    public static boolean dialogActive;
    public static boolean menuOpen;
    public static boolean hideUi;
    public static boolean menuLocked;
    public static boolean dialogPending;
    public static int loadCount;
    /**
     * Lines of the current dialog, split on '|' by showDialog.
     */
    public static Vector dialogLines;
    private static int tickCount;
    private static int scrollStep;
    private static int hintIndex;
    private static int hintTimer;
    private static boolean hintVisible;
    public static boolean loaderReady;
    private static int[] keyState;
    private int keyIndex = 0;
    public static boolean showDialog;
    /**
     * Only [3] is read: 0 fresh, 1 save loading, 2 ready. enterStage and restoreSavedGame do their
     * work only when it is 2.
     */
    private static int[] screenStates;
    public static int selectedSlot;
    public static boolean clearPending;
    /**
     * Background layers: x, y, image index (-1 unused), scroll mode and direction. Mode 0 wraps,
     * mode 2 stops at the edge and other modes stand still; directions are 0 up, 1 down, 2 left, 3
     * right.
     */
    public static int[][] slotData;
    public static String[] slotNames;
    public static int slotTotal;
    /**
     * Layer images, loaded on demand by setSlot from the path at the same index in slotNames.
     */
    public static Image[] slotImages;
    public static int slotsInUse;
    public final int UP = 0;
    public final int DOWN = 1;
    public final int LEFT = 2;
    public final int RIGHT = 3;
    /**
     * Help and about text box: margins of 32 and 35 px leave a 176 by 248 area on the 240 by 320
     * screen.
     */
    private int boxX = 32;
    private int boxY = 35;
    private int boxWidth = 240 - this.boxX * 2;
    private int boxHeight = 320 - this.boxY * 2 - 2;
    private boolean boxShown;
    public static short[][] textRows;
    public static DataInputStream resourceStream;
    /**
     * Header words written by buildImageHeader and writeHeader when images are rebuilt from the
     * packed image file.
     */
    private static int pngSignatureHigh;
    private static int pngSignatureLow;
    private static int ihdrChunkType;
    /**
     * Set by readImage for the image being rebuilt; createChunk reads it to choose the colour
     * type, so both must run for the same image.
     */
    public static boolean paletted;
    public static int candidateCount;
    /**
     * Edges of trigger objects found in the dash path by measureDash; only the first
     * candidateCount entries are valid.
     */
    public static short[] candidateX;
    public int turnThreshold = 10;
    /**
     * Shared scratch boxes for the hit and movement tests. Every test overwrites them, so a test
     * must not call another test while it still needs their contents.
     */
    public static short[] frameBox;
    public static short[] boundsBuffer;
    public static short[] selfRect;
    public static short[] boxMinA;
    public static short[] boxMaxA;
    public static short[] boxMinB;
    public static short[] boxMaxB;
    public static short[] selfBoxStart;
    public static short[] selfBoxEnd;
    public static short[] moverCenter;
    public static short[] otherCenter;
    public static int animFrame;
    /**
     * Stage read by the runner built in the constructor: 0 loads resources and 1 runs the script
     * engine.
     */
    public int runStage;
    /**
     * Mover geometry captured by prepareMove and read by clipMove: box edges in pixels and in
     * tiles, offsets inside the edge tiles, and the centre tile used for the scan line.
     */
    public int[] pixelBounds = new int[4];
    public int[] tileBounds = new int[4];
    public int[] tileOffsets = new int[4];
    public int[] tileOrigin = new int[2];
    /**
     * clipMove state: the nearest tile row or column found blocked, and the direction being
     * scanned; scanBlocked updates both.
     */
    public int scanEdge;
    public int scanDir;
    /**
     * Whether the low and high sides beside the mover are still free. clipMove starts both true
     * and scanBlocked clears a side when it meets a wall, which decides whether a slide is
     * possible.
     */
    public boolean[] sideBlocked = new boolean[2];
    /**
     * Half sizes and centres of the two boxes, filled in by adjustForCollision to measure how far
     * they overlap across the direction of travel.
     */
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
        // Of the fonts requested, only face 0, style 0, size 8 (small) is kept. fontOffset is its
        // height and rowHeight the width of one CJK glyph, which the menus use as a character cell
        // width.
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
        saveSlot = -1;
        waitAction = -1;
        waitDone = false;
        activeSprites = new Sprite3[3];
        activeCount = 0;
        restartRequested = false;
        needsReset = false;
        pauseRequested = false;
        PressedTime = new long[19];
        HeldTime = new long[19];
        key = 0;
        prekey = 0;
        currentKey = 0;
        skipMusicStop = false;
        musicVolume = 0;
        musicEnabled = true;
        currentMusic = -1;
        chapterNames = new String[]{
                "虎牢", "官渡", "许都", "新野", "江夏", "荆州",};
        warpPoints = new int[][]{
                {0, 80, 140, 3, 1},
                {9, 70, 330, 3, 2},
                {18, 250, 280, 3, 1},
                {27, 190, 320, 1, 2},
                {36, 285, 320, 1, 1},
                {45, 250, 280, 3, 2}};
        textTable = null;
        pendingMusic = 0;
        chapterCount = 0;
        roomChapter = 0;
        roomIndex = 0;
        respawnRoom = 0;
        skipTitle = false;
        followSpeed = 4;
        random = new Random();
        gameMenuOpen = false;
        systemMenuOpen = false;
        worldMapOpen = false;
        inMenu = false;
        choiceMenuOpen = false;
        chapterMenuOpen = false;
        easyMode = false;
        forceNextAction = false;
        keyConsumed = false;
        inPlot = false;
        onTitleMenu = true;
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
        fieldDirty = true;
        effectSpawner = new EffectSpawner();
        showOverlay = false;
        unitSpriteIds = new short[5];
        unitSpriteCapacity = 5;
        pendingLevels = new int[2];
        pendingSlot = 200;
        int[] codeList = {
                2001, 1011, 3001, 2001, 3009, 1012};
        dropSlots = new short[20];
        dropSlotCount = 0;
        actionPending = true;
        actionLocked = false;
        dashing = false;
        advancedUnlocked = false;
        wushuangActive = false;
        skillDuration = 5000L;
        mapChangePending = false;
        nextHeroHidden = false;
        weaponBanks = new byte[][]{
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
        savedStats = new int[6];
        latestVersion = -1;
        loaderSlots = new int[]{-1, -1};
        transitionLengths = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        randomTransition = true;
        transitionStyle = -2;
        TR_DURATION = 16;
        TR_STEP = 1;
        transitionColor = -16777216;
        inTransition = false;
        idleFrames = 0;
        loadingVisible = true;
        dialogTimer = 0;
        dialogWidth = 0;
        dialogActive = false;
        menuOpen = false;
        hideUi = false;
        menuLocked = false;
        dialogPending = false;
        dialogLines = new Vector();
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
        // Every layer starts unused: no image, static mode 1, direction 2.
        slotData = new int[][]{
                {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2},
                {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2},
                {0, 0, -1, 1, 2}, {0, 0, -1, 1, 2}};
        slotNames = new String[]{
                "/move_0.png", "/move_1.png"};
        slotTotal = 5;
        slotImages = new Image[slotTotal];
        slotsInUse = 0;
        resourceStream = null;
        pngSignatureHigh = -1991225785;
        pngSignatureLow = 218765834;
        ihdrChunkType = 1229472850;
        paletted = true;
        frameBox = new short[4];
        boundsBuffer = new short[4];
        selfRect = new short[4];
        boxMinA = new short[2];
        boxMaxA = new short[2];
        boxMinB = new short[2];
        boxMaxB = new short[2];
        selfBoxStart = new short[2];
        selfBoxEnd = new short[2];
        moverCenter = new short[2];
        otherCenter = new short[2];
        animFrame = 0;
    }

    /**
     * Sets up the singleton, the enhance and dialog screens, the title menu layout and the
     * projectile launcher. phase already starts at 18, so the first frames show the splash.
     */
    public GameCanvas() {
        // Built and dropped: this task runner is never started
        new Runnable() {
            private void yieldThread() {
                Thread.yield();
            }

            public final void run() {
                // Stage 0 loads resources. Stage 1 runs ten interpreter steps unless the active
                // script is stopped, and otherwise yields.
                switch (GameCanvas.this.runStage) {
                    case 0:
                        GameCanvas.this.initResources();
                        break;
                    case 1:
                        if (scriptEngine != null && !isScriptStopped(activeScript)) {
                            scriptEngine.run(10);
                            return;
                        }
                        yieldThread();
                        return;
                    default:
                        break;
                }
            }
        };

        // Published first so that getInstance works for everything created below and for image
        // loading.
        instance = this;
        statApplier = StatApplier.getInstance();

        this.enhanceScreen = new EnhanceScreen();
        dialogScreen = new DialogScreen(this);
        // init runs once DialogScreen exists; ensureEnhanceScreen repeats it whenever a menu
        // opens.
        this.enhanceScreen.init();

        // Reads the shop config, loads the splash images and lays out the title menu. This has to
        // happen before the splash phase, which reads splashImages.
        setupItems();

        // Makes the first paint record the untranslated origin that applyShake returns to.
        this.needOrigin = true;

        SceneManager.createScenes();

        // The launcher is pushed as a scene and also kept as projectiles, which spawnUnits, the
        // enemy AI and performAction fire through.
        launcher = new Launcher();
        SceneManager.push(launcher);
        projectiles = launcher;

        dialogScreen.loadGlyphData();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    // How long the current splash image stays on screen, in milliseconds
    private static int frameDuration() {
        // Past the last splash image it falls back to two seconds. Example: splashSeconds[0] = 3
        // gives a 3000 ms hold.
        if (imageIndex < imageCount) {
            return splashSeconds[imageIndex] * 1000;
        }
        return 2000;
    }

    /**
     * Builds the splash images and the title menu layout. Rows 0..3 stay fixed, link rows follow
     * them, and exit moves down one place per link row. Example: itemSet 2 gives seven rows, with
     * links at 4 and 5 and exit at 6.
     */
    private void setupItems() {
        ShopDialog.loadConfig();

        this.splashImages = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            this.splashImages[i] = loadImage(imageNames[i]);
        }

        itemCount = 5 + itemSet;
        if (itemSet == 1) {
            ITEM_START = 0;
            ITEM_SETTINGS = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_URL_ONE = 4;
            ITEM_EXIT = 5;
            ITEM_CONTINUE = 6;
            // nextMoreLabel runs once per link row, so the one-shot flags are used up in row
            // order.
            itemTypes = new byte[]{0, 1, 2, 3, nextMoreLabel(), 4};
        } else if (itemSet == 2) {
            ITEM_START = 0;
            ITEM_SETTINGS = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_URL_ONE = 4;
            ITEM_URL_TWO = 5;
            ITEM_EXIT = 6;
            ITEM_CONTINUE = 7;
            itemTypes = new byte[]{0, 1, 2, 3, nextMoreLabel(), nextMoreLabel(), 4};
        } else if (itemSet == 4) {
            ITEM_START = 0;
            ITEM_SETTINGS = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_URL_ONE = 6;
            ITEM_URL_TWO = 7;
            ITEM_EXIT = 8;
            ITEM_CONTINUE = 9;

            itemTypes = new byte[]{0, 1, 2, 3, nextMoreLabel(), nextMoreLabel(), nextMoreLabel(), nextMoreLabel(), 4};
        } else {
            ITEM_START = 0;
            ITEM_SETTINGS = 1;
            ITEM_HELP = 2;
            ITEM_ABOUT = 3;
            ITEM_EXIT = 4;
            ITEM_CONTINUE = 5;
            itemTypes = new byte[]{0, 1, 2, 3, 4};
        }
    }

    /**
     * Returns the first set label flag and clears it, so the next link row gets the next flag;
     * with none set, every row gets 6.
     */
    private static byte nextMoreLabel() {
        if (useMoreLabel7) {
            useMoreLabel7 = false;
            return 7;
        }
        if (useMoreLabel8) {
            useMoreLabel8 = false;
            return 8;
        }
        if (useMoreLabel5) {
            useMoreLabel5 = false;
            return 5;
        }
        if (useMoreLabel9) {
            useMoreLabel9 = false;
            return 9;
        }
        if (useMoreLabel10) {
            useMoreLabel10 = false;
            return 10;
        }
        return 6;
    }

    /**
     * Game loop. Each pass runs ten script steps, repaints synchronously, applies a pending map
     * change, may force a garbage collection, starts pending music and then yields until 34 ms
     * after the frame began, which caps the rate at about 29 frames per second.
     */
    public final void run() {
        while (running) {
            if (paused) {
                Thread.yield();
            } else {
                // Scripts run before painting, so the frame shows whatever they changed.
                if ((scriptEngine != null) && (!isScriptStopped(activeScript))) {
                    scriptEngine.run(10);
                }
                gameTime = System.currentTimeMillis();
                // End of this frame's 34 ms budget.
                long l2 = gameTime + 34L;

                repaint();
                serviceRepaints();
                // The map is swapped after painting, so changeMap never runs in the middle of a
                // paint that reads the map.
                if (mapChangePending) {
                    changeMap();
                }
                // Garbage collection is forced at most once every five seconds during gameplay,
                // and only when free memory is under a quarter of the heap.
                if ((System.currentTimeMillis() - lastGcTime > 5000L) &&
                        (phase == PHASE_GAMEPLAY)) {
                    if (Runtime.getRuntime().freeMemory()
                            < Runtime.getRuntime().totalMemory() * 1L
                            / 4L) {
                        lastGcTime = System.currentTimeMillis();
                        System.gc();
                        sleepMillis(10);
                    }
                }
                // Music starts here, on the loop thread, because requestMusic only raises a flag.
                startPendingMusic();
                while (System.currentTimeMillis() < l2) {
                    Thread.yield();
                }
                frameTicks += 1L;
                frameCount += 1;
                // While a shop refresh is flagged, the shop dialog is redrawn every frame from the
                // loop.
                if (ShopDialog.refreshFlag) {
                    ShopDialog.drawDialog();
                }

                // Splash: paint once more, hold for the image's duration, then step to the next
                // image; after the last one the music prompt (phase 23) follows.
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
        // Leaving the loop shuts the MIDlet down; only exitGame clears running.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Sleep that swallows interruption; used for short pauses after garbage collection and between
     * transition frames.
     */
    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
        }
    }

    private static void exitGame() {
        running = false;
    }

    /**
     * Freezes the field before a menu opens. In gameplay the hero is reset to standing, facing
     * down, and each enemy is given the action numbered by its level field, with buffs restarted
     * and effects hidden, so nothing moves behind the menu.
     */
    private void enterMenuScreen() {
        inMenuScreen = true;
        EnhanceScreen.getInstance().prepareView();
        switch (phase) {
            case 4:
                clearKeys();
                ensureEnhanceScreen();
                // addHp 0 lifts the -4 lock that attack and level-up animations leave, so
                // playStandAnimation is allowed to run.
                player.addHp = 0;
                player.facing = 1;
                player.kind = player.facing;
                player.resetStatus();
                playStandAnimation();
                for (int i = 0; i < enemyUnits.length; i++) {
                    Combatant unit = enemyUnits[i];
                    unit.setAction(unit.sprite, unit.level, false);
                    unit.beginBuffUpdate();
                    if ((unit.sprite != null) &&
                            (!unit.sprite.drawDisabled)) {
                        unit.hideEffect();
                    }
                }
                break;
        }
    }

    /**
     * Creates the screen again if it was released, and re-runs init every time a menu opens.
     */
    private void ensureEnhanceScreen() {
        if (this.enhanceScreen == null) {
            this.enhanceScreen = new EnhanceScreen();
        }

        this.enhanceScreen.init();
    }

    /**
     * Opens the in-game menu on its first tab and lays out its pages.
     */
    private void openGameMenu() {
        enterMenuScreen();
        gameMenuOpen = true;
        this.enhanceScreen.menuIndex = 0;

        this.enhanceScreen.buildLayouts();
    }

    public final void enterEnhance() {
        enterMenuScreen();

        this.enhanceScreen.openShop();
    }

    /**
     * Easy mode offers only the first chapter, otherwise chapterCount + 1 chapters. Example:
     * chapterCount 2 lists the first three chapter names.
     */
    public static void showChapterSelect() {
        chapterMenuOpen = true;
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

    private void openSystemMenu() {
        enterMenuScreen();
        systemMenuOpen = true;
        fieldDirty = true;
        this.enhanceScreen.menuIndex = 0;
    }

    /**
     * Opens the world map from the field, or closes it by clearing inMenuScreen, worldMapOpen and
     * the text table.
     */
    public final void toggleWorldMap() {
        if (!inMenuScreen) {
            enterMenuScreen();
            worldMapOpen = true;
            initLevelTable();
            this.enhanceScreen.initMapView();
        } else {
            inMenuScreen = false;
            worldMapOpen = false;
            textTable = null;
        }
    }

    /**
     * Opens the loot screen for an object; runChestEvent does the same with the chest flag set and
     * also opens the buy dialog for it.
     */
    private void runSpecialEvent(Sprite3 owner, int kind) {
        enterMenuScreen();
        inMenu = true;
        this.enhanceScreen.onLootPickup(owner, kind, false);
    }

    private static void showNotice(int i) {
        ShopDialog.openPage(i);
    }

    private void runChestEvent(Sprite3 owner, int kind) {
        enterMenuScreen();
        inMenu = true;
        this.enhanceScreen.onLootPickup(owner, kind, true);

        ShopDialog.openBuyDialog(owner, kind);
    }

    /**
     * Switching to another scene script remembers the old number for restorePreviousScript and
     * loads the new file at once; asking for the current number does nothing.
     */
    private void setScriptNumber(int number) {
        if (GameCanvas.scriptNumber != number) {

            previousScriptNumber = GameCanvas.scriptNumber;

            GameCanvas.scriptNumber = number;
            openScript(0);
        }
    }

    /**
     * Reloads the script replaced by the last setScriptNumber and then forgets it, so a second
     * call does nothing.
     */
    public final void restorePreviousScript() {
        if (previousScriptNumber != -1) {

            scriptNumber = previousScriptNumber;

            previousScriptNumber = -1;
            openScript(0);
        }
    }

    /**
     * Wakes the active thread only when it is stopped; without an engine isScriptStopped reports
     * false and this does nothing.
     */
    public static void resumeActiveScript() {
        if (isScriptStopped(activeScript)) {
            resumeScript(activeScript);
        }
    }

    /**
     * False when there is no engine, so callers never resume or wait on an interpreter that does
     * not exist.
     */
    public static boolean isScriptStopped(int script) {
        if (scriptEngine == null) {
            return false;
        }
        return VirtualMachine.isStopped(script);
    }

    private static void resumeScript(int script) {
        scriptEngine.resumeThread(script);
    }

    private static void suspendScript(int script) {
        if (scriptEngine == null) {
            return;
        }
        scriptEngine.suspendThread(script);
    }

    /**
     * Reloads the current scene script (kind 0) or the common script (kind 1); load errors are
     * printed and swallowed.
     */
    public static void openScript(int i) {
        scriptBusy = false;
        try {
            openScriptFile(i, scriptNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the interpreter on first use. Kind 0 suspends and releases the previous scene
     * script, loads SCRIPT_<number>.XSE and leaves it suspended; kind 1 loads the common script,
     * also suspended. Threads only run once startEvent resumes them.
     */
    private static void openScriptFile(int kind, int number)
            throws Exception {
        if (scriptEngine == null) {
            scriptEngine = new VirtualMachine(getInstance());

            scriptEngine.initialize();

            scriptEngine.spawnDefaults();
        }
        if (kind == 0) {
            if (scriptHandles[0] > -1) {
                scriptEngine.suspendThread(scriptHandles[0]);
                VirtualMachine.releaseScript(scriptHandles[0]);
            }
            scriptHandles[0] =
                    scriptEngine.loadScript('/' + "SCRIPT_" + number + ".XSE", 0, 0);

            scriptEngine.suspendThread(scriptHandles[0]);
        } else if (kind == 1) {
            scriptHandles[1] = scriptEngine.loadScript("/COMMON.XSE", 0, 1);

            scriptEngine.suspendThread(scriptHandles[1]);
        }
    }

    /**
     * Hands control to a script function. Kind 0 calls the scene script's function for this slot;
     * kind 1 calls the common script's function and raises eventRunning. The previously active
     * thread is suspended first and the called one becomes active.
     */
    public static void startEvent(int kind, int slot) {
        if (kind == 0) {
            // The event id and the sprite-reset wait are set even when there is no engine.
            Player2.eventId = slot;
            waitAction = -2;
        }
        if (scriptEngine == null) {
            return;
        }
        suspendScript(activeScript);
        if (kind == 0) {
            player.resetStatus();

            activeScript = scriptHandles[0];
            scriptEngine.resumeThread(scriptHandles[0]);
            scriptEngine.callByName(scriptHandles[0], Player2.enemyId(slot));

        } else if (kind == 1) {
            activeScript = scriptHandles[1];
            scriptEngine.resumeThread(scriptHandles[1]);
            scriptEngine.callByName(scriptHandles[1], Player2.bossId(slot));
            eventRunning = true;
        }
    }

    /**
     * Runs a common-script call to completion on the calling thread: the interpreter is stepped
     * ten instructions at a time until onScriptFinished clears eventRunning, then thread 1 is
     * suspended. Nothing is painted while this runs.
     */
    public final void runEvent(int slotId) {
        // the stat rows live in COMMON.XSE, which spawnUnits releases when a room's units are made
        try {
            openScriptFile(1, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startEvent(1, slotId);

        System.out.println("runEvent=========" + slotId);
        while (eventRunning) {
            scriptEngine.run(10);
        }
        scriptEngine.suspendThread(1);
    }

    public final void onScriptFinished() {
        eventRunning = false;
    }

    /**
     * Starts the quest picked from choiceIds: its questGivers row gives the event id (column 0)
     * and the scene script number (column 2), then that script's function for the quest runs.
     */
    private void startChoice(int choice) {
        Player2.eventId = Player2.questGivers[choiceIds[choice]][0];

        setScriptNumber(Player2.questGivers[choiceIds[choice]][2]);
        suspendScript(activeScript);

        activeScript = scriptHandles[0];
        scriptEngine.resumeThread(scriptHandles[0]);

        scriptEngine.callByName(scriptHandles[0], Player2.questId(choiceIds[choice]));
    }

    /**
     * Collects quest entries that are not in state 3, the state updateSlotStates gives locked
     * entries. Two or more open the choice menu, exactly one starts at once, and none falls back
     * to the NPC's plain dialog.
     */
    private void beginChoices(byte[][] entries) {
        this.choiceIds = new byte[entries.length];
        this.choiceCount = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][1] != 3) {
                this.choiceIds[(this.choiceCount++)] = entries[i][0];
            }
        }
        if (this.choiceCount > 1) {
            this.choiceIndex = 0;
            choiceMenuOpen = true;
        } else if (this.choiceCount == 1) {
            startChoice(0);
        } else {
            player.triggerDialog();
        }
    }

    /**
     * Handles keys, then draws. Confirm (left soft key, select or 5) starts the highlighted quest
     * and right soft closes the menu. Down wraps to the first row, but up stops at 0. The panel is
     * rowHeight * 8 + 20 wide and 24 px per row plus 10 high, centred; two rows make it 58 high at
     * y 131.
     */
    private void updateChoiceMenu(Graphics graphics) {
        if (isKeyJustPressed(131072) || isKeyJustPressed(65568)) {
            startChoice(this.choiceIndex);
            this.choiceIndex = 0;
            choiceMenuOpen = false;
        } else if (isKeyJustPressed(262144)) {
            this.choiceIndex = 0;
            choiceMenuOpen = false;
        } else if (isKeyJustPressed(33024)) {
            if (++this.choiceIndex > this.choiceCount - 1) {
                this.choiceIndex = 0;
            }
        } else if (isKeyJustPressed(16388)) {
            if (--this.choiceIndex < 0) {
                this.choiceIndex = 0;
            }
        }
        // Shift binds more loosely than minus, so 240 - w >> 1 is (240 - w) / 2, which centres the
        // box.
        int textAreaWidth = rowHeight * 8 + 20;
        int textAreaHeight = 24 * this.choiceCount + 10;
        int textAreaX = 240 - textAreaWidth >> 1;
        int textAreaY = 320 - textAreaHeight >> 1;
        dialogScreen.drawPanel(graphics, 1, textAreaX, textAreaY, textAreaWidth, textAreaHeight, -1);
        for (int i = 0; i < this.choiceCount; i++) {
            int color = 0;
            if (i == this.choiceIndex) {
                // The highlighted row is drawn in red.
                color = 16711680;
            }
            graphics.setClip(textAreaX, textAreaY, textAreaWidth, textAreaHeight);
            GfxUtil.drawAlignedText(graphics, new StringBuffer().append("<任务>").append(this.choiceIds[i]).toString(), color, 16711680, textAreaX, textAreaY + 8 + i * GfxUtil.fontHeight, textAreaWidth, GfxUtil.fontHeight, 0, 3);
        }
    }

    public static int selectedIndex = 0;
    /**
     * Phase before the last setState.
     */
    public static int previousPhase;
    
    /**
     * shakeCount is the number of frames shaken so far out of shakeLength; applyShake jitters on
     * odd counts.
     */
    public static int shakeCount = 0;
    public static int shakeLength = 0;

    /**
     * Kind of fade running: TRANSITION_IMAGE draws the backdrop, TRANSITION_FADE fills grey, and
     * -1 means none.
     */
    public static int transitionType = -1;
    public static int TRANSITION_IMAGE = 0;
    public static int TRANSITION_FADE = 1;

    /**
     * fadeStep counts up to fadeLength; drawFade stops once they meet.
     */
    public static int fadeStep = 4;
    public static int fadeLength = 4;

    /**
     * Every screen change goes through here. The cursor resets so each screen starts on its first
     * row, and previousPhase remembers where the change came from.
     */
    public static void setState(int newPhase) {
        previousPhase = phase;
        phase = newPhase;
        cursor = 0;
    }

    /**
     * Runs once per frame from the loop's repaint. Key edges are updated first, so every handler
     * in this frame sees the same just-pressed bits, then the work is chosen by phase. Dialogs,
     * soft-key icons, the message bar and the transition overlay are drawn after the phase so they
     * sit on top.
     */
    public final void paint(Graphics g) {
        // First paint only: remember the platform's translation as the shake origin.
        if (needOrigin) {
            needOrigin = false;
            originX = g.getTranslateX();
            originY = g.getTranslateY();
        }

        // Both static Graphics references point at this frame's context; helpers outside paint
        // draw through them.
        screenGraphics = g;
        GameCanvas.g = g;
        
        updateKeyEdges();
        
        // Pause screen after hideNotify. Any key dismisses it, restarts the current music unless a
        // shop refresh is active, and clears the keys; the frame ends there.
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
                    requestMusic(currentMusic);
                }
                clearKeys();
            }
            return;
        }
        
        // Background layers are cleared here, inside paint, once markLoadReady or openMenu has
        // asked for it.
        if (clearPending) {
            clearPending = false;
            for (int i = 0; i < slotsInUse; i++) {
                clearSlot(i);
            }
            slotsInUse = 0;
        }
        
        switch(phase) {
            // Phase 0 loads all resources and music, reads the key store (or defaults), then shows
            // the title intro with music 0.
            case 0:
                initResources();
                initMidi();
                loadFromRecordStore("ZhenII_KeyValue_hytx");
                setState(5);
                requestMusic(0);
                break;
            case 1:
                paintScreen(g, labels[1]);
                handleDeleteConfirmInput();
                break;
            // Slot actions; restoreSavedGame only acts once loadSelectedSlot has marked the save
            // ready.
            case 2:
                paintScreen(g, labels[1]);
                handleSlotActionInput();
                restoreSavedGame();
                clearKeys();
                break;
            case 3:
                // Title menu; an open shop page replaces it completely for this frame.
                onTitleMenu = true;
                if (ShopDialog.refreshFlag) {
                    ShopDialog.paint(screenGraphics);
                    return;
                }

                drawItemList(screenGraphics);
                handleMainMenuInput();
                clearKeys();
                break;
            case 4:
                // Gameplay. The title portrait is released, a closing letterbox finishes first,
                // and the shop overlay, menu screens and choice menu each take priority over the
                // normal field update.
                if (cachedImage != null) {
                    cachedImage = null;
                }
                onTitleMenu = false;
                // Bars left over from a cutscene shrink one pixel per frame over a still scene
                // before play resumes.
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
                // Menus draw over the map, and the wushuang skill is cancelled while one is open.
                if (inMenuScreen) {
                    wushuangActive = false;
                    enhanceScreen.update();
                    updateCamera();
                    drawMap(screenGraphics);
                    enhanceScreen.paint(screenGraphics);
                    break;
                }
                if (choiceMenuOpen) {
                    updateChoiceMenu(screenGraphics);
                    break;
                }
                // Normal field frame: shake, dialog input and hit checks, then handleGameInput
                // runs the frame and reads keys. The HUD is skipped while a transition covers the
                // screen.
                applyShake(screenGraphics);
                DialogScreen.handleInput();
                drawWorld(screenGraphics);
                if (!hideUi) {
                    handleGameInput();
                }
                if (!inTransition) {
                    drawStatusPanel(screenGraphics);
                    dialogScreen.drawState(screenGraphics);
                }
                // Level up plays the hero's action from heroActions row 22, locks actions, shows a
                // notice and grants points; the frame ends early.
                if (!dashing && player.hasLevelUp() && phase == PHASE_GAMEPLAY) {
                    if (Player2.fightingAllowed) {
                        player.playEffect(0, 0, true);
                    }
                    byte frameId = Player2.heroActions[22][0];
                    player.setAction(Sprite3.sprites[Player2.spriteIndex], frameId, true);
                    player.actorList();
                    actionLocked = true;
                    // -4 marks the hero as owned by a one-shot animation; playStandAnimation and
                    // updateBusyState check for it.
                    player.addHp = -4;
                    showWarningDialog("升级", 2);
                    waitAction = -2;
                    player.grantLevelUpPoints();
                    player.clearLevelUp();
                    player.applyItemEffects();
                    player.clearPopups();
                    player.menuBlocked = false;
                    return;
                }
                // A requested pause drops the pending action and the hero's timers once.
                if (pauseRequested) {
                    pauseRequested = false;
                    actionPending = false;
                    player.resetTimers();
                }
                break;
            case 5:
                paintTitleIntro(g);
                handleTitleIntroKeys();
                clearKeys();
                break;
            case 7:
                drawGameOver(g);
                break;
            case 8:
                // Story start: background layers while the intro dialog shows, the fade, then
                // enterStage once the load is ready.
                if (showDialog) {
                    paintSlots(g);
                    updateState(false);
                }
                dialogScreen.updateAndDraw(screenGraphics);
                drawFade(screenGraphics);
                enterStage();
                clearKeys();
                break;
            case 9:
                // Cutscene. The bars grow over the live scene and the script resumes when they
                // reach letterboxMax; after that, updateState drives the script's waits every
                // frame.
                wushuangActive = false;
                applyShake(screenGraphics);
                if (letterboxHeight < letterboxMax) {
                    drawFrame();
                    drawStatusPanel(g);
                    drawLetterbox(screenGraphics, true);
                    if (letterboxHeight >= letterboxMax) {
                        resumeActiveScript();
                    }
                    break;
                }
                updateDialog();
                updateState(true);
                drawLetterbox(screenGraphics, true);
                dialogScreen.updateAndDraw(screenGraphics);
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
                handleKeyMapInput();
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
                // Music prompt shown after the splash.
                drawSoundMenu(screenGraphics);
                handleSoundKeys();
                break;
            case 24:
                drawTitleBackground(screenGraphics, animFrame++);
                clearKeys();
                break;
            default:
                break;
        }

        // Overlays in a fixed order: dialog, soft-key icons, message bar, then the transition on
        // top.
        if (dialogActive) {
            paintDialog(screenGraphics);
        }

        drawTouchControls(screenGraphics);
        drawMessage(screenGraphics);
        paintTransition(screenGraphics);
    }

    /**
     * Called when the hero's death animation ends. With a revive left it spends one, saves the
     * flags store, refills the hero and plays the revive action; otherwise it switches to game
     * over and opens shop page 6.
     */
    private static void handleRecovery() {
        if (savedPartyLevel > 0) {
            savedPartyLevel--;
            saveToRecordStore("SMS_HYTX_ZHENII");
            startGameplay();
            if (Player2.fightingAllowed) {
                player.playEffect(0, 0, true);
            }
            int index = 0;
            byte frameId = Player2.heroActions[22][0];
            player.setAction(Sprite3.sprites[Player2.spriteIndex], frameId, true);
            actionLocked = true;
            player.addHp = -4;
            showWarningDialog("成功复活", 2);
            waitAction = -2;
            player.applyItemEffects();
            player.clearPopups();
        } else {
            setState(7);
            ShopDialog.openPage(6);
        }
    }

    /**
     * Length is doubled because only odd counts jitter: startShake(3) runs six frames and jitters
     * on counts 1, 3 and 5.
     */
    public static void startShake(int frames) {
        shakeCount = 0;
        shakeLength = 2 * frames;
    }

    /**
     * Translates back to the origin recorded on the first paint, undoing last frame's jitter, then
     * on odd counts adds 1..3 px to the right and 4..8 px down.
     */
    private void applyShake(Graphics g) {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(originX - translateX, originY - translateY);
        if (shakeCount % 2 == 1) {
            g.translate(randomRange(1, 3), randomRange(4, 8));
        }

        if (shakeCount < shakeLength) {
            ++shakeCount;
        }
    }

    private static void drawBackdrop(Graphics g) {
        DialogScreen.drawSpriteFrame(g, backgroundMap, 120, 160, 1, 0, false, false);
    }

    /**
     * Restarts a fade of the given number of frames; drawFade moves one step per call.
     */
    public static void startFade(int length, int type) {
        fadeStep = 0;
        fadeLength = length;
        transitionType = type;
    }

    /**
     * Grey fill of 255 - 2 * step, floored at 0: step 10 gives 235, colour 0xEBEBEB. When the
     * steps run out the type returns to -1, which phase 9 checks before calling.
     */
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

    /**
     * Chooses the soft-key icons for the screen. The save and key-map screens show both icons,
     * options, help and about only the right one, and the title menu none. Gameplay shows them
     * only while a menu, plot scene, world map or merchant is open. Any case that breaks out of
     * the switch falls through to the right icon at the end.
     */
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

                if (systemMenuOpen && !ShopDialog.refreshFlag) {
                    if (EnhanceScreen.mode != 8 && !worldMapOpen) {
                        drawSoftKeyIcon(g, 0, 0);
                    }

                    drawSoftKeyIcon(g, 1, 1);
                    return;
                }

                if (worldMapOpen) {
                    break;
                }

                if (inPlot && !ShopDialog.refreshFlag) {
                    drawSoftKeyIcon(g, 0, 0);
                    break;
                }

                if (EnhanceScreen.merchantShopOpen && !ShopDialog.refreshFlag) {
                    if (EnhanceScreen.getInstance().cursor > -1) {
                        drawSoftKeyIcon(g, 0, 0);
                    }

                    drawSoftKeyIcon(g, 1, 1);
                    return;
                }

                if (onTitleMenu) {
                    break;
                }

                if (gameMenuOpen && !ShopDialog.refreshFlag && DialogScreen.kind != 3) {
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

    /**
     * Loads the icon sheet once and draws 19 by 19 cell iconIndex at a bottom corner at y 300;
     * while a game panel is open, both corners move up to y 242 and inward.
     */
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

        if (gameMenuOpen || inPlot || worldMapOpen || EnhanceScreen.merchantShopOpen) {
            y = 242;
            if (side == 0) {
                x = 33;
            } else {
                x = 186;
            }
        }

        Sprite2.drawFrame(g, commandIcon, iconIndex * 19, srcY, 19, 19, 0, x, y);
    }

    /**
     * Draws soft-key words at the bottom corners with anchors 36 (bottom-left) and 40
     * (bottom-right). Type 0 is yes and no, 1 no only, 2 skip, 3 yes only; a negative colour means
     * white.
     */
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

    /**
     * Fills the help and about texts; the help and about input handlers set both back to null on
     * exit.
     */
    private void loadDescriptions() {
        description = "`sH<游戏描述>`d\n\t《真三国之无双战记2》\n真正的三国无双，暴爽连击，万人国战。三国时代历史人物悉数登场。\n真实历史战役模拟，众多各具特色的BOSS等你挑战。\n无双乱舞、攻城战、武将PK。\n\n`sH<特殊功能介绍>`d\n自动使用药品：当主角生命值不足时，系统会自动使用背包内的烤肉为主角恢复生命。\n强化：武器可以通过强化，来增加攻击力和连击数。\n`sH<游戏操作>`d\n左软键：菜单，确定\n右软键：系统，返回\n行走：方向键或数字键2468\n攻击：确认键或5键\n触发对话：确认键或5键\n\n7键：烤肉快捷键\n9键：使用战神之石\n0键：无双快捷键\n*键：任务提示\n#键：小地图快捷键";
        credits = "<游戏名称>\n真三国之无双战记2\n<版本>1.0.0\n\n<开发商>\n示例游戏软件有限公司\n<客服电话>\n000-00000000-000\n<网址>\nwww.game-studio.example\n策划：\n\t策划甲\n\t策划乙\n美术：\n\t美术甲\n\t美术乙\n程序：\n\t程序甲\n测试：\n\t测试甲\n\t测试乙\n\t测试丙\n监制：\n\t监制甲";
    }

    /**
     * randomRange includes both ends, so 0..length-1 covers every tip.
     */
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
        return tips[randomRange(0, tips.length - 1)];
    }

    /**
     * Picks one hint for the scrolling notice bar.
     */
    private static String getRandomHint() {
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
        return hints[randomRange(0, hints.length - 1)];
    }

    /**
     * True when no game or system menu, pause request or game over is active.
     */
    public static boolean isIdle() {
        return !gameMenuOpen && !systemMenuOpen && !pauseRequested && phase != 7;
    }

    /**
     * Keys are ignored until paintTitleIntro marks the intro done. The first press then opens the
     * title menu and reloads the loader store so the slot picker shows current levels.
     */
    private static void handleTitleIntroKeys() {
        if (anyKeyJustPressed() && titleIntroShown) {
            setState(3);
            clearKeyState();
            loadFromRecordStore("ZhenII_Loader_hytx");
        }
    }

    /**
     * Ignored during transitions. Up and down wrap. Start and continue both open the slot picker
     * on the first slot; settings enters options at its first level (cursor -1); help and about
     * load their texts; link rows stop the loop before asking the platform to open the address;
     * exit stops the loop.
     */
    private void handleMainMenuInput() {
        if (inTransition) {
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
                slotChoiceIndex = 0;
                setState(12);
                clearKeyState();
                return;
            }
            
            if (cursor == ITEM_CONTINUE) {
                saveSlot = 0;
                slotChoiceIndex = 0;
                setState(12);
                clearKeyState();
                return;
            }

            if (cursor == ITEM_SETTINGS) {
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
                        // running is cleared first; platformRequest errors are swallowed and the
                        // loop still ends.
                        exitGame();
                        Midlet.instance.platformRequest(urlOne);
                        return;
                    }

                    if (cursor == ITEM_URL_TWO) {
                        exitGame();
                        Midlet.instance.platformRequest(urlTwo);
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

    /**
     * At cursor -1, left and right change music volume by one within 0..8, and raising it also
     * switches music on; right soft saves the key store and returns to the title. Each change
     * calls requestMusic so the new level is heard at once.
     */
    private static void handleOptionsInput() {
        if (cursor == -1) {
            if (isKeyJustPressed(4112)) {
                if (saveSlot == 0) {
                    musicVolume--;
                    if (musicVolume < 0) {
                        musicVolume = 0;
                    }
                    
                    requestMusic(currentMusic);
                    return;
                }
            } else if (isKeyJustPressed(8256)) {
                if (saveSlot == 0) {
                    musicEnabled = true;
                    if (musicVolume < 8) {
                        musicVolume++;
                        requestMusic(currentMusic);
                        return;
                    }
                }
            } else if (isKeyJustPressed(262144)) {
                cursor = 0;
                saveSlot = 0;
                saveToRecordStore("ZhenII_KeyValue_hytx");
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

    private static void applyOptions() {
        requestMusic(currentMusic);
    }

    /**
     * Two-level key editor. At cursor -1 the arrows move saveSlot over the 3 by 4 keypad grid with
     * wrap-around: from 5 (row 1, last column) right goes to 3, and from 10 (last row) down goes
     * to 1. Confirm moves to the action list, where up and down pick action 0..11 and confirm
     * binds keyBits[saveSlot] to it.
     */
    private void handleKeyMapInput() {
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

            // Right soft saves the bindings and returns to options.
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
                setKeyCode(cursor, keyBits[saveSlot]);
                cursor = -1;
                return;
            }

            if (isKeyJustPressed(262144)) {
                cursor = -1;
            }
        }

    }

    /**
     * Only the right soft key does anything: it clears the dialog, drops both texts and returns to
     * the title menu.
     */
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

    /**
     * Left and right move a wrapping cursor over saveSlot entries; right soft leaves the same way
     * as the about screen.
     */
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

	public static String pnedTitle = "";

	public static byte[] attrRecords = new byte[5];

	public static int currentIndex = 0;

	/**
	 * Wait action 6 ends once progressStep reaches progressLimit.
	 */
	public static int progressStep = 4;

   	public static int progressLimit = 4;

	// 选中的存档栏的索引号
	private static int slotChoiceIndex;

	// 关卡表
	public static String[][] levelTable;

	// 地图瓦片数据
	private static byte[] mapTileData;

	// 地图特殊属性
	private static byte[] mapAttrData;

	// 重叠瓦片图像的列数
	private static int paColumns;

	// the X coord. of a starting point
	private static int startX;

	// the Y coord. of a starting point
	private static int startY;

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

	// 当前激活的精灵
	public static Sprite3 activeSprite;

	public static int savedStrength;

	public static int savedSpirit;

	/**
	 * Above 0, scenes draw the background layers instead of the tile map and sprites.
	 */
	public static int poster;

	// 删除存档的确认选项
	private boolean confirmDelete;

	/**
	 * 存档栏选择界面的按键响应
	 */
	private static void handleSlotInput() {
		// 上键或2键
		if (isKeyJustPressed(16388)) {
			// Up and down wrap between the two slots; confirm opens the slot action menu and right
			// soft returns to the title.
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
				clearKeyState();
				setState(3);
				cursor = 0;
			}
		}
	}

	/**
	 * 存档操作菜单的按键响应
	 */
	private void handleSlotActionInput() {
		// Two entries: 0 loads the slot (or starts a new game on an empty one), 1 asks to delete
		// it. Right soft returns to the slot picker.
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
				// Deletion starts on "no".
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
	private void handleDeleteConfirmInput() {
		// Up or down flips between yes and no. Confirm deletes the chosen slot only on yes, shows
		// a notice and reloads the loader store so the picker shows the slot as empty; either way
		// it returns to the picker.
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
				showDialog("删除成功", 1, 0);
				loadFromRecordStore("ZhenII_Loader_hytx");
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
		// An existing save first resets to new-game defaults, then overwrites them from the store
		// and marks the load ready; restoreSavedGame finishes the job on the next frame of phase
		// 2. An empty slot starts a new game instead. The flags store is read in both cases.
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
			loadFromRecordStore(name);
			markLoadReady();
		} else {
			startNewGame();
		}
		loadFromRecordStore("SMS_HYTX_ZHENII");
	}

	/**
	 * 游戏进行中的按键响应
	 */
	private void handleGameplayKeys() {
		// Arrow presses are swallowed here because handleInput has already moved the hero. Left
		// soft opens the game menu unless the hero is busy; right soft opens the system menu.
		if (phase != PHASE_GAMEPLAY) {
			return;
		}
		if (dashing) {
			return;
		}
		if (hideUi) {
			return;
		}
		if (inTransition) {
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
			if (inTransition) {
				return;
			}
			if (player.menuBlocked) {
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
	 * The frame is simulated first and menu keys read afterwards, so a menu opens over an already
	 * updated frame.
	 */
	private void handleGameInput() {
		runFrame();
		handleGameplayKeys();
	}

	/**
	 * 添加地图精灵
	 */
	public static void addSprite(Sprite3 sprite) {
      // Holds at most three walkers; extra sprites are dropped silently.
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
      // Removing from the middle shifts the rest left so the list stays packed; removing the last
      // entry just clears it.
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
		// False only during cutscenes (phase 9).
		return phase != 9;
	}

	/**
	 * 绘制letterbox黑幕
	 */
	private void drawLetterbox(Graphics g, boolean growing) {
      // Bars are drawn at the current height and then moved by one pixel: growing stops at
      // letterboxMax and shrinking at 0.
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, this.letterboxHeight);
      g.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
      if(growing) {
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
	   // Scene without HUD: background layers when a poster is set, otherwise the tile map and
	   // sprites at the camera.
	   updateCamera();
      if(poster > 0) {
		  paintBackgroundSlots(screenGraphics);
      } else {
		  drawMapView(cameraX, cameraY);
    	  Renderable.renderAll(screenGraphics, cameraX, cameraY);
      }
   }

	/**
	 * 重置屏幕
	 */
   public final void resetScreen() {
	   // Suspends the script and drops the bars to 0, so phase 9 grows them again and resumes the
	   // script when they are full.
	   suspendScript(activeScript);
      this.letterboxHeight = 0;
   }

	/**
	 * 推进当前等待中的场景动作，完成后继续执行脚本
	 */
    private void updateState(boolean drawScene) {
      // Cutscene step: optionally draws the scene, then advances whatever waitAction names. When
      // that wait is done it is cleared and the script resumes.
      if(drawScene) {
    	  updateCamera();
         if(poster > 0) {
			 paintBackgroundSlots(screenGraphics);

            // A poster scene skips both the sprites and the wait handling for this frame.
            return;
         }

         drawMapView(cameraX, cameraY);

         if(player != null) {
            player.resetCombo();
         }

	 Renderable.renderAll(screenGraphics, cameraX, cameraY);
      }

      switch(waitAction) {
      // -2 is set when a scene event starts and after level-up or revive; the first cutscene frame
      // then puts the hero and enemies back to standing.
      case -2:
         if(drawScene) {
            resetAllSprites();
         }

         waitAction = -1;
         break;
      case 0:
    	  activeSprite.advanceFrame();
    	  if(activeSprite.finished) {
            waitDone = true;
         }
      	 break;
      case 1: {
         int x = clampValue(targetPosX, rangeMinX, rangeMaxX);
         int y = clampValue(targetPosY, rangeMinY, rangeMaxY);
         if(cameraX == x && cameraY == y) {
            waitDone = true;
         }
         break;
      }
      case 2:
         // Each walker moves toward (path[0], path[1]) by at most path[2] px per axis per frame.
         // Example: x 100 toward 110 at speed 4 goes 104, 108, 110. On arrival it leaves the list,
         // and the hero or a fighter takes its stand pose.
         for(int i = 0; i < activeCount; ++i) {
            Sprite3 sprite = activeSprites[i];
            if(sprite.path[0] == sprite.posX && sprite.path[1] == sprite.posY) {
               removeSprite(i);
               if(sprite.equals(player.actor)) {
                  player.setPosition(sprite.posX, sprite.posY);
                  actionPending = false;
                  playStandAnimation();
               } else if(sprite.fighter != null) {
                  sprite.fighter.setPosition(sprite.posX, sprite.posY);
                  sprite.setAction(4 + sprite.fighter.facing, true);
               } else {
                  refreshPlayerAnimation(sprite);
               }
            }

            // 每帧向目标点移动最多path[2]
            sprite.posX = clampValue(sprite.path[0], sprite.posX - sprite.path[2], sprite.posX + sprite.path[2]);
			sprite.posY = clampValue(sprite.path[1], sprite.posY - sprite.path[2], sprite.posY + sprite.path[2]);
         }

         // The wait ends when every walker has arrived.
         if(activeCount <= 0) {
            waitDone = true;
         }
         break;
      case 3:
         if(!menuOpen) {
            waitDone = true;
         }
         break;
      case 4: {
         Sprite3 sprite = Sprite3.sprites[waitSpriteIndex];
         if(sprite.finished || sprite.disabled) {
            waitDone = true;
         }
         break;
      }
      case 5:
         if(shakeCount >= shakeLength) {
            waitDone = true;
         }
         break;
      case 6:
         if(progressStep >= progressLimit) {
            waitDone = true;
         }
      }

      if(waitDone) {
         waitAction = -1;
         resumeActiveScript();
      }
   }

	/**
	 * 重置英雄状态，并让带有敌人索引的备用精灵的敌人重新进入当前朝向的状态
	 */
   private static void resetAllSprites() {

		// addHp 0 lifts the animation lock so the stand pose can play.
		if(player != null) {
			player.addHp = 0;
			player.expForLevelCalc = false;
			player.resetCombo();
			playStandAnimation();
		}

		for(int i = 0; i < Sprite3.spareCount; ++i) {
				if(Sprite3.spareSprites[i].overlayIndex >= 0) {
					Combatant enemy;
					(enemy = enemyUnits[Sprite3.spareSprites[i].overlayIndex]).startStanding(enemy.facing);
				}
		}
   }

	/**
	 * 处理场景绘制
	 */
	private void paintScene(Graphics g) {
		// Outside transitions it updates contacts, runs the hit checks, draws the HUD and, in the
		// rooms that have one, the ambient overlay; during a transition only the map and sprites
		// are drawn.
		if (!inTransition) {
			updateTouching();
			drawWorld(g);
			drawStatusPanel(g);
			if (showOverlay) {
				effectSpawner.draw(g, getAmbientFrames(), cameraX, cameraY);
				return;
			}
		} else {
			updateCamera();
			drawMapView(cameraX, cameraY);
			Renderable.renderAll(screenGraphics, cameraX, cameraY);
		}
	}

	/**
	 * 用半透明颜色覆盖全屏
	 */
   private static void drawTintedScreen(Graphics g, int color) {
      // Forces the alpha byte to 0x80 on the given colour before filling the whole screen.
      Sprite2.setFullClip(g);
      GfxUtil.fillRect(g, 0, 0, 240, 320, color | -2147483648);
   }

	/**
	 * 背景填充纯色
	 */
   private static void fillScreen(Graphics g, int color) {
      Sprite2.setFullClip(g);
      g.setColor(color);
      g.fillRect(0, 0, 240, 320);
   }

	/**
	 * 用纯色填充矩形
	 */
   private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      Sprite2.setFullClip(g);
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

	/**
	 * 重新开始当前关卡
	 */
   private void restartLevel() {
	   // Restores the previous scene script, clears menus and dialogs, refills the hero and queues
	   // a map change to the respawn room with the current music.
	   restorePreviousScript();
      menuOpen = false;
      hideUi = false;
      DialogScreen.clearState();
      player.addHp = 0;
	  resetPlayerState();
      needsReset = false;
	  player.resetCombo();
      player.clearBuffs();
      player.fillStats();
      enterMap(respawnRoom, -1, -1, (short)currentMusic,
    		  false, false);
   }

	/**
	 * 关卡地图绘图
	 */
	private void drawGameOver(Graphics g) {
		// Draws the frozen field. A revive left returns to gameplay through handleRecovery; with
		// none and no shop page open, the level restarts at the respawn room.
		updateCamera();
    	drawMapView(cameraX, cameraY);
    	Renderable.renderAll(g, cameraX, cameraY);
       if(ShopDialog.refreshFlag) {
    	   ShopDialog.paint(g);
       } else if(savedPartyLevel > 0) {
          setState(4);
          handleRecovery();
       } else {
          needsReset = true;
       }
       
       if(needsReset) {
          restartLevel();
          setState(PHASE_GAMEPLAY);
       }

    }

	/**
	 * Start gameplay.
	 */
   public static void startGameplay() {
      // Refills the hero and starts the action in heroActions row 24 at the current gameTime.
      menuOpen = false;
      hideUi = false;
	  DialogScreen.clearState();
      player.addHp = 0;
	  resetPlayerState();
	  player.resetCombo();
      player.clearBuffs();
      player.fillStats();
      player.time = gameTime;
      byte frame = Player2.heroActions[24][0];
	  player.setAction(Sprite3.sprites[Player2.spriteIndex], frame, true);
   }

	/**
	 * 开始新游戏
	 */
   private void initNewGame() {
      // Starting inventory in groups of five. The first group {0, 1000, 7, -1, 1} puts category 1
      // item 0 at level 7 in slot 0 with count 1. The common script is then loaded, the hero
      // created or reset, and the enhance screen reset.
      itemSlotData = new short[]{0, 1000, 7, -1, 1, 1, 2000, 1, -1, 1, 2, 3000, 1, -1, 1, 7, 1, 0, -1, 20, 8, 3, 0, -1, 3, 9, 5000, 0, -1, 0, 10, 5001, 0, -1, 0, 11, 5002, 0, -1, 0, 12, 1000, 7, -1, 1, 20, 2000, 1, -1, 1, 24, 3000, 1, -1, 1};
      bonusData = new short[]{0};
	  clearKeyState();
	  ItemData.initTables();

      try {
    	  openScriptFile(1, -1);
      } catch (Exception e) {
    	  e.printStackTrace();
      }

	  ensurePlayer();
	  player.resetPlayer();
	  this.enhanceScreen.init();
   }

	/**
	 * 关卡开始时加载资源并播放音乐
	 */
   private void setupStage() {
	  // Loads the stage assets, builds the first room and its sprites, and queues music 1.
	  loadImages();
	  initMap();
	  initMapSprites();
      requestMusic(1);
   }

	/**
	 * 标记读档完成
	 */
   private static void markLoadReady() {
	   // Marks the save as ready for restoreSavedGame and asks paint to clear the background
	   // layers.
	   screenStates[3] = 2;
      clearPending = true;
   }

	/**
	 * 标记读档完成并切换界面
	 */
   public static void openMenu() {
	   // Same as markLoadReady, then starts a covering transition and the active script.
	   screenStates[3] = 2;
      clearPending = true;
	  startTransition(false);
	  scriptEngine.startScript(activeScript);
   }

	/**
	 * 游戏故事模式的启动
	 */
   private void enterStage() {
      // Runs once the intro load is ready: builds the stage, applies inventory and stats, enters
      // gameplay with a reveal transition and starts scene event 1, whose thread is then suspended
      // until a trigger resumes it.
      if(screenStates[3] == 2) {
         setupStage();
         applyItemSlots(itemSlotData);
		  player.resetQuickSlots();
		  player.applyItemEffects();
		  player.fillStats();
		  player.initEffectActor();
         setState(PHASE_GAMEPLAY);
		  startTransition(true);
		  startEvent(0, 1);
		  suspendScript(scriptHandles[0]);
      }

   }

	/**
	 * 恢复故事模式保存的游戏
	 */
   private void restoreSavedGame() {
      // Rebuilds the level from a loaded save. initMap resets chapterCount, so the saved value is
      // kept across the call. Saved hp, mana, level, stats, gold, kills and experience are
      // applied, easy mode follows chapter 0, both script handles are reset and the scene script
      // reloaded before entering the respawn room with music 1.
      if(screenStates[3] == 2) {
         loadImages();
         menuOpen = false;
         hideUi = false;
         int savedChapter = chapterCount;
		 initMap();
         chapterCount = savedChapter;
         applyItemSlots(itemSlotData);
		 player.resetQuickSlots();
		  player.hp = savedHp;
		  player.defense = savedMp;
		  player.heroLevel = savedStats[0];
		  player.setBase(savedStats[1], savedStats[2], savedStats[3]);
		  player.gold = savedStats[4];
		  player.totalKills = savedStats[5];
		  player.expTotal = savedExp;
		  player.applyItemEffects();
		  player.initEffectActor();
         if(chapterCount == 0) {
        	 easyMode = true;
         } else {
        	 easyMode = false;
         }

		 Player2.fightingAllowed = false;
		  player.lastMessage = savedLastMessage;
         savedLastMessage = null;
         setState(PHASE_GAMEPLAY);

         try {
			 scriptHandles[0] = -1;
			 scriptHandles[1] = -1;
			 openScriptFile(0, scriptNumber);
         } catch (Exception e) {
         }

         currentMusic = 1;
		  enterMap(respawnRoom, -1, -1, (short)currentMusic, false, false);
      }
   }

	/**
	 * 按每5个一组的数据设置英雄的物品栏
	 * @param data 槽号、物品编号、等级、位置、数量
	 */
   private static void applyItemSlots(short[] data) {
	   // Each group of five sets one slot: a negative item clears it, otherwise the code is split
	   // into category and id. Example: 2000 gives category 2, id 0.
	   int length = data.length;
      for(int i = 0; i < length; i += 5) {
    	  short slot;
         player.currentSlot = slot = data[i];
         short itemId;
         if((itemId = data[i + 1]) > -1) {
            short itemLevel = data[i + 2];
            short itemSlot = data[i + 3];
            player.addItemSlot(itemId / 1000, itemId % 1000);
            player.itemSlots[slot].setLevel(itemLevel);
            player.itemSlots[slot].setSlot(itemSlot);
            player.itemSlots[slot].setCount((byte)data[i + 4]);
         } else {
        	 player.itemSlots[slot] = null;
         }
      }

   }

	/**
	 * 脱离出游戏前台运行的方法
	 */
   public final void hideNotify() {

	   // Stops music and shows the pause screen when the app loses focus, unless a shop page is
	   // refreshing.
	   if(ShopDialog.refreshFlag) {
		return;
	   }

		stopMusic();
    	GameCanvas.paused = true;
    	pauseScreen = true;
    	fieldDirty = true;
   }

	/**
	 * 重启游戏前台运行的方法
	 */
	public final void showNotify() {
		// Only resumes the loop; the pause screen stays until a key is pressed.
		paused = false;
	}

	/**
	 * 更新每个按键的新按下状态
	 */
	private static void updateKeyEdges() {
		// Bits that are down now and were not at the last call. Example: key 0b101 with prekey
		// 0b001 gives 0b100. Called once at the start of each paint.
		currentKey = key & (~prekey);
		prekey = key;
	}

	/**
	 * 按键交互相应
	 */
	public final void keyPressed(int keyCode) {
		// 转换键值
		int mask = keyCodeToMask(keyCode);
		// 按下的键暂时记住
		key |= mask;
		// 记录该按键与上次按下之间的间隔
		int bit = bitIndex(mask);
		// Frames since the previous press of the same key, such as for double taps. Unmapped keys
		// give mask 0, whose index 0 is shared with digit 0.
		HeldTime[bit] = frameTicks - PressedTime[bit];
		// 记录最后按下的timing
		PressedTime[bit] = frameTicks;
	}

	/**
	 * 放开键值
	 */
	public final void keyReleased(int keyCode) {
		// 转换键值
		int mask = keyCodeToMask(keyCode);
		// 松开的键清除
		key &= (~mask);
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
		// Held or newly pressed; a press released within the same frame still counts, which the
		// attack key relies on.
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
	private static int keyCodeToMask(int keyCode) {
		switch(keyCode) {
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
	 * 从/sd.hy读取音乐数据，更新musicData
	 */
	private static void loadMidiResources() {
        try {
        	DataInputStream stream = new DataInputStream("/sd.hy".getClass().getResourceAsStream("/sd.hy"));
        	short musicCount = readShort(stream);
            int[] musicIndexLength = new int[musicCount + 1];

            for(int i = 0; i <= musicCount; ++i) {
                musicIndexLength[i] = readInt(stream);
            }

            musicData = new byte[musicCount][];

            for(int i = 0; i < musicCount; ++i) {
                int length = musicIndexLength[i + 1] - musicIndexLength[i];
                musicData[i] = new byte[length];
                stream.read(musicData[i], 0, length);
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
			currentMusic = slot;
		}

		// the music is off at a whole
		if(!musicEnabled) {
			return;
		} else {
			stopMusic();
		}

		// 音量为0时不播放
		if(musicVolume == 0) {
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
					musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(musicData[currentMusic]), "audio/midi");
					musicPlayer.prefetch();
					switch(musicVolume) {
					case 0:
						break;
					default:
						setMusicVolume(musicVolume * 12);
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

            loadTileSheets(startX, startY);
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            tileSize = 16;
			tileSizeY = 16;
            tileShift = bitIndex(tileSize);
            tileSheetColumns = tileSheet.getWidth() >> tileShift;
            overlayColumns = overlaySheet.getWidth() >> tileShift;
            mapTileData = new byte[mapWidth * mapHeight * 2];
            mapAttrData = new byte[mapWidth * mapHeight];
            stream.readFully(mapTileData);
            stream.readFully(mapAttrData);
            // the dash (measureDash) reads the same attribute layer as collisionMap
            collisionMap = mapAttrData;
            stream.close();
        } catch (Exception e) {
        }

    }
    private static final int VIEW_WIDTH = 240;
    private static final int VIEW_HEIGHT = 320;

    public static boolean isLoading = false;

    public static int splashCount = 1;

    public static int splashIndex = 0;

    private static byte[] collisionMap;

    public static byte mapKind;

    public static boolean loadPending;

    public static String mapName;

    private static Image bufferImage;

    private static Graphics bufferGraphics;

    private static int bufferWidth;

    private static int bufferHeight;

    public static boolean bufferDirty;

    private static int dirtyX0;

    private static int dirtyY0;

    private static int dirtyX1;

    private static int dirtyY1;

    private static int viewWidth;

    private static int viewHeight;

    private static int hScroll;

    private static int vScroll;

    private static int scrollMode;

    private static boolean snapPending;

    private static Sprite3 followSprite;

    private static boolean followKeep;

    public static Player2 playerHero;

    public static Sprite3 cachedMapLeft;

    public static Sprite3 auxSprite;

    public static Sprite3 uiSprite;

    public Image tempImage;

    public Image zhanImage;

    public Image zheImage;

    public Image[] numberImages = new Image[5];

    private static int crcReady;

    private long[] crcTable = new long[256];

    public static long loadMask;

    public static boolean mapChanged;

    /** 出战单位列表，{@code [0]} 为 {@link #playerHero}。 */
    public static Fighter[] teamMembers;

    public static short[] savedData;

    public static boolean scrollDirty;

    private static int[] scratchInts;

    private int noticeX = 0;

    private static void loadTileSheets(int sheetA, int sheetB) {
        boolean swapped = false;
        int[] sheetIds;
        if (sheetA > sheetB) {
            sheetIds = new int[] {sheetB, sheetA};
            swapped = true;
        } else if (sheetA == sheetB) {
            sheetIds = new int[] {sheetA};
        } else {
            sheetIds = new int[] {sheetA, sheetB};
        }

        Image[] images = loadImages("/ti.hy", sheetIds, 18);
        if (sheetIds.length == 1) {
            tileSheet = images[0];
            overlaySheet = images[0];
        } else if (swapped) {
            overlaySheet = images[0];
            tileSheet = images[1];
        } else {
            tileSheet = images[0];
            overlaySheet = images[1];
        }
    }

    private void selectLevel(int level) {
        if (loadPending && !mapChanged) {
            loadPending = false;
            respawnRoom = level;
        }

        loadPending = false;
        initLevelTable();
        mapKind = (byte) Integer.parseInt(levelTable[level][1]);
        roomChapter = (byte) Integer.parseInt(levelTable[level][2]);
        roomIndex = (byte) level;
        mapName = levelTable[level][0];
        showCaption(mapName);
        mapChanged = false;
        // fighting is allowed in field (w) and boss (b) rooms, not in towns (n)
        Player2.fightingAllowed = !levelTable[level][4].equals("n");
        levelTable = null;
    }

    private static void ensureBuffer() {
        if (bufferImage != null) {
            return;
        }

        bufferWidth = (VIEW_WIDTH + (tileSize << 1) - 1) & ~(tileSize - 1);
        bufferHeight = (VIEW_HEIGHT + (tileSizeY << 1) - 1) & ~(tileSizeY - 1);
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferDirty = true;
    }

    private static void releaseBuffer() {
        bufferGraphics = null;
        bufferImage = null;
        bufferDirty = false;
    }

    private static void drawMapView(int viewX, int viewY) {
        int leftTile = viewX >> tileShift;
        int topTile = viewY >> tileShift;
        int rightTile = (viewX + viewWidth) >> tileShift;
        int bottomTile = (viewY + viewHeight) >> tileShift;

        if (bufferDirty) {
            bufferDirty = false;
            drawTileRows(leftTile, topTile, rightTile, bottomTile);
            dirtyX0 = leftTile;
            dirtyY0 = topTile;
            dirtyX1 = rightTile;
            dirtyY1 = bottomTile;
        } else {
            if (dirtyX0 != leftTile || dirtyX1 != rightTile) {
                int tileSpan;
                int fromTile;
                if (dirtyX0 >= leftTile && dirtyX1 >= rightTile) {
                    fromTile = leftTile;
                    tileSpan = dirtyX0 - 1;
                } else {
                    fromTile = dirtyX1 + 1;
                    tileSpan = rightTile;
                }

                drawTileRows(fromTile, topTile, tileSpan, bottomTile);
                dirtyX0 = leftTile;
                dirtyX1 = rightTile;
            }

            if (dirtyY0 != topTile || dirtyY1 != bottomTile) {
                int tileSpan;
                int fromTile;
                if (dirtyY0 >= topTile && dirtyY1 >= bottomTile) {
                    fromTile = topTile;
                    tileSpan = dirtyY0 - 1;
                } else {
                    fromTile = dirtyY1 + 1;
                    tileSpan = bottomTile;
                }

                drawTileRows(leftTile, fromTile, rightTile, tileSpan);
                dirtyY0 = topTile;
                dirtyY1 = bottomTile;
            }
        }

        int bufWidth = bufferWidth;
        int bufHeight = bufferHeight;
        int bufX = viewX % bufWidth;
        int bufY = viewY % bufHeight;
        int windowRight = (viewX + viewWidth) % bufWidth;
        int windowBottom = (viewY + viewHeight) % bufHeight;

        if (windowRight > bufX) {
            if (windowBottom > bufY) {
                Sprite2.drawFrame(screenGraphics, bufferImage, bufX, bufY, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 0);
            } else {
                Sprite2.drawFrame(screenGraphics, bufferImage, bufX, bufY, VIEW_WIDTH, VIEW_HEIGHT - windowBottom, 0, 0, 0);
                Sprite2.drawFrame(screenGraphics, bufferImage, bufX, 0, VIEW_WIDTH, windowBottom, 0, 0, VIEW_HEIGHT - windowBottom);
            }
        } else if (windowBottom > bufY) {
            Sprite2.drawFrame(screenGraphics, bufferImage, bufX, bufY, VIEW_WIDTH - windowRight, VIEW_HEIGHT, 0, 0, 0);
            Sprite2.drawFrame(screenGraphics, bufferImage, 0, bufY, windowRight, VIEW_HEIGHT, 0, VIEW_WIDTH - windowRight, 0);
        } else {
            Sprite2.drawFrame(screenGraphics, bufferImage, bufX, bufY, VIEW_WIDTH - windowRight, VIEW_HEIGHT - windowBottom, 0, 0, 0);
            Sprite2.drawFrame(screenGraphics, bufferImage, bufX, 0, VIEW_WIDTH - windowRight, windowBottom, 0, 0, VIEW_HEIGHT - windowBottom);
            Sprite2.drawFrame(screenGraphics, bufferImage, 0, bufY, windowRight, VIEW_HEIGHT - windowBottom, 0, VIEW_WIDTH - windowRight, 0);
            Sprite2.drawFrame(screenGraphics, bufferImage, 0, 0, windowRight, windowBottom, 0, VIEW_WIDTH - windowRight, VIEW_HEIGHT - windowBottom);
        }

        if (hScroll == 1) {
            fillRectColor(screenGraphics, 0, 0, -cameraX, VIEW_HEIGHT, 0x000000);
            fillRectColor(screenGraphics, VIEW_WIDTH + cameraX, 0, -cameraX, VIEW_HEIGHT, 0x000000);
        }
        if (vScroll == 1) {
            fillRectColor(screenGraphics, 0, 0, VIEW_WIDTH, -cameraY, 0x000000);
            fillRectColor(screenGraphics, 0, VIEW_HEIGHT + cameraY, VIEW_WIDTH, -cameraY, 0x000000);
        }

    }

    private static void drawTileRows(int leftTile, int topTile, int rightTile, int bottomTile) {
        int clampedRight = rightTile < 0 ? 0 : rightTile;
        int lastCol = leftTile < 0 ? clampedRight - leftTile : clampedRight;
        int clampedBottom = bottomTile < 0 ? 0 : bottomTile;
        int lastRow = topTile < 0 ? clampedBottom - topTile : clampedBottom;
        int firstCol = leftTile < 0 ? 0 : leftTile;
        int firstRow = topTile < 0 ? 0 : topTile;

        // 每个地图格占两个字节：底层图块与覆盖层图块
        int mapByteIndex = (firstRow * mapWidth + firstCol) * 2;
        int rowSkip = (mapWidth - 1 - lastCol + firstCol) * 2;

        int bufWidth = bufferWidth;
        int bufHeight = bufferHeight;
        int pixelY = (firstRow << tileShift) % bufHeight;

        int pixelX0 = (firstCol << tileShift) % bufWidth;
        for (int y = firstRow; y <= lastRow; y++) {
            int pixelX = pixelX0;

            for (int x = firstCol; x <= lastCol; x++) {
                if (mapByteIndex < mapTileData.length) {
                    int tileA = mapTileData[mapByteIndex++] & 255;
                    if (mapByteIndex < mapTileData.length) {
                        int tileB = mapTileData[mapByteIndex++] & 255;
                        if (tileA != 255) {
                            int transform = Sprite2.flagBits((tileA & 128) != 0, (tileA & 64) != 0);
                            int tileId = tileA & 63;
                            int sheetX = (tileId % tileSheetColumns) << tileShift;
                            int sheetY = (tileId / tileSheetColumns) << tileShift;
                            Sprite2.drawFrame(bufferGraphics, tileSheet, sheetX, sheetY, tileSize, tileSizeY, transform, pixelX, pixelY);
                        }

                        if (tileB != 255) {
                            int transform = Sprite2.flagBits((tileB & 128) != 0, (tileB & 64) != 0);
                            int tileId = tileB & 63;
                            int sheetX = (tileId % overlayColumns) << tileShift;
                            int sheetY = (tileId / overlayColumns) << tileShift;
                            Sprite2.drawFrame(bufferGraphics, overlaySheet, sheetX, sheetY, tileSize, tileSizeY, transform, pixelX, pixelY);
                        }

                        pixelX += tileSize;
                        if (pixelX >= bufWidth) {
                            pixelX -= bufWidth;
                        }
                    }
                }
            }

            mapByteIndex += rowSkip;
            pixelY += tileSizeY;
            if (pixelY >= bufHeight) {
                pixelY -= bufHeight;
            }
        }
    }

    private static void initViewport() {
        rangeMinX = 0;
        rangeMinY = 0;
        rangeMaxX = (mapWidth << tileShift) - VIEW_WIDTH - 1;
        rangeMaxY = (mapHeight << tileShift) - VIEW_HEIGHT - 1;

        if ((mapWidth << 4) <= VIEW_WIDTH) {
            viewWidth = mapWidth << 4;
            rangeMaxX = cameraX = -((VIEW_WIDTH - viewWidth) >> 1);
            rangeMinX = rangeMaxX;
            hScroll = 1;
        } else {
            viewWidth = VIEW_WIDTH;
            hScroll = 0;
        }

        if ((mapHeight << 4) <= VIEW_HEIGHT) {
            viewHeight = mapHeight << 4;
            rangeMaxY = cameraY = -((VIEW_HEIGHT - viewHeight) >> 1);
            rangeMinY = rangeMaxY;
            vScroll = 1;
        } else {
            viewHeight = VIEW_HEIGHT;
            vScroll = 0;
        }

        drawTintedScreen(bufferGraphics, 0);
    }

    private static void clampCamera() {
        cameraX = clampValue(cameraX, rangeMinX, rangeMaxX);
        cameraY = clampValue(cameraY, rangeMinY, rangeMaxY);
    }

    public static void setFollowTarget(Sprite3 sprite, boolean keep, boolean snap) {
        scrollMode = 0;
        followSprite = sprite;
        followKeep = keep;
        snapPending = snap;
    }

    public static void setScrollTarget(int x, int y, int speed, boolean snap) {
        scrollMode = 1;
        targetPosX = x;
        targetPosY = y;
        scrollSpeed = speed;
        snapPending = snap;
    }

    public static void resetScrollSpeed() {
        scrollSpeed = followSpeed;
    }

    public static void setFollowSpeed(int mode) {
        followSpeed = mode;
    }

    private static void updateCamera() {
        if (scrollMode == 0) {
            targetPosX = followSprite.posX - (VIEW_WIDTH >> 1);
            targetPosY = followSprite.posY - (VIEW_HEIGHT >> 1);
            scrollSpeed = followSpeed;
        }

        if (snapPending) {
            snapPending = false;
            cameraX = targetPosX;
            cameraY = targetPosY;
            bufferDirty = true;
        } else {
            cameraX = clampValue(targetPosX, cameraX - scrollSpeed, cameraX + scrollSpeed);
            cameraY = clampValue(targetPosY, cameraY - scrollSpeed, cameraY + scrollSpeed);
        }

        clampCamera();
    }

    public static int readInt(DataInputStream resourceStream)
            throws Exception {
        return resourceStream.readInt();
    }

    public static long readLong(DataInputStream resourceStream)
            throws Exception {
        return resourceStream.readLong();
    }

    public static short readShort(DataInputStream resourceStream)
            throws Exception {
        return resourceStream.readShort();
    }

    public static int readUnsignedShort(DataInputStream resourceStream)
            throws Exception {
        return resourceStream.readUnsignedShort();
    }

    public static byte readByte(DataInputStream resourceStream)
            throws Exception {
        return resourceStream.readByte();
    }

    public static int readUnsignedByte(DataInputStream resourceStream)
            throws Exception {
        return resourceStream.readUnsignedByte();
    }

    public static short readPackedShort(DataInputStream resourceStream)
            throws Exception {
        int value = resourceStream.readUnsignedByte();
        if ((value & 0x80) == 0) {
            if ((value & 0x40) == 0) {
                return (short) (value & 0x3F);
            }

            return (short) (0xFFC0 + (value & 0x3F));
        }

        int high = ((value & 0x7F) << 8) + ((value & 0x40) << 9);
        return (short) (high + readUnsignedByte(resourceStream));
    }

    public static short readPackedUShort(DataInputStream resourceStream)
            throws Exception {
        int value = resourceStream.readUnsignedByte();
        if ((value & 0x80) == 0) {
            return (short) (value & 0x7F);
        }

        return (short) (((value & 0x7F) << 8) + readUnsignedByte(resourceStream));
    }

    public static int readOffsetSpan(DataInputStream resourceStream, int index)
            throws Exception {
        int total = readInt(resourceStream);
        resourceStream.skip(index << 2);

        int startOffset = readInt(resourceStream);
        int span = readInt(resourceStream) - startOffset;
        resourceStream.skip((total - index - 1) << 2);

        resourceStream.skip(startOffset);
        return span;
    }

    private static int clampValue(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }

        return value;
    }

    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }

        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }

        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }

        value = value % (max - min + 1) + min;
        return value;
    }

    private static int bitIndex(int value) {
        int position = 0;
        int mask = 0x100;
        if (value >= 0x10000) {
            position = 16;
            mask = 0x1000000;
        }

        if (value >= mask) {
            position = position + 8;
            mask = mask << 4;
        } else {
            mask = mask >> 4;
        }

        if (value >= mask) {
            position = position + 4;
            mask = mask << 2;
        } else {
            mask = mask >> 2;
        }

        if (value >= mask) {
            position = position + 2;
            mask = mask << 1;
        } else {
            mask = mask >> 1;
        }

        if (value >= mask) {
            position = position + 1;
        }

        return position;
    }

    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }

        int b = dx;
        int a = dy;
        if (dx < dy) {
            b = dy;
            a = dx;
        }

        return ((b << 8) + (b << 3) - (b << 4) - (b << 1)
            + (a << 7) - (a << 5) + (a << 3) - (a << 1)) >> 8;
    }

    public static int distance(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }

        int m = x > y ? y : x;
        return x + y - (m >> 1) - (m >> 2) + (m >> 3);
    }

    private static void initKeyValues() {
        System.arraycopy(keyMasks, 0, keyCodes, 0, keyMasks.length);
    }

    private static void setKeyCode(int action, int keyCode) {
        int value = keyCode;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == value) {
                keyCodes[i] = 0;
            }
        }

        keyCodes[action] = value;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    private long computeCrc(byte[] data, int length) {
        if (crcReady == 0) {
            for (int i = 0; i < 256; i++) {
                long value = i;
                for (int j = 0; j < 8; j++) {
                    if ((int) (value & 1L) != 0) {
                        value = 0xEDB88320L ^ (value >> 1);
                    } else {
                        value >>= 1;
                    }
                }
                crcTable[i] = value;
            }
            crcReady = 1;
        }

        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < length; i++) {
            crc = crcTable[(int) (crc ^ data[i]) & 0xFF] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    private void initResources() {
        dialogScreen.loadFrameData();
        loadTextRows();

        for (int i = 0; i < splashCount; i++) {
            splashImages[i] = null;
        }

        if (backgroundImage == null) {
            backgroundImage = loadImage("/title_logo.png");
        }

        frontSprite = new Sprite3();
        menuSprite = new Sprite3();
        backgroundMap = new Sprite3();
        uiSprite = new Sprite3();
        auxSprite = new Sprite3();
        backSprite = new Sprite3();
        sideSprite = new Sprite3();
        effectSprite = new Sprite3();
        ambientSprite = new Sprite3();

        loadMask = 0L;
        setLoadBit(3);
        setLoadBit(4);
        setLoadBit(41);
        setLoadBit(42);

        Sprite2.loadMask(0L | loadMask);
        clearKeyState();
    }

    private void startNewGame() {
        releaseLevelResources();

        try {
            scriptHandles[0] = -1;
            scriptHandles[1] = -1;
            scriptNumber = 0;
            openScriptFile(0, scriptNumber);
        } catch (Exception ignored) {
        }

        screenStates[0] = 0;
        screenStates[1] = 0;
        screenStates[2] = 0;
        screenStates[3] = 0;

        drawState = -1;
        showDialog = true;
        initNewGame();
        setState(8);
        startEvent(0, 0);
    }

    private static void setLoadBit(int bit) {
        loadMask |= 1L << bit;
    }

    private void loadImages() {
        loadAiTable();
        numberImages[0] = loadImage("/num_small.png");
        numberImages[1] = loadImage("/num_large.png");
        numberImages[2] = loadImage("/num_mid.png");
        numberImages[3] = loadImage("/num_big.png");
        numberImages[4] = loadImage("/num_level.png");

        if (zhanImage == null) {
            zhanImage = loadImage("/zhan.png");
        }

        buttonImages[0] = loadImage("/c1.png");
        buttonImages[1] = loadImage("/c2.png");
        statusIcon = loadImage("/status_icon.png");

        if (markerImage == null) {
            markerImage = loadImage("/blood.png");
        }

        ItemData.load("/ed.hy");
        ensureActiveSprite();
        loadMagicIcons();
    }

    public final void clearItemIcons() {
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = null;
        }
    }

    public final void loadItemIcons() {
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = loadImage(new StringBuffer().append("/itemicon_").append(i).append(".png").toString());
        }
    }

    private static void ensureActiveSprite() {
        if (activeSprite == null) {
            activeSprite = new Sprite3();
        }
    }

    private void initMidi() {
        loadMidiResources();
    }

    private static void ensurePlayer() {
        if (playerHero == null) {
            playerHero = new Player2();
        }
        player = playerHero;
    }

    private void initMap() {
        noticeTime = gameTime;
        easyMode = true;
        mapChanged = true;
        drawState = -1;
        menuOpen = false;
        hideUi = false;
        Player2.isDead = true;
        scriptedStart = false;

        Sprite3.loadFromResource(0);
        loadMapSprites();
        selectLevel(0);
        loadMap(mapKind);
        ensureBuffer();
        initViewport();
        prepareUnits();
        linkItemSlots();
        updateSlotStates();

        if (playerHero == null) {
            playerHero = new Player2(Sprite3.sprites[Player2.spriteIndex]);
        } else {
            playerHero.setActor(Sprite3.sprites[Player2.spriteIndex]);
        }
        player = playerHero;

        playerHero.actor.disabled = false;
        playerHero.setPosition(Sprite3.sprites[Player2.spriteIndex].posX,
                Sprite3.sprites[Player2.spriteIndex].posY);

        if (scriptedStart) {
            playerHero.recalcMaxMp();
        }

        playerHero.fillStatsInit();
        allies = new Fighter[2];
        allies[0] = playerHero;
        chapterCount = 0;
        setFollowTarget(Sprite3.sprites[0], false, true);
        initMapSprites();
        spawnUnits(unitSpriteCount, unitSpriteIds);
        clearUnitSprites();
    }

    private void clearScreenImages() {
        statusIcon = null;
        textRows = null;
        aiTable = null;

        for (int i = 0; i < numberImages.length; i++) {
            numberImages[i] = null;
        }

        zhanImage = null;
        markerImage = null;

        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = null;
        }

        tempImage = null;
        cachedImage = null;
        activeSprite = null;

        for (int i = 0; i < magicIcons.length; i++) {
            magicIcons[i] = null;
        }

    }

    private void resetGame() {
        if (clearPending) {
            clearPending = false;
            for (int i = 0; i < slotsInUse; i++) {
                clearSlot(i);
            }
            slotsInUse = 0;
        }

        EnhanceScreen.getInstance().releaseResources();
        menuOpen = false;
        clearPending = false;
        DialogScreen.clearState();
        scriptEngine.release();
        scriptEngine = null;
        clearScreenImages();
        Sprite2.clearSprites();
        Renderable.clearAll();
        followSprite = null;
        tileSheet = null;
        overlaySheet = null;
        mapTileData = null;
        collisionMap = null;
        dropSlotCount = 0;

        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].release();
        }

        enemyUnits = null;
        playerHero.release();
        playerHero.clearRecentBuf();
        allies = null;
        playerHero = null;
        releaseBuffer();
        System.gc();
        sleepMillis(100);
        noticeX = 0;
        initResources();
        requestMusic(0);
        setState(3);
        clearKeyState();
        screenStates[0] = 0;
        screenStates[1] = 0;
        screenStates[2] = 0;
        screenStates[3] = 0;
        latestVersion = -1;
        loadFromRecordStore("ZhenII_Loader_hytx");
    }

    private void releaseLevelResources() {
        if (screenStates[3] != 2) {
            Sprite2.unloadSprite(sideSprite.spriteId);
            Sprite2.unloadSprite(backSprite.spriteId);
            Sprite2.unloadSprite(effectSprite.spriteId);
            effectSprite = null;
            Sprite2.unloadSprite(menuSprite.spriteId);
            Sprite2.unloadSprite(backgroundMap.spriteId);
            dialogScreen.clearFrameData();
        } else {
            Sprite2.unloadSprite(frontSprite.spriteId);
            frontSprite = null;
        }

        if (clearPending) {
            clearPending = false;
            for (int i = 0; i < slotsInUse; i++) {
                clearSlot(i);
            }
            slotsInUse = 0;
        }

        backgroundImage = null;
        backSprite = null;
        sideSprite = null;
        commandIcon = null;
        scratchInts = null;
        System.gc();
        sleepMillis(100);
        scratchInts = new int[5];
    }

    private static void drawMap(Graphics g) {
        if (fieldDirty) {
            fieldDirty = false;
            drawMapView(cameraX, cameraY);
            Renderable.renderAll(g, cameraX, cameraY);
        }
    }

    private static void drawQuickSlots(Graphics g, int startX, int startY) {
        Sprite2.setFullClip(g);
        DialogScreen.drawUiFrame(g, startX, startY, 1, 3, false, false);

        int i = 0;
        while (i < 3) {
            int[] slot = Player2.quickSlots[i];
            int type = slot[0];
            int id = slot[1];

            int baseX = startX + i * 22;
            int baseY = startY - 30;

            if (type == 2) {
                ItemData item = playerHero.equipAt(id);
                if (item != null) {
                    if (!item.idle) {
                        dialogScreen.drawProgress(g, baseX, baseY, 20, item.elapsed, item.timeoutMs);
                    } else {
                        dialogScreen.drawNumber(g, item.count, baseX - 1, baseY, 0, 0);
                    }
                } else {
                    slot[0] = 0;
                }
            } else if (type == 1) {
                TickTimer timer = playerHero.timers[id];
                Sprite2.setClip(g, baseX, baseY, 22, 22);
                if (!timer.ready) {
                    dialogScreen.drawProgress(g, baseX, baseY, 20, timer.elapsed, timer.timeout);
                }
            }

            i++;
        }
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height, int length) {
        g.setClip(x, y, width, height);

        g.setColor(530710);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(16057857);
        g.fillRect(x + 1, y + 1, length, height - 2);
    }

    public static void drawGauge(Graphics g, int x, int y, int width, int height, int length) {
        g.fillRect(x, y, length, height - 2);
    }

    private void drawBossGauge(Graphics g) {
        if (playerHero.targetEnemy == null || playerHero.targetEnemy.removed || playerHero.targetEnemy.hp <= 0) {
            return;
        }

        int hp = playerHero.targetEnemy.hp;
        int maxHp = playerHero.targetEnemy.baseMaxHp;

        Sprite2.setFullClip(g);
        int length = (168 * hp) / maxHp;
        int y = 278 + 0;
        drawBar(g, 35, y, 170, 5, length);
    }

    private void drawTargetGauge(Graphics g) {
        if (lastTarget == null || lastTarget.equals(playerHero.targetEnemy)) {
            return;
        }

        int hp = lastTarget.hp;
        int maxHp = lastTarget.baseMaxHp;

        Sprite2.setFullClip(g);
        int length = (38 * hp) / maxHp;
        int y = 17 + 0;
        drawBar(g, 198, y, 40, 5, length);
    }

    private void drawComboCount(Graphics g) {
        if (Player2.tickCount < 1) {
            return;
        }

        Sprite2.setClip(g, 120, 60, 120, 120);
        Sprite2.drawImageTransformed(g, zhanImage, 0, 238, 60, 24);
        dialogScreen.drawNumber(g, Player2.tickCount, 204, 70, 3, 1);
        Player2.aux = Player2.aux > Player2.tickCount ? Player2.aux : Player2.tickCount;
    }

    private static void drawSideBackdrop(Graphics g) {
        DialogScreen.drawSpriteFrame(g, backgroundMap, VIEW_WIDTH, 0, 1, 1, false, false);
    }
    private Fighter lastAttacker;

    // Scrolls a hint bar from right to left across the bottom of the screen.
    private void drawNotice(Graphics graphics) {
        if (gameTime - this.noticeTime > 200000L) {
            noticeVisible = true;
            noticeTime = gameTime;
            noticeText = getRandomHint();
            noticeX = 240;
            noticeStartX = -(GfxUtil.stringWidth(noticeText) + 10);
        }
        if (noticeVisible && noticeText != null) {
            this.noticeX--;
            if (this.noticeX < this.noticeStartX) {
                this.noticeVisible = false;
            }
            int barHeight = GfxUtil.fontHeight + 8;
            int barY = 320 - barHeight - 34;
            Sprite2.setClip(graphics, 0, barY, 240, barHeight);
            GfxUtil.fillRect(graphics, 1, barY + 1, 238, barHeight - 2, -2656);
            graphics.setColor(11579565);
            graphics.fillRect(1, barY + 1, 238, 1);
            graphics.fillRect(1, barY + barHeight - 2, 238, 1);
            graphics.setColor(0);
            graphics.drawRect(0, barY, 239, barHeight - 1);
            GfxUtil.drawAlignedText(graphics, noticeText, 0, 0, 0 + this.noticeX, barY, 0, barHeight, 0, 6);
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
    public static Launcher projectiles;

    private static void addUnitSprite(int value) {
        if (unitSpriteCount >= unitSpriteCapacity) {
            short[] newArray = new short[unitSpriteCount + 5];
            System.arraycopy(unitSpriteIds, 0, newArray, 0, unitSpriteCount);
            unitSpriteIds = newArray;
            unitSpriteCapacity = unitSpriteCount + 5;
        }
        unitSpriteIds[unitSpriteCount] = (short) value;
        unitSpriteCount++;
    }

    private static void prepareUnits() {
        clearUnitSprites();
        for (int i = 0; i < Sprite3.count; i++) {
            for (int j = 0; j < StatApplier.TYPE_IDS.length; j++) {
                if (Sprite3.sprites[i].typeId == StatApplier.TYPE_IDS[j] && Sprite3.sprites[i].data != null) {
                    addUnitSprite(i);
                }
            }
        }
    }

    private static void clearUnitSprites() {
        unitSpriteIds = new short[5];
        unitSpriteCapacity = 5;
        unitSpriteCount = 0;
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
            enemyUnits[i].highlighted = false;
        }
    }

    public static int angleBetween(Sprite3 from, Sprite3 to) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        int base = distance(dx, dy);
        int quadrant = signQuadrant(dx, dy);
        int angle = GfxUtil.atanAngle(base, dy);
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
        int angle = GfxUtil.atanAngle(base, dy);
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

    private static Sprite2 getAmbientFrames() {
        return ambientSprite.sprite;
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
                enemyUnits[i].side = 1;
                enemyUnits[i].sprite.data[1] = (short) Math.abs(enemyUnits[i].sprite.data[1] + 1);
            } else {
                enemyUnits[i] = new Combatant(sprite);
                enemyUnits[i].aiState = 2;
                enemyUnits[i].side = 1;
                // A negative stat row marks a special unit.
                if (enemyUnits[i].sprite.data[1] < 0) {
                    enemyUnits[i].state = 4;
                    enemyUnits[i].sprite.data[1] = (short) Math.abs(enemyUnits[i].sprite.data[1] + 1);
                }
            }
            enemyUnits[i].sprite.faction = 2;
            enemyUnits[i].setDirection(sprite.actionId % 4);
            enemyUnits[i].setStartPosition(sprite.posX, sprite.posY);
            enemyUnits[i].setMode(sprite.data[0]);
            enemyUnits[i].setSpeed(sprite.data[2]);
            enemyUnits[i].setEventId(sprite.data[5]);
            enemyUnits[i].setTaskId(sprite.data[6]);
            enemyUnits[i].triggers = null;
            enemyUnits[i].scripts = null;
            enemyUnits[i].moves = null;
            enemyUnits[i].shots = null;
            enemyUnits[i].lastIndex = -1;
            enemyUnits[i].maxIndex = -1;
            enemyUnits[i].defaultIndex = -1;
            enemyUnits[i].cursor = -1;
            enemyUnits[i].selected = -1;
            enemyUnits[i].maxLevel = -1;
            enemyUnits[i].lastSelected = -1;
            statApplier.apply(enemyUnits[i], Combatant.randomUnitLevel(), sprite.data[1]);
            int bonus = GameCanvas.player.indexOfDoneTask(Player2.taskIdOf(enemyUnits[i].eventId));
            byte mode = enemyUnits[i].mode;
            if (enemyUnits[i].aiState == 9 && (bonus < 0 || bonus > 0 && mode != 9 && mode != 17)) {
                GameCanvas.player.targetEnemy = enemyUnits[i];
            }
            enemyUnits[i].applyClip();
            enemyUnits[i].setAppearAction(enemyUnits[i].sprite.actionId);
            assignShapes(enemyUnits[i], sprite.data[4]);
            checkUnitTrigger(enemyUnits[i]);
        }
        StatApplier.triggers = null;
        StatApplier.scripts = null;
        StatApplier.moves = null;
        StatApplier.shots = null;
        StatApplier.cachedKey = -1;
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
            stream.skip(count * 2);
            for (int i = 0; i < count; ++i) {
                short rows = readPackedShort(stream);
                aiTable[i] = new short[rows][];
                for (int r = 0; r < rows; ++r) {
                    short cols = readPackedShort(stream);
                    aiTable[i][r] = new short[cols];
                    for (int c = 0; c < cols; ++c) {
                        aiTable[i][r][c] = readPackedShort(stream);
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
                    if (!updateUnit(enemyUnits[i]) && (!enemyUnits[i].sprite.disabled || enemyUnits[i].aiState == 9)) {
                        if (enemyUnits[i].appearing) {
                            if (!enemyUnits[i].sprite.finished) {
                                continue;
                            }
                            enemyUnits[i].appearing = false;
                            enemyUnits[i].sprite.looping = true;
                            enemyUnits[i].setAction(enemyUnits[i].sprite, enemyUnits[i].appearAction, false);
                            checkTouching(enemyUnits[i]);
                        }
                        if (!enemyUnits[i].pressed && enemyUnits[i].movable) {
                            if (enemyUnits[i].cooldown > 0) {
                                enemyUnits[i].tickDelay();
                            } else if (!enemyUnits[i].trySelfHeal()) {
                                switch (enemyUnits[i].aiState) {
                                    case 1: {
                                        Fighter target;
                                        if ((target = enemyUnits[i].findTopAttacker()) != null && enemyUnits[i].isInRange(this, target, 2, true)) {
                                            enemyUnits[i].engage(this, target, false);
                                            break;
                                        }
                                        if (enemyUnits[i].side == 1) {
                                            enemyUnits[i].timer = Math.abs(enemyUnits[i].sprite.posX - enemyUnits[i].targetX) + Math.abs(enemyUnits[i].sprite.posY - enemyUnits[i].targetY);
                                            enemyUnits[i].setDelayDefault(2);
                                            enemyUnits[i].aiState = 3;
                                        } else {
                                            enemyUnits[i].timer = 0;
                                            enemyUnits[i].setDelayDefault(1);
                                            enemyUnits[i].aiState = 2;
                                            enemyUnits[i].lastSnapTime = gameTime;
                                        }
                                        enemyUnits[i].forceAttack = false;
                                        break;
                                    }
                                    case 2: {
                                        Fighter[] targets = enemyUnits[i].side == 0 ? enemyUnits : allies;
                                        if (enemyUnits[i].findTargetInRange(this, targets, 2, false)) {
                                            enemyUnits[i].aiState = 1;
                                            enemyUnits[i].resetDelay();
                                            break;
                                        }
                                        if (enemyUnits[i].side == 0) {
                                            enemyUnits[i].engage(this, enemyUnits[i].owner, true);
                                            break;
                                        }
                                        enemyUnits[i].wander(this);
                                        break;
                                    }
                                    case 3:
                                        if (enemyUnits[i].timer <= 0) {
                                            enemyUnits[i].aiState = 2;
                                            enemyUnits[i].needNewAction = true;
                                            enemyUnits[i].restore();
                                            enemyUnits[i].resetDelay();
                                            break;
                                        }
                                        enemyUnits[i].walk(this);
                                        enemyUnits[i].timer -= enemyUnits[i].getCurrentSpeed();
                                        if (enemyUnits[i].forceAttack) {
                                            enemyUnits[i].aiState = 1;
                                        }
                                        break;
                                    case 4:
                                    case 20:
                                        enemyUnits[i].idle();
                                        break;
                                    case 9: {
                                        Player2 player;
                                        if ((player = GameCanvas.player) != null) {
                                            enemyUnits[i].engage(this, player, false);
                                        }
                                        break;
                                    }
                                    case 15:
                                        attackNearest(enemyUnits[i]);
                                        break;
                                    case 16:
                                        castNearest(enemyUnits[i]);
                                        break;
                                    default:
                                        break;
                                }
                                enemyUnits[i].endTurn();
                            }
                        } else if (enemyUnits[i].sprite.finished) {
                            enemyUnits[i].startStanding(enemyUnits[i].facing);
                        }
                    }
                }
            }
        }
    }

    private void attackNearest(Fighter fighter) {
        if (fighter.getLocation().finished) {
            fighter.getLocation().finished = false;
            fighter.getLocation().setAction(((Combatant) fighter).getStandAction(fighter.facing), false);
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
                        player.expForLevel = true;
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
            fighter.getLocation().setAction(((Combatant) fighter).getStandAction(fighter.facing), false);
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
                        player.expForLevel = true;
                        fighter.getLocation().setAction(((Combatant) fighter).getAttackAction(fighter.facing), false);
                        Sprite2 sprite2;
                        short frameCode = (sprite2 = fighter.getLocation().sprite).projectileTypeId;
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
                    player.totalKills++;
                }
                unit.hp = unit.getMaxHpCap();
                unit.removed = true;
                unit.forceAttack = false;
                unit.clearBuffs();
                unit.clearAttackers();
                unit.hideEffect();
                resetUnitState(unit);
                if (unit.equals(lastAttacker)) {
                    lastAttacker = null;
                }
            } else {
                if (unit.sprite.finished) {
                    if (unit.sprite.typeId != 5) {
                        unit.sprite.disabled = true;
                    }

                    unit.hideEffect();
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

                if (unit.timerStarted && unit.isTimedOut(gameTime) && unit.aiState != 4 && unit.aiState != 20 && unit.aiState != 9) {
                    unit.clearFlag();
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.appearing = true;
                    unit.setAction(unit.sprite, 17, false);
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
            if ((bonus = player.indexOfDoneTask(Player2.taskIdOf(unit.eventId))) < 0) {
                short moveX = unit.eventId;
                player.facing = player.facingIndex();
                resetPlayerState();
                player.applyItemEffects();
                dashing = false;
                startEvent(0, moveX);
                return;
            }
        } else if (unit.sprite.data[0] == 9) {
            short moveX = unit.eventId;
            player.facing = player.facingIndex();
            resetPlayerState();
            dashing = false;
            int bonus = player.indexOfDoneTask(Player2.taskIdOf(moveX));
            if (moveX > -1 && bonus < 0) {
                startEvent(0, moveX);
                return;
            }
        } else if (unit.state == 4 || unit.state == 20 || unit.state == 9) {
            short moveX = unit.eventId;
            forceNextAction = true;
            int bonus = player.indexOfDoneTask(Player2.taskIdOf(moveX));
            if (moveX > -1 && bonus < 0) {
                if (moveX == 2 && reviveTimer < 0) {
                    latestVersion = 0;
                    revivePending = true;
                }
                setState(9);
                resetScreen();
                player.facing = player.facingIndex();
                resetPlayerState();
                unit.onDefeated();
                dashing = false;
                player.pendingCount = 0;
                player.busy = false;
                player.recalcArmor();
                resetPlayerState();
                startEvent(0, moveX);
                return;
            }
        }
    }

    public static void drawConfirmBar(Graphics graphics) {
        DialogScreen.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString("\u786e\u5b9a", 5, 320, 36);
        graphics.drawString("\u8fd4\u56de", 237, 320, 40);
        dialogScreen.drawState(graphics);
    }

    public static void handleConfirmKeys() {
        if (isKeyJustPressed(131072) || isKeyJustPressed(262144)) {
            DialogScreen.clearState();
            keyConsumed = false;
            inMenuScreen = false;
            player.addRawGold(pendingSlot);
            // Entries pack an item id and its amount as id * 1000 + amount.
            player.addReward(pendingLevels[0] / 1000, pendingLevels[0] % 1000, 1, -1);
            if (pendingLevels[1] > -1) {
                player.addReward(pendingLevels[1] / 1000, pendingLevels[1] % 1000, 1, -1);
            }
        }
    }

    private static void resetUnitState(Combatant unit) {
        if (unit.aiState != 4 && unit.aiState != 20) {
            unit.sprite.looping = false;
            unit.setAction(unit.sprite, unit.getDeathAction(), false);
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
                        unit.aiState = 1;
                        return;
                    }
                }
                break;
            case 3:
                if (!unit.removed && unit.sprite.disabled) {
                    short slot = unit.sprite.overlayIndex;
                    if (enemyUnits[slot].forceAttack && enemyUnits[slot].sprite.finished) {
                        unit.sprite.disabled = false;
                        unit.restore();
                        unit.removed = false;
                        unit.appearing = true;
                        unit.setAction(unit.sprite, 17, false);
                        unit.aiState = 1;
                        return;
                    }
                }
                break;
            case 4:
                if (unit.sprite.disabled) {
                    short slot = unit.sprite.overlayIndex;
                    if (enemyUnits[slot].forceAttack && enemyUnits[slot].sprite.finished) {
                        unit.sprite.disabled = false;
                        unit.restore();
                        unit.removed = false;
                        unit.appearing = true;
                        unit.setAction(unit.sprite, 17, true);
                        unit.aiState = 1;
                        return;
                    }
                }
                break;
            case 5: {
                int quest;
                if (!unit.removed && (quest = player.indexOfEvent(unit.eventId)) >= 0 && !player.isQuestDone(quest)) {
                    unit.mode = 1;
                    unit.sprite.looping = true;
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.appearing = true;
                    unit.setAction(unit.sprite, 17, false);
                    unit.aiState = 2;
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
                    unit.aiState = 2;
                    return;
                }
                break;
            case 7: {
                int bonus;
                if ((bonus = player.indexOfDoneTask(unit.taskId)) >= 0) {
                    unit.mode = 1;
                    unit.sprite.looping = true;
                    unit.sprite.disabled = false;
                    unit.restore();
                    unit.removed = false;
                    unit.appearing = true;
                    unit.setAction(unit.sprite, 17, false);
                    if (unit.aiState != 9) {
                        unit.aiState = 2;
                    }
                }
                break;
            }
            case 9:
                if (!unit.removed && !unit.sprite.disabled) {
                    int bonus;
                    if ((bonus = player.indexOfDoneTask(Player2.taskIdOf(unit.eventId))) < 0) {
                        unit.mode = 1;
                        unit.sprite.looping = true;
                        unit.sprite.disabled = false;
                        unit.restore();
                        unit.removed = false;
                        if (unit.aiState != 9) {
                            unit.aiState = 2;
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
        if (unit.side != 1) {
            return;
        }
        short killType = unit.sprite.data[3];
        player.addQuestProgress(killType, 1);
        if (unit.killExp > 0) {
            player.gainExp(unit.killExp);
        }
        int bonus;
        if (unit.eventId > -1 && unit.sprite.data[5] > -1 && (bonus = player.indexOfDoneTask(Player2.taskIdOf(unit.eventId))) < 0) {
            return;
        }
        short dropRow = unit.sprite.data[1];
        if (randomRange(0, 100) <= unit.dropChance + player.strength * 10) {
            rollDrop(unit, dropRow, unit.sprite.posX, unit.sprite.posY);
        }
    }

    private void rollDrop(Combatant unit, int dropRow, int x, int y) {
        if (dropSlotCount >= 20) {
            return;
        }
        int roll = randomRange(0, 1000);
        int special;
        if ((special = unit.state != 4 && unit.state != 20 && unit.state != 9 ? 0 : 1) != 0 && dropRow > 0) {
            if (player.indexOfDoneTask(Player2.taskIdOf(unit.eventId)) > -1) {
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
            unit.lifetime = 20;
            unit.lastLifeTick = gameTime;
            unit.blinkRate = 17;
            unit.blinkTick = 17;
            unit.sprite.drawDisabled = true;
            addDropSlot(unit.sprite.overlayIndex);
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
        int total = amount * (100 + player.dropBonus) / 100;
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

    private static void addDropSlot(int slot) {
        if (dropSlotCount >= 20) {
            return;
        }
        dropSlots[dropSlotCount] = (short) slot;
        dropSlotCount++;
    }

	// === Constants ===

	private static final int UI_START_Y = 0;
	// Static references
	public static Graphics g;

	public static int dashReach;
	public static final int PHASE_GAMEPLAY = 4;
	public static boolean busy = false;

	public static int index = 0;

	public static void removeDropOfUnit(int id) {
		for (int i = 0; i < dropSlotCount; i++) {
			if (id == dropSlots[i]) {
				removeDropAt(i);
			}
		}
	}

	private static void removeDropAt(int i) {
		enemyUnits[dropSlots[i]].clearFlag();
		if (i < 19) {
			System.arraycopy(dropSlots, i + 1, dropSlots, i, 19 - i);
		}
		dropSlotCount--;
	}

	private void pickUpDrops() {
		short[] frameBox = GameCanvas.frameBox;
		Sprite3 actor;
		System.arraycopy(
				(actor = player.actor).sprite.collisionBox(actor.frameId),
				0, frameBox, 0, frameBox.length);
		for (int i = 0; i < dropSlotCount; i++) {
			final Combatant unit = enemyUnits[dropSlots[i]];
			final short[] boxMinA = GameCanvas.boxMinA;
			final short[] boxMaxA = GameCanvas.boxMaxA;
			final short[] boxMinB = GameCanvas.boxMinB;
			final short[] boxMaxB = GameCanvas.boxMaxB;
			setPoint(boxMinA, actor.posX + frameBox[0], actor.posY + frameBox[1]);
			setPoint(boxMaxA, actor.posX + frameBox[2], actor.posY + frameBox[3]);
			setPoint(boxMinB, unit.dropX - 10, unit.dropY - 16);
			setPoint(boxMaxB, unit.dropX + 10, unit.dropY + 5);
			if (rectsOverlap(boxMinA, boxMaxA, boxMinB, boxMaxB)) {
				if (unit.dropItem == -1) {
					player.gainGold(unit.dropCount);
					removeDropAt(i);
					showReward(unit.dropItem, unit.dropItem, unit.dropCount);
					return;
				} else if (unit.dropItem > -1) {
					boolean added = player.takeDrop(unit.dropItem / 1000, unit.dropItem % 1000, unit.dropCount);
					if (added) {
						removeDropAt(i);
						int category = unit.dropItem / 1000;
						int subId = unit.dropItem % 1000;
						if (!unit.dropTaken && !(category == 0 && (subId == 0 || subId == 1 || subId == 2))) {
							showReward(category, subId, unit.dropCount);
						}
						unit.dropTaken = false;
					}
				}
				return;
			}
		}
	}

	private void loadMagicIcons() {
		for (int i = 0; i < magicIcons.length; i++) {
			magicIcons[i] = loadImage(new StringBuffer().append("/mag_")
					.append(i)
					.append(".png").toString());
		}
	}

	private static void drawMessage(Graphics g) {
		if (!messageVisible) {
			return;
		}

		if (GameCanvas.gameTime - GameCanvas.messageTime > 2000L) {
			messageVisible = false;
		}
		int barHeight = GfxUtil.fontHeight + 8;
		Sprite2.setClip(g, 0, UI_START_Y + 40, 240, barHeight);
		GfxUtil.fillRect(g, 1, UI_START_Y + 41, 238,
				barHeight - 2,
				0xFFFFF5A0);
		g.setColor(0x00B0B0AD);
		g.fillRect(1, UI_START_Y + 41, 238, 1);
		g.fillRect(1, UI_START_Y + 40
				+ barHeight - 2, 238, 1);
		g.setColor(0);
		g.drawRect(0, UI_START_Y + 40, 239,
				barHeight - 1);
		GfxUtil.drawAlignedText(g, messageText, 0, 0, 0, UI_START_Y + 40, 240, barHeight, 0, 3);
	}

	private static void showReward(int itemType, int typeId, int amount) {
		messageVisible = true;
		messageTime = gameTime;
		if (itemType < 0) {
			messageText = "获得 银两" + (amount * (100 + player.goldBonus) / 100 * rewardMultiplier * player.goldFactor / 10);
		} else {
			messageText = "获得 " + ItemData.getName(itemType, typeId) + " x" + amount + "个";
		}
	}

	public static void applyMove(Fighter fighter, int value) {
		int mode = (value & 0xF000) >> 12;
		int amount = value & 0xFFF;

		switch (mode) {
			case 2:
				fighter.moveByX(-amount);
				return;
			case 3:
				fighter.moveByX(amount);
				return;
			case 0:
				fighter.moveByY(-amount);
				return;
			case 1:
				fighter.moveByY(amount);
				break;
		}
	}

	private void runFrame() {
		if (!menuOpen && ++idleFrames > 1) {
			idleFrames = 6;
			updateUnits();
		}

		updateTimers();

		if (phase != PHASE_GAMEPLAY) {
			return;
		}

		player.tick(gameTime);

		processEvents();

		if (player.dying) {
			if (player.actor.finished) {
				player.dying = false;
				handleRecovery();
				return;
			}
		} else {
			handleInput();
		}

		drawMapView(cameraX, cameraY);
		drawWorld(g);
		player.applyPending();

		player.tickRegen(System.currentTimeMillis());
		if (angle > 360) {
			angle -= 360;
		}
		angle += 20;
		Renderable.renderAll(g, cameraX, cameraY);

		drawFade(g);

		if (!menuOpen && !player.dying) {
			updatePlayerTurn();
		}
		if (Player2.fightingAllowed) {
			drawUnits();
		}

		updateCamera();

		updateBusyState();

		player.updateCooldown(gameTime);
	}

	private void beginAction() {
		int itemMode;
		itemMode = player.nextAttackAction();
		player.setAction(Sprite3.sprites[index], itemMode, true);
		actionLocked = true;
		player.addHp = -4;
		player.startComboWindow();
		if (player.comboFinished()) {
			dashing = true;
			dashReach = 0;
			measureDash();
			if (Player2.weaponLevel >= 0x09) {
				advancedUnlocked = true;
			}
		}
	}

	private void handleInput() {
		if (Player2.fightingAllowed) {
			quickAction = useItemOrSkill();
			if (wushuangActive) {
				if (gameTime - wushuangStartTime > skillDuration) {
					player.actionMode = 1;
					wushuangActive = false;
					player.actor.finished = true;
					player.expForLevelCalc = false;
					updateCamera();
				} else {
					player.addMp(-((player.maxMp() * 10) / 100));
					player.expForLevelCalc = true;
					performAction(0x01);
					player.flagAttackEffects();
				}
			}
		}
		if (Player2.fightingAllowed && quickAction > -1 && !wushuangActive) {
			player.expForLevelCalc = false;
			performAction(quickAction);
			player.flagAttackEffects();
		} else {
			if (wushuangActive) {
				player.menuBlocked = false;
			}
		}

		// Attack key
		if (!wushuangActive && player.canMove && (isKeyActive(keyCodes[4]) || isKeyActive(65536))
				&& !player.menuBlocked && Player2.fightingAllowed) {
			if (!actionLocked) {
				beginAction();
				return;
			}
		} else if (isKeyHeld(keyCodes[3]) || isKeyHeld(8192)) {
			pickUpDrops();
			if (player.menuBlocked) {
				player.canMove = false;
				actionLocked = true;
				player.menuBlocked = false;
				return;
			}

			if (wushuangActive
					|| player.facing == 0x03 && player.actor.actionId == 0x03) {
				if (player.canUseItem) {
					int moveResult;
					if (wushuangActive) {
						moveResult = planMoveSearch(player.actor, 3, 3, true);
					} else {
						moveResult = planMoveSearch(player.actor, 3, player.actor.speed, true);
					}
					GameCanvas.applyMove(player, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			player.setFacing(0x03);
			actionLocked = false;
			player.setAction(Sprite3.sprites[Player2.spriteIndex], 0x03, true);
		} else if (isKeyHeld(keyCodes[2]) || isKeyHeld(4096)) {
			pickUpDrops();
			if (player.menuBlocked) {
				player.canMove = false;
				actionLocked = true;
				player.menuBlocked = false;
				return;
			}

			if (wushuangActive
					|| player.facing == 0x02 && player.actor.actionId == 0x02) {
				if (player.canUseItem) {
					int moveResult;
					if (wushuangActive) {
						moveResult = planMoveSearch(player.actor, 2, 3, true);
					} else {
						moveResult = planMoveSearch(player.actor, 2, player.actor.speed, true);
					}
					GameCanvas.applyMove(player, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			player.setFacing(0x02);
			actionLocked = false;
			player.setAction(Sprite3.sprites[Player2.spriteIndex], 0x02, true);
		} else if (isKeyHeld(keyCodes[0]) || isKeyHeld(16384)) {
			pickUpDrops();
			if (player.menuBlocked) {
				player.canMove = false;
				actionLocked = true;
				player.menuBlocked = false;
				return;
			}
			if (wushuangActive
					|| player.facing == 0x00 && player.actor.actionId == 0x00) {
				if (player.canUseItem) {
					int moveResult;
					if (wushuangActive) {
						moveResult = planMoveSearch(player.actor, 0, 3, true);
					} else {
						moveResult = planMoveSearch(player.actor, 0, player.actor.speed, true);
					}
					GameCanvas.applyMove(player, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			player.setFacing(0x00);
			actionLocked = false;
			player.setAction(Sprite3.sprites[Player2.spriteIndex], 0x00, true);
		} else if (isKeyHeld(keyCodes[1]) || isKeyHeld(32768)) {
			pickUpDrops();
			if (player.menuBlocked) {
				player.canMove = false;
				actionLocked = true;
				player.menuBlocked = false;
				return;
			}
			if (wushuangActive
					|| player.facing == 0x01 && player.actor.actionId == 0x01) {
				if (player.canUseItem) {
					int moveResult;
					if (wushuangActive) {
						moveResult = planMoveSearch(player.actor, 1, 3, true);
					} else {
						moveResult = planMoveSearch(player.actor, 1, player.actor.speed, true);
					}
					GameCanvas.applyMove(player, moveResult);
				} else {
					showWarningDialog("无法移动！", 0x01);
				}
				return;
			}
			player.setFacing(0x01);
			actionLocked = false;
			player.setAction(Sprite3.sprites[Player2.spriteIndex], 0x01, true);
		} else {
			if (isKeyJustPressed(keyCodes[9]) && !player.menuBlocked) {
				player.facing = 0x01;
				player.kind = player.facing;
				player.addHp = player.facing;
				if (player.lastMessage != null) {
					showMessage(
							new StringBuffer().append("提示：").append(player.lastMessage).toString());
				} else {
					showMessage("提示：你当前没有接到任何任务！");
				}
				return;
			}

			if (isKeyJustPressed(1024)) {
				if (roomChapter > -1 && !isInputLocked()) {
					toggleWorldMap();
					return;
				} else
					return;
			}
			player.actor.looping = true;
			playStandAnimation();
		}
	}

	private static int useItemOrSkill() {
		int type;
		if (isKeyJustPressed(keyCodes[7])) {
			type = 0;
		} else if (isKeyJustPressed(keyCodes[10])) {
			type = 1;
		} else if (isKeyJustPressed(keyCodes[8])) {
			type = 2;
		} else {
			return -1;
		}
		int skillSlot = Player2.quickSlots[type][0x01];
		ItemData item;
		switch (type) {
			case 0:
				item = player.equipAt(0x07);
				if (player.useItemAt(0x07, player) && item.idle) {
					item.idle = false;
					item.timeoutMs = 300L;
				} else {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				}
				break;
			case 1:
				player.actionMode = 1;
				if (!player.canAttack) {
					showWarningDialog("无法使用技能！", 0x01);
					return -1;
				} else if (!player.timers[skillSlot].ready) {
					showWarningDialog("无法使用技能！", 0x01);
					return -1;
				} else if (player.defense < player.maxMp() - 2) {
					showWarningDialog("怒气未满", 0x01);
					return -1;
				} else {
					clearKeys();
					player.menuBlocked = false;
					actionLocked = false;
					dashing = false;
					player.setFacing(player.facing);
					wushuangActive = true;
					wushuangStartTime = gameTime;
					type = 1;
					player.timers[skillSlot].ready = false;
				}
				break;
			case 2:
				player.actionMode = 1;
				if ((item = player.equipAt(0x08)).count <= 0) {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				} else if (!item.idle) {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				} else if (wushuangActive) {
					showWarningDialog("无法使用道具！", 0x01);
					return -1;
				} else {
					clearKeys();
					player.addHp = player.facing;
					player.menuBlocked = false;
					dashing = false;
					actionLocked = false;
					item.idle = false;
					item.timeoutMs = 5000L;
					item.setCount(item.count - 1);
					type = 2;
				}
				break;
		}
		return type;
	}

	private void performAction(int actionId) {
		switch (actionId) {
			case 0x00:
				player.playEffect(0, 0x01, true);
				break;
			case 0x01:
				if (!actionLocked) {
					byte frame = Player2.heroActions[23][0];
					player.setAction(Sprite3.sprites[index], frame, true);
					actionLocked = true;
					player.addHp = -4;
					player.flagEffect(0x71);
				}
				break;
			case 0x02:
				if (!actionLocked) {
					byte frame = Player2.heroActions[24][0];
					player.setAction(Sprite3.sprites[index], frame, true);
					actionLocked = true;
					player.addHp = -4;
					dashReach = 0;
					projectiles.fire(player, 120 + cameraX, 160 + cameraY, 0, 0, 0, false, getPlayerFrames(), 10);
					player.flagEffect(0x07);
					clearAttackFlags();
				}
				break;
		}
	}

	private static void drawUnits() {
		if (enemyUnits == null) {
			return;
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i].draw(g, cameraX, cameraY);
		}
		player.draw(g, cameraX, cameraY);

	}

	private static void updateBusyState() {
		if (chapterMenuOpen || dashing || player.expForLevelCalc || hideUi || player.addHp == -4
				|| player.facing == -5 || player.addIntPct) {
			player.menuBlocked = true;
		} else {
			player.menuBlocked = false;
		}
	}

	private void updatePlayerTurn() {
		if (player.expForLevel) {
			if (!updateAllyAttacks()) {
				checkAllyCollisions();
			}
			if (player.recentCount == 0) {
				player.clearRecent();
			}

		}
		byte attackFrameId = Player2.heroActions[20][player.facingIndex()];
		if (player.actor.actionId == attackFrameId) {
			if (player.actor.finished) {
				player.expForLevelCalc = false;
			}
		}

	}

	private boolean checkAllyCollisions() {
		Sprite3 sprite;
		boolean any = false;
		for (int i = 0; i < player.recentBufCount; i++) {
			Combatant unit = enemyUnits[player.recentBufAt(i)];
			sprite = unit.sprite;
			if (checkMonsterHit(unit, sprite)) {
				any = true;
			}
		}
		return any;
	}

	private boolean checkProjectileHits() {
		if (projectiles == null) {
			return false;
		}
		Sprite sprite;
		Fighter who;
		boolean removed = false;
		for (int i = 0; i < projectiles.effects.size(); i++) {
			sprite = (Sprite) projectiles.effects.elementAt(i);

			who = sprite.owner;
			if (checkSpriteHit(who, sprite)) {
				if (sprite.animation.spriteId == 9) {
					continue;
				}
				if (sprite.getVelocityX() != 0 || sprite.getVelocityY() != 0) {
					projectiles.effects.removeElementAt(i);
					removed = true;
				}
			}
		}
		return removed;
	}

	private boolean checkSpriteHit(Fighter attacker, Sprite effect) {
		boolean hit = false;

		short[] boundsBuffer = GameCanvas.boundsBuffer;
		short[] boxMinA = GameCanvas.boxMinA;
		short[] boxMaxA = GameCanvas.boxMaxA;
		short[] boxMinB = GameCanvas.boxMinB;
		short[] boxMaxB = GameCanvas.boxMaxB;
		if (effect.animation == null) {
			return false;
		} else {
			try {
				System.arraycopy(effect.animation.attackBox(effect.getFrame()),
						0, boundsBuffer, 0, boundsBuffer.length);
			} catch (Exception e) {
			}

			setPoint(boxMinA, effect.getX() + boundsBuffer[0], effect.getY() + boundsBuffer[1]);
			setPoint(boxMaxA, effect.getX() + boundsBuffer[2], effect.getY() + boundsBuffer[3]);

			if (samePoint(boxMinA, boxMaxA)) {
				return false;
			}
			Fighter[] targets;
			if (attacker.side == 0) {
				targets = GameCanvas.enemyUnits;
			} else {
				targets = GameCanvas.allies;
				if (player.isRecent(gameTime)) {
					return false;
				}
			}
			int damage;
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null && !targets[i].getLocation().disabled
						&& attacker.side != targets[i].side) {
					Sprite3 target = targets[i].getLocation();

					setPoint(boxMinB,
							target.posX + target.boundLeft,
							target.posY + target.boundTop);

					setPoint(boxMaxB,
							target.posX + target.boundRight,
							target.posY + target.boundBottom);

					if (!rectsOverlap(boxMinA, boxMaxA, boxMinB, boxMaxB)
							|| dashing) {
						continue;
					}
					targets[i].receiveAttack(this, attacker);

					targets[i].addPopup(target.posX + 0,
							target.posY + 0 - 30);
					hit = true;

					if (effect.animation.spriteId == 2 && effect.getAnimation() != 10) {
						effect.reset();
					}

					damage = targets[i].getHurtAction();
					if ((targets[i]) instanceof Player2) {
						player.playEffect(1, 1, true);
						if (player.isRecent(gameTime)) {
							player.recalcMaxHp();
							continue;
						}
						player.expForLevelCalc = true;
					} else {
						attacker.threat = 2;
						((Combatant) targets[i]).setAttacker(attacker);
						int hitDuration = target.sprite.getTotalSpan(damage);
						((Combatant) targets[i]).setCooldown(hitDuration);
						((Combatant) targets[i]).incrementPending();
						((Combatant) targets[i]).forceAttack = true;
						((Combatant) targets[i]).setAnim(1, 1, true);
						if (!((Combatant) targets[i]).canAct()) {
							continue;
						}
					}
					targets[i].setAction(target, damage, true);
				}
			}

		}
		return hit;
	}

	private boolean updateAllyAttacks() {
		Sprite3 sprite;
		boolean any = false;

		for (int i = 0; i < player.recentCount; i++) {

			Combatant unit = enemyUnits[player.recentAt(i)];
			sprite = unit.sprite;
			if (sprite.finished) {
				if (unit.scriptIndex == -1) {
					if (!unit.removed) {
						unit.startStanding(unit.facing);
						unit.sprite.looping = true;
					}
					unit.movable = true;
					unit.ready = true;
					player.removeRecent(i);
					if (i <= 0) {
						return any;
					}
					i--;
				}
			}
			if (checkMonsterHit(unit, sprite)) {
				any = true;
			}
		}

		return any;
	}

	private boolean checkMonsterHit(Combatant unit, Sprite3 sprite) {
		boolean hit = false;
		int damage;
		short[] boundsBuffer = GameCanvas.boundsBuffer;
		short[] frameBox = GameCanvas.frameBox;
		short[] boxMinA = GameCanvas.boxMinA;
		short[] boxMaxA = GameCanvas.boxMaxA;
		short[] boxMinB = GameCanvas.boxMinB;
		short[] boxMaxB = GameCanvas.boxMaxB;

		if (sprite.disabled || sprite.moving) {
			return false;
		} else {

			System.arraycopy(sprite.sprite.attackBox(sprite.frameId),
					0, boundsBuffer, 0, boundsBuffer.length);

			setPoint(boxMinA, sprite.posX + boundsBuffer[0], sprite.posY + boundsBuffer[1]);
			setPoint(boxMaxA, sprite.posX + boundsBuffer[2], sprite.posY + boundsBuffer[3]);
			if (samePoint(boxMinA, boxMaxA)) {
				return false;
			}
			for (int i = 0; i < allies.length; i++) {
				if (allies[i] != null && !allies[i].getLocation().disabled) {

					Sprite3 target = allies[i].getLocation();

					if (unit.attackShape == 2) {
						System.arraycopy(target.sprite.collisionBox(target.frameId),
								0, frameBox, 0, frameBox.length);

						setPoint(boxMinB,
								target.posX + frameBox[0],
								target.posY + frameBox[1]);

						setPoint(boxMaxB,
								target.posX + frameBox[2],
								target.posY + frameBox[3]);
					} else {
						setPoint(boxMinB,
								target.posX + target.boundLeft,
								target.posY + target.boundTop);
						setPoint(boxMaxB,
								target.posX + target.boundRight,
								target.posY + target.boundBottom);
					}
					if ((unit.facing != 0 || sprite.posY >= boxMaxB[1])
							&& rectsOverlap(boxMinA, boxMaxA, boxMinB, boxMaxB)) {
						allies[i].receiveAttack(this, unit);
						allies[i].addPopup(target.posX + 0,
								target.posY + 0 - 30);
						hit = true;
						sprite.moving = true;
						damage = allies[i].getHurtAction();

						if (i == 0) {
							player.playEffect(1, 1, true);
							if (player.addHp != -4) {
								player.expForLevelCalc = true;
							} else {
								continue;
							}
						} else {
							if (unit.aiState != 4 && unit.aiState != 20) {
								unit.threat = 2;
								((Combatant) allies[i]).setAttacker(unit);
							} else {
								player.targetEnemy.threat = 2;
								((Combatant) allies[i]).setAttacker(player.targetEnemy);
							}

							int hitDuration = target.sprite.getTotalSpan(damage);
							((Combatant) allies[i]).setCooldown(hitDuration);
							((Combatant) allies[i]).incrementPending();
							((Combatant) allies[i]).forceAttack = true;
							((Combatant) allies[i]).setAnim(1, 1, true);
							if (!((Combatant) allies[i]).canAct()) {
								continue;
							}
						}
						allies[i].setAction(target, damage, true);

					}
				}
			}
		}
		return hit;
	}

	private void drawWorld(Graphics g) {
		player.checkEffects();

		for (int i = 0; i < Player2.actorList().size(); i++) {
			Sprite3 sprite = (Sprite3) Player2.actorList().elementAt(i);

			if (sprite.disabled) {
				Player2.actorList().removeElementAt(i);
			} else {
				checkMeleeHit(sprite, null);
			}
		}
		checkMeleeHit(player.actor, player);
		if (player.effectActor != null && player.effectActor.canHit) {
			checkMeleeHit(player.effectActor, null);
		}
		Fighter owner;
		for (int j = 0; j < projectiles.effects.size(); j++) {
			Sprite sprite = (Sprite) projectiles.effects.elementAt(j);

			if (!((owner = sprite.owner) instanceof Player2)) {
				continue;
			}
			checkEffectHit(sprite, player, 0);
		}

		checkProjectileHits();
	}
   public static int lastSelection;
   public static int dashDistance;
   private static int dashStartY;
   private boolean idleState = true;
   private static boolean dialogHovered;

   // Looks ahead in the facing direction and limits the dash distance at the first solid tile
   // or the nearest trigger object in the way.
   private void measureDash() {
      short[] box = frameBox;
      System.arraycopy(player.actor.sprite.collisionBox(player.actor.frameId), 0, box, 0, box.length);
      short[] otherBox = boundsBuffer;
      short[] minA = boxMinA;
      short[] maxA = boxMaxA;
      short[] minB = boxMinB;
      short[] maxB = boxMaxB;
      dashStartY = player.actor.posY;
      if(player.kind == 2) {
         int maxX = player.posX + box[0];
         int maxY = player.posY + box[3];
         int minX = player.posX + box[0] - dashReach;
         int minY = player.posY + box[1];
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
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(player.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && rectsOverlap(minA, maxA, minB, maxB)) {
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

         dashDistance = maxX - minX;
      } else if(player.kind == 3) {
         int minX = player.posX + box[2];
         int minY = player.posY + box[1];
         int maxX = player.posX + box[2] + dashReach;
         int maxY = player.posY + box[3];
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
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(player.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && rectsOverlap(minA, maxA, minB, maxB)) {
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

         dashDistance = maxX - minX;
      } else if(player.kind == 0) {
         int maxX = player.posX + box[2];
         int maxY = player.posY + box[1];
         int minX = player.posX + box[0];
         int minY;
         if((minY = player.posY + box[1] - dashReach) < 0) {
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
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(player.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && rectsOverlap(minA, maxA, minB, maxB)) {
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

         dashDistance = maxY - minY;
      } else if(player.kind == 1) {
         int minX = player.posX + box[0];
         int minY = player.posY + box[3];
         int maxX = player.posX + box[2];
         int maxY;
         if((maxY = player.posY + box[3] + dashReach) > mapHeight * 16) {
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
            if(!(other = Sprite3.sprites[index]).disabled && other.isTrigger && !other.equals(player.actor)) {
               System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherBox, 0, otherBox.length);
               setPoint(minA, minX, minY);
               setPoint(maxA, maxX, maxY);
               setPoint(minB, other.posX + otherBox[0], other.posY + otherBox[1]);
               setPoint(maxB, other.posX + otherBox[2], other.posY + otherBox[3]);
               if(!minB.equals(maxB) && rectsOverlap(minA, maxA, minB, maxB)) {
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

         dashDistance = maxY - minY;
      }

   }

   private static int countSlots(Sprite3 object) {
      return object.questSlots == null?0:object.questSlots.length;
   }

   private static void addOrUpdateSlot(Sprite3 object, int key, int state) {
      if(object != null) {
         if(object.questSlots == null) {
            object.questSlots = new byte[1][2];
            object.questSlots[0][0] = (byte)key;
            object.questSlots[0][1] = (byte)state;
         } else {
            int found;
            if((found = findSlotIndex(object.questSlots, key)) > -1) {
               object.questSlots[found][1] = (byte)state;
            } else {
               byte[][] grown = new byte[object.questSlots.length + 1][2];
               System.arraycopy(object.questSlots, 0, grown, 0, object.questSlots.length);
               grown[object.questSlots.length][0] = (byte)key;
               grown[object.questSlots.length][1] = (byte)state;
               object.questSlots = grown;
            }
         }
      }
   }

   private static void removeSlot(Sprite3 object, int slot) {
      int count;
      if((count = countSlots(object)) == 1 && slot == 0) {
         object.questSlots = null;
      } else {
         byte[][] shrunk = new byte[count - 1][2];
         System.arraycopy(object.questSlots, slot + 1, object.questSlots, slot, count - slot - 1);
         System.arraycopy(object.questSlots, 0, shrunk, 0, shrunk.length);
         object.questSlots = shrunk;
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
      if(Player2.questGivers == null) {
         return;
      }

      for(int index = 0; index < Sprite3.activeCount; index++) {
         Sprite3 object;
         if(isTriggerable(object = Sprite3.sprites[Sprite3.activeIndices[index]])) {
            for(int entry = 0; entry < Player2.questGivers.length; entry++) {
               if(Player2.questGivers[entry][3] == object.data[1]) {
                  addOrUpdateSlot(object, entry, 0);
               }
            }
         }
      }

   }

   public static void updateSlotStates() {
      for(int index = 0; index < Sprite3.activeCount; index++) {
         Sprite3 object;
         if(isTriggerable(object = Sprite3.sprites[Sprite3.activeIndices[index]]) && object.questSlots != null) {
            for(int slot = 0; slot < countSlots(object); slot++) {
               byte entry = object.questSlots[slot][0];
               short firstId = Player2.questGivers[entry][0];
               short secondId = Player2.questGivers[entry][1];
               object.questSlots[slot][1] = 0;
               if(secondId != -1 && player.indexOfDoneTask(secondId) <= -1 || player.indexOfDoneTask(firstId) >= 0) {
                  if(player.indexOfDoneTask(firstId) > -1) {
                     removeSlot(object, slot);
                  } else {
                     object.questSlots[slot][1] = 3;
                  }
               } else if(player.indexOfEvent(firstId) < 0) {
                  object.questSlots[slot][1] = 1;
               }
            }
         }
      }

      for(int task = 0; task < player.taskCount; task++) {
         if(player.tasks[task].done) {
            for(int entry = 0; entry < Player2.questGivers.length; entry++) {
               if(Player2.questGivers[entry][0] == player.tasks[task].id) {
                  addOrUpdateSlot(findObjectById(Player2.questGivers[entry][3]), entry, 2);
               }
            }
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
      return inputLocked;
   }

   private static boolean isSceneLocked() {
      return false;
   }

   private static boolean canInteract(int selection) {
      return true;
   }

   private ItemData getItemFor(int category, int itemId) {
      ItemData item = null;
      int slot = itemIndex(category, itemId);
      if(category == 0) {
         if(itemId == 3) {
            item = player.equipAt(8);
         }
      } else if(category == 1) {
         item = player.equipAt(slot);
      } else if(category == 2) {
         item = player.equipAt(slot);
      } else if(category == 3) {
         item = player.equipAt(slot);
      } else if(category == 5) {
         item = player.equipAt(slot);
      } else if(category == 4) {
         item = player.equipAt(slot);
      }

      return item;
   }

   // Maps an item category and id to its equipment slot index.
   private static int itemIndex(int category, int itemId) {
      int slot = -1;
      if(category == 0) {
         if(itemId != 3) {
            player.takeDrop(category, itemId, 1);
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
      if(!inTransition && !EnhanceScreen.merchantShopOpen && !isInputLocked()) {
         boolean touching = false;

         for(int index = 0; index < Sprite3.activeCount; index++) {
            Sprite3 object;
            if((object = Sprite3.sprites[Sprite3.activeIndices[index]]).visible) {
               if(object.data[0] == 0) {
                  if(overlapsObject(player.actor, object, 0)) {
                     touching = true;
                     short itemCode;
                     if((itemCode = object.data[3]) > -1 && !object.disabled) {
                        ItemData.removeExclusive(0, roomIndex, itemCode);
                        int category = itemCode / 1000;
                        int itemId = itemCode % 1000;
                        int dialogMode = 0;
                        int slot = itemIndex(category, itemId);
                        ItemData item;
                        if((item = getItemFor(category, itemId)) == null && category != 0) {
                           player.addItemSlot(category, itemId, slot);
                           ItemData gained;
                           (gained = player.equipAt(slot)).setLevel(1);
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

                     if(object.data[3] == -1 || player.indexOfDoneTask(object.data[3]) >= 0) {
                        object.data[0] = -1;
                        if(player.indexOfDoneTask(Player2.taskIdOf(object.data[1])) < 0) {
                           Player2.eventId = object.data[1];
                           player.facing = player.facingIndex();
                           resetPlayerState();
                           dashing = false;
                           startEvent(0, Player2.eventId);
                           break;
                        }
                     }
                  }
               } else if(object.data[0] == 2 && !object.disabled) {
                  if(object.actionId == 11 && object.finished) {
                     object.disabled = true;
                  }

                  if((isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536)) && overlapsObject(player.actor, object, 0)) {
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
                              player.addItemSlot(category, itemId, slot);
                              ItemData gained;
                              (gained = player.equipAt(slot)).setLevel(1);
                              object.disabled = true;
                              showDialog(new StringBuffer().append("您获得").append(gained.title).toString(), 1, 0);
                           } else if(category == 0 && itemId == 1) {
                              ItemData gained;
                              (gained = player.equipAt(7)).addCount(1);
                              showDialog(new StringBuffer().append("您获得").append(gained.title).toString(), 1, 0);
                           } else if(category == 0 && itemId == 3 || category == 5) {
                              item.addCount(1);
                              showDialog(new StringBuffer().append("您获得").append(item.title).toString(), 1, 0);
                           } else if(category != 0) {
                              showDialog("该物品已获得!!!", 1, 0);
                           }

                           ItemData.removeExclusive(2, roomIndex, itemCode);
                        } else {
                           showNotice(2);
                        }
                     }

                     if(player.indexOfDoneTask(Player2.taskIdOf(object.data[1])) < 0) {
                        Player2.eventId = object.data[1];
                        player.facing = player.facingIndex();
                        resetPlayerState();
                        dashing = false;
                        startEvent(0, Player2.eventId);
                        break;
                     }
                  }
               } else if(object.data[0] == 1) {
                  if(overlapsObject(player.actor, object, 1)) {
                     if(Player2.dialogTable == null) {
                        Player2.loadDialogs();
                     }

                     if(isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536)) {
                        if(!hideUi && !player.addIntPct && canInteract(lastSelection)) {
                           Player2.dialogIndex = object.data[1];
                           if(object.questSlots == null) {
                              player.triggerDialog();
                           } else {
                              beginChoices(object.questSlots);
                              player.auxSprite = object;
                              player.facing = player.facingIndex();
                              Player2.dialogTable = null;
                           }
                           continue;
                        }
                     }

                     if(!hideUi && !dialogActive) {
                        dialogHovered = true;
                        Player2.dialogIndex = object.data[1];
                        showCaption(Player2.getDialogName());
                     }
                  } else if(Player2.dialogTable != null) {
                     Player2.dialogTable = null;
                  }
               } else if(object.data[0] == 3 && !object.disabled) {
                  if(overlapsObject(player.actor, object, 0)) {
                     touching = true;
                     if(idleState) {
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
               } else if(object.data[0] == 40 && !object.disabled && overlapsObject(player.actor, object, 0)) {
                  touching = true;
                  if(idleState && object.typeId == 53) {
                     runSpecialEvent(object, object.data[2]);
                  } else if(idleState && object.typeId == 31) {
                     runChestEvent(object, object.data[2]);
                  }
               } else if(object.data[0] == 4) {
                  if(isKeyJustPressed(keyCodes[4]) || isKeyJustPressed(65536)) {
                     if(overlapsObject(player.actor, object, 0) && object.data[0] == 4) {
                        int progress = player.addQuestProgress(object.data[1], 1);
                        if(progress == 1) {
                           object.data[0] = -1;
                           object.setAction(0, true);
                           object.looping = false;
                        }
                     }
                  }
               } else if(object.data[0] == 6 && !object.disabled && overlapsObject(player.actor, object, 0) && !revivePending) {
                  setScrollTarget(cameraX, cameraY, followSpeed, false);
                  player.setFacing(object.data[4]);
                  enterMap(object.data[1], object.data[2], object.data[3], object.data[5], object.nextTutorial, false);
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
            System.arraycopy(target.sprite.attackBox(target.frameId), 0, targetBox, 0, targetBox.length);
            setPoint(minB, target.posX + targetBox[0], target.posY + targetBox[1]);
            setPoint(maxB, target.posX + targetBox[2], target.posY + targetBox[3]);
         }

         if(rectsOverlap(minA, maxA, minB, maxB)) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static void enterChapter(int chapter) {
      chapterMenuOpen = false;
      setScrollTarget(cameraX, cameraY, followSpeed, false);
      if(chapter >= chapterCount + 1) {
         chapter = warpPoints.length - 1;
      }

      int warpX = warpPoints[chapter][0];
      int warpY = warpPoints[chapter][1];
      int warpMap = warpPoints[chapter][2];
      int stance = warpPoints[chapter][3];
      int warpDir = warpPoints[chapter][4];
      player.setFacing(stance);
      enterMap(warpX, warpY, warpMap, warpDir, false, false);
   }

   private static boolean recordExists(String name) {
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

   private static void deleteRecord(String name) {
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
   public static DialogScreen dialogContainer;
   public static int returnPhase;
   public static String tipStr;
   public static boolean resetPending;
   public static int[] keyValue;
   public static int currentScene;
   public static boolean musicToggleRequested;
   public static boolean versionOutdated;
   public static int savedFlagB;
   public static boolean savedSwitch;
   public static short[] valueTable;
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
                     loadItemSlots(record);
                     continue;
                  case 2:
                     loadValueTable(record);
                     continue;
                  case 3:
                     loadTaskIds(record);
                     continue;
                  case 4:
                     loadTasks(record);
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

   private static void setLoadingProgress(int percent) {
      loaderReady = percent >= 100;
   }

   private static void loadItemSlots(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         int count;
         if ((count = in.readInt()) > 0) {
            itemSlotData = new short[count];

            for (int i = 0; i < count; ++i) {
               itemSlotData[i] = in.readShort();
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

         for (int i = 0; i < Player2.maxSlots; ++i) {
            if (player.itemSlots[i] != null) {
               ++used;
            }
         }

         // five shorts are written for each item
         out.writeInt(used * 5);

         for (int i = 0; i < Player2.maxSlots; ++i) {
            if (player.itemSlots[i] != null) {
               out.writeShort(i);
               out.writeShort(player.itemSlots[i].category * 1000 + player.itemSlots[i].id);
               out.writeShort(player.itemSlots[i].level);
               out.writeShort(player.itemSlots[i].slot);
               out.writeShort(player.itemSlots[i].count);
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
            bonusData[0] = in.readShort();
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

         for (int i = 0; i < player.shortBuf.length; ++i) {
            out.writeShort(player.shortBuf[i]);
         }
      } catch (IOException e) {
      }

      return output.toByteArray();
   }

   private static void loadTaskIds(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         int count = in.readInt();
         player.doneTaskCapacity = count;
         if (count > 0) {
            player.doneTaskCount = count;
            player.doneTaskIds = new short[count];

            for (int i = 0; i < count; ++i) {
               player.doneTaskIds[i] = in.readShort();
            }
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeTaskIds() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         out.writeInt(player.doneTaskCount);

         for (int i = 0; i < player.doneTaskCount; ++i) {
            out.writeShort(player.doneTaskIds[i]);
         }

         return output.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   private static void loadTasks(byte[] data) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(input);
         int count = in.readInt();
         player.taskCapacity = count;
         if (count > 0) {
            player.taskCount = count;
            player.tasks = new IndexedRowTable[count];

            for (int i = 0; i < count; ++i) {
               player.tasks[i] = new IndexedRowTable();
               player.tasks[i].id = in.readInt();
               player.tasks[i].eventValue = in.readInt();
               player.tasks[i].title = in.readUTF();
               player.tasks[i].description = in.readUTF();
               player.tasks[i].mode = in.readInt();
               player.tasks[i].done = in.readBoolean();
               int entryCount = in.readInt();
               player.tasks[i].targetCount = entryCount;
               if (entryCount > 0) {
                  player.tasks[i].notifyFlags = new int[entryCount];
                  player.tasks[i].requiredCounts = new int[entryCount];
                  player.tasks[i].targetIds = new int[entryCount];
                  player.tasks[i].currentCounts = new int[entryCount];

                  for (int j = 0; j < entryCount; ++j) {
                     player.tasks[i].notifyFlags[j] = in.readInt();
                     player.tasks[i].requiredCounts[j] = in.readInt();
                     player.tasks[i].targetIds[j] = in.readInt();
                     player.tasks[i].currentCounts[j] = in.readInt();
                  }
               }

               player.tasks[i].expReward = in.readInt();
               player.tasks[i].goldReward = in.readInt();
               int rowEntries = in.readInt();
               player.tasks[i].rowCount = rowEntries;
               if (rowEntries > 0) {
                  player.tasks[i].rows = new int[rowEntries][4];
               }

               for (int j = 0; j < rowEntries; ++j) {
                  player.tasks[i].rows[j][0] = in.readInt();
                  player.tasks[i].rows[j][1] = in.readInt();
                  player.tasks[i].rows[j][2] = in.readInt();
                  player.tasks[i].rows[j][3] = in.readInt();
               }
            }
         }

         in.close();
         input.close();
      } catch (IOException e) {
      }
   }

   private static byte[] serializeTasks() {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(output);
         out.writeInt(player.taskCount);

         for (int i = 0; i < player.taskCount; ++i) {
            out.writeInt(player.tasks[i].id);
            out.writeInt(player.tasks[i].eventValue);
            out.writeUTF(player.tasks[i].title);
            out.writeUTF(player.tasks[i].description);
            out.writeInt(player.tasks[i].mode);
            out.writeBoolean(player.tasks[i].done);

            int count = player.tasks[i].targetCount;
            out.writeInt(count);
            for (int j = 0; j < count; ++j) {
               out.writeInt(player.tasks[i].notifyFlags[j]);
               out.writeInt(player.tasks[i].requiredCounts[j]);
               out.writeInt(player.tasks[i].targetIds[j]);
               out.writeInt(player.tasks[i].currentCounts[j]);
            }

            out.writeInt(player.tasks[i].expReward);
            out.writeInt(player.tasks[i].goldReward);
            int rowEntries = player.tasks[i].rowCount;
            out.writeInt(rowEntries);

            for (int j = 0; j < rowEntries; ++j) {
               out.writeInt(player.tasks[i].rows[j][0]);
               out.writeInt(player.tasks[i].rows[j][1]);
               out.writeInt(player.tasks[i].rows[j][2]);
               out.writeInt(player.tasks[i].rows[j][3]);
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
         savedHeroX = in.readInt();
         savedHeroY = in.readInt();
         previousTutorialMode = in.readBoolean();
         savedHp = in.readInt();
         savedMp = in.readInt();
         savedStats[0] = in.readInt();
         savedStats[1] = in.readInt();
         savedStats[2] = in.readInt();
         savedStats[3] = in.readInt();
         savedStats[4] = in.readInt();
         savedStats[5] = in.readInt();
         savedExp = in.readInt();
         scriptNumber = in.readInt();
         chapterCount = in.readInt();
         respawnRoom = in.readInt();
         player.statPoints = in.readInt();
         player.skillPoints = in.readInt();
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

         savedLastMessage = in.readUTF();
         if (savedLastMessage.equals("")) {
            savedLastMessage = null;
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
         out.writeInt(savedHeroX);
         out.writeInt(savedHeroY);
         out.writeBoolean(previousTutorialMode);
         out.writeInt(player.hp);
         out.writeInt(player.defense);
         out.writeInt(player.heroLevel);
         out.writeInt(player.stamina);
         out.writeInt(player.agility);
         out.writeInt(player.strength);
         out.writeInt(player.gold);
         out.writeInt(player.totalKills);
         out.writeInt(player.expTotal);
         out.writeInt(scriptNumber);
         out.writeInt(chapterCount);
         out.writeInt(respawnRoom);
         out.writeInt(player.statPoints);
         out.writeInt(player.skillPoints);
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

         if (player.lastMessage != null) {
            out.writeUTF(player.lastMessage);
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
            keyCodes[i] = in.readInt();
         }

         musicVolume = in.readByte();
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
            out.writeInt(keyCodes[i]);
         }
         out.writeByte(musicVolume);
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
            savedFlagA = in.readInt() != 0;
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
         out.writeInt(savedFlagA ? 1 : 0);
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
                     record = serializeTaskIds();
                     break;
                  case 4:
                     record = serializeTasks();
                     break;
                  case 5:
                     savedHeroX = (short) player.actor.posX;
                     savedHeroY = (short) player.actor.posY;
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
            loaderSlots[0] = player.heroLevel;
            saveToRecordStore("ZhenII_Loader_hytx");
         } else if (name.equals("ZhenII_2_hytx")) {
            loaderSlots[1] = player.heroLevel;
            saveToRecordStore("ZhenII_Loader_hytx");
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
      return true;
   }

   public static void startTransition(boolean resumed) {
      inTransition = true;
      if (!resumed) {
         if (currentScene == -1) {
            tipStr = randomTip();
            DialogScreen.showTitledDialog("\u771f\u4e09\u56fd\u4e4b\u65e0\u53cc\u6218\u8bb02", tipStr, 5, 24, 230, 320, 11534202, false);
         }

         setPhase(22);
      } else {
         DialogScreen.clearState();
      }

      if (resumed) {
         transitionTimer = 0;
      }

      beginTransition(resumed ? 0 : 1);
   }

   private static void endTransition() {
      resumeActiveScript();
      inTransition = false;
      currentScene = -1;
      clearKeys();
   }

   private static void paintDialogLayer(Graphics graphics) {
      Sprite2.setFullClip(graphics);
      dialogScreen.updateAndDraw(graphics);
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
         startTransition(true);
         resetPending = false;
         return;
      }
      if (phase == 7) {
         startTransition(true);
         setPhase(PHASE_GAMEPLAY);
      }
      if (restartRequested) {
         restart(0);
      }
   }

   private static void setPhase(int newPhase) {
      returnPhase = phase;
      setState(newPhase);
   }

   private static void toggleMusic() {
      musicToggleRequested = false;
      musicEnabled = !musicEnabled;
      stopMusic();
      requestMusic(currentMusic);
   }

   private static void clearSaves() {
      deleteRecord("ZhenII_1_hytx");
      deleteRecord("ZhenII_2_hytx");
   }

   private void restart(int mode) {
      restartRequested = false;
      resetGame();
      startTransition(true);
   }

   // picks a random transition style when randomTransition is set
   private static final void beginTransition(int direction) {
      GameCanvas.transitionDirection = direction;
      transitionFrame = 0;
      if (randomTransition) {
         transitionStyle = randomRange(0, 4);
      }
      if (transitionStyle != -1) {
         TR_DURATION = transitionLengths[transitionStyle];
      }
   }
    public static boolean dialogClosed;
    public static int slideOffset;
    private static int dialogTextWidth;
    private static int dialogPriority;
    private static int dialogStyle;
    private static int dialogColorType;

    public static boolean titleIntroShown;
    private boolean yesSelected;

    private void paintTransition(Graphics g) {
        if (!inTransition) return;
        Sprite2.setFullClip(g);
        switch (transitionStyle) {
            case 0: // 方格
                for (int row = 13; row >= 0; row--) {
                    for (int col = 10; col >= 0; col--) {
                        int cellW = 24;
                        int cellH = 24;
                        int shrink = transitionDirection == 0 ? cellW * (TR_DURATION - transitionFrame) / TR_DURATION
                                : cellW * transitionFrame / TR_DURATION;
                        GfxUtil.fillRect(g, col * cellW + (cellW - shrink) / 2, row * cellH + (cellH - shrink) / 2, shrink, shrink, transitionColor);
                    }
                }
                break;
            case 1: { // 上下条
                int h;
                if (transitionDirection == 0) h = 320 * (TR_DURATION - transitionFrame) / (TR_DURATION << 1) + 1;
                else h = 320 * transitionFrame / (TR_DURATION << 1) + 1;
                GfxUtil.fillRect(g, 0, 0, 240, h, transitionColor);
                GfxUtil.fillRect(g, 0, 320 - h, 240, h, transitionColor);
                break;
            }
            case 2: { // 左右条
                int w;
                if (transitionDirection == 0) w = 240 * (TR_DURATION - transitionFrame) / (TR_DURATION << 1);
                else w = 240 * transitionFrame / (TR_DURATION << 1);
                GfxUtil.fillRect(g, 0, 0, w, 320, transitionColor);
                GfxUtil.fillRect(g, 240 - w, 0, w, 320, transitionColor);
                break;
            }
            case 3: // 水平百叶
                for (int b = 0; b <= 10; b++) {
                    int k = 32 * (transitionFrame - b) / (TR_DURATION - 10);
                    if (transitionDirection == 0) GfxUtil.fillRect(g, 0, b * 32 + k, 240, 32 - k, transitionColor);
                    else GfxUtil.fillRect(g, 0, b * 32, 240, k, transitionColor);
                }
                break;
            case 4: // 竖直百叶
                for (int b = 0; b <= 10; b++) {
                    int k = 24 * (transitionFrame - b) / (TR_DURATION - 10);
                    if (transitionDirection == 0) GfxUtil.fillRect(g, b * 24 + k, 0, 24 - k, 320, transitionColor);
                    else GfxUtil.fillRect(g, b * 24, 0, k, 320, transitionColor);
                }
                break;
            case 7: { // 方块扩散
                int blockW = 240 / TR_DURATION;
                if (240 % TR_DURATION != 0) blockW++;
                for (int i = TR_DURATION; --i >= 0; ) {
                    for (int k = 0; k <= 320 / blockW + 1; k++) {
                        int dx, dy, w1, h1;
                        if (transitionDirection == 0) {
                            int run = blockW + transitionFrame * 2 - (TR_DURATION - i << 1);
                            if (run < 0) run = 0;
                            dx = blockW / 2 - (blockW - run >> 1) + i * blockW;
                            dy = blockW / 2 - (blockW - run >> 1) + k * blockW;
                            w1 = blockW - run;
                            h1 = blockW - run;
                        } else {
                            int run = transitionFrame * 2 - (i << 1);
                            if (run < 0) run = 0;
                            dx = blockW / 2 - (run >> 1) + i * blockW;
                            dy = blockW / 2 - (run >> 1) + k * blockW;
                            w1 = run;
                            h1 = run;
                        }
                        GfxUtil.fillRect(g, dx, dy, w1, h1, 0);
                    }
                }
                // 接着执行淡入淡出
            }
            case 5: { // 淡入淡出
                int th;
                if (transitionDirection == 0) th = 255 * (TR_DURATION - transitionFrame) / TR_DURATION;
                else th = 255 * transitionFrame / TR_DURATION;
                if (th < 0) th = 0;
                if (th > 255) th = 255;
                GfxUtil.fillRect(g, 0, 0, 240, 320, (th << 24) | (transitionColor & 0xffffff));
                break;
            }
            case 6: { // 圆形扩散
                int w1, h1;
                if (transitionDirection == 0) {
                    w1 = 720 * (TR_DURATION - transitionFrame) / (TR_DURATION << 1);
                    h1 = (320 * 3) * (TR_DURATION - transitionFrame) / (TR_DURATION << 1);
                } else {
                    w1 = 720 * transitionFrame / (TR_DURATION << 1);
                    h1 = (320 * 3) * transitionFrame / (TR_DURATION << 1);
                }
                g.setColor(transitionColor);
                g.fillArc(240 - w1 >> 1, 320 - h1 >> 1, w1, h1, 0, 360);
                break;
            }
            default:
                transitionFrame = TR_DURATION;
                break;
        }
        if (transitionDirection == 1 && transitionFrame > (TR_DURATION > 8 ? 8 : 4)) paintDialogLayer(g);
        paintLoading(g);
        if (transitionFrame > TR_DURATION) {
            if (transitionDirection == 1) processPendingRequests();
            else endTransition();
        } else {
            transitionFrame += TR_STEP;
        }
        sleepMillis(20);
    }

    private static void paintLoading(Graphics g) {
        if (!loaderReady) return;
        Sprite2.setFullClip(g);
        GfxUtil.drawAlignedText(g, "载入中", 0xe98006, 0, 120, 310, 0, 0, 0, 33);
    }

    public static void showMessage(String text) {
        slideOffset = -300;
        DialogScreen.showImageBanner(null, text, -1);
        menuOpen = true;
        hideUi = true;
        if (Player2.weaponEquipped) playStandAnimation();
    }

    public static void showDialog(String text, int priority, int width) {
        dialogLines.removeAllElements();
        dialogPriority = priority;
        dialogTimer = 0;
        dialogWidth = 0;
        dialogActive = true;
        char[] chars = text.toCharArray();
        int start = 0, charCount = chars.length, textWidth = width;
        String msg = null;
        // '|' 分隔多行文本
        for (int i = 0; i < charCount; i++) {
            if (chars[i] == '|') {
                msg = String.valueOf(chars, start, i - start);
                dialogLines.addElement(msg);
                if (GfxUtil.stringWidth(msg) > textWidth) {
                    textWidth = GfxUtil.stringWidth(msg);
                }
                if (i >= charCount - 1) break;
                start = i + 1;
            }
            if (i == charCount - 1) {
                msg = String.valueOf(chars, start, i - start + 1);
                dialogLines.addElement(msg);
                if (GfxUtil.stringWidth(msg) > textWidth) {
                    textWidth = GfxUtil.stringWidth(msg);
                }
            }
        }
        dialogTextWidth = textWidth;
        dialogColorType = 0;
        dialogStyle = 0;
    }

    private static void paintDialog(Graphics g) {
        int w = dialogTextWidth + 20;
        int h = 24 * dialogLines.size() + 10;
        int boxX, boxY;
        if (dialogStyle == 1) {
            if (w < 75) w = 75;
            boxX = (240 - w) >> 1;
            boxY = 5;
            dialogWidth = w;
        } else if (dialogStyle == 2) {
            if (w < 75) w = 75;
            boxX = (240 - w) >> 1;
            boxY = 236 - h;
            dialogWidth = w;
        } else if (dialogStyle == 3) {
            if (w < 75) w = 75;
            boxX = (240 - w - 2);
            boxY = 2;
            dialogWidth = w;
        } else {
            // 居中对话框逐帧展开
            dialogWidth += 8;
            if (dialogWidth > dialogTextWidth) dialogWidth = w;
            boxX = (240 - dialogWidth) >> 1;
            boxY = (320 - h) >> 1;
        }
        int textColor = 0;
        if (dialogColorType == 1) textColor = 0xF81919;
        else if (dialogColorType == 2) textColor = 0x9A2DFF;
        else if (dialogColorType == 3) textColor = 0xFFF5A0;
        int textY;
        if (dialogStyle == 3) {
            dialogScreen.drawPanel(g, 4, boxX, boxY, dialogWidth, fontOffset + 4, -1);
            textColor = 0xffffff;
            textY = boxY - 6;
        } else {
            textY = boxY;
            dialogScreen.drawPanel(g, 2, boxX, boxY, dialogWidth, h, -1);
        }
        Sprite2.setClip(g, boxX, boxY, dialogWidth, h);
        g.setColor(textColor);
        g.setFont(font);
        for (int idx = 0; idx < dialogLines.size(); idx++) {
            if (!((String) dialogLines.elementAt(idx)).equals("")) {
                g.drawString((String) dialogLines.elementAt(idx), boxX + (w >> 1), textY + 7 + 24 * idx + ((24 - GfxUtil.fontHeight) >> 1), 17);
            }
        }
        if (fieldDirty) dialogTimer = 30;
        if (dialogWidth == w) dialogTimer++;
        if (dialogTimer > 30 && !fieldDirty && dialogPriority != 2 && dialogPriority != 3) {
            dialogTimer = 0;
            dialogActive = false;
            dialogClosed = true;
            dialogPriority = 0;
            dialogLines.removeAllElements();
        }
        fieldDirty = false;
    }

    private static void onDialogDismissed() {
    }

    private static void updateDialog() {
        if (!dialogActive) return;
        if (dialogActive && dialogStyle == 0) {
            if (anyKeyJustPressed()) {
                if (dialogWidth < dialogTextWidth + 10)
                    dialogWidth = dialogTextWidth + 10;
                else
                    dialogTimer = 30;
                if (dialogPriority == 2 || dialogPriority == 3) {
                    dialogPriority = 0;
                    onDialogDismissed();
                }
                clearKeys();
            }
        }
    }

    private static void showInfoDialog(String text) {
        if (dialogPriority == 3 || dialogPriority == 2) return;
        showDialog(text, 1, 0);
        dialogColorType = 0;
        dialogStyle = 1;
    }

    public static void showWarningDialog(String text, int kind) {
        if (dialogPriority == 3 || dialogPriority == 2) return;
        showDialog(text, 1, 0);
        dialogColorType = kind;
        dialogStyle = 2;
    }

    public static void showDialogAtLevel(String text, int level) {
        if (level < dialogPriority) return;
        showDialog(text, level, 0);
    }

    private static void showCaption(String text) {
        if (dialogPriority == 3 || dialogPriority == 2) return;
        showDialog(text, 1, 0);
        dialogColorType = 2;
        dialogStyle = 3;
    }

    // ===== 各页面 paint* =====

    private void drawSplash(Graphics g) {
        if (imageIndex >= imageCount) return;
        fillScreen(g, splashColors[imageIndex]);
        if (splashImages[imageIndex] != null)
            Sprite2.drawImageTransformed(g, splashImages[imageIndex], 0, 120, 160, 3);
    }

    private static void drawSoundMenu(Graphics g) {
        fillScreen(g, 0);
        GfxUtil.drawAlignedText(g, "开启音乐？", 0xffffff, 0, 0, 0, 240, 320, 495, 3);
        GfxUtil.drawAlignedText(g, "是", 0xffffff, 0, 0, 0, 240, 320, 495, 36);
        GfxUtil.drawAlignedText(g, "否", 0xffffff, 0, 0, 0, 240, 320, 495, 40);
    }

    private static void handleSoundKeys() {
        if (isKeyJustPressed(131072)) {
            musicEnabled = true;
            musicVolume = 4;
            setState(0);
            return;
        }
        if (isKeyJustPressed(262144)) {
            musicEnabled = false;
            musicVolume = 0;
            setState(0);
        }
    }

    private static void clearKeyState() {
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }
        titleIntroShown = false;
    }

    private void paintTitleIntro(Graphics g) {
        drawTitleBackground(g, 0);
        if (backSprite.actionId == 1 && backSprite.finished) {
            effectSprite.setAction(2, false);
            effectSprite.looping = true;
            effectSprite.drawFrame(g, 120, 160, false, false, effectSprite.frameId, 0);
            effectSprite.advanceFrame();
            titleIntroShown = true;
        }
    }

    private void paintSlots(Graphics g) {
        paintBackgroundSlots(g);
        if (activeSlot > -1)
            Renderable.renderAll(g, 0, 0);
    }

    public static void setSlot(int slot, int x, int y, int image, int type, int align) {
        slotData[slot][0] = x;
        slotData[slot][1] = y;
        slotData[slot][2] = image;
        slotData[slot][3] = type;
        slotData[slot][4] = align;
        if (slotImages[image] == null) {
            slotImages[image] = loadImage(slotNames[image]);
        }
    }

    private static void clearSlot(int slot) {
        if (slotData[slot][2] > -1) {
            if (slotImages[slotData[slot][2]] != null)
                slotImages[slotData[slot][2]] = null;
        }
        slotData[slot][0] = 0;
        slotData[slot][1] = 0;
        slotData[slot][2] = -1;
        slotData[slot][3] = 1;
        slotData[slot][4] = 2;
    }

    private void paintBackgroundSlots(Graphics g) {
        Sprite2.setFullClip(g);
        if (slotsInUse > 0) {
            for (int j = 0; j < slotsInUse; j++)
                if (slotData[j][2] != -1)
                    paintSlot(g, slotData[j][4], j, slotData[j][2], slotData[j][3]);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
    }

    private static void paintSlot(Graphics g, int state, int index, int image, int mode) {
        int maxW = slotImages[image].getWidth();
        int maxH = slotImages[image].getHeight();
        switch (mode) {
            case 0: // 循环滚动
                switch (state) {
                    case 0:
                        slotData[index][1] = (--slotData[index][1]) < -(maxH * 2 - 320) ? -(maxH - 320) : slotData[index][1];
                        break;
                    case 1:
                        slotData[index][1] = (++slotData[index][1]) > maxH * 2 - 320 ? 0 : slotData[index][1] - (maxH - 320);
                        break;
                    case 2:
                        slotData[index][0] = (--slotData[index][0]) < -(maxW * 2 - 240) ? -(maxW - 240) : slotData[index][0];
                        break;
                    case 3:
                        slotData[index][0] = (++slotData[index][0]) > maxW * 2 - 240 ? 0 : slotData[index][0] - (maxW - 240);
                        break;
                    default:
                        slotData[index][0] = 0;
                        slotData[index][1] = 0;
                        break;
                }
                break;
            case 2: // 滚动到边缘为止
                switch (state) {
                    case 0:
                        if (slotData[index][1] >= 320 - maxH)
                            slotData[index][1] = (--slotData[index][1]) < -(maxH * 2 - 320) ? -(maxH - 320) : slotData[index][1];
                        break;
                    case 1:
                        if (slotData[index][1] <= 320 - maxH)
                            slotData[index][1] = (++slotData[index][1]) > maxH * 2 - 320 ? 0 : slotData[index][1] - (maxH - 320);
                        break;
                    case 2:
                        if (slotData[index][0] >= 240 - maxW)
                            slotData[index][0] = (--slotData[index][0]) < -(maxW * 2 - 240) ? -(maxW - 240) : slotData[index][0];
                        break;
                    case 3:
                        if (slotData[index][0] <= 240 - maxW)
                            slotData[index][0] = (++slotData[index][0]) > maxW * 2 - 240 ? 0 : slotData[index][0] - (maxW - 240);
                        break;
                    default:
                        slotData[index][0] = 0;
                        slotData[index][1] = 0;
                        break;
                }
                break;
            default:
                break;
        }
        g.drawImage(slotImages[image], slotData[index][0], slotData[index][1], 0x14);
    }

    private void paintInfoText(Graphics g) {
        if (showInfo) {
            showInfo = false;
            DialogScreen.showTitledDialog(null, credits, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xffffff, true);
        }
        dialogScreen.updateAndDraw(g);
    }

    private void paintHintText(Graphics g) {
        if (showInfo) {
            showInfo = false;
            DialogScreen.showTitledDialog(null, description, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xffffff, true);
        }
        dialogScreen.updateAndDraw(g);
    }

    private void paintScreen(Graphics g, String title) {
        Sprite2.setFullClip(g);
        Sprite2.drawImageTransformed(g, backgroundImage, 0, 0, 0, 0x14);
        if (phase == 11) {
            drawScreenTitle(g, title);
            paintMusicMenu(g);
        } else if (phase == 15) {
            drawScreenTitle(g, title);
            paintHintText(g);
        } else if (phase == 16) {
            drawScreenTitle(g, title);
            paintInfoText(g);
        } else if (phase == 12) {
            paintSlotPicker(g);
        } else if (phase == 1) {
            paintDeleteConfirm(g);
        } else if (phase == 2) {
            paintSlotActions(g);
        }
    }

    private static void paintMusicMenu(Graphics g) {
        Sprite2.setFullClip(g);
        GfxUtil.drawAlignedText(g, "音乐控制", 0xffffff, 0xffffff, 0x78, 0xa1, 0, 0, 0, 33);
        DialogScreen.drawLevelBars(g, 0x78, 0xa6, 0);
    }

    private void paintSlotPicker(Graphics g) {
        dialogScreen.drawPanel(g, 6, 65, 126, 110, 68, -1);
        int type;
        int label;
        label = loaderSlots[0];
        type = label < 0 ? 32 : 0;
        boolean flag = slotChoiceIndex == 0;
        if (type == 0)
            dialogScreen.drawScore(g, label, 135, 143, 0, flag ? 6 : 3);
        else
            dialogScreen.drawScore(g, 1, 135, 143, 0, flag ? 6 : 3);
        paintOption(g, 108, 145, flag, type);
        label = loaderSlots[1];
        type = label < 0 ? 32 : 0;
        flag = slotChoiceIndex == 1;
        if (type == 0)
            dialogScreen.drawScore(g, label, 135, 163, 0, flag ? 6 : 3);
        else
            dialogScreen.drawScore(g, 2, 135, 162, 0, flag ? 6 : 3);
        paintOption(g, 108, 163, flag, type);
    }

    private static void paintOption(Graphics g, int x, int y, boolean selected, int value) {
        int col = 3;
        if (selected) col = 6;
        dialogScreen.drawAlignedText(g, value, col, x, y + 5, 0, 3);
    }

    private void paintSlotActions(Graphics g) {
        dialogScreen.drawPanel(g, 6, 65, 126, 110, 68, -1);
        paintOption(g, 117, 145, cursor == 0, 33);
        paintOption(g, 117, 163, cursor == 1, 34);
    }

    private void paintDeleteConfirm(Graphics g) {
        yesSelected = confirmDelete;
        dialogScreen.drawPanel(g, 6, 40, 105, 160, 110, -1);
        Sprite2.setFullClip(g);
        dialogScreen.drawAlignedText(g, 35, 3, 0x7d, 0x80, 0, 3);
        paintOption(g, 0x78, 150, yesSelected, 43);
        paintOption(g, 0x78, 180, !yesSelected, 44);
        if (menuSprite != null) {
            menuSprite.setAction(5, false);
            menuSprite.drawFrame(g, 0x98, 160 + (yesSelected ? 0 : 30), false, false, menuSprite.frameId, 0);
            menuSprite.advanceFrame();
        }
    }

    // ===== 资源加载 =====
    private static void loadTextRows() {
        try {
            DataInputStream dis = new DataInputStream(openResource("/fo.hy"));
            textRows = new short[dis.readShort()][];
            dis.skip(textRows.length * 2L);
            for (int i = 0; i < textRows.length; i++) {
                textRows[i] = new short[readPackedShort(dis)];
                for (int j = 0; j < textRows[i].length; j++)
                    textRows[i][j] = readPackedShort(dis);
            }
            dis.close();
        } catch (Exception e) { }
    }

    public static short[] getTextRow(int index) {
        return textRows[index];
    }

    public static final InputStream openResource(String path) {
        return path.getClass().getResourceAsStream(path);
    }

    private static Image[] loadImages(String file, int[] ids, int width) {
        Image[] ret = new Image[ids.length];
        openImageStream(file);
        for (int i = 0; i < width; i++) {
            int index;
            if ((index = indexOf(i, ids)) != -1) {
                ret[index] = readImage();
            } else {
                skipImage();
            }
        }
        closeImageStream();
        return ret;
    }

    private static int indexOf(int value, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) return i;
        }
        return -1;
    }

    public static void openImageStream(String file) {
        resourceStream = new DataInputStream(file.getClass().getResourceAsStream(file));
    }

    public static void skipImage() {
        try {
            byte[] buf = new byte[4];
            resourceStream.read(buf);
            int offset = getInt(buf, 0);
            resourceStream.skip(offset);
        } catch (Exception e) { }
    }

    public static Image readImage() {
        Image outImage = null;
        byte[] png = null;
        byte[] buf = new byte[4];
        try {
            resourceStream.read(buf);
            int chunkLen = getInt(buf, 0);
            int width = resourceStream.readShort();
            int height = resourceStream.readShort();
            int palCount = resourceStream.readByte() & 0xFF;
            paletted = palCount != 0;
            if (paletted) {
                chunkLen += 48;
                png = new byte[chunkLen];
                resourceStream.read(png, 41, chunkLen - 41 - 12);
                buildImageHeader(png, chunkLen, width, height, palCount);
            } else {
                chunkLen += 35;
                png = new byte[chunkLen];
                resourceStream.read(png, 28, chunkLen - 28 - 12);
                writeHeader(png, chunkLen, width, height);
            }
            outImage = Image.createImage(png, 0, chunkLen);
            return outImage;
        } catch (Exception ignore) {
        } finally {
            return outImage;
        }
    }

    public static void closeImageStream() {
        try {
            resourceStream.close();
            resourceStream = null;
            System.gc();
            sleepMillis(100);
        } catch (IOException e) { }
    }

    // ---- 图像头构造：在像素数据前后写入头部和结尾 ----
    private static void buildImageHeader(byte[] b, int size, int w, int h, int colorCount) throws IOException {
        putInt(b, 0, pngSignatureHigh);
        putInt(b, 4, pngSignatureLow);
        putInt(b, 8, 13);
        putInt(b, 0xc, ihdrChunkType);
        putInt(b, 0x10, w);
        putInt(b, 0x14, h);
        b[0x18] = 8;
        putInt(b, 0x19, 0x03000000);
        byte[] ihdr = createChunk(w, h);
        putInt(b, 0x1D, (int) getInstance().computeCrc(ihdr, ihdr.length));
        putInt(b, 0x21, 3 * colorCount);
        putInt(b, 0x25, 1347179589);
        putInt(b, size - 12, 0);
        putInt(b, size - 8, 1229278788);
        putInt(b, size - 4, -1371381630);
    }
    public static int savedState;

    // PNG signature, IHDR header and IEND trailer around the image data
    private static void writeHeader(byte[] buffer, int length, int width, int height) throws IOException
    {
        putInt(buffer, 0, pngSignatureHigh);
        putInt(buffer, 4, pngSignatureLow);
        putInt(buffer, 8, 0x0000000d);
        putInt(buffer, 0x0c, ihdrChunkType);
        putInt(buffer, 0x10, width);
        putInt(buffer, 0x14, height);
        buffer[24] = 0x08;
        putInt(buffer, 0x19, 0x06000000);
        putInt(buffer, length - 12, 0);
        putInt(buffer, length - 8, 0x49454e44);
        putInt(buffer, length - 4, 0xae426082);
    }

    // IHDR chunk: type, width, height, bit depth and colour type
    private static byte[] createChunk(int width, int height)
    {
        byte[] chunk = new byte[17];

        try
        {
            putInt(chunk, 0, 0x49484452);
            putInt(chunk, 4, width);
            putInt(chunk, 8, height);
            chunk[12] = 0x08;

            if (paletted)
            {
                putInt(chunk, 13, 0x03000000);
            }
            else
            {
                putInt(chunk, 13, 0x06000000);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return chunk;
    }

    private static void putInt(byte[] buffer, int offset, int value) throws IOException
    {
        buffer[offset] = (byte)(value >>> 24 & 255);
        buffer[offset + 1] = (byte)(value >>> 16 & 255);
        buffer[offset + 2] = (byte)(value >>> 8 & 255);
        buffer[offset + 3] = (byte)(value >>> 0 & 255);
    }

    private static int getInt(byte[] buffer, int offset)
    {
        return buffer[offset + 0] << 24 & -16777216 | buffer[offset + 1] << 16 & 16711680 | buffer[offset + 2] << 8 & '\uff00' | buffer[offset + 3] & 255;
    }

    private static int tileAt(int x, int y)
    {
        try
        {
            return x >= 0 && x <= getMapWidth() - 1 && y >= 0 && y <= getMapHeight() - 1 ? getMapAttributes()[x + y * getMapWidth()] : 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private static boolean sameFaction(Sprite3 first, Sprite3 second)
    {
        if (first.faction >= 0 && second.faction >= 0)
        {
            return first.faction != second.faction && (first.faction != 2 || second.faction != 2);
        }
        return false;
    }

    private static boolean isReachable(Sprite3 mover, Sprite3 other)
    {
        if (!other.disabled && !other.equals(mover))
        {
            if (mover.equals(player.actor))
            {
                if (player.hasContact(other)) return false;
            }
            else if (mover.overlayIndex >= 0 &&
                    enemyUnits[mover.overlayIndex].hasContact(other)) return false;
            return true;
        }
        return false;
    }

    private int planMoveSearch(Sprite3 mover, int direction, int distance, boolean allowSlide)
    {
        return this.prepareMove(mover, direction, distance, allowSlide);
    }

    public final int planMove(Sprite3 mover, int direction, int distance)
    {
        return this.prepareMove(mover, direction, distance, false);
    }

    private static void setPoint(short[] point, int x, int y)
    {
        point[0] = (short) x;
        point[1] = (short) y;
    }

    private static boolean samePoint(short[] first, short[] second)
    {
        return first[0] == second[0] && first[1] == second[1];
    }

    private static int quadrantBetween(short[] from, short[] to)
    {
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];

        if (dx > 0 && dy < 0)
        {
            return 0x2000;
        }
        else if (dx < 0 && dy < 0)
        {
            return 0x3000;
        }
        else if (dx < 0 && dy > 0)
        {
            return 0x0000;
        }
        else
        {
            return (dx > 0 && dy > 0) ? 0x1000 : -1;
        }
    }

    private static int signQuadrant(int dx, int dy)
    {
        if (dx >= 0 && dy < 0)
        {
            return 1;
        }
        else if (dx < 0 && dy <= 0)
        {
            return 2;
        }
        else if (dx <= 0 && dy > 0)
        {
            return 3;
        }
        else
        {
            return dx > 0 && dy >= 0 ? 4 : 0;
        }
    }

    private static void drawLoading(Graphics graphics, int step)
    {
        int height = rowHeight * 5 + 20;
        int top = 240 - height >> 1;
        dialogScreen.drawPanel(graphics, 1, top, 143, height, 34, -1);
        Sprite2.setFullClip(graphics);
        GfxUtil.drawAlignedText(graphics, "请稍候...", 7287808, 16777121, top + 5, 148, height - 10, 24, 0, 3);
        if (step > 1)
        {
            player.applyEquipment();
            showInfoDialog("成功装备");
            setState(savedState);
        }
    }

    private int prepareMove(Sprite3 mover, int direction, int distance, boolean allowSlide)
    {
        System.arraycopy(mover.sprite.collisionBox(mover.frameId), 0, selfRect, 0, selfRect.length);
        this.pixelBounds[0] = mover.posX + selfRect[0];
        this.pixelBounds[1] = mover.posY + selfRect[1];
        this.pixelBounds[2] = mover.posX + selfRect[2];
        this.pixelBounds[3] = mover.posY + selfRect[3];
        int offsetRight = this.pixelBounds[2] & 15;
        int offsetBottom = this.pixelBounds[3] & 15;
        this.tileBounds[0] = this.pixelBounds[0] >> 4;
        this.tileBounds[1] = this.pixelBounds[1] >> 4;
        this.tileBounds[2] = this.pixelBounds[2] >> 4;
        this.tileBounds[3] = this.pixelBounds[3] >> 4;
        this.tileOrigin[0] = mover.posX >> 4;
        this.tileOrigin[1] = mover.posY + (selfRect[1] >> 1) >> 4;
        this.tileOffsets[0] = this.pixelBounds[0] & 15;
        this.tileOffsets[1] = this.pixelBounds[1] & 15;
        this.tileOffsets[2] = offsetRight;
        this.tileOffsets[3] = offsetBottom;
        return this.clipMove(mover, direction, distance, allowSlide);
    }

    // Directions: 0 up, 1 down, 2 left, 3 right
    private int clipMove(Sprite3 mover, int direction, int distance, boolean allowSlide)
    {
        int limit = distance;
        int step = 0;
        int steps;
        boolean clear = true;
        boolean sideHit = false;
        int target;
        int tile;
        int reach;

        if (direction == 0)
        {
            if ((target = this.pixelBounds[1] - limit >> 4) < 0)
            {
                target = 0;
            }

            steps = this.tileBounds[1] - target;
            this.sideBlocked[0] = true;
            this.sideBlocked[1] = true;
            this.scanEdge = target;
            this.scanDir = 0;

            for (; step < steps; ++step)
            {
                int row = this.tileBounds[1] - 1 - step;
                if ((tile = tileAt(this.tileOrigin[0], row)) == 1 || tile == 0)
                {
                    clear = false;

                    if (this.scanEdge < row)
                    {
                        this.scanEdge = row;
                    }

                    break;
                }

                if (sideHit = this.scanBlocked(this.tileOrigin[0], row, 1))
                {
                    break;
                }
            }

            if (this.tileOffsets[1] == 0 && this.scanEdge == this.tileBounds[1] - 1 && (!clear || sideHit))
            {
                if (allowSlide && clear && this.sideBlocked[0] && !this.sideBlocked[1])
                {
                    this.scanDir = 2;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else if (allowSlide && clear && !this.sideBlocked[0] && this.sideBlocked[1])
                {
                    this.scanDir = 3;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else
                {
                    limit = 0;
                }

                return limit;
            }

            if (!clear || sideHit)
            {
                ++this.scanEdge;
            }

            if (this.scanEdge > this.tileBounds[1])
            {
                this.scanEdge = this.tileBounds[1];
            }

            if ((reach = this.tileOffsets[1] + (this.tileBounds[1] - this.scanEdge) * 16) < limit)
            {
                limit = reach;
            }
        }
        else if (direction == 1)
        {
            if ((target = this.pixelBounds[3] + limit >> 4) > this.getMapHeight() - 1)
            {
                target = this.getMapHeight() - 1;
            }

            steps = target - this.tileBounds[3];
            this.sideBlocked[0] = true;
            this.sideBlocked[1] = true;
            this.scanEdge = target;
            this.scanDir = 1;

            for (; step < steps; ++step)
            {
                int row = this.tileBounds[3] + 1 + step;
                if ((tile = tileAt(this.tileOrigin[0], row)) == 1 || tile == 0)
                {
                    clear = false;

                    if (this.scanEdge > row)
                    {
                        this.scanEdge = row;
                    }

                    break;
                }

                if (sideHit = this.scanBlocked(this.tileOrigin[0], row, 1))
                {
                    break;
                }
            }

            if (this.tileOffsets[3] == 15 && this.scanEdge == this.tileBounds[3] + 1 && (!clear || sideHit))
            {
                if (allowSlide && clear && this.sideBlocked[0] && !this.sideBlocked[1])
                {
                    this.scanDir = 2;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else if (allowSlide && clear && !this.sideBlocked[0] && this.sideBlocked[1])
                {
                    this.scanDir = 3;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else
                {
                    limit = 0;
                }

                return limit;
            }

            if (!clear || sideHit)
            {
                --this.scanEdge;
            }

            if (this.scanEdge < this.tileBounds[3])
            {
                this.scanEdge = this.tileBounds[3];
            }

            if ((reach = 15 - this.tileOffsets[3] + (this.scanEdge - this.tileBounds[3]) * 16) < limit)
            {
                limit = reach;
            }
        }
        else if (direction == 2)
        {
            if ((target = this.pixelBounds[0] - limit >> 4) < 0)
            {
                target = 0;
            }

            steps = this.tileBounds[0] - target;
            this.sideBlocked[0] = true;
            this.sideBlocked[1] = true;
            this.scanEdge = target;
            this.scanDir = 2;

            for (; step < steps; ++step)
            {
                int column = this.tileBounds[0] - 1 - step;
                if ((tile = tileAt(column, this.tileOrigin[1])) == 1 || tile == 0)
                {
                    clear = false;

                    if (this.scanEdge < column)
                    {
                        this.scanEdge = column;
                    }

                    break;
                }

                if (sideHit = this.scanBlocked(column, this.tileOrigin[1], 0))
                {
                    break;
                }
            }

            if (this.tileOffsets[0] == 0 && this.scanEdge == this.tileBounds[0] - 1 && (!clear || sideHit))
            {
                if (allowSlide && clear && this.sideBlocked[0] && !this.sideBlocked[1])
                {
                    this.scanDir = 0;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else if (allowSlide && clear && !this.sideBlocked[0] && this.sideBlocked[1])
                {
                    this.scanDir = 1;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else
                {
                    limit = 0;
                }

                return limit;
            }

            if (!clear || sideHit)
            {
                ++this.scanEdge;
            }

            if (this.scanEdge > this.tileBounds[0])
            {
                this.scanEdge = this.tileBounds[0];
            }

            if ((reach = this.tileOffsets[0] + (this.tileBounds[0] - this.scanEdge) * 16) < limit)
            {
                limit = reach;
            }
        }
        else if (direction == 3)
        {
            if ((target = this.pixelBounds[2] + limit >> 4) > this.getMapWidth() - 1)
            {
                target = this.getMapWidth() - 1;
            }

            steps = target - this.tileBounds[2];
            this.sideBlocked[0] = true;
            this.sideBlocked[1] = true;
            this.scanEdge = target;
            this.scanDir = 3;

            for (; step < steps; ++step)
            {
                int column = this.tileBounds[2] + 1 + step;
                if ((tile = tileAt(column, this.tileOrigin[1])) == 1 || tile == 0)
                {
                    clear = false;

                    if (this.scanEdge > column)
                    {
                        this.scanEdge = column;
                    }

                    break;
                }

                if (sideHit = this.scanBlocked(column, this.tileOrigin[1], 0))
                {
                    break;
                }
            }

            if (this.tileOffsets[2] == 15 && this.scanEdge == this.tileBounds[2] + 1 && (!clear || sideHit))
            {
                if (allowSlide && clear && this.sideBlocked[0] && !this.sideBlocked[1])
                {
                    this.scanDir = 0;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else if (allowSlide && clear && !this.sideBlocked[0] && this.sideBlocked[1])
                {
                    this.scanDir = 1;
                    limit = this.clipMove(mover, this.scanDir, 1, false);
                }
                else
                {
                    limit = 0;
                }

                return limit;
            }

            if (!clear || sideHit)
            {
                --this.scanEdge;
            }

            if (this.scanEdge < this.tileBounds[2])
            {
                this.scanEdge = this.tileBounds[2];
            }

            if ((reach = 15 - this.tileOffsets[2] + (this.scanEdge - this.tileBounds[2]) * 16) < limit)
            {
                limit = reach;
            }
        }

        return this.resolveCollisions(mover, limit, this.scanDir << 12, allowSlide);
    }

    // Scans the tiles beside the mover's edges; axis 1 checks a row, axis 0 a column
    private boolean scanBlocked(int x, int y, int axis)
    {
        if (axis == 1)
        {
            boolean found = false;
            int left = this.tileBounds[0];

            while (this.sideBlocked[0] && left < x)
            {
                int tile;
                if ((tile = tileAt(left, y)) != 1 && tile != 0)
                {
                    left++;
                    continue;
                }

                this.sideBlocked[0] = false;

                if (this.scanDir == 0)
                {
                    if (this.scanEdge < y)
                    {
                        this.scanEdge = y;
                    }
                }
                else if (this.scanEdge > y)
                {
                    this.scanEdge = y;
                }

                found = true;
                break;
            }

            int right = this.tileBounds[2];

            while (this.sideBlocked[1] && right > x)
            {
                int tile;
                if ((tile = tileAt(right, y)) != 1 && tile != 0)
                {
                    right--;
                    continue;
                }

                this.sideBlocked[1] = false;

                if (this.scanDir == 0)
                {
                    if (this.scanEdge < y)
                    {
                        this.scanEdge = y;
                    }
                }
                else if (this.scanEdge > y)
                {
                    this.scanEdge = y;
                }

                found = true;
                break;
            }

            return found;
        }

        boolean found = false;
        int top = this.tileBounds[1];

        while (this.sideBlocked[0] && top < y)
        {
            int tile;
            if ((tile = tileAt(x, top)) != 1 && tile != 0)
            {
                top++;
                continue;
            }

            this.sideBlocked[0] = false;

            if (this.scanDir == 2)
            {
                if (this.scanEdge < x)
                {
                    this.scanEdge = x;
                }
            }
            else if (this.scanEdge > x)
            {
                this.scanEdge = x;
            }

            found = true;
            break;
        }

        int bottom = this.tileBounds[3];

        while (this.sideBlocked[1] && bottom > y)
        {
            int tile;
            if ((tile = tileAt(x, bottom)) != 1 && tile != 0)
            {
                bottom--;
                continue;
            }

            this.sideBlocked[1] = false;

            if (this.scanDir == 2)
            {
                if (this.scanEdge < x)
                {
                    this.scanEdge = x;
                }
            }
            else if (this.scanEdge > x)
            {
                this.scanEdge = x;
            }

            found = true;
            break;
        }

        return found;
    }

    private int resolveCollisions(Sprite3 mover, int distance, int heading, boolean allowSlide)
    {
        if (distance == 0)
        {
            return distance | heading;
        }
        else
        {
            int dx = 0;
            int dy = 0;
            switch (heading)
            {
            case 0x0000: // up
                dy = -distance;
                break;
            case 0x1000: // down
                dy = distance;
                break;
            case 0x2000: // left
                dx = -distance;
                break;
            case 0x3000: // right
                dx = distance;
                break;
            default:
                break;
            }

            short[] otherRect = boundsBuffer;
            short[] moverTopLeft = boxMinA;
            short[] moverBottomRight = boxMaxA;
            short[] otherTopLeft = boxMinB;
            short[] otherBottomRight = boxMaxB;
            setPoint(moverTopLeft, this.pixelBounds[0] + dx, this.pixelBounds[1] + dy);
            setPoint(moverBottomRight, this.pixelBounds[2] + dx, this.pixelBounds[3] + dy);
            int best = distance;
            int index = 0;

            while (true)
            {
                Sprite3 other;

                while (true)
                {
                    if (index >= Sprite3.count)
                    {
                        return best | heading;
                    }

                    if (isReachable(mover, (other = Sprite3.sprites[index])))
                    {
                        System.arraycopy(other.sprite.collisionBox(other.frameId), 0, otherRect, 0, otherRect.length);
                        setPoint(otherTopLeft, other.posX + otherRect[0], other.posY + otherRect[1]);
                        setPoint(otherBottomRight, other.posX + otherRect[2], other.posY + otherRect[3]);
                        if (!samePoint(otherTopLeft, otherBottomRight) && rectsOverlap(moverTopLeft, moverBottomRight, otherTopLeft, otherBottomRight) && (other.isTrigger || other.passive && sameFaction(mover, other)))
                        {
                            break;
                        }
                    }

                    ++index;
                }

                int result;
                if (((result = adjustForCollision(distance, moverTopLeft, moverBottomRight, otherTopLeft, otherBottomRight, heading)) & 0xf000) != 0)
                {
                    // a heading in the high bits asks to slide round the obstacle
                    return allowSlide ? this.clipMove(mover, (result - 4096 >> 12), 1, false) : heading | 0;
                }

                if ((result & 15) == 0)
                {
                    return heading | 0;
                }

                if (result < best)
                {
                    best = result;
                }

                ++index;
            }
        }
    }

    private int adjustForCollision(int distance, short[] moverTopLeft, short[] moverBottomRight, short[] otherTopLeft, short[] otherBottomRight, int heading)
    {
        int gap;
        this.halfDeltaAx = moverBottomRight[0] - moverTopLeft[0] >> 1;
        this.halfDeltaAy = moverBottomRight[1] - moverTopLeft[1] >> 1;
        this.halfDeltaBx = otherBottomRight[0] - otherTopLeft[0] >> 1;
        this.halfDeltaBy = otherBottomRight[1] - otherTopLeft[1] >> 1;
        this.midAx = moverTopLeft[0] + this.halfDeltaAx;
        this.midAy = moverTopLeft[1] + this.halfDeltaAy;
        this.midBx = otherTopLeft[0] + this.halfDeltaBx;
        this.midBy = otherTopLeft[1] + this.halfDeltaBy;
        this.midDistX = Math.abs(this.midBx - this.midAx);
        this.midDistY = Math.abs(this.midBy - this.midAy);
        this.sumHalfX = this.halfDeltaAx + this.halfDeltaBx;
        this.sumHalfY = this.halfDeltaAy + this.halfDeltaBy;
        setPoint(moverCenter, this.midAx, this.midAy);
        setPoint(otherCenter, this.midBx, this.midBy);
        int quadrant = quadrantBetween(moverCenter, otherCenter);
        switch (heading)
        {
        case 0x0000:
            if ((gap = otherBottomRight[1] - moverTopLeft[1] + 1) < distance)
            {
                return distance - gap;
            }
            else if (quadrant == 0x2000 && this.sumHalfX - this.midDistX < this.turnThreshold)
            {
                return 0x3000;
            }
            else
            {
                return (quadrant == 0x3000 && this.sumHalfX - this.midDistX < this.turnThreshold) ? 0x4000 : 0;
            }

        case 0x1000:
            if ((gap = moverBottomRight[1] - otherTopLeft[1] + 1) < distance)
            {
                return distance - gap;
            }
            else if (quadrant == 0 && this.sumHalfX - this.midDistX < this.turnThreshold)
            {
                return 0x4000;
            }
            else
            {
                return (quadrant == 0x1000 && this.sumHalfX - this.midDistX < this.turnThreshold) ? 0x3000 : 0;
            }

        case 0x2000:
            if ((gap = otherBottomRight[0] - moverTopLeft[0] + 1) < distance)
            {
                return distance - gap;
            }
            else if (quadrant == 0x3000 && this.sumHalfY - this.midDistY < this.turnThreshold)
            {
                return 0x2000;
            }
            else
            {
                return (quadrant == 0 && this.sumHalfY - this.midDistY < this.turnThreshold) ? 0x1000 : 0;
            }

        case 0x3000:
            if ((gap = moverBottomRight[0] - otherTopLeft[0] + 1) < distance)
            {
                return distance - gap;
            }
            else if (quadrant == 0x2000 && this.sumHalfY - this.midDistY < this.turnThreshold)
            {
                return 0x2000;
            }
            else
            {
                return (quadrant == 0x1000 && this.sumHalfY - this.midDistY < this.turnThreshold) ? 0x1000 : 0;
            }

        default:
            return 0;
        }
    }

    private void drawStatusPanel(Graphics graphics)
    {
        if (drawState != -1)
        {
            return;
        }
        else
        {
            drawNotice(graphics);
            drawBossGauge(graphics);
            drawTargetGauge(graphics);
            drawComboCount(graphics);

            int visibleLimit = cameraY + 320 - 30;
            int progressTimerWidth;

            if (this.player.actor.posY > visibleLimit)
            {
                return;
            }
            else
            {
                int hpWidth = (85 * this.player.hp << 6) / this.player.maxHp() >> 6;
                int mpWidth = (85 * this.player.defense << 6) / this.player.maxMp() >> 6;
                int divisor;

                if ((divisor = this.player.expLevelSpan()) < 1)
                {
                    divisor = 1;
                }

                int thirdWidth = 85 * this.player.expInLevel() * 100 / divisor / 100;

                for (int bar = 0; bar < 3; ++bar)
                {
                    progressTimerWidth = bar == 0 ? hpWidth : (bar == 1 ? mpWidth : thirdWidth);
                    Sprite2.setClip(graphics, 45, 8 + bar * 10, progressTimerWidth, 3);
                    graphics.drawImage(this.markerImage, 45, 8 + bar * 7, 20);
                }

                DialogScreen.drawSpriteFrame(graphics, backgroundMap, 42, 5, 2, 0, false, false);
                Sprite2.setClip(graphics, 0, 0, 240, 50);
                DialogScreen.drawUiFrame(graphics, 0, 0, 1, 1, false, false);
                Sprite2.setClip(graphics, 0, 320 - 50, 240, 50);
                Sprite2.drawImageTransformed(graphics, this.buttonImages[0], 0, 5, 320 - 2, 36);

                if (!isSceneLocked())
                {
                    Sprite2.drawImageTransformed(graphics, this.buttonImages[1], 0, 240 - 5, 320 - 2, 40);
                }

                drawQuickSlots(graphics, 240 >> 1, 320);
                return;
            }
        }
    }

    private void drawTitleBackground(Graphics graphics, int mode)
    {
        Sprite2.drawImageTransformed(graphics, this.backgroundImage, 0, 120, 160, 3);

        if (mode == 0)
        {
            this.frontSprite.setAction(0, false);
            this.frontSprite.drawFrame(graphics, 120, 160, false, false, this.frontSprite.frameId, 0);
            this.frontSprite.looping = false;
            this.frontSprite.advanceFrame();
            this.sideSprite.setAction(0, false);
            this.sideSprite.drawFrame(graphics, 120, 160, false, false, this.sideSprite.frameId, 0);
            this.sideSprite.looping = false;
            this.sideSprite.advanceFrame();
            this.backSprite.setAction(1, false);
            this.backSprite.drawFrame(graphics, 120, 160, false, false, this.backSprite.frameId, 0);
            this.backSprite.looping = false;
            this.backSprite.advanceFrame();
        }
    }

    private void drawItemList(Graphics graphics)
    {
        this.drawTitleBackground(graphics, 1);

        int spacing = 220 / (itemCount - 1);
        int frameIndex;

        for (int item = 0; item < itemCount; ++item)
        {
            if (item == cursor)
            {
                DialogScreen.drawSpriteFrame(graphics, frontSprite, 78, 45 + spacing * item - 4, 3, 0, false, false);
                frameIndex = 2;
            }
            else
            {
                DialogScreen.drawSpriteFrame(graphics, frontSprite, 78, 45 + spacing * item - 4, 3, 1, false, false);
                frameIndex = 0;
            }

            Sprite2.setFullClip(graphics);

            if (this.itemTypes[item] == 7)
            {
                if (item != cursor)
                {
                    frameIndex = 0;
                }

                dialogScreen.drawBitmapRows(dialogScreen.frameData[7], graphics, 14, 85, 45 + spacing * item - 2, frameIndex, 0);
            }
            else
            {
                if (item != cursor && this.itemTypes[item] >= 5)
                {
                    frameIndex = 0;
                }

                dialogScreen.drawBitmapColumns(dialogScreen.frameData[this.itemTypes[item]], graphics, 14, 92, 45 + spacing * item, frameIndex, 0);
            }
        }
    }

    private static void drawScreenTitle(Graphics graphics, String text)
    {
        DialogScreen.drawBackground(graphics);
        GfxUtil.drawAlignedText(graphics, text, 16777215, 16711926, 73, 4, 95, 30, 0, 3);
    }

 public static int speedLvs = 0;

 /**
  * 近身攻击判定：用攻击者精灵的攻击框检测所有敌人
  */
 private void checkMeleeHit(Sprite3 sprite, Fighter attacker) {
  if (enemyUnits != null && sprite != null) {
   short[] attackBox = GameCanvas.selfRect;
   short[] bodyBox = GameCanvas.frameBox;
   boolean hit = false;
   short[] attackMin = GameCanvas.selfBoxStart;
   short[] attackMax = GameCanvas.selfBoxEnd;
   short[] targetMin = GameCanvas.boxMinB;
   short[] targetMax = GameCanvas.boxMaxB;
   System.arraycopy(sprite.sprite.attackBox(sprite.frameId), 0, attackBox, 0, attackBox.length);
   if (attacker != null && attacker instanceof Combatant && sprite.finished) {
    Combatant enemy;
    if (!(enemy = (Combatant) attacker).removed) {
     enemy.startStanding(enemy.facing);
     enemy.sprite.looping = true;
    }
    enemy.movable = true;
    enemy.ready = true;
    return;
   }
   if (attackBox[0] == attackBox[2] && attackBox[1] == attackBox[3]) {
    return;
   }
   if (!dashing && !Player2.powerful || attacker == null || !player.equals(attacker)) {
    setPoint(attackMin, sprite.posX + attackBox[0], sprite.posY + attackBox[1]);
    setPoint(attackMax, sprite.posX + attackBox[2], sprite.posY + attackBox[3]);
   } else {
    byte[] dashOffset = this.offsetBuffer;
    if (dashing) {
     byte reach = (byte) (dashDistance * 64 / 100);
     switch (player.kind) {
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
    setPoint(attackMin, sprite.posX + attackBox[0] + dashOffset[0], sprite.posY + attackBox[1] + dashOffset[1]);
    setPoint(attackMax, sprite.posX + attackBox[2] + dashOffset[2], sprite.posY + attackBox[3] + dashOffset[3]);
   }
   for (int i = 0; i < enemyUnits.length; i++) {
    Combatant enemy;
    Sprite3 target = (enemy = enemyUnits[i]).sprite;
    if (enemy.side != 0 && !sprite.moving && !enemy.removed && !target.disabled && target.visible) {
     if (attacker != null && attacker instanceof Combatant && ((Combatant) attacker).attackShape == 2) {
      System.arraycopy(target.sprite.collisionBox(target.frameId), 0, bodyBox, 0, bodyBox.length);
      setPoint(targetMin, target.posX + bodyBox[0], target.posY + bodyBox[1]);
      setPoint(targetMax, target.posX + bodyBox[2], target.posY + bodyBox[3]);
     } else {
      setPoint(targetMin, target.posX + target.boundLeft, target.posY + target.boundTop);
      setPoint(targetMax, target.posX + target.boundRight, target.posY + target.boundBottom);
     }
     if ((!player.actor.equals(sprite) || player.kind != 0
       || (dashing ? dashStartY >= targetMax[1] : sprite.posY >= targetMax[1]))
       && rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
      if (enemy.guarding) {
       enemy.guarding = false;
       enemy.setAction(target, 26, false);
       enemy.setCooldown(target.sprite.getTotalSpan(26));
       enemy.forceAttack = true;
      } else {
       int hurtTime = 4;
       if (enemy.aiState != 4 && enemy.aiState != 9 && enemy.aiState != 20 && enemy.canAct()) {
        int hurtAction = enemy.getHurtAction();
        target.setAction(hurtAction, true);
        hurtTime = target.sprite.getTotalSpan(hurtAction);
       }
       enemy.setCooldown(hurtTime);
       enemy.incrementPending();
       enemy.forceAttack = true;
       if (attacker != null && attacker instanceof Combatant) {
        enemy.setAnim(1, 1, true);
       } else {
        enemy.setAnim(1, Combatant.getDefaultSlot(), true);
       }
       if (attacker != null) {
        attacker.threat = 2;
        enemy.setAttacker(attacker);
        lastTarget = enemy;
       }
       if (player.lastSkillId == 41 && attacker != null && player.equals(attacker)) {
        hit = true;
        if (enemy.hp == enemy.getMaxHp() && (enemy.aiState != 4 && enemy.aiState != 20)) {
         player.lastSkillId = -1;
         enemy.applySkill(this, player, 26, 0, player.moveSpeed);
         break;
        }
       } else {
        if (attacker == null) {
         if (quickAction == 1) {
          enemy.applySkill(this, player, 114, 0, player.attackPower());
         }
        } else {
         if (!wushuangActive) {
          player.meleeHit = true;
         }
         enemy.receiveAttack(this, attacker);
         enemy.addPopup(target.posX + 0, target.posY + 0 - enemy.height);
        }
        hit = true;
       }
      }
     }
    }
   }
   if (hit) {
    sprite.moving = true;
   }
   return;
  }
 }

 /**
  * 特效攻击判定，hitMode 为 1 时使用固定的大范围攻击框
  */
 private void checkEffectHit(Sprite effect, Fighter attacker, int hitMode) {
  if (enemyUnits != null && !effect.isFinished()) {
   short[] attackBox = GameCanvas.selfRect;
   short[] bodyBox = GameCanvas.frameBox;
   short[] attackMin = GameCanvas.selfBoxStart;
   short[] attackMax = GameCanvas.selfBoxEnd;
   short[] targetMin = GameCanvas.boxMinB;
   short[] targetMax = GameCanvas.boxMaxB;
   if (hitMode == 0) {
    if (effect.animation == null) {
     return;
    }
    short[] box = new short[4];
    if (effect.animation.spriteId == 2 && effect.getAnimation() == 10) {
     box[0] = -120;
     box[1] = -160;
     box[2] = 120;
     box[3] = 160;
    } else {
     box = effect.animation.attackBox(effect.getFrame());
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
   for (int i = 0; i < enemyUnits.length; i++) {
    Combatant enemy;
    Sprite3 target = (enemy = enemyUnits[i]).sprite;
    if (enemy.side != 0 && (!enemy.highlighted || hitMode != 0) && !enemy.removed && !target.disabled && target.visible) {
     if (hitMode == 1) {
      System.arraycopy(target.sprite.collisionBox(target.frameId), 0, bodyBox, 0, bodyBox.length);
      setPoint(targetMin, target.posX + bodyBox[0], target.posY + bodyBox[1]);
      setPoint(targetMax, target.posX + bodyBox[2], target.posY + bodyBox[3]);
     } else {
      setPoint(targetMin, target.posX + target.boundLeft, target.posY + target.boundTop);
      setPoint(targetMax, target.posX + target.boundRight, target.posY + target.boundBottom);
     }
     if (rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
      if (enemy.guarding) {
       enemy.guarding = false;
       enemy.setAction(target, 26, false);
       enemy.setCooldown(target.sprite.getTotalSpan(26));
       enemy.forceAttack = true;
      } else {
       int hurtTime = 4;
       if (enemy.aiState != 4 && enemy.aiState != 9 && enemy.aiState != 20 && enemy.canAct()) {
        int hurtAction = enemy.getHurtAction();
        target.setAction(hurtAction, true);
        hurtTime = target.sprite.getTotalSpan(hurtAction);
       }
       enemy.setCooldown(hurtTime);
       enemy.incrementPending();
       enemy.forceAttack = true;
       if (hitMode == 0) {
        enemy.highlighted = true;
       }
       if (attacker != null && attacker instanceof Combatant) {
        enemy.setAnim(1, 1, true);
       } else {
        enemy.setAnim(1, Combatant.getDefaultSlot(), true);
       }
       if (attacker != null) {
        attacker.threat = 2;
        enemy.setAttacker(attacker);
        lastTarget = enemy;
       }
       if (hitMode != 1) {
        enemy.receiveAttack(this, attacker);
        enemy.addPopup(target.posX + 0, target.posY + 0 - enemy.height);
       }
      }
     }
    }
   }
   return;
  }
 }

 public final void applyKnockback(Fighter attacker, Fighter target) {
  target.setStatus(8);
  int dir = dirIndexOf(target.getX() - attacker.getX(), target.getY() - attacker.getY());
  int push = planMove(target.getLocation(), dir < 0 ? 0 : dir, 16);
  applyMove(target, push);
 }

 private static void startRecovery() {
  player.facing = 1;
  player.expForLevelCalc = false;
  player.busy = false;
  actionLocked = true;
  playStandAnimation();
 }

 /**
  * 按主角朝向播放站立动作
  */
 public static void playStandAnimation() {
  if (!player.busy && player.addHp != -4) {
   if (player.facing == 3) {
    player.setAction(Sprite3.sprites[Player2.spriteIndex], 7, false);
    return;
   }
   if (player.facing == 2) {
    player.setAction(Sprite3.sprites[Player2.spriteIndex], 6, false);
    return;
   }
   if (player.facing == 0) {
    player.setAction(Sprite3.sprites[Player2.spriteIndex], 4, false);
    return;
   }
   if (player.facing == 1) {
    player.setAction(Sprite3.sprites[Player2.spriteIndex], 5, false);
   }
   return;
  }
 }

 private void updateTimers() {
  if (actionLocked) {
   if (dashing) {
    moveDash();
   }
   if (player.actor.finished) {
    player.setAnimDone();
    quickAction = -1;
    player.lastSkillId = -1;
    if (player.addHp == -4) {
     player.expForLevelCalc = false;
    }
    player.setFacing(player.kind);
    actionLocked = false;
    playStandAnimation();
    player.actor.looping = true;
    if (dashing) {
     checkTouching(player);
    }
    dashing = false;
    dashDistance = dashReach;
    actionPending = true;
    scrollSpeed = followSpeed;
    setFollowTarget(player.actor, true, false);
   }
  } else {
   player.tickAnimLoop();
  }
 }

 /**
  * 冲刺时按当前帧推动主角并让镜头跟随
  */
 private void moveDash() {
  int frameTime;
  if ((frameTime = player.actor.sprite.getCellSpan(player.actor.actionId, player.actor.frameIndex)) < 1) {
   frameTime = 1;
  }
  switch (player.actor.frameIndex) {
   case 1:
    applyMove(player, player.kind << 12 | dashDistance * 64 / (100 * frameTime));
    break;
   case 2:
   case 3:
    applyMove(player, player.kind << 12 | dashDistance * 16 / (100 * frameTime));
    break;
   case 4:
    applyMove(player, player.kind << 12 | dashDistance * 4 / (100 * frameTime));
    break;
   default:
    break;
  }
  int step = dashDistance / player.actor.sprite.getTotalSpan(player.actor.actionId);
  switch (player.kind) {
   case 0:
    cameraY = clampValue(targetPosY, cameraY - step, cameraY + step);
    clampCamera();
    return;
   case 1:
    cameraY = clampValue(targetPosY, cameraY - step, cameraY + step);
    clampCamera();
    break;
   case 2:
    cameraX = clampValue(targetPosX, cameraX - step, cameraX + step);
    clampCamera();
    if (player.actor.posX - cameraX <= 64) {
     return;
    }
    break;
   case 3:
    cameraX = clampValue(targetPosX, cameraX - step, cameraX + step);
    clampCamera();
    return;
   default:
    break;
  }
 }

 /**
  * 请求切换地图，实际切换在 changeMap 中进行
  */
 public static void enterMap(int mapId, int entryX, int entryY, int music, boolean nextTutorial,
   boolean playerHidden) {
  setInputEnabled(false);
  mapChangePending = true;
  GameCanvas.nextMapId = (short) mapId;
  GameCanvas.nextEntryX = (short) entryX;
  GameCanvas.nextEntryY = (short) entryY;
  GameCanvas.nextMusic = (short) music;
  GameCanvas.nextTutorial = nextTutorial;
  GameCanvas.nextHeroHidden = playerHidden;
 }

 public final void changeMap() {
  EffectSpawner.reset();
  if (phase == 8) {
   setInputEnabled(true);
   showLoadingScreen();
   mapChangePending = false;
   short mapId = GameCanvas.nextMapId;
   requestMusic(GameCanvas.nextMusic);
   refreshScreen();
   Renderable.clearAll();
   Sprite2.clearSprites();
   Sprite3.loadFromResource(mapId);
   loadMapSprites();
   player.setActor(Sprite3.sprites[Player2.spriteIndex]);
   player.actor.disabled = nextHeroHidden;
   setFollowTarget(player.actor, false, true);
   initMapSprites();
   refreshScreen();
   return;
  }
  showLoadingScreen();
  mapChangePending = false;
  short mapId = GameCanvas.nextMapId;
  short entryX = GameCanvas.nextEntryX;
  short entryY = GameCanvas.nextEntryY;
  requestMusic(GameCanvas.nextMusic);
  refreshScreen();
  Renderable.clearAll();
  EnhanceScreen.getInstance().resetState();
  dropSlotCount = 0;
  if (enemyUnits != null) {
   for (int i = 0; i < enemyUnits.length; i++) {
    enemyUnits[i].release();
   }
  }
  lastTarget = null;
  enemyUnits = null;
  SceneManager.releaseAll();
  projectiles.reset();
  clearTouching();
  player.targetEnemy = null;
  player.clearRecent();
  player.resetTimers();
  tileSheet = null;
  overlaySheet = null;
  mapTileData = null;
  collisionMap = null;
  player.resetCombo();
  for (int i = 0; i < skillIcons.length; i++) {
   skillIcons[i] = null;
  }
  for (int i = 0; i < mpIcons.length; i++) {
   mpIcons[i] = null;
  }
  Sprite2.clearSprites();
  System.gc();
  sleepMillis(100);
  player.locked = false;
  GameCanvas.mapId = mapId;
  previousTutorialMode = Player2.tutorialMode;
  Player2.tutorialMode = nextTutorial;
  try {
   if (Player2.tutorialMode) {
    showHint(1, -1);
    Guide.step = -1;
   }
  } catch (Exception ex) {
   ex.printStackTrace();
  }
  roomIndex = (byte) mapId;
  Sprite3.loadFromResource(mapId);
  selectLevel(mapId);
  loadMap(mapKind);
  ensureBuffer();
  initViewport();
  prepareUnits();
  linkItemSlots();
  loadMapSprites();
  if (mapId != 2 && mapId != 3) {
   if (mapId != 4 && mapId != 5) {
    showOverlay = false;
   } else {
    showOverlay = true;
    EffectSpawner.mode = getAmbientType();
   }
  } else {
   showOverlay = true;
   EffectSpawner.mode = getAmbientType();
  }
  if (allies == null) {
   allies = new Fighter[2];
  }
  allies[0] = player;
  allies[1] = null;
  speedLvs = 0;
  player.setActor(Sprite3.sprites[Player2.spriteIndex]);
  player.actor.disabled = nextHeroHidden;
  if (entryX == -1 && entryY == -1) {
   player.setPosition(Sprite3.sprites[Player2.spriteIndex].posX, Sprite3.sprites[Player2.spriteIndex].posY);
  } else {
   player.setPosition(entryX, entryY);
  }
  player.addHp = 0;
  player.applyItemEffects();
  player.initEffectActor();
  setFollowTarget(player.actor, false, true);
  initMapSprites();
  playStandAnimation();
  resetPlayerState();
  // the stat rows (StatApplier) make a boss only while input is enabled
  setInputEnabled(true);
  spawnUnits(unitSpriteCount, unitSpriteIds);
  updateSlotStates();
  setInputEnabled(true);
  refreshScreen();
  if (Player2.tutorialMode) {
   player.startTutorial();
  }
 }

 private static void setInputEnabled(boolean enabled) {
  inputLocked = !enabled;
 }

 private static void showLoadingScreen() {
  Sprite2.setFullClip(screenGraphics);
  GfxUtil.drawAlignedText(screenGraphics, "载入中", 0xe98006, 0, 120, 310, 0, 0, 0, 33);
 }

 private void refreshScreen() {
  repaint();
  serviceRepaints();
 }

 /**
  * 房间 2..5 的环境效果（EffectSpawner 的模式 1..3）
  */
 private static int getAmbientType() {
  return mapId < 4 ? mapId - 1 : 3;
 }

 // 教学关卡（Player2.tutorialMode）的提示与触发物：空方法
 private static void showHint(int hint, int time) {
 }

 private static void activateTrigger(int index) {
 }

 private static void loadMapSprites() {
  loadMask = 0L;
  setLoadBit(44);
  setLoadBit(3);
  setLoadBit(4);
  if (Sprite3.formatVersion < 1 || Sprite3.formatVersion > weaponBanks.length - 1) {
   Sprite3.formatVersion = 1;
  }
  int length = weaponBanks[Sprite3.formatVersion].length;
  for (int i = 1; i < length; i += 2) {
   setLoadBit(weaponBanks[Sprite3.formatVersion][i]);
  }
  setLoadBit(52);
  int currentMode;
  if ((currentMode = GameCanvas.roomIndex) == 2 || currentMode == 3 || currentMode == 4 || currentMode == 5) {
   setLoadBit(45);
  }
  if (Player2.tutorialMode) {
   setLoadBit(1);
   setLoadBit(31);
  }
  Sprite2.loadMask(Sprite3.timeStamp | loadMask);
  Sprite3.linkSprites();
 }

 /**
  * 切换武器的精灵：释放旧武器的精灵库并载入新武器的精灵库
  */
 public static void switchWeaponSprite(int weaponRow) {
  if (weaponRow >= weaponBanks.length) {
   weaponRow = 1;
  }
  if (weaponRow != Sprite3.formatVersion && weaponBanks[weaponRow][1] != 1) {
   Sprite2.unloadSprite(weaponBanks[Sprite3.formatVersion][1]);
   Sprite3.formatVersion = (byte) weaponRow;
   int length;
   int[] banks = new int[(length = weaponBanks[Sprite3.formatVersion].length) / 2];
   int count = 0;
   for (int i = 1; i < length; i += 2) {
    banks[count] = weaponBanks[Sprite3.formatVersion][i];
    count++;
   }
   Sprite2.loadSprites(banks);
   return;
  }
 }

 /**
  * 初始化地图上的精灵，按主角已有物品决定是否显示
  */
 private static void initMapSprites() {
  for (int i = 0; i < Sprite3.count; i++) {
   Sprite3 sprite = Sprite3.sprites[i];
   if (Player2.tutorialMode && sprite.hasScript && sprite.visible && sprite.isTrigger) {
    activateTrigger(i);
   }
   if (sprite.hasScript && sprite.disabled && sprite.data != null) {
    if (sprite.data[0] == 16) {
     if (player.indexOfDoneTask(sprite.data[6]) < 0 && sprite.data[6] != -1) {
      sprite.disabled = false;
     }
    } else if (sprite.data[0] == 15) {
     if (player.indexOfDoneTask(Player2.taskIdOf(sprite.data[3])) < 0 && sprite.data[3] != -1) {
      sprite.disabled = false;
     }
    } else if (sprite.data[0] == 11) {
     if (player.indexOfDoneTask(sprite.data[2]) < 0 && sprite.data[2] != -1) {
      sprite.data[0] = 1;
      sprite.disabled = false;
     }
    } else if (sprite.data[0] == 9) {
     if (player.indexOfDoneTask(sprite.data[5]) < 0 && sprite.data[5] != -1) {
      sprite.disabled = false;
     }
    } else {
     if (sprite.data[0] == 17 && player.indexOfDoneTask(Player2.taskIdOf(sprite.data[5])) > -1) {
      sprite.disabled = false;
     }
    }
   }
   if (sprite.sprite != null) {
    sprite.setAction(sprite.actionId, true);
   }
  }
 }

 private static void resetPlayerState() {
  player.locked = false;
  player.busy = false;
  player.resetStatus();
  player.resetCombo();
  actionLocked = false;
  dashing = false;
  dashDistance = dashReach;
  actionPending = true;
  scrollSpeed = followSpeed;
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

 private static void refreshPlayerAnimation(Sprite3 sprite) {
  if (player.actor.equals(sprite)) {
   playStandAnimation();
  }
 }

 public static void faceDirection(Sprite3 sprite, int direction) {
  if (player.actor.equals(sprite)) {
   player.setFacing(direction);
   playStandAnimation();
   return;
  }
  sprite.setAction(4 + direction, true);
 }

 public static void playAnimation(Sprite3 sprite, int action) {
  if (player.actor.equals(sprite)) {
   player.setAction(player.actor, action, true);
   return;
  }
  sprite.setAction(0 + action, true);
 }

 /**
  * 由位移求方向：0 上，1 下，2 左，3 右，无位移时为 -1
  */
 public static int dirIndexOf(int dx, int dy) {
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

 private void addTouching(Fighter actor) {
  touchingActors.addElement(actor);
 }

 private void removeTouching(int index) {
  touchingActors.removeElementAt(index);
 }

 private void clearTouching() {
  touchingActors.removeAllElements();
 }

 private void releaseAllTouching() {
  for (int i = 0; i < touchingActors.size(); i++) {
   Fighter actor = (Fighter) touchingActors.elementAt(i);
   for (int j = 0; j < actor.contacts.size(); j++) {
    Sprite3 sprite = (Sprite3) actor.contacts.elementAt(j);
    actor.removeContactAt(j);
    if (sprite.equals(player.actor)) {
     player.removeContact(actor.getLocation());
    } else if (sprite.overlayIndex >= 0 && enemyUnits != null && sprite.overlayIndex < enemyUnits.length) {
     enemyUnits[sprite.overlayIndex].removeContact(actor.getLocation());
    }
   }
   removeTouching(i);
  }
 }

 /**
  * 单个单位瞬移前，解除它与其他精灵的接触
  */
 public final void detachUnit(Fighter actor) {
  for (int j = actor.contacts.size() - 1; j >= 0; j--) {
   Sprite3 sprite = (Sprite3) actor.contacts.elementAt(j);
   actor.removeContactAt(j);
   if (sprite.equals(player.actor)) {
    player.removeContact(actor.getLocation());
   } else if (sprite.overlayIndex >= 0 && enemyUnits != null && sprite.overlayIndex < enemyUnits.length) {
    enemyUnits[sprite.overlayIndex].removeContact(actor.getLocation());
   }
  }
  touchingActors.removeElement(actor);
 }

 private boolean isTouching(Fighter actor) {
  for (int i = 0; i < touchingActors.size(); i++) {
   Fighter other;
   if ((other = (Fighter) touchingActors.elementAt(i)).equals(actor)) {
    return true;
   }
  }
  return false;
 }

 /**
  * 移除已不再接触的精灵
  */
 private void updateTouching() {
  for (int i = 0; i < touchingActors.size(); i++) {
   Fighter actor;
   if ((actor = (Fighter) touchingActors.elementAt(i)) == null) {
    removeTouching(i);
   }
   for (int j = 0; j < actor.contacts.size(); j++) {
    Sprite3 sprite = (Sprite3) actor.contacts.elementAt(j);
    if (!spritesOverlap(actor.getLocation(), sprite)) {
     actor.removeContactAt(j);
     if (sprite != null) {
      if (sprite.equals(player.actor)) {
       player.removeContact(actor.getLocation());
      } else if (sprite.overlayIndex >= 0 && sprite.overlayIndex < enemyUnits.length) {
       enemyUnits[sprite.overlayIndex].removeContact(actor.getLocation());
      }
     }
    }
   }
   if (actor.contacts.size() == 0) {
    removeTouching(i);
   }
  }
 }

 private boolean spritesOverlap(Sprite3 first, Sprite3 second) {
  if (first != null && second != null) {
   if (!first.disabled && !second.disabled) {
    short[] bodyBox = GameCanvas.frameBox;
    short[] otherBodyBox = GameCanvas.boundsBuffer;
    System.arraycopy(first.sprite.collisionBox(first.frameId), 0, bodyBox, 0, bodyBox.length);
    System.arraycopy(second.sprite.collisionBox(second.frameId), 0, otherBodyBox, 0, otherBodyBox.length);
    short[] rectMin;
    setPoint(rectMin = GameCanvas.boxMinA, first.posX + bodyBox[0], first.posY + bodyBox[1]);
    short[] rectMax;
    setPoint(rectMax = GameCanvas.boxMaxA, first.posX + bodyBox[2], first.posY + bodyBox[3]);
    short[] targetMin;
    setPoint(targetMin = GameCanvas.boxMinB, second.posX + otherBodyBox[0], second.posY + otherBodyBox[1]);
    short[] targetMax;
    setPoint(targetMax = GameCanvas.boxMaxB, second.posX + otherBodyBox[2], second.posY + otherBodyBox[3]);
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
 public final void checkTouching(Fighter actor) {
  boolean found = false;
  if (actor.side == 1) {
   if (spritesOverlap(actor.getLocation(), player.actor)) {
    actor.addContact(player.actor);
    player.addContact(actor.getLocation());
    if (!isTouching(player)) {
     addTouching(player);
    }
    found = true;
   }
  } else {
   for (int i = 0; i < Renderable.drawCount; i++) {
    Sprite3 sprite;
    if (Renderable.drawList[i] instanceof Sprite3 && (sprite = (Sprite3) Renderable.drawList[i]).hasScript && sprite.visible
      && !sprite.disabled && !sprite.equals(actor.getLocation()) && spritesOverlap(actor.getLocation(), sprite)) {
     actor.addContact(sprite);
     if (sprite.equals(player.actor)) {
      player.addContact(actor.getLocation());
      if (!isTouching(player)) {
       addTouching(player);
      }
     } else if (sprite.overlayIndex >= 0) {
      enemyUnits[sprite.overlayIndex].addContact(actor.getLocation());
      if (!isTouching(enemyUnits[sprite.overlayIndex])) {
       addTouching(enemyUnits[sprite.overlayIndex]);
      }
     }
     found = true;
    }
   }
  }
  if (found) {
   for (int i = 0; i < touchingActors.size(); i++) {
    Fighter other;
    if ((other = (Fighter) touchingActors.elementAt(i)).equals(actor)) {
     return;
    }
   }
   addTouching(actor);
  }
 }
}
