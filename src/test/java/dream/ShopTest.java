package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Buying from the Merchant on the first map. */
public class ShopTest {
    @Test
    public void buyWithGoldThenTooPoor() throws Exception {
        BagMenuTest.toMap();
        GameCore game = Phone.game;
        // The gold a few won battles would bring.
        GameCore.addItem(-1, 15);
        // Down to the Merchant, talk, and answer Yes: shop 1 opens on its first tab, the Herb.
        Phone.pressUntil(-2, () -> game.player.screenY >= 216, 10);
        Phone.pressUntil(-5, () -> game.shopOpen, 10);
        assertEquals(3, BagMenuTest.count(GameCore.playerItems, 1));

        // Fire asks how many, fire buys one Herb for 10 gold.
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(4, BagMenuTest.count(GameCore.playerItems, 1));
        assertEquals(5, BagMenuTest.count(GameCore.ownedEquipment, -1));

        // 5 gold is too little: the offer to buy gold goes through the SMS charge, which fails.
        Phone.press(-5);
        Phone.pressUntil(-5, () -> game.showing, 5);
        Phone.press(-6);
        Phone.press(-7);
        assertFalse(game.showing);
        assertEquals(5, BagMenuTest.count(GameCore.ownedEquipment, -1));
        assertEquals(4, BagMenuTest.count(GameCore.playerItems, 1));

        // Back twice leaves the shop for the map, which draws and walks again.
        Phone.press(-7);
        Phone.press(-7);
        Phone.waitFor(() -> !game.shopOpen, 5);
        assertEquals(10, GameCore.gameState);
        int y = game.player.screenY;
        Phone.pressUntil(-1, () -> game.player.screenY < y, 5);
        assertTrue(game.player.screenY < y);
    }
}
