package com.game.actor;

import com.a.a.image.AnimationPlayer;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import javax.microedition.lcdui.Graphics;
import com.game.world.GameMap;
import dream.GameCore;

public final class Hero extends BattleUnit {
   // Offsets into the stat table row, continuing after the indices defined by BattleUnit
   private static int hpIndex2 = BattleUnit.expIndex + 1;
   private static int levelIndex2 = hpIndex2 + 1;
   private static int speedIndex = levelIndex2 + 1;
   private static int atkGrowthIndex = speedIndex + 1;
   private static int defGrowthIndex = atkGrowthIndex + 1;
   private static int magGrowthIndex = defGrowthIndex + 1;
   private static int resGrowthIndex = magGrowthIndex + 1;
   private static int speedGrowthIndex = resGrowthIndex + 1;
   private static int unlockIndex = speedGrowthIndex + 1;
   private static int extraIndex = unlockIndex + 1;
   private static int spareIndex = extraIndex + 1;
   private static int skillTableIndex = spareIndex + 1;
   public int exp2;
   private short[] stats2;
   private String modelPath;
   public int[] pendingIds = new int[3];
   private byte maxSkills = 5;
   private byte maxSkillLevel = 10;
   public boolean hidden = false;
   public boolean stationary = false;

   public Hero(int unitId, int screenX, int screenY, int cooldown) {
      // Ids from 1001 up map to row unitId - 1001, so 1001 reads row 0; lower ids use the row
      // directly.
      this.stats2 = unitId >= 1001 ? GameCore.heroData[unitId - 1001] : GameCore.heroData[unitId];
      this.screenX = screenX;
      this.screenY = screenY;
      this.cooldown = cooldown;
      this.unitId = unitId;
      // Same markers that addExp restores after consuming the pending ids.
      this.pendingIds = new int[]{-1, -2, -3};
      this.skills = new ObjectList();
      // Both fields refer to the same row array.
      this.stats = this.stats2;
      this.instanceId = -1;
   }

   @Override
   public final void initSkills() {
      // Each skill entry takes three values: required level, skill id, starting skill level
      for(int slot = 0; slot < this.maxSkills && this.rank >= this.stats2[skillTableIndex + slot * 3]; ++slot) {
         int[] skill;
         (skill = new int[3])[0] = this.stats2[skillTableIndex + slot * 3 + 1];
         skill[1] = this.stats2[skillTableIndex + slot * 3 + 2];
         skill[2] = 0;
         this.skills.add(skill);
      }

   }

   public final boolean canAwaken() {
      return this.stats2[unlockIndex] != 0;
   }

   public final boolean canLevelUp() {
      return this.exp2 >= this.getExpToNextLevel();
   }

   @Override
   public final String getName() {
      // Requires a unitId of at least 1001; lower ids give a negative row index.
      return GameCore.heroDescs[this.unitId - 1001][0];
   }

   public final String getModelPath() {
      return this.modelPath;
   }

   /**
    * Returns null unless a level is gained. At most one level is gained per call, and experience
    * beyond the threshold is discarded.
    */
   public final String addExp(int amount) {
      String message = null;
      this.exp2 += amount;
      if (this.canLevelUp()) {
         // At rank 30, without GameCore flag 6, experience is held at the threshold and rank stays
         // put, so canLevelUp keeps returning true.
         if (this.rank == 30 && !GameCore.isChargeValid(6)) {
            this.exp2 = this.getExpToNextLevel();
         } else {
            this.exp2 = 0;
            ++this.rank;
            // Stats are base value plus per-level growth, stored in tenths
            this.maxHp = (this.stats2[hpIndex] * 10 + (this.rank - 1) * this.stats2[atkGrowthIndex]) / 10;
            this.hp = this.maxHp;
            this.speed = (this.stats2[BattleUnit.atkIndex] * 10 + (this.rank - 1) * this.stats2[defGrowthIndex]) / 10;
            this.magic = (this.stats2[BattleUnit.mpIndex] * 10 + (this.rank - 1) * this.stats2[magGrowthIndex]) / 10;
            this.exp = (this.stats2[expIndex] * 10 + (this.rank - 1) * this.stats2[resGrowthIndex]) / 10;
            this.maxMp = (this.stats2[speedIndex] * 10 + (this.rank - 1) * this.stats2[speedGrowthIndex]) / 10;
            this.mp = this.maxMp;
            // Resumes at the table entry after the skills already held and stops at the first
            // entry whose required level is above rank.
            if (this.skills.getSize() < this.maxSkills) {
               for(int slot = this.skills.getSize(); slot < this.maxSkills && this.rank >= this.stats2[skillTableIndex + slot * 3]; ++slot) {
                  int[] skill;
                  (skill = new int[3])[0] = this.stats2[skillTableIndex + slot * 3 + 1];
                  skill[1] = this.stats2[skillTableIndex + slot * 3 + 2];
                  skill[2] = 0;
                  this.skills.add(skill);
               }
            }

            // Copied first because pendingIds is reset to the -1, -2, -3 markers before learnSkill
            // runs with this hero.
            int[] pending = new int[this.pendingIds.length];

            for(int i = 0; i < this.pendingIds.length; ++i) {
               pending[i] = this.pendingIds[i];
            }

            this.pendingIds = new int[]{-1, -2, -3};
            GameCore.attributeTable.applyTo(pending[0], this);
            GameCore.attributeTable.applyTo(pending[1], this);
            GameCore.attributeTable.applyTo(pending[2], this);
            // Refilled again so current values match maxHp and maxMp as they stand after the
            // learnSkill calls.
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            if (this.unitId == 1001) {
               GameCore.currentHeroId = this.rank;
            }

            String name = this.getName();
            StringBuffer buffer = new StringBuffer();
            message = buffer.append(name).append("升级到").append(this.rank).append("级！").toString();
         }
      }

      return message;
   }

