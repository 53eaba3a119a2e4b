package dream;

import com.game.engine.actor.Enemy;
import com.game.actor.Hero;
import com.game.engine.actor.Unit;
import com.game.battle.BattleScene;
import com.game.engine.gfx.GameCanvas;
import com.game.engine.gfx.GameFont;
import com.game.engine.gfx.GameGraphics;
import com.game.engine.gfx.GameImage;
import com.game.engine.image.Animation;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.game.engine.image.TextBox;
import com.game.engine.script.BattleState;
import com.game.engine.script.DialogPanel;
import com.game.engine.script.GameData;
import com.game.world.GameMap;
import com.game.engine.world.MapObject;
import com.game.world.SkillBar;
import java.io.IOException;

/**
 * A canvas whose paint drives the game as a state machine keyed by state. Most shared game state
 * is held in static fields.
 */
public final class GameCore extends GameCanvas implements Runnable {
	public static GameGraphics graphics;
	private static GameImage uiImage;
	public static Animation arrowAnimation;
	public static GameImage shadowImage;
	public static GameImage faceImage;
	public static boolean gamePaused;
	public static boolean followHero;
	public static GameImage panelImage;
	private static boolean loadingResources;
	private static long lastTickMillis;
	public static short[][] enemyTable;
	private static short[][] encounterTable;
	public static String[][] enemyDescriptions;
	private static boolean bossEncounter;
	public static GameMap battleMap;
	public static String mapId;
	public static KeyInput keyInput;
	public static TextBox textBox;
	public static TextBox battleTextBox;
	private static boolean sceneActive;
	private static boolean levelUpTriggered;
	public static GameData gameData;
	public static DialogPanel dialogPanel;
	public static BattleState battleState;
	public static boolean ready;
	private static int keyGuideFrameIndex;
	private static int previousKeys;
	private static int newKeys;
	private static int currentKeys;
	public static boolean menuLocked = false;
	public static boolean fastMode = false;
	public static boolean soundMuted = false;
	public static GameFont font = GameFont.getFont(0, 0, 8);

	// UI控件使用的多个整型数组下标
	public static int xIndex = 2;
	public static int heightIndex = 3;
	public static int borderBaseIndex = 8;
	public static int offsetY = 12;
	public static int offsetX = 14;
	public static int arrowIconIndex = 16;
	public static int bottomMargin = 20;
	public static int closeIconIndex = 22;
	public static int firstIndex = 0;
	public static int sideBarIndex = 4;
	public static int boxIconIndex = 15;

	// 最大面板宽度
	public static int panelWidth = 176;

	// 最大面板高度
	public static int panelHeight = 208;

	/**
	 * keyHeld is sized with a literal 3, which must stay equal to keySlotCount.
	 */
	private static int keySlotCount = 3;
	private static boolean[] keyHeld = new boolean[3];
	private static boolean[] keyPressed = new boolean[GameCore.keySlotCount];
	private static int[] keyTimers = new int[GameCore.keySlotCount];
	private static int saveSlotCount = 3;
	public static int state;
	public static boolean debugMarker;
	public static int effectType;
	private GameImage[] logoImages;
	public GameImage iconImage;
	private GameImage sideMenuImage;
	public ObjectList cachedItems;
	public Hero player;
	public boolean dirty;
	public boolean changed;
	private ObjectList heroPool;
	private ObjectList enemyList;
	public ObjectList entries;
	public ObjectList elementList;
	public ObjectList equippedItems;
	private ObjectList activeHeroes;
	private int upgradeScroll;
	private String lastMusic;
	private int blinkCounter;
	private byte animTick;
	private byte fadeLevel;
	private boolean busy;
	private boolean canLoad;
	public boolean battleActive;
	public int nextScreen;
	private GameImage battleBackground;
	private boolean battleNeedsRedraw;
	private int[] fixedHeroIds;
	private int[] fixedEnemyIds;
	private boolean playerInParty;
	private int menuStage;
	public boolean silentTransition;
	private GameImage titleImage;
	private GameImage titleBar;
	private GameImage titleLogo;
	private GameImage menuIcons;
	private GameImage menuArrow;
	private int frameCounter;
	private ObjectList cardSelector;
	private GameImage titleBuffer;
	private GameGraphics titleBufferGraphics;
	private boolean inTransition;
	private GameImage aboutLogo;
	private String pageTitle;
	public boolean inLevel;
	public boolean playingEntryAnimation;
	public boolean exitRequested2;
	private int turnCounter;
	private boolean damageShown;
	private int damageTimer;
	private int popupTimer;
	private boolean popupActive;
	private int pendingClear;
	private int scrollPos;
	private int viewRows;
	private int totalRows;
	public int menuPage;
	public int upgradeBase;
	private boolean running = true;
	private boolean painting = false;
	private int faceIndex = 0;
	public String mapName = GameCore.defaultMapName;

