/*
 * Holds the item tables read from a packed resource, split into six categories, and a per-item
 * instance built from one table row. load fills the parallel per-category arrays once. The static
 * getters then read them either by (category, index) or by a combined id of category * 1000 +
 * index. create copies one row's level, growth, icon column and attribute pairs into a new
 * instance, which also carries count, slot, enhancement level and a small idle timer driven by
 * updateTimer. initTables must build the exclusive table before removeExclusive or hasExclusive
 * run, and tipIndex gives the index that getDescription expects.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 物品数据结构类
 * 存放游戏物品、装备等的数据表及相关逻辑
 * 数据表共分6类
 */
public final class ItemData {

    /**
     * Upper clamp applied by increaseLevel only; setLevel stores any value unchecked.
     */
    private final static int MAX_ITEM_LEVEL = 9;       // 最大强化等级

    // 静态数据数组
    public static String[][] names;      // 物品名称
    /**
     * Entries stay null for items whose record has no note.
     */
    public static String[][] notes;  // 说明文字
    /**
     * Stored as byte though read as a short, so only the low 8 bits of the file value are kept.
     */
    public static byte[][] iconCols;   // 图标列
    /**
     * Per item row: [0] required level, [1] weapon id or -1, [2] growth, [3] and [4] the split
     * price, [5] attribute count, then id/value pairs from index 6.
     */
    public static short[][][] attrData; // 属性数据
    /**
     * Per item row: [0] pair count, then id/value pairs from index 1.
     */
    public static short[][][] effectData; // 效果数据

    /**
     * Stays -1 until setSlot is called.
     */
    public short slot;
    public short requiredLevel;            // 装备所需等级
    public short growth;
    public short category;
    public short id;
    public byte quickSlot;           // 快捷栏行（Player2.quickSlots），-1 为无
    public int flags;            // 标志位
    public long timeoutMs;       // 超时时间（毫秒）
    public long elapsed;         // 已用时间
    /**
     * Start stamp taken by updateTimer while idle; elapsed is measured from it.
     */
    private long time;            // 内部时间戳
    public boolean idle;          // 空闲标志
    public short count;          // 数量
    public short iconCol;      // 图标列
    public String title;          // 标题
    private short[] attrIds;     // 属性ID数组
    private short[] attrValues; // 属性值数组
    public short level;           // 当前等级

    /**
     * 实例初始化
     */
    {
        // Defaults applied to every instance: no slot, no quick-slot row, a 300 ms timeout and the
        // idle state.
        slot = -1;
        quickSlot = -1;
        timeoutMs = 300L;
        elapsed = 0L;
        idle = true;
    }

    /**
     * 获取图标列
     */
    public static final short getIconCol(int index1, int index2) {
        return iconCols[index1][index2];
    }

    /**
     * 获取说明文字
     */
    public static final String getNote(int index1, int index2) {
        return notes[index1][index2];
    }

    /**
     * 获取装备所需等级
     */
    private static short getRequiredLevel(int index1, int index2) {
        return attrData[index1][index2][0];
    }

    /**
     * 获取成长值（强化石为成功率）
     */
    public static final short getGrowth(int index1, int index2) {
        return attrData[index1][index2][2];
    }

    /**
     * 获取成长值（通过ID，ID = 分类 * 1000 + 序号）
     */
    public static final short getGrowthById(int id) {
        // Example: id 4007 splits into category 4 and index 7, the same row as getGrowth(4, 7).
        return attrData[id / 1000][id % 1000][2];
    }

    /**
     * 获取价格（银两，索引3和4组合）
     */
    public static final int getPrice(int index1, int index2) {
        // Rebuilds the price split by load: the high part holds the bits from 12 up shifted down
        // by 8, so shifting it back and OR-ing the low 12 bits restores the value; for 5000 the
        // parts are 16 and 904, and 16 << 8 | 904 gives 5000.
        return (attrData[index1][index2][3] << 8) | (attrData[index1][index2][4] & ~0);
    }

