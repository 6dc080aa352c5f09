import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    // --- UI ---
    public static DialogScreen hud;

    // --- 介绍页 ---
    public static int imageCount = 1;
    public static int imageIndex = 0;
    public static int[] imageIds = new int[5];
    public Image[] splashImages;

    // --- 顶层状态/页面 ---
    public static int phase = 18;
    public static final Font font;
    public static final int fontHeight;

    // --- 文本资源 ---
    public String description;
    public String credits;

    public static int cursor;
    private static int saveSlot;
    private boolean showInfo = false;

    // --- 音乐 ---
    public static byte musicMode;
    public static boolean musicEnabled;

    // --- 精灵 ---
    public static Sprite3 effectSprite;
    public static Sprite3 backSprite;
    public static Sprite3 menuSprite;

    public Image backgroundImage;
    public static boolean dialogClosed;
    public static int[] loaderSlots;

    // --- 过渡 ---
    private static int titleIndex;
    private static int phaseArg;
    private static int TR_DURATION;
    private static int TR_STEP;
    private static int transitionColor;
    private static int frameCounter;
    public static boolean inCutscene;
    public static boolean loaderReady;

    // --- 对话框 ---
    private static int dialogTimer;
    private static int dialogWidth;
    public static boolean dialogActive;
    public static boolean menuOpen;
    public static boolean hideUi;
    public static int slideOffset;
    public static Vector dialogLines;
    private static int dialogTextWidth;
    private static int dialogPriority;
    private static int dialogStyle;
    private static int dialogColorType;
    private static boolean exitRequested;

    public static boolean effectShown;
    private static int[] keyState;

    // --- 背景层 ---
    public static int activeSlot;
    public static int[][] slotData;
    public static String[] slotNames;
    public static Image[] slotImages;
    public static int clearCount;

    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private boolean yesSelected;

    // --- 加载资源 ---
    public static short[][] dataTable;
    public static DataInputStream resourceStream;
    private static int headerMagic0;
    private static int headerMagic1;
    private static int headerChunkId;
    public static boolean compressedFlag;

    private void paintTransition(Graphics g) {
        if (!inCutscene) return;
        Sprite2.setFullClip(g);
        switch (titleIndex) {
            case 0: // 方格
                for (int row = 13; row >= 0; row--) {
                    for (int col = 10; col >= 0; col--) {
                        int cellW = 24;
                        int cellH = 24;
                        int shrink = phaseArg == 0 ? cellW * (TR_DURATION - frameCounter) / TR_DURATION
                                : cellW * frameCounter / TR_DURATION;
                        GfxUtil.fillRect(g, col * cellW + (cellW - shrink) / 2, row * cellH + (cellH - shrink) / 2, shrink, shrink, transitionColor);
                    }
                }
                break;
            case 1: { // 上下条
                int h;
                if (phaseArg == 0) h = 320 * (TR_DURATION - frameCounter) / (TR_DURATION << 1) + 1;
                else h = 320 * frameCounter / (TR_DURATION << 1) + 1;
                GfxUtil.fillRect(g, 0, 0, 240, h, transitionColor);
                GfxUtil.fillRect(g, 0, 320 - h, 240, h, transitionColor);
                break;
            }
            case 2: { // 左右条
                int w;
                if (phaseArg == 0) w = 240 * (TR_DURATION - frameCounter) / (TR_DURATION << 1);
                else w = 240 * frameCounter / (TR_DURATION << 1);
                GfxUtil.fillRect(g, 0, 0, w, 320, transitionColor);
                GfxUtil.fillRect(g, 240 - w, 0, w, 320, transitionColor);
                break;
            }
            case 3: // 水平百叶
                for (int b = 0; b <= 10; b++) {
                    int k = 32 * (frameCounter - b) / (TR_DURATION - 10);
                    if (phaseArg == 0) GfxUtil.fillRect(g, 0, b * 32 + k, 240, 32 - k, transitionColor);
                    else GfxUtil.fillRect(g, 0, b * 32, 240, k, transitionColor);
                }
                break;
            case 4: // 竖直百叶
                for (int b = 0; b <= 10; b++) {
                    int k = 24 * (frameCounter - b) / (TR_DURATION - 10);
                    if (phaseArg == 0) GfxUtil.fillRect(g, b * 24 + k, 0, 24 - k, 320, transitionColor);
                    else GfxUtil.fillRect(g, b * 24, 0, k, 320, transitionColor);
                }
                break;
            case 7: { // 方块扩散
                int blockW = 240 / TR_DURATION;
                if (240 % TR_DURATION != 0) blockW++;
                for (int i = TR_DURATION; --i >= 0; ) {
                    for (int k = 0; k <= 320 / blockW + 1; k++) {
                        int dx, dy, w1, h1;
                        if (phaseArg == 0) {
                            int run = blockW + frameCounter * 2 - (TR_DURATION - i << 1);
                            if (run < 0) run = 0;
                            dx = blockW / 2 - (blockW - run >> 1) + i * blockW;
                            dy = blockW / 2 - (blockW - run >> 1) + k * blockW;
                            w1 = blockW - run;
                            h1 = blockW - run;
                        } else {
                            int run = frameCounter * 2 - (i << 1);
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
                if (phaseArg == 0) th = 255 * (TR_DURATION - frameCounter) / TR_DURATION;
                else th = 255 * frameCounter / TR_DURATION;
                if (th < 0) th = 0;
                if (th > 255) th = 255;
                GfxUtil.fillRect(g, 0, 0, 240, 320, (th << 24) | (transitionColor & 0xffffff));
                break;
            }
            case 6: { // 圆形扩散
                int w1, h1;
                if (phaseArg == 0) {
                    w1 = 720 * (TR_DURATION - frameCounter) / (TR_DURATION << 1);
                    h1 = (320 * 3) * (TR_DURATION - frameCounter) / (TR_DURATION << 1);
                } else {
                    w1 = 720 * frameCounter / (TR_DURATION << 1);
                    h1 = (320 * 3) * frameCounter / (TR_DURATION << 1);
                }
                g.setColor(transitionColor);
                g.fillArc(240 - w1 >> 1, 320 - h1 >> 1, w1, h1, 0, 360);
                break;
            }
            default:
                frameCounter = TR_DURATION;
                break;
        }
        if (phaseArg == 1 && frameCounter > (TR_DURATION > 8 ? 8 : 4)) paintScene2(g);
        paintLoading(g);
        if (frameCounter > TR_DURATION) {
            if (phaseArg == 1) updateState();
            else endGameMode();
        } else {
            frameCounter += TR_STEP;
        }
        delay(20);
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
        if (Player2.flagVisible) handleMessageShown();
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
            hud.drawPanel(g, 4, boxX, boxY, dialogWidth, fontHeight + 4, -1);
            textColor = 0xffffff;
            textY = boxY - 6;
        } else {
            textY = boxY;
            hud.drawPanel(g, 2, boxX, boxY, dialogWidth, h, -1);
        }
        Sprite2.setClip(g, boxX, boxY, dialogWidth, h);
        g.setColor(textColor);
        g.setFont(font);
        for (int idx = 0; idx < dialogLines.size(); idx++) {
            if (!((String) dialogLines.elementAt(idx)).equals("")) {
                g.drawString((String) dialogLines.elementAt(idx), boxX + (w >> 1), textY + 7 + 24 * idx + ((24 - GfxUtil.fontHeight) >> 1), 17);
            }
        }
        if (exitRequested) dialogTimer = 30;
        if (dialogWidth == w) dialogTimer++;
        if (dialogTimer > 30 && !exitRequested && dialogPriority != 2 && dialogPriority != 3) {
            dialogTimer = 0;
            dialogActive = false;
            dialogClosed = true;
            dialogPriority = 0;
            dialogLines.removeAllElements();
        }
        exitRequested = false;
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

    private static void showErrorDialog(String text) {
        if (dialogPriority == 3 || dialogPriority == 2) return;
        showDialog(text, 1, 0);
        dialogColorType = 2;
        dialogStyle = 3;
    }

    // ===== 各页面 paint* =====

    private void paintSplash(Graphics g) {
        if (imageIndex >= imageCount) return;
        fillScreen(g, imageIds[imageIndex]);
        if (splashImages[imageIndex] != null)
            Sprite2.drawImageTransformed(g, splashImages[imageIndex], 0, 120, 160, 3);
    }

    private static void paintSoundPrompt(Graphics g) {
        fillScreen(g, 0);
        GfxUtil.drawAlignedText(g, "开启音乐？", 0xffffff, 0, 0, 0, 240, 320, 495, 3);
        GfxUtil.drawAlignedText(g, "是", 0xffffff, 0, 0, 0, 240, 320, 495, 36);
        GfxUtil.drawAlignedText(g, "否", 0xffffff, 0, 0, 0, 240, 320, 495, 40);
    }

    private static void handleSoundKeys() {
        if (isKeyJustPressed(131072)) {
            musicEnabled = true;
            musicMode = 4;
            setState(0);
            return;
        }
        if (isKeyJustPressed(262144)) {
            musicEnabled = false;
            musicMode = 0;
            setState(0);
        }
    }

    private static void clearKeyState() {
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }
        effectShown = false;
    }

    private void paintEffect(Graphics g) {
        drawFormation(g, 0);
        if (backSprite.currentAction == 1 && backSprite.finished) {
            effectSprite.setAction(2, false);
            effectSprite.looping = true;
            effectSprite.drawFrame(g, 120, 160, false, false, effectSprite.frameId, 0);
            effectSprite.advanceFrame();
            effectShown = true;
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
        if (clearCount > 0) {
            for (int j = 0; j < clearCount; j++)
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
        hud.updateAndDraw(g);
    }

    private void paintHintText(Graphics g) {
        if (showInfo) {
            showInfo = false;
            DialogScreen.showTitledDialog(null, description, boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10, 0xffffff, true);
        }
        hud.updateAndDraw(g);
    }

    private void paintScreen(Graphics g, String arg) {
        Sprite2.setFullClip(g);
        Sprite2.drawImageTransformed(g, backgroundImage, 0, 0, 0, 0x14);
        if (phase == 11) {
            drawLetterboxText(g, arg);
            paintMusicMenu(g);
        } else if (phase == 15) {
            drawLetterboxText(g, arg);
            paintHintText(g);
        } else if (phase == 16) {
            drawLetterboxText(g, arg);
            paintInfoText(g);
        } else if (phase == 12) {
            paintOptionsMenu(g);
        } else if (phase == 1) {
            paintHelpMenu(g);
        } else if (phase == 2) {
            paintMainMenu(g);
        }
    }

    private static void paintMusicMenu(Graphics g) {
        Sprite2.setFullClip(g);
        GfxUtil.drawAlignedText(g, "音乐控制", 0xffffff, 0xffffff, 0x78, 0xa1, 0, 0, 0, 33);
        DialogScreen.drawLevelBars(g, 0x78, 0xa6, 0);
    }

    private void paintOptionsMenu(Graphics g) {
        hud.drawPanel(g, 6, 65, 126, 110, 68, -1);
        int type;
        int label;
        label = loaderSlots[0];
        type = label < 0 ? 32 : 0;
        boolean flag = saveSlot == 0;
        if (type == 0)
            hud.drawScore(g, label, 135, 143, 0, flag ? 6 : 3);
        else
            hud.drawScore(g, 1, 135, 143, 0, flag ? 6 : 3);
        paintOption(g, 108, 145, flag, type);
        label = loaderSlots[1];
        type = label < 0 ? 32 : 0;
        flag = saveSlot == 1;
        if (type == 0)
            hud.drawScore(g, label, 135, 163, 0, flag ? 6 : 3);
        else
            hud.drawScore(g, 2, 135, 162, 0, flag ? 6 : 3);
        paintOption(g, 108, 163, flag, type);
    }

    private static void paintOption(Graphics g, int x, int y, boolean selected, int value) {
        int col = 3;
        if (selected) col = 6;
        hud.drawAlignedText(g, value, col, x, y + 5, 0, 3);
    }

    private void paintMainMenu(Graphics g) {
        hud.drawPanel(g, 6, 65, 126, 110, 68, -1);
        paintOption(g, 117, 145, cursor == 0, 33);
        paintOption(g, 117, 163, cursor == 1, 34);
    }

    private void paintHelpMenu(Graphics g) {
        hud.drawPanel(g, 6, 40, 105, 160, 110, -1);
        Sprite2.setFullClip(g);
        hud.drawAlignedText(g, 35, 3, 0x7d, 0x80, 0, 3);
        paintOption(g, 0x78, 150, yesSelected, 43);
        paintOption(g, 0x78, 180, !yesSelected, 44);
        if (menuSprite != null) {
            menuSprite.setAction(5, false);
            menuSprite.drawFrame(g, 0x98, 160 + (yesSelected ? 0 : 30), false, false, menuSprite.frameId, 0);
            menuSprite.advanceFrame();
        }
    }

    // ===== 资源加载 =====
    private static void loadDataTable() {
        try {
            DataInputStream dis = new DataInputStream(openResource("/fo.hy"));
            dataTable = new short[dis.readShort()][];
            dis.skip(dataTable.length * 2L);
            for (int i = 0; i < dataTable.length; i++) {
                dataTable[i] = new short[readStreamShort(dis)];
                for (int j = 0; j < dataTable[i].length; j++)
                    dataTable[i][j] = readStreamShort(dis);
            }
            dis.close();
        } catch (Exception e) { }
    }

    public static short[] getDataRow(int index) {
        return dataTable[index];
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
            int offset = readInt2(buf, 0);
            resourceStream.skip(offset);
        } catch (Exception e) { }
    }

    public static Image readImage() {
        Image outImage = null;
        byte[] bg = null;
        byte[] buf = new byte[4];
        try {
            resourceStream.read(buf);
            int chunkLen = readInt2(buf, 0);
            int width = resourceStream.readShort();
            int height = resourceStream.readShort();
            int palCount = resourceStream.readByte() & 0xFF;
            compressedFlag = palCount != 0;
            if (compressedFlag) {
                chunkLen += 48;
                bg = new byte[chunkLen];
                resourceStream.read(bg, 41, chunkLen - 41 - 12);
                buildImageHeader(bg, chunkLen, width, height, palCount);
            } else {
                chunkLen += 35;
                bg = new byte[chunkLen];
                resourceStream.read(bg, 28, chunkLen - 28 - 12);
                writeHeader(bg, chunkLen, width, height);
            }
            outImage = Image.createImage(bg, 0, chunkLen);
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
            delay(100);
        } catch (IOException e) { }
    }

    // ---- 图像头构造：在像素数据前后写入头部和结尾 ----
    private static void buildImageHeader(byte[] b, int size, int w, int h, int cntColor) throws IOException {
        writeInt2(b, 0, headerMagic0);
        writeInt2(b, 4, headerMagic1);
        writeInt2(b, 8, 13);
        writeInt2(b, 0xc, headerChunkId);
        writeInt2(b, 0x10, w);
        writeInt2(b, 0x14, h);
        b[0x18] = 8;
        writeInt2(b, 0x19, 0x03000000);
        byte[] iDAT = createChunk(w, h);
        writeInt2(b, 0x1D, (int) getInstance().computeChecksum(iDAT, iDAT.length));
        writeInt2(b, 0x21, 3 * cntColor);
        writeInt2(b, 0x25, 1347179589);
        writeInt2(b, size - 12, 0);
        writeInt2(b, size - 8, 1229278788);
        writeInt2(b, size - 4, -1371381630);
    }
}
