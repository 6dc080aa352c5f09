/**
 * 脚本宿主函数
 * 脚本(XSE)导入的每个函数名对应一个 ScriptThread，invoke 从虚拟机读取参数并调用游戏
 */
public final class ScriptThread {

    // 宿主函数名表，下标即 nameIndex（脚本中的导入名为大写）
    public static final String[] names = {
            "BEGINEVENT", "ENDEVENT", "SAY", "CAMERA", "MOVE", "MSG", "STAT",
            "TASK", "TASKNEED", "TASKPAY", "TASKADD", "TASKLEVEL", "TASKDONE", "TASKEND",
            "GOLD", "ITEM", "DONE", "SLOT", "OPENMENU", "TOAST"};

    // 所属脚本，-1 表示所有脚本共用
    public int owner;
    /**
     * The imported function name as the script spells it.
     */
    public String name;
    public int nameIndex;
    public boolean active;

    /**
     * Used only by BEGINEVENT, which calls game.resetScreen(); every other case goes through
     * static GameCanvas members.
     */
    private final GameCanvas game;
    /**
     * Reads arguments for the calling script and suspends it in waitFor.
     */
    private final VirtualMachine vm;

    public ScriptThread(GameCanvas game, VirtualMachine vm) {
        this.game = game;
        this.vm = vm;
    }

