/*
 * Runs a turn-based battle as a per-frame state machine: update is called once per frame and
 * advances phase2 through turn setup, action processing, the results screen and the exit
 * transition. animTick counts frames since the last phase change, and most steps key off exact
 * tick values. The two sides live in itemList, whose entries are cast to Enemy, and enemyList,
 * whose entries are cast to Player. effectList holds every actor and is what selectUnit searches.
 * selectUnit queues an action that update then plays out in phase 2 through cursor and actionMode.
 */
package com.game.battle;

import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;

import dream.GameCore;

import java.io.IOException;

public final class BattleScene {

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
				if(unit.model.id == otherId) {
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
		if((debugMode || needsRedraw) && !GameCore.commandRunner.isBusy())
			GameCore.commandRunner.release();
		if(paused)
			return;
		GameCore.talkScreen.isTimedOut();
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
								member.moveMin = GameCore.attributeTable.getMoveMin(member.world.pendingIds[0]);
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
									switch(GameCore.attributeTable.getRarity(item[0])) {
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
						// For a selected unit above the level threshold, an attackCooldown of 0
						// posts a message and sets hurt. Otherwise a random skill id is stored in
						// defense. If isEquipment returns 1, attackTimer gets a target index into
						// itemList for the message, else -1.
						if(monster.selected && monster.world.unitId >= 3006) {
							if(monster.attackCooldown == 0) {
								menuList.clear();
								GameCore.talkScreen.openSingleLine(monster.world.getName() + "\u53D8\u6210\u4E86\u77F3\u50CF", 15, true);
								monster.hurt = true;
							} else {
								monster.world.skills.scratch3 = pickRandomIndex(monster.world.skills);
								monster.defense = ((int[])monster.world.skills.get(monster.world.skills.scratch3))[0];
								if(GameCore.actionTable.isEquipment(monster.defense) == 1) {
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
						member.moveMin = GameCore.attributeTable.getMoveMin(member.world.pendingIds[0]);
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
}
