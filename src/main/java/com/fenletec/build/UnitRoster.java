/*
 * Manages a pool of Person units and provides first-match searches, counters and invasion
 * spawning. Each search walks the live units in iteration order and returns the first that passes
 * every test, not the nearest one. Searches that check position skip units whose tileX is
 * negative. startInvasion chooses a border start tile from the owner's castle path, walks the
 * border and then shrinking inner rings through tryPlace, which adds the unit via add. It records
 * the placed tile in spawnX and spawnY before any announcement is queued.
 */
package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.ColorMap;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Task;
import com.fenletec.engine.TaskPool;
import com.fenletec.engine.Tutorial;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.world.building.Building;
import com.fenletec.world.building.Crafting;
import com.fenletec.world.building.MailBox;
import com.fenletec.world.building.Noble;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.TradeTables;
import com.fenletec.ui.pathing.PathState;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Ability;
import com.fenletec.data.UnitType;

import java.util.Iterator;

public final class UnitRoster extends TaskPool {
   /**
    * markOwned does nothing while this is negative; otherwise it flags hall units whose targetId
    * equals it.
    */
   public int playerId;
   /**
    * Tile of the last unit placed by startInvasion; spawnX is -1 when none could be placed.
    */
   private int spawnX;
   private int spawnY;

   @Override
   public final Task create(int i) {
      return new Person(i);
   }

   /**
    * Takes a task from the pool through acquire and resets it to the tile and kind, so the unit
    * becomes part of this roster.
    */
   public final Person add(int x, int y, byte kind) {
      Person unit;
      (unit = (Person)this.acquire()).reset(x, y, kind);
      return unit;
   }

   public final Person findAttackable(PathState path, Building building, int minRange, int maxRange, boolean z) {
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Person unit;
         // The field and region tests run first, so ColorMap.planRoute is only attempted for units
         // that already passed them; waitTime must be exactly -1.
         if (!(unit = (Person)iterator.next()).done
            && unit.waitTime == -1
            && unit.tileX >= 0
            && Crafting.isAllowed(unit, minRange, maxRange)
            && BuildingTypes.isInRegion(building.buildingType, building.minX, building.minY, unit.tileX, unit.tileY)
            && ColorMap.planRoute(path, building, unit.tileX, unit.tileY, z, false, false)) {
            return unit;
         }
      }

