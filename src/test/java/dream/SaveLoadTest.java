package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a.a.image.ObjectList;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8: saving at the save stone of map 1, loading from the pause menu and continuing from the
 * title. The record store lives in memory for the whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    private static GameCore game;

    /** Logo, music off, title, new game; waits on the map with the opening cutscene done. */
    static void newGame() throws Exception {
        game = Phone.start();
        Phone.waitFor(() -> GameCore.gameState == 35, 20);
        Phone.press(-7);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
        Phone.pressUntil(-5, () -> game.titlePhase == 1, 20);
        Phone.pressUntil(-5, () -> GameCore.gameState != 2, 10);
        onMap();
    }

    /** Waits until the map has run for a second, pressing 5 through any cutscene. */
    static void onMap() throws Exception {
        int calm = 0;
        for (int i = 0; i < 300 && calm < 10; i++) {
            Thread.sleep(100);
            if (GameCore.gameState == 10 && !GameCore.screenLocked) {
                calm++;
            } else {
                calm = 0;
                if (GameCore.gameState == 32) {
                    Phone.press(-5);
                }
            }
        }
        assertEquals(10, GameCore.gameState);
    }

    /** Holds a direction key until the hero gets there. */
    static void walk(int key, BooleanSupplier there) throws Exception {
        game.keyPressed(key);
        try {
            Phone.waitFor(there, 10);
        } finally {
            game.keyReleased(key);
        }
        Thread.sleep(300);
    }

    /**
     * From the start of map 1: down past the crate, right, then down to the left of the save
     * stone, out of reach of the monster roaming east of it.
     */
    static void walkToStone() throws Exception {
        walk(-2, () -> game.player.screenY >= 180);
        walk(-4, () -> game.player.screenX >= 150);
        walk(-2, () -> game.player.screenY >= 232);
    }

    /** Talks to the stone (5) and waits for its save window. */
    static void openSaveWindow() throws Exception {
        Phone.pressUntil(-5, () -> GameCore.screenLocked, 10);
        Thread.sleep(300);
    }

    /*
     * The slot window clears the key queue on every frame, so a key that lands while a frame is
     * painted is lost, as on the phone: its keys are pressed until they take effect.
     */
    static void closeWindow() throws Exception {
        Phone.pressUntil(-7, () -> !GameCore.screenLocked, 10);
    }

    /** The id and count of every entry of a bag list, in order. */
    static int[] ids(ObjectList list) {
        int[] out = new int[list.getSize() * 2];
        for (int i = 0; i < list.getSize(); i++) {
            out[2 * i] = ((int[]) list.get(i))[0];
            out[2 * i + 1] = ((int[]) list.get(i))[1];
        }
        return out;
    }

    static RecordStore saves() throws Exception {
        return RecordStore.openRecordStore("dream", true);
    }

    static int records() {
        try {
            return saves().getNumRecords();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Opens the pause menu with the left soft key and moves to a row. */
    static void pauseRow(int row) throws Exception {
        Phone.pressUntil(-6, () -> GameCore.gameState == 16, 5);
        Phone.pressUntil(-2, () -> game.menuCursor == row, 10);
    }

    /** Moves the slot cursor down from where it is and confirms until done holds. */
    static void chooseSlot(int down, BooleanSupplier done) throws Exception {
        for (int i = 0; i < down; i++) {
            Phone.press(-2);
        }
        Phone.pressUntil(-5, done, 10);
    }

    static void backToTitleAndContinue() throws Exception {
        pauseRow(5);
        Phone.pressUntil(-5, () -> GameCore.gameState != 16, 5);
        Phone.waitFor(() -> GameCore.gameState == 2, 10);
        Phone.pressUntil(-5, () -> game.titlePhase == 1, 20);
        Phone.press(-4);
        Phone.press(-5);
        Thread.sleep(500);
    }

    @Test
    public void saveAtStoneThenLoadFromPauseMenuAndTitle() throws Exception {
        newGame();
        walkToStone();
        openSaveWindow();
        assertEquals(0, records());
        chooseSlot(0, () -> records() == 1);
        closeWindow();
        int x = game.player.screenX;
        int y = game.player.screenY;
        int[] bag = ids(GameCore.ownedEquipment);
        int[] items = ids(GameCore.playerItems);

        // walk off, then load slot 1 from the pause menu: the hero is back at the stone
        walk(-1, () -> game.player.screenY <= 170);
        pauseRow(4);
        Phone.press(-5);
        Thread.sleep(500);
        chooseSlot(0, () -> GameCore.gameState != 16);
        onMap();
        assertEquals(x, game.player.screenX);
        assertEquals(y, game.player.screenY);
        assertArrayEquals(bag, ids(GameCore.ownedEquipment));
        assertArrayEquals(items, ids(GameCore.playerItems));

        // back to the title, continue, slot 1
        walk(-1, () -> game.player.screenY <= 170);
        backToTitleAndContinue();
        chooseSlot(0, () -> GameCore.gameState != 2);
        onMap();
        assertEquals(x, game.player.screenX);
        assertEquals(y, game.player.screenY);
        assertArrayEquals(bag, ids(GameCore.ownedEquipment));
    }

    /**
     * The record's layout and its slot byte, the overwrite question, an empty slot that does not
     * load, and a slot found at a record number other than its own.
     */
    @Test
    public void slotsRecordsAndOverwrite() throws Exception {
        if (game == null || GameCore.gameState != 10) {
            newGame();
            walkToStone();
        }
        // the first test leaves the hero loaded beside the stone
        openSaveWindow();
        int before = records();
        chooseSlot(2, () -> records() == before + 1);
        int id = saves().getNextRecordID() - 1;
        byte[] record = saves().getRecord(id);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals("slot byte", 2, in.readByte());
        assertEquals("party size", 1, in.readByte());
        assertEquals(1001, in.readInt());
        assertTrue("play time", in.readLong() >= 0);
        in.skipBytes(in.readByte() * 2);
        byte[] path = new byte[in.readByte() * 2];
        in.readFully(path);
        assertEquals("/spa/0101.spa", new String(path, "UTF-16BE"));
        // it ends with the hero's position and the free-move flag
        in = new DataInputStream(new ByteArrayInputStream(record, record.length - 9, 9));
        assertEquals(game.player.screenX, in.readInt());
        assertEquals(game.player.screenY, in.readInt());
        assertFalse(in.readBoolean());

        // the slot is now used: OK first asks, and only the second OK writes over it
        Thread.sleep(300);
        Phone.press(-5);
        Thread.sleep(500);
        assertArrayEquals(record, saves().getRecord(id));
        Phone.pressUntil(-5, () -> {
            try {
                return !Arrays.equals(record, saves().getRecord(id));
            } catch (Exception e) {
                return false;
            }
        }, 10);
        assertEquals(before + 1, records());
        closeWindow();
        int x = game.player.screenX;

        // from the title, slot 2 is empty and does not load; slot 3 does
        walk(-1, () -> game.player.screenY <= 170);
        backToTitleAndContinue();
        Phone.press(-2);
        Phone.press(-5);
        Thread.sleep(800);
        assertEquals(2, GameCore.gameState);
        chooseSlot(1, () -> GameCore.gameState != 2);
        onMap();
        assertEquals(x, game.player.screenX);
    }
}
