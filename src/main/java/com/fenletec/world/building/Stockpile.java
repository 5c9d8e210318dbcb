/*
 * Tracks per-item stock and reserved counts for one building, works out how much of an item the
 * building can accept or release, and carries out those moves. Intake goes through take and
 * takeWithRules, which compute a limit from the building type and, on commit, call storeDirect.
 * Removal goes through storeLimited, which can leave reserved stock alone. For the two overlay
 * types, each stored unit also fills a cell of the building's overlayTable, so amounts and the
 * grid change together. tryStore and its wrappers, along with the trade and export methods, are
 * built on these two paths and post totals to CityState.
 */
package com.fenletec.world.building;

import com.fenletec.build.CityState;
import com.fenletec.data.BuildingTypes;
import com.fenletec.data.Item;
import com.fenletec.data.Tech;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Strings;
import com.fenletec.engine.Utils;

public final class Stockpile {
  /**
   * Stock per item id. In market branches some goods are stored scaled, either by 4800 or by tier
   * or durability weight in the fuel and itemId2 slots.
   */
  private int[] amounts;
  /**
   * Per-item count that storeLimited leaves alone when skipReserved is set. In the default intake
   * branch without ownership rules, it also widens the limit. changeReserved keeps it between 0
   * and amounts.
   */
  private int[] reserved;

  public Stockpile() {
    int itemCount = Item.count();
    this.amounts = new int[itemCount];
    this.reserved = new int[itemCount];
    this.resetAmounts();
  }

  /**
   * Only the two arrays are cleared; an overlay building's overlayTable is left as it is.
   */
  public final void resetAmounts() {
    int itemCount = Item.count();

    for (int i = 0; i < itemCount; i++) {
      this.amounts[i] = 0;
      this.reserved[i] = 0;
    }
  }

  /**
   * Writes amounts and then reserved. readFrom reads them back in the same order into the arrays
   * the constructor allocated.
   */
  public final void writeTo(ByteStream stream) {
    stream.writeInts(this.amounts);
    stream.writeInts(this.reserved);
  }

  public final void readFrom(ByteStream stream) {
    stream.readInts(this.amounts);
    stream.readInts(this.reserved);
  }

  /**
   * Checks intake of itemA and removal of itemB with the other slots empty. Blocked counters are
   * not raised.
   */
  public final boolean tryConvert(Building building, byte itemA, int amountA, byte itemB, int amountB, boolean commit) {
    return this.tryStore(building, itemA, amountA, itemB, amountB, (byte)-1, 0, (byte)-1, 0, (byte)-1, 0, commit, false);
  }

  /**
   * Same check as tryConvert, but a failing slot raises its blocked counter on the building.
   */
  public final boolean convert(Building building, byte itemA, int amountA, byte itemB, int amountB, boolean commit, boolean count) {
    return this.tryStore(building, itemA, amountA, itemB, amountB, (byte)-1, 0, (byte)-1, 0, (byte)-1, 0, commit, true);
  }

  /**
   * Checks intake of itemA and removal of both itemB and itemC. commit is passed on as true, so a
   * passing check always applies the changes.
   */
  public final boolean tryConvertPair(Building building, byte itemA, int amountA, byte itemB, int amountB, byte itemC, int amountC, boolean commit) {
    return this.tryStore(building, itemA, amountA, itemB, amountB, itemC, amountC, (byte)-1, 0, (byte)-1, 0, true, false);
  }

  public final boolean convertPair(Building building, byte itemA, int amountA, byte itemB, int amountB, byte itemC, int amountC, boolean commit, boolean count) {
    return this.tryStore(building, itemA, amountA, itemB, amountB, itemC, amountC, (byte)-1, 0, (byte)-1, 0, commit, true);
  }

