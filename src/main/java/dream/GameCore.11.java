package dream;

import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.PngImage;
import com.game.world.GameMap;
import com.game.world.Monster;
import com.game.script.ScriptExecutor;
import com.game.script.TalkScreen;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;

public final class GameCore extends Canvas implements Runnable {
    /*
     * 全局有关设定
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /**
     * The box always starts at x 0 and spans the full WIDTH; the x and width arguments are not
     * read. The gradient bar is inset 7 px on each side, giving 240 - 14 = 226 px.
     */
    public final void drawCaption(int x, int y, int width, int height, int[] temp, String caption) {
        this.drawInsetBox(0, y, WIDTH, height, temp);
        if (caption != null) {
            GameUtils.drawGradientLine(screenGraphics, 0xFE881D, 0xFFF58F, 7, y + 6, (WIDTH - 14), (WIDTH - 14),
                    font.getHeight() + 3, true);
            screenGraphics.setColor(0xFFFFFF);
            String temp1 = "";
            for (int i = 0; i < caption.length(); i++) {
                // This rebuilds the caption one character at a time; the result has the same
                // characters as caption.
                temp1 = new StringBuffer().append(temp1).append(caption.charAt(i)).append("").toString();
            }
            // 错开一个像素画两遍，形成粗体效果
            GameUtils.drawTextBox(screenGraphics, new StringBuffer().append("[ ").append(temp1).append(" ]").toString(), 15,
                    y + 8, 20);
            GameUtils.drawTextBox(screenGraphics, new StringBuffer().append("[ ").append(temp1).append(" ]").toString(), 16,
                    y + 8, 20);
        }
        this.drawCorners(0, y, WIDTH, height);
    }

    public final void drawText(int x, int y, String text, int phase) {
        drawOutlinedText(x, y, text, phase, 0x692216, 0xFFFFFF);
    }

    /**
     * 关键字填充
     *
     * @param index     背包物品的编号
     */
    public final void setEntryData(int index, String name, int[][][] frameData) {
        // The argument is an item number, and findEntryIndex turns it into a position in entries.
        index = this.findEntryIndex(index);
        ((Monster) this.entries.get(index)).displayName = name;
        ((Monster) this.entries.get(index)).frames = frameData;
    }

