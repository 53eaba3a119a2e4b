/*
 * Runs a recruitable party member whose stats come from its row in GameCore.heroData, read through
 * offsets that continue BattleUnit's own indices. loadLevel sets the starting rank and derives
 * each stat from a base value plus per-rank growth. addExp then raises rank one step at a time: it
 * recomputes the same formulas, appends newly unlocked skills and reapplies the three equipped ids
 * through GameCore.attributeTable. Skills are int triples of skill id, level and progress;
 * addSkillProgress adds progress and levelUpSkills turns it into levels. draw advances the
 * animation each frame and setAction turns the action state into a sequence offset from direction.
 */
package com.game.actor;

import com.a.a.image.AnimationPlayer;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import javax.microedition.lcdui.Graphics;
import com.game.world.GameMap;
import dream.GameCore;

public final class Hero extends BattleUnit {
   // Offsets into the stat table row, continuing after the indices defined by BattleUnit
   private static int iconIndex = BattleUnit.defenseIndex + 1;
   private static int startRankIndex = iconIndex + 1;
   private static int maxMpIndex = startRankIndex + 1;
   private static int hpGrowthIndex = maxMpIndex + 1;
   private static int attackGrowthIndex = hpGrowthIndex + 1;
   private static int magicGrowthIndex = attackGrowthIndex + 1;
   private static int defenseGrowthIndex = magicGrowthIndex + 1;
   private static int mpGrowthIndex = defenseGrowthIndex + 1;
   /**
    * canAwaken treats any nonzero value in this column as true.
    */
   private static int awakenIndex = mpGrowthIndex + 1;
   private static int weaponTypeIndex = awakenIndex + 1;
   private static int spareIndex = weaponTypeIndex + 1;
   /**
    * Skill entries start here, three shorts per slot, so a row needs skillTableIndex + maxSkills *
    * 3 shorts, which is 15 for five slots.
    */
   private static int skillTableIndex = spareIndex + 1;
   /**
    * Counts only toward the next rank: addExp sets it to 0 on each rank gained and drops any
    * excess.
    */
   public int exp;
   /**
    * The hero's row in GameCore.heroData, also assigned to stats, so BattleUnit's stat reads and
    * the skill table come from the same shorts.
    */
   private short[] heroRow;
   private String modelPath;
   /**
    * Three equipment slots holding ids that addExp passes to GameCore.attributeTable.applyTo;
    * loadModel checks slot 0 for ids 105, 111 and 112.
    */
   public int[] equippedIds = new int[3];
   /**
    * Caps both the length of the skill list and the number of skill-table entries read;
    * maxSkillLevel is the level at which progress stops counting.
    */
   private byte maxSkills = 5;
   private byte maxSkillLevel = 10;
   public boolean recruited = false;
   public boolean inParty = false;

   public Hero(int unitId, int screenX, int screenY, int direction) {
      // Ids from 1001 up are shifted down by 1001, so id 1001 reads row 0; smaller ids index
      // heroData directly.
      this.heroRow = unitId >= 1001 ? GameCore.heroData[unitId - 1001] : GameCore.heroData[unitId];
      this.screenX = screenX;
      this.screenY = screenY;
      this.direction = direction;
      this.unitId = unitId;
      // Same markers that addExp restores after consuming the equipped ids.
      this.equippedIds = new int[]{-1, -2, -3};
      this.skills = new ObjectList();
      this.stats = this.heroRow;
      this.instanceId = -1;
   }

   @Override
   public final void initSkills() {
      // Each skill entry takes three values: required level, skill id, starting skill level
      for(int slot = 0; slot < this.maxSkills && this.rank >= this.heroRow[skillTableIndex + slot * 3]; ++slot) {
         int[] skill;
         (skill = new int[3])[0] = this.heroRow[skillTableIndex + slot * 3 + 1];
         skill[1] = this.heroRow[skillTableIndex + slot * 3 + 2];
         skill[2] = 0;
         this.skills.add(skill);
      }

   }