   public final void loadLevel() {
      this.rank = this.stats2[levelIndex2];
      super.setStats(this.stats2);
      this.maxHp = (this.stats2[hpIndex] * 10 + (this.rank - 1) * this.stats2[atkGrowthIndex]) / 10;
      this.hp = this.maxHp;
      this.speed = (this.stats2[BattleUnit.atkIndex] * 10 + (this.rank - 1) * this.stats2[defGrowthIndex]) / 10;
      this.magic = (this.stats2[BattleUnit.mpIndex] * 10 + (this.rank - 1) * this.stats2[magGrowthIndex]) / 10;
      this.exp = (this.stats2[expIndex] * 10 + (this.rank - 1) * this.stats2[resGrowthIndex]) / 10;
      this.maxMp = (this.stats2[speedIndex] * 10 + (this.rank - 1) * this.stats2[speedGrowthIndex]) / 10;
      this.mp = this.maxMp;
   }

   public final int getBaseHp() {
      return this.stats2[hpIndex2];
   }

   public final int getBaseAtk() {
      return this.stats2[extraIndex];
   }

   /**
    * Raises each skill whose progress has reached the requirement by one level and resets its
    * progress. The array has one entry per skill; entries for skills that did not advance stay
    * null.
    */
   public final String[] getSkillMessages() {
      String[] messages = new String[this.skills.getSize()];

      for(int i = 0; i < this.skills.getSize(); ++i) {
         int[] skill;
         if ((skill = (int[])this.skills.get(i))[1] < this.maxSkillLevel && skill[2] >= GameCore.actionTable.calcPower(i, ((int[])this.skills.get(i))[0], skill[1])) {
            skill[2] = 0;
            ++skill[1];
            // Level is clamped at 10.
            if (skill[1] >= this.maxSkillLevel) {
               skill[1] = 10;
               skill[2] = 0;
               String skillName = GameCore.actionTable.getName(skill[0]);
               StringBuffer buffer = new StringBuffer();
               messages[i] = buffer.append(skillName).append("升级到").append("").append(skill[1]).append("级！").toString();
            } else {
               String skillName = GameCore.actionTable.getName(skill[0]);
               StringBuffer buffer = new StringBuffer();
               messages[i] = buffer.append(skillName).append("升级到").append("").append(skill[1]).append("级！").toString();
            }
         }
      }

      return messages;
   }

   public final int getExpToNextLevel() {
      // Threshold is (4·rank² + 60)·6/10, truncated at the end: rank 1 needs 38, rank 10 needs
      // 276, rank 30 needs 2196.
      return (this.rank * 4 * this.rank + 60) * 6 / 10;
   }

   @Override
   public final void draw(Graphics g) {
      if (GameCore.inBattle && this.unitId == 1001) {
         this.animation.draw(g, this.screenX - GameMap.cameraX, this.screenY - GameMap.cameraY - 5);
      } else {
         this.animation.draw(g, this.screenX - GameMap.cameraX, this.screenY - GameMap.cameraY);
      }

      // State 14 keeps the sequence that is playing.
      if (this.spriteId != 14) {
         this.animation.changeSequence(this.moveRange, (byte)0);
      }

      this.animation.advance();
      // A finished animation drops back to state 0, and onDamaged below sets the matching sequence
      // for the next frame.
      if (this.animation.isFinished()) {
         this.spriteId = 0;
      }

      this.onDamaged(this.spriteId);
   }

