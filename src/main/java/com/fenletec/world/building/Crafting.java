package com.fenletec.world.building;

import com.fenletec.build.BuildPlanner;
import com.fenletec.build.CityState;
import com.fenletec.build.Diplomacy;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.TileMap;
import com.fenletec.ui.pathing.PathState;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Factions;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;
import com.fenletec.world.data.Jobs;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A person's job: the work it went out for (a Factions id, -1 for none), where (a building, or a
 * ground tile) and the goods it is about. A worker walks to the spot, works there until endTime if
 * the work takes time, and once the job is finished or cancelled walks back to the building that
 * sent it (Person.targetId), where it hands in what it carries. The static starters send a
 * building's worker on a job.
 */
public final class Crafting {
   /**
    * Ticks a worker spends working a ground tile.
    */
   private static final int WORK_TICKS = 96;
   /**
    * How far from its building a worker looks for ground to work.
    */
   private static final int GROUND_RANGE = 24;
   /**
    * How far round its building markReach looks for the land its workers can walk to.
    */
   private static final int REACH = GROUND_RANGE * 2;
   /**
    * Each cell enters the queue at most once per fill. The fill keeps within REACH of tileX/tileY,
    * a 97 by 97 square of 9,409 cells; 104 by 104 gives 10,816 slots, leaving room for border
    * seeds outside that square.
    */
   private static final int[] reachQueue = new int[(2 * REACH + 8) * (2 * REACH + 8)];
   /**
    * A cell belongs to the current fill only when it holds the current reachId, so the array never
    * needs clearing between fills.
    */
   private static int[][] reached;
   private static int reachId;
   private static final int SERVICE = -3;
   private static final int WATER = -4;
   /**
    * Open land near the building, with nothing on it: the fields, pens and hunting grounds.
    */
   private static final int LAND = -5;
   /**
    * A farm animal of the job's kind (its stage) within GROUND_RANGE: one to feed (Person.canProduce)
    * or, for a grown pig, one to slaughter.
    */
   private static final int ANIMAL = -6;
   /**
    * Wild game of the job's kind (its stage) within GROUND_RANGE, which a hunter shoots (Person: the
    * hit leaves its carcass on open ground).
    */
   private static final int PREY = -7;
   /**
    * The good of a round that brings nothing back: sowing, planting, and feeding the animals
    * what the worker carries out.
    */
   private static final byte NOTHING = -2;
   /**
    * What a round leaves on the tile when nothing changes there.
    */
   private static final byte KEEP = -2;

   /**
    * -1 means no job: getState returns 0 and tryRecipe treats the worker as free.
    */
   public int type = -1;
   public int buildingId = -1;
   public int targetX = -1;
   public int targetY = -1;
   public byte itemType = -1;
   public int amount;
   public int endTime;
   public boolean started;
   /**
    * The prey of a hunt or a fight; for work on the ground, the overlay the work leaves on the
    * tile (the low byte, -1 clears it) with its stage (the byte above), or KEEP.
    */
   public int targetPersonId = -1;
   /**
    * Units held back for this job at the building it fetches from.
    */
   public int progress;
   /**
    * The buildingId of a job that goes to a farm animal or game, whose slot targetPersonId holds;
    * the saves keep it with the job.
    */
   private static final int AT_ANIMAL = -2;

   // Per job, indexed by its Jobs id: the work (a Factions id), the good (-1: one the building
   // makes, NOTHING: none), where the job goes (an overlay TileType to work, or WATER, LAND or
   // SERVICE), the stage the overlay must be at (-1: any) and what the work leaves there, at
   // which stage. Sowing goes to open land or to a harvested field of its crop. Each job belongs
   // to the type whose row in Building.getActionFlags holds its good. The ids of the work types,
   // goods and tiles are registered at load, so the tables are filled on first use.
   private static int[] works;
   private static byte[] goods;
   private static int[] places;
   private static byte[] stages;
   private static byte[] leaves;
   private static byte[] leaveStages;

