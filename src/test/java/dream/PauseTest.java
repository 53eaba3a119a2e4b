package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 11: the phone hides the game; it waits on "press 5 to continue", then goes on. */
public class PauseTest {
    private static GameCore game;

    private static void toMap() throws Exception {
        game = Phone.start();
        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        Phone.press(-6);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
        Phone.pressUntil(-5, () -> game.titlePhase == 1, 20);
        Phone.press(-5); // new game
        long end = System.currentTimeMillis() + 30000;
        while (GameCore.gameState != 10 || game.musicPath == null || !game.musicPath.startsWith("/music/sg")
                || game.musicPlayer.getState() != Player.STARTED) {
            assertTrue("map not reached", System.currentTimeMillis() < end);
            if (GameCore.gameState == 32) {
                Phone.press(-5);
            } else {
                Thread.sleep(100);
            }
        }
        Thread.sleep(500);
    }

    /** While paused, keys other than 5 do nothing; 5 resumes the map and its music. */
    private static void pausedUntilFive() throws Exception {
        Phone.waitFor(() -> GameCore.suspended, 5);
        assertTrue(game.musicPlayer.getState() != Player.STARTED);
        int x = game.player.screenX;
        Phone.press(-3);
        Phone.press(-3);
        Phone.press(-7);
        assertTrue(GameCore.suspended);
        assertEquals(10, GameCore.gameState);
        assertEquals(x, game.player.screenX);
        Phone.press(53);
        Phone.waitFor(() -> !GameCore.suspended, 5);
        assertEquals(10, GameCore.gameState);
        assertEquals(Player.STARTED, game.musicPlayer.getState());
    }

    @Test
    public void hiddenGameWaitsForFive() throws Exception {
        toMap();

        // the phone pauses the MIDlet (as the emulator does when its window is minimised)
        MIDletAccess access = MIDletBridge.getMIDletAccess(MainMidlet.instance);
        access.pauseApp();
        access.startApp();
        pausedUntilFive();

        // another screen covers the game, then the game is shown again
        Display display = Display.getDisplay(MainMidlet.instance);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Phone.waitFor(() -> GameCore.suspended, 5);
        display.setCurrent(game);
        Phone.waitFor(() -> display.getCurrent() == game, 5);
        pausedUntilFive();

        // the map goes on: the hero walks again
        int x = game.player.screenX;
        Phone.pressUntil(-4, () -> game.player.screenX != x, 5);
        assertFalse(GameCore.suspended);
    }
}
