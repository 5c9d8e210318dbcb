/*
 * Keeps the static table of nobles, with the player at index 0 and the first unitCount entries in
 * use, and runs the per-turn upkeep over it. runTurn refreshes the player's prestige and wealth
 * from city state and rerolls every other noble's opinions, wealth and prestige by kind. It then
 * appends two batches of new entries for each kind-0 noble to the shared garrisons list and
 * finishes with updateVisibility. The remaining static methods are counts and lookups over the
 * same table, several of which skip index 0 to leave the player out.
 */
package com.fenletec.engine;

import com.fenletec.world.building.Noble;
import com.fenletec.world.building.ShopStock;
import com.fenletec.world.building.Textures;
import com.fenletec.ui.pathing.PathFinder;
import com.fenletec.build.CityState;
import com.fenletec.build.TradeStockList;
import com.fenletec.data.Item;

import java.util.Iterator;

public class UnitManager
{
   public int focusIndex = -1;
   public int pressIndex = -1;
   public boolean isDragging = false;
   public int minX = 0;
   public int maxX = 1023;
   public int minY = 0;
   public int maxY = 1023;
   public int worldWidth = 1024;
   public int worldHeight = 1024;

   /** Number of entries of units in use. */
   public static int unitCount;
   public static int queuedCount;
   /** All nobles; index 0 is the player. */
   public static Noble[] units;
   public static boolean busy;

   /**
    * For each noble but the player, stores in castle the PathFinder.findPath result from its
    * landValue and troops to the player's, so index 0 must be filled before this runs.
    */
   public static void updateVisibility()
   {
      for (int u = 0; u < unitCount; ++u)
      {
         if (u != 0)
         {
            units[u].castle = PathFinder.findPath(units[u].landValue, units[u].troops, units[0].landValue, units[0].troops, true);
         }
      }
   }

   public static void runTurn()
   {
      // Player values come from the city state rather than from rolls.
      units[0].prestige = CityState.troops.totalIncome();
      units[0].wealth = CityState.coins;
      for (int k = 0; k < unitCount; ++k)
      {
         if (k != 0)
         {
            Noble unit = units[k];
            // Every other noble's opinion of each of the first unitCount units is reset, to -100
            // for kinds 2 and 3 and to 0 otherwise, so opinions needs at least unitCount slots.
            for (int w = 0; w < unitCount; ++w)
            {
               if ((units[k].kind == 3) || (units[k].kind == 2))
               {
                  unit.opinions[w] = -100;
               }
               else
               {
                  unit.opinions[w] = 0;
               }
            }
            unit.wealth = Utils.randomInRange(10000, 30000);
            // Kinds 2 and 3 start at 100000 prestige and doubled wealth, then kind 3 triples both
            // and kind 2 multiplies both by 5. A roll of 20000 gives kind 3 300000 prestige and
            // 120000 wealth, and kind 2 500000 and 200000. Other kinds keep a prestige roll of
            // 5000 to 15000 and their wealth roll.
            if ((units[k].kind == 3) || (units[k].kind == 2))
            {
               unit.prestige = 100000;
               unit.wealth <<= 1;
            }
            else
            {
               unit.prestige = Utils.randomInRange(5000, 15000);
            }
            if (units[k].kind == 3)
            {
               unit.prestige *= 3;
               unit.wealth *= 3;
            }
            else
            {
               if (units[k].kind == 2)
               {
                  unit.prestige *= 5;
                  unit.wealth *= 5;
               }
            }
         }
      }
      // Entries are appended with the noble's index k as the first argument and the current tick
      // as the last. The list is rescanned on every roll, so entries added earlier in this turn
      // count in the duplicate checks.
      TradeStockList garrison = CityState.garrisons;
      int playerRegion = units[0].regionId;
      // Item count and tick are read once and shared by every roll and entry this turn.
      int itemCount = Item.count();
      int tickCount = CityState.getTick();
      for (int k = 0; k < unitCount; k++)
      {
         if (k != 0)
         {
            Noble other = units[k];
            if (other.kind == 0)
            {
               int goodsToBuy = 4;
               // Integer halving of a roll between 1 and 5, so at most two entries in each batch
               // get TradeStockList.randomSize() and the rest get 0.
               int bestGoodsCount = Utils.randomInRange(1, 5) / 2;
               // Each batch aims for four entries. 200 consecutive duplicate rolls end it early,
               // and every accepted roll resets that allowance.
               int attempts = 200;
               while ((goodsToBuy > 0) && (attempts > 0))
               {
                  // This batch rolls with the player's region first and the noble's second; the
                  // second batch swaps them and passes false instead of true.
                  int subIndex = Item.rollRandomItem(itemCount, playerRegion, other.regionId);
                  boolean isDuplicate = false;
                  Iterator iterator = garrison.iterator();
                  while (iterator.hasNext())
                  {
                     ShopStock warehouseEntry = (ShopStock) iterator.next();
                     // An unfinished entry whose itemId equals k blocks the roll if its quality
                     // matches exactly, or if Item.isCompatible holds and the entry is not buying.
                     if ((!warehouseEntry.done) && (warehouseEntry.itemId == k) && ((warehouseEntry.quality == subIndex) || (Item.isCompatible(subIndex, warehouseEntry.quality)) && (!warehouseEntry.buying)))
                     {
                        isDuplicate = true;
                        break;
                     }
                  }
                  if (!isDuplicate)
                  {
                     if (bestGoodsCount > 0)
                     {
                        garrison.addEntry(k, (byte) subIndex, true, TradeStockList.randomSize(), other.giftValue(k, subIndex, true), tickCount);
                        --bestGoodsCount;
                     }
                     else
                     {
                        garrison.addEntry(k, (byte) subIndex, true, 0, other.giftValue(k, subIndex, true), tickCount);
                     }
                     --goodsToBuy;
                     attempts = 200;
                  }
                  else
                  {
                     --attempts;
                  }
               }
               goodsToBuy = 4;
               bestGoodsCount = Utils.randomInRange(1, 5) / 2;
               attempts = 200;
               while ((goodsToBuy > 0) && (attempts > 0))
               {
                  int subIndex = Item.rollRandomItem(itemCount, other.regionId, playerRegion);
                  boolean isDuplicate = false;
                  Iterator iterator = garrison.iterator();
                  while (iterator.hasNext())
                  {
                     ShopStock warehouseEntry = (ShopStock) iterator.next();
                     // Here the compatibility test takes the entry's quality first and applies
                     // only to buying entries.
                     if ((!warehouseEntry.done) && (warehouseEntry.itemId == k) && ((warehouseEntry.quality == subIndex) || (Item.isCompatible(warehouseEntry.quality, subIndex)) && (warehouseEntry.buying)))
                     {
                        isDuplicate = true;
                        break;
                     }
                  }
                  if (!isDuplicate)
                  {
                     if (bestGoodsCount > 0)
                     {
                        garrison.addEntry(k, (byte) subIndex, false, TradeStockList.randomSize(), other.giftValue(k, subIndex, false), tickCount);
                        --bestGoodsCount;
                     }
                     else
                     {
                        garrison.addEntry(k, (byte) subIndex, false, 0, other.giftValue(k, subIndex, false), tickCount);
                     }
                     --goodsToBuy;
                     attempts = 200;
                  }
                  else
                  {
                     --attempts;
                  }
               }
            }
         }
      }
      updateVisibility();
   }

