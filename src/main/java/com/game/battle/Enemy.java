package com.game.battle;

import com.game.actor.Hero;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.Sprite;

/**
 * Enemy-side figure whose stats live in world, which is also stored as model.
 */
public final class Enemy extends Actor {
   public Hero world;
   public int damageRemaining;
   public int damageTotal;
   public int shootX;
   public int shootY;
   public int menuIndex;
   public int shadowColor;
   public int expGain;

   public Enemy(Sprite sprite, Hero world) {
      super(sprite);
      this.world = world;
      this.model = world;
      this.isEnemy = true;
      this.frames = new int[9][];
      this.frameSizes = new int[5][];
   }

   /**
    * Idle priority is hurt (3), then low health (4), then 0. Kind 2 attacks with 6. State 5 and
    * unknown states keep the previous anim but still restart the sequence.
    */
   public final void setState(int state) {
      this.state = state;
      switch(state) {
      case 0:
         if(this.hurt) {
            this.anim = 3;
            break;
         }

         if(this.lowHealth) {
            this.anim = 4;
            break;
         }

         this.anim = 0;
         break;
      case 1:
         this.anim = 0;
         break;
      case 2:
         this.anim = 0;
         break;
      case 3:
         if(this.kind == 2) {
            this.anim = 6;
            break;
         }

         this.anim = 1;
         break;
      case 4:
         this.anim = 2;
         break;
      case 5:
      default:
         break;
      case 6:
         if(this.hurt) {
            this.anim = 3;
            break;
         }

         this.anim = 0;
         break;
      case 7:
         this.anim = 4;
         break;
      case 8:
         this.anim = 5;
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
      // Stunned enemies are neither updated nor drawn.
      if(!this.stunned) {
         int drawX = this.x + BattleScene.pendingCount;
         int drawY = this.y + BattleScene.comboCounter;
         // Pending changes are applied over six frames
         if(this.healTotal > 0) {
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

            if(this.world.defenseBonus < 0) {
               this.world.defenseBonus = 0;
            }
         }

         // Restored defense is capped at getAgility().
         if(this.restoreTotal > 0) {
            if(this.restoreRemaining <= 6) {
               this.world.defenseBonus += this.restoreRemaining;
               this.restoreRemaining = 0;
               this.restoreTotal = 0;
            } else {
               this.world.defenseBonus += this.restoreTotal / 6;
               this.restoreRemaining -= this.restoreTotal / 6;
            }

            if(this.world.defenseBonus > this.world.getAgility()) {
               this.world.defenseBonus = this.world.getAgility();
            }
         }

         // Forces state 6 without setState, so the animation is left unchanged.
         if(this.game != 0) {
            this.state = 6;
         }

         // Computed before this frame's damage, and recomputed at the end unless in state 8.
         if(this.world.initialHp - this.game <= 0) {
            this.dead = true;
         } else {
            this.dead = false;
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

            // Damage steps also clamp defense at zero.
            if(this.world.defenseBonus < 0) {
               this.world.defenseBonus = 0;
            }
         } else {
            this.damageRemaining = 0;
            this.damageTotal = 0;
            // With no damage pending, setState(8) is called again every frame while HP stays at
            // zero or below.
            if(this.world.initialHp <= 0) {
               this.setState(8);
               this.deathDelay = 7;
            }

            // At or below 30 percent of max HP, as given by BattleScene.percentOf, idle enemies
            // switch to sequence 4. lowHealth also steers setState(0).
            if(this.world.initialHp <= BattleScene.percentOf(this.world.getMaxHp(), 30)) {
               if(this.state == 0) {
                  this.changeSequence(4, (byte)0);
               }

               this.lowHealth = true;
            } else {
               if(this.state == 0) {
                  if(this.hurt) {
                     this.changeSequence(3, (byte)0);
                  } else {
                     this.changeSequence(0, (byte)0);
                  }
               }

               this.lowHealth = false;
            }
         }

         BattleScene.drawShadow(graphics, drawX, drawY);
         this.draw(graphics, drawX, drawY);
         // When both overlays apply, the speedX one is raised 15 pixels so it sits above the dz
         // one.
         if(this.height == 0 || this.height == 1) {
            if(this.speedX > 0) {
               BattleScene.drawAttackBuffIcon(graphics, this.startX + this.randomAnimDelay(0) / 4, this.startY - this.randomAnimOffset(0) - 10 - (this.dz > 0?15:0));
            }

            if(this.dz > 0) {
               BattleScene.drawDefenseBuffIcon(graphics, this.startX + this.randomAnimDelay(0) / 4, this.startY - this.randomAnimOffset(0) - 10);
            }
         }

         this.advance();
         // The state icon also shows in height 1, whatever the state.
         if(this.state == 0 || this.height == 1) {
            BattleScene.drawStateIcon(graphics, this);
         }

         if(this.game != 0) {
            this.state = 6;
         }

         if(this.state != 8) {
            if(this.world.initialHp - this.game <= 0) {
               this.dead = true;
            } else {
               this.dead = false;
            }

         }
      }
   }
}
