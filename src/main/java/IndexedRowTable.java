/**
 * Holds two text fields, several int arrays, reward values and a table of four-int rows. Rows grow
 * through addRow, and reset clears the text, arrays, counts and rows but leaves id, mode,
 * eventValue and done unchanged.
 */
public final class IndexedRowTable {
    public String description;
    public String title;
    public int id = -1;
    public int mode;
    public int targetCount;
    public int[] targetIds;
    public int[] currentCounts;
    public int[] notifyFlags;
    public int[] requiredCounts;
    public int goldReward;
    public int expReward;
    public int eventValue;
    public boolean done = false;
    public int[][] rows;
    public int rowCount;

    // Appends a four-column row, growing the table by exactly one row each call.
    public final void addRow(int type, int itemId, int count, int level) {
        // A null table means no rows yet; this relies on rowCount still being 0 at that point.
        if(this.rows == null) {
            this.rows = new int[1][4];
        } else {
            int[][] grown = new int[this.rowCount + 1][4];
            // Only the inner row references are copied. Because the table grows by one row per
            // call, n appends copy about n²/2 references in total.
            System.arraycopy(this.rows, 0, grown, 0, this.rowCount);
            this.rows = grown;
        }

        this.rows[this.rowCount][0] = type;
        this.rows[this.rowCount][1] = itemId;
        this.rows[this.rowCount][2] = count;
        this.rows[this.rowCount][3] = level;
        // After each append, rowCount equals rows.length.
        ++this.rowCount;
    }

    public final void reset() {
        this.notifyFlags = null;
        this.requiredCounts = null;
        this.targetIds = null;
        this.currentCounts = null;
        this.title = null;
        this.description = null;
        this.targetCount = 0;
        this.expReward = 0;
        this.goldReward = 0;
        this.rowCount = 0;
        // Clearing rows together with zeroing rowCount makes the next addRow start a fresh one-row
        // table.
        this.rows = null;
    }
}
