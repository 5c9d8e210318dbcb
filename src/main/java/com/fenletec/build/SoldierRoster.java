/*
 * A task pool of Squad objects, with queries and selection changes that walk the pool's live
 * squads and skip any marked done. A squad counts as selected here when isIdle() is true:
 * selection is changed through setReady, and the counting, card layout and solo checks all test
 * isIdle. The card layout and the grid hit test both place squads in iteration order, so they
 * depend on the pool iterating in a stable order.
 */
package com.fenletec.build;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.Task;
import com.fenletec.engine.TaskPool;
import com.fenletec.engine.Utils;
import com.fenletec.game.screens.ArmyGrid;
import com.fenletec.game.screens.SquadCard;
import com.fenletec.world.building.Person;
import com.fenletec.world.building.Squad;
import com.fenletec.data.UnitType;

import java.util.Iterator;

public final class SoldierRoster extends TaskPool {
   @Override
   public final Task create(int i) {
      return new Squad(i);
   }

   @Override
    public final Task readTask(ByteStream stream, int i) {
            // The id int must come before the squad's state in the stream, and the index i is
            // passed on to readState.
            Squad squad;
      (squad = (Squad)this.create(stream.readInt())).readState(stream, i);
      return squad;
   }

   @Override
    public final void clearAll() {
            // Every live squad releases its sprites before the base class clears the pool.
            Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Squad squad;
         if (!(squad = (Squad)iterator.next()).done) {
            squad.releaseSprites();
         }
      }

      super.clearAll();
   }

   /**
    * Calls setReady(false) on every live squad for which isIdle holds, and returns true only if at
    * least one was changed.
    */
   public final boolean clearSelection() {
      boolean changed = false;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Squad squad;
         if (!(squad = (Squad)iterator.next()).done) {
            if (squad.isIdle()) {
               squad.setReady(false);
               changed = true;
            }
         }
      }

      return changed;
   }

   public final int countSelected() {
      Iterator iterator = this.taskIterator();
      int count = 0;

      while(iterator.hasNext()) {
         Squad squad;
         if (!(squad = (Squad)iterator.next()).done && squad.isIdle()) {
            ++count;
         }
      }

      return count;
   }

   public final int toggleSelect(Squad target, boolean deselect, boolean allowSolo) {
      // solo is 1 only when exactly one squad is selected before this call and the caller allows
      // it; with two squads selected it is 0, so no tile is released.
      int solo = this.countSelected() == 1 && allowSolo ? 1 : 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Squad member;
         if (!(member = (Squad)iterator.next()).done) {
            // For a target that is already selected, deselect turns it off. Otherwise, in the solo
            // case, the tile is released for the first of its eight member slots that
            // CityState.getTroop resolves.
            if (member == target) {
               if (member.isIdle()) {
                  if (deselect) {
                     member.setReady(false);
                     continue;
                  }

                  if (solo != 0) {
                     Squad sq = member;
                     for(int i1 = 0; i1 < 8; ++i1) {
                                    Person unit;
                        if ((unit = CityState.getTroop(sq.members[i1])) != null) {
                           Diplomacy.releaseTile(unit.tileX, unit.tileY);
                           break;
                        }
                     }
                  }
               } else {
                  // An unselected target is switched on, and toggleLock runs only if
                  // setReady(true) actually made isIdle true.
                  member.setReady(true);
                  if (member.isIdle()) {
                     member.toggleLock();
                  }
                  continue;
               }
            } else if (member.isIdle() && !deselect) {
               // Selecting without deselect clears every other selected squad, so the target ends
               // up as the only one selected; with deselect the other squads are left alone.
               member.setReady(false);
            }
         }
      }

      // target must be non-null, because its slot is returned.
      return target.slot;
   }

   public final boolean showSlots(SquadCard[] cards, int x, int y, int width) {
      Iterator iterator = this.taskIterator();
      int count = 0;

      while(iterator.hasNext()) {
         Squad squad;
         if (!(squad = (Squad)iterator.next()).done && squad.isIdle()) {
            ++count;
         }
      }

      if (count > 0) {
         int columns = Utils.min(count, 16);
         int gap = 0;
         if (columns > 1) {
            // Each card is 68 wide, and the gap is capped at 4. It goes negative, so cards
            // overlap, when they do not fit: width 400 with 5 columns gives min(4, 40 / 4) = 4,
            // while width 300 gives (300 - 20 - 340) / 4 = -15.
            gap = Utils.min(4, (width - 20 - columns * 68) / (columns - 1));
         }

         int index = 0;
         iterator = this.taskIterator();

         while(index < 16 && iterator.hasNext()) {
                        Squad squad;
            if (!(squad = (Squad)iterator.next()).done && squad.isIdle()) {
               // Only the first 16 selected squads get a card.
               cards[index].showSquad(squad.slot, x, y);
               ++index;
               x += gap + 68;
            }
         }

         // Card slots left over after the selected squads are disabled, so cards must hold at
         // least 16 entries.
         while(index < 16) {
            cards[index].setEnabled(false);
            ++index;
         }

         return true;
      } else {
         // With nothing selected, the cards are left untouched.
         return false;
      }
   }

   public final int totalQuantity() {
      int total = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Squad squad;
         if (!(squad = (Squad)iterator.next()).done) {
            // Sums memberCount over all live squads, empty ones included.
            total += squad.memberCount;
         }
      }

      return total;
   }

   public final int countNonEmpty() {
      int count = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Squad squad;
         if (!(squad = (Squad)iterator.next()).done && squad.memberCount > 0) {
            ++count;
         }
      }

      return count;
   }

   public final Squad findAt(int x, int y, int perRow) {
      // Cells start at (10, 14) and step by the cell size plus 6, with perRow cells per row; only
      // non-empty squads take a cell. With perRow 3, the fourth non-empty squad sits at x 10, y 14
      // + cellHeight + 6.
      int startX = 10;
      int startY = 14;
      int col = 0;
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
                  Squad squad;
         if (!(squad = (Squad)iterator.next()).done && squad.memberCount > 0) {
            if (x >= startX
               && y >= startY
               && x < startX + ArmyGrid.cellWidth
               && y < startY + ArmyGrid.cellHeight) {
               return squad;
            }

            if (++col >= perRow) {
               startX = 10;
               startY += ArmyGrid.cellHeight + 6;
               col = 0;
            } else {
               startX += ArmyGrid.cellWidth + 6;
            }
         }
      }

      return null;
   }

   public final void useFirst() {
      // Tries up to 100 random picks and stops at the first squad for which isIdle holds. If no
      // pick qualifies, playIdle is never called.
      for(int i = 0; i < 100; ++i) {
         Squad squad;
         if ((squad = (Squad)this.pickRandomIdle()) != null && squad.isIdle()) {
            UnitType.playIdle(squad.side);
            return;
         }
      }
   }

   public final Squad findAvailable() {
      Iterator iterator = this.taskIterator();

      while(iterator.hasNext()) {
         Squad squad;
         // Returns the first live squad that is not busy and whose morale is at most 630, or null.
         if (!(squad = (Squad)iterator.next()).done && !squad.isBusy() && squad.morale <= 630) {
            return squad;
         }
      }

      return null;
   }
}
