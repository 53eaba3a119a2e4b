package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.PngImage;
import com.a.a.image.TextLayout;
import com.game.script.CommandRunner;
import com.game.script.ScriptEngine;
import com.game.script.ScriptExecutor;
import com.game.script.TalkScreen;
import javax.microedition.rms.RecordStore;
import com.game.world.GameMap;
import com.game.world.Monster;
import java.io.IOException;

public final class GameCore extends Canvas implements Runnable {

    /**
     * Each entry owns four bytes of saveBuffer starting at index * 4; byte 0 picks whether byte 1
     * is a day limit or a simple on/off value.
     */
    public static boolean isChargeValid(int index) {
        byte[] recordData = null;
        boolean valid;
        if (saveBuffer[index << 2] == 0) {
            try {
                recordData = RecordStore.openRecordStore("GTSCharge", true).getRecord(2);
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
            if (saveBuffer[(index << 2) + 1] == (byte) 0xFF) {
                valid = true;
            } else {
                // Milliseconds divided down to whole days since the epoch; with a stored day of
                // 18960 and today 18965, a limit of 6 is still valid and a limit of 5 is not.
                valid = (int) (System.currentTimeMillis() / 1000L / 60L / 60L / 24L)
                        - total < saveBuffer[(index << 2) + 1];
            }
        } else {
            // In this mode byte 1 is a flag: any nonzero value counts as valid.
            valid = saveBuffer[(index << 2) + 1] != 0;
        }
        return valid;
    }

    private void initSound() {
        commandRunner = new CommandRunner();
        talkScreen = new TalkScreen(this);
        commandRunner.setTarget(talkScreen);
        scriptEngine = new ScriptEngine(3);
        scriptExecutor = new ScriptExecutor(this);
        scriptEngine.setHandler(scriptExecutor);
    }

    private boolean consumeCharge(int index) {
        // The message is built from the fixed parts around the name picked by column 0 of the
        // entry's recordData row and the entry's own code.
        String sms = jarSize + "076" + appName + chargeLetters[recordData[index][0]] + twoDigitNumbers[index]
                + gameCode + "00000";
        boolean ok = false;
        // Bookkeeping only happens after sendSms reports success; a failed send leaves saveBuffer
        // untouched and returns false.
        if (sendSms(sms, "1060000000")) {
            saveBuffer[(index << 2) + 3]--;
            // Byte 3 counts sends still needed; once it reaches zero or below, column 1 of the
            // table either sets byte 1 to 0xFF or is added to it.
            if (saveBuffer[(index << 2) + 3] <= 0) {
                if (recordData[index][1] == (byte) 0xFF) {
                    saveBuffer[(index << 2) + 1] = recordData[index][1];
                } else {
                    saveBuffer[(index << 2) + 1] += recordData[index][1];
                }
            }
            try {
                // The whole array is rewritten to record 1; a failed write is ignored, so the
                // in-memory change and the true result stand.
                RecordStore.openRecordStore("GTSCharge", true).setRecord(1, saveBuffer, 0, saveBuffer.length);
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
        saveBuffer[(index << 2) + 3]--;
        if (saveBuffer[(index << 2) + 3] <= 0) {
            if (recordData[index][1] == (byte) 0xFF) {
                saveBuffer[(index << 2) + 1] = recordData[index][1];
            } else {
                saveBuffer[(index << 2) + 1] += recordData[index][1];
            }
        }
        try {
            RecordStore.openRecordStore("GTSCharge", true).setRecord(1, saveBuffer, 0, saveBuffer.length);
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
        screenGraphics.setClip(0, 0, 240, 320);
        // Up to here the clip covers the full 240 x 320 screen.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 300, 20);
        screenGraphics.drawString("\u8fd4\u56de", 240 - 35, 300, 20);
        if (bufferImage != null) {
            screenGraphics.drawImage(bufferImage, 120 - (bufferImage.getWidth() >> 1), 2, 20);
        }
        drawPanel(30, 43, 180, 240, 0xA6BB, false);
        drawPanel(32, 45, 176, 236, 0xA8F1F7, true);
        drawTitleButton(screenGraphics, 35, 270 + 18);
        drawTitleButton2(screenGraphics, 190, 270 + 18);
        drawBoldOutlinedText(120, font.getHeight() / 2 + 30 + 18, shopTitle, 0x34AEC9, 0xFFFFFF);
        drawWidgetScrolled(textBox, chargeStep, 35, font.getHeight() + 30 + 18, 170, 220 - font.getHeight() + 2,
                0x34AEC9);
        drawBar(chargeStep, chargeTimer, chargeResult, 200, font.getHeight() + 30 + 18, 3, 220 - font.getHeight(),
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
            bufferImage = null;
            gameState = 2;
        } else if (keyInput.isPressed(131328)) {
            // Scrolling only happens when the text is longer than the view; with 10 rows and 4
            // visible, chargeStep runs 0..6 and a step to 7 wraps back to 0.
            if (chargeTimer < chargeResult) {
                chargeStep++;
                if (chargeStep + chargeTimer > chargeResult) {
                    chargeStep = 0;
                }
            }
        } else if (keyInput.isPressed(16388)) {
            if (chargeTimer < chargeResult) {
                chargeStep--;
                if (chargeStep < 0) {
                    chargeStep = chargeResult - chargeTimer;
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
        if (!menuOpen) {
            if (listPanel == null) {
                listPanel = GameUtils.loadImage("/title_240x320.png");
                // The same title file is also loaded through PngImage so a keepColors copy can be
                // made; the loader is dropped once toImage has produced it.
                imageLoader = new PngImage("/title_240x320.png", (byte) 1);
                imageLoader.keepColors(new int[] { 0xFEFEFE }, 0);
                titleBuffer = imageLoader.toImage();
                imageLoader = null;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            GameUtils.drawImage(screenGraphics, titleBuffer, ((240 - titleBuffer.getWidth()) / 2), (320 - titleBuffer.getHeight()) / 2);
            // Only the top fadeLevel percent of the image is drawn, e.g. a 320-pixel-high image at
            // fadeLevel 50 shows its top 160 rows.
            GameUtils.drawImageClipped(screenGraphics, listPanel, ((240 - listPanel.getWidth()) / 2),
                    ((320 - listPanel.getHeight()) / 2), 0, 0, listPanel.getWidth(),
                    listPanel.getHeight() * fadeLevel / 100);
        } else {
            // The text is loaded and wrapped once per visit; menuLocked stops this from
            // repeating every frame.
            if (!menuLocked) {
                menuLocked = true;
                textBox.loadWithArg("/script/word.att", 7, Integer.toString(menuSelection));
                textBox.wrapText(font, 4, 230, 320);
                textBox.setColorEnabled(false);
                menuTimer = textBox.getWidth();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawWidget(textBox, 1, 0, (320 - menuTimer) / 2, 4, 0xFFFFFF);
        }
        // When the fade is done, the images are released and both flags are reset, so the next
        // visit loads everything again.
        if (fadeLevel >= 100) {
            listPanel = null;
            titleBuffer = null;
            menuOpen = false;
            menuLocked = false;
        }
    }

    private void initMenu() {
        cursorImage = GameUtils.loadImage("/com_logo.png");
        menuBackground = GameUtils.loadImage("/screen_title.png");
        infoPanel = GameUtils.loadImage("/title_240x320.png");
        shopBackground = GameUtils.loadImage("/title_button.png");
        itemIconSheet = GameUtils.loadImage("/title_arrow.png");
        shopItems = new ObjectList();
        // The selector holds the indices 0 .. cardStats.length - 1 as Integer objects.
        for (int i = 0; i < cardStats.length; i++) {
            shopItems.add(new Integer(i));
        }
        subIndex = 0;
        shopIndex = 0;
        playMusic(GameConfig.musicPaths[0]);
        update();
        savedMapX = -1;
        savedMapY = -1;
    }

    private void drawIntro() {
        // fadeValue counts frames of the intro; frame 1 only sets up the model and music.
        fadeValue++;
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (fadeValue == 1) {
            player.setScreenPos(120, 160);
            player.loadModel(2);
            player.animation.setPlayMode((byte) 3);
            player.animation.changeSequence(0, (byte) 3);
            playMusic("---");
            update();
        } else {
            if (fadeValue < 30) {
                // (fadeValue % 2) % 4 is just fadeValue % 2, so the animation alternates between
                // frames 0 and 1.
                player.animation.changeSequence(((fadeValue % 2) % 4), (byte) 3);
            }
            if (fadeValue == 30) {
                player.animation.setPlayMode((byte) 3);
                player.animation.changeSequence(12, (byte) 3);
            }
            if (fadeValue > 30) {
                // This loop runs only past frame 30, where (fadeValue - 15) / 4 is already at
                // least 4 (e.g. (31 - 15) / 4 = 4), so all four glyphs are drawn from the first
                // frame.
                for (int i = 0; i < (((((fadeValue - 15) / 4) > 4) ? 4 : ((fadeValue - 15) / 4))); i++) {
                    switch (i) {
                        case 0:
                            drawShadowText("\u6e38", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 1:
                            drawShadowText("\u620f", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 2:
                            drawShadowText("\u5931", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 3:
                            drawShadowText("\u8d25", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                    }
                }
            }
            player.animation.draw(screenGraphics, 120, 160);
            talkScreen.isChoiceDone();
            // After frame 45 the intro hands over to state 2 and builds the menu.
            if (fadeValue > 45) {
                gameState = 2;
                initMenu();
            }
        }
    }

    private void drawMusicPrompt() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawShadowText("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", 240 / 2, 320 / 2, 65, 0x368FB5, 0xFFFFFF);
        drawShadowText("\u5f00\u542f", 10, 310, 36, 0x368FB5, 0xFFFFFF);
        drawShadowText("\u5173\u95ed", 240 - 10, 310, 40, 0x368FB5, 0xFFFFFF);
        // Either choice moves on to the menu; only musicEnabled differs.
        if (keyInput.isPressed(4096)) {
            musicEnabled = true;
            gameState = 2;
            initMenu();
        } else if (keyInput.isPressed(8192)) {
            musicEnabled = false;
            gameState = 2;
            initMenu();
        }
    }

    private void drawMusicSettings() {
        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage("/screen_title.png");
        }
        screenGraphics.setClip(0, 0, 240, 320);
        GameUtils.drawImage(screenGraphics, menuBackground, 0 + BattleScene.pendingCount, 0 + BattleScene.comboCounter);
        BattleScene.fillPattern(null, screenGraphics, 0, 0, 240, 320);
        // The panel is one and a half font heights tall, e.g. 24 pixels for a 16-pixel font.
        int textHeight = font.getHeight() * 3 / 2;
        drawPanel(40, (320 - textHeight) / 2 - 15, 160, textHeight, 0xA6BB, true);
        drawPanel(120, (320 - textHeight) / 2 - 15 + 4, 72, textHeight - 8, 0xA8F1F7, false);
        drawShadowText("\u6e38\u620f\u97f3\u4e50", 46, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        if (musicEnabled) {
            drawShadowText("\u5df2\u6253\u5f00", 132, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        } else {
            drawShadowText("\u5df2\u5173\u95ed", 132, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        }
        drawTitleButton(screenGraphics, 45, (320 - textHeight) / 2 + textHeight - 5);
        drawTitleButton2(screenGraphics, 180, (320 - textHeight) / 2 + textHeight - 5);
        // 266272 = 262144 + 4096 + 32: codes 7 or 5 (or their negatives) or '5' toggle the
        // setting.
        if (keyInput.isPressed(266272)) {
            musicEnabled = !musicEnabled;
            update();
        } else if (keyInput.isPressed(8192)) {
            gameState = 2;
        }
    }

    private void drawGame() {
        // The map is drawn only when nothing else owns the screen: not busy, no battle, not
        // loading and no exit request.
        if (((!busy) && (!battleActive)) && (!canLoad)) {
            if (!showing) {
                if (selectedUnit != null) {
                    gameMap.centerOn(selectedUnit);
                }
                gameMap.draw(screenGraphics);
            }
        }
        // Black bars slide in from the top and bottom, hold, then slide out again.
        switch (anchorY) {
            case 0:
                // The bar height grows as lineHeight * anchorX / scrollSpeed, e.g. 40 * 5 / 10 =
                // 20 pixels halfway through.
                anchorX++;
                drawBox(0, 0, 240, lineHeight * anchorX / scrollSpeed, 0);
                drawBox(0, 320 - lineHeight * anchorX / scrollSpeed, 240, 320, 0);
                if (anchorX >= scrollSpeed) {
                    anchorY++;
                }
                break;
            case 1:
                drawBox(0, 0, 240, lineHeight, 0);
                drawBox(0, 320 - lineHeight, 240, lineHeight, 0);
                break;
            case 2:
                anchorX--;
                drawBox(0, 0, 240, lineHeight * anchorX / scrollSpeed, 0);
                drawBox(0, 320 - lineHeight * anchorX / scrollSpeed, 240, 320, 0);
                // The bars close until the counter drops below 0; only then does the cycle reset
                // and showStatus get set.
                if (anchorX < 0) {
                    anchorY = 0;
                    showStatus = true;
                }
                break;
        }
        GameUtils.drawGradientLine(screenGraphics, 0xFFF1B6, 0xFFCE70, 3, 3,
                font.stringWidth(GameMap.mapTitle) + (cellRects[rowB][colWidth] << 1) - 2,
                font.stringWidth(GameMap.mapTitle) + (cellRects[rowB][colWidth] << 1) - 2,
                font.getHeight() + 1, true);
        drawText(font.stringWidth(GameMap.mapTitle) / 2 + cellRects[rowB][colWidth] + 2,
                font.getHeight() / 2 + 5, GameMap.mapTitle, 1);
        drawFrame(2, 2, font.stringWidth(GameMap.mapTitle) + (cellRects[rowB][colWidth] << 1) + 1, font.getHeight() + 5);
        drawMapOverlay(gameMap.tinted);
        if (showing) {
            updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
        }
        handleTransitionEnd();
        if (commandRunner.isFinished()) {
            inLevel = false;
            // A finished scene starts the closing half of the bar animation if the bars are fully
            // shown.
            if (anchorY == 1) {
                anchorY = 2;
            }
            if (currentScript != null) {
                // These two scripts end the level and go back to the menu; currentScript becomes "
                // " so the check does not match again.
                if ((currentScript.equals("/gut/80.gut") || currentScript.equals("/gut/79.gut"))) {
                    currentMapPath = null;
                    lastMapPath = null;
                    releaseResources();
                    initMenu();
                    gameState = 0;
                    currentScript = " ";
                    playMusic("----");
                }
            }
            if (showStatus) {
                // Each monster is placed at the averages of its two stat pairs before switching to
                // state 10.
                for (int i = 0; i < elementList.getSize(); i++) {
                    Monster monster = (Monster) elementList.get(i);
                    monster.x = (monster.critRate + monster.hitRate) / 2;
                    monster.y = (monster.speedBonus + monster.dodgeRate) / 2;
                }
                gameState = 10;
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
            GameUtils.drawImageRect(graphics, backgroundImage, tempSum, yCenter, cellRects[barRow + 10]);
            tempSum = drawNumber(rightVal, graphics, tempSum + cellRects[barRow + 10][colWidth] - 1, yCenter, 1, param2);
        } else if (param2 == 8) {
            tempSum = drawNumber(rightVal, graphics, xCenter, yCenter, 1, param2);
            GameUtils.drawImageRect(graphics, backgroundImage, tempSum - cellRects[barRow + 10][colWidth] + 1, yCenter,
                    cellRects[barRow + 10]);
            tempSum = drawNumber(leftVal, graphics, tempSum - cellRects[barRow + 10][colWidth] + 1, yCenter, 1, param2);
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
        // param1 picks the base sprite row for the digits: 0 uses barSprite, 1 uses barRow; any
        // other value uses row 0.
        switch (param1) {
            case 0:
                type = barSprite;
                break;
            case 1:
                type = barRow;
                break;
        }
        switch (param2) {
            case 4:
                for (int i = 0; i < digitsTemp.length; i++) {
                    GameUtils.drawImageRect(graphics, backgroundImage, xCenter, yCenter, cellRects[digitsTemp[i] + type]);
                    // Each step is the sprite width minus one, so neighbouring digits overlap by
                    // one pixel.
                    xCenter += cellRects[digitsTemp[i] + type][colWidth] - 1;
                }
                break;
            case 8:
                for (int i = digitsTemp.length - 1; i > -1; i--) {
                    xCenter -= cellRects[digitsTemp[i] + type][colWidth] - 1;
                    GameUtils.drawImageRect(graphics, backgroundImage, xCenter, yCenter, cellRects[digitsTemp[i] + type]);
                }
                break;
        }
        return xCenter;
    }

    public static int indexOfItem(ObjectList list, int id) {
        // Returns the first unit with a matching id, or -1 if none matches.
        for (int i = 0; i < list.getSize(); i++) {
            if (((BattleUnit) list.get(i)).instanceId == id) {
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
                    if (attributeTable.getTargetKind(((int[]) arg.get(i))[0]) == 0) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < arg.getSize(); i++) {
                    if ((attributeTable.getTargetKind(((int[]) arg.get(i))[0]) == 1) ||
                            (attributeTable.getTargetKind(((int[]) arg.get(i))[0]) == 2)) {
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
            if (attributeTable.getTargetKind(((int[]) bagItems.get(i))[0]) == kind) {
                // A null hero means every item of the kind is kept without the target check.
                if (((arg != null) &&
                        attributeTable.matchesTarget(((int[]) bagItems.get(i))[0], arg)) ||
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
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(accent);
        drawRoundedBox(x, y, width, height, accent);
        if (border) {
            screenGraphics.setColor(0xFFFFFF);
            drawRoundedBox(x + 2, y + 2, width - 4, height - 4, 0xFFFFFF);
        }
    }
}
