/*
 * Runs the per-frame logic of a turn-based battle screen. It reads command-menu and
 * target-selection input for the acting unit and steps skill animations that spawn Building
 * effects into effectList2 and the static effectList. It tests hit boxes between those effects and
 * their targets and applies damage through performAttack or performHit. Each actor's counter field
 * works as a frame clock: frame 6 sets a skill up, and later frames advance its effects.
 * actionMode passes control between handlers and returns to 5 when an action ends. menuList is
 * emptied whenever its text must be rebuilt, and releaseResources nulls the lists, so the scene
 * must be set up again before further updates.
 */
package com.game.battle;

import com.game.graphics.Graphics;
import com.game.graphics.Image;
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
	 * comboCounter and pendingCount are shared by all actors, and resetPosition sets both to zero
	 * whenever any actor returns to its start spot.
	 */
	public static int comboCounter;
	public static int pendingCount;
	public static boolean battleFlag;
	private static int shakeLength;
	private static boolean active;
	private static int pendingCount2;
	/**
	 * Every skill effect Building is added here as well as to effectList2; toggleByOwner scans
	 * this list.
	 */
	private static ObjectList effectList;
	/**
	 * Emptying this list makes the input handlers rebuild their on-screen text on the next frame;
	 * releaseResources sets it to null.
	 */
	public static ObjectList menuList;
	/**
	 * Set when an area attack starts its hits and set again when that attack ends.
	 */
	private static int flashColor;
	public static boolean paused2;
	private static Image bgImage;
	private static boolean anyActed;
	private static Image background;
	public static Image backImage;
	/**
	 * Only animTick % 4 is used here, to make the selection arrow bob with a period of four ticks.
	 */
	public static long animTick;
	/**
	 * Half of each screen dimension is the distance cutoff in collides, so units more than 120
	 * apart horizontally or 160 apart vertically never collide.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	/**
	 * Extra lift for the selection arrow over a raised actor.
	 */
	public static int cellSize = 20;
	public int actionPoints;
	public Image cursorImage;
	/**
	 * Set to 6 by a settling effect only when it is zero, so an active delay is not restarted.
	 */
	private int delayTimer;
	private ObjectList damageSums;
	public boolean finished;

	private int clearTimer;
	public int phase2;
	private boolean actionLocked;
	/**
	 * Holds units cast to Enemy; an onLeft actor is looked up here by indexOf, and right-side
	 * attackers search it for their target.
	 */
	private ObjectList heroList;
	/**
	 * Holds units cast to Player; onLeft attackers search it for their target.
	 */
	private ObjectList enemyList;
	private Image currentLayer;
	private Image bottomLayer;
	private boolean critFlag;
	private Image overlayImage;
	private Image cursorSprite;
	public Image buttonSheet;
	/**
	 * Effect Buildings tied to their caster by productionTime == caster.defense and sorted by tag:
	 * -15 for updateAttacker and -13 for updateCounterAttack.
	 */
	private ObjectList effectList2;
	private Sprite cursorSprite2;
	private Sprite ballSprite;
	private Sprite bubble;
	private Sprite blockSprite;
	private Sprite bulletSprite;
	private Sprite boomSprite;
	private boolean attackStarted;
	/**
	 * Set to 0 whenever an action ends or is confirmed while needsRedraw is true.
	 */
	private int cursor;
	/**
	 * When true, the confirm key ends the turn only on the menuIndex equal to shadowColor, and
	 * direction keys leave menuList alone.
	 */
	public boolean needsRedraw = false;
	private int boardOffsetY = 0;
	private int roundCounter = 0;
	private int bubbleOffsetX = 42;
	private int lastTurnIndex = 0;
	private int groundTop = 118;
	private int bottomY = 260;
	/**
	 * 5 is the resting value that every finished action restores; the handlers switch it to 0, 1,
	 * 3, 4 or 6.
	 */
	private int actionMode = 5;
	/**
	 * Cleared by the confirm key to arm execution of the highlighted menu entry, and set again
	 * when that entry runs.
	 */
	private boolean canSpawn = true;
	// Spawn positions (x, y pairs) for the area attack effect
	private short[] shakeTable = new short[] { 76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167 };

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
			enemy.finished = true;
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
				this.enemyList.selectedIndex = 0;
				enemy.hitCount = 1;
				enemy.range = 1;
				this.selectTargets(1, this.enemyList);
				menuList.clear();
				return;
			case 1:
				// Defend ends the unit's turn at once and marks it hurt.
				enemy.finished = true;
				enemy.mode = 1;
				enemy.state = 0;
				enemy.hurt = true;
				break;
			case 2:
				this.actionMode = 6;
				percentOf(enemy.world.stageId, 5);
				break;
			case 3:
				// The item entry resets the window over GameCore.playerItems before switching to
				// mode 4.
				this.actionMode = 4;
				resetWindow(GameCore.playerItems, 5);
				break;
			case 4:
				// This entry only opens a dialog; actionMode is left unchanged.
				GameCore.dialogPanel.show(GameCore.versionTag);
			}

			menuList.clear();
		}

		if (enemy.counter >= 3) {
			// With needsRedraw set, confirm ends the turn under actionMode 3 only on the
			// shadowColor entry; otherwise it arms execution by clearing canSpawn.
			if (keys.isPressed(262176)) {
				if (this.needsRedraw) {
					if (enemy.menuIndex == enemy.shadowColor) {
						enemy.finished = true;
						this.cursor = 0;
						this.overlayImage = null;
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
			int drawY = actor.y - actor.getPartHeight(0)
					- (actor.raised ? cellSize : offset) - 30
					- ((int) (animTick % 4L) - 2);
			if (cursorSprite != null) {
				GameUtils.drawImageClipped(graphics, cursorSprite, drawX,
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
			actor.finished = true;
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
					|| ((Player) this.enemyList.get(i)).sparkY != 0) {
				return;
			}
		}

		if (enemy.state == 8) {
			enemy.finished = true;
			enemy.mode = 1;
		}

		if (keys.isPressed(16388)) {
			enemy.counter = 0;
			this.heroList.selectedIndex = this.nextAlive(this.heroList);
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
					(Enemy) this.heroList.get(this.heroList.selectedIndex));
		}

	}

	/**
	 * Returns true when an attack box of a, whose box value 1 equals 1, overlaps a box of b whose
	 * value 1 equals 0. Values 2 and 3 are offsets added to each actor's position, and 4 and 5 are
	 * passed as the rest of the box. b must be present, not in state 8 or 11 unless onLeft, and
	 * within half a screen on each axis. The method returns right after testing the first value-0
	 * box of b against the first attack box of a.
	 */
	private static boolean collides(Actor a, Actor b) {
		boolean hit = false;
		if (b != null && (b.state != 8 && b.state != 11 || b.onLeft)
				&& Math.abs(a.x - b.x) < screenWidth >> 1
				&& Math.abs(a.y - b.y) < screenHeight >> 1) {
			if (a != null && b.getBoxCount() > 0 && a.getBoxCount() > 0) {
				for (int i = 0; i < a.getBoxCount(); ++i) {
					if (a.getAnimValue(i, (byte) 1) == 1
							&& b.getBoxCount() > 0) {
						for (int k = 0; k < b.getBoxCount(); ++k) {
							if (b.getAnimValue(k, (byte) 1) == 0) {
								if (GameUtils.rectsOverlap(
										a.x + a.getAnimValue(i,
												(byte) 2),
										a.y + a.getAnimValue(i,
												(byte) 3),
										a.getAnimValue(i, (byte) 4),
										a.getAnimValue(i, (byte) 5),
										b.x + b.getAnimValue(k,
												(byte) 2),
										b.y + b.getAnimValue(k,
												(byte) 3),
										b.getAnimValue(k, (byte) 4),
										b.getAnimValue(k, (byte) 5))) {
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
				actor.finished = true;
			}
		}

		list.selectedIndex = 0;
	}

	/**
	 * Steps one frame of a skill aimed at the first targeted unit on the opposite side. Frames 1
	 * to 5 only show the use effect. Frame 6 loads the bubble, spawns effect kinds 0 and 1, and
	 * enters state 4. Later frames drive each of the actor's tag -15 Buildings through its phase.
	 * The skill ends once counter passes 40 and wasMoving is set.
	 */
	private void updateAttacker(Actor actor) {
		Actor target = null;
		if (actor.onLeft) {
			for (int i = 0; i < this.enemyList.getSize(); ++i) {
				if (((Player) this.enemyList.get(i)).targeted) {
					target = (Player) this.enemyList.get(i);
					break;
				}
			}
		} else {
			for (int i = 0; i < this.heroList.getSize(); ++i) {
				if (((Enemy) this.heroList.get(i)).targeted) {
					target = (Enemy) this.heroList.get(i);
					break;
				}
			}
		}

		++actor.counter;
		this.showUseEffect(actor);
		if (actor.counter == 6) {
			resetAttackCounts(this.enemyList);
			this.showUnitBubble(false, actor);
			this.addSkillEffect(actor, target, this.bubble, 0, actor.x,
					actor.y, 0, false, false);
			this.addSkillEffect(actor, target, this.bubble, 1, actor.x,
					actor.y, 0, false, false);
			actor.setFlag((byte) 1);
			actor.setState(4);
			this.attackStarted = true;
			if (actor.onLeft) {
				this.applyHealTotal((Enemy) actor);
			}

			// damagePending and damageTimer start equal, from the itemNames value keyed by defense
			// and speed.
			actor.damagePending = GameCore.itemNames.lookupValue(
					actor.defense, actor.speed);
			actor.damageTimer = actor.damagePending;
		} else if (actor.counter > 6) {
			int i;
			Building building;
			int offsetY;
			boolean flag;
			for (i = 0; i < this.effectList2.getSize(); ++i) {
				building = (Building) this.effectList2.get(i);
				if (building.tag == -15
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
						if (!building.finished) {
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
									building.setFlag((byte) 1);
									if (actor.onLeft) {
										building.setPartFlag(2,
												(byte) 1);
									} else {
										building.setPartFlag(8,
												(byte) 1);
									}

									building.baseY = actor.startY
											+ 1;
									building.counter = 0;
									building.finished = true;
								}
							}

							if (actor.getStateCode() > 2) {
								actor.setAnimIndex(2);
							}
						} else if (building.getFrameIndex() == 2
								|| building.getFrameIndex() == 8) {
							// A finished effect on frame 2 or 8 counts frames after its animation
							// ends. The first such frame starts delayTimer if it is idle, and
							// after 4 frames the flags are reset and the count restarts.
							if (building.isFinished()) {
								++building.counter;
								if (building.counter == 1
										&& this.delayTimer == 0) {
									this.delayTimer = 6;
								}

								if (building.counter > 4) {
									building.baseY = actor.startY
											+ 1;
									building.setFlag((byte) 0);
									if (actor.onLeft) {
										building.setPartFlag(3,
												(byte) 0);
									} else {
										building.setPartFlag(9,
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
									* (building.getPartHeight(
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

								if (actor.onLeft) {
									this.addSkillEffect(
											actor,
											target,
											this.bubble,
											2,
											building.x - building
													.getPartWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, flag, false);
								} else {
									this.addSkillEffect(
											actor,
											target,
											this.bubble,
											2,
											building.x + building
													.getPartWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, flag, false);
								}
							} else {
								building.setState(11);
								if (actor.onLeft) {
									this.addSkillEffect(
											actor,
											target,
											this.bubble,
											2,
											building.x - building
													.getPartWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, false, true);
								} else {
									this.addSkillEffect(
											actor,
											target,
											this.bubble,
											2,
											building.x + building
													.getPartWidth(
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
								.getPartHeight(target.getFrameIndex())
								/ 4) {
							this.addSkillEffect(actor, target,
									this.bubble, 3, building.x + 10,
									building.y - 10, 0,
									building.upgrading,
									building.producing);
							building.setFlag((byte) 2);
							building.setState(11);
						}
						break;
					case 3:
						// A finished effect marked producing sets the caster's wasMoving, which
						// lets the skill end.
						if (building.isFinished()) {
							building.setFlag((byte) 2);
							building.state = 11;
							if (building.producing) {
								actor.wasMoving = true;
							}
						}

						// Damage is counted once per animation state of the effect through
						// lastHitState. Only upgrading effects hurt, and each target takes at most
						// hitCount hits. resetBattle runs first unless active is set.
						if (collides(building, target)
								&& building.lastHitState != building
										.getStateCode()) {
							if (!active) {
								resetBattle(0, 1, 24, false);
							}

							if (building.upgrading
									&& target.timer < actor.hitCount) {
								building.lastHitState = building
										.getStateCode();
								this.performAttack(actor, target, true,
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
				this.attackStarted = false;
				anyActed = false;
				resetPosition(actor);
				actor.setState(0);
				actor.setFlag((byte) 0);
				actor.mode = 1;
				actor.counter = 0;
				this.actionMode = 5;
				if (actor.attacking) {
					actor.attacking = false;
					actor.attackDamage = 0;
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
		} while (list.getSize() != 1 && index == list.selectedIndex);

		return index;
	}

	/**
	 * Area skill. Frame 6 loads the bubble and zeroes hit counts on both sides; an onLeft caster
	 * also looks up its damage and enters state 3. Hits start at the first attack frame for onLeft
	 * casters, or at frame 10 otherwise, and the skill ends after frame 31 once wasMoving is set.
	 */
	private void updateCounterAttack(Actor actor) {
		++actor.counter;
		this.showUseEffect(actor);
		if (actor.counter == 6) {
			this.showUnitBubble(false, actor);
			resetAttackCounts(this.heroList);
			resetAttackCounts(this.enemyList);
			if (actor.onLeft) {
				actor.damagePending = GameCore.itemNames.lookupValue(
						actor.defense, actor.speed);
				actor.damageTimer = actor.damagePending;
				this.applyHealTotal((Enemy) this.heroList
						.get(this.heroList.indexOf(actor)));
			}

			if (actor.onLeft) {
				actor.setFlag((byte) 1);
				actor.setState(3);
			}

			actor.animState = 0;
		} else if (actor.counter > 6) {
			int i;
			if (!actor.wasAttacking) {
				if (actor.onLeft) {
					if (hasHitFrame(actor)) {
						actor.wasAttacking = true;
						this.setHidden(false);
						flashColor = 16711680;
					}
				} else if (actor.counter == 10) {
					actor.wasAttacking = true;
					this.setHidden(false);
					flashColor = 16711680;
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
										+ (actor.onLeft ? 0
												: screenWidth / 2),
								this.shakeTable[actor.animState + 1],
								(byte) 0);
						building.tag = -13;
						building.productionTime = actor.defense;
						building.setFlag((byte) 2);
						building.setPartFlag(0, (byte) 2);
						this.effectList2.add(building);
						effectList.add(building);
					}

					actor.animState += 2;
				}

				if (actor.onLeft) {
					targets = this.enemyList;
				} else {
					targets = this.heroList;
				}

				// The caster's wasMoving copies the flag of each targeted unit in turn. Each
				// target sets that flag once it has taken hitCount hits, so the last target
				// checked decides when the skill may end.
				for (i = 0; i < targets.getSize(); ++i) {
					Actor target = (Actor) targets.get(i);
					if (target.targeted) {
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
									&& building.tag == -13
									&& target.timer < actor.hitCount
									&& collides(building, target) && building.lastHitState != building
											.getStateCode()) {
								building.lastHitState = building
										.getStateCode();
								// Left-side casters deal damage through performAttack; right-side
								// casters use performHit.
								if (actor.onLeft) {
									this.performAttack(actor, target, true,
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
					this.attackStarted = false;
					actor.lastHitState = 0;
					flashColor = 16777215;
					resetPosition(actor);
					actor.setState(0);
					actor.setFlag((byte) 0);
					actor.mode = 1;
					actor.counter = 0;
					if (actor.attacking) {
						actor.attacking = false;
						actor.attackDamage = 0;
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
					list.selectedIndex = 0;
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
		if (actor.getBoxCount() > 0) {
			for (int i = 0; i < actor.getBoxCount(); ++i) {
				if (actor.getAnimValue(i, (byte) 1) == 1) {
					return true;
				}
			}

			return result;
		} else {
			return result;
		}
	}

	private static void rotateFlagsBackward(ObjectList list) {
		// Shifts targeted flags one place toward the end with wrap-around: [T, F, F] becomes [F,
		// T, F]. The list must not be empty.
		boolean lastFlag = ((Actor) list.get(list.getSize() - 1)).targeted;

		// Walking down from the end reads each earlier flag before it is overwritten.
		for (int i = list.getSize() - 1; i >= 0; --i) {
			if (i == 0) {
				((Actor) list.get(i)).targeted = lastFlag;
			} else {
				((Actor) list.get(i)).targeted = ((Actor) list.get(i - 1))
						.targeted;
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
		// Shifts targeted flags one place toward the front with wrap-around: [T, F, F] becomes [F,
		// F, T]. The list must not be empty.
		boolean firstFlag = ((Actor) list.get(0)).targeted;

		for (int i = 0; i < list.getSize(); ++i) {
			if (i == list.getSize() - 1) {
				((Actor) list.get(i)).targeted = firstFlag;
			} else {
				((Actor) list.get(i)).targeted = ((Actor) list.get(i + 1))
						.targeted;
			}
		}

	}

	private void advanceActionState(Actor actor) {
		int index = 0;
		// deathDelay 1 to 5 selects a status effect, and frameSizes[index] holds its queue of
		// per-turn values. Cases 1 and 4 add the head value to pendingDamage and show it. Case 2
		// adds 1 and consumes nothing. Cases 3 and 5 end the turn. An emptied queue sets
		// deathDelay to 7.
		switch (actor.deathDelay) {
		case 1:
			if (actor.frameSizes[0] == null) {
				return;
			}

			actor.pendingDamage += actor.frameSizes[0][0];
			actor.setState(6);
			this.addDamageNumber(actor, !actor.onLeft, actor.frameSizes[0][0],
					0);
			spawnEffect(actor.deathDelay, actor);
			break;
		case 2:
			++actor.pendingDamage;
			actor.setState(6);
			this.addDamageNumber(actor, !actor.onLeft, 1, 0);
			spawnEffect(actor.deathDelay, actor);
			index = 1;
			break;
		case 3:
			actor.attackDamage = -10;
			if (actor.onLeft) {
				actor.damagePending = actor.frameSizes[2][0];
				actor.damageTimer = actor.damagePending;
				this.addDamageNumber(actor, !actor.onLeft,
						actor.damagePending, 2);
			}

			// A model-3001 unit that is not invincible and below percentOf(maxHp, 30) cancels the
			// effect: frameSizes[2] is dropped and deathDelay becomes 7.
			if (actor.model.yOffset == 3001
					&& !((Player) actor).invincible
					&& ((Player) actor).world.currentHp < percentOf(
							((Player) actor).world.maxHp, 30)) {
				actor.deathDelay = 7;
				actor.frameSizes[2] = null;
				actor.attackDamage = 0;
				return;
			}

			actor.finished = true;
			actor.mode = 1;
			spawnEffect(actor.deathDelay, actor);
			index = 2;
			break;
		case 4:
			actor.rangeBonus = -percentOf(actor.getWidth(), 30);
			actor.pendingDamage += actor.frameSizes[3][0];
			actor.setState(6);
			this.addDamageNumber(actor, !actor.onLeft, actor.frameSizes[3][0],
					0);
			spawnEffect(actor.deathDelay, actor);
			index = 3;
			break;
		case 5:
			if (actor.model.yOffset == 3001
					&& !((Player) actor).invincible
					&& ((Player) actor).world.currentHp < percentOf(
							((Player) actor).world.maxHp, 30)) {
				actor.deathDelay = 7;
				actor.frameSizes[2] = null;
				actor.attackDamage = 0;
				return;
			}

			spawnEffect(5, actor);
			actor.finished = true;
			actor.mode = 1;
			index = 4;
		}

		// Models above 3000 keep only the last queued value. {5, 3} becomes {3}, and the step
		// below then empties it.
		if (actor.model.yOffset > 3000 && actor.frameSizes[index] != null) {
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
			enemy.getSprite().release();
		}

		for (i = 0; i < this.enemyList.getSize(); ++i) {
			Player player = (Player) this.enemyList.get(i);
			player.world.id = player.moveMax;
			if (player.getSprite() != null) {
				player.getSprite().release();
			}
		}

		this.enemyList.clear();
		this.enemyList = null;
		menuList.clear();
		menuList = null;
		this.heroList.clear();
		this.heroList = null;
		this.currentLayer = null;
		background = null;
		this.boardOffsetY = 0;
		this.lastTurnIndex = 0;
		this.roundCounter = 0;
		this.damageSums.clear();
		this.damageSums = null;
		this.actionMode = 5;
		if (this.cursorSprite2 != null) {
			this.cursorSprite2.release();
			this.ballSprite.release();
			this.bulletSprite.release();
			this.blockSprite.release();
			this.boomSprite.release();
		}

		if (this.bubble != null) {
			this.bubble.release();
			this.bubble = null;
		}

		this.cursorSprite = null;
		this.buttonSheet = null;
		this.cursorImage = null;
		this.bottomLayer = null;
		backImage = null;
		bgImage = null;
	}
}
