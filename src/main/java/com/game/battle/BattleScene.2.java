/*
 * Runs a battle scene's skill or item command menu and builds the short-lived battle effects shown
 * during an action. The input handler moves through a scrolling ObjectList and acts on the chosen
 * entry. The list's scratch fields hold the window: scratch1 is the first visible index, scratch4
 * the last, scratch3 the selection and scratch2 the row count. drawCommandMenu draws that same
 * window. Every effect builder configures a Building and appends it to both the per-scene
 * sceneEffects and the static effectList. The needsRedraw flag changes how input, menu colours and
 * damage behave.
 */
package com.game.battle;

import com.game.actor.SkillTable;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import dream.GameCore;

public final class BattleScene {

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
					// A skill's sound is played each time its description is shown.
					if (unit.world.skills.getSize() > 0) {
						int skillId = ((int[]) unit.world.skills.get(unit.world.skills.scratch3))[0];
						playSound(GameCore.actionTable.getSoundId(skillId));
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
			if (!unit.usingItem) {
				int skillId = unit.defense;
				playSound(GameCore.actionTable.getSoundId(skillId));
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
		if (attacker.usingItem) {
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
	 * damageTaken; applyHit uses this path while needsRedraw is set.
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
	 * With settle set, previously deferred damage and this hit both go into damageTaken; otherwise
	 * the hit only accumulates in deferredDamage. Example: deferred 30 plus a settling hit of 12
	 * adds 42 and resets deferred to 0.
	 */
	private void applyHit(Actor attacker, Actor target, boolean critical, boolean settle) {
		if (needsRedraw) {
			showDamage(target, target.game, true, critical);
		} else {
			int damage = calcDamage(attacker, target);
			target.counter = 0;
			if (settle) {
				target.damageTaken += target.deferredDamage;
				target.deferredDamage = 0;
				target.damageTaken += damage;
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

}
