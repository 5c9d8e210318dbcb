package com.fenletec.world.data;

/**
 * The trips and rounds a building sends its worker on, passed to Crafting.tryRecipe. Each is a
 * distinct id, numbered from 0 in the order below, so tables kept per job can be indexed by it.
 * The stock named is what the sending building checks for before it tries the job.
 */
public final class Jobs {

	// Field (grain) and woodcutter rounds
	public static final int fieldHarvest = 0;
	/**
	 * Ids run from 0 to 31 without gaps. A new job must take the next free number, and every table
	 * indexed by job must grow with it.
	 */
	public static final int woodcutterRound = 1;

	// Hunter lodge trips, tried in an order that depends on the month
	public static final int hideTrip = 2; // hide
	/**
	 * The hunter trips hold the contiguous ids 2 to 8.
	 */
	public static final int strawTrip = 3; // straw
	public static final int forageTrip = 4;
	public static final int riverTrip = 5;
	public static final int fishTrip = 6; // fish
	public static final int woodTrip = 7; // wood
	public static final int trapTrip = 8;

	// Runs of one worker with one good
	public static final int firewoodRun = 9; // firewood
	public static final int maltRun = 10; // malt
	public static final int hopsRun = 11; // hops
	public static final int honeyRun = 12; // honey
	public static final int oreRun = 13; // iron ore, worker slot 0
	public static final int reedRun = 14; // reed, worker slot 1
	public static final int pigRun = 15; // pig
	public static final int flaxRun = 16; // flax
	public static final int grapeRun = 17; // grape
	public static final int appleRun = 18; // apple
	public static final int cheeseRun = 19; // cheese
	public static final int serviceRun = 20;
	public static final int clayRun = 21; // clay, worker slot 1

	// Building materials: each delivery and collection needs stone or its own material
	public static final int sandDelivery = 22;
	public static final int limeDelivery = 23;
	public static final int reedDelivery = 24;
	public static final int woodDelivery = 25; // wood
	public static final int fishDelivery = 26; // fish
	public static final int limeHaul = 27; // lime, worker slot 2
	/**
	 * Before this haul is tried, both stone and sand are checked.
	 */
	public static final int stoneHaul = 28; // stone and sand, worker slot 1
	public static final int sandCollection = 29;
	public static final int limeCollection = 30;
	/**
	 * This is the highest id, so a table with one entry per job needs 32 entries.
	 */
	public static final int reedCollection = 31;

}