    /**
     * 获取价格（通过ID）
     */
    public static final int getPriceById(int id) {
        // Same recombination as getPrice, with the row found from the combined id.
        return ((attrData[id / 1000][id % 1000][3] << 8) | attrData[id / 1000][id % 1000][4]) & ~0;
    }

    /**
     * 获取物品名称
     */
    public static final String getName(int index1, int index2) {
        return names[index1][index2];
    }

    /**
     * 获取物品名称（通过ID）
     */
    public static final String getNameById(int id) {
        // Example: id 5001 reads names[5][1].
        return names[id / 1000][id % 1000];
    }

    /**
     * 获取属性数量
     */
    public static final short getAttrCount(int index1, int index2) {
        return attrData[index1][index2][5];
    }

    /**
     * 获取属性数量（通过ID）
     */
    public static final short getAttrCountById(int id) {
        return attrData[id / 1000][id % 1000][5];
    }

    /**
     * 获取属性ID
     */
    public static final short getAttrId(int index1, int index2, int index3) {
        // Pair i starts at 6 + 2i, so index3 1 reads slot 8; index3 must stay below getAttrCount
        // or the array access throws.
        return attrData[index1][index2][6 + (index3 * 2)];
    }

    /**
     * 获取属性ID（通过ID）
     */
    public static final short getAttrIdById(int id, int index) {
        return attrData[id / 1000][id % 1000][6 + (index * 2)];
    }

    /**
     * 获取属性值
     */
    public static final short getAttrValue(int index1, int index2, int index3) {
        // The value follows its id, at 7 + 2i.
        return attrData[index1][index2][6 + (index3 * 2 + 1)];
    }

    /**
     * 获取属性值（通过ID）
     */
    public static final int getAttrValueById(int id, int index) {
        int idx = id / 1000;
        int idx2 = id % 1000;
        return attrData[idx][idx2][6 + (index * 2 + 1)];
    }

    /**
     * 获取效果数量（通过ID）
     */
    public static final short getEffectCount(int id) {
        // Example: id 1002 reads row 2 of category 1.
        return effectData[id / 1000][id % 1000][0];
    }

    /**
     * 获取效果ID（通过ID）
     */
    public static final short getEffectId(int id, int index) {
        // effectData rows start their pairs at 1, so effect i has its id at 1 + 2i and its value
        // at 2 + 2i.
        return effectData[id / 1000][id % 1000][1 + (index * 2)];
    }

    /**
     * 获取效果值（通过ID）
     */
    public static final short getEffectValue(int id, int index) {
        return effectData[id / 1000][id % 1000][1 + (index * 2) + 1];
    }

    /**
     * 检查类型是否为 1 到 4 之一
     */
    public static boolean isEquipType(int category) {
        switch(category) {
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
        }
        return false;
    }

    /**
     * 更新物品状态
     */
    public final void updateTimer(long time) {
        // While not idle, elapsed counts from the last stamp and the item turns idle once it
        // passes timeoutMs; with a stamp of 1000 and the default 300 ms, a call at 1301 sets idle,
        // and the call after that restamps.
        if(!idle) {
            elapsed = time - this.time;
            if(elapsed > timeoutMs) {
                idle = true;
            }
            return;
        }
        // Only reached while idle, so the stamp keeps moving forward until idle is cleared.
        this.time = time;
    }

    /**
     * 初始化物品
     */
    private void init(int equipLevel, int growthStep, int itemCategory, int itemId, String name, String note, int price, short[] attrIds, short[] attrValues, int iconColumn) {
        // Takes the values gathered by create; the attribute arrays are kept by reference as
        // passed.
        requiredLevel = (short)equipLevel;
        growth = (short)growthStep;
        this.category = (short)itemCategory;
        id = (short)itemId;
        title = name;
        this.attrIds = attrIds;
        this.attrValues = attrValues;
        iconCol = (short)iconColumn;
    }

    /**
     * 物品类型映射数据
     * 每个条目为 {类型, 映射值}
     */
    public static final byte[][] ITEM_MAP = {{0, 1}, {1, 2}, {2, 4}, {3, 4}, {4, 3}, {5, 5}, {6, 6}, {7, 3}};

