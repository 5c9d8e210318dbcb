// Stand-in for the Steamworks Java binding (com.codedisaster.steamworks), which can't be had here:
// no Steam client runs on this machine. Only the members that the game calls; Steam is never available.
package com.codedisaster.steamworks;

public interface SteamUserStatsCallback
{
	void onUserStatsReceived(long gameId, SteamID steamIDUser, SteamResult result);

	void onUserStatsStored(long gameId, SteamResult result);

	void onLeaderboardFindResult(SteamLeaderboardHandle leaderboard, boolean found);

	void onLeaderboardScoresDownloaded(SteamLeaderboardHandle leaderboard, SteamLeaderboardEntriesHandle entries, int numEntries);

	void onLeaderboardScoreUploaded(boolean success, SteamLeaderboardHandle leaderboard, int score, boolean scoreChanged, int globalRankNew, int globalRankPrevious);
}
