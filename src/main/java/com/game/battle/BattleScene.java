/*
 * Runs one side-scrolling battle: static fields hold the shared battle state, and instance fields
 * hold the layout, sprites and the unit lists for one scene. Helpers queue banners and score or
 * skill popups through queueMessage and compute combat modifiers (rollDodge, getAdvantage).
 * spawnEffect creates projectile effects and registers them in both effectList2 and the static
 * effectList. updateSprite is called once per frame for the acting unit: it counts frames, changes
 * state at frame 6, applies effect hits after that, and resets the unit once its effect has
 * finished and more than 15 frames have passed.
 */
package com.game.battle;

import com.game.actor.ActionTable;
import com.game.actor.SkillTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import dream.GameCore;

public final class BattleScene {
	public static int comboCounter;
	public static int pendingCount;
	public static int[] fadePixels;
	public static boolean paused;
	private static int nextStage;
	private static int flashColor;
	private static int battleMode;
	private static boolean shakeActive;
	private static int shakeAxis;
	public static boolean escaped;
	private static ObjectList effectList;
	public static ObjectList menuList;
	private static ObjectList dialogBox;
	private static int turnCount;
	private static int roundCount;
	public static boolean paused2;
	private static Image bgImage;
	private static boolean anyActed;
	private static int waitCount;
	private static int waitLimit;
	private static Image frameImage;
	public static Image backImage;
	public static long animTick;
	/**
	 * Screen size in pixels; showScore lays out its dialog to this width and 10 pixels less than
	 * this height.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static int alpha = 0xbf;
	public static int overlayColor = 0xffffff;
	public static int cellSize = 20;
	private static byte[] offsetTable = {
		0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4
	};
	public int actionPoints;
	public Image cursorImage;
	private int clearTimer;
	private ObjectList damageSums;
	private boolean critFlag;
	public boolean finished;
	private int countdown;
	private int anchorX;
	private boolean attackStarted;
	private int selectedIndex;
	private SkillTable skillTable;
	private ObjectList heroList;
	private ObjectList enemyList;
	private Image battleBackground;
	private Image overlayImage;
	private boolean actionLocked;
	private Image currentLayer;
	private Image bottomLayer;
	public Image buttonSheet;
	private ObjectList effectList2;
	private Sprite cursorSprite;
	private Sprite blockSprite;
	private Sprite bubble;
	private Sprite hitSprite;
	private Sprite bulletSprite;
	private Sprite boomSprite;
	private Graphics animationData;
	private int lineGap;
	private boolean holdFlash2;
	private String[] labels;
	public int phase2;
	private int cursor;
	public boolean needsRedraw = false;
	public boolean debugMode = false;
	/**
	 * Read when the scene is constructed, so GameCore.font must already be set before new
	 * BattleScene is called.
	 */
	private int lineHeight = GameCore.font.getHeight();
	/**
	 * Instance fields are initialised in declaration order, so bannerY, groundTop and bottomY must
	 * stay above leftHitArea and rightHitArea; if they were moved below, those tables would be
	 * computed from zeros.
	 */
	private int bannerY = 240;
	private int boardOffsetX = 0;
	private int boardOffsetY = 0;
	private int roundCounter = 0;
	private int bubbleOffsetX = 42;
	private int bubbleIndex = 0;
	private int groundTop = 118;
	private int bottomY = 260;
	/**
	 * Row i holds i+1 x,y pairs, for a group of one, two or three units. With bannerY 240,
	 * groundTop 118 and bottomY 260, row 0 works out to x = 240*5/6-5 = 195 and y = (118+260)>>1
	 * plus 10 = 199.
	 */
	private int[][] leftHitArea = {
		{
			((bannerY * 5) / 6 - 5), ((groundTop + bottomY) >> 1) + 10
		}, {
			((bannerY * 5) / 6 - 5), groundTop + ((bottomY - groundTop) / 3) + 7,
			((bannerY * 6) / 7 + 5), groundTop + (((bottomY - groundTop) * 3) / 4) + 10
		}, {
			((bannerY * 5) / 6 - 5), groundTop + ((bottomY - groundTop) / 4) + 13,
			((bannerY * 7) / 8), ((groundTop + bottomY) >> 1) + 13,
			((bannerY * 5) / 6 - 5), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
		}
	};
	/**
	 * Same layout as leftHitArea, but with up to five rows, and the last two rows each hold four
	 * pairs. Row 0 works out to x = 240/5+5 = 53 and y = 199.
	 */
	private int[][] rightHitArea = { {
		((bannerY / 5) + 5), ((groundTop + bottomY) >> 1) + 10
	}, {
		((bannerY / 5) + 4), groundTop + ((bottomY - groundTop) / 3) + 13,
		((bannerY / 5) + 10), groundTop + (((bottomY - groundTop) * 3) / 4) + 13
	}, {
		((bannerY / 5) + 10), groundTop + ((bottomY - groundTop) / 4) + 13,
		((bannerY / 5) - 8), ((groundTop + bottomY) >> 1) + 10,
		((bannerY / 5) + 10), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
	}, {
		((bannerY / 6) + 20), groundTop + ((bottomY - groundTop) / 4) + 13,
		((bannerY / 6) - 8), (groundTop + bottomY) >> 1,
		((bannerY / 6) + 20), ((groundTop + bottomY) >> 1) + 20,
		((bannerY / 6) - 5), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
	}, {
		((bannerY / 6) - 8), groundTop + ((bottomY - groundTop) / 4) + 13,
		((bannerY / 6) + 24), ((groundTop + bottomY) >> 1) - 4,
		((bannerY / 6) + 14), ((groundTop + bottomY) >> 1) + 24,
		((bannerY / 6) - 5), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
	} };
	private boolean hasMoved = false;
	private boolean holdFlash = false;
	private boolean firstFrame = true;
	private int actionMode = 5;
	private boolean canSpawn = true;
	private int[] gradientColors = { 9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116 };
	private short[] xOffsets = { 191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223,
	                             169, 181, 209, 232
	                           };
	private short[] yOffsets = { 181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253 };
	private short[] shakeTable = { 76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167 };
	private GameCore game;

