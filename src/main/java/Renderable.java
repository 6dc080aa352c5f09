/*
 * Drives the per-frame draw pass over a shared pool of objects: the first actorEnd sprite slots
 * followed by ten scene slots. renderAll refreshes that pool, updates each object and deactivates
 * the invisible ones. It draws kind 2 at once and insertion-sorts the rest into drawList. It then
 * clears the canvas selection flags, draws the sorted list and lets the sprite system update.
 * Subclasses supply the update, visibility, depth and drawing hooks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 可渲染对象基类
 * 用于管理游戏中所有可渲染的对象（精灵、场景等）
 * 实现深度排序和渲染逻辑
 */
public abstract class Renderable {

    public long sortKey;  // 排序键
    public short kind;    // 对象类型
    public static Renderable[] objects;  // 所有对象数组
    public static Renderable[] drawList;  // 绘制列表
    public static int drawCount;  // 当前绘制数量
    public static int capacity;  // 容量

    /**
     * 构造函数
     * 初始化类型为0
     */
    public Renderable() {
        kind = 0;
    }

    /**
     * 计算容量
     */
    public static int computeCapacity() {
        return Player2.actorEnd + 10;
    }

    /**
     * 设置大小
     * 初始化对象数组和绘制列表，并复制精灵和场景的引用
     */
    public static void setSize(int size) {
        int startIndex;
        // Arrays are only reallocated when too short, so a smaller size reuses the larger ones;
        // size must be at least actorEnd + 10 or the copies overflow.
        if(objects == null || objects.length < size) {
            objects = null;
            objects = new Renderable[size];
            drawList = new Renderable[size];
        }
        capacity = size;
        startIndex = Player2.actorEnd;
        System.arraycopy(Sprite3.sprites, 0, objects, 0, startIndex);
        // Scenes always take the ten slots right after the sprites.
        System.arraycopy(SceneManager.scenes, 0, objects, startIndex, 10);
    }

    /**
     * 重置容量
     */
    public static void resetCapacity() {
        setSize(computeCapacity());
    }

    /**
     * 更新对象
     */
    public abstract void update(int x, int y);

    /**
     * 停用对象
     */
    public abstract void deactivate();

    /**
     * 排序绘制
     */
    public abstract void drawSorted(Graphics g, int x, int y);

    /**
     * 立即绘制
     */
    public abstract void drawImmediate(Graphics g, int x, int y);

    /**
     * 获取深度
     */
    public abstract int getDepth();

    /**
     * 检查是否可见
     */
    public abstract boolean isVisible();

    /**
     * 检查是否深度优先
     */
    public abstract boolean isDepthFirst();

    /**
     * 判断 target 是否应排在绘制列表 index 位置的对象之后
     * kind 3 的对象排在最前，彼此按 sortKey 升序；
     * kind 1 的对象排在其余对象之后；
     * 其余对象按深度升序，isDepthFirst 为真时排在同深度对象之前。
     */
    private static boolean sortsAfter(int index, Renderable target) {
        // Example: with drawList depths 5, 5, 8 and a target of depth 5, the scan stops at 2 for a
        // normal object but at 0 for a depth-first one; two kind 3 objects with equal keys put the
        // newer one first.
        if(target.kind == 3) {
            if(drawList[index].kind != 3) {
                return false;
            } else {
                return drawList[index].sortKey < target.sortKey;
            }
        }
        if(drawList[index].kind == 3) {
            return true;
        }
        if(drawList[index].kind == 1) {
            return false;
        }
        if(target.kind == 1) {
            return true;
        }
        if(target.isDepthFirst()) {
            if(drawList[index].getDepth() < target.getDepth()) {
                return true;
            }
            return false;
        }
        if(drawList[index].getDepth() <= target.getDepth()) {
            return true;
        }
        return false;
    }

    /**
     * 渲染所有对象
     * 遍历所有对象，执行更新和绘制逻辑，
     * 按深度排序后依次绘制，最后更新精灵系统
     */
    public static void renderAll(Graphics g, int scrollX, int scrollY) {
        int pos;
        Renderable obj;
        resetCapacity();
        drawCount = 0;

        // 遍历所有对象，更新并添加到绘制列表
        for(int i = 0; i < capacity; i++) {
            // Kind 5 objects are neither updated nor drawn.
            if((obj = objects[i]) == null || obj.kind == 5) {
                continue;
            }
            obj.update(scrollX, scrollY);
            if(!obj.isVisible()) {
                obj.deactivate();  // 不可见则停用
                continue;
            }
            if(obj.kind == 2) {
                // Drawn before the sorted pass, so sorted objects paint over it.
                obj.drawImmediate(g, scrollX, scrollY);  // 立即绘制
                continue;
            }
            // 找到正确的插入位置保持排序
            pos = 0;
            while(pos < drawCount && sortsAfter(pos, obj)) {
                pos++;
            }
            // Shifts the tail one slot right to open pos; arraycopy handles the overlap, and
            // appending at the end moves nothing.
            System.arraycopy(drawList, pos, drawList, pos + 1, drawCount - pos);
            drawList[pos] = obj;
            drawCount++;
        }
        GameCanvas.clearSelectedFlags();

        // 排序后绘制所有对象
        for(int i = 0; i < drawCount; i++) {
            drawList[i].drawSorted(g, scrollX, scrollY);
        }

        // 更新精灵系统
        Sprite3.updateAll();
    }

    /**
     * 清除所有对象
     * 清空精灵系统数据和对象数组
     */
    public static void clearAll() {
        Sprite3.clearAll();
        // With objects null, the next renderAll reallocates both arrays through setSize.
        drawList = null;
        objects = null;
    }
}
