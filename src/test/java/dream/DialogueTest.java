package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.image.TextLayout;
import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Scene scripts and dialogue: the opening cutscene (the Elder's face, his gifts), talking to the
 * Elder, and the Merchant's Yes/No choice, which opens the shop only on Yes.
 */
public class DialogueTest {
    static final int ELDER_FACE = 0xC8B43C;
    static final int HERO_FACE = 0x3C5AC8;
    static GameCore game;

    /** Pixels of the colour on screen; a 48 x 48 face gives at least 2304. */
    static int pixels(int rgb) {
        BufferedImage image = (BufferedImage) Phone.screen.getImage();
        int n = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Presses once, then gives the game time to show the outcome before pressing again. */
    static void pressFor(int keyCode, java.util.function.BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            Phone.press(keyCode);
            long wait = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < wait) {
                if (condition.getAsBoolean()) {
                    return;
                }
                Thread.sleep(20);
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static int count(com.a.a.image.ObjectList items, int id) {
        for (int i = 0; i < items.getSize(); i++) {
            if (((int[]) items.get(i))[0] == id) {
                return ((int[]) items.get(i))[1];
            }
        }
        return 0;
    }

    @Test
    public void cutsceneTalkAndChoice() throws Exception {
        game = Phone.newGame();

        // The opening cutscene: the Elder speaks with his face shown, then gives his gifts.
        Phone.waitFor(() -> GameCore.gameState == 32 && "/gut/01.gut".equals(GameCore.currentScript), 20);
        Phone.waitFor(() -> pixels(ELDER_FACE) >= 48 * 48, 10);
        Phone.pressUntil(-5, () -> GameCore.gameState == 10, 30);
        assertNull(GameCore.currentScript);
        assertEquals(3, count(GameCore.playerItems, 1));
        assertEquals(1, count(GameCore.ownedEquipment, 100));
        assertEquals(1, count(GameCore.ownedEquipment, 101));

        // Talking to the Elder: his line with his face, then Ann's reply with hers.
        Phone.pressUntil(-4, () -> Phone.unit(5).isNearest, 20);
        pressFor(-5, () -> game.entryAnimPlaying, 10);
        Phone.waitFor(() -> pixels(ELDER_FACE) >= 48 * 48, 10);
        pressFor(-5, () -> pixels(HERO_FACE) >= 48 * 48, 10);
        pressFor(-5, () -> !game.entryAnimPlaying, 10);
        assertEquals(10, GameCore.gameState);

        // The Merchant asks; "No" closes the question and opens nothing.
        Phone.pressUntil(-3, () -> game.player.screenX <= 56, 20);
        Phone.pressUntil(-2, () -> Phone.unit(6).isNearest, 20);
        pressFor(-5, () -> GameCore.scriptExecutor.step == 2, 10);
        // The choice takes no key in its first four frames.
        Phone.waitFor(() -> GameCore.scriptExecutor.timer > 3, 5);
        game.keyPressed(-2);
        game.keyReleased(-2);
        Phone.waitFor(() -> game.menuCursor == 1, 5);
        Phone.press(-5);
        Phone.waitFor(() -> GameCore.scriptExecutor.step == 0, 5);
        Thread.sleep(1000);
        assertEquals(0, GameCore.scriptExecutor.step);
        assertFalse(game.shopOpen);
        assertEquals(10, GameCore.gameState);

        // Asked again, "Yes" opens the shop; leaving it returns to the meadow.
        pressFor(-5, () -> GameCore.scriptExecutor.step == 2, 10);
        assertEquals(0, game.menuCursor);
        Phone.waitFor(() -> GameCore.scriptExecutor.timer > 3, 5);
        Phone.press(-5);
        Phone.waitFor(() -> game.shopOpen, 5);
        pressFor(-7, () -> !game.shopOpen, 10);
        Thread.sleep(500);
        assertEquals(10, GameCore.gameState);
        assertFalse(game.shopOpen);
    }

    @Test
    public void wordWrapAndFadeEnd() throws Exception {
        Phone.start();
        // Mode 1 breaks only between words: three lines, where breaking at any character fits
        // the text into two.
        TextLayout words = new TextLayout(GameCore.font.getHeight(), 1);
        words.setText("aaaa aaaa aaaa");
        words.wrapText(GameCore.font, 0, GameCore.font.stringWidth("aaaa aa") + 1, 320);
        assertEquals(3, words.getLineCount());

        // A fade of four frames ends back on its start colour and stays there.
        TextLayout fade = new TextLayout(GameCore.font.getHeight());
        fade.setText("a");
        fade.wrapText(GameCore.font, 0, 100, 100);
        fade.setColorEnabled(true);
        fade.startFade(0xFFFFFF, 4, 2);
        Graphics g = Image.createImage(100, 100).getGraphics();
        for (int frame = 0; frame < 6; frame++) {
            fade.paint(g, 1, 0, 0);
        }
        assertEquals(0xFFFFFF, fade.color);
    }
}
