/*
 * Describes one building's room: open sides, variant, capacities, slot counts and level. create
 * derives a new plan from the terrain around the tile given by the first unit in
 * UnitManager.units, plus a tier and a layout code. The stream constructor restores the stored
 * ints; the open-side flags, size and extent are not in the stream and load as false and 0.
 */
package com.fenletec.world.building;

import com.fenletec.engine.ByteStream;
import com.fenletec.engine.TileMap;
import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;

// Room layout data for one building.
public final class RoomPlan {

   public boolean openWest;
   public boolean openEast;
   public boolean openSouth;
   public boolean openNorth;
   public int variant;
   public int style;
   public int capacityA;
   public int capacityB;
   public int slotsA;
   public int slotsB;
   public int slotsC;
   public int slotsD;
   public int slotsE;
   public int slotsF;
   public int slotsG;
   public int slotsH;
   public int slotsI;
   public int level;
   public int size;
   public int extent;
   public static final int[] widths = new int[]{192, 256, 320};

   /**
    * Fields are read in this exact order, with slotsF to slotsI and level coming before slotsD and
    * slotsE.
    */
   public RoomPlan(ByteStream stream) {
      this.variant = stream.readInt();
      this.style = stream.readInt();
      this.capacityA = stream.readInt();
      this.capacityB = stream.readInt();
      this.slotsA = stream.readInt();
      this.slotsB = stream.readInt();
      this.slotsC = stream.readInt();
      this.slotsF = stream.readInt();
      this.slotsG = stream.readInt();
      this.slotsH = stream.readInt();
      this.slotsI = stream.readInt();
      this.level = stream.readInt();
      this.slotsD = stream.readInt();
      this.slotsE = stream.readInt();
   }

   private RoomPlan() {
   }

   public static RoomPlan create(int lowSize, int level, int layout, int tier, boolean fixedCapacity, int highSize) {
      RoomPlan plan = new RoomPlan();
      plan.level = level;
      // size is the midpoint plus one: low 4 and high 7 give 11 / 2 + 1 = 6.
      plan.size = (lowSize + highSize) / 2 + 1;
      Noble leader;
      // The first unit's landValue and troops serve as the tile indices. The four neighbour reads
      // need that tile to lie at least one step inside the map edge.
      int tileX = (leader = UnitManager.units[0]).landValue;
      int tileY = leader.troops;
      // A side is open when the neighbouring terrain value is 0 or less.
      plan.openWest = TileMap.terrain[tileX][tileY - 1] <= 0;
      plan.openEast = TileMap.terrain[tileX][tileY + 1] <= 0;
      plan.openNorth = TileMap.terrain[tileX - 1][tileY] <= 0;
      plan.openSouth = TileMap.terrain[tileX + 1][tileY] <= 0;
      // At least one side stays closed.
      if (plan.openWest && plan.openEast && plan.openNorth && plan.openSouth) {
         int side = Utils.randomInRange(0, 3);
         if (side == 0) {
            plan.openWest = false;
         } else if (side == 1) {
            plan.openEast = false;
         } else if (side == 2) {
            plan.openNorth = false;
         } else {
            plan.openSouth = false;
         }
      }

      // variant falls as the tile's terrain value rises, capped at 3: terrain 0 gives 3, terrain 2
      // gives 2, terrain 5 gives -1.
      plan.variant = Utils.min(3, 4 - TileMap.terrain[tileX][tileY]);
      plan.slotsC = 0;
      plan.slotsD = 0;
      plan.slotsI = 0;
      plan.slotsF = 0;
      plan.slotsH = 0;
      plan.slotsG = 0;
      plan.slotsA = 0;
      // A negative tier gives a minimal plan: one slotsB and, for layouts 2 to 4, single extra
      // slots. style, the capacities, slotsE and extent keep their default 0.
      if (tier < 0) {
         plan.slotsB = 1;
         if (layout == 2) {
            plan.slotsH = 1;
         } else if (layout == 3) {
            plan.slotsF = 1;
         } else if (layout == 4) {
            plan.slotsI = 1;
            plan.slotsH = 1;
            plan.slotsF = 1;
         }
      } else {
         plan.slotsE = tier + 1;
         plan.slotsB = tier + 1;
         plan.style = tier + 1;
         // capacityB adds Utils.randomInRange(0, 1) to the tier, while capacityA is tier plus one.
         plan.capacityB = tier + Utils.randomInRange(0, 1);
         plan.capacityA = tier + 1;
         // Fixed capacity sets both capacities to 3 and extent to 0, and skips the layout slots
         // entirely.
         if (fixedCapacity) {
            plan.capacityB = 3;
            plan.capacityA = 3;
            plan.extent = 0;
         } else {
            // extent grows by two per tier: tier 2 gives 8.
            plan.extent = (tier << 1) + 4;
            if (layout == 1) {
               plan.slotsA = tier + 1;
            } else if (layout == 2) {
               plan.slotsC = tier + 1;
               plan.slotsH = tier + 1;
               plan.slotsG = tier + Utils.randomInRange(0, 1);
            } else if (layout == 3) {
               plan.slotsA = tier + 1;
               plan.slotsF = tier + 1;
            } else if (layout == 4) {
               plan.slotsD = tier + 1;
               plan.slotsI = tier + 1;
               plan.slotsH = tier + 1;
               plan.slotsF = tier + 1;
               plan.slotsG = tier + 1;
            } else {
               // Any layout other than 1 to 4, including 0, gets the fullest set of slot counts.
               plan.slotsD = tier + 1;
               plan.slotsI = tier + 1;
               plan.slotsC = tier + 1;
               plan.slotsA = tier + 1;
               plan.slotsF = tier + Utils.randomInRange(0, 1);
               plan.slotsH = tier + Utils.randomInRange(0, 1);
               plan.slotsG = tier + Utils.randomInRange(0, 1);
            }
         }
      }

      return plan;
   }
}
