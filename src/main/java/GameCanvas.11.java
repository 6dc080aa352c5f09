import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static DialogScreen hud;
    public static Sprite3 backgroundMap;
    public Image backgroundImage;
    public Image[] buttonImages = new Image[2];
    public Image markerImage;
    public static Player2 battle;
    public static Sprite3 frontSprite;
    public static Sprite3 backSprite;
    public static Sprite3 sideSprite;
    public static int cameraY;
    public static final int rowHeight;
    public static byte[] itemTypes;
    public static int itemCount = 5;
    public static int savedState;
    public static int drawState;
    public static int cursor;
    public static UnitGroup[] enemyUnits;
    private static int headerA;
    private static int headerB;
    private static int headerC;
    public static boolean compressedFlag;
    public static short[] sourceRectA;
    public static short[] sourceRectB;
    public static short[] boxA1;
    public static short[] boxA2;
    public static short[] boxB1;
    public static short[] boxB2;
    public static short[] centerA;
    public static short[] centerB;
    public boolean[] sideBlocked;
    public int[] pixelBounds;
    public int[] tileBounds;
    public int scanEdge;
    public int scanDir;
    public int[] tileOffsets;
    public int turnThreshold;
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
    public int[] tileOrigin;

    // PNG signature, IHDR header and IEND trailer around the image data
    private static void writeHeader(byte[] buffer, int length, int width, int height) throws IOException
    {
        writeInt2(buffer, 0, headerA);
        writeInt2(buffer, 4, headerB);
        writeInt2(buffer, 8, 0x0000000d);
        writeInt2(buffer, 0x0c, headerC);
        writeInt2(buffer, 0x10, width);
        writeInt2(buffer, 0x14, height);
        buffer[24] = 0x08;
        writeInt2(buffer, 0x19, 0x06000000);
        writeInt2(buffer, length - 12, 0);
        writeInt2(buffer, length - 8, 0x49454e44);
        writeInt2(buffer, length - 4, 0xae426082);
    }

    // IHDR chunk: type, width, height, bit depth and colour type
    private static byte[] createChunk(int width, int height)
    {
        byte[] chunk = new byte[17];

        try
        {
            writeInt2(chunk, 0, 0x49484452);
            writeInt2(chunk, 4, width);
            writeInt2(chunk, 8, height);
            chunk[12] = 0x08;

            if (compressedFlag)
            {
                writeInt2(chunk, 13, 0x03000000);
            }
            else
            {
                writeInt2(chunk, 13, 0x06000000);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return chunk;
    }

    private static void writeInt2(byte[] buffer, int offset, int value) throws IOException
    {
        buffer[offset] = (byte)(value >>> 24 & 255);
        buffer[offset + 1] = (byte)(value >>> 16 & 255);
        buffer[offset + 2] = (byte)(value >>> 8 & 255);
        buffer[offset + 3] = (byte)(value >>> 0 & 255);
    }

    private static int readInt2(byte[] buffer, int offset)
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
        if (first.priority >= 0 && second.priority >= 0)
        {
            return first.priority != second.priority && (first.priority != 2 || second.priority != 2);
        }
        return false;
    }

    private static boolean isReachable(Sprite3 mover, Sprite3 other)
    {
        if (!other.disabled && !other.equals(mover))
        {
            if (mover.equals(battle.actor))
            {
                if (battle.setBase(other)) return false;
            }
            else if (mover.overlayIndex >= 0 &&
                    enemyUnits[mover.overlayIndex].hasMember(other)) return false;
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
        hud.drawPanel(graphics, 1, top, 143, height, 34, -1);
        Sprite2.setFullClip(graphics);
        GfxUtil.drawAlignedText(graphics, "请稍候...", 7287808, 16777121, top + 5, 148, height - 10, 24, 0, 3);
        if (step > 1)
        {
            battle.dialogTable();
            showInfoDialog("成功装备");
            setState(savedState);
        }
    }

    private int prepareMove(Sprite3 mover, int direction, int distance, boolean allowSlide)
    {
        System.arraycopy(mover.sprite.getOffsetA(mover.frameId), 0, sourceRectA, 0, sourceRectA.length);
        this.pixelBounds[0] = mover.posX + sourceRectA[0];
        this.pixelBounds[1] = mover.posY + sourceRectA[1];
        this.pixelBounds[2] = mover.posX + sourceRectA[2];
        this.pixelBounds[3] = mover.posY + sourceRectA[3];
        int offsetRight = this.pixelBounds[2] & 15;
        int offsetBottom = this.pixelBounds[3] & 15;
        this.tileBounds[0] = this.pixelBounds[0] >> 4;
        this.tileBounds[1] = this.pixelBounds[1] >> 4;
        this.tileBounds[2] = this.pixelBounds[2] >> 4;
        this.tileBounds[3] = this.pixelBounds[3] >> 4;
        this.tileOrigin[0] = mover.posX >> 4;
        this.tileOrigin[1] = mover.posY + (sourceRectA[1] >> 1) >> 4;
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

            short[] otherRect = sourceRectB;
            short[] moverTopLeft = boxA1;
            short[] moverBottomRight = boxA2;
            short[] otherTopLeft = boxB1;
            short[] otherBottomRight = boxB2;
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
                        System.arraycopy(other.sprite.getOffsetA(other.frameId), 0, otherRect, 0, otherRect.length);
                        setPoint(otherTopLeft, other.posX + otherRect[0], other.posY + otherRect[1]);
                        setPoint(otherBottomRight, other.posX + otherRect[2], other.posY + otherRect[3]);
                        if (!samePoint(otherTopLeft, otherBottomRight) && boxesOverlap(moverTopLeft, moverBottomRight, otherTopLeft, otherBottomRight) && (other.isTrigger || other.passive && sameFaction(mover, other)))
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
        setPoint(centerA, this.midAx, this.midAy);
        setPoint(centerB, this.midBx, this.midBy);
        int quadrant = quadrantBetween(centerA, centerB);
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
            drawActors(graphics);
            drawEffects(graphics);
            drawOverlay(graphics);

            int visibleLimit = cameraY + 320 - 30;
            int progressTimerWidth;

            if (this.battle.actor.posY > visibleLimit)
            {
                return;
            }
            else
            {
                int hpWidth = (85 * this.battle.currentHp << 6) / this.battle.maxHp() >> 6;
                int mpWidth = (85 * this.battle.currentMp << 6) / this.battle.maxMp() >> 6;
                int divisor;

                if ((divisor = this.battle.bossId()) < 1)
                {
                    divisor = 1;
                }

                int thirdWidth = 85 * this.battle.enemyId() * 100 / divisor / 100;

                for (int bar = 0; bar < 3; ++bar)
                {
                    progressTimerWidth = bar == 0 ? hpWidth : (bar == 1 ? mpWidth : thirdWidth);
                    Sprite2.setClip(graphics, 45, 8 + bar * 10, progressTimerWidth, 3);
                    graphics.drawImage(this.markerImage, 45, 8 + bar * 7, 20);
                }

                DialogScreen.drawFontCharWith(graphics, backgroundMap, 42, 5, 2, 0, false, false);
                Sprite2.setClip(graphics, 0, 0, 240, 50);
                DialogScreen.drawFontChar(graphics, 0, 0, 1, 1, false, false);
                Sprite2.setClip(graphics, 0, 320 - 50, 240, 50);
                Sprite2.drawImageTransformed(graphics, this.buttonImages[0], 0, 5, 320 - 2, 36);

                if (!isSceneLocked())
                {
                    Sprite2.drawImageTransformed(graphics, this.buttonImages[1], 0, 240 - 5, 320 - 2, 40);
                }

                drawFooter(graphics, 240 >> 1, 320);
                return;
            }
        }
    }

    private void drawFormation(Graphics graphics, int mode)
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
        this.drawFormation(graphics, 1);

        int spacing = 220 / (itemCount - 1);
        int frameIndex;

        for (int item = 0; item < itemCount; ++item)
        {
            if (item == cursor)
            {
                DialogScreen.drawFontCharWith(graphics, frontSprite, 78, 45 + spacing * item - 4, 3, 0, false, false);
                frameIndex = 2;
            }
            else
            {
                DialogScreen.drawFontCharWith(graphics, frontSprite, 78, 45 + spacing * item - 4, 3, 1, false, false);
                frameIndex = 0;
            }

            Sprite2.setFullClip(graphics);

            if (this.itemTypes[item] == 7)
            {
                if (item != cursor)
                {
                    frameIndex = 0;
                }

                hud.drawBitmapRows(hud.frameData[7], graphics, 14, 85, 45 + spacing * item - 2, frameIndex, 0);
            }
            else
            {
                if (item != cursor && this.itemTypes[item] >= 5)
                {
                    frameIndex = 0;
                }

                hud.drawBitmapColumns(hud.frameData[this.itemTypes[item]], graphics, 14, 92, 45 + spacing * item, frameIndex, 0);
            }
        }
    }

    private static void drawCaption(Graphics graphics, String text)
    {
        DialogScreen.drawBackground(graphics);
        GfxUtil.drawAlignedText(graphics, text, 16777215, 16711926, 73, 4, 95, 30, 0, 3);
    }
}