   public final boolean canAwaken() {
      return this.heroRow[awakenIndex] != 0;
   }

   public final boolean canLevelUp() {
      // Example: at rank 5 the threshold is 96, so exp of 96 or more allows a level-up.
      return this.exp >= this.getExpToNextLevel();
   }

   @Override
   public final String getName() {
      // Looks up heroDescs by unitId minus 1001 and returns column 0 of that row.
      return GameCore.heroDescs[this.unitId - 1001][0];
   }

   public final String getModelPath() {
      return this.modelPath;
   }

   public final String addExp(int amount) {
      // Stays null when no rank is gained; otherwise it is set to a message built from the name
      // and the new rank.
      String message = null;
      this.exp += amount;
      if (this.canLevelUp()) {
         // At rank 30 the rank only rises while GameCore.isChargeValid(6) holds. Otherwise exp is
         // held at the threshold, so canLevelUp stays true and the method returns null.
         if (this.rank == 30 && !GameCore.isChargeValid(6)) {
            this.exp = this.getExpToNextLevel();
         } else {
            // Only one rank is gained per call, however large amount is, because the excess is
            // discarded here.
            this.exp = 0;
            ++this.rank;
            // Stats are base value plus per-level growth, stored in tenths
            this.maxHp = (this.heroRow[hpIndex] * 10 + (this.rank - 1) * this.heroRow[hpGrowthIndex]) / 10;
            this.hp = this.maxHp;
            this.attack = (this.heroRow[BattleUnit.attackIndex] * 10 + (this.rank - 1) * this.heroRow[attackGrowthIndex]) / 10;
            this.magic = (this.heroRow[BattleUnit.magicIndex] * 10 + (this.rank - 1) * this.heroRow[magicGrowthIndex]) / 10;
            this.defense = (this.heroRow[defenseIndex] * 10 + (this.rank - 1) * this.heroRow[defenseGrowthIndex]) / 10;
            this.maxMp = (this.heroRow[maxMpIndex] * 10 + (this.rank - 1) * this.heroRow[mpGrowthIndex]) / 10;
            this.mp = this.maxMp;
            // Starts from the current skill count, so entries already granted are not added again,
            // and stops at the first locked entry as initSkills does.
            if (this.skills.getSize() < this.maxSkills) {
               for(int slot = this.skills.getSize(); slot < this.maxSkills && this.rank >= this.heroRow[skillTableIndex + slot * 3]; ++slot) {
                  int[] skill;
                  (skill = new int[3])[0] = this.heroRow[skillTableIndex + slot * 3 + 1];
                  skill[1] = this.heroRow[skillTableIndex + slot * 3 + 2];
                  skill[2] = 0;
                  this.skills.add(skill);
               }
            }

            // Copied first because equippedIds is reset to the -1, -2, -3 markers before applyTo
            // runs with this hero.
            int[] oldIds = new int[this.equippedIds.length];

            for(int i = 0; i < this.equippedIds.length; ++i) {
               oldIds[i] = this.equippedIds[i];
            }

            this.equippedIds = new int[]{-1, -2, -3};
            // These calls run after the stats have been recomputed from heroRow, so whatever
            // applyTo changes lands on the new rank's base values.
            GameCore.attributeTable.applyTo(oldIds[0], this);
            GameCore.attributeTable.applyTo(oldIds[1], this);
            GameCore.attributeTable.applyTo(oldIds[2], this);
            // Refilled again so current values match maxHp and maxMp as they stand after the
            // applyTo calls.
            this.hp = this.maxHp;
            this.mp = this.maxMp;
            if (this.unitId == 1001) {
               // Only unit 1001 copies its rank into GameCore.leadHeroRank.
               GameCore.leadHeroRank = this.rank;
            }

            message = new StringBuffer().append(this.getName()).append("升级到").append(this.rank).append("级！").toString();
         }
      }

      return message;
   }

