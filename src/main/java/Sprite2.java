/*
 * Loads animated sprites from bundled resource streams and draws their frames part by part,
 * clipped to a 240×320 area. loadSprites and loadMask read each chosen sprite's frame and action
 * tables from one resource, its part rectangles from a second stream held in the static
 * dataStream, and its image from a third. Sprites that are not wanted are skipped by their
 * recorded byte sizes, so every stream stays aligned. Images live in a static array shared by slot
 * index and counted by imageRefCounts, so an image is freed only when no loaded sprite uses it.
 * paint and paintFrame walk a frame's part list, apply flips, rotation and offsets, and hand each
 * part to a drawImagePart variant, which clips to the part and shifts the whole image so the part
 * lands on target; the accessors at the end decode action cells and frame boxes.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {

    // ── Animation fields ──────────────────────────────────────────────────
    public short spriteId;
    public short projectileTypeId;

    /**
     * Read by readHeader; 0 marks a sprite whose parts are rectangles cut from images[imageIndex],
     * the only kind the paint routines draw and the only kind counted in imageRefCounts.
     */
    private byte kind;
    /**
     * Part table from readHeader: four values per part (source x, y, width, height) when kind is
     * 0, two per part otherwise; the paint code indexes it as partIndex << 2.
     */
    private short[] parts;
    /**
     * When set, partOffsets holds a signed x and y byte per part, which paintFrame applies only to
     * parts drawn through a link.
     */
    private boolean hasOffsets = false;
    private byte[] partOffsets;

    /**
     * Masking with 0xFFFF reads a stored short as unsigned, so a packed value of 40000, stored as
     * -25536, comes back as 40000.
     */
    private static int valueMask = 0xFFFF;

    /**
     * Set from bit 0 of a header byte when kind is 0; chooses packed 16-bit source x and y for
     * each part instead of single bytes.
     */
    private boolean shortCoords;
    /**
     * One array per frame, (partCount + 2) * 4 shorts long: a group of four per part (part index,
     * flag byte, x offset, y offset), then two trailing groups returned by collisionBox and
     * attackBox.
     */
    private short[][] frames;
    /**
     * Per frame, one byte per part; a value of 0 or more makes paintFrame take that part from a
     * linked sprite, while -1 keeps it on this sprite.
     */
    public byte[][] frameLinks;

    /**
     * Filled by loadMask from the head of the sprite resource; maps a resolved link id to an index
     * in sprites. loadSprites skips these bytes and leaves the array as it was.
     */
    public static byte[] linkedIds;
    private static int indexMask = 0xFFFF;

    /**
     * Flag bit 0 of a sprite record: part indices in frames are packed 16-bit values instead of
     * single bytes.
     */
    private boolean wideIndices;
    /**
     * Flag bit 1 of a sprite record: per-part x and y offsets are shorts instead of signed bytes.
     */
    private boolean wideOffsets;
    /**
     * Per action, one short per cell; the high six bits give a span and the low bits a frame
     * value, decoded by getCellSpan and getCellValue.
     */
    private short[][] cells;
    /**
     * Flag bit 2, or forced on by more than 256 frames; widens the mask in getCellValue from 8 to
     * 10 bits.
     */
    private boolean wideFrameIds;
    /**
     * Part stream opened by open(); readHeader, skipSprite, readFrameOffsets and loadImage all
     * read from it, so they must run in the order of the records in the resource.
     */
    public static DataInputStream dataStream;

    /**
     * Header offset table read by open(); the header of sprite i is offsets[i + 1] - offsets[i]
     * bytes long.
     */
    private static int[] offsets;
    private static int offsetCount;
    /**
     * Image record sizes, read after all headers; the record of sprite i is frameOffsets[i + 1] -
     * frameOffsets[i] bytes long.
     */
    private static int[] frameOffsets;

    /**
     * Part index, x, y and packed flip bits of the last part paintFrame drew through a fallback
     * link; cleared to -1 by resetClip.
     */
    public static short[] pendingClip = new short[4];

    // ── Images ────────────────────────────────────────────────────────────

    public static Image[] images = new Image[54];
    /**
     * Number of loaded kind 0 sprites using each image slot; raised in readHeader and lowered in
     * release.
     */
    private static byte[] imageRefCounts = new byte[54];
    public short imageIndex;

    // ── Sprites ───────────────────────────────────────────────────────────

    public static Sprite2[] sprites;

    // ── Clip / draw area ──────────────────────────────────────────────────

    public static void setFullClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public static void setPanelClip(Graphics g) {
        g.setClip(32, 58, 176, 204);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * With offscreen set the clip is replaced; otherwise it is intersected with the current clip,
     * so the caller must restore the previous clip afterwards, as paintFrame does.
     */
    private static void clip(boolean offscreen, Graphics g, int x, int y, int w, int h) {
        if (offscreen) {
            g.setClip(x, y, w, h);
        } else {
            g.clipRect(x, y, w, h);
        }
    }

    /**
     * Clamps the rectangle to 0..240 by 0..320 before clipping. Example: y = -10 with h = 30
     * becomes y = 0, h = 20; x = 230 with w = 20 becomes w = 10.
     */
    private static void clipPartAlt(boolean offscreen, Graphics g, int x, int y, int w, int h) {
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (y + h > 320) {
            h = 320 - y;
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        clip(offscreen, g, x, y, w, h);
    }

    
    /**
     * Same clamping as clipPartAlt; the two differ only in which draw routines call them.
     */
    private static void clipPart(boolean offscreen, Graphics g, int x, int y, int w, int h) {
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (y + h > 320) {
            h = 320 - y;
        }
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        clip(offscreen, g, x, y, w, h);
    }

    /** Draws an image, going through DirectGraphics when a transform is set. */
    public static void drawImageTransformed(Graphics g, Image image, int transform, int x, int y, int anchor) {
        // Without a transform the plain Graphics call is enough; DirectGraphics is needed only to
        // apply flip or rotation bits.
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, transform);
    }

    /** Draws one clipped part of an image at (x, y), mirroring the source rectangle for flips. */
    public static void drawFrame(Graphics g, Image image, int partX, int partY,
            int partW, int partH, int transform, int x, int y) {
        // The clip exposes only the part's destination rectangle, and the whole image is drawn
        // shifted by the part's source position so that the part lands at (x, y).
        setClip(g, x, y, partW, partH);
        if (transform == 0) {
            g.drawImage(image, x - partX, y - partY, 0);
            return;
        }
        // In a horizontally flipped image the part is mirrored, so its left edge moves to width -
        // partX - partW; a 100-pixel image with partX 10 and partW 20 gives 70.
        if ((transform & 0x2000) != 0) {
            partX = image.getWidth() - partX - partW;
        }
        // The same mirroring applied on the vertical axis when the Y flip bit is set.
        if ((transform & 0x4000) != 0) {
            partY = image.getHeight() - partY - partH;
        }
        DirectUtils.getDirectGraphics(g).drawImage(image, x - partX, y - partY, 0, transform);
    }

    /**
     * Draws the source rectangle (sx, sy, w, h) at (x, y) with flip bits from flagBits; when
     * swapOffsets is set the part is drawn rotated, and w and h arrive already swapped by
     * paintFrame.
     */
    private static void drawImagePart(boolean offscreen, Graphics g, Image image, int sx, int sy, int w, int h, int transform, boolean swapOffsets, int x, int y) {
        clipPart(offscreen, g, x, y, w, h);
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int px = sx;
        int py = sy;
        if (transform == 0) {
            if (swapOffsets) {
                // With no flip a rotated part goes through a 270 rotation; in the rotated image
                // its horizontal position is its distance to the bottom edge, imgH - py - w, and
                // its vertical position is px.
                DirectUtils.getDirectGraphics(g).drawImage(image, x - (imgH - py - w), y - px, 0, 270);
            } else {
                g.drawImage(image, x - sx, y - sy, 0);
            }
        } else {
            if (swapOffsets) {
                int bw = h;
                int bh = w;
                // transform comes from flagBits and is non-zero in this branch, so rotationFor
                // yields 270 and the block below runs.
                int rotation = rotationFor(transform);
                if (rotation == 270) {
                    // Each flip combination maps the original part origin (px, py) to where that
                    // part sits in the flipped and rotated image; bw and bh are the unrotated
                    // width and height, since paintFrame swapped w and h.
                    if ((transform & 0x2000) != 0 && (transform & 0x4000) != 0) {
                        sx = py;
                        sy = imgW - px - bw;
                    } else if ((transform & 0x2000) != 0) {
                        sx = py;
                        sy = px;
                    } else if ((transform & 0x4000) != 0) {
                        sx = imgH - py - bh;
                        sy = imgW - px - bw;
                    }
                    // The rotation is merged into the flip bits so DirectGraphics applies both in
                    // a single draw.
                    transform |= rotation;
                }
            } else {
                // Without rotation only the mirrored source origin is needed, computed as in
                // drawFrame.
                if ((transform & 0x2000) != 0) {
                    sx = imgW - sx - w;
                }
                if ((transform & 0x4000) != 0) {
                    sy = imgH - sy - h;
                }
            }
            DirectUtils.getDirectGraphics(g).drawImage(image, x - sx, y - sy, 0, transform);
        }
    }

    /**
     * Same as drawImagePart but clips through clipPartAlt; paintFrame uses it when altClip is set.
     */
    private static void drawImagePartAlt(boolean offscreen, Graphics g, Image image, int sx, int sy, int w, int h, int transform, boolean swapOffsets, int x, int y) {
        clipPartAlt(offscreen, g, x, y, w, h);
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        int px = sx;
        int py = sy;
        if (transform == 0) {
            if (swapOffsets) {
                DirectUtils.getDirectGraphics(g).drawImage(image, x - (imgH - py - w), y - px, 0, 270);
            } else {
                g.drawImage(image, x - sx, y - sy, 0);
            }
        } else {
            if (swapOffsets) {
                int bw = h;
                int bh = w;
                int rotation = rotationFor(transform);
                if (rotation == 270) {
                    if ((transform & 0x2000) != 0 && (transform & 0x4000) != 0) {
                        sx = py;
                        sy = imgW - px - bw;
                    } else if ((transform & 0x2000) != 0) {
                        sx = py;
                        sy = px;
                    } else if ((transform & 0x4000) != 0) {
                        sx = imgH - py - bh;
                        sy = imgW - px - bw;
                    }
                    transform |= rotation;
                }
            } else {
                if ((transform & 0x2000) != 0) {
                    sx = imgW - sx - w;
                }
                if ((transform & 0x4000) != 0) {
                    sy = imgH - sy - h;
                }
            }
            DirectUtils.getDirectGraphics(g).drawImage(image, x - sx, y - sy, 0, transform);
        }
    }

    /**
     * Unrotated variant used by paint: clips through clipPart, then mirrors the source origin for
     * each flip bit before drawing.
     */
    private static void drawImagePartDirect(boolean offscreen, Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        clipPart(offscreen, g, x, y, w, h);
        if (transform == 0) {
            g.drawImage(image, x - sx, y - sy, 0);
        } else {
            if ((transform & 0x2000) != 0) {
                sx = image.getWidth() - sx - w;
            }
            if ((transform & 0x4000) != 0) {
                sy = image.getHeight() - sy - h;
            }
            DirectUtils.getDirectGraphics(g).drawImage(image, x - sx, y - sy, 0, transform);
        }
    }

    /**
     * Same as drawImagePartDirect but clips through clipPartAlt; paint uses it when altClip is
     * set.
     */
    private static void drawImagePartDirectAlt(boolean offscreen, Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        clipPartAlt(offscreen, g, x, y, w, h);
        if (transform == 0) {
            g.drawImage(image, x - sx, y - sy, 0);
        } else {
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            if ((transform & 0x2000) != 0) {
                sx = imgW - sx - w;
            }
            if ((transform & 0x4000) != 0) {
                sy = imgH - sy - h;
            }
            DirectUtils.getDirectGraphics(g).drawImage(image, x - sx, y - sy, 0, transform);
        }
    }
    // ── Load / unload ─────────────────────────────────────────────────────

    public static void loadSprites(int[] ids) {
        // Loads the sprites whose indices appear in ids and are not yet loaded, leaving all others
        // untouched. Frame data comes from one resource and part headers from dataStream; each
        // sprite not read is skipped in both by its recorded size so the next record starts at the
        // right place. Any exception ends loading silently with whatever was read so far.
        try {
            DataInputStream dis = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
            // The link id list is only skipped here; loadMask is the one that stores it into
            // linkedIds.
            byte linkCount = GameCanvas.readByte(dis);
            dis.skipBytes(linkCount);

            // Read total sprite count
            int totalSprites = GameCanvas.readInt(dis);
            // totalSprites + 1 offsets let the size of record i be computed as spriteOffsets[i +
            // 1] - spriteOffsets[i].
            int[] spriteOffsets = new int[totalSprites + 1];
            for (int i = 0; i < totalSprites + 1; i++) {
                spriteOffsets[i] = GameCanvas.readInt(dis);
            }

            // The array is created once and kept across calls, so sprites loaded earlier stay in
            // place.
            if (sprites == null) {
                sprites = new Sprite2[totalSprites];
            }

            // Must come before the loop, because readHeader and skipSprite read the stream it
            // opens.
            open();
            for (int i = 0; i < totalSprites; i++) {
                boolean skip = true;
                for (int j = 0; j < ids.length; j++) {
                    // A sprite that is already loaded is not read again and is skipped like one
                    // that was not asked for; a duplicate id in ids changes nothing.
                    if (i == ids[j] && sprites[i] == null) {
                        final Sprite2 spr = new Sprite2();
                        sprites[i] = spr;
                        sprites[i].spriteId = (short) i;
                        // readSprite consumes this sprite's record from dis and readHeader its
                        // header from dataStream; both must run to keep the two streams aligned.
                        sprites[i].readSprite(dis);
                        sprites[i].readHeader();
                        registerSprite(sprites[i], i);
                        skip = false;
                        break;
                    }
                }
                if (skip) {
                    dis.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
                    skipSprite(i);
                }
            }
            dis.close();

            // The image size table follows the last sprite header in dataStream, so it can be read
            // only after every header has been read or skipped.
            readFrameOffsets();
            GameCanvas.openImageStream("/ad.hy");
            for (int i = 0; i < sprites.length; i++) {
                boolean skipFrame = true;
                for (int j = 0; j < ids.length; j++) {
                    // An image slot already filled for another sprite is not loaded a second time.
                    if (i == ids[j] && images[sprites[i].imageIndex] == null) {
                        sprites[i].loadImage();
                        skipFrame = false;
                        break;
                    }
                }
                if (skipFrame) {
                    // Skips this sprite's image record in dataStream and its image in the image
                    // stream, keeping both in step with the sprite index.
                    dataStream.skip(frameOffsets[i + 1] - frameOffsets[i]);
                    GameCanvas.skipImage();
                }
            }
            GameCanvas.closeImageStream();
            close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops one sprite and frees any image slot left with no loaded user.
     */
    public static void unloadSprite(int id) {
        if (sprites[id] != null) {
            sprites[id].release();
            sprites[id] = null;
        }
        releaseUnusedImages();
    }

    /**
     * Releases each loaded sprite whose bit is set in the mask; loadMask passes ~keepMask, so
     * these are the sprites being dropped. Java uses only the low six bits of i in 1L << i, so
     * index 64 reuses bit 0. The collection request and short sleep come before new images are
     * loaded.
     */
    private static void unloadIfNeeded(int totalCount, long keepMask) {
        for (int i = 0; i < totalCount; i++) {
            if ((1L << i & keepMask) != 0 && sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        releaseUnusedImages();
        System.gc();
        GameCanvas.sleepMillis(100);
    }

    /** Loads the sprites whose bit is set in keepMask and releases all others. */
    public static void loadMask(long keepMask) {
        // Example: keepMask 0b11000 keeps sprites 3 and 4 and drops every other loaded sprite.
        // Unlike loadSprites, this stores the link ids into linkedIds, frees unwanted sprites
        // before reading so their images can go first, and fills the image of every loaded sprite
        // through loadVisible.
        try {
            DataInputStream dis = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
            byte linkCount = GameCanvas.readByte(dis);
            linkedIds = new byte[linkCount];
            for (int i = 0; i < linkCount; i++) {
                linkedIds[i] = GameCanvas.readByte(dis);
            }
            int totalCount = GameCanvas.readInt(dis);
            int[] spriteOffsets = new int[totalCount + 1];
            for (int i = 0; i < totalCount + 1; i++) {
                spriteOffsets[i] = GameCanvas.readInt(dis);
            }
            if (sprites == null) {
                sprites = new Sprite2[totalCount];
            }

            unloadIfNeeded(totalCount, ~keepMask);

            open();
            for (int i = 0; i < totalCount; i++) {
                // Three cases per sprite: not kept (skip both records and release it), kept but
                // absent (read it), kept and present (skip, keep the loaded copy).
                if ((1L << i & keepMask) == 0) {
                    dis.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
                    skipSprite(i);
                    if (sprites[i] != null) {
                        sprites[i].release();
                        sprites[i] = null;
                    }
                } else if (sprites[i] == null) {
                    final Sprite2 spr = new Sprite2();
                    sprites[i] = spr;
                    sprites[i].spriteId = (short) i;
                    sprites[i].readSprite(dis);
                    sprites[i].readHeader();
                    registerSprite(sprites[i], i);
                } else {
                    dis.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
                    skipSprite(i);
                }
            }
            dis.close();
            // Clears slots whose counts reached 0 during the loop before loadVisible fills the
            // missing images.
            releaseUnusedImages();
            readFrameOffsets();
            GameCanvas.openImageStream("/ad.hy");
            loadVisible();
            GameCanvas.closeImageStream();
            close();
        } catch (Exception e) {
        }
    }

    /**
     * Hands a freshly loaded sprite to the GameCanvas objects bound to fixed sprite indices,
     * restarting an action where setAction is called; activeSprite may be null and is then left
     * alone. Every index is stored in sprites.
     */
    private static void registerSprite(final Sprite2 spr, int i) {
        if (i == 3) {
            GameCanvas.uiSprite.sprite = spr;
            GameCanvas.uiSprite.spriteId = spr.spriteId;
            GameCanvas.uiSprite.setAction(2, true);
            GameCanvas.menuSprite.sprite = spr;
            GameCanvas.menuSprite.spriteId = spr.spriteId;
        } else if (i == 4) {
            GameCanvas.backgroundMap.sprite = spr;
            GameCanvas.backgroundMap.spriteId = spr.spriteId;
        } else if (i == 41) {
            GameCanvas.frontSprite.sprite = spr;
            GameCanvas.frontSprite.spriteId = spr.spriteId;
            GameCanvas.backSprite.sprite = spr;
            GameCanvas.backSprite.spriteId = spr.spriteId;
            GameCanvas.effectSprite.sprite = spr;
            GameCanvas.effectSprite.spriteId = spr.spriteId;
        } else if (i == 42) {
            GameCanvas.sideSprite.sprite = spr;
            GameCanvas.sideSprite.spriteId = spr.spriteId;
        } else if (i == 44) {
            if (GameCanvas.activeSprite != null) {
                GameCanvas.activeSprite.sprite = spr;
                GameCanvas.activeSprite.spriteId = spr.spriteId;
                GameCanvas.activeSprite.setAction(0, true);
            }
        } else if (i == 45) {
            GameCanvas.ambientSprite.sprite = spr;
            GameCanvas.ambientSprite.spriteId = spr.spriteId;
            GameCanvas.ambientSprite.setAction(0, true);
        }
        sprites[i] = spr;
    }

    /**
     * Reads one sprite's frames and actions from the sprite resource. Example: a frame with 2
     * parts takes (2 + 2) * 4 = 16 shorts, parts in slots 0 to 7 and the two boxes in slots 8 to
     * 15.
     */
    private void readSprite(DataInputStream dis) throws Exception {
        int flags = GameCanvas.readUnsignedByte(dis);
        wideIndices = (flags & 1) != 0;
        wideOffsets = (flags & 2) != 0;
        wideFrameIds = (flags & 4) != 0;

        short frameCount;
        // More than 256 frames force wideFrameIds so that getCellValue keeps 10 bits of frame id.
        if ((frameCount = GameCanvas.readPackedUShort(dis)) > 256) {
            wideFrameIds = true;
        }

        frames = new short[frameCount][];
        frameLinks = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int partCount = GameCanvas.readUnsignedByte(dis);
            frames[i] = new short[(partCount + 2) * 4];
            frameLinks[i] = new byte[partCount];
            for (int j = 0; j < partCount; j++) {
                if (wideIndices) {
                    frames[i][j * 4] = GameCanvas.readPackedUShort(dis);
                } else {
                    frames[i][j * 4] = (short) GameCanvas.readUnsignedByte(dis);
                }
                frameLinks[i][j] = GameCanvas.readByte(dis);
                // Slot 1 holds the part's flag byte: bit 0 flips X, bit 1 flips Y and bit 2 draws
                // the part rotated, as used in paintFrame.
                frames[i][j * 4 + 1] = (short) GameCanvas.readUnsignedByte(dis);
                if (wideOffsets) {
                    frames[i][j * 4 + 2] = GameCanvas.readShort(dis);
                    frames[i][j * 4 + 3] = GameCanvas.readShort(dis);
                } else {
                    // Without wideOffsets the offsets are signed bytes, ranging from -128 to 127.
                    frames[i][j * 4 + 2] = GameCanvas.readByte(dis);
                    frames[i][j * 4 + 3] = GameCanvas.readByte(dis);
                }
            }
            // Two trailing groups of four shorts: the data later returned by collisionBox and
            // attackBox.
            for (int j = partCount; j < partCount + 2; j++) {
                frames[i][j * 4] = GameCanvas.readShort(dis);
                frames[i][j * 4 + 1] = GameCanvas.readShort(dis);
                frames[i][j * 4 + 2] = GameCanvas.readShort(dis);
                frames[i][j * 4 + 3] = GameCanvas.readShort(dis);
            }
        }

        short actionCount = GameCanvas.readPackedUShort(dis);
        cells = new short[actionCount][];
        int cellCount;
        for (int i = 0; i < actionCount; i++) {
            cellCount = GameCanvas.readUnsignedByte(dis);
            cells[i] = new short[cellCount];
            for (int j = 0; j < cellCount; j++) {
                // Each cell is stored as an int, but only its low 16 bits are kept in the short.
                cells[i][j] = (short) GameCanvas.readInt(dis);
            }
        }
    }

    /**
     * Opens the part resource and reads its offset table, closing any stream still open first;
     * offsetCount + 1 entries give each header's size by difference.
     */
    private static void open() {
        if (dataStream != null) {
            close();
        }
        dataStream = new DataInputStream("/gf.hy".getClass().getResourceAsStream("/gf.hy"));
        try {
            offsetCount = GameCanvas.readPackedUShort(dataStream);
            offsets = new int[offsetCount + 1];
            for (int i = 0; i < offsetCount + 1; i++) {
                offsets[i] = GameCanvas.readInt(dataStream);
            }
        } catch (Exception e) {
        }
    }

    private static void close() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (IOException e) {
        }
    }

    /**
     * Advances dataStream past the header of sprite id, using the table read by open().
     */
    private static void skipSprite(int id) {
        try {
            dataStream.skip(offsets[id + 1] - offsets[id]);
        } catch (IOException e) {
        }
    }

    /**
     * Reads the image record size table from the current dataStream position, which lies after the
     * last sprite header.
     */
    private static void readFrameOffsets() {
        try {
            int frameOffCount = GameCanvas.readPackedUShort(dataStream);
            frameOffsets = new int[frameOffCount + 1];
            for (int i = 0; i < frameOffCount + 1; i++) {
                frameOffsets[i] = GameCanvas.readInt(dataStream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the image of each loaded sprite whose slot is still empty and skips the image data of
     * every other index, one record per sprite, so both image streams advance in sprite order.
     */
    private static void loadVisible() {
        try {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && images[sprites[i].imageIndex] == null) {
                    sprites[i].loadImage();
                } else {
                    dataStream.skip(frameOffsets[i + 1] - frameOffsets[i]);
                    GameCanvas.skipImage();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the image record at the current dataStream position; for kind 0 the image itself comes
     * from GameCanvas.readImage into the shared slot. Every kind ends by skipping one trailing
     * byte.
     */
    private void loadImage() {
        try {
            if (kind == 0) {
                String path = "/a" + dataStream.readUTF();
                Image image = null;
                if (images[imageIndex] != null) {
                    images[imageIndex] = image;
                }
                images[imageIndex] = GameCanvas.readImage();
                images[imageIndex].getWidth();
                images[imageIndex].getHeight();
            }
            dataStream.skip(1L);
        } catch (Exception e) {
        }
    }

    /**
     * Reads this sprite's kind, image slot and part table from dataStream; kind 0 adds one
     * reference to its image slot, which release later removes.
     */
    private void readHeader() {
        try {
            DataInputStream dis = dataStream;
            kind = (byte) GameCanvas.readUnsignedByte(dis);
            dis.skip(1L);
            imageIndex = (short) GameCanvas.readUnsignedByte(dis);
            if (kind == 0) {
                shortCoords = (GameCanvas.readUnsignedByte(dis) & 1) != 0;
                imageRefCounts[imageIndex]++;
            }
            hasOffsets = (byte) GameCanvas.readUnsignedByte(dis) != 0;
            short partCount = GameCanvas.readPackedUShort(dis);
            if (kind == 0) {
                // Kind 0 keeps four values per part and other kinds two, matching the reads in the
                // loop below.
                parts = new short[partCount * 4];
            } else {
                parts = new short[partCount * 2];
            }
            if (hasOffsets) {
                partOffsets = new byte[partCount * 2];
            }
            for (int i = 0; i < partCount; i++) {
                if (kind == 0) {
                    if (shortCoords) {
                        parts[i * 4 + 0] = GameCanvas.readPackedUShort(dis);
                        parts[i * 4 + 1] = GameCanvas.readPackedUShort(dis);
                    } else {
                        parts[i * 4 + 0] = (short) GameCanvas.readUnsignedByte(dis);
                        parts[i * 4 + 1] = (short) GameCanvas.readUnsignedByte(dis);
                    }
                    parts[i * 4 + 2] = (short) GameCanvas.readUnsignedByte(dis);
                    parts[i * 4 + 3] = (short) GameCanvas.readUnsignedByte(dis);
                } else {
                    parts[i * 2 + 0] = (short) GameCanvas.readUnsignedByte(dis);
                    parts[i * 2 + 1] = (short) GameCanvas.readUnsignedByte(dis);
                }
                if (hasOffsets) {
                    // Offsets are read unsigned but stored as signed bytes, so 255 becomes -1 and
                    // 200 becomes -56.
                    partOffsets[i * 2 + 0] = (byte) GameCanvas.readUnsignedByte(dis);
                    partOffsets[i * 2 + 1] = (byte) GameCanvas.readUnsignedByte(dis);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops this sprite's tables and its image reference; the image itself is freed only by
     * releaseUnusedImages once the slot's count reaches 0.
     */
    private void release() {
        if (kind == 0) {
            imageRefCounts[imageIndex]--;
        }
        parts = null;
        frames = null;
        cells = null;
    }

    /**
     * Releases every sprite, then the sprite array, unreferenced image slots and the stream
     * tables; the next load builds them again.
     */
    public static void clearSprites() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
        sprites = null;
        releaseUnusedImages();
        dataStream = null;
        offsets = null;
        frameOffsets = null;
    }

    /**
     * Every slot whose count is 0 is cleared, including slots that were never filled.
     */
    private static void releaseUnusedImages() {
        for (int i = 0; i < images.length; i++) {
            if (imageRefCounts[i] == 0) {
                images[i] = null;
            }
        }
    }

    // ── Paint routines ────────────────────────────────────────────────────
    public final void paint(Graphics g, int x, int y, boolean flipX, boolean flipY,
            int frameIndex, boolean altClip) {
        // Draws frame frameIndex anchored at (x, y) from this sprite's own parts only, ignoring
        // links, rotation bits and offsets. Flipping the sprite mirrors each part's offset about
        // the anchor, and each part XORs in its own flip bits. Only kind 0 sprites draw, and parts
        // wholly outside 0..240 by 0..320 are skipped.
        short[] frameData = frames[frameIndex];
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;
        // The last 8 shorts hold the two boxes, not parts, so the loop stops before them.
        int end = frameData.length - 8;
        for (int i = 0; i < end; i += 4) {
            int partIndex = frameData[i] & indexMask;
            int refIndex = frameData[i + 1] & indexMask;
            int drawX = x;
            int drawY = y;
            if (kind == 0) {
                srcX = parts[partIndex << 2] & valueMask;
                srcY = parts[(partIndex << 2) + 1] & valueMask;
                srcW = parts[(partIndex << 2) + 2] & valueMask;
                srcH = parts[(partIndex << 2) + 3] & valueMask;
            }
            if (flipX) {
                drawX -= frameData[i + 2];
            } else {
                drawX += frameData[i + 2];
            }
            if (flipY) {
                drawY -= frameData[i + 3];
            } else {
                drawY += frameData[i + 3];
            }
            // A part flipped on its own inside a flipped sprite ends up unflipped, since the two
            // bits are combined by XOR.
            boolean flipPartX = flipX ^ (refIndex & 1) != 0;
            boolean flipPartY = flipY ^ (refIndex & 2) != 0;
            // A flipped part is anchored at its far edge, so it shifts back by its size; drawX 100
            // with width 16 starts the part at 84.
            if (flipPartX) {
                drawX -= srcW;
            }
            if (flipPartY) {
                drawY -= srcH;
            }
            if (drawX + srcW >= 0 && drawX < 240 && drawY + srcH >= 0 && drawY < 320 && kind == 0) {
                if (altClip) {
                    // offscreen is passed as true, so each part's clip replaces the previous one
                    // and nothing needs restoring.
                    drawImagePartDirectAlt(true, g, images[imageIndex], srcX, srcY, srcW, srcH,
                            flagBits(flipPartX, flipPartY), drawX, drawY);
                } else {
                    drawImagePartDirect(true, g, images[imageIndex], srcX, srcY, srcW, srcH,
                            flagBits(flipPartX, flipPartY), drawX, drawY);
                }
            }
        }
    }

    public static void resetClip() {
        // Marks pendingClip as holding no recorded part.
        pendingClip[0] = -1;
        pendingClip[1] = -1;
        pendingClip[2] = -1;
        pendingClip[3] = -1;
    }

    private static void setClipArgs(int index, int x, int y, boolean flipX, boolean flipY) {
        // Packs the flips as bit 0 for X and bit 1 for Y; a Y flip alone gives 2, both give 3.
        pendingClip[0] = (short) index;
        pendingClip[1] = (short) x;
        pendingClip[2] = (short) y;
        pendingClip[3] = (short) ((flipX ? 1 : 0) | (flipY ? 1 : 0) << 1);
    }

    /**
     * Draws a frame whose parts may come from linked sprites; fallbackLink (or -1)
     * selects the link table entry used when a part's own link is not available.
     */
    public final void paintFrame(boolean offscreen, int fallbackLink, Graphics g, int x, int y,
            boolean flipX, boolean flipY, int frameIndex, boolean altClip) {
        // Unlike paint, each part may come from a linked sprite's parts and image, may be rotated
        // by flag bit 2, and may be moved by per-part offsets; when offscreen is false the clip is
        // restored after each drawn part.
        short[] frameData = frames[frameIndex];
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;
        int end = frameData.length - 8;
        boolean clipDirty = false;
        for (int i = 0; i < end; i += 4) {
            // The clip is saved before each part because, when offscreen is false, the clip
            // helpers intersect with it and would otherwise narrow it part by part.
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            int clipX = g.getClipX();
            int partIndex = frameData[i] & indexMask;
            int refIndex = frameData[i + 1] & indexMask;
            Sprite2 target = this;
            short[] srcParts;
            Image image;
            byte linkId;
            // A link of 0 or more means the part comes from another sprite; such parts are drawn
            // only while Player2.weaponEquipped is set.
            if ((linkId = frameLinks[frameIndex][i >> 2]) > -1) {
                if (!Player2.weaponEquipped) {
                    continue;
                }
                byte resolvedId;
                // When the linked bank's second entry is not 1, the part is taken from
                // fallbackLink's bank instead, provided one was given and that bank's second entry
                // is not 1; otherwise the part is dropped. The fallback case is recorded in
                // pendingClip below.
                if (GameCanvas.weaponBanks[linkId][1] != 1) {
                    if (fallbackLink == -1 || GameCanvas.weaponBanks[fallbackLink][1] == 1) {
                        continue;
                    }
                    resolvedId = GameCanvas.weaponBanks[fallbackLink][0];
                    clipDirty = true;
                } else {
                    resolvedId = linkId;
                }
                // linkedIds turns the resolved id into a sprite index, so loadMask must have
                // filled linkedIds and loaded that sprite.
                target = sprites[linkedIds[resolvedId]];
                srcParts = target.parts;
                image = images[target.imageIndex];
            } else {
                srcParts = parts;
                image = images[imageIndex];
            }
            int drawX = x;
            int drawY = y;
            if (target.kind == 0) {
                srcX = srcParts[partIndex << 2] & valueMask;
                srcY = srcParts[(partIndex << 2) + 1] & valueMask;
                srcW = srcParts[(partIndex << 2) + 2] & valueMask;
                srcH = srcParts[(partIndex << 2) + 3] & valueMask;
            }
            if (flipX) {
                drawX -= frameData[i + 2];
            } else {
                drawX += frameData[i + 2];
            }
            if (flipY) {
                drawY -= frameData[i + 3];
            } else {
                drawY += frameData[i + 3];
            }
            boolean flipPartX = flipX ^ (refIndex & 1) != 0;
            boolean flipPartY = flipY ^ (refIndex & 2) != 0;
            // Flag bit 2 draws the part rotated, which swaps the roles of width and height and of
            // the two offsets.
            boolean swapOffsets = (refIndex & 4) != 0;
            // Only the part that switched to the fallback is recorded, and the flag is cleared at
            // once.
            if (clipDirty) {
                clipDirty = false;
                setClipArgs(partIndex, drawX, drawY, flipPartX, flipPartY);
            }
            // Offsets move a linked part against its facing: subtracted when unflipped, added when
            // flipped. Example: offsetX 3 with no flip moves drawX from 100 to 97.
            if (linkId != -1 && target.hasOffsets) {
                byte offsetX = target.partOffsets[partIndex << 1];
                byte offsetY = target.partOffsets[(partIndex << 1) + 1];
                // For a rotated part the x offset moves it vertically and the y offset
                // horizontally, with signs chosen by the flip combination.
                if (swapOffsets) {
                    if (flipPartX && flipPartY) {
                        drawX -= offsetY;
                        drawY += offsetX;
                    } else if (flipPartX) {
                        drawX -= offsetY;
                        drawY -= offsetX;
                    } else if (flipPartY) {
                        drawX += offsetY;
                        drawY += offsetX;
                    } else {
                        drawX += offsetY;
                        drawY -= offsetX;
                    }
                } else {
                    if (flipPartX) {
                        drawX += offsetX;
                    } else {
                        drawX -= offsetX;
                    }
                    if (flipPartY) {
                        drawY += offsetY;
                    } else {
                        drawY -= offsetY;
                    }
                }
            }
            // A rotated part's drawn size is its source size turned a quarter, so width and height
            // swap before the bounds test and clip; the flip shift then follows the rotated
            // layout.
            if (swapOffsets) {
                int tmp = srcW;
                srcW = srcH;
                srcH = tmp;
                if (flipPartX && flipPartY) {
                    drawY -= tmp;
                } else if (!flipPartX) {
                    if (flipPartY) {
                        drawX -= srcW;
                        drawY -= srcH;
                    } else {
                        drawX -= srcW;
                    }
                }
            } else {
                if (flipPartX) {
                    drawX -= srcW;
                }
                if (flipPartY) {
                    drawY -= srcH;
                }
            }
            // Parts wholly outside the 240×320 area are neither drawn nor clip-restored, since
            // they never changed the clip.
            if (drawX + srcW >= 0 && drawX < 240 && drawY + srcH >= 0 && drawY < 320) {
                if (target.kind == 0) {
                    if (altClip) {
                        drawImagePartAlt(offscreen, g, image, srcX, srcY, srcW, srcH,
                                flagBits(flipPartX, flipPartY), swapOffsets, drawX, drawY);
                    } else {
                        drawImagePart(offscreen, g, image, srcX, srcY, srcW, srcH,
                                flagBits(flipPartX, flipPartY), swapOffsets, drawX, drawY);
                    }
                }
                // Restores the clip that the helper intersected; with offscreen set the next
                // part's setClip replaces it anyway.
                if (!offscreen) {
                    g.setClip(clipX, clipY, clipW, clipH);
                }
            }
        }
    }

    /** Rotation to combine with a flip transform: 270 when any flip bit is set, else 90. */
    private static int rotationFor(int transform) {
        boolean flipX = (transform & 0x2000) != 0;
        boolean flipY = (transform & 0x4000) != 0;
        if (flipX && flipY) {
            return 270;
        }
        if (flipY) {
            return 270;
        }
        if (flipX) {
            return 270;
        }
        return 90;
    }

    /**
     * Returns DirectGraphics flip bits: 0x2000 (8192) for X, 0x4000 (16384) for Y, and both
     * (24576) together.
     */
    public static int flagBits(boolean flipX, boolean flipY) {
        if (!flipX) {
            return flipY ? 16384 : 0;
        }
        return flipY ? 24576 : 8192;
    }

    // ── Data access ───────────────────────────────────────────────────────
    public final int getCellSpan(int action, int cell) {
        // Takes the top six bits of the unsigned cell and doubles them; cell 0x0C05 gives 3 * 2 =
        // 6.
        return ((cells[action][cell] & 0xFFFF) >> 10) << 1;
    }

    public final int getCellValue(int action, int cell) {
        // Keeps the low 10 bits with wideFrameIds and the low 8 otherwise; cell 0x0C05 gives 5
        // either way.
        return cells[action][cell] & (wideFrameIds ? 1023 : 255);
    }

    public final int getCellCount(int action) {
        return cells[action].length;
    }

    public final int getTotalSpan(int action) {
        // Sum of getCellSpan over all of the action's cells; an action with no cells gives 0.
        int count = getCellCount(action);
        int span = 0;
        for (int j = 0; j < count; j++) {
            span += getCellSpan(action, j);
        }
        return span;
    }

    /**
     * Shared result buffer: each collisionBox call overwrites the array returned by the previous
     * one, so a caller that keeps a box must copy it.
     */
    private static short[] collisionBoxBuf = new short[4];
    private static int frameLength = 0;

    public final short[] collisionBox(int frameIndex) {
        // Copies slots length - 8 to length - 5, the first trailing group written by readSprite.
        frameLength = frames[frameIndex].length;
        int i = frameLength - 8;
        int idx = 0;
        while (i < frameLength - 4) {
            collisionBoxBuf[idx] = frames[frameIndex][i];
            i++;
            idx++;
        }
        return collisionBoxBuf;
    }

    /**
     * Shared like collisionBoxBuf: each attackBox call overwrites the previous result.
     */
    private static short[] attackBoxBuf = new short[4];

    public final short[] attackBox(int frameIndex) {
        frameLength = frames[frameIndex].length;
        // Copies the last four slots of the frame, the second trailing group.
        int i = frameLength - 4;
        int idx = 0;
        while (i < frameLength) {
            attackBoxBuf[idx] = frames[frameIndex][i];
            i++;
            idx++;
        }
        return attackBoxBuf;
    }
}
