package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a.a.image.ObjectList;
import com.game.actor.BattleUnit;
import com.game.script.CommandRunner;
import com.game.script.ScriptEngine;
import com.game.script.ScriptExecutor;
import com.game.script.TalkScreen;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the scene scripts rest on, checked on a game just past its opening cutscene: task
 * states and their record, the item and position conditions, and the script text syntax.
 */
public class ScriptRulesTest {
    static GameCore game;

    @BeforeClass
    public static void startNewGame() throws Exception {
        game = Phone.newGame();
        Phone.waitFor(() -> GameCore.gameState == 32, 20);
        Phone.pressUntil(-5, () -> GameCore.gameState == 10, 30);
        // The cutscene task records its end on the next script steps.
        Thread.sleep(1000);
    }

    @Test
    public void taskStatesAndTheirRecord() throws Exception {
        ScriptEngine engine = GameCore.scriptEngine;
        // Task 1 ran at load and task 2 (the cutscene) finished, both on their first branch,
        // stored as branch + 1. The Merchant's task 3 has not run.
        assertTrue(engine.checkStateValue(1, 1));
        assertTrue(engine.checkStateValue(2, 1));
        assertTrue(engine.checkStateValue(3, 0));
        assertTrue(engine.checkState("/spa/0101.spa", 2, 1));
        assertFalse(engine.checkState("/spa/0101.spa", 2, 2));
        assertFalse(engine.checkState("/spa/0102.spa", 2, 1));

        // Record: table count, then per table its name, its task ids and one state byte each.
        engine.saveStates(3);
        RecordStore store = RecordStore.openRecordStore("fuck_script_rms", true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        store.closeRecordStore();
        assertEquals(1, in.readShort());
        assertEquals("/spa/0101.spa", in.readUTF());
        assertEquals(5, in.readShort());
        for (int id = 1; id <= 5; id++) {
            assertEquals(id, in.readShort());
        }
        assertEquals(5, in.readShort());
        byte[] states = new byte[5];
        in.readFully(states);
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, states);
        assertEquals(0, in.available());

        ScriptEngine loaded = new ScriptEngine(3);
        loaded.loadStates(3);
        assertTrue(loaded.checkState("/spa/0101.spa", 2, 1));
        assertTrue(loaded.checkState("/spa/0101.spa", 3, 0));
    }

    @Test
    public void itemAndPositionConditions() {
        ScriptExecutor executor = GameCore.scriptExecutor;
        // The cutscene gave 3 Herbs (id 1), a Sword (100) and a Vest (101).
        assertTrue(executor.hasItemCount(1, 3));
        assertFalse(executor.hasItemCount(1, 4));
        assertFalse(executor.hasItemCount(2, 1));
        assertTrue(executor.hasItemCount(100, 1));
        assertFalse(executor.hasItemCount(100, 2));
        assertFalse(executor.hasItemCount(300, 0));
        assertTrue(executor.hasTeamSize(1));
        assertFalse(executor.hasTeamSize(2));

        // Both edges of the box count: a box of width w covers w + 1 pixels.
        int x = game.player.screenX;
        int y = game.player.screenY;
        assertTrue(executor.isEntityHit(1, x - 10, y - 10, 10, 10));
        assertTrue(executor.isEntityHit(1, x, y, 10, 10));
        assertFalse(executor.isEntityHit(1, x - 10, y - 10, 9, 10));
        assertFalse(executor.isEntityHit(1, x + 1, y, 10, 10));
        assertFalse(executor.isEntityHit(999, x - 10, y - 10, 20, 20));

        // An npc found nowhere is at no place and not down; one only in the team is looked up there.
        assertFalse(executor.isNpcAt(999, 0, 0));
        assertFalse(executor.isNpcTriggered(999));
        ObjectList scene = game.sceneActors;
        game.sceneActors = new ObjectList();
        try {
            assertFalse(executor.isNpcTriggered(1));
        } finally {
            game.sceneActors = scene;
        }

        // A type-20 object blocks its own cell: the crate stands at column 6, row 9.
        BattleUnit crate = Phone.unit(902);
        crate.mapKind = 20;
        try {
            assertFalse(GameCore.gameMap.isWalkable(6, 9));
            assertTrue(GameCore.gameMap.isWalkable(9, 6));
        } finally {
            crate.mapKind = 17;
        }
    }

    @Test
    public void scriptTextSyntax() {
        assertArrayEquals(new int[] {5, 6, 7}, TalkScreen.parseIntList("5/ 6 /7", "/"));
        assertArrayEquals(new int[] {-16777216, 255}, TalkScreen.parseIntList("0xFF000000,0xff", ","));
        assertArrayEquals(new String[] {"/spa/a.spa", "1, 2"}, TalkScreen.splitTrim(" /spa/a.spa , 1, 2", ",", 1));
        int[][] faces = TalkScreen.splitToIntMatrix("5/0/1:1/1/2", "/", ":");
        assertArrayEquals(new int[] {5, 0, 1}, faces[0]);
        assertArrayEquals(new int[] {1, 1, 2}, faces[1]);
        short[] ids = {1, 3, 5, 9};
        assertEquals(2, TalkScreen.findIndex(ids, 5));
        assertEquals(-32768, TalkScreen.findIndex(ids, 4));

        // A cutscene that cannot be read counts as finished, so a scene never waits on it.
        CommandRunner runner = new CommandRunner();
        runner.loadScript("/gut/99.gut");
        assertTrue(runner.isFinished());
        runner.loadScript("/gut/01.gut");
        assertFalse(runner.isFinished());
    }
}
