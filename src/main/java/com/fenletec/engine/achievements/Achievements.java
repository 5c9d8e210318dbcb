/*
 * Tracks 50 named achievements in a local flag file and, once the Steam client is running and its
 * stats have arrived, mirrors unlocks and progress to Steam. init builds the name table, loads
 * ./achievs.txt and starts an asynchronous stats request. StatsCallback sets statsReceived when
 * the reply is dispatched through runCallbacks, and only from then on do the query and unlock
 * methods use Steam. A name's position in achievementNames is its index into unlocked and into the
 * file.
 */
package com.fenletec.engine.achievements;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamUserStats;
import com.fenletec.engine.ByteStream;
import com.fenletec.engine.FileBuffer;
import com.fenletec.engine.Log;

public final class Achievements
{
	private static String[] achievementNames;
	
	/**
	 * Gates unlock and setProgress only; the queries ignore it.
	 */
	public static boolean enabled; // achievements enabled?
	
	/**
	 * Set by StatsCallback once Steam reports the stats.
	 */
	protected static boolean statsReceived = false;
	
	private static SteamUserStats steamStats = null;
	
	private static boolean[] unlocked; // which of the 50 achievements have been unlocked locally
	
	
	
	public static void init()
	{
		achievementNames = new String[50];
		
		achievementNames[0] = "LOSE";
		
		achievementNames[1] = "REVOLT";
		
		achievementNames[2] = "DRAGON_DEFEND";
		achievementNames[3] = "DRAGON_KILL";
		achievementNames[4] = "UNDEAD_DEFEND";
		achievementNames[5] = "UNDEAD_KILL";
		achievementNames[6] = "GOBLINS_DEFEND";
		achievementNames[7] = "GOBLINS_KILL";
		achievementNames[8] = "INVADERS_DEFEND";
		
		achievementNames[9] = "TUTORIAL";
		
		achievementNames[10] = "GOBLINS_VILLAGE";
		
		achievementNames[11] = "CONQUER";
		achievementNames[12] = "CONQUER_ALL";
		
		achievementNames[13] = "COINS";
		
		achievementNames[14] = "POPULATION_1";
		achievementNames[15] = "POPULATION_2";
		achievementNames[16] = "POPULATION_3";
		
		achievementNames[17] = "GRAVEYARD";
		
		achievementNames[18] = "SQUADS";
		
		achievementNames[19] = "TECHS";
		
		achievementNames[20] = "FAME";
		
		achievementNames[21] = "UNIT_TYPES";
		
		achievementNames[22] = "TROLL";
		achievementNames[23] = "ELEMENTAL";
		achievementNames[24] = "WARLOCK";
		achievementNames[25] = "THIEVES";
		achievementNames[26] = "VASSAL";
		
		achievementNames[27] = "HOUSES";
		
		achievementNames[28] = "YEARS";
		
		achievementNames[29] = "WEST_ARCHERS";
		achievementNames[30] = "WEST_FOOD";
		achievementNames[31] = "WEST_TAX";
		
		achievementNames[32] = "EAST_SPEARMEN";
		achievementNames[33] = "EAST_CIDER";
		achievementNames[34] = "EAST_WORKERS";
		
		achievementNames[35] = "SOUTH_WINE";
		achievementNames[36] = "SOUTH_POWER";
		achievementNames[37] = "SOUTH_FOUNTAINS";
		
		achievementNames[38] = "NORTH_WEAPONS";
		achievementNames[39] = "NORTH_HUNT";
		achievementNames[40] = "NORTH_KILLS";
		
		achievementNames[41] = "NO_PLAGUE";
		
		achievementNames[42] = "POPULATION_MAINTAIN";
		achievementNames[43] = "CITY_REP_MAINTAIN";
		
		achievementNames[44] = "SELL";
		achievementNames[45] = "OPINION";
		achievementNames[46] = "HOUSES_MAINTAIN";
		
		achievementNames[47] = "LUXURIES";
		
		achievementNames[48] = "REQUESTS";
		
		achievementNames[49] = "NO_DEATHS";

		unlocked = new boolean[50];
		
		for (int i = 0; i < Achievements.unlocked.length; i++)
			unlocked[i] = false;
		
		// load all the locally stored achievements
		
		Log.write("Loading local achievements...");
		
		byte[] file;
		
		// File layout: a 4-byte int header, then one boolean per achievement in name-table order.
		// A missing file leaves everything locked.
		if ((file = FileBuffer.readFileBytes("./achievs.txt")) != null)
		{
			ByteStream bStream;
			
			bStream = new ByteStream(file);
			
			// skip the header value
			bStream.readInt();
			
			for (int i = 0; i < 50; i++)
				unlocked[i] = bStream.readBoolean();
			
			Log.write("Loaded local achievs");
		}
		else
			Log.write("Local achievs not found");
		
		// initialise the steam client
		
		Log.write("Init Steam...");
		
		// On failure steamStats stays null, so isSteamAvailable is false for the session and only
		// local data is used.
		if (SteamAPI.init("./"))
		{
			Log.write("Steam ok");
			
			StatsCallback callback = new StatsCallback();
			
			steamStats = new SteamUserStats(callback);
			
			Log.write("Steam stats request");
			
			// The reply arrives later through runCallbacks, not during this call.
			steamStats.requestCurrentStats();
		}
		else
			Log.write("Steam error");
	}
	
	
	// dispatches pending steam callbacks
	public static void runCallbacks()
	{
		// Must be called regularly; without it StatsCallback never fires and statsReceived stays
		// false.
		if (SteamAPI.isSteamRunning())
            SteamAPI.runCallbacks();
	}
	
	
	public static void shutdown()
	{
		// Nulling the object after disposal makes isSteamAvailable false from here on.
		if (steamStats != null)
		{
			steamStats.dispose();
			steamStats = null;
		}
		
		SteamAPI.shutdown();
	}
	
	
	public static boolean setProgress(String name, int currentProgress, int maxProgress)
	{
		if (enabled && isSteamAvailable())
			return steamStats.indicateAchievementProgress(name, currentProgress, maxProgress);
		else
			return false;
	}
	
	
	public static boolean progress(String name, int currentProgress, int maxProgress)
	{
		return setProgress(name, currentProgress, maxProgress);
	}
	
	
	/**
	 * Returns -1 for unknown names, which then never touch the local flags.
	 */
	private static int indexOfAchievement(String name)
	{
		for (int i = 0; i < achievementNames.length; i++)
			if (name.equals(achievementNames[i]))
				return i;
	
		return -1;
	}
	
	
	// unlocks the achievement locally (saved to achievs.txt) and on steam if available
	public static boolean unlock(String name)
	{
		if (enabled)
		{
			int index;
			
			// Unknown or already-unlocked names skip the file write, so the file is rewritten only
			// when a new flag is set.
			if (((index = indexOfAchievement(name)) != -1) && !unlocked[index])
			{
				// mark it locally and save the local file
				unlocked[index] = true;
				
				ByteStream byteOut;
				
				ByteStream bStream;
				
				// 4 header bytes plus 50 one-byte flags; the header value 51 is skipped by init
				// without being checked.
				byteOut = bStream = new ByteStream((50 * 1) + 4);
				
				bStream.writeInt(51);
				
				for (int i = 0; i < 50; i++)
					bStream.writeBoolean(unlocked[i]);
				
				FileBuffer.writeFileBytes("./achievs.txt", byteOut.toByteArray());
			}
			
			// unlock on steam if we are online
			if (!isUnlocked(name) && isSteamAvailable())
			{
				// the achievement is locked, so unlock it on steam
				steamStats.setAchievement(name);
				
				return steamStats.storeStats();
			}
		}
		
		return false;
	}
	
	
	public static boolean isUnlockedAt(int i)
	{
		// Without Steam, reads the local flag for 0..49; with Steam, asks Steam by name.
		// Out-of-range indexes give false either way.
		if (!isSteamAvailable())
			if ((i >= 0) && (i < 50))
				return unlocked[i];
			else;
		else
			if ((i >= 0) && (i < achievementNames.length) && (achievementNames[i] != null))
				return steamStats.isAchieved(achievementNames[i], false);
		
		return false;
	}

	
	// checks the local achievs.txt, or if steam is available then looks up the steam stats
	public static boolean isUnlocked(String name)
	{
		// Once Steam is available it is the only source; the local flags answer only before stats
		// arrive or when Steam failed.
		if (isSteamAvailable())
			return steamStats.isAchieved(name, false);
		else
		{
			int index;
			
			if ((index = indexOfAchievement(name)) >= 0)
				return unlocked[index];
		}
		
		return false;
	}
	
	
	// make sure the stats were received and the steam stats object exists
	public static boolean isSteamAvailable()
	{
		return ((statsReceived) && (steamStats != null)) ? true : false;
	}
}
