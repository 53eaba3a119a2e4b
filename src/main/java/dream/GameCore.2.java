package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.engine.gfx.BaseCanvas;
import com.game.engine.gfx.FontMetrics;
import com.game.engine.gfx.Graphics;
import com.game.engine.gfx.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.PngImage;
import com.a.a.image.TextLayout;
import com.game.script.CommandRunner;
import com.game.script.ScriptEngine;
import com.game.script.ScriptExecutor;
import com.game.script.TalkScreen;
import com.game.engine.storage.SaveStore;
import com.game.world.GameMap;
import com.game.world.Monster;
import java.io.IOException;

public final class GameCore extends BaseCanvas implements Runnable {
    public static Graphics graphics;
    private static Image uiImage;
    private static PngImage imageLoader;
    public static AttributeTable dataTable;
    public static ObjectList bagItems;
    public static GameMap battleMap;
    public static KeyInput keyInput;
    public static TextLayout textBox;
    private static boolean inLevel;
    public static ScriptEngine gameData;
    public static ScriptExecutor dialogPanel;
    public static CommandRunner sceneManager;
    public static TalkScreen battleState;
    public static boolean ready;
    public static String currentScript;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static int cooldown;
    private static byte[] chargeData;
    public static FontMetrics font = FontMetrics.create(0, 0, 8);
    public static int xIndex = 2;
    public static int offsetY = 12;
    public static int offsetX = 14;
    public static int frameIndex = 4;
    public static int BAR_ROW = 19;
    private static int barSprite = 30;
    public static int panelWidth = 176;
    public static int panelHeight = 208;
    public static int state;
    private static String[] chargeNames;
    private static String[] chargeCodes;
    public static int effectType;
    private static String chargePrefix;
    private static String chargeMiddle;
    private static String chargeSuffix;
    private Image listPanel;
    private Image titleBuffer;
    public Hero player;
    public BattleUnit cursor;
    public ObjectList elementList;
    private long startTime;
    private byte fadeLevel;
    private boolean busy;
    private boolean canLoad;
    public boolean battleActive;
    public boolean hasSaveData;
    public int stage;
    private boolean loadingStarted;
    private int textHeight;
    private Image cardPanel;
    private Image bannerImage;
    private Image footerPanel;
    private Image buttonImage;
    private Image arrowImage;
    private int introFrame;
    private ObjectList cardSelector;
    private Image cachedPic;
    private String helpTitle;
    public boolean allowSkip;
    public boolean exitRequested2;
    private int fadeCounter;
    private int fadeState;
    private int helpScroll;
    private int helpVisibleRows;
    private int helpTotalRows;
    private byte[][] chargeTable;
    public int activeTab;
    public String playerName = defaultMapPath;
    public String mapName = defaultMapPath;
    private boolean musicEnabled;
    private int subIndex;
    private int[][] cardStats;
    public int fadeLevel2;
    private int fadeHeight;
    private int fadeMax;
    private int savedMapX;
    private int hoveredIndex;

    /**
     * Each entry owns four bytes of chargeData starting at index * 4; byte 0 picks whether byte 1
     * is a day limit or a simple on/off value.
     */
    public static boolean isChargeValid(int index) {
        byte[] recordData = null;
        boolean valid;
        if (chargeData[index << 2] == 0) {
            try {
                recordData = SaveStore.open("GTSCharge", true).readRecord(2);
            } catch (Exception e) {
            }
            // Record 2 holds a day number; the entry stays valid while fewer days than its limit
            // have passed since then (a limit of -1 never runs out).
            int high = ((recordData[0] << 24) & 0x7F000000) + ((recordData[1] << 16) & 0x00FF0000)
                    + ((recordData[2] << 8) & 0x0000FF00);
            // The four record bytes form a big-endian day number with the top bit masked off, e.g.
            // bytes 0, 0, 0x4A, 0x10 give 0x4A10 = 18960.
            int total = ((recordData[3]) & 0x000000FF) + high;
            // A stored 0xFF reads back as -1, so it is compared through the same byte cast.
            if (chargeData[(index << 2) + 1] == (byte) 0xFF) {
                valid = true;
            } else {
                // Milliseconds divided down to whole days since the epoch; with a stored day of
                // 18960 and today 18965, a limit of 6 is still valid and a limit of 5 is not.
                valid = (int) (System.currentTimeMillis() / 1000L / 60L / 60L / 24L)
                        - total < chargeData[(index << 2) + 1];
            }
        } else {
            // In this mode byte 1 is a flag: any nonzero value counts as valid.
            valid = chargeData[(index << 2) + 1] != 0;
        }
        return valid;
    }

