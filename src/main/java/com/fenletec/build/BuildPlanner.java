package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.TaskPool;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.ui.TextPanel;
import com.fenletec.ui.pathing.PathState;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.GameTables;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Textures;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.TileType;
import com.fenletec.data.UnitType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pool of the city's buildings; entries with done set are skipped by every scan. Besides the pool
 * it answers the city-wide questions asked of the buildings: counts, goods held, jobs and taxes,
 * appeal, placement from the HUD and the searches units make for buildings.
 */
public final class BuildPlanner extends TaskPool {
   /**
    * Tooltip of the placement previewed this frame, or null.
    */
   public TextPanel pendingPlacement;

   @Override
   public final Task create(int i) {
      return new Building(i);
   }

   @Override
   public final Task readTask(ByteStream stream, int version) {
      // Building.update writes the slot and then the type ahead of the building's own state.
      Building building = (Building)this.create(stream.readInt());
      // The type is read inline, after the slot read for create. Java evaluates arguments left to
      // right, which keeps the order in which they were written.
      building.read(stream, version, stream.readInt());
      return building;
   }

   public final Iterator buildingIterator() {
      return this.taskIterator();
   }

   public final Task randomEntry() {
      return this.pickRandomIdle();
   }

   /**
    * Takes a demolished or abandoned building out of the pool.
    */
   public final void register(Building building) {
      this.release(building);
   }