    /**
     * 转场渐变动画
     */
    public final boolean updateFade() {
        drawBox(0, 0, WIDTH, HEIGHT, 0xFFFFFF);  // 白色底纹
        GameUtils.drawImage(screenGraphics, overlayImage, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2);
        if (chargeBusy) {
            // The small face is placed relative to the large face's size, 35 px right and 33 px
            // down from its corner.
            GameUtils.drawImage(screenGraphics, iconSheet, (WIDTH - overlayImage.getWidth()) / 2 + 35, (HEIGHT - overlayImage.getHeight()) / 2 + 33);
        }
        switch (this.cardSpacing) {
            case 0:
                this.rowsVisible++;
                // Overlay alpha falls as rowsVisible rises. With chargeDelay 100, phase 0 ends
                // at counter 70, where alpha is 255 - 70*255/100 = 77.
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2, overlayImage.getWidth(), overlayImage.getHeight(), 0xFFFFFF, (255 - (this.rowsVisible * 255) / this.chargeDelay));
                if (this.rowsVisible >= 25) {
                    chargeBusy = true;
                }
                if (this.rowsVisible >= this.chargeDelay - 30) {
                    this.cardSpacing++;
                }
                break;
            case 1:
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2, overlayImage.getWidth(), overlayImage.getHeight(), 0xFFFFFF, (255 - (this.rowsVisible * 255) / chargeDelay));
                // The post-increment means the phase advances on the (chargeRetries + 2)th frame of
                // phase 1, since selectedOption starts at 0.
                if (this.selectedOption++ > this.chargeRetries) {
                    this.cardSpacing++;
                }
                break;
            case 2:
                // Counting back to zero returns alpha to 255, so the face is covered again before
                // the images are released.
                this.rowsVisible--;
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2, overlayImage.getWidth(), overlayImage.getHeight(), 0xFFFFFF, (255 - (this.rowsVisible * 255) / chargeDelay));
                if (this.rowsVisible <= 0) {
                    this.cardSpacing = 0;
                    chargeBusy = false;
                    overlayImage = null;
                    iconSheet = null;
                    talkScreen.setMapTint(-1);
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    public final boolean isOnTile() {
        // Pixel positions are divided into 16-px tiles before the map lookup.
        return gameMap.isWalkable(player.screenX / 16, player.screenY / 16);
    }

    // 键盘上下左右
    public final void handleInput2() {
        if (!showing) {
            if (dialogState == 0) {
                // Up and down are tested as separate ifs, so both may act in one frame. Left,
                // right, confirm and back are chained to the down test and are checked only when
                // down is not pressed.
                if ((counterB & 0x404) != 0) {  // 上键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    visibleItems.scratch3--;
                    if (visibleItems.scratch3 < 0) {
                        // Wrapping to the last item scrolls so that it sits on the bottom row of a
                        // window of itemsPerPage rows. For example, 10 items and 4 rows give
                        // scratch3 9 and tabOffset 6.
                        visibleItems.scratch3 = visibleItems.getSize() - 1;
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                        if (tabOffset < 0) {
                            tabOffset = 0;
                        }
                    }
                    if (visibleItems.scratch3 < tabOffset) {
                        tabOffset = visibleItems.scratch3;
                    }
                    // selectedItem is the row inside the visible window, not the list index.
                    selectedItem = visibleItems.scratch3 - tabOffset;
                    setState2(2);
                }
                if ((counterB & 0x4100) != 0) {  // 下键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    visibleItems.scratch3++;
                    if (visibleItems.scratch3 > visibleItems.getSize() - 1) {
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                    }
                    if (visibleItems.scratch3 > tabOffset + itemsPerPage - 1) {
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                    }
                    selectedItem = visibleItems.scratch3 - tabOffset;
                    setState2(2);
                } else if (keyInput.isPressed(32784)) {  // 左键
                    resetTimer();
                    dirty = true;
                    changed = true;

                    int prevTab = viewY;
                    // This skips disabled tabs among the three. At least one of
                    // optionFlags[0..2] must be true, or the loop never exits.
                    do {
                        viewY--;
                        if (viewY < 0) {
                            viewY = 2;
                        }
                    } while (!this.optionFlags[viewY]);

                    // The list is refiltered and the cursor reset only when the tab actually
                    // changed.
                    if (prevTab != viewY) {
                        selectedItem = 0;
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                        visibleItems = filterItems(this.viewY, scriptExecutor.shop);
                    }

                } else if (keyInput.isPressed(65600)) {  // 向右箭头
                    resetTimer();
                    dirty = true;
                    changed = true;
                    int tempTab = this.viewY;
                    do {
                        viewY++;
                        if (viewY > 2) {
                            viewY = 0;
                        }
                    } while (!this.optionFlags[viewY]);
                    if (tempTab != viewY) {
                        this.selectedItem = 0;
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                        visibleItems = filterItems(viewY, scriptExecutor.shop);
                    }
                } else if ((counterB & 0x21020) != 0) {  // 确认
                    resetTimer();
                    System.out.println("nowDepth==0 + ringht key");
                    dirty = true;
                    dialogState++;
                    setState2(3);
                } else if ((counterB & 0x40000) != 0) {  // 返回
                    resetTimer();
                    System.out.println("nowDepth==0 + left key");
                    dirty = true;
                    markFlagB(dialogState);
                    scriptExecutor.phase = 2;
                    this.selectedItem = 0;
                    visibleItems.scratch3 = 0;
                    this.viewY = 0;
                    setState2(3);
                }
            } else if (dialogState == 1) {
                if (!this.refreshPending) {
                    if ((counterB & 0x40000) != 0) {  // 返回
                        System.out.println("nowDepth==1 + left key");
                        markFlagB(dialogState);
                        activeFocus = 2;
                        setState2(3);
                    } else if ((counterB & 0x21020) != 0) {  // 确认
                        markFlagA(dialogState);
                        this.showing = true;
                        chargeIndex = 4;
                        setState(gameState);
                        setState2(3);
                    }
                } else {
                    // In this branch hoveredIndex is a quantity meant to stay in 1..99. Up and down
                    // move by 10, wrapping modulo 100, then step back by 10 until scaleCost fits
                    // the gold. For example, 95 + 10 gives 5.
                    if ((counterB & 0x404) != 0) {  // 上键
                        resetTimer();
                        this.hoveredIndex += 10;
                        if (this.hoveredIndex > 99) {
                            this.hoveredIndex -= 100;
                        }
                        while (getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                            this.hoveredIndex -= 10;
                        }
                        // Zero is not a valid quantity, so it becomes 1.
                        if (this.hoveredIndex == 0) {
                            this.hoveredIndex = 1;
                        }
                        setState2(2);
                    } else if ((counterB & 0x4100) != 0) {  // 下键
                        resetTimer();
                        this.hoveredIndex -= 10;
                        if (this.hoveredIndex < 0) {
                            this.hoveredIndex += 100;
                        }
                        while (getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                            this.hoveredIndex -= 10;
                        }
                        if (this.hoveredIndex == 0) {
                            this.hoveredIndex = 1;
                        }
                        setState2(2);
                    } else if ((counterB & 0x810) != 0) {  // 方向键左
                        this.hoveredIndex--;
                        // Going below 1 wraps to 99 and then walks down to the largest quantity
                        // the gold covers.
                        if (this.hoveredIndex <= 0) {
                            this.hoveredIndex = 99;
                            while (getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                                this.hoveredIndex--;
                            }
                        }
                        setState2(2);
                    } else if ((counterB & 0x2040) != 0) {  // 方向键右
                        this.hoveredIndex++;
                        // Going past 99, or to a quantity that costs more than the gold, wraps
                        // back to 1.
                        if (this.hoveredIndex > 99 || getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                            this.hoveredIndex = 1;
                        }
                        keyInput.reset();
                        setState2(2);
                    } else if ((counterB & 0x40000) != 0) {  // 返回
                        markFlagB(dialogState);
                        this.activeFocus = 2;
                        setState2(3);
                    } else if ((counterB & 0x21020) != 0) {  // 实现购买、更改record然后复位
                        markFlagA(dialogState);
                        System.out.println("p2");
                        // The cost is deducted before the purchased quantity is granted, and both
                        // use the same dialogWidth and hoveredIndex.
                        reduceItemCount(-1, scaleCost(dialogWidth, hoveredIndex));
                        addPoints(dialogWidth, hoveredIndex);
                        activeFocus = 2;
                        setState2(3);
                    }
                }
            }
            // The key state is cleared every frame, so one press moves the cursor only one step.
            keyInput.reset();
        }
    }

    public final void resetLastAction() {
        this.viewMode = 0;
    }

    public final void loadResources() throws IOException {
        this.selectedItem = 0;
        faceFrame = 0;
        this.busy = true;
        // The shared images are loaded only once and kept across calls. ui_2 is loaded, with one
        // colour replaced, only when gameState is 2.
        if (iconSheet == null) {
            iconSheet = GameUtils.loadImage("/face/face_mini.png");
        }
        if (titleImage == null) {
            titleImage = GameUtils.loadImage("/UI/ui_1.png");
        }
        if (gameState == 2) {
            imageLoader = new PngImage("/UI/ui_2.png", (byte) 1);
            imageLoader.replaceColors(new int[]{0x92494C}, new int[]{0x869E});
            backgroundImage = imageLoader.toImage();
        }
    }

    public final void initScreen() {
        overlayImage = GameUtils.loadImage("/face/004.png");
        iconSheet = GameUtils.loadImage("/face/weixiao.png");
        cardSpacing = 0;
        rowsVisible = 0;
        selectedOption = 0;
        chargeBusy = false;
    }

    public final void startTransition(int delay, int finalDuration, int wait, boolean active) {
        initTransition(32, delay, finalDuration, wait);
        inLevel = active;
    }

    /**
     * 临时朝向目标
     */
    public final void faceTarget(BattleUnit actor) {
        actor.spriteId = 12;
        // When the player is within 16 px horizontally, vertical facing wins: 3 when the player is
        // above, 0 otherwise. Otherwise the value is 1 when the player is to the left and 2 when
        // to the right.
        if (Math.abs(this.player.screenX - actor.screenX) < 16) {
            if (this.player.screenY < actor.screenY) {
                actor.cooldown = 3;
            } else {
                actor.cooldown = 0;
            }
        } else {
            if (this.player.screenX < actor.screenX) {
                actor.cooldown = 1;
            } else {
                actor.cooldown = 2;
            }
        }
    }
}
