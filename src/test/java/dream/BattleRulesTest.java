package dream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.game.actor.ActionTable;
import com.game.actor.EnemyUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.battle.Enemy;
import com.game.battle.Player;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a fight rests on: what a foe pays, what a skill costs and does, and how damage lands
 * on a figure and fells it.
 */
public class BattleRulesTest {
    static GameCore game;
    static Graphics g;

    /** The tables the new-game load and the battle load read. */
    @BeforeClass
    public static void tables() throws Exception {
        game = Phone.start();
        GameCore.actionTable = new ActionTable("skill");
        GameCore.heroData = GameUtils.parseShortTable("/script/hero.att", null);
        GameCore.heroDescs = GameUtils.readTable("/script/hero_des.att");
        GameCore.enemyTable = GameUtils.parseShortTable("/script/enemy.att", null);
        GameCore.enemyDescs = GameUtils.readTable("/script/enemy_des.att");
        g = Phone.screen.getGraphics();
    }

    static int count(ObjectList drops, int id) {
        return BagMenuTest.count(drops, id);
    }

    @Test
    public void foesPayExperienceGoldAndDrops() throws Exception {
        EnemyUnit slime = new EnemyUnit(2001);
        EnemyUnit bat = new EnemyUnit(2002);
        // 500 + 15 per rank: the Slime has rank 1, the Ogre rank 3.
        assertEquals(515, slime.getExpReward());
        assertEquals(545, new EnemyUnit(2003).getExpReward());
        int swords = 0;
        int luckySmokes = 0;
        for (int i = 0; i < 400; i++) {
            int gold = slime.getGold();
            assertTrue(gold >= 10 && gold <= 20);
            // The Slime's Herb and Smoke are sure drops, one of each.
            ObjectList drops = slime.rollDrops(0);
            assertEquals(2, drops.getSize());
            assertEquals(1, count(drops, 1));
            assertEquals(1, count(drops, 22));
            swords += count(bat.rollDrops(0), 100);
            // Heroes more than five ranks above the foes cut every chance to a quarter.
            luckySmokes += count(slime.rollDrops(6), 22);
        }
        assertTrue(swords > 140 && swords < 260);
        assertTrue(luckySmokes > 50 && luckySmokes < 150);
    }

    @Test
    public void skillCostAndData() {
        ActionTable skills = GameCore.actionTable;
        // Slash: ((1 + level)^2 + 5) * 10 / 4 / 10 MP, so 2 at level 1 and 3 at level 2; a strike
        // skill (target 2) of five hits at 150 % plus 10 per level.
        assertEquals(2, skills.calcCost(0, 1));
        assertEquals(3, skills.calcCost(0, 2));
        assertEquals(2, skills.getTarget(0));
        assertArrayEquals(new int[] {1, 1, 160, 5, 0, 100, 100, 100, 100, 100},
                (int[]) skills.buildEffects(0, 1).get(0));
        // Bite: one hit that always tries its tier's status, tier 2 being poison.
        assertArrayEquals(new int[] {1, 1, 130, 1, 100, 100},
                (int[]) skills.buildEffects(2, 1).get(0));
        assertEquals(2, skills.getTier(2));
    }

    @Test
    public void damageLandsOverSixFramesAndFellsTheFigure() throws Exception {
        // A hero's figure: committed damage is taken off in sixths, the rest at once.
        Hero ann = new Hero(1001, 0, 0, 0);
        ann.loadLevel();
        ann.loadModel(3);
        Enemy hero = new Enemy(ann.animation.getSprite(), ann);
        ann.hp = 30;
        hero.damageTotal = 24;
        hero.damageRemaining = 24;
        int[] hp = new int[6];
        for (int i = 0; i < 6; i++) {
            hero.paint(g);
            hp[i] = ann.hp;
        }
        assertArrayEquals(new int[] {26, 22, 18, 14, 10, 6}, hp);
        assertEquals(0, hero.damageTotal);
        // With nothing left to take, 30 % of the maximum or less shows the weak pose.
        hero.paint(g);
        assertTrue(hero.lowHealth);
        // Damage still pending marks the figure dead and holds it in the hit state.
        hero.pendingDamage = 10;
        hero.paint(g);
        assertTrue(hero.dead);
        assertEquals(6, hero.state);
        hero.damageTotal = hero.pendingDamage;
        hero.damageRemaining = hero.pendingDamage;
        hero.pendingDamage = 0;
        for (int i = 0; i < 10 && hero.damageRemaining > 0; i++) {
            hero.paint(g);
        }
        // HP stops at 0, and the next frame with nothing pending lays the figure down.
        assertEquals(0, ann.hp);
        hero.paint(g);
        assertEquals(8, hero.state);

        // A foe's figure falls the same way, then fades and leaves (state 11), which is when the
        // battle drops it from its side.
        EnemyUnit bat = new EnemyUnit(2002);
        Player foe = new Player(bat.animation.getSprite(), bat, game.battleScene);
        game.battleScene.load(null, new ObjectList(), new ObjectList());
        bat.hp = 5;
        foe.damageTotal = 5;
        foe.damageRemaining = 5;
        foe.paint(g);
        foe.paint(g);
        assertEquals(0, bat.hp);
        assertEquals(8, foe.state);
        int frames = 0;
        while (foe.state != 11) {
            assertTrue(frames++ < 20);
            foe.paint(g);
        }
        // One frame starts the fade (a 10-frame effect), and it ends once its counter passes 10.
        assertEquals(12, frames);
        assertFalse(foe.showHealthBar);
    }

    @Test
    public void overlayCoversTheAreaAskedFor() {
        // A 4x2 overlay at (10, 20) on black lightens those pixels and leaves the corner black.
        Image image = Image.createImage(40, 40);
        Graphics black = image.getGraphics();
        black.setColor(0);
        black.fillRect(0, 0, 40, 40);
        BattleScene.alpha = 0xbf;
        BattleScene.overlayColor = 0xffffff;
        BattleScene.fillOverlay(null, black, 10, 20, 4, 2);
        int[] corner = new int[1];
        int[] area = new int[1];
        image.getRGB(corner, 0, 1, 0, 0, 1, 1);
        image.getRGB(area, 0, 1, 13, 21, 1, 1);
        assertEquals(0, corner[0] & 0xffffff);
        assertTrue((area[0] & 0xff) > 0);
    }
}
