package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.world.Monster;
import org.junit.Test;

/**
 * Escape: in the hollow, whose cutscene hands over a Smoke, the special monster brings an Ogre
 * and a Slime; using the Smoke runs from the fight back to the map.
 */
public class BattleEscapeTest {
    /** From a new game through the meadow's east opening to the hollow's special monster. */
    static Monster toHollow(GameCore game) throws Exception {
        BagMenuTest.toMap();
        game.keyPressed(-2);
        Phone.waitFor(() -> game.player.screenY >= 176, 20);
        game.keyReleased(-2);
        game.keyPressed(-4);
        Phone.waitFor(() -> GameCore.gameState != 10, 20);
        game.keyReleased(-4);
        int calm = 0;
        for (long end = System.currentTimeMillis() + 30000; calm < 10;
                calm = GameCore.gameState == 10 ? calm + 1 : 0) {
            assertTrue("no hollow", System.currentTimeMillis() < end);
            if (GameCore.gameState == 32) {
                Phone.press(-5);
            }
            Thread.sleep(100);
        }
        assertEquals("/map/0102.j11", GameCore.mapPath);
        for (int i = 0; i < game.mapMonsters.getSize(); i++) {
            if (((Monster) game.mapMonsters.get(i)).instanceId == -2) {
                return (Monster) game.mapMonsters.get(i);
            }
        }
        return null;
    }

    @Test
    public void smokeRunsFromTheFight() throws Exception {
        GameCore game = Phone.start();
        Monster special = toHollow(game);
        Hero ann = (Hero) game.partyHeroes.get(0);
        assertEquals(1, BagMenuTest.count(GameCore.playerItems, 22));
        BattleTest.touch(game, special);
        // The purse holds the Ogre's 80 to 100 gold and the Slime's 10 to 20.
        assertTrue(game.battleScene.goldReward >= 90);

        // Menu, items, the list, down past the Herbs to the Smoke, use it.
        for (int key : new int[] {-5, -3, -5, -2, -5}) {
            Phone.press(key);
        }
        Phone.waitFor(() -> GameCore.gameState != 11, 10);
        assertTrue(BattleScene.escaped);
        assertFalse(BattleScene.battleWon);
        Phone.waitFor(() -> GameCore.gameState == 10, 10);
        assertEquals(0, BagMenuTest.count(GameCore.playerItems, 22));
        assertEquals(ann.getMaxHp(), ann.hp);
        assertEquals(1, ann.rank);
        // The monster stays where it was, put to rest for a while.
        assertTrue(special.keepVariant);
        assertTrue(special.vanished);
    }
}
