/*
 * Holds an element's row and column in a container, both counted from 1; the fields are public and
 * also exposed through getters.
 */
package com.callaria.coredb.support.dynaform.model;

/**
 * <b>功能描述：</b> 元素在容器中的位置（行、列，从1开始）
 */
public class Position {
	public int row;
	public int col;

	public Position(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
}