  /**
   * Checks removal of itemA, itemB and itemC with the intake slot empty, so on commit lastKind and
   * pendingAmount stay as they are.
   */
  public final boolean canFitFour(Building building, byte kind, int kindAmount, byte itemA, int amountA, byte itemB, int amountB, byte itemC, int amountC, boolean commit) {
    return this.tryStore(building, (byte)-1, 0, itemA, amountA, itemB, amountB, itemC, amountC, (byte)-1, 0, commit, false);
  }

  /**
   * Checks intake of itemA and removal of itemB, itemC and itemD, raising blocked counters on
   * failure.
   */
  public final boolean convertTriple(Building building, byte itemA, int amountA, byte itemB, int amountB, byte itemC, int amountC, byte itemD, int amountD, boolean commit, boolean count) {
    return this.tryStore(building, itemA, amountA, itemB, amountB, itemC, amountC, itemD, amountD, (byte)-1, 0, commit, true);
  }

  /**
   * Runs in two passes. Every slot is first checked with commit false, and only if all of them
   * pass are the removals committed, so a failed call leaves the stock untouched. It returns false
   * at the first failing slot, so slots after it are not checked or counted.
   */
  public final boolean tryStore(Building building, byte firstItem, int firstAmount, byte secondItem, int secondAmount, byte thirdItem, int thirdAmount, byte fourthItem, int fourthAmount, byte spareItem, int spareAmount, boolean commit, boolean raiseBlocked) {
    // A gold intake skips the capacity check, so this step always passes for gold.
    if (firstItem != Item.gold && firstItem != (byte)-1 && this.take(building, firstItem, firstAmount, false) < firstAmount) {
      if (raiseBlocked) {
        // When raiseBlocked is set, each failing slot bumps its own counter. The intake slot uses
        // productionStorageFullCount and the removal slots use extraValues for that item.
        ++building.productionStorageFullCount;
      }

      return false;
    } else if (secondItem != (byte)-1 && this.storeLimited(building, secondItem, secondAmount, Integer.MAX_VALUE, false, true, false) < secondAmount) {
      if (raiseBlocked) {
        ++building.extraValues[secondItem];
      }

      return false;
    } else if (thirdItem != (byte)-1 && this.storeLimited(building, thirdItem, thirdAmount, Integer.MAX_VALUE, false, true, false) < thirdAmount) {
      if (raiseBlocked) {
        ++building.extraValues[thirdItem];
      }

      return false;
    } else if (fourthItem != (byte)-1 && this.storeLimited(building, fourthItem, fourthAmount, Integer.MAX_VALUE, false, true, false) < fourthAmount) {
      if (raiseBlocked) {
        ++building.extraValues[fourthItem];
      }

      return false;
    } else if (spareItem != (byte)-1 && this.storeLimited(building, spareItem, spareAmount, Integer.MAX_VALUE, false, true, false) < spareAmount) {
      if (raiseBlocked) {
        ++building.extraValues[spareItem];
      }

      return false;
    } else {
      // The intake is not added to amounts here. It is recorded on the building as lastKind and
      // pendingAmount, with phaseTicks reset to 0.
      if (commit) {
        // Removals pass existsInCity as true, so each committed removal is also reported to
        // CityState.addDemand.
        if (secondItem != (byte)-1) {
          this.storeLimited(building, secondItem, secondAmount, Integer.MAX_VALUE, true, true, true);
        }

        if (thirdItem != (byte)-1) {
          this.storeLimited(building, thirdItem, thirdAmount, Integer.MAX_VALUE, true, true, true);
        }

        if (fourthItem != (byte)-1) {
          this.storeLimited(building, fourthItem, fourthAmount, Integer.MAX_VALUE, true, true, true);
        }

        if (spareItem != (byte)-1) {
          this.storeLimited(building, spareItem, spareAmount, Integer.MAX_VALUE, true, true, true);
        }

        if (firstItem != (byte)-1) {
          building.lastKind = firstItem;
          building.pendingAmount = firstAmount;
          building.phaseTicks = 0;
        }

        // actionDelay is set to the current tick whenever a check is committed.
        building.actionDelay = CityState.getTick();
      }

      return true;
    }
  }