	static {
		byte[] offsets = { 0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4 };
	}

	public BattleScene(GameCore game) {
		this.game = game;
	}

	private void showBanner(int turn) {
		queueMessage(false, "\u738b\u5a55", 2, buttonSheet,
		             16, turn, 10, 0, 0, 0, 0);
	}

	/**
	 * Clears any open menu before showing the score, so menu entries do not stay on screen under
	 * the dialog.
	 */
	private void showScore(int score) {
		menuList.clear();
		// Appending the score to an empty string only converts the int to text, so the dialog
		// shows, for example, "1250" for 1250.
		GameCore.scriptExecutor.setText(GameCore.firstDialogPath, 3, (new StringBuffer()).append(score).append(
		                                 "").toString());
		GameCore.scriptExecutor.setLayout(GameCore.font, 4, screenWidth, screenHeight - 10);
		queueMessage(false, null, 3, null, 0, 0, 0, 0, 0, 0xffffff, 268435455);
	}

	/**
	 * Skill ids 1 to 5 pick rows CLOSE_ROW to CLOSE_ROW+4 of buttonFrames; for example, id 3 uses
	 * row CLOSE_ROW+2. Each row passes column 2 first, then columns 0 to 3 in order. Any other id
	 * falls back to a plain text message.
	 */
	private void showSkill(int skillId) {
		switch (skillId) {
		case 1:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.closeRow][2], GameCore.cellRects[GameCore.closeRow][0], GameCore.cellRects[GameCore.closeRow][1], GameCore.cellRects[GameCore.closeRow][2], GameCore.cellRects[GameCore.closeRow][3], 0, 0);
			break;

