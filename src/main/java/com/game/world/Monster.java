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
 * load a model by id unless targetFlag is 20.
 */
public final class Monster extends BattleUnit {
   public boolean wandering;
   public boolean resting;
   public boolean hidden;
   private int idleTimer;
   private int restCount;
   private int moveTimer;
   private Random random = new Random(System.currentTimeMillis());
   public boolean stationary;

   public Monster() {
   }

   public Monster(int variant, int unitId) {
      this.instanceId = variant;
      if (unitId == 0) {
         this.unitId = 0;
         if (this.instanceId == -2) {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaisp.j10"));
         } else {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaiwu.j10"));
         }

         this.animation.setFrameIndex(GameUtils.randomRange(0, this.animation.getFrameIndex()));
         // extraValue 15 is what lets onTurnEnd move the unit.
         this.extraValue = 15;
         // hitType must be nonzero before onTurnEnd starts a move; for nonzero ids it also divides
         // the distance into steps.
         this.hitType = 3;
      } else {
         if (unitId > 0) {
            this.extraValue = 15;
         }

         this.targetFlag = GameCore.mapIconIndex(unitId);
         this.unitId = unitId;
         // Units with targetFlag 20 get no animation; draw, onDamaged and onTurnEnd all skip them.
         if (this.targetFlag != 20) {
            this.animation = new AnimationPlayer(new Sprite("/npc/" + GameCore.lookupText(this.unitId, 2) + ".j10"));
         }

         this.spriteId = 0;
         this.screenX = 0;
         this.screenY = 0;
      }

   }

   @Override
   public final String getName() {
      // Linear search on column 1, which must parse as an integer in every row checked; falls back
      // to a fixed name when none matches.
      int i = 0;

      while(true) {
         if (i < GameCore.heroDescs.length) {
            if (Integer.parseInt(GameCore.heroDescs[i][1]) != this.unitId) {
               ++i;
               continue;
            }

            String name = GameCore.heroDescs[i][0];
            return name;
         }

         return "路人甲";
      }
   }

   @Override
   public final void draw(Graphics g) {
      // Hidden while wandering is true, which makes the respawn blink visible; generic variant -1
      // monsters are also hidden in scene mode 32.
      if (this.targetFlag != 20 && !this.wandering && (GameCore.gameState != 32 || this.instanceId != -1 || this.unitId != 0)) {
         this.animation.draw(g, this.screenX - GameMap.cameraX, this.screenY - GameMap.cameraY);
      }

   }

   public final void reloadSprite() {
      if (this.unitId == 0) {
         if (this.instanceId == -1) {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaiwu.j10"));
         } else {
            this.animation = new AnimationPlayer(new Sprite("/npc/chr_map_guaisp.j10"));
         }

         this.animation.setFrameIndex(GameUtils.randomRange(0, this.animation.getFrameIndex()));
      } else if (this.targetFlag != 20) {
         this.animation = new AnimationPlayer(new Sprite("/npc/" + GameCore.lookupText(this.unitId, 2) + ".j10"));
      }

   }

   @Override
   public final void onDamaged(int state) {
      if (this.targetFlag != 20) {
         this.spriteId = state;
         switch(state) {
         case 0:
            this.moveRange = this.cooldown + 0;
            break;
         case 1:
            this.moveRange = this.cooldown + 4;
            break;
         case 12:
            this.moveRange = this.cooldown + 0;
         }

         // unitId 0 and ids 301 to 400 always play sequence 0.
         if (this.unitId == 0) {
            this.moveRange = 0;
         }

         if (this.unitId >= 301 && this.unitId <= 400) {
            this.moveRange = 0;
         }

         if (state != 14 && this.animation != null) {
            this.animation.changeSequence(this.moveRange, (byte)0);
         }

         this.animation.advance();
      }
   }

