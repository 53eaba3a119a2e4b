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
	private int typeIndex;
	private int cureIndex;
	private int valuesIndex;
	private int effectCountIndex;
	
	public SkillTable(String fileName) {
		super();
		// The base layout gives type column 3, cure 4, values 5, effect count 6, and effects from
		// 7.
		typeIndex = firstDataColumn + 1;
		cureIndex = typeIndex + 1;
		valuesIndex = cureIndex + 1;
		effectCountIndex = valuesIndex + 1;
		table = GameUtils.parseShortTable("/script/" + fileName + ".att",
				table);
		nameTable = new String[table.length][3];
		nameTable = GameUtils.readTable("/script/" + fileName + "_des" + ".att");
	}
	
	public static String getName(int itemId)
	{
		if(itemId >= 0)
		{
		for(int i=0;i<nameTable.length;i++)
		{
			if(itemId==Integer.parseInt(nameTable[i][0]))
				return nameTable[i][1];
		}
			return "找不到";
		}
		else
		{
			return "无";
		}
		
	}
	
	public static String getDescription(int itemId)
	{
		if(itemId >= 0)
		{
		for(int i=0;i<nameTable.length;i++)
		{
			if(itemId==Integer.parseInt(nameTable[i][0]))
				return nameTable[i][2];
		}
		return "找不到";
		}
		else
		{
			return "无";
		}
	}

	private int findRow(int itemId) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][idColumn]==itemId)
				return i;
		}
		return -1;
	}

	/**
	 * Each effect takes four columns after the count, so a count of 2 reads columns 7 to 10 and 11
	 * to 14. Types 1 and 3 use three of them, padded with 1 and 100. itemId must exist.
	 */
	public final ObjectList getEffects(int itemId) {
		int offset = 0;
		ObjectList effectList = new ObjectList();
		int row = findRow(itemId);
		for (int i = 0; i < table[row][effectCountIndex]; i++) {
			int effect[] = null;
			if (table[row][1 + effectCountIndex + offset] == 1
					|| table[row][1 + effectCountIndex + offset] == 3) {
				effect = new int[] { table[row][1 + effectCountIndex + offset],
						table[row][2 + effectCountIndex + offset],
						table[row][3 + effectCountIndex + offset], 1, 100 };
			} else {
				effect = new int[] { table[row][1 + effectCountIndex + offset],
						table[row][2 + effectCountIndex + offset],
						table[row][3 + effectCountIndex + offset],
						table[row][4 + effectCountIndex + offset] };
			}
			effectList.add(effect);
			offset += 4;
		}
		return effectList;

	}

	public final int getPrice(int itemId) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][idColumn] == itemId)
				return table[i][priceColumn];
		}
		return 0;
	}

	

	public final void applyEffect(int itemId,Hero hero) {
		if (itemId == 26) {
			hero.addExp(10000000);
			return;
		} else if (itemId == 27) {
			for (int i = 0; i < hero.skills.getSize(); i++) {
				hero.addSkillProgress(i, 100000);
			}
			hero.levelUpSkills();
		} else {
			ObjectList effectList = getEffects(itemId);
			for (int i = 0; i < effectList.getSize(); i++) {
				hero.applyItemEffect((int[]) effectList.get(i));
			}
			// Resets the hero to state 7 when it is not already in it and the item's cure column
			// is 6 or equals its state.
			byte state = hero.condition;
			int row = findRow(itemId);
			if (state != 7 && (table[row][cureIndex] == 6 || table[row][cureIndex] == state)) {
				hero.clearCondition((byte) 7);
			}
		}
	}

	public final int getCure(int itemId) {
           for(int i=0;i<table.length;i++)
           {
        	   if(table[i][idColumn] == itemId)
        		   return table[i][cureIndex];
           }
		// A missing id gives 0 here, not the -1 of AttributeTable.getMinRank.
		return 0;
	}

	public final int getType(int itemId) {
		int i = findRow(itemId);
		return table[i][typeIndex];
		
	}

}
