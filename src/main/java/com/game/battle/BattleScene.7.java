/*
 * Advances one battle action by one tick for an enemy actor. stepAction picks a branch from
 * actor.kind, and for kind 4 also from actor.defense, and uses actor.counter as a tick clock:
 * fixed counter values run setup, and later ticks check hits frame by frame. Skill visuals are
 * Building objects added both to effectList2, where each branch finds its own again by
 * productionTime or by a targetX tag, and to the static effectList. Every branch ends with the
 * same teardown: it resets the actor, sets actionMode back to 5, calls advanceCounter and clears
 * menuList. The caller must keep calling each tick until that teardown runs.
 */
package com.game.battle;

import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import dream.GameCore;

public final class BattleScene{
/**
 * Runs one tick of actor's current action. Each branch increments actor.counter and uses the same
 * hit-once-per-frame rule: it compares a cooldown field with getFrameIndex() and then stores the
 * frame index. Hits are capped by target.timer against actor.hitCount.
 */
private void stepAction(Enemy actor){
			// The label lets the kind 6 impact code leave the whole switch in one jump, skipping
			// the rest of that tick.
			action:
			switch( actor.kind){
		case 4:
			// Kind 4 skills are chosen by actor.defense; defense 6 and 18 hand off to helper
			// methods.
			switch( actor.defense){
				// Defense 20 is a three-stage effect chain on the first selected enemy. Stage one
				// (isEnemy) plays to its last frame. Stage two (upgrading) lifts the target. Stage
				// three deals the hits.
				case 20: {
					actor.counter++;
					Player target = null;
					int i = 0;
					// Takes the first selected enemy; target stays null if none is selected.
					while( i <  enemyList.getSize()){
						if(( (Player) enemyList.get( i)).selected) {
							target = (Player) enemyList.get( i);
							break;
						}
						i++;
					}
					if( actor.counter ==  1) {
						holdFlash2 = true;
						showActionName( actor);
					}else if( actor.counter ==  6) {
						// target.cooldown ends at -1, so frame index 0 of the next stage still
						// counts as a new frame.
						actor.cooldown =  0;
						target.cooldown =  0;
						actor.getSprites().release();
						actor.stunned =  true;
						showUnitBubble( false, actor);
						target.cooldown =  -1;
						resetAttackCounts( enemyList);
						// The damage figure comes from the item table keyed by defense and speed,
						// and is copied into drainRemaining as the starting value.
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						applyHealTotal( actor);
						
						// The first effect sits at the target's horizontal centre, 5 px above
						// target.y + 1, and is tagged isEnemy so the scan below treats it as stage
						// one.
						Building building = new Building(bubble, target.x + target.randomAnimDelay( 0) / 2 ,  target.y + 1, (byte) 0);
						building.y -=  5;
						building.canJump =  true;
						building.setPlayMode((byte) 1);
						building.changeSequence( 0, (byte) 1);
						building.productionTime =  actor.defense;
						building.isEnemy =  true;
						building.upgrading = true;
						effectList2.add( building);
						effectList.add( building);
					}else if(actor.counter >=  6) {
						// Every effect whose productionTime equals this defense is checked each
						// tick. The chain moves on through wasAttacking flags, so each stage
						// spawns its successor only once.
						int j = 0;
						while(j < effectList2.getSize()) {
							Building building = (Building) effectList2.get( j);
							if( building.productionTime ==  actor.defense){
								
								if( building.isEnemy) {
									
									// When stage one reaches its last frame it spawns stage two at
									// the target's start position and sets roundCount.
									if( building.isOnLastFrame() && !building.wasAttacking) {
										building.wasAttacking = true;
										building = new Building(bubble, target.startX, target.startY + 1, (byte) 0);
										building.setPlayMode((byte) 0);
										building.changeSequence( 1, (byte) 0);
										building.productionTime =  actor.defense;
										building.isEnemy = false;
										building.upgrading = true;
										effectList2.add( building);
										effectList.add( building);
										target.cooldown =  0;
										setHidden( false);
										roundCount = 0xFFFFFF;
									}
								}
								else if( building.upgrading) {
									// Each new hit frame of stage two raises the target by 4 px
									// and moves it 2 px left. Starting at startY, six steps reach
									// startY - 24; the test then fails and stage three is spawned
									// instead.
									if( hasHitFrame( building) && target.cooldown !=  building.getFrameIndex()) {
										target.cooldown =  building.getFrameIndex();
										if( target.y > target.startY - 24) {
											target.x -=  2;
											target.y -=  4;
										}else if( !building.wasAttacking) {
											building.wasAttacking = true;
											building = new Building(bubble, target.startX, target.startY + 1, (byte) 0);
											building.canJump =  true;
											building.x = target.x;
											building.y = target.y;
											building.setPlayMode((byte) 2);
											building.changeSequence( 2, (byte) 2);
											building.productionTime =  actor.defense;
											building.isEnemy =  false;
											building.upgrading =  false;
											// halfRate stays on for the final stage and is turned
											// off in the teardown.
											AnimationPlayer.halfRate = true;
											target.cooldown =  0;
											effectList2.add( building);
											effectList.add( building);
										}
									}
								}else {
									if( hasHitFrame( building) && target.cooldown !=  building.getFrameIndex()){
										target.cooldown =  building.getFrameIndex();
										// One hit per new hit frame, until the target has taken
										// actor.hitCount hits.
										if( target.timer < actor.hitCount) {
											applyHit( actor, target, true, false);
											target.timer++;
										}
									}
									if( building.getCurrentValue() > 0 && !hasHitFrame( building))
										actionLocked =  true;
									// When the final stage finishes, every effect of this skill
									// gets state 11 and actor.wasMoving marks the skill as done.
									if( building.isFinished()){
										actor.wasMoving = true;
										int k = 0;
										while( k < effectList2.getSize()) {
											building = (Building) effectList2.get( k);
											if( building.productionTime ==  actor.defense) {
												building.setState(11);
											}
											k++;
										}
									}
								}
							}
						
							j++;
						}
						// The teardown also waits for counter above 40, so the skill lasts at
						// least that many ticks even if the effects end sooner.
						if( actor.wasMoving && actor.counter > 40) {
							if( target.level !=  0) {
								// Any level the target had built up is moved into game
								// and cleared.
								target.game +=  target.level;
								target.level =  0;
							}
							
							releaseSoundPlayer();
							// The actor's sprite, released at tick 6, is reloaded from its model
							// path before the actor is shown again.
							actor.getSprites().load( actor.world.getModelPath(), 0);
							actor.stunned =  false;
							resetPosition( target);
							holdFlash2 = false;
							if( target !=  null) {
								target.cooldown =  0;
								AnimationPlayer.halfRate =  false;
								target.wasAttacking = false;
								target.wasMoving =  false;
								resetAttackCounts( enemyList);
							}
							AnimationPlayer.halfRate =  false;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
							 }
					}
					break;
				}
				// Defense 24 is a screen-wide storm. A launch effect spawns a second effect; that
				// one spawns a ground effect (frame 2) and a side effect (frame 3); the frame 2
				// effect scatters balls and then hits every selected enemy.
				case 24: {
					actor.counter++;
					showActionName( actor);
					if( actor.counter ==  6) {
						resetAttackCounts( heroList);
						resetAttackCounts( enemyList);
						showUnitBubble( false, actor);
						actor.setPlayMode((byte) 1);
						actor.setState(4);
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						applyHealTotal( actor);
						actor.cooldown =  0;
						holdFlash2 = true;
						roundCount = 0xFFFFFF;
					}
					else
					if( actor.counter > 6) {
						// The launch effect is created once, on the first new hit frame of the
						// actor's own animation.
						if( !actor.wasAttacking
							&& hasHitFrame( actor) 
							&& actor.cooldown !=  actor.getFrameIndex()) {
							actor.cooldown =  actor.getFrameIndex();
							Building building = new Building(bubble, actor.startX - (actor.randomAnimDelay( actor.getSequenceId()) ),
									actor.startY + 1, (byte) 0);
							// Its y is bubbleOffsetX plus four times its own height, which
							// replaces the y given to the constructor.
							building.y = bubbleOffsetX + (building.randomAnimOffset( building.getSequenceId()) << 2);
							building.canJump =  true;
							building.upgrading =  true;
							building.productionTime =  actor.defense;
							building.targetX =  4;
							building.setPlayMode((byte) 1);
							building.changeSequence( 0, (byte) 1);
							effectList2.add( building);
							effectList.add( building);
							actor.wasAttacking =  true;
						}
						Building building;
						int k = 0;
						while( k < effectList2.getSize()) {
							 building = (Building) effectList2.get( k);
							// The literal 24 matches actor.defense here, since this branch only
							// runs for defense 24.
							if( building.productionTime ==  24) {

								if( building.upgrading) {
									if( building.getCurrentValue() > 0)
										setHidden( false);
									if( hasHitFrame( building) && !building.wasAttacking) {
										building.wasAttacking = true;
										building = new Building(bubble, screenWidth / 4, bubbleOffsetX, (byte) 0);
										// Placed at (260 + 42) / 2 + 70 = 221 with the defaults.
										building.y =  (bottomY + bubbleOffsetX) / 2 + 70;
										building.canJump =  true;
										building.setPlayMode((byte) 2);
										building.changeSequence( 1, (byte) 2);
										building.productionTime =  actor.defense;
										building.targetX = 4;
										building.frame = 1;
										effectList2.add( building);
										effectList.add( building);
										// anyActed is set along with this resetBattle call and is
										// cleared when the ball phase ends.
										resetBattle( 0, 1, 6, true);
										anyActed = true;
									}

								}else {
									// On these effects, frame is the stage number set when they
									// were spawned, not an animation frame.
									switch( building.frame) {
										case 1: {
											// The stage 1 effect spawns its two children on each
											// new hit frame.
											if( hasHitFrame( building) 
												&& building.cooldown !=  building.getFrameIndex()) {
												building.cooldown =  building.getFrameIndex();
												Building building2 = new Building(bubble, building.x, bottomY + 1, (byte) 0);
												building2.y = building.y;
												building2.canJump =  true;
												building2.defense = building.productionTime;
												building2.targetX = 4;
												building2.productionTime =  actor.defense;
												building2.setPlayMode((byte) 0);
												building2.changeSequence( 2, (byte) 0);
												building2.frame = 2;
												effectList2.add( building2);
												effectList.add( building2);

												Building building3 = new Building(bubble, building.x, bottomY + 2, (byte) 0);
												// With the defaults this y is 42 + (218 / 4) = 42 +
												// 54 = 96, because integer division drops the half.
												building3.y =  bubbleOffsetX + (bottomY - bubbleOffsetX) / 4;
												building3.canJump =  true;
												building3.targetX = 4;
												building3.productionTime =  actor.defense;
												building3.frame = 3;
												building3.setPlayMode((byte) 0);
												building3.changeSequence( 2, (byte) 0);
												effectList2.add( building3);
												effectList.add( building3);
												 }
											
											break;
										}
										case 2: {
											// Stage 2 counts its own ticks. Phase one scatters
											// balls; phase two, marked by wasMoving, waits and
											// then deals damage.
											building.counter++;
											if(!building.wasMoving) {
												// A ball spawns on every even tick. The area is 65
												// px wide while counter is below 4 and 106 px after
												// that. For example, with x = 60 and width 106, left
												// is 7 and the ball's x is drawn between 17 and 93.
												if( building.counter %  2 ==  0) {
													int i;
													if( building.counter < 4) {
														i = 65;
													}else {
														i = 106;
													}
													int j = bottomY- bubbleOffsetX - 25;
													int left = building.x - i / 2;
													int l = bubbleOffsetX;
													
													int i1 = GameUtils.randomRange( left + 10, i + left - 20);
													int j1 = GameUtils.randomRange( l, j + l);
													int k1 = bottomY + 3;
													Building building1 = new Building(blockSprite, i1, k1, (byte) 0);
													building1.y = j1; 
													building1.canJump =  true;
													building1.setPlayMode((byte) 2);
													building1.changeSequence( 0, (byte) 2);
													effectList2.add( building1);
													effectList.add( building1);
												}
												// After tick 30 the counter restarts at 4. Hits land
												// once counter passes 8, about five ticks later.
												if( building.counter > 30) {
													building.wasMoving =  true;
													building.counter =  4;
													setHidden( true);
													roundCount = 0xFFFFFF;
													anyActed = false;
													
												}
											}else {
												// Every selected enemy is hit once with no hitCount
												// check. All storm effects then get state 11 and the
												// actor is marked done.
												if( building.counter > 8) {
													
													int l = 0;
													
													while( l < enemyList.getSize()) {
														Player player = (Player) enemyList.get( l);
														
														if( player.selected) {
															applyHit( actor, player, true, true);
														}
														l++;
													}

													actor.wasMoving = true;
													int j1 = 0;
													for(j1 = 0; j1 < effectList2.getSize(); j1++) {
														building = (Building) effectList2.get( j1);
														if( building.productionTime ==  24) {
															building.setState(11);
														}
													}
												}
											}
											break;
										}
										// The side effect only marks itself done when it finishes
										// or after 30 ticks; no other code here reads that flag.
										case 3: {
											building.counter++;
											if( building.isFinished() || building.counter > 30)
												building.wasMoving=true;
											break;
										}
											
									}
								}
							}
							k++;
						}

						// The teardown runs on the same tick the actor is marked done, with no
						// minimum counter.
						if( actor.wasMoving) {
							holdFlash2 = false;
							AnimationPlayer.halfRate = false;
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
							// The sound player is released only when no effect with this defense
							// is left. The scan stops at the first match and otherwise releases at
							// the last index. For example, with three unrelated effects it
							// releases at k1 = 2.
							if( effectList2.getSize() ==  0) {
								releaseSoundPlayer();
							}else {
								int k1 = 0;
								while( k1 < effectList2.getSize()){
									if((( Building) effectList2.get( k1)).productionTime ==  actor.defense)
										break;
									if( k1 ==  effectList2.getSize() - 1) {
										releaseSoundPlayer();
									}
									k1++;
								}
							}
						}
					}
					break;
				}
				// Defense 28 hides the actor and plays a cast effect. When the cast finishes, a
				// travelling effect is spawned at the target and hits on contact.
				case 28: {
					
					Player player = null;
					int j4 = 0;
					while(j4 < enemyList.getSize()) {
						if(( (Player) enemyList.get( j4)).selected) {
							player = (Player) enemyList.get( j4);
							break;
						}
						j4++;
					}
					actor.counter++;
					showActionName( actor);
					// At tick 6 the actor's sprite is released and stunned is set; both are undone
					// in the teardown.
					if( actor.counter ==  6) {
						actor.getSprites().release();
						actor.stunned =  true;
						resetAttackCounts( enemyList);
						showUnitBubble( false, actor);
						holdFlash2 = true;
						applyHealTotal( actor);
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						
						Building building1 = new Building(bubble, actor.x, actor.y, (byte) 0);
						building1.productionTime =  actor.defense;
						building1.setPlayMode((byte) 2);
						building1.changeSequence( 0, (byte) 2);
						building1.upgrading =  true;
						effectList2.add( building1);
						effectList.add( building1);
					}else if(actor.counter >  6) {
						int l4 = 0;
						
						while(l4 < effectList2.getSize()) {
							Building building = (Building) effectList2.get( l4);

							if( building.productionTime ==  actor.defense) {
								if( building.upgrading) {
									if( building.isFinished()) {
										building.setState(11);
										// The target effect starts at the target's right edge and
										// is moved back by half a width for unit id 3005.
										Building building3 = new Building(bubble, player.x + player.randomAnimDelay( player.getSequenceId()), player.y + 1, (byte) 0);
										building3.productionTime =  actor.defense;
										if( player.world.unitId == 3005) {
											building3.x -= player.randomAnimDelay( player.getSequenceId()) / 2;
										}
										building3.setPlayMode((byte) 2);
										building3.changeSequence( 1, (byte) 2);
										building3.upgrading =  false;
										effectList2.add( building3);
										effectList.add( building3);
									}
								}else {
									// While the effect holds values on a frame without a hit, the
									// scene is unhidden, roundCount is set and clearTimer is set
									// to 4.
									if( building.getCurrentValue() > 0 && !hasHitFrame( building)) {
										setHidden( false);
										roundCount = 0xFFFFFF;
										clearTimer = 4;
									}
									if( collides( building, player) 
										&& building.cooldown !=  building.getFrameIndex() 
										&& player.timer < actor.hitCount) {
										// The last allowed hit uses different applyHit flags.
										// With hitCount 3, hits at timer 0 and 1 pass (true,
										// false) and the hit at timer 2 passes (false, true).
										if( player.timer ==  actor.hitCount - 1)
											applyHit( actor, player, false, true);
										else
											applyHit( actor, player, true, false);
										if(!shakeActive)
											resetBattle( 0, 1, 6, false);
										player.timer++;
									}
									// A finished effect marks the actor done and moves the
									// target's stored level into game.
									if( building.isFinished()) {
										actor.wasMoving = true;
										if( player.level !=  0) {
											player.game +=  player.level;
											player.level =  0;
										}
									}
								}
							}
							l4++;
						}
						// The teardown also needs counter above 70.
						if( actor.wasMoving && actor.counter > 70) {
							releaseSoundPlayer();
							actor.getSprites().load( actor.world.getModelPath(), 0);
							actor.stunned =  false;
							holdFlash2 = false;
							if( player !=  null) {
								player.cooldown =  0;
								AnimationPlayer.halfRate =  false;
								player.wasAttacking = false;
								player.wasMoving =  false;
							}
							AnimationPlayer.halfRate =  false;
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
						}
					}
					break;
				}
				case 6: {
					handleInput( actor);
					break;
				}
				case 18: {
					updateAttacker( actor);
					break;
				}
				// Defense 34 is a short dash with a projectile. On its hit frame the launch effect
				// spawns two effects on the target, and those effects deal the hits.
				case 34: {
					actor.counter++;
					showActionName( actor);
					Player player = null;
					int i4 = 0;
					while(i4 < enemyList.getSize()) {
						if(( (Player) enemyList.get( i4)).selected) {
							player = (Player) enemyList.get( i4);
							break;
						}
						i4++;
					}
					// With no selected enemy the counter jumps to 41, so the tick 6 setup never
					// runs.
					if( player ==  null)
						actor.counter =  41;
					if( actor.counter ==  6) {
						resetAttackCounts( enemyList);
						showUnitBubble( false, actor);
						holdFlash2 = true;
						applyHealTotal( actor);
						actor.wasMoving = false;
						actor.wasAttacking = false;
						actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
						actor.drainRemaining = actor.drainTotal;
						// The 2 px shift at setup is undone by resetPosition in the teardown.
						actor.x -=  2;
						
						Building building = new Building(bubble, actor.x, actor.y + 1, (byte) 0);
						building.x = actor.x - actor.randomAnimDelay( actor.getSequenceId()) / 2;
						building.y = actor.y;
						building.upgrading = true;
						building.productionTime =  actor.defense;
						building.setPlayMode((byte) 1);
						building.changeSequence( 0, (byte) 1);
						building.targetX =  -15;
						effectList.add( building);
						effectList2.add( building);
						roundCount = 0xFFFFFF;
					}else if(actor.counter > 6) {
						
						int k4 = 0;
						while(k4 < effectList2.getSize()) {
							
							Building building = (Building) effectList2.get( k4);

							if( building.productionTime ==  actor.defense) {
								if( building.upgrading) {
									// The target effects are spawned only once, because
									// actor.wasAttacking blocks any repeat.
									if( !actor.wasAttacking 
										&& building.cooldown !=  building.getFrameIndex() 
										&& hasHitFrame( building)) {
										building.cooldown =  building.getFrameIndex();
										actor.wasAttacking =  true;
										player.wasAttacking =  true;
										Building building1 = new Building(bubble, player.x, player.y, (byte) 0);
										building1.setPlayMode((byte) 2);
										building1.changeSequence( 1, (byte) 2);
										building1.productionTime =  actor.defense;
										building1.targetX =  -15;
										effectList2.add( building1);
										effectList.add( building1);

										Building building2 = new Building(bubble, player.x, player.y, (byte) 0);
										building2.setPlayMode((byte) 0);
										building2.changeSequence( 2, (byte) 0);
										building2.productionTime =  actor.defense;
										building2.targetX =  -15;
										effectList2.add( building2);
										effectList.add( building2);
									}
									if( building.getCurrentValue() > 0 && !hasHitFrame( building) && clearTimer ==  0)
										clearTimer = 6;
								}else if(actor.wasAttacking) {
									if( building.getCurrentValue() > 0 && !hasHitFrame( building) && clearTimer ==  0)
										clearTimer = 6;
									if( building.isFinished()){
										actor.wasMoving = true;
										int k1 = 0;
										while( k1 < effectList2.getSize()) {
											Building building3 = (Building) effectList2.get( k1);
											if( building3.productionTime ==  actor.defense){
												building3.setState(11);
											}
											k1++;
										}
									}
									if((hasHitFrame( building) && building.cooldown !=  building.getFrameIndex())) {
										building.cooldown =  building.getFrameIndex();
										if( player.timer < actor.hitCount) {
											applyHit( actor, player, true, true);
											player.timer++;
											// While the scene is not active, each hit also calls
											// resetBattle with 24.
											if(!shakeActive)
												resetBattle( 0, 1, 24, false);
										}
									}
								}
							}
							k4++;
						}
						
						// The skill ends once an effect has finished and the counter has passed
						// 40.
						if( actor.counter > 40 && actor.wasMoving){
							holdFlash2 = false;
							if( player !=  null) {
								player.cooldown =  0;
								AnimationPlayer.halfRate =  false;
								player.wasAttacking = false;
								player.wasMoving =  false;
							}
							AnimationPlayer.halfRate =  false;
							if( actor.attacking) {
								actor.attacking =  false;
								actor.speedX =  0;
							}
							actor.cooldown =  0;
							resetPosition( actor);
							actor.setState(0);
							actor.setPlayMode((byte) 0);
							actor.mode =  1;
							actor.counter =  0;
							actionMode =  5;
							advanceCounter( actor);
							if(needsRedraw)
								cursor = 0;
							menuList.clear();
							releaseSoundPlayer();
						}
						
					}
					
					break;
				}
			}
		// This break ends kind 4, so control never falls into kind 5.
		break;
		// Kind 5 updates against heroList unless the actor has spawned with defense 23, in which
		// case it uses enemyList.
		case 5: {
			if( !actor.spawned || actor.defense !=  23)
				updateSprite( heroList, actor);
			else
				updateSprite( enemyList, actor);
			break;
		}
		case 3: 
			// Defense 13 runs a counter-attack; every other kind 3 actor falls back to
			// handleInput.
			if( actor.defense ==  13){
				updateCounterAttack( actor);
				break;
			}
			handleInput( actor);
			break;
		// Kind 1 is the plain melee attack. Tick 1 announces it, tick 2 applies damage, tick 3
		// starts the attack animation, and later ticks check contact until the animation ends.
		case 1: {
			Player player1 = null;
			if( !needsRedraw) {
				int k ;
				// The scan records the last selected enemy, both in player1 and in scratch3.
				for( k = 0; k < enemyList.getSize(); k++) {
					if((( Player) enemyList.get( k)).selected) {
						enemyList.scratch3 = k;
						player1 = (Player) enemyList.get( k);
					}
				}
				
			} else {
				player1 = (Player) enemyList.get( enemyList.scratch3);
			}
				
			if( actor.counter ==  0 && !needsRedraw){
				// On the first tick a roll below computeBonus sets the target's visible flag. A
				// deathDelay of 3 always clears it.
				if( GameUtils.randomRange(0, 100) < computeBonus( actor, player1))
					player1.visible =  true;
				else
					player1.visible =  false;
				if( player1.deathDelay ==  3)
					player1.visible =  false;
			}
			
			int i = 0;
			if( player1 !=  null){
				if( player1.visible)
					i = -player1.randomAnimDelay( 0) / 2;
				else
					i = 0;
			}
			
			actor.counter++;
			if( actor.counter ==  1) {
				resetAttackCounts( enemyList);
				// The actor steps back 2 px here and forward 4 px at tick 3, leaving it 2 px ahead
				// until resetPosition.
				actor.x -=  2;
				showSkill( actor.world.getSkill());
				showMessage(false, "\u666e\u901a\u653b\u51fb",
				0xFFFFFF, 0xFFFFFF);
			}else if( actor.counter ==  2) {
				if( player1 !=  null)
					alignToTarget( actor, player1, 0);
			}else if( actor.counter ==  3) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
				
				actor.x +=  4;

			}else if( actor.counter > 3) {
				if( collides( actor, player1) && actor.cooldown !=  actor.getFrameIndex()) {
					// A visible target not in state 6 gets a hit marker instead of damage.
					if( player1.visible && player1.state !=  6) {
						player1.x = i + player1.x;
						spawnHitMarker( player1);
					}else if( player1.timer < actor.hitCount){
						applyHit( actor, player1, false, true);
						player1.timer++;
					}
					actor.cooldown =  actor.getFrameIndex();
				}
				// When the animation ends the target goes back to startX. The teardown waits until
				// tick 16, so a short animation still holds.
				if( actor.isFinished()){
					player1.x = player1.startX;
					if( actor.counter >=  15){
						resetPosition( actor);
					}
					if( actor.counter >=  16){
						actor.setPlayMode((byte) 0);
						actor.setState(0);
						actor.cooldown =  0;
						
						if( actor.attacking) {
							actor.attacking = false;
							actor.speedX = 0;
						}
						resetPosition( actor);
						resetPosition( player1);
						actor.visible = false;
						player1.visible =  false;
						actor.mode = 1;
						actor.counter = 0;
						actionMode = 5;
						advanceCounter( actor);
						menuList.clear();
						if(needsRedraw)
							cursor = 0;
						
					}
				}
			}
			
			break;
		}
		// Kind 2 is a dash or projectile attack. Frame 0 dashes into contact; frame 1 relies on
		// -17 effects linked to each enemy through upgradeCost.
		case 2: {
			Player player = null;
			int i = 0;
			// Every selected enemy gets cooldown -1, and the last selected one becomes the target.
			while(i < enemyList.getSize()) {
				if(( (Player) enemyList.get( i)).selected){
					enemyList.scratch3 = i;
					player = (Player) enemyList.get( i);
					player.cooldown =  -1;
				}
				i++;
			}
			actor.counter++;
			 showActionName( actor);
			if( actor.counter ==  6) {
				actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
				actor.drainRemaining = actor.drainTotal;
				applyHealTotal( actor);
				showUnitBubble( false, actor);
				resetAttackCounts( enemyList);
				resetAttackCounts( heroList);
				actor.wasMoving = false;
				actor.wasAttacking = false;
				actor.cooldown =  -1;
				player.wasMoving = false;
				player.wasAttacking = false;
				actor.x -=  2;
				// Only defense 25 and 22 set holdFlash2 here.
				if( actor.defense ==  25 || actor.defense ==  22)
					holdFlash2 = true;
			}else if( actor.counter ==  7) {
				if( player !=  null) {
					if( actor.frame ==  1)
						alignToTarget( actor, player, 0);
					else
						alignToTarget( actor, player, 0);
				}
			}else if( actor.counter ==  9) {
				actor.setPlayMode((byte) 1);
				actor.setState(3);
				actor.x +=  4;
			}else if( actor.counter > 9) {
				// In dash mode the actor moves 2 px left per tick until its last frame. A hit
				// lands on each new frame that touches the target.
				if( actor.frame ==  0) {
					if( collides( actor, player) && actor.cooldown !=  actor.getFrameIndex()) {
						actor.cooldown =  actor.getFrameIndex();
						if( player.visible && player.state !=  6);
						else if( player.timer < actor.hitCount) {
							applyHit( actor, player, false, true);
							player.timer++;
							// Defense 22 also calls resetBattle with 12 after each hit while the
							// scene is not active.
							if( actor.defense ==  22) {
								if(!shakeActive)
									resetBattle( 0, 1, 12, false);
							}
						}
						actor.cooldown =  actor.getFrameIndex();
					}
					if(!actor.isOnLastFrame())
						actor.x -=  2;
				}else {
					if( actor.frame ==  1) {
						// Any enemy already marked wasMoving ends the status phase for the actor.
						for( i = 0; i < enemyList.getSize(); i++)
							if((( Player) enemyList.get( i)).wasMoving)
								actor.wasMoving = true;
						if( hasHitFrame( actor)) {
							if(!actor.wasMoving) {
								if( actor.cooldown !=  actor.getFrameIndex()) {
									for( i = 0; i < enemyList.getSize(); i++) {
										player = (Player) enemyList.get( i);
										if( player.selected 
											&& player.timer < actor.hitCount) {
											// On a new hit frame, addStatusEffect receives each
											// selected enemy's index and the actor's defense.
											addStatusEffect( player, i, actor.defense);
										}
									}
									actor.cooldown =  actor.getFrameIndex();
								}
							}
						}
						for( i = 0; i < enemyList.getSize(); i++) {
							player = (Player) enemyList.get( i);
							if( player.selected) {
								for( int j = 0; j < effectList2.getSize(); j++) {
									Building building = (Building) effectList2.get( j);
									// Only -17 effects whose upgradeCost equals this enemy's index
									// are updated for it.
									if( building.targetX == -17) {
										if( building.upgradeCost == i) {
											building.counter++;
											if( building.getCurrentValue() > 0) {
												for( int k = 0; k < building.getCurrentValue(); k++) {
													if( building.getValue( k, (byte) 1) == 0)
														actionLocked = true;
												}
												
											}
											if( building.cooldown != building.getFrameIndex() 
												&& collides( building, player)) {
												building.cooldown =  building.getFrameIndex();
												if( player.timer < actor.hitCount) {
													applyHit( actor, player, true, true);
													player.timer++;
													
												}
												// Reaching hitCount marks the enemy done, even if
												// the effect is still playing.
												if( player.timer ==  actor.hitCount) {
													
													player.wasMoving = true;
												}
												
											}
											// A finished effect marks both its enemy, found again
											// through upgradeCost, and the actor done.
											if( building.isFinished()) {
												building.setState(11);
												((Player) enemyList.get( building.upgradeCost)).wasMoving = true;
												actor.wasMoving = true;
											}
											if(!shakeActive && !actor.wasMoving && building.getCurrentValue() > 0)
												resetBattle( 0, 1, 6, false);
										}

									}
								}
							}
						}
					}
				}
				// Because && binds tighter than ||, this reads: wasMoving, or (frame is not 1 and
				// the animation finished), and in both cases counter above 26. Since counter is
				// then at least 27, both inner blocks run on the same tick.
				if( ( actor.wasMoving || actor.frame !=  1 && actor.isFinished()) && actor.counter > 26) {
					
					if( actor.counter >=  26) {
						resetPosition( actor);
						actor.x -=  2;
					}
					if( actor.counter >=  27) {
						holdFlash2 = false;
						actor.setPlayMode((byte) 0);
						actor.setState(0);
						if( actor.attacking) {
							actor.attacking = false;
							actor.speedX = 0;
						}
						actor.cooldown =  0;
						player.cooldown =  0;
						resetAttackCounts( heroList);
						resetAttackCounts( enemyList);
						if( player !=  null)
							resetPosition( player);
						resetPosition( actor);
						actor.mode =  1;
						actor.counter =  0;
						actionMode =  5;
						advanceCounter( actor);
						if(needsRedraw)
							cursor = 0;
						menuList.clear();
						
					}
				}
			}
			
			
			break;
		}
	// Kind 6 fires projectiles. Every fourth tick after the hit frame, one projectile is launched
	// per selected enemy, tagged -13 and linked by upgradeCost. Each moves on its own until it
	// hits, finishes or leaves the screen on the left.
	case 6: {
		actor.counter++;
		showActionName( actor);
		if( actor.counter ==  6) {
			actor.wasAttacking = false;
			actor.wasMoving = false;
			for( int j = 0; j < enemyList.getSize(); j++) {
				Player player = (Player) enemyList.get( j);
				player.wasMoving = false;
				player.wasAttacking = false;
			}
			showUnitBubble( false, actor);
			actor.setPlayMode((byte) 1);
			actor.setState(4);
			// When needsRedraw is set, the damage lookup and applyHealTotal are skipped.
			if(!needsRedraw) {
				actor.drainTotal = GameCore.actionTable.calcCost( actor.defense, actor.speed);
				actor.drainRemaining = actor.drainTotal;
				applyHealTotal( actor);
			}
			resetAttackCounts( enemyList);
			resetAttackCounts( heroList);
			if( actor.defense == 6)
				holdFlash2 = true;
		} else
		if( actor.counter > 6) {
			if(!actor.wasAttacking && hasHitFrame( actor)) {
				actor.wasAttacking = true;
				actor.cooldown =  actor.getFrameIndex();
			}
			// Projectiles are fired on ticks 8, 12, 16 and so on. The counter actor.timer rises
			// once for each enemy in the list, so hitCount caps the total count of those steps.
			if( actor.wasAttacking && !actor.wasMoving && actor.counter %  4 ==  0
				&& actor.timer < actor.hitCount) {
				for( int l = 0; l < enemyList.getSize(); l++) {
					Player player1 = (Player) enemyList.get( l);
					if( player1.selected) {
						Building building1 = new Building(bubble, actor.x, actor.y + 1, (byte) 0);
						building1.setPlayMode((byte) 0);
						building1.changeSequence( 0, (byte) 0);
						building1.productionTime =  actor.defense;
						building1.upgradeCost = enemyList.indexOf( player1);
						building1.targetX =  -13;
						building1.cooldown = 0;
						// sparkY is the fixed x step per tick: -16, or -14 for the defense 27
						// variant.
						building1.sparkY =  -16;

						if( actor.defense ==  27) {
							building1.sparkY =  -14;
							building1.upgrading =  true;
						}
						// The y step scales sparkY by the height-to-width ratio to the target,
						// computed with integer math. For example, with dy 30 and dx 120: 16 *
						// 3000 / 120 = 400, then 400 / 100 = 4, so each tick moves 16 px left and
						// 4 px down.
						building1.sparkTimer = (( Math.abs( building1.sparkY) * ((player1.y - actor.y) * 100)) 
							/  Math.abs( actor.x - player1.x)) 
							/  100;
						effectList2.add( building1);
						effectList.add( building1);
					}
					actor.timer++;
				}
			}
			int i1 = 0;
			while( i1 < effectList2.getSize()) {
				Building building = (Building) effectList2.get( i1);
				if( building.targetX ==  -13) {
					building.counter++;
					Building building1 = building;
					building1.x += building.sparkY;
					Building building2 = building;
					building2.y += building.sparkTimer;
					// A projectile stops when its animation ends or when it has passed fully off
					// the left edge, and that stop marks the actor done.
					if( building.isFinished() || building.x < - building.randomAnimDelay( building.getSequenceId())) {
						building.setState(11);
						actor.wasMoving = true;
					}
					// Only defense 17 calls resetBattle at this point.
					if(!shakeActive && !actor.wasMoving && building.getCurrentValue() > 0 &&!shakeActive) {
						if( actor.defense ==  17)
							resetBattle( 0, 1, 6, true);
					}
				}
				i1++;
			}
			for( int j1 = 0; j1 < enemyList.getSize(); j1++) {
				Player player2 = (Player) enemyList.get( j1);
				if( player2.selected) {
					for( int k1 = 0; k1 < effectList2.getSize(); k1++) {
						Building building3 = (Building) effectList2.get( k1);
						if( building3.targetX ==  -13) {
							//计算伤害
							if( building3.upgradeCost == j1) {
								if( building3.getCurrentValue() > 0) {
									for( int l1 = 0; l1 < building3.getCurrentValue(); l1++) {
										if( building3.getValue( l1, (byte) 1) == 0) {
											
											if( building3.productionTime ==  6 
											||	actor.defense ==  21) {
												if(!shakeActive && !anyActed) {
													resetBattle( 0, 1, 12, true);
													anyActed = true;
												}
											}
											else {
												
												actionLocked = true;
											}
										}
									}
									
								}
								if( collides( building3, player2)) {
									// A defense 27 projectile does not hit on contact. It spawns
									// an impact effect at the target, raised by cellSize when the
									// target is elevated, retires itself and leaves the switch for
									// this tick.
									if( building3.productionTime ==  27 && building3.upgrading) {
										Building building4 = new Building(bubble, player2.x, player2.y + 1, (byte) 0);
										int l2 = building4.startY;
										if( player2.world.passive)
											l2 -= cellSize;
										building4.y = l2 - player2.randomAnimOffset( player2.getSequenceId()) / 2;
										building4.canJump =  true;
										building4.setPlayMode((byte) 2);
										building4.changeSequence( 1, (byte) 2);
										building4.productionTime =  actor.defense;
										building4.upgradeCost = enemyList.indexOf( player2);
										building4.targetX =  -13;
										building4.cooldown = 0;
										effectList2.add( building4);
										effectList.add( building4);
										building3.setState(11);
										break action;
									}
									// Once the target has taken hitCount hits, further contact
									// only marks it done.
									if( player2.timer < actor.hitCount) {
										applyHit( actor, player2, true, true);
										player2.timer++;
									} else {
										player2.wasMoving = true;
									}
									
								}
							}
						}
					}
				}
			}
			if( actor.counter > 6) {
				// The actor stays done only if every selected enemy is done; the first one still
				// active clears the flag and stops the scan. With no selected enemy the flag is
				// left as it is.
				for( int i2 = 0; i2 < enemyList.getSize(); i2++) {
					Player player3 = (Player) enemyList.get( i2);
					if( player3.selected) {
						if( !player3.wasMoving) {
							actor.wasMoving = false;
							break;
						}
						actor.wasMoving = true;
					}
				}
				// When all targets are done and no effects remain, the counter jumps to 41 so the
				// teardown below runs at once.
				if( actor.wasMoving && effectList2.getSize() ==  0) {
					actor.counter =  41;
				}
			}
			// The teardown needs the done flag and a counter of at least 41, which it reaches
			// either by the jump or after about 35 ticks of firing.
			if( actor.wasMoving && actor.counter >= 41) {
				releaseSoundPlayer();
				if( actor.attacking) {
					actor.attacking = false;
					actor.speedX = 0;
				}
				resetPosition( actor);
				actor.setState(0);
				actor.setPlayMode((byte) 0);
				actor.mode = 1;
				actor.counter = 0;
				actor.cooldown =  0;
				resetAttackCounts( heroList);
				resetAttackCounts( enemyList);
				anyActed = false;
				holdFlash2 = false;
				actionMode = 5;
				advanceCounter( actor);
				resetAttackCounts( enemyList);
				menuList.clear();
				if(needsRedraw)
					cursor = 0;
			}
		}
		break;
	}
	}
	}
}
