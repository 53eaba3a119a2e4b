/*
 * Drives map units through a per-frame state machine in update. A vanished unit counts down a
 * respawn timer, reappears at a random point in its roaming rectangle and blinks for a while.
 * After that it idles and wanders: nonzero ids slide between pixel points via GameCore.stepSlide,
 * and id 0 walks to walkable 16-pixel tiles via GameCore.stepMove. setAction maps the action state
 * to an animation sequence and advances it, and draw hides the unit while vanished. startRespawn
 * begins the vanish cycle, and reloadSprite swaps the sprite when the variant changes.
 */
package com.game.world;

import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.Sprite;
import javax.microedition.lcdui.Graphics;
import com.game.actor.BattleUnit;
import dream.GameCore;

import java.util.Random;

/**
 * Map-side unit. unitId 0 is a generic roaming monster whose sprite depends on variant; other ids
 * load a model by id unless mapKind is 20.
 */
public final class Monster extends BattleUnit {
   /**
    * While true, draw shows nothing and update runs only the respawn countdown or the blink
    * toggle.
    */
   public boolean vanished;
   public boolean blinking;
   public boolean engaged;
   /**
    * Frames left before an idle unit picks a new target; it only has to reach 0 or below.
    */
   private int idleTimer;
   private int blinkCount;
   /**
    * Shared by the respawn countdown, which starts at 250 in startRespawn, and the blink period,
    * which is reset to 2.
    */
   private int respawnTimer;
   /**
    * Seeded from the clock and used only for the idle delay of nonzero ids.
    */
   private Random random = new Random(System.currentTimeMillis());
   /**
    * When set, a respawn keeps the current instanceId and sprite instead of rolling a new variant.
    */
   public boolean keepVariant;

   public Monster() {
   }

   public Monster(int variant, int unitId) {
      // For generic monsters, -1 and -2 are the two variants rolled on respawn, and the
      // constructor gives -2 the other sprite.
      this.instanceId = variant;
      if (unitId == 0) {
         this.unitId = 0;
         if (this.instanceId == -2) {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaisp.j10"));
         } else {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaiwu.j10"));
         }

         this.animation.setFrameIndex(GameUtils.randomRange(0, this.animation.getFrameIndex()));
         // extraValue 15 is what lets update move the unit.
         this.extraValue = 15;
         // walkSpeed must be nonzero before update starts a move; for nonzero ids it also divides
         // the distance into steps.
         this.walkSpeed = 3;
      } else {
         // Only positive ids get extraValue 15 in this branch.
         if (unitId > 0) {
            this.extraValue = 15;
         }

         this.mapKind = GameCore.mapIconIndex(unitId);
         this.unitId = unitId;
         // Units with mapKind 20 get no animation; draw, setAction and update all skip them.
         if (this.mapKind != 20) {
            this.animation = new AnimationPlayer(new Sprite("/npc/" + GameCore.lookupText(this.unitId, 2) + ".j10"));
         }

         // Position starts at 0, 0 here, while the generic branch leaves screenX and screenY as
         // they are.
         this.action = 0;
         this.screenX = 0;
         this.screenY = 0;
      }

   }

   @Override
   public final String getName() {
      // Scans heroDescs for the first row whose column 1 parses to unitId and returns its column
      // 0. A non-numeric column 1 makes Integer.parseInt throw NumberFormatException, and when
      // nothing matches a fixed fallback name is returned.
      int i = 0;

      while(true) {
         if (i < GameCore.heroDescs.length) {
            if (Integer.parseInt(GameCore.heroDescs[i][1]) != this.unitId) {
               ++i;
               continue;
            }

            return GameCore.heroDescs[i][0];
         }

         return "路人甲";
      }
   }

   @Override
   public final void draw(Graphics g) {
      // Hidden while vanished is true, which makes the respawn blink visible; generic variant -1
      // monsters are also hidden in scene mode 32.
      if (this.mapKind != 20 && !this.vanished && (GameCore.gameState != 32 || this.instanceId != -1 || this.unitId != 0)) {
         this.animation.draw(g, this.screenX - GameMap.cameraX, this.screenY - GameMap.cameraY);
      }

   }

   public final void reloadSprite() {
      // For unitId 0 the sprite follows instanceId: -1 gets the normal sprite and any other value
      // gets the special one.
      if (this.unitId == 0) {
         if (this.instanceId == -1) {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaiwu.j10"));
         } else {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaisp.j10"));
         }

         // The starting frame is random, between 0 and the new player's current frame index.
         this.animation.setFrameIndex(GameUtils.randomRange(0, this.animation.getFrameIndex()));
      } else if (this.mapKind != 20) {
         this.animation = new AnimationPlayer(new Sprite("/npc/" + GameCore.lookupText(this.unitId, 2) + ".j10"));
      }

   }

   @Override
   public final void setAction(int state) {
      if (this.mapKind != 20) {
         this.action = state;
         switch(state) {
         case 0:
            this.sequence = this.direction + 0;
            break;
         case 1:
            this.sequence = this.direction + 4;
            break;
         case 12:
            this.sequence = this.direction + 0;
         }

         // unitId 0 and ids 301 through 400 always use sequence 0, overriding the direction-based
         // choice.
         if (this.unitId == 0) {
            this.sequence = 0;
         }

         if (this.unitId >= 301 && this.unitId <= 400) {
            this.sequence = 0;
         }

         // State 14 keeps the current sequence, and every call advances the animation one step.
         if (state != 14 && this.animation != null) {
            this.animation.changeSequence(this.sequence, (byte)0);
         }

         this.animation.advance();
      }
   }

