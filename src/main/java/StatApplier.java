/**
 * 状态应用器
 * 按角色类型读取属性表并应用到战斗者
 */
public final class StatApplier {

    // 角色类型 ID 表，下标即属性表序号
    public static final int[] TYPE_IDS = {5, 6, 7, 8, 9, 10, 16, 17, 18, 19, 20, 21, 12, 13, 11, 14, 15};

    // 实例单例
    private static StatApplier instance = new StatApplier();

    // 当前属性表数据
    public static short[] params = new short[30];
    // 当前已加载属性表的序号
    public static int cachedKey = -1;

    // 当前单位类型的触发、脚本、移动与射击表，以及各动作编号
    public static short[][] triggers = null;
    public static short[][] scripts = null;
    public static short[][] moves = null;
    public static short[][] shots = null;

    /**
     * All seven are reset to -1 before each table load, and their values after the load are copied
     * into every combatant applied with that key.
     */
    public static int hurtAnim = -1;
    public static int standAnim = -1;
    public static int walkAnim = -1;
    public static int attackAnim = -1;
    public static int skillAnim = -1;
    public static int deathAnim = -1;
    public static int animMode = -1;

    // 数值加成百分比
    public static int bonusPercent = 0;

    /**
     * 获取实例（单例模式）
     */
    public static StatApplier getInstance() {
        return instance;
    }

    /**
     * 应用属性到战斗者
     */
    public final void apply(Combatant obj, int level, int layer) {
        obj.sprite.layer = (byte) layer;
        // A typeId missing from TYPE_IDS falls back to index 0, the table for type 5.
        applyValues(obj, level, indexOfId(obj.sprite.typeId));
    }

    /**
     * 应用值
     * 加载角色属性数据并应用到战斗者
     */
    private void applyValues(Combatant obj, int level, int key) {
        // Loads only when a script engine exists and the requested table is not the cached one;
        // otherwise the shared params are reused and only this branch clears reloadFlag.
        if(GameCanvas.scriptEngine == null || cachedKey == key) {
            GameCanvas.reloadFlag = false;
        } else {
            triggers = null;
            scripts = null;
            moves = null;
            shots = null;
            hurtAnim = -1;
            standAnim = -1;
            walkAnim = -1;
            attackAnim = -1;
            skillAnim = -1;
            deathAnim = -1;
            animMode = -1;
            cachedKey = key;
            // Entries the event leaves unset stay -1, except params[29], which starts at 0 so the
            // AI flag is left as it is.
            for(int i = 0; i < params.length; i++) {
                params[i] = -1;
            }
            params[29] = 0;
            // Event numbers are offset by one, so table index 0 runs event 1.
            GameCanvas.getInstance().runEvent(key + 1);  // 加载该类型的属性表
        }
        obj.aiType = params[0];
        obj.aiParam = params[1];
        obj.sprite.sprite.projectileTypeId = params[2];
        if(!GameCanvas.isInputLocked())
        {
            // Skipped while input is locked; 1 forces state 4 with AI state 9, 0 keeps the current
            // AI state, and any other value becomes the AI state.
            if (params[3] == 1) {
                obj.state = 4;
                obj.aiState = 9;
            } else if(params[3] != 0) {
                obj.aiState = params[3];
            }
        }
        obj.level = level;
        // Example: params 21 = 50 and 22 = 2 at level 3 give 50 + 100 * 4 * 2 = 850 hit points,
        // which also becomes baseMaxHp.
        obj.baseMaxHp = obj.hp = params[21] + 100 * (level + 1) * params[22];
        obj.attackPower = params[23] + (level + 2) * params[24];
        // Example: level 3 with no bonus gives scaledValue(5) = 105, so params 26 = 4 adds 10 *
        // 105 * 4 / 100 = 42; killExp becomes (5 - 1) * 15 = 60.
        obj.defense = params[25] + 10 * scaledValue(level + 2) * params[26] / 100;
        obj.killExp = stepOffset(level + 2);
        obj.delayBase = params[4];
        obj.evasion = params[5];
        obj.agility = params[8];
        obj.critChance = params[6];
        obj.critDamage = (byte)params[7];
        if (params[27] > 0) {
            obj.setAttackShape(params[27]);
        }
        obj.pushDistance = params[28];
        if (params[29] == 1) {
            obj.aiEnabled = false;
        }
        obj.setWalkSpeed(params[9]);
        obj.setRange(params[15], params[16]);
        obj.accuracy = params[10];
        obj.setClip(params[17], params[18], params[19], params[20]);
        // These three table distances are multiplied by 16 before use.
        obj.setSightRange(params[11] * 16);
        obj.setMaxDist(params[12] * 16);
        obj.maxAtk = params[13] * 16;
        obj.setTimeout(params[14]);
        obj.hurtAnim = hurtAnim;
        obj.standAnim = standAnim;
        obj.walkAnim = walkAnim;
        obj.attackAnim = attackAnim;
        obj.skillAnim = skillAnim;
        obj.deathAnim = deathAnim;
        obj.animMode = animMode;
        obj.triggers = triggers;
        obj.scripts = scripts;
        // moves and shots replace the combatant's tables only when loaded, while triggers and
        // scripts are assigned even when null.
        if(moves != null) {
            obj.moves = moves;
        }
        if(shots != null) {
            obj.shots = shots;
        }
    }

    /**
     * 缩放值 = (基础比例 + 每级比例 × 级别) × (100 + 加成比例) / 100
     */
    public static int scaledValue(int level) {
        // Example: level 5 with bonusPercent 20 gives 105 * 120 / 100 = 126.
        return (30 + level * 15) * (100 + bonusPercent) / 100;
    }

    /**
     * 计算级别步长偏移
     */
    private static int stepOffset(int level) {
        return (level - 1) * 15;
    }

    /**
     * 查找类型 ID 在表中的序号，找不到时返回 0
     */
    private static int indexOfId(int id) {
        int idx = 0;
        for(int i = 0; i < TYPE_IDS.length; i++) {
            if(TYPE_IDS[i] == id) {
                idx = i;
                break;
            }
        }
        return idx;
    }
}
