package dream;

import javax.microedition.lcdui.Canvas;

public final class GameCore extends Canvas implements Runnable {
	/** While set, GameMap covers the map with tintColor above layer 3 and skips layer 5. */
	public static boolean screenTinted;
	public static int tintColor;
}
