/*
 * Moves and draws one object whose state lives in a short array indexed by the constants below.
 * Positions are whole pixels while velocity is kept in sixteenths of a pixel. update adds
 * acceleration and subtracts drag from velocity, then moves by velocity >> 4 and advances the
 * attached Sprite2 animation. Without an animation the sprite draws as a filled square of the
 * colour and size given to setColorSize. With one, the same size slot holds the current cell
 * index, so the two uses overwrite each other.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 精灵基础类
 * 用于管理游戏中的精灵（角色、子弹、特效等）
 *
 * 属性数组索引说明：
 * 0:TIME - 时间/计时器
 * 1:POSX - X坐标
 * 2:POSY - Y坐标
 * 3:VELX - X轴速度
 * 4:VELY - Y轴速度
 * 5:ACCX - X轴加速度
 * 6:ACCY - Y轴加速度
 * 7:STATE - 状态
 * 8:DUR - 持续时间
 * 9:ANIM - 动画索引
 * 10:FRAME - 当前帧
 * 11:SIZE_OR_CELL - 尺寸/动画帧序号
 * 12:CELL_TICK - 动画帧位置
 * 13:DRAG - 阻力系数
 */
public final class Sprite {

    public int color;  // 颜色值

    private static final byte TIME = 0;   // 时间/计时器索引
    private static final byte POSX = 1;   // X坐标索引
    private static final byte POSY = 2;   // Y坐标索引
    private static final byte VELX = 3;   // X轴速度索引
    private static final byte VELY = 4;   // Y轴速度索引
    private static final byte ACCX = 5;   // X轴加速度索引
    private static final byte ACCY = 6;   // Y轴加速度索引
    private static final byte STATE = 7;  // 状态索引
    private static final byte DUR = 8;    // 持续时间索引
    private static final byte ANIM = 9;   // 动画索引
    private static final byte FRAME = 10; // 当前帧索引
    private static final byte SIZE_OR_CELL = 11;   // 尺寸/动画帧序号索引
    private static final byte CELL_TICK = 12; // 动画帧位置索引
    private static final byte DRAG = 13;  // 阻力系数索引
    /**
     * Read by the constructor, so a change affects only sprites created afterwards.
     */
    public static byte ARRAY_SIZE = 14; // 属性数组大小

    private short[] attrs;  // 属性数组
    public Sprite2 animation;  // 动画对象
    /**
     * Set when the cell index wraps and cleared only by playAnimation.
     */
    public boolean frameDone;  // 动画是否已播放完一轮
    public boolean looping;  // 是否循环
    public Fighter owner;  // 所属战斗者

    /**
     * 构造函数
     * 初始化属性数组
     */
    public Sprite() {
        looping = false;
        attrs = new short[ARRAY_SIZE];
        animation = null;
        frameDone = false;
    }

    /**
     * 设置位置
     */
    public final void setPosition(int x, int y) {
        attrs[POSX] = (short)x;
        attrs[POSY] = (short)y;
    }

    /**
     * 获取X坐标
     */
    public final int getX() {
        return attrs[POSX];
    }

    /**
     * 获取Y坐标
     */
    public final int getY() {
        return attrs[POSY];
    }

    /**
     * 设置极坐标速度
     */
    public final void setVelocityPolar(int velocity, int angle) {
        // The product of speed and the table value is divided by 100; y is negated so a positive
        // sine moves up the screen, where y grows downward.
        attrs[VELX] = (short)((velocity * GfxUtil.cosTable(angle)) / 100);
        attrs[VELY] = (short)(((-velocity * GfxUtil.sinTable(angle)) / 100));
    }

    /**
     * 设置极坐标加速度
     */
    public final void setAccelPolar(int acceleration, int angle) {
        attrs[ACCX] = (short)((acceleration * GfxUtil.cosTable(angle)) / 100);
        attrs[ACCY] = (short)(((-acceleration * GfxUtil.sinTable(angle)) / 100));
    }

    /**
     * 设置阻力
     */
    public final void setDrag(int drag) {
        attrs[DRAG] = (short)drag;
    }

    /**
     * 设置持续时间和计时器
     */
    public final void setTimers(int duration, int timer) {
        attrs[DUR] = (short)duration;
        attrs[TIME] = (short)timer;
    }

    /**
     * 获取持续时间
     */
    public final int getDuration() {
        return attrs[DUR];
    }

    /**
     * 获取计时器
     */
    public final int getTimer() {
        return attrs[TIME];
    }

    /**
     * 获取X轴速度
     */
    public final int getVelocityX() {
        return attrs[VELX];
    }

    /**
     * 获取Y轴速度
     */
    public final int getVelocityY() {
        return attrs[VELY];
    }

    /**
     * 增加Y轴速度
     */
    public final void addVelocityY(int delta) {
        attrs[VELY] = (short)(attrs[VELY] + delta);
    }