   public static void updateUnits()
   {
      for (int i = 0; i < unitCount; i++)
      {
         // Includes the player, passing each noble its own index.
         units[i].refreshPanels(i);
      }
   }

   /** Returns the player's noble (index 0). */
   public static Noble getPlayerUnit()
   {
      return units[0];
   }

   /**
    * Counts all units whose requestGoods is set (not -1).
    */
   public static int countActiveUnits()
   {
      // Unlike the other counts, this one includes the player at index 0.
      int count = 0;
      for (int u = 0; u < unitCount; u++)
      {
         if (units[u].requestGoods != -1)
         {
            count++;
         }
      }
      return count;
   }

   /**
    * Hit-tests the list of active units.
    * Each unit occupies 3 display lines + 10px gap in the panel.
    *
    * @param py      Y pixel in display coordinates.
    * @param startY  Y pixel where the first unit starts.
    * @return The unit index, or -1 if no hit.
    */
   public static int findUnitAt(int py, int startY)
   {
      // Skips the same units countActiveUnits skips, so rows follow table order. With lineHeight
      // 12 each row is 36 px plus a 10 px gap: from startY 100 the first active unit covers
      // 100-135, 136-145 hits nothing, and the second covers 146-181.
      int lineHeight = Textures.fontSmallRenderer.lineHeight();
      int unitLines = 3;
      int unitHeight = lineHeight * unitLines;
      int unitGap = 10;
      int y = startY;
      for (int u = 0; u < unitCount; u++)
      {
         if (units[u].requestGoods == -1)
         {
            continue;
         }
         if ((py >= y) && (py < y + unitHeight))
         {
            return u;
         }
         y += unitHeight + unitGap;
      }
      return -1;
   }

   /**
    * Checks whether all non-player units of kind 0 are idle.
    *
    * @return true if at least one such unit exists and all of them are idle.
    */
   public static boolean allEnemiesReady()
   {
      boolean hasEnemy = false;
      for (int u = 0; u < unitCount; u++)
      {
         if (u == 0)
         {
            continue;
         }
         if (units[u].kind == 0)
         {
            hasEnemy = true;
            // Stops at the first kind-0 noble that is not idle.
            if (!isUnitIdle(u))
            {
               return false;
            }
         }
      }
      return hasEnemy;
   }

   /**
    * Checks whether the player's liege is the given unit.
    *
    * @param grIndex  Unit index.
    * @return true if the player's liegeIndex equals grIndex.
    */
   public static boolean isPlayerState(int grIndex)
   {
      if (units[0].liegeIndex == grIndex)
      {
         return true;
      }
      return false;
   }

   /**
    * Checks if a unit is idle, i.e. its liegeIndex is 0.
    *
    * @param grIndex  Unit index.
    * @return true if the unit is idle.
    */
   public static boolean isUnitIdle(int grIndex)
   {
      if (units[grIndex].liegeIndex == 0)
      {
         return true;
      }
      return false;
   }

   /**
    * Counts the non-player units whose liegeIndex is 0.
    *
    * @return Number of idle non-player units.
    */
   public static int countIdleUnits(int grTotal)
   {
      int count = 0;
      for (int u = 0; u < unitCount; u++)
      {
         if (u == 0)
         {
            continue;
         }
         if (units[u].liegeIndex == 0)
         {
            count++;
         }
      }
      return count;
   }

   /**
    * Counts non-player units of kind 0 whose opinionOf(index, 0) is positive.
    *
    * @return The number of such units.
    */
   public static int countEnemiesInRange()
   {
      int count = 0;
      for (int u = 0; u < unitCount; u++)
      {
         if (u == 0)
         {
            continue;
         }
         if (units[u].kind == 0)
         {
            // opinionOf receives the noble's own index as its first argument.
            if (units[u].opinionOf(u, 0) > 0)
            {
               count++;
            }
         }
      }
      return count;
   }
}
