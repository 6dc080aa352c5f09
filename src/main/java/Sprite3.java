/*
 * Loads the entities placed in one room from the "/sc.hy" resource, decides which start disabled
 * and which run scripts, and then animates and draws them. loadFromResource reads a version byte
 * and a timestamp, then readEntries fills the static sprites array with one entry per record,
 * using readHeader for each, and collects the scripted entries into activeIndices. linkSprites
 * must run next, because update, drawing, setAction and advanceFrame all go through each entry's
 * Sprite2 graphic. Each frame, update tests each entry against a 240 by 320 view, updateAll steps
 * the animations, and drawSorted paints an entry together with anything attached to it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite3
        extends Renderable {
    public static short count;
    public static Sprite3[] sprites;
    public short index;
    public short typeId;
    public Fighter fighter;
    public short spriteId;
    public boolean canHit;
    public short boundLeft;
    public short boundTop;
    public short boundRight;
    public short boundBottom;
    public short[] data;
    public boolean moving;
    public boolean passive;
    public short overlayIndex;
    public short linkedIndex;
    /**
     * Minus one means no timeout. Minus two disables the entry after one full pass of its action.
     * A positive value is a duration compared against gameTime minus startTime.
     */
    public long timeout;
    public long startTime;
    public byte speed;
    public static byte formatVersion;
    public static long timeStamp;
    public static int fallbackLink;
    public byte layer;
    public short actionId;
    public short prevActionId;
    public short frameIndex;
    public short frameTick;
    public boolean flipX;
    public boolean flipY;
    public boolean isTrigger;
    public boolean nextTutorial;
    public boolean disabled;
    public boolean locked;
    public byte faction;
    public int posX;
    public int posY;
    public boolean hasScript;
    public boolean drawDisabled;
    public boolean moveDone;

    /**
     * Any read error is swallowed. An error partway through leaves sprites holding null slots, and
     * updateAll skips those slots.
     */
    public static void loadFromResource(int resourceId) {
        try {
            DataInputStream dataInputStream = new DataInputStream("/sc.hy".getClass().getResourceAsStream("/sc.hy"));
            // This must come before the version and timestamp reads, which follow it in the
            // stream.
            GameCanvas.readOffsetSpan(dataInputStream, resourceId);
            formatVersion = GameCanvas.readByte(dataInputStream);
            timeStamp = GameCanvas.readLong(dataInputStream);
            Sprite3.readEntries(dataInputStream);
            dataInputStream.close();
        } catch (Exception e) {
        }
    }

    private static void readEntries(DataInputStream dataInputStream) throws Exception {
        Sprite3.count = GameCanvas.readShort(dataInputStream);
        Sprite3.sprites = new Sprite3[count];
        Sprite3.spareSprites = new Sprite3[count];
        GameCanvas.candidateX = new short[count];
        // Both bounds are set to the full count, so updateAll walks every entry.
        Player2.actorStart = count;
        Player2.actorEnd = count;
        short[] activeList = new short[count];
        activeCount = 0;
        for (int index = 0; index < count; ++index) {
            Sprite3 entry = new Sprite3();
            Sprite3.sprites[index] = entry;
            entry.index = (short) index;
            entry.readHeader(dataInputStream);
            // When several enabled entries have type 0, the last one read wins.
            if (entry.typeId == 0 && !entry.disabled) {
                Player2.spriteIndex = index;
            }
            // Only the first record can request a scripted start, with its start parameter in
            // data[1].
            if (index == 0 && entry.data != null && entry.data[0] == 1000) {
                GameCanvas.scriptedStart = true;
                GameCanvas.respawnRoom = GameCanvas.roomIndex;
                GameCanvas.startParam = entry.data[1];
            }
            // only entries with a script are collected into activeIndices
            if (!entry.hasScript) continue;
            // Code 40 runs two checks in order. A finished task enables the entry, but a -1 in
            // specialIds then disables it again, so the second check wins.
            if (entry.data != null && entry.data[0] == 40) {
                if (entry.data[1] > -1 && GameCanvas.player.indexOfDoneTask(Player2.taskIdOf(entry.data[1])) > -1) {
                    entry.disabled = false;
                }
                if (entry.data[2] > -1 && ItemData.specialIds[entry.data[2]] == -1) {
                    entry.disabled = true;
                }
            }
            if (entry.data != null && entry.data[0] == 0) {
                if (entry.data[3] > -1 && GameCanvas.player.hasEquipId(entry.data[3])) {
                    entry.disabled = true;
                }
                if (entry.data[3] > -1 && !ItemData.hasExclusive(0, GameCanvas.roomIndex, entry.data[3])) {
                    entry.disabled = true;
                }
            }
            if (entry.data != null && entry.data[0] == 2 && entry.data[3] > -1 && !ItemData.hasExclusive(2, GameCanvas.roomIndex, entry.data[3])) {
                entry.disabled = true;
            }
            // Code 6 toggles the loaded state. An entry with flag 0x20 set starts disabled, and a
            // finished task in data[6] flips it to enabled.
            if (entry.data != null && entry.data[0] == 17) {
                entry.kind = 2;
            } else if (entry.data != null && entry.data[0] == 6) {
                if (entry.data[6] > -1 && GameCanvas.player.indexOfDoneTask(Player2.taskIdOf(entry.data[6])) > -1) {
                    entry.disabled = !entry.disabled;
                }
            }
            // activeList has count slots and each index is added at most once, so activeCount
            // cannot overrun it.
            activeList[activeCount] = (short) index;
            ++activeCount;
        }
        // This copies the list into an array trimmed to the number of scripted entries.
        activeIndices = new short[activeCount];
        System.arraycopy(activeList, 0, activeIndices, 0, activeCount);
    }

    /**
     * With actorEnd at zero, updateAll touches no entries after this, even though sprites is null.
     */
    public static void clearAll() {
        Sprite3.count = 0;
        Sprite3.sprites = null;
        Sprite3.spareSprites = null;
        activeCount = 0;
        Sprite3.activeIndices = null;
        Player2.partnerSlot = 0;
        Player2.actorStart = 0;
        Player2.actorEnd = 0;
        Player2.playerSlot = 0;
        GameCanvas.candidateX = null;
        GameCanvas.candidateCount = 0;
    }

    /**
     * The stream order is fixed: type, sprite id, action, flags, position, four bounds, then the
     * data block.
     */
    private void readHeader(DataInputStream dataInputStream) throws Exception {
        this.typeId = (short) GameCanvas.readUnsignedShort(dataInputStream);
        this.spriteId = (short) GameCanvas.readUnsignedShort(dataInputStream);
        this.actionId = GameCanvas.readShort(dataInputStream);
        if (this.spriteId == 2) {
            // When several entries match, the last one read sets the slot. The same holds for
            // playerSlot below.
            Player2.partnerSlot = this.index;
        }
        if (this.typeId == 43) {
            Player2.playerSlot = this.index;
        }
        // packed flag bits
        short flags = GameCanvas.readShort(dataInputStream);
        this.flipX = (flags & 1) != 0;
        this.flipY = (flags & 2) != 0;
        this.nextTutorial = (flags & 4) != 0;
        this.isTrigger = (flags & 8) != 0;
        this.passive = (flags & 0x10) != 0;
        this.disabled = (flags & 0x20) != 0;
        this.locked = (flags & 0x40) != 0;
        this.hasScript = (flags & 0x80) != 0;
        // Every entry starts in faction 3, whatever the record holds.
        this.faction = 3;
        this.posX = GameCanvas.readPackedShort(dataInputStream);
        this.posY = GameCanvas.readPackedShort(dataInputStream);
        this.boundLeft = GameCanvas.readPackedShort(dataInputStream);
        this.boundTop = GameCanvas.readPackedShort(dataInputStream);
        this.boundRight = GameCanvas.readPackedShort(dataInputStream);
        this.boundBottom = GameCanvas.readPackedShort(dataInputStream);
        // The length is halved to give the number of values, so 6 gives three values and an odd 5
        // gives two.
        int length = GameCanvas.readUnsignedShort(dataInputStream);
        if (length > 0) {
            int valueCount = length >> 1;
            this.data = new short[valueCount];
            for (int i = 0; i < valueCount; ++i) {
                this.data[i] = GameCanvas.readPackedShort(dataInputStream);
            }
        } else {
            // The length is unsigned, so this branch only sees zero. data then stays null, which
            // is why readEntries checks for null.
            dataInputStream.skip(length);
        }
    }

    /**
     * spriteId indexes Sprite2.sprites, so Sprite2 must be loaded before this call.
     */
    public static void linkSprites() {
        for (int index = 0; index < Sprite3.count; ++index) {
            Sprite3.sprites[index].sprite = Sprite2.sprites[Sprite3.sprites[index].spriteId];
        }
    }

    public final void update(int viewX, int viewY) {
        // Visibility requires the entry to be enabled or drawDisabled, and its position-offset
        // bounds to overlap the view. For example, posX 300 with bounds -20 to 20 against viewX
        // 100 spans 280 to 320, which overlaps 100 to 340.
        this.visible = !this.disabled || this.drawDisabled ? this.posX + boundRight >= viewX && posX + this.boundLeft <= viewX + 240 && posY + boundBottom >= viewY && posY + this.boundTop <= viewY + 320 : false;
    }

    public final void deactivate() {
        // This only ever sets visibility on. It never clears visibility or changes disabled.
        if (this.hasScript && !this.passive) {
            this.visible = true;
        }
    }

    public final int getDepth() {
        // posY serves as the sort key, so lower entries draw over higher ones.
        return this.posY;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final boolean isDepthFirst() {
        return this.passive;
    }

    /**
     * x and y are used as screen coordinates as given, unlike drawImmediate, which subtracts the
     * view origin. The last parameter is ignored.
     */
    public final void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frameId, int discarded) {
        this.sprite.paintFrame(true, fallbackLink, graphics, x, y, flipX, flipY, frameId, false);
    }

    public static void updateAll() {
        // Nothing advances unless the game is idle.
        if (!GameCanvas.isIdle()) {
            return;
        }
        for (int index = 0; index < Player2.actorEnd; ++index) {
            Sprite3 element = sprites[index];
            if (element == null || element.kind == 5 || element.disabled) continue;
            element.advanceFrame();
            if (element.overlayIndex < 0) continue;
            Combatant unit = GameCanvas.enemyUnits[element.overlayIndex];
            if (unit.effectFrames == null || unit.effectHidden) continue;
            // Idle is checked again because advancing the entry may have changed it. The overlay
            // effect is hidden once it reports finished.
            if (GameCanvas.isIdle()) {
                unit.advanceFrame();
            }
            if (!unit.effectFinished) continue;
            unit.hideEffect();
        }
    }

    /**
     * Drawing order is the entry's own frame, then the player if this is the player's actor, then
     * the overlay unit, then the linked animation.
     */
    public final void drawSorted(Graphics graphics, int x, int y) {
        if (!this.drawDisabled) {
            this.drawImmediate(graphics, x, y);
        }
        if (GameCanvas.player != null && this.equals(GameCanvas.player.actor)) {
            GameCanvas.player.draw(graphics, x, y);
        }
        if (this.overlayIndex >= 0) {
            Combatant unit = GameCanvas.enemyUnits[this.overlayIndex];
            unit.draw(graphics, x, y);
            if (unit.sprite.drawDisabled && GameCanvas.phase == 4) {
                unit.drawAnimated(graphics, x, y);
            }
        }
        if (this.linkedIndex >= 0) {
            // The linked animation is always GameCanvas.activeSprite, not the entry at
            // linkedIndex. It is drawn 3 pixels right of posX, at the top of the bounds.
            Sprite3 linked = GameCanvas.activeSprite;
            linked.sprite.paintFrame(true, -1, graphics, this.posX - x + 3, posY - y + this.boundTop, linked.flipX, linked.flipY, linked.frameId, true);
            if (GameCanvas.isIdle() && GameCanvas.isPlaying()) {
                linked.advanceFrame();
            }
            // Once the linked animation completes, the link is dropped and the paused script
            // resumes.
            if (linked.finished) {
                this.linkedIndex = -1;
                GameCanvas.resumeActiveScript();
            }
        }
    }

    public final void drawImmediate(Graphics graphics, int x, int y) {
        this.sprite.paintFrame(true, Sprite3.fallbackLink, graphics, this.posX - x, posY - y, this.flipX, this.flipY, this.frameId, true);
    }

    public final void setAction(int action, boolean force) {
        // Forcing the current action restarts it. Because prevActionId then equals actionId,
        // advanceFrame counts the restart in repeatCount.
        if (force || this.actionId != action) {
            this.prevActionId = this.actionId;
            this.actionId = (short) action;
            this.frameIndex = 0;
            this.frameId = (short) this.sprite.getCellValue(this.actionId, 0);
            this.frameTick = 0;
            this.finished = false;
        }
    }

    public final int getFrameCount() {
        return this.sprite.getCellCount(this.actionId);
    }

    public final void advanceFrame() {
        this.frameTick = (short) (this.frameTick + 1);
        // Each cell lasts for its span in ticks. With a span of 3, ticks 1 and 2 return here, and
        // tick 3 moves to the next cell.
        if (this.frameTick < this.sprite.getCellSpan(this.actionId, this.frameIndex)) {
            return;
        }
        this.moving = false;
        this.frameIndex = (short) (this.frameIndex + 1);
        if (this.frameIndex >= this.sprite.getCellCount(this.actionId)) {
            this.finished = true;
            if (this.prevActionId == this.actionId) {
                ++this.repeatCount;
            } else {
                this.repeatCount = 0;
            }
            // A looping action wraps back to cell 0. Otherwise it holds its last cell while
            // finished stays true.
            if (this.looping) {
                this.frameIndex = 0;
            } else {
                this.frameIndex = (short) (this.frameIndex - 1);
            }
            if (this.timeout == -2) {
                this.disabled = true;
                this.timeout = -1;
            }
        }
        this.frameId = (short) this.sprite.getCellValue(this.actionId, this.frameIndex);
        this.frameTick = 0;
        // The timeout is checked only when the cell changes, so an entry can outlive its timeout
        // by up to one cell span.
        if (this.timeout > 0 && this.timeout < GameCanvas.gameTime - this.startTime) {
            this.looping = false;
            this.timeout = -1;
            this.disabled = true;
        }
    }

    public final int peekFrame(int offset) {
        // Offsets past the last cell return the current frame.
        return this.frameIndex + offset < this.sprite.getCellCount(this.actionId) ? this.sprite.getCellValue(this.actionId, this.frameIndex + offset) : this.frameId;
    }

    static {
        Sprite3.fallbackLink = 0;
    }

    public Sprite3() {
        this.canHit = false;
        this.moving = false;
        this.speed = 4;
        this.timeout = -1;
        this.repeatCount = 0;
        this.layer = 0;
        // A value of -1 means no overlay unit or linked animation. Each entry also starts looping,
        // with no timeout and a speed of 4.
        this.overlayIndex = -1;
        this.linkedIndex = -1;
        this.loading = false;
        this.looping = true;
        this.drawDisabled = false;
    }

    /**
     * This holds the number of scripted entries whose indices are kept in activeIndices.
     */
    public static short activeCount;
    public static short[] activeIndices;
    public static Sprite3[] spareSprites;
    public static short spareCount;
    public byte[][] questSlots;
    public int[] path;
    public Sprite2 sprite;
    public boolean loading;
    public short frameId;
    public boolean looping;
    public boolean finished;
    public int repeatCount;
    public boolean visible;
}