   @Override
   public final void update() {
      if (this.mapKind != 20) {
         if (this.vanished && !this.blinking) {
            // When the screen is locked or gameState is 32, this increment cancels the decrement
            // below, which pauses the countdown.
            if (GameCore.screenLocked || GameCore.gameState == 32) {
               ++this.respawnTimer;
            }

            // Respawn at a random spot inside the roaming area once the timer runs out
            if (this.respawnTimer-- < 0 && (this.instanceId == -1 || this.instanceId == -2)) {
               this.vanished = false;
               this.blinking = true;
               this.respawnTimer = 2;
               // roamLeft..roamRight and roamTop..roamBottom serve as the x and y bounds of the
               // roaming area.
               this.screenX = GameUtils.randomRange(this.roamLeft, this.roamRight);
               this.screenY = GameUtils.randomRange(this.roamTop, this.roamBottom);
               if (!this.keepVariant) {
                  // Only a roll of 1 on 1..100 makes the special variant; keepVariant monsters keep
                  // variant and sprite.
                  if (GameUtils.randomRange(1, 100) <= 1) {
                     this.instanceId = -2;
                     this.reloadSprite();
                  } else {
                     this.instanceId = -1;
                     this.reloadSprite();
                  }
               }
            }
         } else {
            if (this.blinking) {
               // Blink for a few cycles after respawning
               if (this.respawnTimer-- < 0) {
                  this.vanished = !this.vanished;
                  this.respawnTimer = 2;
                  if (this.blinkCount++ > 5) {
                     this.blinkCount = 0;
                     this.blinking = false;
                     this.vanished = false;
                  }
               }

               // While blinked out, the unit neither moves nor advances its animation.
               if (this.vanished) {
                  return;
               }
            }

            if (!GameCore.screenLocked) {
               // Ids 0, 18, 19, 901, 903 and 905 never slide; id 0 is handled by the tile walker
               // below.
               if (this.extraValue == 15 && this.unitId != 0 && this.unitId != 901 && this.unitId != 905 && this.unitId != 18 && this.unitId != 19 && this.unitId != 903) {
                  // Ids 301 through 400 are put back in the idle state at every update.
                  if (this.unitId >= 301 && this.unitId <= 400) {
                     this.action = 0;
                  }

                  switch(this.action) {
                  case 0:
                     --this.idleTimer;
                     if (this.idleTimer <= 0 && this.walkSpeed != 0) {
                        // slideFromX and slideFromY hold the start point of the move; slideToX and slideToY hold the
                        // target.
                        this.slideFromX = this.screenX;
                        this.slideFromY = this.screenY;
                        this.slideToX = GameUtils.randomRange(this.roamLeft, this.roamRight);
                        this.slideToY = GameUtils.randomRange(this.roamTop, this.roamBottom);
                        // Steps are distance over walkSpeed: a distance of 60 with walkSpeed 3 gives
                        // 20.
                        this.slideLength = GameUtils.approxDistance(this.slideFromX, this.slideFromY, this.slideToX, this.slideToY) / this.walkSpeed;
                        this.slideTime = 0;
                        this.action = 1;
                        this.arrived = 0;
                        GameCore.updateFacing(this);
                     }
                     break;
                  case 1:
                     if (GameCore.stepSlide(this)) {
                        this.action = 0;
                        // (nextInt() >>> 1) is never negative, so the idle delay is 0 to 29
                        // frames.
                        this.idleTimer = (this.random.nextInt() >>> 1) % 30;
                     }
                     break;
                  case 12:
                     this.setAction(12);
                  }

                  this.setAction(this.action);
               }

               if (this.extraValue == 15 && this.unitId == 0) {
                  switch(this.action) {
                  case 0:
                     --this.idleTimer;
                     if (this.idleTimer <= 0 && this.walkSpeed != 0) {
                        // Pick a walkable target tile other than the current one
                        while(true) {
                           // Roam bounds are in pixels and dividing by 16 picks a tile. The loop
                           // retries until the tile is walkable and differs from the tile the unit
                           // stands on.
                           this.tileX = GameUtils.randomRange(this.roamLeft, this.roamRight) / 16;
                           this.tileY = GameUtils.randomRange(this.roamTop, this.roamBottom) / 16;
                           if (GameCore.gameMap.isWalkable(this.tileX, this.tileY) && (this.tileX != this.screenX / 16 || this.tileY != this.screenY / 16)) {
                              this.slideTime = 0;
                              this.action = 1;
                              this.arrived = 0;
                              break;
                           }
                        }
                     }
                     break;
                  case 1:
                     GameCore.stepMove(this, this.tileX, this.tileY, 1);
                     // Once arrived is 1, the unit goes idle for randomRange(0, 30) frames.
                     if (this.arrived == 1) {
                        this.action = 0;
                        this.idleTimer = GameUtils.randomRange(0, 30);
                     }
                     break;
                  case 15:
                     // Passes 3 instead of 1 as the last argument and has no arrival check, so the
                     // unit stays in state 15 here.
                     GameCore.stepMove(this, this.tileX, this.tileY, 3);
                     break;
                  default:
                     break;
                  }

                  this.setAction(this.action);
               }

               // Units that went through setAction above have already advanced once this update,
               // so they advance twice; other units advance only here.
               this.animation.advance();
            }
         }
      }
   }

   public final void startRespawn() {
      // Hides the unit and starts the countdown at 250, which update pauses while the screen is
      // locked or gameState is 32.
      this.vanished = true;
      this.respawnTimer = 250;
   }
}