  /**
   * The barracks rule in takeWithRules uses this to refuse basicGear while any upgradedGear is
   * stocked.
   */
  public final boolean hasAny(byte item) {
    return this.amounts[item] > 0;
  }

  /**
   * Market, trading post and counted types show scaled items divided back to one decimal: fuel by
   * 1200, itemId2 by 2400, and two-handed goods and bulkCargo by 4800. Gold is shown in whole
   * units of 900. Example: fuel 3100 gives 31000/1200 = 25 by integer division, then 2.5.
   */
  public final String describe(Building building, byte item, boolean shortForm) {
    String spec;
    if (building.buildingType != BuildingTypes.MARKET && building.buildingType != BuildingTypes.TRADING_POST && !BuildingTypes.isCounted(building.buildingType)) {
      spec = Integer.toString(this.amounts[item]);
    } else if (item == Item.gold) {
      spec = Integer.toString(this.amounts[item] / 900);
    } else if (item == Item.fuel) {
      spec = Float.toString((float)(this.amounts[item] * 10 / 1200) / 10.0F);
    } else if (item == Item.itemId2) {
      spec = Float.toString((float)(this.amounts[item] * 10 / 2400) / 10.0F);
    } else if (!Item.isTwoHanded(item) && item != Item.bulkCargo) {
      spec = Integer.toString(this.amounts[item]);
    } else {
      spec = Float.toString((float)(this.amounts[item] * 10 / 4800) / 10.0F);
    }

    // With shortForm, gold gets its label directly in front, and other items get their label plus
    // " x" before the count.
    if (shortForm) {
      if (item == Item.gold) {
        spec = Item.formatLabel(item, false) + spec;
      } else {
        spec = Item.formatLabel(item, true) + " x" + spec;
      }
    }

    return spec;
  }

  /**
   * Sets raw stock without touching reserved, overlayTable or any city totals.
   */
  public final void setAmount(byte item, int amount) {
    this.amounts[item] = amount;
  }

  /**
   * Non-positive values are ignored, so this can never lower the fuel pool.
   */
  public final void addFuel(int fuel) {
    if (fuel > 0) {
      this.amounts[Item.fuel] += fuel;
    }

  }

  /**
   * Returns min(fuel stock, amount), never below 0, and lowers the stock only when clamp is true.
   * With clamp false it reads the pool capped at amount, as the market branch does with 1048576.
   */
  public final int takeFuel(int amount, boolean clamp) {
    int taken = Utils.min(this.amounts[Item.fuel], amount);
    if (clamp && taken > 0) {
      this.amounts[Item.fuel] -= taken;
    }

    return Utils.max(0, taken);
  }

  public final void addWater(int amount) {
    if (amount > 0) {
      this.amounts[Item.itemId2] += amount;
    }

  }

  /**
   * Same pattern as takeFuel, applied to the itemId2 slot.
   */
  public final int takeWater(int amount, boolean commit) {
    int taken = Utils.min(this.amounts[Item.itemId2], amount);
    if (commit && taken > 0) {
      this.amounts[Item.itemId2] -= taken;
    }

    return Utils.max(0, taken);
  }

  public final void addAmount(byte item, int amount) {
    if (amount > 0) {
      this.amounts[item] += amount;
    }

  }

  /**
   * General form of takeFuel for any item. It is called with commit false to read a market item's
   * current stock.
   */
  public final int takeAmount(byte item, int amount, boolean commit) {
    int taken = Utils.min(this.amounts[item], amount);
    if (commit && taken > 0) {
      this.amounts[item] -= taken;
    }

    return Utils.max(0, taken);
  }

  /**
   * Counts whole units of 900 in the gold stock after capping the stock at 943718400, and removes
   * units*900 on commit. Example: gold 2000 with amount 5 gives min(2000/900, 5) = 2 units,
   * leaving 200.
   */
  public final int takeWholeUnits(int amount, boolean commit) {
    int amountAux = Utils.min(this.amounts[Item.gold], 943718400);
    int units = Utils.min(amountAux / 900, amount);
    if (commit && units > 0) {
      this.amounts[Item.gold] -= units * 900;
    }

    return Utils.max(0, units);
  }