   @Override
   public final void onTurnEnd() {
      if (this.targetFlag != 20) {
         if (this.wandering && !this.resting) {
            // Offsets the decrement below, so the timer holds while paused or in scene mode 32.
            if (GameCore.screenLocked || GameCore.gameState == 32) {
               ++this.moveTimer;
            }

            // Respawn at a random spot inside the roaming area once the timer runs out
            if (this.moveTimer-- < 0 && (this.instanceId == -1 || this.instanceId == -2)) {
               this.wandering = false;
               this.resting = true;
               this.moveTimer = 2;
               // hitRate..critRate and dodgeRate..speedBonus serve as the x and y bounds of the
               // roaming area.
               this.screenX = GameUtils.randomRange(this.hitRate, this.critRate);
               this.screenY = GameUtils.randomRange(this.dodgeRate, this.speedBonus);
               if (!this.stationary) {
                  // Only a roll of 1 on 1..100 makes the special variant; stationary monsters keep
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
            if (this.resting) {
               // Blink for a few cycles after respawning
               if (this.moveTimer-- < 0) {
                  this.wandering = !this.wandering;
                  this.moveTimer = 2;
                  if (this.restCount++ > 5) {
                     this.restCount = 0;
                     this.resting = false;
                     this.wandering = false;
                  }
               }

               // No movement during the hidden phase of the blink.
               if (this.wandering) {
                  return;
               }
            }

            if (!GameCore.screenLocked) {
               // These ids never move here; unitId 0 uses the tile-based branch below.
               if (this.extraValue == 15 && this.unitId != 0 && this.unitId != 901 && this.unitId != 905 && this.unitId != 18 && this.unitId != 19 && this.unitId != 903) {
                  // Ids 301 to 400 are reset to idle every turn.
                  if (this.unitId >= 301 && this.unitId <= 400) {
                     this.spriteId = 0;
                  }

                  switch(this.spriteId) {
                  case 0:
                     --this.idleTimer;
                     if (this.idleTimer <= 0 && this.hitType != 0) {
                        // hp and mp hold the start point of the move; attack and defense hold the
                        // target.
                        this.hp = this.screenX;
                        this.mp = this.screenY;
                        this.attack = GameUtils.randomRange(this.hitRate, this.critRate);
                        this.defense = GameUtils.randomRange(this.dodgeRate, this.speedBonus);
                        // Steps are distance over hitType: a distance of 60 with hitType 3 gives
                        // 20.
                        this.slideLength = GameUtils.approxDistance(this.hp, this.mp, this.attack, this.defense) / this.hitType;
                        this.slideTime = 0;
                        this.spriteId = 1;
                        this.flag = 0;
                        GameCore.updateFacing(this);
                     }
                     break;
                  case 1:
                     if (GameCore.stepSlide(this)) {
                        this.spriteId = 0;
                        // Clearing the sign bit keeps the value non-negative, so the idle wait is
                        // 0 to 29 turns.
                        this.idleTimer = (this.random.nextInt() >>> 1) % 30;
                     }
                     break;
                  case 12:
                     this.onDamaged(12);
                  }

                  this.onDamaged(this.spriteId);
               }

               if (this.extraValue == 15 && this.unitId == 0) {
                  switch(this.spriteId) {
                  case 0:
                     --this.idleTimer;
                     if (this.idleTimer <= 0 && this.hitType != 0) {
                        // Pick a walkable target tile other than the current one
                        while(true) {
                           this.tileX = GameUtils.randomRange(this.hitRate, this.critRate) / 16;
                           this.tileY = GameUtils.randomRange(this.dodgeRate, this.speedBonus) / 16;
                           if (GameCore.gameMap.isWalkable(this.tileX, this.tileY) && (this.tileX != this.screenX / 16 || this.tileY != this.screenY / 16)) {
                              this.slideTime = 0;
                              this.spriteId = 1;
                              this.flag = 0;
                              break;
                           }
                        }
                     }
                     break;
                  case 1:
                     GameCore.stepMove(this, this.tileX, this.tileY, 1);
                     if (this.flag == 1) {
                        this.spriteId = 0;
                        this.idleTimer = GameUtils.randomRange(0, 30);
                     }
                     break;
                  // State 15 moves in mode 3 and is not left here.
                  case 15:
                     GameCore.stepMove(this, this.tileX, this.tileY, 3);
                     break;
                  default:
                     break;
                  }

                  this.onDamaged(this.spriteId);
               }

               this.animation.advance();
            }
         }
      }
   }

   /**
    * The monster respawns 252 turns later unless paused.
    */
   public final void startWander() {
      this.wandering = true;
      this.moveTimer = 250;
   }
}
