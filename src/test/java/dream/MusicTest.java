/*
 * Drives the shared emulated game from the music prompt through the title, the first map and a
 * battle, checking which track has started at each stage. It then switches music off and on
 * directly on the game. The tests run in name order on one static game, so the second test works
 * on the map the first one left.
 */
package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.world.Monster;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: music on the title, the map and in battle, and back on the map after a battle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    private static GameCore game;

    /**
     * True only when the named track is the current path and its player exists and has started; a
     * loaded but stopped player does not count.
     */
    private static boolean playing(String track) {
        Player p = game.musicPlayer;
        return track.equals(game.musicPath) && p != null && p.getState() == Player.STARTED;
    }

    @Test
    public void a_titleMapBattleAndBack() throws Exception {
        game = Phone.start();
        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        // The left soft key answers the music prompt with on, so the title track can start.
        Phone.press(-6);
        Phone.waitFor(() -> playing("/music/title.mid"), 10);
        Phone.pressUntil(-5, () -> game.titlePhase == 1, 20);
        Phone.press(-5); // new game

        long end = System.currentTimeMillis() + 30000;
        // Cutscenes (state 32) wait on the 5 key, so the loop presses it through them until both
        // the map state and its track hold, failing after 30 seconds.
        while (GameCore.gameState != 10 || !playing("/music/sg1.mid")) {
            assertTrue("map music not reached", System.currentTimeMillis() < end);
            if (GameCore.gameState == 32) {
                Phone.press(-5);
            } else {
                Thread.sleep(100);
            }
        }

        // walk into the roaming monster
        BattleTest.touch(game, (Monster) game.mapMonsters.get(0));
        Phone.waitFor(() -> game.musicPath.startsWith("/music/battle") && game.musicPlayer != null
                && game.musicPlayer.getState() == Player.STARTED, 10);

        // fight it out; the map's own track comes back
        Phone.pressUntil(-5, () -> GameCore.gameState == 10, 40);
        Phone.waitFor(() -> playing("/music/sg1.mid"), 10);
    }

    @Test
    public void b_musicPlaysOnlyWhenOnAndLoaded() throws Exception {
        // Phone.start returns the game the first test left running on the map rather than a fresh
        // one.
        game = Phone.start();
        game.musicEnabled = false;
        game.updateMusic();
        assertTrue(game.musicPlayer.getState() != Player.STARTED);
        game.musicEnabled = true;
        game.updateMusic();
        assertEquals(Player.STARTED, game.musicPlayer.getState());

        // a track that does not load leaves no player, and nothing plays
        game.playMusic("/music/none.mid");
        assertNull(game.musicPlayer);
        // With no player left, this call must still return quietly before the next track is
        // loaded.
        game.updateMusic();
        game.playMusic("/music/sg2.mid");
        game.updateMusic();
        assertTrue(playing("/music/sg2.mid"));
    }
}
