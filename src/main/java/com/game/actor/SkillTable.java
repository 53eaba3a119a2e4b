package com.game.actor;

import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;

public final class SkillTable extends TableBase 
{
	private short[][] table;
	/**
	 * This is static, so the static lookups read the descriptions of the most recently constructed
	 * SkillTable.
	 */
	private static String[][] nameTable;
	private int hpIndex;
	private int levelIndex;
	private int valuesIndex;
	private int effectsIndex;
	
	public SkillTable(String fileName) {
		super();
		// The base layout gives hp column 3, level 4, values 5, effect count 6, and effects from
		// 7.
		hpIndex = firstDataColumn + 1;
		levelIndex = hpIndex + 1;
		valuesIndex = levelIndex + 1;
		effectsIndex = valuesIndex + 1;
		table = GameUtils.parseShortTable("/script/" + fileName + ".att",
				table);
		nameTable = new String[table.length][3];
		nameTable = GameUtils.readTable("/script/" + fileName + "_des" + ".att");
	}
	
	public static String getName(int skillId)
	{
		if(skillId >= 0)
		{
		for(int i=0;i<nameTable.length;i++)
		{
			if(skillId==Integer.parseInt(nameTable[i][0]))
				return nameTable[i][1];
		}
			return "找不到";
		}
		else
		{
			return "无";
		}
		
	}
	
	public static String getDescription(int skillId)
	{
		if(skillId >= 0)
		{
		for(int i=0;i<nameTable.length;i++)
		{
			if(skillId==Integer.parseInt(nameTable[i][0]))
				return nameTable[i][2];
		}
		return "找不到";
		}
		else
		{
			return "无";
		}
	}

	private int findRow(int skillId) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][0]==skillId)
				return i;
		}
		return -1;
	}

	/**
	 * Each effect takes four columns after the count, so a count of 2 reads columns 7 to 10 and 11
	 * to 14. Types 1 and 3 use three of them, padded with 1 and 100. skillId must exist.
	 */
	public final ObjectList getEffects(int skillId) {
		int temp = 0;
		ObjectList effectList = new ObjectList();
		int index = findRow(skillId);
		for (int i = 0; i < table[index][effectsIndex]; i++) {
			int tempk[] = null;
			if (table[index][1 + effectsIndex + temp] == 1
					|| table[index][1 + effectsIndex + temp] == 3) {
				tempk = new int[] { table[index][1 + effectsIndex + temp],
						table[index][2 + effectsIndex + temp],
						table[index][3 + effectsIndex + temp], 1, 100 };
			} else {
				tempk = new int[] { table[index][1 + effectsIndex + temp],
						table[index][2 + effectsIndex + temp],
						table[index][3 + effectsIndex + temp],
						table[index][4 + effectsIndex + temp] };
			}
			effectList.add(tempk);
			temp += 4;
		}
		return effectList;

	}

	public final int getCategory(int skillId) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][0] == skillId)
				return table[i][categoryColumn];
		}
		return 0;
	}

	

	public final void applyEffect(int skillId,Hero hero) {
		if (skillId == 26) {
			hero.addExp(10000000);
			return;
		} else if (skillId == 27) {
			for (int i = 0; i < hero.skills.getSize(); i++) {
				hero.addSkillProgress(i, 100000);
			}
			hero.levelUpSkills();
		} else {
			ObjectList effectList = getEffects(skillId);
			for (int i = 0; i < effectList.getSize(); i++) {
				hero.applySkillEffect((int[]) effectList.get(i));
			}
			// Resets the hero to state 7 when it is not already in it and the skill's level column
			// is 6 or equals its state.
			byte state = hero.condition;
			int j = findRow(skillId);
			boolean flag = (state != 7 && (table[j][levelIndex] == 6 || table[j][levelIndex] == state));
			if (flag) {
				hero.clearCondition((byte) 7);
			}
		}
	}

	public final int getSlot(int skillId) {
           for(int i=0;i<table.length;i++)
           {
        	   if(table[i][0] == skillId)
        		   return table[i][levelIndex];
           }
		// A missing id gives 0 here, not the -1 of AttributeTable.getSlot.
		return 0;
	}

	public final int getType(int skillId) {
		int i = findRow(skillId);
		return table[i][hpIndex];
		
	}

}
