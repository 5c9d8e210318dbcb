/*
 * Builds a complete game map into the shared arrays of Diplomacy from a RoomPlan, working at two
 * scales. generate first fills a coarse grid, one cell per 12 by 12 block of tiles, with kind
 * numbers: blocked cells, floor, and special kinds whose counts are scaled from the plan. It then
 * drops one weighted seed per coarse cell and gives every tile the kind of its nearest seed,
 * splits a blurred moisture field into two tile types, and shapes and ranks those with growRegion
 * and neighbour rules. If Diplomacy.validateLayout accepts the terrain, buildings, overlays, tile
 * variants and units are added through CityState, MapTimer and the helpers below. All working
 * state lives in static fields that generate sets before the helpers read them, so calls must not
 * overlap.
 */
package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.MapTimer;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.engine.Rect;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.Utils;

import java.util.ArrayList;

// Procedural map generation. Fills a coarse grid with terrain seeds, grows them
// into a weighted Voronoi map, smooths a moisture field into water and land
// bands, shapes the tile borders, then places buildings, overlays (trees,
// bushes, plants, ore patches) and units.
public final class MapGenerator {

    // Scratch state used while a map is being built.
    private static int mapSize;
    /**
     * Number of coarse cells; generate places exactly one seed per coarse cell, so this also sizes
     * cellX, cellY, cellType and cellWeight.
     */
    private static int cellCount;
    /**
     * Coarse grid indexed [x][y], mapSize cells per side, holding kind numbers: 0 marks a blocked
     * cell and 1, 12 and 13 are what isFloor treats as floor.
     */
    private static int[][] tiles;
    /**
     * Seed positions in full-map tile coordinates, each inside the 12 by 12 tile block of its own
     * coarse cell.
     */
    private static int[] cellX;
    private static int[] cellY;
    /**
     * Kind copied from the seed's coarse cell; a tile that picks this seed inherits it in biomes.
     */
    private static int[] cellType;
    /**
     * Multiplies the squared distance to the seed, so a seed with a smaller weight (range
     * 1000..2000) claims a larger area.
     */
    private static int[] cellWeight;
    /**
     * Seed kind per full-map tile. placeClusters and decorateCells read it after the terrain pass,
     * so generate must fill it before calling them.
     */
    private static int[][] biomes;
    /**
     * First holds the blurred moisture values that choose tile types. After validation it is
     * cleared to zero and reused by expandCellGroup, where a positive value marks a tile as
     * already claimed.
     */
    private static int[][] moisture;
    /**
     * Count of coarse cells still floor. Every conversion step lowers it, and later counts are
     * scaled from it, so each step sees fewer free cells than the one before.
     */
    private static int openCount;
    /**
     * Count of coarse cells of kind 0; it is subtracted from the blocking budget.
     */
    private static int blockedCount;
    /**
     * Breadth-first queue of expandCellGroup, with listCount as its tail. It is sized to one slot
     * per tile of the full map.
     */
    private static int[] listX;
    private static int[] listY;
    private static int listCount;
    // Parameters from the current room plan, cached for use by every helper below.
    private static RoomPlan settings;

    // Cluster size (in tiles) for each feature type, indexed by room-plan parameters.
    private static int[] patchSizesA = {0, 24, 72, 108};
    /**
     * These tables are indexed by settings.style, capacityB, capacityA and slotsA, so those fields
     * must lie in 0..3. Index 0 gives 0, which makes placeClusters place nothing for that kind.
     */
    private static int[] patchSizesB = {0, 24, 48, 72};
    private static int[] patchSizesC = {0, 12, 24, 48};
    private static int[] patchSizesD = {0, 12, 24, 48};