   private static void fillTables() {
      // Every Jobs id passed to set must be below 32.
      works = new int[32];
      goods = new byte[32];
      places = new int[32];
      stages = new byte[32];
      leaves = new byte[32];
      leaveStages = new byte[32];
      // the woodcutter's logs, and the forester's saplings, which grow into trees
      set(Jobs.fieldHarvest, Factions.CHOP, Item.grain, TileType.bushTile, KEEP);
      set(Jobs.woodcutterRound, Factions.PLANT, NOTHING, LAND, -1, TileType.sandTile, 0);
      // the farm's fields, sown and brought in by the month (a field ripens from stage 1 to 5 and
      // is left at 6), and its beehives, full at stage 1
      set(Jobs.hideTrip, Factions.HARVEST, Item.hide, TileType.fieldTile, 1, TileType.fieldTile, 0);
      set(Jobs.strawTrip, Factions.HARVEST, Item.straw, TileType.tableTile, 5, TileType.tableTile, 6);
      set(Jobs.forageTrip, Factions.PLANT, NOTHING, LAND, -1, TileType.pumpkinCrop, 1);
      set(Jobs.riverTrip, Factions.TILL, NOTHING, LAND, -1, TileType.hayBale, 1);
      set(Jobs.fishTrip, Factions.HARVEST, Item.fish, TileType.pumpkinCrop, 5, TileType.pumpkinCrop, 6);
      set(Jobs.woodTrip, Factions.HARVEST, Item.wood, TileType.hayBale, 5, TileType.hayBale, 6);
      set(Jobs.trapTrip, Factions.PLANT, NOTHING, LAND, -1, TileType.tableTile, 1);
      // the fishery's catch, once it has a boat
      set(Jobs.firewoodRun, Factions.TRAP, Item.firewood, WATER, KEEP);
      // the diggers' ores and the quarry's rock, from their deposits
      set(Jobs.maltRun, Factions.DIG, Item.malt, TileType.darkStone, KEEP);
      set(Jobs.hopsRun, Factions.DIG, Item.hops, TileType.dirtPath, KEEP);
      set(Jobs.honeyRun, Factions.DIG, Item.honey, TileType.goldOre, KEEP);
      set(Jobs.pigRun, Factions.MINE, Item.pig, TileType.stoneFloor, KEEP);
      // the shepherd milks a goat and shears a sheep (Person: their milk and wool grow back)
      set(Jobs.oreRun, Factions.GATHER, Item.ironOre, ANIMAL, UnitType.DOE, KEEP, 0);
      set(Jobs.reedRun, Factions.GATHER, Item.reed, ANIMAL, UnitType.STAG, KEEP, 0);
      // the fruit the orchard, the winery and the oast house pick (apple trees bear at stage 2,
      // grape and hop plots at 3, and are left picked at 4), and the herbalist's herbs, which
      // grow back from stage 1
      set(Jobs.flaxRun, Factions.GATHER, Item.flax, TileType.treeTile, 2, TileType.treeTile, 1);
      set(Jobs.grapeRun, Factions.HARVEST, Item.grape, TileType.chestTile, 3, TileType.chestTile, 4);
      set(Jobs.appleRun, Factions.HARVEST, Item.apple, TileType.cabinetTile, 3, TileType.cabinetTile, 4);
      set(Jobs.cheeseRun, Factions.GATHER, Item.milk, TileType.wheatTile, 0, TileType.wheatTile, 1);
      set(Jobs.serviceRun, Factions.delivery, (byte)-1, SERVICE, KEEP);
      // the poultry farm feeds its hens and roosters (Person: a fed bird lays eggs or feathers on
      // open ground), then gathers the eggs and feathers
      set(Jobs.woodDelivery, Factions.delivery, NOTHING, ANIMAL, UnitType.SHEEP, KEEP, 0);
      set(Jobs.clayRun, Factions.GATHER, Item.clay, TileType.gateTile, -1, (byte)-1, 0);
      set(Jobs.limeHaul, Factions.GATHER, Item.lime, TileType.fenceTile, -1, (byte)-1, 0);
      // the pigsty feeds its piglets and pigs, and brings a grown pig in whole (Item.TIN)
      set(Jobs.fishDelivery, Factions.delivery, NOTHING, ANIMAL, UnitType.HEN, KEEP, 0);
      set(Jobs.stoneHaul, Factions.SKIN, Item.TIN, ANIMAL, UnitType.ROOSTER, KEEP, 0);
      // the hunter shoots a boar, a turkey or a rabbit, then brings its carcass in whole (items 29 to
      // 31), which the lodge cuts up
      set(Jobs.sandDelivery, Factions.HUNT, NOTHING, PREY, UnitType.ballista, KEEP, 0);
      set(Jobs.limeDelivery, Factions.HUNT, NOTHING, PREY, UnitType.trebuchet, KEEP, 0);
      set(Jobs.reedDelivery, Factions.HUNT, NOTHING, PREY, UnitType.catapult, KEEP, 0);
      set(Jobs.sandCollection, Factions.SKIN, Item.HIDE, TileType.lanternTile, -1, (byte)-1, 0);
      set(Jobs.limeCollection, Factions.SKIN, Item.FUR, TileType.barrelTile, -1, (byte)-1, 0);
      set(Jobs.reedCollection, Factions.SKIN, Item.ANTLER, TileType.signPost, -1, (byte)-1, 0);
   }

