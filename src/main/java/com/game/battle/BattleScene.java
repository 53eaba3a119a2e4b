/*
 * Runs one side-scrolling battle: static fields hold the shared battle state, and instance fields
 * hold the layout, sprites and the unit lists for one scene. Helpers queue banners and guide text or
 * skill popups through queueMessage and compute combat modifiers (rollStagger, getAdvantage).
 * spawnStatusEffect creates status effects and registers them in both effects and the static
 * drawList. updateSupportSkill is called once per frame for the acting unit: it counts frames, changes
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
	public static int shakeOffsetY;
	public static int shakeOffsetX;
	public static int[] fadePixels;
	public static boolean battleOver;
	private static int shakePhases;
	private static int shakeJitterX;
	private static int shakeLength;
	private static boolean shakeActive;
	private static int shakeAxis;
	public static boolean escaped;
	private static ObjectList drawList;
	public static ObjectList messageList;
	private static ObjectList dialogBox;
	private static int patternWidth;
	private static int flashColor;
	public static boolean battleWon;
	private static Image shadowImage;
	private static boolean endlessShake;
	private static int shakeFrame;
	private static int shakePhase;
	private static Image buffImage;
	public static Image stateImage;
	public static long animTick;
	/**
	 * Screen size in pixels; showGuideText lays out its dialog to this width and 10 pixels less than
	 * this height.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static int alpha = 0xbf;
	public static int overlayColor = 0xffffff;
	public static int liftHeight = 20;
	private static byte[] shakeTable = {
		0, 0, -1, 1, -2, 2, -2, 2, -3, 3, -4, 4, -4, 4, -4, 4, -4, 4
	};
	public int goldReward;
	public Image numberImage;
	private int flashTimer;
	private ObjectList itemDrops;
	private boolean scriptedIsHero;
	public boolean finished;
	private int dialogTimer;
	private int stepCount;
	private boolean whiteOut;
	private int selectedIndex;
	private SkillTable skillTable;
	private ObjectList heroList;
	private ObjectList enemyList;
	private Image battleBackground;
	private Image faceImage;
	private boolean fieldFlash;
	private Image greyUiImage;
	private Image uiImage;
	public Image buttonSheet;
	private ObjectList effects;
	private Sprite hitSparkSprite;
	private Sprite magicHitSprite;
	private Sprite effectSprite;
	private Sprite recoverSprite;
	private Sprite statusSprite;
	private Sprite skillEffectSprite;
	private Graphics renderGraphics;
	private int exitFadeTimer;
	private boolean dimField;
	private String[] enemyNames;
	public int battlePhase;
	private int scriptStep;
	public boolean scripted = false;
	public boolean runScript = false;
	/**
	 * Read when the scene is constructed, so GameCore.font must already be set before new
	 * BattleScene is called.
	 */
	private int lineHeight = GameCore.font.getHeight();
	/**
	 * Instance fields are initialised in declaration order, so fieldWidth, groundTop and bottomY must
	 * stay above heroSlots and enemySlots; if they were moved below, those tables would be
	 * computed from zeros.
	 */
	private int fieldWidth = 240;
	private int boardOffsetX = 0;
	private int boxOffsetY = 0;
	private int dimHeight = 0;
	private int fieldTop = 42;
	private int boxExtraHeight = 0;
	private int groundTop = 118;
	private int bottomY = 260;
	/**
	 * Row i holds i+1 x,y pairs, for a group of one, two or three units. With fieldWidth 240,
	 * groundTop 118 and bottomY 260, row 0 works out to x = 240*5/6-5 = 195 and y = (118+260)>>1
	 * plus 10 = 199.
	 */
	private int[][] heroSlots = {
		{
			((fieldWidth * 5) / 6 - 5), ((groundTop + bottomY) >> 1) + 10
		}, {
			((fieldWidth * 5) / 6 - 5), groundTop + ((bottomY - groundTop) / 3) + 7,
			((fieldWidth * 6) / 7 + 5), groundTop + (((bottomY - groundTop) * 3) / 4) + 10
		}, {
			((fieldWidth * 5) / 6 - 5), groundTop + ((bottomY - groundTop) / 4) + 13,
			((fieldWidth * 7) / 8), ((groundTop + bottomY) >> 1) + 13,
			((fieldWidth * 5) / 6 - 5), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
		}
	};
	/**
	 * Same layout as heroSlots, but with up to five rows, and the last two rows each hold four
	 * pairs. Row 0 works out to x = 240/5+5 = 53 and y = 199.
	 */
	private int[][] enemySlots = { {
		((fieldWidth / 5) + 5), ((groundTop + bottomY) >> 1) + 10
	}, {
		((fieldWidth / 5) + 4), groundTop + ((bottomY - groundTop) / 3) + 13,
		((fieldWidth / 5) + 10), groundTop + (((bottomY - groundTop) * 3) / 4) + 13
	}, {
		((fieldWidth / 5) + 10), groundTop + ((bottomY - groundTop) / 4) + 13,
		((fieldWidth / 5) - 8), ((groundTop + bottomY) >> 1) + 10,
		((fieldWidth / 5) + 10), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
	}, {
		((fieldWidth / 6) + 20), groundTop + ((bottomY - groundTop) / 4) + 13,
		((fieldWidth / 6) - 8), (groundTop + bottomY) >> 1,
		((fieldWidth / 6) + 20), ((groundTop + bottomY) >> 1) + 20,
		((fieldWidth / 6) - 5), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
	}, {
		((fieldWidth / 6) - 8), groundTop + ((bottomY - groundTop) / 4) + 13,
		((fieldWidth / 6) + 24), ((groundTop + bottomY) >> 1) - 4,
		((fieldWidth / 6) + 14), ((groundTop + bottomY) >> 1) + 24,
		((fieldWidth / 6) - 5), groundTop + (((bottomY - groundTop) * 7) / 8) + 5
	} };
	private boolean slowFlash = false;
	private boolean exitFading = false;
	private boolean heroTurn = true;
	private int actionMode = 5;
	private boolean menuOpen = true;
	private int[] gradientColors = { 9703432, 13115399, 16081163, 16618283, 16768561, 16774986, 16777116 };
	private short[] sweepPositions = { 191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223,
	                             169, 181, 209, 232
	                           };
	private short[] burstPositions = { 181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253 };
	private short[] areaPositions = { 76, 167, 21, 177, 79, 197, 28, 213, 80, 227, 41, 249, 69, 164, 76, 167 };
	private GameCore game;

	public BattleScene(GameCore game) {
		this.game = game;
	}

	private void showNumber(int number) {
		queueMessage(false, "\u738b\u5a55", 2, buttonSheet,
		             16, number, 10, 0, 0, 0, 0);
	}

	/**
	 * Clears any open menu before showing the guide text, so menu entries do not stay on screen under
	 * the dialog.
	 */
	private void showGuideText(int sectionId) {
		messageList.clear();
		// Appending the section id to an empty string only converts the int to text;
		// loadWithArg appends it to the tag name to pick the section.
		GameCore.textPanelBottom.loadWithArg(GameCore.dialogTextPath, 3, (new StringBuffer()).append(sectionId).append(
		                                 "").toString());
		GameCore.textPanelBottom.wrapText(GameCore.font, 4, screenWidth, screenHeight - 10);
		queueMessage(false, null, 3, null, 0, 0, 0, 0, 0, 0xffffff, 268435455);
	}

	/**
	 * Skill ids 1 to 5 pick rows CLOSE_ROW to CLOSE_ROW+4 of buttonFrames; for example, id 3 uses
	 * row CLOSE_ROW+2. Each row passes column 2 first, then columns 0 to 3 in order. Any other id
	 * falls back to a plain text message.
	 */
	private void showElementIcon(int element) {
		switch (element) {
		case 1:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.tierBadgeRow][2], GameCore.cellRects[GameCore.tierBadgeRow][0], GameCore.cellRects[GameCore.tierBadgeRow][1], GameCore.cellRects[GameCore.tierBadgeRow][2], GameCore.cellRects[GameCore.tierBadgeRow][3], 0, 0);
			break;

		case 2:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.tierBadgeRow + 1][2], GameCore.cellRects[GameCore.tierBadgeRow + 1][0], GameCore.cellRects[GameCore.tierBadgeRow + 1][1], GameCore.cellRects[GameCore.tierBadgeRow + 1][2], GameCore.cellRects[GameCore.tierBadgeRow + 1][3], 0, 0);
			break;

		case 3:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.tierBadgeRow + 2][2], GameCore.cellRects[GameCore.tierBadgeRow + 2][0], GameCore.cellRects[GameCore.tierBadgeRow + 2][1], GameCore.cellRects[GameCore.tierBadgeRow + 2][2], GameCore.cellRects[GameCore.tierBadgeRow + 2][3], 0, 0);
			break;

		case 4:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.tierBadgeRow + 3][2], GameCore.cellRects[GameCore.tierBadgeRow + 3][0], GameCore.cellRects[GameCore.tierBadgeRow + 3][1], GameCore.cellRects[GameCore.tierBadgeRow + 3][2], GameCore.cellRects[GameCore.tierBadgeRow + 3][3], 0, 0);
			break;

		case 5:
			queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.tierBadgeRow + 4][2], GameCore.cellRects[GameCore.tierBadgeRow + 4][0], GameCore.cellRects[GameCore.tierBadgeRow + 4][1], GameCore.cellRects[GameCore.tierBadgeRow + 4][2], GameCore.cellRects[GameCore.tierBadgeRow + 4][3], 0, 0);
			break;

		default:
			showMessage(false, "???", 0, 0);
			break;
		}
	}

	/**
	 * Returns true as soon as the static drawList holds an inactive unit in state 8 whose stats
	 * slot equals col. An empty list returns false. Every entry is cast to Actor, so the list must
	 * hold only Actor objects.
	 */
	public static boolean isUnitDown(int unitId) {
		boolean occupied = false;
		for (int i = 0; i < drawList.getSize(); i++) {
			Actor unit = (Actor) drawList.get(i);
			if (!unit.isEffect && unit.stats.instanceId == unitId && unit.state == 8) {
				occupied = true;
				break;
			}
		}
		return occupied;
	}

	/**
	 * Returns a percentage factor: 50 when the defender is defending, and otherwise 150 if the
	 * defender ends up staggered or 100 if not. The defending branch clears staggered. The other branch
	 * only ever sets it to true, so a stun left from an earlier call also gives 150.
	 */
	private static int rollStagger(Actor attacker, Actor defender) {
		int factor = 50;
		if (defender.defending) {
			defender.staggered = false;
		} else {
			// The chance is attacker attack times 5, divided by defender attack, capped at 50
			// percent. For example, attack 20 against 10 gives 100/10 = 10. The defender's
			// attack must not be zero, because Java integer division by zero throws.
			if (GameUtils.randomRange(0, 100) < Math.min((attacker.stats.attack * 5) / defender.stats.attack, 50)) {
				defender.staggered = true;
			}
			factor = defender.staggered ? 150 : 100;
		}
		return factor;
	}

	/**
	 * Returns a damage percentage. A typeId of 3005 overrides the element rules: 120 when the
	 * attacker has it, 85 when only the defender has it. Otherwise elements form a cycle, 1 over
	 * 2, 2 over 5, 5 over 3, 3 over 4 and 4 over 1. The stronger side gets 120, the reverse
	 * pairing gets 85, and any other pairing or unknown element gets 100.
	 */
	private int getAdvantage(Actor attacker, Actor defender, boolean useTier) {
		int advantage = 120;
		if (attacker.stats.unitId == 3005) {
			advantage = 120;
		} else if (defender.stats.unitId == 3005) {
			advantage = 85;
		} else {
			// With useTier the attacker's element comes from the item tier of attacker.defense;
			// otherwise it comes from stats. For example, element 3 against a defender of
			// element 4 keeps 120.
			int attackerTier = useTier ? GameCore.actionTable.getTier(attacker.skillId) : attacker.stats.getLevel();
			switch (attackerTier) {
			case 1:
				if (defender.stats.getLevel() != 2) {
					advantage = defender.stats.getLevel() == 4 ? 85 : 100;
				}
				break;
			case 2:
				if (defender.stats.getLevel() != 5) {
					advantage = defender.stats.getLevel() == 1 ? 85 : 100;
				}
				break;
			case 3:
				if (defender.stats.getLevel() != 4) {
					advantage = defender.stats.getLevel() == 5 ? 85 : 100;
				}
				break;
			case 4:
				if (defender.stats.getLevel() != 1) {
					advantage = defender.stats.getLevel() == 3 ? 85 : 100;
				}
				break;
			case 5:
				if (defender.stats.getLevel() != 3) {
					advantage = defender.stats.getLevel() == 2 ? 85 : 100;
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
	 * Reinitialises the static battle counters; the shake starts running, with shakePhases at 1.
	 */
	private static void startShake(int axis, int phaseCount, int phaseLength, boolean continuous) {
		shakeOffsetY = 0;
		shakeActive = true;
		shakeLength = phaseLength;
		shakeFrame = 0;
		animTick = 0L;
		endlessShake = continuous;
		shakeAxis = 0;
		shakePhases = 1;
	}

	/**
	 * Statuses 1 to 5 create an effect with animation 4, 1, 0, 2 or 3, and stage equal to the status;
	 * any other status creates nothing and returns early. The effect is added to effects, and
	 * also to drawList so that it is drawn and updated with the units.
	 */
	private void spawnStatusEffect(int statusId, Actor attacker) {
		Building effect = null;
		switch (statusId) {
		case 1:
			effect = new Building(statusSprite);
			effect.setPlayMode((byte) 0);
			effect.entryKind = -16;
			effect.changeSequence(4, (byte) 0);
			effect.stage = 1;
			effect.x = attacker.startX;
			// Starts at the attacker's body centre: lifted by liftHeight when passive is set, then by
			// half the current frame height. For example, y 200 with passive and a 40-pixel frame
			// gives 200-20-20 = 160.
			effect.y = (attacker.y - (attacker.passive ? liftHeight : 0)) - attacker.getFrameHeight(attacker.getSequenceId()) / 2;
			break;

		case 2:
			effect = new Building(statusSprite);
			effect.setPlayMode((byte) 0);
			effect.entryKind = -16;
			effect.changeSequence(1, (byte) 0);
			effect.stage = 2;
			effect.x = attacker.startX;
			effect.y = (attacker.y - (attacker.passive ? liftHeight : 0)) - attacker.getFrameHeight(attacker.getSequenceId()) / 2;
			break;

		case 3:
			effect = new Building(statusSprite);
			effect.setPlayMode((byte) 0);
			effect.entryKind = -16;
			effect.changeSequence(0, (byte) 0);
			effect.stage = 3;
			effect.x = attacker.startX;
			effect.y = (attacker.y - (attacker.passive ? liftHeight : 0)) - attacker.getFrameHeight(attacker.getSequenceId()) / 2;
			break;

		case 4:
			effect = new Building(statusSprite);
			effect.setPlayMode((byte) 0);
			effect.entryKind = -16;
			effect.changeSequence(2, (byte) 0);
			effect.stage = 4;
			effect.x = attacker.startX;
			effect.y = (attacker.y - (attacker.passive ? liftHeight : 0)) - attacker.getFrameHeight(attacker.getSequenceId()) / 2;
			break;

		case 5:
			effect = new Building(statusSprite);
			effect.setPlayMode((byte) 0);
			effect.entryKind = -16;
			effect.changeSequence(3, (byte) 2);
			effect.stage = 5;
			effect.x = attacker.startX;
			effect.y = (attacker.y - (attacker.passive ? liftHeight : 0)) - attacker.getFrameHeight(attacker.getSequenceId()) / 2;
			// Only row 5 also switches the attacker to state 6, and only row 5 uses animation
			// direction 2.
			attacker.setState(6);
			break;
		}
		if (effect == null) {
			return;
		}
		effect.entryKind = -16;
		// Records the attacker's index in drawList; updateSupportSkill only lets an effect hit the
		// target whose list index equals this value.
		effect.unitIndex = drawList.indexOf(attacker);
		effect.startX = attacker.startX;
		effect.startY = attacker.startY;
		effect.sortByStartY = true;
		effect.lifetime = 10;
		effects.add(effect);
		drawList.add(effect);
	}

	/**
	 * Appends every unit of unitList to the static drawList in order, and removes nothing from
	 * either list.
	 */
	private static void addUnitsToDrawList(ObjectList unitList) {
		int i = 0;
		do {
			if (i >= unitList.getSize()) {
				break;
			}
			Actor unit = (Actor) unitList.get(i);
			drawList.add(unit);
			i++;
		} while (true);
	}

	/**
	 * Advances the acting unit by one frame. At frame 6 it sets the unit's state; after that it
	 * resolves hits from its active effects; and once the effect is done it hands the turn on. The
	 * caller must call it every frame, because every timing step depends on unit.counter.
	 */
	private void updateSupportSkill(ObjectList targetList, Actor unit) {
		// Captures usingItem on entry, because the reset at the end clears unit.usingItem on the same
		// frame.
		boolean spawned = unit.usingItem;
		unit.counter++;
		showActionName(unit);

		// Frame 6 happens exactly once per action, so an item is used up only once even though the
		// method runs every frame.
		if (unit.counter == 6) {
			unit.setState(4);
			unit.setPlayMode((byte) 1);

			if (unit.isHero && spawned) {
				int[] item = (int[]) GameCore.playerItems.get(GameCore.playerItems.cursor);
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
			if (unit.getBoxCount() > 0 && !unit.wasAttacking) {
				for (int j = 0; j < targetList.getSize(); j++) {
					Actor other = (Actor) targetList.get(j);
					if (other.selected) {
						addHitEffect(other, j, unit, 0);
						unit.wasAttacking = true;
					}
				}
			}

			for (int k = 0; k < effects.getSize(); k++) {
				Building effect = (Building) effects.get(k);
				// Only effects whose entryKind is -13 are advanced and checked for hits here.
				if (effect.entryKind == -13) {
					effect.counter++;

					for (int m = 0; m < targetList.getSize(); m++) {
						Actor target = (Actor) targetList.get(m);
						// A hit needs the target to be flagged, to have the index the effect
						// recorded, to overlap the effect, and to be on a new animation frame of
						// the effect.
						if (!target.selected || effect.unitIndex != m || effect.lastHitFrame == effect.getFrameIndex() || !collides(effect, target)) {
							continue;
						}
						// Storing the frame index means each animation frame of an effect applies
						// its skill at most once, even when the two sprites overlap for several
						// game frames.
						effect.lastHitFrame = effect.getFrameIndex();
						// Targets in state 8 are skipped, except for an item-using unit with skillId
						// 15 or a non-item unit with skillId 19.
						if (unit.usingItem && unit.skillId == 15 || target.state != 8 || unit.skillId == 19 && !unit.usingItem) {
							int specialResult = 0;
							if (spawned) {
								int skillId = unit.skillId;
								if (skillId == 22) { //Escape
									battlePhase = 4;
									messageList.clear();
									animTick = 0L;
									escaped = true;
									GameCore.talkScreen.openSingleLine("逃跑了", 10, true);
									// Every hero in state 8 is reset to state 0, with its hero
									// statusFlag set to 1.
									for (int n = 0; n < heroList.getSize(); n++) {
										Enemy other = (Enemy) heroList.get(n);
										if (other.state == 8) {
											other.hero.statusFlag = 1;
											other.setState(0);
										}
									}
								} else if (skillId == 23) {
									for (int n = 0; n < enemyList.getSize(); n++) {
										Player other = (Player) enemyList.get(n);
										// The pendingDamage check means each enemy is marked only
										// once, even though this branch runs on every hit frame.
										if (other.stats.unitId <= 3000 && other.pendingDamage == 0) {
											other.pendingDamage = 9999;
											addDamageNumber(other, true, other.pendingDamage, 0);
											addSparkEffect(other, true);
											other.doubleExp = true;
										}
									}
								} else if (skillId == 24) {
									// Adds to the bonus on every hit frame, so a longer overlap
									// builds a larger attackMod.
									target.attackMod += unit.getAttack() * 9;
									target.charged = true;
								} else {
									ObjectList effects = skillTable.getEffects(skillId);
									int skillEffect = skillTable.getCure(skillId);
									// Slot 8 returns a state-8 target to state 0. Slots 1 to 5 set
									// status to 7 only when it equals the slot number, and
									// slot 6 sets it to 7 whatever its value.
									if (skillEffect == 8) {
										if (target.state == 8) {
											target.setState(0);
											target.stats.statusFlag = 1;
										}
									} else {
										switch (skillEffect) {
										case 1:
											if (target.status == 1) { target.status = 7; }
											break;
										case 2:
											if (target.status == 2) { target.status = 7; }
											break;
										case 3:
											if (target.status == 3) { target.status = 7; }
											break;
										case 4:
											if (target.status == 4) { target.status = 7; }
											break;
										case 5:
											if (target.status == 5) { target.status = 7; }
											break;
										case 6:
											target.status = 7;
											break;
										}
									}

									// The item-using path applies stat entries only to targets that
									// are not in state 8. Entry[0] chooses the stat; entry[1] of 0
									// takes entry[2] as a percentage of the target's stat, and
									// otherwise entry[2] is used as a flat amount.
									if (target.state != 8) {
										for (int d = 0; d < effects.getSize(); d++) {
											int[] effectEntry = (int[]) effects.get(d);
											switch (effectEntry[0]) {
											case 1:
												if (effectEntry[1] == 0) {
													setHeal(target, percentOf(target.stats.getMaxHp(), effectEntry[2]));
													specialResult = target.healTotal;
												} else {
													setHeal(target, effectEntry[2]);
													specialResult = target.healTotal;
												}
												break;

											case 3:
												if (effectEntry[1] == 0) {
													// The percentage form for type 3 applies only to
													// enemy targets, because the maximum comes from
													// Enemy.hero.
													if (target.isHero) {
														setRestore(target, percentOf(((Enemy) target).hero.getMpLimit(), effectEntry[2]));
														specialResult = target.restoreTotal;
													}
												} else {
													setRestore(target, effectEntry[2]);
													specialResult = target.restoreTotal;
												}
												break;

											case 5:
												target.attackMod = percentOf(target.stats.getAttack(), effectEntry[2]);
												// falls through: type 5 also sets the magicMod value
											case 6:
												target.magicMod = percentOf(target.stats.getMagic(), effectEntry[2]);
												break;

											case 7:
												target.defenseMod = percentOf(target.stats.getAttack(), effectEntry[2]);
												break;
											}

											// Entries lasting more than one turn pass a base read
											// from Enemy.hero to setLastingEffect. The cast means
											// the target must be an Enemy here, or Java throws
											// ClassCastException.
											if (effectEntry[3] > 1) {
												switch (effectEntry[0]) {
												case 1:
													setLastingEffect(true, effectEntry, 1, target,
													                 percentOf(((Enemy) target).hero.getMaxHp(), effectEntry[2]));
													break;
												case 3:
													setLastingEffect(true, effectEntry, 3, target,
													                 percentOf(((Enemy) target).hero.getMpLimit(), effectEntry[2]));
													break;
												case 5:
													setLastingEffect(true, effectEntry, 5, target,
													                 percentOf(((Enemy) target).hero.getAttack(), effectEntry[2]));
													setLastingEffect(true, effectEntry, 6, target,
													                 percentOf(((Enemy) target).hero.getMagic(), effectEntry[2]));
													break;
												case 7:
													setLastingEffect(true, effectEntry, 7, target,
													                 percentOf(((Enemy) target).hero.getAttack(), effectEntry[2]));
													break;
												}
											}

											// For typeId 3001 this overrides specialResult and the
											// move speed for every entry, whatever the entry's
											// type.
											if (unit.stats.unitId == 3001) {
												specialResult = percentOf(unit.stats.rank, 30);
												setHeal(target, specialResult);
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
								// The non-item path uses the caster's selected skill level to
								// build its effects and its cost from itemNames.
								int skillIdx = unit.skillId;
								int playerLevel = ((int[]) unit.stats.skills.get(unit.stats.skills.cursor))[1];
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
										target.stats.statusFlag = 1;
									}
								} else {
									switch (skillEffect) {
									case 1:
										if (target.status == 1) { target.status = 7; }
										break;
									case 2:
										if (target.status == 2) { target.status = 7; }
										break;
									case 3:
										if (target.status == 3) { target.status = 7; }
										break;
									case 4:
										if (target.status == 4) { target.status = 7; }
										break;
									case 5:
										if (target.status == 5) { target.status = 7; }
										break;
									case 6:
										target.status = 7;
										break;
									}
								}

								// Unlike the item-using path, this loop has no state-8 check and
								// handles only type 1 entries. entry[1] of 0 takes the base from
								// the target's life, and otherwise from unit.getMagicPower().
								// entry[3] of 1 hits once, while longer entries are also scaled by
								// entry[5] and passed to setLastingEffect.
								for (int d = 0; d < effects.getSize(); d++) {
									int[] effectEntry = (int[]) effects.get(d);
									switch (effectEntry[0]) {
									case 1:
										if (effectEntry[1] == 0) {
											if (effectEntry[3] == 1) {
												setHeal(target, percentOf(target.stats.getMaxHp(), effectEntry[2]));
												specialResult = target.healTotal;
												if (unit.isHero) {
													((Enemy) unit).hero.addSkillProgress(((Enemy) unit).hero.skills.cursor, target.healTotal / 10);
												}
											} else {
												setHeal(target, percentOf(percentOf(target.stats.getMaxHp(), effectEntry[2]), effectEntry[5]));
												specialResult = target.healTotal;
												setLastingEffect(true, effectEntry, 1, target, percentOf(((Enemy) target).hero.getMaxHp(), effectEntry[2]));
												if (unit.isHero) {
													((Enemy) unit).hero.addSkillProgress(((Enemy) unit).hero.skills.cursor, target.healTotal / 10);
												}
											}
										} else if (effectEntry[3] == 1) {
											int baseSpeed = unit.getMagicPower();
											if (unit.charged) {
												// While the caster is charged, the base is cut by
												// integer division; for example, 95 becomes 9.
												baseSpeed /= 10;
											}
											setHeal(target, percentOf(baseSpeed, effectEntry[2]));
											specialResult = target.healTotal;
											if (unit.isHero) {
												((Enemy) unit).hero.addSkillProgress(((Enemy) unit).hero.skills.cursor, percentOf(target.stats.getMaxHp(), effectEntry[2]) / 10);
											}
										} else {
											int baseSpeed = unit.getMagicPower();
											if (unit.charged) {
												baseSpeed /= 10;
											}
											setHeal(target, percentOf(percentOf(baseSpeed, effectEntry[2]), effectEntry[5]));
											specialResult = target.healTotal;
											setLastingEffect(true, effectEntry, 1, target, percentOf(unit.getMagicPower(), effectEntry[2]));
											if (unit.isHero) {
												((Enemy) unit).hero.addSkillProgress(((Enemy) unit).hero.skills.cursor, target.healTotal / 10);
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

					// Ending the effect sets effectDone, which the reset below needs before it can
					// run.
					if (effect.isFinished()) {
						effect.setState(11);
						unit.effectDone = true;
					}
				}
			}
		}

		// The reset needs more than 15 frames and a finished effect. It returns the unit to state
		// 0, puts it back in position and clears the attack counts on both sides.
		if (unit.counter > 15 && unit.effectDone) {
			unit.lastHitFrame = 0;
			unit.setState(0);
			resetPosition(unit);
			resetAttackCounts(heroList);
			resetAttackCounts(enemyList);

			// An item-using unit using skill 24 gets mode 0 and keeps its finished flag clear, and
			// consumeAction is not called for it. Every other unit is advanced.
			if (unit.skillId == 24 && unit.usingItem) {
				unit.mode = 0;
			} else {
				unit.mode = 1;
			}

			unit.counter = 0;
			actionMode = 5;
			if (unit.skillId != 24 || !unit.usingItem) {
				consumeAction(unit);
			} else {
				unit.acted = false;
			}
			// Cleared only after the checks above, which still read unit.usingItem for this action.
			unit.usingItem = false;
			messageList.clear();
			if (scripted) {
				scriptStep = 0;
			}
		}
	}

	/**
	 * Keys are ignored until unit.step reaches 20, and only commandType 2 and 3 react to them.
	 * Moving the selection clears messageList, which lets the description block below run again,
	 * because that block only fires while messageList is empty.
	 */
	private void handleListInput(ObjectList list, Enemy unit, KeyInput keys) {
		if (unit.counter >= 20) {
			switch (unit.menuIndex) {
				case 2:
				case 3:
					// Resets the unit's step to 0 and actionMode to 0, so the menu is laid out
					// from step 0 again; nothing else is undone.
					if (keys.isPressed(8192)) {
						if (!scripted) {
							unit.counter = 0;
							actionMode = 0;
							messageList.clear();
						}
						return;
					}
					if (keys.isPressed(131328)) {
						advanceWindow(list, true);
						if (!scripted) {
							messageList.clear();
						}
						break;
					}
					if (keys.isPressed(16388)) {
						moveSelectionUp(list, true);
						if (!scripted) {
							messageList.clear();
						}
						break;
					}
					// Confirm does nothing on an empty list. The id is the first int of the
					// selected entry.
					if (keys.isPressed(262176)) {
						if (list.getSize() > 0) {
							int id = ((int[]) list.get(list.cursor))[0];
							if (scripted) {
								if (list.cursor == unit.scriptedChoice) {
									scriptStep = 0;
								}
								return;
							}
							if (actionMode == 6) {
								chooseSkill(unit, id);
							} else if (actionMode == 4) {
								chooseItem(unit, id);
							}
							// scripted is checked again after the use call; messageList is cleared
							// only while it is still false.
							if (!scripted) {
								messageList.clear();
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
			if (messageList.getSize() <= 0) {
				// The item description follows GameCore.playerItems's own cursor, not the list
				// passed in, so the two selections must stay in step.
				if (unit.menuIndex == 3) {
					if (GameCore.playerItems.getSize() > 0) {
						showMessage(false, SkillTable.getDescription(((int[]) GameCore.playerItems.get(GameCore.playerItems.cursor))[0]), 16777215, 16777215);
					} else {
						showMessage(false, "\u65e0\u53ef\u7528\u9053\u5177", 16777215, 16777215);
					}
				} else if (unit.menuIndex == 2) {
					// A skill's element icon is queued each time its description is shown.
					if (unit.hero.skills.getSize() > 0) {
						int skillId = ((int[]) unit.hero.skills.get(unit.hero.skills.cursor))[0];
						showElementIcon(GameCore.actionTable.getTier(skillId));
						showMessage(false, GameCore.actionTable.getDescription(skillId), 16777215, 16777215);
					} else {
						showMessage(false, "\u65e0\u53ef\u7528\u6280\u80fd", 16777215, 16777215);
					}
				}
			}
		}
	}

	/**
	 * Lays out a window of five rows (windowSize = 5). The width is seven repeats of one glyph plus
	 * 10, and the height is eight text lines. Because step is raised to at least 20 first, the
	 * full-size frame and the list body are always drawn on this call. Example with lineHeight 16:
	 * fullHeight 128, top = 160 - 64 = 96, innerHeight 116, rowHeight 23.
	 */
	private void drawListWindow(ObjectList list, Graphics g) {
		list.windowSize = 5;
		int fullWidth = GameCore.font.stringWidth("\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5\u65e5") + 10;
		int fullHeight = lineHeight * 8;
		Enemy unit = (Enemy) heroList.get(heroList.cursor);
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
			GameCore.drawScrollBar(list, g, innerX + innerWidth - 9, innerY, 9, innerHeight - 1, list.windowStart, list.windowEnd, list.windowSize, 11224357, 16774566);
			// Five row backgrounds are drawn even when the list holds fewer entries.
			for (int row = 0; row < 5; row++) {
				drawBevel(g, innerX, innerY + innerHeight / 5 * row, innerWidth - 11, innerHeight / 5 - 1 - 1, 16764270, 6890006);
			}
			int rowHeight = innerHeight / 5;
			for (int index = list.windowStart; index <= list.windowEnd; index++) {
				if (index == list.cursor) {
					drawBevel(g, innerX, innerY + (index - list.windowStart) * rowHeight, innerWidth - 11, rowHeight - 1 - 1, 16774566, 6890006);
				}
				int textColor;
				if (scripted) {
					if (index != unit.scriptedChoice) {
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
				int rowY = innerY + (index - list.windowStart) * rowHeight;
				int clipWidth = innerWidth - 9;
				int cellHeight = rowHeight - 1;
				int highlighted;
				if (index == list.cursor) {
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
				drawNumber(g, amount, rightX - numberWidth, rowY + (cellHeight - 10) / 2, 0, 0);
			}
		}
	}

	/**
	 * Wraps from the first entry to the last and scrolls the window one row when the selection
	 * leaves its top. Example: with 8 entries, a window of 5 and selection 0, the selection
	 * becomes 7, windowEnd becomes 7 and windowStart becomes 3. An empty list is left untouched.
	 */
	private static void moveSelectionUp(ObjectList list, boolean wrap) {
		if (list.getSize() > 0) {
			list.cursor = --list.cursor < 0 ? list.getSize() - 1 : list.cursor;
			if (list.cursor == list.getSize() - 1) {
				list.windowEnd = list.getSize() - 1;
				list.windowStart = list.windowEnd - list.windowSize + 1 > 0 ? list.windowEnd - list.windowSize + 1 : 0;
			} else if (list.cursor < list.windowStart) {
				list.windowStart--;
				list.windowEnd--;
			}
		}
	}

	/**
	 * Acts only when step equals 1, so calling it on every tick spawns one effect. The unit is
	 * nudged 10 px in the direction it faces. The effect sits half a frame height above the unit
	 * and a further liftHeight higher when the unit is raised. It is tagged with effectId -100.
	 */
	private void showActionName(Actor unit) {
		if (unit.counter == 1) {
			if (unit.isHero) {
				unit.x -= 10;
			} else {
				unit.x += 10;
			}
			Building effect = new Building(skillEffectSprite, unit.x, unit.y + 1, (byte) 0);
			effect.y = unit.y - unit.getFrameHeight(unit.getSequenceId()) / 2 - (unit.passive ? liftHeight : 0);
			effect.sortByStartY = true;
			effect.setPlayMode((byte) 2);
			effect.changeSequence(0, (byte) 2);
			effect.effectId = -100;
			if (!unit.usingItem) {
				int skillId = unit.skillId;
				showElementIcon(GameCore.actionTable.getTier(skillId));
				showMessage(false, GameCore.actionTable.getName(skillId), 16777215, 16777215);
			} else {
				showMessage(false, SkillTable.getName(unit.skillId), 16777215, 16777215);
			}
			effects.add(effect);
			drawList.add(effect);
		}
	}

	/**
	 * Keeps counterStart equal to the value the counter was set to.
	 */
	private static void setHeal(Actor unit, int amount) {
		unit.healTotal = amount;
		unit.healRemaining = unit.healTotal;
	}

	/**
	 * The frame depends on effectId: 3 uses frame 0, lifted half the unit's frame height and drawn
	 * as an overlay; 30 uses frame 1; 4 uses frame 3; any other id keeps frame 0. These effects
	 * carry entryKind -17.
	 */
	void addStatusEffect(Actor unit, int targetIndex, int effectId) {
		Building effect = new Building(recoverSprite, unit.x, unit.y + 1, (byte) 0);
		effect.setPlayMode((byte) 2);
		effect.changeSequence(0, (byte) 2);
		effect.effectId = effectId;
		effect.unitIndex = targetIndex;
		effect.entryKind = -17;
		if (effectId == 3) {
			effect.changeSequence(0, (byte) 2);
			effect.y -= unit.getFrameHeight(unit.getSequenceId()) / 2;
			effect.sortByStartY = true;
		} else if (effectId == 30) {
			effect.changeSequence(1, (byte) 2);
		} else if (effectId == 4) {
			effect.changeSequence(3, (byte) 2);
		}
		effect.velocityX = 0;
		effect.velocityY = 0;
		effects.add(effect);
		drawList.add(effect);
	}

	/**
	 * Uses itemSprite when the attacker is using an item or its skill has type 5, and statusSprite
	 * otherwise. The effect carries the attacker's skillId and entryKind -13, with no delay.
	 */
	private void addHitEffect(Actor target, int targetIndex, Actor attacker, int frame) {
		Building effect;
		if (attacker.usingItem) {
			effect = new Building(statusSprite, target.x, target.y + 1, (byte) 0);
		} else if (GameCore.actionTable.getTarget(attacker.skillId) == 5) {
			effect = new Building(statusSprite, target.x, target.y + 1, (byte) 0);
		} else {
			effect = new Building(recoverSprite, target.x, target.y + 1, (byte) 0);
		}
		effect.setPlayMode((byte) 2);
		effect.changeSequence(frame, (byte) 2);
		effect.effectId = attacker.skillId;
		effect.unitIndex = targetIndex;
		effect.entryKind = -13;
		effect.delay = 0;
		effect.velocityX = 0;
		effect.velocityY = 0;
		effects.add(effect);
		drawList.add(effect);
	}

	/**
	 * Shows a damage number, a spark and action 6 without computing damage or changing
	 * the pending damage; applyHit uses this path while scripted is set.
	 */
	private void showDamage(Actor unit, int damage, boolean fromLeft, boolean critical) {
		unit.counter = 0;
		addDamageNumber(unit, fromLeft, damage, 0);
		addSparkEffect(unit, critical);
		unit.setState(6);
	}

	/**
	 * Only skillId 18 produces anything, in four stages chosen by stage. Stages 0 and 1 start
	 * from the attacker, and stages 2 and 3 start from the given x and y and are aimed at target.
	 * All stages carry entryKind -15.
	 */
	private void addProjectile(Actor attacker, Actor target, Sprite sprite, int stage, int x, int y, int targetHeight, boolean arcing, boolean lastHit) {
		switch (attacker.skillId) {
			case 18:
				switch (stage) {
					case 0:
						{
							Building effect = new Building(sprite, attacker.x, attacker.y + 1, (byte) 0);
							effect.baseY = attacker.startY + 1;
							effect.sortByStartY = true;
							effect.effectId = attacker.skillId;
							effect.unitIndex = heroList.indexOf(attacker);
							effect.entryKind = -15;
							effect.setPlayMode((byte) 2);
							effect.changeSequence(0, (byte) 2);
							effect.stage = stage;
							effects.add(effect);
							drawList.add(effect);
							break;
						}
					case 1:
						{
							Building effect = new Building(sprite, attacker.x + 8, attacker.y - attacker.getFrameHeight(attacker.standFrame), (byte) 0);
							effect.groundX = attacker.x + 8;
							effect.baseY = attacker.startY + 1;
							effect.sortByStartY = true;
							effect.upgrading = true;
							effect.landingY = fieldTop + effect.getFrameHeight(3) / 2;
							effect.setPlayMode((byte) 0);
							effect.effectId = attacker.skillId;
							effect.unitIndex = heroList.indexOf(attacker);
							effect.changeSequence(1, (byte) 0);
							effect.entryKind = -15;
							// Rises toward targetHeight in about ten steps. Example: with y 200
							// and targetHeight 60, velocityY is -14.
							effect.velocityY = -(effect.y - effect.landingY) / 10;
							effect.stage = stage;
							effects.add(effect);
							drawList.add(effect);
							break;
						}
					case 2:
						{
							Building effect = new Building(sprite, x, y, (byte) 0);
							effect.groundX = target.startX;
							effect.baseY = attacker.startY + 1;
							effect.lastHit = lastHit;
							effect.upgrading = arcing;
							effect.effectId = attacker.skillId;
							effect.unitIndex = heroList.indexOf(target);
							effect.setPlayMode((byte) 3);
							if (attacker.isHero) {
								effect.changeSequence(4, (byte) 3);
							} else {
								effect.changeSequence(10, (byte) 3);
							}
							effect.entryKind = -15;
							effect.stage = stage;
							if (attacker.isHero) {
								// Fixed horizontal speed of 42 toward the facing side.
								effect.velocityX = -42;
							} else {
								effect.velocityX = 42;
							}
							effect.landingY = targetHeight;
							// Vertical speed scaled so the shot reaches the target height when it reaches the target
							effect.velocityY = Math.abs(effect.velocityX) * Math.abs(y - (target.startY - targetHeight)) * 100 / Math.abs(x - target.startX) / 100;
							effect.sortByStartY = true;
							effects.add(effect);
							drawList.add(effect);
							break;
						}
					case 3:
						{
							Building effect = new Building(sprite, x, y, (byte) 0);
							effect.baseY = y;
							effect.lastHit = lastHit;
							effect.effectId = attacker.skillId;
							effect.unitIndex = heroList.indexOf(target);
							effect.setPlayMode((byte) 2);
							effect.changeSequence(5, (byte) 2);
							effect.upgrading = arcing;
							effect.entryKind = -15;
							effect.stage = stage;
							effects.add(effect);
							drawList.add(effect);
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
	 * (pendingDamage); otherwise the hit only accumulates in deferredDamage. Example: deferred 30 plus a
	 * settling hit of 12 adds 42 and resets deferred to 0.
	 */
	private void applyHit(Actor attacker, Actor target, boolean critical, boolean settle) {
		if (scripted) {
			showDamage(target, target.scriptedDamage, true, critical);
		} else {
			int damage = calcDamage(attacker, target);
			target.counter = 0;
			if (settle) {
				target.pendingDamage += target.deferredDamage;
				target.deferredDamage = 0;
				target.pendingDamage += damage;
			} else {
				target.deferredDamage += damage;
			}
			addDamageNumber(target, true, damage, 0);
			addSparkEffect(target, critical);
			// For skillId 6, the target plays action 6 only once hitsTaken reaches hitCount - 1;
			// with hitCount 3 that happens at hitsTaken 2.
			if (attacker.skillId == 6) {
				if (target.hitsTaken >= attacker.hitCount - 1) {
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
			int left = unit.x - unit.getFrameWidth(unit.getSequenceId()) / 4;
			int sparkX = GameUtils.randomRange(0, unit.getFrameWidth(unit.getSequenceId()) / 2) + left;
			int sparkY = unit.y - GameUtils.randomRange(0, unit.getFrameHeight(unit.getSequenceId()) / 2);
			effect = new Building(magicHitSprite, sparkX, sparkY, (byte) 0);
			effect.baseY = unit.startY + 1;
			if (unit.passive) {
				effect.y -= liftHeight;
			}
			effect.sortByStartY = true;
		} else {
			int left = unit.x - unit.getFrameWidth(unit.getSequenceId()) / 4;
			int sparkX = GameUtils.randomRange(0, unit.getFrameWidth(unit.getSequenceId()) / 2) + left;
			int sparkY = unit.y - GameUtils.randomRange(0, unit.getFrameHeight(unit.getSequenceId()) / 2);
			effect = new Building(hitSparkSprite, sparkX, sparkY, (byte) 0);
			effect.baseY = unit.startY + 1;
			if (unit.passive) {
				effect.y -= liftHeight;
			}
			effect.sortByStartY = true;
		}
		effect.setPlayMode((byte) 2);
		effect.changeSequence(0, (byte) 2);
		effect.entryKind = -10;
		effects.add(effect);
		drawList.add(effect);
	}

	/**
	 * Each row lifts the number 14 px higher. riseHeight is half the height of frame 0.
	 */
	private void addDamageNumber(Actor unit, boolean fromLeft, int value, int row) {
		int direction = 1;
		Building effect = new Building(null, unit.x, bottomY + 1, (byte) 0);
		effect.number = value;
		effect.y = unit.y + 1 - row * 14;
		effect.sortByStartY = true;
		effect.riseHeight = unit.getFrameHeight(0) / 2;
		// Drift is random and sideways only when the new effect's bounces flag is set and row is
		// 0, going left when fromLeft is set. Otherwise the number moves straight up by 12.
		if (effect.built && row == 0) {
			effect.startVelocityX = (fromLeft ? -1 : direction) * GameUtils.randomRange(3, 5);
			effect.startVelocityY = GameUtils.randomRange(5, 8) * -1;
		} else {
			effect.startVelocityX = 0;
			effect.startVelocityY = -12;
		}
		effect.entryKind = -14;
		effect.frame = row;
		effect.counter = 0;
		effects.add(effect);
		drawList.add(effect);
	}


    // Advances the attacker's current action by one frame.
    private void updateAction(Player attacker) {
        // Each case is a timeline over attacker.counter, which rises by one per call; steps fire on
        // exact tick values, and the action ends only when a tick threshold and an animation or
        // finished condition both hold. Every completion sets counter to 0, mode to 1 and
        // acted, so calling again with the same kind would start the timeline from the
        // beginning. Unknown kind values fall to default and do nothing.
        switch (attacker.kind) {
            // Normal attack on the one Enemy at targetList.selectedIndex: a dodge roll on
            // the first call, effect and banner at tick 3, evade test at 4, strike animation from
            // 6, contact hits after that, and cleanup at ticks 19 and 20.
            case 1:
                {
                    Enemy target = (Enemy) heroList.get(heroList.cursor);
                    // The roll runs while tick is still 0, so only on the first call of the
                    // action. dodgeChance is compared with GameUtils.randomRange(0, 100); a
                    // dodgeChance of 30 sets dodged whenever the random value is below 30. Stance
                    // 3 then always clears it.
                    if (attacker.counter == 0 && !scripted) {
                        if (GameUtils.randomRange(0, 100) < dodgeChance(attacker, target)) {
                            target.dodged = true;
                        } else {
                            target.dodged = false;
                        }
                        if (target.status == 3) {
                            target.dodged = false;
                        }
                    }
                    // Half the target's first frame width when dodging, else 0; a 48-pixel frame
                    // gives 24, added to target.posX on each dodged contact.
                    int dodgeShift = target.dodged ? target.getFrameWidth(0) / 2 : 0;
                    attacker.counter++;
                    // Tick 3 fixes maxHits at 1, so the normal attack deals damage at most once;
                    // the attacker is nudged 2 px right before the effect and banner start.
                    if (attacker.counter == 3) {
                        resetAttackCounts(heroList);
                        attacker.hitCount = 1;
                        attacker.x += 2;
                        messageList.clear();
                        showElementIcon(attacker.stats.getLevel());
                        showMessage(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215);
                        break;
                    }
                    if (attacker.counter == 4) {
                        // alignToAnchor runs only when resetIfDefeated returns false; either way the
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
                        // scores once. A dodging target is pushed by dodgeShift and moved 2 up,
                        // and spawnDodgeLabel runs in place of damage. Otherwise performHit runs
                        // while hitsTaken is below maxHits, and hitsTaken counts every contact,
                        // even past the cap.
                        if (attacker.lastHitFrame != attacker.getFrameIndex() && collides(attacker, target)) {
                            attacker.lastHitFrame = attacker.getFrameIndex();
                            if (target.dodged) {
                                target.x = dodgeShift + target.x;
                                target.y -= 2;
                                spawnDodgeLabel(target);
                            } else {
                                if (target.hitsTaken < attacker.hitCount) {
                                    performHit(attacker, target, false);
                                }
                                target.hitsTaken++;
                            }
                        }
                        // Cleanup waits until the strike animation has finished and tick is at
                        // least 18; tick 19 restores both poses and steps the attacker 2 px, and
                        // tick 20 puts it back at startX with its state, animation set and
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
                                attacker.lastHitFrame = 0;
                                // stage 1 and actionDone tell the caller the action is over; tick
                                // 0 makes a repeat of this action roll again on its first call.
                                attacker.mode = 1;
                                attacker.counter = 0;
                                attacker.setState(0);
                                attacker.acted = true;
                                if (scripted) {
                                    scriptStep = 0;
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
                    if (attacker.skillId == 31) {
                        endFrame = 31;
                    } else {
                        endFrame = 21;
                    }
                    Enemy target = null;
                    // The loop leaves target at the last selected Enemy and points
                    // selectedIndex at it; if nothing is selected, target stays null.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        if (((Enemy) heroList.get(i)).selected) {
                            heroList.cursor = i;
                            target = (Enemy) heroList.get(i);
                        }
                    }
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 announces the skill, refreshes targets and steps back 2 px; skills 25
                    // and 22 also set skillActive, which is cleared at endFrame + 1.
                    if (attacker.counter == 6) {
                        attacker.lastHitFrame = 0;
                        loadSkillSprite(false, attacker);
                        resetAttackCounts(heroList);
                        attacker.x -= 2;
                        if (attacker.skillId != 25 && attacker.skillId != 22) {
                            break;
                        }
                        dimField = true;
                        break;
                    }
                    if (attacker.counter == 7) {
                        // Tick 7 checks the chosen target and calls alignToAnchor only if it is
                        // not defeated.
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
                        int currentSkill = attacker.skillId;
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(3);
                        attacker.x += 4;
                        break;
                    }
                    // From tick 10 on, castType 0 hits the target by the attacker's own contact,
                    // while castType 1 hits through effects created by addStatusEffect.
                    if (attacker.counter > 9) {
                        if (attacker.castType == 0) {
                            // A contact below the maxHits cap deals damage and counts a hit; skill
                            // 22 also starts a shake when none is running. The attacker keeps
                            // drifting left 2 px per tick until hasArrived() is true.
                            if (collides(attacker, target) && attacker.lastHitFrame != attacker.getFrameIndex()) {
                                if (target.hitsTaken < attacker.hitCount) {
                                    performHit(attacker, target, false);
                                    target.hitsTaken++;
                                    if (attacker.skillId == 22 && !shakeActive) {
                                        startShake(0, 1, 6, false);
                                    }
                                }
                                attacker.lastHitFrame = target.getFrameIndex();
                            }
                            if (!attacker.isFinished()) {
                                attacker.x -= 2;
                            }
                        } else if (attacker.castType == 1) {
                            // attacker.finished turns true as soon as any Enemy in targetList
                            // is finished, selected or not.
                            for (int i = 0; i < heroList.getSize(); i++) {
                                if (((Enemy) heroList.get(i)).effectDone) {
                                    attacker.effectDone = true;
                                }
                            }
                            // Skill 31 spawns one effect on target once, guarded by triggered;
                            // other skills spawn one effect per selected target still below the
                            // cap, on each new attacker frame that hasHitFrame allows.
                            if (attacker.skillId == 31 && !attacker.wasAttacking) {
                                addStatusEffect(target, heroList.indexOf(target), attacker.skillId);
                                attacker.wasAttacking = true;
                            } else if (hasHitFrame(attacker) && !attacker.effectDone && attacker.lastHitFrame != attacker.getFrameIndex()) {
                                for (int i = 0; i < heroList.getSize(); i++) {
                                    Actor actor = (Enemy) heroList.get(i);
                                    if (actor.selected && actor.hitsTaken < attacker.hitCount) {
                                        addStatusEffect(actor, i, attacker.skillId);
                                    }
                                }
                                attacker.lastHitFrame = attacker.getFrameIndex();
                            }
                            // Each kind -17 effect belongs to the target whose list index equals
                            // its unitIndex. Its tick advances here. A contact below the cap
                            // deals area damage and sets areaHit, and reaching exactly maxHits
                            // finishes that target. An effect whose animation ends is put into
                            // state 11 and also finishes its target.
                            for (int i = 0; i < heroList.getSize(); i++) {
                                target = (Enemy) heroList.get(i);
                                if (target.selected) {
                                    for (int j = 0; j < effects.getSize(); j++) {
                                        Building effect = (Building) effects.get(j);
                                        if (effect.entryKind == -17 && effect.unitIndex == i) {
                                            effect.counter++;
                                            if (effect.getBoxCount() > 0) {
                                                for (int k = 0; k < effect.getBoxCount(); k++) {
                                                    if (effect.getBoxValue(k, (byte) 1) == 0) {
                                                        fieldFlash = true;
                                                    }
                                                }
                                            }
                                            if (collides(effect, target)) {
                                                effect.lastHitFrame = effect.getFrameIndex();
                                                if (target.hitsTaken < attacker.hitCount) {
                                                    attacker.areaHit = true;
                                                    performHit(attacker, target, true);
                                                    target.hitsTaken++;
                                                }
                                                if (target.hitsTaken == attacker.hitCount) {
                                                    target.effectDone = true;
                                                }
                                            }
                                            if (effect.isFinished()) {
                                                effect.setState(11);
                                                ((Enemy) heroList.get(effect.unitIndex)).effectDone = true;
                                            }
                                            if (!shakeActive && !attacker.effectDone && effect.getBoxCount() > 0) {
                                                startShake(0, 1, 6, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With the animation done, each tick from endFrame restores the pose and
                        // steps back 2 px; at endFrame + 1 skillActive is cleared, the target
                        // returns to startX, turnDelay goes back to 5 and actionList is reset.
                        if (attacker.isFinished()) {
                            if (attacker.counter >= endFrame) {
                                resetPosition(attacker);
                                attacker.x -= 2;
                            }
                            if (attacker.counter >= endFrame + 1) {
                                dimField = false;
                                attacker.setPlayMode((byte) 0);
                                attacker.setState(0);
                                target.x = target.startX;
                                attacker.lastHitFrame = 0;
                                resetPosition(attacker);
                                resetPosition(target);
                                attacker.mode = 1;
                                attacker.counter = 0;
                                actionMode = 5;
                                attacker.acted = true;
                                messageList.clear();
                                if (scripted) {
                                    scriptStep = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            // Ranged skills: skill 2 runs an out-and-back drain, skills 13 and 18 are handed to
            // their own updaters, and all others use the projectile timeline further down.
            case 3:
                if (attacker.skillId == 2) {
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 launches one outgoing projectile, variant 0, for each selected
                    // target, carrying that target's index.
                    if (attacker.counter == 6) {
                        loadSkillSprite(false, attacker);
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
                            for (int i = 0; i < effects.getSize(); i++) {
                                Building effect = (Building) effects.get(i);
                                if (effect.entryKind == -13 && !effect.returning) {
                                    for (int j = 0; j < heroList.getSize(); j++) {
                                        Actor target = (Enemy) heroList.get(j);
                                        if (effect.unitIndex == heroList.indexOf(target) && target.selected
                                                && effect.lastHitFrame != effect.getFrameIndex() && collides(effect, target)) {
                                            effect.lastHitFrame = effect.getFrameIndex();
                                            if (target.hitsTaken < attacker.hitCount) {
                                                attacker.storedDamage = performHit(attacker, target, true);
                                                target.hitsTaken++;
                                                int skill = attacker.skillId;
                                                Building drain;
                                                if (skill == 2) {
                                                    drain = new Building(recoverSprite, attacker.startX, attacker.startY + 1, (byte) 0);
                                                } else {
                                                    drain = new Building(effectSprite, attacker.x, attacker.y + 1, (byte) 0);
                                                }
                                                drain.setPlayMode((byte) 2);
                                                drain.changeSequence(0, (byte) 2);
                                                drain.effectId = skill;
                                                drain.unitIndex = i;
                                                drain.entryKind = -13;
                                                // Shifts the drain right by a third of its frame
                                                // width and up by a third of its height; a 30 by 30
                                                // frame moves 10 px each way.
                                                if (skill != 2) {
                                                    drain.x += drain.getFrameWidth(drain.getSequenceId()) / 3;
                                                    drain.y -= drain.getFrameHeight(drain.getSequenceId()) / 3;
                                                }
                                                if (attacker.passive) {
                                                    drain.y -= liftHeight;
                                                }
                                                drain.dodged = true;
                                                // returning keeps this effect out of the outbound
                                                // loop and puts it in the return loop below; zero
                                                // velocity leaves its motion to the animation.
                                                drain.returning = true;
                                                drain.velocityX = 0;
                                                drain.velocityY = 0;
                                                effects.add(drain);
                                                drawList.add(drain);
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
                        // heals it through setHeal with storedDamage and shows that number;
                        // zeroing storedDamage means later contacts add nothing. When that
                        // effect's animation ends, the attacker is finished.
                        if (attacker.wasAttacking) {
                            for (int i = 0; i < effects.getSize(); i++) {
                                Building effect = (Building) effects.get(i);
                                if (effect.entryKind == -13 && effect.returning) {
                                    if (effect.lastHitFrame != effect.getFrameIndex() && collides(effect, attacker)) {
                                        effect.lastHitFrame = effect.getFrameIndex();
                                        setHeal(attacker, attacker.storedDamage);
                                        addDamageNumber(attacker, true, attacker.storedDamage, 1);
                                        attacker.storedDamage = 0;
                                    }
                                    if (effect.isFinished() && !attacker.effectDone) {
                                        attacker.effectDone = true;
                                        effect.setState(11);
                                    }
                                }
                            }
                        }
                        // Completion needs both finished and tick of at least 26, so a fast return
                        // still waits until tick 26.
                        if (attacker.effectDone && attacker.counter >= 26) {
                            releaseSkillSprite();
                            resetPosition(attacker);
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.mode = 1;
                            attacker.counter = 0;
                            actionMode = 5;
                            attacker.acted = true;
                            resetAttackCounts(heroList);
                            messageList.clear();
                            if (scripted) {
                                scriptStep = 0;
                            }
                        }
                    }
                    break;
                }
                if (attacker.skillId == 13) {
                    updateAreaSkill(attacker);
                    break;
                }
                if (attacker.skillId == 18) {
                    updateProjectileSkill(attacker);
                    break;
                }
                // Projectile timeline for the remaining skills: tick 6 announces the skill and
                // starts animation set 1 in state 3.
                attacker.counter++;
                showActionName(attacker);
                if (attacker.counter == 6) {
                    loadSkillSprite(false, attacker);
                    attacker.setPlayMode((byte) 1);
                    attacker.setState(3);
                    resetAttackCounts(heroList);
                    break;
                }
                if (attacker.counter > 6) {
                    // Projectiles are launched once, guarded by triggered, on the first tick after
                    // 6 on which the attacker's current frame has parts; skill 14 passes variant 1
                    // and the rest pass variant 0.
                    if (attacker.getBoxCount() > 0 && !attacker.wasAttacking) {
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                if (attacker.skillId == 14) {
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
                    for (int i = 0; i < effects.getSize(); i++) {
                        Building effect = (Building) effects.get(i);
                        if (effect.entryKind == -13) {
                            effect.counter++;
                            if (effect.isFinished()) {
                                effect.setState(11);
                                attacker.effectDone = true;
                            }
                            if ((attacker.skillId == 13 || attacker.skillId == 14 || attacker.skillId == 17 || attacker.skillId == 21)
                                    && !shakeActive && !attacker.effectDone && effect.getBoxCount() > 0 && !shakeActive) {
                                startShake(0, 1, 6, true);
                            }
                        }
                    }
                    // Same hit rule as elsewhere: the effect's lastHitFrame allows one hit per
                    // frame, and hitsTaken below maxHits caps damage per target.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        Actor target = (Enemy) heroList.get(i);
                        if (target.selected) {
                            for (int j = 0; j < effects.getSize(); j++) {
                                Building effect = (Building) effects.get(j);
                                if (effect.entryKind == -13 && effect.unitIndex == i) {
                                    if (effect.getBoxCount() > 0) {
                                        for (int k = 0; k < effect.getBoxCount(); k++) {
                                            if (effect.getBoxValue(k, (byte) 1) == 0) {
                                                fieldFlash = true;
                                            }
                                        }
                                    }
                                    if (effect.lastHitFrame != effect.getFrameIndex() && collides(effect, target)) {
                                        effect.lastHitFrame = effect.getFrameIndex();
                                        if (target.hitsTaken < attacker.hitCount) {
                                            performHit(attacker, target, true);
                                            target.hitsTaken++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ends once finished is set and tick is at least 23.
                    if (attacker.effectDone && attacker.counter >= 23) {
                        releaseSkillSprite();
                        resetPosition(attacker);
                        attacker.setState(0);
                        attacker.setPlayMode((byte) 0);
                        attacker.mode = 1;
                        attacker.counter = 0;
                        actionMode = 5;
                        attacker.acted = true;
                        resetAttackCounts(heroList);
                        messageList.clear();
                        if (scripted) {
                            scriptStep = 0;
                        }
                    }
                }
                break;
            // Skill 32 runs a two-effect sweep followed by bursts, skill 33 a single large effect,
            // and skill 18 is handed to updateProjectileSkill.
            case 4:
                if (attacker.skillId == 32) {
                    // With the 20-entry sweepPath, (20 - 1) / 2 + 6 - 1 = 9 + 5 = 14. The sweep
                    // runs while tick is between 7 and 13, bursts start at tick 14, and new work
                    // stops at tick 31.
                    int sweepEnd = (sweepPositions.length - 1) / 2 + 6 - 1;
                    attacker.counter++;
                    showActionName(attacker);
                    if (attacker.counter == 6) {
                        resetAttackCounts(heroList);
                        loadSkillSprite(false, attacker);
                        dimField = true;
                        // selectTargets(5, targetList) runs before the two sweep effects are
                        // created at the first two pairs, (191, 177) and (216, 218).
                        selectTargets(5, heroList);
                        for (int i = 0; i < 2; i++) {
                            Building effect = new Building(effectSprite, sweepPositions[(i << 1) + 0], sweepPositions[(i << 1) + 1], (byte) 0);
                            effect.dodged = false;
                            effect.effectId = attacker.skillId;
                            effect.entryKind = -15;
                            effect.setPlayMode((byte) 3);
                            effect.changeSequence(i == 1 ? 0 : 1, (byte) 3);
                            effects.add(effect);
                            drawList.add(effect);
                        }
                    } else if (attacker.counter > 6 && attacker.counter < sweepEnd) {
                        for (int i = 0; i < effects.getSize(); i++) {
                            Building effect = (Building) effects.get(i);
                            if (attacker.counter < sweepEnd && effect.effectId == 32) {
                                // step = tick - 6 runs from 1 to 7, but step << 2 < 17 holds only
                                // for steps 1 to 4, so repositioning happens on ticks 7 to 10 and
                                // ticks 11 to 13 change nothing. In the k loop, the second
                                // assignment is the one that stands, so step 2 places every
                                // skill-32 effect at indices 10 and 11, (174, 245).
                                int step = attacker.counter - 6;
                                if (step << 2 < sweepPositions.length - 3) {
                                    for (int k = 0; k < 2; k++) {
                                        effect.x = sweepPositions[(step << 2) + (k << 1)];
                                        effect.y = sweepPositions[(step << 2) + 1 + (k << 1)];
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
                            for (int i = 0; i < effects.getSize(); i++) {
                                Building effect = (Building) effects.get(i);
                                if (effect.effectId == 32) {
                                    effect.delay = 0;
                                    effect.setState(11);
                                }
                            }
                            if (!shakeActive) {
                                startShake(0, 1, 6, true);
                            }
                        }
                        // burst = tick - 14, and burst << 1 < 13 allows bursts 0 to 6, one per
                        // tick on ticks 14 to 20, each taken from the next burstPositions pair.
                        // Burst 6 reads indices 12 and 13 and, since 12 equals 14 - 2, it is the
                        // one flagged returning; its animation ending finishes the action.
                        if (attacker.counter < burstPositions.length / 2 + sweepEnd + 3) {
                            int burst = attacker.counter - sweepEnd;
                            if (burst << 1 < burstPositions.length - 1) {
                                Building effect = new Building(effectSprite, burstPositions[burst << 1], burstPositions[(burst << 1) + 1], (byte) 0);
                                effect.dodged = false;
                                effect.effectId = attacker.skillId;
                                effect.entryKind = -15;
                                effect.setPlayMode((byte) 2);
                                effect.changeSequence(2, (byte) 2);
                                effect.lastHitFrame = 0;
                                // The hit loop below tests only skill-32 effects whose triggered
                                // is set.
                                effect.upgrading = true;
                                if (burst << 1 == burstPositions.length - 2) {
                                    effect.returning = true;
                                }
                                effects.add(effect);
                                drawList.add(effect);
                            }
                        }
                        for (int i = 0; i < effects.getSize(); i++) {
                            Building effect = (Building) effects.get(i);
                            if (effect.effectId == 32 && effect.isFinished()) {
                                effect.setState(11);
                                if (effect.returning) {
                                    attacker.effectDone = true;
                                }
                            }
                        }
                    }
                    // Runs on every tick of skill 32. Here the target's lastHitFrame holds the
                    // frame index, not the effect's, so two bursts on the same frame index hit a
                    // target once.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        Actor target = (Enemy) heroList.get(i);
                        for (int j = 0; j < effects.getSize(); j++) {
                            Building effect = (Building) effects.get(j);
                            if (effect.effectId == 32 && effect.upgrading && target.lastHitFrame != effect.getFrameIndex() && collides(effect, target)) {
                                target.lastHitFrame = effect.getFrameIndex();
                                if (target.hitsTaken < attacker.hitCount) {
                                    performHit(attacker, target, true);
                                    target.hitsTaken++;
                                }
                            }
                        }
                    }
                    // Completion needs tick above 31 and the last burst finished; it zeroes the
                    // effect offsets and skillActive but leaves turnDelay alone.
                    if (attacker.counter > 31 && attacker.effectDone) {
                        shakeOffsetX = 0;
                        shakeOffsetY = 0;
                        dimField = false;
                        releaseSkillSprite();
                        resetPosition(attacker);
                        attacker.setState(0);
                        attacker.setPlayMode((byte) 0);
                        attacker.mode = 1;
                        attacker.counter = 0;
                        attacker.acted = true;
                        resetAttackCounts(heroList);
                        messageList.clear();
                        if (scripted) {
                            scriptStep = 0;
                        }
                    }
                    break;
                }
                if (attacker.skillId == 33) {
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 refreshes both lists, calls startFlash(false) and sets flashColor
                    // before the effect appears at tick 11.
                    if (attacker.counter == 6) {
                        resetAttackCounts(heroList);
                        resetAttackCounts(enemyList);
                        loadSkillSprite(false, attacker);
                        startFlash(false);
                        flashColor = 16777215;
                        break;
                    }
                    if (attacker.counter > 6) {
                        if (attacker.counter == 11) {
                            whiteOut = true;
                            // The effect starts at slotPositions[0][0], floorY, and its y is then
                            // moved to slotPositions[0][1] - 20.
                            Building effect = new Building(effectSprite, heroSlots[0][0], bottomY, (byte) 0);
                            effect.y = heroSlots[0][1] - 20;
                            effect.dodged = true;
                            effect.effectId = attacker.skillId;
                            effect.entryKind = -15;
                            effect.setPlayMode((byte) 2);
                            effect.changeSequence(0, (byte) 2);
                            effects.add(effect);
                            drawList.add(effect);
                        }
                        // The effect checks sit inside the per-target loop, so the animationDone
                        // and shake tests repeat once per target. Damage uses the target's
                        // lastHitFrame as the per-frame gate.
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            for (int j = 0; j < effects.getSize(); j++) {
                                Building effect = (Building) effects.get(j);
                                if (effect.effectId == attacker.skillId) {
                                    if (effect.isFinished()) {
                                        effect.setState(11);
                                        attacker.effectDone = true;
                                    }
                                    if (!shakeActive && effect.getBoxCount() > 0) {
                                        startShake(0, 1, 6, true);
                                    }
                                    if (collides(effect, target) && target.lastHitFrame != effect.getFrameIndex()) {
                                        target.lastHitFrame = effect.getFrameIndex();
                                        if (target.hitsTaken < attacker.hitCount) {
                                            performHit(attacker, target, false);
                                            target.hitsTaken++;
                                        }
                                    }
                                }
                            }
                        }
                        // Unlike the other timelines, skill 33 ends as soon as finished is set,
                        // with no minimum tick.
                        if (attacker.effectDone) {
                            dimField = false;
                            endlessShake = false;
                            attacker.lastHitFrame = 0;
                            flashColor = 16777215;
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.mode = 1;
                            whiteOut = false;
                            actionMode = 5;
                            attacker.acted = true;
                            if (scripted) {
                                scriptStep = 0;
                            }
                            attacker.counter = 0;
                            messageList.clear();
                            releaseSkillSprite();
                        }
                    }
                    break;
                }
                if (attacker.skillId == 18) {
                    updateProjectileSkill(attacker);
                }
                break;
            case 5:
                // The whole action is handed to updateSupportSkill with allyList.
                updateSupportSkill(enemyList, attacker);
                break;
            // Repeated projectile volleys; the timeline ends no earlier than tick 37 for skill 9
            // and tick 31 for others.
            case 6:
                {
                    int endFrame = attacker.skillId == 9 ? 37 : 31;
                    attacker.counter++;
                    showActionName(attacker);
                    if (attacker.counter == 6) {
                        attacker.wasAttacking = false;
                        attacker.effectDone = false;
                        loadSkillSprite(false, attacker);
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(0);
                        resetAttackCounts(enemyList);
                        resetAttackCounts(heroList);
                        // From here, attacker.hitsTaken counts volleys fired, not hits received,
                        // and lastHitFrame holds the animation frame to show when firing.
                        attacker.hitsTaken = 0;
                        if (attacker.skillId == 6) {
                            dimField = true;
                        }
                        break;
                    }
                    if (attacker.counter > 6) {
                        // Every fourth tick (8, 12, 16 and so on), while the action is unfinished,
                        // the attacker shows frame lastHitFrame. Until attacker.hitsTaken reaches
                        // maxHits, it fires one projectile per selected target. With maxHits of 3,
                        // volleys leave on ticks 8, 12 and 16.
                        if (attacker.counter % 4 == 0 & !attacker.effectDone) {
                            attacker.setFrameIndex(attacker.lastHitFrame);
                            if (attacker.hitsTaken < attacker.hitCount) {
                                for (int i = 0; i < heroList.getSize(); i++) {
                                    Enemy target = (Enemy) heroList.get(i);
                                    if (target.selected) {
                                        // startY is the attacker's posY minus a quarter of its
                                        // frame height minus a random part of a third; with posY
                                        // 200 and height 40 that is 200 - 10 - randomRange(0, 13).
                                        // endY does the same for the target, with a third and up
                                        // to half.
                                        int startY = attacker.y - attacker.getFrameHeight(0) / 4 - GameUtils.randomRange(0, attacker.getFrameHeight(0) / 3);
                                        int endY = target.y - target.getFrameHeight(0) / 3 - GameUtils.randomRange(0, target.getFrameHeight(0) / 2);
                                        Building effect = new Building(effectSprite, attacker.x, attacker.y + 1, (byte) 0);
                                        effect.y = startY - (attacker.passive ? liftHeight : 0);
                                        if (attacker.skillId == 17) {
                                            effect.y = effect.startY + 4;
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(1, (byte) 0);
                                        } else if (attacker.skillId == 10) {
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(2, (byte) 0);
                                        } else {
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(1, (byte) 0);
                                        }
                                        effect.effectId = attacker.skillId;
                                        // unitIndex ties this projectile to one target, so the
                                        // per-target loop below only tests it against that target.
                                        effect.unitIndex = heroList.indexOf(target);
                                        effect.entryKind = -13;
                                        effect.lastHitFrame = 0;
                                        effect.startY = bottomY;
                                        effect.dodged = true;
                                        effect.velocityX = 24;
                                        // velocityY scales the vertical gap to the horizontal gap
                                        // at a horizontal speed of 24. With endY - startY = -30
                                        // and a 120 px horizontal gap: 24 * -30 * 100 / 12000 = -6
                                        // per tick. Both sides carry the factor 100, and integer
                                        // division truncates toward zero.
                                        effect.velocityY = Math.abs(effect.velocityX) * (endY - startY) * 100 / (Math.abs(attacker.x - target.x) * 100);
                                        effects.add(effect);
                                        drawList.add(effect);
                                    }
                                }
                                attacker.hitsTaken++;
                            }
                        }
                        for (int i = 0; i < effects.getSize(); i++) {
                            Building effect = (Building) effects.get(i);
                            if (effect.effectId == attacker.skillId) {
                                effect.counter++;
                                effect.x += effect.velocityX;
                                effect.y += effect.velocityY;
                                // A projectile that has an image and is past screenWidth + 20 is
                                // ended and sets finished; the target check below can overwrite
                                // that flag.
                                if (effect.getSprite() != null && effect.x > screenWidth + 20) {
                                    effect.setState(11);
                                    attacker.effectDone = true;
                                }
                                if (!shakeActive && !attacker.effectDone && effect.getBoxCount() > 0 && attacker.skillId == 17 && !shakeActive) {
                                    startShake(0, 1, 6, true);
                                }
                            }
                        }
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                // A selected target is finished once its hitsTaken has reached the
                                // attacker's maxHits.
                                if (target.hitsTaken >= attacker.hitCount) {
                                    target.effectDone = true;
                                }
                                for (int j = 0; j < effects.getSize(); j++) {
                                    Building effect = (Building) effects.get(j);
                                    if (effect.effectId == attacker.skillId && effect.unitIndex == i) {
                                        if (effect.getBoxCount() > 0) {
                                            for (int k = 0; k < effect.getBoxCount(); k++) {
                                                if (effect.getBoxValue(k, (byte) 1) == 0) {
                                                    // For skill 17, a part with value 0 starts one
                                                    // stronger shake per action through endlessShake; for
                                                    // other skills it sets hitFrameReached.
                                                    if (effect.effectId == 17) {
                                                        if (!shakeActive && !endlessShake) {
                                                            startShake(0, 1, 12, true);
                                                            endlessShake = true;
                                                        }
                                                    } else {
                                                        fieldFlash = true;
                                                    }
                                                }
                                            }
                                        }
                                        // A contact below the cap deals damage, and the projectile
                                        // ends on that hit unless the skill is 17 or the target's
                                        // status is 8; a contact at the cap finishes the target.
                                        if (collides(effect, target)) {
                                            if (target.hitsTaken < attacker.hitCount) {
                                                performHit(attacker, target, false);
                                                target.hitsTaken++;
                                                if (attacker.skillId != 17 && target.state != 8) {
                                                    effect.setState(11);
                                                }
                                            } else {
                                                target.effectDone = true;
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
                                if (!target.effectDone) {
                                    attacker.effectDone = false;
                                    break;
                                }
                                attacker.effectDone = true;
                            }
                        }
                        // Ends once finished is set and tick reaches endFrame; it clears
                        // endlessShake, the attacker's flags and skillActive, and refreshes allyList
                        // rather than targetList.
                        if (attacker.effectDone && attacker.counter >= endFrame) {
                            releaseSkillSprite();
                            resetPosition(attacker);
                            endlessShake = false;
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.effectDone = false;
                            attacker.wasAttacking = false;
                            attacker.mode = 1;
                            attacker.counter = 0;
                            dimField = false;
                            actionMode = 5;
                            attacker.acted = true;
                            resetAttackCounts(enemyList);
                            messageList.clear();
                            if (scripted) {
                                scriptStep = 0;
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void chooseEnemySkill(Player actor, int skillId) {
        // Fills the actor's skill fields (target count, id, level) and first data row, sets kind
        // from the skill type, then picks targets. Its lists are the reverse of chooseSkill's: type
        // 5 skills take targets from enemyList and all others from heroList.
        int range = GameCore.actionTable.getRange(skillId);
        actor.range = range;
        actor.skillId = skillId;
        actor.usingItem = false;
        actor.counter = 0;

        int skillLevel = actor.enemyUnit.getSkillLevel(skillId);
        actor.skillLevel = skillLevel;
        ObjectList skillData = GameCore.actionTable.buildEffects(skillId, skillLevel);
        int[] firstRow = (int[]) skillData.get(0);

        switch (GameCore.actionTable.getTarget(skillId)) {
            case 1 -> {
                actionMode = 1;
                enemyList.cursor = 0;
                actor.kind = 1;
            }
            case 2 -> {
                actor.kind = 2;
                // Skill ids 0x10 and 0x19 start at frame 0 and every other type 2 skill at frame
                // 1; chooseSkill adds 0x16 to this set.
                actor.frame = (actor.skillId == 0x10 || actor.skillId == 0x19) ? 0 : 1;
                actionMode = 1;
                enemyList.cursor = 0;
                actor.effectDone = actor.wasAttacking = false;
            }
            case 3, 6 -> {
                actor.kind = GameCore.actionTable.getTarget(skillId);
                actor.effectDone = actor.wasAttacking = false;
            }
            case 4 -> {
                actor.kind = GameCore.actionTable.getTarget(skillId);
                actor.effectDone = actor.wasAttacking = false;
            }
            case 5 -> {
                actor.kind = 5;
                actor.effectDone = actor.wasAttacking = false;
            }
            default -> {
            }
        }

        actionMode = 3;
        // In the scripted flow, targets are picked only when the skill reaches more than one; a
        // single-target skill keeps the current selection.
        if (scripted) {
            actionMode = 3;
            if (range > 1) {
                if (actor.kind == 5) selectTargets(range, enemyList);
                else selectTargets(range, heroList);
            }
            actor.hitCount = firstRow[3];
        } else if (GameCore.actionTable.getTarget(skillId) == 5) {
            // Type 5 skills hit once, whatever the data row says.
            actor.hitCount = 1;
            selectTargets(range, enemyList);
        } else {
            actor.hitCount = firstRow[3];
            selectTargets(range, heroList);
        }
    }

    private static void alignToAnchor(Player mover, Enemy anchor) {
        // Centres mover on the left edge of anchor: anchor.x 100, anchor width 20 and mover width 30
        // give x = 100 - 15 - 10 = 75; y sits 3 pixels below the anchor's.
        mover.x = (anchor.x - mover.getFrameWidth(0) / 2) - anchor.getFrameWidth(0) / 2;
        mover.y = anchor.y + 3;
    }

    private void awardSkillProgress(Enemy caster) {
        // Sums an amount over every selected-marked entry in enemyList and adds it as progress to the
        // hero's selected skill.
        int total = 0, i = 0;
        ObjectList skillData = GameCore.actionTable.buildEffects(caster.skillId, caster.skillLevel);
        // Reads the effect column (index 2) from the first row of the skill data for the actor's
        // skill id and level.
        int[] firstRow = skillData != null ? (int[]) skillData.get(0) : null;

        for (; i < enemyList.getSize(); i++) {
            Player target = (Player) enemyList.get(i);
            if (!target.selected) continue;

            switch (caster.kind) {
                // Type 2 subtracts the target's full defense from the actor's origin Y value; the
                // result goes through percentOf with the data column and is then divided by 10.
                case 2 -> total += percentOf(
                        caster.getMagicPower() - target.getMagicPower(),
                        firstRow[2]) / 10;
                // Types 3, 4 and 6 subtract only half the defense; any other kind adds nothing to
                // the total.
                case 3, 4, 6 ->
                        total += percentOf(
                                caster.getMagicPower() - target.getMagicPower() / 2,
                                firstRow[2]) / 10;
                default -> {
                }
            }
        }

        // Doubled while charge 2 is valid
        if (GameCore.isChargeValid(2)) total *= 2;
        // The skill at the skills list cursor gains the summed total.
        caster.hero.addSkillProgress(caster.hero.skills.cursor, total);
    }

    private void chooseSkill(Enemy actor, int skillId) {
        int range = GameCore.actionTable.getRange(skillId);
        actor.range = range;
        actor.skillId = skillId;
        actor.usingItem = false;
        actor.counter = 0;
        // Marks the actor as an enemy before the mana check, so that check depends only on
        // scripted and the mana.
        actor.isHero = true;
        actor.skillLevel = actor.hero.getSkillLevel(skillId);

        // Outside the scripted flow, a skill costing more mana than the actor has stops here,
        // before kind, hitCount or targets are set.
        if (!scripted && actor.isHero
                && actor.hero.mp < GameCore.actionTable.calcCost(actor.skillId, actor.skillLevel)) {
            // The message is queued only when the dialog box is empty, so repeated attempts don't
            // stack copies.
            if (dialogBox.getSize() == 0) {
                showMessage(true, "\u7075\u529b\u4e0d\u8db3", 0xFF0000, 0xFFFFFF);
            }
            return;
        }

        ObjectList skillData = GameCore.actionTable.buildEffects(skillId, actor.skillLevel);
        int[] itemData = (int[]) skillData.get(0);

        switch (GameCore.actionTable.getTarget(skillId)) {
            case 1 -> {
                actionMode = 1;
                actor.kind = 1;
                enemyList.cursor = 0;
            }
            case 2 -> {
                actor.kind = 2;
                actor.frame = (actor.skillId == 0x10 || actor.skillId == 0x19 || actor.skillId == 0x16) ? 0 : 1;
                actionMode = 1;
                enemyList.cursor = 0;
                actor.effectDone = actor.wasAttacking = false;
            }
            case 3, 6 -> {
                actor.kind = GameCore.actionTable.getTarget(skillId);
                actionMode = 1;
                actor.effectDone = false;
                enemyList.cursor = 0;
                actor.wasAttacking = false;
            }
            case 4 -> {
                actionMode = 1;
                actor.effectDone = false;
                enemyList.cursor = 0;
                actor.wasAttacking = false;
                actor.kind = 4;
            }
            case 5 -> {
                actor.kind = 5;
                // Type 5 is the only skill type that moves actionMode to 2; the other types set 1.
                actionMode = 2;
                actor.effectDone = actor.wasAttacking = false;
            }
            default -> {
            }
        }

        // In the scripted flow, actionMode becomes 3 and targets are re-picked only for
        // multi-target skills: heroList for type 5, enemyList otherwise.
        if (scripted) {
            actionMode = 3;
            if (range > 1) {
                if (actor.kind == 5) selectTargets(range, heroList);
                else selectTargets(range, enemyList);
            }
            actor.hitCount = itemData[3];
        } else {
            if (GameCore.actionTable.getTarget(skillId) == 5) {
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

    private void handleInput(Enemy actor, KeyInput keys) {
        // Confirm key. In the scripted flow it accepts only when a single target is flagged at
        // index scriptedChoice in heroList, or when the skill reaches several targets; in the normal
        // flow it always accepts.
        if (keys.isPressed(262176)) {
            if (scripted) {
                if (actor.range == 1 && ((Enemy) heroList.get(actor.scriptedChoice)).selected) {
                    scriptStep = 0;
                    actionMode = 3;
                } else if (actor.range > 1) {
                    scriptStep = 0;
                    actionMode = 3;
                }
            } else {
                actor.mode = 2;
                actor.counter = 0;
                actionMode = 3;
                messageList.clear();
                // The total is applied only once per entry: the usingItem flag, cleared in
                // chooseSkill, guards it.
                if (!actor.usingItem) awardSkillProgress(actor);
            }
            return;
        }

        if (keys.isPressed(16388)) {
            // Moves the selected marker through heroList; in the normal flow the menu is cleared so
            // the target info below is rebuilt on this same call.
            rotateFlagsForward(heroList);
            if (!scripted) messageList.clear();
        } else if (keys.isPressed(131328)) {
            rotateFlagsBackward(heroList);
            if (!scripted) messageList.clear();
        } else if (keys.isPressed(8192)) {
            if (!scripted) {
                if (actor.usingItem) actionMode = 4;
                else actionMode = 6;
                actor.counter = 0;
                messageList.clear();
            }
            return;
        }

        // If no menu messages, show target info
        if (messageList.getSize() <= 0) {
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

    private static void alignToTarget(Enemy mover, Player target, int pixelDist) {
        // Puts mover to the right of target's centre: target.x 50, target width 30, mover width 18
        // give 50 + 15 + 6 = 71.
        mover.x = ((target.x + 0) + target.getFrameWidth(0) / 2) + mover.getFrameWidth(0) / 3;
        mover.y = target.y + 3;
        // For typeId 3005 the position moves back a third of target's width: 71 - 10 = 61 in the
        // example above.
        if (target.enemyUnit.unitId == 3005) mover.x -= target.getFrameWidth(0) / 3;
    }

    public static void drawAttackBuffIcon(Graphics g, int x, int y) {
        // Resets the clip to the whole 240x320 screen before copying the background region.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawImageClipped(g, buffImage, x, y, 0x15, 0, 0x14, 0xE);
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        // The clip reaches 6 pixels past every side so the corner pieces drawn at x - 5 and
        // y - 5 aren't cut off.
        g.setClip(x - 6, y - 6, width + 12, height + 12);
        g.setColor(0xF5E8B8);
        // Layers, in order: cream fill, filled dark outer band, light outline, filled orange inner
        // band; the four 14x14 corner pieces from buttonSheet go on last so they cover the band
        // ends.
        g.fillRect(x, y, width, height);
        drawRect(g, x - 2, y - 2, width + 5, height + 5, 0x692216, 0x000000, true, false);
        drawRect(g, x, y, width, height, 0xFBD696, 0x000000, false, false);
        drawRect(g, x + 2, y + 2, width - 3, height - 3, 0xF68B1C, 0x000000, true, false);
        GameUtils.drawImageClipped(g, buttonSheet, x - 5, y - 5, 0x00, 0x00, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x - 5, y + height - 8, 0x00, 0x0F, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x + width - 8, y - 5, 0x0F, 0x00, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x + width - 8, y + height - 8, 0x0F, 0x0F, 0x0E, 0x0E);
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
    public static void drawGauge(Graphics g, int x, int y, int w, int fill, int h,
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
        // Layers: two light outlines, a highlight line on renderGraphics, a gradient fill from
        // accentColor to highlightColor, the portrait, dark outlines, then four 13x13 corner
        // pieces.
        g.setClip(x, y, w, h);

        drawRect(g, x + 1, y + 3, w - 3, h - 6, 0xF6DB7C, 0, false, false);
        drawRect(g, x + 3, y + 1, w - 6, h - 3, 0xF3B65F, 0, false, false);

        // renderGraphics gets its own full-screen clip, so the clip set on g doesn't limit these
        // highlight lines.
        renderGraphics.setClip(0, 0, screenWidth, screenHeight);
        renderGraphics.setColor(0xF4E788);
        renderGraphics.drawLine(x + 3, y + 1, (x + w) - 6, y + 1);
        drawRect(g, x + 1, y + 2, w - 4, h - 4, accentColor, highlightColor, true, true);

        if (entry != null) {
            // Copies the entry's 40-pixel-wide portrait column, starting 8 pixels down in
            // faceImage, at the panel's full height.
            GameUtils.drawImageClipped(g, faceImage, x + 4, y,
                    entry.hero.getIconIndex() * 40, 8, 40, h);
            renderGraphics.setClip(0, 0, screenWidth, screenHeight);
            renderGraphics.setColor(0xF6E587);
            renderGraphics.drawLine(x + 4, y + 1, (x + w) - 2, y + 1);
        }
        drawRect(g, x, y + 2, w - 1, h - 5, 0x913F00, 0, false, false);
        drawRect(g, x + 2, y, w - 5, h - 1, 0x913F00, 0, false, false);

        GameUtils.drawImageClipped(g, buttonSheet, x, y, 0x00, 0x1E, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, x, (y + h) - 13, 0x00, 0x2C, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, (x + w) - 13, y, 0x0E, 0x1E, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, (x + w) - 13, (y + h) - 13, 0x0E, 0x2C, 0x0D, 0x0D);
    }

    private static void drawRect(Graphics g, int x, int y, int w, int h,
                                 int borderColor, int fillColor, boolean filled, boolean gradient) {
        g.setColor(borderColor);
        // The clip is one pixel larger than the rectangle on every side so an outline on its right
        // and bottom edges isn't cut off.
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        // true fills, with a gradient from borderColor to fillColor or in solid borderColor; false
        // draws only an outline and fillColor is ignored.
        if (filled) {
            if (gradient) GameUtils.drawGradientLine(g, borderColor, fillColor, x, y, w, h, h, false);
            else g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    private void drawStatusCard(Graphics g, int x, int y, int w, int h, Enemy entry, boolean isSelected) {
        // A selected card gets a lighter border colour; with no entry, or in the scripted flow,
        // only this bevel is drawn.
        drawBevel(g, x, y, w, h, isSelected ? 16774566 : 16764270, 6890006);
        int iconY = y + 3;
        int iconX = x + 5;
        if (entry != null && !scripted) {
            if (isSelected) {
                drawNamePlate(g, iconX, iconY, entry.hero.getIconIndex(), isSelected);
            } else {
                // Unselected icons are centred: w 60 and icon width 45 give x + 7.
                drawNamePlate(g, x + (w - GameCore.cellRects[entry.hero.getIconIndex() + GameCore.rowBase][2]) / 2,
                        iconY, entry.hero.getIconIndex(), isSelected);
            }
            int panelTop = GameCore.cellRects[entry.hero.getIconIndex() + GameCore.rowBase][3] + 5 + iconY;
            if (isSelected) {
                int panelX = iconX - 1;
                int panelY = panelTop - 4;
                int panelW = GameCore.cellRects[entry.hero.getIconIndex() + GameCore.rowBase][2] + 2;
                // The selected panel starts under the icon and runs down to 2 pixels above the
                // screen bottom.
                int panelH = screenHeight - panelTop - 2;
                g.setClip(panelX, panelY, panelW, panelH);
                drawEntryPanel(g, panelX + 1, panelY, panelW - 2, panelH, 53226, 12058095, entry);
                int labelY = y + 3;
                int labelX = iconX + (GameCore.cellRects[entry.hero.getIconIndex() + GameCore.rowBase][2] + 4);
                GameUtils.drawImageClipped(g, buttonSheet, labelX, labelY,
                        GameCore.cellRects[GameCore.headerRow][0], GameCore.cellRects[GameCore.headerRow][1],
                        GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][3]);
                // Level, HP and MP label icons are stacked down the card with 5- and 4-pixel gaps,
                // each taking its source rectangle from GameCore.cellRects.
                GameUtils.drawImageClipped(g, buttonSheet, labelX, labelY + 5 + GameCore.cellRects[GameCore.headerRow][3],
                        GameCore.cellRects[GameCore.hpIconRow][0], GameCore.cellRects[GameCore.hpIconRow][1],
                        GameCore.cellRects[GameCore.hpIconRow][2], GameCore.cellRects[GameCore.hpIconRow][3]);
                GameUtils.drawImageClipped(g, buttonSheet, labelX,
                        labelY + 5 + GameCore.cellRects[GameCore.headerRow][3] + GameCore.cellRects[GameCore.hpIconRow][3] + 4,
                        GameCore.cellRects[GameCore.mpIconRow][0], GameCore.cellRects[GameCore.mpIconRow][1],
                        GameCore.cellRects[GameCore.mpIconRow][2], GameCore.cellRects[GameCore.mpIconRow][3]);
                drawBevel(g, GameCore.cellRects[GameCore.headerRow][2] + labelX + 3, labelY, 27,
                        GameCore.cellRects[GameCore.headerRow][3], 16762219, 16762219);
                // Width of the level number, right-aligned in its box
                int textWidth = 0;
                byte[] digits = GameUtils.intToDigits(entry.hero.rank);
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
                drawNumber(g, entry.hero.rank,
                        GameCore.cellRects[GameCore.headerRow][2] + labelX + 27 - textWidth - 1, labelY + 2, 2, 0);
            }
            // HP bar
            int hpY = y + 3 + (GameCore.cellRects[entry.hero.getIconIndex() + GameCore.rowBase][3] + 5) + 4;
            // Both bars sit 45 pixels in from the card's right edge, in a 38x12 bevel whose colour
            // depends on selection.
            int hpX = x + w - 5 - 40;
            if (isSelected) {
                drawBevel(g, hpX, hpY - 4, 38, 12, 16762219, 16762219);
            } else {
                drawBevel(g, hpX, hpY - 4, 38, 12, 16293698, 16293698);
            }
            int hp = entry.hero.slideFromX;
            // The fill works out to hp * 32 / maxHp, so a full bar matches the 32-pixel width: hp
            // 50 of 200 gives 1600 * 100 / 20000 = 8.
            drawGauge(g, hpX + 5, hpY, 32, ((hp << 5) * 100) / (entry.hero.maxHp * 100), 7, 9783631, 32356, 10354438);
            drawNumber(g, hp, hpX + 1, hpY - 4, 2, 0);
            // MP bar
            int mpX = x + w - 5 - 40;
            // The MP bar sits 16 pixels below the HP bar and uses the same fill formula with mana
            // and maxMana.
            int mpY = hpY + 4 + 12;
            int mana = entry.hero.mp;
            int manaFill = ((mana << 5) * 100) / (entry.hero.maxMp * 100);
            if (isSelected) {
                drawBevel(g, mpX, mpY - 4, 38, 12, 16762219, 16762219);
            } else {
                drawBevel(g, mpX, mpY - 4, 38, 12, 16293698, 16293698);
            }
            drawGauge(g, mpX + 5, mpY + 4 - 4, 32, manaFill, 7, 9783631, 16731648, 16774656);
            drawNumber(g, mana, mpX + 1, mpY - 4, 2, 0);
        }
    }

    /**
     * Draws the name plate of the hero with the given index; unselected plates come from 46 pixels
     * further right.
     */
    private void drawNamePlate(Graphics g, int x, int y, int heroIndex, boolean selected) {
        // Each GameCore.cellRects row is read as source x, source y, width and height in
        // buttonSheet.
        int base = GameCore.rowBase;
        int offset = selected ? 0 : 46;
        GameUtils.drawImageClipped(g, this.buttonSheet, x, y, GameCore.cellRects[base + heroIndex][0] + offset,
                GameCore.cellRects[base + heroIndex][1], GameCore.cellRects[base + heroIndex][2],
                GameCore.cellRects[base + heroIndex][3]);
    }

    /**
     * Draws the status marker above an actor.
     */
    public static void drawStateIcon(Graphics g, Actor actor) {
        // Raised actors draw liftHeight pixels higher, and the marker sits above the actor by the
        // height of its current frame, or by 30 for skillId 3005.
        int raise = actor.passive ? liftHeight : 0;
        int lift = actor.getFrameHeight(actor.getSequenceId());
        if (actor.skillId == 3005) lift = 30;
        // status 1 to 5 picks one of five 15x15 cells along the top row of stateImage; any
        // other value draws nothing.
        switch (actor.status) {
            case 1 -> GameUtils.drawImageClipped(g, stateImage, actor.x, (actor.y - raise) - lift, 0x3C, 0x00, 0x0F, 0x0F);
            case 2 -> GameUtils.drawImageClipped(g, stateImage, actor.x, (actor.y - raise) - lift, 0x00, 0x00, 0x0F, 0x0F);
            case 3 -> GameUtils.drawImageClipped(g, stateImage, actor.x, (actor.y - raise) - lift, 0x2D, 0x00, 0x0F, 0x0F);
            case 4 -> GameUtils.drawImageClipped(g, stateImage, actor.x, (actor.y - raise) - lift, 0x1E, 0x00, 0x0F, 0x0F);
            case 5 -> GameUtils.drawImageClipped(g, stateImage, actor.x, (actor.y - raise) - lift, 0x0F, 0x00, 0x0F, 0x0F);
            default -> {
            }
        }
    }

    /**
     * Draws one of five icons around (x, y), large (35x31) or small (17x17).
     */
    private static void drawCommandIcon(Graphics g, Image image, int x, int y, int command, boolean highlighted) {
        // Large icons are offset by 17 and 15 and small ones by 8, so (x, y) is roughly their
        // centre; a command outside 0 to 4 draws nothing.
        switch (command) {
            case 0 -> {
                if (highlighted) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x00, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x12, 0x60, 0x11, 0x11);
                }
            }
            case 1 -> {
                if (highlighted) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x20, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x24, 0x52, 0x11, 0x11);
                }
            }
            case 2 -> {
                if (highlighted) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x24, 0x20, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x00, 0x60, 0x11, 0x11);
                }
            }
            case 3 -> {
                if (highlighted) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x24, 0x00, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x24, 0x40, 0x11, 0x11);
                }
            }
            case 4 -> {
                if (highlighted) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x40, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x36, 0x40, 0x11, 0x11);
                }
            }
            default -> {
            }
        }
    }

    private void startFlash(boolean slow) {
        // Only an idle timer is restarted, so repeated calls don't extend a running delay; the
        // flag is updated every time.
        if (flashTimer == 0) flashTimer = 6;
        slowFlash = slow;
    }

    private void showActorName(boolean toDialog, Actor actor) {
        // Shows the actor's name in white with a white shadow.
        showMessage(toDialog, actor.stats.getName(), 0xFFFFFF, 0xFFFFFF);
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
    private void queueMessage(boolean useDialog, String text, int kind, Image msgImage,
                              int width, int boxX, int boxY, int drawX,
                              int maxWidth, int textColor, int shadowColor) {
        // Each message is a new Building used purely as a holder for text, sprite, position and
        // colours.
        Building msg = new Building(null);
        msg.entryKind = kind;
        msg.width = width;
        msg.name = text;
        msg.x = boxX;
        msg.y = boxY;
        msg.startX = drawX;
        msg.startY = maxWidth;
        msg.img = msgImage;
        msg.attackMod = textColor;
        msg.defenseMod = shadowColor;
        if (useDialog) {
            // dialogBox and messageList are static, so messages queued here are shared by every
            // BattleScene instance.
            dialogBox.add(msg);
            dialogTimer = 0xC;
        } else {
            messageList.add(msg);
        }
    }

    private static void setLastingEffect(boolean primary, int[] effectEntry, int statType,
                                         Actor actor, int base) {
        // Items hitting at most one target leave the actor's frame tables untouched.
        if (effectEntry[3] <= 1) return;
        int slot;
        // Weapon types 1, 3, 5, 6 and 7 map to slots 0 to 4; any other type shares slot 0 with
        // type 1.
        switch (statType) {
            case 1 -> slot = 0;
            case 3 -> slot = 1;
            case 5 -> slot = 2;
            case 6 -> slot = 3;
            case 7 -> slot = 4;
            default -> slot = 0;
        }

        // Types 1 and 3 get one entry fewer than the hit count, each scaled from its own column
        // starting at index 6: a hit count of 3 reads columns 6 and 7.
        if (statType == 1 || statType == 3) {
            actor.buffQueues[slot] = null;
            actor.buffQueues[slot] = new int[effectEntry[3] - 1];
            for (int i = 0; i < actor.buffQueues[slot].length; i++)
                actor.buffQueues[slot][i] = percentOf(base, effectEntry[(i + 5) + 1]);
        } else {
            // Other types get one entry per hit, all scaled from the same column 2.
            actor.buffQueues[slot] = null;
            actor.buffQueues[slot] = new int[effectEntry[3]];
            for (int i = 0; i < actor.buffQueues[slot].length; i++)
                actor.buffQueues[slot][i] = percentOf(base, effectEntry[2]);
        }
    }

    /**
     * Covers the area with the overlay colour, two rows per draw call.
     */
    public static void fillOverlay(int[] fillData, Graphics g, int x, int y, int width, int height) {
        int overlayAlpha = alpha;
        int color = overlayColor;
        int[] rows;
        // A caller-supplied buffer is used as given, so it must already hold two rows of width
        // pixels.
        if (fillData != null) {
            rows = fillData;
        } else {
            patternWidth = width;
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
	 * Enemy turn step, called once per tick; it reads the enemy at enemyList.cursor and either
	 * picks its action (mode 0), hands the turn on (mode 1) or runs the action through updateAction
	 * (mode 2).
	 */
	private void advanceEnemies() {
		if (this.heroTurn) {
			return;
		}
		if (this.enemyList.getSize() <= 0) {
			return;
		}
		Player enemy = (Player) this.enemyList.get(this.enemyList.cursor);
		// Any nonzero damageTotal on the current enemy pauses the whole enemy side for this tick.
		if (enemy.damageTotal != 0) {
			return;
		}
		switch (enemy.mode) {
		case 0:
			if (this.heroList.getSize() <= 0) {
				return;
			}
			if (enemy.state != 0) {
				return;
			}
			if (enemy.dead) {
				// Marking it finished lets the mode-1 scan skip this enemy.
				enemy.acted = true;
				return;
			}
			// a hero that is down or still taking damage holds the turn
			for (int i = 0; i < this.heroList.getSize(); i++) {
				Enemy hero = (Enemy) this.heroList.get(i);
				if (hero.state == 8) {
					continue;
				}
				if (hero.dead || hero.pendingDamage > 0) {
					return;
				}
			}
			if (enemy.special) {
				// Special enemies follow per-type rules keyed on enemyUnit.unitId instead of the
				// generic random choice further down.
				switch (enemy.enemyUnit.unitId) {
				case 3001:
					// Fires at most once, because invincible is set below; e.g. with maxEnergy 200
					// the limit is percentOf(200, 30) = 60, so energy 59 triggers it. Pointing
					// cursor at itself makes selectTargets(1, ...) flag only this enemy.
					if (!enemy.canDie && enemy.enemyUnit.hp < percentOf(enemy.enemyUnit.maxHp, 30)) {
						enemy.usingItem = true;
						enemy.kind = 5;
						enemy.effectDone = false;
						enemy.skillId = 1;
						this.enemyList.cursor = this.enemyList.indexOf(enemy);
						selectTargets(1, this.enemyList);
						enemy.selected = true;
						enemy.wasAttacking = false;
						enemy.counter = 0;
						enemy.canDie = true;
					} else {
						this.heroList.cursor = pickTargetIndex();
						// A roll under 40 picks a random entry from the skill list; otherwise, or
						// when there are no skills, the enemy uses kind 1, which calcDamage
						// resolves without any item bonus table.
						if (GameUtils.randomRange(0, 100) >= 40
								|| enemy.enemyUnit.skills.getSize() <= 0) {
							enemy.kind = 1;
						} else {
							int entry = GameUtils.randomRange(0,
									enemy.enemyUnit.skills.getSize() - 1);
							chooseEnemySkill(enemy,
									((int[]) enemy.enemyUnit.skills.get(entry))[0]);
						}
					}
					messageList.clear();
					enemy.mode = 2;
					enemy.counter = 0;
					resetAttackCounts(this.heroList);
					break;
				case 3002:
				case 3003:
				case 3004:
				case 3005:
					this.heroList.cursor = pickTargetIndex();
					if (GameUtils.randomRange(0, 100) > 100
							|| enemy.enemyUnit.skills.getSize() <= 0) {
						enemy.kind = 1;
					} else {
						int entry = GameUtils.randomRange(0,
								enemy.enemyUnit.skills.getSize() - 1);
						chooseEnemySkill(enemy,
								((int[]) enemy.enemyUnit.skills.get(entry))[0]);
					}
					messageList.clear();
					enemy.mode = 2;
					enemy.counter = 0;
					resetAttackCounts(this.heroList);
					break;
				case 3006:
				case 3007:
				case 3008:
				case 3009:
					// When the cooldown reaches zero the turn ends at once and the cooldown is
					// refilled to the number of skills.
					if (enemy.attackCooldown == 0) {
						enemy.defending = true;
						enemy.acted = true;
						enemy.mode = 1;
						enemy.attackCooldown = enemy.enemyUnit.skills.getSize();
						return;
					}
					// plannedTarget holds a preferred hero index, with -1 meaning none; with none, or
					// if that hero is down or in state 8, a random standing hero is used instead.
					if (enemy.plannedTarget != -1) {
						if (((Enemy) this.heroList.get(enemy.plannedTarget)).dead
								|| ((Enemy) this.heroList.get(enemy.plannedTarget)).state == 8) {
							this.heroList.cursor = pickTargetIndex();
						} else {
							this.heroList.cursor = enemy.plannedTarget;
						}
					} else {
						this.heroList.cursor = pickTargetIndex();
					}
					enemy.attackCooldown--;
					chooseEnemySkill(enemy, enemy.skillId);
					messageList.clear();
					enemy.mode = 2;
					enemy.counter = 0;
					resetAttackCounts(this.heroList);
					enemy.counter--;
					break;
				}
				return;
			}
			this.heroList.cursor = pickTargetIndex();
			if (GameUtils.randomRange(0, 100) >= 40
					|| enemy.enemyUnit.skills.getSize() <= 0) {
				enemy.kind = 1;
			} else {
				int entry = GameUtils.randomRange(0,
						enemy.enemyUnit.skills.getSize() - 1);
				chooseEnemySkill(enemy,
						((int[]) enemy.enemyUnit.skills.get(entry))[0]);
			}
			messageList.clear();
			enemy.mode = 2;
			enemy.counter = 0;
			resetAttackCounts(this.heroList);
			break;
		case 1:
			// Mode 1: the first enemy that is neither finished nor dead gets the turn and is reset
			// to state 0.
			for (int i = 0; i < this.enemyList.getSize(); i++) {
				Player next = (Player) this.enemyList.get(i);
				if (next.acted || next.dead) {
					continue;
				}
				this.enemyList.cursor = i;
				next.setState(0);
				return;
			}
			// While any hero still shows a nonzero damageTotal, the round waits before it closes.
			for (int i = 0; i < this.heroList.getSize(); i++) {
				if (((Enemy) this.heroList.get(i)).damageTotal != 0) {
					return;
				}
			}
			messageList.clear();
			// Every enemy has acted, so battlePhase moves to 5 and the animation clock restarts.
			this.battlePhase = 5;
			animTick = 0L;
			break;
		case 2:
			updateAction(enemy);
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
		if (this.stepCount > 40) {
			this.stepCount = 0;
			return idx;
		}
		idx = GameUtils.randomRange(0, this.heroList.getSize() - 1);
		if (((Enemy) this.heroList.get(idx)).state == 8
				|| ((Enemy) this.heroList.get(idx)).dead) {
			this.stepCount++;
			idx = pickTargetIndex();
		}
		return idx;
	}

	/**
	 * Ticks every effect entry according to its entryKind type and prunes entries in state 11.
	 */
	private void updateEffects() {
		if (this.effects.getSize() != 0) {
			for (int i = 0; i < this.effects.getSize(); i++) {
				if (((Actor) this.effects.get(i)).state == 11) {
					// Stepping i back after removeAt keeps the entry that shifted into slot i from
					// being skipped. Entries set to state 11 further down are removed only on the
					// next call.
					this.effects.removeAt(i);
					i--;
				}
			}
		}
		for (int i = 0; i < this.effects.getSize(); i++) {
			Building effect = (Building) this.effects.get(i);
			switch (effect.entryKind) {
			case -16:
				// Type -16 is a timed entry that expires once counter exceeds lifetime.
				effect.counter++;
				if (effect.counter > effect.lifetime) {
					effect.setState(11);
				}
				break;
			case -14:
			case -18:
				if (effect.built && effect.frame == 0) {
					effect.counter++;
					if (effect.counter == 1) {
						// The first tick only loads the step values; motion starts on the second
						// tick.
						effect.velocityX = effect.startVelocityX;
						effect.velocityY = effect.startVelocityY;
						break;
					}
					if (effect.counter >= 1) {
						effect.x += effect.velocityX;
						effect.riseHeight -= effect.velocityY;
						// riseHeight changes by an accelerating step; with startVelocityY -12 it rises by
						// 12, then 10, then 8, and so on, until it has fallen back to zero or
						// below.
						effect.velocityY += 2;
						if (effect.riseHeight <= 0) {
							effect.state = 11;
						}
					}
					break;
				}
				effect.counter++;
				if (effect.counter == 1) {
					effect.velocityY = effect.startVelocityY;
					break;
				}
				if (effect.counter >= 1) {
					// This path changes riseHeight only on even animTick values and always ends
					// after 10 ticks.
					if (animTick % 2L == 0L) {
						effect.riseHeight -= effect.velocityY;
						effect.velocityY++;
					}
					if (effect.counter > 10) {
						effect.state = 11;
					}
				}
				break;
			case -11:
				effect.counter++;
				if (effect.counter == 1) {
					effect.velocityX = effect.startVelocityX;
					effect.velocityY = effect.startVelocityY;
					break;
				}
				if (effect.counter >= 1) {
					effect.x += effect.velocityX;
					effect.riseHeight -= effect.velocityY;
					effect.velocityY++;
					if (effect.counter > 9) {
						effect.state = 11;
					}
				}
				break;
			case -10:
				if (effect.isFinished()) {
					effect.state = 11;
				}
				break;
			}
		}
	}

	private void releaseSkillSprite() {
		if (this.effectSprite != null) {
			this.effectSprite.release();
			this.effectSprite = null;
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
		} while (((Actor) row.get(row.cursor)).acted
				|| ((Actor) row.get(row.cursor)).state == 8);
		return row.cursor;
	}

	/**
	 * Returns the damage for one hit, never less than 1. The attack's kind picks the base formula,
	 * an item frame set adds multipliers, and a status proc and the 3003 and charged rules are
	 * applied afterwards.
	 */
	private int calcDamage(Actor atk, Actor def) {
		int result = 1;
		int[] bonus = null;
		int roll = 0;
		int baseDamage = 0;
		boolean specialProc = false;
		if (!this.scripted) {
			// staggered is cleared on entry unless scripted is set, so outside a replay the 50%
			// stun roll below follows only this call's rollStagger.
			def.staggered = false;
		}
		ObjectList skillData;
		if (atk.kind != 1) {
			skillData = GameCore.actionTable.buildEffects(atk.skillId, atk.skillLevel);
		} else {
			skillData = null;
		}
		if (skillData != null) {
			// The first entry of the item frame set supplies the multipliers: index 2 is a general
			// percent, index def.hitsTaken+5 a per-target percent, and index 4 the status chance.
			bonus = ((int[]) skillData.get(0));
		}
		switch (atk.kind) {
		case 1:
			baseDamage = atk.getAttack() - def.getDefense();
			baseDamage = percentOf(baseDamage, getAdvantage(atk, def, false));
			baseDamage = percentOf(baseDamage, rollStagger(atk, def));
			// Kind 1 example: attack 50 minus defense 20 gives 30; with advantage and dodge both at
			// 100 it stays 30, and halving gives a roll of 15.
			roll = percentOf(baseDamage, 50);
			break;
		case 2:
			baseDamage = atk.getAttack() - def.getDefense();
			baseDamage = percentOf(baseDamage, bonus[2]);
			baseDamage = percentOf(baseDamage, bonus[(def.hitsTaken + 5)]);
			baseDamage = percentOf(baseDamage, getAdvantage(atk, def, true));
			roll = percentOf(baseDamage, rollStagger(atk, def));
			break;
		case 3:
		case 4:
		case 6:
			// Kinds 3, 4 and 6 use getMagicPower and subtract only half of the defender's defense.
			baseDamage = atk.getMagicPower() - def.getDefense() / 2;
			baseDamage = percentOf(baseDamage, bonus[2]);
			baseDamage = percentOf(baseDamage, bonus[(def.hitsTaken + 5)]);
			baseDamage = percentOf(baseDamage, getAdvantage(atk, def, true));
			roll = percentOf(baseDamage, rollStagger(atk, def));
			break;
		default:
			break;
		}
		if (def.hitsTaken >= atk.hitCount - 1) {
			int statusChance;
			if (def.staggered) {
				specialProc = GameUtils.randomRange(0, 100) < 50;
				this.fieldFlash = true;
				statusChance = 0;
			} else {
				specialProc = false;
				statusChance = 0;
			}
			if (skillData != null && skillData.getSize() > 0) {
				// The item's status chance can only turn a proc on; it never cancels a proc won on
				// the stun roll.
				statusChance = bonus[4];
				if (GameUtils.randomRange(0, 100) < statusChance) {
					specialProc = true;
				}
			}
			if (specialProc) {
				if (!def.dead) {
					// statusPending makes updateEnemyState show the status effect once the target is
					// back in state 0.
					def.statusPending = true;
				}
				if (atk.kind == 1) {
					// The element (1 to 5) of the attacker or of the skill chooses which status is
					// applied, and status then picks the message color.
					initStatus(atk.stats.getLevel(), def);
				} else {
					initStatus(GameCore.actionTable.getTier(atk.skillId), def);
				}
				dialogBox.clear();
				showActorName(true, def);
				switch (def.status) {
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
		if (def.stats.unitId != 3003
				|| this.enemyList.indexOf(def) == this.enemyList.getSize() - 1) {
			if (roll > 0) {
				result = roll;
				// A multi-target skill keeps only 25% of the roll (40 becomes 40 - 30 = 10);
				// otherwise a target with stats.unitId above 3000 takes a third (40 becomes 13).
				if (atk.charged) {
					if (atk.kind != 1
							&& GameCore.actionTable.getRange(atk.skillId) > 1) {
						result -= percentOf(roll, 75);
					} else if (def.stats.unitId > 3000) {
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
	private int performHit(Actor attacker, Actor target, boolean critical) {
		int dmg = 0;
		if (target.state != 8) {
			if (this.scripted) {
				// In redraw mode the stored scriptedDamage is replayed through showDamage instead
				// of rolling new damage.
				showDamage(target, target.scriptedDamage, false, false);
				dmg = target.scriptedDamage;
			} else {
				if (target.status == 3) {
					// Status 3 on a target that is hit turns into 7 before damage is rolled.
					target.status = 7;
				}
				dmg = calcDamage(attacker, target);
				// The damage is only queued here; updateEnemyState moves it into damageTotal when the
				// recoil in state 6 ends.
				target.pendingDamage += dmg;
				addDamageNumber(target, false, dmg, 0);
				addSparkEffect(target, critical);
				target.setState(6);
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
		String path = null;
		if (healing) {
			path = "/hero/effect_recover.j10";
		} else {
			switch (caster.kind) {
			case 2:
				switch (GameCore.actionTable.getCost(caster.skillId)) {
				case 3:
					path = "/hero/efe_Estate.j10";
					break;
				case 10:
					path = "/hero/effe_(a)_003.j10";
					break;
				case 59:
					path = "/hero/effe_(a)_007.j10";
					break;
				default:
					path = "/hero/efe_(m.j.x.f)_001.j10";
					break;
				}
				break;
			case 3:
			case 6:
				switch (GameCore.actionTable.getCost(caster.skillId)) {
				case 2:
					path = "/hero/efe_(b)_002.j10";
					break;
				case 12:
					path = "/hero/efe_(c)_08.j10";
					break;
				case 24:
					path = "/hero/efe_(s.a.b.c)_001.j10";
					break;
				case 25:
					path = "/hero/efe_(j.l.c.y)_015.j10";
					break;
				case 26:
					path = "/hero/efe_(m.j.x.f)_001.j10";
					break;
				case 51:
					path = "/hero/effe_(a)_001.j10";
					break;
				case 52:
					path = "/hero/effe_(s)_001.j10";
					break;
				case 54:
					path = "/hero/effe_(a)_002.j10";
					break;
				case 55:
					path = "/hero/effe_(c)_004.j10";
					break;
				case 57:
					path = "/hero/effe_(a)_004.j10";
					break;
				case 58:
					path = "/hero/effe_(b)_005.j10";
					break;
				default:
					path = "/hero/effect_recover.j10";
					break;
				}
				break;
			case 4:
				switch (GameCore.actionTable.getCost(caster.skillId)) {
				case 26:
					path = "/hero/efe_(m.j.x.f)_001.j10";
					break;
				case 43:
					path = "/hero/effe_(s)_005.j10";
					break;
				case 50:
					path = "/hero/efe_(s)_003.j10";
					break;
				case 52:
					path = "/hero/effe_(s)_001.j10";
					break;
				case 53:
					path = "/hero/effe_(a)_006.j10";
					break;
				case 56:
					path = "/hero/effe_(s)_004.j10";
					break;
				case 60:
					path = "/hero/effe_(a)_009.j10";
					break;
				case 61:
					path = "/hero/effe_(s)_002.j10";
					break;
				}
				break;
			case 5:
				path = "/hero/effect_recover.j10";
				break;
			default:
				break;
			}
		}
		return path;
	}

	/**
	 * Sets selected on the chosen actors of a row and clears their wasAttacking and effectDone. When
	 * count is larger than the row, every actor is flagged but only living actors outside state 8
	 * have their flags cleared.
	 */
	private static void selectTargets(int count, ObjectList row) {
		if (count > row.getSize()) {
			int size = row.getSize();
			for (int i = 0; i < size; i++) {
				Actor actor = (Actor) row.get(i);
				((Actor) row.get(i)).selected = true;
				if (actor.state != 8 && !actor.dead) {
					((Actor) row.get(i)).wasAttacking = false;
					((Actor) row.get(i)).effectDone = false;
				}
			}
		} else {
			for (int i = 0; i < row.getSize(); i++) {
				((Actor) row.get(i)).selected = false;
				((Actor) row.get(i)).wasAttacking = false;
				((Actor) row.get(i)).effectDone = false;
			}
			// A count of 1 means the actor at the row's cursor, not index 0.
			if (count == 1) {
				for (int i = 0; i < row.getSize(); i++) {
					if (i == row.cursor) {
						((Actor) row.get(i)).selected = true;
						((Actor) row.get(i)).wasAttacking = false;
						((Actor) row.get(i)).effectDone = false;
					}
				}
			} else {
				// Any other count flags the first count entries in order, whatever the cursor.
				for (int i = 0; i < count; i++) {
					Actor actor = (Actor) row.get(i);
					((Actor) row.get(i)).selected = true;
					if (actor.state != 8 && !actor.dead) {
						((Actor) row.get(i)).wasAttacking = false;
						((Actor) row.get(i)).effectDone = false;
					}
				}
			}
		}
	}

	/**
	 * Applies status statusId (1 to 5): it sets status to that id and fills the matching
	 * per-status slot statusId-1 of statusQueues. Other values leave the target unchanged.
	 */
	private static void initStatus(int statusId, Actor target) {
		switch (statusId) {
		case 1:
			target.statusQueues[0] = null;
			target.statusQueues[0] = new int[4];
			for (int i = 0; i < target.statusQueues[0].length; i++) {
				// Rising values, e.g. max HP 100 gives 3, 6, 9 and 12.
				target.statusQueues[0][i] = percentOf(target.stats
						.getMaxHp(), 3 * (i + 1));
			}
			target.status = 1;
			break;
		case 2:
			target.statusQueues[1] = null;
			target.statusQueues[1] = new int[1];
			target.status = 2;
			break;
		case 3:
			target.statusQueues[2] = null;
			target.statusQueues[2] = new int[3];
			for (int i = 0; i < target.statusQueues[2].length; i++) {
				target.statusQueues[2][i] = percentOf(target.stats
						.getMaxMp(), 5);
			}
			target.status = 3;
			break;
		case 4:
			target.statusQueues[3] = null;
			target.statusQueues[3] = new int[3];
			// Status 4 also lowers defenseMod by 30% of defense, and each of its values is at least
			// 1.
			target.defenseMod = -percentOf(target.getDefense(), 30);
			for (int i = 0; i < target.statusQueues[3].length; i++) {
				int dmg = percentOf(target.stats.getMaxHp(), 2);
				target.statusQueues[3][i] = dmg > 0 ? dmg : 1;
			}
			target.status = 4;
			break;
		case 5:
			target.statusQueues[4] = null;
			target.statusQueues[4] = new int[2];
			for (int i = 0; i < target.statusQueues[4].length; i++) {
				target.statusQueues[4][i] = 0;
			}
			target.status = 5;
			break;
		}
	}

	/**
	 * Window state kept in the list: windowStart is the start, windowSize the length, windowEnd
	 * the end clamped to the last index, and cursor the selected index. For example, size 3 with
	 * length 5 gives an end of 2, and an empty list gives -1.
	 */
	private static void resetWindow(ObjectList list, int len) {
		list.windowSize = len;
		list.windowStart = 0;
		list.windowEnd = ((list.windowStart + list.windowSize - 1) > (list.getSize() - 1)) ? (list
				.getSize() - 1)
				: (list.windowStart + list.windowSize - 1);
		list.cursor = 0;
	}

	/**
	 * Moves the cursor forward one slot; at the end it wraps to 0 and rebuilds the window, and
	 * when the cursor passes the window end the window slides by one. With size 6 and length 4,
	 * window 0..3 becomes 1..4 when the cursor reaches 4.
	 */
	private void advanceWindow(ObjectList list, boolean step) {
		if (list.getSize() <= 0) {
			return;
		}
		list.cursor = ++list.cursor > (list.getSize() - 1) ? 0 : list.cursor;
		if (list.cursor == 0) {
			resetWindow(list, list.windowSize);
			return;
		}
		if (list.cursor > list.windowEnd) {
			list.windowEnd++;
			list.windowStart++;
		}
	}

	/**
	 * Player turn step; it stays idle while any enemy is in state 8 or while it is the enemy
	 * side's turn.
	 */
	private void processTurnInput(KeyInput keys) {
		if (this.heroList.getSize() < 0) {
			return;
		}
		for (int i = 0; i < this.enemyList.getSize(); i++) {
			if (((Player) this.enemyList.get(i)).state == 8) {
				return;
			}
		}
		if (!this.heroTurn) {
			return;
		}
		Enemy current = (Enemy) this.heroList.get(this.heroList.cursor);
		switch (current.mode) {
		case 0:
			switch (this.actionMode) {
			case 0:
				handleMenuInput(current, keys);
				break;
			case 1:
				handleFoeTargetInput(current, keys);
				break;
			case 2:
				handleInput(current, keys);
				break;
			case 4:
				handleListInput(GameCore.playerItems, current, keys);
				break;
			case 5:
				handleHeroChoiceInput(current, keys);
				break;
			case 6:
				handleListInput(current.hero.skills, current, keys);
				break;
			}
			break;
		case 1:
			// Heroes in state 8 are marked finished and skipped; the first unfinished hero gets
			// the turn with target input selected, and if it is charged its mode is reset to 0.
			for (int i = 0; i < this.heroList.getSize(); i++) {
				Actor hero = (Actor) this.heroList.get(i);
				if (hero.state == 8) {
					hero.acted = true;
					continue;
				}
				if (!hero.acted) {
					if (hero.charged) {
						hero.mode = 0;
					}
					this.heroList.cursor = i;
					this.actionMode = 5;
					return;
				}
			}
			// Every hero has acted, so battlePhase moves to 6 and the animation clock restarts.
			this.battlePhase = 6;
			animTick = 0L;
			break;
		case 2:
			if (this.enemyList.getSize() > 0) {
				stepAction(current);
			}
			break;
		}
	}

	/**
	 * Adds a type -18 effect entry just below the unit's start point, with riseHeight starting from
	 * the unit's current animation delay and startVelocityY seeding the per-tick step.
	 */
	private void spawnDodgeLabel(Actor unit) {
		Building label = new Building(null, unit.startX, unit.startY + 1, (byte) 0);
		label.entryKind = -18;
		label.frame = 2;
		label.riseHeight = unit.getFrameHeight(unit.animState);
		label.startVelocityX = 0;
		label.startVelocityY = -12;
		label.counter = 0;
		this.effects.add(label);
		drawList.add(label);
	}

	private static void setRestore(Actor unit, int amount) {
		// Sets the amount and its pending copy to the same value.
		unit.restoreTotal = amount;
		unit.restoreRemaining = unit.restoreTotal;
	}

	private void updateEnemyState(Player enemy, int recoilStep) {
		// Shows the status effect queued by calcDamage once, as soon as the actor is back in state
		// 0.
		if (enemy.state == 0 && enemy.statusPending) {
			if (!enemy.dead) {
				spawnStatusEffect(enemy.status, enemy);
			}
			enemy.statusPending = false;
		}
		if (enemy.state == 6) {
			enemy.counter++;
			if (enemy.counter == 1) {
				// Recoil: the actor snaps to its start point and then moves by recoilX on each tick
				// while computeOffset shrinks the step, until it reaches 0.
				enemy.recoilX = -8;
				enemy.x = enemy.startX;
			} else if (enemy.counter > 1) {
				if (enemy.recoilX != 0) {
					enemy.x += enemy.recoilX;
					enemy.recoilX = computeOffset(enemy.recoilX, 1);
				} else {
					enemy.x = enemy.startX;
					enemy.counter = 0;
					enemy.setState(0);
					// Queued damage is committed only here, when the recoil ends, and then
					// pendingDamage is cleared.
					enemy.damageTotal += enemy.pendingDamage;
					enemy.damageRemaining = enemy.damageTotal;
					enemy.pendingDamage = 0;
					if (enemy.dead) {
						dialogBox.clear();
						showActorName(true, enemy);
						showMessage(true, "\u5012\u4e0b\u4e86 \uff01", 0, 0);
						// rewardPaid keeps the reward from being paid twice for the same defeat.
						if (!enemy.rewardPaid) {
							enemy.rewardPaid = true;
							int total = 0;
							for (int i = 0; i < this.heroList.getSize(); i++) {
								total += ((Enemy) this.heroList.get(i)).hero.rank;
							}
							// the reward shrinks the further a hero out-levels the defeated one
							int award = 0;
							for (int i = 0; i < this.heroList.getSize(); i++) {
								Enemy h = (Enemy) this.heroList.get(i);
								if (total != 0)
									award = enemy.enemyUnit.getExpReward()
											/ this.heroList.getSize();
								// Power gaps above 12, 8 and 4 divide the share by 100, 10 and 2.
								// A 10-point gap turns 100 into 10, which is raised to at least 1
								// and doubled to 20 when doubleExp is set, then added to that hero's
								// expGain.
								if (h.hero.rank - enemy.enemyUnit.rank > 12) {
									award /= 100;
								} else if (h.hero.rank - enemy.enemyUnit.rank > 8) {
									award /= 10;
								} else if (h.hero.rank - enemy.enemyUnit.rank > 4) {
									award /= 2;
								}
								if (award <= 0)
									award = 1;
								if (enemy.doubleExp)
									award += award;
								h.expGain += award;
							}
							enemy.doubleExp = false;
						}
					}
				}
			}
		}
	}

    /**
     * Plays one frame of the actor's skill, driven by `hero.counter`. Frame 6 sets state, damage
     * and the skill; later frames spawn target effects, advance effects and apply hits. Cleanup
     * needs both a finished effect and counter 26, so a skill lasts at least 20 frames past setup.
     */
    private void handleInput(Enemy hero) {
        hero.counter++;
        showActionName(hero);

        if (hero.counter == 6) {
            hero.wasAttacking = false;
            loadSkillSprite(false, hero);
            hero.setPlayMode((byte) 1);
            hero.setState(4);

            // `drainTotal` and `drainRemaining` start equal, both looked up by skill id
            // (`skillId`) and `skillLevel`.
            hero.drainTotal = GameCore.actionTable.calcCost(hero.skillId, hero.skillLevel);
            hero.drainRemaining = hero.drainTotal;

            awardSkillProgress(hero);
            // Runs before any hit below, since hits compare `target.hitsTaken` with `hitCount`.
            resetAttackCounts(enemyList);

            if (hero.skillId == 6) {
                dimField = true;
            }
        } else if (hero.counter > 6) {
            if (hero.getBoxCount() > 0) {
                // `wasAttacking` makes target effects spawn once, on the first frame after setup
                // that the actor has frames.
                if (!hero.wasAttacking) {
                    for (int i = 0; i < enemyList.getSize(); i++) {
                        Actor target = (Player) enemyList.get(i);

                        if (target.selected) {
                            addHitEffect(target, i, hero, 0);
                        }
                    }
                    hero.wasAttacking = true;
                }
            }

            // Effects of type -13 belong to the running skill
            for (int i = 0; i < effects.getSize(); i++) {
                Building building = (Building) effects.get(i);

                if (building.entryKind == -13) {
                    building.counter++;

                    // A finished effect sets `effectDone` on the actor, which with counter 26 or
                    // more triggers cleanup.
                    if (building.isFinished()) {
                        building.setState(11);
                        hero.effectDone = true;
                    }

                    // Skills 6 and 21 skip this call; skill 21 can still reach `startShake`
                    // through the frame check below.
                    if (!shakeActive && !hero.effectDone
                            && building.getBoxCount() > 0 && !shakeActive
                            && hero.skillId != 6 && hero.skillId != 21) {
                        startShake(0, 1, 12, false);
                    }
                }
            }

            for (int i = 0; i < enemyList.getSize(); i++) {
                Actor target = (Player) enemyList.get(i);
                if (!target.selected) {
                    continue;
                }

                for (int k = 0; k < effects.getSize(); k++) {
                    Building building = (Building) effects.get(k);

                    // `unitIndex` holds the target's index in `enemyList`, tying each effect to
                    // one target.
                    if (building.entryKind == -13 && building.unitIndex == i) {
                        if (building.getBoxCount() > 0) {
                            for (int m = 0; m < building.getBoxCount(); m++) {
                                // A frame value of 0 at column 1 either fires the one-time
                                // `startShake` (effect `effectId` 6 or skill 21) or sets
                                // `fieldFlash`.
                                if (building.getBoxValue(m, (byte) 1) == 0) {
                                    if (building.effectId == 6 || hero.skillId == 21) {
                                        if (!shakeActive && !endlessShake) {
                                            startShake(0, 1, 12, true);
                                            endlessShake = true;
                                        }
                                    } else {
                                        fieldFlash = true;
                                    }
                                }
                            }
                        }

                        // Apply one hit per new effect frame that reaches the target
                        if (building.lastHitFrame != building.getFrameIndex()
                                && collides(building, target)) {
                            // `lastHitFrame` keeps the last frame that hit, so a frame held for
                            // several ticks hits once; `target.hitsTaken` caps hits per target, e.g.
                            // `hitCount` 3 allows three hits however many frames match.
                            building.lastHitFrame = building.getFrameIndex();
                            if (target.hitsTaken < hero.hitCount) {
                                applyHit(hero, target, true, true);
                                target.hitsTaken++;
                            }
                        }
                    }
                }
            }

            // Cleanup sends the actor home, idle, facing 0 in mode 1, clears attack flags and the
            // menu, and resets `actionMode` to 5 for the next turn.
            if (hero.effectDone && hero.counter >= 26) {
                releaseSkillSprite();
                endlessShake = false;

                resetPosition(hero);
                hero.setState(0);
                hero.setPlayMode((byte) 0);
                hero.mode = 1;
                hero.counter = 0;

                if (hero.charged) {
                    hero.charged = false;
                    hero.attackMod = 0;
                }

                releaseSkillSprite();
                dimField = false;
                actionMode = 5;

                consumeAction(hero);
                resetAttackCounts(enemyList);
                messageList.clear();

                if (scripted) {
                    scriptStep = 0;
                }
            }
        }
    }

    /**
     * Per-frame upkeep for a hit unit: applies a queued effect once, turns a unit at 0 hp or below
     * into state 8 with empty frame tables, and in state 6 plays a sliding knockback before
     * settling the pending damage in `pendingDamage`.
     */
    private void updateHeroState(Enemy hero, int recoilStep) {
        if (hero.state == 0 && hero.statusPending) {
            spawnStatusEffect(hero.status, hero);
            hero.statusPending = false;
        }

        // hp is clamped so it does not stay negative.
        if (hero.stats.hp <= 0) {
            hero.stats.hp = 0;
            hero.setState(8);
            hero.buffQueues = new int[9][];
            hero.statusQueues = new int[5][];
            hero.attackMod = 0;
            hero.defenseMod = 0;
            hero.magicMod = 0;
            hero.status = 7;
        }

        if (hero.state != 6) {
            return;
        }

        hero.counter++;

        if (hero.counter == 1) {
            // The knockback step starts at 6; each later frame moves x by the step and shrinks it
            // with `computeOffset(step, 1)` until it reaches 0, then the unit snaps home.
            hero.recoilX = 6;
        } else if (hero.counter > 1) {
            if (hero.recoilX != 0) {
                hero.x += hero.recoilX;
                hero.recoilX = computeOffset(hero.recoilX, 1);
            } else {
                resetPosition(hero);
                hero.counter = 0;
                hero.setState(0);

                // The pending change is added to `damageTotal` only after the slide,
                // `damageRemaining` mirrors the total, and zeroing `pendingDamage` keeps it from applying
                // twice.
                hero.damageTotal += hero.pendingDamage;
                hero.damageRemaining = hero.damageTotal;
                hero.pendingDamage = 0;

                if (hero.dead) {
                    dialogBox.clear();
                    showActorName(true, hero);
                    showMessage(true, "倒下了！", 0, 0);
                }
            }
        }
    }

    /**
     * Reads selection keys for the acting unit; counter below 2 skips the first frame so the press
     * that opened selection is not taken as a choice.
     */
    private void handleFoeTargetInput(Enemy hero, KeyInput keys) {
        hero.counter++;

        if (hero.counter < 2) {
            return;
        }

        // This mask commits the choice. With `scripted`, a single-target skill needs the unit
        // at `scriptedChoice` selected, otherwise an error is shown. Without it, the actor moves to
        // mode 2 and `actionMode` 3.
        if (keys.isPressed(262176)) {
            if (scripted) {
                if (hero.range == 1) {
                    Player target = (Player) enemyList.get(hero.scriptedChoice);

                    if (target.selected) {
                        scriptStep = 0;
                        actionMode = 3;
                        return;
                    }

                    dialogBox.clear();
                    showMessage(true, "选错了", 16777215, 16711680);
                } else if (hero.range > 1) {
                    scriptStep = 0;
                    actionMode = 3;
                }
            } else {
                hero.mode = 2;
                hero.counter = 0;
                actionMode = 3;
                messageList.clear();
            }

            return;
        }

        // These masks change the selection; outside `scripted` the menu is cleared so the panel
        // below is rebuilt for the new target.
        if (keys.isPressed(16388)) {
            rotateFlagsForward(enemyList);
            if (!scripted) {
                messageList.clear();
            }
        } else if (keys.isPressed(131328)) {
            rotateFlagsBackward(enemyList);
            if (!scripted) {
                messageList.clear();
            }
        } else if (keys.isPressed(8192)) {
            if (!scripted) {
                actionMode = 0;
                hero.counter = 0;
                messageList.clear();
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
        if (messageList.getSize() > 0) {
            return;
        }

        if (hero.range == 1) {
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

    public static void drawDefenseBuffIcon(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawImageClipped(g, buffImage, x, y, 0, 0, 21, 14);
    }

    private void drawCursor(Graphics g, Actor actor) {
        if (heroList.getSize() > 0) {
            // `animTick % 4` is 0..3, so the subtracted term is -2..1: at tick 0 the cursor sits 2
            // below `actor.y - height - 30`, at tick 3 one above.
            int drawX = actor.x;
            // Bobs up and down with the animation tick
            int y = actor.y - actor.getFrameHeight(0) - 30 - ((int) (animTick % 4L) - 2);

            if (uiImage != null) {
                GameUtils.drawImageClipped(g, uiImage, drawX, y, 54, 82, 14, 19);
            }
        }
    }

    /**
     * Returns true and sends the player home in mode 0 when its target is in state 8 or flagged
     * dead, so the caller can drop the attack.
     */
    private boolean resetIfDefeated(Player attacker, Enemy target) {
        boolean result = false;

        if (target.state == 8 || target.dead) {
            resetPosition(attacker);
            attacker.counter = 0;
            attacker.mode = 0;
            result = true;
        }
        return result;
    }

    /**
     * Advances the window until it lands on a unit neither acted nor in state 8; the list must
     * hold such a unit or the loop keeps going.
     */
    private int nextAlive(ObjectList list) {
        Actor actor;

        do {
            advanceWindow(list, true);
            actor = (Actor) list.get(list.cursor);
        } while (actor.acted || actor.state == 8);

        return list.cursor;
    }

    /**
     * 0 against a defending defender, else 5 plus the smaller of (defender level / attacker level − 1)
     * and 3 × level gap, each floored at 0. E.g. attacker 10, defender 25: min(1, 45) + 5 = 6;
     * defender 5 gives 5. Attacker level must be nonzero.
     */
    private static int dodgeChance(Actor attacker, Actor defender) {
        return !defender.defending ? Math.min(Math.max(defender.stats.rank / attacker.stats.rank - 1, 0), Math.max((defender.stats.rank - attacker.stats.rank) * 3, 0)) + 5 : 0;
    }

    /**
     * Rebuilds the menu for one target: the `HEADER_ROW` panel from `panelRects` goes in first,
     * then the level banner, attribute skill and entry message.
     */
    private void showTarget(Actor actor) {
        messageList.clear();

        queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][0], GameCore.cellRects[GameCore.headerRow][1], GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][3], 0, 0);

        showNumber(actor.stats.rank);
        showElementIcon(actor.stats.getLevel());
        showActorName(false, actor);
    }

    /**
     * Stores the skill type in `range` and the id in `skillId` before any check, so a refused
     * skill still leaves them set. Skill 23 targets `enemyList` from index 0, skills 22 and 24
     * make the actor its own target, 25 to 27 are refused in battle, and all others select over
     * `heroList`.
     */
    private void chooseItem(Actor actor, int itemId) {
        int type = skillTable.getType(itemId);

        actor.range = type;
        actor.skillId = itemId;
        actor.usingItem = true;
        actor.kind = 5;
        actor.effectDone = false;
        actor.wasAttacking = false;

        actor.counter = 0;

        if (actor.skillId == 23) {
            actionMode = 1;
            enemyList.cursor = 0;
        } else {
            if (actor.skillId == 22) {
                if (scripted) {
                    dialogBox.clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }

                // Skill 22 is also refused when any unit in `enemyList` has `stats.total` above
                // 3000.
                for (int i = 0; i < enemyList.getSize(); i++) {
                    if (((Player) enemyList.get(i)).enemyUnit.unitId > 3000) {
                        dialogBox.clear();
                        showMessage(true, "现在不能使用", 16777215, 16777215);
                        return;
                    }
                }
            }

            if (actor.skillId == 25 || actor.skillId == 26 || actor.skillId == 27) {
                dialogBox.clear();
                showMessage(true, "战斗时不可用", 16777215, 16777215);
                return;
            }

            if (actor.skillId == 24) {
                if (actor.charged) {
                    dialogBox.clear();
                    showMessage(true, "无法再使用", 16777215, 16777215);
                    return;
                }

                // `heroList` holds `Enemy` objects; all are deselected so only the actor is chosen
                // for skill 24, which then skips `selectTargets`.
                for (int i = 0; i < heroList.getSize(); i++) {
                    Actor other = (Enemy) heroList.get(i);
                    other.selected = false;
                    other.effectDone = false;
                    other.wasAttacking = false;
                }
                actor.selected = true;
                heroList.cursor = heroList.indexOf(actor);
                actor.mode = 2;
                actor.counter = 0;

                actionMode = 3;
                return;
            }

            actionMode = 2;
        }

        // `scripted` skips selection and goes straight to `actionMode` 3; for skill 22
        // `actionMode` rises from 2 to 3 here while `heroList` selection still runs.
        if (scripted) {
            actionMode = 3;
        } else if (actor.skillId == 23) {
            selectTargets(type, enemyList);
        } else {
            if (actor.skillId == 22) {
                heroList.cursor = heroList.indexOf(actor);
                actor.mode = 2;
                actor.counter = 0;

                actionMode = 3;
            }

            selectTargets(type, heroList);
        }
    }
/**
 * Runs one tick of actor's current action. Each branch increments actor.counter and uses the same
 * hit-once-per-frame rule: it compares lastHitFrame with getFrameIndex() and then stores the
 * frame index. Hits are capped by target.hitsTaken against actor.hitCount.
 */
private void stepAction(Enemy actor){
			// The label lets the kind 6 impact code leave the whole switch in one jump, skipping
			// the rest of that tick.
			action:
			switch( actor.kind){
		case 4:
			// Kind 4 skills are chosen by actor.skillId; skillId 6 and 18 hand off to helper
			// methods.
			switch( actor.skillId){
				// Defense 20 is a three-stage effect chain on the first selected enemy. Stage one
				// (isHero) plays to its last frame. Stage two (upgrading) lifts the target. Stage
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
						dimField = true;
						showActionName( actor);
					}else if( actor.counter ==  6 && target ==  null) {
						// With no enemy selected there is nothing to lift: the skill only waits
						// out the teardown's ticks.
						actor.effectDone = true;
					}else if( actor.counter ==  6) {
						// target.lastHitFrame ends at -1, so frame index 0 of the next stage still
						// counts as a new frame.
						actor.lastHitFrame =  0;
						target.lastHitFrame =  0;
						actor.getSprite().release();
						actor.hidden =  true;
						loadSkillSprite( false, actor);
						target.lastHitFrame =  -1;
						resetAttackCounts( enemyList);
						// The damage figure comes from the item table keyed by skillId and skillLevel,
						// and is copied into drainRemaining as the starting value.
						actor.drainTotal = GameCore.actionTable.calcCost( actor.skillId, actor.skillLevel);
						actor.drainRemaining = actor.drainTotal;
						awardSkillProgress( actor);
						
						// The first effect sits at the target's horizontal centre, 5 px above
						// target.y + 1, and is tagged isHero so the scan below treats it as stage
						// one.
						Building building = new Building(effectSprite, target.x + target.getFrameWidth( 0) / 2 ,  target.y + 1, (byte) 0);
						building.y -=  5;
						building.sortByStartY =  true;
						building.setPlayMode((byte) 1);
						building.changeSequence( 0, (byte) 1);
						building.effectId =  actor.skillId;
						building.isHero =  true;
						building.upgrading = true;
						effects.add( building);
						drawList.add( building);
					}else if(actor.counter >=  6) {
						// Every effect whose effectId equals this skillId is checked each
						// tick. The chain moves on through wasAttacking flags, so each stage
						// spawns its successor only once.
						int j = 0;
						while(j < effects.getSize()) {
							Building building = (Building) effects.get( j);
							if( building.effectId ==  actor.skillId){
								
								if( building.isHero) {
									
									// When stage one reaches its last frame it spawns stage two at
									// the target's start position and sets flashColor.
									if( building.isOnLastFrame() && !building.wasAttacking) {
										building.wasAttacking = true;
										building = new Building(effectSprite, target.startX, target.startY + 1, (byte) 0);
										building.setPlayMode((byte) 0);
										building.changeSequence( 1, (byte) 0);
										building.effectId =  actor.skillId;
										building.isHero = false;
										building.upgrading = true;
										effects.add( building);
										drawList.add( building);
										target.lastHitFrame =  0;
										startFlash( false);
										flashColor = 0xFFFFFF;
									}
								}
								else if( building.upgrading) {
									// Each new hit frame of stage two raises the target by 4 px
									// and moves it 2 px left. Starting at startY, six steps reach
									// startY - 24; the test then fails and stage three is spawned
									// instead.
									if( hasHitFrame( building) && target.lastHitFrame !=  building.getFrameIndex()) {
										target.lastHitFrame =  building.getFrameIndex();
										if( target.y > target.startY - 24) {
											target.x -=  2;
											target.y -=  4;
										}else if( !building.wasAttacking) {
											building.wasAttacking = true;
											building = new Building(effectSprite, target.startX, target.startY + 1, (byte) 0);
											building.sortByStartY =  true;
											building.x = target.x;
											building.y = target.y;
											building.setPlayMode((byte) 2);
											building.changeSequence( 2, (byte) 2);
											building.effectId =  actor.skillId;
											building.isHero =  false;
											building.upgrading =  false;
											// halfRate stays on for the final stage and is turned
											// off in the teardown.
											AnimationPlayer.halfRate = true;
											target.lastHitFrame =  0;
											effects.add( building);
											drawList.add( building);
										}
									}
								}else {
									if( hasHitFrame( building) && target.lastHitFrame !=  building.getFrameIndex()){
										target.lastHitFrame =  building.getFrameIndex();
										// One hit per new hit frame, until the target has taken
										// actor.hitCount hits.
										if( target.hitsTaken < actor.hitCount) {
											applyHit( actor, target, true, false);
											target.hitsTaken++;
										}
									}
									if( building.getBoxCount() > 0 && !hasHitFrame( building))
										fieldFlash =  true;
									// When the final stage finishes, every effect of this skill
									// gets state 11 and actor.effectDone marks the skill as done.
									if( building.isFinished()){
										actor.effectDone = true;
										int k = 0;
										while( k < effects.getSize()) {
											building = (Building) effects.get( k);
											if( building.effectId ==  actor.skillId) {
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
						if( actor.effectDone && actor.counter > 40) {
							if( target !=  null && target.heldDamage !=  0) {
								// Any heldDamage the target had built up is moved into pendingDamage
								// and cleared.
								target.pendingDamage +=  target.heldDamage;
								target.heldDamage =  0;
							}
							
							releaseSkillSprite();
							// The actor's sprite, released at tick 6, is reloaded from its stats
							// path before the actor is shown again.
							actor.getSprite().load( actor.hero.getModelPath(), 0);
							actor.hidden =  false;
							if( target !=  null)
								resetPosition( target);
							dimField = false;
							if( target !=  null) {
								target.lastHitFrame =  0;
								AnimationPlayer.halfRate =  false;
								target.wasAttacking = false;
								target.effectDone =  false;
								resetAttackCounts( enemyList);
							}
							AnimationPlayer.halfRate =  false;
							if( actor.charged) {
								actor.charged =  false;
								actor.attackMod =  0;
							}
							actor.lastHitFrame =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							actionMode =  5;
							consumeAction( actor);
							if(scripted)
								scriptStep = 0;
							messageList.clear();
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
						loadSkillSprite( false, actor);
						actor.setPlayMode((byte) 1);
						actor.setState(4);
						actor.drainTotal = GameCore.actionTable.calcCost( actor.skillId, actor.skillLevel);
						actor.drainRemaining = actor.drainTotal;
						awardSkillProgress( actor);
						actor.lastHitFrame =  0;
						dimField = true;
						flashColor = 0xFFFFFF;
					}
					else
					if( actor.counter > 6) {
						// The launch effect is created once, on the first new hit frame of the
						// actor's own animation.
						if( !actor.wasAttacking
							&& hasHitFrame( actor) 
							&& actor.lastHitFrame !=  actor.getFrameIndex()) {
							actor.lastHitFrame =  actor.getFrameIndex();
							Building building = new Building(effectSprite, actor.startX - (actor.getFrameWidth( actor.getSequenceId()) ),
									actor.startY + 1, (byte) 0);
							// Its y is fieldTop plus four times its own height, which
							// replaces the y given to the constructor.
							building.y = fieldTop + (building.getFrameHeight( building.getSequenceId()) << 2);
							building.sortByStartY =  true;
							building.upgrading =  true;
							building.effectId =  actor.skillId;
							building.entryKind =  4;
							building.setPlayMode((byte) 1);
							building.changeSequence( 0, (byte) 1);
							effects.add( building);
							drawList.add( building);
							actor.wasAttacking =  true;
						}
						Building building;
						int k = 0;
						while( k < effects.getSize()) {
							 building = (Building) effects.get( k);
							// The literal 24 matches actor.skillId here, since this branch only
							// runs for skillId 24.
							if( building.effectId ==  24) {

								if( building.upgrading) {
									if( building.getBoxCount() > 0)
										startFlash( false);
									if( hasHitFrame( building) && !building.wasAttacking) {
										building.wasAttacking = true;
										building = new Building(effectSprite, screenWidth / 4, fieldTop, (byte) 0);
										// Placed at (260 + 42) / 2 + 70 = 221 with the defaults.
										building.y =  (bottomY + fieldTop) / 2 + 70;
										building.sortByStartY =  true;
										building.setPlayMode((byte) 2);
										building.changeSequence( 1, (byte) 2);
										building.effectId =  actor.skillId;
										building.entryKind = 4;
										building.frame = 1;
										effects.add( building);
										drawList.add( building);
										// endlessShake is set along with this startShake call and is
										// cleared when the ball phase ends.
										startShake( 0, 1, 6, true);
										endlessShake = true;
									}

								}else {
									// On these effects, frame is the stage number set when they
									// were spawned, not an animation frame.
									switch( building.frame) {
										case 1: {
											// The stage 1 effect spawns its two children on each
											// new hit frame.
											if( hasHitFrame( building) 
												&& building.lastHitFrame !=  building.getFrameIndex()) {
												building.lastHitFrame =  building.getFrameIndex();
												Building secondEffect = new Building(effectSprite, building.x, bottomY + 1, (byte) 0);
												secondEffect.y = building.y;
												secondEffect.sortByStartY =  true;
												secondEffect.skillId = building.effectId;
												secondEffect.entryKind = 4;
												secondEffect.effectId =  actor.skillId;
												secondEffect.setPlayMode((byte) 0);
												secondEffect.changeSequence( 2, (byte) 0);
												secondEffect.frame = 2;
												effects.add( secondEffect);
												drawList.add( secondEffect);

												Building building3 = new Building(effectSprite, building.x, bottomY + 2, (byte) 0);
												// With the defaults this y is 42 + (218 / 4) = 42 +
												// 54 = 96, because integer division drops the half.
												building3.y =  fieldTop + (bottomY - fieldTop) / 4;
												building3.sortByStartY =  true;
												building3.entryKind = 4;
												building3.effectId =  actor.skillId;
												building3.frame = 3;
												building3.setPlayMode((byte) 0);
												building3.changeSequence( 2, (byte) 0);
												effects.add( building3);
												drawList.add( building3);
												 }
											
											break;
										}
										case 2: {
											// Stage 2 counts its own ticks. Phase one scatters
											// balls; phase two, marked by effectDone, waits and
											// then deals damage.
											building.counter++;
											if(!building.effectDone) {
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
													int j = bottomY- fieldTop - 25;
													int left = building.x - i / 2;
													int l = fieldTop;
													
													int i1 = GameUtils.randomRange( left + 10, i + left - 20);
													int j1 = GameUtils.randomRange( l, j + l);
													int k1 = bottomY + 3;
													Building newEffect = new Building(magicHitSprite, i1, k1, (byte) 0);
													newEffect.y = j1; 
													newEffect.sortByStartY =  true;
													newEffect.setPlayMode((byte) 2);
													newEffect.changeSequence( 0, (byte) 2);
													effects.add( newEffect);
													drawList.add( newEffect);
												}
												// After tick 30 the counter restarts at 4. Hits land
												// once counter passes 8, about five ticks later.
												if( building.counter > 30) {
													building.effectDone =  true;
													building.counter =  4;
													startFlash( true);
													flashColor = 0xFFFFFF;
													endlessShake = false;
													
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

													actor.effectDone = true;
													int j1 = 0;
													for(j1 = 0; j1 < effects.getSize(); j1++) {
														building = (Building) effects.get( j1);
														if( building.effectId ==  24) {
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
												building.effectDone=true;
											break;
										}
											
									}
								}
							}
							k++;
						}

						// The teardown runs on the same tick the actor is marked done, with no
						// minimum counter.
						if( actor.effectDone) {
							dimField = false;
							AnimationPlayer.halfRate = false;
							actor.lastHitFrame =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							if( actor.charged) {
								actor.charged =  false;
								actor.attackMod =  0;
							}
							actionMode =  5;
							consumeAction( actor);
							if(scripted)
								scriptStep = 0;
							messageList.clear();
							// The sound player is released only when no effect with this skillId
							// is left. The scan stops at the first match and otherwise releases at
							// the last index. For example, with three unrelated effects it
							// releases at k1 = 2.
							if( effects.getSize() ==  0) {
								releaseSkillSprite();
							}else {
								int k1 = 0;
								while( k1 < effects.getSize()){
									if((( Building) effects.get( k1)).effectId ==  actor.skillId)
										break;
									if( k1 ==  effects.getSize() - 1) {
										releaseSkillSprite();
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
					int scan = 0;
					while(scan < enemyList.getSize()) {
						if(( (Player) enemyList.get( scan)).selected) {
							player = (Player) enemyList.get( scan);
							break;
						}
						scan++;
					}
					actor.counter++;
					showActionName( actor);
					// At tick 6 the actor's sprite is released and hidden is set; both are undone
					// in the teardown.
					if( actor.counter ==  6) {
						actor.getSprite().release();
						actor.hidden =  true;
						resetAttackCounts( enemyList);
						loadSkillSprite( false, actor);
						dimField = true;
						awardSkillProgress( actor);
						actor.drainTotal = GameCore.actionTable.calcCost( actor.skillId, actor.skillLevel);
						actor.drainRemaining = actor.drainTotal;
						
						Building newEffect = new Building(effectSprite, actor.x, actor.y, (byte) 0);
						newEffect.effectId =  actor.skillId;
						newEffect.setPlayMode((byte) 2);
						newEffect.changeSequence( 0, (byte) 2);
						newEffect.upgrading =  true;
						effects.add( newEffect);
						drawList.add( newEffect);
					}else if(actor.counter >  6) {
						int effectSlot = 0;
						
						while(effectSlot < effects.getSize()) {
							Building building = (Building) effects.get( effectSlot);

							if( building.effectId ==  actor.skillId) {
								if( building.upgrading) {
									if( building.isFinished()) {
										building.setState(11);
										// The target effect starts at the target's right edge and
										// is moved back by half a width for unit id 3005.
										Building building3 = new Building(effectSprite, player.x + player.getFrameWidth( player.getSequenceId()), player.y + 1, (byte) 0);
										building3.effectId =  actor.skillId;
										if( player.enemyUnit.unitId == 3005) {
											building3.x -= player.getFrameWidth( player.getSequenceId()) / 2;
										}
										building3.setPlayMode((byte) 2);
										building3.changeSequence( 1, (byte) 2);
										building3.upgrading =  false;
										effects.add( building3);
										drawList.add( building3);
									}
								}else {
									// While the effect holds values on a frame without a hit, the
									// scene is unhidden, flashColor is set and flashTimer is set
									// to 4.
									if( building.getBoxCount() > 0 && !hasHitFrame( building)) {
										startFlash( false);
										flashColor = 0xFFFFFF;
										flashTimer = 4;
									}
									if( collides( building, player) 
										&& building.lastHitFrame !=  building.getFrameIndex() 
										&& player.hitsTaken < actor.hitCount) {
										// The last allowed hit uses different applyHit flags.
										// With hitCount 3, hits at hitsTaken 0 and 1 pass (true,
										// false) and the hit at hitsTaken 2 passes (false, true).
										if( player.hitsTaken ==  actor.hitCount - 1)
											applyHit( actor, player, false, true);
										else
											applyHit( actor, player, true, false);
										if(!shakeActive)
											startShake( 0, 1, 6, false);
										player.hitsTaken++;
									}
									// A finished effect marks the actor done and moves the
									// target's heldDamage into pendingDamage.
									if( building.isFinished()) {
										actor.effectDone = true;
										if( player.heldDamage !=  0) {
											player.pendingDamage +=  player.heldDamage;
											player.heldDamage =  0;
										}
									}
								}
							}
							effectSlot++;
						}
						// The teardown also needs counter above 70.
						if( actor.effectDone && actor.counter > 70) {
							releaseSkillSprite();
							actor.getSprite().load( actor.hero.getModelPath(), 0);
							actor.hidden =  false;
							dimField = false;
							if( player !=  null) {
								player.lastHitFrame =  0;
								AnimationPlayer.halfRate =  false;
								player.wasAttacking = false;
								player.effectDone =  false;
							}
							AnimationPlayer.halfRate =  false;
							actor.lastHitFrame =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							if( actor.charged) {
								actor.charged =  false;
								actor.attackMod =  0;
							}
							actionMode =  5;
							consumeAction( actor);
							if(scripted)
								scriptStep = 0;
							messageList.clear();
						}
					}
					break;
				}
				case 6: {
					handleInput( actor);
					break;
				}
				case 18: {
					updateProjectileSkill( actor);
					break;
				}
				// Defense 34 is a short dash with a projectile. On its hit frame the launch effect
				// spawns two effects on the target, and those effects deal the hits.
				case 34: {
					actor.counter++;
					showActionName( actor);
					Player player = null;
					int index = 0;
					while(index < enemyList.getSize()) {
						if(( (Player) enemyList.get( index)).selected) {
							player = (Player) enemyList.get( index);
							break;
						}
						index++;
					}
					// With no selected enemy the counter jumps to 41, so the tick 6 setup never
					// runs.
					if( player ==  null)
						actor.counter =  41;
					if( actor.counter ==  6) {
						resetAttackCounts( enemyList);
						loadSkillSprite( false, actor);
						dimField = true;
						awardSkillProgress( actor);
						actor.effectDone = false;
						actor.wasAttacking = false;
						actor.drainTotal = GameCore.actionTable.calcCost( actor.skillId, actor.skillLevel);
						actor.drainRemaining = actor.drainTotal;
						// The 2 px shift at setup is undone by resetPosition in the teardown.
						actor.x -=  2;
						
						Building building = new Building(effectSprite, actor.x, actor.y + 1, (byte) 0);
						building.x = actor.x - actor.getFrameWidth( actor.getSequenceId()) / 2;
						building.y = actor.y;
						building.upgrading = true;
						building.effectId =  actor.skillId;
						building.setPlayMode((byte) 1);
						building.changeSequence( 0, (byte) 1);
						building.entryKind =  -15;
						drawList.add( building);
						effects.add( building);
						flashColor = 0xFFFFFF;
					}else if(actor.counter > 6) {
						
						int effectIndex = 0;
						while(effectIndex < effects.getSize()) {
							
							Building building = (Building) effects.get( effectIndex);

							if( building.effectId ==  actor.skillId) {
								if( building.upgrading) {
									// The target effects are spawned only once, because
									// actor.wasAttacking blocks any repeat.
									if( !actor.wasAttacking 
										&& building.lastHitFrame !=  building.getFrameIndex() 
										&& hasHitFrame( building)) {
										building.lastHitFrame =  building.getFrameIndex();
										actor.wasAttacking =  true;
										player.wasAttacking =  true;
										Building newEffect = new Building(effectSprite, player.x, player.y, (byte) 0);
										newEffect.setPlayMode((byte) 2);
										newEffect.changeSequence( 1, (byte) 2);
										newEffect.effectId =  actor.skillId;
										newEffect.entryKind =  -15;
										effects.add( newEffect);
										drawList.add( newEffect);

										Building secondEffect = new Building(effectSprite, player.x, player.y, (byte) 0);
										secondEffect.setPlayMode((byte) 0);
										secondEffect.changeSequence( 2, (byte) 0);
										secondEffect.effectId =  actor.skillId;
										secondEffect.entryKind =  -15;
										effects.add( secondEffect);
										drawList.add( secondEffect);
									}
									if( building.getBoxCount() > 0 && !hasHitFrame( building) && flashTimer ==  0)
										flashTimer = 6;
								}else if(actor.wasAttacking) {
									if( building.getBoxCount() > 0 && !hasHitFrame( building) && flashTimer ==  0)
										flashTimer = 6;
									if( building.isFinished()){
										actor.effectDone = true;
										int k1 = 0;
										while( k1 < effects.getSize()) {
											Building building3 = (Building) effects.get( k1);
											if( building3.effectId ==  actor.skillId){
												building3.setState(11);
											}
											k1++;
										}
									}
									if((hasHitFrame( building) && building.lastHitFrame !=  building.getFrameIndex())) {
										building.lastHitFrame =  building.getFrameIndex();
										if( player.hitsTaken < actor.hitCount) {
											applyHit( actor, player, true, true);
											player.hitsTaken++;
											// While the scene is not active, each hit also calls
											// startShake with 24.
											if(!shakeActive)
												startShake( 0, 1, 24, false);
										}
									}
								}
							}
							effectIndex++;
						}
						
						// The skill ends once an effect has finished and the counter has passed
						// 40.
						if( actor.counter > 40 && actor.effectDone){
							dimField = false;
							if( player !=  null) {
								player.lastHitFrame =  0;
								AnimationPlayer.halfRate =  false;
								player.wasAttacking = false;
								player.effectDone =  false;
							}
							AnimationPlayer.halfRate =  false;
							if( actor.charged) {
								actor.charged =  false;
								actor.attackMod =  0;
							}
							actor.lastHitFrame =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							actionMode =  5;
							consumeAction( actor);
							if(scripted)
								scriptStep = 0;
							messageList.clear();
							releaseSkillSprite();
						}
						
					}
					
					break;
				}
			}
		// This break ends kind 4, so control never falls into kind 5.
		break;
		// Kind 5 updates against heroList unless the actor is using item 23, in which
		// case it uses enemyList.
		case 5: {
			if( !actor.usingItem || actor.skillId !=  23)
				updateSupportSkill( heroList, actor);
			else
				updateSupportSkill( enemyList, actor);
			break;
		}
		case 3: 
			// Defense 13 runs the area skill; every other kind 3 actor falls back to
			// handleInput.
			if( actor.skillId ==  13){
				updateAreaSkill( actor);
				break;
			}
			handleInput( actor);
			break;
		// Kind 1 is the plain melee attack. Tick 1 announces it, tick 2 applies damage, tick 3
		// starts the attack animation, and later ticks check contact until the animation ends.
		case 1: {
			Player targetFoe = null;
			if( !scripted) {
				int k ;
				// The scan records the last selected enemy, both in targetFoe and in cursor.
				for( k = 0; k < enemyList.getSize(); k++) {
					if((( Player) enemyList.get( k)).selected) {
						enemyList.cursor = k;
						targetFoe = (Player) enemyList.get( k);
					}
				}
				
			} else {
				targetFoe = (Player) enemyList.get( enemyList.cursor);
			}
				
			if( actor.counter ==  0 && !scripted && targetFoe !=  null){
				// On the first tick a roll below dodgeChance sets the target's dodged flag. A
				// status of 3 always clears it.
				if( GameUtils.randomRange(0, 100) < dodgeChance( actor, targetFoe))
					targetFoe.dodged =  true;
				else
					targetFoe.dodged =  false;
				if( targetFoe.status ==  3)
					targetFoe.dodged =  false;
			}
			
			int i = 0;
			if( targetFoe !=  null){
				if( targetFoe.dodged)
					i = -targetFoe.getFrameWidth( 0) / 2;
				else
					i = 0;
			}
			
			actor.counter++;
			if( actor.counter ==  1) {
				resetAttackCounts( enemyList);
				// The actor steps back 2 px here and forward 4 px at tick 3, leaving it 2 px ahead
				// until resetPosition.
				actor.x -=  2;
				showElementIcon( actor.hero.getLevel());
				showMessage(false, "\u666e\u901a\u653b\u51fb",
				0xFFFFFF, 0xFFFFFF);
			}else if( actor.counter ==  2) {
				if( targetFoe !=  null)
					alignToTarget( actor, targetFoe, 0);
			}else if( actor.counter ==  3) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
				
				actor.x +=  4;

			}else if( actor.counter > 3) {
				if( collides( actor, targetFoe) && actor.lastHitFrame !=  actor.getFrameIndex()) {
					// A dodging target not in state 6 gets a hit marker instead of damage.
					if( targetFoe.dodged && targetFoe.state !=  6) {
						targetFoe.x = i + targetFoe.x;
						spawnDodgeLabel( targetFoe);
					}else if( targetFoe.hitsTaken < actor.hitCount){
						applyHit( actor, targetFoe, false, true);
						targetFoe.hitsTaken++;
					}
					actor.lastHitFrame =  actor.getFrameIndex();
				}
				// When the animation ends the target goes back to startX. The teardown waits until
				// tick 16, so a short animation still holds.
				if( actor.isFinished()){
					if( targetFoe !=  null)
						targetFoe.x = targetFoe.startX;
					if( actor.counter >=  15){
						resetPosition( actor);
					}
					if( actor.counter >=  16){
						actor.setPlayMode((byte) 0);
						actor.setState(0);
						actor.lastHitFrame =  0;
						
						if( actor.charged) {
							actor.charged = false;
							actor.attackMod = 0;
						}
						resetPosition( actor);
						if( targetFoe !=  null)
							resetPosition( targetFoe);
						actor.dodged = false;
						if( targetFoe !=  null)
							targetFoe.dodged =  false;
						actor.mode = 1;
						actor.counter = 0;
						actionMode = 5;
						consumeAction( actor);
						messageList.clear();
						if(scripted)
							scriptStep = 0;
						
					}
				}
			}
			
			break;
		}
		// Kind 2 is a dash or projectile attack. Frame 0 dashes into contact; frame 1 relies on
		// -17 effects linked to each enemy through unitIndex.
		case 2: {
			Player player = null;
			int i = 0;
			// Every selected enemy gets lastHitFrame -1, and the last selected one becomes the target.
			while(i < enemyList.getSize()) {
				if(( (Player) enemyList.get( i)).selected){
					enemyList.cursor = i;
					player = (Player) enemyList.get( i);
					player.lastHitFrame =  -1;
				}
				i++;
			}
			actor.counter++;
			 showActionName( actor);
			if( actor.counter ==  6) {
				actor.drainTotal = GameCore.actionTable.calcCost( actor.skillId, actor.skillLevel);
				actor.drainRemaining = actor.drainTotal;
				awardSkillProgress( actor);
				loadSkillSprite( false, actor);
				resetAttackCounts( enemyList);
				resetAttackCounts( heroList);
				actor.effectDone = false;
				actor.wasAttacking = false;
				actor.lastHitFrame =  -1;
				if( player !=  null) {
					player.effectDone = false;
					player.wasAttacking = false;
				}
				actor.x -=  2;
				// Only skillId 25 and 22 set dimField here.
				if( actor.skillId ==  25 || actor.skillId ==  22)
					dimField = true;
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
					if( collides( actor, player) && actor.lastHitFrame !=  actor.getFrameIndex()) {
						actor.lastHitFrame =  actor.getFrameIndex();
						if( player.dodged && player.state !=  6);
						else if( player.hitsTaken < actor.hitCount) {
							applyHit( actor, player, false, true);
							player.hitsTaken++;
							// Defense 22 also calls startShake with 12 after each hit while the
							// scene is not active.
							if( actor.skillId ==  22) {
								if(!shakeActive)
									startShake( 0, 1, 12, false);
							}
						}
						actor.lastHitFrame =  actor.getFrameIndex();
					}
					if(!actor.isOnLastFrame())
						actor.x -=  2;
				}else {
					if( actor.frame ==  1) {
						// Any enemy already marked effectDone ends the status phase for the actor.
						for( i = 0; i < enemyList.getSize(); i++)
							if((( Player) enemyList.get( i)).effectDone)
								actor.effectDone = true;
						if( hasHitFrame( actor)) {
							if(!actor.effectDone) {
								if( actor.lastHitFrame !=  actor.getFrameIndex()) {
									for( i = 0; i < enemyList.getSize(); i++) {
										player = (Player) enemyList.get( i);
										if( player.selected 
											&& player.hitsTaken < actor.hitCount) {
											// On a new hit frame, addStatusEffect receives each
											// selected enemy's index and the actor's skillId.
											addStatusEffect( player, i, actor.skillId);
										}
									}
									actor.lastHitFrame =  actor.getFrameIndex();
								}
							}
						}
						for( i = 0; i < enemyList.getSize(); i++) {
							player = (Player) enemyList.get( i);
							if( player.selected) {
								for( int j = 0; j < effects.getSize(); j++) {
									Building building = (Building) effects.get( j);
									// Only -17 effects whose unitIndex equals this enemy's index
									// are updated for it.
									if( building.entryKind == -17) {
										if( building.unitIndex == i) {
											building.counter++;
											if( building.getBoxCount() > 0) {
												for( int k = 0; k < building.getBoxCount(); k++) {
													if( building.getBoxValue( k, (byte) 1) == 0)
														fieldFlash = true;
												}
												
											}
											if( building.lastHitFrame != building.getFrameIndex() 
												&& collides( building, player)) {
												building.lastHitFrame =  building.getFrameIndex();
												if( player.hitsTaken < actor.hitCount) {
													applyHit( actor, player, true, true);
													player.hitsTaken++;
													
												}
												// Reaching hitCount marks the enemy done, even if
												// the effect is still playing.
												if( player.hitsTaken ==  actor.hitCount) {
													
													player.effectDone = true;
												}
												
											}
											// A finished effect marks both its enemy, found again
											// through unitIndex, and the actor done.
											if( building.isFinished()) {
												building.setState(11);
												((Player) enemyList.get( building.unitIndex)).effectDone = true;
												actor.effectDone = true;
											}
											if(!shakeActive && !actor.effectDone && building.getBoxCount() > 0)
												startShake( 0, 1, 6, false);
										}

									}
								}
							}
						}
					}
				}
				// Because && binds tighter than ||, this reads: effectDone, or (frame is not 1 and
				// the animation finished), and in both cases counter above 26. Since counter is
				// then at least 27, both inner blocks run on the same tick.
				if( ( actor.effectDone || actor.frame !=  1 && actor.isFinished()) && actor.counter > 26) {
					
					if( actor.counter >=  26) {
						resetPosition( actor);
						actor.x -=  2;
					}
					if( actor.counter >=  27) {
						dimField = false;
						actor.setPlayMode((byte) 0);
						actor.setState(0);
						if( actor.charged) {
							actor.charged = false;
							actor.attackMod = 0;
						}
						actor.lastHitFrame =  0;
						if( player !=  null)
							player.lastHitFrame =  0;
						resetAttackCounts( heroList);
						resetAttackCounts( enemyList);
						if( player !=  null)
							resetPosition( player);
						resetPosition( actor);
						actor.mode =  1;
						actor.counter =  0;
						actionMode =  5;
						consumeAction( actor);
						if(scripted)
							scriptStep = 0;
						messageList.clear();
						
					}
				}
			}
			
			
			break;
		}
	// Kind 6 fires projectiles. Every fourth tick after the hit frame, one projectile is launched
	// per selected enemy, tagged -13 and linked by unitIndex. Each moves on its own until it
	// hits, finishes or leaves the screen on the left.
	case 6: {
		actor.counter++;
		showActionName( actor);
		if( actor.counter ==  6) {
			actor.wasAttacking = false;
			actor.effectDone = false;
			for( int j = 0; j < enemyList.getSize(); j++) {
				Player player = (Player) enemyList.get( j);
				player.effectDone = false;
				player.wasAttacking = false;
			}
			loadSkillSprite( false, actor);
			actor.setPlayMode((byte) 1);
			actor.setState(4);
			// When scripted is set, the damage lookup and awardSkillProgress are skipped.
			if(!scripted) {
				actor.drainTotal = GameCore.actionTable.calcCost( actor.skillId, actor.skillLevel);
				actor.drainRemaining = actor.drainTotal;
				awardSkillProgress( actor);
			}
			resetAttackCounts( enemyList);
			resetAttackCounts( heroList);
			if( actor.skillId == 6)
				dimField = true;
		} else
		if( actor.counter > 6) {
			if(!actor.wasAttacking && hasHitFrame( actor)) {
				actor.wasAttacking = true;
				actor.lastHitFrame =  actor.getFrameIndex();
			}
			// Projectiles are fired on ticks 8, 12, 16 and so on. The counter actor.hitsTaken rises
			// once for each enemy in the list, so hitCount caps the total count of those steps.
			if( actor.wasAttacking && !actor.effectDone && actor.counter %  4 ==  0
				&& actor.hitsTaken < actor.hitCount) {
				for( int l = 0; l < enemyList.getSize(); l++) {
					Player targetFoe = (Player) enemyList.get( l);
					if( targetFoe.selected) {
						Building newEffect = new Building(effectSprite, actor.x, actor.y + 1, (byte) 0);
						newEffect.setPlayMode((byte) 0);
						newEffect.changeSequence( 0, (byte) 0);
						newEffect.effectId =  actor.skillId;
						newEffect.unitIndex = enemyList.indexOf( targetFoe);
						newEffect.entryKind =  -13;
						newEffect.lastHitFrame = 0;
						// velocityX is the fixed x step per tick: -16, or -14 for the skillId 27
						// variant.
						newEffect.velocityX =  -16;

						if( actor.skillId ==  27) {
							newEffect.velocityX =  -14;
							newEffect.upgrading =  true;
						}
						// The y step scales velocityX by the height-to-width ratio to the target,
						// computed with integer math. For example, with dy 30 and dx 120: 16 *
						// 3000 / 120 = 400, then 400 / 100 = 4, so each tick moves 16 px left and
						// 4 px down.
						newEffect.velocityY = (( Math.abs( newEffect.velocityX) * ((targetFoe.y - actor.y) * 100)) 
							/  Math.abs( actor.x - targetFoe.x)) 
							/  100;
						effects.add( newEffect);
						drawList.add( newEffect);
					}
					actor.hitsTaken++;
				}
			}
			int i1 = 0;
			while( i1 < effects.getSize()) {
				Building building = (Building) effects.get( i1);
				if( building.entryKind ==  -13) {
					building.counter++;
					building.x += building.velocityX;
					building.y += building.velocityY;
					// A projectile stops when its animation ends or when it has passed fully off
					// the left edge, and that stop marks the actor done.
					if( building.isFinished() || building.x < - building.getFrameWidth( building.getSequenceId())) {
						building.setState(11);
						actor.effectDone = true;
					}
					// Only skillId 17 calls startShake at this point.
					if(!shakeActive && !actor.effectDone && building.getBoxCount() > 0 &&!shakeActive) {
						if( actor.skillId ==  17)
							startShake( 0, 1, 6, true);
					}
				}
				i1++;
			}
			for( int j1 = 0; j1 < enemyList.getSize(); j1++) {
				Player foe = (Player) enemyList.get( j1);
				if( foe.selected) {
					for( int k1 = 0; k1 < effects.getSize(); k1++) {
						Building building3 = (Building) effects.get( k1);
						if( building3.entryKind ==  -13) {
							//计算伤害
							if( building3.unitIndex == j1) {
								if( building3.getBoxCount() > 0) {
									for( int box = 0; box < building3.getBoxCount(); box++) {
										if( building3.getBoxValue( box, (byte) 1) == 0) {
											
											if( building3.effectId ==  6 
											||	actor.skillId ==  21) {
												if(!shakeActive && !endlessShake) {
													startShake( 0, 1, 12, true);
													endlessShake = true;
												}
											}
											else {
												
												fieldFlash = true;
											}
										}
									}
									
								}
								if( collides( building3, foe)) {
									// A skillId 27 projectile does not hit on contact. It spawns
									// an impact effect at the target, raised by liftHeight when the
									// target is elevated, retires itself and leaves the switch for
									// this tick.
									if( building3.effectId ==  27 && building3.upgrading) {
										Building impact = new Building(effectSprite, foe.x, foe.y + 1, (byte) 0);
										int baseY = impact.startY;
										if( foe.enemyUnit.passive)
											baseY -= liftHeight;
										impact.y = baseY - foe.getFrameHeight( foe.getSequenceId()) / 2;
										impact.sortByStartY =  true;
										impact.setPlayMode((byte) 2);
										impact.changeSequence( 1, (byte) 2);
										impact.effectId =  actor.skillId;
										impact.unitIndex = enemyList.indexOf( foe);
										impact.entryKind =  -13;
										impact.lastHitFrame = 0;
										effects.add( impact);
										drawList.add( impact);
										building3.setState(11);
										break action;
									}
									// Once the target has taken hitCount hits, further contact
									// only marks it done.
									if( foe.hitsTaken < actor.hitCount) {
										applyHit( actor, foe, true, true);
										foe.hitsTaken++;
									} else {
										foe.effectDone = true;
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
				for( int foeIndex = 0; foeIndex < enemyList.getSize(); foeIndex++) {
					Player selectedFoe = (Player) enemyList.get( foeIndex);
					if( selectedFoe.selected) {
						if( !selectedFoe.effectDone) {
							actor.effectDone = false;
							break;
						}
						actor.effectDone = true;
					}
				}
				// When all targets are done and no effects remain, the counter jumps to 41 so the
				// teardown below runs at once.
				if( actor.effectDone && effects.getSize() ==  0) {
					actor.counter =  41;
				}
			}
			// The teardown needs the done flag and a counter of at least 41, which it reaches
			// either by the jump or after about 35 ticks of firing.
			if( actor.effectDone && actor.counter >= 41) {
				releaseSkillSprite();
				if( actor.charged) {
					actor.charged = false;
					actor.attackMod = 0;
				}
				resetPosition( actor);
				actor.setState(0);
				actor.setPlayMode((byte) 0);
				actor.mode = 1;
				actor.counter = 0;
				actor.lastHitFrame =  0;
				resetAttackCounts( heroList);
				resetAttackCounts( enemyList);
				endlessShake = false;
				dimField = false;
				actionMode = 5;
				consumeAction( actor);
				resetAttackCounts( enemyList);
				messageList.clear();
				if(scripted)
					scriptStep = 0;
			}
		}
		break;
	}
	}
	}
	/**
	 * Runs one frame of the command menu. While menuOpen is true, counter climbs to 6, and keys
	 * count only once it reaches 3, so the menu ignores input for a few frames. Confirm clears
	 * menuOpen; the next call zeroes counter, and the call after that runs menuIndex. For example,
	 * counter 6 plus confirm gives menuOpen false, then counter 0, then the entry runs. During
	 * those frames counter is below 3, so no key is read.
	 */
	private void handleMenuInput(Enemy hero, KeyInput keys) {
		// A unit in state 8 is marked finished and set to mode 1, but the rest of the frame still
		// runs.
		if (hero.state == 8) {
			hero.acted = true;
			hero.mode = 1;
		}

		if (this.menuOpen) {
			if (hero.counter < 6) {
				++hero.counter;
			}
		} else if (hero.counter > 0) {
			hero.counter = 0;
		} else if (hero.counter == 0) {
			// If any unit in enemyList is dead, execution waits: menuOpen stays false and this
			// check repeats on the next frame.
			for (int i = 0; i < this.enemyList.getSize(); ++i) {
				if (((Player) this.enemyList.get(i)).dead) {
					return;
				}
			}

			this.menuOpen = true;
			switch (hero.menuIndex) {
			// Attack starts single-hit, range-1 targeting with the first unit of enemyList
			// selected, and returns before the shared clear below.
			case 0:
				this.actionMode = 1;
				hero.kind = 1;
				this.enemyList.cursor = 0;
				hero.hitCount = 1;
				hero.range = 1;
				this.selectTargets(1, this.enemyList);
				messageList.clear();
				return;
			case 1:
				// Defend ends the unit's turn at once and marks it defending.
				hero.acted = true;
				hero.mode = 1;
				hero.state = 0;
				hero.defending = true;
				break;
			case 2:
				this.actionMode = 6;
				resetWindow(hero.hero.skills, 5);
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

			messageList.clear();
		}

		if (hero.counter >= 3) {
			// With scripted set, confirm ends the turn under actionMode 3 only on the
			// scriptedChoice entry; otherwise it arms execution by clearing menuOpen.
			if (keys.isPressed(262176)) {
				if (this.scripted) {
					if (hero.menuIndex == hero.scriptedChoice) {
						hero.acted = true;
						this.scriptStep = 0;
						this.greyUiImage = null;
						this.actionMode = 3;
					}
				} else {
					this.menuOpen = false;
				}
			} else if (keys.isPressed(16388)) {
				if (hero.menuIndex == 4) {
					hero.menuIndex = 0;
				} else {
					hero.menuIndex = 2;
				}

				// Emptying messageList shows the label of the new entry on the next check.
				if (!this.scripted) {
					messageList.clear();
				}
			} else if (keys.isPressed(131328)) {
				if (hero.menuIndex == 2) {
					hero.menuIndex = 0;
				} else {
					hero.menuIndex = 4;
				}

				if (!this.scripted) {
					messageList.clear();
				}
			} else if (keys.isPressed(32784)) {
				if (hero.menuIndex == 1) {
					hero.menuIndex = 0;
				} else {
					hero.menuIndex = 3;
				}

				if (!this.scripted) {
					messageList.clear();
				}
			} else if (keys.isPressed(65600)) {
				if (hero.menuIndex == 3) {
					hero.menuIndex = 0;
				} else {
					hero.menuIndex = 1;
				}

				if (!this.scripted) {
					messageList.clear();
				}
			} else if (keys.isPressed(8192)) {
				if (!this.scripted) {
					this.showTarget(hero);
					this.actionMode = 5;
					if (!this.scripted) {
						messageList.clear();
						return;
					}
				}

				return;
			}

			// Labels are rebuilt only once messageList is empty, so each index change adds the text
			// once. Entry 4 adds a second line in its own colours.
			if (messageList.getSize() <= 0) {
				switch (hero.menuIndex) {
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
		if (shadowImage == null) {
			shadowImage = GameUtils.loadImage("/shadow.png");
		} else {
			graphics.setClip(x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2, shadowImage.getWidth(),
					shadowImage.getHeight());
			GameUtils.drawImage(graphics, shadowImage,
					x - shadowImage.getWidth() / 2, y - shadowImage.getHeight() / 2);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void drawSelectionArrow(Graphics graphics, Actor actor) {
		int offset = 0;
		if (enemyList.getSize() > 0) {
			int drawX = actor.x;
			// The arrow sits above the actor's first part, plus liftHeight if it is raised, plus 30.
			// Subtracting animTick % 4 - 2, which ranges from -2 to 1, makes it bob; for example,
			// tick 5 gives -1, which moves it one pixel down.
			int drawY = actor.y - actor.getFrameHeight(0)
					- (actor.passive ? liftHeight : offset) - 30
					- ((int) (animTick % 4L) - 2);
			if (uiImage != null) {
				GameUtils.drawImageClipped(graphics, uiImage, drawX,
						drawY, 54, 82, 14, 19);
			}
		}
	}

	/**
	 * Releases any previous effectSprite before loading the actor's effect sprite. GameCore.active is
	 * raised only while a skillId-7 sprite is built with the extra 100 argument, and is always
	 * left false.
	 */
	private void loadSkillSprite(boolean param, Actor actor) {
		if (effectSprite != null) {
			effectSprite.release();
		}

		if (actor.skillId == 7) {
			GameCore.active = true;
			effectSprite = new Sprite(getEffectPath(false, actor), 100);
		} else {
			effectSprite = new Sprite(getEffectPath(false, actor));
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
	 * hitsTaken counts the hits a unit has taken from the current skill and is compared with the
	 * attacker's hitCount, so it must be zeroed before each skill.
	 */
	private static void resetAttackCounts(ObjectList list) {
		for (int idx = 0; idx < list.getSize(); ++idx) {
			((Actor) list.get(idx)).hitsTaken = 0;
		}

		endlessShake = false;
	}

	/**
	 * actionsLeft counts the actions left. Above 1 it drops and mode 0 lets the unit act again;
	 * otherwise the turn ends. For example, 2 gives one more action, and the next call finishes
	 * the unit.
	 */
	private static void consumeAction(Actor actor) {
		if (actor.actionsLeft > 1) {
			actor.actionsLeft--;
			actor.mode = 0;
		} else {
			actor.acted = true;
		}
	}

	/**
	 * Waits while any enemyList unit is in state 8 or 6 or has nonzero damageRemaining. Otherwise two keys
	 * move the selection in heroList and clear the display. A third key returns to the command
	 * menu at entry 0 with actionMode 0.
	 */
	private void handleHeroChoiceInput(Enemy hero, KeyInput keys) {
		for (int i = 0; i < this.enemyList.getSize(); ++i) {
			if (((Player) this.enemyList.get(i)).state == 8
					|| ((Player) this.enemyList.get(i)).state == 6
					|| ((Player) this.enemyList.get(i)).damageRemaining != 0) {
				return;
			}
		}

		if (hero.state == 8) {
			hero.acted = true;
			hero.mode = 1;
		}

		if (keys.isPressed(16388)) {
			hero.counter = 0;
			this.heroList.cursor = this.nextAlive(this.heroList);
			messageList.clear();
		} else if (keys.isPressed(131328)) {
			hero.counter = 0;
			this.nextAliveIndex(this.heroList);
			messageList.clear();
		} else if (keys.isPressed(266272)) {
			messageList.clear();
			this.actionMode = 0;
			hero.menuIndex = 0;
			hero.counter = 0;
			return;
		}

		if (messageList.getSize() <= 0) {
			this.showTarget(
					(Enemy) this.heroList.get(this.heroList.cursor));
		}

	}

	/**
	 * Returns true when an attack box of attacker, whose box value 1 equals 1, overlaps a box of
	 * target whose value 1 equals 0. Values 2 and 3 are offsets added to each actor's position, and
	 * 4 and 5 are passed as the rest of the box. target must be present, not in state 8 or 11 unless
	 * isHero, and within half a screen on each axis. The method returns right after testing the
	 * first value-0 box of target against the first attack box of attacker.
	 */
	private static boolean collides(Actor attacker, Actor target) {
		boolean hit = false;
		if (target != null && (target.state != 8 && target.state != 11 || target.isHero)
				&& Math.abs(attacker.x - target.x) < screenWidth >> 1
				&& Math.abs(attacker.y - target.y) < screenHeight >> 1) {
			if (attacker != null && target.getBoxCount() > 0 && attacker.getBoxCount() > 0) {
				for (int i = 0; i < attacker.getBoxCount(); ++i) {
					if (attacker.getBoxValue(i, (byte) 1) == 1
							&& target.getBoxCount() > 0) {
						for (int k = 0; k < target.getBoxCount(); ++k) {
							if (target.getBoxValue(k, (byte) 1) == 0) {
								if (GameUtils.rectsOverlap(
										attacker.x + attacker.getBoxValue(i,
												(byte) 2),
										attacker.y + attacker.getBoxValue(i,
												(byte) 3),
										attacker.getBoxValue(i, (byte) 4),
										attacker.getBoxValue(i, (byte) 5),
										target.x + target.getBoxValue(k,
												(byte) 2),
										target.y + target.getBoxValue(k,
												(byte) 3),
										target.getBoxValue(k, (byte) 4),
										target.getBoxValue(k, (byte) 5))) {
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
			actor.defending = false;
			resetPosition(actor);
			if (actor.state != 8) {
				actor.setState(0);
				actor.mode = 0;
			} else {
				actor.acted = true;
			}
		}

		list.cursor = 0;
	}

	/**
	 * Steps one frame of a skill aimed at the first selected unit on the opposite side. Frames 1
	 * to 5 only show the use effect. Frame 6 loads the effectSprite, spawns effect kinds 0 and 1, and
	 * enters state 4. Later frames drive each of the actor's tag -15 Buildings through its phase.
	 * The skill ends once counter passes 40 and effectDone is set.
	 */
	private void updateProjectileSkill(Actor actor) {
		Actor target = null;
		if (actor.isHero) {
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
			this.loadSkillSprite(false, actor);
			this.addProjectile(actor, target, this.effectSprite, 0, actor.x,
					actor.y, 0, false, false);
			this.addProjectile(actor, target, this.effectSprite, 1, actor.x,
					actor.y, 0, false, false);
			actor.setPlayMode((byte) 1);
			actor.setState(4);
			this.dimField = true;
			if (actor.isHero) {
				this.awardSkillProgress((Enemy) actor);
			}

			// drainTotal and drainRemaining start equal, from the actionTable value keyed by skillId
			// and skillLevel.
			actor.drainTotal = GameCore.actionTable.calcCost(
					actor.skillId, actor.skillLevel);
			actor.drainRemaining = actor.drainTotal;
		} else if (actor.counter > 6) {
			int i;
			Building building;
			int offsetY;
			boolean arcing;
			for (i = 0; i < this.effects.getSize(); ++i) {
				building = (Building) this.effects.get(i);
				if (building.entryKind == -15
						&& building.effectId == actor.skillId) {
					// stage selects the phase: 0 waits for the animation to end, then sets state 11
					// (the state removeDeadUnits drops). 1 falls, settles and throws sparks. 2
					// flies toward the target. 3 checks for impact.
					switch (building.stage) {
					case 0:
						if (building.isFinished()) {
							building.setState(11);
						}
						break;
					case 1:
						if (!building.acted) {
							// The effect moves by velocityY while the next step stays beyond
							// landingY, then snaps to it. With y 100, velocityY -8 and
							// landingY 80, it goes to 92, then 84, then snaps to 80. After
							// settling for more than 4 frames it is marked finished.
							if (building.y + building.velocityY > building.landingY) {
								building.y += building.velocityY;
								if (actor.counter > 4
										&& actor.counter % 2 == 0) {
									--building.velocityY;
								}
							} else {
								building.y = building.landingY;
								++building.counter;
								if (building.counter > 4) {
									building.setPlayMode((byte) 1);
									if (actor.isHero) {
										building.changeSequence(2,
												(byte) 1);
									} else {
										building.changeSequence(8,
												(byte) 1);
									}

									building.startY = actor.startY
											+ 1;
									building.counter = 0;
									building.acted = true;
								}
							}

							if (actor.getFrameIndex() > 2) {
								actor.setFrameIndex(2);
							}
						} else if (building.getFrameIndex() == 2
								|| building.getFrameIndex() == 8) {
							// A finished effect on frame 2 or 8 counts frames after its animation
							// ends. The first such frame starts flashTimer if it is idle, and
							// after 4 frames the flags are reset and the count restarts.
							if (building.isFinished()) {
								++building.counter;
								if (building.counter == 1
										&& this.flashTimer == 0) {
									this.flashTimer = 6;
								}

								if (building.counter > 4) {
									building.startY = actor.startY
											+ 1;
									building.setPlayMode((byte) 0);
									if (actor.isHero) {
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
									* (building.getFrameHeight(
											building.animState)
											/ 4);
							arcing = false;
							// Sparks are thrown a third of the width toward the target side until
							// the target has taken hitCount hits. Then the effect is removed, and
							// one last spark carries true as its final argument.
							if (target.hitsTaken < actor.hitCount) {
								if (building.counter % 2 == GameUtils
										.randomRange(0, 1)) {
									arcing = true;
								}

								if (actor.isHero) {
									this.addProjectile(
											actor,
											target,
											this.effectSprite,
											2,
											building.x - building
													.getFrameWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, arcing, false);
								} else {
									this.addProjectile(
											actor,
											target,
											this.effectSprite,
											2,
											building.x + building
													.getFrameWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, arcing, false);
								}
							} else {
								building.setState(11);
								if (actor.isHero) {
									this.addProjectile(
											actor,
											target,
											this.effectSprite,
											2,
											building.x - building
													.getFrameWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, false, true);
								} else {
									this.addProjectile(
											actor,
											target,
											this.effectSprite,
											2,
											building.x + building
													.getFrameWidth(
															building.animState)
													/ 3,
											building.y - offsetY,
											offsetY, false, true);
								}
							}
						}
						break;
					case 2:
						// Moves by (velocityX, velocityY) each frame until it passes a quarter of
						// the target's frame height above the target's startY. There it spawns
						// kind 3 offset by (+10, -10), passing its upgrading and lastHit flags
						// on.
						building.x += building.velocityX;
						building.y += building.velocityY;
						if (building.y > target.startY - target
								.getFrameHeight(target.getFrameIndex())
								/ 4) {
							this.addProjectile(actor, target,
									this.effectSprite, 3, building.x + 10,
									building.y - 10, 0,
									building.upgrading,
									building.lastHit);
							building.setPlayMode((byte) 2);
							building.setState(11);
						}
						break;
					case 3:
						// A finished effect marked lastHit sets the caster's effectDone, which
						// lets the skill end.
						if (building.isFinished()) {
							building.setPlayMode((byte) 2);
							building.state = 11;
							if (building.lastHit) {
								actor.effectDone = true;
							}
						}

						// Damage is counted once per animation state of the effect through
						// lastHitFrame. Only upgrading effects hurt, and each target takes at most
						// hitCount hits. startShake runs first unless shakeActive is set.
						if (collides(building, target)
								&& building.lastHitFrame != building
										.getFrameIndex()) {
							if (!shakeActive) {
								startShake(0, 1, 24, false);
							}

							if (building.upgrading
									&& target.hitsTaken < actor.hitCount) {
								building.lastHitFrame = building
										.getFrameIndex();
								this.applyHit(actor, target, true,
										true);
								++target.hitsTaken;
							}
						}
					}
				}
			}

			// Puts the caster back at its start, ends the attack and returns control to actionMode
			// 5; consumeAction then decides whether the unit acts again.
			if (actor.counter > 40 && actor.effectDone && actor.counter > 40) {
				resetPosition(actor);
				this.dimField = false;
				endlessShake = false;
				resetPosition(actor);
				actor.setState(0);
				actor.setPlayMode((byte) 0);
				actor.mode = 1;
				actor.counter = 0;
				this.actionMode = 5;
				if (actor.charged) {
					actor.charged = false;
					actor.attackMod = 0;
				}

				consumeAction(actor);
				if (this.scripted) {
					this.scriptStep = 0;
				}

				messageList.clear();
				// The sound player is released only when no Building in effects still has this
				// caster's skillId as effectId. The loop stops at the first match and
				// otherwise releases on the last index.
				if (this.effects.getSize() == 0) {
					this.releaseSkillSprite();
				} else {
					for (i = 0; i < this.effects.getSize(); ++i) {
						building = (Building) this.effects.get(i);
						if (building.effectId != actor.skillId) {
							if (i == this.effects.getSize() - 1) {
								this.releaseSkillSprite();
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
		} while (list.getSize() != 1 && index == list.cursor);

		return index;
	}

	/**
	 * Area skill. Frame 6 loads the effectSprite and zeroes hit counts on both sides; an isHero caster
	 * also looks up its damage and enters state 3. Hits start at the first attack frame for isHero
	 * casters, or at frame 10 otherwise, and the skill ends after frame 31 once effectDone is set.
	 */
	private void updateAreaSkill(Actor actor) {
		++actor.counter;
		this.showActionName(actor);
		if (actor.counter == 6) {
			this.loadSkillSprite(false, actor);
			resetAttackCounts(this.heroList);
			resetAttackCounts(this.enemyList);
			if (actor.isHero) {
				actor.drainTotal = GameCore.actionTable.calcCost(
						actor.skillId, actor.skillLevel);
				actor.drainRemaining = actor.drainTotal;
				this.awardSkillProgress((Enemy) this.heroList
						.get(this.heroList.indexOf(actor)));
			}

			if (actor.isHero) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
			}

			actor.animState = 0;
		} else if (actor.counter > 6) {
			int i;
			if (!actor.wasAttacking) {
				if (actor.isHero) {
					if (hasHitFrame(actor)) {
						actor.wasAttacking = true;
						this.startFlash(false);
						flashColor = 16711680;
					}
				} else if (actor.counter == 10) {
					actor.wasAttacking = true;
					this.startFlash(false);
					flashColor = 16711680;
				}
			} else {
				ObjectList targets;
				// Every even frame spawns an effect at the next areaPositions pair, shifted half a
				// screen right for right-side casters. For example, animState 0 gives (76, 167) or
				// (196, 167). animState steps by 2 while it is below 15, giving 8 effects.
				if (actor.counter % 2 == 0) {
					if (actor.animState < this.areaPositions.length - 1) {
						Building building = new Building(this.effectSprite,
								this.areaPositions[actor.animState]
										+ (actor.isHero ? 0
												: screenWidth / 2),
								this.areaPositions[actor.animState + 1],
								(byte) 0);
						building.entryKind = -13;
						building.effectId = actor.skillId;
						building.setPlayMode((byte) 2);
						building.changeSequence(0, (byte) 2);
						this.effects.add(building);
						drawList.add(building);
					}

					actor.animState += 2;
				}

				if (actor.isHero) {
					targets = this.enemyList;
				} else {
					targets = this.heroList;
				}

				// The caster's effectDone copies the flag of each selected unit in turn. Each
				// target sets that flag once it has taken hitCount hits, so the last target
				// checked decides when the skill may end.
				for (i = 0; i < targets.getSize(); ++i) {
					Actor target = (Actor) targets.get(i);
					if (target.selected) {
						if (target.effectDone) {
							actor.effectDone = true;
						} else {
							actor.effectDone = false;
						}

						for (int k = 0; k < this.effects.getSize(); ++k) {
							Building building = (Building) this.effects
									.get(k);
							// Only tag -13 effects whose effectId is 13 deal hits, once per
							// effect animation state.
							if (building.effectId == 13
									&& building.entryKind == -13
									&& target.hitsTaken < actor.hitCount
									&& collides(building, target) && building.lastHitFrame != building
											.getFrameIndex()) {
								building.lastHitFrame = building
										.getFrameIndex();
								// Left-side casters deal damage through applyHit; right-side
								// casters use performHit.
								if (actor.isHero) {
									this.applyHit(actor, target, true,
											true);
								} else {
									this.performHit(actor, target, true);
								}

								++target.hitsTaken;
							}
						}

						if (target.hitsTaken >= actor.hitCount) {
							target.effectDone = true;
						}
					}
				}

				if (actor.effectDone && actor.counter > 31) {
					this.dimField = false;
					actor.lastHitFrame = 0;
					flashColor = 16777215;
					resetPosition(actor);
					actor.setState(0);
					actor.setPlayMode((byte) 0);
					actor.mode = 1;
					actor.counter = 0;
					if (actor.charged) {
						actor.charged = false;
						actor.attackMod = 0;
					}

					this.actionMode = 5;
					consumeAction(actor);
					if (this.scripted) {
						this.scriptStep = 0;
					}

					messageList.clear();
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
					list.cursor = 0;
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
				if (actor.getBoxValue(i, (byte) 1) == 1) {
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
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	/**
	 * Flips defending on inactive drawList actors whose stats id equals unitId; a second call with the
	 * same unitId restores them.
	 */
	public static void toggleDefend(int unitId) {
		for (int i = 0; i < drawList.getSize(); ++i) {
			Actor actor = (Actor) drawList.get(i);
			if (!actor.isEffect && actor.stats.instanceId == unitId) {
				actor.defending = !actor.defending;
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

	private void applyStatusTurn(Actor actor) {
		int index = 0;
		// status 1 to 5 selects a status effect, and statusQueues[index] holds its queue of
		// per-turn values. Cases 1 and 4 add the head value to pendingDamage and show it. Case 2
		// adds 1 and consumes nothing. Cases 3 and 5 end the turn. An emptied queue sets
		// status to 7.
		switch (actor.status) {
		case 1:
			if (actor.statusQueues[0] == null) {
				return;
			}

			actor.pendingDamage += actor.statusQueues[0][0];
			actor.setState(6);
			this.addDamageNumber(actor, !actor.isHero, actor.statusQueues[0][0],
					0);
			spawnStatusEffect(actor.status, actor);
			break;
		case 2:
			++actor.pendingDamage;
			actor.setState(6);
			this.addDamageNumber(actor, !actor.isHero, 1, 0);
			spawnStatusEffect(actor.status, actor);
			index = 1;
			break;
		case 3:
			actor.attackMod = -10;
			if (actor.isHero) {
				actor.drainTotal = actor.statusQueues[2][0];
				actor.drainRemaining = actor.drainTotal;
				this.addDamageNumber(actor, !actor.isHero,
						actor.drainTotal, 2);
			}

			// A unit 3001 that is not invincible and below percentOf(maxHp, 30) cancels the
			// effect: statusQueues[2] is dropped and status becomes 7.
			if (actor.stats.unitId == 3001
					&& !((Player) actor).canDie
					&& ((Player) actor).enemyUnit.hp < percentOf(
							((Player) actor).enemyUnit.maxHp, 30)) {
				actor.status = 7;
				actor.statusQueues[2] = null;
				actor.attackMod = 0;
				return;
			}

			actor.acted = true;
			actor.mode = 1;
			spawnStatusEffect(actor.status, actor);
			index = 2;
			break;
		case 4:
			actor.defenseMod = -percentOf(actor.getDefense(), 30);
			actor.pendingDamage += actor.statusQueues[3][0];
			actor.setState(6);
			this.addDamageNumber(actor, !actor.isHero, actor.statusQueues[3][0],
					0);
			spawnStatusEffect(actor.status, actor);
			index = 3;
			break;
		case 5:
			if (actor.stats.unitId == 3001
					&& !((Player) actor).canDie
					&& ((Player) actor).enemyUnit.hp < percentOf(
							((Player) actor).enemyUnit.maxHp, 30)) {
				actor.status = 7;
				actor.statusQueues[4] = null;
				actor.attackMod = 0;
				return;
			}

			spawnStatusEffect(5, actor);
			actor.acted = true;
			actor.mode = 1;
			index = 4;
		}

		// Models above 3000 keep only the last queued value. {5, 3} becomes {3}, and the step
		// below then empties it.
		if (actor.stats.unitId > 3000 && actor.statusQueues[index] != null) {
			int[] frames = new int[] { actor.statusQueues[index][actor.statusQueues[index].length - 1] };
			actor.statusQueues[index] = frames;
		}

		// Drops the head of the queue. {5, 3} becomes {3}, and {3} becomes null with status
		// set to 7.
		if (actor.status != 2 && actor.statusQueues[index] != null) {
			int[] frames;
			int i;
			if (actor.statusQueues[index].length > 1) {
				frames = new int[actor.statusQueues[index].length - 1];

				for (i = 0; i < frames.length; ++i) {
					frames[i] = actor.statusQueues[index][i + 1];
				}

				actor.statusQueues[index] = frames;
			} else {
				actor.statusQueues[index] = null;
				actor.status = 7;
			}
		}

	}

	/**
	 * Tears the scene down. Each unit's stats.instanceId gets its originalSlot back, sprites are released, and
	 * lists, layers and static images are nulled. heroList, enemyList, messageList and itemDrops are
	 * null afterward, so the scene must be set up again before any update.
	 */
	private void releaseResources() {
		if (this.scripted) {
			this.goldReward = 0;
		}

		int i;
		// heroList sprites are released without a null check, so every unit there must still hold
		// a sprite.
		for (i = 0; i < this.heroList.getSize(); ++i) {
			Enemy hero = (Enemy) this.heroList.get(i);
			hero.hero.instanceId = hero.originalSlot;
			hero.getSprite().release();
		}

		for (i = 0; i < this.enemyList.getSize(); ++i) {
			Player foe = (Player) this.enemyList.get(i);
			foe.enemyUnit.instanceId = foe.originalSlot;
			if (foe.getSprite() != null) {
				foe.getSprite().release();
			}
		}

		this.enemyList.clear();
		this.enemyList = null;
		messageList.clear();
		messageList = null;
		this.heroList.clear();
		this.heroList = null;
		this.battleBackground = null;
		buffImage = null;
		this.boxOffsetY = 0;
		this.boxExtraHeight = 0;
		this.dimHeight = 0;
		this.itemDrops.clear();
		this.itemDrops = null;
		this.actionMode = 5;
		if (this.hitSparkSprite != null) {
			this.hitSparkSprite.release();
			this.magicHitSprite.release();
			this.statusSprite.release();
			this.recoverSprite.release();
			this.skillEffectSprite.release();
		}

		if (this.effectSprite != null) {
			this.effectSprite.release();
			this.effectSprite = null;
		}

		this.uiImage = null;
		this.buttonSheet = null;
		this.numberImage = null;
		this.faceImage = null;
		stateImage = null;
		shadowImage = null;
	}

	/**
	 * Sets up one action: unitId picks the acting unit, targetId the target, and option is -1 for a
	 * plain attack or an index into the actor's skill list. The target's dodged and staggered flags
	 * are set only when the flag value is exactly 1.
	 */
	public final void startScriptedAction(int unitId, int targetId, int option, int dodgeFlag, int staggerFlag, int damage) {
		com.game.battle.Actor actor = null;
		scripted = true;
		// Only inactive actors are matched. When several share an id, the last match wins.
		for(int i = 0; i < drawList.getSize(); i++) {
			com.game.battle.Actor unit = (com.game.battle.Actor)drawList.get(i);
			if(!unit.isEffect) {
				if(unit.stats.instanceId == unitId) {
					if(unit.isHero) {
						scriptedIsHero = true;
						heroList.cursor = heroList.indexOf(unit);
					} else {
						scriptedIsHero = false;
						enemyList.cursor = enemyList.indexOf(unit);
					}
					unit.counter = 0;
					actor = unit;
				}
				// This is a separate if, so one actor matching both ids is treated as both actor
				// and target.
				if(unit.stats.instanceId == targetId) {
					if(unit.isHero) {
						heroList.cursor = heroList.indexOf(unit);
					} else {
						enemyList.cursor = enemyList.indexOf(unit);
					}
					unit.counter = 0;
					if(dodgeFlag == 1) {
						unit.dodged = true;
					} else {
						unit.dodged = false;
					}
					if(staggerFlag == 1) {
						unit.staggered = true;
					} else {
						unit.staggered = false;
					}
					unit.scriptedDamage = damage;
				}
			}
		}

		// With no actor matching unitId nothing else changes, but scripted is still set.
		if(actor != null) {
			scripted = true;
			if(option == -1) {
				// The highlight goes to the opposite list's selectedIdx, which the targetId match
				// set. For example, an actor from itemList makes scriptedIsHero true, so the enemyList
				// entry at enemyList.selectedIdx is highlighted and given scriptedDamage.
				if(scriptedIsHero) {
					for(int i = 0; i < enemyList.getSize(); i++) {
						if(i == enemyList.cursor) {
							((com.game.battle.Player)enemyList.get(i)).selected = true;
							((com.game.battle.Player)enemyList.get(i)).scriptedDamage = damage;
						} else {
							((com.game.battle.Player)enemyList.get(i)).selected = false;
						}
					}

				} else {
					for(int i = 0; i < heroList.getSize(); i++) {
						if(i == heroList.cursor) {
							((com.game.battle.Enemy)heroList.get(i)).selected = true;
							((com.game.battle.Enemy)heroList.get(i)).scriptedDamage = damage;
						} else {
							((com.game.battle.Enemy)heroList.get(i)).selected = false;
						}
					}

				}
				actor.kind = 1;
				actor.hitCount = 1;
			} else {
				int skillId;
				// The first int of a skill entry is its skill id. An empty skill list falls back
				// to skill id 0 whatever option is.
				if(actor.stats.skills.getSize() > 0) {
					skillId = ((int[])actor.stats.skills.get(option))[0];
				} else {
					skillId = 0;
				}
				if(actor.isHero) {
					chooseSkill((com.game.battle.Enemy)actor, skillId);
				} else {
					chooseEnemySkill((com.game.battle.Player)actor, skillId);
				}
				// Range 1 highlights only the chosen target. A range above 1 gives scriptedDamage to
				// every unit on the opposing side without highlighting. A range of 0 or below
				// touches neither list.
				if(actor.range == 1) {
					if(scriptedIsHero) {
						for(int i = 0; i < enemyList.getSize(); i++) {
							if(i == enemyList.cursor) {
								((com.game.battle.Player)enemyList.get(i)).selected = true;
								((com.game.battle.Player)enemyList.get(i)).scriptedDamage = damage;
							} else {
								((com.game.battle.Player)enemyList.get(i)).selected = false;
							}
						}

					} else {
						for(int i = 0; i < heroList.getSize(); i++) {
							if(i == heroList.cursor) {
								((com.game.battle.Enemy)heroList.get(i)).selected = true;
								((com.game.battle.Enemy)heroList.get(i)).scriptedDamage = damage;
							} else {
								((com.game.battle.Enemy)heroList.get(i)).selected = false;
							}
						}

					}
				} else if(actor.range > 1) {
					if(scriptedIsHero) {
						for(int i = 0; i < enemyList.getSize(); i++)
							((com.game.battle.Player)enemyList.get(i)).scriptedDamage = damage;

					} else {
						for(int i = 0; i < heroList.getSize(); i++)
							((com.game.battle.Enemy)heroList.get(i)).scriptedDamage = damage;

					}
				}
				actor.acted = false;
				actor.counter = 0;
			}
			actor.acted = false;
			actor.counter = 0;
			// These values make the next update enter phase 2 with scriptStep 1, so the action
			// animates rather than waiting for input.
			scriptStep = 1;
			battlePhase = 2;
			actionMode = 3;
			messageList.clear();
		}
	}

	/**
	 * Runs one frame. Dead units are removed and both sides updated before the phase logic. The
	 * exit, intro and results sub-steps that return early skip both updateEffects and the animTick
	 * increment for that frame.
	 */
	public final void update(KeyInput keys) throws IOException {
		int i = 0;
		if((runScript || scripted) && !GameCore.commandRunner.isFinished())
			GameCore.commandRunner.run();
		if(battleOver)
			return;
		GameCore.talkScreen.isPopWindowDone();
		removeDeadUnits(enemyList);
		removeDeadUnits(heroList);
		for(int k = 0; k < enemyList.getSize(); k++)
			updateEnemyState((com.game.battle.Player)enemyList.get(k), -8);
		for(int k = 0; k < heroList.getSize(); k++)
			updateHeroState((com.game.battle.Enemy)heroList.get(k), 6);
		// While either flag is set, only effects advance. animTick is not increased, so phase
		// timing stays frozen.
		if(game.showing || game.shopOpen) {
			updateEffects();
			return;
		}
		phaseSwitch:
		switch(battlePhase) {
			case 0:
				if(animTick == 0L)
					game.initTransition(screenHeight / 20, 0, 0, 1);
				// Stays in phase 0 while game.gameOver is set.
				if(!game.transitionRunning) {
					if(scripted)
						battlePhase = 2;
					else
						battlePhase = 5;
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
							shakeOffsetX = 0;
							shakeOffsetY = 0;
							endlessShake = false;
							fieldFlash = false;
							// On a loss, only this last member's status queues and modifiers are
							// cleared before beginMode(0) is called.
							hero.buffQueues = new int[9][];
							hero.statusQueues = new int[5][];
							hero.attackMod = 0;
							hero.defenseMod = 0;
							hero.magicMod = 0;
							hero.status = 7;
							game.openPayWindow(0);
						} else {
							// On a win, each member is restored to full HP and mana is set from
							// getMpLimit. Death state and turn flags are cleared and actionsLeft is
							// reloaded from the member's first equipped id.
							for(int m = 0; m < heroList.getSize(); m++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(m);
								member.hero.hp = member.hero.getMaxHp();
								member.hero.mp = member.hero.getMpLimit();
								member.setFrameIndex(0);
								member.usingItem = true;
								addHitEffect(member, m, member, 0);
								member.usingItem = false;
								member.state = 0;
								messageList.clear();
								member.dead = false;
								member.setState(0);
								member.status = 7;
								actionMode = 5;
								member.acted = false;
								shakeActive = false;
								shakeOffsetX = 0;
								shakeOffsetY = 0;
								endlessShake = false;
								whiteOut = false;
								fieldFlash = false;
								dimField = false;
								member.actionsLeft = GameCore.attributeTable.getCost(member.hero.equippedIds[0]);
							}

							heroTurn = true;
							resetUnits(heroList);
							resetUnits(enemyList);
							// Buildings are moved to state 11 and removed from drawList but
							// remain in effects.
							for(int m = 0; m < effects.getSize(); m++) {
								com.game.battle.Building building = (com.game.battle.Building)effects.get(m);
								building.setState(11);
								drawList.remove(building);
							}

							fieldFlash = false;
							dimField = false;
							finished = false;
							flashColor = 16777215;
							startFlash(false);
						}
					}
				}

				advanceEnemies();
				processTurnInput(keys);
				// An empty enemyList ends the battle. The results phase starts at stepCount 1, so
				// the stepCount 0 banner step is skipped from here.
				if(enemyList.getSize() <= 0) {
					endlessShake = false;
					flashTimer = 0;
					dimField = false;
					fieldFlash = false;
					battlePhase = 3;
					stepCount = 1;
					animTick = 0L;
					dimField = false;
					fieldFlash = false;
					flashTimer = 0;
					messageList.clear();
					resetUnits(heroList);
				}
				break;

			case 2:
				for(int k = 0; k < heroList.getSize(); k++)
					updateHeroState((com.game.battle.Enemy)heroList.get(k), 6);

				for(int k = 0; k < enemyList.getSize(); k++)
					updateEnemyState((com.game.battle.Player)enemyList.get(k), -8);

				// A scriptedIsHero actor never clears scriptStep in this branch. Only the enemyList path
				// returns scriptStep to 0 once its unit reports finished.
				switch(scriptStep) {
				case 1:
					if(scriptedIsHero) {
						stepAction((com.game.battle.Enemy)heroList.get(heroList.cursor));
						break;
					}
					updateAction((com.game.battle.Player)enemyList.get(enemyList.cursor));
					if(((com.game.battle.Player)enemyList.get(enemyList.cursor)).acted)
						scriptStep = 0;
					break;

				case 2: {
					// wait until no unit is still in state 6
					boolean idle = true;
					for(int k = 0; k < drawList.getSize(); k++)
						if(!((com.game.battle.Actor)drawList.get(k)).isEffect && ((com.game.battle.Actor)drawList.get(k)).state == 6)
							idle = false;

					if(idle) {
						scriptStep = 0;
					}
					break;
				}

				case 3: {
					com.game.battle.Enemy current = (com.game.battle.Enemy)heroList.get(heroList.cursor);
					switch(actionMode) {
					case 0:
						handleMenuInput(current, keys);
						break;

					case 1:
						handleFoeTargetInput(current, keys);
						break;

					case 2:
						handleInput(current, keys);
						break;

					case 4:
						handleListInput(GameCore.playerItems, current, keys);
						break;

					case 5:
						handleHeroChoiceInput(current, keys);
						break;

					case 6:
						handleListInput(current.hero.skills, current, keys);
						break;
					}
					break;
				}
				}
				break;

			case 3:
				switch(stepCount) {
					case 0:
						if(messageList.getSize() == 0) {
							showMessage(false, "\u9A71 \u9B54 \u6210 \u529F", 0xffffff, 0xff00ff);
							showMessage(false, "   ", 0, 0);
							if(enemyNames != null) {
								for(int k = 0; k < enemyNames.length; k++)
									showMessage(false, enemyNames[k], 0xffffff, 0xffffff);

							}
						}
						// The gate never advances at animTick 5 or below. From 6 to 15 it needs
						// key 4128 held, and above 15 it advances by itself. For example, at
						// animTick 10 with the key held the step moves on.
						if(animTick <= 15 && (!keys.isPressed(4128) || animTick <= 5))
							break phaseSwitch;
						animTick = 0L;
						stepCount = 1;
						break;

					case 1:
						if(messageList.getSize() == 0) {
							for(int k = 0; k < heroList.getSize(); k++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
								// Members in state 8 have their expGain set to 0 before it is
								// shown and applied.
								if(member.state == 8)
									member.expGain = 0;
								showMessage(false, member.hero.getName() + " \u7ECF\u9A8C + " + member.expGain, 0xffffff, 0xffffff);
							}

						}
						if(animTick <= 15 && (!keys.isPressed(4128) || animTick <= 5))
							break phaseSwitch;
						messageList.clear();
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							// A non-null return from addExp is shown. If any were shown, stepCount 3
							// is set and the method returns, so animTick stays 0 into the next
							// frame.
							String message = member.hero.addExp(member.expGain);
							if(message != null)
								showMessage(false, message, 0xffffff, 0xffffff);
						}

						if(messageList.getSize() > 0) {
							animTick = 0L;
							stepCount = 3;
							return;
						}
						// The first member with any non-null skill message gets a header and its
						// messages, and becomes selectedIdx. With none, paging of money and items
						// starts at stepCount 2 from index 0.
						heroList.cursor = 0;
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							String messages[] = member.hero.levelUpSkills();
							if(messages != null) {
								for(int m = 0; m < messages.length; m++)
									if(messages[m] != null) {
										if(messageList.getSize() == 0)
											showActorName(false, member);
										showMessage(false, messages[m], 0xffffff, 0xffffff);
									}

							}
							if(messageList.getSize() > 0) {
								heroList.cursor = k;
								stepCount = 4;
								animTick = 0L;
								return;
							}
						}

						stepCount = 2;
						animTick = 0L;
						itemDrops.cursor = 0;
						break phaseSwitch;

					case 2:
						if(messageList.getSize() == 0) {
							// Money is shown only on the first page, when the paging cursor is
							// still 0.
							if(itemDrops.cursor == 0) {
								showMessage(false, "\u83B7\u5F97\u91D1\u94B1 ", 0xffffff, 0xffffff);
								showNumber(goldReward);
							}
							if(itemDrops.getSize() > 0) {
								showMessage(false, "\u83B7\u5F97\u9053\u5177", 0xffffff, overlayColor);
								// at most four items per page
								int start = itemDrops.cursor;
								// Pages hold at most four items, from start up to the smaller of
								// start + 4 and the list size. With 6 items, the first page shows
								// 0 to 3 and leaves the cursor at 4, and the next page shows 4 and
								// 5.
								for(int k = start; k < (start + 4 > itemDrops.getSize() ? itemDrops.getSize() : start + 4); k++) {
									int item[] = (int[])itemDrops.get(k);
									int color;
									// Rarity 1 and 2 get their own colours. Rarity 0 and any other
									// value are shown in white.
									switch(GameCore.attributeTable.getGrade(item[0])) {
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
									itemDrops.cursor++;
								}

							}
						}
						if(animTick <= 15 && (animTick <= 5 || !keys.isPressed(4128)))
							break phaseSwitch;
						// After the last page, status is saved into stats as a byte.
						// Members in state 8 come back with 1 HP, and each item pair is granted
						// through addItem before the exit transition in phase 7.
						if(itemDrops.cursor >= itemDrops.getSize()) {
							for(int k = 0; k < heroList.getSize(); k++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
								member.stats.condition = (byte)member.status;
								if(member.state == 8) {
									member.setState(0);
									member.hero.hp = 1;
								}
							}

							for(int k = 0; k < itemDrops.getSize(); k++)
								GameCore.addItem(((int[])itemDrops.get(k))[0], ((int[])itemDrops.get(k))[1]);

							messageList.clear();
							battleWon = true;
							battlePhase = 7;
							animTick = 0L;
							break phaseSwitch;
						}
						// With pages left, this break reaches the messageList clear below, so the
						// next frame builds the next page.
						break;

					case 3:
						if(animTick <= 15 && (animTick <= 5 || !keys.isPressed(4128)))
							break phaseSwitch;
						messageList.clear();
						heroList.cursor = 0;
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							String messages[] = member.hero.levelUpSkills();
							for(int m = 0; m < messages.length; m++)
								if(messages[m] != null) {
									if(messageList.getSize() == 0)
										showActorName(false, member);
									showMessage(false, messages[m], 0xffffff, 0xffffff);
								}

							if(messageList.getSize() > 0) {
								heroList.cursor = k;
								stepCount = 4;
								animTick = 0L;
								return;
							}
						}

						stepCount = 2;
						animTick = 0L;
						itemDrops.cursor = 0;
						break phaseSwitch;

					case 4:
						if(animTick <= 15 && (animTick <= 5 || !keys.isPressed(4128)))
							break phaseSwitch;
						messageList.clear();
						heroList.cursor = 0;
						for(int k = 0; k < heroList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
							String messages[] = member.hero.levelUpSkills();
							for(int m = 0; m < messages.length; m++)
								if(messages[m] != null) {
									if(messageList.getSize() == 0)
										showActorName(false, member);
									showMessage(false, messages[m], 0xffffff, 0xffffff);
								}

							if(messageList.getSize() > 0) {
								heroList.cursor = k;
								stepCount = 4;
								animTick = 0L;
								return;
							}
						}

						stepCount = 2;
						animTick = 0L;
						itemDrops.cursor = 0;
						break phaseSwitch;

					default:
						break phaseSwitch;
				}
				messageList.clear();
				break;

			case 4:
				// Phase 4 starts an 18-frame exitFadeTimer with exitFading on, then tears the battle
				// down once exitFadeTimer reads 1 on a later tick.
				if(animTick == 1L) {
					exitFadeTimer = 18;
					exitFading = true;
					break;
				}
				if(animTick > 1L && exitFadeTimer == 1) {
					exitFading = false;
					releaseResources();
					battleOver = true;
					battleWon = false;
					fadePixels = null;
					overlayColor = 0xffffff;
					alpha = 127;
					battlePhase = 7;
					GameCore.gameState = 36;
					game.gameOverFrame = 0;
					keys.reset();
					return;
				}
				break;

			case 5: {
				// The wait is 5 frames, or 20 if any itemList member has a status other than
				// 7.
				int delay = 5;
				for(int k = 0; k < heroList.getSize(); k++)
					if(((com.game.battle.Enemy)heroList.get(k)).status != 7) {
						delay = 20;
						break;
					}

				if(animTick == 1L) {
					messageList.clear();
					showMessage(false, "\u6211\u65B9\u884C\u52A8", 0xffffff, 0xffffff);
					for(int k = 0; k < enemyList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Player)enemyList.get(k);
						unit.mode = 0;
						unit.acted = false;
					}

					actionMode = 5;
					resetUnits(heroList);
					for(int k = 0; k < heroList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)heroList.get(k);
						// apply the next queued value of each status slot and drop it from the queue
						for(int slot = 0; slot < unit.buffQueues.length; slot++)
							if(unit.buffQueues[slot] != null) {
								int[][] frames = unit.buffQueues;
								int remaining[] = null;
								if(unit.state != 8) {
									int length = unit.buffQueues[slot].length;
									if(length > 0) {
										switch(slot) {
										case 0:
											setHeal(unit, unit.buffQueues[slot][0]);
											addDamageNumber(unit, false, unit.healTotal, 1);
											break;

										case 1:
											setRestore(unit, unit.buffQueues[slot][0]);
											addDamageNumber(unit, false, unit.restoreTotal, 2);
											break;

										case 2:
											unit.attackMod = unit.buffQueues[slot][0];
											break;

										case 3:
											unit.magicMod = unit.buffQueues[slot][0];
											break;

										case 4:
											unit.defenseMod = unit.buffQueues[slot][0];
											break;
										}
										if(length > 1) {
											remaining = new int[length - 1];
											for(int n = 0; n < remaining.length; n++)
												remaining[n] = unit.buffQueues[slot][n + 1];

										} else {
											switch(slot) {
											case 2:
												unit.attackMod = 0;
												break;

											case 3:
												unit.magicMod = 0;
												break;

											case 4:
												unit.defenseMod = 0;
												break;
											}
										}
									}
								}
								frames[slot] = remaining;
							}

						applyStatusTurn(unit);
					}

					// Scanning downward leaves selectedIdx at the lowest-indexed member not in
					// state 8 and not finished. If there is none, selectedIdx is unchanged.
					for(int k = heroList.getSize() - 1; k >= 0; k--) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)heroList.get(k);
						if(unit.state != 8 && !unit.acted)
							heroList.cursor = k;
					}
					break;
				}
				if(animTick == 3L) {
					for(int k = 0; k < enemyList.getSize(); k++) {
						com.game.battle.Player monster = (com.game.battle.Player)enemyList.get(k);
						// For a special unit above the level threshold, an attackCooldown of 0
						// posts a message and sets defending. Otherwise a random skill id is stored in
						// skillId. If the skill reaches one target, plannedTarget gets a target index into
						// itemList for the message, else -1.
						if(monster.special && monster.enemyUnit.unitId >= 3006) {
							if(monster.attackCooldown == 0) {
								messageList.clear();
								GameCore.talkScreen.openSingleLine(monster.enemyUnit.getName() + "\u53D8\u6210\u4E86\u77F3\u50CF", 15, true);
								monster.defending = true;
							} else {
								monster.enemyUnit.skills.cursor = pickRandomIndex(monster.enemyUnit.skills);
								monster.skillId = ((int[])monster.enemyUnit.skills.get(monster.enemyUnit.skills.cursor))[0];
								if(GameCore.actionTable.getRange(monster.skillId) == 1) {
									monster.plannedTarget = pickTargetIndex();
									messageList.clear();
									GameCore.talkScreen.openSingleLine(monster.enemyUnit.getName() + "\u9762\u5411" + ((com.game.battle.Enemy)heroList.get(monster.plannedTarget)).hero.getName(), 15, true);
								} else {
									monster.plannedTarget = -1;
								}
							}
						}
					}
					break;
				}
				// The turn begins in phase 1 with heroTurn true, which marks that phase 5 rather
				// than phase 6 led there.
				if(animTick > delay) {
					battlePhase = 1;
					for(int k = 0; k < heroList.getSize(); k++) {
						com.game.battle.Enemy member = (com.game.battle.Enemy)heroList.get(k);
						member.actionsLeft = GameCore.attributeTable.getCost(member.hero.equippedIds[0]);
					}

					heroTurn = true;
					animTick = 0L;
					messageList.clear();
				}
				break;
			}

			case 6: {
				int delay = 10;
				// The wait is 10 frames, or 20 if any enemyList unit has a status other than 7
				// or any building sits at x == -16.
				for(int k = 0; k < enemyList.getSize(); k++)
					if(((com.game.battle.Player)enemyList.get(k)).status != 7) {
						delay = 20;
						break;
					}

				for(int k = 0; k < effects.getSize(); k++)
					if(((com.game.battle.Building)effects.get(k)).x == -16) {
						delay = 20;
						break;
					}

				if(animTick == 1L) {
					messageList.clear();
					showMessage(false, "\u654C\u4EBA\u884C\u52A8", 0xffffff, 0xffffff);
					for(int k = 0; k < heroList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)heroList.get(k);
						if(unit.state != 8) {
							unit.acted = false;
							unit.mode = 0;
							actionMode = 5;
							heroList.cursor = 0;
						}
					}
					resetUnits(enemyList);
					// This loop reuses the method-level i, which is 0 on entry.
					for(; i < enemyList.getSize(); i++)
						applyStatusTurn((com.game.battle.Player)enemyList.get(i));
					break;
				}
				if(animTick > delay) {
					battlePhase = 1;
					animTick = 0L;
					heroTurn = false;
				}
				break;
			}

			case 7:
				// Unlike phase 0, which passes 1, this transition passes 0 as its last argument.
				// Gray-scaling runs only in the last six frames. For example, with
				// transitionLength 16 it starts at game.frame 11.
				if(animTick == 1L)
					game.initTransition(screenHeight / 20, 0, 0, 0);
				if(game.transitionFill + 6 > game.transitionCellSize)
					endBattle(10);
				break;

			default:
				break;
		}
		// Reached on every non-returning frame, including the early exits from inner switches by
		// break.
		updateEffects();
		animTick += 1L;
	}
	/**
	 * Only type 3 does anything; every other type adds no effects.
	 */
	public final void addEffectSprites(Player enemy, int type, int slot) {
		switch (type) {
			case 3:
				int count = enemy.getFrameHeight(enemy.animState);
				int markedFirst = 0;
				for (int n = 0; n < count; n++) {
					// Each effect starts at the enemy's current position, while startX keeps its
					// start position.
					Building entity = new Building(enemy.getSprite(), enemy.x,
							enemy.y);
					entity.entryKind = -12;
					entity.animState = 0;
					entity.colorAdd = -count / count * (count - 1);
					entity.driftSpeed = 0;
					entity.colorTint = n * count / count;
					entity.velocityX = 0;
					entity.velocityY = 0;
					entity.driftOriginX = enemy.startX;
					entity.passive = enemy.passive;
					entity.variant = type;
					// Records where the source enemy sits in enemyList.
					entity.unitIndex = enemyList.indexOf(enemy);
					// The first effect is marked and the loop runs once more for it.
					if (markedFirst == 0) {
						entity.upgrading = true;
						// Because of n-- here, count effects become count + 1; for example, a
						// count of 2 gives three effects.
						n--;
						markedFirst = 1;
					}
					// Every effect goes into both this instance's list and the static drawList.
					effects.add(entity);
					drawList.add(entity);
				}
				break;
		}
	}

	/**
	 * The digits come from GameUtils.intToDigits and are drawn left to right; mode selects the
	 * glyph sheet, and any mode other than 0 to 2 draws nothing.
	 */
	public final void drawNumber(Graphics g, int value, int x, int y,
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
					if (numberImage != null) {
						// Variant picks the glyph row at y = 11, 22 or 0; any other variant draws
						// nothing.
						switch (variant) {
							case 0 :
								GameUtils.drawImageClipped(g, numberImage, dx, dy, sx, 11, sw,
										sh);
								break;
							case 1 :
								GameUtils.drawImageClipped(g, numberImage, dx, dy, sx, 22, sw,
										sh);
								break;
							case 2 :
								GameUtils.drawImageClipped(g, numberImage, dx, dy, sx, 0, sw,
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
					short[] src = GameCore.cellRects[digit + GameCore.smallDigitRow];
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
		drawList = new ObjectList();
		messageList = new ObjectList();
		dialogBox = new ObjectList();
		itemDrops = new ObjectList();
		goldReward = 0;
		skillTable = GameCore.medicineTable;
		heroList = new ObjectList();
		for (int i = 0; i < heroes.getSize(); i++) {
			Enemy entity = new Enemy(((Hero) heroes.get(i)).animation.getSprite(),
					(Hero) heroes.get(i));
			entity.isHero = true;
			// The unit's slot is saved before renumbering; heroes get slots 1..n and enemies get
			// slots 4 and up, which is what knockDownUnit matches against.
			entity.originalSlot = entity.hero.instanceId;
			if (entity.hero.condition == 2) {
				entity.status = 2;
			}
			entity.hero.instanceId = i + 1;
			heroList.add(entity);
		}
		effects = new ObjectList();
		enemyList = new ObjectList();
		for (int i = 0; i < enemies.getSize(); i++) {
			Player entity = new Player(((EnemyUnit) enemies.get(i)).animation.getSprite(),
					(EnemyUnit) enemies.get(i), this);
			entity.passive = ((EnemyUnit) enemies.get(i)).passive;
			entity.isHero = false;
			entity.originalSlot = entity.enemyUnit.instanceId;
			entity.enemyUnit.instanceId = i + 4;
			if (entity.enemyUnit.unitId > 3000) {
				entity.special = true;
				// Enemies above 3005 get a cooldown equal to their skill count and take their
				// skillId from element 0 of a randomly chosen skill entry.
				if (entity.enemyUnit.unitId > 3005) {
					entity.attackCooldown = entity.enemyUnit.skills.getSize();
					entity.skillId = ((int[]) entity.enemyUnit.skills
							.get(
									GameUtils.randomRange(0, entity.enemyUnit.skills.getSize() - 1)))[0];
				}
			}
			enemyList.add(entity);
		}
		battleBackground = layer;
		addUnitsToDrawList(heroList);
		addUnitsToDrawList(enemyList);
		int heroCount = heroList.getSize();
		if (heroList.getSize() != 0) {
			for (int i = 0; i < heroCount; i++) {
				Actor unit = (Enemy) heroList.get(i);
				// The position table holds x,y pairs per unit count, so unit i reads entries 2i
				// and 2i+1 from row count-1.
				unit.x = heroSlots[heroCount - 1][i << 1];
				unit.y = heroSlots[heroCount - 1][(i << 1) + 1];
				unit.startX = unit.x;
				unit.startY = unit.y;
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
			Actor unit = (Player) enemyList.get(i);
			if (enemyCount == 4) {
				unit.x = enemySlots[layout][i << 1];
				unit.y = enemySlots[layout][(i << 1) + 1];
				unit.startX = unit.x;
				unit.startY = unit.y;
			} else {
				unit.x = enemySlots[enemyCount - 1][i << 1];
				unit.y = enemySlots[enemyCount - 1][(i << 1) + 1];
				unit.startX = unit.x;
				unit.startY = unit.y;
			}
		}
		hitSparkSprite = new Sprite("/xiaoguo_002.j10");
		magicHitSprite = new Sprite("/hero/effect_bemagicAtt.j10");
		statusSprite = new Sprite("/hero/efe_Estate.j10");
		uiImage = GameUtils.loadImage("/ui.png");
		numberImage = GameUtils.loadImage("/ui_num.png");
		buttonSheet = GameUtils.loadImage("/UI/ui_2.png");
		recoverSprite = new Sprite("/hero/effect_recover.j10");
		skillEffectSprite = new Sprite("/hero/skill_effect.j10");
		faceImage = GameUtils.loadImage("/face/image.png");
		stateImage = GameUtils.loadImage("/estate.png");
		buffImage = GameUtils.loadImage("/hero/fight_buff.png");
		battlePhase = 0;
		animTick = 0;
		battleOver = false;
		battleWon = false;
		// Only the first four enemy names are kept; any further enemies get no label.
		enemyNames = new String[4];
		for (int i = 0; i < enemyList.getSize(); i++) {
			if (i < enemyNames.length) {
				enemyNames[i] = ((Player) enemyList.get(i)).enemyUnit.getName();
			}
		}
		battleOver = false;
		heroTurn = true;
		if (!scripted) {
			int minLevel = 0;
			for (int k = 0; k < heroList.getSize(); k++) {
				// This leaves minLevel as the lowest hero level, or 0 when there are no heroes.
				minLevel = k == 0 ? ((Enemy) heroList.get(k)).hero.rank
						: minLevel > ((Enemy) heroList.get(k)).hero.rank
								? ((Enemy) heroList.get(k)).hero.rank
								: minLevel;
			}
			goldReward = 0;
			int levelSum = 0;
			for (int k = 0; k < enemyList.getSize(); k++) {
				Player enemy = (Player) enemyList.get(k);
				levelSum += enemy.enemyUnit.rank;
				goldReward = enemy.enemyUnit.getGold() + goldReward;
			}
			int avgLevel;
			if (enemyList.getSize() > 0) {
				// The average is integer division; for example, levels 7 and 8 give 7.
				avgLevel = levelSum / enemyList.getSize();
			} else {
				avgLevel = 0;
			}
			for (int k = 0; k < enemyList.getSize(); k++) {
				ObjectList drops = ((Player) enemyList.get(k)).enemyUnit
						.rollDrops(minLevel - avgLevel);
				for (int m = 0; m < drops.getSize(); m++) {
					int[] drop = (int[]) drops.get(m);
					int id = drop[0];
					int amount = drop[1];
					// Merge with an earlier drop of the same item.
					int index = 0;
					int found;
					while (true) {
						if (index >= itemDrops.getSize()) {
							found = 0;
							break;
						}
						int[] entry = (int[]) itemDrops.get(index);
						if (entry[0] == id) {
							entry[1] += amount;
							found = 1;
							break;
						}
						index++;
					}
					if (found == 0) {
						// The first array stored for an id is the drop's own array, so later
						// amounts for that id are added into it.
						itemDrops.add(drop);
					}
				}
			}
			// Heroes far above the enemies' level get less or no gold.
			if (minLevel - avgLevel > 10) {
				goldReward = 0;
			} else if (minLevel - avgLevel > 5) {
				goldReward /= 10;
			}
		}
		battlePhase = 0;
		animTick = 0;
		escaped = false;
		shakeActive = false;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	/**
	 * These checks all read scriptStep, which load never sets. Several of them test the same value
	 * under different names.
	 */
	public final boolean isNotMode1() {
		return scriptStep != 1;
	}

	public final boolean isNotMode2() {
		return scriptStep != 2;
	}

	public final boolean canAttack() {
		return scriptStep != 1;
	}

	public final boolean isNotMode3() {
		return scriptStep != 3;
	}

	public final boolean canDefend() {
		return scriptStep != 3;
	}

	public final boolean canUseSkill() {
		return scriptStep != 3;
	}

	public final boolean isActive() {
		return scriptStep != 3;
	}

	/**
	 * Only the first actor that is not defeated and has a matching slot is handled; if none
	 * matches, nothing changes.
	 */
	public final void knockDownUnit(int unitId) {
		int index = 0;
		while (index < drawList.getSize()) {
			Actor actor = (Actor) drawList.get(index);
			if (actor.isEffect || actor.stats.instanceId != unitId) {
				index++;
				continue;
			}
			// Zeroing hp marks the unit as down before the menu is cleared and the messages are
			// queued.
			actor.stats.hp = 0;
			messageList.clear();
			showActorName(true, actor);
			showMessage(true, "\u5012\u4e0b\u4e86 \uff01", 0, 0);
			break;
		}
	}

    /**
     * Draws a whole frame into g and keeps g as renderGraphics for the final fade. It returns right
     * after the dialog panel when shopOpen is true and either dirty is set or changed is
     * clear, so nothing else is drawn or updated that frame.
     */
    public final void render(Graphics g) {
        renderGraphics = g;

        if (game.shopOpen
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
        removeDeadUnits(drawList);
        // Screen shake
        if (!shakeActive) {
            if (shakeOffsetY != 0) {
                int step = shakeOffsetY;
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
                shakeOffsetY -= step;
            }
        } else {
            // The frame count advances only in normal shakes; with endlessShake the table index comes
            // from animTick instead.
            if (!endlessShake) {
                shakeFrame++;
            }
            if (endlessShake || shakePhase < shakePhases) {
                byte offset;
                // The index counts down as the phase goes on, so the shake calms within each
                // phase. With shakeLength 10, frame 1 reads entry 9 (value 3) and frame 10 reads
                // entry 0 (value 0).
                int shakeIndex = shakeLength - shakeFrame;
                if (endlessShake) {
                    shakeIndex = (int) animTick;
                }
                byte[] offsetTable = BattleScene.shakeTable;
                if (endlessShake) {
                    offset = offsetTable[
                            (shakeIndex % 2) == 0 ? offsetTable.length - 2 : offsetTable.length - 1];
                } else if (shakeIndex > offsetTable.length - 1) {
                    offset = offsetTable[
                            (shakeIndex % 2) == 0 ? offsetTable.length - 2 : offsetTable.length - 1];
                } else {
                    // A negative index, when shakeFrame exceeds shakeLength, falls back to entry
                    // 0.
                    offset = offsetTable[shakeIndex < 0 ? 0 : shakeIndex];
                }
                switch (shakeAxis) {
                    case 0:
                    case 1:
                        if (shakeAxis == 0) {
                            // Offsets are added to the running value, not assigned. The table
                            // holds ± pairs, so consecutive frames mostly cancel out.
                            shakeOffsetY += offset;
                        } else {
                            shakeOffsetX += offset;
                        }
                        break;
                    case 2:
                        shakeOffsetY += offset;
                        // Mode 2 jitters x by shakeJitterX on alternate frames, on top of the
                        // vertical table offset.
                        if ((shakeFrame % 2) == 0) {
                            shakeOffsetX -= shakeJitterX;
                        } else {
                            shakeOffsetX += shakeJitterX;
                        }
                        break;
                    default:
                        break;
                }
                if (shakeFrame >= shakeLength) {
                    shakeFrame = 0;
                    shakePhase++;
                }
            } else {
                shakeActive = false;
                shakePhase = 0;
                shakeFrame = 0;
            }
        }
        // A pending exit request recentres the background whatever the shake state is.
        if (game.showing) {
            shakeOffsetX = 0;
            shakeOffsetY = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On whiteOut the whole screen is flashed white in place of the background.
        if (whiteOut) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            GameUtils.drawImage(g, battleBackground, shakeOffsetX, shakeOffsetY + 0);
        }
        // Dims the field with black at alpha 63 while the attack is under way.
        if (dimField) {
            BattleScene.overlayColor = 0;
            BattleScene.alpha = 63;
            fillOverlay(null, g, 0, 0, screenWidth, bottomY);
        }
        // Sort the effects by their baseline so lower ones are drawn on top
        ObjectList sorted = drawList;
        // Stable insertion sort, run in place on drawList every frame. An entry moves toward the
        // front while its key is strictly smaller, so equal keys keep their order. Nearly sorted
        // lists cost close to one pass.
        for (int i = 1; i < sorted.getSize(); i++) {
            for (int j = i; j > 0; j--) {
                Actor current = (Actor) sorted.get(j);
                Actor previous = (Actor) sorted.get(j - 1);
                // The sort key is startY for entries with sortByStartY and y for the others, so
                // such an entry sorts by where it started, not by its height in the air.
                if ((current.sortByStartY && previous.sortByStartY
                                ? current.startY < previous.startY
                                : current.sortByStartY ? current.startY < previous.y
                                        : previous.sortByStartY ? current.y
                                                < previous.startY : current.y < previous.y)
                        != true) {
                    break;
                }
                Actor moved = (Actor) sorted.get(j);
                sorted.set(j, sorted.get(j - 1));
                sorted.set(j - 1, moved);
            }
        }

        for (int index = 0; index < drawList.getSize(); index++) {
            int columnWidth;
            Actor effect = (Actor) drawList.get(index);
            // Actors with exactly this entryKind, skillId and frame get a banded column drawn before
            // their normal handling below.
            if (effect.entryKind == 4 && effect.skillId == 24 && effect.frame == 2) {
                // The column is 65 px wide until counter reaches 4, then 106. With effectDone,
                // counter 5 gives width 106 + 40 = 146 and height 260 - 42 - 25 + 5 = 198.
                if (effect.counter < 4) {
                    columnWidth = 65;
                } else {
                    columnWidth = 106;
                }
                int columnHeight = (bottomY - fieldTop) - 25;
                if (effect.effectDone) {
                    columnWidth += effect.counter << 3;
                    columnHeight += effect.counter;
                }
                int columnLeft = effect.x - (columnWidth / 2);
                int ly3 = fieldTop;
                g.setClip(0, 0, screenWidth, screenHeight);
                // Six nested bands, each 4 px narrower on both sides and 2 px taller than the one
                // before. The starting colour flips with counter parity, which makes the column
                // flicker.
                for (int band = 0; band < gradientColors.length - 1; band++) {
                    g.setColor(gradientColors[(effect.counter % 2) + band]);
                    g.fillRect((band * 4) + columnLeft, ly3, columnWidth - ((band << 2) << 1), (band << 1) + columnHeight + 1);
                }
                // The sheet is fetched each frame this branch runs.
                Image image = GameUtils.loadImage("/hero/effe_(s)_004.png");
                // On odd ticks two 41x29 pieces are drawn at the column's edges; on even ticks
                // three 11x42 strips are drawn at each edge. The left pieces use transform 2 and
                // the right ones 0.
                if (animTick % 2 == 1) {
                    GameCore.drawImage(image, 60, 39, 41, 29, (columnLeft - 8), ly3 + columnHeight - 29 + 15, 2);
                    GameCore.drawImage(image, 60, 39, 41, 29, (columnLeft + columnWidth - 41) + 8, ly3 + columnHeight - 29 + 15, 0);
                } else {
                    GameCore.drawImage(image, 101, 0, 11, 42, (columnLeft + columnWidth) - 11, ly3 + columnHeight - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 42, 11, 42, (columnLeft + columnWidth) - 22, ly3 + columnHeight - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 84, 11, 42, (columnLeft + columnWidth) - 33, ly3 + columnHeight - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 0, 11, 42, columnLeft, ly3 + columnHeight - 42 + 15, 2);
                    GameCore.drawImage(image, 101, 42, 11, 42, columnLeft + 11, ly3 + columnHeight - 42 + 15, 2);
                    GameCore.drawImage(image, 101, 84, 11, 42, columnLeft + 22, ly3 + columnHeight - 42 + 15, 2);
                }
            }
            // entryKind is a kind code. The negative codes listed below are Building entries
            // drawn as text, numbers or particles; any other value paints the actor and may add a
            // cursor.
            switch (effect.entryKind) {
                case -18: {
                    Building entry = (Building) drawList.get(index);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Draws a fixed label riseHeight pixels above the entry in white.
                    g.drawString("\u95ea\u907f", entry.x, entry.y - entry.riseHeight, 20);
                    break;
                }
                case -14: {
                    Building entry = (Building) drawList.get(index);
                    // Draws the value in shotX as a damage number above the entry, using its
                    // frame.
                    drawNumber(g, entry.number, entry.x, entry.y - entry.riseHeight, 1, entry.frame);
                    break;
                }
                case -12: {
                    Building entry = (Building) drawList.get(index);
                    if (entry != null) {
                        switch (entry.variant) {
                            case 3:
                                // Variant 3 entries drift only while enemies remain;
                                // otherwise they stay frozen in place and are not drawn here.
                                if (enemyList.getSize() > 0) {
                                    entry.counter += 2;
                                    if (!entry.upgrading) {
                                        entry.drawFrameFull(g, entry.x, entry.y, entry.animState, entry.getFrameIndex(), 0, entry.colorTint, 0, entry.colorAdd);
                                    }
                                    // driftSpeed holds the entry's own drift speed. It is
                                    // rolled once while still 0, and every outcome is non-zero, so
                                    // it is never rolled again.
                                    if (entry.driftSpeed == 0 && !entry.upgrading) {
                                        // Buckets: below 10 gives -5, above 90 gives 5, 10-19 and
                                        // 30-39 give -3, 20-29 gives -6, 40-49 gives 3, 60-69
                                        // gives 4, and the rest give 6. For example, 55 gives 6.
                                        int roll = GameUtils.randomRange(0, 100);
                                        if (roll < 10) {
                                            entry.driftSpeed = -5;
                                        } else if (roll > 90) {
                                            entry.driftSpeed = 5;
                                        } else if (roll < 20) {
                                            entry.driftSpeed = -3;
                                        } else if (roll < 30) {
                                            entry.driftSpeed = -6;
                                        } else if (roll < 40) {
                                            entry.driftSpeed = -3;
                                        } else if (roll < 50) {
                                            entry.driftSpeed = 3;
                                        } else if (roll >= 60 && roll < 70) {
                                            entry.driftSpeed = 4;
                                        } else {
                                            entry.driftSpeed = 6;
                                        }
                                    }
                                    entry.x += entry.driftSpeed;
                                    entry.y += entry.velocityY;
                                    // State 11 is set once the entry has drifted more than 18 px
                                    // from driftOriginX. For upgrading entries it is also set once
                                    // counter passes 15, which takes 8 frames at 2 per frame.
                                    if (Math.abs(entry.x - entry.driftOriginX) > 18) {
                                        entry.state = 11;
                                    }
                                    if (entry.upgrading && entry.counter > 15) {
                                        entry.state = 11;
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
                    Building entry = (Building) drawList.get(index);
                    g.setColor(0xff0000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // A two-pixel red mark riseHeight pixels above the entry.
                    g.drawLine(entry.x, entry.y - entry.riseHeight, entry.x + 1, entry.y - entry.riseHeight);
                    break;
                }
                default:
                    effect.paint(g);
                    // Inside this branch battlePhase is 1, so the extra battlePhase tests always pass and
                    // only heroTurn decides. The break at the end skips the battlePhase 2 block.
                    if (battlePhase == 1) {
                        if (heroTurn && battlePhase != 3 && battlePhase != 4 && battlePhase != 0) {
                            // Mode 1 puts arrows on flagged non-enemy actors when enemies exist.
                            // Mode 2 puts cursors on flagged enemies when heroes exist. Modes 5
                            // and 6 put a cursor on the hero at heroList.cursor while it is
                            // standing still.
                            switch (actionMode) {
                                case 1:
                                    if (enemyList.getSize() > 0
                                            && effect.selected
                                            && !effect.isHero) {
                                        drawSelectionArrow(g, effect);
                                    }
                                    break;
                                case 2:
                                    if (heroList.getSize() > 0
                                            && effect.selected
                                            && effect.isHero) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                case 5:
                                    if (effect == heroList.get(heroList.cursor)
                                            && !effect.acted) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                case 6:
                                    if (heroList.getSize() > 0
                                            && !effect.acted
                                            && effect == heroList.get(heroList.cursor)) {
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
                    // heroTurn check.
                    if (battlePhase == 2) {
                        switch (actionMode) {
                            case 1:
                                if (enemyList.getSize() > 0
                                        && effect.selected
                                        && !effect.isHero) {
                                    drawSelectionArrow(g, effect);
                                }
                                break;
                            case 2:
                                if (heroList.getSize() > 0
                                        && effect.selected
                                        && effect.isHero) {
                                    drawCursor(g, effect);
                                }
                                break;
                            case 5:
                                if (effect == heroList.get(heroList.cursor)
                                        && !effect.acted) {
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
        if (heroTurn) {
            switch (actionMode) {
                case 0:
                    if (heroList.getSize() > 0) {
                        Enemy hero =
                                (Enemy) heroList.get(heroList.cursor);
                        if (hero.mode == 0) {
                            // The anchor is the top centre of the hero's bounds; the five icons
                            // are placed around it.
                            int crossX =
                                    hero.x
                                            - (hero.getFrameWidth(0) / 2);
                            int crossY =
                                    hero.y
                                            - hero.getFrameHeight(0);
                            // The icons spread out as counter rises: 4 px apart, then a turned
                            // 6/10 px layout, then the full 18 px cross. The break leaves the
                            // whole mode 0 case.
                            if (hero.counter >= 1 && hero.counter < 2) {
                                drawCommandIcon(g, uiImage, crossX - 4, crossY - 4, 2, false);
                                drawCommandIcon(g, uiImage, crossX + 4, crossY - 4, 1, false);
                                drawCommandIcon(g, uiImage, crossX + 4, crossY + 4, 4, false);
                                drawCommandIcon(g, uiImage, crossX - 4, crossY + 4, 3, false);
                                drawCommandIcon(g, uiImage, crossX, crossY, 0, false);
                                break;
                            } else if (hero.counter >= 2 && hero.counter < 3) {
                                drawCommandIcon(g, uiImage, crossX - 10, crossY + 6, 1, false);
                                drawCommandIcon(g, uiImage, crossX - 6, crossY - 10, 3, false);
                                drawCommandIcon(g, uiImage, crossX + 10, crossY - 6, 2, false);
                                drawCommandIcon(g, uiImage, crossX + 6, crossY + 10, 4, false);
                                drawCommandIcon(g, uiImage, crossX, crossY, 0, false);
                                break;
                            } else if (hero.counter >= 3) {
                                drawCommandIcon(g, uiImage, crossX, crossY - 18, 2, false);
                                drawCommandIcon(g, uiImage, crossX - 18, crossY, 3, false);
                                drawCommandIcon(g, uiImage, crossX + 18, crossY, 1, false);
                                drawCommandIcon(g, uiImage, crossX, crossY + 18, 4, false);
                                drawCommandIcon(g, uiImage, crossX, crossY, 0, false);
                                Image highlightSheet;
                                // The highlight uses greyUiImage only when scripted is set,
                                // scriptedChoice differs from menuIndex and greyUiImage exists;
                                // otherwise the normal sprite is used.
                                if (scripted && hero.scriptedChoice != hero.menuIndex) {
                                    if (greyUiImage != null) {
                                        highlightSheet = greyUiImage;
                                    } else {
                                        highlightSheet = uiImage;
                                    }
                                } else {
                                    highlightSheet = uiImage;
                                }
                                // maxHp picks which of the five cross slots is highlighted: 0
                                // centre, 1 right, 2 up, 3 left, 4 down. These match the icon
                                // indexes drawn above.
                                switch (hero.menuIndex) {
                                    case 0:
                                        drawCommandIcon(g, highlightSheet, crossX, crossY, 0, true);
                                        break;
                                    case 1:
                                        drawCommandIcon(g, highlightSheet, crossX + 18, crossY, 1, true);
                                        break;
                                    case 2:
                                        drawCommandIcon(g, highlightSheet, crossX, crossY - 18, 2, true);
                                        break;
                                    case 3:
                                        drawCommandIcon(g, highlightSheet, crossX - 18, crossY, 3, true);
                                        break;
                                    case 4:
                                        drawCommandIcon(g, highlightSheet, crossX, crossY + 18, 4, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    drawListWindow(GameCore.playerItems, g);
                    break;
                case 6:
                    drawListWindow(((Enemy) heroList.get(heroList.cursor)).hero.skills, g);
                    break;
                default:
                    break;
            }
        }
        // Unit status panels at the bottom of the screen
        int ly3 = screenHeight - battleBackground.getHeight();
        drawFrame(g, 1, screenHeight - ly3,
                (screenWidth - 3), (ly3 - 2));
        int slotX = 0;
        // Three card slots. The selected slot takes 5/9 of the inner width and the others 2/9,
        // which adds up to the full width; at 240 px that is 125, 50 and 50 plus 2 px gaps.
        for (int slot = 0; slot < 3; slot++) {
            int cardX = slotX + 5;
            int cardY = screenHeight - ly3 + 4;
            int cardsWidth = (screenWidth - 14);
            int cardHeight = (ly3 - 9);
            if (!scripted) {
                if (slot >= heroList.getSize()) {
                    // Slots with no hero get an empty card drawn with null.
                    drawStatusCard(g, cardX, cardY, (cardsWidth << 1) / 9, cardHeight, null, false);
                } else {
                    Enemy hero =
                            (Enemy) heroList.get(slot);
                    if (slot == heroList.cursor) {
                        drawStatusCard(g, cardX, cardY, (cardsWidth * 5) / 9, cardHeight, hero, true);
                    } else {
                        drawStatusCard(g, cardX, cardY, (cardsWidth << 1) / 9, cardHeight, hero, false);
                    }
                }
            }
            // The x position advances even while scripted hides the cards, so the layout does
            // not move when they return.
            slotX = slot == heroList.cursor ? slotX + ((((screenWidth - 14) * 5) / 9) + 2)
                    : slotX + ((((screenWidth - 14) << 1) / 9) + 2);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Phase 3 darkens the area above the message box at alpha 85; the clip limits it to the
        // screen.
        if (battlePhase == 3) {
            BattleScene.overlayColor = 0;
            BattleScene.alpha = 85;
            fillOverlay(null, g, 0, 0, screenWidth, dimHeight + fieldTop);
        }
        int drawX = screenWidth / 2;
        int drawY = (fieldTop + boxOffsetY) / 2;
        ObjectList msgList;
        // While dialogTimer runs the box shows dialogBox; otherwise it shows messageList.
        if (dialogTimer > 0) {
            msgList = dialogBox;
        } else {
            msgList = messageList;
        }
        // When the count reaches 1, dialogBox is emptied and dialogTimer goes to 0, so the next
        // frame falls back to messageList.
        if (dialogTimer > 1) {
            dialogTimer--;
        } else if (dialogTimer == 1) {
            dialogBox.clear();
            dialogTimer = 0;
        }
        // The box is 5/6 of the screen wide (200 px at 240) and grows in height with
        // boxExtraHeight.
        int letterBoxHeight = (fieldTop + boxExtraHeight) - 4;
        int letterBoxWidth = (screenWidth * 5) / 6;
        drawEntryPanel(g, drawX - (letterBoxWidth / 2),
                drawY - (letterBoxHeight / 2), letterBoxWidth, letterBoxHeight, 16753461,
                12539458, null);
        g.setClip(drawX - (letterBoxWidth / 2),
                drawY - (letterBoxHeight / 2), letterBoxWidth, letterBoxHeight);
        g.setColor(0);
        if (battlePhase == 3) {
            // Phase 3 stacks the entries vertically around the box centre, one lineHeight apart.
            int listHeight = msgList.getSize() * lineHeight;
            int listTop = ((drawY - 4) + lineHeight) - (listHeight / 2);
            for (int row = 0; row < msgList.getSize(); row++) {
                Building message =
                        (Building) msgList.get(row);
                int entryX = (screenWidth / 2) - (message.startY / 2);
                // Entries are drawn only once the box has fully opened
                if (boxExtraHeight
                        < (lineHeight * msgList.getSize()) + 60 - fieldTop) {
                    break;
                }
                // Entry kinds: 0 outlined text, 1 a sprite region, 2 a number, 3 the shared bottom
                // text panel drawn with an outline.
                switch (message.entryKind) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        GameCore.drawShadowText(message.name, entryX,
                                ((lineHeight * row) + listTop) + 1, 68, 9518848,
                                message.attackMod);
                        break;
                    case 1:
                        GameUtils.drawImageClipped(g,
                                message.img, entryX,
                                (lineHeight * row) + listTop
                                        - (message.startY / 2),
                                message.x, message.y, message.startX,
                                message.startY);
                        break;
                    case 2:
                        drawNumber(g, message.x, entryX - 7,
                                ((lineHeight * row) + listTop) - (lineHeight / 2) - 2,
                                0, 0);
                        break;
                    // Eight dark copies offset by one pixel and then a white copy in the middle
                    // draw the outline; the panel's own colour is put back afterwards.
                    case 3: {
                        int savedColor = GameCore.textPanelBottom.color;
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
                        GameCore.textPanelBottom.color = savedColor;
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
            int rowY = (fieldTop + boxExtraHeight) / 2;
            int advance = 0;
            for (int col = 0; col < msgList.getSize(); col++) {
                Building message =
                        (Building) msgList.get(col);
                switch (message.entryKind) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Text blinks: ticks 6-9 of every 10 use attackMod as the colour, and
                        // ticks 0-5 use defenseMod.
                        if (animTick % 10 > 5) {
                            g.setColor(message.attackMod);
                        } else {
                            g.setColor(message.defenseMod);
                        }
                        g.drawString(message.name, rowX + advance,
                                (rowY - (lineHeight / 2)) + 2, 20);
                        break;
                    case 1:
                        GameUtils.drawImageClipped(g,
                                message.img, rowX + advance,
                                rowY - (message.startY / 2), message.x, message.y,
                                message.startX, message.startY);
                        break;
                    case 2:
                        drawNumber(g, message.x, rowX + advance, rowY - (message.y / 2), 0, 0);
                        break;
                    case 3: {
                        int savedColor = GameCore.textPanelBottom.color;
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
                        GameCore.textPanelBottom.color = savedColor;
                        break;
                    }
                    default:
                        break;
                }
                advance += message.width + 4;
            }
        }
        // Open the message box step by step
        if (battlePhase == 3) {
            // Target height is the menu lines plus 60. boxOffsetY first steps 0, 80, 160, 240,
            // then clamps at 278. After that boxExtraHeight grows by 40 up to the target minus 42:
            // with 3 lines of 16 px it goes 40, then 66.
            int targetHeight = (lineHeight * messageList.getSize()) + 60;
            // Sets the darkened area for the next frame to the full screen height plus the band
            // top; the clip trims it.
            dimHeight = screenHeight;
            if (boxOffsetY + 80 < screenHeight - fieldTop) {
                boxOffsetY += 80;
            } else {
                boxOffsetY = screenHeight - fieldTop;
                if (boxExtraHeight + 40 < targetHeight - fieldTop) {
                    boxExtraHeight += 40;
                } else {
                    boxExtraHeight = targetHeight - fieldTop;
                }
            }
        }
        // Flash alpha follows the pre-decrement count (6 and 3 give 127, 5 and 4 give 63, 2 and 1
        // give 255). At 4 the alpha becomes 63, the count drops to 3, and a solid white fill is
        // drawn instead.
        if (flashTimer > 0) {
            BattleScene.overlayColor = flashColor;
            switch (flashTimer) {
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
            // Without slowFlash the count drops every frame and fadePixels is left alone.
            if (!slowFlash) {
                flashTimer--;
            } else if ((animTick % 2) == 0) {
                flashTimer--;
                fadePixels = null;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (flashTimer == 3) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, bottomY);
            } else {
                fillOverlay(null, g, 0, 0, screenWidth, bottomY);
            }
        }
        // A one-frame white fill over the field band between fieldTop and bottomY.
        if (fieldFlash) {
            g.setClip(0, fieldTop, screenWidth, bottomY - fieldTop);
            g.setColor(0xffffff);
            g.fillRect(0, fieldTop, screenWidth, bottomY - fieldTop);
            fieldFlash = false;
        }
        g.setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Fades from black on even ticks with alpha 255 / (20 / exitFadeTimer): 5 gives 63, 4 gives
        // 51, 2 gives 25, 1 gives 12. At 0 it uses 51 and then stops.
        if (exitFading) {
            BattleScene.overlayColor = 0;
            if ((animTick % 2) == 0) {
                fadePixels = null;
                BattleScene.alpha =
                        255 / (exitFadeTimer != 0
                                ? 20 / exitFadeTimer
                                : 5);
                if (exitFadeTimer > 0) {
                    exitFadeTimer--;
                } else {
                    exitFading = false;
                }
            }
            // renderGraphics is the g passed to this call, so the fade covers the full screen of
            // this frame.
            fillOverlay(null, renderGraphics, 0, 0, screenWidth, screenHeight);
        }
        // The dialog panel is drawn last so it sits above every overlay.
        if (game.shopOpen) {
            GameCore.scriptExecutor.updateShopWindow();
        }
        if (game.showing) {
            game.updatePayWindow((240 - GameCore.panelWidth) / 2,
                    (320 - GameCore.panelHeight) / 2, GameCore.panelWidth,
                    GameCore.panelHeight, GameCore.chargeIndex);
        }
        // dirty is cleared only after a frame in which the dialog or exit panel was drawn with
        // changed set.
        if ((game.shopOpen || game.showing)
                && game.dirty == true && game.changed == true) {
            game.dirty = false;
        }
    }

    /**
     * Starts the action of the first actor in drawList whose stats id equals unitId. It
     * stores damage in the actor's scriptedDamage, queues a damage number, and sets state 6. Any
     * non-zero statusId sets statusPending, but effects are spawned only for 1 to 5. If no actor matches,
     * only scripted changes. After a match, scriptStep is 2 and the method returns at once.
     */
    public final void playScriptedHit(int unitId, int damage, int statusId) {
        scripted = true;
        for (int i = 0; i < drawList.getSize(); i++) {
            Actor actor = (Actor) drawList.get(i);
            if (actor.stats.instanceId != unitId) {
                continue;
            }
            actor.counter = 0;
            actor.scriptedDamage = damage;
            // The flag passed is true for heroes and false for enemies.
            addDamageNumber(actor, !actor.isHero, damage, 0);
            actor.setState(6);
            if (statusId != 0) {
                actor.statusPending = true;
                switch (statusId) {
                    case 1:
                        spawnStatusEffect(1, actor);
                        break;
                    case 2:
                        spawnStatusEffect(2, actor);
                        break;
                    case 3:
                        spawnStatusEffect(3, actor);
                        break;
                    case 4:
                        spawnStatusEffect(4, actor);
                        break;
                    case 5:
                        spawnStatusEffect(5, actor);
                        break;
                    default:
                        break;
                }
            }
            scriptStep = 2;
            // counter is reset again last, so the action starts at 0 even if the calls above
            // changed it.
            actor.counter = 0;
            return;
        }
    }
    /**
     * The loop finds the user by userId and sets selected on every inactive actor matching
     * targetId; one actor can be both.
     */
    public final void activateItem(int userId, int targetId, int itemId) {
        Actor user = null;
        for (int i = 0; i < drawList.getSize(); i++) {
            Actor actor = (Actor) drawList.get(i);
            if (!actor.isEffect) {
                if (actor.stats.instanceId == userId) {
                    // a second matching actor cancels the whole activation
                    if (user != null) return;

                    if (actor.isHero) {
                        scriptedIsHero = true;
                        heroList.cursor = heroList.indexOf(actor);
                    } else {
                        scriptedIsHero = false;
                        enemyList.cursor = enemyList.indexOf(actor);
                    }

                    user = actor;
                }

                if (actor.stats.instanceId == targetId) actor.selected = true;
            }
        }
        // Runs only when exactly one inactive actor matched itemId; mode and counter are written
        // after chooseItem returns, so these values are the ones left.
        if (user != null) {
            messageList.clear();
            chooseItem(user, itemId);
            user.mode = 3;
            user.counter = 0;
            scriptStep = 1;
        }
    }

    public final void promptCommand(int sectionId, int heroId, int command) throws IOException {
        // Any value outside 0 to 4 returns before any state changes.
        if (command < 0 || command > 4) return;

        // Every hero with a matching model id is reset, and the last match decides selectedIndex;
        // with no match, the rest of the method still runs.
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.stats.instanceId == heroId) {
                heroList.cursor = heroList.indexOf(hero);

                hero.menuIndex = 0;
                hero.scriptedChoice = command;
                hero.counter = 0;
                hero.acted = false;
                hero.mode = 0;
            }
        }
        scripted = true;
        // The image is loaded again on each call; an IOException here leaves the heroes already
        // changed but actionMode and scriptStep untouched.
        PngImage uiImage = new PngImage("/ui.png", (byte) 1);
        uiImage.toGrayscale(2);
        greyUiImage = uiImage.toImage();
        actionMode = 0;
        scriptStep = 3;
        showGuideText(sectionId);
    }

    public final void promptSkill(int sectionId, int heroId, int skillIndex) {
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.hero.instanceId == heroId) {
                // A negative targetIndex is not rejected, and heroes changed earlier in the loop
                // stay changed after this return.
                if (skillIndex >= hero.hero.skills.getSize()) return;

                heroList.cursor = heroList.indexOf(hero);

                hero.scriptedChoice = skillIndex;
                hero.counter = 0;
                hero.acted = false;
                hero.mode = 0;
                hero.hero.skills.cursor = 0;
            }
        }
        scripted = true;
        actionMode = 6;
        scriptStep = 3;
        showGuideText(sectionId);
        // If no hero matched, this uses whichever hero was selected before the call.
        resetWindow(((Enemy) heroList.get(heroList.cursor)).hero.skills, 5);
    }

    public final void promptItem(int sectionId, int heroId, int itemId) {
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);

            if (hero.hero.instanceId == heroId) {
                hero.scriptedChoice = -1;
                // entries are int arrays whose first element is the item id
                for (int j = 0; j < GameCore.playerItems.getSize(); j++) {
                    // The last matching entry wins: with first elements 7, 3, 7 and itemId 7,
                    // scriptedChoice becomes 2.
                    if (((int[]) GameCore.playerItems.get(j))[0] == itemId) hero.scriptedChoice = j;
                }
                // With no matching entry, the hero keeps scriptedChoice -1 and nothing further
                // changes.
                if (hero.scriptedChoice == -1) return;
                heroList.cursor = heroList.indexOf(hero);

                hero.counter = 0;
                hero.acted = false;
                hero.mode = 0;
                GameCore.playerItems.cursor = 0;
                break;
            }
        }
        scripted = true;
        actionMode = 4;
        scriptStep = 3;
        showGuideText(sectionId);
        resetWindow(GameCore.playerItems, 5);
    }

    public final void endBattle(int nextState) {
        // The state switch is made before releaseResources is called.
        battleOver = true;
        dimField = false;
        animTick = 0L;
        GameCore.gameState = nextState;
        releaseResources();
    }

    public final void promptTarget(int sectionId, int targetId) {
        heroList.cursor = pickTargetIndex();
        Enemy currentHero = (Enemy) heroList.get(heroList.cursor);
        scripted = true;

        // -1 targets every enemy, -2 targets every hero, anything else a single actor id
        if (targetId == -1) {
            selectTargets(enemyList.getSize(), enemyList);
            // range records how many targets were passed to selectTargets, here the whole enemy
            // list.
            currentHero.range = enemyList.getSize();
            actionMode = 1;
            enemyList.cursor = 0;
        } else if (targetId != -2) {
            for (int i = 0; i < drawList.getSize(); i++) {
                Actor actor = (Actor) drawList.get(i);
                if (!actor.isEffect && actor.stats.instanceId == targetId) {
                    if (actor.isHero) {
                        actionMode = 2;
                        currentHero.range = 1;
                        // scriptedChoice holds the target's index in the list it was found in.
                        currentHero.scriptedChoice = heroList.indexOf(actor);
                        selectTargets(currentHero.range, heroList);
                    } else {
                        actionMode = 1;
                        enemyList.cursor = 0;
                        currentHero.range = 1;
                        currentHero.scriptedChoice = enemyList.indexOf(actor);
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

        scriptStep = 3;
        showGuideText(sectionId);
    }
}
