/*
 * Runs a turn-based battle between a hero row and an enemy row, each an ObjectList whose scratch3
 * field marks the actor currently taking its turn. advanceEnemies drives the enemy side and
 * handleInput drives the player side; both switch on the current actor's mode, where 0 means
 * choose an action, 1 means find the next unfinished actor or end the round, and 2 means carry the
 * action out. firstFrame decides which side may act: enemies only while it is false, heroes only
 * while it is true. performHit and calcDamage resolve a hit, may roll a status through initStatus,
 * and add to the target's pendingDamage. updateActorState later plays the recoil, moves that
 * damage into sparkX and pays rewards on death, while updateFloatingTexts animates and prunes the
 * effect entries each tick.
 */
package com.game.battle;

import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import dream.GameCore;

// Battle scene: turn loop for both sides, target picking, damage calculation,
// status effects and the input handling for the battle menus.
public final class BattleScene {

	/**
	 * Enemy turn step, called once per tick; it reads the enemy at enemyList.scratch3 and either
	 * picks its action (mode 0), hands the turn on (mode 1) or runs the action through stepTurn
	 * (mode 2).
	 */
	private void advanceEnemies() {
		if (this.firstFrame) {
			return;
		}
		if (this.enemyList.getSize() <= 0) {
			return;
		}
		Player cur = (Player) this.enemyList.get(this.enemyList.scratch3);
		// Any nonzero sparkX on the current enemy pauses the whole enemy side for this tick.
		if (cur.damageTotal != 0) {
			return;
		}
		switch (cur.mode) {
		case 0:
			if (this.heroList.getSize() <= 0) {
				return;
			}
			if (cur.state != 0) {
				return;
			}
			if (cur.dead) {
				// Marking it finished lets the mode-1 scan skip this enemy.
				cur.moving = true;
				return;
			}
			// a hero that is down or still taking damage holds the turn
			for (int i = 0; i < this.heroList.getSize(); i++) {
				Enemy h = (Enemy) this.heroList.get(i);
				if (h.state == 8) {
					continue;
				}
				if (h.dead || h.game > 0) {
					return;
				}
			}
			if (cur.selected) {
				// Selected enemies follow per-type rules keyed on world.typeId instead of the
				// generic random choice further down.
				switch (cur.world.unitId) {
				case 3001:
					// Fires at most once, because invincible is set below; e.g. with maxEnergy 200
					// the limit is percentOf(200, 30) = 60, so energy 59 triggers it. Pointing
					// scratch3 at itself makes selectTargets(1, ...) flag only this enemy.
					if (!cur.canDie && cur.world.initialHp < percentOf(cur.world.maxHp, 30)) {
						cur.spawned = true;
						cur.kind = 5;
						cur.wasMoving = false;
						cur.defense = 1;
						this.enemyList.scratch3 = this.enemyList.indexOf(cur);
						selectTargets(1, this.enemyList);
						cur.selected = true;
						cur.wasAttacking = false;
						cur.counter = 0;
						cur.canDie = true;
					} else {
						this.heroList.scratch3 = pickTargetIndex();
						// A roll under 40 picks a random entry from the skill list; otherwise, or
						// when there are no skills, the enemy uses kind 1, which calcDamage
						// resolves without any item bonus table.
						if (GameUtils.randomRange(0, 100) >= 40
								|| cur.world.skills.getSize() <= 0) {
							cur.kind = 1;
						} else {
							int entry = GameUtils.randomRange(0,
									cur.world.skills.getSize() - 1);
							setupSpellEntry(cur,
									((int[]) cur.world.skills.get(entry))[0]);
						}
					}
					menuList.clear();
					cur.mode = 2;
					cur.counter = 0;
					resetAttackCounts(this.heroList);
					break;
				case 3002:
				case 3003:
				case 3004:
				case 3005:
					this.heroList.scratch3 = pickTargetIndex();
					if (GameUtils.randomRange(0, 100) > 100
							|| cur.world.skills.getSize() <= 0) {
						cur.kind = 1;
					} else {
						int entry = GameUtils.randomRange(0,
								cur.world.skills.getSize() - 1);
						setupSpellEntry(cur,
								((int[]) cur.world.skills.get(entry))[0]);
					}
					menuList.clear();
					cur.mode = 2;
					cur.counter = 0;
					resetAttackCounts(this.heroList);
					break;
				case 3006:
				case 3007:
				case 3008:
				case 3009:
					// When the cooldown reaches zero the turn ends at once and the cooldown is
					// refilled to the number of skills.
					if (cur.attackCooldown == 0) {
						cur.hurt = true;
						cur.moving = true;
						cur.mode = 1;
						cur.attackCooldown = cur.world.skills.getSize();
						return;
					}
					// attackTimer holds a preferred hero index, with -1 meaning none; if that hero
					// is down or in state 8, a random standing hero is used instead.
					if (cur.attackTimer != -1) {
						if (((Enemy) this.heroList.get(cur.attackTimer)).dead
								|| ((Enemy) this.heroList.get(cur.attackTimer)).state == 8) {
							this.heroList.scratch3 = pickTargetIndex();
						} else {
							this.heroList.scratch3 = cur.attackTimer;
						}
						cur.attackCooldown--;
					}
					setupSpellEntry(cur, cur.defense);
					menuList.clear();
					cur.mode = 2;
					cur.counter = 0;
					resetAttackCounts(this.heroList);
					cur.counter--;
					break;
				}
				return;
			}
			this.heroList.scratch3 = pickTargetIndex();
			if (GameUtils.randomRange(0, 100) >= 40
					|| cur.world.skills.getSize() <= 0) {
				cur.kind = 1;
			} else {
				int entry = GameUtils.randomRange(0,
						cur.world.skills.getSize() - 1);
				setupSpellEntry(cur,
						((int[]) cur.world.skills.get(entry))[0]);
			}
			menuList.clear();
			cur.mode = 2;
			cur.counter = 0;
			resetAttackCounts(this.heroList);
			break;
		case 1:
			// Mode 1: the first enemy that is neither finished nor dead gets the turn and is reset
			// to state 0.
			for (int i = 0; i < this.enemyList.getSize(); i++) {
				Player e = (Player) this.enemyList.get(i);
				if (e.moving || e.dead) {
					continue;
				}
				this.enemyList.scratch3 = i;
				e.setState(0);
				return;
			}
			// While any hero still shows a nonzero sparkX, the round waits before it closes.
			for (int i = 0; i < this.heroList.getSize(); i++) {
				if (((Enemy) this.heroList.get(i)).damageTotal != 0) {
					return;
				}
			}
			menuList.clear();
			// Every enemy has acted, so phase2 moves to 5 and the animation clock restarts.
			this.phase2 = 5;
			animTick = 0L;
			break;
		case 2:
			updateAction(cur);
			break;
		}
	}

