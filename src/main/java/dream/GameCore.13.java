package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.world.GameMap;
import com.game.world.Monster;
import com.game.script.CommandRunner;
import com.game.script.ScriptExecutor;
import com.game.engine.ui.BaseCanvas;
import com.game.engine.ui.FontMetrics;
import com.game.engine.ui.Graphics;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCore extends BaseCanvas implements Runnable {
	public static Graphics graphics;
	public static boolean inTransition;
	public static boolean followHero;
	public static AttributeTable dataTable;
	public static ObjectList playerItems;
	public static ObjectList bagItems;
	public static GameMap battleMap;
	public static KeyInput keyInput;
	public static TextLayout textBox;
	private static TextLayout textPanelTop;
	public static TextLayout textPanelBottom;
	private static boolean inLevel;
	private static boolean exitRequested;
	public static ScriptExecutor dialogPanel;
	public static CommandRunner sceneManager;
	public static boolean ready;
	public static String currentScript;
	private static int counterB;
	private static byte[] chargeData;
	public static FontMetrics font = FontMetrics.getFont(0, 0, 8);
	public static int xIndex = 2;
	public static int heightIndex = 3;
	public static int itemIndex = 8;
	public static int boxRow = 18;
	public static int frameIndex = 4;
	public static int accessorySlotIndex = 15;
	public static int panelWidth = 176;
	public static int panelHeight = 208;
	private static boolean[] flags = new boolean[3];
	private static boolean[] buttonHeld = new boolean[buttonCount];
	public static String musicName;
	public static int state;
	public static int effectType;
	private int dialogState;
	public Hero player;
	private ObjectList allHeroes;
	public ObjectList entries;
	public ObjectList equippedItems;
	private boolean musicEnabled2;
	private String currentMusic;
	private String lastMusic;
	private Player musicPlayer;
	public boolean exitRequested2;
	private int step;
	private boolean wordPending;
	public boolean skipFlag;
	private String[] textLines;
	private int gridRows;
	private int gridCols;
	private int cellWidth;
	private int cellHeight;
	private int animMode;
	public boolean gameOver;
	private int animColor;
	private int animDirection;
	private int helpScroll;
	private int helpVisibleRows;
	private int helpTotalRows;
	public int frame;
	public int transitionLength;
	public int menuCursor;
	public int activeTab;
	public int lastAction;
	public BattleScene battleRenderer;
	private int offsetX2;
	private int offsetY2;

	public final void layoutText(int[] width) {
		drawLabel(musicName, textBox, width[0],
				panelWidth - layoutTable[frameIndex][xIndex] * 3,
				(panelHeight - layoutTable[accessorySlotIndex][heightIndex] - 2 - 6) / 2
						- layoutTable[frameIndex][heightIndex] * 2);
		textBox.setColorEnabled(false);
		char[] chars = textBox.getText();
		textLines = new String[3];
		textLines[0] = "";
		int y = 0;

		// Break the text into lines that fit the panel width
		for (int x = 0; x < chars.length; x++) {
			textLines[y] += chars[x];
			// Each character costs its glyph width plus 3 pixels, and each gap between characters
			// adds 3 more. Five characters thus add 27 pixels. The character that crosses the
			// limit stays on the current line.
			if (font.stringWidth(textLines[y])
					+ textLines[y].length() * 3
					+ (textLines[y].length() - 1) * 3 > panelWidth
							- layoutTable[frameIndex][xIndex] * 3 - 10) {
				textLines[++y] = "";
			}
		}

		textPanelTop = new TextLayout(font.getHeight(), 0);
		textPanelBottom = new TextLayout(font.getHeight(), 0);
		drawLabel(musicName, textPanelTop, width[1],
				panelWidth - layoutTable[frameIndex][xIndex] * 3,
				(panelHeight - layoutTable[accessorySlotIndex][heightIndex] - 2 - 6) / 4);
		textPanelTop.setColorEnabled(false);
		drawLabel(musicName, textPanelBottom, width[2],
				panelWidth - layoutTable[frameIndex][xIndex] * 3,
				(panelHeight - layoutTable[accessorySlotIndex][heightIndex] - 2 - 6) / 4);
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
			int temp2 = indexOfItem(allHeroes, heroId);
			((Hero) allHeroes.get(temp2)).addSkill(skillId, limit, 0);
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
		if (exitRequested2) {
			if (step == 2) {
				if (keyInput.isPressed(131328)) {
					// Scrolling happens only when the text has more rows than fit. Moving down
					// past the last page wraps to the top.
					if (helpVisibleRows < helpTotalRows) {
						helpScroll++;
						if (helpScroll + helpVisibleRows > helpTotalRows) {
							helpScroll = 0;
						}
					}
				} else if (keyInput.isPressed(16388)) {
					if (helpVisibleRows < helpTotalRows) {
						helpScroll--;
						if (helpScroll < 0) {
							// Moving up from the top wraps to the last full page.
							helpScroll = helpTotalRows - helpVisibleRows;
						}
					}
				} else if ((counterB & 131072) != 0) {
					if (isChargeValid(effectType) || wordPending) {
						helpScroll = 0;
						step = 3;
						wordPending = false;
					} else {
						helpScroll = 0;
						if (consumeCharge(totalRows)) {
							// The byte at (totalRows << 2) + 3 is checked after consumeCharge; for
							// totalRows 10 that is chargeData[43]. At zero or below, the per-case
							// rewards run and message 9 is shown with wordPending set, so the next
							// press only closes the window.
							if (chargeData[(totalRows << 2) + 3] <= 0) {
								switch (totalRows) {
								case 0:
									battleRenderer.finished = true;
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
								wordPending = true;
							} else {
								if (totalRows == 10) {
									textBox.loadWithArg("/script/word.att", 3, "104");
								} else if (totalRows == 11) {
									textBox.loadWithArg("/script/word.att", 3, "105");
								}

								wordPending = false;
							}
						} else {
							textBox.load("/script/word.att", 10);
							wordPending = false;
						}

						textBox.wrapText(font, 1, this.panelWidth - (this.layoutTable[0][xIndex] << 1)
								- (offsetX2 << 1) - 20, 1000);
					}

					setState2(3);
				} else if ((counterB & 262144) != 0) {
					if (wordPending) {
						helpScroll = 0;
						step = 3;
						wordPending = false;
						if (effectType == 4) {
						}
					} else {
						step = 3;
						wordPending = false;
						if (totalRows != 8 && totalRows != 9) {
							if (totalRows == 10 && skipFlag) {
								this.state = 2;
								inLevel = false;
								this.initMenu();
							}
						} else {
							this.state = 2;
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
			if (state != 2) {
				// Step 0 loads and wraps the text, step 1 waits one call, step 2 draws and reads
				// keys, step 3 closes.
				switch (step) {
				case 0:
					textBox.setColorEnabled(false);
					textBox.loadWithArg("/script/word.att", 8, Integer.toString(totalRows));
					textBox.wrapText(font, 1, panelWidth - (layoutTable[0][xIndex] << 1)
							- (offsetX2 << 1) - 20, 1000);
					helpScroll = 0;
					// Each row takes the font height plus 3 pixels; an 8 pixel font gives 11 pixel
					// rows.
					helpVisibleRows = (panelHeight - (layoutTable[0][heightIndex] << 1)
							- layoutTable[accessorySlotIndex][heightIndex] - 5)
							/ (font.getHeight() + 3);
					helpTotalRows = textBox.getLineCount();
					inTransition = true;
					step++;
					break;
				case 1:
					step++;
					break;
				case 2:
					drawPanel(available, firstId, topY, scrollOffset);
					drawFramedRect(
							layoutTable[0][xIndex] + available,
							layoutTable[0][heightIndex] + firstId,
							topY - layoutTable[0][xIndex] * 2,
							scrollOffset - (layoutTable[0][heightIndex] << 1)
									- dimensionTable[boxRow][heightIndex] - offsetY2,
							16762219);
					drawWidgetScrolled(textBox, helpScroll,
							layoutTable[0][xIndex] + available + offsetX2,
							layoutTable[0][heightIndex] + firstId + offsetY2,
							panelWidth - (layoutTable[0][xIndex] << 1) - 20,
							panelHeight - (layoutTable[0][heightIndex] << 1)
									- layoutTable[accessorySlotIndex][heightIndex] - 10,
							9597530);
					drawBar(helpScroll, helpVisibleRows, helpTotalRows,
							available + topY - layoutTable[0][xIndex] - 15,
							layoutTable[0][heightIndex] + firstId + offsetY2, 8,
							scrollOffset - (layoutTable[0][heightIndex] << 1)
									- layoutTable[accessorySlotIndex][heightIndex] - 20,
							11224357, 16774566);
					drawMenuItem(graphics,
							layoutTable[0][xIndex] + available,
							firstId + scrollOffset - layoutTable[0][heightIndex]
									- layoutTable[accessorySlotIndex][heightIndex],
							GameConfig.bgColorA, buttonHeld[dialogState]);
					drawMenuItem(graphics,
							available + topY - layoutTable[0][xIndex]
									- layoutTable[accessorySlotIndex][xIndex],
							firstId + scrollOffset - layoutTable[0][heightIndex]
									- layoutTable[accessorySlotIndex][heightIndex],
							GameConfig.bgColorB, flags[dialogState]);
					break;
				case 3:
					step = 0;
					System.out.println("MainCanvas::isPayWindowEnd\u8c03\u7528backGS()");
					restoreState();
					exitRequested2 = false;
					// An effect-0 window that closes before the battle finished sends the battle
					// back to phase 4 with an empty menu.
					if (effectType == 0 && !battleRenderer.finished) {
						battleRenderer.phase2 = 4;
						BattleScene.animTick = 0L;
						BattleScene.menuList.clear();
					}
					inTransition = false;
					if (state == 16) {
						inTransition = true;
					}
					// Effect 6 is consumed here, and an exit requested meanwhile is turned back
					// into inLevel.
					if (effectType == 6) {
						effectType = -1;
						if (exitRequested) {
							inLevel = true;
							exitRequested = false;
						}
					}
					skipFlag = false;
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
		int itemSpacing = (height - this.layoutTable[accessorySlotIndex][heightIndex] - 2 - 6) / 4;
		this.drawFramedRect(x + 2, y + 2, width - 4, itemSpacing * 2 - 1, 13801315);
		this.drawFramedRect(x + 2 + 1, y + 2 + 1, width - 4, itemSpacing * 2 - 1, 15581324);
		this.drawFramedRect(x + 2 + 2, y + 2 + 2, width - 4 - 2,
				itemSpacing * 2 - 1 - 2, 16773558);
		this.drawWidget(textBox, 1, x + 2 + this.layoutTable[frameIndex][xIndex],
				y + 2 + this.layoutTable[frameIndex][heightIndex], 1, 10052423);
		if (this.menuCursor == 0) {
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
		int boxY = y + 2 + itemSpacing * 2 + 2 - 2 + this.menuCursor * (itemSpacing + 2) + 1;
		int boxWidth = width - 4 + 4 - 2;
		int boxHeight = itemSpacing + 4 - 2;
		graphics.setClip(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(16776306);
		graphics.fillRect(boxX + 1, boxY, boxWidth - 2, 2);
		graphics.fillRect(boxX + 1, boxY + boxHeight - 2, boxWidth - 2, 2);
		graphics.fillRect(boxX, boxY + 1, 2, boxHeight - 2);
		graphics.fillRect(boxX + boxWidth - 2, boxY + 1, 2, boxHeight - 2);
		graphics.fillRect(boxX + 1, boxY + 1, 2, 2);
		graphics.fillRect(boxX + boxWidth - 1 - 2, boxY + boxHeight - 1 - 2, 2, 2);
		graphics.fillRect(boxWidth + boxX - 1 - 2, boxY + 1, 2, 2);
		graphics.fillRect(boxX + 1, boxY + boxHeight - 1 - 2, 2, 2);
		this.drawMenuItem(graphics, x + 2, y + height - this.layoutTable[accessorySlotIndex][heightIndex],
				GameConfig.bgColorA, this.buttonHeld[0]);
		// A press counts only once the dialog timer is past 3. lastAction becomes 1 or 2, and the
		// panels are dropped, so layoutText must run again before the next dialog.
		if (keyInput.isPressed(266272) && dialogPanel.timer > 3) {
			resetSlot(0);
			this.lastAction = this.menuCursor + 1;
			textPanelTop = null;
			textPanelBottom = null;
			return true;
		} else {
			if (keyInput.isPressed(16388)) {
				this.menuCursor = 0;
			} else if (keyInput.isPressed(131328)) {
				this.menuCursor = 1;
			}

			return false;
		}
	}

	public final void startTransition(int area, int extraWidth, int color, int height) {
		int value;
		// An area of 0 falls back to 32-pixel cells. With 32, mode 0 gives 10 columns, mode 1
		// gives 10 rows, and mode 2 gives a 10 by 10 grid.
		if (area == 0) {
			value = 32;
		} else {
			value = area;
		}

		frame = 0;
		transitionLength = value;
		gameOver = true;
		animColor = color;
		animDirection = height;
		animMode = extraWidth - 1;
		// A mode argument of 0 or below picks one of the three modes at random.
		if (animMode < 0) {
			animMode = GameUtils.randomRange(0, 2);
		}

		switch (animMode) {
		case 0:
			this.gridRows = 1;
			this.gridCols = 320 / value;
			this.cellWidth = value;
			this.cellHeight = 320;
			break;
		case 1:
			this.gridRows = 320 / value;
			this.gridCols = 1;
			this.cellWidth = 320;
			this.cellHeight = value;
			break;
		case 2:
			this.gridRows = 320 / value;
			this.gridCols = 320 / value;
			this.cellWidth = value;
			this.cellHeight = value;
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

			this.lastMusic = this.currentMusic;
			this.currentMusic = musicFile;
			this.musicPlayer = Manager.a(MIDPHelper.b(getClass(),
					musicFile), "audio/midi");
			this.musicPlayer.ee();
			this.musicPlayer.ef();
			this.musicPlayer.bh(-1);
			this.musicEnabled2 = true;
		} catch (Exception e) {
			this.musicEnabled2 = false;
			this.musicPlayer = null;
		}
	}

	public final void runScript(String scene) {
		currentScript = scene;
		sceneManager.loadScript(scene);
		this.setState(32);
		if (player.spriteId == 17) {
			player.onDamaged(0);
			followHero = false;
		}
	}

	public final void openPayWindow(int effectType) {
		exitRequested2 = true;
		this.effectType = effectType;
		this.setState(state);
		step = 0;
		// Effects 8 and 9 with a charge already valid close the window straight away, so it is
		// never shown.
		if ((this.effectType == 8 || this.effectType == 9) && isChargeValid(this.effectType)) {
			exitRequested2 = false;
			restoreState();
			inTransition = false;
			skipFlag = false;
		}
	}

	public final void unequipItem(int heroId, int itemId) {
		int index = indexOfItem(entries, heroId);
		int kind;
		switch (dataTable.getTargetKind(itemId)) {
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
			dataTable.applyTo(kind, (Hero) entries.get(index));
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
		if (itemFound && dataTable.matchesTarget(itemId, (Hero) entries.get(index))
				&& ((Hero) entries.get(index)).rank >= dataTable.getSlot(itemId)) {
			dataTable.applyTo(itemId, (Hero) entries.get(index));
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
								dataTable.applyTo(-1 - i4, (Hero) equippedItems.get(i2));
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
			battleMap.addEntity((Monster) this.entries.get(this.entries.getSize() - 1));
		} else if (levelId >= 1001 && levelId <= 1999) {
			int j = 0;
			for (int i = 0; i < this.allHeroes.getSize(); ++i) {
				if (((Hero) this.allHeroes.get(i)).instanceId == unitId) {
					if (this.player.unitId == levelId && this.player.instanceId == unitId) {
						return;
					}

					for (; j < this.entries.getSize(); ++j) {
						if (((BattleUnit) this.entries.get(j)).instanceId == unitId) {
							if (((Hero) this.allHeroes.get(i)).animation == null) {
								((Hero) this.allHeroes.get(i)).loadModel(2);
								this.entries.add((Hero) this.allHeroes.get(i));
								battleMap.addEntity((Hero) this.allHeroes.get(i));
							}

							return;
						}
					}

					((Hero) this.allHeroes.get(i)).loadModel(2);
					this.entries.add((Hero) this.allHeroes.get(i));
					battleMap.addEntity((Hero) this.allHeroes.get(i));
					return;
				}

				// An unclaimed hero of this kind takes the instanceId and enters the scene.
				if (((Hero) this.allHeroes.get(i)).unitId == levelId && ((Hero) this.allHeroes.get(i)).instanceId == -1) {
					((Hero) this.allHeroes.get(i)).instanceId = unitId;
					((Hero) this.allHeroes.get(i)).loadModel(2);
					this.entries.add((Hero) this.allHeroes.get(i));
					battleMap.addEntity((Hero) this.allHeroes.get(i));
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
			battleMap.addEntity(temp);
		}
	}
}
