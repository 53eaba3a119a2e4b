package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a.a.image.ObjectList;
import com.game.actor.Hero;
import org.junit.Test;

/** The bag menus behind the right soft key on the map, played with the keys. */
public class BagMenuTest {
    static int count(ObjectList list, int id) {
        for (int i = 0; i < list.getSize(); i++) {
            if (((int[]) list.get(i))[0] == id) {
                return ((int[]) list.get(i))[1];
            }
        }
        return 0;
    }

    /** New game, through the first cutscene, until the player stands on the first map. */
    static void toMap() throws Exception {
        Phone.start();
        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        Phone.press(-7);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
        Phone.pressUntil(-5, () -> GameCore.gameState != 2, 30);
        int calm = 0;
        for (long end = System.currentTimeMillis() + 40000; calm < 10; calm = GameCore.gameState == 10 ? calm + 1 : 0) {
            assertTrue("no map", System.currentTimeMillis() < end);
            if (GameCore.gameState == 32) {
                Phone.press(-5);
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void equipSkillsItemsAndParty() throws Exception {
        toMap();
        Hero ann = (Hero) Phone.game.partyHeroes.get(0);
        int attack = ann.attack;
        assertEquals(1, count(GameCore.ownedEquipment, 100));

        // Status and equipment: fire picks the weapon slot, fire again equips the Sword.
        Phone.pressUntil(-7, () -> GameCore.gameState == 15, 5);
        Phone.pressUntil(-5, () -> GameCore.gameState == 17, 5);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(100, ann.equippedIds[0]);
        assertEquals(attack + 8, ann.attack);
        assertEquals(0, count(GameCore.ownedEquipment, 100));
        // The slot now lists only the unequip entry; taking it returns the Sword to the bag.
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(-1, ann.equippedIds[0]);
        assertEquals(attack, ann.attack);
        assertEquals(1, count(GameCore.ownedEquipment, 100));
        Phone.press(-7);
        assertEquals(15, GameCore.gameState);

        // Skills: the list of the first hero, and back.
        Phone.press(-2);
        Phone.pressUntil(-5, () -> GameCore.gameState == 18, 5);
        Phone.press(-7);
        assertEquals(15, GameCore.gameState);

        // Items: a Herb used on a hero hurt in a fight heals 50.
        ann.hp = 40;
        Phone.press(-2);
        Phone.pressUntil(-5, () -> GameCore.gameState == 19, 5);
        Phone.press(-5);
        Phone.pressUntil(-5, () -> count(GameCore.playerItems, 1) == 2, 5);
        assertEquals(90, ann.hp);
        Phone.press(-7);
        assertEquals(15, GameCore.gameState);

        // Party: the leader cannot leave; fire shows a message that cancel closes first.
        Phone.press(-2);
        Phone.pressUntil(-5, () -> GameCore.gameState == 20, 5);
        Phone.press(-5);
        Phone.press(-7);
        assertEquals(20, GameCore.gameState);
        assertTrue(ann.inParty);
        Phone.press(-7);
        assertEquals(15, GameCore.gameState);
        Phone.press(-7);
        Phone.waitFor(() -> GameCore.gameState == 10, 5);
    }
}
