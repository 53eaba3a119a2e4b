/*
 * Runs a turn-based battle screen. `setAction` starts a skill and picks targets, and
 * `handleInput2` reads keys to confirm or change them. `handleInput(Enemy)` then plays the skill
 * frame by frame, applying hits to selected targets, while `updateCharge(Enemy, int)` handles
 * knockback and defeat of units that were hit. These handlers share `actionMode`, `menuList`,
 * `dialogBox`, `effectList2` and `needsRedraw`, and `handleInput(Enemy)` resets `actionMode` to 5
 * when a skill ends.
 */
package com.game.battle;

import com.game.actor.SkillTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import dream.GameCore;

/**
 * Battle state is held per instance, but the screen size, background, dialog and menu lists,
 * `shakeActive`, `anyActed` and `animTick` are static and so shared by every instance.
 */
public final class BattleScene {
    /**
     * Plays one frame of the actor's skill, driven by `enemy.counter`. Frame 6 sets state, damage
     * and the skill; later frames spawn target effects, advance effects and apply hits. Cleanup
     * needs both a finished effect and counter 26, so a skill lasts at least 20 frames past setup.
     */
    private void handleInput(Enemy enemy) {
        enemy.counter++;
        showActionName((Actor) enemy);

        if (enemy.counter == 6) {
            enemy.wasAttacking = false;
            showUnitBubble(false, enemy);
            enemy.setPlayMode((byte) 1);
            enemy.setState(4);

            // `drainTotal` and `drainRemaining` start equal, both looked up by skill id
            // (`defense`) and `speed`.
            enemy.drainTotal = GameCore.actionTable.calcCost(enemy.defense, enemy.speed);
            enemy.drainRemaining = enemy.drainTotal;

            applyHealTotal(enemy);
            // Runs before any hit below, since hits compare `target.timer` with `hitCount`.
            resetAttackCounts(enemyList);

            if (enemy.defense == 6) {
                holdFlash2 = true;
            }
        } else if (enemy.counter > 6) {
            if (enemy.getCurrentValue() > 0) {
                // `wasAttacking` makes target effects spawn once, on the first frame after setup
                // that the actor has frames.
                if (!enemy.wasAttacking) {
                    for (int i = 0; i < enemyList.getSize(); i++) {
                        Actor target = (Player) enemyList.get(i);

                        if (target.selected) {
                            addHitEffect(target, i, enemy, 0);
                        }
                    }
                    enemy.wasAttacking = true;
                }
            }

            // Effects of type -13 belong to the running skill
            for (int i = 0; i < effectList2.getSize(); i++) {
                Building building = (Building) effectList2.get(i);

                if (building.targetX == -13) {
                    building.counter++;

                    // A finished effect sets `wasMoving` on the actor, which with counter 26 or
                    // more triggers cleanup.
                    if (building.isFinished()) {
                        building.setState(11);
                        enemy.wasMoving = true;
                    }

                    // Skills 6 and 21 skip this call; skill 21 can still reach `resetBattle`
                    // through the frame check below.
                    if (!shakeActive && !enemy.wasMoving
                            && building.getCurrentValue() > 0 && !shakeActive
                            && enemy.defense != 6 && enemy.defense != 21) {
                        resetBattle(0, 1, 12, false);
                    }
                }
            }

            for (int i = 0; i < enemyList.getSize(); i++) {
                Actor target = (Player) enemyList.get(i);
                if (!target.selected) {
                    continue;
                }

                for (int k = 0; k < effectList2.getSize(); k++) {
                    Building building = (Building) effectList2.get(k);

                    // `upgradeCost` holds the target's index in `enemyList`, tying each effect to
                    // one target.
                    if (building.targetX == -13 && building.upgradeCost == i) {
                        if (building.getCurrentValue() > 0) {
                            for (int m = 0; m < building.getCurrentValue(); m++) {
                                // A frame value of 0 at column 1 either fires the one-time
                                // `resetBattle` (effect `productionTime` 6 or skill 21) or sets
                                // `actionLocked`.
                                if (building.getValue(m, (byte) 1) == 0) {
                                    if (building.productionTime == 6 || enemy.defense == 21) {
                                        if (!shakeActive && !anyActed) {
                                            resetBattle(0, 1, 12, true);
                                            anyActed = true;
                                        }
                                    } else {
                                        actionLocked = true;
                                    }
                                }
                            }
                        }

                        // Apply one hit per new effect frame that reaches the target
                        if (building.cooldown != building.getFrameIndex()
                                && collides(building, target)) {
                            // `cooldown` keeps the last frame that hit, so a frame held for
                            // several ticks hits once; `target.timer` caps hits per target, e.g.
                            // `hitCount` 3 allows three hits however many frames match.
                            building.cooldown = building.getFrameIndex();
                            if (target.timer < enemy.hitCount) {
                                applyHit(enemy, target, true, true);
                                target.timer++;
                            }
                        }
                    }
                }
            }

            // Cleanup sends the actor home, idle, facing 0 in mode 1, clears attack flags and the
            // menu, and resets `actionMode` to 5 for the next turn.
            if (enemy.wasMoving && enemy.counter >= 26) {
                releaseSoundPlayer();
                anyActed = false;

                resetPosition(enemy);
                enemy.setState(0);
                enemy.setPlayMode((byte) 0);
                enemy.mode = 1;
                enemy.counter = 0;

                if (enemy.attacking) {
                    enemy.attacking = false;
                    enemy.speedX = 0;
                }

                releaseSoundPlayer();
                holdFlash2 = false;
                actionMode = 5;

                advanceCounter(enemy);
                resetAttackCounts(enemyList);
                menuList.clear();

                if (needsRedraw) {
                    cursor = 0;
                }
            }
        }
    }

