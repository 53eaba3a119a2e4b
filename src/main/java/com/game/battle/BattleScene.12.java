/*
 * Turns battle commands that arrive as ids into selection and action state. Each entry point scans
 * a list for the actor whose id matches and marks it as its list's selectedIndex. It then resets
 * that actor's counter, moving and mode fields, sets actionMode and cursor, and calls showScore.
 * The static effectList is looked up by model id, and actors with isEnemy set are indexed in
 * heroList, the rest in enemyList.
 */
package com.game.battle;

import com.a.a.image.ObjectList;
import com.a.a.image.PngImage;
import javax.microedition.lcdui.Image;

import dream.GameCore;

import java.io.IOException;

public final class BattleScene {
    /**
     * The loop finds the executor by itemId and sets flag2 on every inactive actor matching
     * targetId; one actor can be both.
     */
    public final void activateItem(int itemId, int targetId, int actionType) {
        Actor executor = null;
        for (int i = 0; i < effectList.getSize(); i++) {
            Actor actor = (Actor) effectList.get(i);
            if (!actor.active) {
                if (actor.model.id == itemId) {
                    // a second matching actor cancels the whole activation
                    if (executor != null) return;

                    if (actor.isEnemy) {
                        critFlag = true;
                        heroList.scratch3 = heroList.indexOf(actor);
                    } else {
                        critFlag = false;
                        enemyList.scratch3 = enemyList.indexOf(actor);
                    }

                    executor = actor;
                }

                if (actor.model.id == targetId) actor.selected = true;
            }
        }
        // Runs only when exactly one inactive actor matched itemId; mode and counter are written
        // after setAction returns, so these values are the ones left.
        if (executor != null) {
            menuList.clear();
            setAction(executor, actionType);
            executor.mode = 3;
            executor.counter = 0;
            cursor = 1;
        }
    }

    public final void showPanel(int slotIndex, int itemId, int customSkinId) throws IOException {
        // Any value outside 0 to 4 returns before any state changes.
        if (customSkinId < 0 || customSkinId > 4) return;

        // Every hero with a matching model id is reset, and the last match decides selectedIndex;
        // with no match, the rest of the method still runs.
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.model.id == itemId) {
                heroList.scratch3 = heroList.indexOf(hero);

                hero.menuIndex = 0;
                hero.shadowColor = customSkinId;
                hero.counter = 0;
                hero.moving = false;
                hero.mode = 0;
            }
        }
        needsRedraw = true;
        // The image is loaded again on each call; an IOException here leaves the heroes already
        // changed but actionMode and cursor untouched.
        PngImage uiImage = new PngImage("/ui.png", (byte) 1);
        uiImage.toGrayscale(2);
        currentLayer = uiImage.toImage();
        actionMode = 0;
        cursor = 3;
        showScore(slotIndex);
    }

    public final void setSlotState(int slotIndex, int itemId, int targetIndex) {
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);
            if (hero.world.id == itemId) {
                // A negative targetIndex is not rejected, and heroes changed earlier in the loop
                // stay changed after this return.
                if (targetIndex >= hero.world.skills.getSize()) return;

                heroList.scratch3 = heroList.indexOf(hero);

                hero.shadowColor = targetIndex;
                hero.counter = 0;
                hero.moving = false;
                hero.mode = 0;
                hero.world.skills.scratch3 = 0;
            }
        }
        needsRedraw = true;
        actionMode = 6;
        cursor = 3;
        showScore(slotIndex);
        // If no hero matched, this uses whichever hero was selected before the call.
        resetWindow(((Enemy) heroList.get(heroList.scratch3)).world.skills, 5);
    }

    public final void selectOption(int panelSlot, int heroId, int option) {
        for (int i = 0; i < heroList.getSize(); i++) {
            Enemy hero = (Enemy) heroList.get(i);

            if (hero.world.id == heroId) {
                hero.shadowColor = -1;
                // entries are int arrays whose first element is the option id
                for (int j = 0; j < GameCore.playerItems.getSize(); j++) {
                    // The last matching entry wins: with first elements 7, 3, 7 and option 7,
                    // shadowColor becomes 2.
                    if (((int[]) GameCore.playerItems.get(j))[0] == option) hero.shadowColor = j;
                }
                // With no matching entry, the hero keeps shadowColor -1 and nothing further
                // changes.
                if (hero.shadowColor == -1) return;
                heroList.scratch3 = heroList.indexOf(hero);

                hero.counter = 0;
                hero.moving = false;
                hero.mode = 0;
                GameCore.playerItems.scratch3 = 0;
                break;
            }
        }
        needsRedraw = true;
        actionMode = 4;
        cursor = 3;
        showScore(panelSlot);
        resetWindow(GameCore.playerItems, 5);
    }

    public final void toGrayscale(int nextState) {
        // The state switch is made before releaseResources is called.
        paused = true;
        holdFlash2 = false;
        animTick = 0L;
        GameCore.gameState = nextState;
        releaseResources();
    }

    public final void updateSelection(int menuIndex, int targetId) {
        heroList.scratch3 = pickTargetIndex();
        Enemy currentHero = (Enemy) heroList.get(heroList.scratch3);
        needsRedraw = true;

        // -1 targets every enemy, -2 targets every hero, anything else a single actor id
        if (targetId == -1) {
            selectTargets(enemyList.getSize(), enemyList);
            // range records how many targets were passed to selectTargets, here the whole enemy
            // list.
            currentHero.range = enemyList.getSize();
            actionMode = 1;
            enemyList.scratch3 = 0;
        } else if (targetId != -2) {
            for (int i = 0; i < effectList.getSize(); i++) {
                Actor actor = (Actor) effectList.get(i);
                if (!actor.active && actor.model.id == targetId) {
                    if (actor.isEnemy) {
                        actionMode = 2;
                        currentHero.range = 1;
                        // shadowColor holds the target's index in the list it was found in.
                        currentHero.shadowColor = heroList.indexOf(actor);
                        selectTargets(currentHero.range, heroList);
                    } else {
                        actionMode = 1;
                        enemyList.scratch3 = 0;
                        currentHero.range = 1;
                        currentHero.shadowColor = enemyList.indexOf(actor);
                        selectTargets(currentHero.range, enemyList);
                    }
                    break;
                }
            }
        } else {
            selectTargets(heroList.getSize(), heroList);
            currentHero.range = heroList.getSize();
            actionMode = 2;
        }

        cursor = 3;
        showScore(menuIndex);
    }
}
