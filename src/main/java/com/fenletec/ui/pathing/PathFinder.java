package com.fenletec.ui.pathing;

import com.fenletec.engine.TileMap;
import com.fenletec.engine.Tutorial;
import com.fenletec.world.building.GameTables;

import java.util.ArrayList;

public final class PathFinder {
	// Search generation; a tile is visited when its stamp equals it.
	private static int generation;
	/**
	 * Stamps let a search reuse the arrays without clearing: a tile counts as visited only when
	 * its stamp equals the current generation.
	 */
	private static int[][] stamps;
	private static int[][] costs;

	// Number of queued tiles.
	private static int queueSize;

	// Queued tile coordinates.
	private static int[] queueX;
	private static int[] queueY;

	// Capacities.
	private static int capacity;
	private static int mapWidth;
	private static int mapHeight;

	// Points along the path.
	public ArrayList segments = new ArrayList();
	public int segmentCount = 0;

	public static void initialize(int mapW, int mapH) {
		// No search done yet.
		generation = -1;
		mapWidth = mapW;
		mapHeight = mapH;
		stamps = new int[mapW][mapH];
		costs = new int[mapW][mapH];
		for (int x = 0; x < mapW; x++) {
			for (int y = 0; y < mapH; y++) {
				stamps[x][y] = -1;
				costs[x][y] = Integer.MAX_VALUE;
			}
		}

		// The queue can hold every tile.
		capacity = mapW * mapH;
		queueX = new int[capacity];
		queueY = new int[capacity];
	}

	// Append to the queue.
	private static void enqueue(int x, int y) {
		queueX[queueSize] = x;
		queueY[queueSize] = y;
		queueSize++;
	}

	// Breadth-first search from (valkX, valkY); returns the path from
	// (destX, destY) back to it, or null if there is none.
	public static PathFinder findPath(
			int destX, int destY, int valkX, int valkY, boolean b) {
		// Nothing to do when already there.
		if (destX == valkX && destY == valkY) return null;

		byte[][] terrain = TileMap.terrain;
		generation++;
		stamps[valkX][valkY] = generation;
		costs[valkX][valkY] = 0;
		queueSize = 0;
		enqueue(valkX, valkY);
		int top = 0;
		boolean reached = false;
		while (top < queueSize) {
			int x = queueX[top];
			int y = queueY[top];
			// Cost of any neighbour reached from this tile; breadth-first order keeps costs
			// minimal.
			int cost = costs[x][y] + 1;
			top++;
			if (x == destX && y == destY) {
				reached = true;
				break;
			}
			// Tiles 4096 or more steps away are not expanded, so longer paths are reported as
			// missing.
			if (queueSize >= capacity || cost >= 4096) {
				continue;
			}
			// Even directions first; the destination is always
			// accepted, other tiles only when passable.
			for (int d = 0; d < 8; d += 2) {
				int nx = x + GameTables.neighborDx[d];
				int ny = y + GameTables.neighborDy[d];
				if (nx < 0 || ny < 0
						|| nx >= mapWidth || ny >= mapHeight) {
					continue;
				}
				if (queueSize >= capacity) continue;
				if (stamps[nx][ny] == generation) continue;
				// The destination is accepted even when impassable, so a path can end on a blocked
				// tile.
				if (nx != destX || ny != destY) {
					if ((terrain[nx][ny] > 0 ? 1 : 0) != 1) continue;
				}

				stamps[nx][ny] = generation;
				costs[nx][ny] = cost;
				enqueue(nx, ny);
			}
			// Then odd directions.
			for (int d = 1; d < 8; d += 2) {
				int ox = x + GameTables.neighborDx[d];
				int oy = y + GameTables.neighborDy[d];
				if (ox < 0 || oy < 0
						|| ox >= mapWidth || oy >= mapHeight) {
					continue;
				}
				if (queueSize >= capacity) continue;
				if (stamps[ox][oy] == generation) continue;
				if (ox != destX || oy != destY) {
					if ((terrain[ox][oy] > 0 ? 1 : 0) != 1) continue;
				}

				stamps[ox][oy] = generation;
				costs[ox][oy] = cost;
				enqueue(ox, oy);
			}
		}
		// The walk back needs the destination to carry a cost from this generation.
		if (!reached) return null;

		// Walk back from the destination along decreasing costs.
		int endY = valkY;
		int endX = valkX;
		int curX = destX;
		int curY = destY;
		PathFinder boatOrExit = new PathFinder();
		// Each step moves to a neighbour with cost one lower, so the loop ends at the start in
		// exactly cost steps; straight moves are preferred over diagonals.
		while (curX != endX || curY != endY) {
			int nextCost = costs[curX][curY] - 1;
			// Try even directions first.
			boolean found = false;
			for (int d = 0; d < 8; d += 2) {
				int nx = curX + GameTables.neighborDx[d];
				int ny = curY + GameTables.neighborDy[d];
				if (nx < 0 || ny < 0
						|| nx >= mapWidth || ny >= mapHeight) {
					continue;
				}
				if (stamps[nx][ny] != generation) continue;
				if (costs[nx][ny] != nextCost) continue;
				boatOrExit.addSegments(curX, curY, nx, ny);
				curX = nx;
				curY = ny;
				found = true;
				break;
			}
			// Then odd directions.
			if (!found) {
Scan:
				for (int d = 1; d < 8; d += 2) {
					int ox = curX + GameTables.neighborDx[d];
					int oy = curY + GameTables.neighborDy[d];
					if (ox < 0 || oy < 0
							|| ox >= mapWidth || oy >= mapHeight) {
						continue;
					}
					if (stamps[ox][oy] != generation) continue;
					if (costs[ox][oy] != nextCost) continue;
					// Step to the tile.
					boatOrExit.addSegments(curX, curY, ox, oy);
					curX = ox;
					curY = oy;
					break Scan;
				}
			}
		}
		// Return a raw step list.
		return boatOrExit;
	}

	/**
	 * Tiles are 96 units; a straight step of 96 gives 8 points, and a diagonal of about 135.8
	 * gives 11, spaced about 12.3 apart.
	 */
	private void addSegments(int ox, int oy, int curX, int curY) {
		// Count the step.
		segmentCount++;
		// Tile centers in world coordinates.
		int x1 = ox * 96
				+ 48;
		int y1 = oy * 96
				+ 48;
		int x2 = curX * 96
				+ 48;
		int y2 = curY * 96
				+ 48;
		// Points every 12 units along the step.
		double dx = x2 - x1;
		double dy = y2 - y1;
		double length = Math.sqrt(dx * dx + dy * dy);
		int nSegments = (int) (length / 12.0);
		double ix = dx / nSegments;
		double iy = dy / nSegments;
		double cx = x1;
		double cy = y1;
		// The end point is left out; it becomes the first point of the next step.
		for (int q = 0; q < nSegments; q++) {
			segments.add(new Tutorial((int) (cx + 0.5),
					(int) (cy + 0.5)));
			cx += ix;
			cy += iy;
		}
	}
}