   private static void set(int job, int work, byte good, int place, byte leave) {
      set(job, work, good, place, -1, leave, 0);
   }

   private static void set(int job, int work, byte good, int place, int stage, byte leave, int leaveStage) {
      works[job] = work;
      goods[job] = good;
      places[job] = place;
      // The -1 for "any stage" survives the byte cast. In ANIMAL and PREY rows this column holds
      // the UnitType kind to look for.
      stages[job] = (byte)stage;
      leaves[job] = leave;
      leaveStages[job] = (byte)leaveStage;
   }

   public static boolean tryRecipe(int job, Building building, int slot) {
      return tryRecipe(job, building, slot, (byte)-1, 0);
   }

   /**
    * Sends the building's worker in the slot on the job, with the given good and amount or, for -1
    * and 0, the job's own. False when the slot's worker is busy or the job has nowhere to go.
    */
   public static boolean tryRecipe(int job, Building building, int slot, byte item, int amount) {
      // Filled once only. This still holds after Factions.registerFactions runs again, because
      // that call gives the same ids in the same order.
      if (works == null) {
         fillTables();
      }

      if (building.itemSlots == null || slot < 0 || slot >= building.itemSlots.length) {
         return false;
      }

      Person current = CityState.getTroop(building.itemSlots[slot]);
      // A worker still carrying goods counts as busy, so it hands them in before being sent out
      // again.
      if (current != null && (current.job.type != -1 || current.carriedAmount > 0)) {
         return false;
      }

      // A good passed in overrides the table; -1 from the table means a good the building makes.
      byte good = item != -1 ? item : goods[job];
      if (good == -1 && places[job] != SERVICE) {
         // the first good the building makes and has room for
         for(byte i = 0; i < Item.count() && good == -1; ++i) {
            if (building.getActionFlags(i) == 1 && building.inventory.take(building, i, 1, false) > 0) {
               good = i;
            }
         }

         if (good == -1) {
            return false;
         }
      }

      if (places[job] == SERVICE) {
         // A service walker is of the building's own laborer kind, and a porter otherwise. With no
         // house in range, findHouse gives null and sendTo returns false.
         byte kind = BuildingTypes.getUnitType(building.buildingType);
         return sendTo(works[job], building, slot, (byte)-1, 0, findHouse(building),
            UnitType.isLaborer(kind) ? kind : UnitType.PORTER);
      } else if (places[job] == ANIMAL || places[job] == PREY) {
         // At least one unit is always asked for, even when amount is 0.
         return sendToAnimal(works[job], building, slot, good, Math.max(1, amount), stages[job]);
      } else {
         return sendToGround(works[job], building, slot, good, Math.max(1, amount), places[job], stages[job], leaves[job], leaveStages[job]);
      }
   }