    /**
     * Per-frame upkeep for a hit unit: applies a queued effect once, turns a unit at 0 hp or below
     * into state 8 with empty frame tables, and in state 6 plays a sliding knockback before
     * settling `pendingDelta`.
     */
    private void updateCharge(Enemy enemy, int index) {
        if (enemy.state == 0 && enemy.flipped) {
            spawnEffect(enemy.deathDelay, enemy);
            enemy.flipped = false;
        }

        // hp is clamped so it does not stay negative.
        if (enemy.model.initialHp <= 0) {
            enemy.model.initialHp = 0;
            enemy.setState(8);
            enemy.frames = new int[9][];
            enemy.frameSizes = new int[5][];
            enemy.speedX = 0;
            enemy.dz = 0;
            enemy.x_scale = 0;
            enemy.deathDelay = 7;
        }

        if (enemy.state != 6) {
            return;
        }

        enemy.counter++;

        if (enemy.counter == 1) {
            // The knockback step starts at 6; each later frame moves x by the step and shrinks it
            // with `computeOffset(step, 1)` until it reaches 0, then the unit snaps home.
            enemy.homeX = 6;
        } else if (enemy.counter > 1) {
            if (enemy.homeX != 0) {
                enemy.x += enemy.homeX;
                int n = enemy.counter;
                enemy.homeX = computeOffset(enemy.homeX, 1);
            } else {
                resetPosition(enemy);
                enemy.counter = 0;
                enemy.setState(0);

                // The pending change is added to `attackTimer` only after the slide, `damageTotal`
                // mirrors the total, and zeroing `pendingDelta` keeps it from applying twice.
                enemy.attackTimer += enemy.pendingDelta;
                enemy.damageTotal = enemy.attackTimer;
                enemy.pendingDelta = 0;

                if (enemy.dead) {
                    dialogBox.clear();
                    showEntryMessage(true, enemy);
                    showMessage(true, "倒下了！", 0, 0);
                }
            }
        }
    }

