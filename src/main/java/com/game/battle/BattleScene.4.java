/*
 * Prepares a chosen skill or item for an actor, handles the key presses that pick and confirm its
 * targets, and draws the battle panels, status cards, gauges and overlays. initEntry and
 * setupSpellEntry copy the skill's count, level and type from GameCore.itemNames into the actor
 * and call selectTargets on heroList or enemyList. handleInput then moves the flag2 selection
 * through heroList and either confirms, which applies applyHealTotal, or cancels, recording each
 * outcome in actionMode. The needsRedraw flag switches both steps between two separate flows. Text
 * feedback goes through showMessage and queueMessage into the static menuList and dialogBox
 * queues, which every instance shares.
 */
package com.game.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import dream.GameCore;

/**
 * Battle scene controller.
 */
public final class BattleScene {
    // ================================================================================
    // Core methods
    // ================================================================================

    private void setupSpellEntry(Player actor, int spellId) {
        // Fills the actor's skill fields (target count, id, level) and first data row, sets kind
        // from the skill type, then picks targets. Its lists are the reverse of initEntry's: type
        // 5 skills take targets from enemyList and all others from heroList.
        int range = GameCore.actionTable.getRange(spellId);
        actor.range = range;
        actor.defense = spellId;
        actor.spawned = false;
        actor.counter = 0;

        int spellIndex = actor.world.getSkillLevel(spellId);
        actor.speed = spellIndex;
        ObjectList tData = GameCore.actionTable.buildEffects(spellId, spellIndex);
        int[] tRow = (int[]) tData.get(0);

        switch (GameCore.actionTable.getTarget(spellId)) {
            case 1 -> {
                actionMode = 1;
                enemyList.scratch3 = 0;
                actor.kind = 1;
            }
            case 2 -> {
                actor.kind = 2;
                // Skill ids 0x10 and 0x19 start at frame 0 and every other type 2 skill at frame
                // 1; initEntry adds 0x16 to this set.
                actor.frame = (actor.defense == 0x10 || actor.defense == 0x19) ? 0 : 1;
                actionMode = 1;
                enemyList.scratch3 = 0;
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 3, 6 -> {
                actor.kind = GameCore.actionTable.getTarget(spellId);
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 4 -> {
                actor.kind = GameCore.actionTable.getTarget(spellId);
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 5 -> {
                actor.kind = 5;
                actor.wasMoving = actor.wasAttacking = false;
            }
            default -> {
            }
        }

        actionMode = 3;
        // In the needsRedraw flow, targets are picked only when the skill reaches more than one; a
        // single-target skill keeps the current selection.
        if (needsRedraw) {
            actionMode = 3;
            if (range > 1) {
                if (actor.kind == 5) selectTargets(range, enemyList);
                else selectTargets(range, heroList);
            }
            actor.hitCount = tRow[3];
        } else if (GameCore.actionTable.getTarget(spellId) == 5) {
            // Type 5 skills hit once, whatever the data row says.
            actor.hitCount = 1;
            selectTargets(range, enemyList);
        } else {
            actor.hitCount = tRow[3];
            selectTargets(range, heroList);
        }
    }

    private static void alignToAnchor(Player ee, Enemy anchor) {
        // Centres ee on the left edge of anchor: anchor.x 100, anchor width 20 and ee width 30
        // give x = 100 - 15 - 10 = 75; y sits 3 pixels below the anchor's.
        ee.x = (anchor.x - ee.randomAnimDelay(0) / 2) - anchor.randomAnimDelay(0) / 2;
        ee.y = anchor.y + 3;
    }

    private void applyHealTotal(Enemy destiny) {
        // Sums an amount over every flag2-marked entry in enemyList and hands it to the actor's
        // gauge as the new second value.
        int total = 0, i = 0;
        ObjectList cdData = GameCore.actionTable.buildEffects(destiny.defense, destiny.speed);
        // Reads the effect column (index 2) from the first row of the skill data for the actor's
        // skill id and level.
        int[] cdRow = cdData != null ? (int[]) cdData.get(0) : null;

        for (; i < enemyList.getSize(); i++) {
            Player party = (Player) enemyList.get(i);
            if (!party.selected) continue;

            switch (destiny.kind) {
                // Type 2 subtracts the target's full defense from the actor's origin Y value; the
                // result goes through percentOf with the data column and is then divided by 10.
                case 2 -> total += percentOf(
                        destiny.getOriginY() - party.getOriginY(),
                        cdRow[2]) / 10;
                // Types 3, 4 and 6 subtract only half the defense; any other kind adds nothing to
                // the total.
                case 3, 4, 6 ->
                        total += percentOf(
                                destiny.getOriginY() - party.getOriginY() / 2,
                                cdRow[2]) / 10;
                default -> {
                }
            }
        }

        // Doubled while charge 2 is valid
        if (GameCore.isChargeValid(2)) total *= 2;
        // Keeps the gauge's current value and passes the summed total alongside it.
        destiny.world.gauge.update(destiny.world.gauge.value, total);
    }

    private void initEntry(Enemy actor, int actionId) {
        int range = GameCore.actionTable.getRange(actionId);
        actor.range = range;
        actor.defense = actionId;
        actor.spawned = false;
        actor.counter = 0;
        // Marks the actor as an enemy before the mana check, so that check depends only on
        // needsRedraw and the mana.
        actor.isEnemy = true;
        actor.speed = actor.world.getSkillLevel(actionId);

        // Outside the needsRedraw flow, a skill costing more mana than the actor has stops here,
        // before kind, hitCount or targets are set.
        if (!needsRedraw && actor.isEnemy
                && actor.world.defenseBonus < GameCore.actionTable.getCost(actor.defense, actor.speed)) {
            // The message is queued only when the dialog box is empty, so repeated attempts don't
            // stack copies.
            if (dialogBox.getSize() == 0) {
                showMessage(true, "\u7075\u529b\u4e0d\u8db3", 0xFF0000, 0xFFFFFF);
            }
            return;
        }

        ObjectList skillData = GameCore.actionTable.buildEffects(actionId, actor.speed);
        int[] itemData = (int[]) skillData.get(0);

        switch (GameCore.actionTable.getTarget(actionId)) {
            case 1 -> {
                actionMode = 1;
                actor.kind = 1;
                enemyList.scratch3 = 0;
            }
            case 2 -> {
                actor.kind = 2;
                actor.frame = (actor.defense == 0x10 || actor.defense == 0x19 || actor.defense == 0x16) ? 0 : 1;
                actionMode = 1;
                enemyList.scratch3 = 0;
                actor.wasMoving = actor.wasAttacking = false;
            }
            case 3, 6 -> {
                actor.kind = GameCore.actionTable.getTarget(actionId);
                actionMode = 1;
                actor.wasMoving = false;
                enemyList.scratch3 = 0;
                actor.wasAttacking = false;
            }
            case 4 -> {
                actionMode = 1;
                actor.wasMoving = false;
                enemyList.scratch3 = 0;
                actor.wasAttacking = false;
                actor.kind = 4;
            }
            case 5 -> {
                actor.kind = 5;
                // Type 5 is the only skill type that moves actionMode to 2; the other types set 1.
                actionMode = 2;
                actor.wasMoving = actor.wasAttacking = false;
            }
            default -> {
            }
        }

        // In the needsRedraw flow, actionMode becomes 3 and targets are re-picked only for
        // multi-target skills: heroList for type 5, enemyList otherwise.
        if (needsRedraw) {
            actionMode = 3;
            if (range > 1) {
                if (actor.kind == 5) selectTargets(range, heroList);
                else selectTargets(range, enemyList);
            }
            actor.hitCount = itemData[3];
        } else {
            if (GameCore.actionTable.getTarget(actionId) == 5) {
                actor.hitCount = 1;
                selectTargets(range, heroList);
            } else {
                actor.hitCount = itemData[3];
                selectTargets(range, enemyList);
            }
            // The counter is reset a second time here, after target selection in the normal flow.
            actor.counter = 0;
        }
    }

    private void handleInput(Enemy actor, KeyInput ks) {
        // Confirm key. In the needsRedraw flow it accepts only when a single target is flagged at
        // index shadowColor in heroList, or when the skill reaches several targets; in the normal
        // flow it always accepts.
        if (ks.isPressed(262176)) {
            if (needsRedraw) {
                if (actor.range == 1 && ((Enemy) heroList.get(actor.shadowColor)).selected) {
                    cursor = 0;
                    actionMode = 3;
                } else if (actor.range > 1) {
                    cursor = 0;
                    actionMode = 3;
                }
            } else {
                actor.mode = 2;
                actor.counter = 0;
                actionMode = 3;
                menuList.clear();
                // The total is applied only once per entry: the spawned flag, cleared in
                // initEntry, guards it.
                if (!actor.spawned) applyHealTotal(actor);
            }
            return;
        }

        if (ks.isPressed(16388)) {
            // Moves the flag2 marker through heroList; in the normal flow the menu is cleared so
            // the target info below is rebuilt on this same call.
            rotateFlagsForward(heroList);
            if (!needsRedraw) menuList.clear();
        } else if (ks.isPressed(131328)) {
            rotateFlagsBackward(heroList);
            if (!needsRedraw) menuList.clear();
        } else if (ks.isPressed(8192)) {
            if (!needsRedraw) {
                if (actor.spawned) actionMode = 4;
                else actionMode = 6;
                actor.counter = 0;
                menuList.clear();
            }
            return;
        }

        // If no menu messages, show target info
        if (menuList.getSize() <= 0) {
            if (actor.range == 1) {
                int i = 0;
                while (i < heroList.getSize()) {
                    if (((Enemy) heroList.get(i)).selected) {
                        showTarget((Actor) heroList.get(i));
                        return;
                    }
                    i++;
                }
            } else {
                showMessage(false, "\u5168\u4f53\u6cbb\u7597", 0xFFFFFF, 0xFFFFFF);
            }
        }
    }

    private static void alignToTarget(Enemy dest, Player source, int pixelDist) {
        // Puts dest to the right of source's centre: source.x 50, source width 30, dest width 18
        // give 50 + 15 + 6 = 71.
        dest.x = ((source.x + 0) + source.randomAnimDelay(0) / 2) + dest.randomAnimDelay(0) / 3;
        dest.y = source.y + 3;
        // For typeId 3005 the position moves back a third of source's width: 71 - 10 = 61 in the
        // example above.
        if (source.world.unitId == 3005) dest.x -= source.randomAnimDelay(0) / 3;
    }

    public static void drawBackground(Graphics g, int x, int y) {
        // Resets the clip to the whole 240x320 screen before copying the background region.
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawImageClipped(g, frameImage, x, y, 0x15, 0, 0x14, 0xE);
    }

    private void drawFrame(Graphics g, int x, int y, int clipY1, int clipY2) {
        // clipY1 and clipY2 act as width and height here; the clip reaches 6 pixels past every
        // side so the corner pieces drawn at x - 5 and y - 5 aren't cut off.
        g.setClip(x - 6, y - 6, clipY1 + 12, clipY2 + 12);
        g.setColor(0xF5E8B8);
        // Layers, in order: cream fill, filled dark outer band, light outline, filled orange inner
        // band; the four 14x14 corner pieces from buttonSheet go on last so they cover the band
        // ends.
        g.fillRect(x, y, clipY1, clipY2);
        drawRect(g, x - 2, y - 2, clipY1 + 5, clipY2 + 5, 0x692216, 0x000000, true, false);
        drawRect(g, x, y, clipY1, clipY2, 0xFBD696, 0x000000, false, false);
        drawRect(g, x + 2, y + 2, clipY1 - 3, clipY2 - 3, 0xF68B1C, 0x000000, true, false);
        GameUtils.drawImageClipped(g, buttonSheet, x - 5, y - 5, 0x00, 0x00, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x - 5, y + clipY2 - 8, 0x00, 0x0F, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x + clipY1 - 8, y - 5, 0x0F, 0x00, 0x0E, 0x0E);
        GameUtils.drawImageClipped(g, buttonSheet, x + clipY1 - 8, y + clipY2 - 8, 0x0F, 0x0F, 0x0E, 0x0E);
    }

    private static void drawBevel(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
        // When the colours differ, the fill is drawn one pixel down and right of the border shape;
        // the border, drawn after, covers all of it but the one-pixel strip past its right and
        // bottom edges.
        if (fillColor != borderColor) {
            g.setClip(x + 1, y + 1, w, h);
            g.setColor(fillColor);
            g.fillRect(x + 1, y + 2, w, h - 2);
            g.fillRect(x + 2, y + 1, w - 2, h);
        }
        g.setClip(x, y, w, h);
        g.setColor(borderColor);
        // Two overlapping rectangles leave the four corner pixels untouched, giving the box cut
        // corners.
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
    }

    /**
     * Draws a gauge box; {@code fill} is passed on as the gradient's length.
     */
    public static void drawGlowBox(Graphics g, int x, int y, int w, int fill, int h,
                                   int color, int gradTop, int gradBot) {
        // Solid colour rectangle first, then the gradient line from gradTop to gradBot over it,
        // with fill passed through as the gradient's length.
        g.setColor(color);
        g.setClip(x, y, w + 2, h + 2);
        g.fillRect(x, y, w, h + 1);
        GameUtils.drawGradientLine(g, gradTop, gradBot, x - 2, y - 2, w, fill, h, true);
    }

    private void drawEntryPanel(Graphics g, int x, int y, int w, int h,
                                int accentColor, int highlightColor, Enemy entry) {
        // Layers: two light outlines, a highlight line on animationData, a gradient fill from
        // accentColor to highlightColor, the portrait, dark outlines, then four 13x13 corner
        // pieces.
        g.setClip(x, y, w, h);

        drawRect(g, x + 1, y + 3, w - 3, h - 6, 0xF6DB7C, 0, false, false);
        drawRect(g, x + 3, y + 1, w - 6, h - 3, 0xF3B65F, 0, false, false);

        // animationData gets its own full-screen clip, so the clip set on g doesn't limit these
        // highlight lines.
        animationData.setClip(0, 0, screenWidth, screenHeight);
        animationData.setColor(0xF4E788);
        animationData.drawLine(x + 3, y + 1, (x + w) - 6, y + 1);
        drawRect(g, x + 1, y + 2, w - 4, h - 4, accentColor, highlightColor, true, true);

        if (entry != null) {
            // Copies the entry's 40-pixel-wide portrait column, starting 8 pixels down in
            // bottomLayer, at the panel's full height.
            GameUtils.drawImageClipped(g, overlayImage, x + 4, y,
                    entry.world.getPortraitIndex() * 40, 8, 40, h);
            animationData.setClip(0, 0, screenWidth, screenHeight);
            animationData.setColor(0xF6E587);
            animationData.drawLine(x + 4, y + 1, (x + w) - 2, y + 1);
        }
        drawRect(g, x, y + 2, w - 1, h - 5, 0x913F00, 0, false, false);
        drawRect(g, x + 2, y, w - 5, h - 1, 0x913F00, 0, false, false);

        GameUtils.drawImageClipped(g, buttonSheet, x, y, 0x00, 0x1E, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, x, (y + h) - 13, 0x00, 0x2C, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, (x + w) - 13, y, 0x0E, 0x1E, 0x0D, 0x0D);
        GameUtils.drawImageClipped(g, buttonSheet, (x + w) - 13, (y + h) - 13, 0x0E, 0x2C, 0x0D, 0x0D);
    }

    private static void drawRect(Graphics g, int x, int y, int w, int h,
                                 int borderColor, int fillColor, boolean fillOrStroke, boolean gradient) {
        g.setColor(borderColor);
        // The clip is one pixel larger than the rectangle on every side so an outline on its right
        // and bottom edges isn't cut off.
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        // true fills, with a gradient from borderColor to fillColor or in solid borderColor; false
        // draws only an outline and fillColor is ignored.
        if (fillOrStroke) {
            if (gradient) GameUtils.drawGradientLine(g, borderColor, fillColor, x, y, w, h, h, false);
            else g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    private void drawStatusCard(Graphics g, int x, int y, int w, int h, Enemy entry, boolean isSelected) {
        // A selected card gets a lighter border colour; with no entry, or in the needsRedraw flow,
        // only this bevel is drawn.
        drawBevel(g, x, y, w, h, isSelected ? 16774566 : 16764270, 6890006);
        int iconY = y + 3;
        int iconX = x + 5;
        if (entry != null && !needsRedraw) {
            if (isSelected) {
                drawIcon(g, iconX, iconY, entry.world.getPortraitIndex(), isSelected);
            } else {
                // Unselected icons are centred: w 60 and icon width 40 give x + 10.
                drawIcon(g, x + (w - GameCore.buttonRects[entry.world.getPortraitIndex() + GameCore.borderBaseIndex][2]) / 2,
                        iconY, entry.world.getPortraitIndex(), isSelected);
            }
            int panelTop = GameCore.buttonRects[entry.world.getPortraitIndex() + GameCore.borderBaseIndex][3] + 5 + iconY;
            if (isSelected) {
                int panelX = iconX - 1;
                int panelY = panelTop - 4;
                int panelW = GameCore.buttonRects[entry.world.getPortraitIndex() + GameCore.borderBaseIndex][2] + 2;
                // The selected panel starts under the icon and runs down to 2 pixels above the
                // screen bottom.
                int panelH = screenHeight - panelTop - 2;
                g.setClip(panelX, panelY, panelW, panelH);
                drawEntryPanel(g, panelX + 1, panelY, panelW - 2, panelH, 53226, 12058095, entry);
                int labelY = y + 3;
                int labelX = iconX + (GameCore.buttonRects[entry.world.getPortraitIndex() + GameCore.borderBaseIndex][2] + 4);
                GameUtils.drawImageClipped(g, buttonSheet, labelX, labelY,
                        GameCore.buttonRects[GameCore.levelIcon][0], GameCore.buttonRects[GameCore.levelIcon][1],
                        GameCore.buttonRects[GameCore.levelIcon][2], GameCore.buttonRects[GameCore.levelIcon][3]);
                // Level, HP and MP label icons are stacked down the card with 5- and 4-pixel gaps,
                // each taking its source rectangle from GameCore.buttonRects.
                GameUtils.drawImageClipped(g, buttonSheet, labelX, labelY + 5 + GameCore.buttonRects[GameCore.levelIcon][3],
                        GameCore.buttonRects[GameCore.hpIcon][0], GameCore.buttonRects[GameCore.hpIcon][1],
                        GameCore.buttonRects[GameCore.hpIcon][2], GameCore.buttonRects[GameCore.hpIcon][3]);
                GameUtils.drawImageClipped(g, buttonSheet, labelX,
                        labelY + 5 + GameCore.buttonRects[GameCore.levelIcon][3] + GameCore.buttonRects[GameCore.hpIcon][3] + 4,
                        GameCore.buttonRects[GameCore.mpIcon][0], GameCore.buttonRects[GameCore.mpIcon][1],
                        GameCore.buttonRects[GameCore.mpIcon][2], GameCore.buttonRects[GameCore.mpIcon][3]);
                drawBevel(g, GameCore.buttonRects[GameCore.levelIcon][2] + labelX + 3, labelY, 27,
                        GameCore.buttonRects[GameCore.levelIcon][3], 16762219, 16762219);
                // Width of the level number, right-aligned in its box
                int textWidth = 0;
                byte[] digits = GameUtils.intToDigits(entry.world.rank);
                // Digits equal to 1 count 5 pixels, 2 counts 6, any other 7; level 12 gives 5 + 6
                // = 11, so the number starts 15 pixels right of the level icon's right edge.
                for (int i = 0; i < digits.length; i++) {
                    if (digits[i] == 1) {
                        textWidth += 5;
                    } else if (digits[i] == 2) {
                        textWidth += 6;
                    } else {
                        textWidth += 7;
                    }
                }
                drawDamageText(g, entry.world.rank,
                        GameCore.buttonRects[GameCore.levelIcon][2] + labelX + 27 - textWidth - 1, labelY + 2, 2, 0);
            }
            // HP bar
            int hpY = y + 3 + (GameCore.buttonRects[entry.world.getPortraitIndex() + GameCore.borderBaseIndex][3] + 5) + 4;
            // Both bars sit 45 pixels in from the card's right edge, in a 38x12 bevel whose colour
            // depends on selection.
            int hpX = x + w - 5 - 40;
            if (isSelected) {
                drawBevel(g, hpX, hpY - 4, 38, 12, 16762219, 16762219);
            } else {
                drawBevel(g, hpX, hpY - 4, 38, 12, 16293698, 16293698);
            }
            int hp = entry.world.hp;
            // The fill works out to hp * 32 / maxHp, so a full bar matches the 32-pixel width: hp
            // 50 of 200 gives 1600 * 100 / 20000 = 8.
            drawGlowBox(g, hpX + 5, hpY, 32, ((hp << 5) * 100) / (entry.world.maxHp * 100), 7, 9783631, 32356, 10354438);
            drawDamageText(g, hp, hpX + 1, hpY - 4, 2, 0);
            // MP bar
            int mpX = x + w - 5 - 40;
            // The MP bar sits 16 pixels below the HP bar and uses the same fill formula with mana
            // and maxMana.
            int mpY = hpY + 4 + 12;
            int mana = entry.world.defenseBonus;
            int manaFill = ((mana << 5) * 100) / (entry.world.actionCount * 100);
            if (isSelected) {
                drawBevel(g, mpX, mpY - 4, 38, 12, 16762219, 16762219);
            } else {
                drawBevel(g, mpX, mpY - 4, 38, 12, 16293698, 16293698);
            }
            drawGlowBox(g, mpX + 5, mpY + 4 - 4, 32, manaFill, 7, 9783631, 16731648, 16774656);
            drawDamageText(g, mana, mpX + 1, mpY - 4, 2, 0);
        }
    }

    /**
     * Draws the portrait icon with the given index; unselected icons come from 46 pixels further right.
     */
    private void drawIcon(Graphics g, int x, int y, int statusId, boolean selected) {
        // Each GameCore.buttonRects row is read as source x, source y, width and height in
        // buttonSheet.
        int base = GameCore.borderBaseIndex;
        int offset = selected ? 0 : 46;
        GameUtils.drawImageClipped(g, this.buttonSheet, x, y, GameCore.buttonRects[base + statusId][0] + offset,
                GameCore.buttonRects[base + statusId][1], GameCore.buttonRects[base + statusId][2],
                GameCore.buttonRects[base + statusId][3]);
    }

    /**
     * Draws the status marker above an actor.
     */
    public static void drawStateIcon(Graphics g, Actor actor) {
        // Raised actors draw cellSize pixels higher, and the marker sits above the actor by the
        // height of its current frame, or by 30 for defense 3005.
        int offX = actor.passive ? cellSize : 0;
        int lift = actor.randomAnimOffset(actor.getSequenceId());
        if (actor.defense == 3005) lift = 30;
        // deathDelay 1 to 5 picks one of five 15x15 cells along the top row of backImage; any
        // other value draws nothing.
        switch (actor.deathDelay) {
            case 1 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x3C, 0x00, 0x0F, 0x0F);
            case 2 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x00, 0x00, 0x0F, 0x0F);
            case 3 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x2D, 0x00, 0x0F, 0x0F);
            case 4 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x1E, 0x00, 0x0F, 0x0F);
            case 5 -> GameUtils.drawImageClipped(g, backImage, actor.x, (actor.y - offX) - lift, 0x0F, 0x00, 0x0F, 0x0F);
            default -> {
            }
        }
    }

    /**
     * Draws one of five icons around (x, y), large (35x31) or small (17x17).
     */
    private static void drawSkillIcon(Graphics g, Image image, int x, int y, int animKind, boolean upgraded) {
        // Large icons are offset by 17 and 15 and small ones by 8, so (x, y) is roughly their
        // centre; an animKind outside 0 to 4 draws nothing.
        switch (animKind) {
            case 0 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x00, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x12, 0x60, 0x11, 0x11);
                }
            }
            case 1 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x20, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x24, 0x52, 0x11, 0x11);
                }
            }
            case 2 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x24, 0x20, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x00, 0x60, 0x11, 0x11);
                }
            }
            case 3 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x24, 0x00, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x24, 0x40, 0x11, 0x11);
                }
            }
            case 4 -> {
                if (upgraded) {
                    GameUtils.drawImageClipped(g, image, x - 17, y - 15, 0x00, 0x40, 0x23, 0x1F);
                } else {
                    GameUtils.drawImageClipped(g, image, x - 8, y - 8, 0x36, 0x40, 0x11, 0x11);
                }
            }
            default -> {
            }
        }
    }

    private void setHidden(boolean on) {
        // Only an idle timer is restarted, so repeated calls don't extend a running delay; the
        // flag is updated every time.
        if (clearTimer == 0) clearTimer = 6;
        hasMoved = on;
    }

    private void showEntryMessage(boolean add, Actor actor) {
        // Shows the actor's name in white with a white shadow.
        showMessage(add, actor.data.getName(), 0xFFFFFF, 0xFFFFFF);
    }

    /**
     * Queues a plain text message.
     */
    private void showMessage(boolean toDialog, String text, int textColor, int shadowColor) {
        // The measured width is passed as both the text width and the maximum width, with no image
        // and all positions zero.
        queueMessage(toDialog, text, 0, null,
                GameCore.font.stringWidth(text), 0, 0, 0,
                GameCore.font.stringWidth(text),
                textColor, shadowColor);
    }

    /**
     * Queues a message on the dialog box or on the menu list.
     */
    private void queueMessage(boolean useDialog, String text, int msgX, Image msgImage,
                              int fontW, int boxX, int boxY, int drawX,
                              int maxWidth, int textColor, int shadowColor) {
        // Each message is a new Building used purely as a holder for text, sprite, position and
        // colours.
        Building msg = new Building(null);
        msg.targetX = msgX;
        msg.width = fontW;
        msg.name = text;
        msg.x = boxX;
        msg.y = boxY;
        msg.startX = drawX;
        msg.startY = maxWidth;
        msg.img = msgImage;
        msg.speedX = textColor;
        msg.dz = shadowColor;
        if (useDialog) {
            // dialogBox and menuList are static, so messages queued here are shared by every
            // BattleScene instance.
            dialogBox.add(msg);
            countdown = 0xC;
        } else {
            menuList.add(msg);
        }
    }

    private static void setupItemTargets(boolean primary, int[] itemData, int weaponType,
                                         Actor actor, int power) {
        // Items hitting at most one target leave the actor's frame tables untouched.
        if (itemData[3] <= 1) return;
        int targetIdx;
        // Weapon types 1, 3, 5, 6 and 7 map to slots 0 to 4; any other type shares slot 0 with
        // type 1.
        switch (weaponType) {
            case 1 -> targetIdx = 0;
            case 3 -> targetIdx = 1;
            case 5 -> targetIdx = 2;
            case 6 -> targetIdx = 3;
            case 7 -> targetIdx = 4;
            default -> targetIdx = 0;
        }

        // Types 1 and 3 get one entry fewer than the hit count, each scaled from its own column
        // starting at index 6: a hit count of 3 reads columns 6 and 7.
        if (weaponType == 1 || weaponType == 3) {
            actor.frames[targetIdx] = null;
            actor.frames[targetIdx] = new int[itemData[3] - 1];
            for (int i = 0; i < actor.frames[targetIdx].length; i++)
                actor.frames[targetIdx][i] = percentOf(power, itemData[(i + 5) + 1]);
        } else {
            // Other types get one entry per hit, all scaled from the same column 2.
            actor.frames[targetIdx] = null;
            actor.frames[targetIdx] = new int[itemData[3]];
            for (int i = 0; i < actor.frames[targetIdx].length; i++)
                actor.frames[targetIdx][i] = percentOf(power, itemData[2]);
        }
    }

    /**
     * Covers the area with the overlay colour, two rows per draw call.
     */
    public static void fillPattern(int[] fillData, Graphics g, int x, int y, int width, int height) {
        int overlayAlpha = alpha;
        int color = overlayColor;
        int[] rows;
        // A caller-supplied buffer is used as given, so it must already hold two rows of width
        // pixels.
        if (fillData != null) {
            rows = fillData;
        } else {
            turnCount = width;
            rows = new int[width << 1];
            // Alpha values up to 255 are complemented before the shift: 191 leaves 0x40 in the top
            // byte, so the white overlay is drawn at alpha 64.
            int argb = color | (overlayAlpha <= 255 ? ~overlayAlpha : overlayAlpha) << 24;
            for (int i = 0; i < rows.length; i++) {
                rows[i] = argb;
            }
        }
        // Draws height / 2 strips of two rows each, so an odd height leaves one row undrawn.
        for (int i = 0; i < height / 2; i++) {
            g.drawRGB(rows, 0, width, 0, (i << 1) + 0, width, 2, true);
        }
    }

}
