package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the title menu's pages, its two links and its exit. */
public class TitleMenuTest {
    private static GameCore game;

    /** Moves the menu selection by steps (right if positive) and confirms it. */
    private static void choose(int steps) throws InterruptedException {
        for (int i = 0; i < Math.abs(steps); i++) {
            Phone.press(steps > 0 ? -4 : -3);
        }
        Phone.press(-5);
    }

    private static void backToMenu(int key) throws InterruptedException {
        Phone.press(key);
        Phone.waitFor(() -> GameCore.gameState == 2, 5);
    }

    @Test
    public void everyPageOpensAndReturns() throws Exception {
        game = Phone.start();
        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        Phone.press(-7); // music off
        Phone.waitFor(() -> GameCore.gameState == 2 && game.musicPlayer != null, 10);
        assertFalse(game.musicEnabled);
        assertTrue(game.musicPlayer.getState() != Player.STARTED);
        Phone.pressUntil(-5, () -> game.titlePhase == 1, 20);

        // 4: help; up and down scroll, OK or a soft key goes back
        choose(4);
        Phone.waitFor(() -> GameCore.gameState == 4, 5);
        Phone.press(-2);
        Phone.press(-1);
        assertEquals(4, GameCore.gameState);
        backToMenu(-5);
        // 6: about
        choose(2);
        Phone.waitFor(() -> GameCore.gameState == 5, 5);
        backToMenu(-7);

        // 3: music setting, OK toggles it
        choose(5);
        Phone.waitFor(() -> GameCore.gameState == 23, 5);
        Phone.press(-5);
        Phone.waitFor(() -> game.musicPlayer.getState() == Player.STARTED, 5);
        assertTrue(game.musicEnabled);
        Phone.press(53);
        Phone.waitFor(() -> game.musicPlayer.getState() != Player.STARTED, 5);
        assertFalse(game.musicEnabled);
        backToMenu(-7);

        // 2: the download page; its left soft key asks the phone for the link
        choose(-1);
        Phone.waitFor(() -> GameCore.gameState == 200, 5);
        Phone.press(-6);
        Phone.waitFor(() -> Phone.requests.size() == 1, 5);
        assertTrue(Phone.requests.get(0).contains("FriendDownload"));
        assertEquals(200, GameCore.gameState);
        backToMenu(-7);

        // 5: more games, a link from the menu itself
        choose(3);
        Phone.waitFor(() -> Phone.requests.size() == 2, 5);
        assertTrue(Phone.requests.get(1).endsWith("more_games.jad"));
        assertEquals(2, GameCore.gameState);

        // 7: exit ends the game thread and the MIDlet
        choose(2);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(MainMidlet.instance) == null, 5);
    }
}
