/*
 * Runs a turn-based battle as a per-frame state machine: update is called once per frame and
 * advances phase2 through turn setup, action processing, the results screen and the exit
 * transition. animTick counts frames since the last phase change, and most steps key off exact
 * tick values. The two sides live in itemList, whose entries are cast to Enemy, and enemyList,
 * whose entries are cast to Player. effectList holds every actor and is what selectUnit searches.
 * selectUnit queues an action that update then plays out in phase 2 through cursor and actionMode.
 */
package com.game.battle;

import com.game.core.Keyboard;
import com.a.a.image.ObjectList;

import dream.GameCore;

import java.io.IOException;

public final class BattleScene {

	public static int pendingCount;

	public static int comboCount;

	public static int[] fadePixels;

	public static boolean paused;

	private static int rewardDelay;

	private static boolean turnActive;

	private static ObjectList effectList;

	public static ObjectList menuList;

	private static int nextStage;

	private static int flashColor;

	public static boolean paused2;

	private static boolean anyActed;

	/**
	 * Reset to 0 on each phase change and raised by one at the end of every update that does not
	 * return early, so a step gated on animTick == 1 runs on the first full frame after the reset.
	 */
	public static long animTick;

	/**
	 * Divided by 20 when starting a transition, so the transition length argument is 16.
	 */
	private static int screenHeight = 320;

	public static int alpha = 191;

	public static int overlayColor = 16777215;

	public static int cellWidth = 20;

	public int actionPoints;

	private int deadCharacterIdx;

	/**
	 * Its item entries are int pairs of item id and count. selectedIdx doubles as the paging
	 * cursor on the results screen.
	 */
	private ObjectList damageSums;

	/**
	 * True when the acting unit chosen in selectUnit comes from itemList, false when it comes from
	 * enemyList.
	 */
	private boolean hasMoved;

	public boolean won;

	private int selectedActor;

	/**
	 * Sub-step of the results phase: 0 banner, 1 experience, 2 money and item pages, 3 and 4 skill
	 * messages.
	 */
	private int lineGap;

	private boolean actionLocked;

	private ObjectList itemList;

	private ObjectList enemyList;

	private boolean critFlag;

	private ObjectList effectList2;

	private int clearTimer;

	private boolean attackStarted;

	private String[] labels;

	public int phase2;

	/**
	 * Sub-step of phase 2: 1 animates the acting unit, 2 waits for units to settle, 3 dispatches
	 * input by actionMode, 0 does nothing.
	 */
	private int cursor;

	public boolean needsRedraw = false;

	public boolean debugMode = false;

	private int bannerY = 240;

	private int selectedSkill = 0;

	private boolean flashing = false;

	private boolean firstFrame = true;

	/**
	 * Picks the input handler in phase 2 sub-step 3. The value 3 has no handler, so input is
	 * ignored while it is set.
	 */
	private int actionMode = 5;

