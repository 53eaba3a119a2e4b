/*
 * Sets up a battle from lists of heroes and enemies and works out what the fight pays out. load
 * must run first: it creates the shared lists, wraps each unit in a hero or enemy actor, renumbers
 * slots, places the actors, loads the images and sprites, and, unless needsRedraw is set, totals
 * the gold and merged item drops. After that, addEffectSprites queues effect actors into both
 * effect lists, drawDamageText draws numbers from the loaded sheets, and onUnitDown looks up an
 * actor in effectList by its renumbered slot. The static fields are shared by every instance, and
 * load resets them.
 */
package com.game.battle;

import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.game.actor.EnemyUnit;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import dream.GameCore;

// Battle scene: sets up the heroes and enemies of a fight, their effects and rewards.
public final class BattleScene {
	/**
	 * Only type 3 does anything; every other type adds no effects.
	 */
	public final void addEffectSprites(Player enemy, int type, int slot) {
		switch (type) {
			case 3:
				int count = enemy.randomAnimOffset(enemy.animState);
				int flag = 0;
				for (int n = 0; n < count; n++) {
					// Each effect starts at the enemy's current position, while anchorX keeps its
					// start position.
					Building entity = new Building(enemy.getSprites(), enemy.x,
							enemy.y);
					entity.targetX = -12;
					entity.animState = 0;
					entity.buildTotal = -count / count * (count - 1);
					entity.clearTimer = 0;
					entity.repairCount = n * count / count;
					entity.sparkY = 0;
					entity.sparkTimer = 0;
					entity.techLevel = enemy.startX;
					entity.passive = enemy.passive;
					entity.upgradeLevel = type;
					// Records where the source enemy sits in enemyList.
					entity.upgradeCost = enemyList.indexOf(enemy);
					// The first effect is marked and the loop runs once more for it.
					if (flag == 0) {
						entity.upgrading = true;
						// Because of n-- here, count effects become count + 1; for example, a
						// count of 2 gives three effects.
						n--;
						flag = 1;
					}
					// Every effect goes into both this instance's list and the static effectList.
					effectList2.add(entity);
					effectList.add(entity);
				}
				break;
		}
	}

