/*
 * Plays battle actions one frame at a time. updateAction is called with the acting Player and
 * branches on actionType and skillId into fixed timelines keyed on attacker.tick. Each timeline
 * announces the move and creates Building objects, which go into both effectList and drawList. It
 * tests attacker or effects against the Defenders in targetList with collides, capping damage per
 * target by hitsTaken against maxHits and using lastHitFrame to allow one hit per animation frame.
 * When its end condition holds, it restores poses, resets tick to 0, sets stage to 1 and
 * actionDone, and resets actionList. Static flags such as shaking are shared across all actions.
 */
package com.game.battle;

import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;

public final class BattleScene {

    // Advances the attacker's current action by one frame.
    private void updateAction(Player attacker) {
        // Each case is a timeline over attacker.tick, which rises by one per call; steps fire on
        // exact tick values, and the action ends only when a tick threshold and an animation or
        // finished condition both hold. Every completion sets tick to 0, stage to 1 and
        // actionDone, so calling again with the same actionType would start the timeline from the
        // beginning. Unknown actionType values fall to default and do nothing.
        switch (attacker.kind) {
            // Normal attack on the one Enemy at targetList.selectedIndex: a critical roll on
            // the first call, effect and banner at tick 3, evade test at 4, strike animation from
            // 6, contact hits after that, and cleanup at ticks 19 and 20.
            case 1:
                {
                    Enemy target = (Enemy) heroList.get(heroList.scratch3);
                    // The roll runs while tick is still 0, so only on the first call of the
                    // action. hitChance is compared with GameUtils.randomRange(0, 100); a
                    // hitChance of 30 sets critical whenever the random value is below 30. Stance
                    // 3 then always clears it.
                    if (attacker.counter == 0 && !needsRedraw) {
                        if (GameUtils.randomRange(0, 100) < computeBonus(attacker, target)) {
                            target.visible = true;
                        } else {
                            target.visible = false;
                        }
                        if (target.deathDelay == 3) {
                            target.visible = false;
                        }
                    }
                    // Half the target's first frame width when critical, else 0; a 48-pixel frame
                    // gives 24, added to target.posX on each critical contact.
                    int critBonus = target.visible ? target.randomAnimDelay(0) / 2 : 0;
                    attacker.counter++;
                    // Tick 3 fixes maxHits at 1, so the normal attack deals damage at most once;
                    // the attacker is nudged 2 px right before the effect and banner start.
                    if (attacker.counter == 3) {
                        resetAttackCounts(heroList);
                        attacker.hitCount = 1;
                        attacker.x += 2;
                        menuList.clear();
                        playEffect(attacker.skill.effectId());
                        showMessage(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215);
                        break;
                    }
                    if (attacker.counter == 4) {
                        // beginStrike runs only when checkEvade returns false; either way the
                        // timeline carries on to tick 6.
                        if (!resetIfDefeated(attacker, target)) {
                            alignToAnchor(attacker, target);
                        }
                        break;
                    }
                    if (attacker.counter == 6) {
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(3);
                        attacker.x += 4;
                        break;
                    }
                    if (attacker.counter > 6) {
                        // A contact counts once per attacker animation frame: lastHitFrame keeps
                        // the frame that hit, so overlapping on the same frame over several ticks
                        // scores once. A critical target is pushed by critBonus and moved 2 up,
                        // and showCritical runs in place of damage. Otherwise applyDamage runs
                        // while hitsTaken is below maxHits, and hitsTaken counts every contact,
                        // even past the cap.
                        if (attacker.cooldown != attacker.getFrameIndex() && collides(attacker, target)) {
                            attacker.cooldown = attacker.getFrameIndex();
                            if (target.visible) {
                                target.x = critBonus + target.x;
                                target.y -= 2;
                                spawnHitMarker(target);
                            } else {
                                if (target.timer < attacker.hitCount) {
                                    performHit(attacker, target, false);
                                }
                                target.timer++;
                            }
                        }
                        // Cleanup waits until the strike animation has finished and tick is at
                        // least 18; tick 19 restores both poses and steps the attacker 2 px, and
                        // tick 20 puts it back at homeX with its state, animation set and
                        // lastHitFrame reset.
                        if (attacker.isFinished() && attacker.counter >= 18) {
                            if (attacker.counter == 19) {
                                resetPosition(target);
                                resetPosition(attacker);
                                attacker.x += 2;
                                break;
                            }
                            if (attacker.counter == 20) {
                                resetPosition(attacker);
                                attacker.setState(0);
                                attacker.setPlayMode((byte) 0);
                                attacker.x = attacker.startX;
                                attacker.cooldown = 0;
                                // stage 1 and actionDone tell the caller the action is over; tick
                                // 0 makes a repeat of this action roll again on its first call.
                                attacker.mode = 1;
                                attacker.counter = 0;
                                attacker.setState(0);
                                attacker.moving = true;
                                if (needsRedraw) {
                                    cursor = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            // Skill strike on the selected targets; the timeline ends at endFrame + 1, which is 32
            // for skill 31 and 22 for others.
            case 2:
                {
                    int endFrame;
                    if (attacker.defense == 31) {
                        endFrame = 31;
                    } else {
                        endFrame = 21;
                    }
                    Enemy target = null;
                    // The loop leaves target at the last selected Enemy and points
                    // selectedIndex at it; if nothing is selected, target stays null.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        if (((Enemy) heroList.get(i)).selected) {
                            heroList.scratch3 = i;
                            target = (Enemy) heroList.get(i);
                        }
                    }
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 announces the skill, refreshes targets and steps back 2 px; skills 25
                    // and 22 also set skillActive, which is cleared at endFrame + 1.
                    if (attacker.counter == 6) {
                        attacker.cooldown = 0;
                        showUnitBubble(false, attacker);
                        resetAttackCounts(heroList);
                        attacker.x -= 2;
                        if (attacker.defense != 25 && attacker.defense != 22) {
                            break;
                        }
                        holdFlash2 = true;
                        break;
                    }
                    if (attacker.counter == 7) {
                        // Tick 7 checks evasion against the chosen target and calls beginStrike
                        // only if it is not evaded.
                        if (target != null && !resetIfDefeated(attacker, target)) {
                            if (attacker.castType == 1) {
                                alignToAnchor(attacker, target);
                                break;
                            }
                            alignToAnchor(attacker, target);
                        }
                        break;
                    }
                    if (attacker.counter == 9) {
                        int currentSkill = attacker.defense;
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(3);
                        attacker.x += 4;
                        break;
                    }
                    // From tick 10 on, castType 0 hits the target by the attacker's own contact,
                    // while castType 1 hits through effects created by spawnSkillEffect.
                    if (attacker.counter > 9) {
                        if (attacker.castType == 0) {
                            // A contact below the maxHits cap deals damage and counts a hit; skill
                            // 22 also starts a shake when none is running. The attacker keeps
                            // drifting left 2 px per tick until hasArrived() is true.
                            if (collides(attacker, target) && attacker.cooldown != attacker.getFrameIndex()) {
                                if (target.timer < attacker.hitCount) {
                                    performHit(attacker, target, false);
                                    target.timer++;
                                    if (attacker.defense == 22 && !shakeActive) {
                                        resetBattle(0, 1, 6, false);
                                    }
                                }
                                attacker.cooldown = target.getFrameIndex();
                            }
                            if (!attacker.hasArrived()) {
                                attacker.x -= 2;
                            }
                        } else if (attacker.castType == 1) {
                            // attacker.finished turns true as soon as any Enemy in targetList
                            // is finished, selected or not.
                            for (int i = 0; i < heroList.getSize(); i++) {
                                if (((Enemy) heroList.get(i)).wasMoving) {
                                    attacker.wasMoving = true;
                                }
                            }
                            // Skill 31 spawns one effect on target once, guarded by triggered;
                            // other skills spawn one effect per selected target still below the
                            // cap, on each new attacker frame that canStrike allows.
                            if (attacker.defense == 31 && !attacker.wasAttacking) {
                                addStatusEffect(target, heroList.indexOf(target), attacker.defense);
                                attacker.wasAttacking = true;
                            } else if (hasHitFrame(attacker) && !attacker.wasMoving && attacker.cooldown != attacker.getFrameIndex()) {
                                for (int i = 0; i < heroList.getSize(); i++) {
                                    Actor actor = (Enemy) heroList.get(i);
                                    if (actor.selected && actor.timer < attacker.hitCount) {
                                        addStatusEffect(actor, i, attacker.defense);
                                    }
                                }
                                attacker.cooldown = attacker.getFrameIndex();
                            }
                            // Each kind -17 effect belongs to the target whose list index equals
                            // its targetIndex. Its tick advances here. A contact below the cap
                            // deals area damage and sets areaHit, and reaching exactly maxHits
                            // finishes that target. An effect whose animation ends is put into
                            // state 11 and also finishes its target.
                            for (int i = 0; i < heroList.getSize(); i++) {
                                target = (Enemy) heroList.get(i);
                                if (target.selected) {
                                    for (int j = 0; j < effectList2.getSize(); j++) {
                                        Building effect = (Building) effectList2.get(j);
                                        if (effect.targetX == -17 && effect.upgradeCost == i) {
                                            effect.counter++;
                                            if (effect.getCurrentValue() > 0) {
                                                for (int k = 0; k < effect.getCurrentValue(); k++) {
                                                    if (effect.getValue(k, (byte) 1) == 0) {
                                                        actionLocked = true;
                                                    }
                                                }
                                            }
                                            if (collides(effect, target)) {
                                                effect.cooldown = effect.getFrameIndex();
                                                if (target.timer < attacker.hitCount) {
                                                    attacker.areaHit = true;
                                                    performHit(attacker, target, true);
                                                    target.timer++;
                                                }
                                                if (target.timer == attacker.hitCount) {
                                                    target.wasMoving = true;
                                                }
                                            }
                                            if (effect.isFinished()) {
                                                effect.setState(11);
                                                ((Enemy) heroList.get(effect.upgradeCost)).wasMoving = true;
                                            }
                                            if (!shakeActive && !attacker.wasMoving && effect.getCurrentValue() > 0) {
                                                resetBattle(0, 1, 6, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With the animation done, each tick from endFrame restores the pose and
                        // steps back 2 px; at endFrame + 1 skillActive is cleared, the target
                        // returns to homeX, turnDelay goes back to 5 and actionList is reset.
                        if (attacker.isFinished()) {
                            if (attacker.counter >= endFrame) {
                                resetPosition(attacker);
                                attacker.x -= 2;
                            }
                            if (attacker.counter >= endFrame + 1) {
                                holdFlash2 = false;
                                attacker.setPlayMode((byte) 0);
                                attacker.setState(0);
                                target.x = target.startX;
                                attacker.cooldown = 0;
                                resetPosition(attacker);
                                resetPosition(target);
                                attacker.mode = 1;
                                attacker.counter = 0;
                                actionMode = 5;
                                attacker.moving = true;
                                menuList.clear();
                                if (needsRedraw) {
                                    cursor = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            // Ranged skills: skill 2 runs an out-and-back drain, skills 13 and 18 are handed to
            // their own updaters, and all others use the projectile timeline further down.
            case 3:
                if (attacker.defense == 2) {
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 launches one outgoing projectile, variant 0, for each selected
                    // target, carrying that target's index.
                    if (attacker.counter == 6) {
                        showUnitBubble(false, attacker);
                        resetAttackCounts(heroList);
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                addHitEffect(target, i, attacker, 0);
                            }
                        }
                        break;
                    }
                    if (attacker.counter > 6) {
                        // Outbound phase, while triggered is false. An outgoing kind -13 effect
                        // that touches its own selected target on a new frame deals damage below
                        // the cap. The amount is kept in storedDamage, and a returning drain
                        // effect is created. When an outgoing effect's animation ends, it is put
                        // in state 11 and triggered turns true, switching to the return phase.
                        if (!attacker.wasAttacking) {
                            for (int i = 0; i < effectList2.getSize(); i++) {
                                Building effect = (Building) effectList2.get(i);
                                if (effect.targetX == -13 && !effect.returning) {
                                    for (int j = 0; j < heroList.getSize(); j++) {
                                        Actor target = (Enemy) heroList.get(j);
                                        if (effect.upgradeCost == heroList.indexOf(target) && target.selected
                                                && effect.cooldown != effect.getFrameIndex() && collides(effect, target)) {
                                            effect.cooldown = effect.getFrameIndex();
                                            if (target.timer < attacker.hitCount) {
                                                attacker.storedDamage = performHit(attacker, target, true);
                                                target.timer++;
                                                int skill = attacker.defense;
                                                Building drain;
                                                if (skill == 2) {
                                                    drain = new Building(hitSprite, attacker.startX, attacker.startY + 1, (byte) 0);
                                                } else {
                                                    drain = new Building(bubble, attacker.x, attacker.y + 1, (byte) 0);
                                                }
                                                drain.setPlayMode((byte) 2);
                                                drain.changeSequence(0, (byte) 2);
                                                drain.productionTime = skill;
                                                drain.upgradeCost = i;
                                                drain.targetX = -13;
                                                // Shifts the drain right by a third of its frame
                                                // width and up by a third of its height; a 30 by 30
                                                // frame moves 10 px each way.
                                                if (skill != 2) {
                                                    drain.x += drain.randomAnimDelay(drain.getSequenceId()) / 3;
                                                    drain.y -= drain.randomAnimOffset(drain.getSequenceId()) / 3;
                                                }
                                                if (attacker.passive) {
                                                    drain.y -= cellSize;
                                                }
                                                drain.visible = true;
                                                // returning keeps this effect out of the outbound
                                                // loop and puts it in the return loop below; zero
                                                // velocity leaves its motion to the animation.
                                                drain.returning = true;
                                                drain.sparkY = 0;
                                                drain.sparkTimer = 0;
                                                effectList2.add(drain);
                                                effectList.add(drain);
                                            }
                                        }
                                    }
                                    if (effect.isFinished() && !attacker.wasAttacking) {
                                        effect.setState(11);
                                        attacker.wasAttacking = true;
                                    }
                                }
                            }
                        }
                        // Return phase: a returning effect touching the attacker on a new frame
                        // heals it through applyDrain with storedDamage and shows that number;
                        // zeroing storedDamage means later contacts add nothing. When that
                        // effect's animation ends, the attacker is finished.
                        if (attacker.wasAttacking) {
                            for (int i = 0; i < effectList2.getSize(); i++) {
                                Building effect = (Building) effectList2.get(i);
                                if (effect.targetX == -13 && effect.returning) {
                                    if (effect.cooldown != effect.getFrameIndex() && collides(effect, attacker)) {
                                        effect.cooldown = effect.getFrameIndex();
                                        setCounter(attacker, attacker.storedDamage);
                                        addDamageNumber(attacker, true, attacker.storedDamage, 1);
                                        attacker.storedDamage = 0;
                                    }
                                    if (effect.isFinished() && !attacker.wasMoving) {
                                        attacker.wasMoving = true;
                                        effect.setState(11);
                                    }
                                }
                            }
                        }
                        // Completion needs both finished and tick of at least 26, so a fast return
                        // still waits until tick 26.
                        if (attacker.wasMoving && attacker.counter >= 26) {
                            releaseSoundPlayer();
                            resetPosition(attacker);
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.mode = 1;
                            attacker.counter = 0;
                            actionMode = 5;
                            attacker.moving = true;
                            resetAttackCounts(heroList);
                            menuList.clear();
                            if (needsRedraw) {
                                cursor = 0;
                            }
                        }
                    }
                    break;
                }
                if (attacker.defense == 13) {
                    updateCounterAttack(attacker);
                    break;
                }
                if (attacker.defense == 18) {
                    updateAttacker(attacker);
                    break;
                }
                // Projectile timeline for the remaining skills: tick 6 announces the skill and
                // starts animation set 1 in state 3.
                attacker.counter++;
                showActionName(attacker);
                if (attacker.counter == 6) {
                    showUnitBubble(false, attacker);
                    attacker.setPlayMode((byte) 1);
                    attacker.setState(3);
                    resetAttackCounts(heroList);
                    break;
                }
                if (attacker.counter > 6) {
                    // Projectiles are launched once, guarded by triggered, on the first tick after
                    // 6 on which the attacker's current frame has parts; skill 14 passes variant 1
                    // and the rest pass variant 0.
                    if (attacker.getCurrentValue() > 0 && !attacker.wasAttacking) {
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                if (attacker.defense == 14) {
                                    addHitEffect(target, i, attacker, 1);
                                } else {
                                    addHitEffect(target, i, attacker, 0);
                                }
                            }
                        }
                        attacker.wasAttacking = true;
                    }
                    // Every kind -13 effect ages one tick per call. Any effect whose animation
                    // ends is put in state 11 and finishes the whole action. For the listed
                    // skills, a shake starts while an unfinished effect still has parts.
                    for (int i = 0; i < effectList2.getSize(); i++) {
                        Building effect = (Building) effectList2.get(i);
                        if (effect.targetX == -13) {
                            effect.counter++;
                            if (effect.isFinished()) {
                                effect.setState(11);
                                attacker.wasMoving = true;
                            }
                            if ((attacker.defense == 13 || attacker.defense == 14 || attacker.defense == 17 || attacker.defense == 21)
                                    && !shakeActive && !attacker.wasMoving && effect.getCurrentValue() > 0 && !shakeActive) {
                                resetBattle(0, 1, 6, true);
                            }
                        }
                    }
                    // Same hit rule as elsewhere: the effect's lastHitFrame allows one hit per
                    // frame, and hitsTaken below maxHits caps damage per target.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        Actor target = (Enemy) heroList.get(i);
                        if (target.selected) {
                            for (int j = 0; j < effectList2.getSize(); j++) {
                                Building effect = (Building) effectList2.get(j);
                                if (effect.targetX == -13 && effect.upgradeCost == i) {
                                    if (effect.getCurrentValue() > 0) {
                                        for (int k = 0; k < effect.getCurrentValue(); k++) {
                                            if (effect.getValue(k, (byte) 1) == 0) {
                                                actionLocked = true;
                                            }
                                        }
                                    }
                                    if (effect.cooldown != effect.getFrameIndex() && collides(effect, target)) {
                                        effect.cooldown = effect.getFrameIndex();
                                        if (target.timer < attacker.hitCount) {
                                            performHit(attacker, target, true);
                                            target.timer++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ends once finished is set and tick is at least 23.
                    if (attacker.wasMoving && attacker.counter >= 23) {
                        releaseSoundPlayer();
                        resetPosition(attacker);
                        attacker.setState(0);
                        attacker.setPlayMode((byte) 0);
                        attacker.mode = 1;
                        attacker.counter = 0;
                        actionMode = 5;
                        attacker.moving = true;
                        resetAttackCounts(heroList);
                        menuList.clear();
                        if (needsRedraw) {
                            cursor = 0;
                        }
                    }
                }
                break;
            // Skill 32 runs a two-effect sweep followed by bursts, skill 33 a single large effect,
            // and skill 18 is handed to updateFieldSkill.
            case 4:
                if (attacker.defense == 32) {
                    // With the 20-entry sweepPath, (20 - 1) / 2 + 6 - 1 = 9 + 5 = 14. The sweep
                    // runs while tick is between 7 and 13, bursts start at tick 14, and new work
                    // stops at tick 31.
                    int sweepEnd = (xOffsets.length - 1) / 2 + 6 - 1;
                    attacker.counter++;
                    showActionName(attacker);
                    if (attacker.counter == 6) {
                        resetAttackCounts(heroList);
                        showUnitBubble(false, attacker);
                        holdFlash2 = true;
                        // selectTargets(5, targetList) runs before the two sweep effects are
                        // created at the first two pairs, (191, 177) and (216, 218).
                        selectTargets(5, heroList);
                        for (int i = 0; i < 2; i++) {
                            Building effect = new Building(bubble, xOffsets[(i << 1) + 0], xOffsets[(i << 1) + 1], (byte) 0);
                            effect.visible = false;
                            effect.productionTime = attacker.defense;
                            effect.targetX = -15;
                            effect.setPlayMode((byte) 3);
                            effect.changeSequence(i == 1 ? 0 : 1, (byte) 3);
                            effectList2.add(effect);
                            effectList.add(effect);
                        }
                    } else if (attacker.counter > 6 && attacker.counter < sweepEnd) {
                        for (int i = 0; i < effectList2.getSize(); i++) {
                            Building effect = (Building) effectList2.get(i);
                            if (attacker.counter < sweepEnd && effect.productionTime == 32) {
                                // step = tick - 6 runs from 1 to 7, but step << 2 < 17 holds only
                                // for steps 1 to 4, so repositioning happens on ticks 7 to 10 and
                                // ticks 11 to 13 change nothing. In the k loop, the second
                                // assignment is the one that stands, so step 2 places every
                                // skill-32 effect at indices 10 and 11, (174, 245).
                                int step = attacker.counter - 6;
                                if (step << 2 < xOffsets.length - 3) {
                                    for (int k = 0; k < 2; k++) {
                                        effect.x = xOffsets[(step << 2) + (k << 1)];
                                        effect.y = xOffsets[(step << 2) + 1 + (k << 1)];
                                        effect.setPlayMode((byte) 3);
                                        effect.changeSequence(step == 0 ? k == 1 ? 0 : 1 : 1, (byte) 3);
                                    }
                                }
                            }
                        }
                    } else if (attacker.counter >= sweepEnd && attacker.counter < 31) {
                        // At tick 14, every skill-32 effect gets delay 0 and state 11, and a shake
                        // begins if none is running.
                        if (attacker.counter == sweepEnd) {
                            for (int i = 0; i < effectList2.getSize(); i++) {
                                Building effect = (Building) effectList2.get(i);
                                if (effect.productionTime == 32) {
                                    effect.delay = 0;
                                    effect.setState(11);
                                }
                            }
                            if (!shakeActive) {
                                resetBattle(0, 1, 6, true);
                            }
                        }
                        // burst = tick - 14, and burst << 1 < 13 allows bursts 0 to 6, one per
                        // tick on ticks 14 to 20, each taken from the next burstPositions pair.
                        // Burst 6 reads indices 12 and 13 and, since 12 equals 14 - 2, it is the
                        // one flagged returning; its animation ending finishes the action.
                        if (attacker.counter < yOffsets.length / 2 + sweepEnd + 3) {
                            int burst = attacker.counter - sweepEnd;
                            if (burst << 1 < yOffsets.length - 1) {
                                Building effect = new Building(bubble, yOffsets[burst << 1], yOffsets[(burst << 1) + 1], (byte) 0);
                                effect.visible = false;
                                effect.productionTime = attacker.defense;
                                effect.targetX = -15;
                                effect.setPlayMode((byte) 2);
                                effect.changeSequence(2, (byte) 2);
                                effect.cooldown = 0;
                                // The hit loop below tests only skill-32 effects whose triggered
                                // is set.
                                effect.upgrading = true;
                                if (burst << 1 == yOffsets.length - 2) {
                                    effect.returning = true;
                                }
                                effectList2.add(effect);
                                effectList.add(effect);
                            }
                        }
                        for (int i = 0; i < effectList2.getSize(); i++) {
                            Building effect = (Building) effectList2.get(i);
                            if (effect.productionTime == 32 && effect.isFinished()) {
                                effect.setState(11);
                                if (effect.returning) {
                                    attacker.wasMoving = true;
                                }
                            }
                        }
                    }
                    // Runs on every tick of skill 32. Here the target's lastHitFrame holds the
                    // frame index, not the effect's, so two bursts on the same frame index hit a
                    // target once.
                    for (int i = 0; i < heroList.getSize(); i++) {
                        Actor target = (Enemy) heroList.get(i);
                        for (int j = 0; j < effectList2.getSize(); j++) {
                            Building effect = (Building) effectList2.get(j);
                            if (effect.productionTime == 32 && effect.upgrading && target.cooldown != effect.getFrameIndex() && collides(effect, target)) {
                                target.cooldown = effect.getFrameIndex();
                                if (target.timer < attacker.hitCount) {
                                    performHit(attacker, target, true);
                                    target.timer++;
                                }
                            }
                        }
                    }
                    // Completion needs tick above 31 and the last burst finished; it zeroes the
                    // effect offsets and skillActive but leaves turnDelay alone.
                    if (attacker.counter > 31 && attacker.wasMoving) {
                        pendingCount = 0;
                        comboCounter = 0;
                        holdFlash2 = false;
                        releaseSoundPlayer();
                        resetPosition(attacker);
                        attacker.setState(0);
                        attacker.setPlayMode((byte) 0);
                        attacker.mode = 1;
                        attacker.counter = 0;
                        attacker.moving = true;
                        resetAttackCounts(heroList);
                        menuList.clear();
                        if (needsRedraw) {
                            cursor = 0;
                        }
                    }
                    break;
                }
                if (attacker.defense == 33) {
                    attacker.counter++;
                    showActionName(attacker);
                    // Tick 6 refreshes both lists, calls setHidden(false) and sets flashColor
                    // before the effect appears at tick 11.
                    if (attacker.counter == 6) {
                        resetAttackCounts(heroList);
                        resetAttackCounts(enemyList);
                        showUnitBubble(false, attacker);
                        setHidden(false);
                        roundCount = 16777215;
                        break;
                    }
                    if (attacker.counter > 6) {
                        if (attacker.counter == 11) {
                            attackStarted = true;
                            // The effect starts at slotPositions[0][0], floorY, and its y is then
                            // moved to slotPositions[0][1] - 20.
                            Building effect = new Building(bubble, leftHitArea[0][0], bottomY, (byte) 0);
                            effect.y = leftHitArea[0][1] - 20;
                            effect.visible = true;
                            effect.productionTime = attacker.defense;
                            effect.targetX = -15;
                            effect.setPlayMode((byte) 2);
                            effect.changeSequence(0, (byte) 2);
                            effectList2.add(effect);
                            effectList.add(effect);
                        }
                        // The effect checks sit inside the per-target loop, so the animationDone
                        // and shake tests repeat once per target. Damage uses the target's
                        // lastHitFrame as the per-frame gate.
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            for (int j = 0; j < effectList2.getSize(); j++) {
                                Building effect = (Building) effectList2.get(j);
                                if (effect.productionTime == attacker.defense) {
                                    if (effect.isFinished()) {
                                        effect.setState(11);
                                        attacker.wasMoving = true;
                                    }
                                    if (!shakeActive && effect.getCurrentValue() > 0) {
                                        resetBattle(0, 1, 6, true);
                                    }
                                    if (collides(effect, target) && target.cooldown != effect.getFrameIndex()) {
                                        target.cooldown = effect.getFrameIndex();
                                        if (target.timer < attacker.hitCount) {
                                            performHit(attacker, target, false);
                                            target.timer++;
                                        }
                                    }
                                }
                            }
                        }
                        // Unlike the other timelines, skill 33 ends as soon as finished is set,
                        // with no minimum tick.
                        if (attacker.wasMoving) {
                            holdFlash2 = false;
                            anyActed = false;
                            attacker.cooldown = 0;
                            roundCount = 16777215;
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.mode = 1;
                            attackStarted = false;
                            actionMode = 5;
                            attacker.moving = true;
                            if (needsRedraw) {
                                cursor = 0;
                            }
                            attacker.counter = 0;
                            menuList.clear();
                            releaseSoundPlayer();
                        }
                    }
                    break;
                }
                if (attacker.defense == 18) {
                    updateAttacker(attacker);
                }
                break;
            case 5:
                // The whole action is handed to updateSupportSkill with allyList.
                updateSprite(enemyList, attacker);
                break;
            // Repeated projectile volleys; the timeline ends no earlier than tick 37 for skill 9
            // and tick 31 for others.
            case 6:
                {
                    int endFrame = attacker.defense == 9 ? 37 : 31;
                    attacker.counter++;
                    showActionName(attacker);
                    if (attacker.counter == 6) {
                        attacker.wasAttacking = false;
                        attacker.wasMoving = false;
                        showUnitBubble(false, attacker);
                        attacker.setPlayMode((byte) 1);
                        attacker.setState(0);
                        resetAttackCounts(enemyList);
                        resetAttackCounts(heroList);
                        // From here, attacker.hitsTaken counts volleys fired, not hits received,
                        // and lastHitFrame holds the animation frame to show when firing.
                        attacker.timer = 0;
                        if (attacker.defense == 6) {
                            holdFlash2 = true;
                        }
                        break;
                    }
                    if (attacker.counter > 6) {
                        // Every fourth tick (8, 12, 16 and so on), while the action is unfinished,
                        // the attacker shows frame lastHitFrame. Until attacker.hitsTaken reaches
                        // maxHits, it fires one projectile per selected target. With maxHits of 3,
                        // volleys leave on ticks 8, 12 and 16.
                        if (attacker.counter % 4 == 0 & !attacker.wasMoving) {
                            attacker.setFrameIndex(attacker.cooldown);
                            if (attacker.timer < attacker.hitCount) {
                                for (int i = 0; i < heroList.getSize(); i++) {
                                    Enemy target = (Enemy) heroList.get(i);
                                    if (target.selected) {
                                        // startY is the attacker's posY minus a quarter of its
                                        // frame height minus a random part of a third; with posY
                                        // 200 and height 40 that is 200 - 10 - randomRange(0, 13).
                                        // endY does the same for the target, with a third and up
                                        // to half.
                                        int startY = attacker.y - attacker.randomAnimOffset(0) / 4 - GameUtils.randomRange(0, attacker.randomAnimOffset(0) / 3);
                                        int endY = target.y - target.randomAnimOffset(0) / 3 - GameUtils.randomRange(0, target.randomAnimOffset(0) / 2);
                                        Building effect = new Building(bubble, attacker.x, attacker.y + 1, (byte) 0);
                                        effect.y = startY - (attacker.passive ? cellSize : 0);
                                        if (attacker.defense == 17) {
                                            effect.y = effect.startY + 4;
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(1, (byte) 0);
                                        } else if (attacker.defense == 10) {
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(2, (byte) 0);
                                        } else {
                                            effect.setPlayMode((byte) 0);
                                            effect.changeSequence(1, (byte) 0);
                                        }
                                        effect.productionTime = attacker.defense;
                                        // targetIndex ties this projectile to one target, so the
                                        // per-target loop below only tests it against that target.
                                        effect.upgradeCost = heroList.indexOf(target);
                                        effect.targetX = -13;
                                        effect.cooldown = 0;
                                        effect.startY = bottomY;
                                        effect.visible = true;
                                        effect.sparkY = 24;
                                        // velocityY scales the vertical gap to the horizontal gap
                                        // at a horizontal speed of 24. With endY - startY = -30
                                        // and a 120 px horizontal gap: 24 * -30 * 100 / 12000 = -6
                                        // per tick. Both sides carry the factor 100, and integer
                                        // division truncates toward zero.
                                        effect.sparkTimer = Math.abs(effect.sparkY) * (endY - startY) * 100 / (Math.abs(attacker.x - target.x) * 100);
                                        effectList2.add(effect);
                                        effectList.add(effect);
                                    }
                                }
                                attacker.timer++;
                            }
                        }
                        for (int i = 0; i < effectList2.getSize(); i++) {
                            Building effect = (Building) effectList2.get(i);
                            if (effect.productionTime == attacker.defense) {
                                effect.counter++;
                                effect.x += effect.sparkY;
                                effect.y += effect.sparkTimer;
                                // A projectile that has an image and is past screenWidth + 20 is
                                // ended and sets finished; the target check below can overwrite
                                // that flag.
                                if (effect.currentImage() != null && effect.x > screenWidth + 20) {
                                    effect.setState(11);
                                    attacker.wasMoving = true;
                                }
                                if (!shakeActive && !attacker.wasMoving && effect.getCurrentValue() > 0 && attacker.defense == 17 && !shakeActive) {
                                    resetBattle(0, 1, 6, true);
                                }
                            }
                        }
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected) {
                                // A selected target is finished once its hitsTaken has reached the
                                // attacker's maxHits.
                                if (target.timer >= attacker.hitCount) {
                                    target.wasMoving = true;
                                }
                                for (int j = 0; j < effectList2.getSize(); j++) {
                                    Building effect = (Building) effectList2.get(j);
                                    if (effect.productionTime == attacker.defense && effect.upgradeCost == i) {
                                        if (effect.getCurrentValue() > 0) {
                                            for (int k = 0; k < effect.getCurrentValue(); k++) {
                                                if (effect.getValue(k, (byte) 1) == 0) {
                                                    // For skill 17, a part with value 0 starts one
                                                    // stronger shake per action through heavyShake; for
                                                    // other skills it sets hitFrameReached.
                                                    if (effect.productionTime == 17) {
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
                                        // A contact below the cap deals damage, and the projectile
                                        // ends on that hit unless the skill is 17 or the target's
                                        // status is 8; a contact at the cap finishes the target.
                                        if (collides(effect, target)) {
                                            if (target.timer < attacker.hitCount) {
                                                performHit(attacker, target, false);
                                                target.timer++;
                                                if (attacker.defense != 17 && target.state != 8) {
                                                    effect.setState(11);
                                                }
                                            } else {
                                                target.wasMoving = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Recomputes finished from selected targets whose status is not 8: it is
                        // false if any of them is unfinished and true if all are finished. It is
                        // left unchanged when there are none.
                        for (int i = 0; i < heroList.getSize(); i++) {
                            Actor target = (Enemy) heroList.get(i);
                            if (target.selected && target.state != 8) {
                                if (!target.wasMoving) {
                                    attacker.wasMoving = false;
                                    break;
                                }
                                attacker.wasMoving = true;
                            }
                        }
                        // Ends once finished is set and tick reaches endFrame; it clears
                        // heavyShake, the attacker's flags and skillActive, and refreshes allyList
                        // rather than targetList.
                        if (attacker.wasMoving && attacker.counter >= endFrame) {
                            releaseSoundPlayer();
                            resetPosition(attacker);
                            anyActed = false;
                            attacker.setState(0);
                            attacker.setPlayMode((byte) 0);
                            attacker.wasMoving = false;
                            attacker.wasAttacking = false;
                            attacker.mode = 1;
                            attacker.counter = 0;
                            holdFlash2 = false;
                            actionMode = 5;
                            attacker.moving = true;
                            resetAttackCounts(enemyList);
                            menuList.clear();
                            if (needsRedraw) {
                                cursor = 0;
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }
}
