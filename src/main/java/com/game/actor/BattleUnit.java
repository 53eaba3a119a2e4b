package com.game.actor;

import javax.microedition.lcdui.Graphics;
import com.a.a.image.ObjectList;

public abstract class BattleUnit{
	private static int idIndex = 0;// 0表示id
	/**
	 * EnemyUnit's columns continue from defenseIndex, so adding a column here shifts them all.
	 */
	private static int levelIndex = idIndex + 1;
	private static int spareIndex1 = levelIndex + 1;
	private static int spareIndex2 = spareIndex1 + 1;
	public static int hpIndex = spareIndex2 + 1;
	public static int attackIndex = hpIndex + 1;
	public static int magicIndex = attackIndex + 1;
	public static int defenseIndex = magicIndex + 1;
	
	public int unitId;
	public String displayName;
	public byte condition;
	public int slideToX;
	public int slideToY;
	public byte stance;
	public int z;
	public short[] stats;
	public int tileX;
	public int tileY;
	public int screenX;
	public int screenY;
	public byte walkSpeed;
	public int rank;
	public com.a.a.image.AnimationPlayer animation;
	public boolean isNearest;
	public int maxHp;
	public byte arrived;
	public ObjectList path;
	public ObjectList skills;
	public int slideFromX;
	public int defense;
	public int waypointX;
	public int waypointY;
	public int extraValue;
	public int slideFromY;
	public int targetId;
	public boolean isDead;
	public int direction;
	public int x ,y; 
	public int stateTimer;
	public int bonusValue;
	public int[] attributes;
	public int[][][] frames;
	public short phase = 0;
	
	private short status = 0;
	private short priority = (short) (status + 1);; 
	private short order = (short) (priority + 1);
	public int attack;
	public int magic;
	
	public int maxMp;
	public int animDelay;
	public int sequence;
	public int roamTop;
	public int roamLeft;
	public int roamRight;
	public int mp;
	public int roamBottom;
	
	/**
	 * The id a script gives this unit on the map; -1 until one is given. Roaming monsters use -1,
	 * or -2 for the special kind.
	 */
	public int instanceId = -1;
	public int mapKind;
	/** A slide runs from (slideFromX, slideFromY) to (slideToX, slideToY) over slideLength steps; -1 means idle. */
	public int slideLength = -1;
	public int slideTime;
	public int slideKind;
	/** The waypoint {column, row} a walk is heading for. */
	public int[] waypoint;
	public int animOffset;

	/** Map box size used by GameMap's visibility and walkability tests. */
	public int width;
	public int height;
	/** 0 makes the unit face the player whenever it is the nearest one on the map. */
	public int triggerMode;
	public int statusFlag;
	/** Set by a script animation: loopFlag 2 for play mode 3, playMode the mode it was started with. */
	public int loopFlag;
	public byte playMode;
	public int action;
	
	public BattleUnit()
	{
	
	}
	public void initSkills()
	{
		
	}
	
	/**
	 * Keeps the array itself, so writes through stats change the shared table row. initSkills runs
	 * before hp and the other fields are set. Attack comes from the attackIndex column and magic from
	 * magicIndex.
	 */
	public final void setStats(short[] stats)
	{
		this.stats = stats;
		this.unitId = stats[idIndex];
		initSkills();

		maxHp = stats[hpIndex];
		hp = maxHp;
		attack = stats[attackIndex];
		magic = stats[magicIndex];
		defense = stats[defenseIndex];
		condition = 7;
		path = new ObjectList();
		targetId = -1;
	}
	
	public abstract String getName();
	public final int getDefense() {
		return defense;
	}
	
	public final int getAttack() {
		return attack;

	}

	public final int getMagic() {
		return magic;
	}
	
	public abstract void draw(Graphics g);
	public final void clearCondition(byte unused) {
		condition = (byte) 7;
	}
	public int hp;
	
	/**
	 * Coordinates pass through short, so values outside its range wrap.
	 */
	public final void setScreenPos(int x, int y) {
		this.screenX = (short) x;
		this.screenY = (short) y;
	}
	/**
	 * An unknown skill logs a message and returns -1.
	 */
	public final int getSkillLevel(int skillId) {
		for(int i=0;i<skills.getSize();i++)
		{
			if(((int[])skills.get(i))[0] == skillId)
				return ((int[])skills.get(i))[1];
		}
		System.out.println("index out of "+getName()+"'s skillList");
		return -1;
	}
	public final int getMaxHp() {
		return maxHp;
	}
	public final int getMaxMp() {
		return maxMp;
	}
	public abstract void setAction(int i);
	
	public abstract void update();
	/**
	 * Reads column 1 of the stats array, so setStats must run first.
	 */
	public final int getLevel() {
		return stats[levelIndex];
	}
	
}
