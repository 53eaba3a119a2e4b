/*
 * Draws one battle frame and starts a unit's action. render first checks whether a dialog owns the
 * screen. If not, it advances the screen shake, which moves the background through the static
 * offsets pendingCount (x) and comboCounter (y). It then draws the background, the effects sorted
 * by baseline, the cursors and skill icons, the three unit status cards, the message box, and the
 * flash and fade overlays, in that order. alpha and overlayColor are set just before each drawFade
 * call, and fadePixels is reset to null whenever a flash changes alpha. beginAction picks the
 * actor with a given model id and puts it into its attack state.
 */
package com.game.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import dream.GameCore;

// Battle scene: draws the battle field, the effects, the unit panels, the message boxes and the
// fades each frame, and starts a unit's action.
public final class BattleScene {

    /**
     * Draws a whole frame into g and keeps g as animationData for the final fade. It returns right
     * after the dialog panel when battleActive is true and either dirty is set or changed is
     * clear, so nothing else is drawn or updated that frame.
     */
    public final void render(Graphics g) {
        animationData = g;

        if (game.battleActive
                && (game.dirty == true || game.changed == false)) {
            GameCore.scriptExecutor.draw();
            if (game.showing) {
                game.updatePayWindow((240 - GameCore.panelWidth) / 2,
                        (320 - GameCore.panelHeight) / 2, GameCore.panelWidth,
                        GameCore.panelHeight, GameCore.chargeIndex);
            }
            return;
        }
        // Dead units are dropped before sorting and drawing, so the loops below only see live
        // entries.
        removeDeadUnits(effectList);
        // Screen shake
        if (!shakeActive) {
            if (comboCounter != 0) {
                int step = comboCounter;
                // Only magnitudes of 2 or more move, and they land on ±2 in one frame: 7 gives
                // step 5 and leaves 2, -5 leaves -2, while -2..2 stay unchanged.
                if (2 <= Math.abs(step) && Math.abs(step) > 0) {
                    if (step > 0) {
                        step -= 2;
                    } else {
                        step += 2;
                    }
                } else {
                    step = 0;
                }
                comboCounter -= step;
            }
        } else {
            // The frame count advances only in normal shakes; with anyActed the table index comes
            // from animTick instead.
            if (!anyActed) {
                waitCount++;
            }
            if (anyActed || waitLimit < nextStage) {
                byte offset;
                // The index counts down as the phase goes on, so the shake calms within each
                // phase. With shakeLength 10, frame 1 reads entry 9 (value 3) and frame 10 reads
                // entry 0 (value 0).
                int i2 = battleMode - waitCount;
                if (anyActed) {
                    i2 = (int) animTick;
                }
                byte[] offsetTable = BattleScene.offsetTable;
                if (anyActed) {
                    offset = offsetTable[
                            (i2 % 2) == 0 ? offsetTable.length - 2 : offsetTable.length - 1];
                } else if (i2 > offsetTable.length - 1) {
                    offset = offsetTable[
                            (i2 % 2) == 0 ? offsetTable.length - 2 : offsetTable.length - 1];
                } else {
                    // A negative index, when shakeFrame exceeds shakeLength, falls back to entry
                    // 0.
                    offset = offsetTable[i2 < 0 ? 0 : i2];
                }
                switch (shakeAxis) {
                    case 0:
                    case 1:
                        if (shakeAxis == 0) {
                            // Offsets are added to the running value, not assigned. The table
                            // holds ± pairs, so consecutive frames mostly cancel out.
                            comboCounter += offset;
                        } else {
                            pendingCount += offset;
                        }
                        break;
                    case 2:
                        comboCounter += offset;
                        // Mode 2 jitters x by frameDelay on alternate frames, on top of the
                        // vertical table offset.
                        if ((waitCount % 2) == 0) {
                            pendingCount -= flashColor;
                        } else {
                            pendingCount += flashColor;
                        }
                        break;
                    default:
                        break;
                }
                if (waitCount >= battleMode) {
                    waitCount = 0;
                    waitLimit++;
                }
            } else {
                shakeActive = false;
                waitLimit = 0;
                waitCount = 0;
            }
        }
        // A pending exit request recentres the background whatever the shake state is.
        if (game.showing) {
            pendingCount = 0;
            comboCounter = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On critFlag the whole screen is flashed white in place of the background.
        if (attackStarted) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            GameUtils.drawImage(g, battleBackground, pendingCount, comboCounter + 0);
        }
        // Dims the field with black at alpha 63 while the attack is under way.
        if (holdFlash2) {
            BattleScene.overlayColor = 0;
            BattleScene.alpha = 63;
            fillPattern(null, g, 0, 0, screenWidth, bottomY);
        }
        // Sort the effects by their baseline so lower ones are drawn on top
        ObjectList sorted = effectList;
        // Stable insertion sort, run in place on effectList every frame. An entry moves toward the
        // front while its key is strictly smaller, so equal keys keep their order. Nearly sorted
        // lists cost close to one pass.
        for (int i3 = 1; i3 < sorted.getSize(); i3++) {
            for (int j3 = i3; j3 > 0; j3--) {
                Actor a4 = (Actor) sorted.get(j3);
                Actor otherSprite = (Actor) sorted.get(j3 - 1);
                // The sort key is startY for actors that can jump and y for the others, so a
                // jumping actor sorts by where it took off, not by its height in the air.
                if ((a4.canJump && otherSprite.canJump
                                ? a4.startY < otherSprite.startY
                                : a4.canJump ? a4.startY < otherSprite.y
                                        : otherSprite.canJump ? a4.y
                                                < otherSprite.startY : a4.y < otherSprite.y)
                        != true) {
                    break;
                }
                Actor temp = (Actor) sorted.get(j3);
                sorted.set(j3, sorted.get(j3 - 1));
                sorted.set(j3 - 1, temp);
            }
        }

        for (int i4 = 0; i4 < effectList.getSize(); i4++) {
            int lx;
            Actor effect = (Actor) effectList.get(i4);
            // Actors with exactly this targetX, defense and frame get a banded column drawn before
            // their normal handling below.
            if (effect.targetX == 4 && effect.defense == 24 && effect.frame == 2) {
                // The column is 65 px wide until counter reaches 4, then 106. With wasMoving,
                // counter 5 gives width 106 + 40 = 146 and height 260 - 42 - 25 + 5 = 198.
                if (effect.counter < 4) {
                    lx = 65;
                } else {
                    lx = 106;
                }
                int ly2 = (bottomY - bubbleOffsetX) - 25;
                if (effect.wasMoving) {
                    lx += effect.counter << 3;
                    ly2 += effect.counter;
                }
                int lx2 = effect.x - (lx / 2);
                int ly3 = bubbleOffsetX;
                g.setClip(0, 0, screenWidth, screenHeight);
                // Six nested bands, each 4 px narrower on both sides and 2 px taller than the one
                // before. The starting colour flips with counter parity, which makes the column
                // flicker.
                for (int i5 = 0; i5 < gradientColors.length - 1; i5++) {
                    g.setColor(gradientColors[(effect.counter % 2) + i5]);
                    g.fillRect((i5 * 4) + lx2, ly3, lx - ((i5 << 2) << 1), (i5 << 1) + ly2 + 1);
                }
                // The sheet is fetched each frame this branch runs.
                Image image = GameUtils.loadImage("/hero/effe_(s)_004.png");
                // On odd ticks two 41x29 pieces are drawn at the column's edges; on even ticks
                // three 11x42 strips are drawn at each edge. The left pieces use transform 2 and
                // the right ones 0.
                if (animTick % 2 == 1) {
                    GameCore.drawImage(image, 60, 39, 41, 29, (lx2 - 8), ly3 + ly2 - 29 + 15, 2);
                    GameCore.drawImage(image, 60, 39, 41, 29, (lx2 + lx - 41) + 8, ly3 + ly2 - 29 + 15, 0);
                } else {
                    GameCore.drawImage(image, 101, 0, 11, 42, (lx2 + lx) - 11, ly3 + ly2 - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 42, 11, 42, (lx2 + lx) - 22, ly3 + ly2 - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 84, 11, 42, (lx2 + lx) - 33, ly3 + ly2 - 42 + 15, 0);
                    GameCore.drawImage(image, 101, 0, 11, 42, lx2, ly3 + ly2 - 42 + 15, 2);
                    GameCore.drawImage(image, 101, 42, 11, 42, lx2 + 11, ly3 + ly2 - 42 + 15, 2);
                    GameCore.drawImage(image, 101, 84, 11, 42, lx2 + 22, ly3 + ly2 - 42 + 15, 2);
                }
            }
            // targetX works as a kind code. The negative codes listed below are Building entries
            // drawn as text, numbers or particles; any other value paints the actor and may add a
            // cursor.
            switch (effect.targetX) {
                case -18: {
                    Building iv = (Building) effectList.get(i4);
                    g.setColor(0xffffff);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Draws a fixed label lineGap pixels above the entry in white.
                    g.drawString("\u95ea\u907f", iv.x, iv.y - iv.glowTimer, 20);
                    break;
                }
                case -14: {
                    Building iv = (Building) effectList.get(i4);
                    // Draws the value in shotX as a damage number above the entry, using its
                    // frame.
                    drawDamageText(g, iv.number, iv.x, iv.y - iv.glowTimer, 1, iv.frame);
                    break;
                }
                case -12: {
                    Building iv = (Building) effectList.get(i4);
                    if (iv != null) {
                        switch (iv.upgradeLevel) {
                            case 3:
                                // Upgrade level 3 entries drift only while enemies remain;
                                // otherwise they stay frozen in place and are not drawn here.
                                if (enemyList.getSize() > 0) {
                                    iv.counter += 2;
                                    if (!iv.upgrading) {
                                        iv.drawFrameFull(g, iv.x, iv.y, iv.animState, iv.getFrameIndex(), 0, iv.repairCount, 0, iv.buildTotal);
                                    }
                                    // The entry's own clearTimer holds its drift speed. It is
                                    // rolled once while still 0, and every outcome is non-zero, so
                                    // it is never rolled again.
                                    if (iv.clearTimer == 0 && !iv.upgrading) {
                                        // Buckets: below 10 gives -5, above 90 gives 5, 10-19 and
                                        // 30-39 give -3, 20-29 gives -6, 40-49 gives 3, 60-69
                                        // gives 4, and the rest give 6. For example, 55 gives 6.
                                        int ro2 = GameUtils.randomRange(0, 100);
                                        if (ro2 < 10) {
                                            iv.clearTimer = -5;
                                        } else if (ro2 > 90) {
                                            iv.clearTimer = 5;
                                        } else if (ro2 < 20) {
                                            iv.clearTimer = -3;
                                        } else if (ro2 < 30) {
                                            iv.clearTimer = -6;
                                        } else if (ro2 < 40) {
                                            iv.clearTimer = -3;
                                        } else if (ro2 < 50) {
                                            iv.clearTimer = 3;
                                        } else if (ro2 >= 60 && ro2 < 70) {
                                            iv.clearTimer = 4;
                                        } else {
                                            iv.clearTimer = 6;
                                        }
                                    }
                                    iv.x += iv.clearTimer;
                                    iv.y += iv.sparkTimer;
                                    // State 11 is set once the entry has drifted more than 18 px
                                    // from techLevel. For upgrading entries it is also set once
                                    // counter passes 15, which takes 8 frames at 2 per frame.
                                    if (Math.abs(iv.x - iv.techLevel) > 18) {
                                        iv.state = 11;
                                    }
                                    if (iv.upgrading && iv.counter > 15) {
                                        iv.state = 11;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case -11: {
                    Building iv = (Building) effectList.get(i4);
                    g.setColor(0xff0000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // A two-pixel red mark lineGap pixels above the entry.
                    g.drawLine(iv.x, iv.y - iv.glowTimer, iv.x + 1, iv.y - iv.glowTimer);
                    break;
                }
                default:
                    effect.paint(g);
                    // Inside this branch phase2 is 1, so the extra phase2 tests always pass and
                    // only firstFrame decides. The break at the end skips the phase2 2 block.
                    if (phase2 == 1) {
                        if (firstFrame && phase2 != 3 && phase2 != 4 && phase2 != 0) {
                            // Mode 1 puts arrows on flagged non-enemy actors when enemies exist.
                            // Mode 2 puts cursors on flagged enemies when heroes exist. Modes 5
                            // and 6 put a cursor on the hero at heroList.scratch3 while it is
                            // standing still.
                            switch (actionMode) {
                                case 1:
                                    if (enemyList.getSize() > 0
                                            && effect.selected
                                            && !effect.isEnemy) {
                                        drawSelectionArrow(g, effect);
                                    }
                                    break;
                                case 2:
                                    if (heroList.getSize() > 0
                                            && effect.selected
                                            && effect.isEnemy) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                case 5:
                                    if (effect == heroList.get(heroList.scratch3)
                                            && !effect.moving) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                case 6:
                                    if (heroList.getSize() > 0
                                            && !effect.moving
                                            && effect == heroList.get(heroList.scratch3)) {
                                        drawCursor(g, effect);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Phase 2 shows the same overlays as phase 1 without mode 6 and without the
                    // firstFrame check.
                    if (phase2 == 2) {
                        switch (actionMode) {
                            case 1:
                                if (enemyList.getSize() > 0
                                        && effect.selected
                                        && !effect.isEnemy) {
                                    drawSelectionArrow(g, effect);
                                }
                                break;
                            case 2:
                                if (heroList.getSize() > 0
                                        && effect.selected
                                        && effect.isEnemy) {
                                    drawCursor(g, effect);
                                }
                                break;
                            case 5:
                                if (effect == heroList.get(heroList.scratch3)
                                        && !effect.moving) {
                                    drawCursor(g, effect);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
        // Menu overlays: mode 0 shows the selected hero's skill cross, mode 4 the player's items,
        // mode 6 the selected hero's world units.
        if (firstFrame) {
            switch (actionMode) {
                case 0:
                    if (heroList.getSize() > 0) {
                        Enemy mousePoint =
                                (Enemy) heroList.get(heroList.scratch3);
                        if (mousePoint.mode == 0) {
                            // The anchor is the top centre of the hero's bounds; the five icons
                            // are placed around it.
                            int ox =
                                    mousePoint.x
                                            - (mousePoint.randomAnimDelay(0) / 2);
                            int oy =
                                    mousePoint.y
                                            - mousePoint.randomAnimOffset(0);
                            // The icons spread out as counter rises: 4 px apart, then a turned
                            // 6/10 px layout, then the full 18 px cross. The break leaves the
                            // whole mode 0 case.
                            if (mousePoint.counter >= 1 && mousePoint.counter < 2) {
                                drawSkillIcon(g, bottomLayer, ox - 4, oy - 4, 2, false);
                                drawSkillIcon(g, bottomLayer, ox + 4, oy - 4, 1, false);
                                drawSkillIcon(g, bottomLayer, ox + 4, oy + 4, 4, false);
                                drawSkillIcon(g, bottomLayer, ox - 4, oy + 4, 3, false);
                                drawSkillIcon(g, bottomLayer, ox, oy, 0, false);
                                break;
                            } else if (mousePoint.counter >= 2 && mousePoint.counter < 3) {
                                drawSkillIcon(g, bottomLayer, ox - 10, oy + 6, 1, false);
                                drawSkillIcon(g, bottomLayer, ox - 6, oy - 10, 3, false);
                                drawSkillIcon(g, bottomLayer, ox + 10, oy - 6, 2, false);
                                drawSkillIcon(g, bottomLayer, ox + 6, oy + 10, 4, false);
                                drawSkillIcon(g, bottomLayer, ox, oy, 0, false);
                                break;
                            } else if (mousePoint.counter >= 3) {
                                drawSkillIcon(g, bottomLayer, ox, oy - 18, 2, false);
                                drawSkillIcon(g, bottomLayer, ox - 18, oy, 3, false);
                                drawSkillIcon(g, bottomLayer, ox + 18, oy, 1, false);
                                drawSkillIcon(g, bottomLayer, ox, oy + 18, 4, false);
                                drawSkillIcon(g, bottomLayer, ox, oy, 0, false);
                                Image otherIV;
                                // The highlight uses overlayImage only when needsRedraw is set,
                                // shadowColor differs from maxHp and overlayImage exists;
                                // otherwise the normal sprite is used.
                                if (needsRedraw && mousePoint.shadowColor != mousePoint.menuIndex) {
                                    if (currentLayer != null) {
                                        otherIV = currentLayer;
                                    } else {
                                        otherIV = bottomLayer;
                                    }
                                } else {
                                    otherIV = bottomLayer;
                                }
                                // maxHp picks which of the five cross slots is highlighted: 0
                                // centre, 1 right, 2 up, 3 left, 4 down. These match the icon
                                // indexes drawn above.
                                switch (mousePoint.menuIndex) {
                                    case 0:
                                        drawSkillIcon(g, otherIV, ox, oy, 0, true);
                                        break;
                                    case 1:
                                        drawSkillIcon(g, otherIV, ox + 18, oy, 1, true);
                                        break;
                                    case 2:
                                        drawSkillIcon(g, otherIV, ox, oy - 18, 2, true);
                                        break;
                                    case 3:
                                        drawSkillIcon(g, otherIV, ox - 18, oy, 3, true);
                                        break;
                                    case 4:
                                        drawSkillIcon(g, otherIV, ox, oy + 18, 4, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    drawCommandMenu(GameCore.playerItems, g);
                    break;
                case 6:
                    drawCommandMenu(((Enemy) heroList.get(heroList.scratch3)).world.skills, g);
                    break;
                default:
                    break;
            }
        }
        // Unit status panels at the bottom of the screen
        int ly3 = screenHeight - battleBackground.getHeight();
        drawFrame(g, 1, screenHeight - ly3,
                (screenWidth - 3), (ly3 - 2));
        int lx3 = 0;
        // Three card slots. The selected slot takes 5/9 of the inner width and the others 2/9,
        // which adds up to the full width; at 240 px that is 125, 50 and 50 plus 2 px gaps.
        for (int ld = 0; ld < 3; ld++) {
            int ldX = lx3 + 5;
            int ldY = screenHeight - ly3 + 4;
            int ldW = (screenWidth - 14);
            int ldH = (ly3 - 9);
            if (!needsRedraw) {
                if (ld >= heroList.getSize()) {
                    // Slots with no hero get an empty card drawn with null.
                    drawStatusCard(g, ldX, ldY, (ldW << 1) / 9, ldH, null, false);
                } else {
                    Enemy mousePoint =
                            (Enemy) heroList.get(ld);
                    if (ld == heroList.scratch3) {
                        drawStatusCard(g, ldX, ldY, (ldW * 5) / 9, ldH, mousePoint, true);
                    } else {
                        drawStatusCard(g, ldX, ldY, (ldW << 1) / 9, ldH, mousePoint, false);
                    }
                }
            }
            // The x position advances even while needsRedraw hides the cards, so the layout does
            // not move when they return.
            lx3 = ld == heroList.scratch3 ? lx3 + ((((screenWidth - 14) * 5) / 9) + 2)
                    : lx3 + ((((screenWidth - 14) << 1) / 9) + 2);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Phase 3 darkens the area above the message box at alpha 85; the clip limits it to the
        // screen.
        if (phase2 == 3) {
            BattleScene.overlayColor = 0;
            BattleScene.alpha = 85;
            fillPattern(null, g, 0, 0, screenWidth, roundCounter + bubbleOffsetX);
        }
        int drawX = screenWidth / 2;
        int drawY = (bubbleOffsetX + boardOffsetY) / 2;
        ObjectList msgList;
        // While clearTimer runs the box shows dialogBox; otherwise it shows menuList.
        if (countdown > 0) {
            msgList = dialogBox;
        } else {
            msgList = menuList;
        }
        // When the count reaches 1, dialogBox is emptied and clearTimer goes to 0, so the next
        // frame falls back to menuList.
        if (countdown > 1) {
            countdown--;
        } else if (countdown == 1) {
            dialogBox.clear();
            countdown = 0;
        }
        // The box is 5/6 of the screen wide (200 px at 240) and grows in height with
        // lastTurnIndex.
        int letterBoxHeight = (bubbleOffsetX + bubbleIndex) - 4;
        int letterBoxWidth = (screenWidth * 5) / 6;
        drawEntryPanel(g, drawX - (letterBoxWidth / 2),
                drawY - (letterBoxHeight / 2), letterBoxWidth, letterBoxHeight, 16753461,
                12539458, null);
        g.setClip(drawX - (letterBoxWidth / 2),
                drawY - (letterBoxHeight / 2), letterBoxWidth, letterBoxHeight);
        g.setColor(0);
        if (phase2 == 3) {
            // Phase 3 stacks the entries vertically around the box centre, one lineHeight apart.
            int listHeight = msgList.getSize() * lineHeight;
            int listTop = ((drawY - 4) + lineHeight) - (listHeight / 2);
            for (int row = 0; row < msgList.getSize(); row++) {
                Building instrClip =
                        (Building) msgList.get(row);
                int entryX = (screenWidth / 2) - (instrClip.startY / 2);
                // Entries are drawn only once the box has fully opened
                if (bubbleIndex
                        < (lineHeight * msgList.getSize()) + 60 - bubbleOffsetX) {
                    break;
                }
                // Entry kinds: 0 outlined text, 1 a sprite region, 2 a number, 3 the shared bottom
                // text panel drawn with an outline.
                switch (instrClip.targetX) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        GameCore.drawShadowText(instrClip.name, entryX,
                                ((lineHeight * row) + listTop) + 1, 68, 9518848,
                                instrClip.speedX);
                        break;
                    case 1:
                        GameUtils.drawImageClipped(g,
                                instrClip.img, entryX,
                                (lineHeight * row) + listTop
                                        - (instrClip.startY / 2),
                                instrClip.x, instrClip.y, instrClip.startX,
                                instrClip.startY);
                        break;
                    case 2:
                        drawDamageText(g, instrClip.x, entryX - 7,
                                ((lineHeight * row) + listTop) - (lineHeight / 2) - 2,
                                0, 0);
                        break;
                    // Eight dark copies offset by one pixel and then a white copy in the middle
                    // draw the outline; the panel's own colour is put back afterwards.
                    case 3: {
                        int clr = GameCore.textPanelBottom.color;
                        GameCore.textPanelBottom.color = 9518848;
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, listTop - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, listTop - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (listTop - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (listTop + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (listTop - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (listTop - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (listTop + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (listTop + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = 16777215;
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, listTop - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = clr;
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // Otherwise the entries sit in one row. Each takes healTimer plus 4 px, and the row is
            // centred: widths 30 and 50 give 88 and a start x of 76.
            int listWidth = 0;
            for (int k = 0; k < msgList.getSize(); k++) {
                listWidth += ((Actor) msgList.get(k)).width + 4;
            }
            int rowX = (screenWidth - listWidth) / 2;
            int rowY = (bubbleOffsetX + bubbleIndex) / 2;
            int advance = 0;
            for (int col = 0; col < msgList.getSize(); col++) {
                Building instrClip =
                        (Building) msgList.get(col);
                switch (instrClip.targetX) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Text blinks: ticks 6-9 of every 10 use attackDamage as the colour, and
                        // ticks 0-5 use rangeBonus.
                        if (animTick % 10 > 5) {
                            g.setColor(instrClip.speedX);
                        } else {
                            g.setColor(instrClip.dz);
                        }
                        g.drawString(instrClip.name, rowX + advance,
                                (rowY - (lineHeight / 2)) + 2, 20);
                        break;
                    case 1:
                        GameUtils.drawImageClipped(g,
                                instrClip.img, rowX + advance,
                                rowY - (instrClip.startY / 2), instrClip.x, instrClip.y,
                                instrClip.startX, instrClip.startY);
                        break;
                    case 2:
                        drawDamageText(g, instrClip.x, rowX + advance, rowY - (instrClip.y / 2), 0, 0);
                        break;
                    case 3: {
                        int clr = GameCore.textPanelBottom.color;
                        GameCore.textPanelBottom.color = 9518848;
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, rowY - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, rowY - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (rowY - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, (rowY + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (rowY - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (rowY - 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, 1, (rowY + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.paintAligned(g, 1, -1, (rowY + 1) - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = 16777215;
                        GameCore.textPanelBottom.paintAligned(g, 1, 0, rowY - (lineHeight / 2), 4);
                        GameCore.textPanelBottom.color = clr;
                        break;
                    }
                    default:
                        break;
                }
                advance += instrClip.width + 4;
            }
        }
        // Open the message box step by step
        if (phase2 == 3) {
            // Target height is the menu lines plus 60. boardOffsetY first steps 0, 80, 160, 240,
            // then clamps at 278. After that lastTurnIndex grows by 40 up to the target minus 42:
            // with 3 lines of 16 px it goes 40, then 66.
            int i11 = (lineHeight * menuList.getSize()) + 60;
            // Sets the darkened area for the next frame to the full screen height plus the band
            // top; the clip trims it.
            roundCounter = screenHeight;
            if (boardOffsetY + 80 < screenHeight - bubbleOffsetX) {
                boardOffsetY += 80;
            } else {
                boardOffsetY = screenHeight - bubbleOffsetX;
                if (bubbleIndex + 40 < i11 - bubbleOffsetX) {
                    bubbleIndex += 40;
                } else {
                    bubbleIndex = i11 - bubbleOffsetX;
                }
            }
        }
        // Flash alpha follows the pre-decrement count (6 and 3 give 127, 5 and 4 give 63, 2 and 1
        // give 255). At 4 the alpha becomes 63, the count drops to 3, and a solid white fill is
        // drawn instead.
        if (clearTimer > 0) {
            BattleScene.overlayColor = roundCount;
            switch (clearTimer) {
                case 1:
                    BattleScene.alpha = 255;
                    break;
                case 2:
                    BattleScene.alpha = 255;
                    break;
                case 3:
                    BattleScene.alpha = 127;
                    break;
                case 4:
                    BattleScene.alpha = 63;
                    break;
                case 5:
                    BattleScene.alpha = 63;
                    break;
                case 6:
                    BattleScene.alpha = 127;
                    break;
                default:
                    break;
            }
            // Without holdFlash the count drops every frame and fadePixels is left alone.
            if (!hasMoved) {
                clearTimer--;
            } else if ((animTick % 2) == 0) {
                clearTimer--;
                fadePixels = null;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (clearTimer == 3) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, bottomY);
            } else {
                fillPattern(null, g, 0, 0, screenWidth, bottomY);
            }
        }
        // A one-frame white fill over the field band between bubbleOffsetX and bottomY.
        if (actionLocked) {
            g.setClip(0, bubbleOffsetX, screenWidth, bottomY - bubbleOffsetX);
            g.setColor(0xffffff);
            g.fillRect(0, bubbleOffsetX, screenWidth, bottomY - bubbleOffsetX);
            actionLocked = false;
        }
        g.setColor(0xffffff);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Fades from black on even ticks with alpha 255 / (20 / countdown): 5 gives 63, 4 gives
        // 51, 2 gives 25, 1 gives 12. At 0 it uses 51 and then stops.
        if (holdFlash) {
            BattleScene.overlayColor = 0;
            if ((animTick % 2) == 0) {
                fadePixels = null;
                BattleScene.alpha =
                        255 / (lineGap != 0
                                ? 20 / lineGap
                                : 5);
                if (lineGap > 0) {
                    lineGap--;
                } else {
                    holdFlash = false;
                }
            }
            // animationData is the g passed to this call, so the fade covers the full screen of
            // this frame.
            fillPattern(null, animationData, 0, 0, screenWidth, screenHeight);
        }
        // The dialog panel is drawn last so it sits above every overlay.
        if (game.battleActive) {
            GameCore.scriptExecutor.draw();
        }
        if (game.showing) {
            game.updatePayWindow((240 - GameCore.panelWidth) / 2,
                    (320 - GameCore.panelHeight) / 2, GameCore.panelWidth,
                    GameCore.panelHeight, GameCore.chargeIndex);
        }
        // dirty is cleared only after a frame in which the dialog or exit panel was drawn with
        // changed set.
        if ((game.battleActive || game.showing)
                && game.dirty == true && game.changed == true) {
            game.dirty = false;
        }
    }

    /**
     * Starts the action of the first actor in effectList whose model id equals attackerId. It
     * stores damageType in the actor's attackPower, queues a damage number, and sets state 6. Any
     * non-zero attackX sets flipped, but effects are spawned only for 1 to 5. If no actor matches,
     * only needsRedraw changes. After a match, cursor is 2 and the method returns at once.
     */
    public final void beginAction(int attackerId, int damageType, int attackX) {
        needsRedraw = true;
        for (int i = 0; i < effectList.getSize(); i++) {
            Actor ground = (Actor) effectList.get(i);
            if (ground.model.id != attackerId) {
                continue;
            }
            ground.counter = 0;
            ground.attackPower = damageType;
            // The flag passed is true for heroes and false for enemies.
            addDamageNumber(ground, !ground.isEnemy, damageType, 0);
            ground.setState(6);
            if (attackX != 0) {
                ground.flipped = true;
                switch (attackX) {
                    case 1:
                        spawnEffect(1, ground);
                        break;
                    case 2:
                        spawnEffect(2, ground);
                        break;
                    case 3:
                        spawnEffect(3, ground);
                        break;
                    case 4:
                        spawnEffect(4, ground);
                        break;
                    case 5:
                        spawnEffect(5, ground);
                        break;
                    default:
                        break;
                }
            }
            cursor = 2;
            // counter is reset again last, so the action starts at 0 even if the calls above
            // changed it.
            ground.counter = 0;
            return;
        }
    }
}
