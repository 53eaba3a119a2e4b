package dream;

/** Texts that GameCore reads: the first script, and the pause menu's labels. */
public final class GameText {
    public static String[] scriptPaths = {"/spa/0101.spa"};
    /** The pause menu draws GameConfig.menuLabels and handles these, so they are one array. */
    public static String[] pauseMenu = GameConfig.menuLabels;
}
