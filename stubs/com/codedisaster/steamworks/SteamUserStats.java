// Stand-in for the Steamworks Java binding (com.codedisaster.steamworks), which can't be had here:
// no Steam client runs on this machine. Only the members that the game calls; Steam is never available.
package com.codedisaster.steamworks;

public class SteamUserStats
{
	public SteamUserStats(SteamUserStatsCallback callback)
	{
		// stats never arrive, so the callback is never called
	}

	// without a Steam client no stats arrive, so no request is sent
	public boolean requestCurrentStats()
	{
		return false;
	}

	public boolean indicateAchievementProgress(String name, int currentProgress, int maxProgress)
	{
		return false;
	}

	public boolean setAchievement(String name)
	{
		return false;
	}

	public boolean storeStats()
	{
		return false;
	}

	public boolean isAchieved(String name, boolean defaultValue)
	{
		return defaultValue;
	}

	public void dispose()
	{
	}
}
