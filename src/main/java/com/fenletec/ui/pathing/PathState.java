/*
 * Plain holder for path state: origin and target tiles, unset at -1, plus fixed 4096-entry
 * coordinate arrays.
 */
package com.fenletec.ui.pathing;

public final class PathState {
	public boolean closed = false;

	public int originX = -1;
	public int originY = -1;
	public int targetX = -1;
	public int targetY = -1;

	public int headIndex = 0;
	public int tailIndex = 0;
	public int count = 0;

	public int[] xs = new int[4096];
	public int[] ys = new int[4096];
}
