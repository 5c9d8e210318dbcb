package com.fenletec.world.building;

import com.fenletec.data.Item;
import com.fenletec.data.UnitType;

// Trade statistics per type
public final class ItemStats {

	public String label;
	public int slots; // Number of shop's slots
	public int total;
	public int weight;

	public boolean active;
	
	public boolean locked;

	/**
	 * Indexed by unit type id, and sized from UnitType.count() at construction.
	 */
	private int[] buyTotals; // Total count of each type bought
	private int[] sellTotals; // Total count of each type sold
	public int[] buyUnits; // Number of bot purchases of each type
	public int[] sellUnits; // Number of bot sales of each type

	public int[] prices; // One entry per item
	
	public int limit;

	private int buyKinds; // Number of distinct types bought by bots
	private int sellKinds; // Number of distinct types sold by bots

	public ItemStats(int si, int shopCount) {
		this.label = "";
		this.slots = shopCount;
		this.limit = 50;
		this.weight = 0;
		this.active = true;

		// Allocate type statistics
		int t = UnitType.count();
		this.buyTotals = new int[t];
		this.buyUnits = new int[t];
		this.sellTotals = new int[t];
		this.sellUnits = new int[t];

		// Nothing bought yet
		for (int k = 0; k < t; k++) {
			this.buyTotals[k] = 0;
			this.buyUnits[k] = 0;

			this.sellTotals[k] = 0;
			this.sellUnits[k] = 0;
		}
		this.buyKinds = 0;
		this.sellKinds = 0;

		// Allocate prices
		t = Item.count();
		this.prices = new int[t];
		for (int k = 0; k < t; k++) {
			this.prices[k] = 0;
		}

		this.total = 0;
	}

	// Records transaction result
	public final void record(byte cc, boolean buy, boolean bot) {
		
		// If buying
		if (buy) {
			
			// Store totals
			this.buyTotals[cc]++;

			// Store unique entries
			if (bot) {
				// The kind counters go up only on a type's first bot trade, so they count distinct
				// types.
				if (this.buyUnits[cc] <= 0) {
					this.buyKinds++;
				}
				this.buyUnits[cc]++;
			}
		} else {
			
			// Store totals
			this.sellTotals[cc]++;

			// Store unique entries
			if (bot) {
				if (this.sellUnits[cc] <= 0) {
					this.sellKinds++;
				}
				this.sellUnits[cc]++;
			}
		}
	}
}
