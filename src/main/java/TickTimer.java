public final class TickTimer {
    public long timeout;
    public long elapsed;
    public boolean ready = true;
    private long time;
    public static final String[] timerKeys = {"BB"};
    public static final int[] timeouts = {12000};
    public static final String[] timerNames = {"BB"};
    public static final byte[] flags = {0};
    public static final byte[] steps = {10};

    /**
     * While ready is true, each call only records the given time as the start; once ready is
     * cleared, each call measures elapsed from that stored start and sets ready again only when
     * elapsed strictly exceeds timeout.
     */
    public final void updateTimer(long time) {
        if (!this.ready) {
            this.elapsed = time - this.time;
            if (this.elapsed > this.timeout) {
                this.ready = true;
            }
        } else {
            this.time = time;
        }
    }

    public static final int getStatValue(int skillId, int level) {
        // Levels count from 1, so level 1 gets each case's base value; for example, skillId 1 at
        // level 3 gives 10 + 2 * 5 = 20, and skillId 25 at level 1 gives 16.
        level -= 1;
        switch (skillId) {
            case 1:
                return 10 + level * 5;
            case 2:
                return 10 + level * 5;
            case 3:
                return 10 + level * 5;
            case 4:
                return 10 + level * 5;
            case 5:
                return 10 + level * 5;
            case 6:
                return 10 + level * 5;
            case 7:
                return 10 + level * 5;
            case 8:
                return 10 + level * 5;
            case 9:
                return 1 + level * 1;
            case 25:
                return 16 + level * 4;
            default:
                // Any skillId not listed above yields 0.
                return 0;
        }
    }
}
