package com.fenletec.world.building;

import com.fenletec.engine.UnitManager;
import com.fenletec.engine.Utils;
import com.fenletec.data.UnitType;
import com.fenletec.build.CityState;

// A group of unit types sharing one scale
public final class ItemPack {

	public int kind; // Owner unit index
	public int capacity; // Maximum allowed size of the pack
	public int count; // Number of stored entries
	public int scale; // Power scale of represented units
	public byte[] data; // Array of stored unit type IDs
	public boolean sealed;
	public int last;

	public ItemPack(int kind, int capacity) {
		this.kind = kind;
		this.capacity = capacity;
		this.scale = 1;
		this.count = 0;
		this.data = new byte[capacity];
		for (int i = 0; i < capacity; i++)
			this.data[i] = UnitType.noUnit;
		this.last = -1;
		this.sealed = false;
	}

	// Adds one entry if the container is not full
	private void append(byte id, int cost) {
		// Runs once; only the first capacity entries are stored, and later ones are dropped
		// silently. cost is not used.
		for (int i = 0; i <= 0; i++) {
			if (count < capacity) {
				data[count] = id;
				count++;
			}
		}
	}

	// Initializes a new pack with units
	public static ItemPack build(int cc, int size, int cost) {

		// Construct new pack
		ItemPack pack = new ItemPack(cc, TradeTables.tierTop);
		
		Noble p = UnitManager.units[cc];
		byte itemId0, itemId1, itemId2, itemId3;
		int regionId = p.regionId;

		// Scale grows with cost and year
		int s = 0;
        // For example, a cost of 2,500,000 in year 75 gives (25 + 25) / 2 = 25. The result is
        // clamped to 1..25.
        s = cost * 25 / 2500000 + CityState.year * 25 / 75;
        s /= 2;
		if (s <= 0)
			s = 1;
		else if (s > 25) // do not allow scale to be too large
			s = 25;
		pack.scale = s;

		// Kind 2 gets a single unit
		if (p.kind == 2) {
			pack.append(UnitType.kind2Unit, 1);
		} else {

			// Set up unit types
			if (p.kind == 1) {
				itemId0 = UnitType.kind1Unit;
				itemId1 = UnitType.kind1SecondUnit;
				itemId2 = UnitType.kind1ThirdUnit;
				// For kind 1 and the region lineups, the lead unit is the same as the first filler
				// type.
				itemId3 = itemId0;
			} else if (p.kind == 3) {
				itemId0 = UnitType.kind3Unit;
				itemId1 = UnitType.kind3SecondUnit;
				itemId2 = UnitType.kind3ThirdUnit;
				itemId3 = UnitType.kind3LeadUnit;
			} else {
				
				if (regionId == 3) {
					itemId0 = UnitType.region3Unit;
					itemId1 = UnitType.region4Unit;
					itemId2 = UnitType.region2Unit;
				} else if (regionId == 2) {
					itemId0 = UnitType.region2Unit;
					itemId1 = UnitType.defaultRegionUnit;
					itemId2 = UnitType.region4Unit;
				} else if (regionId == 4) {
					itemId0 = UnitType.region4Unit;
					itemId1 = UnitType.region2Unit;
					itemId2 = UnitType.defaultRegionUnit;
				} else {
					itemId0 = UnitType.defaultRegionUnit;
					itemId1 = UnitType.region4Unit;
					itemId2 = UnitType.region3Unit;
				}
				itemId3 = itemId0;
			}

			// Add the mandatory lead unit
			pack.append(itemId3, 1);

			// The lead's cost is charged as itemId0's effective health at this scale.
			int remainingCost = Utils.max(0, cost - UnitType.getEffectiveHealth(itemId0, pack.scale));
            
			int try0 = 0;
			int try1 = 0;
			int try2 = 0;
			// Rounds keep going while any type was added in the last round, budget remains and
			// size is not reached. Each type adds at most 8 entries per round, which keeps the mix
			// spread out.
			for (int i = 1; i > 0 && remainingCost > 0 && pack.count < size;) {
				i = 0;

				// Add itemId0 while remaining cost allows
				int itemId0Cost = UnitType.getEffectiveHealth(itemId0, pack.scale);
				for (; remainingCost >= itemId0Cost && try0 < 8 && pack.count < size;) {

					pack.append(itemId0, 1);
					remainingCost = Utils.max(0, remainingCost - itemId0Cost);
					try0++;
					i = 1;
				}
				try0 = 0; // allow to add itemId0 again

				// Add itemId1 while remaining cost allows
				int itemId1Cost = UnitType.getEffectiveHealth(itemId1, pack.scale);
				for (; remainingCost >= itemId1Cost && try1 < 8 && pack.count < size;) {

					pack.append(itemId1, 1);
					remainingCost = Utils.max(0, remainingCost - itemId1Cost);
					try1++;
					i = 1;
				}
				try1 = 0; // allow to add itemId1 again

				// Add itemId2 while remaining cost allows
				int itemId2Cost = UnitType.getEffectiveHealth(itemId2, pack.scale);
				for (; remainingCost >= itemId2Cost && try2 < 8 && pack.count < size;) {

					pack.append(itemId2, 1);
					remainingCost = Utils.max(0, remainingCost - itemId2Cost);
					try2++;
					i = 1;
				}
				try2 = 0; // allow to add itemId2 again
			}
		}
		return pack;
	}
}