    private void initSound() {
        sceneManager = new CommandRunner();
        battleState = new TalkScreen(this);
        sceneManager.setTarget(battleState);
        gameData = new ScriptEngine(3);
        dialogPanel = new ScriptExecutor(this);
        gameData.setHandler(dialogPanel);
    }

    private boolean consumeCharge(int index) {
        // The message is built from the fixed parts around the name picked by column 0 of the
        // entry's chargeTable row and the entry's own code.
        String sms = chargePrefix + "076" + chargeMiddle + chargeNames[chargeTable[index][0]] + chargeCodes[index]
                + chargeSuffix + "00000";
        boolean ok = false;
        // Bookkeeping only happens after sendSms reports success; a failed send leaves chargeData
        // untouched and returns false.
        if (sendSms(sms, "1060000000")) {
            chargeData[(index << 2) + 3]--;
            // Byte 3 counts sends still needed; once it reaches zero or below, column 1 of the
            // table either sets byte 1 to 0xFF or is added to it.
            if (chargeData[(index << 2) + 3] <= 0) {
                if (chargeTable[index][1] == (byte) 0xFF) {
                    chargeData[(index << 2) + 1] = chargeTable[index][1];
                } else {
                    chargeData[(index << 2) + 1] += chargeTable[index][1];
                }
            }
            try {
                // The whole array is rewritten to record 1; a failed write is ignored, so the
                // in-memory change and the true result stand.
                SaveStore.open("GTSCharge", true).writeRecord(1, chargeData, 0, chargeData.length);
            } catch (Exception e) {
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Same counter and grant rules as consumeCharge, but without sending a message.
     */
    private void decrementCharge(int index) {
        chargeData[(index << 2) + 3]--;
        if (chargeData[(index << 2) + 3] <= 0) {
            if (chargeTable[index][1] == (byte) 0xFF) {
                chargeData[(index << 2) + 1] = chargeTable[index][1];
            } else {
                chargeData[(index << 2) + 1] += chargeTable[index][1];
            }
        }
        try {
            SaveStore.open("GTSCharge", true).writeRecord(1, chargeData, 0, chargeData.length);
        } catch (Exception e) {
        }
    }

    // Maps a key code to its bit in the key state mask.
    private static int keyToBit(int code) {
        // Unknown key codes map to 0, so they never match any mask passed to isPressed.
        int bit = 0;
        switch (code) {
            // Each negative code and its positive twin share one bit, so either form of the key
            // sets the same flag.
            case -7:
            case 7:
                bit = 262144;
                break;
            case -6:
            case 6:
                bit = 131072;
                break;
            case -5:
            case 5:
                bit = 4096;
                break;
            case -4:
            case 4:
                bit = 8192;
                break;
            case -3:
            case 3:
                bit = 2048;
                break;
            case -2:
            case 2:
                bit = 16384;
                break;
            case -1:
            case 1:
                bit = 1024;
                break;
            case '#':
                bit = 65536;
                break;
            case '*':
                bit = 32768;
                break;
            // The digit characters take the low bits 1 through 512, in order.
            case '0':
                bit = 1;
                break;
            case '1':
                bit = 2;
                break;
            case '2':
                bit = 4;
                break;
            case '3':
                bit = 8;
                break;
            case '4':
                bit = 16;
                break;
            case '5':
                bit = 32;
                break;
            case '6':
                bit = 64;
                break;
            case '7':
                bit = 128;
                break;
            case '8':
                bit = 256;
                break;
            case '9':
                bit = 512;
                break;
            default:
                break;
        }
        return bit;
    }

    private void drawDownloadScreen() {
        graphics.setClip(0, 0, 240, 320);
        // Up to here the clip covers the full 240 x 320 screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 300, 20);
        graphics.drawString("\u8fd4\u56de", 240 - 35, 300, 20);
        if (cachedPic != null) {
            graphics.drawImage(cachedPic, 120 - (cachedPic.getWidth() >> 1), 2, 20);
        }
        drawPanel(30, 43, 180, 240, 0xA6BB, false);
        drawPanel(32, 45, 176, 236, 0xA8F1F7, true);
        drawTitleButton(graphics, 35, 270 + 18);
        drawTitleButton2(graphics, 190, 270 + 18);
        drawShadowText(120, font.getHeight() / 2 + 30 + 18, helpTitle, 0x34AEC9, 0xFFFFFF);
        drawWidgetScrolled(textBox, helpScroll, 35, font.getHeight() + 30 + 18, 170, 220 - font.getHeight() + 2,
                0x34AEC9);
        drawBar(helpScroll, helpVisibleRows, helpTotalRows, 200, font.getHeight() + 30 + 18, 3, 220 - font.getHeight(),
                0xA6BB, 0xA8F1F7);
        // 4096 is the bit for codes 5 and -5, and 8192 the bit for codes 4 and -4.
        if (keyInput.isPressed(4096)) {
            try {
                MainMidlet.instance
                        .openUrl("http://wap.gamestore.example/FriendDownload/FriendDownload" +
                                ".aspx?gameID=11&brandID=3&seriesID=52&flag=1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyInput.isPressed(8192)) {
            cachedPic = null;
            state = 2;
        } else if (keyInput.isPressed(131328)) {
            // Scrolling only happens when the text is longer than the view; with 10 rows and 4
            // visible, helpScroll runs 0..6 and a step to 7 wraps back to 0.
            if (helpVisibleRows < helpTotalRows) {
                helpScroll++;
                if (helpScroll + helpVisibleRows > helpTotalRows) {
                    helpScroll = 0;
                }
            }
        } else if (keyInput.isPressed(16388)) {
            if (helpVisibleRows < helpTotalRows) {
                helpScroll--;
                if (helpScroll < 0) {
                    helpScroll = helpTotalRows - helpVisibleRows;
                }
            }
        }
    }

    /**
     * Sets the cooldown and zeroes all three counters together, so they always start from the same
     * point.
     */
    private static void setState2(int delay) {
        cooldown = delay;
        counterA = 0;
        counterB = 0;
        counterC = 0;
    }

    private boolean isTimedOut() {
        // True once more than one second has passed since startTime.
        return System.currentTimeMillis() - startTime > 1000L;
    }

    private void drawTitle() throws IOException {
        if (!hasSaveData) {
            if (listPanel == null) {
                listPanel = GameUtils.loadImage("/title_240x320.png");
                // The same title file is also loaded through PngImage so a keepColors copy can be
                // made; the loader is dropped once toImage has produced it.
                imageLoader = new PngImage("/title_240x320.png", (byte) 1);
                imageLoader.keepColors(new int[] { 0xFEFEFE }, 0);
                titleBuffer = imageLoader.toImage();
                imageLoader = null;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            GameUtils.drawImage(graphics, titleBuffer, ((240 - titleBuffer.getWidth()) / 2), (320 - titleBuffer.getHeight()) / 2);
            // Only the top fadeLevel percent of the image is drawn, e.g. a 320-pixel-high image at
            // fadeLevel 50 shows its top 160 rows.
            GameUtils.drawImageClipped(graphics, listPanel, ((240 - listPanel.getWidth()) / 2),
                    ((320 - listPanel.getHeight()) / 2), 0, 0, listPanel.getWidth(),
                    listPanel.getHeight() * fadeLevel / 100);
        } else {
            // The text is loaded and wrapped once per visit; loadingStarted stops this from
            // repeating every frame.
            if (!loadingStarted) {
                loadingStarted = true;
                textBox.loadWithArg("/script/word.att", 7, Integer.toString(stage));
                textBox.wrapText(font, 4, 230, 320);
                textBox.setColorEnabled(false);
                textHeight = textBox.getWidth();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawWidget(textBox, 1, 0, (320 - textHeight) / 2, 4, 0xFFFFFF);
        }
        // When the fade is done, the images are released and both flags are reset, so the next
        // visit loads everything again.
        if (fadeLevel >= 100) {
            listPanel = null;
            titleBuffer = null;
            hasSaveData = false;
            loadingStarted = false;
        }
    }

    private void initMenu() {
        bannerImage = GameUtils.loadImage("/com_logo.png");
        cardPanel = GameUtils.loadImage("/screen_title.png");
        footerPanel = GameUtils.loadImage("/title_240x320.png");
        buttonImage = GameUtils.loadImage("/title_button.png");
        arrowImage = GameUtils.loadImage("/title_arrow.png");
        cardSelector = new ObjectList();
        // The selector holds the indices 0 .. cardStats.length - 1 as Integer objects.
        for (int i = 0; i < cardStats.length; i++) {
            cardSelector.add(new Integer(i));
        }
        subIndex = 0;
        introFrame = 0;
        playMusic(GameConfig.musicPaths[0]);
        update();
        savedMapX = -1;
        hoveredIndex = -1;
    }

    private void drawIntro() {
        // fadeLevel2 counts frames of the intro; frame 1 only sets up the model and music.
        fadeLevel2++;
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        if (fadeLevel2 == 1) {
            player.setScreenPos(120, 160);
            player.loadModel(2);
            player.animation.resetLayer((byte) 3);
            player.animation.setFrame(0, (byte) 3);
            playMusic("---");
            update();
        } else {
            if (fadeLevel2 < 30) {
                // (fadeLevel2 % 2) % 4 is just fadeLevel2 % 2, so the animation alternates between
                // frames 0 and 1.
                player.animation.setFrame(((fadeLevel2 % 2) % 4), (byte) 3);
            }
            if (fadeLevel2 == 30) {
                player.animation.resetLayer((byte) 3);
                player.animation.setFrame(12, (byte) 3);
            }
            if (fadeLevel2 > 30) {
                // This loop runs only past frame 30, where (fadeLevel2 - 15) / 4 is already at
                // least 4 (e.g. (31 - 15) / 4 = 4), so all four glyphs are drawn from the first
                // frame.
                for (int i = 0; i < (((((fadeLevel2 - 15) / 4) > 4) ? 4 : ((fadeLevel2 - 15) / 4))); i++) {
                    switch (i) {
                        case 0:
                            drawTextOutlined("\u6e38", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 1:
                            drawTextOutlined("\u620f", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 2:
                            drawTextOutlined("\u5931", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 3:
                            drawTextOutlined("\u8d25", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                    }
                }
            }
            player.animation.draw(graphics, 120, 160);
            battleState.isChoiceDone();
            // After frame 45 the intro hands over to state 2 and builds the menu.
            if (fadeLevel2 > 45) {
                state = 2;
                initMenu();
            }
        }
    }

    private void drawMusicPrompt() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        drawTextOutlined("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", 240 / 2, 320 / 2, 65, 0x368FB5, 0xFFFFFF);
        drawTextOutlined("\u5f00\u542f", 10, 310, 36, 0x368FB5, 0xFFFFFF);
        drawTextOutlined("\u5173\u95ed", 240 - 10, 310, 40, 0x368FB5, 0xFFFFFF);
        // Either choice moves on to the menu; only musicEnabled differs.
        if (keyInput.isPressed(4096)) {
            musicEnabled = true;
            state = 2;
            initMenu();
        } else if (keyInput.isPressed(8192)) {
            musicEnabled = false;
            state = 2;
            initMenu();
        }
    }

    private void drawMusicSettings() {
        if (cardPanel == null) {
            cardPanel = GameUtils.loadImage("/screen_title.png");
        }
        graphics.setClip(0, 0, 240, 320);
        GameUtils.drawImage(graphics, cardPanel, 0 + BattleScene.pendingCount, 0 + BattleScene.comboCounter);
        BattleScene.fillPattern(null, graphics, 0, 0, 240, 320);
        // The panel is one and a half font heights tall, e.g. 24 pixels for a 16-pixel font.
        int textHeight = font.getHeight() * 3 / 2;
        drawPanel(40, (320 - textHeight) / 2 - 15, 160, textHeight, 0xA6BB, true);
        drawPanel(120, (320 - textHeight) / 2 - 15 + 4, 72, textHeight - 8, 0xA8F1F7, false);
        drawTextOutlined("\u6e38\u620f\u97f3\u4e50", 46, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        if (musicEnabled) {
            drawTextOutlined("\u5df2\u6253\u5f00", 132, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        } else {
            drawTextOutlined("\u5df2\u5173\u95ed", 132, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        }
        drawTitleButton(graphics, 45, (320 - textHeight) / 2 + textHeight - 5);
        drawTitleButton2(graphics, 180, (320 - textHeight) / 2 + textHeight - 5);
        // 266272 = 262144 + 4096 + 32: codes 7 or 5 (or their negatives) or '5' toggle the
        // setting.
        if (keyInput.isPressed(266272)) {
            musicEnabled = !musicEnabled;
            update();
        } else if (keyInput.isPressed(8192)) {
            state = 2;
        }
    }

    private void drawGame() {
        // The map is drawn only when nothing else owns the screen: not busy, no battle, not
        // loading and no exit request.
        if (((!busy) && (!battleActive)) && (!canLoad)) {
            if (!exitRequested2) {
                if (cursor != null) {
                    battleMap.centerCameraOn(cursor);
                }
                battleMap.render(graphics);
            }
        }
        // Black bars slide in from the top and bottom, hold, then slide out again.
        switch (fadeState) {
            case 0:
                // The bar height grows as fadeHeight * fadeCounter / fadeMax, e.g. 40 * 5 / 10 =
                // 20 pixels halfway through.
                fadeCounter++;
                drawBox(0, 0, 240, fadeHeight * fadeCounter / fadeMax, 0);
                drawBox(0, 320 - fadeHeight * fadeCounter / fadeMax, 240, 320, 0);
                if (fadeCounter >= fadeMax) {
                    fadeState++;
                }
                break;
            case 1:
                drawBox(0, 0, 240, fadeHeight, 0);
                drawBox(0, 320 - fadeHeight, 240, fadeHeight, 0);
                break;
            case 2:
                fadeCounter--;
                drawBox(0, 0, 240, fadeHeight * fadeCounter / fadeMax, 0);
                drawBox(0, 320 - fadeHeight * fadeCounter / fadeMax, 240, 320, 0);
                // The bars close until the counter drops below 0; only then does the cycle reset
                // and allowSkip get set.
                if (fadeCounter < 0) {
                    fadeState = 0;
                    allowSkip = true;
                }
                break;
        }
        GameUtils.drawGradientLine(graphics, 0xFFF1B6, 0xFFCE70, 3, 3,
                font.stringWidth(GameMap.mapTitle) + (spriteFrames[frameIndex][xIndex] << 1) - 2,
                font.stringWidth(GameMap.mapTitle) + (spriteFrames[frameIndex][xIndex] << 1) - 2,
                font.getHeight() + 1, true);
        drawText(font.stringWidth(GameMap.mapTitle) / 2 + spriteFrames[frameIndex][xIndex] + 2,
                font.getHeight() / 2 + 5, GameMap.mapTitle, 1);
        drawFrame(2, 2, font.stringWidth(GameMap.mapTitle) + (spriteFrames[frameIndex][xIndex] << 1) + 1, font.getHeight() + 5);
        drawMapOverlay(battleMap.unusedFlag);
        if (exitRequested2) {
            handleKeyAction((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, effectType);
        }
        handleTransitionEnd();
        if (sceneManager.isFinished()) {
            inLevel = false;
            // A finished scene starts the closing half of the bar animation if the bars are fully
            // shown.
            if (fadeState == 1) {
                fadeState = 2;
            }
            if (currentScript != null) {
                // These two scripts end the level and go back to the menu; currentScript becomes "
                // " so the check does not match again.
                if ((currentScript.equals("/gut/80.gut") || currentScript.equals("/gut/79.gut"))) {
                    mapName = null;
                    playerName = null;
                    releaseResources();
                    initMenu();
                    state = 0;
                    currentScript = " ";
                    playMusic("----");
                }
            }
            if (allowSkip) {
                // Each monster is placed at the averages of its two stat pairs before switching to
                // state 10.
                for (int i = 0; i < elementList.getSize(); i++) {
                    Monster monster = (Monster) elementList.get(i);
                    monster.x = (monster.critRate + monster.hitRate) / 2;
                    monster.y = (monster.speedBonus + monster.dodgeRate) / 2;
                }
                state = 10;
                inLevel = true;
                currentScript = null;
            }
        }
    }

    private int drawNumberPair(int leftVal, int rightVal, Graphics graphics, int xCenter, int yCenter,
                               int param1, int param2) {
        int tempSum = 0;
        // In mode 4 the left value is drawn first and the pair grows rightward; in mode 8 drawing
        // starts with the right value and moves leftward. Either way the separator sprite sits
        // between them and the returned x is the far end.
        if (param2 == 4) {
            tempSum = drawNumber(leftVal, graphics, xCenter, yCenter, 1, param2);
            GameUtils.drawImageFrame(graphics, uiImage, tempSum, yCenter, spriteFrames[BAR_ROW + 10]);
            tempSum = drawNumber(rightVal, graphics, tempSum + spriteFrames[BAR_ROW + 10][xIndex] - 1, yCenter, 1, param2);
        } else if (param2 == 8) {
            tempSum = drawNumber(rightVal, graphics, xCenter, yCenter, 1, param2);
            GameUtils.drawImageFrame(graphics, uiImage, tempSum - spriteFrames[BAR_ROW + 10][xIndex] + 1, yCenter,
                    spriteFrames[BAR_ROW + 10]);
            tempSum = drawNumber(leftVal, graphics, tempSum - spriteFrames[BAR_ROW + 10][xIndex] + 1, yCenter, 1, param2);
        }
        return tempSum;
    }

    private int drawNumber(int number, Graphics graphics, int xCenter, int yCenter, int param1, int param2) {
        return drawNumberDigits(number, graphics, xCenter, yCenter, param1, param2, 1);
    }

    // Draws the digits left to right (4) or right to left (8), zero-padded to param3 digits,
    // and returns the x position after the last digit.
    private static int drawNumberDigits(int number, Graphics graphics, int xCenter, int yCenter, int param1, int param2, int param3) {
        // Negative numbers draw nothing and leave x where it was.
        if (number < 0) {
            return xCenter;
        }
        byte[] digitsTemp = GameUtils.intToDigits(number);
        int len = digitsTemp.length;
        // With number 7 and param3 3 the digits become 0, 0, 7; longer numbers are never cut.
        if (len < param3) {
            byte[] newDigits = new byte[param3];
            for (int i = 0; i < param3; i++) {
                if (i < param3 - len) {
                    newDigits[i] = 0;
                } else {
                    newDigits[i] = digitsTemp[i - (param3 - len)];
                }
            }
            digitsTemp = newDigits;
        }
        int type = 0;
        // param1 picks the base sprite row for the digits: 0 uses barSprite, 1 uses BAR_ROW; any
        // other value uses row 0.
        switch (param1) {
            case 0:
                type = barSprite;
                break;
            case 1:
                type = BAR_ROW;
                break;
        }
        switch (param2) {
            case 4:
                for (int i = 0; i < digitsTemp.length; i++) {
                    GameUtils.drawImageFrame(graphics, uiImage, xCenter, yCenter, spriteFrames[digitsTemp[i] + type]);
                    // Each step is the sprite width minus one, so neighbouring digits overlap by
                    // one pixel.
                    xCenter += spriteFrames[digitsTemp[i] + type][xIndex] - 1;
                }
                break;
            case 8:
                for (int i = digitsTemp.length - 1; i > -1; i--) {
                    xCenter -= spriteFrames[digitsTemp[i] + type][xIndex] - 1;
                    GameUtils.drawImageFrame(graphics, uiImage, xCenter, yCenter, spriteFrames[digitsTemp[i] + type]);
                }
                break;
        }
        return xCenter;
    }

    public static int indexOfItem(ObjectList list, int id) {
        // Returns the first unit with a matching id, or -1 if none matches.
        for (int i = 0; i < list.getSize(); i++) {
            if (((BattleUnit) list.get(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    public static int drawLabel(String text, TextLayout layoutParam, int lines, int count, int arg) {
        layoutParam.loadWithArg(text, 3, Integer.toString(lines));
        layoutParam.wrapText(font, 1, count, arg);
        // The result is the number of line breaks after wrapping.
        return layoutParam.getBreakCount();
    }

    public static ObjectList filterItems(int index, ObjectList arg) {
        // A null list gives null back; any other index than 0, 1 or 2 gives an empty list.
        if (arg == null) {
            return null;
        }
        ObjectList result = new ObjectList();
        switch (index) {
            case 0:
                for (int i = 0; i < arg.getSize(); i++) {
                    // Mode 0 keeps entries whose first value lies in 0..99.
                    if (!((((int[]) arg.get(i))[0] < 0) || (((int[]) arg.get(i))[0] > 99))) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
            case 1:
                for (int i = 0; i < arg.getSize(); i++) {
                    if (dataTable.getTargetKind(((int[]) arg.get(i))[0]) == 0) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < arg.getSize(); i++) {
                    if ((dataTable.getTargetKind(((int[]) arg.get(i))[0]) == 1) ||
                            (dataTable.getTargetKind(((int[]) arg.get(i))[0]) == 2)) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
        }
        return result;
    }

    private static ObjectList collectItems(int kind, Hero arg) {
        ObjectList result = new ObjectList();
        for (int i = 0; i < bagItems.getSize(); i++) {
            if (dataTable.getTargetKind(((int[]) bagItems.get(i))[0]) == kind) {
                // A null hero means every item of the kind is kept without the target check.
                if (((arg != null) &&
                        dataTable.matchesTarget(((int[]) bagItems.get(i))[0], arg)) ||
                        (arg == null)) {
                    result.add((int[]) bagItems.get(i));
                }
            }
        }
        return result;
    }

    // Draws a scroll bar: the track in colorBack, and the visible part of the page in colorFront.
    private static void drawBar(int start, int step, int page, int u, int y, int length, int width, int colorBack, int colorFront) {
        drawFramedRect(u, y, length, width, colorBack);
        // Nothing but the track is drawn when the whole page fits; with page 10, step 4, width 100
        // and start 3, the thumb starts 30 pixels down and is 40 long.
        if (step < page) {
            // At the end of the page the thumb runs to the bottom of the track instead of past it.
            if (start + step >= page) {
                drawFramedRect(u, start * width / page + y, length, width - start * width / page, colorFront);
            } else {
                drawFramedRect(u, start * width / page + y, length, step * width / page, colorFront);
            }
        }
    }

    private static void drawPanel(int x, int y, int width, int height, int accent, boolean border) {
        // The clip stays set to the panel bounds after this returns.
        graphics.setClip(x, y, width, height);
        graphics.setColor(accent);
        drawBorder(x, y, width, height, accent);
        if (border) {
            graphics.setColor(0xFFFFFF);
            drawBorder(x + 2, y + 2, width - 4, height - 4, 0xFFFFFF);
        }
    }
}