    /**
     * Reads selection keys for the acting unit; counter below 2 skips the first frame so the press
     * that opened selection is not taken as a choice.
     */
    private void handleInput2(Enemy enemy, KeyInput keys) {
        enemy.counter++;

        if (enemy.counter < 2) {
            return;
        }

        // This mask commits the choice. With `needsRedraw`, a single-target skill needs the unit
        // at `shadowColor` selected, otherwise an error is shown. Without it, the actor moves to
        // mode 2 and `actionMode` 3.
        if (keys.isPressed(262176)) {
            if (needsRedraw) {
                if (enemy.range == 1) {
                    Player target = (Player) enemyList.get(enemy.shadowColor);

                    if (target.selected) {
                        cursor = 0;
                        actionMode = 3;
                        return;
                    }

                    dialogBox.clear();
                    showMessage(true, "选错了", 16777215, 16711680);
                } else if (enemy.range > 1) {
                    cursor = 0;
                    actionMode = 3;
                }
            } else {
                enemy.mode = 2;
                enemy.counter = 0;
                actionMode = 3;
                menuList.clear();
            }

            return;
        }

        // These masks change the selection; outside `needsRedraw` the menu is cleared so the panel
        // below is rebuilt for the new target.
        if (keys.isPressed(16388)) {
            resetUnits(enemyList);
            if (!needsRedraw) {
                menuList.clear();
            }
        } else if (keys.isPressed(131328)) {
            nextAliveIndex(enemyList);
            if (!needsRedraw) {
                menuList.clear();
            }
        } else if (keys.isPressed(8192)) {
            if (!needsRedraw) {
                actionMode = 0;
                enemy.counter = 0;
                menuList.clear();
            }

            return;
        }

        for (int i = 0; i < enemyList.getSize(); i++) {
            Player target = (Player) enemyList.get(i);
            if (target.selected) {
                target.showHealthBar = true;
            } else {
                target.showHealthBar = false;
            }
        }

        // The panel is built only while the menu is empty, so it is not queued again every frame.
        if (menuList.getSize() > 0) {
            return;
        }

        if (enemy.range == 1) {
            for (int i = 0; i < enemyList.getSize(); i++) {
                if (((Player) enemyList.get(i)).selected) {
                    showTarget((Player) enemyList.get(i));
                    return;
                }
            }
        } else {
            showMessage(false, "对全体攻击", 16777215, 16777215);
        }
    }

    public static void drawBackground2(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawImageClipped(g, frameImage, x, y, 0, 0, 21, 14);
    }

    private void drawCursor(Graphics g, Actor actor) {
        if (heroList.getSize() > 0) {
            // `animTick % 4` is 0..3, so the subtracted term is -2..1: at tick 0 the cursor sits 2
            // below `actor.y - height - 30`, at tick 3 one above.
            int drawX = actor.x;
            // Bobs up and down with the animation tick
            int y = actor.y - actor.randomAnimOffset(0) - 30 - ((int) (animTick % 4L) - 2);

            if (bottomLayer != null) {
                GameUtils.drawImageClipped(g, bottomLayer, drawX, y, 54, 82, 14, 19);
            }
        }
    }

    /**
     * Returns true and sends the player home in mode 0 when its target is in state 8 or flagged
     * dead, so the caller can drop the attack.
     */
    private boolean resetIfDefeated(Player player, Enemy enemy) {
        boolean result = false;

        if (enemy.state == 8 || enemy.dead) {
            resetPosition(player);
            player.counter = 0;
            player.mode = 0;
            result = true;
        }
        return result;
    }

    /**
     * Advances the window until it lands on a unit neither moving nor in state 8; the list must
     * hold such a unit or the loop keeps going.
     */
    private int nextAlive(ObjectList list) {
        Actor actor;

        do {
            advanceWindow(list, true);
            actor = (Actor) list.get(list.scratch3);
        } while (actor.moving || actor.state == 8);

        return list.scratch3;
    }

