package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.game.actor.AttributeTable;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import org.junit.Test;

/** The rules under the bag menus and the shop: stacks, gold, equipment slots, healing, stock. */
public class InventoryRulesTest {
    static int[][] rows(ObjectList list) {
        int[][] rows = new int[list.getSize()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (int[]) list.get(i);
        }
        return rows;
    }

    static Hero hero() {
        GameCore.heroData = GameUtils.parseShortTable("/script/hero.att", null);
        Hero hero = new Hero(1001, 0, 0, 3);
        hero.loadLevel();
        return hero;
    }

    @Test
    public void stacksAndGold() throws Exception {
        GameCore game = Phone.start();
        GameCore.attributeTable = new AttributeTable("equipment");
        GameCore.playerItems = new ObjectList();
        GameCore.ownedEquipment = new ObjectList();
        GameCore.ownedEquipment.add(new int[]{-1, 0});
        // Consumables (1..99) stack in playerItems; equipment and gold (-1) in the bag.
        GameCore.addItem(1, 2);
        GameCore.addItem(1, 1);
        GameCore.addItem(100, 1);
        GameCore.addItem(-1, 30);
        // A zero amount, a negative amount and ids outside -1..200 change nothing.
        GameCore.addItem(2, 0);
        GameCore.addItem(2, -1);
        GameCore.addItem(201, 1);
        GameCore.addItem(-2, 1);
        assertArrayEquals(new int[][]{{1, 3}}, rows(GameCore.playerItems));
        assertArrayEquals(new int[][]{{-1, 30}, {100, 1}}, rows(GameCore.ownedEquipment));

        // Spent stacks leave the lists, but the gold entry stays at zero.
        game.reduceItemCount(1, 3);
        game.reduceItemCount(-1, 30);
        assertEquals(0, GameCore.playerItems.getSize());
        assertArrayEquals(new int[][]{{-1, 0}, {100, 1}}, rows(GameCore.ownedEquipment));

        // A piece no longer in the bag is taken off the hero who wears it.
        Hero hero = hero();
        GameCore.attributeTable.applyTo(101, hero);
        game.partyHeroes = new ObjectList();
        game.partyHeroes.add(hero);
        game.reduceItemCount(101, 1);
        assertArrayEquals(new int[]{-1, -2, -3}, hero.equippedIds);
        assertEquals(120, hero.maxHp);
    }

    @Test
    public void equipmentSlotsAndHealing() {
        AttributeTable table = new AttributeTable("equipment");
        Hero hero = hero();
        // The Sword is a weapon (slot 0) of the heroes' weapon type; the Vest is body armour
        // (slot 1), worn by a hero that cannot awaken.
        assertEquals(0, table.getSlot(100));
        assertEquals(1, table.getSlot(101));
        assertTrue(table.canEquip(100, hero));
        assertTrue(table.canEquip(101, hero));
        assertEquals(-1, table.getSlot(1));
        // A name table whose column 2 is description text gives no grade.
        assertEquals(0, new AttributeTable("medicien").getGrade(1));

        int attack = hero.attack;
        table.applyTo(100, hero);
        table.applyTo(101, hero);
        assertArrayEquals(new int[]{100, 101, -3}, hero.equippedIds);
        assertEquals(attack + 8, hero.attack);
        assertEquals(140, hero.maxHp);

        // A Herb heals 50, never past the maximum.
        SkillTable items = new SkillTable("medicien");
        hero.hp = 60;
        items.applyEffect(1, hero);
        assertEquals(110, hero.hp);
        items.applyEffect(1, hero);
        assertEquals(140, hero.hp);

        // Taking the Vest off (slot marker -2) removes its bonus and caps the hit points.
        table.applyTo(-2, hero);
        assertArrayEquals(new int[]{100, -2, -3}, hero.equippedIds);
        assertEquals(120, hero.maxHp);
        assertEquals(120, hero.hp);
        table.applyTo(-1, hero);
        assertEquals(attack, hero.attack);
    }

    @Test
    public void shopStockAndTabs() {
        GameCore.attributeTable = new AttributeTable("equipment");
        ObjectList stock = GameCore.loadShopItems(1);
        assertArrayEquals(new int[][]{{1, 1}, {2, 1}, {100, 1}, {101, 1}}, rows(stock));
        assertNull(GameCore.loadShopItems(9));
        // Tab 0 holds the consumables, tab 1 the weapons, tab 2 the armour.
        assertArrayEquals(new int[][]{{1, 1}, {2, 1}}, rows(GameCore.filterItems(0, stock)));
        assertArrayEquals(new int[][]{{100, 1}}, rows(GameCore.filterItems(1, stock)));
        assertArrayEquals(new int[][]{{101, 1}}, rows(GameCore.filterItems(2, stock)));
        assertEquals(0, GameCore.filterItems(3, stock).getSize());
        assertNull(GameCore.filterItems(0, null));
    }
}
