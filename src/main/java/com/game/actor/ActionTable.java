/*
 * Holds a per-action table of short columns loaded from /script/<fileName>.att, plus a name and
 * description table from the matching _des file, and derives costs, progress thresholds and effect
 * arrays from it. The constructor fixes the column layout before loading. Every getter indexes
 * rows directly by action index. calcCost and getProgressNeeded branch on the same test, kind 0
 * with flag 1, and buildEffects reads the block of columns that follows flagIndex.
 */
package com.game.actor;

import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import dream.GameCore;

public  final class ActionTable {
	private int startIndex;
	private int tierIndex;
	private int rangeIndex;
	private int kindIndex;
	private int targetIndex;
	private int costIndex;
	private int extraIndex;
	public int weaponIndex;
	private int flagIndex ;
	private int countIndex;
	private String[][] nameTable;
	public short[][] table;

	public ActionTable(String fileName) {
		startIndex = 0;
		tierIndex = 1;
		rangeIndex = tierIndex + 1;
		kindIndex = rangeIndex + 1;
		targetIndex = kindIndex + 1;
		costIndex = targetIndex + 1;
		extraIndex = costIndex + 1;
		weaponIndex = extraIndex + 1;
		flagIndex =weaponIndex + 1;
		// Nine columns follow flagIndex. The flag sits at 8, effect values at 9 to 16, the effect
		// count at 17, and count entries from 18 on.
		countIndex = flagIndex + 9;
		
		table = GameUtils.parseShortTable("/script/" + fileName + ".att",
				table);
		nameTable = new String[table.length][3];
		// In each _des row, the second column is the name and the third is the description.
		nameTable = GameUtils.readTable("/script/" + fileName + "_des" + ".att");
	}

	private int getKind(int actIndex) {
		return table[actIndex][kindIndex];
	}
	
	public final String getName(int actIndex){
		return nameTable[actIndex][1];
	}
	
    public final int getTarget(int actIndex){
    	return table[actIndex][targetIndex];
    }

	public final String getDescription(int actIndex){
		return nameTable[actIndex][2];
	}

	public final int calcCost(int actIndex, int level) {
		int result = 0;
		// Action 29 ignores level and depends only on the lead hero's rank: rank 30 gives 30/15+2
		// = 4, then (4*2*4+20)/4 = 13.
		if (actIndex == 29) {
			result = ((GameCore.leadHeroRank / 15 + 2) * 2 * (GameCore.leadHeroRank / 15 + 2) + 20) / 4;
			return result;
		}
		int scale = 10;
		int divisions = 1;
		if (getKind(actIndex) == 0 && table[actIndex][flagIndex] == 1) {
			scale = 350;
			divisions = 2;
		}
		// Each multiplier applied here or above is matched by one more division by 10 after the
		// formula.
		if (table[actIndex][weaponIndex] != 7) {
			scale = 30 * scale;
			divisions++;
		}
		if (table[actIndex][targetIndex] == 5) {
			scale = 25 * scale;
			divisions++;
		}
		int base = 0;
		if (actIndex == 6 || actIndex == 24 || actIndex == 28 || actIndex == 20
				|| actIndex == 34) {
			base = 1;
		}
		if (!(getKind(actIndex) == 0 && table[actIndex][flagIndex] == 1)) {
			base++;
		}
		// Take kind not 0, weapon column 7, target not 5 and an unlisted id: scale is 10,
		// divisions 1 and base 1. Level 2 then gives ((3*3)+5)*10/4 = 35, and the division loop
		// leaves 3.
		result = ((base + level) * (level + base) + 5) * scale / 4;
		for (int i = 0; i < divisions; i++) {
			result /= 10;
		}
		return result;
	}

	public final int getTier(int skillId) {
		return table[skillId][tierIndex];
	}

	/**
	 * Level 10 yields 0. Otherwise L = level+1; with slot 1 and no bonuses, level 1 gives
	 * 13*(2*1*12)/10 = 31, and level 0 gives 0.
	 */
	public final int getProgressNeeded(int slot, int actionIndex,int level) {
		int needed = 0;
		if (level == 10) {
			return 0;
		} else {
			level += 1;
			// Starts from slot + 12, then adds 25 for target 5 and 15 for the kind 0 with flag 1
			// case.
			needed += slot + 2 + 10;
			if (table[actionIndex][targetIndex] == 5) {
				needed += 25;
			}
			if (getKind(actionIndex) == 0 && table[actionIndex][flagIndex] == 1)
				needed += 15;
			needed = needed * (level * (level - 1) * (3 * level + 6)) / 10;
			return needed;
		}
	}

	public final int getCost(int actionIndex) {
		return table[actionIndex][costIndex];
	}

	public final int getRange(int actionIndex) {
		return table[actionIndex][rangeIndex];
	}

	public final ObjectList buildEffects(int skillIndex, int level) {
		ObjectList effects = new ObjectList();
		if (table[skillIndex][flagIndex] == 1) {
			// The array has five header slots, then one slot per listed entry: {1, 1, column 9 +
			// column 10 * level, count, column 15 + column 16 * level, entries from column 18}. A
			// flag other than 1 returns an empty list.
			int effect[]= new int [table[skillIndex][countIndex]+5];
			effect[0] = 1;
			effect[1] = 1;
			effect[2] = table[skillIndex][flagIndex+1] + table[skillIndex][flagIndex+2]*level;
			effect[3] = table[skillIndex][countIndex];
			System.out.println("temp[3] ="+effect[3]);
			effect[4] = table[skillIndex][flagIndex+1+4+2] + table[skillIndex][flagIndex+1+4+3]*level;
			for(int i=0;i<table[skillIndex][countIndex];i++)
			{
				effect[i+5] = table[skillIndex][countIndex+i+1];
			}
			effects.add(effect);
		}
		return effects;
	}

}
