package dream;

import com.game.actor.ActionTable;
import com.game.actor.AttributeTable;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import com.game.engine.graphics.FontMetrics;
import com.game.engine.graphics.GameCanvas;
import com.game.engine.graphics.Graphics;
import com.game.engine.graphics.Image;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import com.a.a.image.TextLayout;
import com.game.script.ScriptEngine;
import com.game.script.TalkScreen;
import com.game.world.GameMap;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Game canvas and main loop. It holds the shared tables and images loaded at startup and draws the
 * party, shop and transition screens.
 */
public final class GameCore extends GameCanvas implements Runnable {
    public static Graphics graphics;
    private static Image uiImage;
    public static AnimationPlayer arrowAnimation;
    public static Image shadowImage;
    private static Image faceImage;
    public static Image itemIcons;
    private static int menuMessageStep;
    public static boolean inTransition;
    public static boolean followHero;
    public static Image uiImage2;
    public static int currentHeroId;
    public static SkillTable equipStore;
    public static AttributeTable dataTable;
    public static ActionTable itemNames;
    public static ObjectList playerItems;
    public static ObjectList bagItems;
    private static long lastTickMillis;
    public static short[][] heroData;
    private static short[][] enemyGroupTable;
    public static int[][][] colorTable;
    public static String[][] mapDescriptions;
    public static String[][] heroDescs;
    private static String[][] faceNames;
    public static GameMap battleMap;
    public static String mapPath;
    public static KeyInput keyInput;
    public static TextLayout textBox;
    private static boolean inLevel;
    private static boolean exitRequested;
    public static ScriptEngine gameData;
    public static TalkScreen battleState;
    private static boolean messageShown;
    private static String messageText;
    public static boolean ready;
    public static FontMetrics font = FontMetrics.create(0, 0, 8);
    private static int widthIndex = 1;
    public static int xIndex = 2;
    public static int heightIndex = 3;
    public static int borderBaseIndex = 8;
    public static int cancelButtonIndex = 14;
    public static int boxRow = 18;
    public static int altButtonRow = 20;
    public static int closeIconIndex = 22;
    private static int coinSpriteIndex = 26;
    private static int PREV_ARROW = 29;
    private static int NEXT_ARROW = 30;
    public static int ROW_BASE = 8;
    public static int accessorySlotIndex = 15;
    private static int barSpriteIndex = 30;
    public static int HEADER_ROW = 41;
    public static int panelWidth = 176;
    public static int panelHeight = 208;
    private static boolean[] flags = new boolean[3];
    private static boolean[] buttonHeld = new boolean[GameCore.slotCount];
    private static int resourceCount = 3;
    private static long[] loadStartTimes = new long[3];
    private static String defaultMapPath;
    public static int state;
    public static int barWidth;

    private int selectedItem;
    private int dialogState;
    private Image mapImage;
    public ObjectList cachedItems;
    public Hero player;
    public boolean dirty;
    private ObjectList allHeroes;
    public ObjectList entries;
    public ObjectList elementList;
    private AnimationPlayer heroAnim;
    public ObjectList equippedItems;
    private ObjectList activeParty;
    private int frameCounter;
    private byte fadeLevel;
    private boolean canLoad;
    public int nextScreen;
    private int messageHeight;
    private Image closeButtonImage;
    private int shopOpenAnim;
    private int levelNumber;
    private int shopIndex;
    private boolean shopOpen;
    private int rowFill;
    private int gridRows;
    private int gridCols;
    private int cellWidth;
    private int cellHeight;
    private int animMode;
    public boolean transitionRunning;
    private int animColor;
    private int animDirection;
    public int frame;
    public int transitionLength;
    public int activeTab;
    private int maxPartySize = 3;
    public boolean[] heroUnlocked = new boolean[slotCount2];
    public String mapName = GameCore.defaultMapPath;
    private boolean loadingMap;
    private int listCount;
    private int shopOffset;
    private int savedMapX;
    private int savedMapY;
    private boolean savedFollow;