    /**
     * 设置状态
     */
    public final void setState(int state) {
        attrs[STATE] = (short)state;
    }

    /**
     * 获取状态
     */
    public final int getState() {
        return attrs[STATE];
    }

    /**
     * 设置颜色和大小
     */
    public final void setColorSize(int colour, int size) {
        color = colour;
        // A later playAnimation resets this size slot to 0.
        attrs[SIZE_OR_CELL] = (short)size;
    }

    /**
     * 设置动画
     */
    public final void setAnimation(Sprite2 anim) {
        if(animation != null) {
            animation = null;
        }
        animation = anim;
    }

    /**
     * 获取当前帧
     */
    public final int getFrame() {
        return attrs[FRAME];
    }

    /**
     * 播放动画
     */
    public final void playAnimation(int index, boolean reset) {
        if(animation == null) {
            return;
        }
        // With reset false and the same index, the running animation keeps its current cell and
        // tick.
        if(reset || attrs[ANIM] != index) {
            attrs[ANIM] = (short)index;
            attrs[SIZE_OR_CELL] = 0;
            attrs[FRAME] = (short)animation.getCellValue(attrs[ANIM], 0);
            attrs[CELL_TICK] = 0;
            frameDone = false;
        }
    }

    /**
     * 获取当前动画索引
     */
    public final int getAnimation() {
        return attrs[ANIM];
    }

    /**
     * 检查是否完成（计时器未到期且仍在循环时为未完成）
     */
    public final boolean isFinished() {
        // Returns false only while the timer is positive and looping is on; reset clears both.
        if(attrs[TIME] > 0 && looping) {
            return false;
        }
        return true;
    }

    /**
     * 重置精灵
     * 清除计时器和循环标志
     */
    public final void reset() {
        attrs[TIME] = 0;
        looping = false;
    }

    /**
     * 减少计时器
     */
    public final void decrementTimer() {
        attrs[TIME]--;
    }

    /**
     * 推进动画帧
     * 计算新帧的动画时长，处理播放索引的递增，
     * 然后从 Sprite2 获取新的帧值和持续时间。
     */
    private void advanceFrame() {
        int frameCount;
        int frameDuration;
        if(animation == null) {
            return;
        }
        // Example: a cell with span 3 holds for three calls, and the third moves to the next cell;
        // past the last cell the index wraps to 0 and frameDone is set.
        attrs[CELL_TICK]++;
        frameDuration = animation.getCellSpan(attrs[ANIM], attrs[SIZE_OR_CELL]);
        if(attrs[CELL_TICK] < frameDuration) {
            return;
        }
        attrs[SIZE_OR_CELL]++;
        frameCount = animation.getCellCount(attrs[ANIM]);
        if(attrs[SIZE_OR_CELL] >= frameCount) {
            attrs[SIZE_OR_CELL] = 0;
            frameDone = true;
        }
        attrs[FRAME] = (short)animation.getCellValue(attrs[ANIM], attrs[SIZE_OR_CELL]);
        attrs[CELL_TICK] = 0;
    }

    /**
     * 更新精灵状态
     * 每帧调用，更新精灵的位置、速度和动画。
     * 先应用加速度和速度到位置，
     * 再推进动画帧检查完成状态。
     */
    public final void update() {
        // Axes with zero velocity and acceleration are skipped, so drag does not set a resting
        // axis in motion; for example VELX 32, ACCX 0 and DRAG 2 give 30, moving POSX by 1.
        if(attrs[VELX] != 0 || attrs[ACCX] != 0) {
            attrs[VELX] = (short)(attrs[VELX] + attrs[ACCX] - attrs[DRAG]);
        }
        if(attrs[VELY] != 0 || attrs[ACCY] != 0) {
            attrs[VELY] = (short)(attrs[VELY] + attrs[ACCY] - attrs[DRAG]);
        }
        // The shift floors, so a velocity of -1 still moves one pixel left while +15 moves
        // nothing.
        attrs[POSX] = (short)(attrs[POSX] + (attrs[VELX] >> 4));
        attrs[POSY] = (short)(attrs[POSY] + (attrs[VELY] >> 4));
        if(animation != null) {
            advanceFrame();
        }
    }

    /**
     * 绘制精灵
     */
    public final void draw(Graphics g, int scrollX, int scrollY, boolean flipH, boolean flipV) {
        // World positions become screen positions by subtracting the scroll offsets.
        if(animation == null) {
            g.setColor(color);
            // Without an animation SIZE_OR_CELL is both width and height of the square.
            g.fillRect(attrs[POSX] - scrollX, attrs[POSY] - scrollY, attrs[SIZE_OR_CELL], attrs[SIZE_OR_CELL]);
        } else {
            animation.paint(g, attrs[POSX] - scrollX, attrs[POSY] - scrollY, flipH, flipV, attrs[FRAME], true);
        }
    }
}