   /**
    * Sends a carrier from the slot to fetch up to amount of the item from the nearest building
    * that holds it for the city, can spare it and can be reached; a yard fetches only from the
    * others.
    */
   public static boolean sendCarrier(int work, Building building, int slot, byte item, int amount) {
      // A zero or negative amount sends nobody and reserves nothing.
      if (amount <= 0) {
         return false;
      }

      ArrayList<Building> holders = new ArrayList<>();
      Iterator iterator = CityState.buildings.buildingIterator();

      while(iterator.hasNext()) {
         Building other;
         int flags;
         // Only buildings with flags 1 to 3 for the item and spare stock qualify. When the sender
         // is a store, other stores are skipped.
         if (!(other = (Building)iterator.next()).done && other != building && (flags = other.getActionFlags(item)) > 0 && flags < 4
            && !(BuildPlanner.isStore(building) && BuildPlanner.isStore(other))
            && other.inventory.storeLimited(other, item, amount, 4, false, true, false) > 0) {
            holders.add(other);
         }
      }

      holders.sort((a, b) -> distanceSq(a, building.tileX, building.tileY) - distanceSq(b, building.tileX, building.tileY));
      // each try floods the map, so only the nearest few are tried
      for(int i = 0; i < Math.min(8, holders.size()); ++i) {
         Building best = holders.get(i);
         // The amount is read again for the holder tried, and it is reserved only once a worker is
         // on its way. progress records it so that finish or release gives it back.
         int held = best.inventory.storeLimited(best, item, amount, 4, false, true, false);
         if (sendTo(work, building, slot, item, held, best, UnitType.PORTER)) {
            best.inventory.changeReserved(item, held);
            // This is read through itemSlots because worker() may have just created the person and
            // stored its slot there.
            CityState.getTroop(building.itemSlots[slot]).job.progress = held;
            return true;
         }
      }

      return false;
   }

   /**
    * Sends a carrier for the next of the wanted goods (amounts indexed by item) that some building
    * can spare, taking them in turn from the one after the good last sent for, so that a good
    * always to be had keeps none of the others waiting.
    */
   public static boolean sendCarriers(Building building, int slot, int[] amounts) {
      for(int i = 0; i < amounts.length; ++i) {
         // goodsRound may exceed the length, and the modulo wraps it. With 4 goods and goodsRound
         // 2 the order is 2, 3, 0, 1; sending for 3 sets goodsRound to 4, so the next call starts
         // at 0. The byte cast needs amounts.length to be at most 128.
         byte item = (byte)((building.goodsRound + i) % amounts.length);
         if (amounts[item] > 0 && sendCarrier(Factions.carrier, building, slot, item, amounts[item])) {
            building.goodsRound = item + 1;
            return true;
         }
      }

      return false;
   }

   /**
    * The range check of the rosters' target searches: the unit's level lies from min to max, and a
    * negative max sets no upper bound.
    */
   public static boolean isAllowed(Person unit, int min, int max) {
      return !unit.dead && unit.level >= min && (max < 0 || unit.level <= max);
   }

   /**
    * A burglary from the house: a burglar leaves it for the nearest town hall or tax office it can
    * reach, robs it in passing (Building.handleUnitEvent) and leaves the map. False when no such
    * building can be reached.
    */
   public static boolean tryStart(Building house) {
      PathState path = ColorMap.pathBuffer;
      // The route starts from the house's target tile when one is set, and otherwise from its
      // tile.
      int doorX = house.targetX >= 0 ? house.targetX : house.tileX;
      int doorY = house.targetY >= 0 ? house.targetY : house.tileY;
      Iterator iterator = CityState.buildings.buildingIterator();

      while(iterator.hasNext()) {
         Building target;
         if (!(target = (Building)iterator.next()).done && (target.buildingType == BuildingTypes.townHall || target.buildingType == BuildingTypes.taxOffice)
            && ColorMap.routeWithFlags(path, doorX, doorY, target, false, false, false, false)) {
            // The burglar is created only once a route exists, at the route's start.
            Person burglar = CityState.findTroop(doorX, doorY, UnitType.legionary);
            burglar.setPath(path);
            house.lastEventTick = CityState.getTick();
            return true;
         }
      }

      return false;
   }

