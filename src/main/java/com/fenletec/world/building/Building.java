package com.fenletec.world.building;

import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Task;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.world.city.BuildingList;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.world.city.Spawner;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;

import java.util.Iterator;

/**
 * A placed map building: placeAt fills its footprint, occupancy and per-type state, and demolish
 * undoes them and reapplies the side effects.
 */
public final class Building extends Task {
    public int tileX;
    public int tileY;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int buildingType;
    public int[] itemSlots;
    public int level;
    public int actionDelay;
    private int lastActionTick;
    public byte lastKind;
    public int hitPoints;
    private int animPhase;
    public int carryCount;
    public int moveCounter;
    private int lastSpendTime;
    private int lastBoostTime;
    private int cachedTotal;
    private int lastSellTime;
    private int lastHarvestTick;
    private int lastRepairTick;
    public int direction;
    public String[] labels;
    public Stockpile inventory = new Stockpile();
    public byte[][][][] overlayTable;
    public int[] buildingSlots;
    public int fuel;
    public boolean[] enabledFlags;
    public int[] costs;
    public int pendingAmount;
    public boolean flipped;
    public int abandonTick;
    public int category;
    public int cost;
    public int delayTicks;
    public boolean blocked;
    public int farmProgress;
    public int fatigueLevel;
    public int hitCount;
    public int phaseTicks;
    public boolean dormant;
    public boolean full;
    private int idleCounter;
    private int workCounter;
    public byte fallbackOrder;
    public boolean built;
    private int animFrame;
    public boolean flagN;
    public boolean alerted;
    public int phase;
    public int boostUntilTick;
    public int counterR;
    public int counterS;
    public int counterT;
    public int counterU;
    public int counterV;
    public int counterW;
    public int counterX;
    public int counterY;
    public int counterZ;
    public int callCount;
    public int bonus;
    public int[] extraValues;
    public int screenX;
    public int screenY;
    public int buildTimer;
    public int countDown;
    public int lastTransferTick;
    public boolean dirty2;
    public static int[] sharedSlotIds;
    public int dirtyFlags;
    public boolean dirty;

    public Building(int slot) {
        super(slot);
    }