    private void drawPartyPanel() {
        if (dirty) {
            battleMap.paint(graphics);
            dirty = false;
        }

        int rowCount = listCount;
        // The panel is centred on a 240 by 320 screen, which gives x 32 and y 56 for 176 by 208.
        int panelX = (240 - panelWidth) / 2;
        int panelY = (320 - panelHeight) / 2;
        drawBox(panelX, panelY, panelWidth, panelHeight);

        int contentX = panelX + 10;
        int contentY = panelY + 10;
        int innerW = panelWidth - 20;
        int innerH = panelHeight - 20 - metricsTable[accessorySlotIndex][heightIndex];

        for (int i = 0; i < rowCount; i++) {
            // Rows are spread evenly with 2-pixel gaps after 3 pixels of top padding. If innerH
            // were 170 with five rows, each step is (170 - 6 - 8) / 5 + 2 = 33.
            int rowY = contentY + 3 + ((innerH - 6 - (rowCount - 1 << 1)) / rowCount + 2) * i;
            // Row height always divides by 5, not by rowCount, so rows keep one size and fewer
            // rows only widen the spacing.
            int rowH = (innerH - 6 - (rowCount - 1 << 1)) / 5;

            // The row is drawn one pixel down and right in the dark colour first, and the framed
            // row on top of it leaves that edge showing as a shadow.
            drawFramedRect(contentX + 4 + 1, rowY + 1, innerW - 8,
                    rowH, 6890006);

            // The selected row gets the lighter colours and reads its name sprite from the first
            // column. Other rows shift the source x by the ROW_BASE width plus one, into the
            // neighbouring sprite variant.
            if (i == selectedItem) {
                drawFramedRect(contentX + 4, rowY,
                        innerW - 8, rowH,
                        16774566);
                rowFill = 16762219;
                shopOffset = 0;
            } else {
                drawFramedRect(contentX + 4, rowY, innerW - 8,
                        rowH, 16764270);
                rowFill = 13927538;
                shopOffset = metricsTable[ROW_BASE][xIndex] + 1;
            }

            if (i < equippedItems.getSize()) {
                fillColorRect(contentX + 8 + 2, rowY + 1 + 2,
                        rowH - 2 - 4,
                        rowH - 2 - 4, 6011604);

                // Ids 1001 to 1005 map to consecutive 40-pixel face cells, starting 10 pixels in.
                // 1006 reuses the cell of 1003 (x 90) and 1007 the cell of 1005 (x 170), the same
                // pairing drawItemIcon uses.
                if (((Hero) equippedItems.get(i)).unitId <= 1005) {
                    GameUtils.drawImageClipped(graphics, faceImage,
                            contentX + 8 + 2, rowY + 1,
                            (((Hero) equippedItems.get(i)).unitId - 1001) * 40 + 10,
                            10, 25, 30);
                } else if (((Hero) equippedItems.get(i)).unitId == 1006) {
                    GameUtils.drawImageClipped(graphics, faceImage,
                            contentX + 8 + 2, rowY + 1, 90, 10, 25, 30);
                } else if (((Hero) equippedItems.get(i)).unitId == 1007) {
                    GameUtils.drawImageClipped(graphics, faceImage,
                            contentX + 8 + 2, rowY + 1, 170, 10, 25, 30);
                }

                /* 右侧基本面板 名称 */
                GameUtils.drawImageClipped(graphics, uiImage,
                        contentX + 8 + (rowH - 2) + 3, rowY + 1,
                        metricsTable[((Hero) equippedItems.get(i)).getBaseHp() + ROW_BASE][0] + shopOffset,
                        metricsTable[((Hero) equippedItems.get(i)).getBaseHp() + ROW_BASE][widthIndex],
                        metricsTable[((Hero) equippedItems.get(i)).getBaseHp() + ROW_BASE][xIndex],
                        metricsTable[((Hero) equippedItems.get(i)).getBaseHp() + ROW_BASE][heightIndex]);

                /* 右侧基本面板 : 符号 */
                GameUtils.drawImageRect(graphics, uiImage,
                        contentX + 8 + (rowH - 2) + 6 + metricsTable[ROW_BASE][xIndex],
                        rowY + 1, metricsTable[HEADER_ROW]);

                drawFramedRect(contentX + 8 + (rowH - 2) + 9 + metricsTable[ROW_BASE + i][xIndex] + metricsTable[HEADER_ROW][xIndex], rowY + 1, metricsTable[barSpriteIndex][xIndex] * 3,
                        metricsTable[HEADER_ROW][heightIndex], rowFill);

                /*  右侧基本面板 level */
                int rank = ((Hero) equippedItems.get(i)).rank;
                Graphics g = graphics;
                // This is the same x as the bar drawn just above, so the rank lands inside the
                // bar, 2.5 bar units from its left edge (the bar is 3 units wide).
                int levelX = contentX + 8 + (rowH - 2) + 9 + metricsTable[ROW_BASE + i][xIndex] + metricsTable[HEADER_ROW][xIndex];
                drawNumber(rank, g, metricsTable[barSpriteIndex][xIndex] * 5 / 2 + levelX, rowY + 2, 0, 8);
                // A stationary hero is a party member, and the coin marker flags that on the row.
                if (((Hero) equippedItems.get(i)).stationary) {
                    GameUtils.drawImageRect(graphics, uiImage2, contentX + innerW - 8 - boxTable[coinSpriteIndex][xIndex], rowY + rowH - boxTable[coinSpriteIndex][heightIndex] - 1, boxTable[coinSpriteIndex]);
                }
            }

            drawFrame(contentX + 8, rowY + 1, rowH - 2, rowH - 2);
        }

        /* 左侧确定按钮 */
        drawMenuItem(graphics, contentX + 4, contentY + innerH + 2,
                Buttons.confirm, buttonHeld[0]);

        /* 右侧取消按钮 */
        drawMenuItem(graphics, contentX + innerW - 4 - boxTable[cancelButtonIndex][xIndex], contentY + innerH + 2,
                Buttons.cancel, flags[0]);

        drawSlotFrame(3, (240 - (boxTable[borderBaseIndex][xIndex] << 1) - boxTable[0][xIndex]) / 2, panelY - 17, true);
        // The message takes three frames to appear. Step 0 sizes it, step 1 waits one frame, and
        // only step 2 draws. Input only dismisses it at step 2.
        if (messageShown) {
            switch (menuMessageStep) {
                case 0:
                    ++menuMessageStep;
                    messageHeight = metricsTable[0][xIndex] * 3;
                    break;
                case 1:
                    ++menuMessageStep;
                    break;
                case 2:
                    drawBox((240 - font.stringWidth(messageText) - metricsTable[0][xIndex] * 2) / 2, (320 - messageHeight) / 2, font.stringWidth(messageText) + metricsTable[0][xIndex] * 2, messageHeight);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    GameUtils.drawTextBox(graphics,
                            messageText,
                            (240 - font.stringWidth(messageText)) / 2,
                            (320 - font.getHeight()) / 2,
                            20);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMenuInput2() {
        if (keyInput.isPressed(4) ||
                keyInput.isPressed(16384)) {
            --selectedItem;
            if (selectedItem < 0) {
                // With an empty list this wraps to -1.
                selectedItem = equippedItems.getSize() - 1;
            }
        } else if (keyInput.isPressed(256) ||
                keyInput.isPressed(131072)) {

            ++selectedItem;
            if (selectedItem > equippedItems.getSize() - 1) {
                selectedItem = 0;
            }
        } else if (keyInput.isPressed(8192)) {
            // While the message is fully shown, cancel only closes the message and stays on this
            // screen.
            if (messageShown && menuMessageStep == 2) {
                messageShown = false;
                menuMessageStep = 0;
                return;
            }
            cancelSlot(dialogState);

            state = 15;
            selectedItem = 0;
        } else if (keyInput.isPressed(266272)) {
            // dirty makes the next draw repaint the map under the panel. confirmSlot runs before
            // the message check, so it also fires on the press that dismisses a message.
            dirty = true;
            confirmSlot(dialogState);
            if (messageShown && menuMessageStep == 2) {
                messageShown = false;
                menuMessageStep = 0;
                return;
            }

            // Row 0 can never be toggled; it only shows a message.
            if (selectedItem == 0) {
                // the first hero can never leave the party
                messageShown = true;
                messageText = "我可是主角！";
            } else if (!((Hero) equippedItems.get(selectedItem)).stationary) {
                // Joining is capped at maxPartySize, but leaving is always allowed.
                if (activeParty.getSize() >= maxPartySize) {
                    messageShown = true;
                    messageText = "队伍已达到最大人数";
                } else {
                    ((Hero) equippedItems.get(selectedItem)).stationary = true;
                    rebuildActiveParty();
                }
            } else {
                ((Hero) equippedItems.get(selectedItem)).stationary = false;
                rebuildActiveParty();
            }
        }

        // Clearing input here means one press is handled once, not on every frame it is held.
        keyInput.reset();
    }

    /**
     * This rebuilds from scratch, so there are no duplicates. Only heroes that are both stationary
     * and hidden count, kept in equippedItems order.
     */
    private void rebuildActiveParty() {
        activeParty = new ObjectList();

        for (int i = 0; i < equippedItems.getSize(); ++i) {
            if (((Hero) equippedItems.get(i)).stationary && ((Hero) equippedItems.get(i)).hidden) {
                activeParty.add((Hero) equippedItems.get(i));
            }
        }

    }

    /**
     * Heroes flagged hidden are the ones listed on the party screen.
     */
    private void rebuildVisibleList() {
        equippedItems = new ObjectList();

        for (int i = 0; i < allHeroes.getSize(); ++i) {
            if (((Hero) allHeroes.get(i)).hidden) {
                equippedItems.add((Hero) allHeroes.get(i));
            }
        }

    }


    private void runLoadStep() throws IOException {
        drawTitle();

        // fadeLevel doubles as the load step counter and is bumped once per call. Step 1 loads the
        // map and UI images and jumps to 59. Step 60 builds the tables and heroes and jumps to 99.
        // Step 100 starts the level. The calls in between only draw the title, and every value
        // stays within byte range.
        switch (fadeLevel) {
            case 1:
                loadingMap = true;
                updateMusic();

                elementList = new ObjectList();
                mapDescriptions = GameUtils.readTable("/script/map_des.att");

                battleMap = new GameMap(this);
                mapPath = "/map/0101.j11";

                battleMap.loadMapByName(mapPath);
                arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
                //底图阴影
                shadowImage = GameUtils.loadImage("/UI/shadow_map.png");
                uiImage = GameUtils.loadImage("/UI/ui_2.png");
                mapImage = GameUtils.loadImage("/UI/s_menu.png");
                fadeLevel = 58;
                break;
            case 60:
                equipStore = new SkillTable("medicien");
                dataTable = new AttributeTable("equipment");
                itemNames = new ActionTable("skill");
                heroData = GameUtils.parseShortTable("/script/hero.att", heroData);
                colorTable = GameUtils.parseIntTable3("/script/color.att", colorTable, 16);
                heroDescs = GameUtils.readTable("/script/hero_des.att");
                faceNames = GameUtils.readTable("/script/head_des.att");
                enemyGroupTable = GameUtils.parseShortTable("/script/mons.att", enemyGroupTable);
                activeParty = new ObjectList();
                equippedItems = new ObjectList();
                allHeroes = new ObjectList();
                playerItems = new ObjectList();
                bagItems = new ObjectList();
                cachedItems = new ObjectList();
                if (canLoad) {
                    try {
                        loadHeroSlot(selectedItem);

                        player = (Hero) allHeroes.get(0);
                        currentHeroId = player.rank;
                        heroAnim = player.animation;

                        entries = new ObjectList();

                        initSound();
                        gameData.setSlot(selectedItem + 1);
                        canLoad = false;

                        // Setting lastTickMillis back by the value stored for this slot makes
                        // elapsed time measured from it continue from the saved amount instead of
                        // from zero.
                        lastTickMillis = System.currentTimeMillis() - loadStartTimes[selectedItem];
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A new game creates heroes 1001 to 1005, but only 1001 starts in the party
                    // and on the visible list.
                    for (int i = 1001; i <= 1005; ++i) {
                        Hero hero = new Hero(i, 0, 0, 3);
                        hero.loadLevel();
                        if (i == 1001) {
                            hero.loadModel(2);
                            hero.stationary = true;
                            hero.hidden = true;
                        }

                        if (hero.stationary) {
                            activeParty.add(hero);
                        }

                        if (hero.hidden) {
                            equippedItems.add(hero);
                        }

                        allHeroes.add(hero);
                    }

                    player = (Hero) allHeroes.get(0);
                    heroAnim = player.animation;
                    currentHeroId = player.rank;

                    entries = new ObjectList();

                    // The id -1 entry is the gold counter read by getGoldAmount, and a new game
                    // starts it at 0.
                    bagItems.add(new int[]{-1, 0});

                    // Every save slot is read so the slot screen can show them. A slot that fails
                    // to read is logged and skipped.
                    for (int i = 0; i < resourceCount; ++i) {
                        try {
                            loadHeroSlot(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    initSound();
                    mapName = defaultMapPath;
                }

                fadeLevel = 98;
                break;
            // This step leaves fadeLevel at 1 once the trailing increment runs, so setting state
            // to 10 here is what keeps the load sequence from starting over.
            case 100:
                fadeLevel = 0;
                state = 10;
                gameData.loadScript(mapName);
                inLevel = true;
                inTransition = false;
                //这边可以重置场景
                switch (findEntryValue()) {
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

                if (mapName.equals("/spa/0101.spa")) {
                    gameData.step();
                    gameData.step();
                    gameData.step();
                    gameData.step();
                    gameData.step();
                    gameData.step();
                }

                loadingMap = false;
                updateMusic();
                // A value of -1 in either coordinate means no saved position, and the hero keeps
                // wherever the map placed him.
                if (savedMapX != -1 && savedMapY != -1) {
                    player.screenX = savedMapX;
                    player.screenY = savedMapY;
                    followHero = savedFollow;
                }
                break;
            default:
                break;
        }

        ++fadeLevel;
    }

    /**
     * This returns the first id -1 entry. Without one it returns -1, which is below any
     * non-negative cost.
     */
    private static int getGoldAmount() {
        for (int i = 0; i < bagItems.getSize(); i++) {
            // the bag entry with id -1 holds the gold amount
            if (((int[]) bagItems.get(i))[0] == -1) {
                return ((int[]) bagItems.get(i))[1];
            }
        }

        return -1;
    }

    /**
     * frame grows by 4 per call, so the end can overshoot. With transitionLength 30 it stops after
     * 8 calls, at 32. The loops run to <= gridCols and <= gridRows so the partial cells at the
     * right and bottom edges are covered too. Direction 0 grows the fill from each cell's top-left
     * corner, and other directions shrink what is left.
     */
    private void updateTransition() {
        if (transitionRunning) {
            frame += 4;

            int cols;

            switch (animMode) {
                case 0:
                    for (cols = 0; cols <= gridCols; ++cols) {
                        for (int row = 0; row <= gridRows; ++row) {
                            if (animDirection == 0) {
                                fillColorRect(cellWidth * cols, cellHeight * row, frame, cellHeight, animColor);
                            } else {
                                fillColorRect(cellWidth * cols + frame, cellHeight * row, transitionLength - frame, cellHeight, animColor);
                            }
                        }
                    }
                    break;
                case 1:
                    for (cols = 0; cols <= gridCols; ++cols) {
                        for (int row = 0; row <= gridRows; ++row) {
                            if (animDirection == 0) {
                                fillColorRect(cellWidth * cols, cellHeight * row, cellWidth, frame, animColor);
                            } else {
                                fillColorRect(cellWidth * cols, cellHeight * row + frame, cellWidth, transitionLength - frame, animColor);
                            }
                        }
                    }
                    break;
                case 2:
                    for (cols = 0; cols <= gridCols; ++cols) {
                        for (int row = 0; row <= gridRows; ++row) {
                            if (animDirection == 0) {
                                fillColorRect(cellWidth * cols, cellHeight * row, frame, frame, animColor);
                            } else {
                                fillColorRect(cellWidth * cols + frame, cellHeight * row + frame, transitionLength - frame, transitionLength - frame, animColor);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            if (frame >= transitionLength) {
                transitionRunning = false;
            }

            // Input is discarded for the whole transition.
            keyInput.reset();
        }
    }

    /**
     * The follow-up runs only on the call where the transition finishes. A nextScreen of 5 or any
     * unlisted value does nothing.
     */
    private void handleTransitionEnd() {
        if (transitionRunning) {
            updateTransition();
            if (!transitionRunning) {
                switch (nextScreen) {
                    case 0:
                        state = 33;
                        break;
                    case 1:
                        inLevel = true;
                        battleState.enabled = true;
                        battleState.needsRedraw = true;
                        if (exitRequested) {
                            inLevel = false;
                            setState(state);
                        }
                        break;
                    case 2:
                        setStageData(false, new int[]{1001}, null);
                        break;
                    case 3:
                        setStageData(false, battleState.heroIds, battleState.enemyIds);
                        break;
                    case 4:
                        setStageData(true, battleState.heroIds, battleState.enemyIds);
                        break;
                    case 6:
                        state = 34;
                        break;
                    default:
                        break;
                }
            }

            keyInput.reset();
        }
    }

    /**
     * shopOpenAnim 0 only resets the quantity to 1 without drawing. Step 1 draws every frame. Step
     * 2 resets to 0 and steps dialogState back one level.
     */
    private void drawPriceDialog(int parX, int parY, int parWidth, int parHeight, int itemId, boolean enableBuy) {
        switch (shopOpenAnim) {
            case 0:
                ++shopOpenAnim;
                levelNumber = 1;
                break;
            case 1:
                drawBox(parX, parY, parWidth, parHeight);
                // When enableBuy is false and gold is below the cost of one unit, the shortage
                // text replaces the name, arrows and quantity, and shopOpen stays false.
                if (getGoldAmount() < scaleCost(shopIndex, 1) && !enableBuy) {
                    shopOpen = false;
                    drawLabel(16777215, "金钱不足！", parX + 3 + (parWidth - font.stringWidth("金币不足 ")) / 2, metricsTable[0][heightIndex] + parY);
                    drawLabel(16711680, "是否兑换金钱？", parX + 3 + (parWidth - font.stringWidth("是否兑换金钱？")) / 2, metricsTable[0][heightIndex] + parY + font.getHeight() + 5);
                } else {
                    shopOpen = true;
                    graphics.setColor(16777215);
                    // Ids 100 to 200 take their name from dataTable, coloured by grade. A grade
                    // outside 0 to 2 draws no name. Other ids are named from SkillTable.
                    if (itemId >= 100 && itemId <= 200) {
                        switch (dataTable.getGrade(itemId)) {
                            case 0:
                                GameUtils.drawTextBox(graphics,
                                        dataTable.getName(itemId),
                                        (parWidth - font.stringWidth(dataTable.getName(itemId))) / 2 + parX,
                                        metricsTable[0][heightIndex] + parY,
                                        20);
                                break;
                            case 1:
                                drawLabel(2536048, dataTable.getName(itemId), (parWidth - font.stringWidth(dataTable.getName(itemId))) / 2 + parX, metricsTable[0][heightIndex] + parY);
                                break;
                            case 2:
                                drawLabel(10289325, dataTable.getName(itemId), (parWidth - font.stringWidth(dataTable.getName(itemId))) / 2 + parX, metricsTable[0][heightIndex] + parY);
                                break;
                            default:
                                break;
                        }
                    } else {
                        GameUtils.drawTextBox(graphics,
                                SkillTable.getName(itemId),
                                (parWidth - font.stringWidth(SkillTable.getName(itemId))) / 2 + parX,
                                metricsTable[0][heightIndex] + parY,
                                20);
                    }

                    // The two arrows wiggle one pixel in opposite phase, switching every 2 frames.
                    GameUtils.drawImageRect(graphics,
                            uiImage2,
                            (frameCounter % 4 >= 2 ? 0 : 1) + (metricsTable[0][xIndex] + parX + 10),
                            parY - 2 + (parHeight - metricsTable[0][heightIndex] * 2) / 4 + metricsTable[0][heightIndex] + 6, boxTable[PREV_ARROW]);
                    GameUtils.drawImageRect(graphics,
                            uiImage2,
                            (frameCounter % 4 >= 2 ? 1 : 0) + (parX + parWidth - metricsTable[0][xIndex] - boxTable[NEXT_ARROW][xIndex] - 10),
                            parY - 2 + (parHeight - metricsTable[0][heightIndex] * 2) / 4 + metricsTable[0][heightIndex] + 6, boxTable[NEXT_ARROW]);
                    drawNumberDigits(levelNumber, graphics, parWidth / 2 + parX - metricsTable[barSpriteIndex][xIndex], (parHeight - metricsTable[0][heightIndex] * 2 << 1) / 4 + parY, 0, 4, 2);
                }

                if (enableBuy) {
                    // The displayed price is the cost divided by 10, so a cost of 250 shows as 25.
                    drawLabel(16777215,
                            "价格" + scaleCost(shopIndex, levelNumber) / 10, (parWidth - font.stringWidth("价格" + scaleCost(shopIndex, levelNumber) / 10)) / 2 + parX, (parHeight - metricsTable[0][heightIndex] * 2) * 3 / 4 + parY);
                } else {
                    drawLabel(16777215,
                            "售价" + scaleCost(shopIndex, levelNumber), (parWidth - font.stringWidth("售价" + scaleCost(shopIndex, levelNumber))) / 2 + parX,
                            (parHeight - metricsTable[0][heightIndex] * 2) * 3 / 4 + parY);
                }

                drawMenuItem(graphics,
                        metricsTable[0][xIndex] + parX,
                        parY + parHeight - boxTable[boxRow][heightIndex] - metricsTable[0][heightIndex],
                        Buttons.accept, buttonHeld[dialogState]);

                drawMenuItem(graphics,
                        parX + parWidth - boxTable[boxRow][xIndex] - metricsTable[0][xIndex],
                        parY + parHeight - boxTable[boxRow][heightIndex] - metricsTable[0][heightIndex],
                        Buttons.cancel, flags[dialogState]);
                break;
            case 2:
                shopOpenAnim = 0;
                --dialogState;
                break;
            default:
                break;
        }

    }

    private void drawItemIcon(int heroId, int iconType, int x, int y, boolean grayIfLocked) {
        // Ids 1001 to 1005 give indexes 0 to 4. 1006 and 1007 share the art of indexes 2 and 4,
        // and heroUnlocked is checked under that shared index.
        int index = heroId - 1001;
        if (index >= 5) {
            switch (heroId) {
                case 1006:
                    index = 2;
                    break;
                case 1007:
                    index = 4;
                    break;
                default:
                    break;
            }
        }

        switch (iconType) {
            case 1:
                GameUtils.drawImageClipped(graphics, faceImage, x, y, index * 40, 0, 40, 40);
                break;
            case 2:
                if (!heroUnlocked[index] && grayIfLocked) {
                    // The locked icon is the sixth 20-pixel cell, just after the five hero icons.
                    GameUtils.drawImageClipped(graphics, itemIcons, x, y, 100, 0, 20, 20);
                    break;
                }
                GameUtils.drawImageClipped(graphics, itemIcons, x, y, index * 20, 0, 20, 20);
                break;
            default:
                break;
        }

    }

    private void drawTitleButton2(Graphics g, int x, int y) {
        // The image is loaded on first use and kept after that.
        if (closeButtonImage == null) {
            closeButtonImage = GameUtils.loadImage("/title_button2.png");
        }

        GameUtils.drawImageClipped(g, closeButtonImage, x, y, 18, 0, 12, 14);
    }

    /**
     * The layout is an int count, then an id and value int pair per entry, gold entry included.
     * Whatever reads it must follow the same order.
     */
    private static void writeInventory(DataOutputStream stream) throws IOException {
        stream.writeInt(bagItems.getSize());

        for (int i = 0; i < bagItems.getSize(); ++i) {
            stream.writeInt(((int[]) bagItems.get(i))[0]);
            stream.writeInt(((int[]) bagItems.get(i))[1]);
        }

    }

    public static int drawLabelWidth(String text, int value) {
        textBox.load(text, 3, Integer.toString(value));
        textBox.wrapText(font, 0, barWidth, 320);
        return textBox.getWidth();
    }

    /**
     * The fill uses whatever colour is current on entry. color only sets the outline and stays set
     * afterwards. The two outlines are each inset by one pixel on one axis, so the corner pixels
     * are left undrawn.
     */
    private static void drawFramedRect(int x, int y, int width, int height, int color) {
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
        graphics.drawRect(x + 1, y, width - 2, height);
        graphics.drawRect(x, y + 1, width, height - 2);
    }
}
