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
import com.game.ui.Font;
import com.game.ui.GameCanvas;
import com.game.ui.Graphics;
import com.game.ui.Image;
import java.io.IOException;

public final class GameCore extends GameCanvas implements Runnable {
    /*
     * 全局有关设定
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    public static Graphics graphics;
    private static Image uiImage;
    private static PngImage imageLoader;
    private static Image faceImage;
    public static Image faceImage2;
    public static Image uiImage2;
    public static GameMap battleMap;
    public static KeyInput keyInput;
    private static boolean inLevel;
    private int fadePhase;  // 渐变阶段，0~2
    private int fadeCounter2;
    private static int faceFrame;
    private int hoverItemId;
    private int levelNumber;
    public int lastAction;
    private int waitCounter;
    private int fadeDuration;  // 渐变时长
    private int waitLimit;  // fadePhase==1 阶段的时长
    private boolean showPortrait;
    public Hero player;
    public int scrollOffset;
    public int selectedOption;
    public boolean exitRequested2;
    private boolean busy;


    /*
     * 背包操作
     */
    public int activeTab;
    public boolean[] optionEnabled;
    private int selectedItem;
    private int dialogState;

    public static ScriptExecutor dialogPanel;
    public static TalkScreen battleState;

    public static Font font = Font.getFont(0, 0, 8);
    public static int currentMusic;
    public static int effectType;
    private static int counterB;


    public ObjectList entries;
    public boolean dirty;
    public boolean changed;


    /**
     * The box always starts at x 0 and spans the full WIDTH; the x and width arguments are not
     * read. The gradient bar is inset 7 px on each side, giving 240 - 14 = 226 px.
     */
    public final void drawCaption(int x, int y, int width, int height, int[] temp, String caption) {
        this.drawInsetBox(0, y, WIDTH, height, temp);
        if (caption != null) {
            GameUtils.drawGradientLine(graphics, 0xFE881D, 0xFFF58F, 7, y + 6, (WIDTH - 14), (WIDTH - 14),
                    font.getHeight() + 3, true);
            graphics.setColor(0xFFFFFF);
            String temp1 = "";
            for (int i = 0; i < caption.length(); i++) {
                // This rebuilds the caption one character at a time; the result has the same
                // characters as caption.
                temp1 = new StringBuffer().append(temp1).append(caption.charAt(i)).append("").toString();
            }
            // 错开一个像素画两遍，形成粗体效果
            GameUtils.drawTextBox(graphics, new StringBuffer().append("[ ").append(temp1).append(" ]").toString(), 15,
                    y + 8, 20);
            GameUtils.drawTextBox(graphics, new StringBuffer().append("[ ").append(temp1).append(" ]").toString(), 16,
                    y + 8, 20);
        }
        this.drawCorners(0, y, WIDTH, height);
    }

    public final void drawText(int x, int y, String text, int phase) {
        drawStyledText(x, y, text, phase, 0x692216, 0xFFFFFF);
    }

    /**
     * 关键字填充
     *
     * @param index     背包物品的编号
     */
    public final void setEntryData(int index, String name, int[][][] frameData) {
        // The argument is an item number, and indexOfItem turns it into a position in entries.
        index = this.indexOfItem(index);
        ((Monster) this.entries.get(index)).displayName = name;
        ((Monster) this.entries.get(index)).frames = frameData;
    }

    private int dialogPhase;

    public ObjectList cachedItems;
    private boolean canBuy;