    /**
     * Reinitialises every per-placement field, so a pooled instance can be reused without carrying
     * state from its last placement. Must run before the building is ticked, since the timing
     * fields are set from the current tick near the end.
     */
    public final void placeAt(int type, int x, int y, boolean flip) {
        this.done = false;
        this.buildingType = type;
        this.animFrame = Utils.randomInRange(0, 7);
        this.animPhase = 0;
        this.phase = 0;
        this.dirty2 = false;
        this.lastTransferTick = 0;
        this.flipped = flip;
        this.delayTicks = -1;
        this.blocked = false;
        this.farmProgress = 0;
        this.fatigueLevel = 0;
        this.hitCount = 0;
        this.phaseTicks = 0;
        this.dormant = false;
        this.full = false;
        this.flagN = false;
        this.boostUntilTick = 0;
        // A type with zero slots leaves itemSlots and labels null; every later loop over itemSlots
        // must check for null first.
        int slots = BuildingTypes.getSlotCount(this.buildingType);
        if (slots > 0) {
            this.itemSlots = new int[slots];
            this.labels = new String[slots];
            for (int i = 0; i < slots; i++) {
                // -1 marks an empty slot; tryFillSlot treats any slot whose id resolves to no
                // troop as free.
                this.itemSlots[i] = -1;
                this.labels[i] = null;
            }
        } else {
            this.itemSlots = null;
            this.labels = null;
        }
        this.level = 0;
        this.inventory.resetAmounts();
        int itemCount = Item.count();
        this.buildingSlots = new int[itemCount];
        this.costs = new int[itemCount];
        for (int i = 0; i < Item.count(); i++) {
            this.buildingSlots[i] = 0;
            this.costs[i] = 0;
        }
        this.actionDelay = 0;
        this.lastActionTick = 0;
        this.lastKind = -1;
        this.fallbackOrder = UnitType.noUnit;
        this.built = false;
        this.pendingAmount = 0;
        this.extraValues = new int[Item.count()];
        this.clearCounters();
        this.enabledFlags = new boolean[4];
        for (int i = 0; i < 4; i++) {
            this.enabledFlags[i] = true;
        }
        // The lumberjack's third flag starts off unless the first unit's state is 0 or 4.
        int playerOrder = UnitManager.units[0].state;
        if (this.buildingType == BuildingTypes.LUMBERJACK && playerOrder != 0 && playerOrder != 4) {
            this.enabledFlags[2] = false;
        }
        this.hitPoints = 0;
        if (this.buildingType == BuildingTypes.FARM) {
            // Farms get a 3x3 grid and orchards a 4x4 grid of 2x2 byte entries, all starting at
            // -1; other types keep this table null.
            this.overlayTable = new byte[3][3][2][2];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 2; k++) {
                        for (int l = 0; l < 2; l++) {
                            this.overlayTable[i][j][k][l] = -1;
                        }
                    }
                }
            }
        } else if (this.buildingType == BuildingTypes.ORCHARD) {
            this.overlayTable = new byte[4][4][2][2];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 2; k++) {
                        for (int l = 0; l < 2; l++) {
                            this.overlayTable[i][j][k][l] = -1;
                        }
                    }
                }
            }
        } else {
            this.overlayTable = null;
        }
        this.minX = x;
        this.minY = y;
        int size = BuildingTypes.getFootprint(this.buildingType);
        // The footprint is a square of side size; for example size 3 at (10,20) gives max (12,22)
        // and centre (11,21). Even sizes round the centre down, so size 2 at (10,20) gives
        // (10,20).
        this.maxX = this.minX + size - 1;
        this.maxY = this.minY + size - 1;
        this.tileX = (this.maxX + this.minX) / 2;
        this.tileY = (this.maxY + this.minY) / 2;
        for (int bx = this.minX; bx <= this.maxX; bx++) {
            for (int by = this.minY; by <= this.maxY; by++) {
                // Tiles that pass isAdjacent keep their current tile; only the others are cleared
                // here.
                if (!this.isAdjacent(bx, by, false)) {
                    Diplomacy.setTile((byte) -1, (byte) 0, bx, by);
                }
            }
        }
        if (this.buildingType == BuildingTypes.FORTRESS) {
            // The fortress writes wall tiles in a plus shape around minX+1, minY+1, which assumes
            // a footprint of at least 3.
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX, this.minY + 1);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 1, this.minY);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 1, this.minY + 1);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 1, this.minY + 2);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 2, this.minY + 1);
        }
        // Occupancy is written after the tile changes, and clearTiles frees only cells still
        // holding this slot.
        for (int bx = this.minX; bx <= this.maxX; bx++) {
            for (int by = this.minY; by <= this.maxY; by++) {
                Diplomacy.setSlot(bx, by, this.slot);
            }
        }
        if (BuildingTypes.hasRoads(this.buildingType)) {
            // Road refresh covers a ring one tile wider than the footprint, so neighbouring tiles
            // update their connections; demolish repeats the same ring.
            for (int bx = this.minX - 1; bx <= this.maxX + 1; bx++) {
                for (int by = this.minY - 1; by <= this.maxY + 1; by++) {
                    Diplomacy.refreshTile(bx, by);
                }
            }
        }
        if (BuildingTypes.isProducer(this.buildingType) || this.buildingType == BuildingTypes.ORCHARD) {
            // Finds the spot that workers are routed from; carryCount and moveCounter hold its
            // coordinates, or -1 when none was found.
            this.findTarget();
        }
        int tick = CityState.getTick();
        this.lastSpendTime = tick;
        this.lastBoostTime = tick;
        this.cachedTotal = tick;
        // direction, cost and several timers all take the placement tick as their starting time.
        this.direction = tick;
        this.lastSellTime = tick;
        this.lastHarvestTick = tick;
        this.lastRepairTick = tick;
        this.abandonTick = tick;
        this.category = BuildingTypes.getCategory(this.buildingType);
        this.cost = tick;
        // -1 means no army is attached; otherwise fuel holds the attached army's slot, which
        // demolish reads through getArmy.
        this.fuel = -1;
        byte unitType = BuildingTypes.getUnitType(this.buildingType);
        if (unitType != UnitType.noUnit) {
            // attach the first free army of the matching side
            Iterator iterator = CityState.armies.iterate();
            while (iterator.hasNext()) {
                Squad army = (Squad) iterator.next();
                // An army is skipped if it is finished, busy, on another side, or already aimed at
                // an existing building, so one army never serves two buildings.
                if (army.done || army.isBusy() || army.side != unitType || CityState.getBuilding(army.targetId) != null) {
                    continue;
                }
                army.targetId = this.slot;
                this.fuel = army.slot;
                break;
            }
        }
        // These per-type registrations are cleared again at the end of demolish, and the two
        // branch lists must stay matched.
        if (this.buildingType == BuildingTypes.TOWN_HALL) {
            CityState.setPanelsEnabled(true);
        } else if (this.buildingType == BuildingTypes.MARKET) {
            CityState.setFocusedBuilding(this);
        } else if (this.buildingType == BuildingTypes.BARRACKS) {
            CityState.setTrainingBuilding(this);
        } else if (this.buildingType == BuildingTypes.STABLE) {
            CityState.setMarketBuilding(this);
        } else if (this.buildingType == BuildingTypes.ARMORY) {
            CityState.setRecruitBuilding(this);
        }
    }

    /**
     * Sets both coordinates to -1 together when no spot is found; callers test both for >= 0
     * before routing.
     */
    public final void findTarget() {
        if (ColorMap.findNearestSpot(null, this.tileX, this.tileY, this)) {
            this.carryCount = ColorMap.pathEndX;
            this.moveCounter = ColorMap.pathEndY;
        } else {
            this.carryCount = -1;
            this.moveCounter = -1;
        }
    }

    /**
     * withRefund chooses between two outcomes: the population counted as lost plus a possible loot
     * drop, or the population counted as deserted with no drop.
     */
    public final void demolish(boolean withRefund) {
        Squad squad;
        if (BuildingTypes.hasGarrison(this.buildingType)
                && (squad = CityState.getArmy(this.fuel)) != null && !squad.isBusy()) {
            // Idle garrison troops standing inside are sent across the footprint row by row,
            // wrapping at maxX; up to eight members are placed.
            int ex = this.minX;
            int ey = this.minY;
            for (int i = 0; i < 8; i++) {
                Person troop;
                if ((troop = CityState.getTroop(squad.members[i])) == null
                        || troop.isMoving() || !troop.isInside(this)) {
                    continue;
                }
                troop.moveTo(ex, ey);
                ex++;
                if (ex > this.maxX) {
                    ex = this.minX;
                    ey++;
                }
            }
        }
        if (this.itemSlots != null) {
            for (int i = 0; i < this.itemSlots.length; i++) {
                Person troop;
                if ((troop = CityState.getTroop(this.itemSlots[i])) != null) {
                    troop.remove();
                }
            }
        }
        if (BuildingTypes.isProducer(this.buildingType)) {
            if (withRefund) {
                // Removes the building's level from the population, and records it in this month's
                // lost count or desertion count.
                CityState.changePopulation(-this.level, true, true);
                CityState.lostPopulation[CityState.month] += this.level;
                ColorMap.selectedIndex = -1;
            } else {
                CityState.changePopulation(-this.level, true, false);
                CityState.desertions[CityState.month] += this.level;
            }
        }
        if (this.buildingType == BuildingTypes.WALL) {
            // segments three tiles away on either axis take this type too
            Building left;
            // Wall neighbours are looked up three tiles away; the final flag differs between the
            // horizontal and the vertical lookups.
            if ((left = Diplomacy.getBuildingAt(this.minX - 3, this.minY, false)) != null) {
                left.buildingType = BuildingTypes.WALL;
            }
            Building right;
            if ((right = Diplomacy.getBuildingAt(this.minX + 3, this.minY, false)) != null) {
                right.buildingType = BuildingTypes.WALL;
            }
            Building above;
            if ((above = Diplomacy.getBuildingAt(this.minX, this.minY - 3, true)) != null) {
                above.buildingType = BuildingTypes.WALL;
            }
            Building below;
            if ((below = Diplomacy.getBuildingAt(this.minX, this.minY + 3, true)) != null) {
                below.buildingType = BuildingTypes.WALL;
            }
        }
        // Tiles are cleared before the road refresh, so neighbours reconnect against the emptied
        // footprint.
        this.clearTiles(withRefund);
        if (BuildingTypes.hasRoads(this.buildingType)) {
            for (int bx = this.minX - 1; bx <= this.maxX + 1; bx++) {
                for (int by = this.minY - 1; by <= this.maxY + 1; by++) {
                    Diplomacy.refreshTile(bx, by);
                }
            }
        }
        if (withRefund) {
            byte dropKind = -1;
            byte dropItem = -1;
            int dropAmount = 0;
            if (this.buildingType == BuildingTypes.GRAVEYARD) {
                dropKind = (byte) Utils.randomInRange(0, 4);
            } else if (this.buildingType == BuildingTypes.CRYPT) {
                if (Utils.randomInRange(1, 3) == 1) {
                    // reroll until the kind is neither 2 nor 4
                    while ((dropKind = (byte) Utils.randomInRange(0, 4)) == 2 || dropKind == 4) {}
                } else if (Utils.randomInRange(1, 2) == 1) {
                    dropKind = 2;
                } else {
                    dropKind = 4;
                }
            } else if (this.buildingType == BuildingTypes.BARROW) {
                while ((dropKind = (byte) Utils.randomInRange(0, 4)) == 2 || dropKind == 4) {}
            } else if (BuildingTypes.isMilitary(this.buildingType)) {
                if (Utils.randomInRange(1, 4) == 1) {
                    while ((dropKind = (byte) Utils.randomInRange(0, 4)) == 2 || dropKind == 4) {}
                } else {
                    dropKind = 5;
                    dropItem = Item.lootItems[Utils.randomInRange(0, Item.lootItems.length - 1)];
                    // The upper bound falls as the region index rises; at region 0 the amount is
                    // 2..8.
                    dropAmount = Utils.randomInRange(2, 8 - CityState.regionIndex);
                }
            }
            if (dropKind != -1) {
                // The drop lands on a random tile inside the footprint.
                Spawner.spawn(dropKind, dropItem, dropAmount, Utils.randomInRange(this.minX, this.maxX),
                        Utils.randomInRange(this.minY, this.maxY), 100);
            }
        }
        // demolition side effects
        if (this.buildingType == BuildingTypes.TOWN_HALL) {
            CityState.setPanelsEnabled(false);
        } else if (this.buildingType == BuildingTypes.GRAVEYARD) {
            Achievements.unlock("GRAVEYARD");
        } else if (this.buildingType == BuildingTypes.MARKET) {
            CityState.setFocusedBuilding(null);
        } else if (this.buildingType == BuildingTypes.BARRACKS) {
            CityState.setTrainingBuilding(null);
        } else if (this.buildingType == BuildingTypes.STABLE) {
            CityState.setMarketBuilding(null);
        } else if (this.buildingType == BuildingTypes.ARMORY) {
            CityState.setRecruitBuilding(null);
        }
        CityState.buildings.register(this);

        // finalise and notify
        if (!BuildingTypes.isProducer(this.buildingType)
                && BuildingTypes.getCycleTicks(this.buildingType) > 0) {
            CityState.buildings.updateTaxes();
        }
        if (BuildingTypes.getUpkeep(this.buildingType) != 0) {
            CityState.buildings.refreshCoverage();
        }
        // When the last non-hut military building is removed, one remaining goblin hut is
        // demolished without refund and the achievement unlocks. The early return skips this
        // whenever any other such building still exists.
        if (this.buildingType != BuildingTypes.GOBLIN_HUT
                && BuildingTypes.isMilitary(this.buildingType)) {
            BuildingList buildings = CityState.buildings;
            Iterator iterator = buildings.iterate();
            while (iterator.hasNext()) {
                Building b = (Building) iterator.next();
                if (!b.done && b.buildingType != BuildingTypes.GOBLIN_HUT
                        && BuildingTypes.isMilitary(b.buildingType)) {
                    return;
                }
            }
            Iterator hutIterator = buildings.iterate();
            while (hutIterator.hasNext()) {
                Building b = (Building) hutIterator.next();
                if (!b.done && b.buildingType == BuildingTypes.GOBLIN_HUT) {
                    // Recursion: the hut is not military in the sense tested above, so this call
                    // does not repeat the cascade.
                    b.demolish(false);
                    break;
                }
            }
            Achievements.unlock("GOBLINS_VILLAGE");
        }
    }

    private void clearTiles(boolean revert) {
        for (int x = this.minX; x <= this.maxX; x++) {
            for (int y = this.minY; y <= this.maxY; y++) {
                // Frees only the cells this building still owns, so a newer occupant of the same
                // cell is left alone.
                if (Diplomacy.occupants[x][y] == this.slot) {
                    Diplomacy.setSlot(x, y, -1);
                }
                // On refund, open tiles that are valid and opaque get a random icon variant in the
                // range 0..8.
                if (revert && !this.isAdjacent(x, y, false)) {
                    if (TileMap.isValidTile(Diplomacy.terrain[x][y], false)
                            && TileType.isOpaque(Diplomacy.tileKinds[x][y])) {
                        Diplomacy.setTile(TileType.iconTile,
                                (byte) Utils.randomInRange(0, 8), x, y);
                    }
                }
            }
        }
    }

    /**
     * Returns ticks per produced unit, with 43200 as the time base. For example, yield 2, level 3
     * and cycle 6 give a rate of 1.0, so 43200 ticks, or 21600 while boosted. A rate of zero or
     * less returns 0. The watermill uses its raw yield, independent of level.
     */
    public final int getCycleTicks() {
        double rate = 0.0;
        if (this.buildingType == BuildingTypes.WATERMILL) {
            rate = BuildingTypes.getYield(this.buildingType);
        } else {
            int cycle = BuildingTypes.getCycleTicks(this.buildingType);
            if (cycle > 0) {
                rate = (BuildingTypes.getYield(this.buildingType) * this.level) / (double) cycle;
            }
        }
        if (rate > 0.0) {
            double ticks = 43200.0 / rate;
            if (this.isBoosted()) {
                ticks *= 0.5;
            }
            // Adding 0.5 before the cast rounds to the nearest tick.
            return (int) (ticks + 0.5);
        }
        return 0;
    }

    private int getSecondaryCycleTicks() {
        int cycle = BuildingTypes.getCycleTicks(this.buildingType);
        if (cycle > 0) {
            double rate = (BuildingTypes.getSecondaryYield(this.buildingType) * this.level) / (double) cycle;
            if (rate > 0.0) {
                double ticks = 43200.0 / rate;
                if (this.isBoosted()) {
                    ticks *= 0.5;
                }
                return (int) (ticks + 0.5);
            }
        }
        return 0;
    }

    private boolean isBoosted() {
        // The boost lasts through boostUntilTick itself; 0 means there is no boost.
        if (this.boostUntilTick > 0 && this.boostUntilTick >= CityState.getTick()) {
            return true;
        }
        return false;
    }

    /**
     * Level never drops below 0. When it reaches 0 the building becomes ruins with an abandon time
     * 10800 ticks ahead.
     */
    public final void damage(int amount) {
        this.level = Utils.max(0, this.level - amount);
        if (this.level <= 0) {
            this.buildingType = BuildingTypes.RUINS;
            this.abandonTick = CityState.getTick() + 10800;
        }
        // The blocked flag clears once the level falls to the region's resident threshold.
        if (this.blocked && this.level <= Difficulty.residentThreshold[CityState.regionIndex]) {
            this.blocked = false;
        }
    }

    private void refill(int amount) {
        CityState.changePopulation(-amount, false, false);
        this.damage(amount);
        CityState.desertions[CityState.month] += amount;
        boolean spawned = false;
        // Uses the cached spot first, and finds a new one only if routing from it fails.
        if (this.carryCount >= 0 && this.moveCounter >= 0) {
            spawned = this.spawnWorker();
        }
        if (!spawned) {
            this.findTarget();
            if (this.carryCount >= 0 && this.moveCounter >= 0) {
                this.spawnWorker();
            }
        }
    }

    private boolean spawnWorker() {
        if (ColorMap.planRoute(ColorMap.pathBuffer, this, this.carryCount, this.moveCounter, true, true, false)) {
            byte unitType = Utils.randomInRange(0, 1) == 0 ? UnitType.paladin : UnitType.spy;
            Person troop = CityState.findTroop(ColorMap.pathBuffer.originX, ColorMap.pathBuffer.originY, unitType);
            troop.setPath(ColorMap.pathBuffer);
            return true;
        }
        return false;
    }

    private void tryFillSlot() {
        // births holds the next tick at which a spawn is allowed; filling is throttled until the
        // current tick passes it.
        if (CityState.births >= CityState.getTick()) {
            return;
        }
        if (!ColorMap.isReady()) {
            return;
        }
        int ntroops = BuildingTypes.getSlotCount(this.buildingType);
        int freeSlot = -1;
        int totalWork = 0;
        for (int i = 0; i < ntroops; i++) {
            Person troop;
            if ((troop = CityState.getTroop(this.itemSlots[i])) != null) {
                totalWork += troop.bonusDamage;
            } else {
                freeSlot = i;
            }
        }
        if (freeSlot < 0) {
            return;
        }
        // Each new worker carries at most 4, limited to the capacity left after the level and the
        // work already in transit; when nothing is left, nothing is spawned.
        int maxToFill = Utils.min(4,
                BuildingTypes.getCycleTicks(this.buildingType) - this.level - totalWork);
        if (maxToFill <= 0) {
            return;
        }
        boolean spawned = false;
        if (this.carryCount >= 0 && this.moveCounter >= 0) {
            spawned = this.spawnInSlot(maxToFill, freeSlot);
        }
        if (!spawned) {
            this.findTarget();
            if (this.carryCount >= 0 && this.moveCounter >= 0) {
                spawned = this.spawnInSlot(maxToFill, freeSlot);
            }
        }
        if (spawned) {
            CityState.births = CityState.getTick() + ColorMap.randomDelay();
        }
    }

    private boolean spawnInSlot(int maxToFill, int slotIdx) {
        if (ColorMap.planRouteTo(ColorMap.pathBuffer, this.carryCount, this.moveCounter, this, false, false, true, false)) {
            byte unitType = Utils.randomInRange(0, 1) == 0 ? UnitType.slinger : UnitType.spyglass;
            Person troop = CityState.findTroop(this.carryCount, this.moveCounter, unitType);
            troop.targetId = this.slot;
            troop.bonusDamage = maxToFill;
            this.itemSlots[slotIdx] = troop.slot;
            troop.setPath(ColorMap.pathBuffer);
            return true;
        }
        return false;
    }

    public final Person spawnCarrier() {
        if (ColorMap.planRouteTo(ColorMap.pathBuffer, this.carryCount, this.moveCounter, this, false, false, true, false)) {
            Person troop = CityState.findTroop(this.carryCount, this.moveCounter, UnitType.shieldbearer);
            troop.setPath(ColorMap.pathBuffer);
            return troop;
        }
        return null;
    }

    public final void harvest(int amount) {
        // harvest raises the level only up to the cycle ticks, which act as the capacity cap, and
        // counts only the amount actually added.
        int room = BuildingTypes.getCycleTicks(this.buildingType) - this.level;
        int actual = Utils.min(room, amount);
        this.level += actual;
        CityState.changePopulation(actual, true, false);
        CityState.rebelCounts[CityState.month] += actual;
    }

    private boolean isActive2() {
        if (this.level <= 0) {
            return false;
        } else if (this.lastKind != -1 || this.fallbackOrder != UnitType.noUnit || this.built) {
            return true;
        } else {
            return false;
        }
    }
}
