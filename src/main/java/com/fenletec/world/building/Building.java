/*
 * Models one building placed on the map. placeAt stamps the building's footprint into the
 * Diplomacy grids and resets all of its state, and demolish and clearTiles undo that. read and
 * update move the same state to and from a save stream in one fixed order. Each tick, reset runs a
 * demolition countdown and calls tick, which handles worker actions, production cycles and supply
 * requests. reset then spawns smoke, icons and sounds at the screen position drawBuilding last
 * recorded. Workers, carriers and squads are kept in CityState and referred to here only by slot
 * ids, while routes go through the shared ColorMap.pathBuffer and must be used at once.
 */
package com.fenletec.world.building;

import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Task;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.engine.achievements.Achievements;
import com.fenletec.build.BuildPlanner;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.build.MapTimer;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.build.SoldierRoster;
import com.fenletec.data.Factions;
import com.fenletec.data.Tech;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Color;
import com.fenletec.engine.GameDisplay;
import com.fenletec.engine.SpriteEffect;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Texture2;
import com.fenletec.engine.Tutorial;
import com.fenletec.game.GameMain;
import com.fenletec.world.data.Behaviors;
import com.fenletec.world.data.Jobs;

import java.util.Iterator;

// =========================================================================
// Building  –  one placed instance of a building type.
// =========================================================================
//
//  FOOTPRINT:
//  ──────────
//    minX, minY   – first tile of the footprint
//    maxX, maxY   – last tile of the footprint (inclusive)
//  The entrance test uses minX + 1 when flipped, minY + 1 otherwise.
//
/**
 * A placed map building: placeAt fills its footprint, occupancy and per-type state, and demolish
 * undoes them and reapplies the side effects.
 *
 * A placed building on the map grid; drawBuilding renders its sprite, construction stages,
 * inventory-driven parts and animated overlays for one map cell.
 *
 * A building on the map: its footprint, staff, stock, service timers and
 * statistics counters.
 */
public final class Building extends Task {
    /**
     * Wait in ticks added to CityState.cycleOffset when a carrier-spawning building finds no
     * building to send to, so the next search for any building is held back by this many ticks.
     */
    private static final int RECRUIT_INTERVAL = 3600;

    /**
     * Centre tile of the footprint, set by placeAt as the integer midpoint of the bounds; sounds,
     * targets, spawns and messages all use this tile.
     */
    public int tileX;
    public int tileY;
    /**
     * Inclusive footprint bounds; every footprint loop runs from min to max, and the ring loops
     * widen them by one or two tiles.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Type of this building; it can change at runtime: damage turns it into RUINS, tickProduction
     * moves a house down a tier, demolish retags wall neighbours, and the abandoned mine converts
     * itself.
     */
    public int buildingType;
    /**
     * Troop slot id for each worker slot, -1 when empty; getTroop turns an id into a live Person
     * or null, so a stale id reads as an empty slot.
     */
    public int[] itemSlots;
    /**
     * Resident or staff count. harvest raises it, damage lowers it, and harvest and tryFillSlot
     * cap it by BuildingTypes.getCycleTicks. The cycle methods multiply the yield by it, so at 0
     * both clocks in tick stop.
     */
    public int level;
    /**
     * Tick stamp of the current production wait. The production clock fires when actionDelay plus
     * getCycleTicks is at or before now, and a value of 0 lets it fire as soon as that many ticks
     * have passed since tick 0.
     */
    public int actionDelay;
    /**
     * Stamp of the last worker action that started; the action clock in tick waits
     * getSecondaryCycleTicks from it.
     */
    private int lastActionTick;
    /**
     * Item kind of output waiting to be delivered, -1 when nothing is pending;
     * processPendingAction delivers pendingAmount of it and clears it.
     */
    public byte lastKind;
    /**
     * For houses, the decline counter that tickProduction raises each call; tick fills slots only
     * while it is 0.
     */
    public int hitPoints;
    /**
     * Random 0..7 look chosen at placement: for empty-plot types 0..3 are unmirrored frames and
     * 4..7 are mirrored, and the mirrored ones also flip icon and fire offsets.
     */
    private int animPhase;
    /**
     * Exit spot found by findTarget, or -1 in both coordinates; routes for newcomers and evicted
     * residents start or end here.
     */
    public int targetX;
    public int targetY;
    /**
     * Tick of the last mage visit, stamped in interact and returned by getSkillLevel for
     * unitType1.
     */
    private int lastSpendTime;
    /**
     * Tick of the last priest visit, returned for unitType2.
     */
    private int lastBoostTime;
    /**
     * Tick of the last sorcerer visit, returned for unitType6.
     */
    private int cachedTotal;
    /**
     * Tick of the last hexer visit, returned for unitType3.
     */
    private int lastSellTime;
    /**
     * Tick of the last recruiter visit, returned for unitType4.
     */
    private int lastHarvestTick;
    /**
     * Tick of the last shaman visit, returned for unitType5.
     */
    private int lastRepairTick;
    /**
     * Tick of the last oracle visit, returned for unitType7.
     */
    public int direction;
    /**
     * Per-slot label strings, saved next to itemSlots; a null label is written as length 0.
     */
    public String[] labels;
    /**
     * Goods held by this building; production, supply requests, house needs and stock-driven
     * sprite layers all read it.
     */
    public Stockpile inventory = new Stockpile();
    /**
     * Grid of [column][row][2][2] bytes for yard and garden cells, -1 marking an empty quarter;
     * null for every other type.
     */
    public byte[][][][] overlayTable;
    /**
     * Per-item integer state, sized to Item.count(); getActionFlags for type46 to type48
     * classifies items by it.
     */
    public int[] buildingSlots;
    /**
     * Slot id of the squad tied to this building, -1 when none; CityState.getArmy looks it up, and
     * a finished squad reads as null.
     */
    public int fuel;
    /**
     * Four player toggles that choose which jobs or products a building takes on; placeAt turns
     * all four on.
     */
    public boolean[] enabledFlags;
    /**
     * Per-item integer table, zeroed at placement and saved and loaded with the building.
     */
    public int[] costs;
    /**
     * Amount delivered together with lastKind when the pending output is settled.
     */
    public int pendingAmount;
    /**
     * Mirror choice made at placement; it picks the entrance axis in isAdjacent and the frame of
     * switchable and mirrorable decor.
     */
    public boolean flipped;
    /**
     * Tick before which the building counts as recently emptied: tick will not fill its slots, and
     * getBlockReason reports 23 for houses.
     */
    public int abandonTick;
    /**
     * Daily output step count; it starts from the type's category and reset raises it until it
     * reaches dailyOutput, while icons show below that count.
     */
    public int category;
    /**
     * Tick at which reset next raises category.
     */
    public int cost;
    /**
     * Demolition countdown in ticks; -1 disables it, and while it is non-negative reset does
     * nothing but count down.
     */
    public int delayTicks;
    /**
     * House blocked state: getBlockReason reports 24 and effects show a blocked icon. damage
     * clears it at low occupancy, and so does a sorcerer visit that gathers 4800 of itemId23.
     */
    public boolean blocked;
    /**
     * Counter converted by a hexer visit through CityState.scaleForTraining, then zeroed.
     */
    public int farmProgress;
    /**
     * Counter converted by a recruiter visit through CityState.scaleForRecruit, then zeroed.
     */
    public int fatigueLevel;
    /**
     * Counter converted by a shaman visit into fame through CityState.scaleForFocus, then zeroed.
     */
    public int hitCount;
    /**
     * Runtime counter zeroed whenever a new wait starts; it is not saved, and read resets it.
     */
    public int phaseTicks;
    /**
     * When set, getBlockReason reports 26 and getYieldFor gives 0.
     */
    public boolean dormant;
    /**
     * Raid buildings use it as their armed state and fill slots on a timer while it is set; for a
     * market it enables the market sound, and for a shrine it switches on the glow.
     */
    public boolean full;
    /**
     * Tick of the last raid spawn; spawnDueUnits measures due units from it.
     */
    private int cachedCount;
    /**
     * Tick at which a full raid building next refills every empty slot.
     */
    private int cachedYield;
    /**
     * Queued unit: the recruit a training building will train on its next cycle, or the
     * residence's pending carrier; UnitType.noUnit when nothing is queued.
     */
    public byte fallbackOrder;
    /**
     * Preparation flag: a feast counts as ready while it is set, and below phase 12 monuments show
     * builders and smoke while it is set.
     */
    public boolean built;
    /**
     * Frame counter raised by reset for animated buildings; every sprite animation and smoke puff
     * takes its timing from it.
     */
    private int animFrame;
    /**
     * When set, updateRaid clears it and runs spawnDueUnits once.
     */
    public boolean spawned;
    public boolean alerted;
    /**
     * Construction or feast stage from 0 to 12; phase / 4 selects the monument sprite stage, and
     * isActive turns false at 12.
     */
    public int phase;
    /**
     * Last tick of a boost that halves both cycle lengths; 0 means not boosted.
     */
    public int boostUntilTick;
    /**
     * Statistics: successful outputs, raised by settled pending actions, successful woodcutter
     * rounds, hunts and deliveries of listed products.
     */
    public int outputCount;
    /**
     * Statistics: each time the action clock fires.
     */
    public int workAttempts;
    /**
     * Statistics: the input was present but the recipe did not start.
     */
    public int noResourceCount;
    /**
     * Statistics: the woodcutter's round did not start.
     */
    public int noAnimalCount;
    /**
     * Statistics: the chapel, foundry, cidery and creamery found none of their seasonal input.
     */
    public int noLocationCount;
    /**
     * Statistics: the input for the action was absent.
     */
    public int rawStorageFullCount;
    /**
     * Statistics: an enabled job failed to start in the workshop and the bakehouse.
     */
    public int storageFullCount;
    /**
     * Statistics: each time the production clock fires.
     */
    public int productionAttempts;
    /**
     * Statistics: nothing this building makes was needed.
     */
    public int noDemandCount;
    /**
     * Statistics: each supply round of the kiln, dock and bakehouse.
     */
    public int deliveryAttempts;
    /** Counts the service walker's rounds, which go to the houses around in turn (Crafting). */
    public int walkerRound;
    /** The good that a store's carriers look for first next time, so that each has its turn (Crafting). */
    public int goodsRound;
    /**
     * Statistics: the kiln or dock delivery recipe did not start.
     */
    public int productionNoAnimalCount;
    /**
     * Per-item statistics table, zeroed by clearCounters and saved from version 47 on.
     */
    public int[] extraValues;
    /**
     * Screen position recorded by drawBuilding, including scroll; reset places its effects from
     * it, and read sets -1 until the next draw.
     */
    public int screenX;
    public int screenY;
    /**
     * Statistics counter, saved and cleared with the others.
     */
    public int productionStorageFullCount;
    /**
     * Statistics: a supply round sent nothing because stock was short.
     */
    public int deliveryStorageFullCount;
    /**
     * Runtime stamp zeroed at placement and load.
     */
    public int lastEventTick;
    /**
     * Set by drawBuilding once screenX and screenY are valid; reset shows effects and sounds only
     * while it is set.
     */
    public boolean dirty2;
    /** Per-item wanted amounts, filled by {@link #checkAllSlots(int)}. */
    public static int[] sharedSlotIds;
    public int dirtyFlags;
    /**
     * Saved flag that updateRaid passes as the announce argument of spawnDueUnits.
     */
    public boolean dirty;

    /**
     * The slot is the id that occupancy cells, troop targetIds and squads use to find this
     * building.
     */
    public Building(int slot) {
        super(slot);
    }

