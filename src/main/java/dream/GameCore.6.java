package dream;

import com.game.actor.ActionTable;
import com.game.actor.AttributeTable;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
public final class GameCore extends Canvas implements Runnable {

    private void drawPartyPanel() {
        if (dirty) {
            gameMap.draw(screenGraphics);
            dirty = false;
        }

        int rowCount = lineCount;
        // The panel is centred on a 240 by 320 screen, which gives x 32 and y 56 for 176 by 208.
        int panelX = (240 - panelWidth) / 2;
        int panelY = (320 - panelHeight) / 2;
        drawPanel(panelX, panelY, panelWidth, panelHeight);

        int contentX = panelX + 10;
        int contentY = panelY + 10;
        int innerW = panelWidth - 20;
        int innerH = panelHeight - 20 - cellRects[accessorySlotIndex][colHeight];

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
            // column. Other rows shift the source x by the rowBase width plus one, into the
            // neighbouring sprite variant.
            if (i == selectedItem) {
                drawFramedRect(contentX + 4, rowY,
                        innerW - 8, rowH,
                        16774566);
                dialogHeight = 16762219;
                tabWidth = 0;
            } else {
                drawFramedRect(contentX + 4, rowY, innerW - 8,
                        rowH, 16764270);
                dialogHeight = 13927538;
                tabWidth = cellRects[rowBase][colWidth] + 1;
            }

            if (i < equippedItems.getSize()) {
                drawBox(contentX + 8 + 2, rowY + 1 + 2,
                        rowH - 2 - 4,
                        rowH - 2 - 4, 6011604);

                // Ids 1001 to 1005 map to consecutive 40-pixel face cells, starting 10 pixels in.
                // 1006 reuses the cell of 1003 (x 90) and 1007 the cell of 1005 (x 170), the same
                // pairing drawItemIcon uses.
                if (((Hero) equippedItems.get(i)).unitId <= 1005) {
                    GameUtils.drawImageClipped(screenGraphics, overlayImage,
                            contentX + 8 + 2, rowY + 1,
                            (((Hero) equippedItems.get(i)).unitId - 1001) * 40 + 10,
                            10, 25, 30);
                } else if (((Hero) equippedItems.get(i)).unitId == 1006) {
                    GameUtils.drawImageClipped(screenGraphics, overlayImage,
                            contentX + 8 + 2, rowY + 1, 90, 10, 25, 30);
                } else if (((Hero) equippedItems.get(i)).unitId == 1007) {
                    GameUtils.drawImageClipped(screenGraphics, overlayImage,
                            contentX + 8 + 2, rowY + 1, 170, 10, 25, 30);
                }

                /* 右侧基本面板 名称 */
                GameUtils.drawImageClipped(screenGraphics, backgroundImage,
                        contentX + 8 + (rowH - 2) + 3, rowY + 1,
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][0] + tabWidth,
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][colY],
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][colWidth],
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][colHeight]);

                /* 右侧基本面板 : 符号 */
                GameUtils.drawImageRect(screenGraphics, backgroundImage,
                        contentX + 8 + (rowH - 2) + 6 + cellRects[rowBase][colWidth],
                        rowY + 1, cellRects[headerRow]);

                drawFramedRect(contentX + 8 + (rowH - 2) + 9 + cellRects[rowBase + i][colWidth] + cellRects[headerRow][colWidth], rowY + 1, cellRects[barSprite][colWidth] * 3,
                        cellRects[headerRow][colHeight], dialogHeight);

                /*  右侧基本面板 level */
                int rank = ((Hero) equippedItems.get(i)).rank;
                Graphics g = screenGraphics;
                // This is the same x as the bar drawn just above, so the rank lands inside the
                // bar, 2.5 bar units from its left edge (the bar is 3 units wide).
                int levelX = contentX + 8 + (rowH - 2) + 9 + cellRects[rowBase + i][colWidth] + cellRects[headerRow][colWidth];
                drawNumber(rank, g, cellRects[barSprite][colWidth] * 5 / 2 + levelX, rowY + 2, 0, 8);
                // A stationary hero is a party member, and the coin marker flags that on the row.
                if (((Hero) equippedItems.get(i)).stationary) {
                    GameUtils.drawImageRect(screenGraphics, titleImage, contentX + innerW - 8 - buttonRects[coinSprite][colWidth], rowY + rowH - buttonRects[coinSprite][colHeight] - 1, buttonRects[coinSprite]);
                }
            }

            drawFrame(contentX + 8, rowY + 1, rowH - 2, rowH - 2);
        }

        /* 左侧确定按钮 */
        drawMenuItem(screenGraphics, contentX + 4, contentY + innerH + 2,
                Buttons.confirm, slotFlagsB[0]);

        /* 右侧取消按钮 */
        drawMenuItem(screenGraphics, contentX + innerW - 4 - buttonRects[offsetX][colWidth], contentY + innerH + 2,
                Buttons.cancel, slotFlagsA[0]);

        drawSlotFrame(3, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2, panelY - 17, true);
        // The message takes three frames to appear. Step 0 sizes it, step 1 waits one frame, and
        // only step 2 draws. Input only dismisses it at step 2.
        if (messageShown) {
            switch (loadStep) {
                case 0:
                    ++loadStep;
                    dataCount = cellRects[0][colWidth] * 3;
                    break;
                case 1:
                    ++loadStep;
                    break;
                case 2:
                    drawPanel((240 - font.stringWidth(messageText) - cellRects[0][colWidth] * 2) / 2, (320 - dataCount) / 2, font.stringWidth(messageText) + cellRects[0][colWidth] * 2, dataCount);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    GameUtils.drawTextBox(screenGraphics,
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
            if (messageShown && loadStep == 2) {
                messageShown = false;
                loadStep = 0;
                return;
            }
            markFlagB(dialogState);

            gameState = 15;
            selectedItem = 0;
        } else if (keyInput.isPressed(266272)) {
            // dirty makes the next draw repaint the map under the panel. markFlagA runs before
            // the message check, so it also fires on the press that dismisses a message.
            dirty = true;
            markFlagA(dialogState);
            if (messageShown && loadStep == 2) {
                messageShown = false;
                loadStep = 0;
                return;
            }

            // Row 0 can never be toggled; it only shows a message.
            if (selectedItem == 0) {
                // the first hero can never leave the party
                messageShown = true;
                messageText = "我可是主角！";
            } else if (!((Hero) equippedItems.get(selectedItem)).stationary) {
                // Joining is capped at visibleRows, but leaving is always allowed.
                if (activeParty.getSize() >= visibleRows) {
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

        for (int i = 0; i < pendingList.getSize(); ++i) {
            if (((Hero) pendingList.get(i)).hidden) {
                equippedItems.add((Hero) pendingList.get(i));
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
                saveRequested = true;
                updateMusic();

                elementList = new ObjectList();
                entryTable = GameUtils.readTable("/script/map_des.att");

                gameMap = new GameMap(this);
                mapPath = "/map/0101.j11";

                gameMap.load(mapPath);
                arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
                //底图阴影
                buttonSheet = GameUtils.loadImage("/UI/shadow_map.png");
                backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
                mapImage = GameUtils.loadImage("/UI/s_menu.png");
                fadeLevel = 58;
                break;
            case 60:
                skillTable = new SkillTable("medicien");
                attributeTable = new AttributeTable("equipment");
                actionTable = new ActionTable("skill");
                heroData = GameUtils.parseShortTable("/script/hero.att", heroData);
                colorTable = GameUtils.parseIntTable3("/script/color.att", colorTable, 16);
                heroDescs = GameUtils.readTable("/script/hero_des.att");
                faceNames = GameUtils.readTable("/script/head_des.att");
                enemyGroupTable = GameUtils.parseShortTable("/script/mons.att", enemyGroupTable);
                activeParty = new ObjectList();
                equippedItems = new ObjectList();
                pendingList = new ObjectList();
                playerItems = new ObjectList();
                bagItems = new ObjectList();
                visibleItems = new ObjectList();
                if (canLoad) {
                    try {
                        readStageData(selectedItem);

                        player = (Hero) pendingList.get(0);
                        currentHeroId = player.rank;
                        heroAnim = player.animation;

                        entries = new ObjectList();

                        initSound();
                        scriptEngine.loadStates(selectedItem + 1);
                        canLoad = false;

                        // Setting lastTickMillis back by the value stored for this slot makes
                        // elapsed time measured from it continue from the saved amount instead of
                        // from zero.
                        lastTickMillis = System.currentTimeMillis() - saveTimes[selectedItem];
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

                        pendingList.add(hero);
                    }

                    player = (Hero) pendingList.get(0);
                    heroAnim = player.animation;
                    currentHeroId = player.rank;

                    entries = new ObjectList();

                    // The id -1 entry is the gold counter read by getGoldAmount, and a new game
                    // starts it at 0.
                    bagItems.add(new int[]{-1, 0});

                    // Every save slot is read so the slot screen can show them. A slot that fails
                    // to read is logged and skipped.
                    for (int i = 0; i < recordSlots; ++i) {
                        try {
                            readStageData(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    initSound();
                    currentMapPath = firstMapPath;
                }

                fadeLevel = 98;
                break;
            // This step leaves fadeLevel at 1 once the trailing increment runs, so setting gameState
            // to 10 here is what keeps the load sequence from starting over.
            case 100:
                fadeLevel = 0;
                gameState = 10;
                scriptEngine.loadScript(currentMapPath);
                inLevel = true;
                screenLocked = false;
                //这边可以重置场景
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

                if (currentMapPath.equals("/spa/0101.spa")) {
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                }

                saveRequested = false;
                updateMusic();
                // A value of -1 in either coordinate means no saved position, and the hero keeps
                // wherever the map placed him.
                if (savedMapX != -1 && savedMapY != -1) {
                    player.screenX = savedMapX;
                    player.screenY = savedMapY;
                    needsRepaint = savedFollow;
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
     * chargeItem grows by 4 per call, so the end can overshoot. With chargeType 30 it stops after
     * 8 calls, at 32. The loops run to <= messageDelay and <= headerHeight so the partial cells at
     * the right and bottom edges are covered too. Direction 0 grows the fill from each cell's
     * top-left corner, and other directions shrink what is left.
     */
    private void updateTransition() {
        if (chargeVisible) {
            chargeItem += 4;

            int cols;

            switch (heroLevel) {
                case 0:
                    for (cols = 0; cols <= messageDelay; ++cols) {
                        for (int row = 0; row <= headerHeight; ++row) {
                            if (chargeY == 0) {
                                drawBox(heroHealth * cols, heroMana * row, chargeItem, heroMana, chargeX);
                            } else {
                                drawBox(heroHealth * cols + chargeItem, heroMana * row, chargeType - chargeItem, heroMana, chargeX);
                            }
                        }
                    }
                    break;
                case 1:
                    for (cols = 0; cols <= messageDelay; ++cols) {
                        for (int row = 0; row <= headerHeight; ++row) {
                            if (chargeY == 0) {
                                drawBox(heroHealth * cols, heroMana * row, heroHealth, chargeItem, chargeX);
                            } else {
                                drawBox(heroHealth * cols, heroMana * row + chargeItem, heroHealth, chargeType - chargeItem, chargeX);
                            }
                        }
                    }
                    break;
                case 2:
                    for (cols = 0; cols <= messageDelay; ++cols) {
                        for (int row = 0; row <= headerHeight; ++row) {
                            if (chargeY == 0) {
                                drawBox(heroHealth * cols, heroMana * row, chargeItem, chargeItem, chargeX);
                            } else {
                                drawBox(heroHealth * cols + chargeItem, heroMana * row + chargeItem, chargeType - chargeItem, chargeType - chargeItem, chargeX);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            if (chargeItem >= chargeType) {
                chargeVisible = false;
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
        if (chargeVisible) {
            updateTransition();
            if (!chargeVisible) {
                switch (nextScreen) {
                    case 0:
                        gameState = 33;
                        break;
                    case 1:
                        inLevel = true;
                        talkScreen.enabled = true;
                        talkScreen.needsRedraw = true;
                        if (exitRequested) {
                            inLevel = false;
                            setState(gameState);
                        }
                        break;
                    case 2:
                        setStageData(false, new int[]{1001}, null);
                        break;
                    case 3:
                        setStageData(false, talkScreen.pathX, talkScreen.pathY);
                        break;
                    case 4:
                        setStageData(true, talkScreen.pathX, talkScreen.pathY);
                        break;
                    case 6:
                        gameState = 34;
                        break;
                    default:
                        break;
                }
            }

            keyInput.reset();
        }
    }

    /**
     * activeFocus 0 only resets the quantity to 1 without drawing. Step 1 draws every frame. Step
     * 2 resets to 0 and steps dialogState back one level.
     */
    private void drawPriceDialog(int parX, int parY, int parWidth, int parHeight, int itemId, boolean enableBuy) {
        switch (activeFocus) {
            case 0:
                ++activeFocus;
                hoveredIndex = 1;
                break;
            case 1:
                drawPanel(parX, parY, parWidth, parHeight);
                // When enableBuy is false and gold is below the cost of one unit, the shortage
                // text replaces the name, arrows and quantity, and refreshPending stays false.
                if (getGoldAmount() < scaleCost(dialogWidth, 1) && !enableBuy) {
                    refreshPending = false;
                    drawLabel(16777215, "金钱不足！", parX + 3 + (parWidth - font.stringWidth("金币不足 ")) / 2, cellRects[0][colHeight] + parY);
                    drawLabel(16711680, "是否兑换金钱？", parX + 3 + (parWidth - font.stringWidth("是否兑换金钱？")) / 2, cellRects[0][colHeight] + parY + font.getHeight() + 5);
                } else {
                    refreshPending = true;
                    screenGraphics.setColor(16777215);
                    // Ids 100 to 200 take their name from attributeTable, coloured by grade. A
                    // grade outside 0 to 2 draws no name. Other ids are named from SkillTable.
                    if (itemId >= 100 && itemId <= 200) {
                        switch (attributeTable.getMaxValue(itemId)) {
                            case 0:
                                GameUtils.drawTextBox(screenGraphics,
                                        attributeTable.getName(itemId),
                                        (parWidth - font.stringWidth(attributeTable.getName(itemId))) / 2 + parX,
                                        cellRects[0][colHeight] + parY,
                                        20);
                                break;
                            case 1:
                                drawLabel(2536048, attributeTable.getName(itemId), (parWidth - font.stringWidth(attributeTable.getName(itemId))) / 2 + parX, cellRects[0][colHeight] + parY);
                                break;
                            case 2:
                                drawLabel(10289325, attributeTable.getName(itemId), (parWidth - font.stringWidth(attributeTable.getName(itemId))) / 2 + parX, cellRects[0][colHeight] + parY);
                                break;
                            default:
                                break;
                        }
                    } else {
                        GameUtils.drawTextBox(screenGraphics,
                                SkillTable.getName(itemId),
                                (parWidth - font.stringWidth(SkillTable.getName(itemId))) / 2 + parX,
                                cellRects[0][colHeight] + parY,
                                20);
                    }

                    // The two arrows wiggle one pixel in opposite phase, switching every 2 frames.
                    GameUtils.drawImageRect(screenGraphics,
                            titleImage,
                            (frameCounter % 4 >= 2 ? 0 : 1) + (cellRects[0][colWidth] + parX + 10),
                            parY - 2 + (parHeight - cellRects[0][colHeight] * 2) / 4 + cellRects[0][colHeight] + 6, buttonRects[prevArrow]);
                    GameUtils.drawImageRect(screenGraphics,
                            titleImage,
                            (frameCounter % 4 >= 2 ? 1 : 0) + (parX + parWidth - cellRects[0][colWidth] - buttonRects[nextArrow][colWidth] - 10),
                            parY - 2 + (parHeight - cellRects[0][colHeight] * 2) / 4 + cellRects[0][colHeight] + 6, buttonRects[nextArrow]);
                    drawNumberDigits(hoveredIndex, screenGraphics, parWidth / 2 + parX - cellRects[barSprite][colWidth], (parHeight - cellRects[0][colHeight] * 2 << 1) / 4 + parY, 0, 4, 2);
                }

                if (enableBuy) {
                    // The displayed price is the cost divided by 10, so a cost of 250 shows as 25.
                    drawLabel(16777215,
                            "价格" + scaleCost(dialogWidth, hoveredIndex) / 10, (parWidth - font.stringWidth("价格" + scaleCost(dialogWidth, hoveredIndex) / 10)) / 2 + parX, (parHeight - cellRects[0][colHeight] * 2) * 3 / 4 + parY);
                } else {
                    drawLabel(16777215,
                            "售价" + scaleCost(dialogWidth, hoveredIndex), (parWidth - font.stringWidth("售价" + scaleCost(dialogWidth, hoveredIndex))) / 2 + parX,
                            (parHeight - cellRects[0][colHeight] * 2) * 3 / 4 + parY);
                }

                drawMenuItem(screenGraphics,
                        cellRects[0][colWidth] + parX,
                        parY + parHeight - buttonRects[boxRow][colHeight] - cellRects[0][colHeight],
                        Buttons.accept, slotFlagsB[dialogState]);

                drawMenuItem(screenGraphics,
                        parX + parWidth - buttonRects[boxRow][colWidth] - cellRects[0][colWidth],
                        parY + parHeight - buttonRects[boxRow][colHeight] - cellRects[0][colHeight],
                        Buttons.cancel, slotFlagsA[dialogState]);
                break;
            case 2:
                activeFocus = 0;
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
                GameUtils.drawImageClipped(screenGraphics, overlayImage, x, y, index * 40, 0, 40, 40);
                break;
            case 2:
                if (!heroUnlocked[index] && grayIfLocked) {
                    // The locked icon is the sixth 20-pixel cell, just after the five hero icons.
                    GameUtils.drawImageClipped(screenGraphics, iconSheet, x, y, 100, 0, 20, 20);
                    break;
                }
                GameUtils.drawImageClipped(screenGraphics, iconSheet, x, y, index * 20, 0, 20, 20);
                break;
            default:
                break;
        }

    }

    private void drawTitleButton2(Graphics g, int x, int y) {
        // The image is loaded on first use and kept after that.
        if (buttonPanel == null) {
            buttonPanel = GameUtils.loadImage("/title_button2.png");
        }

        GameUtils.drawImageClipped(g, buttonPanel, x, y, 18, 0, 12, 14);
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
        textBox.loadWithArg(text, 3, Integer.toString(value));
        textBox.wrapText(font, 0, listAreaHeight, 320);
        return textBox.getWidth();
    }

    /**
     * The fill uses whatever colour is current on entry. color only sets the outline and stays set
     * afterwards. The two outlines are each inset by one pixel on one axis, so the corner pixels
     * are left undrawn.
     */
    private static void drawFramedRect(int x, int y, int width, int height, int color) {
        screenGraphics.fillRect(x, y, width, height);
        screenGraphics.setColor(color);
        screenGraphics.drawRect(x + 1, y, width - 2, height);
        screenGraphics.drawRect(x, y + 1, width, height - 2);
    }
}