    /**
     * 映射物品类型，找不到时返回 -1
     */
    public static byte mapTypeCode(int kind) {
        // Linear scan on the first column: kind 7 returns 3, while kind 8 finds no row and returns
        // -1.
        for(int i = 0; i < ITEM_MAP.length; i++) {
            if(kind == ITEM_MAP[i][0]) {
                return ITEM_MAP[i][1];
            }
        }
        return -1;
    }

    /**
     * 设置数量
     */
    public final void setCount(int count) {
        // Cast to short, so counts above 32767 wrap negative.
        this.count = (short)count;
    }

    /**
     * 增加数量
     */
    public final void addCount(int count) {
        // The sum is also cut to 16 bits, so 32767 + 1 becomes -32768.
        this.count = (short)(this.count + count);
    }

    /**
     * 设置槽位
     */
    public final void setSlot(int slot) {
        this.slot = (short)slot;
    }

    /**
     * 增加等级
     */
    public final void increaseLevel() {
        // Example: level 9 increments to 10 and is clamped back to 9.
        level++;
        if(level > MAX_ITEM_LEVEL) {
            level = MAX_ITEM_LEVEL;
        }
    }

    /**
     * 设置等级
     */
    public final void setLevel(int level) {
        this.level = (short)level;
    }

    /**
     * 获取属性数量
     */
    public final int getLoadedAttrCount() {
        // Only valid between create and release, since release sets the arrays to null.
        return attrIds.length;
    }

    /**
     * 获取属性ID
     */
    public final int getAttrIdAt(int index) {
        return attrIds[index];
    }

    /**
     * 获取属性值
     */
    public final int getAttrValueAt(int index) {
        return attrValues[index];
    }

    /**
     * 清除数据
     */
    public final void release() {
        // Clears the per-item references and the quick-slot row but keeps count, slot, level and
        // ids.
        title = null;
        attrIds = null;
        attrValues = null;
        quickSlot = -1;
    }

    /**
     * 创建物品
     * 根据数据表中的分类和序号创建对应的物品实例
     */
    public static ItemData create(int category, int id) {
        // The instance gets fresh attribute arrays filled pair by pair from the attrData row, so
        // later writes to the tables do not reach it.
        ItemData data = new ItemData();
        short requiredLevel = getRequiredLevel(category, id);
        short growth = getGrowth(category, id);
        short iconCol = getIconCol(category, id);
        // load must already have filled the tables for this category and index.
        short attrCount = getAttrCount(category, id);
        short[] attrIds = new short[attrCount];
        short[] attrValues = new short[attrCount];
        for(int i = 0; i < attrCount; i++) {
            attrIds[i] = getAttrId(category, id, i);
            attrValues[i] = getAttrValue(category, id, i);
        }
        data.init(requiredLevel, growth, category, id, getName(category, id), getNote(category, id), getPrice(category, id), attrIds, attrValues, iconCol);
        return data;
    }

