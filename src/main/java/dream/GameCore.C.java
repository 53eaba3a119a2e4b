package dream;

import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements Runnable {
	/** Sprite and TileMap image loading: palette remap, colour swap (enemy variants) and tint. */
	public static boolean usePalette;
	public static boolean useColorSwap;
	public static boolean useTint;
	/** When set, or when nextStage is 39, key '5' reads as 262144 instead of FIRE. */
	public static boolean centerKeyEnabled;
	public static int nextStage;
	/** The map hero is drawn 5 pixels higher while set. */
	public static boolean inBattle;
	/** The unit id given to the animated units of a map's layer 4. */
	public static int selectedIndex;
}
