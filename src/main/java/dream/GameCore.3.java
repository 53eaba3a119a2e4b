package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;
import com.game.engine.ui.FontMetrics;
import com.game.engine.ui.GameCanvas;
import com.game.engine.ui.Graphics;
import com.game.engine.ui.Image;
import com.game.world.GameMap;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameCore extends GameCanvas implements Runnable
{
    public static Graphics graphics;
    private static Image uiImage;
    public static Image faceImage2;
    public static Image uiImage2;
    public static Image tagImage;
    public static int storedValue;
    public static AttributeTable dataTable;
    public static ObjectList playerItems;
    public static TextLayout textBox;
    public static boolean activeFlag;
    public static boolean pendingFlag = false;
    public static FontMetrics font = FontMetrics.getFont(0, 0, 8);

    // Column indices into the sprite rectangle tables: [0] x, [1] y, [2] width, [3] height
    private static int rectY = 1;
    /**
     * These indices are plain mutable statics, so changing one shifts every sprite lookup in the
     * class.
     */
    public static int xIndex = 2, heightIndex = 3;
    public static int borderBaseIndex = 8, offsetY = 12, offsetX = 14, arrowIconIndex = 16, boxRow = 18, bottomMargin = 20, closeIconIndex = 22;
    private static int LEFT_ICON = 25, RIGHT_ICON = 24, CHECK_ICON = 27;
    public static int firstIndex = 0, frameIndex = 4;
    public static int STAT_ROW = 13, armorSlotIndex = 14, accessorySlotIndex = 15, closeIconIndex2 = 17, HEADER_ROW = 41;
    public static int state;
    public static int barWidth;

    private int selectedItem;
    private Image background;
    private ObjectList candidates;
    public boolean changed;
    private ObjectList allHeroes;
    private int detailScroll;
    private int cardHeight;
    private int cardTop;
    private Image closeButtonImage;
    private int[] equipSlots;
    public int cursorPosition;
    private int[][] slotOffsets;

    private void drawEquipCard(int itemId, int x, int top, int extra, boolean detailed) {
        // -100 is the no-item marker; nothing is drawn and the state machine does not advance.
        if (itemId == -100)
            return;

        // detailScroll drives a per-call state machine. 0 measures the card, 1 marks it changed, 2
        // draws it on every call without advancing, and 3 resets to 0 so the next call measures
        // again. Case 2 reads cardTop, cardHeight, candidates and textBox as case 0 left them, so
        // this order must hold.
        switch (detailScroll) {
            case 0:
                cardTop = top;
                changed = false;

                // Detailed cards cover only ids 0 to 200. The two images are loaded on first use
                // and kept.
                if (detailed && itemId >= 0 && itemId <= 200) {
                    if (faceImage2 == null)
                        faceImage2 = GameUtils.loadImage("/face/face_mini.png");
                    if (background == null)
                        background = GameUtils.loadImage("/UI/ui_4.png");

                    //遍历所有英雄，找出所有能装上这件装备的英雄。
                    candidates = new ObjectList();
                    // The candidates are rebuilt on every measuring pass, so allHeroes must be set
                    // beforehand.
                    for (int i = 0; i < allHeroes.getSize(); i++)
                        if (dataTable.matchesTarget(itemId, (Hero) allHeroes.get(i)))
                            candidates.add((Hero) allHeroes.get(i));

                    //读取装备
                    if (itemId <= 200 && itemId >= 100) {
                        equipSlots = dataTable.getValues(itemId);
                    } else {
                        System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
                    }

                    // The base height is 14 plus the face sheet height plus two header rows. With
                    // a 20-pixel face and a 12-pixel header row that is 58. The extra lines added
                    // below must match what case 2 draws.
                    cardHeight = 14 + faceImage2.getHeight() + (slotRects[HEADER_ROW][heightIndex] * 2);
                    if (dataTable.getCost(itemId) > 1)
                        cardHeight += font.getHeight();

                    int count = 0;
                    for (int i = 0; i < equipSlots.length; i++) {
                        if (equipSlots[i] == 0)
                            continue;
                        count++;
                    }
                    // Any count above two adds a single header-row height; a fifth stat adds
                    // nothing more.
                    if (count > 2)
                        cardHeight += slotRects[HEADER_ROW][heightIndex];

                    // In states 19 and 11, from the fourth item on, the card opens above the
                    // anchor. cardTop moves up by the card height plus one font line less 3, for
                    // example 58 + 12 - 3 = 67.
                    if (selectedItem > 2 && (state == 19 || state == 11))
                        cardTop -= (cardHeight + font.getHeight() - 3);
                } else {
                    // 1000 serves only as a loose wrap limit. The real height is the wrapped
                    // layout's getWidth value plus 6, so 40 becomes 46.
                    cardHeight = 1000;
                    String description;

                    if (itemId >= 100 && itemId <= 200) {
                        description = dataTable.getDescription(itemId);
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
                    drawBorder(x, cardTop, 115, cardHeight);

                    // Portraits of the heroes that can use this item
                    for (idx = 0; idx < candidates.getSize(); idx++)
                        drawItemIcon(((Hero) candidates.get(idx)).unitId, 2, 3 + x + 3 + idx * faceImage2.getWidth() / 6, cardTop + 3, true);

                    graphics.setColor(0xffc56b);
                    graphics.setClip(x, cardTop, 115, cardHeight);
                    graphics.drawLine(x + 2, cardTop + 25, x + 115 - 3, cardTop + 25);

                    GameUtils.drawSpriteRect(graphics, uiImage, x + 6, cardTop + faceImage2.getHeight() + 8, slotRects[HEADER_ROW]);
                    idx = dataTable.getSlot(itemId);

                    // The slot value is centred in the header row using half the background
                    // height. A 12-pixel row and a 16-pixel background give an offset of (12 - 8)
                    // / 2 = 2.
                    drawNumber(idx, graphics, x + 6 + slotRects[HEADER_ROW][xIndex] + 7, cardTop + faceImage2.getHeight() + 8 + (slotRects[HEADER_ROW][heightIndex] - background.getHeight() / 2) / 2, 0, 4);

                    // One icon and value pair per non-zero stat
                    int k = 0;
                    // Each drawn stat takes two slotOffsets rows, icon then number, so slotOffsets
                    // needs twice as many rows as there are non-zero stats. Non-zero stats past
                    // index 4 draw nothing but still advance k.
                    for (idx = 0; idx < equipSlots.length; idx++) {
                        if (equipSlots[idx] == 0)
                            continue;

                        switch (idx) {
                            case 0:
                                GameUtils.drawSpriteRect(graphics, uiImage, slotOffsets[k][0] + x, cardTop + slotOffsets[k][1], slotRects[STAT_ROW]);
                                drawNumber(equipSlots[idx], slotOffsets[k + 1][0] + x, cardTop + slotOffsets[k + 1][1], 4);
                                break;
                            case 1:
                                GameUtils.drawSpriteRect(graphics, uiImage, slotOffsets[k][0] + x, cardTop + slotOffsets[k][1], slotRects[armorSlotIndex]);
                                drawNumber(equipSlots[idx], slotOffsets[k + 1][0] + x, cardTop + slotOffsets[k + 1][1], 4);
                                break;
                            case 2:
                                GameUtils.drawSpriteRect(graphics, uiImage2, slotOffsets[k][0] + x, cardTop + slotOffsets[k][1], iconRects[LEFT_ICON]);
                                drawNumber(equipSlots[idx], slotOffsets[k + 1][0] + x, cardTop + slotOffsets[k + 1][1], 4);
                                break;
                            case 3:
                                GameUtils.drawSpriteRect(graphics, uiImage2, slotOffsets[k][0] + x, cardTop + slotOffsets[k][1], iconRects[CHECK_ICON]);
                                drawNumber(equipSlots[idx], slotOffsets[k + 1][0] + x, cardTop + slotOffsets[k + 1][1], 4);
                                break;
                            case 4:
                                GameUtils.drawSpriteRect(graphics, uiImage2, slotOffsets[k][0] + x, cardTop + slotOffsets[k][1], iconRects[RIGHT_ICON]);
                                drawNumber(equipSlots[idx], slotOffsets[k + 1][0] + x, cardTop + slotOffsets[k + 1][1], 4);
                                break;
                        }
                        k += 2;
                    }

                    // This label fills the extra font line reserved when the cost is above 1.
                    if (dataTable.getCost(itemId) > 1)
                        drawLabel(0x92725a, "二次行动", x + 6, cardTop + cardHeight - font.getHeight() - 2);
                } else {
                    drawBorder(x, cardTop, 115, cardHeight);
                    textBox.setColorEnabled(false);
                    drawWidget(textBox, 1, x + 2, cardTop + 2, 1, 0x92725a);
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
        if (width >= slotRects[0][xIndex] * 2 && height >= slotRects[0][heightIndex] * 2) {
            drawBox(x + 3, y + 3, width - 6, height - 6, 0x692216);
            graphics.setColor(0xf5e788);
            graphics.drawRect(x + 5, y + 5, width - 10 - 1, height - 10 - 1);

            for (int i = 0; i < colors.length; i++)
                drawBox(x + 7 + i, y + 7 + i, width - (7 + i) * 2, height - (7 + i) * 2, colors[i]);
        }
    }

    // Left edge, middle icon and right edge of a slot frame
    public static void drawSlotFrame(int iconKind, int x, int y, boolean highlight) {
        // Kind 4 uses tagImage as the middle piece. Highlighted frames use edge rows two past the
        // normal ones and icon rows four past iconKind. The middle piece is centred on the left
        // edge's height, and the right edge starts after the middle's width.
        if (iconKind == 4) {
            GameUtils.drawImageClipped(graphics, uiImage2, x, y, iconRects[borderBaseIndex + 2][0], iconRects[borderBaseIndex + 2][rectY], iconRects[borderBaseIndex + 2][xIndex], iconRects[borderBaseIndex + 2][heightIndex]);
            GameUtils.drawImage(graphics, tagImage, x + iconRects[borderBaseIndex + 2][xIndex], y + (iconRects[borderBaseIndex + 2][heightIndex] - tagImage.getHeight()) / 2);
            GameUtils.drawImageClipped(graphics, uiImage2, x + iconRects[borderBaseIndex + 2][xIndex] + tagImage.getWidth(), y, iconRects[borderBaseIndex + 1 + 2][0], iconRects[borderBaseIndex + 1 + 2][rectY], iconRects[borderBaseIndex + 1 + 2][xIndex], iconRects[borderBaseIndex + 1 + 2][heightIndex]);
        } else {
            if (highlight) {
                GameUtils.drawImageClipped(graphics, uiImage2, x, y, iconRects[borderBaseIndex + 2][0], iconRects[borderBaseIndex + 2][rectY], iconRects[borderBaseIndex + 2][xIndex], iconRects[borderBaseIndex + 2][heightIndex]);
                GameUtils.drawImageClipped(graphics, uiImage2, x + iconRects[borderBaseIndex + 2][xIndex], y + (iconRects[borderBaseIndex + 2][heightIndex] - iconRects[iconKind + 4][heightIndex]) / 2, iconRects[iconKind + 4][0], iconRects[iconKind + 4][rectY], iconRects[iconKind + 4][xIndex], iconRects[iconKind + 4][heightIndex]);
                GameUtils.drawImageClipped(graphics, uiImage2, x + iconRects[borderBaseIndex + 2][xIndex] + iconRects[iconKind + 4][xIndex], y, iconRects[borderBaseIndex + 1 + 2][0], iconRects[borderBaseIndex + 1 + 2][rectY], iconRects[borderBaseIndex + 1 + 2][xIndex], iconRects[borderBaseIndex + 1 + 2][heightIndex]);
            } else {
                GameUtils.drawImageClipped(graphics, uiImage2, x, y, iconRects[borderBaseIndex][0], iconRects[borderBaseIndex][rectY], iconRects[borderBaseIndex][xIndex], iconRects[borderBaseIndex][heightIndex]);
                GameUtils.drawImageClipped(graphics, uiImage2, x + iconRects[borderBaseIndex][xIndex], y + (iconRects[borderBaseIndex][heightIndex] - iconRects[iconKind][heightIndex]) / 2, iconRects[iconKind][0], iconRects[iconKind][rectY], iconRects[iconKind][xIndex], iconRects[iconKind][heightIndex]);
                GameUtils.drawImageClipped(graphics, uiImage2, x + iconRects[borderBaseIndex][xIndex] + iconRects[iconKind][xIndex], y, iconRects[borderBaseIndex + 1][0], iconRects[borderBaseIndex + 1][rectY], iconRects[borderBaseIndex + 1][xIndex], iconRects[borderBaseIndex + 1][heightIndex]);
            }
        }
    }

    // Text centred on a point, with a two-pixel-wide outline
    private static void drawBoldOutlinedText(int centerX, int centerY, String text, int outlineColor, int textColor) {
        // The outline fills a 4 by 3 block of offsets around text drawn twice, at +1 and +2, which
        // makes the glyphs two pixels wide.
        int left = centerX - font.stringWidth(text) / 2;
        int top = centerY - font.getHeight() / 2;
        graphics.setColor(outlineColor);
        GameUtils.drawString(graphics, text, left, top, 20);
        GameUtils.drawString(graphics, text, left + 1, top, 20);
        GameUtils.drawString(graphics, text, left + 2, top, 20);
        GameUtils.drawString(graphics, text, left + 3, top, 20);
        GameUtils.drawString(graphics, text, left, top + 1, 20);
        GameUtils.drawString(graphics, text, left + 3, top + 1, 20);
        GameUtils.drawString(graphics, text, left, top + 2, 20);
        GameUtils.drawString(graphics, text, left + 1, top + 2, 20);
        GameUtils.drawString(graphics, text, left + 2, top + 2, 20);
        GameUtils.drawString(graphics, text, left + 3, top + 2, 20);
        graphics.setColor(textColor);
        GameUtils.drawString(graphics, text, left + 1, top + 1, 20);
        GameUtils.drawString(graphics, text, left + 2, top + 1, 20);
    }

    // Style 1 draws a one-pixel outline, style 2 a wider one
    private void drawOutlinedText(int centerX, int centerY, String text, int style, int outlineColor, int textColor) {
        // Style 1 fills the eight outer offsets of a 3 by 3 block around the centre. Any style
        // other than 1 or 2 draws nothing.
        switch (style) {
            case 1: {
                int left = centerX - font.stringWidth(text) / 2;
                int top = centerY - font.getHeight() / 2;
                graphics.setColor(outlineColor);
                GameUtils.drawString(graphics, text, left, top, 20);
                GameUtils.drawString(graphics, text, left + 1, top, 20);
                GameUtils.drawString(graphics, text, left + 2, top, 20);
                GameUtils.drawString(graphics, text, left, top + 1, 20);
                GameUtils.drawString(graphics, text, left, top + 2, 20);
                GameUtils.drawString(graphics, text, left + 1, top + 2, 20);
                GameUtils.drawString(graphics, text, left + 2, top + 2, 20);
                GameUtils.drawString(graphics, text, left + 2, top + 1, 20);
                graphics.setColor(textColor);
                GameUtils.drawString(graphics, text, left + 1, top + 1, 20);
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
        graphics.setColor(fontColor);
        // The clip stays on the label's box after returning, so later drawing must set its own
        // clip.
        graphics.setClip(left, bottom, font.stringWidth(s), font.getHeight());
        graphics.drawString(s, left, bottom, 20);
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
        // barWidth must be set before this call because it is the clip width. The layout's
        // getWidth value is used as the clip height.
        graphics.setClip(x, y, barWidth, textLayout.getWidth());
        graphics.setColor(textColor);
        textLayout.paintAligned(graphics, style, x, y, align);
    }

    private static void drawWidgetScrolled(TextLayout textLayout, int firstVisibleLineNum, int x, int y, int width, int height, int textColor) {
        graphics.setClip(x, y, width, height + 1);
        graphics.setColor(textColor);
        // Content shifts up one line height plus 3 per skipped line. With a 12-pixel font and
        // firstVisibleLineNum 2 that is 30 pixels.
        textLayout.paintRegion(graphics, 1, x, y - (font.getHeight() + 3) * firstVisibleLineNum, x, y, width, height + 2);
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
            if (unit.screenX == GameMap.tileToPixel(speed) && unit.screenY == GameMap.tileToPixelCenter(startTile)) {
                unit.flag = 1;
            } else {
                GameMap.updateTileIndex(unit, speed, startTile, 16);
                // If the path comes back empty, nothing moves and the next call tries again.
                if (unit.buffs == null || unit.buffs.getSize() == 0)
                    return;
                unit.bonusStats = (int[]) unit.buffs.get(unit.buffs.getSize() - 1);
                unit.turnCounter = GameMap.tileToPixel(unit.bonusStats[0]);
                unit.gaugeCounter = GameMap.tileToPixelCenter(unit.bonusStats[1]);
            }
        } else if (unit.screenX == unit.turnCounter && unit.screenY == unit.gaugeCounter) {
            if (unit.buffs != null && unit.buffs.getSize() > 0)
                unit.buffs.removeAt(unit.buffs.getSize() - 1);
            if (unit.buffs != null && unit.buffs.getSize() > 0) {
                unit.bonusStats = (int[]) unit.buffs.get(unit.buffs.getSize() - 1);
                unit.turnCounter = GameMap.tileToPixel(unit.bonusStats[0]);
                unit.gaugeCounter = GameMap.tileToPixelCenter(unit.bonusStats[1]);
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
        unit.stepIndex = 0;
        // speed must be non-zero. Integer division truncates, so a distance of 50 at speed 4 gives
        // 12 steps.
        unit.totalSteps = GameUtils.approxDistance(unit.hp, unit.mp, unit.attack, unit.defense) / speed;
        unit.moveMode = moveMode;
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
        if (closeButtonImage == null) closeButtonImage = GameUtils.loadImage("/title_button2.png");
        GameUtils.drawImageClipped(graphics, closeButtonImage, y + 0, top + 0, 0, 0, 17, 14);
    }

    // Draws the shadow sprite and, unless pressed, the sprite on top of it
    private static void drawMenuItem(Graphics graphics, int rightMargin, int y, int index, boolean isLast) {
        // slotSheetFirst and slotSheetSecond come from uiImage and slotRects; every other index
        // comes from uiImage2 and iconRects. The shadow uses row index + 1, offset one pixel right
        // and down, so that row must exist.
        if (index != SpriteIds.slotSheetFirst && index != SpriteIds.slotSheetSecond) {
            GameUtils.drawSpriteRect(graphics, uiImage2, rightMargin + 1, y + 1, iconRects[index + 1]);
            if (!isLast)
                GameUtils.drawSpriteRect(graphics, uiImage2, rightMargin, y, iconRects[index]);
        } else {
            GameUtils.drawSpriteRect(graphics, uiImage, rightMargin + 1, y + 1, slotRects[index + 1]);
            if (!isLast)
                GameUtils.drawSpriteRect(graphics, uiImage, rightMargin, y, slotRects[index]);
        }
    }

    public static void drawImage(Image image, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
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
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }
}
