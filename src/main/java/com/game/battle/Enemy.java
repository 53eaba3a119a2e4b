/*
 * Draws a hero's battle figure and moves queued changes into the Hero's numbers. Each frame, paint
 * spreads pending heal, MP drain, MP restore and damage over six steps into hp and mp and clamps
 * them. It then sets dead from hp minus pendingDamage and switches to state 8 at zero HP. setState
 * turns battle states into animation sequences, reading the defending and lowHealth flags that
 * paint keeps. The stat getters add this figure's modifiers to the Hero's values.
 */
package com.game.battle;

import com.game.actor.Hero;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.Sprite;

/**
 * Hero-side figure whose stats live in hero, which is also stored as stats.
 */
public final class Enemy extends Actor {
   public Hero hero;
   public int damageRemaining;
   public int damageTotal;
   public int shootX;
   public int shootY;
   public int menuIndex;
   public int scriptedChoice;
   public int expGain;

   /**
    * hero and stats refer to one object, so a change through either shows in the other.
    */
   public Enemy(Sprite sprite, Hero hero) {
      super(sprite);
      this.hero = hero;
      this.stats = hero;
      this.isHero = true;
      this.buffQueues = new int[9][];
      this.statusQueues = new int[5][];
   }

   /**
    * Idle priority is defending (3), then low health (4), then 0. Kind 2 attacks with 6. State 5 and
    * unknown states keep the previous anim but still restart the sequence.
    */
   public final void setState(int state) {
      this.state = state;
      switch(state) {
      case 0:
         if(this.defending) {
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
         if(this.defending) {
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

      // Passes the current play mode, so only the sequence changes.
      this.changeSequence(this.anim, this.getPlayMode());
   }

   /**
    * Each stat getter returns the hero's value plus the matching modifier: attackMod here,
    * magicMod and defenseMod below.
    */
   public final int getAttack() {
      return this.hero.getAttack() + this.attackMod;
   }

   public final int getMagicPower() {
      return this.hero.getMagic() + this.magicMod;
   }

   public final int getDefense() {
      return this.hero.getDefense() + this.defenseMod;
   }

   public final void paint(Graphics graphics) {
      if(!this.hidden) {
         int drawX = this.x + BattleScene.shakeOffsetX;
         int drawY = this.y + BattleScene.shakeOffsetY;
         // Pending changes are applied over six frames
         if(this.healTotal > 0) {
            // Example, with healRemaining starting at healTotal = 20: each step adds 20 / 6 = 3
            // while more than 6 remain (20, 17, 14, 11, 8), then adds the last 5. That makes
            // exactly 20 over six frames.
            if(this.healRemaining <= 6) {
               this.hero.hp += this.healRemaining;
               this.healRemaining = 0;
               this.healTotal = 0;
            } else {
               this.hero.hp += this.healTotal / 6;
               this.healRemaining -= this.healTotal / 6;
            }

            if(this.hero.hp > this.hero.getMaxHp()) {
               this.hero.hp = this.hero.getMaxHp();
            }
         }

         // Drain and restore step the same way. Drained MP is floored at 0.
         if(this.drainRemaining > 0) {
            if(this.drainRemaining <= 6) {
               this.hero.mp -= this.drainRemaining;
               this.drainRemaining = 0;
               this.drainTotal = 0;
            } else {
               this.hero.mp -= this.drainTotal / 6;
               this.drainRemaining -= this.drainTotal / 6;
            }

            if(this.hero.mp < 0) {
               this.hero.mp = 0;
            }
         }

         // Restored MP is capped at getMpLimit().
         if(this.restoreTotal > 0) {
            if(this.restoreRemaining <= 6) {
               this.hero.mp += this.restoreRemaining;
               this.restoreRemaining = 0;
               this.restoreTotal = 0;
            } else {
               this.hero.mp += this.restoreTotal / 6;
               this.restoreRemaining -= this.restoreTotal / 6;
            }

            if(this.hero.mp > this.hero.getMpLimit()) {
               this.hero.mp = this.hero.getMpLimit();
            }
         }

         // Writes the state field directly rather than calling setState, so the animation is not
         // changed.
         if(this.pendingDamage != 0) {
            this.state = 6;
         }

         // Counts pendingDamage as HP already lost, so the flag is set before the damage is shown.
         if(this.hero.hp - this.pendingDamage <= 0) {
            this.dead = true;
         } else {
            this.dead = false;
         }

         // Damage steps only while damageRemaining is positive. The else branch runs the zero-HP
         // and low-health checks once all of it has landed.
         if(this.damageRemaining > 0) {
            if(this.damageRemaining <= 6) {
               this.hero.hp -= this.damageRemaining;
               this.damageRemaining = 0;
               this.damageTotal = 0;
            } else {
               this.hero.hp -= this.damageTotal / 6;
               this.damageRemaining -= this.damageTotal / 6;
            }

            if(this.hero.hp < 0) {
               this.hero.hp = 0;
            }

            if(this.hero.mp < 0) {
               this.hero.mp = 0;
            }
         } else {
            this.damageRemaining = 0;
            this.damageTotal = 0;
            // setState(8) selects animation 5.
            if(this.hero.hp <= 0) {
               this.setState(8);
               this.status = 7;
            }

            // At or below this threshold, an idle figure switches to sequence 4. Otherwise it
            // switches to 3 when defending or to 0, always with play mode 0. lowHealth then steers
            // the idle choice in setState.
            if(this.hero.hp <= BattleScene.percentOf(this.hero.getMaxHp(), 30)) {
               if(this.state == 0) {
                  this.changeSequence(4, (byte)0);
               }

               this.lowHealth = true;
            } else {
               if(this.state == 0) {
                  if(this.defending) {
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
         // When both overlays apply, the attackMod one is raised 15 pixels so it sits above the defenseMod
         // one.
         if(this.height == 0 || this.height == 1) {
            // The icons are placed from startX and startY rather than the shaken draw position, so
            // they stay at the figure's home spot.
            if(this.attackMod > 0) {
               BattleScene.drawAttackBuffIcon(graphics, this.startX + this.getFrameWidth(0) / 4, this.startY - this.getFrameHeight(0) - 10 - (this.defenseMod > 0?15:0));
            }

            if(this.defenseMod > 0) {
               BattleScene.drawDefenseBuffIcon(graphics, this.startX + this.getFrameWidth(0) / 4, this.startY - this.getFrameHeight(0) - 10);
            }
         }

         this.advance();
         // With height 1 the state icon shows in every state; with other heights, only when idle.
         if(this.state == 0 || this.height == 1) {
            BattleScene.drawStateIcon(graphics, this);
         }

         if(this.pendingDamage != 0) {
            this.state = 6;
         }

         // In state 8 the dead flag keeps its last value.
         if(this.state != 8) {
            if(this.hero.hp - this.pendingDamage <= 0) {
               this.dead = true;
            } else {
               this.dead = false;
            }

         }
      }
   }
}
