package com.fenletec.world.building;

import com.fenletec.engine.Texture2;
import com.fenletec.ui.TextPanel;

// Rectangular map region
public final class MapRegion {

	public int id; // region id
	public int type; // region type
	public int level;
	public byte flags;
	public boolean solid;
	public int minX; // left bound in tiles
	public int minY; // top bound in tiles
	public int maxX; // right bound in tiles (exclusive)
	public int maxY; // bottom bound in tiles (exclusive)
	public TextPanel layer;
	public Texture2[] tiles;
	public int offsetX;
	public int offsetY;
	public boolean visible;

	// Return true if the region contains the specified point
	public final boolean contains(int x, int y) {
		if (x >= this.minX && y >= this.minY) {
			// If inside specified bounds
			if (x < this.maxX && y < this.maxY) {
				return true;
			}
		}
		return false;
	}
}
