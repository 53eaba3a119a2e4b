package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.world.GameMap;
import com.game.world.Monster;
import com.game.script.CommandRunner;
import com.game.script.ScriptExecutor;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCore extends Canvas implements Runnable {

	public final void layoutText(int[] width) {
		drawLabel(firstDialogPath, textBox, width[0],
				panelWidth - cellRects[rowB][colWidth] * 3,
				(panelHeight - cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 2
						- cellRects[rowB][colHeight] * 2);
		textBox.setColorEnabled(false);
		char[] chars = textBox.getText();
		headerText = new String[3];
		headerText[0] = "";
		int y = 0;

		// Break the text into lines that fit the panel width
		for (int x = 0; x < chars.length; x++) {
			headerText[y] += chars[x];
			// Each character costs its glyph width plus 3 pixels, and each gap between characters
			// adds 3 more. Five characters thus add 27 pixels. The character that crosses the
			// limit stays on the current line.
			if (font.stringWidth(headerText[y])
					+ headerText[y].length() * 3
					+ (headerText[y].length() - 1) * 3 > panelWidth
							- cellRects[rowB][colWidth] * 3 - 10) {
				headerText[++y] = "";
			}
		}

		textPanelTop = new TextLayout(font.getHeight(), 0);
		textPanelBottom = new TextLayout(font.getHeight(), 0);
		drawLabel(firstDialogPath, textPanelTop, width[1],
				panelWidth - cellRects[rowB][colWidth] * 3,
				(panelHeight - cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 4);
		textPanelTop.setColorEnabled(false);
		drawLabel(firstDialogPath, textPanelBottom, width[2],
				panelWidth - cellRects[rowB][colWidth] * 3,
				(panelHeight - cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 4);
		textPanelBottom.setColorEnabled(false);
	}

	public final int findEntryIndex(int value) {
		for (int i = 0; i < entries.getSize(); i++) {
			if (((BattleUnit) entries.get(i)).instanceId == value) {
				return i;
			}
		}

		// -1 means no entry has that instanceId.
		return -1;
	}

	public final void addHeroSkill(int heroId, int skillId, int limit) {
		// Heroes present in entries take precedence; otherwise the stored hero list is used.
		int temp1 = indexOfItem(entries, heroId);
		if (temp1 < 0) {
			int temp2 = indexOfItem(pendingList, heroId);
			((Hero) pendingList.get(temp2)).addSkill(skillId, limit, 0);
		} else {
			((Hero) entries.get(temp1)).addSkill(skillId, limit, 0);
		}
	}

	public final void drawPanel(int x, int y, int width, int height) {
		drawInsetBox(x, y, width, height, new int[] { 16157468 });
		drawCorners(x, y, width, height);
	}

	/**
	 * Returns false while the window is still being stepped. Returns true when no window is open,
	 * when it closes at step 3, or when the state became 2.
	 */
	public final boolean updatePayWindow(int available, int firstId, int topY, int scrollOffset, int totalRows) {
		boolean n = true;
		if (showing) {
			if (tabCount == 2) {
				if (keyInput.isPressed(131328)) {
					// Scrolling happens only when the text has more rows than fit. Moving down
					// past the last page wraps to the top.
					if (chargeTimer < chargeResult) {
						chargeStep++;
						if (chargeStep + chargeTimer > chargeResult) {
							chargeStep = 0;
						}
					}
				} else if (keyInput.isPressed(16388)) {
					if (chargeTimer < chargeResult) {
						chargeStep--;
						if (chargeStep < 0) {
							// Moving up from the top wraps to the last full page.
							chargeStep = chargeResult - chargeTimer;
						}
					}
				} else if ((counterB & 131072) != 0) {
					if (isChargeValid(chargeIndex) || filterEnabled) {
						chargeStep = 0;
						tabCount = 3;
						filterEnabled = false;
					} else {
						chargeStep = 0;
						if (consumeCharge(totalRows)) {
							// The byte at (totalRows << 2) + 3 is checked after consumeCharge; for
							// totalRows 10 that is saveBuffer[43]. At zero or below, the per-case
							// rewards run and message 9 is shown with filterEnabled set, so the next
							// press only closes the window.
							if (saveBuffer[(totalRows << 2) + 3] <= 0) {
								switch (totalRows) {
								case 0:
									renderer.finished = true;
									addPoints(-1, 1500);
									break;
								case 4:
									addPoints(-1, 5000);
									break;
								case 10:
									decrementCharge(5);
									decrementCharge(8);
									decrementCharge(7);
									decrementCharge(6);
									GameConfig.menuLabels[0] = "\u589e\u503c\u5957\u9910";
									break;
								case 11:
									addPoints(-1, 10000);
									decrementCharge(2);
									decrementCharge(3);
									decrementCharge(1);
									GameConfig.menuLabels[0] = "\u8bfb\u53d6\u8fdb\u5ea6";
									break;
								default:
									break;
								}

								textBox.loadWithArg("/script/word.att", 9, Integer.toString(totalRows));
								filterEnabled = true;
							} else {
								if (totalRows == 10) {
									textBox.loadWithArg("/script/word.att", 3, "104");
								} else if (totalRows == 11) {
									textBox.loadWithArg("/script/word.att", 3, "105");
								}

								filterEnabled = false;
							}
						} else {
							textBox.load("/script/word.att", 10);
							filterEnabled = false;
						}

						textBox.wrapText(font, 1, this.panelWidth - (this.cellRects[0][colWidth] << 1)
								- (tabGap << 1) - 20, 1000);
					}

					setState2(3);
				} else if ((counterB & 262144) != 0) {
					if (filterEnabled) {
						chargeStep = 0;
						tabCount = 3;
						filterEnabled = false;
						if (chargeIndex == 4) {
						}
					} else {
						tabCount = 3;
						filterEnabled = false;
						if (totalRows != 8 && totalRows != 9) {
							if (totalRows == 10 && confirmOpen) {
								this.gameState = 2;
								inLevel = false;
								this.initMenu();
							}
						} else {
							this.gameState = 2;
							inLevel = false;
							this.initMenu();
						}

						setState2(3);
					}
				}
			}
			keyInput.reset();
			// The cancel branch may have moved to state 2 through initMenu. The step machine is
			// then skipped and the method returns true.
			if (gameState != 2) {
				// Step 0 loads and wraps the text, step 1 waits one call, step 2 draws and reads
				// keys, step 3 closes.
				switch (tabCount) {
				case 0:
					textBox.setColorEnabled(false);
					textBox.loadWithArg("/script/word.att", 8, Integer.toString(totalRows));
					textBox.wrapText(font, 1, panelWidth - (cellRects[0][colWidth] << 1)
							- (tabGap << 1) - 20, 1000);
					chargeStep = 0;
					// Each row takes the font height plus 3 pixels; an 8 pixel font gives 11 pixel
					// rows.
					chargeTimer = (panelHeight - (cellRects[0][colHeight] << 1)
							- cellRects[accessorySlotIndex][colHeight] - 5)
							/ (font.getHeight() + 3);
					chargeResult = textBox.getLineCount();
					screenLocked = true;
					tabCount++;
					break;
				case 1:
					tabCount++;
					break;
				case 2:
					drawPanel(available, firstId, topY, scrollOffset);
					drawFramedRect(
							cellRects[0][colWidth] + available,
							cellRects[0][colHeight] + firstId,
							topY - cellRects[0][colWidth] * 2,
							scrollOffset - (cellRects[0][colHeight] << 1)
									- buttonRects[boxRow][colHeight] - confirmOptions,
							16762219);
					drawWidgetScrolled(textBox, chargeStep,
							cellRects[0][colWidth] + available + tabGap,
							cellRects[0][colHeight] + firstId + confirmOptions,
							panelWidth - (cellRects[0][colWidth] << 1) - 20,
							panelHeight - (cellRects[0][colHeight] << 1)
									- cellRects[accessorySlotIndex][colHeight] - 10,
							9597530);
					drawBar(chargeStep, chargeTimer, chargeResult,
							available + topY - cellRects[0][colWidth] - 15,
							cellRects[0][colHeight] + firstId + confirmOptions, 8,
							scrollOffset - (cellRects[0][colHeight] << 1)
									- cellRects[accessorySlotIndex][colHeight] - 20,
							11224357, 16774566);
					drawMenuItem(screenGraphics,
							cellRects[0][colWidth] + available,
							firstId + scrollOffset - cellRects[0][colHeight]
									- cellRects[accessorySlotIndex][colHeight],
							GameConfig.bgColorA, slotFlagsB[dialogState]);
					drawMenuItem(screenGraphics,
							available + topY - cellRects[0][colWidth]
									- cellRects[accessorySlotIndex][colWidth],
							firstId + scrollOffset - cellRects[0][colHeight]
									- cellRects[accessorySlotIndex][colHeight],
							GameConfig.bgColorB, slotFlagsA[dialogState]);
					break;
				case 3:
					tabCount = 0;
					System.out.println("MainCanvas::isPayWindowEnd\u8c03\u7528backGS()");
					restoreState();
					showing = false;
					// An effect-0 window that closes before the battle finished sends the battle
					// back to phase 4 with an empty menu.
					if (chargeIndex == 0 && !renderer.finished) {
						renderer.phase2 = 4;
						BattleScene.animTick = 0L;
						BattleScene.menuList.clear();
					}
					screenLocked = false;
					if (gameState == 16) {
						screenLocked = true;
					}
					// Effect 6 is consumed here, and an exit requested meanwhile is turned back
					// into inLevel.
					if (chargeIndex == 6) {
						chargeIndex = -1;
						if (exitRequested) {
							inLevel = true;
							exitRequested = false;
						}
					}
					confirmOpen = false;
					return n;
				default:
					break;
				}
				n = false;
			}
		}

		return n;
	}

	public final boolean updateChoiceDialog(int x, int y, int width, int height) {
		// The text area is two spacings tall and each option row is one, after the slot height and
		// 8 pixels of margin are taken off.
		int itemSpacing = (height - this.cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 4;
		this.drawFramedRect(x + 2, y + 2, width - 4, itemSpacing * 2 - 1, 13801315);
		this.drawFramedRect(x + 2 + 1, y + 2 + 1, width - 4, itemSpacing * 2 - 1, 15581324);
		this.drawFramedRect(x + 2 + 2, y + 2 + 2, width - 4 - 2,
				itemSpacing * 2 - 1 - 2, 16773558);
		this.drawWidget(textBox, 1, x + 2 + this.cellRects[rowB][colWidth],
				y + 2 + this.cellRects[rowB][colHeight], 1, 10052423);
		if (this.viewX == 0) {
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 2 + 2 + 2, width - 4 - 4,
					itemSpacing - 4, 16774566);
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 3 + 4 + 2, width - 4 - 4,
					itemSpacing - 4, 16764270);
		} else {
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 2 + 2 + 2, width - 4 - 4,
					itemSpacing - 4, 16764270);
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 3 + 4 + 2, width - 4 - 4,
					itemSpacing - 4, 16774566);
		}

		this.drawWidget(textPanelTop, 1, x + 2 + 7, y + 2 + itemSpacing * 2 + 2
				+ (itemSpacing - textPanelTop.getWidth()) / 2, 4, 10052423);
		this.drawWidget(textPanelBottom, 1, x + 2 + 7, y + 2 + itemSpacing * 3 + 4
				+ (itemSpacing - textPanelBottom.getWidth()) / 2, 4, 10052423);
		// Frame around the selected option
		int boxX = x + 2 - 2 + 1;
		// The cursor moves the frame down by one option row plus its 2 pixel gap.
		int boxY = y + 2 + itemSpacing * 2 + 2 - 2 + this.viewX * (itemSpacing + 2) + 1;
		int boxWidth = width - 4 + 4 - 2;
		int boxHeight = itemSpacing + 4 - 2;
		screenGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
		screenGraphics.setColor(16776306);
		screenGraphics.fillRect(boxX + 1, boxY, boxWidth - 2, 2);
		screenGraphics.fillRect(boxX + 1, boxY + boxHeight - 2, boxWidth - 2, 2);
		screenGraphics.fillRect(boxX, boxY + 1, 2, boxHeight - 2);
		screenGraphics.fillRect(boxX + boxWidth - 2, boxY + 1, 2, boxHeight - 2);
		screenGraphics.fillRect(boxX + 1, boxY + 1, 2, 2);
		screenGraphics.fillRect(boxX + boxWidth - 1 - 2, boxY + boxHeight - 1 - 2, 2, 2);
		screenGraphics.fillRect(boxWidth + boxX - 1 - 2, boxY + 1, 2, 2);
		screenGraphics.fillRect(boxX + 1, boxY + boxHeight - 1 - 2, 2, 2);
		this.drawMenuItem(screenGraphics, x + 2, y + height - this.cellRects[accessorySlotIndex][colHeight],
				GameConfig.bgColorA, this.slotFlagsB[0]);
		// A press counts only once the dialog timer is past 3. viewMode becomes 1 or 2, and the
		// panels are dropped, so layoutText must run again before the next dialog.
		if (keyInput.isPressed(266272) && scriptExecutor.timer > 3) {
			markFlagA(0);
			this.viewMode = this.viewX + 1;
			textPanelTop = null;
			textPanelBottom = null;
			return true;
		} else {
			if (keyInput.isPressed(16388)) {
				this.viewX = 0;
			} else if (keyInput.isPressed(131328)) {
				this.viewX = 1;
			}

			return false;
		}
	}

	public final void initTransition(int area, int extraWidth, int color, int height) {
		int value;
		// An area of 0 falls back to 32-pixel cells. With 32, mode 0 gives 10 columns, mode 1
		// gives 10 rows, and mode 2 gives a 10 by 10 grid.
		if (area == 0) {
			value = 32;
		} else {
			value = area;
		}

		chargeItem = 0;
		chargeType = value;
		chargeVisible = true;
		chargeX = color;
		chargeY = height;
		heroLevel = extraWidth - 1;
		// A mode argument of 0 or below picks one of the three modes at random.
		if (heroLevel < 0) {
			heroLevel = GameUtils.randomRange(0, 2);
		}

		switch (heroLevel) {
		case 0:
			this.headerHeight = 1;
			this.messageDelay = 320 / value;
			this.heroHealth = value;
			this.heroMana = 320;
			break;
		case 1:
			this.headerHeight = 320 / value;
			this.messageDelay = 1;
			this.heroHealth = 320;
			this.heroMana = value;
			break;
		case 2:
			this.headerHeight = 320 / value;
			this.messageDelay = 320 / value;
			this.heroHealth = value;
			this.heroMana = value;
			break;
		default:
			break;
		}
	}

	public final void playMusic(String musicFile) {
		try {
			// The previous player is closed before the new one is created. Both music names are
			// updated even when loading then fails.
			if (this.musicPlayer != null) {
				this.musicPlayer.close();
			}

			this.dialogLabel = this.scriptPath;
			this.scriptPath = musicFile;
			this.musicPlayer = Manager.createPlayer(MIDPHelper.b(getClass(),
					musicFile), "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.prefetch();
			this.musicPlayer.setLoopCount(-1);
			this.introDone = true;
		} catch (Exception e) {
			this.introDone = false;
			this.musicPlayer = null;
		}
	}

	public final void runScript(String scene) {
		currentScript = scene;
		commandRunner.loadScript(scene);
		this.setState(32);
		if (player.spriteId == 17) {
			player.onDamaged(0);
			needsRepaint = false;
		}
	}

	public final void openPayWindow(int effectType) {
		showing = true;
		this.chargeIndex = effectType;
		this.setState(gameState);
		tabCount = 0;
		// Effects 8 and 9 with a charge already valid close the window straight away, so it is
		// never shown.
		if ((this.chargeIndex == 8 || this.chargeIndex == 9) && isChargeValid(this.chargeIndex)) {
			showing = false;
			restoreState();
			screenLocked = false;
			confirmOpen = false;
		}
	}

	public final void unequipItem(int heroId, int itemId) {
		int index = indexOfItem(entries, heroId);
		int kind;
		switch (attributeTable.getTargetKind(itemId)) {
		case 0:
			kind = -1;
			break;
		case 1:
			kind = -2;
			break;
		case 3:
			kind = -3;
			break;
		default:
			kind = -1;
			break;
		}
		// Target kinds 0, 1 and 3 map to slots 0, 1 and 2. The slot is cleared only when it holds
		// this exact item.
		if (((Hero) entries.get(index)).pendingIds[-kind - 1] == itemId) {
			attributeTable.applyTo(kind, (Hero) entries.get(index));
		}
	}

	public final void equipItem(int heroId, int itemId) {
		boolean itemFound = false;
		int index = indexOfItem(entries, heroId);
		if (index < 0) {
			index = indexOfItem(equippedItems, heroId);
		}
		int i = 0;

		do {
			if (((int[]) bagItems.get(i))[0] == itemId) {
				itemFound = true;
			}

			++i;
		} while (i < bagItems.getSize() && !itemFound);

		// The item is applied only if it is in the bag, suits the hero, and the hero's rank
		// reaches getSlot for it. One is then taken from the bag.
		if (itemFound && attributeTable.matchesTarget(itemId, (Hero) entries.get(index))
				&& ((Hero) entries.get(index)).rank >= attributeTable.getSlot(itemId)) {
			attributeTable.applyTo(itemId, (Hero) entries.get(index));
			reduceItemCount(itemId, 1);
		}
	}

	public final void reduceItemCount(int itemId, int amount) {
		int quantityToRemove;
		// Negative amounts and ids outside -1..200 are ignored. Ids 0..99 live in playerItems; -1
		// and 100..200 live in bagItems.
		if (amount >= 0 && itemId >= -1 && itemId <= 200) {
			if (itemId <= 99 && itemId >= 0) {
				for (int i1 = 0; i1 < playerItems.getSize(); ++i1) {
					if (((int[]) playerItems.get(i1))[0] == itemId) {
						((int[]) playerItems.get(i1))[1] -= amount;
						if (((int[]) playerItems.get(i1))[1] <= 0) {
							playerItems.removeAt(i1);
						}

						return;
					}
				}
			} else {
				quantityToRemove = amount;
				// Each matching bag stack lowers what is still owed by its own count. Emptied
				// stacks are removed, except for id -1.
				for (int i2 = 0; i2 < bagItems.getSize(); ++i2) {
					if (((int[]) bagItems.get(i2))[0] == itemId) {
						quantityToRemove -= ((int[]) bagItems.get(i2))[1];
						((int[]) bagItems.get(i2))[1] -= amount;
						if (((int[]) bagItems.get(i2))[1] <= 0 && itemId != -1) {
							bagItems.removeAt(i2);
						}
					}
				}

				// Take the rest off what the heroes carry
				if (quantityToRemove > 0) {
					int i2 = 0;

					int i4;
					while (i2 < equippedItems.getSize()) {
						for (i4 = 0; i4 < ((Hero) equippedItems.get(i2)).pendingIds.length; ++i4) {
							if (((Hero) equippedItems.get(i2)).getPendingId(i4) == itemId) {
								attributeTable.applyTo(-1 - i4, (Hero) equippedItems.get(i2));
								--quantityToRemove;
								if (quantityToRemove <= 0) {
									return;
								}
							}
						}

						++i2;
					}
				}
			}
		}
	}

	public final void addUnit(int unitId, int levelId) {
		// Level ids 0..999 make monsters, 1001..1999 make heroes, and anything else is ignored.
		if (levelId >= 0 && levelId <= 999) {
			for (int i = 0; i < this.entries.getSize(); ++i) {
				// An instanceId already present means the unit exists, so nothing is added.
				if (((BattleUnit) this.entries.get(i)).instanceId == unitId) {
					return;
				}

				// An entry of the same kind whose instanceId is still -1 is claimed instead of
				// creating a new one.
				if (((BattleUnit) this.entries.get(i)).unitId == levelId && ((BattleUnit) this.entries.get(i)).instanceId == -1) {
					((BattleUnit) this.entries.get(i)).instanceId = unitId;
					return;
				}
			}

			this.entries.add(new Monster(unitId, levelId));
			gameMap.addObject((Monster) this.entries.get(this.entries.getSize() - 1));
		} else if (levelId >= 1001 && levelId <= 1999) {
			int j = 0;
			for (int i = 0; i < this.pendingList.getSize(); ++i) {
				if (((Hero) this.pendingList.get(i)).instanceId == unitId) {
					if (this.player.unitId == levelId && this.player.instanceId == unitId) {
						return;
					}

					for (; j < this.entries.getSize(); ++j) {
						if (((BattleUnit) this.entries.get(j)).instanceId == unitId) {
							if (((Hero) this.pendingList.get(i)).animation == null) {
								((Hero) this.pendingList.get(i)).loadModel(2);
								this.entries.add((Hero) this.pendingList.get(i));
								gameMap.addObject((Hero) this.pendingList.get(i));
							}

							return;
						}
					}

					((Hero) this.pendingList.get(i)).loadModel(2);
					this.entries.add((Hero) this.pendingList.get(i));
					gameMap.addObject((Hero) this.pendingList.get(i));
					return;
				}

				// An unclaimed hero of this kind takes the instanceId and enters the scene.
				if (((Hero) this.pendingList.get(i)).unitId == levelId && ((Hero) this.pendingList.get(i)).instanceId == -1) {
					((Hero) this.pendingList.get(i)).instanceId = unitId;
					((Hero) this.pendingList.get(i)).loadModel(2);
					this.entries.add((Hero) this.pendingList.get(i));
					gameMap.addObject((Hero) this.pendingList.get(i));
					return;
				}
			}

			// With no stored hero to reuse, a new one is built, loaded and added to both entries
			// and the map.
			Hero temp = new Hero(levelId, 0, 0, 0);
			temp.loadLevel();
			temp.loadModel(2);
			temp.instanceId = unitId;
			this.entries.add(temp);
			gameMap.addObject(temp);
		}
	}
}
