package dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1: the logo, the music prompt and the title menu, as the phone starts the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static int pixel(int x, int y) {
        return ((BufferedImage) Phone.screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void logoThenMusicPromptThenTitleMenu() throws Exception {
        GameCore game = Phone.start();
        // the logo picture shows first, in the middle of the screen
        BufferedImage logo = ImageIO.read(StartTest.class.getResource("/logob.png"));
        int logoColour = logo.getRGB(logo.getWidth() / 2, logo.getHeight() / 2) & 0xFFFFFF;
        Phone.waitFor(() -> GameCore.gameState != 0 || pixel(120, 160) == logoColour, 10);
        assertEquals(0, GameCore.gameState);

        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        Thread.sleep(300);
        assertEquals(0xFFFFFF, pixel(5, 5));
        assertNull("no music before the player answers", game.musicPlayer);

        // left soft key: music on
        Phone.press(-6);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
        assertTrue(game.musicEnabled);
        assertEquals("/music/title.mid", game.musicPath);
        Phone.waitFor(() -> game.musicPlayer != null && game.musicPlayer.getState() == Player.STARTED, 5);

        // the "press 5" splash, then the menu
        assertEquals(0, game.titlePhase);
        Phone.pressUntil(53, () -> game.titlePhase == 1, 20);
        Phone.press(-4);
        Phone.press(-3);
        assertEquals(2, GameCore.gameState);
    }

    @Test
    public void menuKeyMasks() throws Exception {
        KeyInput keys = new KeyInput(Phone.start());
        assertEquals(4096, keys.getKeyMask(-6));
        assertEquals(8192, keys.getKeyMask(-7));
        assertEquals(32, keys.getKeyMask(-5));
        assertEquals(32, keys.getKeyMask(53));
        assertEquals(-1, keys.getKeyMask(99));
        GameCore.centerKeyEnabled = true;
        try {
            assertEquals(262144, keys.getKeyMask(53));
            assertEquals(32, keys.getKeyMask(-5));
        } finally {
            GameCore.centerKeyEnabled = false;
        }

        // a press and its release between two updates are both seen
        keys.press(32);
        keys.release(32);
        keys.update();
        assertTrue(keys.isPressed(32));
        keys.update();
        assertFalse(keys.isDown(32));
        assertFalse(keys.isPressed(32));

        // the queue holds three states; a fourth is dropped, and the held state is kept after it
        keys.press(4);
        keys.press(16);
        keys.press(64);
        keys.press(256);
        keys.update();
        keys.update();
        keys.update();
        assertTrue(keys.isPressed(64));
        keys.update();
        assertTrue(keys.isPressed(256));
        assertTrue(keys.isDown(4 | 16 | 64 | 256));

        keys.reset();
        keys.update();
        assertFalse(keys.isDown(4));
    }

    @Test
    public void translucentFillsOfGrowingWidth() throws Exception {
        Phone.start();
        // past the logo fades, which share the helper's buffer
        Phone.waitFor(() -> GameCore.gameState == 35 || GameCore.gameState == 2, 20);
        // The logo fades lay white over pictures of their own sizes with one alpha.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameUtils.fillRectAlpha(g, 0, 0, 100, 100, 0xFFFFFF, 128);
        GameUtils.fillRectAlpha(g, 0, 0, 240, 320, 0xFFFFFF, 128);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 200, 300, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xFF) > 100);
    }
}
