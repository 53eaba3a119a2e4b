/*
 * Builds a battle enemy from its row in GameCore.enemyTable and answers reward questions from that
 * row. The constructor finds the row by id and loads the sprite, with a colour scheme when the
 * variant column is non-zero. It then hands the row to setStats and rebuilds the skill list.
 * rollDrops, getExpReward and getGold read the drop, kind and gold columns, and each scales its
 * result when the matching GameCore.isChargeValid check passes.
 */
package com.game.actor;

import javax.microedition.lcdui.Graphics;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import dream.GameCore;

public final class EnemyUnit extends BattleUnit {
	/**
	 * Columns follow BattleUnit.defenseIndex (7): rank 8, variant 9, passive 10, three skill (id, level)
	 * pairs in 11 to 16, kind 17, min gold 18, max gold 19, and five drop (id, chance) pairs
	 * from 21.
	 */
	private static int slotCount = 3;
	private static int rankIndex = defenseIndex + 1;
	private static int variantIndex = rankIndex + 1;
	private static int passiveIndex = variantIndex + 1;
	private static int skillIndex = passiveIndex + 1;
	public static int kindIndex = skillIndex + 2 * slotCount;
	private static int minGoldIndex = kindIndex + 1;
	private static int maxGoldIndex = minGoldIndex + 1;
	private static int reserveIndex = maxGoldIndex + 1;
	private static int dropIndex = reserveIndex + 1;
	/**
	 * Pairs each sprite name with the base colour scheme index that findColorScheme adds the
	 * variant to.
	 */
	private static String enemyNames[][] = { { "mon_mifeng001", "1" },
			{ "bet", "4" }, { "mon_xie001", "7" }, { "mon_she", "10" },
			{ "wolf", "12" }, { "mon_heiyiren001", "14" },
			{ "mon_mingjiang001", "14" }, { "mon_shanzei001", "16" },
			{ "mon_shanzeiwang001", "16" },{"mon_mutouren", "19"},{"mon_shouhushou", "20"}, };
	/**
	 * Points at the row of GameCore.enemyTable itself, and setStats stores that same array.
	 */
	private short data[];
	

	public EnemyUnit(int id) {

		for(int i=0;i<GameCore.enemyTable.length;i++)
		{		
			// If several rows carry the id, the last match is kept.
			if(GameCore.enemyTable[i][0]==id)
			{
				data = GameCore.enemyTable[i];
			}
		}
			this.unitId = id;
			rank = data[rankIndex];
			
			if (data[variantIndex]!= 0) {
				// useColorSwap is raised only while this sprite loads and is lowered right after.
				GameCore.useColorSwap = true;
				animation = new AnimationPlayer(new Sprite("/enemy/"
						+ GameCore.lookupText(unitId, action) + ".j10" , findColorScheme()));
				GameCore.useColorSwap = false;
			} 
			else {
				animation = new AnimationPlayer(new Sprite("/enemy/"
						+ GameCore.lookupText(unitId, action) + ".j10"));
			}
			super.setStats(data);
			// setStats already ran initSkills, so this call replaces that list with a fresh one
			// built from the same row.
			initSkills();
			if(data[passiveIndex] == 0)
			{
				passive = true;
			}
		}
	
	
	// colour scheme index: the base index of the sprite name plus the variant value
	private int findColorScheme() {
		// For example, "wolf" with variant value 2 gives 12+2-1 = 13; unlisted names give -1.
		for (int i = 0; i < enemyNames.length; i++) {
			if (GameCore.lookupText(unitId, action).equals(enemyNames[i][0])) {
				return Integer.parseInt(enemyNames[i][1]) + data[variantIndex]
				                                                 - 1;
			}
		}
		return -1;
	}

	
	public boolean passive;

	
	public EnemyUnit() {
	}


	@Override
	public void initSkills() {
		skills = new ObjectList();
		for (int i = 0; i < slotCount; i++) {
			// Only ids above 1 count as a skill, so 0 and 1 leave the slot empty. Each kept entry
			// is {id, level}.
			if (data[skillIndex + (i << 1)] > 1) {
				int[] skill = { data[skillIndex + (i << 1)],
						data[skillIndex + (i << 1) + 1] };
				skills.add(skill);
			}
		}
	}

	
	@Override
	public String getName() {
		// Description rows hold the name in column 0 and the id as text in column 1. An unmatched
		// id falls back to a fixed placeholder name.
		for(int i=0;i<GameCore.enemyDescs.length;i++)
		{
			if(Integer.parseInt(GameCore.enemyDescs[i][1])==unitId)
				return GameCore.enemyDescs[i][0];
		}
		return "无名氏";
	}

	public ObjectList rollDrops(int playerLuck) {
		ObjectList result = new ObjectList();

		int luckFactor = playerLuck > 5 ? 4 : 1;
		int dropBonus = 1;
		if (GameCore.isChargeValid(3)) {
			dropBonus = 4;
		}
		for (int i = 0; i < 5; i++) {
			// The chance column is multiplied by 100, divided by luckFactor and multiplied by
			// dropBonus. Chance 30 with both factors at 1 needs a roll of at most 3000, and luck
			// above 5 cuts that to 750. Id 0 never drops.
			if (GameUtils.randomRange(1, 10000) <= data[dropIndex + (i << 1) + 1] * 100
					/ luckFactor * dropBonus && data[dropIndex + (i << 1)] != 0) {
				int[] drop = { data[dropIndex + (i << 1)], 1 };

				boolean found = false;
				// A repeated item id raises the existing entry's count instead of adding a second
				// entry.
				for (int j = 0; j < result.getSize(); j++) {
					if (((int[]) result.get(j))[0] == drop[0]) {
						((int[]) result.get(j))[1]++;
						found = true;
					}
				}
				if (!found) {
					result.add(drop);
				}
			}
		}
		return result;
	}
	@Override
	public void draw(Graphics g) {
		animation.draw(g, screenX, screenY);
	}
	@Override
	public void setAction(int state) {
		
	}
	public int getExpReward() {
		int bonus = 1;
		if (GameCore.isChargeValid(2))
			bonus = 2;
		if (data[kindIndex] == 1) {
			// Rank 5 gives 75 when kind is 1, else 575; bonus 2 doubles it.
			return bonus * (60 + 3 * rank);
		}
		return bonus * (500 + 15 * rank);
	}
	@Override
	public void update() {
		
	}

	public int getGold() {
		int bonus = 1;
		if (GameCore.isChargeValid(3))
			bonus = 4;
		int minGold = data[minGoldIndex];
		int goldRange = data[maxGoldIndex] - data[minGoldIndex];
		// The roll picks a point in the gold range: min 10, max 30 and a roll of 50 give 10 +
		// 20*50/100 = 20. The result is times 4 when charge 3 is valid.
		return bonus * (minGold + goldRange * GameUtils.randomRange(1, 100) / 100);
	}

}
