/*
 * Receives the Steam user-stats callbacks that Achievements.runCallbacks dispatches. A successful
 * stats download for game id 336300 sets Achievements.statsReceived, which switches Achievements
 * to Steam lookups; other results are only printed.
 */
package com.fenletec.engine.achievements;

import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamLeaderboardEntriesHandle;
import com.codedisaster.steamworks.SteamLeaderboardHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUserStatsCallback;

// class that handles basic steam callback events
public final class StatsCallback implements SteamUserStatsCallback
{
	// download finished
	@Override
	public final void onUserStatsReceived(long gameId, SteamID userId, SteamResult result)
	{
		// Any other game id or non-OK result leaves statsReceived unchanged, so Achievements keeps
		// using local data.
		if ((gameId == 336300) && (result == SteamResult.OK))
		{
			Achievements.statsReceived = true;
			
			System.out.println("Steam stats received");
		}
		else
			System.out.println("Steam stats receive error " + gameId + ": " + result);
	}
	
	
	// upload finished
	@Override
	public final void onUserStatsStored(long gameId, SteamResult result)
	{
		// Only logs; the unlock call that requested the store has already returned by the time
		// this arrives.
		if ((gameId == 336300) && (result == SteamResult.OK))
			System.out.println("Steam stats stored");
		else
			System.out.println("Steam stats store error " + gameId + ": " + result);
	}
	
	// leaderboard callbacks are not used
	@Override public final void onLeaderboardFindResult(SteamLeaderboardHandle leadBoard, boolean result) {}
	@Override public final void onLeaderboardScoresDownloaded(SteamLeaderboardHandle leadBoard,
			SteamLeaderboardEntriesHandle handle, int numResults) {}
	@Override public final void onLeaderboardScoreUploaded(boolean result, SteamLeaderboardHandle leadBoard,
			int score, boolean scoreChanged, int newGlobalRank, int maxGlobalRank) {}
}
