package com.fenletec.build;

import com.fenletec.data.BuildingTypes;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Color;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.Utils;
import com.fenletec.ui.MiniMap;
import com.fenletec.ui.TextPanel;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.LabelSlot;
import com.fenletec.world.building.MapGenerator;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.RoomPlan;
import com.fenletec.world.building.SquadBadge;
import com.fenletec.world.building.Textures;

import org.lwjgl.opengl.GL11;

/**
 * The city map: its per-tile grids, the placement and walking rules read from them, and the
 * isometric view onto it (scroll, zoom, minimap). A tile (x, y) is 72 world units square; its
 * centre (x * 72 + 36, y * 72 + 36) projects to the screen at ((px - py + originX) / 2,
 * (px + py) / 4), so the whole map spans tileWidth by tileHeight pixels at scale 1.
 */
public final class Diplomacy {
	// Grids, all indexed [x][y] and sized mapSize by mapSize
	public static int mapSize;
	/** Ground codes as MapGenerator writes them: 0..11 and 24..25 water, 12..23 shore, 26..31 land. */
	public static int[][] tileTypes;
	/** TileType ids on top of the ground, -1 for none. */
	public static byte[][] overlays;
	/** Per-overlay state: icon, stage or amount. */
	public static byte[][] overlayData;
	/** Random 0..99 per tile, picks sprite variants. */
	public static byte[][] tileSeeds;
	/**
	 * -1 for none; otherwise an edge frame 0..14, drawn by drawGround.
	 */
	public static byte[][] edgeVariants;
	/**
	 * -1 for none; otherwise a corner 0..11, drawn after the edge frames.
	 */
	public static byte[][] cornerVariants;
	/** Treasure code 0..5 (see TreasureScreen), -1 for none. */
	public static byte[][] treasures;
	/** Preview marks: 1 or 2 an invalid tile, 3 a valid one, 0 none. */
	public static byte[][] markers;
	/** Slots of the persons standing on the tile, -1 for a free entry. */
	public static int[][][] occupants;
	/** Slot of the building covering the tile, -1 for none. */
	public static int[][] occupancy;
	public static int[][] deathMarks;
	public static int[][] deathMarkExpiry;
	public static int[][] plantedTick;
	public static int[][] buildingHp;
	/** Appeal of the tile, -10..10. */
	public static int[][] valueMap;
	public static boolean[][] fertilized;

	// View
	public static int scrollX;
	public static int scrollY;
	/**
	 * zoomLevel stays within ZOOM_MIN..ZOOM_MAX, and getScale turns it into a factor.
	 */
	public static int zoomLevel;
	/** Horizontal shift of the isometric projection: mapSize * 72. */
	public static int originX;
	/** Width and height of the whole map on screen at scale 1. */
	public static int tileWidth;
	public static int tileHeight;
	public static MiniMap minimap;

	private static final int ZOOM_MIN = -100;
	private static final int ZOOM_MAX = 100;
	/**
	 * Each tile has 40 person entries. The scans read all 40 and skip the -1 ones.
	 */
	private static final int MAX_OCCUPANTS = 40;
	private static final int WALL_HEIGHT = 24;
	private static final Color buildingColor = Color.fromFloats(0.55F, 0.4F, 0.25F, 1.0F);
	private static final Color gridColor = Color.fromFloats(0.0F, 0.0F, 0.0F, 0.25F);

	private Diplomacy() {
	}

	/* =========================
	   Life cycle
	   ========================= */

	/**
	 * Builds a new map of RoomPlan.widths[sizeIndex] tiles a side; MapGenerator is run again until
	 * its layout validates. Tutorial maps are generated in grid mode.
	 */
	public static void setupMap(RoomPlan plan, boolean dense, int sizeIndex, boolean tutorial, int startRegion) {
		// The terrain sheets are loaded before generation; load does the same from the saved
		// region.
		Textures.loadTerrain(startRegion);
		// allocate runs on every attempt, so a failed layout leaves nothing behind in the grids.
		do {
			allocate(RoomPlan.widths[sizeIndex]);
		} while (!MapGenerator.generate(plan, dense, tutorial, startRegion));
		centerView();
	}