      return null;
   }

   public final Person findReachable(PathState path, int startX, int startY, Building building, int range, int margin, boolean z) {
      int searched = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Person unit;
         if (!(unit = (Person)iterator.next()).done
            && unit.waitTime == -1
            && unit.tileX >= 0
            && Crafting.isAllowed(unit, range, -1)
            && BuildingTypes.isInRegion(building.buildingType, building.minX, building.minY, unit.tileX, unit.tileY)) {
            // The search state is reset once, just before the first tryMove, and not at all when
            // no unit passes the filters; later candidates are tried without another reset.
            if (searched == 0) {
               searched = 1;
               ColorMap.resetSearchState();
            }

            if (ColorMap.tryMove(path, startX, startY, unit.tileX, unit.tileY, z)) {
               return unit;
            }
         }
      }

      return null;
   }

   @Override
   public final Task readTask(ByteStream stream, int i) {
      Person unit;
      (unit = (Person)this.create(stream.readInt())).read(stream, i);
      return unit;
   }

   public final void resetMoves() {
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Person unit;
         if (!(unit = (Person)iterator.next()).done) {
            // Zeroes targetMark on every live unit, dead ones included, because only done is
            // checked.
            unit.targetMark = 0;
         }
      }
   }

   public final Person findEnemy(Person origin, int maxDistSq, boolean needsPath, boolean strict) {
      Iterator iterator = this.taskIterator();
      // advanced and targetType depend only on origin, so they are worked out once before the
      // loop.
      boolean advanced = UnitType.isAdvanced(origin.kind);
      int targetType = UnitType.getTargetType(origin.kind);

      while(iterator.hasNext()) {
                  Person candidate;
         if (!(candidate = (Person)iterator.next()).done && candidate.isAlive() && candidate.tileX >= 0) {
            // Candidates standing on a tile where Diplomacy.getOccupantAt finds an occupant are
            // skipped.
            if (UnitType.isValidTarget(candidate, targetType, strict) && Diplomacy.getOccupantAt(candidate.tileX, candidate.tileY) == null) {
               int dx = candidate.tileX - origin.tileX;
               int dy = candidate.tileY - origin.tileY;
               int distSq;
               // A unit on origin's own tile is excluded. Otherwise the squared distance is
               // compared, so maxDistSq 25 accepts dx 3, dy 4 (9 + 16 = 25) but rejects dx 4, dy 4
               // (32).
               if ((dx != 0 || dy != 0) && (distSq = dx * dx + dy * dy) <= maxDistSq) {
                  if (needsPath) {
                     // Path checking uses the shared ColorMap.pathBuffer, and an unreachable
                     // candidate moves the search on to the next unit.
                     boolean reachable = ColorMap.canReachFrom(ColorMap.pathBuffer, candidate.tileX, candidate.tileY, origin, null, advanced);
                     if (!reachable) {
                        continue;
                     }
                  }

                  return candidate;
               }
            }
         }
      }

      return null;
   }

   public final Person findAvailablePerson(Building building, boolean filterAttack) {
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Person unit;
         if (!(unit = (Person)iterator.next()).done && unit.isAlive() && unit.tileX >= 0) {
            // Rejects units that fail isValidTarget with target type 0, units that canAttackTarget
            // with Ability.restricted when filterAttack is set, and units whose tile is occupied;
            // the first remaining unit inside the building's region is returned.
            if (!UnitType.isValidTarget(unit, 0, false)
               || filterAttack && UnitType.canAttackTarget(unit.kind, Ability.restricted)
               || Diplomacy.getOccupantAt(unit.tileX, unit.tileY) != null) {
               continue;
            }

            if (BuildingTypes.isInRegion(building.buildingType, building.minX, building.minY, unit.tileX, unit.tileY)) {
               return unit;
            }
         }
      }

      return null;
   }

   public final int totalIncome() {
      // Sums getEffectiveHealth for live basic soldiers and mercenaries in a float, then adds 0.5
      // before truncating to round to the nearest int.
      float total = 0.0F;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Person unit;
         if (!(unit = (Person)iterator.next()).done && !unit.dead) {
            if (UnitType.isBasicSoldier(unit.kind) || unit.kind == UnitType.mercenary) {
               total += (float)UnitType.getEffectiveHealth(unit.kind, unit.level);
            }
         }
      }

      return (int)(total + 0.5F);
   }

   public final void startInvasion(byte kind, int level, boolean announce, int ownerIndex) {
      int startX = 0;
      int startY = 0;
      Noble noble;
      // noble is assigned even without a castle, because the announcement below needs its kind;
      // without a castle the start tile stays (0, 0).
      if ((noble = UnitManager.units[ownerIndex]).castle != null) {
         // choose the starting edge tile from where the castle's last path point lies relative to noble 0's tile
         int pathX = ((Tutorial)noble.castle.segments.get(noble.castle.segmentCount - 1)).offsetX;
         int pathY = ((Tutorial)noble.castle.segments.get(noble.castle.segmentCount - 1)).offsetY;
         // Reference point from noble 0: landValue 2 gives 2 * 96 + 48 = 240. The side of this
         // point the path point lies on chooses the start. pathX and pathY both greater gives
         // (mapSize - 1, mapSize / 2), and both equal gives (0, 0).
         startX = UnitManager.units[0].landValue * 96 + 48;
         startY = UnitManager.units[0].troops * 96 + 48;
         if (pathX > startX) {
            if (pathY > startY) {
               startX = Diplomacy.mapSize - 1;
               startY = Diplomacy.mapSize / 2;
            } else if (pathY < startY) {
               startX = Diplomacy.mapSize / 2;
               startY = 0;
            } else {
               startX = Diplomacy.mapSize - 1;
               startY = 0;
            }
         } else if (pathX < startX) {
            if (pathY > startY) {
               startX = Diplomacy.mapSize / 2;
               startY = Diplomacy.mapSize - 1;
            } else if (pathY < startY) {
               startX = 0;
               startY = Diplomacy.mapSize / 2;
            } else {
               startX = 0;
               startY = Diplomacy.mapSize - 1;
            }
         } else if (pathY > startY) {
            startX = Diplomacy.mapSize - 1;
            startY = Diplomacy.mapSize - 1;
         } else {
            startX = 0;
            startY = 0;
         }
      }

      // Set first, so a failed search leaves spawnX at -1; that value also gates the fallback scan
      // and the announcement.
      this.spawnX = -1;
      int x = startX;
      int y = startY;
      int ring = 0;

      // walk along the map border from the start tile, at most two laps
      label146:
      while(ring < 2) {
         // Each side loop runs until it leaves the map, and the corner step after it moves onto
         // the next side. Every step within a side checks whether the walk is back on the start
         // tile, and ring caps the walk at two laps. From (0, mapSize / 2), this first loop climbs
         // column 0 to y = 0 before moving along row 0.
         while(x < Diplomacy.mapSize) {
            if (this.tryPlace(x, y, kind, level, ownerIndex)) {
               this.spawnX = x;
               this.spawnY = y;
               break label146;
            }

            if (x == 0 && y > 0 && y < Diplomacy.mapSize - 1) {
               --y;
            } else {
               ++x;
            }
            if (x == startX && y == startY) {
               break label146;
            }
         }

         // Steps back onto column mapSize - 1 at the next y to begin the next side.
         --x;
         ++y;

         while(y < Diplomacy.mapSize) {
            if (this.tryPlace(x, y, kind, level, ownerIndex)) {
               this.spawnX = x;
               this.spawnY = y;
               break label146;
            }

            ++y;
            if (x == startX && y == startY) {
               break label146;
            }
         }

         --y;
         --x;

         while(x >= 0) {
            if (this.tryPlace(x, y, kind, level, ownerIndex)) {
               this.spawnX = x;
               this.spawnY = y;
               break label146;
            }

            --x;
            if (x == startX && y == startY) {
               break label146;
            }
         }

         ++x;
         --y;

         while(y >= 0) {
            if (this.tryPlace(x, y, kind, level, ownerIndex)) {
               this.spawnX = x;
               this.spawnY = y;
               break label146;
            }

            --y;
            if (x == startX && y == startY) {
               break label146;
            }
         }

         ++y;
         ++ring;
      }

      // otherwise scan rings moving inward from the border
      if (this.spawnX < 0) {
         // Fallback scan of at most four rings, each one tile further in on every side. With
         // mapSize 64 the last ring covers rows and columns 3 and 60, so deeper tiles are never
         // tried and spawnX can stay -1.
         int minX = 0;
         int minY = 0;
         int maxX = Diplomacy.mapSize - 1;
         int maxY = Diplomacy.mapSize - 1;
         int found = 0;

         for(int ring2 = 0; ring2 < 4; ++ring2) {
            // For each column, row minY is tried before row maxY; the side columns are only
            // scanned after every column in both rows has failed.
            for(int k = minX; k <= maxX; ++k) {
               if (this.tryPlace(k, minY, kind, level, ownerIndex)) {
                  this.spawnX = k;
                  this.spawnY = minY;
                  found = 1;
                  break;
               }

               if (this.tryPlace(k, maxY, kind, level, ownerIndex)) {
                  this.spawnX = k;
                  this.spawnY = maxY;
                  found = 1;
                  break;
               }
            }

            if (found != 0) {
               break;
            }

            for(int k = minY; k <= maxY; ++k) {
               if (this.tryPlace(minX, k, kind, level, ownerIndex)) {
                  this.spawnX = minX;
                  this.spawnY = k;
                  found = 1;
                  break;
               }

               if (this.tryPlace(maxX, k, kind, level, ownerIndex)) {
                  this.spawnX = maxX;
                  this.spawnY = k;
                  found = 1;
                  break;
               }
            }

            if (found != 0) {
               break;
            }

            ++minX;
            ++minY;
            --maxX;
            --maxY;
         }
      }

      if (this.spawnX >= 0 && announce) {
         // An owner of kind 0 gets a message carrying a cost computed from its prestige and this
         // city's state. Other owners get a message with an OK label, the dialog frame and a cost
         // of 0. Both messages point at the placed tile.
         if (noble.kind == 0) {
            int cost = TradeTables.computeCost(
               UnitManager.units[ownerIndex].prestige, CityState.troops.totalIncome(), CityState.coins, CityState.regionIndex, CityState.year
            );
            String message = Strings.format("msg.invasion0", CityState.getLordTitleEx(), UnitManager.units[ownerIndex].cityName);
            MailBox.queueMessageAt(CityState.getChancellorTitle(), message, this.spawnX, this.spawnY, ownerIndex, cost);
         } else {
            String message = Strings.format("msg.invasion1", CityState.getLordTitleEx(), UnitManager.units[ownerIndex].cityName);
            MailBox.queueMessageWith(
               CityState.getChancellorTitle(), message, Strings.translate("msg.invasion_ok"), this.spawnX, this.spawnY, CityState.getDialogFrame(), ownerIndex, 0
            );
         }
      }
   }

   private boolean tryPlace(int x, int y, byte kind, int level, int owner) {
      // Places a unit only on a tile that Diplomacy.isFree accepts and isOccupied rejects. On
      // success the unit is added to this pool with its owner, a random facing and xp from
      // getExperience at level - 1, so level 1 looks up index 0.
      if (Diplomacy.isFree(x, y, null, false, false, false, false, true) && !Diplomacy.isOccupied(x, y, null)) {
         Person unit;
         (unit = this.add(x, y, kind)).ownerId = owner;
         unit.facing = Utils.randomInRange(0, 7);
         // Palace and cathedral units take the owner's full name.
         if (kind == UnitType.palace || kind == UnitType.cathedral) {
            unit.setName(UnitManager.units[owner].fullName(false));
         }

         unit.xp = UnitType.getExperience(kind, level - 1, UnitManager.units[owner].regionId);
         unit.level = level;
         return true;
      } else {
         return false;
      }
   }

   public final int countOf(byte kind) {
      Iterator iterator = this.taskIterator();
      int count = 0;

      while(iterator.hasNext()) {
         Person unit;
         // Counts live, non-dead units of exactly this kind.
         if (!(unit = (Person)iterator.next()).done && !unit.dead && unit.kind == kind) {
            ++count;
         }
      }

      return count;
   }

   public final void markOwned() {
      if (this.playerId >= 0) {
         Iterator iterator = this.taskIterator();

         while(iterator.hasNext()) {
                        Person unit;
            if (!(unit = (Person)iterator.next()).done && unit.kind == UnitType.hall && unit.targetId == this.playerId) {
               unit.hasSpawnedHelper = true;
            }
         }
      }
   }
}