  /**
   * Intake check with no ownership rules. On commit, the accepted amount is stored through
   * storeDirect.
   */
  public final int take(Building building, byte item, int amount, boolean commit) {
    return this.takeWithRules(building, item, amount, commit, false, null);
  }

  /**
   * Never commits. It reports how much purchaser may still add after the units already counted for
   * them.
   */
  public final int takeFor(Building building, byte item, int amount, Person purchaser) {
    return this.takeWithRules(building, item, amount, false, true, purchaser);
  }

  /**
   * Returns how many units of itemb the building can accept, at most amount, and stores them on
   * commit. It returns 0 for item -1, for a non-positive amount, or when the building's action
   * flag for the item is 0. enforceOwnership subtracts the units that building.countUnits
   * attributes to purchaser.
   */
  public final int takeWithRules(Building building, byte itemb, int amount, boolean commit, boolean enforceOwnership, Person purchaser) {
    if (itemb != (byte)-1 && amount > 0) {
      if (building.getActionFlags(itemb) == 0) {
        return 0;
      } else {
        int capacity;
        int market;
        int limit;
        int k;
        int unitWeight;
        // Overlay types are limited by free grid capacity. With ownership rules they are also
        // limited by a GameTables level indexed by building.costs, minus counted units and current
        // stock.
        if (building.buildingType == BuildingTypes.OVERLAY_3X3) {
          if (Item.isStackable(itemb)) {
            capacity = Utils.min(amount, this.freeCapacity(building, enforceOwnership, purchaser));
            if (enforceOwnership && capacity > 0) {
              // storeLimited with a huge amount and commit false only reads the current stock of
              // itemb here.
              capacity = Utils.min(capacity, GameTables.limitLevelsSmall[building.costs[itemb]] - building.countUnits(itemb, purchaser) - this.storeLimited(building, itemb, 1048576, Integer.MAX_VALUE, false, false, false));
            }

            if (commit && capacity > 0) {
              this.storeDirect(building, itemb, capacity);
            }

            return Utils.max(0, capacity);
          } else {
            return 0;
          }
        } else if (building.buildingType == BuildingTypes.OVERLAY_4X4) {
          if (Item.isPurchasable(itemb)) {
            capacity = Utils.min(amount, this.freeCapacity(building, enforceOwnership, purchaser));
            if (enforceOwnership && capacity > 0) {
              capacity = Utils.min(capacity, GameTables.limitLevelsLarge[building.costs[itemb]] - building.countUnits(itemb, purchaser) - this.storeLimited(building, itemb, 1048576, Integer.MAX_VALUE, false, false, false));
            }

            if (commit && capacity > 0) {
              this.storeDirect(building, itemb, capacity);
            }

            return Utils.max(0, capacity);
          } else {
            return 0;
          }
        } else if (building.buildingType == BuildingTypes.MARKET) {
          // Market limits scale with the marketCapacity tech as base*(tech+100)/100. Example: with
          // tech 50, 38400*150/100 = 57600.
          market = Tech.getCurrentValue(Tech.marketCapacity);
          if (Item.isTwoHanded(itemb)) {
            limit = 38400 * (market + 100) / 100;
            if (enforceOwnership) {
              limit -= building.countUnits(itemb, purchaser) * 4800;
            }

            // Two-handed goods are stored as multiples of 4800, and dividing after the min rounds
            // partial room down. Example: limit 57600, stock 50000 and amount 3 give min(14400,
            // 7600)/4800 = 1.
            k = Utils.min(amount * 4800, limit - this.takeAmount(itemb, 1048576, false)) / 4800;
            if (commit && k > 0) {
              this.addAmount(itemb, k * 4800);
            }

            return Utils.max(0, k);
          } else if ((unitWeight = Item.getTier((int)itemb)) > 0) {
            limit = 96000 * (market + 100) / 100;
            if (enforceOwnership) {
              int itemCount = Item.count();

              // Goods of every tier share one pool, so all pending units count against it.
              for(byte other = 0; other < itemCount; ++other) {
                int tier;
                if ((tier = Item.getTier((int)other)) > 0) {
                  limit -= tier * building.countUnits(other, purchaser);
                  if (limit <= 0) {
                    break;
                  }
                }
              }
            }

            // Example: limit 96000, pool 95990, tier 3 and amount 10 give min(30, 10)/3 = 3 units.
            k = Utils.min(amount * unitWeight, limit - this.takeFuel(1048576, false)) / unitWeight;
            if (commit && k > 0) {
              this.addFuel(k * unitWeight);
            }

            return Utils.max(0, k);
          } else if ((unitWeight = Item.getDurability((int)itemb)) > 0) {
            limit = 96000 * (market + 100) / 100;
            if (enforceOwnership) {
              int itemCount = Item.count();

              for(byte other = 0; other < itemCount; ++other) {
                int durability;
                if ((durability = Item.getDurability((int)other)) > 0) {
                  limit -= durability * building.countUnits(other, purchaser);
                  if (limit <= 0) {
                    break;
                  }
                }
              }
            }

            k = Utils.min(amount * unitWeight, limit - this.takeWater(1048576, false)) / unitWeight;
            if (commit && k > 0) {
              this.addWater(k * unitWeight);
            }

            return Utils.max(0, k);
          } else {
            return 0;
          }
        } else if (building.buildingType == BuildingTypes.TRADING_POST) {
          // Applies the two-handed market rule to every item: units of 4800 under a tech-scaled
          // limit.
          market = Tech.getCurrentValue(Tech.marketCapacity);
          limit = 38400 * (100 + market) / 100;
          if (enforceOwnership) {
            limit -= building.countUnits(itemb, purchaser) * 4800;
          }

          k = Utils.min(amount * 4800, limit - this.takeAmount(itemb, 1048576, false)) / 4800;
          if (commit && k > 0) {
            this.addAmount(itemb, k * 4800);
          }

          return Utils.max(0, k);
        } else {
          // Other buildings hold a small count per item: 4 by default or 6 for houses, replaced by
          // the type and item rules that follow.
          market = 4;
          if (building.buildingType == BuildingTypes.HOUSE) {
            market = 6;
          }

          if (building.buildingType == BuildingTypes.BARRACKS) {
            if (itemb == Item.basicGear && this.hasAny(Item.upgradedGear)) {
              market = 0;
            } else if (itemb == Item.barracksSupply) {
              market = 6;
            } else if (itemb == Item.upgradedGear) {
              market = 1;
            }
          } else if (building.buildingType == BuildingTypes.WELL && itemb == Item.wellSupply) {
            market = 1;
          } else if (building.buildingType == BuildingTypes.MILL) {
            if (itemb == Item.baseMaterial || itemb == Item.millMaterial) {
              market = 8;
            }
          } else if (building.buildingType == BuildingTypes.KILN && itemb == Item.kilnMaterial) {
            market = 6;
          } else if (building.buildingType == BuildingTypes.STORE) {
            if (itemb == Item.storeGoods || itemb == Item.storeMaterial) {
              market = 6;
            }
          } else if (building.buildingType == BuildingTypes.BAKERY && itemb == Item.bakeryInput) {
            market = 24;
          } else if (building.buildingType == BuildingTypes.SMITHY && itemb == Item.smithyInput) {
            market = 24;
          } else if (BuildingTypes.isMonument(building.buildingType)) {
            if (building.isActive()) {
              if (itemb == Item.primaryInput) {
                market = 16;
              } else if (itemb == Item.secondaryInput) {
                market = 8;
              } else {
                market = 4;
              }
            } else {
              market = 0;
            }
          } else if (BuildingTypes.isGarrison(building.buildingType)) {
            // Garrisons use the squad that building.fuel refers to. With no squad they allow one
            // slot only while the army total is under the tech limit; otherwise the room is 8
            // minus the member count, floored at 0.
            Squad squad = CityState.getArmy(building.fuel);
            if (squad == null) {
              if (CityState.armies.totalQuantity() >= Tech.getCurrentValue(Tech.armyLimit)) {
                market = 0;
              } else {
                market = 1;
              }
            } else {
              market = Utils.max(0, 8 - squad.memberCount);
            }
          } else if (itemb == Item.singleSlotItem) {
            market = 1;
          }

          // Ownership rules subtract the purchaser's counted units. Otherwise a reservation raises
          // the limit to the larger of double the base and base plus reserved. Example: base 4 and
          // reserved 3 give max(8, 7) = 8.
          if (enforceOwnership) {
            market -= building.countUnits(itemb, purchaser);
          } else if (this.reserved[itemb] > 0) {
            market = Utils.max(market << 1, market + this.reserved[itemb]);
          }

          // The result is the room left under the limit after current stock, capped at amount. It
          // can be negative before the final max(0, …).
          capacity = Utils.min(amount, market - this.storeLimited(building, itemb, 1048576, Integer.MAX_VALUE, false, false, false));
          if (commit && capacity > 0) {
            this.storeDirect(building, itemb, capacity);
          }

          return Utils.max(0, capacity);
        }
      }
    } else {
      return 0;
    }
  }

