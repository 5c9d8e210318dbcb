package com.fenletec.engine;

import java.util.Comparator;

//A row and column pair, ordered by row and then by column.
public final class Cell implements Comparable {

	//For sorting
	public static Comparator ORDER = new NaturalOrder();

	//Cell information
	private int row;
	private int column;

	public Cell(int row, int column) {

		this.row = row;
		this.column = column;

	}

	/**
	 * Cells sort by row, then by column, both ascending. Passing a non-Cell throws
	 * ClassCastException.
	 */
	public final int compareTo(Object o) {

		//Cast the object as a cell
		Cell cell = (Cell)o;

		int _row = cell.row;

		if (_row > row) return -1; else if (_row < row) return 1;

		int _column = cell.column;

		if (_column > column) return -1; else if (_column < column) return 1;

		return 0;

	}
    
	public final int getRow() {
		
		return this.row;
		
	}
    
	public final int getColumn() {
		
		return this.column;
		
	}

}
