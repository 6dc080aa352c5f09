public final class IndexedRowTable {
    public String sourcePath;
    public String sourceName;
    public int anchor = -1;
    public int offset;
    public int count;
    public int[] keys;
    public int[] values;
    public int[] offsets;
    public int[] sizes;
    public int windowStart;
    public int windowEnd;
    public int level;
    public boolean dirty = false;
    public int[][] rows;
    public int rowCount;

    // Appends a four-column row, growing the table by exactly one row each call.
    public final void addRow(int col0, int col1, int col2, int col3) {
        if(this.rows == null) {
            this.rows = new int[1][4];
        } else {
            int[][] grown = new int[this.rowCount + 1][4];
            System.arraycopy(this.rows, 0, grown, 0, this.rowCount);
            this.rows = new int[this.rowCount + 1][4];
            this.rows = grown;
        }

        this.rows[this.rowCount][0] = col0;
        this.rows[this.rowCount][1] = col1;
        this.rows[this.rowCount][2] = col2;
        this.rows[this.rowCount][3] = col3;
        ++this.rowCount;
    }

    public final void reset() {
        this.offsets = null;
        this.sizes = null;
        this.keys = null;
        this.values = null;
        this.sourceName = null;
        this.sourcePath = null;
        this.count = 0;
        this.windowEnd = 0;
        this.windowStart = 0;
        this.rowCount = 0;
        this.rows = (int[][])null;
    }
}