    // ---- Entry point ----
    public static boolean generate(RoomPlan plan, boolean dense, boolean gridMode, int biome) {
        // Seed a coarse grid of terrain kinds, turn it into a per-tile terrain map,
        // classify each tile, then place buildings, overlays and units.
        settings = plan;
        // Each coarse cell covers 12 by 12 tiles; a 240-tile map gives mapSize 20 and cellCount
        // 400. Integer division drops any remainder, so on a side not divisible by 12 the last
        // tiles have no seed of their own and take the kind of the nearest seed.
        mapSize = Diplomacy.mapSize / 12;
        cellCount = 1 * mapSize * mapSize;
        boolean useGrid = gridMode;
        boolean denseFlag = dense;
        // Reset explicitly because static fields keep the values of the previous call.
        openCount = 0;
        blockedCount = 0;
        tiles = new int[mapSize][mapSize];
        for (int x = 0; x < mapSize; x++) {
            for (int y = 0; y < mapSize; y++) {
                // Outside grid mode, a border cell becomes kind 0 when the plan flag for its side
                // is set: row 0 with openNorth, column 0 with openWest, the last row with
                // openSouth and the last column with openEast. In grid mode no cell is blocked
                // here.
                if (!useGrid && (x == 0 && settings.openNorth || y == 0 && settings.openWest || x == mapSize - 1 && settings.openSouth || y == mapSize - 1 && settings.openEast)) {
                    tiles[x][y] = 0;
                    blockedCount++;
                } else {
                    // A cell that is not blocked becomes kind 1 or 13 with a 1 in 6 chance (split
                    // evenly between the two), otherwise kind 12. All three are floor, so every
                    // such cell adds to openCount.
                    if (Utils.randomInRange(1, 6) == 1) {
                        if (Utils.randomInRange(0, 1) == 0) {
                            tiles[x][y] = 1;
                        } else {
                            tiles[x][y] = 13;
                        }
                    } else {
                        tiles[x][y] = 12;
                    }
                    openCount++;
                }
            }
        }
        if (!useGrid) {
            // Budget of floor cells to block. Example: 400 open cells, none blocked, variant 1
            // gives 400*3*10/100 = 120, halved to 60 when dense is false. Blocked border cells
            // count against it, so the budget can reach zero or below; then only the single seed
            // below is blocked.
            int budget = openCount * (settings.variant + 2) * 10 / 100 - blockedCount;
            if (!denseFlag) {
                budget /= 2;
            }
            int count;
            // One seed per 32 budget units, with a minimum of one: a budget of 60 gives 1 seed and
            // 120 gives 3. Each seed is a random floor cell set to 0 and uses one unit of the
            // budget.
            if ((count = budget / 32) <= 0) {
                count = 1;
            }
            while (count > 0) {
                int x = Utils.randomInRange(0, mapSize - 1);
                int y = Utils.randomInRange(0, mapSize - 1);
                if (isFloor(tiles[x][y])) {
                    tiles[x][y] = 0;
                    count--;
                    openCount--;
                    budget--;
                    blockedCount++;
                }
            }
            // The rest of the budget grows blocked areas. A random floor cell becomes 0 only when
            // a neighbour in one of the even directions of the GameTables tables is already 0, so
            // blocked cells form connected blobs around the seeds and blocked borders. Failed
            // draws are simply repeated.
            while (budget > 0) {
                int x = Utils.randomInRange(0, mapSize - 1);
                int y = Utils.randomInRange(0, mapSize - 1);
                int found = 0;
                if (isFloor(tiles[x][y])) {
                    for (int dir = 0; dir < 8; dir += 2) {
                        int nx = x + GameTables.neighborDx[dir];
                        int ny = y + GameTables.neighborDy[dir];
                        if (nx >= 0 && ny >= 0 && nx < mapSize && ny < mapSize && tiles[nx][ny] == 0) {
                            found = 1;
                            break;
                        }
                    }
                    if (found != 0) {
                        tiles[x][y] = 0;
                        openCount--;
                        budget--;
                        blockedCount++;
                    }
                }
            }
            // Runs 32 sweeps over interior cells. A floor cell with no floor neighbour in the even
            // directions is blocked, and its kind is rewritten at another spot, so lone floor
            // cells end up joined to larger floor areas.
            for (int pass = 0; pass < 32; pass++) {
                for (int x = 1; x < mapSize - 1; x++) {
                    for (int y = 1; y < mapSize - 1; y++) {
                        if (isFloor(tiles[x][y])) {
                            int hasFloorNeighbor = 0;
                            for (int dir = 0; dir < 8; dir += 2) {
                                int nx = x + GameTables.neighborDx[dir];
                                int ny = y + GameTables.neighborDy[dir];
                                if (isFloor(tiles[nx][ny])) {
                                    hasFloorNeighbor = 1;
                                    break;
                                }
                            }
                            if (hasFloorNeighbor == 0) {
                                // Move the isolated floor cell to another spot.
                                int backup = tiles[x][y];
                                tiles[x][y] = 0;
                                int spotX;
                                int spotY;
                                int touchesFloor;
                                // This loop keeps drawing until it finds a spot that is not floor
                                // and has an orthogonal floor neighbour; the floor kind is then
                                // written there, so the total of floor-kind cells is kept.
                                do {
                                    spotX = Utils.randomInRange(1, mapSize - 2);
                                    spotY = Utils.randomInRange(1, mapSize - 2);
                                    touchesFloor = 0;
                                    if (!isFloor(tiles[spotX][spotY])) {
                                        for (int dir = 0; dir < 8; dir += 2) {
                                            int nx = spotX + GameTables.neighborDx[dir];
                                            int ny = spotY + GameTables.neighborDy[dir];
                                            if (isFloor(tiles[nx][ny])) {
                                                touchesFloor = 1;
                                                break;
                                            }
                                        }
                                    }
                                } while (touchesFloor == 0);
                                tiles[spotX][spotY] = backup;
                            }
                        }
                    }
                }
            }
        }
        // Converts openCount/24 interior floor cells to each of kinds 2, 3, 4 and 5 in turn. Each
        // call lowers openCount, so 340 open cells give 14 cells of kind 2, then 326/24 = 13 of
        // kind 3, 13 of kind 4 and 300/24 = 12 of kind 5.
        scatterTiles(2);
        scatterTiles(3);
        scatterTiles(4);
        scatterTiles(5);
        int extra = settings.slotsB;
        int biomeKind = biome;
        // The condition also reassigns extra to a cell count scaled by slotsB. For example, 280
        // open cells with slotsB 2 give 280*2*5/200 = 14. A slotsB of 0, or a count that rounds to
        // 0, skips this block and its fringe sweep.
        if (extra > 0 && (extra = openCount * extra * 5 / 200) > 0) {
            int roots;
            // Roots are the rounded square root of the count: 14 gives sqrt 3.74 + 0.5, truncated
            // to 4. These cells start the patches, and the rest of the count grows from them.
            if ((roots = (int) (Math.sqrt(extra) + 0.5)) <= 0) {
                roots = 1;
            }
            while (roots > 0 && extra > 0 && openCount > 0) {
                int x = Utils.randomInRange(0, mapSize - 1);
                int y = Utils.randomInRange(0, mapSize - 1);
                if (isFloor(tiles[x][y])) {
                    int roll;
                    // A root is kind 6 with a 3 in 10 chance. Otherwise it is split 7/2/1 among
                    // three kinds chosen by biome: biome 4 gives 18, 16, 20; biome 3 gives 22, 16,
                    // 18; biome 2 gives 20, 16, 22; any other biome gives 16, 18, 20.
                    if ((roll = Utils.randomInRange(1, 10)) <= 3) {
                        tiles[x][y] = 6;
                    } else {
                        int seed = Utils.randomInRange(1, 10);
                        if (biomeKind == 4) {
                            if (seed <= 7) {
                                tiles[x][y] = 18;
                            } else if (seed <= 9) {
                                tiles[x][y] = 16;
                            } else {
                                tiles[x][y] = 20;
                            }
                        } else if (biomeKind == 3) {
                            if (seed <= 7) {
                                tiles[x][y] = 22;
                            } else if (seed <= 9) {
                                tiles[x][y] = 16;
                            } else {
                                tiles[x][y] = 18;
                            }
                        } else if (biomeKind == 2) {
                            if (seed > 7) {
                                if (seed <= 9) {
                                    tiles[x][y] = 16;
                                } else {
                                    tiles[x][y] = 22;
                                }
                            } else {
                                tiles[x][y] = 20;
                            }
                        } else if (seed <= 7) {
                            tiles[x][y] = 16;
                        } else if (seed <= 9) {
                            tiles[x][y] = 18;
                        } else {
                            tiles[x][y] = 20;
                        }
                    }
                    // Each placed root uses up one root, one unit of extra and one open cell; a
                    // draw that lands on a non-floor cell is retried.
                    roots--;
                    extra--;
                    openCount--;
                }
            }
            // The remaining count grows next to placed cells. A random floor cell is converted
            // only if one of its eight neighbours holds 6, 16, 18, 20 or 22. The scan stops at the
            // first such neighbour, so a cell next to kind 6 sets all four flags and any other
            // match sets one.
            while (extra > 0 && openCount > 0) {
                int x = Utils.randomInRange(0, mapSize - 1);
                int y = Utils.randomInRange(0, mapSize - 1);
                int flag16 = 0;
                int flag18 = 0;
                int flag20 = 0;
                int flag22 = 0;
                if (isFloor(tiles[x][y])) {
                    for (int dir = 0; dir < 8; dir++) {
                        int nx = x + GameTables.neighborDx[dir];
                        int ny = y + GameTables.neighborDy[dir];
                        if (nx >= 0 && ny >= 0 && nx < mapSize && ny < mapSize) {
                            if (tiles[nx][ny] == 6) {
                                flag16 = 1;
                                flag18 = 1;
                                flag20 = 1;
                                flag22 = 1;
                                break;
                            }
                            if (tiles[nx][ny] == 16) {
                                flag16 = 1;
                                break;
                            }
                            if (tiles[nx][ny] == 18) {
                                flag18 = 1;
                                break;
                            }
                            if (tiles[nx][ny] == 20) {
                                flag20 = 1;
                                break;
                            }
                            if (tiles[nx][ny] == 22) {
                                flag22 = 1;
                                break;
                            }
                        }
                    }
                    int flagCount = 0;
                    if (flag16 != 0) {
                        flagCount++;
                    }
                    if (flag20 != 0) {
                        flagCount++;
                    }
                    if (flag22 != 0) {
                        flagCount++;
                    }
                    if (flag18 != 0) {
                        flagCount++;
                    }
                    if (flagCount > 0) {
                        if (flagCount > 0) {
                            tiles[x][y] = 6;
                        } else if (flag16 != 0) {
                            tiles[x][y] = 16;
                        } else if (flag20 != 0) {
                            tiles[x][y] = 20;
                        } else if (flag22 != 0) {
                            tiles[x][y] = 22;
                        } else if (flag18 != 0) {
                            tiles[x][y] = 18;
                        }
                        // Only converted cells use up extra and openCount; draws that find no
                        // matching neighbour are repeated.
                        extra--;
                        openCount--;
                    }
                }
            }
            // One sweep turns floor cells that touch one of the patch kinds in the even directions
            // into a fringe kind and removes them from openCount. The fringe values are not among
            // the kinds tested, so cells converted during the sweep start nothing new and the
            // fringe stays one cell wide.
            for (int x = 0; x < mapSize; x++) {
                for (int y = 0; y < mapSize; y++) {
                    if (isFloor(tiles[x][y])) {
                        int flag16 = 0;
                        int flag18 = 0;
                        int flag20 = 0;
                        int flag22 = 0;
                        for (int dir = 0; dir < 8; dir += 2) {
                            int nx = x + GameTables.neighborDx[dir];
                            int ny = y + GameTables.neighborDy[dir];
                            if (nx >= 0 && ny >= 0 && nx < mapSize && ny < mapSize) {
                                if (tiles[nx][ny] == 6) {
                                    flag16 = 1;
                                    flag18 = 1;
                                    flag20 = 1;
                                    flag22 = 1;
                                    break;
                                }
                                if (tiles[nx][ny] == 16) {
                                    flag16 = 1;
                                    break;
                                }
                                if (tiles[nx][ny] == 18) {
                                    flag18 = 1;
                                    break;
                                }
                                if (tiles[nx][ny] == 20) {
                                    flag20 = 1;
                                    break;
                                }
                                if (tiles[nx][ny] == 22) {
                                    flag22 = 1;
                                    break;
                                }
                            }
                        }
                        int flagCount = 0;
                        if (flag16 != 0) {
                            flagCount++;
                        }
                        if (flag20 != 0) {
                            flagCount++;
                        }
                        if (flag22 != 0) {
                            flagCount++;
                        }
                        if (flag18 != 0) {
                            flagCount++;
                        }
                        if (flagCount > 0) {
                            if (flagCount > 0) {
                                tiles[x][y] = 7;
                            } else if (flag16 != 0) {
                                tiles[x][y] = 17;
                            } else if (flag20 != 0) {
                                tiles[x][y] = 21;
                            } else if (flag22 != 0) {
                                tiles[x][y] = 23;
                            } else if (flag18 != 0) {
                                tiles[x][y] = 19;
                            }
                            openCount--;
                        }
                    }
                }
            }
        }
        if ((extra = settings.slotsC) > 0) {
            // The count scales with openCount and slotsC and shrinks with the full map side.
            // Example: 200 open cells, slotsC 2, side 240 gives 2000/480 = 4. Floor cells become
            // 10 and fringe kinds 17, 21 and 7 become 11; draws on other kinds are retried.
            int bridges = openCount * extra * 5 / (2 * Diplomacy.mapSize);
            while (bridges > 0 && openCount > 0) {
                int x = Utils.randomInRange(0, mapSize - 1);
                int y = Utils.randomInRange(0, mapSize - 1);
                if (isFloor(tiles[x][y])) {
                    tiles[x][y] = 10;
                    bridges--;
                    openCount--;
                } else if (tiles[x][y] == 17 || tiles[x][y] == 21 || tiles[x][y] == 7) {
                    tiles[x][y] = 11;
                    bridges--;
                    openCount--;
                }
            }
        }
        extra = settings.slotsD;
        // Uses the same formula with slotsD and needs no positive check, because a slotsD of 0
        // gives a count of 0. Floor cells become 14; fringe kinds 17, 19, 21, 23 and 7 become 15.
        int crops = openCount * extra * 5 / (2 * Diplomacy.mapSize);
        while (crops > 0 && openCount > 0) {
            int x = Utils.randomInRange(0, mapSize - 1);
            int y = Utils.randomInRange(0, mapSize - 1);
            if (isFloor(tiles[x][y])) {
                tiles[x][y] = 14;
                crops--;
                openCount--;
            } else if (tiles[x][y] == 17 || tiles[x][y] == 19 || tiles[x][y] == 21 || tiles[x][y] == 23 || tiles[x][y] == 7) {
                tiles[x][y] = 15;
                crops--;
                openCount--;
            }
        }
        int ruins = settings.slotsE;
        boolean useGridAgain = gridMode;
        // Grid mode places one cell in each block of a 3 by 3 split of the coarse grid, with up to
        // 100 draws per block; a block where every draw misses gets nothing. With mapSize 20, quad
        // is 6, so the blocks cover cells 0..17 and the last two rows and columns are never
        // chosen.
        if (useGridAgain) {
            int quad = mapSize / 3;
            for (int qx = 0; qx < 3; qx++) {
                for (int qy = 0; qy < 3; qy++) {
                    for (int tries = 0; tries < 100; tries++) {
                        int x = Utils.randomInRange(qx * quad, (qx + 1) * quad - 1);
                        int y = Utils.randomInRange(qy * quad, (qy + 1) * quad - 1);
                        if (isFloor(tiles[x][y])) {
                            tiles[x][y] = 24;
                            openCount--;
                            break;
                        }
                        if (tiles[x][y] == 19 || tiles[x][y] == 23 || tiles[x][y] == 7) {
                            tiles[x][y] = 25;
                            openCount--;
                            break;
                        }
                    }
                }
            }
        } else {
            // Without grid mode the count is scaled from slotsE like the counts above. Floor cells
            // become 24 and fringe kinds 19 or 7 become 25.
            crops = openCount * ruins * 5 / (2 * Diplomacy.mapSize);
            while (crops > 0 && openCount > 0) {
                int x = Utils.randomInRange(0, mapSize - 1);
                int y = Utils.randomInRange(0, mapSize - 1);
                if (isFloor(tiles[x][y])) {
                    tiles[x][y] = 24;
                    crops--;
                    openCount--;
                } else if (tiles[x][y] == 19 || tiles[x][y] == 7) {
                    tiles[x][y] = 25;
                    crops--;
                    openCount--;
                }
            }
        }
        // One seed per coarse cell, at a random tile inside that cell's 12 by 12 block and
        // carrying the cell's final kind. For example, coarse cell (2,3) seeds somewhere in tiles
        // x 24..35 and y 36..47.
        cellX = new int[cellCount];
        cellY = new int[cellCount];
        cellType = new int[cellCount];
        cellWeight = new int[cellCount];
        int index = 0;
        int lowX = 0;
        int highX = 11;
        for (int x = 0; x < mapSize; x++) {
            int lowY = 0;
            int highY = 11;
            for (int y = 0; y < mapSize; y++) {
                // This loop body runs exactly once per coarse cell, so seed index order matches
                // the x-then-y order of the coarse grid.
                for (int rep = 0; rep <= 0; rep++) {
                    cellX[index] = Utils.randomInRange(lowX, highX);
                    cellY[index] = Utils.randomInRange(lowY, highY);
                    cellType[index] = tiles[x][y];
                    cellWeight[index] = Utils.randomInRange(1000, 2000);
                    index++;
                }
                lowY += 12;
                highY += 12;
            }
            lowX += 12;
            highX += 12;
        }
        biomes = new int[Diplomacy.mapSize][Diplomacy.mapSize];
        moisture = new int[Diplomacy.mapSize][Diplomacy.mapSize];
        // Each tile takes the kind of the seed with the smallest weighted distance.
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                int bestDist = Integer.MAX_VALUE;
                int bestType = 1;
                for (int cell = 0; cell < cellCount; cell++) {
                    int dx = cellX[cell] - x;
                    int dy = cellY[cell] - y;
                    int dist;
                    // Squared distance scaled by the seed's weight; a tie keeps the earlier seed.
                    // The largest product, about 2*(side-1)^2*2000, stays inside int range only
                    // for map sides up to about 730 tiles.
                    if ((dist = (dx * dx + dy * dy) * cellWeight[cell]) < bestDist) {
                        bestType = cellType[cell];
                        bestDist = dist;
                    }
                }
                biomes[x][y] = bestType;
                // Kind 0 seeds give 1..10 and every other kind gives 91..100, so after blurring,
                // values near 50 lie where blocked and unblocked areas meet.
                if (bestType == 0) {
                    moisture[x][y] = Utils.randomInRange(1, 10);
                } else {
                    moisture[x][y] = Utils.randomInRange(91, 100);
                }
            }
        }
        // Eight in-place passes of a 3 by 3 weighted blur: the centre counts 4, even directions 2
        // and odd directions 1, for a total weight of 16 inside the map and less at the edges.
        // Updated values feed later tiles in the same pass. Example: centre 95 with all neighbours
        // at 5 gives (380 + 40 + 20)/16 = 27.
        for (int pass = 0; pass < 8; pass++) {
            for (int x = 0; x < Diplomacy.mapSize; x++) {
                for (int y = 0; y < Diplomacy.mapSize; y++) {
                    int sum = moisture[x][y] << 2;
                    int weight = 4;
                    for (int dir = 0; dir < 8; dir++) {
                        int nx = x + GameTables.neighborDx[dir];
                        int ny = y + GameTables.neighborDy[dir];
                        if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize) {
                            if (dir % 2 == 0) {
                                weight += 2;
                                sum += moisture[nx][ny] << 1;
                            } else {
                                weight++;
                                sum += moisture[nx][ny];
                            }
                        }
                    }
                    int avg = sum / weight;
                    moisture[x][y] = avg;
                }
            }
        }
        // The blurred field is split at 50: values of 50 or below become 25, higher values become
        // 26.
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                if (moisture[x][y] <= 50) {
                    Diplomacy.tileTypes[x][y] = 25;
                } else {
                    Diplomacy.tileTypes[x][y] = 26;
                }
            }
        }
        // growRegion turns the borders of the 25 areas into 12..23 and reverts cells that fit no
        // border shape to 26. The renumbering that follows frees 25 and 26 for the next call:
        // remaining interiors become 24 and everything else 27.
        growRegion(25, 26, 12);
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                if (Diplomacy.tileTypes[x][y] == 25) {
                    Diplomacy.tileTypes[x][y] = 24;
                } else if (Diplomacy.tileTypes[x][y] == 26) {
                    Diplomacy.tileTypes[x][y] = 27;
                }
            }
        }
        // The second call works on the 24 interiors with base 0. Tiles 12..23 do not match, so it
        // draws a second border of 0..11 inside the first, and cells that fit no shape fall back
        // to 25.
        growRegion(24, 25, 0);
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                int biomeAt;
                // Tiles of type 27 whose seed kind is in the first list become 28, and those whose
                // kind is also in the second list (the same list without 12) go on to 29. Kind 12
                // therefore ends at 28, kinds 6, 7, 10, 11, 13..25 end at 29, and the kinds not
                // listed keep 27.
                if (((biomeAt = biomes[x][y]) == 6 || biomeAt == 7 || biomeAt == 16 || biomeAt == 17 || biomeAt == 18 || biomeAt == 19 || biomeAt == 20 || biomeAt == 21 || biomeAt == 22 || biomeAt == 23 || biomeAt == 10 || biomeAt == 11 || biomeAt == 12 || biomeAt == 13 || biomeAt == 14 || biomeAt == 15 || biomeAt == 24 || biomeAt == 25) && Diplomacy.tileTypes[x][y] == 27) {
                    Diplomacy.tileTypes[x][y] = 28;
                }
            }
        }
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                int biomeAt;
                if (((biomeAt = biomes[x][y]) == 6 || biomeAt == 7 || biomeAt == 16 || biomeAt == 17 || biomeAt == 18 || biomeAt == 19 || biomeAt == 20 || biomeAt == 21 || biomeAt == 22 || biomeAt == 23 || biomeAt == 10 || biomeAt == 11 || biomeAt == 13 || biomeAt == 14 || biomeAt == 15 || biomeAt == 24 || biomeAt == 25) && Diplomacy.tileTypes[x][y] == 28) {
                    Diplomacy.tileTypes[x][y] = 29;
                }
            }
        }
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                int mval = moisture[x][y];
                if (Diplomacy.tileTypes[x][y] == 27) {
                    // Reads the blurred values, which are still intact here: a 27 tile with
                    // moisture exactly 1 becomes 30 and one with exactly 2 becomes 31.
                    if (mval == 1) {
                        Diplomacy.tileTypes[x][y] = 30;
                    } else if (mval == 2) {
                        Diplomacy.tileTypes[x][y] = 31;
                    }
                }
            }
        }
        // Only interior tiles are visited, so the 3 by 3 offsets below stay inside the arrays.
        // Each 27, 28 or 29 tile has a 1 in 64 chance to repaint 1..6 random cells of its 3 by 3
        // area, itself included and repeats allowed, with one randomly chosen type from 27..29.
        // Cells of other types are left alone.
        for (int x = 1; x < Diplomacy.mapSize - 1; x++) {
            for (int y = 1; y < Diplomacy.mapSize - 1; y++) {
                int cur;
                if (((cur = Diplomacy.tileTypes[x][y]) == 27 || cur == 28 || cur == 29) && Utils.randomInRange(1, 64) == 1) {
                    int seed;
                    int type;
                    if ((seed = Utils.randomInRange(0, 2)) == 0) {
                        type = 27;
                    } else if (seed == 1) {
                        type = 28;
                    } else {
                        type = 29;
                    }
                    int spread = Utils.randomInRange(1, 6);
                    for (int k = 0; k < spread; k++) {
                        int nx = x + Utils.randomInRange(0, 2) - 1;
                        int ny = y + Utils.randomInRange(0, 2) - 1;
                        int t;
                        if ((t = Diplomacy.tileTypes[nx][ny]) == 27 || t == 28 || t == 29) {
                            Diplomacy.tileTypes[nx][ny] = type;
                        }
                    }
                }
            }
        }
        // Any tile in 12..23 lowers every tile above 26 in its 3 by 3 area to 26. The next sweep
        // has each 26 lower tiles above 27 around it to 27; because it writes 27 rather than 26,
        // it does not cascade. The result is a ring of 26 and then a ring of 27 between a border
        // and any tile of 28 or above.
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                int shifted;
                if ((shifted = Diplomacy.tileTypes[x][y] - 12) >= 0 && shifted < 12) {
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        for (int ny = y - 1; ny <= y + 1; ny++) {
                            if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize && Diplomacy.tileTypes[nx][ny] > 26) {
                                Diplomacy.tileTypes[nx][ny] = 26;
                            }
                        }
                    }
                }
            }
        }
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                int cur;
                if ((cur = Diplomacy.tileTypes[x][y]) == 26) {
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        for (int ny = y - 1; ny <= y + 1; ny++) {
                            if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize && Diplomacy.tileTypes[nx][ny] > 27) {
                                Diplomacy.tileTypes[nx][ny] = 27;
                            }
                        }
                    }
                }
            }
        }
        // Diplomacy.tileTypes has already been overwritten when this check returns false, and
        // nothing below runs.
        if (!Diplomacy.validateLayout()) {
            return false;
        }
        int level = settings.level;
        int size = settings.size;
        boolean useGridLater = gridMode;
        // Cleared because expandCellGroup treats any positive value as a tile it has already
        // claimed.
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                moisture[x][y] = 0;
            }
        }
        listX = new int[Diplomacy.mapSize * Diplomacy.mapSize];
        listY = new int[Diplomacy.mapSize * Diplomacy.mapSize];
        // Grid mode places only one camp, with a claim budget of 600, margin 4 and value 1.
        // Otherwise a level of 0 or below places size buildings, each a coin toss between a camp
        // and an outpost (budget 60, margin 0, value 2). A level below 2 also adds a wall building
        // and the building cluster; a level of 2 or more adds none of these.
        if (useGridLater) {
            spawnStructures(1, BuildingTypes.campKind, 600, 4, 1);
        } else {
            if (level <= 0) {
                for (int i = 0; i < size; i++) {
                    if (Utils.randomInRange(0, 1) == 0) {
                        spawnStructures(1, BuildingTypes.campKind, 600, 4, 1);
                    } else {
                        spawnStructures(1, BuildingTypes.outpostKind, 60, 0, 2);
                    }
                }
            }
            if (level < 2) {
                spawnStructures(1, BuildingTypes.wallKind, 6, 0, 2);
                ArrayList<Rect> list = new ArrayList<>();
                // roomCount counts the plots added after the first, so a cluster holds 13..25
                // plots. spacing keeps the cluster centre a third of the map side away from
                // existing buildings.
                int roomCount = Utils.randomInRange(12, 24);
                int spacing = Diplomacy.mapSize / 3;
                // Retry until a full cluster of non-overlapping building plots fits.
                while (true) {
                    int roomsLeft = roomCount;
                    int footprint = BuildingTypes.sizeOf(BuildingTypes.firstKind);
                    int centerX;
                    int centerY;
                    // Centres are drawn until the footprint area is free and far enough from other
                    // buildings; there is no limit on the number of draws.
                    do {
                        centerX = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                        centerY = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                    } while (!isAreaFree(centerX, centerY, footprint) || CityState.buildings.nearestDistance(centerX, centerY, false) < spacing);
                    list.add(new Rect(centerX - footprint / 2, centerY - footprint / 2, centerX + footprint / 2, centerY + footprint / 2));
                    while (roomsLeft > 0) {
                        int found = 0;
                        // Each plot is searched in a square whose half-width widens from 5 to 25,
                        // with one draw per width. The candidate, padded by one tile on every
                        // side, must not overlap any accepted plot and its own area must be free.
                        for (int tries = 5; tries <= 25; tries++) {
                            int x = Utils.randomInRange(centerX - tries, centerX + tries);
                            int y = Utils.randomInRange(centerY - tries, centerY + tries);
                            int free = 1;
                            for (Rect room : list) {
                                if (Utils.rectsOverlap(room.left, room.top, room.right, room.bottom, x - footprint / 2 - 1, y - footprint / 2 - 1, x + footprint / 2 + 1, y + footprint / 2 + 1)) {
                                    free = 0;
                                    break;
                                }
                            }
                            if (free != 0 && isAreaFree(x, y, footprint)) {
                                list.add(new Rect(x - footprint / 2, y - footprint / 2, x + footprint / 2, y + footprint / 2));
                                roomsLeft--;
                                found = 1;
                                break;
                            }
                        }
                        // If one plot fails all 21 draws, the whole cluster is discarded and the
                        // outer loop starts again with a new centre and a fresh roomsLeft.
                        if (found == 0) {
                            list.clear();
                            break;
                        }
                    }
                    if (roomsLeft <= 0) {
                        ArrayList<Building> list1 = new ArrayList<>();
                        // Kinds are given in plot order: the first plot gets firstKind and the
                        // next ones firstKind+1 onward, wrapping to rangeStart after rangeEnd. The
                        // ground two tiles beyond each plot is claimed with value 2 and a budget
                        // of 72.
                        int nextId = BuildingTypes.firstKind;
                        for (Rect room : list) {
                            list1.add(CityState.placeBuilding(nextId, room.left + footprint / 2, room.top + footprint / 2, false));
                            nextId++;
                            if (nextId > BuildingTypes.rangeEnd) {
                                nextId = BuildingTypes.rangeStart;
                            }
                            expandCellGroup(room.left - 2, room.top - 2, room.right + 2, room.bottom + 2, 2, 72);
                        }
                        list.clear();
                        for (Building placed : list1) {
                            Building current;
                            // Buildings of firstKind are skipped; every other building gets three
                            // items on the ring two tiles outside it.
                            if ((current = placed).buildingType != BuildingTypes.firstKind) {
                                for (int i = 0; i < 3; i++) {
                                    // Pick a point on the ring two tiles outside the building.
                                    int edgeX;
                                    int edgeY;
                                    do {
                                        edgeX = Utils.randomInRange(current.minX - 2, current.maxX + 2);
                                        edgeY = Utils.randomInRange(current.minY - 2, current.maxY + 2);
                                    } while (edgeX != current.minX - 2 && edgeX != current.maxX + 2 && edgeY != current.minY - 2 && edgeY != current.maxY + 2);
                                    // One draw in 12 puts a hill overlay with data 0 on the point,
                                    // but only if the tile is buildable; the other draws try to
                                    // place a cliff wall there through placeIfFree.
                                    if (Utils.randomInRange(1, 12) == 1) {
                                        if (Diplomacy.isBuildable(edgeX, edgeY, true, false, false, true)) {
                                            Diplomacy.overlays[edgeX][edgeY] = TileType.hillTile;
                                            Diplomacy.overlayData[edgeX][edgeY] = 0;
                                        }
                                    } else {
                                        CityState.buildings.placeIfFree(TileType.cliffWall, edgeX, edgeY, true);
                                    }
                                }
                            }
                        }
                        for (Building placed : list1) {
                            Building current;
                            // A non-firstKind building without an adjacent route is linked to
                            // every other such building. hasAdjacentRoute is evaluated at each
                            // check, not once before the loops.
                            if ((current = placed).buildingType != BuildingTypes.firstKind && !current.hasAdjacentRoute()) {
                                for (Building other : list1) {
                                    if (current != other && other.buildingType != BuildingTypes.firstKind && !other.hasAdjacentRoute()) {
                                        CityState.buildings.linkBuildings(current, other);
                                    }
                                }
                            }
                        }
                        list1.clear();
                        // Adds one stockpile per 80 tiles of map side, for example 3 on a 240-tile
                        // map. Its budget of 0 means the ground around it is not claimed.
                        spawnStructures(Diplomacy.mapSize / 80, BuildingTypes.stockpileKind, 0, 0, 0);
                        break;
                    }
                }
            }
        }
        // The order matters: overlays from scatterFeatures, decorateCells and placeClusters come
        // first, because assignCellStates only fills tiles whose overlay is still -1.
        scatterFeatures(settings.slotsI);
        decorateCells(biome);
        placeClusters(2, TileType.stoneFloor, patchSizesA[settings.style]);
        placeClusters(3, TileType.darkStone, patchSizesB[settings.capacityB]);
        placeClusters(4, TileType.dirtPath, patchSizesC[settings.capacityA]);
        placeClusters(5, TileType.goldOre, patchSizesD[settings.slotsA]);
        assignCellStates();
        assignEdgeVariants();
        assignCornerVariants();
        // Each call spawns three times its plan count of raiders of one unit kind; scatterEntities
        // then schedules extent timer entries.
        spawnEntities(settings.slotsG, UnitType.catapult, 6, 1800);
        spawnEntities(settings.slotsF, UnitType.ballista, 6, 1800);
        spawnEntities(settings.slotsH, UnitType.trebuchet, 6, 1800);
        scatterEntities(settings.extent);
        return true;
    }

    // Places up to (count + 1)^2 overlay features on free water tiles, one per
    // region of a (count + 1) x (count + 1) grid.
    private static void scatterFeatures(int count) {
        // A count of zero or below places nothing.
        if (count <= 0) {
            return;
        }
        int grid;
        // The map is split into a grid of (count + 1) by (count + 1) regions. For example, count 2
        // on a 240-tile map gives 9 regions of 80 tiles per side.
        int cells = (grid = count + 1) * grid;
        double spacing = (double) Diplomacy.mapSize / grid;
        int waterTiles = 0;
        // Counting stops once cells qualifying tiles are found; setting x to the map side ends the
        // outer loop as well.
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                if (TileMap.isWaterTile(Diplomacy.tileTypes[x][y]) && Diplomacy.overlays[x][y] == -1) {
                    waterTiles++;
                    if (waterTiles >= cells) {
                        x = Diplomacy.mapSize;
                        break;
                    }
                }
            }
        }
        // remaining is capped by the number of qualifying tiles. Each round visits every region
        // with up to 500 draws and places at most one feature per region, and rounds repeat until
        // the capped count is placed.
        int remaining = Utils.min(waterTiles, cells);
        while (remaining > 0) {
            for (int gx = 0; gx < grid; gx++) {
                for (int gy = 0; gy < grid; gy++) {
                    int lowX = (int) (gx * spacing + 0.5);
                    int lowY = (int) (gy * spacing + 0.5);
                    // A region's high edge equals the next region's low edge, so neighbouring
                    // regions share a line, and the last region is clamped to the map. With
                    // spacing 80, region 1 spans 80..160.
                    int highX = Utils.min((int) (gx * spacing + spacing + 0.5), Diplomacy.mapSize - 1);
                    int highY = Utils.min((int) (gy * spacing + spacing + 0.5), Diplomacy.mapSize - 1);
                    for (int tries = 0; tries < 500; tries++) {
                        int x = Utils.randomInRange(lowX, highX);
                        int y = Utils.randomInRange(lowY, highY);
                        if (TileMap.isWaterTile(Diplomacy.tileTypes[x][y]) && Diplomacy.overlays[x][y] == -1) {
                            Diplomacy.overlays[x][y] = TileType.shelfTile;
                            Diplomacy.overlayData[x][y] = 0;
                            remaining--;
                            if (remaining <= 0) {
                                return;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns openCount/24 random interior floor cells of the coarse grid into the given kind,
     * lowering openCount for each one. Draws that miss floor are repeated, so this relies on
     * enough floor cells being left.
     */
    private static void scatterTiles(int tile) {
        int count = openCount / 24;
        while (count > 0 && openCount > 0) {
            int x = Utils.randomInRange(1, mapSize - 2);
            int y = Utils.randomInRange(1, mapSize - 2);
            if (isFloor(tiles[x][y])) {
                tiles[x][y] = tile;
                count--;
                openCount--;
            }
        }
    }

    // Places connected patches of an overlay on free land tiles of the given terrain kind.
    private static void placeClusters(int biomeId, byte kind, int spread) {
        // A spread of 0, which comes from index 0 of the patch tables, skips the kind entirely.
        if (spread > 0) {
            int candidates = 0;
            for (int x = 0; x < Diplomacy.mapSize; x++) {
                for (int y = 0; y < Diplomacy.mapSize; y++) {
                    if (biomes[x][y] == biomeId && Diplomacy.tileTypes[x][y] == 27 && Diplomacy.overlays[x][y] == -1) {
                        candidates++;
                    }
                }
            }
            // The minimum keeps the start-tile search below finite, because every placement uses
            // up one candidate. For example, a spread of 24 with only 10 candidates places 10
            // overlays.
            int remaining = Utils.min(candidates, spread);
            while (remaining > 0) {
                int x;
                int y;
                do {
                    x = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                    y = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                } while (biomes[x][y] != biomeId || Diplomacy.tileTypes[x][y] != 27 || Diplomacy.overlays[x][y] != -1);
                // Random walk: each step places the overlay with random data 0..7. If no neighbour
                // qualifies, the walk breaks and a new start tile is drawn; otherwise random
                // directions are tried until one qualifies, and the walk moves there.
                while (remaining > 0) {
                    Diplomacy.overlays[x][y] = kind;
                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 7);
                    remaining--;
                    int hasNeighbor = 0;
                    if (remaining > 0) {
                        for (int dir = 0; dir < 8; dir++) {
                            int nx = x + GameTables.neighborDx[dir];
                            int ny = y + GameTables.neighborDy[dir];
                            if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize && biomes[nx][ny] == biomeId && Diplomacy.tileTypes[nx][ny] == 27 && Diplomacy.overlays[nx][ny] == -1) {
                                hasNeighbor = 1;
                                break;
                            }
                        }
                    }
                    if (hasNeighbor == 0) {
                        break;
                    }
                    int nx;
                    int ny;
                    do {
                        hasNeighbor = 0;
                        int dir = Utils.randomInRange(0, 7);
                        nx = x + GameTables.neighborDx[dir];
                        ny = y + GameTables.neighborDy[dir];
                        if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize && biomes[nx][ny] == biomeId && Diplomacy.tileTypes[nx][ny] == 27 && Diplomacy.overlays[nx][ny] == -1) {
                            hasNeighbor = 1;
                        }
                    } while (hasNeighbor == 0);
                    x = nx;
                    y = ny;
                }
            }
        }
    }

    // Turns the border cells of a region into edge and corner tiles (base .. base + 11),
    // reverting cells that fit no shape to the fallback tile, until nothing changes.
    private static void growRegion(int tile, int fallback, int base) {
        int changed;
        do {
            changed = 0;
            for (int x = 0; x < Diplomacy.mapSize; x++) {
                for (int y = 0; y < Diplomacy.mapSize; y++) {
                    int cur;
                    // Border variants already set are processed again, so every rerun can
                    // reclassify borders written by an earlier scan.
                    if ((cur = Diplomacy.tileTypes[x][y]) == tile || cur >= base && cur < base + 12) {
                        // Each flag says whether the neighbour in that direction belongs to the
                        // region (the region tile or a border value); neighbours off the map count
                        // as members.
                        boolean nb0 = neighborMatches(x, y, 0, tile, base);
                        boolean nb1 = neighborMatches(x, y, 1, tile, base);
                        boolean nb2 = neighborMatches(x, y, 2, tile, base);
                        boolean nb3 = neighborMatches(x, y, 3, tile, base);
                        boolean nb4 = neighborMatches(x, y, 4, tile, base);
                        boolean nb5 = neighborMatches(x, y, 5, tile, base);
                        boolean nb6 = neighborMatches(x, y, 6, tile, base);
                        boolean nb7 = neighborMatches(x, y, 7, tile, base);
                        // A cell with all eight neighbours in the region is an interior cell and
                        // gets the plain region tile.
                        if (nb0 && nb1 && nb2 && nb3 && nb4 && nb5 && nb6 && nb7) {
                            Diplomacy.tileTypes[x][y] = tile;
                        } else {
                            int variant;
                            // Variants 0..3 have three directions in a row missing (0-1-2, 2-3-4,
                            // 4-5-6, 6-7-0). Variants 4..7 have one even direction missing (2, 4,
                            // 6, 0), with its odd neighbours unchecked. Variants 8..11 have only
                            // one odd direction missing (5, 7, 1, 3).
                            if (!nb0 && !nb1 && !nb2 && nb4 && nb5 && nb6) {
                                variant = 0;
                            } else if (nb0 && !nb2 && !nb3 && !nb4 && nb6 && nb7) {
                                variant = 1;
                            } else if (nb0 && nb1 && nb2 && !nb4 && !nb5 && !nb6) {
                                variant = 2;
                            } else if (!nb0 && nb2 && nb3 && nb4 && !nb6 && !nb7) {
                                variant = 3;
                            } else if (nb0 && !nb2 && nb4 && nb5 && nb6 && nb7) {
                                variant = 4;
                            } else if (nb0 && nb1 && nb2 && !nb4 && nb6 && nb7) {
                                variant = 5;
                            } else if (nb0 && nb1 && nb2 && nb3 && nb4 && !nb6) {
                                variant = 6;
                            } else if (!nb0 && nb2 && nb3 && nb4 && nb5 && nb6) {
                                variant = 7;
                            } else if (nb0 && nb1 && nb2 && nb3 && nb4 && !nb5 && nb6 && nb7) {
                                variant = 8;
                            } else if (nb0 && nb1 && nb2 && nb3 && nb4 && nb5 && nb6 && !nb7) {
                                variant = 9;
                            } else if (nb0 && !nb1 && nb2 && nb3 && nb4 && nb5 && nb6 && nb7) {
                                variant = 10;
                            } else {
                                // Only a cell missing direction 3 alone reaches variant 11; any
                                // other leftover pattern reverts the cell to the fallback.
                                if (!nb0 || !nb1 || !nb2 || nb3 || !nb4 || !nb5 || !nb6 || !nb7) {
                                    Diplomacy.tileTypes[x][y] = fallback;
                                    changed = 1;
                                    // Leaving both loops restarts the scan from the first row,
                                    // because a reverted cell no longer counts as a member and its
                                    // neighbours must be read again. The region only shrinks, so
                                    // the do-while ends after a scan with no reverts.
                                    break;
                                }
                                variant = 11;
                            }
                            Diplomacy.tileTypes[x][y] = variant + base;
                        }
                    }
                }
                if (changed != 0) {
                    break;
                }
            }
        } while (changed != 0);
    }

    /**
     * Gives tiles without a building an overlay, chosen from the tile type and the seed kind in
     * biomes. The current overlay is not checked, so an overlay placed earlier on the same tile,
     * such as a shelf from scatterFeatures, can be replaced.
     */
    private static void decorateCells(int biome) {
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                if (Diplomacy.buildingAt(x, y) == null) {
                    int biomeAt = biomes[x][y];
                    int tile;
                    if (TileMap.isWaterTile(tile = Diplomacy.tileTypes[x][y])) {
                        // A water tile has a 1 in 10 chance to be checked. It gets a door overlay
                        // with data 0..11 if any in-map tile within three tiles in each direction
                        // (a 7 by 7 box) is not land by TileMap.isLandTile; setting rr past r1
                        // ends the box scan early.
                        if (Utils.randomInRange(1, 10) == 1) {
                            int r0 = x - 3;
                            int c0 = y - 3;
                            int r1 = x + 3;
                            int c1 = y + 3;
                            boolean nearNonLand = false;
                            for (int rr = r0; rr <= r1; rr++) {
                                for (int cc = c0; cc <= c1; cc++) {
                                    if (rr >= 0 && cc >= 0 && rr < Diplomacy.mapSize && cc < Diplomacy.mapSize && !TileMap.isLandTile(Diplomacy.tileTypes[rr][cc])) {
                                        nearNonLand = true;
                                        rr = r1 + 1;
                                        break;
                                    }
                                }
                            }
                            if (nearNonLand) {
                                Diplomacy.overlays[x][y] = TileType.doorTile;
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 11);
                            }
                        }
                    } else if (tile == 26) {
                        if (Utils.randomInRange(1, 10) == 1) {
                            Diplomacy.overlays[x][y] = TileType.windowTile;
                            if (Utils.randomInRange(1, 10) == 1) {
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(16, 23);
                            } else {
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(24, 31);
                            }
                        }
                    } else if (tile > 26) {
                        // For tiles above 26, seed kinds come in pairs: 16/17, 20/21, 22/23, 6/7
                        // and 18/19. On the first kind of a pair, a tile other than 30 gets that
                        // pair's plant with a 1 in 5 chance and a 30 tile gets a bush with a 1 in
                        // 7 chance. The second kind uses a single 1 in 33 roll for either case.
                        if (biomeAt == 16) {
                            if (tile == 30) {
                                if (Utils.randomInRange(0, 6) == 0) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            } else if (Utils.randomInRange(0, 4) == 0) {
                                Diplomacy.overlays[x][y] = TileType.bushTile;
                            }
                        } else if (biomeAt == 17) {
                            if (Utils.randomInRange(0, 32) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            }
                        } else if (biomeAt == 20) {
                            if (tile == 30) {
                                if (Utils.randomInRange(0, 6) == 0) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            } else if (Utils.randomInRange(0, 4) == 0) {
                                Diplomacy.overlays[x][y] = TileType.fruitTree;
                            }
                        } else if (biomeAt == 21) {
                            if (Utils.randomInRange(0, 32) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.fruitTree;
                                }
                            }
                        } else if (biomeAt == 22) {
                            if (tile == 30) {
                                if (Utils.randomInRange(0, 6) == 0) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            } else if (Utils.randomInRange(0, 4) == 0) {
                                Diplomacy.overlays[x][y] = TileType.flowerBed;
                            }
                        } else if (biomeAt == 23) {
                            if (Utils.randomInRange(0, 32) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.flowerBed;
                                }
                            }
                        } else if (biomeAt == 6) {
                            if (tile == 30) {
                                if (Utils.randomInRange(0, 6) == 0) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                                continue;
                            } else if (Utils.randomInRange(0, 4) != 0) {
                                continue;
                            }
                            Diplomacy.overlays[x][y] = pickRandomTile(biome);
                        } else if (biomeAt == 7) {
                            if (Utils.randomInRange(0, 32) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                    continue;
                                } else {
                                    Diplomacy.overlays[x][y] = pickRandomTile(biome);
                                }
                            }
                        } else if (biomeAt == 18) {
                            if (tile == 30) {
                                if (Utils.randomInRange(0, 6) == 0) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                                continue;
                            } else if (Utils.randomInRange(0, 4) == 0) {
                                Diplomacy.overlays[x][y] = TileType.plantTile;
                            }
                        } else if (biomeAt == 19) {
                            if (Utils.randomInRange(0, 32) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                    continue;
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.plantTile;
                                }
                            }
                        } else if (biomeAt == 10 && tile != 30) {
                            if (Utils.randomInRange(0, 4) == 0) {
                                Diplomacy.overlays[x][y] = TileType.treeTile;
                                Diplomacy.overlayData[x][y] = 2;
                            }
                        } else if (biomeAt == 11) {
                            if (Utils.randomInRange(0, 4) == 0 && tile != 30) {
                                Diplomacy.overlays[x][y] = TileType.treeTile;
                                Diplomacy.overlayData[x][y] = 2;
                            } else if (Utils.randomInRange(0, 32) == 0) {
                                if (tile != 30) {
                                    byte tileChoice;
                                    while ((tileChoice = pickRandomTile(biome)) == TileType.plantTile || tileChoice == TileType.flowerBed);
                                    Diplomacy.overlays[x][y] = tileChoice;
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            }
                        } else if (biomeAt == 14 && tile != 30) {
                            if (Utils.randomInRange(0, 4) == 0) {
                                Diplomacy.overlays[x][y] = TileType.openDoor;
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 5);
                            }
                        } else if (biomeAt == 15) {
                            if (Utils.randomInRange(0, 4) == 0 && tile != 30) {
                                Diplomacy.overlays[x][y] = TileType.openDoor;
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 5);
                            } else if (Utils.randomInRange(0, 32) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                    continue;
                                } else {
                                    Diplomacy.overlays[x][y] = pickRandomTile(biome);
                                }
                            }
                        } else if (biomeAt == 24) {
                            if (Utils.randomInRange(0, 9) == 0) {
                                Diplomacy.overlays[x][y] = TileType.wheatTile;
                                Diplomacy.overlayData[x][y] = 0;
                            } else if (Utils.randomInRange(0, 48) == 0 && settings.slotsB > 0) {
                                if (tile != 30) {
                                    Diplomacy.overlays[x][y] = pickFloorTile(biome);
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            }
                        } else if (biomeAt == 25) {
                            if (Utils.randomInRange(0, 9) == 0) {
                                Diplomacy.overlays[x][y] = TileType.wheatTile;
                                Diplomacy.overlayData[x][y] = 0;
                            } else if (Utils.randomInRange(0, 24) == 0) {
                                if (tile != 30) {
                                    Diplomacy.overlays[x][y] = pickFloorTile(biome);
                                } else {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                }
                            }
                        } else if (biomeAt == 12) {
                            if (settings.slotsB > 0 && Utils.randomInRange(0, 300) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                    continue;
                                } else {
                                    Diplomacy.overlays[x][y] = pickRandomTile(biome);
                                }
                            }
                        } else if (biomeAt == 13) {
                            if (settings.slotsB > 0 && Utils.randomInRange(0, 200) == 0) {
                                if (tile == 30) {
                                    Diplomacy.overlays[x][y] = TileType.bushTile;
                                    continue;
                                } else {
                                    Diplomacy.overlays[x][y] = pickRandomTile(biome);
                                }
                            }
                        } else if (settings.slotsB > 0 && Utils.randomInRange(0, 400) == 0) {
                            if (tile == 30) {
                                Diplomacy.overlays[x][y] = TileType.bushTile;
                                continue;
                            } else {
                                Diplomacy.overlays[x][y] = pickRandomTile(biome);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills tiles that have no building and no overlay (-1) with a window overlay. The chance
     * depends on the tile type: 27 is 1 in 10, 28 is 1 in 5, 29 is 1 in 4, and 30 and 31 are 1 in
     * 8 each. For 27 the data is 24..31 or 40..47 one time in ten each, and 16..23 otherwise; a
     * bush already on a 30 tile instead gets a tile seed of 0..3.
     */
    private static void assignCellStates() {
        for (int x = 0; x < Diplomacy.mapSize; x++) {
            for (int y = 0; y < Diplomacy.mapSize; y++) {
                if (Diplomacy.buildingAt(x, y) == null) {
                    int tile = Diplomacy.tileTypes[x][y];
                    if (Diplomacy.overlays[x][y] == -1) {
                        if (tile == 27) {
                            if (Utils.randomInRange(1, 10) == 1) {
                                Diplomacy.overlays[x][y] = TileType.windowTile;
                                int roll;
                                if ((roll = Utils.randomInRange(1, 10)) == 1) {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(24, 31);
                                } else if (roll == 2) {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(40, 47);
                                } else {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(16, 23);
                                }
                            }
                        } else if (tile == 30) {
                            // Tile 30 uses data 48..55 a third of the time; otherwise it uses the
                            // same three bands as tile 27.
                            if (Utils.randomInRange(1, 8) == 1) {
                                Diplomacy.overlays[x][y] = TileType.windowTile;
                                if (Utils.randomInRange(1, 3) == 1) {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(48, 55);
                                } else {
                                    int roll;
                                    if ((roll = Utils.randomInRange(1, 10)) == 1) {
                                        Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(24, 31);
                                    } else if (roll == 2) {
                                        Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(40, 47);
                                    } else {
                                        Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(16, 23);
                                    }
                                }
                            }
                        } else if (tile == 31) {
                            // Tile 31 uses the wide range 0..47 a third of the time and 56..65
                            // otherwise.
                            if (Utils.randomInRange(1, 8) == 1) {
                                Diplomacy.overlays[x][y] = TileType.windowTile;
                                if (Utils.randomInRange(1, 3) == 1) {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 47);
                                } else {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(56, 65);
                                }
                            }
                        } else if (tile == 28) {
                            // Tile 28 uses 8..15 or 32..39 one time in ten each and 0..7
                            // otherwise; tile 29 swaps the first and last bands, with 0..7 and
                            // 32..39 at one in ten each and 8..15 otherwise.
                            if (Utils.randomInRange(1, 5) == 1) {
                                Diplomacy.overlays[x][y] = TileType.windowTile;
                                int roll;
                                if ((roll = Utils.randomInRange(1, 10)) == 1) {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(8, 15);
                                } else if (roll == 2) {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(32, 39);
                                } else {
                                    Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 7);
                                }
                            }
                        } else if (tile == 29 && Utils.randomInRange(1, 4) == 1) {
                            Diplomacy.overlays[x][y] = TileType.windowTile;
                            int roll;
                            if ((roll = Utils.randomInRange(1, 10)) == 1) {
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(0, 7);
                            } else if (roll == 2) {
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(32, 39);
                            } else {
                                Diplomacy.overlayData[x][y] = (byte) Utils.randomInRange(8, 15);
                            }
                        }
                    } else if (Diplomacy.overlays[x][y] == TileType.bushTile && tile == 30) {
                        Diplomacy.tileSeeds[x][y] = (byte) Utils.randomInRange(0, 3);
                    }
                }
            }
        }
    }

    /**
     * Kinds 1, 12 and 13 are exactly what the initial fill writes into cells that are not blocked.
     * Floor therefore means a coarse cell that no later step has converted yet.
     */
    private static boolean isFloor(int tile) {
        if (tile != 1 && tile != 12 && tile != 13) {
            return false;
        }
        return true;
    }

    // Cells outside the map count as matching.
    private static boolean neighborMatches(int x, int y, int dir, int tile, int base) {
        // dir indexes the GameTables offset tables. An in-map neighbour matches when it equals the
        // region tile or lies in base..base+11.
        int nx = x + GameTables.neighborDx[dir];
        int ny = y + GameTables.neighborDy[dir];
        if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize) {
            int cell;
            if ((cell = Diplomacy.tileTypes[nx][ny]) != tile && (cell < base || cell >= base + 12)) {
                return false;
            }
            return true;
        }
        return true;
    }

    // Marks land tiles in the rectangle, then spreads the mark outward breadth-first
    // until the budget is used up.
    private static void expandCellGroup(int x1, int y1, int x2, int y2, int moistureValue, int budget) {
        // Clamps the rectangle to the map, so the padded rectangles from callers may reach past
        // the edges.
        int lowX = Utils.max(0, x1);
        int lowY = Utils.max(0, y1);
        int highX = Utils.min(Diplomacy.mapSize - 1, x2);
        int highY = Utils.min(Diplomacy.mapSize - 1, y2);
        listCount = 0;
        for (int x = lowX; x <= highX; x++) {
            for (int y = lowY; y <= highY; y++) {
                // Every 27 or 28 tile in the rectangle is reset to 27, marked and queued, and its
                // cost is taken from the budget even when that drives the budget below zero. For
                // example, 4 such tiles with a budget of 6 leave 2 for the spread.
                if (Diplomacy.tileTypes[x][y] == 27 || Diplomacy.tileTypes[x][y] == 28) {
                    Diplomacy.tileTypes[x][y] = 27;
                    moisture[x][y] = moistureValue;
                    budget--;
                    listX[listCount] = x;
                    listY[listCount] = y;
                    listCount++;
                }
            }
        }
        int head = 0;
        // The budget is checked only before each dequeue, so the last tile taken may add up to
        // four neighbours, and a budget of 2 can end at -2. A neighbour that fails the 3 in 4 roll
        // stays unmarked and can still be reached from another tile. Callers pass only 1 or 2 as
        // the mark, so each tile is queued at most once and the map-sized queue is enough.
        while (head < listCount && budget > 0) {
            int cx = listX[head];
            int cy = listY[head];
            head++;
            for (int dir = 0; dir < 8; dir += 2) {
                int nx = cx + GameTables.neighborDx[dir];
                int ny = cy + GameTables.neighborDy[dir];
                if (nx >= 0 && ny >= 0 && nx < Diplomacy.mapSize && ny < Diplomacy.mapSize && (Diplomacy.tileTypes[nx][ny] == 27 || Diplomacy.tileTypes[nx][ny] == 28) && (moisture[nx][ny] <= 0 && Utils.randomInRange(0, 3) > 0)) {
                    Diplomacy.tileTypes[nx][ny] = 27;
                    moisture[nx][ny] = moistureValue;
                    budget--;
                    listX[listCount] = nx;
                    listY[listCount] = ny;
                    listCount++;
                }
            }
        }
    }

    /**
     * Chooses one of three overlays with a 7/2/1 split, in an order set by biome: 4 gives plant,
     * bush, fruit tree; 3 gives flower bed, bush, plant; 2 gives fruit tree, bush, flower bed; any
     * other biome gives bush, plant, fruit tree.
     */
    public static byte pickRandomTile(int biome) {
        int roll = Utils.randomInRange(1, 10);
        if (biome == 4) {
            if (roll <= 7) {
                return TileType.plantTile;
            }
            if (roll <= 9) {
                return TileType.bushTile;
            }
            return TileType.fruitTree;
        }
        if (biome == 3) {
            if (roll <= 7) {
                return TileType.flowerBed;
            }
            if (roll <= 9) {
                return TileType.bushTile;
            }
            return TileType.plantTile;
        }
        if (biome == 2) {
            if (roll <= 7) {
                return TileType.fruitTree;
            }
            if (roll <= 9) {
                return TileType.bushTile;
            }
            return TileType.flowerBed;
        }
        if (roll <= 7) {
            return TileType.bushTile;
        }
        if (roll <= 9) {
            return TileType.plantTile;
        }
        return TileType.fruitTree;
    }

    /**
     * Redraws until the result is neither a bush nor a fruit tree. Biome 4 and the default biome
     * therefore always give a plant, biome 2 always gives a flower bed, and biome 3 gives a flower
     * bed 7 times in 8 and a plant otherwise.
     */
    private static byte pickFloorTile(int biome) {
        byte tile;
        while ((tile = pickRandomTile(biome)) == TileType.bushTile || tile == TileType.fruitTree);
        return tile;
    }

    /**
     * Each of count entries draws random tiles until Diplomacy.isBuildable accepts one. It then
     * schedules a MapTimer entry there, with a random first value of 0..4 and fixed remaining
     * arguments.
     */
    private static void scatterEntities(int count) {
        for (; count > 0; count--) {
            int x;
            int y;
            do {
                x = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                y = Utils.randomInRange(0, Diplomacy.mapSize - 1);
            } while (!Diplomacy.isBuildable(x, y, true, false, false, true));
            MapTimer.schedule((byte) Utils.randomInRange(0, 4), (byte) -1, 0, x, y, 100);
        }
    }

    /**
     * Spawns three raiders of the given kind per unit of count on random tiles that
     * Diplomacy.canEnter accepts, and calls spawn three times on each. For example, a count of 2
     * gives 6 raiders and 18 spawn calls.
     */
    private static void spawnEntities(int count, byte kind, int unusedA, int unusedB) {
        if (count <= 0) {
            return;
        }
        int remaining = count * 3;
        while (remaining > 0) {
            int x = Utils.randomInRange(0, Diplomacy.mapSize - 1);
            int y = Utils.randomInRange(0, Diplomacy.mapSize - 1);
            if (Diplomacy.canEnter(x, y, null, false, false, false, false, true)) {
                Raider raider = CityState.spawnRaider(kind, 6, x, y, 1800);
                remaining--;
                for (int i = 0; i < 3; i++) {
                    raider.spawn();
                }
            }
        }
    }

    // Places buildings of the given kind away from existing ones and, with a
    // positive budget, turns the ground around them into marked land.
    private static void spawnStructures(int count, int kind, int budget, int margin, int moistureValue) {
        // Buildings must be at least a third of the map side from the nearest existing building.
        // Each building gets side*side/20 draws, which is 2880 on a 240-tile map.
        int footprint = BuildingTypes.sizeOf(kind);
        int minDist = Diplomacy.mapSize / 3;
        int attempts = Diplomacy.mapSize * Diplomacy.mapSize / 20;
        for (int n = 0; n < count; n++) {
            // The first draw that passes is used and ends the search. If none passes within the
            // attempts, that building is not placed and the next one is tried.
            for (int tries = 0; tries < attempts; tries++) {
                int x = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                int y = Utils.randomInRange(0, Diplomacy.mapSize - 1);
                if (!isAreaFree(x, y, footprint) || CityState.buildings.nearestDistance(x, y, false) < minDist) {
                    continue;
                }
                Building building = CityState.placeBuilding(kind, x, y, false);
                if (budget > 0) {
                    // The claimed rectangle runs from x - margin to x + footprint + margin - 1;
                    // footprint 3, margin 4 and x 50 give 46..56. A budget of 0, as stockpiles
                    // use, skips the claim.
                    expandCellGroup(x - margin, y - margin, x + footprint + margin - 1, y + footprint + margin - 1, moistureValue, budget);
                }
                // For a stockpile, 8 rounds each make up to 32 draws at offsets -4..5 around the
                // placement point. The first enterable tile with an opaque overlay gets a hall
                // unit aimed at the building's slot, with a random facing of 0..7, so at most 8
                // units are created.
                if (kind == BuildingTypes.stockpileKind) {
                    int spawnCount = 4 + CityState.regionIndex;
                    for (int attempt = 0; attempt < 8; attempt++) {
                        for (int t = 0; t < 32; t++) {
                            int px = Utils.randomInRange(-4, 5) + x;
                            int py = Utils.randomInRange(-4, 5) + y;
                            if (Diplomacy.canEnter(px, py, null, false, false, false, false, true) && TileType.isOpaque(Diplomacy.overlays[px][py])) {
                                Person person;
                                (person = CityState.spawnUnit(px, py, UnitType.hall)).targetId = building.slot;
                                person.facing = Utils.randomInRange(0, 7);
                                spawnCount++;
                                break;
                            }
                        }
                    }
                    if (spawnCount <= 0) {
                        CityState.buildings.register(building);
                        CityState.buildings.refreshCoverage();
                    }
                }
                break;
            }
        }
    }

    // Checks the footprint plus a one-tile border on every side.
    private static boolean isAreaFree(int cx, int cy, int size) {
        // The first loop covers the footprint columns, extended by one row above and one row
        // below. The second covers the left and right border columns across the footprint rows, so
        // the four corner tiles of the border ring are never tested. Size 3 at (10,10) tests x
        // 9..11 by y 8..12, then columns 8 and 12 over y 9..11; an even size such as 4 spans five
        // tiles.
        int x0 = cx - size / 2;
        int x1 = cx + size / 2;
        int y0 = cy - size / 2 - 1;
        int y1 = cy + size / 2 + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if (!Diplomacy.isBuildable(x, y, true, false, false, true)) {
                    return false;
                }
            }
        }
        y0++;
        y1--;
        x0--;
        x1++;
        for (int y = y0; y <= y1; y++) {
            if (!Diplomacy.isBuildable(x0, y, true, false, false, true)) {
                return false;
            }
            if (!Diplomacy.isBuildable(x1, y, true, false, false, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An interior tile of type 27 or above that differs from at least one of its eight neighbours
     * gets one random edge variant from a band of three: 27 gets 0..2, 28 gets 3..5, 29 gets 6..8,
     * 30 gets 9..11 and 31 gets 12..14. The loop stops at the first differing neighbour, so each
     * tile is rolled once.
     */
    private static void assignEdgeVariants() {
        for (int x = 1; x < Diplomacy.mapSize - 1; x++) {
            for (int y = 1; y < Diplomacy.mapSize - 1; y++) {
                int tile;
                if ((tile = Diplomacy.tileTypes[x][y]) >= 27) {
                    for (int dir = 0; dir < 8; dir++) {
                        int nx = x + GameTables.neighborDx[dir];
                        int ny = y + GameTables.neighborDy[dir];
                        if (Diplomacy.tileTypes[nx][ny] != tile) {
                            if (tile == 27) {
                                Diplomacy.edgeVariants[x][y] = (byte) Utils.randomInRange(0, 2);
                            } else if (tile == 28) {
                                Diplomacy.edgeVariants[x][y] = (byte) Utils.randomInRange(3, 5);
                            } else if (tile == 29) {
                                Diplomacy.edgeVariants[x][y] = (byte) Utils.randomInRange(6, 8);
                            } else if (tile == 30) {
                                Diplomacy.edgeVariants[x][y] = (byte) Utils.randomInRange(9, 11);
                            } else if (tile == 31) {
                                Diplomacy.edgeVariants[x][y] = (byte) Utils.randomInRange(12, 14);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    // Picks a corner variant from the highest neighbouring tile type.
    private static void assignCornerVariants() {
        for (int x = 1; x < Diplomacy.mapSize - 1; x++) {
            for (int y = 1; y < Diplomacy.mapSize - 1; y++) {
                int tile;
                // Only neighbours of a higher type than the tile count toward the maximum. A 27
                // tile next to a 29 and a 30 uses 30 and gets a variant from 6..8. A 26 tile whose
                // only higher neighbour is 27 matches no branch and gets nothing.
                if ((tile = Diplomacy.tileTypes[x][y]) >= 26) {
                    int maxNeighbor = -1;
                    for (int dir = 0; dir < 8; dir++) {
                        int nx = x + GameTables.neighborDx[dir];
                        int ny = y + GameTables.neighborDy[dir];
                        if (Diplomacy.tileTypes[nx][ny] > tile && Diplomacy.tileTypes[nx][ny] > maxNeighbor) {
                            maxNeighbor = Diplomacy.tileTypes[nx][ny];
                        }
                    }
                    if (maxNeighbor == 28) {
                        Diplomacy.cornerVariants[x][y] = (byte) Utils.randomInRange(0, 2);
                    } else if (maxNeighbor == 29) {
                        Diplomacy.cornerVariants[x][y] = (byte) Utils.randomInRange(3, 5);
                    } else if (maxNeighbor == 30) {
                        Diplomacy.cornerVariants[x][y] = (byte) Utils.randomInRange(6, 8);
                    } else if (maxNeighbor == 31) {
                        Diplomacy.cornerVariants[x][y] = (byte) Utils.randomInRange(9, 11);
                    }
                }
            }
        }
    }
}