   /**
    * Expects at least five entries in the order maxHp, maxMp, speed, magic, exp. Current
    * values are clamped when a negative bonus lowers their caps.
    */
   public final void applyBonus(int[] bonus) {
      this.maxHp += bonus[0];
      this.maxMp += bonus[1];
      this.speed += bonus[2];
      this.magic += bonus[3];
      this.exp += bonus[4];
      if (this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

      if (this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }

   }

   public final int getPendingId(int slot) {
      return this.pendingIds[slot];
   }

   public final int applySkillEffect(int[] effect) {
      int amount = 0;
      // effect[1] == 1 means a flat value, otherwise a percentage
      switch(effect[0]) {
      case 1:
         if (effect[1] == 1) {
            this.hp += effect[2];
            amount = effect[2];
         } else {
            // Percentage of maxHp: maxHp 500 with effect[2] 20 heals 100.
            this.hp += this.maxHp * effect[2] / 100;
            amount = this.maxHp * effect[2] / 100;
         }

         if (this.hp >= this.maxHp) {
            amount -= this.hp - this.maxHp;
            this.hp = this.maxHp;
         }
         break;
      case 2:
         if (effect[1] == 1) {
            this.maxHp += effect[2];
         } else {
            this.maxHp += this.maxHp * effect[2] / 100;
         }
         break;
      case 3:
         if (effect[1] == 1) {
            this.mp += effect[2];
         } else {
            this.mp += this.maxMp * effect[2] / 100;
         }

         // mp never exceeds maxMp after this effect.
         if (this.mp >= this.maxMp) {
            this.mp = this.maxMp;
         }
         break;
      case 4:
         if (effect[1] == 1) {
            this.maxMp += effect[2];
         } else {
            this.maxMp += this.maxMp * effect[2] / 100;
         }
      }

      // Only effect type 1 sets amount, so the other types return 0; 100 points of healing report
      // 10.
      return amount / 10;
   }

   /**
    * A skill id already held is left unchanged.
    */
   public final void addSkill(int skillId, int level, int extra) {
      for(int i = 0; i < this.skills.getSize(); ++i) {
         if (((int[])this.skills.get(i))[0] == skillId) {
            return;
         }
      }

      int[] skill;
      (skill = new int[3])[0] = skillId;
      skill[1] = level;
      skill[2] = 0;
      this.skills.add(skill);
   }

   /**
    * Only stages 2 and 3 load a model; other values keep the current animation and modelPath.
    */
   public final void loadModel(int stage) {
      switch(stage) {
      case 2:
         this.animation = new AnimationPlayer(new Sprite("/hero/" + GameCore.lookupText(this.unitId, 2) + ".j10"));
         this.modelPath = "/hero/" + GameCore.lookupText(this.unitId, 2) + ".j10";
         break;
      case 3:
         if (this.unitId == 1001 && (this.pendingIds[0] == 105 || this.pendingIds[0] == 111 || this.pendingIds[0] == 112)) {
            this.animation = new AnimationPlayer(new Sprite("/hero/char_j_xuanyuanxue.j10"));
            this.modelPath = "/hero/char_j_xuanyuanxue.j10";
            return;
         }

         // This script gives the hero the same fixed model and also refills hp.
         if (this.unitId == 1001 && GameCore.currentScript != null && GameCore.currentScript.equals("/gut/36.gut")) {
            this.animation = new AnimationPlayer(new Sprite("/hero/char_j_xuanyuanxue.j10"));
            this.modelPath = "/hero/char_j_xuanyuanxue.j10";
            this.hp = this.maxHp;
            return;
         }

         this.animation = new AnimationPlayer(new Sprite("/hero/" + GameCore.lookupText(this.unitId, 3) + ".j10"));
         this.modelPath = "/hero/" + GameCore.lookupText(this.unitId, 3) + ".j10";
      }

   }

   /**
    * Maps a state to a sequence number offset from cooldown; states other than 0, 1, 12, 16 and 17
    * keep the previous moveRange.
    */
   @Override
   public final void onDamaged(int state) {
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
         break;
      case 16:
         this.moveRange = this.cooldown + 8;
         break;
      case 17:
         this.moveRange = this.cooldown + 13;
         break;
      default:
         break;
      }
   }

   public final void addSkillProgress(int index, int amount) {
      int[] skill;
      // Skill id 29 and skills at maxSkillLevel gain no progress.
      if ((skill = (int[])this.skills.get(index))[0] != 29 && skill[1] < this.maxSkillLevel) {
         skill[2] += amount;
      }

   }

   public final int getMpLimit() {
      return this.maxMp;
   }

   @Override
   public final void onTurnEnd() {
   }
}
