package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.world.Monster;
import org.junit.Test;

/**
 * Battle: touching the meadow's roaming monster starts a fight; the hero casts Slash, then
 * attacks until the enemies fall, and the results pay experience, gold and a Smoke.
 */
public class BattleTest {
    /** Walks at the monster (it roams) until the encounter leaves the map. */
    static void touch(GameCore game, Monster monster) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameCore.gameState == 10) {
            assertTrue("monster not reached", System.currentTimeMillis() < end);
            int dx = monster.screenX - game.player.screenX;
            int dy = monster.screenY - game.player.screenY;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            game.keyPressed(key);
            Thread.sleep(150);
            game.keyReleased(key);
        }
        Phone.waitFor(() -> GameCore.gameState == 11, 10);
        // The opening transition ends in phase 1, the hero's turn.
        Phone.waitFor(() -> game.renderer.phase2 == 1, 10);
    }

    @Test
    public void encounterSkillAttackAndRewards() throws Exception {
        BagMenuTest.toMap();
        GameCore game = Phone.game;
        Hero ann = (Hero) game.equippedItems.get(0);
        assertEquals(1, ann.rank);
        assertEquals(0, BagMenuTest.count(GameCore.bagItems, -1));
        touch(game, (Monster) game.elementList.get(0));

        // Fire opens the menu, up picks the skills, fire opens the list, fire takes Slash, and
        // fire strikes the first enemy: the cast drains its MP cost.
        int mp = ann.defenseBonus;
        Phone.press(-5);
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-5);
        Phone.press(-5);
        Phone.waitFor(() -> ann.defenseBonus < mp, 10);
        assertEquals(mp - 2, ann.defenseBonus);

        // Fire from now on: the menu's first entry is the plain attack on the first enemy. The
        // enemies answer on their turns.
        Phone.pressUntil(-5, () -> GameCore.gameState != 11, 50);
        assertTrue(BattleScene.paused2);
        assertFalse(BattleScene.escaped);
        Phone.waitFor(() -> GameCore.gameState == 10, 10);
        // 500 + 15 per enemy rank of experience lifts Ann at least to rank 2; the gold purse and each
        // enemy's sure Smoke drop are paid.
        assertTrue(ann.rank >= 2);
        assertTrue(ann.initialHp > 0);
        assertTrue(BagMenuTest.count(GameCore.bagItems, -1) >= 10);
        assertTrue(BagMenuTest.count(GameCore.playerItems, 22) >= 1);
    }
}
