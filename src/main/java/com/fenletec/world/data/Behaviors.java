package com.fenletec.world.data;

/**
 * What a person sent out by a building does besides walking a path. get gives the behaviour for
 * an id, so a person can hold it and compare it.
 */
public final class Behaviors {

	// Stays by the building that sent it
	public static final int guard = 0;

	/**
	 * Only the guard id has an entry, so any other id passed to get throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Behaviors[] behaviors = { new Behaviors() };

	public static Behaviors get(int id) {
		// Returns the one shared instance per id, so == compares behaviours.
		return behaviors[id];
	}

}
