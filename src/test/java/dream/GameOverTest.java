package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.actor.Hero;
import com.game.battle.BattleScene;
import org.junit.Test;

/**
 * Defeat: the hollow's Ogre fells Ann with one blow. When the party is down the
 * paid revival window opens; refusing it with the right soft key is game over (state 36).
 */
public class GameOverTest {
    @Test
    public void defeatWithoutRevivalIsGameOver() throws Exception {
        GameCore game = Phone.start();
        BattleTest.touch(game, BattleEscapeTest.toHollow(game));
        Hero ann = (Hero) game.partyHeroes.get(0);
        Phone.pressUntil(-5, () -> game.showing, 40);
        assertEquals(0, ann.hp);
        assertEquals(11, GameCore.gameState);
        Phone.pressUntil(-7, () -> GameCore.gameState != 11, 10);
        assertEquals(36, GameCore.gameState);
        assertTrue(BattleScene.battleOver);
        assertFalse(BattleScene.battleWon);
        assertFalse(BattleScene.escaped);
        // No purse is paid on the way out.
        assertEquals(0, BagMenuTest.count(GameCore.ownedEquipment, -1));
    }
}
