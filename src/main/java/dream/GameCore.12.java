package dream;

import com.game.actor.EnemyUnit;
import com.game.actor.Hero;
import com.game.actor.BattleUnit;
import com.game.battle.BattleScene;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.Sprite;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;
import com.game.world.GameMap;
import com.game.world.Monster;
import com.game.world.SkillBar;
import java.io.IOException;

/**
 * A canvas whose paint drives the game as a state machine keyed by state. Most shared game state
 * is held in static fields.
 */
public final class GameCore extends Canvas implements Runnable {

	@Override
	protected final void paint(Graphics canvasGraphics) {
		// The state handlers declare IOException, which paint may not throw, so it is caught here
		// and printed.
		try {
		// This guard makes paint non-reentrant. The static graphics reference is set here and
		// nulled before paused is cleared, so it is only valid inside this call.
		if (!paused) {
			paused = true;
			GameCore.screenGraphics = canvasGraphics;
			canvasGraphics.setFont(font);

			// 按键状态计时
			for (int i = 0; i < slotCount; i++) {
				if (flagTimers[i] > 0) {
					flagTimers[i]--;
					if (flagTimers[i] == 0) {
						slotFlagsB[i] = false;
						slotFlagsA[i] = false;
					}
				}
			}

			// While ready is set, only the prompt is drawn and the state machine and key tracking
			// are skipped. Key 32 or 262144 leaves it.
			if (ready) {
				drawBox(0, 0, 240, 320, 0);
				GameCore.screenGraphics.setColor(16777215);
				GameUtils.drawTextBox(GameCore.screenGraphics, "\u63095\u952e\u7ee7\u7eed",
						(240 - font.stringWidth("\u63095\u952e\u7ee7\u7eed")) / 2,
						(320 - font.getHeight()) / 2, 20);
				if (keyInput.isPressed(32) || keyInput.isPressed(262144)) {
					ready = false;
					updateMusic();
					setState2(2);
				}
				GameCore.screenGraphics = null;
				paused = false;
			} else {
				// 本帧新按下的键
				counterB = ~counterA & counterC;
				counterA = counterC;

				switch (gameState) {
				case 0:
					// 开场Logo
					if (logoImages == null) {
						logoImages = new Image[1];
						logoImages[0] = loadPng("logob");
					}
					// frameDelay must be non-zero for this division. The logo draws while animTick
					// is below frameDelay. At 2 * frameDelay the image is freed and the game moves
					// to state 35. animTick is a byte, so 2 * frameDelay must stay at or below
					// 127.
					if (animTick / frameDelay < 1) {
						GameCore.screenGraphics.setColor(16777215);
						GameCore.screenGraphics.fillRect(0, 0, 240, 320);
						// The shift binds looser than the subtraction, so this centres the image
						// as (240 - w) / 2.
						GameCore.screenGraphics.drawImage(logoImages[0], 240 - logoImages[0].getWidth() >> 1,
								320 - logoImages[0].getHeight() >> 1, 20);
					} else if (animTick / frameDelay == 2) {
						logoImages = null;
						System.gc();
						gameState = 35;
						animTick = 0;
						break;
					}
					animTick++;
					break;

				case 1:
					runLoadStep();
					break;

				case 2: {
					// 标题画面与主菜单
					bufferReady = true;
					needsRepaint = false;
					shopIndex++;
					// Only frames 1 to 7 reach this fade. Alpha steps 31, 36, 42, 51 over pairs of
					// frames, and frames 1 and 2 paint solid white instead of the pattern.
					if (shopIndex < 8 && subIndex == 0) {
						GameCore.screenGraphics.setClip(0, 0, 240, 320);
						GameUtils.drawImage(GameCore.screenGraphics, menuBackground, BattleScene.pendingCount + 0,
								BattleScene.comboCounter + 0);
						BattleScene.overlayColor = 16777215;
						switch (shopIndex) {
						case 1:
						case 2:
							BattleScene.alpha = 31;
							BattleScene.fadePixels = null;
							break;
						case 3:
						case 4:
							BattleScene.alpha = 36;
							BattleScene.fadePixels = null;
							break;
						case 5:
						case 6:
							BattleScene.alpha = 42;
							BattleScene.fadePixels = null;
							break;
						case 7:
						case 8:
							BattleScene.alpha = 51;
							BattleScene.fadePixels = null;
							break;
						case 9:
						case 10:
							BattleScene.alpha = 63;
							BattleScene.fadePixels = null;
							break;
						case 11:
						case 12:
							BattleScene.alpha = 85;
							BattleScene.fadePixels = null;
							break;
						default:
							if (shopIndex == 7) {
								BattleScene.fadePixels = null;
							}
							BattleScene.alpha = 127;
							break;
						}
						if (shopIndex != 1 && shopIndex != 2) {
							BattleScene.fillPattern(null, GameCore.screenGraphics, 0, 0, 240, 320);
						} else {
							GameCore.screenGraphics.setClip(0, 0, 240, 320);
							GameCore.screenGraphics.setColor(16777215);
							GameCore.screenGraphics.fillRect(0, 0, 240, 320);
						}
					}
					if (subIndex == 0) {
						if (shopIndex > 8) {
							GameCore.screenGraphics.setClip(0, 0, 240, 320);
							GameUtils.drawImage(GameCore.screenGraphics, menuBackground, BattleScene.pendingCount + 0,
									BattleScene.comboCounter + 0);
						}
						// The logo is revealed top to bottom over 6 frames. With a height of 60,
						// frame 16 shows 30 px, and frame 19 shows it in full.
						if (shopIndex > 13) {
							GameCore.screenGraphics.setClip(10, 17, infoPanel.getWidth(),
									(shopIndex - 13) * infoPanel.getHeight() / 6);
							GameCore.screenGraphics.drawImage(infoPanel, 10, 17, 20);
						}
						// The bar widens over 10 frames. shopIndex is then held at 30, which
						// keeps the bar full and the prompt active.
						if (shopIndex > 20) {
							GameUtils.drawImageClipped(GameCore.screenGraphics, cursorImage, 120 - cursorImage.getWidth() / 2, 293, 0, 0,
									(shopIndex - 20) * cursorImage.getWidth() / 10, cursorImage.getHeight());
							if (shopIndex > 30) {
								shopIndex = 30;
								// 文字描边
								if (frameCounter % 10 > 4) {
									GameCore.screenGraphics.setClip(0, 0, 240, 320);
									GameCore.screenGraphics.setColor(3575733);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 266, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 266, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 265, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 267, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 265, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 267, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 265, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 267, 17);
									GameCore.screenGraphics.setColor(16777215);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 266, 17);
								}
								// The faded title is baked into statPanel once, so later frames
								// blit a single image. menuBackground can then be dropped.
								if (shopIndex >= 30 && keyInput.isPressed(32)) {
									BattleScene.fadePixels = null;
									BattleScene.alpha = 42;
									subIndex = 1;
									statPanel = Image.createImage(240, 320);
									bufferGraphics = statPanel.getGraphics();
									bufferGraphics.drawImage(menuBackground, 0, 0, 20);
									BattleScene.fillPattern(null, bufferGraphics, 0, 0, 240, 320);
									menuBackground = null;
								}
							}
						}
						break;
					}

					GameCore.screenGraphics.drawImage(statPanel, 0, 0, 20);
					GameCore.screenGraphics.setClip(120 - cursorImage.getWidth() / 2, 293, cursorImage.getWidth(), cursorImage.getHeight());
					drawImage(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 120 - cursorImage.getWidth() / 2, 293, 0);
					if (canLoad) {
						if (update()) {
							canLoad = false;
						}
						break;
					}

					// 绘制主菜单图标
					int iconsWidth = cardStats[0][2] * shopItems.getSize();
					int iconHeight = cardStats[0][3];
					int startX = (240 - (iconsWidth + 2)) / 2;
					int startY = 160 - iconHeight;
					// One more icon appears per frame. Once all are shown, the arrow grows in over
					// 6 frames.
					int shownCount = shopIndex < shopItems.getSize() ? shopIndex : shopItems.getSize();
					// 绘制图标上面的箭头
					if (shopIndex > shopItems.getSize()) {
						int arrowStep = shopIndex - shopItems.getSize();
						GameUtils.drawImageClipped(GameCore.screenGraphics, itemIconSheet,
								shopItems.scratch3 * (cardStats[0][2] + 2) + startX - 4, startY - 20, 0, 0,
								itemIconSheet.getWidth(), (arrowStep - 1) * itemIconSheet.getHeight() / 6);
					}
					for (int i = 0; i < shownCount; i++) {
						int iconIndex = (Integer) shopItems.get(i);
						GameUtils.drawImageClipped(GameCore.screenGraphics, shopBackground, (cardStats[iconIndex][2] + 2) * i + startX,
								startY, cardStats[iconIndex][0], cardStats[iconIndex][1], cardStats[iconIndex][2],
								cardStats[iconIndex][3]);
					}
					if (shopIndex > shopItems.getSize()) {
						// 向左边移动
						if (keyInput.isPressed(32784)) {
							// The selection wraps at both ends. Resetting shopIndex to the icon
							// count replays the arrow drop on the next frame.
							shopItems.scratch3 = --shopItems.scratch3 < 0 ? shopItems.getSize() - 1
									: shopItems.scratch3;
							shopIndex = shopItems.getSize();
							break;
						}
						// 向右边移动
						if (keyInput.isPressed(65600)) {
							shopItems.scratch3 = ++shopItems.scratch3 > shopItems.getSize() - 1 ? 0
									: shopItems.scratch3;
							shopIndex = shopItems.getSize();
							break;
						}
						// 确认选择
						if (keyInput.isPressed(266272)) {
							switch (shopItems.scratch3) {
							// 开始游戏
							case 0:
								menuBackground = null;
								cursorImage = null;
								infoPanel = null;
								shopBackground = null;
								itemIconSheet = null;
								shopIndex = 0;
								shopItems = null;
								bufferReady = false;
								// The resource flag and start time are set before state 1 runs the
								// load steps. The title images are nulled so they can be
								// collected.
								scanningSaves = true;
								lastTickMillis = System.currentTimeMillis();
								menuBackground = null;
								cursorImage = null;
								shopItems = null;
								statPanel = null;
								bufferGraphics = null;
								gameState = 1;
								break;

							// 继续游戏
							case 1:
								backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
								iconSheet = GameUtils.loadImage("/face/face_mini.png");
								// Each save slot loads on its own. A slot that fails only prints
								// its trace, and the remaining slots still load.
								for (int i = 0; i < recordSlots; i++) {
									scanningSaves = true;
									try {
										readStageData(i);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
								scanningSaves = false;
								loadResources();
								faceFrame = 1;
								viewX = 0;
								canLoad = true;
								busy = false;
								inLevel = false;
								break;

							case 2:
								textBox.setColorEnabled(false);
								textBox.loadWithArg("/script/word.att", 8, Integer.toString(10));
								textBox.wrapText(font, 4, 160, 10000);
								bufferImage = GameUtils.loadImage("/KDJLlog96.png");
								chargeStep = 0;
								// Each row takes the font height plus 3 px. For example, height 12
								// gives 220 / 15 = 14 rows.
								chargeTimer = 220 / (font.getHeight() + 3);
								chargeResult = textBox.getLineCount();
								shopTitle = "\u53e3\u888b\u7cbe\u7075";
								gameState = 200;
								break;

							case 3:
								gameState = 23;
								break;

							// 帮助
							case 4:
								gameState = 4;
								textBox.reset();
								textBox.load("/script/word.att", 0);
								textBox.wrapText(font, 4, 160, 10000);
								textBox.setColorEnabled(false);
								chargeStep = 0;
								chargeTimer = 220 / (font.getHeight() + 3);
								chargeResult = textBox.getLineCount();
								shopTitle = "\u5e2e\u52a9";
								break;

							case 5:
								try {
									MainMidlet.instance.openUrl("http://downloads.example/games/more_games.jad");
									break;
								} catch (Exception ex) {
									ex.printStackTrace();
									break;
								}

							// 关于
							case 6:
								gameState = 5;
								textBox.reset();
								textBox.load("/script/word.att", 1);
								textBox.wrapText(font, 4, 160, 10000);
								textBox.setColorEnabled(false);
								chargeStep = 0;
								chargeTimer = 220 / (font.getHeight() + 3);
								chargeResult = textBox.getLineCount();
								shopTitle = "\u5173\u4e8e";
								break;

							// 退出
							case 7:
								firstFrame = false;
								break;

							default:
								break;
							}
						}
					}
					break;
				}

				// 帮助与关于文本页
				case 4:
				case 5:
					if (keyInput.isPressed(274464)) {
						gameState = 2;
					} else if (keyInput.isPressed(131328)) {
						// Scrolling only happens when the text is longer than the view. Moving
						// past the end returns to the top, and moving above the top jumps to the
						// last full page.
						if (chargeTimer < chargeResult) {
							chargeStep++;
							if (chargeStep + chargeTimer > chargeResult) {
								chargeStep = 0;
							}
						}
					} else if (keyInput.isPressed(16388) && chargeTimer < chargeResult) {
						chargeStep--;
						if (chargeStep < 0) {
							chargeStep = chargeResult - chargeTimer;
						}
					}
					// The menu freed menuBackground when it baked statPanel, so it is reloaded here.
					// cursorImage is still expected to be loaded.
					if (menuBackground == null) {
						menuBackground = GameUtils.loadImage("/screen_title.png");
					}
					GameCore.screenGraphics.setClip(0, 0, 240, 320);
					GameUtils.drawImage(GameCore.screenGraphics, menuBackground, BattleScene.pendingCount + 0,
							BattleScene.comboCounter + 0);
					BattleScene.fillPattern(null, GameCore.screenGraphics, 0, 0, 240, 320);
					drawPanel(30, 25, 180, 240, 42683, false);
					drawPanel(32, 27, 176, 236, 11071991, true);
					drawTitleButton(GameCore.screenGraphics, 35, 270);
					drawTitleButton2(GameCore.screenGraphics, 190, 270);
					drawBoldOutlinedText(120, font.getHeight() / 2 + 28, shopTitle, 3452617, 16777215);
					drawWidgetScrolled(textBox, chargeStep, 35, font.getHeight() + 30 + 4, 170, 220 - font.getHeight() + 4, 3452617);
					drawBar(chargeStep, chargeTimer, chargeResult, 200, font.getHeight() + 30, 3, 220 - font.getHeight(),
							42683, 11071991);
					GameCore.screenGraphics.setClip(120 - cursorImage.getWidth() / 2, 293, cursorImage.getWidth(), cursorImage.getHeight());
					drawImage(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 120 - cursorImage.getWidth() / 2, 293, 0);
					break;

				// 大地图
				case 10:
					// The map and side bars draw only when no load, battle, panel or dialog step 2
					// is active.
					if (!busy && !battleActive && !canLoad && !showing && scriptExecutor.step != 2) {
						gameMap.centerOn(player);
						gameMap.draw(GameCore.screenGraphics);
						// 绘制左侧边栏
						GameUtils.drawGradientLine(GameCore.screenGraphics, 16764975, 15171872, -1, 305,
								cellRects[GameCore.rowB][colWidth] + 31 + 5, 16, 16, false);
						drawFrame(-cellRects[GameCore.rowB][colWidth], 302,
								(cellRects[GameCore.rowB][colWidth] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.screenGraphics, mapImage, 5, 306, 0, 13, 31, 13);
						// 绘制右侧边栏
						GameUtils.drawGradientLine(GameCore.screenGraphics, 16764975, 15171872,
								209 - cellRects[GameCore.rowB][colWidth] - 6, 305,
								cellRects[GameCore.rowB][colWidth] + 31 + 5, 16, 16, false);
						drawFrame(209 - cellRects[GameCore.rowB][colWidth] - 6, 302,
								(cellRects[GameCore.rowB][colWidth] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.screenGraphics, mapImage, 203, 306, 0, 0, 31, 13);
					}
					// During battle the map is redrawn only when both flags are set, and it clears
					// both.
					if (battleActive && dirty && changed && !showing) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
						changed = false;
					}
					drawMapOverlay(gameMap.unusedFlag);
					// 逐帧播放对象动画
					if (showMap) {
						if (!talkScreen.tickDialog()) {
							break;
						}
						// After the dialog tick allows it, each hidden unit advances one frame per
						// paint. On its last frame its interval resets, it becomes selected, and
						// playback stops.
						for (int i = 0; i < entries.getSize(); i++) {
							if (((BattleUnit) entries.get(i)).isHidden) {
								if (((BattleUnit) entries.get(i)).interval + 1 >= ((BattleUnit) entries.get(i)).frames.length) {
									((BattleUnit) entries.get(i)).interval = 0;
									setSelectedIndex(i);
									showMap = false;
								} else {
									((BattleUnit) entries.get(i)).interval++;
									talkScreen.setFaceTable(((Monster) entries.get(i)).frames[((BattleUnit) entries.get(i)).interval]);
								}
							}
						}
					}
					// While busy, update() runs every frame, and the rest of the map frame waits
					// until it returns true.
					if (busy) {
						if (!update()) {
							break;
						}
						busy = false;
					}
					if (battleActive) {
						scriptExecutor.updateCloseAnimation();
					}
					// Short-circuiting means confirmRows only counts down on even turns
					// outside a pause. It is post-decremented, so a countdown of -1, as set after
					// battle, opens the panel on the first check.
					if (chargeIndex == 6 && itemCount % 2 == 0 && confirmRows-- < 0 && !screenLocked) {
						showing = true;
					}
					if (showing) {
						// The panel is centred. With the default 176 x 208 size it sits at 32, 56.
						updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
					}
					// The net effect is that pointerY only counts down while no panel is open.
					pointerY--;
					if (showing) {
						pointerY++;
					}
					if (typeFlag && pointerY < 0 && talkScreen.isChoiceDone()) {
						typeFlag = false;
					}
					if (!damageShown) {
						renderer.cursorImage = null;
					} else {
						// The damage text rises 2 px per frame and stops drawing once it is 20 px
						// up.
						if (lineOffset < 20) {
							renderer.drawDamageText(GameCore.screenGraphics, 1, player.screenX - GameMap.cameraX,
									player.screenY - player.animation.randomAnimOffset(player.moveRange) - lineOffset
											- GameMap.cameraY, 1, 0);
							lineOffset += 2;
						}
						// After a poison tick, lineOffset restarts at -6 and climbs by 2 each
						// frame. That gives a two-frame green flash at -4 and -2 before the text
						// rises.
						if (lineOffset == -4 || lineOffset == -2) {
							GameUtils.fillRectAlpha(GameCore.screenGraphics, 0, 0, 240, 320, 65280, 144);
						}
						// 中毒扣血
						if (stepsLeft <= 0) {
							stepsLeft = 12;
							damageShown = false;
							lineOffset = -6;
							for (int i = 0; i < equippedItems.getSize(); i++) {
								if (((BattleUnit) equippedItems.get(i)).actionState == 2) {
									if (((BattleUnit) equippedItems.get(i)).initialHp > 1) {
										damageShown = true;
										((BattleUnit) equippedItems.get(i)).initialHp--;
									} else {
										((BattleUnit) equippedItems.get(i)).actionState = 7;
									}
								}
							}
						}
					}
					drawPlayerStatus();
					break;

				// 战斗
				case 11:
					renderer.render(GameCore.screenGraphics);
					renderer.update(keyInput);
					handleInput2();
					// Both outcome flags restore the map through state 14. Hidden objects become
					// visible again. In the paused2 branch they also become non-stationary and
					// their map state slot is flagged. The escaped branch leaves them stationary.
					// Otherwise the game goes to state 36.
					if (BattleScene.paused) {
						player.loadModel(2);
						if (BattleScene.paused2) {
							gameState = 14;
							for (int i = 0; i < elementList.getSize(); i++) {
								Monster object = (Monster) elementList.get(i);
								if (object.hidden) {
									object.hidden = false;
									object.stationary = false;
									// 记录到地图状态
									for (int j = 0; j < gameMap.persistentStates.getSize(); j++) {
										SkillBar mapState = (SkillBar) gameMap.persistentStates.get(j);
										if (mapState.label.equals(gameMap.mapFile)) {
											for (int k = 0; k < mapState.slots.length; k++) {
												// Positions are matched in 32-px cells. For example,
												// critRate + hitRate = 70 gives cell 2. Only slots
												// not yet flagged are marked.
												if (!mapState.flags[k]
														&& (object.critRate + object.hitRate) / 32 == mapState.slots[k][0]
														&& (object.dodgeRate + object.speedBonus) / 32 == mapState.slots[k][1]) {
													mapState.flags[k] = true;
												}
											}
										}
									}
								}
							}
							break;
						}
						if (BattleScene.escaped) {
							gameState = 14;
							for (int i = 0; i < elementList.getSize(); i++) {
								if (((Monster) elementList.get(i)).hidden) {
									((Monster) elementList.get(i)).hidden = false;
									((Monster) elementList.get(i)).stationary = true;
								}
							}
							break;
						}
						gameState = 36;
					}
					break;

				// 进入战斗前的分步加载
				case 12:
					// Each loading stage runs in its own frame. A stage sets fadeLevel to one
					// below the next stage, and the increment at the end of this case lands
					// exactly on it. For example, stage 1 sets 19, the increment makes it 20, and
					// stage 20 runs on the next frame. Entering with fadeLevel 0 falls to default
					// and reaches stage 1 one frame later.
					drawTitle();
					switch (fadeLevel) {
					case 1:
						saveRequested = true;
						updateMusic();
						fastMode = false;
						fadeLevel = 19;
						break;
					case 20:
						releaseResources();
						talkScreen.npcAnim = null;
						talkScreen.npcQueue = null;
						fadeLevel = 39;
						break;
					case 40:
						enemyTable = GameUtils.parseShortTable("/script/enemy.att", enemyTable);
						enemyDescs = GameUtils.readTable("/script/enemy_des.att");
						if (pathY != null) {
							battleList = new ObjectList();
							for (int i = 0; i < pathY.length; i++) {
								EnemyUnit enemy = new EnemyUnit(pathY[i]);
								battleList.add(enemy);
							}
						} else {
							// 按队伍人数随机决定敌人数量
							int enemyCount = 1;
							int roll = GameUtils.randomRange(0, 100);
							if (GameCore.dialogFlag) {
								if (equippedItems.getSize() == 1) {
									enemyCount = 2;
								} else if (equippedItems.getSize() == 2) {
									enemyCount = 3;
								} else if (equippedItems.getSize() >= 3) {
									enemyCount = 4;
								}
							} else if (equippedItems.getSize() == 1) {
								if (roll <= probabilityA) {
									enemyCount = 1;
								} else if (roll <= probabilityA + probabilityB) {
									enemyCount = 2;
								}
							} else if (equippedItems.getSize() == 2) {
								if (roll <= probabilityC) {
									enemyCount = 2;
								} else if (roll <= probabilityC + probabilityD) {
									enemyCount = 3;
								} else if (roll <= probabilityC + probabilityD) {
									enemyCount = 4;
								}
							} else if (roll <= 0) {
								enemyCount = 2;
							} else if (roll <= probabilityE + 0) {
								enemyCount = 3;
							} else if (roll <= probabilityE + 0 + probabilityF) {
								enemyCount = 4;
							}
							String mapId = GameCore.mapPath;
							boolean bossEncounter = GameCore.dialogFlag;
							battleList = new ObjectList();
							int row = 0;
							// This picks the last row whose key in column 0 occurs in mapId at an
							// index above 0. A match at index 0 is not counted. With no match, row
							// 0 is used.
							for (int i = 0; i < enemyGroupTable.length; i++) {
								if (mapId.indexOf(String.valueOf(enemyGroupTable[i][0])) > 0) {
									row = i;
								}
							}
							// Column 0 is the row key, so picks start at column 1. For a boss
							// encounter the row must hold a boss id in columns 1 and up, and for
							// normal picks it must hold a non-boss id, or these loops never end.
							if (bossEncounter) {
								int pick;
								do {
									pick = GameUtils.randomRange(1, enemyGroupTable[row].length - 1);
								} while (!hasSpecialEnemy(enemyGroupTable[row][pick]));
								EnemyUnit enemy = new EnemyUnit(enemyGroupTable[row][pick]);
								battleList.add(enemy);
								enemyCount--;
							}
							for (int i = 0; i < enemyCount; i++) {
								int pick;
								do {
									pick = GameUtils.randomRange(1, enemyGroupTable[row].length - 1);
								} while (hasSpecialEnemy(enemyGroupTable[row][pick]));
								EnemyUnit enemy = new EnemyUnit(enemyGroupTable[row][pick]);
								battleList.add(enemy);
							}
							// Boss排到最后, 再按阵型调整位置
							int last = battleList.getSize() - 1;
							int[][] formations = {new int[0], new int[0], {2}, {3, 0}};
							for (int i = 0; i < last; i++) {
								if (((EnemyUnit) battleList.get(i)).isBoss) {
									battleList.swap(i, last);
									last--;
								}
							}
							for (int i = 0; i < formations[battleList.getSize() - 1].length; i++) {
								battleList.swap(last, formations[battleList.getSize() - 1][i]);
							}
						}
						enemyTable = null;
						fadeLevel = 59;
						break;
					case 60:
						pendingUnits = new ObjectList();
						// Hero 1008 is built fresh instead of being taken from pendingList. For the
						// other fixed ids, get(i) assumes each id is found exactly once and in
						// list order.
						if (pathX != null && pathX[0] == 1008) {
							Hero hero = new Hero(1008, 0, 0, 0);
							hero.loadLevel();
							hero.loadModel(3);
							pendingUnits.add(hero);
						} else if (pathX != null) {
							for (int i = 0; i < pathX.length; i++) {
								for (int j = 0; j < pendingList.getSize(); j++) {
									if (((Hero) pendingList.get(j)).id == pathX[i]) {
										pendingUnits.add((Hero) pendingList.get(j));
										((Hero) pendingUnits.get(i)).loadModel(3);
									}
								}
							}
						} else {
							rebuildActiveParty();
							pendingUnits = activeParty;
							for (int i = 0; i < pendingUnits.getSize(); i++) {
								((Hero) pendingUnits.get(i)).loadModel(3);
							}
						}
						// With three heroes the first moves to the middle slot, so [A, B, C]
						// becomes [B, A, C].
						if (pendingUnits.getSize() == 3) {
							Hero hero = (Hero) pendingUnits.get(0);
							pendingUnits.removeAt(0);
							pendingUnits.insert(1, hero);
						}
						fadeLevel = 79;
						break;
					case 80:
						battleBackground = loadMapImage();
						textPanelBottom = new TextLayout(font.getHeight(), 0);
						fadeLevel = 99;
						break;
					case 100:
						fadeLevel = 0;
						renderer.needsRedraw = fastAnimation;
						renderer.load(battleBackground, pendingUnits, battleList);
						battleList = null;
						pendingUnits = null;
						System.gc();
						gameState = 11;
						keyInput.reset();
						// Screens 0 and 1 use battle track 0. Screens 2 to 4 use track 1, and
						// screen 4 also marks a boss battle.
						switch (nextScreen) {
						case 0:
							playMusic(MusicList.battleTracks[0]);
							break;
						case 1:
							playMusic(MusicList.battleTracks[0]);
							break;
						case 2:
							playMusic(MusicList.battleTracks[1]);
							break;
						case 3:
							playMusic(MusicList.battleTracks[1]);
							break;
						case 4:
							playMusic(MusicList.battleTracks[1]);
							talkScreen.bossBattle = true;
							break;
						default:
							break;
						}
						saveRequested = false;
						updateMusic();
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				// 战斗结束后的分步恢复
				case 14:
					drawTitle();
					switch (fadeLevel) {
					case 1:
						saveRequested = true;
						updateMusic();
						textPanelBottom = null;
						fadeLevel = 24;
						break;
					case 25: {
						enemyDescs = null;
						battleBackground = null;
						Sprite.clearCache();
						fadeLevel = 49;
						ObjectList messages = new ObjectList();
						for (int i = 0; i < equippedItems.getSize(); i++) {
							if (((BattleUnit) equippedItems.get(i)).actionState == 2) {
								messages.add(new StringBuffer().append(((BattleUnit) equippedItems.get(i)).getName())
										.append("\u4e2d\u6bd2\u4e86\uff01").toString());
							}
							// Only on even turns does a rank 30 hero who can level up open effect
							// 6. The countdown of -1 makes the map open the panel on its first
							// check.
							if (((Hero) equippedItems.get(i)).rank == 30 && ((Hero) equippedItems.get(i)).canLevelUp()
									&& !isChargeValid(6) && itemCount % 2 == 0) {
								chargeIndex = 6;
								confirmRows = -1;
								exitRequested = true;
								showing = true;
							}
						}
						// itemCount advances once per battle, which sets the parity that gates
						// effect 6.
						itemCount++;
						if (messages.getSize() > 0) {
							renderer.cursorImage = GameUtils.loadImage("/ui_num.png");
							damageShown = true;
							pointerY = 3;
							typeFlag = true;
							talkScreen.openTextBox(messages, 10, 0);
						}
						if (!renderer.needsRedraw) {
							addPoints(-1, renderer.actionPoints);
						}
						break;
					}
					case 50:
						if (findMapLevel() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						gameMap.load(GameCore.mapPath);
						arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
						buttonSheet = GameUtils.loadImage("/UI/shadow_map.png");
						backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
						mapImage = GameUtils.loadImage("/UI/s_menu.png");
						fadeLevel = 74;
						break;
					case 75:
						gameMap.mapObjects = new ObjectList();
						for (int i = 0; i < entries.getSize(); i++) {
							// Type ids 1001 to 1999 are heroes. Everything else is added back as a
							// map object.
							if (((BattleUnit) entries.get(i)).unitId >= 1001 && ((BattleUnit) entries.get(i)).unitId <= 1999) {
								((Hero) entries.get(i)).loadModel(2);
								gameMap.addObject((Hero) entries.get(i));
								if (((Hero) entries.get(i)).id == player.id) {
									scrolling = true;
								}
								((Hero) entries.get(i)).setAction(((Hero) entries.get(i)).actionId);
								((Hero) entries.get(i)).animation.start(((Hero) entries.get(i)).moveRange, 0,
										((Hero) entries.get(i)).loopMode);
							} else {
								((Monster) entries.get(i)).resetState();
								gameMap.addObject((Monster) entries.get(i));
								if (((Monster) entries.get(i)).animation != null) {
									((Monster) entries.get(i)).setAction(((Monster) entries.get(i)).actionId);
									((Monster) entries.get(i)).animation
											.start(((Monster) entries.get(i)).moveRange, 0, ((Monster) entries.get(i)).loopMode);
								}
							}
						}
						// The player is added even if not listed in entries. The flag is cleared
						// for the next restore.
						if (!scrolling) {
							player.loadModel(2);
							gameMap.addObject(player);
						}
						scrolling = false;
						for (int i = 0; i < elementList.getSize(); i++) {
							((Monster) elementList.get(i)).resetState();
							gameMap.addObject((Monster) elementList.get(i));
						}
						fadeLevel = 99;
						break;
					case 100:
						// showStatus decides whether the game returns to the map in state 10 or to
						// state 32.
						if (showStatus) {
							gameState = 10;
						} else {
							setState(32);
						}
						scriptEngine.step();
						scriptEngine.step();
						scriptEngine.step();
						fadeLevel = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						saveRequested = false;
						playMusic(dialogLabel);
						updateMusic();
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				case 15:
					drawSlide();
					break;

				case 16:
					if (!busy && !canLoad) {
						if (showing) {
							updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
							break;
						}
						switch (scrollX) {
						case 0:
							scrollX++;
							break;
						case 1:
							if (!showing) {
								drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
								drawPauseMenu((240 - panelWidth) / 2 + cellRects[0][colWidth],
										(320 - panelHeight) / 2 + cellRects[0][colHeight],
										panelWidth - cellRects[0][colWidth] * 2, panelHeight - cellRects[0][colHeight] * 2);
							}
							break;
						case 2:
							scrollX = 0;
							titleImage = null;
							inLevel = true;
							gameState = 10;
							if (nextScreen == 6) {
								inLevel = false;
							}
							break;
						default:
							break;
						}
						break;
					}
					if (update()) {
						busy = false;
						canLoad = false;
					}
					break;

				// 升级菜单
				case 17: {
					if (dirty && changed) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
					}
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					int innerWidth = panelWidth - 20;
					// The inner area loses 10 px of padding on each side and the tab icon height
					// plus 3.
					int innerHeight = panelHeight - 20 - cellRects[accessorySlotIndex][colHeight] - 3;
					int upgradeScroll = this.listOffset;
					drawPanel(panelX + 10, panelY + 10, innerWidth, innerHeight, viewY + upgradeScroll);
					drawSlotFrame(0, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				case 18: {
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					drawFacePanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - cellRects[accessorySlotIndex][colHeight] - 3, menuState);
					drawSlotFrame(1, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				// 道具面板
				case 19: {
					if (dirty && changed) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
					}
					if (showing) {
						updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
						break;
					}
					int selectedOption = this.itemsPerPage;
					ObjectList cachedItems = this.visibleItems;
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					drawItemPanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - cellRects[accessorySlotIndex][colHeight] - 10, selectedOption, cachedItems);
					drawSlotFrame(2, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				case 20:
					drawPartyPanel();
					break;

				case 23:
					drawMusicSettings();
					break;

				// 游戏主画面
				case 32:
					drawGame();
					break;

				// 切换地图的分步加载
				case 33:
					drawTitle();
					switch (fadeLevel) {
					case 1:
						// A silent transition keeps the current music playing.
						if (!menuOpen) {
							saveRequested = true;
							updateMusic();
						}
						fadeLevel = 18;
						break;
					case 20:
						Sprite.clearCache();
						entries = new ObjectList();
						talkScreen.entities = entries;
						if (pendingList != null) {
							// On a map change, pooled heroes are detached with id -1 and reset to
							// position 0, 0.
							for (int i = 0; i < pendingList.getSize(); i++) {
								((BattleUnit) pendingList.get(i)).id = -1;
								((BattleUnit) pendingList.get(i)).screenX = 0;
								((BattleUnit) pendingList.get(i)).screenY = 0;
							}
						}
						elementList = new ObjectList();
						fadeLevel = 38;
						break;
					case 40:
						fadeLevel = 58;
						break;
					case 60:
						System.gc();
						fadeLevel = 78;
						break;
					case 80:
						if (findMapLevel() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						// 加载脚本
						scriptEngine.loadScript(currentMapPath);
						fadeLevel = 98;
						break;
					case 100:
						fadeLevel = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						gameState = 10;
						// 天气效果
						switch (findMapLevel()) {
						case 0:
							gameMap.stopFlash();
							GameMap.stopSnow();
							gameMap.stopClouds();
							break;
						case 1:
							GameMap.startSnow(50);
							gameMap.stopFlash();
							gameMap.stopClouds();
							break;
						case 2:
							gameMap.startClouds(10, true, 5, 5);
							GameMap.stopSnow();
							gameMap.stopFlash();
							break;
						case 3:
							gameMap.startFlash(2);
							GameMap.stopSnow();
							gameMap.stopClouds();
							break;
						default:
							break;
						}
						scriptEngine.step();
						scriptEngine.step();
						scriptEngine.step();
						if (!menuOpen) {
							saveRequested = false;
							updateMusic();
						}
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				case 34:
					updateLoading();
					break;

				// 音乐询问界面
				case 35:
					drawMusicPrompt();
					break;

				case 36:
					drawIntro();
					break;

				case 200:
					drawDownloadScreen();
					break;

				default:
					break;
				}

				// The script is advanced once per frame only while a scene runs unpaused with no
				// panel open.
				if (scriptEngine != null && inLevel && !screenLocked && !showing) {
					scriptEngine.step();
				}

				if (chargeOpen) {
					GameCore.screenGraphics.setClip(0, 0, 240, 320);
					GameCore.screenGraphics.setColor(16711680);
					GameCore.screenGraphics.drawString("S", 220, 20, 20);
				}

				// 按键响应
				switch (gameState) {
				case 10:
					handleInput();
					break;
				case 15:
					handleMenuSelect();
					break;
				case 16:
					handlePauseMenu();
					break;
				case 17:
					handleEquipInput();
					break;
				case 18:
					handleSkillInput();
					break;
				case 19:
					handleItemInput();
					break;
				case 20:
					handleMenuInput2();
					break;
				default:
					break;
				}

				// A pending clear drops every held key, so the next frame sees no new presses. The
				// request is cleared every frame either way.
				if (chargeCount != 0) {
					counterC = 0;
				}
				chargeCount = 0;
				GameCore.screenGraphics = null;
				paused = false;
			}
		}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
