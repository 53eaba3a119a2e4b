package com.game.actor;

public  abstract class TableBase {
	public  int idColumn ;
	public  int priceColumn ;
	public  int firstDataColumn ;
	
	/**
	 * Columns shared by every table: id in 0, price in 1, data from 2.
	 */
	public TableBase(){
		idColumn = 0;
		priceColumn = idColumn + 1;
		firstDataColumn = priceColumn + 1;
	}
	

}