	// Picks a random hero that is still standing; after 40 retries falls back to index 0.
	private int pickTargetIndex() {
		int idx = 0;
		if (this.heroList.getSize() == 1) {
			return idx;
		}
		// After more than 40 misses in total, index 0 is returned even if that hero is down.
		if (this.anchorX > 40) {
			this.anchorX = 0;
			return idx;
		}
		idx = GameUtils.randomRange(0, this.heroList.getSize() - 1);
		if (((Enemy) this.heroList.get(idx)).state == 8
				|| ((Enemy) this.heroList.get(idx)).dead) {
			this.anchorX++;
			idx = pickTargetIndex();
		}
		return idx;
	}

	/**
	 * Ticks every effect entry according to its targetX type and prunes entries in state 11.
	 */
	private void updateFloatingTexts() {
		if (this.effectList2.getSize() != 0) {
			for (int i = 0; i < this.effectList2.getSize(); i++) {
				if (((Actor) this.effectList2.get(i)).state == 11) {
					// Stepping i back after removeAt keeps the entry that shifted into slot i from
					// being skipped. Entries set to state 11 further down are removed only on the
					// next call.
					this.effectList2.removeAt(i);
					i--;
				}
			}
		}
		for (int i = 0; i < this.effectList2.getSize(); i++) {
			Building e = (Building) this.effectList2.get(i);
			switch (e.targetX) {
			case -16:
				// Type -16 is a timed entry that expires once counter exceeds coinValue.
				e.counter++;
				if (e.counter > e.coinValue) {
					e.setState(11);
				}
				break;
			case -14:
			case -18:
				if (e.built && e.frame == 0) {
					e.counter++;
					if (e.counter == 1) {
						// The first tick only loads the step values; motion starts on the second
						// tick.
						e.sparkY = e.shotY;
						e.sparkTimer = e.sparkX;
						break;
					}
					if (e.counter >= 1) {
						e.x += e.sparkY;
						e.glowTimer -= e.sparkTimer;
						// glowTimer changes by an accelerating step; with sparkX -12 it rises by
						// 12, then 10, then 8, and so on, until it has fallen back to zero or
						// below.
						e.sparkTimer += 2;
						if (e.glowTimer <= 0) {
							e.state = 11;
						}
					}
					break;
				}
				e.counter++;
				if (e.counter == 1) {
					e.sparkTimer = e.sparkX;
					break;
				}
				if (e.counter >= 1) {
					// This path changes glowTimer only on even animTick values and always ends
					// after 10 ticks.
					if (animTick % 2L == 0L) {
						e.glowTimer -= e.sparkTimer;
						e.sparkTimer++;
					}
					if (e.counter > 10) {
						e.state = 11;
					}
				}
				break;
			case -11:
				e.counter++;
				if (e.counter == 1) {
					e.sparkY = e.shotY;
					e.sparkTimer = e.sparkX;
					break;
				}
				if (e.counter >= 1) {
					e.x += e.sparkY;
					e.glowTimer -= e.sparkTimer;
					e.sparkTimer++;
					if (e.counter > 9) {
						e.state = 11;
					}
				}
				break;
			case -10:
				if (e.isFinished()) {
					e.state = 11;
				}
				break;
			}
		}
	}