   public final void loadLevel() {
      // Sets rank from the row's start rank. super.setStats runs first, and the lines after it
      // overwrite maxHp, hp, attack, magic, defense, maxMp and mp with the rank-based values that
      // addExp also uses.
      this.rank = this.heroRow[startRankIndex];
      super.setStats(this.heroRow);
      this.maxHp = (this.heroRow[hpIndex] * 10 + (this.rank - 1) * this.heroRow[hpGrowthIndex]) / 10;
      this.hp = this.maxHp;
      this.attack = (this.heroRow[BattleUnit.attackIndex] * 10 + (this.rank - 1) * this.heroRow[attackGrowthIndex]) / 10;
      this.magic = (this.heroRow[BattleUnit.magicIndex] * 10 + (this.rank - 1) * this.heroRow[magicGrowthIndex]) / 10;
      this.defense = (this.heroRow[defenseIndex] * 10 + (this.rank - 1) * this.heroRow[defenseGrowthIndex]) / 10;
      this.maxMp = (this.heroRow[maxMpIndex] * 10 + (this.rank - 1) * this.heroRow[mpGrowthIndex]) / 10;
      this.mp = this.maxMp;
   }

   public final int getIconIndex() {
      return this.heroRow[iconIndex];
   }

   public final int getWeaponType() {
      return this.heroRow[weaponTypeIndex];
   }

   public final String[] levelUpSkills() {
      // Index i matches skill position i, and entries stay null for skills that did not level, so
      // callers must skip nulls.
      String[] messages = new String[this.skills.getSize()];

      for(int i = 0; i < this.skills.getSize(); ++i) {
         int[] skill;
         // A skill levels when it is below maxSkillLevel and its progress reaches
         // GameCore.actionTable.getProgressNeeded for its position, id and level. Progress is
         // reset rather than carried over, so at most one level is gained per call.
         if ((skill = (int[])this.skills.get(i))[1] < this.maxSkillLevel && skill[2] >= GameCore.actionTable.getProgressNeeded(i, ((int[])this.skills.get(i))[0], skill[1])) {
            skill[2] = 0;
            ++skill[1];
            // Reaching maxSkillLevel pins the level at 10 and progress at 0, and addSkillProgress
            // then stops adding to it.
            if (skill[1] >= this.maxSkillLevel) {
               skill[1] = this.maxSkillLevel;
               skill[2] = 0;
               messages[i] = new StringBuffer().append(GameCore.actionTable.getName(skill[0])).append("升级到").append("").append(skill[1]).append("级！").toString();
            } else {
               messages[i] = new StringBuffer().append(GameCore.actionTable.getName(skill[0])).append("升级到").append("").append(skill[1]).append("级！").toString();
            }
         }
      }

      return messages;
   }

   public final int getExpToNextLevel() {
      // Quadratic in rank: rank 1 needs (4 + 60) * 6 / 10 = 38, rank 5 needs 96 and rank 30 needs
      // 2196.
      return (this.rank * 4 * this.rank + 60) * 6 / 10;
   }

   @Override
   public final void draw(Graphics g) {
      // Unit 1001 is drawn 5 pixels higher while GameCore.inBattle is set.
      if (GameCore.inBattle && this.unitId == 1001) {
         this.animation.draw(g, this.screenX - GameMap.cameraX, this.screenY - GameMap.cameraY - 5);
      } else {
         this.animation.draw(g, this.screenX - GameMap.cameraX, this.screenY - GameMap.cameraY);
      }

      // State 14 keeps whatever sequence the animation already has; every other state reapplies
      // this.sequence on each draw.
      if (this.action != 14) {
         this.animation.changeSequence(this.sequence, (byte)0);
      }

      this.animation.advance();
      // A finished animation drops back to state 0, and setAction below sets the matching sequence
      // for the next frame.
      if (this.animation.isFinished()) {
         this.action = 0;
      }

      this.setAction(this.action);
   }

