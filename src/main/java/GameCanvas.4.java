import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布。
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int VIEW_WIDTH = 240;
    private static final int VIEW_HEIGHT = 320;

    public static DialogScreen hud;

    public static boolean isLoading = false;

    public static int splashCount = 1;

    public static int splashIndex = 0;

    public Image[] splashImages;

    public static long gameTime;

    public static VirtualMachine menuScreen;

    public static int[] savedSlots = new int[2];

    public static int loadSlot = 0;

    public static Graphics screenGraphics;

    public static Image commandIcon;

    public static String[][] levelTable;

    private static byte[] mapTileData;

    private static byte[] collisionMap;

    private static int mapWidth;

    private static int mapHeight;

    private static int tileSize;

    private static int tileSizeY;

    private static int tileShift;

    private static Image tileSheet;

    private static int tileSheetColumns;

    public static Image overlaySheet;

    private static int overlayColumns;

    public static byte mapKind;

    public static int chapterCount;

    public static int targetMapIndex;

    public static int mapIndex;

    public static int expCount;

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

    public static int cameraX;

    public static int cameraY;

    private static int rangeMinX;

    private static int rangeMaxX;

    private static int rangeMinY;

    private static int rangeMaxY;

    private static int scrollMode;

    private static boolean snapPending;

    private static Sprite3 followSprite;

    private static boolean followKeep;

    private static int targetPosX;

    private static int targetPosY;

    private static int savedScroll;

    public static int cameraMode;

    private static Random random;

    public static boolean easyMode;

    public static Player2 playerHero;

    private BattleUnit lastTarget;

    public static Sprite3 effectSprite;

    public static Sprite3 frontSprite;

    public static Sprite3 backSprite;

    public static Sprite3 sideSprite;

    public static Sprite3 menuSprite;

    public static Sprite3 cachedMapLeft;

    public static Sprite3 auxSprite;

    public static Sprite3 activeSprite;

    public static Sprite3 cachedMapRight;

    public Image tempImage;

    public Image[] itemIcons = new Image[6];

    public Image statusIcon;

    public Image zhanImage;

    public Image[] numberImages = new Image[5];

    public static Image cachedImage;

    public Image backgroundImage;

    public Image[] buttonImages = new Image[2];

    public Image markerImage;

    public static final int[] defaultKeyCodes;

    public static int[] keyCodes;

    private static int crcReady;

    private long[] crcTable = new long[256];

    public static long loadFlags;

    public static int drawState;

    public static boolean mapChanged;

    public static boolean exitRequested;

    public long noticeTime;

    /** 出战单位列表，{@code [0]} 为 {@link #playerHero}。 */
    public static BattleUnit[] teamMembers;

    public static Combatant[] enemyUnits;

    public static short[] savedData;

    public static int indexCount;

    public static short[][][] aiTable;

    public static int activeCount2;

    public Image[] magicIcons = new Image[2];

    public static boolean scrollDirty;

    public static int latestVersion;

    public static boolean menuOpen;

    public static boolean hideUi;

    private static int[] scratchInts;

    private int noticeX = 0;

    public static boolean showDialog;

    private static int[] screenStates;

    public static boolean clearPending;

    public static int clearCount;

    public static short[][] dataTable;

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
            expCount = level;
        }

        loadPending = false;
        initLevelTable();
        mapKind = (byte) Integer.parseInt(levelTable[level][1]);
        targetMapIndex = (byte) Integer.parseInt(levelTable[level][2]);
        mapIndex = (byte) level;
        mapName = levelTable[level][0];
        showErrorDialog(mapName);
        mapChanged = false;
        levelTable = (String[][]) null;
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
                            int transform = Sprite2.transformFor((tileA & 128) != 0, (tileA & 64) != 0);
                            int tileId = tileA & 63;
                            int sheetX = (tileId % tileSheetColumns) << tileShift;
                            int sheetY = (tileId / tileSheetColumns) << tileShift;
                            Sprite2.drawFrame(bufferGraphics, tileSheet, sheetX, sheetY, tileSize, tileSizeY, transform, pixelX, pixelY);
                        }

                        if (tileB != 255) {
                            int transform = Sprite2.transformFor((tileB & 128) != 0, (tileB & 64) != 0);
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
        savedScroll = speed;
        snapPending = snap;
    }

    public static void saveScroll() {
        savedScroll = cameraMode;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    private static void updateCamera() {
        if (scrollMode == 0) {
            targetPosX = followSprite.posX - (VIEW_WIDTH >> 1);
            targetPosY = followSprite.posY - (VIEW_HEIGHT >> 1);
            savedScroll = cameraMode;
        }

        if (snapPending) {
            snapPending = false;
            cameraX = targetPosX;
            cameraY = targetPosY;
            bufferDirty = true;
        } else {
            if (scrollDirty) {
            }

            cameraX = clampValue(targetPosX, cameraX - savedScroll, cameraX + savedScroll);
            cameraY = clampValue(targetPosY, cameraY - savedScroll, cameraY + savedScroll);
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

    private static int highestBit(int value) {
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

    public static int approxLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }

        int m = x > y ? y : x;
        return x + y - (m >> 1) - (m >> 2) + (m >> 3);
    }

    private static void resetKeyCodes() {
        System.arraycopy(defaultKeyCodes, 0, keyCodes, 0, defaultKeyCodes.length);
    }

    private static void setKeyCode(int action, int keyCode) {
        int unused = 0;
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
        hud.loadFrameData();
        loadDataTable();

        for (int i = 0; i < splashCount; i++) {
            splashImages[i] = null;
        }

        if (backgroundImage == null) {
            backgroundImage = loadImage("/title_logo.png");
        }

        frontSprite = new Sprite3();
        menuSprite = new Sprite3();
        cachedMapLeft = new Sprite3();
        cachedMapRight = new Sprite3();
        auxSprite = new Sprite3();
        backSprite = new Sprite3();
        sideSprite = new Sprite3();
        effectSprite = new Sprite3();

        loadFlags = 0L;
        setLoadBit(3);
        setLoadBit(4);
        setLoadBit(41);
        setLoadBit(42);

        Sprite2.loadMask(0L | loadFlags);
        clearKeyState();
    }

    private void restartGame() {
        releaseLevelResources();

        try {
            savedSlots[0] = -1;
            savedSlots[1] = -1;
            loadSlot = 0;
            loadSlotData(0, loadSlot);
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
        showScene(0, 0);
    }

    private static void setLoadBit(int bit) {
        loadFlags |= 1L << bit;
    }

    private void loadHudImages() {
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

    private static void ensureBattle() {
        if (playerHero == null) {
            playerHero = new Player2();
        }
    }

    private void startBattle() {
        noticeTime = gameTime;
        easyMode = true;
        mapChanged = true;
        drawState = -1;
        menuOpen = false;
        hideUi = false;
        Player2.isDead = true;
        Player2.hasIntroScript = false;

        Sprite3.loadFromResource(0);
        selectLevel(0);
        loadMap(Sprite3.currentWorldId);
        ensureBuffer();
        initViewport();
        prepareUnits();
        linkItemSlots();
        updateSlotStates();

        if (playerHero == null) {
            playerHero = new Player2(Sprite3.sprites[Player2.heroSpriteIndex]);
        } else {
            playerHero.applyItemUse(Sprite3.sprites[Player2.heroSpriteIndex]);
        }

        playerHero.actor.disabled = false;
        playerHero.setPosition(Sprite3.sprites[Player2.heroSpriteIndex].posX,
                Sprite3.sprites[Player2.heroSpriteIndex].posY);

        if (Player2.hasIntroScript) {
            playerHero.addMpBonus();
        }

        playerHero.addDamageBonus();
        teamMembers = new BattleUnit[2];
        teamMembers[0] = playerHero;
        chapterCount = 0;
        setFollowTarget(Sprite3.sprites[0], false, true);
        refreshSlots();
        spawnUnits(indexCount, savedData);
        resetIndexList();
    }

    private void clearScreenImages() {
        statusIcon = null;
        dataTable = (short[][]) null;
        aiTable = (short[][][]) null;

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
            for (int i = 0; i < clearCount; i++) {
                clearSlot(i);
            }
            clearCount = 0;
        }

        EnhanceScreen.getInstance().releaseResources();
        menuOpen = false;
        clearPending = false;
        DialogScreen.clearState();
        menuScreen.release();
        menuScreen = null;
        clearScreenImages();
        Sprite2.clearSprites();
        Renderable.clearAll();
        followSprite = null;
        tileSheet = null;
        overlaySheet = null;
        mapTileData = null;
        collisionMap = null;
        activeCount2 = 0;

        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].release();
        }

        enemyUnits = null;
        playerHero.updateCooldown();
        playerHero.removeBag();
        teamMembers = null;
        playerHero = null;
        releaseBuffer();
        System.gc();
        pauseFrames(100);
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
            Sprite2.unloadSprite(sideSprite.kind4);
            Sprite2.unloadSprite(backSprite.kind4);
            Sprite2.unloadSprite(effectSprite.kind4);
            effectSprite = null;
            Sprite2.unloadSprite(menuSprite.kind4);
            Sprite2.unloadSprite(cachedMapLeft.kind4);
            hud.clearFrameData();
        } else {
            Sprite2.unloadSprite(frontSprite.kind4);
            frontSprite = null;
        }

        if (clearPending) {
            clearPending = false;
            for (int i = 0; i < clearCount; i++) {
                clearSlot(i);
            }
            clearCount = 0;
        }

        backgroundImage = null;
        backSprite = null;
        sideSprite = null;
        commandIcon = null;
        scratchInts = null;
        System.gc();
        pauseFrames(100);
        scratchInts = new int[5];
    }

    private static void drawIfDirty(Graphics g) {
        if (exitRequested) {
            exitRequested = false;
            drawMapView(cameraX, cameraY);
            Renderable.renderAll(g, cameraX, cameraY);
        }
    }

    private static void drawItemSlots(Graphics g, int startX, int startY) {
        Sprite2.setFullClip(g);
        DialogScreen.drawFontChar(g, startX, startY, 1, 3, false, false);

        int i = 0;
        while (i < 3) {
            int[] slot = Player2.addHpMax[i];
            int type = slot[0];
            int id = slot[1];
            if (i != 0) {
                Math.abs(i);
            }

            int baseX = startX + i * 22;
            int baseY = startY - 30;

            if (type == 2) {
                ItemData item = playerHero.equipAt(id);
                if (item != null) {
                    if (!item.idle) {
                        hud.drawProgress(g, baseX, baseY, 20, item.elapsed, item.timeoutMs);
                    } else {
                        hud.drawNumber(g, item.count, baseX - 1, baseY, 0, 0);
                    }
                } else {
                    slot[0] = 0;
                }
            } else if (type == 1) {
                TickTimer timer = playerHero.tickTimers[id];
                Sprite2.setClip(g, baseX, baseY, 22, 22);
                if (!timer.ready) {
                    hud.drawProgress(g, baseX, baseY, 20, timer.elapsed, timer.timeout);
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

    private void drawHealthGauge(Graphics g) {
        if (playerHero.expToCrit == null || playerHero.expToCrit.removed || playerHero.expToCrit.hp <= 0) {
            return;
        }

        int hp = playerHero.expToCrit.hp;
        int maxHp = playerHero.expToCrit.attack;

        Sprite2.setFullClip(g);
        int length = (168 * hp) / maxHp;
        int y = 278 + 0;
        drawBar(g, 35, y, 170, 5, length);
    }

    private void drawEnemyGauge(Graphics g) {
        if (lastTarget == null || lastTarget.equals(playerHero.expToCrit)) {
            return;
        }

        int hp = lastTarget.hp;
        int maxHp = lastTarget.attack;

        Sprite2.setFullClip(g);
        int length = (38 * hp) / maxHp;
        int y = 17 + 0;
        drawBar(g, 198, y, 40, 5, length);
    }

    private void drawTickCount(Graphics g) {
        if (Player2.tickCount < 1) {
            return;
        }

        Sprite2.setClip(g, 120, 60, 120, 120);
        Sprite2.drawImageTransformed(g, zhanImage, 0, 238, 60, 24);
        hud.drawNumber(g, Player2.tickCount, 204, 70, 3, 1);
        Player2.aux = Player2.aux > Player2.tickCount ? Player2.aux : Player2.tickCount;
    }

    private static void drawSideBackdrop(Graphics g) {
        final int screenSize = 240;

        DialogScreen.drawFontCharWith(g, cachedMapLeft, screenSize, 0, 1, 1, false, false);
    }

}