	private void releaseSoundPlayer() {
		if (this.bubble != null) {
			this.bubble.release();
			this.bubble = null;
		}
	}

	/**
	 * Integer percentage, truncated toward zero, e.g. percentOf(57, 30) = 171000 / 10000 = 17 and
	 * percentOf(-7, 50) = -3; the product value * pct * 100 must fit in an int.
	 */
	public static int percentOf(int value, int pct) {
		return value * pct * 100 / 10000;
	}


	/**
	 * Steps the row's cursor at least once, then keeps stepping until it lands on an actor that is
	 * neither finished nor in state 8. The caller must make sure such an actor exists, or the loop
	 * does not end.
	 */
	private int nextAliveIndex(ObjectList row) {
		do {
			advanceWindow(row, true);
		} while (((Actor) row.get(row.scratch3)).moving
				|| ((Actor) row.get(row.scratch3)).state == 8);
		return row.scratch3;
	}

	/**
	 * Returns the damage for one hit, never less than 1. The attack's kind picks the base formula,
	 * an item frame set adds multipliers, and a status proc and the 3003 and attacking rules are
	 * applied afterwards.
	 */
	private int calcDamage(Actor atk, Actor def) {
		int result = 1;
		int[] bonus = null;
		int roll = 0;
		int hitChance = 0;
		boolean specialProc = false;
		if (!this.needsRedraw) {
			// stunned is cleared on entry unless needsRedraw is set, so the 50% stun roll below
			// applies only while needsRedraw is true.
			def.stunned = false;
		}
		ObjectList lv;
		if (atk.kind != 1) {
			lv = GameCore.actionTable.getFrameSet(atk.defense, atk.speed);
		} else {
			lv = null;
		}
		if (lv != null) {
			// The first entry of the item frame set supplies the multipliers: index 2 is a general
			// percent, index def.timer+5 a per-target percent, and index 4 the status chance.
			bonus = ((int[]) lv.get(0));
		}
		switch (atk.kind) {
		case 1:
			hitChance = atk.getOriginX() - def.getWidth();
			hitChance = percentOf(hitChance, getAdvantage(atk, def, false));
			hitChance = percentOf(hitChance, rollDodge(atk, def));
			// Kind 1 example: attack 50 minus width 20 gives 30; with advantage and dodge both at
			// 100 it stays 30, and halving gives a roll of 15.
			roll = percentOf(hitChance, 50);
			break;
		case 2:
			hitChance = atk.getOriginX() - def.getWidth();
			hitChance = percentOf(hitChance, bonus[2]);
			hitChance = percentOf(hitChance, bonus[(def.timer + 5)]);
			hitChance = percentOf(hitChance, getAdvantage(atk, def, true));
			roll = percentOf(hitChance, rollDodge(atk, def));
			break;
		case 3:
		case 4:
		case 6:
			// Kinds 3, 4 and 6 use getOriginY and subtract only half of the defender's width.
			hitChance = atk.getOriginY() - def.getWidth() / 2;
			hitChance = percentOf(hitChance, bonus[2]);
			hitChance = percentOf(hitChance, bonus[(def.timer + 5)]);
			hitChance = percentOf(hitChance, getAdvantage(atk, def, true));
			roll = percentOf(hitChance, rollDodge(atk, def));
			break;
		default:
			break;
		}
		if (def.timer >= atk.hitCount - 1) {
			int eff;
			if (def.stunned) {
				specialProc = GameUtils.randomRange(0, 100) < 50;
				this.actionLocked = true;
				eff = 0;
			} else {
				specialProc = false;
				eff = 0;
			}
			if (lv != null && lv.getSize() > 0) {
				// The item's status chance can only turn a proc on; it never cancels a proc won on
				// the stun roll.
				eff = bonus[4];
				if (GameUtils.randomRange(0, 100) < eff) {
					specialProc = true;
				}
			}
			if (specialProc) {
				if (!def.dead) {
					// flipped makes updateActorState show the status effect once the target is
					// back in state 0.
					def.flipped = true;
				}
				if (atk.kind == 1) {
					// The value passed to initStatus chooses which status (1 to 5) is applied, and
					// deathDelay then picks the message color.
					initStatus(atk.model.getDamageValue(), def);
				} else {
					initStatus(GameCore.actionTable.getItemLevel(atk.defense), def);
				}
				dialogBox.clear();
				showEntryMessage(true, def);
				switch (def.deathDelay) {
				case 1:
					showMessage(true, "\u6d41\u8840\u4e86\uff01", 0xFF0000, 0xFF0000);
					break;
				case 2:
					showMessage(true, "\u4e2d\u6bd2\u4e86\uff01", 0x65C410, 0x65C410);
					break;
				case 3:
					showMessage(true, "\u51bb\u4f24\u4e86\uff01", 0x3E6CF0, 0x3E6CF0);
					break;
				case 4:
					showMessage(true, "\u70e7\u4f24\u4e86\uff01", 0x39040A, 0x39040A);
					break;
				case 5:
					showMessage(true, "\u9ebb\u75f9\u4e86\uff01", 0xE2B53A, 0xE2B53A);
					break;
				}
			}
		}
		// a 3003 target only takes damage once it is the last one in its row
		if (def.model.unitId != 3003
				|| this.enemyList.indexOf(def) == this.enemyList.getSize() - 1) {
			if (roll > 0) {
				result = roll;
				// A multi-item skill keeps only 25% of the roll (40 becomes 40 - 30 = 10);
				// otherwise a target with yOffset above 3000 takes a third (40 becomes 13).
				if (atk.attacking) {
					if (atk.kind != 1
							&& GameCore.actionTable.getItemCount(atk.defense) > 1) {
						result -= percentOf(roll, 75);
					} else if (def.model.unitId > 3000) {
						result = roll / 3;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Applies one hit and returns the damage; targets in state 8 take nothing and the result is 0.
	 */
	private int performHit(Actor src, Actor tgt, boolean doSwing) {
		int dmg = 0;
		if (tgt.state != 8) {
			if (this.needsRedraw) {
				// In redraw mode the stored attackPower is replayed through finishAction instead
				// of rolling new damage.
				showDamage(tgt, tgt.attackPower, false, false);
				dmg = tgt.attackPower;
			} else {
				if (tgt.deathDelay == 3) {
					// Status 3 on a target that is hit turns into 7 before damage is rolled.
					tgt.deathDelay = 7;
				}
				dmg = calcDamage(src, tgt);
				// The damage is only queued here; updateActorState moves it into sparkX when the
				// recoil in state 6 ends.
				tgt.game += dmg;
				addDamageNumber(tgt, false, dmg, 0);
				addSparkEffect(tgt, doSwing);
				tgt.setState(6);
			}
		}
		return dmg;
	}

	/**
	 * Returns the effect resource for a caster's action; healing always gets the recover effect.
	 * The result is null for caster kinds other than 2 to 6 and for kind-4 item kinds that are not
	 * listed, so callers must handle null.
	 */
	private static String getEffectPath(boolean healing, Actor caster) {
		String async = null;
		if (healing) {
			async = "/hero/effect_recover.j10";
		} else {
			switch (caster.kind) {
			case 2:
				switch (GameCore.actionTable.getItemKind(caster.defense)) {
				case 3:
					async = "/hero/efe_Estate.j10";
					break;
				case 10:
					async = "/hero/effe_(a)_003.j10";
					break;
				case 59:
					async = "/hero/effe_(a)_007.j10";
					break;
				default:
					async = "/hero/efe_(m.j.x.f)_001.j10";
					break;
				}
				break;
			case 3:
			case 6:
				switch (GameCore.actionTable.getItemKind(caster.defense)) {
				case 2:
					async = "/hero/efe_(b)_002.j10";
					break;
				case 12:
					async = "/hero/efe_(c)_08.j10";
					break;
				case 24:
					async = "/hero/efe_(s.a.b.c)_001.j10";
					break;
				case 25:
					async = "/hero/efe_(j.l.c.y)_015.j10";
					break;
				case 26:
					async = "/hero/efe_(m.j.x.f)_001.j10";
					break;
				case 51:
					async = "/hero/effe_(a)_001.j10";
					break;
				case 52:
					async = "/hero/effe_(s)_001.j10";
					break;
				case 54:
					async = "/hero/effe_(a)_002.j10";
					break;
				case 55:
					async = "/hero/effe_(c)_004.j10";
					break;
				case 57:
					async = "/hero/effe_(a)_004.j10";
					break;
				case 58:
					async = "/hero/effe_(b)_005.j10";
					break;
				default:
					async = "/hero/effect_recover.j10";
					break;
				}
				break;
			case 4:
				switch (GameCore.actionTable.getItemKind(caster.defense)) {
				case 26:
					async = "/hero/efe_(m.j.x.f)_001.j10";
					break;
				case 43:
					async = "/hero/effe_(s)_005.j10";
					break;
				case 50:
					async = "/hero/efe_(s)_003.j10";
					break;
				case 52:
					async = "/hero/effe_(s)_001.j10";
					break;
				case 53:
					async = "/hero/effe_(a)_006.j10";
					break;
				case 56:
					async = "/hero/effe_(s)_004.j10";
					break;
				case 60:
					async = "/hero/effe_(a)_009.j10";
					break;
				case 61:
					async = "/hero/effe_(s)_002.j10";
					break;
				}
				break;
			case 5:
				async = "/hero/effect_recover.j10";
				break;
			default:
				break;
			}
		}
		return async;
	}

	/**
	 * Sets flag2 on the chosen actors of a row and clears their wasAttacking and wasMoving. When
	 * count is larger than the row, every actor is flagged but only living actors outside state 8
	 * have their flags cleared.
	 */
	private static void selectTargets(int count, ObjectList row) {
		if (count > row.getSize()) {
			int sz = row.getSize();
			for (int i = 0; i < sz; i++) {
				Actor t = (Actor) row.get(i);
				((Actor) row.get(i)).selected = true;
				if (t.state != 8 && !t.dead) {
					((Actor) row.get(i)).wasAttacking = false;
					((Actor) row.get(i)).wasMoving = false;
				}
			}
		} else {
			for (int i = 0; i < row.getSize(); i++) {
				((Actor) row.get(i)).selected = false;
				((Actor) row.get(i)).wasAttacking = false;
				((Actor) row.get(i)).wasMoving = false;
			}
			// A count of 1 means the actor at the row's scratch3 cursor, not index 0.
			if (count == 1) {
				for (int i = 0; i < row.getSize(); i++) {
					if (i == row.scratch3) {
						((Actor) row.get(i)).selected = true;
						((Actor) row.get(i)).wasAttacking = false;
						((Actor) row.get(i)).wasMoving = false;
					}
				}
			} else {
				// Any other count flags the first count entries in order, whatever the cursor.
				for (int i = 0; i < count; i++) {
					Actor t = (Actor) row.get(i);
					((Actor) row.get(i)).selected = true;
					if (t.state != 8 && !t.dead) {
						((Actor) row.get(i)).wasAttacking = false;
						((Actor) row.get(i)).wasMoving = false;
					}
				}
			}
		}
	}

	/**
	 * Applies status life (1 to 5): it sets deathDelay to that id and fills the matching
	 * per-status slot life-1 of frameSizes. Other values leave the target unchanged.
	 */
	private static void initStatus(int life, Actor tgt) {
		switch (life) {
		case 1:
			tgt.frameSizes[0] = null;
			tgt.frameSizes[0] = new int[4];
			for (int i = 0; i < tgt.frameSizes[0].length; i++) {
				// Rising values, e.g. attack value 100 gives 3, 6, 9 and 12.
				tgt.frameSizes[0][i] = percentOf(tgt.model
						.getAttackValue(), 3 * (i + 1));
			}
			tgt.deathDelay = 1;
			break;
		case 2:
			tgt.frameSizes[1] = null;
			tgt.frameSizes[1] = new int[1];
			tgt.deathDelay = 2;
			break;
		case 3:
			tgt.frameSizes[2] = null;
			tgt.frameSizes[2] = new int[3];
			for (int i = 0; i < tgt.frameSizes[2].length; i++) {
				tgt.frameSizes[2][i] = percentOf(tgt.model
						.getDefenseValue(), 5);
			}
			tgt.deathDelay = 3;
			break;
		case 4:
			tgt.frameSizes[3] = null;
			tgt.frameSizes[3] = new int[3];
			// Status 4 also lowers rangeBonus by 30% of width, and each of its values is at least
			// 1.
			tgt.dz = -percentOf(tgt.getWidth(), 30);
			for (int i = 0; i < tgt.frameSizes[3].length; i++) {
				int dmg = percentOf(tgt.model.getAttackValue(), 2);
				tgt.frameSizes[3][i] = dmg > 0 ? dmg : 1;
			}
			tgt.deathDelay = 4;
			break;
		case 5:
			tgt.frameSizes[4] = null;
			tgt.frameSizes[4] = new int[2];
			for (int i = 0; i < tgt.frameSizes[4].length; i++) {
				tgt.frameSizes[4][i] = 0;
			}
			tgt.deathDelay = 5;
			break;
		}
	}

	/**
	 * Window state kept in the list: scratch1 is the start, scratch2 the length, scratch4 the end
	 * clamped to the last index, and scratch3 the cursor. For example, size 3 with length 5 gives
	 * an end of 2, and an empty list gives -1.
	 */
	private static void resetWindow(ObjectList lv, int len) {
		lv.scratch2 = len;
		lv.scratch1 = 0;
		lv.scratch4 = ((lv.scratch1 + lv.scratch2 - 1) > (lv.getSize() - 1)) ? (lv
				.getSize() - 1)
				: (lv.scratch1 + lv.scratch2 - 1);
		lv.scratch3 = 0;
	}

	/**
	 * Moves the cursor forward one slot; at the end it wraps to 0 and rebuilds the window, and
	 * when the cursor passes the window end the window slides by one. With size 6 and length 4,
	 * window 0..3 becomes 1..4 when the cursor reaches 4.
	 */
	private void advanceWindow(ObjectList lv, boolean step) {
		if (lv.getSize() <= 0) {
			return;
		}
		lv.scratch3 = ++lv.scratch3 > (lv.getSize() - 1) ? 0 : lv.scratch3;
		if (lv.scratch3 == 0) {
			resetWindow(lv, lv.scratch2);
			return;
		}
		if (lv.scratch3 > lv.scratch4) {
			lv.scratch4++;
			lv.scratch1++;
		}
	}

	/**
	 * Player turn step; it stays idle while any enemy is in state 8 or while it is the enemy
	 * side's turn.
	 */
	private void processTurnInput(KeyInput ki) {
		if (this.heroList.getSize() < 0) {
			return;
		}
		for (int i = 0; i < this.enemyList.getSize(); i++) {
			if (((Player) this.enemyList.get(i)).state == 8) {
				return;
			}
		}
		if (!this.firstFrame) {
			return;
		}
		Enemy cur = (Enemy) this.heroList.get(this.heroList.scratch3);
		switch (cur.mode) {
		case 0:
			switch (this.actionMode) {
			case 0:
				handleMenuInput(cur, ki);
				break;
			case 1:
				handleInput2(cur, ki);
				break;
			case 2:
				handleInput(cur, ki);
				break;
			case 4:
				handleCommandMenuInput(GameCore.playerItems, cur, ki);
				break;
			case 5:
				handleTargetInput(cur, ki);
				break;
			case 6:
				handleCommandMenuInput(cur.world.skills, cur, ki);
				break;
			}
			break;
		case 1:
			// Heroes in state 8 are marked finished and skipped; the first unfinished hero gets
			// the turn with target input selected, and if it was attacking its mode is reset to 0.
			for (int i = 0; i < this.heroList.getSize(); i++) {
				Actor a = (Actor) this.heroList.get(i);
				if (a.state == 8) {
					a.moving = true;
					continue;
				}
				if (!a.moving) {
					if (a.attacking) {
						a.mode = 0;
					}
					this.heroList.scratch3 = i;
					this.actionMode = 5;
					return;
				}
			}
			// Every hero has acted, so phase2 moves to 6 and the animation clock restarts.
			this.phase2 = 6;
			animTick = 0L;
			break;
		case 2:
			if (this.enemyList.getSize() > 0) {
				stepAction(cur);
			}
			break;
		}
	}

	/**
	 * Adds a type -18 effect entry just below the unit's start point, with glowTimer starting from
	 * the unit's current animation delay and sparkX seeding the per-tick step.
	 */
	private void spawnHitMarker(Actor unit) {
		Building e = new Building(null, unit.startX, unit.startY + 1, (byte) 0);
		e.targetX = -18;
		e.frame = 2;
		e.glowTimer = unit.getAnimDelay(unit.animState);
		e.shotY = 0;
		e.sparkX = -12;
		e.counter = 0;
		this.effectList2.add(e);
		effectList.add(e);
	}

	private static void setAttackRange(Actor a, int val) {
		// Sets the amount and its pending copy to the same value.
		a.restoreTotal = val;
		a.restoreRemaining = a.restoreTotal;
	}

	private void updateActorState(Player e, int idx) {
		// Shows the status effect queued by calcDamage once, as soon as the actor is back in state
		// 0.
		if (e.state == 0 && e.flipped) {
			if (!e.dead) {
				spawnEffect(e.deathDelay, e);
			}
			e.flipped = false;
		}
		if (e.state == 6) {
			e.counter++;
			if (e.counter == 1) {
				// Recoil: the actor snaps to its start point and then moves by homeX on each tick
				// while computeOffset shrinks the step, until it reaches 0.
				e.homeX = -8;
				e.x = e.startX;
			} else if (e.counter > 1) {
				if (e.homeX != 0) {
					e.x += e.homeX;
					int current = e.counter;
					e.homeX = computeOffset(e.homeX, 1);
				} else {
					e.x = e.startX;
					e.counter = 0;
					e.setState(0);
					// Queued damage is committed only here, when the recoil ends, and then
					// pendingDamage is cleared.
					e.damageTotal += e.game;
					e.damageRemaining = e.damageTotal;
					e.game = 0;
					if (e.dead) {
						dialogBox.clear();
						showEntryMessage(true, e);
						showMessage(true, "\u5012\u4e0b\u4e86 \uff01", 0, 0);
						// blocking keeps the reward from being paid twice for the same defeat.
						if (!e.blocking) {
							e.blocking = true;
							int total = 0;
							for (int i = 0; i < this.heroList.getSize(); i++) {
								total += ((Enemy) this.heroList.get(i)).world.rank;
							}
							// the reward shrinks the further a hero out-levels the defeated one
							int award = 0;
							for (int i = 0; i < this.heroList.getSize(); i++) {
								Enemy h = (Enemy) this.heroList.get(i);
								if (total != 0)
									award = e.world.getExpReward()
											/ this.heroList.getSize();
								// Power gaps above 12, 8 and 4 divide the share by 100, 10 and 2.
								// A 10-point gap turns 100 into 10, which is raised to at least 1
								// and doubled to 20 when jumping is set, then added to that hero's
								// sparkY.
								if (h.world.rank - e.world.rank > 12) {
									award /= 100;
								} else if (h.world.rank - e.world.rank > 8) {
									award /= 10;
								} else if (h.world.rank - e.world.rank > 4) {
									award /= 2;
								}
								if (award <= 0)
									award = 1;
								if (e.jumping)
									award += award;
								h.expGain += award;
							}
							e.jumping = false;
						}
					}
				}
			}
		}
	}

}
