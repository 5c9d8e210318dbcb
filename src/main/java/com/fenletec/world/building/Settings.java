package com.fenletec.world.building;

// The options of a new game, filled by the new-game screen (or the tutorial) and read once by
// CityState.startNewGame.
public final class Settings {

	/**
	 * Left at 0 it picks the first entry of RoomPlan.widths, which TestGame.plainSettings relies
	 * on for its small map.
	 */
	public int mapSize; // Index into RoomPlan.widths
	public int playerCount; // Nobles on the world map, the player included
	public int difficulty; // 0..4, becomes CityState.regionIndex
	public int resources; // -1..2
	public int npcs; // 0..2
	public int startingCoins;
	public String seed = ""; // Empty gives a random seed

	/**
	 * The flags all start false.
	 */
	public boolean freeMode;
	public boolean water;
	public boolean passiveRivals;
	public boolean netFreeMode;
	public boolean crime;
	public boolean sewers;
	public boolean plague;
	public boolean elementals;
	public boolean locations;
	public boolean chancellorMale;
	public boolean tutorial;

}