   private static int distanceSq(Building building, int x, int y) {
      // This is the squared distance from the point to the building's footprint, and 0 inside it.
      // For minX 10, maxX 12 and x 15, dx is 3; with y inside, the result is 9. A value of 2 or
      // less means on the footprint or next to it, diagonals included.
      int dx = Math.max(0, Math.max(building.minX - x, x - building.maxX));
      int dy = Math.max(0, Math.max(building.minY - y, y - building.maxY));
      return dx * dx + dy * dy;
   }

   /**
    * A house with residents within GROUND_RANGE, each in its turn, so that over the rounds a
    * walker passes every house around its building.
    */
   private static Building findHouse(Building building) {
      ArrayList houses = new ArrayList();
      Iterator iterator = CityState.buildings.buildingIterator();

      while(iterator.hasNext()) {
         Building other;
         if (!(other = (Building)iterator.next()).done && BuildingTypes.isHouse(other.buildingType) && other.level > 0
            && distanceSq(other, building.tileX, building.tileY) <= GROUND_RANGE * GROUND_RANGE) {
            houses.add(other);
         }
      }

      // walkerRound advances on every call that finds houses, so successive calls cycle through
      // them. With 3 houses and walkerRound 4, the call picks house 1 and leaves walkerRound at 5.
      return houses.isEmpty() ? null : (Building)houses.get(building.walkerRound++ % houses.size());
   }

   /**
    * Routes the slot's worker, which the caller found free (no job, nothing carried), to the target
    * building or next to the target tile and gives it the route. With no worker, a new one of the
    * kind steps out of the building, on the edge cell its route starts from. Null when there is no
    * route.
    */
   private static Person worker(Building building, int slot, PathState path, int targetX, int targetY, Building target,
      byte kind) {
      Person person = CityState.getTroop(building.itemSlots[slot]);
      boolean routed;
      if (person != null) {
         if (person.job.type != -1 || person.carriedAmount > 0) {
            return null;
         }

         // A worker already out routes from where it stands. One still at home routes from the
         // building itself, below.
         routed = target != null ? ColorMap.routeWithFlags(path, person.tileX, person.tileY, target, false, false, false, false)
            : ColorMap.tryMove(path, person.tileX, person.tileY, targetX, targetY, false);
      } else {
         routed = target != null ? ColorMap.routeBetweenBuildings(path, building, target, false, false)
            : ColorMap.planRoute(path, building, targetX, targetY, false, false, false);
      }

      if (!routed) {
         return null;
      }

      if (person == null) {
         // A new person is created only after a route is found, so a failed attempt leaves nobody
         // behind. targetId brings it home to this building.
         person = CityState.findTroop(path.originX, path.originY, kind);
         person.targetId = building.slot;
         building.itemSlots[slot] = person.slot;
      }

      person.setPath(path);
      return person;
   }

   private static boolean sendTo(int work, Building building, int slot, byte item, int amount, Building target, byte kind) {
      Person person;
      // A null target fails before any routing is tried.
      if (target == null || (person = worker(building, slot, ColorMap.pathBuffer, -1, -1, target, kind)) == null) {
         return false;
      }

      person.job.begin(work, target.slot, target.tileX, target.tileY, item, amount);
      return true;
   }