		case 2:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.closeRow + 1][2], GameCore.cellRects[GameCore.closeRow + 1][0], GameCore.cellRects[GameCore.closeRow + 1][1], GameCore.cellRects[GameCore.closeRow + 1][2], GameCore.cellRects[GameCore.closeRow + 1][3], 0, 0);
			break;

		case 3:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.closeRow + 2][2], GameCore.cellRects[GameCore.closeRow + 2][0], GameCore.cellRects[GameCore.closeRow + 2][1], GameCore.cellRects[GameCore.closeRow + 2][2], GameCore.cellRects[GameCore.closeRow + 2][3], 0, 0);
			break;

		case 4:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.closeRow + 3][2], GameCore.cellRects[GameCore.closeRow + 3][0], GameCore.cellRects[GameCore.closeRow + 3][1], GameCore.cellRects[GameCore.closeRow + 3][2], GameCore.cellRects[GameCore.closeRow + 3][3], 0, 0);
			break;

		case 5:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.closeRow + 4][2], GameCore.cellRects[GameCore.closeRow + 4][0], GameCore.cellRects[GameCore.closeRow + 4][1], GameCore.cellRects[GameCore.closeRow + 4][2], GameCore.cellRects[GameCore.closeRow + 4][3], 0, 0);
			break;

		default:
			showMessage(false, "???", 0, 0);
			break;
		}
	}

	/**
	 * Returns true as soon as the static effectList holds an inactive unit in state 8 whose model
	 * slot equals col. An empty list returns false. Every entry is cast to Actor, so the list must
	 * hold only Actor objects.
	 */
	public static boolean isOccupied(int col) {
		boolean occupied = false;
		for (int i = 0; i < effectList.getSize(); i++) {
			Actor unit = (Actor) effectList.get(i);
			if (!unit.active && unit.model.slot == col && unit.state == 8) {
				occupied = true;
				break;
			}
		}
		return occupied;
	}

	/**
	 * Returns a percentage factor: 50 when the defender is already hurt, and otherwise 150 if the
	 * defender ends up stunned or 100 if not. The hurt branch clears stunned. The other branch
	 * only ever sets it to true, so a stun left from an earlier call also gives 150.
	 */
	private static int rollDodge(Actor attacker, Actor defender) {
		int dodgeRate = 50;
		if (defender.hurt) {
			defender.stunned = false;
		} else {
			// The chance is attacker agility times 5, divided by defender agility, capped at 50
			// percent. For example, agility 20 against 10 gives 100/10 = 10. The defender's
			// agility must not be zero, because Java integer division by zero throws.
			if (GameUtils.randomRange(0, 100) < Math.min((attacker.model.speed * 5) / defender.model.speed, 50)) {
				defender.stunned = true;
			}
			dodgeRate = defender.stunned ? 150 : 100;
		}
		return dodgeRate;
	}

	/**
	 * Returns a damage percentage. A typeId of 3005 overrides the element rules: 120 when the
	 * attacker has it, 85 when only the defender has it. Otherwise elements form a cycle, 1 over
	 * 2, 2 over 5, 5 over 3, 3 over 4 and 4 over 1. The stronger side gets 120, the reverse
	 * pairing gets 85, and any other pairing or unknown element gets 100.
	 */
	private int getAdvantage(Actor attacker, Actor defender, boolean useTier) {
		int advantage = 120;
		if (attacker.model.unitId == 3005) {
			advantage = 120;
		} else if (defender.model.unitId == 3005) {
			advantage = 85;
		} else {
			// With useTier the attacker's element comes from the item tier of attacker.defense;
			// otherwise it comes from the model. For example, element 3 against a defender of
			// element 4 keeps 120.
			int attackerTier = useTier ? GameCore.actionTable.getTier(attacker.defense) : attacker.model.getElement();
			switch (attackerTier) {
			case 1:
				if (defender.model.getElement() != 2) {
					advantage = defender.model.getElement() == 4 ? 85 : 100;
				}
				break;
			case 2:
				if (defender.model.getElement() != 5) {
					advantage = defender.model.getElement() == 1 ? 85 : 100;
				}
				break;
			case 3:
				if (defender.model.getElement() != 4) {
					advantage = defender.model.getElement() == 5 ? 85 : 100;
				}
				break;
			case 4:
				if (defender.model.getElement() != 1) {
					advantage = defender.model.getElement() == 3 ? 85 : 100;
				}
				break;
			case 5:
				if (defender.model.getElement() != 3) {
					advantage = defender.model.getElement() == 2 ? 85 : 100;
				}
				break;
			default:
				advantage = 100;
				break;
			}
		}
		return advantage;
	}

	/**
	 * Reinitialises the static battle counters; the battle starts paused, with nextStage at 1.
	 */
	private static void resetBattle(int stage, int round, int mode, boolean acted) {
		comboCounter = 0;
		shakeActive = true;
		battleMode = mode;
		waitCount = 0;
		animTick = 0L;
		anyActed = acted;
		shakeAxis = 0;
		nextStage = 1;
	}

	/**
	 * Rows 1 to 5 create a projectile with animation 4, 1, 0, 2 or 3, and mana equal to the row;
	 * any other row creates nothing and returns early. The effect is added to effectList2, and
	 * also to effectList so that it is drawn and updated with the units.
	 */
	private void spawnEffect(int row, Actor attacker) {
		Building b = null;
		switch (row) {
		case 1:
			b = new Building(bulletSprite);
			b.setPlayMode((byte) 0);
			b.targetX = -16;
			b.changeSequence(4, (byte) 0);
			b.mana = 1;
			b.x = attacker.startX;
			// Starts at the attacker's body centre: lifted by cellSize when flag1 is set, then by
			// half the current frame height. For example, y 200 with flag1 and a 40-pixel frame
			// gives 200-20-20 = 160.
			b.y = (attacker.y - (attacker.passive ? cellSize : 0)) - attacker.randomAnimOffset(attacker.getSequenceId()) / 2;
			break;

		case 2:
			b = new Building(bulletSprite);
			b.setPlayMode((byte) 0);
			b.targetX = -16;
			b.changeSequence(1, (byte) 0);
			b.mana = 2;
			b.x = attacker.startX;
			b.y = (attacker.y - (attacker.passive ? cellSize : 0)) - attacker.randomAnimOffset(attacker.getSequenceId()) / 2;
			break;

		case 3:
			b = new Building(bulletSprite);
			b.setPlayMode((byte) 0);
			b.targetX = -16;
			b.changeSequence(0, (byte) 0);
			b.mana = 3;
			b.x = attacker.startX;
			b.y = (attacker.y - (attacker.passive ? cellSize : 0)) - attacker.randomAnimOffset(attacker.getSequenceId()) / 2;
			break;

		case 4:
			b = new Building(bulletSprite);
			b.setPlayMode((byte) 0);
			b.targetX = -16;
			b.changeSequence(2, (byte) 0);
			b.mana = 4;
			b.x = attacker.startX;
			b.y = (attacker.y - (attacker.passive ? cellSize : 0)) - attacker.randomAnimOffset(attacker.getSequenceId()) / 2;
			break;

		case 5:
			b = new Building(bulletSprite);
			b.setPlayMode((byte) 0);
			b.targetX = -16;
			b.changeSequence(3, (byte) 2);
			b.mana = 5;
			b.x = attacker.startX;
			b.y = (attacker.y - (attacker.passive ? cellSize : 0)) - attacker.randomAnimOffset(attacker.getSequenceId()) / 2;
			// Only row 5 also switches the attacker to state 6, and only row 5 uses animation
			// direction 2.
			attacker.setState(6);
			break;
		}
		if (b == null) {
			return;
		}
		b.targetX = -16;
		// Records the attacker's index in effectList; updateSprite only lets an effect hit the
		// target whose list index equals this value.
		b.upgradeCost = effectList.indexOf(attacker);
		b.startX = attacker.startX;
		b.startY = attacker.startY;
		b.canJump = true;
		b.coinValue = 10;
		effectList2.add(b);
		effectList.add(b);
	}

	/**
	 * Appends every unit of unitList to the static effectList in order, and removes nothing from
	 * either list.
	 */
	private static void clearSprites(ObjectList unitList) {
		int i = 0;
		do {
			if (i >= unitList.getSize()) {
				break;
			}
			Actor unit = (Actor) unitList.get(i);
			effectList.add(unit);
			i++;
		} while (true);
	}

	/**
	 * Advances the acting unit by one frame. At frame 6 it sets the unit's state; after that it
	 * resolves hits from its active effects; and once the effect is done it hands the turn on. The
	 * caller must call it every frame, because every timing step depends on unit.counter.
	 */
	private void updateSprite(ObjectList objectList, Actor unit) {
		// Captures spawned on entry, because the reset at the end clears unit.spawned on the same
		// frame.
		boolean spawned = unit.spawned;
		unit.counter++;
		showActionName(unit);

		// Frame 6 happens exactly once per action, so an item is used up only once even though the
		// method runs every frame.
		if (unit.counter == 6) {
			unit.setState(4);
			unit.setPlayMode((byte) 1);

			if (unit.isEnemy && spawned) {
				int[] item = (int[]) GameCore.playerItems.get(GameCore.playerItems.scratch3);
				// Lowers the stack count of the selected player item; for example, a count of 2
				// becomes 1, and a count of 1 removes the entry.
				if (item[1] > 1) {
					item[1]--;
				} else {
					GameCore.playerItems.remove(item);
				}
			}
		} else if (unit.counter > 6) {
			// wasAttacking makes target effects get added on only one frame, however many frames
			// the hit count stays above zero.
			if (unit.hitCount > 0 && !unit.wasAttacking) {
				for (int j = 0; j < objectList.getSize(); j++) {
					Actor other = (Actor) objectList.get(j);
					if (other.selected) {
						addHitEffect(other, j, unit, 0);
						unit.wasAttacking = true;
					}
				}
			}

			for (int k = 0; k < effectList2.getSize(); k++) {
				Building effect = (Building) effectList2.get(k);
				// Only effects whose targetX is -13 are advanced and checked for hits here.
				if (effect.targetX == -13) {
					effect.counter++;

					for (int m = 0; m < objectList.getSize(); m++) {
						Actor target = (Actor) objectList.get(m);
						// A hit needs the target to be flagged, to have the index the effect
						// recorded, to overlap the effect, and to be on a new animation frame of
						// the effect.
						if (!target.selected || effect.upgradeCost != m || effect.cooldown == effect.getFrameIndex() || !collides(effect, target)) {
							continue;
						}
						// Storing the frame index means each animation frame of an effect applies
						// its skill at most once, even when the two sprites overlap for several
						// game frames.
						effect.cooldown = effect.getFrameIndex();
						// Targets in state 8 are skipped, except for a spawned unit with defense
						// 15 or a non-spawned unit with defense 19.
						if (unit.spawned && unit.defense == 15 || target.state != 8 || unit.defense == 19 && !unit.spawned) {
							int specialResult = 0;
							if (spawned) {
								int skillId = unit.defense;
								if (skillId == 22) { //Escape
									phase2 = 4;
									menuList.clear();
									animTick = 0L;
									escaped = true;
									GameCore.talkScreen.openSingleLine("逃跑了", 10, true);
									// Every hero in state 8 is reset to state 0, with its world
									// statusFlag set to 1.
									for (int n = 0; n < heroList.getSize(); n++) {
										Enemy other = (Enemy) heroList.get(n);
										if (other.state == 8) {
											other.world.statusFlag = 1;
											other.setState(0);
										}
									}
								} else if (skillId == 23) {
									for (int n = 0; n < enemyList.getSize(); n++) {
										Player other = (Player) enemyList.get(n);
										// The pendingDamage check means each enemy is marked only
										// once, even though this branch runs on every hit frame.
										if (other.model.unitId <= 3000 && other.game == 0) {
											other.game = 9999;
											addDamageNumber(other, true, other.game, 0);
											addSparkEffect(other, true);
											other.jumping = true;
										}
									}
								} else if (skillId == 24) {
									// Adds to the bonus on every hit frame, so a longer overlap
									// builds a larger attackDamage.
									target.speedX += unit.getOriginX() * 9;
									target.attacking = true;
								} else {
									ObjectList effects = skillTable.getEffects(skillId);
									int skillEffect = skillTable.getSlot(skillId);
									// Slot 8 returns a state-8 target to state 0. Slots 1 to 5 set
									// deathDelay to 7 only when it equals the slot number, and
									// slot 6 sets it to 7 whatever its value.
									if (skillEffect == 8) {
										if (target.state == 8) {
											target.setState(0);
											target.model.statusFlag = 1;
										}
									} else {
										switch (skillEffect) {
										case 1:
											if (target.deathDelay == 1) { target.deathDelay = 7; }
											break;
										case 2:
											if (target.deathDelay == 2) { target.deathDelay = 7; }
											break;
										case 3:
											if (target.deathDelay == 3) { target.deathDelay = 7; }
											break;
										case 4:
											if (target.deathDelay == 4) { target.deathDelay = 7; }
											break;
										case 5:
											if (target.deathDelay == 5) { target.deathDelay = 7; }
											break;
										case 6:
											target.deathDelay = 7;
											break;
										}
									}

									// The spawned path applies stat entries only to targets that
									// are not in state 8. Entry[0] chooses the stat; entry[1] of 0
									// takes entry[2] as a percentage of the target's stat, and
									// otherwise entry[2] is used as a flat amount.
									if (target.state != 8) {
										for (int d = 0; d < effects.getSize(); d++) {
											int[] effectEntry = (int[]) effects.get(d);
											switch (effectEntry[0]) {
											case 1:
												if (effectEntry[1] == 0) {
													setCounter(target, percentOf(target.model.getMaxHp(), effectEntry[2]));
													specialResult = target.healTotal;
												} else {
													setCounter(target, effectEntry[2]);
													specialResult = target.healTotal;
												}
												break;

											case 3:
												if (effectEntry[1] == 0) {
													// The percentage form for type 3 applies only to
													// enemy targets, because the maximum comes from
													// Enemy.world.
													if (target.isEnemy) {
														setAttackRange(target, percentOf(((Enemy) target).world.getAgility(), effectEntry[2]));
														specialResult = target.restoreTotal;
													}
												} else {
													setAttackRange(target, effectEntry[2]);
													specialResult = target.restoreTotal;
												}
												break;

											case 5:
												target.speedX = percentOf(target.model.getAttack(), effectEntry[2]);
												// falls through: type 5 also sets the defense value
											case 6:
												target.x_scale = percentOf(target.model.getDefense(), effectEntry[2]);
												break;

											case 7:
												target.dz = percentOf(target.model.getSpeed(), effectEntry[2]);
												break;
											}

											// Entries lasting more than one turn pass a base read
											// from Enemy.world to setupItemTargets. The cast means
											// the target must be an Enemy here, or Java throws
											// ClassCastException.
											if (effectEntry[3] > 1) {
												switch (effectEntry[0]) {
												case 1:
													setupItemTargets(true, effectEntry, 1, target,
													                 percentOf(((Enemy) target).world.getMaxHp(), effectEntry[2]));
													break;
												case 3:
													setupItemTargets(true, effectEntry, 3, target,
													                 percentOf(((Enemy) target).world.getAgility(), effectEntry[2]));
													break;
												case 5:
													setupItemTargets(true, effectEntry, 5, target,
													                 percentOf(((Enemy) target).world.getAttack(), effectEntry[2]));
													setupItemTargets(true, effectEntry, 6, target,
													                 percentOf(((Enemy) target).world.getDefense(), effectEntry[2]));
													break;
												case 7:
													setupItemTargets(true, effectEntry, 7, target,
													                 percentOf(((Enemy) target).world.getSpeed(), effectEntry[2]));
													break;
												}
											}

											// For typeId 3001 this overrides specialResult and the
											// move speed for every entry, whatever the entry's
											// type.
											if (unit.model.unitId == 3001) {
												specialResult = percentOf(unit.model.rank, 30);
												setCounter(target, specialResult);
											}

											// specialResult is not reset between entries, so a
											// popup can show a value set by an earlier entry. Type
											// 3 popups use kind 2 and type 1 popups use kind 1.
											if (specialResult > 0) {
												if (effectEntry[0] == 3) {
													addDamageNumber(target, false, specialResult, 2);
												} else if (effectEntry[0] == 1) {
													addDamageNumber(target, false, specialResult, 1);
												}
											}
										}
									}
								}
							} else {
								// The non-spawned path uses the caster's selected skill level to
								// build its effects and its cost from itemNames.
								int skillIdx = unit.defense;
								int playerLevel = ((int[]) unit.model.skills.get(unit.model.skills.scratch3))[1];
								ObjectList effects = GameCore.actionTable.buildEffects(skillIdx, playerLevel);
								ActionTable weaponTable = GameCore.actionTable;
								short skillEffect = weaponTable.table[skillIdx][weaponTable.weaponIndex];
								// The cost is worked out again on every hit frame, and
								// castCostLeft is reset to the full cost each time.
								unit.drainTotal = GameCore.actionTable.calcCost(skillIdx, playerLevel);
								unit.drainRemaining = unit.drainTotal;
								if (skillEffect == 8) {
									if (target.state == 8) {
										target.setState(0);
										target.model.statusFlag = 1;
									}
								} else {
									switch (skillEffect) {
									case 1:
										if (target.deathDelay == 1) { target.deathDelay = 7; }
										break;
									case 2:
										if (target.deathDelay == 2) { target.deathDelay = 7; }
										break;
									case 3:
										if (target.deathDelay == 3) { target.deathDelay = 7; }
										break;
									case 4:
										if (target.deathDelay == 4) { target.deathDelay = 7; }
										break;
									case 5:
										if (target.deathDelay == 5) { target.deathDelay = 7; }
										break;
									case 6:
										target.deathDelay = 7;
										break;
									}
								}

								// Unlike the spawned path, this loop has no state-8 check and
								// handles only type 1 entries. entry[1] of 0 takes the base from
								// the target's life, and otherwise from unit.getOriginY().
								// entry[3] of 1 hits once, while longer entries are also scaled by
								// entry[5] and passed to setupItemTargets.
								for (int d = 0; d < effects.getSize(); d++) {
									int[] effectEntry = (int[]) effects.get(d);
									switch (effectEntry[0]) {
									case 1:
										if (effectEntry[1] == 0) {
											if (effectEntry[3] == 1) {
												setCounter(target, percentOf(target.model.getMaxHp(), effectEntry[2]));
												specialResult = target.healTotal;
												if (unit.isEnemy) {
													((Enemy) unit).world.addSkillProgress(((Enemy) unit).world.skills.scratch3, target.healTotal / 10);
												}
											} else {
												setCounter(target, percentOf(percentOf(target.model.getMaxHp(), effectEntry[2]), effectEntry[5]));
												specialResult = target.healTotal;
												setupItemTargets(true, effectEntry, 1, target, percentOf(((Enemy) target).world.getMaxHp(), effectEntry[2]));
												if (unit.isEnemy) {
													((Enemy) unit).world.addSkillProgress(((Enemy) unit).world.skills.scratch3, target.healTotal / 10);
												}
											}
										} else if (effectEntry[3] == 1) {
											int baseSpeed = unit.getOriginY();
											if (unit.attacking) {
												// While the caster is attacking, the base is cut by
												// integer division; for example, 95 becomes 9.
												baseSpeed /= 10;
											}
											setCounter(target, percentOf(baseSpeed, effectEntry[2]));
											specialResult = target.healTotal;
											if (unit.isEnemy) {
												((Enemy) unit).world.addSkillProgress(((Enemy) unit).world.skills.scratch3, percentOf(target.model.getMaxHp(), effectEntry[2]) / 10);
											}
										} else {
											int baseSpeed = unit.getOriginY();
											if (unit.attacking) {
												baseSpeed /= 10;
											}
											setCounter(target, percentOf(percentOf(baseSpeed, effectEntry[2]), effectEntry[5]));
											specialResult = target.healTotal;
											setupItemTargets(true, effectEntry, 1, target, percentOf(unit.getOriginY(), effectEntry[2]));
											if (unit.isEnemy) {
												((Enemy) unit).world.addSkillProgress(((Enemy) unit).world.skills.scratch3, target.healTotal / 10);
											}
										}
										break;
									}

									if (specialResult > 0) {
										if (effectEntry[0] == 3) {
											addDamageNumber(target, false, specialResult, 2);
										} else if (effectEntry[0] == 1) {
											addDamageNumber(target, false, specialResult, 1);
										}
									}
								}
							}
						}
					}

					// Ending the effect sets wasMoving, which the reset below needs before it can
					// run.
					if (effect.isFinished()) {
						effect.setState(11);
						unit.wasMoving = true;
					}
				}
			}
		}

		// The reset needs more than 15 frames and a finished effect. It returns the unit to state
		// 0, puts it back in position and clears the attack counts on both sides.
		if (unit.counter > 15 && unit.wasMoving) {
			unit.cooldown = 0;
			unit.setState(0);
			resetPosition(unit);
			resetAttackCounts(heroList);
			resetAttackCounts(enemyList);

			// A spawned unit using skill 24 gets mode 0 and keeps its finished flag clear, and
			// advanceCounter is not called for it. Every other unit is advanced.
			if (unit.defense == 24 && unit.spawned) {
				unit.mode = 0;
			} else {
				unit.mode = 1;
			}

			unit.counter = 0;
			actionMode = 5;
			if (unit.defense != 24 || !unit.spawned) {
				advanceCounter(unit);
			} else {
				unit.moving = false;
			}
			// Cleared only after the checks above, which still read unit.spawned for this action.
			unit.spawned = false;
			menuList.clear();
			if (needsRedraw) {
				cursor = 0;
			}
		}
	}

	/**
	 * Sound cue of a skill (F2 passes its sound id). The game has a single player, the music
	 * player in GameCore, and no table of sound resources, so the cue only brings that player
	 * into the state the music setting asks for; the id selects nothing.
	 */
	private void playSound(int soundId) {
		game.updateMusic();
	}

	/**
	 * Sound cue of an attack effect (F3 passes its effect id); played like playSound.
	 */
	private void playEffect(int effectId) {
		playSound(effectId);
	}
}