	private static void allocate(int size) {
		mapSize = size;
		// originX and tileWidth are both mapSize * 72 and tileHeight is half that, so 64 tiles
		// give 4608 by 2304.
		originX = size * 72;
		tileWidth = size * 72;
		tileHeight = size * 36;
		tileTypes = new int[size][size];
		overlays = new byte[size][size];
		overlayData = new byte[size][size];
		tileSeeds = new byte[size][size];
		edgeVariants = new byte[size][size];
		cornerVariants = new byte[size][size];
		treasures = new byte[size][size];
		markers = new byte[size][size];
		occupants = new int[size][size][MAX_OCCUPANTS];
		occupancy = new int[size][size];
		deathMarks = new int[size][size];
		deathMarkExpiry = new int[size][size];
		plantedTick = new int[size][size];
		buildingHp = new int[size][size];
		valueMap = new int[size][size];
		fertilized = new boolean[size][size];
		// In the grids set below, -1 marks none; the other grids start at 0.
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				overlays[x][y] = -1;
				edgeVariants[x][y] = -1;
				cornerVariants[x][y] = -1;
				treasures[x][y] = -1;
				occupancy[x][y] = -1;
				deathMarks[x][y] = -1;
				tileSeeds[x][y] = (byte) Utils.randomInRange(0, 99);
				for (int i = 0; i < MAX_OCCUPANTS; i++) {
					occupants[x][y][i] = -1;
				}
			}
		}
		// The old minimap is released before a new one replaces it.
		if (minimap != null) {
			minimap.release();
		}
		minimap = new MiniMap(size, 0, 0, tileWidth, tileHeight);
		ColorMap.initGrid(size, size);
	}

	/**
	 * The region is written first so load can pick the terrain sheets before anything is drawn.
	 */
	public static void save(ByteStream data, int regionId) {
		data.writeInt(regionId);
		data.writeInt(mapSize);
		data.writeIntArrays(tileTypes, mapSize, mapSize);
		data.writeByteArrays(overlays, mapSize, mapSize);
		data.writeByteArrays(overlayData, mapSize, mapSize);
		data.writeByteArrays(tileSeeds, mapSize, mapSize);
		data.writeByteArrays(edgeVariants, mapSize, mapSize);
		data.writeByteArrays(cornerVariants, mapSize, mapSize);
		data.writeByteArrays(treasures, mapSize, mapSize);
		data.writeByteArrays(markers, mapSize, mapSize);
		data.writeIntCube(occupants, mapSize, mapSize, MAX_OCCUPANTS);
		data.writeIntArrays(occupancy, mapSize, mapSize);
		data.writeIntArrays(deathMarks, mapSize, mapSize);
		data.writeIntArrays(deathMarkExpiry, mapSize, mapSize);
		data.writeIntArrays(plantedTick, mapSize, mapSize);
		data.writeIntArrays(buildingHp, mapSize, mapSize);
		data.writeIntArrays(valueMap, mapSize, mapSize);
		// fertilized is written one boolean per tile, with x outer and y inner; load reads it the
		// same way.
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				data.writeBoolean(fertilized[x][y]);
			}
		}
	}

	/**
	 * Reads back what save wrote, in the same order. Every save so far has this layout, so the
	 * version is not consulted.
	 */
	public static void load(ByteStream data, int version) {
		Textures.loadTerrain(data.readInt());
		// allocate sizes every grid from the saved mapSize before anything is read into them. The
		// reads must follow save's order exactly.
		allocate(data.readInt());
		data.readIntArrays(tileTypes);
		data.readByteArrays(overlays);
		data.readByteArrays(overlayData);
		data.readByteArrays(tileSeeds);
		data.readByteArrays(edgeVariants);
		data.readByteArrays(cornerVariants);
		data.readByteArrays(treasures);
		data.readByteArrays(markers);
		data.readIntCube(occupants);
		data.readIntArrays(occupancy);
		data.readIntArrays(deathMarks);
		data.readIntArrays(deathMarkExpiry);
		data.readIntArrays(plantedTick);
		data.readIntArrays(buildingHp);
		data.readIntArrays(valueMap);
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				fertilized[x][y] = data.readBoolean();
			}
		}
		// The scroll is not saved, so a loaded map opens centred.
		centerView();
	}

	/**
	 * A second call does nothing, because minimap is then null.
	 */
	public static void dispose() {
		if (minimap != null) {
			minimap.release();
			minimap = null;
		}
	}

	/**
	 * Natural growth, run every 300 ticks: saplings grow on to the next stage, fruit trees bear in
	 * season, sown fields and grape and hop plots ripen, mushrooms regrow and beehives fill.
	 */
	public static void tick() {
		int now = CityState.getTick();
		// sapling stage -> next stage, each 16200 ticks
		byte[][] growth = {{TileType.sandTile, TileType.cropTile}, {TileType.cropTile, TileType.bushTile},
			{TileType.hedgeTile, TileType.shrubTile}, {TileType.shrubTile, TileType.plantTile},
			{TileType.appleTree, TileType.pearTree}, {TileType.pearTree, TileType.fruitTree},
			{TileType.mossTile, TileType.reedTile}, {TileType.reedTile, TileType.flowerBed}};
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				byte kind = overlays[x][y];
				if (kind == -1) {
					continue;
				}
				// setTile resets plantedTick, so after a stage change the age counts from that
				// change.
				int age = now - plantedTick[x][y];
				if (kind == TileType.treeTile) {
					// At 3600 ticks a month, a tree first bears after 21600 ticks, six months.
					// After that it switches between 1 and 2 with the season band.
					if (overlayData[x][y] == 0 && age >= 21600) {
						overlayData[x][y] = 1;
					} else if (overlayData[x][y] == 1 && GameTables.isBandFour(CityState.month)) {
						overlayData[x][y] = 2;
					} else if (overlayData[x][y] == 2 && !GameTables.isBandFour(CityState.month)) {
						overlayData[x][y] = 1;
					}
				} else if (kind == TileType.wheatTile) {
					// A wheat tile at 1 returns to 0 after 7200 ticks, two months.
					if (overlayData[x][y] == 1 && age >= 7200) {
						overlayData[x][y] = 0;
					}
				} else if (kind == TileType.hayBale || kind == TileType.tableTile || kind == TileType.pumpkinCrop) {
					// a sown field ripens a stage a month, from 1 to 5
					if (overlayData[x][y] >= 1 && overlayData[x][y] < 5) {
						// The stage is computed from age, not stepped: age 7300 gives 1 + 2 = 3. A
						// field at 0 or 5 is left alone.
						overlayData[x][y] = (byte) Math.min(5, 1 + age / 3600);
					}
				} else if (kind == TileType.chestTile || kind == TileType.cabinetTile) {
					// a grape or hop plot ripens a stage a month, from 0 to 3; a picked one (4) grows
					// again from the new year
					if (overlayData[x][y] < 3) {
						overlayData[x][y] = (byte) Math.min(3, age / 3600);
					} else if (overlayData[x][y] == 4 && CityState.month == 0) {
						// setTile resets the data to 0 and restarts plantedTick, so this fires
						// once in month 0 and the plot ripens again from then.
						setTile(kind, (byte) 0, x, y);
					}
				} else if (kind == TileType.fieldTile) {
					int period;
					// With no flowers near, the period is 0 and the beehive never fills.
					if (overlayData[x][y] == 0 && (period = growthPeriod(x, y)) > 0 && age >= period) {
						overlayData[x][y] = 1;
					}
				} else {
					for (int i = 0; i < growth.length; i++) {
						// Saplings advance after 16200 ticks, four and a half months; setTile
						// restarts the age for the next stage.
						if (kind == growth[i][0] && age >= 16200) {
							setTile(growth[i][1], (byte) 0, x, y);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Recomputes the appeal of every tile and redraws the minimap. A tile gains one point for each
	 * plant or tree overlay and loses one for each productive building within two tiles.
	 */
	public static void refresh() {
		// There are three passes: clear, add, then clamp. The clamp waits until every source has
		// been added.
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				valueMap[x][y] = 0;
			}
		}
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				int delta = 0;
				Building building;
				// Each footprint tile counts on its own, so before the clamp a productive 3 by 3
				// building takes 9 from the tile at its centre.
				if ((building = getBuildingAt(x, y)) != null) {
					if (BuildingTypes.hasProduction(building.buildingType)) {
						delta = -1;
					}
				} else if (overlays[x][y] != -1 && TileType.isFloor(overlays[x][y])) {
					delta = 1;
				}
				if (delta != 0) {
					// This is the 5 by 5 square around the source, clipped at the map edge.
					for (int i = Utils.max(0, x - 2); i <= Utils.min(mapSize - 1, x + 2); i++) {
						for (int j = Utils.max(0, y - 2); j <= Utils.min(mapSize - 1, y + 2); j++) {
							valueMap[i][j] += delta;
						}
					}
				}
				refreshTile(x, y);
			}
		}
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				valueMap[x][y] = Math.max(-10, Math.min(10, valueMap[x][y]));
			}
		}
	}

	/**
	 * Updates the minimap pixel of one tile: a building, else the overlay colour, else the ground.
	 */
	public static void refreshTile(int x, int y) {
		// The call also does nothing after dispose has dropped the minimap.
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize || minimap == null) {
			return;
		}
		Color color = null;
		if (occupancy[x][y] >= 0) {
			color = buildingColor;
		} else if (overlays[x][y] != -1) {
			color = TileType.getColor(overlays[x][y]);
		}
		// Ground is the fallback when there is no building and no overlay with a colour.
		if (color == null) {
			color = TileMap.getTile(tileTypes[x][y]);
		}
		minimap.setPixel(x, y, color);
	}

	/** Clears the preview marks. */
	public static void refreshTiles() {
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				markers[x][y] = 0;
			}
		}
	}

	/** Re-fits the scroll to the current display size. */
	public static void refreshView() {
		setScroll(scrollX, scrollY);
	}

	/**
	 * At scale 1, a map 2304 pixels high on a 720-high screen gives scrollY 792.
	 */
	private static void centerView() {
		double scale = getScale();
		setScroll((int) ((tileWidth * scale - GameDisplay.virtualWidth) / 2),
			(int) ((tileHeight * scale - GameDisplay.virtualHeight) / 2));
	}

	/**
	 * The generated ground must leave land for the city: at least a quarter of the tiles, with the
	 * map centre on land.
	 */
	public static boolean validateLayout() {
		int land = 0;
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				if (!TileMap.isWaterTile(tileTypes[x][y])) {
					land++;
				}
			}
		}
		// On a 64-tile map, at least 1024 of the 4096 tiles must be land.
		return land * 4 >= mapSize * mapSize && !TileMap.isWaterTile(tileTypes[mapSize / 2][mapSize / 2]);
	}

	/* =========================
	   Tile changes
	   ========================= */

	/**
	 * Puts an overlay on the tile and restarts its state: growth counts from now, fertilizer is
	 * used up and a wall gets its full hit points.
	 */
	public static void setTile(byte kind, byte data, int x, int y) {
		overlays[x][y] = kind;
		overlayData[x][y] = data;
		plantedTick[x][y] = CityState.getTick();
		fertilized[x][y] = false;
		// Every overlay gets its price as hit points. Clearing (kind -1) gives 0, which hitTile
		// reads as nothing to hit.
		buildingHp[x][y] = kind == -1 ? 0 : TileType.getPrice(kind);
		refreshTile(x, y);
	}

	public static void setSlot(int x, int y, int slot) {
		occupancy[x][y] = slot;
		refreshTile(x, y);
	}

	public static int tileIndex(int x, int y) {
		// This is unique for tiles on the map: (2, 5) on a 64-tile map gives 133.
		return x * mapSize + y;
	}

	public static int countTiles(byte kind) {
		int count = 0;
		for (int x = 0; x < mapSize; x++) {
			for (int y = 0; y < mapSize; y++) {
				if (overlays[x][y] == kind) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Ticks a beehive needs to fill, shorter with more flower beds within four tiles; 0 when there
	 * are none.
	 */
	public static int growthPeriod(int x, int y) {
		int flowers = 0;
		for (int i = Utils.max(0, x - 4); i <= Utils.min(mapSize - 1, x + 4); i++) {
			for (int j = Utils.max(0, y - 4); j <= Utils.min(mapSize - 1, y + 4); j++) {
				if (overlays[i][j] == TileType.flowerBed || overlays[i][j] == TileType.flowerBedBlooming) {
					flowers++;
				}
			}
		}
		// Four flower beds give 10800 ticks, and 12 or more give the floor of 3600. The 9 by 9
		// square is clipped at the map edge.
		return flowers == 0 ? 0 : Utils.max(3600, 43200 / flowers);
	}

	/** The appeal tooltip of the tile. */
	public static TextPanel panelAt(int x, int y) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return null;
		}
		// The index 0..20 relies on refresh clamping the appeal to -10..10.
		return GameTables.appealButtons2[valueMap[x][y] + 10];
	}

	/* =========================
	   Combat on tiles
	   ========================= */

	/** Hits every person of the other side in the rectangle. */
	public static void damageArea(Person shooter, Building source, int x0, int y0, int x1, int y1) {
		// The side is the shooter's kind, else the source building's. With neither it is the
		// friendly side, so only enemies are hit.
		boolean enemySide = shooter != null ? UnitType.isEnemy(shooter.kind)
			: source != null && BuildingTypes.isEnemyBuilding(source.buildingType);
		// The rectangle is inclusive and clipped to the map.
		for (int x = Utils.max(0, x0); x <= Utils.min(mapSize - 1, x1); x++) {
			for (int y = Utils.max(0, y0); y <= Utils.min(mapSize - 1, y1); y++) {
				for (int i = 0; i < MAX_OCCUPANTS; i++) {
					Person person;
					if ((person = personAt(x, y, i)) != null && person != shooter
						&& person.isAlive() && UnitType.isEnemy(person.kind) != enemySide) {
						person.hit(shooter, source);
					}
				}
			}
		}
	}

	/**
	 * A shot or blow landing on a tile wears down the building or the wall standing there; a wall
	 * at 0 hit points is gone.
	 */
	public static void hitTile(Person shooter, int x, int y, Building source) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return;
		}
		// Every hit does at least 1 damage, and exactly 1 without a shooter.
		int damage = shooter != null ? Utils.max(1, UnitType.getAttackPower(shooter.kind)) : 1;
		Building building = getBuildingAt(x, y);
		if (building != null) {
			// a building's hit points are its category; with none left it falls on its next tick
			// (the delayTicks countdown of Building.reset)
			if (building.category > 0 && (building.category -= damage) <= 0) {
				// The category is floored at 0 and the countdown cleared. A category already at 0
				// takes no more damage.
				building.category = 0;
				building.delayTicks = 0;
			}
			// A building takes the whole hit; the tile's hit points under it are untouched.
			return;
		}
		if (buildingHp[x][y] <= 0) {
			return;
		}
		// At 0 the overlay is cleared through setTile, which also resets the tile's growth state.
		if ((buildingHp[x][y] -= damage) <= 0) {
			setTile((byte) -1, (byte) 0, x, y);
		}
	}

	public static void attackTile(Person attacker, int x, int y, Building source) {
		hitTile(attacker, x, y, source);
	}

	/* =========================
	   Lookups
	   ========================= */

	public static Building getBuildingAt(int x, int y) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return null;
		}
		// Building slots resolve through CityState; off-map tiles return null before any array is
		// indexed.
		return occupancy[x][y] < 0 ? null : CityState.getBuilding(occupancy[x][y]);
	}

	public static Building buildingAt(int x, int y) {
		return getBuildingAt(x, y);
	}

	public static Building getObjectAt(int x, int y) {
		return getBuildingAt(x, y);
	}

	public static Building getOccupantAt(int x, int y) {
		return getBuildingAt(x, y);
	}

	/**
	 * The building whose corner is at (x, y), lined up on the axis asked for: a neighbouring
	 * segment of a row (vertical false, same minY) or of a column (vertical true, same minX).
	 */
	public static Building getBuildingAt(int x, int y, boolean vertical) {
		Building building;
		if ((building = getBuildingAt(x, y)) != null && (vertical ? building.minX == x : building.minY == y)) {
			return building;
		}
		return null;
	}

	public static boolean hasSegmentAt(int x, int y, boolean vertical) {
		Building building;
		return (building = getBuildingAt(x, y, vertical)) != null && building.buildingType == BuildingTypes.WALL_SEGMENT;
	}

	/** A road covers the tile; with builtOnly it must also be finished. */
	public static boolean isPaved(int x, int y, boolean builtOnly) {
		Building building;
		return (building = getBuildingAt(x, y)) != null && BuildingTypes.hasRoads(building.buildingType)
			&& (!builtOnly || building.built);
	}

	public static boolean isPathAt(int x, int y, boolean builtOnly) {
		return isPaved(x, y, builtOnly);
	}

	private static Person personAt(int x, int y, int i) {
		return occupants[x][y][i] < 0 ? null : CityState.getTroop(occupants[x][y][i]);
	}

	/** A living person of the given side on the tile. */
	public static Person getPersonAt(int x, int y, boolean enemy) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return null;
		}
		for (int i = 0; i < MAX_OCCUPANTS; i++) {
			Person person;
			if ((person = personAt(x, y, i)) != null && person.isAlive() && UnitType.isEnemy(person.kind) == enemy) {
				return person;
			}
		}
		return null;
	}

	/**
	 * The person drawn under the mouse, searched on the tile under it and its neighbours.
	 */
	public static Person findPersonAt(int mouseX, int mouseY, int tileX, int tileY) {
		double scale = getScale();
		int mx = (int) (mouseX / scale + 0.5);
		int my = (int) (mouseY / scale + 0.5);
		for (int x = Utils.max(0, tileX - 1); x <= Utils.min(mapSize - 1, tileX + 1); x++) {
			for (int y = Utils.max(0, tileY - 1); y <= Utils.min(mapSize - 1, tileY + 1); y++) {
				// The hit box runs 24 pixels to either side and from 60 above screenY to 12 below
				// it. Only persons drawn this frame (onScreen) count.
				for (int i = 0; i < MAX_OCCUPANTS; i++) {
					Person person;
					if ((person = personAt(x, y, i)) != null && person.onScreen
						&& Math.abs(mx - person.screenX) <= 24 && my >= person.screenY - 60 && my <= person.screenY + 12) {
						return person;
					}
				}
			}
		}
		return null;
	}

	/** Whether anyone but the given person stands on the tile. */
	public static boolean isOccupied(int x, int y, Person except) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return false;
		}
		for (int i = 0; i < MAX_OCCUPANTS; i++) {
			int slot;
			// Free entries are -1. except is matched by slot, so a person never blocks itself.
			if ((slot = occupants[x][y][i]) != -1 && (except == null || slot != except.slot)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isOccupiedBy(int x, int y, Person except) {
		return isOccupied(x, y, except);
	}

	public static boolean isBlockedFor(int x, int y, Person except) {
		return isOccupied(x, y, except);
	}

	public static boolean isReserved(int x, int y) {
		return isOccupied(x, y, null);
	}

	/* =========================
	   Walking and placement
	   ========================= */

	/**
	 * Whether a walker may stand on the tile. home is the walker's own building, whose footprint
	 * it may enter. roadsOnly: only roads (and home) count. passAll: a flyer, only the map edge
	 * stops it. overObjects: blocking overlays (trees, rocks, crops) do not stop it. intoBuildings:
	 * any footprint is open. enemy: walls stop it.
	 */
	public static boolean canEnter(int x, int y, Building home, boolean roadsOnly, boolean passAll, boolean overObjects,
			boolean intoBuildings, boolean enemy) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return false;
		}
		// A flyer skips every check but the map edge.
		if (passAll) {
			return true;
		}
		Building building = getBuildingAt(x, y);
		boolean paved = isPaved(x, y, false);
		// roadsOnly settles the answer here, so water and overlays are not checked on roads or on
		// the home footprint.
		if (roadsOnly) {
			return paved || building != null && building == home;
		}
		// A road building is always open, and so is the own home, or any footprint with
		// intoBuildings. Water and blocking overlays still apply on them.
		if (building != null && building != home && !paved && !intoBuildings) {
			return false;
		}
		if (TileMap.isWaterTile(tileTypes[x][y])) {
			return false;
		}
		return overObjects || !TileType.isBlocking(overlays[x][y], enemy);
	}

	public static boolean isWalkable(int x, int y, Building home, boolean roadsOnly, boolean passAll, boolean overObjects,
			boolean intoBuildings, boolean enemy) {
		return canEnter(x, y, home, roadsOnly, passAll, overObjects, intoBuildings, enemy);
	}

	public static boolean isFree(int x, int y, Building home, boolean roadsOnly, boolean passAll, boolean overObjects,
			boolean intoBuildings, boolean enemy) {
		return canEnter(x, y, home, roadsOnly, passAll, overObjects, intoBuildings, enemy);
	}

	public static boolean isPlaceable(int x, int y, Building home, boolean roadsOnly, boolean passAll, boolean overObjects,
			boolean intoBuildings, boolean enemy) {
		return canEnter(x, y, home, roadsOnly, passAll, overObjects, intoBuildings, enemy);
	}

	/** A friendly walker may stand on the tile; with alone, nobody else may be there. */
	public static boolean isWalkable(int x, int y, boolean alone) {
		return canEnter(x, y, null, false, false, false, false, false) && (!alone || !isOccupied(x, y, null));
	}

	public static boolean isFree(int x, int y, boolean alone) {
		return isWalkable(x, y, alone);
	}

	/**
	 * Whether something may be put on the tile: no building there unless overBuildings, no
	 * overlay at all with emptyOnly, and water or land only when asked.
	 */
	public static boolean isBuildable(int x, int y, boolean emptyOnly, boolean waterOnly, boolean overBuildings, boolean landOnly) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize) {
			return false;
		}
		if (!overBuildings && occupancy[x][y] >= 0) {
			return false;
		}
		if (emptyOnly && overlays[x][y] != -1) {
			return false;
		}
		boolean water = TileMap.isWaterTile(tileTypes[x][y]);
		// With waterOnly and landOnly both false any ground passes; with both true nothing passes.
		return !(waterOnly && !water || landOnly && water);
	}

	public static boolean isOpenTile(int x, int y, boolean emptyOnly, boolean waterOnly, boolean overBuildings, boolean landOnly) {
		return isBuildable(x, y, emptyOnly, waterOnly, overBuildings, landOnly);
	}

	public static boolean isPlaceable(int x, int y, boolean emptyOnly, boolean waterOnly, boolean overBuildings, boolean landOnly) {
		return isBuildable(x, y, emptyOnly, waterOnly, overBuildings, landOnly);
	}

	/** As the other isFree: a walker with no home may stand on the tile. */
	public static boolean isFree(int x, int y, boolean roadsOnly, boolean passAll, boolean overObjects, boolean intoBuildings) {
		return canEnter(x, y, null, roadsOnly, passAll, overObjects, intoBuildings, false);
	}

	/**
	 * Elevation of a walker on the tile: walls stop only enemies, so the defenders walking on them
	 * are lifted to the wall top.
	 */
	public static int getHeight(int x, int y) {
		if (x < 0 || y < 0 || x >= mapSize || y >= mapSize || overlays[x][y] == -1) {
			return 0;
		}
		return TileType.isWater(overlays[x][y]) ? WALL_HEIGHT : 0;
	}

	/* =========================
	   View
	   ========================= */

	/** Screen pixels per world pixel: 2 to the power zoomLevel / 100. */
	public static double getScale() {
		// zoomLevel -100..100 gives a scale of 0.5 to 2; level 50 gives about 1.41.
		return Math.pow(2.0, zoomLevel / 100.0);
	}

	public static double getZoom() {
		return getScale();
	}

	public static double zoom() {
		return getScale();
	}

	public static double cellSize() {
		return getScale();
	}

	/** Zooms in for a positive amount and out for a negative one, by step levels. */
	public static void zoomBy(int amount, int step) {
		if (amount != 0) {
			// The old scale is taken before zoomLevel changes, because applyZoom needs it to find
			// the world point at the screen centre.
			double scale = getScale();
			zoomLevel = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoomLevel + (amount > 0 ? step : -step)));
			applyZoom(scale);
		}
	}

	/** Keeps the point at the screen centre in place after the scale changed from oldScale. */
	public static void applyZoom(double oldScale) {
		double scale = getScale();
		// This is the screen centre in world pixels at the old scale; it is projected back at the
		// new scale below.
		double centerX = (scrollX + GameDisplay.virtualWidth / 2) / oldScale;
		double centerY = (scrollY + GameDisplay.virtualHeight / 2) / oldScale;
		setScroll((int) (centerX * scale - GameDisplay.virtualWidth / 2 + 0.5), (int) (centerY * scale - GameDisplay.virtualHeight / 2 + 0.5));
	}

	/**
	 * Sets the scroll, kept inside the map; a map narrower than the screen is centred.
	 */
	public static void setScroll(int x, int y) {
		double scale = getScale();
		int width = (int) (tileWidth * scale);
		int height = (int) (tileHeight * scale);
		// A map narrower than the screen gets a negative scroll that centres it, and x is ignored.
		// A width of 1000 on a 1280-wide screen gives -140.
		if (GameDisplay.virtualWidth >= width) {
			scrollX = -(GameDisplay.virtualWidth - width) / 2;
		} else {
			// Otherwise the scroll stays between 0 and the part of the map that overhangs the
			// screen.
			scrollX = Math.max(0, Math.min(width - GameDisplay.virtualWidth, x));
		}
		if (GameDisplay.virtualHeight >= height) {
			scrollY = -(GameDisplay.virtualHeight - height) / 2;
		} else {
			scrollY = Math.max(0, Math.min(height - GameDisplay.virtualHeight, y));
		}
	}

	public static void setCenter(int x, int y) {
		setScroll(x, y);
	}

	/** Scrolls so the tile sits at the screen centre. */
	public static void releaseTile(int x, int y) {
		double scale = getScale();
		int px = x * 72 + 36;
		int py = y * 72 + 36;
		// The ints are halved and quartered before scaling. On a 64-tile map at scale 1, tile (0,
		// 0) lands at (2304, 18).
		setScroll((int) ((px - py + originX) / 2 * scale - GameDisplay.virtualWidth / 2),
			(int) ((px + py) / 4 * scale - GameDisplay.virtualHeight / 2));
	}

	/** The tile under a screen point; it may lie off the map. */
	public static Tutorial tileAt(int mouseX, int mouseY) {
		double scale = getScale();
		double worldX = (mouseX + scrollX) / scale;
		double worldY = (mouseY + scrollY) / scale;
		// inverse of the projection: px - py = 2 * worldX - originX, px + py = 4 * worldY
		double diff = 2.0 * worldX - originX;
		double sum = 4.0 * worldY;
		// floor is used rather than truncation, so points left of or above the map give negative
		// tiles instead of tile 0.
		return new Tutorial((int) Math.floor((sum + diff) / 2.0 / 72.0), (int) Math.floor((sum - diff) / 2.0 / 72.0));
	}

	public static boolean isOnScreen(int x, int y) {
		double scale = getScale();
		int px = x * 72 + 36;
		int py = y * 72 + 36;
		double sx = (px - py + originX) / 2 * scale - scrollX;
		double sy = (px + py) / 4 * scale - scrollY;
		// A margin of one tile on each side keeps partly visible tiles.
		return sx >= -72 * scale && sy >= -36 * scale && sx <= GameDisplay.virtualWidth + 72 * scale
			&& sy <= GameDisplay.virtualHeight + 36 * scale;
	}

	public static boolean isVisible(int x, int y) {
		return isOnScreen(x, y);
	}

	public static boolean isTileVisible(int x, int y) {
		return isOnScreen(x, y);
	}

	/** A sound's volume in percent: quieter as the view zooms out, never above the base. */
	public static int getVolume(double base) {
		// Base 80 gives 40 at scale 0.5; zooming in above scale 1 keeps 80.
		return (int) (base * Math.min(1.0, getScale()) + 0.5);
	}

	public static int scaledVolume(double base) {
		return getVolume(base);
	}

	public static int soundVolume(double base) {
		return getVolume(base);
	}

	public static int scaleVolume(double base) {
		return getVolume(base);
	}

	/* =========================
	   Drawing
	   ========================= */

	/**
	 * Draws the visible tiles: the ground first, then row by row the overlays, treasures, buildings and
	 * persons, so nearer rows cover farther ones. (mouseX, mouseY) is the tile under the cursor and
	 * the building covering (selectX, selectY) is drawn selected. Buildings of highlightType (or
	 * all, for -1) are tinted when highlight is set, preview marks tint buildings with showMarks,
	 * roads are marked with showRoads, and showGrid (CityState's show-problems flag) draws the grid
	 * and the buildings' problem labels.
	 */
	public static void render(int mouseX, int mouseY, boolean showRoads, boolean showGrid, boolean showNames,
			boolean highlight, boolean showMarks, int selectX, int selectY, int highlightType) {
		double scale = getScale();
		float viewX = (float) (scrollX / scale);
		float viewY = (float) (scrollY / scale);
		float viewRight = viewX + (float) (GameDisplay.virtualWidth / scale);
		float viewBottom = viewY + (float) (GameDisplay.virtualHeight / scale);
		int tick = CityState.getTick();
		// rows r = x + y; tall sprites reach up to about 400 pixels above their row
		int rowMin = Utils.max(0, (int) (viewY / 18) - 2);
		// Rows run from 0 to 2 * mapSize - 2; a 64-tile map has 127 of them.
		int rowMax = Utils.min(2 * mapSize - 2, (int) ((viewBottom + 400) / 18) + 1);
		Building selected = getBuildingAt(selectX, selectY);
		// the buildings drawn below take their badges and labels anew each frame
		LabelSlot.deactivateAll();
		// Badges and labels are collected during drawObjects and drawn by renderAll at the end,
		// above every tile.
		SquadBadge.deactivateAll();
		// Every pushScale needs the popScale at the end of render.
		Texture2.pushScale((float) scale);
		// There are two passes. Every visible ground tile is drawn first, then the objects row by
		// row, so a tall sprite from one row is never covered by ground drawn later.
		for (int pass = 0; pass < 2; pass++) {
			for (int row = rowMin; row <= rowMax; row++) {
				int top = row * 18;
				// These are the cells of row r with both coordinates on the map.
				for (int x = Utils.max(0, row - mapSize + 1); x <= Utils.min(mapSize - 1, row); x++) {
					int y = row - x;
					// This is the tile's left edge at scale 1: the centre (x - y) * 36 + originX /
					// 2, less half the 72-pixel width. Its top is row * 18, which is the centre
					// less 18.
					int left = (x - y) * 36 + originX / 2 - 36;
					// buildings reach up to three tiles to either side of the cell they are drawn from
					if (left + 288 < viewX || left - 216 > viewRight) {
						continue;
					}
					float drawX = left - viewX;
					float drawY = top - viewY;
					if (pass == 0) {
						// A ground tile is 36 pixels high, so it is drawn only when it overlaps
						// the view vertically.
						if (top + 36 >= viewY && top <= viewBottom) {
							drawGround(x, y, drawX, drawY, tick, showRoads, showGrid, x == mouseX && y == mouseY);
						}
					} else {
						drawObjects(x, y, drawX, drawY, tick, showGrid, highlight, showMarks, highlightType, selected);
					}
				}
			}
		}
		LabelSlot.renderAll();
		SquadBadge.renderAll();
		Texture2.popScale();
	}

	private static void drawGround(int x, int y, float drawX, float drawY, int tick, boolean showRoads, boolean showGrid, boolean cursor) {
		int ground = tileTypes[x][y];
		if (TileMap.isWaterTile(ground)) {
			// tileSeeds hold 0..99, so the sum is never negative and the frame stays in 0..7. The
			// seed offsets the animation of neighbouring tiles.
			Textures.waterFrames[(tick / 8 + tileSeeds[x][y]) % 8].drawSprite(0, drawX, drawY, false, 72, 36);
		}
		// the ground sheet holds the 32 codes six to a row
		Textures.terrainTiles.drawSprite(ground % 6, ground / 6, drawX, drawY);
		// edge variants 0..14 come first on the overlay sheet, then corner variants 0..11, nine to a row
		if (edgeVariants[x][y] >= 0) {
			Textures.terrainOverlays.drawSprite(edgeVariants[x][y] % 9, edgeVariants[x][y] / 9, drawX, drawY);
		}
		if (cornerVariants[x][y] >= 0) {
			// Corner frames follow the 15 edge frames: corner 0 is frame 15, at column 6 of row 1.
			int frame = 15 + cornerVariants[x][y];
			Textures.terrainOverlays.drawSprite(frame % 9, frame / 9, drawX, drawY);
		}
		boolean paved = isPaved(x, y, false);
		if (paved) {
			// TileType draws a road from its 16 frames, one for each set of paved neighbours
			int icon = (isPaved(x, y - 1, false) ? 1 : 0) | (isPaved(x + 1, y, false) ? 2 : 0) | (isPaved(x, y + 1, false) ? 4 : 0) | (isPaved(x - 1, y, false) ? 8 : 0);
			// The mask bits are 1 for y - 1, 2 for x + 1, 4 for y + 1 and 8 for x - 1. Paved
			// neighbours above and to the right give 3.
			TileType.drawTile(TileType.waterTile, (byte) icon, false, -1, tileSeeds[x][y], 0, 0, (int) drawX, (int) drawY, false, false, tick, CityState.month, 0, null);
		}
		if (markers[x][y] > 0 || showRoads && paved) {
			// Marks 0 (a road shown by showRoads) and 3 are tinted blue, and marks 1 and 2 red.
			// The colour is reset to white afterwards.
			GameDisplay.applyColor(markers[x][y] == 0 || markers[x][y] == 3 ? GameTables.blueFadedColor : GameTables.redFadedColor);
			Textures.selectionFrames[0].drawSprite(drawX, drawY + 36 - Textures.selectionFrames[0].tileHeight);
			GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		}
		if (showGrid) {
			// Each tile draws only its two upper edges; the lower edges come from its neighbours.
			Texture2.drawLine(gridColor, drawX + 36, drawY, drawX + 72, drawY + 18, 1.0F);
			Texture2.drawLine(gridColor, drawX + 36, drawY, drawX, drawY + 18, 1.0F);
		}
		if (cursor) {
			Textures.mapCursor.drawSprite(0, drawX, drawY);
		}
	}

	private static void drawObjects(int x, int y, float drawX, float drawY, int tick, boolean showNames, boolean highlight,
			boolean showMarks, int highlightType, Building selected) {
		byte kind;
		if ((kind = overlays[x][y]) != -1) {
			// Mark 3 tints the overlay blue, and any other mark red.
			TileType.drawTile(kind, overlayData[x][y], false, -1, tileSeeds[x][y], buildingHp[x][y],
				0, (int) drawX, (int) drawY, false, markers[x][y] > 0, tick,
				CityState.month, 0, markers[x][y] == 3 ? GameTables.blueColor : GameTables.redColor);
		}
		// a treasure's code 0..5 is its frame on the sheet, which stands centred on the tile
		if ((kind = treasures[x][y]) != -1) {
			Textures.treasureFrames.drawSprite(kind, drawX + 36 - Textures.treasureFrames.tileWidth / 2,
				drawY + 18 - Textures.treasureFrames.tileHeight / 2);
		}
		Building building;
		// a building is drawn once, from its cell on the anti-diagonal that has the least x
		if ((building = getBuildingAt(x, y)) != null && x == building.minX) {
			// A highlightType below 0 tints every building.
			boolean tinted = highlight && (highlightType < 0 || building.buildingType == highlightType);
			building.drawBuilding(x, y, (int) drawX, (int) drawY, tinted, showMarks, building == selected, showNames);
		}
		// Persons are drawn after the building on their cell, so they stay in front of it.
		for (int i = 0; i < MAX_OCCUPANTS; i++) {
			Person person;
			if ((person = personAt(x, y, i)) != null) {
				person.draw(0.0F, 0.0F, drawX, drawY, false, true);
			}
		}
	}
}
