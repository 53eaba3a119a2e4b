package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameCore extends Canvas
implements Runnable {

    /**
     * Draws the status and equipment panel for the party member at index in equippedItems. It uses
     * frameCounter for blinking and animation, dialogState/cursorTab for the item-list popup, and
     * cardWidths for stat deltas. It leaves the clip at the full 240x320 screen.
     */
    private void drawPanel(int x, int y, int width, int height, int index) {
        // tabs for the three visible party members
        int[] tabX = new int[]{width / 2 + x - GameCore.iconSheet.getWidth() / 12 - 7 - GameCore.iconSheet.getWidth() / 6, width / 2 + x - GameCore.iconSheet.getWidth() / 12, width / 2 + x + GameCore.iconSheet.getWidth() / 12 + 7};
        for (int tab = 0; tab < 3; ++tab) {
            if (tab == this.viewY) {
                GameCore.drawFramedRect(tabX[tab] - 2, y + 1, GameCore.iconSheet.getWidth() / 6 + 4, GameCore.iconSheet.getHeight() + 4, 16774566);
                GameCore.drawFramedRect(tabX[tab], y + 3, GameCore.iconSheet.getWidth() / 6, GameCore.iconSheet.getHeight() - 2, 16759416);
            } else {
                GameCore.drawFramedRect(tabX[tab] + 1, y + 3, GameCore.iconSheet.getWidth() / 6 - 2, GameCore.iconSheet.getHeight() - 3, 12279846);
            }
            // When there are fewer members than tabs, the extra tabs keep their frame but get no
            // face.
            if (this.equippedItems.getSize() <= tab) continue;
            this.drawItemIcon(((Hero) this.equippedItems.get(this.listOffset + tab)).unitId, 2, tabX[tab], y, false);
        }
        int leftArrowX = tabX[0] - 7 - GameCore.buttonRects[prevArrow][colWidth];
        int rightArrowX = tabX[2] + 7 + GameCore.iconSheet.getWidth() / 6;
        // With more than one member, both arrows shift outward by 1 px on 2 of every 4 frames to
        // hint that the list scrolls.
        if (this.equippedItems.getSize() > 1 && this.frameCounter % 4 >= 2) {
            --leftArrowX;
            ++rightArrowX;
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, leftArrowX, y + 5, buttonRects[prevArrow]);
        GameUtils.drawImageRect(screenGraphics, titleImage, rightArrowX, y + 5, buttonRects[nextArrow]);
        GameCore.drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
        GameCore.drawFramedRect(x, y + 22, width, height - 22, 16774566);
        // Later drawing is confined to the panel. The level sprite replaces this clip, and the
        // clip is reset to the whole screen before the footer.
        screenGraphics.setClip(x, y, width, height);
        GameUtils.drawGradientLine(screenGraphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] - 3, false);
        this.drawItemIcon(((BattleUnit) this.equippedItems.get(index)).unitId, 1, x + 5 + (cellRects[rowBase][colWidth] - 40) / 2 + 1, y + 25 + 2, false);
        GameCore.drawFrame(x + 5 - 1, y + 25 - 1, cellRects[rowBase][colWidth] + 2, cellRects[rowBase][colWidth] + 1);
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5, y + 25 + cellRects[rowBase + ((Hero) this.equippedItems.get(index)).getBaseHp()][colWidth] + 4 - 1, cellRects[rowBase + ((Hero) this.equippedItems.get(index)).getBaseHp()]);
        screenGraphics.setColor(13927538);
        int level = ((BattleUnit) this.equippedItems.get(index)).getLevel();
        int levelRight = x + width - 5;
        int levelTop = y + 25;
        // The clip is one closeRow cell, so only a single level digit sprite shows. The sprite
        // row is closeRow + level - 1, which means level 1 maps to closeRow itself and level
        // must be at least 1.
        screenGraphics.setClip(levelRight - cellRects[closeRow][colWidth], levelTop, cellRects[closeRow][colWidth], cellRects[closeRow][colHeight]);
        GameUtils.drawImageRect(screenGraphics, backgroundImage, levelRight - cellRects[closeRow][colWidth], levelTop, cellRects[level + closeRow - 1]);
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25, cellRects[headerRow]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[headerRow][colWidth] + 6, y + 25, cellRects[headerRow][colWidth], cellRects[headerRow][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).rank, screenGraphics, x + width - 35, y + 25 + 2, 1, 8);
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + GameCore.buttonRects[clockIcon][colHeight] + 4, buttonRects[clockIcon]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + GameCore.buttonRects[clockIcon][colWidth] + 6, y + 25 + cellRects[headerRow][colHeight] + 4, width - (cellRects[rowBase][colWidth] + 5 + GameCore.buttonRects[clockIcon][colWidth] + 6) - 5, GameCore.buttonRects[clockIcon][colHeight], 16762219);
        // This shows the experience still needed: getExpToNextLevel() minus exp2.
        this.drawNumber(((Hero) this.equippedItems.get(index)).getExpToNextLevel() - ((Hero) this.equippedItems.get(index)).exp2, screenGraphics, x + width - 10, y + 25 + cellRects[headerRow][colHeight] + 4 + 2, 1, 8);
        // Shift binds looser than +, so (h + 4 << 1) is (h + 4) * 2. Stat line n sits at y + 25 +
        // n * (headerRow height + 4). Here n = 2, with 3 and 4 following.
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), GameCore.cellRects[statRow]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[statRow][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), width - (cellRects[rowBase][colWidth] + 5 + cellRects[statRow][colWidth] + 6) - 5, cellRects[statRow][colHeight], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1) + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]), 60, cellRects[barRow][colHeight], 9783631);
        // The filled part of the 60 px bar is initialHp * 60 / maxHp with integer truncation. For
        // example, 45 of 120 gives 22 px. A maxHp of 0 throws ArithmeticException.
        GameUtils.drawGradientLine(screenGraphics, colorTeal, colorDarkRed, x + width - 70 - 2, y + 25 + (GameCore.cellRects[headerRow][colHeight] + 4 << 1) + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]) - 3, 60, ((BattleUnit) this.equippedItems.get(index)).initialHp * 60 / ((BattleUnit) this.equippedItems.get(index)).maxHp, cellRects[barRow][colHeight], true);
        // drawNumberPair returns the x where the pair ends, and the stat-change marker is placed
        // from there.
        int valueEnd = this.drawNumberPair(((BattleUnit) this.equippedItems.get(index)).initialHp, ((BattleUnit) this.equippedItems.get(index)).maxHp, screenGraphics, x + width - 75, (cellRects[headerRow][colHeight] + 4 << 1) + (y + 25), 1, 4);
        // Stat deltas show only while the item list is open and a candidate has been compared.
        // cardWidths slots map as follows: 0 is this bar, 1 the second bar, 2 speed, 3 magic and
        // 4 defense.
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[0], valueEnd, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), 4);
        }
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, cellRects[statRow + 1]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[statRow + 1][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, width - (cellRects[rowBase][colWidth] + 5 + cellRects[statRow + 1][colWidth] + 6) - 5, cellRects[statRow + 1][colHeight], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3 + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]), 60, cellRects[barRow][colHeight], 9783631);
        // Same 60 px scaling as above, using defenseBonus / actionCount. An actionCount of 0
        // throws ArithmeticException.
        GameUtils.drawGradientLine(screenGraphics, colorOrange, colorYellow, x + width - 70 - 2, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3 + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]) - 3, 60, ((BattleUnit) this.equippedItems.get(index)).defenseBonus * 60 / ((BattleUnit) this.equippedItems.get(index)).actionCount, cellRects[barRow][colHeight], true);
        valueEnd = this.drawNumberPair(((BattleUnit) this.equippedItems.get(index)).defenseBonus, ((BattleUnit) this.equippedItems.get(index)).actionCount, screenGraphics, x + width - 75, (cellRects[headerRow][colHeight] + 4) * 3 + (y + 25), 1, 4);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[1], valueEnd, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, 4);
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[leftIcon]);
        // The two small stat boxes split what remains after the margins, two icons and the
        // portrait: (width - 10 - 12 - 2 * iconW - portraitW) / 2. For example, 200 wide with
        // iconW 10 and portraitW 40 gives 59 px each.
        GameCore.drawFramedRect(x + 5 + buttonRects[leftIcon][colWidth] + 3 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[leftIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).speed, screenGraphics, x + 5 + buttonRects[leftIcon][colWidth] + 3 + (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[2], x + 5 + buttonRects[leftIcon][colWidth] + 3 + (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 - 1 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[rightIcon]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + buttonRects[leftIcon][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[leftIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).defense, screenGraphics, x + width - 5 - 6 - buttonRects[leftIcon][colWidth] - (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[4], x + width - 5 - 6 - buttonRects[leftIcon][colWidth] - (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, x + width - 5 - 3 - (width - 10 - 12 - cellRects[rowBase][colWidth]) / 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[checkIcon]);
        GameCore.drawFramedRect(x + width - 5 - (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[rightIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).magic, screenGraphics, x + width - 5 - 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[3], x + width - 5 - 2 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        // the three equipment slots
        int slotTop = y + 25 + 20 + cellRects[headerRow][colHeight] * 5;
        // Each slot is the icon width plus 2 px padding on each side, matching the +2 offset the
        // icons are drawn at.
        int slotSize = slotIconTable[this.currentIconRow][colWidth] + 4;
        int slot = 0;
        while (slot < 3) {
            // Slots stack with a 1 px gap. The selected one gets a 110 px wide highlight over its
            // frame.
            GameCore.drawFramedRect(x + 5, (slotSize + 1) * slot + slotTop, slotSize, slotSize, 16762219);
            if (slot == this.selectedItem) {
                GameCore.drawFramedRect(x + 5, (slotSize + 1) * slot + slotTop, 110, slotSize, 16739958);
            }
            ++slot;
        }
        int firstId = ((Hero) this.equippedItems.get(index)).getPendingId(0);
        // The first slot's icon depends on the member's unitId. For 1001 the alternate weapon icon
        // is chosen when the first pending id is 105, 111 or 112. Other unitIds draw no icon here.
        switch (((BattleUnit) this.equippedItems.get(index)).unitId) {
            case 1001: {
                if (firstId != 105 && firstId != 111 && firstId != 112) {
                    GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.weaponIcon]);
                    break;
                }
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.altWeaponIcon]);
                break;
            }
            case 1002: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.potionIconRow]);
                break;
            }
            case 1003: 
            case 1006: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.scrollIconRow]);
                break;
            }
            case 1004: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.gemIconRow]);
                break;
            }
            case 1005: 
            case 1007: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.coinIconRow]);
                break;
            }
            default: {
                break;
            }
        }
        // The selected slot's name uses the white colour. Max values 1 and 2 pass their own colour
        // to drawLabel, so this colour is only visible through the drawTextBox path.
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 0) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getMaxValue(firstId)) {
            case 1: {
                // The name is centred vertically on the slot icon using (iconHeight - fontHeight)
                // / 2.
                drawLabel(2536048, attributeTable.getName(firstId), x + 5 + 25, slotTop + 4 + (slotIconTable[this.currentIconRow][colHeight] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, attributeTable.getName(firstId), x + 5 + 25, slotTop + 4 + (slotIconTable[this.currentIconRow][colHeight] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(screenGraphics, attributeTable.getName(firstId), x + 5 + 25, slotTop + 2 + (slotIconTable[this.currentIconRow][colHeight] - font.getHeight()) / 2, 20);
            }
        }
        GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2 + slotSize + 1, slotIconTable[this.typeIcon1]);
        int secondId = ((Hero) this.equippedItems.get(index)).getPendingId(1);
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 1) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getMaxValue(secondId)) {
            case 1: {
                drawLabel(2536048, attributeTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 4 + 1 + (slotIconTable[this.typeIcon1][colHeight] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, attributeTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 4 + 1 + (slotIconTable[this.typeIcon1][colHeight] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(screenGraphics, attributeTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 2 + 1 + (slotIconTable[this.typeIcon1][colHeight] - font.getHeight()) / 2, 20);
            }
        }
        GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2 + (slotSize + 1 << 1), slotIconTable[this.typeIcon2]);
        int thirdId = ((Hero) this.equippedItems.get(index)).getPendingId(2);
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 2) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getMaxValue(thirdId)) {
            case 1: {
                drawLabel(2536048, attributeTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][colHeight] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, attributeTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][colHeight] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(screenGraphics, attributeTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][colHeight] - font.getHeight()) / 2, 20);
            }
        }
        if (((BattleUnit) this.equippedItems.get(index)).actionState == 2) {
            // estate.png is loaded on first use and kept on BattleScene for later panels.
            if (BattleScene.backImage == null) {
                BattleScene.backImage = GameUtils.loadImage("/estate.png");
            }
            // The marker blinks, showing for frames 6 to 11 of every 12.
            if (this.frameCounter % 12 > 5) {
                GameUtils.drawImageClipped(screenGraphics, BattleScene.backImage, x + width - 25, y + height - 65, 0, 0, 15, 15);
            }
        }
        // The clip is reset to the whole 240x320 screen so the footer, which lies below the panel
        // height, is not cut off.
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16756336);
        screenGraphics.fillArc(x + width - 30, y + height - 20 + 2, 22, 10, 0, 360);
        // The animation loops over frames 0 to getLastFrameIndex(4) of sequence 4.
        this.heroAnim.drawFrame(screenGraphics, x + width - 18, y + height - 15, 4, this.frameCounter % (this.heroAnim.getLastFrameIndex(4) + 1));
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5, y + height + 4, buttonRects[bottomLeftIcon]);
        GameCore.drawFramedRect(x + 5 + buttonRects[bottomLeftIcon][colWidth] + 3, y + height + 4, cellRects[barRow][colWidth] * 7, buttonRects[bottomLeftIcon][colHeight], 11224357);
        this.drawNumber(GameCore.getGoldAmount(), screenGraphics, x + 5 + buttonRects[bottomLeftIcon][colWidth] + 3 + cellRects[barRow][colWidth] * 7 - 3, y + height + 4 + 1, 1, 8);
        drawMenuItem(screenGraphics, x + width - 5 - buttonRects[offsetX][colWidth], y + height + 4, GameConfig.bgColorC, GameCore.slotFlagsA[0]);
        // When no list is open and the timeout has elapsed, a detail card is shown for the item in
        // the selected slot, anchored under its icon.
        if (this.dialogState == 0 && this.isTimedOut()) {
            int selectedId = ((Hero) this.equippedItems.get(index)).getPendingId(this.selectedItem);
            int cardX = slotIconTable[0][colWidth] / 2 + (x + 5 + 2);
            int cardRow = (slotSize + 1) * this.selectedItem + slotTop;
            drawEquipCard(selectedId, cardX, slotIconTable[0][colHeight] + cardRow, 115, true);
        }
        // cursorTab 0 and 1 only advance one step per frame, so the popup first appears on the
        // third frame. Step 3 closes the list and resets dialogState and the cursor.
        if (this.dialogState >= 1) {
            // The popup is divided into fifths. Rows 0 to 2 use fifths 1 to 3 and the outer fifths
            // are margins. For example, a height of 60 gives 12 px rows at offsets 12, 24 and 36.
            int listHeight = font.getHeight() * 3 + (cellRects[0][colHeight] << 1) + 2;
            switch (this.cursorTab) {
                case 0: {
                    ++this.cursorTab;
                    break;
                }
                case 1: {
                    ++this.cursorTab;
                    break;
                }
                case 2: {
                    // list of items that can go into the selected slot
                    this.drawPanel(65, slotTop, 115, listHeight);
                    int row = 0;
                    while (row < 3) {
                        int textColor;
                        if (row == this.listCursor) {
                            // Row geometry must match the label and lock positions below, which
                            // also use (row + 1) * listHeight / 5.
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16774566);
                            textColor = 13139535;
                            // cardWidths is recomputed only for the cursor row when it holds an
                            // item. An empty cursor row keeps the previous deltas.
                            if (this.visibleItems.getSize() > 0 && row < this.visibleItems.getSize()) {
                                // An empty slot (0) is compared against -1 instead of a current
                                // item.
                                if (((Hero) this.equippedItems.get(index)).pendingIds[this.selectedItem] == 0) {
                                    this.cardWidths = attributeTable.subtractValues(((int[]) this.visibleItems.get(this.tabOffset + row))[0], -1);
                                } else {
                                    this.cardWidths = attributeTable.subtractValues(((int[]) this.visibleItems.get(this.tabOffset + row))[0], ((Hero) this.equippedItems.get(index)).pendingIds[this.selectedItem]);
                                }
                            }
                        } else {
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16762219);
                            textColor = 9597530;
                        }
                        if (row < this.visibleItems.getSize()) {
                            String name = attributeTable.getName(((int[]) this.visibleItems.get(this.tabOffset + row))[0]);
                            // Max values 1 and 2 override the row colour, including the highlight
                            // colour.
                            switch (attributeTable.getMaxValue(((int[]) this.visibleItems.get(this.tabOffset + row))[0])) {
                                case 1: {
                                    textColor = 2536048;
                                    break;
                                }
                                case 2: {
                                    textColor = 10289325;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // The centring offset is nudged by name length: 2 characters use 91, 1
                            // or 3 use 92, and longer names use 95.
                            if (name.length() == 2) {
                                drawLabel(textColor, name, (60 - font.stringWidth(name)) / 2 + 91, slotTop + 1 + (row + 1) * listHeight / 5 + (listHeight / 5 - font.getHeight()) / 2);
                            } else if (name.length() == 3 || name.length() == 1) {
                                drawLabel(textColor, name, (60 - font.stringWidth(name)) / 2 + 92, slotTop + 1 + (row + 1) * listHeight / 5 + (listHeight / 5 - font.getHeight()) / 2);
                            } else {
                                drawLabel(textColor, name, (60 - font.stringWidth(name)) / 2 + 95, slotTop + 1 + (row + 1) * listHeight / 5 + (listHeight / 5 - font.getHeight()) / 2);
                            }
                            // The clip is restored after each label so the lock icon is not
                            // clipped by it.
                            screenGraphics.setClip(0, 0, 240, 320);
                            // lock icon when the item needs a higher rank than the member has
                            if (attributeTable.getSlot(((int[]) this.visibleItems.get(this.tabOffset + row))[0]) > ((BattleUnit) this.equippedItems.get(this.viewY + this.listOffset)).rank) {
                                GameUtils.drawImageRect(screenGraphics, slotSheet, 80, slotTop + 3 + (row + 1) * listHeight / 5, slotIconTable[this.lockIconRow]);
                            }
                        } else {
                            // Rows past the end of the list show a single placeholder label and no
                            // lock.
                            drawLabel(textColor, "\u65e0", (60 - font.stringWidth("\u65e0")) / 2 + 80, (row + 1) * listHeight / 5 + slotTop + (listHeight / 5 - font.getHeight()) / 2);
                        }
                        ++row;
                    }
                    // The list always shows three rows, so the last visible index is tabOffset
                    // + 2.
                    int lastVisible = this.tabOffset + 3 - 1;
                    // scratch3 holds the absolute index of the highlighted item. drawScrollBar and
                    // the detail card below read it.
                    this.visibleItems.scratch3 = this.tabOffset + this.listCursor;
                    drawScrollBar(this.visibleItems, screenGraphics, 165, listHeight / 5 + slotTop, 6, listHeight * 3 / 5, this.tabOffset, lastVisible, 3, 11224357, 16774566);
                    // The card needs a non-empty list because it reads the item at scratch3.
                    if (this.dialogState == 1 && this.isTimedOut() && this.visibleItems.getSize() > 0) {
                        drawEquipCard(((int[]) this.visibleItems.get(this.visibleItems.scratch3))[0], 90, (this.listCursor + 1) * listHeight / 5 + slotTop + 15, 115, true);
                    }
                    break;
                }
                case 3: {
                    this.cursorTab = 0;
                    this.dialogState = 0;
                    this.listCursor = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Reads an int count followed by count pairs of ints, and appends each pair to bagItems. It
     * does not clear bagItems first. A count of 0 or less adds nothing. A short stream throws
     * EOFException after earlier pairs have already been added.
     */
    private static void loadEntries(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readInt();
        int entry = 0;
        while (entry < count) {
            int[] pair = new int[]{dataInputStream.readInt(), dataInputStream.readInt()};
            bagItems.add(pair);
            ++entry;
        }
    }
}
