/*
 * Abstract battle figure on top of AnimationPlayer. It keeps position, animation, combat and
 * pending-change values as mostly public fields. Each subclass supplies its own drawing, its
 * mapping from state to animation, and its attack, magic power and defense values.
 */
package com.game.battle;

import com.game.actor.BattleUnit;
import javax.microedition.lcdui.Graphics;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.Sprite;

public abstract class Actor extends AnimationPlayer {
   public int x;
   public int y;
   public int z;
   public int startX;
   public int startY;
   public int width;
   public int height;
   public int skillLevel;
   public int state;
   public int anim;
   public int pendingDamage;
   public int dx;
   public int dy;
   public int defenseMod;
   public int start;
   public int jumpHeight;
   public boolean willJump;
   public boolean dodged;
   public int frame;
   public boolean charged;
   public boolean acted;
   public boolean dead;
   public boolean lowHealth;
   public int plannedTarget;
   public int moveTimer;
   public int mode;
   public int attackMod;
   public int kind;
   int z1;
   int z2;
   boolean wasAttacking = false;
   boolean effectDone = false;
   /**
    * Stat source: Enemy stores its Hero here and Player its EnemyUnit.
    */
   public BattleUnit stats;
   int direction;
   public int lastHitFrame;
   public boolean hidden;
   /**
    * Set by the battle's stagger roll on a defender (150 % damage and a chance to stun); apart
    * from hidden, which hides a figure while it vanishes.
    */
   public boolean staggered;
   public boolean usingItem;
   public boolean defending;
   public int counter;
   public int magicMod;
   public int y_scale;
   public int number;
   public boolean rewardPaid;
   public boolean selected;
   public int healTotal;
   public int healRemaining;
   public int restoreTotal;
   public int restoreRemaining;
   public int drainRemaining;
   public int drainTotal;
   public String name;
   boolean statusPending;
   /**
    * True for Enemy, false for Player.
    */
   boolean isHero;
   /**
    * Set by every Building constructor.
    */
   boolean isEffect;
   boolean locked;
   /**
    * Enemy and Player allocate nine buff slots and five status slots here, each slot left null.
    */
   public int[][] buffQueues;
   public int[][] statusQueues;
   public int skillId;
   public int hitCount;
   public int hitsTaken;
   public int range;
   public int scriptedDamage;
   public boolean sortByStartY;
   public int entryKind;
   public int animState;
   public int actionsLeft;
   public int recoilX;
   public int originalSlot;
   public boolean passive;
   public int standFrame;
   public int deferredDamage;
   /**
    * Starts at 7. Enemy resets it to 7 when its HP reaches zero, and Player does the same when its
    * MP is floored at zero.
    */
   public int status = 7;

   /**
    * Called once per frame, and each subclass also advances its animation inside it.
    */
   public abstract void paint(Graphics graphics);

   public abstract void setState(int state);

   public abstract int getDefense();

   public abstract int getAttack();

   public abstract int getMagicPower();

   public Actor(Sprite sprite) {
      super(sprite);
   }
}