    /**
     * 转场渐变动画
     */
    public final boolean updateFade() {
        drawBox(0, 0, WIDTH, HEIGHT, 0xFFFFFF);  // 白色底纹
        GameUtils.drawImage(graphics, faceImage, (WIDTH - faceImage.getWidth()) / 2, (HEIGHT - faceImage.getHeight()) / 2);
        if (showPortrait) {
            // The small face is placed relative to the large face's size, 35 px right and 33 px
            // down from its corner.
            GameUtils.drawImage(graphics, faceImage2, (WIDTH - faceImage.getWidth()) / 2 + 35, (HEIGHT - faceImage.getHeight()) / 2 + 33);
        }
        switch (this.fadePhase) {
            case 0:
                this.fadeCounter2++;
                // Overlay alpha falls as fadeCounter2 rises. With fadeDuration 100, phase 0 ends
                // at counter 70, where alpha is 255 - 70*255/100 = 77.
                GameUtils.fillRectAlpha(graphics, (WIDTH - faceImage.getWidth()) / 2, (HEIGHT - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 0xFFFFFF, (255 - (this.fadeCounter2 * 255) / this.fadeDuration));
                if (this.fadeCounter2 >= 25) {
                    showPortrait = true;
                }
                if (this.fadeCounter2 >= this.fadeDuration - 30) {
                    this.fadePhase++;
                }
                break;
            case 1:
                GameUtils.fillRectAlpha(graphics, (WIDTH - faceImage.getWidth()) / 2, (HEIGHT - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 0xFFFFFF, (255 - (this.fadeCounter2 * 255) / fadeDuration));
                // The post-increment means the phase advances on the (waitLimit + 2)th frame of
                // phase 1, since waitCounter starts at 0.
                if (this.waitCounter++ > this.waitLimit) {
                    this.fadePhase++;
                }
                break;
            case 2:
                // Counting back to zero returns alpha to 255, so the face is covered again before
                // the images are released.
                this.fadeCounter2--;
                GameUtils.fillRectAlpha(graphics, (WIDTH - faceImage.getWidth()) / 2, (HEIGHT - faceImage.getHeight()) / 2, faceImage.getWidth(), faceImage.getHeight(), 0xFFFFFF, (255 - (this.fadeCounter2 * 255) / fadeDuration));
                if (this.fadeCounter2 <= 0) {
                    this.fadePhase = 0;
                    showPortrait = false;
                    faceImage = null;
                    faceImage2 = null;
                    battleState.setMapTint(-1);
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    public final boolean isOnTile() {
        // Pixel positions are divided into 16-px tiles before the map lookup.
        return battleMap.isWalkable(player.screenX / 16, player.screenY / 16);
    }

    // 键盘上下左右
    public final void handleInput2() {
        if (!exitRequested2) {
            if (dialogState == 0) {
                // Up and down are tested as separate ifs, so both may act in one frame. Left,
                // right, confirm and back are chained to the down test and are checked only when
                // down is not pressed.
                if ((counterB & 0x404) != 0) {  // 上键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    cachedItems.scratch3--;
                    if (cachedItems.scratch3 < 0) {
                        // Wrapping to the last item scrolls so that it sits on the bottom row of a
                        // window of selectedOption rows. For example, 10 items and 4 rows give
                        // scratch3 9 and scrollOffset 6.
                        cachedItems.scratch3 = cachedItems.getSize() - 1;
                        scrollOffset = cachedItems.scratch3 - selectedOption + 1;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                    if (cachedItems.scratch3 < scrollOffset) {
                        scrollOffset = cachedItems.scratch3;
                    }
                    // selectedItem is the row inside the visible window, not the list index.
                    selectedItem = cachedItems.scratch3 - scrollOffset;
                    setState2(2);
                }
                if ((counterB & 0x4100) != 0) {  // 下键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    cachedItems.scratch3++;
                    if (cachedItems.scratch3 > cachedItems.getSize() - 1) {
                        cachedItems.scratch3 = 0;
                        scrollOffset = 0;
                    }
                    if (cachedItems.scratch3 > scrollOffset + selectedOption - 1) {
                        scrollOffset = cachedItems.scratch3 - selectedOption + 1;
                    }
                    selectedItem = cachedItems.scratch3 - scrollOffset;
                    setState2(2);
                } else if (keyInput.isPressed(32784)) {  // 左键
                    resetTimer();
                    dirty = true;
                    changed = true;

                    int prevTab = activeTab;
                    // This skips disabled tabs among the three. At least one of
                    // optionEnabled[0..2] must be true, or the loop never exits.
                    do {
                        activeTab--;
                        if (activeTab < 0) {
                            activeTab = 2;
                        }
                    } while (!this.optionEnabled[activeTab]);

                    // The list is refiltered and the cursor reset only when the tab actually
                    // changed.
                    if (prevTab != activeTab) {
                        selectedItem = 0;
                        cachedItems.scratch3 = 0;
                        scrollOffset = 0;
                        cachedItems = filterItems(this.activeTab, dialogPanel.shop);
                    }

                } else if (keyInput.isPressed(65600)) {  // 向右箭头
                    resetTimer();
                    dirty = true;
                    changed = true;
                    int tempTab = this.activeTab;
                    do {
                        activeTab++;
                        if (activeTab > 2) {
                            activeTab = 0;
                        }
                    } while (!this.optionEnabled[activeTab]);
                    if (tempTab != activeTab) {
                        this.selectedItem = 0;
                        cachedItems.scratch3 = 0;
                        scrollOffset = 0;
                        cachedItems = filterItems(activeTab, dialogPanel.shop);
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
                    cancelStage(dialogState);
                    dialogPanel.phase = 2;
                    this.selectedItem = 0;
                    cachedItems.scratch3 = 0;
                    this.activeTab = 0;
                    setState2(3);
                }
            } else if (dialogState == 1) {
                if (!this.canBuy) {
                    if ((counterB & 0x40000) != 0) {  // 返回
                        System.out.println("nowDepth==1 + left key");
                        cancelStage(dialogState);
                        dialogPhase = 2;
                        setState2(3);
                    } else if ((counterB & 0x21020) != 0) {  // 确认
                        confirmStage(dialogState);
                        this.exitRequested2 = true;
                        effectType = 4;
                        setState(currentMusic);
                        setState2(3);
                    }
                } else {
                    // In this branch levelNumber is a quantity meant to stay in 1..99. Up and down
                    // move by 10, wrapping modulo 100, then step back by 10 until scaleCost fits
                    // the gold. For example, 95 + 10 gives 5.
                    if ((counterB & 0x404) != 0) {  // 上键
                        resetTimer();
                        this.levelNumber += 10;
                        if (this.levelNumber > 99) {
                            this.levelNumber -= 100;
                        }
                        while (getGoldAmount() < scaleCost(hoverItemId, levelNumber)) {
                            this.levelNumber -= 10;
                        }
                        // Zero is not a valid quantity, so it becomes 1.
                        if (this.levelNumber == 0) {
                            this.levelNumber = 1;
                        }
                        setState2(2);
                    } else if ((counterB & 0x4100) != 0) {  // 下键
                        resetTimer();
                        this.levelNumber -= 10;
                        if (this.levelNumber < 0) {
                            this.levelNumber += 100;
                        }
                        while (getGoldAmount() < scaleCost(hoverItemId, levelNumber)) {
                            this.levelNumber -= 10;
                        }
                        if (this.levelNumber == 0) {
                            this.levelNumber = 1;
                        }
                        setState2(2);
                    } else if ((counterB & 0x810) != 0) {  // 方向键左
                        this.levelNumber--;
                        // Going below 1 wraps to 99 and then walks down to the largest quantity
                        // the gold covers.
                        if (this.levelNumber <= 0) {
                            this.levelNumber = 99;
                            while (getGoldAmount() < scaleCost(hoverItemId, levelNumber)) {
                                this.levelNumber--;
                            }
                        }
                        setState2(2);
                    } else if ((counterB & 0x2040) != 0) {  // 方向键右
                        this.levelNumber++;
                        // Going past 99, or to a quantity that costs more than the gold, wraps
                        // back to 1.
                        if (this.levelNumber > 99 || getGoldAmount() < scaleCost(hoverItemId, levelNumber)) {
                            this.levelNumber = 1;
                        }
                        keyInput.reset();
                        setState2(2);
                    } else if ((counterB & 0x40000) != 0) {  // 返回
                        cancelStage(dialogState);
                        this.dialogPhase = 2;
                        setState2(3);
                    } else if ((counterB & 0x21020) != 0) {  // 实现购买、更改record然后复位
                        confirmStage(dialogState);
                        System.out.println("p2");
                        // The cost is deducted before the purchased quantity is granted, and both
                        // use the same hoverItemId and levelNumber.
                        reduceItemCount(-1, scaleCost(hoverItemId, levelNumber));
                        addPoints(hoverItemId, levelNumber);
                        dialogPhase = 2;
                        setState2(3);
                    }
                }
            }
            // The key state is cleared every frame, so one press moves the cursor only one step.
            keyInput.reset();
        }
    }

    public final void resetLastAction() {
        this.lastAction = 0;
    }

    public final void loadResources() throws IOException {
        this.selectedItem = 0;
        faceFrame = 0;
        this.busy = true;
        // The shared images are loaded only once and kept across calls. ui_2 is loaded, with one
        // colour replaced, only when currentMusic is 2.
        if (faceImage2 == null) {
            faceImage2 = GameUtils.loadImage("/face/face_mini.png");
        }
        if (uiImage2 == null) {
            uiImage2 = GameUtils.loadImage("/UI/ui_1.png");
        }
        if (currentMusic == 2) {
            imageLoader = new PngImage("/UI/ui_2.png", (byte) 1);
            imageLoader.replaceColors(new int[]{0x92494C}, new int[]{0x869E});
            uiImage = imageLoader.toImage();
        }
    }

    public final void initScreen() {
        faceImage = GameUtils.loadImage("/face/004.png");
        faceImage2 = GameUtils.loadImage("/face/weixiao.png");
        fadePhase = 0;
        fadeCounter2 = 0;
        waitCounter = 0;
        showPortrait = false;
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