	private GameCore game;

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
				if(unit.model.id == unitId) {
					if(unit.isEnemy) {
						hasMoved = true;
						itemList.selectedIdx = itemList.indexOf(unit);
					} else {
						hasMoved = false;
						enemyList.selectedIdx = enemyList.indexOf(unit);
					}
					unit.counter = 0;
					target = unit;
				}
				// This is a separate if, so one actor matching both ids is treated as both actor
				// and target.
				if(unit.model.id == otherId) {
					if(unit.isEnemy) {
						itemList.selectedIdx = itemList.indexOf(unit);
					} else {
						enemyList.selectedIdx = enemyList.indexOf(unit);
					}
					unit.counter = 0;
					if(visibleFlag == 1) {
						unit.visible = true;
					} else {
						unit.visible = false;
					}
					if(stunnedFlag == 1) {
						unit.stunned = true;
					} else {
						unit.stunned = false;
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
				if(hasMoved) {
					for(int i = 0; i < enemyList.getSize(); i++) {
						if(i == enemyList.selectedIdx) {
							((com.game.battle.Player)enemyList.get(i)).highlighted = true;
							((com.game.battle.Player)enemyList.get(i)).attackPower = attackPower;
						} else {
							((com.game.battle.Player)enemyList.get(i)).highlighted = false;
						}
					}

				} else {
					for(int i = 0; i < itemList.getSize(); i++) {
						if(i == itemList.selectedIdx) {
							((com.game.battle.Enemy)itemList.get(i)).highlighted = true;
							((com.game.battle.Enemy)itemList.get(i)).attackPower = attackPower;
						} else {
							((com.game.battle.Enemy)itemList.get(i)).highlighted = false;
						}
					}

				}
				target.kind = 1;
				target.hitCount = 1;
			} else {
				int skillId;
				// The first int of a skill entry is its skill id. An empty skill list falls back
				// to skill id 0 whatever option is.
				if(target.model.skillList.getSize() > 0) {
					skillId = ((int[])target.model.skillList.get(option))[0];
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
					if(hasMoved) {
						for(int i = 0; i < enemyList.getSize(); i++) {
							if(i == enemyList.selectedIdx) {
								((com.game.battle.Player)enemyList.get(i)).highlighted = true;
								((com.game.battle.Player)enemyList.get(i)).attackPower = attackPower;
							} else {
								((com.game.battle.Player)enemyList.get(i)).highlighted = false;
							}
						}

					} else {
						for(int i = 0; i < itemList.getSize(); i++) {
							if(i == itemList.selectedIdx) {
								((com.game.battle.Enemy)itemList.get(i)).highlighted = true;
								((com.game.battle.Enemy)itemList.get(i)).attackPower = attackPower;
							} else {
								((com.game.battle.Enemy)itemList.get(i)).highlighted = false;
							}
						}

					}
				} else if(target.range > 1) {
					if(hasMoved) {
						for(int i = 0; i < enemyList.getSize(); i++)
							((com.game.battle.Player)enemyList.get(i)).attackPower = attackPower;

					} else {
						for(int i = 0; i < itemList.getSize(); i++)
							((com.game.battle.Enemy)itemList.get(i)).attackPower = attackPower;

					}
				}
				target.finished = false;
				target.counter = 0;
			}
			target.finished = false;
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
	public final void update(Keyboard keyBoard) throws IOException {
		int i = 0;
		if((debugMode || needsRedraw) && !GameCore.sceneManager.isBusy())
			GameCore.sceneManager.release();
		if(paused)
			return;
		GameCore.battleState.isTimedOut();
		removeDeadUnits(enemyList);
		removeDeadUnits(itemList);
		for(int k = 0; k < enemyList.getSize(); k++)
			updateActorState((com.game.battle.Player)enemyList.get(k), -8);
		for(int k = 0; k < itemList.getSize(); k++)
			updateCharge((com.game.battle.Enemy)itemList.get(k), 6);
		// While either flag is set, only effects advance. animTick is not increased, so phase
		// timing stays frozen.
		if(game.exitRequested2 || game.battleActive) {
			tickEffects();
			return;
		}
		phaseSwitch:
		switch(phase2) {
			case 0:
				if(animTick == 0L)
					game.initTransition(screenHeight / 20, 0, 0, 1);
				// Stays in phase 0 while game.gameOver is set.
				if(!game.gameOver) {
					if(needsRedraw)
						phase2 = 2;
					else
						phase2 = 5;
				}
				break;

			case 1:
				// The loop breaks at the first member whose state is not 8. Only when it reaches
				// the last index are all members in state 8, and hero is then that last member.
				for(int k = 0; k < itemList.getSize(); k++) {
					com.game.battle.Actor hero = (com.game.battle.Enemy)itemList.get(k);
					if(hero.state != 8)
						break;
					// every member of the party is down
					if(k == itemList.getSize() - 1) {
						if(!won) {
							turnActive = false;
							comboCount = 0;
							pendingCount = 0;
							anyActed = false;
							critFlag = false;
							// On a loss, only this last member's status queues and modifiers are
							// cleared before beginMode(0) is called.
							hero.frames = new int[9][];
							hero.frameSizes = new int[5][];
							hero.attackDamage = 0;
							hero.rangeBonus = 0;
							hero.yOffset = 0;
							hero.deathDelay = 7;
							game.beginMode(0);
						} else {
							// On a win, each member is restored to full HP and mana is set from
							// getAgility. Death state and turn flags are cleared and moveMin is
							// reloaded from the member's first pending id.
							for(int m = 0; m < itemList.getSize(); m++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(m);
								member.world.curHp = member.world.getMaxHp();
								member.world.mana = member.world.getAgility();
								member.frameIndex = 0;
								member.spawned = true;
								addTargetEffect(member, m, member, 0);
								member.spawned = false;
								member.state = 0;
								menuList.clear();
								member.dead = false;
								member.setState(0);
								member.deathDelay = 7;
								actionMode = 5;
								member.finished = false;
								turnActive = false;
								comboCount = 0;
								pendingCount = 0;
								anyActed = false;
								actionLocked = false;
								critFlag = false;
								attackStarted = false;
								member.moveMin = GameCore.dataTable.getMoveMin(member.world.pendingIds[0]);
							}

							firstFrame = true;
							resetUnits(itemList);
							resetUnits(enemyList);
							// Buildings are moved to state 11 and removed from effectList but
							// remain in effectList2.
							for(int m = 0; m < effectList2.getSize(); m++) {
								com.game.battle.Building building = (com.game.battle.Building)effectList2.get(m);
								building.setState(11);
								effectList.remove(building);
							}

							critFlag = false;
							attackStarted = false;
							won = false;
							flashColor = 16777215;
							setHidden(false);
						}
					}
				}

				processTurn();
				processTurnInput(keyBoard);
				// An empty enemyList ends the battle. The results phase starts at lineGap 1, so
				// the lineGap 0 banner step is skipped from here.
				if(enemyList.getSize() <= 0) {
					anyActed = false;
					deadCharacterIdx = 0;
					attackStarted = false;
					critFlag = false;
					phase2 = 3;
					lineGap = 1;
					animTick = 0L;
					attackStarted = false;
					critFlag = false;
					deadCharacterIdx = 0;
					menuList.clear();
					resetUnits(itemList);
				}
				break;

			case 2:
				for(int k = 0; k < itemList.getSize(); k++)
					updateCharge((com.game.battle.Enemy)itemList.get(k), 6);

				for(int k = 0; k < enemyList.getSize(); k++)
					updateActorState((com.game.battle.Player)enemyList.get(k), -8);

				// A hasMoved actor never clears cursor in this branch. Only the enemyList path
				// returns cursor to 0 once its unit reports finished.
				switch(cursor) {
				case 1:
					if(hasMoved) {
						updateState((com.game.battle.Enemy)itemList.get(itemList.selectedIdx));
						break;
					}
					updateState2((com.game.battle.Player)enemyList.get(enemyList.selectedIdx));
					if(((com.game.battle.Player)enemyList.get(enemyList.selectedIdx)).finished)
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
					com.game.battle.Enemy current = (com.game.battle.Enemy)itemList.get(itemList.selectedIdx);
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
						handleListInput(GameCore.playerItems, current, keyBoard);
						break;

					case 5:
						handleTargetInput(current, keyBoard);
						break;

					case 6:
						handleListInput(current.world.skillList, current, keyBoard);
						break;
					}
					break;
				}
				}
				break;

			case 3:
				switch(lineGap) {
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
						lineGap = 1;
						break;

					case 1:
						if(menuList.getSize() == 0) {
							for(int k = 0; k < itemList.getSize(); k++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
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
						for(int k = 0; k < itemList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
							// A non-null return from addExp is shown. If any were shown, lineGap 3
							// is set and the method returns, so animTick stays 0 into the next
							// frame.
							String message = member.world.addExp(member.expGain);
							if(message != null)
								showMessage(false, message, 0xffffff, 0xffffff);
						}

						if(menuList.getSize() > 0) {
							animTick = 0L;
							lineGap = 3;
							return;
						}
						// The first member with any non-null skill message gets a header and its
						// messages, and becomes selectedIdx. With none, paging of money and items
						// starts at lineGap 2 from index 0.
						itemList.selectedIdx = 0;
						for(int k = 0; k < itemList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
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
								itemList.selectedIdx = k;
								lineGap = 4;
								animTick = 0L;
								return;
							}
						}

						lineGap = 2;
						animTick = 0L;
						damageSums.selectedIdx = 0;
						break phaseSwitch;

					case 2:
						if(menuList.getSize() == 0) {
							// Money is shown only on the first page, when the paging cursor is
							// still 0.
							if(damageSums.selectedIdx == 0) {
								showMessage(false, "\u83B7\u5F97\u91D1\u94B1 ", 0xffffff, 0xffffff);
								showBanner(actionPoints);
							}
							if(damageSums.getSize() > 0) {
								showMessage(false, "\u83B7\u5F97\u9053\u5177", 0xffffff, overlayColor);
								// at most four items per page
								int start = damageSums.selectedIdx;
								// Pages hold at most four items, from start up to the smaller of
								// start + 4 and the list size. With 6 items, the first page shows
								// 0 to 3 and leaves the cursor at 4, and the next page shows 4 and
								// 5.
								for(int k = start; k < (start + 4 > damageSums.getSize() ? damageSums.getSize() : start + 4); k++) {
									int item[] = (int[])damageSums.get(k);
									int color;
									// Rarity 1 and 2 get their own colours. Rarity 0 and any other
									// value are shown in white.
									switch(GameCore.dataTable.getRarity(item[0])) {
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
										showMessage(false, GameCore.getItemName(item[0]) + " x " + item[1], color, 0xffffff);
									} else {
										showMessage(false, GameCore.getItemName(item[0]), color, 0xffffff);
									}
									damageSums.selectedIdx++;
								}

							}
						}
						if(animTick <= 15 && (animTick <= 5 || !keyBoard.isPressed(4128)))
							break phaseSwitch;
						// After the last page, deathDelay is saved into the model as a byte.
						// Members in state 8 come back with 1 HP, and each item pair is granted
						// through addPoints before the exit transition in phase 7.
						if(damageSums.selectedIdx >= damageSums.getSize()) {
							for(int k = 0; k < itemList.getSize(); k++) {
								com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
								member.model.savedDeathDelay = (byte)member.deathDelay;
								if(member.state == 8) {
									member.setState(0);
									member.world.curHp = 1;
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
						itemList.selectedIdx = 0;
						for(int k = 0; k < itemList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
							String messages[] = member.world.getSkillMessages();
							for(int m = 0; m < messages.length; m++)
								if(messages[m] != null) {
									if(menuList.getSize() == 0)
										showEntryMessage(false, member);
									showMessage(false, messages[m], 0xffffff, 0xffffff);
								}

							if(menuList.getSize() > 0) {
								itemList.selectedIdx = k;
								lineGap = 4;
								animTick = 0L;
								return;
							}
						}

						lineGap = 2;
						animTick = 0L;
						damageSums.selectedIdx = 0;
						break phaseSwitch;

					case 4:
						if(animTick <= 15 && (animTick <= 5 || !keyBoard.isPressed(4128)))
							break phaseSwitch;
						menuList.clear();
						itemList.selectedIdx = 0;
						for(int k = 0; k < itemList.getSize(); k++) {
							com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
							String messages[] = member.world.getSkillMessages();
							for(int m = 0; m < messages.length; m++)
								if(messages[m] != null) {
									if(menuList.getSize() == 0)
										showEntryMessage(false, member);
									showMessage(false, messages[m], 0xffffff, 0xffffff);
								}

							if(menuList.getSize() > 0) {
								itemList.selectedIdx = k;
								lineGap = 4;
								animTick = 0L;
								return;
							}
						}

						lineGap = 2;
						animTick = 0L;
						damageSums.selectedIdx = 0;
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
					clearTimer = 18;
					flashing = true;
					break;
				}
				if(animTick > 1L && clearTimer == 1) {
					flashing = false;
					releaseResources();
					paused = true;
					paused2 = false;
					fadePixels = null;
					overlayColor = 0xffffff;
					alpha = 127;
					phase2 = 7;
					GameCore.state = 36;
					game.fadeLevel2 = 0;
					keyBoard.reset();
					return;
				}
				break;

			case 5: {
				// The wait is 5 frames, or 20 if any itemList member has a deathDelay other than
				// 7.
				int delay = 5;
				for(int k = 0; k < itemList.getSize(); k++)
					if(((com.game.battle.Enemy)itemList.get(k)).deathDelay != 7) {
						delay = 20;
						break;
					}

				if(animTick == 1L) {
					menuList.clear();
					showMessage(false, "\u6211\u65B9\u884C\u52A8", 0xffffff, 0xffffff);
					for(int k = 0; k < enemyList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Player)enemyList.get(k);
						unit.mode = 0;
						unit.finished = false;
					}

					actionMode = 5;
					resetUnits(itemList);
					for(int k = 0; k < itemList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)itemList.get(k);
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
											setMoveSpeed(unit, unit.frames[slot][0]);
											addDamageNumber(unit, false, unit.shakeDamage, 1);
											break;

										case 1:
											setAttackRange(unit, unit.frames[slot][0]);
											addDamageNumber(unit, false, unit.healAmount, 2);
											break;

										case 2:
											unit.attackDamage = unit.frames[slot][0];
											break;

										case 3:
											unit.yOffset = unit.frames[slot][0];
											break;

										case 4:
											unit.rangeBonus = unit.frames[slot][0];
											break;
										}
										if(length > 1) {
											remaining = new int[length - 1];
											for(int n = 0; n < remaining.length; n++)
												remaining[n] = unit.frames[slot][n + 1];

										} else {
											switch(slot) {
											case 2:
												unit.attackDamage = 0;
												break;

											case 3:
												unit.yOffset = 0;
												break;

											case 4:
												unit.rangeBonus = 0;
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
					for(int k = itemList.getSize() - 1; k >= 0; k--) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)itemList.get(k);
						if(unit.state != 8 && !unit.finished)
							itemList.selectedIdx = k;
					}
					break;
				}
				if(animTick == 3L) {
					for(int k = 0; k < enemyList.getSize(); k++) {
						com.game.battle.Player monster = (com.game.battle.Player)enemyList.get(k);
						// For a selected unit above the level threshold, an attackCooldown of 0
						// posts a message and sets hurt. Otherwise a random skill id is stored in
						// defense. If isEquipment returns 1, attackTimer gets a target index into
						// itemList for the message, else -1.
						if(monster.selected && monster.stats.level >= 3006) {
							if(monster.attackCooldown == 0) {
								menuList.clear();
								GameCore.battleState.addMessage(monster.stats.getName() + "\u53D8\u6210\u4E86\u77F3\u50CF", 15, true);
								monster.hurt = true;
							} else {
								monster.stats.skillList.selectedIdx = pickRandomIndex(monster.stats.skillList);
								monster.defense = ((int[])monster.stats.skillList.get(monster.stats.skillList.selectedIdx))[0];
								if(GameCore.itemNames.isEquipment(monster.defense) == 1) {
									monster.attackTimer = pickTargetIndex();
									menuList.clear();
									GameCore.battleState.addMessage(monster.stats.getName() + "\u9762\u5411" + ((com.game.battle.Enemy)itemList.get(monster.attackTimer)).world.getName(), 15, true);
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
					for(int k = 0; k < itemList.getSize(); k++) {
						com.game.battle.Enemy member = (com.game.battle.Enemy)itemList.get(k);
						member.moveMin = GameCore.dataTable.getMoveMin(member.world.pendingIds[0]);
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
					for(int k = 0; k < itemList.getSize(); k++) {
						com.game.battle.Actor unit = (com.game.battle.Enemy)itemList.get(k);
						if(unit.state != 8) {
							unit.finished = false;
							unit.mode = 0;
							actionMode = 5;
							itemList.selectedIdx = 0;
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
				if(game.frame + 6 > game.transitionLength)
					toGrayscale(10);
				break;

			default:
				break;
		}
		// Reached on every non-returning frame, including the early exits from inner switches by
		// break.
		tickEffects();
		animTick += 1L;
	}
}