    /**
     * 从数据文件加载物品表
     * 读取物品数据文件并填充物品分类、名称、属性等信息
     */
    public static void load(String file) {
        // Runs once: a non-null names marks the tables as loaded, even when the earlier read
        // failed part way.
        if(names != null) {
            return;
        }
        names = new String[6][];
        notes = new String[6][];
        iconCols = new byte[6][];
        attrData = new short[6][][];
        effectData = new short[6][][];
        try {
            // Fields must be read in exactly this order: per category a short count, then per item
            // the name, an optional note, level, growth, icon column, int price, an optional
            // weapon id, the effect pairs and the attribute pairs.
            DataInputStream dis = new DataInputStream(GameCanvas.openResource(file));  // 加载物品数据文件
            for(int category = 0; category < 6; category++) {
                short count = dis.readShort();
                names[category] = new String[count];
                notes[category] = new String[count];
                iconCols[category] = new byte[count];
                attrData[category] = new short[count][];
                effectData[category] = new short[count][];
                for(int i = 0; i < count; i++) {
                    names[category][i] = dis.readUTF();
                    boolean hasNote = dis.readBoolean();
                    if(hasNote) {  // 可选的说明文字
                        notes[category][i] = dis.readUTF();
                    }
                    short requiredLevel = dis.readShort();
                    short growth = dis.readShort();
                    iconCols[category][i] = (byte)dis.readShort();
                    int price = dis.readInt();
                    boolean hasWeaponIds = dis.readBoolean();
                    short weaponId = hasWeaponIds ? dis.readShort() : -1;  // 可选的武器id
                    // This signed byte sizes the effectData row, one pair per entry.
                    short attrCount = dis.readByte();
                    effectData[category][i] = new short[1 + (attrCount * 2)];
                    effectData[category][i][0] = attrCount;
                    for(int j = 0; j < attrCount; j++) {
                        // Effect ids and values are both read as shorts.
                        effectData[category][i][1 + (j * 2)] = dis.readShort();
                        effectData[category][i][1 + (j * 2) + 1] = dis.readShort();
                    }
                    short attributesCount = dis.readByte();
                    attrData[category][i] = new short[6 + (attributesCount * 2)];
                    attrData[category][i][0] = requiredLevel;
                    attrData[category][i][1] = weaponId;
                    attrData[category][i][2] = growth;
                    // Price is split so each part fits a short: bits from 12 up shifted right by
                    // 8, and the low 12 bits; this round-trips for prices below 8388608.
                    attrData[category][i][3] = (short)((price & ~0xfff) >> 8);
                    attrData[category][i][4] = (short)(price & 0xfff);
                    attrData[category][i][5] = attributesCount;
                    for(int j = 0; j < attributesCount; j++) {
                        // Attribute ids are one byte each in the file, their values a short.
                        attrData[category][i][6 + (j * 2)] = dis.readByte();
                        attrData[category][i][6 + (j * 2 + 1)] = dis.readShort();
                    }
                }
            }
            dis.close();
        }
        // 处理IO异常情况，防止读取错误导致程序崩溃
        catch(IOException e) {
            // On a read error the stack trace is printed and anything not yet read stays null.
            e.printStackTrace();
        }
    }

    /**
     * 计算缩放值
     * 根据 category、成长值和强化等级计算缩放数值
     */
    private static int computeScaled(int category, int growth, int enhanceLevel) {
        // Example: growth 2 at enhance level 3 gives 3 * 5 * 3 = 45 for category 1 and 3 * 3 * 3 =
        // 27 for categories 2 and 3; any other category gives 0.
        if(category == 1) {
            return (growth + 1) * 5 * enhanceLevel;
        }
        if(category == 3 || category == 2) {
            return (growth + 1) * 3 * enhanceLevel;
        }
        return 0;
    }

    /**
     * 计算属性值
     * attrId 为 1 到 5 时按 category、growth 缩放 enhanceLevel，其余直接返回 enhanceLevel
     */
    public static int computeValue(int attrId, int category, int growth, int enhanceLevel) {
        // Attributes 1 to 5 use the category curve, so under category 4 they yield 0; any other id
        // passes enhanceLevel through unchanged.
        switch(attrId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return computeScaled(category, growth, enhanceLevel);
        }
        return enhanceLevel;
    }

    /**
     * 获取颜色标记文字
     * @param type 类型ID
     * @return 颜色标记
     */
    public static String getTag(int type) {
        // Types 1 to 10 each map to a fixed tag string; any other type, 0 included, gets the final
        // fallback tag.
        if(type == 1) {
            return "`c325de0";
        }
        if(type == 2) {
            return "`c1850ad";
        }
        if(type == 3) {
            return "`c063172";
        }
        if(type == 4) {
            return "`cdf08ff";
        }
        if(type == 5) {
            return "`cb200cc";
        }
        if(type == 6) {
            return "`c8b009f";
        }
        if(type == 7) {
            return "`cea4209";
        }
        if(type == 8) {
            return "`ce12f00";
        }
        if(type == 9) {
            return "`cc5120e";
        }
        if(type == 10) {
            return "`ca6001e";
        }
        return "`c000000";
    }