    /**
     * 0 against a hurt defender, else 5 plus the smaller of (defender level / attacker level − 1)
     * and 3 × level gap, each floored at 0. E.g. attacker 10, defender 25: min(1, 45) + 5 = 6;
     * defender 5 gives 5. Attacker level must be nonzero.
     */
    private static int computeBonus(Actor attacker, Actor defender) {
        return !defender.hurt ? Math.min(Math.max(defender.model.rank / attacker.model.rank - 1, 0), Math.max((defender.model.rank - attacker.model.rank) * 3, 0)) + 5 : 0;
    }

    /**
     * Rebuilds the menu for one target: the `HEADER_ROW` panel from `panelRects` goes in first,
     * then the level banner, attribute skill and entry message.
     */
    private void showTarget(Actor actor) {
        menuList.clear();

        queueMessage(false, null, 1, buttonSheet, GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][0], GameCore.cellRects[GameCore.headerRow][1], GameCore.cellRects[GameCore.headerRow][2], GameCore.cellRects[GameCore.headerRow][3], 0, 0);

        showBanner(actor.model.rank);
        showSkill(actor.model.getAttribute());
        showEntryMessage(false, actor);
    }

    /**
     * Stores the skill type in `range` and the id in `defense` before any check, so a refused
     * skill still leaves them set. Skill 23 targets `enemyList` from index 0, skills 22 and 24
     * make the actor its own target, 25 to 27 are refused in battle, and all others select over
     * `heroList`.
     */
    private void setAction(Actor actor, int skillId) {
        int type = skillTable.getType(skillId);

        actor.range = type;
        actor.defense = skillId;
        actor.spawned = true;
        actor.kind = 5;
        actor.wasMoving = false;
        actor.wasAttacking = false;

        actor.counter = 0;

        if (actor.defense == 23) {
            actionMode = 1;
            enemyList.scratch3 = 0;
        } else {
            if (actor.defense == 22) {
                if (needsRedraw) {
                    dialogBox.clear();
                    showMessage(true, "现在不能使用", 16777215, 16777215);
                    return;
                }

                // Skill 22 is also refused when any unit in `enemyList` has `stats.total` above
                // 3000.
                for (int i = 0; i < enemyList.getSize(); i++) {
                    if (((Player) enemyList.get(i)).world.unitId > 3000) {
                        dialogBox.clear();
                        showMessage(true, "现在不能使用", 16777215, 16777215);
                        return;
                    }
                }
            }

            if (actor.defense == 25 || actor.defense == 26 || actor.defense == 27) {
                dialogBox.clear();
                showMessage(true, "战斗时不可用", 16777215, 16777215);
                return;
            }

            if (actor.defense == 24) {
                if (actor.attacking) {
                    dialogBox.clear();
                    showMessage(true, "无法再使用", 16777215, 16777215);
                    return;
                }

                // `heroList` holds `Enemy` objects; all are deselected so only the actor is chosen
                // for skill 24, which then skips `selectTargets`.
                for (int i = 0; i < heroList.getSize(); i++) {
                    Actor other = (Enemy) heroList.get(i);
                    other.selected = false;
                    other.wasMoving = false;
                    other.wasAttacking = false;
                }
                actor.selected = true;
                heroList.scratch3 = heroList.indexOf(actor);
                actor.mode = 2;
                actor.counter = 0;

                actionMode = 3;
                return;
            }

            actionMode = 2;
        }

        // `needsRedraw` skips selection and goes straight to `actionMode` 3; for skill 22
        // `actionMode` rises from 2 to 3 here while `heroList` selection still runs.
        if (needsRedraw) {
            actionMode = 3;
        } else if (actor.defense == 23) {
            selectTargets(type, enemyList);
        } else {
            if (actor.defense == 22) {
                heroList.scratch3 = heroList.indexOf(actor);
                actor.mode = 2;
                actor.counter = 0;

                actionMode = 3;
            }

            selectTargets(type, heroList);
        }
    }
}
