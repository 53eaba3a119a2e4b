package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.ui.FontMetrics;
import com.game.ui.GameCanvas;
import com.game.ui.Graphics;
import com.game.ui.Image;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameCore extends GameCanvas
implements Runnable {
    public static Graphics graphics;
    private static Image uiImage;
    public static Image faceImage2;
    public static Image uiImage2;
    public static int currentHeroId;
    public static AttributeTable dataTable;
    public static ObjectList bagItems;
    public static boolean ready;
    public static FontMetrics font = FontMetrics.getFont(0, 0, 8);
    
    /**
     * xIndex and heightIndex are column indexes into the rectTable and rectSizes rows. Column 2 is
     * used as the width and column 3 as the height.
     */
    public static int xIndex = 2;
    public static int heightIndex = 3;
    public static int offsetX = 14;
    
    /**
     * These are row indexes into rectSizes, drawn from uiImage2.
     */
    private static int LEFT_ICON = 25;
    private static int RIGHT_ICON = 24;
    private static int CHECK_ICON = 27;
    private static int BOTTOM_LEFT_ICON = 28;
    private static int dialogIcon = 29;
    private static int nextScriptId = 30;
    private static int readIcon = 31;
    /**
     * These are row indexes into rectTable, drawn from uiImage. HEADER_ROW height also sets the
     * spacing of the stat lines.
     */
    public static int ROW_BASE = 8;
    public static int STAT_ROW = 13;
    public static int BAR_ROW = 19;
    public static int HEADER_ROW = 41;
    public static int LEVEL_ROW = 43;
    /**
     * Only flags[0] is read here, passed to drawMenuItem.
     */
    private static boolean[] flags = new boolean[3];
    private static int barSrcX;
    private static int barSrcY;
    private static int barFillSrcX;
    private static int barFillSrcY;
    private int selectedItem;
    private int listCursor;
    private int dialogState;
    public Image slotSheet;
    public ObjectList cachedItems;
    private AnimationPlayer heroAnim;
    public ObjectList equippedItems;
    private int listOffset;
    private int frameCounter;
    private int[] pendingIcons;
    private int drawStep;
    public int scrollOffset;
    public int activeTab;
    /**
     * These are rows of sprite rectangles in slotSheet. The *IconRow and icon fields below index
     * into them.
     */
    private short[][] slotIconTable;
    private int currentIconRow;
    private int typeIcon1;
    private int typeIcon2;
    private int weaponIcon;
    private int altWeaponIcon;
    private int potionIconRow;
    private int scrollIconRow;
    private int gemIconRow;
    private int coinIconRow;
    private int lockIconRow;

    /**
     * Draws the status and equipment panel for the party member at index in equippedItems. It uses
     * frameCounter for blinking and animation, dialogState/drawStep for the item-list popup, and
     * pendingIcons for stat deltas. It leaves the clip at the full 240x320 screen.
     */
    private void drawPanel(int x, int y, int width, int height, int index) {
        // tabs for the three visible party members
        int[] tabX = new int[]{width / 2 + x - GameCore.faceImage2.getWidth() / 12 - 7 - GameCore.faceImage2.getWidth() / 6, width / 2 + x - GameCore.faceImage2.getWidth() / 12, width / 2 + x + GameCore.faceImage2.getWidth() / 12 + 7};
        for (int tab = 0; tab < 3; ++tab) {
            if (tab == this.activeTab) {
                GameCore.drawFramedRect(tabX[tab] - 2, y + 1, GameCore.faceImage2.getWidth() / 6 + 4, GameCore.faceImage2.getHeight() + 4, 16774566);
                GameCore.drawFramedRect(tabX[tab], y + 3, GameCore.faceImage2.getWidth() / 6, GameCore.faceImage2.getHeight() - 2, 16759416);
            } else {
                GameCore.drawFramedRect(tabX[tab] + 1, y + 3, GameCore.faceImage2.getWidth() / 6 - 2, GameCore.faceImage2.getHeight() - 3, 12279846);
            }
            // When there are fewer members than tabs, the extra tabs keep their frame but get no
            // face.
            if (this.equippedItems.getSize() <= tab) continue;
            this.drawItemIcon(((Hero) this.equippedItems.get(this.listOffset + tab)).unitId, 2, tabX[tab], y, false);
        }
        int leftArrowX = tabX[0] - 7 - GameCore.rectSizes[dialogIcon][xIndex];
        int rightArrowX = tabX[2] + 7 + GameCore.faceImage2.getWidth() / 6;
        // With more than one member, both arrows shift outward by 1 px on 2 of every 4 frames to
        // hint that the list scrolls.
        if (this.equippedItems.getSize() > 1 && this.frameCounter % 4 >= 2) {
            --leftArrowX;
            ++rightArrowX;
        }
        GameUtils.drawSpriteAt(graphics, uiImage2, leftArrowX, y + 5, rectSizes[dialogIcon]);
        GameUtils.drawSpriteAt(graphics, uiImage2, rightArrowX, y + 5, rectSizes[nextScriptId]);
        GameCore.drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
        GameCore.drawFramedRect(x, y + 22, width, height - 22, 16774566);
        // Later drawing is confined to the panel. The level sprite replaces this clip, and the
        // clip is reset to the whole screen before the footer.
        graphics.setClip(x, y, width, height);
        GameUtils.drawGradientLine(graphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, rectTable[ROW_BASE][xIndex] - 3, rectTable[ROW_BASE][xIndex] - 3, rectTable[ROW_BASE][xIndex] - 3, false);
        this.drawItemIcon(((BattleUnit) this.equippedItems.get(index)).unitId, 1, x + 5 + (rectTable[ROW_BASE][xIndex] - 40) / 2 + 1, y + 25 + 2, false);
        GameCore.drawFrame(x + 5 - 1, y + 25 - 1, rectTable[ROW_BASE][xIndex] + 2, rectTable[ROW_BASE][xIndex] + 1);
        GameUtils.drawSpriteAt(graphics, uiImage, x + 5, y + 25 + rectTable[ROW_BASE + ((BattleUnit) this.equippedItems.get(index)).getBaseHp()][xIndex] + 4 - 1, rectTable[ROW_BASE + ((BattleUnit) this.equippedItems.get(index)).getBaseHp()]);
        graphics.setColor(13927538);
        int level = ((BattleUnit) this.equippedItems.get(index)).getLevel();
        int levelRight = x + width - 5;
        int levelTop = y + 25;
        // The clip is one LEVEL_ROW cell, so only a single level digit sprite shows. The sprite
        // row is LEVEL_ROW + level - 1, which means level 1 maps to LEVEL_ROW itself and level
        // must be at least 1.
        graphics.setClip(levelRight - rectTable[LEVEL_ROW][xIndex], levelTop, rectTable[LEVEL_ROW][xIndex], rectTable[LEVEL_ROW][heightIndex]);
        GameUtils.drawSpriteAt(graphics, uiImage, levelRight - rectTable[LEVEL_ROW][xIndex], levelTop, rectTable[level + LEVEL_ROW - 1]);
        GameUtils.drawSpriteAt(graphics, uiImage, x + 5 + rectTable[ROW_BASE][xIndex] + 3, y + 25, rectTable[HEADER_ROW]);
        GameCore.drawFramedRect(x + 5 + rectTable[ROW_BASE][xIndex] + rectTable[HEADER_ROW][xIndex] + 6, y + 25, rectTable[HEADER_ROW][xIndex], rectTable[HEADER_ROW][heightIndex], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).rank, graphics, x + width - 35, y + 25 + 2, 1, 8);
        GameUtils.drawSpriteAt(graphics, uiImage2, x + 5 + rectTable[ROW_BASE][xIndex] + 3, y + 25 + GameCore.rectSizes[readIcon][heightIndex] + 4, rectSizes[readIcon]);
        GameCore.drawFramedRect(x + 5 + rectTable[ROW_BASE][xIndex] + GameCore.rectSizes[readIcon][xIndex] + 6, y + 25 + rectTable[HEADER_ROW][heightIndex] + 4, width - (rectTable[ROW_BASE][xIndex] + 5 + GameCore.rectSizes[readIcon][xIndex] + 6) - 5, GameCore.rectSizes[readIcon][heightIndex], 16762219);
        // This shows the experience still needed: getNextExp() minus exp2.
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).getNextExp() - ((BattleUnit) this.equippedItems.get(index)).exp2, graphics, x + width - 10, y + 25 + rectTable[HEADER_ROW][heightIndex] + 4 + 2, 1, 8);
        // Shift binds looser than +, so (h + 4 << 1) is (h + 4) * 2. Stat line n sits at y + 25 +
        // n * (HEADER_ROW height + 4). Here n = 2, with 3 and 4 following.
        GameUtils.drawSpriteAt(graphics, uiImage, x + 5 + rectTable[ROW_BASE][xIndex] + 3, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 1), GameCore.rectTable[STAT_ROW]);
        GameCore.drawFramedRect(x + 5 + rectTable[ROW_BASE][xIndex] + rectTable[STAT_ROW][xIndex] + 6, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 1), width - (rectTable[ROW_BASE][xIndex] + 5 + rectTable[STAT_ROW][xIndex] + 6) - 5, rectTable[STAT_ROW][heightIndex], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 1) + (rectTable[STAT_ROW][heightIndex] - rectTable[BAR_ROW][heightIndex]), 60, rectTable[BAR_ROW][heightIndex], 9783631);
        // The filled part of the 60 px bar is initialHp * 60 / maxHp with integer truncation. For
        // example, 45 of 120 gives 22 px. A maxHp of 0 throws ArithmeticException.
        GameUtils.drawGradientLine(graphics, barSrcX, barSrcY, x + width - 70 - 2, y + 25 + (GameCore.rectTable[HEADER_ROW][heightIndex] + 4 << 1) + (rectTable[STAT_ROW][heightIndex] - rectTable[BAR_ROW][heightIndex]) - 3, 60, ((BattleUnit) this.equippedItems.get(index)).initialHp * 60 / ((BattleUnit) this.equippedItems.get(index)).maxHp, rectTable[BAR_ROW][heightIndex], true);
        // drawNumberPair returns the x where the pair ends, and the stat-change marker is placed
        // from there.
        int valueEnd = this.drawNumberPair(((BattleUnit) this.equippedItems.get(index)).initialHp, ((BattleUnit) this.equippedItems.get(index)).maxHp, graphics, x + width - 75, (rectTable[HEADER_ROW][heightIndex] + 4 << 1) + (y + 25), 1, 4);
        // Stat deltas show only while the item list is open and a candidate has been compared.
        // pendingIcons slots map as follows: 0 is this bar, 1 the second bar, 2 speed, 3 magic and
        // 4 defense.
        if (this.dialogState >= 1 && this.pendingIcons != null) {
            this.drawStatChange(this.pendingIcons[0], valueEnd, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 1), 4);
        }
        GameUtils.drawSpriteAt(graphics, uiImage, x + 5 + rectTable[ROW_BASE][xIndex] + 3, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4) * 3, rectTable[STAT_ROW + 1]);
        GameCore.drawFramedRect(x + 5 + rectTable[ROW_BASE][xIndex] + rectTable[STAT_ROW + 1][xIndex] + 6, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4) * 3, width - (rectTable[ROW_BASE][xIndex] + 5 + rectTable[STAT_ROW + 1][xIndex] + 6) - 5, rectTable[STAT_ROW + 1][heightIndex], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4) * 3 + (rectTable[STAT_ROW][heightIndex] - rectTable[BAR_ROW][heightIndex]), 60, rectTable[BAR_ROW][heightIndex], 9783631);
        // Same 60 px scaling as above, using defenseBonus / actionCount. An actionCount of 0
        // throws ArithmeticException.
        GameUtils.drawGradientLine(graphics, barFillSrcX, barFillSrcY, x + width - 70 - 2, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4) * 3 + (rectTable[STAT_ROW][heightIndex] - rectTable[BAR_ROW][heightIndex]) - 3, 60, ((BattleUnit) this.equippedItems.get(index)).defenseBonus * 60 / ((BattleUnit) this.equippedItems.get(index)).actionCount, rectTable[BAR_ROW][heightIndex], true);
        valueEnd = this.drawNumberPair(((BattleUnit) this.equippedItems.get(index)).defenseBonus, ((BattleUnit) this.equippedItems.get(index)).actionCount, graphics, x + width - 75, (rectTable[HEADER_ROW][heightIndex] + 4) * 3 + (y + 25), 1, 4);
        if (this.dialogState >= 1 && this.pendingIcons != null) {
            this.drawStatChange(this.pendingIcons[1], valueEnd, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4) * 3, 4);
        }
        GameUtils.drawSpriteAt(graphics, uiImage2, x + 5 - 1, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2), rectSizes[LEFT_ICON]);
        // The two small stat boxes split what remains after the margins, two icons and the
        // portrait: (width - 10 - 12 - 2 * iconW - portraitW) / 2. For example, 200 wide with
        // iconW 10 and portraitW 40 gives 59 px each.
        GameCore.drawFramedRect(x + 5 + rectSizes[LEFT_ICON][xIndex] + 3 - 1, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2), (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2, rectSizes[LEFT_ICON][heightIndex], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).speed, graphics, x + 5 + rectSizes[LEFT_ICON][xIndex] + 3 + (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2 - 3 - 1, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.pendingIcons != null) {
            this.drawStatChange(this.pendingIcons[2], x + 5 + rectSizes[LEFT_ICON][xIndex] + 3 + (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2 - 3 - 1 + 1, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawSpriteAt(graphics, uiImage2, x + 5 + rectTable[ROW_BASE][xIndex] + 3, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2), rectSizes[RIGHT_ICON]);
        GameCore.drawFramedRect(x + 5 + rectTable[ROW_BASE][xIndex] + rectSizes[LEFT_ICON][xIndex] + 6, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2), (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2, rectSizes[LEFT_ICON][heightIndex], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).defense, graphics, x + width - 5 - 6 - rectSizes[LEFT_ICON][xIndex] - (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2 - 3, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.pendingIcons != null) {
            this.drawStatChange(this.pendingIcons[4], x + width - 5 - 6 - rectSizes[LEFT_ICON][xIndex] - (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2 - 3 + 1, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawSpriteAt(graphics, uiImage2, x + width - 5 - 3 - (width - 10 - 12 - rectTable[ROW_BASE][xIndex]) / 2, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2), rectSizes[CHECK_ICON]);
        GameCore.drawFramedRect(x + width - 5 - (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2), (width - 10 - 12 - rectSizes[LEFT_ICON][xIndex] * 2 - rectTable[ROW_BASE][xIndex]) / 2, rectSizes[RIGHT_ICON][heightIndex], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).magic, graphics, x + width - 5 - 2, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.pendingIcons != null) {
            this.drawStatChange(this.pendingIcons[3], x + width - 5 - 2 + 1, y + 25 + (rectTable[HEADER_ROW][heightIndex] + 4 << 2) + 2 - 7, 8);
        }
        // the three equipment slots
        int slotTop = y + 25 + 20 + rectTable[HEADER_ROW][heightIndex] * 5;
        // Each slot is the icon width plus 2 px padding on each side, matching the +2 offset the
        // icons are drawn at.
        int slotSize = slotIconTable[this.currentIconRow][xIndex] + 4;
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
        int firstId = ((BattleUnit) this.equippedItems.get(index)).getPendingId(0);
        // The first slot's icon depends on the member's unitId. For 1001 the alternate weapon icon
        // is chosen when the first pending id is 105, 111 or 112. Other unitIds draw no icon here.
        switch (((BattleUnit) this.equippedItems.get(index)).unitId) {
            case 1001: {
                if (firstId != 105 && firstId != 111 && firstId != 112) {
                    GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.weaponIcon]);
                    break;
                }
                GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.altWeaponIcon]);
                break;
            }
            case 1002: {
                GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.potionIconRow]);
                break;
            }
            case 1003: 
            case 1006: {
                GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.scrollIconRow]);
                break;
            }
            case 1004: {
                GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.gemIconRow]);
                break;
            }
            case 1005: 
            case 1007: {
                GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.coinIconRow]);
                break;
            }
            default: {
                break;
            }
        }
        // The selected slot's name uses the white colour. Max values 1 and 2 pass their own colour
        // to drawLabel, so this colour is only visible through the drawTextBox path.
        graphics.setColor(9597530);
        if (this.selectedItem == 0) {
            graphics.setColor(16777215);
        }
        switch (dataTable.getMaxValue(firstId)) {
            case 1: {
                // The name is centred vertically on the slot icon using (iconHeight - fontHeight)
                // / 2.
                drawLabel(2536048, dataTable.getName(firstId), x + 5 + 25, slotTop + 4 + (slotIconTable[this.currentIconRow][heightIndex] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, dataTable.getName(firstId), x + 5 + 25, slotTop + 4 + (slotIconTable[this.currentIconRow][heightIndex] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(graphics, dataTable.getName(firstId), x + 5 + 25, slotTop + 2 + (slotIconTable[this.currentIconRow][heightIndex] - font.getHeight()) / 2, 20);
            }
        }
        GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2 + slotSize + 1, slotIconTable[this.typeIcon1]);
        int secondId = ((BattleUnit) this.equippedItems.get(index)).getPendingId(1);
        graphics.setColor(9597530);
        if (this.selectedItem == 1) {
            graphics.setColor(16777215);
        }
        switch (dataTable.getMaxValue(secondId)) {
            case 1: {
                drawLabel(2536048, dataTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 4 + 1 + (slotIconTable[this.typeIcon1][heightIndex] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, dataTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 4 + 1 + (slotIconTable[this.typeIcon1][heightIndex] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(graphics, dataTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 2 + 1 + (slotIconTable[this.typeIcon1][heightIndex] - font.getHeight()) / 2, 20);
            }
        }
        GameUtils.drawSpriteAt(graphics, slotSheet, x + 5 + 2, slotTop + 2 + (slotSize + 1 << 1), slotIconTable[this.typeIcon2]);
        int thirdId = ((BattleUnit) this.equippedItems.get(index)).getPendingId(2);
        graphics.setColor(9597530);
        if (this.selectedItem == 2) {
            graphics.setColor(16777215);
        }
        switch (dataTable.getMaxValue(thirdId)) {
            case 1: {
                drawLabel(2536048, dataTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][heightIndex] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, dataTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][heightIndex] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(graphics, dataTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][heightIndex] - font.getHeight()) / 2, 20);
            }
        }
        if (((BattleUnit) this.equippedItems.get(index)).actionState == 2) {
            // estate.png is loaded on first use and kept on BattleScene for later panels.
            if (BattleScene.backImage == null) {
                BattleScene.backImage = GameUtils.loadImage("/estate.png");
            }
            // The marker blinks, showing for frames 6 to 11 of every 12.
            if (this.frameCounter % 12 > 5) {
                GameUtils.drawImageClipped(graphics, BattleScene.backImage, x + width - 25, y + height - 65, 0, 0, 15, 15);
            }
        }
        // The clip is reset to the whole 240x320 screen so the footer, which lies below the panel
        // height, is not cut off.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16756336);
        graphics.fillArc(x + width - 30, y + height - 20 + 2, 22, 10, 0, 360);
        // The animation loops over frames 0 to getLastFrameIndex(4) of sequence 4.
        this.heroAnim.drawFrame(graphics, x + width - 18, y + height - 15, 4, this.frameCounter % (this.heroAnim.getLastFrameIndex(4) + 1));
        GameUtils.drawSpriteAt(graphics, uiImage2, x + 5, y + height + 4, rectSizes[BOTTOM_LEFT_ICON]);
        GameCore.drawFramedRect(x + 5 + rectSizes[BOTTOM_LEFT_ICON][xIndex] + 3, y + height + 4, rectTable[BAR_ROW][xIndex] * 7, rectSizes[BOTTOM_LEFT_ICON][heightIndex], 11224357);
        this.drawNumber(GameCore.getGoldAmount(), graphics, x + 5 + rectSizes[BOTTOM_LEFT_ICON][xIndex] + 3 + rectTable[BAR_ROW][xIndex] * 7 - 3, y + height + 4 + 1, 1, 8);
        drawMenuItem(graphics, x + width - 5 - rectSizes[offsetX][xIndex], y + height + 4, GameConfig.bgColorC, GameCore.flags[0]);
        // When no list is open and the timeout has elapsed, a detail card is shown for the item in
        // the selected slot, anchored under its icon.
        if (this.dialogState == 0 && this.isTimedOut()) {
            int selectedId = ((BattleUnit) this.equippedItems.get(index)).getPendingId(this.selectedItem);
            int cardX = slotIconTable[0][xIndex] / 2 + (x + 5 + 2);
            int cardRow = (slotSize + 1) * this.selectedItem + slotTop;
            drawEquipCard(selectedId, cardX, slotIconTable[0][heightIndex] + cardRow, 115, true);
        }
        // drawStep 0 and 1 only advance one step per frame, so the popup first appears on the
        // third frame. Step 3 closes the list and resets dialogState and the cursor.
        if (this.dialogState >= 1) {
            // The popup is divided into fifths. Rows 0 to 2 use fifths 1 to 3 and the outer fifths
            // are margins. For example, a height of 60 gives 12 px rows at offsets 12, 24 and 36.
            int listHeight = font.getHeight() * 3 + (rectTable[0][heightIndex] << 1) + 2;
            switch (this.drawStep) {
                case 0: {
                    ++this.drawStep;
                    break;
                }
                case 1: {
                    ++this.drawStep;
                    break;
                }
                case 2: {
                    // list of items that can go into the selected slot
                    this.drawPopupFrame(65, slotTop, 115, listHeight);
                    int row = 0;
                    while (row < 3) {
                        int textColor;
                        if (row == this.listCursor) {
                            // Row geometry must match the label and lock positions below, which
                            // also use (row + 1) * listHeight / 5.
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16774566);
                            textColor = 13139535;
                            // pendingIcons is recomputed only for the cursor row when it holds an
                            // item. An empty cursor row keeps the previous deltas.
                            if (this.cachedItems.getSize() > 0 && row < this.cachedItems.getSize()) {
                                // An empty slot (0) is compared against -1 instead of a current
                                // item.
                                if (((BattleUnit) this.equippedItems.get(index)).equipped[this.selectedItem] == 0) {
                                    this.pendingIcons = dataTable.subtractValues(((int[]) this.cachedItems.get(this.scrollOffset + row))[0], -1);
                                } else {
                                    this.pendingIcons = dataTable.subtractValues(((int[]) this.cachedItems.get(this.scrollOffset + row))[0], ((BattleUnit) this.equippedItems.get(index)).equipped[this.selectedItem]);
                                }
                            }
                        } else {
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16762219);
                            textColor = 9597530;
                        }
                        if (row < this.cachedItems.getSize()) {
                            String name = dataTable.getName(((int[]) this.cachedItems.get(this.scrollOffset + row))[0]);
                            // Max values 1 and 2 override the row colour, including the highlight
                            // colour.
                            switch (dataTable.getMaxValue(((int[]) this.cachedItems.get(this.scrollOffset + row))[0])) {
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
                            graphics.setClip(0, 0, 240, 320);
                            // lock icon when the item needs a higher rank than the member has
                            if (dataTable.getSlot(((int[]) this.cachedItems.get(this.scrollOffset + row))[0]) > ((BattleUnit) this.equippedItems.get(this.activeTab + this.listOffset)).rank) {
                                GameUtils.drawSpriteAt(graphics, slotSheet, 80, slotTop + 3 + (row + 1) * listHeight / 5, slotIconTable[this.lockIconRow]);
                            }
                        } else {
                            // Rows past the end of the list show a single placeholder label and no
                            // lock.
                            drawLabel(textColor, "\u65e0", (60 - font.stringWidth("\u65e0")) / 2 + 80, (row + 1) * listHeight / 5 + slotTop + (listHeight / 5 - font.getHeight()) / 2);
                        }
                        ++row;
                    }
                    // The list always shows three rows, so the last visible index is scrollOffset
                    // + 2.
                    int lastVisible = this.scrollOffset + 3 - 1;
                    // scratch3 holds the absolute index of the highlighted item. drawScrollBar and
                    // the detail card below read it.
                    this.cachedItems.scratch3 = this.scrollOffset + this.listCursor;
                    drawScrollBar(this.cachedItems, graphics, 165, listHeight / 5 + slotTop, 6, listHeight * 3 / 5, this.scrollOffset, lastVisible, 3, 11224357, 16774566);
                    // The card needs a non-empty list because it reads the item at scratch3.
                    if (this.dialogState == 1 && this.isTimedOut() && this.cachedItems.getSize() > 0) {
                        drawEquipCard(((int[]) this.cachedItems.get(this.cachedItems.scratch3))[0], 90, (this.listCursor + 1) * listHeight / 5 + slotTop + 15, 115, true);
                    }
                    break;
                }
                case 3: {
                    this.drawStep = 0;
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
