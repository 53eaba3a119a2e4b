package com.game.battle;

import com.game.actor.EnemyUnit;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.Sprite;

/**
 * Player-side figure whose stats live in world, which is also stored as model.
 */
public final class Player extends Actor {
   public EnemyUnit world;
   public boolean underAttack;
   public boolean showHealthBar;
   public boolean attackFinished;
   private BattleScene controller;
   public boolean play;
   public int color = 9060716;
   public boolean built = true;
   public int damageRemaining;
   public int damageTotal;
   public boolean canDie;
   public int attackX;
   public int shootX;
   private int effectDuration;
   private int effectType;
   public int level;
   public boolean jumping;
   public int attackCooldown;
   public boolean special;
   public int castType;
   public boolean areaHit;
   public int storedDamage;

   public Player(Sprite sprite, EnemyUnit world, BattleScene controller) {
      super(sprite);
      this.world = world;
      this.model = world;
      this.controller = controller;
      this.isEnemy = false;
      // Nine frame rows and five size rows are allocated empty and filled elsewhere.
      this.frames = new int[9][];
      this.frameSizes = new int[5][];
   }

   /**
    * While hurt, idle states 0 and 6 use animation 2. Every call restarts the sequence with the
    * current play mode.
    */
   public final void setState(int state) {
      this.state = state;
      switch(state) {
      case 0:
         if(!this.hurt) {
            this.anim = 0;
            break;
         }

         this.anim = 2;
         break;
      case 1:
         this.anim = 0;
         break;
      case 2:
         this.anim = 0;
         break;
      case 3:
         this.anim = 1;
         break;
      case 4:
         this.anim = 1;
         break;
      case 5:
         this.anim = 2;
         break;
      case 6:
         if(!this.hurt) {
            this.anim = 0;
            break;
         }

         this.anim = 2;
         break;
      case 7:
         this.anim = 0;
         break;
      case 8:
         this.anim = 0;
         break;
      case 9:
         this.anim = 0;
         break;
      case 10:
         this.anim = 0;
         break;
      case 11:
         this.anim = 0;
      }

      this.changeSequence(this.anim, this.getPlayMode());
   }

   public final int getOriginX() {
      return this.world.getSpeed() + this.speedX;
   }

   public final int getOriginY() {
      return this.world.getMagic() + this.x_scale;
   }

   public final int getWidth() {
      return this.world.getExp() + this.dz;
   }

   public final void paint(Graphics graphics) {
      int drawX = this.x + BattleScene.pendingCount;
      int drawY = this.y + BattleScene.comboCounter;
      // While stunned, only the counter runs and nothing is drawn. After effectDuration frames,
      // state becomes 11 directly, bypassing setState, so the animation is not changed.
      if(this.stunned) {
         this.counter++;
         if(this.counter > this.effectDuration) {
            this.state = 11;
         }
      } else {
         // A nonzero game value forces state 6 each frame while built.
         if(this.game != 0 && this.built) {
            this.setState(6);
         }

         // effectType is always 3 here, giving a 10-frame effect. Setting stunned means the status
         // effect is added only once.
         if(this.state == 8) {
            this.effectType = 3;
            this.controller.addStatusEffect(this, this.effectType, this.randomAnimOffset(this.anim));
            switch(this.effectType) {
            case 0:
               this.effectDuration = 15;
               break;
            case 1:
               this.effectDuration = 12;
               break;
            case 2:
               this.effectDuration = 12;
               break;
            case 3:
               this.effectDuration = 10;
               break;
            case 4:
               this.effectDuration = 15;
            }

            this.counter = 0;
            this.stunned = true;
         } else {
            BattleScene.drawShadow(graphics, drawX, drawY);
            // HP is scaled to a 30-pixel bar. For example, hp 45 of max 90 gives 45*3000/90/100 =
            // 15.
            int barWidth = this.world.initialHp * 30 * 100 / this.world.maxHp / 100;
            if(this.showHealthBar) {
               BattleScene.drawGauge(graphics, this.startX - 15, this.startY - this.randomAnimOffset(this.getSequenceId()) - 5 - (this.world.passive?BattleScene.cellSize:0), 30, barWidth, 6, 2505282, 32356, 10354438);
            }

            this.draw(graphics, drawX, drawY);
            this.advance();
            if(this.state == 0) {
               BattleScene.drawStateIcon(graphics, this);
            }

            // Pending changes are applied over six frames
            if(this.healTotal > 0) {
               // With healTotal 30, five points apply per frame until healRemaining is 6 or less,
               // and then the rest applies at once.
               if(this.healRemaining <= 6) {
                  this.world.initialHp += this.healRemaining;
                  this.healRemaining = 0;
                  this.healTotal = 0;
               } else {
                  this.world.initialHp += this.healTotal / 6;
                  this.healRemaining -= this.healTotal / 6;
               }

               if(this.world.initialHp > this.world.getMaxHp()) {
                  this.world.initialHp = this.world.getMaxHp();
               }
            }

            if(this.drainRemaining > 0) {
               if(this.drainRemaining <= 6) {
                  this.world.defenseBonus -= this.drainRemaining;
                  this.drainRemaining = 0;
                  this.drainTotal = 0;
               } else {
                  this.world.defenseBonus -= this.drainTotal / 6;
                  this.drainRemaining -= this.drainTotal / 6;
               }

               // Defense never goes below zero, and emptying it resets deathDelay.
               if(this.world.defenseBonus < 0) {
                  this.world.defenseBonus = 0;
                  this.deathDelay = 7;
               }
            }

            if(this.damageRemaining > 0) {
               if(this.damageRemaining <= 6) {
                  this.world.initialHp -= this.damageRemaining;
                  this.damageRemaining = 0;
                  this.damageTotal = 0;
               } else {
                  this.world.initialHp -= this.damageTotal / 6;
                  this.damageRemaining -= this.damageTotal / 6;
               }

               if(this.world.initialHp < 0) {
                  this.world.initialHp = 0;
               }

               // The health bar shows only while damage is still pending.
               this.showHealthBar = true;
            } else {
               this.damageRemaining = 0;
               this.damageTotal = 0;
               this.showHealthBar = false;
               // Death starts only once all damage has landed, and never from state 6 or 8.
               if(this.state != 8 && this.state != 6 && this.world.initialHp <= 0) {
                  this.setPlayMode((byte)1);
                  this.setState(8);
                  this.counter = 0;
               }
            }

            if(this.state != 8) {
               // dead counts game as HP about to be lost. It is frozen once in state 8.
               if(this.world.initialHp - this.game <= 0) {
                  this.dead = true;
               } else {
                  this.dead = false;
               }
            }

            // Unit 3001 cannot die unless canDie is set. Its HP is held at 1 and game is cleared.
            if(this.world.unitId == 3001 && !this.canDie && this.dead) {
               this.world.initialHp = 1;
               this.game = 0;
            }

         }
      }
   }
}