  /**
   * Adds accepted units to stock. Bundles are split into component materials, and every other item
   * goes either to an overlay cell or straight to amounts.
   */
  private void storeDirect(Building building, byte itemb, int amount) {
    // Bundled items are stored as their component materials.
    if (itemb == Item.largeBundle) {
      // largeBundle adds 4 of each component per unit, and the other bundles 1 of each. Each
      // component passes through its own intake limit, so less than that may be stored.
      this.takeWithRules(building, Item.baseMaterial, 4 * amount, true, false, null);
      this.takeWithRules(building, Item.millMaterial, 4 * amount, true, false, null);
    } else if (itemb == Item.smallBundle) {
      this.takeWithRules(building, Item.baseMaterial, 1 * amount, true, false, null);
      this.takeWithRules(building, Item.millMaterial, 1 * amount, true, false, null);
    } else if (itemb == Item.storeBundle) {
      this.takeWithRules(building, Item.baseMaterial, 1 * amount, true, false, null);
      this.takeWithRules(building, Item.storeMaterial, 1 * amount, true, false, null);
    } else if (itemb == Item.materialBundle) {
      this.takeWithRules(building, Item.baseMaterial, 1 * amount, true, false, null);
      this.takeWithRules(building, Item.bundleMaterial, 1 * amount, true, false, null);
    } else {
      int free;
      int nx;
      int ny;
      int x;
      int y;
      // Puts one unit into each empty (-1) sub-cell. The 3x3 type skips cell 0,0 and the 4x4 type
      // skips the block where both indices are at most 1. It stops once free capacity or amount
      // runs out.
      if (building.buildingType == BuildingTypes.OVERLAY_3X3) {
        free = this.freeCapacity(building, false, null);

        for(nx = 0; nx < 3; ++nx) {
          for(y = 0; y < 3; ++y) {
            if (nx != 0 || y != 0) {
              for(x = 0; x < 2; ++x) {
                for(ny = 0; ny < 2; ++ny) {
                  if (building.overlayTable[nx][y][x][ny] == -1) {
                    building.overlayTable[nx][y][x][ny] = itemb;
                    ++this.amounts[itemb];
                    --free;
                    --amount;
                    if (free <= 0 || amount <= 0) {
                      return;
                    }
                  }
                }
              }
            }
          }
        }
      } else if (building.buildingType == BuildingTypes.OVERLAY_4X4) {
        free = this.freeCapacity(building, false, null);

        for(nx = 0; nx < 4; ++nx) {
          for(y = 0; y < 4; ++y) {
            if (nx > 1 || y > 1) {
              for(x = 0; x < 2; ++x) {
                for(ny = 0; ny < 2; ++ny) {
                  if (building.overlayTable[nx][y][x][ny] == -1) {
                    building.overlayTable[nx][y][x][ny] = itemb;
                    ++this.amounts[itemb];
                    --free;
                    --amount;
                    if (free <= 0 || amount <= 0) {
                      return;
                    }
                  }
                }
              }
            }
          }
        }
      } else {
        // Other buildings add the full amount. Items whose action flag is 1 are also counted
        // through CityState.addProduced.
        this.amounts[itemb] += amount;
        if (building.getActionFlags(itemb) == 1) {
          CityState.addProduced(itemb, amount);
        }
      }

    }
  }

