/*
 * Holds per-tier lookup tables and helpers that turn a tier or cap index into hour-based durations
 * in seconds, random time windows and a trade cost. Most tables have five entries, so tier and cap
 * arguments must stay within 0..4. ItemPack.build uses tierTop as the capacity of every pack it
 * creates.
 */
package com.fenletec.world.building;

import com.fenletec.engine.Utils;

public final class TradeTables {
	
	public static final int[] seasonalItems = { 2, 3, 4, 5, 6 };
	public static final int[] rareItems = { 6, 7, 8, 9, 10 };
	
	/**
	 * Per-tier tables have 5 entries, indexed 0..4 by tier or cap. offsets, windows and sewerThresholds
	 * have other lengths.
	 */
	public static final int[] offsets = { 0, 3, 6, 9, 12, 15 };
	public static final int[] windows = { 6, 9, 12, 15, 18, 21 };
	public static final int[] baseValues = { 140, 180, 252, 315, 420 };
	public static final int[] costSteps = { 60, 70, 80, 90, 100 };
	public static final int[] cycleHours = { 36, 30, 24, 18, 12 };
	
	private static int[] minDurations = { 6, 5, 4, 3, 2 };
	private static int[] maxDurations = { 36, 30, 24, 18, 12 };
	
	/**
	 * Starts at the tier's minimum hours and adds the span up to the maximum, scaled by (100 -
	 * eval) percent; e.g. tier 0, eval 50 gives 21600 + 108000 * 50 / 100 = 75600 seconds, and
	 * eval 100 gives just the minimum.
	 */
	public static int eventInterval(int tier, int eval) {
		return minDurations[tier] * 3600 + ((maxDurations[tier] - minDurations[tier]) * 3600 * (100 - eval) / 100);
	}
	
	private static int[] peakDurations = { 18, 15, 12, 10, 8 };
	
	public static final float[] buyFactors = { 1.0f, 0.95f, 0.9f, 0.85f, 0.8f };
	public static final float[] workforceFactor = { 1.0f, 0.95f, 0.9f, 0.85f, 0.8f };
	
	public static final int[] shelfCapacity = { 8, 6, 4, 2, 0 };
	public static final int[] plagueChance = { 25, 35, 45, 55, 65 };
	public static final int[] plagueNextMin = { 30, 24, 21, 18, 15 };
	public static final int[] plagueNextMax = { 42, 36, 33, 30, 27 };
	
	public static final int[] baseCosts = { 18, 12, 10, 8, 6 };
	public static final int[] markups = { 30, 24, 21, 18, 15 };
	public static final int[] plagueFirstMin = { 48, 42, 36, 30, 24 };
	public static final int[] plagueFirstMax = { 60, 54, 48, 42, 36 };
	public static final int[] reserveCounts = { 14, 12, 10, 8, 6 };
	public static final int[] decayRates = { 24, 21, 18, 15, 12 };
	public static final int[] tierCounts = { 7, 6, 5, 4, 3 };
	public static final int[] refreshMinutes = { 60, 75, 90, 105, 120 };
	public static final int[] sewerFactor = { 1000, 900, 800, 700, 600 };
	public static final int[] sewerThresholds = { 1, 2, 4, 6, 8, 10, 12, 16, 20 };
	public static final int[] supplyRates = { 160, 144, 128, 112, 96 };
	public static final int[] pricePoints = { 100, 90, 80, 70, 60 };
	public static final int[] spreadLevels = { 50, 45, 40, 35, 30 };
	public static final int[] limitLevels = { 80, 72, 64, 56, 48 };
	public static final int[] weightLevels = { 26, 23, 20, 17, 14 };
	
	/**
	 * Base cost (cap + 4) * 1000 rises linearly with vol and reaches ten times that at vol 2.5E06;
	 * for cap 0 and vol 1.25E06 that is 4000 + 18000 = 22000.
	 */
	public static int computeCost(double vol, double rng, double base, int cap, double lvl) {
		double cost = (cap + 4) * 1000;
		double ceil = cost * 10;
		
		double scaled = cost + (vol * (ceil - cost) / 2.5E06);
		if (scaled > ceil) scaled = ceil;
		else if (scaled < cost) scaled = cost;

		double disc;
		
		// A negative rng takes the top discount; otherwise the discount is 0.15 + 0.3 * vol / rng,
		// clamped to 0.15..0.75.
		if (rng < 0.0)
			disc = 0.75d;
		else {
			disc = 0.15d + vol * 0.6d / (rng * 2d);
			if (disc > 0.75d) disc = 0.75d;
			else if (disc < 0.15d) disc = 0.15d;
		}

		// A lvl of 10 leaves the sum unscaled, and adding 0.5 before the int cast rounds positive
		// results to the nearest integer.
		return (int) (((scaled + (disc * base)) * (10d + lvl) / 20d) + 0.5d);
	}

	public static int openingTime(int cap, boolean reduce) {
		int a;
		// Caps up to 2 share a three-hour base, so the window runs from a to 4a hours; cap 4 gives
		// 5 to 20 hours.
		if (cap <= 2) a = 3; else a = cap + 1;
		
		int base = Utils.randomInRange(a * 3600, a * 4 * 3600);
		if (reduce) base += 6 * 3600;
		return base;
	}
	
	public static int closingTime(int cap, boolean reduce) {
		int a;
		if (cap >= 2) a = 3; else a = 5 - cap;
		
		int base = Utils.randomInRange(a * 3600, a * 4 * 3600);
		// The reduce penalty shrinks as cap grows, from 12 hours at cap 0 to 4 hours at cap 4.
		if (reduce) base += ((4 - cap) * 2 + 4) * 3600;
		return base;
	}
	
	public static int peakTime(int cap, boolean reduce) {
		int base = Utils.randomInRange(peakDurations[cap] * 3600, peakDurations[cap] * 2 * 3600);
		if (reduce) base += (6 * (4 - cap) + 18) * 3600;
		return base;
	}
	
	public static int restockInterval(int cap, int streak) {
		// Raises streak to at least 10, so cap 0 with any streak up to 10 gives 864000 / (4 * 20)
		// = 10800 seconds, and longer streaks shorten the interval.
		streak = Utils.max(streak, 10);
		return 864000 / ((cap + 4) * (streak + 10));
	}
	
	public static final int[] longPrices = { 450000, 400000, 350000, 300000, 250000 };
	public static final int[] midLimits = { 72, 63, 54, 45, 36 };
	public static final int[] smallCaps = { 32, 28, 24, 20, 16 };
	public static final int[] rarityTiers = { 1, 1, 2, 2, 3 };
	public static final int[] sliceSteps = { 1, 2, 2, 3, 3 };
	public static final int[] tierLimits = { 48, 56, 64, 72, 80 };
	/**
	 * Takes the last tierLimits entry, 80.
	 */
	public static final int tierTop = tierLimits[tierLimits.length - 1];
	
}