    /**
     * 执行宿主函数，参数用完后出栈
     */
    public final void invoke(int script) {
        // Read once per call; the task, gold and item cases all act on this same player object.
        Player2 hero = GameCanvas.player;
        // A nameIndex outside 0..19 falls to default, which drops no arguments and does nothing.
        switch (nameIndex) {
            case 0: // 开始剧情：进入黑边画面，黑边展开后脚本继续
                GameCanvas.setState(9);
                game.resetScreen();
                // Each case reads all its arguments by position before calling dropArgs with
                // exactly that count. Calling dropArgs first, or with a wrong count, would shift
                // the arguments read next.
                VirtualMachine.dropArgs(script, 0);
                break;
            case 1: // 结束剧情：回到游戏，镜头重新跟随主角
                GameCanvas.setState(4);
                GameCanvas.setFollowTarget(hero.actor, false, false);
                VirtualMachine.dropArgs(script, 0);
                break;
            case 2: // 对话，关闭后继续
                GameCanvas.showMessage(vm.getStringArg(script, 0));
                // The argument is dropped before the script is suspended. Wait action 3 is shared
                // with TOAST (case 19), so both resume through the same completion.
                VirtualMachine.dropArgs(script, 1);
                waitFor(script, 3);
                break;
            case 3: // 镜头移动到 (x, y)，到达后继续
                GameCanvas.setScrollTarget(vm.getIntArg(script, 0), vm.getIntArg(script, 1), vm.getIntArg(script, 2), false);
                VirtualMachine.dropArgs(script, 3);
                waitFor(script, 1);
                break;
            case 4: { // 精灵走到 (x, y)，到达后继续
                // Argument 0 indexes Sprite3.sprites directly, so an index out of range throws.
                // For example, MOVE(2, 100, 50, 1) sets sprites[2].path to {100, 50, 1} and waits
                // on action 2.
                Sprite3 sprite = Sprite3.sprites[vm.getIntArg(script, 0)];
                sprite.path = new int[] {vm.getIntArg(script, 1), vm.getIntArg(script, 2), vm.getIntArg(script, 3)};
                GameCanvas.addSprite(sprite);
                VirtualMachine.dropArgs(script, 4);
                waitFor(script, 2);
                break;
            }
            case 5: // 提示信息
                GameCanvas.showWarningDialog(vm.getStringArg(script, 0), 2);
                VirtualMachine.dropArgs(script, 1);
                break;
            case 6: // 属性表的一项
                // The value is cast to short, so anything above 32767 wraps. For example, 70000 is
                // stored as 4464.
                StatApplier.params[vm.getIntArg(script, 0)] = (short) vm.getIntArg(script, 1);
                VirtualMachine.dropArgs(script, 2);
                break;
            case 7: // 新任务或更新任务
                hero.upsertTask(vm.getIntArg(script, 0), vm.getStringArg(script, 1), vm.getStringArg(script, 2), true);
                VirtualMachine.dropArgs(script, 3);
                break;
            case 8: // 任务目标：目标编号和数量（taskNames 只有一个空名字，不提示“获得|名字”）
                // A single target id and its count are wrapped in one-element arrays. The second
                // and fourth arrays are always {0}.
                hero.setPendingRequirements(new int[] {vm.getIntArg(script, 0)}, new int[] {0},
                        new int[] {vm.getIntArg(script, 1)}, new int[] {0});
                VirtualMachine.dropArgs(script, 2);
                break;
            case 9: // 任务奖励：银两和经验
                hero.setPendingGold(vm.getIntArg(script, 0));
                hero.setPendingExp(vm.getIntArg(script, 1));
                VirtualMachine.dropArgs(script, 2);
                break;
            case 10: // 接受任务
                hero.setPendingMode(vm.getIntArg(script, 0));
                GameCanvas.updateSlotStates();
                VirtualMachine.dropArgs(script, 1);
                break;
            case 11: // 任务进度，没有该任务时为 -1
                // Instead of dropArgs, this case passes 1 to setResult, which matches the one
                // argument it read.
                VirtualMachine.setResult(script, 1, hero.eventValue(vm.getIntArg(script, 0)));
                break;
            case 12: // 任务是否已完成
                // The boolean becomes 1 or 0 because scripts work with ints.
                VirtualMachine.setResult(script, 1, hero.isQuestDone(hero.indexOfEvent(vm.getIntArg(script, 0))) ? 1 : 0);
                break;
            case 13: // 交任务，发放奖励
                hero.endTasks();
                GameCanvas.updateSlotStates();
                VirtualMachine.dropArgs(script, 0);
                break;
            case 14: // 银两
                hero.addRawGold(vm.getIntArg(script, 0));
                VirtualMachine.dropArgs(script, 1);
                break;
            case 15: // 物品：类别、编号、数量
                hero.addItemCount(vm.getIntArg(script, 0), vm.getIntArg(script, 1), vm.getIntArg(script, 2));
                VirtualMachine.dropArgs(script, 3);
                break;
            case 16: // 事件已完成，不再触发
                // The script's argument is converted with taskIdOf before the task is marked done.
                hero.markTaskDone(Player2.taskIdOf(vm.getIntArg(script, 0)));
                VirtualMachine.dropArgs(script, 1);
                break;
            case 17: // 背景图：槽位、位置、图片、滚动方式、方向
                GameCanvas.setSlot(vm.getIntArg(script, 0), vm.getIntArg(script, 1), vm.getIntArg(script, 2),
                        vm.getIntArg(script, 3), vm.getIntArg(script, 4), vm.getIntArg(script, 5));
                // The slot count is set from the last SLOT call, not the largest one. SLOT 0, 1, 2
                // gives 3, but a later SLOT 0 drops the count back to 1, so slots must be set in
                // ascending order.
                GameCanvas.slotsInUse = vm.getIntArg(script, 0) + 1;
                VirtualMachine.dropArgs(script, 6);
                break;
            case 18: // 序章结束，进入游戏
                // Here the drop comes before openMenu, unlike the other cases, which drop their
                // arguments after the game call.
                VirtualMachine.dropArgs(script, 0);
                GameCanvas.openMenu();
                break;
            case 19: // 序章文字，显示若干帧或按右软键跳过
                DialogScreen.showToast(vm.getStringArg(script, 0), vm.getIntArg(script, 1));
                // Set right after the toast is shown and before the script waits on action 3.
                GameCanvas.menuOpen = true;
                VirtualMachine.dropArgs(script, 2);
                waitFor(script, 3);
                break;
            default:
                break;
        }
    }

    // 设置等待的场景动作并挂起脚本，updateState 完成后继续
    private void waitFor(int script, int action) {
        // The done flag is cleared before the new action is set and the thread is suspended. This
        // way a completion left over from an earlier wait cannot resume this one.
        GameCanvas.waitDone = false;
        GameCanvas.waitAction = action;
        vm.suspendThread(script);
    }
}
