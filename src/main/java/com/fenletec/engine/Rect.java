package com.fenletec.engine;

//A rectangle of tiles given by its edges, all inclusive.
public final class Rect {

	public int left;
	public int top;
	public int right;
	public int bottom;

	/**
	 * Since the edges are inclusive, left == right and top == bottom is a single tile.
	 */
	public Rect(int left, int top, int right, int bottom) {

		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;

	}

}
