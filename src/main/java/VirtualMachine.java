/*
 * Loads compiled scripts from resources and interprets their instructions, switching between up to
 * two scripts by time slice. loadScript reads a header, instruction arrays, a string table,
 * exported functions and imported names into a ScriptState, then startScript sets the program
 * counter and reserves globals and entry locals on the data stack. run repeatedly picks a script,
 * honours sleep, executes one instruction through executeInstruction and advances the counter when
 * the instruction did not move it. Operands resolve through getType and getValue to immediates,
 * stack pairs of value and type, or a return register, and host function slots in threads are
 * reached by IMPORT. Per-script state lives in static arrays indexed by script number, so every
 * instance of this class shares it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class VirtualMachine {
    // Scripting engine
    public static final int MAX_SCRIPTS = 2;
    /**
     * Owner value for a host function slot that any script may import.
     */
    public static final int NO_SCRIPT = -1;
    /**
     * Program counter value meaning a script has nothing left to run; run suspends the script and
     * notifies the host when it sees a negative counter.
     */
    public static final int NO_THREAD = -1;

    // instruction set
    private static final int LBC_COPY = 0;

    /**
     * Opcodes are compared against byte 0 of each instruction array; an opcode with no case in
     * executeInstruction does nothing and run simply advances the counter.
     */
    private static final int LBC_ADD = 1;
    private static final int LBC_SUB = 2;
    private static final int LBC_MUL = 3;
    private static final int LBC_DIV = 4;
    private static final int LBC_MOD = 5;
    private static final int LBC_POW = 6;
    private static final int LBC_NEG = 7;
    private static final int LBC_INC = 8;
    private static final int LBC_DEC = 9;

    private static final int LBC_AND = 10;
    private static final int LBC_OR = 11;
    private static final int LBC_XOR = 12;
    private static final int LBC_NOT = 13;
    private static final int LBC_SHL = 14;
    private static final int LBC_SHR = 15;

    private static final int LBC_SCAT = 16;
    private static final int LBC_SLEN = 17;
    private static final int LBC_SSUB = 18;

    private static final int LBC_JMP = 19;

    private static final int LBC_EQ = 20;
    private static final int LBC_NE = 21;
    private static final int LBC_GT = 22;
    private static final int LBC_LT = 23;
    private static final int LBC_GE = 24;
    private static final int LBC_LE = 25;

    private static final int LBC_PUSH = 26;
    private static final int LBC_POP = 27;

    private static final int LBC_FNC = 28;
    private static final int LBC_RET = 29;
    private static final int LBC_IMPORT = 30;

    private static final int LBC_SLEEP = 31;
    private static final int LBC_EXIT = 32;

    // operand types
    private static final int LVT_IVAR = 0;
    /**
     * Operand kinds are byte 0 of each 5-byte operand. Immediate kinds carry their value in the
     * four data bytes and report the kind itself as their type; STKADDR names a stack pair,
     * STKINDEX names a pair through a base stored on the stack, and RETVAL names the return
     * register.
     */
    private static final int LVT_FVAR = 1;
    private static final int LVT_STRADDR = 2;
    private static final int LVT_STKADDR = 3;
    private static final int LVT_STKINDEX = 4;
    private static final int LVT_RETVAL = 8;

    // general state
    public static GameCanvas host;

    /**
     * One host function slot per entry of ScriptThread.names, so spawnDefaults can fill every slot
     * once after initialize.
     */
    public static final int threadCount = ScriptThread.names.length;

    /**
     * Host function slots, filled by registerHostFunction and searched by name on LBC_IMPORT.
     */
    public static ScriptThread[] threads = new ScriptThread[threadCount];

    /**
     * Every stack entry takes two ints, a value and its type, so slot counts are multiplied by
     * this when reserving or releasing.
     */
    public static final int OP_LEN = 2;

    // execution
    public boolean halted;
    /**
     * In mode 0 run rotates among running scripts by their delay; any other value keeps run on
     * currentThread. initialize sets 1 and readHeader does not change this field.
     */
    public int schedulingMode;
    
    // per script, 7 slots: 0 pc, 1 entry function, 2 stack top, 3 frame base,
    // 4 global slots, 5 call depth, 6 delay
    private static int[] threadState;

    /**
     * Per script, [0] holds the type and [1] the value written through RETVAL operands or by
     * setResult.
     */
    private static int[][] returnRegister;

    /**
     * Per script, [0] type and [1] value from the latest popPair, read back by LBC_POP.
     */
    private static int[][] popped;

    /**
     * Per script, the export index of each active call by depth (slot 5), so LBC_RET can find the
     * local and parameter counts; holds up to 32 nested calls.
     */
    private static short[][] callStack;

    /**
     * Indexed by script number; initialize fills only the first MAX_SCRIPTS entries.
     */
    public static ScriptState[] scripts = new ScriptState[3];

    /**
     * Index into scripts of the script being executed, not an index into threads; all operand
     * helpers read its state.
     */
    public int currentThread;
    /**
     * Start of the current time slice in milliseconds; in mode 0 the script changes once the clock
     * passes this plus the script's delay.
     */
    public long switchTime;

    /**
     * Per-script string tables; ADD and SCAT on string operands overwrite entries in the executing
     * script's table.
     */
    public static String[][] strings;


    /**
     * Scratch values for the name lookup in LBC_IMPORT.
     */
    private String targetName;
    private String candidateName;

    /**
     * Loaded image and run flags of one script; its counter, stack pointers and call depth live in
     * threadState instead.
     */
    public static final class ScriptState {
        /**
         * One byte array per instruction: opcode, operand count, then five bytes per operand.
         */
        public byte[][] code;
        public String[] exportNames;
        public String[] importNames;
        /**
         * Three ints per export: bytecode address, parameter count, local count; export i starts
         * at i*3.
         */
        public int[] symbolTable;
        /**
         * Holds pairs written by pushPair, the value first and its type in the next slot above.
         */
        public int[] dataStack;

        public boolean loaded;
        public boolean running;
        public boolean sleeping;
        /**
         * When false, startScript sets the counter to NO_THREAD, so the script finishes on its
         * first run step instead of entering its entry function.
         */
        public boolean looping;

        /**
         * Time slice length in milliseconds used by mode-0 scheduling.
         */
        public long delay;
        /**
         * Clock time at which a sleeping script may continue.
         */
        public long wakeTime;

    }


    /**
     * Stores the host in a static field, so a later instance replaces it for all.
     */
    public VirtualMachine(GameCanvas host) {
        VirtualMachine.host = host;
        halted = false;
    }

    /**
     * Must run before loadScript: allocates the shared per-script arrays, replaces both script
     * slots with fresh unloaded states and creates every host function slot unnamed and inactive.
     */
    public final void initialize() {
        returnRegister = new int[MAX_SCRIPTS][2];
        popped = new int[MAX_SCRIPTS][2];
        threadState = new int[MAX_SCRIPTS * 7];
        callStack = new short[MAX_SCRIPTS][32];

        for (int i = 0; i < MAX_SCRIPTS; i++) {
            scripts[i] = new ScriptState();
            scripts[i].loaded = false;
            scripts[i].running = false;
            scripts[i].looping = false;
            scripts[i].sleeping = false;
        }

        for (int i = 0; i < threadCount; i++) {
            threads[i] = new ScriptThread(host, this);
            threads[i].active = false;
            threads[i].name = null;
        }


        strings = new String[MAX_SCRIPTS][];


        schedulingMode = 1;
        currentThread = 0;
    }

    /**
     * Drops each script's data, then all host slots and shared arrays; initialize must run again
     * before any later load or run.
     */
    public final void release() {
        for (int i = 0; i < MAX_SCRIPTS; i++) {
            if (scripts[i] != null) {
                releaseScript(i);
                scripts[i] = null;
            }
        }

        for (int i = 0; i < threadCount; i++) {
            threads[i] = null;
        }

        returnRegister = null;
        popped = null;
        threadState = null;
        callStack = null;
        strings = null;
    }

    /**
     * Acts only on a loaded script; clearing loaded and running makes run and isThreadActive skip
     * the slot, and its code, strings and tables are dropped.
     */
    public static void releaseScript(int index) {
        if (scripts[index] != null && scripts[index].loaded) {
            scripts[index].dataStack = null;

            scripts[index].loaded = false;
            scripts[index].running = false;

            scripts[index].code = null;

            strings[index] = null;
            scripts[index].symbolTable = null;
            scripts[index].exportNames = null;
            scripts[index].importNames = null;
        }
    }

    /**
     * Loads the compiled script at a resource path into slot index and starts it, returning index;
     * an index at or above MAX_SCRIPTS returns MAX_SCRIPTS + 3, which is 5, without reading
     * anything. A nonzero schedulingOverride replaces the mode stored in the file. Read failures
     * are printed and rethrown before loaded is set.
     */
    public final int loadScript(final String path, int schedulingOverride, int index) throws Exception {

        boolean validThread = false;

        if (index < MAX_SCRIPTS) {
            validThread = true;
        }

        if (!validThread) {
            return MAX_SCRIPTS + 3;
        }

        // The resource is looked up through String's class, so by Class.getResourceAsStream rules
        // a name without a leading slash resolves relative to the java.lang package; a missing
        // resource gives a null stream and the first read throws.
        final DataInputStream file = new DataInputStream(path.getClass().getResourceAsStream(path));

        try {
            // The reads must follow the file layout in this order: header, instructions, strings,
            // exports, imports.
            readHeader(index, file, schedulingOverride);
            readBytecode(index, file);
            readStrings(index, file);
            readExportNames(index, file);
            readImportNames(index, file);
        } catch (Exception x) {
            x.printStackTrace();
            throw x;
        }

        file.close();

        // startScript needs the export table read above to find the entry function.
        scripts[index].loaded = true;
        scripts[index].running = true;
        startScript(index);

        return index;
    }

    /**
     * Reads the fixed header; a wrong magic string or a version other than 0.8 is reported but
     * reading carries on.
     */
    private void readHeader(int index, DataInputStream file, int schedulingOverride) throws IOException {
        final String header;

        if (!(header = file.readUTF()).equals("XSE0")) {
            reportError((byte) 2);
        }

        final int majorVer = file.read();
        final int minorVer = file.read();

        if (majorVer != 0 || minorVer != 8) {
            reportError((byte) 3);
        }

        final int dataStackSize;

        // A stored size of 0 selects a default stack of 1024 ints.
        if ((dataStackSize = file.readInt()) == 0) {
            scripts[index].dataStack = new int[1024];
        } else {
            scripts[index].dataStack = new int[dataStackSize];
        }

        // Count of global pairs, reserved later by startScript.
        threadState[index * 7 + 4] = file.readInt();

        // Only a byte equal to 1 makes the script looping.
        scripts[index].looping = file.readByte() == 1;

        // Export index of the entry function.
        threadState[index * 7 + 1] = file.readInt();

        // This local shadows the field and only decides the delay below; the field schedulingMode
        // is left as it was.
        int schedulingMode = file.readByte();

        scripts[index].delay = file.readInt();

        if (schedulingOverride != 0) {
            schedulingMode = schedulingOverride;
        }

        // Modes 1, 2 and 3 replace the file delay with 20, 40 or 80 ms and also store it in slot
        // 6; any other mode keeps the delay read from the file and leaves slot 6 unchanged. For
        // example an override of 2 gives a delay of 40 whatever the file held.
        switch (schedulingMode) {
            case 1:
                scripts[index].delay = threadState[index * 7 + 6] = 20;

                break;
            case 2:
                scripts[index].delay = threadState[index * 7 + 6] = 40;
                break;
            case 3:
                scripts[index].delay = threadState[index * 7 + 6] = 80;
                break;
        }
    }

    /**
     * Reads the instruction count, then for each instruction a short opcode truncated to its low
     * byte, an operand count byte and five bytes per operand; an instruction with two operands
     * becomes a 12-byte array.
     */
    private static void readBytecode(int index, DataInputStream file) throws IOException {
        final int lbcSize = file.readInt();

        scripts[index].code = new byte[lbcSize][];

        for (int x = -1; ++x < lbcSize; ) {
            final byte opcode = (byte) file.readShort();
            final byte operandCount = file.readByte();

            // each operand takes 5 bytes: type followed by 4 data bytes
            scripts[index].code[x] = new byte[operandCount * 5 + 2];
            scripts[index].code[x][0] = opcode;
            scripts[index].code[x][1] = operandCount;

            for (int y = -1; ++y < operandCount; ) {
                final byte type = file.readByte();
                scripts[index].code[x][2 + y * 5] = type;

                scripts[index].code[x][2 + y * 5 + 1] = file.readByte();
                scripts[index].code[x][2 + y * 5 + 2] = file.readByte();
                scripts[index].code[x][2 + y * 5 + 3] = file.readByte();
                scripts[index].code[x][2 + y * 5 + 4] = file.readByte();
            }
        }
    }

    /**
     * Writes to the executing script's string table, not to a slot being loaded.
     */
    private void setString(int i, String str) {
        strings[currentThread][i] = str;
    }

    /**
     * Entries are referenced by index from STRADDR operands and from stack values of string type.
     */
    private static void readStrings(int index, DataInputStream file) throws IOException {
        final int numStrings = file.readInt();

        strings[index] = new String[numStrings];

        for (int i = 0; i < numStrings; i++) {
            strings[index][i] = file.readUTF();
        }
    }

    /**
     * Each export is stored as an int address, a byte parameter count, an int local count and a
     * UTF name. Names and triples share index i, so export 2's address is symbolTable[6].
     */
    private static void readExportNames(int index, DataInputStream file) throws IOException {
        final int exportCount;

        exportCount = file.readInt();

        scripts[index].symbolTable = new int[exportCount * 3];
        scripts[index].exportNames = new String[exportCount];

        int i = -1;
        while (++i < exportCount) {
            final int bcAddr = file.readInt();
            final byte paramCount = file.readByte();
            final int localCount = file.readInt();
            final String name = file.readUTF();

            scripts[index].exportNames[i] = name;
            scripts[index].symbolTable[i * 3] = bcAddr;
            scripts[index].symbolTable[i * 3 + 1] = paramCount;
            scripts[index].symbolTable[i * 3 + 2] = localCount;
        }

    }

    /**
     * Import names are indexed by the operand of LBC_IMPORT.
     */
    private static void readImportNames(int index, DataInputStream file) throws IOException {
        final int importCount;

        importCount = file.readInt();

        scripts[index].importNames = new String[importCount];

        for (int i = 0; i < importCount; i++) {
            scripts[index].importNames[i] = file.readUTF();
        }
    }

    /**
     * Prints only; no caller stops on it, so loading or execution continues after the report.
     */
    private void reportError(byte errorType) {
        System.out.println("VM ERROR: " + errorType);
        System.out.println("Could not run thread: " + currentThread);
        System.out.println("==========================================================");
    }

    /**
     * Runs instructions until no script is loaded and running, runTime ms have passed (-1 means no
     * limit), a return from the outermost call sets halted, or the current script's counter is
     * negative. Only that last exit suspends the script and calls host.onScriptFinished. The clock
     * is read once per step, before the instruction runs.
     */
    public final void run(int runTime) {
        final long startTime = switchTime = currentTime();
        halted = false;

        for (; ; ) {
            boolean hasRunningScript = false;

            for (int i = 0; i < MAX_SCRIPTS; i++) {
                if ((scripts[i].loaded) && scripts[i].running) {
                    hasRunningScript = true;
                }
            }

            if (!hasRunningScript) {
                break;
            }

            boolean runScript = true;

            final long time = currentTime();

            if (schedulingMode == 0) {
                // Switches when the slice has run out or the current script stopped. The scan
                // wraps at MAX_SCRIPTS and ends because the check above found at least one loaded
                // running script; with both running, 0 passes to 1 and 1 back to 0.
                if (time > switchTime + scripts[currentThread].delay || !scripts[currentThread].running) {
                    do {
                        currentThread++;

                        if (currentThread >= MAX_SCRIPTS) {
                            currentThread = 0;
                        }
                    } while (!(scripts[currentThread].loaded) || !(scripts[currentThread].running));

                    switchTime = time;
                }
            }

            // A sleeping script spends the whole step idle until the clock reaches wakeTime; the
            // step still counts toward runTime.
            if (scripts[currentThread].sleeping) {
                if (time >= scripts[currentThread].wakeTime) {
                    scripts[currentThread].sleeping = false;
                } else {
                    runScript = false;
                }
            }

            if (runScript) {
                final int oldPc;

                // A negative counter means the script finished, either from NO_THREAD at start or
                // from a return out of its outermost call.
                if ((oldPc = threadState[currentThread * 7]) < 0) {
                    suspendThread(currentThread);
                    host.onScriptFinished();
                    return;
                }

                executeInstruction();

                // Jumps, taken branches and calls set the counter themselves; every other
                // instruction leaves it and moves on here. A jump to its own address therefore
                // also advances by one.
                if (oldPc == threadState[currentThread * 7]) {
                    threadState[currentThread * 7]++;
                }
            }

            // Checked after the step, so each call executes at least one step before timing out.
            if (runTime != -1) {
                if (time > (startTime + runTime)) {
                    break;
                }
            }

            if (halted) {
                break;
            }
        }
    }

    /**
     * Decodes and executes the instruction at the current counter of currentThread. For arithmetic
     * and bitwise codes operand 0 is the destination: its stored type selects the operation and
     * the result goes back through setOperandValue, which ignores immediate destinations. In most
     * arithmetic codes an unhandled type reports an error and leaves the destination unchanged.
     */
    private void executeInstruction() {
        final byte[] location = scripts[currentThread].code[threadState[currentThread * 7]];

        final byte opcode = location[0];

        switch (opcode) {
            case LBC_COPY: {
                // the destination is read first, as for the other binary operations
                getType(0);
                getValue(0);

                final byte op1Type = getType(1);
                final int op1Value = getValue(1);

                // Type is written before value so the destination takes the source's type too; a
                // string index copied this way is read as a string by later operations.
                setOperandType(0, op1Type);
                setOperandValue(0, op1Value);
                break;
            }

            case LBC_ADD: {
                final byte op1Type = getType(0);
                final int op1Value = getValue(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        // getInt parses a string source, so 5 plus a source holding "12" stores
                        // 17; a non-numeric string makes Integer.parseInt throw.
                        setOperandValue(0, op1Value + getInt(1));

                        break;

                    case LVT_FVAR:
                        break;
                    case LVT_STRADDR:
                        // Both sides become text and the result replaces the table entry the
                        // destination points at: index 3 holding "hp" plus integer 9 stores "hp9"
                        // at index 3.
                        final String s = getString(0) + getString(1);
                        setString(getValue(0), s);
                        break;
                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_SUB: {
                final byte op1Type = getType(0);
                final int op1Value = getValue(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        setOperandValue(0, op1Value - getInt(1));

                        break;

                    case LVT_FVAR:
                        break;

                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_MUL: {
                final byte op1Type = getType(0);
                final int op1Value = getValue(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        setOperandValue(0, op1Value * getInt(1));

                        break;

                    case LVT_FVAR:
                        break;

                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_DIV: {
                final byte op1Type = getType(0);
                final int op1Value = getValue(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        // Integer division truncates toward zero; a zero divisor makes Java throw
                        // ArithmeticException, which nothing here catches.
                        setOperandValue(0, op1Value / getInt(1));

                        break;
                    case LVT_FVAR:
                        break;
                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_MOD: {
                final byte op1Type = getType(0);
                final int op1Value = getValue(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        // Java remainder keeps the sign of the dividend: -7 % 3 gives -1.
                        setOperandValue(0, op1Value % getInt(1));

                        break;
                    case LVT_FVAR:
                        break;
                }
            }
            break;

            case LBC_POW: {
                final byte op1Type = getType(0);
                final int op1Value = getValue(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        // See power for how the result is formed.
                        setOperandValue(0, power(op1Value, getInt(1)));

                        break;
                    case LVT_FVAR:
                        break;
                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_POP:
                // On underflow popPair reports and popped keeps its previous pair, which is then
                // written.
                popPair(currentThread);

                // The popped type and value replace both halves of the destination, as in
                // LBC_COPY.
                setOperandType(0, popped[currentThread][0]);
                setOperandValue(0, popped[currentThread][1]);
                break;
            case LBC_NEG: {
                final byte op1Type = getType(0);

                switch (op1Type) {
                    case LVT_IVAR:
                        // Integer.MIN_VALUE negates to itself under two's complement.
                        setOperandValue(0, -getInt(0));

                        break;

                    case LVT_FVAR:
                        break;

                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_INC: {
                int num = 0;

                final byte op1Type = getType(0);
                switch (op1Type) {
                    case LVT_IVAR:
                        num = getInt(0);
                        // INC and DEC read the integer, step it by one and write back;
                        // Integer.MAX_VALUE plus one wraps to Integer.MIN_VALUE.
                        setOperandValue(0, ++num);

                        break;

                    case LVT_FVAR:
                        break;

                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_DEC: {
                int num = 0;

                final byte op1Type = getType(0);
                switch (op1Type) {
                    case LVT_IVAR:
                        num = getInt(0);
                        setOperandValue(0, --num);


                        break;

                    case LVT_FVAR:
                        break;

                    default:
                        reportError((byte) -6);
                        break;
                }
            }
            break;

            case LBC_AND: {
                // The bitwise codes use the destination's raw value whatever its type, while the
                // source goes through getInt, so a string source is parsed first.
                final byte type = getType(0);
                final int num1 = getValue(0);
                final int num2 = getInt(1);

                setOperandValue(0, num1 & num2);
            }
            break;

            case LBC_OR: {
                final byte type = getType(0);
                final int num1 = getValue(0);
                final int num2 = getInt(1);

                setOperandValue(0, num1 | num2);
            }
            break;

            case LBC_XOR: {
                final byte type = getType(0);
                final int num1 = getValue(0);
                final int num2 = getInt(1);

                setOperandValue(0, num1 ^ num2);
            }
            break;

            case LBC_NOT: {
                // NOT reads the destination through getInt, so a destination of string type is
                // parsed before inverting.
                setOperandValue(0, ~getInt(0));
            }
            break;

            case LBC_SHL: {
                final byte type = getType(0);
                final int num1 = getValue(0);
                final int num2 = getInt(1);

                // Java uses only the low five bits of the shift count, so a count of 33 shifts by
                // 1; SHR is arithmetic and keeps the sign.
                setOperandValue(0, num1 << num2);
            }
            break;

            case LBC_SHR: {
                final byte type = getType(0);
                final int num1 = getValue(0);
                final int num2 = getInt(1);

                setOperandValue(0, num1 >> num2);
            }
            break;

            case LBC_SLEN: {
            }
            break;

            case LBC_SSUB:
                break;

            case LBC_JMP: {
                // Operand 0 gives the target instruction index.
                threadState[currentThread * 7] = getValue(0);
            }
            break;

            case LBC_EQ:
            case LBC_NE:
            case LBC_GT:
            case LBC_LT:
            case LBC_GE:
            case LBC_LE: {
                final byte op1Type = getType(0);
                // Operand 2 holds the target index for all six comparisons.
                final int jmpAddr = getValue(2);
                boolean condition = false;

                switch (opcode) {
                    case LBC_EQ:
                        // Operand 0's type picks integer or string comparison; any other type
                        // leaves the condition false and execution falls through.
                        switch (op1Type) {
                            case LVT_IVAR:
                                if (getInt(0) == getInt(1)) {
                                    condition = true;
                                }
                                break;

                            case LVT_STRADDR:
                                // EQ and NE compare string contents, not table indices.
                                if (getString(0).equals(getString(1))) {
                                    condition = true;
                                }
                                break;

                            default:
                                condition = false;
                                break;
                        }
                        break;
                    case LBC_NE:
                        switch (op1Type) {
                            case LVT_IVAR:
                                if (getInt(0) != getInt(1)) {
                                    condition = true;
                                }

                                break;

                            case LVT_STRADDR:
                                if (!getString(0).equals(getString(1))) {
                                    condition = true;
                                }
                                break;

                            default:
                                condition = false;
                                break;

                        }
                        break;
                    case LBC_GT:
                        switch (op1Type) {
                            case LVT_IVAR:
                                if (getInt(0) > getInt(1)) {
                                    condition = true;
                                }
                                break;

                            case LVT_STRADDR:
                                final String str = getString(0);
                                final String str2 = getString(1);

                                // Ordering of strings is by length only, so "abc" counts as
                                // greater than "zz".
                                if (str.length() > str2.length()) {
                                    condition = true;
                                }
                                break;

                            default:
                                condition = false;
                                break;
                        }
                        break;
                    case LBC_LT:
                        switch (op1Type) {
                            case LVT_IVAR:
                                if (getInt(0) < getInt(1)) {
                                    condition = true;
                                }
                                break;

                            case LVT_STRADDR:
                                final String str = getString(0);
                                final String str2 = getString(1);

                                if (str.length() < str2.length()) {
                                    condition = true;
                                }
                                break;

                            default:
                                condition = false;
                                break;
                        }
                        break;
                    case LBC_GE:
                        switch (op1Type) {
                            case LVT_IVAR:
                                if (getInt(0) >= getInt(1)) {
                                    condition = true;
                                }
                                break;
                            case LVT_STRADDR:
                                final String str = getString(0);
                                final String str2 = getString(1);

                                if (str.length() >= str2.length()) {
                                    condition = true;
                                }
                                break;
                            default:
                                condition = false;
                                break;
                        }
                        break;
                    case LBC_LE:
                        switch (op1Type) {
                            case LVT_IVAR:
                                if (getInt(0) <= getInt(1)) {
                                    condition = true;
                                }
                                break;
                            case LVT_STRADDR:
                                final String str = getString(0);
                                final String str2 = getString(1);
                                if (str.length() <= str2.length()) {
                                    condition = true;
                                }
                                break;

                            default:
                                condition = false;
                                break;
                        }
                }

                // On a match the counter is set and the method returns; otherwise the next
                // instruction follows.
                if (condition) {
                    threadState[currentThread * 7] = jmpAddr;
                    return;
                }
            }
            break;

            case LBC_SCAT: {
                final byte op1Type = getType(0);
                final byte op2Type = getType(1);

                // Runs if either side is a string; the destination's value is used as a string
                // index even when only the source is a string. Index 5 holding "ab" and integer 7
                // gives "ab7" at index 5.
                if (op1Type == LVT_STRADDR || op2Type == LVT_STRADDR) {
                    final int addr = getValue(0);
                    final String str = getStringAt(addr);
                    final String str2 = getString(1);

                    setString(addr, str + str2);
                }
            }
            break;
            case LBC_SLEEP: {
                if (scripts[currentThread].sleeping) {
                    return;
                }

                // The duration is the raw four-byte operand data, not resolved through the stack,
                // so a stack operand yields its offset rather than the stored value.
                final int mSec = getOperandOffset(0);

                scripts[currentThread].wakeTime = currentTime() + mSec;
                // run skips this script until wakeTime; the counter still moves past this
                // instruction on this step.
                scripts[currentThread].sleeping = true;
            }
            break;
            case LBC_EXIT: {
                final int exitCode = getValue(0);

                // Stops only this script; run ends once no loaded script is running.
                scripts[currentThread].running = false;
            }
            break;
            case LBC_PUSH: {
                final int op1Type = getType(0);
                final int op1Value = getValue(0);

                // Pushes the resolved pair, so pushing a stack operand copies its current type and
                // value.
                pushPair(currentThread, op1Type, op1Value);
            }
            break;
            case LBC_FNC: {
                // Operand 0's value is an export index of the executing script.
                final int symIndex = getValue(0);

                callSub(currentThread, symIndex);
            }
            break;
            case LBC_RET: {
                int returnAddress = 0;
                int scriptIdx = currentThread;
                int localVars;

                int stackAdjustment;

                // Depth (slot 5) is decremented first, giving the export index of the function
                // returning now.
                final short funcIndex = callStack[currentThread][--threadState[currentThread * 7 + 5]];

                localVars = scripts[scriptIdx].symbolTable[funcIndex * 3 + 2];

                // callSub left the return-address pair below the reserved locals, so its value
                // sits locals*2 + 2 below the top; with 3 locals it is read at top - 8.
                returnAddress = scripts[currentThread].dataStack[threadState[currentThread * 7 + 2] - ((localVars * OP_LEN) + OP_LEN)];

                threadState[currentThread * 7] = returnAddress;

                // Frees the locals, the return pair and the parameters pushed by the caller: 3
                // locals and 2 parameters release (3+2+1)*2 = 12 ints, and the frame base drops to
                // the new top.
                stackAdjustment = (((localVars + scripts[scriptIdx].symbolTable[3 * funcIndex + 1] + 1) * OP_LEN));

                releaseStack(currentThread, stackAdjustment);

                // Returning from the outermost call ends the script: the counter becomes -1 and
                // halted makes run stop; on its next call run sees the negative counter and
                // reports the script finished.
                if (threadState[currentThread * 7 + 5] < 1) {
                    halted = true;
                    threadState[currentThread * 7] = -1;
                    return;
                }
            }
            break;
            case LBC_IMPORT: {
                // Operand 0's raw data is an index into importNames.
                targetName = getImportName(getOperandOffset(0));

                boolean threadFound = false;

                for (int i = 0; i < threadCount; i++) {
                    candidateName = threads[i].name;

                    if (targetName.equals(candidateName)) {
                        // The first slot with the same name owned by this script or by NO_SCRIPT
                        // is invoked with the caller's index; with no match the instruction does
                        // nothing.
                        if (threads[i].owner == currentThread || threads[i].owner == NO_SCRIPT) {
                            threads[i].invoke(currentThread);
                            break;
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Resets a script to its entry point. A looping script's counter becomes the entry export's
     * bytecode address; otherwise NO_THREAD. Stack top, frame base and depth go to 0, then globals
     * and the entry function's locals are reserved; each reserve also moves the frame base, so 4
     * globals and 2 locals leave top and base at 12.
     */
    public final void startScript(final int scriptIndex) {
        if (scripts[scriptIndex].looping) {
            threadState[scriptIndex * 7] = scripts[scriptIndex].symbolTable[threadState[scriptIndex * 7 + 1] * 3];
        } else {
            threadState[scriptIndex * 7] = NO_THREAD;
        }

        scripts[scriptIndex].wakeTime = 0;
        scripts[scriptIndex].sleeping = false;
        threadState[scriptIndex * 7 + 2] = 0;
        threadState[scriptIndex * 7 + 5] = 0;
        threadState[scriptIndex * 7 + 3] = 0;

        reserveStack(scriptIndex, threadState[scriptIndex * 7 + 4] * OP_LEN);
        reserveStack(scriptIndex, scripts[scriptIndex].symbolTable[threadState[scriptIndex * 7 + 1] * 3 + 2] * OP_LEN);

        scripts[scriptIndex].loaded = true;
    }

    /**
     * Only a loaded script can be resumed; it becomes current and gets a fresh time slice.
     */
    public final void resumeThread(int index) {
        if (isThreadActive(index) == 0) {
            return;
        }

        scripts[index].running = true;

        currentThread = index;
        switchTime = currentTime();
    }

    /**
     * Clears running, so mode-0 scheduling skips the script and run stops once none are running.
     */
    public final void suspendThread(int index) {
        if (isThreadActive(index) == 0) {
            return;
        }

        scripts[index].running = false;
    }

    /**
     * True when the script's running flag is clear; an index past the scripts array gives false.
     */
    public static boolean isStopped(int index) {
        if (index > scripts.length - 1) {
            return false;
        }

        if (scripts[index].running == false) {
            return true;
        }

        return false;
    }

    /**
     * Same effect as LBC_SLEEP but called from host code; the delay counts from now.
     */
    public final void sleep(int index, int ms) {
        if (isThreadActive(index) == 0) {
            return;
        }

        scripts[index].sleeping = true;
        scripts[index].wakeTime = currentTime() + ms;
    }

    /**
     * Writes the type half of a stack operand or the return register; immediate operands are not
     * writable and the call does nothing for them.
     */
    private final void setOperandType(final int opIndex, final int value) {
        final byte opType;

        if ((opType = getOperandKind(opIndex)) == LVT_STKADDR) {
            final int addr = resolveSlot(getOperandOffset(opIndex), true);
            scripts[currentThread].dataStack[addr] = value;
        } else if (opType == LVT_STKINDEX) {
            final int addr = resolveSlot(getIndirectOffset(opIndex), true);
            scripts[currentThread].dataStack[addr] = value;
        } else if (opType == LVT_RETVAL) {
            returnRegister[currentThread][0] = value;
        }
    }

    /**
     * Value-half counterpart of setOperandType; arithmetic codes call only this, so the
     * destination keeps its stored type.
     */
    private final void setOperandValue(final int index, final int val) {
        final byte opType;

        if ((opType = getOperandKind(index)) == LVT_STKADDR) {
            final int addr = resolveSlot(getOperandOffset(index), false);

            scripts[currentThread].dataStack[addr] = val;
        } else if (opType == LVT_STKINDEX) {
            final int addr = resolveSlot(getIndirectOffset(index), false);

            scripts[currentThread].dataStack[addr] = val;
        } else if (opType == LVT_RETVAL) {
            returnRegister[currentThread][1] = val;
        }
    }

    /**
     * IVAR gives its value, STRADDR parses the referenced string, and any other type reports -7
     * and gives 0.
     */
    private int getInt(int opIndex) {
        switch (getType(opIndex)) {
            case LVT_IVAR:
                return getValue(opIndex);
            case LVT_STRADDR:
                return Integer.parseInt(getStringAt(getValue(opIndex)));
            default:
                reportError((byte) -7);
                break;

        }

        return 0;
    }

    /**
     * IVAR gives its decimal text, STRADDR the table entry, and any other type reports -7 and
     * gives an empty string.
     */
    private String getString(int opIndex) {
        switch (getType(opIndex)) {
            case LVT_IVAR:
                return String.valueOf(getValue(opIndex));
            case LVT_STRADDR:
                return getStringAt(getValue(opIndex));
            default:
                reportError((byte) -7);
                break;

        }

        return "";
    }

    /**
     * The kind byte of operand opIndex sits at 2 + opIndex*5 in the instruction array.
     */
    private byte getOperandKind(int opIndex) {
        final int pc = threadState[currentThread * 7];

        return scripts[currentThread].code[pc][2 + opIndex * 5];
    }

    /**
     * Reads the four data bytes after the kind byte as one int through GfxUtil.readInt.
     */
    private int getOperandOffset(int opIndex) {
        final int pc = threadState[currentThread * 7];

        return GfxUtil.readInt(scripts[currentThread].code[pc], 2 + opIndex * 5 + 1);
    }

    /**
     * Maps a stack index to the int slot of its type or value half. Non-negative indices are
     * absolute: index 3 gives type slot 6 and value slot 7. Negative indices count down from the
     * frame base with the value below the type: -2 gives value at base-2 and type at base-1, and
     * -1 gives value at base and type at base+1.
     */
    private int resolveSlot(final int stackIndex, final boolean typeSlot) {
        int stkPtr = 0;

        if (stackIndex < 0) {
            int baseAddr;

            if (typeSlot) {
                baseAddr = OP_LEN * Math.abs(stackIndex + 1) - 1;
            } else {
                baseAddr = OP_LEN * Math.abs(stackIndex + 1);
            }

            stkPtr = threadState[currentThread * 7 + 3] - baseAddr;
        } else {
            if (typeSlot) {
                stkPtr = OP_LEN * Math.abs(stackIndex);
            } else {
                stkPtr = OP_LEN * Math.abs(stackIndex) + 1;
            }
        }

        return stkPtr;
    }

    /**
     * The first two data bytes are a signed offset and the next two a stack index whose value half
     * holds a base. The base is added away from zero: offset 2 with base 3 gives 5, offset -1 with
     * base 3 gives -4. The result is itself a stack index for resolveSlot; a negative base is
     * reported but still used.
     */
    private int getIndirectOffset(int opIndex) {
        final int pc = threadState[currentThread * 7];
        final short relAddr = GfxUtil.readShort(scripts[currentThread].code[pc], 2 + opIndex * 5 + 1);
        final int stackIndex = GfxUtil.readShort(scripts[currentThread].code[pc], 2 + opIndex * 5 + 3);
        final int addr = resolveSlot(stackIndex, false);

        final int stackBase = scripts[currentThread].dataStack[addr];

        if (stackBase < 0) {
            reportError((byte) -8);
        }

        if (relAddr < 0) {
            return relAddr - stackBase;
        }

        return relAddr + stackBase;
    }

    /**
     * Stack kinds read the value half of their pair, RETVAL reads the register, and every other
     * kind returns its immediate data.
     */
    private int getValue(final int opIndex) {
        final byte opType;

        if ((opType = getOperandKind(opIndex)) == LVT_STKADDR) {
            final int addr = resolveSlot(getOperandOffset(opIndex), false);

            return scripts[currentThread].dataStack[addr];
        } else if (opType == LVT_STKINDEX) {
            final int addr = resolveSlot(getIndirectOffset(opIndex), false);

            return scripts[currentThread].dataStack[addr];
        } else if (opType == LVT_RETVAL) {
            return returnRegister[currentThread][1];
        }

        return getOperandOffset(opIndex);
    }

    /**
     * Stack kinds read the stored type, RETVAL the register's type, and immediate kinds return
     * their own kind, so an IVAR literal types as LVT_IVAR.
     */
    private byte getType(int opIndex) {
        final byte opType;

        if ((opType = getOperandKind(opIndex)) == LVT_STKADDR) {
            final int addr = resolveSlot(getOperandOffset(opIndex), true);

            return (byte) scripts[currentThread].dataStack[addr];
        } else if (opType == LVT_STKINDEX) {
            final int addr = resolveSlot(getIndirectOffset(opIndex), true);

            return (byte) scripts[currentThread].dataStack[addr];
        } else if (opType == LVT_RETVAL) {
            return (byte) returnRegister[currentThread][0];
        }

        return opType;
    }

    /**
     * Looks up the executing script's table; an index outside it throws.
     */
    private String getStringAt(int addr) {
        return strings[currentThread][addr];
    }

    /**
     * Writes value then type at the top and raises the top by OP_LEN; if the pair would pass the
     * end of the stack it reports -2 and pushes nothing.
     */
    private void pushPair(int index, int operandType, int operandValue) {
        if (threadState[index * 7 + 2] + OP_LEN > scripts[index].dataStack.length) {
            reportError((byte) -2);
            return;
        }

        scripts[index].dataStack[threadState[index * 7 + 2]] = operandValue;
        threadState[index * 7 + 2]++;
        scripts[index].dataStack[threadState[index * 7 + 2]] = operandType;
        threadState[index * 7 + 2]++;
    }

    /**
     * Needs at least one pair above the frame base, so a function cannot pop below its own frame;
     * otherwise it reports -5 and leaves popped unchanged. From top 10 it reads type at 9 and
     * value at 8 and sets top to 8.
     */
    private void popPair(int scriptIdx) {
        if (threadState[scriptIdx * 7 + 3] <= threadState[scriptIdx * 7 + 2] - OP_LEN) {
            popped[scriptIdx][0] = scripts[scriptIdx].dataStack[threadState[scriptIdx * 7 + 2] - 1];
            popped[scriptIdx][1] = scripts[scriptIdx].dataStack[threadState[scriptIdx * 7 + 2] - OP_LEN];

            threadState[scriptIdx * 7 + 2] -= OP_LEN;
        } else {
            reportError((byte) -5);
        }
    }

    /**
     * Raising the top also moves the frame base to it, so popPair and negative indices later work
     * relative to the end of the reserved area. Reaching the end of the stack is reported but the
     * top keeps its new value.
     */
    private void reserveStack(final int scriptIdx, final int size) {
        threadState[scriptIdx * 7 + 2] += size;

        if (threadState[scriptIdx * 7 + 2] >= scripts[scriptIdx].dataStack.length) {
            reportError((byte) -2);
        }
        threadState[scriptIdx * 7 + 3] = threadState[scriptIdx * 7 + 2];

    }

    /**
     * Lowers the top and resets the frame base to it, undoing a reserve.
     */
    private static void releaseStack(final int scriptIdx, final int size) {
        threadState[scriptIdx * 7 + 2] -= size;
        threadState[scriptIdx * 7 + 3] = threadState[scriptIdx * 7 + 2];
    }

    private String getImportName(final int importIndex) {
        return scripts[currentThread].importNames[importIndex];
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The counter is first moved to the next instruction so that index is pushed as the return
     * address; then the callee's locals are reserved, its export index is recorded at the current
     * depth and control moves to its bytecode address. Parameters pushed before the call lie below
     * the return pair, where LBC_RET releases them.
     */
    private void callSub(int scriptIdx, int index) {
        final int bcAddr = scripts[scriptIdx].symbolTable[3 * index];

        threadState[scriptIdx * 7]++;
        pushPair(scriptIdx, LVT_IVAR, threadState[scriptIdx * 7]);

        reserveStack(scriptIdx, scripts[scriptIdx].symbolTable[index * 3 + 2] * OP_LEN);

        callStack[scriptIdx][threadState[scriptIdx * 7 + 5]] = (short) index;
        threadState[scriptIdx * 7 + 5]++;

        threadState[scriptIdx * 7] = bcAddr;
    }

    private static int isValidThread(int index) {
        if (index >= 0 && index <= MAX_SCRIPTS) {
            return 1;
        }

        return 0;
    }

    /**
     * Nonzero only for a loaded slot whose index passes isValidThread.
     */
    private byte isThreadActive(int index) {
        if (isValidThread(index) == 1 && scripts[index].loaded) {
            return 1;
        }

        return 0;
    }

    /**
     * Exact, case-sensitive match against the stored names; -1 when absent.
     */
    private static int findExportIndex(int index, final String exportName) {
        for (int i = 0; i < scripts[index].exportNames.length; i++) {
            if (exportName.equals(scripts[index].exportNames[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Lets the host start an exported function; the name is upper-cased first, and an unknown name
     * or unloaded script is ignored. The script's current counter plus one becomes the return
     * address.
     */
    public final void callByName(int scriptIdx, String functionName) {

        if (isThreadActive(scriptIdx) == 0) {
            return;
        }

        int symbolIndex = 0;

        if ((symbolIndex = findExportIndex(scriptIdx, functionName.toUpperCase())) == -1) {
            return;
        }

        callSub(scriptIdx, symbolIndex);
    }

    /**
     * Takes the first inactive slot; if every slot is active the registration is dropped.
     * nameIndex is the position in ScriptThread.names compared case-insensitively, or -1.
     */
    private void registerHostFunction(int owner, String symbol) {
        for (int i = 0; i < threadCount; i++) {
            if (!threads[i].active) {
                threads[i].owner = owner;
                threads[i].name = symbol.toUpperCase();
                threads[i].nameIndex = indexOf(ScriptThread.names, symbol.toUpperCase());
                threads[i].active = true;

                return;
            }
        }
    }

    /**
     * Each entry is upper-cased before comparing, so text must already be upper case to match.
     */
    private static int indexOf(String[] textArray, String text) {
        if (textArray != null) {
            for (int i = 0; i < textArray.length; i++) {
                if (text.equals(textArray[i].toUpperCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Registers each built-in name with owner NO_SCRIPT so every script can import it; right after
     * initialize there is one free slot per name.
     */
    public final void spawnDefaults() {
        for (int i = 0; i < threadCount; i++) {
            registerHostFunction(NO_SCRIPT, ScriptThread.names[i]);
        }
    }

    /**
     * Arguments are the pairs pushed above the frame base, the first pushed at argNum 0, with its
     * value at base and type at base+1. An argNum past the pushed pairs is reported (-10) but
     * still read. A STRADDR argument is parsed as a decimal integer and other non-integer types
     * give 0.
     */
    public final int getIntArg(int index, int argNum) {
        final int argType;
        final int argValue;
        final int dataSlots = threadState[index * 7 + 2] - threadState[index * 7 + 3];

        if (argNum > dataSlots / OP_LEN) {
            reportError((byte) -10);
        }

        argType = scripts[index].dataStack[threadState[index * 7 + 3] + (argNum * OP_LEN + 1)];
        argValue = scripts[index].dataStack[threadState[index * 7 + 3] + argNum * OP_LEN];

        switch (argType) {
            case LVT_IVAR:
                return argValue;
            case LVT_STRADDR:
                return Integer.parseInt(strings[index][argValue]);
            default:
                return 0;
        }
    }

    /**
     * Same layout as getIntArg; an IVAR argument comes back as decimal text, a string argument
     * from the table, and other types as an empty string.
     */
    public final String getStringArg(int index, int argNum) {
        final int argType;
        final int argValue;
        final int dataSlots = threadState[index * 7 + 2] - threadState[index * 7 + 3];

        if (argNum > dataSlots / OP_LEN) {
            reportError((byte) -10);
        }

        argType = scripts[index].dataStack[threadState[index * 7 + 3] + (argNum * OP_LEN + 1)];
        argValue = scripts[index].dataStack[threadState[index * 7 + 3] + argNum * OP_LEN];

        switch (argType) {
            case LVT_IVAR:
                return String.valueOf(argValue);
            case LVT_STRADDR:
                return strings[index][argValue];
            default:
                return "";
        }
    }

    /**
     * Lowers the top by argCount pairs after a host call that gives no result.
     */
    public static void dropArgs(int index, int argCount) {
        threadState[index * 7 + 2] -= argCount * OP_LEN;
    }

    /**
     * Discards the arguments like dropArgs and places result in the return register as an integer,
     * where a RETVAL operand reads it.
     */
    public static void setResult(int index, int argCount, int result) {
        threadState[index * 7 + 2] -= argCount * OP_LEN;

        returnRegister[index][0] = LVT_IVAR;
        returnRegister[index][1] = result;
    }

    /**
     * Multiplies by base*base exp/2 times and once more by base when exp is odd: base 3, exp 5
     * gives 9*9*3 = 243. Exponent 0 gives 1, a negative odd exponent gives base and a negative
     * even one gives 1; results past int range wrap.
     */
    private static int power(final int base, final int exp) {
        final int max = exp / 2;
        final int rem = exp % 2 == 0 ? 0 : 1;
        int result = 1;

        for (int i = -1; ++i < max; ) {
            result *= base * base;
        }

        if (rem == 0) {
            return result;
        } else {
            return result * base;
        }
    }

}
