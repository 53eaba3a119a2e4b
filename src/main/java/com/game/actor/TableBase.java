package com.game.actor;

public  abstract class TableBase {
	public  int idColumn ;
	public  int categoryColumn ;
	public  int firstDataColumn ;
	
	/**
	 * Columns shared by every table: id in 0, category in 1, data from 2.
	 */
	public TableBase(){
		idColumn = 0;
		categoryColumn = idColumn + 1;
		firstDataColumn = categoryColumn + 1;
	}
	

}
