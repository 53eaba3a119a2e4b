package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a.a.image.ObjectList;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.Actor;
import com.game.battle.BattleScene;
import com.game.world.Monster;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Battle: touching the meadow's roaming monster starts a fight; Ann casts Slash until the
 * enemies fall, and the results pay experience, gold and a Smoke. (The plain attack is the fight
 * in GameOverTest, an item the Smoke in BattleEscapeTest.)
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
        Phone.waitFor(() -> game.battleScene.battlePhase == 1, 10);
    }

    static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void slash() throws Exception {
        for (int key : new int[] {-5, -1, -5, -5, -5}) {
            Phone.press(key);
        }
    }

    @Test
    public void encounterSkillAndRewards() throws Exception {
        BagMenuTest.toMap();
        GameCore game = Phone.game;
        Hero ann = (Hero) game.partyHeroes.get(0);
        assertEquals(1, ann.rank);
        assertEquals(0, BagMenuTest.count(GameCore.ownedEquipment, -1));
        // A lone hero meets one foe (75%) or two (25%); the odds are set to give two.
        field(GameCore.class, "soloOneEnemyChance").setInt(game, -1);
        field(GameCore.class, "soloTwoEnemyChance").setInt(game, 101);
        touch(game, (Monster) game.mapMonsters.get(0));

        // Fire opens the menu, up picks the skills, fire opens the list, fire takes Slash, and
        // down and fire strike the second enemy: the cast drains its MP cost.
        int mp = ann.mp;
        for (int key : new int[] {-5, -1, -5, -5}) {
            Phone.press(key);
        }
        Phone.press(-2);
        ObjectList enemies = (ObjectList) field(BattleScene.class, "enemyList").get(game.battleScene);
        assertFalse(((Actor) enemies.get(0)).selected);
        assertTrue(((Actor) enemies.get(1)).selected);
        BattleUnit first = ((Actor) enemies.get(0)).stats;
        BattleUnit second = ((Actor) enemies.get(1)).stats;
        Phone.press(-5);
        Phone.waitFor(() -> second.hp < second.maxHp, 10);
        assertEquals(first.maxHp, first.hp);
        Phone.waitFor(() -> ann.mp < mp, 10);
        assertEquals(mp - 2, ann.mp);

        // The enemies answer on their turns; Slash again until none is left, then fire pages
        // through the results.
        for (long end = System.currentTimeMillis() + 40000; GameCore.gameState == 11; slash()) {
            assertTrue("battle not over", System.currentTimeMillis() < end);
        }
        assertTrue(BattleScene.battleWon);
        assertFalse(BattleScene.escaped);
        Phone.waitFor(() -> GameCore.gameState == 10, 10);
        // 500 + 15 per enemy rank of experience lifts Ann at least to rank 2; the gold purse and
        // each enemy's sure Smoke drop are paid.
        assertTrue(ann.rank >= 2);
        assertTrue(ann.hp > 0);
        assertTrue(BagMenuTest.count(GameCore.ownedEquipment, -1) >= 10);
        assertTrue(BagMenuTest.count(GameCore.playerItems, 22) >= 1);
        // The map runs on with its figures reloaded: Ann walks.
        int y = game.player.screenY;
        Phone.pressUntil(-1, () -> game.player.screenY != y, 5);
    }
}