	// 遇敌数量概率
	private int soloOneEnemyChance;
	private int soloTwoEnemyChance;
	private int duoTwoEnemyChance;
	private int duoThreeEnemyChance;
	private int trioThreeEnemyChance;
	private int trioFourEnemyChance;
	private byte frameDelay;
	private boolean musicPaused;
	private int subIndex;
	private int[][] cardStats;
	public BattleScene battleRenderer;
	private ObjectList battleHeroes;
	public int selectedOption;
	private int popupOffset;
	private int effectCountdown;

	@Override
	protected final void paint(GameGraphics canvasGraphics) throws IOException {
		// This guard makes paint non-reentrant. The static graphics reference is set here and
		// nulled before painting is cleared, so it is only valid inside this call.
		if (!painting) {
			painting = true;
			GameCore.graphics = canvasGraphics;
			canvasGraphics.setFont(font);

			// 按键状态计时
			for (int i = 0; i < keySlotCount; i++) {
				if (keyTimers[i] > 0) {
					keyTimers[i]--;
					if (keyTimers[i] == 0) {
						keyPressed[i] = false;
						keyHeld[i] = false;
					}
				}
			}

			// While ready is set, only the prompt is drawn and the state machine and key tracking
			// are skipped. Key 32 or 262144 leaves it.
			if (ready) {
				fillArea(0, 0, 240, 320, 0);
				GameCore.graphics.setColor(16777215);
				GameUtils.drawTextBox(GameCore.graphics, "\u63095\u952e\u7ee7\u7eed",
						(240 - font.stringWidth("\u63095\u952e\u7ee7\u7eed")) / 2,
						(320 - font.getHeight()) / 2, 20);
				if (keyInput.isPressed(32) || keyInput.isPressed(262144)) {
					ready = false;
					updateMusic();
					switchScreen(2);
				}
				GameCore.graphics = null;
				painting = false;
			} else {
				// 本帧新按下的键
				newKeys = ~previousKeys & currentKeys;
				previousKeys = currentKeys;

				switch (state) {
				case 0:
					// 开场Logo
					if (logoImages == null) {
						logoImages = new GameImage[1];
						logoImages[0] = loadScreenImage("logob");
					}
					// frameDelay must be non-zero for this division. The logo draws while animTick
					// is below frameDelay. At 2 * frameDelay the image is freed and the game moves
					// to state 35. animTick is a byte, so 2 * frameDelay must stay at or below
					// 127.
					if (animTick / frameDelay < 1) {
						GameCore.graphics.setColor(16777215);
						GameCore.graphics.fillRect(0, 0, 240, 320);
						// The shift binds looser than the subtraction, so this centres the image
						// as (240 - w) / 2.
						GameCore.graphics.drawImage(logoImages[0], 240 - logoImages[0].getWidth() >> 1,
								320 - logoImages[0].getHeight() >> 1, 20);
					} else if (animTick / frameDelay == 2) {
						logoImages = null;
						System.gc();
						state = 35;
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
					inTransition = true;
					followHero = false;
					frameCounter++;
					// Only frames 1 to 7 reach this fade. Alpha steps 31, 36, 42, 51 over pairs of
					// frames, and frames 1 and 2 paint solid white instead of the pattern.
					if (frameCounter < 8 && subIndex == 0) {
						GameCore.graphics.setClip(0, 0, 240, 320);
						GameUtils.drawImage(GameCore.graphics, titleImage, BattleScene.pendingCount + 0,
								BattleScene.comboCounter + 0);
						BattleScene.overlayColor = 16777215;
						switch (frameCounter) {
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
							if (frameCounter == 7) {
								BattleScene.fadePixels = null;
							}
							BattleScene.alpha = 127;
							break;
						}
						if (frameCounter != 1 && frameCounter != 2) {
							BattleScene.fillPattern(null, GameCore.graphics, 0, 0, 240, 320);
						} else {
							GameCore.graphics.setClip(0, 0, 240, 320);
							GameCore.graphics.setColor(16777215);
							GameCore.graphics.fillRect(0, 0, 240, 320);
						}
					}
					if (subIndex == 0) {
						if (frameCounter > 8) {
							GameCore.graphics.setClip(0, 0, 240, 320);
							GameUtils.drawImage(GameCore.graphics, titleImage, BattleScene.pendingCount + 0,
									BattleScene.comboCounter + 0);
						}
						// The logo is revealed top to bottom over 6 frames. With a height of 60,
						// frame 16 shows 30 px, and frame 19 shows it in full.
						if (frameCounter > 13) {
							GameCore.graphics.setClip(10, 17, titleLogo.getWidth(),
									(frameCounter - 13) * titleLogo.getHeight() / 6);
							GameCore.graphics.drawImage(titleLogo, 10, 17, 20);
						}
						// The bar widens over 10 frames. frameCounter is then held at 30, which
						// keeps the bar full and the prompt active.
						if (frameCounter > 20) {
							GameUtils.drawImageClipped(GameCore.graphics, titleBar, 120 - titleBar.getWidth() / 2, 293, 0, 0,
									(frameCounter - 20) * titleBar.getWidth() / 10, titleBar.getHeight());
							if (frameCounter > 30) {
								frameCounter = 30;
								// 文字描边
								if (blinkCounter % 10 > 4) {
									GameCore.graphics.setClip(0, 0, 240, 320);
									GameCore.graphics.setColor(3575733);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 266, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 266, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 265, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 267, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 265, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 267, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 265, 17);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 267, 17);
									GameCore.graphics.setColor(16777215);
									GameCore.graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 266, 17);
								}
								// The faded title is baked into titleBuffer once, so later frames
								// blit a single image. titleImage can then be dropped.
								if (frameCounter >= 30 && keyInput.isPressed(32)) {
									BattleScene.fadePixels = null;
									BattleScene.alpha = 42;
									subIndex = 1;
									titleBuffer = GameImage.createImage(240, 320);
									titleBufferGraphics = titleBuffer.getGraphics();
									titleBufferGraphics.drawImage(titleImage, 0, 0, 20);
									BattleScene.fillPattern(null, titleBufferGraphics, 0, 0, 240, 320);
									titleImage = null;
								}
							}
						}
						break;
					}

					GameCore.graphics.drawImage(titleBuffer, 0, 0, 20);
					GameCore.graphics.setClip(120 - titleBar.getWidth() / 2, 293, titleBar.getWidth(), titleBar.getHeight());
					drawImage(titleBar, 0, 0, titleBar.getWidth(), titleBar.getHeight(), 120 - titleBar.getWidth() / 2, 293, 0);
					if (canLoad) {
						if (update()) {
							canLoad = false;
						}
						break;
					}

					// 绘制主菜单图标
					int iconsWidth = cardStats[0][2] * cardSelector.getSize();
					int iconHeight = cardStats[0][3];
					int startX = (240 - (iconsWidth + 2)) / 2;
					int startY = 160 - iconHeight;
					// One more icon appears per frame. Once all are shown, the arrow grows in over
					// 6 frames.
					int shownCount = frameCounter < cardSelector.getSize() ? frameCounter : cardSelector.getSize();
					// 绘制图标上面的箭头
					if (frameCounter > cardSelector.getSize()) {
						int arrowStep = frameCounter - cardSelector.getSize();
						GameUtils.drawImageClipped(GameCore.graphics, menuArrow,
								cardSelector.scratch3 * (cardStats[0][2] + 2) + startX - 4, startY - 20, 0, 0,
								menuArrow.getWidth(), (arrowStep - 1) * menuArrow.getHeight() / 6);
					}
					for (int i = 0; i < shownCount; i++) {
						int iconIndex = (Integer) cardSelector.get(i);
						GameUtils.drawImageClipped(GameCore.graphics, menuIcons, (cardStats[iconIndex][2] + 2) * i + startX,
								startY, cardStats[iconIndex][0], cardStats[iconIndex][1], cardStats[iconIndex][2],
								cardStats[iconIndex][3]);
					}
					if (frameCounter > cardSelector.getSize()) {
						// 向左边移动
						if (keyInput.isPressed(32784)) {
							// The selection wraps at both ends. Resetting frameCounter to the icon
							// count replays the arrow drop on the next frame.
							cardSelector.scratch3 = --cardSelector.scratch3 < 0 ? cardSelector.getSize() - 1
									: cardSelector.scratch3;
							frameCounter = cardSelector.getSize();
							break;
						}
						// 向右边移动
						if (keyInput.isPressed(65600)) {
							cardSelector.scratch3 = ++cardSelector.scratch3 > cardSelector.getSize() - 1 ? 0
									: cardSelector.scratch3;
							frameCounter = cardSelector.getSize();
							break;
						}
						// 确认选择
						if (keyInput.isPressed(266272)) {
							switch (cardSelector.scratch3) {
							// 开始游戏
							case 0:
								titleImage = null;
								titleBar = null;
								titleLogo = null;
								menuIcons = null;
								menuArrow = null;
								frameCounter = 0;
								cardSelector = null;
								inTransition = false;
								// The resource flag and start time are set before state 1 runs the
								// load steps. The title images are nulled so they can be
								// collected.
								loadingResources = true;
								lastTickMillis = System.currentTimeMillis();
								titleImage = null;
								titleBar = null;
								cardSelector = null;
								titleBuffer = null;
								titleBufferGraphics = null;
								state = 1;
								break;

							// 继续游戏
							case 1:
								uiImage = GameUtils.loadImage("/UI/ui_2.png");
								faceImage = GameUtils.loadImage("/face/face_mini.png");
								// Each save slot loads on its own. A slot that fails only prints
								// its trace, and the remaining slots still load.
								for (int i = 0; i < saveSlotCount; i++) {
									loadingResources = true;
									try {
										loadEntry(i);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
								loadingResources = false;
								loadResources();
								keyGuideFrameIndex = 1;
								menuPage = 0;
								canLoad = true;
								busy = false;
								sceneActive = false;
								break;

							case 2:
								textBox.setColorEnabled(false);
								textBox.loadWithArg("/script/word.att", 8, Integer.toString(10));
								textBox.wrapText(font, 4, 160, 10000);
								aboutLogo = GameUtils.loadImage("/KDJLlog96.png");
								scrollPos = 0;
								// Each row takes the font height plus 3 px. For example, height 12
								// gives 220 / 15 = 14 rows.
								viewRows = 220 / (font.getHeight() + 3);
								totalRows = textBox.getLineCount();
								pageTitle = "\u53e3\u888b\u7cbe\u7075";
								state = 200;
								break;

							case 3:
								state = 23;
								break;

							// 帮助
							case 4:
								state = 4;
								textBox.reset();
								textBox.load("/script/word.att", 0);
								textBox.wrapText(font, 4, 160, 10000);
								textBox.setColorEnabled(false);
								scrollPos = 0;
								viewRows = 220 / (font.getHeight() + 3);
								totalRows = textBox.getLineCount();
								pageTitle = "\u5e2e\u52a9";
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
								state = 5;
								textBox.reset();
								textBox.load("/script/word.att", 1);
								textBox.wrapText(font, 4, 160, 10000);
								textBox.setColorEnabled(false);
								scrollPos = 0;
								viewRows = 220 / (font.getHeight() + 3);
								totalRows = textBox.getLineCount();
								pageTitle = "\u5173\u4e8e";
								break;

							// 退出
							case 7:
								running = false;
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
						state = 2;
					} else if (keyInput.isPressed(131328)) {
						// Scrolling only happens when the text is longer than the view. Moving
						// past the end returns to the top, and moving above the top jumps to the
						// last full page.
						if (viewRows < totalRows) {
							scrollPos++;
							if (scrollPos + viewRows > totalRows) {
								scrollPos = 0;
							}
						}
					} else if (keyInput.isPressed(16388) && viewRows < totalRows) {
						scrollPos--;
						if (scrollPos < 0) {
							scrollPos = totalRows - viewRows;
						}
					}
					// The menu freed titleImage when it baked titleBuffer, so it is reloaded here.
					// titleBar is still expected to be loaded.
					if (titleImage == null) {
						titleImage = GameUtils.loadImage("/screen_title.png");
					}
					GameCore.graphics.setClip(0, 0, 240, 320);
					GameUtils.drawImage(GameCore.graphics, titleImage, BattleScene.pendingCount + 0,
							BattleScene.comboCounter + 0);
					BattleScene.fillPattern(null, GameCore.graphics, 0, 0, 240, 320);
					drawRoundBox(30, 25, 180, 240, 42683, false);
					drawRoundBox(32, 27, 176, 236, 11071991, true);
					drawConfirmKey(GameCore.graphics, 35, 270);
					drawBackKey(GameCore.graphics, 190, 270);
					drawOutlinedText(120, font.getHeight() / 2 + 28, pageTitle, 3452617, 16777215);
					drawTextPage(textBox, scrollPos, 35, font.getHeight() + 30 + 4, 170, 220 - font.getHeight() + 4, 3452617);
					drawScrollBar(scrollPos, viewRows, totalRows, 200, font.getHeight() + 30, 3, 220 - font.getHeight(),
							42683, 11071991);
					GameCore.graphics.setClip(120 - titleBar.getWidth() / 2, 293, titleBar.getWidth(), titleBar.getHeight());
					drawImage(titleBar, 0, 0, titleBar.getWidth(), titleBar.getHeight(), 120 - titleBar.getWidth() / 2, 293, 0);
					break;

				// 大地图
				case 10:
					// The map and side bars draw only when no load, battle, panel or dialog step 2
					// is active.
					if (!busy && !battleActive && !canLoad && !exitRequested2 && dialogPanel.step != 2) {
						battleMap.centerCameraOn(player);
						battleMap.render(GameCore.graphics);
						// 绘制左侧边栏
						GameUtils.drawGradientLine(GameCore.graphics, 16764975, 15171872, -1, 305,
								sizeTable[GameCore.sideBarIndex][xIndex] + 31 + 5, 16, 16, false);
						drawFrame(-sizeTable[GameCore.sideBarIndex][xIndex], 302,
								(sizeTable[GameCore.sideBarIndex][xIndex] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.graphics, sideMenuImage, 5, 306, 0, 13, 31, 13);
						// 绘制右侧边栏
						GameUtils.drawGradientLine(GameCore.graphics, 16764975, 15171872,
								209 - sizeTable[GameCore.sideBarIndex][xIndex] - 6, 305,
								sizeTable[GameCore.sideBarIndex][xIndex] + 31 + 5, 16, 16, false);
						drawFrame(209 - sizeTable[GameCore.sideBarIndex][xIndex] - 6, 302,
								(sizeTable[GameCore.sideBarIndex][xIndex] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.graphics, sideMenuImage, 203, 306, 0, 0, 31, 13);
					}
					// During battle the map is redrawn only when both flags are set, and it clears
					// both.
					if (battleActive && dirty && changed && !exitRequested2) {
						battleMap.render(GameCore.graphics);
						dirty = false;
						changed = false;
					}
					drawMapOverlay(battleMap.unusedFlag);
					// 逐帧播放对象动画
					if (playingEntryAnimation) {
						if (!battleState.tickDialog()) {
							break;
						}
						// After the dialog tick allows it, each hidden unit advances one frame per
						// paint. On its last frame its interval resets, it becomes selected, and
						// playback stops.
						for (int i = 0; i < entries.getSize(); i++) {
							if (((Unit) entries.get(i)).isHidden) {
								if (((Unit) entries.get(i)).interval + 1 >= ((Unit) entries.get(i)).frames.length) {
									((Unit) entries.get(i)).interval = 0;
									setSelectedIndex(i);
									playingEntryAnimation = false;
								} else {
									((Unit) entries.get(i)).interval++;
									battleState.setFrame(((MapObject) entries.get(i)).frames[((Unit) entries.get(i)).interval]);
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
						dialogPanel.updateCloseAnimation();
					}
					// Short-circuiting means effectCountdown only counts down on even turns
					// outside a pause. It is post-decremented, so a countdown of -1, as set after
					// battle, opens the panel on the first check.
					if (effectType == 6 && turnCounter % 2 == 0 && effectCountdown-- < 0 && !gamePaused) {
						exitRequested2 = true;
					}
					if (exitRequested2) {
						// The panel is centred. With the default 176 x 208 size it sits at 32, 56.
						handleKeyAction((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, effectType);
					}
					// The net effect is that popupTimer only counts down while no panel is open.
					popupTimer--;
					if (exitRequested2) {
						popupTimer++;
					}
					if (popupActive && popupTimer < 0 && battleState.isChoiceDone()) {
						popupActive = false;
					}
					if (!damageShown) {
						battleRenderer.cursorImage = null;
					} else {
						// The damage text rises 2 px per frame and stops drawing once it is 20 px
						// up.
						if (popupOffset < 20) {
							battleRenderer.drawDamageText(GameCore.graphics, 1, player.screenX - GameMap.cameraX,
									player.screenY - player.animation.randomAnimOffset(player.moveRange) - popupOffset
											- GameMap.cameraY, 1, 0);
							popupOffset += 2;
						}
						// After a poison tick, popupOffset restarts at -6 and climbs by 2 each
						// frame. That gives a two-frame green flash at -4 and -2 before the text
						// rises.
						if (popupOffset == -4 || popupOffset == -2) {
							GameUtils.fillRectAlpha(GameCore.graphics, 0, 0, 240, 320, 65280, 144);
						}
						// 中毒扣血
						if (damageTimer <= 0) {
							damageTimer = 12;
							damageShown = false;
							popupOffset = -6;
							for (int i = 0; i < equippedItems.getSize(); i++) {
								if (((Unit) equippedItems.get(i)).actionState == 2) {
									if (((Unit) equippedItems.get(i)).initialHp > 1) {
										damageShown = true;
										((Unit) equippedItems.get(i)).initialHp--;
									} else {
										((Unit) equippedItems.get(i)).actionState = 7;
									}
								}
							}
						}
					}
					drawPlayerStatus();
					break;

				// 战斗
				case 11:
					battleRenderer.render(GameCore.graphics);
					battleRenderer.applyHealTotal(keyInput);
					handleInput2();
					// Both outcome flags restore the map through state 14. Hidden objects become
					// visible again. In the paused2 branch they also become non-stationary and
					// their map state slot is flagged. The escaped branch leaves them stationary.
					// Otherwise the game goes to state 36.
					if (BattleScene.paused) {
						player.loadModel(2);
						if (BattleScene.paused2) {
							state = 14;
							for (int i = 0; i < elementList.getSize(); i++) {
								MapObject object = (MapObject) elementList.get(i);
								if (object.hidden) {
									object.hidden = false;
									object.stationary = false;
									// 记录到地图状态
									for (int j = 0; j < battleMap.persistentStates.getSize(); j++) {
										SkillBar mapState = (SkillBar) battleMap.persistentStates.get(j);
										if (mapState.label.equals(battleMap.mapFile)) {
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
							state = 14;
							for (int i = 0; i < elementList.getSize(); i++) {
								if (((MapObject) elementList.get(i)).hidden) {
									((MapObject) elementList.get(i)).hidden = false;
									((MapObject) elementList.get(i)).stationary = true;
								}
							}
							break;
						}
						state = 36;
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
						musicPaused = true;
						updateMusic();
						fastMode = false;
						fadeLevel = 19;
						break;
					case 20:
						releaseMapResources();
						battleState.npcAnim = null;
						battleState.npcQueue = null;
						fadeLevel = 39;
						break;
					case 40:
						enemyTable = GameUtils.loadShortTable("/script/enemy.att", enemyTable);
						enemyDescriptions = GameUtils.loadStringTable("/script/enemy_des.att");
						if (fixedEnemyIds != null) {
							enemyList = new ObjectList();
							for (int i = 0; i < fixedEnemyIds.length; i++) {
								Enemy enemy = new Enemy(fixedEnemyIds[i]);
								enemyList.add(enemy);
							}
						} else {
							// 按队伍人数随机决定敌人数量
							int enemyCount = 1;
							int roll = GameUtils.random(0, 100);
							if (GameCore.bossEncounter) {
								if (equippedItems.getSize() == 1) {
									enemyCount = 2;
								} else if (equippedItems.getSize() == 2) {
									enemyCount = 3;
								} else if (equippedItems.getSize() >= 3) {
									enemyCount = 4;
								}
							} else if (equippedItems.getSize() == 1) {
								if (roll <= soloOneEnemyChance) {
									enemyCount = 1;
								} else if (roll <= soloOneEnemyChance + soloTwoEnemyChance) {
									enemyCount = 2;
								}
							} else if (equippedItems.getSize() == 2) {
								if (roll <= duoTwoEnemyChance) {
									enemyCount = 2;
								} else if (roll <= duoTwoEnemyChance + duoThreeEnemyChance) {
									enemyCount = 3;
								} else if (roll <= duoTwoEnemyChance + duoThreeEnemyChance) {
									enemyCount = 4;
								}
							} else if (roll <= 0) {
								enemyCount = 2;
							} else if (roll <= trioThreeEnemyChance + 0) {
								enemyCount = 3;
							} else if (roll <= trioThreeEnemyChance + 0 + trioFourEnemyChance) {
								enemyCount = 4;
							}
							String mapId = GameCore.mapId;
							boolean bossEncounter = GameCore.bossEncounter;
							enemyList = new ObjectList();
							int row = 0;
							// This picks the last row whose key in column 0 occurs in mapId at an
							// index above 0. A match at index 0 is not counted. With no match, row
							// 0 is used.
							for (int i = 0; i < encounterTable.length; i++) {
								if (mapId.indexOf(String.valueOf(encounterTable[i][0])) > 0) {
									row = i;
								}
							}
							// Column 0 is the row key, so picks start at column 1. For a boss
							// encounter the row must hold a boss id in columns 1 and up, and for
							// normal picks it must hold a non-boss id, or these loops never end.
							if (bossEncounter) {
								int pick;
								do {
									pick = GameUtils.random(1, encounterTable[row].length - 1);
								} while (!isBossEnemy(encounterTable[row][pick]));
								Enemy enemy = new Enemy(encounterTable[row][pick]);
								enemyList.add(enemy);
								enemyCount--;
							}
							for (int i = 0; i < enemyCount; i++) {
								int pick;
								do {
									pick = GameUtils.random(1, encounterTable[row].length - 1);
								} while (isBossEnemy(encounterTable[row][pick]));
								Enemy enemy = new Enemy(encounterTable[row][pick]);
								enemyList.add(enemy);
							}
							// Boss排到最后, 再按阵型调整位置
							int last = enemyList.getSize() - 1;
							int[][] formations = {new int[0], new int[0], {2}, {3, 0}};
							for (int i = 0; i < last; i++) {
								if (((Enemy) enemyList.get(i)).isBoss) {
									enemyList.swap(i, last);
									last--;
								}
							}
							for (int i = 0; i < formations[enemyList.getSize() - 1].length; i++) {
								enemyList.swap(last, formations[enemyList.getSize() - 1][i]);
							}
						}
						enemyTable = null;
						fadeLevel = 59;
						break;
					case 60:
						battleHeroes = new ObjectList();
						// Hero 1008 is built fresh instead of being taken from heroPool. For the
						// other fixed ids, get(i) assumes each id is found exactly once and in
						// list order.
						if (fixedHeroIds != null && fixedHeroIds[0] == 1008) {
							Hero hero = new Hero(1008, 0, 0, 0);
							hero.initStats();
							hero.loadModel(3);
							battleHeroes.add(hero);
						} else if (fixedHeroIds != null) {
							for (int i = 0; i < fixedHeroIds.length; i++) {
								for (int j = 0; j < heroPool.getSize(); j++) {
									if (((Hero) heroPool.get(j)).id == fixedHeroIds[i]) {
										battleHeroes.add((Hero) heroPool.get(j));
										((Hero) battleHeroes.get(i)).loadModel(3);
									}
								}
							}
						} else {
							collectActiveHeroes();
							battleHeroes = activeHeroes;
							for (int i = 0; i < battleHeroes.getSize(); i++) {
								((Hero) battleHeroes.get(i)).loadModel(3);
							}
						}
						// With three heroes the first moves to the middle slot, so [A, B, C]
						// becomes [B, A, C].
						if (battleHeroes.getSize() == 3) {
							Hero hero = (Hero) battleHeroes.get(0);
							battleHeroes.removeAt(0);
							battleHeroes.insertAt(1, hero);
						}
						fadeLevel = 79;
						break;
					case 80:
						battleBackground = createBattleBackground();
						battleTextBox = new TextBox(font.getHeight(), 0);
						fadeLevel = 99;
						break;
					case 100:
						fadeLevel = 0;
						battleRenderer.needsRedraw = battleNeedsRedraw;
						battleRenderer.setup(battleBackground, battleHeroes, enemyList);
						enemyList = null;
						battleHeroes = null;
						System.gc();
						state = 11;
						keyInput.clear();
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
							battleState.bossBattle = true;
							break;
						default:
							break;
						}
						musicPaused = false;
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
						musicPaused = true;
						updateMusic();
						battleTextBox = null;
						fadeLevel = 24;
						break;
					case 25: {
						enemyDescriptions = null;
						battleBackground = null;
						AnimationPlayer.clearCache();
						fadeLevel = 49;
						ObjectList messages = new ObjectList();
						for (int i = 0; i < equippedItems.getSize(); i++) {
							if (((Unit) equippedItems.get(i)).actionState == 2) {
								messages.add(new StringBuffer().append(((Unit) equippedItems.get(i)).getName())
										.append("\u4e2d\u6bd2\u4e86\uff01").toString());
							}
							// Only on even turns does a rank 30 hero who can level up open effect
							// 6. The countdown of -1 makes the map open the panel on its first
							// check.
							if (((Hero) equippedItems.get(i)).rank == 30 && ((Hero) equippedItems.get(i)).canLevelUp()
									&& !isChargeValid(6) && turnCounter % 2 == 0) {
								effectType = 6;
								effectCountdown = -1;
								levelUpTriggered = true;
								exitRequested2 = true;
							}
						}
						// turnCounter advances once per battle, which sets the parity that gates
						// effect 6.
						turnCounter++;
						if (messages.getSize() > 0) {
							battleRenderer.cursorImage = GameUtils.loadImage("/ui_num.png");
							damageShown = true;
							popupTimer = 3;
							popupActive = true;
							battleState.openTextBox(messages, 10, 0);
						}
						if (!battleRenderer.needsRedraw) {
							addPoints(-1, battleRenderer.actionPoints);
						}
						break;
					}
					case 50:
						if (getWeather() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						battleMap.loadMap(GameCore.mapId);
						arrowAnimation = new Animation(new AnimationPlayer("/UI/arrow.j10"));
						shadowImage = GameUtils.loadImage("/UI/shadow_map.png");
						uiImage = GameUtils.loadImage("/UI/ui_2.png");
						sideMenuImage = GameUtils.loadImage("/UI/s_menu.png");
						fadeLevel = 74;
						break;
					case 75:
						battleMap.mapObjects = new ObjectList();
						for (int i = 0; i < entries.getSize(); i++) {
							// Type ids 1001 to 1999 are heroes. Everything else is added back as a
							// map object.
							if (((Unit) entries.get(i)).typeId >= 1001 && ((Unit) entries.get(i)).typeId <= 1999) {
								((Hero) entries.get(i)).loadModel(2);
								battleMap.addHero((Hero) entries.get(i));
								if (((Hero) entries.get(i)).id == player.id) {
									playerInParty = true;
								}
								((Hero) entries.get(i)).setAction(((Hero) entries.get(i)).actionId);
								((Hero) entries.get(i)).animation.play(((Hero) entries.get(i)).moveRange, 0,
										((Hero) entries.get(i)).loopMode);
							} else {
								((MapObject) entries.get(i)).resetState();
								battleMap.addObject((MapObject) entries.get(i));
								if (((MapObject) entries.get(i)).animation != null) {
									((MapObject) entries.get(i)).setAction(((MapObject) entries.get(i)).actionId);
									((MapObject) entries.get(i)).animation
											.play(((MapObject) entries.get(i)).moveRange, 0, ((MapObject) entries.get(i)).loopMode);
								}
							}
						}
						// The player is added even if not listed in entries. The flag is cleared
						// for the next restore.
						if (!playerInParty) {
							player.loadModel(2);
							battleMap.addHero(player);
						}
						playerInParty = false;
						for (int i = 0; i < elementList.getSize(); i++) {
							((MapObject) elementList.get(i)).resetState();
							battleMap.addObject((MapObject) elementList.get(i));
						}
						fadeLevel = 99;
						break;
					case 100:
						// inLevel decides whether the game returns to the map in state 10 or to
						// state 32.
						if (inLevel) {
							state = 10;
						} else {
							setState(32);
						}
						gameData.reset();
						gameData.reset();
						gameData.reset();
						fadeLevel = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						musicPaused = false;
						playMusic(lastMusic);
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
						if (exitRequested2) {
							handleKeyAction((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, effectType);
							break;
						}
						switch (menuStage) {
						case 0:
							menuStage++;
							break;
						case 1:
							if (!exitRequested2) {
								drawMenuItem((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
								drawPanel((240 - panelWidth) / 2 + sizeTable[0][xIndex],
										(320 - panelHeight) / 2 + sizeTable[0][heightIndex],
										panelWidth - sizeTable[0][xIndex] * 2, panelHeight - sizeTable[0][heightIndex] * 2);
							}
							break;
						case 2:
							menuStage = 0;
							panelImage = null;
							sceneActive = true;
							state = 10;
							if (nextScreen == 6) {
								sceneActive = false;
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
						battleMap.render(GameCore.graphics);
						dirty = false;
					}
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawMenuItem(panelX, panelY, panelWidth, panelHeight);
					int innerWidth = panelWidth - 20;
					// The inner area loses 10 px of padding on each side and the tab icon height
					// plus 3.
					int innerHeight = panelHeight - 20 - sizeTable[boxIconIndex][heightIndex] - 3;
					int upgradeScroll = this.upgradeScroll;
					drawUpgradePanel(panelX + 10, panelY + 10, innerWidth, innerHeight, upgradeBase + upgradeScroll);
					drawSlotFrame(0, (240 - (tabSizeTable[borderBaseIndex][xIndex] << 1) - tabSizeTable[0][xIndex]) / 2,
							panelY - 17, true);
					break;
				}

				case 18: {
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawMenuItem(panelX, panelY, panelWidth, panelHeight);
					drawFacePanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - sizeTable[boxIconIndex][heightIndex] - 3, faceIndex);
					drawSlotFrame(1, (240 - (tabSizeTable[borderBaseIndex][xIndex] << 1) - tabSizeTable[0][xIndex]) / 2,
							panelY - 17, true);
					break;
				}

				// 道具面板
				case 19: {
					if (dirty && changed) {
						battleMap.render(GameCore.graphics);
						dirty = false;
					}
					if (exitRequested2) {
						handleKeyAction((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, effectType);
						break;
					}
					int selectedOption = this.selectedOption;
					ObjectList cachedItems = this.cachedItems;
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawMenuItem(panelX, panelY, panelWidth, panelHeight);
					drawItemPanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - sizeTable[boxIconIndex][heightIndex] - 10, selectedOption, cachedItems);
					drawSlotFrame(2, (240 - (tabSizeTable[borderBaseIndex][xIndex] << 1) - tabSizeTable[0][xIndex]) / 2,
							panelY - 17, true);
					break;
				}

				case 20:
					drawSettingsMenu();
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
						if (!silentTransition) {
							musicPaused = true;
							updateMusic();
						}
						fadeLevel = 18;
						break;
					case 20:
						AnimationPlayer.clearCache();
						entries = new ObjectList();
						battleState.entities = entries;
						if (heroPool != null) {
							// On a map change, pooled heroes are detached with id -1 and reset to
							// position 0, 0.
							for (int i = 0; i < heroPool.getSize(); i++) {
								((Unit) heroPool.get(i)).id = -1;
								((Unit) heroPool.get(i)).screenX = 0;
								((Unit) heroPool.get(i)).screenY = 0;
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
						if (getWeather() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						// 加载脚本
						gameData.loadScript(mapName);
						fadeLevel = 98;
						break;
					case 100:
						fadeLevel = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						state = 10;
						// 天气效果
						switch (getWeather()) {
						case 0:
							battleMap.cancelFlash();
							GameMap.stopSnow();
							battleMap.disposeClouds();
							break;
						case 1:
							GameMap.startSnow(50);
							battleMap.cancelFlash();
							battleMap.disposeClouds();
							break;
						case 2:
							battleMap.initClouds(10, true, 5, 5);
							GameMap.stopSnow();
							battleMap.cancelFlash();
							break;
						case 3:
							battleMap.startFlash(2);
							GameMap.stopSnow();
							battleMap.disposeClouds();
							break;
						default:
							break;
						}
						gameData.reset();
						gameData.reset();
						gameData.reset();
						if (!silentTransition) {
							musicPaused = false;
							updateMusic();
						}
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				case 34:
					advancePhase();
					break;

				// 音乐询问界面
				case 35:
					drawMusicPrompt();
					break;

				case 36:
					drawIntro();
					break;

				case 200:
					drawCredits();
					break;

				default:
					break;
				}

				// The script is advanced once per frame only while a scene runs unpaused with no
				// panel open.
				if (gameData != null && sceneActive && !gamePaused && !exitRequested2) {
					gameData.reset();
				}

				if (debugMarker) {
					GameCore.graphics.setClip(0, 0, 240, 320);
					GameCore.graphics.setColor(16711680);
					GameCore.graphics.drawString("S", 220, 20, 20);
				}

				// 按键响应
				switch (state) {
				case 10:
					handleInput();
					break;
				case 15:
					handleMenuSelect();
					break;
				case 16:
					handleMenuInput();
					break;
				case 17:
					handleUpgradeInput();
					break;
				case 18:
					handleItemPicker();
					break;
				case 19:
					handleOptionInput();
					break;
				case 20:
					handleSettingsInput();
					break;
				default:
					break;
				}

				// A pending clear drops every held key, so the next frame sees no new presses. The
				// request is cleared every frame either way.
				if (pendingClear != 0) {
					currentKeys = 0;
				}
				pendingClear = 0;
				GameCore.graphics = null;
				painting = false;
			}
		}
	}
}
