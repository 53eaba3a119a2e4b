package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: the pause menu opened from the map with the left soft key. Its paid rows go through the
 * text-message charge, which the emulator cannot send, so every one of them stays unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    private static GameCore game;

    private static byte[] charges() throws Exception {
        return RecordStore.openRecordStore("GTSCharge", true).getRecord(1);
    }

    @Test
    public void chargedRowsAnswerUnpaid() throws Exception {
        SaveLoadTest.newGame();
        game = Phone.game;
        for (int i = 0; i < 12; i++) {
            assertFalse("charge " + i, GameCore.isChargeValid(i));
        }
        byte[] charges = charges();
        String[] labels = GameConfig.menuLabels.clone();

        // row, charge: double exp, four times the drops, instant save, activation, value pack
        int[][] rows = {{0, 2}, {1, 3}, {2, 1}, {6, 10}, {7, 11}};
        Set<String> pages = new HashSet<>();
        SaveLoadTest.pauseRow(0);
        for (int[] row : rows) {
            Phone.pressUntil(-2, () -> game.menuCursor == row[0], 10);
            Phone.pressUntil(-5, () -> game.showing, 5);
            assertEquals(row[1], GameCore.chargeIndex);
            // each row's page tells its own offer before anything is sent
            Phone.waitFor(() -> GameCore.textBox.getText() != null
                    && new String(GameCore.textBox.getText()).contains("text message"), 5);
            assertTrue(pages.add(new String(GameCore.textBox.getText())));
            // the left soft key buys: the message cannot be sent
            GameCore.statusLine = null;
            Phone.press(-6);
            Phone.waitFor(() -> GameCore.statusLine != null, 5);
            assertTrue(GameCore.statusLine, GameCore.statusLine.contains("ConnectionNotFoundException"));
            assertTrue(game.showing);
            assertFalse(GameCore.isChargeValid(row[1]));
            // the right soft key closes the window, back on the menu
            Phone.press(-7);
            Phone.waitFor(() -> !game.showing, 5);
            assertEquals(16, GameCore.gameState);
        }
        assertArrayEquals(charges, charges());
        assertArrayEquals(labels, GameConfig.menuLabels);
        // unpaid instant save opened no save window, so nothing was written
        assertEquals(0, SaveLoadTest.records());
    }

    @Test
    public void musicToggleBackAndExitToTitle() throws Exception {
        if (game == null || GameCore.gameState != 16) {
            SaveLoadTest.newGame();
            game = Phone.game;
            SaveLoadTest.pauseRow(0);
        }
        // row 3 turns the map music on (the prompt turned it off), then off again
        boolean on = game.musicEnabled;
        Phone.pressUntil(-1, () -> game.menuCursor == 3, 10);
        Phone.press(-5);
        assertEquals(!on, game.musicEnabled);
        Phone.waitFor(() -> game.musicPlayer.getState() == Player.STARTED, 5);
        Phone.press(-5);
        assertEquals(on, game.musicEnabled);
        Phone.waitFor(() -> game.musicPlayer.getState() != Player.STARTED, 5);

        // the right soft key goes back to the map, where the hero walks again
        Phone.press(-7);
        SaveLoadTest.onMap();
        int y = game.player.screenY;
        SaveLoadTest.walk(-2, () -> game.player.screenY > y);

        // row 5 leaves for the title
        SaveLoadTest.pauseRow(5);
        Phone.press(-5);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
    }
}
