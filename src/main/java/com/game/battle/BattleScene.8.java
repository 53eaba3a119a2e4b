/*
 * Runs the per-frame logic of a turn-based battle screen. It reads command-menu and
 * target-selection input for the acting unit and steps skill animations that spawn Building
 * effects into effectList2 and the static effectList. It tests hit boxes between those effects and
 * their targets and applies damage through applyHit or performHit. Each actor's counter field
 * works as a frame clock: frame 6 sets a skill up, and later frames advance its effects.
 * actionMode passes control between handlers and returns to 5 when an action ends. menuList is
 * emptied whenever its text must be rebuilt, and releaseResources nulls the lists, so the scene
 * must be set up again before further updates.
 */
package com.game.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import dream.GameCore;

/**
 * Battle state is split between static fields, shared with static helpers such as drawShadow and
 * toggleByOwner, and instance fields owned by one scene.
 */
public final class BattleScene {
	/**
	 * Runs one frame of the command menu. While canSpawn is true, counter climbs to 6, and keys
	 * count only once it reaches 3, so the menu ignores input for a few frames. Confirm clears
	 * canSpawn; the next call zeroes counter, and the call after that runs menuIndex. For example,
	 * counter 6 plus confirm gives canSpawn false, then counter 0, then the entry runs. During
	 * those frames counter is below 3, so no key is read.
	 */
	private void handleMenuInput(Enemy enemy, KeyInput keys) {
		// A unit in state 8 is marked finished and set to mode 1, but the rest of the frame still
		// runs.
		if (enemy.state == 8) {
			enemy.moving = true;
			enemy.mode = 1;
		}

		if (this.canSpawn) {
			if (enemy.counter < 6) {
				++enemy.counter;
			}
		} else if (enemy.counter > 0) {
			enemy.counter = 0;
		} else if (enemy.counter == 0) {
			// If any unit in enemyList is dead, execution waits: canSpawn stays false and this
			// check repeats on the next frame.
			for (int i = 0; i < this.enemyList.getSize(); ++i) {
				if (((Player) this.enemyList.get(i)).dead) {
					return;
				}
			}

			this.canSpawn = true;
			switch (enemy.menuIndex) {
			// Attack starts single-hit, range-1 targeting with the first unit of enemyList
			// selected, and returns before the shared clear below.
			case 0:
				this.actionMode = 1;
				enemy.kind = 1;
				this.enemyList.scratch3 = 0;
				enemy.hitCount = 1;
				enemy.range = 1;
				this.selectTargets(1, this.enemyList);
				menuList.clear();
				return;
			case 1:
				// Defend ends the unit's turn at once and marks it hurt.
				enemy.moving = true;
				enemy.mode = 1;
				enemy.state = 0;
				enemy.hurt = true;
				break;
			case 2:
				this.actionMode = 6;
				resetWindow(enemy.world.skills, 5);
				break;
			case 3:
				// The item entry resets the window over GameCore.playerItems before switching to
				// mode 4.
				this.actionMode = 4;
				resetWindow(GameCore.playerItems, 5);
				break;
			case 4:
				// This entry only opens a dialog; actionMode is left unchanged.
				GameCore.scriptExecutor.show(GameCore.versionTag);
			}

			menuList.clear();
		}

		if (enemy.counter >= 3) {
			// With needsRedraw set, confirm ends the turn under actionMode 3 only on the
			// shadowColor entry; otherwise it arms execution by clearing canSpawn.
			if (keys.isPressed(262176)) {
				if (this.needsRedraw) {
					if (enemy.menuIndex == enemy.shadowColor) {
						enemy.moving = true;
						this.cursor = 0;
						this.currentLayer = null;
						this.actionMode = 3;
					}
				} else {
					this.canSpawn = false;
				}
			} else if (keys.isPressed(16388)) {
				if (enemy.menuIndex == 4) {
					enemy.menuIndex = 0;
				} else {
					enemy.menuIndex = 2;
				}

				// Emptying menuList shows the label of the new entry on the next check.
				if (!this.needsRedraw) {
					menuList.clear();
				}
			} else if (keys.isPressed(131328)) {
				if (enemy.menuIndex == 2) {
					enemy.menuIndex = 0;
				} else {
					enemy.menuIndex = 4;
				}

				if (!this.needsRedraw) {
					menuList.clear();
				}
			} else if (keys.isPressed(32784)) {
				if (enemy.menuIndex == 1) {
					enemy.menuIndex = 0;
				} else {
					enemy.menuIndex = 3;
				}

				if (!this.needsRedraw) {
					menuList.clear();
				}
			} else if (keys.isPressed(65600)) {
				if (enemy.menuIndex == 3) {
					enemy.menuIndex = 0;
				} else {
					enemy.menuIndex = 1;
				}

				if (!this.needsRedraw) {
					menuList.clear();
				}
			} else if (keys.isPressed(8192)) {
				if (!this.needsRedraw) {
					this.showTarget((Actor) enemy);
					this.actionMode = 5;
					if (!this.needsRedraw) {
						menuList.clear();
						return;
					}
				}

				return;
			}

			// Labels are rebuilt only once menuList is empty, so each index change adds the text
			// once. Entry 4 adds a second line in its own colours.
			if (menuList.getSize() <= 0) {
				switch (enemy.menuIndex) {
				case 0:
					this.showMessage(false, "发起普通攻击", 0x00FFFFFF, 0x00FFFFFF);
					break;
				case 1:
					this.showMessage(false, "进行防御", 0x00FFFFFF, 0x00FFFFFF);
					break;
				case 2:
					this.showMessage(false, "使用法术技能", 0x00FFFFFF, 0x00FFFFFF);
					break;
				case 3:
					this.showMessage(false, "使用道具", 0x00FFFFFF, 0x00FFFFFF);
					break;
				case 4:
					this.showMessage(false, "进入", 0x00FFFFFF, 0x00FFFFFF);
					this.showMessage(false, "游戏商城", 0x00F0EE3E, 0x00F92525);
				}
			}
		}
	}
	/**
	 * The first call only loads the shadow image and draws nothing. Later calls clip to the image
	 * bounds centred on (x, y) and draw it there. The caller's clip is restored on both paths.
	 */
	public static void drawShadow(Graphics graphics, int x, int y) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (bgImage == null) {
			bgImage = GameUtils.loadImage("/shadow.png");
		} else {
			graphics.setClip(x - bgImage.getWidth() / 2, y - bgImage.getHeight() / 2, bgImage.getWidth(),
					bgImage.getHeight());
			GameUtils.drawImage(graphics, bgImage,
					x - bgImage.getWidth() / 2, y - bgImage.getHeight() / 2);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawSelectionArrow(Graphics graphics, Actor actor) {
		int offset = 0;
		if (enemyList.getSize() > 0) {
			int drawX = actor.x;
			// The arrow sits above the actor's first part, plus cellSize if it is raised, plus 30.
			// Subtracting animTick % 4 - 2, which ranges from -2 to 1, makes it bob; for example,
			// tick 5 gives -1, which moves it one pixel down.
			int drawY = actor.y - actor.randomAnimOffset(0)
					- (actor.passive ? cellSize : offset) - 30
					- ((int) (animTick % 4L) - 2);
			if (bottomLayer != null) {
				GameUtils.drawImageClipped(graphics, bottomLayer, drawX,
						drawY, 54, 82, 14, 19);
			}
		}
	}

	/**
	 * Releases any previous bubble before loading the actor's effect sprite. GameCore.active is
	 * raised only while a defense-7 sprite is built with the extra 100 argument, and is always
	 * left false.
	 */
	private void showUnitBubble(boolean param, Actor actor) {
		if (bubble != null) {
			bubble.release();
		}

		if (actor.defense == 7) {
			GameCore.active = true;
			bubble = new Sprite(getEffectPath(false, actor), 100);
		} else {
			bubble = new Sprite(getEffectPath(false, actor));
		}

		GameCore.active = false;
	}

	// Negates the value and moves it one step toward zero
	private static int computeOffset(int value, int other) {
		// Worked values: 3 gives -2, -3 gives 2, and 1, -1 or 0 give 0.
		return 1 > Math.abs(value) || Math.abs(value) <= 0 ? 0
				: (value > 0 ? -(value - 1) : -value - 1);
	}

	/**
	 * timer counts the hits a unit has taken from the current skill and is compared with the
	 * attacker's hitCount, so it must be zeroed before each skill.
	 */
	private static void resetAttackCounts(ObjectList list) {
		for (int idx = 0; idx < list.getSize(); ++idx) {
			((Actor) list.get(idx)).timer = 0;
		}

		anyActed = false;
	}

	/**
	 * moveMin is the number of actions left. Above 1 it drops and mode 0 lets the unit act again;
	 * otherwise the turn ends. For example, 2 gives one more action, and the next call finishes
	 * the unit.
	 */
	private static void advanceCounter(Actor actor) {
		if (actor.moveMin > 1) {
			actor.moveMin--;
			actor.mode = 0;
		} else {
			actor.moving = true;
		}
	}

	/**
	 * Waits while any enemyList unit is in state 8 or 6 or has nonzero sparkY. Otherwise two keys
	 * move the selection in heroList and clear the display. A third key returns to the command
	 * menu at entry 0 with actionMode 0.
	 */
	private void handleTargetInput(Enemy enemy, KeyInput keys) {
		for (int i = 0; i < this.enemyList.getSize(); ++i) {
			if (((Player) this.enemyList.get(i)).state == 8
					|| ((Player) this.enemyList.get(i)).state == 6
					|| ((Player) this.enemyList.get(i)).damageRemaining != 0) {
				return;
			}
		}

		if (enemy.state == 8) {
			enemy.moving = true;
			enemy.mode = 1;
		}

		if (keys.isPressed(16388)) {
			enemy.counter = 0;
			this.heroList.scratch3 = this.nextAlive(this.heroList);
			menuList.clear();
		} else if (keys.isPressed(131328)) {
			enemy.counter = 0;
			this.nextAliveIndex(this.heroList);
			menuList.clear();
		} else if (keys.isPressed(266272)) {
			menuList.clear();
			this.actionMode = 0;
			enemy.menuIndex = 0;
			enemy.counter = 0;
			return;
		}

		if (menuList.getSize() <= 0) {
			this.showTarget(
					(Enemy) this.heroList.get(this.heroList.scratch3));
		}

	}

	/**
	 * Returns true when an attack box of a, whose box value 1 equals 1, overlaps a box of b whose
	 * value 1 equals 0. Values 2 and 3 are offsets added to each actor's position, and 4 and 5 are
	 * passed as the rest of the box. b must be present, not in state 8 or 11 unless isEnemy, and
	 * within half a screen on each axis. The method returns right after testing the first value-0
	 * box of b against the first attack box of a.
	 */
	private static boolean collides(Actor a, Actor b) {
		boolean hit = false;
		if (b != null && (b.state != 8 && b.state != 11 || b.isEnemy)
				&& Math.abs(a.x - b.x) < screenWidth >> 1
				&& Math.abs(a.y - b.y) < screenHeight >> 1) {
			if (a != null && b.getCurrentValue() > 0 && a.getCurrentValue() > 0) {
				for (int i = 0; i < a.getCurrentValue(); ++i) {
					if (a.getValue(i, (byte) 1) == 1
							&& b.getCurrentValue() > 0) {
						for (int k = 0; k < b.getCurrentValue(); ++k) {
							if (b.getValue(k, (byte) 1) == 0) {
								if (GameUtils.rectsOverlap(
										a.x + a.getValue(i,
												(byte) 2),
										a.y + a.getValue(i,
												(byte) 3),
										a.getValue(i, (byte) 4),
										a.getValue(i, (byte) 5),
										b.x + b.getValue(k,
												(byte) 2),
										b.y + b.getValue(k,
												(byte) 3),
										b.getValue(k, (byte) 4),
										b.getValue(k, (byte) 5))) {
									hit = true;
								}

								return hit;
							}
						}
					}
				}
			}

			return hit;
		} else {
			return hit;
		}
	}

	/**
	 * Living units return to state 0 and mode 0, while state-8 units are only marked finished.
	 * resetPosition zeroes the static counters once per unit.
	 */
	private void resetUnits(ObjectList list) {
		for (int i = 0; i < list.getSize(); ++i) {
			Actor actor = (Actor) list.get(i);
			actor.hurt = false;
			resetPosition(actor);
			if (actor.state != 8) {
				actor.setState(0);
				actor.mode = 0;
			} else {
				actor.moving = true;
			}
		}

		list.scratch3 = 0;
	}

	/**
	 * Steps one frame of a skill aimed at the first selected unit on the opposite side. Frames 1
	 * to 5 only show the use effect. Frame 6 loads the bubble, spawns effect kinds 0 and 1, and
	 * enters state 4. Later frames drive each of the actor's tag -15 Buildings through its phase.
	 * The skill ends once counter passes 40 and wasMoving is set.
	 */
	private void updateAttacker(Actor actor) {
		Actor target = null;
		if (actor.isEnemy) {
			for (int i = 0; i < this.enemyList.getSize(); ++i) {
				if (((Player) this.enemyList.get(i)).selected) {
					target = (Player) this.enemyList.get(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < this.heroList.getSize(); ++i) {
				if (((Enemy) this.heroList.get(i)).selected) {
					target = (Enemy) this.heroList.get(i);
					break;
				}
			}
		}

		++actor.counter;
		this.showActionName(actor);
		if (actor.counter == 6) {
			resetAttackCounts(this.enemyList);
			this.showUnitBubble(false, actor);
			this.addProjectile(actor, target, this.bubble, 0, actor.x,
					actor.y, 0, false, false);
			this.addProjectile(actor, target, this.bubble, 1, actor.x,
					actor.y, 0, false, false);
			actor.setPlayMode((byte) 1);
			actor.setState(4);
			this.holdFlash2 = true;
			if (actor.isEnemy) {
				this.applyHealTotal((Enemy) actor);
			}

			// drainTotal and drainRemaining start equal, from the actionTable value keyed by defense
			// and speed.
			actor.drainTotal = GameCore.actionTable.calcCost(
					actor.defense, actor.speed);
			actor.drainRemaining = actor.drainTotal;
		} else if (actor.counter > 6) {
			int i;
			Building building;
			int offsetY;
			boolean flag;
			for (i = 0; i < this.effectList2.getSize(); ++i) {
				building = (Building) this.effectList2.get(i);
				if (building.targetX == -15
						&& building.productionTime == actor.defense) {
					// mana selects the phase: 0 waits for the animation to end, then sets state 11
					// (the state removeDeadUnits drops). 1 falls, settles and throws sparks. 2
					// flies toward the target. 3 checks for impact.
					switch (building.mana) {
					case 0:
						if (building.isFinished()) {
							building.setState(11);
						}
						break;
					case 1:
						if (!building.moving) {
							// The effect moves by sparkTimer while the next step stays beyond
							// producedCount, then snaps to it. With y 100, sparkTimer -8 and
							// producedCount 80, it goes to 92, then 84, then snaps to 80. After
							// settling for more than 4 frames it is marked finished.
							if (building.y + building.sparkTimer > building.producedCount) {
								building.y += building.sparkTimer;
								if (actor.counter > 4
										&& actor.counter % 2 == 0) {
									--building.sparkTimer;
								}
							} else {
								building.y = building.producedCount;
								++building.counter;
								if (building.counter > 4) {
									building.setPlayMode((byte) 1);
									if (actor.isEnemy) {
										building.changeSequence(2,
												(byte) 1);
									} else {
										building.changeSequence(8,
												(byte) 1);
									}

									building.startY = actor.startY
											+ 1;
									building.counter = 0;
									building.moving = true;
								}
							}

							if (actor.getFrameIndex() > 2) {
								actor.setFrameIndex(2);
							}
						} else if (building.getFrameIndex() == 2
								|| building.getFrameIndex() == 8) {
							// A finished effect on frame 2 or 8 counts frames after its animation
							// ends. The first such frame starts clearTimer if it is idle, and
							// after 4 frames the flags are reset and the count restarts.
							if (building.isFinished()) {
								++building.counter;
								if (building.counter == 1
										&& this.clearTimer == 0) {
									this.clearTimer = 6;
								}

								if (building.counter > 4) {
									building.startY = actor.startY
											+ 1;
									building.setPlayMode((byte) 0);
									if (actor.isEnemy) {
										building.changeSequence(3,
												(byte) 0);
									} else {
										building.changeSequence(9,
												(byte) 0);
									}

									building.counter = 0;
								}
							}
						} else {
							++building.counter;
							GameUtils.randomRange(0, 100);
							// offsetY cycles through -1, 0 and 1 quarter of the part height. With
							// height 40, counters 3, 4 and 5 give -10, 0 and 10.
							offsetY = (building.counter % 3 - 1)
									* (building.randomAnimOffset(
											building.animState)
											/ 4);
							flag = false;
							// Sparks are thrown a third of the width toward the target side until
							// the target has taken hitCount hits. Then the effect is removed, and
							// one last spark carries true as its final argument.
							if (target.timer < actor.hitCount) {
								if (building.counter % 2 == GameUtils
										.randomRange(0, 1)) {
									flag = true;
								}

								if (actor.isEnemy) {
									this.addProjectile(
											actor,
											target,
											this.bubble,
											2,
											building.x - building
													.randomAnimDelay(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, flag, false);
								} else {
									this.addProjectile(
											actor,
											target,
											this.bubble,
											2,
											building.x + building
													.randomAnimDelay(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, flag, false);
								}
							} else {
								building.setState(11);
								if (actor.isEnemy) {
									this.addProjectile(
											actor,
											target,
											this.bubble,
											2,
											building.x - building
													.randomAnimDelay(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, false, true);
								} else {
									this.addProjectile(
											actor,
											target,
											this.bubble,
											2,
											building.x + building
													.randomAnimDelay(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, false, true);
								}
							}
						}
						break;
					case 2:
						// Moves by (sparkY, sparkTimer) each frame until it passes a quarter of
						// the target's frame height above the target's startY. There it spawns
						// kind 3 offset by (+10, -10), passing its upgrading and producing flags
						// on.
						building.x += building.sparkY;
						building.y += building.sparkTimer;
						if (building.y > target.startY - target
								.randomAnimOffset(target.getFrameIndex())
								/ 4) {
							this.addProjectile(actor, target,
									this.bubble, 3, building.x + 10,
									building.y - 10, 0,
									building.upgrading,
									building.producing);
							building.setPlayMode((byte) 2);
							building.setState(11);
						}
						break;
					case 3:
						// A finished effect marked producing sets the caster's wasMoving, which
						// lets the skill end.
						if (building.isFinished()) {
							building.setPlayMode((byte) 2);
							building.state = 11;
							if (building.producing) {
								actor.wasMoving = true;
							}
						}

						// Damage is counted once per animation state of the effect through
						// cooldown. Only upgrading effects hurt, and each target takes at most
						// hitCount hits. resetBattle runs first unless shakeActive is set.
						if (collides(building, target)
								&& building.cooldown != building
										.getFrameIndex()) {
							if (!shakeActive) {
								resetBattle(0, 1, 24, false);
							}

							if (building.upgrading
									&& target.timer < actor.hitCount) {
								building.cooldown = building
										.getFrameIndex();
								this.applyHit(actor, target, true,
										true);
								++target.timer;
							}
						}
					}
				}
			}

			// Puts the caster back at its start, ends the attack and returns control to actionMode
			// 5; advanceCounter then decides whether the unit acts again.
			if (actor.counter > 40 && actor.wasMoving && actor.counter > 40) {
				resetPosition(actor);
				this.holdFlash2 = false;
				anyActed = false;
				resetPosition(actor);
				actor.setState(0);
				actor.setPlayMode((byte) 0);
				actor.mode = 1;
				actor.counter = 0;
				this.actionMode = 5;
				if (actor.attacking) {
					actor.attacking = false;
					actor.speedX = 0;
				}

				advanceCounter(actor);
				if (this.needsRedraw) {
					this.cursor = 0;
				}

				menuList.clear();
				// The sound player is released only when no Building in effectList2 still has this
				// caster's defense as productionTime. The loop stops at the first match and
				// otherwise releases on the last index.
				if (this.effectList2.getSize() == 0) {
					this.releaseSoundPlayer();
				} else {
					for (i = 0; i < this.effectList2.getSize(); ++i) {
						building = (Building) this.effectList2.get(i);
						if (building.productionTime != actor.defense) {
							if (i == this.effectList2.getSize() - 1) {
								this.releaseSoundPlayer();
							}
						} else {
							break;
						}
					}
				}
			}
		}

	}

	// Picks a random index other than the current selection
	private int pickRandomIndex(ObjectList list) {
		// With one element this returns 0 at once. With three elements and selection 1 it returns
		// 0 or 2.
		int index;
		do {
			index = GameUtils.randomRange(0, list.getSize() - 1);
		} while (list.getSize() != 1 && index == list.scratch3);

		return index;
	}

	/**
	 * Area skill. Frame 6 loads the bubble and zeroes hit counts on both sides; an isEnemy caster
	 * also looks up its damage and enters state 3. Hits start at the first attack frame for isEnemy
	 * casters, or at frame 10 otherwise, and the skill ends after frame 31 once wasMoving is set.
	 */
	private void updateCounterAttack(Actor actor) {
		++actor.counter;
		this.showActionName(actor);
		if (actor.counter == 6) {
			this.showUnitBubble(false, actor);
			resetAttackCounts(this.heroList);
			resetAttackCounts(this.enemyList);
			if (actor.isEnemy) {
				actor.drainTotal = GameCore.actionTable.calcCost(
						actor.defense, actor.speed);
				actor.drainRemaining = actor.drainTotal;
				this.applyHealTotal((Enemy) this.heroList
						.get(this.heroList.indexOf(actor)));
			}

			if (actor.isEnemy) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
			}

			actor.animState = 0;
		} else if (actor.counter > 6) {
			int i;
			if (!actor.wasAttacking) {
				if (actor.isEnemy) {
					if (hasHitFrame(actor)) {
						actor.wasAttacking = true;
						this.setHidden(false);
						roundCount = 16711680;
					}
				} else if (actor.counter == 10) {
					actor.wasAttacking = true;
					this.setHidden(false);
					roundCount = 16711680;
				}
			} else {
				ObjectList targets;
				// Every even frame spawns an effect at the next shakeTable pair, shifted half a
				// screen right for right-side casters. For example, animState 0 gives (76, 167) or
				// (196, 167). animState steps by 2 while it is below 15, giving 8 effects.
				if (actor.counter % 2 == 0) {
					if (actor.animState < this.shakeTable.length - 1) {
						Building building = new Building(this.bubble,
								this.shakeTable[actor.animState]
										+ (actor.isEnemy ? 0
												: screenWidth / 2),
								this.shakeTable[actor.animState + 1],
								(byte) 0);
						building.targetX = -13;
						building.productionTime = actor.defense;
						building.setPlayMode((byte) 2);
						building.changeSequence(0, (byte) 2);
						this.effectList2.add(building);
						effectList.add(building);
					}

					actor.animState += 2;
				}

				if (actor.isEnemy) {
					targets = this.enemyList;
				} else {
					targets = this.heroList;
				}

				// The caster's wasMoving copies the flag of each selected unit in turn. Each
				// target sets that flag once it has taken hitCount hits, so the last target
				// checked decides when the skill may end.
				for (i = 0; i < targets.getSize(); ++i) {
					Actor target = (Actor) targets.get(i);
					if (target.selected) {
						if (target.wasMoving) {
							actor.wasMoving = true;
						} else {
							actor.wasMoving = false;
						}

						for (int k = 0; k < this.effectList2.getSize(); ++k) {
							Building building = (Building) this.effectList2
									.get(k);
							// Only tag -13 effects whose productionTime is 13 deal hits, once per
							// effect animation state.
							if (building.productionTime == 13
									&& building.targetX == -13
									&& target.timer < actor.hitCount
									&& collides(building, target) && building.cooldown != building
											.getFrameIndex()) {
								building.cooldown = building
										.getFrameIndex();
								// Left-side casters deal damage through applyHit; right-side
								// casters use performHit.
								if (actor.isEnemy) {
									this.applyHit(actor, target, true,
											true);
								} else {
									this.performHit(actor, target, true);
								}

								++target.timer;
							}
						}

						if (target.timer >= actor.hitCount) {
							target.wasMoving = true;
						}
					}
				}

				if (actor.wasMoving && actor.counter > 31) {
					this.holdFlash2 = false;
					actor.cooldown = 0;
					roundCount = 16777215;
					resetPosition(actor);
					actor.setState(0);
					actor.setPlayMode((byte) 0);
					actor.mode = 1;
					actor.counter = 0;
					if (actor.attacking) {
						actor.attacking = false;
						actor.speedX = 0;
					}

					this.actionMode = 5;
					advanceCounter(actor);
					if (this.needsRedraw) {
						this.cursor = 0;
					}

					menuList.clear();
				}
			}
		}

	}

	/**
	 * Removes every unit in state 11 and resets the selection to 0 after any removal.
	 */
	private static void removeDeadUnits(ObjectList list) {
		if (list.getSize() != 0) {
			for (int i = 0; i < list.getSize(); ++i) {
				Actor actor = (Actor) list.get(i);
				if (actor.state == 11 || actor == null) {
					list.removeAt(i);
					list.scratch3 = 0;
					// Stepping i back re-checks the element that moved into this slot. With
					// [A(11), B], A is removed and B is checked at index 0.
					--i;
				}
			}
		}

	}

	/**
	 * Box value 1 equal to 1 marks the same attack box that collides tests.
	 */
	private static boolean hasHitFrame(Actor actor) {
		boolean result = false;
		if (actor.getCurrentValue() > 0) {
			for (int i = 0; i < actor.getCurrentValue(); ++i) {
				if (actor.getValue(i, (byte) 1) == 1) {
					return true;
				}
			}

			return result;
		} else {
			return result;
		}
	}

	private static void rotateFlagsBackward(ObjectList list) {
		// Shifts selected flags one place toward the end with wrap-around: [T, F, F] becomes [F,
		// T, F]. The list must not be empty.
		boolean lastFlag = ((Actor) list.get(list.getSize() - 1)).selected;

		// Walking down from the end reads each earlier flag before it is overwritten.
		for (int i = list.getSize() - 1; i >= 0; --i) {
			if (i == 0) {
				((Actor) list.get(i)).selected = lastFlag;
			} else {
				((Actor) list.get(i)).selected = ((Actor) list.get(i - 1))
						.selected;
			}
		}

	}

	/**
	 * Also zeroes the static counters, which affects every actor, not just this one.
	 */
	private static void resetPosition(Actor actor) {
		actor.x = actor.startX;
		actor.y = actor.startY;
		pendingCount = 0;
		comboCounter = 0;
	}

	/**
	 * Flips hurt on inactive effectList actors whose model id equals owner; a second call with the
	 * same owner restores them.
	 */
	public static void toggleByOwner(int owner) {
		for (int i = 0; i < effectList.getSize(); ++i) {
			Actor actor = (Actor) effectList.get(i);
			if (!actor.active && actor.model.id == owner) {
				actor.hurt = !actor.hurt;
			}
		}

	}

	private static void rotateFlagsForward(ObjectList list) {
		// Shifts selected flags one place toward the front with wrap-around: [T, F, F] becomes [F,
		// F, T]. The list must not be empty.
		boolean firstFlag = ((Actor) list.get(0)).selected;

		for (int i = 0; i < list.getSize(); ++i) {
			if (i == list.getSize() - 1) {
				((Actor) list.get(i)).selected = firstFlag;
			} else {
				((Actor) list.get(i)).selected = ((Actor) list.get(i + 1))
						.selected;
			}
		}

	}

	private void advanceActionState(Actor actor) {
		int index = 0;
		// deathDelay 1 to 5 selects a status effect, and frameSizes[index] holds its queue of
		// per-turn values. Cases 1 and 4 add the head value to game and show it. Case 2
		// adds 1 and consumes nothing. Cases 3 and 5 end the turn. An emptied queue sets
		// deathDelay to 7.
		switch (actor.deathDelay) {
		case 1:
			if (actor.frameSizes[0] == null) {
				return;
			}

			actor.game += actor.frameSizes[0][0];
			actor.setState(6);
			this.addDamageNumber(actor, !actor.isEnemy, actor.frameSizes[0][0],
					0);
			spawnEffect(actor.deathDelay, actor);
			break;
		case 2:
			++actor.game;
			actor.setState(6);
			this.addDamageNumber(actor, !actor.isEnemy, 1, 0);
			spawnEffect(actor.deathDelay, actor);
			index = 1;
			break;
		case 3:
			actor.speedX = -10;
			if (actor.isEnemy) {
				actor.drainTotal = actor.frameSizes[2][0];
				actor.drainRemaining = actor.drainTotal;
				this.addDamageNumber(actor, !actor.isEnemy,
						actor.drainTotal, 2);
			}

			// A model-3001 unit that is not invincible and below percentOf(maxHp, 30) cancels the
			// effect: frameSizes[2] is dropped and deathDelay becomes 7.
			if (actor.model.unitId == 3001
					&& !((Player) actor).canDie
					&& ((Player) actor).world.initialHp < percentOf(
							((Player) actor).world.maxHp, 30)) {
				actor.deathDelay = 7;
				actor.frameSizes[2] = null;
				actor.speedX = 0;
				return;
			}

			actor.moving = true;
			actor.mode = 1;
			spawnEffect(actor.deathDelay, actor);
			index = 2;
			break;
		case 4:
			actor.dz = -percentOf(actor.getWidth(), 30);
			actor.game += actor.frameSizes[3][0];
			actor.setState(6);
			this.addDamageNumber(actor, !actor.isEnemy, actor.frameSizes[3][0],
					0);
			spawnEffect(actor.deathDelay, actor);
			index = 3;
			break;
		case 5:
			if (actor.model.unitId == 3001
					&& !((Player) actor).canDie
					&& ((Player) actor).world.initialHp < percentOf(
							((Player) actor).world.maxHp, 30)) {
				actor.deathDelay = 7;
				actor.frameSizes[2] = null;
				actor.speedX = 0;
				return;
			}

			spawnEffect(5, actor);
			actor.moving = true;
			actor.mode = 1;
			index = 4;
		}

		// Models above 3000 keep only the last queued value. {5, 3} becomes {3}, and the step
		// below then empties it.
		if (actor.model.unitId > 3000 && actor.frameSizes[index] != null) {
			int[] frames = new int[] { actor.frameSizes[index][actor.frameSizes[index].length - 1] };
			actor.frameSizes[index] = frames;
		}

		// Drops the head of the queue. {5, 3} becomes {3}, and {3} becomes null with deathDelay
		// set to 7.
		if (actor.deathDelay != 2 && actor.frameSizes[index] != null) {
			int[] frames;
			int i;
			if (actor.frameSizes[index].length > 1) {
				frames = new int[actor.frameSizes[index].length - 1];

				for (i = 0; i < frames.length; ++i) {
					frames[i] = actor.frameSizes[index][i + 1];
				}

				actor.frameSizes[index] = frames;
			} else {
				actor.frameSizes[index] = null;
				actor.deathDelay = 7;
			}
		}

	}

	/**
	 * Tears the scene down. Each unit's world.id gets its moveMax, sprites are released, and
	 * lists, layers and static images are nulled. heroList, enemyList, menuList and damageSums are
	 * null afterward, so the scene must be set up again before any update.
	 */
	private void releaseResources() {
		if (this.needsRedraw) {
			this.actionPoints = 0;
		}

		int i;
		// heroList sprites are released without a null check, so every unit there must still hold
		// a sprite.
		for (i = 0; i < this.heroList.getSize(); ++i) {
			Enemy enemy = (Enemy) this.heroList.get(i);
			enemy.world.id = enemy.moveMax;
			enemy.getSprites().release();
		}

		for (i = 0; i < this.enemyList.getSize(); ++i) {
			Player player = (Player) this.enemyList.get(i);
			player.world.id = player.moveMax;
			if (player.getSprites() != null) {
				player.getSprites().release();
			}
		}

		this.enemyList.clear();
		this.enemyList = null;
		menuList.clear();
		menuList = null;
		this.heroList.clear();
		this.heroList = null;
		this.battleBackground = null;
		frameImage = null;
		this.boardOffsetY = 0;
		this.bubbleIndex = 0;
		this.roundCounter = 0;
		this.damageSums.clear();
		this.damageSums = null;
		this.actionMode = 5;
		if (this.cursorSprite != null) {
			this.cursorSprite.release();
			this.blockSprite.release();
			this.bulletSprite.release();
			this.hitSprite.release();
			this.boomSprite.release();
		}

		if (this.bubble != null) {
			this.bubble.release();
			this.bubble = null;
		}

		this.bottomLayer = null;
		this.buttonSheet = null;
		this.cursorImage = null;
		this.overlayImage = null;
		backImage = null;
		bgImage = null;
	}
}
