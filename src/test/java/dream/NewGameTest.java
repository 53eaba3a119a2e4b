package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.a.a.image.ObjectList;
import com.a.a.image.PathFinder;
import com.a.a.image.PngImage;
import com.a.a.image.Sprite;
import com.game.actor.BattleUnit;
import com.game.world.SkillBar;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/**
 * New game: the staged load, the first scene script, then walking the meadow: the pillar blocks,
 * the crate is pushed, and the east opening leads to the hollow and back.
 */
public class NewGameTest {
    static GameCore game;

    /** A press and release within one frame: the hero takes a single step. */
    static void step(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    static boolean onPillar() {
        // The pillar fills the tiles of column 10, rows 6 and 7; the hero's feet are 12 x 5.
        return game.player.screenX + 6 > 160 && game.player.screenX - 6 < 176
                && game.player.screenY > 96 && game.player.screenY - 5 < 128;
    }

    /** Steps with the key while the condition holds, never standing on the pillar. */
    static void passPillar(int keyCode, BooleanSupplier going) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (going.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            step(keyCode);
            assertFalse("on the pillar at " + game.player.screenX + "," + game.player.screenY, onPillar());
        }
    }

    @Test
    public void newGameThenWalkPushAndChangeMaps() throws Exception {
        game = Phone.newGame();
        // The staged load ends in the first scene script, which builds the meadow and plays its
        // cutscene.
        Phone.waitFor(() -> GameCore.gameState == 32, 20);
        assertEquals("/spa/0101.spa", game.currentMapPath);
        assertEquals("/map/0101.j11", GameCore.mapPath);
        assertEquals(5, game.sceneActors.getSize());
        assertEquals(48, game.player.screenX);
        assertEquals(72, game.player.screenY);
        Phone.pressUntil(-5, () -> GameCore.gameState == 10, 30);

        // A chase over the meadow's top-left corner, whose row 0 and column 0 are wall: the wall
        // is out of reach, and the next search from the same cell still finds its goal.
        PathFinder corner = new PathFinder(new byte[3][3]);
        assertNull(corner.findPath(1, 1, 0, 0, 16));
        ObjectList path = corner.findPath(1, 1, 2, 1, 16);
        assertNotNull(path);
        assertArrayEquals(new int[] {2, 1}, (int[]) path.get(0));

        // Walking right, then down onto the pillar: the hero slides around it, never onto it.
        Phone.pressUntil(-4, () -> game.player.screenX >= 160, 20);
        assertEquals(72, game.player.screenY);
        passPillar(-2, () -> game.player.screenY <= 128);
        assertTrue(game.player.screenX >= 176 + 6 || game.player.screenX <= 160 - 6);

        // Walking left into the crate pushes it along its row.
        while (game.player.screenY < 150) {
            step(-2);
        }
        while (game.player.screenY > 156) {
            step(-1);
        }
        BattleUnit crate = Phone.unit(902);
        Phone.pressUntil(-3, () -> crate.screenX < 96, 30);
        assertEquals(152, crate.screenY);
        assertTrue(game.player.screenX > crate.screenX);

        // The east opening loads the hollow, whose script plays its own cutscene once. A record of
        // the hollow holding another spot already takes its special monster in one free slot.
        SkillBar hollow = new SkillBar("/map/0102.j11");
        hollow.spots[0] = new int[] {3, 3};
        GameCore.gameMap.spawnRecords.add(hollow);
        while (game.player.screenY < 168) {
            step(-2);
        }
        Phone.pressUntil(-4, () -> "/spa/0102.spa".equals(game.currentMapPath), 30);
        Phone.waitFor(() -> GameCore.gameState == 32 && "/map/0102.j11".equals(GameCore.mapPath), 20);
        assertEquals("/spa/0101.spa", game.lastMapPath);
        assertArrayEquals(new int[][] {{3, 3}, {12, 10}, {-1, -1}, {-1, -1}, {-1, -1}}, hollow.spots);
        Phone.pressUntil(-5, () -> GameCore.gameState == 10, 30);

        // The west opening leads back; the meadow is built again, its cutscene does not replay.
        Phone.pressUntil(-3, () -> "/spa/0101.spa".equals(game.currentMapPath), 30);
        Phone.waitFor(() -> "/map/0101.j11".equals(GameCore.mapPath) && GameCore.gameState == 10
                && !game.transitionRunning, 20);
        Thread.sleep(1000);
        assertEquals(10, GameCore.gameState);
        assertEquals(48, game.player.screenX);
        assertEquals(72, game.player.screenY);
        assertEquals(104, Phone.unit(902).screenX);

        // Walking left into the pillar's upper half: the hero slides up around it, never onto it.
        Phone.pressUntil(-4, () -> game.player.screenX >= 200, 20);
        while (game.player.screenY < 100) {
            step(-2);
        }
        passPillar(-3, () -> game.player.screenX >= 150);
        assertTrue(game.player.screenY < 96);

        // A crate listed first in the scene blocks the hero as well, and is pushed.
        BattleUnit first = Phone.unit(902);
        game.sceneActors.swap(0, game.findEntryIndex(902));
        while (game.player.screenX > 80) {
            step(-3);
        }
        while (game.player.screenY < 148) {
            step(-2);
        }
        for (int i = 0; i < 12; i++) {
            step(-4);
        }
        assertTrue(first.screenX > 104);
        assertTrue(game.player.screenX < first.screenX);
    }

    @Test
    public void mapPicturesMissingOrRecoloured() throws Exception {
        Phone.start();
        // A map sprite whose picture "lamp" is neither a file nor among the map's pictures loads
        // without it.
        File file = new File(new File(NewGameTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "map/lamp.j10");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 4, 0, 0, 0, 0, 0, 0});
            out.write("lamp".getBytes("UTF-16LE"));
            out.write(new byte[10]);
        }
        assertNotNull(new Sprite("/map/lamp.j10"));

        // The palette gradient starts at its first colour: the logo's darker blue becomes it.
        PngImage logo = new PngImage("/logob.png", (byte) 1);
        logo.remapColors(1, PngImage.palette);
        int[] pixel = new int[1];
        logo.toImage().getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertEquals(PngImage.palette[0], pixel[0] & 0xFFFFFF);
    }
}
