package com.game.battle;

import com.game.actor.EnemyUnit;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.Sprite;

/**
 * Enemy-side figure whose stats live in enemyUnit, which is also stored as stats.
 */
public final class Player extends Actor {
   public EnemyUnit enemyUnit;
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
   public int heldDamage;
   public boolean doubleExp;
   public int attackCooldown;
   public boolean special;
   public int castType;
   public boolean areaHit;
   public int storedDamage;

   public Player(Sprite sprite, EnemyUnit enemyUnit, BattleScene controller) {
      super(sprite);
      this.enemyUnit = enemyUnit;
      this.stats = enemyUnit;
      this.controller = controller;
      this.isHero = false;
      // Nine buff queues and five status queues are allocated empty and filled elsewhere.
      this.buffQueues = new int[9][];
      this.statusQueues = new int[5][];
   }

   /**
    * While defending, idle states 0 and 6 use animation 2. Every call restarts the sequence with the
    * current play mode.
    */
   public final void setState(int state) {
      this.state = state;
      switch(state) {
      case 0:
         if(!this.defending) {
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
         if(!this.defending) {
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

   public final int getAttack() {
      return this.enemyUnit.getAttack() + this.attackMod;
   }

   public final int getMagicPower() {
      return this.enemyUnit.getMagic() + this.magicMod;
   }

   public final int getDefense() {
      return this.enemyUnit.getDefense() + this.defenseMod;
   }

   public final void paint(Graphics graphics) {
      int drawX = this.x + BattleScene.shakeOffsetX;
      int drawY = this.y + BattleScene.shakeOffsetY;
      // While hidden, only the counter runs and nothing is drawn. After effectDuration frames,
      // state becomes 11 directly, bypassing setState, so the animation is not changed.
      if(this.hidden) {
         this.counter++;
         if(this.counter > this.effectDuration) {
            this.state = 11;
         }
      } else {
         // A nonzero pendingDamage value forces state 6 each frame while built.
         if(this.pendingDamage != 0 && this.built) {
            this.setState(6);
         }

         // effectType is always 3 here, giving a 10-frame effect. Setting hidden means the status
         // effect is added only once.
         if(this.state == 8) {
            this.effectType = 3;
            this.controller.addStatusEffect(this, this.effectType, this.getFrameHeight(this.anim));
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
            this.hidden = true;
         } else {
            BattleScene.drawShadow(graphics, drawX, drawY);
            // HP is scaled to a 30-pixel bar. For example, hp 45 of max 90 gives 45*3000/90/100 =
            // 15.
            int barWidth = this.enemyUnit.hp * 30 * 100 / this.enemyUnit.maxHp / 100;
            if(this.showHealthBar) {
               BattleScene.drawGauge(graphics, this.startX - 15, this.startY - this.getFrameHeight(this.getSequenceId()) - 5 - (this.enemyUnit.passive?BattleScene.liftHeight:0), 30, barWidth, 6, 2505282, 32356, 10354438);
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
                  this.enemyUnit.hp += this.healRemaining;
                  this.healRemaining = 0;
                  this.healTotal = 0;
               } else {
                  this.enemyUnit.hp += this.healTotal / 6;
                  this.healRemaining -= this.healTotal / 6;
               }

               if(this.enemyUnit.hp > this.enemyUnit.getMaxHp()) {
                  this.enemyUnit.hp = this.enemyUnit.getMaxHp();
               }
            }

            if(this.drainRemaining > 0) {
               if(this.drainRemaining <= 6) {
                  this.enemyUnit.mp -= this.drainRemaining;
                  this.drainRemaining = 0;
                  this.drainTotal = 0;
               } else {
                  this.enemyUnit.mp -= this.drainTotal / 6;
                  this.drainRemaining -= this.drainTotal / 6;
               }

               // Defense never goes below zero, and emptying it resets status.
               if(this.enemyUnit.mp < 0) {
                  this.enemyUnit.mp = 0;
                  this.status = 7;
               }
            }

            if(this.damageRemaining > 0) {
               if(this.damageRemaining <= 6) {
                  this.enemyUnit.hp -= this.damageRemaining;
                  this.damageRemaining = 0;
                  this.damageTotal = 0;
               } else {
                  this.enemyUnit.hp -= this.damageTotal / 6;
                  this.damageRemaining -= this.damageTotal / 6;
               }

               if(this.enemyUnit.hp < 0) {
                  this.enemyUnit.hp = 0;
               }

               // The health bar shows only while damage is still pending.
               this.showHealthBar = true;
            } else {
               this.damageRemaining = 0;
               this.damageTotal = 0;
               this.showHealthBar = false;
               // Death starts only once all damage has landed, and never from state 6 or 8.
               if(this.state != 8 && this.state != 6 && this.enemyUnit.hp <= 0) {
                  this.setPlayMode((byte)1);
                  this.setState(8);
                  this.counter = 0;
               }
            }

            if(this.state != 8) {
               // dead counts pendingDamage as HP about to be lost. It is frozen once in state 8.
               if(this.enemyUnit.hp - this.pendingDamage <= 0) {
                  this.dead = true;
               } else {
                  this.dead = false;
               }
            }

            // Unit 3001 cannot die unless canDie is set. Its HP is held at 1 and pendingDamage is cleared.
            if(this.enemyUnit.unitId == 3001 && !this.canDie && this.dead) {
               this.enemyUnit.hp = 1;
               this.pendingDamage = 0;
            }

         }
      }
   }
}
