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
import com.a.a.image.KeyInput;
import com.a.a.image.AnimationPlayer;
import java.io.IOException;
import com.game.actor.EnemyUnit;
import com.game.actor.Hero;
import com.a.a.image.PngImage;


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
		GameCore.textPanelBottom.loadWithArg(GameCore.firstDialogPath, 3, (new StringBuffer()).append(score).append(
		                                 "").toString());
		GameCore.textPanelBottom.wrapText(GameCore.font, 4, screenWidth, screenHeight - 10);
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
			if (!unit.active && unit.model.instanceId == col && unit.state == 8) {
				occupied = true;
				break;
			}
		}
		return occupied;
	}

	/**
	 * Returns a percentage factor: 50 when the defender is already hurt, and otherwise 150 if the
	 * defender ends up staggered or 100 if not. The hurt branch clears staggered. The other branch
	 * only ever sets it to true, so a stun left from an earlier call also gives 150.
	 */
	private static int rollDodge(Actor attacker, Actor defender) {
		int dodgeRate = 50;
		if (defender.hurt) {
			defender.staggered = false;
		} else {
			// The chance is attacker agility times 5, divided by defender agility, capped at 50
			// percent. For example, agility 20 against 10 gives 100/10 = 10. The defender's
			// agility must not be zero, because Java integer division by zero throws.
			if (GameUtils.randomRange(0, 100) < Math.min((attacker.model.speed * 5) / defender.model.speed, 50)) {
				defender.staggered = true;
			}
			dodgeRate = defender.staggered ? 150 : 100;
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
			int attackerTier = useTier ? GameCore.actionTable.getTier(attacker.defense) : attacker.model.getLevel();
			switch (attackerTier) {
			case 1:
				if (defender.model.getLevel() != 2) {
					advantage = defender.model.getLevel() == 4 ? 85 : 100;
				}
				break;
			case 2:
				if (defender.model.getLevel() != 5) {
					advantage = defender.model.getLevel() == 1 ? 85 : 100;
				}
				break;
			case 3:
				if (defender.model.getLevel() != 4) {
					advantage = defender.model.getLevel() == 5 ? 85 : 100;
				}
				break;
			case 4:
				if (defender.model.getLevel() != 1) {
					advantage = defender.model.getLevel() == 3 ? 85 : 100;
				}
				break;
			case 5:
				if (defender.model.getLevel() != 3) {
					advantage = defender.model.getLevel() == 2 ? 85 : 100;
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
			if (unit.getCurrentValue() > 0 && !unit.wasAttacking) {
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
												target.speedX = percentOf(target.model.getSpeed(), effectEntry[2]);
												// falls through: type 5 also sets the defense value
											case 6:
												target.x_scale = percentOf(target.model.getMagic(), effectEntry[2]);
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
													                 percentOf(((Enemy) target).world.getSpeed(), effectEntry[2]));
													setupItemTargets(true, effectEntry, 6, target,
													                 percentOf(((Enemy) target).world.getMagic(), effectEntry[2]));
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
	 * Keys are ignored until unit.step reaches 20, and only commandType 2 and 3 react to them.
	 * Moving the selection clears menuList, which lets the description block below run again,
	 * because that block only fires while menuList is empty.
	 */
	private void handleCommandMenuInput(ObjectList list, Enemy unit, KeyInput keys) {
		if (unit.counter >= 20) {
			switch (unit.menuIndex) {
				case 2:
				case 3:
					// Resets the unit's step to 0 and actionMode to 0, so the menu is laid out
					// from step 0 again; nothing else is undone.
					if (keys.isPressed(8192)) {
						if (!needsRedraw) {
							unit.counter = 0;
							actionMode = 0;
							menuList.clear();
						}
						return;
					}
					if (keys.isPressed(131328)) {
						advanceWindow(list, true);
						if (!needsRedraw) {
							menuList.clear();
						}
						break;
					}
					if (keys.isPressed(16388)) {
						moveSelectionUp(list, true);
						if (!needsRedraw) {
							menuList.clear();
						}
						break;
					}
					// Confirm does nothing on an empty list. The id is the first int of the
					// selected entry.
					if (keys.isPressed(262176)) {
						if (list.getSize() > 0) {
							int id = ((int[]) list.get(list.scratch3))[0];
							if (needsRedraw) {
								if (list.scratch3 == unit.shadowColor) {
									cursor = 0;
								}
								return;
							}
							if (actionMode == 6) {
								initEntry(unit, id);
							} else if (actionMode == 4) {
								setAction(unit, id);
							}
							// needsRedraw is checked again after the use call; menuList is cleared
							// only while it is still false.
							if (!needsRedraw) {
								menuList.clear();
								return;
							}
						}
						return;
					}
					break;
				default:
					break;
			}
			// Describe the highlighted entry, or say the list is empty
			if (menuList.getSize() <= 0) {
				// The item description follows GameCore.playerItems's own scratch3, not the list
				// passed in, so the two selections must stay in step.
				if (unit.menuIndex == 3) {
					if (GameCore.playerItems.getSize() > 0) {
						showMessage(false, SkillTable.getDescription(((int[]) GameCore.playerItems.get(GameCore.playerItems.scratch3))[0]), 16777215, 16777215);
					} else {
						showMessage(false, "\u65e0\u53ef\u7528\u9053\u5177", 16777215, 16777215);
					}
				} else if (unit.menuIndex == 2) {
					// A skill's element icon is queued each time its description is shown.
					if (unit.world.skills.getSize() > 0) {
						int skillId = ((int[]) unit.world.skills.get(unit.world.skills.scratch3))[0];
						showSkill(GameCore.actionTable.getTier(skillId));
						showMessage(false, GameCore.actionTable.getDescription(skillId), 16777215, 16777215);
					} else {
						showMessage(false, "\u65e0\u53ef\u7528\u6280\u80fd", 16777215, 16777215);
					}
				}
			}
		}
	}

	/**
	 * Lays out a window of five rows (scratch2 = 5). The width is seven repeats of one glyph plus
	 * 10, and the height is eight text lines. Because step is raised to at least 20 first, the
	 * full-size frame and the list body are always drawn on this call. Example with lineHeight 16:
	 * fullHeight 128, top = 160 - 64 = 96, innerHeight 116, rowHeight 23.
	 */
	private void drawCommandMenu(ObjectList list, Graphics g) {
		list.scratch2 = 5;
		int fullWidth = GameCore.font.stringWidth("\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5") + 10;
		int fullHeight = lineHeight * 8;
		Enemy unit = (Enemy) heroList.get(heroList.scratch3);
		if (unit.counter < 20) {
			unit.counter += 20;
		}
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int growWidth = unit.counter * 5;
		int growHeight = unit.counter * 8;
		int left = centerX - (growWidth > fullWidth ? fullWidth : growWidth) / 2;
		int top = centerY - (growHeight > fullHeight ? fullHeight : growHeight) / 2;
		if (unit.counter >= 20) {
			left = centerX - fullWidth / 2;
			top = centerY - fullHeight / 2;
		}
		if (unit.counter < 20) {
			drawFrame(g, left, top, growWidth >= fullWidth ? fullWidth : growWidth, growHeight >= fullHeight ? fullHeight : growHeight);
		} else {
			drawFrame(g, left, top, fullWidth, fullHeight);
		}
		int innerWidth = fullWidth - 10;
		int innerHeight = fullHeight - 12;
		int innerX = left + 5;
		int innerY = top + 6;
		if (unit.counter >= 20) {
			// The scroll bar is 9 px wide against the inner right edge; the row bevels are 11 px
			// narrower to leave it room.
			GameCore.drawScrollBar(list, g, innerX + innerWidth - 9, innerY, 9, innerHeight - 1, list.scratch1, list.scratch4, list.scratch2, 11224357, 16774566);
			// Five row backgrounds are drawn even when the list holds fewer entries.
			for (int row = 0; row < 5; row++) {
				drawBevel(g, innerX, innerY + innerHeight / 5 * row, innerWidth - 11, innerHeight / 5 - 1 - 1, 16764270, 6890006);
			}
			int rowHeight = innerHeight / 5;
			for (int index = list.scratch1; index <= list.scratch4; index++) {
				if (index == list.scratch3) {
					drawBevel(g, innerX, innerY + (index - list.scratch1) * rowHeight, innerWidth - 11, rowHeight - 1 - 1, 16774566, 6890006);
				}
				int textColor;
				if (needsRedraw) {
					if (index != unit.shadowColor) {
						textColor = 11184810;
					} else {
						textColor = 16777215;
					}
				} else {
					textColor = 16777215;
				}
				int[] entry = (int[]) list.get(index);
				int textX = innerX + 4;
				int rightX = left + innerWidth - 9;
				int rowY = innerY + (index - list.scratch1) * rowHeight;
				int clipWidth = innerWidth - 9;
				int cellHeight = rowHeight - 1;
				int highlighted;
				if (index == list.scratch3) {
					highlighted = 1;
				} else {
					highlighted = 0;
				}
				int entryId = entry[0];
				int amount = entry[1];
				// The clip is widened so that the ±1 px outline copies drawn around the name are
				// not cut off.
				clipWidth += 4;
				g.setClip(textX - 2, rowY - 2, clipWidth, cellHeight + 4);
				int numberWidth = 0;
				if (actionMode == 6) {
					// In skill mode, the number shown is the cost derived from the entry's id and
					// its stored amount, not the raw amount.
					amount = GameCore.actionTable.calcCost(entryId, amount);
					String name = GameCore.actionTable.getName(entryId);
					g.setColor(12677950);
					if (highlighted != 0) {
						// Outline the highlighted name
						g.setColor(16759349);
						g.drawString(name, textX - 1, rowY - 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX + 1, rowY - 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX - 1, rowY + 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX + 1, rowY + 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX - 1, (cellHeight - lineHeight) / 2 + rowY, 20);
						g.drawString(name, textX, rowY - 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX, rowY + 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX + 1, (cellHeight - lineHeight) / 2 + rowY, 20);
						g.setColor(textColor);
					}
					g.drawString(name, textX, (cellHeight - lineHeight) / 2 + rowY, 20);
				} else if (actionMode == 4) {
					String name = SkillTable.getName(entryId);
					g.setColor(12677950);
					if (highlighted != 0) {
						// Outline the highlighted name
						g.setColor(16759349);
						g.drawString(name, textX - 1, rowY + 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX - 1, rowY - 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX + 1, rowY - 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX + 1, rowY + 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX - 1, (cellHeight - lineHeight) / 2 + rowY, 20);
						g.drawString(name, textX, rowY - 1 + (cellHeight - lineHeight) / 2, 20);
						g.drawString(name, textX + 1, (cellHeight - lineHeight) / 2 + rowY, 20);
						g.drawString(name, textX, rowY + 1 + (cellHeight - lineHeight) / 2, 20);
						g.setColor(textColor);
					}
					g.drawString(name, textX, (cellHeight - lineHeight) / 2 + rowY, 20);
				}
				// Right-align the number: digit 1 is narrower than the others
				byte[] digits = GameUtils.intToDigits(amount);
				for (int d = 0; d < digits.length; d++) {
					if (digits[d] == 1) {
						numberWidth += 5;
					} else {
						numberWidth += 6;
					}
				}
				// Centres the number vertically, taking its glyphs as 10 px tall.
				drawDamageText(g, amount, rightX - numberWidth, rowY + (cellHeight - 10) / 2, 0, 0);
			}
		}
	}

	/**
	 * Wraps from the first entry to the last and scrolls the window one row when the selection
	 * leaves its top. Example: with 8 entries, a window of 5 and selection 0, the selection
	 * becomes 7, scratch4 becomes 7 and scratch1 becomes 3. An empty list is left untouched.
	 */
	private static void moveSelectionUp(ObjectList list, boolean wrap) {
		if (list.getSize() > 0) {
			list.scratch3 = --list.scratch3 < 0 ? list.getSize() - 1 : list.scratch3;
			if (list.scratch3 == list.getSize() - 1) {
				list.scratch4 = list.getSize() - 1;
				list.scratch1 = list.scratch4 - list.scratch2 + 1 > 0 ? list.scratch4 - list.scratch2 + 1 : 0;
			} else if (list.scratch3 < list.scratch1) {
				list.scratch1--;
				list.scratch4--;
			}
		}
	}

	/**
	 * Acts only when step equals 1, so calling it on every tick spawns one effect. The unit is
	 * nudged 10 px in the direction it faces. The effect sits half a frame height above the unit
	 * and a further cellSize higher when the unit is raised. It is tagged with effectId -100.
	 */
	private void showActionName(Actor unit) {
		if (unit.counter == 1) {
			if (unit.isEnemy) {
				unit.x -= 10;
			} else {
				unit.x += 10;
			}
			Building effect = new Building(boomSprite, unit.x, unit.y + 1, (byte) 0);
			effect.y = unit.y - unit.randomAnimOffset(unit.getSequenceId()) / 2 - (unit.passive ? cellSize : 0);
			effect.canJump = true;
			effect.setPlayMode((byte) 2);
			effect.changeSequence(0, (byte) 2);
			effect.productionTime = -100;
			if (!unit.spawned) {
				int skillId = unit.defense;
				showSkill(GameCore.actionTable.getTier(skillId));
				showMessage(false, GameCore.actionTable.getName(skillId), 16777215, 16777215);
			} else {
				showMessage(false, SkillTable.getName(unit.defense), 16777215, 16777215);
			}
			effectList2.add(effect);
			effectList.add(effect);
		}
	}

	/**
	 * Keeps counterStart equal to the value the counter was set to.
	 */
	private static void setCounter(Actor unit, int counter) {
		unit.healTotal = counter;
		unit.healRemaining = unit.healTotal;
	}

	/**
	 * The frame depends on effectId: 3 uses frame 0, lifted half the unit's frame height and drawn
	 * as an overlay; 30 uses frame 1; 4 uses frame 3; any other id keeps frame 0. These effects
	 * carry effectType -17.
	 */
	void addStatusEffect(Actor unit, int targetIndex, int effectId) {
		Building effect = new Building(hitSprite, unit.x, unit.y + 1, (byte) 0);
		effect.setPlayMode((byte) 2);
		effect.changeSequence(0, (byte) 2);
		effect.productionTime = effectId;
		effect.upgradeCost = targetIndex;
		effect.targetX = -17;
		if (effectId == 3) {
			effect.changeSequence(0, (byte) 2);
			effect.y -= unit.randomAnimOffset(unit.getSequenceId()) / 2;
			effect.canJump = true;
		} else if (effectId == 30) {
			effect.changeSequence(1, (byte) 2);
		} else if (effectId == 4) {
			effect.changeSequence(3, (byte) 2);
		}
		effect.sparkY = 0;
		effect.sparkTimer = 0;
		effectList2.add(effect);
		effectList.add(effect);
	}

	/**
	 * Uses itemSprite when the attacker is using an item or its skill has type 5, and statusSprite
	 * otherwise. The effect carries the attacker's actionId and effectType -13, with no delay.
	 */
	private void addHitEffect(Actor target, int targetIndex, Actor attacker, int frame) {
		Building effect;
		if (attacker.spawned) {
			effect = new Building(bulletSprite, target.x, target.y + 1, (byte) 0);
		} else if (GameCore.actionTable.getTarget(attacker.defense) == 5) {
			effect = new Building(bulletSprite, target.x, target.y + 1, (byte) 0);
		} else {
			effect = new Building(hitSprite, target.x, target.y + 1, (byte) 0);
		}
		effect.setPlayMode((byte) 2);
		effect.changeSequence(frame, (byte) 2);
		effect.productionTime = attacker.defense;
		effect.upgradeCost = targetIndex;
		effect.targetX = -13;
		effect.delay = 0;
		effect.sparkY = 0;
		effect.sparkTimer = 0;
		effectList2.add(effect);
		effectList.add(effect);
	}

	/**
	 * Shows a damage number, a spark and action 6 without computing damage or changing
	 * the pending damage; applyHit uses this path while needsRedraw is set.
	 */
	private void showDamage(Actor unit, int damage, boolean fromLeft, boolean critical) {
		unit.counter = 0;
		addDamageNumber(unit, fromLeft, damage, 0);
		addSparkEffect(unit, critical);
		unit.setState(6);
	}

	/**
	 * Only actionId 18 produces anything, in four stages chosen by stage. Stages 0 and 1 start
	 * from the attacker, and stages 2 and 3 start from the given x and y and are aimed at target.
	 * All stages carry effectType -15.
	 */
	private void addProjectile(Actor attacker, Actor target, Sprite sprite, int stage, int x, int y, int targetHeight, boolean arcing, boolean lastHit) {
		switch (attacker.defense) {
			case 18:
				switch (stage) {
					case 0:
						{
							Building effect = new Building(sprite, attacker.x, attacker.y + 1, (byte) 0);
							effect.baseY = attacker.startY + 1;
							effect.canJump = true;
							effect.productionTime = attacker.defense;
							effect.upgradeCost = heroList.indexOf(attacker);
							effect.targetX = -15;
							effect.setPlayMode((byte) 2);
							effect.changeSequence(0, (byte) 2);
							effect.mana = stage;
							effectList2.add(effect);
							effectList.add(effect);
							break;
						}
					case 1:
						{
							Building effect = new Building(sprite, attacker.x + 8, attacker.y - attacker.randomAnimOffset(attacker.standFrame), (byte) 0);
							effect.groundX = attacker.x + 8;
							effect.baseY = attacker.startY + 1;
							effect.canJump = true;
							effect.upgrading = true;
							effect.producedCount = bubbleOffsetX + effect.randomAnimOffset(3) / 2;
							effect.setPlayMode((byte) 0);
							effect.productionTime = attacker.defense;
							effect.upgradeCost = heroList.indexOf(attacker);
							effect.changeSequence(1, (byte) 0);
							effect.targetX = -15;
							// Rises toward targetHeight in about ten steps. Example: with y 200
							// and targetHeight 60, velocityY is -14.
							effect.sparkTimer = -(effect.y - effect.producedCount) / 10;
							effect.mana = stage;
							effectList2.add(effect);
							effectList.add(effect);
							break;
						}
					case 2:
						{
							Building effect = new Building(sprite, x, y, (byte) 0);
							effect.groundX = target.startX;
							effect.baseY = attacker.startY + 1;
							effect.producing = lastHit;
							effect.upgrading = arcing;
							effect.productionTime = attacker.defense;
							effect.upgradeCost = heroList.indexOf(target);
							effect.setPlayMode((byte) 3);
							if (attacker.isEnemy) {
								effect.changeSequence(4, (byte) 3);
							} else {
								effect.changeSequence(10, (byte) 3);
							}
							effect.targetX = -15;
							effect.mana = stage;
							if (attacker.isEnemy) {
								// Fixed horizontal speed of 42 toward the facing side.
								effect.sparkY = -42;
							} else {
								effect.sparkY = 42;
							}
							effect.producedCount = targetHeight;
							// Vertical speed scaled so the shot reaches the target height when it reaches the target
							effect.sparkTimer = Math.abs(effect.sparkY) * Math.abs(y - (target.startY - targetHeight)) * 100 / Math.abs(x - target.startX) / 100;
							effect.canJump = true;
							effectList2.add(effect);
							effectList.add(effect);
							break;
						}
					case 3:
						{
							Building effect = new Building(sprite, x, y, (byte) 0);
							effect.baseY = y;
							effect.producing = lastHit;
							effect.productionTime = attacker.defense;
							effect.upgradeCost = heroList.indexOf(target);
							effect.setPlayMode((byte) 2);
							effect.changeSequence(5, (byte) 2);
							effect.upgrading = arcing;
							effect.targetX = -15;
							effect.mana = stage;
							effectList2.add(effect);
							effectList.add(effect);
							break;
						}
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With settle set, previously deferred damage and this hit both go into the pending damage
	 * (game); otherwise the hit only accumulates in deferredDamage. Example: deferred 30 plus a
	 * settling hit of 12 adds 42 and resets deferred to 0.
	 */
	private void applyHit(Actor attacker, Actor target, boolean critical, boolean settle) {
		if (needsRedraw) {
			showDamage(target, target.attackPower, true, critical);
		} else {
			int damage = calcDamage(attacker, target);
			target.counter = 0;
			if (settle) {
				target.game += target.deferredDamage;
				target.deferredDamage = 0;
				target.game += damage;
			} else {
				target.deferredDamage += damage;
			}
			addDamageNumber(target, true, damage, 0);
			addSparkEffect(target, critical);
			// For actionId 6, the target plays action 6 only once hitsTaken reaches hitCount - 1;
			// with hitCount 3 that happens at hitsTaken 2.
			if (attacker.defense == 6) {
				if (target.timer >= attacker.hitCount - 1) {
					target.setState(6);
				}
			} else {
				target.setState(6);
			}
		}
	}

	private void addSparkEffect(Actor unit, boolean critical) {
		Building effect;
		if (critical) {
			// The spark lands within the middle half of the frame width and the upper half of its
			// height. For a 40 px wide frame it starts at x - 10 and is offset by a random value
			// from 0 to 20. The two branches differ only in the sprite.
			int left = unit.x - unit.randomAnimDelay(unit.getSequenceId()) / 4;
			int sparkX = GameUtils.randomRange(0, unit.randomAnimDelay(unit.getSequenceId()) / 2) + left;
			int sparkY = unit.y - GameUtils.randomRange(0, unit.randomAnimOffset(unit.getSequenceId()) / 2);
			effect = new Building(blockSprite, sparkX, sparkY, (byte) 0);
			effect.baseY = unit.startY + 1;
			if (unit.passive) {
				effect.y -= cellSize;
			}
			effect.canJump = true;
		} else {
			int left = unit.x - unit.randomAnimDelay(unit.getSequenceId()) / 4;
			int sparkX = GameUtils.randomRange(0, unit.randomAnimDelay(unit.getSequenceId()) / 2) + left;
			int sparkY = unit.y - GameUtils.randomRange(0, unit.randomAnimOffset(unit.getSequenceId()) / 2);
			effect = new Building(cursorSprite, sparkX, sparkY, (byte) 0);
			effect.baseY = unit.startY + 1;
			if (unit.passive) {
				effect.y -= cellSize;
			}
			effect.canJump = true;
		}
		effect.setPlayMode((byte) 2);
		effect.changeSequence(0, (byte) 2);
		effect.targetX = -10;
		effectList2.add(effect);
		effectList.add(effect);
	}

	/**
	 * Each row lifts the number 14 px higher. riseHeight is half the height of frame 0.
	 */
	private void addDamageNumber(Actor unit, boolean fromLeft, int value, int row) {
		int direction = 1;
		Building effect = new Building(null, unit.x, bottomY + 1, (byte) 0);
		effect.number = value;
		effect.y = unit.y + 1 - row * 14;
		effect.canJump = true;
		effect.glowTimer = unit.randomAnimOffset(0) / 2;
		// Drift is random and sideways only when the new effect's bounces flag is set and row is
		// 0, going left when fromLeft is set. Otherwise the number moves straight up by 12.
		if (effect.built && row == 0) {
			effect.shotY = (fromLeft ? -1 : direction) * GameUtils.randomRange(3, 5);
			effect.sparkX = GameUtils.randomRange(5, 8) * -1;
		} else {
			effect.shotY = 0;
			effect.sparkX = -12;
		}
		effect.targetX = -14;
		effect.frame = row;
		effect.counter = 0;
		effectList2.add(effect);
		effectList.add(effect);
	}


    // Advances the attacker's current action by one frame.
    private void updateAction(Player attacker) {
        // Each case is a timeline over attacker.tick, which rises by one per call; steps fire on
        // exact tick values, and the action ends only when a tick threshold and an animation or
        // finished condition both hold. Every completion sets tick to 0, stage to 1 and
        // actionDone, so calling again with the same actionType would start the timeline from the
        // beginning. Unknown actionType values fall to default and do nothing.
        switch (attacker.kind) {
            // Normal attack on the one Enemy at targetList.selectedIndex: a critical roll on
            // the first call, effect and banner at tick 3, evade test at 4, strike animation from
            // 6, contact hits after that, and cleanup at ticks 19 and 20.
            case 1:
                {
                    Enemy target = (Enemy) heroList.get(heroList.scratch3);
                    // The roll runs while tick is still 0, so only on the first call of the
                    // action. hitChance is compared with GameUtils.randomRange(0, 100); a
                    // hitChance of 30 sets critical whenever the random value is below 30. Stance
                    // 3 then always clears it.
                    if (attacker.counter == 0 && !needsRedraw) {
                        if (GameUtils.randomRange(0, 100) < computeBonus(attacker, target)) {
                            target.visible = true;
                        } else {
                            target.visible = false;
                        }
                        if (target.deathDelay == 3) {
                            target.visible = false;
                        }
                    }
                    // Half the target's first frame width when critical, else 0; a 48-pixel frame
                    // gives 24, added to target.posX on each critical contact.
                    int critBonus = target.visible ? target.randomAnimDelay(0) / 2 : 0;
                    attacker.counter++;
                    // Tick 3 fixes maxHits at 1, so the normal attack deals damage at most once;
                    // the attacker is nudged 2 px right before the effect and banner start.
                    if (attacker.counter == 3) {
                        resetAttackCounts(heroList);
                        attacker.hitCount = 1;
                        attacker.x += 2;
                        menuList.clear();
                        showSkill(attacker.model.getLevel());
                        showMessage(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215);
                        break;
                    }
                    if (attacker.counter == 4) {
                        // beginStrike runs only when checkEvade returns false; either way the
                        // timeline carries on to tick 6.
                        if (!resetIfDefeated(attacker, target)) {
                            alignToAnchor(attacker, target);
                        }
                        break;
                    }
                    if (attacker.counter == 6) {
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(3);
                        attacker.x += 4;
                        break;
                    }
                    if (attacker.counter > 6) {
                        // A contact counts once per attacker animation frame: lastHitFrame keeps
                        // the frame that hit, so overlapping on the same frame over several ticks
                        // scores once. A critical target is pushed by critBonus and moved 2 up,
                        // and showCritical runs in place of damage. Otherwise applyDamage runs
                        // while hitsTaken is below maxHits, and hitsTaken counts every contact,
                        // even past the cap.
                        if (attacker.cooldown != attacker.getFrameIndex() && collides(attacker, target)) {
                            attacker.cooldown = attacker.getFrameIndex();
                            if (target.visible) {
                                target.x = critBonus + target.x;
                                target.y -= 2;
                                spawnHitMarker(target);
                            } else {
                                if (target.timer < attacker.hitCount) {
                                    performHit(attacker, target, false);
                                }
                                target.timer++;
                            }
                        }
                        // Cleanup waits until the strike animation has finished and tick is at
                        // least 18; tick 19 restores both poses and steps the attacker 2 px, and
                        // tick 20 puts it back at homeX with its state, animation set and
                        // lastHitFrame reset.
                        if (attacker.isFinished() && attacker.counter >= 18) {
                            if (attacker.counter == 19) {
                                resetPosition(target);
                                resetPosition(attacker);
                                attacker.x += 2;
                                break;
                            }
                            if (attacker.counter == 20) {
                                resetPosition(attacker);
                                attacker.setState(0);
                                attacker.setPlayMode((byte) 0);
                                attacker.x = attacker.startX;
                                attacker.cooldown = 0;
                                // stage 1 and actionDone tell the caller the action is over; tick
                                // 0 makes a repeat of this action roll again on its first call.
                                attacker.mode = 1;
                                attacker.counter = 0;
                                attacker.setState(0);
                                attacker.moving = true;
                                if (needsRedraw) {
                                    cursor = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            // Skill strike on the selected targets; the timeline ends at endFrame + 1, which is 32
            // for skill 31 and 22 for others.
            case 2:
                {
                    int endFrame;
                    if (attacker.defense == 31) {
                        endFrame = 31;
                    } else {
                        endFrame = 21;
                    }
                    Enemy target = null;
                    // The loop leaves target at the last selected Enemy and points
                    // selectedIndex at it; if nothing is selected, target stays null.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        if (((Enemy) heroList.get(i)).selected) {
                            heroList.scratch3 = i;
                            target = (Enemy) heroList.get(i);
                        }
                    }
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 announces the skill, refreshes targets and steps back 2 px; skills 25
                    // and 22 also set skillActive, which is cleared at endFrame + 1.
                    if (attacker.counter == 6) {
                        attacker.cooldown = 0;
                        showUnitBubble(false, attacker);
                        resetAttackCounts(heroList);
                        attacker.x -= 2;
                        if (attacker.defense != 25 && attacker.defense != 22) {
                            break;
                        }
                        holdFlash2 = true;
                        break;
                    }
                    if (attacker.counter == 7) {
                        // Tick 7 checks evasion against the chosen target and calls beginStrike
                        // only if it is not evaded.
                        if (target != null && !resetIfDefeated(attacker, target)) {
                            if (attacker.castType == 1) {
                                alignToAnchor(attacker, target);
                                break;
                            }
                            alignToAnchor(attacker, target);
                        }
                        break;
                    }
                    if (attacker.counter == 9) {
                        int currentSkill = attacker.defense;
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(3);
                        attacker.x += 4;
                        break;
                    }
                    // From tick 10 on, castType 0 hits the target by the attacker's own contact,
                    // while castType 1 hits through effects created by spawnSkillEffect.
                    if (attacker.counter > 9) {
                        if (attacker.castType == 0) {
                            // A contact below the maxHits cap deals damage and counts a hit; skill
                            // 22 also starts a shake when none is running. The attacker keeps
                            // drifting left 2 px per tick until hasArrived() is true.
                            if (collides(attacker, target) && attacker.cooldown != attacker.getFrameIndex()) {
                                if (target.timer < attacker.hitCount) {
                                    performHit(attacker, target, false);
                                    target.timer++;
                                    if (attacker.defense == 22 && !shakeActive) {
                                        resetBattle(0, 1, 6, false);
                                    }
                                }
                                attacker.cooldown = target.getFrameIndex();
                            }
                            if (!attacker.isFinished()) {
                                attacker.x -= 2;
                            }
                        } else if (attacker.castType == 1) {
                            // attacker.finished turns true as soon as any Enemy in targetList
                            // is finished, selected or not.
                            for (int i = 0; i < heroList.getSize(); i++) {
                                if (((Enemy) heroList.get(i)).wasMoving) {
                                    attacker.wasMoving = true;
                                }
                            }
                            // Skill 31 spawns one effect on target once, guarded by triggered;
                            // other skills spawn one effect per selected target still below the
                            // cap, on each new attacker frame that canStrike allows.
                            if (attacker.defense == 31 && !attacker.wasAttacking) {
                                addStatusEffect(target, heroList.indexOf(target), attacker.defense);
                                attacker.wasAttacking = true;
                            } else if (hasHitFrame(attacker) && !attacker.wasMoving && attacker.cooldown != attacker.getFrameIndex()) {
                                for (int i = 0; i < heroList.getSize(); i++) {
                                    Actor actor = (Enemy) heroList.get(i);
                                    if (actor.selected && actor.timer < attacker.hitCount) {
                                        addStatusEffect(actor, i, attacker.defense);
                                    }
                                }
                                attacker.cooldown = attacker.getFrameIndex();
                            }
                            // Each kind -17 effect belongs to the target whose list index equals
                            // its targetIndex. Its tick advances here. A contact below the cap
                            // deals area damage and sets areaHit, and reaching exactly maxHits
                            // finishes that target. An effect whose animation ends is put into
                            // state 11 and also finishes its target.
                            for (int i = 0; i < heroList.getSize(); i++) {
                                target = (Enemy) heroList.get(i);
                                if (target.selected) {
                                    for (int j = 0; j < effectList2.getSize(); j++) {
                                        Building effect = (Building) effectList2.get(j);
                                        if (effect.targetX == -17 && effect.upgradeCost == i) {
                                            effect.counter++;
                                            if (effect.getCurrentValue() > 0) {
                                                for (int k = 0; k < effect.getCurrentValue(); k++) {
                                                    if (effect.getValue(k, (byte) 1) == 0) {
                                                        actionLocked = true;
                                                    }
                                                }
                                            }
                                            if (collides(effect, target)) {
                                                effect.cooldown = effect.getFrameIndex();
                                                if (target.timer < attacker.hitCount) {
                                                    attacker.areaHit = true;
                                                    performHit(attacker, target, true);
                                                    target.timer++;
                                                }
                                                if (target.timer == attacker.hitCount) {
                                                    target.wasMoving = true;
                                                }
                                            }
                                            if (effect.isFinished()) {
                                                effect.setState(11);
                                                ((Enemy) heroList.get(effect.upgradeCost)).wasMoving = true;
                                            }
                                            if (!shakeActive && !attacker.wasMoving && effect.getCurrentValue() > 0) {
                                                resetBattle(0, 1, 6, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With the animation done, each tick from endFrame restores the pose and
                        // steps back 2 px; at endFrame + 1 skillActive is cleared, the target
                        // returns to homeX, turnDelay goes back to 5 and actionList is reset.
                        if (attacker.isFinished()) {
                            if (attacker.counter >= endFrame) {
                                resetPosition(attacker);
                                attacker.x -= 2;
                            }
                            if (attacker.counter >= endFrame + 1) {
                                holdFlash2 = false;
                                attacker.setPlayMode((byte) 0);
                                attacker.setState(0);
                                target.x = target.startX;
                                attacker.cooldown = 0;
                                resetPosition(attacker);
                                resetPosition(target);
                                attacker.mode = 1;
                                attacker.counter = 0;
                                actionMode = 5;
                                attacker.moving = true;
                                menuList.clear();
                                if (needsRedraw) {
                                    cursor = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            // Ranged skills: skill 2 runs an out-and-back drain, skills 13 and 18 are handed to
            // their own updaters, and all others use the projectile timeline further down.
            case 3:
                if (attacker.defense == 2) {
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 launches one outgoing projectile, variant 0, for each selected
                    // target, carrying that target's index.
                    if (attacker.counter == 6) {
                        showUnitBubble(false, attacker);
                        resetAttackCounts(heroList);
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                addHitEffect(target, i, attacker, 0);
                            }
                        }
                        break;
                    }
                    if (attacker.counter > 6) {
                        // Outbound phase, while triggered is false. An outgoing kind -13 effect
                        // that touches its own selected target on a new frame deals damage below
                        // the cap. The amount is kept in storedDamage, and a returning drain
                        // effect is created. When an outgoing effect's animation ends, it is put
                        // in state 11 and triggered turns true, switching to the return phase.
                        if (!attacker.wasAttacking) {
                            for (int i = 0; i < effectList2.getSize(); i++) {
                                Building effect = (Building) effectList2.get(i);
                                if (effect.targetX == -13 && !effect.returning) {
                                    for (int j = 0; j < heroList.getSize(); j++) {
                                        Actor target = (Enemy) heroList.get(j);
                                        if (effect.upgradeCost == heroList.indexOf(target) && target.selected
                                                && effect.cooldown != effect.getFrameIndex() && collides(effect, target)) {
                                            effect.cooldown = effect.getFrameIndex();
                                            if (target.timer < attacker.hitCount) {
                                                attacker.storedDamage = performHit(attacker, target, true);
                                                target.timer++;
                                                int skill = attacker.defense;
                                                Building drain;
                                                if (skill == 2) {
                                                    drain = new Building(hitSprite, attacker.startX, attacker.startY + 1, (byte) 0);
                                                } else {
                                                    drain = new Building(bubble, attacker.x, attacker.y + 1, (byte) 0);
                                                }
                                                drain.setPlayMode((byte) 2);
                                                drain.changeSequence(0, (byte) 2);
                                                drain.productionTime = skill;
                                                drain.upgradeCost = i;
                                                drain.targetX = -13;
                                                // Shifts the drain right by a third of its frame
                                                // width and up by a third of its height; a 30 by 30
                                                // frame moves 10 px each way.
                                                if (skill != 2) {
                                                    drain.x += drain.randomAnimDelay(drain.getSequenceId()) / 3;
                                                    drain.y -= drain.randomAnimOffset(drain.getSequenceId()) / 3;
                                                }
                                                if (attacker.passive) {
                                                    drain.y -= cellSize;
                                                }
                                                drain.visible = true;
                                                // returning keeps this effect out of the outbound
                                                // loop and puts it in the return loop below; zero
                                                // velocity leaves its motion to the animation.
                                                drain.returning = true;
                                                drain.sparkY = 0;
                                                drain.sparkTimer = 0;
                                                effectList2.add(drain);
                                                effectList.add(drain);
                                            }
                                        }
                                    }
                                    if (effect.isFinished() && !attacker.wasAttacking) {
                                        effect.setState(11);
                                        attacker.wasAttacking = true;
                                    }
                                }
                            }
                        }
                        // Return phase: a returning effect touching the attacker on a new frame
                        // heals it through applyDrain with storedDamage and shows that number;
                        // zeroing storedDamage means later contacts add nothing. When that
                        // effect's animation ends, the attacker is finished.
                        if (attacker.wasAttacking) {
                            for (int i = 0; i < effectList2.getSize(); i++) {
                                Building effect = (Building) effectList2.get(i);
                                if (effect.targetX == -13 && effect.returning) {
                                    if (effect.cooldown != effect.getFrameIndex() && collides(effect, attacker)) {
                                        effect.cooldown = effect.getFrameIndex();
                                        setCounter(attacker, attacker.storedDamage);
                                        addDamageNumber(attacker, true, attacker.storedDamage, 1);
                                        attacker.storedDamage = 0;
                                    }
                                    if (effect.isFinished() && !attacker.wasMoving) {
                                        attacker.wasMoving = true;
                                        effect.setState(11);
                                    }
                                }
                            }
                        }
                        // Completion needs both finished and tick of at least 26, so a fast return
                        // still waits until tick 26.
                        if (attacker.wasMoving && attacker.counter >= 26) {
                            releaseSoundPlayer();
                            resetPosition(attacker);
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.mode = 1;
                            attacker.counter = 0;
                            actionMode = 5;
                            attacker.moving = true;
                            resetAttackCounts(heroList);
                            menuList.clear();
                            if (needsRedraw) {
                                cursor = 0;
                            }
                        }
                    }
                    break;
                }
                if (attacker.defense == 13) {
                    updateCounterAttack(attacker);
                    break;
                }
                if (attacker.defense == 18) {
                    updateAttacker(attacker);
                    break;
                }
                // Projectile timeline for the remaining skills: tick 6 announces the skill and
                // starts animation set 1 in state 3.
                attacker.counter++;
                showActionName(attacker);
                if (attacker.counter == 6) {
                    showUnitBubble(false, attacker);
                    attacker.setPlayMode((byte) 1);
                    attacker.setState(3);
                    resetAttackCounts(heroList);
                    break;
                }
                if (attacker.counter > 6) {
                    // Projectiles are launched once, guarded by triggered, on the first tick after
                    // 6 on which the attacker's current frame has parts; skill 14 passes variant 1
                    // and the rest pass variant 0.
                    if (attacker.getCurrentValue() > 0 && !attacker.wasAttacking) {
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                if (attacker.defense == 14) {
                                    addHitEffect(target, i, attacker, 1);
                                } else {
                                    addHitEffect(target, i, attacker, 0);
                                }
                            }
                        }
                        attacker.wasAttacking = true;
                    }
                    // Every kind -13 effect ages one tick per call. Any effect whose animation
                    // ends is put in state 11 and finishes the whole action. For the listed
                    // skills, a shake starts while an unfinished effect still has parts.
                    for (int i = 0; i < effectList2.getSize(); i++) {
                        Building effect = (Building) effectList2.get(i);
                        if (effect.targetX == -13) {
                            effect.counter++;
                            if (effect.isFinished()) {
                                effect.setState(11);
                                attacker.wasMoving = true;
                            }
                            if ((attacker.defense == 13 || attacker.defense == 14 || attacker.defense == 17 || attacker.defense == 21)
                                    && !shakeActive && !attacker.wasMoving && effect.getCurrentValue() > 0 && !shakeActive) {
                                resetBattle(0, 1, 6, true);
                            }
                        }
                    }
                    // Same hit rule as elsewhere: the effect's lastHitFrame allows one hit per
                    // frame, and hitsTaken below maxHits caps damage per target.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        Actor target = (Enemy) heroList.get(i);
                        if (target.selected) {
                            for (int j = 0; j < effectList2.getSize(); j++) {
                                Building effect = (Building) effectList2.get(j);
                                if (effect.targetX == -13 && effect.upgradeCost == i) {
                                    if (effect.getCurrentValue() > 0) {
                                        for (int k = 0; k < effect.getCurrentValue(); k++) {
                                            if (effect.getValue(k, (byte) 1) == 0) {
                                                actionLocked = true;
                                            }
                                        }
                                    }
                                    if (effect.cooldown != effect.getFrameIndex() && collides(effect, target)) {
                                        effect.cooldown = effect.getFrameIndex();
                                        if (target.timer < attacker.hitCount) {
                                            performHit(attacker, target, true);
                                            target.timer++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ends once finished is set and tick is at least 23.
                    if (attacker.wasMoving && attacker.counter >= 23) {
                        releaseSoundPlayer();
                        resetPosition(attacker);
                        attacker.setState(0);
                        attacker.setPlayMode((byte) 0);
                        attacker.mode = 1;
                        attacker.counter = 0;
                        actionMode = 5;
                        attacker.moving = true;
                        resetAttackCounts(heroList);
                        menuList.clear();
                        if (needsRedraw) {
                            cursor = 0;
                        }
                    }
                }
                break;
            // Skill 32 runs a two-effect sweep followed by bursts, skill 33 a single large effect,
            // and skill 18 is handed to updateFieldSkill.
            case 4:
                if (attacker.defense == 32) {
                    // With the 20-entry sweepPath, (20 - 1) / 2 + 6 - 1 = 9 + 5 = 14. The sweep
                    // runs while tick is between 7 and 13, bursts start at tick 14, and new work
                    // stops at tick 31.
                    int sweepEnd = (xOffsets.length - 1) / 2 + 6 - 1;
                    attacker.counter++;
                    showActionName(attacker);
                    if (attacker.counter == 6) {
                        resetAttackCounts(heroList);
                        showUnitBubble(false, attacker);
                        holdFlash2 = true;
                        // selectTargets(5, targetList) runs before the two sweep effects are
                        // created at the first two pairs, (191, 177) and (216, 218).
                        selectTargets(5, heroList);
                        for (int i = 0; i < 2; i++) {
                            Building effect = new Building(bubble, xOffsets[(i << 1) + 0], xOffsets[(i << 1) + 1], (byte) 0);
                            effect.visible = false;
                            effect.productionTime = attacker.defense;
                            effect.targetX = -15;
                            effect.setPlayMode((byte) 3);
                            effect.changeSequence(i == 1 ? 0 : 1, (byte) 3);
                            effectList2.add(effect);
                            effectList.add(effect);
                        }
                    } else if (attacker.counter > 6 && attacker.counter < sweepEnd) {
                        for (int i = 0; i < effectList2.getSize(); i++) {
                            Building effect = (Building) effectList2.get(i);
                            if (attacker.counter < sweepEnd && effect.productionTime == 32) {
                                // step = tick - 6 runs from 1 to 7, but step << 2 < 17 holds only
                                // for steps 1 to 4, so repositioning happens on ticks 7 to 10 and
                                // ticks 11 to 13 change nothing. In the k loop, the second
                                // assignment is the one that stands, so step 2 places every
                                // skill-32 effect at indices 10 and 11, (174, 245).
                                int step = attacker.counter - 6;
                                if (step << 2 < xOffsets.length - 3) {
                                    for (int k = 0; k < 2; k++) {
                                        effect.x = xOffsets[(step << 2) + (k << 1)];
                                        effect.y = xOffsets[(step << 2) + 1 + (k << 1)];
                                        effect.setPlayMode((byte) 3);
                                        effect.changeSequence(step == 0 ? k == 1 ? 0 : 1 : 1, (byte) 3);
                                    }
                                }
                            }
                        }
                    } else if (attacker.counter >= sweepEnd && attacker.counter < 31) {
                        // At tick 14, every skill-32 effect gets delay 0 and state 11, and a shake
                        // begins if none is running.
                        if (attacker.counter == sweepEnd) {
                            for (int i = 0; i < effectList2.getSize(); i++) {
                                Building effect = (Building) effectList2.get(i);
                                if (effect.productionTime == 32) {
                                    effect.delay = 0;
                                    effect.setState(11);
                                }
                            }
                            if (!shakeActive) {
                                resetBattle(0, 1, 6, true);
                            }
                        }
                        // burst = tick - 14, and burst << 1 < 13 allows bursts 0 to 6, one per
                        // tick on ticks 14 to 20, each taken from the next burstPositions pair.
                        // Burst 6 reads indices 12 and 13 and, since 12 equals 14 - 2, it is the
                        // one flagged returning; its animation ending finishes the action.
                        if (attacker.counter < yOffsets.length / 2 + sweepEnd + 3) {
                            int burst = attacker.counter - sweepEnd;
                            if (burst << 1 < yOffsets.length - 1) {
                                Building effect = new Building(bubble, yOffsets[burst << 1], yOffsets[(burst << 1) + 1], (byte) 0);
                                effect.visible = false;
                                effect.productionTime = attacker.defense;
                                effect.targetX = -15;
                                effect.setPlayMode((byte) 2);
                                effect.changeSequence(2, (byte) 2);
                                effect.cooldown = 0;
                                // The hit loop below tests only skill-32 effects whose triggered
                                // is set.
                                effect.upgrading = true;
                                if (burst << 1 == yOffsets.length - 2) {
                                    effect.returning = true;
                                }
                                effectList2.add(effect);
                                effectList.add(effect);
                            }
                        }
                        for (int i = 0; i < effectList2.getSize(); i++) {
                            Building effect = (Building) effectList2.get(i);
                            if (effect.productionTime == 32 && effect.isFinished()) {
                                effect.setState(11);
                                if (effect.returning) {
                                    attacker.wasMoving = true;
                                }
                            }
                        }
                    }
                    // Runs on every tick of skill 32. Here the target's lastHitFrame holds the
                    // frame index, not the effect's, so two bursts on the same frame index hit a
                    // target once.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        Actor target = (Enemy) heroList.get(i);
                        for (int j = 0; j < effectList2.getSize(); j++) {
                            Building effect = (Building) effectList2.get(j);
                            if (effect.productionTime == 32 && effect.upgrading && target.cooldown != effect.getFrameIndex() && collides(effect, target)) {
                                target.cooldown = effect.getFrameIndex();
                                if (target.timer < attacker.hitCount) {
                                    performHit(attacker, target, true);
                                    target.timer++;
                                }
                            }
                        }
                    }
                    // Completion needs tick above 31 and the last burst finished; it zeroes the
                    // effect offsets and skillActive but leaves turnDelay alone.
                    if (attacker.counter > 31 && attacker.wasMoving) {
                        pendingCount = 0;
                        comboCounter = 0;
                        holdFlash2 = false;
                        releaseSoundPlayer();
                        resetPosition(attacker);
                        attacker.setState(0);
                        attacker.setPlayMode((byte) 0);
                        attacker.mode = 1;
                        attacker.counter = 0;
                        attacker.moving = true;
                        resetAttackCounts(heroList);
                        menuList.clear();
                        if (needsRedraw) {
                            cursor = 0;
                        }
                    }
                    break;
                }
                if (attacker.defense == 33) {
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 refreshes both lists, calls setHidden(false) and sets flashColor
                    // before the effect appears at tick 11.
                    if (attacker.counter == 6) {
                        resetAttackCounts(heroList);
                        resetAttackCounts(enemyList);
                        showUnitBubble(false, attacker);
                        setHidden(false);
                        roundCount = 16777215;
                        break;
                    }
                    if (attacker.counter > 6) {
                        if (attacker.counter == 11) {
                            attackStarted = true;
                            // The effect starts at slotPositions[0][0], floorY, and its y is then
                            // moved to slotPositions[0][1] - 20.
                            Building effect = new Building(bubble, leftHitArea[0][0], bottomY, (byte) 0);
                            effect.y = leftHitArea[0][1] - 20;
                            effect.visible = true;
                            effect.productionTime = attacker.defense;
                            effect.targetX = -15;
                            effect.setPlayMode((byte) 2);
                            effect.changeSequence(0, (byte) 2);
                            effectList2.add(effect);
                            effectList.add(effect);
                        }
                        // The effect checks sit inside the per-target loop, so the animationDone
                        // and shake tests repeat once per target. Damage uses the target's
                        // lastHitFrame as the per-frame gate.
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            for (int j = 0; j < effectList2.getSize(); j++) {
                                Building effect = (Building) effectList2.get(j);
                                if (effect.productionTime == attacker.defense) {
                                    if (effect.isFinished()) {
                                        effect.setState(11);
                                        attacker.wasMoving = true;
                                    }
                                    if (!shakeActive && effect.getCurrentValue() > 0) {
                                        resetBattle(0, 1, 6, true);
                                    }
                                    if (collides(effect, target) && target.cooldown != effect.getFrameIndex()) {
                                        target.cooldown = effect.getFrameIndex();
                                        if (target.timer < attacker.hitCount) {
                                            performHit(attacker, target, false);
                                            target.timer++;
                                        }
                                    }
                                }
                            }
                        }
                        // Unlike the other timelines, skill 33 ends as soon as finished is set,
                        // with no minimum tick.
                        if (attacker.wasMoving) {
                            holdFlash2 = false;
                            anyActed = false;
                            attacker.cooldown = 0;
                            roundCount = 16777215;
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.mode = 1;
                            attackStarted = false;
                            actionMode = 5;
                            attacker.moving = true;
                            if (needsRedraw) {
                                cursor = 0;
                            }
                            attacker.counter = 0;
                            menuList.clear();
                            releaseSoundPlayer();
                        }
                    }
                    break;
                }
                if (attacker.defense == 18) {
                    updateAttacker(attacker);
                }
                break;
            case 5:
                // The whole action is handed to updateSupportSkill with allyList.
                updateSprite(enemyList, attacker);
                break;
            // Repeated projectile volleys; the timeline ends no earlier than tick 37 for skill 9
            // and tick 31 for others.
            case 6:
                {
                    int endFrame = attacker.defense == 9 ? 37 : 31;
                    attacker.counter++;
                    showActionName(attacker);
                    if (attacker.counter == 6) {
                        attacker.wasAttacking = false;
                        attacker.wasMoving = false;
                        showUnitBubble(false, attacker);
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(0);
                        resetAttackCounts(enemyList);
                        resetAttackCounts(heroList);
                        // From here, attacker.hitsTaken counts volleys fired, not hits received,
                        // and lastHitFrame holds the animation frame to show when firing.
                        attacker.timer = 0;
                        if (attacker.defense == 6) {
                            holdFlash2 = true;
                        }
                        break;
                    }
                    if (attacker.counter > 6) {
                        // Every fourth tick (8, 12, 16 and so on), while the action is unfinished,
                        // the attacker shows frame lastHitFrame. Until attacker.hitsTaken reaches
                        // maxHits, it fires one projectile per selected target. With maxHits of 3,
                        // volleys leave on ticks 8, 12 and 16.
                        if (attacker.counter % 4 == 0 & !attacker.wasMoving) {
                            attacker.setFrameIndex(attacker.cooldown);
                            if (attacker.timer < attacker.hitCount) {
                                for (int i = 0; i < heroList.getSize(); i++) {
                                    Enemy target = (Enemy) heroList.get(i);
                                    if (target.selected) {
                                        // startY is the attacker's posY minus a quarter of its
                                        // frame height minus a random part of a third; with posY
                                        // 200 and height 40 that is 200 - 10 - randomRange(0, 13).
                                        // endY does the same for the target, with a third and up
                                        // to half.
                                        int startY = attacker.y - attacker.randomAnimOffset(0) / 4 - GameUtils.randomRange(0, attacker.randomAnimOffset(0) / 3);
                                        int endY = target.y - target.randomAnimOffset(0) / 3 - GameUtils.randomRange(0, target.randomAnimOffset(0) / 2);
                                        Building effect = new Building(bubble, attacker.x, attacker.y + 1, (byte) 0);
                                        effect.y = startY - (attacker.passive ? cellSize : 0);
                                        if (attacker.defense == 17) {
                                            effect.y = effect.startY + 4;
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(1, (byte) 0);
                                        } else if (attacker.defense == 10) {
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(2, (byte) 0);
                                        } else {
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(1, (byte) 0);
                                        }
                                        effect.productionTime = attacker.defense;
                                        // targetIndex ties this projectile to one target, so the
                                        // per-target loop below only tests it against that target.
                                        effect.upgradeCost = heroList.indexOf(target);
                                        effect.targetX = -13;
                                        effect.cooldown = 0;
                                        effect.startY = bottomY;
                                        effect.visible = true;
                                        effect.sparkY = 24;
                                        // velocityY scales the vertical gap to the horizontal gap
                                        // at a horizontal speed of 24. With endY - startY = -30
                                        // and a 120 px horizontal gap: 24 * -30 * 100 / 12000 = -6
                                        // per tick. Both sides carry the factor 100, and integer
                                        // division truncates toward zero.
                                        effect.sparkTimer = Math.abs(effect.sparkY) * (endY - startY) * 100 / (Math.abs(attacker.x - target.x) * 100);
                                        effectList2.add(effect);
                                        effectList.add(effect);
                                    }
                                }
                                attacker.timer++;
                            }
                        }
                        for (int i = 0; i < effectList2.getSize(); i++) {
                            Building effect = (Building) effectList2.get(i);
                            if (effect.productionTime == attacker.defense) {
                                effect.counter++;
                                effect.x += effect.sparkY;
                                effect.y += effect.sparkTimer;
                                // A projectile that has an image and is past screenWidth + 20 is
                                // ended and sets finished; the target check below can overwrite
                                // that flag.
                                if (effect.getSprites() != null && effect.x > screenWidth + 20) {
                                    effect.setState(11);
                                    attacker.wasMoving = true;
                                }
                                if (!shakeActive && !attacker.wasMoving && effect.getCurrentValue() > 0 && attacker.defense == 17 && !shakeActive) {
                                    resetBattle(0, 1, 6, true);
                                }
                            }
                        }
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                // A selected target is finished once its hitsTaken has reached the
                                // attacker's maxHits.
                                if (target.timer >= attacker.hitCount) {
                                    target.wasMoving = true;
                                }
                                for (int j = 0; j < effectList2.getSize(); j++) {
                                    Building effect = (Building) effectList2.get(j);
                                    if (effect.productionTime == attacker.defense && effect.upgradeCost == i) {
                                        if (effect.getCurrentValue() > 0) {
                                            for (int k = 0; k < effect.getCurrentValue(); k++) {
                                                if (effect.getValue(k, (byte) 1) == 0) {
                                                    // For skill 17, a part with value 0 starts one
                                                    // stronger shake per action through heavyShake; for
                                                    // other skills it sets hitFrameReached.
                                                    if (effect.productionTime == 17) {
                                                        if (!shakeActive && !anyActed) {
                                                            resetBattle(0, 1, 12, true);
                                                            anyActed = true;
                                                        }
                                                    } else {
                                                        actionLocked = true;
                                                    }
                                                }
                                            }
                                        }
                                        // A contact below the cap deals damage, and the projectile
                                        // ends on that hit unless the skill is 17 or the target's
                                        // status is 8; a contact at the cap finishes the target.
                                        if (collides(effect, target)) {
                                            if (target.timer < attacker.hitCount) {
                                                performHit(attacker, target, false);
                                                target.timer++;
                                                if (attacker.defense != 17 && target.state != 8) {
                                                    effect.setState(11);
                                                }
                                            } else {
                                                target.wasMoving = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Recomputes finished from selected targets whose status is not 8: it is
                        // false if any of them is unfinished and true if all are finished. It is
                        // left unchanged when there are none.
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected && target.state != 8) {
                                if (!target.wasMoving) {
                                    attacker.wasMoving = false;
                                    break;
                                }
                                attacker.wasMoving = true;
                            }
                        }
                        // Ends once finished is set and tick reaches endFrame; it clears
                        // heavyShake, the attacker's flags and skillActive, and refreshes allyList
                        // rather than targetList.
                        if (attacker.wasMoving && attacker.counter >= endFrame) {
                            releaseSoundPlayer();
                            resetPosition(attacker);
                            anyActed = false;
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.wasMoving = false;
                            attacker.wasAttacking = false;
                            attacker.mode = 1;
                            attacker.counter = 0;
                            holdFlash2 = false;
                            actionMode = 5;
                            attacker.moving = true;
                            resetAttackCounts(enemyList);
                            menuList.clear();
                            if (needsRedraw) {
                                cursor = 0;
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }
    // ================================================================================
    // Core methods
    // ================================================================================

    private void setupSpellEntry(Player actor, int spellId) {
        // Fills the actor's skill fields (target count, id, level) and first data row, sets kind
        // from the skill type, then picks targets. Its lists are the reverse of initEntry's: type
        // 5 skills take targets from enemyList and all others from heroList.
        int range = GameCore.actionTable.getRange(spellId);
        actor.range = range;
        actor.defense = spellId;
        actor.spawned = false;
        actor.counter = 0;

        int spellIndex = actor.world.getSkillLevel(spellId);
        actor.speed = spellIndex;
        ObjectList tData = GameCore.actionTable.buildEffects(spellId, spellIndex);
        int[] tRow = (int[]) tData.get(0);

        switch (GameCore.actionTable.getTarget(spellId)) {
            case 1 -> {
                actionMode = 1;
                enemyList.scratch3 = 0;
                actor.kind = 1;
            }
            case 2 -> {
                actor.kind = 2;
                // Skill ids 0x10 and 0x19 start at frame 0 and every other type 2 skill at frame
                // 1; initEntry adds 0x16 to this set.
                actor.frame = (actor.defense == 0x10 || actor.defense == 0x19) ? 0 : 1;
                actionMode = 1;
                enemyList.scratch3 = 0;
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 3, 6 -> {
                actor.kind = GameCore.actionTable.getTarget(spellId);
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 4 -> {
                actor.kind = GameCore.actionTable.getTarget(spellId);
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 5 -> {
                actor.kind = 5;
                actor.wasMoving = actor.wasAttacking = false;
            }
            default -> {
            }
        }

        actionMode = 3;
        // In the needsRedraw flow, targets are picked only when the skill reaches more than one; a
        // single-target skill keeps the current selection.
        if (needsRedraw) {
            actionMode = 3;
            if (range > 1) {
                if (actor.kind == 5) selectTargets(range, enemyList);
                else selectTargets(range, heroList);
            }
            actor.hitCount = tRow[3];
        } else if (GameCore.actionTable.getTarget(spellId) == 5) {
            // Type 5 skills hit once, whatever the data row says.
            actor.hitCount = 1;
            selectTargets(range, enemyList);
        } else {
            actor.hitCount = tRow[3];
            selectTargets(range, heroList);
        }
    }

    private static void alignToAnchor(Player ee, Enemy anchor) {
        // Centres ee on the left edge of anchor: anchor.x 100, anchor width 20 and ee width 30
        // give x = 100 - 15 - 10 = 75; y sits 3 pixels below the anchor's.
        ee.x = (anchor.x - ee.randomAnimDelay(0) / 2) - anchor.randomAnimDelay(0) / 2;
        ee.y = anchor.y + 3;
    }

    private void applyHealTotal(Enemy destiny) {
        // Sums an amount over every flag2-marked entry in enemyList and adds it as progress to the
        // hero's selected skill.
        int total = 0, i = 0;
        ObjectList cdData = GameCore.actionTable.buildEffects(destiny.defense, destiny.speed);
        // Reads the effect column (index 2) from the first row of the skill data for the actor's
        // skill id and level.
        int[] cdRow = cdData != null ? (int[]) cdData.get(0) : null;

        for (; i < enemyList.getSize(); i++) {
            Player party = (Player) enemyList.get(i);
            if (!party.selected) continue;

            switch (destiny.kind) {
                // Type 2 subtracts the target's full defense from the actor's origin Y value; the
                // result goes through percentOf with the data column and is then divided by 10.
                case 2 -> total += percentOf(
                        destiny.getOriginY() - party.getOriginY(),
                        cdRow[2]) / 10;
                // Types 3, 4 and 6 subtract only half the defense; any other kind adds nothing to
                // the total.
                case 3, 4, 6 ->
                        total += percentOf(
                                destiny.getOriginY() - party.getOriginY() / 2,
                                cdRow[2]) / 10;
                default -> {
                }
            }
        }

        // Doubled while charge 2 is valid
        if (GameCore.isChargeValid(2)) total *= 2;
        // The skill at the skills list cursor gains the summed total.
        destiny.world.addSkillProgress(destiny.world.skills.scratch3, total);
    }

    private void initEntry(Enemy actor, int actionId) {
        int range = GameCore.actionTable.getRange(actionId);
        actor.range = range;
        actor.defense = actionId;
        actor.spawned = false;
        actor.counter = 0;
        // Marks the actor as an enemy before the mana check, so that check depends only on
        // needsRedraw and the mana.
        actor.isEnemy = true;
        actor.speed = actor.world.getSkillLevel(actionId);

        // Outside the needsRedraw flow, a skill costing more mana than the actor has stops here,
        // before kind, hitCount or targets are set.
        if (!needsRedraw && actor.isEnemy
                && actor.world.defenseBonus < GameCore.actionTable.calcCost(actor.defense, actor.speed)) {
            // The message is queued only when the dialog box is empty, so repeated attempts don't
            // stack copies.
            if (dialogBox.getSize() == 0) {
                showMessage(true, "\u7075\u529b\u4e0d\u8db3", 0xFF0000, 0xFFFFFF);
            }
            return;
        }

        ObjectList skillData = GameCore.actionTable.buildEffects(actionId, actor.speed);
        int[] itemData = (int[]) skillData.get(0);

        switch (GameCore.actionTable.getTarget(actionId)) {
            case 1 -> {
                actionMode = 1;
                actor.kind = 1;
                enemyList.scratch3 = 0;
            }
            case 2 -> {
                actor.kind = 2;
                actor.frame = (actor.defense == 0x10 || actor.defense == 0x19 || actor.defense == 0x16) ? 0 : 1;
                actionMode = 1;
                enemyList.scratch3 = 0;
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 3, 6 -> {
                actor.kind = GameCore.actionTable.getTarget(actionId);
                actionMode = 1;
                actor.wasMoving = false;
                enemyList.scratch3 = 0;
                actor.wasAttacking = false;
            }
            case 4 -> {
                actionMode = 1;
                actor.wasMoving = false;
                enemyList.scratch3 = 0;
                actor.wasAttacking = false;
                actor.kind = 4;
            }
            case 5 -> {
                actor.kind = 5;
                // Type 5 is the only skill type that moves actionMode to 2; the other types set 1.
                actionMode = 2;
                actor.wasMoving = actor.wasAttacking = false;
            }
            default -> {
            }
        }

        // In the needsRedraw flow, actionMode becomes 3 and targets are re-picked only for
        // multi-target skills: heroList for type 5, enemyList otherwise.
        if (needsRedraw) {
            actionMode = 3;
            if (range > 1) {
                if (actor.kind == 5) selectTargets(range, heroList);
                else selectTargets(range, enemyList);
            }
            actor.hitCount = itemData[3];
        } else {
            if (GameCore.actionTable.getTarget(actionId) == 5) {
                actor.hitCount = 1;
                selectTargets(range, heroList);
            } else {
                actor.hitCount = itemData[3];
                selectTargets(range, enemyList);
            }
            // The counter is reset a second time here, after target selection in the normal flow.
            actor.counter = 0;
        }
    }

    private void handleInput(Enemy actor, KeyInput ks) {
        // Confirm key. In the needsRedraw flow it accepts only when a single target is flagged at
        // index shadowColor in heroList, or when the skill reaches several targets; in the normal
        // flow it always accepts.
        if (ks.isPressed(262176)) {
            if (needsRedraw) {
                if (actor.range == 1 && ((Enemy) heroList.get(actor.shadowColor)).selected) {
                    cursor = 0;
                    actionMode = 3;
                } else if (actor.range > 1) {
                    cursor = 0;
                    actionMode = 3;
                }
            } else {
                actor.mode = 2;
                actor.counter = 0;
                actionMode = 3;
                menuList.clear();
                // The total is applied only once per entry: the spawned flag, cleared in
                // initEntry, guards it.
                if (!actor.spawned) applyHealTotal(actor);
            }
            return;
        }

        if (ks.isPressed(16388)) {
            // Moves the flag2 marker through heroList; in the normal flow the menu is cleared so
            // the target info below is rebuilt on this same call.
            rotateFlagsForward(heroList);
            if (!needsRedraw) menuList.clear();
        } else if (ks.isPressed(131328)) {
            rotateFlagsBackward(heroList);
            if (!needsRedraw) menuList.clear();
        } else if (ks.isPressed(8192)) {
            if (!needsRedraw) {
                if (actor.spawned) actionMode = 4;
                else actionMode = 6;
                actor.counter = 0;
                menuList.clear();
            }
            return;
        }

        // If no menu messages, show target info
        if (menuList.getSize() <= 0) {
            if (actor.range == 1) {
                int i = 0;
                while (i < heroList.getSize()) {
                    if (((Enemy) heroList.get(i)).selected) {
                        showTarget((Actor) heroList.get(i));
                        return;
                    }
                    i++;
                }
            } else {
                showMessage(false, "\u5168\u4f53\u6cbb\u7597", 0xFFFFFF, 0xFFFFFF);
            }
        }
    }

    private static void alignToTarget(Enemy dest, Player source, int pixelDist) {
        // Puts dest to the right of source's centre: source.x 50, source width 30, dest width 18
        // give 50 + 15 + 6 = 71.
        dest.x = ((source.x + 0) + source.randomAnimDelay(0) / 2) + dest.randomAnimDelay(0) / 3;
        dest.y = source.y + 3;
        // For typeId 3005 the position moves back a third of source's width: 71 - 10 = 61 in the
        // example above.
        if (source.world.unitId == 3005) dest.x -= source.randomAnimDelay(0) / 3;
    }

    public static void drawBackground(Graphics g, int x, int y) {
        // Resets the clip to the whole 240x320 screen before copying the background region.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawImageClipped(g, frameImage, x, y, 0x15, 0, 0x14, 0xE);
    }

    private void drawFrame(Graphics g, int x, int y, int clipY1, int clipY2) {
        // clipY1 and clipY2 act as width and height here; the clip reaches 6 pixels past every
        // side so the corner pieces drawn at x - 5 and y - 5 aren't cut off.
        g.setClip(x - 6, y - 6, clipY1 + 12, clipY2 + 12);
        g.setColor(0xF5E8B8);
        // Layers, in order: cream fill, filled dark outer band, light outline, filled orange inner
        // band; the four 14x14 corner pieces from buttonSheet go on last so they cover the band
        // ends.
        g.fillRect(x, y, clipY1, clipY2);
        drawRect(g, x - 2, y - 2, clipY1 + 5, clipY2 + 5, 0x692216, 0x000000, true, false);
        drawRect(g, x, y, clipY1, clipY2, 0xFBD696, 0x000000, false, false);
        drawRect(g, x + 2, y + 2, clipY1 - 3, clipY2 - 3, 0xF68B1C, 0x000000, true, false);
        GameUtils.drawImageClipped(g, buttonSheet, x - 5, y - 5, 0x00, 0x00, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x - 5, y + clipY2 - 8, 0x00, 0x0F, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x + clipY1 - 8, y - 5, 0x0F, 0x00, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x + clipY1 - 8, y + clipY2 - 8, 0x0F, 0x0F, 0x0E, 0x0E);
    }

    private static void drawBevel(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        // When the colours differ, the fill is drawn one pixel down and right of the border shape;
        // the border, drawn after, covers all of it but the one-pixel strip past its right and
        // bottom edges.
        if (fillColor != borderColor) {
            g.setClip(x + 1, y + 1, w, h);
            g.setColor(fillColor);
            g.fillRect(x + 1, y + 2, w, h - 2);
            g.fillRect(x + 2, y + 1, w - 2, h);
        }
        g.setClip(x, y, w, h);
        g.setColor(borderColor);
        // Two overlapping rectangles leave the four corner pixels untouched, giving the box cut
        // corners.
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    /**
     * Draws a gauge box; {@code fill} is passed on as the gradient's length.
     */
    public static void drawGlowBox(Graphics g, int x, int y, int w, int fill, int h,
                                   int color, int gradTop, int gradBot) {
        // Solid colour rectangle first, then the gradient line from gradTop to gradBot over it,
        // with fill passed through as the gradient's length.
        g.setColor(color);
        g.setClip(x, y, w + 2, h + 2);
        g.fillRect(x, y, w, h + 1);
        GameUtils.drawGradientLine(g, gradTop, gradBot, x - 2, y - 2, w, fill, h, true);
    }

    private void drawEntryPanel(Graphics g, int x, int y, int w, int h,
                                int accentColor, int highlightColor, Enemy entry) {
        // Layers: two light outlines, a highlight line on animationData, a gradient fill from
        // accentColor to highlightColor, the portrait, dark outlines, then four 13x13 corner
        // pieces.
        g.setClip(x, y, w, h);

        drawRect(g, x + 1, y + 3, w - 3, h - 6, 0xF6DB7C, 0, false, false);
        drawRect(g, x + 3, y + 1, w - 6, h - 3, 0xF3B65F, 0, false, false);

        // animationData gets its own full-screen clip, so the clip set on g doesn't limit these
        // highlight lines.
        animationData.setClip(0, 0, screenWidth, screenHeight);
        animationData.setColor(0xF4E788);
        animationData.drawLine(x + 3, y + 1, (x + w) - 6, y + 1);
        drawRect(g, x + 1, y + 2, w - 4, h - 4, accentColor, highlightColor, true, true);

        if (entry != null) {
            // Copies the entry's 40-pixel-wide portrait column, starting 8 pixels down in
            // bottomLayer, at the panel's full height.
            GameUtils.drawImageClipped(g, overlayImage, x + 4, y,
                    entry.world.getBaseHp() * 40, 8, 40, h);
            animationData.setClip(0, 0, screenWidth, screenHeight);
            animationData.setColor(0xF6E587);
            animationData.drawLine(x + 4, y + 1, (x + w) - 2, y + 1);
        }
        drawRect(g, x, y + 2, w - 1, h - 5, 0x913F00, 0, false, false);
        drawRect(g, x + 2, y, w - 5, h - 1, 0x913F00, 0, false, false);

        GameUtils.drawImageClipped(g, buttonSheet, x, y, 0x00, 0x1E, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, x, (y + h) - 13, 0x00, 0x2C, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, (x + w) - 13, y, 0x0E, 0x1E, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, (x + w) - 13, (y + h) - 13, 0x0E, 0x2C, 0x0D, 0x0D);
    }

    private static void drawRect(Graphics g, int x, int y, int w, int h,
                                 int borderColor, int fillColor, boolean fillOrStroke, boolean gradient) {
        g.setColor(borderColor);
        // The clip is one pixel larger than the rectangle on every side so an outline on its right
        // and bottom edges isn't cut off.
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        // true fills, with a gradient from borderColor to fillColor or in solid borderColor; false
        // draws only an outline and fillColor is ignored.
        if (fillOrStroke) {
            if (gradient) GameUtils.drawGradientLine(g, borderColor, fillColor, x, y, w, h, h, false);
            else g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    private void drawStatusCard(Graphics g, int x, int y, int w, int h, Enemy entry, boolean isSelected) {
        // A selected card gets a lighter border colour; with no entry, or in the needsRedraw flow,
        // only this bevel is drawn.
        drawBevel(g, x, y, w, h, isSelected ? 16774566 : 16764270, 6890006);
        int iconY = y + 3;
        int iconX = x + 5;
        if (entry != null && !needsRedraw) {
            if (isSelected) {
                drawIcon(g, iconX, iconY, entry.world.getBaseHp(), isSelected);
            } else {
                // Unselected icons are centred: w 60 and icon width 45 give x + 7.
                drawIcon(g, x + (w - GameCore.cellRects[entry.world.getBaseHp() + GameCore.rowBase][2]) / 2,
                        iconY, entry.world.getBaseHp(), isSelected);
            }
            int panelTop = GameCore.cellRects[entry.world.getBaseHp() + GameCore.rowBase][3] + 5 + iconY;
            if (isSelected) {
                int panelX = iconX - 1;
                int panelY = panelTop - 4;
                int panelW = GameCore.cellRects[entry.world.getBaseHp() + GameCore.rowBase][2] + 2;
                // The selected panel starts under the icon and runs down to 2 pixels above the
                // screen bottom.
                int panelH = screenHeight - panelTop - 2;
                g.setClip(panelX, panelY, panelW, panelH);
                drawEntryPanel(g, panelX + 1, panelY, panelW - 2, panelH, 53226, 12058095, entry);
                int labelY = y + 3;
                int labelX = iconX + (GameCore.cellRects[entry.world.getBaseHp() + GameCore.rowBase][2] + 4);
                GameUtils.drawImageClipped(g, buttonSheet, labelX, labelY,
                        GameCore.cellRects[GameCore.headerRow][0], GameCore.cellRects[GameCore.headerRow][1],
                        GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][3]);
                // Level, HP and MP label icons are stacked down the card with 5- and 4-pixel gaps,
                // each taking its source rectangle from GameCore.cellRects.
                GameUtils.drawImageClipped(g, buttonSheet, labelX, labelY + 5 + GameCore.cellRects[GameCore.headerRow][3],
                        GameCore.cellRects[GameCore.statRow][0], GameCore.cellRects[GameCore.statRow][1],
                        GameCore.cellRects[GameCore.statRow][2], GameCore.cellRects[GameCore.statRow][3]);
                GameUtils.drawImageClipped(g, buttonSheet, labelX,
                        labelY + 5 + GameCore.cellRects[GameCore.headerRow][3] + GameCore.cellRects[GameCore.statRow][3] + 4,
                        GameCore.cellRects[GameCore.armorSlotIndex][0], GameCore.cellRects[GameCore.armorSlotIndex][1],
                        GameCore.cellRects[GameCore.armorSlotIndex][2], GameCore.cellRects[GameCore.armorSlotIndex][3]);
                drawBevel(g, GameCore.cellRects[GameCore.headerRow][2] + labelX + 3, labelY, 27,
                        GameCore.cellRects[GameCore.headerRow][3], 16762219, 16762219);
                // Width of the level number, right-aligned in its box
                int textWidth = 0;
                byte[] digits = GameUtils.intToDigits(entry.world.rank);
                // Digits equal to 1 count 5 pixels, 2 counts 6, any other 7; level 12 gives 5 + 6
                // = 11, so the number starts 15 pixels right of the level icon's right edge.
                for (int i = 0; i < digits.length; i++) {
                    if (digits[i] == 1) {
                        textWidth += 5;
                    } else if (digits[i] == 2) {
                        textWidth += 6;
                    } else {
                        textWidth += 7;
                    }
                }
                drawDamageText(g, entry.world.rank,
                        GameCore.cellRects[GameCore.headerRow][2] + labelX + 27 - textWidth - 1, labelY + 2, 2, 0);
            }
            // HP bar
            int hpY = y + 3 + (GameCore.cellRects[entry.world.getBaseHp() + GameCore.rowBase][3] + 5) + 4;
            // Both bars sit 45 pixels in from the card's right edge, in a 38x12 bevel whose colour
            // depends on selection.
            int hpX = x + w - 5 - 40;
            if (isSelected) {
                drawBevel(g, hpX, hpY - 4, 38, 12, 16762219, 16762219);
            } else {
                drawBevel(g, hpX, hpY - 4, 38, 12, 16293698, 16293698);
            }
            int hp = entry.world.hp;
            // The fill works out to hp * 32 / maxHp, so a full bar matches the 32-pixel width: hp
            // 50 of 200 gives 1600 * 100 / 20000 = 8.
            drawGlowBox(g, hpX + 5, hpY, 32, ((hp << 5) * 100) / (entry.world.maxHp * 100), 7, 9783631, 32356, 10354438);
            drawDamageText(g, hp, hpX + 1, hpY - 4, 2, 0);
            // MP bar
            int mpX = x + w - 5 - 40;
            // The MP bar sits 16 pixels below the HP bar and uses the same fill formula with mana
            // and maxMana.
            int mpY = hpY + 4 + 12;
            int mana = entry.world.defenseBonus;
            int manaFill = ((mana << 5) * 100) / (entry.world.actionCount * 100);
            if (isSelected) {
                drawBevel(g, mpX, mpY - 4, 38, 12, 16762219, 16762219);
            } else {
                drawBevel(g, mpX, mpY - 4, 38, 12, 16293698, 16293698);
            }
            drawGlowBox(g, mpX + 5, mpY + 4 - 4, 32, manaFill, 7, 9783631, 16731648, 16774656);
            drawDamageText(g, mana, mpX + 1, mpY - 4, 2, 0);
        }
    }

    /**
     * Draws the name plate of the hero with the given index; unselected plates come from 46 pixels
     * further right.
     */
    private void drawIcon(Graphics g, int x, int y, int statusId, boolean selected) {
        // Each GameCore.cellRects row is read as source x, source y, width and height in
        // buttonSheet.
        int base = GameCore.rowBase;
        int offset = selected ? 0 : 46;
        GameUtils.drawImageClipped(g, this.buttonSheet, x, y, GameCore.cellRects[base + statusId][0] + offset,
                GameCore.cellRects[base + statusId][1], GameCore.cellRects[base + statusId][2],
                GameCore.cellRects[base + statusId][3]);
    }

    /**
     * Draws the status marker above an actor.
     */
    public static void drawStateIcon(Graphics g, Actor actor) {
        // Raised actors draw cellSize pixels higher, and the marker sits above the actor by the
        // height of its current frame, or by 30 for defense 3005.
        int offX = actor.passive ? cellSize : 0;
        int lift = actor.randomAnimOffset(actor.getSequenceId());
        if (actor.defense == 3005) lift = 30;
        // deathDelay 1 to 5 picks one of five 15x15 cells along the top row of backImage; any
        // other value draws nothing.
        switch (actor.deathDelay) {
            case 1 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x3C, 0x00, 0x0F, 0x0F);
            case 2 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x00, 0x00, 0x0F, 0x0F);
            case 3 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x2D, 0x00, 0x0F, 0x0F);
            case 4 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x1E, 0x00, 0x0F, 0x0F);
            case 5 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x0F, 0x00, 0x0F, 0x0F);
            default -> {
            }
        }
    }

    /**
     * Draws one of five icons around (x, y), large (35x31) or small (17x17).
     */
    private static void drawSkillIcon(Graphics g, Image image, int x, int y, int animKind, boolean upgraded) {
        // Large icons are offset by 17 and 15 and small ones by 8, so (x, y) is roughly their
        // centre; an animKind outside 0 to 4 draws nothing.
        switch (animKind) {
            case 0 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x00, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x12, 0x60, 0x11, 0x11);
                }
            }
            case 1 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x20, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x24, 0x52, 0x11, 0x11);
                }
            }
            case 2 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x24, 0x20, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x00, 0x60, 0x11, 0x11);
                }
            }
            case 3 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x24, 0x00, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x24, 0x40, 0x11, 0x11);
                }
            }
            case 4 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x40, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x36, 0x40, 0x11, 0x11);
                }
            }
            default -> {
            }
        }
    }

    private void setHidden(boolean on) {
        // Only an idle timer is restarted, so repeated calls don't extend a running delay; the
        // flag is updated every time.
        if (clearTimer == 0) clearTimer = 6;
        hasMoved = on;
    }

    private void showEntryMessage(boolean add, Actor actor) {
        // Shows the actor's name in white with a white shadow.
        showMessage(add, actor.model.getName(), 0xFFFFFF, 0xFFFFFF);
    }

    /**
     * Queues a plain text message.
     */
    private void showMessage(boolean toDialog, String text, int textColor, int shadowColor) {
        // The measured width is passed as both the text width and the maximum width, with no image
        // and all positions zero.
        queueMessage(toDialog, text, 0, null,
                GameCore.font.stringWidth(text), 0, 0, 0,
                GameCore.font.stringWidth(text),
                textColor, shadowColor);
    }

    /**
     * Queues a message on the dialog box or on the menu list.
     */
    private void queueMessage(boolean useDialog, String text, int msgX, Image msgImage,
                              int fontW, int boxX, int boxY, int drawX,
                              int maxWidth, int textColor, int shadowColor) {
        // Each message is a new Building used purely as a holder for text, sprite, position and
        // colours.
        Building msg = new Building(null);
        msg.targetX = msgX;
        msg.width = fontW;
        msg.name = text;
        msg.x = boxX;
        msg.y = boxY;
        msg.startX = drawX;
        msg.startY = maxWidth;
        msg.img = msgImage;
        msg.speedX = textColor;
        msg.dz = shadowColor;
        if (useDialog) {
            // dialogBox and menuList are static, so messages queued here are shared by every
            // BattleScene instance.
            dialogBox.add(msg);
            countdown = 0xC;
        } else {
            menuList.add(msg);
        }
    }

    private static void setupItemTargets(boolean primary, int[] itemData, int weaponType,
                                         Actor actor, int power) {
        // Items hitting at most one target leave the actor's frame tables untouched.
        if (itemData[3] <= 1) return;
        int targetIdx;
        // Weapon types 1, 3, 5, 6 and 7 map to slots 0 to 4; any other type shares slot 0 with
        // type 1.
        switch (weaponType) {
            case 1 -> targetIdx = 0;
            case 3 -> targetIdx = 1;
            case 5 -> targetIdx = 2;
            case 6 -> targetIdx = 3;
            case 7 -> targetIdx = 4;
            default -> targetIdx = 0;
        }

        // Types 1 and 3 get one entry fewer than the hit count, each scaled from its own column
        // starting at index 6: a hit count of 3 reads columns 6 and 7.
        if (weaponType == 1 || weaponType == 3) {
            actor.frames[targetIdx] = null;
            actor.frames[targetIdx] = new int[itemData[3] - 1];
            for (int i = 0; i < actor.frames[targetIdx].length; i++)
                actor.frames[targetIdx][i] = percentOf(power, itemData[(i + 5) + 1]);
        } else {
            // Other types get one entry per hit, all scaled from the same column 2.
            actor.frames[targetIdx] = null;
            actor.frames[targetIdx] = new int[itemData[3]];
            for (int i = 0; i < actor.frames[targetIdx].length; i++)
                actor.frames[targetIdx][i] = percentOf(power, itemData[2]);
        }
    }

    /**
     * Covers the area with the overlay colour, two rows per draw call.
     */
    public static void fillPattern(int[] fillData, Graphics g, int x, int y, int width, int height) {
        int overlayAlpha = alpha;
        int color = overlayColor;
        int[] rows;
        // A caller-supplied buffer is used as given, so it must already hold two rows of width
        // pixels.
        if (fillData != null) {
            rows = fillData;
        } else {
            turnCount = width;
            rows = new int[width << 1];
            // Alpha values up to 255 are complemented before the shift: 191 leaves 0x40 in the top
            // byte, so the white overlay is drawn at alpha 64.
            int argb = color | (overlayAlpha <= 255 ? ~overlayAlpha : overlayAlpha) << 24;
            for (int i = 0; i < rows.length; i++) {
                rows[i] = argb;
            }
        }
        // Draws height / 2 strips of two rows each, so an odd height leaves one row undrawn.
        // MicroEmulator's drawRGB ignores the clip and throws below the screen, so the strips
        // stop at the clip's bottom edge as a phone's clip would cut them.
        for (int i = 0; i < height / 2 && y + (i << 1) + 2 <= g.getClipY() + g.getClipHeight(); i++) {
            g.drawRGB(rows, 0, width, x, y + (i << 1), width, 2, true);
        }
    }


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
			if (cur.special) {
				// Special enemies follow per-type rules keyed on world.typeId instead of the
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
					// attackTimer holds a preferred hero index, with -1 meaning none; with none, or
					// if that hero is down or in state 8, a random standing hero is used instead.
					if (cur.attackTimer != -1) {
						if (((Enemy) this.heroList.get(cur.attackTimer)).dead
								|| ((Enemy) this.heroList.get(cur.attackTimer)).state == 8) {
							this.heroList.scratch3 = pickTargetIndex();
						} else {
							this.heroList.scratch3 = cur.attackTimer;
						}
					} else {
						this.heroList.scratch3 = pickTargetIndex();
					}
					cur.attackCooldown--;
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
			// staggered is cleared on entry unless needsRedraw is set, so outside a replay the 50%
			// stun roll below follows only this call's rollDodge.
			def.staggered = false;
		}
		ObjectList lv;
		if (atk.kind != 1) {
			lv = GameCore.actionTable.buildEffects(atk.defense, atk.speed);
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
			if (def.staggered) {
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
					// The element (1 to 5) of the attacker or of the skill chooses which status is
					// applied, and deathDelay then picks the message color.
					initStatus(atk.model.getLevel(), def);
				} else {
					initStatus(GameCore.actionTable.getTier(atk.defense), def);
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
				// A multi-target skill keeps only 25% of the roll (40 becomes 40 - 30 = 10);
				// otherwise a target with yOffset above 3000 takes a third (40 becomes 13).
				if (atk.attacking) {
					if (atk.kind != 1
							&& GameCore.actionTable.getRange(atk.defense) > 1) {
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
				switch (GameCore.actionTable.getCost(caster.defense)) {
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
				switch (GameCore.actionTable.getCost(caster.defense)) {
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
				switch (GameCore.actionTable.getCost(caster.defense)) {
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
				// Rising values, e.g. max HP 100 gives 3, 6, 9 and 12.
				tgt.frameSizes[0][i] = percentOf(tgt.model
						.getMaxHp(), 3 * (i + 1));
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
						.getActionCount(), 5);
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
				int dmg = percentOf(tgt.model.getMaxHp(), 2);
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
		e.glowTimer = unit.randomAnimOffset(unit.animState);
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

    /**
     * Plays one frame of the actor's skill, driven by `enemy.counter`. Frame 6 sets state, damage
     * and the skill; later frames spawn target effects, advance effects and apply hits. Cleanup
     * needs both a finished effect and counter 26, so a skill lasts at least 20 frames past setup.
     */
    private void handleInput(Enemy enemy) {
        enemy.counter++;
        showActionName((Actor) enemy);

        if (enemy.counter == 6) {
            enemy.wasAttacking = false;
            showUnitBubble(false, enemy);
            enemy.setPlayMode((byte) 1);
            enemy.setState(4);

            // `drainTotal` and `drainRemaining` start equal, both looked up by skill id
            // (`defense`) and `speed`.
            enemy.drainTotal = GameCore.actionTable.calcCost(enemy.defense, enemy.speed);
            enemy.drainRemaining = enemy.drainTotal;

            applyHealTotal(enemy);
            // Runs before any hit below, since hits compare `target.timer` with `hitCount`.
            resetAttackCounts(enemyList);

            if (enemy.defense == 6) {
                holdFlash2 = true;
            }
        } else if (enemy.counter > 6) {
            if (enemy.getCurrentValue() > 0) {
                // `wasAttacking` makes target effects spawn once, on the first frame after setup
                // that the actor has frames.
                if (!enemy.wasAttacking) {
                    for (int i = 0; i < enemyList.getSize(); i++) {
                        Actor target = (Player) enemyList.get(i);

                        if (target.selected) {
                            addHitEffect(target, i, enemy, 0);
                        }
                    }
                    enemy.wasAttacking = true;
                }
            }

            // Effects of type -13 belong to the running skill
            for (int i = 0; i < effectList2.getSize(); i++) {
                Building building = (Building) effectList2.get(i);

                if (building.targetX == -13) {
                    building.counter++;

                    // A finished effect sets `wasMoving` on the actor, which with counter 26 or
                    // more triggers cleanup.
                    if (building.isFinished()) {
                        building.setState(11);
                        enemy.wasMoving = true;
                    }

                    // Skills 6 and 21 skip this call; skill 21 can still reach `resetBattle`
                    // through the frame check below.
                    if (!shakeActive && !enemy.wasMoving
                            && building.getCurrentValue() > 0 && !shakeActive
                            && enemy.defense != 6 && enemy.defense != 21) {
                        resetBattle(0, 1, 12, false);
                    }
                }
            }

            for (int i = 0; i < enemyList.getSize(); i++) {
                Actor target = (Player) enemyList.get(i);
                if (!target.selected) {
                    continue;
                }

                for (int k = 0; k < effectList2.getSize(); k++) {
                    Building building = (Building) effectList2.get(k);

                    // `upgradeCost` holds the target's index in `enemyList`, tying each effect to
                    // one target.
                    if (building.targetX == -13 && building.upgradeCost == i) {
                        if (building.getCurrentValue() > 0) {
                            for (int m = 0; m < building.getCurrentValue(); m++) {
                                // A frame value of 0 at column 1 either fires the one-time
                                // `resetBattle` (effect `productionTime` 6 or skill 21) or sets
                                // `actionLocked`.
                                if (building.getValue(m, (byte) 1) == 0) {
                                    if (building.productionTime == 6 || enemy.defense == 21) {
                                        if (!shakeActive && !anyActed) {
                                            resetBattle(0, 1, 12, true);
                                            anyActed = true;
                                        }
                                    } else {
                                        actionLocked = true;
                                    }
                                }
                            }
                        }

                        // Apply one hit per new effect frame that reaches the target
                        if (building.cooldown != building.getFrameIndex()
                                && collides(building, target)) {
                            // `cooldown` keeps the last frame that hit, so a frame held for
                            // several ticks hits once; `target.timer` caps hits per target, e.g.
                            // `hitCount` 3 allows three hits however many frames match.
                            building.cooldown = building.getFrameIndex();
                            if (target.timer < enemy.hitCount) {
                                applyHit(enemy, target, true, true);
                                target.timer++;
                            }
                        }
                    }
                }
            }

            // Cleanup sends the actor home, idle, facing 0 in mode 1, clears attack flags and the
            // menu, and resets `actionMode` to 5 for the next turn.
            if (enemy.wasMoving && enemy.counter >= 26) {
                releaseSoundPlayer();
                anyActed = false;

                resetPosition(enemy);
                enemy.setState(0);
                enemy.setPlayMode((byte) 0);
                enemy.mode = 1;
                enemy.counter = 0;

                if (enemy.attacking) {
                    enemy.attacking = false;
                    enemy.speedX = 0;
                }

                releaseSoundPlayer();
                holdFlash2 = false;
                actionMode = 5;

                advanceCounter(enemy);
                resetAttackCounts(enemyList);
                menuList.clear();

                if (needsRedraw) {
                    cursor = 0;
                }
            }
        }
    }

    /**
     * Per-frame upkeep for a hit unit: applies a queued effect once, turns a unit at 0 hp or below
     * into state 8 with empty frame tables, and in state 6 plays a sliding knockback before
     * settling the pending damage in `game`.
     */
    private void updateCharge(Enemy enemy, int index) {
        if (enemy.state == 0 && enemy.flipped) {
            spawnEffect(enemy.deathDelay, enemy);
            enemy.flipped = false;
        }

        // hp is clamped so it does not stay negative.
        if (enemy.model.initialHp <= 0) {
            enemy.model.initialHp = 0;
            enemy.setState(8);
            enemy.frames = new int[9][];
            enemy.frameSizes = new int[5][];
            enemy.speedX = 0;
            enemy.dz = 0;
            enemy.x_scale = 0;
            enemy.deathDelay = 7;
        }

        if (enemy.state != 6) {
            return;
        }

        enemy.counter++;

        if (enemy.counter == 1) {
            // The knockback step starts at 6; each later frame moves x by the step and shrinks it
            // with `computeOffset(step, 1)` until it reaches 0, then the unit snaps home.
            enemy.homeX = 6;
        } else if (enemy.counter > 1) {
            if (enemy.homeX != 0) {
                enemy.x += enemy.homeX;
                int n = enemy.counter;
                enemy.homeX = computeOffset(enemy.homeX, 1);
            } else {
                resetPosition(enemy);
                enemy.counter = 0;
                enemy.setState(0);

                // The pending change is added to `damageTotal` only after the slide,
                // `damageRemaining` mirrors the total, and zeroing `game` keeps it from applying
                // twice.
                enemy.damageTotal += enemy.game;
                enemy.damageRemaining = enemy.damageTotal;
                enemy.game = 0;

                if (enemy.dead) {
                    dialogBox.clear();
                    showEntryMessage(true, enemy);
                    showMessage(true, "倒下了！", 0, 0);
                }
            }
        }
    }

    /**
     * Reads selection keys for the acting unit; counter below 2 skips the first frame so the press
     * that opened selection is not taken as a choice.
     */
    private void handleInput2(Enemy enemy, KeyInput keys) {
        enemy.counter++;

        if (enemy.counter < 2) {
            return;
        }

        // This mask commits the choice. With `needsRedraw`, a single-target skill needs the unit
        // at `shadowColor` selected, otherwise an error is shown. Without it, the actor moves to
        // mode 2 and `actionMode` 3.
        if (keys.isPressed(262176)) {
            if (needsRedraw) {
                if (enemy.range == 1) {
                    Player target = (Player) enemyList.get(enemy.shadowColor);

                    if (target.selected) {
                        cursor = 0;
                        actionMode = 3;
                        return;
                    }

                    dialogBox.clear();
                    showMessage(true, "选错了", 16777215, 16711680);
                } else if (enemy.range > 1) {
                    cursor = 0;
                    actionMode = 3;
                }
            } else {
                enemy.mode = 2;
                enemy.counter = 0;
                actionMode = 3;
                menuList.clear();
            }

            return;
        }

        // These masks change the selection; outside `needsRedraw` the menu is cleared so the panel
        // below is rebuilt for the new target.
        if (keys.isPressed(16388)) {
            rotateFlagsForward(enemyList);
            if (!needsRedraw) {
                menuList.clear();
            }
        } else if (keys.isPressed(131328)) {
            rotateFlagsBackward(enemyList);
            if (!needsRedraw) {
                menuList.clear();
            }
        } else if (keys.isPressed(8192)) {
            if (!needsRedraw) {
                actionMode = 0;
                enemy.counter = 0;
                menuList.clear();
            }

            return;
        }

        for (int i = 0; i < enemyList.getSize(); i++) {
            Player target = (Player) enemyList.get(i);
            if (target.selected) {
                target.showHealthBar = true;
            } else {
                target.showHealthBar = false;
            }
        }

        // The panel is built only while the menu is empty, so it is not queued again every frame.
        if (menuList.getSize() > 0) {
            return;
        }

        if (enemy.range == 1) {
            for (int i = 0; i < enemyList.getSize(); i++) {
                if (((Player) enemyList.get(i)).selected) {
                    showTarget((Player) enemyList.get(i));
                    return;
                }
            }
        } else {
            showMessage(false, "对全体攻击", 16777215, 16777215);
        }
    }

    public static void drawBackground2(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawImageClipped(g, frameImage, x, y, 0, 0, 21, 14);
    }

    private void drawCursor(Graphics g, Actor actor) {
        if (heroList.getSize() > 0) {
            // `animTick % 4` is 0..3, so the subtracted term is -2..1: at tick 0 the cursor sits 2
            // below `actor.y - height - 30`, at tick 3 one above.
            int drawX = actor.x;
            // Bobs up and down with the animation tick
            int y = actor.y - actor.randomAnimOffset(0) - 30 - ((int) (animTick % 4L) - 2);

            if (bottomLayer != null) {
                GameUtils.drawImageClipped(g, bottomLayer, drawX, y, 54, 82, 14, 19);
            }
        }
    }

    /**
     * Returns true and sends the player home in mode 0 when its target is in state 8 or flagged
     * dead, so the caller can drop the attack.
     */
    private boolean resetIfDefeated(Player player, Enemy enemy) {
        boolean result = false;

        if (enemy.state == 8 || enemy.dead) {
            resetPosition(player);
            player.counter = 0;
            player.mode = 0;
            result = true;
        }
        return result;
    }

    /**
     * Advances the window until it lands on a unit neither moving nor in state 8; the list must
     * hold such a unit or the loop keeps going.
     */
    private int nextAlive(ObjectList list) {
        Actor actor;

        do {
            advanceWindow(list, true);
            actor = (Actor) list.get(list.scratch3);
        } while (actor.moving || actor.state == 8);

        return list.scratch3;
    }

    /**
     * 0 against a hurt defender, else 5 plus the smaller of (defender level / attacker level − 1)
     * and 3 × level gap, each floored at 0. E.g. attacker 10, defender 25: min(1, 45) + 5 = 6;
     * defender 5 gives 5. Attacker level must be nonzero.
     */
    private static int computeBonus(Actor attacker, Actor defender) {
        return !defender.hurt ? Math.min(Math.max(defender.model.rank / attacker.model.rank - 1, 0), Math.max((defender.model.rank - attacker.model.rank) * 3, 0)) + 5 : 0;
    }

    /**
     * Rebuilds the menu for one target: the `HEADER_ROW` panel from `panelRects` goes in first,
     * then the level banner, attribute skill and entry message.
     */
    private void showTarget(Actor actor) {
        menuList.clear();

        queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][0], GameCore.cellRects[GameCore.headerRow][1], GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][3], 0, 0);

        showBanner(actor.model.rank);
        showSkill(actor.model.getLevel());
        showEntryMessage(false, actor);
    }

    /**
     * Stores the skill type in `range` and the id in `defense` before any check, so a refused
     * skill still leaves them set. Skill 23 targets `enemyList` from index 0, skills 22 and 24
     * make the actor its own target, 25 to 27 are refused in battle, and all others select over
     * `heroList`.
     */
    private void setAction(Actor actor, int skillId) {
        int type = skillTable.getType(skillId);

        actor.range = type;
        actor.defense = skillId;
        actor.spawned = true;
        actor.kind = 5;
        actor.wasMoving = false;
        actor.wasAttacking = false;

        actor.counter = 0;

        if (actor.defense == 23) {
            actionMode = 1;
            enemyList.scratch3 = 0;
        } else {
            if (actor.defense == 22) {
                if (needsRedraw) {
                    dialogBox.clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }

                // Skill 22 is also refused when any unit in `enemyList` has `stats.total` above
                // 3000.
                for (int i = 0; i < enemyList.getSize(); i++) {
                    if (((Player) enemyList.get(i)).world.unitId > 3000) {
                        dialogBox.clear();
                        showMessage(true, "现在不能使用", 16777215, 16777215);
                        return;
                    }
                }
            }

            if (actor.defense == 25 || actor.defense == 26 || actor.defense == 27) {
                dialogBox.clear();
                showMessage(true, "战斗时不可用", 16777215, 16777215);
                return;
            }

            if (actor.defense == 24) {
                if (actor.attacking) {
                    dialogBox.clear();
                    showMessage(true, "无法再使用", 16777215, 16777215);
                    return;
                }

                // `heroList` holds `Enemy` objects; all are deselected so only the actor is chosen
                // for skill 24, which then skips `selectTargets`.
                for (int i = 0; i < heroList.getSize(); i++) {
                    Actor other = (Enemy) heroList.get(i);
                    other.selected = false;
                    other.wasMoving = false;
                    other.wasAttacking = false;
                }
                actor.selected = true;
                heroList.scratch3 = heroList.indexOf(actor);
                actor.mode = 2;
                actor.counter = 0;

                actionMode = 3;
                return;
            }

            actionMode = 2;
        }

        // `needsRedraw` skips selection and goes straight to `actionMode` 3; for skill 22
        // `actionMode` rises from 2 to 3 here while `heroList` selection still runs.
        if (needsRedraw) {
            actionMode = 3;
        } else if (actor.defense == 23) {
            selectTargets(type, enemyList);
        } else {
            if (actor.defense == 22) {
                heroList.scratch3 = heroList.indexOf(actor);
                actor.mode = 2;
                actor.counter = 0;

                actionMode = 3;
            }

            selectTargets(type, heroList);
        }
    }
/**
 * Runs one tick of actor's current action. Each branch increments actor.counter and uses the same
 * hit-once-per-frame rule: it compares a cooldown field with getFrameIndex() and then stores the
 * frame index. Hits are capped by target.timer against actor.hitCount.
 */
private void stepAction(Enemy actor){
			// The label lets the kind 6 impact code leave the whole switch in one jump, skipping
			// the rest of that tick.
			action:
			switch( actor.kind){
		case 4:
			// Kind 4 skills are chosen by actor.defense; defense 6 and 18 hand off to helper
			// methods.
			switch( actor.defense){
				// Defense 20 is a three-stage effect chain on the first selected enemy. Stage one
				// (isEnemy) plays to its last frame. Stage two (upgrading) lifts the target. Stage
				// three deals the hits.
				case 20: {
					actor.counter++;
					Player target = null;
					int i = 0;
					// Takes the first selected enemy; target stays null if none is selected.
					while( i <  enemyList.getSize()){
						if(( (Player) enemyList.get( i)).selected) {
							target = (Player) enemyList.get( i);
							break;
						}
						i++;
					}
					if( actor.counter ==  1) {
						holdFlash2 = true;
						showActionName( actor);
					}else if( actor.counter ==  6 && target ==  null) {
						// With no enemy selected there is nothing to lift: the skill only waits
						// out the teardown's ticks.
						actor.wasMoving = true;
					}else if( actor.counter ==  6) {
						// target.cooldown ends at -1, so frame index 0 of the next stage still
						// counts as a new frame.
						actor.cooldown =  0;
						target.cooldown =  0;
						actor.getSprites().release();
						actor.stunned =  true;
						showUnitBubble( false, actor);
						target.cooldown =  -1;
						resetAttackCounts( enemyList);
						// The damage figure comes from the item table keyed by defense and speed,
						// and is copied into drainRemaining as the starting value.
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						applyHealTotal( actor);
						
						// The first effect sits at the target's horizontal centre, 5 px above
						// target.y + 1, and is tagged isEnemy so the scan below treats it as stage
						// one.
						Building building = new Building(bubble, target.x + target.randomAnimDelay( 0) / 2 ,  target.y + 1, (byte) 0);
						building.y -=  5;
						building.canJump =  true;
						building.setPlayMode((byte) 1);
						building.changeSequence( 0, (byte) 1);
						building.productionTime =  actor.defense;
						building.isEnemy =  true;
						building.upgrading = true;
						effectList2.add( building);
						effectList.add( building);
					}else if(actor.counter >=  6) {
						// Every effect whose productionTime equals this defense is checked each
						// tick. The chain moves on through wasAttacking flags, so each stage
						// spawns its successor only once.
						int j = 0;
						while(j < effectList2.getSize()) {
							Building building = (Building) effectList2.get( j);
							if( building.productionTime ==  actor.defense){
								
								if( building.isEnemy) {
									
									// When stage one reaches its last frame it spawns stage two at
									// the target's start position and sets roundCount.
									if( building.isOnLastFrame() && !building.wasAttacking) {
										building.wasAttacking = true;
										building = new Building(bubble, target.startX, target.startY + 1, (byte) 0);
										building.setPlayMode((byte) 0);
										building.changeSequence( 1, (byte) 0);
										building.productionTime =  actor.defense;
										building.isEnemy = false;
										building.upgrading = true;
										effectList2.add( building);
										effectList.add( building);
										target.cooldown =  0;
										setHidden( false);
										roundCount = 0xFFFFFF;
									}
								}
								else if( building.upgrading) {
									// Each new hit frame of stage two raises the target by 4 px
									// and moves it 2 px left. Starting at startY, six steps reach
									// startY - 24; the test then fails and stage three is spawned
									// instead.
									if( hasHitFrame( building) && target.cooldown !=  building.getFrameIndex()) {
										target.cooldown =  building.getFrameIndex();
										if( target.y > target.startY - 24) {
											target.x -=  2;
											target.y -=  4;
										}else if( !building.wasAttacking) {
											building.wasAttacking = true;
											building = new Building(bubble, target.startX, target.startY + 1, (byte) 0);
											building.canJump =  true;
											building.x = target.x;
											building.y = target.y;
											building.setPlayMode((byte) 2);
											building.changeSequence( 2, (byte) 2);
											building.productionTime =  actor.defense;
											building.isEnemy =  false;
											building.upgrading =  false;
											// halfRate stays on for the final stage and is turned
											// off in the teardown.
											AnimationPlayer.halfRate = true;
											target.cooldown =  0;
											effectList2.add( building);
											effectList.add( building);
										}
									}
								}else {
									if( hasHitFrame( building) && target.cooldown !=  building.getFrameIndex()){
										target.cooldown =  building.getFrameIndex();
										// One hit per new hit frame, until the target has taken
										// actor.hitCount hits.
										if( target.timer < actor.hitCount) {
											applyHit( actor, target, true, false);
											target.timer++;
										}
									}
									if( building.getCurrentValue() > 0 && !hasHitFrame( building))
										actionLocked =  true;
									// When the final stage finishes, every effect of this skill
									// gets state 11 and actor.wasMoving marks the skill as done.
									if( building.isFinished()){
										actor.wasMoving = true;
										int k = 0;
										while( k < effectList2.getSize()) {
											building = (Building) effectList2.get( k);
											if( building.productionTime ==  actor.defense) {
												building.setState(11);
											}
											k++;
										}
									}
								}
							}
						
							j++;
						}
						// The teardown also waits for counter above 40, so the skill lasts at
						// least that many ticks even if the effects end sooner.
						if( actor.wasMoving && actor.counter > 40) {
							if( target !=  null && target.level !=  0) {
								// Any level the target had built up is moved into game
								// and cleared.
								target.game +=  target.level;
								target.level =  0;
							}
							
							releaseSoundPlayer();
							// The actor's sprite, released at tick 6, is reloaded from its model
							// path before the actor is shown again.
							actor.getSprites().load( actor.world.getModelPath(), 0);
							actor.stunned =  false;
							if( target !=  null)
								resetPosition( target);
							holdFlash2 = false;
							if( target !=  null) {
								target.cooldown =  0;
								AnimationPlayer.halfRate =  false;
								target.wasAttacking = false;
								target.wasMoving =  false;
								resetAttackCounts( enemyList);
							}
							AnimationPlayer.halfRate =  false;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
							 }
					}
					break;
				}
				// Defense 24 is a screen-wide storm. A launch effect spawns a second effect; that
				// one spawns a ground effect (frame 2) and a side effect (frame 3); the frame 2
				// effect scatters balls and then hits every selected enemy.
				case 24: {
					actor.counter++;
					showActionName( actor);
					if( actor.counter ==  6) {
						resetAttackCounts( heroList);
						resetAttackCounts( enemyList);
						showUnitBubble( false, actor);
						actor.setPlayMode((byte) 1);
						actor.setState(4);
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						applyHealTotal( actor);
						actor.cooldown =  0;
						holdFlash2 = true;
						roundCount = 0xFFFFFF;
					}
					else
					if( actor.counter > 6) {
						// The launch effect is created once, on the first new hit frame of the
						// actor's own animation.
						if( !actor.wasAttacking
							&& hasHitFrame( actor) 
							&& actor.cooldown !=  actor.getFrameIndex()) {
							actor.cooldown =  actor.getFrameIndex();
							Building building = new Building(bubble, actor.startX - (actor.randomAnimDelay( actor.getSequenceId()) ),
									actor.startY + 1, (byte) 0);
							// Its y is bubbleOffsetX plus four times its own height, which
							// replaces the y given to the constructor.
							building.y = bubbleOffsetX + (building.randomAnimOffset( building.getSequenceId()) << 2);
							building.canJump =  true;
							building.upgrading =  true;
							building.productionTime =  actor.defense;
							building.targetX =  4;
							building.setPlayMode((byte) 1);
							building.changeSequence( 0, (byte) 1);
							effectList2.add( building);
							effectList.add( building);
							actor.wasAttacking =  true;
						}
						Building building;
						int k = 0;
						while( k < effectList2.getSize()) {
							 building = (Building) effectList2.get( k);
							// The literal 24 matches actor.defense here, since this branch only
							// runs for defense 24.
							if( building.productionTime ==  24) {

								if( building.upgrading) {
									if( building.getCurrentValue() > 0)
										setHidden( false);
									if( hasHitFrame( building) && !building.wasAttacking) {
										building.wasAttacking = true;
										building = new Building(bubble, screenWidth / 4, bubbleOffsetX, (byte) 0);
										// Placed at (260 + 42) / 2 + 70 = 221 with the defaults.
										building.y =  (bottomY + bubbleOffsetX) / 2 + 70;
										building.canJump =  true;
										building.setPlayMode((byte) 2);
										building.changeSequence( 1, (byte) 2);
										building.productionTime =  actor.defense;
										building.targetX = 4;
										building.frame = 1;
										effectList2.add( building);
										effectList.add( building);
										// anyActed is set along with this resetBattle call and is
										// cleared when the ball phase ends.
										resetBattle( 0, 1, 6, true);
										anyActed = true;
									}

								}else {
									// On these effects, frame is the stage number set when they
									// were spawned, not an animation frame.
									switch( building.frame) {
										case 1: {
											// The stage 1 effect spawns its two children on each
											// new hit frame.
											if( hasHitFrame( building) 
												&& building.cooldown !=  building.getFrameIndex()) {
												building.cooldown =  building.getFrameIndex();
												Building building2 = new Building(bubble, building.x, bottomY + 1, (byte) 0);
												building2.y = building.y;
												building2.canJump =  true;
												building2.defense = building.productionTime;
												building2.targetX = 4;
												building2.productionTime =  actor.defense;
												building2.setPlayMode((byte) 0);
												building2.changeSequence( 2, (byte) 0);
												building2.frame = 2;
												effectList2.add( building2);
												effectList.add( building2);

												Building building3 = new Building(bubble, building.x, bottomY + 2, (byte) 0);
												// With the defaults this y is 42 + (218 / 4) = 42 +
												// 54 = 96, because integer division drops the half.
												building3.y =  bubbleOffsetX + (bottomY - bubbleOffsetX) / 4;
												building3.canJump =  true;
												building3.targetX = 4;
												building3.productionTime =  actor.defense;
												building3.frame = 3;
												building3.setPlayMode((byte) 0);
												building3.changeSequence( 2, (byte) 0);
												effectList2.add( building3);
												effectList.add( building3);
												 }
											
											break;
										}
										case 2: {
											// Stage 2 counts its own ticks. Phase one scatters
											// balls; phase two, marked by wasMoving, waits and
											// then deals damage.
											building.counter++;
											if(!building.wasMoving) {
												// A ball spawns on every even tick. The area is 65
												// px wide while counter is below 4 and 106 px after
												// that. For example, with x = 60 and width 106, left
												// is 7 and the ball's x is drawn between 17 and 93.
												if( building.counter %  2 ==  0) {
													int i;
													if( building.counter < 4) {
														i = 65;
													}else {
														i = 106;
													}
													int j = bottomY- bubbleOffsetX - 25;
													int left = building.x - i / 2;
													int l = bubbleOffsetX;
													
													int i1 = GameUtils.randomRange( left + 10, i + left - 20);
													int j1 = GameUtils.randomRange( l, j + l);
													int k1 = bottomY + 3;
													Building building1 = new Building(blockSprite, i1, k1, (byte) 0);
													building1.y = j1; 
													building1.canJump =  true;
													building1.setPlayMode((byte) 2);
													building1.changeSequence( 0, (byte) 2);
													effectList2.add( building1);
													effectList.add( building1);
												}
												// After tick 30 the counter restarts at 4. Hits land
												// once counter passes 8, about five ticks later.
												if( building.counter > 30) {
													building.wasMoving =  true;
													building.counter =  4;
													setHidden( true);
													roundCount = 0xFFFFFF;
													anyActed = false;
													
												}
											}else {
												// Every selected enemy is hit once with no hitCount
												// check. All storm effects then get state 11 and the
												// actor is marked done.
												if( building.counter > 8) {
													
													int l = 0;
													
													while( l < enemyList.getSize()) {
														Player player = (Player) enemyList.get( l);
														
														if( player.selected) {
															applyHit( actor, player, true, true);
														}
														l++;
													}

													actor.wasMoving = true;
													int j1 = 0;
													for(j1 = 0; j1 < effectList2.getSize(); j1++) {
														building = (Building) effectList2.get( j1);
														if( building.productionTime ==  24) {
															building.setState(11);
														}
													}
												}
											}
											break;
										}
										// The side effect only marks itself done when it finishes
										// or after 30 ticks; no other code here reads that flag.
										case 3: {
											building.counter++;
											if( building.isFinished() || building.counter > 30)
												building.wasMoving=true;
											break;
										}
											
									}
								}
							}
							k++;
						}

						// The teardown runs on the same tick the actor is marked done, with no
						// minimum counter.
						if( actor.wasMoving) {
							holdFlash2 = false;
							AnimationPlayer.halfRate = false;
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
							// The sound player is released only when no effect with this defense
							// is left. The scan stops at the first match and otherwise releases at
							// the last index. For example, with three unrelated effects it
							// releases at k1 = 2.
							if( effectList2.getSize() ==  0) {
								releaseSoundPlayer();
							}else {
								int k1 = 0;
								while( k1 < effectList2.getSize()){
									if((( Building) effectList2.get( k1)).productionTime ==  actor.defense)
										break;
									if( k1 ==  effectList2.getSize() - 1) {
										releaseSoundPlayer();
									}
									k1++;
								}
							}
						}
					}
					break;
				}
				// Defense 28 hides the actor and plays a cast effect. When the cast finishes, a
				// travelling effect is spawned at the target and hits on contact.
				case 28: {
					
					Player player = null;
					int j4 = 0;
					while(j4 < enemyList.getSize()) {
						if(( (Player) enemyList.get( j4)).selected) {
							player = (Player) enemyList.get( j4);
							break;
						}
						j4++;
					}
					actor.counter++;
					showActionName( actor);
					// At tick 6 the actor's sprite is released and stunned is set; both are undone
					// in the teardown.
					if( actor.counter ==  6) {
						actor.getSprites().release();
						actor.stunned =  true;
						resetAttackCounts( enemyList);
						showUnitBubble( false, actor);
						holdFlash2 = true;
						applyHealTotal( actor);
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						
						Building building1 = new Building(bubble, actor.x, actor.y, (byte) 0);
						building1.productionTime =  actor.defense;
						building1.setPlayMode((byte) 2);
						building1.changeSequence( 0, (byte) 2);
						building1.upgrading =  true;
						effectList2.add( building1);
						effectList.add( building1);
					}else if(actor.counter >  6) {
						int l4 = 0;
						
						while(l4 < effectList2.getSize()) {
							Building building = (Building) effectList2.get( l4);

							if( building.productionTime ==  actor.defense) {
								if( building.upgrading) {
									if( building.isFinished()) {
										building.setState(11);
										// The target effect starts at the target's right edge and
										// is moved back by half a width for unit id 3005.
										Building building3 = new Building(bubble, player.x + player.randomAnimDelay( player.getSequenceId()), player.y + 1, (byte) 0);
										building3.productionTime =  actor.defense;
										if( player.world.unitId == 3005) {
											building3.x -= player.randomAnimDelay( player.getSequenceId()) / 2;
										}
										building3.setPlayMode((byte) 2);
										building3.changeSequence( 1, (byte) 2);
										building3.upgrading =  false;
										effectList2.add( building3);
										effectList.add( building3);
									}
								}else {
									// While the effect holds values on a frame without a hit, the
									// scene is unhidden, roundCount is set and clearTimer is set
									// to 4.
									if( building.getCurrentValue() > 0 && !hasHitFrame( building)) {
										setHidden( false);
										roundCount = 0xFFFFFF;
										clearTimer = 4;
									}
									if( collides( building, player) 
										&& building.cooldown !=  building.getFrameIndex() 
										&& player.timer < actor.hitCount) {
										// The last allowed hit uses different applyHit flags.
										// With hitCount 3, hits at timer 0 and 1 pass (true,
										// false) and the hit at timer 2 passes (false, true).
										if( player.timer ==  actor.hitCount - 1)
											applyHit( actor, player, false, true);
										else
											applyHit( actor, player, true, false);
										if(!shakeActive)
											resetBattle( 0, 1, 6, false);
										player.timer++;
									}
									// A finished effect marks the actor done and moves the
									// target's stored level into game.
									if( building.isFinished()) {
										actor.wasMoving = true;
										if( player.level !=  0) {
											player.game +=  player.level;
											player.level =  0;
										}
									}
								}
							}
							l4++;
						}
						// The teardown also needs counter above 70.
						if( actor.wasMoving && actor.counter > 70) {
							releaseSoundPlayer();
							actor.getSprites().load( actor.world.getModelPath(), 0);
							actor.stunned =  false;
							holdFlash2 = false;
							if( player !=  null) {
								player.cooldown =  0;
								AnimationPlayer.halfRate =  false;
								player.wasAttacking = false;
								player.wasMoving =  false;
							}
							AnimationPlayer.halfRate =  false;
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
						}
					}
					break;
				}
				case 6: {
					handleInput( actor);
					break;
				}
				case 18: {
					updateAttacker( actor);
					break;
				}
				// Defense 34 is a short dash with a projectile. On its hit frame the launch effect
				// spawns two effects on the target, and those effects deal the hits.
				case 34: {
					actor.counter++;
					showActionName( actor);
					Player player = null;
					int i4 = 0;
					while(i4 < enemyList.getSize()) {
						if(( (Player) enemyList.get( i4)).selected) {
							player = (Player) enemyList.get( i4);
							break;
						}
						i4++;
					}
					// With no selected enemy the counter jumps to 41, so the tick 6 setup never
					// runs.
					if( player ==  null)
						actor.counter =  41;
					if( actor.counter ==  6) {
						resetAttackCounts( enemyList);
						showUnitBubble( false, actor);
						holdFlash2 = true;
						applyHealTotal( actor);
						actor.wasMoving = false;
						actor.wasAttacking = false;
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						// The 2 px shift at setup is undone by resetPosition in the teardown.
						actor.x -=  2;
						
						Building building = new Building(bubble, actor.x, actor.y + 1, (byte) 0);
						building.x = actor.x - actor.randomAnimDelay( actor.getSequenceId()) / 2;
						building.y = actor.y;
						building.upgrading = true;
						building.productionTime =  actor.defense;
						building.setPlayMode((byte) 1);
						building.changeSequence( 0, (byte) 1);
						building.targetX =  -15;
						effectList.add( building);
						effectList2.add( building);
						roundCount = 0xFFFFFF;
					}else if(actor.counter > 6) {
						
						int k4 = 0;
						while(k4 < effectList2.getSize()) {
							
							Building building = (Building) effectList2.get( k4);

							if( building.productionTime ==  actor.defense) {
								if( building.upgrading) {
									// The target effects are spawned only once, because
									// actor.wasAttacking blocks any repeat.
									if( !actor.wasAttacking 
										&& building.cooldown !=  building.getFrameIndex() 
										&& hasHitFrame( building)) {
										building.cooldown =  building.getFrameIndex();
										actor.wasAttacking =  true;
										player.wasAttacking =  true;
										Building building1 = new Building(bubble, player.x, player.y, (byte) 0);
										building1.setPlayMode((byte) 2);
										building1.changeSequence( 1, (byte) 2);
										building1.productionTime =  actor.defense;
										building1.targetX =  -15;
										effectList2.add( building1);
										effectList.add( building1);

										Building building2 = new Building(bubble, player.x, player.y, (byte) 0);
										building2.setPlayMode((byte) 0);
										building2.changeSequence( 2, (byte) 0);
										building2.productionTime =  actor.defense;
										building2.targetX =  -15;
										effectList2.add( building2);
										effectList.add( building2);
									}
									if( building.getCurrentValue() > 0 && !hasHitFrame( building) && clearTimer ==  0)
										clearTimer = 6;
								}else if(actor.wasAttacking) {
									if( building.getCurrentValue() > 0 && !hasHitFrame( building) && clearTimer ==  0)
										clearTimer = 6;
									if( building.isFinished()){
										actor.wasMoving = true;
										int k1 = 0;
										while( k1 < effectList2.getSize()) {
											Building building3 = (Building) effectList2.get( k1);
											if( building3.productionTime ==  actor.defense){
												building3.setState(11);
											}
											k1++;
										}
									}
									if((hasHitFrame( building) && building.cooldown !=  building.getFrameIndex())) {
										building.cooldown =  building.getFrameIndex();
										if( player.timer < actor.hitCount) {
											applyHit( actor, player, true, true);
											player.timer++;
											// While the scene is not active, each hit also calls
											// resetBattle with 24.
											if(!shakeActive)
												resetBattle( 0, 1, 24, false);
										}
									}
								}
							}
							k4++;
						}
						
						// The skill ends once an effect has finished and the counter has passed
						// 40.
						if( actor.counter > 40 && actor.wasMoving){
							holdFlash2 = false;
							if( player !=  null) {
								player.cooldown =  0;
								AnimationPlayer.halfRate =  false;
								player.wasAttacking = false;
								player.wasMoving =  false;
							}
							AnimationPlayer.halfRate =  false;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
							releaseSoundPlayer();
						}
						
					}
					
					break;
				}
			}
		// This break ends kind 4, so control never falls into kind 5.
		break;
		// Kind 5 updates against heroList unless the actor has spawned with defense 23, in which
		// case it uses enemyList.
		case 5: {
			if( !actor.spawned || actor.defense !=  23)
				updateSprite( heroList, actor);
			else
				updateSprite( enemyList, actor);
			break;
		}
		case 3: 
			// Defense 13 runs a counter-attack; every other kind 3 actor falls back to
			// handleInput.
			if( actor.defense ==  13){
				updateCounterAttack( actor);
				break;
			}
			handleInput( actor);
			break;
		// Kind 1 is the plain melee attack. Tick 1 announces it, tick 2 applies damage, tick 3
		// starts the attack animation, and later ticks check contact until the animation ends.
		case 1: {
			Player player1 = null;
			if( !needsRedraw) {
				int k ;
				// The scan records the last selected enemy, both in player1 and in scratch3.
				for( k = 0; k < enemyList.getSize(); k++) {
					if((( Player) enemyList.get( k)).selected) {
						enemyList.scratch3 = k;
						player1 = (Player) enemyList.get( k);
					}
				}
				
			} else {
				player1 = (Player) enemyList.get( enemyList.scratch3);
			}
				
			if( actor.counter ==  0 && !needsRedraw && player1 !=  null){
				// On the first tick a roll below computeBonus sets the target's visible flag. A
				// deathDelay of 3 always clears it.
				if( GameUtils.randomRange(0, 100) < computeBonus( actor, player1))
					player1.visible =  true;
				else
					player1.visible =  false;
				if( player1.deathDelay ==  3)
					player1.visible =  false;
			}
			
			int i = 0;
			if( player1 !=  null){
				if( player1.visible)
					i = -player1.randomAnimDelay( 0) / 2;
				else
					i = 0;
			}
			
			actor.counter++;
			if( actor.counter ==  1) {
				resetAttackCounts( enemyList);
				// The actor steps back 2 px here and forward 4 px at tick 3, leaving it 2 px ahead
				// until resetPosition.
				actor.x -=  2;
				showSkill( actor.world.getLevel());
				showMessage(false, "\u666e\u901a\u653b\u51fb",
				0xFFFFFF, 0xFFFFFF);
			}else if( actor.counter ==  2) {
				if( player1 !=  null)
					alignToTarget( actor, player1, 0);
			}else if( actor.counter ==  3) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
				
				actor.x +=  4;

			}else if( actor.counter > 3) {
				if( collides( actor, player1) && actor.cooldown !=  actor.getFrameIndex()) {
					// A visible target not in state 6 gets a hit marker instead of damage.
					if( player1.visible && player1.state !=  6) {
						player1.x = i + player1.x;
						spawnHitMarker( player1);
					}else if( player1.timer < actor.hitCount){
						applyHit( actor, player1, false, true);
						player1.timer++;
					}
					actor.cooldown =  actor.getFrameIndex();
				}
				// When the animation ends the target goes back to startX. The teardown waits until
				// tick 16, so a short animation still holds.
				if( actor.isFinished()){
					if( player1 !=  null)
						player1.x = player1.startX;
					if( actor.counter >=  15){
						resetPosition( actor);
					}
					if( actor.counter >=  16){
						actor.setPlayMode((byte) 0);
						actor.setState(0);
						actor.cooldown =  0;
						
						if( actor.attacking) {
							actor.attacking = false;
							actor.speedX = 0;
						}
						resetPosition( actor);
						if( player1 !=  null)
							resetPosition( player1);
						actor.visible = false;
						if( player1 !=  null)
							player1.visible =  false;
						actor.mode = 1;
						actor.counter = 0;
						actionMode = 5;
						advanceCounter( actor);
						menuList.clear();
						if(needsRedraw)
							cursor = 0;
						
					}
				}
			}
			
			break;
		}
		// Kind 2 is a dash or projectile attack. Frame 0 dashes into contact; frame 1 relies on
		// -17 effects linked to each enemy through upgradeCost.
		case 2: {
			Player player = null;
			int i = 0;
			// Every selected enemy gets cooldown -1, and the last selected one becomes the target.
			while(i < enemyList.getSize()) {
				if(( (Player) enemyList.get( i)).selected){
					enemyList.scratch3 = i;
					player = (Player) enemyList.get( i);
					player.cooldown =  -1;
				}
				i++;
			}
			actor.counter++;
			 showActionName( actor);
			if( actor.counter ==  6) {
				actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
				actor.drainRemaining = actor.drainTotal;
				applyHealTotal( actor);
				showUnitBubble( false, actor);
				resetAttackCounts( enemyList);
				resetAttackCounts( heroList);
				actor.wasMoving = false;
				actor.wasAttacking = false;
				actor.cooldown =  -1;
				if( player !=  null) {
					player.wasMoving = false;
					player.wasAttacking = false;
				}
				actor.x -=  2;
				// Only defense 25 and 22 set holdFlash2 here.
				if( actor.defense ==  25 || actor.defense ==  22)
					holdFlash2 = true;
			}else if( actor.counter ==  7) {
				if( player !=  null) {
					if( actor.frame ==  1)
						alignToTarget( actor, player, 0);
					else
						alignToTarget( actor, player, 0);
				}
			}else if( actor.counter ==  9) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
				actor.x +=  4;
			}else if( actor.counter > 9) {
				// In dash mode the actor moves 2 px left per tick until its last frame. A hit
				// lands on each new frame that touches the target.
				if( actor.frame ==  0) {
					if( collides( actor, player) && actor.cooldown !=  actor.getFrameIndex()) {
						actor.cooldown =  actor.getFrameIndex();
						if( player.visible && player.state !=  6);
						else if( player.timer < actor.hitCount) {
							applyHit( actor, player, false, true);
							player.timer++;
							// Defense 22 also calls resetBattle with 12 after each hit while the
							// scene is not active.
							if( actor.defense ==  22) {
								if(!shakeActive)
									resetBattle( 0, 1, 12, false);
							}
						}
						actor.cooldown =  actor.getFrameIndex();
					}
					if(!actor.isOnLastFrame())
						actor.x -=  2;
				}else {
					if( actor.frame ==  1) {
						// Any enemy already marked wasMoving ends the status phase for the actor.
						for( i = 0; i < enemyList.getSize(); i++)
							if((( Player) enemyList.get( i)).wasMoving)
								actor.wasMoving = true;
						if( hasHitFrame( actor)) {
							if(!actor.wasMoving) {
								if( actor.cooldown !=  actor.getFrameIndex()) {
									for( i = 0; i < enemyList.getSize(); i++) {
										player = (Player) enemyList.get( i);
										if( player.selected 
											&& player.timer < actor.hitCount) {
											// On a new hit frame, addStatusEffect receives each
											// selected enemy's index and the actor's defense.
											addStatusEffect( player, i, actor.defense);
										}
									}
									actor.cooldown =  actor.getFrameIndex();
								}
							}
						}
						for( i = 0; i < enemyList.getSize(); i++) {
							player = (Player) enemyList.get( i);
							if( player.selected) {
								for( int j = 0; j < effectList2.getSize(); j++) {
									Building building = (Building) effectList2.get( j);
									// Only -17 effects whose upgradeCost equals this enemy's index
									// are updated for it.
									if( building.targetX == -17) {
										if( building.upgradeCost == i) {
											building.counter++;
											if( building.getCurrentValue() > 0) {
												for( int k = 0; k < building.getCurrentValue(); k++) {
													if( building.getValue( k, (byte) 1) == 0)
														actionLocked = true;
												}
												
											}
											if( building.cooldown != building.getFrameIndex() 
												&& collides( building, player)) {
												building.cooldown =  building.getFrameIndex();
												if( player.timer < actor.hitCount) {
													applyHit( actor, player, true, true);
													player.timer++;
													
												}
												// Reaching hitCount marks the enemy done, even if
												// the effect is still playing.
												if( player.timer ==  actor.hitCount) {
													
													player.wasMoving = true;
												}
												
											}
											// A finished effect marks both its enemy, found again
											// through upgradeCost, and the actor done.
											if( building.isFinished()) {
												building.setState(11);
												((Player) enemyList.get( building.upgradeCost)).wasMoving = true;
												actor.wasMoving = true;
											}
											if(!shakeActive && !actor.wasMoving && building.getCurrentValue() > 0)
												resetBattle( 0, 1, 6, false);
										}

									}
								}
							}
						}
					}
				}
				// Because && binds tighter than ||, this reads: wasMoving, or (frame is not 1 and
				// the animation finished), and in both cases counter above 26. Since counter is
				// then at least 27, both inner blocks run on the same tick.
				if( ( actor.wasMoving || actor.frame !=  1 && actor.isFinished()) && actor.counter > 26) {
					
					if( actor.counter >=  26) {
						resetPosition( actor);
						actor.x -=  2;
					}
					if( actor.counter >=  27) {
						holdFlash2 = false;
						actor.setPlayMode((byte) 0);
						actor.setState(0);
						if( actor.attacking) {
							actor.attacking = false;
							actor.speedX = 0;
						}
						actor.cooldown =  0;
						if( player !=  null)
							player.cooldown =  0;
						resetAttackCounts( heroList);
						resetAttackCounts( enemyList);
						if( player !=  null)
							resetPosition( player);
						resetPosition( actor);
						actor.mode =  1;
						actor.counter =  0;
						actionMode =  5;
						advanceCounter( actor);
						if(needsRedraw)
							cursor = 0;
						menuList.clear();
						
					}
				}
			}
			
			
			break;
		}
	// Kind 6 fires projectiles. Every fourth tick after the hit frame, one projectile is launched
	// per selected enemy, tagged -13 and linked by upgradeCost. Each moves on its own until it
	// hits, finishes or leaves the screen on the left.
	case 6: {
		actor.counter++;
		showActionName( actor);
		if( actor.counter ==  6) {
			actor.wasAttacking = false;
			actor.wasMoving = false;
			for( int j = 0; j < enemyList.getSize(); j++) {
				Player player = (Player) enemyList.get( j);
				player.wasMoving = false;
				player.wasAttacking = false;
			}
			showUnitBubble( false, actor);
			actor.setPlayMode((byte) 1);
			actor.setState(4);
			// When needsRedraw is set, the damage lookup and applyHealTotal are skipped.
			if(!needsRedraw) {
				actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
				actor.drainRemaining = actor.drainTotal;
				applyHealTotal( actor);
			}
			resetAttackCounts( enemyList);
			resetAttackCounts( heroList);
			if( actor.defense == 6)
				holdFlash2 = true;
		} else
		if( actor.counter > 6) {
			if(!actor.wasAttacking && hasHitFrame( actor)) {
				actor.wasAttacking = true;
				actor.cooldown =  actor.getFrameIndex();
			}
			// Projectiles are fired on ticks 8, 12, 16 and so on. The counter actor.timer rises
			// once for each enemy in the list, so hitCount caps the total count of those steps.
			if( actor.wasAttacking && !actor.wasMoving && actor.counter %  4 ==  0
				&& actor.timer < actor.hitCount) {
				for( int l = 0; l < enemyList.getSize(); l++) {
					Player player1 = (Player) enemyList.get( l);
					if( player1.selected) {
						Building building1 = new Building(bubble, actor.x, actor.y + 1, (byte) 0);
						building1.setPlayMode((byte) 0);
						building1.changeSequence( 0, (byte) 0);
						building1.productionTime =  actor.defense;
						building1.upgradeCost = enemyList.indexOf( player1);
						building1.targetX =  -13;
						building1.cooldown = 0;
						// sparkY is the fixed x step per tick: -16, or -14 for the defense 27
						// variant.
						building1.sparkY =  -16;

						if( actor.defense ==  27) {
							building1.sparkY =  -14;
							building1.upgrading =  true;
						}
						// The y step scales sparkY by the height-to-width ratio to the target,
						// computed with integer math. For example, with dy 30 and dx 120: 16 *
						// 3000 / 120 = 400, then 400 / 100 = 4, so each tick moves 16 px left and
						// 4 px down.
						building1.sparkTimer = (( Math.abs( building1.sparkY) * ((player1.y - actor.y) * 100)) 
							/  Math.abs( actor.x - player1.x)) 
							/  100;
						effectList2.add( building1);
						effectList.add( building1);
					}
					actor.timer++;
				}
			}
			int i1 = 0;
			while( i1 < effectList2.getSize()) {
				Building building = (Building) effectList2.get( i1);
				if( building.targetX ==  -13) {
					building.counter++;
					Building building1 = building;
					building1.x += building.sparkY;
					Building building2 = building;
					building2.y += building.sparkTimer;
					// A projectile stops when its animation ends or when it has passed fully off
					// the left edge, and that stop marks the actor done.
					if( building.isFinished() || building.x < - building.randomAnimDelay( building.getSequenceId())) {
						building.setState(11);
						actor.wasMoving = true;
					}
					// Only defense 17 calls resetBattle at this point.
					if(!shakeActive && !actor.wasMoving && building.getCurrentValue() > 0 &&!shakeActive) {
						if( actor.defense ==  17)
							resetBattle( 0, 1, 6, true);
					}
				}
				i1++;
			}
			for( int j1 = 0; j1 < enemyList.getSize(); j1++) {
				Player player2 = (Player) enemyList.get( j1);
				if( player2.selected) {
					for( int k1 = 0; k1 < effectList2.getSize(); k1++) {
						Building building3 = (Building) effectList2.get( k1);
						if( building3.targetX ==  -13) {
							//计算伤害
							if( building3.upgradeCost == j1) {
								if( building3.getCurrentValue() > 0) {
									for( int l1 = 0; l1 < building3.getCurrentValue(); l1++) {
										if( building3.getValue( l1, (byte) 1) == 0) {
											
											if( building3.productionTime ==  6 
											||	actor.defense ==  21) {
												if(!shakeActive && !anyActed) {
													resetBattle( 0, 1, 12, true);
													anyActed = true;
												}
											}
											else {
												
												actionLocked = true;
											}
										}
									}
									
								}
								if( collides( building3, player2)) {
									// A defense 27 projectile does not hit on contact. It spawns
									// an impact effect at the target, raised by cellSize when the
									// target is elevated, retires itself and leaves the switch for
									// this tick.
									if( building3.productionTime ==  27 && building3.upgrading) {
										Building building4 = new Building(bubble, player2.x, player2.y + 1, (byte) 0);
										int l2 = building4.startY;
										if( player2.world.passive)
											l2 -= cellSize;
										building4.y = l2 - player2.randomAnimOffset( player2.getSequenceId()) / 2;
										building4.canJump =  true;
										building4.setPlayMode((byte) 2);
										building4.changeSequence( 1, (byte) 2);
										building4.productionTime =  actor.defense;
										building4.upgradeCost = enemyList.indexOf( player2);
										building4.targetX =  -13;
										building4.cooldown = 0;
										effectList2.add( building4);
										effectList.add( building4);
										building3.setState(11);
										break action;
									}
									// Once the target has taken hitCount hits, further contact
									// only marks it done.
									if( player2.timer < actor.hitCount) {
										applyHit( actor, player2, true, true);
										player2.timer++;
									} else {
										player2.wasMoving = true;
									}
									
								}
							}
						}
					}
				}
			}
			if( actor.counter > 6) {
				// The actor stays done only if every selected enemy is done; the first one still
				// active clears the flag and stops the scan. With no selected enemy the flag is
				// left as it is.
				for( int i2 = 0; i2 < enemyList.getSize(); i2++) {
					Player player3 = (Player) enemyList.get( i2);
					if( player3.selected) {
						if( !player3.wasMoving) {
							actor.wasMoving = false;
							break;
						}
						actor.wasMoving = true;
					}
				}
				// When all targets are done and no effects remain, the counter jumps to 41 so the
				// teardown below runs at once.
				if( actor.wasMoving && effectList2.getSize() ==  0) {
					actor.counter =  41;
				}
			}
			// The teardown needs the done flag and a counter of at least 41, which it reaches
			// either by the jump or after about 35 ticks of firing.
			if( actor.wasMoving && actor.counter >= 41) {
				releaseSoundPlayer();
				if( actor.attacking) {
					actor.attacking = false;
					actor.speedX = 0;
				}
				resetPosition( actor);
				actor.setState(0);
				actor.setPlayMode((byte) 0);
				actor.mode = 1;
				actor.counter = 0;
				actor.cooldown =  0;
				resetAttackCounts( heroList);
				resetAttackCounts( enemyList);
				anyActed = false;
				holdFlash2 = false;
				actionMode = 5;
				advanceCounter( actor);
				resetAttackCounts( enemyList);
				menuList.clear();
				if(needsRedraw)
					cursor = 0;
			}
		}
		break;
	}
	}
	}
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
				GameCore.scriptExecutor.openShop(GameCore.versionTag);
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
			resetAttackCounts(this.heroList);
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
			if (!actor.active && actor.model.instanceId == owner) {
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
				actor.frameSizes[4] = null;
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
	 * Tears the scene down. Each unit's world.instanceId gets its originalSlot back, sprites are released, and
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
			enemy.world.instanceId = enemy.originalSlot;
			enemy.getSprites().release();
		}

		for (i = 0; i < this.enemyList.getSize(); ++i) {
			Player player = (Player) this.enemyList.get(i);
			player.world.instanceId = player.originalSlot;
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

	/**
	 * Sets up one action: unitId picks the acting unit, otherId the target, and option is -1 for a
	 * plain attack or an index into the actor's skill list. The target's visible and stunned flags
	 * are set only when the flag value is exactly 1.
	 */
	public final void selectUnit(int unitId, int otherId, int option, int visibleFlag, int stunnedFlag, int attackPower) {
		com.game.battle.Actor target = null;
		needsRedraw = true;
		// Only inactive actors are matched. When several share an id, the last match wins.
		for(int i = 0; i < effectList.getSize(); i++) {
			com.game.battle.Actor unit = (com.game.battle.Actor)effectList.get(i);
			if(!unit.active) {
				if(unit.model.instanceId == unitId) {
					if(unit.isEnemy) {
						critFlag = true;
						heroList.scratch3 = heroList.indexOf(unit);
					} else {
						critFlag = false;
						enemyList.scratch3 = enemyList.indexOf(unit);
					}
					unit.counter = 0;
					target = unit;
				}
				// This is a separate if, so one actor matching both ids is treated as both actor
				// and target.
				if(unit.model.instanceId == otherId) {
					if(unit.isEnemy) {
						heroList.scratch3 = heroList.indexOf(unit);
					} else {
						enemyList.scratch3 = enemyList.indexOf(unit);
					}
					unit.counter = 0;
					if(visibleFlag == 1) {
						unit.visible = true;
					} else {
						unit.visible = false;
					}
					if(stunnedFlag == 1) {
						unit.staggered = true;
					} else {
						unit.staggered = false;
					}
					unit.attackPower = attackPower;
				}
			}
		}

		// With no actor matching unitId nothing else changes, but needsRedraw is still set.
		if(target != null) {
			needsRedraw = true;
			if(option == -1) {
				// The highlight goes to the opposite list's selectedIdx, which the otherId match
				// set. For example, an actor from itemList makes hasMoved true, so the enemyList
				// entry at enemyList.selectedIdx is highlighted and given attackPower.
				if(critFlag) {
					for(int i = 0; i < enemyList.getSize(); i++) {
						if(i == enemyList.scratch3) {
							((com.game.battle.Player)enemyList.get(i)).selected = true;
							((com.game.battle.Player)enemyList.get(i)).attackPower = attackPower;
						} else {
							((com.game.battle.Player)enemyList.get(i)).selected = false;
						}
					}

				} else {
					for(int i = 0; i < heroList.getSize(); i++) {
						if(i == heroList.scratch3) {
							((com.game.battle.Enemy)heroList.get(i)).selected = true;
							((com.game.battle.Enemy)heroList.get(i)).attackPower = attackPower;
						} else {
							((com.game.battle.Enemy)heroList.get(i)).selected = false;
						}
					}

				}
				target.kind = 1;
				target.hitCount = 1;
			} else {
				int skillId;
				// The first int of a skill entry is its skill id. An empty skill list falls back
				// to skill id 0 whatever option is.
				if(target.model.skills.getSize() > 0) {
					skillId = ((int[])target.model.skills.get(option))[0];
				} else {
					skillId = 0;
				}
				if(target.isEnemy) {
					initEntry((com.game.battle.Enemy)target, skillId);
				} else {
					setupSpellEntry((com.game.battle.Player)target, skillId);
				}
				// Range 1 highlights only the chosen target. A range above 1 gives attackPower to
				// every unit on the opposing side without highlighting. A range of 0 or below
				// touches neither list.
				if(target.range == 1) {
					if(critFlag) {
						for(int i = 0; i < enemyList.getSize(); i++) {
							if(i == enemyList.scratch3) {
								((com.game.battle.Player)enemyList.get(i)).selected = true;
								((com.game.battle.Player)enemyList.get(i)).attackPower = attackPower;
							} else {
								((com.game.battle.Player)enemyList.get(i)).selected = false;
							}
						}

					} else {
						for(int i = 0; i < heroList.getSize(); i++) {
							if(i == heroList.scratch3) {
								((com.game.battle.Enemy)heroList.get(i)).selected = true;
								((com.game.battle.Enemy)heroList.get(i)).attackPower = attackPower;
							} else {
								((com.game.battle.Enemy)heroList.get(i)).selected = false;
							}
						}

					}
				} else if(target.range > 1) {
					if(critFlag) {
						for(int i = 0; i < enemyList.getSize(); i++)
							((com.game.battle.Player)enemyList.get(i)).attackPower = attackPower;

					} else {
						for(int i = 0; i < heroList.getSize(); i++)
							((com.game.battle.Enemy)heroList.get(i)).attackPower = attackPower;

					}
				}
				target.moving = false;
				target.counter = 0;
			}
			target.moving = false;
			target.counter = 0;
			// These values make the next update enter phase 2 with cursor 1, so the action
			// animates rather than waiting for input.
			cursor = 1;
			phase2 = 2;
			actionMode = 3;
			menuList.clear();
		}
	}

	/**
	 * Runs one frame. Dead units are removed and both sides updated before the phase logic. The
	 * exit, intro and results sub-steps that return early skip both tickEffects and the animTick
	 * increment for that frame.
	 */
	public final void update(KeyInput keyBoard) throws IOException {
		int i = 0;
		if((debugMode || needsRedraw) && !GameCore.commandRunner.isFinished())
			GameCore.commandRunner.run();
		if(paused)
			return;
		GameCore.talkScreen.isPopWindowDone();
		removeDeadUnits(enemyList);
		removeDeadUnits(heroList);
		for(int k = 0; k < enemyList.getSize(); k++)
			updateActorState((com.game.battle.Player)enemyList.get(k), -8);
		for(int k = 0; k < heroList.getSize(); k++)
			updateCharge((com.game.battle.Enemy)heroList.get(k), 6);
		// While either flag is set, only effects advance. animTick is not increased, so phase
		// timing stays frozen.
		if(game.showing || game.battleActive) {
			updateFloatingTexts();
			return;
		}
		phaseSwitch:
		switch(phase2) {
			case 0:
				if(animTick == 0L)
					game.initTransition(screenHeight / 20, 0, 0, 1);
				// Stays in phase 0 while game.gameOver is set.
				if(!game.chargeVisible) {
					if(needsRedraw)
						phase2 = 2;
					else
						phase2 = 5;
				}
				break;

			case 1:
				// The loop breaks at the first member whose state is not 8. Only when it reaches
				// the last index are all members in state 8, and hero is then that last member.
				for(int k = 0; k < heroList.getSize(); k++) {
					com.game.battle.Actor hero = (com.game.battle.Enemy)heroList.get(k);
					if(hero.state != 8)
						break;
					// every member of the party is down
					if(k == heroList.getSize() - 1) {
						if(!finished) {
							shakeActive = false;
							pendingCount = 0;
							comboCounter = 0;
							anyActed = false;
							actionLocked = false;
							// On a loss, only this last member's status queues and modifiers are
							// cleared before beginMode(0) is called.
							hero.frames = new int[9][];
							hero.frameSizes = new int[5][];
							hero.speedX = 0;
							hero.dz = 0;
							hero.x_scale = 0;
							hero.deathDelay = 7;
							game.openPayWindow(0);
						} else {
							// On a win, each member is restored to full HP and mana is set from
							// getAgility. Death state and turn flags are cleared and moveMin is
							// reloaded from the member's first pending id.
							for(int m = 0; m < heroList.getSize(); m++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(m);
								member.world.initialHp = member.world.getMaxHp();
								member.world.defenseBonus = member.world.getAgility();
								member.setFrameIndex(0);
								member.spawned = true;
								addHitEffect(member, m, member, 0);
								member.spawned = false;
								member.state = 0;
								menuList.clear();
								member.dead = false;
								member.setState(0);
								member.deathDelay = 7;
								actionMode = 5;
								member.moving = false;
								shakeActive = false;
								pendingCount = 0;
								comboCounter = 0;
								anyActed = false;
								attackStarted = false;
								actionLocked = false;
								holdFlash2 = false;
								member.moveMin = GameCore.attributeTable.getCost(member.world.pendingIds[0]);
							}

							firstFrame = true;
							resetUnits(heroList);
							resetUnits(enemyList);
							// Buildings are moved to state 11 and removed from effectList but
							// remain in effectList2.
							for(int m = 0; m < effectList2.getSize(); m++) {
								com.game.battle.Building building = (com.game.battle.Building)effectList2.get(m);
								building.setState(11);
								effectList.remove(building);
							}

							actionLocked = false;
							holdFlash2 = false;
							finished = false;
							roundCount = 16777215;
							setHidden(false);
						}
					}
				}

				advanceEnemies();
				processTurnInput(keyBoard);
				// An empty enemyList ends the battle. The results phase starts at lineGap 1, so
				// the lineGap 0 banner step is skipped from here.
				if(enemyList.getSize() <= 0) {
					anyActed = false;
					clearTimer = 0;
					holdFlash2 = false;
					actionLocked = false;
					phase2 = 3;
					anchorX = 1;
					animTick = 0L;
					holdFlash2 = false;
					actionLocked = false;
					clearTimer = 0;
					menuList.clear();
					resetUnits(heroList);
				}
				break;

			case 2:
				for(int k = 0; k < heroList.getSize(); k++)
					updateCharge((com.game.battle.Enemy)heroList.get(k), 6);

				for(int k = 0; k < enemyList.getSize(); k++)
					updateActorState((com.game.battle.Player)enemyList.get(k), -8);

				// A hasMoved actor never clears cursor in this branch. Only the enemyList path
				// returns cursor to 0 once its unit reports finished.
				switch(cursor) {
				case 1:
					if(critFlag) {
						stepAction((com.game.battle.Enemy)heroList.get(heroList.scratch3));
						break;
					}
					updateAction((com.game.battle.Player)enemyList.get(enemyList.scratch3));
					if(((com.game.battle.Player)enemyList.get(enemyList.scratch3)).moving)
						cursor = 0;
					break;

				case 2: {
					// wait until no unit is still in state 6
					boolean idle = true;
					for(int k = 0; k < effectList.getSize(); k++)
						if(!((com.game.battle.Actor)effectList.get(k)).active && ((com.game.battle.Actor)effectList.get(k)).state == 6)
							idle = false;

					if(idle) {
						cursor = 0;
					}
					break;
				}

				case 3: {
					com.game.battle.Enemy current = (com.game.battle.Enemy)heroList.get(heroList.scratch3);
					switch(actionMode) {
					case 0:
						handleMenuInput(current, keyBoard);
						break;

					case 1:
						handleInput2(current, keyBoard);
						break;

					case 2:
						handleInput(current, keyBoard);
						break;

					case 4:
						handleCommandMenuInput(GameCore.playerItems, current, keyBoard);
						break;

					case 5:
						handleTargetInput(current, keyBoard);
						break;

					case 6:
						handleCommandMenuInput(current.world.skills, current, keyBoard);
						break;
					}
					break;
				}
				}
				break;

			case 3:
				switch(anchorX) {
					case 0:
						if(menuList.getSize() == 0) {
							showMessage(false, "\u9A71 \u9B54 \u6210 \u529F", 0xffffff, 0xff00ff);
							showMessage(false, "   ", 0, 0);
							if(labels != null) {
								for(int k = 0; k < labels.length; k++)
									showMessage(false, labels[k], 0xffffff, 0xffffff);

							}
						}
						// The gate never advances at animTick 5 or below. From 6 to 15 it needs
						// key 4128 held, and above 15 it advances by itself. For example, at
						// animTick 10 with the key held the step moves on.
						if(animTick <= 15 && (!keyBoard.isPressed(4128) || animTick <= 5))
							break phaseSwitch;
						animTick = 0L;
						anchorX = 1;
						break;

					case 1:
						if(menuList.getSize() == 0) {
							for(int k = 0; k < heroList.getSize(); k++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
								// Members in state 8 have their expGain set to 0 before it is
								// shown and applied.
								if(member.state == 8)
									member.expGain = 0;
								showMessage(false, member.world.getName() + " \u7ECF\u9A8C + " + member.expGain, 0xffffff, 0xffffff);
							}

						}
						if(animTick <= 15 && (!keyBoard.isPressed(4128) || animTick <= 5))
							break phaseSwitch;
						menuList.clear();
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							// A non-null return from addExp is shown. If any were shown, lineGap 3
							// is set and the method returns, so animTick stays 0 into the next
							// frame.
							String message = member.world.addExp(member.expGain);
							if(message != null)
								showMessage(false, message, 0xffffff, 0xffffff);
						}

						if(menuList.getSize() > 0) {
							animTick = 0L;
							anchorX = 3;
							return;
						}
						// The first member with any non-null skill message gets a header and its
						// messages, and becomes selectedIdx. With none, paging of money and items
						// starts at lineGap 2 from index 0.
						heroList.scratch3 = 0;
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							String messages[] = member.world.getSkillMessages();
							if(messages != null) {
								for(int m = 0; m < messages.length; m++)
									if(messages[m] != null) {
										if(menuList.getSize() == 0)
											showEntryMessage(false, member);
										showMessage(false, messages[m], 0xffffff, 0xffffff);
									}

							}
							if(menuList.getSize() > 0) {
								heroList.scratch3 = k;
								anchorX = 4;
								animTick = 0L;
								return;
							}
						}

						anchorX = 2;
						animTick = 0L;
						damageSums.scratch3 = 0;
						break phaseSwitch;

					case 2:
						if(menuList.getSize() == 0) {
							// Money is shown only on the first page, when the paging cursor is
							// still 0.
							if(damageSums.scratch3 == 0) {
								showMessage(false, "\u83B7\u5F97\u91D1\u94B1 ", 0xffffff, 0xffffff);
								showBanner(actionPoints);
							}
							if(damageSums.getSize() > 0) {
								showMessage(false, "\u83B7\u5F97\u9053\u5177", 0xffffff, overlayColor);
								// at most four items per page
								int start = damageSums.scratch3;
								// Pages hold at most four items, from start up to the smaller of
								// start + 4 and the list size. With 6 items, the first page shows
								// 0 to 3 and leaves the cursor at 4, and the next page shows 4 and
								// 5.
								for(int k = start; k < (start + 4 > damageSums.getSize() ? damageSums.getSize() : start + 4); k++) {
									int item[] = (int[])damageSums.get(k);
									int color;
									// Rarity 1 and 2 get their own colours. Rarity 0 and any other
									// value are shown in white.
									switch(GameCore.attributeTable.getMaxValue(item[0])) {
									case 0:
										color = 0xffffff;
										break;

									case 1:
										color = 0x26b270;
										break;

									case 2:
										color = 0x9d00ad;
										break;

									default:
										color = 0xffffff;
										break;
									}
									if(item[1] > 1) {
										showMessage(false, GameCore.lookupName(item[0]) + " x " + item[1], color, 0xffffff);
									} else {
										showMessage(false, GameCore.lookupName(item[0]), color, 0xffffff);
									}
									damageSums.scratch3++;
								}

							}
						}
						if(animTick <= 15 && (animTick <= 5 || !keyBoard.isPressed(4128)))
							break phaseSwitch;
						// After the last page, deathDelay is saved into the model as a byte.
						// Members in state 8 come back with 1 HP, and each item pair is granted
						// through addPoints before the exit transition in phase 7.
						if(damageSums.scratch3 >= damageSums.getSize()) {
							for(int k = 0; k < heroList.getSize(); k++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
								member.model.actionState = (byte)member.deathDelay;
								if(member.state == 8) {
									member.setState(0);
									member.world.initialHp = 1;
								}
							}

							for(int k = 0; k < damageSums.getSize(); k++)
								GameCore.addPoints(((int[])damageSums.get(k))[0], ((int[])damageSums.get(k))[1]);

							menuList.clear();
							paused2 = true;
							phase2 = 7;
							animTick = 0L;
							break phaseSwitch;
						}
						// With pages left, this break reaches the menuList clear below, so the
						// next frame builds the next page.
						break;

					case 3:
						if(animTick <= 15 && (animTick <= 5 || !keyBoard.isPressed(4128)))
							break phaseSwitch;
						menuList.clear();
						heroList.scratch3 = 0;
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							String messages[] = member.world.getSkillMessages();
							for(int m = 0; m < messages.length; m++)
								if(messages[m] != null) {
									if(menuList.getSize() == 0)
										showEntryMessage(false, member);
									showMessage(false, messages[m], 0xffffff, 0xffffff);
								}

							if(menuList.getSize() > 0) {
								heroList.scratch3 = k;
								anchorX = 4;
								animTick = 0L;
								return;
							}
						}

						anchorX = 2;
						animTick = 0L;
						damageSums.scratch3 = 0;
						break phaseSwitch;

					case 4:
						if(animTick <= 15 && (animTick <= 5 || !keyBoard.isPressed(4128)))
							break phaseSwitch;
						menuList.clear();
						heroList.scratch3 = 0;
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							String messages[] = member.world.getSkillMessages();
							for(int m = 0; m < messages.length; m++)
								if(messages[m] != null) {
									if(menuList.getSize() == 0)
										showEntryMessage(false, member);
									showMessage(false, messages[m], 0xffffff, 0xffffff);
								}

							if(menuList.getSize() > 0) {
								heroList.scratch3 = k;
								anchorX = 4;
								animTick = 0L;
								return;
							}
						}

						anchorX = 2;
						animTick = 0L;
						damageSums.scratch3 = 0;
						break phaseSwitch;

					default:
						break phaseSwitch;
				}
				menuList.clear();
				break;

			case 4:
				// Phase 4 starts an 18-frame clearTimer with flashing on, then tears the battle
				// down once clearTimer reads 1 on a later tick.
				if(animTick == 1L) {
					lineGap = 18;
					holdFlash = true;
					break;
				}
				if(animTick > 1L && lineGap == 1) {
					holdFlash = false;
					releaseResources();
					paused = true;
					paused2 = false;
					fadePixels = null;
					overlayColor = 0xffffff;
					alpha = 127;
					phase2 = 7;
					GameCore.gameState = 36;
					game.fadeValue = 0;
					keyBoard.reset();
					return;
				}
				break;

			case 5: {
				// The wait is 5 frames, or 20 if any itemList member has a deathDelay other than
				// 7.
				int delay = 5;
				for(int k = 0; k < heroList.getSize(); k++)
					if(((com.game.battle.Enemy)heroList.get(k)).deathDelay != 7) {
						delay = 20;
						break;
					}

				if(animTick == 1L) {
					menuList.clear();
					showMessage(false, "\u6211\u65B9\u884C\u52A8", 0xffffff, 0xffffff);
					for(int k = 0; k < enemyList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Player)enemyList.get(k);
						unit.mode = 0;
						unit.moving = false;
					}

					actionMode = 5;
					resetUnits(heroList);
					for(int k = 0; k < heroList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)heroList.get(k);
						// apply the next queued value of each status slot and drop it from the queue
						for(int slot = 0; slot < unit.frames.length; slot++)
							if(unit.frames[slot] != null) {
								int[][] frames = unit.frames;
								int remaining[] = null;
								if(unit.state != 8) {
									int length = unit.frames[slot].length;
									if(length > 0) {
										switch(slot) {
										case 0:
											setCounter(unit, unit.frames[slot][0]);
											addDamageNumber(unit, false, unit.healTotal, 1);
											break;

										case 1:
											setAttackRange(unit, unit.frames[slot][0]);
											addDamageNumber(unit, false, unit.restoreTotal, 2);
											break;

										case 2:
											unit.speedX = unit.frames[slot][0];
											break;

										case 3:
											unit.x_scale = unit.frames[slot][0];
											break;

										case 4:
											unit.dz = unit.frames[slot][0];
											break;
										}
										if(length > 1) {
											remaining = new int[length - 1];
											for(int n = 0; n < remaining.length; n++)
												remaining[n] = unit.frames[slot][n + 1];

										} else {
											switch(slot) {
											case 2:
												unit.speedX = 0;
												break;

											case 3:
												unit.x_scale = 0;
												break;

											case 4:
												unit.dz = 0;
												break;
											}
										}
									}
								}
								frames[slot] = remaining;
							}

						advanceActionState(unit);
					}

					// Scanning downward leaves selectedIdx at the lowest-indexed member not in
					// state 8 and not finished. If there is none, selectedIdx is unchanged.
					for(int k = heroList.getSize() - 1; k >= 0; k--) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)heroList.get(k);
						if(unit.state != 8 && !unit.moving)
							heroList.scratch3 = k;
					}
					break;
				}
				if(animTick == 3L) {
					for(int k = 0; k < enemyList.getSize(); k++) {
						com.game.battle.Player monster = (com.game.battle.Player)enemyList.get(k);
						// For a special unit above the level threshold, an attackCooldown of 0
						// posts a message and sets hurt. Otherwise a random skill id is stored in
						// defense. If the skill reaches one target, attackTimer gets a target index into
						// itemList for the message, else -1.
						if(monster.special && monster.world.unitId >= 3006) {
							if(monster.attackCooldown == 0) {
								menuList.clear();
								GameCore.talkScreen.openSingleLine(monster.world.getName() + "\u53D8\u6210\u4E86\u77F3\u50CF", 15, true);
								monster.hurt = true;
							} else {
								monster.world.skills.scratch3 = pickRandomIndex(monster.world.skills);
								monster.defense = ((int[])monster.world.skills.get(monster.world.skills.scratch3))[0];
								if(GameCore.actionTable.getRange(monster.defense) == 1) {
									monster.attackTimer = pickTargetIndex();
									menuList.clear();
									GameCore.talkScreen.openSingleLine(monster.world.getName() + "\u9762\u5411" + ((com.game.battle.Enemy)heroList.get(monster.attackTimer)).world.getName(), 15, true);
								} else {
									monster.attackTimer = -1;
								}
							}
						}
					}
					break;
				}
				// The turn begins in phase 1 with firstFrame true, which marks that phase 5 rather
				// than phase 6 led there.
				if(animTick > delay) {
					phase2 = 1;
					for(int k = 0; k < heroList.getSize(); k++) {
						com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
						member.moveMin = GameCore.attributeTable.getCost(member.world.pendingIds[0]);
					}

					firstFrame = true;
					animTick = 0L;
					menuList.clear();
				}
				break;
			}

			case 6: {
				int delay = 10;
				// The wait is 10 frames, or 20 if any enemyList unit has a deathDelay other than 7
				// or any building sits at x == -16.
				for(int k = 0; k < enemyList.getSize(); k++)
					if(((com.game.battle.Player)enemyList.get(k)).deathDelay != 7) {
						delay = 20;
						break;
					}

				for(int k = 0; k < effectList2.getSize(); k++)
					if(((com.game.battle.Building)effectList2.get(k)).x == -16) {
						delay = 20;
						break;
					}

				if(animTick == 1L) {
					menuList.clear();
					showMessage(false, "\u654C\u4EBA\u884C\u52A8", 0xffffff, 0xffffff);
					for(int k = 0; k < heroList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)heroList.get(k);
						if(unit.state != 8) {
							unit.moving = false;
							unit.mode = 0;
							actionMode = 5;
							heroList.scratch3 = 0;
						}
					}
					resetUnits(enemyList);
					// This loop reuses the method-level i, which is 0 on entry.
					for(; i < enemyList.getSize(); i++)
						advanceActionState((com.game.battle.Player)enemyList.get(i));
					break;
				}
				if(animTick > delay) {
					phase2 = 1;
					animTick = 0L;
					firstFrame = false;
				}
				break;
			}

			case 7:
				// Unlike phase 0, which passes 1, this transition passes 0 as its last argument.
				// Gray-scaling runs only in the last six frames. For example, with
				// transitionLength 16 it starts at game.frame 11.
				if(animTick == 1L)
					game.initTransition(screenHeight / 20, 0, 0, 0);
				if(game.chargeItem + 6 > game.chargeType)
					toGrayscale(10);
				break;

			default:
				break;
		}
		// Reached on every non-returning frame, including the early exits from inner switches by
		// break.
		updateFloatingTexts();
		animTick += 1L;
	}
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
			entity.originalSlot = entity.world.instanceId;
			if (entity.world.actionState == 2) {
				entity.deathDelay = 2;
			}
			entity.world.instanceId = i + 1;
			heroList.add(entity);
		}
		effectList2 = new ObjectList();
		enemyList = new ObjectList();
		for (int i = 0; i < enemies.getSize(); i++) {
			Player entity = new Player(((EnemyUnit) enemies.get(i)).animation.getSprites(),
					(EnemyUnit) enemies.get(i), this);
			entity.passive = ((EnemyUnit) enemies.get(i)).passive;
			entity.isEnemy = false;
			entity.originalSlot = entity.world.instanceId;
			entity.world.instanceId = i + 4;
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
			if (actor.active || actor.model.instanceId != unitId) {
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

    /**
     * Draws a whole frame into g and keeps g as animationData for the final fade. It returns right
     * after the dialog panel when battleActive is true and either dirty is set or changed is
     * clear, so nothing else is drawn or updated that frame.
     */
    public final void render(Graphics g) {
        animationData = g;

        if (game.battleActive
                && (game.dirty == true || game.changed == false)) {
            GameCore.scriptExecutor.updateShopWindow();
            if (game.showing) {
                game.updatePayWindow((240 - GameCore.panelWidth) / 2,
                        (320 - GameCore.panelHeight) / 2, GameCore.panelWidth,
                        GameCore.panelHeight, GameCore.chargeIndex);
            }
            return;
        }
        // Dead units are dropped before sorting and drawing, so the loops below only see live
        // entries.
        removeDeadUnits(effectList);
        // Screen shake
        if (!shakeActive) {
            if (comboCounter != 0) {
                int step = comboCounter;
                // Only magnitudes of 2 or more move, and they land on ±2 in one frame: 7 gives
                // step 5 and leaves 2, -5 leaves -2, while -2..2 stay unchanged.
                if (2 <= Math.abs(step) && Math.abs(step) > 0) {
                    if (step > 0) {
                        step -= 2;
                    } else {
                        step += 2;
                    }
                } else {
                    step = 0;
                }
                comboCounter -= step;
            }
        } else {
            // The frame count advances only in normal shakes; with anyActed the table index comes
            // from animTick instead.
            if (!anyActed) {
                waitCount++;
            }
            if (anyActed || waitLimit < nextStage) {
                byte offset;
                // The index counts down as the phase goes on, so the shake calms within each
                // phase. With shakeLength 10, frame 1 reads entry 9 (value 3) and frame 10 reads
                // entry 0 (value 0).
                int i2 = battleMode - waitCount;
                if (anyActed) {
                    i2 = (int) animTick;
                }
                byte[] offsetTable = BattleScene.offsetTable;
                if (anyActed) {
                    offset = offsetTable[
                            (i2 % 2) == 0 ? offsetTable.length - 2 : offsetTable.length - 1];
                } else if (i2 > offsetTable.length - 1) {
                    offset = offsetTable[
                            (i2 % 2) == 0 ? offsetTable.length - 2 : offsetTable.length - 1];
                } else {
                    // A negative index, when shakeFrame exceeds shakeLength, falls back to entry
                    // 0.
                    offset = offsetTable[i2 < 0 ? 0 : i2];
                }
                switch (shakeAxis) {
                    case 0:
                    case 1:
                        if (shakeAxis == 0) {
                            // Offsets are added to the running value, not assigned. The table
                            // holds ± pairs, so consecutive frames mostly cancel out.
                            comboCounter += offset;
                        } else {
                            pendingCount += offset;
                        }
                        break;
                    case 2:
                        comboCounter += offset;
                        // Mode 2 jitters x by frameDelay on alternate frames, on top of the
                        // vertical table offset.
                        if ((waitCount % 2) == 0) {
                            pendingCount -= flashColor;
                        } else {
                            pendingCount += flashColor;
                        }
                        break;
                    default:
                        break;
                }
                if (waitCount >= battleMode) {
                    waitCount = 0;
                    waitLimit++;
                }
            } else {
                shakeActive = false;
                waitLimit = 0;
                waitCount = 0;
            }
        }
        // A pending exit request recentres the background whatever the shake state is.
        if (game.showing) {
            pendingCount = 0;
            comboCounter = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On critFlag the whole screen is flashed white in place of the background.
        if (attackStarted) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            GameUtils.drawImage(g, battleBackground, pendingCount, comboCounter + 0);
        }
        // Dims the field with black at alpha 63 while the attack is under way.
        if (holdFlash2) {
            BattleScene.overlayColor = 0;
            BattleScene.alpha = 63;
            fillPattern(null, g, 0, 0, screenWidth, bottomY);
        }
        // Sort the effects by their baseline so lower ones are drawn on top
        ObjectList sorted = effectList;
        // Stable insertion sort, run in place on effectList every frame. An entry moves toward the
        // front while its key is strictly smaller, so equal keys keep their order. Nearly sorted
        // lists cost close to one pass.
        for (int i3 = 1; i3 < sorted.getSize(); i3++) {
            for (int j3 = i3; j3 > 0; j3--) {
                Actor a4 = (Actor) sorted.get(j3);
                Actor otherSprite = (Actor) sorted.get(j3 - 1);
                // The sort key is startY for actors that can jump and y for the others, so a
                // jumping actor sorts by where it took off, not by its height in the air.
                if ((a4.canJump && otherSprite.canJump
                                ? a4.startY < otherSprite.startY
                                : a4.canJump ? a4.startY < otherSprite.y
                                        : otherSprite.canJump ? a4.y
                                                < otherSprite.startY : a4.y < otherSprite.y)
                        != true) {
                    break;
                }
                Actor temp = (Actor) sorted.get(j3);
                sorted.set(j3, sorted.get(j3 - 1));
                sorted.set(j3 - 1, temp);
            }
        }

        for (int i4 = 0; i4 < effectList.getSize(); i4++) {
            int lx;
            Actor effect = (Actor) effectList.get(i4);
            // Actors with exactly this targetX, defense and frame get a banded column drawn before
            // their normal handling below.
            if (effect.targetX == 4 && effect.defense == 24 && effect.frame == 2) {
                // The column is 65 px wide until counter reaches 4, then 106. With wasMoving,
                // counter 5 gives width 106 + 40 = 146 and height 260 - 42 - 25 + 5 = 198.
                if (effect.counter < 4) {
                    lx = 65;
                } else {
                    lx = 106;
                }
                int ly2 = (bottomY - bubbleOffsetX) - 25;
                if (effect.wasMoving) {
                    lx += effect.counter << 3;
                    ly2 += effect.counter;
                }
                int lx2 = effect.x - (lx / 2);
                int ly3 = bubbleOffsetX;
                g.setClip(0, 0, screenWidth, screenHeight);
                // Six nested bands, each 4 px narrower on both sides and 2 px taller than the one
                // before. The starting colour flips with counter parity, which makes the column
                // flicker.
                for (int i5 = 0; i5 < gradientColors.length - 1; i5++) {
                    g.setColor(gradientColors[(effect.counter % 2) + i5]);
                    g.fillRect((i5 * 4) + lx2, ly3, lx - ((i5 << 2) << 1), (i5 << 1) + ly2 + 1);
                }
                // The sheet is fetched each frame this branch runs.
                Image image = GameUtils.loadImage("/hero/effe_(s)_004.png");
                // On odd ticks two 41x29 pieces are drawn at the column's edges; on even ticks
                // three 11x42 strips are drawn at each edge. The left pieces use transform 2 and
                // the right ones 0.
                if (animTick % 2 == 1) {
                    GameCore.drawImage(image, 60, 39, 41, 29, (lx2 - 8), ly3 + ly2 - 29 + 15, 2);
                    GameCore.drawImage(image, 60, 39, 41, 29, (lx2 + lx - 41) + 8, ly3 + ly2 - 29 + 15, 0);
                } else {
                    GameCore.drawImage(image, 101, 0, 11, 42, (lx2 + lx) - 11, ly3 + ly2 - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 42, 11, 42, (lx2 + lx) - 22, ly3 + ly2 - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 84, 11, 42, (lx2 + lx) - 33, ly3 + ly2 - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 0, 11, 42, lx2, ly3 + ly2 - 42 + 15, 2);
                    GameCore.drawImage(image, 101, 42, 11, 42, lx2 + 11, ly3 + ly2 - 42 + 15, 2);
                    GameCore.drawImage(image, 101, 84, 11, 42, lx2 + 22, ly3 + ly2 - 42 + 15, 2);
                }
            }
            // targetX works as a kind code. The negative codes listed below are Building entries
            // drawn as text, numbers or particles; any other value paints the actor and may add a
            // cursor.
            switch (effect.targetX) {
                case -18: {
                    Building iv = (Building) effectList.get(i4);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Draws a fixed label lineGap pixels above the entry in white.
                    g.drawString("\u95ea\u907f", iv.x, iv.y - iv.glowTimer, 20);
                    break;
                }
                case -14: {
                    Building iv = (Building) effectList.get(i4);
                    // Draws the value in shotX as a damage number above the entry, using its
                    // frame.
                    drawDamageText(g, iv.number, iv.x, iv.y - iv.glowTimer, 1, iv.frame);
                    break;
                }
                case -12: {
                    Building iv = (Building) effectList.get(i4);
                    if (iv != null) {
                        switch (iv.upgradeLevel) {
                            case 3:
                                // Upgrade level 3 entries drift only while enemies remain;
                                // otherwise they stay frozen in place and are not drawn here.
                                if (enemyList.getSize() > 0) {
                                    iv.counter += 2;
                                    if (!iv.upgrading) {
                                        iv.drawFrameFull(g, iv.x, iv.y, iv.animState, iv.getFrameIndex(), 0, iv.repairCount, 0, iv.buildTotal);
                                    }
                                    // The entry's own clearTimer holds its drift speed. It is
                                    // rolled once while still 0, and every outcome is non-zero, so
                                    // it is never rolled again.
                                    if (iv.clearTimer == 0 && !iv.upgrading) {
                                        // Buckets: below 10 gives -5, above 90 gives 5, 10-19 and
                                        // 30-39 give -3, 20-29 gives -6, 40-49 gives 3, 60-69
                                        // gives 4, and the rest give 6. For example, 55 gives 6.
                                        int ro2 = GameUtils.randomRange(0, 100);
                                        if (ro2 < 10) {
                                            iv.clearTimer = -5;
                                        } else if (ro2 > 90) {
                                            iv.clearTimer = 5;
                                        } else if (ro2 < 20) {
                                            iv.clearTimer = -3;
                                        } else if (ro2 < 30) {
                                            iv.clearTimer = -6;
                                        } else if (ro2 < 40) {
                                            iv.clearTimer = -3;
                                        } else if (ro2 < 50) {
                                            iv.clearTimer = 3;
                                        } else if (ro2 >= 60 && ro2 < 70) {
                                            iv.clearTimer = 4;
                                        } else {
                                            iv.clearTimer = 6;
                                        }
                                    }
                                    iv.x += iv.clearTimer;
                                    iv.y += iv.sparkTimer;
                                    // State 11 is set once the entry has drifted more than 18 px
                                    // from techLevel. For upgrading entries it is also set once
                                    // counter passes 15, which takes 8 frames at 2 per frame.
                                    if (Math.abs(iv.x - iv.techLevel) > 18) {
                                        iv.state = 11;
                                    }
                                    if (iv.upgrading && iv.counter > 15) {
                                        iv.state = 11;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case -11: {
                    Building iv = (Building) effectList.get(i4);
                    g.setColor(0xff0000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // A two-pixel red mark lineGap pixels above the entry.
                    g.drawLine(iv.x, iv.y - iv.glowTimer, iv.x + 1, iv.y - iv.glowTimer);
                    break;
                }
                default:
                    effect.paint(g);
                    // Inside this branch phase2 is 1, so the extra phase2 tests always pass and
                    // only firstFrame decides. The break at the end skips the phase2 2 block.
                    if (phase2 == 1) {
                        if (firstFrame && phase2 != 3 && phase2 != 4 && phase2 != 0) {
                            // Mode 1 puts arrows on flagged non-enemy actors when enemies exist.
                            // Mode 2 puts cursors on flagged enemies when heroes exist. Modes 5
                            // and 6 put a cursor on the hero at heroList.scratch3 while it is
                            // standing still.
                            switch (actionMode) {
                                case 1:
                                    if (enemyList.getSize() > 0
                                            && effect.selected
                                            && !effect.isEnemy) {
                                        drawSelectionArrow(g, effect);
                                    }
                                    break;
                                case 2:
                                    if (heroList.getSize() > 0
                                            && effect.selected
                                            && effect.isEnemy) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                case 5:
                                    if (effect == heroList.get(heroList.scratch3)
                                            && !effect.moving) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                case 6:
                                    if (heroList.getSize() > 0
                                            && !effect.moving
                                            && effect == heroList.get(heroList.scratch3)) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Phase 2 shows the same overlays as phase 1 without mode 6 and without the
                    // firstFrame check.
                    if (phase2 == 2) {
                        switch (actionMode) {
                            case 1:
                                if (enemyList.getSize() > 0
                                        && effect.selected
                                        && !effect.isEnemy) {
                                    drawSelectionArrow(g, effect);
                                }
                                break;
                            case 2:
                                if (heroList.getSize() > 0
                                        && effect.selected
                                        && effect.isEnemy) {
                                    drawCursor(g, effect);
                                }
                                break;
                            case 5:
                                if (effect == heroList.get(heroList.scratch3)
                                        && !effect.moving) {
                                    drawCursor(g, effect);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
        // Menu overlays: mode 0 shows the selected hero's skill cross, mode 4 the player's items,
        // mode 6 the selected hero's world units.
        if (firstFrame) {
            switch (actionMode) {
                case 0:
                    if (heroList.getSize() > 0) {
                        Enemy mousePoint =
                                (Enemy) heroList.get(heroList.scratch3);
                        if (mousePoint.mode == 0) {
                            // The anchor is the top centre of the hero's bounds; the five icons
                            // are placed around it.
                            int ox =
                                    mousePoint.x
                                            - (mousePoint.randomAnimDelay(0) / 2);
                            int oy =
                                    mousePoint.y
                                            - mousePoint.randomAnimOffset(0);
                            // The icons spread out as counter rises: 4 px apart, then a turned
                            // 6/10 px layout, then the full 18 px cross. The break leaves the
                            // whole mode 0 case.
                            if (mousePoint.counter >= 1 && mousePoint.counter < 2) {
                                drawSkillIcon(g, bottomLayer, ox - 4, oy - 4, 2, false);
                                drawSkillIcon(g, bottomLayer, ox + 4, oy - 4, 1, false);
                                drawSkillIcon(g, bottomLayer, ox + 4, oy + 4, 4, false);
                                drawSkillIcon(g, bottomLayer, ox - 4, oy + 4, 3, false);
                                drawSkillIcon(g, bottomLayer, ox, oy, 0, false);
                                break;
                            } else if (mousePoint.counter >= 2 && mousePoint.counter < 3) {
                                drawSkillIcon(g, bottomLayer, ox - 10, oy + 6, 1, false);
                                drawSkillIcon(g, bottomLayer, ox - 6, oy - 10, 3, false);
                                drawSkillIcon(g, bottomLayer, ox + 10, oy - 6, 2, false);
                                drawSkillIcon(g, bottomLayer, ox + 6, oy + 10, 4, false);
                                drawSkillIcon(g, bottomLayer, ox, oy, 0, false);
                                break;
                            } else if (mousePoint.counter >= 3) {
                                drawSkillIcon(g, bottomLayer, ox, oy - 18, 2, false);
                                drawSkillIcon(g, bottomLayer, ox - 18, oy, 3, false);
                                drawSkillIcon(g, bottomLayer, ox + 18, oy, 1, false);
                                drawSkillIcon(g, bottomLayer, ox, oy + 18, 4, false);
                                drawSkillIcon(g, bottomLayer, ox, oy, 0, false);
                                Image otherIV;
                                // The highlight uses overlayImage only when needsRedraw is set,
                                // shadowColor differs from maxHp and overlayImage exists;
                                // otherwise the normal sprite is used.
                                if (needsRedraw && mousePoint.shadowColor != mousePoint.menuIndex) {
                                    if (currentLayer != null) {
                                        otherIV = currentLayer;
                                    } else {
                                        otherIV = bottomLayer;
                                    }
                                } else {
                                    otherIV = bottomLayer;
                                }
                                // maxHp picks which of the five cross slots is highlighted: 0
                                // centre, 1 right, 2 up, 3 left, 4 down. These match the icon
                                // indexes drawn above.
                                switch (mousePoint.menuIndex) {
                                    case 0:
                                        drawSkillIcon(g, otherIV, ox, oy, 0, true);
                                        break;
                                    case 1:
                                        drawSkillIcon(g, otherIV, ox + 18, oy, 1, true);
                                        break;
                                    case 2:
                                        drawSkillIcon(g, otherIV, ox, oy - 18, 2, true);
                                        break;
                                    case 3:
                                        drawSkillIcon(g, otherIV, ox - 18, oy, 3, true);
                                        break;
                                    case 4:
                                        drawSkillIcon(g, otherIV, ox, oy + 18, 4, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    drawCommandMenu(GameCore.playerItems, g);
                    break;
                case 6:
                    drawCommandMenu(((Enemy) heroList.get(heroList.scratch3)).world.skills, g);
                    break;
                default:
                    break;
            }
        }
        // Unit status panels at the bottom of the screen
        int ly3 = screenHeight - battleBackground.getHeight();
        drawFrame(g, 1, screenHeight - ly3,
                (screenWidth - 3), (ly3 - 2));
        int lx3 = 0;
        // Three card slots. The selected slot takes 5/9 of the inner width and the others 2/9,
        // which adds up to the full width; at 240 px that is 125, 50 and 50 plus 2 px gaps.
        for (int ld = 0; ld < 3; ld++) {
            int ldX = lx3 + 5;
            int ldY = screenHeight - ly3 + 4;
            int ldW = (screenWidth - 14);
            int ldH = (ly3 - 9);
            if (!needsRedraw) {
                if (ld >= heroList.getSize()) {
                    // Slots with no hero get an empty card drawn with null.
                    drawStatusCard(g, ldX, ldY, (ldW << 1) / 9, ldH, null, false);
                } else {
                    Enemy mousePoint =
                            (Enemy) heroList.get(ld);
                    if (ld == heroList.scratch3) {
                        drawStatusCard(g, ldX, ldY, (ldW * 5) / 9, ldH, mousePoint, true);
                    } else {
                        drawStatusCard(g, ldX, ldY, (ldW << 1) / 9, ldH, mousePoint, false);
                    }
                }
            }
            // The x position advances even while needsRedraw hides the cards, so the layout does
            // not move when they return.
            lx3 = ld == heroList.scratch3 ? lx3 + ((((screenWidth - 14) * 5) / 9) + 2)
                    : lx3 + ((((screenWidth - 14) << 1) / 9) + 2);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Phase 3 darkens the area above the message box at alpha 85; the clip limits it to the
        // screen.
        if (phase2 == 3) {
            BattleScene.overlayColor = 0;
            BattleScene.alpha = 85;
            fillPattern(null, g, 0, 0, screenWidth, roundCounter + bubbleOffsetX);
        }
        int drawX = screenWidth / 2;
        int drawY = (bubbleOffsetX + boardOffsetY) / 2;
        ObjectList msgList;
        // While clearTimer runs the box shows dialogBox; otherwise it shows menuList.
        if (countdown > 0) {
            msgList = dialogBox;
        } else {
            msgList = menuList;
        }
        // When the count reaches 1, dialogBox is emptied and clearTimer goes to 0, so the next
        // frame falls back to menuList.
        if (countdown > 1) {
            countdown--;
        } else if (countdown == 1) {
            dialogBox.clear();
            countdown = 0;
        }
        // The box is 5/6 of the screen wide (200 px at 240) and grows in height with
        // lastTurnIndex.
        int letterBoxHeight = (bubbleOffsetX + bubbleIndex) - 4;
        int letterBoxWidth = (screenWidth * 5) / 6;
        drawEntryPanel(g, drawX - (letterBoxWidth / 2),
                drawY - (letterBoxHeight / 2), letterBoxWidth, letterBoxHeight, 16753461,
                12539458, null);
        g.setClip(drawX - (letterBoxWidth / 2),
                drawY - (letterBoxHeight / 2), letterBoxWidth, letterBoxHeight);
        g.setColor(0);
        if (phase2 == 3) {
            // Phase 3 stacks the entries vertically around the box centre, one lineHeight apart.
            int listHeight = msgList.getSize() * lineHeight;
            int listTop = ((drawY - 4) + lineHeight) - (listHeight / 2);
            for (int row = 0; row < msgList.getSize(); row++) {
                Building instrClip =
                        (Building) msgList.get(row);
                int entryX = (screenWidth / 2) - (instrClip.startY / 2);
                // Entries are drawn only once the box has fully opened
                if (bubbleIndex
                        < (lineHeight * msgList.getSize()) + 60 - bubbleOffsetX) {
                    break;
                }
                // Entry kinds: 0 outlined text, 1 a sprite region, 2 a number, 3 the shared bottom
                // text panel drawn with an outline.
                switch (instrClip.targetX) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        GameCore.drawShadowText(instrClip.name, entryX,
                                ((lineHeight * row) + listTop) + 1, 68, 9518848,
                                instrClip.speedX);
                        break;
                    case 1:
                        GameUtils.drawImageClipped(g,
                                instrClip.img, entryX,
                                (lineHeight * row) + listTop
                                        - (instrClip.startY / 2),
                                instrClip.x, instrClip.y, instrClip.startX,
                                instrClip.startY);
                        break;
                    case 2:
                        drawDamageText(g, instrClip.x, entryX - 7,
                                ((lineHeight * row) + listTop) - (lineHeight / 2) - 2,
                                0, 0);
                        break;
                    // Eight dark copies offset by one pixel and then a white copy in the middle
                    // draw the outline; the panel's own colour is put back afterwards.
                    case 3: {
                        int clr = GameCore.textPanelBottom.color;
                        GameCore.textPanelBottom.color = 9518848;
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, listTop - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, listTop - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (listTop - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (listTop + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (listTop - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (listTop - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (listTop + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (listTop + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = 16777215;
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, listTop - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = clr;
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // Otherwise the entries sit in one row. Each takes healTimer plus 4 px, and the row is
            // centred: widths 30 and 50 give 88 and a start x of 76.
            int listWidth = 0;
            for (int k = 0; k < msgList.getSize(); k++) {
                listWidth += ((Actor) msgList.get(k)).width + 4;
            }
            int rowX = (screenWidth - listWidth) / 2;
            int rowY = (bubbleOffsetX + bubbleIndex) / 2;
            int advance = 0;
            for (int col = 0; col < msgList.getSize(); col++) {
                Building instrClip =
                        (Building) msgList.get(col);
                switch (instrClip.targetX) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Text blinks: ticks 6-9 of every 10 use attackDamage as the colour, and
                        // ticks 0-5 use rangeBonus.
                        if (animTick % 10 > 5) {
                            g.setColor(instrClip.speedX);
                        } else {
                            g.setColor(instrClip.dz);
                        }
                        g.drawString(instrClip.name, rowX + advance,
                                (rowY - (lineHeight / 2)) + 2, 20);
                        break;
                    case 1:
                        GameUtils.drawImageClipped(g,
                                instrClip.img, rowX + advance,
                                rowY - (instrClip.startY / 2), instrClip.x, instrClip.y,
                                instrClip.startX, instrClip.startY);
                        break;
                    case 2:
                        drawDamageText(g, instrClip.x, rowX + advance, rowY - (instrClip.y / 2), 0, 0);
                        break;
                    case 3: {
                        int clr = GameCore.textPanelBottom.color;
                        GameCore.textPanelBottom.color = 9518848;
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, rowY - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, rowY - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (rowY - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (rowY + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (rowY - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (rowY - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (rowY + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (rowY + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = 16777215;
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, rowY - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = clr;
                        break;
                    }
                    default:
                        break;
                }
                advance += instrClip.width + 4;
            }
        }
        // Open the message box step by step
        if (phase2 == 3) {
            // Target height is the menu lines plus 60. boardOffsetY first steps 0, 80, 160, 240,
            // then clamps at 278. After that lastTurnIndex grows by 40 up to the target minus 42:
            // with 3 lines of 16 px it goes 40, then 66.
            int i11 = (lineHeight * menuList.getSize()) + 60;
            // Sets the darkened area for the next frame to the full screen height plus the band
            // top; the clip trims it.
            roundCounter = screenHeight;
            if (boardOffsetY + 80 < screenHeight - bubbleOffsetX) {
                boardOffsetY += 80;
            } else {
                boardOffsetY = screenHeight - bubbleOffsetX;
                if (bubbleIndex + 40 < i11 - bubbleOffsetX) {
                    bubbleIndex += 40;
                } else {
                    bubbleIndex = i11 - bubbleOffsetX;
                }
            }
        }
        // Flash alpha follows the pre-decrement count (6 and 3 give 127, 5 and 4 give 63, 2 and 1
        // give 255). At 4 the alpha becomes 63, the count drops to 3, and a solid white fill is
        // drawn instead.
        if (clearTimer > 0) {
            BattleScene.overlayColor = roundCount;
            switch (clearTimer) {
                case 1:
                    BattleScene.alpha = 255;
                    break;
                case 2:
                    BattleScene.alpha = 255;
                    break;
                case 3:
                    BattleScene.alpha = 127;
                    break;
                case 4:
                    BattleScene.alpha = 63;
                    break;
                case 5:
                    BattleScene.alpha = 63;
                    break;
                case 6:
                    BattleScene.alpha = 127;
                    break;
                default:
                    break;
            }
            // Without holdFlash the count drops every frame and fadePixels is left alone.
            if (!hasMoved) {
                clearTimer--;
            } else if ((animTick % 2) == 0) {
                clearTimer--;
                fadePixels = null;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (clearTimer == 3) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, bottomY);
            } else {
                fillPattern(null, g, 0, 0, screenWidth, bottomY);
            }
        }
        // A one-frame white fill over the field band between bubbleOffsetX and bottomY.
        if (actionLocked) {
            g.setClip(0, bubbleOffsetX, screenWidth, bottomY - bubbleOffsetX);
            g.setColor(0xffffff);
            g.fillRect(0, bubbleOffsetX, screenWidth, bottomY - bubbleOffsetX);
            actionLocked = false;
        }
        g.setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Fades from black on even ticks with alpha 255 / (20 / countdown): 5 gives 63, 4 gives
        // 51, 2 gives 25, 1 gives 12. At 0 it uses 51 and then stops.
        if (holdFlash) {
            BattleScene.overlayColor = 0;
            if ((animTick % 2) == 0) {
                fadePixels = null;
                BattleScene.alpha =
                        255 / (lineGap != 0
                                ? 20 / lineGap
                                : 5);
                if (lineGap > 0) {
                    lineGap--;
                } else {
                    holdFlash = false;
                }
            }
            // animationData is the g passed to this call, so the fade covers the full screen of
            // this frame.
            fillPattern(null, animationData, 0, 0, screenWidth, screenHeight);
        }
        // The dialog panel is drawn last so it sits above every overlay.
        if (game.battleActive) {
            GameCore.scriptExecutor.updateShopWindow();
        }
        if (game.showing) {
            game.updatePayWindow((240 - GameCore.panelWidth) / 2,
                    (320 - GameCore.panelHeight) / 2, GameCore.panelWidth,
                    GameCore.panelHeight, GameCore.chargeIndex);
        }
        // dirty is cleared only after a frame in which the dialog or exit panel was drawn with
        // changed set.
        if ((game.battleActive || game.showing)
                && game.dirty == true && game.changed == true) {
            game.dirty = false;
        }
    }

    /**
     * Starts the action of the first actor in effectList whose model id equals attackerId. It
     * stores damageType in the actor's attackPower, queues a damage number, and sets state 6. Any
     * non-zero attackX sets flipped, but effects are spawned only for 1 to 5. If no actor matches,
     * only needsRedraw changes. After a match, cursor is 2 and the method returns at once.
     */
    public final void beginAction(int attackerId, int damageType, int attackX) {
        needsRedraw = true;
        for (int i = 0; i < effectList.getSize(); i++) {
            Actor ground = (Actor) effectList.get(i);
            if (ground.model.instanceId != attackerId) {
                continue;
            }
            ground.counter = 0;
            ground.attackPower = damageType;
            // The flag passed is true for heroes and false for enemies.
            addDamageNumber(ground, !ground.isEnemy, damageType, 0);
            ground.setState(6);
            if (attackX != 0) {
                ground.flipped = true;
                switch (attackX) {
                    case 1:
                        spawnEffect(1, ground);
                        break;
                    case 2:
                        spawnEffect(2, ground);
                        break;
                    case 3:
                        spawnEffect(3, ground);
                        break;
                    case 4:
                        spawnEffect(4, ground);
                        break;
                    case 5:
                        spawnEffect(5, ground);
                        break;
                    default:
                        break;
                }
            }
            cursor = 2;
            // counter is reset again last, so the action starts at 0 even if the calls above
            // changed it.
            ground.counter = 0;
            return;
        }
    }
    /**
     * The loop finds the executor by itemId and sets flag2 on every inactive actor matching
     * targetId; one actor can be both.
     */
    public final void activateItem(int itemId, int targetId, int actionType) {
        Actor executor = null;
        for (int i = 0; i < effectList.getSize(); i++) {
            Actor actor = (Actor) effectList.get(i);
            if (!actor.active) {
                if (actor.model.instanceId == itemId) {
                    // a second matching actor cancels the whole activation
                    if (executor != null) return;

                    if (actor.isEnemy) {
                        critFlag = true;
                        heroList.scratch3 = heroList.indexOf(actor);
                    } else {
                        critFlag = false;
                        enemyList.scratch3 = enemyList.indexOf(actor);
                    }

                    executor = actor;
                }

                if (actor.model.instanceId == targetId) actor.selected = true;
            }
        }
        // Runs only when exactly one inactive actor matched itemId; mode and counter are written
        // after setAction returns, so these values are the ones left.
        if (executor != null) {
            menuList.clear();
            setAction(executor, actionType);
            executor.mode = 3;
            executor.counter = 0;
            cursor = 1;
        }
    }

    public final void showPanel(int slotIndex, int itemId, int customSkinId) throws IOException {
        // Any value outside 0 to 4 returns before any state changes.
        if (customSkinId < 0 || customSkinId > 4) return;

        // Every hero with a matching model id is reset, and the last match decides selectedIndex;
        // with no match, the rest of the method still runs.
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.model.instanceId == itemId) {
                heroList.scratch3 = heroList.indexOf(hero);

                hero.menuIndex = 0;
                hero.shadowColor = customSkinId;
                hero.counter = 0;
                hero.moving = false;
                hero.mode = 0;
            }
        }
        needsRedraw = true;
        // The image is loaded again on each call; an IOException here leaves the heroes already
        // changed but actionMode and cursor untouched.
        PngImage uiImage = new PngImage("/ui.png", (byte) 1);
        uiImage.toGrayscale(2);
        currentLayer = uiImage.toImage();
        actionMode = 0;
        cursor = 3;
        showScore(slotIndex);
    }

    public final void setSlotState(int slotIndex, int itemId, int targetIndex) {
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.world.instanceId == itemId) {
                // A negative targetIndex is not rejected, and heroes changed earlier in the loop
                // stay changed after this return.
                if (targetIndex >= hero.world.skills.getSize()) return;

                heroList.scratch3 = heroList.indexOf(hero);

                hero.shadowColor = targetIndex;
                hero.counter = 0;
                hero.moving = false;
                hero.mode = 0;
                hero.world.skills.scratch3 = 0;
            }
        }
        needsRedraw = true;
        actionMode = 6;
        cursor = 3;
        showScore(slotIndex);
        // If no hero matched, this uses whichever hero was selected before the call.
        resetWindow(((Enemy) heroList.get(heroList.scratch3)).world.skills, 5);
    }

    public final void selectOption(int panelSlot, int heroId, int option) {
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);

            if (hero.world.instanceId == heroId) {
                hero.shadowColor = -1;
                // entries are int arrays whose first element is the option id
                for (int j = 0; j < GameCore.playerItems.getSize(); j++) {
                    // The last matching entry wins: with first elements 7, 3, 7 and option 7,
                    // shadowColor becomes 2.
                    if (((int[]) GameCore.playerItems.get(j))[0] == option) hero.shadowColor = j;
                }
                // With no matching entry, the hero keeps shadowColor -1 and nothing further
                // changes.
                if (hero.shadowColor == -1) return;
                heroList.scratch3 = heroList.indexOf(hero);

                hero.counter = 0;
                hero.moving = false;
                hero.mode = 0;
                GameCore.playerItems.scratch3 = 0;
                break;
            }
        }
        needsRedraw = true;
        actionMode = 4;
        cursor = 3;
        showScore(panelSlot);
        resetWindow(GameCore.playerItems, 5);
    }

    public final void toGrayscale(int nextState) {
        // The state switch is made before releaseResources is called.
        paused = true;
        holdFlash2 = false;
        animTick = 0L;
        GameCore.gameState = nextState;
        releaseResources();
    }

    public final void updateSelection(int menuIndex, int targetId) {
        heroList.scratch3 = pickTargetIndex();
        Enemy currentHero = (Enemy) heroList.get(heroList.scratch3);
        needsRedraw = true;

        // -1 targets every enemy, -2 targets every hero, anything else a single actor id
        if (targetId == -1) {
            selectTargets(enemyList.getSize(), enemyList);
            // range records how many targets were passed to selectTargets, here the whole enemy
            // list.
            currentHero.range = enemyList.getSize();
            actionMode = 1;
            enemyList.scratch3 = 0;
        } else if (targetId != -2) {
            for (int i = 0; i < effectList.getSize(); i++) {
                Actor actor = (Actor) effectList.get(i);
                if (!actor.active && actor.model.instanceId == targetId) {
                    if (actor.isEnemy) {
                        actionMode = 2;
                        currentHero.range = 1;
                        // shadowColor holds the target's index in the list it was found in.
                        currentHero.shadowColor = heroList.indexOf(actor);
                        selectTargets(currentHero.range, heroList);
                    } else {
                        actionMode = 1;
                        enemyList.scratch3 = 0;
                        currentHero.range = 1;
                        currentHero.shadowColor = enemyList.indexOf(actor);
                        selectTargets(currentHero.range, enemyList);
                    }
                    break;
                }
            }
        } else {
            selectTargets(heroList.getSize(), heroList);
            currentHero.range = heroList.getSize();
            actionMode = 2;
        }

        cursor = 3;
        showScore(menuIndex);
    }
}
