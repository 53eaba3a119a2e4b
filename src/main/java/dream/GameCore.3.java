package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.game.world.GameMap;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameCore extends Canvas implements Runnable
{
    private void drawEquipCard(int itemId, int x, int top, int extra, boolean detailed) {
        // -100 is the no-item marker; nothing is drawn and the state machine does not advance.
        if (itemId == -100)
            return;

        // detailScroll drives a per-call state machine. 0 measures the card, 1 marks it changed, 2
        // draws it on every call without advancing, and 3 resets to 0 so the next call measures
        // again. Case 2 reads flashTimer, cardHeight, candidates and textBox as case 0 left them, so
        // this order must hold.
        switch (detailScroll) {
            case 0:
                flashTimer = top;
                changed = false;

                // Detailed cards cover only ids 0 to 200. The two images are loaded on first use
                // and kept.
                if (detailed && itemId >= 0 && itemId <= 200) {
                    if (iconSheet == null)
                        iconSheet = GameUtils.loadImage("/face/face_mini.png");
                    if (background == null)
                        background = GameUtils.loadImage("/UI/ui_4.png");

                    //遍历所有英雄，找出所有能装上这件装备的英雄。
                    candidates = new ObjectList();
                    // The candidates are rebuilt on every measuring pass, so pendingList must be set
                    // beforehand.
                    for (int i = 0; i < pendingList.getSize(); i++)
                        if (attributeTable.matchesTarget(itemId, (Hero) pendingList.get(i)))
                            candidates.add((Hero) pendingList.get(i));

                    //读取装备
                    if (itemId <= 200 && itemId >= 100) {
                        headerWidths = attributeTable.getValues(itemId);
                    } else {
                        System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
                    }

                    // The base height is 14 plus the face sheet height plus two header rows. With
                    // a 20-pixel face and a 12-pixel header row that is 58. The extra lines added
                    // below must match what case 2 draws.
                    cardHeight = 14 + iconSheet.getHeight() + (cellRects[headerRow][colHeight] * 2);
                    if (attributeTable.getCost(itemId) > 1)
                        cardHeight += font.getHeight();

                    int count = 0;
                    for (int i = 0; i < headerWidths.length; i++) {
                        if (headerWidths[i] == 0)
                            continue;
                        count++;
                    }
                    // Any count above two adds a single header-row height; a fifth stat adds
                    // nothing more.
                    if (count > 2)
                        cardHeight += cellRects[headerRow][colHeight];

                    // In states 19 and 11, from the fourth item on, the card opens above the
                    // anchor. flashTimer moves up by the card height plus one font line less 3, for
                    // example 58 + 12 - 3 = 67.
                    if (selectedItem > 2 && (gameState == 19 || gameState == 11))
                        flashTimer -= (cardHeight + font.getHeight() - 3);
                } else {
                    // 1000 serves only as a loose wrap limit. The real height is the wrapped
                    // layout's getWidth value plus 6, so 40 becomes 46.
                    cardHeight = 1000;
                    String description;

                    if (itemId >= 100 && itemId <= 200) {
                        description = attributeTable.getDescription(itemId);
                    } else if (itemId >= 0 && itemId <= 99) {
                        description = SkillTable.getDescription(itemId);
                    } else {
                        description = "无";
                    }

                    textBox = new TextLayout(font.getHeight());
                    textBox.setColorEnabled(false);
                    textBox.setText(description);
                    textBox.wrapText(font, 1, 111, cardHeight - 4);

                    cardHeight = 6 + textBox.getWidth();
                }
                detailScroll++;
                break;

            case 1:
                changed = true;

                detailScroll++;
                break;

            case 2:
                changed = true;

                if (detailed && itemId >= 0 && itemId <= 200) {
                    int idx;
                    drawBorder(x, flashTimer, 115, cardHeight);

                    // Portraits of the heroes that can use this item
                    for (idx = 0; idx < candidates.getSize(); idx++)
                        drawItemIcon(((Hero) candidates.get(idx)).unitId, 2, 3 + x + 3 + idx * iconSheet.getWidth() / 6, flashTimer + 3, true);

                    screenGraphics.setColor(0xffc56b);
                    screenGraphics.setClip(x, flashTimer, 115, cardHeight);
                    screenGraphics.drawLine(x + 2, flashTimer + 25, x + 115 - 3, flashTimer + 25);

                    GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 6, flashTimer + iconSheet.getHeight() + 8, cellRects[headerRow]);
                    idx = attributeTable.getSlot(itemId);

                    // The slot value is centred in the header row using half the background
                    // height. A 12-pixel row and a 16-pixel background give an offset of (12 - 8)
                    // / 2 = 2.
                    drawNumber(idx, screenGraphics, x + 6 + cellRects[headerRow][colWidth] + 7, flashTimer + iconSheet.getHeight() + 8 + (cellRects[headerRow][colHeight] - background.getHeight() / 2) / 2, 0, 4);

                    // One icon and value pair per non-zero stat
                    int k = 0;
                    // Each drawn stat takes two slotOffsets rows, icon then number, so slotOffsets
                    // needs twice as many rows as there are non-zero stats. Non-zero stats past
                    // index 4 draw nothing but still advance k.
                    for (idx = 0; idx < headerWidths.length; idx++) {
                        if (headerWidths[idx] == 0)
                            continue;

                        switch (idx) {
                            case 0:
                                GameUtils.drawImageRect(screenGraphics, backgroundImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], cellRects[statRow]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 1:
                                GameUtils.drawImageRect(screenGraphics, backgroundImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], cellRects[armorSlotIndex]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 2:
                                GameUtils.drawImageRect(screenGraphics, titleImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], buttonRects[leftIcon]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 3:
                                GameUtils.drawImageRect(screenGraphics, titleImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], buttonRects[checkIcon]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 4:
                                GameUtils.drawImageRect(screenGraphics, titleImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], buttonRects[rightIcon]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                        }
                        k += 2;
                    }

                    // This label fills the extra font line reserved when the cost is above 1.
                    if (attributeTable.getCost(itemId) > 1)
                        drawLabel(0x92725a, "二次行动", x + 6, flashTimer + cardHeight - font.getHeight() - 2);
                } else {
                    drawBorder(x, flashTimer, 115, cardHeight);
                    textBox.setColorEnabled(false);
                    drawWidget(textBox, 1, x + 2, flashTimer + 2, 1, 0x92725a);
                }
                break;

            case 3:
                detailScroll = 0;
        }
    }

    private static void drawInsetBox(int x, int y, int width, int height, int[] colors) {
        // Nothing is drawn unless the box is at least twice the first slot sprite in both
        // directions. Layers step inward: a box at 3, an outline at 5, then one box per colour
        // starting at 7 and one pixel further in each time. Width 40 with two colours gives inner
        // boxes 26 and 24 wide.
        if (width >= cellRects[0][colWidth] * 2 && height >= cellRects[0][colHeight] * 2) {
            drawBox(x + 3, y + 3, width - 6, height - 6, 0x692216);
            screenGraphics.setColor(0xf5e788);
            screenGraphics.drawRect(x + 5, y + 5, width - 10 - 1, height - 10 - 1);

            for (int i = 0; i < colors.length; i++)
                drawBox(x + 7 + i, y + 7 + i, width - (7 + i) * 2, height - (7 + i) * 2, colors[i]);
        }
    }

    // Left edge, middle icon and right edge of a slot frame
    public static void drawSlotFrame(int iconKind, int x, int y, boolean highlight) {
        // Kind 4 uses titleTextImage as the middle piece. Highlighted frames use edge rows two past the
        // normal ones and icon rows four past iconKind. The middle piece is centred on the left
        // edge's height, and the right edge starts after the middle's width.
        if (iconKind == 4) {
            GameUtils.drawImageClipped(screenGraphics, titleImage, x, y, buttonRects[borderBaseIndex + 2][0], buttonRects[borderBaseIndex + 2][colY], buttonRects[borderBaseIndex + 2][colWidth], buttonRects[borderBaseIndex + 2][colHeight]);
            GameUtils.drawImage(screenGraphics, titleTextImage, x + buttonRects[borderBaseIndex + 2][colWidth], y + (buttonRects[borderBaseIndex + 2][colHeight] - titleTextImage.getHeight()) / 2);
            GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex + 2][colWidth] + titleTextImage.getWidth(), y, buttonRects[borderBaseIndex + 1 + 2][0], buttonRects[borderBaseIndex + 1 + 2][colY], buttonRects[borderBaseIndex + 1 + 2][colWidth], buttonRects[borderBaseIndex + 1 + 2][colHeight]);
        } else {
            if (highlight) {
                GameUtils.drawImageClipped(screenGraphics, titleImage, x, y, buttonRects[borderBaseIndex + 2][0], buttonRects[borderBaseIndex + 2][colY], buttonRects[borderBaseIndex + 2][colWidth], buttonRects[borderBaseIndex + 2][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex + 2][colWidth], y + (buttonRects[borderBaseIndex + 2][colHeight] - buttonRects[iconKind + 4][colHeight]) / 2, buttonRects[iconKind + 4][0], buttonRects[iconKind + 4][colY], buttonRects[iconKind + 4][colWidth], buttonRects[iconKind + 4][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex + 2][colWidth] + buttonRects[iconKind + 4][colWidth], y, buttonRects[borderBaseIndex + 1 + 2][0], buttonRects[borderBaseIndex + 1 + 2][colY], buttonRects[borderBaseIndex + 1 + 2][colWidth], buttonRects[borderBaseIndex + 1 + 2][colHeight]);
            } else {
                GameUtils.drawImageClipped(screenGraphics, titleImage, x, y, buttonRects[borderBaseIndex][0], buttonRects[borderBaseIndex][colY], buttonRects[borderBaseIndex][colWidth], buttonRects[borderBaseIndex][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex][colWidth], y + (buttonRects[borderBaseIndex][colHeight] - buttonRects[iconKind][colHeight]) / 2, buttonRects[iconKind][0], buttonRects[iconKind][colY], buttonRects[iconKind][colWidth], buttonRects[iconKind][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex][colWidth] + buttonRects[iconKind][colWidth], y, buttonRects[borderBaseIndex + 1][0], buttonRects[borderBaseIndex + 1][colY], buttonRects[borderBaseIndex + 1][colWidth], buttonRects[borderBaseIndex + 1][colHeight]);
            }
        }
    }

    // Text centred on a point, with a two-pixel-wide outline
    private static void drawBoldOutlinedText(int centerX, int centerY, String text, int outlineColor, int textColor) {
        // The outline fills a 4 by 3 block of offsets around text drawn twice, at +1 and +2, which
        // makes the glyphs two pixels wide.
        int left = centerX - font.stringWidth(text) / 2;
        int top = centerY - font.getHeight() / 2;
        screenGraphics.setColor(outlineColor);
        GameUtils.drawTextBox(screenGraphics, text, left, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 1, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 2, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 3, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left, top + 1, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 3, top + 1, 20);
        GameUtils.drawTextBox(screenGraphics, text, left, top + 2, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 2, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 2, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 3, top + 2, 20);
        screenGraphics.setColor(textColor);
        GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 1, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 1, 20);
    }

    // Style 1 draws a one-pixel outline, style 2 a wider one
    private void drawOutlinedText(int centerX, int centerY, String text, int style, int outlineColor, int textColor) {
        // Style 1 fills the eight outer offsets of a 3 by 3 block around the centre. Any style
        // other than 1 or 2 draws nothing.
        switch (style) {
            case 1: {
                int left = centerX - font.stringWidth(text) / 2;
                int top = centerY - font.getHeight() / 2;
                screenGraphics.setColor(outlineColor);
                GameUtils.drawTextBox(screenGraphics, text, left, top, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 1, top, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 2, top, 20);
                GameUtils.drawTextBox(screenGraphics, text, left, top + 1, 20);
                GameUtils.drawTextBox(screenGraphics, text, left, top + 2, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 2, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 2, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 1, 20);
                screenGraphics.setColor(textColor);
                GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 1, 20);
                break;
            }
            case 2:
                drawBoldOutlinedText(centerX, centerY, text, outlineColor, textColor);
                break;
            default:
                break;
        }
    }

    private static void drawLabel(int fontColor, String s, int left, int bottom) {
        screenGraphics.setColor(fontColor);
        // The clip stays on the label's box after returning, so later drawing must set its own
        // clip.
        screenGraphics.setClip(left, bottom, font.stringWidth(s), font.getHeight());
        screenGraphics.drawString(s, left, bottom, 20);
    }

    // Vertical scroll bar: a filled track with a thumb spanning the visible range
    public static void drawScrollBar(ObjectList objectList, Graphics graphics, int x, int y, int width, int height, int firstVisibleIndex, int lastVisibleIndex, int visibleItemCount, int borderColor, int fillColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(borderColor);
        // One rectangle is a pixel shorter at each end and the other a pixel narrower, which
        // leaves the four corner pixels undrawn.
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
        int maxScrollPos;

        // maxScrollPos is capped at height so each tile is at least one pixel. 50 items in a
        // 40-pixel track give maxScrollPos 40 and tiles of 1.
        if (objectList.getSize() - 1 > height) {
            maxScrollPos = height;
        } else
            maxScrollPos = objectList.getSize() - 1;

        if (objectList.getSize() > visibleItemCount) {

            // height must be positive and visibleItemCount at least 1, so that maxScrollPos is
            // never zero here.
            int singletileSize = height / maxScrollPos;
            int top = firstVisibleIndex * singletileSize + y;
            int thumbHeight = (lastVisibleIndex * singletileSize - firstVisibleIndex * singletileSize);

            graphics.setColor(fillColor);

            // When the last visible row is the final scroll position, the height % maxScrollPos
            // remainder is added to the thumb top so the thumb ends flush with the track. For
            // example, height 40 and 10 items give maxScrollPos 9, tiles of 4 and a remainder of
            // 4, so 9 * 4 + 4 reaches 40.
            if (lastVisibleIndex == maxScrollPos) {
                graphics.fillRect(x, y + height - singletileSize + 1, width, singletileSize - 2);
                graphics.fillRect(x + 1, y + height - singletileSize, width - 2, singletileSize);
                graphics.fillRect(x, top + 1 + height % maxScrollPos, width, thumbHeight - 2);
                graphics.fillRect(x + 1, height % maxScrollPos + top, width - 2, thumbHeight);
            } else {
                graphics.fillRect(x, top + 1, width, thumbHeight - 2);
                graphics.fillRect(x + 1, top, width - 2, thumbHeight);
            }
        }
    }

    public static void drawWidget(TextLayout textLayout, int style, int x, int y, int align, int textColor) {
        // listAreaHeight must be set before this call because it is the clip width. The layout's
        // getWidth value is used as the clip height.
        screenGraphics.setClip(x, y, listAreaHeight, textLayout.getWidth());
        screenGraphics.setColor(textColor);
        textLayout.paintAligned(screenGraphics, style, x, y, align);
    }

    private static void drawWidgetScrolled(TextLayout textLayout, int firstVisibleLineNum, int x, int y, int width, int height, int textColor) {
        screenGraphics.setClip(x, y, width, height + 1);
        screenGraphics.setColor(textColor);
        // Content shifts up one line height plus 3 per skipped line. With a 12-pixel font and
        // firstVisibleLineNum 2 that is 30 pixels.
        textLayout.paintRegion(screenGraphics, 1, x, y - (font.getHeight() + 3) * firstVisibleLineNum, x, y, width, height + 2);
    }

    // Faces the unit along the larger axis of its movement
    public static void updateFacing(BattleUnit unit) {
        // The start position is held in hp and mp and the target in attack and defense, as
        // startMove sets them. cooldown takes the codes stepMove uses: 0 for increasing y, 3 for
        // decreasing y, 2 for increasing x and 1 for decreasing x. Ties go to the vertical axis,
        // and no movement at all gives 3.
        int i = Math.abs(unit.defense - unit.mp);
        int k = Math.abs(unit.attack - unit.hp);
        if (i < k) {
            if (unit.attack > unit.hp)
                unit.cooldown = 2;
            else
                unit.cooldown = 1;
        } else {
            if (unit.defense > unit.mp)
                unit.cooldown = 0;
            else
                unit.cooldown = 3;
        }
        unit.onDamaged(1);
    }

    // Walks the unit along its path toward the given tile
    public static void stepMove(BattleUnit unit, int speed, int startTile, int stepIndex) {
        // speed and startTile are used as the target tile column and row, and stepIndex as the
        // pixels moved per call. A stepIndex of 0 ends the move at once. buffs holds the path as
        // int[] {column, row} waypoints taken from the end. turnCounter and gaugeCounter hold the
        // pixel position of the current waypoint.
        if (stepIndex == 0)
            unit.flag = 1;
        else if (unit.buffs == null) {
            if (unit.screenX == GameMap.colToPixel(speed) && unit.screenY == GameMap.rowToPixel(startTile)) {
                unit.flag = 1;
            } else {
                GameMap.findPathTo(unit, speed, startTile, 16);
                // If the path comes back empty, nothing moves and the next call tries again.
                if (unit.buffs == null || unit.buffs.getSize() == 0)
                    return;
                unit.bonusStats = (int[]) unit.buffs.get(unit.buffs.getSize() - 1);
                unit.turnCounter = GameMap.colToPixel(unit.bonusStats[0]);
                unit.gaugeCounter = GameMap.rowToPixel(unit.bonusStats[1]);
            }
        } else if (unit.screenX == unit.turnCounter && unit.screenY == unit.gaugeCounter) {
            if (unit.buffs != null && unit.buffs.getSize() > 0)
                unit.buffs.removeAt(unit.buffs.getSize() - 1);
            if (unit.buffs != null && unit.buffs.getSize() > 0) {
                unit.bonusStats = (int[]) unit.buffs.get(unit.buffs.getSize() - 1);
                unit.turnCounter = GameMap.colToPixel(unit.bonusStats[0]);
                unit.gaugeCounter = GameMap.rowToPixel(unit.bonusStats[1]);
            } else {
                unit.flag = 1;
                unit.buffs = null;
            }
        } else if (unit.screenX == unit.turnCounter && unit.screenY != unit.gaugeCounter) {
            unit.onDamaged(1);
            if (unit.screenY < unit.gaugeCounter) {
                unit.screenY += stepIndex;
                unit.cooldown = 0;
            } else {
                unit.screenY -= stepIndex;
                unit.cooldown = 3;
            }
        } else if (unit.screenX != unit.turnCounter && unit.screenY == unit.gaugeCounter) {
            unit.onDamaged(1);
            if (unit.screenX < unit.turnCounter) {
                unit.screenX += stepIndex;
                unit.cooldown = 2;
            } else {
                unit.screenX -= stepIndex;
                unit.cooldown = 1;
            }
        } else if (unit.screenX != unit.turnCounter && unit.screenY != unit.gaugeCounter) {
            unit.onDamaged(1);
            if (unit.screenX < unit.turnCounter) {
                unit.screenX += stepIndex;
                unit.cooldown = 2;
            } else {
                unit.screenX -= stepIndex;
                unit.cooldown = 1;
            }
            if (unit.screenY < unit.gaugeCounter) {
                unit.screenY += stepIndex;
                unit.cooldown = 0;
            } else {
                unit.screenY -= stepIndex;
                unit.cooldown = 3;
            }
        }
    }

    public static void startMove(BattleUnit unit, int x, int y, int speed, int delay, int moveMode) {
        unit.hp = unit.screenX;
        unit.mp = unit.screenY;
        unit.attack = x;
        unit.defense = y;
        unit.slideTime = 0;
        // speed must be non-zero. Integer division truncates, so a distance of 50 at speed 4 gives
        // 12 steps.
        unit.slideLength = GameUtils.approxDistance(unit.hp, unit.mp, unit.attack, unit.defense) / speed;
        unit.slideKind = moveMode;
        if (moveMode == 0)
            updateFacing(unit);
    }

    /**
     * This field order is the save format, and a reader must follow it. It writes thirteen ints,
     * three pendingIds, the skill count, two booleans, then three ints per skill. pendingIds and
     * each skill entry need at least three elements. Two skills make 94 bytes.
     */
    private static void writeEntry(Hero person, DataOutputStream out) throws IOException {
        out.writeInt(person.unitId);
        out.writeInt(person.screenX);
        out.writeInt(person.screenY);
        out.writeInt(person.rank);
        out.writeInt(person.exp2);
        out.writeInt(person.maxHp);
        out.writeInt(person.initialHp);
        out.writeInt(person.actionCount);
        out.writeInt(person.defenseBonus);
        out.writeInt(person.speed);
        out.writeInt(person.magic);
        out.writeInt(person.exp);
        out.writeInt(person.actionState);
        for (int i = 0; i < 3; i++)
            out.writeInt(person.pendingIds[i]);
        out.writeInt(person.skills.getSize());
        out.writeBoolean(person.hidden);
        out.writeBoolean(person.stationary);
        for (int i = 0; i < person.skills.getSize(); i++) {
            for (int j = 0; j < 3; j++)
                out.writeInt(((int[]) person.skills.get(i))[j]);
        }
    }

    private void drawTitleButton(Graphics graphics, int y, int top) {
        // y is used as the x position and top as the y position. The image is loaded once, and
        // only its top-left 17 by 14 region is drawn.
        if (buttonPanel == null) buttonPanel = GameUtils.loadImage("/title_button2.png");
        GameUtils.drawImageClipped(graphics, buttonPanel, y + 0, top + 0, 0, 0, 17, 14);
    }

    // Draws the shadow sprite and, unless pressed, the sprite on top of it
    private static void drawMenuItem(Graphics graphics, int rightMargin, int y, int index, boolean isLast) {
        // slotSheetFirst and slotSheetSecond come from backgroundImage and cellRects; every other index
        // comes from titleImage and buttonRects. The shadow uses row index + 1, offset one pixel right
        // and down, so that row must exist.
        if (index != SpriteIds.slotSheetFirst && index != SpriteIds.slotSheetSecond) {
            GameUtils.drawImageRect(graphics, titleImage, rightMargin + 1, y + 1, buttonRects[index + 1]);
            if (!isLast)
                GameUtils.drawImageRect(graphics, titleImage, rightMargin, y, buttonRects[index]);
        } else {
            GameUtils.drawImageRect(graphics, backgroundImage, rightMargin + 1, y + 1, cellRects[index + 1]);
            if (!isLast)
                GameUtils.drawImageRect(graphics, backgroundImage, rightMargin, y, cellRects[index]);
        }
    }

    public static void drawImage(Image image, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
    }

    private static void writeList(DataOutputStream out) throws IOException {
        // The item count comes first, then two ints per item, so three items take 28 bytes.
        out.writeInt(playerItems.getSize());
        for (int i = 0; i < playerItems.getSize(); i++) {
            out.writeInt(((int[]) playerItems.get(i))[0]);
            out.writeInt(((int[]) playerItems.get(i))[1]);
        }
    }

    // Text with a one-pixel outline in all eight directions, clipped to the whole screen
    public static void drawShadowText(String text, int x, int y, int anchor, int outlineColor, int textColor) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(outlineColor);
        screenGraphics.drawString(text, x - 1, y, anchor);
        screenGraphics.drawString(text, x + 1, y, anchor);
        screenGraphics.drawString(text, x, y - 1, anchor);
        screenGraphics.drawString(text, x, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y + 1, anchor);
        screenGraphics.setColor(textColor);
        screenGraphics.drawString(text, x, y, anchor);
    }
}
