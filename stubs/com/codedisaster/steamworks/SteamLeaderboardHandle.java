// Stand-in for the Steamworks Java binding (com.codedisaster.steamworks), which can't be had here:
// no Steam client runs on this machine. Only the members that the game calls; Steam is never available.
package com.codedisaster.steamworks;

public class SteamLeaderboardHandle
{
}
