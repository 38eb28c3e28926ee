package unnamed;

/**
 * Only static fields; other classes read them directly.
 */
public class Config {
    /** Stops the turn timer when set by hand. */
    public static boolean freezeTimer;
}
