package com.game.actor;

import com.a.a.image.GameUtils;

public final class AttributeTable extends TableBase {
	private int typeIndex ;
	private int minRankIndex ;
	private int bonusIndex;
	private int extraIndex ;
	private short[][] table;
	private String[][] nameTable;
	
	
	public AttributeTable(String fileName){
		// The base layout gives type column 3, min rank 4, five bonuses in 5 to 9, and extra at 10.
		typeIndex = firstDataColumn + 1;
		minRankIndex = typeIndex + 1;
		bonusIndex = minRankIndex + 1;
		extraIndex = bonusIndex + 5;
		table = GameUtils.parseShortTable("/script/" + fileName + ".att",
				table);
		nameTable = new String[table.length][3];
		nameTable = GameUtils.readTable("/script/" + fileName + "_des" + ".att");
	}
	
	/**
	 * Copies columns 5 to 9 of the first matching row into a new array; returns null if no row
	 * matches.
	 */
	public final int[] getBonuses(int itemId)
	{
		int bonuses[] = new int[5];
		for(int i=0;i<table.length;i++)
		{
			if(table[i][idColumn]==itemId)
			{
				int j=bonusIndex;
				while(j<bonuses.length+bonusIndex)
				{					
					bonuses[j-bonusIndex]=table[i][j];
					j++;
				}
				return bonuses;
			}
		}
		return null;
	}
	
	/**
	 * Id -100 and the other negative ids return fixed labels. Column 0 of the description file
	 * must parse as an int.
	 */
	public final String getName(int itemId)
	{
		if(itemId==-100)
			return "卸下";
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
	
	public final String getDescription(int itemId)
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

	public final int getPrice(int id) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][idColumn] == id)
				return table[i][priceColumn];
		}
		return 0;
	}

	public final int getType(int itemId) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][idColumn] == itemId)
				return table[i][typeIndex];
		}
		return -1;
	}

	/**
	 * Types 6 and 8 fit only a hero that cannot awaken, and 7 and 9 only one that can. Any other
	 * type must equal getWeaponType().
	 */
	public final boolean canEquip(int itemId, Hero hero) {
		switch(getType(itemId))
		{
			case 6: 
			case 8:{
				if(hero.canAwaken())
					return false;
				else
					return true;
			}
			case 7:
			case 9:{
				if(hero.canAwaken())
					return true;
				break;
			}
			default:{
				if(getType(itemId)==hero.getWeaponType())
					return true;
				break;
			}
		}
		
		return false;
	}

	public final void applyTo(int itemId, Hero hero) {
		int itemType ;
		// ids below zero stand for fixed item types
		if(itemId>=0)
		{
			itemType = getType(itemId);
		}else if(itemId==-2)
		{
			itemType = 6;
		}else if (itemId == -3)
		{
			itemType = 8;
		}
		else if(itemId==-1)
		{
			itemType=1;
		}
		else
		{
			itemType=0;
		}
		// Types 6 and 7 use equipment slot 1, 8 and 9 use slot 2, and others use slot 0. The hero
		// gains the difference from the item already in that slot.
		switch(itemType)
		{
		case 6:
		case 7:{
			hero.applyBonus(subtractBonuses(itemId,hero.getEquippedId(1)));
			hero.equippedIds[1] = itemId;
			break;
		}
		case 8:
		case 9:{
			hero.applyBonus(subtractBonuses(itemId,hero.getEquippedId(2)));
			hero.equippedIds[2] = itemId;
			break;
		}
		default :	{
			hero.applyBonus(subtractBonuses(itemId,hero.getEquippedId(0)));
			hero.equippedIds[0] = itemId;
			break;
			}
		}

	}

	public final int getMinRank(int itemId) {
           for(int i=0;i<table.length;i++)
           {
        	   if(table[i][idColumn] == itemId)
        		   return table[i][minRankIndex];
           }
		return -1;
	}

	public final int getCost(int id) {
		for(int i=0;i<table.length;i++)
		{
			if(table[i][idColumn]==id)
				return table[i][extraIndex];
		}
		return 1;
	}
	
	public final int getSlot(int itemId) {
		if(getType(itemId)>=1&&getType(itemId)<=5)
			return 0;
		else  if(getType(itemId)>=6&&getType(itemId)<=7)
			return 1;
		else if(getType(itemId)>=8&&getType(itemId)<=9)
			return 2;
		else return  -1;
	}

	public final int getGrade(int itemId) {
		for(int i=0;i<nameTable.length;i++)
		{
			if(Integer.parseInt(nameTable[i][0])==itemId)
			{
				// Column 2 may hold the description text, which carries no grade.
				try {
					return Integer.parseInt(nameTable[i][2]);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return -1;
	}


	/**
	 * A negative id counts as all zeros, so [5,2,0,0,0] minus [3,2,1,0,0] gives [2,0,-1,0,0]. A
	 * non-negative id must exist, since getBonuses returns null otherwise.
	 */
	public final int[] subtractBonuses(int itemId,int otherId)
	{
		int first[] = new int[5];
		int second[]= new int[5];
		if(itemId>=0)
			first = getBonuses(itemId);
		if(otherId>=0)
			second = getBonuses(otherId);
		for(int i=0;i<first.length;i++)
		{
			first[i]-=second[i];
		}
		return first;
	}

}
