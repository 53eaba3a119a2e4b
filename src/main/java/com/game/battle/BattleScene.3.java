/*
 * Plays battle actions one frame at a time. updateAction is called with the acting Attacker and
 * branches on actionType and skillId into fixed timelines keyed on attacker.tick. Each timeline
 * announces the move and creates Effect objects, which go into both effectList and drawList. It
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
    /**
     * Public offsets shared outside this class; skill 32 sets both back to 0 when its action ends.
     */
    public static int effectOffsetX;
    public static int effectOffsetY;
    private static int sceneCounter;
    private static int shakeDuration;
    /**
     * Every startShake call in updateAction is guarded by !shaking, so while this is set no second
     * shake is begun from here.
     */
    private static boolean shaking;
    /**
     * Every Effect created in updateAction is added to drawList as well as effectList, so both
     * lists hold the same objects; effectList is what the hit tests and timing loops walk.
     */
    private static ObjectList drawList;
    /**
     * Reset when an action completes, and also at tick 3 of a normal attack.
     */
    public static ObjectList actionList;
    /**
     * Set to 16777215 both when skill 33 starts and when it finishes.
     */
    private static int flashColor;
    public static boolean sceneActive;
    /**
     * Latch that lets skill 17 start its stronger shake, startShake(0, 1, 12, true) instead of the
     * usual 6, at most once per action; cleared when case 6 or skill 33 finishes.
     */
    private static boolean heavyShake;
    /**
     * Right edge used by case 6: a projectile whose x passes screenWidth + 20, which is 260 with
     * the default, is ended.
     */
    private static int screenWidth = 240;
    /**
     * Subtracted from the y of effects launched by an attacker whose raised flag is set, so they
     * start 20 smaller in y.
     */
    public static int raisedOffset = 20;
    public boolean ready;
    private int stepCount;
    /**
     * True from skill 33's tick 11 until that skill finishes.
     */
    private boolean bigEffectActive;
    private ObjectList targetList;
    private ObjectList allyList;
    /**
     * Set true whenever a tracked effect has a part whose partValue(k, 1) is 0; updateAction
     * itself never clears it.
     */
    private boolean hitFrameReached;
    private ObjectList effectList;
    private Sprite effectSprite;
    private Sprite returnEffectSprite;
    /**
     * Set for skills 22 and 25 in case 2, for skill 32, and for skill 6 in case 6; each of those
     * timelines clears it on completion.
     */
    private boolean skillActive;
    public int state;
    /**
     * Set back to 0 whenever an action completes while replayMode is on.
     */
    private int replayTimer;
    /**
     * When true, the critical roll at the start of a normal attack is skipped, so target.critical
     * keeps the value it already holds.
     */
    public boolean replayMode = false;
    private int frameCount = 0;
    private int groundY = 118;
    /**
     * Start y of skill 33's effect before it is overwritten, and the homeY given to case 6
     * projectiles.
     */
    private int floorY = 260;
    /**
     * Reset to 5 when case 2, case 3, case 6 and skill 33 finish; the normal attack and skill 32
     * leave it unchanged.
     */
    private int turnDelay = 5;
    // Screen positions of the sweeping effect, as x/y pairs.
    private short[] sweepPath = {191, 177, 216, 218, 166, 128, 206, 237, 191, 182, 174, 245, 216, 191, 174, 223, 169, 181, 209,
            232};
    // Screen positions of the follow-up bursts, as x/y pairs.
    private short[] burstPositions = {181, 161, 149, 176, 177, 204, 215, 180, 158, 230, 216, 243, 180, 253};

    // Advances the attacker's current action by one frame.
    private void updateAction(Attacker attacker) {
        // Each case is a timeline over attacker.tick, which rises by one per call; steps fire on
        // exact tick values, and the action ends only when a tick threshold and an animation or
        // finished condition both hold. Every completion sets tick to 0, stage to 1 and
        // actionDone, so calling again with the same actionType would start the timeline from the
        // beginning. Unknown actionType values fall to default and do nothing.
        switch (attacker.actionType) {
            // Normal attack on the one Defender at targetList.selectedIndex: a critical roll on
            // the first call, effect and banner at tick 3, evade test at 4, strike animation from
            // 6, contact hits after that, and cleanup at ticks 19 and 20.
            case 1:
                {
                    Defender target = (Defender) targetList.get(targetList.selectedIndex);
                    // The roll runs while tick is still 0, so only on the first call of the
                    // action. hitChance is compared with GameUtils.randomRange(0, 100); a
                    // hitChance of 30 sets critical whenever the random value is below 30. Stance
                    // 3 then always clears it.
                    if (attacker.tick == 0 && !replayMode) {
                        if (GameUtils.randomRange(0, 100) < hitChance(attacker, target)) {
                            target.critical = true;
                        } else {
                            target.critical = false;
                        }
                        if (target.stance == 3) {
                            target.critical = false;
                        }
                    }
                    // Half the target's first frame width when critical, else 0; a 48-pixel frame
                    // gives 24, added to target.posX on each critical contact.
                    int critBonus = target.critical ? target.frameWidth(0) / 2 : 0;
                    attacker.tick++;
                    // Tick 3 fixes maxHits at 1, so the normal attack deals damage at most once;
                    // the attacker is nudged 2 px right before the effect and banner start.
                    if (attacker.tick == 3) {
                        refreshList(targetList);
                        attacker.maxHits = 1;
                        attacker.posX += 2;
                        actionList.reset();
                        playEffect(attacker.skill.effectId());
                        showBanner(false, "\u666e\u901a\u653b\u51fb", 16777215, 16777215);
                        break;
                    }
                    if (attacker.tick == 4) {
                        // beginStrike runs only when checkEvade returns false; either way the
                        // timeline carries on to tick 6.
                        if (!checkEvade(attacker, target)) {
                            beginStrike(attacker, target);
                        }
                        break;
                    }
                    if (attacker.tick == 6) {
                        attacker.setAnimationSet((byte) 1);
                        attacker.setState(3);
                        attacker.posX += 4;
                        break;
                    }
                    if (attacker.tick > 6) {
                        // A contact counts once per attacker animation frame: lastHitFrame keeps
                        // the frame that hit, so overlapping on the same frame over several ticks
                        // scores once. A critical target is pushed by critBonus and moved 2 up,
                        // and showCritical runs in place of damage. Otherwise applyDamage runs
                        // while hitsTaken is below maxHits, and hitsTaken counts every contact,
                        // even past the cap.
                        if (attacker.lastHitFrame != attacker.frameIndex() && collides(attacker, target)) {
                            attacker.lastHitFrame = attacker.frameIndex();
                            if (target.critical) {
                                target.posX = critBonus + target.posX;
                                target.posY -= 2;
                                showCritical(target);
                            } else {
                                if (target.hitsTaken < attacker.maxHits) {
                                    applyDamage(attacker, target, false);
                                }
                                target.hitsTaken++;
                            }
                        }
                        // Cleanup waits until the strike animation has finished and tick is at
                        // least 18; tick 19 restores both poses and steps the attacker 2 px, and
                        // tick 20 puts it back at homeX with its state, animation set and
                        // lastHitFrame reset.
                        if (attacker.animationDone() && attacker.tick >= 18) {
                            if (attacker.tick == 19) {
                                restorePose(target);
                                restorePose(attacker);
                                attacker.posX += 2;
                                break;
                            }
                            if (attacker.tick == 20) {
                                restorePose(attacker);
                                attacker.setState(0);
                                attacker.setAnimationSet((byte) 0);
                                attacker.posX = attacker.homeX;
                                attacker.lastHitFrame = 0;
                                // stage 1 and actionDone tell the caller the action is over; tick
                                // 0 makes a repeat of this action roll again on its first call.
                                attacker.stage = 1;
                                attacker.tick = 0;
                                attacker.setState(0);
                                attacker.actionDone = true;
                                if (replayMode) {
                                    replayTimer = 0;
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
                    if (attacker.skillId == 31) {
                        endFrame = 31;
                    } else {
                        endFrame = 21;
                    }
                    Defender target = null;
                    // The loop leaves target at the last selected Defender and points
                    // selectedIndex at it; if nothing is selected, target stays null.
                    for (int i = 0; i < targetList.size(); i++) {
                        if (((Defender) targetList.get(i)).selected) {
                            targetList.selectedIndex = i;
                            target = (Defender) targetList.get(i);
                        }
                    }
                    attacker.tick++;
                    updateCaster(attacker);
                    // Tick 6 announces the skill, refreshes targets and steps back 2 px; skills 25
                    // and 22 also set skillActive, which is cleared at endFrame + 1.
                    if (attacker.tick == 6) {
                        attacker.lastHitFrame = 0;
                        announceSkill(false, attacker);
                        refreshList(targetList);
                        attacker.posX -= 2;
                        if (attacker.skillId != 25 && attacker.skillId != 22) {
                            break;
                        }
                        skillActive = true;
                        break;
                    }
                    if (attacker.tick == 7) {
                        // Tick 7 checks evasion against the chosen target and calls beginStrike
                        // only if it is not evaded.
                        if (target != null && !checkEvade(attacker, target)) {
                            if (attacker.castType == 1) {
                                beginStrike(attacker, target);
                                break;
                            }
                            beginStrike(attacker, target);
                        }
                        break;
                    }
                    if (attacker.tick == 9) {
                        int currentSkill = attacker.skillId;
                        attacker.setAnimationSet((byte) 1);
                        attacker.setState(3);
                        attacker.posX += 4;
                        break;
                    }
                    // From tick 10 on, castType 0 hits the target by the attacker's own contact,
                    // while castType 1 hits through effects created by spawnSkillEffect.
                    if (attacker.tick > 9) {
                        if (attacker.castType == 0) {
                            // A contact below the maxHits cap deals damage and counts a hit; skill
                            // 22 also starts a shake when none is running. The attacker keeps
                            // drifting left 2 px per tick until hasArrived() is true.
                            if (collides(attacker, target) && attacker.lastHitFrame != attacker.frameIndex()) {
                                if (target.hitsTaken < attacker.maxHits) {
                                    applyDamage(attacker, target, false);
                                    target.hitsTaken++;
                                    if (attacker.skillId == 22 && !shaking) {
                                        startShake(0, 1, 6, false);
                                    }
                                }
                                attacker.lastHitFrame = target.frameIndex();
                            }
                            if (!attacker.hasArrived()) {
                                attacker.posX -= 2;
                            }
                        } else if (attacker.castType == 1) {
                            // attacker.finished turns true as soon as any Defender in targetList
                            // is finished, selected or not.
                            for (int i = 0; i < targetList.size(); i++) {
                                if (((Defender) targetList.get(i)).finished) {
                                    attacker.finished = true;
                                }
                            }
                            // Skill 31 spawns one effect on target once, guarded by triggered;
                            // other skills spawn one effect per selected target still below the
                            // cap, on each new attacker frame that canStrike allows.
                            if (attacker.skillId == 31 && !attacker.triggered) {
                                spawnSkillEffect(target, targetList.indexOf(target), attacker.skillId);
                                attacker.triggered = true;
                            } else if (canStrike(attacker) && !attacker.finished && attacker.lastHitFrame != attacker.frameIndex()) {
                                for (int i = 0; i < targetList.size(); i++) {
                                    Actor actor = (Defender) targetList.get(i);
                                    if (actor.selected && actor.hitsTaken < attacker.maxHits) {
                                        spawnSkillEffect(actor, i, attacker.skillId);
                                    }
                                }
                                attacker.lastHitFrame = attacker.frameIndex();
                            }
                            // Each kind -17 effect belongs to the target whose list index equals
                            // its targetIndex. Its tick advances here. A contact below the cap
                            // deals area damage and sets areaHit, and reaching exactly maxHits
                            // finishes that target. An effect whose animation ends is put into
                            // state 11 and also finishes its target.
                            for (int i = 0; i < targetList.size(); i++) {
                                target = (Defender) targetList.get(i);
                                if (target.selected) {
                                    for (int j = 0; j < effectList.size(); j++) {
                                        Effect effect = (Effect) effectList.get(j);
                                        if (effect.kind == -17 && effect.targetIndex == i) {
                                            effect.tick++;
                                            if (effect.partCount() > 0) {
                                                for (int k = 0; k < effect.partCount(); k++) {
                                                    if (effect.partValue(k, (byte) 1) == 0) {
                                                        hitFrameReached = true;
                                                    }
                                                }
                                            }
                                            if (collides(effect, target)) {
                                                effect.lastHitFrame = effect.frameIndex();
                                                if (target.hitsTaken < attacker.maxHits) {
                                                    attacker.areaHit = true;
                                                    applyDamage(attacker, target, true);
                                                    target.hitsTaken++;
                                                }
                                                if (target.hitsTaken == attacker.maxHits) {
                                                    target.finished = true;
                                                }
                                            }
                                            if (effect.animationDone()) {
                                                effect.setState(11);
                                                ((Defender) targetList.get(effect.targetIndex)).finished = true;
                                            }
                                            if (!shaking && !attacker.finished && effect.partCount() > 0) {
                                                startShake(0, 1, 6, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With the animation done, each tick from endFrame restores the pose and
                        // steps back 2 px; at endFrame + 1 skillActive is cleared, the target
                        // returns to homeX, turnDelay goes back to 5 and actionList is reset.
                        if (attacker.animationDone()) {
                            if (attacker.tick >= endFrame) {
                                restorePose(attacker);
                                attacker.posX -= 2;
                            }
                            if (attacker.tick >= endFrame + 1) {
                                skillActive = false;
                                attacker.setAnimationSet((byte) 0);
                                attacker.setState(0);
                                target.posX = target.homeX;
                                attacker.lastHitFrame = 0;
                                restorePose(attacker);
                                restorePose(target);
                                attacker.stage = 1;
                                attacker.tick = 0;
                                turnDelay = 5;
                                attacker.actionDone = true;
                                actionList.reset();
                                if (replayMode) {
                                    replayTimer = 0;
                                }
                            }
                        }
                    }
                    break;
                }
            // Ranged skills: skill 2 runs an out-and-back drain, skills 13 and 18 are handed to
            // their own updaters, and all others use the projectile timeline further down.
            case 3:
                if (attacker.skillId == 2) {
                    attacker.tick++;
                    updateCaster(attacker);
                    // Tick 6 launches one outgoing projectile, variant 0, for each selected
                    // target, carrying that target's index.
                    if (attacker.tick == 6) {
                        announceSkill(false, attacker);
                        refreshList(targetList);
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor target = (Defender) targetList.get(i);
                            if (target.selected) {
                                spawnProjectile(target, i, attacker, 0);
                            }
                        }
                        break;
                    }
                    if (attacker.tick > 6) {
                        // Outbound phase, while triggered is false. An outgoing kind -13 effect
                        // that touches its own selected target on a new frame deals damage below
                        // the cap. The amount is kept in storedDamage, and a returning drain
                        // effect is created. When an outgoing effect's animation ends, it is put
                        // in state 11 and triggered turns true, switching to the return phase.
                        if (!attacker.triggered) {
                            for (int i = 0; i < effectList.size(); i++) {
                                Effect effect = (Effect) effectList.get(i);
                                if (effect.kind == -13 && !effect.returning) {
                                    for (int j = 0; j < targetList.size(); j++) {
                                        Actor target = (Defender) targetList.get(j);
                                        if (effect.targetIndex == targetList.indexOf(target) && target.selected
                                                && effect.lastHitFrame != effect.frameIndex() && collides(effect, target)) {
                                            effect.lastHitFrame = effect.frameIndex();
                                            if (target.hitsTaken < attacker.maxHits) {
                                                attacker.storedDamage = applyDamage(attacker, target, true);
                                                target.hitsTaken++;
                                                int skill = attacker.skillId;
                                                Effect drain;
                                                if (skill == 2) {
                                                    drain = new Effect(returnEffectSprite, attacker.homeX, attacker.homeY + 1, (byte) 0);
                                                } else {
                                                    drain = new Effect(effectSprite, attacker.posX, attacker.posY + 1, (byte) 0);
                                                }
                                                drain.setAnimationSet((byte) 2);
                                                drain.setAnimation(0, (byte) 2);
                                                drain.ownerSkill = skill;
                                                drain.targetIndex = i;
                                                drain.kind = -13;
                                                // Shifts the drain right by a third of its frame
                                                // width and up by a third of its height; a 30 by 30
                                                // frame moves 10 px each way.
                                                if (skill != 2) {
                                                    drain.posX += drain.frameWidth(drain.currentFrame()) / 3;
                                                    drain.posY -= drain.frameHeight(drain.currentFrame()) / 3;
                                                }
                                                if (attacker.raised) {
                                                    drain.posY -= raisedOffset;
                                                }
                                                drain.visible = true;
                                                // returning keeps this effect out of the outbound
                                                // loop and puts it in the return loop below; zero
                                                // velocity leaves its motion to the animation.
                                                drain.returning = true;
                                                drain.velocityX = 0;
                                                drain.velocityY = 0;
                                                effectList.add(drain);
                                                drawList.add(drain);
                                            }
                                        }
                                    }
                                    if (effect.animationDone() && !attacker.triggered) {
                                        effect.setState(11);
                                        attacker.triggered = true;
                                    }
                                }
                            }
                        }
                        // Return phase: a returning effect touching the attacker on a new frame
                        // heals it through applyDrain with storedDamage and shows that number;
                        // zeroing storedDamage means later contacts add nothing. When that
                        // effect's animation ends, the attacker is finished.
                        if (attacker.triggered) {
                            for (int i = 0; i < effectList.size(); i++) {
                                Effect effect = (Effect) effectList.get(i);
                                if (effect.kind == -13 && effect.returning) {
                                    if (effect.lastHitFrame != effect.frameIndex() && collides(effect, attacker)) {
                                        effect.lastHitFrame = effect.frameIndex();
                                        applyDrain(attacker, attacker.storedDamage);
                                        showDamageNumber(attacker, true, attacker.storedDamage, 1);
                                        attacker.storedDamage = 0;
                                    }
                                    if (effect.animationDone() && !attacker.finished) {
                                        attacker.finished = true;
                                        effect.setState(11);
                                    }
                                }
                            }
                        }
                        // Completion needs both finished and tick of at least 26, so a fast return
                        // still waits until tick 26.
                        if (attacker.finished && attacker.tick >= 26) {
                            clearEffects();
                            restorePose(attacker);
                            attacker.setState(0);
                            attacker.setAnimationSet((byte) 0);
                            attacker.stage = 1;
                            attacker.tick = 0;
                            turnDelay = 5;
                            attacker.actionDone = true;
                            refreshList(targetList);
                            actionList.reset();
                            if (replayMode) {
                                replayTimer = 0;
                            }
                        }
                    }
                    break;
                }
                if (attacker.skillId == 13) {
                    updateSummonSkill(attacker);
                    break;
                }
                if (attacker.skillId == 18) {
                    updateFieldSkill(attacker);
                    break;
                }
                // Projectile timeline for the remaining skills: tick 6 announces the skill and
                // starts animation set 1 in state 3.
                attacker.tick++;
                updateCaster(attacker);
                if (attacker.tick == 6) {
                    announceSkill(false, attacker);
                    attacker.setAnimationSet((byte) 1);
                    attacker.setState(3);
                    refreshList(targetList);
                    break;
                }
                if (attacker.tick > 6) {
                    // Projectiles are launched once, guarded by triggered, on the first tick after
                    // 6 on which the attacker's current frame has parts; skill 14 passes variant 1
                    // and the rest pass variant 0.
                    if (attacker.partCount() > 0 && !attacker.triggered) {
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor target = (Defender) targetList.get(i);
                            if (target.selected) {
                                if (attacker.skillId == 14) {
                                    spawnProjectile(target, i, attacker, 1);
                                } else {
                                    spawnProjectile(target, i, attacker, 0);
                                }
                            }
                        }
                        attacker.triggered = true;
                    }
                    // Every kind -13 effect ages one tick per call. Any effect whose animation
                    // ends is put in state 11 and finishes the whole action. For the listed
                    // skills, a shake starts while an unfinished effect still has parts.
                    for (int i = 0; i < effectList.size(); i++) {
                        Effect effect = (Effect) effectList.get(i);
                        if (effect.kind == -13) {
                            effect.tick++;
                            if (effect.animationDone()) {
                                effect.setState(11);
                                attacker.finished = true;
                            }
                            if ((attacker.skillId == 13 || attacker.skillId == 14 || attacker.skillId == 17 || attacker.skillId == 21)
                                    && !shaking && !attacker.finished && effect.partCount() > 0 && !shaking) {
                                startShake(0, 1, 6, true);
                            }
                        }
                    }
                    // Same hit rule as elsewhere: the effect's lastHitFrame allows one hit per
                    // frame, and hitsTaken below maxHits caps damage per target.
                    for (int i = 0; i < targetList.size(); i++) {
                        Actor target = (Defender) targetList.get(i);
                        if (target.selected) {
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect effect = (Effect) effectList.get(j);
                                if (effect.kind == -13 && effect.targetIndex == i) {
                                    if (effect.partCount() > 0) {
                                        for (int k = 0; k < effect.partCount(); k++) {
                                            if (effect.partValue(k, (byte) 1) == 0) {
                                                hitFrameReached = true;
                                            }
                                        }
                                    }
                                    if (effect.lastHitFrame != effect.frameIndex() && collides(effect, target)) {
                                        effect.lastHitFrame = effect.frameIndex();
                                        if (target.hitsTaken < attacker.maxHits) {
                                            applyDamage(attacker, target, true);
                                            target.hitsTaken++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Ends once finished is set and tick is at least 23.
                    if (attacker.finished && attacker.tick >= 23) {
                        clearEffects();
                        restorePose(attacker);
                        attacker.setState(0);
                        attacker.setAnimationSet((byte) 0);
                        attacker.stage = 1;
                        attacker.tick = 0;
                        turnDelay = 5;
                        attacker.actionDone = true;
                        refreshList(targetList);
                        actionList.reset();
                        if (replayMode) {
                            replayTimer = 0;
                        }
                    }
                }
                break;
            // Skill 32 runs a two-effect sweep followed by bursts, skill 33 a single large effect,
            // and skill 18 is handed to updateFieldSkill.
            case 4:
                if (attacker.skillId == 32) {
                    // With the 20-entry sweepPath, (20 - 1) / 2 + 6 - 1 = 9 + 5 = 14. The sweep
                    // runs while tick is between 7 and 13, bursts start at tick 14, and new work
                    // stops at tick 31.
                    int sweepEnd = (sweepPath.length - 1) / 2 + 6 - 1;
                    attacker.tick++;
                    updateCaster(attacker);
                    if (attacker.tick == 6) {
                        refreshList(targetList);
                        announceSkill(false, attacker);
                        skillActive = true;
                        // setListState(5, targetList) runs before the two sweep effects are
                        // created at the first two pairs, (191, 177) and (216, 218).
                        setListState(5, targetList);
                        for (int i = 0; i < 2; i++) {
                            Effect effect = new Effect(effectSprite, sweepPath[(i << 1) + 0], sweepPath[(i << 1) + 1], (byte) 0);
                            effect.visible = false;
                            effect.ownerSkill = attacker.skillId;
                            effect.kind = -15;
                            effect.setAnimationSet((byte) 3);
                            effect.setAnimation(i == 1 ? 0 : 1, (byte) 3);
                            effectList.add(effect);
                            drawList.add(effect);
                        }
                    } else if (attacker.tick > 6 && attacker.tick < sweepEnd) {
                        for (int i = 0; i < effectList.size(); i++) {
                            Effect effect = (Effect) effectList.get(i);
                            if (attacker.tick < sweepEnd && effect.ownerSkill == 32) {
                                // step = tick - 6 runs from 1 to 7, but step << 2 < 17 holds only
                                // for steps 1 to 4, so repositioning happens on ticks 7 to 10 and
                                // ticks 11 to 13 change nothing. In the k loop, the second
                                // assignment is the one that stands, so step 2 places every
                                // skill-32 effect at indices 10 and 11, (174, 245).
                                int step = attacker.tick - 6;
                                if (step << 2 < sweepPath.length - 3) {
                                    for (int k = 0; k < 2; k++) {
                                        effect.posX = sweepPath[(step << 2) + (k << 1)];
                                        effect.posY = sweepPath[(step << 2) + 1 + (k << 1)];
                                        effect.setAnimationSet((byte) 3);
                                        effect.setAnimation(step == 0 ? k == 1 ? 0 : 1 : 1, (byte) 3);
                                    }
                                }
                            }
                        }
                    } else if (attacker.tick >= sweepEnd && attacker.tick < 31) {
                        // At tick 14, every skill-32 effect gets delay 0 and state 11, and a shake
                        // begins if none is running.
                        if (attacker.tick == sweepEnd) {
                            for (int i = 0; i < effectList.size(); i++) {
                                Effect effect = (Effect) effectList.get(i);
                                if (effect.ownerSkill == 32) {
                                    effect.delay = 0;
                                    effect.setState(11);
                                }
                            }
                            if (!shaking) {
                                startShake(0, 1, 6, true);
                            }
                        }
                        // burst = tick - 14, and burst << 1 < 13 allows bursts 0 to 6, one per
                        // tick on ticks 14 to 20, each taken from the next burstPositions pair.
                        // Burst 6 reads indices 12 and 13 and, since 12 equals 14 - 2, it is the
                        // one flagged returning; its animation ending finishes the action.
                        if (attacker.tick < burstPositions.length / 2 + sweepEnd + 3) {
                            int burst = attacker.tick - sweepEnd;
                            if (burst << 1 < burstPositions.length - 1) {
                                Effect effect = new Effect(effectSprite, burstPositions[burst << 1], burstPositions[(burst << 1) + 1], (byte) 0);
                                effect.visible = false;
                                effect.ownerSkill = attacker.skillId;
                                effect.kind = -15;
                                effect.setAnimationSet((byte) 2);
                                effect.setAnimation(2, (byte) 2);
                                effect.lastHitFrame = 0;
                                // The hit loop below tests only skill-32 effects whose triggered
                                // is set.
                                effect.triggered = true;
                                if (burst << 1 == burstPositions.length - 2) {
                                    effect.returning = true;
                                }
                                effectList.add(effect);
                                drawList.add(effect);
                            }
                        }
                        for (int i = 0; i < effectList.size(); i++) {
                            Effect effect = (Effect) effectList.get(i);
                            if (effect.ownerSkill == 32 && effect.animationDone()) {
                                effect.setState(11);
                                if (effect.returning) {
                                    attacker.finished = true;
                                }
                            }
                        }
                    }
                    // Runs on every tick of skill 32. Here the target's lastHitFrame holds the
                    // frame index, not the effect's, so two bursts on the same frame index hit a
                    // target once.
                    for (int i = 0; i < targetList.size(); i++) {
                        Actor target = (Defender) targetList.get(i);
                        for (int j = 0; j < effectList.size(); j++) {
                            Effect effect = (Effect) effectList.get(j);
                            if (effect.ownerSkill == 32 && effect.triggered && target.lastHitFrame != effect.frameIndex() && collides(effect, target)) {
                                target.lastHitFrame = effect.frameIndex();
                                if (target.hitsTaken < attacker.maxHits) {
                                    applyDamage(attacker, target, true);
                                    target.hitsTaken++;
                                }
                            }
                        }
                    }
                    // Completion needs tick above 31 and the last burst finished; it zeroes the
                    // effect offsets and skillActive but leaves turnDelay alone.
                    if (attacker.tick > 31 && attacker.finished) {
                        effectOffsetY = 0;
                        effectOffsetX = 0;
                        skillActive = false;
                        clearEffects();
                        restorePose(attacker);
                        attacker.setState(0);
                        attacker.setAnimationSet((byte) 0);
                        attacker.stage = 1;
                        attacker.tick = 0;
                        attacker.actionDone = true;
                        refreshList(targetList);
                        actionList.reset();
                        if (replayMode) {
                            replayTimer = 0;
                        }
                    }
                    break;
                }
                if (attacker.skillId == 33) {
                    attacker.tick++;
                    updateCaster(attacker);
                    // Tick 6 refreshes both lists, calls setDarken(false) and sets flashColor
                    // before the effect appears at tick 11.
                    if (attacker.tick == 6) {
                        refreshList(targetList);
                        refreshList(allyList);
                        announceSkill(false, attacker);
                        setDarken(false);
                        flashColor = 16777215;
                        break;
                    }
                    if (attacker.tick > 6) {
                        if (attacker.tick == 11) {
                            bigEffectActive = true;
                            // The effect starts at slotPositions[0][0], floorY, and its y is then
                            // moved to slotPositions[0][1] - 20.
                            Effect effect = new Effect(effectSprite, slotPositions[0][0], floorY, (byte) 0);
                            effect.posY = slotPositions[0][1] - 20;
                            effect.visible = true;
                            effect.ownerSkill = attacker.skillId;
                            effect.kind = -15;
                            effect.setAnimationSet((byte) 2);
                            effect.setAnimation(0, (byte) 2);
                            effectList.add(effect);
                            drawList.add(effect);
                        }
                        // The effect checks sit inside the per-target loop, so the animationDone
                        // and shake tests repeat once per target. Damage uses the target's
                        // lastHitFrame as the per-frame gate.
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor target = (Defender) targetList.get(i);
                            for (int j = 0; j < effectList.size(); j++) {
                                Effect effect = (Effect) effectList.get(j);
                                if (effect.ownerSkill == attacker.skillId) {
                                    if (effect.animationDone()) {
                                        effect.setState(11);
                                        attacker.finished = true;
                                    }
                                    if (!shaking && effect.partCount() > 0) {
                                        startShake(0, 1, 6, true);
                                    }
                                    if (collides(effect, target) && target.lastHitFrame != effect.frameIndex()) {
                                        target.lastHitFrame = effect.frameIndex();
                                        if (target.hitsTaken < attacker.maxHits) {
                                            applyDamage(attacker, target, false);
                                            target.hitsTaken++;
                                        }
                                    }
                                }
                            }
                        }
                        // Unlike the other timelines, skill 33 ends as soon as finished is set,
                        // with no minimum tick.
                        if (attacker.finished) {
                            skillActive = false;
                            heavyShake = false;
                            attacker.lastHitFrame = 0;
                            flashColor = 16777215;
                            attacker.setState(0);
                            attacker.setAnimationSet((byte) 0);
                            attacker.stage = 1;
                            bigEffectActive = false;
                            turnDelay = 5;
                            attacker.actionDone = true;
                            if (replayMode) {
                                replayTimer = 0;
                            }
                            attacker.tick = 0;
                            actionList.reset();
                            clearEffects();
                        }
                    }
                    break;
                }
                if (attacker.skillId == 18) {
                    updateFieldSkill(attacker);
                }
                break;
            case 5:
                // The whole action is handed to updateSupportSkill with allyList.
                updateSupportSkill(allyList, attacker);
                break;
            // Repeated projectile volleys; the timeline ends no earlier than tick 37 for skill 9
            // and tick 31 for others.
            case 6:
                {
                    int endFrame = attacker.skillId == 9 ? 37 : 31;
                    attacker.tick++;
                    updateCaster(attacker);
                    if (attacker.tick == 6) {
                        attacker.triggered = false;
                        attacker.finished = false;
                        announceSkill(false, attacker);
                        attacker.setAnimationSet((byte) 1);
                        attacker.setState(0);
                        refreshList(allyList);
                        refreshList(targetList);
                        // From here, attacker.hitsTaken counts volleys fired, not hits received,
                        // and lastHitFrame holds the animation frame to show when firing.
                        attacker.hitsTaken = 0;
                        if (attacker.skillId == 6) {
                            skillActive = true;
                        }
                        break;
                    }
                    if (attacker.tick > 6) {
                        // Every fourth tick (8, 12, 16 and so on), while the action is unfinished,
                        // the attacker shows frame lastHitFrame. Until attacker.hitsTaken reaches
                        // maxHits, it fires one projectile per selected target. With maxHits of 3,
                        // volleys leave on ticks 8, 12 and 16.
                        if (attacker.tick % 4 == 0 & !attacker.finished) {
                            attacker.setAnimationFrame(attacker.lastHitFrame);
                            if (attacker.hitsTaken < attacker.maxHits) {
                                for (int i = 0; i < targetList.size(); i++) {
                                    Defender target = (Defender) targetList.get(i);
                                    if (target.selected) {
                                        // startY is the attacker's posY minus a quarter of its
                                        // frame height minus a random part of a third; with posY
                                        // 200 and height 40 that is 200 - 10 - randomRange(0, 13).
                                        // endY does the same for the target, with a third and up
                                        // to half.
                                        int startY = attacker.posY - attacker.frameHeight(0) / 4 - GameUtils.randomRange(0, attacker.frameHeight(0) / 3);
                                        int endY = target.posY - target.frameHeight(0) / 3 - GameUtils.randomRange(0, target.frameHeight(0) / 2);
                                        Effect effect = new Effect(effectSprite, attacker.posX, attacker.posY + 1, (byte) 0);
                                        effect.posY = startY - (attacker.raised ? raisedOffset : 0);
                                        if (attacker.skillId == 17) {
                                            effect.posY = effect.homeY + 4;
                                            effect.setAnimationSet((byte) 0);
                                            effect.setAnimation(1, (byte) 0);
                                        } else if (attacker.skillId == 10) {
                                            effect.setAnimationSet((byte) 0);
                                            effect.setAnimation(2, (byte) 0);
                                        } else {
                                            effect.setAnimationSet((byte) 0);
                                            effect.setAnimation(1, (byte) 0);
                                        }
                                        effect.ownerSkill = attacker.skillId;
                                        // targetIndex ties this projectile to one target, so the
                                        // per-target loop below only tests it against that target.
                                        effect.targetIndex = targetList.indexOf(target);
                                        effect.kind = -13;
                                        effect.lastHitFrame = 0;
                                        effect.homeY = floorY;
                                        effect.visible = true;
                                        effect.velocityX = 24;
                                        // velocityY scales the vertical gap to the horizontal gap
                                        // at a horizontal speed of 24. With endY - startY = -30
                                        // and a 120 px horizontal gap: 24 * -30 * 100 / 12000 = -6
                                        // per tick. Both sides carry the factor 100, and integer
                                        // division truncates toward zero.
                                        effect.velocityY = Math.abs(effect.velocityX) * (endY - startY) * 100 / (Math.abs(attacker.posX - target.posX) * 100);
                                        effectList.add(effect);
                                        drawList.add(effect);
                                    }
                                }
                                attacker.hitsTaken++;
                            }
                        }
                        for (int i = 0; i < effectList.size(); i++) {
                            Effect effect = (Effect) effectList.get(i);
                            if (effect.ownerSkill == attacker.skillId) {
                                effect.tick++;
                                effect.posX += effect.velocityX;
                                effect.posY += effect.velocityY;
                                // A projectile that has an image and is past screenWidth + 20 is
                                // ended and sets finished; the target check below can overwrite
                                // that flag.
                                if (effect.currentImage() != null && effect.posX > screenWidth + 20) {
                                    effect.setState(11);
                                    attacker.finished = true;
                                }
                                if (!shaking && !attacker.finished && effect.partCount() > 0 && attacker.skillId == 17 && !shaking) {
                                    startShake(0, 1, 6, true);
                                }
                            }
                        }
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor target = (Defender) targetList.get(i);
                            if (target.selected) {
                                // A selected target is finished once its hitsTaken has reached the
                                // attacker's maxHits.
                                if (target.hitsTaken >= attacker.maxHits) {
                                    target.finished = true;
                                }
                                for (int j = 0; j < effectList.size(); j++) {
                                    Effect effect = (Effect) effectList.get(j);
                                    if (effect.ownerSkill == attacker.skillId && effect.targetIndex == i) {
                                        if (effect.partCount() > 0) {
                                            for (int k = 0; k < effect.partCount(); k++) {
                                                if (effect.partValue(k, (byte) 1) == 0) {
                                                    // For skill 17, a part with value 0 starts one
                                                    // stronger shake per action through heavyShake; for
                                                    // other skills it sets hitFrameReached.
                                                    if (effect.ownerSkill == 17) {
                                                        if (!shaking && !heavyShake) {
                                                            startShake(0, 1, 12, true);
                                                            heavyShake = true;
                                                        }
                                                    } else {
                                                        hitFrameReached = true;
                                                    }
                                                }
                                            }
                                        }
                                        // A contact below the cap deals damage, and the projectile
                                        // ends on that hit unless the skill is 17 or the target's
                                        // status is 8; a contact at the cap finishes the target.
                                        if (collides(effect, target)) {
                                            if (target.hitsTaken < attacker.maxHits) {
                                                applyDamage(attacker, target, false);
                                                target.hitsTaken++;
                                                if (attacker.skillId != 17 && target.status != 8) {
                                                    effect.setState(11);
                                                }
                                            } else {
                                                target.finished = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Recomputes finished from selected targets whose status is not 8: it is
                        // false if any of them is unfinished and true if all are finished. It is
                        // left unchanged when there are none.
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor target = (Defender) targetList.get(i);
                            if (target.selected && target.status != 8) {
                                if (!target.finished) {
                                    attacker.finished = false;
                                    break;
                                }
                                attacker.finished = true;
                            }
                        }
                        // Ends once finished is set and tick reaches endFrame; it clears
                        // heavyShake, the attacker's flags and skillActive, and refreshes allyList
                        // rather than targetList.
                        if (attacker.finished && attacker.tick >= endFrame) {
                            clearEffects();
                            restorePose(attacker);
                            heavyShake = false;
                            attacker.setState(0);
                            attacker.setAnimationSet((byte) 0);
                            attacker.finished = false;
                            attacker.triggered = false;
                            attacker.stage = 1;
                            attacker.tick = 0;
                            skillActive = false;
                            turnDelay = 5;
                            attacker.actionDone = true;
                            refreshList(allyList);
                            actionList.reset();
                            if (replayMode) {
                                replayTimer = 0;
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