	/**
	 * The digits come from GameUtils.intToDigits and are drawn left to right; mode selects the
	 * glyph sheet, and any mode other than 0 to 2 draws nothing.
	 */
	public final void drawDamageText(Graphics g, int value, int x, int y,
			int mode, int variant) {
		// The clip is saved here and restored at the end, so the caller keeps its clip after the
		// glyphs are drawn.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		byte[] digits = GameUtils.intToDigits(value);
		switch (mode) {
			case 0 :
				int offset = 0;
				int i = 0;
				while (i < digits.length) {
					byte digit = digits[i];
					int dx = x + offset;
					int dy = y;
					// Glyphs in row 74 are 7 pixels wide; for example, digit 3 gives sx = 46 + 2 *
					// 7 = 60. The digits 1 and 0 use their own positions.
					int sx = 46 + (digit - 1) * 7;
					int sy = 74;
					int sw = 7;
					int sh = 10;
					if (digit == 1) {
						sx = 48;
						sw = 5;
					}
					if (digit == 0) {
						sx = 109;
					}
					if (buttonSheet != null) {
						GameUtils.drawImageClipped(g, buttonSheet, dx, dy, sx, sy, sw,
								sh);
					}
					// A 1 advances the pen by 5 pixels and any other digit by 6.
					offset = digits[i] == 1 ? offset + 5 : offset + 6;
					i++;
				}
				break;
			case 1 :
				// Centred around x.
				offset = digits.length * 7 / 2;
				int pos = 0;
				i = 0;
				while (i < digits.length) {
					int digit = digits[i];
					int dx = x + pos - offset;
					int dy = y - 6;
					int sx = digit << 3;
					int sw = 8;
					int sh = 11;
					if (digit == 1) {
						sw = 5;
					}
					if (digit > 1) {
						digit -= 2;
						// Digits from 2 up sit after the narrow 1; for example, 4 gives sx = 2 * 8
						// + 13 = 29.
						sx = (digit << 3) + 13;
					}
					if (cursorImage != null) {
						// Variant picks the glyph row at y = 11, 22 or 0; any other variant draws
						// nothing.
						switch (variant) {
							case 0 :
								GameUtils.drawImageClipped(g, cursorImage, dx, dy, sx, 11, sw,
										sh);
								break;
							case 1 :
								GameUtils.drawImageClipped(g, cursorImage, dx, dy, sx, 22, sw,
										sh);
								break;
							case 2 :
								GameUtils.drawImageClipped(g, cursorImage, dx, dy, sx, 0, sw,
										sh);
								break;
						}
					}
					pos = digits[i] == 1 ? pos + 4 : pos + 7;
					i++;
				}
				break;
			case 2 :
				offset = 0;
				i = 0;
				while (i < digits.length) {
					byte digit = digits[i];
					int dx = x + offset;
					int dy = y;
					// Each digit's source rectangle is {x, y, w, h}, taken from the shared frame
					// table offset by digitFrameBase.
					short[] src = GameCore.cellRects[digit + GameCore.barRow];
					GameUtils.drawImageClipped(g, buttonSheet, dx, dy, src[0], src[1],
							src[2], src[3]);
					offset = digits[i] == 1 ? offset + 5 : digits[i] == 2 ? offset + 7
							: offset + 8;
					i++;
				}
				break;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Every call rebuilds the lists and reloads all images and sprites, so the result of an
	 * earlier battle is not kept.
	 */
	public final void load(Image layer, ObjectList heroes, ObjectList enemies) {
		effectList = new ObjectList();
		menuList = new ObjectList();
		dialogBox = new ObjectList();
		damageSums = new ObjectList();
		actionPoints = 0;
		skillTable = GameCore.skillTable;
		heroList = new ObjectList();
		for (int i = 0; i < heroes.getSize(); i++) {
			Enemy entity = new Enemy(((Hero) heroes.get(i)).animation.getSprites(),
					(Hero) heroes.get(i));
			entity.isEnemy = true;
			// The unit's slot is saved before renumbering; heroes get slots 1..n and enemies get
			// slots 4 and up, which is what onUnitDown matches against.
			entity.originalSlot = entity.world.slot;
			if (entity.world.actionState == 2) {
				entity.deathDelay = 2;
			}
			entity.world.slot = i + 1;
			heroList.add(entity);
		}
		effectList2 = new ObjectList();
		enemyList = new ObjectList();
		for (int i = 0; i < enemies.getSize(); i++) {
			Player entity = new Player(((EnemyUnit) enemies.get(i)).animation.getSprites(),
					(EnemyUnit) enemies.get(i), this);
			entity.passive = ((EnemyUnit) enemies.get(i)).passive;
			entity.isEnemy = false;
			entity.originalSlot = entity.world.slot;
			entity.world.slot = i + 4;
			if (entity.world.unitId > 3000) {
				entity.special = true;
				// Enemies above 3005 get a cooldown equal to their skill count and take their
				// defense from element 0 of a randomly chosen skill entry.
				if (entity.world.unitId > 3005) {
					entity.attackCooldown = entity.world.skills.getSize();
					entity.defense = ((int[]) entity.world.skills
							.get(
									GameUtils.randomRange(0, entity.world.skills.getSize() - 1)))[0];
				}
			}
			enemyList.add(entity);
		}
		battleBackground = layer;
		clearSprites(heroList);
		clearSprites(enemyList);
		int heroCount = heroList.getSize();
		if (heroList.getSize() != 0) {
			for (int i = 0; i < heroCount; i++) {
				Actor a = (Enemy) heroList.get(i);
				// The position table holds x,y pairs per unit count, so unit i reads entries 2i
				// and 2i+1 from row count-1.
				a.x = leftHitArea[heroCount - 1][i << 1];
				a.y = leftHitArea[heroCount - 1][(i << 1) + 1];
				a.startX = a.x;
				a.startY = a.y;
			}
		}
		int enemyCount = enemyList.getSize();
		int layout;
		if (enemyCount == 4) {
			// Four enemies use layout row 3 or 4, chosen at random. Any other count uses row
			// count-1.
			layout = GameUtils.randomRange(3, 4);
		} else {
			layout = 0;
		}
		for (int i = 0; i < enemyCount; i++) {
			Actor a = (Player) enemyList.get(i);
			if (enemyCount == 4) {
				a.x = rightHitArea[layout][i << 1];
				a.y = rightHitArea[layout][(i << 1) + 1];
				a.startX = a.x;
				a.startY = a.y;
			} else {
				a.x = rightHitArea[enemyCount - 1][i << 1];
				a.y = rightHitArea[enemyCount - 1][(i << 1) + 1];
				a.startX = a.x;
				a.startY = a.y;
			}
		}
		cursorSprite = new Sprite("/xiaoguo_002.j10");
		blockSprite = new Sprite("/hero/effect_bemagicAtt.j10");
		bulletSprite = new Sprite("/hero/efe_Estate.j10");
		bottomLayer = GameUtils.loadImage("/ui.png");
		cursorImage = GameUtils.loadImage("/ui_num.png");
		buttonSheet = GameUtils.loadImage("/UI/ui_2.png");
		hitSprite = new Sprite("/hero/effect_recover.j10");
		boomSprite = new Sprite("/hero/skill_effect.j10");
		overlayImage = GameUtils.loadImage("/face/image.png");
		backImage = GameUtils.loadImage("/estate.png");
		frameImage = GameUtils.loadImage("/hero/fight_buff.png");
		phase2 = 0;
		animTick = 0;
		paused = false;
		paused2 = false;
		// Only the first four enemy names are kept; any further enemies get no label.
		labels = new String[4];
		for (int i = 0; i < enemyList.getSize(); i++) {
			if (i < labels.length) {
				labels[i] = ((Player) enemyList.get(i)).world.getName();
			}
		}
		paused = false;
		firstFrame = true;
		if (!needsRedraw) {
			int minLevel = 0;
			for (int k = 0; k < heroList.getSize(); k++) {
				// This leaves minLevel as the lowest hero level, or 0 when there are no heroes.
				minLevel = k == 0 ? ((Enemy) heroList.get(k)).world.rank
						: minLevel > ((Enemy) heroList.get(k)).world.rank
								? ((Enemy) heroList.get(k)).world.rank
								: minLevel;
			}
			actionPoints = 0;
			int levelSum = 0;
			for (int k = 0; k < enemyList.getSize(); k++) {
				Player enemy = (Player) enemyList.get(k);
				levelSum += enemy.world.rank;
				actionPoints = enemy.world.getGold() + actionPoints;
			}
			int avgLevel;
			if (enemyList.getSize() > 0) {
				// The average is integer division; for example, levels 7 and 8 give 7.
				avgLevel = levelSum / enemyList.getSize();
			} else {
				avgLevel = 0;
			}
			for (int k = 0; k < enemyList.getSize(); k++) {
				ObjectList drops = ((Player) enemyList.get(k)).world
						.rollDrops(minLevel - avgLevel);
				for (int m = 0; m < drops.getSize(); m++) {
					int[] drop = (int[]) drops.get(m);
					int id = drop[0];
					int amount = drop[1];
					// Merge with an earlier drop of the same item.
					int j2 = 0;
					int found;
					while (true) {
						if (j2 >= damageSums.getSize()) {
							found = 0;
							break;
						}
						int[] sum = (int[]) damageSums.get(j2);
						if (sum[0] == id) {
							sum[1] += amount;
							found = 1;
							break;
						}
						j2++;
					}
					if (found == 0) {
						// The first array stored for an id is the drop's own array, so later
						// amounts for that id are added into it.
						damageSums.add(drop);
					}
				}
			}
			// Heroes far above the enemies' level get less or no gold.
			if (minLevel - avgLevel > 10) {
				actionPoints = 0;
			} else if (minLevel - avgLevel > 5) {
				actionPoints /= 10;
			}
		}
		phase2 = 0;
		animTick = 0;
		escaped = false;
		shakeActive = false;
		pendingCount = 0;
		comboCounter = 0;
	}

	/**
	 * These checks all read cursor, which load never sets. Several of them test the same value
	 * under different names.
	 */
	public final boolean isNotMode1() {
		return cursor != 1;
	}

	public final boolean isNotMode2() {
		return cursor != 2;
	}

	public final boolean canAttack() {
		return cursor != 1;
	}

	public final boolean isNotMode3() {
		return cursor != 3;
	}

	public final boolean canDefend() {
		return cursor != 3;
	}

	public final boolean canUseSkill() {
		return cursor != 3;
	}

	public final boolean isActive() {
		return cursor != 3;
	}

	/**
	 * Only the first actor that is not defeated and has a matching slot is handled; if none
	 * matches, nothing changes.
	 */
	public final void onUnitDown(int unitId) {
		int index = 0;
		while (index < effectList.getSize()) {
			Actor actor = (Actor) effectList.get(index);
			if (actor.active || actor.model.slot != unitId) {
				index++;
				continue;
			}
			// Zeroing hp marks the unit as down before the menu is cleared and the messages are
			// queued.
			actor.model.initialHp = 0;
			menuList.clear();
			showEntryMessage(true, actor);
			showMessage(true, "\u5012\u4e0b\u4e86 \uff01", 0, 0);
			break;
		}
	}
}
