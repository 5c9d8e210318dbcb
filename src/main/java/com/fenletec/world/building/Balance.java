package com.fenletec.world.building;

/**
 * Game balance values that do not depend on a building or unit type.
 */
public final class Balance {

	/**
	 * How long a summoned elemental lasts, in tenths of a month, indexed 0..4 like CityState.difficulty.
	 */
	public static final int[] elementalLifetimes = { 10, 20, 30, 40, 50 };

	/**
	 * Mead made from one honey and one malt.
	 */
	public static final int meadOutput = 1;

}