    /**
     * Sets this object up as a new building of the given type with its top-left corner at (x, y).
     * It resets every field, stamps the footprint and occupancy into the Diplomacy grids, and
     * links a free army for types that have one. It also registers unique roles or spawns pen
     * animals. The abandoned mine conversion calls it again on a live building, so it has to clear
     * every earlier value.
     */
    public final void placeAt(int type, int x, int y, boolean flip) {
        // Clearing done makes the building live again; the building and army loops in this class
        // skip entries whose done flag is set.
        this.done = false;
        this.buildingType = type;
        this.animPhase = Utils.randomInRange(0, 7);
        this.animFrame = 0;
        this.phase = 0;
        this.dirty2 = false;
        this.lastEventTick = 0;
        this.flipped = flip;
        // -1 turns the demolition countdown in reset off.
        this.delayTicks = -1;
        this.blocked = false;
        this.farmProgress = 0;
        this.fatigueLevel = 0;
        this.hitCount = 0;
        this.phaseTicks = 0;
        this.dormant = false;
        this.full = false;
        this.spawned = false;
        this.boostUntilTick = 0;
        // With zero slots itemSlots and labels stay null; otherwise every slot starts at -1, which
        // getTroop treats as no troop.
        int slots = BuildingTypes.getSlotCount(this.buildingType);
        if (slots > 0) {
            this.itemSlots = new int[slots];
            this.labels = new String[slots];
            for (int i = 0; i < slots; i++) {
                this.itemSlots[i] = -1;
                this.labels[i] = null;
            }
        } else {
            this.itemSlots = null;
            this.labels = null;
        }
        this.level = 0;
        // Stock and the per-item tables start empty; the tables are sized to the current item
        // count, and read relies on the same size.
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
        // Nothing is queued for training or carrier duty; runCraftJob and the residence branch of
        // tick both test against noUnit.
        this.fallbackOrder = UnitType.noUnit;
        this.built = false;
        this.pendingAmount = 0;
        // extraValues has to exist before clearCounters, which zeroes Item.count() entries of it.
        this.extraValues = new int[Item.count()];
        this.clearCounters();
        this.enabledFlags = new boolean[4];
        for (int i = 0; i < 4; i++) {
            this.enabledFlags[i] = true;
        }
        // The first Noble's regionId sets the rules: only regions 0 and 4 keep the lumberjack's
        // third toggle on.
        int playerOrder = UnitManager.units[0].regionId;
        if (this.buildingType == BuildingTypes.LUMBERJACK && playerOrder != 0 && playerOrder != 4) {
            this.enabledFlags[2] = false;
        }
        this.hitPoints = 0;
        if (this.buildingType == BuildingTypes.OVERLAY_3X3) {
            // The storage yards that stack goods on their cells (Stockpile) get a 3x3 or a 4x4
            // grid of 2x2 byte entries, all starting at -1; other types keep this table null.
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
        } else if (this.buildingType == BuildingTypes.OVERLAY_4X4) {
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
        // With size 3 and (x, y) = (10, 20) the footprint is 10..12 by 20..22 and the centre is
        // (11, 21); with size 2 it is 10..11, and integer division puts the centre on 10.
        this.minX = x;
        this.minY = y;
        int size = BuildingTypes.getFootprint(this.buildingType);
        this.maxX = this.minX + size - 1;
        this.maxY = this.minY + size - 1;
        this.tileX = (this.maxX + this.minX) / 2;
        this.tileY = (this.maxY + this.minY) / 2;
        for (int bx = this.minX; bx <= this.maxX; bx++) {
            for (int by = this.minY; by <= this.maxY; by++) {
                // Every footprint cell off the entrance line reported by isAdjacent gets tile -1
                // with variant 0; the entrance line keeps its ground tile.
                if (!this.isAdjacent(bx, by, false)) {
                    Diplomacy.setTile((byte) -1, (byte) 0, bx, by);
                }
            }
        }
        // The fortress puts wall tiles on the centre of its first 3 by 3 block and on the four
        // orthogonal neighbours, a plus shape; the corners keep the -1 tile set above.
        if (this.buildingType == BuildingTypes.FORTRESS) {
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX, this.minY + 1);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 1, this.minY);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 1, this.minY + 1);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 1, this.minY + 2);
            Diplomacy.setTile(TileType.wallTile, (byte) 0, this.minX + 2, this.minY + 1);
        }
        // Every footprint cell, entrance line included, gets this building's slot; clearTiles
        // later frees only cells that still hold it.
        for (int bx = this.minX; bx <= this.maxX; bx++) {
            for (int by = this.minY; by <= this.maxY; by++) {
                Diplomacy.setSlot(bx, by, this.slot);
            }
        }
        // Road-bearing types refresh a ring one tile wider than the footprint, so neighbouring
        // road tiles work out their shape against the new cells.
        if (BuildingTypes.hasRoads(this.buildingType)) {
            for (int bx = this.minX - 1; bx <= this.maxX + 1; bx++) {
                for (int by = this.minY - 1; by <= this.maxY + 1; by++) {
                    Diplomacy.refreshTile(bx, by);
                }
            }
        }
        if (BuildingTypes.isProducer(this.buildingType) || this.buildingType == BuildingTypes.ORCHARD) {
            // Finds the spot that workers are routed from; targetX and targetY hold its
            // coordinates, or -1 when none was found.
            this.findTarget();
        }
        // All visit and service stamps start now, so a new building counts as just visited rather
        // than long neglected.
        int tick = CityState.getTick();
        this.lastSpendTime = tick;
        this.lastBoostTime = tick;
        this.cachedTotal = tick;
        this.direction = tick;
        this.lastSellTime = tick;
        this.lastHarvestTick = tick;
        this.lastRepairTick = tick;
        this.abandonTick = tick;
        // category starts from the type's table value, so a type can begin partway along its daily
        // output.
        this.category = BuildingTypes.getCategory(this.buildingType);
        // cost marks the tick for the next category step; setting it to now lets reset step on its
        // first run for types with daily output.
        this.cost = tick;
        // No squad yet; the loop below may link one.
        this.fuel = -1;
        byte unitType = BuildingTypes.getUnitType(this.buildingType);
        if (unitType != UnitType.noUnit) {
            // attach the first free army of the matching side
            Iterator iterator = CityState.armies.iterate();
            while (iterator.hasNext()) {
                Squad army = (Squad) iterator.next();
                // An army is skipped when finished, busy, of another side, or already tied to a
                // building that getBuilding still finds. The first army that passes is linked both
                // ways, and the search stops there.
                if (army.done || army.isBusy() || army.side != unitType || CityState.getBuilding(army.targetId) != null) {
                    continue;
                }
                army.targetId = this.slot;
                this.fuel = army.slot;
                break;
            }
        }
        // Each unique role has a single holder in CityState; placing one of these types replaces
        // the registered building, and demolish clears it in the same order.
        if (this.buildingType == BuildingTypes.TOWN_HALL) {
            CityState.setPanelsEnabled(true);
        } else if (this.buildingType == BuildingTypes.focusedBuilding) {
            CityState.setFocusedBuilding(this);
        } else if (this.buildingType == BuildingTypes.trainingBuilding) {
            CityState.setTrainingBuilding(this);
        } else if (this.buildingType == BuildingTypes.marketBuilding) {
            CityState.setMarketBuilding(this);
        } else if (this.buildingType == BuildingTypes.recruitBuilding) {
            CityState.setRecruitBuilding(this);
        } else if (penKinds(this.buildingType) != null) {
            // the pens get their animals as the map's game comes, from a spawn point a kind (up to
            // 6, one each 1800 ticks at first), and the animals keep near them
            for (byte kind : penKinds(this.buildingType)) {
                CityState.spawnRaider(kind, 6, this.tileX, this.tileY, 1800);
            }
        }
    }

    /**
     * The animals a pen keeps: the pigsty its pigs, the poultry farm its hens and roosters, the
     * shepherd its goats and sheep; null for any other type.
     */
    private static byte[] penKinds(int type) {
        // A new array is built on each call; placeAt calls this twice, once to test and once to
        // loop, and demolish once to test.
        if (type == BuildingTypes.dock) {
            return new byte[] {UnitType.HEN};
        } else if (type == BuildingTypes.kiln) {
            return new byte[] {UnitType.SHEEP, UnitType.RAM};
        } else if (type == BuildingTypes.workshop) {
            return new byte[] {UnitType.DOE, UnitType.STAG};
        }
        return null;
    }

    public final void findTarget() {
        // findExitPath searches from the centre tile. On success its end point, kept in the static
        // ColorMap.pathEndX and pathEndY, becomes the target; -1 in both marks that none was
        // found, and refill and tryFillSlot test for that before routing.
        if (ColorMap.findExitPath(null, this.tileX, this.tileY, this)) {
            this.targetX = ColorMap.pathEndX;
            this.targetY = ColorMap.pathEndY;
        } else {
            this.targetX = -1;
            this.targetY = -1;
        }
    }

    // the lodge's hunter hit its prey: a successful round
    public final void notifyHunt() {
        outputCount++;
    }

    /**
     * Removes this building from the map and city. With withRefund true, lost residents count as
     * lost population and loot may drop; with false they count as desertions. In order it moves
     * garrison troops out, removes slot workers, adjusts population, retags wall neighbours and
     * frees the tiles. It then refreshes roads, schedules loot, undoes unique roles and pens, and
     * registers with the planner. Last it refreshes taxes and coverage and checks whether the
     * goblin village has lost its last defender.
     */
    public final void demolish(boolean withRefund) {
        Squad squad;
        // Only an idle squad moves: each of its up to eight members still inside and standing is
        // sent to the next footprint tile in row order. On a footprint 5..6 wide, the first goes
        // to (5, minY), the second to (6, minY) and the third wraps to (5, minY + 1).
        if (BuildingTypes.hasGarrison(this.buildingType)
                && (squad = CityState.getArmy(this.fuel)) != null && !squad.isBusy()) {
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
        // Every troop still bound to a slot is removed outright, wherever it stands on the map.
        if (this.itemSlots != null) {
            for (int i = 0; i < this.itemSlots.length; i++) {
                Person troop;
                if ((troop = CityState.getTroop(this.itemSlots[i])) != null) {
                    troop.remove();
                }
            }
        }
        // Producers lose their level from the population. With a refund the loss counts as lost
        // population for the month and sets ColorMap.noDeathsSince to -1; without one it counts as
        // desertions.
        if (BuildingTypes.isProducer(this.buildingType)) {
            if (withRefund) {
                CityState.changePopulation(-this.level, true, true);
                CityState.lostPopulation[CityState.month] += this.level;
                ColorMap.noDeathsSince = -1;
            } else {
                CityState.changePopulation(-this.level, true, false);
                CityState.desertions[CityState.month] += this.level;
            }
        }
        if (this.buildingType == BuildingTypes.WALL) {
            // segments three tiles away on either axis take this type too
            Building left;
            // Horizontal neighbours are looked up with false and vertical ones with true as the
            // last argument of getBuildingAt.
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
        // clearTiles frees occupancy and, only when withRefund is true, turns freed ground back
        // into random icon tiles.
        this.clearTiles(withRefund);
        // The same ring as in placeAt is refreshed now that the cells are free, so the roads
        // around them change back.
        if (BuildingTypes.hasRoads(this.buildingType)) {
            for (int bx = this.minX - 1; bx <= this.maxX + 1; bx++) {
                for (int by = this.minY - 1; by <= this.maxY + 1; by++) {
                    Diplomacy.refreshTile(bx, by);
                }
            }
        }
        // Loot by type: a graveyard drops any kind 0..4 and a barrow one of 0, 1 or 3. A crypt
        // drops 0, 1 or 3 with chance 1 in 3, else kind 2 or 4 evenly. A military building drops
        // 0, 1 or 3 with chance 1 in 4, else kind 5 with a random loot item and amount.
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
                // The empty loop body rolls again until the kind is 0, 1 or 3, so each of those
                // three comes up with chance one third.
                while ((dropKind = (byte) Utils.randomInRange(0, 4)) == 2 || dropKind == 4) {}
            } else if (BuildingTypes.isMilitary(this.buildingType)) {
                if (Utils.randomInRange(1, 4) == 1) {
                    while ((dropKind = (byte) Utils.randomInRange(0, 4)) == 2 || dropKind == 4) {}
                } else {
                    dropKind = 5;
                    dropItem = Item.lootItems[Utils.randomInRange(0, Item.lootItems.length - 1)];
                    // The upper bound shrinks with the region index: regionIndex 2 gives 2..6,
                    // regionIndex 0 gives 2..8.
                    dropAmount = Utils.randomInRange(2, 8 - CityState.regionIndex);
                }
            }
            if (dropKind != -1) {
                // The drop lands on a random footprint tile and is handed to MapTimer with a delay
                // argument of 100.
                MapTimer.schedule(dropKind, dropItem, dropAmount, Utils.randomInRange(this.minX, this.maxX),
                        Utils.randomInRange(this.minY, this.maxY), 100);
            }
        }
        // demolition side effects
        if (this.buildingType == BuildingTypes.TOWN_HALL) {
            // The side effects mirror placeAt's chain: the panels are switched off and each unique
            // role is set back to null.
            CityState.setPanelsEnabled(false);
        } else if (this.buildingType == BuildingTypes.GRAVEYARD) {
            // The GRAVEYARD unlock is called on every graveyard demolition, with or without
            // refund.
            Achievements.unlock("GRAVEYARD");
        } else if (this.buildingType == BuildingTypes.focusedBuilding) {
            CityState.setFocusedBuilding(null);
        } else if (this.buildingType == BuildingTypes.trainingBuilding) {
            CityState.setTrainingBuilding(null);
        } else if (this.buildingType == BuildingTypes.marketBuilding) {
            CityState.setMarketBuilding(null);
        } else if (this.buildingType == BuildingTypes.recruitBuilding) {
            CityState.setRecruitBuilding(null);
        } else if (penKinds(this.buildingType) != null) {
            // Pen raiders are removed by the centre tile that placeAt used as their spawn point.
            CityState.removeRaiders(this.tileX, this.tileY);
        }
        // The planner is told only after every map and city side effect above has run.
        CityState.buildings.register(this);

        // finalise and notify
        if (!BuildingTypes.isProducer(this.buildingType)
                && BuildingTypes.getCycleTicks(this.buildingType) > 0) {
            // Types that have a cycle but are not producers feed the tax sums, so taxes are worked
            // out again; producers skip this step.
            CityState.buildings.updateTaxes();
        }
        if (BuildingTypes.getUpkeep(this.buildingType) != 0) {
            // Any type with upkeep changes coverage, so coverage is worked out again.
            CityState.buildings.refreshCoverage();
        }
        if (this.buildingType != BuildingTypes.GOBLIN_HUT
                && BuildingTypes.isMilitary(this.buildingType)) {
            // The goblin village falls once no live military building other than a goblin hut
            // remains. The first one met ends the method; otherwise the first live hut is
            // demolished without refund and the achievement unlocks.
            BuildPlanner buildings = CityState.buildings;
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
                    // The hut's own demolish does not enter this block again because its type is
                    // GOBLIN_HUT, so the recursion goes only one level deep.
                    b.demolish(false);
                    break;
                }
            }
            Achievements.unlock("GOBLINS_VILLAGE");
        }
    }

    private void clearTiles(boolean revert) {
        // Only cells still holding this slot are freed, so a cell already claimed by another
        // building keeps its owner.
        for (int x = this.minX; x <= this.maxX; x++) {
            for (int y = this.minY; y <= this.maxY; y++) {
                if (Diplomacy.occupancy[x][y] == this.slot) {
                    Diplomacy.setSlot(x, y, -1);
                }
                // With revert, each non-entrance cell whose ground is a valid tile and whose
                // overlay is opaque becomes iconTile with a random variant 0..8; without revert
                // the ground stays as it is.
                if (revert && !this.isAdjacent(x, y, false)) {
                    if (TileMap.isValidTile(Diplomacy.tileTypes[x][y], false)
                            && TileType.isOpaque(Diplomacy.overlays[x][y])) {
                        Diplomacy.setTile(TileType.iconTile,
                                (byte) Utils.randomInRange(0, 8), x, y);
                    }
                }
            }
        }
    }

    /**
     * Ticks per production cycle. The rate is yield times level over the type's cycle length, or
     * the raw yield for the watermill; 43200 is divided by it, halved while boosted, and rounded
     * to nearest. Yield 2, level 3 and cycle 6 give rate 1 and 43200 ticks, or 21600 when boosted.
     * It returns 0 when the rate is not positive, for example at level 0, and that turns the
     * production clock in tick off.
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
            return (int) (ticks + 0.5);
        }
        return 0;
    }

    /**
     * Ticks between worker actions, worked out like getCycleTicks but from the secondary yield and
     * with no watermill case. Secondary yield 1, level 2 and cycle 8 give rate 0.25 and 172800
     * ticks, or 86400 when boosted. It returns 0 without a cycle or at level 0, which stops the
     * action clock.
     */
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

    /**
     * True while boostUntilTick is positive and not yet passed; on the tick equal to it the boost
     * still counts, and 0 means never boosted.
     */
    private boolean isBoosted() {
        if (this.boostUntilTick > 0 && this.boostUntilTick >= CityState.getTick()) {
            return true;
        }
        return false;
    }

    /**
     * Lowers level by amount, floored at 0; at 0 the building becomes RUINS and stays abandoned
     * for 10800 ticks. blocked is cleared once level is at most the region's shelf capacity. Level
     * 5 with amount 7 gives 0 and ruins, and level 5 with amount 2 gives 3.
     */
    public final void damage(int amount) {
        this.level = Utils.max(0, this.level - amount);
        if (this.level <= 0) {
            this.buildingType = BuildingTypes.RUINS;
            this.abandonTick = CityState.getTick() + 10800;
        }
        if (this.blocked && this.level <= TradeTables.shelfCapacity[CityState.regionIndex]) {
            this.blocked = false;
        }
    }

    /**
     * Residents who died: the callers count them out of the population themselves.
     */
    public final void removeResidents(int amount) {
        this.damage(amount);
    }

    /**
     * Evicts amount residents: they leave the population as this month's desertions, level drops
     * through damage, and one of them walks out towards the target. If the stored target no longer
     * routes, findTarget runs once and a second try is made; if that fails too, nothing walks out.
     */
    private void refill(int amount) {
        CityState.changePopulation(-amount, false, false);
        this.damage(amount);
        CityState.desertions[CityState.month] += amount;
        boolean spawned = false;
        if (this.targetX >= 0 && this.targetY >= 0) {
            spawned = this.spawnWorker();
        }
        if (!spawned) {
            this.findTarget();
            if (this.targetX >= 0 && this.targetY >= 0) {
                this.spawnWorker();
            }
        }
    }

    /**
     * Plans a route from this building to the target into the shared pathBuffer, creates a troop
     * of one of two kinds chosen evenly at the path's origin, and hands it the path. pathBuffer is
     * shared, so the path is taken before any other planning call.
     */
    private boolean spawnWorker() {
        if (ColorMap.planRoute(ColorMap.pathBuffer, this, this.targetX, this.targetY, true, true, false)) {
            byte unitType = Utils.randomInRange(0, 1) == 0 ? UnitType.paladin : UnitType.spy;
            Person troop = CityState.findTroop(ColorMap.pathBuffer.originX, ColorMap.pathBuffer.originY, unitType);
            troop.setPath(ColorMap.pathBuffer);
            return true;
        }
        return false;
    }

    /**
     * Sends one newcomer towards a free slot. It waits while the city-wide CityState.births stamp
     * lies ahead or ColorMap is not ready. On success it pushes that stamp ahead by
     * ColorMap.randomDelay, so all buildings share a single pace of arrivals.
     */
    private void tryFillSlot() {
        if (CityState.births >= CityState.getTick()) {
            return;
        }
        if (!ColorMap.isReady()) {
            return;
        }
        int ntroops = BuildingTypes.getSlotCount(this.buildingType);
        int freeSlot = -1;
        int totalWork = 0;
        // Live slot troops add their bonusDamage, the amount each is already bringing. freeSlot
        // ends on the last empty index, since each empty slot overwrites it.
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
        // A newcomer brings at most 4, and never more than the room left after level and incoming
        // amounts. A cap of 10 with level 5 and 3 incoming gives min(4, 2) = 2, and a cap already
        // reached stops here.
        int maxToFill = Utils.min(4,
                BuildingTypes.getCycleTicks(this.buildingType) - this.level - totalWork);
        if (maxToFill <= 0) {
            return;
        }
        boolean spawned = false;
        if (this.targetX >= 0 && this.targetY >= 0) {
            spawned = this.spawnInSlot(maxToFill, freeSlot);
        }
        if (!spawned) {
            this.findTarget();
            if (this.targetX >= 0 && this.targetY >= 0) {
                spawned = this.spawnInSlot(maxToFill, freeSlot);
            }
        }
        if (spawned) {
            CityState.births = CityState.getTick() + ColorMap.randomDelay();
        }
    }

    /**
     * Routes from the target to this building, the reverse of spawnWorker, and creates the troop
     * at the target. The troop is bound to this building and slot and stores the amount it brings
     * in bonusDamage, which tryFillSlot adds up on later calls.
     */
    private boolean spawnInSlot(int maxToFill, int slotIdx) {
        if (ColorMap.routeWithFlags(ColorMap.pathBuffer, this.targetX, this.targetY, this, false, false, true, false)) {
            byte unitType = Utils.randomInRange(0, 1) == 0 ? UnitType.slinger : UnitType.spyglass;
            Person troop = CityState.findTroop(this.targetX, this.targetY, unitType);
            troop.targetId = this.slot;
            troop.bonusDamage = maxToFill;
            this.itemSlots[slotIdx] = troop.slot;
            troop.setPath(ColorMap.pathBuffer);
            return true;
        }
        return false;
    }

    /**
     * Routes from the stored target to this building and returns the new troop with its path set,
     * or null when no route is found; it does not call findTarget.
     */
    public final Person spawnEmigrant() {
        if (ColorMap.routeWithFlags(ColorMap.pathBuffer, this.targetX, this.targetY, this, false, false, true, false)) {
            Person troop = CityState.findTroop(this.targetX, this.targetY, UnitType.shieldbearer);
            troop.setPath(ColorMap.pathBuffer);
            return troop;
        }
        return null;
    }

    /**
     * Adds up to amount to level, limited by the room below BuildingTypes.getCycleTicks, and
     * counts the added part in population and this month's rebelCounts. With a cap of 8, level 6
     * and amount 5 it adds 2.
     */
    public final void harvest(int amount) {
        int room = BuildingTypes.getCycleTicks(this.buildingType) - this.level;
        int actual = Utils.min(room, amount);
        this.level += actual;
        CityState.changePopulation(actual, true, false);
        CityState.rebelCounts[CityState.month] += actual;
    }

    /**
     * True for a building with residents that also has output pending, a unit queued or built set;
     * drawBuilding uses it to pick the alternate frames of some types.
     */
    private boolean isActive2() {
        if (this.level <= 0) {
            return false;
        } else if (this.lastKind != -1 || this.fallbackOrder != UnitType.noUnit || this.built) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-tick entry for this building. It runs the demolition countdown, the type's tick before
     * or after the effects, the abandoned mine conversion, daily output icons and steps, the
     * blocked icon, visitor wagons, smoke and sounds. Effects that need a screen position wait
     * until drawBuilding has set dirty2.
     */
    @Override
    public final void reset() {
        // A non-negative delayTicks is a countdown, and while it runs nothing else in this method
        // happens for the tick. The building is demolished on the tick the count reaches zero or
        // below, so a value of 0 demolishes on the next call. A negative value skips the countdown
        // entirely.
        if (this.delayTicks >= 0) {
            // With delayTicks 2, the first call leaves 1 and the second reaches 0 and demolishes
            // with refund.
            this.delayTicks--;
            if (this.delayTicks <= 0) {
                this.demolish(true);
            }
            return;
        }
        // Every other building runs its per-tick update first; wells, fountains and shrines run theirs last.
        if (this.buildingType != BuildingTypes.WELL && this.buildingType != BuildingTypes.FOUNTAIN && this.buildingType != BuildingTypes.SHRINE) {
            this.tick();
        }

        // An abandoned mine with no unit assigned to it turns into a random ore mine
        if (this.buildingType == BuildingTypes.ABANDONED_MINE && CityState.getTick() % 300 == 0) {
            // Every 300 ticks the troops are scanned for a live troop of kind hall whose target is
            // this mine; finding one leaves the mine as it is.
            boolean barindria_exists = false;
            Iterator<Person> it = CityState.troops.iterate();
            while (it.hasNext()) {
                Person t = it.next();
                if (!t.done && !t.dead && t.kind == UnitType.hall && t.targetId == this.slot) {
                    barindria_exists = true;
                    break;
                }
            }
            if (!barindria_exists) {
                // Without revert, clearTiles only frees occupancy; placeAt then stamps the new
                // type on the same corner with flipped false.
                this.clearTiles(false);
                String message;
                String building_name;
                // The loop ends on a roll of 0 or 1, or on 2 outside regions 2 and 4, so in those
                // two regions it rolls again until coal or iron comes up.
                while (true) {
                    int rnd = Utils.randomInRange(0, 2);
                    if (rnd == 0) {
                        this.buildingType = BuildingTypes.COAL_MINE;
                        building_name = "amine.coal";
                        break;
                    } else if (rnd == 1) {
                        this.buildingType = BuildingTypes.IRON_MINE;
                        building_name = "amine.iron";
                        break;
                    } else if (UnitManager.units[0].regionId != 4 &&
                        UnitManager.units[0].regionId != 2) {
                        // Gold is not offered in modes 2 and 4, so those roll again
                        this.buildingType = BuildingTypes.GOLD_MINE;
                        building_name = "amine.gold";
                        break;
                    }
                }
                // placeAt resets every counter, slot and stamp, so the mine starts over as a new
                // building of the chosen type.
                this.placeAt(this.buildingType, this.minX, this.minY, false);
                message = Strings.format("amine", CityState.getLordTitleEx(), Strings.translate(building_name));
                // The notice points at this building's centre tile, now that of the converted
                // mine.
                MailBox.queueMessageWith(CityState.getChancellorTitle(), message, Strings.translate("ok"), this.tileX, this.tileY, CityState.getNoticeFrame(), 0, 0);
            }
        }

        // dailyOutput gives a count per 14400 ticks. While category is below it, icons show every
        // 32 ticks once the building has been drawn, and category rises by one each 14400 / count
        // ticks; a count of 4 steps every 3600 ticks until category reaches 4.
        int type_tiles = BuildingTypes.dailyOutput(this.buildingType);
        if (type_tiles > 0 && this.category < type_tiles) {
            int tk = CityState.getTick();
            // Effects need dirty2, which only drawBuilding sets, and a farm shows them only once
            // it has residents.
            if (this.dirty2 && (this.level > 0 || this.buildingType != BuildingTypes.FARM)) {
                if (tk % 32 == 0) {
                    // visibleIconCount gives 3 icons up to a third of the way, 2 up to two thirds
                    // and 1 after that.
                    int num_icons = this.visibleIconCount(type_tiles);
                    // Houses above level 0 with animPhase 4 or more mirror the icon x position within a
                    // 288-pixel span.
                    boolean add_off = BuildingTypes.isHouse(this.buildingType) && this.level > 0 && this.animPhase >= 4;
                    for (int i = 0; i < num_icons; i++) {
                        int spx;
                        if (add_off) {
                            // Mirrored houses flip the icon's x offset within a 288-pixel span;
                            // the -50 and -78 terms place it relative to the recorded screen
                            // position.
                            spx = this.screenX + 288 - BuildingTypes.iconOffsetX[this.buildingType][i] - 50;
                        } else {
                            spx = this.screenX + BuildingTypes.iconOffsetX[this.buildingType][i] - 50;
                        }
                        SpriteEffect.spawn(Textures.productionIcon, spx, this.screenY + BuildingTypes.iconOffsetY[this.buildingType][i] - 78, 0.8f, 25, 10, 1.0f, true, false, false);
                    }
                }
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(17, this.tileCode());
                }
            }

            if (this.cost <= tk) {
                this.category = this.category + 1;
                // Integer division sets the step length, so a count of 7 steps every 2057 ticks.
                this.cost = tk + 14400 / type_tiles;
            }
        }

        // Adding slot to the tick puts the 48-tick blink out of step, so blocked houses side by
        // side do not flash together.
        if (this.blocked && this.dirty2 && BuildingTypes.isHouse(this.buildingType) && (CityState.getTick() + this.slot) % 48 == 0) {
            SpriteEffect.spawn(Textures.blockedIcon, this.screenX + 144 - Textures.blockedIcon.tileWidth / 2, this.screenY + 108 - Textures.blockedIcon.tileHeight / 2, 0.2f, 25, 8, 1.0f, false, false, false);
        }

        // CityState.ranking acts as a budget of visitors. A house of tier 2 or more with residents
        // and road access has a 1 in 100 chance each tick to spend one on a wagon at a free tile
        // in the ring one tile around its footprint.
        if (CityState.ranking > 0 && BuildingTypes.isHouse(this.buildingType) && this.level > 0 && this.getTier() >= 2 && this.hasAdjacentRoute() && Utils.randomInRange(1, 100) == 1) {
            int rnd_x = Utils.randomInRange(this.minX - 1, this.maxX + 1);
            int rnd_y = Utils.randomInRange(this.minY - 1, this.maxY + 1);
            if (Diplomacy.isFree(rnd_x, rnd_y, true)) {
                Person t = CityState.findTroop(rnd_x, rnd_y, UnitType.wagon);
                t.targetId = this.slot;
                // The variant range grows with tier: tiers 2 and 3 pick 0..1, 4 and 5 pick 2..5, 6
                // to 8 pick 6..11, and 9 or more pick 12..17.
                int tl = this.getTier();
                if (tl <= 3) {
                    t.variant = (byte)Utils.randomInRange(0, 1);
                } else if (tl <= 5) {
                    t.variant = (byte)Utils.randomInRange(2, 5);
                } else if (tl <= 8) {
                    t.variant = (byte)Utils.randomInRange(6, 11);
                } else {
                    t.variant = (byte)Utils.randomInRange(12, 17);
                }
                t.facing = Utils.randomInRange(0, 7);
                // The budget is spent only when a free tile was found; a miss leaves ranking as it
                // was and tries again on a later tick.
                CityState.ranking--;
            }
        }

        // Effects
        boolean is_on_screen = false;
        // isActive is true below phase 11, and placeAt starts phase at 0, so most buildings pass
        // this test each tick; one whose phase reached 12, or 11 with built set, passes only
        // through the listed types.
        if (this.isActive() || this.buildingType == BuildingTypes.MARKET && this.full || this.buildingType == BuildingTypes.ABANDONED_MINE || BuildingTypes.isMonument(this.buildingType) || this.buildingType == BuildingTypes.BATHHOUSE || this.buildingType == BuildingTypes.TAVERN || this.buildingType == BuildingTypes.CHAPEL || this.buildingType == BuildingTypes.BATHHOUSE) {
            this.animFrame = this.animFrame + 1;

            if (this.dirty2) {
                // Each smoke source fires once per animFrame period: the smithy every 48 frames,
                // at 40, 88, 136 and on. The pixel offsets put each puff on that sprite's chimney.
                if (this.buildingType == BuildingTypes.SMITHY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackSmallFrames, this.screenX + 44, this.screenY + 18, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.ARMORY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackSmallFrames, this.screenX + 52, this.screenY + 63, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.FOUNDRY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackSmallFrames, this.screenX + 88, this.screenY + 127, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.WEAPONSMITH && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackSmallFrames, this.screenX + 51, this.screenY + 27, 0.6f, 10, 8, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.BAKERY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 79, this.screenY + 13, 0.4f, 10, 12, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.BREWERY && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 85, this.screenY + 10, 0.4f, 10, 12, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.SMOKEHOUSE && this.animFrame % 64 == 60) {
                    SpriteEffect.spawn(Textures.smokeWhiteFrames, this.screenX + 126, this.screenY + 92, 0.4f, 10, 12, 0.8f, false, false, false);
                } else if (this.buildingType == BuildingTypes.CHANDLERY && this.animFrame % 40 == 32) {
                    SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 93, this.screenY + 8, 0.5f, 10, 12, 0.6f, false, false, false);
                } else if (this.buildingType == BuildingTypes.DYE_HOUSE && this.animFrame % 40 == 32) {
                    SpriteEffect.spawn(Textures.smokeWhiteFrames, this.screenX + 41, this.screenY + 50, 0.4f, 10, 14, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.FORGE && this.animFrame % 48 == 24) {
                    SpriteEffect.spawn(Textures.smokeBlackSmallFrames, this.screenX + 78, this.screenY + 142, 0.6f, 10, 8, 0.8f, false, false, false);
                } else if (this.buildingType == BuildingTypes.KILN && this.animFrame % 48 == 40) {
                    SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 55, this.screenY + 27, 0.4f, 10, 12, 1.0f, false, false, false);
                } else if (this.buildingType == BuildingTypes.BATHHOUSE && this.animFrame % 64 == 32) {
                    SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 56, this.screenY + 62, 0.35f, 10, 14, 0.75f, true, false, false);
                } else if (this.buildingType == BuildingTypes.CASTLE) {
                    // A castle at phase 12 shows only two chimney plumes. Below 12 it shows
                    // construction smoke while built is set.
                    if (this.phase == 12) {
                        if (this.animFrame % 64 == 32) {
                            SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 419, this.screenY + 296, 0.35f, 10, 14, 0.75f, true, false, false);
                            SpriteEffect.spawn(Textures.smokeBlackFrames, this.screenX + 454, this.screenY + 279, 0.35f, 10, 14, 0.75f, true, false, false);
                        }
                    } else if (this.built) {
                        // phase / 4 is the construction stage: phases 0 to 3 give stage 0, 4 to 7
                        // stage 1 and 8 to 11 stage 2. Later stages add plumes, and each plume's
                        // offset is 5 frames more, so they puff in turn.
                        int smk_phase = this.phase / 4;
                        if (smk_phase == 0) {
                            this.drawSmoke(225, 251, this.screenX, this.screenY, 0, false);
                            this.drawSmoke(301, 402, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(519, 287, this.screenX, this.screenY, 10, false);
                        } else if (smk_phase == 1) {
                            this.drawSmoke(164, 273, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(205, 411, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(370, 237, this.screenX, this.screenY, 10, false);
                            this.drawSmoke(483, 348, this.screenX, this.screenY, 15, false);
                        } else {
                            this.drawSmoke(164, 273, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(205, 411, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(370, 237, this.screenX, this.screenY, 10, false);
                            this.drawSmoke(483, 348, this.screenX, this.screenY, 15, false);
                            this.drawSmoke(390, 26, this.screenX, this.screenY, 20, false);
                        }
                    }
                } else if (this.buildingType == BuildingTypes.CATHEDRAL) {
                    // Cathedral, palace and fortress show smoke only below phase 12 and while
                    // built is set. At phase 12 they show none.
                    if (this.phase < 12 && this.built) {
                        int smk_phase = this.phase / 4;
                        if (smk_phase == 0) {
                            this.drawSmoke(123, 238, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(274, 384, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(454, 312, this.screenX, this.screenY, 10, false);
                        } else if (smk_phase == 1) {
                            this.drawSmoke(123, 238, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(274, 384, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(431, 196, this.screenX, this.screenY, 10, false);
                            this.drawSmoke(454, 312, this.screenX, this.screenY, 15, false);
                        } else {
                            this.drawSmoke(123, 238, this.screenX, this.screenY, 0, true);
                            this.drawSmoke(218, 196, this.screenX, this.screenY, 5, true);
                            this.drawSmoke(274, 384, this.screenX, this.screenY, 10, true);
                            this.drawSmoke(362, 211, this.screenX, this.screenY, 15, false);
                            this.drawSmoke(454, 312, this.screenX, this.screenY, 20, false);
                        }
                    }
                } else if (this.buildingType == BuildingTypes.PALACE) {
                    if (this.phase < 12 && this.built) {
                        // The palace always shows three plumes while building, a fourth from stage
                        // 1 and a fifth from stage 2.
                        int smk_phase = this.phase / 4;
                        this.drawSmoke(62, 281, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(244, 336, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(515, 327, this.screenX, this.screenY, 10, false);
                        if (smk_phase > 0) {
                            this.drawSmoke(402, 266, this.screenX, this.screenY, 15, false);
                        }
                        if (smk_phase >= 2) {
                            this.drawSmoke(188, 180, this.screenX, this.screenY, 20, true);
                        }
                    }
                } else if (this.buildingType == BuildingTypes.FORTRESS && this.phase < 12 && this.built) {
                    // The fortress uses the cathedral's staging, three, four and then five plumes,
                    // at its own positions.
                    int smk_phase = this.phase / 4;
                    if (smk_phase == 0) {
                        this.drawSmoke(73, 232, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(268, 303, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(482, 256, this.screenX, this.screenY, 10, false);
                    } else if (smk_phase == 1) {
                        this.drawSmoke(73, 232, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(268, 303, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(410, 307, this.screenX, this.screenY, 10, false);
                        this.drawSmoke(482, 256, this.screenX, this.screenY, 15, false);
                    } else {
                        this.drawSmoke(73, 232, this.screenX, this.screenY, 0, true);
                        this.drawSmoke(153, 328, this.screenX, this.screenY, 5, true);
                        this.drawSmoke(268, 303, this.screenX, this.screenY, 10, true);
                        this.drawSmoke(410, 307, this.screenX, this.screenY, 15, false);
                        this.drawSmoke(482, 256, this.screenX, this.screenY, 20, false);
                    }
                }
            }

            // Sound channels passed to raiseSoundLevel differ by type. Types that set is_on_screen
            // also raise channel 9 after this chain, so the smithy raises 2 and 9 while the armory
            // raises only 2.
            if (this.buildingType == BuildingTypes.SMITHY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.ARMORY) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.SAWMILL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(18, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.WEAPONSMITH) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.FOUNDRY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.BAKERY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(0, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.BATHHOUSE) {
                // The bathhouse raises no channel of its own, only channel 9 through is_on_screen.
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
            } else if (BuildingTypes.isMonument(this.buildingType)) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    // A finished castle raises only channel 9; other finished monuments stay
                    // silent.
                    if (this.phase == 12) {
                        if (this.buildingType == BuildingTypes.CASTLE) {
                            is_on_screen = true;
                        }
                    } else if (this.built) {
                        // Hammer sounds fire on the same frames as drawSmoke's puffs. Offsets 0, 5
                        // and 10 sound at every stage, 15 from stage 1 and 20 from stage 2, each
                        // when (animFrame + offset) % 32 is 12.
                        int smk_phase = this.phase / 4;
                        boolean hasFx = false;
                        if (smk_phase >= 0) {
                            hasFx = this.animFrame % 32 == 12 || (this.animFrame + 5) % 32 == 12 || (this.animFrame + 10) % 32 == 12;
                        }
                        if (!hasFx && smk_phase > 0) {
                            hasFx = (this.animFrame + 15) % 32 == 12;
                        }
                        if (!hasFx && smk_phase >= 2) {
                            hasFx = (this.animFrame + 20) % 32 == 12;
                        }

                        if (hasFx) {
                            // One of three cutTreeSounds is picked at random for each hit.
                            ColorMap.cutTreeSounds[Utils.randomInRange(0, 2)].play(this.tileCode());
                        }
                    }
                }
            } else if (this.buildingType == BuildingTypes.BREWERY) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(1, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.SMOKEHOUSE || this.buildingType == BuildingTypes.CHANDLERY || this.buildingType == BuildingTypes.DYE_HOUSE || this.buildingType == BuildingTypes.CHARCOAL_KILN) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
            } else if (this.buildingType == BuildingTypes.FORGE) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(2, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.WOODCUTTER) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(3, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.QUARRY) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(4, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.STONE_MINE || this.buildingType == BuildingTypes.COAL_MINE || this.buildingType == BuildingTypes.IRON_MINE || this.buildingType == BuildingTypes.GOLD_MINE) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(20, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.FISHERY) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(5, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.MILL || this.buildingType == BuildingTypes.WINDMILL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(6, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.BUTCHER) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(7, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.WEAVER || this.buildingType == BuildingTypes.TAILOR) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(8, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.STABLE) {
                // The stable makes its sound only while it holds itemId53.
                if (Diplomacy.isOnScreen(this.tileX, this.tileY) && this.inventory.hasAny(Item.itemId53)) {
                    ColorMap.raiseSoundLevel(11, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.SCHOOL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(12, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.KILN) {
                is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                if (is_on_screen) {
                    ColorMap.raiseSoundLevel(13, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.POTTERY) {
                // The pottery's channel follows its pending output: itemId51 uses channel 14
                // without channel 9, and anything else uses 13 plus 9.
                if (this.lastKind == Item.itemId51) {
                    if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                        ColorMap.raiseSoundLevel(14, this.tileCode());
                    }
                } else {
                    is_on_screen = Diplomacy.isOnScreen(this.tileX, this.tileY);
                    if (is_on_screen) {
                        ColorMap.raiseSoundLevel(13, this.tileCode());
                    }
                }
            } else if (this.buildingType == BuildingTypes.MARKET && this.full) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(15, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.TAVERN) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(16, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.GLASSWORKS) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(14, this.tileCode());
                }
            } else if (this.buildingType == BuildingTypes.CHAPEL) {
                if (Diplomacy.isOnScreen(this.tileX, this.tileY)) {
                    ColorMap.raiseSoundLevel(19, this.tileCode());
                }
            }
            if (is_on_screen) {
                ColorMap.raiseSoundLevel(9, this.tileCode());
            }
        }

        if (this.buildingType == BuildingTypes.WELL || this.buildingType == BuildingTypes.FOUNTAIN || this.buildingType == BuildingTypes.SHRINE) {
            this.tick();
        }
    }

    /**
     * Packs the centre tile into the index Diplomacy uses for sound placed by position.
     */
    private int tileCode() {
        return Diplomacy.tileIndex(this.tileX, this.tileY);
    }

    // Per-tick update: special building actions, worker dispatch, production and supply requests.
    public final void tick() {
        // A garrison tries a trade each tick once it has residents and, where its type needs one,
        // a road.
        if (buildingType == BuildingTypes.garrison) {
            if (isConnected() && level > 0) {
                CityState.garrisons.tryTrade(this);
            }
        } else if (BuildingTypes.isSquadBuilding(buildingType)) {
            // A squad building sends its idle, non-empty squad out around itself whenever
            // findAvailablePerson returns someone for it.
            Squad squad = CityState.getArmy(fuel);
            if (squad != null && !squad.isBusy() && squad.getMemberCount() > 0
                    && CityState.troops.findAvailablePerson(this, false) != null) {
                squad.deployAround(this);
            }
        } else if (buildingType == BuildingTypes.residence) {
            // A residence's slot-0 visitor who is standing inside is moved to a free tile next to
            // it when findAvailablePerson returns someone.
            Person visitor = CityState.getTroop(itemSlots[0]);
            if (visitor != null && visitor.isInside(this)
                    && CityState.troops.findAvailablePerson(this, false) != null) {
                relocateUnit(visitor);
            }
        } else if (!full && BuildingTypes.spawnsCarriers(buildingType) && buildingType != BuildingTypes.raidTarget
                && CityState.incomeEnabled && CityState.cycleOffset <= CityState.getTick()) {
            // Carrier starts are paced by the shared CityState.cycleOffset, so at most one carrier
            // starts per interval across all such buildings; full buildings and the raid target
            // type never start one. findNearestBuilding leaves its route in pathBuffer, and the
            // messenger takes that route at once.
            Building warehouse = CityState.buildings.findNearestBuilding(ColorMap.pathBuffer, this);
            if (warehouse != null) {
                Person messenger = CityState.findTroop(ColorMap.pathBuffer.originX, ColorMap.pathBuffer.originY,
                        UnitType.siegeWorkshop);
                messenger.setPath(ColorMap.pathBuffer);
                messenger.targetId = slot;
                // After a send, the next start waits the restock interval for the region and year.
                // After a failed search it waits RECRUIT_INTERVAL ticks, so a city with no
                // destination does not search on every tick.
                CityState.cycleOffset += TradeTables.restockInterval(CityState.regionIndex, CityState.year);
            } else {
                CityState.cycleOffset += RECRUIT_INTERVAL;
            }
        }

        // Fillable types do nothing else in tick. They try to fill a slot only when hitPoints is
        // 0, they are not blocked, they are connected and abandonTick has passed, and they never
        // run the action or production clocks.
        if (BuildingTypes.isFillable(buildingType)) {
            if (hitPoints == 0 && !blocked && isConnected() && abandonTick <= CityState.getTick()) {
                tryFillSlot();
                return;
            }
        } else if (BuildingTypes.isRaidType(buildingType)) {
            // Raid types other than the raid target run updateRaid and return; the raid target
            // type does nothing further in tick.
            if (buildingType != BuildingTypes.raidTarget) {
                updateRaid();
                return;
            }
        } else {
            // The action clock: once workTicks have passed since lastActionTick, the type's worker
            // action is tried, and each success restamps lastActionTick. A failure leaves the
            // stamp as it is, so the try repeats on every later tick and the failure counters grow
            // each time.
            int workTicks = getSecondaryCycleTicks();
            if (workTicks > 0 && lastActionTick + workTicks <= CityState.getTick()) {
                workAttempts++;
                // Every type except the three ranged ones sends a worker; the ranged types shoot
                // in the else branch.
                if (buildingType != BuildingTypes.barracks && buildingType != BuildingTypes.archeryRange
                        && buildingType != BuildingTypes.siegeEngine) {
                    if (buildingType == BuildingTypes.field) {
                        // The field sends a harvest only when slot 0 has no live worker; the
                        // positive grain amount from take goes with the harvest job.
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            int produced = inventory.take(this, Item.grain, 2, false);
                            if (produced > 0) {
                                // A recipe that does not start counts in noResourceCount and
                                // missing grain counts in rawStorageFullCount; neither restamps
                                // lastActionTick.
                                if (Crafting.tryRecipe(Jobs.fieldHarvest, this, 0, Item.grain, produced)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    noResourceCount++;
                                }
                            } else {
                                rawStorageFullCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.woodcutter) {
                        // The woodcutter goes out when at least one of its three first toggles is
                        // on; outputCount counts only successful rounds.
                        if (CityState.getTroop(itemSlots[0]) == null
                                && (enabledFlags[0] || enabledFlags[2] || enabledFlags[1])) {
                            if (Crafting.tryRecipe(Jobs.woodcutterRound, this, 0)) {
                                lastActionTick = CityState.getTick();
                                outputCount++;
                            } else {
                                noAnimalCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.hunterLodge) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            // The order in which the trips are tried depends on the month
                            boolean attempted = false;
                            // Trip order by month: 0 is hide, straw, forage; 1 is straw, hide,
                            // forage; 2 is straw, forage, river; 3 is straw, river, forage; 4 is
                            // fish, straw, river; 5 is straw, fish, river. 6 and 8 are wood, fish,
                            // trap; 7 and 9 are fish, wood, trap; 10 is hide, wood; any other
                            // month is wood, hide.
                            if (CityState.month == 0) {
                                if (enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                    if (!attempted && enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                }
                            } else if (CityState.month == 1) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                                    if (!attempted && enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                }
                            } else if (CityState.month == 2) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                    if (!attempted && enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                }
                            } else if (CityState.month == 3) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                    if (!attempted && enabledFlags[0])
                                        attempted = Crafting.tryRecipe(Jobs.forageTrip, this, 0);
                                }
                            } else if (CityState.month == 4) {
                                if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                    if (!attempted && enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                }
                            } else if (CityState.month == 5) {
                                if (enabledFlags[3] && inventory.take(this, Item.straw, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.strawTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                    if (!attempted && enabledFlags[1])
                                        attempted = Crafting.tryRecipe(Jobs.riverTrip, this, 0);
                                }
                            } else if (CityState.month == 6 || CityState.month == 8) {
                                if (enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                    if (!attempted && enabledFlags[3])
                                        attempted = Crafting.tryRecipe(Jobs.trapTrip, this, 0);
                                }
                            } else if (CityState.month == 7 || CityState.month == 9) {
                                if (enabledFlags[0] && inventory.take(this, Item.fish, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.fishTrip, this, 0);
                                if (!attempted) {
                                    if (enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                        attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                                    if (!attempted && enabledFlags[3])
                                        attempted = Crafting.tryRecipe(Jobs.trapTrip, this, 0);
                                }
                            } else if (CityState.month == 10) {
                                if (enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                                if (!attempted && enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                            } else {
                                if (enabledFlags[1] && inventory.take(this, Item.wood, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.woodTrip, this, 0);
                                if (!attempted && enabledFlags[2] && inventory.take(this, Item.hide, 1, false) > 0)
                                    attempted = Crafting.tryRecipe(Jobs.hideTrip, this, 0);
                            }
                            // A lodge that started nothing counts no failure and keeps its old
                            // stamp, so it tries again on the next tick.
                            if (attempted) {
                                lastActionTick = CityState.getTick();
                            }
                        }
                    } else if (buildingType == BuildingTypes.mill) {
                        // The mill sends a firewood run only while it holds a ration and slot 0 is
                        // free.
                        if (CityState.getTroop(itemSlots[0]) == null && inventory.hasAny(Item.ration)) {
                            if (inventory.take(this, Item.firewood, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.firewoodRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    noResourceCount++;
                                }
                            } else {
                                rawStorageFullCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.bakery) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            if (inventory.take(this, Item.malt, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.maltRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    noResourceCount++;
                                }
                            } else {
                                rawStorageFullCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.smithy) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            if (inventory.take(this, Item.hops, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.hopsRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    noResourceCount++;
                                }
                            } else {
                                rawStorageFullCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.tannery) {
                        if (CityState.getTroop(itemSlots[0]) == null) {
                            if (inventory.take(this, Item.honey, 1, false) > 0) {
                                if (Crafting.tryRecipe(Jobs.honeyRun, this, 0)) {
                                    lastActionTick = CityState.getTick();
                                } else {
                                    noResourceCount++;
                                }
                            } else {
                                rawStorageFullCount++;
                            }
                        }
                    } else if (buildingType == BuildingTypes.workshop) {
                        // The workshop needs both of its slots free; the ore run goes out from
                        // slot 0 and the reed run from slot 1.
                        if (CityState.getTroop(itemSlots[0]) == null && CityState.getTroop(itemSlots[1]) == null) {
                            boolean needStock = false, jobFailed = false, done = false;
                            if (enabledFlags[0]) {
                                if (inventory.take(this, Item.ironOre, 1, false) > 0) {
                                    if (Crafting.tryRecipe(Jobs.oreRun, this, 0)) {
                                        lastActionTick = CityState.getTick();
                                        done = true;
                                    } else {
                                        jobFailed = true;
                                    }
                                } else {
                                    needStock = true;
                                }
                            }
                            // The reed run is tried only if the ore run did not start. Each
                            // failure flag is set at most once, so one cycle adds at most 1 to
                            // storageFullCount and at most 1 to rawStorageFullCount.
                            if (!done && enabledFlags[1]) {
                                if (inventory.take(this, Item.reed, 1, false) > 0) {
                                    if (Crafting.tryRecipe(Jobs.reedRun, this, 1)) {
                                        lastActionTick = CityState.getTick();
                                        done = true;
                                    } else if (!jobFailed) {
                                        jobFailed = true;
                                    }
                                } else if (!needStock) {
                                    needStock = true;
                                }
                            }
                            if (!done) {
                                if (jobFailed) storageFullCount++;
                                if (needStock) rawStorageFullCount++;
                            }
                        }
                    } else if (buildingType != BuildingTypes.market && buildingType != BuildingTypes.garrison) {
                        // Wells, stables, dairies, the pens, shepherd huts and a brewery holding
                        // cheese run the generic service job in the else branch. Every other type
                        // picks its own job here, and a type that no branch below matches does
                        // nothing.
                        if (buildingType != BuildingTypes.well && buildingType != BuildingTypes.stable
                                && buildingType != BuildingTypes.dairy && buildingType != BuildingTypes.sheepPen
                                && buildingType != BuildingTypes.cowPen && buildingType != BuildingTypes.shepherdHut
                                && (buildingType != BuildingTypes.brewery || !inventory.hasAny(Item.cheese))) {
                            if (buildingType == BuildingTypes.bakehouse) {
                                if (CityState.getTroop(itemSlots[0]) == null) {
                                    // Inputs are probed once up front. Each delivery needs its
                                    // toggle and either stone or its own item; the order is sand
                                    // on toggle 2, lime on toggle 1 and reed on toggle 0, and the
                                    // first recipe that starts wins.
                                    boolean acted = false;
                                    boolean hasStone = inventory.take(this, Item.stone, 1, false) > 0;
                                    boolean hasSand = inventory.take(this, Item.sand, 1, false) > 0;
                                    boolean hasLime = inventory.take(this, Item.lime, 1, false) > 0;
                                    boolean hasReed = inventory.take(this, Item.reed, 1, false) > 0;
                                    boolean jobFailed = false, noInputs = false;
                                    if (enabledFlags[2]) {
                                        if (!hasStone && !hasSand) {
                                            noInputs = true;
                                        } else if (Crafting.tryRecipe(Jobs.sandDelivery, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                            acted = true;
                                        } else {
                                            jobFailed = true;
                                        }
                                    }
                                    if (!acted) {
                                        if (enabledFlags[1]) {
                                            if (!hasStone && !hasLime) {
                                                if (!noInputs) noInputs = true;
                                            } else if (Crafting.tryRecipe(Jobs.limeDelivery, this, 0)) {
                                                lastActionTick = CityState.getTick();
                                                acted = true;
                                            } else if (!jobFailed) {
                                                jobFailed = true;
                                            }
                                        }
                                        if (!acted && enabledFlags[0]) {
                                            if (!hasStone && !hasReed) {
                                                if (!noInputs) noInputs = true;
                                            } else if (Crafting.tryRecipe(Jobs.reedDelivery, this, 0)) {
                                                lastActionTick = CityState.getTick();
                                                acted = true;
                                            } else if (!jobFailed) {
                                                jobFailed = true;
                                            }
                                        }
                                        if (!acted) {
                                            if (jobFailed) storageFullCount++;
                                            if (noInputs) rawStorageFullCount++;
                                        }
                                    }
                                }
                            } else if (buildingType == BuildingTypes.chapel) {
                                if (CityState.getTroop(itemSlots[0]) == null) {
                                    // The chapel counts a missing pig in noLocationCount rather
                                    // than rawStorageFullCount.
                                    if (inventory.take(this, Item.pig, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.pigRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            noResourceCount++;
                                        }
                                    } else {
                                        noLocationCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.quarryYard) {
                                if (CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.flax, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.flaxRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            noResourceCount++;
                                        }
                                    } else {
                                        rawStorageFullCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.foundry) {
                                // The foundry works only from month 8 on; a missing grape counts
                                // in noLocationCount.
                                if (CityState.month >= 8 && CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.grape, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.grapeRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            noResourceCount++;
                                        }
                                    } else {
                                        noLocationCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.cidery) {
                                // The cidery works only from month 6 on, with the same counters as
                                // the foundry.
                                if (CityState.month >= 6 && CityState.getTroop(itemSlots[0]) == null) {
                                    if (inventory.take(this, Item.apple, 1, false) > 0) {
                                        if (Crafting.tryRecipe(Jobs.appleRun, this, 0)) {
                                            lastActionTick = CityState.getTick();
                                        } else {
                                            noResourceCount++;
                                        }
                                    } else {
                                        noLocationCount++;
                                    }
                                }
                            } else if (buildingType == BuildingTypes.creamery
                                    && CityState.getTroop(itemSlots[0]) == null) {
                                // The creamery's slot test is part of the branch condition, so
                                // when its slot is busy it falls past every branch and does
                                // nothing.
                                if (inventory.take(this, Item.cheese, 1, false) > 0) {
                                    if (Crafting.tryRecipe(Jobs.cheeseRun, this, 0)) {
                                        lastActionTick = CityState.getTick();
                                    } else {
                                        noResourceCount++;
                                    }
                                } else {
                                    noLocationCount++;
                                }
                            }
                        } else if (CityState.getTroop(itemSlots[0]) == null
                                && Crafting.tryRecipe(Jobs.serviceRun, this, 0)) {
                            // The generic service run starts only with slot 0 free, and a failure
                            // counts nothing.
                            lastActionTick = CityState.getTick();
                        }
                    } else if (checkAllSlots(0)) {
                        // checkAllSlots restamps the action clock only when a carrier actually
                        // went out.
                        lastActionTick = CityState.getTick();
                    }
                } else {
                    // Ranged types shoot at the person found by findAvailablePerson. The siege
                    // engine also needs 2500 in CityState.deathCount and spends it, logging the
                    // same amount as this month's tribute revenue.
                    Person target;
                    if ((buildingType != BuildingTypes.siegeEngine || CityState.deathCount >= 2500)
                            && (target = CityState.troops.findAvailablePerson(this,
                                    buildingType == BuildingTypes.siegeEngine)) != null) {
                        // Shots start from the footprint centre: minX 10 and maxX 12 give 11.0,
                        // and a 2-wide footprint 10..11 gives 10.5.
                        float centerX = (minX + maxX) * 0.5F;
                        float centerY = (minY + maxY) * 0.5F;
                        if (buildingType == BuildingTypes.siegeEngine) {
                            CityState.deathCount -= 2500;
                            CityState.tributeRevenue[1][CityState.month] += 2500;
                            CityState.spawnProjectile(1, 150, 186, 36, 12.0F, centerX, centerY, null, this, target,
                                    -1, -1);
                            if (Diplomacy.isTileVisible(tileX, tileY)) {
                                UnitType.playAttackSound(UnitType.siegeCrew);
                            }
                        } else {
                            CityState.spawnProjectile(0, 90, 126, 36, 18.0F, centerX, centerY, null, this, target,
                                    -1, -1);
                            if (Diplomacy.isTileVisible(tileX, tileY)) {
                                UnitType.playAttackSound(UnitType.archer);
                            }
                        }
                        // The stamp is set only after a shot, so a tower with no target checks
                        // again on every tick.
                        lastActionTick = CityState.getTick();
                    }
                }
            }

            // With actionDelay 0 the condition holds on any tick at or past cycleTicks.
            // processPendingAction sets it to 0, while the residence, feast and training branches
            // restamp it with the current tick to start a wait.
            int cycleTicks = getCycleTicks();
            // The production cycle has its own clock, actionDelay, that works apart from
            // the action clock above; both can fire in the same tick.
            if (cycleTicks > 0 && actionDelay + cycleTicks <= CityState.getTick()) {
                productionAttempts++;
                // The kiln and dock first check with a convert whose commit flag is false that one
                // unit can be handled. They then start the delivery, and if a carrier now sits in
                // slot 0 they commit the conversion and load that carrier with one unit.
                if (buildingType == BuildingTypes.kiln) {
                    if (CityState.getTroop(itemSlots[0]) == null
                            && inventory.convert(this, (byte) -1, 0, Item.wood, 1, false, true)) {
                        if (Crafting.tryRecipe(Jobs.woodDelivery, this, 0)) {
                            Person carrier = CityState.getTroop(itemSlots[0]);
                            if (carrier != null) {
                                inventory.tryConvert(this, (byte) -1, 0, Item.wood, 1, true);
                                carrier.carriedType = Item.wood;
                                carrier.carriedAmount = 1;
                            }
                        } else {
                            // A delivery recipe that does not start counts in
                            // productionNoAnimalCount.
                            productionNoAnimalCount++;
                        }
                    }
                } else if (buildingType == BuildingTypes.dock) {
                    if (CityState.getTroop(itemSlots[0]) == null
                            && inventory.convert(this, (byte) -1, 0, Item.fish, 1, false, true)) {
                        if (Crafting.tryRecipe(Jobs.fishDelivery, this, 0)) {
                            Person carrier = CityState.getTroop(itemSlots[0]);
                            if (carrier != null) {
                                inventory.tryConvert(this, (byte) -1, 0, Item.fish, 1, true);
                                carrier.carriedType = Item.fish;
                                carrier.carriedAmount = 1;
                            }
                        } else {
                            productionNoAnimalCount++;
                        }
                    }
                } else if (buildingType == BuildingTypes.chapel) {
                    // Most converters first settle any pending action, which counts toward
                    // outputCount. The conversion after it is tried every cycle, even when
                    // nothing was pending.
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.meat, 2, Item.pig, 1, true, true);
                } else if (buildingType == BuildingTypes.foundry) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.wine, 1, Item.grape, 1, true, true);
                } else if (buildingType == BuildingTypes.weaver) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.linen, 1, Item.flax, 1, true, true);
                } else if (buildingType == BuildingTypes.cidery) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertPair(this, Item.cider, 1, Item.apple, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.creamery) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertPair(this, Item.cheese, 1, Item.milk, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.vinegarWorks) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.tryStore(this, Item.vinegar, 1, Item.cider, 1, Item.wood, 1, Item.grain, 1,
                            Item.water, 1, true, true);
                } else if (buildingType == BuildingTypes.mill) {
                    // The mill settles its pending action without adding to outputCount, then
                    // makes 1 ration from 4 flour.
                    processPendingAction();
                    inventory.tryConvert(this, Item.ration, 1, Item.flour, 4, true);
                } else if (buildingType == BuildingTypes.gristMill) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.flour, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.cistern) {
                    // The cistern makes 1 water with no input and also settles without counting
                    // output.
                    processPendingAction();
                    inventory.tryConvert(this, Item.water, 1, (byte) -1, 0, true);
                } else if (buildingType == BuildingTypes.residence) {
                    if (CityState.getTroop(itemSlots[0]) == null) {
                        // Alternates between waiting one cycle and sending out a new carrier
                        if (fallbackOrder == UnitType.noUnit) {
                            fallbackOrder = UnitType.carrier;
                            phaseTicks = 0;
                            actionDelay = CityState.getTick();
                        } else {
                            Person resident = CityState.findTroop(tileX, tileY, UnitType.carrier);
                            resident.targetId = slot;
                            itemSlots[0] = resident.slot;
                            resident.setBehavior(Behaviors.get(Behaviors.guard), false);
                            fallbackOrder = UnitType.noUnit;
                            actionDelay = 0;
                        }
                    } else {
                        actionDelay = 0;
                    }
                } else if (buildingType == BuildingTypes.school) {
                    // The four training types pass the unit to train and up to three items;
                    // runCraftJob asks canTrain for 1 of each of the first two items and amount3
                    // of the third.
                    runCraftJob(UnitType.scholar, Item.varnish, 1, Item.tonic, 1, (byte) -1, 0);
                } else if (buildingType == BuildingTypes.library) {
                    runCraftJob(UnitType.scribe, Item.varnish, 1, Item.pastry, 1, (byte) -1, 0);
                } else if (buildingType == BuildingTypes.trainingGround) {
                    runCraftJob(UnitType.archer, Item.pottery, 1, Item.mortar, 1, (byte) -1, 0);
                } else if (buildingType == BuildingTypes.temple) {
                    runCraftJob(UnitType.priest, Item.pottery, 1, Item.pastry, 1, Item.cart, 1);
                } else if (buildingType == BuildingTypes.apothecary) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    // Demand comes from the planner's isNeeded for each enabled product; with
                    // none, noDemandCount grows and nothing is made.
                    boolean tonicNeeded = enabledFlags[0] && CityState.buildings.isNeeded(Item.tonic, this);
                    boolean pastryNeeded = enabledFlags[1] && CityState.buildings.isNeeded(Item.pastry, this);
                    if (!tonicNeeded && !pastryNeeded) {
                        noDemandCount++;
                    } else {
                        boolean made = false;
                        boolean tonicShort = false;
                        boolean pastryShort = false;
                        if (tonicNeeded) {
                            // Tonic from 2 beer is tried first, and pastry from beer and flour
                            // only if no tonic was made. When neither is made, a convert with
                            // commit false runs for the product that came up short, tonic before
                            // pastry.
                            if (!inventory.tryConvert(this, Item.tonic, 1, Item.beer, 2, true)) {
                                tonicShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made && pastryNeeded) {
                            if (!inventory.tryConvertPair(this, Item.pastry, 1, Item.beer, 1, Item.flour, 1, true)) {
                                pastryShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made) {
                            if (tonicShort) {
                                inventory.convert(this, Item.tonic, 1, Item.beer, 2, false, true);
                            } else if (pastryShort) {
                                inventory.convertPair(this, Item.pastry, 1, Item.beer, 1, Item.flour, 1, false, true);
                            }
                        }
                    }
                } else if (buildingType == BuildingTypes.potter) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    boolean potteryNeeded = enabledFlags[0] && CityState.buildings.isNeeded(Item.pottery, this);
                    boolean varnishNeeded = enabledFlags[1] && CityState.buildings.isNeeded(Item.varnish, this);
                    if (!potteryNeeded && !varnishNeeded) {
                        noDemandCount++;
                    } else {
                        boolean made = false;
                        boolean potteryShort = false;
                        boolean varnishShort = false;
                        if (potteryNeeded) {
                            if (!inventory.tryConvert(this, Item.pottery, 1, Item.sand, 4, true)) {
                                potteryShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made && varnishNeeded) {
                            if (!inventory.tryConvertPair(this, Item.varnish, 1, Item.beer, 2, Item.sand, 2, true)) {
                                varnishShort = true;
                            } else {
                                made = true;
                            }
                        }
                        if (!made) {
                            if (potteryShort) {
                                inventory.convert(this, Item.pottery, 1, Item.sand, 4, false, true);
                            } else if (varnishShort) {
                                inventory.convertPair(this, Item.varnish, 1, Item.beer, 2, Item.sand, 2, false, true);
                            }
                        }
                    }
                } else if (buildingType == BuildingTypes.limeKiln) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    // Mortar from 1 flour and 2 lime is made only while the planner reports a need
                    // for it.
                    if (CityState.buildings.isNeeded(Item.mortar, this)) {
                        inventory.convertPair(this, Item.mortar, 1, Item.flour, 1, Item.lime, 2, true, true);
                    } else {
                        noDemandCount++;
                    }
                } else if (buildingType == BuildingTypes.cartwright) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    // A cart takes 6 wood and is made only when needed.
                    if (CityState.buildings.isNeeded(Item.cart, this)) {
                        inventory.convert(this, Item.cart, 1, Item.wood, 6, true, true);
                    } else {
                        noDemandCount++;
                    }
                } else if (buildingType == BuildingTypes.sawmill) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.plank, 1, Item.wood, 1, true, true);
                } else if (buildingType == BuildingTypes.butcherStall) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.meat, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.maltStall) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.malt, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.hopGarden) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.hops, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.apiary) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.honey, 1, (byte) -1, 0, true, true);
                } else if (buildingType == BuildingTypes.carpenter) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertTriple(this, Item.furniture, 1, Item.plank, 1, Item.grain, 1, Item.water, 1,
                            true, true);
                } else if (buildingType == BuildingTypes.smelter) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.iron, 1, Item.ironOre, 1, true, true);
                } else if (buildingType == BuildingTypes.leatherWorks) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertTriple(this, Item.leather, 1, Item.hide, 1, Item.grain, 1, Item.water, 1,
                            true, true);
                } else if (BuildingTypes.hostsFeast(buildingType)) {
                    // A feast hall hosts at most 12 feasts. A prepared feast is counted on the
                    // next cycle, and actionDelay is zeroed so the hall retries on every
                    // tick until 16 meat, 8 grain and 4 beer are at hand.
                    if (phase < 12) {
                        // Trace: the first cycle with the goods at hand sets built; the next
                        // raises phase to 1 and tries again. Twelve prepared feasts therefore
                        // bring phase to 12 after thirteen cycles, and after that isActive is
                        // false and the branch stops.
                        if (built) {
                            phase++;
                            built = false;
                        }
                        actionDelay = 0;
                        if (inventory.canFitFour(this, (byte) -1, 0, Item.meat, 16, Item.grain, 8,
                                Item.beer, 4, true)) {
                            built = true;
                            phaseTicks = 0;
                            actionDelay = CityState.getTick();
                        }
                    }
                } else if (buildingType == BuildingTypes.thatcher) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    // Straw is used first, reed only when no straw is at hand
                    if (inventory.convert(this, Item.thatch, 1, (byte) -1, 0, false, true)
                            && !inventory.convert(this, Item.thatch, 1, Item.straw, 1, true, true)) {
                        inventory.convert(this, Item.thatch, 1, Item.reed, 1, true, true);
                    }
                } else if (buildingType == BuildingTypes.masonYard) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertPair(this, Item.masonry, 1, Item.stone, 1, Item.grain, 1, true, true);
                } else if (buildingType == BuildingTypes.alehouse) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertPair(this, Item.beer, 1, Item.hops, 1, Item.malt, 1, true, true);
                } else if (buildingType == BuildingTypes.meadery) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertPair(this, Item.mead, Balance.meadOutput, Item.honey, 1, Item.malt, 1, true,
                            true);
                } else if (buildingType == BuildingTypes.malthouse) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.malt, 1, Item.grain, 2, true, true);
                } else if (buildingType == BuildingTypes.roofer) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convertPair(this, Item.roofTile, 1, Item.thatch, 1, Item.lime, 1, true, true);
                } else if (buildingType == BuildingTypes.bakersHut) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.bread, 1, Item.flour, 1, true, true);
                } else if (buildingType == BuildingTypes.glassworks) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.glass, 1, Item.sand, 1, true, true);
                } else if (buildingType == BuildingTypes.basketMaker) {
                    if (processPendingAction()) {
                        outputCount++;
                    }
                    inventory.convert(this, Item.basket, 1, Item.thatch, 1, true, true);
                }
            }

            // Supply requests for staffed buildings
            if (level > 0) {
                // Supply requests run every tick for staffed buildings. Chains such as the
                // carpenter's stop at the first item for which a carrier went out, since checkSlot
                // returns true only after a send.
                if (buildingType == BuildingTypes.cidery) {
                    // The cidery and creamery keep slot 0 for their apple and cheese runs and ask
                    // for grain from slot 1 onward.
                    checkSlot(Item.grain, 1);
                    return;
                }
                if (buildingType == BuildingTypes.creamery) {
                    checkSlot(Item.grain, 1);
                    return;
                }
                if (buildingType == BuildingTypes.gristMill) {
                    checkSlot(Item.grain, 0);
                    return;
                }
                if (buildingType == BuildingTypes.sawmill) {
                    checkSlot(Item.wood, 0);
                    return;
                }
                if (buildingType == BuildingTypes.carpenter) {
                    if (!checkSlot(Item.plank, 0) && !checkSlot(Item.grain, 0)) {
                        checkSlot(Item.water, 0);
                        return;
                    }
                } else if (buildingType == BuildingTypes.vinegarWorks) {
                    if (!checkSlot(Item.cider, 0) && !checkSlot(Item.wood, 0) && !checkSlot(Item.grain, 0)) {
                        checkSlot(Item.water, 0);
                        return;
                    }
                } else {
                    if (buildingType == BuildingTypes.weaver) {
                        checkSlot(Item.flax, 0);
                        return;
                    }
                    if (buildingType == BuildingTypes.smelter) {
                        checkSlot(Item.ironOre, 0);
                        return;
                    }
                    if (buildingType == BuildingTypes.mill) {
                        // The mill asks for flour only with no ration in stock and none pending.
                        if (!inventory.hasAny(Item.ration) && lastKind != Item.ration) {
                            checkSlot(Item.flour, 1);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.leatherWorks) {
                        if (!checkSlot(Item.water, 0) && !checkSlot(Item.grain, 0)) {
                            checkSlot(Item.hide, 0);
                            return;
                        }
                    } else if (BuildingTypes.hostsFeast(buildingType)) {
                        // A feast hall asks for meat, then grain, then beer, and only while
                        // isActive.
                        if (isActive() && !checkSlot(Item.meat, 0) && !checkSlot(Item.grain, 0)) {
                            checkSlot(Item.beer, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.thatcher) {
                        if (!checkSlot(Item.reed, 0)) {
                            checkSlot(Item.straw, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.masonYard) {
                        if (!checkSlot(Item.grain, 0)) {
                            checkSlot(Item.stone, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.alehouse) {
                        if (!checkSlot(Item.malt, 0)) {
                            checkSlot(Item.hops, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.meadery) {
                        if (!checkSlot(Item.malt, 0)) {
                            checkSlot(Item.honey, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.school) {
                        if (!checkSlot(Item.tonic, 0)) {
                            checkSlot(Item.varnish, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.library) {
                        if (!checkSlot(Item.pastry, 0)) {
                            checkSlot(Item.varnish, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.trainingGround) {
                        if (!checkSlot(Item.mortar, 0)) {
                            checkSlot(Item.pottery, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.temple) {
                        if (!checkSlot(Item.pastry, 0) && !checkSlot(Item.pottery, 0)) {
                            checkSlot(Item.cart, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.limeKiln) {
                        if (!checkSlot(Item.lime, 0)) {
                            checkSlot(Item.flour, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.apothecary) {
                        if (!checkSlot(Item.beer, 0)) {
                            checkSlot(Item.flour, 0);
                            return;
                        }
                    } else if (buildingType == BuildingTypes.potter) {
                        if (!checkSlot(Item.beer, 0)) {
                            checkSlot(Item.sand, 0);
                            return;
                        }
                    } else {
                        if (buildingType == BuildingTypes.cartwright) {
                            checkSlot(Item.wood, 0);
                            return;
                        }
                        if (buildingType == BuildingTypes.malthouse) {
                            checkSlot(Item.grain, 0);
                            return;
                        }
                        if (buildingType == BuildingTypes.roofer) {
                            if (!checkSlot(Item.thatch, 0)) {
                                checkSlot(Item.lime, 0);
                                return;
                            }
                        } else {
                            if (buildingType == BuildingTypes.bakersHut) {
                                checkSlot(Item.flour, 0);
                                return;
                            }
                            if (buildingType == BuildingTypes.glassworks) {
                                checkSlot(Item.sand, 0);
                                return;
                            }
                            if (buildingType == BuildingTypes.basketMaker) {
                                checkSlot(Item.thatch, 0);
                                return;
                            }
                            if (buildingType == BuildingTypes.brewery) {
                                checkSlot(Item.cheese, 1);
                                return;
                            }
                            if (buildingType == BuildingTypes.kiln) {
                                // The kiln asks for wood from slot 3, hauls clay from slot 1 and
                                // lime from slot 2. deliveryStorageFullCount grows when nothing
                                // went out and clay or lime was short.
                                deliveryAttempts++;
                                checkSlot(Item.wood, 3);
                                boolean dispatched = false;
                                boolean shortOfStock = false;
                                if (CityState.getTroop(itemSlots[1]) == null) {
                                    int amount = inventory.take(this, Item.clay, 3, false);
                                    if (amount > 0) {
                                        dispatched = Crafting.tryRecipe(Jobs.clayRun, this, 1, Item.clay, amount);
                                    } else {
                                        shortOfStock = true;
                                    }
                                }
                                if (!dispatched && CityState.getTroop(itemSlots[2]) == null) {
                                    int amount = inventory.take(this, Item.lime, 3, false);
                                    if (amount > 0) {
                                        Crafting.tryRecipe(Jobs.limeHaul, this, 2, Item.lime, amount);
                                    } else if (!shortOfStock) {
                                        shortOfStock = true;
                                    }
                                }
                                if (!dispatched && shortOfStock) {
                                    deliveryStorageFullCount++;
                                }
                                return;
                            }
                            if (buildingType == BuildingTypes.dock) {
                                // The dock asks for fish from slot 2. Its slot-1 stone haul starts
                                // only when the stone and sand reported by the two takes add up to
                                // 4; a shortfall counts in deliveryStorageFullCount.
                                deliveryAttempts++;
                                checkSlot(Item.fish, 2);
                                if (CityState.getTroop(itemSlots[1]) == null) {
                                    int stock = inventory.take(this, Item.stone, 4, false)
                                            + inventory.take(this, Item.sand, 4, false);
                                    if (stock < 4) {
                                        deliveryStorageFullCount++;
                                        return;
                                    }
                                    Crafting.tryRecipe(Jobs.stoneHaul, this, 1);
                                }
                            } else {
                                if (buildingType == BuildingTypes.well) {
                                    // A well asks for every wanted item at once from slot 1
                                    // onward.
                                    checkAllSlots(1);
                                    return;
                                }
                                if (buildingType == BuildingTypes.bakehouse) {
                                    deliveryAttempts++;
                                    Person worker = CityState.getTroop(itemSlots[0]);
                                    boolean workerFree = false;
                                    // The worker counts as free if none exists, or if it has no
                                    // job and it carries nothing. && binds tighter than ||,
                                    // so a missing worker is free no matter what else is true.
                                    if (worker == null || worker.job.type == -1
                                            && (worker.carriedType == -1 || worker.carriedAmount <= 0)) {
                                        workerFree = true;
                                    }
                                    if (workerFree) {
                                        boolean sent = false;
                                        boolean noInputs = false;
                                        boolean hasStone = inventory.take(this, Item.stone, 1, false) > 0;
                                        boolean hasSand = inventory.take(this, Item.sand, 1, false) > 0;
                                        boolean hasLime = inventory.take(this, Item.lime, 1, false) > 0;
                                        boolean hasReed = inventory.take(this, Item.reed, 1, false) > 0;
                                        // Collections follow the order and input rules of the
                                        // bakehouse deliveries in the action clock: sand, then
                                        // lime, then reed, each needing its toggle and stone or
                                        // its own item.
                                        if (enabledFlags[2]) {
                                            if (!hasStone && !hasSand) {
                                                noInputs = true;
                                            } else {
                                                sent = Crafting.tryRecipe(Jobs.sandCollection, this, 0);
                                            }
                                        }
                                        if (!sent) {
                                            if (enabledFlags[1]) {
                                                if (!hasStone && !hasLime) {
                                                    if (!noInputs) noInputs = true;
                                                } else {
                                                    sent = Crafting.tryRecipe(Jobs.limeCollection, this, 0);
                                                }
                                            }
                                            if (!sent && enabledFlags[0]) {
                                                if (!hasStone && !hasReed) {
                                                    if (!noInputs) noInputs = true;
                                                } else {
                                                    sent = Crafting.tryRecipe(Jobs.reedCollection, this, 0);
                                                }
                                            }
                                            if (!sent && noInputs) {
                                                deliveryStorageFullCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws this building for the map cell (cellX, cellY) with its base at (baseX, baseY).
     * Returns false when a multi-tile building is not drawn from this cell.
     */
    public final boolean drawBuilding(int cellX, int cellY, int baseX, int baseY, boolean drawTinted, boolean showOverlay, boolean selected, boolean showLabel) {
        int tileSpan;
        int frameCol;
        int frameRow;
        boolean mirrored;
        Texture2 sprite = null;
        // A multi-cell building is drawn only from cells whose offsets from the top-left corner
        // add up to span - 1; with span 3 those are the cells with offset sum 2. baseY then moves
        // up by half of 36 per extra cell, 36 pixels for span 3.
        if ((tileSpan = BuildingTypes.getTileSpan(this.buildingType)) > 1) {
            if ((cellX - this.minX) + (cellY - this.minY) != tileSpan - 1) {
                return false;
            }
            baseY -= (36 * (tileSpan - 1)) / 2;
        }
        // drawX steps back 72 pixels per column from the corner, and the sprite's bottom sits span
        // times 36 below baseY.
        int drawX = baseX - (72 * (cellX - this.minX));
        int bottomY = baseY + (tileSpan * 36);
        // Empty-plot types without residents show the plot; the four monument types pick a frame
        // set per construction stage, phase / 4.
        if (BuildingTypes.hasEmptyPlot(this.buildingType) && this.level <= 0) {
            sprite = Textures.housePlotFrames;
        } else if (this.buildingType == BuildingTypes.MONUMENT) {
            sprite = Textures.castleFrames[this.phase / 4];
        } else if (this.buildingType == BuildingTypes.PALACE) {
            sprite = Textures.universityFrames[this.phase / 4];
        } else if (this.buildingType == BuildingTypes.CITADEL) {
            sprite = Textures.arenaFrames[this.phase / 4];
        } else if (this.buildingType == BuildingTypes.CATHEDRAL) {
            sprite = Textures.wizardsGuildFrames[this.phase / 4];
        } else {
            sprite = BuildingTypes.getSprite(this.buildingType);
        }
        // Without a sprite the call still returns true, so the caller counts this cell as handled.
        if (sprite == null) {
            return true;
        }
        boolean tinted = false;
        // The selection frame is chosen by span, index span - 1.
        if (selected) {
            Textures.selectionFrames[tileSpan - 1].drawSprite(drawX, bottomY - Textures.selectionFrames[tileSpan - 1].tileHeight);
        }
        Color color = GameTables.whiteColor;
        // Tint rules: selected with overlay uses faded red for marker 2, faded blue for 3 and
        // faded white otherwise; selected alone uses faded white. Overlay alone tints only for
        // markers 2 and 3, and tinted records that the colour must be reset at the end.
        if (selected && showOverlay) {
            int overlayType;
            if ((overlayType = getOverlayType()) == 2) {
                color = GameTables.redFadedColor;
                GameDisplay.applyColor(color);
                tinted = true;
            } else if (overlayType == 3) {
                color = GameTables.blueFadedColor;
                GameDisplay.applyColor(color);
                tinted = true;
            } else {
                color = GameTables.whiteFadedColor;
                GameDisplay.applyColor(color);
                tinted = true;
            }
        } else if (selected) {
            color = GameTables.whiteFadedColor;
            GameDisplay.applyColor(color);
            tinted = true;
        } else if (showOverlay) {
            int overlayType2;
            if ((overlayType2 = getOverlayType()) == 2) {
                color = GameTables.redColor;
                GameDisplay.applyColor(color);
                tinted = true;
            } else if (overlayType2 == 3) {
                color = GameTables.blueColor;
                GameDisplay.applyColor(color);
                tinted = true;
            }
        }
        // Empty-plot types with residents take their frame from animPhase: 0 to 3 unmirrored, 4 to
        // 7 mirrored with 4 taken off, two columns per row. animPhase 6 gives mirrored, column 0,
        // row 1.
        if (BuildingTypes.hasEmptyPlot(this.buildingType) && this.level > 0) {
            if (this.animPhase >= 4) {
                mirrored = true;
                frameCol = (this.animPhase - 4) % 2;
                frameRow = (this.animPhase - 4) / 2;
            } else {
                mirrored = false;
                frameCol = this.animPhase % 2;
                frameRow = this.animPhase / 2;
            }
        } else {
            frameRow = 0;
            frameCol = 0;
            mirrored = false;
        }
        // Decor variants come from the cell's seed modulo the variant count, so a cell always
        // shows the same look.
        if (this.buildingType == BuildingTypes.FOUR_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 4;
        } else if (this.buildingType == BuildingTypes.FIVE_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 5;
        } else if (this.buildingType == BuildingTypes.FACING_DECOR) {
            // A facing decor turns toward the first path found at +y, +x, -y, -x of its centre, in
            // that order, and falls back to the seed when there is none.
            if (Diplomacy.isPathAt(this.tileX, this.tileY + 1, true)) {
                frameCol = 0;
            } else if (Diplomacy.isPathAt(this.tileX + 1, this.tileY, true)) {
                frameCol = 1;
            } else if (Diplomacy.isPathAt(this.tileX, this.tileY - 1, true)) {
                frameCol = 2;
            } else if (Diplomacy.isPathAt(this.tileX - 1, this.tileY, true)) {
                frameCol = 3;
            } else {
                frameCol = Diplomacy.tileSeeds[cellX][cellY] % 4;
            }
        } else if (this.buildingType == BuildingTypes.THREE_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 3;
        } else if (this.buildingType == BuildingTypes.TWO_VARIANT_DECOR) {
            frameCol = Diplomacy.tileSeeds[cellX][cellY] % 2;
        } else if (this.buildingType == BuildingTypes.SWITCHABLE_DECOR) {
            if (this.flipped) {
                frameCol = 2;
            }
        } else if (this.buildingType == BuildingTypes.MIRRORABLE_DECOR) {
            if (this.flipped) {
                mirrored = true;
            }
        } else if (this.buildingType == BuildingTypes.STOREHOUSE && this.inventory.hasAny(Item.GRAIN)) {
            frameCol = 1;
        } else if (BuildingTypes.isCenteredSprite(this.buildingType)) {
            // Centred sprites are placed within a 216-pixel span and raised 18 pixels.
            drawX += (216 - sprite.tileWidth) / 2;
            bottomY -= 18;
        } else if (this.buildingType == BuildingTypes.CART) {
            bottomY += 8;
        } else if (this.buildingType == BuildingTypes.TOGGLE_GATE) {
            frameCol = this.flipped ? 1 : 0;
            frameRow = 4;
        } else if (this.buildingType == BuildingTypes.WALL_SEGMENT) {
            // The frame depends on which neighbouring segments exist
            int minusX = Diplomacy.hasSegmentAt(this.minX - 3, this.minY, false) ? 1 : 0;
            int minusY = Diplomacy.hasSegmentAt(this.minX, this.minY - 3, true) ? 1 : 0;
            int plusY = Diplomacy.hasSegmentAt(this.minX, this.minY + 3, true) ? 1 : 0;
            int plusX = Diplomacy.hasSegmentAt(this.minX + 3, this.minY, false) ? 1 : 0;
            // cornerLookup is indexed by whether segments exist at -x, -y, +y and +x. Its frame
            // splits into column frame % 4 and row frame / 4, so frame 6 gives column 2, row 1.
            byte segmentFrame = TileType.cornerLookup[minusX][minusY][plusY][plusX];
            frameCol = segmentFrame % 4;
            frameRow = segmentFrame / 4;
        }
        int drawY = bottomY - sprite.tileHeight;
        if (this.buildingType == BuildingTypes.TOWN_HALL) {
            // The town hall flag steps through 6 frames, one every 8 ticks; it is drawn before the
            // hall, so the hall covers it where they overlap.
            int tick = (CityState.getTick() / 8) % 6;
            Textures.flagTownHallImage0.drawSprite(tick, drawX + 260, drawY + 105);
            Textures.flagTownHallImage1.drawSprite(tick, drawX + 260, drawY + 105);
        }
        // isActive2 swaps some types to a fixed alternate frame set; every other type draws frame
        // 0 of its own sprite while active.
        if (isActive2()) {
            if (this.buildingType == BuildingTypes.WALL) {
                Textures.bakeryFrames[5].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.DOOR) {
                Textures.herbalistsShopFrames[4].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.ROOF) {
                Textures.aviaryFrames[3].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.CHIMNEY) {
                Textures.smokehouseFrames[4].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.PILLAR) {
                Textures.woodburnersShopFrames[3].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.GATE) {
                Textures.weaponsmithsShopFrames[5].drawSprite(0, drawX, drawY);
            } else if (this.buildingType == BuildingTypes.BED) {
                Textures.growersLodgeFrames[4].drawSprite(0, drawX, drawY);
            } else {
                sprite.drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType != BuildingTypes.SHRINE || !this.full) {
            sprite.drawSprite(frameCol, frameRow, drawX, drawY, mirrored);
        } else {
            Textures.graveyardFrames[1].drawSprite(frameCol, drawX, drawY);
        }
        // screenX and screenY are this draw position plus the scroll divided by the scale,
        // rounded. reset places its effects from them, and dirty2 tells reset that they are valid.
        double textureScaleForValidCoords = Diplomacy.getScale();
        this.screenX = (int) (drawX + (Diplomacy.scrollX / textureScaleForValidCoords) + 0.5d);
        this.screenY = (int) (drawY + (Diplomacy.scrollY / textureScaleForValidCoords) + 0.5d);
        this.dirty2 = true;
        // Badges and labels anchor at the sprite's horizontal centre and a third of its height.
        int centerX = drawX + (sprite.tileWidth / 2);
        int centerY = drawY + (sprite.tileHeight / 3);
        if (BuildingTypes.hasSquad(this.buildingType)) {
            Squad obtain = CityState.getArmy(this.fuel);
            SquadBadge.obtain(obtain, this, centerX, (((centerY + (Textures.statusFrames.tileHeight / 2)) - 5) - Textures.goblinFlagFrames.tileHeight));
        }
        if (showLabel) {
            // The label shows only when the block code's tileKinds entry is not zero.
            int blockReason = getBlockReason(false);
            if (GameTables.tileKinds[blockReason] != 0) {
                LabelSlot.obtain(Textures.statusFrames, this.slot, blockReason, centerX, centerY);
            }
        }
        if (drawTinted) {
            // drawTinted draws the same frame a second time in the chosen colour over the plain
            // one.
            sprite.drawColored(frameCol, frameRow, drawX, drawY, mirrored, color);
        }
        // Fire icons are drawn last, for types that have icons, except a DWELLING without
        // residents.
        boolean drawIcons = BuildingTypes.getIconCount(this.buildingType) > 0 && (this.level > 0 || this.buildingType != BuildingTypes.DWELLING);
        if (this.buildingType == BuildingTypes.BEACON) {
            // animFrame % 36 / 4 runs the campfire through frames 0..8, holding each for 4 ticks.
            Textures.campfireFrames.drawSprite((this.animFrame % 36) / 4, drawX + ((sprite.tileWidth - Textures.campfireFrames.tileWidth) / 2), drawY + ((sprite.tileHeight - Textures.campfireFrames.tileHeight) / 2) + 18);
        } else if (this.buildingType == BuildingTypes.MONUMENT) {
            // Builders appear per stage: three at stage 0, four at stage 1 and five at stage 2,
            // each 5 frames apart so they hammer in turn; at phase 12 two campfires burn in their
            // place.
            if (this.phase == 12) {
                Textures.campfireFrames.drawSprite((this.animFrame % 36) / 4, drawX + 422, drawY + 307);
                Textures.campfireFrames.drawSprite((this.animFrame % 36) / 4, drawX + 457, drawY + 290);
            } else if (this.built) {
                int stage;
                if ((stage = this.phase / 4) == 0) {
                    drawSprite(225, 251, drawX, drawY, 0, 0, false);
                    drawSprite(301, 402, drawX, drawY, 5, 0, true);
                    drawSprite(519, 287, drawX, drawY, 10, 1, false);
                } else if (stage == 1) {
                    drawSprite(164, 273, drawX, drawY, 0, 0, true);
                    drawSprite(205, 411, drawX, drawY, 5, 0, true);
                    drawSprite(370, 237, drawX, drawY, 10, 0, false);
                    drawSprite(483, 348, drawX, drawY, 15, 1, false);
                } else {
                    drawSprite(164, 273, drawX, drawY, 0, 0, true);
                    drawSprite(205, 411, drawX, drawY, 5, 0, true);
                    drawSprite(370, 237, drawX, drawY, 10, 0, false);
                    drawSprite(483, 348, drawX, drawY, 15, 1, false);
                    drawSprite(390, 26, drawX, drawY, 20, 1, false);
                }
            }
        } else if (this.buildingType == BuildingTypes.PALACE) {
            if (this.phase < 12 && this.built) {
                int stage;
                if ((stage = this.phase / 4) == 0) {
                    drawSprite(123, 238, drawX, drawY, 0, 1, true);
                    drawSprite(274, 384, drawX, drawY, 5, 0, true);
                    drawSprite(454, 312, drawX, drawY, 10, 1, false);
                } else if (stage == 1) {
                    drawSprite(123, 238, drawX, drawY, 0, 1, true);
                    drawSprite(274, 384, drawX, drawY, 5, 0, true);
                    drawSprite(431, 196, drawX, drawY, 10, 0, false);
                    drawSprite(454, 312, drawX, drawY, 15, 1, false);
                } else {
                    drawSprite(123, 238, drawX, drawY, 0, 1, true);
                    drawSprite(218, 196, drawX, drawY, 5, 0, true);
                    drawSprite(274, 384, drawX, drawY, 10, 0, true);
                    drawSprite(362, 211, drawX, drawY, 15, 0, false);
                    drawSprite(454, 312, drawX, drawY, 20, 1, false);
                }
            }
        } else if (this.buildingType == BuildingTypes.CATHEDRAL) {
            if (this.phase < 12 && this.built) {
                // The cathedral always draws three builders while building, a fourth from stage 1
                // and a fifth from stage 2.
                int stage = this.phase / 4;
                drawSprite(62, 281, drawX, drawY, 0, 1, true);
                drawSprite(244, 336, drawX, drawY, 5, 0, true);
                drawSprite(515, 327, drawX, drawY, 10, 1, false);
                if (stage > 0) {
                    drawSprite(402, 266, drawX, drawY, 15, 0, false);
                }
                if (stage >= 2) {
                    drawSprite(188, 180, drawX, drawY, 20, 0, true);
                }
            }
        } else if (this.buildingType == BuildingTypes.CITADEL) {
            if (this.phase < 12 && this.built) {
                int stage;
                if ((stage = this.phase / 4) == 0) {
                    drawSprite(73, 232, drawX, drawY, 0, 1, true);
                    drawSprite(268, 303, drawX, drawY, 5, 0, true);
                    drawSprite(482, 256, drawX, drawY, 10, 0, false);
                } else if (stage == 1) {
                    drawSprite(73, 232, drawX, drawY, 0, 1, true);
                    drawSprite(268, 303, drawX, drawY, 5, 0, true);
                    drawSprite(410, 307, drawX, drawY, 10, 0, false);
                    drawSprite(482, 256, drawX, drawY, 15, 0, false);
                } else {
                    drawSprite(73, 232, drawX, drawY, 0, 1, true);
                    drawSprite(153, 328, drawX, drawY, 5, 0, true);
                    drawSprite(268, 303, drawX, drawY, 10, 0, true);
                    drawSprite(410, 307, drawX, drawY, 15, 0, false);
                    drawSprite(482, 256, drawX, drawY, 20, 0, false);
                }
            }
        } else if (this.buildingType == BuildingTypes.TABLE) {
            // Stock-driven layers: each stocked item draws one extra layer of the type's frame
            // set, in the order listed, so later layers cover earlier ones.
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.woodcuttersLodgeFrames[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.RACK) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.sawmillFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.sawmillFrames[2].drawSprite(0, drawX, drawY);
            }
            // (animFrame % 16) / 2 runs the saw through 8 frames, 2 ticks each.
            int frame = (this.animFrame % 16) / 2;
            Textures.sawmillSawFrames.drawSprite(frame, 0, drawX + 10, drawY + 109);
        } else if (this.buildingType == BuildingTypes.SHELF) {
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.pillowMakersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.pillowMakersShopFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOL)) {
                Textures.pillowMakersShopFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.GATE) {
            if (this.inventory.hasAny(Item.CLAY)) {
                Textures.weaponsmithsShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.weaponsmithsShopFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.MILK)) {
                Textures.weaponsmithsShopFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.EGGS)) {
                Textures.weaponsmithsShopFrames[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BENCH) {
            if (this.inventory.hasAny(Item.HIDES)) {
                Textures.armorersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEED)) {
                Textures.armorersShopFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CLAY)) {
                Textures.armorersShopFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.armorersShopFrames[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.STOVE) {
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.millFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FLOUR)) {
                Textures.millFrames[1].drawSprite(0, drawX, drawY);
            }
            // animFrame % 36 / 6 gives 6 frames, three to a row.
            int frame = (this.animFrame % 36) / 6;
            Textures.millWingsFrames.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.CART) {
            if (this.inventory.hasAny(Item.GRAPES)) {
                Textures.quarryFrames[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            // The crane swings back and forth: (animFrame % 192) / 8 runs 0..23, and values above
            // 11 fold to 23 - frame, so 15 becomes 8.
            if ((frame = (this.animFrame % 192) / 8) > 11) {
                frame = 23 - frame;
            }
            Textures.quarryCraneFrames.drawSprite(frame % 4, frame / 4, drawX + 39, drawY - 17);
        } else if (this.buildingType == BuildingTypes.MILL) {
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.coalMineFrames[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            // Over 36 steps of 8 ticks the minecart rolls out and back in the first 20, frames
            // 0..9 and then 9..0, and rests on frame 0 for the other 16.
            if ((frame = (this.animFrame % 288) / 8) < 20) {
                if (frame > 9) {
                    frame = 19 - frame;
                }
                Textures.minecartFrames.drawSprite(frame, drawX + 85, drawY + 96);
            } else {
                Textures.minecartFrames.drawSprite(0, drawX + 85, drawY + 96);
            }
        } else if (this.buildingType == BuildingTypes.FORGE) {
            if (this.inventory.hasAny(Item.BRICKS)) {
                Textures.ironMineFrames[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            // The gears hold frame 0 while the cart moves; in the last 16 steps they turn 0..7 and
            // back while the cart rests.
            if ((frame = (this.animFrame % 288) / 8) < 20) {
                Textures.ironGearsFrames.drawSprite(0, drawX + 67, drawY + 63);
                if (frame > 9) {
                    frame = 19 - frame;
                }
                Textures.minecartFrames.drawSprite(frame, drawX + 85, drawY + 96);
            } else {
                int fireFrame = frame - 20;
                if (fireFrame > 7) {
                    fireFrame = 15 - fireFrame;
                }
                Textures.ironGearsFrames.drawSprite(fireFrame, drawX + 67, drawY + 63);
                Textures.minecartFrames.drawSprite(0, drawX + 85, drawY + 96);
            }
        } else if (this.buildingType == BuildingTypes.KILN) {
            if (this.inventory.hasAny(Item.TILES)) {
                Textures.goldMineFrames[1].drawSprite(0, drawX, drawY);
            }
            int frame;
            if ((frame = (this.animFrame % 288) / 8) < 20) {
                Textures.goldGearsFrames.drawSprite(0, drawX + 38, drawY + 55);
                if (frame > 9) {
                    frame = 19 - frame;
                }
                Textures.minecartFrames.drawSprite(frame, drawX + 85, drawY + 96);
            } else {
                int fireFrame = frame - 20;
                if (fireFrame > 7) {
                    fireFrame = 15 - fireFrame;
                }
                Textures.goldGearsFrames.drawSprite(fireFrame, drawX + 38, drawY + 55);
                Textures.minecartFrames.drawSprite(0, drawX + 85, drawY + 96);
            }
        } else if (this.buildingType == BuildingTypes.ANVIL) {
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.smelteryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ORE)) {
                Textures.smelteryFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.smelteryFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.TOOLS)) {
                Textures.smelteryFrames[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.SHRINE) {
            if (this.full && !tinted) {
                // Pulsing glow: alpha rises and falls over 180 frames
                int pulse;
                // pulse climbs from 1 to 90 and falls back to 1 over 180 frames; alpha is pulse
                // squared over 8100, so 90 gives 1.0 and 45 gives 0.25.
                if ((pulse = (this.animFrame % 180) + 1) > 90) {
                    pulse = 181 - pulse;
                }
                Texture2.setColorAlpha(0.0f + ((pulse * pulse) / 8100.0f));
                Textures.graveyardFrames[2].drawSprite(0, drawX, drawY);
                GameDisplay.resetColor();
            }
        } else if (this.buildingType == BuildingTypes.WELL) {
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.fishingQuayFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ROPE)) {
                Textures.fishingQuayFrames[2].drawSprite(0, drawX, drawY);
            }
            // The bucket layer shows only while buckets are in stock and no worker is out from
            // slot 0.
            if (this.inventory.hasAny(Item.BUCKETS) && CityState.getTroop(this.itemSlots[0]) == null) {
                Textures.fishingQuayFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BEEHIVE) {
            if (this.inventory.hasAny(Item.HONEY)) {
                Textures.beekeepersLodgeFrames[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.STALL) {
            if (this.inventory.hasAny(Item.FISH)) {
                Textures.ciderBreweryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.BREAD)) {
                Textures.ciderBreweryFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.ciderBreweryFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GRAIN)) {
                Textures.ciderBreweryFrames[4].drawSprite(0, drawX, drawY);
            }
            // Tank animations use (animFrame % 48) / 8, six frames three to a row.
            int frame = (this.animFrame % 48) / 8;
            Textures.ciderTankFrames.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.SHOP) {
            if (this.inventory.hasAny(Item.DYE)) {
                Textures.beerBreweryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.beerBreweryFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CLOTH)) {
                Textures.beerBreweryFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GRAIN)) {
                Textures.beerBreweryFrames[4].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.beerBreweryFrames[5].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.beerTankFrames.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.PRESS) {
            if (this.inventory.hasAny(Item.OLIVES)) {
                Textures.wineryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.OIL)) {
                Textures.wineryFrames[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.wineryTankFrames.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.DYE_WORKS) {
            if (this.inventory.hasAny(Item.FLAX)) {
                Textures.weaversShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.weaversShopFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.DYE)) {
                Textures.weaversShopFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BED) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.growersLodgeFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.LINEN)) {
                Textures.growersLodgeFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEATHERS)) {
                Textures.growersLodgeFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.MINE) {
            if (this.inventory.hasAny(Item.HONEY)) {
                Textures.meadBreweryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GOLD)) {
                Textures.meadBreweryFrames[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.meadTankFrames.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.DEPOT) {
            if (this.inventory.hasAny(Item.LINEN)) {
                Textures.shepherdsLodgeFrames[1].drawSprite(0, drawX, drawY);
            }
            // The depot draws its idle layer while slot 0 has no live worker.
            if (CityState.getTroop(this.itemSlots[0]) == null) {
                Textures.shepherdsLodgeFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.COTTAGE) {
            if (this.inventory.hasAny(Item.FURNITURE)) {
                Textures.peddlersTentFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.POTS)) {
                Textures.peddlersTentFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.LEATHER)) {
                Textures.peddlersTentFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CANDLES)) {
                Textures.peddlersTentFrames[4].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.THREAD)) {
                Textures.peddlersTentFrames[5].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GLAZE)) {
                Textures.peddlersTentFrames[6].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.TANNERY) {
            if (this.inventory.hasAny(Item.LEATHER)) {
                Textures.shoemakersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.STONE)) {
                Textures.shoemakersShopFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.POTTERY) {
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.masonryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GLAZE)) {
                Textures.masonryFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.SPINNERY) {
            if (this.inventory.hasAny(Item.WEAPONS)) {
                Textures.clothiersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.THREAD)) {
                Textures.clothiersShopFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.CLINIC) {
            if (this.inventory.hasAny(Item.HERBS)) {
                Textures.apothecaryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.TOOLS)) {
                Textures.apothecaryFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.BARRACKS) {
            if (this.inventory.hasAny(Item.TOOLS)) {
                Textures.fletchersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WEAPONS)) {
                Textures.fletchersShopFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ARMOR)) {
                Textures.fletchersShopFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.GRANARY) {
            if (this.inventory.hasAny(Item.WEAPONS)) {
                Textures.mintFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.mintFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CANDLES)) {
                Textures.mintFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.SMITHY) {
            if (this.inventory.hasAny(Item.STEEL)) {
                Textures.dairyFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.HERBS)) {
                Textures.dairyFrames[2].drawSprite(0, drawX, drawY);
            }
            int frame = (this.animFrame % 48) / 8;
            Textures.dairyAnimFrames.drawSprite(frame % 3, frame / 3, drawX, drawY);
        } else if (this.buildingType == BuildingTypes.TAVERN) {
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.stablesFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ALE)) {
                // A tavern holding ALE shows an 8-frame animation, one frame per 8 ticks.
                Textures.horseAnimFrames.drawSprite((this.animFrame / 8) % 8, drawX + 187, drawY + 100);
            }
        } else if (this.buildingType == BuildingTypes.WALL) {
            if (this.inventory.hasAny(Item.MORTAR)) {
                Textures.bakeryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FLOUR)) {
                Textures.bakeryFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.bakeryFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.GRAIN)) {
                Textures.bakeryFrames[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.DOOR) {
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.herbalistsShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.CLAY)) {
                Textures.herbalistsShopFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.BRICKS)) {
                Textures.herbalistsShopFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.TEMPLE) {
            if (this.inventory.hasAny(Item.MEAT)) {
                Textures.pigstryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.COAL)) {
                Textures.pigstryFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ORE)) {
                Textures.pigstryFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.PILLAR) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.woodburnersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.woodburnersShopFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.CHIMNEY) {
            if (this.inventory.hasAny(Item.WOOD)) {
                Textures.smokehouseFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ORE)) {
                Textures.smokehouseFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.SOOT)) {
                Textures.smokehouseFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.HALL) {
            if (this.inventory.hasAny(Item.SCROLLS)) {
                Textures.oastHouseFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.IRON)) {
                Textures.oastHouseFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.oastHouseFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.ROOF) {
            if (this.inventory.hasAny(Item.TILES)) {
                Textures.aviaryFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.aviaryFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.HUT) {
            if (this.inventory.hasAny(Item.WATER)) {
                Textures.huntersLodgeFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.MEAT)) {
                Textures.huntersLodgeFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FISH)) {
                Textures.huntersLodgeFrames[3].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ARMOR)) {
                Textures.huntersLodgeFrames[4].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.VAT) {
            if (this.inventory.hasAny(Item.GRAPES)) {
                Textures.carpentersShopFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.WINE)) {
                Textures.carpentersShopFrames[2].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.VINEYARD) {
            if (this.inventory.hasAny(Item.PLANKS)) {
                Textures.coalDiggerFrames[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.VINEYARD_ROWS) {
            if (this.inventory.hasAny(Item.BRICKS)) {
                Textures.ironDiggerFrames[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.ORCHARD) {
            if (this.inventory.hasAny(Item.TILES)) {
                Textures.goldDiggerFrames[1].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.FIELD_FARM) {
            if (this.inventory.hasAny(Item.WOOL)) {
                Textures.barracksFrames[7].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.HIDES)) {
                Textures.barracksFrames[6].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.DAIRY_FARM) {
            if (this.inventory.hasAny(Item.MILK)) {
                Textures.barracksFrames[5].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEED)) {
                Textures.barracksFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.POULTRY_FARM) {
            if (this.inventory.hasAny(Item.EGGS)) {
                Textures.barracksFrames[4].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.FEED)) {
                Textures.barracksFrames[3].drawSprite(0, drawX, drawY);
            }
        } else if (this.buildingType == BuildingTypes.HOP_FARM) {
            if (this.inventory.hasAny(Item.EGGS)) {
                Textures.barracksFrames[2].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.HIDES)) {
                Textures.barracksFrames[1].drawSprite(0, drawX, drawY);
            }
            if (this.inventory.hasAny(Item.ALE)) {
                Textures.horseAnimFrames.drawSprite((this.animFrame / 8) % 8, drawX + 105, drawY + 172);
            }
        } else if (this.buildingType != BuildingTypes.SMALL_GARDEN && this.buildingType != BuildingTypes.LARGE_GARDEN) {
            if (this.buildingType == BuildingTypes.BATHHOUSE) {
                int halfWidth = Textures.smokeFrames.tileWidth / 2;
                int halfHeight = Textures.smokeFrames.tileHeight / 2;
                // Three puffs share one 25-frame cycle at 6 ticks per frame; the second and third
                // start 50 and 100 animFrames later, about 8 and 17 frames along.
                int leftPuff = (this.animFrame / 6) % 25;
                Textures.smokeFrames.drawSprite(leftPuff % 5, leftPuff / 5, drawX + halfWidth, ((drawY - 72) - halfHeight) + sprite.tileHeight);
                int rightPuff = ((this.animFrame + 50) / 6) % 25;
                Textures.smokeFrames.drawSprite(rightPuff % 5, rightPuff / 5, ((drawX + sprite.tileWidth) - (halfWidth << 1)) - 36, ((drawY - 72) - halfHeight) + sprite.tileHeight);
                int centerPuff = ((this.animFrame + 100) / 6) % 25;
                Textures.smokeFrames.drawSprite(centerPuff % 5, centerPuff / 5, (drawX + (sprite.tileWidth / 2)) - halfWidth, ((drawY + sprite.tileHeight) - halfHeight) - 36);
            }
        } else {
            // Each garden cell is drawn as four quarter tiles; -1 marks an empty quarter
            int iconOffsetX = -(Textures.gridIcons.tileWidth / 2);
            // Cells sit on an isometric lattice: each column step moves 36 right and 18 down, and
            // each row step 36 left and 18 down. A cell's four quarters sit at the top, at 18 left
            // and 9 down, at 18 right and 9 down, and at 18 down.
            int iconOffsetY = 18 - Textures.gridIcons.tileHeight;
            int rowX = drawX + ((72 * tileSpan) / 2);
            int rowY = (drawY - (36 * tileSpan)) + sprite.tileHeight + -4;
            // The large garden walks a 4 by 4 grid and the small one 3 by 3, so overlayTable must
            // be at least that size for the type.
            for (int row = 0; row < (this.buildingType == BuildingTypes.LARGE_GARDEN ? 4 : 3); row++) {
                int iconX = rowX;
                int iconY = rowY;
                int col = 0;
                while (col < (this.buildingType == BuildingTypes.LARGE_GARDEN ? 4 : 3)) {
                    byte topQuarter;
                    // A quarter value picks an icon from a sheet 16 wide: column value % 16, row
                    // value / 16.
                    if ((topQuarter = this.overlayTable[col][row][0][0]) != -1) {
                        Textures.gridIcons.drawSprite(topQuarter % 16, topQuarter / 16, iconX + iconOffsetX, iconY + iconOffsetY);
                    }
                    byte leftQuarter;
                    if ((leftQuarter = this.overlayTable[col][row][0][1]) != -1) {
                        Textures.gridIcons.drawSprite(leftQuarter % 16, leftQuarter / 16, (iconX - 18) + iconOffsetX, iconY + 9 + iconOffsetY);
                    }
                    byte rightQuarter;
                    if ((rightQuarter = this.overlayTable[col][row][1][0]) != -1) {
                        Textures.gridIcons.drawSprite(rightQuarter % 16, rightQuarter / 16, iconX + 18 + iconOffsetX, iconY + 9 + iconOffsetY);
                    }
                    byte bottomQuarter;
                    if ((bottomQuarter = this.overlayTable[col][row][1][1]) != -1) {
                        Textures.gridIcons.drawSprite(bottomQuarter % 16, bottomQuarter / 16, iconX + iconOffsetX, iconY + 18 + iconOffsetY);
                    }
                    iconY += 18;
                    iconX += 36;
                    col++;
                }
                rowX -= 36;
                rowY += 18;
            }
        }
        if (drawIcons) {
            drawBuildingIcons(drawX, drawY);
        }
        if (this.buildingType == BuildingTypes.FOUNTAIN && this.level > 0) {
            Texture2.setColorAlpha(0.35f);
            // The fountain shimmer runs 8 frames, one per 8 ticks, at 35 percent alpha; adding
            // slot puts fountains out of step.
            Textures.shimmerFrames.drawSprite(((CityState.getTick() + this.slot) / 8) % 8, (drawX + 73) - (Textures.shimmerFrames.tileWidth / 2), (drawY + 41) - (Textures.shimmerFrames.tileHeight / 2));
            tinted = true;
        }
        if (isBoosted()) {
            GameDisplay.setColor(1.0f, 1.0f, 0.5f, 0.65f);
            // A boosted building gets an 8-frame effect, 180 by 180 pixels and centred on the
            // sprite, advancing one frame per 5 ticks.
            Textures.spellEffectFrames[1].drawSprite(((CityState.getTick() + this.slot) / 5) % 8, drawX + ((sprite.tileWidth - 180) / 2), drawY + ((sprite.tileHeight - 180) / 2), false, 180.0f, 180.0f);
            tinted = true;
        }
        // One reset covers every colour change made in this call: tint, shimmer alpha and boost
        // colour.
        if (tinted) {
            GameDisplay.resetColor();
        }
        return true;
    }

    /**
     * If this building wants some of item {@code kind}, sends a carrier from
     * the first free worker slot at or after {@code i}.
     */
    private boolean checkSlot(final byte kind, int i) {
        // takeFor reports how much of kind this building wants, up to 4. Slots below i are kept
        // for other jobs and never used here, and false comes back when nothing is wanted or no
        // slot is free.
        int amount = inventory.takeFor(this, kind, 4, null);
        if (amount > 0) {
            int slots = BuildingTypes.workerSlots(buildingType);
            for (int j = i; j < slots; j++) {
                if (CityState.getTroop(itemSlots[j]) == null) {
                    return Crafting.sendCarrier(Factions.carrier, this, j, kind, amount);
                }
            }
        }

        return false;
    }

    /**
     * Records for every item how much this building wants, then sends a
     * carrier for all of them from the first free worker slot at or after
     * {@code i}.
     */
    private boolean checkAllSlots(int i) {
        // is_last turns true once any item is wanted. sharedSlotIds is static, so its per-item
        // wants hold only until the next call on any building.
        boolean is_last = false;
        int count = Item.count();
        int amount;
        for (byte kind = 0; kind < count; kind++) {
            if ((amount = inventory.takeFor(this, kind, 4, null)) > 0) {
                is_last = true;
                sharedSlotIds[kind] = amount;
            } else {
                sharedSlotIds[kind] = 0;
            }
        }

        if (is_last) {
            int slots = BuildingTypes.workerSlots(buildingType);
            for (int j = i; j < slots; j++) {
                if (CityState.getTroop(itemSlots[j]) == null) {
                    // sendCarriers gets the whole per-item table and the first free slot at or
                    // after i.
                    return Crafting.sendCarriers(this, j, sharedSlotIds);
                }
            }
        }

        return false;
    }

    /**
     * Returns the tier of this house, counted from the base house type.
     */
    public final int getTier() {
        // House types follow baseHouse in order of tier, so baseHouse + 3 is tier 3.
        return buildingType - BuildingTypes.baseHouse;
    }

    /**
     * Counts up this house's decline; once it reaches the tier's limit the
     * house drops a tier, or at tier 0 loses its occupants. Returns true if
     * that happened.
     */
    public final boolean tickProduction() {
        int tier = getTier();
        // hitPoints counts calls, and below the tier's milestone nothing happens: with milestone
        // 5, calls 1 to 4 return false and the fifth acts. The counter rises before the tutorial
        // check, so calls held back by the tutorial still count.
        if (++hitPoints < GameTables.milestoneLevels[tier]) {
            return false;
        }

        // No change while the tutorial is before step 7
        if (Tutorial.isValidStep() && Tutorial.step < 7) {
            return false;
        }

        if (tier > 0) {
            // Dropping a tier lowers the type by one, and residents over the lower tier's staff
            // limit are evicted through refill. hitPoints is not cleared on this path, so a later
            // call with a count still at or above the lower milestone drops again.
            buildingType--;
            int extra = level - BuildingTypes.maxStaff(buildingType);
            if (extra > 0) {
                refill(extra);
            }
        } else {
            // At tier 0 every resident leaves, the counter restarts and the house stays empty for
            // 10800 ticks.
            if (level > 0) {
                refill(level);
                hitPoints = 0;
                abandonTick = CityState.getTick() + 10800;
            }
        }

        // A house left without residents always goes back to the base house type.
        if (level <= 0) {
            buildingType = BuildingTypes.baseHouse;
        }

        return true;
    }

    /**
     * Returns a status code telling what holds this building back.
     *
     * @param food when true, the stock amount checks are skipped.
     */
    public final int getBlockReason(final boolean food) {
        // Non-house codes: 26 dormant, 22 no exit for largeWithExit, 1 not connected, and 25 for
        // barracks with no squad once the Tech squad limit is reached. Staffing comes after that:
        // 17 empty, 18 at most half staffed, 19 otherwise or for unstaffed types. With maxStaff 6,
        // level 0 gives 17, 1 to 3 give 18 and 4 or more give 19.
        if (!BuildingTypes.isHouse(buildingType)) {
            if (dormant) {
                return 26;
            }

            if (buildingType == BuildingTypes.largeWithExit) {
                if (targetX < 0 || targetY < 0) {
                    return 22;
                }
            }
            if (!isConnected()) {
                return 1;
            }

            if (BuildingTypes.isBarracks(buildingType) && CityState.getArmy(fuel) == null && CityState.armies.countNonEmpty() >= Tech.getCurrentValue(Tech.tech0)) {
                return 25;
            }

            {
                int businesses = BuildingTypes.maxStaff(buildingType);
                if (businesses > 0) {
                    if (level <= 0) {
                        return 17;
                    } else if (level <= businesses / 2) {
                        return 18;
                    } else {
                        return 19;
                    }
                } else {
                    return 19;
                }
            }
        }

        // House codes start with 24 for a blocked house.
        if (blocked) {
            return 24;
        }

        // For houses a negative targetX or targetY gives code 0, ahead of the road check.
        if (targetX < 0 || targetY < 0) {
            return 0;
        }

        if (!isConnected()) {
            return 1;
        }
        // 23 while the house is still in its abandon wait.
        if (abandonTick > CityState.getTick()) {
            return 23;
        }

        // couldBe keeps a hint for a missing next-tier good, returned only after the rating check
        // passes. 1048576 serves as a bound large enough for the whole stock to be reported.
        int couldBe = -1;
        int tier = getTier();
        // Needs scale with residents: 4 residents at 3 food per head need 12.
        int energyNeeded = level
                * GameTables.foodPerHead(UnitManager.units[0].regionId);
        int waterNeeded = level
                * GameTables.drinkPerHead(UnitManager.units[0].regionId, tier);
        // Each tier checks the goods of the tiers below it in order: food 2, drink 4, itemId27 6,
        // itemId38 10, itemId33 8, itemId39 12. The first shortfall is returned, and the food
        // argument skips all of these amount checks. Tier 0 without residents gives 16.
        if (tier == 0) {
            if (level <= 0) {
                return 16;
            }
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
        } else if (tier == 1) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            // Hints: tier 1 hints 5 with no drink at all, tier 2 hints 7 without itemId27, tier 4
            // hints 11 without itemId38, tier 6 hints 9 without itemId33 and tier 8 hints 13
            // without itemId39.
            if (inventory.takeWater(1048576, false) <= 0) {
                couldBe = 5;
            }

        } else if (tier == 2) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            // Like the other hint checks, this one ignores food, so it runs even when the amount
            // checks are skipped.
            if (inventory.takeAmount(Item.itemId27, 1048576, false) <= 0) {
                couldBe = 7;
            }

        } else if (tier == 3) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }

        } else if (tier == 4) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (inventory.takeAmount(Item.itemId38, 1048576, false) <= 0) {
                couldBe = 11;
            }

        } else if (tier == 5) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }

        } else if (tier == 6) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (inventory.takeAmount(Item.itemId33, 1048576, false) <= 0) {
                couldBe = 9;
            }

        } else if (tier == 7) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId33, 1048576, false) <
                    level * GameTables.stockLimits[tier]) {
                return 8;
            }

        } else if (tier == 8) {
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId33, 1048576, false) <
                    level * GameTables.stockLimits[tier]) {
                return 8;
            }
            if (inventory.takeAmount(Item.itemId39, 1048576, false) <= 0) {
                couldBe = 13;
            }

        } else {
            // Tiers 9 and up check all six goods and give no hint.
            if (!food &&
                    inventory.takeFuel(1048576, false) < energyNeeded) {
                return 2;
            }
            if (!food &&
                    inventory.takeWater(1048576, false) < waterNeeded) {
                return 4;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId27, 1048576, false) <
                    level * GameTables.bonusPoints[tier]) {
                return 6;
            }
            if (!food &&
                    inventory.takeAmount(Item.itemId38, 1048576, false) <
                    level * GameTables.maxCapacities[tier]) {
                return 10;
            }
            if (!food && inventory
                    .takeAmount(Item.itemId33, 1048576, false) <
                    level * GameTables.stockLimits[tier]) {
                return 8;
            }
            if (!food && inventory
                    .takeAmount(Item.itemId39, 1048576, false) <
                    level * GameTables.buyLimits[tier]) {
                return 12;
            }
        }

        {
            // The footprint's average value gates the tier: below the tier's own offset gives 20.
            // After that a hint is returned if one was found, tier 10 or more gives 14, below the
            // next tier's offset gives 21, and 15 otherwise.
            int rating = getAverageValue();
            if (rating < GameTables.milestoneOffsets[tier]) {
                return 20;
            }

            if (couldBe != -1) {
                return couldBe;
            }

            if (tier >= 10) {
                return 14;
            }
            if (rating < GameTables.milestoneOffsets[tier + 1]) {
                return 21;
            }
            return 15;
        }
    }

    /**
     * Handles a visit by a walker: service walkers stock or collect from a
     * house, and burglars rob the town hall or the tax office.
     */
    public final void interact(Person person) {
        // Dispatches on the walker's kind. Every branch but the legionary's acts only on houses,
        // and the legionary acts only on the town hall or tax office.
        byte kind = person.kind;

        if (kind == UnitType.mage) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            // The mage stamps its visit and, for each of six goods, asks its home building, found
            // by targetId, for what this house lacks below the tier's target. With a target of 10
            // and 4 in stock it asks for 6; only what the other building gives is added and
            // counted as delivered.
            lastSpendTime = CityState.getTick();
            Building other = CityState.getBuilding(person.targetId);

            if (other != null) {
                int tier = getTier();

                {
                    int amount;
                    int toTake;

                    if ((toTake = GameTables.upkeepCosts[tier] -
                            inventory.takeFuel(1048576, false)) > 0) {
                        if ((amount = other.inventory.takeFuel(toTake,
                                true)) > 0) {
                            inventory.addFuel(amount);
                            CityState.addDelivered(Item.itemId1, amount);
                        }
                    }

                    if ((toTake = GameTables.upgradeCosts[tier] -
                            inventory.takeWater(1048576, false)) > 0) {
                        if ((amount = other.inventory.takeWater(toTake,
                                true)) > 0) {
                            inventory.addWater(amount);
                            CityState.addDelivered(Item.itemId2, amount);
                        }
                    }

                    toTake = GameTables.minCapacities[tier] -
                            inventory.takeAmount(Item.itemId27, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId27,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId27, amount);
                        CityState.addDelivered(Item.itemId27, amount);
                    }

                    toTake = GameTables.reserveCapacities[tier] -
                            inventory.takeAmount(Item.itemId38, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId38,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId38, amount);
                        CityState.addDelivered(Item.itemId38, amount);
                    }

                    toTake = GameTables.sellLimits[tier] -
                            inventory.takeAmount(Item.itemId33, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId33,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId33, amount);
                        CityState.addDelivered(Item.itemId33, amount);
                    }

                    toTake = GameTables.warLimits[tier] -
                            inventory.takeAmount(Item.itemId39, 1048576, false);
                    if ((amount = other.inventory.takeAmount(Item.itemId39,
                            toTake, true)) > 0) {
                        inventory.addAmount(Item.itemId39, amount);
                        CityState.addDelivered(Item.itemId39, amount);
                    }
                }

            }

        } else if (kind == UnitType.priest) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            // The priest collects every whole unit the house holds and adds it to its load as
            // itemId0.
            lastBoostTime = CityState.getTick();
            int amount = inventory.takeWholeUnits(1048576, true);
            if (amount > 0) {
                person.carriedType = Item.itemId0;
                person.carriedAmount += amount;
            }

        } else if (kind == UnitType.hexer) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            // The hexer, recruiter and shaman each turn one house counter into a city total
            // through a CityState scale function. Each logs the result as this month's revenue in
            // its own row and resets the counter.
            lastSellTime = CityState.getTick();
            int amount = CityState.scaleForTraining(farmProgress);
            CityState.birthCount += amount;

            CityState.tradeRevenue[0][CityState.month] += amount;
            farmProgress = 0;

        } else if (kind == UnitType.recruiter) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastHarvestTick = CityState.getTick();
            int amount = CityState.scaleForRecruit(fatigueLevel);
            CityState.deathCount += amount;

            CityState.tradeRevenue[1][CityState.month] += amount;
            fatigueLevel = 0;

        } else if (kind == UnitType.shaman) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            lastRepairTick = CityState.getTick();
            int amount = CityState.scaleForFocus(hitCount);
            // The amount is added to both the current and the total fame.
            CityState.fame += amount;
            CityState.totalFame += amount;

            CityState.tradeRevenue[2][CityState.month] += amount;
            hitCount = 0;

        } else if (kind == UnitType.sorcerer) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            cachedTotal = CityState.getTick();
            Building other = CityState.getBuilding(person.targetId);
            if (other != null) {
                int temp;
                // A blocked house needs 4800 of itemId23 counted together with what the home
                // building can give. With 3000 here and 1800 there, both are taken, 1800 counts as
                // delivered and the house is unblocked; short of 4800 nothing is taken, and a
                // blocked house never gets the top-up below.
                if (blocked) {
                    int here;
                    int there = 0;
                    if ((here = inventory
                            .takeAmount(Item.itemId23, 1048576,
                                    false)) < 4800) {
                        there = other.inventory.takeAmount(Item.itemId23,
                                4800 - here, false);
                    }
                    if (here + there >= 4800) {
                        inventory.takeAmount(Item.itemId23, here, true);
                        other.inventory.takeAmount(Item.itemId23, there, true);
                        CityState.addDelivered(Item.itemId23, there);
                        blocked = false;
                    }
                    return;
                }

                // An unblocked house is topped up to 1200: holding 900 it asks for 300 and keeps
                // whatever it gets.
                if ((temp = 1200 -
                        inventory.takeAmount(Item.itemId23, 1048576,
                                false)) > 0) {
                    if ((temp = other.inventory
                            .takeAmount(Item.itemId23, temp, true)) > 0) {
                        inventory.addAmount(Item.itemId23, temp);
                        CityState.addDelivered(Item.itemId23, temp);
                    }
                }
            }

        } else if (kind == UnitType.oracle) {
            if (!BuildingTypes.isHouse(buildingType)) {
                return;
            }

            // The oracle only stamps its visit time, which getSkillLevel reads back.
            direction = CityState.getTick();

        } else if (kind == UnitType.legionary) {
            // The legionary robs only while carrying nothing. The share is a random percent
            // between the region's seasonalItems and rareItems values, at least 1: 1000 coins at 5
            // percent lose 50, and 10 coins at 5 percent lose 1.
            if ((person.carriedAmount <= 0) || (person.carriedType == -1)) {
                if ((buildingType != BuildingTypes.townHall) &&
                        (buildingType != BuildingTypes.taxOffice)) {
                    return;
                }
                if (CityState.coins > 0) {
                    int stealAmount = Utils.max(1,
                            CityState.coins *
                                    Utils.randomInRange(
                                            TradeTables.seasonalItems[
                                                    CityState.regionIndex],
                                            TradeTables.rareItems[
                                                    CityState.regionIndex]) / 100);

                    // The stolen coins are logged in purchasesPerRegion for the month and carried
                    // off by the walker as itemId0.
                    CityState.coins -= stealAmount;
                    CityState.purchasesPerRegion[CityState.month] +=
                            stealAmount;

                    person.carriedType = Item.itemId0;
                    person.carriedAmount = stealAmount;
                    if (GameMain.crimeMessagesEnabled) {
                        String buildingName;
                        if (buildingType == BuildingTypes.townHall) {
                            buildingName =
                                    Strings.translate("burglars.town_hall");
                        } else {
                            buildingName =
                                    Strings.translate("burglars.tax_office");
                        }
                        String messageText = Strings.format(
                                "msg.burglars", CityState.getLordTitle(),
                                CityState.formatGoldAmount(stealAmount),
                                buildingName);
                        MailBox.queueMessageWith(CityState.getChancellorTitle(),
                                messageText, Strings.translate(
                                        "blast"), person.tileX, person.tileY,
                                CityState.getAlertFrame(), 0, 0);
                    }

                    // The coin sound plays only when the walker is on screen; the crime sound
                    // plays every time.
                    if (Diplomacy.isOnScreen(person.tileX,
                            person.tileY)) {
                        ColorMap.coinsSound.play();
                    }
                    ColorMap.crimeSound.play();
                }
            }
        }
    }

    /**
     * Returns true if a walkable tile borders this building; house types
     * also count the four diagonal corners.
     */
    public final boolean hasAdjacentRoute() {
        // Walks the four sides clockwise from the top edge, testing each bordering tile inside the
        // map for walkability and returning on the first hit; a side that lies off the map is
        // skipped.
        int y = minY - 1;
        int x;

        if (y >= 0) {
            for (x = minX; x <= maxX; x++) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        x = maxX + 1;
        if (x < Diplomacy.mapSize) {
            for (y = minY; y <= maxY; y++) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        y = maxY + 1;
        if (y < Diplomacy.mapSize) {
            for (x = maxX; x >= minX; x--) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        x = minX - 1;
        if (x >= 0) {
            for (y = maxY; y >= minY; y--) {
                if (Diplomacy.isWalkable(x, y, null, true,
                        false, false, false, false)) {
                    return true;
                }
            }
        }

        // The corner checks have no bounds test, so isWalkable is given coordinates of -1 or
        // Diplomacy.mapSize when the house is at the map edge.
        if (BuildingTypes.isHouse(buildingType)) {
            if (Diplomacy.isWalkable(minX - 1, minY - 1,
                    null, true, false, false, false, false)) {
                return true;
            }
            if (Diplomacy.isWalkable(maxX + 1, minY - 1,
                    null, true, false, false, false, false)) {
                return true;
            }
            if (Diplomacy.isWalkable(minX - 1, maxY + 1,
                    null, true, false, false, false, false)) {
                return true;
            }
            if (Diplomacy.isWalkable(maxX + 1, maxY + 1,
                    null, true, false, false, false, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if this building needs no road access, or if a walkable
     * tile borders it.
     */
    public final boolean isConnected() {
        if (!BuildingTypes.needsRoad(buildingType)) {
            return true;
        }

        return hasAdjacentRoute();
    }

    /**
     * Returns this building's staff size if it is an active, connected
     * building serving the given faction, else 0.
     */
    public final int getYieldFor(final int factionIndex) {
        // Houses, dormant buildings and unconnected buildings yield 0, as does a type with no
        // faction, whose id is negative, or whose faction standing differs from factionIndex.
        if (BuildingTypes.isHouse(buildingType) || dormant || !isConnected()) {
            return 0;
        }

        int factionID = BuildingTypes.factionOf(buildingType);
        if ((factionID < 0) || (CityState.factionStanding[factionID] !=
                factionIndex)) {
            return 0;
        }
        return BuildingTypes.maxStaff(buildingType);
    }

    /**
     * Writes this building to the save stream.
     */
    @Override
    public final void update(final ByteStream out) {
        // Field order here is the save format and must match read exactly. read starts at tileX
        // and takes the type as an argument, so slot and type lead the record for whoever reads it
        // first.
        out.writeInt(slot);
        out.writeInt(buildingType);
        out.writeInt(tileX);
        out.writeInt(tileY);
        out.writeInt(minX);
        out.writeInt(minY);
        out.writeInt(maxX);
        out.writeInt(maxY);
        out.writeInt(level);
        out.writeInt(actionDelay);
        out.writeInt(lastActionTick);
        out.writeByte(lastKind);
        out.writeByte(fallbackOrder);
        out.writeInt(hitPoints);
        out.writeInt(abandonTick);
        out.writeInt(animFrame);
        // All four toggles are written, one boolean each.
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(enabledFlags[i]);
        }
        // Each slot writes its troop id, then 0 for a null label or the label itself; a building
        // without slots writes only a 0 count.
        if (itemSlots != null) {
            out.writeInt(itemSlots.length);
            for (int i = 0; i < itemSlots.length; i++) {
                out.writeInt(itemSlots[i]);
                if (labels[i] == null) {
                    out.writeInt(0);
                } else {
                    out.writeString(labels[i]);
                }
            }
        } else {
            out.writeInt(0);
        }

        // inventory comes before buildingSlots, the order read expects.
        inventory.writeTo(out);
        out.writeInts(buildingSlots);

        if (overlayTable != null) {
            out.writeBoolean(true);
            int maxTiles;
            // The overlay grid is 4 by 4 tiles for the type read back with 4 by 4 and 3 by 3 for
            // every other type; each tile writes four bytes, so 64 or 36 bytes follow the true
            // flag.
            if (buildingType == BuildingTypes.type47) {
                maxTiles = 4;
            } else {
                maxTiles = 3;
            }
            for (int y = 0; y < maxTiles; y++) {
                for (int x = 0; x < maxTiles; x++) {
                    out.writeByte(overlayTable[x][y][0][0]);
                    out.writeByte(overlayTable[x][y][0][1]);
                    out.writeByte(overlayTable[x][y][1][0]);
                    out.writeByte(overlayTable[x][y][1][1]);
                }
            }
        } else {
            out.writeBoolean(false);
        }

        // Stamps and the remaining state follow. Screen position, dirty2, lastEventTick and
        // phaseTicks are not saved, and read resets them.
        out.writeInt(targetX);
        out.writeInt(targetY);
        out.writeInt(lastSpendTime);
        out.writeInt(lastBoostTime);
        out.writeInt(fuel);
        out.writeInts(costs);
        out.writeInt(pendingAmount);
        out.writeBoolean(flipped);
        out.writeInt(cachedCount);
        out.writeInt(cachedYield);
        out.writeInt(category);
        out.writeInt(cost);
        out.writeInt(delayTicks);
        out.writeInt(cachedTotal);
        out.writeBoolean(blocked);
        out.writeInt(farmProgress);
        out.writeInt(fatigueLevel);
        out.writeInt(hitCount);
        out.writeInt(lastSellTime);
        out.writeInt(lastHarvestTick);
        out.writeInt(lastRepairTick);
        out.writeInt(direction);
        out.writeBoolean(dormant);
        out.writeBoolean(full);
        out.writeInt(animPhase);
        out.writeBoolean(spawned);
        out.writeBoolean(dirty);
        out.writeInt(phase);
        out.writeBoolean(built);
        out.writeInt(boostUntilTick);
        // The statistics block matches the version 47 part of read field for field.
        out.writeInt(outputCount);
        out.writeInt(workAttempts);
        out.writeInt(noResourceCount);
        out.writeInt(noAnimalCount);
        out.writeInt(noLocationCount);
        out.writeInt(rawStorageFullCount);
        out.writeInt(storageFullCount);
        out.writeInt(productionAttempts);
        out.writeInt(noDemandCount);
        out.writeInt(productionStorageFullCount);
        out.writeInt(productionNoAnimalCount);
        out.writeInts(extraValues);
        out.writeInt(deliveryAttempts);
        out.writeInt(deliveryStorageFullCount);
    }

    // ===================================================================
    // read(ByteStream, version, type)
    //   Loads all persistent state for this building from a save stream.
    // ===================================================================
    public final void read(ByteStream in, int ver, int type) {
        // Loading revives the object as placeAt does; the type comes from the caller rather than
        // the stream.
        done = false;
        buildingType = type;

        tileX = in.readInt();  tileY = in.readInt();
        minX = in.readInt();  minY = in.readInt();
        maxX = in.readInt();  maxY = in.readInt();

        level       = in.readInt();
        actionDelay = in.readInt();

        lastActionTick   = in.readInt();
        lastKind  = in.readByte();
        fallbackOrder   = in.readByte();
        hitPoints   = in.readInt();
        abandonTick = in.readInt();
        animFrame   = in.readInt();

        enabledFlags = new boolean[4];
        for (int i = 0; i < 4; i++)
            enabledFlags[i] = in.readBoolean();

        // Restore per-slot arrays (itemSlots + labels)
        int slots = com.fenletec.data.BuildingTypes.countSlots( buildingType );
        if (slots > 0) {
            itemSlots = new int   [slots];
            labels   = new String[slots];
            for (int i = 0; i < slots; i++) {
                itemSlots[i] = -1;
                labels[i]   = null;
            }
        } else {
            itemSlots = null;
            labels   = null;
        }
        // A saved count below the type's slot count leaves the remaining slots at -1. A larger
        // count throws IllegalStateException, so a save whose type now has fewer slots stops the
        // load.
        int saved = in.readInt();
        if (saved > Math.max(slots, 0))
            throw new IllegalStateException("slot count " + saved + " exceeds " + Math.max(slots, 0));
        if (saved > 0) {
            for (int i = 0; i < saved; i++) {
                itemSlots[i] = in.readInt();
                int len = in.readInt();
                // A positive length reads a label of that many characters; 0 stands for null.
                labels[i] = (len > 0) ? in.readStringOfLength(len) : null;
            }
        }

        // Restore per-item arrays + inventory
        int itemSlotCount = com.fenletec.data.Item.count();
        buildingSlots = new int[itemSlotCount];
        costs = new int[itemSlotCount];
        // The stream order is fixed: inventory, then buildingSlots, then the corner flag. Reordering
        // any read here shifts every later field and corrupts the whole load.
        inventory.readFrom(in);
        // buildingSlots must be sized from the current item count before this read, because readInts
        // fills the whole array; a save written with a different item count would misalign the
        // rest of the stream.
        in.readInts(buildingSlots);

        // Optional corner data: 4x4 for one building type, 3x3 otherwise
        boolean hasCorners = in.readBoolean();
        if (hasCorners) {
            int sz = (this.buildingType == com.fenletec.data.BuildingTypes.type47) ? 4
                                            : 3;
            overlayTable = new byte[sz][sz][2][2];
            for (int r = 0; r < sz; r++)
                for (int c = 0; c < sz; c++) {
                    // The stream runs row by row, but the array is indexed [column][row], so
                    // overlayTable[c][r] holds the corner bytes of column c, row r.
                    overlayTable[c][r][0][0] = in.readByte();
                    overlayTable[c][r][0][1] = in.readByte();
                    overlayTable[c][r][1][0] = in.readByte();
                    overlayTable[c][r][1][1] = in.readByte();
                }
        } else {
            overlayTable = null;
        }

        targetX = in.readInt();
        targetY  = in.readInt();

        lastSpendTime  = in.readInt();
        lastBoostTime  = in.readInt();
        fuel = in.readInt();
        in.readInts(costs);
        pendingAmount = in.readInt();
        flipped      = in.readBoolean();

        cachedCount   = in.readInt();
        cachedYield = in.readInt();
        category = in.readInt();
        cost     = in.readInt();
        delayTicks = in.readInt();
        cachedTotal  = in.readInt();
        blocked       = in.readBoolean();
        farmProgress   = in.readInt();
        fatigueLevel    = in.readInt();
        hitCount    = in.readInt();
        lastSellTime  = in.readInt();
        lastHarvestTick  = in.readInt();
        lastRepairTick  = in.readInt();
        direction  = in.readInt();
        dormant   = in.readBoolean();
        full = in.readBoolean();

        // Version gates: a version 35 save reads animPhase and spawned but sets dirty false, and
        // older saves get a random animPhase 0..7 as placeAt does.
        if (ver >= 33) {
            animPhase = in.readInt();
        } else {
            animPhase = com.fenletec.engine.Utils.randomInRange(0, 7);
        }
        if (ver >= 34) spawned = in.readBoolean();
        else       spawned = false;
        if (ver >= 36) dirty = in.readBoolean();
        else    dirty = false;
        // Before version 37 phase and built are not read and keep whatever values the object
        // already holds, unlike the neighbouring fields, which get explicit defaults.
        if (ver >= 37) {
            phase = in.readInt();
            built = in.readBoolean();
        }
        // Saves before version 42 start without a boost.
        if (ver >= 42) boostUntilTick = in.readInt();
        else   boostUntilTick = 0;

        // extraValues is allocated before both branches because clearCounters indexes it.
        extraValues = new int[com.fenletec.data.Item.count()];

        if (ver >= 47) {
            outputCount     = in.readInt();
            workAttempts = in.readInt();
            noResourceCount      = in.readInt();
            noAnimalCount  = in.readInt();
            noLocationCount = in.readInt();
            rawStorageFullCount   = in.readInt();
            storageFullCount       = in.readInt();
            productionAttempts   = in.readInt();
            noDemandCount   = in.readInt();
            productionStorageFullCount   = in.readInt();
            productionNoAnimalCount   = in.readInt();
            in.readInts(extraValues);
            deliveryAttempts   = in.readInt();
            deliveryStorageFullCount = in.readInt();
        } else {
            clearCounters();
        }

        // Reset runtime state
        screenX = -1;  screenY = -1;
        dirty2   = false;
        lastEventTick = 0;
        phaseTicks       = 0;
    }

    /**
     * Resets every counter loaded in the version 47 block. extraValues must already hold at least
     * Item.count() entries, or the loop indexes past its end.
     */
    public final void clearCounters() {
        outputCount = 0;  workAttempts = 0;  noResourceCount = 0;
        noAnimalCount = 0;  noLocationCount = 0;  rawStorageFullCount = 0;
        storageFullCount = 0;  productionAttempts = 0;   noDemandCount = 0;   productionStorageFullCount = 0;
        productionNoAnimalCount = 0;
        int itemSlotCount = com.fenletec.data.Item.count();
        for (int i = 0; i < itemSlotCount; i++) {
             extraValues[i] = 0;
        }
        deliveryAttempts = 0;
        deliveryStorageFullCount = 0;
    }

    // ===================================================================
    // getOverlayType()
    //   Scans the building footprint for overlay markers 3 and 2; 0 if none.
    // ===================================================================
    public final int getOverlayType() {
        // The scan runs column by column, and within one tile 3 is tested before 2. The first tile
        // carrying either marker decides, so a 2 at (minX, minY) wins over a 3 further on.
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++) {
                if (com.fenletec.build.Diplomacy.markers[x][y] == 3) return 3;
                if (com.fenletec.build.Diplomacy.markers[x][y] == 2) return 2;
            }
        return 0;
    }

    // ===================================================================
    // getAverageValue()
    //   Rounded average of the value map across the building footprint.
    // ===================================================================
    public final int getAverageValue() {
        // Rounds half up for non-negative sums: four cells summing to 10 give 2.5 and return 3.
        int v = 0, n = 0;
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++) {
                v += com.fenletec.build.Diplomacy.valueMap[x][y];
                n++;
            }
        return (int) ((float) v / n + 0.5F);
    }

    // ===================================================================
    // getSkillLevel(unitType)
    //   Returns the value kept for *unitType*; for other types returns
    //   the current tick.
    // ===================================================================
    public final int getSkillLevel(byte unitType) {
        // The seven stamps are the walker visit times set in interact, all first set by placeAt.
        if (unitType == com.fenletec.data.UnitType.unitType1) return lastSpendTime;
        if (unitType == com.fenletec.data.UnitType.unitType2) return lastBoostTime;
        if (unitType == com.fenletec.data.UnitType.unitType3) return lastSellTime;
        if (unitType == com.fenletec.data.UnitType.unitType4) return lastHarvestTick;
        if (unitType == com.fenletec.data.UnitType.unitType5) return lastRepairTick;
        if (unitType == com.fenletec.data.UnitType.unitType6) return cachedTotal;
        if (unitType == com.fenletec.data.UnitType.unitType7) return direction;
        return com.fenletec.build.CityState.getTick();
    }

    // ===================================================================
    // processPendingAction()
    //   Delivers the pending output (lastKind != -1): itemId0 goes to the
    //   city totals (with a sound when the tile is visible), anything else
    //   is handed to the inventory.  Resets actionDelay to 0 either way.
    // ===================================================================
    private boolean processPendingAction() {
        // lastKind -1 means nothing is pending; the delivered amount is always pendingAmount.
        if (lastKind != -1) {
            // itemId0 output goes straight into the city's coins and produced totals, with the
            // coin sound when the tile is on screen; any other item goes to inventory.take with
            // commit true.
            if (lastKind == com.fenletec.data.Item.itemId0) {
                com.fenletec.build.CityState.coins += pendingAmount;
                com.fenletec.build.CityState.addProduced(com.fenletec.data.Item.itemId0, pendingAmount);
                    if (com.fenletec.build.Diplomacy.isOnScreen(tileX, tileY))
                        com.fenletec.engine.ColorMap.coinsSound.play(
                                com.fenletec.build.Diplomacy.scaleVolume(100.0));
            } else {
                inventory.take(this, lastKind, pendingAmount, true);
            }
            // Clearing lastKind prevents the same output from being delivered again on the next
            // call.
            lastKind = -1;
            actionDelay = 0;
            return true;
        }
        // actionDelay is reset even when nothing was pending, so the production condition in tick
        // holds again on the next tick.
        actionDelay = 0;
        return false;
    }

    // ===================================================================
    // getActionFlags(itemType)
    //   Classifies an item type for this building type; 0 when the
    //   building has no use for it.
    // ===================================================================
    public final int getActionFlags(byte itemType) {

        // Returns 1 or 4 for most listed pairs and 2 or 3 for type46, and 0 for any item a type
        // does not list. Only the cases marked below depend on state.
        if (buildingType == com.fenletec.data.BuildingTypes.type1) {
            if (itemType == com.fenletec.data.Item.itemId25)
                return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type2) {
            if( itemType == com.fenletec.data.Item.itemId3        ) return 1;
            if( itemType == com.fenletec.data.Item.itemId13  ) return 1;
            if( itemType == com.fenletec.data.Item.itemId5       ) return 1;
            if( itemType == com.fenletec.data.Item.itemId36    ) return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type3) {
            if (itemType == com.fenletec.data.Item.itemId42)  return 1;
            if (itemType == com.fenletec.data.Item.itemId41)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type4) {
            if (itemType == com.fenletec.data.Item.itemId16)  return 1;
            if (itemType == com.fenletec.data.Item.itemId32)  return 1;
            if (itemType == com.fenletec.data.Item.itemId34) return 1;
            if (itemType == com.fenletec.data.Item.itemId35)  return 1;
            if (itemType == com.fenletec.data.Item.itemId31) return 4;
            if (itemType == com.fenletec.data.Item.itemId29)  return 4;
            if (itemType == com.fenletec.data.Item.itemId30)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type5) {
            if( itemType == com.fenletec.data.Item.itemId7 )  return 1;
            // The else binds to the inner if and both arms return, so itemId26 gives 4 while no
            // itemId47 is in stock or pending, and 1 otherwise.
            if (itemType == com.fenletec.data.Item.itemId26)
                if( !inventory.hasAny(com.fenletec.data.Item.itemId47) && lastKind != com.fenletec.data.Item.itemId47)
                    return 4;
                else return 1;
            if (itemType == com.fenletec.data.Item.itemId47) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type6) {
            if (itemType == com.fenletec.data.Item.itemId43)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type7) {
            if (itemType == com.fenletec.data.Item.itemId44)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type8) {
            if (itemType == com.fenletec.data.Item.itemId46)   return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type9) {
            if (itemType == com.fenletec.data.Item.itemId26)    return 1;
            if (itemType == com.fenletec.data.Item.itemId25)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type10) {
            if (itemType == com.fenletec.data.Item.itemId48)  return 1;
            if (itemType == com.fenletec.data.Item.itemId26)    return 4;
            if (itemType == com.fenletec.data.Item.itemId34) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type11) {
            if (itemType == com.fenletec.data.Item.itemId50)    return 1;
            if (itemType == com.fenletec.data.Item.itemId49)      return 1;
            // itemId26 gives 4 while toggle 1 is on; itemId45 gives 1 only with toggles 0 and 1
            // both off.
            if( itemType == com.fenletec.data.Item.itemId26) return enabledFlags[1] ? 4 : 1;
            if( itemType == com.fenletec.data.Item.itemId45) return (!enabledFlags[1] && !enabledFlags[0]) ? 1 : 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type12) {
            if (itemType == com.fenletec.data.Item.itemId51)  return 1;
            if (itemType == com.fenletec.data.Item.itemId52)   return 1;
            // Same toggle rule as type11, with itemId45 and itemId32 in those roles.
            if (itemType == com.fenletec.data.Item.itemId45) return enabledFlags[1] ? 4 : 1;
            if (itemType == com.fenletec.data.Item.itemId32)  return (!enabledFlags[1] && !enabledFlags[0]) ? 1 : 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type13) {
            if (itemType == com.fenletec.data.Item.itemId53)  return 1;
            if (itemType == com.fenletec.data.Item.itemId13) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type14) {
            if (itemType == com.fenletec.data.Item.itemId49)    return 4;
            if (itemType == com.fenletec.data.Item.itemId52)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type15) {
            if (itemType == com.fenletec.data.Item.itemId50)   return 4;
            if (itemType == com.fenletec.data.Item.itemId52)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type16) {
            if (itemType == com.fenletec.data.Item.itemId48)  return 4;
            if (itemType == com.fenletec.data.Item.itemId51)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type17) {
            if (itemType == com.fenletec.data.Item.itemId50)    return 4;
            if (itemType == com.fenletec.data.Item.itemId51)    return 4;
            if (itemType == com.fenletec.data.Item.itemId53) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type18) {
            if (itemType == com.fenletec.data.Item.itemId14)   return 1;
            if (itemType == com.fenletec.data.Item.itemId13) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type19) {
            if (itemType == com.fenletec.data.Item.itemId42)  return 1;
        }
        else if (buildingType == com.fenletec.data.BuildingTypes.type20) {
            if (itemType == com.fenletec.data.Item.itemId43)    return 1;
        }
        else if (buildingType == com.fenletec.data.BuildingTypes.type21) {
            if (itemType == com.fenletec.data.Item.itemId44) return 1;
        }
        else if (buildingType == com.fenletec.data.BuildingTypes.type22) {
            if (itemType == com.fenletec.data.Item.itemId46)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type23) {
            if (itemType == com.fenletec.data.Item.itemId15)  return 1;
            if (itemType == com.fenletec.data.Item.itemId14)     return 4;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
            if (itemType == com.fenletec.data.Item.itemId24)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type24) {
            if (itemType == com.fenletec.data.Item.itemId10)     return 1;
            if (itemType == com.fenletec.data.Item.itemId9) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type25) {
            if (itemType == com.fenletec.data.Item.itemId4)        return 1;
            if (itemType == com.fenletec.data.Item.itemId24)  return 4;
            if (itemType == com.fenletec.data.Item.itemId25)   return 4;
            if (itemType == com.fenletec.data.Item.itemId3) return 4;
        }

        else if (com.fenletec.data.BuildingTypes.isToggleType(buildingType)) {
            // Toggle types report 4 for these three items while isActive and 1 otherwise.
            if( isActive() ) {
                if (itemType == com.fenletec.data.Item.itemId42)   return 4;
                if (itemType == com.fenletec.data.Item.itemId25)     return 4;
                if (itemType == com.fenletec.data.Item.itemId45)  return 4;
            } else {
                if (itemType == com.fenletec.data.Item.itemId42)   return 1;
                if (itemType == com.fenletec.data.Item.itemId25)     return 1;
                if (itemType == com.fenletec.data.Item.itemId45)  return 1;
            }
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type26) {
            if (itemType == com.fenletec.data.Item.itemId37)   return 1;
            if (itemType == com.fenletec.data.Item.itemId35) return 4;
            if (itemType == com.fenletec.data.Item.itemId36)   return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type27) {
            if (itemType == com.fenletec.data.Item.itemId17)    return 1;
            if (itemType == com.fenletec.data.Item.itemId25)     return 4;
            if (itemType == com.fenletec.data.Item.itemId16)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type28) {
            if (itemType == com.fenletec.data.Item.itemId45)  return 1;
            if (itemType == com.fenletec.data.Item.itemId43)  return 4;
            if (itemType == com.fenletec.data.Item.itemId44)  return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type29) {
            if (itemType == com.fenletec.data.Item.itemId43)    return 4;
            if (itemType == com.fenletec.data.Item.itemId46)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type30) {
            if (itemType == com.fenletec.data.Item.itemId43)      return 1;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
        }

        else if( buildingType == com.fenletec.data.BuildingTypes.type31 ){
            if( itemType == com.fenletec.data.Item.itemId39)     return 1;
            if( itemType == com.fenletec.data.Item.itemId37) return 4;
            if( itemType == com.fenletec.data.Item.itemId34) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type32) {
            if (itemType == com.fenletec.data.Item.itemId27)  return 1;
            if (itemType == com.fenletec.data.Item.itemId26)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type33) {
            if (itemType == com.fenletec.data.Item.itemId33)    return 1;
            if (itemType == com.fenletec.data.Item.itemId32)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type34) {
            if (itemType == com.fenletec.data.Item.itemId38)   return 1;
            if (itemType == com.fenletec.data.Item.itemId37) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type35) {
            if (itemType == com.fenletec.data.Item.itemId24)   return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type36) {
            if (itemType == com.fenletec.data.Item.itemId8)   return 1;
            if (itemType == com.fenletec.data.Item.itemId34)    return 1;
            if (itemType == com.fenletec.data.Item.itemId13) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type37) {
            if (itemType == com.fenletec.data.Item.itemId9)  return 1;
            if (itemType == com.fenletec.data.Item.itemId35)  return 1;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type38) {
            if (itemType == com.fenletec.data.Item.itemId16)    return 1;
            if (itemType == com.fenletec.data.Item.itemId32)    return 1;
            if (itemType == com.fenletec.data.Item.itemId5)     return 4;
            if (itemType == com.fenletec.data.Item.itemId28)      return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type39) {
            if (itemType == com.fenletec.data.Item.itemId12)    return 1;
            if (itemType == com.fenletec.data.Item.itemId11)  return 4;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type40) {
            if (itemType == com.fenletec.data.Item.itemId23)    return 1;
            if (itemType == com.fenletec.data.Item.itemId22) return 4;
            if (itemType == com.fenletec.data.Item.itemId25)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type41) {
            if (itemType == com.fenletec.data.Item.itemId20)  return 1;
            if (itemType == com.fenletec.data.Item.itemId19)  return 4;
        }

        else if( buildingType == com.fenletec.data.BuildingTypes.type42 ){
            if( itemType == com.fenletec.data.Item.itemId18 )  return 1;
            if( itemType == com.fenletec.data.Item.itemId12 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId13 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId25 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId24 ) return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type43) {
            if (itemType == com.fenletec.data.Item.itemId21) return 1;
            if (itemType == com.fenletec.data.Item.itemId6)    return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type44) {
            if (itemType == com.fenletec.data.Item.itemId6)   return 1;
        }

        else if( buildingType == com.fenletec.data.BuildingTypes.type45 ){
            if( itemType == com.fenletec.data.Item.itemId23 )   return 4;
        }

        // The next three types answer from the per-item state
        else if (buildingType == com.fenletec.data.BuildingTypes.type46) {
            // itemType indexes buildingSlots directly, so it must be a non-negative id below
            // Item.count(); a negative byte throws an index error.
            if( buildingSlots[itemType] == 0){
                // type46 maps buildingSlots 0 to 2, 1 to 1 and any other value to 3; type47 maps 0
                // and 1 to 1 and the rest to 4; type48 maps 0 to 4 and the rest to 1.
                return 2;
            } else if( buildingSlots[itemType] == 1){
                return 1;
            } else return 3;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type47) {
            if( buildingSlots[itemType] == 0){
                return 1;
            } else if( buildingSlots[itemType] == 1){
                return 1;
            } else return 4;
        }

        else if (buildingType == com.fenletec.data.BuildingTypes.type48) {
            if( buildingSlots[itemType] == 0){
                return 4;
            } else return 1;
        }

        else if (com.fenletec.data.BuildingTypes.isExchangeType(buildingType)) {
            // Exchange types give 4 for itemId1 and itemId40 and 1 for itemId0.
            if( itemType == com.fenletec.data.Item.itemId1 )  return 4;
            if( itemType == com.fenletec.data.Item.itemId40 ) return 4;
            if( itemType == com.fenletec.data.Item.itemId0 )  return 1;
        }

        return 0;
    }

    // ===================================================================
    // isAdjacent(x, y, includeEntrance)
    //   Only for two types (when includeEntrance is false) and for a
    //   third type regardless; tests x against minX + 1 when flipped,
    //   y against minY + 1 otherwise.
    // ===================================================================
    public final boolean isAdjacent( int x, int y, boolean includeEntrance) {
        // stable is true for type49 and type50 only when includeEntrance is false, and type51
        // always tests. placeAt and clearTiles pass false, so these types keep the ground under
        // their entrance line. Flipped with minX 10 the line is x = 11; unflipped with minY 20 it
        // is y = 21.
        boolean stable;
        stable = (buildingType == com.fenletec.data.BuildingTypes.type49 || buildingType == com.fenletec.data.BuildingTypes.type50) && !includeEntrance;
        if (!stable && buildingType != com.fenletec.data.BuildingTypes.type51) return false;
        if (flipped) {
            if (x == minX + 1) return true;
        } else {
            if (y == minY + 1) return true;
        }
        return false;
    }

	/**
	 * Adds up what this building's slot troops bring of one item, leaving out caller. A troop
	 * carrying a positive amount of it counts that amount; otherwise a delivery job for it counts
	 * the job's amount. One carrying 3 and another with a delivery job of 2 give 5.
	 */
	public final int countUnits(byte unitType, Person caller) {
		int slotCount = BuildingTypes.getSlotCount(buildingType);
		int total = 0;
		for (int i = 0; i < slotCount; i++) {
			Person troop;
			if ((troop = CityState.getTroop(itemSlots[i])) != null && troop != caller) {
				if (troop.carriedType != unitType || troop.carriedAmount <= 0) {
					if (troop.job.type == Factions.delivery && troop.job.itemType == unitType
							&& troop.job.amount > 0) {
						total += troop.job.amount;
					}
				} else {
					total += troop.carriedAmount;
				}
			}
		}
		return total;
	}

	/**
	 * Trains one recruit when the queued unit matches and canTrain, with commit true, takes the
	 * items and finds coins and squad room. The queue is then cleared and, if a canTrain with
	 * commit false passes, the same unit is queued again with a fresh wait. Each recruit is
	 * therefore prepared on one cycle and trained on the next.
	 */
	private void runCraftJob(final byte unitId, byte itemType1, int amount1, byte itemType2, int amount2, byte itemType3, int amount3) {
		if(unitId == fallbackOrder && canTrain(unitId, itemType1, 1, itemType2, 1, itemType3, amount3, true)) {
			// The unit's price for the player's region comes from UnitType.getRange.
			int cost = UnitType.getRange(unitId, UnitManager.units[0].regionId);
			Building building = this;
			Squad squad;
			// A building without a squad spawns one of its squad type and links it through fuel.
			if((squad = CityState.getArmy(fuel)) == null) {
				squad = CityState.spawnArmy(BuildingTypes.getSquadType(building.buildingType), 0, building.slot);
				building.fuel = squad.slot;
			}

			Building building2 = building;
			Squad squad2 = squad;
			int totalXp = 0;
			int members = 0;

			int index;
			Person person;
			// The recruit gets the members' average experience divided by a further 4, on top of
			// the Tech recruit bonus: members with 40, 60 and 80 give 180 / 12 = 15.
			for(index = 0; index < 8; ++index) {
				if((person = CityState.getTroop(squad2.members[index])) != null) {
					totalXp += person.xp;
					++members;
				}
			}

			if(members > 0) {
				totalXp /= members << 2;
			}

			index = 0;
			// Only the first empty member slot is filled; the break after the achievement checks
			// ends the loop, so each call adds one recruit.
			while(index < 8) {
				if((person = CityState.getTroop(squad2.members[index])) != null) {
					++index;
				} else {
					Person newPerson = CityState.findTroop(building2.tileX, building2.tileY, squad2.side);
					squad2.members[index] = newPerson.slot;
					newPerson.groupId = squad2.slot;
					newPerson.addXp(Tech.getCurrentValue(Tech.recruitXp) + totalXp, false);
					Iterator iterator;
					Squad squad1;
					SoldierRoster armys = CityState.armies;
					iterator = armys.iterator();
					boolean fullArcher = false;
					boolean fullAxeman = false;
					boolean fullSpearman = false;
					boolean fullHorseman = false;
					int totalFull = 0;

					// A squad counts as full at 8 members, and full squads of all four sides
					// unlock UNIT_TYPES.
					while(iterator.hasNext()) {
						if(!(squad1 = (Squad)iterator.next()).done && squad1.countMembers() >= 8) {
							++totalFull;
							if(squad1.side == UnitType.archer) {
								fullArcher = true;
							} else if(squad1.side == UnitType.axeman) {
								fullAxeman = true;
							} else if(squad1.side == UnitType.spearman) {
								fullSpearman = true;
							} else if(squad1.side == UnitType.horseman) {
								fullHorseman = true;
							}
						}
					}

					if(fullArcher && fullAxeman && fullHorseman && fullSpearman) {
						Achievements.unlock("UNIT_TYPES");
					}

					// Within the first 20 years, 16 full squads unlock SQUADS. Progress shows once
					// on reaching 8 and once on the first full squad, and ColorMap flags keep each
					// notice from repeating.
					if(CityState.year <= 20 && !Achievements.isUnlocked("SQUADS")) {
						if(totalFull >= 16) {
							Achievements.unlock("SQUADS");
						} else if(!ColorMap.squadsHalfwayShown && totalFull >= 8) {
							ColorMap.squadsHalfwayShown = Achievements.setProgress("SQUADS", totalFull, 16);
						} else if(!ColorMap.squadsStartedShown && totalFull > 0) {
							ColorMap.squadsStartedShown = Achievements.setProgress("SQUADS", totalFull, 16);
						}
					}
					break;
				}
			}

			// Training is free in peaceful mode; otherwise the cost is charged, logged as a
			// monthly cost and shown in a toast.
			if(!CityState.peaceful) {
				CityState.coins -= cost;
				CityState.monthlyCosts[CityState.month] += cost;
				String message;
				CityState.showToast(message = Strings.format("building.training_cost", UnitType.getName(unitId), CityState.formatGoldAmount(-cost)), 2);
				ColorMap.coinsSound.play();
			}

			UnitType.showEffect(unitId, false);
		}

		fallbackOrder = UnitType.noUnit;
		actionDelay = 0;
		if(fallbackOrder == UnitType.noUnit && this.canTrain(unitId, itemType1, 1, itemType2, 1, itemType3, amount3, false)) {
			fallbackOrder = unitId;
			phaseTicks = 0;
			actionDelay = CityState.getTick();
		}

	}

	/**
	 * True when coins cover the cost or the city is peaceful and there is squad room: the linked
	 * squad is idle with fewer than 8 members, or without one the squad count is under Tech's
	 * maxSquads. inventory must also be able to supply the three items, and commit true takes
	 * them.
	 */
	private boolean canTrain(byte unitType, byte itemType1, int amount1, byte itemType2, int amount2, byte itemType3, int amount3, boolean commit) {
		int cost = UnitType.getRange(unitType, UnitManager.units[0].regionId);
		Squad squad;
		if(CityState.coins >= cost || CityState.peaceful) {
			if((squad = CityState.getArmy(fuel)) != null) {
				if(squad.isBusy()) {
					return false;
				}
				if(squad.memberCount >= 8) {
					return false;
				}
			} else if(CityState.armies.countNonEmpty() >= Tech.getCurrentValue(Tech.maxSquads)) {
				return false;
			}

			return this.inventory.canFitFour(this, (byte)-1, 0, itemType1, amount1, itemType2, amount2, itemType3, amount3, commit);
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless category is positive and the type spawns units. The first call only arms
	 * the building: a hostile camp, while UnitManager.busy is unset, sets it and gives each other
	 * noble of kind 1 a -100 modifier of kind 13, then disables its type in the planner, and any
	 * other type sets full. Later calls fill empty slots in proportion to the time since
	 * cachedCount.
	 */
	public final void spawnDueUnits(boolean announce) {
		if(this.category <= 0 || !BuildingTypes.spawnsUnits(this.buildingType)) {
			return;
		}

		if(!full) {
			if(BuildingTypes.isHostileCamp(this.buildingType)) {
				if(!UnitManager.busy) {
					UnitManager.busy = true;

					for(int i = 0; i < UnitManager.unitCount; ++i) {
						Noble noble;
						if(i != 0 && (noble = UnitManager.units[i]).kind == 1) {
							noble.addModifier(i, (byte)13, -100);
						}
					}
				}

				CityState.buildings.setEnabled(buildingType, false);
			} else {
				Building building = this;
				this.full = true;
			}

		} else {
			int slotCount = BuildingTypes.getSlotCount(this.buildingType);
			int spawned = 0;
			// interval is half of 3600 times the region's tierCounts entry, so an entry of 3 gives
			// 5400 ticks.
			int interval = 3600 * TradeTables.tierCounts[CityState.regionIndex] / 2;
			int due;
			// due grows with elapsed time and is capped at the slot count: 4 slots, a 5400
			// interval and 2700 elapsed give 2.
			if((due = slotCount * (CityState.getTick() - cachedCount) / interval) > 0) {
				if(due > slotCount) {
					due = slotCount;
				}

				Person occupant;
				for(int i = 0; i < slotCount; ++i) {
					if((occupant = CityState.getTroop(itemSlots[i])) == null) {
						this.spawnUnit(i, announce);
						// Only the first spawn of a call can announce.
						announce = false;
						if(++spawned >= due) {
							break;
						}
					}
				}
			}

			// cachedCount restarts even when nothing was due, so time below one share is not
			// carried to the next call.
			cachedCount = CityState.getTick();
			this.cachedYield = this.cachedCount + interval;
		}
	}

	/**
	 * A set spawned flag runs spawnDueUnits once, announcing by dirty. Outside the tutorial a full
	 * building fills every empty slot once cachedYield has passed. A building that is not full,
	 * and is neither a hostile camp nor the boss lair, starts a raid with chance 1 in 100 per tick
	 * once the city-wide harvestTick has passed.
	 */
	private void updateRaid() {
		if(spawned) {
			this.spawned = false;
			this.spawnDueUnits(this.dirty);
		}

		if(!Tutorial.isValidStep()) {
			int tick = CityState.getTick();
			boolean spawnAll = false;
			if(full) {
				if(this.cachedYield <= tick) {
					spawnAll = true;
				}
			} else if(!BuildingTypes.isHostileCamp(buildingType) && buildingType != BuildingTypes.bossLair && CityState.harvestTick <= tick && Utils.randomInRange(1, 100) == 1) {
				// The next raid anywhere is pushed ahead by a random count of 3600-tick hours,
				// between the region's reserveCounts and decayRates values.
				CityState.harvestTick = tick + Utils.randomInRange(3600 * TradeTables.reserveCounts[CityState.regionIndex], 3600 * TradeTables.decayRates[CityState.regionIndex]);
				Building building = this;
				this.full = true;
				spawnAll = true;
			}

			if(spawnAll) {

				int slotCount = BuildingTypes.getSlotCount(buildingType);
				boolean announce = true;

				for(int i = 0; i < slotCount; ++i) {
					Person occupant;
					if((occupant = CityState.getTroop(itemSlots[i])) == null) {
						this.spawnUnit(i, announce);
						announce = false;
					}
				}

				this.cachedCount = CityState.getTick();
				// The next full refill follows after the same interval spawnDueUnits uses.
				this.cachedYield = this.cachedCount + 3600 * TradeTables.tierCounts[CityState.regionIndex] / 2;
			}

		}
	}

	/**
	 * Places one monster for a slot in the ring two tiles around the footprint, clamped to the
	 * map. It tries 50 random tiles and gives up quietly if none is walkable and free, and the
	 * type and level depend on the building and the year.
	 */
	private void spawnUnit(final int slotIndex, boolean announce) {
		Person existing = CityState.getTroop(itemSlots[slotIndex]);
		if(existing == null) {
			int startX = Utils.max(0, this.minX - 2);
			int startY = Utils.max(0, this.minY - 2);
			int endX = Utils.min(Diplomacy.mapSize - 1, this.maxX + 2);
			int endY = Utils.min(Diplomacy.mapSize - 1, this.maxY + 2);
			byte unitType;
			int levelValue;
			// Crypt: a roll of 7 from year 10 gives bastion, 5 or 6 from year 5 gives gate, else
			// chariot. Levels grow one per 4 years past the threshold, so a year 30 bastion gets
			// 25 * 20 / 100 = 5.
			if(buildingType == BuildingTypes.undeadCrypt) {
				int roll;
				if((roll = Utils.randomInRange(1, 7)) == 7 && CityState.year >= 10) {
					unitType = UnitType.bastion;
					levelValue = 25 * (CityState.year - 10) / 100;
				} else if(roll >= 5 && CityState.year >= 5) {
					unitType = UnitType.gate;
					levelValue = 25 * (CityState.year - 5) / 100;
				} else {
					unitType = UnitType.chariot;
					levelValue = 25 * CityState.year / 100;
				}
			} else if(BuildingTypes.isHostileCamp(this.buildingType)) {
				// Hostile camp: a roll of 5 from year 8 gives fortification, 3 or 4 from year 4
				// gives stockade, else gatehouse.
				int roll;
				if((roll = Utils.randomInRange(1, 5)) == 5 && CityState.year >= 8) {
					unitType = UnitType.fortification;
					levelValue = 25 * (CityState.year - 8) / 100;
				} else if(roll >= 3 && CityState.year >= 4) {
					unitType = UnitType.stockade;
					levelValue = 25 * (CityState.year - 4) / 100;
				} else {
					unitType = UnitType.gatehouse;
					levelValue = 25 * CityState.year / 100;
				}
			} else if(this.buildingType == BuildingTypes.trollCave) {
				unitType = UnitType.granary;
				levelValue = 25 * CityState.year / 100;
			} else if(buildingType == BuildingTypes.beastDen) {
				unitType = UnitType.palisade;
				// The beast den levels half as fast, 25 * year / 200, and the boss lair faster, 25
				// * year / 75, level 4 in year 12.
				levelValue = 25 * CityState.year / 200;
			} else {
				// Other types place nothing.
				if(buildingType != BuildingTypes.bossLair) {
					return;
				}

				unitType = UnitType.stronghold;
				levelValue = 25 * CityState.year / 75;
			}

			// Levels are clamped to 1..25, so early years still give level 1.
			if(levelValue <= 0) {
				levelValue = 1;
			} else if(levelValue > 25) {
				levelValue = 25;
			}

			// Experience always comes from the chariot table at the chosen level.
			int xpValue = UnitType.getExperience(UnitType.chariot, levelValue, -1);

			for(int attempt = 0; attempt < 50; ++attempt) {
				int x = Utils.randomInRange(startX, endX);
				int y = Utils.randomInRange(startY, endY);
				if(Diplomacy.isWalkable(x, y, null, false, false, false, false, UnitType.isFlying(unitType)) && !Diplomacy.isOccupied(x, y, (Person)null)) {
					Person person = CityState.findTroop(x, y, unitType);
					itemSlots[slotIndex] = person.slot;
					person.targetId = this.slot;
					person.facing = Utils.randomInRange(0, 7);
					// Types with a spawn effect and the palisade show brown fog; of the others
					// only hall shows blue fog.
					if(!UnitType.hasSpawnEffect(unitType) && unitType != UnitType.palisade) {
						if(unitType == UnitType.hall) {
							// Tile centre to screen: px and py are the tile's centre in 72-pixel
							// units, sx = (px - py + originX) / 2 and sy = (px + py) / 4. Tile (2,
							// 1) gives px 180, py 108 and sy 72.
							int px = x * 72 + 36;
							int py = y * 72 + 36;
							int sx = (px - py + Diplomacy.originX) / 2;
							int sy = (py + px) * 36 / 144;
							SpriteEffect.spawn(Textures.fogBlueFrames, sx - Textures.fogBlueFrames.tileWidth / 2, sy - 18 - Textures.fogBlueFrames.tileHeight / 2, 0.1F, 25, 4, 1.0F, false, false, false);
						}
					} else {
						int px = x * 72 + 36;
						int py = y * 72 + 36;
						int sx = (px - py + Diplomacy.originX) / 2;
						int sy = (py + px) * 36 / 144;
						SpriteEffect.spawn(Textures.fogBrownFrames, sx - Textures.fogBrownFrames.tileWidth / 2, sy - 18 - Textures.fogBrownFrames.tileHeight / 2, 0.1F, 25, 4, 1.0F, false, false, false);
					}

					person.xp = xpValue;
					person.level = levelValue;
					if(announce && GameMain.monsterMessagesEnabled) {
						if(this.buildingType == BuildingTypes.undeadCrypt) {
							// The first crypt notice sets messagesEnabled and uses msg.undead1
							// with the alert frame; later ones use msg.undead2 with the dialog
							// frame.
							if(CityState.messagesEnabled) {
								MailBox.queueMessageWith(CityState.getChancellorTitle(), Strings.format("msg.undead2", CityState.getLordTitle()), Strings.translate("blast"), this.tileX, this.tileY, CityState.getDialogFrame(), 0, 0);
							} else {
								CityState.messagesEnabled = true;
								MailBox.queueMessageWith(CityState.getChancellorTitle(), Strings.format("msg.undead1", CityState.getLordTitleEx()), Strings.translate("blast"), this.tileX, this.tileY, CityState.getAlertFrame(), 0, 0);
							}
						} else if(this.buildingType == BuildingTypes.trollCave) {
							MailBox.queueMessageWith(CityState.getChancellorTitle(), Strings.format("msg.troll", CityState.getLordTitleEx()), Strings.translate("blast"), this.tileX, this.tileY, CityState.getDialogFrame(), 0, 0);
						}
					}

					if(Diplomacy.isVisible(this.tileX, this.tileY)) {
						UnitType.showEffect(unitType, true);
					}
					break;
				}
			}

		}
	}

	/**
	 * Draws up to three fire icons while category is below the type's maximum integrity. Icon i is
	 * scaled to 70 + 15 i percent, placed at the type's fire offsets, mirrored within 288 pixels
	 * for mirrored layouts and lifted by four fifths of its height. Two fire frames 10 apart in a
	 * 20-frame cycle overlap on a shadow, and slot * (index + 1) puts the icons out of step.
	 */
	private void drawBuildingIcons(int baseX, int baseY) {
		int count;
		if((count = BuildingTypes.getMaxIntegrity(buildingType)) > 0 && category < count) {
			int iconCount = visibleIconCount(count);

			for(int index = 0; index < iconCount; ++index) {
				int tickPhase;
				int frameA = ((tickPhase = CityState.getTick() / 3 + slot * (index + 1)) + 10) % 20;
				int frameB = tickPhase % 20;
				int iconW = (Textures.fireFrames.tileWidth * (index * 15 + 70)) / 100;
				int iconH = (Textures.fireFrames.tileHeight * (index * 15 + 70)) / 100;
				int iconX;
				if (BuildingTypes.hasMirroredLayout(buildingType) && level > 0 && animPhase >= 4) {
					iconX = baseX + 288 - BuildingTypes.fireOffsetX[buildingType][index] - iconW / 2;
				} else {
					iconX = baseX + BuildingTypes.fireOffsetX[buildingType][index] - iconW / 2;
				}

				int iconY = baseY + BuildingTypes.fireOffsetY[buildingType][index] - (iconH << 2) / 5;
				Textures.fireShadowImage.draw(0, iconX, iconY, false, iconW, iconH);
				Textures.fireFrames.draw(frameB % 5, frameB / 5, iconX, iconY, false, iconW, iconH);
				Textures.fireFrames.draw(frameA % 5, frameA / 5, iconX, iconY, false, iconW, iconH);
			}
		}
	}

	/**
	 * Three icons up to 33 percent of total, two up to 67, one above that: category 5 of 10 is 50
	 * percent and gives 2. total must be positive.
	 */
	private int visibleIconCount(int total) {
		int pct;
		if((pct = category * 100 / total) <= 33) {
			return 3;
		} else {
			return pct <= 67? 2 : 1;
		}
	}

	/**
	 * Moves an idle person standing inside to the first walkable, unoccupied tile in the ring one
	 * tile around the footprint. The scan is clamped to the map and runs from the largest x and y
	 * downward.
	 */
	private void relocateUnit(Person person) {
		int startX = Utils.max(0, minX - 1);
		int startY = Utils.max(0, minY - 1);
		int endX = Utils.min(Diplomacy.mapSize - 1, this.maxX + 1);
		int endY = Utils.min(Diplomacy.mapSize - 1, this.maxY + 1);
		if(!person.isMoving() && person.isInside(this)) {
			for(int x = endX; x >= startX; --x) {
				for(int y = endY; y >= startY; --y) {
					if(Diplomacy.isWalkable(x, y, null, false, false, false, false, false) && !Diplomacy.isOccupied(x, y, person)) {
						person.moveTo(x, y);
						return;
					}
				}
			}
		}

	}

	/**
	 * Phases below 11 are active, phase 11 only until built is set, and 12 and above never.
	 */
	public final boolean isActive() {
		if(phase == 11) {
			return !built;
		} else {
			return phase >= 12? false : true;
		}
	}

	/**
	 * Draws a builder at (baseX, baseY) from the sprite's corner: (animFrame + phaseOffset) / 4 %
	 * 8 picks one of 8 frames, and row picks the builder row.
	 */
	private void drawSprite(int baseX, int baseY, int offX, int offY, int phaseOffset, int row, boolean flipped) {
		int frame = (this.animFrame + phaseOffset) / 4;
		Textures.builderFrames.draw(frame % 8, row, offX + baseX, offY + baseY, flipped);
	}

	/**
	 * Spawns one small puff when (animFrame + phaseOffset) % 32 is 12, once every 32 frames for
	 * each source. The puff sits at the builder's left edge or, flipped, near its right edge,
	 * raised by a third of its height.
	 */
	private void drawSmoke(int baseX, int baseY, int offX, int offY, int phaseOffset, boolean flipped) {
		if((this.animFrame + phaseOffset) % 32 == 12) {
			int puffX;
			if(flipped) {
				puffX = baseX + (Textures.builderFrames.tileWidth - Textures.smokeBlackSmallFrames.tileWidth / 2);
			} else {
				puffX = baseX - Textures.smokeBlackSmallFrames.tileWidth / 2;
			}

			SpriteEffect.spawn(Textures.smokeBlackSmallFrames, offX + puffX, offY + baseY - Textures.smokeBlackSmallFrames.tileHeight / 3, 0.1F, 25, 3, 1.0F, false, false, false);
		}
	}

	/**
	 * Counts a delivered item as output when it is a listed product of this type. For the dock and
	 * bakehouse items below, when that item is in stock, it stores one of it and takes sharedYield
	 * and a second yield in equal amounts, 4 each for TIN and 1 otherwise.
	 */
	public final void onItemDelivered(byte itemType) {
		if(buildingType == BuildingTypes.farm && itemType == Item.wheat || buildingType == BuildingTypes.workshop && (itemType == Item.planks || itemType == Item.tools || itemType == Item.nails || itemType == Item.furniture) || buildingType == BuildingTypes.mine && itemType == Item.ore || buildingType == BuildingTypes.quarry && itemType == Item.stone || buildingType == BuildingTypes.lumberCamp && itemType == Item.logs || buildingType == BuildingTypes.smelter && (itemType == Item.iron || itemType == Item.steel) || buildingType == BuildingTypes.weaver && (itemType == Item.cloth || itemType == Item.wool) || buildingType == BuildingTypes.brewery && itemType == Item.ale || buildingType == BuildingTypes.armory && (itemType == Item.sword || itemType == Item.shield || itemType == Item.armor) || buildingType == BuildingTypes.bakery && itemType == Item.bread || buildingType == BuildingTypes.butcher && itemType == Item.meat) {
			++outputCount;
		}
		// the pigsty and the hunter's lodge cut up what is brought in whole, each into what
		// UnitInfoPanel says it yields: a fat pig into meat and leather x4, a boar into meat and
		// leather, a turkey into meat and feathers, a rabbit into meat and wool
		byte second = -1;
		if(buildingType == BuildingTypes.dock && itemType == Item.TIN || buildingType == BuildingTypes.bakehouse && itemType == Item.HIDE) {
			second = Item.healerYield;
		} else if(buildingType == BuildingTypes.bakehouse && itemType == Item.FUR) {
			second = Item.trebuchetYield;
		} else if(buildingType == BuildingTypes.bakehouse && itemType == Item.ANTLER) {
			second = Item.peasantYield;
		}
		// The split runs only when the delivered kind is in stock, so a delivery that left none
		// behind is not split.
		if(second != -1 && inventory.hasAny(itemType)) {
			int amount = itemType == Item.TIN ? 4 : 1;
			inventory.storeLimited(this, itemType, 1, Integer.MAX_VALUE, true, true, true);
			inventory.take(this, Item.sharedYield, amount, true);
			inventory.take(this, second, amount, true);
		}
	}
}