    /**
     * 获取描述提示文字
     */
    public static String getDescription(int slot) {
        // slot must be 0 to 3; tipIndex returns -1 when no tip applies, and passing that here
        // throws.
        return tips[slot];
    }

    /**
     * 物品的提示文字（tips）序号，无对应时返回 -1
     */
    public static byte tipIndex(int category, int id) {
        // Example: category 0 with id 4 maps to tip 0, category 0 with id 3 to tip 2, any id in
        // category 5 to tip 1 and any id in category 4 to tip 3.
        if(category == 0) {
            if(id == 4) {
                return 0;
            }
            if(id == 3) {
                return 2;
            }
            return -1;
        }
        if(category == 5) {
            return 1;
        }
        if(category == 4) {
            return 3;
        }
        return -1;
    }

    /**
     * Each entry is a combined id, so 4007 is category 4, row 7 and 3 is category 0, row 3; each
     * row begins with the previous row's ids, some adding more.
     */
    public static short[][] shopStock = {
        {1, 5000, 5001, 3},
        {1, 5000, 5001, 3, 2001, 3001, 4006, 4007},
        {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002},
        {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007},
        {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007},
        {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007},
        {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007},
    };

    public static short levelCap = 4;
    public static short[] specialIds;
    /**
     * Each row lists a key first, then the values paired with it.
     */
    public static short[][] exclusiveTable;

    /**
     * Must run before removeExclusive or hasExclusive; calling it again builds new arrays and so
     * undoes any removals.
     */
    public static void initTables() {
        specialIds = new short[]{1004, 1005, 1006, 5000, 5001, 5002, 5000, 5001, 5002, 5000, 5001, 5002, 5000, 5001, 5002, 3002};
        exclusiveTable = new short[][]{{1, 2}, {2, 3, 1}, {3, 1}, {4, 3}, {5, 1}, {6, 5002}, {10, 1}, {11, 1, 5000}, {12, 1, 4000}, {19, 1, 4001}, {22, 1}, {24, 1}, {25, 3}, {28, 1, 2}, {30, 2}, {32, 1}, {34, 5001}, {37, 2003}, {40, 1}, {42, 3003}, {46, 1, 2, 5000}, {51, 1}, {52, 1, 2}, {55, 2, 5001}, {56, 1, 2}, {146, 1}};
    }

    /**
     * Replaces every value equal to sub in the row keyed by main with -1, leaving row lengths
     * unchanged.
     */
    public static void removeExclusive(int equipType, int main, int sub) {
        if(equipType == 2 && main == 46) {  // 类型 2 的 46 在表中记为 146
            main += 100;
        }
        for(int j = 0; j < exclusiveTable.length; j++) {
            short type = exclusiveTable[j][0];
            if(type != main) {
                continue;
            }
            for(int k = 1; k < exclusiveTable[j].length; k++) {
                short val = exclusiveTable[j][k];
                if(val == sub) {
                    exclusiveTable[j][k] = -1;
                }
            }
        }
    }

    /**
     * Example: hasExclusive(1, 46, 5000) matches row 46 and returns true, while hasExclusive(2,
     * 46, 5000) searches row 146, which holds only 1, and returns false.
     */
    public static boolean hasExclusive(int equipType, int main, int sub) {
        if(equipType == 2 && main == 46) {  // 类型 2 的 46 在表中记为 146
            main += 100;
        }
        for(int j = 0; j < exclusiveTable.length; j++) {
            short type = exclusiveTable[j][0];
            if(type != main) {
                continue;
            }
            for(int k = 1; k < exclusiveTable[j].length; k++) {
                short val = exclusiveTable[j][k];
                if(val == sub) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Indexed by tipIndex results 0 to 3.
     */
    public static String[] tips = {"所有物品享受三折价格。", "强化装备时所需的材料。", "按9键可释放强大技能。", "强大的宝物可以获得附加属性。"};
}