   /**
    * Sends the worker next to the nearest reachable tile with the overlay at the stage (or water,
    * or open land or a harvested field of the crop it sows) within GROUND_RANGE; the work there
    * leaves the overlay leave at its stage on the tile.
    */
   private static boolean sendToGround(int work, Building building, int slot, byte item, int amount, int tile, int stage, byte leave,
      int leaveStage) {
      PathState path = ColorMap.pathBuffer;
      int tries = 0;
      // Only a worker setting out from the building is checked against the reach marks. One
      // already out routes from its own tile, and every tile counts as reachable for it.
      boolean fromHome = CityState.getTroop(building.itemSlots[slot]) == null;
      if (fromHome) {
         markReach(building);
      }

      // sowing (what leaves a crop at stage 1) takes open land first, and a harvested field of its
      // crop only where none is left; a picker with no ripe grape or hop plot plants one on open
      // land
      boolean plots = tile == TileType.chestTile || tile == TileType.cabinetTile;
      // Two passes are made only for sowing on LAND (leaveStage 1) and for grape or hop plots.
      // Pass 0 looks for the usual target, pass 1 for the fallback.
      for(int pass = 0; pass < (tile == LAND && leaveStage == 1 || plots ? 2 : 1); ++pass)
      for(int r = 1; r <= GROUND_RANGE; ++r) {
         for(int x = building.tileX - r; x <= building.tileX + r; ++x) {
            for(int y = building.tileY - r; y <= building.tileY + r; ++y) {
               // only the ring at distance r
               if ((Math.abs(x - building.tileX) == r || Math.abs(y - building.tileY) == r) && x >= 0 && y >= 0
                  && x < Diplomacy.mapSize && y < Diplomacy.mapSize
                  && (tile == WATER ? TileMap.isWaterTile(Diplomacy.tileTypes[x][y])
                     // open land a step away from the building, so the worker stands beside the tile
                     : (tile == LAND ? pass == 0 : plots && pass == 1) ? Diplomacy.isBuildable(x, y, true, false, false, true) && distanceSq(building, x, y) > 2
                     : tile == LAND ? Diplomacy.overlays[x][y] == leave && Diplomacy.overlayData[x][y] == 6
                     : Diplomacy.overlays[x][y] == tile && (stage == -1 || Diplomacy.overlayData[x][y] == stage
                        && (tile != TileType.treeTile || GameTables.isBandFour(CityState.month))))) {
                  Person person;
                  boolean reachable = !fromHome || inReach(x, y);
                  if (reachable && (person = worker(building, slot, path, x, y, null, UnitType.PORTER)) != null) {
                     boolean planting = plots && pass == 1;
                     // Planting on a fallback plot becomes PLANT work with no good, whatever the
                     // row says.
                     person.job.begin(planting ? Factions.PLANT : work, -1, x, y, planting ? NOTHING : item, amount);
                     // This is set after begin, which resets it to -1. Packing: leave 7 at stage 1
                     // gives 7 | 256 = 263, which finish reads as (byte)263 = 7 and 263 >> 8 = 1.
                     // Leave -1 at stage 0 gives 255, and (byte)255 is -1. A packed value is never
                     // negative, so it never equals KEEP.
                     person.job.targetPersonId = planting ? tile : leave == KEEP ? KEEP : (leave & 0xff) | leaveStage << 8;
                     return true;
                  }

                  // each try floods the map, so only the nearest few within reach are tried
                  if (reachable && ++tries >= 8) {
                     return false;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Marks the land that a worker setting out from the building can walk to within REACH tiles of
    * it, by one fill from the tiles around it, as the routes go (ColorMap.planRoute); a tile next to
    * that land is in reach. So a building shut in by its fields floods no route across the map for
    * each tile it tries.
    */
   private static void markReach(Building building) {
      int size = Diplomacy.mapSize;
      // The array is rebuilt only when the map size changes.
      if (reached == null || reached.length != size) {
         reached = new int[size][size];
      }

      // Moving to a new id makes every mark from earlier fills stale at once.
      ++reachId;
      int head = 0;
      int tail = 0;
      // Seeds are the walkable cells of the footprint grown by one, and they are not held to
      // REACH.
      for(int x = Math.max(0, building.minX - 1); x <= Math.min(size - 1, building.maxX + 1); ++x) {
         for(int y = Math.max(0, building.minY - 1); y <= Math.min(size - 1, building.maxY + 1); ++y) {
            if (Diplomacy.isWalkable(x, y, false)) {
               reached[x][y] = reachId;
               // Cells are stored as x * size + y and decoded the same way below.
               reachQueue[tail++] = x * size + y;
            }
         }
      }

      while(head < tail) {
         int x = reachQueue[head] / size;
         int y = reachQueue[head++] % size;
         // The fill spreads to all 8 neighbours, diagonals included.
         for(int nx = x - 1; nx <= x + 1; ++nx) {
            for(int ny = y - 1; ny <= y + 1; ++ny) {
               if (nx >= 0 && ny >= 0 && nx < size && ny < size && Math.abs(nx - building.tileX) <= REACH
                  && Math.abs(ny - building.tileY) <= REACH && reached[nx][ny] != reachId && Diplomacy.isWalkable(nx, ny, false)) {
                  reached[nx][ny] = reachId;
                  reachQueue[tail++] = nx * size + ny;
               }
            }
         }
      }
   }

   private static boolean inReach(int x, int y) {
      // A tile is in reach when it or any of its 8 neighbours was marked, because the worker
      // stands beside the tile it works. This relies on markReach having run for this send.
      for(int nx = Math.max(0, x - 1); nx <= Math.min(Diplomacy.mapSize - 1, x + 1); ++nx) {
         for(int ny = Math.max(0, y - 1); ny <= Math.min(Diplomacy.mapSize - 1, y + 1); ++ny) {
            if (reached[nx][ny] == reachId) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Sends the worker to the nearest animal of the kind within GROUND_RANGE; for pigs (HEN) a piglet
    * counts too, for hens (SHEEP) a rooster, and only one that may be fed now, or milked or shorn.
    * A hunt's worker is a hunter.
    */
   private static boolean sendToAnimal(int work, Building building, int slot, byte item, int amount, byte kind) {
      Person best = null;
      // Starting just above GROUND_RANGE squared limits the search to animals in range. The strict
      // < keeps the first one found when distances tie.
      int bestDistance = GROUND_RANGE * GROUND_RANGE + 1;
      Iterator iterator = CityState.troops.iterator();

      while(iterator.hasNext()) {
         Person animal;
         int distance;
         if (!(animal = (Person)iterator.next()).done && (animal.kind == kind || kind == UnitType.HEN && animal.kind == UnitType.CHICK
               || kind == UnitType.SHEEP && animal.kind == UnitType.RAM)
            && (work == Factions.HUNT ? animal.isAlive() : work == Factions.GATHER ? animal.hasHorn
               : kind == UnitType.ROOSTER || animal.canProduce())
            && (distance = distanceSq(building, animal.tileX, animal.tileY)) < bestDistance) {
            best = animal;
            bestDistance = distance;
         }
      }

      Person person;
      if (best == null || (person = worker(building, slot, ColorMap.pathBuffer, best.tileX, best.tileY, null,
         work == Factions.HUNT ? UnitType.HUNTER : UnitType.PORTER)) == null) {
         return false;
      }

      // The target is where the animal stood when the worker was sent. The slot is stored after
      // begin, because begin resets targetPersonId.
      person.job.begin(work, AT_ANIMAL, best.tileX, best.tileY, item, amount);
      person.job.targetPersonId = best.slot;
      return true;
   }

   private void begin(int work, int building, int x, int y, byte item, int amount) {
      this.type = work;
      this.buildingId = building;
      this.targetX = x;
      this.targetY = y;
      this.itemType = item;
      this.amount = amount;
      this.endTime = 0;
      this.started = false;
      this.targetPersonId = -1;
      this.progress = 0;
   }

   /**
    * 2 at the spot, 1 on the way there, 0 when the job can't go on (its building is gone or the
    * route was lost).
    */
   public final byte getState(Person person) {
      if (this.type == -1) {
         return 0;
      }

      Person animal;
      if (this.buildingId == AT_ANIMAL) {
         // the animal may have wandered off; the worker works beside it, and a hunter shoots from
         // where it is (Person)
         if ((animal = CityState.getTroop(this.targetPersonId)) != null && this.type != Factions.HUNT
            && Math.abs(person.tileX - animal.tileX) <= 1
            && Math.abs(person.tileY - animal.tileY) <= 1) {
            return 2;
         }
      } else if (this.buildingId >= 0) {
         Building target;
         if ((target = CityState.getBuilding(this.buildingId)) == null) {
            return 0;
         }

         if (distanceSq(target, person.tileX, person.tileY) <= 2) {
            return 2;
         }
      } else if (Math.abs(person.tileX - this.targetX) <= 1 && Math.abs(person.tileY - this.targetY) <= 1) {
         return 2;
      }

      // When the worker is not at the spot, a closed path counts as still on the way (1);
      // otherwise 0.
      return (byte)(person.path.closed ? 1 : 0);
   }

   /**
    * At the spot: ground work first takes WORK_TICKS, then the worker picks up the goods, or uses
    * up what it carried out, and the tile gets what the work leaves; a fetch takes the goods from
    * the building, a delivery hands them in. Then the job ends and the worker heads home.
    */
   public final void finish(Person person) {
      // Ground and animal jobs both have a buildingId below 0. Their first call only sets endTime
      // and returns, and the job ends on a later call.
      if (this.buildingId < 0 && !this.started) {
         this.started = true;
         this.endTime = CityState.getTick() + WORK_TICKS;
         return;
      }

      Building target = CityState.getBuilding(this.buildingId);
      if (this.buildingId == AT_ANIMAL) {
         Person animal = CityState.getTroop(this.targetPersonId);
         // a fed animal grows (Person: a piglet fed twice is a pig, a pig fed bears a piglet and,
         // fed again, is grown); a grown pig is slaughtered and carried home; milk and wool are
         // taken and grow back from now
         if (animal != null && this.type == Factions.GATHER && animal.hasHorn) {
            animal.hasHorn = false;
            animal.spawnTime = CityState.getTime();
            person.carriedType = this.itemType;
            person.carriedAmount = this.amount;
         } else if (animal != null && this.itemType == NOTHING && animal.canProduce()) {
            animal.stealCount++;
            animal.lastActTime = CityState.getTime();
            person.carriedType = -1;
            person.carriedAmount = 0;
         } else if (animal != null && this.itemType != NOTHING && animal.kind == UnitType.ROOSTER) {
            animal.remove();
            person.carriedType = this.itemType;
            person.carriedAmount = this.amount;
         }
      } else if (this.buildingId < 0) {
         person.carriedType = this.itemType == NOTHING ? -1 : this.itemType;
         person.carriedAmount = this.itemType == NOTHING ? 0 : this.amount;
         // KEEP leaves the tile untouched.
         if (this.targetPersonId != KEEP) {
            Diplomacy.setTile((byte)this.targetPersonId, (byte)(this.targetPersonId >> 8), this.targetX, this.targetY);
         }
      } else if (target != null && this.progress > 0) {
         // The reservation is dropped before the take. The carrier then holds whatever the call
         // returns, and 0 leaves it empty.
         target.inventory.changeReserved(this.itemType, -this.progress);
         person.carriedAmount = target.inventory.storeLimited(target, this.itemType, this.progress, 4, true, false, true);
         person.carriedType = person.carriedAmount > 0 ? this.itemType : (byte)-1;
         this.progress = 0;
      } else if (target != null && person.carriedType != -1 && person.carriedAmount > 0) {
         // Only what the building accepts is taken off; the rest stays carried.
         person.carriedAmount -= target.inventory.take(target, person.carriedType, person.carriedAmount, true);
         if (person.carriedAmount <= 0) {
            person.carriedAmount = 0;
            person.carriedType = -1;
         }
      }

      person.clearJob();
   }

   public final void cancel(Person person) {
      // The reservation is given back before clearJob runs.
      this.release(person);
      person.clearJob();
   }

   /**
    * Gives back what the job held at its building; called when the person goes.
    */
   public final void release(Person person) {
      Building target;
      if (this.progress > 0 && (target = CityState.getBuilding(this.buildingId)) != null) {
         target.inventory.changeReserved(this.itemType, -this.progress);
      }

      this.progress = 0;
      // From here getState reads 0 for this job.
      this.type = -1;
   }
}