  /**
   * Returns how much of itemb can be removed, at most amount, and removes it on commit. The item
   * is refused when its action flag reaches hardCap. Market, trading post and counted types always
   * return 0 here.
   */
  public final int storeLimited(Building building, byte itemb, int amount, int hardCap, boolean commit, boolean skipReserved, boolean existsInCity) {
    if (itemb != (byte)-1 && amount > 0) {
      if (building.getActionFlags(itemb) >= hardCap) {
        return 0;
      } else if (building.buildingType != BuildingTypes.MARKET && building.buildingType != BuildingTypes.TRADING_POST && !BuildingTypes.isCounted(building.buildingType)) {
        int available = this.amounts[itemb];
        if (skipReserved) {
          available -= this.reserved[itemb];
        }

        // Example: stock 10, reserved 4, skipReserved set and amount 8 give min(8, 6) = 6.
        int limit = Utils.min(amount, available);
        if (limit > 0 && commit) {
          int removed = limit;
          byte limit1 = itemb;
          Building positionAux = building;
          Stockpile stockpile = this;
          int freeX;
          // Overlay types clear matching cells in the same order storeDirect fills them. They stop
          // when the count is met, the item runs out, or free capacity reaches the type's
          // capacity.
          if (positionAux.buildingType == BuildingTypes.OVERLAY_3X3) {
            freeX = stockpile.freeCapacity(positionAux, false, null);
            int peopleCap = BuildingTypes.capacity(positionAux.buildingType);

            removal:
            for(int x = 0; x < 3; ++x) {
              for(int y = 0; y < 3; ++y) {
                if (x != 0 || y != 0) {
                  for(int nx = 0; nx < 2; ++nx) {
                    for(int ny = 0; ny < 2; ++ny) {
                      if (positionAux.overlayTable[x][y][nx][ny] == limit1) {
                        positionAux.overlayTable[x][y][nx][ny] = -1;
                        --stockpile.amounts[limit1];
                        ++freeX;
                        --removed;
                        if (removed <= 0 || stockpile.amounts[limit1] <= 0 || freeX >= peopleCap) {
                          break removal;
                        }
                      }
                    }
                  }
                }
              }
            }
          } else if (positionAux.buildingType == BuildingTypes.OVERLAY_4X4) {
            freeX = stockpile.freeCapacity(positionAux, false, null);
            int peopleCap = BuildingTypes.capacity(positionAux.buildingType);

            removal:
            for(int x = 0; x < 4; ++x) {
              for(int y = 0; y < 4; ++y) {
                if (x > 1 || y > 1) {
                  for(int nx = 0; nx < 2; ++nx) {
                    for(int ny = 0; ny < 2; ++ny) {
                      if (positionAux.overlayTable[x][y][nx][ny] == limit1) {
                        positionAux.overlayTable[x][y][nx][ny] = -1;
                        --stockpile.amounts[limit1];
                        ++freeX;
                        --removed;
                        if (removed <= 0 || stockpile.amounts[limit1] <= 0 || freeX >= peopleCap) {
                          break removal;
                        }
                      }
                    }
                  }
                }
              }
            }
          } else {
            // Other types subtract directly, with the result floored at 0.
            stockpile.amounts[limit1] = Utils.max(stockpile.amounts[limit1] - removed, 0);
          }

          // Reports the computed limit to CityState.addDemand.
          if (existsInCity) {
            CityState.addDemand(itemb, limit);
          }
        }

        return Utils.max(0, limit);
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * amount may be negative; the result is clamped to between 0 and the current stock. Example:
   * stock 5, reserved 3 and +4 give 5.
   */
  public final void changeReserved(byte itemb, int amount) {
    this.reserved[itemb] += amount;
    if (this.reserved[itemb] < 0) {
      this.reserved[itemb] = 0;
    } else if (this.reserved[itemb] > this.amounts[itemb]) {
      this.reserved[itemb] = this.amounts[itemb];
    }

  }

  /**
   * Only a 4x4 overlay building whose slot for itemb is 2 can sell. Removal leaves reserved stock
   * alone. On commit, sold*price is added to this month's tributes and to coins, and a toast shows
   * the profit.
   */
  public final int sellGoods(Building building, byte itemb, int amount, boolean commit, ShopStock sale) {
    if (building.buildingType == BuildingTypes.OVERLAY_4X4 && building.buildingSlots[itemb] == 2) {
      int soldAmount = this.storeLimited(building, itemb, amount, Integer.MAX_VALUE, commit, true, false);
      if (soldAmount > 0) {
        if (commit && sale != null) {
          sale.recordTrade(CityState.month, soldAmount);
          CityState.addSold(itemb, soldAmount);
          int income = soldAmount * sale.price;
          CityState.tributes[CityState.month] += income;
          CityState.coins += income;
          CityState.showToast(Strings.format("storage.trade_profit", CityState.formatGoldAmount(income)), 0);
        }

        return Utils.max(0, soldAmount);
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Mirror of sellGoods for slot 1. Intake uses ownership rules with no purchaser, and on commit
   * bought*price is added to this month's loanRepayments and taken from coins.
   */
  public final int buyGoods(Building building, byte itemb, int amount, boolean commit, ShopStock purchase) {
    if (building.buildingType == BuildingTypes.OVERLAY_4X4 && building.buildingSlots[itemb] == 1) {
      int boughtAmount = this.takeWithRules(building, itemb, amount, commit, true, null);
      if (boughtAmount > 0) {
        if (commit && purchase != null) {
          purchase.recordTrade(CityState.month, boughtAmount);
          CityState.addBought(itemb, boughtAmount);
          int cost = boughtAmount * purchase.price;
          CityState.loanRepayments[CityState.month] += cost;
          CityState.coins -= cost;
          CityState.showToast(Strings.format("storage.trade_expence", CityState.formatGoldAmount(-cost)), 2);
        }

        return Utils.max(0, boughtAmount);
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Removes unreserved stock and, on commit, counts it with CityState.addSpent. No money changes
   * here.
   */
  public final int exportGoods(Building building, byte itemb, int amount, boolean commit) {
    int exported = this.storeLimited(building, itemb, amount, Integer.MAX_VALUE, commit, true, false);
    if (exported > 0) {
      if (commit) {
        CityState.addSpent(itemb, exported);
      }

      return exported;
    } else {
      return 0;
    }
  }

  /**
   * Starts from the type's capacity and subtracts every stocked unit, plus each item's counted
   * units for purchaser when includeReserved is set. It returns 0 as soon as the running total
   * reaches 0.
   */
  private int freeCapacity(Building building, boolean includeReserved, Person purchaser) {
    int freeAmount = BuildingTypes.capacity(building.buildingType);
    int itemCount = Item.count();

    for(byte i = 0; i < itemCount; ++i) {
      freeAmount -= this.amounts[i];
      if (includeReserved) {
        freeAmount -= building.countUnits(i, purchaser);
      }

      if (freeAmount <= 0) {
        return 0;
      }
    }

    return Utils.max(0, freeAmount);
  }
}
