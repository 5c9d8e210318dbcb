package com.fenletec.ui;

//one line of a TextPanel
public abstract class Row {
	/**
	 * Used by TextPanel as the row width.
	 */
	public int offsetX; //width of the line in pixels
	public int height;
	
	public abstract void draw(int x, int y);
}