   /**
    * Returns the first building of the type in pool order that is not done. It returns null when
    * there is none, which setPowerForType and revealType check.
    */
   public final Building findFirst(int type) {
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && building.buildingType == type) {
            return building;
         }
      }

      return null;
   }

   public final Building find(int type) {
      return this.findFirst(type);
   }

   /**
    * With staffed set, only buildings with at least one worker or resident count.
    */
   public final int countOf(int type, boolean staffed) {
      // With staffed set, a house needs residents and a workplace of a prosperity category needs a
      // worker. Any other building counts once it stands.
      int count = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         // a building that offers no jobs, such as the town hall or a tower, works once it stands
         if (!(building = (Building)iterator.next()).done && building.buildingType == type && (!staffed || building.level > 0
            || !isWorkplace(building, CityState.prosperity.length) && !BuildingTypes.isHouse(type))) {
            ++count;
         }
      }

      return count;
   }

   public final int count(int type, boolean staffed) {
      return this.countOf(type, staffed);
   }

   /**
    * Counts the houses of at least the given tier; with occupied set, only those with residents.
    */
   public final int countWhere(boolean occupied, int minTier) {
      int count = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building house;
         if (!(house = (Building)iterator.next()).done && BuildingTypes.isHouse(house.buildingType) && house.getTier() >= minTier
            && (!occupied || house.level > 0)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Housing room in the houses of at least the given tier; with free set, only the places not yet
    * taken by residents.
    */
   public final int capacity(boolean free, int minTier) {
      int total = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building house;
         if (!(house = (Building)iterator.next()).done && BuildingTypes.isHouse(house.buildingType) && house.getTier() >= minTier) {
            total += BuildingTypes.maxStaff(house.buildingType);
            if (free) {
               total -= house.level;
            }
         }
      }

      // The clamp keeps the result at 0 or above, even when residents exceed a house's maxStaff.
      return Utils.max(0, total);
   }

   /**
    * Counts, or with commit takes, up to amount of the item from the buildings that hold it for the
    * city: those whose action flags for it lie between 1 and 3. With keepReserved, units reserved
    * for carriers stay.
    */
   public final int takeGoods(int item, int amount, boolean commit, boolean keepReserved) {
      int taken = 0;
      Iterator iterator = this.taskIterator();

      // The scan stops at the building that brings the total to amount, so later stores are never
      // touched, even with commit.
      while(iterator.hasNext() && taken < amount) {
         Building building;
         int flags;
         // Flags 1 to 3 mark a building that holds the item for the city. Flag 4 is an input (see
         // isNeeded) and is never drawn from here.
         if (!(building = (Building)iterator.next()).done && (flags = building.getActionFlags((byte)item)) > 0 && flags < 4) {
            taken += building.inventory.storeLimited(building, (byte)item, amount - taken, 4, commit, keepReserved, false);
         }
      }

      return taken;
   }

   /**
    * Each of these names runs takeGoods with the same arguments, so with commit set any of them
    * removes goods.
    */
   public final int countGoods(int item, int amount, boolean commit, boolean keepReserved) {
      return this.takeGoods(item, amount, commit, keepReserved);
   }

   public final int countItems(int item, int amount, boolean commit, boolean keepReserved) {
      return this.takeGoods(item, amount, commit, keepReserved);
   }

   public final int countAvailable(int item, int amount, boolean commit, boolean keepReserved) {
      return this.takeGoods(item, amount, commit, keepReserved);
   }

   public final int availableGoods(int item, int amount, boolean commit, boolean keepReserved) {
      return this.takeGoods(item, amount, commit, keepReserved);
   }

   public final int getStock(int item, int amount, boolean commit, boolean keepReserved) {
      return this.takeGoods(item, amount, commit, keepReserved);
   }

   public final String formatAmount(int item, int amount, boolean commit, boolean keepReserved) {
      return Integer.toString(this.takeGoods(item, amount, commit, keepReserved));
   }

   /**
    * Whether the city holds some of the item; for the food and alcohol rows, some food or drink.
    */
   public final boolean isOwned(int item) {
      return this.stock(item) > 0;
   }

   /**
    * The stored amount of an item; the food and alcohol rows sum every item weighted by its food or
    * alcohol value, as CityState books them.
    */
   public final int stock(int item) {
      if (item != Item.food && item != Item.alcohol) {
         // This asks for up to 1048576 units, so the result is the whole stored amount unless that
         // exceeds the cap.
         return this.takeGoods(item, 1048576, false, false);
      } else {
         int total = 0;

         for(int i = 0; i < Item.count(); ++i) {
            int value = item == Item.food ? Item.foodValue(i) : Item.alcoholValue(i);
            if (value > 0) {
               // An item with value 2 and 30 units stored adds 60 to the row. Items of value 0 are
               // skipped.
               total += value * this.takeGoods(i, 1048576, false, false);
            }
         }

         return total;
      }
   }

   /**
    * Stores up to amount of the item in the buildings that hold it for the city and returns how much
    * fits. With commit the goods are stored and booked: goods sent by another realm (fromRealm) as
    * bought, others as produced.
    */
   public final int addItems(int item, int amount, boolean commit, boolean fromRealm) {
      int stored = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext() && stored < amount) {
         Building building;
         int flags;
         if (!(building = (Building)iterator.next()).done && (flags = building.getActionFlags((byte)item)) > 0 && flags < 4) {
            stored += building.inventory.take(building, (byte)item, amount - stored, commit);
         }
      }

      // Nothing is booked without commit, or when nothing fit.
      if (commit && stored > 0) {
         if (fromRealm) {
            CityState.addBought((byte)item, stored);
         } else {
            CityState.addProduced((byte)item, stored);
         }
      }

      return stored;
   }

   public final int acceptOffer(int item, int amount, boolean commit, boolean fromRealm) {
      return this.addItems(item, amount, commit, fromRealm);
   }

   /**
    * True when a building other than the producer takes the item as an input and has room for it.
    */
   public final boolean isNeeded(int item, Building producer) {
      // Each building is probed for room for one unit without commit, so the scan moves no goods.
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && building != producer && building.getActionFlags((byte)item) == 4
            && building.inventory.take(building, (byte)item, 1, false) > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * What the houses use of an item in a month, by the same rates as the monthly upkeep in
    * CityState.update.
    */
   public final int monthlyUse(int item) {
      int total = 0;
      // The food and drink rates depend on the player unit's regionId.
      int culture = UnitManager.getPlayerUnit().regionId;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building house;
         if (!(house = (Building)iterator.next()).done && BuildingTypes.isHouse(house.buildingType) && house.level >= 0) {
            int tier = house.getTier();
            if (item == Item.food) {
               total += GameTables.foodPerHead(culture) * house.level;
            } else if (item == Item.alcohol) {
               total += GameTables.drinkPerHead(culture, tier) * house.level;
            } else if (item == Item.clothes) {
               total += GameTables.clothesNeed[tier] * house.level;
            } else if (item == Item.itemId27) {
               total += GameTables.furnitureNeed[tier] * house.level;
            } else if (item == Item.itemId33) {
               total += GameTables.potteryNeed[tier] * house.level;
            } else if (item == Item.itemId39) {
               total += GameTables.firewoodNeed[tier] * house.level;
            } else if (item == Item.medicine) {
               // Medicine is a flat 400 a house, whatever the house's tier or number of residents.
               total += 400;
            }
         }
      }

      return total;
   }

   /**
    * Monthly rate estimates: a staffed building makes or uses about one unit per cycle, and a cycle
    * takes getCycleTicks ticks of the 3600 in a month. Consumption adds what the houses use.
    */
   public final int getProduction(int item) {
      return this.rateOf(item, 1);
   }

   public final int getConsumption(int item) {
      // Flag 4 buildings count here as consumers; getProduction counts flag 1 buildings as
      // producers.
      return this.rateOf(item, 4) + this.monthlyUse(item);
   }

   private int rateOf(int item, int flags) {
      int total = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         int ticks;
         if (!(building = (Building)iterator.next()).done && !building.dormant && building.level > 0
            && building.getActionFlags((byte)item) == flags && (ticks = building.getCycleTicks()) > 0) {
            // This is integer division: a 450-tick cycle gives 8 a month, and a cycle longer than
            // 3600 ticks gives 0. Dormant and unstaffed buildings add nothing.
            total += 3600 / ticks;
         }
      }

      return total;
   }

   public final int estimateTax() {
      int total = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building house;
         if (!(house = (Building)iterator.next()).done && BuildingTypes.isHouse(house.buildingType) && house.level > 0) {
            total += CityState.taxFor(house.getTier(), house.level);
         }
      }

      return total;
   }

   /**
    * The share shown on the economy screen's crime row, 0 to 100.
    */
   public final int getPercent() {
      // Whatever CityState.crimeLevel returns, the result is kept to 0..100.
      return Utils.max(0, Utils.min(100, CityState.crimeLevel()));
   }

   /**
    * Hands the workforce out to the workplaces. Each category offers the staff of its buildings
    * that are switched on and reach a road (prosperity, Building.getYieldFor); categories are served
    * from priority 5 down to 1, and priority 0 gets nobody (happiness holds what each got). Within a
    * category the buildings are staffed in list order. jobCount holds the jobs offered, which the
    * employment screen compares with the workforce.
    */
   public final void refresh() {
      int categories = CityState.prosperity.length;
      int[] jobs = new int[categories];
      int[] assigned = new int[categories];
      int total = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         int staff;
         if (!(building = (Building)iterator.next()).done && isWorkplace(building, categories)
            && (staff = offeredJobs(building)) > 0) {
            jobs[BuildingTypes.categoryOf(building.buildingType)] += staff;
            total += staff;
         }
      }

      // With auto tax on, the tax goes to the highest level whose workforce still fills every job.
      if (CityState.firstTurn) {
         // The loop body is empty. The header steps difficulty down from 4 and stops at the first
         // level whose workforce covers total, or at 0 when none does.
         for(CityState.difficulty = 4; CityState.difficulty > 0 && CityState.workforce() < total; --CityState.difficulty) {
         }
      }

      int free = CityState.workforce();

      // Categories sharing a priority are served in index order. Because of the min, free never
      // drops below 0, and once it runs out every later category gets 0. A category whose standing
      // lies outside 1..5 is never served.
      for(int priority = 5; priority > 0; --priority) {
         for(int i = 0; i < categories; ++i) {
            if (CityState.factionStanding[i] == priority) {
               assigned[i] = Utils.min(jobs[i], free);
               free -= assigned[i];
            }
         }
      }

      for(int i = 0; i < categories; ++i) {
         // Per category, prosperity keeps the jobs offered and happiness the workers given.
         CityState.prosperity[i] = jobs[i];
         CityState.happiness[i] = assigned[i];
      }

      CityState.jobCount = total;
      // Second pass: each category's workers go to its buildings in list order, each taking up to
      // its maxStaff, so later buildings get what is left. With 6 workers for buildings holding 4,
      // 4 and 2, they get 4, 2 and 0.
      iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && isWorkplace(building, categories)) {
            if (offeredJobs(building) == 0) {
               // A workplace that offers nothing added nothing to its category in the first pass,
               // so emptying it takes nothing from the category's share.
               building.level = 0;
            } else {
               int category = BuildingTypes.categoryOf(building.buildingType);
               building.level = Utils.min(BuildingTypes.maxStaff(building.buildingType), assigned[category]);
               assigned[category] -= building.level;
            }
         }
      }
   }

   // none while the workplace is switched off or off the roads (Building.getYieldFor)
   private static int offeredJobs(Building building) {
      return building.getYieldFor(CityState.factionStanding[BuildingTypes.categoryOf(building.buildingType)]);
   }

   private static boolean isWorkplace(Building building, int categories) {
      int category = BuildingTypes.categoryOf(building.buildingType);
      // Houses, and buildings whose category lies outside the prosperity array, never take part in
      // the job count.
      return !BuildingTypes.isHouse(building.buildingType) && category >= 0 && category < categories;
   }

   // Callers ask for the same recount under these names.
   public final void updateTaxes() {
      this.refresh();
   }

   public final void recalculate() {
      this.refresh();
   }

   public final void notifyChanged() {
      this.refresh();
   }

   public final void dispose() {
      this.refresh();
   }

   /**
    * Switches every building of the type on or off together, the opposite of the first one's
    * state.
    */
   public final void setPowerForType(int type) {
      Building first = this.findFirst(type);
      if (first != null) {
         // enabled is the first building's dormant state, so a dormant first building wakes every
         // building of the type and an active one puts them all to sleep. Mixed states end up
         // alike.
         this.setEnabled(type, first.dormant);
      }
   }

   public final void toggleDormantForType(int type) {
      this.setPowerForType(type);
   }

   public final void markDirty(int type) {
      this.setPowerForType(type);
   }

   public final void setEnabled(int type, boolean enabled) {
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && building.buildingType == type) {
            building.dormant = !enabled;
         }
      }
   }

   /**
    * The techs on the buildings' work re-count the jobs; the military category comes and goes with
    * the town hall alone (CityState.setPanelsEnabled).
    */
   public final void setPanelsEnabled(boolean enabled) {
      this.refresh();
   }

   /**
    * Shows the player the first building of the type; with center set the view moves onto it.
    */
   public final Building revealType(int type, boolean center) {
      Building building = this.findFirst(type);
      if (building != null && center) {
         Diplomacy.releaseTile(building.tileX, building.tileY);
      }

      return building;
   }

   /**
    * The appeal of the tiles follows the buildings on them, so it is recomputed when they change.
    */
   public final void refreshCoverage() {
      Diplomacy.refresh();
   }

   /**
    * Distance in tiles from the tile to the nearest footprint; with ownOnly, enemy buildings are
    * passed over. Integer.MAX_VALUE when there is none.
    */
   public final int nearestDistance(int x, int y, boolean ownOnly) {
      int best = Integer.MAX_VALUE;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && (!ownOnly || !BuildingTypes.isEnemyBuilding(building.buildingType))) {
            // The distance is rounded to the nearest tile. One diagonal step (dx 1, dy 1) is 1.41
            // and gives 1; a tile inside a footprint gives 0.
            best = Utils.min(best, (int)(Math.sqrt((double)distanceSq(building, x, y)) + 0.5D));
         }
      }

      return best;
   }

   /**
    * Squared distance to the footprint rectangle, 0 inside it. A footprint spanning x 10..12 seen
    * from x 15 gives dx 3.
    */
   private static int distanceSq(Building building, int x, int y) {
      int dx = Utils.max(0, Utils.max(building.minX - x, x - building.maxX));
      int dy = Utils.max(0, Utils.max(building.minY - y, y - building.maxY));
      return dx * dx + dy * dy;
   }

   /**
    * Routes from (x, y) to the nearest candidate; a candidate that can't be reached is dropped and
    * the next nearest tried.
    */
   private static Building routeToNearest(PathState path, int x, int y, ArrayList candidates) {
      while(!candidates.isEmpty()) {
         int best = 0;

         for(int i = 1; i < candidates.size(); ++i) {
            // The strict < keeps the earlier of two equally near candidates, so ties go by list
            // order.
            if (distanceSq((Building)candidates.get(i), x, y) < distanceSq((Building)candidates.get(best), x, y)) {
               best = i;
            }
         }

         // The candidate is removed before routing, so each is tried once. When every route fails
         // the list is used up and null is returned.
         Building building = (Building)candidates.remove(best);
         if (ColorMap.routeWithFlags(path, x, y, building, false, false, false, false)) {
            return building;
         }
      }

      return null;
   }

   public static boolean isStore(Building building) {
      return building.buildingType == BuildingTypes.OVERLAY_3X3 || building.buildingType == BuildingTypes.OVERLAY_4X4;
   }

   /**
    * The nearest warehouse that can reach the building; the route, from the warehouse's door to the
    * building, is left in path.
    */
   public final Building findNearestBuilding(PathState path, Building target) {
      ArrayList candidates = new ArrayList();
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         // Only OVERLAY_4X4 buildings are candidates here, while isStore also accepts OVERLAY_3X3.
         // Nearness is measured to the target's tile.
         if (!(building = (Building)iterator.next()).done && building != target && building.buildingType == BuildingTypes.OVERLAY_4X4) {
            candidates.add(building);
         }
      }

      while(!candidates.isEmpty()) {
         int best = 0;

         for(int i = 1; i < candidates.size(); ++i) {
            if (distanceSq((Building)candidates.get(i), target.tileX, target.tileY) < distanceSq((Building)candidates.get(best), target.tileX, target.tileY)) {
               best = i;
            }
         }

         Building store = (Building)candidates.remove(best);
         // A negative targetX or targetY falls back to the building's own tile as the door.
         int doorX = store.targetX >= 0 ? store.targetX : store.tileX;
         int doorY = store.targetY >= 0 ? store.targetY : store.tileY;
         if (ColorMap.routeWithFlags(path, doorX, doorY, target, false, false, false, false)) {
            return store;
         }
      }

      return null;
   }

   /**
    * Routes from the tile to the nearest reachable store or market.
    */
   public final Building findPathToStorage(PathState path, int x, int y) {
      ArrayList candidates = new ArrayList();
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && (isStore(building) || building.buildingType == BuildingTypes.MARKET)) {
            candidates.add(building);
         }
      }

      return routeToNearest(path, x, y, candidates);
   }

   /**
    * For a trader buying: the nearest reachable warehouse that sells the item to it.
    */
   public final Building findSupplier(PathState path, int x, int y, byte item, ShopStock stock) {
      ArrayList candidates = new ArrayList();
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         // This is a probe of one unit without commit, so no goods change hands.
         if (!(building = (Building)iterator.next()).done && building.inventory.sellGoods(building, item, 1, false, stock) > 0) {
            candidates.add(building);
         }
      }

      return routeToNearest(path, x, y, candidates);
   }

   /**
    * For a trader selling: the nearest reachable warehouse that buys the item from it.
    */
   public final Building findConsumer(PathState path, int x, int y, byte item, ShopStock stock) {
      ArrayList candidates = new ArrayList();
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         // As in findSupplier, a probe of one unit without commit.
         if (!(building = (Building)iterator.next()).done && building.inventory.buyGoods(building, item, 1, false, stock) > 0) {
            candidates.add(building);
         }
      }

      return routeToNearest(path, x, y, candidates);
   }

   /**
    * The test of Person.findAdjacentBuildingTarget: a standing building of the other side, a tower
    * if towersOnly, a full one if requireFull.
    */
   private static boolean isTarget(Building building, Person attacker, boolean towersOnly, boolean requireFull) {
      // The getMaxHp test leaves out types that can't be damaged. Comparing enemy flags means an
      // attacker never targets its own side.
      int type = building.buildingType;
      return (!towersOnly || type == BuildingTypes.CANNON_TOWER || type == BuildingTypes.ARCHER_TOWER || type == BuildingTypes.MAGE_TOWER)
         && BuildingTypes.getMaxHp(type) > 0 && building.hitPoints > 0 && BuildingTypes.isEnemyBuilding(type) != UnitType.isEnemy(attacker.kind)
         && (!requireFull || building.full);
   }

   /**
    * The nearest target building within the 12 tiles a ranged attack reaches.
    */
   public final Building findAttackTarget(Person attacker, boolean towersOnly, boolean requireFull) {
      Building best = null;
      // Squared distances below 145 lie within 12 tiles (12 * 12 = 144). A building 8 tiles off on
      // both axes (128) is still in reach.
      int bestDistance = 145;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         int distance;
         if (!(building = (Building)iterator.next()).done && isTarget(building, attacker, towersOnly, requireFull)
            && (distance = distanceSq(building, attacker.tileX, attacker.tileY)) < bestDistance) {
            best = building;
            bestDistance = distance;
         }
      }

      return best;
   }

   /**
    * Routes the attacker to the nearest reachable target building whose squared distance is at
    * most maxDistSq.
    */
   public final Building findPathToTarget(PathState path, Person attacker, boolean towersOnly, boolean requireFull, int maxDistSq) {
      // maxDistSq is inclusive here, while the bound of 145 in findAttackTarget is exclusive.
      ArrayList candidates = new ArrayList();
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Building building;
         if (!(building = (Building)iterator.next()).done && isTarget(building, attacker, towersOnly, requireFull)
            && distanceSq(building, attacker.tileX, attacker.tileY) <= maxDistSq) {
            candidates.add(building);
         }
      }

      return routeToNearest(path, attacker.tileX, attacker.tileY, candidates);
   }

   /**
    * Lays the tile on a free buildable ground tile.
    */
   public final boolean placeIfFree(byte tile, int x, int y, boolean refresh) {
      if (x >= 0 && y >= 0 && x < Diplomacy.mapSize && y < Diplomacy.mapSize && Diplomacy.isBuildable(x, y, true, false, false, true)) {
         // Data 0 and setTile restart the tile's state. The isBuildable call above requires land
         // with no overlay and no building.
         Diplomacy.setTile(tile, (byte)0, x, y);
         if (refresh) {
            Diplomacy.refreshTile(x, y);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Lays a path between two buildings along the shortest straight-step route, on the tiles no
    * building stands on.
    */
   public final void linkBuildings(Building from, Building to) {
      // The shared path buffer is overwritten, so any route a caller kept there is lost.
      PathState path = ColorMap.pathBuffer;
      if (ColorMap.routeBetweenBuildings(path, from, to, true, false)) {
         for(int i = 0; i < Math.max(path.count, path.headIndex); ++i) {
            // Tiles under any building, including the two ends' footprints, keep their building;
            // only the gaps get a path.
            if (Diplomacy.getBuildingAt(path.xs[i], path.ys[i]) == null) {
               Diplomacy.setTile(TileType.dirtPath, (byte)0, path.xs[i], path.ys[i]);
               Diplomacy.refreshTile(path.xs[i], path.ys[i]);
            }
         }
      }
   }

   public final void clearPlacement() {
      Diplomacy.refreshTiles();
      this.pendingPlacement = null;
   }

   /**
    * Places the type from the HUD. A drag from start to end lays a row of buildings, along x and
    * then along y, one footprint apart; a plain click lays one at end. Each needs buildable ground
    * free of buildings under its whole footprint, and the coins for its cost (in peaceful mode
    * building is free). Without commit this only previews: Diplomacy.markers gets 3 on the tiles of
    * the buildings that can be placed and 2 on the others, and pendingPlacement names the type and
    * the cost. With commit the possible ones are placed and paid.
    */
   public final void placeBuilding(int type, Tutorial start, Tutorial end, boolean commit, boolean dragging) {
      // The old marks and tooltip are cleared first, so both a preview and a commit start from a
      // clear map.
      this.clearPlacement();
      // Only end is checked against the map. If the drag starts off the map, the footprints there
      // fail the free test below on their outside tiles.
      if (end.offsetX < 0 || end.offsetY < 0 || end.offsetX >= Diplomacy.mapSize || end.offsetY >= Diplomacy.mapSize) {
         return;
      }

      if (type == BuildingTypes.thirdToolType) {
         // the demolish tool: the buildings under the dragged rectangle are marked, and with commit
         // torn down
         boolean found = false;
         // Both corners are inclusive, whichever way the drag went.
         for(int tx = Math.min(start.offsetX, end.offsetX); tx <= Math.max(start.offsetX, end.offsetX); ++tx) {
            for(int ty = Math.min(start.offsetY, end.offsetY); ty <= Math.max(start.offsetY, end.offsetY); ++ty) {
               Building building = Diplomacy.getBuildingAt(tx, ty);
               // The demolish tool never marks or tears down enemy buildings.
               if (building != null && !BuildingTypes.isEnemyBuilding(building.buildingType)) {
                  if (commit) {
                     building.demolish(true);
                  } else {
                     Diplomacy.markers[tx][ty] = 2;
                  }
                  found = true;
               }
            }
         }

         // The sound plays only when something was torn down. Without commit, the tooltip holds
         // just the tool's name.
         if (commit && found) {
            ColorMap.demolishSound.play();
         } else if (!commit) {
            this.pendingPlacement = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
            this.pendingPlacement.addLine(BuildingTypes.getName(type), 0);
         }
         return;
      }

      int size = Utils.max(1, BuildingTypes.getFootprint(type));
      int cost = BuildingTypes.getCost(type);
      int spent = 0;
      int placed = 0;
      // a plain click passes the same tile as start and end
      int x = start.offsetX;
      int y = start.offsetY;
      // With start equal to end the steps point backwards, but they are never taken, because the
      // step test below needs the end to differ.
      int stepX = end.offsetX > x ? size : -size;
      int stepY = end.offsetY > y ? size : -size;

      while(true) {
         // For odd sizes the footprint is centred on the tile: size 3 at x 10 covers 9..11. Size 2
         // covers x and x + 1.
         int minX = x - (size - 1) / 2;
         int minY = y - (size - 1) / 2;
         boolean free = true;

         for(int tx = minX; tx < minX + size; ++tx) {
            for(int ty = minY; ty < minY + size; ++ty) {
               if (tx < 0 || ty < 0 || tx >= Diplomacy.mapSize || ty >= Diplomacy.mapSize || !Diplomacy.isBuildable(tx, ty, true, false, false, true)
                  || Diplomacy.getBuildingAt(tx, ty) != null) {
                  free = false;
               }
            }
         }

         // spent already holds the cost of the buildings accepted earlier in this row, so each
         // further one needs its own cost on top. Once the coins run short, the rest of the row is
         // refused and, in the preview, marked 2. Peaceful mode accepts every building.
         boolean affordable = CityState.peaceful || CityState.coins >= spent + cost;
         if (commit) {
            if (free && affordable) {
               CityState.placeBuilding(type, minX, minY, false);
               spent += cost;
               ++placed;
            }
         } else {
            // Marks are clipped to the map, so a footprint hanging over the edge marks only its
            // inside tiles.
            for(int tx = Utils.max(0, minX); tx < Utils.min(Diplomacy.mapSize, minX + size); ++tx) {
               for(int ty = Utils.max(0, minY); ty < Utils.min(Diplomacy.mapSize, minY + size); ++ty) {
                  Diplomacy.markers[tx][ty] = (byte)(free && affordable ? 3 : 2);
               }
            }

            if (free && affordable) {
               spent += cost;
               ++placed;
            }
         }

         // along x first, then along y from the corner
         if (x != end.offsetX && Math.abs(end.offsetX - x) >= size) {
            // A row goes on only while at least a full footprint of distance is left. From x 10 to
            // 17 with size 3 it stops at 10, 13 and 16. The y steps then run from that last x, so
            // a drag lays an L shape.
            x += stepX;
         } else if (y != end.offsetY && Math.abs(end.offsetY - y) >= size) {
            y += stepY;
         } else {
            break;
         }
      }

      if (commit) {
         if (placed > 0) {
            if (!CityState.peaceful) {
               // Coins are taken once for the whole row, and the amount is booked in this month's
               // costs.
               CityState.coins -= spent;
               CityState.monthlyCosts[CityState.month] += spent;
            }

            ColorMap.buildSound.play();
            // A new building changes the jobs on offer and the appeal around it, so both are
            // recounted before the panels.
            this.refresh();
            this.refreshCoverage();
            CityState.refreshPanels();
         }
      } else {
         this.pendingPlacement = new TextPanel(Textures.fontSmallRenderer, Textures.panelBackground, 6, 480);
         this.pendingPlacement.addLine(placed > 1 ? BuildingTypes.getName(type) + " x" + placed : BuildingTypes.getName(type), 0);
         if (!CityState.peaceful) {
            // When nothing can be placed, the cost of one building is still shown. The colour code
            // turns to 2 when the coins don't reach it.
            this.pendingPlacement.addLine(Strings.translate("cost") + ": " + CityState.formatGoldAmount(Utils.max(cost, spent)),
               CityState.coins >= Utils.max(cost, spent) ? 0 : 2);
         }
      }
   }
}