   /**
    * Expects at least five entries in the order maxHp, maxMp, speed, magic, exp. Current
    * values are clamped when a negative bonus lowers their caps.
    */
   public final void applyBonus(int[] bonus) {
      // Going by the code, bonus[2] goes to attack and bonus[4] to defense, and entries past index
      // 4 are not read.
      this.maxHp += bonus[0];
      this.maxMp += bonus[1];
      this.attack += bonus[2];
      this.magic += bonus[3];
      this.defense += bonus[4];
      if (this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

      if (this.mp > this.maxMp) {
         this.mp = this.maxMp;
      }

   }

   public final int getEquippedId(int slot) {
      return this.equippedIds[slot];
   }

   public final int applyItemEffect(int[] effect) {
      // Only case 1 sets amount, so effect types 2, 3 and 4 and unknown types all return 0.
      int amount = 0;
      // effect[1] == 1 means a flat value, otherwise a percentage
      switch(effect[0]) {
      case 1:
         if (effect[1] == 1) {
            this.hp += effect[2];
            amount = effect[2];
         } else {
            // Percentages use maxHp and integer division, so maxHp 200 at 50 percent adds 100.
            this.hp += this.maxHp * effect[2] / 100;
            amount = this.maxHp * effect[2] / 100;
         }

         // amount becomes the hp actually gained. For example, hp 150 of 200 healed by 100 reaches
         // 250, then amount drops to 50 and hp to 200, and the method returns 50 / 10 = 5.
         if (this.hp >= this.maxHp) {
            amount -= this.hp - this.maxHp;
            this.hp = this.maxHp;
         }
         break;
      case 2:
         if (effect[1] == 1) {
            this.maxHp += effect[2];
         } else {
            // Percentage raises are based on the old maximum, and hp is neither raised nor clamped
            // here.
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
            // As in case 2, mp is left unchanged when its maximum grows.
            this.maxMp += this.maxMp * effect[2] / 100;
         }
      }

      return amount / 10;
   }

   public final void addSkill(int skillId, int level, int extra) {
      // A skill id that is already present is ignored, and the existing entry keeps its level and
      // progress.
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

   public final void loadModel(int stage) {
      // Stages other than 2 and 3 leave animation and modelPath unchanged.
      switch(stage) {
      case 2:
         // The file name is /hero/ plus GameCore.lookupText(unitId, stage) plus .j10, and
         // modelPath records the same path for getModelPath.
         this.animation = new AnimationPlayer(new Sprite("/hero/" + GameCore.lookupText(this.unitId, 2) + ".j10"));
         this.modelPath = "/hero/" + GameCore.lookupText(this.unitId, 2) + ".j10";
         break;
      case 3:
         // For unit 1001 this equipment check comes first, so these slot-0 ids take the fixed
         // model before the script check below.
         if (this.unitId == 1001 && (this.equippedIds[0] == 105 || this.equippedIds[0] == 111 || this.equippedIds[0] == 112)) {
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
    * Maps a state to a sequence number offset from direction; states other than 0, 1, 12, 16 and 17
    * keep the previous sequence.
    */
   @Override
   public final void setAction(int state) {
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
         break;
      case 16:
         this.sequence = this.direction + 8;
         break;
      case 17:
         this.sequence = this.direction + 13;
         break;
      default:
         break;
      }
   }

   public final void addSkillProgress(int index, int amount) {
      int[] skill;
      // Skill id 29 never gains progress, and a skill at maxSkillLevel stops gaining it; index
      // must be a valid position in skills.
      if ((skill = (int[])this.skills.get(index))[0] != 29 && skill[1] < this.maxSkillLevel) {
         skill[2] += amount;
      }

   }

   public final int getMpLimit() {
      return this.maxMp;
   }

   @Override
   public final void update() {
   }
}
