/*
 * Short-lived battle figure. Every constructor sets isEffect. Its paint draws the current frame
 * and advances it, and once a sequence in play mode 2 has finished it switches to state 11.
 */
package com.game.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.Sprite;

/**
 * Unlike Player and Enemy, it reports zero attack, magic power and defense and draws at x,y
 * without the scene offsets.
 */
public final class Building extends Actor {
   /**
    * Starts true here, as in Player, but no code in this class reads it.
    */
   public boolean built = true;
   public int resourceValue;
   public int x2;
   public int y2;
   public boolean play;
   public int pulse;
   public int shieldValue;
   public int healValue;
   public int unitIndex;
   public int variant;
   public int upgradingFlag;
   public int spawnPerTurn;
   public int upgradeTime;
   public int targetY;
   public Image img;
   public int effectId;
   public boolean upgrading;
   public boolean lastHit;
   public int startVelocityY;
   public int velocityX;
   public int velocityY;
   public int startVelocityX;
   public int riseHeight;
   public int stage;
   public int landingY;
   public int lifetime;
   public int baseY;
   public int colorTint;
   public int colorAdd;
   public int driftSpeed;
   public int driftOriginX;
   public int delay;
   public int groundX;
   public boolean returning;

   public Building(Sprite sprite) {
      super(sprite);
      this.isEffect = true;
   }

   /**
    * Both the home position and the current position start at the given point.
    */
   public Building(Sprite sprite, int startX, int startY) {
      super(sprite);
      this.startX = startX;
      this.startY = startY;
      this.x = this.startX;
      this.y = this.startY;
      this.isEffect = true;
   }

   public Building(Sprite sprite, int startX, int startY, byte type) {
      super(sprite);
      this.startX = startX;
      this.startY = startY;
      this.x = this.startX;
      this.y = this.startY;
      this.isEffect = true;
   }

   public final int getAttack() {
      return 0;
   }

   public final int getMagicPower() {
      return 0;
   }

   /**
    * Every known state selects animation 0. Unlike Enemy and Player, this method never calls
    * changeSequence, so the sequence already playing carries on.
    */
   public final void setState(int state) {
      this.state = state;
      switch(state) {
      case 0:
         this.anim = 0;
         return;
      case 1:
         this.anim = 0;
         return;
      case 2:
         this.anim = 0;
         return;
      case 3:
         this.anim = 0;
         return;
      case 4:
         this.anim = 0;
         return;
      case 5:
         this.anim = 0;
         return;
      case 6:
         this.anim = 0;
         return;
      case 7:
         this.anim = 0;
         return;
      case 8:
         this.anim = 0;
         return;
      case 9:
         this.anim = 0;
         return;
      case 10:
         this.anim = 0;
         return;
      case 11:
         this.anim = 0;
         return;
      default:
      }
   }

   public final int getDefense() {
      return 0;
   }

   public final void paint(Graphics graphics) {
      this.draw(graphics, this.x, this.y);
      this.advance();
      // Only play mode 2 leads to state 11. An unfinished sequence falls through to default, and
      // other modes leave the state as it is.
      switch(this.getPlayMode()) {
      case 2:
         if(this.isFinished()) {
            this.setState(11);
            return;
         }
      default:
      }
   }
}
