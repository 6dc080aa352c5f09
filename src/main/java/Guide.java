/**
 * The tutorial's progress; GameCanvas.changeMap resets it when a tutorial map is entered.
 */
public final class Guide {
    public static int step;
}
